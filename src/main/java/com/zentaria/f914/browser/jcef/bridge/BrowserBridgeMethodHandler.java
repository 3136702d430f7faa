/*
 * Callback contract that maps one bridge request to its response and can be written as a lambda.
 */
package com.zentaria.f914.browser.jcef.bridge;

@FunctionalInterface
public interface BrowserBridgeMethodHandler {
    BrowserBridgeResponse handle(BrowserBridgeRequest request);
}
