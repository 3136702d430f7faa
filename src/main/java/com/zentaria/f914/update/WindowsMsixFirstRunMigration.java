/*
 * Decides, on a Windows launch from an MSIX package, whether to offer removal of an older EXE
 * installation, then removes it and ensures the desktop shortcut on a background thread.
 * `schedule` wires real system hooks into an instance and calls `run` on the JavaFX application
 * thread. `run` checks the platform and package identity, reads a marker file, locates an
 * uninstaller and asks the user. It writes the marker before any background work. Every injected
 * hook call is wrapped so a failure is logged instead of propagating to the caller.
 */
package com.zentaria.f914.update;

import com.zentaria.f914.manager.BelieveManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MSIX launch on Windows:
 * 1. Detect the old Inno installation.
 * 2. Ask once whether to remove it.
 * 3. Ensure the desktop shortcut exists.
 */
public final class WindowsMsixFirstRunMigration {

    private static final Logger logger = LoggerFactory.getLogger(WindowsMsixFirstRunMigration.class);
    /**
     * File name under `LOCALAPPDATA\Believe`. Its presence means either no old installation was
     * found or the user already answered the prompt.
     */
    private static final String MIGRATION_MARKER = ".msix-inno-migration-v1";

    private final BooleanSupplier windows;
    private final BooleanSupplier packagedProcess;
    private final BooleanSupplier migrationHandled;
    private final Runnable markMigrationHandled;
    private final Supplier<Optional<Path>> uninstallerLocator;
    private final Predicate<Path> uninstallerRunner;
    private final BooleanSupplier shortcutCreator;
    /**
     * Yields true only when the user picked removal. A throwing supplier is treated as "keep".
     */
    private final BooleanSupplier confirmation;
    private final Executor backgroundExecutor;

    WindowsMsixFirstRunMigration(
            BooleanSupplier windows,
            BooleanSupplier packagedProcess,
            BooleanSupplier migrationHandled,
            Runnable markMigrationHandled,
            Supplier<Optional<Path>> uninstallerLocator,
            Predicate<Path> uninstallerRunner,
            BooleanSupplier shortcutCreator,
            BooleanSupplier confirmation,
            Executor backgroundExecutor) {
        this.windows = windows;
        this.packagedProcess = packagedProcess;
        this.migrationHandled = migrationHandled;
        this.markMigrationHandled = markMigrationHandled;
        this.uninstallerLocator = uninstallerLocator;
        this.uninstallerRunner = uninstallerRunner;
        this.shortcutCreator = shortcutCreator;
        this.confirmation = confirmation;
        this.backgroundExecutor = backgroundExecutor;
    }

