package tracking;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import network.ApiResponse;

/**
 * An item of the event queue.
 */
public interface JobEvent {

    /**
     * Sends the item once, counting its attempts; a failed response carries the delay before the next one.
     */
    @WorkerThread
    @NonNull
    ApiResponse send(@NonNull Context context, @NonNull long[] retryWaterfallMillis);
}
