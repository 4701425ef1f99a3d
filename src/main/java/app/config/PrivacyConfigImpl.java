/*
 * Holds the privacy section of the configuration in final arrays plus a nested consent config, and
 * converts it to and from a JSON map. fromBundle reads each list key, turning profile entries into
 * Profile objects and string lists into arrays, and toBundle writes the same keys back, so a key
 * added to one method must be added to the other to survive a round trip. Getters hand out fresh
 * ArrayList copies instead of the stored arrays. Both construction paths fill every field with a
 * non-null value.
 */
package app.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import json.Json;
import json.JsonList;
import json.JsonLists;
import json.JsonMap;
import profile.Profile;
import profile.ProfileImpl;
import util.ParseUtil;

@AnyThread
public final class PrivacyConfigImpl implements PrivacyConfig {

    /**
     * Kept as an array; getProfiles copies it into a new list on each call, so no caller receives
     * a reference to the array itself.
     */
    @NonNull
    private final Profile[] profiles;

    @NonNull
    private final String[] allowCustomIds;

    @NonNull
    private final String[] denyDatapoints;

    @NonNull
    private final String[] denyEventNames;

    @NonNull
    private final String[] allowEventNames;

    /**
     * Serialized under its own key, separately from allowEventNames; the two are not checked
     * against each other, so the flag can be true while the list is empty.
     */
    private final boolean allowEventNamesEnabled;

    @NonNull
    private final String[] denyIdentityLinks;

    /**
     * Set by both construction paths: defaults uses GdprConfigImpl.defaults and fromBundle builds
     * one from the intelligent_consent map.
     */
    @NonNull
    private final GdprConfig intelligentConsent;

    /**
     * Instantiates a new Privacy config.
     */
    private PrivacyConfigImpl() {
        // Zero-length arrays rather than null satisfy the @NonNull fields and let toBundle and the
        // getters run without null checks; a default instance serializes to empty lists and a
        // false flag.
        this.profiles = new Profile[0];
        this.allowCustomIds = new String[0];
        this.denyDatapoints = new String[0];
        this.denyEventNames = new String[0];
        this.allowEventNames = new String[0];
        this.allowEventNamesEnabled = false;
        this.denyIdentityLinks = new String[0];
        this.intelligentConsent = GdprConfigImpl.defaults();
    }

    /**
     * Skips null array slots, so only real profiles reach the JSON list; a three-slot array with
     * one null yields a list of two maps.
     */
    private static JsonList profilesToBundle(@NonNull Profile[] profiles) {
        JsonList bundle = JsonLists.build();
        for (Profile profile : profiles) {
            if (profile == null) {
                continue;
            }
            bundle.addJsonMap(profile.toJson(), true);
        }
        return bundle;
    }

    /**
     * Walks the list by index and converts each entry through ProfileImpl.fromJson; entries for
     * which getJsonMap returns null are dropped, so four entries with one such entry give an array
     * of three.
     */
    private static Profile[] profilesFromBundle(@NonNull JsonList bundle) {
        List<Profile> profiles = new ArrayList<>();
        for (int i = 0; i < bundle.length(); i++) {
            JsonMap profileMap = bundle.getJsonMap(i, false);
            if (profileMap == null) {
                continue;
            }
            profiles.add(ProfileImpl.fromJson(profileMap));
        }
        // Passing a zero-length array lets toArray allocate a result of exactly the list's size.
        return profiles.toArray(new Profile[0]);
    }

