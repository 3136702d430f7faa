/*
 * Scroll bar skin that lets the standard layout run first, then raises the thumb's height to at
 * least 30 pixels when it came out smaller, keeping its width.
 */
package com.zentaria.f914.util;

import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.skin.ScrollBarSkin;

public class MyScrollBarSkin extends ScrollBarSkin {
    private static final double MIN_THUMB_HEIGHT = 30;

    public MyScrollBarSkin(ScrollBar scrollBar) {
        super(scrollBar);
    }

    @Override
    protected void layoutChildren(final double x, final double y,
                                  final double w, final double h) {
        super.layoutChildren(x, y, w, h);
        // The thumb node may be missing, so check for null.
        Node thumb = getSkinnable().lookup(".thumb");
        if(thumb != null) {
            double currentHeight = thumb.getLayoutBounds().getHeight();
            double currentWidth = thumb.getLayoutBounds().getWidth();
            if(currentHeight < MIN_THUMB_HEIGHT) {
                thumb.resize(currentWidth, MIN_THUMB_HEIGHT);
            }
        }
    }
}
