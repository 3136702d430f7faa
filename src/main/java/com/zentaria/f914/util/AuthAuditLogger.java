/*
 * Writes authentication events to the logger named AUTH_AUDIT, each as a single INFO line of
 * event=... followed by key=value pairs. Each public method fixes one event name and passes its
 * fields through one of three filters: usernames through maskUser, free-text reasons and messages
 * through sanitizeReason, and short labels through safe. Blank values therefore appear as "-".
 * Secret IDs are shortened by maskSecretId, and null HTTP codes also print as "-".
 */
package com.zentaria.f914.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized auth audit logging with reason sanitization and username masking.
 */
public final class AuthAuditLogger {

    /**
     * Uses a fixed logger name rather than the class name, and every event in this class goes
     * through it.
     */
    private static final Logger AUTH_LOG = LoggerFactory.getLogger("AUTH_AUDIT");

    private AuthAuditLogger() {
    }

    public static void loginAttempt(String username, String serverEnv, String language, String source) {
        AUTH_LOG.info("event=login_attempt user={} serverEnv={} lang={} source={}",
                maskUser(username), safe(serverEnv), safe(language), safe(source));
    }

    public static void loginXmppResult(String username, int code, String phase, String reason) {
        AUTH_LOG.info("event=login_xmpp_result user={} code={} phase={} reason={}",
                maskUser(username), code, safe(phase), sanitizeReason(reason));
    }

    public static void loginApiResult(String username, String traceId, Integer httpCode, boolean success, String reason) {
        AUTH_LOG.info("event=login_api_result user={} traceId={} httpCode={} success={} reason={}",
                maskUser(username), safe(traceId), httpCode == null ? "-" : httpCode, success, sanitizeReason(reason));
    }

    /**
     * Only whether a token exists and its length are logged, never the token text.
     */
    public static void logoutStart(String username, boolean hasToken, int tokenLength, boolean hasConnection) {
        AUTH_LOG.info("event=logout_start user={} hasToken={} tokenLength={} hasConnection={}",
                maskUser(username), hasToken, tokenLength, hasConnection);
    }

    public static void logoutCleared(String username) {
        AUTH_LOG.info("event=logout_cleared user={}", maskUser(username));
    }

    public static void precheckStart(String username, int rawLen, int normalizedLen) {
        AUTH_LOG.info("event=login_precheck_start user={} rawLen={} normalizedLen={}",
                maskUser(username), rawLen, normalizedLen);
    }

    public static void precheckRequest(String username,
                                       int userLen,
                                       String encryptedSecretId,
                                       String serverEnv,
                                       String language,
                                       String source,
                                       boolean hasAuth) {
        AUTH_LOG.info("event=login_precheck_request user={} userLen={} secretId={} serverEnv={} lang={} source={} hasAuth={}",
                maskUser(username),
                userLen,
                maskSecretId(encryptedSecretId),
                safe(serverEnv),
                safe(language),
                safe(source),
                hasAuth);
    }

    public static void precheckResult(String username, String resultCode, String status, String msg) {
        AUTH_LOG.info("event=login_precheck_result user={} resultCode={} status={} msg={}",
                maskUser(username), safe(resultCode), safe(status), sanitizeReason(msg));
    }

    public static void precheckHttpResult(String username,
                                          Integer httpCode,
                                          boolean success,
                                          boolean hasBody,
                                          String reason,
                                          String serverEnv,
                                          String source) {
        AUTH_LOG.info("event=login_precheck_http_result user={} httpCode={} success={} hasBody={} reason={} serverEnv={} source={}",
                maskUser(username),
                httpCode == null ? "-" : httpCode,
                success,
                hasBody,
                sanitizeReason(reason),
                safe(serverEnv),
                safe(source));
    }

    public static void loginAbort(String username, String stage, String reason, String detail) {
        AUTH_LOG.info("event=login_abort user={} stage={} reason={} detail={}",
                maskUser(username), safe(stage), sanitizeReason(reason), sanitizeReason(detail));
    }

    /**
     * Collapses each whitespace run, including newlines, to one space and trims the result, then
     * keeps at most 200 chars so one reason stays on one log line. A blank input gives "-".
     */
    private static String sanitizeReason(String raw) {
        if (StringUtils.isBlank(raw)) {
            return "-";
        }
        String normalized = raw.replaceAll("\\s+", " ").trim();
        if (normalized.length() > 200) {
            normalized = normalized.substring(0, 200);
        }
        return normalized;
    }

    private static String safe(String value) {
        return StringUtils.defaultIfBlank(value, "-");
    }

    private static String maskUser(String username) {
        if (StringUtils.isBlank(username)) {
            return "-";
        }
        String u = username.trim();
        int at = u.indexOf('@');
        if (at > 0) {
            String local = u.substring(0, at);
            String domain = u.substring(at + 1).toLowerCase(Locale.ROOT);
            return maskLocal(local) + "@" + domain;
        }
        return maskLocal(u);
    }

    /**
     * Length 1 or 2 keeps the first char ("ab" → "a*"). Length 3 keeps the first and last ("bob" →
     * "b*b"). Anything longer keeps the two leading chars and the last one ("alice" → "al***e").
     */
    private static String maskLocal(String local) {
        if (StringUtils.isBlank(local)) {
            return "*";
        }
        String v = local.trim();
        if (v.length() <= 2) {
            return v.charAt(0) + "*";
        }
        if (v.length() == 3) {
            return v.charAt(0) + "*" + v.charAt(2);
        }
        return v.substring(0, 2) + "***" + v.substring(v.length() - 1);
    }

    /**
     * IDs of up to 12 chars show only their first two chars plus "***". Longer ones keep six chars
     * at each end, so the 16-char "abcdefghijklmnop" becomes "abcdef...klmnop".
     */
    private static String maskSecretId(String secretId) {
        if (StringUtils.isBlank(secretId)) {
            return "-";
        }
        String v = secretId.trim();
        if (v.length() <= 12) {
            return v.substring(0, 2) + "***";
        }
        return v.substring(0, 6) + "..." + v.substring(v.length() - 6);
    }
}
