/*
 * Checks that a chat files panel, once opened in an overlay and closed, stops following theme
 * changes. On the FX thread an owner stage is shown, the panel is built and shown in an overlay,
 * and both windows are closed before the panel is returned. A "dark" theme event is then fired and
 * the panel's stylesheets must not include the dark sheet. The theme read at the start is fired
 * again in the finally block, so later tests see the theme they started with.
 */
package com.zentaria.f914.messages;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static com.zentaria.f914.login.LoginStandInTest.startFx;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.ThemeEventBus;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The chat files panel, opened in its overlay and closed. */
class ChatRoomAssetPanelControllerTest {

    @Test
    void aClosedPanelNoLongerFollowsTheTheme() throws Exception {
        startFx();
        // Read before any event is fired, so the finally block can put this theme back even if the
        // assertion fails.
        String before = ThemeEventBus.getCurrentTheme();
        BorderPane panel = onFx(() -> {
            Stage owner = new Stage();
            owner.setScene(new Scene(new StackPane(), 800, 600));
            owner.show();
            BorderPane opened = (BorderPane) ChatRoomAssetPanelController.createPanel(260, 820, "bob@in.example", null);
            OverlayStage overlay = new OverlayStage(owner, opened, 400, 600);
            overlay.show();
            // Closing the overlay's own stage is the step under test; the owner is closed
            // afterwards only to leave no window open.
            overlay.getStage().close();
            owner.close();
            return opened;
        });
        try {
            onFx(() -> {
                ThemeEventBus.fireThemeChanged("dark");
                return null;
            });
            // The list is copied on the FX thread so the assertion reads a snapshot, not the live
            // list.
            List<String> stylesheets = onFx(() -> List.copyOf(panel.getStylesheets()));
            assertTrue(stylesheets.stream().noneMatch(s -> s.endsWith("ChatRoomAssetPanel-dark.css")), stylesheets.toString());
        } finally {
            onFx(() -> {
                ThemeEventBus.fireThemeChanged(before);
                return null;
            });
        }
    }
}
