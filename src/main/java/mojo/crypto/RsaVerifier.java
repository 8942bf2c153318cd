package mojo.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

/**
 * Checks RSA signatures (PKCS #1 v1.5) over the SHA-256 hash, the Digest named in the
 * constructor, of the message given through update. It only verifies; sign is not possible with
 * a public key.
 */
public final class RsaVerifier implements Signer {
    private final PublicKey key;
    private final Signature signature;

    public RsaVerifier(Digest digest, RsaPublicKey publicKey) {
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(publicKey.modulus, publicKey.exponent));
            signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void update(byte[] data, int length) {
        try {
            signature.update(data, 0, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] sign() {
        throw new UnsupportedOperationException();
    }

    /**
     * True when sig signs the message; a malformed sig is false. Either way the next update
     * starts a new message.
     */
    @Override
    public boolean verify(byte[] sig) {
        try {
            return signature.verify(sig);
        } catch (GeneralSecurityException e) {
            return false;
        } finally {
            try {
                signature.initVerify(key);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
