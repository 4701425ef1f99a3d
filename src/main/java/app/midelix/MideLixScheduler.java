package app.midelix;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import task.ScheduledTask;

import environment.JobEnvironment;

import job.JobHostApi;
import job.JobType;
import job.ScheduledJob;

/**
 * Job processor and scheduler.
 */
@AnyThread
public final class MideLixScheduler<P extends MideLixParameters>
        implements JobScheduler<P>, JobHostApi<P> {

    /**
     * Shared with every attached task and job, so they all report back to this scheduler through
     * the same listener.
     */
    @NonNull
    @VisibleForTesting
    public final HostContext<P> context;
    @NonNull
    @VisibleForTesting
    public final List<ScheduledTask<P>> tasks = new ArrayList<>();
    @NonNull
    @VisibleForTesting
    public final List<ScheduledJob<P>> jobs = new ArrayList<>();
    /**
     * Guards tasks, jobs and the started flag; every public entry point either takes it or hands
     * work to the environment executor.
     */
    private final Object lock = new Object();
    /**
     * Volatile as well as lock-guarded; it is cleared by shutdown and set once by start, and most
     * handlers return early while it is false.
     */
    private volatile boolean started = false;

    private MideLixScheduler(@NonNull JobEnvironment environment,
                             @NonNull P jobParameters) {
        this.context = new HostContext<>(environment, jobParameters, this);
    }

    /**
     * Updates the state of all tasks and persistent jobs from the states of their dependencies.
     * <p>
     * This method does not start any jobs; that is handled by {@link #startEligibleJobs()}.
     */
    private void updateJobStates() {
        synchronized (lock) {
            // IDs of all known tasks and jobs
            final Map<String, Boolean> existingJobs = new HashMap<>();
            // Completion state per known ID
            final Map<String, Boolean> jobsState = new HashMap<>();

            // Add tasks to fill the dependency graph
            for (final ScheduledTask<P> task : tasks) {
                existingJobs.put(task.getId(), true);
                // Tasks are refreshed before their state is read, so persistent jobs in the later
                // passes see current task completion.
                task.update();
                jobsState.put(task.getId(), task.isCompleted());
            }

            // One-shot jobs are never counted as completed
            for (final ScheduledJob<P> job : jobs) {
                if (job.getType() != JobType.OneShot) {
                    continue;
                }
                existingJobs.put(job.getId(), true);
                // A pending one-shot job always counts as not completed, which blocks every
                // persistent job that depends on it.
                jobsState.put(job.getId(), false);
            }

            // Work pool of persistent jobs to update on this cycle
            final List<ScheduledJob<P>> toUpdate = new ArrayList<>();
            for (final ScheduledJob<P> job : jobs) {
                if (job.getType() != JobType.Persistent) {
                    continue;
                }
                existingJobs.put(job.getId(), true);
                toUpdate.add(job);
            }

            // Repeat until every persistent job has been updated, for at most 100 passes
            for (int cycleCount = 0; toUpdate.size() > 0 && cycleCount < 100; cycleCount++) {
                final List<ScheduledJob<P>> removeList = new ArrayList<>();

                jobLoop:
                for (final ScheduledJob<P> job : toUpdate) {
                    boolean shouldRun = true;

                    for (final String dependency : job.getDependencies()) {
                        // Unknown IDs are ignored
                        if (!existingJobs.containsKey(dependency)) {
                            continue;
                        }

                        // The dependency has no state yet, so try this job again on the next pass
                        if (existingJobs.containsKey(dependency)
                                && !jobsState.containsKey(dependency)) {
                            // The job stays in the work pool and is retried once the dependency
                            // has been updated on an earlier job in this pass or a later one.
                            continue jobLoop;
                        }

                        if (Boolean.FALSE.equals(jobsState.get(dependency))) {
                            shouldRun = false;
                        }
                    }

                    job.updateState(shouldRun);
                    // Recording the new state lets jobs that depend on this one resolve on a
                    // following pass.
                    jobsState.put(job.getId(), job.isCompleted());

                    removeList.add(job);
                }

                // Removal happens after the loop because the pool cannot be modified while it is
                // being iterated.
                toUpdate.removeAll(removeList);
            }
        }
    }

    /**
     * Collects task states for dependency checks.
     *
     * @return A map of task IDs to their completion states.
     */
    private Map<String, Boolean> collectTaskStates() {
        final Map<String, Boolean> taskStates = new HashMap<>();

        for (final ScheduledTask<P> task : tasks) {
            taskStates.put(task.getId(), task.isCompleted());
        }

        return taskStates;
    }

    /**
     * Collects job states for dependency checks.
     *
     * @return A map of job IDs to their completion states; one-shot jobs map to false.
     */
    private Map<String, Boolean> collectJobStates() {
        final Map<String, Boolean> jobStates = new HashMap<>();

        for (final ScheduledJob<P> job : jobs) {
            if (job.getType() == JobType.Persistent) {
                jobStates.put(job.getId(), job.isCompleted());
            } else if (job.getType() == JobType.OneShot) {
                jobStates.put(job.getId(), false);
            }
        }
        return jobStates;
    }

    /**
     * Removes all tasks with the given ID from the tasks list.
     *
     * @param id The task ID to remove
     */
    private void removeTaskById(@NonNull String id) {
        // Iterates backwards so removals do not shift the indices still to be visited.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (id.equals(tasks.get(i).getId())) {
                tasks.remove(i);
            }
        }
    }

    /**
     * Cancels all jobs with this ID. One-shot jobs are removed, persistent jobs are attached again.
     *
     * @param jobId The job ID to cancel
     */
    private void cancelJobById(@NonNull String jobId) {
        synchronized (lock) {
            if (!started) {
                return;
            }
            final List<ScheduledJob<P>> canceledJobs = new ArrayList<>();
            for (final ScheduledJob<P> job : jobs) {
                if (job.getId().equals(jobId)) {
                    job.cancel();
                    if (job.getType() == JobType.OneShot) {
                        canceledJobs.add(job);
                    } else if (job.getType() == JobType.Persistent) {
                        // Persistent jobs stay in the list and are reattached after cancel so they
                        // can run again later.
                        job.attach(context);
                    }
                }
            }
            this.jobs.removeAll(canceledJobs);
        }
    }

    /**
     * Removes all jobs with this ID from the jobs list.
     *
     * @param jobId The job ID to remove
     */
    private void removeJobById(@NonNull String jobId) {
        for (int i = jobs.size() - 1; i >= 0; i--) {
            if (jobId.equals(jobs.get(i).getId())) {
                jobs.remove(i);
            }
        }
    }

    /**
     * Checks that no dependency is in a not completed state.
     *
     * @param dependencies The IDs of the jobs/tasks this job depends on
     * @param taskStates   The map of task IDs to their states
     * @param jobStates    The map of job IDs to their states
     * @return true if all dependencies are satisfied
     */
    private boolean areDependenciesMet(@NonNull List<String> dependencies,
                                       @NonNull Map<String, Boolean> taskStates,
                                       @NonNull Map<String, Boolean> jobStates) {
        for (final String dependencyId : dependencies) {
            final Boolean taskState = taskStates.get(dependencyId);
            // A null state means the ID is unknown and is treated as satisfied; only an explicit
            // false blocks the job.
            if (taskState != null && !taskState) {
                return false;
            }
            final Boolean jobState = jobStates.get(dependencyId);
            if (jobState != null && !jobState) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts jobs that are eligible to run based on their dependencies.
     *
     * @param candidates The list of jobs to evaluate for eligibility
     */
    private void startReadyJobs(@NonNull List<ScheduledJob<P>> candidates) {
        final Map<String, Boolean> taskStates = collectTaskStates();
        final Map<String, Boolean> jobStates = collectJobStates();

        for (final ScheduledJob<P> job : candidates) {
            if (!areDependenciesMet(job.getDependencies(),
                    taskStates, jobStates)) {
                continue;
            }
            // A pending run is handled instead of a fresh start, and it skips the canStart check.
            if (job.hasPendingRun()) {
                job.handlePendingRun();
                continue;
            }
            if (!job.canStart()) {
                continue;
            }
            job.start();
        }
    }

    /**
     * Updates job states and starts eligible jobs
     */
    private void onUpdate() {
        // Only the started check is locked; the update calls take the lock themselves.
        synchronized (lock) {
            if (!started) {
                return;
            }
        }
        updateJobStates();
        startEligibleJobs();
    }

    /**
     * Selects the jobs that are not completed, one per job ID and one per non-empty logical ID,
     * and starts those whose dependencies are met.
     */
    private void startEligibleJobs() {
        synchronized (lock) {
            final Map<String, Boolean> usedIds = new HashMap<>();
            final Map<String, Boolean> usedLogicalIds = new HashMap<>();
            final List<ScheduledJob<P>> candidates = new ArrayList<>();
            for (final ScheduledJob<P> job : jobs) {
                if (job.isCompleted()) {
                    continue;
                }

                final String id = job.getId();
                final String logicalId = job.getLogicalId();
                // Only the first not completed job per ID and per logical ID is considered, so two
                // jobs sharing either never start in the same cycle. An empty logical ID is never
                // recorded, so it does not block other jobs.
                if (usedIds.containsKey(id) || usedLogicalIds.containsKey(logicalId)) {
                    continue;
                }

                candidates.add(job);
                usedIds.put(id, true);
                if (!logicalId.isEmpty()) {
                    usedLogicalIds.put(logicalId, true);
                }
            }

            startReadyJobs(candidates);
        }
    }

    /**
     * Creates an instance of MideLixScheduler for tasks and jobs
     */
    @SuppressWarnings("WeakerAccess") // API
    @NonNull
    public static <P extends MideLixParameters> JobScheduler<P> create(
            @NonNull JobEnvironment environment,
            @NonNull P jobParameters) {
        return new MideLixScheduler<>(environment, jobParameters);
    }

    /**
     * Attaches all tasks and jobs to the host context.
     */
    private void attachAll() {
        synchronized (lock) {
            // Attach all tasks
            for (final ScheduledTask<P> task : tasks) {
                task.attach(context);
            }

            // Attach all jobs
            for (final ScheduledJob<P> job : jobs) {
                job.attach(context);
            }
        }
    }

    /**
     * Attaches everything and starts eligible jobs once the host has started.
     */
    private void onStarted() {
        synchronized (lock) {
            if (!started) {
                return;
            }
        }
        // Attaching happens before state updates so every task and job has the context when it is
        // evaluated or started.
        attachAll();

        updateJobStates();
        startEligibleJobs();
    }

    /**
     * Removes a finished one-shot job and refreshes the state of the jobs
     */
    @WorkerThread
    @Override
    public void onJobFinished(@NonNull final ScheduledJob<P> job) {
        synchronized (lock) {
            if (!started) {
                return;
            }
            if (job.getType() == JobType.OneShot) {
                // Only one-shot jobs are dropped when finished; persistent jobs stay to run again.
                this.jobs.remove(job);
            }
            updateJobStates();
            startEligibleJobs();
        }
    }

    /**
     * Tells if a job can begin for its dependencies.
     *
     * @param job The job to check for dependency resolution
     * @return true if the job's dependencies are met and it can run
     */
    @Override
    public boolean canRun(@NonNull ScheduledJob<P> job) {
        synchronized (lock) {
            return areDependenciesMet(job.getDependencies(),
                    collectTaskStates(), collectJobStates());
        }
    }

    /**
     * Refreshes the state of the jobs
     */
    @Override
    public void refresh() {
        this.context.environment.execute(this::onUpdate);
    }

    /**
     * Adds a job to the tracked job list.
     *
     * @param job The job to add
     */
    private void addJob(@NonNull ScheduledJob<P> job) {
        // Persistent jobs are unique per ID while one-shot jobs with the same ID can queue up; any
        // other type is ignored.
        switch (job.getType()) {
            case Persistent:
                // Remove any old entries with the same ID
                removeJobById(job.getId());
                jobs.add(job);
                break;
            case OneShot:
                jobs.add(job);
                break;
        }
    }

    /**
     * Adds a job and updates job processing on the job processing thread.
     *
     * @param job The job to add and process
     */
    private void addJobAndUpdate(@NonNull ScheduledJob<P> job) {
        synchronized (lock) {
            addJob(job);

            // Before start the job is stored only; attaching is deferred to onStarted.
            if (!started) {
                return;
            }
            job.attach(context);
        }

        updateJobStates();
        startEligibleJobs();
    }

    /**
     * Adds a job. Before start it is only stored.
     * <p>
     * {@inheritDoc}
     */
    @AnyThread
    @Override
    public void scheduleJob(@NonNull ScheduledJob<P> job) {
        synchronized (lock) {
            // Before start the job is added directly on the calling thread; afterwards the add
            // runs on the environment executor.
            if (!started) {
                addJob(job);
                return;
            }
        }

        context.environment.execute(() -> addJobAndUpdate(job));
    }

    /**
     * Adds a task, replacing any task with the same ID. Before start it is only stored.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void scheduleTask(@NonNull ScheduledTask<P> task) {
        synchronized (lock) {
            if (!started) {
                removeTaskById(task.getId());
                tasks.add(task);
                return;
            }
        }

        context.environment.execute(() -> addTaskAndUpdate(task));
    }

    /**
     * Cancels the jobs with the given ID.
     *
     * @param jobId The job ID to cancel
     */
    @Override
    public void cancelJob(@NonNull String jobId) {
        context.environment.execute(() -> cancelJobById(jobId));
    }

    /**
     * Cancels and clears all jobs and tasks and stops processing.
     */
    @Override
    public void shutdown() {
        synchronized (lock) {
            // Cleared first so queued handlers that run later return early instead of working on
            // the emptied lists.
            started = false;
            for (final ScheduledJob<P> job : jobs) {
                job.cancel();
            }
            jobs.clear();
            for (final ScheduledTask<P> task : tasks) {
                task.cancel();
            }
            tasks.clear();
        }
    }

    /**
     * Starts job processing. Pending jobs will be scheduled after this.
     */
    @Override
    public void start() {
        synchronized (lock) {
            if (started) {
                return;
            }

            started = true;
        }
        // The flag is set synchronously, so a second call returns early even before onStarted has
        // run.
        context.environment.execute(this::onStarted);
    }

    /**
     * Adds a task and updates job processing.
     *
     * @param task The task to add
     */
    private void addTaskAndUpdate(@NonNull ScheduledTask<P> task) {
        synchronized (lock) {
            // Replace any task with the same ID
            removeTaskById(task.getId());
            tasks.add(task);

            if (!started) {
                return;
            }

            task.attach(context);
        }

        updateJobStates();
        startEligibleJobs();
    }
}
