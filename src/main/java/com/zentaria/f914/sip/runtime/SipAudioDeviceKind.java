/*
 * Lists the audio device kinds, each paired with a string token so devices can be named by text
 * and mapped back to a constant.
 */
package com.zentaria.f914.sip.runtime;

public enum SipAudioDeviceKind {
    UNKNOWN("unknown"),
    DEFAULT("default"),

    // Windows SIP device types
    BLUETOOTH_HEADPHONES("windows.bluetooth.headphones"),
    BLUETOOTH_HEADSET("windows.bluetooth.headset"),
    BLUETOOTH_MICROPHONE("windows.bluetooth.microphone"),
    USB_HEADPHONES("windows.usb.headphones"),
    USB_HEADSET("windows.usb.headset"),
    USB_MICROPHONE("windows.usb.microphone"),
    WIRED_HEADPHONES("windows.wired.headphones"),
    WIRED_HEADSET("windows.wired.headset"),
    WIRED_MICROPHONE("windows.wired.microphone"),
    BUILTIN_SPEAKER("windows.builtin.speaker"),
    BUILTIN_MICROPHONE("windows.builtin.microphone");

    private final String token;

    SipAudioDeviceKind(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }

    public static SipAudioDeviceKind fromToken(String value) {
        // Null input maps to UNKNOWN here, before trim could throw.
        if (value == null) return UNKNOWN;
        // Input is trimmed and matched ignoring case, so " Windows.USB.Headset " resolves to
        // USB_HEADSET; any unmatched text yields UNKNOWN.
        String normalized = value.trim();
        for (SipAudioDeviceKind device : values()) {
            if (device.token.equalsIgnoreCase(normalized)) {
                return device;
            }
        }
        return UNKNOWN;
    }
}
