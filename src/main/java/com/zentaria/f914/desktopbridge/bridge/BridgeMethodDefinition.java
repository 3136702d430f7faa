/*
 * Binds a method name to its permission level, optional validator and handler. The registry keys
 * definitions by the name, and the dispatcher checks the permission, then runs the validator if
 * present, then calls the handler.
 */
package com.zentaria.f914.desktopbridge.bridge;

public class BridgeMethodDefinition {
    private final String method;
    private final BridgeMethodPermission permission;
    /**
     * May be null, meaning no validation; the handler is called without a null check, so a null
     * handler ends in NATIVE_EXECUTION_FAILED.
     */
    private final BridgePayloadValidator validator;
    private final BridgeMethodHandler handler;

    public BridgeMethodDefinition(String method, BridgeMethodPermission permission, BridgePayloadValidator validator, BridgeMethodHandler handler) {
        this.method = method;
        this.permission = permission;
        this.validator = validator;
        this.handler = handler;
    }

    public String getMethod() {
        return method;
    }

    public BridgeMethodPermission getPermission() {
        return permission;
    }

    public BridgePayloadValidator getValidator() {
        return validator;
    }

    public BridgeMethodHandler getHandler() {
        return handler;
    }
}
