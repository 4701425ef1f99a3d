/*
 * Sends one payload to the server as a JSON POST and turns the outcome into an ApiResponse. send
 * counts attempts per instance and hands the number to transmit, which picks the retry delay,
 * chooses the URL, builds the body and posts it over HttpURLConnection. An invalid URL, an I/O
 * error or unparsable JSON yields a failed response carrying that delay instead of an exception.
 */
package payload;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import json.Json;
import json.JsonElement;
import json.JsonMap;
import network.ApiResponse;
import tracking.JobEvent;
import util.ParseUtil;
import util.TimeUtil;

/**
 * One payload, sent as a JSON POST.
 */
@AnyThread
public final class Event implements JobEvent {

    private static final int TIMEOUT_MILLIS = 30_000;

    @NonNull
    private final LinkType type;
    private final long startTimeMillis;
    private final int startCount;
    private final long timeMillis;
    @NonNull
    private final Uri url;
    private int attempts;

    Event(@NonNull LinkType type, long startTimeMillis, int startCount, long timeMillis, @NonNull Uri url) {
        this.type = type;
        this.startTimeMillis = startTimeMillis;
        this.startCount = startCount;
        this.timeMillis = timeMillis;
        this.url = url;
    }

    /**
     * Sends it once.
     *
     * @param attempt              The attempt number, from 1
     * @param retryWaterfallMillis The delays before each retry; the last one repeats
     * @return The answer; a failed one carries the waterfall's delay for this attempt
     */
    @WorkerThread
    @NonNull
    public ApiResponse transmit(@NonNull Context context, int attempt, @NonNull long[] retryWaterfallMillis) {
        // Attempt n uses entry n-1, capped at the last entry: with delays {1000, 5000}, attempt 1
        // gets 1000 and attempts 2 and later get 5000. Attempt 0 or below maps to entry 0, and the
        // array must not be empty.
        long retryDelay = retryWaterfallMillis[Math.max(0, Math.min(attempt, retryWaterfallMillis.length) - 1)];
        // The instance's own URL wins when valid; otherwise the type's current URL from the stored
        // init config is used, and if neither is valid no request is made.
        Uri target = ParseUtil.isUriValid(url) ? url : type.getUrl();
        if (!ParseUtil.isUriValid(target)) {
            return new ApiResponse(false, JsonElement.from(null), retryDelay);
        }
        JsonMap body = Json.build();
        body.setString("action", type.key);
        body.setString("package", context.getPackageName());
        body.setInt("attempt", attempt);
        body.setInt("start_count", startCount);
        // Uptime is measured from the start time to this payload's time.
        body.setDouble("uptime", TimeUtil.millisToSecondsDecimal(timeMillis - startTimeMillis));
        body.setDouble("timestamp", TimeUtil.millisToSecondsDecimal(timeMillis));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Only 2xx codes count as success; other codes read the error stream, which can be
            // null, hence the empty-text case below.
            boolean success = code >= 200 && code < 300;
            try (InputStream in = success ? connection.getInputStream() : connection.getErrorStream()) {
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // A body not starting with a brace, such as an empty one, becomes an empty map
                // rather than a parse error.
                JsonMap data = text.trim().startsWith("{") ? Json.parse(text) : Json.build();
                return new ApiResponse(success, JsonElement.from(data), retryDelay);
            }
        } catch (IOException | org.json.JSONException e) {
            return new ApiResponse(false, JsonElement.from(null), retryDelay);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @WorkerThread
    @NonNull
    @Override
    public ApiResponse send(@NonNull Context context, @NonNull long[] retryWaterfallMillis) {
        int attempt;
        // The counter is bumped under the instance lock so concurrent sends each get a distinct
        // attempt number, while the network call stays outside the lock.
        synchronized (this) {
            attempt = ++attempts;
        }
        return transmit(context, attempt, retryWaterfallMillis);
    }
}
