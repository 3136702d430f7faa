/*
 * Replaces a ListView's vertical scroll bar skin with one that keeps the thumb at least 30 tall
 * and hides the arrow buttons. The work runs from a listener on the list's skin property, so it
 * takes effect only when the skin changes after the call.
 */
package com.zentaria.f914.util;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.skin.ScrollBarSkin;

public class ScrollBarUtils {

    private static final double MIN_THUMB_HEIGHT = 30.0;
    public static void applyCustomScrollBar(ListView<?> listView) {
        listView.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            ScrollBar vBar = (ScrollBar) listView.lookup(".scroll-bar:vertical");
            if (vBar != null) {
                vBar.setSkin(new TransparentArrowScrollBarSkin(vBar));
                // Hide the arrow buttons once the new skin has created them
                Platform.runLater(() -> {
                    Node incBtn = vBar.lookup(".increment-button");
                    Node decBtn = vBar.lookup(".decrement-button");
                    if (incBtn != null) {
                        incBtn.setOpacity(0);
                        incBtn.setMouseTransparent(true);
                    }
                    if (decBtn != null) {
                        decBtn.setOpacity(0);
                        decBtn.setMouseTransparent(true);
                    }
                });
            }
        });
    }

    private static class TransparentArrowScrollBarSkin extends ScrollBarSkin {

        public TransparentArrowScrollBarSkin(ScrollBar scrollBar) {
            super(scrollBar);
        }

        @Override
        protected void layoutChildren(double x, double y, double w, double h) {
            super.layoutChildren(x, y, w, h);

            // Keep the thumb from shrinking below a usable height
            Node thumb = getSkinnable().lookup(".thumb");
            if (thumb != null) {
                double currentHeight = thumb.getLayoutBounds().getHeight();
                double currentWidth = thumb.getLayoutBounds().getWidth();

                if (currentHeight < MIN_THUMB_HEIGHT) {
                    thumb.resize(currentWidth, MIN_THUMB_HEIGHT);
                }
            }
        }
    }
}
