package com.zentaria.f914.sip;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SipCallSuppressionTest {

    @Test
    void callsAreSuppressedOnlyForTheSameKnownPeerWithinTheWindow() {
        // Peers are compared after trimming. Equal first and second times do not suppress, and
        // "unknown" never counts as a known peer.
        assertTrue(SipIncomingInviteSuppressionPolicy.shouldSuppress(100, 200, "1001", " 1001 "));
        assertFalse(SipIncomingInviteSuppressionPolicy.shouldSuppress(200, 200, "1001", "1001"));
        assertFalse(SipIncomingInviteSuppressionPolicy.shouldSuppress(100, 200, "unknown", "Unknown"));
        assertFalse(SipIncomingInviteSuppressionPolicy.shouldSuppress(100, 200, "1001", "1002"));

        // Recent busy peer: bare JID or SIP number, window inclusive of its end.
        SipRecentPeerBusySuppressor suppressor = new SipRecentPeerBusySuppressor(1000);
        // The JID is recorded with spaces, mixed case and a resource. It still matches a different
        // resource of the same lowercased bare JID.
        suppressor.record(" Alice@Host/phone ", "1001", 0);
        // With a 1000 window recorded at 0, time 1000 still suppresses, so the window includes its
        // end.
        assertTrue(suppressor.shouldSuppress("alice@host/pc", null, 1000));
        // One past the end, even a matching SIP number no longer suppresses.
        assertFalse(suppressor.shouldSuppress("alice@host", "1001", 1001));
        // The number alone is enough, after trimming, whatever the JID.
        assertTrue(suppressor.shouldSuppress("bob@host", " 1001 ", 500));
        assertFalse(suppressor.shouldSuppress("bob@host", "1002", 500));

        SipRecentPeerBusySuppressor empty = new SipRecentPeerBusySuppressor(1000);
        // A record with no JID and an empty number never matches, not even an empty JID at the
        // same instant.
        empty.record(null, "", 0);
        assertFalse(empty.shouldSuppress("", null, 0));

        // A negative window acts as zero: only the recorded instant itself suppresses.
        SipRecentPeerBusySuppressor negative = new SipRecentPeerBusySuppressor(-5);
        negative.record("a@h", "1", 10);
        assertTrue(negative.shouldSuppress("a@h", "1", 10));
        assertFalse(negative.shouldSuppress("a@h", "1", 11));
    }
}
