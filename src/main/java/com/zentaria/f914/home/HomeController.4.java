package com.zentaria.f914.home;
import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.dao.HomeOaCacheDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.HomeFunction;
import com.zentaria.f914.models.HomeH5Info;
import com.zentaria.f914.models.HomeModule;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.PublicWebViewBridge;
import com.zentaria.f914.util.SsoRedirectServer;
import com.zentaria.f914.util.TruncatedTextTooltipUtil;
import com.zentaria.f914.util.WebViewBridgeInjector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeController {

    private static final Logger logger = LoggerFactory.getLogger(HomeController.class);

    @FXML
    private ScrollPane homeScrollPane;

    @FXML
    private VBox dynamicContent;

    volatile List<HomeModule> homeModuleList = new ArrayList<>();

    private LinkedHashMap<String, Channelnfor> buildMyAppCandidates(HomeModule module) {
        LinkedHashMap<String, Channelnfor> candidates = new LinkedHashMap<>();
        for (HomeFunction function : module.getFunctionList()) {
            Channelnfor entity = new Channelnfor();
            entity.setCivetNo(function.getId());
            entity.setName(function.getDefaultName());
            entity.setImg(ContactsUtils.getComAvatarPath(function.getImgURL()));
            // The keys are trimmed and lower-cased ids, so " AbC" and "abc" collapse into one
            // entry. Insertion order follows the function list first, then any new subscriptions.
            candidates.put(normalizeMyAppId(entity.getCivetNo()), entity);
        }
        try {
            for (Channelnfor channel : ChannelnfoDAO.findSubscribed()) {
                if (channel == null || StringUtils.isBlank(channel.getCivetNo())) {
                    continue;
                }
                channel.setImg(ContactsUtils.getComAvatarPath(channel.getImg()));
                String key = normalizeMyAppId(channel.getCivetNo());
                Channelnfor featured = candidates.get(key);
                // A subscribed channel replaces a featured entry only when the featured name is
                // blank or is just its id repeated. Featured entries with real names win.
                if (featured == null || StringUtils.isBlank(featured.getName())
                        || StringUtils.equalsIgnoreCase(featured.getName(), featured.getCivetNo())) {
                    candidates.put(key, channel);
                }
            }
        } catch (Exception e) {
            logger.warn("[OA_MY_APP] candidates=load_subscribed result=failed", e);
        }
        return candidates;
    }


    private String normalizeMyAppId(String value) {
        // A null id maps to "", so every null id shares one key.
        return StringUtils.trimToEmpty(value).toLowerCase(Locale.ROOT);
    }

    private void refreshRenderedModule(HomeModule module) {
        int moduleOrder = homeModuleList.indexOf(module);
        // Section children are assumed to follow homeModuleList order. If the index is missing or
        // out of range, nothing is rendered.
        if (dynamicContent == null || moduleOrder < 0 || moduleOrder >= dynamicContent.getChildren().size()) {
            return;
        }
        double scrollValue = homeScrollPane == null ? 0D : homeScrollPane.getVvalue();
        Node oldNode = dynamicContent.getChildren().get(moduleOrder);
        VBox newSection = createSection(module);
        if (oldNode instanceof VBox oldSection) {
            // The grid is taken to be the last child of both the old and the new section. Only
            // that child is swapped in, so the old header nodes and their state are kept.
            int oldGridIndex = oldSection.getChildren().size() - 1;
            Node newGrid = newSection.getChildren().getLast();
            // The grid must be detached from newSection before it is inserted elsewhere, because a
            // JavaFX node can have only one parent.
            newSection.getChildren().remove(newGrid);
            oldSection.getChildren().set(oldGridIndex, newGrid);
        } else {
            dynamicContent.getChildren().set(moduleOrder, newSection);
        }
        if (homeScrollPane != null) {
            // The forced CSS and layout pass updates the content height before vvalue is restored.
            // The runLater call repeats the restore after any later layout pulse has reset the
            // scroll position.
            homeScrollPane.applyCss();
            homeScrollPane.layout();
            homeScrollPane.setVvalue(scrollValue);
            Platform.runLater(() -> homeScrollPane.setVvalue(scrollValue));
        }
    }

    private void saveMyAppItems(com.google.gson.JsonArray items) {
        // The items are deep-copied so that later changes to the caller's array do not leak into
        // the cache or the session. Null becomes an empty array.
        com.google.gson.JsonArray safeItems = items == null ? new com.google.gson.JsonArray() : items.deepCopy();
        try {
            HomeOaCacheDAO.replaceFunctions("ChannelService", safeItems);
        } catch (Exception e) {
            logger.warn("[OA_MY_APP] cache=save result=failed", e);
        }
        // The session is updated even when the cache write has failed, so the in-memory state
        // stays current for this run.
        BelieveManager.getSessionManager().setHomeFunction("ChannelService", safeItems);
    }

    private boolean isTyEventsH5Module(HomeModule homeModule) {
        return homeModule != null
                && "TYevents_H5".equals(homeModule.getModuleId())
                && homeModule.getH5List() != null
                && !homeModule.getH5List().isEmpty();
    }

    private void addTyEventsH5Views(VBox section, HomeModule homeModule) {
        if (section == null || homeModule == null || homeModule.getH5List() == null) {
            return;
        }
        for (int i = 0; i < homeModule.getH5List().size(); i++) {
            HomeH5Info h5Info = homeModule.getH5List().get(i);
            // A null entry or a blank URL is skipped, but the index i still counts it. This means
            // log indexes match positions in the list.
            String url = h5Info == null ? "" : StringUtils.trimToEmpty(h5Info.getUrl());
            if (StringUtils.isBlank(url)) {
                continue;
            }
            double height = parseHomeH5Height(h5Info.getHeight());
            StackPane h5Container = createTyEventsH5Container(url, height, i);
            section.getChildren().add(h5Container);
        }
    }

    private StackPane createTyEventsH5Container(String url, double height, int index) {
        StackPane container = new StackPane();
        container.getStyleClass().add("home-h5-container");
        container.setFocusTraversable(false);
        // The height is fixed through pref, min and max, so the VBox cannot stretch or shrink the
        // container around the WebView.
        container.setPrefHeight(height);
        container.setMinHeight(height);
        container.setMaxHeight(height);

        Region placeholder = new Region();
        placeholder.getStyleClass().add("home-h5-placeholder");
        placeholder.setFocusTraversable(false);
        placeholder.setPrefHeight(height);
        placeholder.setMinHeight(height);
        placeholder.setMaxHeight(height);
        configureHomeH5EmbeddedWidth(container, placeholder);

        WebView webView = new WebView();
        webView.getStyleClass().add("home-h5-webview");
        webView.setContextMenuEnabled(false);
        webView.setFocusTraversable(false);
        // The WebView starts hidden behind the placeholder. The load-state listener decides when
        // to reveal it.
        webView.setVisible(false);
        webView.setPrefHeight(height);
        webView.setMinHeight(height);
        webView.setMaxHeight(height);
        configureHomeH5EmbeddedWidth(container, webView);
        forwardTyEventsH5ScrollToHome(webView);
        ImageView snapshotView = new ImageView();
        // The snapshot view is unmanaged, so it overlays the WebView without affecting layout. Its
        // size is bound to the container's size.
        snapshotView.setManaged(false);
        snapshotView.setVisible(false);
        snapshotView.setPreserveRatio(false);
        snapshotView.setMouseTransparent(false);
        snapshotView.setCursor(Cursor.HAND);
        snapshotView.fitWidthProperty().bind(container.widthProperty());
        snapshotView.fitHeightProperty().bind(container.heightProperty());

        WebEngine engine = webView.getEngine();
        engine.setJavaScriptEnabled(true);
        applyTyEventsH5UserAgent(engine);
        // These per-container sets are shared by the listeners below, so repost and debounce state
        // is kept separately for each H5 entry.
        Set<String> oauthRepostedTargets = new HashSet<>();
        Map<String, Long> openedRightPaneTargets = new HashMap<>();
        snapshotView.setOnMouseClicked(event -> _lambda$createTyEventsH5Container$50(
                snapshotView,
                openedRightPaneTargets,
                index,
                event
        ));
        HomeEmbeddedOaBridge bridge = new HomeEmbeddedOaBridge(engine);
        webView.sceneProperty().addListener((sceneObservable, oldScene, newScene) -> _lambda$createTyEventsH5Container$51(
                bridge,
                engine,
                sceneObservable,
                oldScene,
                newScene
        ));
        Button reloadButton = new Button(resolveHomeH5ReloadText());
        reloadButton.getStyleClass().add("home-h5-reload-button");
        reloadButton.setVisible(false);
        reloadButton.setManaged(false);
        reloadButton.setOnAction(event -> _lambda$createTyEventsH5Container$52(
                oauthRepostedTargets,
                openedRightPaneTargets,
                reloadButton,
                snapshotView,
                webView,
                engine,
                url,
                index,
                event
        ));

        engine.locationProperty().addListener((observable, oldValue, newValue) -> _lambda$createTyEventsH5Container$53(
                index,
                engine,
                webView,
                snapshotView,
                url,
                openedRightPaneTargets,
                oauthRepostedTargets,
                observable,
                oldValue,
                newValue
        ));

        engine.getLoadWorker().stateProperty().addListener((stateObservable, oldState, newState) -> _lambda$createTyEventsH5Container$54(
                engine,
                index,
                url,
                bridge,
                webView,
                reloadButton,
                snapshotView,
                stateObservable,
                oldState,
                newState
        ));

        // The child order sets the stacking: the placeholder is at the bottom, and the reload
        // button is on top of everything.
        container.getChildren().addAll(placeholder, webView, snapshotView, reloadButton);
        loadTyEventsH5(engine, url, index, "initial");
        logger.info("[HOME_H5] load start moduleId={} index={} height={} url={}",
                "TYevents_H5", index, height, safeActionUriForLog(url));
        return container;
    }

    private void loadTyEventsH5(WebEngine engine, String url, int index, String reason) {
        try {
            String target = BrowserUtils.normalizeWebViewTargetUrlForJcef(url);
            String gatewayUrl = BrowserUtils.buildSsoGatewayUrlForJcef(target);
            String postHtml = applyTyEventsH5BootstrapBackground(SsoRedirectServer.buildPostHtml(gatewayUrl, "OAInfo"));
            logger.info("[HOME_H5] sso bootstrap moduleId={} index={} reason={} target={} gateway={}",
                    "TYevents_H5", index, StringUtils.defaultString(reason),
                    safeActionUriForLog(target), safeActionUriForLog(gatewayUrl));
            engine.loadContent(postHtml, "text/html");
        } catch (Exception e) {
            logger.warn("[HOME_H5] sso bootstrap failed moduleId={} index={} reason={} url={} fallback=direct",
                    "TYevents_H5", index, StringUtils.defaultString(reason),
                    safeActionUriForLog(url), e);
            engine.load(url);
        }
    }

    private String applyTyEventsH5BootstrapBackground(String html) {
        String source = StringUtils.defaultString(html);
        String color = resolveTyEventsH5BackgroundColor();
        String style = "<style id='civet-home-h5-bootstrap-background'>"
                + "html,body{margin:0;background:" + color + " !important;background-color:" + color + " !important;}"
                + "</style>";
        // The style goes just before the first "</head>", matched case-insensitively, so it
        // applies before the body paints. If there is no head, it is prepended.
        int headEnd = StringUtils.indexOfIgnoreCase(source, "</head>");
        if (headEnd >= 0) {
            return source.substring(0, headEnd) + style + source.substring(headEnd);
        }
        return style + source;
    }

    private boolean handleTyEventsH5OpenWebviewNavigation(WebEngine engine, WebView webView, ImageView snapshotView, String location,
                                                          String homeUrl, int index, Map<String, Long> openedRightPaneTargets) {
        // This returns true only when the navigation was taken over. The caller then treats the
        // location change as consumed.
        if (engine == null || StringUtils.isBlank(location) || !isTyEventsH5OpenWebviewNavigation(location)) {
            return false;
        }
        String target = StringUtils.trimToEmpty(location);
        // The current page is pinned as an image before the home URL is reloaded, so the area does
        // not flash blank while it restores.
        showTyEventsH5Snapshot(webView, snapshotView, index, target);
        boolean shouldOpenRightPane = shouldOpenTyEventsH5RightPane(target, openedRightPaneTargets);
        if (shouldOpenRightPane) {
            logger.info("[HOME_H5] open_webview navigation intercepted moduleId={} index={} target={} action=right_pane",
                    "TYevents_H5", index, safeActionUriForLog(target));
            Platform.runLater(() -> BrowserUtils.openBelieveOaUrlEmbeddedInMainPane(target, "Holly", "OAInfo"));
        } else {
            logger.info("[HOME_H5] open_webview navigation debounce duplicate moduleId={} index={} target={}",
                    "TYevents_H5", index, safeActionUriForLog(target));
        }
        // The home page is always reloaded after an intercepted open, even when the right-pane
        // open was debounced. This keeps the embedded view from staying on the target page.
        Platform.runLater(() -> loadTyEventsH5(engine, homeUrl, index, "restoreAfterOpenWebview"));
        return true;
    }

    // Debounces repeated opens of the same target; entries older than 4.8s are dropped.
    private boolean shouldOpenTyEventsH5RightPane(String target, Map<String, Long> openedRightPaneTargets) {
        // With no target or no map there is nothing to debounce against, so the open always
        // proceeds.
        if (StringUtils.isBlank(target) || openedRightPaneTargets == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        // The sweep drops every entry older than 4800 ms, so the map cannot grow without bound. A
        // null entry would be removed too.
        openedRightPaneTargets.entrySet().removeIf(entry -> entry == null
                || now - entry.getValue().longValue() > 4800L);
        Long lastOpenAt = openedRightPaneTargets.get(target);
        // Here 1200 ms is the debounce window. A target opened at t=1000 and again at t=2000 is
        // suppressed, because 1000 < 1200. At t=2300 it opens again, and the timestamp is
        // refreshed.
        if (lastOpenAt != null && now - lastOpenAt.longValue() < 1200L) {
            return false;
        }
        openedRightPaneTargets.put(target, Long.valueOf(now));
        return true;
    }

    private void showTyEventsH5Snapshot(WebView webView, ImageView snapshotView, int index, String target) {
        if (snapshotView != null) {
            snapshotView.setUserData(StringUtils.trimToEmpty(target));
        }
        // The target is recorded on every call, but the image is captured only once while the view
        // is hidden. Repeated intercepts therefore keep the first pinned frame.
        if (webView == null || snapshotView == null || snapshotView.isVisible()) {
            return;
        }
        try {
            WritableImage snapshot = webView.snapshot(null, null);
            // A snapshot of 1 px or smaller, which can happen on a view that has not been laid
            // out, is ignored so that an empty image is not pinned.
            if (snapshot == null || snapshot.getWidth() <= 1D || snapshot.getHeight() <= 1D) {
                return;
            }
            snapshotView.setImage(snapshot);
            snapshotView.setVisible(true);
            logger.info("[HOME_H5] snapshot pinned moduleId={} index={} target={} width={} height={}",
                    "TYevents_H5", index, safeActionUriForLog(target),
                    snapshot.getWidth(), snapshot.getHeight());
        } catch (Exception e) {
            logger.debug("[HOME_H5] snapshot pin failed moduleId={} index={} target={}",
                    "TYevents_H5", index, safeActionUriForLog(target), e);
        }
    }

    private void applyTyEventsH5PageBackground(WebEngine engine, int index, String url, String phase) {
        if (engine == null) {
            return;
        }
        final String color = resolveTyEventsH5BackgroundColor();
        // This is deferred to the FX thread, where WebEngine scripts must run. The script reuses
        // one style element by id, so repeated calls do not stack styles.
        Platform.runLater(() -> {
            try {
                // The color is inserted with formatted, which is only correct because
                // resolveTyEventsH5BackgroundColor returns fixed hex literals without quotes.
                String script = """
                        (function(){
                          var color='%s';
                          var style=document.getElementById('civet-home-h5-background-style');
                          if(!style){
                            style=document.createElement('style');
                            style.id='civet-home-h5-background-style';
                            (document.head||document.documentElement).appendChild(style);
                          }
                          style.textContent='html,body{background:'+color+' !important;background-color:'+color+' !important;}body{margin:0;}';
                          if(document.documentElement){document.documentElement.style.setProperty('background-color',color,'important');}
                          if(document.body){document.body.style.setProperty('background-color',color,'important');}
                        })();
                        """.formatted(color);
                engine.executeScript(script);
                logger.info("[HOME_H5] background applied moduleId={} index={} phase={} color={} url={}",
                        "TYevents_H5", index, phase, color, safeActionUriForLog(url));
            } catch (Exception e) {
                logger.debug("[HOME_H5] background apply failed moduleId={} index={} phase={} url={}",
                        "TYevents_H5", index, phase, safeActionUriForLog(url), e);
            }
        });
    }

    private String resolveTyEventsH5BackgroundColor() {
        return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())
                ? "#17181A"
                : "#EFF1F3";
    }

    private boolean isTyEventsH5OpenWebviewNavigation(String location) {
        String lower = StringUtils.trimToEmpty(location).toLowerCase(Locale.ROOT);
        return lower.startsWith("https://portal.example/pages/")
                || lower.startsWith("http://portal.example/pages/")
                || lower.startsWith("https://gateway.example/portal/pages/")
                || lower.startsWith("http://gateway.example/portal/pages/");
    }

    private void handleTyEventsH5OauthRepost(WebEngine engine, String location, int index, Set<String> repostedTargets) {
        // Callback-like URLs are skipped, so the redirect the repost itself produces does not
        // trigger another repost.
        if (engine == null || StringUtils.isBlank(location) || BrowserUtils.isOauthCallbackLikeUrlForJcef(location)) {
            return;
        }
        String repostTarget = BrowserUtils.deriveOauthRepostTargetForJcef(location);
        // Set.add returns false for a target already reposted, so each target is reposted at most
        // once per container. This prevents redirect loops.
        if (StringUtils.isBlank(repostTarget) || !repostedTargets.add(repostTarget)) {
            return;
        }
        try {
            String redirectUrl = BrowserUtils.buildSsoRedirectUrlForJcef(repostTarget, "OAInfo");
            logger.info("[HOME_H5] oauth repost moduleId={} index={} target={} redirect={}",
                    "TYevents_H5", index, safeActionUriForLog(repostTarget), safeActionUriForLog(redirectUrl));
            engine.load(redirectUrl);
        } catch (Exception e) {
            logger.warn("[HOME_H5] oauth repost failed moduleId={} index={} target={}",
                    "TYevents_H5", index, safeActionUriForLog(repostTarget), e);
        }
    }

    private void injectHomeH5Bridge(WebEngine engine, PublicWebViewBridge bridge, int index, String url, String phase) {
        Platform.runLater(() -> {
            try {
                WebViewBridgeInjector.injectBridgeJs(engine, bridge);
                logger.info("[HOME_H5] bridge injected moduleId={} index={} phase={} url={}",
                        "TYevents_H5", index, phase, safeActionUriForLog(url));
            } catch (Exception e) {
                logger.warn("[HOME_H5] bridge inject failed moduleId={} index={} phase={} url={}",
                        "TYevents_H5", index, phase, safeActionUriForLog(url), e);
            }
        });
    }

    private void forwardTyEventsH5ScrollToHome(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.addEventFilter(ScrollEvent.SCROLL, this::_lambda$forwardTyEventsH5ScrollToHome$60);
    }

    private void applyTyEventsH5UserAgent(WebEngine engine) {
        if (engine == null) {
            return;
        }
        try {
            // If the API language is blank, the JVM default locale string is used instead, for
            // example "en_US".
            String lang = StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getCurApiLanguage(), Locale.getDefault().toString());
            String mode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode()) ? "Dark" : "Light";
            String suffix = "/iCivet Android ver7.6.8JS ver1.0 Theme/" + mode + " Language/" + lang;
            String currentUa = StringUtils.defaultIfBlank(engine.getUserAgent(), "Mozilla/5.0");
            // The suffix check stops the suffix from being appended twice if the user agent is
            // applied again to the same engine.
            if (!StringUtils.contains(currentUa, suffix)) {
                engine.setUserAgent(currentUa + suffix);
            }
        } catch (Exception e) {
            logger.debug("[HOME_H5] apply userAgent failed", e);
        }
    }

    private String resolveHomeH5ReloadText() {
        String text = BelieveManager.getI18nUtil().get("jcef.window.tooltip.reload");
        return StringUtils.defaultIfBlank(text, "Reload");
    }

    private Node createParkLocationBar(HomeModule homeModule) {
        // With no area URL there is nothing to navigate to, so no bar is built and the caller
        // receives null.
        if (homeModule == null || StringUtils.isBlank(homeModule.getAreaURL())) {
            return null;
        }
        // The area title falls back to the module's default title when it is blank.
        String areaTitle = StringUtils.defaultIfBlank(homeModule.getAreaTitle(), homeModule.getDefaultTitle());
        HBox bar = new HBox(6);
        bar.getStyleClass().add("home-park-location-bar");
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setCursor(Cursor.HAND);
        bar.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(bar, Priority.ALWAYS);
        SVGPath locationIcon = new SVGPath();
        locationIcon.setContent("M12,2C8.13,2 5,5.13 5,9C5,14.25 12,22 12,22C12,22 19,14.25 19,9C19,5.13 15.87,2 12,2ZM12,11.5C10.62,11.5 9.5,10.38 9.5,9C9.5,7.62 10.62,6.5 12,6.5C13.38,6.5 14.5,7.62 14.5,9C14.5,10.38 13.38,11.5 12,11.5Z");
        locationIcon.getStyleClass().add("home-park-location-icon");
        locationIcon.setScaleX(0.78);
        locationIcon.setScaleY(0.78);
        Label label = new Label(areaTitle);
        label.getStyleClass().add("home-park-location-label");
        label.setMaxWidth(Double.MAX_VALUE);
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        HBox.setHgrow(label, Priority.ALWAYS);
        TruncatedTextTooltipUtil.install(label);
        bar.getChildren().addAll(locationIcon, label);
        bar.setOnMouseClicked(event -> _lambda$createParkLocationBar$61(homeModule, areaTitle, event));
        return bar;
    }

}
