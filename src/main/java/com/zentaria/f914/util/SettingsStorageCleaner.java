/*
 * Frees local disk space used by the client. clearCache empties in-memory and on-disk caches and
 * resets stored update times, and clearJcefCache handles only the embedded-browser cache.
 * clearStorage runs clearCache and then removes audio, update and temporary folders, while
 * inspectStorage measures the same folders without deleting anything. Every deletion goes through
 * deleteTree: it refuses any path that is not exactly one allow-listed folder, deletes
 * deepest-first, spares audio files still referenced by messages, and adds its counts to a
 * per-call CleanupAccumulator that becomes an immutable CleanupResult. JCEF cache files that
 * cannot be removed are not reported as failures; a persisted flag is set instead, and
 * clearPendingJcefCacheBeforeUse retries and clears that flag only after a fully successful pass.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the constructor is private, so the class is never instantiated. Each
 * public entry point builds its own accumulator, so the class itself holds no mutable state; calls
 * share only the pending flag in BelieveConfig and the files themselves.
 */
public final class SettingsStorageCleaner {

    private static final Logger logger = LoggerFactory.getLogger(SettingsStorageCleaner.class);
    /**
     * Config key for a Boolean that stays true while a JCEF cache deletion is still owed.
     * deferLockedJcefFailures sets it, and only a fully successful clearPendingJcefCacheBeforeUse
     * clears it. The same text also prefixes the reset action that reports how many paths were
     * deferred.
     */
    private static final String JCEF_CACHE_CLEAR_PENDING_KEY = "jcefCacheClearPending";
    /**
     * Name prefixes matched with startsWith against entries directly inside java.io.tmpdir. A
     * matching entry, whether file or folder, becomes both a temporary inspection target and an
     * allowed delete target.
     */
    private static final List<String> KNOWN_TEMP_PREFIXES = List.of(
            "believe-video-thumb",
            "believe-doc-preview-pdf",
            "believe-chat-download-report-");

    private SettingsStorageCleaner() {
    }

    /**
     * Runs every step even when earlier ones fail. Memory and update-time resets record a marker
     * in failedPaths on error, and deleteTree records each failing path, so success() is false if
     * any step failed. The exception is locked JCEF files, which are moved to the pending flag.
     * The JCEF preparation and cookie clearing come before the two JCEF deletes, and the deferral
     * comes after them so it can see their failures.
     */
    public static CleanupResult clearCache() {
        CleanupAccumulator accumulator = new CleanupAccumulator();

        try {
            // A failure here is recorded with a 'memory:' marker instead of a filesystem path, and
            // it still makes success() false.
            ImageCache.getInstance().reset();
            accumulator.resetActions.add("memory:image-cache");
        } catch (Exception e) {
            accumulator.failedPaths.add("memory:image-cache");
        }
        resetAndroidEquivalentUpdateTimes(accumulator);

        Path localDir = localDir();
        // Image folders are per user, so every alias directory from storageUserDirs is cleared.
        // The labels carry the directory name, which lets summaries tell the aliases apart.
        for (Path userDir : storageUserDirs()) {
            deleteTree(userDir.getFileName() + ":image_cache", userDir.resolve("image_cache"), accumulator);
            deleteTree(userDir.getFileName() + ":image-cache-v2", userDir.resolve("image-cache-v2"), accumulator);
            deleteTree(userDir.getFileName() + ":avatar-cache", userDir.resolve("avatar-cache"), accumulator);
        }
        deleteTree("audio_cache", localDir.resolve("audio_cache"), accumulator);
        deleteTree("web_cache", localDir.resolve("cache"), accumulator);
        deleteTree("webview-cache", localDir.resolve("webview-cache"), accumulator);
        // Closes browser content and drains the UI queues first, so that open windows have been
        // told to close before the cache tree is walked.
        prepareJcefCacheForDeletion("settings_clear_cache");
        clearRuntimeJcefCookies(accumulator, "settings_clear_cache");
        deleteTree("jcef-cache", localDir.resolve("jcef-cache"), accumulator);
        deleteTree("legacy-jcef-cache", legacyJcefCacheDir(), accumulator);
        // Must follow both JCEF deletes. It removes their failed paths from the failure list and
        // sets the pending flag, so a locked cache does not make the result a failure.
        deferLockedJcefFailures(accumulator, "clearCache");
        deleteTree("app_webview", localDir.resolve("app_webview"), accumulator);
        deleteTree("app_x5webview", localDir.resolve("app_x5webview"), accumulator);

        CleanupResult result = accumulator.toResult();
        logResult("clearCache", result);
        return result;
    }

    /**
     * Runs the same JCEF steps as clearCache without touching any other folder, so its result
     * reflects only the two browser cache trees.
     */
    public static CleanupResult clearJcefCache() {
        CleanupAccumulator accumulator = new CleanupAccumulator();
        Path localDir = localDir();
        prepareJcefCacheForDeletion("account_switch_clear_jcef_cache");
        clearRuntimeJcefCookies(accumulator, "account_switch_clear_jcef_cache");
        deleteTree("jcef-cache", localDir.resolve("jcef-cache"), accumulator);
        deleteTree("legacy-jcef-cache", legacyJcefCacheDir(), accumulator);
        deferLockedJcefFailures(accumulator, "clearJcefCache");
        CleanupResult result = accumulator.toResult();
        logResult("clearJcefCache", result);
        return result;
    }

