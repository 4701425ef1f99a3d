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
        stubserver.AnalyticsEndpoints.install(server);
        core.Settings2.getInstance().reportUrl = server.url(stubserver.AnalyticsEndpoints.REPORT);
        core.Settings2.getInstance().segmentationUrl = server.url(stubserver.AnalyticsEndpoints.SEGMENTS);
        java.util.List<String> answers = new java.util.concurrent.CopyOnWriteArrayList<>();
        analytics.FlurryAgent.setReportListener((sent, code) -> answers.add("sent=" + sent + " (" + code + ")"));
        new analytics.FlurryAgent.FlurryAgentBuilder().withContinueSessionMillis(5000).init(this, "EXAMPLE_KEY");
        org.robolectric.android.controller.ActivityController<android.app.Activity> activity =
                org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup();
        waitFor(() -> analytics.FlurryAgent.getSessionId() != null);
        System.out.println("analytics: session " + analytics.FlurryAgent.getSessionId() + ", count " + analytics.FlurryAgent.getSessionCount());
        analytics.FlurryAgent.logEventWithParams("search", java.util.Collections.singletonMap("query", "shoes"));
        analytics.AnalyticsEvent.ParamMap level = new analytics.AnalyticsEvent.ParamMap();
        level.getMap().put(analytics.AnalyticsEvent.EventParams.levelNumber, "3");
        System.out.println("analytics: level event " + analytics.FlurryAgent.logEvent(analytics.AnalyticsEvent.LEVEL_COMPLETED, level));
        analytics.FlurryAgent.logMetricEvent("purchase", "sku-1", 1, 2.99, "EUR", "tx-1", null);
        analytics.FlurryAgent.setUserId("example-user");
        analytics.FlurryAgent.logErrorSimple("checkout", "card declined", "PaymentError");
        activity.pause();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        waitFor(() -> !answers.isEmpty());
        System.out.println("analytics: report listener: " + answers);
        org.json.JSONObject report = new org.json.JSONObject(server.requests(stubserver.AnalyticsEndpoints.REPORT).get(0).bodyText());
        System.out.println("analytics: server got the report of session " + report.getJSONObject("session").getString("id")
                + " (" + report.getJSONObject("session").getLong("duration") + " ms)");
        org.json.JSONArray events = report.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            System.out.println("analytics:   event " + events.getJSONObject(i).getString("name") + " " + events.getJSONObject(i).getJSONObject("params")
                    + (events.getJSONObject(i).has("metric") ? " " + events.getJSONObject(i).getJSONObject("metric") : ""));
        }
        System.out.println("analytics:   user " + report.getJSONObject("user") + ", error "
                + report.getJSONArray("errors").getJSONObject(0).getString("message") + " at " + report.getJSONArray("errors").getJSONObject(0).getJSONArray("stack").get(0));
        server.dataFile("segments", java.nio.file.Paths.get("example/segments.json"));
        java.util.concurrent.BlockingQueue<java.util.Map<String, String>> segments = new java.util.concurrent.LinkedBlockingQueue<>();
        analytics.PublisherSegmentation.registerFetchListener(segments::add);
        analytics.PublisherSegmentation.fetch();
        System.out.println("analytics: publisher segments fetched: " + segments.poll(10, java.util.concurrent.TimeUnit.SECONDS));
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
            tracker.processDeeplink(path, 3000, result -> results.add(result.getDestination()));
            waitFor(() -> results.size() > before);
            System.out.println("tracker: deeplink " + path + " -> " + results.get(before));
        }
        waitFor(() -> tracker.context.profile.getQueue().length() == 0);
        System.out.println("tracker: queue sent, server kept " + server.requests("/tracker/click").size()
                + " click(s) and " + server.requests("/tracker/event").size() + " event(s)");
        tracker.shutdown();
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
        // In-app messages: the campaigns come from the stand-in server, and an event shows one over the activity.
        stubserver.InAppEndpoints.install(server);
        server.dataFile(stubserver.InAppEndpoints.CAMPAIGNS, java.nio.file.Paths.get("src/test/resources/inapp/campaigns.json"))
                .dataFile(stubserver.InAppEndpoints.COMMON_JS, java.nio.file.Paths.get("src/test/resources/inapp/common.js"));
        activity.resume();
        java.util.concurrent.CompletableFuture<io.selvedex.sdk.domain.model.Result<io.selvedex.sdk.domain.model.Empty>> fetched =
                new java.util.concurrent.CompletableFuture<>();
        app.selvedex.api.SelveDexFacade.fetchInAppMessage(fetched::complete);
        System.out.println("push: in-app campaigns fetched, success " + fetched.get(10, java.util.concurrent.TimeUnit.SECONDS).isSucceeded());
        app.selvedex.api.SelveDexFacade.logCustomEvent("open_shop");
        android.view.ViewGroup content = activity.get().findViewById(android.R.id.content);
        waitFor(() -> content.getChildCount() > 0
                && content.getChildAt(content.getChildCount() - 1) instanceof io.selvedex.sdk.webview.InAppMessageWebView);
        android.view.View shown = content.getChildAt(content.getChildCount() - 1);
        io.selvedex.sdk.webview.InAppMessageWebView.Bridge bridge = (io.selvedex.sdk.webview.InAppMessageWebView.Bridge)
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) shown)
                        .getJavascriptInterface(io.selvedex.sdk.webview.InAppMessageWebView.BRIDGE_NAME);
        System.out.println("push: in-app message shown over the activity on custom:open_shop -> " + bridge.getMessage());
        // A push arrives through the cloud messaging service and is shown (the app's manifest registers the receiver).
        registerReceiver(new fcm.PushBroadcastReceiver(),
                new android.content.IntentFilter("com.google.android.fcm.intent.RECEIVE"), RECEIVER_NOT_EXPORTED);
        stubserver.PushNotifyEndpoints.install(server);
        server.dataFile("picture.png", java.nio.file.Paths.get("src/test/resources/push/picture.png"));
        app.selvedex.api.SelveDexFacade.sdkManager.setPushEnabled(true);
        org.json.JSONObject alert = new org.json.JSONObject().put("title", "Spring sale").put("body", "Two for one")
                .put("img", server.url(stubserver.PushNotifyEndpoints.IMAGES + "picture.png"));
        org.robolectric.Robolectric.setupService(app.selvedex.api.SelveDexFacade.PushService.class).onMessageReceived(
                new com.google.firebase.messaging.RemoteMessage("sender", 1, 1, java.util.Collections.singletonMap(
                        "abx:gf:fcm", new org.json.JSONObject().put("notification_id", 11).put("alert", alert).toString())));
        android.app.NotificationManager notifications = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        waitFor(() -> org.robolectric.Shadows.shadowOf(notifications).getNotification(11) != null);
        android.os.Bundle extras = org.robolectric.Shadows.shadowOf(notifications).getNotification(11).extras;
        System.out.println("push: notification shown: " + extras.getString(android.app.Notification.EXTRA_TITLE) + " / "
                + extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + ", big picture "
                + (extras.getParcelable(android.app.Notification.EXTRA_PICTURE) != null));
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
