/*
 * Wraps request payloads in a signed envelope and checks signed replies. sign adds a random nonce,
 * serializes the map to JSON, masks the bytes with xorMask and computes a MAC. It sends
 * base64(masked) + "." + base64(mac) as form field "sc". verify checks an RSA signature over the
 * masked bytes of a reply, unmasks and parses them, and accepts the reply only if its nonce
 * matches the request's. init has to run first, because it creates both signers.
 */
package mojo.screen;

import java.math.BigInteger;
import java.security.SecureRandom;

import mojo.ArrayUtils;
import mojo.TextBuilder;
import mojo.crypto.Digest;
import mojo.crypto.Mac;
import mojo.crypto.RsaPublicKey;
import mojo.crypto.RsaVerifier;
import mojo.crypto.SeededRandom;
import mojo.crypto.Signer;
import mojo.net.HttpRequest;
import mojo.net.Json;
import mojo.util.Base64;
import mojo.util.ObjectMap;
import mojo.util.StringUtils;

public final class RequestSigner {

    public static Signer macSigner;
    public static Signer verifier;
    public static SeededRandom randomSource;
    /**
     * One shared array, reused and overwritten by every sign call.
     */
    private static final String[] formParams;
    private static final SecureRandom nonceSource = new SecureRandom();

    public static HttpRequest sign(int method, String path, ObjectMap payload) {
        // The nonce goes into the caller's map, and verify later needs that same map to match the
        // reply.
        long nonce = nonceSource.nextLong();
        payload.put("nonce", Long.toHexString(nonce));
        TextBuilder json = new TextBuilder();
        Json.write(json, 0, payload);
        byte[] raw = StringUtils.toBytes(json.toString());
        // The MAC covers the masked bytes, not the plain JSON.
        xorMask(raw, 0, raw.length);
        Signer mac = macSigner;
        mac.update(raw, raw.length);
        byte[] sig = mac.sign();
        TextBuilder sb = new TextBuilder();
        sb.append(Base64.encode(raw, raw.length));
        sb.append('.');
        sb.append(Base64.encode(sig, sig.length));
        String s = sb.toString();
        String[] fp = formParams;
        fp[0] = "sc";
        fp[1] = s;
        return HttpRequest.create(method, path, fp, 1);
    }

    /**
     * Returns null for a null text, a text without '.', a failed signature, JSON that does not
     * parse, or a nonce that differs from the one sign stored in payload. Otherwise it returns the
     * decoded map.
     */
    public static ObjectMap verify(ObjectMap payload, String text) {
        byte[] raw = null;
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        Signer v = verifier;
        int dot = trimmed.indexOf('.');
        if (dot != -1) {
            raw = Base64.decode(trimmed.substring(0, dot));
            int i = dot + 1;
            byte[] sig = Base64.decode(trimmed.substring(i));
            v.update(raw, raw.length);
            if (!v.verify(sig)) {
                raw = null;
            }
        }
        if (raw == null) {
            return null;
        }
        // The signature was checked on the masked bytes, so unmasking comes after verification.
        xorMask(raw, 0, raw.length);
        ObjectMap decoded = Json.parseObject(StringUtils.fromBytes(raw, raw.length));
        if (decoded == null) {
            return null;
        }
        if (!ArrayUtils.areEqual(Json.getString(decoded, "nonce"),
                payload.get("nonce"))) {
            return null;
        }
        return decoded;
    }

    /**
     * Creates the MAC from the app secret and the RSA verifier from the embedded key. The key
     * holds the modulus and exponent as two base64 parts separated by '.'.
     */
    public static void init() {
        randomSource = new SeededRandom(nonceSource.nextLong());
        Digest kd = new Digest();
        byte[] secretBytes = StringUtils.toBytes(
                ArrayUtils.getSecret());
        macSigner = new Mac(kd, secretBytes);
        Digest vd = new Digest();
        String pem = "AIxflYD87TkWMM3LSqjFzKBU0LabPut1MNZWSSVtstNfoUJeB6S1U4aXPwW9oaCDe-xCr_gyMuYzJcLjnz8qfY8.AQAB";
        int dot = pem.indexOf('.');
        String nStr = pem.substring(0, dot);
        String eStr = pem.substring(dot + 1);
        // BigInteger reads the decoded bytes as a big-endian two's-complement number.
        BigInteger n = new BigInteger(Base64.decode(nStr));
        BigInteger e = new BigInteger(Base64.decode(eStr));
        RsaPublicKey pub = new RsaPublicKey(n, e);
        verifier = new RsaVerifier(vd, pub);
    }

    // XORs the range with a keystream from two multiply-with-carry generators; applying it twice restores the data
    public static void xorMask(byte[] data, int offset, int length) {
        int phase = 15285, mode = 29943;
        // Each 4-byte block is XORed with one keystream word, low byte first, and then both
        // generators advance. The generators restart from the same seeds on every call. For length
        // 6, bytes 0-3 use the first word and bytes 4-5 use the low two bytes of the second.
        int blocks = length / 4;
        for (int n = 0; n < blocks; n++) {
            int b = (mode << 16) + phase;
            int o1 = offset;
            int o2 = offset + 1;
            data[offset] = (byte) (data[o1] ^ (byte) (b >> 0));
            int o3 = o2 + 1;
            data[o2] = (byte) (data[o3 - 1] ^ (byte) (b >> 8));
            int o4 = o3 + 1;
            data[o3] = (byte) (data[o4 - 1] ^ (byte) (b >> 16));
            offset = o4 + 1;
            data[o4] = (byte) (data[offset - 1] ^ (byte) (b >> 24));
            mode = (36969 * (mode & 0xFFFF)) + (mode >> 16 & 0xFFFF);
            phase = (18000 * (phase & 0xFFFF)) + (phase >> 16 & 0xFFFF);
        }
        int b = (mode << 16) + phase;
        int rem = length & 3;
        for (int step = 0; step < rem; step++, offset++) {
            data[offset] = (byte) (data[offset] ^ (b >> (step * 8)));
        }
    }

    static {
        formParams = new String[4];
    }
}
