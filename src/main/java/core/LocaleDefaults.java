package core;

/**
 * The language and country used when the device locale leaves one out.
 */
public interface LocaleDefaults {
    /**
     * Lowercase language and uppercase country codes, the forms java.util.Locale uses.
     */
    String DEFAULT_LANGUAGE = "en";
    String DEFAULT_COUNTRY = "US";
}
