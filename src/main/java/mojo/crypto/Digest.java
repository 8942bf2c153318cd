package mojo.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256: a 32-byte hash over 64-byte blocks.
 */
public final class Digest {
    public static final int LENGTH = 32;
    public static final int BLOCK_SIZE = 64;

    private final MessageDigest sha;

    public Digest() {
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] data, int offset, int length) {
        sha.update(data, offset, length);
    }

    /**
     * Writes the 32-byte hash of everything added to out at offset and starts a new hash.
     */
    public void doFinal(byte[] out, int offset) {
        System.arraycopy(sha.digest(), 0, out, offset, LENGTH);
    }
}
