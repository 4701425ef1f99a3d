package io.selvedex.sdk.preferences;

import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.network.ApiConnection;

/**
 * The answer to a delete (forget me) request: the SDK stops either way, marked as synced with the
 * server only when the server took the request.
 */
public class DeleteUserDataHandler implements ApiConnection.ApiConnectionListener<Void> {
    private final RepositoryImpl repository;
    private final ResultCallback<String> callback;

    public DeleteUserDataHandler(RepositoryImpl repository, ResultCallback<String> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String body, int code, Void payload) {
        // True marks the stop as synced with the server. The SDK stops before the caller is told.
        repository.stopSdk(true);
        callback.onResult(ResultCallback.ResultStatus.SUCCESS, body);
    }

    @Override
    public void onFailure(int code, Void payload) {
        // False leaves the delete unsynced with the server. The SDK still stops, and the caller
        // gets FAILURE with the HTTP code.
        repository.stopSdk(false);
        callback.onResult(ResultCallback.ResultStatus.FAILURE, "delete request failed: " + code);
    }
}
