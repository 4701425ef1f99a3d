package io.selvedex.sdk.domain.function;

/** Receives the outcome of an asynchronous call. */
public interface Completion<T> {
    /**
     * Receives the value or the Error, as Result.onSuccess and onFailure hand them over.
     */
    void handle(T t);
}
