package mojo.util;

import mojo.ArrayUtils;

public final class DataBuffer {

    private static final byte[] EMPTY_BYTES = new byte[0];

    private static final short[] EMPTY_SHORTS = new short[0];

    private static final int[] EMPTY_INTS = new int[0];

    private static final String[] EMPTY_STRINGS = new String[0];

    public byte[] data;
    public int position;
    public int limit;
    private int mark;

    public DataBuffer() {
    }

    public DataBuffer(int capacity) {
        data = new byte[capacity];
        limit = capacity;
    }

    public final int remaining() {
        return limit - position;
    }

    public final void wrap(byte[] data, int length) {
        this.data = data;
        this.position = 0;
        this.limit = 0 + length;
    }

    public final void skip(int offset) {
        if (position + offset > limit) {
            throw new RuntimeException();
        }
        position += offset;
    }

    public final void writeIntArray(int[] values) {

        this.writeShort(values.length);

        for (int j = 0; j < values.length; j++) {
            this.writeInt(values[j]);
        }
    }

    public final void readIntArray(int[] dst, int offset, int amount) {
        for (int i = 0; i < amount; i++, offset++) {
            dst[offset] = readInt();
        }
    }

    public final void flip() {
        limit = position;
        position = 0;
    }

    public final void clear() {
        mark = position = 0;
        limit = data.length;
    }

    public final void writeByte(int b) {
        int p = position;
        if (p >= limit) {
            throw new RuntimeException();
        }
        position = p + 1;
        data[p] = (byte)b;
    }

    public final void writeShort(int value) {

        int pos = position;

        if (pos + 2 > limit) {
            throw new RuntimeException();
        }

        this.position = pos + 2;

        byte[] data = this.data;

        data[pos + 0] = (byte)((value >> 8) & 0xFF);
        data[pos + 1] = (byte)((value >> 0) & 0xFF);
    }

    public final void writeInt(int value) {

        int pos = position;

        if (pos + 4 > limit) {
            throw new RuntimeException();
        }

        this.position = pos + 4;

        byte[] data = this.data;

        data[pos + 0] = (byte)((value >> 24) & 0xFF);
        data[pos + 1] = (byte)((value >> 16) & 0xFF);
        data[pos + 2] = (byte)((value >> 8) & 0xFF);
        data[pos + 3] = (byte)((value >> 0) & 0xFF);
    }

    public final void writeLong(long value) {

        int pos = position;

        if (pos + 8 > limit) {
            throw new RuntimeException();
        }

        this.position = pos + 8;

        byte[] data = this.data;

        data[pos + 0] = (byte)((value >> 56) & 0xFF);
        data[pos + 1] = (byte)((value >> 48) & 0xFF);
        data[pos + 2] = (byte)((value >> 40) & 0xFF);
        data[pos + 3] = (byte)((value >> 32) & 0xFF);
        data[pos + 4] = (byte)((value >> 24) & 0xFF);
        data[pos + 5] = (byte)((value >> 16) & 0xFF);
        data[pos + 6] = (byte)((value >> 8) & 0xFF);
        data[pos + 7] = (byte)((value >> 0) & 0xFF);
    }