    /** Runs the migration on the JavaFX application thread. */
    public static void schedule(Stage owner) {
        // The instance is built inside the action, so detection and the dialog run on whichever
        // thread executes it.
        Runnable action = () -> {
            WindowsLegacyBelieveInstall legacyInstall = new WindowsLegacyBelieveInstall();
            WindowsMsixFirstRunMigration migration = new WindowsMsixFirstRunMigration(
                    () -> System.getProperty("os.name", "").toLowerCase().contains("win"),
                    WindowsPackageIdentity::isPackagedProcess,
                    WindowsMsixFirstRunMigration::isMigrationHandled,
                    WindowsMsixFirstRunMigration::markMigrationHandled,
                    legacyInstall::findUninstaller,
                    legacyInstall::runUninstaller,
                    WindowsMsixDesktopShortcut::ensureShortcut,
                    () -> showConfirmation(owner),
                    WindowsMsixFirstRunMigration::startDaemon);
            migration.run();
        };
        // `showConfirmation` relies on `Alert.showAndWait`, which must run on the JavaFX
        // application thread, so calls from other threads are deferred with `runLater`.
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    void run() {
        // Non-Windows or unpackaged processes do nothing at all, not even shortcut creation. A
        // check that throws counts as false.
        if (!safeGet(windows, false) || !safeGet(packagedProcess, false)) {
            return;
        }
        // Once handled, detection and the prompt are skipped, but the shortcut is still ensured on
        // every launch.
        if (safeGet(migrationHandled, false)) {
            runInBackground(false, null);
            return;
        }

        Optional<Path> uninstaller;
        try {
            uninstaller = uninstallerLocator.get();
        } catch (Throwable t) {
            logger.warn("Legacy Believe install detection failed", t);
            runInBackground(false, null);
            return;
        }
        // No old installation found: the marker is written so later launches skip detection.
        if (uninstaller.isEmpty()) {
            markMigrationHandledSafely();
            runInBackground(false, null);
            return;
        }

        // The marker is written after the dialog whatever the answer, so a user who chose "keep"
        // is not asked again.
        boolean confirmed = safeGet(confirmation, false);
        markMigrationHandledSafely();
        runInBackground(confirmed, uninstaller.get());
    }

    /**
     * Shortcut creation sits in `finally`, so it runs after an uninstall that succeeded, returned
     * false or threw.
     */
    private void runInBackground(boolean uninstall, Path uninstaller) {
        try {
            backgroundExecutor.execute(() -> {
                try {
                    if (uninstall && uninstaller != null) {
                        boolean removed = uninstallerRunner.test(uninstaller);
                        if (!removed) {
                            logger.info("Legacy Believe installation was kept");
                        }
                    }
                } catch (Throwable t) {
                    logger.warn("Legacy Believe uninstall failed", t);
                } finally {
                    try {
                        shortcutCreator.getAsBoolean();
                    } catch (Throwable t) {
                        logger.warn("MSIX desktop shortcut creation failed", t);
                    }
                }
            });
        } catch (Throwable t) {
            // If the executor rejects the task, neither the uninstall nor the shortcut happens,
            // even though the marker may already be written.
            logger.warn("Unable to schedule Windows MSIX migration work", t);
        }
    }

    private void markMigrationHandledSafely() {
        try {
            markMigrationHandled.run();
        } catch (Throwable t) {
            logger.warn("Unable to persist Windows MSIX migration state", t);
        }
    }

    /**
     * With no usable marker path this always reports "not handled", so detection repeats on each
     * launch.
     */
    private static boolean isMigrationHandled() {
        Path marker = migrationMarkerPath();
        return marker != null && Files.isRegularFile(marker);
    }

    private static void markMigrationHandled() {
        Path marker = migrationMarkerPath();
        if (marker == null) return;
        try {
            // The `Believe` folder may not exist yet, so parent directories are created before
            // writing.
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "handled\n", StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.warn("Unable to write Windows MSIX migration marker: {}", marker, e);
        }
    }

    private static Path migrationMarkerPath() {
        String localAppData = System.getenv("LOCALAPPDATA");
        // An unset or blank `LOCALAPPDATA` disables marker persistence entirely; both reading and
        // writing the marker become no-ops.
        if (localAppData == null || localAppData.isBlank()) return null;
        try {
            return Path.of(localAppData, "Believe", MIGRATION_MARKER).toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            logger.warn("Invalid LOCALAPPDATA for Windows MSIX migration");
            return null;
        }
    }

    private static boolean showConfirmation(Stage owner) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(i18n("windows.msix.migration.title", "相信Believe 安裝升級"));
        alert.setHeaderText(i18n("windows.msix.migration.header", "偵測到舊版相信Believe"));
        alert.setContentText(i18n("windows.msix.migration.content",
                "是否移除舊版 EXE 安裝？聊天資料與個人設定會保留。"));
        // With an owner, the dialog blocks only that window and stays attached to it.
        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        ButtonType remove = new ButtonType(i18n("windows.msix.migration.remove", "移除舊版"), ButtonBar.ButtonData.OK_DONE);
        ButtonType keep = new ButtonType(i18n("windows.msix.migration.keep", "保留舊版"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(remove, keep);
        // An empty result from `showAndWait` maps to `keep`, so only an explicit click on `remove`
        // returns true.
        return alert.showAndWait().orElse(keep) == remove;
    }

    private static String i18n(String key, String fallback) {
        try {
            // Any failure, such as the manager not being initialised yet, falls back to the
            // embedded text.
            return BelieveManager.getI18nUtil().get(key, fallback);
        } catch (Throwable t) {
            logger.debug("Unable to resolve migration i18n key {}", key, t);
            return fallback;
        }
    }

    private static boolean safeGet(BooleanSupplier supplier, boolean fallback) {
        try {
            return supplier.getAsBoolean();
        } catch (Throwable t) {
            logger.warn("Windows MSIX migration prerequisite failed", t);
            return fallback;
        }
    }

    /**
     * A daemon thread, so the JVM can exit without waiting for a running uninstall or shortcut
     * step.
     */
    private static void startDaemon(Runnable command) {
        Thread thread = new Thread(command, "windows-msix-migration");
        thread.setDaemon(true);
        thread.start();
    }
}
