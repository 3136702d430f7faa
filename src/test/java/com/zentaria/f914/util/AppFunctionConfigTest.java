package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class AppFunctionConfigTest {

    private static JsonArray functions(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }

    @Test
    void functionsNeedAnActionUriAndNoDisableAndSipLimitFallsBackToFive() {
        // Null and non-object elements are skipped. The first entry matches through functionCode
        // since its functionId is blank, and through url since actionUrl is blank.
        JsonArray list = functions("[null, 1, {\"functionId\":\" \",\"functionCode\":\"MAP\",\"actionUrl\":\" \",\"url\":\" map://x \"},"
                + "{\"functionId\":\"MAP\",\"actionURI\":\"later://ignored\"},"
                + "{\"functionId\":\"OFF\",\"enable\":\"FALSE\",\"actionURI\":\"off://x\"},"
                + "{\"functionId\":\"ON\",\"enable\":\"no\",\"actionURI\":\"on://x\"},"
                + "{\"functionId\":\"BOOL\",\"enable\":false,\"actionURI\":\"b://x\"},"
                + "{\"functionId\":\"NOURI\"}]");
        // First entry with a matching id wins; key spellings are tried in order.
        assertEquals("map://x", AppFunctionConfigUtil.resolveActionUri(list, " MAP "));
        // Ids are case-sensitive, so "map" matches nothing.
        assertEquals("", AppFunctionConfigUtil.resolveActionUri(list, "map"));
        // The string "FALSE" disables like boolean false, but "no" does not. An entry with no
        // action URI counts as disabled.
        assertFalse(AppFunctionConfigUtil.isFunctionEnabled(list, "OFF"));
        assertTrue(AppFunctionConfigUtil.isFunctionEnabled(list, "ON"));
        assertFalse(AppFunctionConfigUtil.isFunctionEnabled(list, "BOOL"));
        assertFalse(AppFunctionConfigUtil.isFunctionEnabled(list, "NOURI"));
        // A null list disables everything.
        assertFalse(AppFunctionConfigUtil.isFunctionEnabled(null, "MAP"));

        // The SIP participant limit comes from its function entry and falls back to 5.
        assertEquals(6, SipConferenceParticipantLimit.resolveTotalParticipants(
                functions("[{\"functionId\":\"SIP_MAX_PARTICIPANTS\",\"sipMaxParticipants\":\" 6 \"}]")));
        // Invitees are the total minus one: 2 gives 1.
        assertEquals(1, SipConferenceParticipantLimit.resolveMaxInvitees(
                functions("[{\"functionId\":\"SIP_MAX_PARTICIPANTS\",\"sipMaxParticipants\":2}]")));
        // A disabled entry, an array, a decimal string and a total below 2 all fall back to 5.
        for (String config : new String[] {"[]",
                "[{\"functionId\":\"SIP_MAX_PARTICIPANTS\",\"enable\":false,\"sipMaxParticipants\":9}]",
                "[{\"functionId\":\"SIP_MAX_PARTICIPANTS\",\"sipMaxParticipants\":[9]}]",
                "[{\"functionId\":\"SIP_MAX_PARTICIPANTS\",\"sipMaxParticipants\":\"6.5\"}]",
                "[{\"functionId\":\"SIP_MAX_PARTICIPANTS\",\"sipMaxParticipants\":1}]"}) {
            assertEquals(5, SipConferenceParticipantLimit.resolveTotalParticipants(functions(config)), config);
        }
    }
}
