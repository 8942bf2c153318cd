/*
 * Sends a GET built by ArrayUtils.createExchange to a local port and checks how the exchange ends
 * when the connection fails. Both cases expect event type 1 and response code 400.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import mojo.net.HttpExchange;
import mojo.net.HttpRequest;
import mojo.net.HttpResponse;

/**
 * An exchange with a server that does not answer, as every cloud request here ends, and with one
 * that breaks off its answer.
 */
public class HttpTaskTest {

    /**
     * event is a one-element array so that the listener lambda can store the type; it stays 0
     * until the listener runs.
     */
    private static HttpExchange exchange(int port, int[] event) throws InterruptedException {
        HttpExchange exchange = ArrayUtils.createExchange(
                HttpRequest.createGET("http://localhost:" + port + "/me/news", null, 0), new HttpResponse());
        exchange.addListener((type, source, data) -> event[0] = type);
        exchange.send();
        // Polls for up to 1000 rounds of 10 ms; if no event comes, the loop ends and the caller's
        // assertion fails instead of the test hanging.
        for (int i = 0; i < 1000 && event[0] == 0; i++) {
            Thread.sleep(10);
            // Queued tasks run only at a flush, so each round flushes to let the listener be
            // called.
            ArrayUtils.flush();
        }
        return exchange;
    }

    @Test
    public void noServerEndsInEvent1WithCode400() throws Exception {
        int port;
        // Port 0 lets the system pick a free port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort(); // closed again: nobody listens there
        }
        int[] event = {0};
        HttpExchange exchange = exchange(port, event);
        assertEquals(1, event[0]);
        assertEquals(400, exchange.getResponse().getResponseCode());
    }

    @Test
    public void bodyCutOffAfterA200EndsInEvent1WithCode400() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread answer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    // Reads request lines up to the empty line that ends the header, so the
                    // partial answer goes out only after the whole request has arrived.
                    while (!in.readLine().isEmpty()) {
                    }
                    OutputStream out = s.getOutputStream();
                    // one chunk, then the connection drops before the last chunk
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception ignore) {
                }
            });
            answer.start();
            int[] event = {0};
            HttpExchange exchange = exchange(server.getLocalPort(), event);
            // Joining waits until the server thread has closed its socket before the result is
            // checked.
            answer.join();
            assertEquals(1, event[0]);
            assertEquals(400, exchange.getResponse().getResponseCode());
        }
    }
}
