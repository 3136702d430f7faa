package com.zentaria.f914.sip.runtime.bridge;

import java.util.Map;

/**
 * One helper reply, read by Gson from a single JSON line: the echoed request id, a success flag,
 * an optional error text and a key/value payload.
 */
public class HelperBridgeResponse {

    private String requestId;
    private boolean success;
    private String error;
    private Map<String, Object> payload;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }
}