    /**
     * Finishes a deferred JCEF deletion. It returns at once unless the flag is exactly
     * Boolean.TRUE, so a missing or false value means nothing is pending. It skips both the
     * window-closing step and the deferral, so any locked file now counts as a failure. The flag
     * is written as !success(), so it clears only when both trees were removed with no failed
     * path; otherwise it stays true for the next call.
     */
    public static void clearPendingJcefCacheBeforeUse(String reason) {
        Boolean pending = BelieveConfig.get(JCEF_CACHE_CLEAR_PENDING_KEY, Boolean.class);
        if (!Boolean.TRUE.equals(pending)) {
            return;
        }
        CleanupAccumulator accumulator = new CleanupAccumulator();
        Path localDir = localDir();
        deleteTree("jcef-cache", localDir.resolve("jcef-cache"), accumulator);
        deleteTree("legacy-jcef-cache", legacyJcefCacheDir(), accumulator);
        CleanupResult result = accumulator.toResult();
        // A blank or null reason is logged as 'unknown'.
        logResult("clearPendingJcefCacheBeforeUse:" + StringUtils.defaultIfBlank(reason, "unknown"), result);
        BelieveConfig.put(JCEF_CACHE_CLEAR_PENDING_KEY, !result.success());
    }

    /**
     * Reaches the cookie manager by reflection, so the code runs without the JCEF classes on the
     * class path. In that case, or when an expected method is absent, it only logs at debug level,
     * and a null global manager also ends quietly. Any other failure adds
     * 'jcef.runtimeCookies.clearFailed' to resetActions, not to failedPaths, so cookie trouble
     * never makes the cleanup unsuccessful.
     */
    private static void clearRuntimeJcefCookies(CleanupAccumulator accumulator, String action) {
        try {
            Class<?> cookieManagerClass = Class.forName("org.cef.network.CefCookieManager");
            Method getGlobalManager = cookieManagerClass.getMethod("getGlobalManager");
            Object manager = getGlobalManager.invoke(null);
            if (manager == null) {
                return;
            }
            Method deleteCookies = manager.getClass().getMethod("deleteCookies", String.class, String.class);
            // The returned value, whatever its type, is turned into text inside the reset action
            // for the log.
            Object deleted = deleteCookies.invoke(manager, "", "");
            accumulator.resetActions.add("jcef.runtimeCookies.delete:" + deleted);
            // Runs only when deleteCookies returned without throwing.
            flushRuntimeCookieStore(manager, accumulator);
            logger.info("[SettingsStorageCleaner] cleared runtime JCEF cookies action={} result={}", action, deleted);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            logger.debug("[SettingsStorageCleaner] runtime JCEF cookie manager unavailable action={} error={}",
                    action, e.toString());
        } catch (Exception e) {
            accumulator.resetActions.add("jcef.runtimeCookies.clearFailed");
            logger.warn("[SettingsStorageCleaner] clear runtime JCEF cookies failed action={}", action, e);
        }
    }

