/*
 * Checks the personal profile panel: its nickname dialog, the phone row and the QR toggle. Each
 * test first puts a profile named Alice in the session and keeps the previous one. The after-each
 * hook puts that one back. The panel is loaded from FXML and driven through its namespace nodes
 * and its controller. The QR test sets two private controller fields by reflection and closes
 * every window when it ends.
 */
package com.zentaria.f914.settings.personalprofile;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static com.zentaria.f914.login.LoginStandInTest.startFx;
import static com.zentaria.f914.login.LoginStandInTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.f914.Main;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.util.LocalizedFxmlLoader;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The nickname dialog of Settings › Personal profile, opened and cancelled. */
class PersonalProfileEditTest {

    /**
     * The session profile from before the test; written by useProfile and put back by
     * restoreProfile.
     */
    private ContactItem before;

    /** Puts a profile named Alice in the session; the one before comes back after the test. */
    private ContactItem useProfile() throws Exception {
        startFx();
        // Read before the session is changed, so restoreProfile can put it back.
        before = BelieveManager.getSessionManager().getMyContactItem();
        ContactItem me = new ContactItem();
        me.setNickname("Alice");
        BelieveManager.getSessionManager().setMyContactItem(me);
        return me;
    }

    @AfterEach
    void restoreProfile() {
        // Runs after each test, whether it passed or not, so no test leaves Alice in the session.
        BelieveManager.getSessionManager().setMyContactItem(before);
    }

    @Test
    void cancellingTheNicknameDialogClosesIt() throws Exception {
        useProfile();
        Button cancel = onFx(() -> {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(Main.class.getResource("/settings/personalprofile/PersonalProfilePanel.fxml"));
            loader.load();
            ((Node) loader.getNamespace().get("nicknamePanel")).getOnMouseClicked().handle(null);
            // The dialog's window is not known, so every open window's scene is searched for a
            // cancel button. orElseThrow fails the test if no dialog opened.
            return (Button) Window.getWindows().stream().map(w -> w.getScene().lookup("#btnCancel"))
                    .filter(Objects::nonNull).findFirst().orElseThrow();
        });
        onFx(() -> {
            cancel.fire();
            return null;
        });
        // The window is taken from the button's scene, so this checks the dialog itself, not the
        // panel.
        assertFalse(onFx(cancel.getScene().getWindow()::isShowing), "nickname dialog closed");
    }

    @Test
    void aPhoneNumberSetLaterShowsItsRowAgain() throws Exception {
        ContactItem me = useProfile();
        LocalizedFxmlLoader loader = onFx(() -> {
            LocalizedFxmlLoader l = new LocalizedFxmlLoader(Main.class.getResource("/settings/personalprofile/PersonalProfilePanel.fxml"));
            l.load();
            return l;
        });
        // Taken before the phone number is set; the profile had no mobile when the panel was
        // loaded.
        Node phoneRow = (Node) loader.getNamespace().get("phoneRow");
        // Set on the profile object already in the session, outside the FX thread, before the
        // controller reads it again.
        me.setMobile("0912345678");
        onFx(() -> {
            ((PersonalProfilePanelController) loader.getController()).setPersonalProfile();
            return null;
        });
        // The row must sit in centerGrid again after setPersonalProfile reads the new number.
        assertSame(loader.getNamespace().get("centerGrid"), onFx(phoneRow::getParent), "phone row back in the grid");
    }

    @Test
    void aSecondPressOfTheQrButtonClosesTheQrPanel() throws Exception {
        useProfile();
        LocalizedFxmlLoader loader = onFx(() -> {
            LocalizedFxmlLoader l = new LocalizedFxmlLoader(Main.class.getResource("/settings/personalprofile/PersonalProfilePanel.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene((Parent) l.load(), 800, 600));
            // The panel is shown in a real stage so the popup has a showing window to open over.
            stage.show();
            return l;
        });
        // The QR code's link comes from the native settings library, which is not here; a plain
        // panel takes the QR panel's place.
        Field popup = PersonalProfilePanelController.class.getDeclaredField("personalQrCodePopup");
        popup.setAccessible(true);
        popup.set(loader.getController(), onFx(Popup::new));
        Field qrPane = PersonalProfilePanelController.class.getDeclaredField("qrPane");
        qrPane.setAccessible(true);
        qrPane.set(loader.getController(), onFx(() -> new StackPane(new Label("QR"))));
        // This button both opens the QR panel and, on a second press, closes it.
        Button qrButton = (Button) loader.getNamespace().get("bottomButton");
        try {
            onFx(() -> {
                qrButton.fire();
                return null;
            });
            assertTrue(onFx(PersonalProfileEditTest::qrPanelShowing), "QR panel shown");
            onFx(() -> {
                qrButton.fire();
                return null;
            });
            // Polled, since the popup may close only after the button's action returns.
            assertTrue(waitFor(() -> !onFx(PersonalProfileEditTest::qrPanelShowing)), "QR panel closed");
        } finally {
            onFx(() -> {
                // The window list is copied first, because hiding a window changes the list being
                // walked.
                List.copyOf(Window.getWindows()).forEach(Window::hide);
                return null;
            });
        }
    }

    /** Whether a window shows the QR panel's stand-in text. */
    private static boolean qrPanelShowing() {
        // True when any showing window holds a Label whose text is exactly "QR", the label put in
        // qrPane above.
        return Window.getWindows().stream().filter(Window::isShowing)
                .anyMatch(w -> w.getScene().getRoot().lookupAll(".label").stream()
                        .anyMatch(n -> n instanceof Label l && "QR".equals(l.getText())));
    }
}
