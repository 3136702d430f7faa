package com.zentaria.f914.messages;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.VideoPlayerStage;
import com.zentaria.f914.util.audio.AudioConvertTask;
import com.zentaria.f914.util.audio.AudioPlayerService;
import com.zentaria.f914.util.audio.FfmpegLocator;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {
    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
    @FXML
    private ListView<MessageBubble> messageList;
    private boolean darkMode = false;
    private ScrollBar verticalScrollBar;

    /**
     * 构建音频气泡（播放按钮、波形、时长）。
     * durationMs 可能为 null。
     */
    private HBox buildAudioBubble(String localPath, String durationMs, boolean isSelf) {
        // A blank path still gets a per-bubble key, so registering and clearing the active
        // playback never goes through a null key.
        String playbackKey = StringUtils.defaultIfBlank(localPath, "audio_" + System.identityHashCode(new Object()));
        // ── 文字符號控制按鈕 ─
        Button playBtn = new Button("▶");
        String textColor = isSelf ? (darkMode ? "#ffffff" : "#003366") : (darkMode ? "#eeeeee" : "#333333");
        playBtn.setStyle("-fx-background-color: transparent; " +
                         "-fx-text-fill: " + textColor + "; " +
                         "-fx-font-size: 18px; " +
                         "-fx-cursor: hand; " +
                         "-fx-padding: 0 4 0 4;");
        playBtn.setFocusTraversable(false);
        
        HBox waveform = new HBox(2);
        waveform.setAlignment(Pos.CENTER);
        
        int[] heights = {8, 14, 20, 16, 10, 18, 24, 18, 12, 20, 16, 10, 14, 8};
        java.util.List<javafx.scene.shape.Rectangle> bars = new java.util.ArrayList<>(heights.length);
        for (int h : heights) {
            javafx.scene.shape.Rectangle bar = new javafx.scene.shape.Rectangle(3, h);
            bar.setFill(javafx.scene.paint.Color.web(textColor));
            bar.setOpacity(0.3);
            waveform.getChildren().add(bar);
            bars.add(bar);
        }
        
        // ── duration text ─
        Label timeLabel = new Label(formatDuration(durationMs));
        timeLabel.setStyle("-fx-text-fill: " + textColor + "; -fx-font-size: 12px; -fx-padding: 0 0 0 4;");
        
        HBox bubble = new HBox(8, playBtn, waveform, timeLabel);
        bubble.setAlignment(Pos.CENTER_LEFT);
        bubble.getStyleClass().add("message-bubble");
        if (isSelf) bubble.getStyleClass().add("message-bubble-self");
        bubble.setStyle("-fx-padding: 10 16 10 12; -fx-min-width: 180;");
        
        // --- progress driver ---
        long totalMs = parseDurationToMillis(durationMs);
        // Clamped to at least 1 so the progress division below never divides by zero when the
        // duration is unknown or 0. The ready handlers replace it with the real media length when
        // that is over 1 ms.
        long[] totalDurRef = { Math.max(totalMs, 1) };   // ref so it can be updated
        // One-element arrays act as mutable holders that the lambdas below can capture and update,
        // since captured locals must be effectively final.
        Timeline[] progressTL = { null };
        long[] playStartTime = { 0 };   // set when the waveform animation starts
        
        // Fills the bars according to the elapsed play time
        Runnable updateWaveform = () -> {
            long elapsed = System.currentTimeMillis() - playStartTime[0];
            // Progress is capped at 1.0, so running past the expected length leaves every bar
            // filled instead of going out of range.
            double progress = Math.min(1.0, (double) elapsed / totalDurRef[0]);
            // With 14 bars, 3000 ms elapsed of 10000 ms gives 0.3 × 14 = 4.2, so 4 bars are lit.
            int filled = (int) Math.floor(progress * bars.size());
            // Update waveform visuals
            for (int i = 0; i < bars.size(); i++) {
                bars.get(i).setOpacity(i < filled ? 1.0 : 0.3);
            }
        };
        
        // Call when play starts — record the play start time
        Runnable startWaveform = () -> {
            playStartTime[0] = System.currentTimeMillis();
            // The timeline redraws every 50 ms from wall-clock time, not from the player position.
            // It keeps running until stopWaveform or finishWaveform stops it.
            Timeline tl = new Timeline(new KeyFrame(Duration.millis(50), e -> updateWaveform.run()));
            tl.setCycleCount(Timeline.INDEFINITE);
            tl.play();
            progressTL[0] = tl;
        };
        
        // Call when play stops / error
        Runnable stopWaveform = () -> {
            // This clears the timeline reference so a later start does not leave an older timeline
            // running alongside the new one.
            if (progressTL[0] != null) { progressTL[0].stop(); progressTL[0] = null; }
            bars.forEach(b -> b.setOpacity(0.3));  // reset all
        };
        
        // Call when playback finishes: force-fill 100%
        Runnable finishWaveform = () -> {
            if (progressTL[0] != null) { progressTL[0].stop(); progressTL[0] = null; }
            bars.forEach(b -> b.setOpacity(1.0));  // all filled
        };
        
        // --- media player refs ---
        boolean isUrl = localPath != null && (localPath.startsWith("http://") || localPath.startsWith("https://"));
        boolean isMac = System.getProperty("os.name", "").toLowerCase().contains("mac");
        boolean avoidEmbeddedMediaProbing = VideoPlayerStage.shouldAvoidEmbeddedMediaProbing();
        String normalizedAudioPath = localPath == null ? "" : localPath.toLowerCase();
        // afplay is used only on macOS, only for local files, and only for these extensions.
        // Everything else goes through MediaPlayer.
        boolean preferAfplay = isMac && !isUrl
                && (normalizedAudioPath.endsWith(".m4a") || normalizedAudioPath.endsWith(".aac") || normalizedAudioPath.endsWith(".amr"));
        MediaPlayer[] playerRef = { null };
        Process[] afplayRef = { null };
        Future<?>[] windowsConvertFutureRef = { null };
        // This flag is set just before the afplay process is destroyed. It lets the waiting thread
        // tell a user stop apart from a failed exit, so it neither falls back to MediaPlayer nor
        // paints the waveform as finished.
        boolean[] stoppingAfplay = { false };
        // This allows the afplay fallback at most once per bubble, so a file that fails in both
        // players cannot bounce between them.
        boolean[] fallbackToAfplay = { false };
        boolean[] activePlayback = { false };
        
        Runnable resetPlaybackState = () -> {
            activePlayback[0] = false;
            playBtn.setText("▶");
            stopWaveform.run();
            clearActiveAudioPlayback(playbackKey);
        };

        // This is registered as the stop callback for the active playback, so starting another
        // bubble can stop this one. It may run off the FX thread, which is why the UI reset is
        // posted with runLater.
        Runnable stopCurrentPlayback = () -> {
            boolean hadMediaPlayer = playerRef[0] != null;
            boolean hadAfplay = afplayRef[0] != null && afplayRef[0].isAlive();
            if (hadMediaPlayer) {
                try {
                    playerRef[0].stop();
                    playerRef[0].dispose();
                } catch (Exception ex) {
                    logger.debug("stopCurrentPlayback dispose MediaPlayer failed path={}", localPath, ex);
                } finally {
                    playerRef[0] = null;
                }
            }
            if (hadAfplay) {
                // Set before destroy() so the afplay thread's finally block sees it once waitFor
                // returns.
                stoppingAfplay[0] = true;
                try {
                    afplayRef[0].destroy();
                } catch (Exception ex) {
                    logger.debug("stopCurrentPlayback destroy afplay failed path={}", localPath, ex);
                } finally {
                    afplayRef[0] = null;
                }
            }
            Future<?> windowsConvertFuture = windowsConvertFutureRef[0];
            boolean hadWindowsConvert = windowsConvertFuture != null && !windowsConvertFuture.isDone();
            // Cancelling with interrupt stops an ffmpeg conversion that is still running, so the
            // decoded file never starts playing after the user has stopped.
            if (windowsConvertFuture != null && !windowsConvertFuture.isDone()) {
                windowsConvertFuture.cancel(true);
            }
            windowsConvertFutureRef[0] = null;
            // The UI is reset only when something was actually playing or pending, so stopping an
            // idle bubble does not clear another bubble's registration.
            if (hadMediaPlayer || hadAfplay || hadWindowsConvert || activePlayback[0]) {
                Platform.runLater(resetPlaybackState);
            }
        };
        Runnable clearPlaybackRegistration = () -> {
            activePlayback[0] = false;
            clearActiveAudioPlayback(playbackKey);
        };
        Runnable startWindowsDecodedPlayback = () -> {
            try {
                Path sourcePath = Path.of(localPath);
                Path wavPath = buildWindowsDecodedAudioPath(localPath);
                // The task looks up ffmpeg when it runs on the executor, not when the bubble is
                // built. A missing binary fails the task and ends in the onFailed handler.
                AudioConvertTask convertTask = new AudioConvertTask(null, sourcePath, wavPath) {
                    @Override
                    protected Path call() throws Exception {
                        Path locatedFfmpeg = FfmpegLocator.locate();
                        if (locatedFfmpeg == null) {
                            throw new IOException("FFMPEG_NOT_FOUND");
                        }
                        setFfmpegPath(locatedFfmpeg);
                        return super.call();
                    }
                };
                // The button stays disabled while decoding so repeated clicks cannot start
                // parallel conversions. Every success, failure and error path enables it again.
                playBtn.setDisable(true);
                convertTask.setOnSucceeded(ev -> Platform.runLater(() -> {
                    windowsConvertFutureRef[0] = null;
                    Path decodedPath = convertTask.getValue();
                    // A null result means there is nothing to play, so the state is rolled back
                    // just as it would be on failure.
                    if (decodedPath == null) {
                        playBtn.setDisable(false);
                        playBtn.setText("▶");
                        stopWaveform.run();
                        clearPlaybackRegistration.run();
                        return;
                    }
                    try {
                        String mediaUri = decodedPath.toUri().toString();
                        logger.info("Creating decoded MediaPlayer for: {}", mediaUri);
                        Media media = new Media(mediaUri);
                        MediaPlayer mp = new MediaPlayer(media);
                        playerRef[0] = mp;
                        // The player is handed to the shared service so it can control this
                        // playback too.
                        AudioPlayerService.getInstance().setCurrentMediaPlayer(mp);
                        mp.setOnReady(() -> Platform.runLater(() -> {
                            Duration actualDur = mp.getTotalDuration();
                            if (actualDur != null && actualDur.toMillis() > 1) {
                                totalDurRef[0] = (long) actualDur.toMillis();
                            }
                            // Registration and the pause icon wait until the media is ready. Until
                            // then the click has only started loading.
                            registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
                            activePlayback[0] = true;
                            playBtn.setDisable(false);
                            mp.play();
                            playBtn.setText("⏸");
                            startWaveform.run();
                        }));
                        mp.setOnEndOfMedia(() -> Platform.runLater(() -> {
                            activePlayback[0] = false;
                            playBtn.setDisable(false);
                            playBtn.setText("▶");
                            finishWaveform.run();
                            // Dropping the finished player makes the next click build a new one,
                            // which restarts from the beginning.
                            playerRef[0] = null;
                            clearActiveAudioPlayback(playbackKey);
                        }));
                        mp.setOnError(() -> Platform.runLater(() -> {
                            logger.error("Decoded MediaPlayer error for: {} error={}", localPath,
                                mp.getError() != null ? mp.getError().getMessage() : "unknown");
                            playerRef[0] = null;
                            playBtn.setDisable(false);
                            playBtn.setText("▶");
                            stopWaveform.run();
                            clearPlaybackRegistration.run();
                        }));
                    } catch (Exception ex) {
                        logger.error("decoded audio play error: {}", localPath, ex);
                        playBtn.setDisable(false);
                        playBtn.setText("▶");
                        stopWaveform.run();
                        clearPlaybackRegistration.run();
                    }
                }));
                convertTask.setOnFailed(ev -> Platform.runLater(() -> {
                    windowsConvertFutureRef[0] = null;
                    logger.error("Windows audio decode failed path={}", localPath, convertTask.getException());
                    playBtn.setDisable(false);
                    playBtn.setText("▶");
                    stopWaveform.run();
                    clearPlaybackRegistration.run();
                }));
                windowsConvertFutureRef[0] = AudioPlayerService.getInstance().getExecutor().submit(convertTask);
            } catch (Exception ex) {
                logger.error("startWindowsDecodedPlayback failed path={}", localPath, ex);
                playBtn.setDisable(false);
                playBtn.setText("▶");
                stopWaveform.run();
                clearPlaybackRegistration.run();
            }
        };
        Runnable startMediaPlayerPlayback = () -> {
            // A second click while playing pauses instead of stopping. The timeline is paused too,
            // but playStartTime keeps its original value.
            if (playerRef[0] != null && playerRef[0].getStatus() == MediaPlayer.Status.PLAYING) {
                playerRef[0].pause();
                activePlayback[0] = false;
                playBtn.setText("▶");
                clearActiveAudioPlayback(playbackKey);
                if (progressTL[0] != null) progressTL[0].pause();
                return;
            } else if (playerRef[0] != null) {
                registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
                activePlayback[0] = true;
                playerRef[0].play();
                playBtn.setText("⏸");
                if (progressTL[0] != null) progressTL[0].play();
                return;
            } else {
                // On Windows, files that need decoding go through the ffmpeg conversion. They are
                // registered first so a stop that arrives during conversion can cancel it.
                if (BelieveConfig.isWindows() && !isUrl && shouldDecodeAudioOnWindows(localPath)) {
                    registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
                    startWindowsDecodedPlayback.run();
                    return;
                }
                // lazy create MediaPlayer (first play)
                try {
                    String mediaUri = isUrl
                        ? VideoPlayerStage.normalizeMediaSource(localPath)
                        : new File(localPath).toURI().toString();
                    logger.info("Creating MediaPlayer for: {}", mediaUri);
                    Media media = new Media(mediaUri);
                    MediaPlayer mp = new MediaPlayer(media);
                    playerRef[0] = mp;
                    
                    mp.setOnReady(() -> Platform.runLater(() -> {
                        logger.info("MediaPlayer READY, playing: {}", mediaUri);
                        Duration actualDur = mp.getTotalDuration();
                        if (actualDur != null && actualDur.toMillis() > 1) {
                            totalDurRef[0] = (long) actualDur.toMillis();
                        }
                        registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
                        activePlayback[0] = true;
                        mp.play();
                        playBtn.setText("⏸");
                        startWaveform.run();
                    }));
                    
                    mp.setOnEndOfMedia(() -> Platform.runLater(() -> {
                        activePlayback[0] = false;
                        playBtn.setText("▶");
                        finishWaveform.run();
                        playerRef[0] = null;
                        clearActiveAudioPlayback(playbackKey);
                    }));
                    
                    mp.setOnError(() -> Platform.runLater(() -> {
                        logger.error("MediaPlayer error for: {} error={}", localPath,
                            mp.getError() != null ? mp.getError().getMessage() : "unknown");
                        playerRef[0] = null;
                        activePlayback[0] = false;
                        clearActiveAudioPlayback(playbackKey);
                        
                        // On macOS a local file that MediaPlayer rejects is retried once with
                        // afplay. No failure callback is passed, so afplay cannot send it back
                        // here.
                        if (isMac && !isUrl && !fallbackToAfplay[0]) {
                            fallbackToAfplay[0] = true;
                            logger.warn("MediaPlayer failed for {}, fallback to afplay", localPath);
                            startWaveform.run();
                            startAfplayPlayback(playBtn, stopWaveform, finishWaveform, afplayRef, stoppingAfplay,
                                localPath, null, clearPlaybackRegistration);
                        } else {
                            // The ✕ mark stays on the button; the next click tries again from a
                            // null player.
                            playBtn.setText("✕");
                            stopWaveform.run();
                        }
                    }));
                } catch (Exception ex) {
                    logger.error("audio play error: {}", localPath, ex);
                    if (isMac && !isUrl && !fallbackToAfplay[0]) {
                        fallbackToAfplay[0] = true;
                        startWaveform.run();
                        startAfplayPlayback(playBtn, stopWaveform, finishWaveform, afplayRef, stoppingAfplay,
                            localPath, null, clearPlaybackRegistration);
                    } else {
                        playBtn.setText("✕");
                        stopWaveform.run();
                    }
                }
            }
        };

        Runnable playLogic = () -> {
            // An empty path or a missing local file only marks the button. Nothing is registered,
            // so no other playback is stopped.
            if (StringUtils.isEmpty(localPath)) {
                playBtn.setText("✕");
                logger.warn("Audio localPath is empty");
                return;
            }
            if (!isUrl && !new File(localPath).exists()) {
                playBtn.setText("✕");
                logger.warn("Audio file not found: {}", localPath);
                return;
            }
            if (preferAfplay) {
                // While afplay is alive, a click stops it; afplay has no pause.
                if (afplayRef[0] != null && afplayRef[0].isAlive()) {
                    stopCurrentPlayback.run();
                    return;
                }
                // The bubble is registered and shows the pause icon before the process starts,
                // because the duration probe below may delay the start.
                registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
                activePlayback[0] = true;
                playBtn.setText("⏸");
                // startMediaPlayerPlayback is passed as the failure fallback, so an afplay
                // non-zero exit that was not a user stop retries with MediaPlayer.
                Runnable doStartAfplay = () -> {
                    startWaveform.run();
                    startAfplayPlayback(playBtn, stopWaveform, finishWaveform, afplayRef, stoppingAfplay,
                            localPath, startMediaPlayerPlayback, clearPlaybackRegistration);
                };
                // 时长未知时，先用 MediaPlayer 快速探测一次（只取 duration，不播放）
                if (totalDurRef[0] > 1) {
                    doStartAfplay.run();
                } else {
                    if (avoidEmbeddedMediaProbing) {
                        logger.info("Skip embedded audio duration probe on Intel Mac path={}", localPath);
                        doStartAfplay.run();
                    } else {
                    try {
                        String probeUri = new File(localPath).toURI().toString();
                        // The probe player is never played. It only reads the total duration and
                        // is disposed on both ready and error, and afplay starts either way.
                        MediaPlayer probePlayer = new MediaPlayer(new Media(probeUri));
                        probePlayer.setOnReady(() -> Platform.runLater(() -> {
                            Duration d = probePlayer.getTotalDuration();
                            if (d != null && d.toMillis() > 1) {
                                totalDurRef[0] = (long) d.toMillis();
                            }
                            try { probePlayer.dispose(); } catch (Exception ignored) {}
                            doStartAfplay.run();
                        }));
                        probePlayer.setOnError(() -> Platform.runLater(() -> {
                            try { probePlayer.dispose(); } catch (Exception ignored) {}
                            doStartAfplay.run();
                        }));
                    } catch (Exception ex) {
                        logger.warn("Duration probe failed for {}, starting without duration", localPath, ex);
                        doStartAfplay.run();
                    }
                    }
                }
                return;
            }

            registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
            startMediaPlayerPlayback.run();
        };
        
        // Both filters consume primary presses. Filters run from parent to child, so the bubble's
        // filter consumes the press before the button's filter sees it, and one press runs
        // playLogic once.
        playBtn.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            e.consume();
            playLogic.run();
        });
        bubble.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            e.consume();
            playLogic.run();
        });
        
        return bubble;
    }
    
    /** 启动 afplay 后台子行程（不带失败回退与结束回调） */
    private void startAfplayPlayback(Button playBtn, Runnable stopWaveform, Runnable finishWaveform,
                                     Process[] afplayRef, boolean[] stoppingAfplay, String localPath) {
        // This overload passes no fallback and no end callback, so a failed exit only resets the
        // button and the waveform.
        startAfplayPlayback(playBtn, stopWaveform, finishWaveform, afplayRef, stoppingAfplay, localPath, null, null);
    }

    private void startAfplayPlayback(Button playBtn, Runnable stopWaveform, Runnable finishWaveform,
                                     Process[] afplayRef, boolean[] stoppingAfplay, String localPath,
                                     Runnable onFailureFallback, Runnable onPlaybackEnded) {
        Thread t = new Thread(() -> {
            // It starts at -1 so a failure to start the process counts as a non-zero exit.
            int exitCode = -1;
            try {
                ProcessBuilder pb = new ProcessBuilder("afplay", localPath);
                pb.redirectErrorStream(true);
                // The process is stored before waitFor so stopCurrentPlayback can destroy it from
                // the FX thread.
                afplayRef[0] = pb.start();
                logger.info("afplay started for: {}", localPath);
                exitCode = afplayRef[0].waitFor();
                logger.info("afplay finished for: {} exitCode={}", localPath, exitCode);
            } catch (Exception ex) {
                logger.error("afplay failed for: {}", localPath, ex);
            } finally {
                boolean wasStopping = stoppingAfplay[0];
                int finalExitCode = exitCode;
                // The stop flag and the process reference are cleared on every exit path, so the
                // next start begins clean.
                stoppingAfplay[0] = false;
                afplayRef[0] = null;
                // The fallback runs only for a non-zero exit that the user did not cause, and only
                // when a fallback was supplied.
                if (!wasStopping && finalExitCode != 0 && onFailureFallback != null) {
                    logger.warn("afplay exited with code {} for {}, fallback to MediaPlayer", finalExitCode, localPath);
                    Platform.runLater(onFailureFallback);
                } else {
                    Platform.runLater(() -> {
                        playBtn.setText("▶");
                        if (onPlaybackEnded != null) {
                            onPlaybackEnded.run();
                        }
                        // Only a clean, unstopped exit fills every bar. A stopped or failed run
                        // resets the bars to dim.
                        if (!wasStopping && finalExitCode == 0) {
                            finishWaveform.run();
                        } else {
                            stopWaveform.run();
                        }
                    });
                }
            }
        }, "afplay-thread");
        // Daemon, so a long clip does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }
    
    private String formatDuration(String durationMs) {
        try {
            long ms = parseDurationToMillis(durationMs);
            long sec = ms / 1000;
            // 125000 ms becomes 125 s, which shows as "02:05". Minutes are not wrapped into hours.
            return String.format("%02d:%02d", sec / 60, sec % 60);
        } catch (Exception e) {
            return "00:00";
        }
    }

    private long parseDurationToMillis(String rawDuration) {
        String normalized = StringUtils.defaultString(rawDuration).trim();
        if (normalized.isEmpty()) return 0L;
        try {
            // A decimal value is read as seconds, so "2.5" becomes 2500 ms.
            if (normalized.contains(".")) {
                double seconds = Double.parseDouble(normalized);
                return seconds <= 0d ? 0L : Math.round(seconds * 1000d);
            } else {
                long value = Long.parseLong(normalized);
                if (value <= 0L) return 0L;
                // 小于 1000 的数值视为秒，换算为毫秒
                if (value < 1000L) return value * 1000L;
                return value;
            }
        } catch (Exception ignore) {
            return 0L;
        }
    }

    private void routeScrollToMessageList(ScrollEvent event) {
        if (event == null || messageList == null) return;
        logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][scroll.messageList.route] deltaX={} deltaY={} source={} target={}",
                event.getDeltaX(),
                event.getDeltaY(),
                event.getSource() == null ? "null" : event.getSource().getClass().getSimpleName(),
                event.getTarget() == null ? "null" : event.getTarget().getClass().getSimpleName());
        // The scrollbar is driven directly when it has a usable range. Otherwise the event is
        // re-fired at the list itself.
        if (verticalScrollBar != null) {
            double min = verticalScrollBar.getMin();
            double max = verticalScrollBar.getMax();
            if (max > min) {
                double scrollRange = max - min;
                // The scroll moves by a share of the whole range, so a deltaY of 60 moves 10% of
                // max − min whatever the content height. Scrolling up with a positive delta lowers
                // the value, and the result is clamped to [min, max].
                double deltaRatio = event.getDeltaY() / 600.0;
                double nextValue = verticalScrollBar.getValue() - (scrollRange * deltaRatio);
                verticalScrollBar.setValue(Math.max(min, Math.min(max, nextValue)));
                event.consume();
                return;
            }
        }
        // The copy is retargeted at the list so its own scroll handling processes it. The original
        // is consumed so it is not handled twice.
        ScrollEvent forwarded = event.copyFor(messageList, messageList);
        Event.fireEvent(messageList, forwarded);
        event.consume();
    }

}
