/*
 * Validates the account against the server when the window regains focus and when an XMPP
 * connection reports a conflict, then turns the returned code into UI actions: a network notice, a
 * forced logout, a delayed recheck or a reconnect. A LifecycleTaskCoordinator owns the delayed
 * tasks and one in-flight slot, so a second validation cannot start while one is running. Each
 * scheduled or threaded step captures a guard built from the coordinator, a lifecycle generation
 * counter and the session's connection generation, and drops its work once any of these changes.
 * The network call runs on a daemon thread, and the result is handled on the UI executor under the
 * class lock and the session's lock.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.login.loginCommunication;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ReconnectService;
import com.zentaria.f914.manager.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SafeValidateAccountPoller — 全局账号校验的启动/调度入口。
 * 负责调度（前台切换/XMPP 冲突重校验）与结果 → UI 动作分发。
 * 同一时刻最多 1 个校验任务；-1/-2/-5 立即登出，3 冲突时先延时复查。
 */
public class SafeValidateAccountPoller {

    public static final Logger logger = LoggerFactory.getLogger(SafeValidateAccountPoller.class);

    /**
     * Flags travel from runValidateAsync to handleResponse; 2 and 3 both count as conflict
     * validations, so they are retried when the slot is busy, log out directly on code 3 and
     * request a reconnect on any other non-logout code.
     */
    public static final int FLAG_FOREGROUND_CHECK = 1;  // 前台切换校验
    public static final int FLAG_CONFLICT_PUSH = 2;      // XMPP conflict 事件触发
    public static final int FLAG_CONFLICT_RECHECK = 3;    // XMPP conflict 后延时重校验

    private static final int CONFLICT_RECHECK_DELAY_SECONDS = 1;
    /**
     * Focus must stay for 700 ms before validating; onFocusLost cancels the task under
     * TASK_FOREGROUND_VALIDATE within that window.
     */
    private static final long FOREGROUND_VALIDATE_DELAY_MS = 700L;
    private static final String TASK_FOREGROUND_VALIDATE = "foreground-validate";
    private static final String TASK_CONFLICT_RECHECK = "conflict-recheck";
    /**
     * Key of the single in-flight slot taken by tryAcquireFlight and released in the worker
     * thread's finally block.
     */
    private static final String FLIGHT_VALIDATE = "validate-flight";

    /** 默认 true：首次 onFocusGained 会触发一次延迟校验。 */
    private static final AtomicBoolean wasInBackground = new AtomicBoolean(true);
    /**
     * Set by start so the first foreground 404 afterwards is silent; consumed by that 404 or
     * cleared by stop.
     */
    private static final AtomicBoolean suppressFirstForeground404Notice = new AtomicBoolean(false);
    /**
     * Lets handleTokenRejected log out once; only start or resetTestHooks clears it.
     */
    private static final AtomicBoolean tokenRejectedLogoutPending = new AtomicBoolean(false);
    /**
     * Bumped by stop and by start when it rebuilds the coordinator; a guard holding an older value
     * returns false.
     */
    private static final AtomicLong lifecycleGeneration = new AtomicLong();
    /**
     * While this guard still returns true, scheduleConflictRecheck adds no second recheck and
     * foreground results leave conflict state alone.
     */
    private static volatile BooleanSupplier pendingConflict;
    /**
     * Null means stopped; every entry point returns early on null.
     */
    private static volatile LifecycleTaskCoordinator coordinator = createCoordinator();
    private static volatile Consumer<Runnable> uiExecutor = Platform::runLater;
    private static volatile ValidateInvoker validateInvoker = SafeValidateAccountPoller::invokeValidateApi;
    private static volatile Consumer<String> invalidSessionHandler = SafeValidateAccountPoller::handleInvalidSession;

    /**
     * An exception thrown here becomes code 404 in getValidateCode.
     */
    @FunctionalInterface
    interface ValidateInvoker {
        int invoke(String deviceUUId) throws Exception;
    }

    /** 启动：重置运行态。 */
    public static void start() {
        synchronized (SafeValidateAccountPoller.class) {
            // Rebuilt only after stop nulled it; the generation bump also invalidates guards
            // captured earlier.
            if (coordinator == null) {
                lifecycleGeneration.incrementAndGet();
                coordinator = createCoordinator();
            }
        }
        tokenRejectedLogoutPending.set(false);
        wasInBackground.set(true);
        // After start, the next focus gain schedules a validation whose first 404 shows no notice.
        suppressFirstForeground404Notice.set(true);
    }

