package io.selvedex.sdk.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * When kept events are uploaded: once countInterval events are kept, and every periodMillis.
 * stop() and start() restart the timer with a new period.
 */
public class EventUploadTrigger {
    /**
     * Read by EventWriter after each write; a change applies from the next write.
     */
    public int countInterval = 30;
    /**
     * Read only when start schedules the task, so a new period needs stop and then start.
     */
    public int periodMillis = 60_000;

    private final EventWriter writer;
    /**
     * A daemon thread, so the timer never keeps the process alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "selvedex-upload");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> task;

    public EventUploadTrigger(EventWriter writer) {
        this.writer = writer;
        writer.uploadTrigger = this;
    }

    public synchronized void start() {
        if (task == null) {
            // Fixed delay, so a slow upload pushes the next one back instead of running uploads
            // back to back. A second start while running does nothing.
            task = timer.scheduleWithFixedDelay(writer::quickDispatchEvent, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            // false lets an upload that is running finish.
            task.cancel(false);
            task = null;
        }
    }
}
