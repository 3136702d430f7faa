/*
 * Puts a round, draggable JavaFX button in the bottom-right corner of a browser's StackPane. It
 * also builds a JavaScript overlay that draws the same button inside the web page itself. A click
 * runs through a privacy-consent check. Without stored consent, a modal dialog is stacked over the
 * parent. After the user agrees, consent is recorded and the action either opens the FoxGPT panel
 * after a short repaint delay or navigates the page through the injected script executor. Whether
 * the button shows depends on the AI feature gate, a URL filter, the plugin function code in the
 * session's app-function list, and an optional global override. Every installed instance sits in a
 * weakly keyed set, so the static gate listener and setFloatingButtonVisibleForAll can update them
 * all on the FX thread.
 */
package com.zentaria.f914.browser.foxgpt;

import com.zentaria.f914.desktopbridge.nativeservices.FoxGptScreenshotTempNativeService;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.settings.foxgptprivacyconsent.FoxGptPrivacyConsentManager;
import com.zentaria.f914.util.AiFeatureGate;
import com.zentaria.f914.util.AppFunctionConfigUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come only from installOn, because the constructor is private; each instance owns one
 * button node and at most one consent overlay inside its parent.
 */
public final class FoxGptH5FloatingButton {
    private static final Logger log = LoggerFactory.getLogger(FoxGptH5FloatingButton.class);

    /**
     * Action identifiers are sent as the "action" field of menu events and used as JSON keys in
     * the overlay config. The overlay script compares against the literals 'featureOne',
     * 'featureTwo' and 'foxGpt', so these values must stay equal to those literals.
     */
    public static final String ACTION_FEATURE_ONE = "featureOne";
    public static final String ACTION_FEATURE_TWO = "featureTwo";
    public static final String ACTION_FOX_GPT = "foxGpt";
    /**
     * Function code looked up in the session's app-function list, both to decide whether the
     * plugin is enabled and to resolve the FoxGPT target URL.
     */
    private static final String FOXGPT_PLUGIN_FUNCTION_CODE = "FOXGPT_PLUGIN";

    /**
     * Names of the window-level CustomEvents raised in the page; they are spliced into
     * single-quoted JavaScript literals, so they must never contain a quote or backslash.
     */
    private static final String BUTTON_EVENT = "civetFoxGptButtonClick";
    private static final String MENU_EVENT = "civetFoxGptMenuClick";

    /**
     * Geometry shared by layout and drag clamping: installOn places the button with these margins,
     * and moveButton recomputes the same resting position from them. The overlay script hardcodes
     * the same 56/24/66 pixel values.
     */
    private static final double BUTTON_SIZE = 56.0;
    private static final double EDGE_MARGIN = 24.0;
    private static final double BOTTOM_MARGIN = 66.0;
    /**
     * Distance in pixels a press must travel before it counts as a drag; the overlay script uses
     * the same 5-pixel threshold.
     */
    private static final double TOUCH_SLOP = 5.0;
    /**
     * Vector path data for the icon. createAiStarIcon treats these paths as drawn for a 24-unit
     * box, which is why it scales by size / 24.
     */
    private static final String AI_STAR_MAIN_PATH = "M18.28,14.04L17.64,14.28C17.64,14.28 17.55,14.31 17.5,14.33C16.57,14.66 15.69,15.2 14.95,15.95C14.21,16.7 13.67,17.57 13.34,18.5C13.34,18.5 13.34,18.5 13.34,18.51C13.32,18.55 13.3,18.6 13.29,18.64L13.05,19.28C12.69,20.24 11.33,20.24 10.98,19.28L10.74,18.64C10.74,18.64 10.73,18.6 10.72,18.58C10.39,17.62 9.84,16.72 9.08,15.95C8.33,15.2 7.44,14.66 6.5,14.33C6.5,14.33 6.5,14.33 6.49,14.33C6.45,14.31 6.42,14.3 6.38,14.29L5.74,14.05C4.78,13.69 4.78,12.33 5.74,11.98L6.38,11.74C7.36,11.41 8.29,10.86 9.07,10.08C9.85,9.3 10.4,8.38 10.73,7.4C10.73,7.4 10.73,7.39 10.73,7.38L10.97,6.74C11.33,5.78 12.69,5.78 13.04,6.74L13.28,7.38C13.28,7.38 13.3,7.42 13.31,7.45C13.64,8.41 14.19,9.31 14.95,10.08C15.72,10.85 16.65,11.41 17.63,11.74C17.63,11.74 17.64,11.74 17.65,11.74L18.29,11.98C19.25,12.34 19.25,13.7 18.29,14.05L18.28,14.04Z";
    private static final String AI_STAR_SMALL_PATH = "M20.74,4.87L20.51,4.95C20.51,4.95 20.48,4.96 20.46,4.97C20.13,5.09 19.81,5.28 19.55,5.55C19.28,5.82 19.09,6.13 18.97,6.46C18.97,6.46 18.96,6.5 18.95,6.51L18.87,6.74C18.74,7.08 18.26,7.08 18.13,6.74L18.05,6.51C18.05,6.51 18.05,6.5 18.05,6.49C17.93,6.14 17.74,5.82 17.46,5.55C17.19,5.28 16.88,5.09 16.54,4.97C16.54,4.97 16.51,4.96 16.5,4.95L16.27,4.87C15.93,4.74 15.93,4.26 16.27,4.13L16.5,4.05C16.85,3.93 17.18,3.73 17.46,3.46C17.74,3.18 17.94,2.85 18.05,2.5L18.13,2.27C18.26,1.93 18.74,1.93 18.87,2.27L18.95,2.5V2.52C19.07,2.86 19.26,3.19 19.54,3.46C19.81,3.73 20.15,3.94 20.5,4.05L20.73,4.13C21.07,4.26 21.07,4.74 20.73,4.87H20.74Z";
    /**
     * Path data for the icon shown while the menu is open; createCloseIcon uses it unscaled.
     */
    private static final String CLOSE_PATH = "M18.3 5.71 12 12l6.3 6.29-1.41 1.41L10.59 13.41 4.29 19.71 2.88 18.3 9.17 12 2.88 5.71 4.29 4.29l6.3 6.3 6.29-6.3z";
    /**
     * Pause between removing the consent overlay and opening the panel; the page version falls
     * back to the same 220 ms when requestAnimationFrame is missing.
     */
    private static final Duration PRIVACY_OVERLAY_REPAINT_DELAY = Duration.millis(220);
    /**
     * The weak keys let an instance be collected once nothing else holds it, with no explicit
     * unregister. Iterating a synchronizedSet is not atomic, so every loop over it must hold the
     * set's own lock, as the two static refresh methods do.
     */
    private static final Set<FoxGptH5FloatingButton> INSTANCES = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Kept in a static field so the listener object stays reachable for the life of the class; any
     * gate change re-evaluates every live instance.
     */
    private static final AiFeatureGate.Listener AI_FEATURE_LISTENER = (enabled, sourceStatus) -> refreshAllFromAiFeatureGate();

    static {
        // Runs once, when the class is first initialized, so the listener is registered before any
        // instance exists.
        AiFeatureGate.addListener(AI_FEATURE_LISTENER);
    }

    private final StackPane parent;
    private final Button button;
    private final ContextMenu menu = new ContextMenu();
    private final Supplier<String> currentUrlSupplier;
    private final Supplier<String> titleSupplier;
    private final Supplier<String> browserIdSupplier;
    private final Consumer<String> scriptExecutor;
    /**
     * The dialog currently attached to parent, or null; showPrivacyAgreementOverlay removes any
     * previous one first, so at most one is attached per instance.
     */
    private StackPane privacyAgreementOverlay;
    /**
     * Trimmed; used as the fallback page URL whenever the current-URL supplier yields nothing.
     */
    private String entryUrl;
    /**
     * Result of the URL and plugin check, or false after hide(). It is recomputed, and can become
     * true again, on the next setEnabledByEntryUrl call or AI gate change.
     */
    private boolean enabled;
    /**
     * Drives the icon swap in updateIcon; the menu's onHidden handler and dismissMenu reset it to
     * false.
     */
    private boolean menuShowing;
    /**
     * Set once a press has moved past TOUCH_SLOP and reset on the next press. The button's action
     * handler reads it so that releasing after a drag does not also open FoxGPT.
     */
    private boolean dragging;
    /**
     * Tri-state: null means no override. FALSE, set by setFloatingButtonVisibleForAll, hides the
     * button. TRUE only lifts that hiding and does not bypass the gate or enabled.
     * setEnabledByEntryUrl clears it back to null.
     */
    private Boolean visibilityOverride;
    /**
     * Snapshot taken on mouse press: the scene position and the translation at that moment. Drag
     * moves are computed as offsets from this snapshot, not from the previous drag event.
     */
    private double downSceneX;
    private double downSceneY;
    private double downTranslateX;
    private double downTranslateY;
    /**
     * Static and volatile because target URLs are resolved from any instance and thread; it holds
     * the last "source|url" pair logged so that repeats are not logged again.
     */
    private static volatile String lastLoggedFoxGptTargetKey = "";

