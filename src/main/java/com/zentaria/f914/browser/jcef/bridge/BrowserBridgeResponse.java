/*
 * Result of one bridge call, built only through the ok and fail factories and serialised whole to
 * JSON with Gson. A success carries code OK and message "success"; a failure carries a
 * caller-chosen code and message, plus optional data. The constructor stamps the creation time. An
 * optional afterReply action is transient, so it stays out of the JSON, and package code runs it
 * only on success.
 */
package com.zentaria.f914.browser.jcef.bridge;

import com.google.gson.Gson;

public class BrowserBridgeResponse {
    public static final String CODE_OK = "OK";
    public static final String CODE_METHOD_NOT_FOUND = "BRIDGE_METHOD_NOT_FOUND";
    public static final String CODE_INVALID_PAYLOAD = "BRIDGE_INVALID_PAYLOAD";
    public static final String CODE_ORIGIN_NOT_ALLOWED = "BRIDGE_ORIGIN_NOT_ALLOWED";
    public static final String CODE_HANDLER_FAILED = "BRIDGE_HANDLER_FAILED";
    /** 限流拒绝 */
    public static final String CODE_RATE_LIMITED = "BRIDGE_RATE_LIMITED";

    /**
     * One Gson instance is shared; it writes every non-transient field, so afterReply never
     * appears in the output.
     */
    private static final Gson GSON = new Gson();

    private final String requestId;
    private final boolean success;
    private final String code;
    private final String message;
    private final Object data;
    private final long timestamp;

    /** 回复后执行的动作，仅对成功响应执行一次；失败响应不触发 */
    private transient Runnable afterReply;

    /**
     * Package-private fluent setter; a second call replaces the earlier action instead of running
     * both.
     */
    BrowserBridgeResponse afterReply(Runnable action) {
        this.afterReply = action;
        return this;
    }

    /**
     * The action is cleared before it runs, so repeated calls run it at most once. On a failed
     * response it is dropped without running.
     */
    void runAfterReply() {
        Runnable action = this.afterReply;
        this.afterReply = null;
        if (success && action != null) {
            action.run();
        }
    }

    private BrowserBridgeResponse(String requestId, boolean success, String code, String message, Object data) {
        this.requestId = requestId;
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
        this.timestamp = System.currentTimeMillis();
    }

    public static BrowserBridgeResponse ok(String requestId, Object data) {
        return new BrowserBridgeResponse(requestId, true, CODE_OK, "success", data);
    }

    public static BrowserBridgeResponse fail(String requestId, String code, String message) {
        return new BrowserBridgeResponse(requestId, false, code, message, null);
    }

    public static BrowserBridgeResponse fail(String requestId, String code, String message, Object data) {
        return new BrowserBridgeResponse(requestId, false, code, message, data);
    }

    /**
     * data is declared as Object, so Gson writes it by its runtime type. Under Gson's default
     * settings, null fields such as data on a plain failure are left out.
     */
    public String toJson() {
        return GSON.toJson(this);
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
