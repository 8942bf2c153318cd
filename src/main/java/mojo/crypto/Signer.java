package mojo.crypto;

/**
 * Signs or checks the bytes given through update. sign and verify end the message, so the next
 * update starts a new one.
 */
public interface Signer {
    /**
     * Adds data[0..length) to the message.
     */
    void update(byte[] data, int length);

    byte[] sign();

    boolean verify(byte[] signature);
}
