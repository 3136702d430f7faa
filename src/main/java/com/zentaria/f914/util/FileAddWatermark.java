/*
 * Opens full-screen, transparent preview windows for four kinds of input: a loaded image, a list
 * of image references, pages the server renders from a document, and local documents turned into
 * PDF. Each window tiles diagonal text across the content as a watermark. Every viewer nests an
 * ImageView in a zoom Group inside a StackPane, adds a toolbar HBox, and anchors both in an
 * AnchorPane. When the text is not blank, the watermark sits either inside the Group, where it
 * follows zoom, pan and rotation, or in a fixed window-sized overlay. Remote documents load on a
 * background Task with retries and an optional password prompt. Local documents are rendered page
 * by page with PDFBox on daemon threads into a cache kept per window.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility with no fields besides constants and the logger. All per-window state lives
 * in locals captured by lambdas. Single-element arrays hold the mutable page index and the button
 * references that earlier lambdas must reach.
 */
public class FileAddWatermark {

    /**
     * Sentinel page count returned by getPdfPageCount when PDFBox throws InvalidPasswordException.
     * It stays distinct from the 0 used for every other failure, so previewLocalDocument can tell
     * a missing password apart from an unreadable file and prompt once.
     */
    private static final int PDF_PAGE_COUNT_PASSWORD_REQUIRED = -2;
    /**
     * Shorter-side length in pixels at which the watermark is drawn at full size. Both watermark
     * scale resolvers divide the displayed shorter side by it, so a 360 px side gives 0.5 before
     * clamping. The density rule also treats sides at or below it as small.
     */
    private static final double PREVIEW_WATERMARK_REFERENCE_SIDE = 720.0;
    /**
     * Multiplier applied to both column and row gaps when compact layout is requested and the
     * shorter side is at most 720 px. It packs the tiles closer together on small previews.
     */
    private static final double PREVIEW_WATERMARK_SMALL_SIDE_DENSITY_SCALE = 0.72;
    /**
     * Number of preview requests made when retrying is allowed. Together with the 1200 ms pause
     * below, a failing load sleeps about 2.4 s on the worker thread, plus the time of three
     * requests.
     */
    private static final int PREVIEW_IMAGE_READY_MAX_ATTEMPTS = 3;
    private static final long PREVIEW_IMAGE_READY_RETRY_DELAY_MS = 1200L;

    /**
     * Ties the preview window to its owner and makes it modal to that owner only when both are
     * non-null. With no owner the stage stays free-standing and non-modal. Call this before
     * show(), because JavaFX rejects initOwner and initModality on a stage that is already
     * showing.
     */
    private static void initPreviewStageModality(Stage stage, Window owner) {
        if (stage == null || owner == null) {
            return;
        }
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
    }

    private static final Logger logger = LoggerFactory.getLogger(FileAddWatermark.class);

    /**
     * Each shorter overload fills the missing trailing arguments with null and ends at the
     * seven-argument version.
     */
    public static void clickImage(Image image, boolean darkMode) {
        clickImage(image, darkMode, null, null, null, null);
    }

    public static void clickImage(Image image, boolean darkMode, String fileUrl, String preferredName) {
        clickImage(image, darkMode, fileUrl, preferredName, null, null);
    }

    public static void clickImage(Image image, boolean darkMode, String fileUrl, String preferredName, AttachmentDownloadReportContext reportContext) {
        clickImage(image, darkMode, fileUrl, preferredName, reportContext, null);
    }

    public static void clickImage(Image image, boolean darkMode, String fileUrl, String preferredName, AttachmentDownloadReportContext reportContext, String watermarkText) {
        clickImage(image, darkMode, fileUrl, preferredName, reportContext, watermarkText, null);
    }

