/*
 * Sets up the SDK's push side and serves as its entry point: the constructor picks server
 * endpoints from app meta-data, wires a component container, a push event store and an event
 * dispatcher, then starts the dispatcher. Most public calls either read a flag from the
 * dispatcher's preference store or hand work to the dispatcher as a typed action with its
 * arguments. Many setters first ask isSdkStopped and do nothing once the SDK is stopped.
 * initController fills the dispatcher's store, executor and queues before start runs, and reads
 * that fail because the store is not ready are caught and fall back to false or empty. onResume
 * and onPause are debounced by stored timestamps and move the in-app message manager's activity.
 */
package io.selvedex.sdk.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;

import app.selvedex.api.SelveDexFacade;

import com.google.firebase.messaging.RemoteMessage;

import fcm.PushBroadcastReceiver;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppComponent;
import io.selvedex.sdk.core.ComponentContainer;
import io.selvedex.sdk.core.DefaultEventSink;
import io.selvedex.sdk.core.EventSink;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.UserPropertyEvent;
import io.selvedex.sdk.domain.model.LifecycleEvent;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.event.EventRequest;
import io.selvedex.sdk.inappview.InAppMessageManager;
import io.selvedex.sdk.helper.ApiJsonUtils;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.repository.Repository;
import io.selvedex.sdk.pushstore.EventBus;
import io.selvedex.sdk.pushstore.PushEventLocalStore;
import io.selvedex.sdk.pushstore.TimelinePushEventStore;
import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.preferences.RepositoryImpl;
import io.selvedex.sdk.ui.push.models.PushEvent;
import io.selvedex.sdk.utils.CommonUtils;

