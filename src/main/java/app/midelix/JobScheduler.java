package app.midelix;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import task.ScheduledTask;

import job.ScheduledJob;

/**
 * Job Scheduler interface.
 */
@AnyThread
public interface JobScheduler<P> {

    /**
     * Starts processing jobs.
     */
    void start();

    /**
     * Adds a job to run.
     */
    void scheduleJob(@NonNull ScheduledJob<P> job);

    /**
     * Adds a task.
     */
    void scheduleTask(@NonNull ScheduledTask<P> task);

    /**
     * Stops the job scheduler and clears all jobs and tasks
     */
    void shutdown();

    /**
     * Refreshes processing for job and task state changes.
     */
    void refresh();
}