    /**
     * Builds and shows the single-image viewer for an already-decoded Image; a null image returns
     * at once. It constructs and shows a Stage directly, so it has to run on the JavaFX
     * application thread. The watermark here is a window-sized overlay whose tile size follows the
     * displayed image size, not a layer attached to the image.
     */
    public static void clickImage(Image image, boolean darkMode, String fileUrl, String preferredName, AttachmentDownloadReportContext reportContext, String watermarkText, Window ownerWindow) {
        if (image == null) return;
        // Never null: caller text that is blank falls back to the session user's label. That label
        // can still be empty, in which case no watermark layer is built.
        final String effectiveWatermarkText = resolveEffectiveWatermarkText(watermarkText);
        // Picks the owner window by the fallback chain in resolveEffectivePreviewOwner. The chosen
        // owner decides both modality and which screen the viewer covers.
        final Window effectiveOwner = resolveEffectivePreviewOwner(ownerWindow);
        final javafx.geometry.Rectangle2D screenBounds = resolvePreviewScreenBounds(effectiveOwner);
        final double screenW = screenBounds.getWidth();
        final double screenH = screenBounds.getHeight();

        // 1. 圖片顯示
        ImageView imageView = new ImageView(image);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(true);
        // Initial fit never enlarges and keeps the image within 80% of the visual bounds. Example:
        // a 4000x3000 image on 1920x1080 bounds gives min(1, 1536/4000=0.384, 864/3000=0.288) =
        // 0.288. That fits the image at about 1152x864.
        double initialFitScale = Math.min(1.0, Math.min(screenW * 0.8 / image.getWidth(), screenH * 0.8 / image.getHeight()));
        imageView.setFitWidth(image.getWidth() * initialFitScale);
        imageView.setFitHeight(image.getHeight() * initialFitScale);

        // 2. Group & Container
        Group zoomGroup = new Group(imageView);
        StackPane viewerLayer = new StackPane(zoomGroup);
        viewerLayer.setAlignment(Pos.CENTER);
        viewerLayer.setStyle("-fx-background-color: transparent;");

        // 3. 控制按鈕 + 下載按鈕
        Button zoomInBtn = createToolButton("+", darkMode, i18nPreview("preview.toolbar.zoomIn", "Zoom In"));
        // A pivot of -1,-1 tells applyManualZoom to zoom around the Group's current centre rather
        // than a pointer position.
        zoomInBtn.setOnAction(e -> applyManualZoom(zoomGroup, 1.2, -1, -1, viewerLayer.getWidth(), viewerLayer.getHeight()));
        
        Button zoomOutBtn = createToolButton("-", darkMode, i18nPreview("preview.toolbar.zoomOut", "Zoom Out"));
        zoomOutBtn.setOnAction(e -> applyManualZoom(zoomGroup, 0.8, -1, -1, viewerLayer.getWidth(), viewerLayer.getHeight()));

        Button resetBtn = createOverlayIconButton(i18nPreview("preview.toolbar.reset", "Reset"), createResetGraphic(darkMode), darkMode);
        resetBtn.setOnAction(e -> resetManualZoom(zoomGroup));

        Button rotateLeftBtn = createOverlayIconButton(i18nPreview("preview.toolbar.rotateLeft", "Rotate Left"), createRotateLeftGraphic(darkMode), darkMode);
        // Rotation adds to the Group's current angle in 90-degree steps. The reset button, the 0
        // key and a double click all return it to 0.
        rotateLeftBtn.setOnAction(e -> applyRotation(zoomGroup, -90));
        Button rotateRightBtn = createOverlayIconButton(i18nPreview("preview.toolbar.rotateRight", "Rotate Right"), createRotateRightGraphic(darkMode), darkMode);
        rotateRightBtn.setOnAction(e -> applyRotation(zoomGroup, 90));

        Button downloadBtn = createOverlayIconButton(i18nPreview("download.action", "Download"), createDownloadGraphic(darkMode), darkMode);
        // The helper decides whether the button is shown using this key. The click handler checks
        // permission again with enforceDownloadAllowed before doing anything.
        DownloadShareControl.applyDownloadVisibility(downloadBtn, "preview_image_download_button");
        downloadBtn.setOnAction(e -> {
            if (!DownloadShareControl.enforceDownloadAllowed("preview_image_download")) {
                return;
            }
            // With no source URL the in-memory image is re-encoded as a PNG in the download
            // folder. Otherwise the original is downloaded with the effective watermark text
            // attached.
            if (fileUrl == null || fileUrl.isBlank()) {
                savePreviewImage(image, preferredName);
            } else {
                AttachmentDownloadHelper.downloadToDefaultDirectory(
                        fileUrl,
                        preferredName,
                        reportContext,
                        downloadBtn.getScene().getWindow(),
                        effectiveWatermarkText);
            }
        });

        Button closeBtn = createOverlayCloseButton(darkMode);
        closeBtn.setOnAction(e -> ((Stage) closeBtn.getScene().getWindow()).close());

        // Left-to-right toolbar order: zoom out, zoom in, rotate left and right, reset, download,
        // close.
        HBox actionBox = new HBox(12, zoomOutBtn, zoomInBtn, rotateLeftBtn, rotateRightBtn, resetBtn, downloadBtn, closeBtn);
        actionBox.setAlignment(Pos.CENTER_RIGHT);
        actionBox.setPadding(new Insets(20));
        // Disabling pick-on-bounds lets clicks in the empty parts of the toolbar box reach the
        // viewer layer underneath.
        actionBox.setPickOnBounds(false);
        // The supplier is read on every resize of the overlay, so its tiles shrink with the
        // current fit scale and zoom. The overlay itself never moves with pan or rotation.
        Pane watermarkLayer = createWatermarkLayer(
                effectiveWatermarkText,
                darkMode,
                () -> resolveOverlayWatermarkScale(imageView, zoomGroup));
        if (watermarkLayer != null) {
            // The overlay's own listeners react only to its size. This refresh re-tiles when the
            // image, its fit size or the Group's scale change. Translation and rotation are not
            // observed, because the overlay stays fixed to the window.
            Runnable refresh = () -> relayoutWatermark(
                    watermarkLayer,
                    effectiveWatermarkText.trim(),
                    darkMode,
                    true,
                    resolveOverlayWatermarkScale(imageView, zoomGroup));
            imageView.imageProperty().addListener((obs, oldVal, newVal) -> refresh.run());
            imageView.fitWidthProperty().addListener((obs, oldVal, newVal) -> refresh.run());
            imageView.fitHeightProperty().addListener((obs, oldVal, newVal) -> refresh.run());
            zoomGroup.scaleXProperty().addListener((obs, oldVal, newVal) -> refresh.run());
            zoomGroup.scaleYProperty().addListener((obs, oldVal, newVal) -> refresh.run());
            // Deferred so the first tiling happens after the stage is shown and laid out.
            // relayoutWatermark returns without drawing while the layer still has zero width or
            // height.
            Platform.runLater(refresh);
        }

        // Child order in the AnchorPane only sets the default stacking; applyOverlayLayerOrder
        // below fixes it explicitly through view order.
        AnchorPane root = watermarkLayer == null
                ? new AnchorPane(viewerLayer, actionBox)
                : new AnchorPane(viewerLayer, watermarkLayer, actionBox);
        AnchorPane.setTopAnchor(viewerLayer, 0.0); AnchorPane.setBottomAnchor(viewerLayer, 0.0);
        AnchorPane.setLeftAnchor(viewerLayer, 0.0); AnchorPane.setRightAnchor(viewerLayer, 0.0);

        if (watermarkLayer != null) {
            AnchorPane.setTopAnchor(watermarkLayer, 0.0); AnchorPane.setBottomAnchor(watermarkLayer, 0.0);
            AnchorPane.setLeftAnchor(watermarkLayer, 0.0); AnchorPane.setRightAnchor(watermarkLayer, 0.0);
        }

        AnchorPane.setTopAnchor(actionBox, 10.0); AnchorPane.setRightAnchor(actionBox, 20.0);
        applyOverlayLayerOrder(viewerLayer, watermarkLayer, actionBox);

        // Near-opaque backdrop: black at 88% in dark mode, white at 95% otherwise, drawn by the
        // root since the scene fill is null.
        String bgStyle = darkMode ? "-fx-background-color: rgba(0,0,0,0.88);" : "-fx-background-color: rgba(255,255,255,0.95);";
        root.setStyle(bgStyle);

        Stage stage = new Stage();
        // A transparent, undecorated stage with a null scene fill shows only the root's
        // semi-transparent background, giving the full-screen overlay look.
        stage.initStyle(StageStyle.TRANSPARENT);
        initPreviewStageModality(stage, effectiveOwner);
        // The stage covers the visual bounds of the screen holding the owner's centre, so it
        // excludes taskbars on that screen.
        stage.setX(screenBounds.getMinX());
        stage.setY(screenBounds.getMinY());
        stage.setWidth(screenW); stage.setHeight(screenH);

        Scene scene = new Scene(root);
        scene.setFill(null);
        scene.getStylesheets().add(FileAddWatermark.class.getResource("/util/scrollbar-light.css").toExternalForm());

        // Passing true makes the plain mouse wheel zoom around the pointer. The document viewers
        // pass false instead, so their wheel pans and zoom needs the shortcut key.
        setupManualPanAndZoom(viewerLayer, zoomGroup, imageView, true);

        // ESC to close, +/-/0 keys to zoom
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Escape closes the window. EQUALS or PLUS zooms in and MINUS zooms out, with or
            // without the shortcut key. DIGIT0 resets zoom, pan and rotation. Key zooms pivot on
            // the Group centre because the coordinates are -1.
            if (e.getCode() == KeyCode.ESCAPE) stage.close();
            else if (e.getCode() == KeyCode.EQUALS || e.getCode() == KeyCode.PLUS || (e.isShortcutDown() && e.getCode() == KeyCode.EQUALS)) applyManualZoom(zoomGroup, 1.2, -1, -1, root.getWidth(), root.getHeight());
            else if (e.getCode() == KeyCode.MINUS || (e.isShortcutDown() && e.getCode() == KeyCode.MINUS)) applyManualZoom(zoomGroup, 0.8, -1, -1, root.getWidth(), root.getHeight());
            else if (e.getCode() == KeyCode.DIGIT0) resetManualZoom(zoomGroup);
        });
        // Only clicks whose target is the viewer layer itself close the window, meaning the empty
        // backdrop around the image. Clicks on the image target the ImageView, and clicks on
        // buttons target the buttons, so neither closes it.
        root.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // 點到 viewerLayer（背景區），關閉
            if (e.getTarget() == viewerLayer) {
                stage.close();
            }
        });

        stage.setScene(scene);
        // toFront after show keeps the new preview above other application windows on platforms
        // that would open it behind.
        stage.show();
        stage.toFront();
    }

    /**
     * Overlay variant with a fixed scale of 1.0, used when the content-attached watermark is
     * unavailable.
     */
    private static Pane createWatermarkLayer(String watermarkText, boolean darkMode) {
        return createWatermarkLayer(watermarkText, darkMode, () -> 1.0);
    }

    /**
     * Creates the window-sized overlay watermark, or returns null for null or blank text so
     * callers skip the layer. The pane is mouse-transparent so it never intercepts pan, zoom or
     * click events meant for the viewer below. Tiles are rebuilt each time the layer's width or
     * height changes. They extend two gaps past every edge because allowOverflow is true.
     */
    private static Pane createWatermarkLayer(
            String watermarkText,
            boolean darkMode,
            java.util.function.DoubleSupplier scaleSupplier) {
        if (watermarkText == null || watermarkText.isBlank()) {
            return null;
        }
        Pane watermarkLayer = new Pane();
        watermarkLayer.setMouseTransparent(true);
        watermarkLayer.setPickOnBounds(false);
        // The scale supplier is read on each refresh rather than once, so re-tiling after a resize
        // uses the zoom and fit at that moment.
        Runnable refresh = () -> relayoutWatermark(
                watermarkLayer,
                watermarkText.trim(),
                darkMode,
                true,
                scaleSupplier == null ? 1.0 : scaleSupplier.getAsDouble());
        watermarkLayer.widthProperty().addListener((obs, oldVal, newVal) -> refresh.run());
        watermarkLayer.heightProperty().addListener((obs, oldVal, newVal) -> refresh.run());
        return watermarkLayer;
    }

    /**
     * Builds a watermark that lives inside the zoom Group next to the ImageView, so it scales,
     * pans and rotates with the page. It is unmanaged because a Group does not lay out its
     * children; refresh sizes it by hand to the image's local bounds. The clip is bound to the
     * layer's size, so rotated text near the edges is cut at the page border instead of spilling
     * onto the backdrop.
     */
    private static Pane createContentWatermarkLayer(String watermarkText, boolean darkMode, ImageView imageView) {
        if (watermarkText == null || watermarkText.isBlank() || imageView == null) {
            return null;
        }
        Pane watermarkLayer = new Pane();
        watermarkLayer.setManaged(false);
        watermarkLayer.setMouseTransparent(true);
        watermarkLayer.setPickOnBounds(false);
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
        clip.widthProperty().bind(watermarkLayer.widthProperty());
        clip.heightProperty().bind(watermarkLayer.heightProperty());
        watermarkLayer.setClip(clip);
        Runnable refresh = () -> {
            javafx.geometry.Bounds bounds = imageView.getBoundsInLocal();
            double width = bounds == null ? 0 : bounds.getWidth();
            double height = bounds == null ? 0 : bounds.getHeight();
            // An image that is missing or has zero size removes every tile, so no watermark floats
            // over an empty viewer while the next page loads.
            if (width <= 0 || height <= 0) {
                watermarkLayer.getChildren().clear();
                return;
            }
            // Keeps the layer exactly over the image's local bounds starting at the Group origin,
            // which also resizes the bound clip.
            watermarkLayer.resizeRelocate(0, 0, width, height);
            // No overflow margin beyond one gap, since the clip hides anything outside anyway.
            // Scale comes from the image's own shorter side, and compact spacing is off for page
            // content.
            relayoutWatermark(
                    watermarkLayer,
                    watermarkText.trim(),
                    darkMode,
                    width,
                    height,
                    false,
                    resolveContentWatermarkScale(width, height),
                    false);
        };
        imageView.imageProperty().addListener((obs, oldVal, newVal) -> refresh.run());
        // The bounds listener also fires when the fit size changes, so a single page switch can
        // re-tile more than once. Each pass clears and rebuilds all tiles, so the end state stays
        // the same.
        imageView.boundsInLocalProperty().addListener((obs, oldVal, newVal) -> refresh.run());
        imageView.fitWidthProperty().addListener((obs, oldVal, newVal) -> refresh.run());
        imageView.fitHeightProperty().addListener((obs, oldVal, newVal) -> refresh.run());
        Platform.runLater(refresh);
        return watermarkLayer;
    }

    /**
     * Non-blank caller text wins after trimming. Otherwise the user label from
     * resolveDefaultWatermarkText is used, so the result is never null.
     */
    private static String resolveEffectiveWatermarkText(String watermarkText) {
        String normalized = org.apache.commons.lang3.StringUtils.trimToEmpty(watermarkText);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(normalized)) {
            return normalized;
        }
        return resolveDefaultWatermarkText();
    }

    /**
     * Download watermark rule: trimmed non-blank caller text always applies. Without it, only
     * references ending in .pdfe reuse the preview text. Anything else returns null, and no
     * watermark is passed to the download helper.
     */
    private static String resolveDownloadWatermarkText(String fileRef, String watermarkText, String previewWatermarkText) {
        String explicit = org.apache.commons.lang3.StringUtils.trimToNull(watermarkText);
        if (explicit != null) {
            return explicit;
        }
        if (isSecurePdfReference(fileRef)) {
            return org.apache.commons.lang3.StringUtils.trimToNull(previewWatermarkText);
        }
        return null;
    }

    private static boolean isSecurePdfReference(String fileRef) {
        String normalized = org.apache.commons.lang3.StringUtils.trimToEmpty(fileRef).toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return false;
        }
        int queryIndex = normalized.indexOf('?');
        if (queryIndex >= 0) {
            normalized = normalized.substring(0, queryIndex);
        }
        return normalized.endsWith(".pdfe");
    }

    /**
     * Builds the label of the signed-in user. Number and name start from the session username and
     * the "userno" and "FN" fields of the user's own info, then fall back to the contact item when
     * still blank. Example: name "X" with number "42" gives "X(42)". A blank name gives just "42".
     * If both are blank, the result is the bare JID cut before '@', possibly empty.
     */
    public static String resolveDefaultWatermarkText() {
        String userNo = org.apache.commons.lang3.StringUtils.trimToEmpty(BelieveManager.getSessionManager().getUsername());
        String fnName = "";
        String selfJid = org.apache.commons.lang3.StringUtils.trimToEmpty(
                BelieveManager.getSessionManager().getStrUserBareJid());
        if (!selfJid.isEmpty()) {
            JsonObject selfInfo = BelieveManager.getSessionManager().getBelieveInfo(selfJid);
            if (selfInfo != null) {
                fnName = org.apache.commons.lang3.StringUtils.trimToEmpty(JsonUtils.getString(selfInfo, "FN"));
                // The "userno" field replaces the session username only when it is non-blank;
                // otherwise the earlier value is kept.
                userNo = org.apache.commons.lang3.StringUtils.defaultIfBlank(
                        org.apache.commons.lang3.StringUtils.trimToEmpty(JsonUtils.getString(selfInfo, "userno")),
                        userNo);
            }
        }
        var self = ContactsUtils.getMyContactItem();
        if (org.apache.commons.lang3.StringUtils.isBlank(fnName) && self != null) {
            fnName = org.apache.commons.lang3.StringUtils.trimToEmpty(self.getName());
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(userNo) && self != null) {
            userNo = org.apache.commons.lang3.StringUtils.trimToEmpty(self.getUserNO());
        }
        String displayName = org.apache.commons.lang3.StringUtils.defaultIfBlank(fnName, userNo);
        // defaultIfBlank returns the trimmed userNo when the name is blank, so an empty string
        // here means both name and number were blank.
        if (displayName.isEmpty()) {
            String fallbackJid = org.apache.commons.lang3.StringUtils.trimToEmpty(BelieveManager.getSessionManager().getStrUserBareJid());
            if (fallbackJid.contains("@")) {
                fallbackJid = fallbackJid.substring(0, fallbackJid.indexOf('@'));
            }
            return org.apache.commons.lang3.StringUtils.trimToEmpty(fallbackJid);
        }
        // The number is appended in parentheses only when it differs from the display name. This
        // avoids "42(42)" when the name fell back to the number.
        if (!org.apache.commons.lang3.StringUtils.isBlank(userNo) && !displayName.equals(userNo)) {
            return displayName + "(" + userNo + ")";
        }
        return displayName;
    }

    /**
     * The convenience overloads below default the size to the layer's current width and height,
     * the scale to 1.0 and compact spacing to on. All of them reach the eight-argument tiler.
     */
    private static void relayoutWatermark(Pane watermarkLayer, String watermarkText, boolean darkMode, boolean allowOverflow) {
        relayoutWatermark(watermarkLayer, watermarkText, darkMode, allowOverflow, 1.0);
    }

    private static void relayoutWatermark(Pane watermarkLayer, String watermarkText, boolean darkMode, boolean allowOverflow, double scaleFactor) {
        relayoutWatermark(watermarkLayer, watermarkText, darkMode, watermarkLayer.getWidth(), watermarkLayer.getHeight(), allowOverflow, scaleFactor);
    }

    private static void relayoutWatermark(Pane watermarkLayer, String watermarkText, boolean darkMode, double width, double height, boolean allowOverflow) {
        relayoutWatermark(watermarkLayer, watermarkText, darkMode, width, height, allowOverflow, 1.0);
    }

    private static void relayoutWatermark(Pane watermarkLayer, String watermarkText, boolean darkMode, double width, double height, boolean allowOverflow, double scaleFactor) {
        relayoutWatermark(watermarkLayer, watermarkText, darkMode, width, height, allowOverflow, scaleFactor, true);
    }

    /**
     * Rebuilds the whole tile grid, creating one Text node per cell. A non-positive size returns
     * before clearing, so earlier tiles stay until a real size arrives. Spacing and font size come
     * from resolvePreviewWatermarkLayout, and every tile uses the same rotation.
     */
    private static void relayoutWatermark(Pane watermarkLayer, String watermarkText, boolean darkMode, double width, double height, boolean allowOverflow, double scaleFactor, boolean compactSmallPreview) {
        if (width <= 0 || height <= 0) {
            return;
        }
        watermarkLayer.getChildren().clear();

        WatermarkLayoutMetrics metrics = resolvePreviewWatermarkLayout(width, height, scaleFactor, compactSmallPreview);
        double fontSize = metrics.fontSize();
        double colGap = metrics.colGap();
        double rowGap = metrics.rowGap();
        double rotateDeg = metrics.rotateDeg();
        // Semi-transparent grey at about 30% opacity, slightly lighter in dark mode, so the text
        // stays readable over either backdrop.
        Color fillColor = darkMode ? Color.rgb(80, 80, 80, 0.30) : Color.rgb(60, 60, 60, 0.32);

        // The grid starts and ends one gap beyond each edge, or two when overflow is allowed, so
        // rotated and offset rows leave no bare corners. Example: width 1000 and colGap 200 with
        // overflow gives x from -400 to 1400, which is 10 columns per row.
        double yStart = allowOverflow ? -rowGap * 2 : -rowGap;
        double yEnd = allowOverflow ? height + rowGap * 2 : height + rowGap;
        double xStart = allowOverflow ? -colGap * 2 : -colGap;
        double xEnd = allowOverflow ? width + colGap * 2 : width + colGap;
        int row = 0;
        for (double y = yStart; y <= yEnd; y += rowGap) {
            // Every odd row shifts half a column to the right, giving a staggered brick pattern
            // rather than aligned columns.
            double rowOffset = (row % 2 == 0) ? 0 : colGap / 2.0;
            for (double x = xStart; x <= xEnd; x += colGap) {
                Text text = new Text(watermarkText);
                // Unmanaged so the Pane never repositions the tiles; setX and setY place each one,
                // and rotation turns it around its own centre.
                text.setManaged(false);
                text.setRotate(rotateDeg);
                text.setFill(fillColor);
                // The font size is rounded to whole pixels in the inline style, so a computed 14.6
                // renders at 15px.
                text.setStyle("-fx-font-size: " + Math.round(fontSize) + "px; -fx-font-weight: 700;");
                text.setX(x + rowOffset);
                text.setY(y);
                watermarkLayer.getChildren().add(text);
            }
            row++;
        }
    }

    /**
     * Bounds value to [min, max]; callers always pass min ≤ max.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Scale for content watermarks from the image's shorter side relative to 720, clamped to
     * [0.12, 1]. Examples: 540x960 gives 0.75, 50x50 gives 0.069 clamped to 0.12, and a zero side
     * gives 1.0.
     */
    private static double resolveContentWatermarkScale(double width, double height) {
        double minSide = Math.min(width, height);
        if (minSide <= 0) {
            return 1.0;
        }
        return clamp(minSide / PREVIEW_WATERMARK_REFERENCE_SIDE, 0.12, 1.0);
    }

    /**
     * Package-private entry so tests can check the layout maths without building nodes.
     */
    static WatermarkLayoutMetrics resolvePreviewWatermarkLayoutForTest(double width, double height, double scaleFactor, boolean compactSmallPreview) {
        return resolvePreviewWatermarkLayout(width, height, scaleFactor, compactSmallPreview);
    }

    /**
     * Derives font size and gaps from scale and size. Example: 1200x800, scale 1, not compact
     * gives font 30, colGap max(84, min(260, 333.3)) = 260 and rowGap max(60, min(210, 181.8)) =
     * 181.8. Example: 600x400, scale 0.5, compact gives font 15 and density 0.72. That yields
     * colGap max(42, min(130, 166.7)×0.72) = 93.6 and rowGap max(30, min(105, 90.9)×0.72) = 65.5.
     */
    private static WatermarkLayoutMetrics resolvePreviewWatermarkLayout(double width, double height, double scaleFactor, boolean compactSmallPreview) {
        double minSide = Math.min(width, height);
        // Scales above 1 are capped at 1, so zooming in never grows the text past 30px; 0.12 is
        // the floor.
        double normalizedScale = clamp(Math.min(scaleFactor, 1.0), 0.12, 1.0);
        // A 6px font floor applies below scale 0.2, so the smallest scale of 0.12 still gives 6px
        // text, not 3.6px.
        double fontSize = clamp(30 * normalizedScale, 6.0, 30.0);
        double scaledColCap = Math.max(42.0, 260.0 * normalizedScale);
        double scaledRowCap = Math.max(32.0, 210.0 * normalizedScale);
        double densityScale = compactSmallPreview ? resolvePreviewWatermarkDensityScale(minSide) : 1.0;
        // Gaps never drop below 2.8 font sizes horizontally or 2 vertically, whatever the density
        // factor. The caps 42 and 32 keep very small scales from collapsing the grid.
        double colGap = Math.max(fontSize * 2.8, Math.min(scaledColCap, width / 3.6) * densityScale);
        double rowGap = Math.max(fontSize * 2.0, Math.min(scaledRowCap, height / 4.4) * densityScale);
        return new WatermarkLayoutMetrics(fontSize, colGap, rowGap, -32.0);
    }

    private static double resolvePreviewWatermarkDensityScale(double minSide) {
        if (minSide <= PREVIEW_WATERMARK_REFERENCE_SIDE) {
            return PREVIEW_WATERMARK_SMALL_SIDE_DENSITY_SCALE;
        }
        return 1.0;
    }

    /**
     * Overlay scale for the single-image viewer, taking the smaller of two measures. One is the
     * fit scale times the Group zoom. The other is the displayed shorter side over 720. The result
     * is clamped to [0.12, 1]. Example: a 4000x3000 image fitted at 1152x864 with zoom 1 gives
     * 0.288 against 1.2, so 0.288.
     */
    private static double resolveOverlayWatermarkScale(ImageView imageView, Group zoomGroup) {
        if (imageView == null) {
            return 1.0;
        }
        Image image = imageView.getImage();
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return 1.0;
        }
        // A fit size of 0 means no fit constraint was set, so that axis counts as scale 1.
        double fitScaleX = imageView.getFitWidth() > 0 ? imageView.getFitWidth() / image.getWidth() : 1.0;
        double fitScaleY = imageView.getFitHeight() > 0 ? imageView.getFitHeight() / image.getHeight() : 1.0;
        double fitScale = Math.min(fitScaleX, fitScaleY);
        double zoomScale = 1.0;
        if (zoomGroup != null) {
            // Averages the magnitudes of both axis scales. applyManualZoom always sets them equal,
            // so this is that single zoom factor.
            zoomScale = (Math.abs(zoomGroup.getScaleX()) + Math.abs(zoomGroup.getScaleY())) / 2.0;
        }
        // With no fit size the displayed side is 0, and the displayed measure falls back to 1.0,
        // leaving only the fit-times-zoom term.
        double displayedMinSide = Math.min(imageView.getFitWidth(), imageView.getFitHeight()) * zoomScale;
        double displayedScale = displayedMinSide > 0 ? displayedMinSide / PREVIEW_WATERMARK_REFERENCE_SIDE : 1.0;
        return clamp(Math.min(fitScale * zoomScale, displayedScale), 0.12, 1.0);
    }

    /**
     * URL overloads fill the missing arguments with null and end with password prompting allowed.
     */
    public static void clickImage(String fileUrl, boolean darkMode) {
        clickImage(fileUrl, darkMode, null, null);
    }

    public static void clickImage(String fileUrl, boolean darkMode, String preferredName) {
        clickImage(fileUrl, darkMode, preferredName, null);
    }

    public static void clickImage(String fileUrl, boolean darkMode, String preferredName, AttachmentDownloadReportContext reportContext) {
        clickImage(fileUrl, darkMode, preferredName, reportContext, null);
    }

    public static void clickImage(String fileUrl, boolean darkMode, String preferredName, AttachmentDownloadReportContext reportContext, String watermarkText) {
        clickImage(fileUrl, darkMode, preferredName, reportContext, watermarkText, null);
    }

    public static void clickImage(String fileUrl, boolean darkMode, String preferredName, AttachmentDownloadReportContext reportContext, String watermarkText, Window ownerWindow) {
        clickImage(fileUrl, darkMode, preferredName, reportContext, watermarkText, ownerWindow, true);
    }

    /**
     * Dispatches by reference type. Anything AttachmentDownloadHelper judges to be an image opens
     * in the list viewer as a single entry; the preferred name and owner window are not passed on.
     * Everything else goes through the server preview pipeline with an empty password and no
     * forced refresh.
     */
    public static void clickImage(
            String fileUrl,
            boolean darkMode,
            String preferredName,
            AttachmentDownloadReportContext reportContext,
            String watermarkText,
            Window ownerWindow,
            boolean allowPromptPassword) {
        if (AttachmentDownloadHelper.isLikelyImageReference(fileUrl, preferredName)) {
            clickImageList(List.of(fileUrl), 0, darkMode, reportContext, watermarkText);
            return;
        }
        clickImageWithPassword(fileUrl, darkMode, preferredName, reportContext, watermarkText, "", allowPromptPassword, false, ownerWindow);
    }

    /**
     * Viewer for a list of image references with lazy loading and prefetch. Null and blank entries
     * are dropped, the rest are trimmed, and an empty result returns without opening anything. The
     * stage is created inside Platform.runLater, while page images load on daemon threads.
     */
    public static void clickImageList(
            List<String> imageUrls,
            int initialIndex,
            boolean darkMode,
            AttachmentDownloadReportContext reportContext,
            String watermarkText) {
        if (imageUrls == null || imageUrls.isEmpty()) {
            return;
        }
        List<String> refs = new ArrayList<>();
        for (String ref : imageUrls) {
            if (ref != null && !ref.isBlank()) {
                refs.add(ref.trim());
            }
        }
        if (refs.isEmpty()) {
            return;
        }

        // There is no owner parameter here, so the focused or global window decides modality and
        // screen.
        final Window effectiveOwner = resolveEffectivePreviewOwner(null);
        final javafx.geometry.Rectangle2D screenBounds = resolvePreviewScreenBounds(effectiveOwner);
        final double screenW = screenBounds.getWidth();
        final double screenH = screenBounds.getHeight();

        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(true);

        String effectiveWatermarkText = resolveEffectiveWatermarkText(watermarkText);
        // The content watermark rides inside the zoom Group, so it follows zoom and pan on every
        // page.
        Pane contentWatermarkLayer = createContentWatermarkLayer(effectiveWatermarkText, darkMode, imageView);
        Group zoomGroup = contentWatermarkLayer == null
                ? new Group(imageView)
                : new Group(imageView, contentWatermarkLayer);
        StackPane viewerLayer = new StackPane(zoomGroup);
        viewerLayer.setAlignment(Pos.CENTER);
        viewerLayer.setPickOnBounds(true);
        viewerLayer.setStyle("-fx-background-color: transparent;");

        int total = refs.size();
        // Clamps the start page into range. Example: initialIndex 7 with 3 references starts at
        // index 2, and -1 starts at 0.
        int[] pageIndex = {Math.max(0, Math.min(initialIndex, total - 1))};
        Button[] prevBtnRef = new Button[1];
        Button[] nextBtnRef = new Button[1];

        Label pageLabel = new Label();
        pageLabel.setStyle(darkMode
                ? "-fx-text-fill: #F5F7FA; -fx-font-size: 13px; -fx-font-weight: bold;"
                : "-fx-text-fill: #111111; -fx-font-size: 13px; -fx-font-weight: bold;");

        // Pages loaded successfully stay cached for the window's lifetime. loadingPages marks
        // indices with a task in flight so a page never starts two loads at once.
        Map<Integer, Image> imageCache = new ConcurrentHashMap<>();
        Set<Integer> loadingPages = ConcurrentHashMap.newKeySet();

        // Shows a cached page fitted within 90% of the screen in both directions without enlarging
        // it, then resets zoom, pan and rotation. Missing or failed entries are ignored.
        java.util.function.Consumer<Integer> showLoadedImage = index -> {
            Image pageImage = imageCache.get(index);
            if (pageImage == null || pageImage.isError()) {
                return;
            }
            imageView.setImage(pageImage);
            double fitScale = Math.min(1.0, Math.min(screenW * 0.90 / pageImage.getWidth(), screenH * 0.90 / pageImage.getHeight()));
            imageView.setFitWidth(pageImage.getWidth() * fitScale);
            imageView.setFitHeight(pageImage.getHeight() * fitScale);
            resetManualZoom(zoomGroup);
        };

        // Starts one background load per index. Indices that are out of range, already cached or
        // already loading are skipped, so the neighbour prefetch in refreshPage may pass -1 or
        // total. Results that are null or in error are not cached, so visiting the page again
        // retries the load.
        java.util.function.Consumer<Integer> loadPageAsync = index -> {
            if (index < 0 || index >= total || imageCache.containsKey(index) || loadingPages.contains(index)) {
                return;
            }
            loadingPages.add(index);
            Task<Image> loadImageTask = new Task<>() {
                @Override
                protected Image call() {
                    return loadPreviewImageFromRef(refs.get(index));
                }
            };
            loadImageTask.setOnSucceeded(event -> {
                loadingPages.remove(index);
                Image loaded = loadImageTask.getValue();
                if (loaded != null && !loaded.isError()) {
                    imageCache.put(index, loaded);
                    // The result is displayed only if the user is still on that page; otherwise it
                    // just waits in the cache.
                    if (pageIndex[0] == index) {
                        showLoadedImage.accept(index);
                    }
                }
            });
            loadImageTask.setOnFailed(event -> loadingPages.remove(index));
            // Daemon threads so a slow download does not keep the JVM alive after the windows
            // close.
            Thread loadThread = new Thread(loadImageTask, "preview-image-list-" + index);
            loadThread.setDaemon(true);
            loadThread.start();
        };
        // Updates the counter and the enabled state of both arrows. It then shows the cached
        // image, or clears the view and starts loading the current page. Finally it prefetches
        // both neighbours.
        Runnable refreshPage = () -> {
            pageLabel.setText((pageIndex[0] + 1) + " / " + total);
            if (prevBtnRef[0] != null) {
                prevBtnRef[0].setDisable(pageIndex[0] <= 0);
            }
            if (nextBtnRef[0] != null) {
                nextBtnRef[0].setDisable(pageIndex[0] >= total - 1);
            }
            Image cached = imageCache.get(pageIndex[0]);
            if (cached != null && !cached.isError()) {
                showLoadedImage.accept(pageIndex[0]);
            } else {
                imageView.setImage(null);
                loadPageAsync.accept(pageIndex[0]);
            }
            loadPageAsync.accept(pageIndex[0] - 1);
            loadPageAsync.accept(pageIndex[0] + 1);
        };
        // Navigation is guarded against the ends, so keyboard arrows at the first or last page do
        // nothing.
        Runnable goPrevPage = () -> {
            if (pageIndex[0] <= 0) {
                return;
            }
            pageIndex[0]--;
            refreshPage.run();
        };
        Runnable goNextPage = () -> {
            if (pageIndex[0] >= total - 1) {
                return;
            }
            pageIndex[0]++;
            refreshPage.run();
        };

        Button zoomInBtn = createToolButton("+", darkMode, i18nPreview("preview.toolbar.zoomIn", "Zoom In"));
        zoomInBtn.setOnAction(e -> applyManualZoom(zoomGroup, 1.2, -1, -1, viewerLayer.getWidth(), viewerLayer.getHeight()));
        Button zoomOutBtn = createToolButton("-", darkMode, i18nPreview("preview.toolbar.zoomOut", "Zoom Out"));
        zoomOutBtn.setOnAction(e -> applyManualZoom(zoomGroup, 0.8, -1, -1, viewerLayer.getWidth(), viewerLayer.getHeight()));
        Button prevBtn = createOverlayButton("◀", darkMode);
        prevBtnRef[0] = prevBtn;
        prevBtn.setTooltip(new Tooltip(i18nPreview("preview.toolbar.previousPage", "Previous Page")));
        prevBtn.setOnAction(e -> goPrevPage.run());
        Button nextBtn = createOverlayButton("▶", darkMode);
        nextBtnRef[0] = nextBtn;
        nextBtn.setTooltip(new Tooltip(i18nPreview("preview.toolbar.nextPage", "Next Page")));
        nextBtn.setOnAction(e -> goNextPage.run());
        Button resetBtn = createOverlayIconButton(i18nPreview("preview.toolbar.reset", "Reset"), createResetGraphic(darkMode), darkMode);
        resetBtn.setOnAction(e -> resetManualZoom(zoomGroup));

        Button downloadBtn = createOverlayIconButton(i18nPreview("download.action", "Download"), createDownloadGraphic(darkMode), darkMode);
        DownloadShareControl.applyDownloadVisibility(downloadBtn, "preview_image_group_download_button");
        downloadBtn.setOnAction(e -> {
            if (!DownloadShareControl.enforceDownloadAllowed("preview_image_group_download")) {
                return;
            }
            // http and https references are downloaded from the source with the effective
            // watermark text. Any other reference saves the image on screen as a PNG, and nothing
            // happens if the page has not loaded yet.
            String currentRef = refs.get(pageIndex[0]);
            if (currentRef.startsWith("http://") || currentRef.startsWith("https://")) {
                AttachmentDownloadHelper.downloadToDefaultDirectory(
                        currentRef,
                        null,
                        reportContext,
                        downloadBtn.getScene().getWindow(),
                        effectiveWatermarkText);
            } else {
                Image currentImage = imageView.getImage();
                if (currentImage != null) {
                    savePreviewImage(currentImage, null);
                }
            }
        });

        Button closeBtn = createOverlayCloseButton(darkMode);
        closeBtn.setOnAction(e -> ((Stage) closeBtn.getScene().getWindow()).close());

        HBox actionBox = new HBox(12, prevBtn, pageLabel, nextBtn, zoomOutBtn, zoomInBtn, resetBtn, downloadBtn, closeBtn);
        actionBox.setAlignment(Pos.CENTER_RIGHT);
        actionBox.setPadding(new Insets(20));
        actionBox.setPickOnBounds(false);

        // The overlay is only a fallback for when no content layer exists. Both builders return
        // null for blank text, so a viewer has at most one watermark layer.
        Pane watermarkLayer = contentWatermarkLayer == null ? createWatermarkLayer(effectiveWatermarkText, darkMode) : null;
        AnchorPane root = watermarkLayer == null
                ? new AnchorPane(viewerLayer, actionBox)
                : new AnchorPane(viewerLayer, watermarkLayer, actionBox);
        AnchorPane.setTopAnchor(viewerLayer, 0.0);
        AnchorPane.setBottomAnchor(viewerLayer, 0.0);
        AnchorPane.setLeftAnchor(viewerLayer, 0.0);
        AnchorPane.setRightAnchor(viewerLayer, 0.0);
        if (watermarkLayer != null) {
            AnchorPane.setTopAnchor(watermarkLayer, 0.0);
            AnchorPane.setBottomAnchor(watermarkLayer, 0.0);
            AnchorPane.setLeftAnchor(watermarkLayer, 0.0);
            AnchorPane.setRightAnchor(watermarkLayer, 0.0);
        }
        AnchorPane.setTopAnchor(actionBox, 10.0);
        AnchorPane.setRightAnchor(actionBox, 20.0);
        applyOverlayLayerOrder(viewerLayer, watermarkLayer, actionBox);
        String bgStyle = darkMode ? "-fx-background-color: rgba(0,0,0,0.88);" : "-fx-background-color: rgba(255,255,255,0.95);";
        root.setStyle(bgStyle);

        // The stage, scene and key handling are built inside runLater, so the stage is created on
        // the JavaFX application thread.
        Platform.runLater(() -> {
            Stage stage = new Stage();
            stage.initStyle(StageStyle.TRANSPARENT);
            initPreviewStageModality(stage, effectiveOwner);
            stage.setX(screenBounds.getMinX());
            stage.setY(screenBounds.getMinY());
            stage.setWidth(screenW);
            stage.setHeight(screenH);

            Scene scene = new Scene(root);
            scene.setFill(null);
            scene.getStylesheets().add(FileAddWatermark.class.getResource("/util/scrollbar-light.css").toExternalForm());
            setupManualPanAndZoom(viewerLayer, zoomGroup, imageView, true);
            // Zoom keys here need the shortcut modifier and are consumed. Arrow keys change pages:
            // left or up goes back, right or down goes forward.
            scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    stage.close();
                } else if (isBrowserZoomInShortcut(e)) {
                    applyManualZoom(zoomGroup, 1.2, -1, -1, root.getWidth(), root.getHeight());
                    e.consume();
                } else if (isBrowserZoomOutShortcut(e)) {
                    applyManualZoom(zoomGroup, 0.8, -1, -1, root.getWidth(), root.getHeight());
                    e.consume();
                } else if (isBrowserZoomResetShortcut(e)) {
                    resetManualZoom(zoomGroup);
                    e.consume();
                } else if (e.getCode() == KeyCode.LEFT || e.getCode() == KeyCode.UP) {
                    goPrevPage.run();
                } else if (e.getCode() == KeyCode.RIGHT || e.getCode() == KeyCode.DOWN) {
                    goNextPage.run();
                }
            });
            // The first refresh sets the label and starts loading the initial page and its
            // neighbours before the window appears.
            refreshPage.run();
            stage.setScene(scene);
            stage.show();
            stage.toFront();
            // Focus is requested after the stage shows, so keyboard shortcuts work without a click
            // first.
            Platform.runLater(viewerLayer::requestFocus);
        });
    }

    /**
     * Public alias for the list viewer without a download report context.
     */
    public static void previewImageUrls(List<String> imageUrls, int initialIndex, boolean darkMode, String watermarkText) {
        clickImageList(imageUrls, initialIndex, darkMode, null, watermarkText);
    }

    /**
     * Resolves a reference in order. http and https go through ImageFromUrl. A file: URI is read
     * directly. An existing local path is converted to a URI. Anything else is handed to the Image
     * constructor as written. Loading is synchronous because this runs on a worker thread. An
     * image in error or any exception gives null.
     */
    private static Image loadPreviewImageFromRef(String ref) {
        if (ref == null || ref.isBlank()) {
            return null;
        }
        String source = ref.trim();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                return ImageFromUrl.getImageFromUrl(source);
            }
            if (source.startsWith("file:")) {
                Image fileImage = new Image(source, false);
                if (!fileImage.isError()) {
                    return fileImage;
                }
            }
            Path localPath = Paths.get(source);
            if (Files.exists(localPath)) {
                Image fileImage = new Image(localPath.toUri().toString(), false);
                if (!fileImage.isError()) {
                    return fileImage;
                }
            }
            Image directImage = new Image(source, false);
            return directImage.isError() ? null : directImage;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Server preview pipeline: shows a loading dialog and asks the server for page images on a
     * background Task, then opens the paged viewer. call() returns a code: 1 opened, 2 needs a
     * password, -1 nothing to show, -2 exception. On code 2 the user is prompted and the pipeline
     * reruns with that password and prompting off. A second PASSWORD_REQUIRED status prompts again
     * until the user cancels, but an empty image list prompts only on the first call.
     */
    private static void clickImageWithPassword(
            String fileUrl,
            boolean darkMode,
            String preferredName,
            AttachmentDownloadReportContext reportContext,
            String watermarkText,
            String previewPassword,
            boolean allowPromptPassword,
            boolean forceRefresh,
            Window ownerWindow) {
        String previewWatermarkText = resolveEffectiveWatermarkText(watermarkText);
        // The download watermark is worked out from the caller's raw text, so an empty caller text
        // adds a watermark only for .pdfe references.
        String downloadWatermarkText = resolveDownloadWatermarkText(fileUrl, watermarkText, previewWatermarkText);
        Window effectiveOwner = resolveEffectivePreviewOwner(ownerWindow);
        LoadingDialog lightDialog;
        String progressDesc = BelieveManager.getI18nUtil().get("progress.Loading");
        // The loading dialog belongs to the owner when the owner is a Stage, and to the session's
        // global stage otherwise.
        javafx.stage.Stage loadingOwner = (effectiveOwner instanceof javafx.stage.Stage stage)
                ? stage
                : BelieveManager.getSessionManager().getStageGlobal();
        if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
            lightDialog = new LoadingDialog(
                    loadingOwner,
                    LoadingDialog.Theme.LIGHT,
                    progressDesc, 169, false);
        } else {
            lightDialog = new LoadingDialog(
                    loadingOwner,
                    LoadingDialog.Theme.DARK,
                    progressDesc, 169, false);
        }
        lightDialog.show();
        // Progress milestones: 0.33 at start, 0.83 before the page downloads, 0.83 to 0.91 while
        // pages download, 0.91 after the viewer is scheduled, and 0.99 just before the dialog
        // closes.
        lightDialog.setProgress(0.33);

        Task<Integer> loadWaterImg = new Task<>() {
            @Override
            protected Integer call() {
                try {
                    // Whether the request is retried is decided by shouldRetryPreviewImageLoad.
                    // First opens of encrypted-extension URLs without a password return quickly so
                    // the prompt can appear.
                    FilePreviewResult previewResult = loadPreviewResultWithRetry(
                            fileUrl,
                            previewPassword,
                            forceRefresh,
                            shouldRetryPreviewImageLoad(fileUrl, previewPassword, allowPromptPassword));
                    if (shouldPromptForPreviewPassword(previewResult)) {
                        return 2;
                    }
                    JsonArray images = previewResult.images();
                    if (!hasRenderablePreviewImages(images)) {
                        // With no usable pages, the first attempt asks for a password in case that
                        // is the cause; a retry that already had its chance reports failure
                        // instead.
                        if (allowPromptPassword) {
                            return 2;
                        }
                        return -1;
                    }
                    lightDialog.setProgress(0.83);
                    // Page images download synchronously on this worker thread; only the stage
                    // construction is posted to the JavaFX thread. A false result means no page
                    // image could be loaded.
                    boolean previewOpened = addWatermark(
                            images,
                            darkMode,
                            fileUrl,
                            preferredName,
                            reportContext,
                            previewWatermarkText,
                            downloadWatermarkText,
                            previewPassword,
                            effectiveOwner,
                            lightDialog);
                    if (!previewOpened) {
                        return -1;
                    }
                    lightDialog.setProgress(0.91);
                    return 1;
                } catch (Exception ex) {
                    LogSanitizer.logException(ex);
                    return -2;
                }
            }
        };
        loadWaterImg.setOnSucceeded(event -> {
            int success = loadWaterImg.getValue();
            if (success == 1) {
                lightDialog.setProgress(0.99);
                lightDialog.close();
            } else if (success == 2) {
                lightDialog.close();
                // Runs on the JavaFX thread in the success handler, where the modal dialog can
                // block in showAndWait. null means the user cancelled or entered only whitespace.
                String password = promptPreviewPassword();
                if (password == null) {
                    PromptBox.showNotification(
                            BelieveManager.getSessionManager().getStageGlobal(),
                            BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                            "\u52a0\u5bc6\u6587\u4ef6\uff0c\u6c92\u6709\u5bc6\u78bc\uff0c\u7121\u6cd5\u9810\u89bd\u3002", true, 320, 80);
                    return;
                }
                // Recursion reuses the original caller text and the resolved owner, with prompting
                // off and no forced refresh.
                clickImageWithPassword(fileUrl, darkMode, preferredName, reportContext, watermarkText, password, false, false, effectiveOwner);
            } else {
                lightDialog.close();
                PromptBox.showNotification(
                        BelieveManager.getSessionManager().getStageGlobal(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        "Document failed to open.", true, 300, 80);
            }
        });
        // Reached only for throwables that call() does not catch itself, since it already turns
        // every Exception into code -2.
        loadWaterImg.setOnFailed(event -> {
            lightDialog.close();
            PromptBox.showNotification(
                    BelieveManager.getSessionManager().getStageGlobal(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    "Document failed to open.", true, 300, 80);
        });
        new Thread(loadWaterImg).start();
    }

    /**
     * Modal password dialog on the global stage, blocking in showAndWait, so it must run on the
     * JavaFX thread. Cancelling, closing or confirming blank or whitespace text returns null;
     * otherwise it returns the trimmed password.
     */
    private static String promptPreviewPassword() {
        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(BelieveManager.getSessionManager().getStageGlobal());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"));
        dialog.setHeaderText("\u8acb\u8f38\u5165\u6587\u4ef6\u9810\u89bd\u5bc6\u78bc");
        ButtonType confirmButtonType = new ButtonType("\u78ba\u8a8d", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("\u53d6\u6d88", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(confirmButtonType, cancelButtonType);

        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText(BelieveManager.getI18nUtil().get("passAuthField"));
        com.zentaria.f914.util.InputMethodUtils.prepareAsciiPasswordField(passwordField);
        dialog.getDialogPane().setContent(passwordField);

        // Every button except confirm returns null. showAndWait then yields an empty Optional,
        // which is why the empty check below covers cancel.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == confirmButtonType) {
                return passwordField.getText();
            }
            return null;
        });

        Optional<String> result = dialog.showAndWait();
        if (result.isEmpty()) {
            return null;
        }
        String password = result.get() == null ? "" : result.get().trim();
        if (password.isEmpty()) {
            return null;
        }
        return password;
    }

    /**
     * Supplier-based retry over the array-only API call, with as many attempts as the result-based
     * variant below.
     */
    private static JsonArray loadPreviewImagesWithRetry(
            String fileUrl,
            String previewPassword,
            boolean forceRefresh,
            boolean retryWhenUnavailable) {
        int maxAttempts = retryWhenUnavailable ? PREVIEW_IMAGE_READY_MAX_ATTEMPTS : 1;
        return loadPreviewImagesWithRetry(
                () -> BelieveAPI.fileAddWatermark(fileUrl, previewPassword, forceRefresh),
                maxAttempts,
                PREVIEW_IMAGE_READY_RETRY_DELAY_MS);
    }

    /**
     * Retries the status-aware preview request. It returns at once on PASSWORD_REQUIRED, or on
     * SUCCESS with at least one renderable image path. Any other outcome is retried after the
     * pause, up to the attempt limit. After the last attempt it returns
     * FilePreviewResult.failed(), not the last response.
     */
    private static FilePreviewResult loadPreviewResultWithRetry(
            String fileUrl,
            String previewPassword,
            boolean forceRefresh,
            boolean retryWhenUnavailable) {
        int maxAttempts = retryWhenUnavailable ? PREVIEW_IMAGE_READY_MAX_ATTEMPTS : 1;
        int attempts = Math.max(1, maxAttempts);
        for (int attempt = 1; attempt <= attempts; attempt++) {
            FilePreviewResult result = BelieveAPI.fileAddWatermarkResult(fileUrl, previewPassword, forceRefresh);
            if (shouldPromptForPreviewPassword(result)
                    || (result.status() == FilePreviewResult.Status.SUCCESS && hasRenderablePreviewImages(result.images()))) {
                return result;
            }
            if (attempt < attempts) {
                logger.info("[FILE_PREVIEW] preview result unavailable attempt={} maxAttempts={} status={}",
                        attempt, attempts, result.status());
                waitBeforePreviewRetry(PREVIEW_IMAGE_READY_RETRY_DELAY_MS);
            }
        }
        return FilePreviewResult.failed();
    }

    /**
     * Null-safe status test, package-private so tests and the pipeline share the same rule.
     */
    static boolean shouldPromptForPreviewPassword(FilePreviewResult result) {
        return result != null && result.status() == FilePreviewResult.Status.PASSWORD_REQUIRED;
    }

    /**
     * Test hook that injects the loader and delay, so the retry loop can run without network calls
     * or real sleeps.
     */
    static JsonArray loadPreviewImagesWithRetryForTest(
            java.util.function.Supplier<JsonArray> loader,
            int maxAttempts,
            long retryDelayMs) {
        return loadPreviewImagesWithRetry(loader, maxAttempts, retryDelayMs);
    }

    /**
     * Calls the loader at least once, even when maxAttempts is 0 or negative. It returns the first
     * array containing a renderable path, logging when that needed a retry, and returns null once
     * the attempts run out. The pause comes only between attempts, never after the last one.
     */
    private static JsonArray loadPreviewImagesWithRetry(
            java.util.function.Supplier<JsonArray> loader,
            int maxAttempts,
            long retryDelayMs) {
        int attempts = Math.max(1, maxAttempts);
        for (int attempt = 1; attempt <= attempts; attempt++) {
            JsonArray images = loader.get();
            if (hasRenderablePreviewImages(images)) {
                if (attempt > 1) {
                    logger.info("[FILE_PREVIEW] preview images ready after retry attempt={}", attempt);
                }
                return images;
            }
            if (attempt < attempts) {
                logger.info("[FILE_PREVIEW] preview images unavailable attempt={} maxAttempts={}", attempt, attempts);
                waitBeforePreviewRetry(retryDelayMs);
            }
        }
        return null;
    }

    /**
     * A non-positive delay skips sleeping. On interruption the flag is restored and the method
     * returns early. Any later sleep then throws at once, so the remaining attempts run back to
     * back.
     */
    private static void waitBeforePreviewRetry(long retryDelayMs) {
        if (retryDelayMs <= 0) {
            return;
        }
        try {
            java.util.concurrent.TimeUnit.MILLISECONDS.sleep(retryDelayMs);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean shouldRetryPreviewImageLoad(String fileUrl, String previewPassword, boolean allowPromptPassword) {
        return !allowPromptPassword
                || !StringUtils.isBlank(previewPassword)
                || !isNeedCode(StringUtils.defaultString(fileUrl));
    }

    /**
     * True as soon as one non-null entry has an image-file path. Null or empty arrays, and arrays
     * of only JSON nulls, give false.
     */
    private static boolean hasRenderablePreviewImages(JsonArray images) {
        if (images == null || images.isEmpty()) {
            return false;
        }
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i) == null || images.get(i).isJsonNull()) {
                continue;
            }
            String path = images.get(i).getAsString();
            if (isRenderablePreviewImagePath(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive match for http or https URLs ending in one of the listed encrypted
     * extensions. A trailing query string makes the match fail.
     */
    private static boolean isNeedCode(String url) {
        return url.matches("(?i)^https?://.*\\.(txte|docxe|pdfe|pptxe|ppte|xlsxe|xlse|doce)$");
    }

    /**
     * Public overload with no loading dialog, so the page download shows no progress.
     */
    public static boolean addWatermark(
            JsonArray images,
            boolean darkMode,
            String sourceFileUrl,
            String preferredName,
            AttachmentDownloadReportContext reportContext,
            String previewWatermarkText,
            String downloadWatermarkText,
            String downloadPassword,
            Window ownerWindow) {
        return addWatermark(
                images,
                darkMode,
                sourceFileUrl,
                preferredName,
                reportContext,
                previewWatermarkText,
                downloadWatermarkText,
                downloadPassword,
                ownerWindow,
                null);
    }

    /**
     * Builds the paged viewer for the server-rendered pages. Every page image downloads before any
     * UI appears, and pages that fail are dropped. It returns false when no page loaded. It
     * returns true once the stage is posted with runLater, before it is actually shown.
     */
    private static boolean addWatermark(
            JsonArray images,
            boolean darkMode,
            String sourceFileUrl,
            String preferredName,
            AttachmentDownloadReportContext reportContext,
            String previewWatermarkText,
            String downloadWatermarkText,
            String downloadPassword,
            Window ownerWindow,
            LoadingDialog loadingDialog) {
        if (images == null || images.isEmpty()) {
            return false;
        }

        final javafx.stage.Window effectiveOwner = resolveEffectivePreviewOwner(ownerWindow);
        final javafx.geometry.Rectangle2D screenBounds = resolvePreviewScreenBounds(effectiveOwner);
        final double screenW = screenBounds.getWidth();
        final double screenH = screenBounds.getHeight();

        List<Image> pageImages = loadPreviewPageImages(images, loadingDialog);
        if (pageImages.isEmpty()) {
            logger.warn("[FILE_PREVIEW] no preview page image loaded source={}", sourceFileUrl);
            return false;
        }

        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(true);
        Pane contentWatermarkLayer = createContentWatermarkLayer(previewWatermarkText, darkMode, imageView);
        Group zoomGroup = contentWatermarkLayer == null
                ? new Group(imageView)
                : new Group(imageView, contentWatermarkLayer);
        StackPane viewerLayer = new StackPane(zoomGroup);
        // Top-aligned by default so tall pages open at their first line; refreshPage centres pages
        // shorter than the viewport.
        viewerLayer.setAlignment(Pos.TOP_CENTER);
        viewerLayer.setPickOnBounds(true);
        viewerLayer.setStyle("-fx-background-color: transparent;");

        int totalPages = pageImages.size();
        // The index and counter cover loaded pages only, so dropping a failed page renumbers the
        // rest.
        int[] pageIndex = {0};
        Button[] prevPageBtnRef = new Button[1];
        Button[] nextPageBtnRef = new Button[1];

        Label pageLabel = new Label();
        pageLabel.setStyle(darkMode
                ? "-fx-text-fill: #F5F7FA; -fx-font-size: 13px; -fx-font-weight: bold;"
                : "-fx-text-fill: #111111; -fx-font-size: 13px; -fx-font-weight: bold;");

        Runnable refreshPage = () -> {
            Image pageImage = pageImages.get(pageIndex[0]);
            imageView.setImage(pageImage);
            if (pageImage != null) {
                // Fits width only, at 90% of the screen width and never enlarged, so pages taller
                // than the screen are panned vertically. Example: a 1654x2339 page on 1920 px
                // gives scale 1. Its 2339 px height exceeds the viewport, so it stays top-aligned.
                double fitScale = Math.min(1.0, screenW * 0.90 / pageImage.getWidth());
                imageView.setFitWidth(pageImage.getWidth() * fitScale);
                imageView.setFitHeight(pageImage.getHeight() * fitScale);
                // Before the first layout the viewer height is 0, so the screen height stands in
                // for the viewport.
                double viewportHeight = viewerLayer.getHeight() > 0 ? viewerLayer.getHeight() : screenH;
                applyPageDefaultAlignment(viewerLayer, imageView.getFitHeight(), viewportHeight);
            }
            pageLabel.setText((pageIndex[0] + 1) + " / " + totalPages);
            if (prevPageBtnRef[0] != null) {
                prevPageBtnRef[0].setDisable(pageIndex[0] <= 0);
            }
            if (nextPageBtnRef[0] != null) {
                nextPageBtnRef[0].setDisable(pageIndex[0] >= totalPages - 1);
            }
            resetManualZoom(zoomGroup);
        };

        Button zoomInBtn = createToolButton("+", darkMode, i18nPreview("preview.toolbar.zoomIn", "Zoom In"));
        zoomInBtn.setOnAction(e -> applyManualZoom(zoomGroup, 1.2, -1, -1, viewerLayer.getWidth(), viewerLayer.getHeight()));

        Button zoomOutBtn = createToolButton("-", darkMode, i18nPreview("preview.toolbar.zoomOut", "Zoom Out"));
        zoomOutBtn.setOnAction(e -> applyManualZoom(zoomGroup, 0.8, -1, -1, viewerLayer.getWidth(), viewerLayer.getHeight()));

        Button prevPageBtn = createOverlayButton("◀", darkMode);
        prevPageBtn.setTooltip(new Tooltip(i18nPreview("preview.toolbar.previousPage", "Previous Page")));
        prevPageBtnRef[0] = prevPageBtn;
        // Starting on page one, back is disabled and forward is enabled only when more than one
        // page loaded.
        prevPageBtn.setDisable(true);
        prevPageBtn.setOnAction(e -> {
            if (pageIndex[0] > 0) {
                pageIndex[0]--;
                refreshPage.run();
            }
        });
        Button nextPageBtn = createOverlayButton("▶", darkMode);
        nextPageBtn.setTooltip(new Tooltip(i18nPreview("preview.toolbar.nextPage", "Next Page")));
        nextPageBtnRef[0] = nextPageBtn;
        nextPageBtn.setDisable(totalPages <= 1);
        nextPageBtn.setOnAction(e -> {
            if (pageIndex[0] < totalPages - 1) {
                pageIndex[0]++;
                refreshPage.run();
            }
        });

        Button downloadBtn = createOverlayIconButton(i18nPreview("download.action", "Download"), createDownloadGraphic(darkMode), darkMode);
        DownloadShareControl.applyDownloadVisibility(downloadBtn, "preview_document_download_button");
        downloadBtn.setOnAction(e -> {
            if (!DownloadShareControl.enforceDownloadAllowed("preview_document_download")) {
                return;
            }
            // Downloads the original source, not the rendered pages. It passes the download
            // watermark text and the password used for preview so encrypted sources can be opened.
            AttachmentDownloadHelper.downloadToDefaultDirectory(
                    sourceFileUrl,
                    preferredName,
                    reportContext,
                    downloadBtn.getScene().getWindow(),
                    downloadWatermarkText,
                    downloadPassword);
        });
        // Closes this viewer and runs the whole server pipeline again with forceRefresh true and
        // the same password, with prompting off.
        Button clearCacheBtn = createToolButton("↻", darkMode, i18nPreview("preview.toolbar.clearCache", "Clear Cache"));
        clearCacheBtn.setOnAction(e -> {
            Stage previewStage = clearCacheBtn.getScene() == null
                    ? null
                    : (Stage) clearCacheBtn.getScene().getWindow();
            if (previewStage != null) {
                previewStage.close();
            }
            clickImageWithPassword(
                    sourceFileUrl,
                    darkMode,
                    preferredName,
                    reportContext,
                    previewWatermarkText,
                    downloadPassword,
                    false,
                    true,
                    effectiveOwner);
        });
        Button closeBtn = createOverlayCloseButton(darkMode);
        closeBtn.setOnAction(e -> ((Stage) closeBtn.getScene().getWindow()).close());

        Button resetBtn = createOverlayIconButton(i18nPreview("preview.toolbar.reset", "Reset"), createResetGraphic(darkMode), darkMode);
        resetBtn.setOnAction(e -> resetManualZoom(zoomGroup));

        HBox actionBox = new HBox(12, prevPageBtn, pageLabel, nextPageBtn, zoomOutBtn, zoomInBtn, resetBtn, clearCacheBtn, downloadBtn, closeBtn);
        actionBox.setAlignment(Pos.CENTER_RIGHT);
        actionBox.setPadding(new Insets(20));
        actionBox.setPickOnBounds(false);

        Pane watermarkLayer = contentWatermarkLayer == null ? createWatermarkLayer(previewWatermarkText, darkMode) : null;
        AnchorPane root = watermarkLayer == null
                ? new AnchorPane(viewerLayer, actionBox)
                : new AnchorPane(viewerLayer, watermarkLayer, actionBox);
        AnchorPane.setTopAnchor(viewerLayer, 0.0);
        AnchorPane.setBottomAnchor(viewerLayer, 0.0);
        AnchorPane.setLeftAnchor(viewerLayer, 0.0);
        AnchorPane.setRightAnchor(viewerLayer, 0.0);
        if (watermarkLayer != null) {
            AnchorPane.setTopAnchor(watermarkLayer, 0.0);
            AnchorPane.setBottomAnchor(watermarkLayer, 0.0);
            AnchorPane.setLeftAnchor(watermarkLayer, 0.0);
            AnchorPane.setRightAnchor(watermarkLayer, 0.0);
        }
        AnchorPane.setTopAnchor(actionBox, 10.0);
        AnchorPane.setRightAnchor(actionBox, 20.0);
        applyOverlayLayerOrder(viewerLayer, watermarkLayer, actionBox);

        String bgStyle = darkMode ? "-fx-background-color: rgba(0,0,0,0.88);" : "-fx-background-color: rgba(255,255,255,0.95);";
        root.setStyle(bgStyle);

        Platform.runLater(() -> {
            Stage stage = new Stage();
            stage.initStyle(StageStyle.TRANSPARENT);
            // This viewer is modal to the session's global stage rather than to the resolved
            // owner; the screen bounds still come from the owner.
            initPreviewStageModality(stage, BelieveManager.getSessionManager().getStageGlobal());
            stage.setX(screenBounds.getMinX());
            stage.setY(screenBounds.getMinY());
            stage.setWidth(screenW);
            stage.setHeight(screenH);

            Scene scene = new Scene(root);
            scene.setFill(null);
            scene.getStylesheets().add(FileAddWatermark.class.getResource("/util/scrollbar-light.css").toExternalForm());
            // false here makes the plain wheel pan vertically, so long pages scroll; zooming needs
            // the shortcut key or a pinch.
            setupManualPanAndZoom(viewerLayer, zoomGroup, imageView, false);
            scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    stage.close();
                } else if (isBrowserZoomInShortcut(e)) {
                    applyManualZoom(zoomGroup, 1.2, -1, -1, root.getWidth(), root.getHeight());
                    e.consume();
                } else if (isBrowserZoomOutShortcut(e)) {
                    applyManualZoom(zoomGroup, 0.8, -1, -1, root.getWidth(), root.getHeight());
                    e.consume();
                } else if (isBrowserZoomResetShortcut(e)) {
                    resetManualZoom(zoomGroup);
                    e.consume();
                } else if (e.getCode() == KeyCode.LEFT || e.getCode() == KeyCode.UP) {
                    if (pageIndex[0] > 0) {
                        pageIndex[0]--;
                        refreshPage.run();
                    }
                } else if (e.getCode() == KeyCode.RIGHT || e.getCode() == KeyCode.DOWN) {
                    if (pageIndex[0] < totalPages - 1) {
                        pageIndex[0]++;
                        refreshPage.run();
                    }
                }
            });

            refreshPage.run();
            stage.setScene(scene);
            stage.show();
            stage.toFront();
            Platform.runLater(viewerLayer::requestFocus);
        });
        return true;
    }

    /**
     * Downloads every renderable path in order, prefixing the session's base file URL, and skips
     * null, JSON-null and non-image entries. Failed downloads are logged and left out of the
     * result. Progress updates before and after each page. Example: with 4 pages it moves 0.83,
     * 0.85, 0.85, 0.87 … and ends at 0.91.
     */
    private static List<Image> loadPreviewPageImages(JsonArray images, LoadingDialog loadingDialog) {
        List<Image> pageImages = new ArrayList<>();
        int totalRenderable = countRenderablePreviewImages(images);
        int loadedIndex = 0;
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i) == null || images.get(i).isJsonNull()) {
                continue;
            }
            String path = images.get(i).getAsString();
            if (!isRenderablePreviewImagePath(path)) {
                continue;
            }
            loadedIndex++;
            updatePreviewLoadingProgress(loadingDialog, loadedIndex - 1, totalRenderable);
            String imageUrl = BelieveManager.getSessionManager().getBaseFileToImg() + path;
            logger.info("[FILE_PREVIEW] load preview image start page={}/{} url={}", loadedIndex, totalRenderable, imageUrl);
            Image img = ImageFromUrl.getImageFromUrl(imageUrl);
            if (img != null) {
                pageImages.add(img);
                logger.info("[FILE_PREVIEW] load preview image success page={}/{} width={} height={}",
                        loadedIndex, totalRenderable, img.getWidth(), img.getHeight());
            } else {
                logger.warn("[FILE_PREVIEW] load preview image failed page={}/{} url={}", loadedIndex, totalRenderable, imageUrl);
            }
            updatePreviewLoadingProgress(loadingDialog, loadedIndex, totalRenderable);
        }
        return pageImages;
    }

    /**
     * Counts the same entries loadPreviewPageImages would try to load, giving the denominator for
     * progress and the log lines.
     */
    private static int countRenderablePreviewImages(JsonArray images) {
        if (images == null || images.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i) == null || images.get(i).isJsonNull()) {
                continue;
            }
            String path = images.get(i).getAsString();
            if (isRenderablePreviewImagePath(path)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Needs at least one character before a png, jpg, jpeg, bmp or gif extension, in any case,
     * optionally followed by a query. Examples: "a/b.PNG?x=1" matches; ".png" and "x.webp" do not.
     */
    private static boolean isRenderablePreviewImagePath(String path) {
        return path != null && path.matches("(?i).+\\.(png|jpg|jpeg|bmp|gif)(\\?.*)?$");
    }

    /**
     * Maps loaded pages in the range 0 to total onto progress 0.83 to 0.91, clamping the count. A
     * null dialog or a zero total does nothing.
     */
    private static void updatePreviewLoadingProgress(LoadingDialog loadingDialog, int loaded, int total) {
        if (loadingDialog == null || total <= 0) {
            return;
        }
        int safeLoaded = Math.max(0, Math.min(loaded, total));
        double progress = 0.83 + (0.08 * safeLoaded / total);
        loadingDialog.setDetailMessage(String.format(Locale.ROOT, "Loading preview pages %d/%d", safeLoaded, total));
        loadingDialog.setProgress(progress);
    }

    /**
     * Adds event filters to the viewer layer, so they run before the image's own handlers. The
     * wheel zooms by 1.15 or 0.85 around the pointer when zoom is direct or the shortcut is held,
     * and otherwise pans vertically. A pinch zooms by its factor. Dragging with the primary button
     * pans by the scene-space delta. A double click on an ImageView resets the view.
     */
    private static void setupManualPanAndZoom(Node interactLayer, Group zoomGroup, Node content, boolean directScrollZoom) {
        double[] lastMousePos = new double[2];

        // Mouse scroll wheel: zoom, or vertical pan when zoom is not active
        interactLayer.addEventFilter(javafx.scene.input.ScrollEvent.ANY, event -> {
            // Only vertical wheel movement is handled; a purely horizontal scroll (deltaY 0)
            // passes through unconsumed.
            boolean isZoom = directScrollZoom || event.isShortcutDown();
            if (isZoom && event.getDeltaY() != 0) {
                double factor = event.getDeltaY() > 0 ? 1.15 : 0.85;
                applyManualZoom(zoomGroup, factor, event.getX(), event.getY(), 
                               interactLayer.getBoundsInLocal().getWidth(), 
                               interactLayer.getBoundsInLocal().getHeight());
                event.consume();
            } else if (event.getDeltaY() != 0) {
                zoomGroup.setTranslateY(zoomGroup.getTranslateY() + event.getDeltaY());
                event.consume();
            }
        });

        // Touch pad zoom if applicable
        interactLayer.addEventFilter(javafx.scene.input.ZoomEvent.ZOOM, event -> {
            applyManualZoom(zoomGroup, event.getZoomFactor(), event.getX(), event.getY(), 
                           interactLayer.getBoundsInLocal().getWidth(), 
                           interactLayer.getBoundsInLocal().getHeight());
            event.consume();
        });

        // Draggable behavior
        interactLayer.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // The press position is stored in scene coordinates, so drag deltas stay correct even
            // after the Group has been scaled or moved.
            if (e.isPrimaryButtonDown()) {
                lastMousePos[0] = e.getSceneX();
                lastMousePos[1] = e.getSceneY();
                interactLayer.setCursor(Cursor.CLOSED_HAND);
            }
        });
        interactLayer.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (e.isPrimaryButtonDown()) {
                double deltaX = e.getSceneX() - lastMousePos[0];
                double deltaY = e.getSceneY() - lastMousePos[1];
                zoomGroup.setTranslateX(zoomGroup.getTranslateX() + deltaX);
                zoomGroup.setTranslateY(zoomGroup.getTranslateY() + deltaY);
                lastMousePos[0] = e.getSceneX();
                lastMousePos[1] = e.getSceneY();
            }
        });
        interactLayer.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            interactLayer.setCursor(Cursor.DEFAULT);
        });

        // Only ImageView content gets the double-click reset; setOnMouseClicked replaces any
        // handler set earlier on that node.
        if (content instanceof ImageView) {
            content.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2) {
                    resetManualZoom(zoomGroup);
                    e.consume();
                }
            });
        }
    }

    /**
     * Zooms the Group around a pivot in its parent's coordinates. A factor that would leave [0.1,
     * 20] is rejected without clamping, so the view stays unchanged. Example: starting at 1.0 with
     * factor 1.2, the 16th step reaches 18.5 and the 17th, at 22.2, is refused.
     */
    private static void applyManualZoom(Group zoomGroup, double factor, double x, double y, double viewW, double viewH) {
        double oldScale = zoomGroup.getScaleX();
        double newScale = oldScale * factor;
        if (newScale < 0.1 || newScale > 20.0) return;

        javafx.geometry.Bounds bounds = zoomGroup.getBoundsInParent();
        // A negative coordinate selects the centre of the Group's current bounds in the parent,
        // which is how the buttons and keys zoom around the middle.
        double pivotX = x < 0 ? bounds.getCenterX() : x;
        double pivotY = y < 0 ? bounds.getCenterY() : y;
        // The pivot is converted to local coordinates before scaling. After the scale change it is
        // mapped back, and the translation is shifted by the difference so the same content point
        // stays under the pointer.
        javafx.geometry.Point2D pivotInLocal = zoomGroup.parentToLocal(pivotX, pivotY);

        zoomGroup.setScaleX(newScale);
        zoomGroup.setScaleY(newScale);

        javafx.geometry.Point2D pivotInParentAfter = zoomGroup.localToParent(pivotInLocal);
        zoomGroup.setTranslateX(zoomGroup.getTranslateX() + (pivotX - pivotInParentAfter.getX()));
        zoomGroup.setTranslateY(zoomGroup.getTranslateY() + (pivotY - pivotInParentAfter.getY()));
    }

    /**
     * Shortcut means Ctrl, or Command on macOS. EQUALS, PLUS and the keypad ADD all count as zoom
     * in, matching common browser shortcuts.
     */
    private static boolean isBrowserZoomInShortcut(KeyEvent event) {
        if (!event.isShortcutDown()) {
            return false;
        }
        KeyCode code = event.getCode();
        return code == KeyCode.EQUALS || code == KeyCode.PLUS || code == KeyCode.ADD;
    }

    private static boolean isBrowserZoomOutShortcut(KeyEvent event) {
        if (!event.isShortcutDown()) {
            return false;
        }
        KeyCode code = event.getCode();
        return code == KeyCode.MINUS || code == KeyCode.SUBTRACT;
    }

    /**
     * Shortcut plus either the main-row or keypad 0 resets the view.
     */
    private static boolean isBrowserZoomResetShortcut(KeyEvent event) {
        return event.isShortcutDown()
                && (event.getCode() == KeyCode.DIGIT0 || event.getCode() == KeyCode.NUMPAD0);
    }

    /**
     * Lower view order draws on top and is picked first regardless of child order. The toolbar
     * (-2000) stays above the watermark (-1000), which stays above the content (0).
     */
    private static void applyOverlayLayerOrder(Node viewerLayer, Pane watermarkLayer, Node actionBox) {
        if (viewerLayer != null) {
            viewerLayer.setViewOrder(0);
        }
        if (watermarkLayer != null) {
            watermarkLayer.setViewOrder(-1000);
        }
        if (actionBox != null) {
            actionBox.setViewOrder(-2000);
        }
    }

    /**
     * Adds to the current angle without normalising, so four right turns leave 360 degrees.
     */
    private static void applyRotation(Group zoomGroup, double angle) {
        zoomGroup.setRotate(zoomGroup.getRotate() + angle);
    }

    /**
     * Also clears rotation, so every page change, reset key or double click returns to an upright,
     * unzoomed, centred view.
     */
    private static void resetManualZoom(Group zoomGroup) {
        zoomGroup.setScaleX(1.0); zoomGroup.setScaleY(1.0);
        zoomGroup.setTranslateX(0); zoomGroup.setTranslateY(0);
        zoomGroup.setRotate(0);
    }

    /**
     * Text toolbar button with bold 16px glyphs and a 38px minimum width so single characters such
     * as + and - are easy to hit.
     */
    private static Button createToolButton(String text, boolean darkMode, String tooltip) {
        Button btn = new Button(text);
        btn.setStyle(createOverlayButtonStyle(darkMode) + "-fx-font-weight: bold; -fx-font-size: 16px; -fx-min-width: 38px;");
        btn.setTooltip(new Tooltip(tooltip));
        return btn;
    }

    /**
     * Fixed 34x34 button so icon and arrow buttons line up in the toolbar.
     */
    private static Button createOverlayButton(String text, boolean darkMode) {
        Button button = new Button(text);
        button.setStyle(createOverlayButtonStyle(darkMode));
        button.setMinSize(34, 34);
        button.setPrefSize(34, 34);
        button.setMaxSize(34, 34);
        return button;
    }

    /**
     * Icon-only button: the label text is empty and hidden. Replacing the style drops the default
     * padding to 6.
     */
    private static Button createOverlayIconButton(String tooltipText, Node graphic, boolean darkMode) {
        Button button = createOverlayButton("", darkMode);
        button.setGraphic(graphic);
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setTooltip(new Tooltip(tooltipText));
        button.setStyle(createOverlayButtonStyle(darkMode) + "-fx-padding: 6;");
        return button;
    }

    private static Button createOverlayCloseButton(boolean darkMode) {
        Button button = createOverlayButton("✕", darkMode);
        button.setStyle(createOverlayButtonStyle(darkMode) + "-fx-padding: 6;");
        return button;
    }

    /**
     * Returns the translated string, or the English fallback when the key is missing or blank.
     */
    private static String i18nPreview(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Inverted button colours: light buttons on the dark backdrop and dark buttons on the light
     * one. The icon helpers below pick black or white to match.
     */
    private static String createOverlayButtonStyle(boolean darkMode) {
        return darkMode
                ? "-fx-background-color: rgba(255,255,255,0.8); -fx-text-fill: black;"
                + "-fx-font-size: 14px;-fx-background-radius: 15;-fx-cursor: hand;-fx-padding: 4 10 4 10;"
                : "-fx-background-color: rgba(0,0,0,0.7); -fx-text-fill: white;"
                + "-fx-font-size: 14px;-fx-background-radius: 15;-fx-cursor: hand;-fx-padding: 4 10 4 10;";
    }

    private static Node createDownloadGraphic(boolean darkMode) {
        return SVGIconUtils.createDownloadIcon(darkMode ? Color.BLACK : Color.WHITE);
    }

    private static Node createRotateLeftGraphic(boolean darkMode) {
        return SVGIconUtils.createRotateLeftIcon(darkMode ? Color.BLACK : Color.WHITE);
    }

    private static Node createRotateRightGraphic(boolean darkMode) {
        return SVGIconUtils.createRotateRightIcon(darkMode ? Color.BLACK : Color.WHITE);
    }

    private static Node createResetGraphic(boolean darkMode) {
        return SVGIconUtils.createResetIcon(darkMode ? Color.BLACK : Color.WHITE);
    }

    // 儲存圖檔
    private static void savePreviewImage(Image image, String preferredName) {
        try {
            String fileName = AttachmentDownloadHelper.resolveDownloadFileName(
                    null,
                    (preferredName != null && !preferredName.isBlank()) ? preferredName : "image-preview.png"
            );
            if (!fileName.contains(".")) fileName += ".png";
            java.nio.file.Path saveDir = AttachmentDownloadHelper.resolveDefaultDownloadDirectory();
            java.nio.file.Files.createDirectories(saveDir);
            java.nio.file.Path target = resolveUniqueFilePath(saveDir, fileName);

            java.awt.image.BufferedImage bufferedImage = javafx.embed.swing.SwingFXUtils.fromFXImage(image, null);
            // The PNG encoder is used whatever extension the chosen name has.
            javax.imageio.ImageIO.write(bufferedImage, "png", target.toFile());
            com.zentaria.f914.util.AttachmentDownloadHelper.applyImageWatermarkIfNeeded(
                    target,
                    com.zentaria.f914.util.FileAddWatermark.resolveDefaultWatermarkText());
            openParentFolder(target);
            PromptBox.showNotification(
                    BelieveManager.getSessionManager().getStageGlobal(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("download.downloadSuccess"), true, 320, 80);
        } catch (Exception ex) {
            logger.error("savePreviewImage failed", ex);
        }
    }

    /**
     * Adds " (n)" before the extension until the name is free. Example: if "a.png" exists, the
     * result is "a (1).png", then "a (2).png". Names whose only dot is first or last, such as
     * ".env" or "x.", keep the whole name as the base.
     */
    private static java.nio.file.Path resolveUniqueFilePath(java.nio.file.Path saveDir, String fileName) throws java.io.IOException {
        String baseName = fileName;
        String extension = "";
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            baseName = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        }
        java.nio.file.Path candidate = saveDir.resolve(fileName);
        int counter = 1;
        while (java.nio.file.Files.exists(candidate)) {
            candidate = saveDir.resolve(baseName + " (" + counter + ")" + extension);
            counter++;
        }
        return candidate;
    }

    /**
     * Opens the containing folder through AWT Desktop where supported. Failures log only the
     * exception type so the path is not written to the log.
     */
    private static void openParentFolder(java.nio.file.Path savedFile) {
        if (savedFile == null) {
            return;
        }
        try {
            if (java.awt.Desktop.isDesktopSupported()) {
                java.io.File parent = savedFile.toFile().getParentFile();
                if (parent != null && parent.exists()) {
                    java.awt.Desktop.getDesktop().open(parent);
                }
            }
        } catch (Exception ex) {
            logger.warn("Unable to open the saved document directory errorType={}",
                    ex.getClass().getSimpleName());
        }
    }

    /**
     * Overload that resolves the owner window automatically.
     */
    public static void previewLocalDocument(
            Path localFile,
            boolean darkMode,
            String preferredName,
            AttachmentDownloadReportContext reportContext,
            String watermarkText) {
        previewLocalDocument(localFile, darkMode, preferredName, reportContext, watermarkText, null);
    }

    /**
     * Local document preview. A missing file shows an error. Text formats open in
     * TextPreviewStage. Anything else is converted to PDF on a daemon thread behind a loading
     * dialog. Then, on the JavaFX thread, the password is checked, pages are counted and the paged
     * viewer opens. The .pdfe download rule checks the local file name.
     */
    public static void previewLocalDocument(
            Path localFile,
            boolean darkMode,
            String preferredName,
            AttachmentDownloadReportContext reportContext,
            String watermarkText,
            Window ownerWindow) {
        Window effectiveOwner = resolveEffectivePreviewOwner(ownerWindow);
        if (localFile == null || !Files.exists(localFile)) {
            PromptBox.showNotification(
                    BelieveManager.getSessionManager().getStageGlobal(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    "Document failed to open.", true, 320, 80);
            return;
        }
        if (TextPreviewStage.isSupportedTextFile(localFile)) {
            TextPreviewStage.open(localFile, darkMode, preferredName, effectiveOwner);
            return;
        }
        String previewWatermarkText = resolveEffectiveWatermarkText(watermarkText);
        String downloadWatermarkText = resolveDownloadWatermarkText(
                localFile == null ? null : localFile.getFileName().toString(),
                watermarkText,
                previewWatermarkText);
        String progressDesc = BelieveManager.getI18nUtil().get("progress.Loading");
        LoadingDialog.Theme theme = "light".equals(BelieveManager.getSessionManager().getStyleMode())
                ? LoadingDialog.Theme.LIGHT
                : LoadingDialog.Theme.DARK;
        javafx.stage.Stage loadingOwner = (effectiveOwner instanceof javafx.stage.Stage stage)
                ? stage
                : BelieveManager.getSessionManager().getStageGlobal();
        LoadingDialog dialog = new LoadingDialog(loadingOwner, theme, progressDesc, 169, false);
        dialog.setDetailMessage("Preparing local preview...");
        dialog.show();

        Task<Path> prepareTask = new Task<>() {
            @Override
            protected Path call() {
                // Conversion can take up to the 45 s process timeout, which is why it runs inside
                // the Task rather than in the success handler.
                Path pdfFile = ensurePdfForPreview(localFile);
                return pdfFile == null || !Files.exists(pdfFile) ? null : pdfFile;
            }
        };
        prepareTask.setOnSucceeded(event -> {
            dialog.close();
            Path pdfFile = prepareTask.getValue();
            if (pdfFile == null) {
                PromptBox.showNotification(
                        BelieveManager.getSessionManager().getStageGlobal(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        "Document preview is unavailable for this format on current device.", true, 420, 90);
                return;
            }
            // Returns an empty string when no password is needed. It returns null only when a
            // protected PDF was detected and the user cancelled or left the password blank.
            String pdfPassword = resolvePdfPreviewPasswordIfNeeded(pdfFile);
            if (pdfPassword == null) {
                PromptBox.showNotification(
                        BelieveManager.getSessionManager().getStageGlobal(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        "\u6b64\u6587\u4ef6\u5df2\u8a2d\u5bc6\u78bc\uff0c\u7121\u6cd5\u9810\u89bd\u3002", true, 320, 80);
                return;
            }
            int pageCount = getPdfPageCount(pdfFile, pdfPassword);
            // Second chance for PDFs that the earlier check did not detect as protected but that
            // still fail with InvalidPasswordException. A wrong password typed here leaves the
            // count at -2, which the check below reports as unavailable.
            if (pageCount == PDF_PAGE_COUNT_PASSWORD_REQUIRED && (pdfPassword == null || pdfPassword.isEmpty())) {
                String promptedPassword = promptPreviewPassword();
                if (promptedPassword == null) {
                    PromptBox.showNotification(
                            BelieveManager.getSessionManager().getStageGlobal(),
                            BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                            "\u52a0\u5bc6\u6587\u4ef6\uff0c\u6c92\u6709\u5bc6\u78bc\uff0c\u7121\u6cd5\u9810\u89bd\u3002", true, 320, 80);
                    return;
                }
                pdfPassword = promptedPassword;
                pageCount = getPdfPageCount(pdfFile, pdfPassword);
            }
            // Covers 0, from a load error or an empty PDF, and -2, from a still-wrong password,
            // with the same message.
            if (pageCount <= 0) {
                PromptBox.showNotification(
                        BelieveManager.getSessionManager().getStageGlobal(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        "Document preview is unavailable for this format on current device.", true, 420, 90);
                return;
            }
            showPagedPreviewStage(
                    localFile,
                    pdfFile,
                    pageCount,
                    darkMode,
                    preferredName,
                    reportContext,
                    previewWatermarkText,
                    downloadWatermarkText,
                    pdfPassword,
                    effectiveOwner);
        });
        prepareTask.setOnFailed(event -> {
            dialog.close();
            logger.error("previewLocalDocument failed file={}", localFile, prepareTask.getException());
            PromptBox.showNotification(
                    BelieveManager.getSessionManager().getStageGlobal(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    "Document failed to open.", true, 320, 80);
        });
        Thread worker = new Thread(prepareTask, "local-doc-preview-prepare");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * A .pdf is used as is; every other format goes through conversion, which returns null on
     * failure.
     */
    private static Path ensurePdfForPreview(Path localFile) {
        String fileName = localFile.getFileName().toString().toLowerCase();
        if (fileName.endsWith(".pdf")) {
            return localFile;
        }
        return convertOfficeToPdf(localFile);
    }

    /**
     * Runs the soffice command headless to convert the file into a new temp directory, with error
     * output merged into standard output. A run that is still going after 45 s is killed, and a
     * non-zero exit counts as failure. The expected output is the base name plus ".pdf", for
     * example "Report.v2.docx" becomes "Report.v2.pdf". Otherwise the first PDF in the directory
     * is used. Any exception, including a missing command, gives null.
     */
    private static Path convertOfficeToPdf(Path sourceFile) {
        try {
            Path outputDir = Files.createTempDirectory("believe-doc-preview-pdf");
            ProcessBuilder pb = new ProcessBuilder(
                    "soffice",
                    "--headless",
                    "--convert-to",
                    "pdf",
                    "--outdir",
                    outputDir.toString(),
                    sourceFile.toAbsolutePath().toString());
            pb.redirectErrorStream(true);
            Process process = pb.start();
            boolean finished = process.waitFor(45, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return null;
            }
            if (process.exitValue() != 0) {
                return null;
            }
            String baseName = sourceFile.getFileName().toString();
            int dotIndex = baseName.lastIndexOf('.');
            String pdfName = (dotIndex > 0 ? baseName.substring(0, dotIndex) : baseName) + ".pdf";
            Path pdfPath = outputDir.resolve(pdfName);
            if (Files.exists(pdfPath)) {
                return pdfPath;
            }
            try (java.util.stream.Stream<Path> paths = Files.list(outputDir)) {
                return paths
                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".pdf"))
                        .findFirst()
                        .orElse(null);
            }
        } catch (Exception ex) {
            logger.debug("convertOfficeToPdf failed source={}", sourceFile, ex);
            return null;
        }
    }

    /**
     * Opens and closes the document just to count pages. It returns -2 for a password failure and
     * 0 for any other error.
     */
    private static int getPdfPageCount(Path pdfFile, String password) {
        try (PDDocument document = loadPdfDocument(pdfFile, password)) {
            return document.getNumberOfPages();
        } catch (InvalidPasswordException ex) {
            logger.info("getPdfPageCount requires password file={}", pdfFile);
            return PDF_PAGE_COUNT_PASSWORD_REQUIRED;
        } catch (Exception ex) {
            logger.error("getPdfPageCount failed file={}", pdfFile, ex);
            return 0;
        }
    }

    /**
     * Reloads the PDF for every page and renders it at 150 DPI. An A4 page of 595x842 points
     * becomes about 1240x1754 pixels. An index outside the document or any error gives null.
     */
    private static Image renderPdfPage(Path pdfFile, int pageIndex, String password) {
        try (PDDocument document = loadPdfDocument(pdfFile, password)) {
            if (pageIndex < 0 || pageIndex >= document.getNumberOfPages()) {
                return null;
            }
            PDFRenderer renderer = new PDFRenderer(document);
            BufferedImage buffered = renderer.renderImageWithDPI(pageIndex, 150);
            return buffered == null ? null : SwingFXUtils.toFXImage(buffered, null);
        } catch (Exception ex) {
            logger.error("renderPdfPage failed file={} page={}", pdfFile, pageIndex, ex);
            return null;
        }
    }

    /**
     * Paged viewer for a local PDF. It creates the stage directly, so it must run on the JavaFX
     * thread, as it does from the Task's success handler. Pages render lazily on daemon threads
     * into a cache that lives as long as the window, and at most one render per page is in flight.
     * While a page is missing the label carries a status suffix.
     */
    private static void showPagedPreviewStage(
            Path localFile,
            Path pdfFile,
            int totalPages,
            boolean darkMode,
            String preferredName,
            AttachmentDownloadReportContext reportContext,
            String previewWatermarkText,
            String downloadWatermarkText,
            String pdfPassword,
            Window ownerWindow) {
        if (pdfFile == null || totalPages <= 0) {
            return;
        }
        final Window effectiveOwner = resolveEffectivePreviewOwner(ownerWindow);
        final javafx.geometry.Rectangle2D screenBounds = resolvePreviewScreenBounds(effectiveOwner);
        final double screenW = screenBounds.getWidth();
        final double screenH = screenBounds.getHeight();

        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(true);
        Pane contentWatermarkLayer = createContentWatermarkLayer(previewWatermarkText, darkMode, imageView);
        Group zoomGroup = contentWatermarkLayer == null
                ? new Group(imageView)
                : new Group(imageView, contentWatermarkLayer);
        StackPane viewerLayer = new StackPane(zoomGroup);
        viewerLayer.setAlignment(Pos.TOP_CENTER);
        viewerLayer.setStyle("-fx-background-color: transparent;");

        int[] pageIndex = {0};
        java.util.Map<Integer, Image> pageCache = new java.util.concurrent.ConcurrentHashMap<>();
        java.util.Set<Integer> loadingPages = java.util.concurrent.ConcurrentHashMap.newKeySet();
        Button[] prevBtnRef = new Button[1];
        Button[] nextBtnRef = new Button[1];

        Label pageLabel = new Label();
        pageLabel.setStyle(darkMode
                ? "-fx-text-fill: #F5F7FA; -fx-font-size: 13px; -fx-font-weight: bold;"
                : "-fx-text-fill: #111111; -fx-font-size: 13px; -fx-font-weight: bold;");

        // When the page is not ready the image is cleared and a loading suffix is shown. Zoom is
        // left alone until the page arrives, so a rendered page always starts from a reset view.
        Runnable refreshPage = () -> {
            Image pageImage = pageCache.get(pageIndex[0]);
            if (pageImage != null) {
                imageView.setImage(pageImage);
                double fitScale = Math.min(1.0, screenW * 0.90 / pageImage.getWidth());
                imageView.setFitWidth(pageImage.getWidth() * fitScale);
                imageView.setFitHeight(pageImage.getHeight() * fitScale);
                double viewportHeight = viewerLayer.getHeight() > 0 ? viewerLayer.getHeight() : screenH;
                applyPageDefaultAlignment(viewerLayer, imageView.getFitHeight(), viewportHeight);
                pageLabel.setText((pageIndex[0] + 1) + " / " + totalPages);
            } else {
                imageView.setImage(null);
                pageLabel.setText((pageIndex[0] + 1) + " / " + totalPages + "  (\u8f09\u5165\u4e2d...)");
            }
            if (prevBtnRef[0] != null) {
                prevBtnRef[0].setDisable(pageIndex[0] <= 0);
            }
            if (nextBtnRef[0] != null) {
                nextBtnRef[0].setDisable(pageIndex[0] >= totalPages - 1);
            }
            if (pageImage != null) {
                resetManualZoom(zoomGroup);
            }
        };

        // Skips indices that are out of range, already cached or already rendering, so prefetching
        // past either end is harmless.
        java.util.function.Consumer<Integer> loadPageAsync = index -> {
            if (index < 0 || index >= totalPages || pageCache.containsKey(index) || loadingPages.contains(index)) {
                return;
            }
            loadingPages.add(index);
            Task<Image> pageTask = new Task<>() {
                @Override
                protected Image call() {
                    return renderPdfPage(pdfFile, index, pdfPassword);
                }
            };
            // A null render is not cached, so returning to the page tries again. Only the page on
            // screen gets the failure suffix in its label.
            pageTask.setOnSucceeded(event -> {
                Image image = pageTask.getValue();
                loadingPages.remove(index);
                if (image != null) {
                    pageCache.put(index, image);
                    if (pageIndex[0] == index) {
                        refreshPage.run();
                    }
                } else if (pageIndex[0] == index) {
                    pageLabel.setText((pageIndex[0] + 1) + " / " + totalPages + "  (\u8f09\u5165\u5931\u6557)");
                }
            });
            pageTask.setOnFailed(event -> {
                loadingPages.remove(index);
                if (pageIndex[0] == index) {
                    pageLabel.setText((pageIndex[0] + 1) + " / " + totalPages + "  (\u8f09\u5165\u5931\u6557)");
                }
            });
            Thread pageThread = new Thread(pageTask, "local-doc-preview-page-" + index);
            pageThread.setDaemon(true);
            pageThread.start();
        };

        Button prevBtn = createToolButton("◀", darkMode, i18nPreview("preview.toolbar.previousPage", "Previous Page"));
        prevBtnRef[0] = prevBtn;
        prevBtn.setDisable(true);
        // Going back renders the new current page and the one before it; going forward renders the
        // current page and the one after. Prefetch follows the direction of travel.
        java.lang.Runnable goPrevPage = () -> {
            if (pageIndex[0] <= 0) {
                return;
            }
            pageIndex[0]--;
            refreshPage.run();
            loadPageAsync.accept(pageIndex[0]);
            loadPageAsync.accept(pageIndex[0] - 1);
        };
        prevBtn.setOnAction(e -> goPrevPage.run());

        Button nextBtn = createToolButton("▶", darkMode, i18nPreview("preview.toolbar.nextPage", "Next Page"));
        nextBtnRef[0] = nextBtn;
        nextBtn.setDisable(totalPages <= 1);
        java.lang.Runnable goNextPage = () -> {
            if (pageIndex[0] >= totalPages - 1) {
                return;
            }
            pageIndex[0]++;
            refreshPage.run();
            loadPageAsync.accept(pageIndex[0]);
            loadPageAsync.accept(pageIndex[0] + 1);
        };
        nextBtn.setOnAction(e -> goNextPage.run());

        Button zoomInBtn = createToolButton("+", darkMode, i18nPreview("preview.toolbar.zoomIn", "Zoom In"));
        zoomInBtn.setOnAction(e -> applyManualZoom(zoomGroup, 1.2, -1, -1, viewerLayer.getWidth(), viewerLayer.getHeight()));

        Button zoomOutBtn = createToolButton("-", darkMode, i18nPreview("preview.toolbar.zoomOut", "Zoom Out"));
        zoomOutBtn.setOnAction(e -> applyManualZoom(zoomGroup, 0.8, -1, -1, viewerLayer.getWidth(), viewerLayer.getHeight()));

        Button resetBtn = createToolButton("↺", darkMode, i18nPreview("preview.toolbar.resetZoom", "Reset Zoom"));
        resetBtn.setOnAction(e -> resetManualZoom(zoomGroup));

        Button downloadBtn = createOverlayIconButton(i18nPreview("download.action", "Download"), createDownloadGraphic(darkMode), darkMode);
        DownloadShareControl.applyDownloadVisibility(downloadBtn, "preview_local_document_download_button");
        downloadBtn.setOnAction(e -> {
            if (!DownloadShareControl.enforceDownloadAllowed("preview_local_document_download")) {
                return;
            }
            // Downloads from the local file's URI. The name defaults to the file name, and the
            // watermark text and PDF password are passed along.
            AttachmentDownloadHelper.downloadToDefaultDirectory(
                    localFile.toUri().toString(),
                    preferredName == null || preferredName.isBlank() ? localFile.getFileName().toString() : preferredName,
                    reportContext,
                    downloadBtn.getScene().getWindow(),
                    downloadWatermarkText,
                    pdfPassword);
        });

        Button closeBtn = createOverlayCloseButton(darkMode);
        closeBtn.setOnAction(e -> ((Stage) closeBtn.getScene().getWindow()).close());

        HBox actionBox = new HBox(10, prevBtn, nextBtn, pageLabel, zoomOutBtn, zoomInBtn, resetBtn, downloadBtn, closeBtn);
        actionBox.setAlignment(Pos.CENTER_RIGHT);
        actionBox.setPadding(new Insets(16));
        actionBox.setPickOnBounds(false);

        Pane watermarkLayer = contentWatermarkLayer == null ? createWatermarkLayer(previewWatermarkText, darkMode) : null;
        AnchorPane root = watermarkLayer == null
                ? new AnchorPane(viewerLayer, actionBox)
                : new AnchorPane(viewerLayer, watermarkLayer, actionBox);
        AnchorPane.setTopAnchor(viewerLayer, 0.0);
        AnchorPane.setBottomAnchor(viewerLayer, 0.0);
        AnchorPane.setLeftAnchor(viewerLayer, 0.0);
        AnchorPane.setRightAnchor(viewerLayer, 0.0);
        if (watermarkLayer != null) {
            AnchorPane.setTopAnchor(watermarkLayer, 0.0);
            AnchorPane.setBottomAnchor(watermarkLayer, 0.0);
            AnchorPane.setLeftAnchor(watermarkLayer, 0.0);
            AnchorPane.setRightAnchor(watermarkLayer, 0.0);
        }
        AnchorPane.setTopAnchor(actionBox, 8.0);
        AnchorPane.setRightAnchor(actionBox, 20.0);
        applyOverlayLayerOrder(viewerLayer, watermarkLayer, actionBox);

        String bgStyle = darkMode
                ? "-fx-background-color: rgba(0,0,0,0.88);"
                : "-fx-background-color: rgba(255,255,255,0.95);";
        root.setStyle(bgStyle);

        Stage stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        initPreviewStageModality(stage, effectiveOwner);
        stage.setX(screenBounds.getMinX());
        stage.setY(screenBounds.getMinY());
        stage.setWidth(screenW);
        stage.setHeight(screenH);

        Scene scene = new Scene(root);
        scene.setFill(null);
        scene.getStylesheets().add(FileAddWatermark.class.getResource("/util/scrollbar-light.css").toExternalForm());
        setupManualPanAndZoom(viewerLayer, zoomGroup, imageView, false);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                stage.close();
            } else if (isBrowserZoomInShortcut(e)) {
                applyManualZoom(zoomGroup, 1.2, -1, -1, root.getWidth(), root.getHeight());
                e.consume();
            } else if (isBrowserZoomOutShortcut(e)) {
                applyManualZoom(zoomGroup, 0.8, -1, -1, root.getWidth(), root.getHeight());
                e.consume();
            } else if (isBrowserZoomResetShortcut(e)) {
                resetManualZoom(zoomGroup);
                e.consume();
            } else if (e.getCode() == KeyCode.LEFT) {
                goPrevPage.run();
            } else if (e.getCode() == KeyCode.RIGHT) {
                goNextPage.run();
            }
        });
        // Clicking the empty backdrop, which targets the viewer layer itself, closes the window,
        // as in the single-image viewer.
        root.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getTarget() == viewerLayer) {
                stage.close();
            }
        });

        // The first refresh shows page 1 as loading, then pages 0 and 1 start rendering, so the
        // second page is usually ready before the first step forward.
        refreshPage.run();
        loadPageAsync.accept(0);
        loadPageAsync.accept(1);
        stage.setScene(scene);
        stage.show();
        stage.toFront();
    }

    /**
     * Returns an empty string when no password is needed: the file is missing, is not a .pdf, or
     * opens without one. Otherwise it returns whatever the prompt yields, which is null when the
     * user cancels.
     */
    private static String resolvePdfPreviewPasswordIfNeeded(Path pdfFile) {
        if (pdfFile == null || !Files.exists(pdfFile)) {
            return "";
        }
        String fileName = pdfFile.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!fileName.endsWith(".pdf")) {
            return "";
        }
        if (!isPdfPasswordProtected(pdfFile)) {
            return "";
        }
        return promptPreviewPassword();
    }

    /**
     * Tries to open the PDF without a password and treats InvalidPasswordException as protected.
     * Other exceptions whose message mentions "password" also count as protected. Any other
     * failure is logged and treated as unprotected, leaving the page count to report the problem.
     */
    private static boolean isPdfPasswordProtected(Path pdfFile) {
        try (PDDocument ignored = Loader.loadPDF(pdfFile.toFile())) {
            return false;
        } catch (InvalidPasswordException ex) {
            return true;
        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message != null && message.toLowerCase(Locale.ROOT).contains("password")) {
                logger.info("PDF password check inferred protected by message file={} message={}", pdfFile, message);
                return true;
            }
            logger.warn("PDF password check failed file={}", pdfFile, ex);
            return false;
        }
    }

    /**
     * An empty or null password uses the no-password loader, so "" means unprotected throughout
     * this code.
     */
    private static PDDocument loadPdfDocument(Path pdfFile, String password) throws IOException {
        if (password != null && !password.isEmpty()) {
            return Loader.loadPDF(pdfFile.toFile(), password);
        }
        return Loader.loadPDF(pdfFile.toFile());
    }

    /**
     * Centres pages shorter than the viewport and top-aligns taller ones. Example: an 800 px page
     * in a 1040 px viewport is centred; a 1754 px page is top-aligned.
     */
    private static void applyPageDefaultAlignment(StackPane viewerLayer, double renderedPageHeight, double viewportHeight) {
        if (renderedPageHeight > 0 && viewportHeight > 0 && renderedPageHeight < viewportHeight) {
            viewerLayer.setAlignment(Pos.CENTER);
        } else {
            viewerLayer.setAlignment(Pos.TOP_CENTER);
        }
    }

    /**
     * Owner fallback chain: the preferred window if showing, then a showing focused window, then
     * the global stage if showing, then any showing window. With none, it returns null and the
     * preview opens without owner or modality.
     */
    private static javafx.stage.Window resolveEffectivePreviewOwner(javafx.stage.Window preferredOwner) {
        if (preferredOwner != null && preferredOwner.isShowing()) {
            return preferredOwner;
        }
        for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
            if (window != null && window.isShowing() && window.isFocused()) {
                return window;
            }
        }
        javafx.stage.Stage globalStage = BelieveManager.getSessionManager().getStageGlobal();
        if (globalStage != null && globalStage.isShowing()) {
            return globalStage;
        }
        for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
            if (window != null && window.isShowing()) {
                return window;
            }
        }
        return null;
    }

    /**
     * Falls back to the primary screen's visual bounds when no screen can be found.
     */
    private static Rectangle2D resolvePreviewScreenBounds(Window ownerWindow) {
        Screen screen = resolvePreviewScreen(ownerWindow);
        return screen == null ? Screen.getPrimary().getVisualBounds() : screen.getVisualBounds();
    }

    /**
     * Picks the screen under the owner's centre point, with width and height floored at 1 so a
     * zero-size window still gives a point. Without an owner or a match, it takes the first screen
     * in the list.
     */
    private static Screen resolvePreviewScreen(Window ownerWindow) {
        if (ownerWindow != null) {
            double centerX = ownerWindow.getX() + Math.max(ownerWindow.getWidth(), 1.0) / 2.0;
            double centerY = ownerWindow.getY() + Math.max(ownerWindow.getHeight(), 1.0) / 2.0;
            List<Screen> screens = Screen.getScreensForRectangle(centerX, centerY, 1.0, 1.0);
            if (!screens.isEmpty()) {
                return screens.get(0);
            }
        }
        List<Screen> screens = Screen.getScreens();
        return screens.isEmpty() ? null : screens.get(0);
    }

    /**
     * Returns the first entry of the preview array as the raw path string, without the base-URL
     * prefix and without checking that it is an image. A null or empty array gives null.
     */
    public static String getfirstImageUrl(String fileUrl, boolean darkMode){
        //每次呼叫都會重新下達相同 API Call
        JsonArray images = BelieveAPI.fileAddWatermark(fileUrl,  "");
        if(images !=null && !images.isEmpty()) {//直接開啟會是list，目前只開啟第一個做為返回
            return images.get(0).getAsString();
		}
        return null;
    }

    /**
     * Layout values for one tiling pass: font size in pixels, gaps between tile anchors, and
     * rotation in degrees, which the producer always sets to -32.
     */
    record WatermarkLayoutMetrics(double fontSize, double colGap, double rowGap, double rotateDeg) {
    }
}
