package mojo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the binary data files ("atlas", "fonts", "figures", "game") from a byte array; offset is
 * the byte cursor and may be set to move it. The encoding, which the asset encoder follows:
 * <ul>
 * <li>byte, short, int: big-endian two's complement, 1, 2 and 4 bytes (as DataBuffer);
 * readUnsignedByte/readUnsignedShort read the same bytes without sign.</li>
 * <li>fixed (16.16): an int. rgb: 3 bytes R, G, B, read as 0xRRGGBB.</li>
 * <li>boolean (readBoolean, hasOptional, readFlag): 1 byte, 0 = false, 1 = true.</li>
 * <li>bits(n) (readBits, readFlags), n &lt;= 32: ceil(n/8) bytes; flag i is bit (i % 8) of byte
 * i / 8, so the first flag is the lowest bit of the first byte; it is bit i of the result.</li>
 * <li>var-int (readVarInt, readCompactInt, readUnsigned, readCount): unsigned LEB128, 7 bits a
 * byte, lowest group first, bit 7 set on every byte but the last (0..127 take one byte).</li>
 * <li>string: u16 byte length, then modified UTF-8 (as DataBuffer.writeUTF/readUTF).</li>
 * <li>arrays (readStringArray, readShortArray/readShorts(), readIntArray, readBytes): u16 count,
 * then the elements.</li>
 * <li>object reference (readObject): a short index into objects, -1 for null.</li>
 * <li>table (readTable): int count, then count shorts.</li>
 * <li>align/endSection: skips 0..3 bytes so that offset becomes a multiple of 4.</li>
 * </ul>
 */
public class DataReader {
    public byte[] data;
    public int offset;

    /**
     * While the "game" objects are read: the objects readObject resolves into, the index of the
     * object being read, the shared pool and the type table.
     */
    public PoolableNode[] objects;
    public int index;
    public PoolableNode pool;
    public short[] table;

    public DataReader(byte[] data) {
        this.data = data;
    }

    /**
     * Reads the whole stream and closes it.
     */
    public DataReader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        in.close();
        data = out.toByteArray();
    }

    public final int readByte() {
        return data[offset++];
    }

    public final int readUnsignedByte() {
        return data[offset++] & 0xFF;
    }

    public final int readShort() {
        return (short) readUnsignedShort();
    }

    public final int readUnsignedShort() {
        int p = offset;
        offset = p + 2;
        return (data[p] & 0xFF) << 8 | data[p + 1] & 0xFF;
    }

    public final int readInt() {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    /**
     * A 16.16 fixed-point value.
     */
    public final int readFixed() {
        return readInt();
    }

    /**
     * A colour as 0xRRGGBB, without alpha.
     */
    public final int readRgb() {
        return readUnsignedByte() << 16 | readUnsignedShort();
    }

    public final boolean readBoolean() {
        return data[offset++] != 0;
    }

    public final boolean hasOptional() {
        return readBoolean();
    }

    public final boolean readFlag() {
        return readBoolean();
    }

    /**
     * n flags; bit i of the result is the i-th flag.
     */
    public final int readBits(int n) {
        int bits = 0;
        for (int shift = 0; shift < n; shift += 8) {
            bits |= readUnsignedByte() << shift;
        }
        return bits;
    }

    public final int readFlags(int n) {
        return readBits(n);
    }

    public final int readVarInt() {
        int value = 0;
        int shift = 0;
        int b;
        do {
            b = data[offset++];
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while (b < 0);
        return value;
    }

    public final int readCompactInt() {
        return readVarInt();
    }

    public final int readUnsigned() {
        return readVarInt();
    }

    public final int readCount() {
        return readVarInt();
    }

    public final String readString() {
        int length = readUnsignedShort();
        char[] chars = new char[length];
        int count = 0;
        int end = offset + length;
        while (offset < end) {
            int c = data[offset++] & 0xFF;
            if (c >= 0xE0) {
                c = (c & 0x0F) << 12 | (data[offset++] & 0x3F) << 6 | data[offset++] & 0x3F;
            } else if (c >= 0xC0) {
                c = (c & 0x1F) << 6 | data[offset++] & 0x3F;
            }
            chars[count++] = (char) c;
        }
        return new String(chars, 0, count);
    }

    public final String[] readStringArray() {
        String[] strings = new String[readUnsignedShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = readString();
        }
        return strings;
    }

    public final void readShorts(short[] dst, int off, int n) {
        for (int i = 0; i < n; i++) {
            dst[off + i] = (short) readUnsignedShort();
        }
    }

    public final short[] readShortArray() {
        short[] values = new short[readUnsignedShort()];
        readShorts(values, 0, values.length);
        return values;
    }

    public final short[] readShorts() {
        return readShortArray();
    }

    public final int[] readIntArray() {
        int[] values = new int[readUnsignedShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt();
        }
        return values;
    }

    public final byte[] readBytes() {
        byte[] bytes = new byte[readUnsignedShort()];
        System.arraycopy(data, offset, bytes, 0, bytes.length);
        offset += bytes.length;
        return bytes;
    }

    /**
     * The object at the index read, from objects; index -1 reads as null.
     */
    public final PoolableNode readObject() {
        int i = readShort();
        return i < 0 ? null : objects[i];
    }

    /**
     * The type table at the start of "game": an int count, then one short type id per object.
     */
    public final short[] readTable() {
        short[] types = new short[readInt()];
        readShorts(types, 0, types.length);
        return types;
    }

    public final void skip(int bytes) {
        offset += bytes;
    }

    public final void align() {
        offset = offset + 3 & ~3;
    }

    public final void endSection() {
        align();
    }

    public void close() {
        data = null;
    }
}
