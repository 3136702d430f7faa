/*
 * Callback that runs a registered method and builds its response from request and context.
 */
package com.zentaria.f914.desktopbridge.bridge;

@FunctionalInterface
public interface BridgeMethodHandler {
    BridgeResponse handle(BridgeRequest request, BridgeExecutionContext context);
}
