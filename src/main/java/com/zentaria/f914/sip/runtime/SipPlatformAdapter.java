package com.zentaria.f914.sip.runtime;

import java.util.List;

/**
 * Platform-neutral SIP boundary. Windows uses a Linphone-based adapter;
 * other platforms use the external bridge adapter.
 */
public interface SipPlatformAdapter {

    interface SipPlatformCallback {
        void onRegistrationStateChanged(SipRegistrationState state, String message);
        void onCallStateChanged(SipPlatformCallState state, String sipNum, String message);
        void onAudioDeviceChanged(String deviceToken);

        /** Optional output device list; ignored by default. */
        default void onAudioDevicesChanged(List<SipAudioDevice> devices) {}

        /** Optional microphone/input list; ignored by default. */
        default void onAudioInputDevicesChanged(List<SipAudioDevice> devices) {}

        void onMessageReceived(String from, String content);
    }

    /**
     * Must run before register or any call control, since the callback supplied here receives
     * every later state change.
     */
    void initialize(String configJson, SipPlatformCallback callback) throws Exception;
    /**
     * The boolean reports the immediate outcome; later changes arrive through
     * onRegistrationStateChanged.
     */
    boolean register(String domain, String username, String password) throws Exception;
    void makeCall(String number) throws Exception;
    void inviteConference(List<String> participants) throws Exception;
    void removeConferenceParticipant(String sipNum) throws Exception;
    void answerCall() throws Exception;
    void hangupCall() throws Exception;
    void unregister() throws Exception;
    void setMicrophoneMuted(boolean muted) throws Exception;
    void setAudioDevice(String deviceToken) throws Exception;

    List<SipAudioDevice> getAudioDevices() throws Exception;

    /** Optional microphone/input list. Empty by default. */
    default List<SipAudioDevice> getAudioInputDevices() throws Exception {
        // Returns an immutable empty list, so callers must not add to the result.
        return List.of();
    }

    /** Optional microphone/input selection. Unsupported by default. */
    default void setAudioInputDevice(String deviceToken) throws Exception {
        // Callers should check getAudioInputDevices or catch this before offering input selection.
        throw new UnsupportedOperationException("Audio input device selection is not supported");
    }

    void sendDtmf(char c) throws Exception;

    boolean isInCall();
    String getCurrentRemoteAddress();

    /**
     * When false, getUnsupportedReason gives the text to show instead of using the adapter.
     */
    boolean isSupported();
    String getUnsupportedReason();
}
