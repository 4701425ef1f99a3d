package tracking;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import job.JobPayload;
import job.JobRunContext;
import job.JobSuccessFactory;
import logging.Logger;
import network.ApiResponse;

/**
 * Sends the queue's events.
 */
public final class TrackingUtils {

    private TrackingUtils() {
    }

    /**
     * Sends the oldest queued event. On success it leaves the queue and the first value is true (the sequence
     * moves on); on failure it stays queued and the payload asks for a retry after the waterfall's delay.
     */
    @WorkerThread
    @NonNull
    public static Pair<Boolean, JobPayload<Void>> processQueue(@NonNull Logger logger, int sequence,
                                                              @NonNull JobRunContext context,
                                                              @NonNull EventQueue queue) {
        // Peek, not poll: the event stays queued until its send succeeds, so after a failure the
        // same event is retried.
        JobEvent event = queue.peek();
        if (event == null) {
            // Empty queue: nothing is sent and the sequence does not move on.
            return new Pair<>(false, JobSuccessFactory.successNoData());
        }
        // The retry waterfall comes from the networking settings of the profile's init response.
        ApiResponse response = event.send(context.environment.getContext(),
                context.profile.init().getResponse().getNetworking().getRetryWaterfallMillis());
        if (!response.isSuccess()) {
            logger.trace("Sending queued event " + sequence + " failed, keeping it queued");
            return new Pair<>(false, JobPayload.retry(response.getRetryDelayMillis()));
        }
        // Removed only after a successful send; listeners hear Remove at this point.
        queue.remove(event);
        logger.trace("Sent queued event " + sequence);
        return new Pair<>(true, JobSuccessFactory.successNoData());
    }
}
