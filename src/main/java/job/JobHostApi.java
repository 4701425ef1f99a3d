package job;

import androidx.annotation.NonNull;

/**
 * What a job reports to its host.
 */
public interface JobHostApi<P> {

    void onJobFinished(@NonNull ScheduledJob<P> job);

    boolean canRun(@NonNull ScheduledJob<P> job);

    /**
     * Identifies the job by its getId() value, not by instance.
     */
    void cancelJob(@NonNull String jobId);

    void refresh();
}
