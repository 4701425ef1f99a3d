/*
 * Application that, once created, starts a local stub HTTP server and, when runParts is called,
 * drives three SDK parts against it in turn: the analytics agent, the tracker and the push SDK.
 * Each run method installs that part's endpoint handlers and response files on the shared server,
 * points the part's URL settings at it, makes a series of calls, and prints what the client handed
 * back and what the server recorded. Results arrive on other threads or through posted main-looper
 * work, so each step waits with waitFor, which pumps the main looper until a condition holds.
 * runParts stops the server at the end, so it runs once per created app.
 */
package example;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import analytics.AnalyticsEvent;
import analytics.FlurryAgent;
import analytics.PublisherSegmentation;
import app.midelix.Tracker;
import app.selvedex.api.SelveDexFacade;
import core.Settings;
import fcm.PushBroadcastReceiver;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.push.EventDispatcher;
import io.selvedex.sdk.push.InitializingSdkContext;
import io.selvedex.sdk.webview.InAppMessageWebView;
import json.JsonElement;
import stubserver.AnalyticsEndpoints;
import stubserver.InAppEndpoints;
import stubserver.ProfileEndpoints;
import stubserver.PushEndpoints;
import stubserver.PushNotifyEndpoints;
import stubserver.StubServer;
import stubserver.TrackerEndpoints;

/**
 * The example host: an app that starts each SDK part with its server settings pointed at the stand-in server,
 * calls a few of its jobs and prints what came back. ExampleRun runs it under Robolectric.
 */
public class ExampleApp extends Application {

