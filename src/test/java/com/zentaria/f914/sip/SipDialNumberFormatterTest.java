package com.zentaria.f914.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentaria.f914.models.VCardInfo;
import org.junit.jupiter.api.Test;

class SipDialNumberFormatterTest {

    /**
     * Builds the only two registration fields the dial prefix depends on.
     */
    private static VCardInfo card(String areaCode, String phonePwd) {
        VCardInfo card = new VCardInfo();
        card.setSipAreaCode(areaCode);
        card.setPhonePwd(phonePwd);
        return card;
    }

    @Test
    void manualNumbersGetThePrefixOfTheirInferredCallType() {
        VCardInfo tw = card("TW", " ");
        // Taiwan mobile -> type 3 starting with 0 -> "9"; blank password -> 00000000; extension dropped.
        assertEquals("45000000009" + "0912345678", SipDialNumberFormatter.formatManualDialNumber(" 0912345678;123", tw));
        // An eight-digit number gets the same prefix as the mobile number above.
        assertEquals("45000000009" + "22345678", SipDialNumberFormatter.formatManualDialNumber("22345678", tw));
        // Group extensions and unmatched numbers are type 1: dialled as is; SIP targets pass through.
        assertEquals("512345", SipDialNumberFormatter.formatManualDialNumber("512345", tw));
        // Only the part before the comma is dialled. "123" is type 1, so it gets no prefix.
        assertEquals("123", SipDialNumberFormatter.formatManualDialNumber("123, 456", tw));
        assertEquals("sip:100@pbx", SipDialNumberFormatter.formatManualDialNumber("sip:100@pbx", tw));
        // A null number yields an empty string, not an exception.
        assertEquals("", SipDialNumberFormatter.formatManualDialNumber(null, tw));

        VCardInfo cn = card("cn", "1234");
        // The same number under the "cn" identity gets the prefix built from the four-character
        // password.
        assertEquals("45123490" + "13812345678", SipDialNumberFormatter.formatManualDialNumber("13812345678", cn));
        // CN identity: a Taiwan mobile loses its 0 and gets 00886.
        assertEquals("45123490" + "0886912345678", SipDialNumberFormatter.formatManualDialNumber("0912345678", cn));
        // A known call type is used as given; an unknown one is inferred.
        assertEquals("13812345678", SipDialNumberFormatter.formatManualDialNumber("13812345678", cn, 1));
        // Type 9 is not a known call type, so the type is inferred and the prefix added, as with
        // no type at all.
        assertEquals("45123490" + "13812345678", SipDialNumberFormatter.formatManualDialNumber("13812345678", cn, 9));
    }

    @Test
    void dialTargetReplacesAnyDomainWithTheRegistrationServer() {
        VCardInfo registration = new VCardInfo();
        registration.setSipDomain(" pbx ");
        registration.setSipPort("5060");
        // The scheme and old domain are dropped, and the trimmed registration domain and port are
        // appended.
        assertEquals("100@pbx:5060", SipDialNumberFormatter.buildManualDialTarget("sip:100@old", registration));
        // The scheme is matched regardless of case. With no registration, only the user part is
        // left.
        assertEquals("100", SipDialNumberFormatter.buildManualDialTarget("SIPS:100@old", null));
        // A blank port is omitted rather than leaving a trailing colon.
        assertEquals("100@pbx", SipDialNumberFormatter.buildDialTargetWithRegistrationServer("100", "pbx", " "));
        // An empty server drops the existing domain and keeps only the user part.
        assertEquals("100", SipDialNumberFormatter.buildDialTargetWithRegistrationServer("100@old", "", "5060"));
    }
}
