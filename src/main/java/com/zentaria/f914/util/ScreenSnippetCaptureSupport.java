/*
 * Lets the user pick a screen region and hands the snipped image to a CaptureListener, with every
 * callback reaching the listener on the JavaFX application thread. On macOS a daemon thread runs
 * the system screencapture tool, reads the PNG it writes (or falls back to the clipboard) and
 * posts the result. Elsewhere a Session shows a transparent overlay spanning all screens, tracks a
 * mouse drag in screen coordinates and clamps it to the combined screen bounds. It then closes the
 * overlay, waits briefly and captures with the JavaFX Robot, falling back to the AWT Robot on a
 * daemon thread.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScreenSnippetCaptureSupport {

    private static final Logger logger = LoggerFactory.getLogger(ScreenSnippetCaptureSupport.class);
    /**
     * Applies only to the overlay path: a clamped selection narrower or shorter than this many
     * pixels is treated as a cancel rather than captured.
     */
    private static final double MIN_CAPTURE_SIZE = 8.0;

    private ScreenSnippetCaptureSupport() {
    }

    /**
     * Returns at once and may be called from any thread, because both paths hand their work to a
     * background thread or to Platform.runLater; darkMode only affects the overlay, so the macOS
     * path ignores it.
     */
    public static void start(boolean darkMode, CaptureListener listener) {
        if (BelieveConfig.isMac()) {
            startMacNativeCapture(listener);
            return;
        }
        Platform.runLater(() -> new Session(darkMode, listener).show());
    }

    private static void startMacNativeCapture(CaptureListener listener) {
        // Runs off the FX thread because readAllBytes and waitFor block until the user finishes or
        // aborts the interactive selection.
        Thread captureThread = new Thread(() -> {
            File tempFile = null;
            try {
                tempFile = File.createTempFile("believe-screencapture-", ".png");
                // The -i flag makes screencapture interactive and -x silences its sound; stderr is
                // merged into stdout so one stream holds all diagnostics.
                Process process = new ProcessBuilder("/usr/sbin/screencapture", "-i", "-x", tempFile.getAbsolutePath())
                        .redirectErrorStream(true)
                        .start();
                // The merged output is read to the end before waitFor, so the child never stalls
                // on a full pipe while this thread waits for it to exit.
                byte[] outputBytes = process.getInputStream().readAllBytes();
                int exitCode = process.waitFor();
                String output = new String(outputBytes, StandardCharsets.UTF_8).trim();
                // A missing file counts as size zero, which feeds both the abort test below and
                // the choice to skip ImageIO.
                long tempFileSize = tempFile.exists() ? tempFile.length() : 0L;
                logger.info("macOS screencapture finished exitCode={} tempFile={} size={} output={}", exitCode, tempFile.getAbsolutePath(), tempFileSize, output);
                if (exitCode != 0) {
                    // No output and no file means the user aborted the selection
                    if (StringUtils.isBlank(output) && tempFileSize <= 0L) {
                        Platform.runLater(listener::onCancelled);
                        return;
                    }
                    // The permission marker is put into the exception text after "message=" so the
                    // generic catch block can tell it apart from other failures and report a
                    // dedicated error key.
                    String errorMessage = output;
                    if (StringUtils.containsIgnoreCase(output, "could not create image from rect")
                            || StringUtils.containsIgnoreCase(output, "screen capture")
                            || StringUtils.containsIgnoreCase(output, "screen recording")) {
                        errorMessage = "mac_screen_recording_permission_required";
                    }
                    throw new IOException("screencapture failed exitCode=" + exitCode + " output=" + output + " message=" + errorMessage);
                }
                // ImageIO.read yields null when no reader accepts the file, which, like an empty
                // file, falls through to the clipboard attempt.
                BufferedImage image = tempFileSize > 0L ? ImageIO.read(tempFile) : null;
                if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                    // Fall back to whatever image ended up on the clipboard
                    Thread.sleep(120L);
                    image = readClipboardImage();
                }
                if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                    throw new IOException("screencapture completed but image is empty: " + output);
                }
                BufferedImage finalImage = image;
                Platform.runLater(() -> listener.onCaptured(finalImage));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                Platform.runLater(listener::onCancelled);
            } catch (Exception ex) {
                logger.warn("macOS native screencapture failed", ex);
                String message = ex.getMessage();
                // Matches the marker embedded in the IOException at the non-zero-exit branch; any
                // other exception is reported as a generic native failure.
                if (StringUtils.contains(message, "message=mac_screen_recording_permission_required")) {
                    Platform.runLater(() -> listener.onError("mac_screen_recording_permission_required", ex));
                    return;
                }
                Platform.runLater(() -> listener.onError("mac_native_capture_failed", ex));
            } finally {
                // The temp file is removed on every outcome; if deletion fails, it is scheduled
                // for removal when the JVM exits instead.
                if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                    tempFile.deleteOnExit();
                }
            }
        }, "chat-screen-snippet-capture-mac-native");
        // Daemon status keeps a pending interactive capture from holding the JVM open at shutdown.
        captureThread.setDaemon(true);
        captureThread.start();
    }

    /**
     * Returns a BufferedImage as is, or redraws any other AWT Image into a new ARGB buffer; yields
     * null when the clipboard has no image flavor, the size is not yet known (getWidth returns -1)
     * or any exception occurs.
     */
    private static BufferedImage readClipboardImage() {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable transferable = clipboard.getContents(null);
            if (transferable == null || !transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                return null;
            }
            Object imageData = transferable.getTransferData(DataFlavor.imageFlavor);
            if (imageData instanceof BufferedImage bufferedImage) {
                return bufferedImage;
            }
            if (!(imageData instanceof Image awtImage)) {
                return null;
            }
            int width = awtImage.getWidth(null);
            int height = awtImage.getHeight(null);
            if (width <= 0 || height <= 0) {
                return null;
            }
            BufferedImage converted = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = converted.createGraphics();
            graphics.drawImage(awtImage, 0, 0, null);
            graphics.dispose();
            return converted;
        } catch (Exception ex) {
            logger.warn("readClipboardImage failed", ex);
            return null;
        }
    }

    public interface CaptureListener {
        void onCaptured(BufferedImage image);

        void onCancelled();

        void onError(String message, Throwable error);
    }

    /**
     * Holds one overlay run; startX, startY, endX and endY are screen coordinates shared by the
     * mouse handlers, drawOverlay and captureWithAwtRobot, which rebuilds the capture rectangle
     * from them.
     */
    private static final class Session {
        private final boolean darkMode;
        private final CaptureListener listener;
        private Stage stage;
        private Canvas canvas;
        private Rectangle2D virtualBounds;
        private double startX;
        private double startY;
        private double endX;
        private double endY;
        private boolean dragging;

        private Session(boolean darkMode, CaptureListener listener) {
            this.darkMode = darkMode;
            this.listener = listener;
        }

        /**
         * Sizes the undecorated, always-on-top stage to the union of all screens so a drag can
         * cross monitors; any failure while building it is reported as overlay_init_failed instead
         * of propagating out of the runLater task.
         */
        private void show() {
            try {
                virtualBounds = resolveVirtualScreenBounds();
                stage = new Stage(StageStyle.TRANSPARENT);
                stage.setAlwaysOnTop(true);
                stage.setResizable(false);
                stage.setX(virtualBounds.getMinX());
                stage.setY(virtualBounds.getMinY());
                stage.setWidth(virtualBounds.getWidth());
                stage.setHeight(virtualBounds.getHeight());

                canvas = new Canvas(virtualBounds.getWidth(), virtualBounds.getHeight());
                GraphicsContext gc = canvas.getGraphicsContext2D();
                drawOverlay(gc);

                // A press sets both corners to the same point, so the first redraw shows only the
                // dimmed backdrop until the mouse moves.
                canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
                    dragging = true;
                    startX = event.getScreenX();
                    startY = event.getScreenY();
                    endX = startX;
                    endY = startY;
                    drawOverlay(gc);
                });
                canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
                    if (!dragging) {
                        return;
                    }
                    endX = event.getScreenX();
                    endY = event.getScreenY();
                    drawOverlay(gc);
                });
                // Releasing without a recorded press cancels the session. Example: press at
                // (100,200), release at (40,260) gives min corner (40,200) and max (100,260), a 60
                // x 60 rectangle.
                canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
                    if (!dragging) {
                        cancel();
                        return;
                    }
                    dragging = false;
                    endX = event.getScreenX();
                    endY = event.getScreenY();
                    Rectangle captureRect = buildSafeCaptureRectangle(
                            Math.min(startX, endX),
                            Math.min(startY, endY),
                            Math.max(startX, endX),
                            Math.max(startY, endY),
                            virtualBounds
                    );
                    // Selections clamped away entirely or under MIN_CAPTURE_SIZE on either side
                    // cancel instead of capturing.
                    if (captureRect == null || captureRect.getWidth() < MIN_CAPTURE_SIZE || captureRect.getHeight() < MIN_CAPTURE_SIZE) {
                        cancel();
                        return;
                    }
                    // The overlay is closed first so its dimming is not part of the captured
                    // pixels.
                    stage.close();
                    captureAsync(captureRect);
                });

                Scene scene = new Scene(new Group(canvas));
                scene.setFill(Color.TRANSPARENT);
                scene.setOnKeyPressed(event -> {
                    if (event.getCode() == KeyCode.ESCAPE) {
                        cancel();
                    }
                });
                stage.setScene(scene);
                stage.show();
                stage.toFront();
                // Focus is requested on the canvas so key presses, and thus ESC, reach the scene's
                // handler.
                canvas.requestFocus();
            } catch (Exception ex) {
                notifyError("overlay_init_failed", ex);
            }
        }

        /**
         * Repaints the whole canvas on each mouse event: a dim fill, then a cleared hole for the
         * selection, a 2-pixel border and a size label. Screen coordinates become canvas
         * coordinates by subtracting the virtual origin, e.g. origin -1920 and startX -1800 give
         * canvas x 120.
         */
        private void drawOverlay(GraphicsContext gc) {
            if (gc == null || canvas == null) {
                return;
            }
            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
            gc.setFill(darkMode ? Color.rgb(8, 10, 16, 0.50) : Color.rgb(15, 23, 42, 0.28));
            gc.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

            double minX = Math.min(startX, endX) - virtualBounds.getMinX();
            double minY = Math.min(startY, endY) - virtualBounds.getMinY();
            double width = Math.abs(endX - startX);
            double height = Math.abs(endY - startY);
            // Before any press all four coordinates are zero, so only the dim backdrop is painted.
            if (width < 1 || height < 1) {
                return;
            }

            gc.clearRect(minX, minY, width, height);
            gc.setStroke(darkMode ? Color.web("#7aa2ff") : Color.web("#2563eb"));
            gc.setLineWidth(2.0);
            gc.strokeRect(minX, minY, width, height);

            String sizeLabel = ((int) Math.round(width)) + " x " + ((int) Math.round(height));
            // Label width grows 8 pixels per character plus padding, with a floor of 72; "60 x 60"
            // has 7 characters, giving 74.
            double labelWidth = Math.max(72, sizeLabel.length() * 8 + 18);
            double labelHeight = 28;
            double labelX = Math.max(12, minX);
            // The label sits 38 pixels above the selection but is kept at least 12 pixels from the
            // canvas's top and left edges.
            double labelY = Math.max(12, minY - labelHeight - 10);
            gc.setFill(darkMode ? Color.rgb(20, 25, 38, 0.92) : Color.rgb(255, 255, 255, 0.95));
            gc.fillRoundRect(labelX, labelY, labelWidth, labelHeight, 12, 12);
            gc.setFill(darkMode ? Color.web("#edf2ff") : Color.web("#0f172a"));
            gc.fillText(sizeLabel, labelX + 10, labelY + 18);
        }

        private void captureAsync(Rectangle captureRect) {
            // Short delay so the closed overlay is no longer on screen when capturing
            PauseTransition delay = new PauseTransition(Duration.millis(220));
            // PauseTransition handlers run on the FX thread, which is what the JavaFX Robot
            // requires and why the listener is called directly on success.
            delay.setOnFinished(event -> captureWithJavaFxRobot(captureRect));
            delay.play();
        }

        /**
         * Asks the JavaFX Robot to allocate a new image for the rectangle; a null or zero-sized
         * result, or any Throwable, switches to the AWT Robot.
         */
        private void captureWithJavaFxRobot(Rectangle captureRect) {
            try {
                Robot fxRobot = new Robot();
                WritableImage capture = fxRobot.getScreenCapture(
                        null,
                        captureRect.getX(),
                        captureRect.getY(),
                        captureRect.getWidth(),
                        captureRect.getHeight()
                );
                BufferedImage image = capture == null ? null : SwingFXUtils.fromFXImage(capture, null);
                if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                    captureWithAwtRobot();
                    return;
                }
                listener.onCaptured(image);
            } catch (Throwable ex) {
                logger.warn("JavaFX screen capture failed, fallback to AWT", ex);
                captureWithAwtRobot();
            }
        }

        /**
         * Captures on a daemon thread, rebuilding the rectangle from the stored drag corners; the
         * corners no longer change once the overlay has closed, so the result matches the one
         * computed at release.
         */
        private void captureWithAwtRobot() {
            Thread captureThread = new Thread(() -> {
                try {
                    // In a headless environment the AWT Robot cannot be used, so the failure is
                    // reported under a distinct key.
                    if (GraphicsEnvironment.isHeadless()) {
                        notifyError("headless", null);
                        return;
                    }
                    Rectangle captureRect = buildSafeCaptureRectangle(
                            Math.min(startX, endX),
                            Math.min(startY, endY),
                            Math.max(startX, endX),
                            Math.max(startY, endY),
                            virtualBounds
                    );
                    if (captureRect == null) {
                        notifyError("empty_capture", null);
                        return;
                    }
                    java.awt.Robot robot = new java.awt.Robot();
                    BufferedImage image = robot.createScreenCapture(captureRect);
                    if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                        notifyError("empty_capture", null);
                        return;
                    }
                    // The image is posted with runLater because this runs on the capture thread,
                    // not the FX thread.
                    Platform.runLater(() -> listener.onCaptured(image));
                } catch (AWTException | SecurityException | IllegalArgumentException ex) {
                    notifyError("capture_failed", ex);
                }
            }, "chat-screen-snippet-capture-awt");
            captureThread.setDaemon(true);
            captureThread.start();
        }

        /**
         * Closes the overlay if it was created and posts onCancelled on the FX thread.
         */
        private void cancel() {
            if (stage != null) {
                stage.close();
            }
            Platform.runLater(listener::onCancelled);
        }

        /**
         * Logs and forwards an error key with an optional cause; error may be null for conditions
         * without an exception.
         */
        private void notifyError(String message, Throwable error) {
            logger.warn("Screen snippet capture error={} ", message, error);
            Platform.runLater(() -> listener.onError(message, error));
        }
    }

    /**
     * Returns the bounding box of all screens. Example: a 1920x1080 primary at (0,0) and a
     * 1280x1024 screen at (-1280,0) give x -1280, width 3200, height 1080, including areas no
     * screen covers.
     */
    private static Rectangle2D resolveVirtualScreenBounds() {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Screen screen : Screen.getScreens()) {
            Rectangle2D bounds = screen.getBounds();
            minX = Math.min(minX, bounds.getMinX());
            minY = Math.min(minY, bounds.getMinY());
            maxX = Math.max(maxX, bounds.getMaxX());
            maxY = Math.max(maxY, bounds.getMaxY());
        }
        // If there are no screens, the infinities never change, so the primary screen's bounds are
        // used instead.
        if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(maxX) || !Double.isFinite(maxY)) {
            return Screen.getPrimary().getBounds();
        }
        return new Rectangle2D(minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY));
    }

    /**
     * Clamps the drag box to the virtual bounds, returns null if it or the bounds are missing or
     * narrower than one pixel, then floors the origin and ceils the size. Example: x from 10.4 to
     * 20.2 gives x 10, width ceil(9.8) = 10.
     */
    private static Rectangle buildSafeCaptureRectangle(double rawMinX, double rawMinY, double rawMaxX, double rawMaxY, Rectangle2D virtualBounds) {
        if (virtualBounds == null) {
            return null;
        }
        double clampedMinX = Math.max(rawMinX, virtualBounds.getMinX());
        double clampedMinY = Math.max(rawMinY, virtualBounds.getMinY());
        double clampedMaxX = Math.min(rawMaxX, virtualBounds.getMaxX());
        double clampedMaxY = Math.min(rawMaxY, virtualBounds.getMaxY());
        if (clampedMaxX - clampedMinX < 1 || clampedMaxY - clampedMinY < 1) {
            return null;
        }
        int x = (int) Math.floor(clampedMinX);
        int y = (int) Math.floor(clampedMinY);
        int width = Math.max(1, (int) Math.ceil(clampedMaxX - clampedMinX));
        int height = Math.max(1, (int) Math.ceil(clampedMaxY - clampedMinY));
        return new Rectangle(x, y, width, height);
    }
}
