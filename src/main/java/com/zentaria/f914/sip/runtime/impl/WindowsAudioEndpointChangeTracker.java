/*
 * Reports whether a refreshed endpoint list differs from the one seen on the previous call. The
 * first call only records a baseline and returns false.
 */
package com.zentaria.f914.sip.runtime.impl;

import java.util.List;

/**
 * Detects when a refreshed Windows endpoint set differs from the previous set.
 */
final class WindowsAudioEndpointChangeTracker {

    private List<WindowsAudioEndpointMetadata> previous = List.of();
    private boolean initialized;

    boolean update(final List<WindowsAudioEndpointMetadata> endpoints) {
        final List<WindowsAudioEndpointMetadata> latest =
                endpoints == null ? List.of() : List.copyOf(endpoints);
        if (!initialized) {
            initialized = true;
            previous = latest;
            return false;
        }
        // Record equality compares every field in list order, so the same endpoints in a different
        // order count as a change.
        final boolean changed = !previous.equals(latest);
        previous = latest;
        return changed;
    }
}
