package analytics;

/**
 * Told after each attempt to send a stored report.
 */
public interface ReportListener {
    /**
     * @param sent         true when the server took the report (it is then deleted), false when it is kept for later.
     * @param responseCode the server's HTTP status, or -1 when no answer came.
     */
    void onReport(boolean sent, int responseCode);
}
