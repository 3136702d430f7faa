package com.zentaria.f914;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.f914.login.LoginStandInTest;
import com.zentaria.f914.manager.BelieveManager;

import java.lang.reflect.Field;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainLoginViewTest {

    @Test
    void mainShowsTheLoginWindowWithTheFormLabels() throws Exception {
        // The JavaFX toolkit must be running before a Stage can be built, and Stages are built on
        // the FX thread.
        LoginStandInTest.startFx();

        // Main.start would also take the single-instance lock; only the stage it keeps is set here.
        Stage stage = LoginStandInTest.onFx(Stage::new);
        Field mainStage = Main.class.getDeclaredField("stage");
        mainStage.setAccessible(true);
        // The field is static, hence the null target; showLoginView puts its scene on this stage.
        mainStage.set(null, stage);

        // Scene lookups run on the FX thread; only plain strings leave it.
        Map<String, String> labels = LoginStandInTest.onFx(() -> {
            new Main().showLoginView();
            Scene scene = stage.getScene();
            return Map.of(
                    "welcome", ((Label) scene.lookup("#welcome")).getText(),
                    "usernameField", ((TextField) scene.lookup("#usernameField")).getPromptText(),
                    "passAuthField", ((TextField) scene.lookup("#passAuthField")).getPromptText(),
                    "login.rememberPassword", ((CheckBox) scene.lookup("#rememberPassword")).getText(),
                    "loginButton", ((Button) scene.lookup("#loginButton")).getText());
        });

        assertTrue(stage.isShowing());
        labels.forEach((key, text) -> {
            assertFalse(text.isBlank(), key);
            // The map keys are i18n keys, so the check box uses "login.rememberPassword" even
            // though its node id is "rememberPassword".
            assertEquals(BelieveManager.getI18nUtil().get(key), text, key);
        });
        LoginStandInTest.onFx(() -> {
            stage.close();
            return null;
        });
    }
}