    /**
     * Created in onCreate and shared by all three run methods; each installs its own endpoint
     * handlers on it before its first call.
     */
    StubServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // onCreate cannot declare IOException, so a failed start is rethrown unchecked and the
            // app fails to come up.
            server = StubServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("stand-in server at " + server.url("/"));
    }

    /** Starts each part in turn and prints what it gave back. */
    void runParts() throws Exception {
        // The parts share the server and its list of recorded requests, so it is stopped only
        // after the last part has finished.
        runAnalytics();
        runTracker();
        runPush();
        server.stop();
    }

    void runAnalytics() throws Exception {
        AnalyticsEndpoints.install(server);
        // Both URLs are set on the shared settings before the agent is built and initialised
        // below.
        Settings.getInstance().reportUrl = server.url(AnalyticsEndpoints.REPORT);
        Settings.getInstance().segmentationUrl = server.url(AnalyticsEndpoints.SEGMENTS);
        // A copy-on-write list, since the report listener may be called on a different thread from
        // the one that reads the list.
        List<String> answers = new CopyOnWriteArrayList<>();
        FlurryAgent.setReportListener((sent, code) -> answers.add("sent=" + sent + " (" + code + ")"));
        // A 5000 ms continue window: after the activity pauses, the session ends once the main
        // looper has run 5 seconds further.
        new FlurryAgent.FlurryAgentBuilder().withContinueSessionMillis(5000).init(this, "EXAMPLE_KEY");
        // setup() takes the activity through create, start and resume, which fires the agent's
        // resume callback so it can start a session on its worker.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The session starts on the agent's worker thread, so its id shows up only some time after
        // setup returns.
        waitFor(() -> FlurryAgent.getSessionId() != null);
        System.out.println("analytics: session " + FlurryAgent.getSessionId() + ", count " + FlurryAgent.getSessionCount());
        FlurryAgent.logEventWithParams("search", Collections.singletonMap("query", "shoes"));
        AnalyticsEvent.ParamMap level = new AnalyticsEvent.ParamMap();
        level.getMap().put(AnalyticsEvent.EventParams.levelNumber, "3");
        System.out.println("analytics: level event " + FlurryAgent.logEvent(AnalyticsEvent.LEVEL_COMPLETED, level));
        FlurryAgent.logMetricEvent("purchase", "sku-1", 1, 2.99, "EUR", "tx-1", null);
        FlurryAgent.setUserId("example-user");
        FlurryAgent.logErrorSimple("checkout", "card declined", "PaymentError");
        // Pausing posts the agent's end-of-session check on the main looper with the 5000 ms
        // delay; idleFor advances the looper clock by exactly that amount, so the check runs, the
        // session ends, and its report is stored and sent.
        activity.pause();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The report is sent off the test thread, so the listener's answer is waited for before
        // the server's copy is read.
        waitFor(() -> !answers.isEmpty());
        System.out.println("analytics: report listener: " + answers);
        // The first request recorded on the report path; its body is the session report, whose
        // session, events, user and errors sections are printed below.
        JSONObject report = new JSONObject(server.requests(AnalyticsEndpoints.REPORT).get(0).bodyText());
        System.out.println("analytics: server got the report of session " + report.getJSONObject("session").getString("id")
                + " (" + report.getJSONObject("session").getLong("duration") + " ms)");
        JSONArray events = report.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            // Only the event from logMetricEvent carries a metric object, so the metric is printed
            // only where one is present.
            System.out.println("analytics:   event " + events.getJSONObject(i).getString("name") + " " + events.getJSONObject(i).getJSONObject("params")
                    + (events.getJSONObject(i).has("metric") ? " " + events.getJSONObject(i).getJSONObject("metric") : ""));
        }
        // errors[0] is the error logged by logErrorSimple; only the first frame of its stack is
        // printed.
        System.out.println("analytics:   user " + report.getJSONObject("user") + ", error "
                + report.getJSONArray("errors").getJSONObject(0).getString("message") + " at " + report.getJSONArray("errors").getJSONObject(0).getJSONArray("stack").get(0));
        // Registered before the fetch, so the segments path answers with this file's content.
        server.dataFile("segments", Paths.get("example/segments.json"));
        BlockingQueue<Map<String, String>> segments = new LinkedBlockingQueue<>();
        PublisherSegmentation.registerFetchListener(segments::add);
        PublisherSegmentation.fetch();
        // poll returns null when no segments arrive within 10 seconds, and that null is what gets
        // printed.
        System.out.println("analytics: publisher segments fetched: " + segments.poll(10, TimeUnit.SECONDS));
    }

    void runTracker() throws Exception {
        TrackerEndpoints.install(server);
        server.dataFile("tracker-init", Paths.get("example/tracker-init.json"));
        server.dataFile("tracker-smartlinks", Paths.get("example/tracker-smartlinks.json"));
        List<Object> results = new CopyOnWriteArrayList<>();
        // The init listener adds one entry per completed init; the deeplink results below are
        // appended to the same list after it.
        Tracker tracker = Tracker.start(this, Uri.parse(server.url("/tracker/init")),
                result -> results.add("gdpr enabled " + result.isConsentGdprEnabled()));
        waitFor(() -> results.size() == 1);
        System.out.println("tracker: init completed, " + results.get(0) + ", smartlink URL "
                + tracker.context.profile.init().getResponse().getNetworking().getUrls().getSmartlink());
        tracker.setDefaultParameter("color", JsonElement.from("blue"));
        // The default parameter is stored by a scheduled job, so the profile is polled until the
        // value shows up.
        waitFor(() -> tracker.context.profile.getSettings().getDefaultParameters().getString("color", null) != null);
        System.out.println("tracker: default parameters " + tracker.context.profile.getSettings().getDefaultParameters());
        for (String path : new String[]{"summer-sale", "no-click-url", "unknown"}) {
            // The list size before the call is the index at which this path's result lands.
            int before = results.size();
            tracker.processDeeplink(path, 3000, result -> results.add(result.getDestination()));
            waitFor(() -> results.size() > before);
            System.out.println("tracker: deeplink " + path + " -> " + results.get(before));
        }
        // Waits until the tracker's queue is empty before counting the click and event requests
        // the server kept.
        waitFor(() -> tracker.context.profile.getQueue().length() == 0);
        System.out.println("tracker: queue sent, server kept " + server.requests("/tracker/click").size()
                + " click(s) and " + server.requests("/tracker/event").size() + " event(s)");
        tracker.shutdown();
    }

    void runPush() throws Exception {
        // The same key names the config file registered two lines down.
        String appKey = "exampleappkey000000001";
        PushEndpoints.install(server);
        server.dataFile("sdk.config/" + appKey, Paths.get("example/push-config.json"));
        Bundle metaData = new Bundle();
        // The SDK's server base URL goes into the app's manifest meta-data through Robolectric's
        // package manager shadow, before init is called.
        metaData.putString("SelvedexServerBaseUrl", server.url(""));
        Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                .applicationInfo.metaData = metaData;
        SelveDexFacade.init(this, appKey, "examplesecretkey000001");
        EventDispatcher dispatcher = (EventDispatcher) SelveDexFacade.sdkManager.pushController;
        // Init leaves the dispatcher in an initializing context until it finishes, so the
        // context's type is polled until it has changed.
        waitFor(() -> !(dispatcher.sdkContext instanceof InitializingSdkContext));
        System.out.println("push: init -> " + dispatcher.sdkContext.getClass().getSimpleName() + ", disabled "
                + SelveDexFacade.isSdkDisabled() + ", property limit from the app config "
                + SelveDexFacade.sdkManager.getMaxPropertyKeys());
        // An activity runs, the app logs an event, then goes to the background: the events are sent.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SelveDexFacade.logCustomEvent("example_purchase");
        // A cached-importance entry for this process, so any check of the running processes finds
        // the app in the background once the activity pauses.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        activity.pause();
        waitFor(() -> !server.requests(PushEndpoints.EVENTS).isEmpty());
        for (JSONObject event : PushEndpoints.events(server)) {
            System.out.println("push: event server received " + event.getString("group") + ":"
                    + event.getString("event_name") + " " + event.getJSONObject("param"));
        }
        // Login, a user property, and the subscription stored on the profile server and read back.
        ProfileEndpoints.install(server);
        // Collects three answers in order of arrival: the login result at index 0, then the
        // subscription update and the registered listener's read-back at indexes 1 and 2.
        List<Object> answers = new CopyOnWriteArrayList<>();
        SelveDexFacade.loginWithCompletion("example-user", answers::add);
        SelveDexFacade.saveUserProperties( new SelveDexFacade.UserPropertyModel().withProperty("level", 7));
        waitFor(() -> answers.size() == 1);
        System.out.println("push: login -> " + (((Result<?>) answers.get(0)).isSucceeded()
                ? "success" : answers.get(0)) + ", id " + SelveDexFacade.getSelvedexId());
        SelveDexFacade.updateSubscriptionStatus(new SubscriptionStatus.Builder()
                .setMarketingNotificationFlag(SubscriptionStatus.Type.SUBSCRIBED).build(), answers::add);
        SelveDexFacade.registerListener(answers::add);
        waitFor(() -> answers.size() == 3);
        System.out.println("push: subscription update -> " + answers.get(1) + "\npush: read back -> " + answers.get(2));
        System.out.println("push: user properties " + dispatcher.getUserProperties().properties);
        // In-app messages: the campaigns come from the stand-in server, and an event shows one over the activity.
        InAppEndpoints.install(server);
        server.dataFile(InAppEndpoints.CAMPAIGNS, Paths.get("src/test/resources/inapp/campaigns.json"))
                .dataFile(InAppEndpoints.COMMON_JS, Paths.get("src/test/resources/inapp/common.js"));
        // Resumes the activity paused above, so there is a resumed activity whose content view the
        // message can be added to.
        activity.resume();
        CompletableFuture<Result<Empty>> fetched = new CompletableFuture<>();
        SelveDexFacade.fetchInAppMessage(fetched::complete);
        // get waits up to 10 seconds and throws a TimeoutException if the fetch has not answered
        // by then.
        System.out.println("push: in-app campaigns fetched, success " + fetched.get(10, TimeUnit.SECONDS).isSucceeded());
        SelveDexFacade.logCustomEvent("open_shop");
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        // The message view is added as the last child of the content view; both checks are needed
        // because the group may be empty or may end in a different child.
        waitFor(() -> content.getChildCount() > 0
                && content.getChildAt(content.getChildCount() - 1) instanceof InAppMessageWebView);
        View shown = content.getChildAt(content.getChildCount() - 1);
        // The Robolectric WebView shadow hands back the JavaScript interface registered under the
        // bridge name, and its message is printed.
        InAppMessageWebView.Bridge bridge = (InAppMessageWebView.Bridge) Shadows.shadowOf((WebView) shown)
                        .getJavascriptInterface(InAppMessageWebView.BRIDGE_NAME);
        System.out.println("push: in-app message shown over the activity on custom:open_shop -> " + bridge.getMessage());
        // Action history: fetched from the server into the local table, then read back a page at a time.
        server.dataFile(InAppEndpoints.HISTORIES, Paths.get("src/test/resources/inapp/histories.json"));
        CompletableFuture<Result<List<ActionHistory>>> histories = new CompletableFuture<>();
        SelveDexFacade.sdkManager.fetchActionHistory("example-salt",
                ActionHistoryIdType.ADID, null, histories::complete);
        // The cast expects a successful fetch; a result of any other type would throw
        // ClassCastException here.
        for (ActionHistory history : ((Success<List<ActionHistory>>) histories.get(10, TimeUnit.SECONDS)).value) {
            System.out.println("push: action history " + history.historyId + " " + history.groupCode + " " + history.contents);
        }
        // A push arrives through the cloud messaging service and is shown (the app's manifest registers the receiver).
        registerReceiver(new PushBroadcastReceiver(),
                new IntentFilter("com.google.android.fcm.intent.RECEIVE"), RECEIVER_NOT_EXPORTED);
        PushNotifyEndpoints.install(server);
        server.dataFile("picture.png", Paths.get("src/test/resources/push/picture.png"));
        // Push display is switched on before the message is delivered.
        SelveDexFacade.sdkManager.setPushEnabled(true);
        JSONObject alert = new JSONObject().put("title", "Spring sale").put("body", "Two for one")
                .put("img", server.url(PushNotifyEndpoints.IMAGES + "picture.png"));
        // Robolectric creates the service, and the message is delivered straight to
        // onMessageReceived; its one data entry holds the payload JSON with notification id 11.
        Robolectric.setupService(SelveDexFacade.PushService.class).onMessageReceived(
                new RemoteMessage("sender", 1, 1, Collections.singletonMap(
                        "abx:gf:fcm", new JSONObject().put("notification_id", 11).put("alert", alert).toString())));
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Polled by id 11, the notification_id given in the payload.
        waitFor(() -> Shadows.shadowOf(notifications).getNotification(11) != null);
        Bundle extras = Shadows.shadowOf(notifications).getNotification(11).extras;
        System.out.println("push: notification shown: " + extras.getString(Notification.EXTRA_TITLE) + " / "
                + extras.getCharSequence(Notification.EXTRA_TEXT) + ", big picture "
                + (extras.getParcelable(Notification.EXTRA_PICTURE) != null));
    }

    /** Runs the main looper's posted work until the condition holds or ten seconds pass. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline; on timeout the method returns false rather than throwing.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Runs the main-looper work that is due now; the 20 ms sleep lets other threads, such
            // as the agent's worker, move on between checks.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return true;
    }
}
