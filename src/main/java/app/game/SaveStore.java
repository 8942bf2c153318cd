/*
 * Writes and reads save slots as an 8-byte header plus a payload, checksummed and encrypted with a
 * cipher keyed from the device seed. Callers take getBuffer(), write their payload after the
 * version byte, then call save(slot). load(slot) returns the same buffer positioned after the
 * version byte, or null if any check fails.
 */
package app.game;

import mojo.ArrayUtils;
import mojo.crypto.BlockCipher;
import mojo.util.Crc32;
import mojo.util.DataBuffer;
import mojo.util.StringUtils;

/** Encrypted, checksummed storage for save slots. */
public final class SaveStore
{
    /** The version byte of the last loaded save, or -1. */
    public int version;

    private static final int BUFFER_SIZE = 0x1000;

    private BlockCipher cipher;
    private DataBuffer buf;
    private byte[] data;

    public SaveStore()
    {
        // Generate the key bytes
        byte seed[] = StringUtils.toBytes("defense".concat(String.valueOf(ArrayUtils.getDeviceSeed())));
        byte key[] = ArrayUtils.copyOf(seed, seed.length);
        cipher = new BlockCipher(key);
        buf = new DataBuffer(BlockCipher.alignLength(BUFFER_SIZE));
        data = buf.data;
    }

    public final DataBuffer getBuffer()
    {
        buf.wrap(data, data.length);
        // Bytes 0..7 are left for the header that save() writes: a two-byte marker, a two-byte
        // length and a four-byte CRC.
        buf.skip(8);
        buf.writeByte(3);
        return buf;
    }

    public final void save(int slot)
    {
        int length = buf.position;
        // The CRC covers everything after the header, version byte included, and load() checks the
        // same range.
        int crc = Crc32.compute(data, 8, length - 8);
        buf.clear();
        buf.writeShort(0xFACE);
        // The length is stored as 16 bits, and load() masks it with 0xFFFF when reading it back.
        buf.writeShort(length);
        buf.writeInt(crc);
        // Encrypt the buffer in place
        cipher.encrypt(data, 0, length, data, 0);
        int aligned = BlockCipher.alignLength(length);
        ArrayUtils.writeSlot(slot, data, aligned);
    }

    public final DataBuffer load(int slot)
    {
        version = -1;
        byte loaded[] = ArrayUtils.readSlot(slot);
        if (loaded == null)
        {
            return null;
        }
        int cipherLength = loaded.length;
        DataBuffer in = null;
        // Each failed check breaks out of this single-pass loop, leaving in as null and version as
        // -1.
        do
        {
            if (cipherLength < 0x08 || cipherLength > data.length)
            {
                break;
            }
            if (BlockCipher.alignLength(cipherLength) !=
                cipherLength)
            {
                break;
            }
            cipher.decrypt(loaded, 0, cipherLength, data, 0);
            buf.wrap(data, cipherLength);
            if ((buf.readShort() & 0xFFFF) != 0xFACE)
            {
                break;
            }
            int saveLength = buf.readShort() & 0xFFFF;
            if (cipherLength < saveLength)
            {
                break;
            }
            if (Crc32.compute(data, 8, saveLength - 8) !=
                buf.readInt())
            {
                break;
            }
            // Store the save's version number
            version = buf.readByte() & 0xFF;
            in = buf;
            break;
        } while (false);
        return in;
    }
}
