/*
 * Deeplink result for a clicked push, whose deeplink is copied from the push model's deeplinkUrl
 * when the object is built.
 */
package results;

import android.content.Context;

import io.selvedex.sdk.domain.model.RemotePush;

public class RemotePushClickResult extends DeeplinkResultBase {

    private RemotePush pushModel;

    public RemotePushClickResult(Context context, RemotePush pushModel) {
        this.context = context;
        this.pushModel = pushModel;
        // pushModel must be non-null here, and a later change to its deeplinkUrl is not reflected
        // in deeplink.
        this.deeplink = pushModel.deeplinkUrl;
    }

    @Override
    public String toString() {
        return "OnRemotePushClickResult{" +
                "pushModel=" + pushModel.toString() +
                "}";
    }
}
