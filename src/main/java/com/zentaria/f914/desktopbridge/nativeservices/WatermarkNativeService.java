/*
 * Turns a loosely typed JSON payload into a watermark settings map. resolveShow decides visibility
 * from several alternative field names, and resolveDensity takes the first non-blank of many
 * density-like keys, which normalizeDensity then maps to S, M, L or XL. Angle, color and custom
 * text are read through value(), which supplies a fallback when a key is missing. The text always
 * ends with the session username upper-cased and the current local time, and any custom text comes
 * first with " | " between them. A null payload yields the defaults: shown, density M and angle
 * "-25".
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.manager.BelieveManager;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WatermarkNativeService {
    public Map<String, Object> buildWatermarkConfig(JsonObject payload) {
        // safePayload stands in for null payloads in the direct has() calls; value() receives the
        // raw payload but handles null itself.
        JsonObject safePayload = payload == null ? new JsonObject() : payload;
        boolean show = resolveShow(safePayload);
        String density = resolveDensity(safePayload);
        // The angle is passed through as text and never parsed, so any non-blank string is
        // returned unchanged.
        String angle = value(payload, "angle", "-25");
        // withHorizontal is true only when the key is present and its value reads as a boolean
        // true.
        boolean withHorizontal = safePayload.has("withHorizontal") && safePayload.get("withHorizontal").getAsBoolean();
        String customText = value(payload, "customText", "");
        String color = value(payload, "color", "");
        String user = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).toUpperCase();
        // Local time in the system default zone, to the second.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String systemSuffix = user + " " + now;
        // Example: customText "Confidential" with user "E1" gives "Confidential | E1 " followed by
        // the timestamp; blank customText leaves only "E1 " and the timestamp.
        String effectiveText = StringUtils.isBlank(customText) ? systemSuffix : customText + " | " + systemSuffix;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("show", show);
        out.put("density", normalizeDensity(density));
        out.put("angle", angle);
        out.put("withHorizontal", withHorizontal);
        out.put("color", color);
        out.put("effectiveText", effectiveText);
        // A fixed marker string; the suffix is appended whatever customText holds.
        out.put("policy", "SYSTEM_SUFFIX_ENFORCED");
        return out;
    }

    /**
     * Order of checks: action, then cmd, can only hide. After that, the first of show, isShow,
     * is_show, enable and status that is present decides alone, with unknown tokens reading as
     * true. Only then is type consulted. Example: {"action":"on","show":"0"} passes the action
     * check and hides because show is "0".
     */
    private boolean resolveShow(JsonObject payload) {
        if (payload == null) return true;
        // action = cancel/off/hide/clear/remove → hide watermark regardless of other fields.
        if (payload.has("action") && !payload.get("action").isJsonNull()) {
            String action = StringUtils.defaultString(payload.get("action").getAsString()).trim().toLowerCase();
            if ("cancel".equals(action) || "off".equals(action) || "hide".equals(action)
                    || "clear".equals(action) || "remove".equals(action)) return false;
        }
        // cmd = cancel → equivalent alternative naming.
        if (payload.has("cmd") && !payload.get("cmd").isJsonNull()) {
            String cmd = StringUtils.defaultString(payload.get("cmd").getAsString()).trim().toLowerCase();
            if ("cancel".equals(cmd) || "off".equals(cmd) || "hide".equals(cmd)
                    || "clear".equals(cmd) || "remove".equals(cmd)) return false;
        }
        // Field-based boolean resolution: accepts show/isShow/is_show/enable/status
        // with truthy tokens (1/true/yes/on/show) and falsy tokens (0/false/no/off/hide).
        if (payload.has("show") && !payload.get("show").isJsonNull())
            return asBoolean(payload.get("show").getAsString(), true);
        if (payload.has("isShow") && !payload.get("isShow").isJsonNull())
            return asBoolean(payload.get("isShow").getAsString(), true);
        if (payload.has("is_show") && !payload.get("is_show").isJsonNull())
            return asBoolean(payload.get("is_show").getAsString(), true);
        if (payload.has("enable") && !payload.get("enable").isJsonNull())
            return asBoolean(payload.get("enable").getAsString(), true);
        // Example: "status":"2" is not a known token, so asBoolean returns its fallback and the
        // watermark shows.
        if (payload.has("status") && !payload.get("status").isJsonNull())
            return asBoolean(payload.get("status").getAsString(), true);
        // type field as a simple on/off shorthand.
        if (payload.has("type") && !payload.get("type").isJsonNull()) {
            String type = StringUtils.defaultString(payload.get("type").getAsString()).trim().toLowerCase();
            if ("cancel".equals(type) || "off".equals(type) || "hide".equals(type) || "clear".equals(type)) return false;
            if ("on".equals(type) || "show".equals(type)) return true;
        }
        // Default: show watermark if no explicit hide signal is present.
        return true;
    }

    /**
     * Returns the fallback for a missing key, a JSON null or a blank string; a JSON number is read
     * as its text, so density 2 becomes "2".
     */
    private String value(JsonObject payload, String key, String fallback) {
        if (payload == null || !payload.has(key) || payload.get(key).isJsonNull()) return fallback;
        return StringUtils.defaultIfBlank(payload.get(key).getAsString(), fallback);
    }

    /**
     * Compares trimmed, lower-cased tokens; blank and unrecognized input both return the fallback.
     */
    private boolean asBoolean(String raw, boolean fallback) {
        String value = StringUtils.defaultString(raw).trim().toLowerCase();
        if (StringUtils.isBlank(value)) return fallback;
        if ("1".equals(value) || "true".equals(value) || "yes".equals(value) || "on".equals(value) || "show".equals(value)) return true;
        if ("0".equals(value) || "false".equals(value) || "no".equals(value) || "off".equals(value) || "hide".equals(value)) return false;
        return fallback;
    }

    private String resolveDensity(JsonObject payload) {
        if (payload == null) return "M";
        // The first non-blank value wins in this order, and type comes second. So {"type":"L"}
        // shows the watermark with density "L", while {"type":"off"} hides it and its density
        // "OFF" normalizes to "M".
        String densityRaw = StringUtils.firstNonBlank(
                value(payload, "density", ""),
                value(payload, "type", ""),
                value(payload, "level", ""),
                value(payload, "size", ""),
                value(payload, "densityLevel", ""),
                value(payload, "density_level", ""),
                value(payload, "densityType", ""),
                value(payload, "density_type", ""),
                value(payload, "wmDensity", ""),
                value(payload, "step", ""),
                value(payload, "gap", ""),
                value(payload, "interval", ""),
                value(payload, "spacing", ""));
        // firstNonBlank yields null when every candidate is blank, so this check guards the "M"
        // default.
        if (StringUtils.isNotBlank(densityRaw)) return densityRaw;
        return "M";
    }

    /**
     * Digit-only strings map by value: 0 gives S, 1 gives M, 2 gives L, and 3 or more gives XL.
     * isNumeric rejects signs and empty text, so "-1" and "" fall to the switch and become M.
     * Words are matched after upper-casing, so " large " gives L.
     */
    private String normalizeDensity(String value) {
        String v = StringUtils.defaultString(value).trim().toUpperCase();
        if (StringUtils.isNumeric(v)) {
            int n = Integer.parseInt(v);
            if (n <= 0) return "S";
            if (n == 1) return "M";
            if (n == 2) return "L";
            return "XL";
        }
        return switch (v) {
            case "S", "小", "SMALL", "LOW", "LOOSE", "SPARSE", "疏", "稀疏" -> "S";
            case "M", "中", "MEDIUM", "MID", "NORMAL", "DEFAULT", "MIDDLE", "中等", "標準", "标准" -> "M";
            case "L", "大", "BIG", "LARGE", "HIGH", "DENSE", "密" -> "L";
            case "XL", "特大", "X-LARGE", "EXTRA_LARGE", "EXTREME", "VERY_DENSE", "ULTRA", "超密" -> "XL";
            default -> "M";
        };
    }
}
