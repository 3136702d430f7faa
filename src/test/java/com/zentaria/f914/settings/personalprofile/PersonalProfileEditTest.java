package com.zentaria.f914.settings.personalprofile;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static com.zentaria.f914.login.LoginStandInTest.startFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zentaria.f914.Main;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.util.LocalizedFxmlLoader;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The nickname dialog of Settings › Personal profile, opened and cancelled. */
class PersonalProfileEditTest {

    /**
     * Starts as null in each test instance. If useProfile was not called, the restore puts null
     * into the session.
     */
    private ContactItem before;

    /** Puts a profile named Alice in the session; the one before comes back after the test. */
    private ContactItem useProfile() throws Exception {
        startFx();
        before = BelieveManager.getSessionManager().getMyContactItem();
        ContactItem me = new ContactItem();
        me.setNickname("Alice");
        BelieveManager.getSessionManager().setMyContactItem(me);
        return me;
    }

    @AfterEach
    void restoreProfile() {
        BelieveManager.getSessionManager().setMyContactItem(before);
    }

    @Test
    void cancellingTheNicknameDialogClosesIt() throws Exception {
        useProfile();
        Button cancel = onFx(() -> {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(Main.class.getResource("/settings/personalprofile/PersonalProfilePanel.fxml"));
            loader.load();
            ((Node) loader.getNamespace().get("nicknamePanel")).getOnMouseClicked().handle(null);
            // The dialog opens in its own window, found by #btnCancel. orElseThrow fails the test
            // if it never opened.
            return (Button) Window.getWindows().stream().map(w -> w.getScene().lookup("#btnCancel"))
                    .filter(Objects::nonNull).findFirst().orElseThrow();
        });
        onFx(() -> {
            cancel.fire();
            return null;
        });
        assertFalse(onFx(cancel.getScene().getWindow()::isShowing), "nickname dialog closed");
    }

    @Test
    void aPhoneNumberSetLaterShowsItsRowAgain() throws Exception {
        ContactItem me = useProfile();
        // The panel loads on the FX thread; its namespace map can be read afterwards from the test
        // thread.
        LocalizedFxmlLoader loader = onFx(() -> {
            LocalizedFxmlLoader l = new LocalizedFxmlLoader(Main.class.getResource("/settings/personalprofile/PersonalProfilePanel.fxml"));
            l.load();
            return l;
        });
        Node phoneRow = (Node) loader.getNamespace().get("phoneRow");
        // The phone is set only after the panel loaded without one. Calling setPersonalProfile
        // again must then put phoneRow back under centerGrid.
        me.setMobile("0912345678");
        onFx(() -> {
            ((PersonalProfilePanelController) loader.getController()).setPersonalProfile();
            return null;
        });
        assertSame(loader.getNamespace().get("centerGrid"), onFx(phoneRow::getParent), "phone row back in the grid");
    }
}