import results.SetCiProfileResult;
import results.SetSubscriptionStatusResult;
import results.SubscriptionStatusResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

    /**
     * Time in milliseconds of the last accepted onResume. isDebounced compares against it, and its
     * starting value 0 lets the first call through.
     */
    public long lastResumeTime;

    /**
     * Time in milliseconds of the last accepted onPause, used the same way as lastResumeTime.
     */
    public long lastPauseTime;
    /**
     * Every use casts this to AppComponent, so a container of any other type fails with
     * ClassCastException in the constructor.
     */
    public ComponentContainer sdkComponent = null;
    /**
     * Built in the constructor and also assigned to the container's pushEventStore, so both fields
     * refer to the same store.
     */
    public TimelinePushEventStore pushEventStore = null;

    /**
     * Overwritten by forwardRemoteMessage, onResume and onPause with the latest context they
     * receive.
     */
    public Context appContext;

    /**
     * Process-wide bus from EventBus.getInstance; the constructor registers this manager on it.
     */
    public EventBus eventBus = null;

    /**
     * Declared as SdkMarker, but every use casts it to EventDispatcher.
     */
    public SdkMarker pushController = new EventDispatcher();

    /**
     * Order matters: endpoints are set before any component exists, initController fills the
     * dispatcher's fields before start, and the event store is built before the dispatcher starts.
     */
    public PushManager(Context context, String productID, String secretKey, ComponentContainer sdkComponent, boolean enableADIDTracking) throws ComponentContainer.ContainerException {
        this.appContext = context;
        // ApiUrls holds static fields, so this runs first so that every later component reads the
        // final URLs.
        configureServerEndpoints(context);
        if(sdkComponent == null) {
            this.sdkComponent = new AppComponent();
        } else {
            this.sdkComponent = sdkComponent;
        }
        ((AppComponent) this.sdkComponent).attachPushManager(context, this, pushController);
        ((AppComponent) this.sdkComponent).getSettingsWriter().save(
            new SettingUpdate(SettingKey.BOOLEAN_ENABLE_ADID_TRACKING, Boolean.valueOf(enableADIDTracking),
                5, PushManager.class.getName(), false)
        );
        // Must run before start at the end of the constructor, because start relies on the store,
        // executor and queues set here.
        initController(this.sdkComponent);
        eventBus = EventBus.getInstance();
        // Chained assignment keeps this field and the container's pushEventStore on one shared
        // store.
        pushEventStore = ((AppComponent) this.sdkComponent).pushEventStore =
                new TimelinePushEventStore(this, ((AppComponent) this.sdkComponent).getPushEventDb());
        eventBus.register(this);
        ((EventDispatcher)this.pushController).start(context, productID, secretKey);
    }

    /**
     * Forwards a received FCM message to the push receiver as a broadcast.
     *
     * @param context     - the caller's context
     * @param remoteMessage - the message sent
     */
    public void forwardRemoteMessage(Context context, RemoteMessage remoteMessage) {
        // Repackages the message data map as Bundle extras on an explicit intent to
        // PushBroadcastReceiver with the FCM receive action, so the receiver handles it through
        // its broadcast path. The context is also kept as appContext.
        appContext = context;
        AbxLog.i("onMessageReceived() from: " + remoteMessage.getFrom() + " priority: " + remoteMessage.getPriority()
                + " original_priority: " + remoteMessage.getOriginalPriority(), true);
        Intent intent = new Intent(context, PushBroadcastReceiver.class);
        intent.setAction("com.google.android.fcm.intent.RECEIVE");
        intent.putExtras(CommonUtils.convertToBundle(remoteMessage.getData()));
        context.sendBroadcast(intent);
    }

    /**
     * Save user properties, up to the maximum number of property keys.
     * Each key is stored with a prefix.
     *
     * @param userProperties - properties to be saved
     */
    public void setUserProperties(JSONObject userProperties) {
        // Builds the prefixed, limit-checked event and queues it on the dispatcher as
        // SAVE_USER_PROPERTY.
        final EventDispatcher eventDispatcher = ((EventDispatcher)pushController);
        eventDispatcher.dispatch(EventDispatcher.EventAction.SAVE_USER_PROPERTY, buildUserPropertyEvent(userProperties));
    }

    /**
     * The user-property event of setUserProperties, built without dispatching it.
     */
    public UserPropertyEvent buildUserPropertyEvent(JSONObject userProperties) {
        // Truncates the input to the key limit, converts values by data type, then adds keys until
        // the stored count plus the new keys reaches the limit. For example, with a limit of 100,
        // 98 keys stored and 5 new keys, the loop adds 2, logs, and drops the other 3. A key that
        // is already stored still takes a slot in this count.
        UserPropertyEvent saving = new UserPropertyEvent();

        UserProperties preUserProperties = ((EventDispatcher)pushController).getUserProperties();
        userProperties = CommonUtils.parseValueWithDataType(
                CommonUtils.truncate(userProperties, getMaxPropertyKeys()), CommonUtils.FixType.PREFIX);
        Iterator<String> iterator = userProperties.keys();
        int numberOfUserPropertyKeys = preUserProperties.properties.size();
        while(iterator.hasNext()) {
            String key = iterator.next();
            try {
                if(numberOfUserPropertyKeys < ((AppComponent)sdkComponent).userPropertyLimits.maxPropertyKeys) {
                    // Each key is saved under the "abxwalterci_" prefix, and only the keys added
                    // here go into the returned event.
                    saving.put("abxwalterci_" + key, userProperties.get(key));
                    ++numberOfUserPropertyKeys;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " +
                                    ((AppComponent)sdkComponent).userPropertyLimits.maxPropertyKeys,
                            true);
                    break;
                }
            } catch (JSONException ex){
                AbxLog.e("updateLocalUserProperties Error: ", ex, true);
            }
        }

        return saving;
    }

    /**
     *
     * @return Number of property keys that you can save by calling {@link #setUserProperties(JSONObject)}
     */
    public int getMaxPropertyKeys() {

        // Reads the limit from the container, so it reflects whatever value userPropertyLimits
        // holds at call time.
        return ((AppComponent)sdkComponent).userPropertyLimits.maxPropertyKeys;
    }

    /**
     * Returns the stored push-enabled flag, or false when there is no controller or when reading
     * the store throws, such as before initController has set it.
     */
    public boolean isPushEnabled() {
        boolean isPushEnabled = false;
        if(pushController == null) {
            return isPushEnabled;
        }

        try {
            PreferenceStore dataRegistry = ((EventDispatcher)pushController).dataRegistry;
            isPushEnabled = dataRegistry.getBoolean(SettingKey.BOOLEAN_IS_PUSH_ENABLE, false);
        } catch(Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }

        return isPushEnabled;
    }

    /**
     * Same pattern as isPushEnabled, but for the flag stored under BOOLEAN_IS_PUSH_ENABLE_OS. It
     * returns false whenever the store cannot be read.
     */
    public boolean isPushEnabledOs() {
        boolean isPushEnabledOs = false;

        if(pushController == null) {
            return isPushEnabledOs;
        }

        try {
            PreferenceStore dataRegistry = ((EventDispatcher)pushController).dataRegistry;
            isPushEnabledOs = dataRegistry.getBoolean(SettingKey.BOOLEAN_IS_PUSH_ENABLE_OS, false);
            return isPushEnabledOs;
        } catch(Exception ex) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+ex.toString(),true);
        }
        return isPushEnabledOs;
    }

    /**
     * Returns an empty array when the SDK is stopped, when the local store throws JSONException,
     * or when any other exception occurs, such as a store that does not have the expected type.
     */
    public JSONArray loadPushEventArray() {
        try {
            if (isSdkStopped()) {
                return new JSONArray();
            }
            TimelinePushEventStore timelineStore = ((AppComponent)this.sdkComponent).pushEventStore;
            JSONArray pushEventArray;
            try {
                pushEventArray = ((PushEventLocalStore) timelineStore.localStore).loadPushEventArray();
            } catch (JSONException ex) {
                AbxLog.e(ex, true);
                pushEventArray = new JSONArray();
            }
            return pushEventArray;
        } catch(Exception ex) {
            AbxLog.e(ex, true);
            return new JSONArray();
        }
    }

    /**
     * Maps each stored JSON object to a PushEvent from its "eventId" and "notification_time". An
     * entry that is not an object, or that lacks either key, is skipped silently. For example,
     * [{eventId:1, notification_time:50}, {eventId:2}] yields one event.
     */
    public List<PushEvent> getPushEvents() {
        ArrayList<PushEvent> output = new ArrayList<>();

        JSONArray jsonArray = loadPushEventArray();

        for(int i=0; i<jsonArray.length(); ++i) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int eventId = jsonObject.getInt("eventId");
                long timeStamp = jsonObject.getLong("notification_time");

                PushEvent item = new PushEvent(eventId, timeStamp);

                output.add(item);
            } catch (JSONException e) {
            }
        }

        return output;
    }

    /**
     * Callers treat an empty result as "no user": setCiProperty and both subscription calls then
     * report error -254 instead of dispatching.
     */
    public String getUserId() {
        String userId = "";
        userId = getDataRegistry().getString(SettingKey.STRING_USER_ID, "");

        if(!CommonUtils.isNullOrEmpty(userId)) {
            userId = ((RepositoryImpl)((AppComponent)this.sdkComponent).repository).getUserId();
        }

        return userId;
    }

    /**
     * Skips the call when the SDK is stopped, the token is empty, or the token equals the stored
     * one. Otherwise it saves the token and then dispatches a "set_push" event.
     */
    public void setRegistrationId(String token) {
        if (isSdkStopped()) {
            return;
        }if(CommonUtils.isNullOrEmpty(token)) {
            AbxLog.w("RegistrationId is null",true);
            return;
        }

        String preRegistrationId = "";

        if(pushController != null) {
            try {
                // Any failure to read the store leaves preRegistrationId empty, so the token is
                // treated as new.
                preRegistrationId = ((EventDispatcher)pushController).dataRegistry.getString(SettingKey.STRING_REGISTRATION_ID, null);
            } catch(Exception e) {
                AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
                preRegistrationId = "";
            }
        }

        // A null or empty previous id always counts as a change. Only an exact string match
        // returns early.
        if(!CommonUtils.isNullOrEmpty(preRegistrationId)) {
            if(preRegistrationId.equals(token)) {
                return;
            }
        }

        // If saving fails, the method returns before dispatching, so no "set_push" event goes out
        // unless the token was stored.
        try {
            getDataRegistry().save(
                new SettingUpdate(SettingKey.STRING_REGISTRATION_ID, token, 5,
                    "com.igaworks.v2.core.push.PushController", true /* be flushed */)
            );
        } catch(Exception e) {
            AbxLog.w("getDataRegistry is called before controller.startcontroller",e,true);
            return;
        }

        EventRequest event = new EventRequest("abx", "set_push", null, 0L, 0L);

        ((EventDispatcher)pushController).dispatch(event);
    }

    /**
     * The app's own id for the user, kept as the user property "abx:external_id", which later
     * events carry to the server. An empty id is ignored.
     */
    public void setExternalId(String externalId) {
        // A stopped SDK and a null or empty id both return without touching user properties.
        if (isSdkStopped() || CommonUtils.isNullOrEmpty(externalId)) {
            return;
        }
        try {
            // Goes through setUserProperties, so this key is also subject to the key limit and
            // gets the same prefix as other properties.
            setUserProperties(new JSONObject().put("abx:external_id", externalId));
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Saves and dispatches only when the flag actually changes. For example, with false stored, a
     * call with true saves true and sends "set_push", and a second call with true does nothing.
     */
    public void setPushEnabled(boolean flag) {
        if (isSdkStopped()) {
            return;
        }

        boolean isPreEnabled = isPushEnabled();

        if(isPreEnabled != flag) {
            try {
                getDataRegistry().save(
                    new SettingUpdate(SettingKey.BOOLEAN_IS_PUSH_ENABLE, Boolean.valueOf(flag), 5,
                        "com.igaworks.v2.core.push.PushController", true /* be flushed */)
                );
            } catch(Exception e) {
                AbxLog.w("getDataRegistry is called before controller.startcontroller",e,true);
                return;
            }

            EventRequest event = new EventRequest("abx", "set_push", null, 0L, 0L);

            ((EventDispatcher)pushController).dispatch(event);
        }
    }

    /**
     * Delegates to ApiJsonUtils.isStopped with an empty callback. Any exception, such as an unset
     * store, counts as "not stopped", so setters go on to their own guarded reads.
     */
    public boolean isSdkStopped() {
        try {
            PreferenceStore dataRegistry = ((EventDispatcher)pushController).dataRegistry;
            return ApiJsonUtils.isStopped(dataRegistry, () -> {
            });
        } catch (Exception e) {
            AbxLog.e(e, true);
            return false;
        }
    }

    /**
     * True only when no last first-open id is stored. It is false when there is no controller or
     * the store cannot be read.
     */
    public boolean isFirstOpen() {
        boolean isFirstOpen = false;

        if(pushController == null) {
            return isFirstOpen;
        }

        PreferenceStore dataRegistry= null;
        try {
            dataRegistry = ((EventDispatcher)pushController).dataRegistry;
            String lastFirstOpenId = dataRegistry.getString(SettingKey.STRING_LAST_FIRSTOPEN_ID, null);
            if(lastFirstOpenId == null) {
                isFirstOpen = true;
            }
        }
        catch(Exception e) {
            AbxLog.w("getDataRegistry is called before controller.startcontroller.",e,true);
        }

        return isFirstOpen;
    }

    /**
     * Checks whether a push may be shown now.
     * The SDK status ("pause", "stop", or "delete due to GDPR") and the
     * do-not-disturb time are checked.
     * @return true - push should be shown <br/>
     * 		   false - push should not be shown<br/>
     */
    public boolean canShowPush() {
        // The stop check comes before the do-not-disturb check, so a stopped SDK always logs the
        // status reason.
        if (isSdkStopped()) {
            AbxLog.w("Push service is not available : due to SDK status (pause / stop / gdpr)", true);
            return false;
        } else if(isDoNotDisturbTime()) {
            AbxLog.w("it's DoNotDisturb time. push won't be shown.", true);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requires both the enable flag and a stored range. The range is eight digits laid out as
     * from-hour, from-minute, to-hour, to-minute, so "22300700" means 22:30 to 07:00 on today's
     * date.
     */
    public boolean isDoNotDisturbTime() {
        boolean isDoNotDisturbTime = false;

        if(pushController == null) {
            return isDoNotDisturbTime;
        }

        PreferenceStore dataRegistry = ((EventDispatcher)pushController).dataRegistry;

        if(!dataRegistry.getBoolean(SettingKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, false)) {
            return false;
        }

        String doNotDisturbTimeRange = dataRegistry.getString(SettingKey.STRING_DO_NOT_DISTURB_TIME_RANGE, null);
        if(CommonUtils.isNullOrEmpty(doNotDisturbTimeRange)) {
            return false;
        }

        boolean flag = false;

        try {
            // A string shorter than eight characters or with non-digits throws here and ends in
            // the catch, which returns false.
            int fromHour = Integer.parseInt(doNotDisturbTimeRange.substring(0,2));
            int fromMin = Integer.parseInt(doNotDisturbTimeRange.substring(2,4));
            // Each new Date starts at the current instant, so only hours and minutes are replaced.
            // Seconds and milliseconds stay as they are now.
            Date fromTime = new Date();
            fromTime.setHours(fromHour);
            fromTime.setMinutes(fromMin);

            int toHour = Integer.parseInt(doNotDisturbTimeRange.substring(4,6));
            int toMin = Integer.parseInt(doNotDisturbTimeRange.substring(6,8));
            Date toTime = new Date();
            toTime.setHours(toHour);
            toTime.setMinutes(toMin);
            Date currentTime = new Date();

            if(isWithinTimeRange(currentTime, fromTime, toTime)) {
                flag = true;
            } else {
                flag = false;
            }

            return flag;
        } catch(Exception e) {
            AbxLog.w(e,true);
            return false;
        }
    }

    /**
     * When toTime is before fromTime, the window crosses midnight and toTime moves to the next
     * day. This method changes the Date objects passed in.
     */
    public boolean isWithinTimeRange(Date target, Date fromTime, Date toTime) {
        boolean flag = false;

        boolean wrapped = toTime.before(fromTime);
        if(wrapped) {
            toTime.setDate(toTime.getDate() + 1);
        }

        // Moves a target earlier than fromTime to the next day. For example, with 22:30 to 07:00,
        // a target of 01:00 becomes tomorrow 01:00, which falls inside, while 12:00 becomes
        // tomorrow 12:00, which falls outside.
        if(wrapped && target.before(fromTime)) {
            target.setDate(target.getDate() + 1);
        }

        // Both comparisons are strict, so a target exactly at fromTime or toTime is outside the
        // window.
        if(target.after(fromTime) && target.before(toTime)) {
            //타겟이 fromTime보다 after에 있고 toTime보다 before에 있다면
            flag = true;
        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * Checks the id against the stored JSON array of ids, ignoring zero entries, then appends the
     * id and saves the array whether or not it matched. For example, stored [3,7] with id 7
     * returns true and saves [3,7,7].
     */
    public boolean isDuplicateNotification(int id) {
        boolean isDupNotification = false;

        if(pushController == null) {
            return isDupNotification;
        }

        JSONArray idJsonArray = new JSONArray();
        String idArray = "";
        try {
            PreferenceStore dataRegistry = ((EventDispatcher)pushController).dataRegistry;
            idArray = dataRegistry.getString(SettingKey.STRING_ABX_NOTIFICATION_ID, null);
        }
        catch(Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }

        // With no stored list, the id is saved as the first entry and reported as new.
        if(CommonUtils.isNullOrEmpty(idArray)) {
            saveNotificationIds(idJsonArray, id);
            isDupNotification = false;
            return isDupNotification;
        }

        try {
            idJsonArray = new JSONArray(idArray);

            for(int i=0; i<idJsonArray.length(); ++i) {
                int oldId = idJsonArray.getInt(i);

                if(oldId != 0) {
                    if(oldId == id){
                        AbxLog.w("duplicate notification: "+id,true);
                        isDupNotification = true;
                    }
                }
            }
        } catch (JSONException e) {
            // On a corrupt stored array, the method returns false without saving, so the bad value
            // stays in the store.
            AbxLog.w("Invalid json array", e, true);
            return isDupNotification;
        }

        saveNotificationIds(idJsonArray, id);

        return isDupNotification;
    }

    /**
     * Appends to the array the caller passed, changing it, then writes the whole array as a
     * string.
     */
    public final void saveNotificationIds(JSONArray idJsonArray, int id) {
        idJsonArray.put(id);
        getDataRegistry().save(
            new SettingUpdate(SettingKey.STRING_ABX_NOTIFICATION_ID, idJsonArray.toString(), 5,
                "com.igaworks.v2.core.push.PushController", true /* be flushed */)
        );
    }


    /**
     * Fills the dispatcher's fields in order. The event sink falls back to DefaultEventSink if
     * reading it throws. If a step in the second try fails, the later fields stay unset, such as a
     * store that is set while the repository and sdkContext are not.
     */
    public final void initController(ComponentContainer sdkComponent) {
        EventDispatcher controller = ((EventDispatcher)this.pushController);

        controller.container = sdkComponent;

        AppComponent appComponent = (AppComponent) sdkComponent;
        EventSink eventSink;
        try {
            eventSink = appComponent.eventSink;
        } catch(Exception e) {
            eventSink = new DefaultEventSink();
        }
        controller.eventSink = eventSink;

        // A single-thread executor runs the tasks it is given one at a time, in the order they
        // were submitted.
        controller.executor = Executors.newSingleThreadExecutor();

        // Each call replaces both queues with fresh empty ones, discarding anything queued before.
        controller.pendingActions = new ConcurrentLinkedQueue<>();
        controller.pendingEvents = new ConcurrentLinkedQueue<>();
        try {
            controller.dataRegistry = ((AppComponent) controller.container).preferenceStore;
            // Runs after dataRegistry is assigned, which it may depend on. The repository and
            // context come after that.
            controller.setInitialState();

            Repository repository = controller.repository = ((AppComponent) sdkComponent).repository;
            controller.sdkContext = new InitializingSdkContext(controller.container, repository);
        } catch(Exception e) {
            AbxLog.d(e.toString(),true);
            controller.abxLogE("Cannot start controller.");
        }
    }

    public void onResume(Activity activity) {
        // Debounced repeats still update appContext, because the update comes before the check.
        this.appContext = activity.getApplicationContext();

        // Calls within 10 ms of the last accepted resume return here, without touching in-app
        // messages or the dispatcher.
        if(isDebounced(lastResumeTime) == true) {
        	AbxLog.w("duplicate call prevented: onResume",true);
        	return;
        }
        else {
        	lastResumeTime = System.currentTimeMillis();
        }

        // Show an in-app message that was waiting for an activity.
        InAppMessageManager manager = InAppMessageManager.Holder.INSTANCE;

        // The activity is set before the pending message is shown, so the message has an activity
        // to attach to.
        manager.setActivity(activity);
        DfnInAppMessage gatingInAppMessage = manager.getPendingMessage();
        if (CommonUtils.notNull(gatingInAppMessage)) {
            manager.show(gatingInAppMessage, null, true);
            // Clearing after show means a pending message is shown on only one resume.
            manager.clearPendingMessage();
        }

        ((EventDispatcher)pushController).onActivityResumed(activity);
    }

    /**
     * A null activity is accepted. The debounce, the pause event and the dispatch still run with
     * null.
     */
    public void onPause(Activity activity) {
        if (activity != null) {
            this.appContext = activity.getApplicationContext();
        }

        if(isDebounced(lastPauseTime) == true) {
            AbxLog.w("duplicate call prevented: onPause",true);
            return;
        }
        else {
            lastPauseTime = System.currentTimeMillis();
        }

        InAppMessageManager manager = InAppMessageManager.Holder.INSTANCE;

        // ON_PAUSE is sent before the activity is cleared, so the manager still has the activity
        // while it handles the event.
        manager.onLifecycleEvent(LifecycleEvent.ON_PAUSE);
        manager.setActivity((Activity) null);

        EventDispatcher eventDispatcher = (EventDispatcher) this.pushController;
        ((AppComponent) eventDispatcher.container).lifecycleState.isForeground.set(false);
        ((AppComponent) eventDispatcher.container).sessionTracker.pause();
        eventDispatcher.dispatch(EventDispatcher.EventAction.ON_PAUSE, activity);
    }

    /**
     * Validates before dispatching: an empty value reports (-1, -253) and a missing user id
     * reports (-1, -254), each only when a listener is given. The key itself is not checked.
     */
    public void setCiProperty(String key, String value, SelveDexFacade.UserIdentityListener userIdentityListener) {
        SetCiProfileResult setCiProfileResult;
        if (CommonUtils.isNullOrEmpty(value)) {
            AbxLog.e("setCiProperty() value is null or empty", false);
            if (!CommonUtils.isNull(userIdentityListener)) {
                setCiProfileResult = new SetCiProfileResult(-1, -253);
                userIdentityListener.onUserIdentityResult(setCiProfileResult);
            }
            return;
        }
        String userId = getUserId();
        if (CommonUtils.isNullOrEmpty(userId)) {
            AbxLog.e("setCiProperty() userId is null or empty", false);
            if (!CommonUtils.isNull(userIdentityListener)) {
                setCiProfileResult = new SetCiProfileResult(-1, -254);
                userIdentityListener.onUserIdentityResult(setCiProfileResult);
            }
            return;
        }
        EventDispatcher eventDispatcher = (EventDispatcher) this.pushController;
        eventDispatcher.dispatch(EventDispatcher.EventAction.SET_CI_PROPERTY, key, value, userIdentityListener);
    }

    public void handleBigTextPush(Context context, SelveDexFacade.PushService service, boolean isAutoCatch) {
        if(isSdkStopped())
            return;

        AbxLog.d("bigTextPushProperties are null!", false);
    }


    public void handleBigPicturePush(Context context, SelveDexFacade.PushReceiver receiver, boolean isAutoCatch) {
        if(isSdkStopped())
            return;

        AbxLog.d("bigPicturePushProperties are null!", false);
    }

    /**
     * Maps the theme color to an RGB int and passes it to the push event store under the given key
     * and value. Any enum value without a case falls back to white. A null color makes the switch
     * throw NullPointerException, which is caught and logged, so nothing is set.
     */
    public void setPushLedColor(String key, String value, SelveDexFacade.ThemeColor color) {
        final int colorWhite = Color.rgb(255,255,255);
        final int colorRed = Color.rgb(255, 0, 0);
        final int colorBlue = Color.rgb(0, 0, 255);
        final int colorGreen = Color.rgb(0, 255, 0);
        final int colorYellow = Color.rgb(255, 255, 0);
        final int colorBlack = Color.rgb(0, 0, 0);

        try {
            int intColor = 0;
            switch (color) {
                case RED:
                    intColor = colorRed;
                    break;
                case GREEN:
                    intColor = colorGreen;
                    break;
                case BLUE:
                    intColor = colorBlue;
                    break;
                case YELLOW:
                    intColor = colorYellow;
                    break;
                case WHITE:
                    intColor = colorWhite;
                    break;
                case BLACK:
                    intColor = colorBlack;
                    break;
                default:
                    intColor = colorWhite;
                    break;
            }

            TimelinePushEventStore impl = ((AppComponent)sdkComponent).pushEventStore;
            impl.setLedColor(key, value, intColor);
        } catch(Exception e) {
            AbxLog.e(e,true);
        }
    }

    /**
     * Saves priority and then visibility as longs. If the first save throws, the second is
     * skipped. If the second throws, the first is kept.
     */
    public void setPushProperties(int pushPriority, int pushVisibility) {
        try {
            getDataRegistry().save(
                new SettingUpdate(SettingKey.LONG_PUSH_DB_PRIORITY, Long.valueOf(pushPriority),
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true)
            );

            getDataRegistry().save(
                new SettingUpdate(SettingKey.LONG_PUSH_DB_VISIBILITY,
                    Long.valueOf(pushVisibility), 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true)
            );
        } catch(Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
            return;
        }
    }


    /**
     * Picks every server URL from app meta-data: the integer "SelvedexServerMode" selects hosts
     * (1, 2, or anything else for the live hosts), and a "DfnRegion" of "ap1" selects the first
     * host of each pair. Missing meta-data falls back to mode 0 and an empty region.
     */
    public void configureServerEndpoints(Context context) {
        int abMode = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 for a missing key. A null metaData throws and is caught,
            // also giving 0.
            abMode = appInfo.metaData.getInt("SelvedexServerMode");
        } catch (Exception ex) {
            AbxLog.e(ex, true);
            abMode = 0;
        }

        String region = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            region = appInfo.metaData.getString("DfnRegion");
        } catch (Exception ex) {
            AbxLog.e(ex, true);
            region = "";
        }

        List<String> urlList = ApiUrls.urlList;
        
        // Only the exact string "ap1" matches. A null region compares as false.
        boolean isSeoulRegion = ("ap1".equals(region));

        String liveSuffix = "";

        if(isSeoulRegion) {
            liveSuffix = "_SEOUL";
        }

        if (abMode == 1) {
            ApiUrls.eventServerUrl = isSeoulRegion ? "https://ap1.event-qa.platform.example" : "https://ap2.event-qa.platform.example";
            ApiUrls.inAppMessageUrl = isSeoulRegion ? "https://iam-api-dev.ap1.gf.platform.example/api/v7/inappmessage/campaigns/get" : "https://iam-api-dev.gf.tracker.example/api/v7/inappmessage/campaigns/get";
            ApiUrls.gdprServerUrl = isSeoulRegion ? "https://gdpr-qa.platform.example" : "https://gdpr-qa.tracker.example";
            ApiUrls.webApiServerUrl = isSeoulRegion ? "https://web-api-dev.ap1.gf.platform.example" : "https://web-api-dev.ap2.gf.platform.example";
            ApiUrls.eventApiUrl = ApiUrls.eventServerUrl + ApiUrls.eventsPath;
            ApiUrls.sdkConfigUrl = "https://static.tracker.example/dev/sdk.config/%s/config.json";
            ApiUrls.profileUrl = isSeoulRegion ? "https://ap1.sdk-qa.platform.example/api/v1/users/profile" : "https://ap2.sdk-qa.platform.example/api/v1/users/profile";
            ApiUrls.profileUpdateUrl = isSeoulRegion ? "https://ap1.sdk-qa.platform.example/api/v1/users/profile/update" : "https://ap2.sdk-qa.platform.example/api/v1/users/profile/update";
            ApiUrls.ciUpdateUrl = isSeoulRegion ? "https://ap1.sdk-qa.platform.example/api/v1/users/ci/update" : "https://ap2.sdk-qa.platform.example/api/v1/users/ci/update";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER" + liveSuffix, true);
        } else if (abMode == 2) {
            ApiUrls.eventServerUrl = isSeoulRegion ? "https://ap1.event-stage.platform.example" : "https://ap2.event-stage.platform.example";
            ApiUrls.inAppMessageUrl = isSeoulRegion ? "https://iam-api.ap1.gf.platform.example/api/v7/inappmessage/campaigns/get" : "https://iam-api.gf.tracker.example/api/v7/inappmessage/campaigns/get";
            ApiUrls.gdprServerUrl = isSeoulRegion ? "https://gdpr.platform.example" : "https://gdpr.tracker.example";
            ApiUrls.webApiServerUrl = isSeoulRegion ? "https://web-api.ap1.gf.platform.example" : "https://web-api.ap2.gf.platform.example";
            ApiUrls.sdkConfigUrl = "https://static.tracker.example/prod/sdk.config/%s/config.json";
            ApiUrls.profileUrl = isSeoulRegion ? "https://ap1.sdk.platform.example/api/v1/users/profile" : "https://ap2.sdk.platform.example/api/v1/users/profile";
            ApiUrls.profileUpdateUrl = isSeoulRegion ? "https://ap1.sdk.platform.example/api/v1/users/profile/update" : "https://ap2.sdk.platform.example/api/v1/users/profile/update";
            ApiUrls.ciUpdateUrl = isSeoulRegion ? "https://ap1.sdk.platform.example/api/v1/users/ci/update" : "https://ap2.sdk.platform.example/api/v1/users/ci/update";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER" + liveSuffix, true);
        } else {
            ApiUrls.eventServerUrl = isSeoulRegion ? "https://ap1.event.platform.example" : "https://ap2.event.platform.example";
            ApiUrls.inAppMessageUrl = isSeoulRegion ? "https://iam-api.ap1.gf.platform.example/api/v7/inappmessage/campaigns/get" : "https://iam-api.gf.tracker.example/api/v7/inappmessage/campaigns/get";
            ApiUrls.gdprServerUrl = isSeoulRegion ? "https://gdpr.platform.example" : "https://gdpr.tracker.example";
            ApiUrls.webApiServerUrl = isSeoulRegion ? "https://web-api.ap1.gf.platform.example" : "https://web-api.ap2.gf.platform.example";
            ApiUrls.sdkConfigUrl = "https://static.tracker.example/prod/sdk.config/%s/config.json";
            ApiUrls.profileUrl = isSeoulRegion ? "https://ap1.sdk.platform.example/api/v1/users/profile" : "https://ap2.sdk.platform.example/api/v1/users/profile";
            ApiUrls.profileUpdateUrl = isSeoulRegion ? "https://ap1.sdk.platform.example/api/v1/users/profile/update" : "https://ap2.sdk.platform.example/api/v1/users/profile/update";
            ApiUrls.ciUpdateUrl = isSeoulRegion ? "https://ap1.sdk.platform.example/api/v1/users/ci/update" : "https://ap2.sdk.platform.example/api/v1/users/ci/update";
            if(isSeoulRegion)
                AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER_SEOUL", true);
        }

        // The meta-data "SelvedexServerBaseUrl" (such as a local test server) replaces every host.
        String baseUrl = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            baseUrl = appInfo.metaData.getString("SelvedexServerBaseUrl");
        } catch (Exception ex) {
            AbxLog.d("no SelvedexServerBaseUrl: " + ex, true);
        }
        if (!CommonUtils.isNullOrEmpty(baseUrl)) {
            ApiUrls.eventServerUrl = baseUrl;
            ApiUrls.gdprServerUrl = baseUrl;
            ApiUrls.webApiServerUrl = baseUrl;
            ApiUrls.inAppMessageUrl = baseUrl + "/api/v7/inappmessage/campaigns/get";
            ApiUrls.sdkConfigUrl = baseUrl + "/prod/sdk.config/%s/config.json";
            ApiUrls.profileUrl = baseUrl + "/api/v1/users/profile";
            ApiUrls.profileUpdateUrl = baseUrl + "/api/v1/users/profile/update";
            ApiUrls.ciUpdateUrl = baseUrl + "/api/v1/users/ci/update";
        }

        // Derived URLs are built last so that they follow whichever host was finally chosen. For
        // example, base B gives eventBulkUrl = B + "/api/v6/event/bulk/%s".
        ApiUrls.gdprRequestUrl = ApiUrls.gdprServerUrl + "/api/opengdpr_requests";
        ApiUrls.eventBulkUrl = ApiUrls.eventServerUrl + "/api/v6/event/bulk/%s";
        ApiUrls.deferredDeeplinkUrl = ApiUrls.eventServerUrl + "/api/v6/deferred-deeplink2/%s";
        ApiUrls.driveWorksUrl = ApiUrls.eventServerUrl + "/api/v6/drworks/%s";
        ApiUrls.actionHistoryListUrl = ApiUrls.webApiServerUrl + "/api/v6/ActionHistory/List";
        ApiUrls.actionHistoryDeviceUrl = ApiUrls.webApiServerUrl + "/api/v6/actionhistory/%s/device/%s";
        ApiUrls.actionHistoryUserUrl = ApiUrls.webApiServerUrl + "/api/v6/actionhistory/%s/user/%s";
        ApiUrls.eventApiUrl = ApiUrls.eventServerUrl + ApiUrls.eventsPath;
        ApiUrls.attributionUrl = ApiUrls.eventServerUrl + "/api/v1/attribution/%s";
    }

    /**
     * Passes the arguments to the dispatcher unchanged, in this order. The results arrive through
     * the completion.
     */
    public void fetchActionHistory(String deviceSalt, ActionHistoryIdType idType, List<String> groups, Completion<Result<List<ActionHistory>>> completion) {
        EventDispatcher eventDispatcher = ((EventDispatcher) this.pushController);
        eventDispatcher.dispatch(EventDispatcher.EventAction.FETCH_ACTION_HISTORY_FROM_SERVER, deviceSalt, idType, groups, completion);
    }

    /**
     * Same pattern as fetchActionHistory, passing the salt, id type and completion to
     * DELETE_ALL_ACTION_HISTORY.
     */
    public void deleteAllActionHistory(String deviceSalt, ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        EventDispatcher eventDispatcher = ((EventDispatcher)this.pushController);
        eventDispatcher.dispatch(EventDispatcher.EventAction.DELETE_ALL_ACTION_HISTORY, deviceSalt, idType, completion);
    }

    public PreferenceStore getDataRegistry() {
        // Reads the container's store directly, which is the same object initController gives the
        // dispatcher as dataRegistry.
        return ((AppComponent)sdkComponent).preferenceStore;
    }

    public void getSubscriptionStatus(SelveDexFacade.EventListener subscriptionStatusListener) {
        SubscriptionStatusResult subscriptionStatusResult;
        String userId = getUserId();
        // With no user id, the listener, if given, gets (-1, -254) and nothing is dispatched.
        if (CommonUtils.isNullOrEmpty(userId)) {
            AbxLog.e("getSubscriptionStatus() userId is null or empty", false);
            if (!CommonUtils.isNull(subscriptionStatusListener)) {
                subscriptionStatusResult = new SubscriptionStatusResult(-1, -254);
                subscriptionStatusListener.onEventReceived(subscriptionStatusResult);
                return;
            }

            return;
        }

        EventDispatcher eventDispatcher = (EventDispatcher) this.pushController;
        eventDispatcher.dispatch(EventDispatcher.EventAction.GET_SUBSCRIPTION_STATUS, subscriptionStatusListener);
    }

    public void setSubscriptionStatus(SubscriptionStatus subscriptionStatus, SelveDexFacade.SubscriptionListener subscriptionStatusListener) {
        SetSubscriptionStatusResult setSubscriptionStatusResult;
        // A null status reports (-1, -253) and a missing user id reports (-1, -254), each only to
        // a non-null listener, before anything is dispatched.
        if (CommonUtils.isNull(subscriptionStatus)) {
            AbxLog.e("setSubscriptionStatus() subscriptionStatus is null", false);
            if (!CommonUtils.isNull(subscriptionStatusListener)) {
                setSubscriptionStatusResult = new SetSubscriptionStatusResult(-1, -253);
                subscriptionStatusListener.onSubscriptionChanged(setSubscriptionStatusResult);
            }
            return;
        }
        String userId = getUserId();
        if (CommonUtils.isNullOrEmpty(userId)) {
            AbxLog.e("setSubscriptionStatus() userId is null or empty", false);
            if (!CommonUtils.isNull(subscriptionStatusListener)) {
                setSubscriptionStatusResult = new SetSubscriptionStatusResult(-1, -254);
                subscriptionStatusListener.onSubscriptionChanged(setSubscriptionStatusResult);
            }
            return;
        }

        EventDispatcher eventDispatcher = (EventDispatcher) this.pushController;
        eventDispatcher.dispatch(EventDispatcher.EventAction.SET_SUBSCRIPTION_STATUS, subscriptionStatus, subscriptionStatusListener);
    }

    /**
     * True when less than 10 ms have passed since the given time. For example, with a last time of
     * 1000, now at 1005 is debounced and 1010 is not.
     */
    public final boolean isDebounced(long lastLaunchedTime) {
       	long now = System.currentTimeMillis();
       	return (now - lastLaunchedTime) < 10L;
    }
}
