package io.selvedex.sdk.domain.model;

public final class Error<T> extends Result<T> {
    private final String message;
    private final Throwable cause;

    private Error(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    public static <T> Error<T> of(String message) {
        return new Error<>(message, null);
    }

    public static <T> Error<T> of(Throwable cause) {
        return new Error<>(String.valueOf(cause), cause);
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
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
