package com.zentaria.f914.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.login.LoginStandInTest;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

/**
 * The guides are fetched at login, and opening a section shows that section's guide.
 */
class AppGuideLoginStandInTest {

    @Test
    void guidesAreFetchedAtLoginAndSettingsShowsItsGuide() throws Exception {
        // Skipped when f914.standin is "off".
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        LoginStandInTest.startFx();
        // Clears the stored guides so the wait below can only succeed on a fresh fetch at login.
        AppGuideEntranceManager.saveGuideJson("");
        Stage login = LoginStandInTest.showLoginWindow();
        try {
            LoginStandInTest.logIn(login.getScene(), "bob", "Bob2026");
            assertTrue(waitFor(() -> StringUtils.isNotBlank(BelieveConfig.get("appGuideEntrance.guideJson", String.class)), 30),
                    "guides fetched");
            // The guide of the first section may be up; it is put away before Settings is opened.
            Thread.sleep(500);
            // Windows are hidden on the FX thread.
            LoginStandInTest.onFx(() -> {
                guideDialogs().forEach(Window::hide);
                return null;
            });
            // A guide the user has seen in an earlier run is closed at the server and no longer offered.
            boolean offered = AppGuideEntranceManager.getGuideFor(AppGuideEntranceManager.VIEW_MY) != null;
            MainWindowsController.switchToSettings();
            // With no guide offered it waits only 3 s and expects none; otherwise it allows up to
            // 30 s.
            assertEquals(offered, waitFor(() -> !LoginStandInTest.onFx(AppGuideLoginStandInTest::guideDialogs).isEmpty(),
                    offered ? 30 : 3), "Settings guide shown");
        } finally {
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            // Disconnects so the next test starts without a signed-in session.
            if (BelieveManager.getConnection() != null) {
                BelieveManager.getConnection().disconnect();
            }
        }
    }

    private static List<Window> guideDialogs() {
        // Guide dialogs are found by their localised title, so changing that text breaks this
        // lookup.
        String title = BelieveManager.getI18nUtil().get("app.guide.entrance.title");
        return Window.getWindows().stream()
                .filter(w -> w instanceof Stage stage && stage.isShowing() && title.equals(stage.getTitle())).toList();
    }

    /**
     * Runs the check on the calling thread every 200 ms and returns false once the deadline
     * passes.
     */
    private static boolean waitFor(Callable<Boolean> check, int seconds) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!check.call()) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }
}
