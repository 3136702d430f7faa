/*
 * Keeps a registry of managed browser windows by id, each with flags recording whether it was
 * hidden by navigation, hidden with the main stage, or minimized with the main stage. Binding a
 * JavaFX main stage adds listeners for focus, iconified, showing, width, height and maximized
 * changes, plus a watcher on every FX window. These listeners call handler methods that hide,
 * minimize, restore, dispose or bring forward the registered windows, and the focus, relayer and
 * restore paths check the flags before acting. On macOS, windows that are not popups are hidden
 * rather than disposed, and losing main focus starts a debounced hide. Short time-stamped
 * suppression periods and 220 ms cooldowns, held in AtomicLong fields, block repeated or
 * self-triggered reactions. Binding runs on the FX application thread, and attachMainStage moves
 * it there when called from elsewhere.
 */
package com.zentaria.f914.browser.jcef.window;

import com.zentaria.f914.util.AppMenuBar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage -> managed BrowserWindow lifecycle orchestrator.
 *
 * This class bridges FX stage events and JCEF window visibility/focus behavior.
 */
public final class BrowserWindowManager {
    public static final String MAIN_STAGE_WINDOW_ID = "fx-main-stage";
    /**
     * Key looked up in a Window's properties map; a window whose value under this key is
     * Boolean.TRUE does not cause managed windows to be hidden when it comes to the foreground on
     * macOS.
     */
    public static final String TRANSIENT_FX_WINDOW_IGNORE_KEY = "believe.jcef.transientFxWindowIgnore";

    private static final Logger log = LoggerFactory.getLogger(BrowserWindowManager.class);
    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final BrowserWindowManager INSTANCE = new BrowserWindowManager();

    /**
     * Keyed by windowId. A concurrent map lets callers off the FX thread register and unregister
     * while the bulk operations below iterate over copied snapshots.
     */
    private final Map<String, ManagedWindowState> managedWindows = new ConcurrentHashMap<>();
    /**
     * Serializes bindStageOnFx, which replaces the bound stage and every listener field as one
     * unit.
     */
    private final Object fxHookLock = new Object();
    private final AtomicLong lastMainFocusRecoveryAtMs = new AtomicLong(0L);
    /**
     * Time of the last main-stage recovery; recovery inside
     * MANAGED_WINDOW_STAGE_RECOVERY_COOLDOWN_MS of it is skipped. Reset to 0 on bind and unbind so
     * the first recovery always runs.
     */
    private final AtomicLong lastManagedWindowStageRecoveryAtMs = new AtomicLong(0L);
    /**
     * Time of the last passive relayer; shared by all windows, so one relayer blocks relayers of
     * every window for the cooldown.
     */
    private final AtomicLong lastPassiveRelayerAtMs = new AtomicLong(0L);
    /**
     * Until this time, macOS user-activation events do not trigger main-stage recovery; set after
     * each passive bring, relayer or restore started here.
     */
    private final AtomicLong suppressMacManagedActivationRecoveryUntilMs = new AtomicLong(0L);
    /**
     * Until this time, macOS background-hide checks are skipped; only ever extended by
     * suppressMacMainBackgroundHide, never shortened, until unbind sets it to 0.
     */
    private final AtomicLong suppressMacMainBackgroundHideUntilMs = new AtomicLong(0L);

    /**
     * Volatile because it is read from non-FX callers and compared inside queued FX tasks to
     * detect a rebind.
     */
    private volatile Stage boundMainStage;
    /**
     * Listener instances are kept so that detachCurrentStageHooks can pass the same objects to
     * removeListener; a fresh lambda would not match.
     */
    private ChangeListener<Boolean> focusListener;
    private ChangeListener<Boolean> iconifiedListener;
    private ChangeListener<Boolean> showingListener;
    private ChangeListener<Number> widthListener;
    private ChangeListener<Number> heightListener;
    private ChangeListener<Boolean> maximizedListener;
    private ChangeListener<Boolean> fxWindowFocusListener;
    private ChangeListener<Boolean> fxWindowShowingListener;
    private ListChangeListener<Window> fxWindowListListener;
    /**
     * Created lazily on the FX thread and reused, so repeated focus losses restart one timer
     * instead of stacking several hides.
     */
    private PauseTransition macMainBackgroundHideDebounce;

    /**
     * Set by size or maximized changes and consumed by the next main-stage focus event, which then
     * brings managed windows forward once.
     */
    private volatile boolean pendingRefocusAfterResize;
    /**
     * -1 means no baseline yet; the first positive width or height is stored as the baseline
     * without counting as a resize.
     */
    private volatile double lastStageWidth = -1;
    private volatile double lastStageHeight = -1;

    private static final long MAIN_FOCUS_RECOVERY_COOLDOWN_MS = 220L;
    private static final long MANAGED_WINDOW_STAGE_RECOVERY_COOLDOWN_MS = 220L;
    private static final long PASSIVE_RELAYER_COOLDOWN_MS = 220L;
    /**
     * Length of the activation-recovery suppression after a passive bring; an activation 300 ms
     * after a relayer is ignored, one at 600 ms is not.
     */
    private static final long MAC_PASSIVE_BRING_SUPPRESS_MS = 500L;
    /**
     * Debounce between macOS main focus loss and the background-hide check.
     */
    private static final long MAC_MAIN_BACKGROUND_HIDE_DELAY_MS = 180L;
    /**
     * Background-hide grace given whenever a non-popup managed window is shown, focused or
     * relayered on macOS.
     */
    private static final long MAC_MANAGED_WINDOW_FOREGROUND_GRACE_MS = 900L;

    private BrowserWindowManager() {
    }

    public static BrowserWindowManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null stage is ignored. Off the FX thread the bind is queued, so it has not taken effect
     * yet when this method returns.
     */
    public void attachMainStage(Stage stage) {
        if (stage == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            bindStageOnFx(stage);
        } else {
            Platform.runLater(() -> bindStageOnFx(stage));
        }
    }

