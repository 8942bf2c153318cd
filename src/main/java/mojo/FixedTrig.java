package mojo;

/**
 * Math helpers for fixed point (16.16) numbers: conversion, multiplication,
 * division, rounding, trigonometry and square roots.
 * <p>
 * A fixed point value is stored in an `int` with 16 bits to the right of
 * the decimal point, so 1.0 is `1 << 16` (65536) and PI is 205888.
 * There are no overflow checks.
 */
public final class FixedTrig {
	private static int epsilon = 65;

    private static final int[] LN_TABLE = {
        26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0
    };
    
    private static final int[] LN2_TABLE = {
        0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687, 545113, 590539, 635965, 681391, 726817
    };

    /**
     * Converts a fixed point number to float.
     */
    public static float toFloat(int fixed) {
        return (float)fixed / (float)(1 << 16);
    }
    
    /**
     * Performs a fixed point multiplication.
     */
    public static int multiply(int a, int b) {
        // The long product has 32 fraction bits; e.g. 1.5 * 2.0 gives 196608.
        return (int)(((long)a * (long)b) >> 16);
    }

    /**
     * Performs fixed point abs.
     */
    public static int abs(int a) {
        int s = a >> 31; // s is 0 or -1
        // With s = -1 this is ~a + 1; Integer.MIN_VALUE stays negative.
        return (a ^ s) - s;
    }

    /**
     * Performs fixed division.
     */
    public static int divide(int a, int b) {
        // Shifting up 32 and down 16 keeps the 16.16 scale: divide(65536, 131072) is 32768 (0.5).
        // A zero b throws ArithmeticException.
        return (int)((((long)a) << 32) / ((long)b) >> 16);
    }

    
    /**
     * Returns the fixed point value a rounded to the nearest whole number
     * (halves round up).
     */
    public static int round(final int a) {
        final int x = a + 32768;
        if ((x & 0xFFFF) == 0) return x;
        // For a negative x with a fraction this is floor(x): -1.25 gives x = -49152, which maps to
        // -65536, so -1.25 rounds to -1.0.
        if (x < 0) return -(-x & 0xFFFF0000) - 0x00010000;
        return x & 0xFFFF0000;
    }
    
    /**
     * Returns the fixed point arctan of y / x.
     */
    public static int atan2(final int y, final int x) {
        // y == 0 gives 0 or PI; an x within epsilon of zero then returns PI / 2 with y's sign, so
        // divide never gets a zero divisor.
        if (y == 0) return x >= 0 ? 0 : 205888;
        else if (x >= -epsilon && x <= epsilon) {
            return y > 0 ? 102944 : -102944;
        }
        final int v = abs(divide(y, x));
        // Above 1.0, atan(v) = PI / 2 - atan(1 / v) keeps atanApprox inside 0..1.
        final int j = abs(v) <= 65536 ? atanApprox(v)
                     : (v < 0 ? -102944 - atanApprox(divide(65536, v))
                              : 102944 - atanApprox(divide(65536, v)));
        
        return x > 0 ? (y > 0 ? j : -j)
                     : (y > 0 ? 205888 - j : j - 205888);
    }

    /**
     * Returns the fixed point sine approximation of angle a in radians.
     */
    public static int sin(int a) {
        int r = a % 411776; // TWO_PI
        // Java % keeps the dividend's sign, so a negative remainder gets TWO_PI added; e.g.
        // -102944 becomes 308832, the last quarter.
        r += (r >> 31) & 411776;

        switch (r / 102944) { // HALF_PI
            case 0: { // 0 <= a < PI / 2
                return sinApprox(r);
            }
            case 1: { // PI / 2 <= a < PI
                return sinApprox(205888 - r);
            }
            case 2: { // PI <= a < THREE_PI / 2
                return -sinApprox(r - 205888);
            }
            default: { // THREE_PI / 2 <= a < TWO_PI
                return -sinApprox(411776 - r);
            }
        }
    }

    /**
     * Returns the fixed point hypotenuse sqrt(a * a + b * b) of two fixed
     * point triangle sides, using a bit by bit integer square root.
     */
    public static int hypot(final int a, final int b) {
        final long x = a;
        final long y = b;
        long rem = x * x + y * y;
        int root = 0;
        if (rem <= 0) {
            return 0;
        }
        int shift = 30;
        int bit = 0x40000000;
        while (true) {
            // Tests whether root + bit still squares to at most rem; the long keeps shift 30 from
            // overflowing. The squares carry 32 fraction bits, so the root comes out 16.16.
            final long q = ((long)root + root + bit) << shift;
            if (rem >= q) {
                root += bit; // add bitflag to root
                rem -= q;
            }
            bit >>= 1;
            if (shift-- == 0) return root;
        }
    }
    
    /**
     * Returns the fixed point cosine approximation of angle a.
     *
     * @param a fixed point angle in radians
     * @return fixed point cosine of a
     */
    public static int cos(int a) {
        return sin(102944 - a); // HALF_PI - a
    }
    
    /**
     * Converts a fixed point angle in degrees to fixed point radians.
     */
    public static int toRadians(final int degrees) {
        // The long literal keeps degrees * PI from overflowing; 180.0 (11796480) yields 205888.
        return (int) ((degrees * 205888L / 180) >> 16);
    }

    /**
     * Returns the integer square root of x, computed bit by bit.
     */
    public static int sqrt(final int x) {
        // Works on the raw int, not 16.16: 65536 yields 256.
        if (x <= 0) return 0;
        int num = x;
        int result = 0;
        int bit = 1 << 15;
        int i = 15;
        while(true) {
            int value = result + result + bit;
            int shl = value << i;
            if (num >= shl) {
                result += bit;
                num -= shl;
            }
            bit >>= 1;
            if (i-- == 0) break;
        }
        return result;
    }

    /**
     * Returns the fixed point sine approximation of angle a in [0, PI / 2],
     * using the polynomial a * (1 - a^2 / 6 + a^4 / 120).
     */
    private static int sinApprox(int a) {
        if (a == 102944) return 65536;
        long q = a;
        final int w = (int)((q * q) >> 16);
        return (int)((q * (65536 + (((w * 499 >> 16) - 10890) * w >> 16))) >> 16);
    }

    /**
     * Returns the fixed point arctan approximation of a, for 0 <= a <= 1.
     */
    private static int atanApprox(final int a) {
        final int b = multiply(a, a);
        return multiply(multiply(multiply(multiply(multiply(1365, b) - 5579, b) + 11805, b) - 21646, b) + 65527, a);
    }
}
