/*
 * Coordinates offline sync work so that only one sync permit holds the active slot at a time, and
 * lets all of that work be cancelled at once. A global generation counter is the cancellation
 * token: cancelAll increments it, clears the slot, interrupts every registered thread and resets
 * session flags, so any thread holding an older token sees itself as cancelled. tryAcquireSync
 * hands out a SyncPermit, and tasks created from it are counted; the slot is released when the
 * count falls back to zero. While a task runs, its thread carries the token and permit in
 * thread-locals, which child tasks and runIfCurrentSync read.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OfflineSyncCancellation {

    private static final Logger logger = LoggerFactory.getLogger(OfflineSyncCancellation.class);
    /**
     * Sentinel for an empty permit slot and for no reconnect time yet; permit ids start at 1
     * through incrementAndGet, so they do not meet it.
     */
    private static final long NO_ACTIVE_SYNC = Long.MIN_VALUE;
    /**
     * Read once from a system property and clamped to 1..8 with default 6; for example "20" gives
     * 8 and "abc" gives 6.
     */
    private static final int MAX_BATCH_PARALLELISM = parseIntProperty(
            "believe.offline.maxParallelism", 6, 1, 8);
    /**
     * Clamped to 0..30000 ms with default 3000; 0 turns reconnect debouncing off in
     * isReconnectDebounced.
     */
    private static final long RECONNECT_SYNC_DEBOUNCE_MS = parseLongProperty(
            "believe.offline.reconnectDebounceMs", 3_000L, 0L, 30_000L);

    /**
     * Cancellation token; each cancelAll increments it, so any token captured earlier no longer
     * matches.
     */
    private static final AtomicLong generation = new AtomicLong(0L);
    private static final AtomicLong nextSyncPermitId = new AtomicLong(0L);
    /**
     * The single active-sync slot: a permit id, or NO_ACTIVE_SYNC when free.
     */
    private static final AtomicLong activeSyncPermitId = new AtomicLong(NO_ACTIVE_SYNC);
    /**
     * Start time of the last acquired reconnect sync; cancelAll resets it so the next reconnect is
     * not debounced.
     */
    private static final AtomicLong lastReconnectSyncStartedAt = new AtomicLong(NO_ACTIVE_SYNC);
    /**
     * Set by registerCurrentThread and SyncTask.run and removed by unregisterCurrentThread.
     */
    private static final ThreadLocal<Long> threadGeneration = new ThreadLocal<>();
    private static final ThreadLocal<Long> threadSyncPermitId = new ThreadLocal<>();
    private static final ThreadLocal<SyncPermit> threadSyncPermit = new ThreadLocal<>();
    /**
     * Threads that cancelAll interrupts; entries are added on register and removed on unregister.
     */
    private static final Set<Thread> activeThreads = ConcurrentHashMap.newKeySet();

    private OfflineSyncCancellation() {
    }

    /**
     * Returned by tryAcquireSync whether or not the slot was won; reason records why. participants
     * and completed are guarded by this permit's monitor.
     */
    public static final class SyncPermit {
        private final boolean acquired;
        private final long cancellationToken;
        private final long permitId;
        private final String reason;
        private int participants;
        private boolean completed;

        private SyncPermit(boolean acquired, long cancellationToken, long permitId, String reason) {
            this.acquired = acquired;
            this.cancellationToken = cancellationToken;
            this.permitId = permitId;
            this.reason = reason;
        }

        public boolean isAcquired() {
            return acquired;
        }

        public long getCancellationToken() {
            return cancellationToken;
        }

        public long getPermitId() {
            return permitId;
        }

        public String getReason() {
            return reason;
        }

        /**
         * The participant is counted before the task is returned, so the permit cannot finish
         * while the caller still holds it. Once the count has reached zero the permit is completed
         * for good: if a first task finishes before a second is created, createTask throws. A
         * permit on which no task is ever created keeps the slot until releaseSync or cancelAll
         * runs.
         */
        public synchronized SyncTask createTask(Runnable action) {
            Objects.requireNonNull(action, "action");
            if (!acquired || completed) {
                throw new IllegalStateException("sync permit is not available");
            }
            SyncTask task = new SyncTask(this, action);
            participants++;
            return task;
        }

        /**
         * Each task calls this once, because SyncTask's state change allows only one completion.
         * releaseSync clears the slot only if this permit still holds it, so after a cancelAll a
         * newer sync's slot is untouched.
         */
        private synchronized void taskCompleted() {
            participants--;
            if (participants == 0) {
                completed = true;
                releaseSync(permitId);
            }
        }
    }

    /**
     * State moves CREATED to RUNNING to CLOSED, or straight from CREATED to CLOSED when closed
     * unstarted; either path reports completion to the permit once.
     */
    public static final class SyncTask implements Runnable, AutoCloseable {
        private static final int CREATED = 0;
        private static final int RUNNING = 1;
        private static final int CLOSED = 2;

        private final SyncPermit permit;
        private final Runnable action;
        private final AtomicInteger state = new AtomicInteger(CREATED);

        private SyncTask(SyncPermit permit, Runnable action) {
            this.permit = permit;
            this.action = action;
        }

        @Override
        public void run() {
            // A second run, or a run after close, does nothing.
            if (!state.compareAndSet(CREATED, RUNNING)) {
                return;
            }
            try {
                // The thread gets the permit's token, not the live generation, so if cancelAll
                // happened since acquisition the check below throws and the action is skipped,
                // while the finally block still completes the task.
                registerCurrentThread(permit.cancellationToken, permit.permitId);
                threadSyncPermit.set(permit);
                throwIfCurrentThreadCancelled();
                action.run();
            } finally {
                // Nested finally so the permit is told even if unregistering fails.
                try {
                    unregisterCurrentThread();
                } finally {
                    state.set(CLOSED);
                    permit.taskCompleted();
                }
            }
        }

        /**
         * Daemon thread, so it does not keep the JVM alive.
         */
        public void start(String name) {
            start(action -> {
                Thread thread = new Thread(action, name);
                thread.setDaemon(true);
                return thread;
            });
        }

        public void start(ThreadFactory factory) {
            try {
                Thread thread = Objects.requireNonNull(factory.newThread(this), "worker thread");
                thread.start();
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        @Override
        public void close() {
            // After run has begun this is a no-op, so closing a started task never counts it
            // twice.
            if (state.compareAndSet(CREATED, CLOSED)) {
                permit.taskCompleted();
            }
        }
    }

    /**
     * Creates a background child task that belongs to the sync currently bound
     * to the calling thread. The caller still owns start/submit.
     */
    public static SyncTask createChildSyncTask(Runnable action) {
        // threadSyncPermit is set only inside SyncTask.run, so children can only be made from a
        // running sync task. That parent is still counted, so the permit cannot have completed
        // yet.
        SyncPermit parent = threadSyncPermit.get();
        if (parent == null) {
            throw new IllegalStateException("background sync requires an owning sync task");
        }
        return parent.createTask(action);
    }

    /**
     * Runs a mutable sync update only while the caller is the current permit
     * owner. The generation check is repeated under the same lock used by
     * cancellation so cancelAll cannot interleave between validation and write.
     */
    public static synchronized void runIfCurrentSync(Runnable update) {
        SyncPermit permit = threadSyncPermit.get();
        // Both checks must pass: no cancelAll since the permit was issued, and the permit still
        // holds the slot. Otherwise the update is dropped silently.
        if (permit == null
                || permit.cancellationToken != generation.get()
                || permit.permitId != activeSyncPermitId.get()) {
            return;
        }
        update.run();
    }

    public static SyncPermit tryAcquireSync(boolean reconnect) {
        return tryAcquireSync(reconnect, System.currentTimeMillis());
    }

    static synchronized SyncPermit tryAcquireSync(boolean reconnect, long nowMillis) {
        long token = generation.get();
        // A permit id is used up even when the acquisition is refused.
        long permitId = nextSyncPermitId.incrementAndGet();
        if (!activeSyncPermitId.compareAndSet(NO_ACTIVE_SYNC, permitId)) {
            long activeId = activeSyncPermitId.get();
            logger.info("[OFFLINE_CONTROL] event=sync_skipped reason=already_running reconnect={} activePermitId={}",
                    reconnect, activeId);
            return new SyncPermit(false, token, permitId, "already_running");
        }
        // If the generation moved since it was read, the slot just taken is handed back and the
        // permit is refused.
        if (token != generation.get()) {
            activeSyncPermitId.compareAndSet(permitId, NO_ACTIVE_SYNC);
            return new SyncPermit(false, token, permitId, "cancelled_generation");
        }
        long lastReconnect = lastReconnectSyncStartedAt.get();
        // Only reconnect syncs are debounced. For example, with the last reconnect at 10000, now
        // at 11500 and a 3000 ms window, 1500 < 3000, so the slot is handed back and the call is
        // skipped.
        if (reconnect && isReconnectDebounced(nowMillis, lastReconnect)) {
            activeSyncPermitId.compareAndSet(permitId, NO_ACTIVE_SYNC);
            logger.info("[OFFLINE_CONTROL] event=sync_skipped reason=reconnect_debounce elapsed={}ms debounce={}ms",
                    Math.max(0L, nowMillis - lastReconnect),
                    RECONNECT_SYNC_DEBOUNCE_MS);
            return new SyncPermit(false, token, permitId, "reconnect_debounce");
        }
        if (reconnect) {
            // Only acquired reconnect syncs move the debounce timestamp.
            lastReconnectSyncStartedAt.set(nowMillis);
        }
        logger.info("[OFFLINE_CONTROL] event=sync_acquired reconnect={} generation={} permitId={} maxParallelism={}",
                reconnect, token, permitId, MAX_BATCH_PARALLELISM);
        return new SyncPermit(true, token, permitId, "acquired");
    }

    public static synchronized void releaseSync(long permitId) {
        // Compare-and-set, so a stale or foreign id leaves the slot alone.
        if (activeSyncPermitId.compareAndSet(permitId, NO_ACTIVE_SYNC)) {
            logger.info("[OFFLINE_CONTROL] event=sync_released permitId={}", permitId);
        }
    }

    /**
     * Caps worker count at the configured maximum; with the default, 3 items give 3, 20 give 6,
     * and 0 or fewer give 0.
     */
    public static int resolveBatchParallelism(int workItems) {
        if (workItems <= 0) {
            return 0;
        }
        return Math.min(workItems, MAX_BATCH_PARALLELISM);
    }

    /**
     * Binds the thread to the live generation and returns that token for later isCancelled checks.
     */
    public static long registerCurrentThread() {
        long token = generation.get();
        registerCurrentThread(token);
        return token;
    }

    public static void registerCurrentThread(long token) {
        registerCurrentThread(token, NO_ACTIVE_SYNC);
    }

    /**
     * Records a thread token and the sync permit that owns it while holding the
     * class monitor. cancelAll therefore cannot interleave between permit
     * acquisition and thread visibility.
     */
    public static synchronized void registerCurrentThread(long token, long permitId) {
        threadGeneration.set(token);
        // Without a permit, any earlier permit id is removed so currentSyncPermitId reports none.
        if (permitId == NO_ACTIVE_SYNC) {
            threadSyncPermitId.remove();
        } else {
            threadSyncPermitId.set(permitId);
        }
        activeThreads.add(Thread.currentThread());
    }

    public static void unregisterCurrentThread() {
        // All three thread-locals are cleared, including the permit that SyncTask.run set, so a
        // reused thread carries no stale sync.
        activeThreads.remove(Thread.currentThread());
        threadGeneration.remove();
        threadSyncPermitId.remove();
        threadSyncPermit.remove();
    }

    public static long currentThreadToken() {
        Long value = threadGeneration.get();
        // An unregistered thread gets the live generation, so a check made at once on it reports
        // not cancelled.
        return value == null ? generation.get() : value;
    }

    public static long currentSyncPermitId() {
        Long value = threadSyncPermitId.get();
        return value == null ? NO_ACTIVE_SYNC : value;
    }

    public static boolean isCancelled(long token) {
        return token != generation.get();
    }

    public static boolean isCurrentThreadCancelled() {
        Long token = threadGeneration.get();
        // An interrupt counts as cancellation even for unregistered threads; with no token,
        // interruption is the only signal.
        return Thread.currentThread().isInterrupted() || (token != null && isCancelled(token));
    }

    public static void throwIfCurrentThreadCancelled() {
        if (isCurrentThreadCancelled()) {
            throw new CancellationException("offline sync cancelled");
        }
    }

    public static synchronized void cancelAll(String reason) {
        // The generation is bumped first so every registered token is stale, and the slot is freed
        // so a new sync can start while old tasks wind down. Their later releaseSync calls then
        // find a different id and do nothing. Holding the class lock keeps this from interleaving
        // with acquire, register or runIfCurrentSync.
        long newToken = generation.incrementAndGet();
        long cancelledPermitId = activeSyncPermitId.getAndSet(NO_ACTIVE_SYNC);
        lastReconnectSyncStartedAt.set(NO_ACTIVE_SYNC);
        logger.info("[OFFLINE_CANCEL] cancel requested reason={} generation={} activeThreads={}",
                reason, newToken, activeThreads.size());
        if (cancelledPermitId != NO_ACTIVE_SYNC) {
            logger.info("[OFFLINE_CONTROL] event=sync_released reason=cancel_all permitId={}",
                    cancelledPermitId);
        }
        for (Thread thread : activeThreads) {
            if (thread != null) {
                thread.interrupt();
            }
        }
        // A failure while resetting session flags is logged only at debug, and dialogs are still
        // closed afterwards.
        try {
            SessionManager sessionManager = BelieveManager.getSessionManager();
            sessionManager.setGetOffline(false);
            sessionManager.setOfflineHistorySyncRunning(false);
            sessionManager.setOfflinePatchSyncRunning(false);
            sessionManager.setOfflinePatchPendingBatches(0);
        } catch (Exception exception) {
            logger.debug("[OFFLINE_CANCEL] reset session flags failed", exception);
        }
        LoadingDialog.closeAllOpenDialogs();
    }

    private static boolean isReconnectDebounced(long nowMillis, long lastReconnectMillis) {
        if (lastReconnectMillis == NO_ACTIVE_SYNC || RECONNECT_SYNC_DEBOUNCE_MS <= 0L) {
            return false;
        }
        // A clock that moved backwards counts as inside the window.
        if (nowMillis < lastReconnectMillis) {
            return true;
        }
        return nowMillis - lastReconnectMillis < RECONNECT_SYNC_DEBOUNCE_MS;
    }

    private static int parseIntProperty(String name, int defaultValue, int min, int max) {
        try {
            // A missing property parses the default; malformed text returns the default, which
            // already lies within the range.
            int parsed = Integer.parseInt(System.getProperty(name, String.valueOf(defaultValue)).trim());
            return Math.max(min, Math.min(parsed, max));
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    private static long parseLongProperty(String name, long defaultValue, long min, long max) {
        try {
            long parsed = Long.parseLong(System.getProperty(name, String.valueOf(defaultValue)).trim());
            return Math.max(min, Math.min(parsed, max));
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }
}
