/*
 * Builds success payloads, marking them with a retry delay of -1, a value JobPayload.retry never
 * produces because it clamps delays to 0 or above.
 */
package job;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds the payload of a successful run.
 */
@AnyThread
public final class JobSuccessFactory {

    private JobSuccessFactory() {
    }

    @NonNull
    public static <T> JobPayload<T> success(@Nullable T data) {
        return new JobPayload<>(data, -1);
    }

    @NonNull
    public static <T> JobPayload<T> successNoData() {
        return success(null);
    }
}
