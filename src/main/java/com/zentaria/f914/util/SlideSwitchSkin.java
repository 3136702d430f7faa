/*
 * Minimal skin whose only child is the pane passed in, so the control shows exactly what
 * SlideSwitch draws into that pane.
 */
package com.zentaria.f914.util;

import javafx.scene.control.SkinBase;
import javafx.scene.layout.Pane;

/* ===============================================================
 *  Skin
 * =============================================================== */
public class SlideSwitchSkin extends SkinBase<SlideSwitch> {

    public SlideSwitchSkin(SlideSwitch control, Pane graphic) {
        super(control);
        this.getChildren().add(graphic);
    }
}
