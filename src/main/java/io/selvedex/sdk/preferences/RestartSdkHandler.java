package io.selvedex.sdk.preferences;

import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.network.ApiConnection;

/**
 * The answer to a restart request: the SDK restarts either way, marked as synced with the server
 * only when the server took the request.
 */
public class RestartSdkHandler implements ApiConnection.ApiConnectionListener<Void> {
    private final RepositoryImpl repository;
    private final boolean enableAdIdTracking;
    private final ResultCallback<String> callback;

    public RestartSdkHandler(RepositoryImpl repository, boolean enableAdIdTracking, ResultCallback<String> callback) {
        this.repository = repository;
        this.enableAdIdTracking = enableAdIdTracking;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String body, int code, Void payload) {
        // True marks the restart as synced. The ad-id tracking choice is passed on whatever the
        // answer.
        repository.restartSdk(true, enableAdIdTracking);
        callback.onResult(ResultCallback.ResultStatus.SUCCESS, body);
    }

    @Override
    public void onFailure(int code, Void payload) {
        // The SDK restarts even on failure, but false keeps it unsynced with the server.
        repository.restartSdk(false, enableAdIdTracking);
        callback.onResult(ResultCallback.ResultStatus.FAILURE, "restart request failed: " + code);
    }
}
