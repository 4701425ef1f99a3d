package io.selvedex.sdk.config;

import java.util.concurrent.atomic.AtomicBoolean;

/** Whether a session runs: started when an activity resumes, paused when it pauses. */
public class SessionState {
    /**
     * Atomic because the activity callbacks and the SDK's workers read it from different threads.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);

    public void start() {
        started.set(true);
    }

    public void pause() {
        started.set(false);
    }

    /**
     * Leaves the same state as pause.
     */
    public void reset() {
        started.set(false);
    }
}
