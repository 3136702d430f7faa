package com.zentaria.f914.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.Main;
import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.LocalizedFxmlLoader;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.jupiter.api.Test;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Logs in through the login window against the stand-ins (stubs/run-standins.sh; JVM options from
 * -Df914.standin.jvm): account and device through the business API, then XMPP.
 */
public class LoginStandInTest {

    @Test
    void wrongPasswordIsRefusedAndTheRightOneSignsInOverXmpp() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        startFx();

        Stage stage = showLoginWindow();
        Scene scene = stage.getScene();

        assertEquals(BelieveManager.getI18nUtil().get("userOrPass"), logIn(scene, "carol", "Carol2025"));
        assertTrue(BelieveManager.getConnection() == null || !BelieveManager.getConnection().isAuthenticated());

        logIn(scene, "carol", "Carol2026");
        AbstractXMPPConnection connection = BelieveManager.getConnection();
        assertTrue(connection != null && connection.isAuthenticated(), "XMPP login");
        assertEquals("carol", connection.getUser().getLocalpart().toString());

        // A hidden login window stops the attempt only before its login task ends; a later attempt
        // goes on to the main window, so that is closed too once the attempt is over.
        onFx(() -> {
            stage.close();
            return null;
        });
        closeWindowsAfterAttempt(scene);
        connection.disconnect();
    }

    @Test
    void aPasswordCorrectedAfterShowingAndHidingItSignsIn() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        startFx();
        Stage stage = showLoginWindow();
        Scene scene = stage.getScene();
        Node eye = scene.lookup(".eye-toggle");
        MouseEvent click = new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null);
        onFx(() -> {
            ((TextField) scene.lookup("#passAuthField")).setText("Carol2025");
            // Shown, then masked again; the right password is then typed into the masked field.
            Event.fireEvent(eye, click.copyFor(eye, eye));
            Event.fireEvent(eye, click.copyFor(eye, eye));
            return null;
        });

        logIn(scene, "carol", "Carol2026");
        AbstractXMPPConnection connection = BelieveManager.getConnection();
        assertTrue(connection != null && connection.isAuthenticated(), "XMPP login with the typed password");

        onFx(() -> {
            stage.close();
            return null;
        });
        closeWindowsAfterAttempt(scene);
        connection.disconnect();
    }

    private static final CountDownLatch FX_STARTED = new CountDownLatch(1);

    /** Starts the JavaFX toolkit once; fails within a minute where it can't start (no display, no GTK). */
    public static void startFx() throws InterruptedException {
        // On a daemon thread: after a failed start, FX calls wait without end.
        Thread starter = new Thread(() -> {
            try {
                Platform.startup(FX_STARTED::countDown);
            } catch (IllegalStateException alreadyStarted) {
                Platform.runLater(FX_STARTED::countDown);
            }
        }, "fx-startup");
        starter.setDaemon(true);
        starter.start();
        assertTrue(FX_STARTED.await(60, TimeUnit.SECONDS), "JavaFX toolkit started");
        Platform.setImplicitExit(false);
    }

    /** Shows the login window in a stage of its own. */
    public static Stage showLoginWindow() throws Exception {
        return onFx(() -> {
            Stage login = new Stage();
            login.setScene(new Scene(new LocalizedFxmlLoader(Main.class.getResource("/login/Login.fxml")).load()));
            login.show();
            return login;
        });
    }

    /** Logs the account in through a new login window and returns that window; XMPP must be authenticated. */
    public static Stage logInThroughWindow(String username, String password) throws Exception {
        startFx();
        // Tests sign in one after another without signing out; a sign-out (BelieveManager.clear)
        // empties the session's home function lists, which would otherwise pass to the next account.
        BelieveManager.getSessionManager().getHomeFunction().clear();
        Stage login = showLoginWindow();
        logIn(login.getScene(), username, password);
        AbstractXMPPConnection connection = BelieveManager.getConnection();
        assertTrue(connection != null && connection.isAuthenticated(), "XMPP login");
        return login;
    }

    /** Another client of the chat server (not the program) for the account, not yet connected. */
    public static XMPPTCPConnection otherClient(String username, String password) throws XmppStringprepException {
        return new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(username, password).setXmppDomain("in.example").setHost("127.0.0.1")
                .setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
    }

    /** Checks every 200 ms for up to 30 s. */
    public static boolean waitFor(Check check) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!check.ok()) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Types the account, presses the login button and returns the login window's notification. */
    public static String logIn(Scene scene, String username, String password) throws Exception {
        Button loginButton = (Button) scene.lookup("#loginButton");
        onFx(() -> {
            ((TextField) scene.lookup("#usernameField")).setText(username);
            ((TextField) scene.lookup("#passAuthField")).setText(password);
            loginButton.fire();
            return null;
        });
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (onFx(loginButton::isDisabled) && System.nanoTime() < deadline
                && (BelieveManager.getConnection() == null || !BelieveManager.getConnection().isAuthenticated())) {
            Thread.sleep(200);
        }
        return onFx(() -> ((Label) scene.lookup("#notificationLabel")).getText());
    }

    /** Waits until the login button is back (the attempt is over) and hides every window left. */
    public static void closeWindowsAfterAttempt(Scene loginScene) throws Exception {
        // The test closes the connection next; the program's check on the main window's focus would
        // sign that account in again behind the next test.
        ChatBelieve.setForegroundEligibilityOverrideForTest(() -> false);
        Button loginButton = (Button) loginScene.lookup("#loginButton");
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (onFx(loginButton::isDisabled) && System.nanoTime() < deadline) {
            Thread.sleep(200);
        }
        onFx(() -> {
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
