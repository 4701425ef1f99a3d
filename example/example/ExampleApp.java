package example;

import android.app.Application;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The example host: an app that starts each SDK part with its server settings pointed at the stand-in server,
 * calls a few of its jobs and prints what came back. ExampleRun runs it under Robolectric.
 */
public class ExampleApp extends Application {

    StubServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            server = StubServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("stand-in server at " + server.url("/"));
    }

    /** Starts each part in turn and prints what it gave back. */
    void runParts() throws Exception {
        runAnalytics();
        runTracker();
        runPush();
        server.stop();
    }

    void runAnalytics() throws Exception {
        System.out.println("analytics: not in the build yet");
    }

    void runTracker() throws Exception {
        System.out.println("tracker: not in the build yet");
    }

    void runPush() throws Exception {
        System.out.println("push: not in the build yet");
    }

    /** Runs the main looper's posted work until the condition holds or ten seconds pass. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return true;
    }
}
