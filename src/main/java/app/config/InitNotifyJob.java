package app.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.util.Arrays;

import logging.Logger;
import job.BaseJob;
import job.JobBuilder;
import job.JobConstants;
import job.JobRunContext;
import logging.LoggerFactory;
import executor.ExecutorType;
import environment.JobEnvironment;
import util.TimeUtil;
import job.JobPayload;
import job.JobResult;
import job.JobResults;
import job.JobRunParams;
import job.JobSuccessFactory;
import job.JobType;
import init.InitCompletedListener;
import init.InitResults;
import init.InitResult;

/**
 * Notifies the {@link InitCompletedListener} with the init result each time the job completes.
 * The job counts as complete once it has run after the stored init runtime.
 */
public final class InitNotifyJob extends BaseJob<Void>
{
	@NonNull
	public static final String NAME = JobConstants.INIT_NOTIFY_JOB_ID;

	/**
	 * Logger tagged with the job name so its messages can be told apart from those of other jobs.
	 */
	private static final Logger LOG = LoggerFactory.getInstance().createLogger("Tracker", NAME);

	@Nullable
	@VisibleForTesting
	public final InitCompletedListener initListener;
	/**
	 * Zero means the job has not yet run in this instance, so isDone stays false until the
	 * first successful run.
	 */
	private long lastRunTime = 0L;

	private InitNotifyJob(@Nullable InitCompletedListener initListener)
	{
		// Declared as depending on the init job and runs on the IO executor.
		super(NAME, Arrays.asList(JobConstants.INIT_JOB_ID), JobType.Persistent, ExecutorType.IO, LOG);
		this.initListener = initListener;
	}

	/**
	 * The consent state is taken from the given config at scheduling time, so the listener sees
	 * the state as of this run.
	 */
	private void scheduleInitNotify(@NonNull JobEnvironment environment, @NonNull RemoteConfig config)
	{
		// If implementer didn't register a listener, don't schedule the notification.
		if (initListener == null) return;

		final InitResult result = InitResults.create(config.getPrivacy().getIntelligentConsent());

		// Schedule it for execution
		environment.execute(()->notifyInitCompleted(result));
	}

	/**
	 * Only reached through scheduleInitNotify, which has already returned when the listener is
	 * null.
	 */
	private void notifyInitCompleted(@NonNull InitResult result)
	{
		LOG.debug("Notifying the init completed listener");
		initListener.onInitCompleted(result);
	}

	@NonNull
	public static JobBuilder create(@Nullable InitCompletedListener listener)
	{
		return new InitNotifyJob(listener);
	}

	@Override
	@NonNull
	protected JobPayload<Void> runTask(@NonNull JobRunContext context, @NonNull JobRunParams params)
	{
		return JobSuccessFactory.successNoData();
	}

	@Override
	@WorkerThread
	protected void onCompleted(@NonNull JobRunContext context, @Nullable Void data, boolean wasSuccess, boolean timedOut)
	{
		// Failed runs neither notify the listener nor advance lastRunTime, so the job is still
		// incomplete afterwards.
		if (!wasSuccess) return;

		// Schedule it for execution.
		scheduleInitNotify(context.environment, context.profile.init().getResponse());

		// Update the runtime
		lastRunTime = TimeUtil.now();
	}

	@Override
	@NonNull
	@WorkerThread
	protected JobResult getLock(@NonNull JobRunContext context)
	{
		return JobResults.build();
	}

	/**
	 * The job counts as complete only while its last successful run is strictly later than the
	 * stored init runtime. A newer init runtime makes it due again.
	 */
	@Override
	@WorkerThread
	protected boolean isDone(@NonNull JobRunContext context)
	{
		// Get the init runtime and compare it to our last run time.

		long initRuntime = context.profile.init().getRuntime();
		return lastRunTime > initRuntime;
	}

	@Override
	@WorkerThread
	protected void resetState(@NonNull JobRunContext context)
	{
		// No-op
	}

}
