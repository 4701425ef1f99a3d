package job;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Builds the result a job gives before its run.
 */
@AnyThread
public final class JobResults {

    private JobResults() {
    }

    /**
     * Run with no timeout.
     */
    @NonNull
    public static JobResult build() {
        // 0 is the no-timeout value JobResult defines.
        return new JobResult(0);
    }

    /**
     * Run, and end the run as timed out after the given milliseconds.
     */
    @NonNull
    public static JobResult withTimeout(long timeoutMillis) {
        // Not checked: 0 here means no timeout, the same as build().
        return new JobResult(timeoutMillis);
    }
}
