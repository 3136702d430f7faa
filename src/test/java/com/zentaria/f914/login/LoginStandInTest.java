package com.zentaria.f914.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.Main;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.LocalizedFxmlLoader;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.junit.jupiter.api.Test;

/**
 * Logs in through the login window against the stand-ins (stubs/run-standins.sh; JVM options from
 * -Df914.standin.jvm): account and device through the business API, then XMPP.
 */
class LoginStandInTest {

    @Test
    void wrongPasswordIsRefusedAndTheRightOneSignsInOverXmpp() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        started.await();
        Platform.setImplicitExit(false);

        Stage stage = onFx(() -> {
            Parent root = new LocalizedFxmlLoader(Main.class.getResource("/login/Login.fxml")).load();
            Stage login = new Stage();
            login.setScene(new Scene(root));
            login.show();
            return login;
        });
        Scene scene = stage.getScene();

        assertEquals(BelieveManager.getI18nUtil().get("userOrPass"), logIn(scene, "carol", "Carol2025"));
        assertTrue(BelieveManager.getConnection() == null || !BelieveManager.getConnection().isAuthenticated());

        logIn(scene, "carol", "Carol2026");
        AbstractXMPPConnection connection = BelieveManager.getConnection();
        assertTrue(connection != null && connection.isAuthenticated(), "XMPP login");
        assertEquals("carol", connection.getUser().getLocalpart().toString());

        // A hidden login window makes the attempt stale, so it stops before the main window.
        onFx(() -> {
            stage.close();
            return null;
        });
        connection.disconnect();
    }

    /** Types the account, presses the login button and returns the login window's notification. */
    private static String logIn(Scene scene, String username, String password) throws Exception {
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

    private static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
