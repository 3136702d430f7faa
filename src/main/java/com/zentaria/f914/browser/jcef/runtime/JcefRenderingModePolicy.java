/*
 * Decides, from JVM system properties, the OS name and a window-style setting, whether to use
 * windowless rendering and whether the baseline browser is created offscreen. Each public check is
 * true if its own boolean property is set, or if a shared macOS rule holds. That rule needs a Mac
 * OS name, a baseline window style and its own property. Values are read again on every call, so a
 * changed property takes effect on the next check.
 */
package com.zentaria.f914.browser.jcef.runtime;

import java.util.Locale;

public final class JcefRenderingModePolicy {
    public static final String MAC_BASELINE_OSR_ENABLED_PROPERTY = "believe.jcef.mac.baseline.osr.enabled";
    private static final String WINDOWLESS_ENABLED_PROPERTY = "believe.jcef.windowless.enabled";
    private static final String BROWSER_OFFSCREEN_PROPERTY = "believe.jcef.browser.offscreen";
    private static final String SWING_WINDOW_STYLE_PROPERTY = "believe.jcef.swing.window.style";
    private static final String SWING_WINDOW_STYLE_ENV = "BELIEVE_JCEF_SWING_WINDOW_STYLE";

    private JcefRenderingModePolicy() {
    }

    public static boolean shouldEnableWindowlessRendering() {
        return booleanProperty(WINDOWLESS_ENABLED_PROPERTY, false) || isMacBaselineOsrEnabled();
    }

    public static boolean shouldCreateBaselineBrowserOffscreen() {
        return booleanProperty(BROWSER_OFFSCREEN_PROPERTY, false) || isMacBaselineOsrEnabled();
    }

    private static boolean isMacBaselineOsrEnabled() {
        return isMacOs()
                && isBaselineWindowStyle()
                && booleanProperty(MAC_BASELINE_OSR_ENABLED_PROPERTY, false);
    }

    private static boolean isMacOs() {
        return normalized(System.getProperty("os.name")).contains("mac");
    }

    /**
     * The system property takes precedence over the environment variable, and the style counts as
     * baseline when both are unset or blank. For example, " Demo " normalizes to "demo" and
     * matches, while "fancy" returns false.
     */
    private static boolean isBaselineWindowStyle() {
        String configured = normalized(System.getProperty(SWING_WINDOW_STYLE_PROPERTY));
        if (configured.isEmpty()) {
            configured = normalized(System.getenv(SWING_WINDOW_STYLE_ENV));
        }
        if (configured.isEmpty()) {
            return true;
        }
        return "baseline".equals(configured)
                || "demo".equals(configured)
                || "pure_swing".equals(configured)
                || "minimal".equals(configured)
                || "single".equals(configured);
    }

    /**
     * Accepts 1/true/yes/on and 0/false/no/off after normalizing. A blank value or any other word,
     * such as "maybe", falls back to defaultValue.
     */
    private static boolean booleanProperty(String key, boolean defaultValue) {
        String value = normalized(System.getProperty(key));
        if (value.isEmpty()) {
            return defaultValue;
        }
        if ("1".equals(value) || "true".equals(value) || "yes".equals(value) || "on".equals(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equals(value) || "no".equals(value) || "off".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Turns null into an empty string so callers can test isEmpty instead of null. Locale.ROOT
     * keeps lowercasing the same under any default locale.
     */
    private static String normalized(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
