/*
 * Immutable reply that can be built only through the static factories and is stamped with its
 * creation time. ok always sets success true with code OK; both fail variants set success false
 * with the caller's code, and only the longer one carries data. toJson serializes the instance
 * fields with Gson.
 */
package com.zentaria.f914.desktopbridge.bridge;

import com.google.gson.Gson;

public class BridgeResponse {
    private static final Gson GSON = new Gson();
    private final String requestId;
    private final boolean success;
    private final String code;
    private final String message;
    private final Object data;
    private final long timestamp;

    private BridgeResponse(String requestId, boolean success, String code, String message, Object data) {
        this.requestId = requestId;
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
        // Time of building the response, not of receiving the request.
        this.timestamp = System.currentTimeMillis();
    }

    public static BridgeResponse ok(String requestId, Object data) {
        // Every success uses this same fixed message literal, whatever the data.
        return new BridgeResponse(requestId, true, BridgeErrorCodes.OK, "成功", data);
    }

    public static BridgeResponse fail(String requestId, String code, String message) {
        // data stays null, and Gson omits null fields by default, so the JSON has no data key.
        return new BridgeResponse(requestId, false, code, message, null);
    }

    public static BridgeResponse fail(String requestId, String code, String message, Object data) {
        return new BridgeResponse(requestId, false, code, message, data);
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * Read by the audit logger to record outcome and code.
     */
    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }
}
