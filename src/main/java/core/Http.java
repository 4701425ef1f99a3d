/*
 * Performs one blocking HTTP request and reduces the outcome to a status code and a UTF-8 body
 * string. I/O and runtime failures are logged and turned into code -1 with an empty body, so
 * callers only check ok() and need no try block. The connection is disconnected in finally on
 * every path.
 */
package core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One plain HTTP exchange with the report or segmentation server.
 */
final class Http {
    final int code;
    final String body;

    private Http(int code, String body) {
        this.code = code;
        this.body = body;
    }

    boolean ok() {
        // Integer division keeps only 200 to 299: 204/100 is 2, while 404/100 is 4 and the failure
        // code -1/100 is 0.
        return code / 100 == 2;
    }

    /** Sends the request; a failed connection gives code -1. A JSON body is sent when body is not null. */
    static Http request(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second connect and read limits stop a stalled server from blocking the calling
            // worker indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // A status of 400 or above carries its body on the error stream, which may be null; in
            // that case the body stays empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                }
            }
            return new Http(code, text.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            Logger.warn("Http", method + " " + url + " failed: " + e);
            return new Http(-1, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
