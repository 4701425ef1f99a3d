/*
 * Resolves a smartlink path into a deeplink result by sending a smartlink event that carries the
 * path, then hands the result to a listener. The job declares one dependency job and runs as a
 * one-shot on the IO executor. getLock picks the timeout, runTask makes the request and may queue
 * a click event, and onCompleted logs timing and posts the listener call. When the SDK or the
 * payload is disabled, the request fails or no value arrives, the result is built from the path
 * alone; for instant apps a deeplink record is persisted before the request.
 */
package deeplink;

import json.JsonMap;

import android.net.Uri;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.util.Arrays;

import util.ParseUtil;
import util.StringUtil;
import util.TimeUtil;
import util.TimeoutUtil;

import job.JobPayload;
import job.JobResult;
import job.JobResults;
import job.JobRunParams;
import job.JobSuccessFactory;
import job.JobType;

import logging.Logger;
import logging.LoggerFactory;
import job.BaseJob;
import job.JobBuilder;
import job.JobConstants;
import job.JobRunContext;
import network.ApiResponse;
import payload.Event;
import payload.EventFactory;
import payload.LinkType;
import executor.ExecutorType;
import deeplinks.DeeplinkListener;
import deeplinks.DeeplinkResult;
import deeplinks.DeeplinkResults;

/**
 * The generic value pairs the deeplink result with a short text naming where it came from, which
 * onCompleted only logs.
 */
@AnyThread
public final class SmartlinkDeeplinkTask extends BaseJob<Pair<DeeplinkResult, String>> {

    @NonNull
    public static final String TASK_NAME = JobConstants.SMARTLINK_DEEPLINK_JOB;

    private static final Logger logger = LoggerFactory.getInstance().createLogger("Tracker", TASK_NAME);

    /**
     * Sent as the "path" query parameter, and used as the destination of every fallback result
     * built with a null deeplink.
     */
    @NonNull
    @VisibleForTesting
    public final String path;

    /**
     * Caller-requested limit in milliseconds; getLock passes it through TimeoutUtil.resolve with
     * the server minimum and maximum rather than using it directly.
     */
    @VisibleForTesting
    public final long timeout;

    /**
     * Called from a task posted to the task manager, not directly from onCompleted.
     */
    @NonNull
    @VisibleForTesting
    public final DeeplinkListener listener;

    /**
     * Passed to the transmit call as the attempt number; resetState sets it back to 1 before a rerun.
     */
    private int attempts = 1;

    /**
     * Private, so instances come only through create.
     */
    private SmartlinkDeeplinkTask(@NonNull String path, long timeout, @NonNull DeeplinkListener listener) {
        super(TASK_NAME, Arrays.asList(JobConstants.SMARTLINK_DEPENDENCY_JOB), JobType.OneShot, ExecutorType.IO, logger);
        this.path = path;
        this.timeout = timeout;
        this.listener = listener;
    }

    /**
     * Creates a process deeplink job
     *
     * @param path     The smartlink path
     * @param timeout  The maximum amount of time to wait for the deeplink to get processed
     * @param listener A listener for when a process request has been completed
     * @return The new job
     */
    @NonNull
    public static JobBuilder create(@NonNull String path, long timeout, @NonNull DeeplinkListener listener) {
        return new SmartlinkDeeplinkTask(path, timeout, listener);
    }

    @WorkerThread
    @NonNull
    @Override
    protected JobResult getLock(@NonNull JobRunContext runtimeContext) {
        // The caller's timeout is resolved against the server-provided minimum and maximum
        // timeouts, so the caller's value is not always the one used.
        long timeoutMinimum = runtimeContext.profile.init().getResponse().getDeeplinks().getTimeoutMinimumMillis();
        long timeoutMaximum = runtimeContext.profile.init().getResponse().getDeeplinks().getTimeoutMaximumMillis();
        // The returned lock carries this resolved value, not the field, and the log shows it in
        // seconds, e.g. 4000 ms as 4.0.
        long taskTimeout = TimeoutUtil.resolve(timeout, timeoutMinimum, timeoutMaximum);

        LoggerFactory.logDiagnostic(logger, "Processing a standard deeplink with a timeout of " + TimeUtil.millisToSecondsDecimal(taskTimeout) + " seconds");
        return JobResults.withTimeout(taskTimeout);
    }

