/*
 * Classifies one location reading against a request's limits, using the request start time and the
 * current time. classify first rejects malformed input: a null argument or source, out-of-range
 * coordinates, or a non-finite or non-positive accuracy, or one above the limit. It then rejects
 * readings dated too far in the future. Finally it applies an age rule that depends on the source:
 * a FRESH reading may be no earlier than the request start minus the skew allowance, and any other
 * reading may be no older than the cache age. Callers treat FRESH as final and CACHE_ELIGIBLE only
 * as a fallback.
 */
package com.zentaria.f914.browser.attendance.location;

import java.time.Instant;

/**
 * Enforces temporal and spatial rules before a candidate can be accepted.
 */
public final class DesktopLocationPolicy {
    public enum CandidateStatus {
        FRESH,
        CACHE_ELIGIBLE,
        INVALID
    }

    public record Candidate(
            double latitude,
            double longitude,
            double horizontalAccuracyMeters,
            long observedAtEpochMillis,
            DesktopLocationResult.Source source) {
    }

    private DesktopLocationPolicy() {
    }

    /**
     * With the default limits (5 s skew, 60 s cache age), a cached reading observed 61 s before
     * now is INVALID and one observed 59 s before now is CACHE_ELIGIBLE. A fresh reading observed
     * 3 s before the request started is still FRESH. An accuracy exactly equal to
     * maxAccuracyMeters passes.
     */
    public static CandidateStatus classify(
            Candidate candidate,
            Instant requestStartedAt,
            Instant now,
            DesktopLocationRequest request) {
        if (candidate == null || requestStartedAt == null || now == null || request == null
                || candidate.source() == null
                || !isValidCoordinates(candidate.latitude(), candidate.longitude())
                || !Double.isFinite(candidate.horizontalAccuracyMeters())
                || candidate.horizontalAccuracyMeters() <= 0.0d
                || candidate.horizontalAccuracyMeters() > request.maxAccuracyMeters()
                || candidate.observedAtEpochMillis() <= 0L) {
            return CandidateStatus.INVALID;
        }

        final Instant observedAt;
        // Instant.ofEpochMilli throws DateTimeException for millisecond values outside Instant's
        // range, and that becomes INVALID instead of escaping to the caller.
        try {
            observedAt = Instant.ofEpochMilli(candidate.observedAtEpochMillis());
        } catch (RuntimeException exception) {
            return CandidateStatus.INVALID;
        }

        if (observedAt.isAfter(now.plus(request.maxFutureSkew()))) {
            return CandidateStatus.INVALID;
        }

        if (candidate.source() == DesktopLocationResult.Source.FRESH) {
            return observedAt.isBefore(requestStartedAt.minus(request.maxFutureSkew()))
                    ? CandidateStatus.INVALID
                    : CandidateStatus.FRESH;
        }

        return observedAt.isBefore(now.minus(request.maxCacheAge()))
                ? CandidateStatus.INVALID
                : CandidateStatus.CACHE_ELIGIBLE;
    }

    /**
     * The bounds are inclusive, so readings at the poles and at longitude ±180 are accepted, while
     * NaN and infinities are rejected.
     */
    private static boolean isValidCoordinates(double latitude, double longitude) {
        return Double.isFinite(latitude)
                && Double.isFinite(longitude)
                && latitude >= -90.0d
                && latitude <= 90.0d
                && longitude >= -180.0d
                && longitude <= 180.0d;
    }
}
