/*
 * Runs one HTTP exchange with HttpURLConnection on its own worker thread, or answers a GET from
 * the on-disk EffectPool cache when an unexpired copy exists. send may run only while state is 0.
 * A network request sets state 1, and run then sets 2 when done or 3 when cancelled. Results reach
 * listeners as events: 3 for a cached answer or a 200 response, 1 for any other code and 2 for
 * cancellation. Events raised on the worker thread go through dispatchEventLater.
 */
package mojo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

import mojo.net.HttpExchange;
import mojo.net.HttpRequest;
import mojo.net.HttpResponse;
import mojo.util.ObjectList;
import mojo.util.DispatchTask;

final class HttpTask extends HttpExchange implements Runnable {

    /**
     * Created by the first task constructed and shared by all later ones; that first construction
     * also turns on redirect following for every HttpURLConnection.
     */
    private static EffectPool cache;

    private int state;
    private Thread worker;

    public HttpTask(HttpRequest request, HttpResponse response) {
        super(request, response);

        if (cache == null) {
            cache = new EffectPool();
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    /**
     * Reads until size bytes arrive or the stream ends, and returns the count read, which falls
     * short of size only at end of stream.
     */
    private static int readFully(InputStream in, byte[] buffer, int size) throws IOException {
        int c = 0;
        int ofs = 0;
        while (size > 0 && (c = in.read(buffer, ofs, size)) != -1) {
            size -= c;
            ofs += c;
        }

        return ofs;
    }

    /**
     * Static and synchronized, so only one request runs at a time across all tasks. Any exception
     * leaves code 400, with no data unless the body was already read.
     */
    private static synchronized void fetch(HttpRequest request, HttpResponse response) {
        HttpURLConnection connection = null;
        response.setContentType(null);
        response.setContentData(null);
        response.setResponseCode(HttpResponse.SC_BAD_REQUEST);

        try {
            connection = (HttpURLConnection) (new URL(request.getURI())).openConnection();

            byte[] requestData = request.getContentData();

            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(request.getMethodString());

            String agent = request.getUserAgent();
            if (agent != null)
                connection.setRequestProperty("User-Agent", agent);

            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            if (requestData != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getContentType());
                connection.setRequestProperty("Content-Length", Integer.toString(requestData.length));
            }

            connection.connect();

            OutputStream os;

            if (requestData != null) {
                os = connection.getOutputStream();
                os.write(requestData);
                os.close();
            }

            int code = connection.getResponseCode();
            response.setResponseCode(code);

            String contentType = connection.getContentType();
            String encoding = connection.getContentEncoding();
            // Splits a charset out of the content type: "text/html; charset=UTF-8" gives encoding
            // "UTF-8" and type "text/html". The encoding takes everything after "charset=", and
            // with no ';' the type is cut at "charset=" itself.
            if (encoding == null && contentType != null) {
                int i = contentType.indexOf("charset=");
                if (i != -1) {
                    encoding = contentType.substring(i + 8);
                    int j = contentType.indexOf(";");
                    if (j != -1)
                        i = j;
                    contentType = contentType.substring(0, i);
                }
            }

            response.setContentType(contentType);
            response.setContentEncoding(encoding);

            // Non-200 bodies come from the error stream, which can be null, leaving no data.
            InputStream in = code == HttpResponse.SC_OK ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                response.setContentData(readAll(in, connection.getContentLength()));
                in.close();
            }

            // Reached only when nothing above threw.
            cache.store(connection, request, response);
        }
        catch (Exception e) {
            response.setResponseCode(HttpResponse.SC_BAD_REQUEST);
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // reads in 4096-byte chunks when the length is unknown
    private static byte[] readAll(InputStream in, int length) throws IOException {
        byte[] data;

        if (length < 0) {
            ObjectList chunks = new ObjectList();

            int readLength;
            for (int sum = 0; ; sum += readLength) {
                byte[] sub = new byte[4096];
                chunks.add(sub);
                readLength = readFully(in, sub, sub.length);
                // A short read means the stream ended. For example, 5000 bytes fill one 4096 chunk
                // and put 904 into the second, giving 5000. Exactly 4096 bytes leave an empty
                // second chunk and copy nothing from it.
                if (readLength < sub.length) {
                    data = new byte[sum + readLength];
                    break;
                }
            }

            int remainder = data.length;
            int len = chunks.size;
            for (int i = 0; i < len; i++) {
                byte[] sub = (byte[]) chunks.items[i];
                int size = Math.min(remainder, 4096);
                System.arraycopy(sub, 0, data, i * 4096, size);
                remainder -= size;
            }
        }
        else {
            // With a known length the array is exactly that size; if the stream ends early, the
            // remaining bytes stay zero.
            data = new byte[length];
            readFully(in, data, data.length);
        }

        return data;
    }

    @Override
    public final void send() {
        if (state != 0)
            throw new IllegalStateException();

        HttpRequest req = request;

        // Only GETs are served from the cache, and only when it has a directory; an expired file
        // is deleted and the request goes to the network.
        boolean cached = false;
        if (cache.cacheDir != null && req.getMethod() == HttpRequest.GET) {
            File file = cache.getCacheFile(req.getURI());
            if (file.isFile() && file.canRead()) {
                // the file's modification time holds its expiry time
                if (System.currentTimeMillis() > file.lastModified())
                    file.delete();
                else
                    cached = EffectPool.loadCached(file, response);
            }
        }

        if (cached) {
            // A cache hit dispatches at once on the calling thread and leaves state at 0.
            dispatchEvent(3, null);
            return;
        }

        state = 1;
        worker = new Thread(this);
        worker.start();
    }

    @Override
    public final void run() {
        try {
            fetch(request, response);
            // worker is cleared only when fetch returns normally.
            worker = null;
        }
        catch (CancellationException e) {
            state = 3;
            DispatchTask.dispatchEventLater(this, 2, null);
            return;
        }
        catch (Throwable err) {
        }

        // Any other throwable ends the same way as a normal return, reported by the response code.
        state = 2;
        if (response.getResponseCode() == HttpResponse.SC_OK)
            DispatchTask.dispatchEventLater(this, 3, null);
        else
            DispatchTask.dispatchEventLater(this, 1, null);
    }
}
