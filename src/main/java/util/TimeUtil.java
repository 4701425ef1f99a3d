package util;

/**
 * Time conversions and the wall clock.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * The current wall-clock time in milliseconds.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Seconds to milliseconds, rounded to the nearest millisecond.
     */
    public static long secondsToMillis(double seconds) {
        // Rounded, not truncated: 0.0016 s gives 2 ms.
        return Math.round(seconds * 1000.0);
    }

    /**
     * Milliseconds to seconds with the fraction kept.
     */
    public static double millisToSecondsDecimal(long millis) {
        return millis / 1000.0;
    }

    /**
     * Milliseconds to whole seconds, truncated.
     */
    public static long millisToSeconds(long millis) {
        // Integer division truncates toward zero: 1999 gives 1 and -1999 gives -1.
        return millis / 1000L;
    }
}
