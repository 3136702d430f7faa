/*
 * Lists the commands a HelperBridgeRequest can carry; Gson writes the chosen constant by its name
 * into the JSON line sent to the helper.
 */
package com.zentaria.f914.sip.runtime.bridge;

public enum HelperBridgeCommand {
    INITIALIZE,
    REGISTER,
    MAKE_CALL,
    INVITE_CONFERENCE,
    REMOVE_CONFERENCE_PARTICIPANT,
    ANSWER_CALL,
    HANGUP_CALL,
    UNREGISTER,
    SET_MIC_MUTED,
    SEND_DTMF,
    IS_IN_CALL,
    GET_CURRENT_REMOTE_ADDRESS,
    GET_REGISTRATION_STATE,
    GET_CALL_STATE,
    GET_AUDIO_DEVICES,
    SET_AUDIO_DEVICE,
    GET_AUDIO_INPUT_DEVICES,
    SET_AUDIO_INPUT_DEVICE
}
