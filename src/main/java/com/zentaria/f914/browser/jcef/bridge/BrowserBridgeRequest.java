/*
 * Parses raw JSON text from the page into a tolerant request object. Each known top-level field is
 * read only when it has the expected JSON type; otherwise it falls back to an empty string, null
 * or the current time. Two transient flags record whether method and payload had acceptable types,
 * so later checks can reject them even though the getters never return null. The setters and
 * ensure methods let the receiver replace or fill routing fields such as requestId, origin and
 * page URL after parsing. sourceBrowser carries the originating browser without being serialised.
 */
package com.zentaria.f914.browser.jcef.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class BrowserBridgeRequest {
    private String requestId;
    private String method;
    private JsonObject payload;
    private String origin;
    private String pageUrl;
    private long timestamp;
    private String sdkVersion;
    private String hostId;
    private String browserId;
    /** 请求来源浏览器（不参与 JSON 序列化） */
    private transient Object sourceBrowser;

    /**
     * Package-private, so only code in the bridge package can attach or read the originating
     * browser.
     */
    Object getSourceBrowser() {
        return sourceBrowser;
    }

    void setSourceBrowser(Object browser) {
        this.sourceBrowser = browser;
    }

    /** payload 为对象或未传时为 true；传了 null 或非对象时为 false */
    private transient boolean payloadObject = true;
    /** method 是否为合法 String（defaultString 前捕获） */
    private transient boolean methodTypeValid = true;

    /**
     * Length is measured in UTF-8 bytes, not chars: 1000 common Chinese characters take 3000 bytes
     * and are rejected when maxBytes is 2048. Null or oversize input returns null before any
     * parsing.
     */
    public static BrowserBridgeRequest fromJson(final String raw, final int maxBytes) {
        if (raw == null) {
            return null;
        }
        if (raw.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            return null;
        }
        return fromJson(raw);
    }

    /**
     * Returns null for blank text, for non-object JSON such as arrays or primitives, and for any
     * parse exception, so a null check covers all malformed input.
     */
    public static BrowserBridgeRequest fromJson(String raw) {
        if (StringUtils.isBlank(raw)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(raw);
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject root = element.getAsJsonObject();
            BrowserBridgeRequest request = new BrowserBridgeRequest();
            // An absent or JSON-null requestId gives "" and a string gives its value. Any other
            // type gives null, which getRequestId reports as "". For example, {"requestId":5}
            // reads as "" and can then be replaced through ensureRequestId.
            request.requestId = root.has("requestId")
                    && !root.get("requestId").isJsonNull()
                    ? root.get("requestId").isJsonPrimitive()
                    && root.get("requestId").getAsJsonPrimitive().isString()
                    ? root.get("requestId").getAsString() : null : "";
            JsonElement methodNode = root.get("method");
            // The flag starts true. Only a present, non-null, non-string method such as
            // {"method":42} clears it and leaves method null, so getMethod still returns "" while
            // the flag records the type error.
            request.methodTypeValid = true;
            // root.has is tested first because methodNode is null when the key is missing; a
            // missing or JSON-null method becomes "" and counts as valid.
            if (root.has("method") && !methodNode.isJsonNull()) {
                request.methodTypeValid = methodNode.isJsonPrimitive()
                        && methodNode.getAsJsonPrimitive().isString();
                request.method = request.methodTypeValid ? methodNode.getAsString() : null;
            } else {
                request.method = "";
            }
            // A payload that is present must be an object. {"payload":null} or {"payload":[1]}
            // sets payloadObject false and payload null, while an absent payload keeps the flag
            // true; getPayload returns an empty object in both null cases.
            if (root.has("payload")) {
                JsonElement payloadNode = root.get("payload");
                request.payloadObject = payloadNode != null && payloadNode.isJsonObject();
                request.payload = payloadNode != null && payloadNode.isJsonObject()
                        ? payloadNode.getAsJsonObject() : null;
            } else {
                request.payload = null;
                request.payloadObject = true;
            }
            // origin, pageUrl, sdkVersion, hostId and browserId share one rule: any JSON primitive
            // is taken with getAsString, so 8080 becomes "8080" and true becomes "true". Absent,
            // null, array and object values become "".
            request.origin = root.has("origin") && !root.get("origin").isJsonNull()
                    && root.get("origin").isJsonPrimitive()
                    ? root.get("origin").getAsString() : "";
            request.pageUrl = root.has("pageUrl") && !root.get("pageUrl").isJsonNull()
                    && root.get("pageUrl").isJsonPrimitive()
                    ? root.get("pageUrl").getAsString() : "";
            // Only a JSON number is used. An absent value or a numeric string such as "123" falls
            // back to the current clock time.
            request.timestamp = root.has("timestamp")
                    && root.get("timestamp").isJsonPrimitive()
                    && root.get("timestamp").getAsJsonPrimitive().isNumber()
                    ? root.get("timestamp").getAsLong() : System.currentTimeMillis();
            request.sdkVersion = root.has("sdkVersion") && !root.get("sdkVersion").isJsonNull()
                    && root.get("sdkVersion").isJsonPrimitive()
                    ? root.get("sdkVersion").getAsString() : "";
            request.hostId = root.has("hostId") && !root.get("hostId").isJsonNull()
                    && root.get("hostId").isJsonPrimitive()
                    ? root.get("hostId").getAsString() : "";
            request.browserId = root.has("browserId") && !root.get("browserId").isJsonNull()
                    && root.get("browserId").isJsonPrimitive()
                    ? root.get("browserId").getAsString() : "";
            return request;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The String getters map null to "", so here a non-string requestId or method looks the same
     * as a missing one; isMethodTypeValid tells the two apart for method.
     */
    public String getRequestId() {
        return StringUtils.defaultString(requestId);
    }

    public String getMethod() {
        return StringUtils.defaultString(method);
    }

    /**
     * Returns the parsed object itself when present, so changes made through it affect this
     * request. When payload is null, each call builds a new empty object, so edits to it are lost.
     */
    public JsonObject getPayload() {
        return payload == null ? new JsonObject() : payload;
    }

    public String getOrigin() {
        return StringUtils.defaultString(origin);
    }

    public String getPageUrl() {
        return StringUtils.defaultString(pageUrl);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSdkVersion() {
        return StringUtils.defaultString(sdkVersion);
    }

    public String getHostId() {
        return StringUtils.defaultString(hostId);
    }

    public String getBrowserId() {
        return StringUtils.defaultString(browserId);
    }

    /** payload 为对象或未传 */
    public boolean isPayloadObject() {
        return payloadObject;
    }

    /** method 为合法字符串（未传为 ""，合法） */
    public boolean isMethodTypeValid() {
        return methodTypeValid;
    }

    /**
     * The setters overwrite without any check, including with null, which the getters then report
     * as "".
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setBrowserId(String browserId) {
        this.browserId = browserId;
    }

    /**
     * Each ensure method replaces its field only when it is null, empty or whitespace: a
     * page-supplied "abc" is kept, while "  " is replaced by the fallback.
     */
    public void ensureRequestId(String fallbackRequestId) {
        if (StringUtils.isBlank(this.requestId)) {
            this.requestId = fallbackRequestId;
        }
    }

    public void ensureOrigin(String fallbackOrigin) {
        if (StringUtils.isBlank(this.origin)) {
            this.origin = fallbackOrigin;
        }
    }

    public void ensurePageUrl(String fallbackPageUrl) {
        if (StringUtils.isBlank(this.pageUrl)) {
            this.pageUrl = fallbackPageUrl;
        }
    }
}