    public static void stop() {
        synchronized (SafeValidateAccountPoller.class) {
            // The generation bump plus nulling the coordinator make every outstanding guard false,
            // so queued results and retries are dropped.
            lifecycleGeneration.incrementAndGet();
            pendingConflict = null;
            if (coordinator != null) {
                coordinator.shutdownNow();
                coordinator = null;
            }
        }
        wasInBackground.set(true);
        suppressFirstForeground404Notice.set(false);
    }

    public static void onFocusLost() {
        // Marks background so a pending delayed validation skips itself and the next focus gain
        // schedules again.
        wasInBackground.set(true);
        LifecycleTaskCoordinator current = coordinator;
        if (current == null) return;
        current.cancel(TASK_FOREGROUND_VALIDATE);
        logger.info("SafeValidateAccountPoller onFocusLost");
    }

    public static void onFocusGained() {
        if (coordinator == null) return;
        // compareAndSet lets only the first focus gain after a background period schedule;
        // repeated gains without a loss do nothing.
        if (wasInBackground.compareAndSet(true, false)) {
            logger.info("SafeValidateAccountPoller onFocusGained \u2014 schedule delayed validate");
            scheduleForegroundValidate();
        }
    }

    private static void scheduleForegroundValidate() {
        LifecycleTaskCoordinator current = coordinator;
        if (current == null) return;
        current.scheduleLatest(TASK_FOREGROUND_VALIDATE, FOREGROUND_VALIDATE_DELAY_MS, () -> {
            if (wasInBackground.get()) {
                // 校验未执行前已回后台 → 放弃本次校验
                logger.debug("SafeValidateAccountPoller foreground validate skipped (back to background)");
                return;
            }
            runValidateAsync(FLAG_FOREGROUND_CHECK, "SafeValidateAccountPoller-onResume");
        });
    }

    /**
     * XMPP conflict 入口：立即发起 validateAccount 校验，
     * 同时（由 handleResponse 处理后）如需重连则再拉起。
     */
    public static synchronized void checkConflict(AbstractXMPPConnection source, long connectionGeneration) {
        SessionManager session = BelieveManager.getSessionManager();
        // True only while this connection, at this generation, is still the session's current one.
        BooleanSupplier current = () -> session.isCurrentConnection(source, connectionGeneration);
        if (coordinator == null || !current.getAsBoolean()) return;
        // The guard is kept as pendingConflict and given to suppressReconnectWhile;
        // clearConflictValidationState later drops it and turns suppression off.
        pendingConflict = validationGuard(coordinator, current);
        ReconnectService.getInstance().suppressReconnectWhile(pendingConflict);
        runValidateAsync(FLAG_CONFLICT_PUSH, "SafeValidateAccountPoller-conflict", current);
    }

    private static void runValidateAsync(int flag, String threadName) {
        // No source check, so only the coordinator and generations decide staleness.
        runValidateAsync(flag, threadName, () -> true);
    }

    private static void runValidateAsync(int flag, String threadName, BooleanSupplier sourceCurrent) {
        LifecycleTaskCoordinator current = coordinator;
        if (current == null || !sourceCurrent.getAsBoolean()) {
            return;
        }
        // Captured before the thread starts, so a stop, restart or connection change in between
        // stops the worker.
        BooleanSupplier stillCurrent = validationGuard(current, sourceCurrent);
        // With the slot busy, a foreground check is dropped, but a conflict check retries after
        // 1000 ms while its guard holds; the retry passes stillCurrent in, so the new guard also
        // includes the old one.
        if (!current.tryAcquireFlight(FLIGHT_VALIDATE)) {
            if (flag == FLAG_CONFLICT_PUSH || flag == FLAG_CONFLICT_RECHECK) {
                current.scheduleLatest(TASK_CONFLICT_RECHECK, 1_000L, () -> {
                    if (stillCurrent.getAsBoolean()) {
                        runValidateAsync(flag, threadName, stillCurrent);
                    }
                });
            }
            return;
        }
        final String deviceUUId = BelieveAPI.getDeviceIdSafely();
        Thread t = new Thread(() -> {
            try {
                if (stillCurrent.getAsBoolean()) {
                    checkValidate(deviceUUId, flag, stillCurrent);
                }
            } catch (Exception ex) {
                logger.warn("SafeValidateAccountPoller validate async failed flag={}", flag, ex);
            } finally {
                // Released on the coordinator captured above, even after an exception or a stale
                // guard, so the slot is never left held.
                current.releaseFlight(FLIGHT_VALIDATE);
            }
        }, threadName);
        // Daemon, so a hanging validation call does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static BooleanSupplier validationGuard(LifecycleTaskCoordinator owner,
                                                  BooleanSupplier sourceCurrent) {
        // Example: captured generation n; stop makes it n+1 and start n+2, so the guard fails, and
        // owner no longer matches the new coordinator either.
        long generation = lifecycleGeneration.get();
        SessionManager session = BelieveManager.getSessionManager();
        long connectionGeneration = session.getConnectionGeneration();
        return () -> owner != null
            && owner == coordinator
            && generation == lifecycleGeneration.get()
            && session == BelieveManager.getSessionManager()
            && connectionGeneration == session.getConnectionGeneration()
            && sourceCurrent.getAsBoolean();
    }

