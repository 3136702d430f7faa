/*
 * Writes diagnostic trace lines both to an SLF4J logger and by appending to jcef_trace.log at the
 * path LogRuntimeConfig resolves. trace builds a fixed key=value line with defaults for blank
 * fields and logs it at info. traceLine takes a preformatted line, adds the trace tag, timestamp
 * and thread when missing, and logs it at warn. id supplies short identity-based ids for those
 * lines.
 */
package com.zentaria.f914.browser.jcef.logging;

import com.zentaria.f914.util.LogRuntimeConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public final class JcefLoadTraceLogger {
    private JcefLoadTraceLogger() {
    }

    /**
     * Uses the identity hash in hex, so equal objects still get different ids, while distinct
     * objects can occasionally share one.
     */
    public static String id(Object value) {
        if (value == null) {
            return "unknown";
        }
        return Integer.toHexString(System.identityHashCode(value));
    }

    public static void trace(Logger logger,
                             String phase,
                             String browserId,
                             String hostId,
                             String targetUrl,
                             String currentUrl,
                             String isLoading,
                             String httpStatus,
                             String mainFrame,
                             long elapsedMs,
                             String extra) {
        // A null logger also skips the file write, unlike traceLine, which still writes the file.
        if (logger == null) {
            return;
        }
        long ts = System.currentTimeMillis();
        // Blank text fields print as unknown, URLs and extra print as empty, and a negative
        // elapsed time prints as 0.
        String line = String.format(
                "[JCEF_TRACE] ts=%d phase=%s browserId=%s hostId=%s targetUrl=%s currentUrl=%s isLoading=%s httpStatus=%s mainFrame=%s elapsedMs=%d thread=%s %s",
                ts,
                StringUtils.defaultIfBlank(phase, "unknown"),
                StringUtils.defaultIfBlank(browserId, "unknown"),
                StringUtils.defaultIfBlank(hostId, "unknown"),
                StringUtils.defaultIfBlank(targetUrl, ""),
                StringUtils.defaultIfBlank(currentUrl, ""),
                StringUtils.defaultIfBlank(isLoading, "unknown"),
                StringUtils.defaultIfBlank(httpStatus, "unknown"),
                StringUtils.defaultIfBlank(mainFrame, "unknown"),
                Math.max(0L, elapsedMs),
                Thread.currentThread().getName(),
                StringUtils.defaultIfBlank(extra, ""));
        logger.info(line);
        writeTraceFile(line);
    }

    public static void traceLine(Logger logger, String line) {
        String normalized = StringUtils.defaultString(line);
        if (StringUtils.isBlank(normalized)) {
            return;
        }
        // Lines that already carry the tag are kept as they are, so callers may pass a complete
        // trace line.
        if (!normalized.startsWith("[JCEF_TRACE]")) {
            normalized = "[JCEF_TRACE]"
                    + " ts=" + System.currentTimeMillis()
                    + " thread=" + Thread.currentThread().getName()
                    + " " + normalized;
        }
        if (logger != null) {
            logger.warn(normalized);
        }
        writeTraceFile(normalized);
    }

    /**
     * Each call resolves the path, creates missing directories and appends one line. Any failure
     * is swallowed so tracing never breaks the caller.
     */
    private static void writeTraceFile(String line) {
        try {
            Path out = LogRuntimeConfig.resolveLogPath("jcef_trace.log");
            Files.createDirectories(out.getParent());
            Files.writeString(out, line + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }
}
