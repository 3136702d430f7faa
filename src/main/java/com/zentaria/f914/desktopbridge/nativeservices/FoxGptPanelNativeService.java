/*
 * Bridges page requests to open or close the in-app assistant H5 panel and returns a result map to
 * the caller. openPanel checks the AI feature gate, takes the target URL from the first non-blank
 * of several alias keys, may capture a screenshot of the calling browser, then hands off to
 * FoxGptH5Panel.open and adds method and pageUrl to its result. closePanel picks a source label
 * and hands off to FoxGptH5Panel.closeActivePanel. Both log with pageUrl cut to 180 characters,
 * and the target URL is logged with its query hidden.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.browser.foxgpt.FoxGptH5Panel;
import com.zentaria.f914.util.AiFeatureGate;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoxGptPanelNativeService {
    private static final Logger logger = LoggerFactory.getLogger(FoxGptPanelNativeService.class);

    /**
     * Passes an empty browserId, so no screenshot is attempted on this path.
     */
    public Map<String, Object> openPanel(JsonObject params, String method, String pageUrl) {
        return openPanel(params, method, pageUrl, "");
    }

    public Map<String, Object> openPanel(JsonObject params, String method, String pageUrl, String browserId) {
        String targetUrl = firstString(params, "url", "targetUrl", "actionURI", "actionUri", "href");
        Map<String, Object> out = new LinkedHashMap<>();
        // The gate is checked before the URL, so a disabled feature reports ai_feature_disabled
        // even when no URL was given.
        if (!AiFeatureGate.isEnabled()) {
            out.put("success", false);
            out.put("opened", false);
            out.put("reason", "ai_feature_disabled");
            out.put("method", StringUtils.defaultString(method));
            out.put("pageUrl", StringUtils.defaultString(pageUrl));
            logger.info("[FOXGPT_H5_PANEL] openPanel blocked method={} reason=ai_feature_disabled", StringUtils.defaultString(method));
            return out;
        }
        if (StringUtils.isBlank(targetUrl)) {
            out.put("success", false);
            out.put("opened", false);
            out.put("reason", "url_required");
            out.put("method", StringUtils.defaultString(method));
            out.put("pageUrl", StringUtils.defaultString(pageUrl));
            return out;
        }
        // Capture runs only for a non-blank browserId; its result is only logged and does not
        // decide whether the panel opens.
        boolean screenshotCaptured = StringUtils.isNotBlank(browserId)
                && FoxGptScreenshotTempNativeService.captureForFoxGptClick(browserId);
        // Panel entries are copied first, so the method and pageUrl put afterwards replace any
        // same keys; a blank method is sent as "foxgpt.openPanel".
        out.putAll(FoxGptH5Panel.open(targetUrl, StringUtils.defaultIfBlank(method, "foxgpt.openPanel")));
        out.put("method", StringUtils.defaultString(method));
        out.put("pageUrl", StringUtils.defaultString(pageUrl));
        logger.info("[FOXGPT_H5_PANEL] openPanel method={} screenshotCaptured={} opened={} pageUrl={} target={}",
                StringUtils.defaultString(method),
                screenshotCaptured,
                out.get("opened"),
                StringUtils.abbreviate(StringUtils.defaultString(pageUrl), 180),
                safeUrl(targetUrl));
        return out;
    }

    public Map<String, Object> closePanel(JsonObject params, String method, String pageUrl) {
        // Source label falls back from the source/action/type params to the method, then to
        // "foxgpt.closePanel"; closing is not checked against AiFeatureGate.
        String source = firstString(params, "source", "action", "type");
        Map<String, Object> out = FoxGptH5Panel.closeActivePanel(
                StringUtils.defaultIfBlank(source, StringUtils.defaultIfBlank(method, "foxgpt.closePanel"))
        );
        // Writes straight into the map returned by closeActivePanel, so that map must be mutable.
        out.put("method", StringUtils.defaultString(method));
        out.put("pageUrl", StringUtils.defaultString(pageUrl));
        logger.info("[FOXGPT_H5_PANEL] closePanel method={} closed={} pageUrl={}",
                StringUtils.defaultString(method),
                out.get("closed"),
                StringUtils.abbreviate(StringUtils.defaultString(pageUrl), 180));
        return out;
    }

    /**
     * Returns the first key whose value is present, not JSON null and non-blank as a string;
     * numbers and booleans come back as text, values getAsString rejects are skipped, and the text
     * is not trimmed. Returns "" for null params or no match.
     */
    private static String firstString(JsonObject params, String... keys) {
        if (params == null) {
            return "";
        }
        for (String key : keys) {
            if (StringUtils.isBlank(key) || !params.has(key)) {
                continue;
            }
            JsonElement value = params.get(key);
            if (value == null || value.isJsonNull()) {
                continue;
            }
            try {
                String text = value.getAsString();
                if (StringUtils.isNotBlank(text)) {
                    return text;
                }
            } catch (Exception ignored) {
                // 继续尝试其它键名。
            }
        }
        return "";
    }

    private static String safeUrl(String rawUrl) {
        String value = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        int query = value.indexOf('?');
        String withoutQuery = query >= 0 ? value.substring(0, query) + "?..." : value;
        return StringUtils.abbreviate(withoutQuery, 180);
    }
}
