package results;

import android.content.Context;

/**
 * Result for a push click; the deeplink is copied from the push model.
 */
public class RemotePushClickResult extends DeeplinkResultBase {

    private a8.d_2.b_2 pushModel;

    public RemotePushClickResult(Context context, a8.d_2.b_2 pushModel) {
        this.context = context;
        this.pushModel = pushModel;
        // pushModel must be non-null here, or construction throws NullPointerException.
        this.deeplink = pushModel.deeplinkUrl;
    }

    @Override
    public String toString() {
        return "OnRemotePushClickResult{" +
                "pushModel=" + pushModel.toString() +
                "}";
    }
}
