package com.zentaria.f914.messages;

import com.zentaria.f914.util.EmojiRenderUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.fxmisc.richtext.GenericStyledArea;
import org.fxmisc.richtext.TextExt;
import org.fxmisc.richtext.model.ReadOnlyStyledDocumentBuilder;
import org.fxmisc.richtext.model.StyledSegment;
import org.fxmisc.richtext.model.TextOps;

class EmojiAwareRichTextArea
        extends GenericStyledArea<Collection<String>, EmojiAwareRichTextArea.Segment, Collection<String>> {
    private static final Collection<String> EMPTY_STYLE = Collections.emptyList();
    private static final TextOps<Segment, Collection<String>> SEGMENT_OPS = new EmojiSegmentOps();
    /**
     * Rendered emoji are 15 percent larger than the configured size; with the default 16 px they
     * are drawn at 18.4 px.
     */
    private static final double EMOJI_SCALE = 1.15;
    private static final double DEFAULT_EMOJI_SIZE_PX = 16.0;

    private final double emojiSizePx;
    /**
     * When true, emoji image nodes are made mouse transparent.
     */
    private final boolean composerEditing;

    public EmojiAwareRichTextArea() {
        this(DEFAULT_EMOJI_SIZE_PX);
    }

    EmojiAwareRichTextArea(double emojiSizePx) {
        this(emojiSizePx, false);
    }

    EmojiAwareRichTextArea(double emojiSizePx, boolean composerEditing) {
        super(
                EMPTY_STYLE,
                EmojiAwareRichTextArea::applyParagraphStyle,
                EMPTY_STYLE,
                SEGMENT_OPS,
                styledSegment -> createNode(styledSegment, emojiSizePx * EMOJI_SCALE, composerEditing)
        );
        this.emojiSizePx = emojiSizePx;
        this.composerEditing = composerEditing;
    }

    /**
     * Builds a styled document from plain text and replaces the range with it, so emoji in
     * inserted text get their per-char segments.
     */
    public void replaceText(int start, int end, String text) {
        ReadOnlyStyledDocumentBuilder<Collection<String>, Segment, Collection<String>> builder =
                new ReadOnlyStyledDocumentBuilder<>(SEGMENT_OPS, EMPTY_STYLE);
        // The -1 limit keeps trailing empty strings, so "a\n" yields two paragraphs, "a" and an
        // empty one, matching the number of newlines.
        String[] paragraphs = Objects.requireNonNullElse(text, "").split("\\n", -1);
        for (String paragraph : paragraphs) {
            List<StyledSegment<Segment, Collection<String>>> segments =
                    EmojiTextSegmentation.split(paragraph).stream()
                            .flatMap(grapheme -> toDocumentSegments(grapheme).stream())
                            .map(segment -> new StyledSegment<Segment, Collection<String>>(segment, EMPTY_STYLE))
                            .toList();
            // An empty line still becomes a paragraph, holding one empty plain segment.
            if (segments.isEmpty()) {
                builder.addParagraph(new Segment("", false), EMPTY_STYLE);
            } else {
                builder.addParagraph(segments);
            }
        }
        // Inserted text carries no style classes.
        replace(start, end, builder.build());
    }

    /**
     * Replaces the whole document, then marks each link range with the message-rich-link class.
     * Link offsets are char offsets into text, and they stay valid because an emoji takes one
     * document position per char.
     */
    void setDocumentText(String text, List<MessageTextLinkSpan> links) {
        String value = Objects.requireNonNullElse(text, "");
        replaceText(value);
        for (MessageTextLinkSpan link : links) {
            // setStyle gives the range this class as its only style.
            setStyle(link.start(), link.end(), List.of("message-rich-link"));
        }
    }

    double emojiSizePx() {
        return emojiSizePx;
    }

    private static void applyParagraphStyle(TextFlow paragraph, Collection<String> styleClasses) {
        paragraph.getStyleClass().addAll(styleClasses);
    }

    private static List<Segment> toDocumentSegments(EmojiTextSegmentation.Grapheme grapheme) {
        // A plain grapheme stays one segment; joinSeg may later merge it with neighbouring plain
        // segments.
        if (!grapheme.emoji()) {
            return List.of(new Segment(grapheme.text(), grapheme.emoji()));
        }
        // One segment per char keeps document offsets intact; only the first carries the rendered emoji.
        List<Segment> segments = new ArrayList<>(grapheme.text().length());
        for (int index = 0; index < grapheme.text().length(); index++) {
            segments.add(new Segment(grapheme.text().substring(index, index + 1), true, index == 0 ? grapheme.text() : ""));
        }
        return segments;
    }

    private static Node createNode(
            StyledSegment<Segment, Collection<String>> styledSegment,
            double emojiSizePx,
            boolean emojiMouseTransparent
    ) {
        Segment segment = styledSegment.getSegment();
        if (!segment.emoji()) {
            TextExt text = new TextExt(segment.text());
            text.setTextOrigin(VPos.TOP);
            text.getStyleClass().add("text");
            text.getStyleClass().addAll(styledSegment.getStyle());
            return text;
        }
        if (segment.emojiRenderText().isEmpty()) {
            // Continuation char of an emoji already drawn by its first segment.
            Region continuation = new Region();
            continuation.setMinSize(0, 0);
            continuation.setPrefSize(0, 0);
            continuation.setMaxSize(0, 0);
            // Zero-sized and mouse transparent, so it takes no room and catches no clicks.
            continuation.setMouseTransparent(true);
            return continuation;
        }

        // One ImageView is styled and returned, one Text has its text and font copied into a
        // TextExt, and any other result falls back to the raw emoji text.
        List<Node> nodes = EmojiRenderUtils.toEmojiNodes(segment.emojiRenderText(), emojiSizePx, "");
        if (nodes.size() == 1 && nodes.get(0) instanceof ImageView imageView) {
            imageView.getStyleClass().add("message-rich-emoji");
            imageView.setPreserveRatio(true);
            imageView.setFitHeight(emojiSizePx);
            imageView.setSmooth(true);
            imageView.setMouseTransparent(emojiMouseTransparent);
            // Nudges the image down by 6 percent of its size, at least 1 px; at 18.4 px that is
            // ceil(1.104) = 2 px.
            imageView.setTranslateY(Math.max(1.0, Math.ceil(emojiSizePx * 0.06)));
            return imageView;
        }
        if (nodes.size() == 1 && nodes.get(0) instanceof Text textNode) {
            // The copy gets the same top origin and style classes as plain text, plus the fallback
            // class.
            TextExt fallback = new TextExt(textNode.getText());
            fallback.setTextOrigin(VPos.TOP);
            fallback.getStyleClass().add("text");
            fallback.setFont(textNode.getFont());
            fallback.getStyleClass().addAll(styledSegment.getStyle());
            fallback.getStyleClass().add("message-rich-emoji-fallback");
            return fallback;
        }

        TextExt fallback = new TextExt(segment.emojiRenderText());
        fallback.setTextOrigin(VPos.TOP);
        fallback.getStyleClass().add("text");
        fallback.getStyleClass().addAll(styledSegment.getStyle());
        fallback.getStyleClass().add("message-rich-emoji-fallback");
        return fallback;
    }

    /**
     * text is the document content; emojiRenderText is what gets drawn, and it is empty for plain
     * text and for emoji continuation chars.
     */
    record Segment(String text, boolean emoji, String emojiRenderText) {
        Segment(String text, boolean emoji) {
            // An emoji segment built this way renders its own text.
            this(text, emoji, emoji ? text : "");
        }

        /**
         * Null parts become empty strings, so text() and emojiRenderText() never return null.
         */
        Segment {
            text = Objects.requireNonNullElse(text, "");
            emojiRenderText = Objects.requireNonNullElse(emojiRenderText, "");
        }
    }

    /**
     * Tells the area how to measure, cut and merge Segment values.
     */
    private static final class EmojiSegmentOps implements TextOps<Segment, Collection<String>> {
        @Override
        public Segment create(String text) {
            return new Segment(text, false);
        }

        @Override
        public int length(Segment segment) {
            return segment.text().length();
        }

        @Override
        public char charAt(Segment segment, int index) {
            return segment.text().charAt(index);
        }

        @Override
        public String getText(Segment segment) {
            return segment.text();
        }

        @Override
        public Segment subSequence(Segment segment, int start, int end) {
            // Returning the same instance for the full range keeps a first emoji segment's full
            // render text. A real cut goes through the two-arg constructor, which sets an emoji's
            // render text to the cut chars.
            if (start == 0 && end == segment.text().length()) {
                return segment;
            }
            return new Segment(segment.text().substring(start, end), segment.emoji());
        }

        @Override
        public Segment subSequence(Segment segment, int start) {
            return subSequence(segment, start, segment.text().length());
        }

        @Override
        public Optional<Segment> joinSeg(Segment left, Segment right) {
            // Only two plain segments merge; emoji segments never do, so each keeps its one-char
            // slot and its render text.
            if (left.emoji() == right.emoji() && !left.emoji()) {
                return Optional.of(new Segment(left.text() + right.text(), false));
            }
            return Optional.empty();
        }

        @Override
        public Optional<Collection<String>> joinStyle(Collection<String> left, Collection<String> right) {
            // Styles merge only when they are equal.
            return Objects.equals(left, right) ? Optional.of(left) : Optional.empty();
        }

        @Override
        public Segment createEmptySeg() {
            return new Segment("", false);
        }
    }
}
