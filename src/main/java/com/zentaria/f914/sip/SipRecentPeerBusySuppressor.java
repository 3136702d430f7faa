/*
 * Remembers a single recently recorded peer and, until the window after it expires, reports
 * whether a given JID or SIP number matches that peer.
 */
package com.zentaria.f914.sip;

final class SipRecentPeerBusySuppressor {

    private final long windowMs;
    private volatile String peerJid = "";
    private volatile String peerSipNum = "";
    private volatile long expiresAtMs;

    SipRecentPeerBusySuppressor(long windowMs) {
        // A negative window is clamped to 0, so suppression then lasts only for the recording
        // instant.
        this.windowMs = Math.max(0L, windowMs);
    }

    /**
     * Each call overwrites the previous peer; only one is tracked at a time.
     */
    synchronized void record(String jid, String sipNum, long nowMs) {
        this.peerJid = normalizeJid(jid);
        this.peerSipNum = normalizeSipNum(sipNum);
        this.expiresAtMs = nowMs + windowMs;
    }

    boolean shouldSuppress(String jid, String sipNum, long nowMs) {
        // The expiry is inclusive: recorded at 100 with window 50, calls at 150 still suppress and
        // 151 do not.
        if (nowMs > expiresAtMs) {
            return false;
        }
        String normalizedJid = normalizeJid(jid);
        if (!normalizedJid.isEmpty() && normalizedJid.equals(peerJid)) {
            return true;
        }
        String normalizedSipNum = normalizeSipNum(sipNum);
        return !normalizedSipNum.isEmpty() && normalizedSipNum.equals(peerSipNum);
    }

    /**
     * JIDs are trimmed, lowercased with the default locale and cut at the resource; SIP numbers
     * are only trimmed, so they match case-sensitively.
     */
    private static String normalizeJid(String jid) {
        if (jid == null) {
            return "";
        }
        String trimmed = jid.trim().toLowerCase();
        int slash = trimmed.indexOf('/');
        return slash >= 0 ? trimmed.substring(0, slash) : trimmed;
    }

    private static String normalizeSipNum(String sipNum) {
        return sipNum == null ? "" : sipNum.trim();
    }
}
