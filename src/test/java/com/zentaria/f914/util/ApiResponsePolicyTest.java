package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class ApiResponsePolicyTest {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void apiErrorsAndAvatarUrlsAreReadDefensively() {
        // appMsg makes it a dialog and wins over errorMsg. A non-string title becomes empty, and
        // the body is trimmed.
        assertEquals(new ApiErrorMessage("", "B", ApiErrorMessage.Presentation.DIALOG),
                ApiErrorMessage.from(json("{\"results\":{\"appMsg\":{\"title\":[1],\"body\":\" B \"},\"errorMsg\":\"x\"}}"), "fb"));
        // Otherwise a toast falls back from results to the top level to the given text.
        assertEquals(new ApiErrorMessage("", "inner", ApiErrorMessage.Presentation.TOAST),
                ApiErrorMessage.from(json("{\"results\":{\"errorMsg\":\"inner\"},\"errorMsg\":\"outer\"}"), "fb"));
        // A malformed nested value is ignored instead of throwing.
        assertEquals(new ApiErrorMessage("", "outer", ApiErrorMessage.Presentation.TOAST),
                ApiErrorMessage.from(json("{\"results\":{\"errorMsg\":{\"x\":1}},\"errorMsg\":\"outer\"}"), "fb"));
        // A non-object results value and a null errorMsg both fall through to the given fallback.
        assertEquals(new ApiErrorMessage("", "fb", ApiErrorMessage.Presentation.TOAST),
                ApiErrorMessage.from(json("{\"results\":\"oops\",\"errorMsg\":null}"), "fb"));
        // With no response and no fallback, the result is an empty toast, never null.
        assertEquals(new ApiErrorMessage("", "", ApiErrorMessage.Presentation.TOAST), ApiErrorMessage.from(null, null));

        // The avatar URL is read only from a primitive results.imgUrl.
        assertEquals("https://img.example/a.png",
                AvatarApiResponseParser.extractAccountImageUrl(json("{\"results\":{\"imgUrl\":\" https://img.example/a.png \"}}")));
        // A JSON null, an object or a non-object results value all yield an empty string.
        assertEquals("", AvatarApiResponseParser.extractAccountImageUrl(json("{\"results\":{\"imgUrl\":null}}")));
        assertEquals("", AvatarApiResponseParser.extractAccountImageUrl(json("{\"results\":{\"imgUrl\":{}}}")));
        assertEquals("", AvatarApiResponseParser.extractAccountImageUrl(json("{\"results\":[]}")));
        assertEquals("", AvatarApiResponseParser.extractAccountImageUrl(null));
    }

    @Test
    void oaAppVersionsBelowThreeFourAreReportedAsThreeFourZero() {
        // Below 3.4 the version is raised to "3.4.0". A single component "3" also counts as below.
        assertEquals("3.4.0", OaMyAppVersionPolicy.appVersion("2.9"));
        assertEquals("3.4.0", OaMyAppVersionPolicy.appVersion("3.3.7"));
        assertEquals("3.4.0", OaMyAppVersionPolicy.appVersion("3"));
        // Exactly 3.4 is returned unchanged, not padded to three components.
        assertEquals("3.4", OaMyAppVersionPolicy.appVersion("3.4"));
        // Components compare numerically, so 3.10 is above 3.4, and the suffix is kept.
        assertEquals("3.10-beta", OaMyAppVersionPolicy.appVersion("3.10-beta"));
        assertEquals("10.0", OaMyAppVersionPolicy.appVersion("10.0"));
        // A component too large for a long passes through instead of throwing.
        assertEquals("99999999999999999999.1", OaMyAppVersionPolicy.appVersion("99999999999999999999.1"));
        // Non-numeric input passes through unchanged, and null stays null.
        assertEquals("v2", OaMyAppVersionPolicy.appVersion("v2"));
        assertNull(OaMyAppVersionPolicy.appVersion(null));
    }
}
