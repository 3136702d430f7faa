/*
 * Supplies the user field for each Logback event. It returns the session username when that is
 * non-blank, else the bare JID, else "-". A missing session manager, or any exception thrown while
 * reading it, also yields "-", so the user lookup never makes formatting throw.
 */
package com.zentaria.f914.util;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Logback 日志输出时注入当前用户标识。
 *
 * <p>统一从 {@link SessionManager} 读取，优先用户名，其次 bare JID。</p>
 */
public class LogUserIdConverter extends ClassicConverter {

    private static final String UNKNOWN_USER = "-";

    @Override
    public String convert(ILoggingEvent event) {
        try {
            SessionManager sessionManager = BelieveManager.getSessionManager();
            if (sessionManager == null) {
                return UNKNOWN_USER;
            }

            String username = sessionManager.getUsername();
            if (StringUtils.isNotBlank(username)) {
                return username;
            }

            // The JID is read only when the username is blank, so a user with both set always
            // appears under the username.
            String bareJid = sessionManager.getStrUserBareJid();
            if (StringUtils.isNotBlank(bareJid)) {
                return bareJid;
            }
        } catch (Exception ignored) {
        }
        return UNKNOWN_USER;
    }
}
