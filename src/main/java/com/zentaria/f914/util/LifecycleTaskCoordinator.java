/*
 * Runs work on one daemon thread and adds three per-key controls: debounced scheduling where only
 * the latest request per key runs, cancellation, and an in-flight flag. Each key has a generation
 * counter. scheduleLatest and cancel increment it, and a scheduled task compares its captured
 * generation before running, so a task that started despite being cancelled still returns without
 * work. Flights are separate from scheduling, and callers must pair tryAcquireFlight with
 * releaseFlight themselves.
 */
package com.zentaria.f914.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/// Controlled single-thread scheduler with cancellation and latest-only debounce.
public final class LifecycleTaskCoordinator {

    /**
     * A single thread means scheduled and executed tasks never overlap, and a long task delays
     * every later one.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Counters are never removed, so this map grows by one entry per distinct key ever used.
     */
    private final Map<String, AtomicLong> generations = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();
    private final Map<String, AtomicBoolean> flights = new ConcurrentHashMap<>();

    public LifecycleTaskCoordinator(String namePrefix) {
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, namePrefix + "-lifecycle");
            thread.setDaemon(true);
            return thread;
        };
        this.scheduler = Executors.newSingleThreadScheduledExecutor(factory);
    }

    /**
     * Example with a 300 ms delay: calls at t=0 and t=50 get generations 1 and 2. The first future
     * is cancelled, and if it had already started it sees 1 != 2 and returns, so only the second
     * task runs, at about t=350. The returned generation lets callers check isGenerationCurrent
     * later.
     */
    public long scheduleLatest(String key, long delayMs, Runnable task) {
        long generation = generations
                .computeIfAbsent(key, ignored -> new AtomicLong(0L))
                .incrementAndGet();
        ScheduledFuture<?> previous = scheduledTasks.remove(key);
        if (previous != null) {
            // cancel(false) does not interrupt a task already running, which is why the generation
            // check inside the task is still needed.
            previous.cancel(false);
        }
        ScheduledFuture<?> future = scheduler.schedule(() -> {
            if (!isGenerationCurrent(key, generation)) {
                return;
            }
            scheduledTasks.remove(key);
            task.run();
        }, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
        scheduledTasks.put(key, future);
        return generation;
    }

    public boolean execute(Runnable task) {
        return execute(null, task);
    }

    public boolean execute(String taskName, Runnable task) {
        // Reports failure as false instead of throwing, both for a null task and after shutdown,
        // including a rejection that races with shutdown.
        if (task == null || scheduler.isShutdown()) {
            return false;
        }
        try {
            scheduler.execute(wrapNamedTask(taskName, task));
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    public void cancel(String key) {
        // The counter is incremented even when nothing is pending, so a task already past
        // cancel(false) finds its generation stale.
        generations.computeIfAbsent(key, ignored -> new AtomicLong(0L)).incrementAndGet();
        ScheduledFuture<?> previous = scheduledTasks.remove(key);
        if (previous != null) {
            previous.cancel(false);
        }
    }

    public void cancelAll() {
        // Covers only keys with a pending future; flight flags are left as they are.
        scheduledTasks.keySet().forEach(this::cancel);
    }

    public boolean tryAcquireFlight(String key) {
        // Only the caller that flips false to true gets true; every other caller gets false until
        // releaseFlight runs.
        return flights.computeIfAbsent(key, ignored -> new AtomicBoolean(false))
                .compareAndSet(false, true);
    }

    public void releaseFlight(String key) {
        AtomicBoolean flag = flights.get(key);
        if (flag != null) {
            flag.set(false);
        }
    }

    public void shutdownNow() {
        cancelAll();
        // Pending tasks are cancelled first, then the running task is interrupted and queued ones
        // are dropped; execute returns false afterwards.
        scheduler.shutdownNow();
    }

    public boolean isGenerationCurrent(String key, long generation) {
        AtomicLong current = generations.get(key);
        // A key never scheduled or cancelled has no counter, so any generation is reported as not
        // current.
        return current != null && current.get() == generation;
    }

    private Runnable wrapNamedTask(String taskName, Runnable task) {
        // A blank name is treated like null, so the thread keeps its own name.
        String effectiveName = taskName == null || taskName.isBlank() ? null : taskName;
        return () -> {
            if (effectiveName == null) {
                task.run();
                return;
            }
            Thread current = Thread.currentThread();
            String originalName = current.getName();
            // The thread carries the task name only while the task runs; the finally block
            // restores it even when the task throws.
            current.setName(effectiveName);
            try {
                task.run();
            } finally {
                current.setName(originalName);
            }
        };
    }
}
