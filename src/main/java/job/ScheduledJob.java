package job;

import androidx.annotation.NonNull;

import java.util.List;

import app.midelix.HostContext;

/**
 * A job as the scheduler sees it.
 */
public interface ScheduledJob<P> {

    /**
     * Dependency lists and cancelJob name jobs by this ID.
     */
    @NonNull
    String getId();

    /**
     * Jobs sharing a non-empty logical ID never start in the same cycle; "" for none.
     */
    @NonNull
    String getLogicalId();

    @NonNull
    JobType getType();

    /**
     * IDs of jobs that must finish first; an ID that no job or task has counts as met.
     */
    @NonNull
    List<String> getDependencies();

    /**
     * Updates a persistent job's completed state; it can only be completed while its dependencies are met.
     */
    void updateState(boolean dependenciesMet);

    boolean isCompleted();

    void cancel();

    void attach(@NonNull HostContext<P> context);

    boolean hasPendingRun();

    void handlePendingRun();

    boolean canStart();

    void start();
}
