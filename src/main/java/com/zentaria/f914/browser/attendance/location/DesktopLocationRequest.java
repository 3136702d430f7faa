/*
 * Holds the limits for one location request and validates them when constructed. The timeout must
 * be strictly positive, the cache age and future skew may be zero, and the accuracy limit must be
 * a finite, positive number of meters. attendanceDefaults gives 10 s, 60 s, 1000 m and 5 s.
 */
package com.zentaria.f914.browser.attendance.location;

import java.time.Duration;
import java.util.Objects;

/**
 * Duration-based request policy. Absolute deadlines are derived when a request starts.
 */
public record DesktopLocationRequest(
        Duration timeout,
        Duration maxCacheAge,
        double maxAccuracyMeters,
        Duration maxFutureSkew) {

    /**
     * A null duration throws NullPointerException naming the field, and any other bound violation
     * throws IllegalArgumentException, so an invalid request never reaches a provider.
     */
    public DesktopLocationRequest {
        Objects.requireNonNull(timeout, "timeout");
        Objects.requireNonNull(maxCacheAge, "maxCacheAge");
        Objects.requireNonNull(maxFutureSkew, "maxFutureSkew");
        if (timeout.isNegative()
                || timeout.isZero()
                || maxCacheAge.isNegative()
                || maxFutureSkew.isNegative()
                || !Double.isFinite(maxAccuracyMeters)
                || maxAccuracyMeters <= 0.0d) {
            throw new IllegalArgumentException("Desktop location request bounds must be positive and finite");
        }
    }

    public static DesktopLocationRequest attendanceDefaults() {
        return new DesktopLocationRequest(
                Duration.ofSeconds(10),
                Duration.ofSeconds(60),
                1000.0d,
                Duration.ofSeconds(5));
    }
}
