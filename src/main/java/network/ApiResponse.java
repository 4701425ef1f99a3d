package network;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import json.JsonElement;

/**
 * A server's answer: whether it succeeded, its JSON body, and the delay before a retry when it failed.
 */
@AnyThread
public final class ApiResponse {

    private final boolean success;
    @NonNull
    private final JsonElement data;
    /**
     * Event sets it on success too, so check isSuccess before using it.
     */
    private final long retryDelayMillis;

    /**
     * data may wrap null after a network failure; getData().asJsonMap() then gives an empty map.
     */
    public ApiResponse(boolean success, @NonNull JsonElement data, long retryDelayMillis) {
        this.success = success;
        this.data = data;
        this.retryDelayMillis = retryDelayMillis;
    }

    public boolean isSuccess() {
        return success;
    }

    @NonNull
    public JsonElement getData() {
        return data;
    }

    public long getRetryDelayMillis() {
        return retryDelayMillis;
    }
}
