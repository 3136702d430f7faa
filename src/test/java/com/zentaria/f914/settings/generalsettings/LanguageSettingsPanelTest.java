/*
 * Checks that a language settings panel which has been left does not rebuild its rows when the
 * language changes. The panel is loaded from FXML into a general-settings pane that belongs to a
 * scene. A row node is kept, then the panel is removed and a language event fired with the current
 * language. The same row must still be in the grid. The session's style mode is set to light for
 * the test and put back afterwards.
 */
package com.zentaria.f914.settings.generalsettings;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static com.zentaria.f914.login.LoginStandInTest.startFx;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zentaria.f914.Main;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;

/** Settings › Common settings › Language, opened and left again. */
class LanguageSettingsPanelTest {

    @Test
    void aLanguagePanelThatWasLeftIsNotRebuiltOnALanguageChange() throws Exception {
        startFx();
        // Saved so the finally block can restore the session's style mode for later tests.
        String mode = BelieveManager.getSessionManager().getStyleMode();
        BelieveManager.getSessionManager().setStyleMode("light");
        try {
            BorderPane generalSettings = new BorderPane();
            LocalizedFxmlLoader loader = onFx(() -> {
                LocalizedFxmlLoader l = new LocalizedFxmlLoader(Main.class.getResource("/settings/generalsettings/LanguageSettingsPanel.fxml"));
                generalSettings.setCenter(l.load());
                // The scene is not kept; creating it only attaches the pane, so the panel is in a
                // scene as in the running app.
                new Scene(generalSettings);
                return l;
            });
            GridPane grid = (GridPane) loader.getNamespace().get("centerGrid");
            // Kept by identity: a rebuild would replace this node even if the text stayed the
            // same.
            Node firstRow = onFx(() -> grid.getChildren().get(0));
            onFx(() -> {
                // Back to the general settings: the language panel is replaced and dropped.
                generalSettings.setCenter(null);
                // The current language is fired again, so only the panel's response to the event
                // is tested, not a real change.
                LanguageSettingsEventBus.fireLanguageChanged(BelieveManager.getSessionManager().getCurApiLanguage());
                return null;
            });
            // Same instance means the dropped panel did not rebuild its grid.
            assertSame(firstRow, onFx(() -> grid.getChildren().get(0)), "the left panel's rows stay as they were");
        } finally {
            BelieveManager.getSessionManager().setStyleMode(mode);
        }
    }
}
