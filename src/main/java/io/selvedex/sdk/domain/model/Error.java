/*
 * The failed case of Result, carrying only a message string.
 */
package io.selvedex.sdk.domain.model;

public final class Error<T> extends Result<T> {
    private final String message;

    private Error(String message) {
        this.message = message;
    }

    public static <T> Error<T> of(String message) {
        return new Error<>(message);
    }

    public static <T> Error<T> of(Throwable cause) {
        // String.valueOf gives the throwable's toString, its class name followed by its message,
        // or "null" for a null cause, so the message is never null here.
        return new Error<>(String.valueOf(cause));
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isSucceeded() {
        return false;
    }

    @Override
    public String toString() {
        return "Error{" + message + "}";
    }
}
