/*
 * Lets the user drag a rectangle on a full-screen translucent stage and reads a QR code from that
 * part of the screen. startSelection builds the stage on the FX thread; press, drag and release
 * record screen coordinates into shared fields, and each drag redraws a red outline. Release
 * closes the stage and calls captureAndProcess, which normalizes the rectangle, clamps it to the
 * union of all screens, then captures and decodes on a daemon thread. Decoded text or a status
 * message reaches the handler through emitResult.
 */
package com.zentaria.f914.dynamictoken.ui;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * 螢幕截圖選區與 QR Code 解析工具類
 * 
 * 提供全螢幕透明覆蓋層供用戶框選區域，自動截圖並解析 QR Code。
 * 支援以下特性：
 * - 全螢幕透明覆蓋，用戶以滑鼠框選任意矩形區域
 * - 自動過濾小於 1 像素的無效選區
 * - 支援多螢幕環境的虛擬螢幕邊界計算
 * - 使用背景執行緒避免阻塞 UI
 * - 自動解析 QR Code 並透過回調返回結果
 */
public class ScreenCaptureOverlay {
    private Stage stage;
    private Canvas canvas;
    /**
     * Written by the mouse handlers and read by drawOverlay and captureAndProcess; start and end
     * may come in any order, so readers take the min and max.
     */
    private double startX, startY, endX, endY;
    /**
     * Only emitResult calls this, so it always runs on the FX thread.
     */
    private final Consumer<String> qrResultHandler;

    public ScreenCaptureOverlay(Consumer<String> qrResultHandler) {
        this.qrResultHandler = qrResultHandler;
    }

