package io.selvedex.sdk.domain.model;

/** Receives a status and a value, such as the outcome of initialization. */
public interface ResultCallback<T> {
    enum ResultStatus {
        SUCCESS,
        FAILURE
    }

    /**
     * The meaning of the value depends on the status it comes with.
     */
    void onResult(ResultStatus status, T value);
}
