/*
 * Logs the Java version, OS name and architecture, current thread and local time at debug level,
 * tagged with the caller's stage; a null logger does nothing.
 */
package com.zentaria.f914.browser.jcef.logging;

import java.time.LocalDateTime;

import org.slf4j.Logger;

public final class JcefLogContext {
    private JcefLogContext() {
    }

    public static void logEnvironment(Logger log, String stage) {
        if (log == null) {
            return;
        }
        log.debug(
                "[JCEF_RUNTIME][ENV] stage={} at={} java.version={} os.name={} os.arch={} thread={}",
                stage,
                LocalDateTime.now(),
                System.getProperty("java.version"),
                System.getProperty("os.name"),
                System.getProperty("os.arch"),
                Thread.currentThread().getName()
        );
    }
}
