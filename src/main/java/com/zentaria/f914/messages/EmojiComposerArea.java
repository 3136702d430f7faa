/*
 * Editable composer built on the emoji-aware area that keeps the caret, selections and edits on
 * grapheme boundaries, so a multi-char emoji is moved over, clicked, deleted or replaced as one
 * unit. Replacements, caret placement and mouse hits are snapped with EmojiTextSegmentation. A key
 * filter takes over the arrow keys (with or without Shift), backspace and delete when no other
 * modifier is held. A font property is mapped to an inline font-family and font-size style, and a
 * label serves as the placeholder.
 */
package com.zentaria.f914.messages;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Font;

import org.fxmisc.richtext.CharacterHit;
import org.fxmisc.richtext.NavigationActions;

public final class EmojiComposerArea extends EmojiAwareRichTextArea {
    private static final double DEFAULT_FONT_SIZE_PX = 16.0;

    private final Label prompt = new Label();
    private final ObjectProperty<Font> font = new SimpleObjectProperty<>(this, "font", Font.font(DEFAULT_FONT_SIZE_PX));

    public EmojiComposerArea() {
        // true makes emoji images mouse transparent; the emoji size matches the default font size.
        super(DEFAULT_FONT_SIZE_PX, true);
        setEditable(true);
        setWrapText(true);
        setAutoHeight(true);
        prompt.getStyleClass().add("placeholder");
        prompt.setMouseTransparent(true);
        setPlaceholder(prompt, Pos.TOP_LEFT);
        getStyleClass().addAll("input-area", "composer-input");
        // The listener handles later changes, and the direct call applies the initial value, which
        // a listener alone would not.
        font.addListener((observable, oldFont, newFont) -> applyFont(newFont));
        applyFont(font.get());
        // A filter runs before the area's own key handling, so consumed keys never reach it.
        addEventFilter(KeyEvent.KEY_PRESSED, event -> handleGraphemeEditingKey(event));
    }

    public void setText(String value) {
        replaceText(Objects.requireNonNullElse(value, ""));
    }

    /**
     * Widens the range outward to grapheme boundaries so no part of an emoji is left behind.
     * Example: in "a" followed by a two-char emoji at offsets 1 to 3, replacing 2..3 becomes 1..3,
     * and a pure insertion at 2 moves to 1, before the emoji.
     */
    @Override
    public void replaceText(int start, int end, String text) {
        String current = getText();
        int normalizedStart = EmojiTextSegmentation.floorBoundary(current, start);
        // For an insertion both ends use the floor, so the range stays empty.
        int normalizedEnd = start == end
                ? normalizedStart
                : EmojiTextSegmentation.ceilBoundary(current, end);
        super.replaceText(normalizedStart, normalizedEnd, Objects.requireNonNullElse(text, ""));
    }

    public void setPromptText(String value) {
        prompt.setText(Objects.requireNonNullElse(value, ""));
    }

    public void positionCaret(int offset) {
        moveTo(EmojiTextSegmentation.floorBoundary(getText(), offset));
    }

    /**
     * A hit inside a grapheme is moved forward to its end; e.g. index 2 inside an emoji spanning 1
     * to 3 becomes 3.
     */
    @Override
    public CharacterHit hit(double x, double y) {
        CharacterHit hit = super.hit(x, y);
        int insertion = hit.getInsertionIndex();
        // floorBoundary returns the index unchanged only when it already sits on a boundary.
        int boundary = EmojiTextSegmentation.floorBoundary(getText(), insertion) == insertion
                ? insertion
                : EmojiTextSegmentation.ceilBoundary(getText(), insertion);
        return boundary == insertion ? hit : CharacterHit.insertionAt(boundary);
    }

    /**
     * The sign of direction picks the side and its magnitude the number of graphemes. Without
     * select, an existing selection collapses to its start or end instead of moving.
     */
    public void moveCaretByGrapheme(int direction, boolean select) {
        if (direction == 0) {
            return;
        }
        IndexRange selection = getSelection();
        if (!select && selection.getLength() > 0) {
            moveTo(direction < 0 ? selection.getStart() : selection.getEnd(), NavigationActions.SelectionPolicy.CLEAR);
            return;
        }
        int target = getCaretPosition();
        for (int step = 0; step < Math.abs(direction); step++) {
            target = direction < 0
                    ? EmojiTextSegmentation.previousBoundary(getText(), target)
                    : EmojiTextSegmentation.nextBoundary(getText(), target);
        }
        // ADJUST extends the selection from its anchor; CLEAR drops it.
        moveTo(target, select ? NavigationActions.SelectionPolicy.ADJUST : NavigationActions.SelectionPolicy.CLEAR);
    }

    public void deletePreviousGrapheme() {
        if (getSelection().getLength() > 0) {
            deleteNormalizedSelection();
            return;
        }
        // Rounding the caret up first means a caret inside an emoji deletes that whole emoji; at
        // offset 0 start equals end and nothing is deleted.
        int end = EmojiTextSegmentation.ceilBoundary(getText(), getCaretPosition());
        int start = EmojiTextSegmentation.previousBoundary(getText(), end);
        if (start < end) {
            deleteText(start, end);
        }
    }

    public void deleteNextGrapheme() {
        if (getSelection().getLength() > 0) {
            deleteNormalizedSelection();
            return;
        }
        // A caret inside an emoji is floored so the whole emoji goes; at the end of the text
        // nextBoundary returns the length and nothing is deleted.
        int start = EmojiTextSegmentation.floorBoundary(getText(), getCaretPosition());
        int end = EmojiTextSegmentation.nextBoundary(getText(), start);
        if (start < end) {
            deleteText(start, end);
        }
    }

    public ObjectProperty<Font> fontProperty() {
        return font;
    }

    public Font getFont() {
        return font.get();
    }

    public void setFont(Font value) {
        font.set(Objects.requireNonNullElseGet(value, () -> Font.font(DEFAULT_FONT_SIZE_PX)));
    }

    private void applyFont(Font value) {
        Font effective = Objects.requireNonNullElseGet(value, () -> Font.font(DEFAULT_FONT_SIZE_PX));
        // Single quotes in the family name are escaped so the name stays inside the quoted CSS
        // string.
        setStyle("-fx-font-family: '" + effective.getFamily().replace("'", "\\'") + "'; -fx-font-size: "
                + effective.getSize() + "px;");
    }

    private void handleGraphemeEditingKey(KeyEvent event) {
        // Shortcut combinations fall through to default handling; Shift alone still passes and
        // turns the arrows into selection moves.
        if (event.isShortcutDown() || event.isAltDown() || event.isControlDown() || event.isMetaDown()) {
            return;
        }
        KeyCode code = event.getCode();
        if (code == KeyCode.LEFT) {
            moveCaretByGrapheme(-1, event.isShiftDown());
        } else if (code == KeyCode.RIGHT) {
            moveCaretByGrapheme(1, event.isShiftDown());
        } else if (code == KeyCode.BACK_SPACE) {
            deletePreviousGrapheme();
        } else if (code == KeyCode.DELETE) {
            deleteNextGrapheme();
        } else {
            // Other keys are left alone and not consumed.
            return;
        }
        event.consume();
    }

    /**
     * Expands the selection outward to whole graphemes before deleting it.
     */
    private void deleteNormalizedSelection() {
        IndexRange selection = getSelection();
        int start = EmojiTextSegmentation.floorBoundary(getText(), selection.getStart());
        int end = EmojiTextSegmentation.ceilBoundary(getText(), selection.getEnd());
        if (start < end) {
            deleteText(start, end);
        }
    }
}
