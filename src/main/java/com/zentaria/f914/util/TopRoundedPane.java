/*
 * Stack pane whose background has rounded top corners and square bottom corners, with the radius
 * fixed at construction (20 by default) and a light gray starting fill.
 */
package com.zentaria.f914.util;

import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class TopRoundedPane extends StackPane {

    private final double arc;

    public TopRoundedPane() {
        this(20);
    }

    public TopRoundedPane(double arc) {
        this.arc = arc;
        setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY,
                new CornerRadii(arc, arc, 0, 0, false), null)));
    }

    /**
     * Rebuilds the background with the stored radius, so only the colour changes.
     */
    public void setFill(Color color) {
        setBackground(new Background(new BackgroundFill(color,
                new CornerRadii(arc, arc, 0, 0, false), null)));
    }
}
