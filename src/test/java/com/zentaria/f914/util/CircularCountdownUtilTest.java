/*
 * Checks that a circular countdown stops ticking once it is taken out of its scene and ticks again
 * once added back. The countdown starts from 30 in a shown stage and is left to run. It is removed
 * and its value must not change over 2.5 s. It is added back and its value must change within
 * another 2.5 s.
 */
package com.zentaria.f914.util;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static com.zentaria.f914.login.LoginStandInTest.startFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.zentaria.f914.manager.BelieveManager;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** A countdown taken out of its window stops counting, and counts again once shown again. */
class CircularCountdownUtilTest {

    @Test
    void aRemovedCountdownStopsAndCountsAgainWhenShownAgain() throws Exception {
        startFx();
        // The session's style mode is set to light before the countdown is built, and is left that
        // way afterwards.
        BelieveManager.getSessionManager().setStyleMode("light");
        StackPane root = onFx(StackPane::new);
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(root, 100, 100));
            s.show();
            return s;
        });
        CircularCountdownUtil countdown = onFx(() -> {
            CircularCountdownUtil c = new CircularCountdownUtil(30);
            root.getChildren().add(c);
            return c;
        });
        // Lets the countdown run while attached before it is removed.
        Thread.sleep(1500);

        int removedAt = onFx(() -> {
            root.getChildren().remove(countdown);
            // Removal and the read happen in one FX task, so no tick can come between them.
            return countdown.getValue();
        });
        // Longer than the 2.5 s that proves the re-added countdown ticks, so a running countdown
        // would show a change here too.
        Thread.sleep(2500);
        assertEquals(removedAt, (int) onFx(countdown::getValue), "no ticks after removal");

        int shownAt = onFx(() -> {
            root.getChildren().add(countdown);
            return countdown.getValue();
        });
        Thread.sleep(2500);
        // Any change counts, since the test does not depend on how far the countdown moves.
        assertNotEquals(shownAt, (int) onFx(countdown::getValue), "ticks again once shown");
        onFx(() -> {
            stage.close();
            return null;
        });
    }
}
