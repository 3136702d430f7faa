/*
 * Builds the maps the desktop bridge returns to web pages about the running app: version, OS,
 * locale, theme, user and capabilities. Every public method reads live values from the session and
 * i18n managers on each call, so nothing is cached between calls. getVersionInfo and
 * getCompatLanguage both turn the locale tag from getLanguage into a short code through
 * mapToCompatLanguage. getLanguage falls back to a fixed tag when the i18n lookup throws.
 * LinkedHashMap keeps the keys in insertion order.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.UserAgentUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppContextNativeService {
  private static final Logger log = LoggerFactory.getLogger(AppContextNativeService.class);
  private static final String WEB_JS_SDK_COMPAT_VERSION = "1.0";

  /**
   * The capabilities argument is put in unchanged. buildNo repeats appVersion and empNo repeats
   * userId. A null style mode becomes light and a null username becomes an empty string. Unlike
   * getVersionInfo, exceptions from the managers are not caught here and reach the caller.
   */
  public Map<String, Object> getContext(Map<String, Object> capabilities) {
    Map<String, Object> out = new LinkedHashMap<>();
    String appVersion = resolveAppVersion();
    out.put("appVersion", appVersion);
    out.put("buildNo", appVersion);
    out.put("platform", System.getProperty("os.name", "unknown"));
    out.put("arch", System.getProperty("os.arch", "unknown"));
    out.put("locale", BelieveManager.getI18nUtil().getCurrentLocale().toLanguageTag());
    out.put("theme", StringUtils.defaultString(BelieveManager.getSessionManager().getStyleMode(), "light"));
    String user = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername());
    out.put("userId", user);
    out.put("empNo", user);
    out.put("capabilities", capabilities);
    return out;
  }

  /**
   * A blank sdkVersion falls back to 1.0. The theme is narrowed to exactly dark or light, and any
   * exception while reading the style mode gives light. The language entry is the short code, so a
   * ja-JP locale gives jp.
   */
  public Map<String, Object> getVersionInfo(String sdkVersion) {
    Map<String, Object> out = new LinkedHashMap<>();
    String appVersion = resolveAppVersion();
    String theme = "light";
    try {
      theme = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode()) ? "dark" : "light";
    } catch (Exception ignore) {
      theme = "light";
    }
    out.put("appVersion", appVersion);
    out.put("sdkVersion", StringUtils.defaultIfBlank(sdkVersion, WEB_JS_SDK_COMPAT_VERSION));
    out.put("device", "iOS");
    out.put("theme", theme);
    out.put("language", getCompatLanguageCode());
    // The log reads the five entries back from the map it just filled, at debug level.
    log.debug("[DESKTOP_VERSION_CONTEXT] appVersion={} sdkVersion={} device={} theme={} language={}",
        StringUtils.defaultString(String.valueOf(out.get("appVersion"))),
        StringUtils.defaultString(String.valueOf(out.get("sdkVersion"))),
        StringUtils.defaultString(String.valueOf(out.get("device"))),
        StringUtils.defaultString(String.valueOf(out.get("theme"))),
        StringUtils.defaultString(String.valueOf(out.get("language"))));
    return out;
  }

  private String resolveAppVersion() {
    return UserAgentUtils.getDesktopAppVersion();
  }

  /**
   * Returns the current locale as a tag such as zh-TW, or en-GB when the manager or locale lookup
   * throws.
   */
  public String getLanguage() {
    try {
      return BelieveManager.getI18nUtil().getCurrentLocale().toLanguageTag();
    } catch (Exception e) {
      return "en-GB";
    }
  }

  /**
   * Returns the short code next to the tag it came from, for example language tw with locale
   * zh-HK.
   */
  public Map<String, Object> getCompatLanguage() {
    String localeTag = getLanguage();
    String compatLanguage = mapToCompatLanguage(localeTag);
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("language", compatLanguage);
    out.put("locale", localeTag);
    return out;
  }

  public String getCompatLanguageCode() {
    return mapToCompatLanguage(getLanguage());
  }

  public Map<String, Object> getDarkMode() {
    Map<String, Object> out = new LinkedHashMap<>();
    String styleMode = StringUtils.defaultString(BelieveManager.getSessionManager().getStyleMode());
    boolean dark = "dark".equalsIgnoreCase(styleMode);
    out.put("darkMode", dark);
    out.put("theme", dark ? "dark" : "light");
    out.put("mode", dark ? "dark" : "light");
    return out;
  }

  /**
   * Prefixes are tested in order on the tag lower-cased with Locale.ROOT. zh-tw and zh-hk must
   * come before the bare zh test, or they would map to cn. Examples: zh-CN gives cn, vi-VN gives
   * vn, and fr-FR, an empty tag or null all fall through to en.
   */
  private String mapToCompatLanguage(String localeTag) {
    String normalized = StringUtils.defaultString(localeTag).toLowerCase(Locale.ROOT);
    if (normalized.startsWith("zh-tw") || normalized.startsWith("zh-hk")) {
      return "tw";
    }
    if (normalized.startsWith("zh")) {
      return "cn";
    }
    if (normalized.startsWith("ja")) {
      return "jp";
    }
    if (normalized.startsWith("vi")) {
      return "vn";
    }
    if (normalized.startsWith("en")) {
      return "en";
    }
    return "en";
  }
}
