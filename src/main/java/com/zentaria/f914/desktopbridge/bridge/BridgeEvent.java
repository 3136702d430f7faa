/*
 * Serializes a named event, its arbitrary data and its creation time in milliseconds to JSON
 * through Gson reflection over the instance fields.
 */
package com.zentaria.f914.desktopbridge.bridge;

import com.google.gson.Gson;

public class BridgeEvent {
    private static final Gson GSON = new Gson();
    private final String eventName;
    private final Object data;
    private final long timestamp;

    public BridgeEvent(String eventName, Object data) {
        this.eventName = eventName;
        this.data = data;
        this.timestamp = System.currentTimeMillis();
    }

    public String toJson() {
        // Gson skips static fields by default, so GSON itself is not written; field names become
        // JSON keys.
        return GSON.toJson(this);
    }
}
