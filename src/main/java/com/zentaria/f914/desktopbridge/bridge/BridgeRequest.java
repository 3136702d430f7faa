/*
 * Envelope of an incoming call, filled by Gson reflection from matching JSON keys; there are no
 * setters, so fields change only through parsing. Keys missing from the JSON leave fields null, or
 * 0 for the timestamp.
 */
package com.zentaria.f914.desktopbridge.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class BridgeRequest {
    private static final Gson GSON = new Gson();

    private String requestId;
    private String method;
    private JsonObject payload;
    private String sourceOrigin;
    private String sdkVersion;
    private String pageUrl;
    private long timestamp;

    public static BridgeRequest fromJson(String raw) {
        // Blank input returns null, which the dispatcher reports as BAD_REQUEST; malformed JSON
        // instead throws from Gson.
        if (StringUtils.isBlank(raw)) {
            return null;
        }
        return GSON.fromJson(raw, BridgeRequest.class);
    }

    public String getRequestId() {
        return requestId;
    }

    public String getMethod() {
        return method;
    }

    public JsonObject getPayload() {
        // A missing payload yields a new empty JsonObject on each call, so changes made to it are
        // not kept.
        return payload == null ? new JsonObject() : payload;
    }

    public String getSourceOrigin() {
        return sourceOrigin;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
