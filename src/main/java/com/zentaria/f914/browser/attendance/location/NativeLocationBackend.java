package com.zentaria.f914.browser.attendance.location;

/**
 * Private boundary between application coordination and the OS implementation.
 * Callbacks may arrive on native threads; the coordinator serializes the final public completion.
 */
interface NativeLocationBackend {
    /**
     * The timeout is passed on as a hint; the coordinator's own deadline still decides the
     * outcome.
     */
    void start(String requestId, long timeoutMillis, CandidateListener listener);
    void cancel(String requestId);

    interface CandidateListener {
        void onCandidate(
                String requestId,
                String source,
                double latitude,
                double longitude,
                double accuracyMeters,
                long observedAtEpochMillis);

        /**
         * safeErrorCode is expected to be an ErrorCode wire value; unknown values become
         * UNAVAILABLE.
         */
        void onComplete(String requestId, String safeErrorCode);
    }
}
