/*
 * Runs as a persistent job on the IO executor. runTask builds an Init request from the
 * environment's start time, the profile's start count and this job's start time, and sends it. On
 * success it parses the response data into a config and stores it in the profile with the job
 * start time. isDone decides completion only from the profile's stored init runtime.
 */
package init;

import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.Collections;

import app.config.RemoteConfigImpl;
import executor.ExecutorType;
import job.BaseJob;
import job.JobBuilder;
import job.JobConstants;
import job.JobPayload;
import job.JobResult;
import job.JobResults;
import job.JobRunContext;
import job.JobRunParams;
import job.JobSuccessFactory;
import job.JobType;
import logging.Logger;
import logging.LoggerFactory;
import network.ApiResponse;
import payload.EventFactory;
import payload.LinkType;

/**
 * Persistent job that fetches the init config from the init URL and stores it in the profile. It is done once
 * a config is stored; a failed fetch is retried after the retry waterfall's delay.
 */
@AnyThread
public final class InitJob extends BaseJob<Void> {

    @NonNull
    public static final String NAME = JobConstants.INIT_JOB_ID;

    private static final Logger LOG = LoggerFactory.getInstance().createLogger("Tracker", NAME);

    @NonNull
    private final Uri initUrl;

    private InitJob(@NonNull Uri initUrl) {
        super(NAME, Collections.emptyList(), JobType.Persistent, ExecutorType.IO, LOG);
        this.initUrl = initUrl;
    }

    /**
     * @param initUrl The init URL setting
     */
    @NonNull
    public static JobBuilder create(@NonNull Uri initUrl) {
        return new InitJob(initUrl);
    }

    @WorkerThread
    @NonNull
    @Override
    protected JobPayload<Void> runTask(@NonNull JobRunContext context, @NonNull JobRunParams params) {
        // transmit gets the attempt number together with the retry waterfall taken from the init
        // response already held in the profile.
        ApiResponse response = EventFactory.build(LinkType.Init, context.environment.getStartTimeMillis(),
                        context.profile.main().getStartCount(), getJobStartTimeMillis(), initUrl)
                .transmit(context.environment.getContext(), params.attempt,
                        context.profile.init().getResponse().getNetworking().getRetryWaterfallMillis());
        if (!response.isSuccess()) {
            LOG.trace("Init request failed");
            // Nothing is stored on failure, and the delay handed back is the one the response
            // reports.
            return JobPayload.retry(response.getRetryDelayMillis());
        }
        // The response data is read as a JSON map, turned into a config, and stored with this
        // job's start time, not the time of the reply.
        context.profile.init().setResponse(RemoteConfigImpl.fromBundle(response.getData().asJsonMap()),
                getJobStartTimeMillis());
        LOG.debug("Init config stored");
        return JobSuccessFactory.successNoData();
    }

    @NonNull
    @Override
    protected JobResult getLock(@NonNull JobRunContext context) {
        return JobResults.build();
    }

    @Override
    protected boolean isDone(@NonNull JobRunContext context) {
        // A runtime above zero counts as a stored config; zero or below keeps the job pending.
        return context.profile.init().getRuntime() > 0;
    }

    @Override
    protected void resetState(@NonNull JobRunContext context) {
        // Nothing kept between runs
    }

    @Override
    protected void onCompleted(@NonNull JobRunContext context, @Nullable Void result, boolean success,
                               boolean timedOut) {
        // Nothing to report
    }
}
