package util;

/**
 * Timeout resolution.
 */
public final class TimeoutUtil {

    private TimeoutUtil() {
    }

    /**
     * Clamps the requested timeout into [minimum, maximum].
     */
    public static long resolve(long requested, long minimum, long maximum) {
        // The minimum wins, even when it exceeds the maximum; for example resolve(5, 10, 20) is
        // 10.
        return Math.max(minimum, Math.min(requested, maximum));
    }
}
