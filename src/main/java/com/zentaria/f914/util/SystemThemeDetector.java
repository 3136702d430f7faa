package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System Theme Detector
 * Detect if system is in dark mode
 */
public class SystemThemeDetector {
    private static final Logger logger = LoggerFactory.getLogger(SystemThemeDetector.class);

    private static final long EXTERNAL_CMD_TIMEOUT_MS = 2000L;

    /**
     * Detect if system is dark mode
     * Compatible with Windows, macOS, Linux
     * @return true if dark mode, false otherwise
     */
    public static boolean isDarkMode() {
        // Throwable is caught so that a missing native JNA library or a linkage error still falls
        // back to light mode instead of failing startup.
        try {
            if (BelieveConfig.isWindows()) {
                return isDarkModeWindows();
            } else if (BelieveConfig.isMac()) {
                return isDarkModeMac();
            } else if (BelieveConfig.isLinux()) {
                return isDarkModeLinux();
            }
        } catch (Throwable t) {
            logger.warn("System theme detection failed, fallback to light mode", t);
        }
        // Unknown operating systems and every failure path all report light mode.
        return false;
    }

    /**
     * Windows: Read registry via JNA unified registry API (read-only).
     */
    private static boolean isDarkModeWindows() {
        try {
            String key = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";
            int value = Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, key, "AppsUseLightTheme");
            return value == 0; // 0=dark, 1=light
        } catch (Throwable t) {
            logger.warn("Windows theme registry read failed, fallback to light mode", t);
            return false;
        }
    }

    /**
     * macOS: Execute command to read dark mode setting.
     * Exit code 0 (AppleInterfaceStyle is set) is treated as dark mode.
     */
    private static boolean isDarkModeMac() {
        try {
            // The key only exists while dark mode is active. When it is absent, the command exits
            // non-zero.
            Process p = new ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle").start();
            // The wait is bounded so a hung helper process cannot block theme detection for more
            // than 2 seconds. A timed-out process is killed and counts as light mode.
            boolean finished = p.waitFor(EXTERNAL_CMD_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (!finished) {
                p.destroyForcibly();
                return false;
            }
            return p.exitValue() == 0;
        } catch (Throwable t) {
            logger.debug("macOS theme detection failed", t);
            return false;
        }
    }

    /**
     * Linux: Read GNOME config via gsettings command.
     * Priority: read color-scheme key first, contains prefer-dark => dark mode; prefer-light => light mode.
     * If can't get, fallback to gtk-theme.
     */
    private static boolean isDarkModeLinux() {
        try {
            // gsettings prints quoted values such as 'prefer-dark'. execAndRead strips the quotes;
            // the contains checks would match either way.
            String colorScheme = execAndRead("gsettings", "get", "org.gnome.desktop.interface", "color-scheme").trim();
            if (colorScheme.contains("prefer-dark")) return true;
            if (colorScheme.contains("prefer-light")) return false;
            String gtkTheme = execAndRead("gsettings", "get", "org.gnome.desktop.interface", "gtk-theme").toLowerCase();
            return gtkTheme.contains("dark");
        } catch (Throwable t) {
            logger.debug("Linux theme detection failed", t);
            return false;
        }
    }

    private static String execAndRead(String... cmd) throws Exception {
        // Stderr is merged into stdout, so an error message from gsettings becomes part of the
        // parsed text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        boolean finished = p.waitFor(EXTERNAL_CMD_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        if (!finished) {
            p.destroyForcibly();
            return "";
        }
        // Output is read only after the process exits. A child that fills the pipe buffer before
        // exiting would stall until the timeout and then yield "".
        try (InputStream in = p.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("'", "");
        }
    }

}
