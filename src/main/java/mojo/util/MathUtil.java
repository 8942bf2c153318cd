package mojo.util;

import java.util.Random;

import mojo.FixedTrig;

/**
 * Integer math helpers: clamping, 16.16 interpolation, linear ramps, powers of two, angle
 * differences in 16.16 radians and a shared random source.
 */
public final class MathUtil {

    private static final Random random = new Random();

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Interpolates from a to b by a 16.16 fraction: 0 gives a, 65536 gives b.
     */
    public static int lerp(int a, int b, int frac) {
        return a + FixedTrig.multiply(b - a, frac);
    }

    /**
     * Moves linearly from a (at t = 0) to b (at t = duration). t is not clamped, so callers
     * limit it themselves.
     */
    public static int ramp(int a, int b, int t, int duration) {
        return a + (int) ((long) (b - a) * t / duration);
    }

    /**
     * Smallest power of two not below n; 40 gives 64 and 16 gives 16.
     */
    public static int nextPowerOfTwo(int n) {
        n--;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        return n + 1;
    }

    /**
     * Signed shortest turn from one 16.16 angle to another, within -PI..PI (205888 is PI).
     */
    public static int angleDiff(int from, int to) {
        int d = (to - from) % 411776;
        if (d > 205888) {
            d -= 411776;
        } else if (d < -205888) {
            d += 411776;
        }
        return d;
    }

    /**
     * A random int from 0 to Integer.MAX_VALUE.
     */
    public static int random() {
        return random.nextInt() >>> 1;
    }

    /**
     * A random int between a and b, both included; a may be the larger one.
     */
    public static int randomRange(int a, int b) {
        int lo = Math.min(a, b);
        return lo + random.nextInt(Math.max(a, b) - lo + 1);
    }
}