    /**
     * 所有 validateAccount 结果统一在此处理，
     * 按 code 分发具体动作。
     */
    private static void handleResponse(String code, int flag) throws Exception {
        logger.info("SafeValidateAccountPoller handleResponse code: {}", code);
        // getValidateCode maps any exception to 404, so failed calls land here too.
        if ("404".equals(code)) {
            clearConflictValidationState(flag);
            // 前台校验失败：提示网络断开（启动后的第一次不提示）
            if (flag == FLAG_FOREGROUND_CHECK) {
                if (suppressFirstForeground404Notice.compareAndSet(true, false)) {
                    logger.info("SafeValidateAccountPoller skip first foreground 404 notice at startup");
                    return;
                }
                // Waits 300 ms on the thread running handleResponse, the UI executor by default,
                // before showing the notice.
                Thread.sleep(300);
                PromptBox.showNotification(
                        BelieveManager.getSessionManager().getStageGlobal(),
                        "Tip",
                        "Connection lost, preparing to reconnect. Please check your network.",
                        true, 430, 80);
            }
        } else if ("-1".equals(code) || "-2".equals(code) || "-5".equals(code)) {
            // Codes -1, -2 and -5 clear conflict state first and then log out.
            clearConflictValidationState(flag);
            invalidSessionHandler.accept(code);
        } else if ("3".equals(code)) {
            // 冲突推送/复查时直接登出，否则先安排延时复查
            if (flag == FLAG_CONFLICT_PUSH || flag == FLAG_CONFLICT_RECHECK) {
                invalidSessionHandler.accept(code);
            } else {
                scheduleConflictRecheck();
            }
        } else {
            // Any other code, success included, ends the conflict validation and lifts reconnect
            // suppression.
            clearConflictValidationState(flag);
        }
    }

    public static void handleTokenRejected(int code) {
        if (!tokenRejectedLogoutPending.compareAndSet(false, true)) {
            logger.debug("SafeValidateAccountPoller token rejected code={}, logout already pending", code);
            return;
        }
        logger.warn("SafeValidateAccountPoller token rejected code={}, logging out", code);
        // The int is turned into text, so 403 becomes "403" and handleInvalidSession shows the
        // token-rejected message.
        uiExecutor.accept(() -> invalidSessionHandler.accept(String.valueOf(code)));
    }

    private static boolean isTokenRejectedCode(String code) {
        return "402".equals(code) || "403".equals(code) || "404".equals(code) || "405".equals(code);
    }

    /**
     * Picks the message by code: "3" for another device, 402 to 405 for a rejected token, anything
     * else such as -1 for a password change; then logs out and calls stop, which invalidates every
     * pending guard.
     */
    private static void handleInvalidSession(String code) {
        if ("3".equals(code)) {
            PromptBox.showNotification("Tip",
                "You have logged in with this account on other devices.", true, 430, 80);
        } else if (isTokenRejectedCode(code)) {
            PromptBox.showNotification("Tip",
                BelieveManager.getI18nUtil().get("login.tokenRejected.relogin"), true, 470, 80);
        } else {
            PromptBox.showNotification("Tip",
                "Your password has been changed or for other reasons, you need to log in again.",
                true, 470, 80);
        }
        loginCommunication.getInstance().logout();
        stop();
    }

    /**
     * An exception becomes 404, so handleResponse treats it as a network failure.
     */
    private static int getValidateCode(Map<String, Object> param, String deviceUUId) {
        try {
            return validateInvoker.invoke(deviceUUId);
        } catch (Exception ex) {
            logger.warn("SafeValidateAccountPoller getValidateCode failed", ex);
            return 404;
        }
    }

    /**
     * Builds a guard without a source check from the current coordinator; when stopped that guard
     * is false and 404 returns without a server call. The code returns at once, while its handling
     * is still posted to the UI executor.
     */
    public static int checkValidate(Map<String, Object> param, String deviceUUId, int flag) {
        return checkValidate(deviceUUId, flag, validationGuard(coordinator, () -> true));
    }

