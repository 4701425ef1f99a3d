/*
 * Plain deeplink result that fills the inherited context and deeplink fields as given.
 */
package results;

import android.content.Context;

public class DeeplinkResult extends DeeplinkResultBase {

    public DeeplinkResult(Context context, String deeplink) {
        this.context = context;
        this.deeplink = deeplink;
    }
}
