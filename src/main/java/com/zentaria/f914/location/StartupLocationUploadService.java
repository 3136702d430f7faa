package com.zentaria.f914.location;

import com.zentaria.f914.api.ApiService;
import com.zentaria.f914.api.RetrofitClient;
import com.zentaria.f914.browser.attendance.location.DesktopLocationProviders;
import com.zentaria.f914.browser.attendance.location.DesktopLocationRequest;
import com.zentaria.f914.browser.attendance.location.DesktopLocationResult;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.util.UserAgentUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * After a first login (not a reconnect) asks the platform location provider once and, on a fix,
 * reports it with PUT location/uploadCurrentLocation/. Without a provider (Linux) nothing is sent.
 */
public final class StartupLocationUploadService {
    private static final Logger logger = LoggerFactory.getLogger(StartupLocationUploadService.class);
    private static final StartupLocationUploadService INSTANCE = new StartupLocationUploadService();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private StartupLocationUploadService() {
    }

    public static StartupLocationUploadService getInstance() {
        return INSTANCE;
    }

    public void afterLogin(boolean isReLogin, SessionManager session) {
        // Reconnects skip the upload, so a location is sent only after a first login. A null
        // session has no user or token to send.
        if (isReLogin || session == null) {
            return;
        }
        // The callback may run at once on this (FX) thread, so the upload goes to the common pool.
        DesktopLocationProviders.sharedDefault().requestLocation(DesktopLocationRequest.attendanceDefaults(),
                result -> CompletableFuture.runAsync(() -> upload(session, result)));
    }

    private void upload(SessionManager session, DesktopLocationResult result) {
        // Any status but SUCCESS is logged with its error code, and nothing is sent.
        if (result.status() != DesktopLocationResult.Status.SUCCESS) {
            logger.info("[LOCATION_UPLOAD] skipped reason={}", result.errorCode());
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("userno", session.getUsername());
        body.addProperty("deviceUUID", session.getDeviceId());
        body.addProperty("deviceType", "Desktop");
        body.addProperty("latitude", result.latitude());
        body.addProperty("longitude", result.longitude());
        body.addProperty("accuracy", result.horizontalAccuracyMeters());
        body.addProperty("observedAt", result.observedAtEpochMillis());
        try {
            Map<String, String> headers = new HashMap<>();
            // A blank token sends no Authorization header. The User-Agent is always set.
            if (StringUtils.isNotBlank(session.getSsoAccessToken())) {
                headers.put("Authorization", "Bearer " + session.getSsoAccessToken());
            }
            headers.put("User-Agent", UserAgentUtils.getDesktopUserAgent());
            // A blank environment falls back to prod.
            ApiService api = RetrofitClient.getClient(StringUtils.defaultIfBlank(session.getServerEnv(), "prod"), headers)
                    .create(ApiService.class);
            Response<JsonObject> response = api.uploadCurrentLocation(RequestBody.create(JSON, body.toString())).execute();
            // A non-2xx reply is only logged; nothing here retries or reports it further.
            logger.info("[LOCATION_UPLOAD] done http={} body={}", response.code(), response.body());
        } catch (Exception ex) {
            logger.warn("[LOCATION_UPLOAD] failed: {}", ex.getMessage());
        }
    }
}
