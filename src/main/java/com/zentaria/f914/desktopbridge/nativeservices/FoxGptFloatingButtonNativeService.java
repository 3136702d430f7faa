/*
 * Shows or hides the AI floating button for a web request, gated by AiFeatureGate. setVisible uses
 * forcedVisible when it is given. Otherwise resolveVisible reads the payload: visibility keys
 * first, then hide keys, then an action word, and visible as the default. The parseVisible
 * overloads turn booleans, numbers and a set of English and Chinese words into true, false or the
 * supplied fallback.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.browser.foxgpt.FoxGptH5FloatingButton;
import com.zentaria.f914.util.AiFeatureGate;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoxGptFloatingButtonNativeService {
  private static final Logger logger = LoggerFactory.getLogger(FoxGptFloatingButtonNativeService.class);

  public Map<String, Object> setVisible(JsonObject payload, Boolean forcedVisible, String method, String pageUrl) {
    boolean requestedVisible = forcedVisible != null
        ? forcedVisible.booleanValue()
        : resolveVisible(payload, true);
    // The gate overrides the request. Asking to show with the gate off hides the button and adds
    // the reason ai_feature_disabled; hiding is never blocked.
    boolean visible = AiFeatureGate.isEnabled() && requestedVisible;
    // affected is whatever count the static call returns, and success stays true whatever that
    // count is.
    int affected = FoxGptH5FloatingButton.setFloatingButtonVisibleForAll(visible, method);
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("success", true);
    out.put("visible", visible);
    out.put("show", visible);
    out.put("enabled", visible);
    out.put("affected", affected);
    out.put("method", StringUtils.defaultString(method));
    out.put("pageUrl", StringUtils.defaultString(pageUrl));
    if (requestedVisible && !visible) {
      out.put("reason", "ai_feature_disabled");
    }
    // The page URL is cut to 180 characters only in the log; the map keeps the full value.
    logger.info("[FOXGPT_FLOATING_BUTTON] setVisible method={} visible={} affected={} pageUrl={}",
        StringUtils.defaultString(method),
        visible,
        affected,
        StringUtils.abbreviate(StringUtils.defaultString(pageUrl), 180));
    return out;
  }

  /**
   * The first readable key in the first group decides, so visible false with hide false gives
   * false. Otherwise hidden or hide is inverted, then an action word such as show or close is
   * used, and finally the fallback.
   */
  static boolean resolveVisible(JsonObject payload, boolean fallback) {
    if (payload == null) {
      return fallback;
    }
    Boolean direct = firstBoolean(payload,
        "visible", "show", "isShow", "isVisible", "showButton", "icon", "showIcon",
        "showFloatingButton", "enable", "enabled", "display");
    if (direct != null) {
      return direct;
    }
    Boolean hidden = firstBoolean(payload, "hidden", "hide");
    if (hidden != null) {
      return !hidden;
    }
    String action = firstString(payload, "action", "cmd", "type", "status");
    Boolean actionVisible = parseVisible(action, null);
    return actionVisible == null ? fallback : actionVisible;
  }

  /**
   * A key whose value does not parse, such as an object or the word maybe, is skipped and the next
   * key is tried.
   */
  private static Boolean firstBoolean(JsonObject payload, String... keys) {
    for (String key : keys) {
      if (payload.has(key) && !payload.get(key).isJsonNull()) {
        Boolean parsed = parseVisible(payload.get(key), null);
        if (parsed != null) {
          return parsed;
        }
      }
    }
    return null;
  }

  /**
   * Unlike firstBoolean, this returns the first present key's text even when it is not a known
   * word, so later keys are not tried.
   */
  private static String firstString(JsonObject payload, String... keys) {
    for (String key : keys) {
      if (payload.has(key) && !payload.get(key).isJsonNull()) {
        return payload.get(key).getAsString();
      }
    }
    return "";
  }

  /**
   * Booleans pass through, numbers are compared with zero after getAsInt so 2 is true, and strings
   * go to the word matcher. Objects, arrays and any conversion exception give the fallback.
   */
  private static Boolean parseVisible(JsonElement value, Boolean fallback) {
    if (value == null || value.isJsonNull()) {
      return fallback;
    }
    try {
      if (!value.isJsonPrimitive()) {
        return fallback;
      }
      if (value.getAsJsonPrimitive().isBoolean()) {
        return value.getAsBoolean();
      }
      if (value.getAsJsonPrimitive().isNumber()) {
        return value.getAsInt() != 0;
      }
      if (!value.getAsJsonPrimitive().isString()) {
        return fallback;
      }
      return parseVisible(value.getAsString(), fallback);
    } catch (Exception ignore) {
      return fallback;
    }
  }

  /**
   * Matching is exact after trimming and lower-casing with Locale.ROOT, so " Show " is true, while
   * "shows" or "visible now" get the fallback.
   */
  private static Boolean parseVisible(String value, Boolean fallback) {
    String normalized = StringUtils.trimToEmpty(value).toLowerCase(Locale.ROOT);
    if (StringUtils.isBlank(normalized)) {
      return fallback;
    }
    if ("1".equals(normalized) || "true".equals(normalized) || "y".equals(normalized) || "yes".equals(normalized)
        || "show".equals(normalized) || "shown".equals(normalized) || "visible".equals(normalized)
        || "open".equals(normalized) || "on".equals(normalized) || "enable".equals(normalized)
        || "enabled".equals(normalized) || "display".equals(normalized)
        || "顯示".equals(normalized) || "显示".equals(normalized) || "開啟".equals(normalized) || "开启".equals(normalized)) {
      return true;
    }
    if ("0".equals(normalized) || "false".equals(normalized) || "n".equals(normalized) || "no".equals(normalized)
        || "hide".equals(normalized) || "close".equals(normalized) || "off".equals(normalized)
        || "disable".equals(normalized) || "disabled".equals(normalized) || "hidden".equals(normalized)
        || "invisible".equals(normalized) || "隱藏".equals(normalized) || "隐藏".equals(normalized)
        || "關閉".equals(normalized) || "关闭".equals(normalized)) {
      return false;
    }
    return fallback;
  }
}
