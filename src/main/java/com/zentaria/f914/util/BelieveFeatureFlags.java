package com.zentaria.f914.util;

/** Feature switches, each a JVM system property. */
public final class BelieveFeatureFlags {

    private BelieveFeatureFlags() {
    }

    /** Progressive offline batch processing; on unless -Dbelieve.offline.safePatchSync=false. */
    public static boolean isOfflineSafePatchSyncEnabled() {
        // Any value other than a case-insensitive "true" turns this off, including "1" or "yes".
        return Boolean.parseBoolean(System.getProperty("believe.offline.safePatchSync", "true"));
    }
}
