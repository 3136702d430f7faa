/*
 * Builds one JSON-serializable helper request: a fresh random UUID string as request id, one
 * command, and a mutable key-value payload filled through chained put calls.
 */
package com.zentaria.f914.sip.runtime.bridge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HelperBridgeRequest {

    private final String requestId;
    private final HelperBridgeCommand command;
    private final Map<String, Object> payload;

    public HelperBridgeRequest(HelperBridgeCommand command) {
        this.requestId = UUID.randomUUID().toString();
        this.command = command;
        this.payload = new HashMap<>();
    }

    public String getRequestId() {
        return requestId;
    }

    public HelperBridgeCommand getCommand() {
        return command;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    /**
     * Returns this so calls chain; because the payload is a HashMap, putting the same key twice
     * keeps only the later value.
     */
    public HelperBridgeRequest put(String key, Object value) {
        payload.put(key, value);
        return this;
    }
}
