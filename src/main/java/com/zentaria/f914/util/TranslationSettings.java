/*
 * Reads and stores the translation language code in the app config under one key, falling back to
 * "en" for missing or blank values, and maps codes to display names.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;

import org.apache.commons.lang3.StringUtils;

public final class TranslationSettings {

    public static final String CONFIG_KEY = "translate_language";
    public static final String DEFAULT_LANGUAGE = "en";

    private TranslationSettings() {
    }

    /**
     * A missing, empty or whitespace-only stored value returns "en".
     */
    public static String getLanguageCode() {
        String language = BelieveConfig.get(CONFIG_KEY, String.class);
        return StringUtils.defaultIfBlank(language, DEFAULT_LANGUAGE);
    }

    /**
     * Blank input is saved as "en", so a blank code is never stored.
     */
    public static void setLanguageCode(String languageCode) {
        BelieveConfig.put(CONFIG_KEY, StringUtils.defaultIfBlank(languageCode, DEFAULT_LANGUAGE));
    }

    public static String getLanguageDisplayName() {
        return getLanguageDisplayName(getLanguageCode());
    }

    /**
     * Codes outside the listed cases, such as "fr", fall to the default branch and show English.
     */
    public static String getLanguageDisplayName(String languageCode) {
        return switch (StringUtils.defaultIfBlank(languageCode, DEFAULT_LANGUAGE)) {
            case "zh" -> "\u7b80\u4f53\u4e2d\u6587";
            case "zh-TW" -> "\u7e41\u9ad4\u4e2d\u6587";
            case "jp" -> "\u65e5\u672c\u8a9e";
            case "vn" -> "Ti\u1ebfng Vi\u1ec7t";
            default -> "English";
        };
    }

    /**
     * Returns a new array on each call, so callers may change it freely.
     */
    public static String[] supportedLanguageCodes() {
        return new String[]{"zh", "zh-TW", "en", "jp", "vn"};
    }
}