    public final void writeUTF(String value) {

        if (value == null) {
            this.writeShort(0);
            return;
        }

        int strlen = value.length();
        int utflen = 0;

        for (int i = 0; i < strlen; i++) {

            char ch = value.charAt(i);

            if ((ch > '\u0000') && (ch <= '\u007F')) {
                utflen += 1;
            } else if ((ch == '\u0000') || ((ch >= '\u0080') && (ch <= '\u07FF'))) {
                utflen += 2;
            } else {
                utflen += 3;
            }

            if (utflen > 0xFFFF) {
                throw new RuntimeException();
            }
        }

        if (position + 2 + utflen > limit) {
            throw new RuntimeException();
        }

        this.writeShort(utflen);

        int pos = position;

        byte[] bytes = data;

        for (int i = 0; i < strlen; i++) {

            char ch = value.charAt(i);

            if ((ch > '\u0000') && (ch <= '\u007F')) {
                bytes[pos++] = (byte) ch;
            } else if ((ch == '\u0000') || ((ch >= '\u0080') && (ch <= '\u07FF'))) {
                bytes[pos++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                bytes[pos++] = (byte) (0x80 | (ch & 0x3F));
            } else {
                bytes[pos++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                bytes[pos++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                bytes[pos++] = (byte) (0x80 | (ch & 0x3F));
            }
        }

        position = pos;
    }

    public final int readByte() {
        int pos = position;
        if (pos + 1 > limit) {
            throw new RuntimeException();
        }
        this.position = pos + 1;
        return this.data[pos];
    }

    public final int readShort() {

        int pos = position;

        if (pos + 2 > limit) {
            throw new RuntimeException();
        }

        this.position = pos + 2;

        byte[] data = this.data;

        int ch1 = data[pos++] << 8;
        int ch2 = data[pos] & 0xFF;

        return ch1 | ch2;
    }

    public final int readUnsignedByte() {
        int pos = position;
        if (pos + 1 > limit) {
            throw new RuntimeException();
        }
        this.position = pos + 1;
        return data[pos] & 0xFF;
    }

    public final int readUnsignedShort() {

        int pos = position;

        if (pos + 2 > limit) {
            throw new RuntimeException();
        }

        this.position = pos + 2;

        byte[] data = this.data;

        int ch1 = (data[pos++] & 0xFF) << 8;
        int ch2 = data[pos] & 0xFF;

        return ch1 | ch2;
    }

    public final int readInt() {

        int pos = position;

        if (pos + 4 > limit) {
            throw new RuntimeException();
        }

        this.position = pos + 4;

        byte[] data = this.data;

        int ch1 = data[pos + 0] << 24;
        int ch2 = (data[pos + 1] & 0xFF) << 16;
        int ch3 = (data[pos + 2] & 0xFF) << 8;
        int ch4 = (data[pos + 3] & 0xFF) << 0;

        return ch1 | ch2 | ch3 | ch4;
    }

    public final long readLong() {

        int pos = position;

        if (pos + 8 > limit) {
            throw new RuntimeException();
        }

        this.position = pos + 8;

        byte[] data = this.data;

        long ch1 = (long)(data[pos + 0] & 0xFF) << 56;
        long ch2 = (long)(data[pos + 1] & 0xFF) << 48;
        long ch3 = (long)(data[pos + 2] & 0xFF) << 40;
        long ch4 = (long)(data[pos + 3] & 0xFF) << 32;
        long ch5 = (long)(data[pos + 4] & 0xFF) << 24;
        long ch6 = (long)(data[pos + 5] & 0xFF) << 16;
        long ch7 = (long)(data[pos + 6] & 0xFF) << 8;
        long ch8 = (long)(data[pos + 7] & 0xFF) << 0;

        return ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8;
    }

    public final String readUTF() {

        int utflen = readUnsignedShort();

        if (utflen == 0) {
            return "";
        }

        char[] chars;

        int position = this.position;
        byte[] bytes = data;
        int limit = position + utflen;

        if (limit > this.limit) {
            throw new RuntimeException();
        }

        int i = position;
        int count = 0;

        while (i < limit) {

            int c = bytes[i++] & 0xFF;

            switch (c >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: {
                    break;
                }
                case 12: case 13: {
                    i += 1;
                    break;
                }
                case 14: {
                    i += 2;
                    break;
                }
            }

            count++;
        }

        chars = new char[count];

        int j = 0;

        while (position < limit) {

            int c = bytes[position++] & 0xFF;

            switch (c >> 4) {

                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: {
                    chars[j++] = (char)c;
                    break;
                }

                case 12: case 13: {

                    if (position + 1 > limit) {
                        throw new RuntimeException();
                    }

                    int char2 = bytes[position++];

                    if ((char2 & 0xC0) != 0x80) {
                        throw new RuntimeException();
                    }

                    c = ((c & 0x1F) << 6) | (char2 & 0x3F);
                    chars[j++] = (char)c;
                    break;
                }

                case 14: {

                    if (position + 2 > limit) {
                        throw new RuntimeException();
                    }

                    int char2 = bytes[position++];

                    int char3 = bytes[position++];

                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
                        throw new RuntimeException();
                    }

                    c = ((c & 0xF) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0);
                    chars[j++] = (char)c;
                    break;
                }

                default: {
                    throw new RuntimeException();
                }
            }
        }

        this.position = position;

        return ArrayUtils.newString(chars, chars.length);
    }

    public static void checkBounds(int offset, int length, int size) {
        if ((offset | length | (offset + length) | (size - (offset + length))) < 0) {
            throw new RuntimeException();
        }
    }

    public final void writeBytes(byte[] data, int size) {
        checkBounds(0, size, data.length);
        if (position + size > limit) {
            throw new RuntimeException();
        }
        ArrayUtils.copy(data, 0, this.data, position, size);
        position += size;
    }
}
