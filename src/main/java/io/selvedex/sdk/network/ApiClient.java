/*
 * Builds and sends single HTTP requests with HttpURLConnection. createRequest makes a fresh
 * request that carries this client's headers. post and delete add the method and a JSON body taken
 * from a request model. send opens the connection, writes any body, and reads the status and text
 * of the reply.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.request.RequestModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * One HTTP request: a GET of a URL (createRequest), or a request model's JSON POSTed (post) or
 * sent with DELETE (delete) to the model's URL, with the headers given. ApiConnection runs it.
 */
public class ApiClient {
    /**
     * Used for both the connect timeout and the read timeout.
     */
    public static final int TIMEOUT_MILLIS = 10_000;

    public String method = "GET";
    public String url;
    /**
     * Stays null for GET requests, so send writes no output.
     */
    public String body;
    public final Map<String, String> headers = new HashMap<>();

    public ApiClient withHeaders(Map<String, String> headers) {
        // A header already present is overwritten by the new value. Returning this allows
        // chaining.
        this.headers.putAll(headers);
        return this;
    }

    public ApiClient createRequest(String url) {
        // Only the headers are copied into the new request, so this client's method, URL and body
        // stay unchanged.
        ApiClient request = new ApiClient().withHeaders(headers);
        request.url = url;
        return request;
    }

    public ApiClient post(RequestModel model) {
        return withBody("POST", model);
    }

    public ApiClient delete(RequestModel model) {
        return withBody("DELETE", model);
    }

    /** A model whose JSON cannot be built throws IllegalArgumentException. */
    private ApiClient withBody(String method, RequestModel model) {
        ApiClient request = createRequest(model.getUrlString());
        request.method = method;
        try {
            request.body = model.getJson().toString();
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, so post and delete need no throws clause.
            throw new IllegalArgumentException(e);
        }
        return request;
    }

    /** Sends the request and returns the status code and the body (null when there is none). */
    public Response send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the custom headers, so it overrides any Content-Type given in them.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, which can be null;
            // text then stays null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = null;
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    stream.transferTo(bytes);
                    text = bytes.toString(StandardCharsets.UTF_8.name());
                }
            }
            return new Response(code, text);
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
