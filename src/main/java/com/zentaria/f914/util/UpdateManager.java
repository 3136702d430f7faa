/*
 * Chooses and runs the application's update path from the URLs held in the session, and shows the
 * JavaFX dialogs around it. applyUpdate is the main entry. On a production Mac it hands off to the
 * appcast or full-package updater. On Windows it resolves a manifest URL and runs a planned update
 * on a background task. Otherwise it falls back to the incremental updater. performUpdate and
 * performLocalUpdate download a file on a daemon thread behind a modal progress dialog; the local
 * flow also checks the MD5, applies a .patch to the installed jar when needed, and launches the
 * updater. runUpdater redeploys the bundled AutoUpdate script into the local app-data folder and
 * starts it as a separate process, passing the install dir, file name and installer name; its
 * callers exit the app three seconds later. The optional onUpdateDidNotRestart callback runs on
 * the Windows paths that end without a restart, and is passed on to the Mac and incremental
 * updaters.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ModernUpdateMetadata;
import com.zentaria.f914.update.WindowsUpdateExecutor;
import com.zentaria.f914.update.WindowsUpdatePlan;
import com.zentaria.f914.update.WindowsUpdatePlanner;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateManager {

    private static final Logger logger = LoggerFactory.getLogger(UpdateManager.class);

    /**
     * Copies the platform's updater script from the classpath into the local app-data folder,
     * replacing any earlier copy so the script matches the running build. Windows gets
     * AutoUpdate.bat, Mac and Linux get AutoUpdate.sh marked executable, and other systems get
     * nothing. Any failure is logged and swallowed, so callers must check for the file themselves,
     * as runUpdater does.
     */
    public static void bootstrapUpdaterScripts() {
        try {
            Path baseDir = BelieveConfig.getBelieveLocalAppDataUserHome();
            // Created first because Files.copy below fails when the parent folder does not exist.
            Files.createDirectories(baseDir);

            if (BelieveConfig.isWindows()) {
                deployUpdaterScriptAlwaysReplace(baseDir.resolve("AutoUpdate.bat"), "/AutoUpdate.bat", false);
            } else if (BelieveConfig.isMac() || BelieveConfig.isLinux()) {
                deployUpdaterScriptAlwaysReplace(baseDir.resolve("AutoUpdate.sh"), "/AutoUpdate.sh", true);
            }
        } catch (Exception e) {
            logger.warn("[UpdateManager] bootstrap updater scripts failed", e);
        }
    }

    /**
     * Replaces targetPath with the bytes of the classpath resource. A missing resource only logs a
     * warning and returns, which leaves any older copy in place and skips the permission step.
     * When executable is true the file gets mode rwxr-xr-x: the owner gets read, write and
     * execute, and group and others get read and execute.
     */
    private static void deployUpdaterScriptAlwaysReplace(Path targetPath, String resourcePath, boolean executable) throws IOException {
        try (InputStream in = UpdateManager.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                logger.warn("[UpdateManager] resource not found: {}", resourcePath);
                return;
            }
            // REPLACE_EXISTING makes the redeploy overwrite the existing script instead of
            // throwing FileAlreadyExistsException.
            Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }

        if (executable) {
            try {
                java.util.Set<java.nio.file.attribute.PosixFilePermission> perms = java.util.EnumSet.of(
                        java.nio.file.attribute.PosixFilePermission.OWNER_READ,
                        java.nio.file.attribute.PosixFilePermission.OWNER_WRITE,
                        java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE,
                        java.nio.file.attribute.PosixFilePermission.GROUP_READ,
                        java.nio.file.attribute.PosixFilePermission.GROUP_EXECUTE,
                        java.nio.file.attribute.PosixFilePermission.OTHERS_READ,
                        java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE
                );
                // File systems without POSIX attributes, such as the default one on Windows, throw
                // UnsupportedOperationException. That case keeps whatever permissions the copy
                // produced, and runUnixUpdater still runs chmod +x before it launches the script.
                Files.setPosixFilePermissions(targetPath, perms);
            } catch (UnsupportedOperationException ex) {
                logger.debug("[UpdateManager] POSIX permissions are unavailable; preserving copied file permissions", ex);
            }
        }
    }

    /**
     * Overload with no callback for the case where the update does not restart the app.
     */
    public static void applyUpdate(Window owner) {
        applyUpdate(owner, null);
    }

    /**
     * Reads verUrl and patchUrl from the session once and routes on them. Mac production returns
     * right after delegating. Every other case first settles the manifest URL, then does one of
     * three things: stops with the unavailable dialog, runs the planned Windows update, or falls
     * back to the incremental updater.
     */
    public static void applyUpdate(Window owner, Runnable onUpdateDidNotRestart) {
        String verUrl = BelieveManager.getSessionManager().getVerUrl();
        String patchUrl = BelieveManager.getSessionManager().getPatchUrl();

        // Only production builds on Mac take this branch. Mac dev runs fall through to the checks
        // below, where isWindows is false, so they end in IncrementalUpdater.
        if (BelieveConfig.isMac() && RuntimeMode.isProduction()) {
            ModernUpdateMetadata metadata = BelieveManager.getSessionManager().getModernUpdateMetadata();
            // targetVersion stays null when the session holds no metadata; it is passed only to
            // the full-package route.
            String targetVersion = metadata == null ? null : metadata.getVersion();
            MacUpdateRoute route = resolveMacUpdateRoute(patchUrl, verUrl);
            if (route == MacUpdateRoute.APPCAST) {
                logger.info("[applyUpdate] Mac prod → MacAppcastUpdater appcast");
                MacAppcastUpdater.runWithoutConfirmation(owner, patchUrl, onUpdateDidNotRestart);
            } else if (route == MacUpdateRoute.FULL_PACKAGE) {
                logger.info("[applyUpdate] Mac prod → API full package fallback");
                MacAppcastUpdater.runFullPackageWithoutConfirmation(owner, verUrl, targetVersion, onUpdateDidNotRestart);
            } else {
                logger.warn("[applyUpdate] Mac prod update unavailable: patchUrl and verUrl missing");
                MacAppcastUpdater.runFullPackageWithoutConfirmation(owner, verUrl, targetVersion, onUpdateDidNotRestart);
            }
            return;
        }

        // Runs on every platform that reaches this point. The session manifest URL wins; otherwise
        // a patchUrl ending in manifest.json or appcast.xml is taken as the manifest.
        String manifestUrl = resolveWindowsManifestUrl(BelieveManager.getSessionManager().getManifestUrl(), patchUrl);
        if (hasText(manifestUrl)) {
            // The resolved URL is written back to the session and to the session's metadata
            // object. The planned update task builds or reads that metadata, so either way it sees
            // the same normalized URL.
            BelieveManager.getSessionManager().setManifestUrl(manifestUrl);
            ModernUpdateMetadata metadata = BelieveManager.getSessionManager().getModernUpdateMetadata();
            if (metadata != null) {
                metadata.setManifestUrl(manifestUrl);
            }
        }

        // Stops before any download when Windows has no manifest URL, no version URL and no usable
        // patch URL. The warning dialog is shown and the callback run so the caller can carry on.
        if (isWindowsUpdateUnavailable(BelieveConfig.isWindows(), manifestUrl, patchUrl, verUrl)) {
            logger.warn("[applyUpdate] Windows update unavailable: manifestUrl missing and patchUrl is not a patch file; patchUrl={}, verUrl={}", patchUrl, verUrl);
            showUpdateUnavailableDialog(owner);
            runOnUpdateDidNotRestart(onUpdateDidNotRestart);
            return;
        }

        // On Windows, production always takes the planned route, while a dev build takes it only
        // when a manifest URL was resolved. Example: Windows dev with manifestUrl null and verUrl
        // set gives false, so IncrementalUpdater runs.
        if (shouldUseWindowsPlannedUpdate(BelieveConfig.isWindows(), RuntimeMode.isProduction(), manifestUrl)) {
            // url feeds only the log line; the planned update reads its own inputs from the
            // session.
            String url = (manifestUrl != null && !manifestUrl.isEmpty()) ? manifestUrl : verUrl;
            logger.info("[applyUpdate] Windows -> planned manifest update, mode={}, usingManifest={}, url={}",
                    RuntimeMode.current(), url != null && url.equals(manifestUrl), url);
            performWindowsPlannedUpdate(owner, onUpdateDidNotRestart);
        } else {
            logger.info("[applyUpdate] Linux/dev → IncrementalUpdater");
            IncrementalUpdater.start(owner, onUpdateDidNotRestart);
        }
    }

    /**
     * Outcome of resolveMacUpdateRoute. It is package-private, like the routing helpers below, so
     * those decisions can be checked without any UI.
     */
    enum MacUpdateRoute {
        APPCAST,
        FULL_PACKAGE,
        UNAVAILABLE
    }

    /**
     * A patch URL with text takes priority over verUrl, and whitespace-only strings count as
     * missing. Example: patchUrl " " with verUrl set gives FULL_PACKAGE.
     */
    static MacUpdateRoute resolveMacUpdateRoute(String patchUrl, String verUrl) {
        if (hasText(patchUrl)) {
            return MacUpdateRoute.APPCAST;
        }
        if (hasText(verUrl)) {
            return MacUpdateRoute.FULL_PACKAGE;
        }
        return MacUpdateRoute.UNAVAILABLE;
    }

    /**
     * Null-tolerant wrapper, so each no-restart exit can invoke the callback without its own null
     * check.
     */
    private static void runOnUpdateDidNotRestart(Runnable onUpdateDidNotRestart) {
        if (onUpdateDidNotRestart != null) {
            onUpdateDidNotRestart.run();
        }
    }

    static boolean shouldUseWindowsPlannedUpdate(boolean isWindows, boolean isProduction, String manifestUrl) {
        return isWindows && (isProduction || hasText(manifestUrl));
    }

    static boolean isWindowsUpdateUnavailable(boolean isWindows, String manifestUrl, String patchUrl, String verUrl) {
        return isWindows
                && !hasText(manifestUrl)
                && !hasText(verUrl)
                && (!hasText(patchUrl) || isWindowsFeedUrl(patchUrl));
    }

    /**
     * Null, empty and whitespace-only strings all count as having no text.
     */
    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Overload for callers that have no patch URL to fall back on.
     */
    static String resolveWindowsManifestUrl(String sessionManifestUrl) {
        return resolveWindowsManifestUrl(sessionManifestUrl, null);
    }

    static String resolveWindowsManifestUrl(String sessionManifestUrl, String patchUrl) {
        if (hasText(sessionManifestUrl)) {
            return normalizeWindowsManifestUrl(sessionManifestUrl.trim());
        }
        if (isWindowsFeedUrl(patchUrl)) {
            return normalizeWindowsManifestUrl(patchUrl.trim());
        }
        return null;
    }

    // Redirect the official-channel manifest to the update-channel manifest
    private static String normalizeWindowsManifestUrl(String manifestUrl) {
        // String.replace matches the official URL anywhere in the string; a URL that does not
        // contain it is returned unchanged.
        return manifestUrl.replace(
                "https://app-updates.example/release/official/manifest.json",
                "https://app-updates.example/release/update/manifest.json");
    }

    /**
     * Case-insensitive suffix test on the trimmed URL. Because the bare suffixes are also
     * accepted, "foo-manifest.json" counts as a feed just as "/manifest.json" does.
     */
    static boolean isWindowsFeedUrl(String url) {
        if (!hasText(url)) return false;
        String normalized = url.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.endsWith("/manifest.json")
                || normalized.endsWith("manifest.json")
                || normalized.endsWith("/appcast.xml")
                || normalized.endsWith("appcast.xml");
    }

    /**
     * Manual download flow: lets the user pick a folder and downloads the update there.
     */
    public static void performUpdate(Window parentWindow, String downloadUrl) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(BelieveManager.getI18nUtil().get("update.performUpdate.title"));
        directoryChooser.setInitialDirectory(BelieveConfig.getBelieveUserHome().toFile());

        // A null result means the chooser was dismissed; the user gets an information alert and
        // nothing is downloaded.
        final File selectedDir = directoryChooser.showDialog(parentWindow);
        if (selectedDir == null) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, BelieveManager.getI18nUtil().get("update.performUpdate.cancel"), ButtonType.OK);
            alert.initOwner(parentWindow);
            alert.showAndWait();
            return;
        }

        // This dialog's progress bar is never bound to the task, so it stays indeterminate for the
        // whole download.
        Stage progressDialog = createProgressDialog(parentWindow, BelieveManager.getI18nUtil().get("update.performUpdate.download"));

        // Runs off the FX thread. FileDownloader reports bytes done and the total, and
        // updateProgress turns them into the task's progress.
        Task<Path> downloadTask = new Task<>() {
            @Override
            protected Path call() throws Exception {
                try {
                    final Path downloadsDir = selectedDir.toPath();
                    return FileDownloader.downloadFile(downloadUrl, downloadsDir, (done, total) -> updateProgress(done, total));
                } catch (InterruptedIOException e) {
                    return null;
                } catch (IOException e) {
                    // Other I/O errors are wrapped with the localized failure prefix as the
                    // message, which showErrorDialog then displays.
                    throw new RuntimeException(BelieveManager.getI18nUtil().get("update.performUpdate.downloadFail").concat(String.valueOf(e.getMessage())), e);
                }
            }
        };

        Thread downloadThread = new Thread(downloadTask, "UpdateDownload-Manual");
        // Daemon thread, so a download still running does not keep the JVM alive at exit.
        downloadThread.setDaemon(true);

        // Closing the dialog while the task runs cancels it and interrupts the download thread. A
        // close after the task has finished just closes the window.
        progressDialog.setOnCloseRequest(event -> {
            if (downloadTask.isRunning()) {
                logger.info("[UpdateManager] user cancelled manual update download");
                downloadTask.cancel(true);
                downloadThread.interrupt();
            }
        });

        // Task handlers already run on the FX thread; runLater here defers the dialog work to a
        // later pulse.
        downloadTask.setOnSucceeded(event -> Platform.runLater(() -> {
            progressDialog.close();
            Path downloadedFile = downloadTask.getValue();
            if (downloadedFile != null) {
                showCompletionDialog(parentWindow, downloadedFile);
            }
        }));

        downloadTask.setOnFailed(event -> Platform.runLater(() -> {
            progressDialog.close();
            showErrorDialog(parentWindow, downloadTask.getException());
        }));

        downloadTask.setOnCancelled(event -> Platform.runLater(progressDialog::close));

        // Handlers are attached before the thread starts, so a very fast finish is not missed.
        downloadThread.start();
        progressDialog.show();
    }

    /**
     * Builds an application-modal window with the app icon and an unbound, indeterminate progress
     * bar. The icon resource must exist, or requireNonNull throws NullPointerException before any
     * window is returned.
     */
    private static Stage createProgressDialog(Window parent, String title) {
        Stage dialog = new Stage();
        dialog.initOwner(parent);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(title);
        dialog.getIcons().add(new Image(Objects.requireNonNull(UpdateManager.class.getResourceAsStream("/images/believe-87x87.png"))));

        ProgressBar progressBar = new ProgressBar();
        progressBar.setPrefWidth(300);
        VBox layout = new VBox(10, new Label(BelieveManager.getI18nUtil().get("update.performUpdate.downloading")), progressBar);
        layout.setStyle("-fx-padding: 15; -fx-alignment: center;");

        dialog.setScene(new Scene(layout));
        return dialog;
    }

    /**
     * Shows the saved path with a single OK button; only that OK result goes on to reveal the
     * file's location.
     */
    private static void showCompletionDialog(Window parent, Path downloadedFile) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(parent);
        alert.setTitle(BelieveManager.getI18nUtil().get("update.performUpdate.compleTitle"));
        alert.setHeaderText(null);
        alert.setContentText(BelieveManager.getI18nUtil().get("update.performUpdate.compleDesc").concat("\n\n").concat(String.valueOf(downloadedFile)));

        ButtonType okButton = new ButtonType(BelieveManager.getI18nUtil().get("okButtonType"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(okButton);

        alert.showAndWait().ifPresent(buttonType -> {
            if (buttonType == okButton) {
                openFileLocation(downloadedFile);
            }
        });
    }

    /**
     * Displays only getMessage of the throwable, so wrapped download failures show their localized
     * prefix and reason.
     */
    private static void showErrorDialog(Window parent, Throwable e) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(parent);
        alert.setTitle("error");
        alert.setHeaderText("fail");
        alert.setContentText("reason: " + e.getMessage());
        alert.showAndWait();
    }

    /**
     * Reveals the file in the platform file manager, choosing the command from the os.name
     * property. Windows uses Explorer with the file selected, Mac uses open -R, Linux or Unix uses
     * xdg-open on the parent folder, and anything else uses Desktop.open on the parent folder. A
     * null or missing file is ignored, and the started process is not waited on.
     */
    private static void openFileLocation(Path file) {
        try {
            if (file != null && Files.exists(file)) {
                String os = System.getProperty("os.name").toLowerCase();
                if (os.contains("win")) {
                    new ProcessBuilder("explorer.exe", "/select,", file.toString()).start();
                } else if (os.contains("mac")) {
                    new ProcessBuilder("open", "-R", file.toString()).start();
                } else if (os.contains("nux") || os.contains("nix")) {
                    new ProcessBuilder("xdg-open", file.getParent().toString()).start();
                } else {
                    Desktop.getDesktop().open(file.getParent().toFile());
                }
            }
        } catch (Exception ex) {
            // Launch failures are logged and then reported in an alert that runLater posts to the
            // FX thread.
            LogSanitizer.logException(ex);
            Platform.runLater(() -> {
                Alert errorAlert = new Alert(Alert.AlertType.ERROR, BelieveManager.getI18nUtil().get("update.performUpdate.openFolderErr").concat(String.valueOf(ex.getMessage())), ButtonType.OK);
                errorAlert.showAndWait();
            });
        }
    }

    /**
     * Downloads an update (full package or .patch) into the local update folder,
     * verifies its MD5 and hands it to the platform AutoUpdate script.
     */
    public static void performLocalUpdate(Window parentWindow, String downloadUrl) {
        Path baseDir = BelieveConfig.getBelieveLocalAppDataUserHome();
        Path updatePath = baseDir.resolve("update");
        try {
            // The update folder must exist before FileDownloader writes into it; failing to create
            // it ends the flow with an error dialog.
            Files.createDirectories(updatePath);
        } catch (IOException e) {
            showErrorDialog(parentWindow, e);
            return;
        }

        ProgressBar progressBar = new ProgressBar(0d);
        Label percentLabel = new Label("0%");
        Stage progressDialog = createProgressLocalAppDataDialog(parentWindow, BelieveManager.getI18nUtil().get("update.now"), progressBar, percentLabel);

        Task<Path> downloadTask = new Task<>() {
            @Override
            protected Path call() throws Exception {
                try {
                    final Path downloadsDir = updatePath;
                    return FileDownloader.downloadFile(downloadUrl, downloadsDir, (done, total) -> updateProgress(done, total));
                } catch (InterruptedIOException e) {
                    return null;
                } catch (IOException e) {
                    throw new RuntimeException(BelieveManager.getI18nUtil().get("update.performUpdate.downloadFail").concat(String.valueOf(e.getMessage())), e);
                }
            }
        };

        // Bound so the bar follows the task; the task's starting value of -1 shows as an
        // indeterminate bar.
        progressBar.progressProperty().bind(downloadTask.progressProperty());
        // Task progress is -1 until the first update, so negative values display as 0%. Example:
        // 0.456 times 100 is 45.6, which rounds to 46%.
        downloadTask.progressProperty().addListener((obs, oldVal, newVal) -> {
            double progress = newVal == null ? 0d : newVal.doubleValue();
            if (progress < 0d) {
                percentLabel.setText("0%");
            } else {
                int percent = (int) Math.round(progress * 100);
                percentLabel.setText(percent + "%");
            }
        });

        Thread downloadThread = new Thread(downloadTask, "UpdateDownload-Local");
        downloadThread.setDaemon(true);

        progressDialog.setOnCloseRequest(event -> {
            if (downloadTask.isRunning()) {
                logger.info("[UpdateManager] user cancelled local update download");
                downloadTask.cancel(true);
                downloadThread.interrupt();
            }
        });

        // Order matters here: the MD5 check runs before any patching or launching, so a file with
        // a mismatched hash returns before the updater is started.
        downloadTask.setOnSucceeded(event -> {
            progressDialog.close();
            Path downloadedFile = downloadTask.getValue();
            // Null means the download was interrupted; nothing is verified or launched.
            if (downloadedFile == null) {
                return;
            }

            // The .patch suffix decides both which hash is expected and whether a patch step
            // follows. Patch files are checked against patchMd5, and everything else against
            // verMd5.
            boolean isPatch = downloadedFile.toString().endsWith(".patch");
            String expectedMd5 = isPatch
                    ? com.zentaria.f914.manager.BelieveManager.getSessionManager().getPatchMd5()
                    : com.zentaria.f914.manager.BelieveManager.getSessionManager().getVerMd5();
            if (!com.zentaria.f914.util.MD5Utils.verifyFile(downloadedFile.toFile(), expectedMd5)) {
                logger.error("[UpdateManager] MD5 mismatch: file={}, expected={}", downloadedFile, expectedMd5);
                try {
                    // The mismatched file is removed from the update folder; a failed delete is
                    // only logged.
                    Files.deleteIfExists(downloadedFile);
                } catch (IOException ex) {
                    logger.warn("[UpdateManager] failed to delete an update artifact after MD5 validation", ex);
                }
                showErrorDialog(parentWindow, new RuntimeException(BelieveManager.getI18nUtil().get("update.md5.mismatch")));
                return;
            }
            logger.info("[UpdateManager] MD5 verified: {}", downloadedFile);

            Path fileToRun = downloadedFile;
            // The patch is applied to the installed jar to build a new jar beside the download.
            // That new jar, not the .patch file, is what the updater script receives.
            if (isPatch) {
                try {
                    Path installDir = BelieveConfig.getInstallDir();
                    if (installDir == null) {
                        // A missing install dir is raised as IOException so it goes through the
                        // same patch-failure dialog below.
                        throw new IOException("Install dir unavailable");
                    }
                    Path currentJar = BelieveConfig.resolveInstalledJar(installDir);
                    Path updatedJar = downloadedFile.getParent().resolve("Believe_new.jar");
                    PatchUtils.applyPatch(currentJar.toFile(), downloadedFile.toFile(), updatedJar.toFile());
                    fileToRun = updatedJar;
                } catch (IOException e) {
                    logger.error("Failed to apply patch: " + downloadedFile, e);
                    showErrorDialog(parentWindow, new RuntimeException("Patch application failed: " + e.getMessage(), e));
                    return;
                }
            }

            // The completion alert has no buttons and is shown without waiting, so it does not
            // block the updater launch below.
            showCompletionUpdateDialog(parentWindow);
            runUpdater(fileToRun);

            // The alert stays on screen for three seconds after the updater launch, and then
            // Platform.exit and System.exit(0) end this app.
            PauseTransition delay = new PauseTransition(Duration.seconds(3));
            delay.setOnFinished(finished -> {
                Platform.exit();
                System.exit(0);
            });
            delay.play();
        });

        downloadTask.setOnFailed(event -> {
            progressDialog.close();
            showErrorDialog(parentWindow, downloadTask.getException());
        });

        downloadTask.setOnCancelled(event -> progressDialog.close());

        downloadThread.start();
        progressDialog.show();
    }

    /**
     * Overload without a no-restart callback.
     */
    private static void performWindowsPlannedUpdate(Window parentWindow) {
        performWindowsPlannedUpdate(parentWindow, null);
    }

    /**
     * Windows route. The task builds or reuses the update metadata, lets WindowsUpdatePlanner
     * choose a plan, and runs it with WindowsUpdateExecutor in the update folder, reporting
     * progress through the task. Unlike performLocalUpdate, this method creates no folder and does
     * no MD5 check itself.
     */
    private static void performWindowsPlannedUpdate(Window parentWindow, Runnable onUpdateDidNotRestart) {
        Path baseDir = BelieveConfig.getBelieveLocalAppDataUserHome();
        Path updatePath = baseDir.resolve("update");

        ProgressBar progressBar = new ProgressBar(0d);
        Label percentLabel = new Label("0%");
        Stage progressDialog = createProgressLocalAppDataDialog(parentWindow, BelieveManager.getI18nUtil().get("update.now"), progressBar, percentLabel);

        Task<Path> updateTask = new Task<>() {
            @Override
            protected Path call() throws Exception {
                // The session metadata is read on the worker thread when the task starts, so it
                // sees the manifest URL that applyUpdate wrote back.
                com.zentaria.f914.models.ModernUpdateMetadata metadata =
                        com.zentaria.f914.manager.BelieveManager.getSessionManager().getModernUpdateMetadata();
                if (metadata == null) {
                    // No metadata in the session: build it from the session's individual update fields.
                    metadata = new com.zentaria.f914.models.ModernUpdateMetadata();
                    metadata.setVersion(com.zentaria.f914.manager.BelieveManager.getSessionManager().getVerNumber());
                    metadata.setUrl(com.zentaria.f914.manager.BelieveManager.getSessionManager().getVerUrl());
                    metadata.setMd5(com.zentaria.f914.manager.BelieveManager.getSessionManager().getVerMd5());
                    metadata.setPatchUrl(com.zentaria.f914.manager.BelieveManager.getSessionManager().getPatchUrl());
                    metadata.setPatchMd5(com.zentaria.f914.manager.BelieveManager.getSessionManager().getPatchMd5());
                    metadata.setManifestUrl(com.zentaria.f914.manager.BelieveManager.getSessionManager().getManifestUrl());
                    metadata.setManifestMd5(com.zentaria.f914.manager.BelieveManager.getSessionManager().getManifestMd5());
                }
                // The executor's result is the file passed to the updater script. A null result
                // makes onSucceeded skip the launch and run only the callback.
                WindowsUpdatePlan plan = new WindowsUpdatePlanner().decide(metadata);
                WindowsUpdateExecutor executor = new WindowsUpdateExecutor(updatePath,
                        (done, total) -> updateProgress(done, total));
                return executor.execute(plan);
            }
        };

        progressBar.progressProperty().bind(updateTask.progressProperty());
        updateTask.progressProperty().addListener((obs, oldVal, newVal) -> {
            double progress = newVal == null ? 0d : newVal.doubleValue();
            // Same display rule as the local flow: -1 before any progress shows 0%, and any other
            // value is multiplied by 100 and rounded.
            percentLabel.setText(progress < 0d ? "0%" : Math.round(progress * 100) + "%");
        });

        Thread updateThread = new Thread(updateTask, "WindowsUpdate-Planned");
        updateThread.setDaemon(true);
        progressDialog.setOnCloseRequest(event -> {
            if (updateTask.isRunning()) {
                logger.info("[UpdateManager] user cancelled Windows planned update");
                updateTask.cancel(true);
                updateThread.interrupt();
            }
        });

        updateTask.setOnSucceeded(event -> {
            progressDialog.close();
            Path fileToRun = updateTask.getValue();
            if (fileToRun == null) {
                runOnUpdateDidNotRestart(onUpdateDidNotRestart);
                return;
            }
            showCompletionUpdateDialog(parentWindow);
            // runUpdater launches the updater script as a detached child process;
            // the app then exits after 3s.
            runUpdater(fileToRun);
            // Same three-second exit as performLocalUpdate; the callback is not run on this path
            // because the app ends.
            PauseTransition delay = new PauseTransition(Duration.seconds(3));
            delay.setOnFinished(finished -> {
                Platform.exit();
                System.exit(0);
            });
            delay.play();
        });

        // A failure whose message marks the manifest as missing or invalid, or reports a 404, is
        // shown as the latest-version notice instead of an error. Both outcomes still run the
        // callback.
        updateTask.setOnFailed(event -> {
            progressDialog.close();
            Throwable failure = updateTask.getException();
            if (isManifestUpdateUnavailable(failure)) {
                logger.info("[UpdateManager] Windows manifest unavailable; showing latest-version dialog", failure);
                showLatestVersionDialog(parentWindow);
                runOnUpdateDidNotRestart(onUpdateDidNotRestart);
                return;
            }
            showErrorDialog(parentWindow, failure);
            runOnUpdateDidNotRestart(onUpdateDidNotRestart);
        });
        // A cancel from closing the dialog also counts as an update that did not restart.
        updateTask.setOnCancelled(event -> {
            progressDialog.close();
            runOnUpdateDidNotRestart(onUpdateDidNotRestart);
        });
        updateThread.start();
        progressDialog.show();
    }

    /**
     * Classifies only by substrings of the top-level message; the cause chain is not inspected.
     * Example: "HTTP err: 404" gives true, while a null message is treated as empty and gives
     * false.
     */
    private static boolean isManifestUpdateUnavailable(Throwable failure) {
        if (failure == null) {
            return false;
        }
        String message = failure.getMessage();
        if (message == null) {
            message = "";
        }
        return message.contains("Manifest update failed")
                || message.contains("Invalid app-files manifest")
                || message.contains("err: 404");
    }

    /**
     * Like createProgressDialog, but the caller supplies the bar and percent label so it can bind
     * them to its own task. The window is not resizable.
     */
    private static Stage createProgressLocalAppDataDialog(Window parent, String title, ProgressBar progressBar, Label percentLabel) {
        Stage dialog = new Stage();
        dialog.initOwner(parent);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(title);
        dialog.getIcons().add(new Image(Objects.requireNonNull(UpdateManager.class.getResourceAsStream("/images/believe-87x87.png"))));

        progressBar.setPrefWidth(300);
        Label msgLabel = new Label(BelieveManager.getI18nUtil().get("update.performUpdate.downloading"));
        VBox layout = new VBox(10, msgLabel, progressBar, percentLabel);
        layout.setAlignment(Pos.CENTER);
        layout.setStyle("-fx-padding: 15;");

        dialog.setScene(new Scene(layout));
        dialog.setResizable(false);
        return dialog;
    }

    /**
     * Blocks in showAndWait until a button or a close ends the dialog, then stores the choice as a
     * Boolean in the returned stage's user data. Only the update button gives true; Escape, the
     * cancel button or closing the window leave false.
     */
    public static Stage createUpdateConfirmDialog(Window parent, String title) {
        Stage dialog = new Stage();
        dialog.initOwner(parent);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(title);
        dialog.getIcons().add(new Image(Objects.requireNonNull(UpdateManager.class.getResourceAsStream("/images/believe-87x87.png"))));

        Label message = new Label(BelieveManager.getI18nUtil().get("update.confirm.message"));
        message.setWrapText(true);

        Button btnUpdate = new Button(BelieveManager.getI18nUtil().get("update.now"));
        Button btnCancel = new Button(BelieveManager.getI18nUtil().get("update.morelater"));

        btnUpdate.setDefaultButton(true);
        btnCancel.setCancelButton(true);

        // One-element array, so the button lambdas can write the result that a local variable
        // would not allow.
        final boolean[] result = {false};
        btnUpdate.setOnAction(e -> {
            result[0] = true;
            dialog.close();
        });
        btnCancel.setOnAction(e -> {
            result[0] = false;
            dialog.close();
        });

        HBox buttonBox = new HBox(10, btnUpdate, btnCancel);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        VBox layout = new VBox(15, message, buttonBox);
        layout.setStyle("-fx-padding: 20;");
        layout.setPrefWidth(380);

        dialog.setScene(new Scene(layout));
        dialog.showAndWait();
        // Set after the dialog has closed, so callers read getUserData() only once this method
        // returns.
        dialog.setUserData(result[0]);
        
        return dialog;
    }

    /**
     * The buttons are cleared, and JavaFX does not let the user close a dialog that has none. The
     * alert is shown without waiting and stays up while the exit countdown runs.
     */
    private static void showCompletionUpdateDialog(Window parent) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(parent);
        alert.setTitle(BelieveManager.getI18nUtil().get("update.title"));
        alert.setHeaderText(null);
        alert.setContentText(BelieveManager.getI18nUtil().get("update.progress.message"));
        alert.getButtonTypes().clear();

        alert.show();
    }

    /**
     * Blocking alert; the caller continues only after it is dismissed.
     */
    public static void showLatestVersionDialog(Window parent) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(parent);
        alert.setTitle(BelieveManager.getI18nUtil().get("update.title"));
        alert.setHeaderText(null);
        alert.setContentText(BelieveManager.getI18nUtil().get("update.latest"));

        alert.showAndWait();
    }

    /**
     * Blocking warning used when Windows has no URL it can update from.
     */
    public static void showUpdateUnavailableDialog(Window parent) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.initOwner(parent);
        alert.setTitle(BelieveManager.getI18nUtil().get("update.title"));
        alert.setHeaderText(null);
        alert.setContentText(BelieveManager.getI18nUtil().get("update.unavailable"));

        alert.showAndWait();
    }

    /**
     * Launches the redeployed AutoUpdate script for a file already in the update folder. Only that
     * file's name is passed, and the script runs with the app-data folder as its working
     * directory. A missing script returns early and any exception is logged, not thrown, so the
     * caller is not told about either.
     */
    public static void runUpdater(Path updatePath) {
        try {
            Path baseDir = BelieveConfig.getBelieveLocalAppDataUserHome();
            Files.createDirectories(baseDir);

            // Redeploy the updater script from the JAR on every update
            bootstrapUpdaterScripts();

            // Post-bootstrap existence check: bootstrapUpdaterScripts swallows exceptions
            // (catch logs only), so the deployed script may not exist. Abort fail-fast
            // rather than start a detached child with no script (would silently fail).
            if (BelieveConfig.isWindows()) {
                Path batPath = baseDir.resolve("AutoUpdate.bat");
                if (!Files.exists(batPath)) {
                    logger.error("AutoUpdate.bat missing at {}; installer may be corrupted", batPath);
                    return;
                }
            } else if (BelieveConfig.isMac() || BelieveConfig.isLinux()) {
                Path shPath = baseDir.resolve("AutoUpdate.sh");
                if (!Files.exists(shPath)) {
                    logger.error("AutoUpdate.sh missing at {}; installer may be corrupted", shPath);
                    return;
                }
            }

            // A missing install dir becomes an empty argument instead of stopping the launch.
            Path installDir = BelieveConfig.getInstallDir();
            String installDirStr = installDir != null ? installDir.toString() : "";
            String updateFileName = updatePath.getFileName().toString();
            String installerName  = BelieveConfig.getInstallerName(updateFileName);
            // os is used only in the unsupported-OS message.
            String os = System.getProperty("os.name").toLowerCase();

            if (BelieveConfig.isWindows()) {
                runWindowsUpdater(baseDir, installDirStr, updateFileName, installerName);
            } else if (BelieveConfig.isMac()) {
                runUnixUpdater(baseDir, installDirStr, updateFileName, installerName);
            } else if (BelieveConfig.isLinux()) {
                runUnixUpdater(baseDir, installDirStr, updateFileName, installerName);
            } else {
                throw new UnsupportedOperationException("Unsupported OS: " + os);
            }

        } catch (Exception e) {
            logger.error("runUpdater failed", e);
        }
    }

    /**
     * cmd /c start runs the batch file in its own console window, apart from this process. The
     * empty quoted string fills start's title slot, because start takes the first quoted argument
     * as the window title. The last three arguments reach the script as its positional parameters.
     */
    private static void runWindowsUpdater(Path baseDir, String installDirStr, String zipName, String installerName) throws IOException {
        Path batPath = baseDir.resolve("AutoUpdate.bat");
        new ProcessBuilder(
                "cmd", "/c", "start", "\"\"", batPath.toString(),
                installDirStr, zipName, installerName
        ).directory(baseDir.toFile())
                .start();
    }

    // macOS & Linux: chmod +x via Java, then nohup (quiet launch, no Terminal window)
    private static void runUnixUpdater(Path baseDir, String installDirStr, String zipName, String installerName) throws IOException, InterruptedException {
        // Line endings are normalized before launch because bash reads a trailing CR as part of
        // each command. chmod is then awaited, so the mode change is done before the script
        // starts.
        Path shPath = baseDir.resolve("AutoUpdate.sh");
        normalizeShell(shPath);

        // chmod +x via ProcessBuilder
        new ProcessBuilder("chmod", "+x", shPath.toString())
                .directory(baseDir.toFile())
                .start()
                .waitFor();

        // 以 nohup 靜默啟動（背景執行、不開 Terminal），並將 stdout/stderr 附加寫入 update-launcher.log。
        Path launcherLog = baseDir.resolve("update-launcher.log");
        // Output is appended rather than replaced, so earlier launch logs are kept. start() is not
        // waited on, so the script keeps running while this app exits.
        new ProcessBuilder("nohup", "/bin/bash", shPath.toString(),
                installDirStr, zipName, installerName)
                .directory(baseDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(launcherLog.toFile()))
                .start();
    }

    // Strip BOM, convert CRLF/CR -> LF
    private static void normalizeShell(Path shPath) {
        // Rewrites the script in place with a leading UTF-8 byte-order mark removed and every CR
        // or CRLF turned into LF. CRLF is replaced before lone CR, so a pair becomes one LF, not
        // two. Errors are only logged, and the launch goes on with the file as it is.
        try {
            byte[] bytes = Files.readAllBytes(shPath);
            if (bytes.length >= 3
                    && (bytes[0] & 0xFF) == 0xEF
                    && (bytes[1] & 0xFF) == 0xBB
                    && (bytes[2] & 0xFF) == 0xBF) {
                bytes = Arrays.copyOfRange(bytes, 3, bytes.length);
            }
            String content = new String(bytes, StandardCharsets.UTF_8);
            content = content.replace("\r\n", "\n");
            content = content.replace("\r", "\n");
            Files.write(shPath, content.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            logger.warn("[UpdateManager] failed to normalize updater script {}", shPath, e);
        }
    }

}
