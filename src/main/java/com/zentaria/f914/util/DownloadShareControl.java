/*
 * Decides whether download and share features are allowed using only the session's app function
 * list. Access is granted only when that list holds an object whose functionId is
 * DOWNLOAD_SHARE_CONTROL and which AppFunctionConfigUtil reports as enabled. The enforce methods
 * log the full decision and, on denial, show a debounced notice on the JavaFX thread, while the
 * apply methods show or hide controls from the same decision. Download and share are gated
 * identically, and source strings serve only for logging.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unified download and share visibility gate for App Function controls.
 */
public final class DownloadShareControl {

    public static final String CONTROL_CODE = "DOWNLOAD_SHARE_CONTROL";

    private static final Logger logger = LoggerFactory.getLogger(DownloadShareControl.class);
    private static final String FUNCTION_ID_KEY = "functionId";
    private static final String ACTION_URI_KEY = "actionURI";
    /**
     * Denial notices closer together than this are suppressed.
     */
    private static final long DENIED_NOTICE_DEBOUNCE_MS = 2000L;
    /**
     * Holds the time of the last shown notice and starts at 0, so the first denial always shows
     * one.
     */
    private static final AtomicLong LAST_DENIED_NOTICE_AT = new AtomicLong(0L);

    private DownloadShareControl() {
    }

    public static boolean enforceDownloadAllowed(String source) {
        return enforceAllowed("download", source);
    }

    public static boolean enforceShareAllowed(String source) {
        return enforceAllowed("share", source);
    }

    /**
     * The source argument is ignored, and the result is the shared decision.
     */
    public static boolean isDownloadAllowed(String source) {
        return isDownloadShareEnabled();
    }

    public static boolean isShareAllowed(String source) {
        return isDownloadShareEnabled();
    }

    /**
     * Visibility is governed only by the DOWNLOAD_SHARE_CONTROL item. Missing
     * or disabled controls deny download/share entries.
     */
    public static boolean isDownloadShareEnabled() {
        return decide(currentAppFunctionList()).allowed();
    }

    public static void applyDownloadVisibility(Node node, String source) {
        if (node == null) {
            return;
        }
        boolean enabled = isDownloadShareEnabled();
        // Clearing managed as well as visible means a hidden node also takes no layout space.
        node.setVisible(enabled);
        node.setManaged(enabled);
        logger.debug("[DOWNLOAD_SHARE_CONTROL] visibility source={} enabled={}",
                StringUtils.defaultString(source), enabled);
    }

    public static void applyShareVisibility(Node node, String source) {
        if (node == null) {
            return;
        }
        boolean enabled = isDownloadShareEnabled();
        node.setVisible(enabled);
        node.setManaged(enabled);
        logger.debug("[DOWNLOAD_SHARE_CONTROL] shareVisibility source={} enabled={}",
                StringUtils.defaultString(source), enabled);
    }

    public static void applyMenuItemVisibility(MenuItem menuItem, String source) {
        if (menuItem == null) {
            return;
        }
        boolean enabled = isDownloadShareEnabled();
        // A MenuItem has only visibility, so no managed flag is set here.
        menuItem.setVisible(enabled);
        logger.debug("[DOWNLOAD_SHARE_CONTROL] menuVisibility source={} enabled={}",
                StringUtils.defaultString(source), enabled);
    }

    /**
     * True even when the control exists but is disabled, unlike hasEnabledControl.
     */
    public static boolean hasControl(JsonArray appFunctionList) {
        JsonObject control = findControl(appFunctionList);
        return control != null;
    }

    public static boolean hasEnabledControl(JsonArray appFunctionList) {
        return decide(appFunctionList).allowed();
    }

    /**
     * Reads the session list on every call, so a later change to that list takes effect at once.
     */
    private static boolean enforceAllowed(String action, String source) {
        Decision decision = decide(currentAppFunctionList());
        logger.info("[DOWNLOAD_SHARE_CONTROL] action={} source={} allowed={} reason={} appFunctionLoaded={} controlFound={} actionUriPresent={}",
                StringUtils.defaultString(action), StringUtils.defaultString(source), decision.allowed(), decision.reason(),
                decision.appFunctionLoaded(), decision.controlFound(), decision.actionUriPresent());
        if (decision.allowed()) {
            return true;
        }
        showDeniedNotice();
        return false;
    }

