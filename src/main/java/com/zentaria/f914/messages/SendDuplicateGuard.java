/*
 * Blocks a send when its non-blank fingerprint and input revision both equal those of the last
 * recorded attempt. Null or blank fingerprints are never blocked or recorded, and both methods
 * synchronize on the guard.
 */
package com.zentaria.f914.messages;

import java.util.Objects;

class SendDuplicateGuard {
    private String lastFingerprint = "";
    private long lastInputRevision = -1L;

    synchronized boolean shouldBlock(String fingerprint, long inputRevision) {
        if (fingerprint == null || fingerprint.isBlank()) return false;
        if (lastFingerprint.isBlank()) return false;
        return Objects.equals(fingerprint, lastFingerprint) && inputRevision == lastInputRevision;
    }

    synchronized void markAttempt(String fingerprint, long inputRevision) {
        if (fingerprint == null || fingerprint.isBlank()) return;
        lastFingerprint = fingerprint;
        lastInputRevision = inputRevision;
    }
}
