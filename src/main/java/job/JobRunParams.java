package job;

import androidx.annotation.AnyThread;

/**
 * The parameters of one run.
 */
@AnyThread
public final class JobRunParams {

    /**
     * 1 for the first run after a start, counting up with each retry.
     */
    public final int attempt;

    /**
     * No range check; the caller passes 1 for a first run.
     */
    JobRunParams(int attempt) {
        this.attempt = attempt;
    }
}
