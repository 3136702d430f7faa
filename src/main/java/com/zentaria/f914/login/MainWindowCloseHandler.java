package com.zentaria.f914.login;

import java.awt.SystemTray;

/**
 * Closing the main window: external browser windows always close first. The window then goes to
 * the tray (always on macOS); on a system without a tray the app exits.
 */
public final class MainWindowCloseHandler {

    private MainWindowCloseHandler() {
    }

    public static void handle(boolean isMac, Runnable closeExternalWindows, Runnable minimizeToTray,
                              Runnable exitApplication) {
        // Runs before either branch, so external windows close whether the app hides or exits.
        closeExternalWindows.run();
        // macOS takes the tray path even when SystemTray reports no support.
        if (isMac || SystemTray.isSupported()) {
            minimizeToTray.run();
        } else {
            exitApplication.run();
        }
    }
}
