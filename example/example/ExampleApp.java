package example;

import android.app.Application;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.midelix.Tracker;
import stubserver.StubServer;
import stubserver.TrackerEndpoints;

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
        TrackerEndpoints.install(server);
        server.dataFile("tracker-init", java.nio.file.Paths.get("example/tracker-init.json"));
        server.dataFile("tracker-smartlinks", java.nio.file.Paths.get("example/tracker-smartlinks.json"));
        java.util.List<Object> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        Tracker tracker = Tracker.start(this, android.net.Uri.parse(server.url("/tracker/init")),
                result -> results.add("gdpr enabled " + result.isConsentGdprEnabled()));
        waitFor(() -> results.size() == 1);
        System.out.println("tracker: init completed, " + results.get(0) + ", smartlink URL "
                + tracker.context.profile.init().getResponse().getNetworking().getUrls().getSmartlink());
        tracker.setDefaultParameter("color", json.JsonElement.from("blue"));
        waitFor(() -> tracker.context.profile.getSettings().getDefaultParameters().getString("color", null) != null);
        System.out.println("tracker: default parameters " + tracker.context.profile.getSettings().getDefaultParameters());
        for (String path : new String[]{"summer-sale", "no-click-url", "unknown"}) {
            int before = results.size();
            tracker.processDeeplink(path, 3000, results::add);
            waitFor(() -> results.size() > before);
            System.out.println("tracker: deeplink " + path + " -> " + results.get(before));
        }
        waitFor(() -> tracker.context.profile.getQueue().length() == 0);
        System.out.println("tracker: queue sent, server kept " + server.requests("/tracker/click").size()
                + " click(s) and " + server.requests("/tracker/event").size() + " event(s)");
        tracker.shutdown();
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
