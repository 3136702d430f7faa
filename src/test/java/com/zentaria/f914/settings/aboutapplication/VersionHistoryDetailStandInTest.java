package com.zentaria.f914.settings.aboutapplication;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static com.zentaria.f914.login.LoginStandInTest.startFx;
import static com.zentaria.f914.login.LoginStandInTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.manager.BelieveManager;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Settings › About › Version history against the business API stand-in: a version's details in Dark. */
class VersionHistoryDetailStandInTest {

    @Test
    void aVersionsDetailsTakeTheDarkThemeText() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        startFx();
        // The style mode is saved here and restored in finally, so later tests do not run in dark
        // mode.
        String mode = BelieveManager.getSessionManager().getStyleMode();
        BelieveManager.getSessionManager().setStyleMode("dark");
        try {
            // JavaFX nodes are created, shown and read only on the FX thread, through onFx.
            Button latest = onFx(() -> {
                Stage stage = new Stage();
                stage.setScene(new Scene((Parent) VersionHistoryPanelController.createPanel(600, 400, null)));
                stage.show();
                return (Button) stage.getScene().lookup("#latestButton");
            });
            // The button stays disabled until the versions have loaded. Firing a disabled button
            // does nothing.
            assertTrue(waitFor(() -> !onFx(latest::isDisabled)), "latest version loaded");
            Platform.runLater(latest::fire);
            AtomicReference<Label> detail = new AtomicReference<>();
            assertTrue(waitFor(() -> {
                // The detail opens in a window of its own, so every window is searched by style
                // class. A non-Label with that class would fail the cast.
                detail.set(onFx(() -> Window.getWindows().stream().map(w -> (Label) w.getScene().lookup(".version-detail-text"))
                        .filter(Objects::nonNull).findFirst().orElse(null)));
                return detail.get() != null;
            }), "detail dialog shown");
            // The colour the dark theme gives the detail text.
            assertEquals(Color.web("#e6e7e9"), onFx(detail.get()::getTextFill));
        } finally {
            BelieveManager.getSessionManager().setStyleMode(mode);
            onFx(() -> {
                // The window list is copied first, because hiding a window removes it from
                // Window.getWindows during the iteration.
                List.copyOf(Window.getWindows()).forEach(Window::hide);
                return null;
            });
        }
    }
}