    public void startSelection() {
        Platform.runLater(() -> {
            stage = new Stage(StageStyle.TRANSPARENT);
            
            // The canvas covers only the primary screen's size, while the capture rectangle is
            // later clamped to all screens.
            double w = Screen.getPrimary().getBounds().getWidth();
            double h = Screen.getPrimary().getBounds().getHeight();

            canvas = new Canvas(w, h);
            GraphicsContext gc = canvas.getGraphicsContext2D();

            // 滑鼠事件
            canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
                startX = event.getScreenX();
                startY = event.getScreenY();
            });

            canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
                endX = event.getScreenX();
                endY = event.getScreenY();
                drawOverlay(gc);
            });

            canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
                endX = event.getScreenX();
                endY = event.getScreenY();
                stage.close();
                captureAndProcess();
            });

            Scene scene = new Scene(new Group(canvas));
            // The translucent black scene fill dims the screen; the canvas itself draws only the
            // outline.
            scene.setFill(Color.rgb(0, 0, 0, 0.3));

            stage.setScene(scene);
            stage.setFullScreen(true);
            stage.show();
        });
    }

    /**
     * Clears the whole canvas and strokes the normalized rectangle; e.g. start (300, 200) and end
     * (100, 50) give x 100, y 50, width 200, height 150. Screen coordinates are used directly as
     * canvas coordinates.
     */
    private void drawOverlay(GraphicsContext gc) {
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        gc.setStroke(Color.RED);
        gc.setLineWidth(2);

        double x = Math.min(startX, endX);
        double y = Math.min(startY, endY);
        double w = Math.abs(startX - endX);
        double h = Math.abs(startY - endY);

        gc.strokeRect(x, y, w, h);
    }

    private void captureAndProcess() {
        double rawMinX = Math.min(startX, endX);
        double rawMinY = Math.min(startY, endY);
        double rawMaxX = Math.max(startX, endX);
        double rawMaxY = Math.max(startY, endY);

        // A click without a drag leaves the width or height under 1 (a release at the press point
        // gives 0), and this is reported as an invalid selection.
        if ((rawMaxX - rawMinX) < 1 || (rawMaxY - rawMinY) < 1) {
            emitResult("選取區域無效");
            return;
        }

        Rectangle2D virtualBounds = resolveVirtualScreenBounds();
        Rectangle captureRect = buildSafeCaptureRectangle(rawMinX, rawMinY, rawMaxX, rawMaxY, virtualBounds);
        if (captureRect == null || captureRect.width <= 0 || captureRect.height <= 0) {
            emitResult("選取區域無效");
            return;
        }

        // Robot capture and decoding run off the FX thread so the UI stays responsive; the thread
        // is a daemon, so it cannot keep the JVM alive.
        Thread captureThread = new Thread(() -> {
            try {
                // Checked first because a Robot cannot be created without a display.
                if (GraphicsEnvironment.isHeadless()) {
                    emitResult("無法擷取畫面，請稍後再試");
                    return;
                }
                Robot robot = new Robot();
                BufferedImage image = robot.createScreenCapture(captureRect);
                String result = decodeQRCode(image);
                emitResult(result != null ? result : "未找到 QR Code");
            } catch (AWTException | IllegalArgumentException | SecurityException ex) {
                emitResult("無法擷取畫面，請稍後再試");
            } catch (Throwable t) {
                emitResult("錯誤：" + t.getMessage());
            }
        }, "qr-screen-capture");
        captureThread.setDaemon(true);
        captureThread.start();
    }

    /**
     * Turns null into an empty string and hands the message to the FX thread, so the handler may
     * update UI controls.
     */
    private void emitResult(String message) {
        String finalMessage = message == null ? "" : message;
        Platform.runLater(() -> qrResultHandler.accept(finalMessage));
    }

    /**
     * Returns the bounding box of all screens; e.g. a 1920x1080 primary at (0, 0) and a 1280x1024
     * screen to its left at (-1280, 0) give (-1280, 0, 3200, 1080). Falls back to the primary
     * screen when the list is empty or a bound is not finite, and width and height are at least 1.
     */
    private Rectangle2D resolveVirtualScreenBounds() {
        List<Screen> screens = Screen.getScreens();
        if (screens == null || screens.isEmpty()) {
            return Screen.getPrimary().getBounds();
        }

        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Screen screen : screens) {
            Rectangle2D bounds = screen.getBounds();
            minX = Math.min(minX, bounds.getMinX());
            minY = Math.min(minY, bounds.getMinY());
            maxX = Math.max(maxX, bounds.getMaxX());
            maxY = Math.max(maxY, bounds.getMaxY());
        }

        if (!Double.isFinite(minX) || !Double.isFinite(minY)
            || !Double.isFinite(maxX) || !Double.isFinite(maxY)) {
            return Screen.getPrimary().getBounds();
        }
        return new Rectangle2D(minX, minY, Math.max(1.0, maxX - minX), Math.max(1.0, maxY - minY));
    }

    /**
     * Clamps the selection to the bounds and returns null when less than 1 unit remains in either
     * direction. It converts to whole pixels by flooring the origin and rounding the size up; e.g.
     * 10.4 to 110.2 gives x 10, width ceil(99.8) = 100.
     */
    private Rectangle buildSafeCaptureRectangle(double rawMinX, double rawMinY,
                                                double rawMaxX, double rawMaxY,
                                                Rectangle2D virtualBounds) {
        if (virtualBounds == null) {
            return null;
        }
        double clampedMinX = Math.max(rawMinX, virtualBounds.getMinX());
        double clampedMinY = Math.max(rawMinY, virtualBounds.getMinY());
        double clampedMaxX = Math.min(rawMaxX, virtualBounds.getMaxX());
        double clampedMaxY = Math.min(rawMaxY, virtualBounds.getMaxY());

        if ((clampedMaxX - clampedMinX) < 1 || (clampedMaxY - clampedMinY) < 1) {
            return null;
        }

        int x = (int) Math.floor(clampedMinX);
        int y = (int) Math.floor(clampedMinY);
        int width = Math.max(1, (int) Math.ceil(clampedMaxX - clampedMinX));
        int height = Math.max(1, (int) Math.ceil(clampedMaxY - clampedMinY));
        return new Rectangle(x, y, width, height);
    }

    /**
     * Binarizes the image with ZXing's HybridBinarizer and lets MultiFormatReader try every format
     * it supports, so other barcode types can also be returned; null means nothing was found.
     */
    public static String decodeQRCode(BufferedImage image) {
        try {
            LuminanceSource source = new BufferedImageLuminanceSource(image);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result = new MultiFormatReader().decode(bitmap);
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