    /**
     * Tries a no-argument flushStore first. If none exists, it calls the first public
     * one-parameter flushStore it finds with a null argument, then returns after that single
     * attempt whether or not it worked. Every failure is only logged at debug level and never
     * recorded in the accumulator.
     */
    private static void flushRuntimeCookieStore(Object manager, CleanupAccumulator accumulator) {
        try {
            Method flushStore = manager.getClass().getMethod("flushStore");
            Object flushed = flushStore.invoke(manager);
            accumulator.resetActions.add("jcef.runtimeCookies.flush:" + flushed);
        } catch (NoSuchMethodException ignored) {
            // No no-arg variant: fall back to the callback variant with a null callback
            for (Method method : manager.getClass().getMethods()) {
                if ("flushStore".equals(method.getName()) && method.getParameterCount() == 1) {
                    try {
                        // Wrapping null in an Object array passes one null argument; a bare null
                        // given to the varargs parameter would instead mean no argument array.
                        method.invoke(manager, new Object[]{null});
                        accumulator.resetActions.add("jcef.runtimeCookies.flush:nullCallback");
                    } catch (Exception e) {
                        logger.debug("[SettingsStorageCleaner] callback flush runtime JCEF cookies failed", e);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            logger.debug("[SettingsStorageCleaner] flush runtime JCEF cookies failed", e);
        }
    }

    // Locked JCEF cache files are not reported as failures; they are marked for deletion before next use
    private static void deferLockedJcefFailures(CleanupAccumulator accumulator, String action) {
        // There is nothing to defer when no failure was recorded; the null check also lets callers
        // pass no accumulator.
        if (accumulator == null || accumulator.failedPaths.isEmpty()) {
            return;
        }
        // The number of deferred paths is the drop in list size. Example: failures
        // [.../jcef-cache/Cache/data_1, .../image_cache/a.jpg] become [.../image_cache/a.jpg], so
        // deferred is 1 and the reset action reads 'jcefCacheClearPending:1'.
        int before = accumulator.failedPaths.size();
        accumulator.failedPaths.removeIf(SettingsStorageCleaner::isJcefCachePathString);
        int deferred = before - accumulator.failedPaths.size();
        if (deferred <= 0) {
            return;
        }
        accumulator.resetActions.add(JCEF_CACHE_CLEAR_PENDING_KEY + ":" + deferred);
        // The persisted flag is set only when at least one path was deferred;
        // clearPendingJcefCacheBeforeUse reads it later.
        BelieveConfig.put(JCEF_CACHE_CLEAR_PENDING_KEY, true);
        logger.info("[SettingsStorageCleaner] deferred locked JCEF cache cleanup action={} deferred={} remainingFailed={}",
                action, deferred, accumulator.failedPaths.size());
    }

    /**
     * Treats a failed-path string as a JCEF cache path when, once made absolute and normalized, it
     * lies under the current or the legacy JCEF cache directory. A string that Path.of rejects,
     * such as a marker label on some file systems, is answered false and stays in the failure
     * list.
     */
    private static boolean isJcefCachePathString(String rawPath) {
        try {
            Path path = Path.of(StringUtils.defaultString(rawPath)).toAbsolutePath().normalize();
            Path current = localDir().resolve("jcef-cache").toAbsolutePath().normalize();
            Path legacy = legacyJcefCacheDir();
            return path.startsWith(current) || path.startsWith(legacy);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closes embedded content, disposes external browser windows, drains the Swing queue and
     * pauses 300 ms, in that order, so windows can finish closing before deletion starts. Errors
     * and interruption are only logged: the interrupt flag is restored, and the caller goes on
     * deleting anyway.
     */
    private static void prepareJcefCacheForDeletion(String reason) {
        try {
            closeEmbeddedJcefContent(reason);
            JcefBrowserLauncher.disposeManagedExternalWindows(reason);
            flushSwingEventQueue();
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.debug("[SettingsStorageCleaner] interrupted while preparing JCEF cache deletion reason={}", reason);
        } catch (Exception e) {
            logger.debug("[SettingsStorageCleaner] prepare JCEF cache deletion failed reason={}", reason, e);
        }
    }

    /**
     * Skips the close when no main window controller exists. After asking the controller to close
     * its web content, it waits for the JavaFX queue so that tasks queued before the marker have
     * run.
     */
    private static void closeEmbeddedJcefContent(String reason) throws InterruptedException {
        MainWindowsController controller = BelieveManager.getSessionManager().getMainWindowsController();
        if (controller == null) {
            return;
        }
        logger.info("[SettingsStorageCleaner] close embedded JCEF content before cache deletion reason={}", reason);
        controller.closeEmbeddedWebContent();
        flushFxEventQueue();
    }

    /**
     * Posts a countdown task and waits up to two seconds for it; when it runs, every JavaFX task
     * queued earlier has also run. The await result is ignored, so a busy FX thread delays the
     * cleanup by at most the timeout. On the FX thread the posted task could not run until this
     * method returned, so waiting would only use up the full timeout; it returns at once instead.
     */
    private static void flushFxEventQueue() throws InterruptedException {
        if (Platform.isFxApplicationThread()) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(latch::countDown);
        latch.await(2, TimeUnit.SECONDS);
    }

    /**
     * An empty invokeAndWait returns once all earlier Swing events have been processed. Called on
     * the event dispatch thread, invokeAndWait throws an Error, hence the early return.
     */
    private static void flushSwingEventQueue() throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return;
        }
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    /**
     * Runs clearCache first and merges its whole result, so the totals, failures and summaries of
     * clearStorage include every cache target. Referenced audio files are collected before any
     * audio folder is touched and passed to deleteTree, so they survive and the directories
     * holding them stay in place.
     */
    public static CleanupResult clearStorage() {
        CleanupAccumulator accumulator = new CleanupAccumulator();

        CleanupResult cacheResult = clearCache();
        accumulator.merge(cacheResult);

        Path localDir = localDir();
        // If the lookup fails the set is empty, and whole audio folders are then deleted.
        Set<Path> referencedAudioFiles = findReferencedAudioFiles();
        if (!referencedAudioFiles.isEmpty()) {
            accumulator.resetActions.add("audio.referencedPreserved:" + referencedAudioFiles.size());
        }
        for (Path userDir : storageUserDirs()) {
            deleteTree(userDir.getFileName() + ":audio", userDir.resolve("audio"), accumulator, referencedAudioFiles);
        }
        deleteTree("update", localDir.resolve("update"), accumulator);
        deleteTree("tmp", localDir.resolve("tmp"), accumulator);
        deleteTree("temp", localDir.resolve("temp"), accumulator);
        deleteTree("uniapp", localDir.resolve("uniapp"), accumulator);
        deleteTree("uni-app", localDir.resolve("uni-app"), accumulator);
        deleteKnownTempDirectories(accumulator);

        CleanupResult result = accumulator.toResult();
        logResult("clearStorage", result);
        return result;
    }

    /**
     * Measures the folders the clear methods delete, grouped into four categories, without
     * deleting anything. The totals are plain sums of the category sums, and image folders are
     * counted only under images, not under cache. Disk figures come from the file store that holds
     * the local app-data folder.
     */
    public static StorageSnapshot inspectStorage() {
        List<CategorySummary> categories = new ArrayList<>();
        long totalCleanableBytes = 0L;
        int totalCleanableFiles = 0;

        CategorySummary cache = inspectCategory("settings.storage.category.cache", cacheTargets());
        categories.add(cache);
        totalCleanableBytes += cache.bytes();
        totalCleanableFiles += cache.files();

        CategorySummary images = inspectCategory("settings.storage.category.images", imageTargets());
        categories.add(images);
        totalCleanableBytes += images.bytes();
        totalCleanableFiles += images.files();

        CategorySummary audio = inspectCategory("settings.storage.category.audio", audioTargets());
        categories.add(audio);
        totalCleanableBytes += audio.bytes();
        totalCleanableFiles += audio.files();

        CategorySummary temporary = inspectCategory("settings.storage.category.temporary", temporaryTargets());
        categories.add(temporary);
        totalCleanableBytes += temporary.bytes();
        totalCleanableFiles += temporary.files();

        DiskSnapshot disk = diskSnapshot();
        return new StorageSnapshot(
                totalCleanableBytes,
                totalCleanableFiles,
                disk.totalBytes(),
                disk.usableBytes(),
                categories);
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the largest unit is reached, then prints
     * one decimal. Locale.ROOT keeps the decimal separator a dot. Examples: 1023 gives '1023 B',
     * 1536 gives '1.5 KB', 5,242,880 gives '5.0 MB', and 2^50 stops at the last unit as '1024.0
     * TB'.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unitIndex = -1;
        do {
            value /= 1024.0;
            unitIndex++;
        } while (value >= 1024.0 && unitIndex < units.length - 1);
        return String.format(Locale.ROOT, "%.1f %s", value, units[unitIndex]);
    }

    /**
     * Deletes entries directly inside java.io.tmpdir whose names start with a known prefix; each
     * one goes through deleteTree and so through the allow-list check. If the folder cannot be
     * listed, the temp root itself is recorded as failed.
     */
    private static void deleteKnownTempDirectories(CleanupAccumulator accumulator) {
        Path tmpRoot = Path.of(System.getProperty("java.io.tmpdir", "")).toAbsolutePath().normalize();
        if (String.valueOf(tmpRoot).isBlank() || !Files.isDirectory(tmpRoot)) {
            return;
        }
        try (Stream<Path> stream = Files.list(tmpRoot)) {
            stream.filter(path -> {
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                return KNOWN_TEMP_PREFIXES.stream().anyMatch(name::startsWith);
            }).forEach(path -> deleteTree("system-temp:" + path.getFileName(), path, accumulator));
        } catch (Exception e) {
            accumulator.failedPaths.add(tmpRoot.toString());
        }
    }

    /**
     * Sums the file bytes and file counts of every target; a missing or unreadable target adds
     * zero.
     */
    private static CategorySummary inspectCategory(String labelKey, List<Path> targets) {
        long bytes = 0L;
        int files = 0;
        for (Path target : targets) {
            PathSnapshot snapshot = snapshot(target);
            bytes += snapshot.bytes();
            files += snapshot.files();
        }
        return new CategorySummary(labelKey, bytes, files);
    }

    /**
     * Mirrors the app-data folders that clearCache deletes, so the inspected size matches what
     * clearing can free.
     */
    private static List<Path> cacheTargets() {
        Path localDir = localDir();
        List<Path> targets = new ArrayList<>();
        targets.add(localDir.resolve("audio_cache"));
        targets.add(localDir.resolve("cache"));
        targets.add(localDir.resolve("webview-cache"));
        targets.add(localDir.resolve("jcef-cache"));
        targets.add(legacyJcefCacheDir());
        targets.add(localDir.resolve("app_webview"));
        targets.add(localDir.resolve("app_x5webview"));
        return targets;
    }

    /**
     * Per-user image folders, matching the ones clearCache deletes for each alias directory.
     */
    private static List<Path> imageTargets() {
        List<Path> targets = new ArrayList<>();
        for (Path userDir : storageUserDirs()) {
            targets.add(userDir.resolve("image_cache"));
            targets.add(userDir.resolve("image-cache-v2"));
            targets.add(userDir.resolve("avatar-cache"));
        }
        return targets;
    }

    /**
     * One audio folder per alias directory, matching what clearStorage deletes. Referenced files
     * are still counted here even though clearing keeps them.
     */
    private static List<Path> audioTargets() {
        List<Path> targets = new ArrayList<>();
        for (Path userDir : storageUserDirs()) {
            targets.add(userDir.resolve("audio"));
        }
        return targets;
    }

    /**
     * Mirrors the folders clearStorage deletes after the cache, plus the known-prefix temp entries
     * present right now.
     */
    private static List<Path> temporaryTargets() {
        Path localDir = localDir();
        List<Path> targets = new ArrayList<>();
        targets.add(localDir.resolve("update"));
        targets.add(localDir.resolve("tmp"));
        targets.add(localDir.resolve("temp"));
        targets.add(localDir.resolve("uniapp"));
        targets.add(localDir.resolve("uni-app"));
        targets.addAll(knownTempTargets());
        return targets;
    }

    /**
     * Uses the same prefix filter as deleteKnownTempDirectories but returns the matches for
     * measuring; a listing failure yields an empty list.
     */
    private static List<Path> knownTempTargets() {
        Path tmpRoot = Path.of(System.getProperty("java.io.tmpdir", "")).toAbsolutePath().normalize();
        if (String.valueOf(tmpRoot).isBlank() || !Files.isDirectory(tmpRoot)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(tmpRoot)) {
            return stream.filter(path -> {
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                return KNOWN_TEMP_PREFIXES.stream().anyMatch(name::startsWith);
            }).toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Creates the local app-data folder if needed so its file store can be resolved. Any failure
     * returns zeros, which diskUsedBytes turns into 0.
     */
    private static DiskSnapshot diskSnapshot() {
        Path base = localDir();
        try {
            Files.createDirectories(base);
            FileStore store = Files.getFileStore(base);
            return new DiskSnapshot(store.getTotalSpace(), store.getUsableSpace());
        } catch (Exception e) {
            logger.debug("[SettingsStorageCleaner] inspect disk snapshot failed", e);
            return new DiskSnapshot(0L, 0L);
        }
    }

    /**
     * Delegates with an empty preserved set, so every file in the tree can be deleted.
     */
    private static void deleteTree(String label, Path target, CleanupAccumulator accumulator) {
        deleteTree(label, target, accumulator, Set.of());
    }

    /**
     * Deletes a whole folder tree, root included, and records its effect. The target is made
     * absolute and normalized, and it must equal one allowed folder exactly; anything else,
     * including a subfolder of an allowed folder, is ignored without a summary. A missing target
     * adds a zero summary. Per-target counts are the accumulator deltas taken around this call.
     */
    private static void deleteTree(String label, Path target, CleanupAccumulator accumulator, Set<Path> preservedFiles) {
        Path normalized = target == null ? null : target.toAbsolutePath().normalize();
        if (normalized == null || !isAllowedDeleteTarget(normalized)) {
            return;
        }

        PathSnapshot before = snapshot(normalized);
        int deletedFilesBefore = accumulator.deletedFiles;
        long deletedBytesBefore = accumulator.deletedBytes;
        int failedBefore = accumulator.failedPaths.size();
        // beforeBytes is added even for a missing target, where the snapshot is zero.
        accumulator.beforeBytes += before.bytes();
        if (!Files.exists(normalized)) {
            accumulator.targetSummaries.add(new TargetSummary(label, normalized.toString(), 0L, 0L, 0, 0, 0L, 0, 0));
            return;
        }
        // Deepest paths first so directories are emptied before their own deletion
        try (Stream<Path> stream = Files.walk(normalized)) {
            // Reverse natural order puts longer paths sharing a prefix first, e.g. a/b/c.txt, then
            // a/b, then a, so each directory is already empty when it is reached.
            List<Path> paths = stream
                    .sorted(Comparator.reverseOrder())
                    .toList();
            for (Path path : paths) {
                try {
                    // Skips entries that are already gone, preserved files, and directories that
                    // still hold a preserved file, which would otherwise fail as not empty.
                    if (!Files.exists(path)
                            || Files.isRegularFile(path) && shouldPreservePath(path, preservedFiles)
                            || Files.isDirectory(path) && hasPreservedDescendant(path, preservedFiles)) {
                        continue;
                    }
                    // The size is read before deletion. Zero-byte files are deleted but counted in
                    // neither deletedBytes nor deletedFiles.
                    long size = Files.isRegularFile(path) ? safeSize(path) : 0L;
                    Files.deleteIfExists(path);
                    if (size > 0L) {
                        accumulator.deletedBytes += size;
                        accumulator.deletedFiles++;
                    }
                } catch (DirectoryNotEmptyException ignored) {
                    // A directory left non-empty because it holds preserved files is expected. Any
                    // other non-empty directory, for instance one whose file failed to delete or
                    // gained a new file meanwhile, is recorded as a failure.
                    if (!hasPreservedDescendant(path, preservedFiles)) {
                        accumulator.failedPaths.add(path.toString());
                    }
                } catch (Exception e) {
                    accumulator.failedPaths.add(path.toString());
                }
            }
        } catch (IOException e) {
            // A walk that cannot start marks the target root as failed; failures of single entries
            // are recorded individually above.
            accumulator.failedPaths.add(normalized.toString());
        }
        // Measured again after deletion. freedBytes is clamped at zero: 10,000 bytes before and
        // 1,500 after gives 8,500, while growth during the run gives 0.
        PathSnapshot after = snapshot(normalized);
        accumulator.afterBytes += after.bytes();
        accumulator.targetSummaries.add(new TargetSummary(
                label,
                normalized.toString(),
                before.bytes(),
                after.bytes(),
                before.files(),
                after.files(),
                Math.max(0L, before.bytes() - after.bytes()),
                accumulator.deletedFiles - deletedFilesBefore,
                accumulator.failedPaths.size() - failedBefore));
    }

    /**
     * Walks the tree and adds up the sizes of regular files. Any error during the walk, such as an
     * entry vanishing, gives a zero snapshot rather than a partial one. Single-element arrays let
     * the lambda update the totals.
     */
    private static PathSnapshot snapshot(Path target) {
        if (target == null || !Files.exists(target)) {
            return new PathSnapshot(0L, 0);
        }
        long[] bytes = {0L};
        int[] files = {0};
        try (Stream<Path> stream = Files.walk(target)) {
            stream.filter(Files::isRegularFile)
                    .forEach(path -> {
                        bytes[0] += safeSize(path);
                        files[0]++;
                    });
        } catch (Exception ignored) {
            return new PathSnapshot(0L, 0);
        }
        return new PathSnapshot(bytes[0], files[0]);
    }

    /**
     * An unreadable size counts as 0 instead of aborting the walk.
     */
    private static long safeSize(Path path) {
        try {
            return Files.size(path);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Allow-list for deleteTree. The normalized path must equal one of these: a named child of a
     * storage user directory, a named child of the local app-data folder, the legacy JCEF folder,
     * or a known-prefix entry directly inside the temp root. The check uses equality, not prefix
     * matching, so it passes only these exact folders.
     */
    private static boolean isAllowedDeleteTarget(Path normalized) {
        Path localDir = localDir();
        Path tmpRoot = Path.of(System.getProperty("java.io.tmpdir", "")).toAbsolutePath().normalize();
        return isUserStorageChild(normalized, "image_cache")
                || isUserStorageChild(normalized, "image-cache-v2")
                || isUserStorageChild(normalized, "avatar-cache")
                || isUserStorageChild(normalized, "audio")
                || isNamedChild(localDir, normalized, "audio_cache")
                || isNamedChild(localDir, normalized, "update")
                || isNamedChild(localDir, normalized, "tmp")
                || isNamedChild(localDir, normalized, "temp")
                || isNamedChild(localDir, normalized, "cache")
                || isNamedChild(localDir, normalized, "webview-cache")
                || isNamedChild(localDir, normalized, "jcef-cache")
                || normalized.equals(legacyJcefCacheDir())
                || isNamedChild(localDir, normalized, "app_webview")
                || isNamedChild(localDir, normalized, "app_x5webview")
                || isNamedChild(localDir, normalized, "uniapp")
                || isNamedChild(localDir, normalized, "uni-app")
                || isKnownTempTarget(tmpRoot, normalized);
    }

    /**
     * Checks every alias directory from storageUserDirs, so the image and audio folders of each
     * alias are allowed.
     */
    private static boolean isUserStorageChild(Path normalized, String childName) {
        for (Path userDir : storageUserDirs()) {
            if (isNamedChild(userDir, normalized, childName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNamedChild(Path root, Path target, String childName) {
        return target.equals(root.resolve(childName).toAbsolutePath().normalize());
    }

    /**
     * Only direct children of the temp root qualify, and only when the name starts with a known
     * prefix; deeper entries are refused.
     */
    private static boolean isKnownTempTarget(Path tmpRoot, Path target) {
        Path parent = target.getParent();
        if (parent == null || !parent.equals(tmpRoot)) {
            return false;
        }
        String name = target.getFileName() == null ? "" : target.getFileName().toString();
        return KNOWN_TEMP_PREFIXES.stream().anyMatch(name::startsWith);
    }

    /**
     * Clears the home OA cache state through resetHomeOaCacheState and resets two stored
     * update-time columns. Each failure is recorded as an 'updateTime:' marker in failedPaths,
     * which makes the cleanup unsuccessful, and the later resets still run.
     */
    private static void resetAndroidEquivalentUpdateTimes(CleanupAccumulator accumulator) {
        try {
            BelieveAPI.resetHomeOaCacheState();
            accumulator.resetActions.add("oaModulesUpdateTime");
        } catch (Exception e) {
            accumulator.failedPaths.add("updateTime:oaModules");
        }

        resetTableUpdateTime("VCardInfo", "UPDATE VCardInfo SET updateTime = NULL", "vcard.updateTime", accumulator);
        resetTableUpdateTime("channel_tab_menu", "UPDATE channel_tab_menu SET menu_update_time = 0",
                "channelTabMenu.updateTime", accumulator);
    }

    /**
     * Skips a missing table without recording anything. Otherwise it records the label with the
     * affected row count, e.g. 'vcard.updateTime:12'.
     */
    private static void resetTableUpdateTime(String tableName, String sql, String label, CleanupAccumulator accumulator) {
        try {
            if (!SQLiteHelper.tableExists(tableName)) {
                return;
            }
            int affected = SQLiteHelper.executeUpdate(sql);
            accumulator.resetActions.add(label + ":" + affected);
        } catch (Exception e) {
            accumulator.failedPaths.add("updateTime:" + label);
        }
    }

    /**
     * Byte values are logged through formatBytes, and the lists as their toString output.
     */
    private static void logResult(String action, CleanupResult result) {
        logger.info(
                "[SettingsStorageCleaner] action={} success={} before={} after={} deleted={} deletedFiles={} resetActions={} targets={} failedPaths={}",
                action,
                result.success(),
                formatBytes(result.beforeBytes()),
                formatBytes(result.afterBytes()),
                formatBytes(result.deletedBytes()),
                result.deletedFiles(),
                result.resetActions(),
                result.targetSummaries(),
                result.failedPaths());
    }

    /**
     * Builds the set of audio files to keep: local paths taken from audio message bodies that
     * point to existing regular files inside a storage user's audio folder. A missing Messages
     * table, no audio roots, or any error gives an empty set, and nothing is preserved then.
     */
    private static Set<Path> findReferencedAudioFiles() {
        try {
            if (!SQLiteHelper.tableExists("Messages")) {
                return Set.of();
            }

            Set<Path> audioRoots = audioStorageDirs();
            if (audioRoots.isEmpty()) {
                return Set.of();
            }

            List<String> bodies = SQLiteHelper.executeQuery(
                    "SELECT body FROM Messages WHERE COALESCE(msgType, '') = 'audio' AND COALESCE(body, '') <> ''",
                    rs -> rs.getString("body"));
            // LinkedHashSet drops duplicates when several messages or roots lead to the same file.
            Set<Path> referenced = new LinkedHashSet<>();
            for (String body : bodies) {
                addReferencedAudioFile(referenced, audioRoots, body);
            }
            logger.info("[SettingsStorageCleaner] preserve referenced audio files count={}", referenced.size());
            return referenced;
        } catch (Exception e) {
            logger.warn("[SettingsStorageCleaner] resolve referenced audio files failed", e);
            return Set.of();
        }
    }

    private static Set<Path> audioStorageDirs() {
        Set<Path> roots = new LinkedHashSet<>();
        for (Path userDir : storageUserDirs()) {
            roots.add(userDir.resolve("audio").toAbsolutePath().normalize());
        }
        return roots;
    }

    /**
     * Ignores blank bodies, http or https URLs, and bodies carrying the audio TYPE markup in plain
     * or HTML-escaped form. An absolute path is kept only if it lies inside an audio root. A
     * relative path is tried against every root, so with two aliases 'voice/x' may add
     * root1/voice/x and root2/voice/x when both exist.
     */
    private static void addReferencedAudioFile(Set<Path> referenced, Set<Path> audioRoots, String rawBody) {
        String body = StringUtils.trimToEmpty(rawBody);
        if (StringUtils.isBlank(body)
                || StringUtils.startsWithIgnoreCase(body, "http://")
                || StringUtils.startsWithIgnoreCase(body, "https://")
                || StringUtils.containsIgnoreCase(body, "<TYPE>audio</TYPE>")
                || StringUtils.containsIgnoreCase(body, "&lt;TYPE&gt;audio&lt;/TYPE&gt;")) {
            return;
        }
        Path bodyPath = parseLocalPath(body);
        if (bodyPath == null) {
            return;
        }
        if (bodyPath.isAbsolute()) {
            addIfExistingAudioFile(referenced, audioRoots, bodyPath);
            return;
        }
        for (Path audioRoot : audioRoots) {
            addIfExistingAudioFile(referenced, audioRoots, audioRoot.resolve(bodyPath));
        }
    }

    /**
     * A 'file:' prefix is parsed as a URI and made absolute; anything else becomes a normalized
     * path that may stay relative. Malformed input raises IllegalArgumentException
     * (InvalidPathException is a subclass) and yields null.
     */
    private static Path parseLocalPath(String rawPath) {
        try {
            if (StringUtils.startsWithIgnoreCase(rawPath, "file:")) {
                return Path.of(URI.create(rawPath)).toAbsolutePath().normalize();
            }
            return Path.of(rawPath).normalize();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Normalizing before the root check means a relative body such as '../other/x' resolves
     * outside the root and is dropped.
     */
    private static void addIfExistingAudioFile(Set<Path> referenced, Set<Path> audioRoots, Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        if (Files.isRegularFile(normalized) && isUnderAnyRoot(normalized, audioRoots)) {
            referenced.add(normalized);
        }
    }

    /**
     * Compares the normalized form, the same form the referenced paths were stored in.
     */
    private static boolean shouldPreservePath(Path path, Set<Path> preservedFiles) {
        if (preservedFiles == null || preservedFiles.isEmpty()) {
            return false;
        }
        return preservedFiles.contains(path.toAbsolutePath().normalize());
    }

    /**
     * True when any preserved file lies under the directory. It is used both to skip a directory
     * before deleting and to excuse a not-empty failure.
     */
    private static boolean hasPreservedDescendant(Path directory, Set<Path> preservedFiles) {
        if (preservedFiles == null || preservedFiles.isEmpty()) {
            return false;
        }
        Path normalized = directory.toAbsolutePath().normalize();
        for (Path preservedFile : preservedFiles) {
            if (preservedFile.startsWith(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Path.startsWith compares whole name elements, so /u/audio2/x does not count as under
     * /u/audio.
     */
    private static boolean isUnderAnyRoot(Path path, Set<Path> roots) {
        for (Path root : roots) {
            if (path.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    private static Path userDir() {
        return BelieveManager.getUserDirectory().toPath().toAbsolutePath().normalize();
    }

    /**
     * Collects every folder under <believe user home>/user that may hold this user's data: the
     * current user directory, plus folders named by bareJid, by the username and by the part of
     * bareJid before '@'. Only direct children of that user root are accepted, and the set drops
     * duplicates while keeping first-seen order. Session lookup errors only shorten the list, and
     * the returned list is unmodifiable.
     */
    private static List<Path> storageUserDirs() {
        Path userRoot = BelieveConfig.getBelieveUserHome()
                .resolve("user")
                .toAbsolutePath()
                .normalize();
        Set<Path> dirs = new LinkedHashSet<>();
        addUserDirCandidate(dirs, userRoot, userDir());
        try {
            SessionManager session = BelieveManager.getSessionManager();
            String bareJid = session == null ? null : session.getStrUserBareJid();
            String username = session == null ? null : session.getUsername();
            addUserDirCandidate(dirs, userRoot, bareJid);
            addUserDirCandidate(dirs, userRoot, username);
            if (StringUtils.contains(bareJid, "@")) {
                addUserDirCandidate(dirs, userRoot, StringUtils.substringBefore(bareJid, "@"));
            }
        } catch (Exception e) {
            logger.debug("[SettingsStorageCleaner] resolve storage user aliases failed", e);
        }
        return List.copyOf(dirs);
    }

    /**
     * A candidate counts only if its normalized parent is exactly the user root, so nested paths
     * and paths that escape the root are dropped.
     */
    private static void addUserDirCandidate(Set<Path> dirs, Path userRoot, Path candidate) {
        if (candidate == null) {
            return;
        }
        Path normalized = candidate.toAbsolutePath().normalize();
        if (normalized.getParent() != null && normalized.getParent().equals(userRoot)) {
            dirs.add(normalized);
        }
    }

    /**
     * Blank, '.' and '..' are refused before resolving. A name containing a separator, such as
     * 'a/b', resolves below a subfolder and then fails the parent check.
     */
    private static void addUserDirCandidate(Set<Path> dirs, Path userRoot, String directoryName) {
        String trimmed = StringUtils.trimToEmpty(directoryName);
        if (StringUtils.isBlank(trimmed) || ".".equals(trimmed) || "..".equals(trimmed)) {
            return;
        }
        addUserDirCandidate(dirs, userRoot, userRoot.resolve(trimmed));
    }

    private static Path localDir() {
        return BelieveConfig.getBelieveLocalAppDataUserHome().toAbsolutePath().normalize();
    }

    /**
     * Fixed location <user.home>/.believe/jcef-cache, already absolute and normalized, so callers
     * compare it by equality.
     */
    private static Path legacyJcefCacheDir() {
        return Path.of(System.getProperty("user.home"), ".believe", "jcef-cache")
                .toAbsolutePath()
                .normalize();
    }

    /**
     * Bytes and regular-file count of one tree, as measured by snapshot.
     */
    private record PathSnapshot(long bytes, int files) {
    }

    /**
     * Total and usable bytes of a file store; both are zero when the lookup failed.
     */
    private record DiskSnapshot(long totalBytes, long usableBytes) {
    }

    public record CategorySummary(String labelKey, long bytes, int files) {
    }

    /**
     * Public result of inspectStorage; all sizes are in bytes, and categories keep the order
     * cache, images, audio, temporary.
     */
    public record StorageSnapshot(
            long cleanableBytes,
            int cleanableFiles,
            long diskTotalBytes,
            long diskUsableBytes,
            List<CategorySummary> categories) {

        /**
         * Returns 0 when the disk figures are unknown (total 0 or less, as after a failed
         * diskSnapshot) or usable is negative. Otherwise it is total minus usable: 500 GB total
         * and 120 GB usable gives 380 GB.
         */
        public long diskUsedBytes() {
            if (diskTotalBytes <= 0 || diskUsableBytes < 0) {
                return 0L;
            }
            return Math.max(0L, diskTotalBytes - diskUsableBytes);
        }
    }

    /**
     * Mutable totals for one cleanup call. It is created per call and never shared, and toResult
     * copies the lists so a returned result cannot change afterwards.
     */
    private static final class CleanupAccumulator {
        private long beforeBytes;
        private long afterBytes;
        private long deletedBytes;
        private int deletedFiles;
        private final List<String> failedPaths = new ArrayList<>();
        private final List<String> resetActions = new ArrayList<>();
        private final List<TargetSummary> targetSummaries = new ArrayList<>();

        /**
         * Adds a finished result into these totals; clearStorage uses it to include the outcome of
         * clearCache.
         */
        private void merge(CleanupResult result) {
            if (result == null) {
                return;
            }
            beforeBytes += result.beforeBytes();
            afterBytes += result.afterBytes();
            deletedBytes += result.deletedBytes();
            deletedFiles += result.deletedFiles();
            failedPaths.addAll(result.failedPaths());
            resetActions.addAll(result.resetActions());
            targetSummaries.addAll(result.targetSummaries());
        }

        private CleanupResult toResult() {
            return new CleanupResult(
                    beforeBytes,
                    afterBytes,
                    deletedBytes,
                    deletedFiles,
                    List.copyOf(failedPaths),
                    List.copyOf(resetActions),
                    List.copyOf(targetSummaries));
        }
    }

    public record CleanupResult(
            long beforeBytes,
            long afterBytes,
            long deletedBytes,
            int deletedFiles,
            List<String> failedPaths,
            List<String> resetActions,
            List<TargetSummary> targetSummaries) {

        /**
         * Builds a result that carries only one failure marker, so success() is false and all
         * counts are zero.
         */
        public static CleanupResult failed(String marker) {
            return new CleanupResult(0L, 0L, 0L, 0, List.of(marker), List.of(), List.of());
        }

        /**
         * Success means no failed path or marker was recorded; reset actions never affect it.
         */
        public boolean success() {
            return failedPaths == null || failedPaths.isEmpty();
        }
    }

    /**
     * Per-folder outcome from deleteTree; deletedFiles and failedCount hold only what this
     * folder's call added.
     */
    public record TargetSummary(
            String label,
            String path,
            long beforeBytes,
            long afterBytes,
            int beforeFiles,
            int afterFiles,
            long freedBytes,
            int deletedFiles,
            int failedCount) {
    }
}
