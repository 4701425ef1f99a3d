/*
 * The successful case of Result, holding the value that onSuccess hands on.
 */
package io.selvedex.sdk.domain.model;

public final class Success<T> extends Result<T> {
    public final T value;

    private Success(T value) {
        this.value = value;
    }

    public static <T> Success<T> of(T value) {
        return new Success<>(value);
    }

    /**
     * Reuses the single Empty instance for successes that carry no data.
     */
    public static Success<Empty> empty() {
        return new Success<>(Empty.INSTANCE);
    }

    @Override
    public boolean isSucceeded() {
        return true;
    }
}
