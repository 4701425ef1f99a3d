/*
 * Holds a Context and a deeplink string; toString shows only the deeplink, never the context.
 */
package results;

import android.content.Context;

public class DeeplinkResultBase extends ResultBase {

    public Context context;

    public String deeplink;

    @Override
    public String toString() {
        return "Result{" +
                "deeplink='" + deeplink + '\'' +
                '}';
    }
}
