/*
 * Checks RequestSigner both ways. Outgoing, sign masks the JSON body, signs it with an HMAC, and
 * form-encodes it as sc=base64(masked).base64(mac). Incoming, verify gives null unless the reply
 * carries a signature the verifier accepts and the nonce that sign put into the request map. The
 * second test swaps the static verifier for one that accepts anything, so the nonce check can be
 * seen alone, and restores it in a finally block.
 */
package mojo.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import mojo.crypto.Digest;
import mojo.crypto.Mac;
import mojo.crypto.Signer;
import mojo.net.HttpRequest;
import mojo.net.Json;
import mojo.util.Base64;
import mojo.util.ObjectMap;

/**
 * A cloud request as CloudClient sends it: JSON body, masked, HMAC-signed, form-encoded.
 */
public class RequestSignerTest {

    @Test
    public void signedRequestCarriesTheMaskedJsonAndItsMac() throws Exception {
        RequestSigner.init();
        ObjectMap payload = new ObjectMap();
        payload.put("name", "Zoë \"Q\" & co");
        payload.put("score", "1200");
        HttpRequest request = RequestSigner.sign(HttpRequest.POST, "https://cloud.studio.example/login",
                payload);

        String body = new String(request.getContentData(), StandardCharsets.US_ASCII);
        assertTrue(body.startsWith("sc="));
        // Strips the sc= key and URL-decodes, leaving the masked body and its MAC in base64, split
        // at the first dot.
        String sc = URLDecoder.decode(body.substring(3), "UTF-8");
        int dot = sc.indexOf('.');
        byte[] raw = Base64.decode(sc.substring(0, dot));

        // The MAC uses an empty key and is computed over the masked bytes, not the plain JSON, so
        // the check runs before unmasking.
        Mac mac = new Mac(new Digest(), new byte[0]);
        mac.update(raw, raw.length);
        assertArrayEquals(mac.sign(), Base64.decode(sc.substring(dot + 1)));

        RequestSigner.xorMask(raw, 0, raw.length);
        ObjectMap sent = Json.parseObject(new String(raw, StandardCharsets.UTF_8));
        // sign adds the nonce to the map passed in, so payload already holds it; two entries put
        // plus the nonce give the size of 3.
        assertEquals(payload, sent); // nonce included
        assertEquals(3, sent.size());
    }

    /** A reply body as the server sends it, before its signature: the masked JSON in base64. */
    private static String masked(String json) {
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        RequestSigner.xorMask(raw, 0, raw.length);
        return Base64.encode(raw, raw.length);
    }

    @Test
    public void repliesWithoutTheServersSignatureOrWithAnotherNonceAreRefused() {
        RequestSigner.init();
        ObjectMap sent = new ObjectMap();
        // Signing an empty map leaves the generated nonce in sent, which the replies below quote.
        RequestSigner.sign(HttpRequest.GET, "http://localhost:1/auth/session", sent);
        String reply = masked("{\"session\":\"s\",\"nonce\":\"" + sent.get("nonce") + "\"}");
        // No dot and signature at all, then 64 zero bytes: both are refused even though the nonce
        // matches.
        assertNull(RequestSigner.verify(sent, reply));
        assertNull(RequestSigner.verify(sent, reply + "." + Base64.encode(new byte[64], 64)));

        // Under a signature that checks out, only the request's own nonce is taken.
        Signer serverKey = RequestSigner.verifier;
        // Accepts every signature, so whether verify returns a result depends only on the nonce.
        RequestSigner.verifier = new Signer() {
            public void update(byte[] data, int length) {
            }

            public byte[] sign() {
                return null;
            }

            public boolean verify(byte[] signature) {
                return true;
            }
        };
        try {
            assertNotNull(RequestSigner.verify(sent, reply + ".AA"));
            // Nonce 1 is not the one sign generated, so the reply is refused despite the accepted
            // signature.
            assertNull(RequestSigner.verify(sent, masked("{\"session\":\"s\",\"nonce\":\"1\"}") + ".AA"));
        } finally {
            RequestSigner.verifier = serverKey;
        }
    }
}
