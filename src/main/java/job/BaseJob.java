package job;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

import app.midelix.HostContext;
import executor.ExecutorType;
import logging.Logger;
import util.TimeUtil;

/**
 * The base of every job: runs {@link #runTask} on its executor when the scheduler starts it, retries after the
 * delay a run asks for, ends a run that passes its timeout, and reports each finished run to the host.
 */
@AnyThread
public abstract class BaseJob<T> implements JobBuilder {

    @NonNull
    private final String id;
    @NonNull
    private final String logicalId;
    @NonNull
    private final List<String> dependencies;
    @NonNull
    private final JobType type;
    @NonNull
    private final ExecutorType executorType;
    @NonNull
    private final Logger logger;

    @Nullable
    private HostContext<JobRunContext> host;
    /**
     * completed blocks further starts until attach or updateState clears it. running means a run
     * is in flight. waiting means a retry delay is counting down. pending means another run was
     * asked for. ran means the job started since the last attach, which ends a one-shot job.
     */
    private boolean completed;
    private boolean running;
    private boolean waiting;
    private boolean pending;
    private boolean ran;
    // Counts runs; a finish, timeout or retry that belongs to an older run is dropped.
    private int run;
    /**
     * 1 on a fresh start, and one more on each retry or pending run. It is passed to runTask.
     */
    private int attempt;
    private long startTimeMillis;

    protected BaseJob(@NonNull String id, @NonNull List<String> dependencies, @NonNull JobType type,
                      @NonNull ExecutorType executorType, @NonNull Logger logger) {
        // Without a logical id, the empty string is used.
        this(id, "", dependencies, type, executorType, logger);
    }

    protected BaseJob(@NonNull String id, @NonNull String logicalId, @NonNull List<String> dependencies,
                      @NonNull JobType type, @NonNull ExecutorType executorType, @NonNull Logger logger) {
        this.id = id;
        this.logicalId = logicalId;
        this.dependencies = dependencies;
        this.type = type;
        this.executorType = executorType;
        this.logger = logger;
    }

    /** The run itself. */
    @WorkerThread
    @NonNull
    protected abstract JobPayload<T> runTask(@NonNull JobRunContext context, @NonNull JobRunParams params);

    /** Called before each start; gives the run's timeout. */
    @WorkerThread
    @NonNull
    protected abstract JobResult getLock(@NonNull JobRunContext context);

    /** Whether a persistent job has nothing left to do; false lets a one-shot job run. */
    @WorkerThread
    protected abstract boolean isDone(@NonNull JobRunContext context);

    /** Called when the job is attached to its host, before its first run. */
    @WorkerThread
    protected abstract void resetState(@NonNull JobRunContext context);

    /** Called once per finished run: with its data on success, or with null when it failed or timed out. */
    @WorkerThread
    protected abstract void onCompleted(@NonNull JobRunContext context, @Nullable T result, boolean success,
                                        boolean timedOut);

    @NonNull
    @Override
    public final String getId() {
        return id;
    }

    @NonNull
    @Override
    public final String getLogicalId() {
        return logicalId;
    }

    @NonNull
    @Override
    public final JobType getType() {
        return type;
    }

    @NonNull
    @Override
    public final List<String> getDependencies() {
        return dependencies;
    }

    @Override
    public final void attach(@NonNull HostContext<JobRunContext> context) {
        synchronized (this) {
            // Moving the run count drops any finish, timeout or retry left over from before this
            // attach.
            run++;
            host = context;
            completed = false;
            running = false;
            waiting = false;
            pending = false;
            ran = false;
        }
        // Called outside the lock, so a slow reset does not block the job's other calls.
        resetState(context.parameters);
    }

    @Override
    public final void updateState(boolean dependenciesMet) {
        HostContext<JobRunContext> context;
        synchronized (this) {
            context = host;
            // While a run or retry delay is in flight, the completed flag is left unchanged.
            if (context == null || running || waiting) {
                return;
            }
        }
        // isDone is called outside the lock, and only when dependencies are met. Unmet
        // dependencies always leave the job not completed.
        boolean done = dependenciesMet && isDone(context.parameters);
        synchronized (this) {
            completed = done;
        }
    }

    @Override
    public final synchronized boolean isCompleted() {
        return completed;
    }

    @Override
    public final synchronized void cancel() {
        // The cancelled run's late finish, timeout or retry finds a stale number and does nothing.
        // host and completed are kept.
        run++;
        running = false;
        waiting = false;
        pending = false;
    }

    @Override
    public final synchronized boolean hasPendingRun() {
        // A pending run waits until no run or retry delay is in flight.
        return pending && !running && !waiting;
    }

