package com.zentaria.f914.home;
import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.HomeBanner;
import com.zentaria.f914.models.HomeFunction;
import com.zentaria.f914.models.HomeH5Info;
import com.zentaria.f914.models.HomeModule;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeController {
    private static final Logger logger = LoggerFactory.getLogger(HomeController.class);
    private static final List<DateTimeFormatter> HOME_FUNCTION_BADGE_EXPIRY_FORMATS = List.of(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    private static final String[] HOME_H5_URL_KEYS = {
            "url", "webUrl", "webURL", "link", "linkUrl", "linkURL", "actionUrl", "actionURL",
            "actionUri", "actionURI", "homepageurl", "homepageUrl", "homePageUrl", "pageUrl",
            "h5Url", "h5URL", "message"
    };

    @FXML
    private VBox dynamicContent;

    private volatile List<HomeBanner> homeBanners = new ArrayList<>();
    volatile List<HomeModule> homeModuleList = new ArrayList<>();
    private JsonArray channelAiApiDomains = new JsonArray();

    @FunctionalInterface
    interface ChannelLookup {
        Channelnfor find(String civetNo) throws Exception;
    }

    /**
     * Accepts, in order, an ISO instant ("2024-01-01T00:00:00Z"), an ISO offset time, and then
     * local formats interpreted in the system default zone. Returns null for blank or unparseable
     * input.
     */
    private static Instant parseHomeFunctionBadgeExpiry(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        if(normalized.isEmpty()) {
            return null;
        }

        try {
            return Instant.parse(normalized);
        } catch (DateTimeParseException ignored) {
            // 继续尝试带偏移量或无偏移量的格式。
        }
        try {
            return OffsetDateTime.parse(normalized).toInstant();
        } catch (DateTimeParseException ignored) {
            // 继续尝试本地无时区格式。
        }
        // The formats are tried in list order and the first one that parses wins. A local time
        // string therefore depends on the machine's time zone.
        for(DateTimeFormatter formatter : HOME_FUNCTION_BADGE_EXPIRY_FORMATS) {
            try {
                return LocalDateTime.parse(normalized, formatter)
                        .atZone(ZoneId.systemDefault())
                        .toInstant();
            } catch (DateTimeParseException ignored) {
                // 继续尝试下一个固定格式。
            }
        }
        return null;
    }

    /**
     * Rebuilds the whole home page. Both the module list and the displayed nodes are cleared
     * before the fetch, so a null API result leaves the page empty rather than stale.
     */
    public void loadSectionsFromApi() {
        homeModuleList.clear();
        dynamicContent.getChildren().clear();
        // 调用接口获取首页模块
        JsonArray jsonArray = BelieveAPI.getModules(BelieveManager.getSessionManager().getUsername());
        if(jsonArray == null) {
            return;
        }

        // The AI domain list is loaded before the modules are built, because buildHomeFunction
        // reads it to set supportedAI.
        channelAiApiDomains = BelieveAPI.getChannelAiApiDomains();

        // 读取模块
        for(JsonElement jsonElement : jsonArray) {
            HomeModule homeModule = new HomeModule();
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            String moduleId = JsonUtils.getString(jsonObject, "moduleId");
            homeModule.setModuleId(moduleId);
            String titleId = JsonUtils.getString(jsonObject, "titleId");
            homeModule.setTitleId(titleId);
            String title = BelieveManager.getSessionManager().getTitle(titleId);
            if(!StringUtils.isEmpty(title)) {
                homeModule.setDefaultTitle(title);
            } else {
                homeModule.setDefaultTitle(JsonUtils.getString(jsonObject, "defaultTitle"));
            }
            homeModule.setRows(JsonUtils.getInt(jsonObject, "rows"));
            homeModule.setStatus(JsonUtils.getInt(jsonObject, "status"));
            populateHomeModuleMetadata(homeModule, jsonObject);

            // 读取模块内的功能
            JsonArray jsonFunction  = BelieveAPI.getfunction(moduleId);
            // Metadata from the function endpoint is applied after the module's own fields, so
            // non-blank values from it overwrite them.
            populateHomeModuleMetadata(homeModule, BelieveAPI.getHomeFunctionMetadata(moduleId));
            // The "TYevents_H5" module is kept only when it has H5 entries. Its function list is
            // ignored, and it is kept even when that list is empty.
            boolean tyEventsH5Module = "TYevents_H5".equals(moduleId);
            if(tyEventsH5Module && homeModule.getH5List().isEmpty()) {
                continue;
            }
            if((jsonFunction == null || jsonFunction.isEmpty()) && !tyEventsH5Module) {
                continue;
            }

            if(!tyEventsH5Module && jsonFunction != null) {
                // 给模块填充功能
                for(JsonElement jsonFunElement : jsonFunction) {
                    // Null and non-object entries are skipped so that one malformed element does
                    // not abort the module.
                    if(jsonFunElement == null || !jsonFunElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject jsonFunObject = jsonFunElement.getAsJsonObject();
                    HomeFunction homeFunction = buildHomeFunction(jsonFunObject);
                    homeModule.addFunc(homeFunction);
                }
            }
            homeModuleList.add(homeModule);
        }

        // 给容器添加content元素
        for(HomeModule homeModule : homeModuleList) {
            Region section = createSection(homeModule);
            dynamicContent.getChildren().add(section);
        }
        // Scrolls back to the top once all sections are in place, because the content was
        // replaced.
        resetHomeScrollToTop("sectionsLoaded");
    }

    /**
     * Only non-blank values overwrite existing fields, so calling this a second time with sparser
     * JSON keeps the earlier values. The H5 list is replaced only when the new JSON has at least
     * one valid entry.
     */
    private void populateHomeModuleMetadata(HomeModule homeModule, JsonObject jsonObject) {
        if(homeModule == null || jsonObject == null) {
            return;
        }
        if(jsonObject.has("label")) {
            homeModule.setLabel(JsonUtils.getInt(jsonObject, "label"));
        }

        String homeUrl = firstJsonString(jsonObject, "homeURL", "homepageurl", "homeUrl");
        if(StringUtils.isNotBlank(homeUrl)) {
            homeModule.setHomeURL(homeUrl);
        }
        String homeTitleId = firstJsonString(jsonObject, "hometitleId", "homeTitleId");
        if(StringUtils.isNotBlank(homeTitleId)) {
            homeModule.setHomeTitleId(homeTitleId);
        }
        // When the JSON carries no title id, the id already set on the module is used for
        // localization.
        String homeTitle = resolveLocalizedHomeText(StringUtils.defaultIfBlank(homeTitleId, homeModule.getHomeTitleId()),
                firstJsonString(jsonObject, "hometitle", "homeTitle"));
        if(StringUtils.isNotBlank(homeTitle)) {
            homeModule.setHomeTitle(homeTitle);
        }

        String areaTitleId = firstJsonString(jsonObject, "areatitleId", "areaTitleId", "name");
        if(StringUtils.isNotBlank(areaTitleId)) {
            homeModule.setAreaTitleId(areaTitleId);
        }
        String areaTitle = resolveLocalizedHomeText(StringUtils.defaultIfBlank(areaTitleId, homeModule.getAreaTitleId()),
                firstJsonString(jsonObject, "areatitle", "areaTitle", "defaultName"));
        if(StringUtils.isNotBlank(areaTitle)) {
            homeModule.setAreaTitle(areaTitle);
        }
        String areaUrl = firstJsonString(jsonObject, "areaURL", "selectFactoryURL", "areaUrl");
        if(StringUtils.isNotBlank(areaUrl)) {
            homeModule.setAreaURL(areaUrl);
        }

        String imgUrl = firstJsonString(jsonObject, "imgURL", "imgUrl");
        if(StringUtils.isNotBlank(imgUrl)) {
            homeModule.setImgURL(imgUrl);
        }
        String darkImgUrl = firstJsonString(jsonObject, "darkImgUrl");
        if(StringUtils.isNotBlank(darkImgUrl)) {
            homeModule.setDarkImgUrl(darkImgUrl);
        }
        String backgroundImgUrl = firstJsonString(jsonObject, "backgroundImgURL", "backgroundImgUrl");
        if(StringUtils.isNotBlank(backgroundImgUrl)) {
            homeModule.setBackgroundImgURL(backgroundImgUrl);
        }
        String darkBackgroundImgUrl = firstJsonString(jsonObject, "darkBackgroundImgUrl");
        if(StringUtils.isNotBlank(darkBackgroundImgUrl)) {
            homeModule.setDarkBackgroundImgUrl(darkBackgroundImgUrl);
        }
        List<HomeH5Info> h5Infos = parseHomeH5Infos(jsonObject);
        if(!h5Infos.isEmpty()) {
            homeModule.getH5List().clear();
            homeModule.getH5List().addAll(h5Infos);
        }
    }

    private String resolveLocalizedHomeText(String titleId, String fallback) {
        // A blank id is passed as an empty string. When no localized title is found, the fallback
        // is used, and a null fallback becomes "".
        String localized = BelieveManager.getSessionManager().getTitle(StringUtils.trimToEmpty(titleId));
        return StringUtils.defaultIfBlank(localized, StringUtils.defaultString(fallback));
    }

    /**
     * Returns the first non-blank string found among the keys in order, or "" when none is
     * present. Unlike firstJsonStringValue, a non-primitive value makes getAsString throw here.
     */
    private String firstJsonString(JsonObject jsonObject, String... keys) {
        if(jsonObject == null || keys == null) {
            return "";
        }
        for(String key : keys) {
            if(StringUtils.isBlank(key)) {
                continue;
            }
            if(!jsonObject.has(key) || jsonObject.get(key).isJsonNull()) {
                continue;
            }
            String value = jsonObject.get(key).getAsString();
            if(StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    static boolean isHomeFunctionAiSupported(HomeFunction homeFunction, JsonArray supportedDomains) {
        if(homeFunction == null) {
            return false;
        }
        if(homeFunction.isSupportedAI()) {
            return true;
        }
        return isChannelAiDomainSupported(homeFunction.getApiDomain(), supportedDomains);
    }

    /**
     * Domains are compared after trimming and ignoring case. Non-string entries in the array are
     * skipped.
     */
    static boolean isChannelAiDomainSupported(String apiDomain, JsonArray supportedDomains) {
        String normalizedApiDomain = StringUtils.trimToEmpty(apiDomain);
        if(StringUtils.isBlank(normalizedApiDomain) || supportedDomains == null) {
            return false;
        }
        for(JsonElement element : supportedDomains) {
            if(element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
                continue;
            }
            try {
                if(normalizedApiDomain.equalsIgnoreCase(StringUtils.trimToEmpty(element.getAsString()))) {
                    return true;
                }
            } catch(RuntimeException ignored) {
                // Skip entries that cannot be read as strings.
            }
        }
        return false;
    }

    /**
     * An entry is kept only when its first non-blank URL key, in HOME_H5_URL_KEYS order, holds an
     * http URL. The height is kept as raw text.
     */
    static List<HomeH5Info> parseHomeH5Infos(JsonObject jsonObject) {
        List<HomeH5Info> infos = new ArrayList<>();
        JsonArray h5Array = jsonArrayValue(jsonObject, "h5");
        if(h5Array == null) {
            return infos;
        }
        for(JsonElement element : h5Array) {
            if(element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject h5Object = element.getAsJsonObject();
            String url = firstJsonStringValue(h5Object, HOME_H5_URL_KEYS);
            if(!isHttpUrlValue(url)) {
                continue;
            }
            HomeH5Info info = new HomeH5Info();
            info.setUrl(url);
            info.setHeight(firstJsonStringValue(h5Object, "height"));
            infos.add(info);
        }
        return infos;
    }

    /**
     * Falls back to 100 for blank or non-integer input. A decimal such as "120.5" fails
     * Integer.parseInt and also yields 100.
     */
    static double parseHomeH5Height(String height) {
        String normalized = StringUtils.trimToEmpty(height);
        if(StringUtils.isBlank(normalized)) {
            return 100;
        }
        try {
            return Integer.parseInt(normalized);
        } catch(NumberFormatException ex) {
            return 100;
        }
    }

    /**
     * Setting min and pref width to 0 with an unbounded max lets the parent size the embedded view
     * instead of its content. Any existing width bindings are removed first, because setting a
     * bound property throws.
     */
    static void configureHomeH5EmbeddedWidth(Region container, Node embeddedView) {
        if(container != null) {
            container.setMinWidth(0);
            container.setPrefWidth(0);
            container.setMaxWidth(Double.MAX_VALUE);
        }
        // WebView is checked in a separate branch because it is a Parent, not a Region.
        if(embeddedView instanceof Region region) {
            region.minWidthProperty().unbind();
            region.prefWidthProperty().unbind();
            region.maxWidthProperty().unbind();
            region.setMinWidth(0);
            region.setPrefWidth(0);
            region.setMaxWidth(Double.MAX_VALUE);
        } else if(embeddedView instanceof WebView webView) {
            webView.minWidthProperty().unbind();
            webView.prefWidthProperty().unbind();
            webView.maxWidthProperty().unbind();
            webView.setMinWidth(0);
            webView.setPrefWidth(0);
            webView.setMaxWidth(Double.MAX_VALUE);
        }
    }

    /**
     * Returns null when the key is missing, is JSON null, or holds something other than an array.
     */
    private static JsonArray jsonArrayValue(JsonObject jsonObject, String key) {
        if(jsonObject == null || StringUtils.isBlank(key)) {
            return null;
        }
        if(!jsonObject.has(key) || jsonObject.get(key).isJsonNull()) {
            return null;
        }
        JsonElement element = jsonObject.get(key);
        return element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String firstJsonStringValue(JsonObject jsonObject, String... keys) {
        if(jsonObject == null || keys == null) {
            return "";
        }
        for(String key : keys) {
            if(StringUtils.isBlank(key)) {
                continue;
            }
            if(!jsonObject.has(key) || jsonObject.get(key).isJsonNull()) {
                continue;
            }
            try {
                String value = jsonObject.get(key).getAsString();
                if(StringUtils.isNotBlank(value)) {
                    return value;
                }
            } catch(RuntimeException ignored) {
                // Values that cannot be read as strings are skipped; the next key is tried.
            }
        }
        return "";
    }

    private static boolean firstJsonBoolean(JsonObject jsonObject,
                                            String... keys) {
        if(jsonObject == null || keys == null) {
            return false;
        }
        for(String key : keys) {
            if(StringUtils.isBlank(key) || !jsonObject.has(key)
                    || jsonObject.get(key).isJsonNull()) {
                continue;
            }
            try {
                JsonElement element = jsonObject.get(key);
                if(!element.isJsonPrimitive()) {
                    continue;
                }
                String raw = StringUtils.trimToEmpty(
                        element.getAsString());
                // Textual flags are mapped before getAsBoolean, because Gson's getAsBoolean treats
                // anything but "true" as false and would read "1" or "yes" as false. An explicit
                // false here stops the search, so later keys are not consulted.
                if("1".equals(raw)
                        || "true".equalsIgnoreCase(raw)
                        || "yes".equalsIgnoreCase(raw)) {
                    return true;
                }
                if("0".equals(raw)
                        || "false".equalsIgnoreCase(raw)
                        || "no".equalsIgnoreCase(raw)) {
                    return false;
                }
                // Any other primitive falls back to Gson's boolean reading. If that read throws,
                // the next key is tried.
                return element.getAsBoolean();
            } catch(RuntimeException ignored) {
                // Try another compatibility key.
            }
        }
        return false;
    }

    private HomeFunction buildHomeFunction(JsonObject jsonFunObject) {
        return buildHomeFunction(jsonFunObject, true);
    }

    private HomeFunction buildHomeFunction(JsonObject jsonFunObject,
                                           boolean allowRemoteLookup) {
        return buildHomeFunction(jsonFunObject, allowRemoteLookup,
                ChannelnfoDAO::findByCivetno,
                BelieveAPI::isChannelChat);
    }

    /**
     * The lookup strategies are passed in as parameters so callers can replace the DAO and API
     * lookups. A null object yields an empty HomeFunction.
     */
    private HomeFunction buildHomeFunction(JsonObject jsonFunObject,
                                           boolean allowRemoteLookup,
                                           ChannelLookup localLookup,
                                           ChannelLookup remoteLookup) {
        HomeFunction homeFunction = new HomeFunction();
        if(jsonFunObject == null) {
            return homeFunction;
        }

        homeFunction.setId(JsonUtils.getString(jsonFunObject, "id"));
        String titleFunc = BelieveManager.getSessionManager().getTitle(JsonUtils.getString(jsonFunObject, "name"));
        // The display name falls back in this order: the localized title, then defaultName, then
        // the raw name, then the id.
        homeFunction.setDefaultName(org.apache.commons.lang3.StringUtils.defaultIfBlank(titleFunc,
                org.apache.commons.lang3.StringUtils.firstNonBlank(JsonUtils.getString(jsonFunObject, "defaultName"), JsonUtils.getString(jsonFunObject, "name"), homeFunction.getId())));
        homeFunction.setImgURL(JsonUtils.getString(jsonFunObject, "imgURL"));
        homeFunction.setDarkImgUrl(JsonUtils.getString(jsonFunObject, "darkImgUrl"));
        homeFunction.setExpireDate(firstJsonString(jsonFunObject, "expireDate", "expire_date"));
        homeFunction.setActionURI(JsonUtils.getString(jsonFunObject, "actionURI"));
        homeFunction.setAPPType(JsonUtils.getString(jsonFunObject, "APPType"));
        String apiDomain = firstJsonString(jsonFunObject,
                "api_domain", "apiDomain", "api-domain");
        // The channel lookup runs only when the server sent no domain under any of the three key
        // spellings.
        if(StringUtils.isBlank(apiDomain)) {
            apiDomain = resolveHomeFunctionChannelApiDomain(
                    homeFunction, allowRemoteLookup, localLookup,
                    remoteLookup);
        }
        homeFunction.setApiDomain(apiDomain);
        boolean serverSupportedAI = firstJsonBoolean(jsonFunObject,
                "isSupportedAI", "supportedAI", "isSupportAI",
                "supportAI");
        // AI support is set when the server flags it, or when the resolved domain appears in the
        // channel AI domain list.
        homeFunction.setSupportedAI(serverSupportedAI
                || isChannelAiDomainSupported(apiDomain,
                channelAiApiDomains));
        homeFunction.setLabel(JsonUtils.getInt(jsonFunObject, "label"));
        return homeFunction;
    }

    static String resolveHomeFunctionChannelApiDomain(HomeFunction homeFunction) {
        return resolveHomeFunctionChannelApiDomain(homeFunction, true,
                ChannelnfoDAO::findByCivetno,
                BelieveAPI::isChannelChat);
    }

    static String resolveHomeFunctionChannelApiDomain(HomeFunction homeFunction,
                                                      boolean allowRemoteLookup,
                                                      ChannelLookup localLookup,
                                                      ChannelLookup remoteLookup) {
        // Candidates are tried in order and the first one that yields a non-blank apiDomain wins.
        // A local cache hit returns before any remote call, so the remote lookup runs only for
        // candidates that have no cached domain.
        for(String civetNo : resolveHomeFunctionChannelCandidates(homeFunction)) {
            try {
                Channelnfor channel = localLookup.find(civetNo);
                if(channel != null && StringUtils.isNotBlank(channel.getApiDomain())) {
                    return channel.getApiDomain();
                }
                if(!allowRemoteLookup) {
                    continue;
                }

                Channelnfor freshChannel = remoteLookup.find(civetNo);
                if(freshChannel != null && StringUtils.isNotBlank(freshChannel.getApiDomain())) {
                    if(StringUtils.isNotBlank(freshChannel.getCivetNo())) {
                        // The civetNo is lower-cased before upsert so the cached row matches the
                        // lower-cased candidates that later local lookups use.
                        freshChannel.setCivetNo(freshChannel.getCivetNo().toLowerCase(Locale.ROOT));
                    }
                    ChannelnfoDAO.upsert(freshChannel);
                    return freshChannel.getApiDomain();
                }
            } catch(Exception ex) {
                logger.debug("[CHANNEL_AI] channel apiDomain lookup failed civetNo={} error={}",
                        civetNo, ex.getClass().getSimpleName());
            }
        }
        return "";
    }

    static List<String> resolveHomeFunctionChannelCandidates(HomeFunction homeFunction) {
        List<String> candidates = new ArrayList<>();
        if(homeFunction == null) {
            return candidates;
        }

        addChannelActionUriCandidate(candidates, homeFunction.getActionURI());
        addPublicFunctionIdCandidate(candidates, homeFunction.getId());
        return candidates;
    }

    private static void addChannelActionUriCandidate(List<String> candidates, String rawValue) {
        String value = StringUtils.trimToEmpty(rawValue);
        if(StringUtils.isBlank(value)) {
            return;
        }
        String lowerValue = value.toLowerCase(Locale.ROOT);
        // The scheme check is case-insensitive, but the substring is taken from the trimmed
        // original value, so the channel name keeps its case until addUniqueChannelCandidate
        // lower-cases it.
        if(!lowerValue.startsWith("channel://")) {
            return;
        }
        addNormalizedChannelCandidate(candidates, value.substring("channel://".length()));
    }

    private static void addPublicFunctionIdCandidate(List<String> candidates, String rawValue) {
        String value = StringUtils.trimToEmpty(rawValue);
        if(StringUtils.isBlank(value) || !value.toLowerCase(Locale.ROOT).startsWith("public_")) {
            return;
        }
        addNormalizedChannelCandidate(candidates, value);
    }

    /**
     * Strips surrounding slashes and spaces, then drops everything from the first '@', '?' or '#'.
     * For "public_ABC@x?y=1" this leaves "public_ABC", which adds "abc" first and then
     * "public_abc".
     */
    private static void addNormalizedChannelCandidate(List<String> candidates, String rawValue) {
        String value = StringUtils.strip(StringUtils.trimToEmpty(rawValue), "/ ");
        value = StringUtils.substringBefore(value, "@");
        value = StringUtils.substringBefore(value, "?");
        value = StringUtils.substringBefore(value, "#");
        if(StringUtils.isBlank(value)) {
            return;
        }
        String lowerValue = value.toLowerCase(Locale.ROOT);
        // The bare name without the "public_" prefix is added before the prefixed form, so the
        // lookup tries it first.
        if(lowerValue.startsWith("public_")) {
            addUniqueChannelCandidate(candidates, value.substring("public_".length()));
        }
        addUniqueChannelCandidate(candidates, value);
    }

    private static void addUniqueChannelCandidate(List<String> candidates, String value) {
        // Candidates are stored lower-cased, which makes the duplicate check case-insensitive.
        String candidate = StringUtils.trimToEmpty(value).toLowerCase(Locale.ROOT);
        if(StringUtils.isNotBlank(candidate) && !candidates.contains(candidate)) {
            candidates.add(candidate);
        }
    }

    /**
     * Existing banners are kept when the API is not ready or returns null. Only a non-null array
     * replaces them.
     */
    public void fetchBannerData() {
        logger.info("[HOME_OA_FLOW] stage=banner.fetch.start existingCount={} thread={}",
                homeBanners.size(), Thread.currentThread().getName());
        if(!isHomeApiReady()) {
            logger.warn("[HOME_OA_FLOW] stage=banner.fetch.skip reason=api_not_ready existingCount={}",
                    homeBanners.size());
            return;
        }
        JsonArray barnneArray = BelieveAPI.getLstHomeBanner(BelieveManager.getSessionManager().getUsername());
        logger.info("[HOME_OA_FLOW] stage=banner.fetch.api_result count={} thread={}",
                jsonArraySize(barnneArray), Thread.currentThread().getName());
        if(barnneArray == null) {
            logger.warn("[HOME_OA_FLOW] stage=banner.fetch.stop reason=null_api_result");
            return;
        }
        replaceBannerData(barnneArray, "api");
    }

}
