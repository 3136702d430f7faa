/*
 * Enumerates seven SIP registration and call states; no transitions are defined here.
 */
package com.zentaria.f914.sip;

public enum SipCallState {
    IDLE,
    REGISTERING,
    REGISTERED,
    OUTGOING,
    INCOMING,
    CONNECTED,
    ENDED
}
