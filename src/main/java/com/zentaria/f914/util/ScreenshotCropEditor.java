/*
 * Shows a modal window in which the user drags a rectangle over a captured image and then sends,
 * retakes or cancels it. show rejects an empty image and defers buildStage to the FX thread, which
 * builds an image view under an overlay of four dimming masks, a dashed selection rectangle and a
 * size label. Mouse handlers and layout listeners all reposition these shapes through
 * applySelection, in the overlay's coordinates. On confirm, cropImage maps the selection back to
 * source pixels, saveTempImage writes a PNG, and onConfirm receives the file. A shared finished
 * flag tells the close-request handler whether a button has already ended the dialog.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScreenshotCropEditor {

    private static final Logger logger = LoggerFactory.getLogger(ScreenshotCropEditor.class);
    /**
     * Measured in overlay units, not source pixels, so a release leaving either side under 12
     * resets the selection to the whole image whatever the image's scale.
     */
    private static final double MIN_SELECTION_SIZE = 12d;

    private ScreenshotCropEditor() {
    }

    /**
     * May be called from any thread; an absent or empty image runs onCancel at once on the calling
     * thread and no window is built, otherwise the stage is built later on the FX thread.
     */
    public static void show(
            Window owner,
            BufferedImage sourceImage,
            boolean darkMode,
            Consumer<File> onConfirm,
            Runnable onRetake,
            Runnable onCancel
    ) {
        if (sourceImage == null || sourceImage.getWidth() <= 0 || sourceImage.getHeight() <= 0) {
            if (onCancel != null) {
                onCancel.run();
            }
            return;
        }

        Platform.runLater(() -> buildStage(owner, sourceImage, darkMode, onConfirm, onRetake, onCancel));
    }

    private static void buildStage(
            Window owner,
            BufferedImage sourceImage,
            boolean darkMode,
            Consumer<File> onConfirm,
            Runnable onRetake,
            Runnable onCancel
    ) {
        // The FX copy is only for display; cropping reads sourceImage, so the result keeps full
        // source resolution.
        Image fxImage = SwingFXUtils.toFXImage(sourceImage, null);
        ImageView imageView = new ImageView(fxImage);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(true);

        // Four masks dim everything outside the current selection
        Rectangle topMask = new Rectangle();
        Rectangle leftMask = new Rectangle();
        Rectangle rightMask = new Rectangle();
        Rectangle bottomMask = new Rectangle();
        Color maskColor = darkMode ? Color.rgb(8, 10, 16, 0.52d) : Color.rgb(15, 23, 42, 0.24d);
        for (Rectangle mask : new Rectangle[]{topMask, leftMask, rightMask, bottomMask}) {
            mask.setFill(maskColor);
            mask.setMouseTransparent(true);
        }

        Rectangle selectionRect = new Rectangle();
        selectionRect.setArcWidth(10d);
        selectionRect.setArcHeight(10d);
        selectionRect.setFill(Color.TRANSPARENT);
        selectionRect.setStroke(darkMode ? Color.web("#7aa2ff") : Color.web("#2563eb"));
        selectionRect.setStrokeWidth(2d);
        selectionRect.getStrokeDashArray().setAll(8d, 6d);
        selectionRect.setMouseTransparent(true);

        Label dimensionLabel = new Label();
        dimensionLabel.setMouseTransparent(true);
        dimensionLabel.setPadding(new Insets(4, 10, 4, 10));
        dimensionLabel.setStyle(darkMode
                ? "-fx-background-color: rgba(17,24,39,0.92); -fx-background-radius: 999; -fx-text-fill: #eef2ff; -fx-font-size: 12px; -fx-font-weight: bold;"
                : "-fx-background-color: rgba(255,255,255,0.96); -fx-background-radius: 999; -fx-text-fill: #0f172a; -fx-font-size: 12px; -fx-font-weight: bold; -fx-border-color: rgba(15,23,42,0.08); -fx-border-radius: 999;");

        // Unmanaged, so the StackPane neither sizes nor centres it; updateViewportLayout places it
        // at 0,0 with the stack's size, which makes its coordinates match those of the image
        // bounds taken with localToParent. Child order draws the masks first, then the rectangle,
        // then the label on top.
        AnchorPane overlayPane = new AnchorPane(topMask, leftMask, rightMask, bottomMask, selectionRect, dimensionLabel);
        overlayPane.setManaged(false);
        // The overlay picks events by its bounds, since the masks and rectangle are
        // mouse-transparent. The press handler returns for clicks outside the image bounds.
        overlayPane.setPickOnBounds(true);
        overlayPane.setMouseTransparent(false);

        StackPane previewStack = new StackPane(imageView, overlayPane);
        previewStack.setAlignment(Pos.CENTER);
        previewStack.setPadding(new Insets(24));
        previewStack.setMinSize(0d, 0d);
        previewStack.setStyle(darkMode
                ? "-fx-background-color: #111827; -fx-background-radius: 18; -fx-border-color: rgba(255,255,255,0.08); -fx-border-radius: 18;"
                : "-fx-background-color: #ffffff; -fx-background-radius: 18; -fx-border-color: rgba(15,23,42,0.08); -fx-border-radius: 18;");

        Label titleLabel = new Label(localized("message.chatroom.screenshot.editor.title", "螢幕截圖"));
        titleLabel.setStyle(darkMode
                ? "-fx-text-fill: #f8fafc; -fx-font-size: 18px; -fx-font-weight: bold;"
                : "-fx-text-fill: #0f172a; -fx-font-size: 18px; -fx-font-weight: bold;");

        Label hintLabel = new Label(localized("message.chatroom.screenshot.editor.hint", "拖曳重新框選保留區域，完成後加入聊天"));
        hintLabel.setStyle(darkMode
                ? "-fx-text-fill: #cbd5e1; -fx-font-size: 13px;"
                : "-fx-text-fill: #475569; -fx-font-size: 13px;");

        VBox headerBox = new VBox(6, titleLabel, hintLabel);

        Button retakeButton = createButton(localized("message.chatroom.screenshot.action.retake", "重拍"), darkMode, false);
        Button cancelButton = createButton(localized("message.chatroom.screenshot.action.cancel", "取消"), darkMode, false);
        Button confirmButton = createButton(localized("message.chatroom.screenshot.action.confirm", "加入聊天"), darkMode, true);

        HBox footerBox = new HBox(10, retakeButton, new Region(), cancelButton, confirmButton);
        HBox.setHgrow(footerBox.getChildren().get(1), Priority.ALWAYS);
        footerBox.setAlignment(Pos.CENTER_LEFT);

        BorderPane root = new BorderPane();
        root.setTop(headerBox);
        root.setCenter(previewStack);
        root.setBottom(footerBox);
        root.setPadding(new Insets(20));
        root.setPrefSize(960d, 700d);
        root.setStyle(darkMode
                ? "-fx-background-color: linear-gradient(to bottom, #0f172a, #111827); -fx-background-radius: 24;"
                : "-fx-background-color: linear-gradient(to bottom, #f8fafc, #eef2f7); -fx-background-radius: 24;");

        // Uses the first screen that intersects the owner window, falling back to the primary
        // screen when none does.
        Screen screen = owner == null
                ? Screen.getPrimary()
                : Screen.getScreensForRectangle(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight())
                .stream()
                .findFirst()
                .orElse(Screen.getPrimary());
        Rectangle2D visualBounds = owner == null ? Screen.getPrimary().getVisualBounds() : screen.getVisualBounds();

        Stage stage = new Stage(StageStyle.TRANSPARENT);
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.initModality(Modality.APPLICATION_MODAL);

        // Each button sets this before closing the stage; the close-request handler calls onCancel
        // only while it is still false, so a dialog ended by a button does not also report a
        // cancel.
        AtomicBoolean finished = new AtomicBoolean(false);
        // Press point as x and y, clamped to the image bounds; written by the press handler and
        // read by each drag event.
        double[] dragAnchor = new double[2];

        // Skips until the stack has a real size, then fits the image into the stack less 48, twice
        // the 24 padding, with a floor of 80; for example a 900x600 stack gives fit bounds of
        // 852x552, and preserveRatio keeps the image's aspect inside them.
        Runnable updateViewportLayout = () -> {
            double viewportWidth = Math.max(0d, previewStack.getWidth());
            double viewportHeight = Math.max(0d, previewStack.getHeight());
            if (viewportWidth <= 1d || viewportHeight <= 1d) {
                return;
            }
            double padding = 48d;
            overlayPane.resizeRelocate(0d, 0d, viewportWidth, viewportHeight);
            imageView.setFitWidth(Math.max(80d, viewportWidth - padding));
            imageView.setFitHeight(Math.max(80d, viewportHeight - padding));
        };

        // Selects the whole displayed image
        Runnable resetSelection = () -> {
            // Bounds are in previewStack coordinates, which equal overlay coordinates because the
            // overlay sits at 0,0 with the same size.
            Bounds imageBounds = imageView.localToParent(imageView.getBoundsInLocal());
            if (imageBounds == null || imageBounds.getWidth() <= 1d || imageBounds.getHeight() <= 1d) {
                return;
            }
            applySelection(
                    selectionRect,
                    dimensionLabel,
                    topMask,
                    leftMask,
                    rightMask,
                    bottomMask,
                    imageBounds.getMinX(),
                    imageBounds.getMinY(),
                    imageBounds.getWidth(),
                    imageBounds.getHeight(),
                    overlayPane.getWidth(),
                    overlayPane.getHeight()
            );
        };

        // Presses outside the displayed image are ignored; a press inside starts a 1x1 selection
        // at the pointer.
        overlayPane.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            Bounds imageBounds = imageView.localToParent(imageView.getBoundsInLocal());
            if (imageBounds == null || !imageBounds.contains(event.getX(), event.getY())) {
                return;
            }
            dragAnchor[0] = clamp(event.getX(), imageBounds.getMinX(), imageBounds.getMaxX());
            dragAnchor[1] = clamp(event.getY(), imageBounds.getMinY(), imageBounds.getMaxY());
            applySelection(
                    selectionRect,
                    dimensionLabel,
                    topMask,
                    leftMask,
                    rightMask,
                    bottomMask,
                    dragAnchor[0],
                    dragAnchor[1],
                    1d,
                    1d,
                    overlayPane.getWidth(),
                    overlayPane.getHeight()
            );
        });

        overlayPane.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            Bounds imageBounds = imageView.localToParent(imageView.getBoundsInLocal());
            if (imageBounds == null) {
                return;
            }
            double currentX = clamp(event.getX(), imageBounds.getMinX(), imageBounds.getMaxX());
            double currentY = clamp(event.getY(), imageBounds.getMinY(), imageBounds.getMaxY());
            double minX = Math.min(dragAnchor[0], currentX);
            double minY = Math.min(dragAnchor[1], currentY);
            // The floor of 1 keeps the rectangle non-empty when the pointer returns to the anchor;
            // for example anchor (100,50) and pointer (60,80) give minX 60, minY 50, width 40,
            // height 30.
            double width = Math.max(1d, Math.abs(currentX - dragAnchor[0]));
            double height = Math.max(1d, Math.abs(currentY - dragAnchor[1]));

            applySelection(
                    selectionRect,
                    dimensionLabel,
                    topMask,
                    leftMask,
                    rightMask,
                    bottomMask,
                    minX,
                    minY,
                    width,
                    height,
                    overlayPane.getWidth(),
                    overlayPane.getHeight()
            );
        });

        // Selections that are too small fall back to the whole image
        overlayPane.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            // A click without a drag leaves the 1x1 selection from the press, so it lands here and
            // restores the full-image selection.
            if (selectionRect.getWidth() < MIN_SELECTION_SIZE || selectionRect.getHeight() < MIN_SELECTION_SIZE) {
                resetSelection.run();
            }
        });

        // Any refit of the image makes the old selection's coordinates stale, so it is replaced
        // with the whole image, and a drawn selection is lost on resize; running later lets layout
        // settle first.
        imageView.boundsInParentProperty().addListener((obs, oldBounds, newBounds) -> Platform.runLater(resetSelection));
        previewStack.widthProperty().addListener((obs, oldValue, newValue) -> {
            Platform.runLater(() -> {
                updateViewportLayout.run();
                resetSelection.run();
            });
        });
        previewStack.heightProperty().addListener((obs, oldValue, newValue) -> {
            Platform.runLater(() -> {
                updateViewportLayout.run();
                resetSelection.run();
            });
        });

        // Retake and cancel both mark the dialog finished and close it before running their
        // callback.
        retakeButton.setOnAction(event -> {
            finished.set(true);
            stage.close();
            if (onRetake != null) {
                onRetake.run();
            }
        });

        cancelButton.setOnAction(event -> {
            finished.set(true);
            stage.close();
            if (onCancel != null) {
                onCancel.run();
            }
        });

        // On IOException the flag stays false, the stage stays open and a toast is shown, so the
        // user can try again or cancel.
        confirmButton.setOnAction(event -> {
            try {
                Bounds imageBounds = imageView.localToParent(imageView.getBoundsInLocal());
                BufferedImage cropped = cropImage(sourceImage, imageBounds, selectionRect);
                File tempFile = saveTempImage(cropped == null ? sourceImage : cropped);
                finished.set(true);
                stage.close();
                if (onConfirm != null && tempFile != null) {
                    onConfirm.accept(tempFile);
                }
            } catch (IOException ex) {
                logger.warn("save screenshot temp file failed", ex);
                UIManager.toast(localized("message.chatroom.screenshot.toast.saveFailed", "截圖儲存失敗，請稍後再試"));
            }
        });

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // Escape goes through the cancel button so it takes the same path as a click.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                cancelButton.fire();
            }
        });
        stage.setScene(scene);

        // The 960x700 window is capped to the visible area less 36 and centred with at least 18 of
        // margin; for a 1280x800 area the stage is 960x700 at offsets 160 and 50, while a 720-high
        // area gives height 684 at offset 18.
        stage.setWidth(Math.min(visualBounds.getWidth() - 36d, 960d));
        stage.setHeight(Math.min(visualBounds.getHeight() - 36d, 700d));
        stage.setX(visualBounds.getMinX() + Math.max(18d, (visualBounds.getWidth() - stage.getWidth()) / 2d));
        stage.setY(visualBounds.getMinY() + Math.max(18d, (visualBounds.getHeight() - stage.getHeight()) / 2d));
        // Sizes are known only once the stage is shown, so the first layout and the full-image
        // selection run here.
        stage.setOnShown(event -> Platform.runLater(() -> {
            updateViewportLayout.run();
            resetSelection.run();
        }));
        stage.setOnCloseRequest(event -> {
            if (!finished.get() && onCancel != null) {
                onCancel.run();
            }
        });
        stage.show();
        stage.toFront();
    }

    private static Button createButton(String text, boolean darkMode, boolean primary) {
        Button button = new Button(text);
        button.setMinHeight(38d);
        button.setPadding(new Insets(0, 16, 0, 16));
        if (primary) {
            button.setStyle(darkMode
                    ? "-fx-background-color: #4f7cff; -fx-background-radius: 12; -fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold;"
                    : "-fx-background-color: #2563eb; -fx-background-radius: 12; -fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold;");
        } else {
            button.setStyle(darkMode
                    ? "-fx-background-color: rgba(255,255,255,0.08); -fx-background-radius: 12; -fx-text-fill: #e2e8f0; -fx-font-size: 13px; -fx-font-weight: bold;"
                    : "-fx-background-color: rgba(15,23,42,0.06); -fx-background-radius: 12; -fx-text-fill: #0f172a; -fx-font-size: 13px; -fx-font-weight: bold;");
        }
        return button;
    }

    /**
     * Tiles the overlay around the selection: the top and bottom masks span the full width above
     * and below it, and the left and right masks cover only its height, so no area is dimmed
     * twice. Sizes are clamped to 0 when the selection touches an edge. The label shows the size
     * in overlay units and sits 36 above the selection, but no nearer the edges than 12 from the
     * top and 14 from the left.
     */
    private static void applySelection(
            Rectangle selectionRect,
            Label dimensionLabel,
            Rectangle topMask,
            Rectangle leftMask,
            Rectangle rightMask,
            Rectangle bottomMask,
            double minX,
            double minY,
            double width,
            double height,
            double overlayWidth,
            double overlayHeight
    ) {
        selectionRect.setX(minX);
        selectionRect.setY(minY);
        selectionRect.setWidth(width);
        selectionRect.setHeight(height);

        topMask.setX(0d);
        topMask.setY(0d);
        topMask.setWidth(Math.max(0d, overlayWidth));
        topMask.setHeight(Math.max(0d, minY));

        leftMask.setX(0d);
        leftMask.setY(minY);
        leftMask.setWidth(Math.max(0d, minX));
        leftMask.setHeight(Math.max(0d, height));

        rightMask.setX(minX + width);
        rightMask.setY(minY);
        rightMask.setWidth(Math.max(0d, overlayWidth - (minX + width)));
        rightMask.setHeight(Math.max(0d, height));

        bottomMask.setX(0d);
        bottomMask.setY(minY + height);
        bottomMask.setWidth(Math.max(0d, overlayWidth));
        bottomMask.setHeight(Math.max(0d, overlayHeight - (minY + height)));

        dimensionLabel.setText((int) Math.round(width) + " x " + (int) Math.round(height));
        AnchorPane.setLeftAnchor(dimensionLabel, Math.max(14d, minX));
        AnchorPane.setTopAnchor(dimensionLabel, Math.max(12d, minY - 36d));
    }

    /**
     * Scale is source pixels per overlay unit; for a 1920x1080 source shown at 960x540 with minX
     * 20, scale is 2, so a selection at x 120 with width 100 maps to sourceX 200 and width 200.
     * Clamping keeps the offset inside the image and the size between 1 and the pixels left after
     * it, so getSubimage always gets a region within the source.
     */
    private static BufferedImage cropImage(BufferedImage sourceImage, Bounds imageBounds, Rectangle selectionRect) {
        if (imageBounds == null || selectionRect == null) {
            return sourceImage;
        }
        // Map the on-screen selection back to source image pixels
        double scaleX = sourceImage.getWidth() / imageBounds.getWidth();
        double scaleY = sourceImage.getHeight() / imageBounds.getHeight();

        int sourceX = clampInt((int) Math.round((selectionRect.getX() - imageBounds.getMinX()) * scaleX), 0, sourceImage.getWidth() - 1);
        int sourceY = clampInt((int) Math.round((selectionRect.getY() - imageBounds.getMinY()) * scaleY), 0, sourceImage.getHeight() - 1);
        int sourceWidth = clampInt((int) Math.round(selectionRect.getWidth() * scaleX), 1, sourceImage.getWidth() - sourceX);
        int sourceHeight = clampInt((int) Math.round(selectionRect.getHeight() * scaleY), 1, sourceImage.getHeight() - sourceY);

        BufferedImage subImage = sourceImage.getSubimage(sourceX, sourceY, sourceWidth, sourceHeight);
        // getSubimage shares the source's pixel data, so the region is drawn into a new ARGB image
        // that the caller owns alone.
        BufferedImage copy = new BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        graphics.drawImage(subImage, 0, 0, null);
        graphics.dispose();
        return copy;
    }

    private static File saveTempImage(BufferedImage image) throws IOException {
        File tempFile = File.createTempFile("believe-screenshot-", ".png");
        // The file is removed when the JVM exits normally, so the consumer has to read or copy it
        // before then.
        tempFile.deleteOnExit();
        ImageIO.write(image, "png", tempFile);
        return tempFile;
    }

    /**
     * When min exceeds max the outer max wins and min is returned.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A null or blank translation falls back to the built-in text passed as fallback.
     */
    private static String localized(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key, fallback);
        return StringUtils.defaultIfBlank(value, fallback);
    }
}
