package com.zentaria.f914.home;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.HomeBanner;
import com.zentaria.f914.models.HomeFunction;
import com.zentaria.f914.models.HomeModule;
import com.zentaria.f914.util.AiFeatureGate;
import com.zentaria.f914.util.AppFunctionConfigUtil;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.LifecycleTokenGuard;
import com.zentaria.f914.util.OATitle;
import com.zentaria.f914.util.OaTitleInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeController {

    private static final Logger logger = LoggerFactory.getLogger(HomeController.class);

    @FXML
    private ScrollPane homeScrollPane;

    @FXML
    private StackPane headlineContainer;

    @FXML
    private VBox dynamicContent;
    @FXML
    private Text bannerTitle;
    @FXML
    private Label bannerName;
    @FXML
    private Text checkIn;
    @FXML
    private Text creditsEarned;
    @FXML
    private Text recentPurchases;
    @FXML
    private Text recentlInfo;
    @FXML
    private Text EarnedInfo;
    @FXML
    private Text ConsumptionInfo;
    @FXML
    private VBox cardlist;
    @FXML
    private VBox EduTraining;
    @FXML
    private VBox consumption;

    @FXML
    private StackPane aiAssistantButton;

    private volatile List<HomeBanner> homeBanners = new ArrayList<>();
    private int currentIndex = 0;

    volatile List<HomeModule> homeModuleList = new ArrayList<>();

    private Timeline slideshowTimeline;
    private ParallelTransition activeSlideTransition;
    private StackPane activeSlideCurrentPane;
    private boolean isAnimating = false;
    private final LifecycleTokenGuard pageLifecycle = new LifecycleTokenGuard();
    private final Set<Thread> pageBackgroundThreads = ConcurrentHashMap.newKeySet();
    private volatile Task<List<OaTitleInfo>> topInfoTask;
    private boolean dragging = false;
    private HomeFunction aiAssistantFunction;
    private volatile boolean oaModuleRefreshInFlight = false;

    /**
     * Returns null, which hides the entry, when the AI gate is off or FOXGPT_PLUGIN has no
     * actionURI.
     */
    private HomeFunction findAiAssistantFunction() {
        JsonArray functions = currentAppFunctionList();

        if (!AiFeatureGate.isEnabled(functions)) {
            logger.info("[AI_ASSISTANT] hidden reason=ai_feature_disabled");
            return null;
        }

        if (functions == null) {
            logger.info("[AI_ASSISTANT] appFunction list is empty or unavailable");
        } else {
            logger.info("[AI_ASSISTANT] appFunction count={}", functions.size());
        }

        JsonObject function = AppFunctionConfigUtil.findFunction(functions, "FOXGPT_PLUGIN");
        String actionUri = AppFunctionConfigUtil.resolveActionUri(functions, "FOXGPT_PLUGIN");
        if (StringUtils.isBlank(actionUri)) {
            logger.info("[AI_ASSISTANT] {} unavailable or actionURI is blank, hide entry", "FOXGPT_PLUGIN");
            return null;
        }

        HomeFunction item = new HomeFunction();
        item.setId(getJsonString(function, "id"));
        item.setName("FOXGPT_PLUGIN");
        item.setDefaultName(getJsonString(function, "functionName"));
        item.setActionURI(actionUri);
        // The app type is taken from the first non-blank of these keys, in this order.
        item.setAPPType(firstNonBlank(
                getJsonString(function, "APPType"),
                getJsonString(function, "appType"),
                getJsonString(function, "eventType"),
                getJsonString(function, "type")));
        logger.info("[AI_ASSISTANT] authorized entry found id={} functionId={} actionUriPresent=true appTypePresent={}",
                item.getId(), "FOXGPT_PLUGIN", StringUtils.isNotBlank(item.getAPPType()));
        return item;
    }

    private JsonArray currentAppFunctionList() {
        SessionManager sessionManager = BelieveManager.getSessionManager();
        // Null when no session manager exists; the gate and lookups then receive a null list.
        return sessionManager == null ? null : sessionManager.getAppFunctionList();
    }

    private void applyAiAssistantFunction(HomeFunction function) {
        aiAssistantFunction = function;
        // The function is stored even before the button is injected, so a later apply can use it.
        if (aiAssistantButton == null) {
            return;
        }

        // Visible and managed are set together so a hidden button also takes no layout space.
        boolean visible = function != null && StringUtils.isNotBlank(function.getActionURI());
        aiAssistantButton.setVisible(visible);
        aiAssistantButton.setManaged(visible);
        updateAiAssistantIconColor();
    }

    /**
     * Never returns null: a missing, JSON-null or unreadable field gives "". A non-primitive
     * element makes getAsString throw, which is caught here.
     */
    private String getJsonString(JsonObject object, String key) {
        if (object == null || StringUtils.isBlank(key) || !object.has(key)) {
            return "";
        }
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        try {
            return StringUtils.trimToEmpty(element.getAsString());
        } catch (RuntimeException ignored) {
            logger.debug("[AI_ASSISTANT] unable to read json field {}", key, ignored);
            return "";
        }
    }

    /**
     * Returns the first value that is not blank, unchanged; if there is none, or the array is
     * null, it returns "".
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    private void createInformationPanel(long lifecycleToken) {
        // Skips the load when the page lifecycle token is no longer active or the stats texts are
        // not injected.
        if (!pageLifecycle.isActiveToken(lifecycleToken) || recentlInfo == null || EarnedInfo == null || ConsumptionInfo == null) {
            return;
        }
        // Read on the calling thread so the background task uses the user that was current when
        // the load began.
        String userNO = BelieveManager.getSessionManager().getUsername();
        logger.info("[HOME_OA_FLOW] stage=top_info.start userPresent={} thread={}",
                StringUtils.isNotBlank(userNO), Thread.currentThread().getName());

        // Placeholders stay until the task succeeds or fails.
        recentlInfo.setText("...");
        EarnedInfo.setText("...");
        ConsumptionInfo.setText("...");
        applyTopStatsCardTheme();

        Task<List<OaTitleInfo>> task = new Task<>() {
            @Override
            protected List<OaTitleInfo> call() throws Exception {
                logger.info("[HOME_OA_FLOW] stage=top_info.api.start thread={}", Thread.currentThread().getName());
                String strOaTitle = BelieveAPI.getOaTitleInfo(userNO);
                logger.info("[HOME_OA_FLOW] stage=top_info.api.done rawLength={} thread={}",
                        StringUtils.length(strOaTitle), Thread.currentThread().getName());
                return OATitle.parserOaTitleInfo(strOaTitle);
            }
        };
        // Kept so cancelPageBackgroundWork can cancel this request when the page is left.
        topInfoTask = task;

        task.setOnSucceeded(evt -> _lambda$createInformationPanel$16(task, lifecycleToken, evt));

        task.setOnFailed(evt -> _lambda$createInformationPanel$17(task, lifecycleToken, evt));

        Thread thread = startPageBackgroundThread("OA-Info-Loader", task);
        logger.info("[HOME_OA_FLOW] stage=top_info.thread_started name={} daemon={}", thread.getName(), thread.isDaemon());
    }

    // Runs work on a tracked daemon thread so it can be interrupted when the page is left.
    private Thread startPageBackgroundThread(String name, Runnable work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } finally {
                // Removed in finally so that the set holds only threads still running, even when
                // the work throws.
                pageBackgroundThreads.remove(Thread.currentThread());
            }
        }, name);
        // Daemon so a pending load never keeps the JVM alive on exit.
        thread.setDaemon(true);
        // Registered before start so a cancel that runs straight after start still sees the
        // thread.
        pageBackgroundThreads.add(thread);
        thread.start();
        return thread;
    }

    private void cancelPageBackgroundWork() {
        // Reads the volatile field once and clears it, so a second cancel does not cancel the same
        // task again.
        Task<List<OaTitleInfo>> task = topInfoTask;
        topInfoTask = null;
        if (task != null) {
            task.cancel(true);
        }

        // Iterates over a copy because finishing threads remove themselves from the live set at
        // the same time. The calling thread is never interrupted.
        for (Thread thread : List.copyOf(pageBackgroundThreads)) {
            if (thread != null && thread != Thread.currentThread()) {
                thread.interrupt();
            }
        }
        pageBackgroundThreads.clear();
        // Cleared so a later OA module refresh is not blocked by a flag from interrupted work.
        oaModuleRefreshInFlight = false;
    }

    private void setLanguage() {
        checkIn.setText(BelieveManager.getI18nUtil().get("home.checkIn"));
        creditsEarned.setText(BelieveManager.getI18nUtil().get("home.creditsEarned"));
        recentPurchases.setText(BelieveManager.getI18nUtil().get("home.recentPurchases"));
        applyTopStatsCardTheme();
    }

    private void applyTopStatsCardTheme() {
        boolean isLight = "light".equals(BelieveManager.getSessionManager().getStyleMode());
        styleStatsCard(cardlist,
                isLight ? "linear-gradient(to right, #3847FF, #5C89FF)" : "#262629",
                true, false);
        styleStatsCard(EduTraining,
                isLight ? "linear-gradient(to right, #34CC99, #2FC5F2)" : "#262629",
                false, false);
        styleStatsCard(consumption,
                isLight ? "linear-gradient(to right, #FACD68, #FC76B3)" : "#262629",
                false, true);

        Color valueColor = Color.WHITE;
        Color labelColor = Color.WHITE;
        applyStatsText(recentlInfo, valueColor, 20, FontWeight.BOLD);
        applyStatsText(EarnedInfo, valueColor, 20, FontWeight.BOLD);
        applyStatsText(ConsumptionInfo, valueColor, 20, FontWeight.BOLD);
        applyStatsText(checkIn, labelColor, 14, FontWeight.NORMAL);
        applyStatsText(creditsEarned, labelColor, 14, FontWeight.NORMAL);
        applyStatsText(recentPurchases, labelColor, 14, FontWeight.NORMAL);
    }

    private void installTopStatsCardVisualGuards() {
        installTopStatsCardVisualGuard(cardlist);
        installTopStatsCardVisualGuard(EduTraining);
        installTopStatsCardVisualGuard(consumption);
    }

    /**
     * A null card is skipped; non-focusable so keyboard focus never lands on the stats cards.
     */
    private void installTopStatsCardVisualGuard(VBox card) {
        if (card == null) {
            return;
        }
        card.setFocusTraversable(false);
        card.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> _lambda$installTopStatsCardVisualGuard$19(event));
        card.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> _lambda$installTopStatsCardVisualGuard$20(event));
        card.addEventFilter(MouseEvent.MOUSE_EXITED, event -> _lambda$installTopStatsCardVisualGuard$21(event));
        card.focusedProperty().addListener((obs, wasFocused, isFocused) ->
                _lambda$installTopStatsCardVisualGuard$22(obs, wasFocused, isFocused));
    }

    private void applyTopStatsCardThemeLater() {
        // Deferred to the FX thread so it can be called from any thread.
        Platform.runLater(this::applyTopStatsCardTheme);
    }

    private void styleStatsCard(VBox card, String background, boolean leftRound, boolean rightRound) {
        if (card == null) {
            return;
        }
        // Only the outer corners are rounded: the left card gets "8 0 0 8", the right "0 8 8 0",
        // the middle card "0".
        String radius = leftRound && rightRound ? "8 8 8 8"
                : leftRound ? "8 0 0 8" : rightRound ? "0 8 8 0" : "0";
        card.setStyle("-fx-background-color: " + background + "; -fx-background-radius: " + radius + "; -fx-cursor: hand;");
    }

    private void applyStatsText(Text text, Color color, double size, FontWeight weight) {
        if (text == null) {
            return;
        }
        // Inline style is set as well as fill and font because inline CSS outranks stylesheet
        // rules, so a theme stylesheet cannot change these texts.
        FontManager.lockFontOverride(text);
        text.setFill(color);
        text.setFont(Font.font("Noto Sans TC", weight, size));
        text.setStyle("-fx-fill: " + toCssColor(color)
                + "; -fx-font-size: " + size + "px"
                + "; -fx-font-weight: " + toCssFontWeight(weight) + ";");
    }

    private String toCssColor(Color color) {
        if (color == null) {
            return "#FFFFFF";
        }
        // Channels scale from 0..1 to 0..255, e.g. 0.5 gives 128. Opaque colours become "#RRGGBB";
        // otherwise rgba with three decimals is used.
        int red = (int) Math.round(color.getRed() * 255.0);
        int green = (int) Math.round(color.getGreen() * 255.0);
        int blue = (int) Math.round(color.getBlue() * 255.0);
        double opacity = color.getOpacity();
        if (opacity >= 1.0) {
            // Locale.ROOT keeps the decimal point a dot in locales that use a comma, which CSS
            // would not parse.
            return String.format(Locale.ROOT, "#%02X%02X%02X", red, green, blue);
        }
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", red, green, blue, opacity);
    }

    private String toCssFontWeight(FontWeight weight) {
        // Only BOLD maps to "bold"; every other weight, including null, becomes "normal".
        return FontWeight.BOLD.equals(weight) ? "bold" : "normal";
    }

    private void applyBannerTitleTheme() {
        boolean isLight = "light".equals(BelieveManager.getSessionManager().getStyleMode());
        applyBannerText(bannerTitle, isLight ? Color.web("#17181A") : Color.WHITE);
        if (bannerName != null) {
            FontManager.lockFontOverride(bannerName);
            Color nameColor = isLight ? Color.web("#4D59E8") : Color.web("#C0C4F7");
            bannerName.setStyle("-fx-text-fill: " + toCssColor(nameColor) + "; -fx-font-size: 14px; -fx-padding: 0;");
        }
    }

    private void applyBannerText(Text text, Color color) {
        if (text == null) {
            return;
        }
        FontManager.lockFontOverride(text);
        text.setFill(color);
        text.setStyle("-fx-fill: " + toCssColor(color) + "; -fx-font-size: 14px;");
    }

    private void loadData() {
        BelieveAPI.getLanguageFamily();
        loadBanner();
        loadSectionsFromApi();
        switchStyle();
    }

    public void getLanguageFamily() {
        BelieveAPI.getLanguageFamily();
    }

    public void switchStyle() {
        applyStyle(true);
    }

    public void applyStyleToRenderedSections() {
        applyStyle(false);
    }

    /**
     * With rebuildSections true every section node is recreated from homeModuleList. With false
     * only the light/dark style class of the existing VBox sections is swapped.
     */
    private void applyStyle(boolean rebuildSections) {

        boolean iSLight = "light".equals(BelieveManager.getSessionManager().getStyleMode());
        if (rebuildSections) {
            dynamicContent.getChildren().clear();
            for (HomeModule homeModule : homeModuleList) {
                dynamicContent.getChildren().add(createSection(homeModule));
            }
        } else {
            for (Node node : dynamicContent.getChildren()) {
                if (node instanceof VBox) {
                    // Both classes are removed first so a node never carries light and dark at
                    // once.
                    node.getStyleClass().removeAll("home-section-light", "home-section-dark");
                    node.getStyleClass().add(!iSLight ? "home-section-dark" : "home-section-light");
                }
            }
        }

        // Same swap for the scroll pane, for the same reason.
        homeScrollPane.getStyleClass().removeAll(
                "home-scrollpane-light",
                "home-scrollpane-dark"
        );
        homeScrollPane.getStyleClass().add(!iSLight
                ? "home-scrollpane-dark" : "home-scrollpane-light");
        applyTopStatsCardTheme();
        applyBannerTitleTheme();
        refreshLogo();
        updateAiAssistantIconColor();
        logger.info("[HOME_OA_FLOW] stage=theme.apply rebuildSections={} sectionCount={}", rebuildSections, dynamicContent.getChildren().size());
    }

    public void loadBanner() {
        boolean isSmileClicked = false;
        boolean isClapClicked = false;

        int iSmile = 0;
        int iClap = 0;

        JsonArray barnneArray = BelieveAPI.getLstHomeBanner(BelieveManager.getSessionManager().getUsername());

        // A null response leaves homeBanners and the headline untouched.
        if (barnneArray == null) return;

        for (JsonElement jsonElement : barnneArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            String id = JsonUtils.getString(jsonObject, "id");
            String imgURL = JsonUtils.getString(jsonObject, "imgURL");
            String actionURI = JsonUtils.getString(jsonObject, "actionURI");
            String title = JsonUtils.getString(jsonObject, "title");
            String name = JsonUtils.getString(jsonObject, "name");

            JsonArray jsonArrayIcons = jsonObject.getAsJsonArray("icons");

            for (JsonElement iConsElement : jsonArrayIcons) {
                JsonObject iConsObject = iConsElement.getAsJsonObject();

                String type = JsonUtils.getString(iConsObject, "type");
                int totalCount = JsonUtils.getInt(iConsObject, "totalCount");
                boolean isClicked = JsonUtils.getBoolean(iConsObject, "isClicked");

                if ("smile".equals(type)) {
                    isSmileClicked = isClicked;
                    iSmile = totalCount;
                } else if ("handclap".equals(type)) {
                    isClapClicked = isClicked;
                    iClap = totalCount;
                }
            }

            HomeBanner homeBanner = new HomeBanner(id, imgURL, actionURI, title, name,
                    isSmileClicked, isClapClicked, iSmile, iClap);
            homeBanners.add(homeBanner);
        }
        // Only the first banner is placed at start; later banners are created on demand by
        // slideNextImage.
        if (!homeBanners.isEmpty()){
            headlineContainer.getChildren().add(createHeadlinePane(homeBanners.get(0), 0));
        }
    }

    private void startSlideshow() {
        if (slideshowTimeline == null) {
            slideshowTimeline = new Timeline(new KeyFrame(Duration.seconds(3), e -> _lambda$startSlideshow$23(e)));
            slideshowTimeline.setCycleCount(Timeline.INDEFINITE);
        }
        // The timeline is created once but plays only while the page is active and no drag or
        // slide is in progress.
        if (pageLifecycle.isActive() && !dragging && !isAnimating) slideshowTimeline.play();
    }

    private void pauseSlideshowAndSettleTransition() {
        if (slideshowTimeline != null) {
            // Pause keeps the timeline so startSlideshow can resume it.
            slideshowTimeline.pause();
        }
        settleActiveSlideTransition();
    }

    private void stopSlideshowAndSettleTransition() {
        if (slideshowTimeline != null) {
            // Stop also discards the timeline, so the next startSlideshow builds a new one.
            slideshowTimeline.stop();
            slideshowTimeline = null;
        }
        settleActiveSlideTransition();
    }

    // Stops a running slide and leaves the banner that was showing in place.
    private void settleActiveSlideTransition() {
        // Stopping the transition leaves both panes in the container at partial offsets. The steps
        // below restore a single pane at offset 0 and clear both flags, so the slideshow can
        // restart.
        if (activeSlideTransition != null) {
            activeSlideTransition.stop();
            activeSlideTransition = null;
        }

        if (activeSlideCurrentPane != null) {
            activeSlideCurrentPane.setTranslateX(0);
            if (headlineContainer != null) {
                // Drops the half-shown incoming pane; only the pane that was showing remains.
                headlineContainer.getChildren().setAll(activeSlideCurrentPane);
            }
            activeSlideCurrentPane = null;
        }

        dragging = false;
        isAnimating = false;
    }

    private void slideNextImage() {
        if (!pageLifecycle.isActive() || isAnimating || homeBanners.isEmpty()) return;
        // Set before any further check so a second timer tick cannot start an overlapping slide.
        // Every early return after this point has to clear it again.
        isAnimating = true;
        if (slideshowTimeline != null) slideshowTimeline.pause();

        if (headlineContainer.getChildren().isEmpty()) {
            isAnimating = false;
            return;
        }

        // The visible banner is always the last child: the incoming pane is inserted at index 0,
        // which puts it behind the current pane in the StackPane.
        StackPane currentPane = (StackPane) headlineContainer.getChildren().get(headlineContainer.getChildren().size() - 1);

        // Before the first layout pass the width is 0, so 300 is used. Without this fallback both
        // panes would slide by zero.
        double width = headlineContainer.getWidth() > 0 ? headlineContainer.getWidth() : 300;

        double currentOffset = currentPane.getTranslateX();

        // The index wraps around. With 3 banners, index 2 moves to 0; with 1 banner the same
        // banner slides in again.
        int nextIndex = (currentIndex + 1) % homeBanners.size();

        HomeBanner nextItem = homeBanners.get(nextIndex);
        StackPane nextPane = createHeadlinePane(nextItem, 1);

        // The next pane starts one width to the right of wherever the current pane sits now. For
        // example, with width 300 and a drag offset of -40, the next pane starts at 260 and ends
        // at 0, while the current pane moves from -40 to -340.
        nextPane.setTranslateX(currentOffset + width);

        headlineContainer.getChildren().add(0, nextPane);

        TranslateTransition currentSlide = new TranslateTransition(Duration.millis(600), currentPane);
        currentSlide.setFromX(currentOffset);
        currentSlide.setToX(currentOffset - width);

        TranslateTransition nextSlide = new TranslateTransition(Duration.millis(600), nextPane);
        nextSlide.setFromX(currentOffset + width);
        nextSlide.setToX(0);

        // Remembered so settleActiveSlideTransition can put this pane back if the slide is
        // interrupted.
        activeSlideCurrentPane = currentPane;
        activeSlideTransition = new ParallelTransition(currentSlide, nextSlide);
        activeSlideTransition.setOnFinished(e -> _lambda$slideNextImage$24(currentPane, nextIndex, e));

        activeSlideTransition.play();
    }
}
