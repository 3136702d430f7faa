package com.zentaria.f914.login;

import com.zentaria.f914.api.ApiService;
import com.zentaria.f914.api.RetrofitClient;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.util.AuthAuditLogger;
import com.zentaria.f914.util.DesktopOperatingSystemVersion;
import com.zentaria.f914.util.DeviceFingerprint;
import com.zentaria.f914.util.UserAgentUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Calls the desktop auth endpoints: account/loginAuthenticationByJson, then account/bindDevice.
 * Both reply {resultCode:200, results:{...}}; any other reply is a LoginFailure.
 */
public class DesktopLoginClient {
    private static final Logger logger = LoggerFactory.getLogger(DesktopLoginClient.class);
    private static final String SOURCE = "civet";
    private static final String DEVICE_TYPE = "Desktop";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final SessionManager session;
    private final String deviceId;

    public DesktopLoginClient(SessionManager session) {
        this.session = session;
        // The device id is read once per client, so authenticate and bind send the same
        // deviceUUID.
        this.deviceId = DeviceFingerprint.getDeviceId();
    }

    public String deviceId() {
        return deviceId;
    }

    public DesktopLoginFlow.Authentication authenticate(String username, String password)
            throws IOException, DesktopLoginFlow.LoginFailure {
        JsonObject body = deviceBody(username);
        body.addProperty("password", password);
        body.addProperty("civetVersion", session.getVerNumber());
        JsonObject results = execute(username, "authenticate",
                api().authenticateDesktop(session.getCurApiLanguage(), SOURCE,
                        UserAgentUtils.getDesktopUserAgent(), RequestBody.create(JSON, body.toString())));
        // A missing validateCode or accessToken becomes an empty string. replaceRequired is false
        // when the field is absent.
        return new DesktopLoginFlow.Authentication(text(results, "validateCode"), text(results, "accessToken"),
                results.has("replaceRequired") && results.get("replaceRequired").getAsBoolean());
    }

    public DesktopLoginFlow.Verified bind(String username, DesktopLoginFlow.Authentication auth)
            throws IOException, DesktopLoginFlow.LoginFailure {
        JsonObject body = deviceBody(username);
        body.addProperty("validateCode", auth.validateCode());
        body.addProperty("replace", auth.replaceConfirmed());
        body.addProperty("osName", BelieveConfig.getOSType());
        body.addProperty("osVersion", DesktopOperatingSystemVersion.current());
        JsonObject results = execute(username, "bind",
                api().bindDesktopDevice(session.getCurApiLanguage(), SOURCE, "Bearer " + auth.accessToken(),
                        UserAgentUtils.getDesktopUserAgent(), RequestBody.create(JSON, body.toString())));
        // The bind may issue a new token; otherwise the one from authentication stays valid.
        String token = StringUtils.defaultIfBlank(text(results, "accessToken"), auth.accessToken());
        // This fails only when neither the bind reply nor the authentication gave a token.
        if (StringUtils.isBlank(token)) {
            throw new DesktopLoginFlow.LoginFailure("login.auth.unavailable");
        }
        // expiresIn is 0 when the reply omits it.
        long expiresIn = results.has("expiresIn") ? results.get("expiresIn").getAsLong() : 0L;
        return new DesktopLoginFlow.Verified(text(results, "orgId"), token, expiresIn);
    }

    private JsonObject deviceBody(String username) {
        JsonObject body = new JsonObject();
        body.addProperty("userno", username);
        body.addProperty("deviceUUID", deviceId);
        body.addProperty("deviceType", DEVICE_TYPE);
        return body;
    }

    private ApiService api() {
        // Auth and bind headers go per call, so the client carries no token handling.
        return RetrofitClient.getClient(StringUtils.defaultIfBlank(session.getServerEnv(), "prod"))
                .create(ApiService.class);
    }

    /**
     * Shared by both stages: it returns results only for a successful reply, and otherwise audits,
     * logs and throws a LoginFailure keyed by status.
     */
    private static JsonObject execute(String username, String stage, Call<JsonObject> call)
            throws IOException, DesktopLoginFlow.LoginFailure {
        Response<JsonObject> response = call.execute();
        JsonObject body = response.body();
        // resultCode in the body takes precedence over the HTTP status. Without a body or that
        // field, the HTTP code is used instead. For example, a 200 with no body still fails
        // because results is missing.
        int resultCode = body != null && body.has("resultCode") ? body.get("resultCode").getAsInt() : response.code();
        JsonElement results = body == null ? null : body.get("results");
        boolean ok = response.isSuccessful() && resultCode == 200 && results != null && results.isJsonObject();
        AuthAuditLogger.loginApiResult(username, stage, response.code(), ok, "resultCode=" + resultCode);
        if (!ok) {
            // status is read only when results is an object. Otherwise it stays empty and maps to
            // the generic key.
            String status = results != null && results.isJsonObject() ? text(results.getAsJsonObject(), "status") : "";
            logger.warn("[LOGIN_BIND] stage={} http={} resultCode={} status={}", stage, response.code(), resultCode, status);
            throw new DesktopLoginFlow.LoginFailure(failureKey(status));
        }
        return results.getAsJsonObject();
    }

    /**
     * Same status codes as account/checkBindWay, plus -2 for a wrong password.
     */
    private static String failureKey(String status) {
        // Any unknown or empty status maps to login.auth.unavailable. For example, status "-2"
        // gives "userOrPass".
        return switch (status) {
            case "-1" -> "userNoExists";
            case "-2" -> "userOrPass";
            case "4" -> "userNoActivated";
            case "5" -> "userNoDisabled";
            default -> "login.auth.unavailable";
        };
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Both an absent key and JSON null give "". A nested object throws instead of returning
        // text.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
