package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChatDownloadScreenshotReporter {

    private static final Logger logger = LoggerFactory.getLogger(ChatDownloadScreenshotReporter.class);

    private ChatDownloadScreenshotReporter() {
    }

    /**
     * Does nothing when context is null or disabled. The capture runs on the JavaFX thread, and
     * the encoding and upload run on a separate thread so the UI never waits on the network.
     */
    public static void report(Window window, AttachmentDownloadReportContext context, Path downloadedFile) {
        if (context == null || !context.isEnabled()) {
            return;
        }
        Runnable captureAction = () -> {
            // A null window falls back to the session's global stage; only a Stage with a scene
            // and a root can be captured.
            Window captureWindow = window != null ? window : BelieveManager.getSessionManager().getStageGlobal();
            if (!(captureWindow instanceof Stage stage) || stage.getScene() == null || stage.getScene().getRoot() == null) {
                logger.warn("[CHAT_DOWNLOAD_REPORT] skip screenshot missing window roomId={} downloadedFile={}",
                        context.getRoomId(), downloadedFile);
                return;
            }
            try {
                SnapshotParameters params = new SnapshotParameters();
                // A transparent fill keeps areas the root does not paint out of the image.
                params.setFill(Color.TRANSPARENT);
                WritableImage snapshot = stage.getScene().getRoot().snapshot(params, null);
                // Snapshots of 1 pixel or less in either dimension are treated as an unrendered
                // window and are not uploaded.
                if (snapshot == null || snapshot.getWidth() <= 1 || snapshot.getHeight() <= 1) {
                    logger.warn("[CHAT_DOWNLOAD_REPORT] skip invalid snapshot roomId={} downloadedFile={}",
                            context.getRoomId(), downloadedFile);
                    return;
                }
                dispatchUpload(snapshot, context, downloadedFile);
            } catch (Exception ex) {
                logger.warn("[CHAT_DOWNLOAD_REPORT] capture failed roomId={} downloadedFile={}",
                        context.getRoomId(), downloadedFile, ex);
            }
        };
        // Runs inline when already on the FX thread; otherwise it is queued, so the capture may
        // reflect a later UI state.
        if (Platform.isFxApplicationThread()) {
            captureAction.run();
            return;
        }
        Platform.runLater(captureAction);
    }

    private static void dispatchUpload(WritableImage snapshot, AttachmentDownloadReportContext context, Path downloadedFile) {
        // Daemon thread, so a pending upload never keeps the JVM alive at exit.
        Thread thread = new Thread(() -> {
            Path tempFile = null;
            try {
                BufferedImage bufferedImage = SwingFXUtils.fromFXImage(snapshot, null);
                if (bufferedImage == null) {
                    logger.warn("[CHAT_DOWNLOAD_REPORT] buffer conversion failed roomId={} downloadedFile={}",
                            context.getRoomId(), downloadedFile);
                    return;
                }
                // The PNG exists only for the upload; the finally block deletes it whether the
                // upload succeeds, fails or throws.
                tempFile = Files.createTempFile("believe-chat-download-report-", ".png");
                ImageIO.write(bufferedImage, "png", tempFile.toFile());
                logger.info("[CHAT_DOWNLOAD_REPORT] screenshot captured roomId={} size={}x{} tempFile={}",
                        context.getRoomId(), bufferedImage.getWidth(), bufferedImage.getHeight(), tempFile);

                boolean success = BelieveAPI.sendMediaAuditScreenshot(context, tempFile);
                logger.info("[CHAT_DOWNLOAD_REPORT] upload result success={} roomId={} groupType={} downloadedFile={}",
                        success, context.getRoomId(), context.getGroupType(), downloadedFile);
            } catch (Exception ex) {
                logger.warn("[CHAT_DOWNLOAD_REPORT] upload failed roomId={} downloadedFile={}",
                        context.getRoomId(), downloadedFile, ex);
            } finally {
                if (tempFile != null) {
                    try {
                        Files.deleteIfExists(tempFile);
                    } catch (Exception ignored) {
                        // ignore cleanup failures
                    }
                }
            }
        }, "chat-download-screenshot-report");
        thread.setDaemon(true);
        thread.start();
    }
}
