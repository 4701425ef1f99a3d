/*
 * Collects event models in a shared pending list and sends them in batches. write adds an event
 * and sends on the caller's thread once the count reaches the trigger's countInterval, while the
 * trigger's timer calls quickDispatchEvent on its own thread. Each send takes everything pending
 * and posts one bulk request with a freshly built common block.
 */
package io.selvedex.sdk.core;

import android.content.Context;

import io.selvedex.sdk.builder.CommonInfoBuilder;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.device.DynamicDeviceInfoCollector;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.network.ApiClient;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.preferences.PreferenceStore;
import io.selvedex.sdk.request.RequestModel;
import io.selvedex.sdk.settings.SettingKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps written events and sends them in bulk to the event server: when the upload trigger's count
 * is reached, when its period passes, or at once (quickDispatchEvent). Events that fail to send
 * stay for the next upload.
 */
public class EventWriter {
    private final PreferenceStore settings;
    private final Context context;
    private final DynamicDeviceInfoCollector deviceInfo;
    /**
     * Guarded by its own monitor; every read and change of the list happens inside synchronized
     * (pending).
     */
    private final List<EventModel> pending = new ArrayList<>();
    public EventUploadTrigger uploadTrigger;

    public EventWriter(PreferenceStore settings, Context context, DynamicDeviceInfoCollector deviceInfo) {
        this.settings = settings;
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    public void write(EventModel event, Completion<Result<Empty>> completion) {
        int count;
        synchronized (pending) {
            pending.add(event);
            count = pending.size();
        }
        // With no trigger attached, events only pile up until quickDispatchEvent is called. With
        // countInterval 30, the thirtieth write sends all thirty.
        if (uploadTrigger != null && count >= uploadTrigger.countInterval) {
            quickDispatchEvent();
        }
    }

    /** Sends every kept event now, on the calling thread. */
    public void quickDispatchEvent() {
        final List<EventModel> batch;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            // Copying and clearing happen in one locked step, so events written during the send go
            // into the next batch and no event is taken by two sends.
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        final String appKey = settings.getString(SettingKey.STRING_APPKEY, null);
        // The common block is built when the batch is sent, so it carries the settings at send
        // time, not those of each event's write.
        final JSONObject common = new CommonInfoBuilder(settings, context, deviceInfo).build().getJson();
        RequestModel bulk = new RequestModel() {
            @Override
            public JSONObject getJson() throws JSONException {
                JSONArray evts = new JSONArray();
                for (EventModel event : batch) {
                    evts.put(event.getJson());
                }
                return new JSONObject().put("common", common).put("evts", evts);
            }

            @Override
            public String getUrlString() {
                return String.format(ApiUrls.eventBulkUrl, appKey);
            }
        };
        new ApiConnection<Void>(new ApiConnection.ApiConnectionListener<Void>() {
            @Override
            public void onSuccess(String body, int code, Void payload) {
                AbxLog.d("events sent: " + batch.size(), true);
            }

            @Override
            public void onFailure(int code, Void payload) {
                AbxLog.w("events not sent (" + code + "), kept for the next upload", true);
                synchronized (pending) {
                    // Putting the batch back at index 0 keeps it ahead of events written during
                    // the failed send, so the next upload sends them oldest first.
                    pending.addAll(0, batch);
                }
            }
        }, null).execute(new ApiClient().post(bulk), false);
    }
}
