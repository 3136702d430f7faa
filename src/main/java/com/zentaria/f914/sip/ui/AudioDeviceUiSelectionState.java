package com.zentaria.f914.sip.ui;

import com.zentaria.f914.sip.runtime.SipAudioDevice;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks a selection the user made by hand until the platform reports it as current, and drops it
 * whenever a new device appears.
 */
final class AudioDeviceUiSelectionState {
    private Set<String> visibleIds = Set.of();
    private boolean initialized;
    private String pendingManualId = "";

    void markManualSelection(String deviceId) { pendingManualId = deviceId == null ? "" : deviceId; }

    /**
     * Returns, in order: a pending manual choice the platform has not yet applied, the platform's
     * current device, the first usable device, or null when none is usable.
     */
    SipAudioDevice update(List<SipAudioDevice> devices) {
        List<SipAudioDevice> usable = devices == null ? List.of()
                : devices.stream().filter(SipAudioDevice::isUsable).toList();
        Set<String> latestIds = new LinkedHashSet<>();
        usable.forEach(device -> latestIds.add(device.id()));
        // No device counts as new until a non-empty list has been seen once, so the first
        // populated update never clears a manual choice.
        boolean hasNewDevice = initialized && latestIds.stream().anyMatch(id -> !visibleIds.contains(id));
        if (!usable.isEmpty()) initialized = true;
        visibleIds = Set.copyOf(latestIds);
        if (hasNewDevice) pendingManualId = "";
        SipAudioDevice platformCurrent = usable.stream()
                .filter(SipAudioDevice::current).findFirst().orElse(null);
        if (!pendingManualId.isEmpty()) {
            SipAudioDevice pending = usable.stream()
                    .filter(device -> device.id().equals(pendingManualId)).findFirst().orElse(null);
            if (pending != null && (platformCurrent == null
                    || !platformCurrent.id().equals(pendingManualId))) return pending;
            // Reached when the pending device vanished or the platform now reports it as current;
            // either way the request is finished.
            pendingManualId = "";
        }
        return platformCurrent != null ? platformCurrent : usable.isEmpty() ? null : usable.get(0);
    }
}
