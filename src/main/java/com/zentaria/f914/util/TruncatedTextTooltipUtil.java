/*
 * Gives a Label a wrapping tooltip with its full text only while that text is wider than the
 * label's content area. install attaches one listener to the text, width, font, graphic, scene and
 * layout bounds properties, so each change re-measures the text and refreshTooltip sets or removes
 * the tooltip.
 */
package com.zentaria.f914.util;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

public final class TruncatedTextTooltipUtil {

    private TruncatedTextTooltipUtil() {
    }

    /**
     * A null label is ignored. Each call makes its own tooltip and listeners, so installing twice
     * on one label leaves two sets active.
     */
    public static void install(Label label) {
        if (label == null) {
            return;
        }

        Tooltip tooltip = new Tooltip();
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(420);

        InvalidationListener refreshTooltip = observable -> refreshTooltip(label, tooltip);
        label.textProperty().addListener(refreshTooltip);
        label.widthProperty().addListener(refreshTooltip);
        label.fontProperty().addListener(refreshTooltip);
        label.graphicProperty().addListener(refreshTooltip);
        label.sceneProperty().addListener(refreshTooltip);
        label.layoutBoundsProperty().addListener(refreshTooltip);

        refreshTooltip(label, tooltip);
    }

    private static void refreshTooltip(Label label, Tooltip tooltip) {
        String text = label.getText();
        if (text == null || text.isBlank()) {
            label.setTooltip(null);
            return;
        }

        if (isTruncated(label, text)) {
            tooltip.setText(text);
            label.setTooltip(tooltip);
        } else {
            label.setTooltip(null);
        }
    }

    /**
     * Measures the text with a detached Text node in the label's font. A width of zero or less, as
     * before layout, counts as not truncated. Example: a 120 px label with 5 px side insets has
     * 108 px available, so 130 px of text gets a tooltip.
     */
    private static boolean isTruncated(Label label, String text) {
        double labelWidth = label.getWidth();
        if (labelWidth <= 0) {
            return false;
        }

        Text helper = new Text(text);
        helper.setFont(label.getFont());
        double textWidth = helper.getLayoutBounds().getWidth();
        double availableWidth = labelWidth - label.getInsets().getLeft() - label.getInsets().getRight() - 2;
        return availableWidth > 0 && textWidth > availableWidth;
    }
}
