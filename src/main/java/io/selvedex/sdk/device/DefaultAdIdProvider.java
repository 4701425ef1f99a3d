package io.selvedex.sdk.device;

import android.content.Context;

/** The advertising id of the device's ad services, looked up with this context. */
public class DefaultAdIdProvider implements AdIdProvider {
    /**
     * Held as long as the provider lives, so an activity context would be kept with it.
     */
    public final Context context;

    public DefaultAdIdProvider(Context context) {
        this.context = context;
    }
}