    /**
     * Returns a new Privacy Config instance with default values.
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public static PrivacyConfig defaults() {
        return new PrivacyConfigImpl();
    }

    /**
     * Returns a new Privacy Config instance from the given bundle.
     *
     * @param bundle The bundle.
     * @return The new instance.
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public static PrivacyConfig fromBundle(@NonNull JsonMap bundle) {
        // Each list is fetched with the flag true and passed straight on with no null check,
        // unlike the false lookups elsewhere that are checked for null.
        Profile[] profiles = profilesFromBundle(bundle.getJsonList("profiles", true));
        String[] allowCustomIds = ParseUtil.toStringArray(bundle.getJsonList("allow_custom_ids", true));
        String[] denyDatapoints = ParseUtil.toStringArray(bundle.getJsonList("deny_datapoints", true));
        String[] denyEventNames = ParseUtil.toStringArray(bundle.getJsonList("deny_event_names", true));
        String[] allowEventNames = ParseUtil.toStringArray(bundle.getJsonList("allow_event_names", true));
        // A missing flag reads as false, the same value the default instance uses.
        boolean allowEventNamesEnabled = bundle.getBoolean("allow_event_names_enabled", Boolean.FALSE);
        String[] denyIdentityLinks = ParseUtil.toStringArray(bundle.getJsonList("deny_identity_links", true));
        // The key "intelligent_consent" is stored in the field of the same name.
        GdprConfig intelligentConsent = GdprConfigImpl.fromBundle(bundle.getJsonMap("intelligent_consent", true));
        return new PrivacyConfigImpl(profiles, allowCustomIds, denyDatapoints, denyEventNames, allowEventNames, allowEventNamesEnabled, denyIdentityLinks, intelligentConsent);
    }

    /**
     * Returns a bundle representing this object.
     */
    @Override
    @NonNull
    public JsonMap toBundle() {
        // Writes every key that fromBundle reads, under the same names, so the two methods stay in
        // step for a round trip.
        JsonMap bundle = Json.build();
        bundle.setJsonList("profiles", profilesToBundle(profiles));
        bundle.setJsonList("allow_custom_ids", ParseUtil.toJsonList(allowCustomIds));
        bundle.setJsonList("deny_datapoints", ParseUtil.toJsonList(denyDatapoints));
        bundle.setJsonList("deny_event_names", ParseUtil.toJsonList(denyEventNames));
        bundle.setJsonList("allow_event_names", ParseUtil.toJsonList(allowEventNames));
        bundle.setBoolean("allow_event_names_enabled", allowEventNamesEnabled);
        bundle.setJsonList("deny_identity_links", ParseUtil.toJsonList(denyIdentityLinks));
        bundle.setJsonMap("intelligent_consent", intelligentConsent.toBundle());
        return bundle;
    }

    /**
     * Intelligent Consent configuration.
     *
     * @return The intelligent consent config.
     */
    @Override
    @NonNull
    public GdprConfig getIntelligentConsent() {
        return intelligentConsent;
    }

    /**
     * Enable allowlisting mode for event names.
     *
     * @return {@code true} to enable, {@code false} otherwise.
     */
    @Override
    public boolean isAllowEventNamesEnabled() {
        return allowEventNamesEnabled;
    }

    /**
     * List of event names to allowlist.
     *
     * @return The list.
     */
    @Override
    @NonNull
    public List<String> getAllowEventNames() {
        // Arrays.asList only wraps the array, so it is copied into a new ArrayList; callers may
        // change the returned list without changing this config, and each call allocates a new
        // list.
        return new ArrayList<>(Arrays.asList(allowEventNames));
    }

    /**
     * List of datapoints to denylist.
     *
     * @return The list.
     */
    @Override
    @NonNull
    public List<String> getDenyDatapoints() {
        return new ArrayList<>(Arrays.asList(denyDatapoints));
    }

    /**
     * List of identity links to denylist.
     *
     * @return The list.
     */
    @Override
    @NonNull
    public List<String> getDenyIdentityLinks() {
        return new ArrayList<>(Arrays.asList(denyIdentityLinks));
    }

    /**
     * List of custom ids to allowlist.
     *
     * @return The list.
     */
    @Override
    @NonNull
    public List<String> getAllowCustomIds() {
        return new ArrayList<>(Arrays.asList(allowCustomIds));
    }

    /**
     * List of profiles.
     *
     * @return The list.
     */
    @Override
    @NonNull
    public List<Profile> getProfiles() {
        // Copies only the references; the Profile objects themselves are shared with this config.
        return new ArrayList<>(Arrays.asList(profiles));
    }

    /**
     * List of event names to denylist.
     *
     * @return The list.
     */
    @Override
    @NonNull
    public List<String> getDenyEventNames() {
        return new ArrayList<>(Arrays.asList(denyEventNames));
    }

    /**
     * Stores the arrays as given without copying them; its only caller, fromBundle, passes arrays
     * it has just built.
     */
    private PrivacyConfigImpl(@NonNull Profile[] profiles,
                      @NonNull String[] allowCustomIds,
                      @NonNull String[] denyDatapoints,
                      @NonNull String[] denyEventNames,
                      @NonNull String[] allowEventNames,
                      boolean allowEventNamesEnabled,
                      @NonNull String[] denyIdentityLinks,
                      @NonNull GdprConfig intelligentConsent) {
        this.profiles = profiles;
        this.allowCustomIds = allowCustomIds;
        this.denyDatapoints = denyDatapoints;
        this.denyEventNames = denyEventNames;
        this.allowEventNames = allowEventNames;
        this.allowEventNamesEnabled = allowEventNamesEnabled;
        this.denyIdentityLinks = denyIdentityLinks;
        this.intelligentConsent = intelligentConsent;
    }
}
