package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;

import java.util.Locale;

/**
 * Central chat font-size settings for message bubbles and message input.
 */
public final class ChatFontSizeSettings {

    public static final String CONFIG_KEY = "bodySize";

    public static final int FOLLOW_SYSTEM = -1;

    public static final int SMALL = 0;

    public static final int MIDDLE = 1;

    public static final int BIG = 2;

    public static final int MORE_BIG = 3;

    public static final int SUPER_BIG = 4;

    /**
     * Used for FOLLOW_SYSTEM and for any index outside the size tables.
     */
    private static final double DEFAULT_MESSAGE_SIZE = 14;
    private static final double DEFAULT_COMPOSER_SIZE = 16;
    /**
     * Indexed by SMALL..SUPER_BIG; both arrays need five entries, e.g. MIDDLE (1) gives 14px
     * messages and a 15px composer.
     */
    private static final double[] MESSAGE_FONT_SIZES = {12, 14, 16, 18, 20};
    private static final double[] COMPOSER_FONT_SIZES = {14, 15, 18, 20, 22};

    private ChatFontSizeSettings() {
    }

    public static int getSelectedSize() {
        // Values outside -1..4 are treated as FOLLOW_SYSTEM rather than rejected.
        Integer stored = BelieveConfig.get(CONFIG_KEY, Integer.class);
        if (stored != null && isSupported(stored)) {
            return stored;
        }
        return FOLLOW_SYSTEM;
    }

    public static void setSelectedSize(int size) {
        // Unsupported sizes are stored as FOLLOW_SYSTEM, so the config holds only -1..4.
        BelieveConfig.put(CONFIG_KEY, isSupported(size) ? size : FOLLOW_SYSTEM);
    }

    public static boolean isSupported(int size) {
        return size >= FOLLOW_SYSTEM && size <= SUPER_BIG;
    }

    public static double resolveMessageFontSizePx() {
        return resolveSize(DEFAULT_MESSAGE_SIZE, MESSAGE_FONT_SIZES);
    }

    public static double resolveComposerFontSizePx() {
        return resolveSize(DEFAULT_COMPOSER_SIZE, COMPOSER_FONT_SIZES);
    }

    public static String messageFontSizeStyle() {
        return fontSizeStyle(resolveMessageFontSizePx());
    }

    public static String composerFontSizeStyle() {
        return fontSizeStyle(resolveComposerFontSizePx());
    }

    /**
     * Strips any earlier chat font variables, case-insensitively, and appends fresh ones. For
     * example, "a: b" with MIDDLE becomes "a: b; -chat-message-font-size: 14.0px;
     * -chat-composer-font-size: 15.0px;".
     */
    public static String mergeChatFontVariablesStyle(String existingStyle) {
        String merged = existingStyle == null
                ? ""
                : existingStyle
                .replaceAll("(?i)-chat-message-font-size\\s*:[^;]*;?", "")
                .replaceAll("(?i)-chat-composer-font-size\\s*:[^;]*;?", "")
                .trim();
        // Closes the last kept declaration so the appended ones parse separately.
        if (!merged.isEmpty() && !merged.endsWith(";")) {
            merged += ";";
        }
        return (merged
                + " -chat-message-font-size: " + formatPx(resolveMessageFontSizePx()) + ";"
                + " -chat-composer-font-size: " + formatPx(resolveComposerFontSizePx()) + ";").trim();
    }

    public static String mergeMessageFontSizeStyle(String existingStyle) {
        return mergeFontSizeStyle(existingStyle, resolveMessageFontSizePx());
    }

    public static String mergeComposerFontSizeStyle(String existingStyle) {
        return mergeFontSizeStyle(existingStyle, resolveComposerFontSizePx());
    }

    /**
     * Replaces every -fx-font-size declaration with a single one at sizePx. A null or empty style
     * gives just "-fx-font-size: N.Npx;".
     */
    public static String mergeFontSizeStyle(String existingStyle, double sizePx) {
        String merged = existingStyle == null
                ? ""
                : existingStyle.replaceAll("(?i)-fx-font-size\\s*:[^;]*;?", "").trim();
        if (!merged.isEmpty() && !merged.endsWith(";")) {
            merged += ";";
        }
        return (merged + " " + fontSizeStyle(sizePx)).trim();
    }

    public static String getDisplayName() {
        return getDisplayName(getSelectedSize());
    }

    public static String getDisplayName(int size) {
        return switch (size) {
            case FOLLOW_SYSTEM -> i18n("follow.system", "\u8ddf\u96a8\u7cfb\u7d71");
            case SMALL -> i18n("small", "\u5c0f");
            case MIDDLE -> i18n("middle", "\u666e\u901a");
            case BIG -> i18n("big", "\u5927");
            case MORE_BIG -> i18n("more_big", "\u8d85\u5927");
            case SUPER_BIG -> i18n("super_big", "\u7279\u5927");
            default -> i18n("follow.system", "\u8ddf\u96a8\u7cfb\u7d71");
        };
    }

    public static double getPreviewFontSizePx(int size) {
        if (size == FOLLOW_SYSTEM) {
            return DEFAULT_MESSAGE_SIZE;
        }
        if (size >= SMALL && size <= SUPER_BIG) {
            return MESSAGE_FONT_SIZES[size];
        }
        return DEFAULT_MESSAGE_SIZE;
    }

    private static double resolveSize(double defaultSize, double[] sizes) {
        int selected = getSelectedSize();
        if (selected == FOLLOW_SYSTEM) {
            return defaultSize;
        }
        // Also bounds by the array length so a shorter table cannot be overrun.
        if (selected >= SMALL && selected < sizes.length) {
            return sizes[selected];
        }
        return defaultSize;
    }

    private static String fontSizeStyle(double sizePx) {
        return "-fx-font-size: " + formatPx(sizePx) + ";";
    }

    private static String formatPx(double sizePx) {
        // Uses Locale.ROOT so the decimal separator is always '.', which CSS needs; for example,
        // 14 gives "14.0px" in every locale.
        return String.format(Locale.ROOT, "%.1fpx", sizePx);
    }

    private static String i18n(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        // Falls back when the lookup is missing, blank, or just echoes the key back.
        if (value == null || value.trim().isEmpty() || key.equals(value.trim())) {
            return fallback;
        }
        return value;
    }
}
