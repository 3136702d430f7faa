/*
 * Samples JVM heap and non-heap usage, the resident memory of this process and its direct child
 * processes, and chat-room and image cache counters on a timer. It logs a warning when configured
 * thresholds are crossed, and a full snapshot line only in verbose mode. start creates one daemon
 * scheduler thread that runs logSnapshot at a fixed rate, and stop shuts it down so start can run
 * again. Each run builds a Snapshot through captureSnapshot, which merges MemoryMXBean figures,
 * cache stats and OSHI process stats. Pressure warnings and snapshot failures are rate-limited
 * through shared atomic timestamps, and sizes are whole megabytes with -1 meaning unknown.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ChatManagers;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

public final class RuntimeMemoryMonitor {

    private static final Logger logger = LoggerFactory.getLogger("MEMORY_MONITOR");
    /**
     * A failed snapshot is logged at most once per this window, so a persistent error does not
     * repeat on every tick.
     */
    private static final long FAILURE_LOG_MIN_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Guards scheduler and started in start and stop, and the one-time creation of systemInfo in
     * getSystemInfo.
     */
    private static final Object LOCK = new Object();
    private static ScheduledExecutorService scheduler;
    private static volatile boolean started = false;
    /**
     * Volatile so the unlocked first read in getSystemInfo sees a fully built instance.
     */
    private static volatile SystemInfo systemInfo;
    private static final AtomicLong LAST_FAILURE_LOGGED_AT = new AtomicLong(0);
    /**
     * Keyed by the exact comma-joined reason text, so each distinct set of breached thresholds has
     * its own five-minute window; "heapPercent>=75" and "heapPercent>=75,imageMemMB>=256" are
     * throttled separately.
     */
    private static final ConcurrentHashMap<String, AtomicLong> LAST_PRESSURE_LOGGED_AT = new ConcurrentHashMap<>();

    private RuntimeMemoryMonitor() {
    }

    public static void start() {
        synchronized (LOCK) {
            // Repeated calls are no-ops; when disabled, started stays false, so a later call reads
            // the setting again.
            if (started)
                return;
            if (!LogRuntimeConfig.getBoolean("BELIEVE_MEMORY_MONITOR_ENABLED", true)) {
                logger.debug("[MEM_MONITOR] disabled by {}", "BELIEVE_MEMORY_MONITOR_ENABLED");
                return;
            }

            // The interval is floored at 30 seconds and defaults to 30 in debug mode or 300
            // otherwise; a configured 10 becomes 30, and 600 stays 600.
            long intervalSeconds = Math.max(30, LogRuntimeConfig.getLong(
                    "BELIEVE_MEMORY_MONITOR_INTERVAL_SECONDS",
                    LogRuntimeConfig.isDebugEnabled() ? 30 : 300));
            // The first run comes within 30 seconds: with a 300 second interval it fires at 30
            // seconds, then every 300.
            long initialDelaySeconds = Math.min(30, intervalSeconds);

            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "runtime-memory-monitor");
                // A daemon thread, so the monitor never keeps the JVM alive at shutdown.
                t.setDaemon(true);
                return t;
            });
            // A fixed-rate task that throws is not run again; logSnapshot catches Exception so one
            // bad sample does not end the schedule.
            scheduler.scheduleAtFixedRate(
                    RuntimeMemoryMonitor::logSnapshot,
                    initialDelaySeconds,
                    intervalSeconds,
                    TimeUnit.SECONDS);
            // Set only after scheduling succeeds, so a failure above leaves start retryable.
            started = true;
            logger.info("[MEM_MONITOR] started intervalSec={} verbose={} diagnostics={}",
                    intervalSeconds, isVerboseSnapshotEnabled(), LogRuntimeConfig.isDiagnosticsEnabled());
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (scheduler != null) {
                // shutdownNow interrupts a snapshot that is still running.
                scheduler.shutdownNow();
                scheduler = null;
            }
            started = false;
        }
    }

    public static void logSnapshot() {
        try {
            Snapshot s = captureSnapshot();
            // The pressure check runs on every tick whether or not verbose snapshots are on.
            logPressureIfNeeded(s);
            if (isVerboseSnapshotEnabled()) {
                logger.info(
                        "[MEM_SNAPSHOT] heapUsedMB={} heapCommittedMB={} heapMaxMB={} heapLiveMB={} nonHeapUsedMB={} processRssMB={} processVirtualMB={} childProcessCount={} childRssMB={} jcefProcessCount={} jcefRssMB={} cachedRooms={} roomRoots={} totalLoadedMessages={} currentRoom={} topRooms={} believeInfoCacheSize={} imageMemEntries={} imageMemMB={} imageHits(memory/disk/net/miss)={}/{}/{}/{}",
                        s.heapUsedMb,
                        s.heapCommittedMb,
                        s.heapMaxMb,
                        s.heapLiveMb,
                        s.nonHeapUsedMb,
                        s.processRssMb,
                        s.processVirtualMb,
                        s.childProcessCount,
                        s.childRssMb,
                        s.jcefProcessCount,
                        s.jcefRssMb,
                        s.cachedRooms,
                        s.roomRoots,
                        s.totalLoadedMessages,
                        s.currentRoom,
                        s.topRooms,
                        s.believeInfoCacheSize,
                        s.imageMemEntries,
                        s.imageMemMb,
                        s.imageHits,
                        s.diskHits,
                        s.networkHits,
                        s.cacheMisses);
            }
        } catch (Exception ex) {
            logSnapshotFailure(ex);
        }
    }

    /**
     * heapLiveMb comes from Runtime total minus free memory, apart from the MXBean used figure.
     * Process stat failures come back as -1 values, but an exception from the chat, image or
     * session managers propagates to logSnapshot.
     */
    private static Snapshot captureSnapshot() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();
        Runtime runtime = Runtime.getRuntime();

        ChatManagers chatManagers = BelieveManager.getChatManager();
        ChatManagers.ChatRoomCacheSnapshot chatSnapshot = chatManagers.snapshot();
        ImageCache.ImageCacheStats imageStats = ImageCache.getInstance().snapshotStats();
        int believeInfoCacheSize = BelieveManager.getSessionManager().getBelieveInfoCacheSize();
        ProcessStats processStats = captureProcessStats();

        return new Snapshot(
                toMb(heap.getUsed()),
                toMb(heap.getCommitted()),
                toMb(heap.getMax()),
                toMb(runtime.totalMemory() - runtime.freeMemory()),
                toMb(nonHeap.getUsed()),
                processStats.processRssMb,
                processStats.processVirtualMb,
                processStats.childProcessCount,
                processStats.childRssMb,
                processStats.jcefProcessCount,
                processStats.jcefRssMb,
                chatSnapshot.cachedRooms(),
                chatSnapshot.roomRoots(),
                chatSnapshot.totalLoadedMessages(),
                chatSnapshot.currentRoomId(),
                String.valueOf(chatSnapshot.topRooms()),
                believeInfoCacheSize,
                imageStats.memoryEntries(),
                toMb(imageStats.memoryBytes()),
                imageStats.memoryHits(),
                imageStats.diskHits(),
                imageStats.networkHits(),
                imageStats.cacheMisses());
    }

    private static ProcessStats captureProcessStats() {
        try {
            OperatingSystem os = getSystemInfo().getOperatingSystem();
            // toIntExact throws for a PID outside int range; the Throwable catch below turns that
            // into unavailable stats.
            int pid = Math.toIntExact(ProcessHandle.current().pid());
            OSProcess current = os.getProcess(pid);
            // If OSHI cannot find the current process, both process sizes become -1.
            long processRssMb = current == null ? -1 : toMb(current.getResidentSetSize());
            long processVirtualMb = current == null ? -1 : toMb(current.getVirtualSize());

            // Only direct children of this PID are matched, and at most 512 are returned.
            List<OSProcess> children = os.getProcesses(
                    process -> process.getParentProcessID() == pid,
                    OperatingSystem.ProcessSorting.NO_SORTING,
                    512);
            long childRssMb = 0;
            int jcefProcessCount = 0;
            long jcefRssMb = 0;
            for (OSProcess child : children) {
                long childMb = toMb(child.getResidentSetSize());
                // toMb gives -1 for an unknown size; skipping it keeps unknown children from
                // lowering the total, though they still count in children.size().
                if (childMb > 0) {
                    childRssMb += childMb;
                }
                // JCEF processes are identified only by name, via isJcefProcess.
                if (isJcefProcess(child)) {
                    jcefProcessCount++;
                    if (childMb > 0) {
                        jcefRssMb += childMb;
                    }
                }
            }
            return new ProcessStats(
                    processRssMb,
                    processVirtualMb,
                    children.size(),
                    childRssMb,
                    jcefProcessCount,
                    jcefRssMb);
        } catch (Throwable ex) {
            // The cause is logged only in verbose mode; otherwise the failure shows only as -1
            // values.
            if (isVerboseSnapshotEnabled()) {
                logger.debug("[MEM_MONITOR] process stats unavailable", ex);
            }
            return ProcessStats.unavailable();
        }
    }

    private static void logPressureIfNeeded(Snapshot s) {
        StringJoiner reasons = new StringJoiner(",");
        long heapWarnPercent = LogRuntimeConfig.getLong("BELIEVE_MEMORY_MONITOR_HEAP_WARN_PERCENT", 75);
        // A heap max of -1 (undefined) skips the check and avoids dividing by zero; a threshold of
        // 0 or less disables it. Integer math: 900 used of 1200 max gives 75, which meets the
        // default 75.
        if (heapWarnPercent > 0 && s.heapMaxMb > 0) {
            long heapPercent = (s.heapUsedMb * 100) / s.heapMaxMb;
            if (heapPercent >= heapWarnPercent) {
                reasons.add("heapPercent>=" + heapWarnPercent);
            }
        }
        // Unknown -1 values never reach a positive threshold, and processTreeRssMb is -1 when
        // either part is unknown.
        addIfOver(reasons, "processRssMB", s.processRssMb, LogRuntimeConfig.getLong("BELIEVE_MEMORY_MONITOR_PROCESS_WARN_MB", 1536));
        addIfOver(reasons, "processTreeRssMB", s.processTreeRssMb(), LogRuntimeConfig.getLong("BELIEVE_MEMORY_MONITOR_PROCESS_TREE_WARN_MB", 2048));
        addIfOver(reasons, "jcefRssMB", s.jcefRssMb, LogRuntimeConfig.getLong("BELIEVE_MEMORY_MONITOR_JCEF_WARN_MB", 768));
        addIfOver(reasons, "imageMemMB", s.imageMemMb, LogRuntimeConfig.getLong("BELIEVE_MEMORY_MONITOR_IMAGE_WARN_MB", 256));
        addIfOver(reasons, "totalLoadedMessages", s.totalLoadedMessages, LogRuntimeConfig.getLong("BELIEVE_MEMORY_MONITOR_MESSAGE_WARN_COUNT", 5000));

        String reasonText = reasons.toString();
        // Logs only when at least one threshold was breached and that reason set's window has
        // passed.
        if (reasonText.isEmpty() || !shouldLogPressure(reasonText)) {
            return;
        }

        logger.warn(
                "[MEM_PRESSURE] reasons={} heapUsedMB={} heapMaxMB={} heapLiveMB={} nonHeapUsedMB={} processRssMB={} processTreeRssMB={} childProcessCount={} childRssMB={} jcefProcessCount={} jcefRssMB={} cachedRooms={} totalLoadedMessages={} imageMemEntries={} imageMemMB={} believeInfoCacheSize={}",
                reasonText,
                s.heapUsedMb,
                s.heapMaxMb,
                s.heapLiveMb,
                s.nonHeapUsedMb,
                s.processRssMb,
                s.processTreeRssMb(),
                s.childProcessCount,
                s.childRssMb,
                s.jcefProcessCount,
                s.jcefRssMb,
                s.cachedRooms,
                s.totalLoadedMessages,
                s.imageMemEntries,
                s.imageMemMb,
                s.believeInfoCacheSize);
    }

    private static void addIfOver(StringJoiner reasons, String name, long value, long threshold) {
        // A threshold of 0 or less turns the check off.
        if (threshold > 0 && value >= threshold) {
            reasons.add(name + ">=" + threshold);
        }
    }

    private static boolean shouldLogPressure(String reasonText) {
        // On the first sight of a reason set, last is 0, so the five-minute test passes at once.
        AtomicLong lastLoggedAt = LAST_PRESSURE_LOGGED_AT.computeIfAbsent(reasonText, ignored -> new AtomicLong(0));
        long now = System.currentTimeMillis();
        long last = lastLoggedAt.get();
        // compareAndSet lets only one of several concurrent callers claim the window; a loser
        // returns false and logs nothing.
        return now - last >= TimeUnit.MINUTES.toMillis(5)
                && lastLoggedAt.compareAndSet(last, now);
    }

    private static void logSnapshotFailure(Exception ex) {
        long now = System.currentTimeMillis();
        long last = LAST_FAILURE_LOGGED_AT.get();
        // The same check-then-claim scheme as shouldLogPressure, with a ten-minute window shared
        // by all failure types.
        if (now - last >= FAILURE_LOG_MIN_INTERVAL_MS
                && LAST_FAILURE_LOGGED_AT.compareAndSet(last, now)) {
            logger.warn("[MEM_MONITOR] snapshot failed", ex);
        }
    }

    private static boolean isVerboseSnapshotEnabled() {
        // Read on every call, so a config change applies from the next tick; the default follows
        // the diagnostics setting.
        return LogRuntimeConfig.getBoolean("BELIEVE_MEMORY_MONITOR_VERBOSE", LogRuntimeConfig.isDiagnosticsEnabled());
    }

    private static SystemInfo getSystemInfo() {
        // Double-checked locking: SystemInfo is built once, on the first process-stats capture.
        SystemInfo local = systemInfo;
        if (local == null) {
            synchronized (LOCK) {
                local = systemInfo;
                if (local == null) {
                    local = new SystemInfo();
                    systemInfo = local;
                }
            }
        }
        return local;
    }

    private static boolean isJcefProcess(OSProcess process) {
        if (process == null) {
            return false;
        }
        // String.valueOf maps a null name to "null", which matches neither substring; the match
        // ignores case.
        String name = String.valueOf(process.getName()).toLowerCase(Locale.ROOT);
        return name.contains("jcef") || name.contains("cef");
    }

    private static long toMb(long bytes) {
        // -1 is the unknown marker, as for an undefined heap max reported as -1.
        if (bytes < 0) {
            return -1;
        }
        // Truncating division: 1,572,864 bytes gives 1 MB, and 1,048,575 bytes gives 0.
        return bytes / 1024 / 1024;
    }

    private record ProcessStats(
            long processRssMb,
            long processVirtualMb,
            int childProcessCount,
            long childRssMb,
            int jcefProcessCount,
            long jcefRssMb) {

        static ProcessStats unavailable() {
            // Every field, including childProcessCount, becomes -1, so the pressure checks treat
            // the values as unknown and never exceed a positive threshold.
            return new ProcessStats(-1, -1, -1, -1, -1, -1);
        }
    }

    private record Snapshot(
            long heapUsedMb,
            long heapCommittedMb,
            long heapMaxMb,
            long heapLiveMb,
            long nonHeapUsedMb,
            long processRssMb,
            long processVirtualMb,
            int childProcessCount,
            long childRssMb,
            int jcefProcessCount,
            long jcefRssMb,
            int cachedRooms,
            int roomRoots,
            int totalLoadedMessages,
            String currentRoom,
            String topRooms,
            int believeInfoCacheSize,
            int imageMemEntries,
            long imageMemMb,
            long imageHits,
            long diskHits,
            long networkHits,
            long cacheMisses) {

        long processTreeRssMb() {
            // Summed only when both are known: 1200 plus 900 gives 2100, which exceeds the default
            // tree threshold of 2048.
            if (processRssMb < 0 || childRssMb < 0) {
                return -1;
            }
            return processRssMb + childRssMb;
        }
    }
}
