/*
 * Converts bytes to and from base64 text. encode writes the URL-safe alphabet (minus and
 * underscore for values 62 and 63) with no '=' padding. decode accepts either alphabet and ignores
 * trailing '=' characters. Both first call initTables, which fills the shared static lookup tables
 * on first use and reuses them afterwards.
 */
package mojo.util;

public final class Base64 {

    private static char[] encodeTable;
    private static char[] urlEncodeTable;
    /**
     * Maps a character code to its 6-bit value. Both alphabets map here, so '+' and '-' both give
     * 62. initTables tests this field for null to decide whether the tables still need building.
     */
    private static byte[] decodeTable;

    /**
     * Encodes the first length bytes of data; a length of 0 gives an empty string.
     */
    public static String encode(byte[] data, int length) {
        initTables();
        return encodeBlocks(urlEncodeTable, data, 0, length);
    }

    private static String encodeBlocks(char[] table, byte[] data, int offset, int length) {

        int end = offset + length;

        // Upper bound on output chars, 4 for each started 3-byte group. With 4 bytes this is 8,
        // but the tail writes only 2 chars and no padding, so the String is cut to k = 6.
        int lenGroups = (length + 2) / 3 * 4;
        char[] buffer = new char[lenGroups];

        // Full 3-byte groups are split into four 6-bit indexes; the masks strip the sign extension
        // that shifting a negative byte brings in.
        int blocks = length / 3;
        int k = 0;
        int j = offset;

        while (blocks > 0) {
            byte b1 = data[j++];
            byte b2 = data[j++];
            byte b3 = data[j++];
            buffer[k++] = table[(b1 >> 2) & 0x3F];
            buffer[k++] = table[((b1 << 4) & 0x30) + ((b2 >> 4) & 0xF)];
            buffer[k++] = table[((b2 << 2) & 0x3C) + ((b3 >> 6) & 0x3)];
            buffer[k++] = table[b3 & 0x3F];
            blocks--;
        }

        // One leftover byte gives 2 chars and two give 3, with the unused low bits of the last
        // char left zero.
        int remainder = end - j;

        if (remainder == 1) {
            byte b1 = data[j];
            buffer[k++] = table[(b1 >> 2) & 0x3F];
            buffer[k++] = table[(b1 << 4) & 0x30];
        }
        else if (remainder == 2) {
            byte b1 = data[j];
            byte b2 = data[j + 1];
            buffer[k++] = table[(b1 >> 2) & 0x3F];
            buffer[k++] = table[((b1 << 4) & 0x30) + ((b2 >> 4) & 0xF)];
            buffer[k++] = table[(b2 << 2) & 0x3C];
        }

        return new String(buffer, 0, k);
    }

    private static void initTables() {
        if (decodeTable != null) {
            return;
        }

        // Standard alphabet, used to fill decodeTable; the URL-safe characters are then added as
        // extra entries.
        encodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        decodeTable = new byte[256];

        for (int i = 0; i < decodeTable.length - 1; i++) {
            decodeTable[i] = -1;
        }

        for (int i = 0; i < 64; i++) {
            decodeTable[encodeTable[i]] = (byte)i;
        }

        urlEncodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        urlEncodeTable[62] = '-';
        urlEncodeTable[63] = '_';

        decodeTable['-'] = 62;
        decodeTable['_'] = 63;
        decodeTable[' '] = -2;
        decodeTable['\n'] = -2;
        decodeTable['\r'] = -2;
        decodeTable['\t'] = -2;
    }

    public static byte[] decode(String text) {
        initTables();

        byte[] table = decodeTable;

        int i = text.length();
        // Dropping trailing '=' makes padded and unpadded input decode the same; i becomes the
        // number of data chars.
        while ((i > 0) && (text.charAt(i - 1) == '=')) {
            i--;
        }

        // The chars left after the last full group of 4 set the tail. 2 leftover chars give
        // paddingSize 2 and one extra byte, and 3 give 1 and two extra bytes. None left gives
        // min(3, 4) = 3 and no extra. E.g. i = 6: len 1, buffer 3 + 1 = 4 bytes.
        int paddingSize = Math.min(3, 4 - (i & 3));
        int len = i / 4;
        byte[] buffer = new byte[len * 3 + (3 - paddingSize)];

        int k = 0;
        int j = 0;

        while (len > 0) {
            // Each char is masked to 8 bits before the lookup, so a code above 255 indexes the
            // table by its low byte.
            byte b1 = table[(int)text.charAt(k++) & 0xFF];
            byte b2 = table[(int)text.charAt(k++) & 0xFF];
            byte b3 = table[(int)text.charAt(k++) & 0xFF];
            byte b4 = table[(int)text.charAt(k++) & 0xFF];
            buffer[j++] = (byte)(((b1 << 2) & 0xFC) | ((b2 >> 4) & 0x03));
            buffer[j++] = (byte)(((b2 << 4) & 0xF0) | ((b3 >> 2) & 0x0F));
            buffer[j++] = (byte)(((b3 << 6) & 0xC0) | (b4 & 0x3F));
            len--;
        }

        // Three leftover chars carry 18 bits, of which 16 form two bytes; two chars yield one
        // byte.
        if (paddingSize == 1) {
            byte b1 = table[(int)text.charAt(k++) & 0xFF];
            byte b2 = table[(int)text.charAt(k++) & 0xFF];
            byte b3 = table[(int)text.charAt(k) & 0xFF];
            buffer[j++] = (byte)(((b1 << 2) & 0xFC) | (0x03 & (b2 >> 4)));
            buffer[j] = (byte)(((b3 >> 2) & 0x0F) | ((b2 << 4) & 0xF0));
        }
        else if (paddingSize == 2) {
            byte b1 = table[(int)text.charAt(k++) & 0xFF];
            byte b2 = table[(int)text.charAt(k) & 0xFF];
            buffer[j] = (byte)(((b1 << 2) & 0xFC) | ((b2 >> 4) & 0x03));
        }

        return buffer;
    }
}
