/*
 * Checks the fixed-point helpers in MathUtil and the buffer, allocator, checksum, base64 and list
 * utilities, each with worked values. In the 16.16 fractions a value of 65536 stands for 1.
 */
package mojo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UtilTest {

    @Test
    public void clampLimitsToBothEnds() {
        assertEquals(0, MathUtil.clamp(-5, 0, 9));
        assertEquals(9, MathUtil.clamp(12, 0, 9));
        assertEquals(4, MathUtil.clamp(4, 0, 9));
    }

    @Test
    public void lerpTakesA16Dot16Fraction() {
        // 0x8000 is half of 65536, so the result is 10 + (20 - 10) / 2 = 15; with a full 65536 the
        // result is b itself, -60.
        assertEquals(15, MathUtil.lerp(10, 20, 0x8000));
        assertEquals(-60, MathUtil.lerp(100, -60, 65536));
    }

    @Test
    public void rampRunsLinearlyFromAToBOverDuration() {
        // drag threshold for 175 dpi, fade-out end, spawn scale-in end
        assertEquals(6, MathUtil.ramp(4, 8, 75, 150));
        assertEquals(0, MathUtil.ramp(255, 0, 30, 30));
        assertEquals(65536, MathUtil.ramp(2048, 65536, 10, 10));
    }

    @Test
    public void nextPowerOfTwoRoundsUp() {
        // 40 rounds up to 64 and 1000 to 1024, while 16, already a power of two, stays 16.
        assertEquals(64, MathUtil.nextPowerOfTwo(40));
        assertEquals(16, MathUtil.nextPowerOfTwo(16));
        assertEquals(1024, MathUtil.nextPowerOfTwo(1000));
    }

    @Test
    public void angleDiffTakesTheShortWayRound() {
        // 0 to 3/2 PI is a quarter turn backwards
        assertEquals(-102944, MathUtil.angleDiff(0, 308832));
        // -PI and PI are the same heading
        assertEquals(0, MathUtil.angleDiff(-205888, 205888));
    }

    @Test
    public void randomRangeStaysWithinBoundsInEitherOrder() {
        // The bounds are passed high first, and 200 draws must all land in [-10, -5].
        for (int i = 0; i < 200; i++) {
            int r = MathUtil.randomRange(-5, -10);
            assertTrue(r >= -10 && r <= -5);
        }
    }

    @Test
    public void dataBufferRoundTripsTheSaveFields() {
        DataBuffer out = new DataBuffer(64);
        out.writeByte(-3);
        // 0xFACE does not fit a signed short, so the value read back is masked with 0xFFFF before
        // comparing.
        out.writeShort(0xFACE);
        out.writeInt(0x98badcfe);
        out.writeLong(-2L);
        out.writeUTF("k\u00e9y");
        // A null string is read back as the empty string, as checked below.
        out.writeUTF(null);
        // The array's length goes first as a short; the reader uses it to size the array before
        // readIntArray.
        out.writeIntArray(new int[] {7, -8});
        // flip must come before reading: the reader wraps data only up to limit, the end of what
        // was written.
        out.flip();

        DataBuffer in = new DataBuffer();
        in.wrap(out.data, out.limit);
        assertEquals(-3, in.readByte());
        assertEquals(0xFACE, in.readShort() & 0xFFFF);
        assertEquals(0x98badcfe, in.readInt());
        assertEquals(-2L, in.readLong());
        assertEquals("k\u00e9y", in.readUTF());
        assertEquals("", in.readUTF());
        int[] values = new int[in.readShort()];
        in.readIntArray(values, 0, values.length);
        assertArrayEquals(new int[] {7, -8}, values);
        // Zero remaining shows each read consumed exactly the bytes its write produced.
        assertEquals(0, in.remaining());
    }

    @Test
    public void aSizeAboveTheLargestBlockOverlapsNoLaterBlock() {
        BuddyAllocator blocks = new BuddyAllocator();
        int large = blocks.allocate(6000);
        // 6000 rounds up to 8192, 2 to the 13th; the top byte of the handle holds 13 and the low
        // 24 bits the offset.
        assertEquals(13, large >>> 24);
        // the next fresh block starts after the 8192 units the first one claims
        assertEquals(8192, blocks.allocate(4096) & 0xFFFFFF);
    }

    @Test(expected = RuntimeException.class)
    public void dataBufferRefusesToWritePastItsLimit() {
        // Four bytes into a 3-byte buffer has to throw rather than write past the end.
        new DataBuffer(3).writeInt(1);
    }

    @Test
    public void crc32MatchesTheStandardCheckValue() {
        byte[] data = "xx123456789".getBytes(StandardCharsets.US_ASCII);
        // Offset 2 skips the two x characters, so the CRC covers only 123456789, whose CRC-32 is
        // 0xCBF43926.
        assertEquals(0xCBF43926, Crc32.compute(data, 2, 9));
    }

    @Test
    public void base64IsUrlSafeUnpaddedAndRoundTrips() {
        byte[] data = {(byte) 0xFB, (byte) 0xFF, (byte) 0xBF, 1, 2};
        String text = Base64.encode(data, data.length);
        // URL-safe base64 uses - and _ for 62 and 63 and drops the padding, so 5 bytes give 7
        // characters instead of 8.
        assertEquals("-_-_AQI", text);
        assertArrayEquals(data, Base64.decode(text));
    }

    @Test
    public void objectListGrowsFromZeroAndClears() {
        // A list with capacity 0 must still grow when items are added; after clear, contains no
        // longer finds the last item.
        ObjectList list = new ObjectList(0);
        Object last = null;
        for (int i = 0; i < 20; i++) {
            list.add(last = new Object());
        }
        assertEquals(20, list.size);
        assertTrue(list.items[19] == last && list.contains(last));
        list.clear();
        assertEquals(0, list.size);
        assertFalse(list.contains(last));
    }
}
