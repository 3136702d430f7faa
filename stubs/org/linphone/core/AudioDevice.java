// Stands in for the Linphone SDK's AudioDevice: one sound card endpoint, found through Java Sound.
package org.linphone.core;

import java.util.Locale;

public final class AudioDevice {
    public enum Type {
        Unknown,
        Microphone,
        Speaker,
        Bluetooth,
        GenericUsb,
        Headset,
        Headphones
    }

    public enum Capabilities {
        CapabilityRecord,
        CapabilityPlay
    }

    private final String id;
    private final String deviceName;
    private final boolean play;
    private final boolean record;

    AudioDevice(String id, String deviceName, boolean play, boolean record) {
        this.id = id;
        this.deviceName = deviceName;
        this.play = play;
        this.record = record;
    }

    public String getId() {
        return id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The kind is read from the device name, as the sound system gives no form factor. */
    public Type getType() {
        String name = deviceName.toLowerCase(Locale.ROOT);
        if (name.contains("bluetooth")) {
            return Type.Bluetooth;
        }
        if (name.contains("headset")) {
            return Type.Headset;
        }
        if (name.contains("headphone")) {
            return Type.Headphones;
        }
        if (name.contains("usb")) {
            return Type.GenericUsb;
        }
        if (play && name.contains("speaker")) {
            return Type.Speaker;
        }
        return record && !play ? Type.Microphone : Type.Unknown;
    }

    public boolean hasCapability(Capabilities capability) {
        return capability == Capabilities.CapabilityPlay ? play : record;
    }

    /** No native object stands behind a stand-in device. */
    public long getNativePointer() {
        // The SDK returns the address of the native device here.
        return 0L;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioDevice other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
