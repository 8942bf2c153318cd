/*
 * Runs CloudClient's login against a local HTTP server that answers with a correctly masked reply
 * carrying the request's own nonce, a session and a name, but signed with 64 zero bytes. The test
 * waits on the game thread's queue for the client's events and expects exactly one error event, no
 * login and no user name. Because the server URL is a static field, the test swaps it in and
 * restores it in a finally block, so later tests see the original URL.
 */
package mojo.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mojo.AppConfig;
import mojo.ArrayUtils;
import mojo.EventListener;
import mojo.net.Json;
import mojo.util.Base64;
import mojo.util.ObjectMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The cloud login takes only a reply signed with the server's key: a reply that answers the
 * request (its nonce, a session, a name) under another signature does not log in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {

    @Test
    public void aLoginReplyWithoutTheServersSignatureDoesNotLogIn() throws Exception {
        ArrayUtils.activity = Robolectric.buildActivity(AppConfig.class).get();
        // a server on this machine's loopback that answers the login with the wrong key
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/auth/session", exchange -> {
            // The query is a single sc parameter, so the first three characters, sc=, are dropped
            // before URL-decoding.
            String sc = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(3), "UTF-8");
            // The part before the dot is the masked request body; applying xorMask to it again
            // restores the JSON, as RequestSignerTest also relies on.
            byte[] raw = Base64.decode(sc.substring(0, sc.indexOf('.')));
            RequestSigner.xorMask(raw, 0, raw.length);
            ObjectMap request = Json.parseObject(new String(raw, StandardCharsets.UTF_8));
            // Echoing the request's nonce makes the signature the only thing wrong with the reply,
            // so a refusal can only come from the signature check.
            byte[] body = ("{\"session\":\"s1\",\"name\":\"Agent\",\"nonce\":\"" + request.get("nonce") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            RequestSigner.xorMask(body, 0, body.length);
            // The reply takes the same shape the client sends: base64 of the masked body, a dot,
            // then a signature, here 64 zero bytes.
            byte[] reply = (Base64.encode(body, body.length) + "." + Base64.encode(new byte[64], 64))
                    .getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        String url = CloudClient.serverUrl;
        CloudClient.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            CloudClient client = new CloudClient("defense");
            List<Integer> events = new CopyOnWriteArrayList<>();
            client.addListener((EventListener) (type, source, data) -> events.add(type));
            client.login();
            // Waits up to about 5 seconds in 10 ms steps, flushing the game thread's queue where
            // the client's events arrive.
            for (int i = 0; i < 500 && events.isEmpty(); i++) {
                Thread.sleep(10);
                ArrayUtils.flush();
            }
            // Exactly one event, the error, so no login event was also fired.
            assertEquals(List.of(CloudClient.EVENT_ERROR), events);
            assertFalse(client.isLoggedIn());
            assertNull(client.userName);
        } finally {
            CloudClient.serverUrl = url;
            server.stop(0);
        }
    }
}
