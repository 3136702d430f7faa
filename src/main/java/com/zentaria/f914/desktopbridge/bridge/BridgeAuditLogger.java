/*
 * Writes one-line audit entries for bridge traffic through SLF4J: an info line per request
 * carrying a payload digest, an info line per response with its code and latency, and a warning
 * line for failures that includes the throwable. Every request, context and response accessor is
 * null-guarded, so absent objects log as empty strings. The dispatcher relies on this when it
 * calls logError from its catch block before a request or context exists.
 */
package com.zentaria.f914.desktopbridge.bridge;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeAuditLogger {
    private static final Logger logger = LoggerFactory.getLogger(BridgeAuditLogger.class);

    public void logRequest(BridgeRequest request, BridgeExecutionContext context, String payloadRaw) {
        // Only the SHA-256 hex digest of the raw payload is logged, never the payload text itself.
        logger.info("[DESKTOP_BRIDGE][REQ] requestId={} method={} origin={} url={} payloadHash={}",
                safe(request == null ? null : request.getRequestId()),
                safe(request == null ? null : request.getMethod()),
                safe(context == null ? null : context.getOrigin()),
                safe(context == null ? null : context.getPageUrl()),
                sha256(payloadRaw));
    }

    public void logResponse(BridgeRequest request, BridgeExecutionContext context, BridgeResponse response, long latencyMs) {
        logger.info("[DESKTOP_BRIDGE][RES] requestId={} method={} origin={} code={} success={} latencyMs={}",
                safe(request == null ? null : request.getRequestId()),
                safe(request == null ? null : request.getMethod()),
                safe(context == null ? null : context.getOrigin()),
                safe(response == null ? null : response.getCode()),
                response != null && response.isSuccess(),
                latencyMs);
    }

    public void logError(BridgeRequest request, BridgeExecutionContext context, String errorCode, String message, Throwable error) {
        // The trailing Throwable has no placeholder; SLF4J treats a final extra Throwable argument
        // as the exception and prints its stack trace.
        logger.warn("[DESKTOP_BRIDGE][ERR] requestId={} method={} origin={} code={} message={}",
                safe(request == null ? null : request.getRequestId()),
                safe(request == null ? null : request.getMethod()),
                safe(context == null ? null : context.getOrigin()),
                safe(errorCode),
                safe(message),
                error);
    }

    /**
     * Null or blank input yields an empty string, and so does any digest failure, so hashing can
     * never break the log call.
     */
    private String sha256(String raw) {
        if (StringUtils.isBlank(raw)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Turns null into an empty string so the log line shows an empty value rather than the text
     * null.
     */
    private String safe(String input) {
        return StringUtils.defaultString(input);
    }
}
