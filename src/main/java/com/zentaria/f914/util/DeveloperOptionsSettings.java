/*
 * Reads and writes developer switches in the app config, keeps the server environment selection
 * consistent with developer mode, and appends a tab-separated developer log file. Each setter
 * stores its value and then logs the change, but the log is written only while the log-write
 * switch is on. The four XMPP message switches are honoured only in developer mode; otherwise
 * their getters always report true. Turning developer mode off clears the ITE server choice and
 * notifies the registered listeners only when the stored value actually changed. On logout the
 * server choice and developer mode are reset unless the keep-after-logout switch is set.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public final class DeveloperOptionsSettings {

    public static final String DEVELOPER_OPTIONS = "DeveloperOptions";
    public static final String IS_DEVELOPER_OPTION_ENABLED = "isDeveloperOptionEnabled";
    public static final String IS_DEVELOPER_OPTION_WRITE = "isDeveloperOptionWrite";
    public static final String IS_AUTO_SEND_MESSAGE = "isAutoSendMessage";
    public static final String SERVER_ENVIRONMENT_OPTION = "serverEnvironmentOption";
    public static final String IS_KEEP_SERVER_ENV_AFTER_LOG_OUT = "isKeepServerEnvAfterLogOut";
    public static final String IS_XMPP_ONLINE_MESSAGE_ENABLED = "isXmppOnlineMessageEnabled";
    public static final String IS_XMPP_FCM_MESSAGE_ENABLED = "isXmppFcmMessageEnabled";
    // Developer mode 預設啟用舊版 offline。
    public static final String IS_XMPP_LEGACY_OFFLINE_ENABLED = "isXmppLegacyOfflineEnabled";
    /**
     * Each XMPP switch defaults to true when developer mode is on and nothing is stored.
     */
    public static final String IS_XMPP_API_MESSAGE_ENABLED = "isXmppApiMessageEnabled";
    /**
     * Config key holding the username whose legacy cursor was reset.
     */
    private static final String XMPP_LEGACY_CURSOR_RESET_USER = "xmppLegacyCursorResetUser";
    private static final int DEFAULT_SERVER_INDEX = 0;
    private static final int ITE_DESKTOP_INDEX = 4;
    private static final int ITE_ENVIRONMENT_OPTION = 999;
    private static final String LOG_FILE_NAME = "developer-options.log";
    /**
     * 64 KiB; readTextTail never reads less than 1024 bytes whatever is passed.
     */
    private static final int DEFAULT_LOG_TAIL_BYTES = 64 * 1024;
    private static final DateTimeFormatter LOG_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Copy-on-write so listeners can be added or removed while an event is being delivered.
     */
    private static final List<DeveloperOptionsListener> listeners = new CopyOnWriteArrayList<>();

    private DeveloperOptionsSettings() {
    }

    public static boolean isDeveloperModeEnabled() {
        return getBoolean(IS_DEVELOPER_OPTION_ENABLED, false);
    }

    public static void setDeveloperModeEnabled(boolean enabled) {
        // Compared before the write, so listeners fire only on a real change, e.g. false to true,
        // not true to true.
        boolean changed = isDeveloperModeEnabled() != enabled;
        putBoolean(IS_DEVELOPER_OPTION_ENABLED, enabled);
        // Runs on every disable, even when developer mode was already off.
        if (!enabled) {
            clearIteEnvironmentSelection();
        }
        if (changed) {
            fireDeveloperOptionsChanged(enabled);
        }
    }

    /**
     * Both developer mode and the keep-after-logout switch must be on.
     */
    public static boolean shouldExposeIteOnLogin() {
        return isDeveloperModeEnabled() && isKeepServerEnvironmentAfterLogout();
    }

    public static boolean isDeveloperLogWriteEnabled() {
        return getBoolean(IS_DEVELOPER_OPTION_WRITE, false);
    }

    public static void setDeveloperLogWriteEnabled(boolean enabled) {
        putBoolean(IS_DEVELOPER_OPTION_WRITE, enabled);
        appendLog("developer_options", "log_write", "enabled=" + enabled);
    }

    public static boolean isAutoSendMessageEnabled() {
        return getBoolean(IS_AUTO_SEND_MESSAGE, false);
    }

    public static void setAutoSendMessageEnabled(boolean enabled) {
        putBoolean(IS_AUTO_SEND_MESSAGE, enabled);
        appendLog("developer_options", "auto_send_message", "enabled=" + enabled);
    }

    public static boolean isKeepServerEnvironmentAfterLogout() {
        return getBoolean(IS_KEEP_SERVER_ENV_AFTER_LOG_OUT, false);
    }

    public static void setKeepServerEnvironmentAfterLogout(boolean enabled) {
        putBoolean(IS_KEEP_SERVER_ENV_AFTER_LOG_OUT, enabled);
        appendLog("developer_options", "keep_server_env_after_logout", "enabled=" + enabled);
    }

    public static boolean isXmppOnlineMessageEnabled() {
        // Example: with developer mode off a stored false is ignored and this returns true; with
        // it on, a stored false returns false.
        return !isDeveloperModeEnabled() || getBoolean(IS_XMPP_ONLINE_MESSAGE_ENABLED, true);
    }

    public static void setXmppOnlineMessageEnabled(boolean enabled) {
        putBoolean(IS_XMPP_ONLINE_MESSAGE_ENABLED, enabled);
        appendLog("developer_options", "xmpp_online_message", "enabled=" + enabled);
    }

    public static boolean isXmppFcmMessageEnabled() {
        return !isDeveloperModeEnabled() || getBoolean(IS_XMPP_FCM_MESSAGE_ENABLED, true);
    }

    public static void setXmppFcmMessageEnabled(boolean enabled) {
        putBoolean(IS_XMPP_FCM_MESSAGE_ENABLED, enabled);
        appendLog("developer_options", "xmpp_fcm_message", "enabled=" + enabled);
    }

    public static boolean isXmppLegacyOfflineEnabled() {
        return !isDeveloperModeEnabled() || getBoolean(IS_XMPP_LEGACY_OFFLINE_ENABLED, true);
    }

    public static void setXmppLegacyOfflineEnabled(boolean enabled) {
        putBoolean(IS_XMPP_LEGACY_OFFLINE_ENABLED, enabled);
        appendLog("developer_options", "xmpp_legacy_offline", "enabled=" + enabled);
    }

    public static boolean isXmppApiMessageEnabled() {
        return !isDeveloperModeEnabled() || getBoolean(IS_XMPP_API_MESSAGE_ENABLED, true);
    }

    public static void setXmppApiMessageEnabled(boolean enabled) {
        putBoolean(IS_XMPP_API_MESSAGE_ENABLED, enabled);
        appendLog("developer_options", "xmpp_api_message", "enabled=" + enabled);
    }

    public static boolean isXmppLegacyCursorResetFor(String username) {
        // Case-insensitive and null-tolerant, so a null username matches when no reset user is
        // stored.
        return StringUtils.equalsIgnoreCase(username, BelieveConfig.get(XMPP_LEGACY_CURSOR_RESET_USER, String.class));
    }

    public static void markXmppLegacyCursorReset(String username) {
        if (StringUtils.isBlank(username)) {
            return;
        }
        // 這個 reset user 保存在設定檔中，跨重啟保留，不綁 developer mode。
        BelieveConfig.put(XMPP_LEGACY_CURSOR_RESET_USER, username);
    }

    /**
     * Removes the stored user only when it matches the given one, so clearing for another user
     * leaves it in place.
     */
    public static void clearXmppLegacyCursorReset(String username) {
        if (isXmppLegacyCursorResetFor(username)) {
            BelieveConfig.removeQuietly(XMPP_LEGACY_CURSOR_RESET_USER);
        }
    }

    public static void resetServerEnvironmentAfterLogoutIfNeeded() {
        // With the keep switch on, logout leaves server choice and developer mode untouched.
        if (isKeepServerEnvironmentAfterLogout()) {
            return;
        }

        resetServerEnvironmentSelection();
        // May notify listeners and repeats the ITE reset, which is harmless because both keys are
        // already zero.
        setDeveloperModeEnabled(false);
        appendLog("developer_options", "logout_server_env_reset", "keep=false,type=" + DEFAULT_SERVER_INDEX + ",desktopIndex=" + DEFAULT_SERVER_INDEX + ",developerMode=false");
    }

    public static int getServerEnvironmentOption() {
        Integer value = BelieveConfig.get(SERVER_ENVIRONMENT_OPTION, Integer.class);
        // Missing value falls back to index 0.
        return value == null ? DEFAULT_SERVER_INDEX : value;
    }

    public static void setServerEnvironmentOption(int environmentType) {
        BelieveConfig.put(SERVER_ENVIRONMENT_OPTION, environmentType);
        appendLog("developer_options", "server_environment", "type=" + environmentType);
    }

    public static void addListener(DeveloperOptionsListener listener) {
        // Nulls and duplicates are ignored, so a listener is called at most once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(DeveloperOptionsListener listener) {
        listeners.remove(listener);
    }

    public static Path getDeveloperLogPath() {
        // Absolute and normalized under the app's user home directory.
        return BelieveConfig.getBelieveUserHome().resolve(LOG_FILE_NAME).toAbsolutePath().normalize();
    }

    public static void appendLog(String category, String title, String message) {
        if (!isDeveloperLogWriteEnabled()) {
            return;
        }

        try {
            Path logPath = getDeveloperLogPath();
            Files.createDirectories(logPath.getParent());
            // One entry per line: timestamp, category, title and message separated by tabs.
            String line = String.format("%s\t%s\t%s\t%s%n",
                    LOG_TIME_FORMAT.format(LocalDateTime.now()),
                    sanitize(category),
                    sanitize(title),
                    sanitize(message));
            // Created on first write and appended afterwards; any IO failure is logged, not
            // thrown.
            Files.writeString(logPath, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
    }

    public static String readDeveloperLogTail() {
        return readTextTail(getDeveloperLogPath(), DEFAULT_LOG_TAIL_BYTES);
    }

    public static void clearDeveloperLog() {
        try {
            Files.deleteIfExists(getDeveloperLogPath());
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
    }

    public static String readTextTail(Path path, int maxBytes) {
        if (path == null || !Files.exists(path)) {
            return "";
        }

        // Example: a 100000-byte file with 65536 requested starts at byte 34464 and reads the last
        // 65536 bytes.
        int safeMaxBytes = Math.max(1024, maxBytes);
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            long length = file.length();
            long start = Math.max(0, length - safeMaxBytes);
            file.seek(start);
            // The cast cannot overflow because the span is at most safeMaxBytes.
            byte[] buffer = new byte[(int) (length - start)];
            file.readFully(buffer);
            String text = new String(buffer, StandardCharsets.UTF_8);
            if (start > 0) {
                // 從檔案中間開始讀時，略過第一行可能被截斷的內容
                int firstNewline = text.indexOf('\n');
                // The partial line is kept when there is no newline or it is the last character,
                // so the result is never emptied.
                if (firstNewline >= 0 && firstNewline + 1 < text.length()) {
                    text = text.substring(firstNewline + 1);
                }
                // A "... <path>" header shows the text is truncated; a file smaller than the limit
                // is returned without it.
                return "... " + path + System.lineSeparator() + text;
            }
            return text;
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            return "";
        }
    }

    private static void fireDeveloperOptionsChanged(boolean enabled) {
        // An exception from one listener is logged and the rest are still notified.
        for (DeveloperOptionsListener listener : listeners) {
            try {
                listener.onDeveloperOptionsChanged(enabled);
            } catch (Exception ex) {
                LogSanitizer.logException(ex);
            }
        }
    }

    private static void clearIteEnvironmentSelection() {
        // Only the ITE values are reset to index 0; other server choices survive disabling
        // developer mode.
        if (getServerEnvironmentOption() == ITE_ENVIRONMENT_OPTION) {
            BelieveConfig.put(SERVER_ENVIRONMENT_OPTION, DEFAULT_SERVER_INDEX);
        }
        Integer currentServer = BelieveConfig.get("curServer", Integer.class);
        if (currentServer != null && currentServer == ITE_DESKTOP_INDEX) {
            BelieveConfig.put("curServer", DEFAULT_SERVER_INDEX);
        }
    }

    /**
     * Unconditionally resets both the environment option and curServer to index 0.
     */
    private static void resetServerEnvironmentSelection() {
        BelieveConfig.put(SERVER_ENVIRONMENT_OPTION, DEFAULT_SERVER_INDEX);
        BelieveConfig.put("curServer", DEFAULT_SERVER_INDEX);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = BelieveConfig.get(key, Boolean.class);
        return value == null ? defaultValue : value;
    }

    private static void putBoolean(String key, boolean enabled) {
        BelieveConfig.put(key, enabled);
    }

    private static String sanitize(String value) {
        // CR and LF become spaces so a value cannot split a log line.
        return value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
    }

    public interface DeveloperOptionsListener {
        void onDeveloperOptionsChanged(boolean enabled);
    }
}
