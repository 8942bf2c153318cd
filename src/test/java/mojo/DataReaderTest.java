/*
 * Feeds hand-built bytes to DataReader and checks each read method against values worked out by
 * hand, so a change to byte order, sign handling or count prefixes shows up. Within a test all
 * reads share one cursor, so each assertion depends on how many bytes the reads before it
 * consumed.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

import mojo.util.DataBuffer;

/**
 * Each encoding the data files use, read as the class javadoc of DataReader lays it out.
 */
public class DataReaderTest {

    /**
     * Takes ints so that bytes above 0x7F need no casts at the call site; the byte cast keeps the
     * low eight bits, so 0xFE is stored as -2.
     */
    private static DataReader reader(int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new DataReader(new ByteArrayInputStream(data));
    }

    @Test
    public void numbersAreBigEndian() throws IOException {
        DataReader in = reader(0xFE, 0xFE, 0xFF, 0x85, 0xFF, 0x85, 0xFF, 0xFF, 0xFF, 0x85,
                0x00, 0x01, 0x80, 0x00, 0x12, 0x34, 0x56);
        // 0xFE is -2 signed and 254 unsigned; FF 85 is 65413 unsigned and 65413 - 65536 = -123
        // signed; FF FF FF 85 is -123 as an int.
        assertEquals(-2, in.readByte());
        assertEquals(254, in.readUnsignedByte());
        assertEquals(-123, in.readShort());
        assertEquals(65413, in.readUnsignedShort());
        assertEquals(-123, in.readInt());
        // Bytes 00 01 80 00 are read as one int, 0x18000, which has 16 fraction bits.
        assertEquals(0x18000, in.readFixed()); // 1.5
        // Three bytes 12 34 56 give 0x123456 and end the input exactly.
        assertEquals(0x123456, in.readRgb());
    }

    @Test
    public void flagsBitsAndVarInts() throws IOException {
        // boolean 1, boolean 0, bits(10) = flags 0, 2 and 9, var-ints 5 and 300
        DataReader in = reader(1, 0, 0x05, 0x02, 0x05, 0xAC, 0x02);
        assertTrue(in.readBoolean());
        assertFalse(in.hasOptional());
        // Two bytes are read low byte first: 0x05 sets flags 0 and 2, and 0x02 in the second byte
        // sets flag 8 + 1 = 9.
        assertEquals(1 | 4 | 512, in.readBits(10));
        assertEquals(5, in.readVarInt());
        // 0xAC has its high bit set, so its low seven bits (44) are kept and the next byte adds 2
        // << 7 = 256, giving 300.
        assertEquals(300, in.readVarInt());
    }

    @Test
    public void stringsAndArraysCarryAU16Count() throws IOException {
        // The input is written with DataBuffer, so the writer's format and the reader's format are
        // tested against each other.
        DataBuffer out = new DataBuffer(64);
        // The string has non-ASCII characters that take more than one byte each.
        out.writeUTF("Zoë €");
        out.writeShort(2);
        out.writeUTF("a");
        out.writeUTF("");
        out.writeShort(2);
        out.writeShort(-1);
        out.writeShort(7);
        out.writeShort(1);
        out.writeInt(-9);
        out.writeShort(3);
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(3);
        // Copying only up to position leaves out the buffer's unused capacity.
        DataReader in = new DataReader(java.util.Arrays.copyOf(out.data, out.position));
        assertEquals("Zoë €", in.readString());
        assertArrayEquals(new String[] {"a", ""}, in.readStringArray());
        assertArrayEquals(new short[] {-1, 7}, in.readShortArray());
        assertArrayEquals(new int[] {-9}, in.readIntArray());
        assertArrayEquals(new byte[] {1, 2, 3}, in.readBytes());
    }

    @Test
    public void gameContainerTableObjectsAndAlignment() throws IOException {
        // int count 2, types 19 and 46; then object refs 1 and -1; one byte, align to 12
        DataReader in = reader(0, 0, 0, 2, 0, 19, 0, 46, 0, 1, 0xFF, 0xFF, 9, 0, 0, 0,
                0, 0, 0, 77);
        // Passes the table: a four-byte count and two shorts, eight bytes in all.
        in.skip(8);
        // readObject looks each reference up in objects: 1 gives objects[1] and FF FF (-1) gives
        // null.
        in.objects = new PoolableNode[] {new PoolableNode(), new PoolableNode()};
        assertSame(in.objects[1], in.readObject());
        assertNull(in.readObject());
        in.readByte();
        // The refs end at offset 12 and the byte 9 moves the cursor to 13; align rounds 13 up to
        // 16.
        in.align();
        assertEquals(16, in.offset);
        assertEquals(77, in.readInt());
        in.offset = 0;
        // Read from the start again, the table is the int count 2 followed by that many shorts,
        // and it leaves the cursor at 8, where skip(8) left it.
        assertArrayEquals(new short[] {19, 46}, in.readTable());
        assertEquals(8, in.offset);
    }
}