    /**
     * The order matters: the button must exist before the menu icon handlers, drag handlers and
     * applyVisibility touch it, so setEnabledByEntryUrl runs last. It trims the URL again itself.
     */
    private FoxGptH5FloatingButton(StackPane parent,
                                   String entryUrl,
                                   Supplier<String> currentUrlSupplier,
                                   Supplier<String> titleSupplier,
                                   Supplier<String> browserIdSupplier,
                                   Consumer<String> scriptExecutor) {
        this.parent = parent;
        this.entryUrl = StringUtils.trimToEmpty(entryUrl);
        this.currentUrlSupplier = currentUrlSupplier;
        this.titleSupplier = titleSupplier;
        this.browserIdSupplier = browserIdSupplier;
        this.scriptExecutor = scriptExecutor;
        this.button = createButton();
        configureMenu();
        installDragHandlers();
        setEnabledByEntryUrl(entryUrl);
    }

    /**
     * Convenience overload whose browser-id supplier returns "", so a screenshot taken on FoxGPT
     * clicks receives an empty browser id.
     */
    public static FoxGptH5FloatingButton installOn(StackPane parent,
                                                   String entryUrl,
                                                   Supplier<String> currentUrlSupplier,
                                                   Supplier<String> titleSupplier,
                                                   Consumer<String> scriptExecutor) {
        return installOn(parent, entryUrl, currentUrlSupplier, titleSupplier, () -> "", scriptExecutor);
    }

    /**
     * Returns null, adding nothing, when parent or scriptExecutor is null, so callers must check
     * the result. Otherwise the button is added last, which puts it above the existing children.
     */
    public static FoxGptH5FloatingButton installOn(StackPane parent,
                                                   String entryUrl,
                                                   Supplier<String> currentUrlSupplier,
                                                   Supplier<String> titleSupplier,
                                                   Supplier<String> browserIdSupplier,
                                                   Consumer<String> scriptExecutor) {
        if (parent == null || scriptExecutor == null) {
            return null;
        }
        FoxGptH5FloatingButton control = new FoxGptH5FloatingButton(parent, entryUrl, currentUrlSupplier, titleSupplier,
                browserIdSupplier, scriptExecutor);
        parent.getChildren().add(control.button);
        // Registering the instance makes it reachable by setFloatingButtonVisibleForAll and by
        // gate refreshes until it is garbage-collected.
        INSTANCES.add(control);
        StackPane.setAlignment(control.button, Pos.BOTTOM_RIGHT);
        // These margins define the resting position; moveButton derives its base coordinates from
        // the same constants, so changing one side requires changing the other.
        StackPane.setMargin(control.button, new Insets(0, EDGE_MARGIN, BOTTOM_MARGIN, 0));
        return control;
    }

    /**
     * Called when the page's entry URL changes. It clears any global override, so a button hidden
     * by setFloatingButtonVisibleForAll(false) reappears after navigating to a qualifying URL.
     */
    public void setEnabledByEntryUrl(String targetUrl) {
        entryUrl = StringUtils.trimToEmpty(targetUrl);
        visibilityOverride = null;
        enabled = shouldDisplayForEntryUrl(entryUrl);
        applyVisibility();
        log.info("[FOXGPT_H5_PLUGIN] visibility enabled={} entryUrl={}", enabled, safeLogUrl(entryUrl));
    }

    /**
     * Sets enabled to false without touching the override. An AI gate change or a later
     * setEnabledByEntryUrl recomputes enabled and may show the button again.
     */
    public void hide() {
        enabled = false;
        applyVisibility();
    }

    public Node getNode() {
        return button;
    }

    /**
     * Applies the override to every live instance on the FX thread and returns how many were
     * updated. Off the FX thread it posts the task and waits up to 1500 ms. If the wait runs out,
     * the count read so far is returned (possibly 0), and the posted task still runs later.
     */
    public static int setFloatingButtonVisibleForAll(boolean visible, String source) {
        // Atomic because the FX thread increments it while the calling thread reads it.
        AtomicInteger affected = new AtomicInteger(0);
        // The early check avoids starting the FX toolkit path when nothing is installed; it
        // returns 0.
        synchronized (INSTANCES) {
            if (INSTANCES.isEmpty()) {
                return affected.get();
            }
        }
        Runnable task = () -> {
            synchronized (INSTANCES) {
                for (FoxGptH5FloatingButton control : INSTANCES) {
                    if (control == null) {
                        continue;
                    }
                    control.setVisibilityOverride(visible, source);
                    affected.incrementAndGet();
                }
            }
        };
        boolean fxApplicationThread;
        // isFxApplicationThread can throw when the JavaFX platform is unavailable; in that case
        // nothing is applied and 0 is returned.
        try {
            fxApplicationThread = Platform.isFxApplicationThread();
        } catch (RuntimeException ex) {
            log.debug("[FOXGPT_H5_PLUGIN] visibility bridge skipped reason=platform_unavailable source={} visible={}",
                    StringUtils.defaultString(source), visible);
            return affected.get();
        }
        if (fxApplicationThread) {
            task.run();
            return affected.get();
        }
        CountDownLatch latch = new CountDownLatch(1);
        try {
            // The latch is counted down in finally, so a failing task still releases the waiting
            // caller before the timeout.
            Platform.runLater(() -> {
                try {
                    task.run();
                } finally {
                    latch.countDown();
                }
            });
            latch.await(1500, TimeUnit.MILLISECONDS);
        } catch (IllegalStateException ex) {
            log.debug("[FOXGPT_H5_PLUGIN] visibility bridge skipped reason=platform_unavailable source={} visible={}",
                    StringUtils.defaultString(source), visible);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see the interruption after the
            // early return.
            Thread.currentThread().interrupt();
        }
        return affected.get();
    }

    /**
     * Invoked by the gate listener on whatever thread fires it. It recomputes enabled for every
     * instance from its stored entryUrl and reapplies visibility on the FX thread. Existing
     * overrides are left as they are.
     */
    private static void refreshAllFromAiFeatureGate() {
        Runnable refresh = () -> {
            synchronized (INSTANCES) {
                for (FoxGptH5FloatingButton control : INSTANCES) {
                    if (control == null) {
                        continue;
                    }
                    // This overwrites any earlier hide(): after a gate change, a hidden button
                    // whose URL qualifies becomes enabled again.
                    control.enabled = shouldDisplayForEntryUrl(control.entryUrl);
                    control.applyVisibility();
                }
            }
        };
        try {
            if (Platform.isFxApplicationThread()) {
                refresh.run();
            } else {
                Platform.runLater(refresh);
            }
        } catch (IllegalStateException ex) {
            log.debug("[FOXGPT_H5_PLUGIN] AI feature refresh skipped reason=platform_unavailable");
        }
    }

