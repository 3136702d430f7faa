/*
 * Decides whether the SIP feature is on. A packaged process is refused unless the override
 * property parses true; otherwise a per-user config value wins, then the system property, then the
 * environment variable, else false. The config key is suffixed with the signed-in user's bare JID
 * or username, trimmed, resource stripped and lowercased, and falls back to the unscoped key when
 * no user can be read. setEnabled and clearConfiguredEnabled write and remove that same per-user
 * key.
 */
package com.zentaria.f914.sip;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.update.WindowsPackageIdentity;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class SipFeatureToggle {

    public static final String SIP_ENABLED_PROPERTY = "believe.sip.enabled";
    public static final String SIP_ENABLED_ENV = "BELIEVE_SIP_ENABLED";
    public static final String SIP_ENABLED_CONFIG_KEY = "sipFeatureEnabled";
    public static final String SIP_PACKAGED_RUNTIME_OVERRIDE_PROPERTY = "believe.sip.allowPackagedRuntime";

    private SipFeatureToggle() {
    }

    /**
     * A non-blank but unrecognized property value returns false at once: "maybe" disables SIP even
     * if the environment variable says "true".
     */
    public static boolean isEnabled() {
        if (!isRuntimeAllowed(
                WindowsPackageIdentity.isPackagedProcess(),
                System.getProperty(SIP_PACKAGED_RUNTIME_OVERRIDE_PROPERTY))) {
            return false;
        }
        Boolean configValue = getConfiguredEnabled();
        if (configValue != null) {
            return configValue;
        }

        String propertyValue = System.getProperty(SIP_ENABLED_PROPERTY);
        if (StringUtils.isNotBlank(propertyValue)) {
            return parseBoolean(propertyValue, false);
        }

        String envValue = System.getenv(SIP_ENABLED_ENV);
        if (StringUtils.isNotBlank(envValue)) {
            return parseBoolean(envValue, false);
        }

        return false;
    }

    public static Boolean getConfiguredEnabled() {
        return BelieveConfig.get(currentUserConfigKey(), Boolean.class);
    }

    public static void setEnabled(boolean enabled) {
        BelieveConfig.put(currentUserConfigKey(), enabled);
    }

    public static void clearConfiguredEnabled() {
        BelieveConfig.removeQuietly(currentUserConfigKey());
    }

    /**
     * Example: a bare JID " Alpha/Work" yields "sipFeatureEnabled.alpha"; no session yields the
     * plain key.
     */
    static String currentUserConfigKey() {
        String userScope = currentUserScope();
        if (StringUtils.isBlank(userScope)) {
            return SIP_ENABLED_CONFIG_KEY;
        }
        return SIP_ENABLED_CONFIG_KEY + "." + userScope;
    }

    /**
     * The username is used only when the bare JID is blank; any exception, such as no session,
     * gives "".
     */
    private static String currentUserScope() {
        try {
            String bareJid = BelieveManager.getSessionManager().getStrUserBareJid();
            if (StringUtils.isNotBlank(bareJid)) {
                return normalizeScope(bareJid);
            }
            String username = BelieveManager.getSessionManager().getUsername();
            return normalizeScope(username);
        } catch (Exception e) {
            return "";
        }
    }

    static boolean isRuntimeAllowed(boolean packagedProcess, String packagedOverride) {
        // A non-packaged process is always allowed; a packaged one needs an override that parses
        // true.
        return !packagedProcess || parseBoolean(packagedOverride, false);
    }

    private static String normalizeScope(String rawValue) {
        String normalized = StringUtils.trimToEmpty(rawValue);
        int resourceIndex = normalized.indexOf('/');
        if (resourceIndex >= 0) {
            normalized = normalized.substring(0, resourceIndex);
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Case-insensitive and trimmed; null or any other text returns the default.
     */
    private static boolean parseBoolean(String rawValue, boolean defaultValue) {
        String normalized = StringUtils.trimToEmpty(rawValue).toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "1", "true", "yes", "on" -> true;
            case "0", "false", "no", "off" -> false;
            default -> defaultValue;
        };
    }
}
