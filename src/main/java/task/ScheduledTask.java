package task;

import androidx.annotation.NonNull;

import app.midelix.HostContext;

/**
 * A task: a dependency that jobs wait on, whose completed state is read again on each update.
 */
public interface ScheduledTask<P> {

    @NonNull
    String getId();

    /**
     * Runs each time the task is updated; isCompleted is read again after each update.
     */
    void update();

    boolean isCompleted();

    void attach(@NonNull HostContext<P> context);

    void cancel();
}
