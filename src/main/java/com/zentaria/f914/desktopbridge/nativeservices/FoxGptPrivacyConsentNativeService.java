/*
 * Records a user's privacy consent for a page when the page asks for it. updateRecord checks the
 * AI feature gate, takes the URL from the params or falls back to the page URL, normalizes it to a
 * consent key through FoxGptPrivacyConsentManager, reads whether consent already existed, then
 * stores the title and URL and echoes the details back. A blank key returns blank_url and nothing
 * is stored.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.settings.foxgptprivacyconsent.FoxGptPrivacyConsentManager;
import com.zentaria.f914.util.AiFeatureGate;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoxGptPrivacyConsentNativeService {
    private static final Logger logger = LoggerFactory.getLogger(FoxGptPrivacyConsentNativeService.class);

    public Map<String, Object> updateRecord(JsonObject params, String method, String pageUrl) {
        if (!AiFeatureGate.isEnabled()) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("success", false);
            out.put("ok", false);
            out.put("reason", "ai_feature_disabled");
            out.put("method", StringUtils.defaultString(method));
            out.put("pageUrl", StringUtils.defaultString(pageUrl));
            logger.info("[FOXGPT_PRIVACY_CONSENT] update blocked method={} reason=ai_feature_disabled", StringUtils.defaultString(method));
            return out;
        }
        // Params win over the caller's pageUrl; pageUrl is used only when none of these keys holds
        // a non-blank value.
        String url = firstString(params, "url", "pageUrl", "currentUrl", "targetUrl");
        if (StringUtils.isBlank(url)) {
            url = StringUtils.defaultString(pageUrl);
        }
        String title = firstString(params, "title", "name", "pageTitle");
        // Action is only echoed and logged; it plays no part in what is stored.
        String action = firstString(params, "action", "type", "source");
        String consentKey = FoxGptPrivacyConsentManager.normalizeConsentKey(url);
        // Queried before addConsentUrl, so alreadyConsented reports the state from before this
        // call's add.
        boolean alreadyConsented = FoxGptPrivacyConsentManager.hasConsent(url);
        Map<String, Object> out = new LinkedHashMap<>();
        // The key is tested rather than the URL, since normalization decides whether the URL can
        // be recorded; nothing is stored in that case.
        if (StringUtils.isBlank(consentKey)) {
            out.put("success", false);
            out.put("ok", false);
            out.put("reason", "blank_url");
            out.put("method", StringUtils.defaultString(method));
            out.put("pageUrl", StringUtils.defaultString(pageUrl));
            return out;
        }
        // Called even when alreadyConsented is true; the raw URL and title are passed, not the
        // normalized key.
        FoxGptPrivacyConsentManager.addConsentUrl(title, url);
        out.put("success", true);
        out.put("ok", true);
        out.put("alreadyConsented", alreadyConsented);
        out.put("consentKey", consentKey);
        out.put("url", StringUtils.defaultString(url));
        out.put("title", StringUtils.defaultString(title));
        out.put("action", StringUtils.defaultString(action));
        out.put("method", StringUtils.defaultString(method));
        out.put("pageUrl", StringUtils.defaultString(pageUrl));
        logger.info("[FOXGPT_PRIVACY_CONSENT] update method={} action={} consentKey={} alreadyConsented={} pageUrl={}",
                StringUtils.defaultString(method),
                StringUtils.defaultString(action),
                consentKey,
                alreadyConsented,
                StringUtils.abbreviate(StringUtils.defaultString(pageUrl), 180));
        return out;
    }

    /**
     * Same lookup as the panel service: first present, non-null, non-blank string among the keys,
     * with unreadable values skipped and "" when nothing matches.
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
                // 继续尝试其它 key。
            }
        }
        return "";
    }
}
