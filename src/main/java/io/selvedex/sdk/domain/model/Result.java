package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/** The outcome of a call: a {@link Success} with its value or an {@link Error}. */
public abstract class Result<T> {

    public abstract boolean isSucceeded();

    /** Hands the value to the completion when this is a success. */
    public Result<T> onSuccess(Completion<T> completion) {
        if (isSucceeded()) {
            // The cast holds because, of the two result types, only Success reports success.
            completion.handle(((Success<T>) this).value);
        }
        return this;
    }

    /** Hands the error to the completion when this is a failure. */
    public Result<T> onFailure(Completion<Error> completion) {
        // Returning this lets onSuccess and onFailure be chained on one result.
        if (!isSucceeded()) {
            completion.handle((Error) this);
        }
        return this;
    }
}
