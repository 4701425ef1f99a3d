package core;

/**
 * Creates the registry of providers and the observers that init connects.
 */
public final class Bootstrap {
    private Bootstrap() {
    }

    /**
     * Touching both singletons forces their static instances to be created here rather than on
     * first use elsewhere.
     */
    public static void initialize() {
        ComponentRegistry.getInstance();
        ConfigValues.getInstance();
    }
}
