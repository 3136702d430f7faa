/*
 * Routes one raw JSON bridge call through parsing, origin trust, method lookup, permission check,
 * payload validation and the handler, returning a BridgeResponse on every path instead of
 * throwing. The registry supplies the method definition, the security gate judges the frame URL
 * and the permission, and the audit logger records the request and each outcome once parsing
 * succeeds. Each early exit builds a fail response, logs it with elapsed milliseconds from start,
 * and returns.
 */
package com.zentaria.f914.desktopbridge.bridge;

import com.zentaria.f914.desktopbridge.security.BridgeSecurityGate;

import org.apache.commons.lang3.StringUtils;

public class BridgeDispatcher {
    private final BridgeMethodRegistry registry;
    private final BridgeSecurityGate securityGate;
    private final BridgeAuditLogger auditLogger;

    public BridgeDispatcher(BridgeMethodRegistry registry, BridgeSecurityGate securityGate, BridgeAuditLogger auditLogger) {
        this.registry = registry;
        this.securityGate = securityGate;
        this.auditLogger = auditLogger;
    }

    public BridgeResponse dispatch(String rawRequest, String frameUrl) {
        long start = System.currentTimeMillis();
        BridgeRequest request = null;
        BridgeExecutionContext context = null;
        try {
            request = BridgeRequest.fromJson(rawRequest);
            // This rejection happens before any audit logging and carries an empty requestId.
            if (request == null || StringUtils.isBlank(request.getMethod()) || StringUtils.isBlank(request.getRequestId())) {
                return BridgeResponse.fail("", "BAD_REQUEST", "requestId/method required");
            }

            // Origin comes from the frame URL given by the caller; the JSON sourceOrigin field is
            // not consulted.
            String origin = frameUrl;
            boolean trusted = securityGate.isOriginAllowed(origin);
            // defaultString replaces only null, so a request pageUrl of "" is kept rather than
            // falling back to the frame URL.
            context = new BridgeExecutionContext(origin, StringUtils.defaultString(request.getPageUrl(), frameUrl), trusted);
            auditLogger.logRequest(request, context, rawRequest);

            BridgeMethodDefinition definition = registry.find(request.getMethod());
            if (definition == null) {
                BridgeResponse response = BridgeResponse.fail(request.getRequestId(), "METHOD_NOT_FOUND", "method not found");
                auditLogger.logResponse(request, context, response, System.currentTimeMillis() - start);
                return response;
            }
            // An untrusted origin does not stop dispatch by itself; trust only enters this
            // permission check for the chosen method.
            if (!securityGate.isPermissionAllowed(definition.getPermission(), trusted)) {
                BridgeResponse response = BridgeResponse.fail(request.getRequestId(), "PERMISSION_DENIED", "permission denied");
                auditLogger.logResponse(request, context, response, System.currentTimeMillis() - start);
                return response;
            }

            // No validator means every payload passes; getPayload never returns null, so
            // validators receive an empty object when payload is absent.
            ValidationResult validation = definition.getValidator() == null ? ValidationResult.ok() : definition.getValidator().validate(request.getPayload());
            if (!validation.isValid()) {
                BridgeResponse response = BridgeResponse.fail(request.getRequestId(), validation.getCode(), validation.getMessage());
                auditLogger.logResponse(request, context, response, System.currentTimeMillis() - start);
                return response;
            }

            BridgeResponse response = definition.getHandler().handle(request, context);
            auditLogger.logResponse(request, context, response, System.currentTimeMillis() - start);
            return response;
        } catch (Exception ex) {
            String requestId = request == null ? "" : request.getRequestId();
            auditLogger.logError(request, context, "NATIVE_EXECUTION_FAILED", ex.getMessage(), ex);
            return BridgeResponse.fail(requestId, "NATIVE_EXECUTION_FAILED", "native execution failed");
        }
    }
}
