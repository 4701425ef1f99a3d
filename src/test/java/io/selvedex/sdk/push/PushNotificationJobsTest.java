/*
 * Exercises the push side of a started SDK against a local stub server under Robolectric. Each
 * test gets a fresh server and an SDK started with the "running" config. It then feeds tokens or
 * remote messages into the push service. Results are read back from the shadow
 * NotificationManager, the settings registry, the uploaded events or the action history.
 * Notifications are built on PushBroadcastReceiver.NOTIFIER, so a test calls drainNotifier before
 * reading any of them. Settings written through save go into the same registry the push code
 * reads, so they take effect on the next message.
 */
package io.selvedex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import app.selvedex.api.SelveDexFacade;

import com.google.firebase.messaging.RemoteMessage;

import fcm.PushBroadcastReceiver;

import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.preferences.RepositoryImpl;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubserver.PushEndpoints;
import stubserver.PushNotifyEndpoints;
import stubserver.StubServer;

/** The push jobs from SelveDexFacade's start: token, remote messages shown as notifications, push settings. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = "io/selvedex/sdk/AndroidManifest.xml")
public class PushNotificationJobsTest {

    /**
     * A new server is started for every test and stopped in stopServer, so no requests or data
     * files carry over between tests.
     */
    private StubServer server;
    private Application app;
    private PushManager manager;
    private SelveDexFacade.PushService service;

    @Before
    public void startSdk() throws Exception {
        // The endpoints and data files are registered before the SDK is pointed at the server and
        // started. The start has to end in RunningSdkContext, and that result is asserted.
        server = StubServer.start();
        PushEndpoints.install(server);
        PushNotifyEndpoints.install(server);
        server.dataFile("sdk.config/" + PushCoreTest.key("running"), Paths.get("src/test/resources/push-core/config-running.json"));
        server.dataFile("picture.png", Paths.get("src/test/resources/push/picture.png"));
        app = RuntimeEnvironment.getApplication();
        PushCoreTest.pointAt(app, server);
        assertTrue(PushCoreTest.initAndWait(app, PushCoreTest.key("running")) instanceof RunningSdkContext);
        // The manager is read from the static SelveDexFacade.sdkManager only after the start has
        // finished, so it is the instance of this test's start.
        manager = SelveDexFacade.sdkManager;
        // setupService creates the service through Robolectric's service lifecycle, so onNewToken
        // and onMessageReceived can be called on it directly.
        service = Robolectric.setupService(SelveDexFacade.PushService.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newTokenIsStoredAndSentOnce() throws Exception {
        // The same token is delivered twice. The test checks that it is stored and that only one
        // abx:set_push event reaches the server.
        service.onNewToken("token-1");
        service.onNewToken("token-1");
        // drain followed by quickDispatchEvent flushes the queued events to the stub server before
        // they are counted.
        PushCoreTest.drain();
        ((AppComponent) manager.sdkComponent).eventWriter.quickDispatchEvent();

        assertEquals("token-1", manager.getDataRegistry().getString(SettingKey.STRING_REGISTRATION_ID, null));
        assertEquals(1, Collections.frequency(PushCoreTest.eventNames(server), "abx:set_push"));
    }

    @Test
    public void remoteMessagesAreShownPlainBigTextAndBigPicture() throws Exception {
        manager.setPushEnabled(true);
        // There are three payload shapes: title and body only, a big_text_body, and an img URL
        // served by the stub image endpoint.
        receive(1, new JSONObject().put("title", "Hello").put("body", "A plain push"));
        receive(2, new JSONObject().put("title", "News").put("body", "Short").put("big_text_body", "The long text"));
        receive(3, new JSONObject().put("title", "Look").put("body", "A picture")
                .put("img", server.url(PushNotifyEndpoints.IMAGES + "picture.png")));
        drainNotifier();

        Notification plain = shown(1);
        assertEquals("Hello", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A plain push", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A plain message carries no EXTRA_TEMPLATE, meaning no big-text or big-picture style was
        // applied to it.
        assertNull(plain.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("The long text", shown(2).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(shown(3).extras.getParcelable(Notification.EXTRA_PICTURE));
        // Exactly one image request proves the picture was downloaded once for notification 3.
        assertEquals(1, server.requests(PushNotifyEndpoints.IMAGES).size());
    }

    @Test
    public void aDuplicateIdIsNotShownTwice() throws Exception {
        manager.setPushEnabled(true);
        // Both messages use id 7. Only the first one is posted, and its title "First" is kept
        // rather than replaced by "Again".
        receive(7, new JSONObject().put("title", "First"));
        receive(7, new JSONObject().put("title", "Again"));
        drainNotifier();

        assertEquals(1, notifications().size());
        assertEquals("First", shown(7).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushDisabledOrDoNotDisturbShowsNothing() throws Exception {
        // This message arrives before setPushEnabled(true), so it must not be shown.
        receive(1, new JSONObject().put("title", "Push is off"));
        manager.setPushEnabled(true);
        SimpleDateFormat hhmm = new SimpleDateFormat("HHmm");
        long now = System.currentTimeMillis();
        // The range is two HHmm values joined together, one hour before and one hour after now. At
        // 14:30 it is "13301530", which places the current time inside the do-not-disturb window.
        save(SettingKey.STRING_DO_NOT_DISTURB_TIME_RANGE,
                hhmm.format(new Date(now - 3_600_000)) + hhmm.format(new Date(now + 3_600_000)));
        save(SettingKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, true);
        receive(2, new JSONObject().put("title", "Do not disturb"));
        drainNotifier();
        assertTrue(notifications().isEmpty());

        // With do-not-disturb off, id 2 is sent again and is shown. The blocked message with the
        // same id did not count as already shown.
        save(SettingKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, false);
        receive(2, new JSONObject().put("title", "Shown"));
        drainNotifier();
        assertEquals(1, notifications().size());
    }

    @Test
    public void doNotDisturbOverMidnightHoldsOnTheLastDayOfAMonth() throws Exception {
        // January 31 is used so the window crosses both a midnight and a month end.
        Date target = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-01-31 03:00");
        Date from = (Date) target.clone();
        // setHours changes only the hour on the copied dates. That gives a window from 22:00 to
        // 07:00 on the same calendar day, where from is later than to.
        from.setHours(22);
        Date to = (Date) target.clone();
        to.setHours(7);
        // 03:00 lies after midnight inside the 22:00–07:00 window, so isWithinTimeRange must read
        // from after to as a window that wraps over midnight.
        assertTrue(manager.isWithinTimeRange(target, from, to));
    }

    @Test
    public void pushPropertiesAndLedColourApplyToTheNextNotification() throws Exception {
        manager.setPushEnabled(true);
        // Priority, visibility and the LED channel are set before the message arrives. The check
        // is that they apply to the next notification built.
        manager.setPushProperties(Notification.PRIORITY_HIGH, Notification.VISIBILITY_PUBLIC);
        manager.setPushLedColor("alerts", "Alerts", SelveDexFacade.ThemeColor.RED);
        receive(4, new JSONObject().put("title", "Red"));
        drainNotifier();

        Notification notification = shown(4);
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);
        assertEquals("alerts", notification.getChannelId());
        // The LED colour is read from the "alerts" channel that setPushLedColor created, not from
        // the notification itself.
        assertEquals(Color.RED, notificationManager().getNotificationChannel("alerts").getLightColor());
    }

    @Test
    public void aPushShownLandsInTheActionHistory() throws Exception {
        manager.setPushEnabled(true);
        receive(9, new JSONObject().put("title", "Saved").put("body", "In the inbox"));
        drainNotifier();

        CompletableFuture<List<ActionHistory>> histories = new CompletableFuture<>();
        ((RepositoryImpl) ((AppComponent) manager.sdkComponent).repository).queryActionHistoriesByIds(
                Collections.singletonList("PUSH_ANDROID::9"), result -> result.onSuccess(histories::complete));
        // The query answers through a callback, so a future bridges it to the test thread. The
        // wait is up to 10 seconds, and the first entry is read.
        ActionHistory history = histories.get(10, TimeUnit.SECONDS).get(0);
        assertEquals("PUSH_ANDROID", history.actionType);
        assertTrue(history.contents.toString().contains("In the inbox"));
        // The first recorded push event has eventId 9, matching the notification_id of the
        // payload.
        assertEquals(9, manager.getPushEvents().get(0).eventId);
    }

    /** The stand-in cloud service receives a message with the push payload and hands it to the SDK. */
    private void receive(int notificationId, JSONObject alert) throws Exception {
        // notification_id becomes the notification id that shown and the duplicate check use.
        // alert holds title, body, big_text_body and img.
        JSONObject payload = new JSONObject().put("notification_id", notificationId).put("alert", alert);
        // The payload travels as a string under the data key "abx:gf:fcm". idleMainLooper then
        // runs whatever the service posted to the main thread.
        service.onMessageReceived(new RemoteMessage("sender", RemoteMessage.PRIORITY_HIGH, RemoteMessage.PRIORITY_HIGH,
                Collections.singletonMap("abx:gf:fcm", payload.toString())));
        ShadowLooper.idleMainLooper();
    }

    private void save(SettingKey key, Object value) {
        // The value is written straight into the SDK's data registry, so the next received message
        // sees it.
        manager.getDataRegistry().save(new SettingUpdate(key, value, 5, "test", true));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        // getAllNotifications returns every notification currently posted to the shadow manager.
        // An empty list means nothing was shown.
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /**
     * Returns the notification posted with this id, or null when none was posted.
     */
    private Notification shown(int id) {
        return shadowOf(notificationManager()).getNotification(id);
    }

    private void drainNotifier() throws Exception {
        // An empty task is submitted to NOTIFIER and awaited for up to 10 seconds. Notifications
        // are read only after the notifier has reached that task. If it does not, the get throws
        // TimeoutException and the test fails.
        PushBroadcastReceiver.NOTIFIER.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }
}
