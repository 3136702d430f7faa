/*
 * Holds the single outcome handed to a request's callback. A SUCCESS carries coordinates,
 * accuracy, observation time and whether the reading was fresh or cached; a FAILURE carries only
 * an error code. The compact constructor checks that source is set only for SUCCESS and errorCode
 * only for FAILURE, and the success and failure factories build each shape. Error codes have
 * lower-case wire strings that are exchanged with native code.
 */
package com.zentaria.f914.browser.attendance.location;

import java.util.Objects;

/**
 * Contains only status, coordinates, accuracy, timestamp, source, and a machine-readable failure code.
 * It intentionally has no request identifiers and no free-form native message.
 */
public record DesktopLocationResult(
        Status status,
        double latitude,
        double longitude,
        double horizontalAccuracyMeters,
        long observedAtEpochMillis,
        Source source,
        ErrorCode errorCode) {

    public enum Status {
        SUCCESS,
        FAILURE
    }

    public enum Source {
        FRESH,
        CACHED
    }

    /**
     * Each constant's wire string is the form native code reports in onComplete and that
     * fromWireValue maps back.
     */
    public enum ErrorCode {
        DENIED("denied"),
        DISABLED("disabled"),
        TIMEOUT("timeout"),
        UNAVAILABLE("unavailable"),
        INVALID("invalid"),
        CANCELLED("cancelled");

        private final String wireValue;

        ErrorCode(String wireValue) {
            this.wireValue = wireValue;
        }

        public String wireValue() {
            return wireValue;
        }

        /**
         * The match is exact and case-sensitive. Null, "TIMEOUT" or any unknown string maps to
         * UNAVAILABLE instead of throwing, so an unexpected native code still completes the
         * request.
         */
        public static ErrorCode fromWireValue(String value) {
            for (ErrorCode candidate : values()) {
                if (candidate.wireValue.equals(value)) {
                    return candidate;
                }
            }
            return UNAVAILABLE;
        }
    }

    /**
     * Only the consistency of status, source and errorCode is checked here; coordinate and
     * timestamp values are accepted as given.
     */
    public DesktopLocationResult {
        Objects.requireNonNull(status, "status");
        if (status == Status.SUCCESS) {
            Objects.requireNonNull(source, "source");
            if (errorCode != null) {
                throw new IllegalArgumentException("Successful location result cannot have an error code");
            }
        } else {
            Objects.requireNonNull(errorCode, "errorCode");
            if (source != null) {
                throw new IllegalArgumentException("Failed location result cannot have a source");
            }
        }
    }

    public static DesktopLocationResult success(
            double latitude,
            double longitude,
            double horizontalAccuracyMeters,
            long observedAtEpochMillis,
            Source source) {
        return new DesktopLocationResult(
                Status.SUCCESS,
                latitude,
                longitude,
                horizontalAccuracyMeters,
                observedAtEpochMillis,
                source,
                null);
    }

    /**
     * The numeric fields are set to NaN and the time to 0, so callers must check isSuccess before
     * reading them.
     */
    public static DesktopLocationResult failure(ErrorCode errorCode) {
        return new DesktopLocationResult(
                Status.FAILURE,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                0L,
                null,
                errorCode);
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }
}