    private static JsonArray currentAppFunctionList() {
        SessionManager session = BelieveManager.getSessionManager();
        return session == null ? null : session.getAppFunctionList();
    }

    /**
     * Checks run in order: a null list gives "app_function_not_loaded", a list without the control
     * gives "control_missing", a disabled control gives "control_disabled", and anything else is
     * allowed. The actionURI presence is only reported in the result and never changes the
     * outcome.
     */
    private static Decision decide(JsonArray appFunctionList) {
        if (appFunctionList == null) {
            return Decision.deny("app_function_not_loaded", false, false, false);
        }
        JsonObject control = findControl(appFunctionList);
        if (control == null) {
            return Decision.deny("control_missing", true, false, false);
        }
        boolean actionUriPresent = StringUtils.isNotBlank(readString(control, ACTION_URI_KEY));
        if (!AppFunctionConfigUtil.isFunctionItemEnabled(control)) {
            logger.debug("{} download/share control disabled actionUriPresent={}", "[Appfunction V2]", actionUriPresent);
            return Decision.deny("control_disabled", true, true, actionUriPresent);
        }
        return Decision.allow("control_present", true, true, actionUriPresent);
    }

    /**
     * Non-object and null elements are skipped, and the first matching object wins when the code
     * appears more than once.
     */
    private static JsonObject findControl(JsonArray appFunctionList) {
        if (appFunctionList == null) {
            return null;
        }
        for (JsonElement element : appFunctionList) {
            if (element == null || element.isJsonNull() || !element.isJsonObject()) {
                continue;
            }
            JsonObject obj = element.getAsJsonObject();
            if (CONTROL_CODE.equals(readString(obj, FUNCTION_ID_KEY))) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Returns "" for a missing, null, non-primitive or unreadable value, and otherwise returns the
     * trimmed string, so callers never see null.
     */
    private static String readString(JsonObject obj, String key) {
        if (obj == null || StringUtils.isBlank(key) || !obj.has(key)) {
            return "";
        }
        JsonElement element = obj.get(key);
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return "";
        }
        try {
            return StringUtils.trimToEmpty(element.getAsString());
        } catch (Exception ex) {
            logger.debug("[DOWNLOAD_SHARE_CONTROL] ignore unparsable field key={} value={}", key, element);
            return "";
        }
    }

    private static void showDeniedNotice() {
        long now = System.currentTimeMillis();
        long previous = LAST_DENIED_NOTICE_AT.get();
        // With a notice at 10000 ms, a denial at 11500 is silent because only 1500 ms have passed,
        // while one at 12000 shows.
        if (now - previous < DENIED_NOTICE_DEBOUNCE_MS) {
            return;
        }
        // If another thread updated the timestamp after it was read, this call stays silent, so
        // simultaneous denials show one notice.
        if (!LAST_DENIED_NOTICE_AT.compareAndSet(previous, now)) {
            return;
        }
        // Deferring to the JavaFX thread lets enforce calls come from any thread.
        Platform.runLater(() -> PromptBox.showNotification(
                i18n("downloadShare.permission.title", "Notice"),
                i18n("downloadShare.permission.denied", "No share/download permission"),
                true,
                360,
                100));
    }

    private static String i18n(String key, String fallback) {
        try {
            String value = BelieveManager.getI18nUtil().get(key);
            // A blank value, or one equal to the key itself, counts as an untranslated key and
            // yields the fallback.
            return StringUtils.isNotBlank(value) && !StringUtils.equals(value, key) ? value : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Carries the outcome together with the flags and reason that enforceAllowed writes to the
     * log.
     */
    private record Decision(boolean allowed,
                            String reason,
                            boolean appFunctionLoaded,
                            boolean controlFound,
                            boolean actionUriPresent) {
        private static Decision allow(String reason,
                                      boolean appFunctionLoaded,
                                      boolean controlFound,
                                      boolean actionUriPresent) {
            return new Decision(true, reason, appFunctionLoaded, controlFound, actionUriPresent);
        }

        private static Decision deny(String reason,
                                     boolean appFunctionLoaded,
                                     boolean controlFound,
                                     boolean actionUriPresent) {
            return new Decision(false, reason, appFunctionLoaded, controlFound, actionUriPresent);
        }
    }
}
