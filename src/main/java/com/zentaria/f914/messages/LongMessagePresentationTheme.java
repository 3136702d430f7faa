/*
 * Supplies the light and dark styling for the long-message UI. It returns a JavaFX CSS string for
 * the load-more link and Swing colours for the viewer's footer panel and close button. The apply
 * methods write those colours onto components the caller has already built.
 */
package com.zentaria.f914.messages;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JPanel;

final class LongMessagePresentationTheme {

    private static final Color DARK_FOOTER = new Color(0x20, 0x21, 0x24);

    private LongMessagePresentationTheme() {
    }

    /**
     * Returns inline JavaFX CSS. Only the text colour changes with dark mode; both variants keep
     * the underline.
     */
    static String loadMoreLinkStyle(boolean darkModeEnabled) {
        return "-fx-text-fill: " + (darkModeEnabled ? "#61AEFF" : "#0066CC")
                + "; -fx-underline: true;";
    }

    /**
     * The footer is made opaque so its background colour actually paints behind the close button.
     */
    static void applyViewerFooter(JPanel footer, boolean darkModeEnabled) {
        footer.setOpaque(viewerFooterIsOpaque());
        footer.setBackground(viewerFooterColor(darkModeEnabled));
    }

    static void applyViewerCloseButton(JButton button, boolean darkModeEnabled) {
        button.setForeground(viewerCloseButtonColor(darkModeEnabled));
    }

    static boolean viewerFooterIsOpaque() {
        return true;
    }

    static Color viewerFooterColor(boolean darkModeEnabled) {
        return darkModeEnabled ? DARK_FOOTER : Color.WHITE;
    }

    static Color viewerCloseButtonColor(boolean darkModeEnabled) {
        return darkModeEnabled ? Color.WHITE : Color.BLACK;
    }
}
