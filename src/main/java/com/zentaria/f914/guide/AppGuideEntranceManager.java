/*
 * Fetches in-app guide entries from a server on background threads and keeps the raw JSON both in
 * memory and in BelieveConfig. It shows a paged modal dialog for one view at most once per
 * environment, user and guide. A fetch goes through saveGuideJson, which refreshes the cache that
 * getGuideModel later reads. Showing starts on the FX thread: showGuideForOrFetch or showGuideFor
 * calls getGuideFor, then showGuideDialog, and each page goes through applyPage and a background
 * image load. Atomic flags allow only one fetch, one dialog and one language preload at a time.
 * Queued callbacks run on the FX thread only after a fetch has saved its result.
 */
package com.zentaria.f914.guide;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.util.AiFeatureGate;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.DeveloperOptionsSettings;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.RuntimeMode;
import com.zentaria.f914.util.SystemThemeDetector;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppGuideEntranceManager {
    /**
     * View identifiers that callers pass as shownInView. getGuideFor trims the argument and then
     * compares it exactly, case-sensitively, with each server entry's shownInView.
     */
    public static final String VIEW_CHAT_RECORD = "ChatRecord";
    public static final String VIEW_ADDRESS = "Address";
    public static final String VIEW_OA = "OA";
    public static final String VIEW_SIP_CALL = "SipCall";
    public static final String VIEW_MY = "My";

    private static final Logger logger = LoggerFactory.getLogger(AppGuideEntranceManager.class);
    private static final Gson GSON = new Gson();
    /**
     * Primary config key for the last fetched raw JSON. The prefix below builds the older
     * per-environment, per-user key, which getGuideModel reads only when the primary value is
     * blank.
     */
    private static final String GUIDE_JSON_CONFIG_KEY = "appGuideEntrance.guideJson";
    private static final String GUIDE_JSON_CONFIG_KEY_PREFIX = "appGuideEntrance.guideJson.";
    /**
     * Prefix for per-guide shown flags. shownConfigKey appends environment, user and guide
     * identity, for example "appGuideEntrance.shown.ite.test_user_x.<guide>".
     */
    private static final String GUIDE_SHOWN_CONFIG_KEY_PREFIX = "appGuideEntrance.shown.";
    /**
     * FETCH_IN_FLIGHT limits guide fetches to one thread. DIALOG_SHOWING limits open guide dialogs
     * to one and is cleared when the dialog hides. LANGUAGE_FETCH_IN_FLIGHT limits language
     * preloads to one.
     */
    private static final AtomicBoolean FETCH_IN_FLIGHT = new AtomicBoolean(false);
    private static final AtomicBoolean DIALOG_SHOWING = new AtomicBoolean(false);
    private static final AtomicBoolean LANGUAGE_FETCH_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * Callbacks waiting for the current fetch. A copy-on-write list lets callers on any thread add
     * entries while the fetch thread snapshots and clears it.
     */
    private static final List<Runnable> PENDING_AFTER_FETCH = new CopyOnWriteArrayList<>();
    /**
     * cachedJson and cachedModel are kept as a pair, where the model is the parse of the JSON
     * (null if parsing failed). This lets getGuideModel reuse the model while the stored JSON is
     * unchanged. Both are volatile because the fetch thread and the FX thread both write them.
     */
    private static volatile String cachedJson = "";
    private static volatile GuideModel cachedModel;

    private AppGuideEntranceManager() {
    }

    /**
     * Fetch without a follow-up callback; the same single-flight rules as the two-argument form
     * apply.
     */
    public static void fetchAndSaveAsync(boolean ignoreDisabled) {
        fetchAndSaveAsync(ignoreDisabled, null);
    }

    /**
     * The callback is queued before the in-flight check. A caller arriving while a fetch is
     * running therefore still has its callback run when that fetch saves, but only the first
     * caller starts a thread. Callbacks run on the FX thread after a successful save and are
     * discarded if the fetch ends without saving.
     */
    public static void fetchAndSaveAsync(boolean ignoreDisabled, Runnable afterSaved) {
        enqueueAfterFetch(afterSaved);
        logger.info("[APP_GUIDE_ENTRANCE][TRACE] fetch request ignoreDisabled={} callbackPresent={} inFlight={} pendingCallbacks={} session={}",
                ignoreDisabled, afterSaved != null, FETCH_IN_FLIGHT.get(), PENDING_AFTER_FETCH.size(), sessionTrace());
        // Atomically claims the fetch slot. A concurrent caller only leaves its callback queued
        // and returns.
        if (!FETCH_IN_FLIGHT.compareAndSet(false, true)) {
            logger.info("[APP_GUIDE_ENTRANCE] fetch skip reason=in_flight ignoreDisabled={} pendingCallbacks={}", ignoreDisabled, PENDING_AFTER_FETCH.size());
            return;
        }
        Thread thread = new Thread(() -> {
            boolean saved = false;
            try {
                logger.info("[APP_GUIDE_ENTRANCE] fetch start ignoreDisabled={} session={}", ignoreDisabled, sessionTrace());
                JsonObject response = BelieveAPI.getAppGuideEntrance(ignoreDisabled);
                // Returning here still runs the finally block, which sees saved == false and drops
                // the queued callbacks instead of running them.
                if (response == null) {
                    logger.warn("[APP_GUIDE_ENTRANCE] fetch done reason=null_response");
                    return;
                }
                GuideModel model = parseGuideModel(response.toString());
                int guideCount = guideCount(model);
                boolean effectiveIgnoreDisabled = ignoreDisabled;
                // Development-only retry, taken when the normal request returned zero entries. The
                // result of the ignoreDisabled=true retry replaces the first one only if it holds
                // at least one entry; otherwise the first, empty response is saved.
                // effectiveIgnoreDisabled is used only for logging.
                if (!ignoreDisabled && guideCount == 0 && RuntimeMode.isDevelopment()) {
                    logger.info("[APP_GUIDE_ENTRANCE] fetch retry reason=empty_result devMode=true ignoreDisabled=true session={}", sessionTrace());
                    JsonObject retryResponse = BelieveAPI.getAppGuideEntrance(true);
                    GuideModel retryModel = parseGuideModel(retryResponse == null ? "" : retryResponse.toString());
                    int retryGuideCount = guideCount(retryModel);
                    logger.info("[APP_GUIDE_ENTRANCE] fetch retry done guideCount={} views={} ignoreDisabled=true", retryGuideCount, guideViews(retryModel));
                    if (retryGuideCount > 0) {
                        response = retryResponse;
                        model = retryModel;
                        guideCount = retryGuideCount;
                        effectiveIgnoreDisabled = true;
                    }
                }
                // An empty result is saved too, so a server answer with no entries replaces any
                // previously stored guides.
                saveGuideJson(response.toString());
                logger.info("[APP_GUIDE_ENTRANCE] fetch done guideCount={} views={} ignoreDisabled={} effectiveIgnoreDisabled={}",
                        guideCount, guideViews(model), ignoreDisabled, effectiveIgnoreDisabled);
                saved = true;
            } finally {
                FETCH_IN_FLIGHT.set(false);
                if (saved) {
                    runPendingAfterFetch();
                } else {
                    clearPendingAfterFetch("fetch_not_saved");
                }
            }
        }, "app-guide-entrance-fetch");
        // Daemon thread, so a pending network call does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Off the FX thread, the call re-posts itself and returns false at once, so false here does
     * not mean that no guide will appear. On the FX thread it tries to show first and falls back
     * to fetching.
     */
    public static boolean showGuideForOrFetch(String shownInView, Stage ownerStage) {
        if (!Platform.isFxApplicationThread()) {
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] show request dispatch shownInView={} fxThread=false ownerPresent={} session={}",
                    StringUtils.defaultString(shownInView), ownerStage != null, sessionTrace());
            Platform.runLater(() -> showGuideForOrFetch(shownInView, ownerStage));
            return false;
        }
        logger.info("[APP_GUIDE_ENTRANCE][TRACE] show request shownInView={} fxThread=true ownerPresent={} ownerShowing={} session={}",
                StringUtils.defaultString(shownInView),
                ownerStage != null,
                ownerStage != null && ownerStage.isShowing(),
                sessionTrace());
        boolean shown = showGuideFor(shownInView, ownerStage);
        // A fetch is triggered only when nothing was shown and the cache holds zero entries. A
        // guide that exists but is already marked shown does not cause a fetch. The callback calls
        // showGuideFor rather than this method, so a fetch that still yields nothing ends without
        // another fetch.
        if (!shown && isGuideCacheEmpty()) {
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] show fallback fetch reason=empty_cache shownInView={} session={}", StringUtils.defaultString(shownInView), sessionTrace());
            fetchAndSaveAsync(false, () -> showGuideFor(shownInView, ownerStage));
        }
        return shown;
    }

    /**
     * Returns true only when this call, on the FX thread, opened the dialog. A call from another
     * thread is re-posted and returns false.
     */
    public static boolean showGuideFor(String shownInView, Stage ownerStage) {
        if (!Platform.isFxApplicationThread()) {
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] show direct dispatch shownInView={} fxThread=false ownerPresent={} session={}",
                    StringUtils.defaultString(shownInView), ownerStage != null, sessionTrace());
            Platform.runLater(() -> showGuideFor(shownInView, ownerStage));
            return false;
        }
        ResultItem guide = getGuideFor(shownInView);
        int pageCount = guide == null || guide.guideList == null ? 0 : guide.guideList.size();
        logger.info("[APP_GUIDE_ENTRANCE] show check shownInView={} hasGuide={} pageCount={} dialogShowing={} ownerPresent={} ownerShowing={}",
                StringUtils.defaultString(shownInView),
                guide != null,
                pageCount,
                DIALOG_SHOWING.get(),
                ownerStage != null,
                ownerStage != null && ownerStage.isShowing());
        // The checks run in a fixed order: a matching entry with pages, then the per-user shown
        // flag, then the single-dialog slot. The slot is claimed last so that a blocked check
        // never leaves it taken.
        if (guide == null || guide.guideList == null || guide.guideList.isEmpty()) {
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] show blocked reason={} shownInView={} availableViews={} session={}",
                    guide == null ? "no_matching_guide" : "empty_pages",
                    StringUtils.defaultString(shownInView),
                    guideViews(cachedModel),
                    sessionTrace());
            return false;
        }
        if (isGuideMarkedShown(guide)) {
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] show blocked reason=already_shown shownInView={} guideKey={} session={}",
                    StringUtils.defaultString(shownInView), shownConfigKey(guide), sessionTrace());
            return false;
        }
        // Claims the dialog slot atomically. Only the stage's onHidden handler in showGuideDialog
        // releases it.
        if (!DIALOG_SHOWING.compareAndSet(false, true)) {
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] show blocked reason=dialog_already_showing shownInView={}", StringUtils.defaultString(shownInView));
            return false;
        }
        showGuideDialog(guide, ownerStage);
        return true;
    }

    /**
     * Null input is stored as "". Updates the in-memory pair and the primary config key. It is
     * called from the fetch thread, so readers on the FX thread see the new value through the
     * volatile fields.
     */
    static void saveGuideJson(String json) {
        String value = StringUtils.defaultString(json);
        cachedJson = value;
        cachedModel = parseGuideModel(value);
        BelieveConfig.put(GUIDE_JSON_CONFIG_KEY, value);
        logger.info("[APP_GUIDE_ENTRANCE][TRACE] cache saved primaryKey={} rawLength={} guideCount={} views={} legacyKeyHash={} thread={}",
                GUIDE_JSON_CONFIG_KEY,
                value.length(),
                guideCount(cachedModel),
                guideViews(cachedModel),
                keyHash(legacyConfigKey()),
                Thread.currentThread().getName());
    }

    /**
     * A null callback is simply not queued; the fetch itself still proceeds.
     */
    private static void enqueueAfterFetch(Runnable callback) {
        if (callback == null) {
            return;
        }
        PENDING_AFTER_FETCH.add(callback);
    }

    /**
     * Called by the fetch thread only after a successful save.
     */
    private static void runPendingAfterFetch() {
        if (PENDING_AFTER_FETCH.isEmpty()) {
            return;
        }
        // Snapshot, then clear, so callbacks added during this run wait for the next fetch. Each
        // callback is posted separately with its own catch, so one failing callback does not stop
        // the rest.
        List<Runnable> callbacks = List.copyOf(PENDING_AFTER_FETCH);
        PENDING_AFTER_FETCH.clear();
        logger.info("[APP_GUIDE_ENTRANCE] fetch callbacks run count={}", callbacks.size());
        for (Runnable callback : callbacks) {
            Platform.runLater(() -> {
                try {
                    callback.run();
                } catch (Exception ex) {
                    logger.warn("[APP_GUIDE_ENTRANCE] fetch callback failed error={}", ex.getClass().getSimpleName(), ex);
                }
            });
        }
    }

    /**
     * Drops queued callbacks without running them; logs only when something was dropped.
     */
    private static void clearPendingAfterFetch(String reason) {
        int count = PENDING_AFTER_FETCH.size();
        PENDING_AFTER_FETCH.clear();
        if (count > 0) {
            logger.info("[APP_GUIDE_ENTRANCE] fetch callbacks clear reason={} count={}", reason, count);
        }
    }

    /**
     * Returns the first entry whose shownInView equals the trimmed target. Returns null for a
     * blank target, a missing model or list, no match, or a match hidden by the AI feature gate.
     */
    static ResultItem getGuideFor(String shownInView) {
        String target = StringUtils.trimToEmpty(shownInView);
        if (StringUtils.isBlank(target)) {
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] guide lookup blocked reason=blank_target");
            return null;
        }
        GuideModel model = getGuideModel();
        if (model == null || model.results == null || model.results.result == null) {
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] guide lookup miss reason=no_model target={}", target);
            return null;
        }
        for (ResultItem item : model.results.result) {
            if (item != null && target.equals(item.shownInView)) {
                // When the AI gate is off and the first matching entry looks AI-specific, the
                // lookup returns null rather than trying later entries with the same view.
                if (!AiFeatureGate.isEnabled() && isAiSpecificGuide(item)) {
                    logger.info("[APP_GUIDE_ENTRANCE] guide blocked reason=ai_feature_disabled shownInView={} guidePresent={}",
                            target, StringUtils.isNotBlank(item.guideID));
                    return null;
                }
                logger.info("[APP_GUIDE_ENTRANCE][TRACE] guide lookup hit target={} pageCount={} guidePresent={}",
                        target,
                        item.guideList == null ? 0 : item.guideList.size(),
                        StringUtils.isNotBlank(item.guideID));
                return item;
            }
        }
        logger.info("[APP_GUIDE_ENTRANCE][TRACE] guide lookup miss reason=view_not_found target={} availableViews={}",
                target, guideViews(model));
        return null;
    }

    /**
     * Classifies an entry by its guideID and shownInView text. Example: guideID "AI-Writing_v2"
     * with view "ChatRecord" normalizes to "ai writing v2 chatrecord", and the token "ai" matches.
     * "Email" yields the token "email", which does not match, because tokens are compared whole.
     */
    static boolean isAiSpecificGuide(ResultItem item) {
        if (item == null) {
            return false;
        }
        String normalized = (StringUtils.defaultString(item.guideID) + " " + StringUtils.defaultString(item.shownInView))
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
        if (StringUtils.isBlank(normalized)) {
            return false;
        }
        // Whole-token check, so "ai" inside a longer word such as "maintain" is not counted.
        for (String token : normalized.split("\\s+")) {
            if ("ai".equals(token) || "gpt".equals(token) || "asr".equals(token)) {
                return true;
            }
        }
        // The second check joins the tokens with no spaces, so "Smart-Writer Intro" becomes
        // "smartwriterintro" and matches "smartwriter".
        String compact = normalized.replace(" ", "");
        return compact.contains("foxgpt")
                || compact.contains("aiassistant")
                || compact.contains("aiwriting")
                || compact.contains("smartwriter")
                || compact.contains("imagegeneration")
                || compact.contains("chatsummary")
                || compact.contains("voicetotext");
    }

    /**
     * Counts entries in the model resolved from config or memory. Entries without pages still
     * count as non-empty.
     */
    private static boolean isGuideCacheEmpty() {
        GuideModel model = getGuideModel();
        return guideCount(model) == 0;
    }

    /**
     * Sources are tried in order: the primary config key, then the legacy per-environment,
     * per-user key, then the in-memory JSON. The first non-blank value wins. Returns null only
     * when all three are blank.
     */
    private static GuideModel getGuideModel() {
        String primaryJson = StringUtils.defaultString(BelieveConfig.get(GUIDE_JSON_CONFIG_KEY, String.class));
        String legacyKey = legacyConfigKey();
        String legacyJson = "";
        String source = "primary";
        String json = primaryJson;
        if (StringUtils.isBlank(json)) {
            legacyJson = StringUtils.defaultString(BelieveConfig.get(legacyKey, String.class));
            json = legacyJson;
            source = "legacy";
        }
        if (StringUtils.isBlank(json)) {
            json = cachedJson;
            source = "memory";
        }
        logger.info("[APP_GUIDE_ENTRANCE][TRACE] cache lookup source={} primaryLength={} legacyLength={} memoryLength={} legacyKeyHash={} session={}",
                source,
                primaryJson.length(),
                legacyJson.length(),
                StringUtils.length(cachedJson),
                keyHash(legacyKey),
                sessionTrace());
        if (StringUtils.isBlank(json)) {
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] cache lookup miss reason=all_sources_blank");
            return null;
        }
        // Reuses the parsed model when the chosen JSON is the one already cached. If the earlier
        // parse failed, cachedModel is null and the JSON is parsed again.
        if (json.equals(cachedJson) && cachedModel != null) {
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] cache lookup model reused source={} guideCount={} views={}",
                    source,
                    guideCount(cachedModel),
                    guideViews(cachedModel));
            return cachedModel;
        }
        // Re-parses and rebinds the pair so the next lookup with the same JSON can reuse the
        // model.
        cachedJson = json;
        cachedModel = parseGuideModel(json);
        logger.info("[APP_GUIDE_ENTRANCE][TRACE] cache lookup model parsed source={} guideCount={} views={}",
                source,
                guideCount(cachedModel),
                guideViews(cachedModel));
        return cachedModel;
    }

    /**
     * Gson returns null for empty input. Malformed JSON is logged and also mapped to null, so
     * callers handle only the null case.
     */
    private static GuideModel parseGuideModel(String json) {
        try {
            return GSON.fromJson(json, GuideModel.class);
        } catch (Exception ex) {
            logger.warn("[APP_GUIDE_ENTRANCE] parse failed error={}", ex.getClass().getSimpleName(), ex);
            return null;
        }
    }

    /**
     * Builds and opens the guide window, and marks the guide shown right after it appears. Must
     * run on the FX thread with a guide whose guideList is non-empty.
     */
    private static void showGuideDialog(ResultItem guide, Stage ownerStage) {
        boolean darkMode = isDarkMode();
        // With an owner, the dialog is window-modal; without one, it is application-modal. The
        // transparent stage and the dimmed overlay below together darken the owner behind the
        // card.
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        if (ownerStage != null) {
            stage.initOwner(ownerStage);
            stage.initModality(Modality.WINDOW_MODAL);
        } else {
            stage.initModality(Modality.APPLICATION_MODAL);
        }
        stage.setTitle(i18nOrDefault("app.guide.entrance.title", "Guide"));

        StackPane overlay = new StackPane();
        overlay.setAlignment(Pos.CENTER);
        overlay.setPadding(new Insets(24));
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.42);");

        BorderPane card = new BorderPane();
        card.setMaxWidth(520);
        card.setMaxHeight(680);
        card.setMinWidth(440);
        card.setStyle((darkMode ? "-fx-background-color: #20232b; -fx-border-color: #3a3d47;" : "-fx-background-color: #ffffff; -fx-border-color: #d8dbe3;") +
                " -fx-background-radius: 12; -fx-border-radius: 12; -fx-border-width: 1;");

        // Single source of truth for the current page. The buttons only change this property, and
        // the listener below redraws the page.
        IntegerProperty pageIndex = new SimpleIntegerProperty(0);
        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setFitWidth(420);
        imageView.setFitHeight(410);
        VBox fallbackGraphic = createFallbackGraphic(darkMode);
        // The drawn fallback sits under the image view and is toggled by the image loader while no
        // image is available.
        StackPane imagePane = new StackPane(fallbackGraphic, imageView);
        imagePane.setMinHeight(410);
        imagePane.setAlignment(Pos.CENTER);
        Label titleLabel = new Label();
        titleLabel.setWrapText(true);
        titleLabel.setAlignment(Pos.CENTER);
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setStyle((darkMode ? "-fx-text-fill: #f2f4f8;" : "-fx-text-fill: #15171c;") + " -fx-font-size: 22px; -fx-font-weight: 700;");
        Label subtitleLabel = new Label();
        subtitleLabel.setWrapText(true);
        subtitleLabel.setAlignment(Pos.CENTER);
        subtitleLabel.setMaxWidth(Double.MAX_VALUE);
        subtitleLabel.setStyle((darkMode ? "-fx-text-fill: #b7bdc9;" : "-fx-text-fill: #596170;") + " -fx-font-size: 14px;");
        Label indicatorLabel = new Label();
        indicatorLabel.setAlignment(Pos.CENTER);
        indicatorLabel.setStyle((darkMode ? "-fx-text-fill: #aeb6c8;" : "-fx-text-fill: #6a7280;") + " -fx-font-size: 12px;");

        VBox body = new VBox(18, imagePane, titleLabel, subtitleLabel, indicatorLabel);
        body.setAlignment(Pos.CENTER);
        body.setPadding(new Insets(28, 34, 10, 34));
        card.setCenter(body);

        // Cancel button, so Escape also triggers it. It does not call the close API, but the guide
        // was already marked shown when displayed, so it will not open again for this user and
        // environment.
        Button closeButton = new Button(i18nOrDefault("app.guide.entrance.nextTime", "Next time"));
        closeButton.setCancelButton(true);
        closeButton.setOnAction(event -> {
            logger.info("[APP_GUIDE_ENTRANCE] dialog action=next_time closeApi=false guidePresent={}", StringUtils.isNotBlank(guide.guideID));
            stage.close();
        });
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        HBox header = new HBox(headerSpacer, closeButton);
        header.setPadding(new Insets(16, 18, 0, 18));
        header.setAlignment(Pos.CENTER_RIGHT);
        card.setTop(header);

        Button previousButton = new Button(i18nOrDefault("preview.toolbar.previousPage", "Previous"));
        Button nextButton = new Button(i18nOrDefault("preview.toolbar.nextPage", "Next"));
        Button finishButton = new Button(i18nOrDefault("app.guide.entrance.tryNow", "Try now"));
        finishButton.setDefaultButton(true);
        // Clamped at 0. The button is also disabled on the first page by applyPage.
        previousButton.setOnAction(event -> pageIndex.set(Math.max(0, pageIndex.get() - 1)));
        // Clamped at the last index.
        nextButton.setOnAction(event -> pageIndex.set(Math.min(guide.guideList.size() - 1, pageIndex.get() + 1)));
        // Default button, so Enter triggers it. Closes the dialog and calls the server close API
        // for the guide.
        finishButton.setOnAction(event -> {
            logger.info("[APP_GUIDE_ENTRANCE] dialog action=try_now closeApi=true guidePresent={}", StringUtils.isNotBlank(guide.guideID));
            stage.close();
            closeGuideAsync(guide.guideID);
        });
        HBox footer = new HBox(10, previousButton, nextButton, finishButton);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(12, 24, 24, 24));
        card.setBottom(footer);

        // A property listener fires only on real changes, so clicks that clamp to the same index
        // do not redraw.
        pageIndex.addListener((observable, oldValue, newValue) -> applyPage(guide,
                newValue.intValue(),
                imageView,
                fallbackGraphic,
                titleLabel,
                subtitleLabel,
                indicatorLabel,
                previousButton,
                nextButton,
                finishButton));
        // Explicit first draw, because the property already holds 0 and the listener would not
        // fire for page 0.
        applyPage(guide,
                0,
                imageView,
                fallbackGraphic,
                titleLabel,
                subtitleLabel,
                indicatorLabel,
                previousButton,
                nextButton,
                finishButton);

        overlay.getChildren().add(card);
        // Takes the owner's size with minimums of 520×640, or 640×720 without an owner. Example:
        // an owner of 1280×800 gives 1280×800, and an owner of 400×300 gives 520×640.
        Scene scene = new Scene(overlay, resolveDialogWidth(ownerStage), resolveDialogHeight(ownerStage));
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        // Placed at the owner's top-left corner so the overlay covers the owner window.
        if (ownerStage != null) {
            stage.setX(ownerStage.getX());
            stage.setY(ownerStage.getY());
        }
        stage.setOnShown(event -> logger.info("[APP_GUIDE_ENTRANCE][TRACE] dialog shown x={} y={} width={} height={} focused={}",
                stage.getX(),
                stage.getY(),
                stage.getWidth(),
                stage.getHeight(),
                stage.isFocused()));
        // Releases the dialog slot claimed in showGuideFor however the stage closes.
        stage.setOnHidden(event -> {
            DIALOG_SHOWING.set(false);
            logger.info("[APP_GUIDE_ENTRANCE][TRACE] dialog hidden guidePresent={}", StringUtils.isNotBlank(guide.guideID));
        });
        logger.info("[APP_GUIDE_ENTRANCE] dialog show guidePresent={} pageCount={} ownerPresent={} ownerShowing={} sceneWidth={} sceneHeight={} darkMode={}",
                StringUtils.isNotBlank(guide.guideID),
                guide.guideList.size(),
                ownerStage != null,
                ownerStage != null && ownerStage.isShowing(),
                scene.getWidth(),
                scene.getHeight(),
                darkMode);
        stage.show();
        // Marking happens after display. On the first display with a non-blank guideID it also
        // calls the close API. A guide keyed only by shownInView is marked locally but never
        // closed on the server.
        if (markGuideShown(guide) && StringUtils.isNotBlank(guide.guideID)) {
            closeGuideAsync(guide.guideID);
        }
    }

    /**
     * Precondition: guide.guideList is non-empty. Every caller passes a guide that showGuideFor
     * checked.
     */
    private static void applyPage(ResultItem guide,
                                  int index,
                                  ImageView imageView,
                                  Node fallbackGraphic,
                                  Label titleLabel,
                                  Label subtitleLabel,
                                  Label indicatorLabel,
                                  Button previousButton,
                                  Button nextButton,
                                  Button finishButton) {
        List<GuideDetail> details = guide.guideList;
        // Clamps the index into range. For 3 pages, an index of 5 becomes 2 and -1 becomes 0.
        int safeIndex = Math.max(0, Math.min(index, details.size() - 1));
        GuideDetail detail = details.get(safeIndex);
        String imageUrl = resolveImageUrl(detail);
        String fallbackImageUrl = resolveFallbackImageUrl(detail, imageUrl);
        loadGuideImageAsync(imageView, fallbackGraphic, imageUrl, fallbackImageUrl, safeIndex);

        String title = resolveLocalizedText(detail == null ? "" : detail.titleId);
        String subtitle = resolveLocalizedText(detail == null ? "" : detail.subTitleId);
        titleLabel.setText(title);
        titleLabel.setVisible(StringUtils.isNotBlank(title));
        titleLabel.setManaged(StringUtils.isNotBlank(title));
        subtitleLabel.setText(subtitle);
        subtitleLabel.setVisible(StringUtils.isNotBlank(subtitle));
        subtitleLabel.setManaged(StringUtils.isNotBlank(subtitle));
        // For 3 pages, index 0 shows "1 / 3", disables Previous, shows Next and hides Try now.
        // Index 2 hides the indicator and Next and shows only Try now.
        indicatorLabel.setText((safeIndex + 1) + " / " + details.size());
        indicatorLabel.setVisible(safeIndex < details.size() - 1);
        indicatorLabel.setManaged(safeIndex < details.size() - 1);
        previousButton.setDisable(safeIndex == 0);
        nextButton.setVisible(safeIndex < details.size() - 1);
        nextButton.setManaged(safeIndex < details.size() - 1);
        finishButton.setVisible(safeIndex == details.size() - 1);
        finishButton.setManaged(safeIndex == details.size() - 1);

        // A message ID that resolved to blank text triggers a language-family preload, and the
        // same page is redrawn once it succeeds. The preload returns early when the session
        // already has a language map or another preload is running.
        if ((StringUtils.isBlank(title) && detail != null && StringUtils.isNotBlank(detail.titleId))
                || (StringUtils.isBlank(subtitle) && detail != null && StringUtils.isNotBlank(detail.subTitleId))) {
            loadLanguageFamilyForGuideAsync(() -> applyPage(guide,
                    safeIndex,
                    imageView,
                    fallbackGraphic,
                    titleLabel,
                    subtitleLabel,
                    indicatorLabel,
                    previousButton,
                    nextButton,
                    finishButton));
        }
        logger.info("[APP_GUIDE_ENTRANCE] dialog page index={} total={} hasImage={} fallbackImage={} titleIdPresent={} titlePresent={} subTitleIdPresent={} subTitlePresent={}",
                safeIndex,
                details.size(),
                StringUtils.isNotBlank(imageUrl),
                StringUtils.isNotBlank(fallbackImageUrl),
                detail != null && StringUtils.isNotBlank(detail.titleId),
                StringUtils.isNotBlank(title),
                detail != null && StringUtils.isNotBlank(detail.subTitleId),
                StringUtils.isNotBlank(subtitle));
    }

    /**
     * In dark mode, a usable dark URL is preferred. Otherwise a usable light URL is used. As a
     * last resort the raw dark value is returned, which may be blank or unusable and is then
     * rejected by the loader.
     */
    private static String resolveImageUrl(GuideDetail detail) {
        if (detail == null) {
            return "";
        }
        if (isDarkMode() && isUsableImageUrl(detail.darkImageURL)) {
            return detail.darkImageURL;
        }
        if (isUsableImageUrl(detail.imageURL)) {
            return detail.imageURL;
        }
        return StringUtils.defaultString(detail.darkImageURL);
    }

    /**
     * Returns the other variant when it is usable. In dark mode with both URLs usable, the primary
     * is dark and the fallback is light; in light mode the roles swap. Returns "" when neither
     * case applies.
     */
    private static String resolveFallbackImageUrl(GuideDetail detail, String primaryImageUrl) {
        if (detail == null) {
            return "";
        }
        String lightUrl = StringUtils.defaultString(detail.imageURL);
        String darkUrl = StringUtils.defaultString(detail.darkImageURL);
        if (StringUtils.equals(primaryImageUrl, darkUrl) && isUsableImageUrl(lightUrl)) {
            return lightUrl;
        }
        if (StringUtils.equals(primaryImageUrl, lightUrl) && isUsableImageUrl(darkUrl)) {
            return darkUrl;
        }
        return "";
    }

    private static boolean isUsableImageUrl(String url) {
        String value = StringUtils.trimToEmpty(url);
        return StringUtils.isNotBlank(value)
                && !value.contains("…")
                && (StringUtils.startsWithIgnoreCase(value, "https://")
                || StringUtils.startsWithIgnoreCase(value, "http://"));
    }

    /**
     * Clears the view, shows the drawn fallback, then loads on a daemon thread and applies the
     * result on the FX thread.
     */
    private static void loadGuideImageAsync(ImageView imageView,
                                            Node fallbackGraphic,
                                            String primaryImageUrl,
                                            String fallbackImageUrl,
                                            int pageIndex) {
        // The token lets a late result for an earlier page be discarded
        String token = pageIndex + "|" + StringUtils.defaultString(primaryImageUrl) + "|" + StringUtils.defaultString(fallbackImageUrl);
        imageView.setUserData(token);
        // Reset before loading so the previous page's image is not left on screen while the new
        // one loads.
        imageView.setImage(null);
        setGuideFallbackVisible(fallbackGraphic, true);
        // With a blank primary URL, the fallback URL is not tried and the drawn graphic stays
        // visible.
        if (StringUtils.isBlank(primaryImageUrl)) {
            logger.warn("[APP_GUIDE_ENTRANCE] image skipped reason=blank_url pageIndex={} fallbackPresent={}",
                    pageIndex, StringUtils.isNotBlank(fallbackImageUrl));
            return;
        }
        Thread thread = new Thread(() -> {
            Image image = loadGuideImage(primaryImageUrl, pageIndex, "primary");
            String loadedSource = "primary";
            // The fallback URL is tried only when the primary load produced no image.
            if (image == null && StringUtils.isNotBlank(fallbackImageUrl)) {
                image = loadGuideImage(fallbackImageUrl, pageIndex, "fallback");
                loadedSource = "fallback";
            }
            final Image finalImage = image;
            final String finalLoadedSource = loadedSource;
            Platform.runLater(() -> {
                // Skips results whose token no longer matches the view's user data.
                if (!StringUtils.equals(String.valueOf(imageView.getUserData()), token)) {
                    logger.info("[APP_GUIDE_ENTRANCE] image apply skipped reason=stale pageIndex={}", pageIndex);
                    return;
                }
                imageView.setImage(finalImage);
                setGuideFallbackVisible(fallbackGraphic, finalImage == null);
                logger.info("[APP_GUIDE_ENTRANCE] image apply pageIndex={} loaded={} source={} fallbackVisible={}",
                        pageIndex, finalImage != null, finalLoadedSource, finalImage == null);
            });
        }, "app-guide-entrance-image");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Toggles managed together with visible so a hidden placeholder takes no layout space.
     */
    private static void setGuideFallbackVisible(Node fallbackGraphic, boolean visible) {
        if (fallbackGraphic == null) {
            return;
        }
        fallbackGraphic.setVisible(visible);
        fallbackGraphic.setManaged(visible);
    }

    /**
     * Draws a 220×220 placeholder from shapes in theme-dependent colors, shown whenever no guide
     * image is loaded.
     */
    private static VBox createFallbackGraphic(boolean darkMode) {
        Color auraColor = Color.web(darkMode ? "#2b3342" : "#e8eef8");
        Color strokeColor = Color.web(darkMode ? "#d9e4ff" : "#4b5f86");
        Color accentColor = Color.web("#7fb0ff");
        Color mutedStrokeColor = Color.web(darkMode ? "#8f9ab2" : "#7c879c");

        Circle aura = new Circle(94);
        aura.setFill(auraColor);

        Rectangle phone = new Rectangle(92, 148);
        phone.setArcWidth(28);
        phone.setArcHeight(28);
        phone.setFill(Color.TRANSPARENT);
        phone.setStroke(strokeColor);
        phone.setStrokeWidth(6);

        Circle recordDot = new Circle(18);
        recordDot.setFill(accentColor);
        recordDot.setTranslateY(28);

        Line waveLeft = new Line(0, 0, 0, 44);
        waveLeft.setStroke(mutedStrokeColor);
        waveLeft.setStrokeWidth(5);
        waveLeft.setTranslateX(-24);
        waveLeft.setTranslateY(22);

        Line waveCenter = new Line(0, 0, 0, 66);
        waveCenter.setStroke(strokeColor);
        waveCenter.setStrokeWidth(5);
        waveCenter.setTranslateY(18);

        Line waveRight = new Line(0, 0, 0, 44);
        waveRight.setStroke(mutedStrokeColor);
        waveRight.setStrokeWidth(5);
        waveRight.setTranslateX(24);
        waveRight.setTranslateY(22);

        StackPane icon = new StackPane(aura, phone, recordDot, waveLeft, waveCenter, waveRight);
        icon.setMinSize(220, 220);
        icon.setPrefSize(220, 220);
        icon.setMaxSize(220, 220);

        VBox box = new VBox(icon);
        box.setAlignment(Pos.CENTER);
        // Mouse-transparent so the placeholder never takes clicks meant for nodes beneath it.
        box.setMouseTransparent(true);
        return box;
    }

    /**
     * Returns null, after logging the reason, for an unusable URL, a null stream, a JavaFX decode
     * error or any exception. The caller therefore only checks for null.
     */
    private static Image loadGuideImage(String imageUrl, int pageIndex, String source) {
        if (!isUsableImageUrl(imageUrl)) {
            logger.warn("[APP_GUIDE_ENTRANCE] image skipped reason=unusable_url pageIndex={} source={} urlPresent={}",
                    pageIndex, source, StringUtils.isNotBlank(imageUrl));
            return null;
        }
        try (InputStream inputStream = ImageFromUrl.getImageStream(imageUrl)) {
            if (inputStream == null) {
                logger.warn("[APP_GUIDE_ENTRANCE] image load failed reason=null_stream pageIndex={} source={}",
                        pageIndex, source);
                return null;
            }
            // Image(InputStream, …) decodes synchronously on this background thread. Requested
            // sizes of 0 keep the natural size, with ratio preserved and smooth scaling.
            Image image = new Image(inputStream, 0, 0, true, true);
            if (image.isError()) {
                logger.warn("[APP_GUIDE_ENTRANCE] image load failed reason=javafx_image_error pageIndex={} source={} error={}",
                        pageIndex, source, image.getException() == null ? "-" : image.getException().getClass().getSimpleName());
                return null;
            }
            logger.info("[APP_GUIDE_ENTRANCE] image load done pageIndex={} source={} width={} height={}",
                    pageIndex, source, image.getWidth(), image.getHeight());
            return image;
        } catch (Exception ex) {
            logger.warn("[APP_GUIDE_ENTRANCE] image load failed reason={} pageIndex={} source={}",
                    ex.getClass().getSimpleName(), pageIndex, source, ex);
            return null;
        }
    }

    /**
     * Runs afterLoaded on the FX thread only when the API returns a non-empty list. Returns at
     * once if the session's language map is already filled or a preload is running.
     */
    private static void loadLanguageFamilyForGuideAsync(Runnable afterLoaded) {
        SessionManager session = BelieveManager.getSessionManager();
        if (session != null && session.getLanguageFamilyMap() != null && !session.getLanguageFamilyMap().isEmpty()) {
            return;
        }
        if (!LANGUAGE_FETCH_IN_FLIGHT.compareAndSet(false, true)) {
            logger.info("[APP_GUIDE_ENTRANCE] language preload skipped reason=in_flight");
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                logger.info("[APP_GUIDE_ENTRANCE] language preload start session={}", sessionTrace());
                var languages = BelieveAPI.getLanguageFamily();
                if (languages != null && !languages.isEmpty()) {
                    Platform.runLater(afterLoaded);
                }
                logger.info("[APP_GUIDE_ENTRANCE] language preload done count={} session={}", languages == null ? 0 : languages.size(), sessionTrace());
            } catch (Exception ex) {
                logger.warn("[APP_GUIDE_ENTRANCE] language preload failed reason={}", ex.getClass().getSimpleName(), ex);
            } finally {
                LANGUAGE_FETCH_IN_FLIGHT.set(false);
            }
        }, "app-guide-entrance-language");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Resolves a message ID through the session. A blank ID, a missing session or a missing text
     * all give "", which hides the label.
     */
    private static String resolveLocalizedText(String msgId) {
        String key = StringUtils.trimToEmpty(msgId);
        if (StringUtils.isBlank(key)) {
            return "";
        }
        SessionManager session = BelieveManager.getSessionManager();
        return session == null ? "" : StringUtils.defaultString(session.getTitle(key));
    }

    /**
     * A blank guideID is ignored. On a successful close, the guide list is fetched again without a
     * callback, so the stored JSON reflects the server's state.
     */
    private static void closeGuideAsync(String guideID) {
        if (StringUtils.isBlank(guideID)) {
            return;
        }
        Thread thread = new Thread(() -> {
            boolean closed = BelieveAPI.closeAppGuideEntrance(guideID);
            logger.info("[APP_GUIDE_ENTRANCE] close done success={} guidePresent={}", closed, StringUtils.isNotBlank(guideID));
            if (closed) {
                fetchAndSaveAsync(false);
            }
        }, "app-guide-entrance-close");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only an explicit stored true counts; a missing or null value reads as not shown.
     */
    private static boolean isGuideMarkedShown(ResultItem guide) {
        String key = shownConfigKey(guide);
        if (StringUtils.isBlank(key)) {
            return false;
        }
        Boolean shown = BelieveConfig.get(key, Boolean.class);
        return Boolean.TRUE.equals(shown);
    }

    /**
     * Returns true only when this call set the flag. Returns false for a blank key or a guide that
     * is already marked.
     */
    private static boolean markGuideShown(ResultItem guide) {
        String key = shownConfigKey(guide);
        if (StringUtils.isBlank(key) || isGuideMarkedShown(guide)) {
            return false;
        }
        BelieveConfig.put(key, true);
        logger.info("[APP_GUIDE_ENTRANCE] mark shown guideKey={} guidePresent={} shownInView={} session={}",
                key, StringUtils.isNotBlank(guide.guideID), StringUtils.defaultString(guide.shownInView), sessionTrace());
        return true;
    }

    /**
     * With follow-system enabled, the OS theme decides. Otherwise only a style mode of "dark" (any
     * case) counts, and a missing session means light.
     */
    private static boolean isDarkMode() {
        SessionManager session = BelieveManager.getSessionManager();
        if (session != null && session.isStyleModeFollowSystem()) {
            return SystemThemeDetector.isDarkMode();
        }
        return session != null && "dark".equalsIgnoreCase(session.getStyleMode());
    }

    /**
     * A non-positive width, as for a stage not yet sized, falls back to 640.
     */
    private static double resolveDialogWidth(Stage ownerStage) {
        if (ownerStage == null || ownerStage.getWidth() <= 0) {
            return 640;
        }
        return Math.max(520, ownerStage.getWidth());
    }

    /**
     * A non-positive height falls back to 720.
     */
    private static double resolveDialogHeight(Stage ownerStage) {
        if (ownerStage == null || ownerStage.getHeight() <= 0) {
            return 720;
        }
        return Math.max(640, ownerStage.getHeight());
    }

    /**
     * Returns the fallback both for a blank translation and for any exception from the i18n
     * lookup.
     */
    private static String i18nOrDefault(String key, String fallback) {
        try {
            String value = BelieveManager.getI18nUtil().get(key);
            return StringUtils.defaultIfBlank(value, fallback);
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Key shape is prefix + env + "." + user. With no session and no configured environment, this
     * gives "appGuideEntrance.guideJson.prod.unknown".
     */
    private static String legacyConfigKey() {
        SessionManager session = BelieveManager.getSessionManager();
        String env = resolveGuideServerEnv(session);
        String user = session == null ? "" : session.getUsername();
        return GUIDE_JSON_CONFIG_KEY_PREFIX + sanitizeKeyPart(env) + "." + sanitizeKeyPart(user);
    }

    /**
     * The guide identity is guideID, or shownInView when the ID is blank. Returns "" when both are
     * blank, which disables the shown-flag checks for that guide.
     */
    private static String shownConfigKey(ResultItem guide) {
        if (guide == null) {
            return "";
        }
        SessionManager session = BelieveManager.getSessionManager();
        String env = resolveGuideServerEnv(session);
        String user = session == null ? "" : session.getUsername();
        String guideIdentity = StringUtils.defaultIfBlank(guide.guideID, guide.shownInView);
        if (StringUtils.isBlank(guideIdentity)) {
            return "";
        }
        return GUIDE_SHOWN_CONFIG_KEY_PREFIX + sanitizeKeyPart(env) + "." + sanitizeKeyPart(user) + "." + sanitizeKeyPart(guideIdentity);
    }

    /**
     * A non-blank session environment other than "prod" is used as-is. Otherwise the session
     * server index, the configured state and finally the session value or "prod" are tried in
     * turn. Example: session env "prod" with index 4 gives "ite".
     */
    private static String resolveGuideServerEnv(SessionManager session) {
        if (session == null) {
            return StringUtils.defaultIfBlank(resolveGuideServerEnvFromConfiguredState(), "prod");
        }
        String envFromSession = StringUtils.defaultString(session.getServerEnv()).trim();
        if (StringUtils.isNotBlank(envFromSession) && !"prod".equalsIgnoreCase(envFromSession)) {
            return envFromSession;
        }
        String envFromSessionIndex = resolveGuideServerEnvFromIndex(session.getCurServerIndex());
        if (StringUtils.isNotBlank(envFromSessionIndex)) {
            return envFromSessionIndex;
        }
        String envFromConfiguredState = resolveGuideServerEnvFromConfiguredState();
        if (StringUtils.isNotBlank(envFromConfiguredState)) {
            return envFromConfiguredState;
        }
        return StringUtils.defaultIfBlank(session.getServerEnv(), "prod");
    }

    /**
     * Only indexes 2 and 4 map to a name; any other index gives "", so the caller moves on.
     */
    private static String resolveGuideServerEnvFromIndex(int curServerIndex) {
        return switch (curServerIndex) {
            case 2 -> "in";
            case 4 -> "ite";
            default -> "";
        };
    }

    /**
     * Tries the stored "curServer" index with the same mapping first, then the developer server
     * option, where 2 and 999 map to names and anything else gives "".
     */
    private static String resolveGuideServerEnvFromConfiguredState() {
        Integer configuredServerIndex = BelieveConfig.get("curServer", Integer.class);
        String envFromConfiguredIndex = configuredServerIndex == null ? "" : resolveGuideServerEnvFromIndex(configuredServerIndex);
        if (StringUtils.isNotBlank(envFromConfiguredIndex)) {
            return envFromConfiguredIndex;
        }
        return switch (DeveloperOptionsSettings.getServerEnvironmentOption()) {
            case 2 -> "in";
            case 999 -> "ite";
            default -> "";
        };
    }

    /**
     * Trims, lowercases, and replaces every character outside [a-z0-9_-] with '_'. Blank input
     * becomes "unknown". Example: " Test.User@X " becomes "test_user_x".
     */
    private static String sanitizeKeyPart(String value) {
        String normalized = StringUtils.lowerCase(StringUtils.trimToEmpty(value), Locale.ROOT);
        if (StringUtils.isBlank(normalized)) {
            return "unknown";
        }
        return normalized.replaceAll("[^a-z0-9_-]", "_");
    }

    /**
     * Number of entries in the model, with 0 for any missing level.
     */
    private static int guideCount(GuideModel model) {
        return model == null || model.results == null || model.results.result == null ? 0 : model.results.result.size();
    }

    /**
     * Log summary of view:pageCount pairs, such as "ChatRecord:3,My:1". Null entries are skipped,
     * "?" stands for a blank view, output stops with ",..." after 12 entries, and "-" means
     * nothing to list.
     */
    private static String guideViews(GuideModel model) {
        if (model == null || model.results == null || model.results.result == null || model.results.result.isEmpty()) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (ResultItem item : model.results.result) {
            if (item == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(StringUtils.defaultIfBlank(item.shownInView, "?"))
                    .append(':')
                    .append(item.guideList == null ? 0 : item.guideList.size());
            count++;
            if (count >= 12) {
                builder.append(",...");
                break;
            }
        }
        return builder.length() == 0 ? "-" : builder.toString();
    }

    /**
     * Logs only presence flags for the user name and token, plus environment details, rather than
     * their values.
     */
    private static String sessionTrace() {
        SessionManager session = BelieveManager.getSessionManager();
        if (session == null) {
            return "session=null";
        }
        return "userPresent=" + StringUtils.isNotBlank(session.getUsername())
                + ",serverEnv=" + StringUtils.defaultIfBlank(session.getServerEnv(), "-")
                + ",guideEnv=" + resolveGuideServerEnv(session)
                + ",curServerIndex=" + session.getCurServerIndex()
                + ",tokenPresent=" + StringUtils.isNotBlank(session.getSsoAccessToken());
    }

    /**
     * Logs the legacy key as a hex String.hashCode so the user name inside the key is not written
     * to the log.
     */
    private static String keyHash(String key) {
        return Integer.toHexString(StringUtils.defaultString(key).hashCode());
    }

    /**
     * Gson maps fields by name, so the JSON shape is {"resultCode":…,
     * "results":{"result":[{"guideID":…, "shownInView":…, "guideList":[{"imageURL":…,
     * "darkImageURL":…, "titleId":…, "subTitleId":…}]}]}}.
     */
    static class GuideModel {
        int resultCode;
        Results results;
    }

    static class Results {
        List<ResultItem> result;
    }

    static class ResultItem {
        String guideID;
        String shownInView;
        List<GuideDetail> guideList;
        String createTime;
        String updateTime;
    }

    static class GuideDetail {
        String imageURL;
        String darkImageURL;
        String titleId;
        String subTitleId;
    }
}
