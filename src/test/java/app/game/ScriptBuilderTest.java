/*
 * Seals a payload with ScriptBuilder and reads it back with check under the same key. The returned
 * buffer covers the payload only, and changing any single byte or using another key makes check
 * return null. Mac is checked against published HMAC-SHA-256 vectors, including repeated signing
 * with one instance. seal() shows the order a writer needs: open, write the payload, seal, then
 * copy the buffer up to its position.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import mojo.crypto.Digest;
import mojo.crypto.Mac;
import mojo.util.DataBuffer;

/**
 * The cloud progress blob: sealed by ScriptBuilder as GameApp.submitDefense does, checked as
 * GameApp.handleEvent reads a snapshot back.
 */
public class ScriptBuilderTest {

    @Test
    public void sealedBlobVerifiesAndItsPayloadEndsBeforeTheMac() {
        byte[] blob = seal();
        ScriptBuilder reader = new ScriptBuilder("defense");
        // check returns a buffer over the payload alone; reading past the three fields throws
        // because the MAC bytes lie outside it.
        DataBuffer packet = reader.check(blob);
        assertEquals(2, packet.readByte());
        assertEquals(0x1E, packet.readInt());
        assertEquals(4242, packet.readInt());
        try {
            packet.readByte(); // the MAC is not payload
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void aChangedByteOrAnotherKeyFailsTheCheck() {
        byte[] blob = seal();
        // Every position is flipped in turn, so no byte of the blob, payload or MAC, can change
        // without the check failing.
        for (int i = 0; i < blob.length; i++) {
            byte[] changed = blob.clone();
            changed[i] ^= 0x40;
            assertNull("byte " + i, new ScriptBuilder("defense").check(changed));
        }
        assertNull(new ScriptBuilder("attack").check(blob));
    }

    @Test
    public void macIsHmacSha256AndStartsAfreshAfterEachSignature() {
        // RFC 4231 test case 2; the reused signer gives the same MAC for the same message
        Mac mac = new Mac(new Digest(), "Jefe".getBytes(StandardCharsets.US_ASCII));
        byte[] msg = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
        // The second round must give the same MAC as the first, so sign must reset the state after
        // each signature.
        for (int i = 0; i < 2; i++) {
            mac.update(msg, msg.length);
            assertArrayEquals(hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"),
                    mac.sign());
        }
        // an empty key, as the cloud secret is here, is valid
        Mac empty = new Mac(new Digest(), new byte[0]);
        // A length of 0 makes the signed message empty.
        empty.update(msg, 0);
        assertArrayEquals(hex("b613679a0814d9ec772f95d778c35fc5ff1697c493715653c6c712144292c5ad"),
                empty.sign());
    }

    private static byte[] seal() {
        ScriptBuilder store = new ScriptBuilder("defense");
        DataBuffer out = store.open();
        out.writeByte(2);
        out.writeInt(0x1E);
        out.writeInt(4242);
        store.seal();
        // seal leaves the position just past the appended MAC, so this copy is the whole blob.
        return Arrays.copyOf(out.data, out.position);
    }

    private static byte[] hex(String s) {
        // The leading "1" stops BigInteger from dropping leading zero bytes. For 64 hex digits
        // this gives 33 bytes with a first byte of 1, which the range copy drops.
        byte[] b = new BigInteger("1" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }
}
