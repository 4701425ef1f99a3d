package app.midelix;

import androidx.annotation.AnyThread;

/**
 * Base class for the parameters handed to jobs by the job host.
 */
@AnyThread
public abstract class MideLixParameters {

    /**
     * A timestamp in milliseconds
     */
    public final long timestampMillis;

    /**
     * The base constructor for parameters
     *
     * @param timestampMillis A timestamp in milliseconds
     */
    public MideLixParameters(long timestampMillis) {
        // The value is fixed at construction and never changes for the lifetime of the parameters
        // object.
        this.timestampMillis = timestampMillis;
    }
}
