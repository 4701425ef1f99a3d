package job;

import androidx.annotation.AnyThread;

/**
 * What a job asks for before its run: a timeout in milliseconds, 0 for none.
 */
@AnyThread
public final class JobResult {

    public final long timeoutMillis;

    /**
     * Package-private; JobResults builds it. A negative timeout is stored as given.
     */
    JobResult(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
