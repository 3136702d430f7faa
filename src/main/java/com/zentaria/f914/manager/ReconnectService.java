/*
 * Keeps an XMPP session alive by deciding when a re-login is needed and running at most one
 * re-login flow at a time on a single daemon scheduler thread. Callers enter through
 * requestReconnectFuture, requestReconnectForNetworkChangeFuture, onPingFailed or ensureConnected.
 * These may first run checkConnectionHealth, which pings on a separate health thread, and then
 * call scheduleReconnectIfNeeded, which sets reconnectInProgress and hands performReconnectFlow to
 * the scheduler, returning a future that completes with the flow's outcome. A lifecycle generation
 * counter, raised by stop and by switching suppression on, makes every in-flight ping, flow and
 * deferred recovery give up once its captured value no longer matches. After three failed attempts
 * with backoff, a failure timestamp holds back ordinary reconnect requests for a configurable
 * cooldown.
 */
package com.zentaria.f914.manager;

import com.zentaria.f914.login.loginCommunication;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.util.LoadingDialog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconnect service for the XMPP connection.
 * - One scheduler (SingleThreadScheduledExecutor).
 * - Reconnect flow performed immediately (on scheduler thread).
 * - After MAX_RETRY failures, further reconnect requests are held back for a cooldown period.
 *
 * Notes:
 * - Uses LoadingDialog to indicate background reconnection (show/hide on FX thread).
 * - Uses PingManager.pingMyServer(...) as the liveness check (boolean).
 */
public class ReconnectService {
    private static final Logger logger = LoggerFactory.getLogger(ReconnectService.class);
    /**
     * Singleton, cleared by stop, so the next getInstance builds a fresh service with a new
     * scheduler and fresh counters.
     */
    private static volatile ReconnectService instance;

    // scheduler used for reconnect tasks & monitoring
    private volatile ScheduledExecutorService scheduler;
    /**
     * Handle of the periodic monitor task, guarded by the instance monitor; cancelMonitorFuture
     * resets it to null.
     */
    private ScheduledFuture<?> monitorFuture = null;

    // state flags
    private final AtomicBoolean reconnectInProgress = new AtomicBoolean(false);
    /**
     * Only half of the suppression test: isReconnectSuppressed also consults suppressionGuard when
     * one is set.
     */
    private final AtomicBoolean reconnectSuppressed = new AtomicBoolean(false);
    /**
     * Number of open beginXmppOperation handles. While it is positive, health checks answer true
     * without pinging, and ping failures on a connected, authenticated connection are ignored.
     */
    private final AtomicInteger activeXmppOperations = new AtomicInteger(0);
    /**
     * Optional condition that limits suppression to the time it returns true.
     * suppressReconnectWhile sets it, and setReconnectSuppressed clears it.
     */
    private volatile BooleanSupplier suppressionGuard;
    /**
     * Set by startMonitorLoop and cleared when a reconnect flow starts, after a successful monitor
     * re-login, and by stop. Monitor ticks return immediately while it is false.
     */
    private final AtomicBoolean monitoring = new AtomicBoolean(false);

    /**
     * Attempts made in the current flow. scheduleReconnectIfNeeded resets it to 0 before each
     * flow, and performReconnectFlow compares it with MAX_RETRY.
     */
    private final AtomicInteger retryCounter = new AtomicInteger(0);

    // record last ping failure time (millis)
    private final AtomicLong lastPingFailureAt = new AtomicLong(0L);

