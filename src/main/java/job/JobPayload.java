package job;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outcome of one run: a success with its data, or a retry after a delay.
 */
@AnyThread
public final class JobPayload<T> {

    @Nullable
    public final T data;

    /**
     * Milliseconds to wait before the job runs again, or -1 when the run succeeded.
     */
    public final long retryDelayMillis;

    /**
     * Package-private; retry() and JobSuccessFactory keep -1 meaning success.
     */
    JobPayload(@Nullable T data, long retryDelayMillis) {
        this.data = data;
        this.retryDelayMillis = retryDelayMillis;
    }

    /**
     * The run failed; run the job again after the delay.
     */
    @NonNull
    public static <T> JobPayload<T> retry(long delayMillis) {
        // Negative delays clamp to 0, so a retry never looks like success: retry(-5) gives 0.
        return new JobPayload<>(null, Math.max(0, delayMillis));
    }
}