    public static boolean shouldEnableForEntryUrl(String targetUrl) {
        String normalized = StringUtils.trimToEmpty(targetUrl);
        if (StringUtils.isBlank(normalized)) {
            return false;
        }
        String lowerUrl = normalized.toLowerCase(Locale.ROOT);
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            return false;
        }
        // The original-case string is passed here, because these helpers parse it themselves and
        // lower-case only the host and path.
        if (isFoxGptUrl(normalized)) {
            return false;
        }
        if (isLoginLegalDocumentUrl(normalized)) {
            return false;
        }
        return !lowerUrl.contains("/preview/onlinepreview") && !lowerUrl.contains("ceodoc");
    }

    /**
     * The public check used for visibility: the URL filter plus the plugin gate, read from the
     * current session's function list.
     */
    public static boolean shouldDisplayForEntryUrl(String targetUrl) {
        return shouldDisplayForEntryUrl(targetUrl, currentAppFunctionList());
    }

    /**
     * Same check against a list supplied by the caller instead of one read from the session.
     */
    static boolean shouldDisplayForEntryUrl(String targetUrl, JsonArray functions) {
        return shouldEnableForEntryUrl(targetUrl) && isFoxGptPluginEnabled(functions);
    }

    /**
     * Both conditions must hold: the AI gate must accept the list, and the list must enable the
     * FoxGPT plugin function code.
     */
    static boolean isFoxGptPluginEnabled(JsonArray functions) {
        return AiFeatureGate.isEnabled(functions)
                && AppFunctionConfigUtil.isFunctionEnabled(functions, FOXGPT_PLUGIN_FUNCTION_CODE);
    }

    private static boolean isFoxGptUrl(String targetUrl) {
        String normalized = StringUtils.trimToEmpty(targetUrl);
        try {
            URI uri = URI.create(normalized);
            String host = StringUtils.lowerCase(StringUtils.defaultString(uri.getHost()), Locale.ROOT);
            return "assistant.example".equals(host) || host.endsWith(".assistant.example");
        } catch (Exception ignored) {
            String lowerUrl = normalized.toLowerCase(Locale.ROOT);
            return lowerUrl.contains("//assistant.example/")
                    || lowerUrl.contains("//assistant.example?")
                    || lowerUrl.contains("//assistant.example#");
        }
    }

    private static boolean isLoginLegalDocumentUrl(String targetUrl) {
        String normalized = StringUtils.trimToEmpty(targetUrl);
        try {
            URI uri = URI.create(normalized);
            String host = StringUtils.lowerCase(StringUtils.defaultString(uri.getHost()), Locale.ROOT);
            String path = StringUtils.defaultString(uri.getPath()).toLowerCase(Locale.ROOT);
            if (!StringUtils.equalsAny(host, "portal-a.example", "portal-b.example")) {
                return false;
            }
            return path.startsWith("/agreement/icivetnew")
                    || path.startsWith("/privacy/icivetnew");
        } catch (Exception ignored) {
            String lowerUrl = normalized.toLowerCase(Locale.ROOT);
            return lowerUrl.contains("portal-a.example/agreement/icivetnew")
                    || lowerUrl.contains("portal-a.example/privacy/icivetnew")
                    || lowerUrl.contains("portal-b.example/agreement/icivetnew")
                    || lowerUrl.contains("portal-b.example/privacy/icivetnew");
        }
    }

    /**
     * Builds a script that raises the button-click event with the given url and title; null values
     * become empty strings.
     */
    public static String buildButtonClickScript(String url, String title) {
        JsonObject detail = new JsonObject();
        detail.addProperty("url", StringUtils.defaultString(url));
        detail.addProperty("title", StringUtils.defaultString(title));
        return buildDispatchScript(BUTTON_EVENT, detail);
    }

    /**
     * Builds a script that raises the menu-click event; action, url and title all default to "" on
     * null.
     */
    public static String buildMenuClickScript(String action, String url, String title) {
        JsonObject detail = new JsonObject();
        detail.addProperty("action", StringUtils.defaultString(action));
        detail.addProperty("url", StringUtils.defaultString(url));
        detail.addProperty("title", StringUtils.defaultString(title));
        return buildDispatchScript(MENU_EVENT, detail);
    }

    /**
     * Collects every value the page overlay needs into one JSON config. This includes localized
     * labels, event names, the privacy-confirm base URL, the resolved FoxGPT action URL, the
     * consent keys and the dialog text. All of these are fixed at build time, so the script must
     * be rebuilt for changed settings or newly recorded consent to reach the page.
     */
    public static String buildDomOverlayInstallScript(String entryUrl, String title) {
        JsonObject config = new JsonObject();
        config.addProperty("entryUrl", StringUtils.defaultString(entryUrl));
        config.addProperty("title", StringUtils.defaultString(title));
        config.addProperty("tooltip", i18n("foxgpt.h5.floating.tooltip", "FoxGPT"));
        config.addProperty(ACTION_FEATURE_ONE, i18n("foxgpt.h5.feature.one", "\u529f\u80fd\u4e00"));
        config.addProperty(ACTION_FEATURE_TWO, i18n("foxgpt.h5.feature.two", "\u529f\u80fd\u4e8c"));
        config.addProperty(ACTION_FOX_GPT, i18n("foxgpt.h5.menu.title", "FoxGPT"));
        config.addProperty("buttonEvent", BUTTON_EVENT);
        config.addProperty("menuEvent", MENU_EVENT);
        // The overlay appends url, title, action and source=desktop to this base URL, using '&'
        // when the base already has a '?'. That result is the target for the non-FoxGPT actions.
        config.addProperty("privacyConfirmUrl", FoxGptPrivacyConsentManager.getPrivacyConfirmBaseUrl());
        // An empty value means the plugin has no action URI; the script then removes any existing
        // overlay root and installs nothing.
        config.addProperty("foxGptActionUrl", resolveFoxGptTargetUrl(ACTION_FOX_GPT, ""));
        // The overlay compares these keys case-insensitively against a canonical form of
        // location.href, so stored keys only match when they use that same form.
        config.add("privacyConsentKeys", buildPrivacyConsentKeys());
        addPrivacyAgreementTextConfig(config);
        // The template goes through String.formatted, so any literal percent sign in it must be
        // written as %% (as in width:100%%). The script retries every 300 ms until document.body
        // exists. It skips non-http pages and preview pages, and removes its root on the assistant
        // host. If a root marked data-privacy-agreement='1' already exists, it does nothing, which
        // makes repeated injection harmless. It honors window.__believeFoxGptFloatingVisible when
        // that flag is exactly true or false.
        return """
                (function(){try{
                  var cfg=%s;
                  function install(){
                    try{
                      if(!document||!document.body){setTimeout(install,300);return;}
                      var visibleUrl=String(location.href||cfg.entryUrl||'');
                      var lower=visibleUrl.toLowerCase();
                      if(!/^https?:/i.test(visibleUrl)){return;}
                      var existingRoot=document.getElementById('civet-foxgpt-h5-plugin-root');
                      var host='';
                      try{host=String(location.hostname||'').toLowerCase();}catch(e0){host='';}
                      if(!String(cfg.foxGptActionUrl||'')){
                        if(existingRoot&&existingRoot.parentNode){existingRoot.parentNode.removeChild(existingRoot);}
                        return;
                      }
                      if(host==='assistant.example'||host.endsWith('.assistant.example')||lower.indexOf('//assistant.example/')>=0||lower.indexOf('//assistant.example?')>=0||lower.indexOf('//assistant.example#')>=0){
                        if(existingRoot&&existingRoot.parentNode){existingRoot.parentNode.removeChild(existingRoot);}
                        return;
                      }
                      if(lower.indexOf('/preview/onlinepreview')>=0||lower.indexOf('ceodoc')>=0){return;}
                      if(existingRoot&&existingRoot.getAttribute('data-privacy-agreement')==='1'){return;}
                      if(existingRoot&&existingRoot.parentNode){existingRoot.parentNode.removeChild(existingRoot);}
                      var root=document.createElement('div');
                      root.id='civet-foxgpt-h5-plugin-root';
                      root.setAttribute('data-privacy-agreement','1');
                      root.style.cssText='position:fixed;right:24px;bottom:66px;width:56px;height:56px;z-index:2147483647;font-family:-apple-system,BlinkMacSystemFont,Segoe UI,sans-serif;user-select:none;';
                      if(window.__believeFoxGptFloatingVisible===false){root.style.display='none';}
                      if(window.__believeFoxGptFloatingVisible===true){root.style.display='block';}
                      var menu=document.createElement('div');
                      menu.style.cssText='display:none;position:absolute;right:0;bottom:64px;min-width:148px;padding:8px;background:rgba(18,22,33,.96);border:1px solid rgba(255,255,255,.18);border-radius:12px;box-shadow:0 12px 32px rgba(0,0,0,.28);';
                      var button=document.createElement('button');
                      button.type='button';
                      button.textContent='AI';
                      button.title=cfg.tooltip||'FoxGPT';
                      button.style.cssText='width:56px;height:56px;border:0;border-radius:999px;background:#4D59E8;color:#fff;font-size:15px;font-weight:700;box-shadow:0 8px 22px rgba(0,0,0,.32);cursor:pointer;outline:none;';
                      function dispatch(name,detail){
                        try{
                          detail=detail||{};
                          detail.url=String(location.href||cfg.entryUrl||'');
                          detail.title=String(document.title||cfg.title||'');
                          if(window.CustomEvent){
                            window.dispatchEvent(new CustomEvent(name,{detail:detail}));
                          }else{
                            var evt=document.createEvent('CustomEvent');
                            evt.initCustomEvent(name,false,false,detail);
                            window.dispatchEvent(evt);
                          }
                        }catch(e){
                          if(window.console&&typeof window.console.warn==='function'){window.console.warn('[FOXGPT_H5] host_event_dispatch_failed');}
                        }
                      }
                      function buildPrivacyConfirmUrl(action){
                        var base=String(cfg.privacyConfirmUrl||'');
                        if(!base){return '';}
                        var sep=base.indexOf('?')>=0?'&':'?';
                        return base+sep
                          +'url='+encodeURIComponent(String(location.href||cfg.entryUrl||''))
                          +'&title='+encodeURIComponent(String(document.title||cfg.title||''))
                          +'&action='+encodeURIComponent(String(action||''))
                          +'&source=desktop';
                      }
                      function resolveTargetUrl(action){
                        if(String(action||'')==='foxGpt'){
                          return String(cfg.foxGptActionUrl||'');
                        }
                        return buildPrivacyConfirmUrl(action);
                      }
                      function normalizePrivacyConsentKey(raw){
                        var value=String(raw||'').trim();
                        if(!value){return '';}
                        function canonicalize(candidate){
                          try{
                            var parsed=new URL(candidate);
                            var protocol=String(parsed.protocol||'').toLowerCase();
                            if(protocol!=='http:'&&protocol!=='https:'){return '';}
                            var host=String(parsed.hostname||'').toLowerCase();
                            if(!host){return '';}
                            var port=parsed.port?(':'+String(parsed.port)):'';
                            var path=String(parsed.pathname||'');
                            if(path==='/'){path='';}
                            return protocol+'//'+host+port+path;
                          }catch(e){return '';}
                        }
                        var canonical=canonicalize(value);
                        if(canonical){return canonical;}
                        canonical=canonicalize('https://'+value);
                        if(canonical){return canonical;}
                        try{
                          var parsed=new URL(value, value.indexOf('://')>0?undefined:'https://placeholder.invalid');
                          var host=String(parsed.hostname||'').toLowerCase();
                          if(host&&host!=='placeholder.invalid'){return host;}
                        }catch(e0){/* optional compatibility path; defaults remain unchanged */}
                        try{
                          var withScheme=new URL('https://'+value);
                          if(withScheme.hostname){return String(withScheme.hostname||'').toLowerCase();}
                        }catch(e1){/* optional compatibility path; defaults remain unchanged */}
                        var slash=value.indexOf('/');
                        if(slash>=0){value=value.substring(0,slash);}
                        var question=value.indexOf('?');
                        if(question>=0){value=value.substring(0,question);}
                        return value.toLowerCase();
                      }
                      function hasPrivacyConsent(){
                        var key=normalizePrivacyConsentKey(String(location.href||cfg.entryUrl||'')).toLowerCase();
                        var keys=Array.isArray(cfg.privacyConsentKeys)?cfg.privacyConsentKeys:[];
                        for(var i=0;i<keys.length;i+=1){
                          if(String(keys[i]||'').toLowerCase()===key){return true;}
                        }
                        return false;
                      }
                      function updatePrivacyConsentRecord(action){
                        var payload={
                          url:String(location.href||cfg.entryUrl||''),
                          title:String(document.title||cfg.title||''),
                          action:String(action||'')
                        };
                        try{
                          var bridge=window.BelieveNativeBridge||window.__believeDesktopBridge;
                          if(bridge&&typeof bridge.invoke==='function'){
                            var result=bridge.invoke('foxgpt.updatePrivacyConsentRecord',payload);
                            if(result&&typeof result.catch==='function'){
                              result.catch(function(err){
                                try{console.log('[FOXGPT_PRIVACY_CONFIRM] record_failed', err&&err.code);}catch(e){/* optional compatibility path; defaults remain unchanged */}
                              });
                            }
                          }
                        }catch(e){/* optional compatibility path; defaults remain unchanged */}
                      }
                      function openFoxGptPanel(target,action){
                        var payload={
                          url:String(target||''),
                          targetUrl:String(target||''),
                          source:'floating-'+String(action||'foxGpt')
                        };
                        try{
                          var bridge=window.BelieveNativeBridge||window.__believeDesktopBridge;
                          if(bridge&&typeof bridge.invoke==='function'){
                            var result=bridge.invoke('foxgpt.openPanel',payload);
                            if(result&&typeof result.catch==='function'){
                              result.catch(function(err){
                                try{console.log('[FOXGPT_H5_PANEL] open_failed', err&&err.code);}catch(e){/* optional compatibility path; defaults remain unchanged */}
                              });
                            }
                            return true;
                          }
                        }catch(e){try{console.log('[FOXGPT_H5_PANEL] open_failed', e&&e.message);}catch(ignore){/* optional compatibility path; defaults remain unchanged */}}
                        return false;
                      }
                      function openTargetUrl(action,target){
                        if(String(action||'')==='foxGpt'&&target){
                          if(openFoxGptPanel(target,action)){return;}
                          try{console.log('[FOXGPT_H5_PANEL] bridge_unavailable', action);}catch(e){/* optional compatibility path; defaults remain unchanged */}
                          return;
                        }
                        if(target){location.href=target;}
                      }
                      function afterPrivacyAgreementDismissed(callback){
                        if(typeof callback!=='function'){return;}
                        if(typeof requestAnimationFrame==='function'){
                          requestAnimationFrame(function(){requestAnimationFrame(callback);});
                          return;
                        }
                        setTimeout(callback,220);
                      }
                      function showPrivacyAgreement(action,target){
                        try{
                          var old=document.getElementById('civet-foxgpt-privacy-agreement');
                          if(old&&old.parentNode){old.parentNode.removeChild(old);}
                          var backdrop=document.createElement('div');
                          backdrop.id='civet-foxgpt-privacy-agreement';
                          backdrop.style.cssText='position:fixed;left:0;right:0;top:0;bottom:0;z-index:2147483647;background:rgba(31,41,55,.62);display:flex;align-items:center;justify-content:center;padding:24px;font-family:-apple-system,BlinkMacSystemFont,Segoe UI,sans-serif;';
                          var dialog=document.createElement('div');
                          dialog.style.cssText='width:312px;max-width:calc(100vw - 48px);background:#fff;border-radius:8px;box-shadow:0 14px 34px rgba(0,0,0,.28);padding:28px 16px 18px;box-sizing:border-box;color:#1f2937;';
                          var icon=document.createElement('div');
                          icon.textContent=':) \u2713';
                          icon.style.cssText='width:54px;height:54px;border-radius:999px;background:#6673ff;color:#fff;margin:0 auto 12px;display:flex;align-items:center;justify-content:center;font-size:16px;font-weight:700;';
                          var title=document.createElement('div');
                          title.textContent=cfg.privacyAgreementTitle||'';
                          title.style.cssText='text-align:center;color:#4d59e8;font-size:18px;font-weight:700;margin-bottom:18px;';
                          var message=document.createElement('div');
                          message.textContent=cfg.privacyAgreementMessage||'';
                          message.style.cssText='background:#eef2ff;border-radius:6px;padding:14px 13px;color:#1f2937;font-size:13px;line-height:1.45;white-space:pre-wrap;margin-bottom:20px;';
                          var actions=document.createElement('div');
                          actions.style.cssText='display:flex;gap:10px;';
                          var disagree=document.createElement('button');
                          disagree.type='button';
                          disagree.textContent=cfg.privacyAgreementDisagree||'';
                          disagree.style.cssText='flex:1;height:48px;border:0;border-radius:6px;background:#f1f3ff;color:#4d59e8;font-size:15px;cursor:pointer;';
                          var agree=document.createElement('button');
                          agree.type='button';
                          agree.textContent=cfg.privacyAgreementAgree||'';
                          agree.style.cssText='flex:1.9;height:48px;border:0;border-radius:6px;background:#4d59e8;color:#fff;font-size:15px;font-weight:700;cursor:pointer;';
                          disagree.onclick=function(ev){
                            ev.preventDefault();
                            if(backdrop.parentNode){backdrop.parentNode.removeChild(backdrop);}
                            try{console.log('[FOXGPT_PRIVACY_CONFIRM] declined', action);}catch(e){/* optional compatibility path; defaults remain unchanged */}
                          };
                          agree.onclick=function(ev){
                            ev.preventDefault();
                            if(backdrop.parentNode){backdrop.parentNode.removeChild(backdrop);}
                            try{console.log('[FOXGPT_PRIVACY_CONFIRM] accepted', action, target);}catch(e){/* optional compatibility path; defaults remain unchanged */}
                            updatePrivacyConsentRecord(action);
                            if(target){
                              if(String(action||'')==='foxGpt'){afterPrivacyAgreementDismissed(function(){openTargetUrl(action,target);});}else{openTargetUrl(action,target);}
                            }
                          };
                          actions.appendChild(disagree);
                          actions.appendChild(agree);
                          dialog.appendChild(icon);
                          dialog.appendChild(title);
                          dialog.appendChild(message);
                          dialog.appendChild(actions);
                          backdrop.appendChild(dialog);
                          document.body.appendChild(backdrop);
                          setTimeout(function(){try{agree.focus();}catch(e){/* optional compatibility path; defaults remain unchanged */}},0);
                        }catch(e){try{console.log('[FOXGPT_PRIVACY_CONFIRM] dialog_render_failed', e&&e.message);}catch(ignore){/* optional compatibility path; defaults remain unchanged */}}
                      }
                      function setOpen(open){
                        menu.style.display=open?'block':'none';
                        button.textContent=open?'X':'AI';
                        root.setAttribute('data-open',open?'1':'0');
                      }
                      function addItem(label,action,alsoOpen){
                        var item=document.createElement('button');
                        item.type='button';
                        item.textContent=label;
                        item.style.cssText='display:block;width:100%%;border:0;background:transparent;color:#fff;text-align:left;font-size:14px;padding:9px 10px;border-radius:8px;cursor:pointer;';
                        item.onmouseenter=function(){item.style.background='rgba(255,255,255,.12)';};
                        item.onmouseleave=function(){item.style.background='transparent';};
                        item.onclick=function(ev){
                          ev.preventDefault();
                          ev.stopPropagation();
                          var target=resolveTargetUrl(action);
                          if(hasPrivacyConsent()){
                            setOpen(false);
                            if(target){openTargetUrl(action,target);return;}
                            dispatch(cfg.menuEvent,{action:action});
                            if(alsoOpen){dispatch(cfg.buttonEvent,{});}
                            return;
                          }
                          if(target){
                            setOpen(false);
                            try{console.log('[FOXGPT_PRIVACY_CONFIRM] dialog', action, target);}catch(e){/* optional compatibility path; defaults remain unchanged */}
                            showPrivacyAgreement(action,target);
                            return;
                          }
                          dispatch(cfg.menuEvent,{action:action});
                          if(alsoOpen){dispatch(cfg.buttonEvent,{});}
                          setOpen(false);
                        };
                        menu.appendChild(item);
                      }
                      function activateFoxGpt(){
                        var action='foxGpt';
                        var target=resolveTargetUrl(action);
                        if(hasPrivacyConsent()){
                          setOpen(false);
                          if(target){openTargetUrl(action,target);return;}
                          dispatch(cfg.menuEvent,{action:action});
                          dispatch(cfg.buttonEvent,{});
                          return;
                        }
                        if(target){
                          setOpen(false);
                          try{console.log('[FOXGPT_PRIVACY_CONFIRM] dialog', action, target);}catch(e){/* optional compatibility path; defaults remain unchanged */}
                          showPrivacyAgreement(action,target);
                          return;
                        }
                        dispatch(cfg.menuEvent,{action:action});
                        dispatch(cfg.buttonEvent,{});
                        setOpen(false);
                      }
                      addItem(cfg.featureOne||'Feature 1','featureOne',false);
                      addItem(cfg.featureTwo||'Feature 2','featureTwo',false);
                      addItem(cfg.foxGpt||'FoxGPT','foxGpt',true);
                      var down=false,moved=false,suppressClick=false,startX=0,startY=0,startLeft=0,startTop=0;
                      button.addEventListener('mousedown',function(ev){
                        down=true;moved=false;startX=ev.clientX;startY=ev.clientY;
                        var rect=root.getBoundingClientRect();startLeft=rect.left;startTop=rect.top;
                        ev.preventDefault();
                      },true);
                      document.addEventListener('mousemove',function(ev){
                        if(!down){return;}
                        var dx=ev.clientX-startX,dy=ev.clientY-startY;
                        if(!moved&&Math.sqrt(dx*dx+dy*dy)<5){return;}
                        moved=true;setOpen(false);
                        var left=Math.max(0,Math.min(window.innerWidth-56,startLeft+dx));
                        var top=Math.max(0,Math.min(window.innerHeight-56,startTop+dy));
                        root.style.left=left+'px';root.style.top=top+'px';root.style.right='auto';root.style.bottom='auto';
                        ev.preventDefault();
                      },true);
                      document.addEventListener('mouseup',function(){
                        if(!down){return;}
                        down=false;
                        if(moved){suppressClick=true;setTimeout(function(){suppressClick=false;},0);}
                      },true);
                      button.addEventListener('click',function(ev){
                        ev.preventDefault();
                        ev.stopPropagation();
                        if(suppressClick){return;}
                        activateFoxGpt();
                      },true);
                      root.appendChild(menu);
                      root.appendChild(button);
                      document.body.appendChild(root);
                      try{console.log('[FOXGPT_H5_PLUGIN] dom overlay installed');}catch(e){/* optional compatibility path; defaults remain unchanged */}
                    }catch(e){/* optional compatibility path; defaults remain unchanged */}
                  }
                  install();
                }catch(e){/* optional compatibility path; defaults remain unchanged */}})();
                """.formatted(config.toString());
    }

    /**
     * Builds a fixed 56-pixel button; the background radius of 28, half the size, makes it round.
     * Its action fires the FoxGPT action unless the press turned into a drag. The dragging flag is
     * cleared only on the next press.
     */
    private Button createButton() {
        Button created = new Button();
        created.setMinSize(BUTTON_SIZE, BUTTON_SIZE);
        created.setPrefSize(BUTTON_SIZE, BUTTON_SIZE);
        created.setMaxSize(BUTTON_SIZE, BUTTON_SIZE);
        created.setFocusTraversable(false);
        // The tooltip falls back to "FoxGPT" when the localization key is missing or lookup fails.
        created.setTooltip(new Tooltip(i18n("foxgpt.h5.floating.tooltip", "FoxGPT")));
        created.setStyle("-fx-background-color: #4D59E8;"
                + "-fx-background-radius: 28;"
                + "-fx-border-radius: 28;"
                + "-fx-padding: 14;"
                + "-fx-cursor: hand;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.26), 12, 0.2, 0, 4);");
        created.setOnAction(event -> {
            if (!dragging) {
                activateFoxGptAction();
            }
        });
        created.setGraphic(createAiStarIcon(24));
        return created;
    }

    /**
     * Three entries: both feature actions, plus a FoxGPT entry that also raises the button event.
     * The onHidden handler keeps menuShowing and the icon correct when the menu closes by itself,
     * for example on an outside click.
     */
    private void configureMenu() {
        menu.getItems().setAll(
                createMenuItem(i18n("foxgpt.h5.feature.one", "\u529f\u80fd\u4e00"), ACTION_FEATURE_ONE, false),
                createMenuItem(i18n("foxgpt.h5.feature.two", "\u529f\u80fd\u4e8c"), ACTION_FEATURE_TWO, false),
                createMenuItem(i18n("foxgpt.h5.menu.title", "FoxGPT"), ACTION_FOX_GPT, true)
        );
        menu.setOnHidden(event -> {
            menuShowing = false;
            updateIcon();
        });
    }

    /**
     * Each item gets its own icon node, because a JavaFX Node can belong to only one parent at a
     * time.
     */
    private MenuItem createMenuItem(String text, String action, boolean alsoOpenFoxGpt) {
        MenuItem item = new MenuItem(text);
        item.setGraphic(createAiStarIcon(14));
        item.setOnAction(event -> executeMenuAction(action, alsoOpenFoxGpt));
        return item;
    }

    /**
     * Ignores clicks while disabled or hidden, then runs the FoxGPT menu action with the button
     * event as well.
     */
    private void activateFoxGptAction() {
        if (!enabled || !button.isVisible()) {
            return;
        }
        executeMenuAction(ACTION_FOX_GPT, true);
    }

    /**
     * Events are dispatched only when ensurePrivacyConsent returns true, which requires stored
     * consent and a blank target URL. Every other outcome ends in the dialog, a navigation, or
     * nothing.
     */
    private void executeMenuAction(String action, boolean alsoOpenFoxGpt) {
        if (!ensurePrivacyConsent(action)) {
            return;
        }
        dispatchMenuClick(action);
        if (alsoOpenFoxGpt) {
            dispatchButtonClick();
        }
    }

    /**
     * Trace for FoxGPT: the target is the plugin action URI. If it is blank, the call stops and
     * returns false. With consent, it navigates and returns false; without consent, it shows the
     * dialog. For the feature actions, the target is the privacy-confirm URL. With consent and a
     * non-blank URL the page navigates there; with consent and a blank URL true is returned and
     * events are dispatched.
     */
    private boolean ensurePrivacyConsent(String action) {
        String url = currentUrl();
        // The confirm URL is built even for FoxGPT, where resolveFoxGptTargetUrl ignores it.
        String confirmUrl = FoxGptPrivacyConsentManager.buildPrivacyConfirmUrl(url, currentTitle(), action);
        String targetUrl = resolveFoxGptTargetUrl(action, confirmUrl);
        if (ACTION_FOX_GPT.equals(action) && StringUtils.isBlank(targetUrl)) {
            log.info("[FOXGPT_H5_PLUGIN] skip action={} reason=permission_disabled url={}",
                    action, safeLogUrl(url));
            return false;
        }
        // Consent is looked up by the current page URL, so it is per page key rather than global.
        if (FoxGptPrivacyConsentManager.hasConsent(url)) {
            if (StringUtils.isNotBlank(targetUrl)) {
                navigateToFoxGptTarget(action, url, targetUrl);
                return false;
            }
            return true;
        }
        showPrivacyAgreementOverlay(action, url, targetUrl);
        return false;
    }

    /**
     * Rebuilds the dialog on every call. It closes the menu and replaces any earlier overlay, so
     * only one dialog is ever attached. The backdrop stretches to the parent's full size, and
     * picking on its bounds blocks clicks from reaching the page underneath.
     */
    private void showPrivacyAgreementOverlay(String action, String url, String targetUrl) {
        dismissMenu();
        removePrivacyAgreementOverlay();

        StackPane backdrop = new StackPane();
        backdrop.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        backdrop.setPickOnBounds(true);
        backdrop.setStyle("-fx-background-color: rgba(31, 41, 55, 0.62);");

        VBox dialog = new VBox(14);
        dialog.setAlignment(Pos.CENTER);
        dialog.setMaxWidth(312);
        dialog.setPadding(new Insets(28, 16, 18, 16));
        dialog.setStyle("-fx-background-color: white;"
                + "-fx-background-radius: 8;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.28), 34, 0.18, 0, 14);");

        // The escaped literal is only the fallback shown when the localization key is missing; the
        // page overlay uses the same key and fallback through addPrivacyAgreementTextConfig.
        Label title = new Label(i18n("foxgpt.privacy.agreement.dialog.title", "\u7528\u6236\u96b1\u79c1\u8207\u6578\u64da\u8655\u7406\u78ba\u8a8d"));
        title.setWrapText(true);
        title.setAlignment(Pos.CENTER);
        title.setMaxWidth(Double.MAX_VALUE);
        title.setStyle("-fx-text-fill: #4D59E8; -fx-font-size: 18px; -fx-font-weight: 700;");

        // strip() removes the trailing newline of the last fallback line, so the wrapped label
        // ends without an empty row.
        Label message = new Label(i18n("foxgpt.privacy.agreement.dialog.message",
                ("\u70ba\u4e86\u63d0\u4f9b\u7db2\u9801\u6458\u8981\u8207\u5c0d\u8a71\u5206\u6790\u670d\u52d9\uff0cFoxGPT\n"
                        + "\u5c07\u8b80\u53d6\u4e26\u8655\u7406\u6b64\u9801\u9762\u8cc7\u8a0a\uff1a\n"
                        + "\u2022 \u5373\u6642\u8655\u7406\uff1a\u6578\u64da\u50c5\u7528\u65bc\u7576\u6b21\u5c0d\u8a71\u751f\u6210\uff0c\u4e0d\u53e6\u4f5c\u4ed6\u7528\u3002\n"
                        + "\u2022 \u5b89\u5168\u5408\u898f\uff1a\u8655\u7406\u6d41\u7a0b\u56b4\u683c\u9075\u5b88\u96c6\u5718\u8cc7\u5b89\u898f\u7bc4\uff0c\u78ba\u4fdd\u8cc7\u8a0a\u4e0d\u5916\u6d29\u3002\n"
                        + "\u2022 \u96b1\u79c1\u4fdd\u8b77\uff1a\u7db2\u9801\u5167\u5bb9\u4e0d\u6703\u88ab\u7528\u65bc\u6a21\u578b\u8a13\u7df4\u3002\n").strip()));
        message.setWrapText(true);
        message.setMaxWidth(Double.MAX_VALUE);
        message.setPadding(new Insets(14, 13, 14, 13));
        message.setStyle("-fx-background-color: #EEF2FF;"
                + "-fx-background-radius: 6;"
                + "-fx-text-fill: #1F2937;"
                + "-fx-font-size: 13px;"
                + "-fx-line-spacing: 2px;");

        Button disagreeButton = new Button(i18n("foxgpt.privacy.agreement.dialog.disagree", "\u4e0d\u540c\u610f"));
        disagreeButton.setMaxWidth(Double.MAX_VALUE);
        disagreeButton.setPrefHeight(48);
        disagreeButton.setStyle("-fx-background-color: #F1F3FF;"
                + "-fx-background-radius: 6;"
                + "-fx-text-fill: #4D59E8;"
                + "-fx-font-size: 15px;");
        // Declining only removes the dialog and records nothing, so the next click shows the
        // dialog again.
        disagreeButton.setOnAction(event -> {
            removePrivacyAgreementOverlay();
            log.info("[FOXGPT_PRIVACY_CONFIRM] declined action={} url={} targetUrl={}",
                    StringUtils.defaultString(action), safeLogUrl(url), safeLogUrl(targetUrl));
        });

        Button agreeButton = new Button(i18n("foxgpt.privacy.agreement.dialog.agree", "\u63a5\u53d7\u4e26\u958b\u59cb"));
        agreeButton.setMaxWidth(Double.MAX_VALUE);
        agreeButton.setPrefHeight(48);
        agreeButton.setStyle("-fx-background-color: #4D59E8;"
                + "-fx-background-radius: 6;"
                + "-fx-text-fill: white;"
                + "-fx-font-size: 15px;"
                + "-fx-font-weight: 700;");
        // The dialog is removed before consent is recorded and the page navigates. A recording
        // failure is only logged by recordPrivacyConsent, so navigation still happens.
        agreeButton.setOnAction(event -> {
            removePrivacyAgreementOverlay();
            recordPrivacyConsent(action, url);
            if (ACTION_FOX_GPT.equals(action)) {
                // 延後開啟 FoxGPT 面板，讓遮罩移除後先完成重繪
                runAfterPrivacyOverlayDismissed(() -> navigateToFoxGptTarget(action, url, targetUrl));
            } else {
                navigateToFoxGptTarget(action, url, targetUrl);
            }
        });

        // Both buttons grow horizontally; their preferred widths of 96 and 174 set the
        // proportions, close to the page dialog's 1 : 1.9 flex ratio.
        HBox actions = new HBox(10, disagreeButton, agreeButton);
        actions.setAlignment(Pos.CENTER);
        HBox.setHgrow(disagreeButton, Priority.ALWAYS);
        HBox.setHgrow(agreeButton, Priority.ALWAYS);
        disagreeButton.setPrefWidth(96);
        agreeButton.setPrefWidth(174);

        dialog.getChildren().addAll(createPrivacyAgreementIcon(), title, message, actions);
        backdrop.getChildren().add(dialog);
        privacyAgreementOverlay = backdrop;
        // Added after the button, so the backdrop sits above it in the StackPane's z-order.
        parent.getChildren().add(backdrop);
        StackPane.setAlignment(backdrop, Pos.CENTER);
        agreeButton.requestFocus();
        log.info("[FOXGPT_PRIVACY_CONFIRM] dialog action={} url={} targetUrl={}",
                StringUtils.defaultString(action), safeLogUrl(url), safeLogUrl(targetUrl));
    }

    /**
     * Safe to call repeatedly: it returns at once when no dialog is attached, and it clears the
     * field so that later calls do the same.
     */
    private void removePrivacyAgreementOverlay() {
        if (privacyAgreementOverlay == null) {
            return;
        }
        parent.getChildren().remove(privacyAgreementOverlay);
        privacyAgreementOverlay = null;
    }

    /**
     * Runs the action once, after PRIVACY_OVERLAY_REPAINT_DELAY, through a PauseTransition; the
     * action therefore runs on the FX thread. A null action is ignored.
     */
    static void runAfterPrivacyOverlayDismissed(Runnable action) {
        if (action == null) {
            return;
        }
        PauseTransition repaintDelay = new PauseTransition(PRIVACY_OVERLAY_REPAINT_DELAY);
        repaintDelay.setOnFinished(event -> action.run());
        repaintDelay.play();
    }

    /**
     * The gate is checked again here because it can change between showing the dialog and the
     * delayed run. FoxGPT captures a screenshot before opening the panel and treats only a
     * "opened" value of Boolean.TRUE as success. Other actions point the page at the target
     * through the script executor. Any exception is logged and not rethrown.
     */
    private void navigateToFoxGptTarget(String action, String url, String targetUrl) {
        if (!AiFeatureGate.isEnabled()) {
            log.info("[FOXGPT_H5_PLUGIN] navigation blocked reason=ai_feature_disabled action={}",
                    StringUtils.defaultString(action));
            return;
        }
        try {
            if (ACTION_FOX_GPT.equals(action)) {
                boolean screenshotCaptured = FoxGptScreenshotTempNativeService.captureForFoxGptClick(currentBrowserId());
                // The source tag has the form "floating:" plus the action, e.g. "floating:foxGpt".
                Map<String, Object> panelResult = FoxGptH5Panel.open(targetUrl, "floating:" + action);
                boolean opened = Boolean.TRUE.equals(panelResult.get("opened"));
                log.info("[FOXGPT_PRIVACY_CONFIRM] accepted action={} url={} targetUrl={} mode=panel screenshotCaptured={} opened={}",
                        StringUtils.defaultString(action), safeLogUrl(url), safeLogUrl(targetUrl),
                        screenshotCaptured, opened);
                if (!opened) {
                    log.warn("[FOXGPT_H5_PANEL] open failed action={} url={} targetUrl={} reason={}",
                            StringUtils.defaultString(action), safeLogUrl(url), safeLogUrl(targetUrl),
                            panelResult.get("reason"));
                }
                return;
            }
            scriptExecutor.accept(buildNavigateScript(targetUrl));
            log.info("[FOXGPT_PRIVACY_CONFIRM] accepted action={} url={} targetUrl={}",
                    StringUtils.defaultString(action), safeLogUrl(url), safeLogUrl(targetUrl));
        } catch (Exception ex) {
            log.warn("[FOXGPT_PRIVACY_CONFIRM] navigate failed action={} url={} targetUrl={}",
                    StringUtils.defaultString(action), safeLogUrl(url), safeLogUrl(targetUrl), ex);
        }
    }

    /**
     * Reads the action URI configured for the plugin function code from the given list.
     */
    static String resolveFoxGptPluginActionUri(JsonArray functions) {
        return AppFunctionConfigUtil.resolveActionUri(functions, FOXGPT_PLUGIN_FUNCTION_CODE);
    }

    /**
     * Only FoxGPT consults the session; other actions get their fallback back, with null turned
     * into "". For FoxGPT the fallback is ignored: a blank or failed lookup yields "", which
     * callers treat as the plugin being disabled.
     */
    private static String resolveFoxGptTargetUrl(String action, String fallbackUrl) {
        if (!ACTION_FOX_GPT.equals(action)) {
            return StringUtils.defaultString(fallbackUrl);
        }
        try {
            SessionManager session = BelieveManager.getSessionManager();
            JsonArray functions = session == null ? null : session.getAppFunctionList();
            String resolved = resolveFoxGptPluginActionUri(functions);
            if (StringUtils.isNotBlank(resolved)) {
                logFoxGptTargetUrl("appFunction", resolved);
                return resolved;
            }
        } catch (Exception ex) {
            log.debug("[FOXGPT_H5_PLUGIN] appFunction actionURI cache lookup failed", ex);
        }
        logFoxGptTargetUrl("disabled", "");
        return "";
    }

    /**
     * Same resolution for FoxGPT, using a list supplied by the caller instead of reading the
     * session.
     */
    static String resolveFoxGptTargetUrl(JsonArray functions) {
        String resolved = resolveFoxGptPluginActionUri(functions);
        if (StringUtils.isNotBlank(resolved)) {
            logFoxGptTargetUrl("appFunction", resolved);
            return resolved;
        }
        logFoxGptTargetUrl("disabled", "");
        return "";
    }

    /**
     * Logs only when the source|url pair differs from the last pair logged. For example, the
     * sequence A, A, B, A logs three times: A, B, then A again.
     */
    private static void logFoxGptTargetUrl(String source, String targetUrl) {
        String key = StringUtils.defaultString(source) + "|" + StringUtils.defaultString(targetUrl);
        if (StringUtils.equals(key, lastLoggedFoxGptTargetKey)) {
            return;
        }
        lastLoggedFoxGptTargetKey = key;
        // The URL is logged through safeFoxGptActionUriForLog, so query values other than the
        // allowed ones are redacted.
        log.info("[FOXGPT_H5_PLUGIN] actionURI resolved source={} functionCode={} targetUrl={}",
                StringUtils.defaultString(source), FOXGPT_PLUGIN_FUNCTION_CODE, safeFoxGptActionUriForLog(targetUrl));
    }

    /**
     * Returns null when there is no session or the lookup throws. The plugin check then receives
     * null instead of failing.
     */
    private static JsonArray currentAppFunctionList() {
        try {
            SessionManager session = BelieveManager.getSessionManager();
            return session == null ? null : session.getAppFunctionList();
        } catch (RuntimeException ex) {
            log.debug("[FOXGPT_H5_PLUGIN] appFunction cache unavailable", ex);
            return null;
        }
    }

    /**
     * Stores consent for the page URL together with its title. Failures are logged, not thrown, so
     * the caller's navigation continues.
     */
    private void recordPrivacyConsent(String action, String url) {
        try {
            FoxGptPrivacyConsentManager.addConsentUrl(currentTitle(), url);
            log.info("[FOXGPT_PRIVACY_CONSENT] accepted action={} consentKey={} url={}",
                    StringUtils.defaultString(action),
                    FoxGptPrivacyConsentManager.normalizeConsentKey(url),
                    safeLogUrl(url));
        } catch (Exception ex) {
            log.warn("[FOXGPT_PRIVACY_CONSENT] record failed action={} url={}",
                    StringUtils.defaultString(action), safeLogUrl(url), ex);
        }
    }

    /**
     * Gson writes the URL as a JSON string literal, so quotes and backslashes in it cannot end the
     * script's string early. A blank URL produces a script that does nothing.
     */
    static String buildNavigateScript(String targetUrl) {
        JsonObject config = new JsonObject();
        config.addProperty("url", StringUtils.defaultString(targetUrl));
        return "(function(){try{var cfg=" + config
                + ";if(cfg.url){window.location.href=cfg.url;}}catch(e){/* optional compatibility path; defaults remain unchanged */}})();";
    }

    /**
     * Uses the same keys and fallback texts as the native dialog, so both dialogs show identical
     * wording.
     */
    private static void addPrivacyAgreementTextConfig(JsonObject config) {
        config.addProperty("privacyAgreementTitle", i18n("foxgpt.privacy.agreement.dialog.title", "\u7528\u6236\u96b1\u79c1\u8207\u6578\u64da\u8655\u7406\u78ba\u8a8d"));
        config.addProperty("privacyAgreementMessage", i18n("foxgpt.privacy.agreement.dialog.message",
                ("\u70ba\u4e86\u63d0\u4f9b\u7db2\u9801\u6458\u8981\u8207\u5c0d\u8a71\u5206\u6790\u670d\u52d9\uff0cFoxGPT\n"
                        + "\u5c07\u8b80\u53d6\u4e26\u8655\u7406\u6b64\u9801\u9762\u8cc7\u8a0a\uff1a\n"
                        + "\u2022 \u5373\u6642\u8655\u7406\uff1a\u6578\u64da\u50c5\u7528\u65bc\u7576\u6b21\u5c0d\u8a71\u751f\u6210\uff0c\u4e0d\u53e6\u4f5c\u4ed6\u7528\u3002\n"
                        + "\u2022 \u5b89\u5168\u5408\u898f\uff1a\u8655\u7406\u6d41\u7a0b\u56b4\u683c\u9075\u5b88\u96c6\u5718\u8cc7\u5b89\u898f\u7bc4\uff0c\u78ba\u4fdd\u8cc7\u8a0a\u4e0d\u5916\u6d29\u3002\n"
                        + "\u2022 \u96b1\u79c1\u4fdd\u8b77\uff1a\u7db2\u9801\u5167\u5bb9\u4e0d\u6703\u88ab\u7528\u65bc\u6a21\u578b\u8a13\u7df4\u3002\n").strip()));
        config.addProperty("privacyAgreementDisagree", i18n("foxgpt.privacy.agreement.dialog.disagree", "\u4e0d\u540c\u610f"));
        config.addProperty("privacyAgreementAgree", i18n("foxgpt.privacy.agreement.dialog.agree", "\u63a5\u53d7\u4e26\u958b\u59cb"));
    }

    /**
     * Takes a copy of the stored keys at build time, without blank ones, for the overlay's consent
     * check.
     */
    private static JsonArray buildPrivacyConsentKeys() {
        JsonArray keys = new JsonArray();
        for (String key : FoxGptPrivacyConsentManager.getConsentKeys()) {
            if (StringUtils.isNotBlank(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * A 54-pixel icon: a circle of radius 23 (46 px wide) with a text face centered inside, and a
     * 20-pixel badge with a white ring and a check mark pinned to the bottom-right corner.
     */
    private static Node createPrivacyAgreementIcon() {
        StackPane wrapper = new StackPane();
        wrapper.setPrefSize(54, 54);
        wrapper.setMaxSize(54, 54);
        Circle main = new Circle(23, Color.web("#6673FF"));
        Label face = new Label(":)");
        face.setStyle("-fx-text-fill: white; -fx-font-size: 18px; -fx-font-weight: 700;");
        StackPane mainIcon = new StackPane(main, face);
        Circle badgeCircle = new Circle(9, Color.web("#6673FF"));
        badgeCircle.setStroke(Color.WHITE);
        badgeCircle.setStrokeWidth(2);
        Label check = new Label("\u2713");
        check.setStyle("-fx-text-fill: white; -fx-font-size: 11px; -fx-font-weight: 700;");
        StackPane badge = new StackPane(badgeCircle, check);
        badge.setPrefSize(20, 20);
        badge.setMaxSize(20, 20);
        wrapper.getChildren().addAll(mainIcon, badge);
        StackPane.setAlignment(mainIcon, Pos.CENTER);
        StackPane.setAlignment(badge, Pos.BOTTOM_RIGHT);
        return wrapper;
    }

    /**
     * The press records the snapshot and clears dragging. A drag starts only after moving
     * TOUCH_SLOP pixels. For example, a press at (100,100) dragged to (103,103) gives hypot ≈ 4.24
     * and is ignored; dragged to (104,104) it gives ≈ 5.66, so dragging begins with an offset of
     * (4,4). The release is consumed only after a real drag.
     */
    private void installDragHandlers() {
        button.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            downSceneX = event.getSceneX();
            downSceneY = event.getSceneY();
            downTranslateX = button.getTranslateX();
            downTranslateY = button.getTranslateY();
            dragging = false;
            event.consume();
        });
        button.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            double deltaX = event.getSceneX() - downSceneX;
            double deltaY = event.getSceneY() - downSceneY;
            if (!dragging && Math.hypot(deltaX, deltaY) < TOUCH_SLOP) {
                event.consume();
                return;
            }
            dragging = true;
            // Dragging closes the menu so it does not stay anchored to the button's old position.
            dismissMenu();
            moveButton(downTranslateX + deltaX, downTranslateY + deltaY);
            event.consume();
        });
        button.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if (dragging) {
                event.consume();
            }
        });
    }

    /**
     * Translation is measured from the laid-out resting position. For a 800×600 parent, baseX =
     * 800−24−56 = 720 and baseY = 600−66−56 = 478. A requested translation of (−800, 0) gives x =
     * −80, which is clamped to 0, so translateX becomes −720 and the button sits at the left edge.
     */
    private void moveButton(double targetTranslateX, double targetTranslateY) {
        Bounds bounds = parent.getLayoutBounds();
        // Before the parent has a size there is nothing to clamp against, so the raw translation
        // is applied.
        if (bounds == null || bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
            button.setTranslateX(targetTranslateX);
            button.setTranslateY(targetTranslateY);
            return;
        }

        double baseX = bounds.getWidth() - EDGE_MARGIN - BUTTON_SIZE;
        double baseY = bounds.getHeight() - BOTTOM_MARGIN - BUTTON_SIZE;
        double targetX = baseX + targetTranslateX;
        double targetY = baseY + targetTranslateY;
        // Math.max(0, …) keeps the upper bound non-negative when the parent is narrower than the
        // button; clamp then pins the button to 0.
        double clampedX = clamp(targetX, 0, Math.max(0, bounds.getWidth() - BUTTON_SIZE));
        double clampedY = clamp(targetY, 0, Math.max(0, bounds.getHeight() - BUTTON_SIZE));
        button.setTranslateX(clampedX - baseX);
        button.setTranslateY(clampedY - baseY);
    }

    private void toggleMenu() {
        if (!enabled || !button.isVisible()) {
            return;
        }
        if (menuShowing) {
            dismissMenu();
            return;
        }
        menuShowing = true;
        updateIcon();
        menu.show(button, Side.TOP, 0, -8);
    }

    /**
     * Resets menuShowing and the icon even when the menu is not showing, so callers can use it to
     * put the button back into its closed state.
     */
    private void dismissMenu() {
        if (menu.isShowing()) {
            menu.hide();
        }
        menuShowing = false;
        updateIcon();
    }

    /**
     * The url and title are read from the suppliers at dispatch time, so they reflect the page
     * currently shown rather than the page at install time.
     */
    private void dispatchButtonClick() {
        JsonObject detail = new JsonObject();
        detail.addProperty("url", currentUrl());
        detail.addProperty("title", currentTitle());
        dispatchEvent(BUTTON_EVENT, detail, "button");
    }

    /**
     * The log source has the form "menu:" plus the action, e.g. "menu:featureOne".
     */
    private void dispatchMenuClick(String action) {
        JsonObject detail = new JsonObject();
        detail.addProperty("action", StringUtils.defaultString(action));
        detail.addProperty("url", currentUrl());
        detail.addProperty("title", currentTitle());
        dispatchEvent(MENU_EVENT, detail, "menu:" + StringUtils.defaultString(action));
    }

    /**
     * A failure in the script executor is logged and swallowed, so one failed dispatch does not
     * stop the caller's remaining steps.
     */
    private void dispatchEvent(String eventName, JsonObject detail, String source) {
        String script = buildDispatchScript(eventName, detail);
        try {
            scriptExecutor.accept(script);
            log.info("[FOXGPT_H5_PLUGIN] dispatched source={} event={} url={}",
                    source, eventName, safeLogUrl(currentUrl()));
        } catch (Exception ex) {
            log.warn("[FOXGPT_H5_PLUGIN] dispatch failed source={} event={} url={}",
                    source, eventName, safeLogUrl(currentUrl()), ex);
        }
    }

    /**
     * Uses the CustomEvent constructor when the page has one, and otherwise the older
     * createEvent/initCustomEvent route. In both cases the event is raised on window with the JSON
     * detail. Errors inside the page are swallowed by the try.
     */
    private static String buildDispatchScript(String eventName, JsonObject detail) {
        return "(function(){try{var detail=" + detail + ";"
                + "if(window.CustomEvent){"
                + "window.dispatchEvent(new CustomEvent('" + eventName + "',{detail:detail}));"
                + "}else{"
                + "var evt=document.createEvent('CustomEvent');"
                + "evt.initCustomEvent('" + eventName + "',false,false,detail);"
                + "window.dispatchEvent(evt);"
                + "}"
                + "}catch(e){/* optional compatibility path; defaults remain unchanged */}})();";
    }

    /**
     * Visible only when the gate is on, enabled is true, and the override is absent or TRUE. For
     * example, with the gate on, enabled true and override FALSE, the button is hidden. Unmanaging
     * it removes it from the parent's layout as well as from view.
     */
    private void applyVisibility() {
        boolean visible = AiFeatureGate.isEnabled()
                && enabled
                && (visibilityOverride == null || visibilityOverride);
        if (!visible) {
            dismissMenu();
        }
        button.setVisible(visible);
        button.setManaged(visible);
    }

    /**
     * Builds a fresh icon node on each swap, because a node already placed on the button cannot be
     * reused elsewhere.
     */
    private void updateIcon() {
        button.setGraphic(menuShowing ? createCloseIcon() : createAiStarIcon(24));
    }

    /**
     * Stores the override, then applies it immediately; setEnabledByEntryUrl clears it again.
     */
    private void setVisibilityOverride(boolean visible, String source) {
        visibilityOverride = visible;
        applyVisibility();
        log.info("[FOXGPT_H5_PLUGIN] visibility override visible={} source={} entryUrl={}",
                visible, StringUtils.defaultString(source), safeLogUrl(entryUrl));
    }

    /**
     * Falls back to entryUrl when the supplier is null, throws, or returns a blank value.
     */
    private String currentUrl() {
        String current = "";
        try {
            current = currentUrlSupplier == null ? "" : currentUrlSupplier.get();
        } catch (Exception ignored) {
            // fall back to configured entry URL
        }
        return StringUtils.defaultIfBlank(current, entryUrl);
    }

    /**
     * Returns "" when the supplier is null, returns null, or throws.
     */
    private String currentTitle() {
        try {
            return StringUtils.defaultString(titleSupplier == null ? "" : titleSupplier.get());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Same defaulting as currentTitle: "" on a null supplier, a null value or an exception.
     */
    private String currentBrowserId() {
        try {
            return StringUtils.defaultString(browserIdSupplier == null ? "" : browserIdSupplier.get());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The wrapper is given the full size for layout, and the path group is scaled around its
     * center by size / 24. For example, size 14 gives a scale of about 0.583, and size 24 leaves
     * it unscaled.
     */
    private static Node createAiStarIcon(double size) {
        SVGPath main = new SVGPath();
        main.setContent(AI_STAR_MAIN_PATH);
        main.setFill(Color.WHITE);
        SVGPath small = new SVGPath();
        small.setContent(AI_STAR_SMALL_PATH);
        small.setFill(Color.WHITE);
        StackPane wrapper = new StackPane(main, small);
        wrapper.setPrefSize(size, size);
        wrapper.setMaxSize(size, size);
        double scale = size / 24.0;
        wrapper.setScaleX(scale);
        wrapper.setScaleY(scale);
        return wrapper;
    }

    private static Node createCloseIcon() {
        SVGPath close = new SVGPath();
        close.setContent(CLOSE_PATH);
        close.setFill(Color.WHITE);
        return close;
    }

    /**
     * If min exceeds max, the result is min; moveButton avoids this by keeping max non-negative.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Uses the fallback when the lookup fails, returns blank, or returns the key itself, which is
     * how a missing entry comes back.
     */
    private static String i18n(String key, String fallback) {
        try {
            String value = BelieveManager.getI18nUtil().get(key);
            if (StringUtils.isBlank(value) || StringUtils.equals(value, key)) {
                return fallback;
            }
            return value;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String safeLogUrl(String rawUrl) {
        String value = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        try {
            URI uri = URI.create(value);
            String scheme = StringUtils.defaultString(uri.getScheme());
            String host = StringUtils.defaultString(uri.getHost());
            String path = StringUtils.defaultString(uri.getRawPath());
            return StringUtils.abbreviate(scheme + "://" + host + path, 180);
        } catch (Exception ignored) {
            int queryIdx = value.indexOf('?');
            return StringUtils.abbreviate(queryIdx >= 0 ? value.substring(0, queryIdx) : value, 180);
        }
    }

    private static String safeFoxGptActionUriForLog(String rawUrl) {
        String value = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        try {
            URI uri = URI.create(value);
            String base = StringUtils.defaultString(uri.getScheme())
                    + "://"
                    + StringUtils.defaultString(uri.getHost())
                    + StringUtils.defaultString(uri.getRawPath());
            String query = uri.getRawQuery();
            if (StringUtils.isBlank(query)) {
                return StringUtils.abbreviate(base, 240);
            }
            StringBuilder safeQuery = new StringBuilder();
            String[] parts = query.split("&");
            for (String part : parts) {
                // Empty segments, such as the one between "&&", are skipped so no stray separators
                // appear in the logged query.
                if (StringUtils.isBlank(part)) {
                    continue;
                }
                int equals = part.indexOf('=');
                String key = equals >= 0 ? part.substring(0, equals) : part;
                String valuePart = equals >= 0 ? part.substring(equals + 1) : "";
                if (safeQuery.length() > 0) {
                    safeQuery.append('&');
                }
                safeQuery.append(key).append('=');
                if ("silentSignin".equals(key) || "startAgentId".equals(key)) {
                    safeQuery.append(valuePart);
                } else {
                    safeQuery.append("[redacted]");
                }
            }
            return StringUtils.abbreviate(base + "?" + safeQuery, 240);
        } catch (Exception ignored) {
            return safeLogUrl(value);
        }
    }
}
