package analytics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A GPP consent string with the ids of its applicable sections.
 */
public class GppConsent implements PrivacyInfo {
    public final String gppString;
    public final Set<Integer> sectionIds;

    public GppConsent(String gppString, Set<Integer> sectionIds) {
        this.gppString = gppString;
        this.sectionIds = Collections.unmodifiableSet(new HashSet<>(sectionIds));
    }
}
