/*
 * Checks a payload before the handler runs; the dispatcher always passes a non-null object.
 */
package com.zentaria.f914.desktopbridge.bridge;

import com.google.gson.JsonObject;

@FunctionalInterface
public interface BridgePayloadValidator {
    ValidationResult validate(JsonObject payload);
}
