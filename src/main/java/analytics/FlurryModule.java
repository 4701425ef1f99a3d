package analytics;

import android.content.Context;

/**
 * A module the app registers with {@code FlurryAgentBuilder.withModule}; the agent starts it at startup.
 */
public interface FlurryModule {
    /**
     * Called once on the agent's worker when the agent starts.
     *
     * @param context the application context.
     */
    void init(Context context);
}
