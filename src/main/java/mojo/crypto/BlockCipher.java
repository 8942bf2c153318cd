package mojo.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in 16-byte blocks, each block on its own (ECB, no padding). The AES key is the first
 * 16 bytes of the SHA-256 hash of the key bytes, so any key length works. Lengths are rounded up
 * to whole blocks; the buffers must have room for that.
 */
public final class BlockCipher {
    private static final int BLOCK = 16;

    private final Cipher encryptor;
    private final Cipher decryptor;

    public BlockCipher(byte[] key) {
        Digest digest = new Digest();
        byte[] hash = new byte[Digest.LENGTH];
        digest.update(key, 0, key.length);
        digest.doFinal(hash, 0);
        SecretKeySpec aesKey = new SecretKeySpec(hash, 0, BLOCK, "AES");
        try {
            encryptor = Cipher.getInstance("AES/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, aesKey);
            decryptor = Cipher.getInstance("AES/ECB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, aesKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * length rounded up to a multiple of the 16-byte block.
     */
    public static int alignLength(int length) {
        return length + BLOCK - 1 & -BLOCK;
    }

    /**
     * Encrypts src[srcOffset..] over alignLength(length) bytes into dst at dstOffset; src and
     * dst may be the same array.
     */
    public void encrypt(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
        run(encryptor, src, srcOffset, length, dst, dstOffset);
    }

    public void decrypt(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
        run(decryptor, src, srcOffset, length, dst, dstOffset);
    }

    private static void run(Cipher cipher, byte[] src, int srcOffset, int length, byte[] dst,
            int dstOffset) {
        try {
            cipher.doFinal(src, srcOffset, alignLength(length), dst, dstOffset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
