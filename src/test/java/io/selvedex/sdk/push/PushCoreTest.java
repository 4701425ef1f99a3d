/*
 * Starts the push SDK through SelveDexFacade.init against a StubServer and checks which state it
 * reaches. The server's base URL is put in the app's meta-data, and there is one app config data
 * file per app key. PushEventsJobsTest shares the static helpers pointAt, key, initAndWait, drain
 * and eventNames. initAndWait polls until the dispatcher leaves InitializingSdkContext, then
 * drains the executor and main looper so assertions see the finished init. The main checks are
 * whether the dispatcher ends in RunningSdkContext or DisabledSelvedexApi and what isSdkDisabled
 * reports.
 */
package io.selvedex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import app.selvedex.api.SelveDexFacade;

import io.selvedex.sdk.component.LogWriter;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.settings.SettingKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.PushEndpoints;
import stubserver.StubServer;

/** The push SDK's start: init with the app config from the stand-in server, the key checks, the disabled state, writeLog. */
@RunWith(RobolectricTestRunner.class)
public class PushCoreTest {
    static final String SECRET = "secret0123456789abcdef";

    StubServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        PushEndpoints.install(server);
        // Each name gives both a key and a data file, so initializing with key(name) makes the
        // server answer with config-NAME.json.
        for (String name : new String[] {"running", "pause", "allstop"}) {
            server.dataFile("sdk.config/" + key(name), Paths.get("src/test/resources/push-core/config-" + name + ".json"));
        }
        app = RuntimeEnvironment.getApplication();
        pointAt(app, server);
    }

    /** Points every server URL of the SDK at the stand-in server, through the app's meta-data. */
    public static void pointAt(Application app, StubServer server) {
        Bundle metaData = new Bundle();
        metaData.putString("SelvedexServerBaseUrl", server.url(""));
        // Robolectric's mutable package info lets the test replace the application's meta-data,
        // where the SDK is expected to read SelvedexServerBaseUrl; server.url("") is the base with
        // no path.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A 22-character app key whose config data file is config-NAME.json. */
    static String key(String name) {
        // The name is padded with a fixed suffix and cut to 22 characters, so key("pause") starts
        // with "pausekey". Names must be short enough that different names still give different
        // keys.
        return (name + "keyxxxxxxxxxxxxxxxxxxxxxx").substring(0, 22);
    }

    public static EventDispatcher dispatcher() {
        // The cast fails if the facade's push controller is not an EventDispatcher.
        return (EventDispatcher) SelveDexFacade.sdkManager.pushController;
    }

    /** Starts the SDK and waits until the worker thread has run the init and everything queued after it. */
    public static SdkFacade initAndWait(Context context, String appKey) throws Exception {
        SelveDexFacade.init(context, appKey, SECRET);
        long end = System.currentTimeMillis() + 10_000;
        // The loop ends when the state changes or after 10 seconds. A timeout does not fail here;
        // the caller just gets whatever state the dispatcher holds.
        while (dispatcher().sdkContext instanceof InitializingSdkContext && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        drain();
        return dispatcher().sdkContext;
    }

    public static void drain() throws Exception {
        // Waits for a no-op submitted to the dispatcher's executor, then runs what the main looper
        // has pending.
        dispatcher().executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    static List<String> eventNames(StubServer server) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : PushEndpoints.events(server)) {
            // Each name has the form group:event_name, such as "custom:kept_event" or
            // "abx:end_session", in the order PushEndpoints.events returns them.
            names.add(event.getString("group") + ":" + event.getString("event_name"));
        }
        return names;
    }

    @Test
    public void initCollectsDeviceInfoAppliesAppConfigAndRuns() throws Exception {
        SdkFacade state = initAndWait(app, key("running"));

        // A valid key ends in RunningSdkContext after exactly one config request, with the key, a
        // UUID and an ADID stored. The limit of 2 property keys comes from config-running.json.
        assertTrue(state instanceof RunningSdkContext);
        assertFalse(SelveDexFacade.isSdkDisabled());
        assertEquals(1, server.requests("/prod/sdk.config/" + key("running") + "/config.json").size());
        PushManager manager = SelveDexFacade.sdkManager;
        assertEquals(key("running"), manager.getDataRegistry().getString(SettingKey.STRING_APPKEY, null));
        assertNotNull(manager.getDataRegistry().getString(SettingKey.STRING_UUID, null));
        assertNotNull(manager.getDataRegistry().getString(SettingKey.STRING_ADID, null));
        assertEquals(2, manager.getMaxPropertyKeys());

        // Events logged while the app runs reach the event server when it goes to the background;
        // the app config's blocked event is dropped.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SelveDexFacade.logCustomEvent("blocked_event");
        SelveDexFacade.logCustomEvent("kept_event");
        // The app's process is reported as IMPORTANCE_CACHED before the only activity pauses, so
        // the pause is seen as going to the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        activity.pause();
        drain();

        List<String> sent = eventNames(server);
        assertTrue(sent.toString(), sent.contains("custom:kept_event"));
        assertTrue(sent.contains("abx:end_session"));
        assertFalse(sent.contains("custom:blocked_event"));
    }

    @Test
    public void keyOfWrongLengthFailsInitOnce() throws Exception {
        // A 9-character key fails before anything is stored or requested, so the state is
        // DisabledSelvedexApi and the server has no requests at all.
        SdkFacade state = initAndWait(app, "short-key");

        assertTrue(state instanceof DisabledSelvedexApi);
        assertNull(SelveDexFacade.sdkManager.getDataRegistry().getString(SettingKey.STRING_APPKEY, null));
        assertNull(SelveDexFacade.sdkManager.getDataRegistry().getString(SettingKey.STRING_UUID, null));
        assertTrue(server.requests().isEmpty());

        // A context with no controller fails once and stops there.
        List<ResultCallback.ResultStatus> results = new ArrayList<>();
        // initialize on a context built with null arguments reports FAILURE to the callback
        // exactly once.
        new InitializingSdkContext(null, null).initialize(app, key("running"), SECRET, (status, message) -> results.add(status));
        assertEquals(List.of(ResultCallback.ResultStatus.FAILURE), results);
    }

    @Test
    public void pauseAndAllStopConfigsDisableTheSdk() throws Exception {
        // The pause config keeps RunningSdkContext but reports the SDK disabled, while allstop
        // moves to DisabledSelvedexApi; the second initAndWait initializes again with the other
        // key.
        SdkFacade paused = initAndWait(app, key("pause"));
        assertTrue(paused instanceof RunningSdkContext);
        assertTrue(SelveDexFacade.isSdkDisabled());

        SdkFacade stopped = initAndWait(app, key("allstop"));
        assertTrue(stopped instanceof DisabledSelvedexApi);
        assertTrue(SelveDexFacade.isSdkDisabled());
    }

    @Test
    public void writeLogAppendsTheLine() throws Exception {
        initAndWait(app, key("running"));

        // The file is read right after the call with no drain, and the line is expected in "tag:
        // message" form.
        SelveDexFacade.writeLog("Checkout", "order 42 paid");

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), LogWriter.FILE_NAME).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Checkout: order 42 paid"));
    }
}
