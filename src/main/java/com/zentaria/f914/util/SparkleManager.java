/*
 * On macOS only, tries once at class load to load the Sparkle framework through JNA from inside
 * the application bundle given by BelieveConfig's install directory. On other platforms, or when
 * loading fails, lib stays null. isAvailable reports whether loading succeeded. checkForUpdates
 * logs a warning and returns when it did not.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkleManager {
    private static final Logger logger = LoggerFactory.getLogger(SparkleManager.class);

    /**
     * Assigned only by the static initializer, and only when the framework file exists and loads.
     */
    private static SparkleLibrary lib;

    static {
        if (Platform.isMac()) {
            try {
                // Find the path to the Sparkle framework
                String frameworkPath = getFrameworkPath();
                
                // A null path, used when the install directory is not a .app bundle, also takes
                // the warning branch and logs "null".
                if (frameworkPath != null && new File(frameworkPath).exists()) {
                    lib = Native.load(frameworkPath, SparkleLibrary.class);
                    logger.info("Sparkle framework loaded successfully from: {}", frameworkPath);
                } else {
                    logger.warn("Sparkle framework not found at: {}", frameworkPath);
                }
            } catch (Throwable e) {
                logger.error("Failed to load Sparkle framework", e);
            }
        }
    }

    private static String getFrameworkPath() {
        try {
            Path installDir = BelieveConfig.getInstallDir();
            // Only a bundle directory counts: for example /Applications/Foo.app resolves to
            // Foo.app/Contents/Frameworks/Sparkle.framework/Versions/B/Sparkle.
            if (installDir == null || !installDir.toString().endsWith(".app")) {
                return null;
            }
            return installDir.resolve("Contents/Frameworks/Sparkle.framework/Versions/B/Sparkle")
                    .toAbsolutePath()
                    .toString();
        } catch (Exception e) {
            logger.warn("[SparkleManager] Failed to resolve Sparkle framework path", e);
            return null;
        }
    }

    public static void checkForUpdates() {
        if (lib == null) {
            logger.warn("Sparkle is not available on this platform or failed to load.");
            return;
        }

        try {
            // The native update trigger is not wired; only the request is logged
            logger.info("Triggering Sparkle update check...");
        } catch (Exception e) {
            logger.error("Error triggering Sparkle update", e);
        }
    }

    public static boolean isAvailable() {
        return lib != null;
    }

    public static boolean isWired() {
        // Constant false, independent of whether the framework loaded.
        return false;
    }

    /**
     * Native Library Interface for Sparkle.
     */
    public interface SparkleLibrary extends Library {
        /**
         * JNA binds each method to the native symbol with the same name in the loaded framework.
         */
        long SUUpdater_sharedUpdater();
        void SUUpdater_checkForUpdates(long updater, long sender);
    }
}
