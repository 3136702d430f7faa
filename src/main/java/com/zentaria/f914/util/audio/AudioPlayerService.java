/*
 * Process-wide singleton that tracks one current MediaPlayer and one current Future, owns a single
 * daemon worker thread for audio work, and manages a WAV cache under the user's local app-data
 * home. Callers register the player and task through the setters, and stopCurrent cancels the task
 * with interruption and stops and disposes the player under the same monitor. evictCacheIfNeeded
 * trims the oldest WAVs once their count passes a threshold. stopAll also shuts the executor down,
 * after which it accepts no new work.
 */
package com.zentaria.f914.util.audio;

import com.zentaria.f914.config.BelieveConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.media.MediaPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AudioPlayerService {

    private static final Logger logger = LoggerFactory.getLogger(AudioPlayerService.class);
    private static final AudioPlayerService INSTANCE = new AudioPlayerService();
    /**
     * With 130 WAVs the oldest 50 are deleted, leaving 80; with exactly 100 nothing is deleted.
     */
    private static final int CACHE_EVICT_THRESHOLD = 100;
    private static final int CACHE_EVICT_COUNT = 50;

    /**
     * One thread means submitted jobs run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "audio-convert-worker");
        t.setDaemon(true);
        return t;
    });

    private volatile MediaPlayer currentMediaPlayer;
    private volatile Future<?> currentTask;

    private AudioPlayerService() {
    }

    public static AudioPlayerService getInstance() {
        return INSTANCE;
    }

    public Path getAudioCacheDir() {
        // The directory is created on every call; if that fails the error is logged and the path
        // is still returned, so it may not exist.
        Path cacheDir = BelieveConfig.getBelieveLocalAppDataUserHome().resolve("audio_cache");
        try {
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            logger.error("[BelieveTrace][AudioPlayerService] failed to create cache dir", e);
        }
        return cacheDir;
    }

    public synchronized void stopCurrent() {
        Future<?> task = currentTask;
        if (task != null && !task.isDone()) {
            // cancel(true) interrupts the worker thread if the task is already running.
            task.cancel(true);
        }
        currentTask = null;

        MediaPlayer player = currentMediaPlayer;
        if (player != null) {
            try {
                // Stop and dispose share one try, so an error from either is logged and the field
                // is still cleared below.
                player.stop();
                player.dispose();
            } catch (Exception e) {
                logger.warn("[BelieveTrace][AudioPlayerService] error stopping player", e);
            }
            currentMediaPlayer = null;
        }
    }

    public synchronized void setCurrentMediaPlayer(MediaPlayer player) {
        this.currentMediaPlayer = player;
    }

    public synchronized void setCurrentTask(Future<?> task) {
        this.currentTask = task;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void evictCacheIfNeeded() {
        Path cacheDir = getAudioCacheDir();
        try (Stream<Path> stream = Files.list(cacheDir)) {
            List<Path> wavFiles = stream
                    .filter(p -> p.toString().endsWith(".wav"))
                    .sorted(Comparator.comparingLong(p -> {
                        try {
                            return Files.readAttributes(p, BasicFileAttributes.class).lastModifiedTime().toMillis();
                        } catch (IOException e) {
                            return 0L;
                        }
                    }))
                    .collect(Collectors.toList());

            if (wavFiles.size() <= CACHE_EVICT_THRESHOLD) {
                return;
            }

            int deleteCount = Math.min(CACHE_EVICT_COUNT, wavFiles.size());
            // Deletes from the front of the sorted list, i.e. the oldest files; one failed delete
            // is logged and the loop continues.
            for (int i = 0; i < deleteCount; i++) {
                try {
                    Files.deleteIfExists(wavFiles.get(i));
                } catch (IOException e) {
                    logger.warn("[BelieveTrace][AudioPlayerService] failed to delete {}", wavFiles.get(i), e);
                }
            }
        } catch (IOException e) {
            logger.error("[BelieveTrace][AudioPlayerService] failed to list cache dir", e);
        }
    }

    public void stopAll() {
        stopCurrent();
        // shutdownNow interrupts running work and drops queued jobs; the single instance has no
        // way to create a new executor afterwards.
        executor.shutdownNow();
    }
}