    @Override
    public final void handlePendingRun() {
        synchronized (this) {
            pending = false;
        }
        // Not fresh, so the attempt count goes on from the previous run instead of restarting at
        // 1.
        launch(false);
    }

    @Override
    public final synchronized boolean canStart() {
        // A one-shot job starts once per attach. A persistent job starts again whenever it is not
        // completed.
        return host != null && !running && !waiting && !completed && !(type == JobType.OneShot && ran);
    }

    @Override
    public final void start() {
        launch(true);
    }

    private void launch(boolean fresh) {
        final HostContext<JobRunContext> context;
        final int thisRun;
        final int thisAttempt;
        synchronized (this) {
            context = host;
            // No host means the job is not attached yet. A second launch while a run is in flight
            // is ignored.
            if (context == null || running) {
                return;
            }
            running = true;
            ran = true;
            attempt = fresh ? 1 : attempt + 1;
            startTimeMillis = TimeUtil.now();
            // Each launch takes a new run number. The timeout and the task both go through end(),
            // so whichever comes first reports and the other finds running false.
            thisRun = ++run;
            thisAttempt = attempt;
        }
        final JobRunContext parameters = context.parameters;
        // getLock runs on the calling thread, outside the lock. A timeout of zero or less
        // schedules no timeout.
        final long timeoutMillis = getLock(parameters).timeoutMillis;
        if (timeoutMillis > 0) {
            context.environment.schedule(() -> {
                if (end(thisRun)) {
                    logger.trace("Timed out after " + timeoutMillis + " ms");
                    // A timeout reports failure with null data. The task may still finish, but
                    // end() drops its result.
                    onCompleted(parameters, null, false, true);
                    finished(context);
                }
            }, timeoutMillis);
        }
        context.environment.getExecutor(executorType).execute(() -> {
            JobPayload<T> payload = runTask(parameters, new JobRunParams(thisAttempt));
            if (!end(thisRun)) {
                return;
            }
            // A negative delay means the run is done. Zero or more waits that long and then runs
            // again without reporting this run.
            if (payload.retryDelayMillis >= 0) {
                retryAfter(context, thisRun, payload.retryDelayMillis);
                return;
            }
            // Success is reported before finished() marks a one-shot job completed and tells the
            // listener.
            onCompleted(parameters, payload.data, true, false);
            finished(context);
        });
    }

    /** Ends the run if it is still the current one. */
    private synchronized boolean end(int thisRun) {
        // A stale run, or one its timeout already ended, gets false and so reports nothing.
        if (thisRun != run || !running) {
            return false;
        }
        running = false;
        return true;
    }

    private void retryAfter(@NonNull HostContext<JobRunContext> context, int thisRun, long delayMillis) {
        synchronized (this) {
            // waiting keeps canStart and hasPendingRun false during the delay, so the job is not
            // started again meanwhile.
            waiting = true;
        }
        logger.trace("Retrying in " + delayMillis + " ms");
        context.environment.schedule(() -> {
            synchronized (this) {
                // A cancel or attach during the delay moved run, so this retry is dropped.
                if (thisRun != run) {
                    return;
                }
                waiting = false;
                // pending makes hasPendingRun true once the listener refreshes.
                pending = true;
            }
            context.listener.refresh();
        }, delayMillis);
    }

    private void finished(@NonNull HostContext<JobRunContext> context) {
        synchronized (this) {
            if (type == JobType.OneShot) {
                completed = true;
            }
        }
        // The listener is told through environment.execute, outside the job's lock.
        context.environment.execute(() -> context.listener.onJobFinished(this));
    }

    /**
     * Asks for another run: right away when the job can run, else after the current one.
     */
    protected final void requeue() {
        synchronized (this) {
            // If a run or retry delay is in flight, the pending run waits until it ends (see
            // hasPendingRun).
            pending = true;
        }
        notifyChanged();
    }

    /**
     * Tells the host that stored state changed, so the dependencies are checked again.
     */
    protected final void notifyChanged() {
        HostContext<JobRunContext> context;
        synchronized (this) {
            context = host;
        }
        if (context != null) {
            context.listener.refresh();
        }
    }

    protected final synchronized boolean isRunning() {
        return running;
    }

    protected final synchronized long getJobStartTimeMillis() {
        return startTimeMillis;
    }

    /**
     * Seconds since the current run started.
     */
    protected final double getElapsedSeconds() {
        // Counted from the latest launch, so a retry restarts it. After a run ends, the value
        // keeps growing.
        return TimeUtil.millisToSecondsDecimal(TimeUtil.now() - getJobStartTimeMillis());
    }
}
