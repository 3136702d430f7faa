/*
 * String codes carried in the code field of BridgeResponse. The dispatcher writes several of these
 * as string literals, so constant values and literals must stay equal.
 */
package com.zentaria.f914.desktopbridge.bridge;

public final class BridgeErrorCodes {
    /**
     * Private constructor keeps this holder of constants from being instantiated.
     */
    private BridgeErrorCodes() {
    }

    public static final String OK = "OK";
    public static final String BAD_REQUEST = "BAD_REQUEST";
    public static final String ORIGIN_NOT_ALLOWED = "ORIGIN_NOT_ALLOWED";
    public static final String METHOD_NOT_FOUND = "METHOD_NOT_FOUND";
    public static final String SCHEMA_INVALID = "SCHEMA_INVALID";
    public static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    public static final String UNSUPPORTED = "UNSUPPORTED";
    public static final String NATIVE_EXECUTION_FAILED = "NATIVE_EXECUTION_FAILED";
    public static final String TIMEOUT = "TIMEOUT";
}
