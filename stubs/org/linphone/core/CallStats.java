// Stands in for the Linphone SDK's CallStats: RTP figures of one stream.
package org.linphone.core;

public final class CallStats {
    /** Stands in for the SDK's IceState; the stand-in negotiates no ICE. */
    public enum IceState {
        NotActivated
    }

    private final StreamType type;
    private final float senderLossRate;
    private final float receiverLossRate;
    private final float senderInterarrivalJitter;
    private final float receiverInterarrivalJitter;
    private final float jitterBufferSizeMs;
    private final float roundTripDelay;

    CallStats(StreamType type, float senderLossRate, float receiverLossRate, float senderInterarrivalJitter,
              float receiverInterarrivalJitter, float jitterBufferSizeMs, float roundTripDelay) {
        this.type = type;
        this.senderLossRate = senderLossRate;
        this.receiverLossRate = receiverLossRate;
        this.senderInterarrivalJitter = senderInterarrivalJitter;
        this.receiverInterarrivalJitter = receiverInterarrivalJitter;
        this.jitterBufferSizeMs = jitterBufferSizeMs;
        this.roundTripDelay = roundTripDelay;
    }

    public StreamType getType() {
        return type;
    }

    public float getSenderLossRate() {
        return senderLossRate;
    }

    public float getReceiverLossRate() {
        return receiverLossRate;
    }

    public float getSenderInterarrivalJitter() {
        return senderInterarrivalJitter;
    }

    public float getReceiverInterarrivalJitter() {
        return receiverInterarrivalJitter;
    }

    public float getJitterBufferSizeMs() {
        return jitterBufferSizeMs;
    }

    public float getRoundTripDelay() {
        return roundTripDelay;
    }

    public IceState getIceState() {
        // Fixed for every call; in the SDK this follows ICE negotiation.
        return IceState.NotActivated;
    }
}
