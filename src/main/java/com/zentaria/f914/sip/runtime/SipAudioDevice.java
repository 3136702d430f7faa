package com.zentaria.f914.sip.runtime;

/**
 * One audio endpoint as a platform adapter reports it. The type is a {@link SipAudioDeviceKind}
 * token or a platform-specific type string; current marks the endpoint in use.
 */
public record SipAudioDevice(String id, String name, String type, boolean current) {

    /**
     * Nulls become empty strings so callers can compare and match without null checks.
     */
    public SipAudioDevice {
        id = id == null ? "" : id.trim();
        name = name == null ? "" : name.trim();
        type = type == null ? "" : type.trim();
    }

    /** A device without an id cannot be selected. */
    public boolean isUsable() {
        return !id.isEmpty();
    }
}
