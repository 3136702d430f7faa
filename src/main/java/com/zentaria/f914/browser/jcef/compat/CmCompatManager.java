/*
 * Exposes desktop functions to web pages by registering named bridge methods into a
 * caller-supplied BridgeMethodRegistry; nothing is registered until registerCoreMethods runs. Each
 * registration pairs a payload validator with a handler. The handler logs the call with the
 * context origin, pulls fields out of the JSON payload, calls one native service and wraps the
 * result in BridgeResponse.ok under the request id. The services come from the constructor, except
 * the OA module refresh service, which every instance creates itself. Private helpers read loosely
 * typed JSON, trimming strings and falling back to empty values or defaults when a field is
 * missing, null or unparseable.
 */
package com.zentaria.f914.browser.jcef.compat;

import com.zentaria.f914.desktopbridge.bridge.BridgeMethodDefinition;
import com.zentaria.f914.desktopbridge.bridge.BridgeMethodPermission;
import com.zentaria.f914.desktopbridge.bridge.BridgeMethodRegistry;
import com.zentaria.f914.desktopbridge.bridge.BridgeResponse;
import com.zentaria.f914.desktopbridge.bridge.ValidationResult;
import com.zentaria.f914.desktopbridge.nativeservices.AppContextNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.DeviceNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.MapNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.MediaPreviewNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.MediaSelectNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.OaModuleRefreshNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.UserNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.WatermarkNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.WindowNativeService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmCompatManager {
    private static final Logger logger = LoggerFactory.getLogger(CmCompatManager.class);
    /**
     * Passed to getVersionInfo by the app.getVersionInfo handler; what the page receives is
     * whatever that service builds from it.
     */
    private static final String SDK_VERSION = "1.0";

    private final CmCompatMethodRegistry methodRegistry = new CmCompatMethodRegistry();
    private final AppContextNativeService appContextNativeService;
    private final UserNativeService userNativeService;
    private final DeviceNativeService deviceNativeService;
    private final WindowNativeService windowNativeService;
    private final MediaPreviewNativeService mediaPreviewNativeService;
    private final MediaSelectNativeService mediaSelectNativeService;
    /**
     * Created by a field initializer rather than taken as a constructor argument, so neither
     * constructor lets a caller supply a different instance.
     */
    private final OaModuleRefreshNativeService oaModuleRefreshNativeService = new OaModuleRefreshNativeService();
    private final WatermarkNativeService watermarkNativeService;
    private final MapNativeService mapNativeService;

    /**
     * Builds one fresh instance of each of the eight injectable services and delegates to the full
     * constructor.
     */
    public CmCompatManager() {
        this(
                new AppContextNativeService(),
                new UserNativeService(),
                new DeviceNativeService(),
                new WindowNativeService(),
                new MediaPreviewNativeService(),
                new MediaSelectNativeService(),
                new WatermarkNativeService(),
                new MapNativeService()
        );
    }

    /**
     * Stores each service as given, with no null checks; a null service only shows up as a
     * NullPointerException when a handler that uses it runs.
     */
    public CmCompatManager(AppContextNativeService appContextNativeService,
                           UserNativeService userNativeService,
                           DeviceNativeService deviceNativeService,
                           WindowNativeService windowNativeService,
                           MediaPreviewNativeService mediaPreviewNativeService,
                           MediaSelectNativeService mediaSelectNativeService,
                           WatermarkNativeService watermarkNativeService,
                           MapNativeService mapNativeService) {
        this.appContextNativeService = appContextNativeService;
        this.userNativeService = userNativeService;
        this.deviceNativeService = deviceNativeService;
        this.windowNativeService = windowNativeService;
        this.mediaPreviewNativeService = mediaPreviewNativeService;
        this.mediaSelectNativeService = mediaSelectNativeService;
        this.watermarkNativeService = watermarkNativeService;
        this.mapNativeService = mapNativeService;
    }

    /**
     * Registers 19 definitions, each with TRUSTED_PAGE_ONLY permission. Only window.openWebview,
     * media.previewImage, media.previewVideo and document.openFile get a real validator; the rest
     * accept any payload and parse leniently inside the handler. The handlers capture this
     * manager's service fields, so this instance stays reachable for as long as the registry holds
     * them.
     */
    public void registerCoreMethods(BridgeMethodRegistry registry) {
        registry.register(new BridgeMethodDefinition(
                "app.getCurrentUser",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=app.getCurrentUser origin={}", context.getOrigin());
                    return BridgeResponse.ok(request.getRequestId(), userNativeService.getCurrentUser());
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "app.getUserInfo",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    // Tries three keys in order and takes the first non-blank one, each trimmed by
                    // text; for {"emp_no":" ","userno":" 42 "} the result is "42". If all three
                    // are missing or blank, empNo is the empty string, not null, and that is what
                    // getUserInfo receives.
                    String empNo = text(request.getPayload(), "emp_no");
                    if (StringUtils.isBlank(empNo)) {
                        empNo = text(request.getPayload(), "userno");
                    }
                    if (StringUtils.isBlank(empNo)) {
                        empNo = text(request.getPayload(), "civetno");
                    }
                    logger.info("[CM_COMPAT] method=app.getUserInfo origin={} emp_no={}",
                            context.getOrigin(),
                            StringUtils.defaultString(empNo));
                    return BridgeResponse.ok(request.getRequestId(), userNativeService.getUserInfo(empNo));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "app.getFriendsInfo",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=app.getFriendsInfo origin={}", context.getOrigin());
                    return BridgeResponse.ok(request.getRequestId(), userNativeService.getFriendsInfo());
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "device.getInfo",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=device.getInfo origin={}", context.getOrigin());
                    return BridgeResponse.ok(request.getRequestId(), deviceNativeService.getDeviceInfo());
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "app.getLanguage",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=app.getLanguage origin={}", context.getOrigin());
                    return BridgeResponse.ok(request.getRequestId(), appContextNativeService.getCompatLanguageCode());
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "app.getDarkMode",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=app.getDarkMode origin={}", context.getOrigin());
                    return BridgeResponse.ok(request.getRequestId(), appContextNativeService.getDarkMode());
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "window.openWebview",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                this::validateOpenWebview,
                (request, context) -> {
                    // Reads url with no presence check; payloads without a non-null url are the
                    // ones validateOpenWebview rejects before this point.
                    String url = request.getPayload().get("url").getAsString();
                    logger.info("[CM_COMPAT] method=window.openWebview origin={} url={}", context.getOrigin(), url);
                    // Builds a one-line description of who asked for the window, with a blank
                    // request id, origin or page URL replaced by empty text. With request id r7
                    // and a blank origin and page URL, it reads "cmCompat:window.openWebview
                    // requestId=r7 origin= pageUrl=". It is passed to openWebview alongside the
                    // URL.
                    String triggerSource = String.format("cmCompat:%s requestId=%s origin=%s pageUrl=%s",
                            "window.openWebview",
                            StringUtils.defaultIfBlank(request.getRequestId(), ""),
                            StringUtils.defaultIfBlank(context.getOrigin(), ""),
                            StringUtils.defaultIfBlank(context.getPageUrl(), ""));
                    return BridgeResponse.ok(request.getRequestId(), windowNativeService.openWebview(url, triggerSource));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "window.close",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=window.close origin={}", context.getOrigin());
                    return BridgeResponse.ok(request.getRequestId(), windowNativeService.closeWindow());
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "app.getVersionInfo",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=app.getVersionInfo origin={}", context.getOrigin());
                    return BridgeResponse.ok(request.getRequestId(), appContextNativeService.getVersionInfo(SDK_VERSION));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "oa.refreshModule",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=oa.refreshModule origin={}", context.getOrigin());
                    // Hands the whole payload to the refresh service; this handler reads no fields
                    // itself.
                    return BridgeResponse.ok(request.getRequestId(), oaModuleRefreshNativeService.refreshOaModule(request.getPayload()));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "device.getId",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=device.getId origin={}", context.getOrigin());
                    return BridgeResponse.ok(request.getRequestId(), deviceNativeService.getDeviceId());
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "media.previewImage",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                this::validatePreviewImage,
                (request, context) -> {
                    // selectImageTargets runs again on the payload rather than reusing the
                    // validator's result; for the same payload it yields the same list, so the
                    // index is chosen against the targets that were validated.
                    List<String> urls = selectImageTargets(request.getPayload());
                    int index = selectImageIndex(request.getPayload(), urls);
                    logger.info("[CM_COMPAT] method=media.previewImage origin={} total={} startIndex={}",
                            context.getOrigin(),
                            urls.size(),
                            index);
                    return BridgeResponse.ok(request.getRequestId(), mediaPreviewNativeService.previewImages(urls, index));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "media.previewVideo",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                this::validatePreviewVideo,
                (request, context) -> {
                    // trimToEmpty means " clip.mp4 " reaches previewVideo as "clip.mp4";
                    // validatePreviewVideo has already required url to be present and non-blank.
                    String url = StringUtils.trimToEmpty(request.getPayload().get("url").getAsString());
                    logger.info("[CM_COMPAT] method=media.previewVideo origin={} url={}",
                            context.getOrigin(),
                            url);
                    return BridgeResponse.ok(request.getRequestId(), mediaPreviewNativeService.previewVideo(url));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "document.openFile",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                this::validateOpenFile,
                (request, context) -> {
                    String url = StringUtils.trimToEmpty(request.getPayload().get("url").getAsString());
                    // type is optional: a missing or JSON-null value becomes empty text, otherwise
                    // its string form is passed untrimmed to previewDocument.
                    String type = request.getPayload().has("type") && !request.getPayload().get("type").isJsonNull()
                            ? request.getPayload().get("type").getAsString() : "";
                    logger.info("[CM_COMPAT] method=document.openFile origin={} type={} url={}",
                            context.getOrigin(),
                            type,
                            url);
                    return BridgeResponse.ok(request.getRequestId(), mediaPreviewNativeService.previewDocument(url, type));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "media.select",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    String type = request.getPayload().has("type") && !request.getPayload().get("type").isJsonNull()
                            ? request.getPayload().get("type").getAsString() : "";
                    String accept = text(request.getPayload(), "accept");
                    // maxCount defaults to 1 when it is absent or null, and the catch resets it to
                    // 1 when getAsInt fails, for example on "abc". A numeric string like "3"
                    // parses to 3, and 2.7 truncates to 2.
                    int maxCount = 1;
                    if (request.getPayload().has("maxCount") && !request.getPayload().get("maxCount").isJsonNull()) {
                        try {
                            maxCount = request.getPayload().get("maxCount").getAsInt();
                        } catch (Exception ignored) {
                            maxCount = 1;
                        }
                    }
                    // extensions accepts either an array or a comma- or pipe-separated string, as
                    // readStringList describes; only its size is logged.
                    List<String> extensions = readStringList(request.getPayload(), "extensions");
                    logger.info("[CM_COMPAT] method=media.select origin={} type={} maxCount={} accept={} extCount={}",
                            context.getOrigin(),
                            type,
                            maxCount,
                            accept,
                            extensions.size());
                    return BridgeResponse.ok(request.getRequestId(),
                            mediaSelectNativeService.chooseFiles(type, maxCount, accept, extensions));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "ui.watermark.set",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=ui.watermark.set origin={}", context.getOrigin());
                    // The whole payload goes to buildWatermarkConfig, and its result is returned
                    // to the page as is; this handler reads no fields.
                    return BridgeResponse.ok(request.getRequestId(), watermarkNativeService.buildWatermarkConfig(request.getPayload()));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "map.showLocation",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    // Each field is read with text, so a missing or null key becomes empty text
                    // rather than null; all four values reach showLocation, but the address and
                    // url are not logged.
                    String latitude = text(request.getPayload(), "latitude");
                    String longitude = text(request.getPayload(), "longitude");
                    String address = text(request.getPayload(), "address");
                    String url = text(request.getPayload(), "url");
                    logger.info("[CM_COMPAT] method=map.showLocation origin={} lat={} lng={}",
                            context.getOrigin(),
                            latitude,
                            longitude);
                    return BridgeResponse.ok(request.getRequestId(),
                            mapNativeService.showLocation(url, latitude, longitude, address));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "map.navigation",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=map.navigation origin={}", context.getOrigin());
                    // Arguments are positional: from latitude, from longitude, to latitude, to
                    // longitude, then the two addresses, each defaulting to empty text when
                    // absent.
                    return BridgeResponse.ok(request.getRequestId(), mapNativeService.navigation(
                            text(request.getPayload(), "fromLatitude"),
                            text(request.getPayload(), "fromLongitude"),
                            text(request.getPayload(), "toLatitude"),
                            text(request.getPayload(), "toLongitude"),
                            text(request.getPayload(), "fromAddress"),
                            text(request.getPayload(), "toAddress")));
                }
        ));

        registry.register(new BridgeMethodDefinition(
                "location.get",
                BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> com.zentaria.f914.desktopbridge.bridge.ValidationResult.ok(),
                (request, context) -> {
                    logger.info("[CM_COMPAT] method=location.get origin={}", context.getOrigin());
                    // Uses the same lenient reading as map.showLocation; the three fields go to
                    // getLocation in latitude, longitude, address order.
                    return BridgeResponse.ok(request.getRequestId(), mapNativeService.getLocation(
                            text(request.getPayload(), "latitude"),
                            text(request.getPayload(), "longitude"),
                            text(request.getPayload(), "address")));
                }
        ));
    }

    /**
     * Delegates to all() on the internal CmCompatMethodRegistry, which registerCoreMethods never
     * touches.
     */
    public java.util.List<CmCompatMethodSpec> getCompatSpecs() {
        return methodRegistry.all();
    }

    private ValidationResult validateOpenWebview(com.google.gson.JsonObject payload) {
        if (payload == null || !payload.has("url") || payload.get("url").isJsonNull()) {
            return ValidationResult.fail("SCHEMA_INVALID", "url required");
        }
        String url = StringUtils.trimToEmpty(payload.get("url").getAsString());
        if (StringUtils.isBlank(url)) {
            return ValidationResult.fail("SCHEMA_INVALID", "url required");
        }
        String lower = url.toLowerCase();
        if (!(lower.startsWith("https://") || lower.startsWith("http://"))) {
            return ValidationResult.fail("SCHEMA_INVALID", "url must be http/https");
        }
        return ValidationResult.ok();
    }

    /**
     * Accepts the payload exactly when selectImageTargets finds at least one target, so the same
     * urls/url fallback rules decide both validation and what the handler previews; a null payload
     * yields an empty list and fails.
     */
    private ValidationResult validatePreviewImage(com.google.gson.JsonObject payload) {
        if (selectImageTargets(payload).isEmpty()) {
            return ValidationResult.fail("SCHEMA_INVALID", "url/urls required");
        }
        return ValidationResult.ok();
    }

    /**
     * Requires a url that is non-null and non-blank after trimming; unlike validateOpenWebview, it
     * places no scheme restriction on it.
     */
    private ValidationResult validatePreviewVideo(com.google.gson.JsonObject payload) {
        if (payload == null || !payload.has("url") || payload.get("url").isJsonNull()) {
            return ValidationResult.fail("SCHEMA_INVALID", "url required");
        }
        String url = StringUtils.trimToEmpty(payload.get("url").getAsString());
        if (StringUtils.isBlank(url)) {
            return ValidationResult.fail("SCHEMA_INVALID", "url required");
        }
        return ValidationResult.ok();
    }

    /**
     * document.openFile shares the video rule: only a non-blank url is required, and type stays
     * optional.
     */
    private ValidationResult validateOpenFile(com.google.gson.JsonObject payload) {
        return validatePreviewVideo(payload);
    }

    // "urls" may be a JSON array or a '|'-separated string; falls back to a single "url".
    private List<String> selectImageTargets(com.google.gson.JsonObject payload) {
        // A null payload gives an empty immutable list, which validatePreviewImage treats as
        // failure.
        if (payload == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // Array elements are converted one by one with safeJsonString, so null items and items
        // that cannot be converted are dropped rather than failing the call; [" a.png ", null, 7]
        // yields ["a.png", "7"].
        if (payload.has("urls") && !payload.get("urls").isJsonNull()) {
            JsonElement urlsElement = payload.get("urls");
            if (urlsElement.isJsonArray()) {
                JsonArray array = urlsElement.getAsJsonArray();
                for (JsonElement item : array) {
                    String element = safeJsonString(item);
                    if (StringUtils.isNotBlank(element)) {
                        out.add(element);
                    }
                }
            } else {
                String urlString = safeJsonString(urlsElement);
                if (StringUtils.isNotBlank(urlString)) {
                    // Splits on the pipe character, then trims each piece and skips blanks: "a.png
                    // | |b.png|" yields ["a.png", "b.png"].
                    for (String item : urlString.split("\\|")) {
                        String element = StringUtils.trimToEmpty(item);
                        if (StringUtils.isNotBlank(element)) {
                            out.add(element);
                        }
                    }
                }
            }
        }
        // The single url is consulted only when urls produced nothing, so
        // {"urls":[],"url":"c.png"} yields ["c.png"], while a non-empty urls result causes url to
        // be ignored entirely.
        if (out.isEmpty() && payload.has("url") && !payload.get("url").isJsonNull()) {
            String single = StringUtils.trimToEmpty(payload.get("url").getAsString());
            if (StringUtils.isNotBlank(single)) {
                return List.of(single);
            }
        }
        return out;
    }

    /**
     * Picks the start position in three steps: first a numeric index within [0, size), then the
     * position of a current value that exactly equals one of the trimmed targets, then 0. With
     * targets [a, b, c], index 5 and current "b" give 1, and index "x" with no current gives 0. An
     * empty or null list gives 0 without looking at the payload.
     */
    private int selectImageIndex(com.google.gson.JsonObject payload, List<String> urls) {
        int size = urls == null ? 0 : urls.size();
        if (size <= 0) {
            return 0;
        }
        // -1 marks that no usable index was found; a failed getAsInt, such as on "x", leaves it at
        // -1 so the current lookup runs.
        int index = -1;
        if (payload != null && payload.has("index") && !payload.get("index").isJsonNull()) {
            try {
                index = payload.get("index").getAsInt();
            } catch (Exception ignored) {
                index = -1;
            }
        }
        if (index >= 0 && index < size) {
            return index;
        }
        // current is trimmed before indexOf, and the match is exact and case-sensitive; when the
        // value occurs more than once, the first position wins.
        if (payload != null && payload.has("current") && !payload.get("current").isJsonNull()) {
            String current = StringUtils.trimToEmpty(payload.get("current").getAsString());
            if (StringUtils.isNotBlank(current)) {
                int found = urls.indexOf(current);
                if (found >= 0) {
                    return found;
                }
            }
        }
        return 0;
    }

    /**
     * Reads a list value in one of three shapes: a JSON array whose blank or unconvertible
     * elements are dropped, a string split on commas and pipes with each part trimmed, or a single
     * string kept whole. For example, "jpg, png|gif" yields [jpg, png, gif] and "pdf" yields
     * [pdf]. A missing, null or blank value yields an empty immutable list.
     */
    private List<String> readStringList(com.google.gson.JsonObject payload, String key) {
        if (payload == null || StringUtils.isBlank(key) || !payload.has(key) || payload.get(key).isJsonNull()) {
            return List.of();
        }
        JsonElement element = payload.get(key);
        List<String> out = new ArrayList<>();
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                String value = safeJsonString(item);
                if (StringUtils.isNotBlank(value)) {
                    out.add(value);
                }
            }
            return out;
        }
        String raw = safeJsonString(element);
        if (StringUtils.isBlank(raw)) {
            return List.of();
        }
        // The character class splits on either delimiter, so "a,,b|" gives [a, b] once blank parts
        // are skipped.
        if (raw.contains(",") || raw.contains("|")) {
            String[] parts = raw.split("[,|]");
            for (String part : parts) {
                String value = StringUtils.trimToEmpty(part);
                if (StringUtils.isNotBlank(value)) {
                    out.add(value);
                }
            }
            return out;
        }
        return List.of(raw);
    }

    /**
     * Converts a JSON element to trimmed text and never throws. Null or JSON null give empty text,
     * and primitives give their string form. Arrays or objects whose getAsString throws are caught
     * and also become empty text.
     */
    private String safeJsonString(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        try {
            return StringUtils.trimToEmpty(element.getAsString());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the trimmed string form of a present, non-null key and empty text otherwise, so
     * handlers never get null from it; for {"a":" x "} and key a, it returns "x".
     */
    private String text(com.google.gson.JsonObject payload, String key) {
        if (payload != null && payload.has(key) && !payload.get(key).isJsonNull()) {
            return StringUtils.trimToEmpty(payload.get(key).getAsString());
        }
        return "";
    }
}
