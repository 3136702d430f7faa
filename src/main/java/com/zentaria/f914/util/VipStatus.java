package com.zentaria.f914.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Reads VIP flags from profile data. */
public final class VipStatus {

    /**
     * Keys are tried in this order; the first primitive present decides, even when false, so later
     * keys are never consulted.
     */
    private static final String[] SELF_VIP_KEYS = {"VIP", "vip", "isVip", "is_vip", "IS_VIP"};

    private VipStatus() {
    }

    /** "1", "true", "y" and "yes" (any case) mark a VIP; anything else does not. */
    public static boolean isVipFlag(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        return "1".equals(v) || "true".equals(v) || "y".equals(v) || "yes".equals(v);
    }

    /** The VIP flag of a profile JSON (e.g. "VIP": "true" as VCardInfoDAO writes it). */
    public static boolean isSelfVip(JsonObject profile) {
        if (profile == null) {
            return false;
        }
        for (String key : SELF_VIP_KEYS) {
            JsonElement element = profile.get(key);
            if (element != null && element.isJsonPrimitive()) {
                return isVipFlag(element.getAsString());
            }
        }
        return false;
    }
}
