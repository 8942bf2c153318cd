package mojo;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

import mojo.net.HttpExchange;
import mojo.net.HttpRequest;
import mojo.net.HttpResponse;

/**
 * An exchange with a server that does not answer, as every cloud request here ends.
 */
public class HttpTaskTest {

    @Test
    public void noServerEndsInEvent1WithCode400() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort(); // closed again: nobody listens there
        }
        HttpExchange exchange = ArrayUtils.createExchange(
                HttpRequest.createGET("http://localhost:" + port + "/me/news", null, 0), new HttpResponse());
        int[] event = {0};
        exchange.addListener((type, source, data) -> event[0] = type);
        exchange.send();
        for (int i = 0; i < 1000 && event[0] == 0; i++) {
            Thread.sleep(10);
            ArrayUtils.flush();
        }
        assertEquals(1, event[0]);
        assertEquals(400, exchange.getResponse().getResponseCode());
    }
}
