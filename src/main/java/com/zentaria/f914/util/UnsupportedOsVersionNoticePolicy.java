/*
 * Decides whether the unsupported-OS notice is due. It never is for a supported OS; otherwise it
 * is due when there is no positive last-reminder time, or when at least 30 days (2,592,000,000 ms)
 * have passed since that time.
 */
package com.zentaria.f914.util;

public final class UnsupportedOsVersionNoticePolicy {

    public static final long SUPPRESSION_WINDOW_MS = 30L * 24L * 60L * 60L * 1000L;

    private UnsupportedOsVersionNoticePolicy() {
    }

    public static boolean shouldShow(boolean unsupported,
                                     Long lastRemindedAt,
                                     long currentTimeMs) {
        if (!unsupported) {
            return false;
        }
        if (lastRemindedAt == null || lastRemindedAt <= 0) {
            return true;
        }
        long elapsed = currentTimeMs - lastRemindedAt;
        // A reminder time in the future gives a negative elapsed value, which shows the notice
        // again rather than suppressing it.
        return elapsed < 0 || elapsed >= SUPPRESSION_WINDOW_MS;
    }
}
