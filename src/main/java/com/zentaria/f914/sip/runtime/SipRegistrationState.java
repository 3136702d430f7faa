/*
 * Registration outcomes passed to onRegistrationStateChanged; OTHER covers any remaining result.
 */
package com.zentaria.f914.sip.runtime;

public enum SipRegistrationState {
    OK,
    FAILED,
    OTHER
}
