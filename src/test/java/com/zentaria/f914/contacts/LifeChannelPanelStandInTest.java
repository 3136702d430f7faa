/*
 * Drives the Life channel panel in a window of its own after alice signs in. openPanel loads the
 * FXML, gives the controller a separate right-hand pane, and stores the controller in a
 * one-element array so the finally block can destroy it. Every lookup and click runs on the FX
 * thread through onFx, while waitFor polls from the test thread. The tests check that the last
 * sort chosen wins over one still loading. They also check that a refused follow keeps the list
 * shown, tells of the failure in a dialog, and leaves the load-error text in its label.
 */
package com.zentaria.f914.contacts;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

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
        // A one-element array lets openPanel's FX-thread lambda hand the controller back; it stays
        // null if loading fails, which close checks.
        LifeChannelPanelController[] controller = new LifeChannelPanelController[1];
        try {
            Scene scene = openPanel(controller);
            assertTrue(LoginStandInTest.waitFor(() -> List.of("Company news").equals(onFx(() -> cardNames(scene)))),
                    "first sort shown");

            // Services is chosen, and Company again while Services' first page is still loading.
            onFx(() -> {
                // Services is fired in this FX step; Company is queued with runLater, so it fires
                // in a later FX event after Services' load has begun.
                sortButton(scene, "Services").fire();
                Platform.runLater(() -> sortButton(scene, "Company").fire());
                return null;
            });
            // The scroll pane becoming visible again marks that loading has ended.
            assertTrue(LoginStandInTest.waitFor(() -> onFx(() -> scene.lookup("#channelScrollPane").isVisible())),
                    "channel list shown again");
            // Only Company's card may show, so a late Services page must not replace the list of
            // the sort chosen last.
            assertEquals(List.of("Company news"), onFx(() -> cardNames(scene)));
        } finally {
            close(controller[0], login);
        }
    }

    @Test
    void aFailedFollowKeepsTheListAndLeavesTheLoadErrorText() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        Stage login = LoginStandInTest.logInThroughWindow("alice", "Alice2026");
        LifeChannelPanelController[] controller = new LifeChannelPanelController[1];
        try {
            Scene scene = openPanel(controller);
            assertTrue(LoginStandInTest.waitFor(() -> List.of("Company news").equals(onFx(() -> cardNames(scene)))),
                    "first sort shown");

            // A channel the server no longer knows: its follow request is refused.
            Button follow = onFx(() -> {
                // The first child of the list is taken as a channel card: an HBox whose user data
                // is the channel's Channelnfor.
                HBox card = (HBox) ((VBox) scene.lookup("#channelListVBox")).getChildren().get(0);
                ((Channelnfor) card.getUserData()).setCivetNo("retired");
                // The follow button is the last child of the card.
                Button button = (Button) card.getChildren().get(card.getChildren().size() - 1);
                button.fire();
                return button;
            });
            // The button is enabled again in the same step that tells of the failure.
            assertTrue(LoginStandInTest.waitFor(() -> !onFx(follow::isDisabled)), "follow request answered");
            // Read at once after the button comes back, because the dialog is shown in the same
            // step that enables it.
            DialogPane told = onFx(LifeChannelPanelStandInTest::dialogShowing);
            assertTrue(onFx(() -> scene.lookup("#channelScrollPane").isVisible()), "channel list still shown");
            assertEquals(BelieveManager.getI18nUtil().get("lifecycle.error.loadFailed"),
                    onFx(() -> ((Label) scene.lookup("#errorLabel")).getText()));
            assertNotNull(told, "follow failure told");
            assertEquals(BelieveManager.getI18nUtil().get("lifecycle.error.followFailed"), onFx(told::getContentText));
            onFx(() -> {
                ((Button) told.lookupButton(told.getButtonTypes().get(0))).fire();
                return null;
            });
        } finally {
            close(controller[0], login);
        }
    }

    /** The pane of a showing dialog, or null. */
    private static DialogPane dialogShowing() {
        for (Window window : Window.getWindows()) {
            // Returns the first showing window whose scene root is a DialogPane; window order
            // decides which one if several are open.
            if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane) {
                return pane;
            }
        }
        return null;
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
            // The panel and its right-hand pane sit side by side in a 900×600 scene.
            stage.setScene(new Scene(new HBox(panel, right), 900, 600));
            stage.show();
            return stage.getScene();
        });
    }

    private static ToggleButton sortButton(Scene scene, String name) {
        // The node with id sortListVBox is cast to HBox, and every child must be a ToggleButton or
        // the cast throws; orElseThrow fails when no sort has that text.
        return ((HBox) scene.lookup("#sortListVBox")).getChildren().stream().map(ToggleButton.class::cast)
                .filter(b -> name.equals(b.getText())).findFirst().orElseThrow();
    }

    /** The channel names of the cards in the list, in order. */
    private static List<String> cardNames(Scene scene) {
        // Only nodes carrying a Channelnfor count as cards, so other children of the list are left
        // out of the names.
        return ((VBox) scene.lookup("#channelListVBox")).getChildren().stream()
                .filter(n -> n.getUserData() instanceof Channelnfor)
                .map(n -> ((Channelnfor) n.getUserData()).getName()).collect(Collectors.toList());
    }

    private static void close(LifeChannelPanelController controller, Stage login) throws Exception {
        // The controller is null when openPanel failed before loading, and then there is nothing
        // to destroy.
        if (controller != null) {
            onFx(() -> {
                controller.destroy();
                return null;
            });
        }
        LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
        // Disconnects only when a connection exists, since a failed sign-in may leave none.
        if (BelieveManager.getConnection() != null) {
            BelieveManager.getConnection().disconnect();
        }
    }
}
