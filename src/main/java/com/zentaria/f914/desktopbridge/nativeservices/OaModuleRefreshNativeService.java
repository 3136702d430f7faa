/*
 * Reads a module id, factory code and display name from a native refresh payload and publishes
 * them together as one request. The payload may be a JsonObject, JSON text or plain text; the
 * reply map echoes the request's fields.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.home.HomeOaModuleRefreshBus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a native OA module refresh callback into a request on the home OA module refresh bus.
 */
public class OaModuleRefreshNativeService {
    private static final Logger logger = LoggerFactory.getLogger(OaModuleRefreshNativeService.class);

    public Map<String, Object> refreshOaModule(Object rawPayload) {
        // For a JsonObject argument, String.valueOf gives the object's JSON text, which the
        // request then carries as its raw payload.
        String raw = StringUtils.defaultString(rawPayload == null ? "" : String.valueOf(rawPayload));
        JsonObject payload = parsePayload(rawPayload, raw);

        // Each pick returns the first listed key holding a non-blank primitive, so key order sets
        // priority: moduleId wins over areaId when both are present.
        String moduleId = pick(payload, "moduleId", "module_id", "areaId", "area_id", "blockId", "blockID");
        String factoryCode = pick(payload, "factoryCode", "factory_code", "code", "value",
                "factory", "factoryId");
        String displayName = pick(payload, "displayName", "defaultName", "factoryName", "factoryTW", "factoryCN",
                "areaTitle", "areaTW", "areaCN", "name", "label");

        // A plain non-JSON payload is taken as the factory code itself.
        if (StringUtils.isBlank(factoryCode) && StringUtils.isNotBlank(raw) && !raw.trim().startsWith("{")) {
            // Example: a raw payload of F12 becomes the factory code F12; text starting with { is
            // never used this way, even if it failed to parse.
            factoryCode = raw.trim();
        }

        HomeOaModuleRefreshBus.Request request = new HomeOaModuleRefreshBus.Request(
                moduleId,
                factoryCode,
                displayName,
                raw
        );
        // The reply is built only after publish returns normally, and success and ok are then set
        // to true unconditionally.
        HomeOaModuleRefreshBus.publish(request);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("ok", true);
        out.put("moduleId", request.getModuleId());
        out.put("factoryCode", request.getFactoryCode());
        out.put("displayName", request.getDisplayName());
        logger.info("[HOME_OA_REFRESH] native callback accepted moduleId={} factoryCode={} raw={}",
                request.getModuleId(), request.getFactoryCode(), StringUtils.abbreviate(request.getRawPayload(), 180));
        return out;
    }

    /**
     * Text that parses to an array or a primitive, and text that fails to parse, both yield an
     * empty object, from which every pick returns an empty string.
     */
    private JsonObject parsePayload(Object rawPayload, String rawText) {
        if (rawPayload instanceof JsonObject jsonObject) {
            return jsonObject;
        }
        if (StringUtils.isBlank(rawText)) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(rawText);
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (Exception ignored) {
        }
        return new JsonObject();
    }

    /**
     * Null values, objects and arrays are skipped; a number or boolean comes back as its text,
     * such as 42 as "42".
     */
    private String pick(JsonObject payload, String... keys) {
        if (payload == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (StringUtils.isBlank(key) || !payload.has(key) || payload.get(key).isJsonNull()) {
                continue;
            }
            JsonElement element = payload.get(key);
            if (element.isJsonPrimitive()) {
                String value = element.getAsString();
                if (StringUtils.isNotBlank(value)) {
                    return value;
                }
            }
        }
        return "";
    }
}
