package mojo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

import mojo.net.HttpRequest;
import mojo.net.HttpResponse;

/**
 * HttpTask's cache of GET responses, in the app's cache folder. A response is kept only when the
 * server says for how long (Cache-Control max-age or Expires); its file's modification time is
 * the time it expires. A file holds the content type and encoding (UTF, "" for none), then the
 * body.
 */
final class EffectPool {
    /**
     * The cache folder; null when there is no activity, and then nothing is cached.
     */
    final File cacheDir;

    EffectPool() {
        File dir = null;
        if (ArrayUtils.activity != null) {
            dir = new File(ArrayUtils.activity.getCacheDir(), "http");
            dir.mkdirs();
        }
        cacheDir = dir;
    }

    /**
     * The file of uri: the hex SHA-1 of the uri.
     */
    File getCacheFile(String uri) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder(40);
            for (byte b : hash) {
                name.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return new File(cacheDir, name.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills response from a cache file as a 200 reply; false when the file cannot be read.
     */
    static boolean loadCached(File file, HttpResponse response) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            String type = in.readUTF();
            String encoding = in.readUTF();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                body.write(chunk, 0, n);
            }
            response.setResponseCode(HttpResponse.SC_OK);
            response.setContentType(type.length() == 0 ? null : type);
            response.setContentEncoding(encoding.length() == 0 ? null : encoding);
            response.setContentData(body.toByteArray());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps a fetched 200 GET response until the expiry the server gave.
     */
    void store(HttpURLConnection connection, HttpRequest request, HttpResponse response) {
        byte[] data = response.getContentData();
        if (cacheDir == null || request.getMethod() != HttpRequest.GET || response.getResponseCode() != HttpResponse.SC_OK
                || data == null) {
            return;
        }
        long expiry = connection.getExpiration();
        String control = connection.getHeaderField("Cache-Control");
        if (control != null) {
            if (control.contains("no-store") || control.contains("no-cache")) {
                return;
            }
            int i = control.indexOf("max-age=");
            if (i != -1) {
                int end = i + 8;
                while (end < control.length() && Character.isDigit(control.charAt(end))) {
                    end++;
                }
                if (end > i + 8) {
                    expiry = System.currentTimeMillis() + Long.parseLong(control.substring(i + 8, end)) * 1000L;
                }
            }
        }
        if (expiry <= System.currentTimeMillis()) {
            return;
        }
        File file = getCacheFile(request.getURI());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF(response.getContentType() == null ? "" : response.getContentType());
            out.writeUTF(response.getContentEncoding() == null ? "" : response.getContentEncoding());
            out.write(data);
        } catch (IOException e) {
            file.delete();
            return;
        }
        file.setLastModified(expiry);
    }
}
