/*
 * Holds four error-code strings, each equal to its own constant name; the private constructor
 * blocks creating instances.
 */
package com.zentaria.f914.browser.jcef.compat;

public final class CmCompatErrorCodes {
    public static final String CM_BRIDGE_UNAVAILABLE = "CM_BRIDGE_UNAVAILABLE";
    public static final String CM_UNSUPPORTED_METHOD = "CM_UNSUPPORTED_METHOD";
    public static final String CM_BAD_ARGUMENT = "CM_BAD_ARGUMENT";
    public static final String CM_CALLBACK_ERROR = "CM_CALLBACK_ERROR";

    private CmCompatErrorCodes() {
    }
}