    /**
     * A blank id is ignored. Registering an id again replaces its state with fresh flags all set
     * to false; the replaced window is not disposed here, and the replacement is only logged as
     * replaced=true.
     */
    public void registerWindow(ManagedBrowserWindow window, String source) {
        if (window == null || StringUtils.isBlank(window.windowId())) {
            return;
        }
        ManagedWindowState prev = managedWindows.put(window.windowId(), new ManagedWindowState(window));
        log.debug(
                "[JCEF_WINDOW][CREATE] windowId={} parent={} popup={} source={} replaced={}",
                window.windowId(),
                StringUtils.defaultString(window.parentWindowId()),
                window.popupWindow(),
                StringUtils.defaultIfBlank(source, "unknown"),
                prev != null
        );
    }

    /**
     * Only drops the registry entry; the window itself is neither hidden nor disposed here. An
     * unknown id is silently ignored.
     */
    public void unregisterWindow(String windowId, String reason) {
        if (StringUtils.isBlank(windowId)) {
            return;
        }
        ManagedWindowState removed = managedWindows.remove(windowId);
        if (removed != null) {
            log.debug(
                    "[JCEF_WINDOW][DISPOSE] windowId={} reason={} popup={}",
                    windowId,
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    removed.window.popupWindow()
            );
        }
    }

    /**
     * Clears both hidden flags, so later focus, relayer and restore calls act on this window
     * again. On macOS a non-popup also starts the 900 ms background-hide grace. The id must not be
     * null, because ConcurrentHashMap.get rejects null keys.
     */
    public void onWindowShown(String windowId, String source) {
        ManagedWindowState state = managedWindows.get(windowId);
        if (state == null) {
            return;
        }
        state.hiddenByNavigation = false;
        state.hiddenByMainStage = false;
        suppressMacMainBackgroundHideForManagedWindow(state, source);
        log.debug(
                "[JCEF_WINDOW][SHOW] windowId={} source={} popup={}",
                windowId,
                StringUtils.defaultIfBlank(source, "unknown"),
                state.window.popupWindow()
        );
    }

    /**
     * Apart from logging, its only effect is asking the window to refresh its surface with the
     * source plus "_focus", for example "click" becomes "click_focus". Several other paths call it
     * after bringing a window forward.
     */
    public void onWindowFocused(String windowId, String source) {
        ManagedWindowState state = managedWindows.get(windowId);
        if (state == null) {
            return;
        }
        log.debug(
                "[JCEF_WINDOW][FOCUS] windowId={} source={} popup={}",
                windowId,
                StringUtils.defaultIfBlank(source, "unknown"),
                state.window.popupWindow()
        );
        state.window.refreshVisibleSurface(StringUtils.defaultIfBlank(source, "unknown") + "_focus");
    }

    /**
     * A blank source becomes "unknown" once here and is reused for every nested call.
     */
    public void onWindowActivatedByUser(String windowId, String source) {
        ManagedWindowState state = managedWindows.get(windowId);
        if (state == null) {
            return;
        }
        String safeSource = StringUtils.defaultIfBlank(source, "unknown");
        log.debug(
                "[JCEF_WINDOW][ACTIVATE] windowId={} source={} popup={}",
                windowId,
                safeSource,
                state.window.popupWindow()
        );
        // On macOS an activation inside the suppression period set by a recent passive bring is
        // most likely one this class caused. For example, a relayer at t=1000 sets the deadline to
        // 1500, so an activation at 1300 only refreshes the surface, while one at 1600 goes on to
        // recovery.
        if (isMacOs() && System.currentTimeMillis() < suppressMacManagedActivationRecoveryUntilMs.get()) {
            log.debug(
                    "[JCEF_WINDOW][MAIN_STAGE_RECOVER] source={} action=skip reason=mac_passive_bring_suppression",
                    safeSource);
            // Main-stage recovery is skipped, but the window surface is still refreshed.
            onWindowFocused(windowId, safeSource);
            return;
        }
        // The grace comes before recovery, so the main-stage focus change that recovery causes
        // does not start a background hide of this window.
        suppressMacMainBackgroundHideForManagedWindow(state, safeSource);
        if (shouldRecoverMainStageBehindManagedWindow(state)) {
            // Only popup windows trigger main-stage recovery.
            recoverMainStageBehindManagedWindow(state, safeSource);
        } else {
            log.debug(
                    "[JCEF_WINDOW][MAIN_STAGE_RECOVER] source={} action=skip reason=windows_baseline_foreground",
                    safeSource);
        }
        onWindowFocused(windowId, safeSource);
    }

    public void onWindowMinimized(String windowId, String source) {
        ManagedWindowState state = managedWindows.get(windowId);
        if (state == null) {
            return;
        }
        log.debug(
                "[JCEF_WINDOW][MINIMIZE] windowId={} source={} popup={}",
                windowId,
                StringUtils.defaultIfBlank(source, "unknown"),
                state.window.popupWindow()
        );
    }

    public void onWindowRestored(String windowId, String source) {
        ManagedWindowState state = managedWindows.get(windowId);
        if (state == null) {
            return;
        }
        log.debug(
                "[JCEF_WINDOW][RESTORE] windowId={} source={} popup={}",
                windowId,
                StringUtils.defaultIfBlank(source, "unknown"),
                state.window.popupWindow()
        );
    }

    /**
     * Windows flagged as hidden by navigation or by the main stage are never re-shown by a focus
     * request; only onWindowShown or the restore paths clear those flags.
     */
    public void focusWindow(String windowId, String source) {
        ManagedWindowState state = managedWindows.get(windowId);
        if (state == null || !state.window.isDisplayable()) {
            return;
        }
        if (state.hiddenByNavigation) {
            log.debug(
                    "[JCEF_WINDOW][FOCUS] windowId={} source={} action=skip reason=hidden_by_navigation",
                    windowId,
                    StringUtils.defaultIfBlank(source, "unknown")
            );
            return;
        }
        if (state.hiddenByMainStage) {
            log.debug(
                    "[JCEF_WINDOW][FOCUS] windowId={} source={} action=skip reason=hidden_by_main_stage",
                    windowId,
                    StringUtils.defaultIfBlank(source, "unknown")
            );
            return;
        }
        // The grace is set before the window takes focus, because the main stage losing focus at
        // that moment would otherwise schedule a hide on macOS.
        suppressMacMainBackgroundHideForManagedWindow(state, source);
        state.window.focusWindow();
        onWindowFocused(windowId, source);
    }

