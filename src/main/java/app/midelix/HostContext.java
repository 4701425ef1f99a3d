package app.midelix;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import environment.JobEnvironment;

import job.JobHostApi;

/**
 * The host context for job execution that contains the job environment, host-specific parameters,
 * and a host api for the job to report to.
 */
@AnyThread
public final class HostContext<P> {

    /**
     * The app job environment
     */
    @NonNull
    public final JobEnvironment environment;

    /**
     * The collection of host parameters for the job
     */
    @NonNull
    public final P parameters;

    /**
     * The job host api
     */
    @NonNull
    public final JobHostApi<P> listener;

    /**
     * The base constructor for job host context.
     *
     * @param environment The job environment
     * @param parameters  The host parameters
     * @param listener    The job host api
     */
    public HostContext(@NonNull JobEnvironment environment,
                       @NonNull P parameters,
                       @NonNull JobHostApi<P> listener) {
        // All three fields are final, so the context stays unchanged once built and can be shared
        // across threads.
        this.environment = environment;
        this.parameters = parameters;
        this.listener = listener;
    }
}
