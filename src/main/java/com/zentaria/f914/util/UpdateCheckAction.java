/*
 * Routes an update check to one of four paths, chosen by platform and build mode. Each path ends
 * either by running the caller's continue callback or by handing off to UpdateManager.applyUpdate.
 * The three non-Sparkle paths call VersionUtils.needUpdateVer on a daemon thread, then finish the
 * dialog steps on the FX thread. There, an unsupported-OS notice can replace the update prompt; it
 * is rate-limited through UnsupportedOsVersionNoticePolicy and a timestamp stored in
 * BelieveConfig. FlowOptions carries the per-caller settings and callbacks through all of this.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.version.VersionUtils;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared update-check logic used by both the “Check for Updates” menu item
 * and the login-page startup update check.
 *
 * <p>The blocking check runs off the FX thread, while only dialog-related
 * UI work returns to the FX thread.
 *
 * <p>Callers with extra actions (such as login) pass callbacks that run when the
 * check finishes, when an update is confirmed, or when the update did not restart.
 */
public final class UpdateCheckAction {
    /**
     * Config key holding the epoch milliseconds of the last snoozed unsupported-OS notice; only
     * handleUnsupportedOsUpdate reads and writes it.
     */
    private static final String UNSUPPORTED_OS_NOTICE_TIME_KEY =
            "update.osVersionUnsupported.lastRemindedAt";
    private static final Logger logger = LoggerFactory.getLogger(UpdateCheckAction.class);

    private UpdateCheckAction() {}

    public static void trigger(BorderPane rootBorderPane) {
        triggerInternal(rootBorderPane, FlowOptions.menu());
    }

    public static void triggerForLogin(BorderPane rootBorderPane,
                                       Runnable onContinue,
                                       Runnable onUpdateConfirmed) {
        triggerForLogin(rootBorderPane, onContinue, onUpdateConfirmed, null);
    }

    public static void triggerForLogin(BorderPane rootBorderPane,
                                       Runnable onContinue,
                                       Runnable onUpdateConfirmed,
                                       Runnable onUpdateDidNotRestart) {
        triggerInternal(rootBorderPane, FlowOptions.login(onContinue, onUpdateConfirmed,
                onUpdateDidNotRestart));
    }

    /**
     * Branches are tested in order: Mac with Sparkle wired, production Mac, then Windows. Anything
     * else, such as non-production Mac or other systems, falls to the legacy path.
     */
    private static void triggerInternal(BorderPane rootBorderPane, FlowOptions options) {
        // With no root pane there is no window to own dialogs, so the caller is released at once,
        // on the calling thread.
        if (rootBorderPane == null) {
            logger.warn("[UpdateCheckAction] rootPane is null, skipping");
            options.continueAfterCheck();
            return;
        }

        logger.info("[UpdateCheckAction] triggered: source={}, mode={}, os.mac={}, os.win={}, sparkle.available={}, sparkle.wired={}",
                options.source, RuntimeMode.current(), BelieveConfig.isMac(), BelieveConfig.isWindows(),
                SparkleManager.isAvailable(), SparkleManager.isWired());

        // Mac 上 Sparkle 接入成功时交由 Sparkle 检查更新；否则回退到下方的检查流程。
        if (BelieveConfig.isMac() && SparkleManager.isWired()) {
            // Throwable is caught so that even a Sparkle failure still releases the caller. The
            // continuation runs right after triggering Sparkle, not after Sparkle finishes.
            try {
                // 此处只负责触发 Sparkle。
                logger.info("[UpdateCheckAction] delegating to Sparkle native updater");
                SparkleManager.checkForUpdates();
            } catch (Throwable t) {
                logger.error("[UpdateCheckAction] Sparkle checkForUpdates failed", t);
            }
            options.continueAfterCheck();
            return;
        }

        if (BelieveConfig.isMac() && RuntimeMode.isProduction()) {
            // 正式版 Mac 在 Sparkle 未接入时走 API 门控检查。
            logger.info("[UpdateCheckAction] using Mac API-gated appcast path; waiting for API patchUrl");
            Thread checkThread = new Thread(
                    () -> runMacApiGatedCheck(rootBorderPane, options),
                    "UpdateCheck-MacApiGate"
            );
            // Daemon threads do not keep the JVM alive if the app exits while a check is still
            // running.
            checkThread.setDaemon(true);
            checkThread.start();
            return;
        }

        if (BelieveConfig.isWindows()) {
            logger.info("[UpdateCheckAction] using Windows API-gated manifest update check");
            Thread checkThread = new Thread(
                    () -> runWindowsApiGatedCheck(rootBorderPane, options),
                    "UpdateCheck-WindowsApiGate"
            );
            checkThread.setDaemon(true);
            checkThread.start();
            return;
        }

        // 其余情况（如非正式版 Mac）沿用 VersionUtils + IncrementalUpdater 的更新链路。
        logger.info("[UpdateCheckAction] using VersionUtils + IncrementalUpdater path");
        Thread checkThread = new Thread(
                () -> runLegacyCheck(rootBorderPane, options),
                "UpdateCheck-Menu"
        );
        checkThread.setDaemon(true);
        checkThread.start();
    }

