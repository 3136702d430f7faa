/*
 * Decides whether an incoming invite is dropped: only before the deadline, and only when the
 * trimmed caller number equals the suppressed one, with blank or "Unknown" never matching.
 */
package com.zentaria.f914.sip;

import org.apache.commons.lang3.StringUtils;

final class SipIncomingInviteSuppressionPolicy {

    private SipIncomingInviteSuppressionPolicy() {
    }

    static boolean shouldSuppress(long nowMs,
                                  long suppressUntilMs,
                                  String suppressedCallerSipNum,
                                  String incomingSipNum) {
        // The deadline is exclusive: with now 1000 and until 1000 nothing is suppressed.
        if (nowMs >= suppressUntilMs) {
            return false;
        }
        String suppressed = normalizeKnownSipNum(suppressedCallerSipNum);
        String incoming = normalizeKnownSipNum(incomingSipNum);
        return StringUtils.isNotBlank(suppressed) && suppressed.equals(incoming);
    }

    private static String normalizeKnownSipNum(String sipNum) {
        String normalized = StringUtils.trimToEmpty(sipNum);
        if (StringUtils.isBlank(normalized) || "Unknown".equalsIgnoreCase(normalized)) {
            return "";
        }
        return normalized;
    }
}
