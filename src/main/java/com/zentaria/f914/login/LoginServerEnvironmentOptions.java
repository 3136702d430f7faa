package com.zentaria.f914.login;

import com.zentaria.f914.network.DynamicPortManager;
import com.zentaria.f914.network.NetworkSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The login page's server list, indexed as in the developer options: 0 Taiwan, 1 China, 2 India,
 * 3 Vietnam, 4 ITE (only in developer mode). Labels prefer the region's display name from the
 * dynamic network settings, then the i18n "servers" entry.
 */
public final class LoginServerEnvironmentOptions {
    private static final String[] REGION_IDS = {"tw", "cn", "in", "vn", "ITE"};
    private static final String[] SERVER_ENVS = {"prod", "prod", "in", "prod", "ite"};
    private static final String[] DEFAULT_LABELS = {"台灣", "大陸", "印度", "越南", "ITE"};
    private static final int ITE_INDEX = 4;
    private static final int ITE_ENVIRONMENT_TYPE = 999;

    public record ServerOption(String environmentId, String label, String serverEnv, int type) {
    }

    private LoginServerEnvironmentOptions() {
    }

    public static List<ServerOption> resolveServerOptions(String[] baseServers, boolean developerMode, Locale locale) {
        String language = languageKey(locale);
        List<ServerOption> options = new ArrayList<>();
        // ITE is the last entry, so stopping at ITE_INDEX drops exactly that entry outside
        // developer mode: 4 options instead of 5.
        int builtIn = developerMode ? REGION_IDS.length : ITE_INDEX;
        for (int i = 0; i < builtIn; i++) {
            // A null array, a missing index or a blank entry falls back to the built-in label for
            // that region.
            String fallback = baseServers != null && i < baseServers.length && StringUtils.isNotBlank(baseServers[i])
                    ? baseServers[i].trim() : DEFAULT_LABELS[i];
            options.add(new ServerOption(REGION_IDS[i], label(DynamicPortManager.getSettingForEnvId(REGION_IDS[i]),
                    language, fallback), SERVER_ENVS[i], environmentTypeForIndex(i)));
        }
        return options;
    }

    public static String serverEnvForIndex(int index, boolean developerMode) {
        // Index 4 outside developer mode, and any index out of range, resolve to "prod".
        if (index == ITE_INDEX && !developerMode) {
            return "prod";
        }
        return index >= 0 && index < SERVER_ENVS.length ? SERVER_ENVS[index] : "prod";
    }

    public static int environmentTypeForIndex(int index) {
        // ITE maps to 999; other indexes map to themselves, with negatives clamped to 0 (2 gives
        // 2, -3 gives 0).
        return index == ITE_INDEX ? ITE_ENVIRONMENT_TYPE : Math.max(0, index);
    }

    public static int sanitizeServerIndex(int index, int size) {
        // Any index outside [0, size) becomes 0, including every index when size is 0.
        return index >= 0 && index < size ? index : 0;
    }

    private static String label(NetworkSetting setting, String language, String fallback) {
        // No setting or a blank display name gives the fallback label.
        String dynamic = setting == null ? "" : setting.displayNameForLanguage(language);
        return StringUtils.defaultIfBlank(dynamic, fallback);
    }

    /**
     * Chinese splits into tw/cn by country; other languages pass their ISO code (ja, vi, ta, kn, es, en).
     */
    private static String languageKey(Locale locale) {
        if (locale == null) {
            return "en";
        }
        if ("zh".equalsIgnoreCase(locale.getLanguage())) {
            // Only the TW country gives "tw"; any other Chinese locale gives "cn".
            return "TW".equalsIgnoreCase(locale.getCountry()) ? "tw" : "cn";
        }
        // Returned as the locale reports it, so a locale with no language gives an empty key.
        return locale.getLanguage();
    }
}