    /** Mac 正式版的 API 门控检查，决定是否需要弹出更新窗口。 */
    private static void runMacApiGatedCheck(BorderPane rootBorderPane, FlowOptions options) {
        // Performs the same dialog sequence as dispatchDialog, inlined, with an extra log line
        // when the user declines.
        logger.info("[UpdateCheckAction] Mac API gate: calling VersionUtils.needUpdateVer()");
        boolean apiSaysUpdate;
        try {
            // Any exception counts as no update, so a failed check ends like an up-to-date one,
            // including the latest-version dialog for menu checks.
            apiSaysUpdate = VersionUtils.needUpdateVer();
        } catch (Exception e) {
            // API 门控失败时按无更新处理。
            logger.error("[UpdateCheckAction] Mac API gate failed; treating as no update", e);
            apiSaysUpdate = false;
        }
        logger.info("[UpdateCheckAction] Mac API gate result: needUpdate={}", apiSaysUpdate);

        // The lambda needs an effectively final copy of a flag that was assigned inside try/catch.
        final boolean finalApiSaysUpdate = apiSaysUpdate;
        // The window lookup and all dialogs run inside runLater because scene-graph access belongs
        // on the FX thread.
        Platform.runLater(() -> {
            Window owner = rootBorderPane.getScene() != null
                    ? rootBorderPane.getScene().getWindow()
                    : null;

            if (!finalApiSaysUpdate) {
                if (options.showLatestWhenNoUpdate) {
                    // 主动检查且无更新时，提示已是最新版本。
                    UpdateManager.showLatestVersionDialog(owner);
                }
                options.continueAfterCheck();
                return;
            }

            // A true result means the unsupported-OS branch has already released the caller, so
            // the regular update prompt must not appear.
            if (handleUnsupportedOsUpdate(rootBorderPane, options)) {
                return;
            }

            // 弹出版本更新说明确认框；仅用户确认才进入更新流程，否则直接放行。
            boolean confirmed = PromptBox.showUpdateDialog(rootBorderPane,
                    BelieveManager.getSessionManager().getVerContent());
            if (!confirmed) {
                logger.info("[UpdateCheckAction] Mac API gate: user declined at PromptBox");
                options.continueAfterCheck();
                return;
            }
            // 用户确认后应用更新。
            options.beforeApplyUpdate();
            // continueAfterCheck is not called after confirmation; control passes to applyUpdate,
            // which receives the not-restarted callback instead.
            UpdateManager.applyUpdate(owner, options::updateDidNotRestart);
        });
    }

    /** 非正式版 Mac 等沿用：直接 needUpdateVer → dispatchDialog。 */
    private static void runLegacyCheck(BorderPane rootBorderPane, FlowOptions options) {
        boolean needUpdate;
        logger.info("[UpdateCheckAction] calling VersionUtils.needUpdateVer() ...");
        try {
            needUpdate = VersionUtils.needUpdateVer();
        } catch (Exception e) {
            logger.error("[UpdateCheckAction] needUpdateVer failed", e);
            needUpdate = false;
        }
        logger.info("[UpdateCheckAction] needUpdate={}, verUrl={}, patchUrl={}, manifestUrl={}, verMd5={}, patchMd5={}",
                needUpdate,
                BelieveManager.getSessionManager().getVerUrl(),
                BelieveManager.getSessionManager().getPatchUrl(),
                BelieveManager.getSessionManager().getManifestUrl(),
                BelieveManager.getSessionManager().getVerMd5(),
                BelieveManager.getSessionManager().getPatchMd5());

        final boolean finalNeedUpdate = needUpdate;
        // The result is posted to the FX thread, and the worker thread ends here.
        Platform.runLater(() -> dispatchDialog(rootBorderPane, finalNeedUpdate, options));
    }

    /**
     * Same shape as runLegacyCheck; only the thread name, the log text and the omitted patch
     * checksum in the log differ.
     */
    private static void runWindowsApiGatedCheck(BorderPane rootBorderPane, FlowOptions options) {
        boolean needUpdate;
        try {
            needUpdate = VersionUtils.needUpdateVer();
        } catch (Exception e) {
            logger.error("[UpdateCheckAction] Windows API-gated update check failed", e);
            needUpdate = false;
        }
        logger.info("[UpdateCheckAction] Windows API-gated result: needUpdate={}, verUrl={}, patchUrl={}, manifestUrl={}, verMd5={}",
                needUpdate,
                BelieveManager.getSessionManager().getVerUrl(),
                BelieveManager.getSessionManager().getPatchUrl(),
                BelieveManager.getSessionManager().getManifestUrl(),
                BelieveManager.getSessionManager().getVerMd5());
        final boolean finalNeedUpdate = needUpdate;
        Platform.runLater(() -> dispatchDialog(rootBorderPane, finalNeedUpdate, options));
    }

