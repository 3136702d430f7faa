/*
 * Forwards plain messages and exceptions to a single SLF4J logger named LEGACY_RUNTIME: out logs
 * at info, err logs at warn, and a null message becomes an empty string.
 */
package com.zentaria.f914.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legacy logging shim that routes output through SLF4J.
 */
public final class LogSanitizer {

    private static final Logger logger = LoggerFactory.getLogger("LEGACY_RUNTIME");

    private LogSanitizer() {
    }


    /**
     * A null throwable is dropped silently; any other is logged at error with its stack trace.
     */
    public static void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        logger.error("Unhandled exception", throwable);
    }


    public static void out(String message) {
        logger.info(message == null ? "" : message);
    }


    public static void err(String message) {
        logger.warn(message == null ? "" : message);
    }
}
