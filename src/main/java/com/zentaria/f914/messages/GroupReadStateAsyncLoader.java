/*
 * Loads per-message group read states off the UI thread, keeping only the newest pending request
 * per target. request stores the request in pendingRequests and queues its target once;
 * scheduleWorkerIfNeeded then starts up to two drain tasks on the executor, which poll targets and
 * load each one's latest request. Results return through the UI dispatcher and reach the callback
 * only if isCurrent holds both before loading and again at delivery. cancel drops a target's
 * pending request.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.messages.models.GroupRoomFriend;
import com.zentaria.f914.messages.services.GroupRoomFriendService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GroupReadStateAsyncLoader {

    private static final Logger logger = LoggerFactory.getLogger(GroupReadStateAsyncLoader.class);
    /**
     * Also the pool size, so the number of running drain tasks never exceeds the threads that can
     * run them.
     */
    private static final int MAX_ACTIVE_WORKERS = 2;
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();
    private static final Executor DEFAULT_EXECUTOR = Executors.newFixedThreadPool(MAX_ACTIVE_WORKERS, runnable -> {
        Thread thread = new Thread(runnable, "group-read-state-" + THREAD_NUMBER.incrementAndGet());
        // Daemon threads don't keep the JVM running at exit.
        thread.setDaemon(true);
        return thread;
    });
    private static final GroupReadStateAsyncLoader DEFAULT = new GroupReadStateAsyncLoader(
            DEFAULT_EXECUTOR,
            Platform::runLater,
            GroupRoomFriendService::loadGroupMemberReadStates);

    private final Executor executor;
    private final Consumer<Runnable> uiDispatcher;
    private final MemberLoader memberLoader;
    /**
     * Maps each target to its newest request; a newer request replaces the older one before any
     * worker reaches it.
     */
    private final ConcurrentHashMap<Object, PendingRequest> pendingRequests = new ConcurrentHashMap<Object, PendingRequest>();
    /**
     * Fair order of targets; each target is queued at most once while it has a pending request.
     */
    private final ConcurrentLinkedQueue<Object> pendingTargets = new ConcurrentLinkedQueue<Object>();
    /**
     * Counts drain tasks that have been started and not yet finished.
     */
    private final AtomicInteger activeWorkers = new AtomicInteger();

    GroupReadStateAsyncLoader(Executor executor,
                              Consumer<Runnable> uiDispatcher,
                              MemberLoader memberLoader) {
        this.executor = executor;
        this.uiDispatcher = uiDispatcher;
        this.memberLoader = memberLoader;
    }

    static GroupReadStateAsyncLoader getDefault() {
        return DEFAULT;
    }

    void request(Object target,
                 String roomId,
                 String messageKey,
                 BooleanSupplier isCurrent,
                 Consumer<List<GroupRoomFriend>> onCurrentResult) {
        PendingRequest request = new PendingRequest(roomId, messageKey, isCurrent, onCurrentResult);
        AtomicBoolean shouldSchedule = new AtomicBoolean();
        // compute makes the check and the replacement atomic per target. If a worker has already
        // removed the old request, existing is null and the target is queued again.
        pendingRequests.compute(target, (ignored, existing) -> {
            // Keep only the newest pending request per target; queue the target once.
            if (existing == null) {
                pendingTargets.add(target);
                shouldSchedule.set(true);
            }
            return request;
        });
        if (shouldSchedule.get()) {
            scheduleWorkerIfNeeded();
        }
    }

    /**
     * A request that a worker has already removed cannot be stopped here; its isCurrent checks
     * decide whether the result is delivered.
     */
    void cancel(Object target) {
        pendingRequests.remove(target);
        pendingTargets.remove(target);
    }

    private void scheduleWorkerIfNeeded() {
        // Retries the compare-and-set until a worker slot is taken, the limit is reached, or the
        // queue empties.
        while (!pendingTargets.isEmpty()) {
            int workerCount = activeWorkers.get();
            if (workerCount >= MAX_ACTIVE_WORKERS) {
                return;
            }
            if (activeWorkers.compareAndSet(workerCount, workerCount + 1)) {
                executor.execute(this::drainPendingRequests);
                return;
            }
        }
    }

    private void drainPendingRequests() {
        try {
            Object target;
            while ((target = pendingTargets.poll()) != null) {
                loadLatestPendingRequest(target);
            }
        } finally {
            // Rescheduling after the decrement covers targets queued while this worker was
            // exiting, which would otherwise sit with no worker.
            activeWorkers.decrementAndGet();
            scheduleWorkerIfNeeded();
        }
    }

    private void loadLatestPendingRequest(Object target) {
        PendingRequest request = pendingRequests.remove(target);
        if (request == null) {
            return;
        }
        // Skips the load when the request is already stale.
        if (!request.isCurrent().getAsBoolean()) {
            return;
        }

        // List.copyOf gives an immutable copy and throws on a null list or null element; that
        // exception is logged like a load failure.
        List<GroupRoomFriend> readers;
        try {
            // Load on the worker thread; the result is handed over through the UI dispatcher.
            readers = List.copyOf(memberLoader.load(request.roomId(), request.messageKey()));
        } catch (Exception ex) {
            logger.warn("[GROUP_READ_STATE] stage=async_load_failed thread={} errorType={}",
                    Thread.currentThread().getName(), ex.getClass().getSimpleName(), ex);
            return;
        }

        uiDispatcher.accept(() -> {
            // Checked again on the UI thread, because the target may have moved on while the load
            // ran.
            if (request.isCurrent().getAsBoolean()) {
                request.onCurrentResult().accept(readers);
            }
        });
    }

    @FunctionalInterface
    interface MemberLoader {
        List<GroupRoomFriend> load(String roomId, String messageKey) throws Exception;
    }

    private record PendingRequest(String roomId,
                                  String messageKey,
                                  BooleanSupplier isCurrent,
                                  Consumer<List<GroupRoomFriend>> onCurrentResult) {
    }
}
