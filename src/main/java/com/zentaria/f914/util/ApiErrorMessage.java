/*
 * Turns an API response JSON into display copy: a structured appMsg title or body becomes a
 * dialog, otherwise an errorMsg or the caller's fallback becomes a toast. The compact constructor
 * trims title and body, so neither is ever null.
 */
package com.zentaria.f914.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Normalized API failure copy.  Server-localized strings have precedence over
 * client fallbacks; malformed nested fields are ignored instead of throwing.
 */
public record ApiErrorMessage(String title, String body, ApiErrorMessage.Presentation presentation) {

    public enum Presentation {
        DIALOG,
        TOAST
    }

    public ApiErrorMessage {
        title = StringUtils.trimToEmpty(title);
        body = StringUtils.trimToEmpty(body);
    }

    public static ApiErrorMessage from(JsonObject response, String fallback) {
        JsonObject results = object(response, "results");
        JsonObject appMessage = object(results, "appMsg");
        String structuredTitle = string(appMessage, "title");
        String structuredBody = string(appMessage, "body");
        // Either field being non-blank is enough; for example, a body with no title gives a dialog
        // with an empty title.
        if (StringUtils.isNotBlank(structuredTitle) || StringUtils.isNotBlank(structuredBody)) {
            return new ApiErrorMessage(structuredTitle, structuredBody, Presentation.DIALOG);
        }

        // results.errorMsg is preferred over the top-level errorMsg; if both are blank the
        // fallback is used, and a null fallback ends as an empty body.
        String contract = string(results, "errorMsg");
        if (StringUtils.isBlank(contract)) {
            contract = string(response, "errorMsg");
        }
        return new ApiErrorMessage("", StringUtils.defaultIfBlank(contract, fallback), Presentation.TOAST);
    }

    /**
     * Returns null for a null parent or a missing or non-object value, so chained lookups on
     * broken responses stay null instead of throwing.
     */
    private static JsonObject object(JsonObject parent, String key) {
        if (parent == null || StringUtils.isBlank(key) || !parent.has(key)) {
            return null;
        }
        JsonElement value = parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Primitives are converted to strings, so a number 500 gives "500"; null, objects, arrays and
     * conversion failures give "".
     */
    private static String string(JsonObject parent, String key) {
        if (parent == null || StringUtils.isBlank(key) || !parent.has(key)) {
            return "";
        }
        JsonElement value = parent.get(key);
        if (value == null || value.isJsonNull() || value.isJsonObject() || value.isJsonArray()) {
            return "";
        }
        try {
            return StringUtils.trimToEmpty(value.getAsString());
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
