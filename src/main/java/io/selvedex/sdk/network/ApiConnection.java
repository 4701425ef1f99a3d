package io.selvedex.sdk.network;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Response;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an ApiClient's request and reports to the listener: onSuccess for a 2xx status, onFailure
 * otherwise (code -1 when the server could not be reached). The payload is handed back as given.
 */
public class ApiConnection<T> {

    public interface ApiConnectionListener<T> {
        void onSuccess(String body, int code, T payload);

        void onFailure(int code, T payload);
    }

    /**
     * One pool shared by all instances. It grows with the number of concurrent requests, and its
     * daemon threads do not keep the process alive.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "selvedex-api");
        thread.setDaemon(true);
        return thread;
    });

    public final ApiConnectionListener<T> listener;
    public final T payload;

    public ApiConnection(ApiConnectionListener<T> listener, T payload) {
        this.listener = listener;
        this.payload = payload;
    }

    /** Runs the request in the background. */
    public void execute(ApiClient client) {
        execute(client, true);
    }

    /** Runs the request in the background, or on the calling thread when async is false. */
    public void execute(ApiClient client, boolean async) {
        // With async false, the listener runs on the calling thread before execute returns.
        // Otherwise it runs on a pool thread.
        if (async) {
            BACKGROUND.execute(() -> run(client));
        } else {
            run(client);
        }
    }

    private void run(ApiClient client) {
        int code;
        String body;
        try {
            Response reply = client.send();
            code = reply.code;
            body = reply.body;
        } catch (Exception e) {
            AbxLog.w(client.method + " " + client.url + " failed", e, true);
            listener.onFailure(-1, payload);
            return;
        }
        AbxLog.d(client.method + " " + client.url + " -> " + code, true);
        // Every status outside 200 to 299, including 3xx, goes to onFailure with its code.
        if (code >= 200 && code < 300) {
            listener.onSuccess(body, code, payload);
        } else {
            listener.onFailure(code, payload);
        }
    }
}
