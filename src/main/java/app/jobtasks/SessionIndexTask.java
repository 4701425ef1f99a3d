/*
 * Drains the profile's queue as a persistent job on the IO executor that waits on four dependency
 * IDs. Each runTask passes the current sequence to TrackingUtils.processQueue and increments the
 * sequence when the returned pair's first flag is true. The pair's second element is returned as
 * the run's payload. isDone reports completion once the queue length is zero, and resetState sets
 * the sequence back to 1. getLock registers this task as a queue listener, so each later Add event
 * calls requeue and the job runs again.
 */
package app.jobtasks;

import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import job.BaseJob;
import job.JobBuilder;
import job.JobRunContext;
import job.JobConstants;

import tracking.JobEvent;
import tracking.EventListener;
import tracking.TrackingUtils;

import java.util.Arrays;

import events.EventType;

import logging.Logger;

import logging.LoggerFactory;

import executor.ExecutorType;

import job.JobPayload;
import job.JobResult;
import job.JobResults;
import job.JobRunParams;
import job.JobType;

/**
 * Persistent job that processes the stored queue and runs again when items are added to it.
 */
@AnyThread
public final class SessionIndexTask extends BaseJob<Void> implements EventListener {

    @SuppressWarnings("WeakerAccess") // API
    @NonNull
    public static final String NAME = JobConstants.SESSION_INDEX_JOB_ID;
    private static final Logger LOG
            = LoggerFactory.getInstance().createLogger("Tracker", NAME);

    /**
     * Starts at 1 and goes back to 1 in resetState. Each run whose processQueue result is flagged
     * adds one, so two flagged runs leave it at 3.
     */
    @VisibleForTesting
    public int sequence = 1;

    private SessionIndexTask() {
        super(NAME,
                Arrays.asList(
                        JobConstants.SESSION_INDEX_FIRST_DEPENDENCY_ID,
                        JobConstants.SESSION_INDEX_SECOND_DEPENDENCY_ID,
                        JobConstants.SESSION_INDEX_THIRD_DEPENDENCY_ID,
                        JobConstants.SESSION_INDEX_FOURTH_DEPENDENCY_ID
                ), JobType.Persistent, ExecutorType.IO, LOG);
    }

    /**
     * Creates a new instance of this job
     */
    @SuppressWarnings("WeakerAccess") // API
    @NonNull
    public static JobBuilder create() {
        return new SessionIndexTask();
    }

    /**
     * Processes the queue, advancing the sequence when requested
     */
    @WorkerThread
    @Override
    @NonNull
    protected JobPayload<Void> runTask(@NonNull JobRunContext context,
                                       @NonNull JobRunParams params) {
        // The current sequence is handed in before any increment, so a run always processes with
        // the value left by earlier runs.
        final Pair<Boolean, JobPayload<Void>> result = TrackingUtils.processQueue(
                LOG,
                sequence,
                context,
                context.profile.getQueue()
        );
        // When the first element is false, the next run passes the same sequence again.
        if (result.first) {
            sequence++;
        }
        return result.second;
    }

    /**
     * Done when the queue is empty
     */
    @WorkerThread
    @Override
    protected boolean isDone(@NonNull JobRunContext context) {
        // Only an empty queue (length 0) counts as done; any stored item keeps the job not done.
        return context.profile.getQueue().length() == 0;
    }

    /**
     * Resets the sequence
     */
    @WorkerThread
    @Override
    protected void resetState(@NonNull JobRunContext context) {
        sequence = 1;
    }

    /**
     * Nothing is done on completion, so the sequence is kept until resetState runs.
     */
    @WorkerThread
    @Override
    protected void onCompleted(@NonNull JobRunContext context,
                               @Nullable Void result,
                               boolean succeeded,
                               boolean timedOut) {
    }

    /**
     * Registers this task as a listener on the queue.
     */
    @WorkerThread
    @NonNull
    @Override
    protected JobResult getLock(@NonNull JobRunContext context) {
        // Registering here connects later queue changes to onEvent below, which is what makes the
        // job run again when items arrive.
        context.profile.getQueue().addListener(this);
        return JobResults.build();
    }

    /**
     * Requeues this task when an item is added to the queue.
     */
    @WorkerThread
    @Override
    public void onEvent(@NonNull final JobEvent event,
                        @NonNull final EventType eventType) {
        // Only additions to the queue requeue the job; every other event type is ignored.
        if (eventType != EventType.Add) {
            return;
        }
        requeue();
    }
}