    // time of the last fully failed reconnect flow (millis), 0 when none
    private final AtomicLong lastReconnectFailedAt = new AtomicLong(0L);
    /**
     * Result of the latest scheduled flow. It is never null: the constructor and stop install an
     * already completed false future.
     */
    private volatile CompletableFuture<Boolean> currentReconnectFuture;
    /**
     * Generation captured when the current flow started. If it differs from lifecycleGeneration, a
     * still-running flow is obsolete and callers go through recoverAfterObsoleteFlow.
     */
    private long currentReconnectGeneration;
    /**
     * One shared future for callers that arrive while an obsolete flow is still running, so they
     * all wait on a single follow-up request.
     */
    private CompletableFuture<Boolean> deferredRecoveryFuture;
    private long deferredRecoveryGeneration;
    /**
     * One-way flag: nothing in this class clears it, and a stopped instance refuses all work.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Incremented by stop, suppressReconnectWhile and setReconnectSuppressed(true). Work captured
     * under an older value stops at its next isLifecycleCurrent check.
     */
    private final AtomicLong lifecycleGeneration = new AtomicLong();
    /**
     * Separate daemon thread, so a ping of up to four seconds blocks neither the caller nor the
     * reconnect scheduler. stop shuts it down, after which execute rejects new pings.
     */
    private final ExecutorService healthExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "XMPP-HealthCheck");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Together with healthFuture and healthGeneration, identifies the pending ping so repeated
     * calls can share it.
     */
    private AbstractXMPPConnection healthConnection;
    private CompletableFuture<Boolean> healthFuture;
    private long healthGeneration;
    @FunctionalInterface
    interface PingProbe {
        /**
         * Pluggable liveness check: returns true when the server answered; exceptions are treated
         * as unhealthy by the caller.
         */
        boolean ping(AbstractXMPPConnection connection) throws Exception;
    }
    /**
     * Default probe pings the user's own server with a 4,000 ms timeout.
     */
    private volatile PingProbe pingProbe =
            connection -> PingManager.getInstanceFor(connection).pingMyServer(false, 4_000L);

    /**
     * Test hook that swaps the ping implementation used by checkConnectionHealth.
     */
    void setPingProbeForTest(PingProbe probe) {
        pingProbe = probe;
    }

    /**
     * Returns an already completed false when stopped, suppressed, lacking credentials, or when
     * the connection is absent, disconnected or unauthenticated. Otherwise it shares a pending
     * ping or starts one. The final answer is true only if the ping succeeded and, afterwards, the
     * generation, the session's connection and its connected and authenticated state are all still
     * current.
     */
    public synchronized CompletableFuture<Boolean> checkConnectionHealth() {
        AbstractXMPPConnection connection = currentConnection();
        long generation = lifecycleGeneration.get();
        if (stopped.get() || isReconnectSuppressed() || !hasReconnectCredentials()
                || connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
            return CompletableFuture.completedFuture(false);
        }
        // While any operation started by beginXmppOperation is open, no ping is sent and the
        // answer is true.
        if (activeXmppOperations.get() > 0) {
            logger.debug("XMPP health ping deferred activeOperations={}", activeXmppOperations.get());
            return CompletableFuture.completedFuture(true);
        }
        // Repeated calls while a ping for the same connection and generation is pending get the
        // same future, so at most one such ping runs at a time.
        if (healthConnection == connection && healthGeneration == generation
                && healthFuture != null && !healthFuture.isDone()) {
            return healthFuture;
        }
        healthConnection = connection;
        healthGeneration = generation;
        // The session's connection generation is captured so the ping can detect that the session
        // switched to another connection meanwhile.
        SessionManager session = BelieveManager.getSessionManager();
        long connectionGeneration = session.getConnectionGeneration();
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        healthFuture = result;
        try {
            healthExecutor.execute(() -> {
                boolean healthy = false;
                try {
                    // Checked before pinging so a stale connection is never pinged. healthy then
                    // stays false.
                    if (isLifecycleCurrent(generation)
                            && session.isCurrentConnection(connection, connectionGeneration)) {
                        healthy = pingProbe.ping(connection);
                    }
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag, which stop's shutdownNow sets; the result is
                    // false.
                    Thread.currentThread().interrupt();
                } catch (Exception error) {
                    logger.debug("XMPP health ping failed errorType={}", error.getClass().getSimpleName());
                }
                // Re-checked after the ping because it can take up to its timeout, during which
                // stop, suppression or a connection swap may happen.
                result.complete(healthy && isLifecycleCurrent(generation)
                        && session.isCurrentConnection(connection, connectionGeneration)
                        && connection.isConnected() && connection.isAuthenticated());
            });
        } catch (RejectedExecutionException stoppedExecutor) {
            // Reached after stop has shut the health executor down; the caller gets false instead
            // of an exception.
            result.complete(false);
        }
        return result;
    }

    /**
     * Joins a flow already running for the current generation. If the running flow belongs to an
     * older generation, it defers through recoverAfterObsoleteFlow. Otherwise it runs a health
     * check and only schedules a reconnect when that check says unhealthy. The result completes
     * false when the request is refused or the world changed meanwhile.
     */
    public synchronized CompletableFuture<Boolean> requestReconnectFuture(LoadingDialog dialog) {
        if (stopped.get() || isReconnectSuppressed()) {
            return CompletableFuture.completedFuture(false);
        }
        if (reconnectInProgress.get()) {
            if (currentReconnectGeneration == lifecycleGeneration.get()) {
                return currentReconnectFuture;
            }
            return recoverAfterObsoleteFlow(dialog);
        }
        long generation = lifecycleGeneration.get();
        SessionManager session = BelieveManager.getSessionManager();
        AbstractXMPPConnection connection = currentConnection();
        long connectionGeneration = session.getConnectionGeneration();
        // The callback may run on the health thread, or right here if the health future is already
        // complete.
        return checkConnectionHealth().thenCompose(healthy -> {
            // The lock is taken again because the callback runs later, possibly on another thread,
            // and must see a consistent reconnect state.
            synchronized (ReconnectService.this) {
                // If stop, suppression, a new session or a new connection came in while the ping
                // ran, the health answer no longer applies.
                if (!isLifecycleCurrent(generation) || session != BelieveManager.getSessionManager()
                        || connection != currentConnection()
                        || connectionGeneration != session.getConnectionGeneration()) {
                    hideDialog(dialog);
                    return CompletableFuture.completedFuture(false);
                }
                if (healthy) {
                    hideDialog(dialog);
                    return CompletableFuture.completedFuture(true);
                }
                // online=false skips the connected-state shortcut, since the health answer already
                // decided. Cooldown can still return the last flow's completed future; a refusal
                // (null) becomes false.
                CompletableFuture<Boolean> result = scheduleReconnectIfNeeded(dialog, false);
                return result == null ? CompletableFuture.completedFuture(false) : result;
            }
        });
    }

    /**
     * Runs with the monitor held. Callers in the same generation share one pending future. When
     * the obsolete flow's future settles, it issues a fresh requestReconnectFuture if generation
     * and session are unchanged. Example: setReconnectSuppressed(true) then (false) moves the
     * generation from 4 to 5 while flow 4 is still running. A caller at 5 gets this future, which
     * starts a new request once flow 4 ends.
     */
    private CompletableFuture<Boolean> recoverAfterObsoleteFlow(LoadingDialog dialog) {
        long generation = lifecycleGeneration.get();
        if (deferredRecoveryFuture != null && !deferredRecoveryFuture.isDone()
                && deferredRecoveryGeneration == generation) {
            return deferredRecoveryFuture;
        }
        SessionManager session = BelieveManager.getSessionManager();
        long connectionGeneration = session.getConnectionGeneration();
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        deferredRecoveryFuture = result;
        deferredRecoveryGeneration = generation;
        // whenComplete fires on normal, exceptional and stop-forced completion alike. The
        // generation check below turns the stop case into false.
        currentReconnectFuture.whenComplete((ignored, failure) -> {
            if (!isLifecycleCurrent(generation) || session != BelieveManager.getSessionManager()
                    || connectionGeneration != session.getConnectionGeneration()) {
                result.complete(false);
                return;
            }
            requestReconnectFuture(dialog).whenComplete((success, recoveryError) -> {
                if (recoveryError != null) {
                    result.completeExceptionally(recoveryError);
                } else {
                    result.complete(Boolean.TRUE.equals(success));
                }
            });
        });
        return result;
    }

    /**
     * Every long step rechecks this. Once the generation moves on, work captured under the old
     * value never becomes current again.
     */
    private boolean isLifecycleCurrent(long generation) {
        return !stopped.get() && !isReconnectSuppressed()
                && lifecycleGeneration.get() == generation && hasReconnectCredentials();
    }

    // configuration（按需修改）
    private final int MAX_RETRY = 3;
    /**
     * Period of startMonitorLoop's ping-and-re-login task.
     */
    private final int MONITOR_INTERVAL_SECONDS = 120; // monitor check interval
    // treat recent ping failure as valid reason to treat connection as needing reconnect
    private static final long PING_FAILURE_GRACE_MS = 5_000L;
    // backoff mode can be overridden via system property; cap and jitter are fixed
    private static final String BACKOFF_MODE = System.getProperty("believe.reconnect.backoffMode", "exp"); // "exp" or "legacy"
    /**
     * Cap for exponential backoff: attempt 6 would give 32,000 ms, which is capped to 30,000. With
     * MAX_RETRY 3, only attempts 1 and 2 sleep.
     */
    private static final long BACKOFF_CAP_MS = 30_000L;
    /**
     * Upper bound, inclusive, of the random delay added in exponential mode only.
     */
    private static final long BACKOFF_JITTER_MS = 500L;

    /**
     * Read once at class load; it defaults to 15,000 ms when the property is absent or unparsable.
     */
    private static final long RECONNECT_COOLDOWN_MS = parseLongProperty("believe.reconnect.cooldownMs", 15_000L);

    /**
     * Trims whitespace, so " 20000 " yields 20000. A blank value or "15s" yields the default. A
     * zero or negative value is kept, which makes isWithinFailureCooldown false whenever now is
     * not earlier than the failure time.
     */
    private static long parseLongProperty(String key, long defaultValue) {
        try {
            String raw = System.getProperty(key);
            return (raw == null || raw.isBlank()) ? defaultValue : Long.parseLong(raw.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    // LoadingDialog 模板（优先使用 LoadingDialog 作为“后台 loading”）
    private volatile LoadingDialog templateDialog = null;

    private ReconnectService() {
        // currentReconnectFuture starts completed with false, so the join and cooldown paths
        // always have a future to return.
        this.scheduler = newScheduler();
        this.currentReconnectFuture = CompletableFuture.completedFuture(false);
    }

    private ScheduledExecutorService newScheduler() {
        // A single daemon thread: reconnect flows and monitor ticks run one after another and do
        // not keep the JVM alive.
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ReconnectService-Scheduler");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Synchronized on the class, the same lock stop uses when clearing instance, so a call after
     * stop gets a new service.
     */
    public static synchronized ReconnectService getInstance() {
        if (instance == null) instance = new ReconnectService();
        return instance;
    }

    /**
     * 请求重连：程序逻辑应调用此方法（不带 dialog 的通用调用）
     */
    public void requestReconnect() {
        // Fire-and-forget: the result and any failure are dropped.
        requestReconnectFuture(null);
    }

    public void requestReconnectForNetworkChange() {
        requestReconnectForNetworkChangeFuture();
    }

    /**
     * Skips the health check and the failure cooldown (respectCooldown false). A network change
     * can therefore start a new flow right after three failures, though it still joins a running
     * flow.
     */
    public CompletableFuture<Boolean> requestReconnectForNetworkChangeFuture() {
        if (stopped.get() || isReconnectSuppressed()) {
            logger.info("requestReconnectForNetworkChange ignored: reconnect suppressed");
            return CompletableFuture.completedFuture(false);
        }
        if (!hasReconnectCredentials()) {
            logger.warn("requestReconnectForNetworkChange ignored: missing session credentials");
            return CompletableFuture.completedFuture(false);
        }
        // A null dialog makes performReconnectFlow fall back to prepareDialog.
        LoadingDialog lightDialog = null;
        CompletableFuture<Boolean> future = scheduleReconnectIfNeeded(lightDialog, false, false);
        return future == null ? CompletableFuture.completedFuture(false) : future;
    }

    /**
     * 有时你需要带 dialog 的重连（UI 正在登录过程中）
     */
        public boolean requestReconnect(LoadingDialog loadingDialog, boolean online) {
            // True whenever a future came back, including the healthy shortcut, a joined flow or a
            // cooldown hit. False only when the request was refused: stopped, suppressed, no
            // credentials or no scheduler.
            CompletableFuture<Boolean> reconnectFuture = scheduleReconnectIfNeeded(loadingDialog, online);
            return reconnectFuture != null;
    }

    /**
     * 内部：把实际工作（收到 loadingDialog）放到 scheduler 执行，保证序列化
     */
    private void requestReconnectAsync(LoadingDialog loadingDialog, boolean online) {
        scheduleReconnectIfNeeded(loadingDialog, online);
    }

    private CompletableFuture<Boolean> scheduleReconnectIfNeeded(LoadingDialog loadingDialog, boolean online) {
        // The ordinary path applies the failure cooldown.
        return scheduleReconnectIfNeeded(loadingDialog, online, true);
    }

    /**
     * Returns null when the request is refused outright; otherwise returns a completed true
     * (healthy shortcut), the running flow's future, the last flow's future (cooldown), or a new
     * flow's future. The dialog is hidden on every path that does not hand it to a new flow.
     */
    private CompletableFuture<Boolean> scheduleReconnectIfNeeded(LoadingDialog loadingDialog, boolean online, boolean respectCooldown) {
        if (stopped.get() || isReconnectSuppressed()) {
            hideDialog(loadingDialog);
            logger.info("requestReconnect ignored: reconnect suppressed");
            return null;
        }
        if (!hasReconnectCredentials()) {
            hideDialog(loadingDialog);
            reconnectInProgress.set(false);
            logger.warn("requestReconnect ignored: missing session credentials");
            return null;
        }
        logger.info("requestReconnect_Start...");

        // The volatile field is read once so stop nulling it cannot cause a null dereference
        // below. A scheduler shut down after this check makes execute reject, which is handled at
        // the end.
        ScheduledExecutorService s = scheduler;
        if (s == null || s.isShutdown()) {
            hideDialog(loadingDialog);
            logger.info("requestReconnect ignored: scheduler not available");
            return null;
        }

        AbstractXMPPConnection conn = currentConnection();

        // 若存在近期的 ping 失败记录（within PING_FAILURE_GRACE_MS），允许执行重连。
        long pingFailureAgeMs = System.currentTimeMillis() - lastPingFailureAt.get();
        // Zero means no failure recorded. Example: a failure at t and a request at t+3,000 gives
        // true (3,000 < 5,000); at t+6,000 it gives false.
        boolean recentlyPingFailed = (lastPingFailureAt.get() > 0) && (pingFailureAgeMs < PING_FAILURE_GRACE_MS);

        // The healthy shortcut applies only when the caller passes online=true. A ping failure
        // within the grace window forces a reconnect even on a connection that looks fine.
        if (conn != null && conn.isConnected() && conn.isAuthenticated() && online && !recentlyPingFailed) {
            hideDialog(loadingDialog);
            logger.info("requestReconnect ignored: connection healthy");
            return CompletableFuture.completedFuture(true);
        } else if (recentlyPingFailed) {
            logger.warn("requestReconnect proceeds despite connected/authenticated state because recent ping failed ageMs={}", pingFailureAgeMs);
        }

        // Makes the check of reconnectInProgress, the cooldown check and the installation of a new
        // future one atomic step for every method synchronized on this instance.
        synchronized (this) {
            if (reconnectInProgress.get()) {
                hideDialog(loadingDialog); // duplicate dialog close
                logger.info("requestReconnect ignored: already reconnecting, duplicate dialog closed");
                logger.info("requestReconnect ignored: already reconnecting");
                return currentReconnectGeneration == lifecycleGeneration.get()
                        ? currentReconnectFuture : recoverAfterObsoleteFlow(loadingDialog);
            }

            // The cooldown returns the failed flow's future, already completed false. Example: the
            // third failure ends at t; a request at t+10,000 is held back by a 15,000 ms cooldown,
            // and one at t+16,000 starts a new flow.
            if (respectCooldown && isWithinFailureCooldown(System.currentTimeMillis())) {
                hideDialog(loadingDialog);
                long sinceMs = System.currentTimeMillis() - lastReconnectFailedAt.get();
                logger.info("requestReconnect ignored: within failure cooldown sinceMs={} cooldownMs={}", sinceMs, RECONNECT_COOLDOWN_MS);
                return currentReconnectFuture;
            }

            reconnectInProgress.set(true);
            retryCounter.set(0);
            // Leftover monitor ticks become no-ops while a flow owns the reconnect.
            monitoring.set(false);
            CompletableFuture<Boolean> reconnectFuture = new CompletableFuture<>();
            currentReconnectFuture = reconnectFuture;
            logger.info("requestReconnect_Execute...");
            long generation = lifecycleGeneration.get();
            currentReconnectGeneration = generation;

            try {
                s.execute(() -> {
                    try {
                        // Checked again on the scheduler thread because stop or suppression may
                        // happen between submission and start.
                        boolean success = isLifecycleCurrent(generation)
                                && performReconnectFlow(loadingDialog, generation);
                        // The flag is cleared and the future completed in one locked step. A
                        // caller holding the lock never sees the flag set with the future already
                        // done, or cleared with it still pending.
                        synchronized (ReconnectService.this) {
                            reconnectInProgress.set(false);
                            reconnectFuture.complete(success);
                        }
                        logger.info("Reconnect scheduled result: {}", success);
                    } catch (Throwable t) {
                        logger.error("Reconnect scheduled flow failed", t);
                        hideDialog(loadingDialog);
                        synchronized (ReconnectService.this) {
                            reconnectInProgress.set(false);
                            reconnectFuture.completeExceptionally(t);
                        }
                    }
                });
            } catch (RejectedExecutionException stoppedExecutor) {
                // The scheduler was shut down between the availability check and execute.
                reconnectInProgress.set(false);
                hideDialog(loadingDialog);
                reconnectFuture.complete(false);
            }
            return reconnectFuture;
        }
    }

    /**
     * 外部（网络监听/Ping 失败）在检测到可能回连时调用
     */
    public void onPingFailed() {
        onPingFailed(currentConnection());
    }

    /**
     * Ignores notifications from any connection other than the current one. It also ignores them
     * while an operation is open on a still connected, authenticated connection. Otherwise it
     * records the failure time, which lets scheduleReconnectIfNeeded bypass the healthy shortcut
     * for 5 s, and requests a reconnect that respects cooldown.
     */
    public synchronized void onPingFailed(AbstractXMPPConnection source) {
        if (stopped.get() || isReconnectSuppressed() || source == null || source != currentConnection()
                || !hasReconnectCredentials()) {
            return;
        }
        if (activeXmppOperations.get() > 0 && source.isConnected() && source.isAuthenticated()) {
            logger.debug("Ping failure deferred while XMPP operation is active activeOperations={}",
                    activeXmppOperations.get());
            return;
        }
        lastPingFailureAt.set(System.currentTimeMillis());
        logger.warn("Ping failed notification received -> request reconnect");
        scheduleReconnectIfNeeded(null, false);
    }

    public boolean isStopped() {
        return stopped.get();
    }

    public boolean isReconnectInProgress() {
        return reconnectInProgress.get();
    }

    /**
     * Uses the same 5,000 ms window as scheduleReconnectIfNeeded.
     */
    public boolean hasRecentPingFailure() {
        long lastFailureAt = lastPingFailureAt.get();
        return lastFailureAt > 0 && (System.currentTimeMillis() - lastFailureAt) < PING_FAILURE_GRACE_MS;
    }

    /* --------------------------- Backoff helpers --------------------------- */
    /** package-visible for tests: compute backoff ms for a given attempt (1-based) and mode */
    static long computeBackoffMs(int attempt, String mode) {
        // Legacy mode grows linearly: 1,000, 2,000 and 3,000 ms for attempts 1 to 3. An attempt of
        // 0 gives 0 here.
        if ("legacy".equalsIgnoreCase(mode)) {
            return 1000L * attempt;
        }
        // exp: base 1000 * 2^(attempt-1) capped
        int shift = Math.max(0, attempt - 1);
        // Exponential mode gives attempt 1 → 1,000, 2 → 2,000, 3 → 4,000 ms. Attempts of 0 or
        // below are clamped to shift 0 (1,000 ms). Capping the shift at 20 keeps the product far
        // from long overflow.
        long base = 1000L * (1L << Math.min(shift, 20)); // avoid huge shift overflow, cap shift to 20
        return Math.min(base, BACKOFF_CAP_MS);
    }

    /**
     * Blocks the scheduler thread, so no other scheduled task runs during the wait. An interrupt
     * ends the sleep early and restores the flag, which the flow loop's interrupt check then acts
     * on.
     */
    private void sleepBackoff(int attempt) {
        long delay = computeBackoffMs(attempt, BACKOFF_MODE);
        if (!"legacy".equalsIgnoreCase(BACKOFF_MODE)) {
            // jitter 0..BACKOFF_JITTER_MS
            delay += ThreadLocalRandom.current().nextLong(BACKOFF_JITTER_MS + 1);
        }
        logger.info("Reconnect backoff attempt={} mode={} delayMs={}", attempt, BACKOFF_MODE, delay);
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** Package-visible for tests: returns true if now is within failure cooldown for reconnect. */
    boolean isWithinFailureCooldown(long now) {
        // A value of 0 means no failed flow is recorded, so there is no cooldown.
        long last = lastReconnectFailedAt.get();
        return last > 0 && (now - last) < RECONNECT_COOLDOWN_MS;
    }

    /**
     * Test hook that sets the failure time used by the cooldown check.
     */
    void setLastReconnectFailedAtForTest(long ts) {
        lastReconnectFailedAt.set(ts);
    }

    /* --------------------------- performReconnectFlow --------------------------- */
    private boolean performReconnectFlow(LoadingDialog dialog, long generation) {
        if (!isLifecycleCurrent(generation)) {
            return false;
        }
        // prepareDialog can block this thread for up to about ten seconds off the FX thread, hence
        // the second lifecycle check below.
        if (dialog == null) {
            dialog = prepareDialog();
        }
        if (!isLifecycleCurrent(generation)) {
            hideDialog(dialog);
            return false;
        }
        showDialog(dialog);

        boolean success = false;
        try {
            // Trace: attempt 1 fails, then sleeps about 1,000 to 1,500 ms; attempt 2 fails, then
            // sleeps about 2,000 to 2,500 ms; attempt 3 fails, the counter reaches 3, and the loop
            // exits without sleeping, so the cooldown is stamped.
            while (retryCounter.get() < MAX_RETRY && !success) {
                // An interrupt here usually comes from stop's shutdownNow on the scheduler.
                if (!isLifecycleCurrent(generation) || Thread.currentThread().isInterrupted()) {
                    logger.warn("Reconnect flow aborted: missing session credentials");
                    hideDialog(dialog);
                    return false;
                }
                int attempt = retryCounter.incrementAndGet();
                logger.info("Reconnect attempt {}/{}", attempt, MAX_RETRY);

                // log current connection state if available (for diagnostics)
                AbstractXMPPConnection conn = currentConnection();
                logger.info("Reconnect attempt {} currentConnection connected={} authenticated={}",
                        attempt,
                        conn != null && conn.isConnected(),
                        conn != null && conn.isAuthenticated());

                try {
                    logger.info("Re-login will begin on attempt {}", attempt);
                    // reLogin runs on this scheduler thread (so duplicates are prevented by reconnectInProgress).
                    success = loginCommunication.getInstance().reLogin(dialog, currentController());
                    // A login that finished after stop or suppression is reported as false.
                    if (!isLifecycleCurrent(generation)) {
                        return false;
                    }
                    if (success) {
                        // reset ping failure timestamp to avoid immediate further requests
                        lastPingFailureAt.set(0L);
                        logger.info("Re-login successful on attempt {}", attempt);
                    } else {
                        logger.warn("Re-login failed on attempt {}", attempt);
                    }
                } catch (Exception e) {
                    logger.warn("Reconnect attempt {} failed: {}", attempt, e.getMessage(), e);
                } finally {
                    hideDialog(dialog);
                }

                if (!isLifecycleCurrent(generation)) {
                    return false;
                }

                // No backoff after the last allowed attempt.
                if (!success && retryCounter.get() < MAX_RETRY) {
                    sleepBackoff(attempt);
                }
            }

            if (!success) {
                logger.warn("All {} reconnect attempts failed. Entering cooldown for {}ms.", MAX_RETRY, RECONNECT_COOLDOWN_MS);
                // Starts the cooldown window checked by isWithinFailureCooldown; success at 509
                // clears it.
                lastReconnectFailedAt.set(System.currentTimeMillis());
                hideDialog(dialog);
            } else {
                lastReconnectFailedAt.set(0L);
                logger.info("Reconnect flow finished with success.");
            }
            return success;
        } catch (Throwable t) {
            logger.error("Unexpected error in performReconnectFlow: ", t);
            return false;
        }
    }

    /* --------------------------- monitor logic --------------------------- */
    /**
     * Start a monitor that runs on the scheduler thread and pings the server
     * periodically. When server appears reachable, call loginCommunication.reLogin.
     */
    private synchronized void startMonitorLoop(LoadingDialog dialog) {
        // dialog is dereferenced directly on both early exits, so it must be non-null.
        ScheduledExecutorService s = scheduler;
        if (s == null || s.isShutdown()) {
            dialog.close();
            logger.debug("startMonitorLoop ignored: scheduler not available");
            return;
        }
        if (monitoring.get()) {
            dialog.close();
            logger.debug("Monitor already running; skipping start");
            return;
        }
        monitoring.set(true);

        // Initial delay 0 gives one ping right away, then one every 120 s. On the single scheduler
        // thread, ticks never overlap and wait behind a running reconnect flow.
        monitorFuture = scheduler.scheduleAtFixedRate(() -> {
            if (!monitoring.get()) return;
            try {
                // Ping server (use current active conn object)
                logger.info("Monitor: ping server to check availability...");

                AbstractXMPPConnection conn = currentConnection();
                if (conn == null) {
                    logger.debug("Monitor: connection is null, skip this round");
                    return;
                }
                PingManager pm = PingManager.getInstanceFor(conn);
                boolean ok = false;
                try {
                    // Monitor pings pass true as the first argument, unlike the default probe,
                    // with the same 4,000 ms timeout.
                    ok = pm.pingMyServer(true, 4_000L);
                } catch (Exception pingEx) {
                    // treat as not ok
                    logger.debug("Monitor ping exception: {}", pingEx.getMessage());
                }

                if (ok) {
                    logger.info("Monitor: server reachable -> attempt re-login");
                    // only try relogin if we are not already in progress
                    if (reconnectInProgress.compareAndSet(false, true)) {
                        try {
                            showDialog(dialog);
                            try {
                                boolean success = loginCommunication.getInstance().reLogin(dialog, currentController());
                                if (success) {
                                    logger.info("Monitor re-login successful -> stopping monitor");
                                    monitoring.set(false);
                                    reconnectInProgress.set(false);
                                    // cancel monitoring task
                                    cancelMonitorFuture();
                                } else {
                                    logger.warn("Monitor re-login failed");
                                    reconnectInProgress.set(false);
                                }
                            } finally {
                                hideDialog(dialog);
                            }
                        } catch (Exception e) {
                            logger.warn("Monitor re-login failed: {}", e.getMessage(), e);
                            reconnectInProgress.set(false);
                        }
                    } else {
                        logger.debug("Monitor found server but reconnect already in progress");
                    }
                } else {
                    logger.debug("Monitor: server still unreachable");
                }
            } catch (Throwable t) {
                logger.warn("Monitor execution throws: {}", t.getMessage(), t);
            }
        }, 0, MONITOR_INTERVAL_SECONDS, TimeUnit.SECONDS);

        logger.info("Monitor scheduled (every {}s)", MONITOR_INTERVAL_SECONDS);
    }

    /**
     * Idempotent: it cancels only a live task, with interruption, and always clears the handle.
     */
    private synchronized void cancelMonitorFuture() {
        if (monitorFuture != null && !monitorFuture.isCancelled() && !monitorFuture.isDone()) {
            monitorFuture.cancel(true);
            logger.info("Monitor future cancelled");
        }
        monitorFuture = null;
    }

    /* --------------------------- stop / shutdown --------------------------- */
    public synchronized void stop() {
        // Order matters. Raising stopped and the generation first makes every running ping, flow
        // and deferred recovery see isLifecycleCurrent false. Completing the futures then releases
        // waiters, and shutting down the executors interrupts their threads. Clearing the
        // singleton last lets getInstance build a fresh service.
        stopped.set(true);
        lifecycleGeneration.incrementAndGet();
        monitoring.set(false);
        reconnectInProgress.set(false);

        // 先标记为 suppress，阻断后续 requestReconnect/schedule 新任务
        reconnectSuppressed.set(true);

        if (healthFuture != null) {
            // complete has no effect on futures that are already done.
            healthFuture.complete(false);
        }
        healthExecutor.shutdownNow();

        if (currentReconnectFuture != null) {
            currentReconnectFuture.complete(false);
        }
        if (deferredRecoveryFuture != null) {
            deferredRecoveryFuture.complete(false);
        }

        cancelMonitorFuture();
        // Installed after the old future was completed, so later joins get false immediately.
        currentReconnectFuture = CompletableFuture.completedFuture(false);

        ScheduledExecutorService oldScheduler = scheduler;
        scheduler = null;
        synchronized (ReconnectService.class) {
            // Cleared only if this object is still the singleton, under the same class lock
            // getInstance uses.
            if (instance == this) {
                instance = null;
            }
        }

        if (oldScheduler != null) {
            oldScheduler.shutdownNow();
            try {
                // Waits at most one second; stop returns even if the scheduler thread has not
                // finished.
                oldScheduler.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }

        logger.info("ReconnectService stopped");
    }

    public boolean isReconnectSuppressed() {
        BooleanSupplier guard = suppressionGuard;
        // With a guard set, suppression lasts only while the guard returns true, and it is
        // evaluated on every call. When the guard turns false, reconnects resume under the already
        // raised generation.
        return reconnectSuppressed.get() && (guard == null || guard.getAsBoolean());
    }

    /**
     * Acts only when the guard is true at the time of the call. Raising the generation cancels
     * in-flight work captured before suppression.
     */
    public synchronized void suppressReconnectWhile(BooleanSupplier current) {
        if (!stopped.get() && current.getAsBoolean()) {
            lifecycleGeneration.incrementAndGet();
            suppressionGuard = current;
            reconnectSuppressed.set(true);
        }
    }

    /**
     * Raises the generation only when entering suppression from an unsuppressed state. It also
     * drops any guard, making suppression unconditional, and false lifts it without a raise. After
     * stop it does nothing.
     */
    public synchronized void setReconnectSuppressed(boolean suppressed) {
        if (stopped.get()) {
            return;
        }
        if (suppressed && !isReconnectSuppressed()) {
            lifecycleGeneration.incrementAndGet();
        }
        suppressionGuard = null;
        reconnectSuppressed.set(suppressed);
        logger.info("ReconnectService reconnectSuppressed={}", suppressed);
    }

    public AutoCloseable beginXmppOperation(String operation) {
        // Counts one open operation. The returned AutoCloseable fits try-with-resources and
        // decrements exactly once, since repeated closes are ignored. The count never drops below
        // zero.
        int active = activeXmppOperations.incrementAndGet();
        logger.debug("XMPP operation start operation={} activeOperations={}", operation, active);
        AtomicBoolean closed = new AtomicBoolean(false);
        return () -> {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            int remaining = activeXmppOperations.updateAndGet(value -> Math.max(0, value - 1));
            logger.debug("XMPP operation finish operation={} activeOperations={}", operation, remaining);
        };
    }

    /* --------------------------- dialog / controller helpers --------------------------- */
    private LoadingDialog prepareDialog() {
        // Once created, the dialog is cached and reused by every later flow that passes no dialog.
        if (templateDialog != null) return templateDialog;

        if (Platform.isFxApplicationThread()) {
            try {
                Stage mainWindow = BelieveManager.getSessionManager().getStageGlobal();
                if (mainWindow == null) {
                    mainWindow = BelieveManager.getSessionManager().getStageLogin();
                }
                LoadingDialog.Theme theme = "light".equals(BelieveManager.getSessionManager().getStyleMode())
                        ? LoadingDialog.Theme.LIGHT : LoadingDialog.Theme.DARK;
                templateDialog = new LoadingDialog(
                        mainWindow,
                        theme,
                        BelieveManager.getI18nUtil().get("main.lightDialog.history"));
            } catch (Exception e) {
                logger.warn("Failed to create LoadingDialog on FX thread: {}", e.getMessage(), e);
            }
            return templateDialog;
        } else {
            // Off the FX thread, creation is queued with runLater and polled. If creation fails or
            // takes longer than about ten seconds, the cache holds null and the flow runs without
            // a dialog, since show and hide ignore null.
            final LoadingDialog[] holder = new LoadingDialog[1];
            Platform.runLater(() -> {
                try {
                    Stage mainWindow = BelieveManager.getSessionManager().getStageGlobal();
                    if (mainWindow == null) {
                        mainWindow = BelieveManager.getSessionManager().getStageLogin();
                    }
                    LoadingDialog.Theme theme = "light".equals(BelieveManager.getSessionManager().getStyleMode())
                            ? LoadingDialog.Theme.LIGHT : LoadingDialog.Theme.DARK;
                    holder[0] = new LoadingDialog(
                            mainWindow,
                            theme,
                            BelieveManager.getI18nUtil().get("main.lightDialog.history")
                    );
                } catch (Exception e) {
                    logger.warn("Failed to create LoadingDialog on FX thread: {}", e.getMessage(), e);
                }
            });
            // wait max 10s
            try {
                int waited = 0;
                // Polls in whole seconds, so the caller usually waits at least one second even
                // when the dialog is ready sooner.
                while (holder[0] == null && waited < 10_000) {
                    Thread.sleep(1000);
                    waited += 1000;
                }
            } catch (InterruptedException ignored) {
            }
            templateDialog = holder[0];
            return templateDialog;
        }
    }

    /**
     * Queued on the FX thread like hideDialog, so a hide issued after a show runs after it. The
     * isShow check avoids showing an already visible dialog.
     */
    public void showDialog(LoadingDialog dlg) {
        if (dlg == null) return;
        Platform.runLater(() -> {
            try {
                if (!dlg.isShow()) dlg.show();
            } catch (Exception e) {
                logger.debug("showDialog error: {}", e.getMessage());
            }
        });
    }

    private void hideDialog(LoadingDialog dlg) {
        if (dlg == null) return;
        // Closes without checking state; FX-side errors are only logged at debug level.
        Platform.runLater(() -> {
            try {
                dlg.close();
            } catch (Exception e) {
                logger.debug("hideDialog error: {}", e.getMessage());
            }
        });
    }

    /**
     * get current connection from BelieveManager
     */
    private AbstractXMPPConnection currentConnection() {
        // Any failure maps to null, which every caller here treats as no usable connection.
        try {
            return BelieveManager.getConnection();
        } catch (Exception e) {
            logger.warn("currentConnection() failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * get main controller from the current session
     */
    private MainWindowsController currentController() {
        try {
            // Null on failure, and reLogin receives it as is.
            return BelieveManager.getSessionManager().getMainWindowsController();
        } catch (Exception e) {
            logger.warn("currentController() failed: {}", e.getMessage());
            return null;
        }
    }

    boolean hasReconnectCredentials() {
        try {
            // Requires a session plus a username and pass code that are neither null, empty nor
            // whitespace, as StringUtils.isNotBlank defines.
            SessionManager session = BelieveManager.getSessionManager();
            return session != null
                    && StringUtils.isNotBlank(session.getUsername())
                    && StringUtils.isNotBlank(session.getPassCode());
        } catch (Exception e) {
            logger.warn("hasReconnectCredentials() failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Ensure the XMPP connection is ready. If the current thread is the FX Application Thread,
     * this will trigger a reconnect/login flow asynchronously and immediately return false.
     * For background threads, it blocks until login completes (or times out).
     */
    public boolean ensureConnected(LoadingDialog loadingDialog, long timeoutMs) {
        // On the FX thread it never blocks: it only triggers the request and returns false, even
        // when the connection is healthy.
        if (Platform.isFxApplicationThread()) {
            requestReconnectFuture(loadingDialog);
            return false;
        }
        try {
            // The timeout is clamped to at least 1 ms, so 0 waits 1 ms. Only a future completing
            // true gives true; false or null give false.
            return Boolean.TRUE.equals(requestReconnectFuture(loadingDialog)
                    .get(Math.max(1L, timeoutMs), TimeUnit.MILLISECONDS));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException failure) {
            logger.debug("ensureConnected did not complete errorType={}", failure.getClass().getSimpleName());
        }
        return false;
    }
}
