/*
 * Turns a chat message render request into a read-only RichTextFX area on the JavaFX thread. It
 * parses the text into a document with link spans and builds either an emoji-sprite area or a
 * plain style-classed area. Width comes from a measured text probe, and the area stays hidden
 * until the first scene layout settles its height. Heights learned that way go into a per-renderer
 * LRU cache so a later render of identical content starts at that height. Mouse handlers open a
 * link only on a clean primary click and select whole emoji graphemes on double click, while the
 * returned Result exposes the node, plain text and grapheme-aligned selection until disposed.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.util.EmojiRenderUtils;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.WindowsVietnameseTextSupport;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.IndexRange;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.fxmisc.richtext.GenericStyledArea;
import org.fxmisc.richtext.StyleClassedTextArea;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RichTextFxChatMessageTextRenderer implements ChatMessageTextRenderer {
    private static final Logger logger = LoggerFactory.getLogger(RichTextFxChatMessageTextRenderer.class);
    /**
     * Renders taking this long or longer, in whole milliseconds, get a per-phase timing breakdown
     * logged.
     */
    private static final long SLOW_RENDER_THRESHOLD_MS = 100L;
    private static final int HEIGHT_CACHE_CAPACITY = 256;
    /**
     * Documents with more emoji graphemes than this fall back to the plain StyleClassedTextArea.
     */
    private static final int MAX_EMOJI_SPRITES_PER_DOCUMENT = 500;
    /**
     * Only this many graphemes are measured; longer text takes the full max width without
     * measuring.
     */
    private static final int MAX_WIDTH_MEASUREMENT_GRAPHEMES = 256;
    /**
     * Extra width added to the measured text: 32px for MESSAGE content, 4px for every other role.
     */
    private static final double MESSAGE_HORIZONTAL_ALLOWANCE_PX = 32.0;
    private static final double INLINE_HORIZONTAL_ALLOWANCE_PX = 4.0;
    private static final String MULTILINGUAL_MESSAGE_FONT_LANGUAGE = "vi";

    /**
     * The third constructor argument makes iteration order access-ordered, so every get refreshes
     * an entry and removeEldestEntry drops the least recently used one once a 257th key is added.
     * The map is not synchronized; it is touched only from render and scene listeners, both on the
     * FX thread.
     */
    private final Map<HeightCacheKey, Double> learnedPreferredHeights =
            new LinkedHashMap<>(HEIGHT_CACHE_CAPACITY, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<HeightCacheKey, Double> eldest) {
                    return size() > HEIGHT_CACHE_CAPACITY;
                }
            };

    @Override
    public RenderedChatMessageText render(MessageTextRenderRequest request) {
        Objects.requireNonNull(request, "request");
        // Node creation, layout probing and the scene listeners below all assume the FX thread, so
        // other callers fail fast.
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("Chat message text must be rendered on the JavaFX Application Thread");
        }
        long startedAtNs = System.nanoTime();

        MessageTextDocument document = MessageTextDocumentParser.parse(request.text());
        long parsedAtNs = System.nanoTime();
        GenericStyledArea<Collection<String>, ?, Collection<String>> area = createArea(document, request);
        long areaCreatedAtNs = System.nanoTime();

        // Hidden and click-through until the first scene layout has settled the height.
        area.setOpacity(0.0);
        area.setMouseTransparent(true);
        area.setEditable(false);
        area.setWrapText(true);
        area.setAutoHeight(true);
        area.setFocusTraversable(true);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum height follows the
        // preferred height set later.
        area.setMinHeight(Double.NEGATIVE_INFINITY);
        area.setMinWidth(0.0);
        long configuredAtNs = System.nanoTime();

        double preferredWidth = preferredWidth(document.text(), request);
        long widthMeasuredAtNs = System.nanoTime();
        area.setPrefWidth(preferredWidth);
        area.setMaxWidth(request.maxWidth());
        // Also USE_PREF_SIZE, so the area never grows taller than its preferred height either.
        area.setMaxHeight(Double.NEGATIVE_INFINITY);
        area.getStyleClass().addAll("message-rich-text", roleStyleClass(request.role()));
        if (request.self()) {
            area.getStyleClass().add("message-bubble-self");
        }
        String baseStyle = "-fx-font-size: " + request.fontSizePx() + "px;";
        // When this applies, the font is locked against FontManager overrides and the inline style
        // carries the multilingual font stack alongside the size.
        if (WindowsVietnameseTextSupport.shouldApply(document.text())) {
            area.getStyleClass().add("windows-vietnamese-text");
            FontManager.lockFontOverride(area);
            area.setStyle(FontManager.mergeFontStyle(
                    baseStyle, resolveMultilingualMessageFontFamily()));
        } else {
            area.setStyle(baseStyle);
        }
        area.setUserData(document.text());
        // The area class is part of the key because the sprite area and the plain area may lay out
        // the same text at different heights.
        HeightCacheKey heightCacheKey = new HeightCacheKey(
                document.text(), preferredWidth, request.fontSizePx(), request.role(), request.self(), area.getClass());
        // A cached height can only raise the preferred height, since updatePreferredHeight never
        // shrinks a positive value.
        Double learnedPreferredHeight = learnedPreferredHeights.get(heightCacheKey);
        if (learnedPreferredHeight != null) {
            updatePreferredHeight(area, learnedPreferredHeight);
        }

        installTextInteractions(area, document, request);
        stabilizePreferredHeightOnFirstScene(area, preferredWidth, heightCacheKey);
        long interactionsInstalledAtNs = System.nanoTime();
        Result result = new Result(area, document.text());
        // Lets other code find the selection provider from the node alone; Result.dispose removes
        // this entry again.
        area.getProperties().put("believe.messageTextSelectionProvider", result);
        long finishedAtNs = System.nanoTime();

        long totalMs = elapsedMs(startedAtNs, finishedAtNs);
        if (totalMs >= SLOW_RENDER_THRESHOLD_MS) {
            logger.info(
                    "[MESSAGE_RENDER_SLOW] textLength={} areaType={} parseMs={} createAreaMs={} configureMs={} "
                            + "widthMs={} interactionsMs={} finishMs={} totalMs={}",
                    document.text().length(),
                    area.getClass().getSimpleName(),
                    elapsedMs(startedAtNs, parsedAtNs),
                    elapsedMs(parsedAtNs, areaCreatedAtNs),
                    elapsedMs(areaCreatedAtNs, configuredAtNs),
                    elapsedMs(configuredAtNs, widthMeasuredAtNs),
                    elapsedMs(widthMeasuredAtNs, interactionsInstalledAtNs),
                    elapsedMs(interactionsInstalledAtNs, finishedAtNs),
                    totalMs);
        }
        return result;
    }

    /**
     * Integer division truncates, so 99.9ms of elapsed time reports as 99 and stays under the slow
     * threshold.
     */
    private static long elapsedMs(long startedAtNs, long finishedAtNs) {
        return (finishedAtNs - startedAtNs) / 1_000_000L;
    }

    private static GenericStyledArea<Collection<String>, ?, Collection<String>> createArea(
            MessageTextDocument document, MessageTextRenderRequest request) {
        // A missing os.name property becomes an empty string, which matches neither platform and
        // selects the plain area.
        if (shouldUseEmojiSprites(System.getProperty("os.name", ""), document.text())) {
            EmojiAwareRichTextArea area = new EmojiAwareRichTextArea(request.fontSizePx());
            area.setDocumentText(document.text(), document.links());
            return area;
        }
        StyleClassedTextArea area = new StyleClassedTextArea();
        area.replaceText(document.text());
        for (MessageTextLinkSpan link : document.links()) {
            area.setStyleClass(link.start(), link.end(), "message-rich-link");
        }
        return area;
    }

    /**
     * True only on an OS name containing "win" or "mac", with at least one emoji candidate and at
     * most 500 emoji graphemes. limit(501) stops counting early: text with 600 emoji stops at 501,
     * which exceeds 500 and yields false.
     */
    static boolean shouldUseEmojiSprites(String osName, String text) {
        String os = Objects.requireNonNullElse(osName, "").toLowerCase(Locale.ROOT);
        return (os.contains("win") || os.contains("mac"))
                && EmojiRenderUtils.containsEmojiCandidate(text)
                && EmojiTextSegmentation.split(text).stream()
                        .filter(EmojiTextSegmentation.Grapheme::emoji)
                        .limit(MAX_EMOJI_SPRITES_PER_DOCUMENT + 1L)
                        .count()
                        <= MAX_EMOJI_SPRITES_PER_DOCUMENT;
    }

    /**
     * Returns maxWidth for text longer than 256 graphemes. Otherwise it measures the text with the
     * request font size and adds the role allowance: a 180.4px MESSAGE probe gives ceil(212.4) =
     * 213, capped at maxWidth.
     */
    private static double preferredWidth(String text, MessageTextRenderRequest request) {
        LongMessagePreviewPolicy.Preview measurement = LongMessagePreviewPolicy.slice(
                text, MAX_WIDTH_MEASUREMENT_GRAPHEMES);
        if (measurement.truncated()) return request.maxWidth();
        // Empty text is measured as a single space so the probe still has a real width.
        Text widthProbe = new Text(measurement.text().isEmpty() ? " " : measurement.text());
        if (WindowsVietnameseTextSupport.shouldApply(measurement.text())) {
            widthProbe.setFont(
                    Font.font(
                            FontManager.getResolvedFontFamilyForLanguage(
                                    MULTILINGUAL_MESSAGE_FONT_LANGUAGE),
                            request.fontSizePx()));
        } else {
            widthProbe.setFont(Font.font(request.fontSizePx()));
        }
        double horizontalAllowance =
                request.role() == MessageTextRenderRequest.ContentRole.MESSAGE
                        ? MESSAGE_HORIZONTAL_ALLOWANCE_PX
                        : INLINE_HORIZONTAL_ALLOWANCE_PX;
        return Math.min(request.maxWidth(), Math.ceil(widthProbe.getLayoutBounds().getWidth() + horizontalAllowance));
    }

    /**
     * Falls back to the "en" stack when the multilingual stack is null or blank.
     */
    private static String resolveMultilingualMessageFontFamily() {
        String fontFamily = FontManager.getFontStackForLanguage(MULTILINGUAL_MESSAGE_FONT_LANGUAGE);
        if (fontFamily != null && !fontFamily.isBlank()) {
            return fontFamily;
        }
        return FontManager.getFontStackForLanguage("en");
    }

    private void stabilizePreferredHeightOnFirstScene(GenericStyledArea<Collection<String>, ?, Collection<String>> area,
                                                      double width, HeightCacheKey heightCacheKey) {
        // Each new content height estimate can only grow the preferred height and is then
        // recorded. A null estimate becomes 0, which syncPreferredHeightToContentEstimate ignores.
        area.totalHeightEstimateProperty().addListener((observable, oldHeight, newHeight) -> {
            syncPreferredHeightToContentEstimate(area, newHeight == null ? 0.0 : newHeight.doubleValue());
            rememberPreferredHeight(heightCacheKey, area.getPrefHeight());
        });
        // On the first non-null scene, CSS and layout are forced at the target width with a 1px
        // height so the area computes its height estimate. The reveal is deferred with runLater,
        // and the listener is removed only when the reveal succeeds, so a scene swap before then
        // retries on the next scene.
        area.sceneProperty().addListener(new ChangeListener<Scene>() {
            @Override
            public void changed(ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) {
                if (newScene == null) return;
                area.applyCss();
                area.resize(width, 1.0);
                area.layout();
                Platform.runLater(() -> {
                    if (revealAfterFirstSceneLayout(area, newScene, width, heightCacheKey)) {
                        area.sceneProperty().removeListener(this);
                    }
                });
            }
        });
    }

    private boolean revealAfterFirstSceneLayout(
            GenericStyledArea<Collection<String>, ?, Collection<String>> area,
            Scene expectedScene,
            double width,
            HeightCacheKey heightCacheKey) {
        // Returns false if the area left or changed scene before this deferred call ran; the
        // caller then keeps listening.
        if (area.getScene() != expectedScene) return false;
        area.applyCss();
        area.layout();
        double contentHeight = Objects.requireNonNullElse(area.totalHeightEstimateProperty().getValue(), 0.0);
        // Without a positive content estimate, the area's own computed preferred height at the
        // target width is used instead.
        if (contentHeight > 0) {
            syncPreferredHeightToContentEstimate(area, contentHeight);
        } else {
            updatePreferredHeight(area, area.prefHeight(width));
        }
        rememberPreferredHeight(heightCacheKey, area.getPrefHeight());
        area.setMouseTransparent(false);
        area.setOpacity(1.0);
        return true;
    }

    private void rememberPreferredHeight(HeightCacheKey key, double preferredHeight) {
        if (!Double.isFinite(preferredHeight) || preferredHeight <= 0) return;
        // merge with Math::max keeps the tallest height seen for a key, so cached heights never
        // shrink.
        learnedPreferredHeights.merge(key, preferredHeight, Math::max);
    }

    static void syncPreferredHeightToContentEstimate(
            GenericStyledArea<Collection<String>, ?, Collection<String>> area, double contentHeight) {
        if (!Double.isFinite(contentHeight) || contentHeight <= 0) return;
        // Insets are added and the sum rounded up: a 41.2px estimate with 4px top and bottom
        // insets gives ceil(49.2) = 50.
        double preferredHeight = Math.ceil(contentHeight + area.getInsets().getTop()
                + area.getInsets().getBottom());
        updatePreferredHeight(area, preferredHeight);
    }

    private static void updatePreferredHeight(
            GenericStyledArea<Collection<String>, ?, Collection<String>> area, double preferredHeight) {
        if (!Double.isFinite(preferredHeight) || preferredHeight <= 0) {
            return;
        }
        double currentPreferredHeight = area.getPrefHeight();
        // Heights only grow, and only by more than 0.5px: with a current value of 50, 50.4 is
        // ignored and 60 is applied. An unset or non-positive current value accepts any positive
        // height.
        if (currentPreferredHeight > 0 && preferredHeight <= currentPreferredHeight + 0.5) {
            return;
        }
        if (Math.abs(currentPreferredHeight - preferredHeight) > 0.5) {
            area.setPrefHeight(preferredHeight);
        }
    }

    /**
     * The offset is clamped into [0, length-1], so a caret at the very end still picks the last
     * grapheme. Returns an empty range for empty or null text and a one-char range if no grapheme
     * covers the offset.
     */
    static IndexRange graphemeRangeAt(String text, int offset) {
        String value = Objects.requireNonNullElse(text, "");
        if (value.isEmpty()) return new IndexRange(0, 0);
        int boundedOffset = Math.max(0, Math.min(offset, value.length() - 1));
        for (EmojiTextSegmentation.Grapheme grapheme : EmojiTextSegmentation.split(value)) {
            if (grapheme.start() <= boundedOffset && boundedOffset < grapheme.end()) {
                return new IndexRange(grapheme.start(), grapheme.end());
            }
        }
        return new IndexRange(boundedOffset, Math.min(value.length(), boundedOffset + 1));
    }

    /**
     * Spans are half-open [start, end); the first matching span wins, and null means no link at
     * the offset.
     */
    static MessageTextLinkSpan linkAt(List<MessageTextLinkSpan> links, int offset) {
        for (MessageTextLinkSpan link : links) {
            if (link.start() <= offset && offset < link.end()) {
                return link;
            }
        }
        return null;
    }

    private static void installTextInteractions(
            GenericStyledArea<Collection<String>, ?, Collection<String>> area,
            MessageTextDocument document,
            MessageTextRenderRequest request) {
        // Shared by the press and release handlers of this one area, carrying a link press through
        // to its release.
        AtomicReference<LinkGesture> linkGesture = new AtomicReference<>();
        area.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() != MouseButton.PRIMARY) {
                linkGesture.set(null);
                return;
            }
            int offset = hitOffset(area, event);
            // A double click never opens a link and selects only a grapheme that contains an emoji
            // candidate. The selection is deferred with runLater so it is applied after this press
            // has been handled.
            if (event.getClickCount() == 2) {
                linkGesture.set(null);
                IndexRange grapheme = graphemeRangeAt(document.text(), offset);
                String selectedGrapheme = document.text().substring(
                        grapheme.getStart(), grapheme.getEnd());
                if (EmojiRenderUtils.containsEmojiCandidate(selectedGrapheme)) {
                    Platform.runLater(() -> area.selectRange(grapheme.getStart(), grapheme.getEnd()));
                }
                return;
            }
            MessageTextLinkSpan link = linkAt(document.links(), offset);
            // A gesture is recorded only when the press lands on a link, along with the press
            // position and the selection at that moment.
            linkGesture.set(link == null
                    ? null
                    : LinkGesture.pressed(
                            link, event.getScreenX(), event.getScreenY(), area.getSelection()));
        });
        area.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            // getAndSet clears the gesture, so each press can open at most one link and a release
            // without a recorded press does nothing.
            LinkGesture gesture = linkGesture.getAndSet(null);
            if (gesture == null || event.getButton() != MouseButton.PRIMARY) {
                return;
            }
            MessageTextLinkSpan releasedLink = linkAt(document.links(), hitOffset(area, event));
            if (gesture.shouldOpen(releasedLink, event.getScreenX(), event.getScreenY(), area.getSelection())) {
                request.urlOpener().accept(gesture.link().url());
            }
        });
    }

    private static int hitOffset(GenericStyledArea<Collection<String>, ?, Collection<String>> area, MouseEvent event) {
        // The hit insertion index is clamped to [0, length] so it stays a valid offset into the
        // document text.
        return Math.max(0, Math.min(area.getLength(), area.hit(event.getX(), event.getY()).getInsertionIndex()));
    }

    private static String roleStyleClass(MessageTextRenderRequest.ContentRole role) {
        return switch (role) {
            case MESSAGE -> "message-rich-message";
            case REPLY_QUOTE -> "message-rich-reply-quote";
            case REPLY_BODY -> "message-rich-reply-body";
        };
    }

    /**
     * Record equality covers every field, and width is compared as an exact double, so any change
     * in measured width gives a new cache entry.
     */
    private record HeightCacheKey(
            String text,
            double width,
            double fontSize,
            MessageTextRenderRequest.ContentRole role,
            boolean self,
            Class<?> areaType) {
    }

    record LinkGesture(MessageTextLinkSpan link, double pressedScreenX, double pressedScreenY,
            IndexRange pressedSelection) {
        private static final double DRAG_THRESHOLD_PX = 4.0;

        static LinkGesture pressed(
                MessageTextLinkSpan link, double screenX, double screenY, IndexRange selection) {
            return new LinkGesture(Objects.requireNonNull(link, "link"), screenX, screenY,
                    Objects.requireNonNull(selection, "selection"));
        }

        boolean shouldOpen(
                MessageTextLinkSpan releasedLink,
                double screenX,
                double screenY,
                IndexRange releasedSelection) {
            // Opens only if the release lands on the same link with no selection and the pointer
            // moved at most 4px. A press at (100,100) released at (103,104) has moved 5px and is
            // treated as a drag.
            return link.equals(releasedLink)
                    && releasedSelection.getLength() == 0
                    && Math.hypot(screenX - pressedScreenX, screenY - pressedScreenY) <= DRAG_THRESHOLD_PX;
        }
    }

    /**
     * Links the rendered area to its plain text; selection reads go straight to the live area.
     */
    private static final class Result implements RenderedChatMessageText, MessageTextSelectionProvider {
        private final GenericStyledArea<Collection<String>, ?, Collection<String>> area;
        private final String plainText;
        private final AtomicBoolean disposed = new AtomicBoolean();

        private Result(GenericStyledArea<Collection<String>, ?, Collection<String>> area, String plainText) {
            this.area = area;
            this.plainText = plainText;
        }

        @Override
        public Node node() {
            return area;
        }

        @Override
        public String plainText() {
            return plainText;
        }

        @Override
        public String selectedText() {
            if (!hasSelection()) return "";
            // The raw selection offsets are widened through EmojiTextSegmentation's floor and ceil
            // boundary helpers before slicing the plain text.
            int start = EmojiTextSegmentation.floorBoundary(plainText, area.getSelection().getStart());
            int end = EmojiTextSegmentation.ceilBoundary(plainText, area.getSelection().getEnd());
            return plainText.substring(start, end);
        }

        @Override
        public boolean hasSelection() {
            return area.getSelection().getLength() > 0;
        }

        @Override
        public void dispose() {
            // compareAndSet makes the removal and area disposal run once, however many times
            // dispose is called.
            if (disposed.compareAndSet(false, true)) {
                area.getProperties().remove("believe.messageTextSelectionProvider");
                area.dispose();
            }
        }
    }
}
