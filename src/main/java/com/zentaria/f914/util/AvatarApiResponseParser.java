/*
 * Pulls results.imgUrl from an avatar API response body as a trimmed string. It returns "" when
 * the body is null, when results is missing or not an object, or when imgUrl is missing, JSON null
 * or not a primitive.
 */
package com.zentaria.f914.util;

import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses avatar-related API responses.
 */
final class AvatarApiResponseParser {

    private AvatarApiResponseParser() {
    }

    static String extractAccountImageUrl(JsonObject responseBody) {
        if (responseBody == null || !responseBody.has("results") || !responseBody.get("results").isJsonObject()) {
            return "";
        }
        JsonObject results = responseBody.getAsJsonObject("results");
        if (!results.has("imgUrl") || results.get("imgUrl").isJsonNull() || !results.get("imgUrl").isJsonPrimitive()) {
            return "";
        }
        return StringUtils.trimToEmpty(results.get("imgUrl").getAsString());
    }
}
