// Stands in for the Linphone SDK's PayloadType: one codec the core may offer.
package org.linphone.core;

public final class PayloadType {
    private final String mimeType;
    private final int clockRate;
    private volatile boolean enabled = true;

    PayloadType(String mimeType, int clockRate) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getClockRate() {
        return clockRate;
    }

    /**
     * Always returns 0 here, whereas Linphone returns -1 on failure.
     */
    public int enable(boolean enabled) {
        this.enabled = enabled;
        return 0;
    }

    boolean enabled() {
        return enabled;
    }
}
