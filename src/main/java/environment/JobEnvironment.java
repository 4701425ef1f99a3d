package environment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import executor.ExecutorType;
import util.TimeUtil;

/**
 * Where jobs run: one serial worker that keeps the scheduler's work in order (and runs delayed work), an executor
 * per {@link ExecutorType}, the app context, the start time and a main-thread handler for app callbacks.
 */
@AnyThread
public final class JobEnvironment {

    @NonNull
    private final Context context;
    /**
     * Fixed when the environment is constructed.
     */
    private final long startTimeMillis = TimeUtil.now();
    /**
     * One thread, so work passed to execute and schedule never overlaps and runs in submission
     * order.
     */
    private final ScheduledExecutorService serial = Executors.newSingleThreadScheduledExecutor();
    /**
     * Cached pool: a thread per concurrent IO job, idle threads reused.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Worker jobs share this single thread, so they too run one at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so posted callbacks run on the main thread whatever thread posts
     * them.
     */
    private final Handler taskManager = new Handler(Looper.getMainLooper());

    public JobEnvironment(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Runs on the serial worker, in order.
     */
    public void execute(@NonNull Runnable runnable) {
        // After shutdown new work is dropped instead of being rejected with an exception.
        if (!serial.isShutdown()) {
            serial.execute(runnable);
        }
    }

    /**
     * Runs on the serial worker after the delay.
     */
    public void schedule(@NonNull Runnable runnable, long delayMillis) {
        if (!serial.isShutdown()) {
            serial.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    @NonNull
    public ExecutorService getExecutor(@NonNull ExecutorType type) {
        // Every type other than IO, Worker included, gets the single worker thread.
        return type == ExecutorType.IO ? io : worker;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public boolean isInstantApp() {
        // PackageManager.isInstantApp exists from API 26.
        return context.getPackageManager().isInstantApp();
    }

    /**
     * The instant app deeplink is kept only in an instant app build; this one is a full app.
     */
    public boolean isInstantAppsEnabled() {
        // Always false in this build, so instant app deeplinks are never kept.
        return false;
    }

    @Nullable
    public String getInstantAppReferrer() {
        // Always null, in line with isInstantAppsEnabled returning false.
        return null;
    }

    /**
     * Posts app callbacks to the main thread.
     */
    @NonNull
    public Handler getTaskManager() {
        return taskManager;
    }

    /**
     * Stops all executors; work still queued is dropped.
     */
    public void shutdown() {
        // shutdownNow interrupts running tasks and discards queued and delayed ones; the executors
        // cannot be started again.
        serial.shutdownNow();
        io.shutdownNow();
        worker.shutdownNow();
    }
}
