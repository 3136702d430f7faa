package com.zentaria.f914.util;

import com.zentaria.f914.api.ApiService;
import com.zentaria.f914.api.BusinessApiHttpClient;
import com.zentaria.f914.api.RetrofitClient;
import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.dao.GetDataFromTimeDAO;
import com.zentaria.f914.dao.HomeOaCacheDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.dao.SipCallNoteDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.ChannelSort;
import com.zentaria.f914.models.ChannelTabMenu;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.FactoryAreaTelInfo;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.models.LanguageFamily;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MessageReply;
import com.zentaria.f914.models.MySettingInfo;
import com.zentaria.f914.models.SipCallNoteInfo;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.models.UploadFileInfor;
import com.zentaria.f914.models.UserInfo;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.zentaria.f914.util.tools.MD5Tool;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.xml.bind.JAXBContext;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.xml.stream.XMLInputFactory;

import lombok.Getter;
import lombok.Setter;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Static client of the business HTTP API. Replies use the envelope {resultCode:200, results:{...}};
 * list endpoints carry their items in results.result. Every failure comes back as null, false, ""
 * or an empty list, as each caller tests for it.
 */
public final class BelieveAPI {
    private static final Logger logger = LoggerFactory.getLogger(BelieveAPI.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String SOURCE = "civet";
    private static final String ENV_MESSAGE = "believemessage";
    private static final String ENV_SSO = "sso";
    private static final String ENV_OA = "believeoa";
    private static final String OA_MY_APP_MODULE = "ChannelService";
    private static final String AI_DOMAINS_KEY = "channelAiApiDomains";
    private static final String IMAGE_GENERATION_TYPE = "imageGeneration";
    private static final String IMAGE_GENERATION_PATH = "ai/generateImage";
    private static final Gson GSON = new Gson();
    /**
     * Metadata per module id from the last functions reply, shared by the whole process;
     * resetHomeOaCacheState clears it.
     */
    private static final Map<String, JsonObject> FUNCTION_METADATA = new java.util.concurrent.ConcurrentHashMap<>();
    private static volatile JsonArray aiDomains;
    private static volatile String imageGenerationUrl;
    private static volatile OkHttpClient probeClient;

    private BelieveAPI() {
    }

    @Getter
    @Setter
    public static class ImageGenerationStyle {
        private String id;
        private String label;
        private String labelId;
        private String displayName;
        private String prompt;
        private String thumbnail;
        private String darkThumbnail;
    }

    // ---------------------------------------------------------------- plumbing

    private static SessionManager session() {
        return BelieveManager.getSessionManager();
    }

    private static String env() {
        // A blank server environment falls back to "prod".
        return StringUtils.defaultIfBlank(session().getServerEnv(), "prod");
    }

    private static String lang() {
        return session().getCurApiLanguage();
    }

    private static String user() {
        return session().getUsername();
    }

    private static String myJid() {
        return session().getStrUserBareJid();
    }

    private static Map<String, String> headers(String token) {
        Map<String, String> headers = new HashMap<>();
        if (StringUtils.isNotBlank(token)) {
            // A blank token sends no Authorization header, as in the SSO QR calls that pass "".
            headers.put("Authorization", "Bearer " + token.trim());
        }
        headers.put("User-Agent", UserAgentUtils.getDesktopUserAgent());
        return headers;
    }

    private static ApiService api() {
        return api(env(), session().getSsoAccessToken());
    }

    private static ApiService api(String env, String token) {
        return RetrofitClient.getClient(env, headers(token)).create(ApiService.class);
    }

    /** Interface/* endpoints live on the region's subscribe host. */
    private static ApiService subscribeApi() {
        return RetrofitClient.getCurrentSubscribeHostClient(headers(session().getSsoAccessToken())).create(ApiService.class);
    }

    /** JSON body from key/value pairs; null values are left out. */
    private static RequestBody body(Object... pairs) {
        JsonObject json = new JsonObject();
        // Arguments are read as key, value pairs; a trailing key without a value is ignored. A key
        // that is not a String throws ClassCastException, which text() catches because body is
        // built inside the request supplier.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof JsonElement element) {
                json.add(key, element);
            } else if (value instanceof Number number) {
                json.addProperty(key, number);
            } else if (value instanceof Boolean bool) {
                json.addProperty(key, bool);
            } else if (value instanceof Collection<?> collection) {
                json.add(key, GSON.toJsonTree(collection));
            } else if (value != null) {
                json.addProperty(key, value.toString());
            }
        }
        return RequestBody.create(JSON, json.toString());
    }

    private static RequestBody multipart(String path, Object... fields) {
        // The file is not checked here. A missing file only fails when the request is sent, and
        // text() then returns null.
        File file = new File(path);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
        for (int i = 0; i + 1 < fields.length; i += 2) {
            // Null field values are left out of the form.
            if (fields[i + 1] != null) {
                builder.addFormDataPart((String) fields[i], fields[i + 1].toString());
            }
        }
        return builder.build();
    }

    /** Runs the call and returns the reply body as text, or null on any failure. */
    private static String text(String tag, Supplier<Call<?>> request) {
        try {
            // execute blocks the calling thread until the reply arrives.
            Response<?> response = request.get().execute();
            Object body = response.body();
            if (!response.isSuccessful() || body == null) {
                // The error body is closed to release the connection; its text is not logged.
                try (ResponseBody error = response.errorBody()) {
                    logger.warn("[BELIEVE_API] {} http={}", tag, response.code());
                }
                return null;
            }
            // A raw body can be read only once and is closed after reading. Converted bodies fall
            // back to toString.
            if (body instanceof ResponseBody raw) {
                try (raw) {
                    return raw.string();
                }
            }
            return body.toString();
        } catch (Exception ex) {
            logger.warn("[BELIEVE_API] {} failed", tag, ex);
            return null;
        }
    }

    /** The whole JSON reply, or null when the call or the parse failed. */
    private static JsonObject reply(String tag, Supplier<Call<?>> request) {
        String text = text(tag, request);
        try {
            // Blank text, or JSON that is not an object (an array, a string), gives null.
            JsonElement element = StringUtils.isBlank(text) ? null : JsonParser.parseString(text);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception ex) {
            logger.warn("[BELIEVE_API] {} bad reply", tag, ex);
            return null;
        }
    }

    private static int code(JsonObject reply) {
        try {
            // A missing or non-numeric resultCode reads as -1, so ok() is false.
            return reply != null && reply.has("resultCode") ? reply.get("resultCode").getAsInt() : -1;
        } catch (Exception ex) {
            return -1;
        }
    }

    private static boolean ok(JsonObject reply) {
        return code(reply) == 200;
    }

    /** results of a resultCode 200 reply, or null. */
    private static JsonObject results(String tag, Supplier<Call<?>> request) {
        JsonObject reply = reply(tag, request);
        if (!ok(reply)) {
            logger.warn("[BELIEVE_API] {} resultCode={}", tag, code(reply));
            return null;
        }
        JsonElement results = reply.get("results");
        // A 200 reply without a results object gives an empty object, not null, so callers treat
        // it as success with no data.
        return results != null && results.isJsonObject() ? results.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /** results.result of a resultCode 200 reply, or null. */
    private static JsonArray list(String tag, Supplier<Call<?>> request) {
        JsonObject results = results(tag, request);
        return results == null ? null : items(results);
    }

    private static JsonArray items(JsonObject results) {
        JsonArray items = array(results, "result");
        // A missing result on a 200 reply gives an empty array. Null therefore always means the
        // call failed, never "no items".
        return items == null ? new JsonArray() : items;
    }

    private static <T> List<T> list(String tag, Class<T> type, Supplier<Call<?>> request) {
        JsonArray array = list(tag, request);
        try {
            // The items are copied into a mutable ArrayList.
            return array == null ? null : new ArrayList<>(JsonUtils.toList(array, type));
        } catch (Exception ex) {
            logger.warn("[BELIEVE_API] {} bad items", tag, ex);
            return null;
        }
    }

    private static String str(JsonObject object, String key) {
        return object == null ? "" : JsonUtils.getString(object, key);
    }

    private static void logFailure(String tag, Exception ex) {
        logger.warn("[BELIEVE_API] {} failed", tag, ex);
    }

    // ---------------------------------------------------------------- login / account

    public static JsonObject getQrcodeInfor() {
        return reply("qrcodeInfor", () -> api(ENV_SSO, "").qrcodeInfor());
    }

    public static JsonObject checkLoginStatus(String sessionId, String accessToken) {
        JsonObject reply = reply("appScanApi", () -> api(ENV_SSO, accessToken).appScanApi(body("SessionID", sessionId)));
        // A failed call and a reply without status both read as status -1.
        if (reply == null || !reply.has("status")) {
            // -1 keeps the same QR session polling.
            reply = new JsonObject();
            reply.addProperty("status", -1);
        }
        // The result is never null.
        return reply;
    }

    public static String qrcodeSessionId(String sessionId, String loginAccessToken) {
        JsonObject reply = reply("qrcodeSessionId",
                () -> api(ENV_SSO, loginAccessToken).qrcodeSessionId(body("SessionID", sessionId)));
        return str(JsonUtils.getJsonObject(reply, "data"), "ClientPd");
    }

    /** The protocol's password encoding between client and server (MD5Tool cipher). */
    public static String getClientPd(String encrypted, String salt) {
        try {
            return MD5Tool.decryption(encrypted, salt);
        } catch (Exception ex) {
            logFailure("getClientPd", ex);
            return "";
        }
    }

    public static String setSecretPd(String plain, String key) {
        try {
            return MD5Tool.encryption(StringUtils.defaultString(plain), key);
        } catch (Exception ex) {
            logFailure("setSecretPd", ex);
            return "";
        }
    }

    /** results.status of the reply; 404 when the server could not be reached. */
    public static int validateAccount(Map<String, Object> param) {
        JsonObject results = results("validateAccount",
                () -> api().validateAccount(lang(), SOURCE, RequestBody.create(JSON, GSON.toJson(param))));
        if (results == null || !results.has("status")) {
            // A failed call and a reply without status both give 404.
            return 404;
        }
        return JsonUtils.getInt(results, "status");
    }

    /** Silent re-login; returns an error text, blank on success. */
    public static String loginAuthenticationByJson(String username, String passCode) {
        JsonObject reply = reply("loginAuthenticationByJson", () -> api(env(), "").loginAuthenticationByJson(lang(), SOURCE,
                body("userno", username, "password", passCode, "deviceUUID", getDeviceIdSafely(),
                        "deviceType", "Desktop", "civetVersion", session().getVerNumber())));
        JsonObject results = JsonUtils.getJsonObject(reply, "results");
        String token = str(results, "accessToken");
        if (!ok(reply) || StringUtils.isBlank(token)) {
            // A 200 reply without an accessToken also counts as failed.
            return ApiErrorMessage.from(reply, BelieveManager.getI18nUtil().get("server.err")).body();
        }
        // The token goes into the session before its lifetime is recorded; a missing expiresIn
        // records 0.
        session().setSsoAccessToken(token);
        OAuthTokenRefreshManager.recordTokenLifetime(token,
                results.has("expiresIn") ? results.get("expiresIn").getAsLong() : 0L);
        return "";
    }

    public static String getDeviceIdSafely() {
        try {
            // The fingerprint comes first, then the id kept in the session, else "".
            return StringUtils.defaultIfBlank(DeviceFingerprint.getDeviceId(), StringUtils.defaultString(session().getDeviceId()));
        } catch (Exception ex) {
            logFailure("getDeviceIdSafely", ex);
            return "";
        }
    }

    /** Reachability of the business host: any HTTP answer counts as online. */
    public static boolean online() {
        try {
            // Created lazily without a lock. Two first callers may each build a client; the last
            // assignment is kept.
            if (probeClient == null) {
                probeClient = BusinessApiHttpClient.newClient();
            }
            // HEAD request to the environment's base URL. Any HTTP status, even 500, means online;
            // only a thrown failure means offline.
            Request request = new Request.Builder().url(RetrofitClient.getClient(env()).baseUrl()).head().build();
            try (okhttp3.Response ignored = probeClient.newCall(request).execute()) {
                return true;
            }
        } catch (Exception ex) {
            logger.warn("[BELIEVE_API] online probe failed: {}", ex.toString());
            return false;
        }
    }

    // ---------------------------------------------------------------- vCard / contacts

    /** The vCard from account/getVCardWithTime, or null; a reply without userno/FN means unchanged. */
    private static JsonObject fetchVCard(String jid, String token, String updateTime) {
        JsonObject results = results("getVCardWithTime", () -> api(env(), StringUtils.defaultIfBlank(token, session().getSsoAccessToken()))
                .getVCardWithTime(lang(), SOURCE, body("jid", jid, "updateTime", StringUtils.defaultString(updateTime))));
        // A 200 reply without userno or FN is read as "unchanged since updateTime" and returns
        // null, the same as a failure.
        return results != null && (results.has("userno") || results.has("FN")) ? results : null;
    }

    private static void keepVCard(String jid, JsonObject fresh) {
        // The session copy is replaced at once, while the database write is only queued.
        session().setBelieveInfo(jid, fresh);
        session().queueDeferredVCardWrite(jid, fresh);
    }

    public static void refreshCurrentUserVCardSync(String reason) {
        String jid = myJid();
        JsonObject fresh = StringUtils.isBlank(jid) ? null : fetchVCard(jid, session().getSsoAccessToken(), "");
        logger.info("[BELIEVE_API] self vCard refresh reason={} ok={}", reason, fresh != null);
        if (fresh != null) {
            session().setBelieveInfo(jid, fresh);
            // The self contact cached before the first vCard arrived (name only) is rebuilt from it.
            session().setMyContactItem(ContactsUtils.buildContactItem(jid, session().getUsername(), fresh));
            try {
                // The own vCard is written to the database directly, not through the deferred
                // queue.
                VCardInfoDAO.upsert(VCardInfoDAO.fromJsonObject(jid, fresh));
            } catch (Exception ex) {
                logFailure("refreshCurrentUserVCardSync", ex);
            }
        }
    }

    public static JsonObject getBelieveVCard(String jid, String token) {
        JsonObject fresh = fetchVCard(jid, token, "");
        if (fresh != null) {
            keepVCard(jid, fresh);
            return fresh;
        }
        JsonObject cached = session().getBelieveInfo(jid);
        // Without a fresh card, the session copy is used, then the stored one; the null token
        // keeps that lookup off the network.
        return cached != null ? cached : getBelieveVCardDbFirst(jid, null);
    }

    /** Session, then DB; the API only when the stored vCard is missing or incomplete (token null: no API). */
    public static JsonObject getBelieveVCardDbFirst(String jid, String token) {
        JsonObject cached = session().getBelieveInfo(jid);
        if (cached != null) {
            return cached;
        }
        VCardInfo stored = null;
        try {
            stored = VCardInfoDAO.findByJid(jid);
        } catch (Exception ex) {
            logFailure("getBelieveVCardDbFirst", ex);
        }
        JsonObject storedJson = stored == null ? null : VCardInfoDAO.toJsonObject(stored);
        // A null token never calls the API, and a complete stored card skips it too.
        if (VCardInfoDAO.isCompleteVCard(stored) || token == null) {
            if (storedJson != null) {
                session().setBelieveInfo(jid, storedJson);
            }
            return storedJson;
        }
        // The stored updateTime is sent so the server can answer "unchanged"; that answer falls
        // back to the stored copy.
        JsonObject fresh = fetchVCard(jid, token, stored == null ? "" : stored.getUpdateTime());
        if (fresh != null) {
            keepVCard(jid, fresh);
            return fresh;
        }
        return storedJson;
    }

    public static JsonObject fetchBelieveVCardFreshNoPersist(String jid, String token) {
        return fetchVCard(jid, token, "");
    }

    public static void refreshVCardAsync(String jid, String token, Consumer<JsonObject> onFresh) {
        refreshVCardAsync(jid, token, onFresh, true);
    }

    /** With freshOnly false the callback also runs after a failed fetch, with null. */
    public static void refreshVCardAsync(String jid, String token, Consumer<JsonObject> onFresh, boolean freshOnly) {
        // Runs on the common pool, and the callback runs on that pool thread, not the FX thread.
        CompletableFuture.runAsync(() -> {
            JsonObject fresh = fetchVCard(jid, token, "");
            if (fresh != null) {
                keepVCard(jid, fresh);
            }
            if (onFresh != null && (fresh != null || !freshOnly)) {
                onFresh.accept(fresh);
            }
        }).exceptionally(ex -> {
            logger.warn("[BELIEVE_API] refreshVCardAsync jid={} failed", jid, ex);
            return null;
        });
    }

    /** Moves a row stored under the userNo or another letter case to the bare jid. */
    public static void migrateLegacyVCardAlias(String myJid) {
        if (StringUtils.isBlank(myJid)) {
            return;
        }
        try {
            if (VCardInfoDAO.findByJid(myJid) != null) {
                return;
            }
            // Tries the part before "@", then lower case, then upper case. An alias equal to myJid
            // is skipped because it was already looked up. Only the first match is moved.
            for (String alias : new String[]{StringUtils.substringBefore(myJid, "@"), myJid.toLowerCase(), myJid.toUpperCase()}) {
                VCardInfo legacy = alias.equals(myJid) ? null : VCardInfoDAO.findByJid(alias);
                if (legacy != null) {
                    legacy.setJid(myJid);
                    // The row is upserted under the bare jid before the alias is deleted, so a
                    // failure in between leaves two rows rather than none.
                    VCardInfoDAO.upsert(legacy);
                    VCardInfoDAO.deleteByJid(alias);
                    logger.info("[BELIEVE_API] vCard alias migrated to bare jid");
                    return;
                }
            }
        } catch (Exception ex) {
            logFailure("migrateLegacyVCardAlias", ex);
        }
    }

    public static boolean updateVcard(String userNo, String nickname) {
        return results("updateVcard", () -> api().updateVcard(lang(), SOURCE, body("civetNo", userNo, "NICKNAME", nickname))) != null;
    }

    public static JsonObject getAllFrameworkFriend(String userNo) {
        JsonObject results = results("getAllFrameworkFriendWithTime",
                () -> api().getAllFrameworkFriendWithTime(lang(), SOURCE, body("civetNo", userNo, "updateTime", "")));
        if (results != null) {
            session().setOrgMembers(results);
        }
        return results;
    }

    public static List<UserInfo> getSearchUser(String userNo) {
        return list("searchUserByFN", UserInfo.class,
                () -> api().searchUserByFN(lang(), SOURCE, body("keyword", userNo, "civetNo", user())));
    }

    public static void operateAccount(String action, String targetJid) {
        operateAccountAndReturnSuccess(action, targetJid);
    }

    public static boolean operateAccountAndReturnSuccess(String action, String jid) {
        return results("operateAccount",
                () -> api().operateAccount(lang(), SOURCE, body("action", action, "jid", jid, "civetNo", user()))) != null;
    }

    public static boolean getIsRoomMember(String selfUserNo, String targetJid) {
        JsonObject results = results("getIsRoomMember", () -> api().getIsRoomMember(selfUserNo, targetJid, lang(), SOURCE));
        // Only a positive answer is remembered in the session, so non-members are asked again next
        // time.
        boolean member = results != null && JsonUtils.getBoolean(results, "isMember");
        if (member) {
            session().setIsAllowChat(targetJid);
        }
        return member;
    }

    public static List<FactoryAreaTelInfo> getFactoryAreaTelInfos(String updateTime) {
        List<FactoryAreaTelInfo> result = list("getFactoryAreaTel", FactoryAreaTelInfo.class,
                () -> api().getFactoryAreaTel(updateTime, lang(), SOURCE));
        if (result != null) {
            // The sync time moves on only after a successful fetch, even an empty one.
            GetDataFromTimeDAO.updateDataTime("factoryAreaTelTime");
        }
        return result;
    }

    public static void appendContactSearchActivationDecision(String scene, UserInfo item, boolean activated, String reason) {
        logger.debug("[CONTACT_SEARCH] scene={} userNo={} status={} activated={} reason={}",
                scene, item == null ? null : item.getUserNo(), item == null ? null : item.getStatus(), activated, reason);
    }

    public static void appendNewFriendPopupCellState(String phase, UserInfo item, boolean activated, String reason,
                                                     ContactItem snapshot) {
        logger.debug("[NEW_FRIEND_POPUP] phase={} userNo={} activated={} reason={} snapshotJid={} snapshotJobStatus={}",
                phase, item == null ? null : item.getUserNo(), activated, reason,
                snapshot == null ? null : snapshot.getStrJid(), snapshot == null ? null : snapshot.getJob_status());
    }

    // ---------------------------------------------------------------- home / OA / navigation

    private static void saveMeta(String dataset, JsonObject results) {
        try {
            HomeOaCacheDAO.saveSyncMeta(dataset, str(results, "updateTime"), env());
        } catch (Exception ex) {
            logFailure("saveSyncMeta " + dataset, ex);
        }
    }

    public static JsonArray getModules(String username) {
        JsonObject results = results("getModules", () -> api().getModules(lang(), SOURCE, body("civetNo", username)));
        if (results == null) {
            return null;
        }
        JsonArray modules = items(results);
        // The session is updated first. A database failure is only logged and the modules are
        // still returned.
        session().setHomeModule(modules);
        try {
            HomeOaCacheDAO.replaceModules(modules);
        } catch (Exception ex) {
            logFailure("replaceModules", ex);
        }
        saveMeta("modules", results);
        return modules;
    }

    public static JsonArray getfunction(String moduleId) {
        return getfunction(moduleId, false);
    }

    /** Functions of a module; the rest of the reply's results is kept as the module metadata. */
    public static JsonArray getfunction(String moduleId, boolean forceRefresh) {
        if (StringUtils.isBlank(moduleId)) {
            return null;
        }
        // forceRefresh bypasses the session cache. A failed fetch returns null, not the cached
        // list.
        JsonArray cached = forceRefresh ? null : session().getHomeFunction(moduleId);
        if (cached != null) {
            return cached;
        }
        JsonObject results = results("functions", () -> api().functions(moduleId, user(), lang(), SOURCE));
        if (results == null) {
            return null;
        }
        JsonArray functions = items(results);
        // The copy lets result and updateTime be removed from the metadata while results keeps
        // updateTime for saveMeta below.
        JsonObject metadata = results.deepCopy();
        metadata.remove("result");
        metadata.remove("updateTime");
        FUNCTION_METADATA.put(moduleId, metadata);
        session().setHomeFunction(moduleId, functions);
        try {
            HomeOaCacheDAO.replaceFunctions(moduleId, functions);
            HomeOaCacheDAO.mergeModuleMetadata(moduleId, metadata);
        } catch (Exception ex) {
            logFailure("replaceFunctions", ex);
        }
        saveMeta("functions:" + moduleId, results);
        return functions;
    }

    public static JsonObject getHomeFunctionMetadata(String moduleId) {
        return moduleId == null ? null : FUNCTION_METADATA.get(moduleId);
    }

    public static JsonArray getLstHomeBanner(String username) {
        JsonArray banners = list("getBannerInfo", () -> api().getBannerInfo(lang(), SOURCE, body("civetNo", username)));
        if (banners != null) {
            session().setHomeBanner(banners);
            try {
                HomeOaCacheDAO.replaceBanners(banners);
            } catch (Exception ex) {
                logFailure("replaceBanners", ex);
            }
        }
        return banners;
    }

    /** Fills session.languageFamilyMap (incrementally after the first full load) and returns it. */
    public static Map<String, LanguageFamily> getLanguageFamily() {
        SessionManager session = session();
        Map<String, LanguageFamily> families = new LinkedHashMap<>();
        String updateTime = "";
        try {
            if (session.getLanguageFamilyMap() != null) {
                families.putAll(session.getLanguageFamilyMap());
            }
            if (families.isEmpty()) {
                families.putAll(HomeOaCacheDAO.loadLanguageFamilies());
            }
            // Asks for changes only when families are already loaded and the stored dataset is
            // usable for this environment; otherwise "" asks for the full list.
            if (!families.isEmpty() && HomeOaCacheDAO.isDatasetUsable("languageFamilies", env())) {
                updateTime = HomeOaCacheDAO.findSyncMeta("languageFamilies").map(HomeOaCacheDAO.SyncMeta::updateTime).orElse("");
            }
        } catch (Exception ex) {
            logFailure("loadLanguageFamilies", ex);
        }
        String requestTime = updateTime;
        JsonObject results = results("languagefamilies", () -> api().languagefamilies(requestTime, SOURCE));
        JsonArray items = array(results, "result");
        if (items != null) {
            // A full load replaces the map and an incremental one merges by msgId. Items with a
            // blank msgId are dropped.
            if (requestTime.isEmpty()) {
                families.clear();
            }
            for (LanguageFamily family : JsonUtils.toList(items, LanguageFamily.class)) {
                if (family != null && StringUtils.isNotBlank(family.getMsgId())) {
                    families.put(family.getMsgId(), family);
                }
            }
            try {
                if (requestTime.isEmpty()) {
                    HomeOaCacheDAO.replaceLanguageFamilies(items);
                } else {
                    HomeOaCacheDAO.upsertLanguageFamilies(items);
                }
            } catch (Exception ex) {
                logFailure("saveLanguageFamilies", ex);
            }
            saveMeta("languageFamilies", results);
        }
        // An empty outcome leaves the session map as it was. ConcurrentHashMap does not keep the
        // insertion order.
        if (!families.isEmpty()) {
            session.setLanguageFamilyMap(new java.util.concurrent.ConcurrentHashMap<>(families));
        }
        return families;
    }

    /** Raw {"TitleInfo":[...]} text of the OA ESS service. */
    public static String getOaTitleInfo(String userNo) {
        JsonObject request = new JsonObject();
        request.addProperty("Function", "TitleInfo");
        request.addProperty("CivetNo", userNo);
        // The raw text is returned without checking resultCode.
        return text("essFunction", () -> api(ENV_OA, session().getSsoAccessToken()).essFunction(request.toString()));
    }

    public static void resetHomeOaCacheState() {
        FUNCTION_METADATA.clear();
        aiDomains = null;
        imageGenerationUrl = null;
        // The persisted domains are dropped too, so cached reads give an empty array until the
        // next fetch.
        BelieveConfig.removeQuietly(AI_DOMAINS_KEY);
        try {
            HomeOaCacheDAO.clearSyncMetadata();
        } catch (Exception ex) {
            logFailure("clearSyncMetadata", ex);
        }
    }

    public static JsonArray getAppFunctionList() {
        SessionManager session = session();
        AppFunctionSyncUtil.SyncToken token = AppFunctionSyncUtil.beginSync(session);
        String updateTime = AppFunctionSyncUtil.getRequestUpdateTime(session);
        JsonObject reply = reply("appFunction", () -> api().appFunction(lang(), SOURCE, updateTime));
        AppFunctionSyncUtil.SyncResult result = AppFunctionSyncUtil.syncAndCache(session, reply, false, token);
        if (result.success()) {
            AppFunctionSyncUtil.updateSessionCacheIfCurrent(session, token, result.functions());
            return result.functions();
        }
        // On failure the list already in the session is returned.
        return session.getAppFunctionList();
    }

    public static JsonArray getAllCustomNavTabs(String country) {
        return list("getAllCustomNavTabs", () -> api().getAllCustomNavTabs(country, lang(), SOURCE));
    }

    public static JsonArray getPersonalCustomNavTabs(String country, String userNo) {
        return list("getPersonalCustomNavTabs", () -> api().getPersonalCustomNavTabs(country, userNo, lang(), SOURCE));
    }

    public static boolean savePersonalCustomNavTabs(String userNo, JsonArray tabbars) {
        return results("savePersonalCustomNavTabs",
                () -> api().savePersonalCustomNavTabs(lang(), SOURCE, body("userNo", userNo, "tabbars", tabbars))) != null;
    }

    /** The whole reply ({resultCode, results:{result:[guides]}}), or null. */
    public static JsonObject getAppGuideEntrance(boolean ignoreDisabled) {
        JsonObject reply = reply("appGuideEntrance", () -> api().appGuideEntrance(ignoreDisabled));
        // The whole reply is returned, not just its results.
        return ok(reply) ? reply : null;
    }

    public static boolean closeAppGuideEntrance(String guideID) {
        return results("closeAppGuideEntrance",
                () -> api().closeAppGuideEntrance(body("guideID", guideID, "civetNo", user()))) != null;
    }

    // ---------------------------------------------------------------- channels / OA my apps

    private static Channelnfor channel(JsonObject results) {
        // Without a civetNo the reply is treated as "not a channel".
        return results == null || StringUtils.isBlank(str(results, "civetNo")) ? null : GSON.fromJson(results, Channelnfor.class);
    }

    public static Channelnfor fetchChannelInforFreshNoPersist(String civetNo) {
        try {
            return channel(results("publicSrvInfo",
                    () -> subscribeApi().publicSrvInfo(lang(), SOURCE, body("civetNo", civetNo, "userNo", user()))));
        } catch (Exception ex) {
            logFailure("publicSrvInfo parse", ex);
            return null;
        }
    }

    public static Channelnfor getChannelInfor(String civetNo) {
        Channelnfor channel = fetchChannelInforFreshNoPersist(civetNo);
        if (channel != null) {
            try {
                ChannelnfoDAO.upsert(channel);
            } catch (Exception ex) {
                logFailure("ChannelnfoDAO.upsert", ex);
            }
        }
        return channel;
    }

    public static Channelnfor isChannelChat(String civetNo) throws Exception {
        return fetchChannelInforFreshNoPersist(civetNo);
    }

    public static List<ChannelSort> fetchPublicSrvSort(String lang) {
        List<ChannelSort> sorts = list("getPublicSrvSort", ChannelSort.class,
                () -> subscribeApi().getPublicSrvSort(lang, SOURCE, body("userNo", user())));
        return sorts == null ? new ArrayList<>() : sorts;
    }

    public static List<Channelnfor> fetchPublicSrvByCatalog(int sortId, String updateTime, int pageNum, int pageSize, String lang) {
        return list("getPublicSrvByCatalog", Channelnfor.class, () -> subscribeApi().getPublicSrvByCatalog(lang, SOURCE,
                body("sortId", sortId, "updateTime", updateTime, "pageNum", pageNum, "pageSize", pageSize, "userNo", user())));
    }

    public static List<Channelnfor> searchPublicSrv(String keyword, List<String> subscribedCivetNos, int pageNum, int pageSize,
                                                    String lang) {
        return list("searchPublicSrv", Channelnfor.class, () -> subscribeApi().searchPublicSrv(lang, SOURCE,
                body("keyword", keyword, "civetNos", subscribedCivetNos, "pageNum", pageNum, "pageSize", pageSize, "userNo", user())));
    }

    public static boolean setPublicSrvSubscribe(String civetNo, boolean subscribe, String lang) {
        return results("setPublicSrvSubscribe", () -> subscribeApi().setPublicSrvSubscribe(lang, SOURCE,
                body("civetNo", civetNo, "subscribe", subscribe, "userNo", user()))) != null;
    }

    public static CompletableFuture<List<ChannelTabMenu>> getChannelTabMenuAsync(String civetNo) {
        return CompletableFuture.supplyAsync(() -> list("getChannelTabMenus", ChannelTabMenu.class,
                () -> subscribeApi().getChannelTabMenus(lang(), SOURCE, body("civetNo", civetNo, "userNo", user()))));
    }

    public static CompletableFuture<Boolean> clickChannelMenuAsync(String menuCode) {
        return CompletableFuture.supplyAsync(() -> results("clickChannelMenu",
                () -> subscribeApi().clickChannelMenu(lang(), SOURCE, body("menuCode", menuCode, "userNo", user()))) != null
                || results("clickChannelMenuLegacy",
                () -> subscribeApi().clickChannelMenuLegacy(lang(), SOURCE, body("menuCode", menuCode, "userNo", user()))) != null);
    }

    public static JsonArray getChannelAiApiDomains() {
        return getChannelAiApiDomains(false);
    }

    public static JsonArray getChannelAiApiDomains(boolean refresh) {
        if (!refresh && aiDomains != null) {
            // Callers get copies, so they cannot change the cached array.
            return aiDomains.deepCopy();
        }
        JsonArray domains = list("getChannelAiApiDomains", () -> subscribeApi().getChannelAiApiDomains(lang(), SOURCE));
        // A failed fetch keeps the cache and returns the memory copy or the persisted one.
        if (domains == null) {
            return getCachedChannelAiApiDomains();
        }
        aiDomains = domains;
        BelieveConfig.put(AI_DOMAINS_KEY, domains.toString());
        return domains.deepCopy();
    }

    public static JsonArray getCachedChannelAiApiDomains() {
        JsonArray domains = aiDomains;
        if (domains == null) {
            try {
                String stored = BelieveConfig.get(AI_DOMAINS_KEY, String.class);
                // Stored text that is bad or not an array becomes an empty array, which stays
                // cached in memory until a refresh.
                domains = StringUtils.isBlank(stored) ? new JsonArray() : JsonParser.parseString(stored).getAsJsonArray();
            } catch (Exception ex) {
                domains = new JsonArray();
            }
            aiDomains = domains;
        }
        return domains.deepCopy();
    }

    private static JsonObject okReply(String tag, Supplier<Call<?>> request) {
        JsonObject reply = reply(tag, request);
        return ok(reply) ? reply : null;
    }

    private static String oaAppVersion() {
        return OaMyAppVersionPolicy.appVersion(session().getVerNumber());
    }

    public static boolean addOaMyApp(Channelnfor channel) {
        try {
            // Any failure while encrypting the user name or calling the API gives false.
            String encryptedUser = MD5Tool.encryption(user(), ConfigSetJni.getKEY());
            return okReply("openOaFunction", () -> api().openOaFunction(encryptedUser, body("channelId", channel.getCivetNo(),
                    "name", channel.getName(), "img", channel.getImg(), "appVersion", oaAppVersion()))) != null;
        } catch (Exception ex) {
            logFailure("openOaFunction", ex);
            return false;
        }
    }

    public static boolean removeOaMyApp(Channelnfor channel) {
        return okReply("closeOaFunction", () -> api().closeOaFunction(channel.getCivetNo(), user())) != null;
    }

    public static boolean syncOaMyAppMenu(JsonArray items) {
        return results("setOaServiceMenuList", () -> api().setOaServiceMenuList(lang(), SOURCE, body("civetNo", user(),
                "moduleId", OA_MY_APP_MODULE, "functions", items, "appVersion", oaAppVersion()))) != null;
    }

    // ---------------------------------------------------------------- messages

    public static void sendMsgToPublicSrv(String channelName, String text) {
        sendMsgToPublicSrv(channelName, text, "text");
    }

    public static void sendMsgToPublicSrv(String channelName, String content, String type) {
        // The outcome is ignored.
        results("sendMsgToPublicSrv", () -> subscribeApi().sendMsgToPublicSrv(lang(),
                body("civetNo", channelName, "userNo", user(), "content", content, "type", type)));
    }

    private static void sendReplyMsg(Object... pairs) {
        results("sendReplyMsg", () -> api().sendReplyMsg(lang(), SOURCE, body(pairs)));
    }

    public static void sendReply(String roomId) {
        sendReply(roomId, null, 0);
    }

    /** Read sync of a room up to now. */
    public static void sendReply(String roomId, Timestamp lastReadAt, int unreadCount) {
        // A null lastReadAt is left out of the body. readAt is this machine's clock.
        sendReplyMsg("type", "read", "roomID", roomId, "username", myJid(), "unreadCount", unreadCount,
                "lastReadAt", lastReadAt == null ? null : lastReadAt.getTime(), "readAt", System.currentTimeMillis());
    }

    /** Reply notice for one message; the messageInfo XML is models.MessageReply. */
    public static void sendReply(String roomId, MessageBubble replyTarget, boolean isGroup) {
        if (replyTarget == null) {
            sendReply(roomId);
            return;
        }
        MessageReply.MessageContent content = new MessageReply.MessageContent();
        content.setType("reply");
        content.setMsgKey(resolveReplyTargetMsgKey(replyTarget));
        content.setReplyTo(replyTarget.getJid());
        // For a group the room is set and the reply goes to the room; for a one-to-one chat it
        // goes to the target's jid.
        content.setRoom(isGroup ? roomId : null);
        MessageReply reply = new MessageReply();
        reply.setContent(content);
        reply.setUserName(user());
        reply.setFrom(myJid());
        reply.setTo(isGroup ? roomId : replyTarget.getJid());
        sendReplyMsg("type", "reply", "roomID", roomId, "username", myJid(), "msgKey", content.getMsgKey(),
                "msgId", replyTarget.getMsgId(), "replyTo", replyTarget.getJid(), "messageInfo", reply.toXml());
    }

    /** The target's business key: its own msgKey, then the stored one, then the message id. */
    public static String resolveReplyTargetMsgKey(MessageBubble target) {
        if (target == null) {
            return "";
        }
        if (StringUtils.isNotBlank(target.getMsgKey())) {
            return target.getMsgKey();
        }
        try {
            MessageBelieveModel stored = StringUtils.isBlank(target.getMsgId()) ? null : MessageBelieveDAO.findByMsgId(target.getMsgId());
            if (stored != null && StringUtils.isNotBlank(stored.getMsgKey())) {
                return stored.getMsgKey();
            }
        } catch (Exception ex) {
            logFailure("resolveReplyTargetMsgKey", ex);
        }
        // Falls back to the message id, or "" when there is none.
        return StringUtils.defaultString(target.getMsgId());
    }

    public static int sendRecallMsg(String msgId, String roomId) {
        // Returns the raw resultCode: 200 on success, -1 on any failure or a missing code.
        return code(reply("sendRecallMsg",
                () -> api().sendRecallMsg(lang(), SOURCE, body("msgId", msgId, "roomId", roomId, "username", myJid()))));
    }

    private static ApiService messageApi() {
        return api(ENV_MESSAGE, session().getSsoAccessToken());
    }

    public static JsonArray groupChatReply(String roomJid, String myJid, int pageNum, int pageSize) {
        return list("groupChatReply", () -> messageApi().groupChatReply(roomJid, myJid, "creationDate", pageNum, pageSize));
    }

    public static JsonArray apiChatList(String myJid, String updateTime, int pageNum, int pageSize) {
        return list("apiChatList", () -> messageApi().apiChatList(myJid, updateTime, pageNum, pageSize));
    }

    public static JsonArray apiOfflineGroupMsg(String roomId, String updateTime, int pageNum, int pageSize) {
        return list("apiOfflineGroupMsg", () -> messageApi().apiOfflineGroupMsg(roomId, updateTime, pageNum, pageSize));
    }

    public static JsonArray apiOfflineMsg(String myJid, String roomId, String updateTime, String msgId, int pageNum, int pageSize) {
        return list("apiOfflineMsg", () -> messageApi().apiOfflineMsg(myJid, roomId, updateTime, msgId, pageNum, pageSize));
    }

    public static boolean setMucInfo(String roomJid, String userJid, String announcementPayload) {
        return results("setMucInfo", () -> api().setMucInfo(lang(), SOURCE,
                body("roomJid", roomJid, "userJid", userJid, "description", announcementPayload))) != null;
    }

    public static boolean reportChat(String targetId, List<String> messagePayloads, String reporterJid, List<String> imageUrls,
                                     String reasonCode) {
        return results("reportChat", () -> api().reportChat(lang(), SOURCE, body("targetId", targetId,
                "messages", messagePayloads, "reporter", reporterJid, "images", imageUrls, "reasonCode", reasonCode))) != null;
    }

    // ---------------------------------------------------------------- files / upload / audit

    private static String uploadType(File file) {
        // Anything not classed as a photo is uploaded as "file".
        return UploadRestrictionPolicy.TYPE_PHOTO.equals(UploadRestrictionPolicy.resolveUploadType(file)) ? "image" : "file";
    }

    public static UploadFileInfor uploadFile(String path, String suffix) {
        return uploadFile(path, suffix, uploadType(new File(path)));
    }

    /** multipart upload; the XML reply is parsed by ChatImgAtt.getUploadFileInfor. */
    public static UploadFileInfor uploadFile(String path, String suffix, String fileType) {
        String xml = text("uploadfile", () -> api().uploadfile(lang(), SOURCE,
                multipart(path, "suffix", suffix, "fileType", fileType, "civetNo", user())));
        // The reply is XML, so it is read as text rather than through reply().
        return StringUtils.isBlank(xml) ? null : ChatImgAtt.getUploadFileInfor(xml, path, suffix);
    }

    public static UploadFileInfor uploadDiagnosticFile(String path, String suffix, String fileType) {
        return uploadFile(path, suffix, fileType);
    }

    public static boolean reportCrashEventLog(String reportId) {
        return results("eventlogs", () -> api().eventlogs(lang(), SOURCE, false, body("eventType", "crash",
                "reportId", reportId, "civetNo", user(), "appVersion", session().getVerNumber(),
                "os", System.getProperty("os.name")))) != null;
    }

    public static void deleteUploadedFile(UploadFileInfor uploaded) {
        if (uploaded != null) {
            // The outcome is ignored.
            text("deleteFile", () -> api().deleteFile(body("filename", uploaded.getFilename())));
        }
    }

    /** Raw JSON text of the upload; "" on failure. */
    public static String uploadAccountImg(String filePath) {
        return StringUtils.defaultString(text("uploadAccountImg",
                () -> api().uploadAccountImg(lang(), SOURCE, multipart(filePath, "civetNo", user()))));
    }

    public static String resetAccountImg(String username) {
        return AvatarApiResponseParser.extractAccountImageUrl(
                okReply("resetAccountImg", () -> api().resetAccountImg(lang(), SOURCE, body("civetNo", username))));
    }

    private static JsonObject watermark(String fileUrl, String password, boolean forceRefresh) {
        // Watermarking goes to the SSO environment with the current token.
        return results("fileAddWatermark", () -> api(ENV_SSO, session().getSsoAccessToken()).fileAddWatermark(lang(), SOURCE,
                body("fileUrl", fileUrl, "password", StringUtils.defaultString(password), "forceRefresh", forceRefresh,
                        "civetNo", user())));
    }

    public static JsonArray fileAddWatermark(String fileUrl, String password) {
        return fileAddWatermark(fileUrl, password, false);
    }

    public static JsonArray fileAddWatermark(String fileUrl, String password, boolean forceRefresh) {
        return array(watermark(fileUrl, password, forceRefresh), "result");
    }

    public static FilePreviewResult fileAddWatermarkResult(String fileUrl, String password, boolean forceRefresh) {
        JsonObject results = watermark(fileUrl, password, forceRefresh);
        JsonArray images = array(results, "result");
        // needPassword is checked before the images, so a reply with both still asks for the
        // password.
        if (results != null && JsonUtils.getBoolean(results, "needPassword")) {
            return FilePreviewResult.passwordRequired();
        }
        return images != null && !images.isEmpty() ? FilePreviewResult.success(images) : FilePreviewResult.failed();
    }

    private static boolean sendMediaAudit(AttachmentDownloadReportContext ctx, String eventType, String fileUrl,
                                          String fileType, String groupType) {
        JsonElement members;
        try {
            // Blank members become "[]". Text that is not JSON becomes an empty array rather than
            // aborting the report.
            members = JsonParser.parseString(StringUtils.defaultIfBlank(ctx.getMembers(), "[]"));
        } catch (Exception ex) {
            members = new JsonArray();
        }
        JsonElement memberList = members;
        return results("sendMediaAuditMsg", () -> api().sendMediaAuditMsg(lang(), SOURCE, null, body("eventType", eventType,
                "roomId", ctx.getRoomId(), "groupType", StringUtils.defaultIfBlank(groupType, ctx.getGroupType()),
                "sceneType", ctx.getSceneType(), "sceneId", ctx.getSceneId(), "members", memberList,
                "fileUrl", fileUrl, "fileType", fileType, "username", myJid()))) != null;
    }

    public static void sendMediaAuditDownloadAsync(AttachmentDownloadReportContext ctx, String fileUrl, Path savedFile) {
        // The file type is decided on the calling thread, before the async task.
        String fileType = savedFile == null ? "file" : uploadType(savedFile.toFile());
        CompletableFuture.runAsync(() -> {
            // A failed send is queued for retry with the reason "send_failed".
            if (!sendQueuedMediaAuditDownload(ctx, fileUrl, fileType)) {
                MediaAuditRetryService.getInstance().enqueueDownload(ctx, fileUrl, fileType, "send_failed");
            }
        });
    }

    public static boolean sendQueuedMediaAuditDownload(AttachmentDownloadReportContext ctx, String fileUrl, String fileType) {
        return ctx != null && sendMediaAudit(ctx, "download", fileUrl, fileType, null);
    }

    public static boolean sendMediaAuditScreenshot(AttachmentDownloadReportContext ctx, Path pngFile) {
        boolean sent = sendQueuedMediaAuditScreenshot(ctx, pngFile, null);
        if (!sent) {
            MediaAuditRetryService.getInstance().enqueueScreenshot(ctx, pngFile, null, "send_failed");
        }
        return sent;
    }

    /** Uploads the PNG, then reports it; never queues. */
    public static boolean sendQueuedMediaAuditScreenshot(AttachmentDownloadReportContext ctx, Path png, String groupType) {
        if (ctx == null || png == null) {
            return false;
        }
        UploadFileInfor uploaded = uploadFile(png.toString(), "png", "image");
        // The report is sent only after the upload returns a full URL; a failed upload reports
        // nothing.
        return uploaded != null && StringUtils.isNotBlank(uploaded.getFullUrlName())
                && sendMediaAudit(ctx, "screenshot", uploaded.getFullUrlName(), "image", groupType);
    }

    public static String getDesktopUserAgent() {
        return UserAgentUtils.getDesktopUserAgent();
    }

    // ---------------------------------------------------------------- favourites

    public static JsonArray getAllFavoritesByTime(String time) {
        return list("getAllFavoritesByTime",
                () -> api().getAllFavoritesByTime(lang(), SOURCE, body("civetNo", user(), "updateTime", time)));
    }

    public static boolean updateFavorites(List<Favorite> items) {
        return results("updateFavorites", () -> api().updateFavorites(lang(), SOURCE, null,
                body("civetNo", user(), "favorites", GSON.toJsonTree(items)))) != null;
    }

    // ---------------------------------------------------------------- settings / account security

    /** Raw XML of the user's settings; "" on failure. */
    public static String getMySettingByCivetNo() {
        return StringUtils.defaultString(text("getMySettingByCivetNo",
                () -> api().getMySettingByCivetNo(lang(), SOURCE, body("civetNo", user()))));
    }

    /** The session copy, fetched again only when missing or marked stale (isMySettingUpdate). */
    public static MySettingInfo getMySettingCache() {
        SessionManager session = session();
        if (session.getMySettingInfo() != null && !session.isMySettingUpdate()) {
            return session.getMySettingInfo();
        }
        String xml = getMySettingByCivetNo();
        if (StringUtils.isBlank(xml)) {
            // An empty fetch keeps the old copy, which may be null, and leaves the stale flag set
            // so the next call tries again.
            return session.getMySettingInfo();
        }
        try {
            XMLInputFactory factory = XMLInputFactory.newFactory();
            // DTDs and external entities are off, so the server's XML cannot make the parser read
            // other files or URLs.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            MySettingInfo info = (MySettingInfo) JAXBContext.newInstance(MySettingInfo.class).createUnmarshaller()
                    .unmarshal(factory.createXMLStreamReader(new StringReader(xml)));
            session.setMySettingInfo(info);
            // The stale flag is cleared only after a successful parse.
            session.setMySettingUpdate(false);
            return info;
        } catch (Exception ex) {
            logFailure("getMySettingCache parse", ex);
            return session.getMySettingInfo();
        }
    }

    public static String saveOrUpdateSetting(String propertyName, int value) {
        return StringUtils.defaultString(text("saveOrUpdateSetting", () -> api().saveOrUpdateSetting(lang(), SOURCE,
                body("civetNo", user(), "propertyName", propertyName, "value", value))));
    }

    private static JsonObject bindWay(String userNo) {
        return reply("checkBindWay", () -> api().checkBindWay(userNo, lang(), SOURCE));
    }

    /** Raw JSON text; "" on failure. */
    public static String checkBindWay(String userNo) {
        JsonObject reply = bindWay(userNo);
        return reply == null ? "" : reply.toString();
    }

    /** Login precheck: the whole reply, or null on a server error. */
    public static JsonObject checkBindWayRtnObj(String userNo) {
        AuthAuditLogger.precheckRequest(userNo, StringUtils.length(userNo), userNo, env(), lang(), SOURCE,
                StringUtils.isNotBlank(session().getSsoAccessToken()));
        JsonObject reply = bindWay(userNo);
        // Any reply that carries resultCode counts as valid, whatever its value.
        boolean valid = reply != null && reply.has("resultCode");
        AuthAuditLogger.precheckHttpResult(userNo, valid ? code(reply) : null, valid, reply != null,
                valid ? "ok" : "no_reply", env(), SOURCE);
        return valid ? reply : null;
    }

    public static boolean openBindWithCivetno(int mode, String civetNo) {
        return okReply("openBindWithCivetno",
                () -> api().openBindWithCivetno(lang(), SOURCE, body("civetNo", civetNo, "bindType", mode))) != null;
    }

    /** results.status ("-1", "1", "10", "-10"), otherwise an error text; never null. */
    public static String sendCodeToInternetMail(String email, String civetNo) {
        JsonObject reply = reply("sendCodeToInternetMail",
                () -> api().sendCodeToInternetMail(lang(), SOURCE, body("email", email, "civetNo", civetNo)));
        String status = str(JsonUtils.getJsonObject(reply, "results"), "status");
        // Success needs resultCode 200 and a non-blank status.
        return ok(reply) && StringUtils.isNotBlank(status) ? status
                : ApiErrorMessage.from(reply, BelieveManager.getI18nUtil().get("server.err")).body();
    }

    /** Raw JSON text; "{}" on failure so callers read resultCode 0. */
    public static String sendCodeTophone(String mobileWithPlus, String civetNo) {
        JsonObject reply = reply("sendCodeTophone",
                () -> api().sendCodeTophone(lang(), SOURCE, body("phoneNum", mobileWithPlus, "civetNo", civetNo)));
        return reply == null ? "{}" : reply.toString();
    }

    public static int validatePhoneCodeJson(String civetNo, String code, String phone) {
        JsonObject results = results("validatePhoneCodeJson",
                () -> api().validatePhoneCodeJson(lang(), SOURCE, body("civetNo", civetNo, "code", code, "phoneNum", phone)));
        // A failed call or a missing status gives -1.
        return results == null || !results.has("status") ? -1 : JsonUtils.getInt(results, "status");
    }

    public static boolean resetPwd(String username, String newPwd) {
        String oldPwd = session().getPassCode();
        boolean ok = results("resetPwd", () -> api().resetPwd(lang(), SOURCE, body("civetNo", username,
                "oldPassword", setSecretPd(oldPwd, "YOUR_SECRET_KEY"), "password", setSecretPd(newPwd, "YOUR_SECRET_KEY")))) != null;
        if (ok) {
            // The session password changes only after the server accepted the reset.
            session().setPassCode(newPwd);
        }
        return ok;
    }

    /** Login devices; entries without osName, model or creatTime are left out. */
    public static JsonArray loginHistory(String username, String pageSize, String extra) {
        JsonArray items = list("loginHistory", () -> api().loginHistory(lang(), SOURCE,
                body("civetNo", username, "pageSize", pageSize, "updateTime", extra)));
        if (items == null) {
            return null;
        }
        JsonArray complete = new JsonArray();
        for (JsonElement item : items) {
            // All three of osName, model and creatTime must be non-blank.
            if (item.isJsonObject() && StringUtils.isNoneBlank(str(item.getAsJsonObject(), "osName"),
                    str(item.getAsJsonObject(), "model"), str(item.getAsJsonObject(), "creatTime"))) {
                complete.add(item);
            }
        }
        return complete;
    }

    // ---------------------------------------------------------------- SIP

    public static List<UserInfo> getSearchSipUser(String keywordOrTel) {
        return list("searchSipUser", UserInfo.class,
                () -> api().searchSipUser(lang(), SOURCE, body("keyword", keywordOrTel, "username", myJid())));
    }

    public static List<SipCallRecordInfo> getLogVoiceCalls(String username) throws Exception {
        return list("getLogVoiceCalls", SipCallRecordInfo.class,
                () -> api().getLogVoiceCalls(lang(), SOURCE, body("username", username)));
    }

    /** Inserts or updates the memo of a SIP number; returns its uuid, "" on failure. */
    public static String uploadSipCallNote(String username, String sipNum, String remark) {
        // A local note with a uuid decides between update and insert.
        SipCallNoteInfo existing = SipCallNoteDAO.findBySipNum(sipNum);
        String uuid = existing == null ? "" : StringUtils.defaultString(existing.getUuid());
        if (StringUtils.isNotBlank(uuid)) {
            return results("updateCallMemo", () -> api().updateCallMemo(lang(), SOURCE, null,
                    body("uuid", uuid, "username", username, "sip_num", sipNum, "remark", remark))) == null ? "" : uuid;
        }
        // An insert returns the server's new uuid; a failed call gives "" through str.
        return str(results("insertCallMemo", () -> api().insertCallMemo(lang(), SOURCE, null,
                body("username", username, "sip_num", sipNum, "remark", remark))), "uuid");
    }

    public static boolean deleteSipCallNote(String sipNum) {
        SipCallNoteInfo existing = SipCallNoteDAO.findBySipNum(sipNum);
        // Without a local note the uuid is null and left out of the body, so only sip_num and
        // username identify the memo.
        return results("deleteCallMemo", () -> api().deleteCallMemo(lang(), SOURCE, null, body("uuid",
                existing == null ? null : existing.getUuid(), "sip_num", sipNum, "username", myJid()))) != null;
    }

    public static boolean syncSipCallNotes(String usernameBareJid) {
        JsonArray items = list("getCallMemo", () -> api().getCallMemo(
                URLEncoder.encode(StringUtils.defaultString(usernameBareJid), StandardCharsets.UTF_8), lang(), SOURCE, null));
        // On failure the database is left as it is, while an empty server list clears every note.
        if (items == null) {
            return false;
        }
        List<SipCallNoteInfo> notes = new ArrayList<>();
        for (JsonElement item : items) {
            if (item.isJsonObject() && StringUtils.isNotBlank(str(item.getAsJsonObject(), "sip_num"))) {
                SipCallNoteInfo note = new SipCallNoteInfo();
                note.setUuid(str(item.getAsJsonObject(), "uuid"));
                note.setSipNum(str(item.getAsJsonObject(), "sip_num"));
                note.setRemark(str(item.getAsJsonObject(), "remark"));
                notes.add(note);
            }
        }
        try {
            // The whole table is replaced by the server list; items with a blank sip_num were
            // dropped above.
            SipCallNoteDAO.replaceAll(notes);
            return true;
        } catch (Exception ex) {
            logFailure("SipCallNoteDAO.replaceAll", ex);
            return false;
        }
    }

    // ---------------------------------------------------------------- AI

    /** Styles from the AI app config (type imageGeneration); its generateUrl is kept for generateImage. */
    public static List<ImageGenerationStyle> getImageGenerationStyles() {
        JsonObject results = results("aiAppConfig", () -> api().aiAppConfig(IMAGE_GENERATION_TYPE, lang(), SOURCE));
        if (results == null) {
            return null;
        }
        // A reply without generateUrl keeps the URL from an earlier reply.
        if (StringUtils.isNotBlank(str(results, "generateUrl"))) {
            imageGenerationUrl = str(results, "generateUrl");
        }
        JsonArray styles = array(results, "styles");
        // Missing styles give an empty list; null means the call failed.
        return styles == null ? new ArrayList<>() : new ArrayList<>(JsonUtils.toList(styles, ImageGenerationStyle.class));
    }

    /** The reply text; the caller picks the data:image/...;base64 entries out of it. "" on failure. */
    public static String generateImage(String prompt) {
        // Until the styles have been loaded once, the default relative path is used.
        String url = StringUtils.defaultIfBlank(imageGenerationUrl, IMAGE_GENERATION_PATH);
        JsonObject results = results("generateImage", () -> api().translateText(url,
                body("prompt", prompt, "username", myJid(), "lang", lang())));
        return results == null ? "" : results.toString();
    }
}
