/*
 * Packs a vertex layout into an int, one four-bit count per attribute: nibble 1 counts single
 * bytes and the other nibbles count four-byte values. sizeOf gives the byte stride of a vertex and
 * splitNibbles the start offset of each attribute.
 */
package mojo;

class BitPacking {

    public static int sizeOf(int bits) {
        if (bits == 0)
            return 2;

        // Usage 0x12 gives 2 * 4 + 1 = 9 bytes, and splitNibbles(0x12) gives offsets 0, 8, 9, 9,
        // 9, 9.
        return getNibble(bits, 0) * 4 +
               getNibble(bits, 1) +
               getNibble(bits, 2) * 4 +
               getNibble(bits, 3) * 4 +
               getNibble(bits, 4) * 4 +
               getNibble(bits, 5) * 4;
    }

    public static int getNibble(int bits, int idx) {
        return bits >> idx * 4 & 15;
    }

    public static int[] splitNibbles(int bits) {
        int offset = 0;
        int[] values = new int[6];

        values[0] = offset; offset += getNibble(bits, 0) * 4;

        values[1] = offset; offset += getNibble(bits, 1);
        values[2] = offset; offset += getNibble(bits, 2) * 4;
        values[3] = offset; offset += getNibble(bits, 3) * 4;
        values[4] = offset; offset += getNibble(bits, 4) * 4;
        values[5] = offset;

        return values;
    }
}
