package analytics;

/**
 * Privacy information that goes into each report.
 */
public interface PrivacyInfo {
}
