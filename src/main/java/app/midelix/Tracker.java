package app.midelix;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.InitNotifyJob;
import app.jobtasks.DefaultParameterTask;
import app.jobtasks.SessionIndexTask;
import deeplink.SmartlinkDeeplinkTask;
import deeplinks.DeeplinkListener;
import environment.JobEnvironment;
import init.InitCompletedListener;
import init.InitJob;
import job.JobRunContext;
import job.ProfileStore;
import json.EventParameterValue;

/**
 * The tracker's start: creates the job environment, the run context and the scheduler, schedules the init,
 * queue and init-notify jobs, starts it, and offers the app's calls.
 */
@AnyThread
public final class Tracker {

    @NonNull
    public final JobRunContext context;
    @NonNull
    public final JobScheduler<JobRunContext> scheduler;

    private Tracker(@NonNull JobRunContext context) {
        this.context = context;
        // Each Tracker gets its own scheduler, built on its context's environment.
        this.scheduler = MideLixScheduler.create(context.environment, context);
    }

    /**
     * Starts the tracker.
     *
     * @param initUrl  The init URL setting: where the init config is fetched from
     * @param listener Called each time an init completes, or null
     */
    @NonNull
    public static Tracker start(@NonNull Context context, @NonNull Uri initUrl,
                                @Nullable InitCompletedListener listener) {
        JobEnvironment environment = new JobEnvironment(context);
        Tracker tracker = new Tracker(new JobRunContext(environment, new ProfileStore(environment.getContext())));
        // All three jobs are scheduled before start().
        tracker.scheduler.scheduleJob(InitJob.create(initUrl));
        tracker.scheduler.scheduleJob(SessionIndexTask.create());
        tracker.scheduler.scheduleJob(InitNotifyJob.create(listener));
        tracker.scheduler.start();
        return tracker;
    }

    /**
     * Stores a default parameter in the profile, kept between starts, or clears it when the value is null.
     */
    public void setDefaultParameter(@NonNull String name, @Nullable EventParameterValue value) {
        // Applied when the scheduler runs the job, not by the time this returns.
        scheduler.scheduleJob(DefaultParameterTask.create(name, value));
    }

    /**
     * Resolves a smartlink path; the listener gets the result on the main thread within the timeout.
     */
    public void processDeeplink(@NonNull String path, long timeoutMillis, @NonNull DeeplinkListener listener) {
        // The timeout bounds how long the listener waits for a result.
        scheduler.scheduleJob(SmartlinkDeeplinkTask.create(path, timeoutMillis, listener));
    }

    /**
     * Stops all jobs.
     */
    public void shutdown() {
        // The scheduler stops before the environment it was created on.
        scheduler.shutdown();
        context.environment.shutdown();
    }
}
