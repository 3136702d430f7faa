/*
 * Makes Save the default Enter button and focuses it when edited, otherwise does both for Cancel.
 */
package com.zentaria.f914.home;

import javafx.scene.control.Button;

final class MyAppsEditorFocus {

    private MyAppsEditorFocus() {
    }

    static void select(Button save, Button cancel, boolean edited) {
        save.setDefaultButton(edited);
        cancel.setDefaultButton(!edited);
        (edited ? save : cancel).requestFocus();
    }
}
