package job;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import app.midelix.MideLixParameters;
import environment.JobEnvironment;

/**
 * What every job reads and writes: the environment, the profile store and the features.
 */
@AnyThread
public final class JobRunContext extends MideLixParameters {

    @NonNull
    public final JobEnvironment environment;

    @NonNull
    public final ProfileStore profile;

    @NonNull
    public final Features features;

    public JobRunContext(@NonNull JobEnvironment environment, @NonNull ProfileStore profile) {
        // The base class gets the environment's start time, shared by every job using this
        // context.
        super(environment.getStartTimeMillis());
        this.environment = environment;
        this.profile = profile;
        // Features reads through this same profile, so both see one init response.
        this.features = new Features(profile);
    }
}