    /**
     * Returns true only when the window was actually relayered; a missing or hidden window or an
     * active cooldown gives false. A blank source defaults to "passive_relayer".
     */
    public boolean relayerWindowWithoutFocus(String windowId, String source) {
        ManagedWindowState state = managedWindows.get(windowId);
        String safeSource = StringUtils.defaultIfBlank(source, "passive_relayer");
        if (state == null || !state.window.isDisplayable()) {
            log.debug(
                    "[JCEF_WINDOW][RELAYER] windowId={} source={} action=skip reason=missing_or_not_displayable",
                    StringUtils.defaultIfBlank(windowId, "unknown"),
                    safeSource
            );
            return false;
        }
        if (state.hiddenByNavigation) {
            log.debug(
                    "[JCEF_WINDOW][RELAYER] windowId={} source={} action=skip reason=hidden_by_navigation",
                    windowId,
                    safeSource
            );
            return false;
        }
        if (state.hiddenByMainStage) {
            log.debug(
                    "[JCEF_WINDOW][RELAYER] windowId={} source={} action=skip reason=hidden_by_main_stage",
                    windowId,
                    safeSource
            );
            return false;
        }

        long now = System.currentTimeMillis();
        long last = lastPassiveRelayerAtMs.get();
        // Global cooldown example: last=1000 and now=1150 gives a delta of 150, which is under
        // 220, so the call is skipped; at now=1220 it proceeds and becomes the new last.
        if (now - last < PASSIVE_RELAYER_COOLDOWN_MS) {
            log.debug(
                    "[JCEF_WINDOW][RELAYER] windowId={} source={} action=skip reason=cooldown deltaMs={}",
                    windowId,
                    safeSource,
                    now - last
            );
            return false;
        }
        lastPassiveRelayerAtMs.set(now);
        // On macOS the activation that the relayer itself may fire lands inside the new
        // suppression period, so it does not pull the main stage forward.
        if (isMacOs()) {
            suppressMacManagedActivationRecoveryUntilMs.set(now + MAC_PASSIVE_BRING_SUPPRESS_MS);
        }
        suppressMacMainBackgroundHideForManagedWindow(state, safeSource);
        state.window.relayerToFrontWithoutFocus(safeSource);
        onWindowFocused(windowId, safeSource + "_passive_relayer");
        log.debug(
                "[JCEF_WINDOW][RELAYER] windowId={} source={} action=relayer_without_focus popup={}",
                windowId,
                safeSource,
                state.window.popupWindow()
        );
        return true;
    }

