package mojo.crypto;

import java.math.BigInteger;

/**
 * An RSA public key: modulus and public exponent.
 */
public final class RsaPublicKey {
    public final BigInteger modulus;
    public final BigInteger exponent;

    public RsaPublicKey(BigInteger modulus, BigInteger exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }
}
