/*
 * Opens a modal window that shows a text-like file read-only, optionally covered by a tiled
 * watermark. open moves the call onto the JavaFX thread, where openOnFxThread builds the window
 * and shows it with a loading placeholder. A daemon thread then runs readPreview, which reads at
 * most MAX_PREVIEW_BYTES and decodes them through decode, and posts the text and a status line
 * back with Platform.runLater. The watermark layer re-tiles itself whenever its size changes.
 * isSupportedTextFile lets callers decide by file suffix whether this preview applies.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standalone JavaFX preview window for text-like file attachments.
 */
public final class TextPreviewStage {

    private static final Logger logger = LoggerFactory.getLogger(TextPreviewStage.class);
    /**
     * 5 MiB, which is 5,242,880 bytes. Longer files are shown cut to this length, with a
     * truncation note in the status line.
     */
    private static final int MAX_PREVIEW_BYTES = 5 * 1024 * 1024;
    /**
     * Spacing in pixels between watermark copies, both across and down. Every second row is
     * shifted right by half of it.
     */
    private static final int WATERMARK_STEP = 340;

    private TextPreviewStage() {
    }

    /**
     * Case-insensitive suffix test using Locale.ROOT, so "Notes.TXT" matches ".txt" whatever the
     * default locale. A null path, or one with no file-name part such as a filesystem root,
     * returns false. The file's content is not inspected.
     */
    public static boolean isSupportedTextFile(Path file) {
        if (file == null || file.getFileName() == null) {
            return false;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".txt")
                || name.endsWith(".txx")
                || name.endsWith(".log")
                || name.endsWith(".csv")
                || name.endsWith(".md")
                || name.endsWith(".json")
                || name.endsWith(".xml")
                || name.endsWith(".properties")
                || name.endsWith(".ini")
                || name.endsWith(".conf")
                || name.endsWith(".yaml")
                || name.endsWith(".yml");
    }

