package io.selvedex.sdk.inappview;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.selvedex.api.SelveDexFacade;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.LifecycleEvent;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.preferences.RepositoryImpl;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDao;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDbHelper;
import io.selvedex.sdk.webview.InAppMessageWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows in-app messages over the current activity: finds the message an event triggers, shows it
 * through InAppMessageViewWrapper, keeps it pending while no activity is resumed, and counts each
 * show for the frequency caps.
 */
public class InAppMessageManager {

    /**
     * The holder class is loaded on the first getInstance call, and class initialization creates
     * the single instance once, safely across threads.
     */
    public static class Holder {
        public static final InAppMessageManager INSTANCE = new InAppMessageManager();
    }

    public static InAppMessageManager getInstance() {
        return Holder.INSTANCE;
    }

    /** Creates the WebView of one message. */
    public interface ViewFactory {
        InAppMessageWebView create(Activity activity, InAppMessageViewWrapper wrapper);
    }

    /**
     * loading and shown together decide isShowable.
     */
    public final AtomicBoolean loading = new AtomicBoolean(false);
    public final AtomicBoolean shown = new AtomicBoolean(false);
    public final AtomicBoolean redrawPending = new AtomicBoolean(false);
    /** Messages triggered while another one is up; a close drops them. */
    public Queue<DfnInAppMessage> messageQueue;
    public ViewFactory viewFactory;

    private AppComponent component;
    /**
     * A weak reference, so a destroyed activity can still be garbage-collected. get() may then
     * return null.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private volatile DfnInAppMessage currentMessage;
    private volatile DfnInAppMessage pendingMessage;
    private volatile InAppMessageViewWrapper wrapper;

    public synchronized void initialize(AppComponent component) {
        this.component = component;
        // Each start puts the default factory back, so a factory set earlier does not survive
        // initialize.
        this.viewFactory = InAppMessageWebView::new;
        loading.set(false);
        shown.set(false);
        // Pending and queued messages from the previous start are dropped.
        pendingMessage = null;
        messageQueue = null;
        // A new SDK start is a new session: the per-session show counts start again. The repository
        // that calls this is not set on the component yet, so its DAO is looked up when needed.
        try (InAppMessageDbHelper helper = new InAppMessageDbHelper(component.getAppContext(), component.getPreferenceStore())) {
            helper.getWritableDatabase().execSQL("UPDATE CurrentFrequency SET CurrentFrequencyCapPerSession = 0");
        } catch (Exception e) {
            // A failure is only logged; initialize still completes.
            AbxLog.w(e, true);
        }
    }

    /** In-app messages run only once the remote config has switched them on. */
    public boolean isActive() {
        // An unset value (-1) counts as off; only exactly 1 switches messages on.
        return component != null
                && component.getPreferenceStore().getLong(SettingKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) == 1;
    }

    /** True while no message is loading or shown. */
    public boolean isShowable() {
        return !loading.get() && !shown.get();
    }

