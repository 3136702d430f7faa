// Stands in for the Linphone SDK's CallParams.
package org.linphone.core;

public final class CallParams {
    private boolean audioEnabled = true;
    private boolean videoEnabled;
    private PayloadType usedAudioPayloadType;

    CallParams() {
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /** The codec agreed when the call connected; null before that. */
    public PayloadType getUsedAudioPayloadType() {
        return usedAudioPayloadType;
    }

    void setUsedAudioPayloadType(PayloadType payloadType) {
        this.usedAudioPayloadType = payloadType;
    }

    boolean isAudioEnabled() {
        return audioEnabled;
    }
}