    /**
     * Can be called from any thread. On the JavaFX thread the window opens synchronously;
     * otherwise opening is queued with Platform.runLater and this method returns at once.
     */
    public static void open(Path file, boolean darkMode, String preferredName, Window ownerWindow) {
        Runnable action = () -> openOnFxThread(file, darkMode, preferredName, ownerWindow);
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    private static void openOnFxThread(Path file, boolean darkMode, String preferredName, Window ownerWindow) {
        // For a null or missing file, a notification is shown on the session's global stage
        // instead of the preview window.
        if (file == null || !Files.exists(file)) {
            PromptBox.showNotification(
                    BelieveManager.getSessionManager().getStageGlobal(),
                    i18n("message.chatroom.promptBox.sendMsgTitle", "Tip"),
                    i18n("text.preview.openFailed", "Text preview failed to open."),
                    true,
                    320,
                    80
            );
            return;
        }

        // This placeholder stays visible until the background read posts its result.
        TextArea textArea = new TextArea(i18n("progress.Loading", "Please wait..."));
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.getStyleClass().add("text-preview-area");
        // The colors are chosen from darkMode once, when the window is built; nothing here
        // restyles the window later.
        textArea.setStyle(""
                + "-fx-font-family: \"Consolas\", \"Menlo\", \"Monaco\", \"DejaVu Sans Mono\", monospace;"
                + "-fx-font-size: 13px;"
                + "-fx-control-inner-background: " + (darkMode ? "#202124" : "#ffffff") + ";"
                + "-fx-text-fill: " + (darkMode ? "#e8eaed" : "#202124") + ";"
                + "-fx-highlight-fill: " + (darkMode ? "#3f5f8f" : "#cfe3ff") + ";"
                + "-fx-highlight-text-fill: " + (darkMode ? "#ffffff" : "#111827") + ";");
        FontManager.lockFontOverride(textArea);

        Label statusLabel = new Label("");
        statusLabel.setMaxWidth(560);
        statusLabel.setWrapText(true);
        statusLabel.setStyle("-fx-text-fill: " + (darkMode ? "#bdc1c6" : "#5f6368") + "; -fx-font-size: 12px;");

        CheckBox wrapToggle = new CheckBox(i18n("text.preview.wrap", "Wrap"));
        wrapToggle.setSelected(true);
        wrapToggle.setStyle("-fx-text-fill: " + (darkMode ? "#e8eaed" : "#202124") + ";");
        wrapToggle.setOnAction(event -> textArea.setWrapText(wrapToggle.isSelected()));

        Button copyButton = new Button(i18n("copy", "Copy"));
        copyButton.setOnAction(event -> {
            ClipboardContent content = new ClipboardContent();
            // Copies the whole text, not just the selection. Before loading finishes this is the
            // placeholder, and after a failed read it is empty.
            content.putString(textArea.getText());
            Clipboard.getSystemClipboard().setContent(content);
            statusLabel.setText(i18n("copied", "Copied"));
        });

        Button closeButton = new Button(i18n("main.profile.btnClose", "Close"));
        // The cast holds because the button's scene is the one set on the Stage created below.
        closeButton.setOnAction(event -> ((Stage) closeButton.getScene().getWindow()).close());

        HBox toolbar = new HBox(10, wrapToggle, copyButton, closeButton);
        toolbar.setAlignment(Pos.CENTER_RIGHT);
        toolbar.setPadding(new Insets(12, 16, 12, 16));

        // The watermark layer is added after the text area, so it is drawn on top of it.
        StackPane previewStack = new StackPane(textArea);
        Pane watermarkLayer = createWatermarkLayer(FileAddWatermark.resolveDefaultWatermarkText());
        if (watermarkLayer != null) {
            previewStack.getChildren().add(watermarkLayer);
        }

        BorderPane root = new BorderPane();
        root.setCenter(previewStack);
        Region spacer = new Region();
        // The growing spacer pushes the toolbar to the right edge and keeps the status label on
        // the left.
        HBox bottomBar = new HBox(12, statusLabel, spacer, toolbar);
        HBox.setHgrow(spacer, Priority.ALWAYS);
        root.setBottom(bottomBar);
        BorderPane.setAlignment(statusLabel, Pos.CENTER_LEFT);
        BorderPane.setMargin(statusLabel, new Insets(12, 0, 12, 16));
        root.setStyle("-fx-background-color: " + (darkMode ? "#161719" : "#f7f8fa") + ";");
        FontManager.applyLanguageFontToNode(root, "");
        FontManager.lockFontOverride(textArea);

        Stage stage = new Stage();
        // APPLICATION_MODAL blocks input to the application's other windows until this one closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        if (ownerWindow != null) {
            stage.initOwner(ownerWindow);
        }
        stage.setTitle(resolveTitle(file, preferredName));
        Scene scene = new Scene(root, 880, 640);
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });
        stage.setScene(scene);
        // Showing the window before reading lets it appear immediately with the placeholder while
        // a large file loads.
        stage.show();

        // The file is read off the JavaFX thread so the UI stays responsive, and every UI change
        // goes back through Platform.runLater. The daemon flag means this thread does not keep the
        // JVM running if the application exits mid-read.
        Thread worker = new Thread(() -> {
            try {
                TextPreviewContent content = readPreview(file);
                Platform.runLater(() -> {
                    textArea.setText(content.text());
                    textArea.positionCaret(0);
                    statusLabel.setText(content.status());
                });
            } catch (Exception ex) {
                // Any failure, including an I/O error, is logged with the path and leaves an empty
                // text area with the failure message in the status line.
                logger.warn("[TEXT_PREVIEW] failed file={}", file, ex);
                Platform.runLater(() -> {
                    textArea.clear();
                    statusLabel.setText(i18n("text.preview.openFailed", "Text preview failed to open."));
                });
            }
        }, "text-preview-reader");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Returns null for a null or blank watermark text, so no layer is added. The layer ignores the
     * mouse, so selection and scrolling reach the text area beneath. It is redrawn on every width
     * or height change, and once more through runLater because its size is still zero when it is
     * created.
     */
    private static Pane createWatermarkLayer(String watermarkText) {
        String normalized = StringUtils.trimToEmpty(watermarkText);
        if (normalized.isBlank()) {
            return null;
        }

        Pane layer = new Pane();
        layer.setMouseTransparent(true);
        layer.setPickOnBounds(false);

        Runnable refresh = () -> relayoutWatermark(layer, normalized);
        layer.widthProperty().addListener((obs, oldVal, newVal) -> refresh.run());
        layer.heightProperty().addListener((obs, oldVal, newVal) -> refresh.run());
        Platform.runLater(refresh);
        return layer;
    }

    /**
     * Tiles copies of the text over x from -width to 2*width and y from -height to 2*height,
     * extending past every edge of the layer. Earlier copies are cleared first, so resizing does
     * not stack them. For a layer 880 wide and 600 high, x takes 8 values and y takes 6, giving 48
     * Text nodes.
     */
    private static void relayoutWatermark(Pane layer, String watermarkText) {
        double width = layer.getWidth();
        double height = layer.getHeight();
        // Before the first layout the size is zero. Returning here skips drawing, and the size
        // listeners call back once the layer has real dimensions.
        if (width <= 0 || height <= 0) {
            return;
        }

        layer.getChildren().clear();
        DropShadow shadow = new DropShadow();
        shadow.setRadius(2.0);
        shadow.setOffsetY(1.0);
        shadow.setColor(Color.rgb(0, 0, 0, 0.70));

        for (double y = -height; y < height * 2; y += WATERMARK_STEP) {
            // Row parity comes from (y + height) / WATERMARK_STEP. The first row gives 0, so its
            // offset is 0; the second gives 1, so its offset is 170. Alternating rows are
            // staggered this way.
            double rowOffset = (Math.floor((y + height) / WATERMARK_STEP) % 2 == 0) ? 0 : WATERMARK_STEP / 2.0;
            for (double x = -width; x < width * 2; x += WATERMARK_STEP) {
                Text watermark = new Text(watermarkText);
                // Unmanaged, so the Pane neither lays out nor resizes the text, and the explicit X
                // and Y values stay as set.
                watermark.setManaged(false);
                watermark.setX(x + rowOffset);
                watermark.setY(y);
                watermark.setRotate(-24);
                watermark.setFill(Color.rgb(255, 255, 255, 0.62));
                watermark.setStroke(Color.rgb(0, 0, 0, 0.45));
                watermark.setStrokeWidth(0.7);
                watermark.setEffect(shadow);
                watermark.setStyle(""
                        + "-fx-font-size: 17px;"
                        + " -fx-font-weight: " + FontWeight.EXTRA_BOLD.getWeight() + ";");
                layer.getChildren().add(watermark);
            }
        }
    }

    /**
     * A trimmed preferredName wins when it is non-blank. Otherwise the file name is used, or "Text
     * Preview" when there is no file name. For example, "  report.csv " gives "report.csv".
     */
    private static String resolveTitle(Path file, String preferredName) {
        String displayName = StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(preferredName),
                file != null && file.getFileName() != null ? file.getFileName().toString() : "Text Preview"
        );
        return displayName;
    }

    private static TextPreviewContent readPreview(Path file) throws IOException {
        byte[] bytes;
        boolean truncated;
        try (InputStream in = Files.newInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Reads in 8 KiB chunks. A 6 MB file stops after 5,242,881 bytes, is marked truncated
            // and is decoded from its first 5,242,880 bytes. A file of exactly 5,242,880 bytes is
            // not truncated.
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            // Read one byte past the limit so truncation can be detected
            while ((read = in.read(buffer)) >= 0) {
                int remaining = MAX_PREVIEW_BYTES + 1 - total;
                if (remaining <= 0) {
                    break;
                }
                int accepted = Math.min(read, remaining);
                out.write(buffer, 0, accepted);
                total += accepted;
                // Stops as soon as the extra byte is held, so the rest of a large file is never
                // read.
                if (total > MAX_PREVIEW_BYTES) {
                    break;
                }
            }
            byte[] raw = out.toByteArray();
            truncated = raw.length > MAX_PREVIEW_BYTES;
            bytes = truncated ? Arrays.copyOf(raw, MAX_PREVIEW_BYTES) : raw;
        }

        DecodedText decoded = decode(bytes);
        // The status is the charset's display name, for example "UTF-8", with the truncation note
        // appended after " - ".
        String status = decoded.charset().displayName();
        if (truncated) {
            status += " - " + i18n("text.preview.truncated", "Preview is truncated because the file is too large.");
        }
        return new TextPreviewContent(decoded.text(), status);
    }

    /**
     * Byte order marks are checked first and stripped from the text: EF BB BF means UTF-8, FF FE
     * means UTF-16LE and FE FF means UTF-16BE. Without a mark, strict UTF-8 is tried. An empty
     * array passes that check and yields "" labelled UTF-8.
     */
    private static DecodedText decode(byte[] bytes) {
        if (bytes.length >= 3
                && (bytes[0] & 0xFF) == 0xEF
                && (bytes[1] & 0xFF) == 0xBB
                && (bytes[2] & 0xFF) == 0xBF) {
            return new DecodedText(new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        }
        if (bytes.length >= 2
                && (bytes[0] & 0xFF) == 0xFF
                && (bytes[1] & 0xFF) == 0xFE) {
            return new DecodedText(new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE), StandardCharsets.UTF_16LE);
        }
        if (bytes.length >= 2
                && (bytes[0] & 0xFF) == 0xFE
                && (bytes[1] & 0xFF) == 0xFF) {
            return new DecodedText(new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE), StandardCharsets.UTF_16BE);
        }

        try {
            return new DecodedText(decodeStrict(bytes, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        } catch (CharacterCodingException ex) {
            // If the bytes are not valid UTF-8, they are decoded with the platform default
            // charset. This decoding is lenient and does not throw, and the status line then names
            // that charset.
            Charset fallback = Charset.defaultCharset();
            return new DecodedText(new String(bytes, fallback), fallback);
        }
    }

    /**
     * REPORT makes the decoder throw CharacterCodingException on malformed or unmappable input
     * instead of substituting replacement characters. That exception is what lets decode detect
     * non-UTF-8 files.
     */
    private static String decodeStrict(byte[] bytes, Charset charset) throws CharacterCodingException {
        return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }

    /**
     * Returns the fallback when the lookup yields null or blank text, or when it throws for any
     * reason.
     */
    private static String i18n(String key, String fallback) {
        try {
            String value = BelieveManager.getI18nUtil().get(key);
            return StringUtils.defaultIfBlank(value, fallback);
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Pairs the decoded text with the charset actually used, which becomes the status label.
     */
    private record DecodedText(String text, Charset charset) {
    }

    /**
     * Carries the text and the status together from the reader thread to the JavaFX thread.
     */
    private record TextPreviewContent(String text, String status) {
    }
}