    @WorkerThread
    @Override
    protected boolean isDone(@NonNull JobRunContext runtimeContext) {
        // Always false, so the job never counts as already complete and runTask runs each time the
        // job starts.
        return false;
    }

    @WorkerThread
    @Override
    protected void resetState(@NonNull JobRunContext runtimeContext) {
        // Lets a rerun transmit again as the first attempt.
        attempts = 1;
    }

    @WorkerThread
    @NonNull
    @Override
    protected JobPayload<Pair<DeeplinkResult, String>> runTask(@NonNull JobRunContext runtimeContext, @NonNull JobRunParams params) {
        // If disabled
        if (runtimeContext.profile.init().getResponse().getGeneral().isSdkDisabled()) {
            logger.trace("SDK disabled, aborting");
            // Disabled cases still return success with a path-only result, so onCompleted notifies
            // the listener with the original path.
            return JobSuccessFactory.success(new Pair<>(DeeplinkResults.build(null, path), "ignored because the sdk is disabled"));
        }

        // If disabled
        if (!runtimeContext.features.isPayloadAllowed(LinkType.Smartlink)) {
            logger.trace("Payload disabled, aborting");
            return JobSuccessFactory.success(new Pair<>(DeeplinkResults.build(null, path), "ignored because the feature is disabled"));
        }

        // Runs before the network call, so the instant app record holds the raw path even if the
        // request then fails.
        persistInstantAppDeeplink(runtimeContext);

        logger.trace("Has path, querying deeplinks API");

        Event event = EventFactory.build(LinkType.Smartlink, runtimeContext.environment.getStartTimeMillis(),
            runtimeContext.profile.main().getStartCount(),
            System.currentTimeMillis(),
            buildSmartlinkUri());
        // Blocks this worker thread; the server's retry waterfall is passed along with the attempt
        // number.
        ApiResponse response = event.transmit(runtimeContext.environment.getContext(),
            attempts,
            runtimeContext.profile.init().getResponse().getNetworking().getRetryWaterfallMillis());

        // Stop without a result if the job is no longer running
        if (!isRunning()) {
            // A stopped job returns no value, and onCompleted then builds the path-only result
            // itself.
            return JobSuccessFactory.successNoData();
        }

        if (!response.isSuccess()) {
            logger.trace("Process deeplink network request failed or timed out, not retrying");
            return JobSuccessFactory.success(new Pair<>(DeeplinkResults.build(null, path), "unavailable because the network request failed"));
        }

        // A success
        JsonMap data = response.getData().asJsonMap();

        // Parse the returned URLs
        String instantAppUrl = getClickUrl(data.getJsonMap("instant_app_app_link", true));
        // getClickUrl yields an empty string when click_url is absent, and queueClickUrl skips
        // empty URLs.
        String appLinkUrl = getClickUrl(data.getJsonMap("app_link", true));

        // For instant app users, send them in the instant app click url and
        // for app users, give them the standard click url
        if (runtimeContext.environment.isInstantAppsEnabled() && runtimeContext.environment.isInstantApp() && !StringUtil.isNullOrEmpty(instantAppUrl)) {
            queueClickUrl(runtimeContext, instantAppUrl);
        } else {
            queueClickUrl(runtimeContext, appLinkUrl);
        }

        // Parse the returned deeplink
        JsonMap deeplink = data.getJsonMap("deeplink", true);
        // The server's deeplink object is combined with the original path.
        DeeplinkResult result = DeeplinkResults.build(deeplink, path);
        return JobSuccessFactory.success(new Pair<>(result, "from the smartlink service"));
    }

