package com.zentaria.f914.mainwindows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.login.LoginStandInTest;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.AiFeatureGate;
import com.zentaria.f914.util.AppFunctionConfigUtil;
import com.zentaria.f914.util.DownloadShareControl;

import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The main window loads the user's app functions at login, without any section asking for them.
 */
class AppFunctionLoginStandInTest {

    @Test
    void theStandInsFunctionsReachTheSessionAtLogin() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        LoginStandInTest.startFx();
        // The list is cleared first, so the wait below ends only on a list loaded by this login
        // and not on one left from earlier.
        BelieveManager.getSessionManager().setAppFunctionList(null);
        Stage login = LoginStandInTest.showLoginWindow();
        try {
            LoginStandInTest.logIn(login.getScene(), "carol", "Carol2026");
            // Polls every 200 ms for up to 30 s. On timeout the loop just ends and the assertions
            // below fail.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (BelieveManager.getSessionManager().getAppFunctionList() == null && System.nanoTime() < deadline) {
                Thread.sleep(200);
            }
            assertEquals("https://oa-portal.example/h5/foxgpt.html", AppFunctionConfigUtil.resolveActionUri("FOXGPT_PLUGIN"));
            assertEquals(AiFeatureGate.SourceStatus.EXPLICIT_ENABLED,
                    AiFeatureGate.evaluate(BelieveManager.getSessionManager().getAppFunctionList()));
            assertTrue(DownloadShareControl.isShareAllowed("favorite"), "share allowed");
        } finally {
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            // The connection can still be null when login never got that far; the check keeps
            // finally from throwing over the real failure.
            if (BelieveManager.getConnection() != null) {
                BelieveManager.getConnection().disconnect();
            }
        }
    }
}