    public Activity getCurrentActivity() {
        return activity.get();
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /** The DAO that RepositoryImpl opened, so both use one database connection. */
    public InAppMessageDao getInAppMessageDao(Context context) {
        // initialize must have run first, and the repository must be a RepositoryImpl, or the cast
        // throws ClassCastException.
        return ((RepositoryImpl) component.repository).inAppMessageDao;
    }

    public DfnInAppMessage getInAppMessageByEventName(String eventName) {
        return getInAppMessageDao(component.getAppContext()).getInAppMessageByEventName(eventName);
    }

    public DfnInAppMessage getCurrentMessage() {
        return currentMessage;
    }

    public DfnInAppMessage getPendingMessage() {
        return pendingMessage;
    }

    public void clearPendingMessage() {
        pendingMessage = null;
    }

    /** Forgets the closed message's view; the message itself stays current for a redraw. */
    public void reset() {
        wrapper = null;
    }

    /**
     * Shows the message over the current activity, or keeps it pending until the next resume.
     * isRedraw is true when the message was counted already (a redraw, or a pending message shown
     * on resume); otherwise the show is counted for the frequency caps.
     */
    public void show(DfnInAppMessage message, Completion<Result<Empty>> completion, boolean isRedraw) {
        if (message == null) {
            complete(completion, Error.of("InAppMessage is null"));
            return;
        }
        // A redraw skips the busy check and never goes into the queue.
        if (!isRedraw && !isShowable()) {
            if (messageQueue == null) {
                messageQueue = new LinkedList<>();
            }
            messageQueue.add(message);
            complete(completion, Error.of("Another InAppMessage is shown"));
            return;
        }
        if (!isRedraw) {
            // The show is counted before the activity check, so a message kept pending is counted
            // here once. It is shown later with isRedraw true.
            countShow(message);
        }
        Activity current = getCurrentActivity();
        // There is no activity when none was set or when it has been garbage-collected.
        if (current == null) {
            pendingMessage = message;
            complete(completion, Success.empty());
            return;
        }
        pendingMessage = null;
        currentMessage = message;
        // loading is set before the UI work is posted, so a second show in the meantime is queued
        // instead of being shown as well.
        loading.set(true);
        String commonJsUrl = component.getPreferenceStore().getString(SettingKey.STRING_IN_APP_MESSAGE_COMMON_JS_URL, "");
        current.runOnUiThread(() -> {
            InAppMessageViewWrapper view = new InAppMessageViewWrapper(message, null);
            try {
                // If the factory fails, the error is logged and the wrapper goes on with webView
                // left unset.
                view.webView = viewFactory.create(current, view);
            } catch (RuntimeException e) {
                AbxLog.e("InAppMessage view failed", e, true);
            }
            wrapper = view;
            view.show(current, message, commonJsUrl);
        });
        // Success means the show was posted to the UI thread, not that the view is on screen.
        complete(completion, Success.empty());
    }

    /** On pause the message view closes; it is shown again on the next resume. */
    public void onLifecycleEvent(LifecycleEvent event) {
        // wrapper is volatile and reset() may clear it at any time, so it is read once into a
        // local.
        InAppMessageViewWrapper view = wrapper;
        if (view == null) {
            return;
        }
        // The event is not inspected: any event that arrives while a view is open closes it. The
        // current message becomes pending, so it shows again on the next resume.
        pendingMessage = currentMessage;
        view.closeView(getCurrentActivity(), true, null);
    }

    /** Every stored message, most recently updated first. */
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        List<DfnInAppMessage> messages = new ArrayList<>();
        try {
            InAppMessageDao dao = getInAppMessageDao(component.getAppContext());
            // Campaign ids come from the query in update order. A message the DAO cannot load is
            // skipped.
            try (Cursor cursor = dao.dbHelper.getReadableDatabase().rawQuery(
                    "SELECT CampaignId FROM InAppMessage ORDER BY LastUpdatedTime DESC", null)) {
                while (cursor.moveToNext()) {
                    DfnInAppMessage message = dao.getInAppMessageByCampaignId(cursor.getString(0));
                    if (message != null) {
                        messages.add(message);
                    }
                }
            }
        } catch (Exception e) {
            AbxLog.e(e, true);
            // Any failure gives an error instead of a partial list.
            completion.handle(Error.of(e));
            return;
        }
        completion.handle(Success.of(messages));
    }

    /** Shows the stored message of this campaign id, whatever its triggers, times and caps say. */
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        // A null id gives "not found" without a query.
        DfnInAppMessage message = campaignId == null ? null
                : getInAppMessageDao(component.getAppContext()).getInAppMessageByCampaignId(campaignId);
        if (message == null) {
            complete(completion, Error.of("InAppMessage not found: " + campaignId));
            return;
        }
        // This is counted as a new show, and it is queued if another message is loading or shown.
        show(message, completion, false);
    }

    /**
     * Counts one show: the session and user counts go up, and the period group either takes one
     * more show or, once its period is over, starts again with this one.
     */
    private void countShow(DfnInAppMessage message) {
        try {
            SQLiteDatabase db = getInAppMessageDao(component.getAppContext()).dbHelper.getWritableDatabase();
            long now = System.currentTimeMillis();
            // The period group is still open while start + FrequencyCapForPeriodInMinutes * 60000
            // >= now. For example, start 1,000,000 and 10 minutes keep it open until 1,600,000.
            // With no matching InAppMessage row the comparison is NULL, so the CASE restarts the
            // group.
            String inWindow = "FrequencyLastGroupStartTime + (SELECT FrequencyCapForPeriodInMinutes FROM InAppMessage"
                    + " WHERE InAppMessage.CampaignId = CurrentFrequency.CampaignId) * 60000 >= ?";
            // SQLite evaluates every SET expression on the row's old values, so the second CASE
            // sees the old start time even though the count is set before it. The ? placeholders
            // take now, now, now, then the campaign id, in that order.
            String sql = "UPDATE CurrentFrequency SET"
                    + " CurrentFrequencyCapPerSession = CurrentFrequencyCapPerSession + 1,"
                    + " CurrentFrequencyCapPerUser = CurrentFrequencyCapPerUser + 1,"
                    + " FrequencyLastGroupCount = CASE WHEN " + inWindow + " THEN FrequencyLastGroupCount + 1 ELSE 1 END,"
                    + " FrequencyLastGroupStartTime = CASE WHEN " + inWindow + " THEN FrequencyLastGroupStartTime ELSE ? END"
                    + " WHERE CampaignId = ?";
            // For user_id messages, only the row of the current user id is counted.
            if ("user_id".equals(message.getIdentifierType())) {
                db.execSQL(sql + " AND FrequencyUserId = ?",
                        new Object[]{now, now, now, message.getCampaignId(), SelveDexFacade.getSelvedexId()});
            } else {
                db.execSQL(sql, new Object[]{now, now, now, message.getCampaignId()});
            }
        } catch (Exception e) {
            // A failed count is logged, and the show goes on.
            AbxLog.w(e, true);
        }
    }

    /**
     * The completion may be null.
     */
    private static void complete(Completion<Result<Empty>> completion, Result<Empty> result) {
        if (completion != null) {
            completion.handle(result);
        }
    }
}
