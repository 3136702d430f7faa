/*
 * Fetches update metadata from the remote update service for a user and a current version. In
 * debug mode it returns a fixed simulated object without any network call. Otherwise it builds a
 * Retrofit client for the session's server environment, adding a bearer token only when the
 * session holds one, and sends the OS type and the current API language with the request. Only an
 * HTTP success whose body carries resultCode 200 yields the "results" object; every other outcome,
 * including thrown exceptions, is logged and returns null.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.api.ModernUpdateApiService;
import com.zentaria.f914.api.RetrofitClient;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * API client for the modern update service
 */
public class ModernUpdateAPI {
    private static final Logger logger = LoggerFactory.getLogger(ModernUpdateAPI.class);
    /**
     * Sent as the first argument of each checkUpdate request.
     */
    private static final String company = "civet";

    /**
     * Checks for updates from the remote server.
     * 
     * @param userId         Employee userNo
     * @param currentVersion Current version string
     * @return JsonObject containing update metadata, or null if an error occurred
     */
    public static JsonObject checkUpdate(String userId, String currentVersion) {
        // The simulated object carries version, patch, checksum, description and force-update
        // fields, so callers receive metadata without contacting a server.
        if (BelieveConfig.DEBUG) {
            logger.info("[MODERN_UPDATE_API] SIMULATION MODE ACTIVE");

            JsonObject mockResponse = new JsonObject();
            mockResponse.addProperty("version", "2.0.11-SIM");
            mockResponse.addProperty("patchUrl",
                    "file:///Users/devuser/IdeaProjects/believedesktop/releases/simulation/Believe_patch.patch");
            mockResponse.addProperty("patchMd5", "3a18a1f8430600f9c0e636513db1e7f5");
            mockResponse.addProperty("md5", "6fd7637382233a3afc31ed6eac20e8af");
            mockResponse.addProperty("versionContent", "This is a simulated incremental update for v2.0.10 -> v2.0.11");
            mockResponse.addProperty("forceUpdate", false);

            return mockResponse;
        }

        try {
            Map<String, String> headers = new HashMap<>();
            // A null or blank token leaves headers empty, so the request is sent without an
            // Authorization header.
            String token = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getSsoAccessToken());
            if (StringUtils.isNotBlank(token)) {
                headers.put("Authorization", "Bearer " + token);
            }

            Retrofit client = RetrofitClient.getClient(BelieveManager.getSessionManager().getServerEnv(), headers);

            ModernUpdateApiService service = client.create(ModernUpdateApiService.class);

            String osType = BelieveConfig.getOSType();
            String lang = BelieveManager.getSessionManager().getCurApiLanguage();

            logger.info("[MODERN_UPDATE_API] Checking update for userId={}, version={}, osType={}, lang={}",
                    userId, currentVersion, osType, lang);

            // execute() runs the call synchronously on the calling thread, so this method blocks
            // until the server answers or the call fails.
            Response<JsonObject> response = service.checkUpdate(company, osType, lang, userId, currentVersion).execute();

            if (response.isSuccessful() && response.body() != null) {
                JsonObject body = response.body();
                // A resultCode that is not a number makes getAsInt throw; the catch below turns
                // that into a null result.
                if (body.has("resultCode") && body.get("resultCode").getAsInt() == 200) {
                    return body.getAsJsonObject("results");
                } else {
                    logger.warn("[MODERN_UPDATE_API] API returned error code: {}", body.get("resultCode"));
                }
            } else {
                logger.error("[MODERN_UPDATE_API] Response failed: code={}, message={}", response.code(),
                        response.message());
            }
        } catch (Exception e) {
            logger.error("[MODERN_UPDATE_API] Exception during update check", e);
        }
        return null;
    }
}
