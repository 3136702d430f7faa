/*
 * Works out how many people a SIP conference may hold, read from the SIP_MAX_PARTICIPANTS entry of
 * the session's app-function list. The number comes from the entry's sipMaxParticipants field. A
 * missing, disabled, non-numeric or below-2 value falls back to 5, with a debug log naming the
 * reason. Max invitees is the total minus one for the caller, so a configured "8" gives 7 invitees
 * and any fallback gives 4. The package-private overloads take the list directly; the public ones
 * read it from the current session.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves SIP conference participant limits from SIP_MAX_PARTICIPANTS.
 */
public final class SipConferenceParticipantLimit {
    public static final String FUNCTION_ID = "SIP_MAX_PARTICIPANTS";
    public static final String PARTICIPANT_LIMIT_FIELD = "sipMaxParticipants";
    public static final int DEFAULT_TOTAL_PARTICIPANTS = 5;
    public static final int MIN_TOTAL_PARTICIPANTS = 2;

    private static final Logger logger = LoggerFactory.getLogger(SipConferenceParticipantLimit.class);

    private SipConferenceParticipantLimit() {
    }

    public static int resolveTotalParticipants() {
        SessionManager session = BelieveManager.getSessionManager();
        // With no session, a null list is passed on to the lookup.
        return resolveTotalParticipants(session == null ? null : session.getAppFunctionList());
    }

    public static int resolveMaxInvitees() {
        return resolveTotalParticipants() - 1;
    }

    static int resolveTotalParticipants(JsonArray appFunctionList) {
        JsonObject function = AppFunctionConfigUtil.findFunction(appFunctionList, FUNCTION_ID);
        if (function == null) {
            return fallback("function_missing");
        }
        if (!AppFunctionConfigUtil.isFunctionItemEnabled(function)) {
            return fallback("function_disabled");
        }

        JsonElement value = function.get(PARTICIPANT_LIMIT_FIELD);
        // Objects and arrays are rejected here. A string primitive such as " 6 " still passes and
        // parses to 6 after the trim below.
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return fallback("participant_limit_missing");
        }

        try {
            // getAsString also works on numeric and boolean primitives: 6.0 becomes "6.0" and
            // "true" stays "true", and both fail parseInt and fall back.
            int totalParticipants = Integer.parseInt(value.getAsString().trim());
            if (totalParticipants >= MIN_TOTAL_PARTICIPANTS) {
                return totalParticipants;
            }
            return fallback("participant_limit_below_minimum");
        } catch (RuntimeException ex) {
            return fallback("participant_limit_invalid");
        }
    }

    static int resolveMaxInvitees(JsonArray appFunctionList) {
        return resolveTotalParticipants(appFunctionList) - 1;
    }

    private static int fallback(String reason) {
        logger.debug("{} SIP participant limit fallback reason={} totalParticipants={}",
                "[Appfunction V2]",
                reason,
                DEFAULT_TOTAL_PARTICIPANTS);
        return DEFAULT_TOTAL_PARTICIPANTS;
    }
}
