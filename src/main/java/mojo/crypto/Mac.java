package mojo.crypto;

import java.security.MessageDigest;

/**
 * HMAC (RFC 2104) over a Digest, with a 32-byte result. Any key works, the empty one too.
 */
public final class Mac implements Signer {
    private final Digest digest;
    private final byte[] innerPad = new byte[Digest.BLOCK_SIZE];
    private final byte[] outerPad = new byte[Digest.BLOCK_SIZE];
    private final byte[] inner = new byte[Digest.LENGTH];

    public Mac(Digest digest, byte[] key) {
        this.digest = digest;
        // A key longer than a block is replaced by its hash.
        if (key.length > Digest.BLOCK_SIZE) {
            digest.update(key, 0, key.length);
            key = new byte[Digest.LENGTH];
            digest.doFinal(key, 0);
        }
        for (int i = 0; i < Digest.BLOCK_SIZE; i++) {
            byte k = i < key.length ? key[i] : 0;
            innerPad[i] = (byte) (k ^ 0x36);
            outerPad[i] = (byte) (k ^ 0x5C);
        }
        digest.update(innerPad, 0, Digest.BLOCK_SIZE);
    }

    @Override
    public void update(byte[] data, int length) {
        digest.update(data, 0, length);
    }

    /**
     * Writes the 32-byte MAC of the message to out at offset; the next update starts a new one.
     */
    public void doFinal(byte[] out, int offset) {
        digest.doFinal(inner, 0);
        digest.update(outerPad, 0, Digest.BLOCK_SIZE);
        digest.update(inner, 0, Digest.LENGTH);
        digest.doFinal(out, offset);
        digest.update(innerPad, 0, Digest.BLOCK_SIZE);
    }

    @Override
    public byte[] sign() {
        byte[] mac = new byte[Digest.LENGTH];
        doFinal(mac, 0);
        return mac;
    }

    @Override
    public boolean verify(byte[] signature) {
        return MessageDigest.isEqual(sign(), signature);
    }
}
