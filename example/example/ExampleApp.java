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
        String appKey = "exampleappkey000000001";
        stubserver.PushEndpoints.install(server);
        server.dataFile("sdk.config/" + appKey, java.nio.file.Paths.get("example/push-config.json"));
        android.os.Bundle metaData = new android.os.Bundle();
        metaData.putString("SelvedexServerBaseUrl", server.url(""));
        org.robolectric.Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                .applicationInfo.metaData = metaData;
        app.selvedex.api.SelveDexFacade.init(this, appKey, "examplesecretkey000001");
        io.selvedex.sdk.push.EventDispatcher dispatcher =
                (io.selvedex.sdk.push.EventDispatcher) app.selvedex.api.SelveDexFacade.sdkManager.pushController;
        waitFor(() -> !(dispatcher.sdkContext instanceof io.selvedex.sdk.push.InitializingSdkContext));
        System.out.println("push: init -> " + dispatcher.sdkContext.getClass().getSimpleName() + ", disabled "
                + app.selvedex.api.SelveDexFacade.isSdkDisabled() + ", property limit from the app config "
                + app.selvedex.api.SelveDexFacade.sdkManager.getMaxPropertyKeys());
        // An activity runs, the app logs an event, then goes to the background: the events are sent.
        org.robolectric.android.controller.ActivityController<android.app.Activity> activity =
                org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup();
        app.selvedex.api.SelveDexFacade.logCustomEvent("example_purchase");
        android.app.ActivityManager.RunningAppProcessInfo background = new android.app.ActivityManager.RunningAppProcessInfo(
                getPackageName(), android.os.Process.myPid(), null);
        background.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        org.robolectric.Shadows.shadowOf((android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(background));
        activity.pause();
        waitFor(() -> !server.requests(stubserver.PushEndpoints.EVENTS).isEmpty());
        for (org.json.JSONObject event : stubserver.PushEndpoints.events(server)) {
            System.out.println("push: event server received " + event.getString("group") + ":"
                    + event.getString("event_name") + " " + event.getJSONObject("param"));
        }
        // Login, a user property, and the subscription stored on the profile server and read back.
        stubserver.ProfileEndpoints.install(server);
        java.util.List<Object> answers = new java.util.concurrent.CopyOnWriteArrayList<>();
        app.selvedex.api.SelveDexFacade.loginWithCompletion("example-user", answers::add);
        app.selvedex.api.SelveDexFacade.saveUserProperties(
                new app.selvedex.api.SelveDexFacade.UserPropertyModel().withProperty("level", 7));
        waitFor(() -> answers.size() == 1);
        System.out.println("push: login -> " + (((io.selvedex.sdk.domain.model.Result<?>) answers.get(0)).isSucceeded()
                ? "success" : answers.get(0)) + ", id " + app.selvedex.api.SelveDexFacade.getSelvedexId());
        app.selvedex.api.SelveDexFacade.updateSubscriptionStatus(new io.selvedex.sdk.domain.model.SubscriptionStatus.Builder()
                .setMarketingNotificationFlag(io.selvedex.sdk.domain.model.SubscriptionStatus.Type.SUBSCRIBED).build(), answers::add);
        app.selvedex.api.SelveDexFacade.registerListener(answers::add);
        waitFor(() -> answers.size() == 3);
        System.out.println("push: subscription update -> " + answers.get(1) + "\npush: read back -> " + answers.get(2));
        System.out.println("push: user properties " + dispatcher.getUserProperties().properties);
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
