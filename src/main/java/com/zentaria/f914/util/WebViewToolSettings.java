/*
 * Stores the choice of web view engine and maps engine ids to display labels. Every getter for the
 * selected or effective engine returns jcef, and only jcef passes isSupported. As a result,
 * setSelectedTool writes jcef to BelieveConfig for any input that fails the check; the webview id
 * only affects labels.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;

import org.apache.commons.lang3.StringUtils;

public final class WebViewToolSettings {

    public static final String CONFIG_KEY = "webview_tool";
    public static final String JCEF = "jcef";
    public static final String JAVAFX = "webview";

    private WebViewToolSettings() {
    }

    public static String getSelectedTool() {
        return JCEF;
    }

    public static void setSelectedTool(String tool) {
        BelieveConfig.put(CONFIG_KEY, isSupported(tool) ? tool : JCEF);
    }

    /**
     * Trims and compares case-insensitively, so " JCEF " is supported while null, blank or webview
     * are not.
     */
    public static boolean isSupported(String tool) {
        String normalized = StringUtils.trimToEmpty(tool);
        return JCEF.equalsIgnoreCase(normalized);
    }

    public static String resolveBackendHint(String systemBackendHint) {
        return JCEF;
    }

    public static String getDisplayName() {
        return getDisplayName(getSelectedTool());
    }

    public static String getNavigationDisplayName() {
        return getEffectiveDisplayName();
    }

    public static String getEffectiveTool() {
        return JCEF;
    }

    public static String getEffectiveDisplayName() {
        return getDisplayName(getEffectiveTool());
    }

    /**
     * A blank or null id falls back to jcef. Unknown ids get the literal JCEF instead of a
     * translated label.
     */
    public static String getDisplayName(String tool) {
        String normalized = StringUtils.defaultIfBlank(tool, JCEF);
        if (JCEF.equalsIgnoreCase(normalized)) {
            return i18n("webview.tool.standard", "標準模式");
        }
        if (JAVAFX.equalsIgnoreCase(normalized)) {
            return i18n("webview.tool.compat", "相容模式");
        }
        return "JCEF";
    }

    public static String getOptionDisplayName(String tool) {
        if (JAVAFX.equalsIgnoreCase(tool)) {
            return i18n("webview.tool.compat.option", "相容模式（JavaFX WebView）");
        }
        return i18n("webview.tool.jcef.option", "標準模式（JCEF）");
    }

    public static String[] supportedTools() {
        return new String[]{JCEF};
    }

    /**
     * Uses the fallback when the translation is null, blank, or equal to its own key after
     * trimming.
     */
    private static String i18n(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        if (value == null || value.trim().isEmpty() || key.equals(value.trim())) {
            return fallback;
        }
        return value;
    }
}
