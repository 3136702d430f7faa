/*
 * Call lifecycle states passed to onCallStateChanged; OTHER covers any remaining state.
 */
package com.zentaria.f914.sip.runtime;

public enum SipPlatformCallState {
    INCOMING_RECEIVED,
    OUTGOING_INIT,
    OUTGOING_PROGRESS,
    OUTGOING_RINGING,
    STREAMS_RUNNING,
    END,
    RELEASED,
    ERROR,
    OTHER
}
