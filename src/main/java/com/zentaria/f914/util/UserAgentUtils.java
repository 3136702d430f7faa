package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.version.BuildVersion;

import org.apache.commons.lang3.StringUtils;

/**
 * Central User-Agent builder for all desktop WebView features.
 * Keep desktop client identity separate from API version.
 *
 * <p>Mobile-compatible token order:
 *   ver first, then Theme, then Language.
 */
public final class UserAgentUtils {

    // JS SDK 兼容版本号
    private static final String WEB_JS_SDK_COMPAT_VERSION = "1.0";

    private UserAgentUtils() {}

    /** $(SDK_VER) */
    public static String getDesktopAppVersion() {
        // A blank build version shows as "unknown".
        return StringUtils.defaultIfBlank(BuildVersion.VERSION, "unknown");
    }

    /** $(WEB_UA) */
    public static String getDesktopUserAgent() {
        String ver = getDesktopAppVersion();
        // toLowerCase uses the default locale.
        String os = StringUtils.defaultIfBlank(System.getProperty("os.name"), "unknown").toLowerCase();
        String osVer = StringUtils.defaultIfBlank(DesktopOperatingSystemVersion.current(), "unknown");
        // Example: "Believe 1.2.3(Desktop mac os x 14.5)" has no space before the parenthesis.
        return "Believe " + ver + "(Desktop " + os + " " + osVer + ")";
    }

    /** $(MOBILE_UA) - iOS-compatible UA (uses Mozilla..iOS ver pattern). */
    public static String getMobileCompatUserAgent() {
        String ver = getDesktopAppVersion();
        String mode = "Light";
        String lang = "en";
        try {
            String style = BelieveManager.getSessionManager().getStyleMode();
            mode = "dark".equalsIgnoreCase(style) ? "Dark" : "Light";
        } catch (Exception ignored) {}
        try {
            lang = StringUtils.defaultIfBlank(
                    BelieveManager.getSessionManager().getCurApiLanguage(), "en");
        } catch (Exception ignored) {}
        // Token order ver, Theme, Language matches the mobile format described above.
        return "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15"
                + " (KHTML, like Gecko) Mobile/15E148 iCivet iOS ver " + ver
                + " JS ver" + WEB_JS_SDK_COMPAT_VERSION + " Theme/" + mode + " Language/" + lang;
    }
}
