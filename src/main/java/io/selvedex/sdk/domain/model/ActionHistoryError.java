/*
 * Lists the failure causes of the action-history and in-app calls, each with a fixed message, and
 * turns any of them into a failed Result.
 */
package io.selvedex.sdk.domain.model;

/** The errors of the action-history and in-app message calls. */
public enum ActionHistoryError {
    SQLITE_QUERY_ERROR("SQLite query failed"),
    NULL_RESPONSE_ERROR("The server's response is empty"),
    SYNC_SERVER_ERROR("The server could not be reached"),
    NO_APPKEY_ERROR("No app key is stored"),
    NULL_ID_ERROR("No user id or ADID is stored"),
    NULL_ACTION_HISTORY_API_MODEL_ERROR("The action history request could not be built"),
    DELETE_REMOTE_DB_FAIL_ERROR("The server did not delete the action history"),
    SDK_DISABLED_STATE_ERROR("The SDK is disabled");

    private final String errorMessage;

    ActionHistoryError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Builds a new Error carrying only the message text, so the constant itself cannot be read
     * back from the result; the type parameter lets it stand for any Result<T>.
     */
    public <T> Error<T> getError() {
        return Error.of(errorMessage);
    }
}
