package analytics;

/**
 * The platform the agent runs on, given to {@code FlurryAgentBuilder.withPlatform} and sent in the report.
 */
public final class Platform {
    public static final int DEFAULT = 0;

    /**
     * Holds constants only and is never instantiated.
     */
    private Platform() {
    }
}
