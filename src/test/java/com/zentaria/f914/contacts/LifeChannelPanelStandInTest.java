package com.zentaria.f914.contacts;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.login.LoginStandInTest;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.util.LocalizedFxmlLoader;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * alice opens Life channels in a window of its own: the stand-in serves the sorts "Company"
 * (Company news) and "Services" (IT help desk).
 */
class LifeChannelPanelStandInTest {

    @Test
    void aSortChosenWhileAnotherIsLoadingShowsItsChannels() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        Stage login = LoginStandInTest.logInThroughWindow("alice", "Alice2026");
        LifeChannelPanelController[] controller = new LifeChannelPanelController[1];
        try {
            Scene scene = openPanel(controller);
            assertTrue(LoginStandInTest.waitFor(() -> List.of("Company news").equals(onFx(() -> cardNames(scene)))),
                    "first sort shown");

            // Services is chosen, and Company again while Services' first page is still loading.
            onFx(() -> {
                sortButton(scene, "Services").fire();
                Platform.runLater(() -> sortButton(scene, "Company").fire());
                return null;
            });
            assertTrue(LoginStandInTest.waitFor(() -> onFx(() -> scene.lookup("#channelScrollPane").isVisible())),
                    "channel list shown again");
            assertEquals(List.of("Company news"), onFx(() -> cardNames(scene)));
        } finally {
            close(controller[0], login);
        }
    }

    /** Loads the panel into a window of its own, with its own right-hand pane. */
    private static Scene openPanel(LifeChannelPanelController[] controller) throws Exception {
        return onFx(() -> {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    LifeChannelPanelController.class.getResource("/contacts/LifeChannelPanel.fxml"));
            Parent panel = loader.load();
            controller[0] = loader.getController();
            StackPane right = new StackPane();
            controller[0].setExternalRightPane(right);
            Stage stage = new Stage();
            stage.setScene(new Scene(new HBox(panel, right), 900, 600));
            stage.show();
            return stage.getScene();
        });
    }

    private static ToggleButton sortButton(Scene scene, String name) {
        return ((HBox) scene.lookup("#sortListVBox")).getChildren().stream().map(ToggleButton.class::cast)
                .filter(b -> name.equals(b.getText())).findFirst().orElseThrow();
    }

    /** The channel names of the cards in the list, in order. */
    private static List<String> cardNames(Scene scene) {
        return ((VBox) scene.lookup("#channelListVBox")).getChildren().stream()
                .filter(n -> n.getUserData() instanceof Channelnfor)
                .map(n -> ((Channelnfor) n.getUserData()).getName()).collect(Collectors.toList());
    }

    private static void close(LifeChannelPanelController controller, Stage login) throws Exception {
        if (controller != null) {
            onFx(() -> {
                controller.destroy();
                return null;
            });
        }
        LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
        if (BelieveManager.getConnection() != null) {
            BelieveManager.getConnection().disconnect();
        }
    }
}