    @WorkerThread
    @Override
    protected void onCompleted(@NonNull JobRunContext runtimeContext, @Nullable Pair<DeeplinkResult, String> value, boolean success, boolean timedOut) {
        // A null value, as from successNoData, yields a path-only result with an empty source
        // text.
        final DeeplinkResult result = value != null ? value.first : DeeplinkResults.build(null, path);
        String source = value != null ? value.second : "";

        if (timedOut) {
            logger.trace("Deeplink process timed out, aborting");
            // A timeout replaces whatever source text the value carried.
            source = "unavailable because the process request timed out";
        }

        double elapsedSeconds = getElapsedSeconds();
        double uptimeSeconds = TimeUtil.millisToSecondsDecimal(TimeUtil.now() - runtimeContext.environment.getStartTimeMillis());
        // Counts as original when the destination equals the path or is empty; with path "promo"
        // and destination "" the log says "the original".
        final boolean isOriginalDestination = path.equals(result.getDestination()) || result.getDestination().isEmpty();

        LoggerFactory.logDiagnostic(logger, "Completed processing a standard deeplink at " + uptimeSeconds + " seconds with a duration of " + elapsedSeconds + " seconds");

        LoggerFactory.logDiagnostic(logger, "Deeplink result was " + (isOriginalDestination ? "the original" : "an enhanced") + " destination");

        LoggerFactory.logDiagnostic(logger, "Deeplink result was " + source);

        logger.trace("Process deeplink completed, notifying listener");
        // The final result is captured so the posted task reports exactly what was logged.
        runtimeContext.environment.getTaskManager().post(() -> SmartlinkDeeplinkTask.this.notifyListener(result));
    }

    private void persistInstantAppDeeplink(@NonNull JobRunContext runtimeContext) {
        if (runtimeContext.environment.isInstantAppsEnabled() && runtimeContext.environment.isInstantApp()) {
            // The profile's referrer is checked before the environment's, with an empty string
            // when neither gives one.
            String instantAppReferrer = ParseUtil.optString(ParseUtil.coalesce(runtimeContext.profile.main().getInstantAppReferrer(), runtimeContext.environment.getInstantAppReferrer()), "");
            InstantAppDeeplink instantAppDeeplink = AgentConfig.buildInstantAppDeeplink(instantAppReferrer, path, TimeUtil.millisToSeconds(getJobStartTimeMillis()));

            // The same record goes to both the install profile and the instant app store, and
            // notifyChanged follows the writes.
            runtimeContext.profile.install().setInstantAppDeeplink(instantAppDeeplink);
            runtimeContext.features.getInstantAppStore().setInstantAppDeeplink(instantAppDeeplink);

            notifyChanged();

            logger.trace("Persisted instant app deeplink");
        }
    }

    private void queueClickUrl(@NonNull JobRunContext runtimeContext, @NonNull String clickUrl) {
        logger.trace("Queuing the click url");

        // If consent is restricted
        if (runtimeContext.profile.isConsentRestricted()) {
            logger.trace("Consent restricted, skipping");
            return;
        }

        // If empty link
        if (clickUrl.isEmpty()) {
            logger.trace("No click url, skipping");
            return;
        }

        // Replace the standard macros
        clickUrl = clickUrl.replace("{device_id}", ParseUtil.coalesce(runtimeContext.profile.main().getCustomDeviceId(), runtimeContext.profile.main().getDeviceId()));
        clickUrl = clickUrl.replace("{type}", "kochava_device_id");
        // A URL that fails to parse becomes Uri.EMPTY, and the event is still queued.
        Uri clickUri = ParseUtil.parseUri(clickUrl, Uri.EMPTY);

        Event event = EventFactory.build(LinkType.Click, runtimeContext.environment.getStartTimeMillis(),
            runtimeContext.profile.main().getStartCount(),
            TimeUtil.now(),
            clickUri);
        // Only queued here; sending is left to the profile's queue.
        runtimeContext.profile.getQueue().add(event);
    }

    private String getClickUrl(@NonNull JsonMap data) {
        // Returns an empty string when the key is absent, never null.
        return data.getString("click_url", "");
    }

    private void notifyListener(@NonNull DeeplinkResult result) {
        listener.onDeeplink(result);
    }

    @NonNull
    private Uri buildSmartlinkUri() {
        // appendQueryParameter encodes the path, so "a b" goes out as "a%20b".
        return LinkType.Smartlink.getUrl().buildUpon().appendQueryParameter("path", path).build();
    }
}