    private static int checkValidate(String deviceUUId, int flag, BooleanSupplier current) {
        if (!current.getAsBoolean()) return 404;
        // Session captured before the call so the lock taken later belongs to the session the
        // response came from.
        SessionManager responseSession = BelieveManager.getSessionManager();
        final int code = getValidateCode(new HashMap<>(), deviceUUId);
        // Runs under the class lock, the same one checkConflict holds, and the session lock, and
        // rechecks the guard so a result arriving after stop or a reconnect is discarded.
        uiExecutor.accept(() -> {
            synchronized (SafeValidateAccountPoller.class) {
                synchronized (responseSession) {
                    if (!current.getAsBoolean()) return;
                    try {
                        handleResponse(String.valueOf(code), flag);
                        // Example: a conflict check returning 404 clears conflict state and then
                        // asks for a reconnect; one returning 3 or -1 logs out instead.
                        if ((flag == FLAG_CONFLICT_PUSH || flag == FLAG_CONFLICT_RECHECK)
                            && code != 3 && code != -1 && code != -2 && code != -5
                            && current.getAsBoolean()) {
                            ReconnectService.getInstance().requestReconnect();
                        }
                    } catch (Exception ex) {
                        logger.warn("SafeValidateAccountPoller handleResponse failed flag={} code={}",
                            flag, code, ex);
                    }
                }
            }
        });
        return code;
    }

    /**
     * 冲突发生时安排一次延时复查；复查期间抑制自动重连。
     */
    private static void scheduleConflictRecheck() {
        // A live pending conflict already has a recheck under way, so none is stacked.
        if (pendingConflict != null && pendingConflict.getAsBoolean()) return;
        logger.info("SafeValidateAccountPoller scheduling conflict recheck in {} second(s)",
            CONFLICT_RECHECK_DELAY_SECONDS);
        LifecycleTaskCoordinator owner = coordinator;
        if (owner == null) return;
        BooleanSupplier current = validationGuard(owner, () -> true);
        pendingConflict = current;
        ReconnectService.getInstance().suppressReconnectWhile(current);
        // CONFLICT_RECHECK_DELAY_SECONDS of 1 gives 1000 ms; the recheck runs with
        // FLAG_CONFLICT_RECHECK, so a repeated code 3 logs out.
        owner.scheduleLatest(TASK_CONFLICT_RECHECK, CONFLICT_RECHECK_DELAY_SECONDS * 1_000L,
            () -> {
                if (!current.getAsBoolean()) return;
                runValidateAsync(FLAG_CONFLICT_RECHECK,
                    "SafeValidateAccountPoller-conflictRecheck", current);
            });
    }

    private static void clearConflictValidationState(int flag) {
        // A foreground result must not end a conflict validation still in progress; conflict
        // results always clear it.
        if (flag == FLAG_FOREGROUND_CHECK && pendingConflict != null
            && pendingConflict.getAsBoolean()) {
            return;
        }
        pendingConflict = null;
        LifecycleTaskCoordinator current = coordinator;
        if (current == null) return;
        current.cancel(TASK_CONFLICT_RECHECK);
        ReconnectService.getInstance().setReconnectSuppressed(false);
    }

    private static LifecycleTaskCoordinator createCoordinator() {
        return new LifecycleTaskCoordinator("safe-validate-account-poller");
    }

    private static int invokeValidateApi(String deviceUUId) throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("civetVersion", BelieveManager.getSessionManager().getVerNumber());
        // The device ID is sent in lower case, and the password is passed through setSecretPd
        // before sending.
        param.put("deviceUUID", deviceUUId.toLowerCase());
        param.put("password", BelieveAPI.setSecretPd(
                BelieveManager.getSessionManager().getPassCode(), "YOUR_SECRET_KEY"));
        param.put("userno", BelieveManager.getSessionManager().getUsername());
        return BelieveAPI.validateAccount(param);
    }

    static void setUiExecutorForTest(java.util.function.Consumer<Runnable> testExecutor) {
        // Null restores the default; the same holds for the other two setters.
        uiExecutor = testExecutor == null ? Platform::runLater : testExecutor;
    }

    static void setValidateInvokerForTest(ValidateInvoker invoker) {
        validateInvoker = invoker == null ? SafeValidateAccountPoller::invokeValidateApi : invoker;
    }

    static void setInvalidSessionHandlerForTest(Consumer<String> handler) {
        invalidSessionHandler = handler == null ? SafeValidateAccountPoller::handleInvalidSession : handler;
    }

    static void resetTestHooks() {
        uiExecutor = Platform::runLater;
        validateInvoker = SafeValidateAccountPoller::invokeValidateApi;
        invalidSessionHandler = SafeValidateAccountPoller::handleInvalidSession;
        // Also lets handleTokenRejected fire again in the next test.
        tokenRejectedLogoutPending.set(false);
    }
}
