/*
 * Checks SaveStore's encrypted records in slot 0: a payload written through getBuffer and save
 * reads back in a new SaveStore with version 3. Records built by hand with record(), encrypted
 * under "defense" plus the device seed and written raw, must load as null with version -1 when
 * their header, length, CRC or key is wrong. setUp gives ArrayUtils a Robolectric activity before
 * each test, since both the store and the raw slot writes go through ArrayUtils.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mojo.AppConfig;
import mojo.ArrayUtils;
import mojo.crypto.BlockCipher;
import mojo.util.Crc32;
import mojo.util.DataBuffer;
import mojo.util.StringUtils;

/**
 * Progress records kept in the save slots (slot 0 as GameApp.saveProgress writes it).
 */
@RunWith(RobolectricTestRunner.class)
public class SaveStoreTest {

    @Before
    public void setUp() {
        ArrayUtils.activity = Robolectric.buildActivity(AppConfig.class).get();
    }

    @Test
    public void savedProgressReadsBackInANewSession() {
        SaveStore store = new SaveStore();
        // Nothing has been saved to slot 0 yet, so load returns null.
        assertNull(store.load(0));

        DataBuffer out = store.getBuffer();
        out.writeByte(37);
        out.writeByte(12);
        out.writeShort(-129);
        out.writeInt(0x1E);
        store.save(0);

        SaveStore next = new SaveStore();
        DataBuffer in = next.load(0);
        // The version comes from the record header, not the payload: the first payload byte still
        // reads back as 37 after it.
        assertEquals(3, next.version);
        assertEquals(37, in.readByte());
        assertEquals(12, in.readByte());
        assertEquals(-129, in.readShort());
        assertEquals(0x1E, in.readInt());
    }

    @Test
    public void damagedRecordsAreRefused() {
        byte[] good = record();
        String key = "defense" + ArrayUtils.getDeviceSeed();

        byte[] magic = good.clone();
        magic[0] = (byte) 0xFA;
        magic[1] = (byte) 0xCF;
        assertRefused(magic, key);

        byte[] length = good.clone();
        length[3] = (byte) 100; // longer than the 16 bytes stored
        assertRefused(length, key);

        byte[] crc = good.clone();
        crc[10] ^= 1; // payload changed after the CRC was taken
        assertRefused(crc, key);

        // The bytes are correct, but a key whose seed is off by one decrypts them to something
        // else, which fails the checks.
        assertRefused(good, "defense" + (ArrayUtils.getDeviceSeed() + 1));

        // the same record under the right key is accepted
        writeEncrypted(good, key);
        SaveStore store = new SaveStore();
        // The same plain record passes under the right key, so the refusals above come only from
        // the one change made in each case.
        assertEquals(7, store.load(0).readByte());
    }

    /**
     * [0xFACE][length 11][CRC of bytes 8..11][version 3][7][8], padded to one block.
     */
    private static byte[] record() {
        // One 16-byte block: magic in bytes 0..1, length in 2..3, CRC in 4..7, and the payload
        // (version 3, then 7 and 8) in 8..10.
        byte[] plain = new byte[16];
        DataBuffer b = new DataBuffer();
        b.wrap(plain, plain.length);
        b.writeShort(0xFACE);
        b.writeShort(11);
        plain[8] = 3;
        plain[9] = 7;
        plain[10] = 8;
        // The payload bytes are set before this line because Crc32.compute reads them. After the
        // two shorts the buffer's position is 4, so the CRC lands in bytes 4..7.
        b.writeInt(Crc32.compute(plain, 8, 3));
        return plain;
    }

    private static void writeEncrypted(byte[] plain, String key) {
        byte[] data = plain.clone();
        // Encrypts a clone in place, so the caller's plain array stays unchanged and can be reused
        // for the next case.
        new BlockCipher(StringUtils.toBytes(key)).encrypt(data, 0, data.length, data, 0);
        ArrayUtils.writeSlot(0, data, data.length);
    }

    private static void assertRefused(byte[] plain, String key) {
        writeEncrypted(plain, key);
        SaveStore store = new SaveStore();
        assertNull(store.load(0));
        // A refused load leaves the version at -1, not at the value from a record it never
        // accepted.
        assertEquals(-1, store.version);
    }
}
