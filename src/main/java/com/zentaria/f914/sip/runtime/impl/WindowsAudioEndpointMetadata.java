/*
 * Holds one Windows audio endpoint's name, instance id, direction, form factor and transport,
 * which the classifier maps to a device kind.
 */
package com.zentaria.f914.sip.runtime.impl;

/**
 * Immutable Windows endpoint metadata used by audio device classification.
 */
record WindowsAudioEndpointMetadata(
        String friendlyName,
        String instanceId,
        Direction direction,
        FormFactor formFactor,
        Transport transport) {

    /**
     * Nulls become empty strings, PLAYBACK, OTHER or UNKNOWN, and both strings are trimmed.
     * Consumers therefore never see null fields, and endpoints differing only in surrounding
     * spaces compare equal.
     */
    WindowsAudioEndpointMetadata {
        friendlyName = friendlyName == null ? "" : friendlyName.trim();
        instanceId = instanceId == null ? "" : instanceId.trim();
        direction = direction == null ? Direction.PLAYBACK : direction;
        formFactor = formFactor == null ? FormFactor.OTHER : formFactor;
        transport = transport == null ? Transport.UNKNOWN : transport;
    }

    enum Direction {
        PLAYBACK,
        CAPTURE
    }

    enum FormFactor {
        SPEAKERS,
        HEADPHONES,
        HEADSET,
        MICROPHONE,
        OTHER
    }

    enum Transport {
        BLUETOOTH,
        USB,
        UNKNOWN
    }
}