    /** FX thread 上的版本更新说明：无更新时按需弹 LatestVersion；有更新时弹 PromptBox。 */
    private static void dispatchDialog(BorderPane rootBorderPane, boolean needUpdate,
                                       FlowOptions options) {
        // The owner is null when the pane is not attached to a scene, and the dialogs then open
        // without one.
        Window owner = rootBorderPane.getScene() != null
                ? rootBorderPane.getScene().getWindow()
                : null;

        if (!needUpdate) {
            logger.info("[UpdateCheckAction] no update available, showLatest={}", options.showLatestWhenNoUpdate);
            if (options.showLatestWhenNoUpdate) {
                UpdateManager.showLatestVersionDialog(owner);
            }
            options.continueAfterCheck();
            return;
        }

        if (handleUnsupportedOsUpdate(rootBorderPane, options)) {
            return;
        }

        // 弹出版本更新说明；仅用户确认才安装。
        boolean confirmed = PromptBox.showUpdateDialog(rootBorderPane,
                BelieveManager.getSessionManager().getVerContent());
        if (!confirmed) {
            options.continueAfterCheck();
            return;
        }
        logger.info("[UpdateCheckAction] update confirmed at PromptBox; applying update directly");
        // onUpdateConfirmed runs before applyUpdate is called, so the caller's step happens before
        // installation begins.
        options.beforeApplyUpdate();
        UpdateManager.applyUpdate(owner, options::updateDidNotRestart);
    }

    /**
     * Returns false only for a supported OS, leaving the normal prompt to the caller. Otherwise it
     * finishes the flow itself and calls continueAfterCheck, so the regular update is never
     * offered.
     */
    private static boolean handleUnsupportedOsUpdate(BorderPane rootBorderPane, FlowOptions options) {
        boolean unsupportedOs = BelieveManager.getSessionManager().isOsVersionUnsupported();
        if (!unsupportedOs) {
            return false;
        }

        // unsupportedOs is always true at this point; a null stored time is treated by the policy
        // as never reminded.
        boolean shouldShow = UnsupportedOsVersionNoticePolicy.shouldShow(unsupportedOs,
                BelieveConfig.get(UNSUPPORTED_OS_NOTICE_TIME_KEY, Long.class),
                System.currentTimeMillis());
        // Inside the window the notice is skipped, yet true is still returned, so the regular
        // update prompt stays hidden too.
        if (!shouldShow) {
            logger.info("[UpdateCheckAction] unsupported OS notice suppressed by 30-day policy");
            options.continueAfterCheck();
            return true;
        }

        PromptBox.UnsupportedOsDialogAction action =
                PromptBox.showUnsupportedOsUpdateDialog(rootBorderPane,
                        BelieveManager.getSessionManager().getVerContent());
        // Only a snooze starts the 30-day window; any other action leaves the stored time
        // unchanged, so the notice returns on the next check.
        if (shouldRecordUnsupportedOsSnooze(action)) {
            BelieveConfig.put(UNSUPPORTED_OS_NOTICE_TIME_KEY, System.currentTimeMillis());
        }
        logger.info("[UpdateCheckAction] unsupported OS notice completed: action={}", action);
        options.continueAfterCheck();
        return true;
    }

    static boolean shouldRecordUnsupportedOsSnooze(PromptBox.UnsupportedOsDialogAction action) {
        return action == PromptBox.UnsupportedOsDialogAction.SNOOZED;
    }

    /**
     * Per-trigger settings. Menu checks show a latest-version dialog and carry no callbacks; login
     * checks stay silent when already current and supply three callbacks, any of which may be
     * null.
     */
    private static final class FlowOptions {
        private final String source;
        private final boolean showLatestWhenNoUpdate;
        private final Runnable onContinue;
        private final Runnable onUpdateConfirmed;
        private final Runnable onUpdateDidNotRestart;

        private FlowOptions(String source,
                            boolean showLatestWhenNoUpdate,
                            Runnable onContinue,
                            Runnable onUpdateConfirmed,
                            Runnable onUpdateDidNotRestart) {
            this.source = source;
            this.showLatestWhenNoUpdate = showLatestWhenNoUpdate;
            this.onContinue = onContinue;
            this.onUpdateConfirmed = onUpdateConfirmed;
            this.onUpdateDidNotRestart = onUpdateDidNotRestart;
        }

        private static FlowOptions menu() {
            return new FlowOptions("menu", true, null, null, null);
        }

        private static FlowOptions login(Runnable onContinue, Runnable onUpdateConfirmed,
                                         Runnable onUpdateDidNotRestart) {
            return new FlowOptions("login", false, onContinue, onUpdateConfirmed,
                    onUpdateDidNotRestart);
        }

        /**
         * Each runner null-checks its callback, so menu flows, and login callers that pass null,
         * do nothing at that step.
         */
        private void continueAfterCheck() {
            if (onContinue != null) {
                onContinue.run();
            }
        }

        private void beforeApplyUpdate() {
            if (onUpdateConfirmed != null) {
                onUpdateConfirmed.run();
            }
        }

        private void updateDidNotRestart() {
            if (onUpdateDidNotRestart != null) {
                onUpdateDidNotRestart.run();
            }
        }
    }
}
