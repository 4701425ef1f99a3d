/*
 * Serves as the SDK's container. The lifecycle, limit, session and initializer holders exist from
 * construction, while the other parts stay null until attachPushManager builds them. That method
 * builds the preference store first, since the collectors, config handler, validator and writer
 * take it. The dispatcher also serves as the user-properties provider. Initializer fetches the app
 * config and refreshes the property limit before reporting back.
 */
package io.selvedex.sdk.core;

import android.content.Context;

import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.config.SessionState;
import io.selvedex.sdk.device.DefaultAdIdProvider;
import io.selvedex.sdk.device.DynamicDeviceInfoCollector;
import io.selvedex.sdk.device.StaticDeviceInfoCollector;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.network.ApiClient;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.preferences.RepositoryImpl;
import io.selvedex.sdk.push.PushManager;
import io.selvedex.sdk.push.SdkMarker;
import io.selvedex.sdk.pushstore.PushEventLocalStore;
import io.selvedex.sdk.pushstore.TimelinePushEventStore;
import io.selvedex.sdk.repository.Repository;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the parts of the SDK. PushManager creates it empty and builds the parts with
 * attachPushManager, in the order their constructors need them.
 */
public class AppComponent implements ComponentContainer {

    /** Whether the app is in the foreground. */
    public static class LifecycleState {
        public final AtomicBoolean isForeground = new AtomicBoolean(false);
    }

    /** How many user properties may be stored; the app config ("green") sets it. */
    public static class UserPropertyLimits {
        /**
         * volatile lets a limit written by Initializer show at once on other threads; 100 holds
         * only until attachPushManager copies the config handler's value.
         */
        public volatile int maxPropertyKeys = 100;
    }

    /** The last step of initialization: the app config is fetched and applied. */
    public class Initializer {
        /**
         * The limit is copied before the caller's callback runs, so the caller sees the handler's
         * value at the time the request answered.
         */
        public void start(ResultCallback<String> callback) {
            s3ConfigHandler.requestAppConfig((status, message) -> {
                userPropertyLimits.maxPropertyKeys = s3ConfigHandler.propertyMaxSize;
                callback.onResult(status, message);
            });
        }
    }

    public Context context;
    public PreferenceStore preferenceStore;
    public SdkMarker eventDispatcher;
    public UserPropertiesProvider userPropertiesProvider;
    public StaticDeviceInfoCollector staticDeviceInfoCollector;
    public DynamicDeviceInfoCollector dynamicDeviceInfoCollector;
    public S3ConfigHandler s3ConfigHandler;
    public EventMapper eventMapper;
    public EventValidator eventValidator;
    public EventWriter eventWriter;
    public EventUploadTrigger uploadTrigger;
    public EventSink eventSink = new DefaultEventSink();
    public Repository repository;
    public TimelinePushEventStore pushEventStore;
    public PushEventLocalStore pushEventDb;
    public final Initializer initializer = new Initializer();
    public final UserPropertyLimits userPropertyLimits = new UserPropertyLimits();
    public final LifecycleState lifecycleState = new LifecycleState();
    public final SessionState sessionTracker = new SessionState();

    public void attachPushManager(Context context, PushManager pushManager, SdkMarker eventDispatcher)
            throws ContainerException {
        if (context == null) {
            // Without a context, nothing is assigned or built.
            throw new ContainerException("no context");
        }
        // The application context is kept where there is one, so the parts do not hold on to an
        // activity; otherwise the given context is used.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.eventDispatcher = eventDispatcher;
        // The dispatcher must also implement UserPropertiesProvider; otherwise a
        // ClassCastException leaves the context and dispatcher set but no parts built.
        this.userPropertiesProvider = (UserPropertiesProvider) eventDispatcher;
        preferenceStore = new PreferenceStore(this.context);
        staticDeviceInfoCollector = new StaticDeviceInfoCollector(preferenceStore, this.context);
        dynamicDeviceInfoCollector = new DynamicDeviceInfoCollector(preferenceStore, this.context, eventDispatcher,
                new DefaultAdIdProvider(this.context));
        s3ConfigHandler = new S3ConfigHandler(preferenceStore, this.context, new ApiClient());
        // The limit starts from the value the handler holds once constructed.
        userPropertyLimits.maxPropertyKeys = s3ConfigHandler.propertyMaxSize;
        eventMapper = new EventMapper(userPropertiesProvider);
        eventValidator = new EventValidator(preferenceStore);
        eventWriter = new EventWriter(preferenceStore, this.context, dynamicDeviceInfoCollector);
        // Constructing the trigger sets eventWriter.uploadTrigger, so the writer must exist first;
        // the timer is not started here.
        uploadTrigger = new EventUploadTrigger(eventWriter);
        pushEventDb = new PushEventLocalStore(this.context);
        // The repository receives this container, so it is built last, once the other parts are
        // set.
        repository = new RepositoryImpl(this);
    }

    /**
     * Returns the same store as getPreferenceStore.
     */
    public PreferenceStore getSettingsWriter() {
        return preferenceStore;
    }

    public PreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public Context getAppContext() {
        return context;
    }

    public PushEventLocalStore getPushEventDb() {
        return pushEventDb;
    }

    public DynamicDeviceInfoCollector getDeviceInfoCollector() {
        return dynamicDeviceInfoCollector;
    }

    public SessionState getSessionState() {
        return sessionTracker;
    }

    public S3ConfigHandler getS3ConfigHandler() {
        return s3ConfigHandler;
    }

    public EventMapper getEventMapper() {
        return eventMapper;
    }

    public EventValidator getEventValidator() {
        return eventValidator;
    }

    public EventWriter getEventWriter() {
        return eventWriter;
    }

    /** A new request builder. */
    public ApiClient apiClientBuilder() {
        // Each call makes a new ApiClient; none is shared.
        return new ApiClient();
    }
}
