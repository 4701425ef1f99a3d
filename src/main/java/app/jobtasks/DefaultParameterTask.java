/*
 * Sets or removes one named entry in the profile's stored default event parameters. It runs once,
 * on the worker executor. create stores the name and an optional value. runTask copies the current
 * default-parameter map, puts the value under the name, or removes the name when the value is
 * null, then writes the map back through the profile settings. The job keeps no state between
 * runs, so isDone, getLock, resetState and onCompleted do no real work.
 */
package app.jobtasks;

import json.EventParameterValue;
import json.JsonMap;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import job.BaseJob;
import job.JobBuilder;
import job.JobRunContext;
import job.JobConstants;

import java.util.Arrays;

import logging.Logger;

import logging.LoggerFactory;

import executor.ExecutorType;

import job.JobPayload;
import job.JobResult;
import job.JobResults;
import job.JobRunParams;
import job.JobSuccessFactory;
import job.JobType;

/**
 * Persists or clears a default event parameter value
 */
@AnyThread
public final class DefaultParameterTask extends BaseJob<Void> {

    /**
     * The ID of this job
     */
    @SuppressWarnings("WeakerAccess") // API
    @NonNull
    public static final String NAME = JobConstants.DEFAULT_PARAMETER_JOB_ID;

    /**
     * The tag passed to the base job together with the ID
     */
    @SuppressWarnings("WeakerAccess") // API
    @NonNull
    public static final String TAG = JobConstants.DEFAULT_PARAMETER_JOB_TAG;

    @NonNull
    @VisibleForTesting
    public final String parameterName;
    /**
     * Value to store; null makes runTask remove the parameter named by parameterName instead.
     */
    @Nullable
    @VisibleForTesting
    public final EventParameterValue parameterValue;
    private static final Logger LOG
            = LoggerFactory.getInstance().createLogger("Tracker", NAME);

    private DefaultParameterTask(@NonNull String parameterName,
                                 @Nullable EventParameterValue parameterValue) {
        // Passes the ID, the tag and a single dependency ID, and marks the job as OneShot on the
        // worker executor.
        super(NAME, TAG, Arrays.asList(JobConstants.DEFAULT_PARAMETER_DEPENDENCY_ID),
                JobType.OneShot, ExecutorType.Worker, LOG);
        this.parameterName = parameterName;
        this.parameterValue = parameterValue;
    }

    /**
     * Creates a new instance of this job
     */
    @SuppressWarnings("WeakerAccess") // API
    @NonNull
    public static JobBuilder create(@NonNull String parameterName,
                                    @Nullable EventParameterValue parameterValue) {
        // A null value builds a job that clears the parameter rather than setting it.
        return new DefaultParameterTask(parameterName, parameterValue);
    }

    @Override
    protected boolean isDone(@NonNull JobRunContext context) {
        // Always false, because there is no stored condition that would make this job already
        // finished.
        return false;
    }

    @NonNull
    @Override
    protected JobResult getLock(@NonNull JobRunContext context) {
        // No resource is locked, so the result comes straight from JobResults.build() with nothing
        // prepared.
        return JobResults.build();
    }

    /**
     * Sets the parameter in the stored default parameters, or removes it when the value is null.
     */
    @WorkerThread
    @Override
    @NonNull
    protected JobPayload<Void> runTask(@NonNull final JobRunContext context,
                                       @NonNull final JobRunParams params) {

        // The edit is made on the map returned by copy(), and the whole updated map is then handed
        // to setDefaultParameters in one call.
        final JsonMap defaultParameters = context.profile.getSettings()
                .getDefaultParameters().copy();

        if (parameterValue != null) {
            LOG.debug("Set default event parameter with name " + parameterName);
            // The log line records only the name, never the value.
            defaultParameters.put(parameterName, parameterValue);
        } else {
            LOG.debug("Cleared default event parameter with name " + parameterName);
            // Removing a name that is absent still leads to the write-back below.
            defaultParameters.remove(parameterName);
        }

        // Both branches reach this save, so setting and clearing share one write step.
        context.profile.getSettings().setDefaultParameters(defaultParameters);

        // The success result carries no data, matching the Void result type.
        return JobSuccessFactory.successNoData();
    }

    @Override
    protected void resetState(@NonNull JobRunContext context) {
        // Not needed
    }

    @WorkerThread
    @Override
    protected void onCompleted(@NonNull JobRunContext context,
                               @Nullable Void result,
                               boolean succeeded,
                               boolean timedOut) {
        // Not needed
    }
}
