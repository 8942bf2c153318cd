/*
 * Computes the reflected CRC-32 with polynomial 0xEDB88320 over a byte range. It uses a 256-entry
 * table that is built on first use and cached in a static field.
 */
package mojo.util;

public final class Crc32 {

    private static int[] table;

    public static int compute(byte[] data, int offset, int length) {
        int[] crcTable = getTable();
        // Starting from all ones and inverting at the end is part of the CRC-32 definition. Each
        // byte then costs one table lookup and one shift.
        int crc = 0xFFFFFFFF;
        while (--length >= 0) {
            crc = crcTable[(data[ offset++] ^ crc) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }

    public static int[] getTable() {
        if (table == null) {
            table = buildTable();
        }
        return table;
    }

    private static int[] buildTable() {
        int[] crc_table = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            int j = 8;
            while (--j >= 0) {
                if ((crc & 1) != 0) {
                    crc = 0xEDB88320 ^ (crc >>> 1);
                } else {
                    crc >>>= 1;
                }
            }
            crc_table[i] = crc;
        }
        return crc_table;
    }
}