    /**
     * True as soon as any registered window reports itself as foreground; an empty registry gives
     * false.
     */
    public boolean hasForegroundManagedWindow() {
        for (ManagedWindowState state : managedWindows.values()) {
            if (state != null
                    && state.window != null
                    && state.window.isForegroundWindow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts displayable windows not hidden by navigation, including ones currently hidden with
     * the main stage.
     */
    public boolean hasManagedWindowNeedingNavigationClose() {
        for (ManagedWindowState state : managedWindows.values()) {
            if (state != null
                    && state.window != null
                    && state.window.isDisplayable()
                    && !state.hiddenByNavigation) {
                return true;
            }
        }
        return false;
    }

    /**
     * No-op off macOS. A negative duration is treated as 0. The max merge means a shorter request
     * never cuts an existing period: if the deadline is 5000 and a call at 4000 asks for 500, the
     * result 4500 loses and 5000 stays.
     */
    public void suppressMacMainBackgroundHide(String source, long durationMs) {
        if (!isMacOs()) {
            return;
        }
        long until = System.currentTimeMillis() + Math.max(0L, durationMs);
        suppressMacMainBackgroundHideUntilMs.updateAndGet(previous -> Math.max(previous, until));
        log.debug(
                "[JCEF_WINDOW][MAIN_BACKGROUND] source={} action=suppress_until untilMs={}",
                StringUtils.defaultIfBlank(source, "unknown"),
                until
        );
    }

    /**
     * Popups get no grace; only non-popup windows delay the background hide on macOS.
     */
    private void suppressMacMainBackgroundHideForManagedWindow(ManagedWindowState state, String source) {
        if (!isMacOs() || state == null || state.window == null || state.window.popupWindow()) {
            return;
        }
        suppressMacMainBackgroundHide(
                StringUtils.defaultIfBlank(source, "managed_window_foreground"),
                MAC_MANAGED_WINDOW_FOREGROUND_GRACE_MS
        );
    }

    /**
     * Iterates over a copy, so removals during the loop do not disturb traversal. Exceptions from
     * hiding or disposing one window are logged and the loop continues with the next.
     */
    public void disposeAll(String reason) {
        List<ManagedWindowState> snapshot = new ArrayList<>(managedWindows.values());
        for (ManagedWindowState state : snapshot) {
            if (state == null || state.window == null) {
                continue;
            }
            String windowId = state.window.windowId();
            String safeReason = StringUtils.defaultIfBlank(reason, "unknown");
            // On macOS a displayable non-popup stays registered and is only hidden. It is flagged
            // as hidden by navigation, so main-focus restore skips it until onWindowShown clears
            // the flag.
            if (shouldHideInsteadOfDisposeOnMac(state)) {
                try {
                    state.hiddenByNavigation = true;
                    state.hiddenByMainStage = false;
                    state.window.hideWindow();
                } catch (Exception ex) {
                    log.warn(
                            "[JCEF_WINDOW][DISPOSE] windowId={} action=hide_instead_of_dispose_failed reason={}",
                            windowId,
                            safeReason,
                            ex
                    );
                }
                log.debug(
                        "[JCEF_WINDOW][DISPOSE] windowId={} reason={} popup={} action=hide_instead_of_dispose_on_mac",
                        windowId,
                        safeReason,
                        state.window.popupWindow()
                );
                continue;
            }
            // The two-argument remove deletes the entry only if the id still maps to this state,
            // so a window registered again under the same id during the loop is kept.
            managedWindows.remove(windowId, state);
            try {
                state.window.disposeWindow();
            } catch (Exception ex) {
                log.warn("[JCEF_WINDOW][DISPOSE] windowId={} failed reason={}", windowId, safeReason, ex);
            }
            log.debug(
                    "[JCEF_WINDOW][DISPOSE] windowId={} reason={} popup={}",
                    windowId,
                    safeReason,
                    state.window.popupWindow()
            );
        }
    }

    /**
     * Popups and windows that are no longer displayable are disposed normally even on macOS.
     */
    private boolean shouldHideInsteadOfDisposeOnMac(ManagedWindowState state) {
        return isMacOs()
                && state != null
                && state.window != null
                // Popups are still disposed; other displayable windows are only hidden on macOS.
                && !state.window.popupWindow()
                && state.window.isDisplayable();
    }

    /**
     * Runs on every OS and keeps windows registered. The navigation flag is set before hiding, so
     * the window stays flagged even when hideWithMainStageWindow throws.
     */
    public void hideAll(String reason) {
        List<ManagedWindowState> snapshot = new ArrayList<>(managedWindows.values());
        for (ManagedWindowState state : snapshot) {
            if (state == null || state.window == null || !state.window.isDisplayable()) {
                continue;
            }
            try {
                state.hiddenByNavigation = true;
                state.window.hideWithMainStageWindow();
            } catch (Exception ex) {
                log.warn("[JCEF_WINDOW][HIDE] windowId={} failed reason={}", state.window.windowId(), StringUtils.defaultIfBlank(reason, "unknown"), ex);
            }
            log.debug(
                    "[JCEF_WINDOW][HIDE] windowId={} reason={} popup={}",
                    state.window.windowId(),
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    state.window.popupWindow()
            );
        }
    }

    /**
     * Cancelling first means that regaining main focus within the 180 ms debounce prevents the
     * pending macOS background hide.
     */
    public void onMainWindowFocused(String source) {
        cancelMacMainBackgroundHide();
        if (AppMenuBar.isMenuInteractionActive()) {
            // Do not force managed windows forward while a menu bar interaction is active.
            log.debug(
                    "[JCEF_WINDOW][MAIN_FOCUS] source={} action=skip_force_focus reason=menu_interaction_active",
                    StringUtils.defaultIfBlank(source, "unknown")
            );
            return;
        }
        // On macOS, restoring windows hidden with the main stage takes priority; when at least one
        // is restored, a pending resize refocus is left set for a later focus event.
        if (isMacOs() && restoreMainHiddenManagedWindows(StringUtils.defaultIfBlank(source, "unknown"))) {
            return;
        }
        // The flag is read and then cleared, so one resize leads to at most one forward pass.
        boolean resizeTriggered = pendingRefocusAfterResize;
        if (resizeTriggered) {
            pendingRefocusAfterResize = false;
            // Bring managed windows forward again after the main stage was resized.
            focusAllManagedWindows(StringUtils.defaultIfBlank(source, "unknown") + "_resize");
            return;
        }
        log.debug(
                "[JCEF_WINDOW][MAIN_FOCUS] source={} action=skip_force_focus reason=plain_focus",
                StringUtils.defaultIfBlank(source, "unknown")
        );
    }

    /**
     * Only macOS reacts. The hide is not immediate: each focus loss restarts the 180 ms timer. For
     * example, losses at t=0 and t=100 lead to one check at t=280, unless focus returns first and
     * cancels it.
     */
    public void onMainWindowFocusLost(String source) {
        if (!isMacOs()) {
            return;
        }
        if (isMacMainBackgroundHideSuppressed()) {
            log.debug(
                    "[JCEF_WINDOW][MAIN_FOCUS] source={} action=skip_background_hide reason=transient_fx_window",
                    StringUtils.defaultIfBlank(source, "unknown")
            );
            return;
        }
        if (AppMenuBar.isMenuInteractionActive()) {
            log.debug(
                    "[JCEF_WINDOW][MAIN_FOCUS] source={} action=skip_background_hide reason=menu_interaction_active",
                    StringUtils.defaultIfBlank(source, "unknown")
            );
            return;
        }
        // PauseTransition is a JavaFX animation, so it is created and driven only on the FX
        // thread; the Runnable is queued when the call comes from elsewhere.
        Runnable schedule = () -> {
            if (macMainBackgroundHideDebounce == null) {
                macMainBackgroundHideDebounce = new PauseTransition(Duration.millis(MAC_MAIN_BACKGROUND_HIDE_DELAY_MS));
            }
            macMainBackgroundHideDebounce.stop();
            // The handler is replaced on every schedule, so the check uses the source of the
            // latest focus loss.
            macMainBackgroundHideDebounce.setOnFinished(ignored ->
                    hideManagedWindowsWithMainIfBackground(StringUtils.defaultIfBlank(source, "unknown")));
            macMainBackgroundHideDebounce.playFromStart();
        };
        if (Platform.isFxApplicationThread()) {
            schedule.run();
        } else {
            Platform.runLater(schedule);
        }
    }

    /**
     * Reads the field once; if no hide was ever scheduled there is nothing to cancel. Off the FX
     * thread the stop is queued and takes effect later.
     */
    private void cancelMacMainBackgroundHide() {
        PauseTransition transition = macMainBackgroundHideDebounce;
        if (transition == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            transition.stop();
        } else {
            Platform.runLater(transition::stop);
        }
    }

    /**
     * Sorting on the popup flag puts false before true, so non-popup windows are handled first and
     * popups end up on top.
     */
    private void focusAllManagedWindows(String source) {
        List<ManagedWindowState> ordered = new ArrayList<>(managedWindows.values());
        ordered.removeIf(candidate -> candidate == null || !candidate.window.isDisplayable());
        ordered.sort(Comparator.comparing(candidate -> candidate.window.popupWindow()));

        for (ManagedWindowState state : ordered) {
            if (state.hiddenByNavigation) {
                log.debug(
                        "[JCEF_WINDOW][MAIN_FOCUS] windowId={} source={} action=skip reason=hidden_by_navigation",
                        state.window.windowId(),
                        source
                );
                continue;
            }
            if (state.hiddenByMainStage) {
                log.debug(
                        "[JCEF_WINDOW][MAIN_FOCUS] windowId={} source={} action=skip reason=hidden_by_main_stage",
                        state.window.windowId(),
                        source
                );
                continue;
            }
            // On macOS each window is brought forward without taking focus, and the activation
            // suppression is renewed for every window, so the resulting activations do not trigger
            // main-stage recovery.
            if (isMacOs()) {
                suppressMacManagedActivationRecoveryUntilMs.set(
                        System.currentTimeMillis() + MAC_PASSIVE_BRING_SUPPRESS_MS
                );
                state.window.bringToFrontWithoutFocus();
                onWindowFocused(state.window.windowId(), source + "_mac_passive");
                continue;
            }
            // focusWindow checks displayability and the hidden flags again and adds the macOS
            // grace itself.
            focusWindow(state.window.windowId(), source);
        }
    }

    /**
     * Runs when the debounce ends and checks conditions again, because the main stage or a managed
     * window may have come forward during the delay. Hiding happens only when neither is in the
     * foreground.
     */
    private void hideManagedWindowsWithMainIfBackground(String source) {
        if (isMacMainBackgroundHideSuppressed()) {
            log.debug("[JCEF_WINDOW][MAIN_BACKGROUND] source={} action=skip reason=transient_fx_window", source);
            return;
        }
        Stage stage = boundMainStage;
        boolean mainForeground = stage != null
                && stage.isShowing()
                && !stage.isIconified()
                && stage.isFocused();
        if (mainForeground) {
            log.debug("[JCEF_WINDOW][MAIN_BACKGROUND] source={} action=skip reason=main_stage_foreground", source);
            return;
        }
        if (hasForegroundManagedWindow()) {
            log.debug("[JCEF_WINDOW][MAIN_BACKGROUND] source={} action=skip reason=managed_window_foreground", source);
            return;
        }
        hideManagedWindowsWithMain(source);
    }

    /**
     * macOS only. Another visible, focused FX window that is not the main stage hides the
     * non-popup managed windows at once, with no debounce.
     */
    private void onExternalFxWindowForeground(Window window, String source) {
        if (!isMacOs()) {
            return;
        }
        if (isTransientFxWindowIgnored(window) || isMacMainBackgroundHideSuppressed()) {
            log.debug(
                    "[JCEF_WINDOW][FX_WINDOW] source={} action=skip_hide reason=transient_fx_window",
                    StringUtils.defaultIfBlank(source, "fx_window_foreground")
            );
            return;
        }
        if (window == null
                || window == boundMainStage
                || !window.isShowing()
                || !window.isFocused()) {
            return;
        }
        hideManagedWindowsWithMain(StringUtils.defaultIfBlank(source, "fx_window_foreground"));
    }

    private boolean isMacMainBackgroundHideSuppressed() {
        return isMacOs() && System.currentTimeMillis() < suppressMacMainBackgroundHideUntilMs.get();
    }

    /**
     * Boolean.TRUE.equals treats a missing or non-Boolean value as not ignored.
     */
    private static boolean isTransientFxWindowIgnored(Window window) {
        return window != null && Boolean.TRUE.equals(window.getProperties().get(TRANSIENT_FX_WINDOW_IGNORE_KEY));
    }

    /**
     * Package-private test hooks that call the private paths directly, without the timers or
     * listeners.
     */
    void hideManagedWindowsWithMainForTest(String source) {
        hideManagedWindowsWithMain(source);
    }

    void hideManagedWindowsWithMainIfBackgroundForTest(String source) {
        hideManagedWindowsWithMainIfBackground(source);
    }

    boolean restoreMainHiddenManagedWindowsForTest(String source) {
        return restoreMainHiddenManagedWindows(source);
    }

    /**
     * Has no OS check of its own; callers limit it to macOS. Popups and windows hidden by
     * navigation are left alone.
     */
    private void hideManagedWindowsWithMain(String source) {
        List<ManagedWindowState> snapshot = new ArrayList<>(managedWindows.values());
        for (ManagedWindowState state : snapshot) {
            if (state == null
                    || state.window == null
                    || !state.window.isDisplayable()) {
                continue;
            }
            if (state.window.popupWindow()) {
                log.debug(
                        "[JCEF_WINDOW][MAIN_BACKGROUND] windowId={} source={} action=skip reason=popup_window",
                        state.window.windowId(),
                        source
                );
                continue;
            }
            if (state.hiddenByNavigation) {
                log.debug(
                        "[JCEF_WINDOW][MAIN_BACKGROUND] windowId={} source={} action=skip reason=hidden_by_navigation",
                        state.window.windowId(),
                        source
                );
                continue;
            }
            try {
                // The flag is set before hiding, so even if the hide throws, the next main focus
                // still attempts a restore.
                state.hiddenByMainStage = true;
                state.window.hideWithMainStageWindow();
                log.debug(
                        "[JCEF_WINDOW][MAIN_BACKGROUND] windowId={} source={} action=hide_with_main",
                        state.window.windowId(),
                        source
                );
            } catch (Exception ex) {
                log.warn(
                        "[JCEF_WINDOW][MAIN_BACKGROUND] windowId={} action=hide_with_main_failed source={}",
                        state.window.windowId(),
                        source,
                        ex
                );
            }
        }
    }

    /**
     * Returns true if at least one window was restored. Only windows hidden with the main stage
     * and not by navigation qualify, and non-popups are shown first so popups land above them.
     */
    private boolean restoreMainHiddenManagedWindows(String source) {
        boolean restored = false;
        List<ManagedWindowState> ordered = new ArrayList<>(managedWindows.values());
        ordered.removeIf(candidate -> candidate == null
                || candidate.window == null
                || !candidate.window.isDisplayable());
        ordered.sort(Comparator.comparing(candidate -> candidate.window.popupWindow()));

        for (ManagedWindowState state : ordered) {
            if (!state.hiddenByMainStage) {
                continue;
            }
            if (state.hiddenByNavigation) {
                log.debug(
                        "[JCEF_WINDOW][MAIN_FOCUS] windowId={} source={} action=skip_restore reason=hidden_by_navigation",
                        state.window.windowId(),
                        source
                );
                continue;
            }
            try {
                // The flag is cleared before showing and set back in the catch, so a failed
                // restore is retried on the next main focus.
                state.hiddenByMainStage = false;
                suppressMacManagedActivationRecoveryUntilMs.set(
                        System.currentTimeMillis() + MAC_PASSIVE_BRING_SUPPRESS_MS
                );
                state.window.showWindow();
                state.window.bringToFrontWithoutFocus();
                // onWindowShown also starts the background-hide grace, so the main stage losing
                // focus during the restore does not hide these windows again.
                onWindowShown(state.window.windowId(), source + "_main_stage_restore");
                onWindowFocused(state.window.windowId(), source + "_mac_passive");
                restored = true;
                log.debug(
                        "[JCEF_WINDOW][MAIN_FOCUS] windowId={} source={} action=restore_with_main",
                        state.window.windowId(),
                        source
                );
            } catch (Exception ex) {
                state.hiddenByMainStage = true;
                log.warn(
                        "[JCEF_WINDOW][MAIN_FOCUS] windowId={} action=restore_with_main_failed source={}",
                        state.window.windowId(),
                        source,
                        ex
                );
            }
        }
        return restored;
    }

    /**
     * The activated state argument is not read here; only the bound stage is raised.
     */
    private void recoverMainStageBehindManagedWindow(ManagedWindowState activatedState, String source) {
        boolean mac = isMacOs();
        Stage stage = boundMainStage;
        if (stage == null) {
            log.debug("[JCEF_WINDOW][MAIN_STAGE_RECOVER] source={} action=skip reason=no_bound_stage", source);
            return;
        }

        long now = System.currentTimeMillis();
        long last = lastManagedWindowStageRecoveryAtMs.get();
        // Shared cooldown of 220 ms: a second activation 100 ms after a recovery is skipped. The
        // timestamp is set before the queued task runs, so several activations in quick succession
        // queue at most one task.
        if (now - last < MANAGED_WINDOW_STAGE_RECOVERY_COOLDOWN_MS) {
            log.debug(
                    "[JCEF_WINDOW][MAIN_STAGE_RECOVER] source={} action=skip reason=cooldown deltaMs={}",
                    source,
                    now - last
            );
            return;
        }
        lastManagedWindowStageRecoveryAtMs.set(now);

        Platform.runLater(() -> {
            // If the stage was rebound before the task ran, the task does nothing rather than
            // raise a stage that is no longer bound.
            if (boundMainStage != stage) {
                return;
            }
            if (stage.isIconified()) {
                stage.setIconified(false);
            }
            if (!stage.isShowing()) {
                stage.show();
            }
            // Off macOS, always-on-top is set and then cleared, lifting the stage in the z-order
            // without leaving it pinned, before toFront and requestFocus.
            if (!mac) {
                stage.setAlwaysOnTop(true);
                stage.setAlwaysOnTop(false);
            }
            stage.toFront();
            stage.requestFocus();
            log.debug(
                    "[JCEF_WINDOW][MAIN_STAGE_RECOVER] source={} action=restore mac={} iconified={} focused={}",
                    source,
                    mac,
                    stage.isIconified(),
                    stage.isFocused()
            );
        });
    }

    /**
     * Returns the popup flag on every OS, so only activating a popup leads to main-stage recovery.
     */
    private boolean shouldRecoverMainStageBehindManagedWindow(ManagedWindowState activatedState) {
        if (activatedState == null || activatedState.window == null) {
            return false;
        }
        if (isMacOs()) {
            return activatedState.window.popupWindow();
        }
        return activatedState.window.popupWindow();
    }

    /**
     * Reads os.name on each call; a missing property becomes an empty string and gives false.
     */
    private static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * The flag is always set. If the main stage already has focus, the refocus runs now; otherwise
     * the next focus event consumes it. onMainWindowFocused can still return early for a menu
     * interaction or a macOS restore and leave the flag set.
     */
    private void markResizePendingAndMaybeRefocus(String source) {
        pendingRefocusAfterResize = true;
        Stage stage = boundMainStage;
        if (stage != null && stage.isFocused()) {
            onMainWindowFocused(source);
        }
    }

    /**
     * Iconify marks every displayable window as minimized with the main stage: popups are
     * minimized, and other windows are hidden and flagged as hidden with the main stage. Deiconify
     * acts only on windows carrying that mark.
     */
    public void onMainWindowIconified(boolean iconified, String source) {
        String safeSource = StringUtils.defaultIfBlank(source, "fx_stage_iconified");
        List<ManagedWindowState> snapshot = new ArrayList<>(managedWindows.values());
        snapshot.removeIf(candidate -> candidate == null || !candidate.window.isDisplayable());
        for (ManagedWindowState state : snapshot) {
            if (iconified) {
                state.minimizedByMainStage = true;
                if (state.window.popupWindow()) {
                    // Popups are minimized; other windows are hidden with the main stage.
                    state.window.minimizeWindow();
                } else {
                    state.hiddenByMainStage = true;
                    state.window.hideWithMainStageWindow();
                }
                onWindowMinimized(state.window.windowId(), safeSource);
                continue;
            }
            if (!state.minimizedByMainStage) {
                continue;
            }
            // Both main-stage flags are cleared even for windows hidden by navigation; those are
            // then left hidden and not reported as restored.
            state.minimizedByMainStage = false;
            state.hiddenByMainStage = false;
            if (state.hiddenByNavigation) {
                continue;
            }
            if (state.window.popupWindow()) {
                // Popups are restored; other windows are shown again.
                state.window.restoreWindow();
            } else {
                state.window.showWindow();
            }
            onWindowRestored(state.window.windowId(), safeSource);
        }
    }

    /**
     * With no bound stage, iconified counts as false, so a hide is handled as a close.
     */
    public void onMainWindowShowingChanged(boolean showing, String source) {
        Stage stage = boundMainStage;
        onMainWindowShowingChanged(showing, stage != null && stage.isIconified(), source);
    }

    /**
     * Decision order: showing restores; hidden while iconified is treated as iconify; otherwise
     * macOS hides with the main stage and other systems dispose. For example, "fx_stage_showing"
     * hiding on Windows while not iconified calls disposeAll("fx_stage_showing_dispose").
     */
    public void onMainWindowShowingChanged(boolean showing, boolean iconified, String source) {
        String safeSource = StringUtils.defaultIfBlank(source, "fx_stage_showing");
        if (showing) {
            // Restore path: only windows minimized together with the main stage are restored.
            onMainWindowIconified(false, safeSource);
            return;
        }
        if (iconified) {
            onMainWindowIconified(true, safeSource + "_iconified");
            return;
        }
        if (isMacOs()) {
            // On macOS managed windows are kept alive as hidden surfaces instead of being disposed.
            hideManagedWindowsWithMain(safeSource + "_mac_hide");
            return;
        }
        // Main window closed: dispose managed windows.
        disposeAll(safeSource + "_dispose");
    }

    /**
     * Binding the same stage again does nothing. Detaching the old stage first also clears every
     * timer, suppression period, size baseline and the pending debounce.
     */
    private void bindStageOnFx(Stage stage) {
        synchronized (fxHookLock) {
            if (boundMainStage == stage) {
                return;
            }
            detachCurrentStageHooks();
            boundMainStage = stage;
            focusListener = (obs, oldVal, newVal) -> {
                if (Boolean.TRUE.equals(newVal)) {
                    onMainWindowFocused("fx_stage_focus");
                } else {
                    onMainWindowFocusLost("fx_stage_focus_lost");
                }
            };
            iconifiedListener = (obs, oldVal, newVal) -> onMainWindowIconified(Boolean.TRUE.equals(newVal), "fx_stage_iconified");
            // Iconified is read at event time, so a stage hidden by iconifying takes the minimize
            // path instead of the close path.
            showingListener = (obs, oldVal, newVal) -> onMainWindowShowingChanged(
                    Boolean.TRUE.equals(newVal),
                    stage.isIconified(),
                    "fx_stage_showing");
            widthListener = (obs, oldVal, newVal) -> {
                double value = newVal == null ? -1d : newVal.doubleValue();
                // Non-positive widths, including a null value mapped to -1, are ignored.
                if (value <= 0d) {
                    return;
                }
                if (lastStageWidth < 0) {
                    lastStageWidth = value;
                    return;
                }
                // Changes of 1 pixel or less are ignored and keep the baseline. With a baseline of
                // 800, a width of 800.6 does nothing, while 802 counts as a resize and becomes the
                // new baseline.
                if (Math.abs(value - lastStageWidth) > 1.0) {
                    lastStageWidth = value;
                    markResizePendingAndMaybeRefocus("fx_stage_width_changed");
                }
            };
            heightListener = (obs, oldVal, newVal) -> {
                double value = newVal == null ? -1d : newVal.doubleValue();
                if (value <= 0d) {
                    return;
                }
                if (lastStageHeight < 0) {
                    lastStageHeight = value;
                    return;
                }
                if (Math.abs(value - lastStageHeight) > 1.0) {
                    lastStageHeight = value;
                    markResizePendingAndMaybeRefocus("fx_stage_height_changed");
                }
            };
            // Any maximized toggle counts as a resize, whatever its direction.
            maximizedListener = (obs, oldVal, newVal) -> markResizePendingAndMaybeRefocus("fx_stage_maximized_changed");
            stage.focusedProperty().addListener(focusListener);
            stage.iconifiedProperty().addListener(iconifiedListener);
            stage.showingProperty().addListener(showingListener);
            stage.widthProperty().addListener(widthListener);
            stage.heightProperty().addListener(heightListener);
            stage.maximizedProperty().addListener(maximizedListener);
            // Detaching cleared fxWindowListListener, so the watcher is installed again for the
            // new stage.
            installFxWindowForegroundWatcher();
            // The baselines are set after the listeners are added, so the next size event is
            // compared against the current size.
            lastStageWidth = stage.getWidth();
            lastStageHeight = stage.getHeight();
            pendingRefocusAfterResize = false;
            lastMainFocusRecoveryAtMs.set(0L);
            lastManagedWindowStageRecoveryAtMs.set(0L);
            log.debug("[JCEF_WINDOW][BIND] stageBound=true");
        }
    }

    /**
     * A non-null list listener means the watcher is already installed. Existing windows, the main
     * stage included, get listeners too; onExternalFxWindowForeground filters out the main stage.
     */
    private void installFxWindowForegroundWatcher() {
        if (fxWindowListListener != null) {
            return;
        }
        // Reacts only when a window gains focus; losing focus is ignored.
        fxWindowFocusListener = (obs, oldVal, newVal) -> {
            if (Boolean.TRUE.equals(newVal)) {
                onExternalFxWindowForeground(windowFromObservable(obs), "fx_external_window_focus");
            }
        };
        // A window counts only if it is already focused when it becomes visible; a later focus
        // gain is caught by the focus listener.
        fxWindowShowingListener = (obs, oldVal, newVal) -> {
            if (Boolean.TRUE.equals(newVal)) {
                Window window = windowFromObservable(obs);
                if (window != null && window.isFocused()) {
                    onExternalFxWindowForeground(window, "fx_external_window_showing");
                }
            }
        };
        // Windows leaving the FX window list lose their listeners; new windows get them and are
        // checked immediately, since they may open already focused.
        fxWindowListListener = change -> {
            while (change.next()) {
                for (Window removedWindow : change.getRemoved()) {
                    detachFxWindowForegroundWatcher(removedWindow);
                }
                for (Window addedWindow : change.getAddedSubList()) {
                    attachFxWindowForegroundWatcher(addedWindow);
                    onExternalFxWindowForeground(addedWindow, "fx_external_window_added");
                }
            }
        };
        for (Window window : Window.getWindows()) {
            attachFxWindowForegroundWatcher(window);
        }
        Window.getWindows().addListener(fxWindowListListener);
    }

    /**
     * Removing before adding keeps repeated attaches from stacking duplicate listeners on the same
     * window.
     */
    private void attachFxWindowForegroundWatcher(Window window) {
        if (window == null) {
            return;
        }
        window.focusedProperty().removeListener(fxWindowFocusListener);
        window.showingProperty().removeListener(fxWindowShowingListener);
        window.focusedProperty().addListener(fxWindowFocusListener);
        window.showingProperty().addListener(fxWindowShowingListener);
    }

    private void detachFxWindowForegroundWatcher(Window window) {
        if (window == null) {
            return;
        }
        // The null checks let this run even when the watcher listeners were never created.
        if (fxWindowFocusListener != null) {
            window.focusedProperty().removeListener(fxWindowFocusListener);
        }
        if (fxWindowShowingListener != null) {
            window.showingProperty().removeListener(fxWindowShowingListener);
        }
    }

    /**
     * For focused and showing properties the bean is the owning Window; any other observable gives
     * null, which the foreground handler ignores.
     */
    private Window windowFromObservable(ObservableValue<? extends Boolean> observable) {
        if (observable instanceof ReadOnlyProperty<?> property
                && property.getBean() instanceof Window window) {
            return window;
        }
        return null;
    }

    /**
     * Does nothing when no stage is bound, including no resets. Removal errors are logged at debug
     * level only; the finally block always clears the listeners, the debounce, the bound stage,
     * every timer and suppression period, and resets the baselines to -1. Registered windows and
     * their flags are kept.
     */
    private void detachCurrentStageHooks() {
        if (boundMainStage == null) {
            return;
        }
        try {
            if (focusListener != null) {
                boundMainStage.focusedProperty().removeListener(focusListener);
            }
            if (iconifiedListener != null) {
                boundMainStage.iconifiedProperty().removeListener(iconifiedListener);
            }
            if (showingListener != null) {
                boundMainStage.showingProperty().removeListener(showingListener);
            }
            if (widthListener != null) {
                boundMainStage.widthProperty().removeListener(widthListener);
            }
            if (heightListener != null) {
                boundMainStage.heightProperty().removeListener(heightListener);
            }
            if (maximizedListener != null) {
                boundMainStage.maximizedProperty().removeListener(maximizedListener);
            }
            if (fxWindowListListener != null) {
                Window.getWindows().removeListener(fxWindowListListener);
                for (Window window : Window.getWindows()) {
                    detachFxWindowForegroundWatcher(window);
                }
            }
        } catch (Exception ex) {
            log.debug("[JCEF_WINDOW][BIND] stage unbind failed", ex);
        } finally {
            focusListener = null;
            iconifiedListener = null;
            showingListener = null;
            widthListener = null;
            heightListener = null;
            maximizedListener = null;
            fxWindowFocusListener = null;
            fxWindowShowingListener = null;
            fxWindowListListener = null;
            if (macMainBackgroundHideDebounce != null) {
                macMainBackgroundHideDebounce.stop();
                macMainBackgroundHideDebounce = null;
            }
            boundMainStage = null;
            pendingRefocusAfterResize = false;
            lastMainFocusRecoveryAtMs.set(0L);
            lastManagedWindowStageRecoveryAtMs.set(0L);
            lastPassiveRelayerAtMs.set(0L);
            suppressMacManagedActivationRecoveryUntilMs.set(0L);
            suppressMacMainBackgroundHideUntilMs.set(0L);
            lastStageWidth = -1d;
            lastStageHeight = -1d;
        }
    }

    /**
     * Clears the registry and three timing fields only; the bound stage, its listeners and the
     * recovery timestamp stay in place.
     */
    void resetForTest() {
        managedWindows.clear();
        lastPassiveRelayerAtMs.set(0L);
        suppressMacManagedActivationRecoveryUntilMs.set(0L);
        suppressMacMainBackgroundHideUntilMs.set(0L);
    }

    int managedCountForTest() {
        return managedWindows.size();
    }

    /**
     * Per-window flags that the handlers read and write; volatile because FX listeners and outside
     * callers both update them.
     */
    private static final class ManagedWindowState {
        private final ManagedBrowserWindow window;
        /**
         * Set for each displayable window when the main stage iconifies; the deiconify path acts
         * only on windows carrying it.
         */
        private volatile boolean minimizedByMainStage;
        /**
         * Set by hideAll and by the macOS disposeAll path, and cleared only by onWindowShown.
         * While set, it blocks focus, relayer, background hide and main-focus restore.
         */
        private volatile boolean hiddenByNavigation;
        /**
         * Set when a window is hidden together with the main stage. Cleared by onWindowShown, by
         * the restore paths and by the macOS dispose path.
         */
        private volatile boolean hiddenByMainStage;

        private ManagedWindowState(ManagedBrowserWindow window) {
            this.window = window;
            this.minimizedByMainStage = false;
            this.hiddenByNavigation = false;
            this.hiddenByMainStage = false;
        }
    }
}
