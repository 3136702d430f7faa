package com.zentaria.f914.home;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.HomeFunction;
import com.zentaria.f914.models.HomeModule;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ChannelNavigationPolicy;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.LifecycleTokenGuard;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.TruncatedTextTooltipUtil;
import com.zentaria.f914.util.UnsupportedFeatureDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeController {

    private static final Logger logger = LoggerFactory.getLogger(HomeController.class);

    private final Function<String, HomeChannelAccessService.LookupResult> channelLookup;
    private final Consumer<String> i18nNotification;

    volatile List<HomeModule> homeModuleList = new ArrayList<>(); // 存储从服务器获取的数据
    private JsonArray channelAiApiDomains = new JsonArray();
    private final LifecycleTokenGuard pageLifecycle = new LifecycleTokenGuard();
    /**
     * 主內容區容器，頻道聊天室在此打開。
     */
    private StackPane rightPane;

    private volatile String pendingParkRefreshModuleId = "";
    private volatile boolean oaModuleRefreshInFlight = false;

    private void handleOaModuleRefreshRequest(HomeOaModuleRefreshBus.Request request) {
        long lifecycleToken = pageLifecycle.generation();
        if (!pageLifecycle.isActiveToken(lifecycleToken)) {
            return;
        }
        // Module id is chosen in order: the request's own id, then the id left pending for a later
        // park refresh, then the first module that has an area URL. A blank result from all three
        // skips the refresh, and the raw payload is logged cut to 180 characters.
        String targetModuleId = StringUtils.firstNonBlank(
                request == null ? null : request.getModuleId(),
                pendingParkRefreshModuleId,
                findFirstParkModuleId()
        );
        if (StringUtils.isBlank(targetModuleId)) {
            logger.warn("[HOME_OA_REFRESH] skip reason=no_module_id requestPayload={}",
                    request == null ? "" : StringUtils.abbreviate(request.getRawPayload(), 180));
            return;
        }
        // Only one OA module refresh runs at a time; a request that arrives while one is running
        // is dropped, not queued. The flag is set on the FX thread before the worker starts, so a
        // second request on that thread sees it at once.
        if (oaModuleRefreshInFlight) {
            logger.info("[HOME_OA_REFRESH] skip reason=in_flight moduleId={}", targetModuleId);
            return;
        }
        oaModuleRefreshInFlight = true;
        String moduleId = targetModuleId;
        String factoryCode = request == null ? "" : request.getFactoryCode();
        logger.info("[HOME_OA_REFRESH] start moduleId={} factoryCode={}", moduleId, factoryCode);
        startPageBackgroundThread("home-oa-module-refresh", () -> {
            try {
                JsonArray refreshedFunctions = BelieveAPI.getfunction(moduleId, true);
                JsonObject refreshedMetadata = BelieveAPI.getHomeFunctionMetadata(moduleId);
                // Results are applied on the FX thread and only while the page generation captured
                // at request time is still active, so a page that was torn down or rebuilt never
                // gets this module list changed by a late result.
                Platform.runLater(() -> {
                    if (pageLifecycle.isActiveToken(lifecycleToken)) {
                        applyOaModuleRefresh(moduleId, refreshedFunctions, refreshedMetadata);
                    } else {
                        logger.info("[HOME_LIFECYCLE] event=callback_skip source=oa_module_refresh_result token={} state={}",
                                lifecycleToken, pageLifecycle.state());
                    }
                });
            } catch (Exception ex) {
                logger.warn("[HOME_OA_REFRESH] failed moduleId={}", moduleId, ex);
                // On failure the in-flight flag is cleared only when the same page generation is
                // still active. After the page lifecycle moves on, the flag stays set here.
                Platform.runLater(() -> {
                    if (pageLifecycle.isActiveToken(lifecycleToken)) {
                        oaModuleRefreshInFlight = false;
                    }
                });
            }
        });
    }

    /**
     * A park module is one whose area URL is non-blank; the first such module with a non-blank id
     * wins, and an empty string stands for none.
     */
    private String findFirstParkModuleId() {
        if (homeModuleList == null) {
            return "";
        }
        return homeModuleList.stream()
                .filter(module -> module != null && StringUtils.isNotBlank(module.getAreaURL()))
                .map(HomeModule::getModuleId)
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse("");
    }

    /**
     * Runs on the FX thread. The finally block clears the in-flight flag on every path, including
     * module-not-found and any exception while rebuilding, so a bad result cannot block later
     * refreshes.
     */
    private void applyOaModuleRefresh(String moduleId, JsonArray refreshedFunctions, JsonObject refreshedMetadata) {
        try {
            HomeModule target = findHomeModule(moduleId);
            if (target == null) {
                logger.warn("[HOME_OA_REFRESH] apply skip reason=module_not_found moduleId={}", moduleId);
                return;
            }
            populateHomeModuleMetadata(target, refreshedMetadata);
            // A null function array keeps the existing list, but an empty array clears it.
            // Elements that are not JSON objects are skipped.
            if (refreshedFunctions != null) {
                target.getFunctionList().clear();
                for (JsonElement element : refreshedFunctions) {
                    if (element != null && element.isJsonObject()) {
                        target.addFunc(buildHomeFunction(element.getAsJsonObject()));
                    }
                }
            }
            // The pending id is cleared only after a successful apply, so a module that was not
            // found stays pending for the next request.
            pendingParkRefreshModuleId = "";
            // The tiles are rebuilt from the updated model so that new metadata and functions show
            // on screen.
            switchStyle();
            logger.info("[HOME_OA_REFRESH] apply done moduleId={} areaTitle={} functionCount={}",
                    moduleId,
                    target.getAreaTitle(),
                    target.getFunctionList() == null ? 0 : target.getFunctionList().size());
        } finally {
            oaModuleRefreshInFlight = false;
        }
    }

    private HomeModule findHomeModule(String moduleId) {
        if (StringUtils.isBlank(moduleId) || homeModuleList == null) {
            return null;
        }
        for (HomeModule module : homeModuleList) {
            if (module != null && StringUtils.equals(moduleId, module.getModuleId())) {
                return module;
            }
        }
        return null;
    }

    private Node createParkHomeHeaderCard(HomeModule homeModule, String flagMode) {
        // Returns null when there is no home URL, so callers must allow for no header card.
        if (homeModule == null || StringUtils.isBlank(homeModule.getHomeURL())) {
            return null;
        }
        boolean isLight = "_light".equals(flagMode);
        StackPane card = new StackPane();
        card.getStyleClass().add("home-park-home-card");
        card.setCursor(Cursor.HAND);
        card.setPrefHeight(62);
        card.setMinHeight(62);
        card.setMaxHeight(62);
        card.setMaxWidth(Double.MAX_VALUE);

        ImageView background = new ImageView();
        // The background is unmanaged and bound to the card size, so it never changes the card's
        // 62 px fixed height; the 16 px arc clip rounds its corners to match the card.
        background.setManaged(false);
        background.setMouseTransparent(true);
        background.setPreserveRatio(false);
        background.setSmooth(true);
        background.fitWidthProperty().bind(card.widthProperty());
        background.fitHeightProperty().bind(card.heightProperty());
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(card.widthProperty());
        clip.heightProperty().bind(card.heightProperty());
        clip.setArcWidth(16);
        clip.setArcHeight(16);
        background.setClip(clip);
        card.getChildren().add(background);

        HBox content = new HBox(4);
        content.setAlignment(Pos.CENTER_LEFT);

        Label title = new Label(StringUtils.defaultIfBlank(homeModule.getHomeTitle(), "智慧園區首頁"));
        title.getStyleClass().add("home-park-home-title");
        title.setTextOverrun(OverrunStyle.ELLIPSIS);
        title.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(title, Priority.ALWAYS);

        SVGPath arrow = new SVGPath();
        arrow.setContent("M8.59,16.59L13.17,12L8.59,7.41L10,6L16,12L10,18L8.59,16.59Z");
        arrow.getStyleClass().add("home-park-home-arrow");
        arrow.setScaleX(0.76);
        arrow.setScaleY(0.76);

        content.getChildren().addAll(title, arrow);
        content.setMaxWidth(Double.MAX_VALUE);
        StackPane.setAlignment(content, Pos.CENTER_LEFT);
        card.getChildren().add(content);

        // Light mode always uses the normal background. Dark mode prefers the dark image and falls
        // back to the normal one when the dark one is blank.
        String backgroundUrl = isLight
                ? homeModule.getBackgroundImgURL()
                : StringUtils.defaultIfBlank(homeModule.getDarkBackgroundImgUrl(), homeModule.getBackgroundImgURL());
        if (StringUtils.isNotBlank(backgroundUrl)) {
            // The cache key holds the theme flag, so light and dark images are cached apart. A
            // blank module id shares the "park" prefix.
            String cacheKey = StringUtils.defaultIfBlank(homeModule.getModuleId(), "park") + "_home_header_" + flagMode;
            long lifecycleToken = pageLifecycle.generation();
            startPageBackgroundThread("Home-Park-Header-Image", () -> {
                try {
                    Image image = BelieveManager.getSessionManager().getCacheImageIcon(cacheKey, backgroundUrl);
                    if (image != null) {
                        Platform.runLater(() -> {
                            if (pageLifecycle.isActiveToken(lifecycleToken)) {
                                background.setImage(image);
                            }
                        });
                    }
                } catch (Exception ex) {
                    logger.debug("[HomeParkHeader] background load failed moduleId={} url={}",
                            homeModule.getModuleId(), backgroundUrl, ex);
                }
            });
        }

        card.setOnMouseClicked(mouseEvent -> _lambda$createParkHomeHeaderCard$68(homeModule, mouseEvent));

        return card;
    }

    // 從 HomeFunction 解析業務線統一用來決定點擊策略的 menuEventType。
    private String resolveMenuEventType(HomeFunction homeFunction) {
        return StringUtils.trimToEmpty(homeFunction.getAPPType());
    }

    /**
     * 首頁 Action_uri 統一入口。
     *
     * <p>當前業務線支援兩類動作：
     * <ul>
     *   <li>HTTP/HTTPS：走 OA 嵌入頁</li>
     *   <li>channel://civetNo：走頻道權限判定，再進入聊天室或頻道首頁</li>
     *   <li>其他 scheme：不支援，返回 false</li>
     * </ul>
     */
    private boolean handleActionUri(String actionUri, String title, String fallbackTitle, String eventType, String source, String menuId) {
        // Attendance punch is refused only for menu clicks; the same id from any other source
        // still passes through.
        if ("MenuClick".equals(source) && isUnsupportedHomeAttendancePunch(menuId)) {
            return false;
        }
        if (StringUtils.isBlank(actionUri)) {
            logger.warn("[HOME][ACTION_TRACE] source={} menuId={} result=skip reason=blank_action_uri", source, menuId);
            return false;
        }
        try {
            String lower = actionUri.toLowerCase(Locale.ROOT);
            logger.info("[HOME][ACTION_TRACE] source={} menuId={} eventType={} title={} action={} branch=pending",
                    StringUtils.defaultString(source), StringUtils.defaultString(menuId), StringUtils.defaultString(eventType), StringUtils.defaultString(title), safeActionUriForLog(actionUri));
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                logger.info("[HOME][ACTION_TRACE] source={} menuId={} branch=http_webview action={}",
                        StringUtils.defaultString(source), StringUtils.defaultString(menuId), safeActionUriForLog(actionUri));
                BrowserUtils.openBelieveOaUrl(actionUri, title, eventType);
                return true;
            }

            if (!lower.startsWith("channel://")) {
                logger.warn("[HOME][ACTION_TRACE] source={} menuId={} result=unsupported action={}",
                        StringUtils.defaultString(source), StringUtils.defaultString(menuId), safeActionUriForLog(actionUri));
                return false;
            }

            String civetNo = actionUri.substring("channel://".length()).toLowerCase(Locale.ROOT);
            logger.info("[HOME][ACTION_TRACE] source={} menuId={} branch=channel civetNo={}",
                    StringUtils.defaultString(source), StringUtils.defaultString(menuId), civetNo);
            HomeChannelAccessService.LookupResult accessResult = channelLookup.apply(civetNo);
            // A channel that is missing or closed to the user shows a toast and still returns
            // true, meaning handled, so callers do not try a fallback action.
            if (accessResult == null || !accessResult.canOpen()) {
                showChannelPermissionUnavailableToast();
                logger.warn("[HOME][ACTION_TRACE] source={} menuId={} result=channel_unavailable civetNo={} accessStatus={}",
                        StringUtils.defaultString(source), StringUtils.defaultString(menuId), civetNo, accessResult == null ? "null" : accessResult.status());
                return true;
            }
            Channelnfor channel = accessResult.channel();
            String dialogHomeUrl = StringUtils.trimToEmpty(channel.getDialogHomeUrl());
            // Without a usable dialog home URL the public chat room opens, with id
            // "public_<civetNo>@<domain>". Its title prefers fallbackTitle, then title, then the
            // channel name.
            if (!ChannelNavigationPolicy.shouldOpenDialogHomeUrl(dialogHomeUrl)) {
                String channelId = "public_" + civetNo + "@" + ChatBelieve.getOpenFireDomain();
                String chatTitle = StringUtils.defaultIfBlank(fallbackTitle, StringUtils.defaultIfBlank(title, channel.getName()));
                ChatBelieve.openChatRoom(channelId, chatTitle, false, rightPane);
                return true;
            }

            logger.info("[HOME][ACTION_TRACE] source={} menuId={} branch=channel_dialog civetNo={} dialogHomeUrl={}",
                    StringUtils.defaultString(source), StringUtils.defaultString(menuId), civetNo, safeActionUriForLog(dialogHomeUrl));
            BrowserUtils.openOaOrSso(dialogHomeUrl, title, eventType);
            return true;
        } catch (Exception ex) {
            logger.warn("[HOME][ACTION_TRACE] source={} menuId={} result=exception action={} error={}",
                    StringUtils.defaultString(source), StringUtils.defaultString(menuId), safeActionUriForLog(actionUri), ex.toString(), ex);
            return false;
        } catch (LinkageError err) {
            logger.error("[HOME][ACTION_TRACE] source={} menuId={} result=linkage_error action={} error={}",
                    StringUtils.defaultString(source), StringUtils.defaultString(menuId), safeActionUriForLog(actionUri), err.toString(), err);
            return false;
        }
    }

    private static boolean isUnsupportedHomeAttendancePunch(String menuId) {
        return "attendance_punch".equalsIgnoreCase(StringUtils.trimToEmpty(menuId));
    }

    /**
     * H5 -> JS -> JCEF 路径的 HOLLY OA URL 解析。
     * 支持纯 URL JSON 与 {@code url/webUrl/...} 包裹 JSON。
     */
    private void openOaUrlFromBridgeData(Object data, String methodName) {
        String url = resolveUrlFromBridgeData(data);
        if (StringUtils.isBlank(url)) {
            logger.warn("[HOME_H5_JS] method={} result=skip reason=blank_url data={}",
                    methodName, StringUtils.abbreviate(StringUtils.defaultString(String.valueOf(data)), 160));
            return;
        }
        // The open is posted to the FX thread because bridge callbacks may arrive off it, so the
        // log line can come before the page actually opens.
        Platform.runLater(() -> BrowserUtils.openBelieveOaUrlEmbeddedInMainPane(url, "Holly", "OAInfo"));
        logger.info("[HOME_H5_JS] method={} action=open_webview_embedded_jcef_right_pane url={}",
                methodName, safeActionUriForLog(url));
    }

    private String resolveUrlFromBridgeData(Object data) {
        // The bridge may send the strings "null" or "undefined" for no value; both count as blank.
        String raw = StringUtils.trimToEmpty(data == null ? "" : String.valueOf(data));
        if (StringUtils.isBlank(raw) || "null".equalsIgnoreCase(raw) || "undefined".equalsIgnoreCase(raw)) {
            return "";
        }
        // Plain http or https text is taken as is. Otherwise the text is parsed as JSON: a string
        // primitive, or an object's first of url, webUrl, link, message. The result must still be
        // an http URL, and parse errors yield empty.
        if (isHttpUrl(raw)) {
            return raw;
        }
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            if (parsed == null || parsed.isJsonNull()) {
                return "";
            }
            if (parsed.isJsonPrimitive()) {
                String value = parsed.getAsString();
                return isHttpUrl(value) ? value : "";
            }
            if (!parsed.isJsonObject()) {
                return "";
            }
            JsonObject object = parsed.getAsJsonObject();
            String value = firstJsonStringValue(object, "url", "webUrl", "link", "message");
            return isHttpUrl(value) ? value : "";
        } catch (RuntimeException ignore) {
            return "";
        }
    }

    private boolean isHttpUrl(String url) {
        return isHttpUrlValue(url);
    }

    private static boolean isHttpUrlValue(String url) {
        String value = StringUtils.trimToEmpty(url).toLowerCase(Locale.ROOT);
        return value.startsWith("http://") || value.startsWith("https://");
    }

    private static String safeActionUriForLog(String rawValue) {
        String value = StringUtils.trimToEmpty(rawValue);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        try {
            URI uri = URI.create(value);
            String scheme = StringUtils.defaultString(uri.getScheme());
            String host = StringUtils.defaultString(uri.getHost());
            String path = StringUtils.defaultString(uri.getRawPath());
            String queryMarker = StringUtils.isBlank(uri.getRawQuery()) ? "" : "?...";
            String fragmentMarker = StringUtils.isBlank(uri.getRawFragment()) ? "" : "#...";
            if (StringUtils.isNotBlank(scheme) && StringUtils.isNotBlank(host)) {
                return StringUtils.abbreviate(scheme + "://" + host + path + queryMarker + fragmentMarker, 220);
            }
        } catch (Exception ignore) {
            // fallback below
        }
        int queryIndex = value.indexOf('?');
        String sanitized = queryIndex >= 0 ? value.substring(0, queryIndex) + "?..." : value;
        return StringUtils.abbreviate(sanitized, 220);
    }

    private void showDesktopUnsupportedDialog() {
        UnsupportedFeatureDialog.show("dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode()));
    }

    private void showChannelPermissionUnavailableToast() {
        i18nNotification.accept("home.channelPermissionUnavailable");
    }

    // 功能ICON（帶圖片加載）
    private VBox createIcon(HomeFunction homeFunction, String flag) {
        VBox box = new VBox(3);
        box.setStyle("-fx-alignment: center; -fx-padding: 6 0 4 0;");
        // 視覺上本行內的 VBox 均等分配橫向空間
        box.setMaxWidth(Double.MAX_VALUE);
        box.setFillWidth(true);

        // 功能名稱
        Label label = new Label(homeFunction.getDefaultName());
        label.getStyleClass().add("home-icon-label");
        // 解除 Label 對容器寬度的約束以正常截斷顯示
        label.setPrefWidth(0);
        label.maxWidthProperty().bind(box.widthProperty().subtract(4));
        label.setAlignment(Pos.CENTER);
        // 超出彈性寬度時，結尾用省略號。
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        label.setWrapText(false);
        TruncatedTextTooltipUtil.install(label);

        // 圖標 -43*43
        ImageView iv = new ImageView();
        iv.setFitWidth(43);
        iv.setFitHeight(43);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);

        // 构建居中图标容器
        StackPane iconStack = new StackPane(iv);
        iconStack.getStyleClass().add("home-icon-image-stack");
        iconStack.setPrefSize(55,43);
        iconStack.setMinSize(55,43);
        iconStack.setMaxSize(55,43);
        iconStack.setAlignment(Pos.CENTER);

        if (isHomeFunctionAiSupported(homeFunction, channelAiApiDomains)) {
            iconStack.getChildren().add(createHomeAiBadge());
        }

        HomeFunctionBadge stateBadge = resolveHomeFunctionBadge(homeFunction, Instant.now());
        if (stateBadge != HomeFunctionBadge.NONE) {
            Node stateBadgeNode = createHomeFunctionStateBadge(stateBadge, flag);
            // Negative top and right insets push the state badge up and out past the icon's
            // top-right corner.
            StackPane.setMargin(stateBadgeNode, new Insets(-6.0, -12.0, 0.0, 0.0));
            iconStack.getChildren().add(stateBadgeNode);
        }

        box.getChildren().addAll(iconStack, label);

        // 異步加載圖標
        long lifecycleToken = pageLifecycle.generation();
        startPageBackgroundThread("Home-Function-Icon", () -> {
            try {
                // 根據主題選擇對應的圖片 URL
                Image image;
                // The light image is used in light mode or when no dark image exists. Either way
                // the cache key is the id plus the flag, so themes never share an entry.
                if ("_light".equals(flag) ||  StringUtils.isEmpty(homeFunction.getDarkImgUrl())) {
                    image = BelieveManager.getSessionManager().getCacheImageIcon(
                            homeFunction.getId() + flag,
                            homeFunction.getImgURL());
                } else {
                    image = BelieveManager.getSessionManager().getCacheImageIcon(
                            homeFunction.getId() + flag,
                            homeFunction.getDarkImgUrl());
                }

                if (image != null) {
                    Platform.runLater(() -> {
                        // Icons loaded for an older page generation are thrown away rather than
                        // set on nodes that are no longer shown.
                        if (!pageLifecycle.isActiveToken(lifecycleToken)) {
                            return;
                        }
                        // 使用高质量圆角处理
                        WritableImage rounded = ImageFromUrl.createHighQualityRoundedImage(image, 43, 14);
                        iv.setImage(rounded);
                    });
                }
            } catch (Exception e) {
                LogSanitizer.logException(e);
            }
        });

        return box;
    }

    /**
     * 首页功能图右下角 AI 角标。
     */
    private Node createHomeAiBadge() {
        Label badge = new Label("AI+");
        badge.getStyleClass().add("home-ai-badge");
        StackPane.setAlignment(badge, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(badge, new Insets(0, 0, 0, 0));
        badge.setMouseTransparent(true);
        return badge;
    }

    private Node createHomeFunctionStateBadge(HomeFunctionBadge stateBadge, String flag) {
        URL resource = getClass().getResource(stateBadge.resourcePath(flag));
        if (resource == null) {
            logger.warn("[HOME_OA_BADGE] missing asset state={} mode={}", stateBadge, flag);
            // A missing badge asset gives an empty Pane so the tile still renders.
            return new Pane();
        }

        ImageView badge = new ImageView(new Image(resource.toExternalForm()));
        double artworkSize = stateBadge.artworkSize();
        badge.setFitWidth(artworkSize);
        badge.setFitHeight(artworkSize);
        badge.setPreserveRatio(true);
        badge.setMouseTransparent(true);

        StackPane badgeFrame = new StackPane(badge);
        badgeFrame.setPrefSize(18.0, 18.0);
        badgeFrame.setMinSize(18.0, 18.0);
        badgeFrame.setMaxSize(18.0, 18.0);
        badgeFrame.setMouseTransparent(true);
        StackPane.setAlignment(badgeFrame, Pos.TOP_RIGHT);
        return badgeFrame;
    }

    /**
     * A badge shows only when its label maps to a known badge and now is strictly before the
     * parsed expiry; an expiry that is missing or cannot be parsed hides it.
     */
    static HomeFunctionBadge resolveHomeFunctionBadge(HomeFunction homeFunction, Instant now) {
        if (homeFunction == null || now == null) {
            return HomeFunctionBadge.NONE;
        }

        HomeFunctionBadge stateBadge = HomeFunctionBadge.fromLabel(homeFunction.getLabel());
        if (stateBadge == HomeFunctionBadge.NONE) {
            return HomeFunctionBadge.NONE;
        }

        Instant expiresAt = parseHomeFunctionBadgeExpiry(homeFunction.getExpireDate());
        return expiresAt != null && now.isBefore(expiresAt)
                ? stateBadge
                : HomeFunctionBadge.NONE;
    }

}
