/*
 * Downloads an update, checks its MD5, and then either patches the installed jar and restarts the
 * app through a bash script, or hands a full package to the installer; in both cases the JVM exits
 * after a delay. start runs on the FX thread. It picks the URL from session values, shows a modal
 * progress dialog, and runs the download Task on a daemon thread. The Task's FX-thread callbacks
 * pass the verified file to handleDownloaded, which branches to notifyDevMode,
 * runFullPackageUpdate or the patch-and-scheduleUnixRestart path. Cancelling, download failure,
 * MD5 failure, a missing jar and patch failure all end by running the optional
 * onUpdateDidNotRestart callback.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 增量更新器。
 *
 * <p>更新地址取自 {@link BelieveManager#getSessionManager()}：优先使用 {@code patchUrl}，
 * 为空时使用 {@code verUrl}。</p>
 *
 * <p>流程：
 * <ol>
 *   <li>后台下载文件（模态进度对话框，可取消）并做 MD5 校验</li>
 *   <li>若为 {@code .patch} → 调用 {@link PatchUtils#applyPatch}
 *       合成新 jar（生成在补丁所在目录下的 {@code Believe_new.jar}）</li>
 *   <li>Unix：在本地数据目录生成 {@code AutoUpdate.sh} 并改成可执行，由脚本替换 jar 并重启</li>
 *   <li>非 {@code .patch}：交给 {@link UpdateManager#runUpdater(Path)} 走全量更新</li>
 *   <li>显示"即将重启"，延迟后 {@link Platform#exit()} 并退出 JVM</li>
 * </ol>
 */
public final class IncrementalUpdater {

    private static final Logger logger =
            LoggerFactory.getLogger(IncrementalUpdater.class);

    /** 显示完成提示后、退出 JVM 前的等待时间 */
    private static final Duration EXIT_DELAY = Duration.seconds(3);

    private IncrementalUpdater() {}

    /** 入口：不需要未重启回调时使用。 */
    public static void start(Window owner) {
        // Passes a null callback, so runOnUpdateDidNotRestart does nothing on the paths that do
        // not restart.
        start(owner, null);
    }

    /**
     * 入口：在用户取消下载、下载失败、MD5 校验失败、补丁应用失败或开发模式等未替换 jar、未重启进程时
     * 执行 {@code onUpdateDidNotRestart}。
     */
    public static void start(Window owner, Runnable onUpdateDidNotRestart) {
        // All four values are read before branching, so each URL stays paired with its own MD5.
        // For example, an empty patchUrl with a set verUrl gives url = verUrl and expectedMd5 =
        // verMd5.
        String patchUrl = BelieveManager.getSessionManager().getPatchUrl();
        String verUrl = BelieveManager.getSessionManager().getVerUrl();
        String patchMd5 = BelieveManager.getSessionManager().getPatchMd5();
        String verMd5 = BelieveManager.getSessionManager().getVerMd5();
        String url;
        String expectedMd5;
        boolean expectPatch;
        // A null or empty patchUrl falls back to the full-version fields. expectPatch only records
        // which source was chosen; handleDownloaded decides patch versus full package from the
        // file extension.
        if (patchUrl != null && !patchUrl.isEmpty()) {
            url = patchUrl;
            expectedMd5 = patchMd5;
            expectPatch = true;
        } else {
            url = verUrl;
            expectedMd5 = verMd5;
            expectPatch = false;
        }

        // Neither source gave a URL, so an error is shown and the callback runs after the user
        // dismisses the alert.
        if (url == null || url.isEmpty()) {
            showError(owner, new IllegalStateException("No update URL from server"), onUpdateDidNotRestart);
            return;
        }

        Path updateDir;
        try {
            // Downloads go to an update subfolder of the local app-data directory.
            // createDirectories succeeds if the folder already exists, and any IOException ends
            // the flow through showError.
            updateDir = BelieveConfig.getBelieveLocalAppDataUserHome().resolve("update");
            Files.createDirectories(updateDir);
        } catch (IOException e) {
            showError(owner, e, onUpdateDidNotRestart);
            return;
        }

        // The bar and label are built before the dialog so they can be bound to the Task's
        // progress below.
        ProgressBar progressBar = new ProgressBar(0);
        Label percentLabel = new Label("0%");
        Stage progressDialog = createProgressDialog(owner, progressBar, percentLabel);

        // A single-assignment copy of updateDir for the anonymous Task to capture.
        Path updateDirFinal = updateDir;
        Task<Path> downloadTask = new Task<Path>() {
            @Override
            protected Path call() throws Exception {
                try {
                    // Runs on the worker thread. The callback calls updateProgress, which Task
                    // delivers to the FX thread. An InterruptedIOException from the download is
                    // turned into a null result, which onSucceeded reads as a user cancel.
                    return FileDownloader.downloadFile(url, updateDirFinal,
                            (workDone, max) -> updateProgress((long) workDone, (long) max));
                } catch (InterruptedIOException ie) {
                    // 用户取消：返回 null，onSucceeded 里识别为 cancelled
                    return null;
                }
            }
        };

        // The listener turns progress into a whole percentage: 0.456 becomes 46%. A negative
        // value, which is indeterminate progress, shows as 0%.
        progressBar.progressProperty().bind(downloadTask.progressProperty());
        downloadTask.progressProperty().addListener((obs, oldV, newV) -> {
            double p = newV == null ? 0 : newV.doubleValue();
            percentLabel.setText((p < 0 ? 0 : (int) Math.round(p * 100)) + "%");
        });

        // Runs on the FX thread. The dialog is closed first so that later alerts are not hidden
        // behind an application-modal window.
        downloadTask.setOnSucceeded(e -> {
            progressDialog.close();
            Path downloaded = downloadTask.getValue();
            if (downloaded == null) {
                // 用户取消：不报错，直接结束流程。
                runOnUpdateDidNotRestart(onUpdateDidNotRestart);
                return;
            }
            // ── MD5 校验：防篡改/截断 ──
            if (!MD5Utils.verifyFile(downloaded.toFile(), expectedMd5)) {
                // A mismatch is logged, the file is deleted so a bad download is not reused, and
                // an error alert leads to the callback.
                logger.error("[IncrementalUpdater] MD5 mismatch: expected={}, file={}", expectedMd5, downloaded);
                try {
                    // A failed delete is only logged as a warning, and the MD5 error is still
                    // shown.
                    java.nio.file.Files.deleteIfExists(downloaded);
                } catch (IOException ex) {
                    logger.warn(
                            "[IncrementalUpdater] corrupt download cleanup failed file={} errorType={}",
                            downloaded.getFileName(),
                            ex.getClass().getSimpleName());
                }
                showError(owner, new IllegalStateException(
                        "MD5 verification failed. Expected: " + expectedMd5
                                + "\nThe downloaded file may be corrupted or tampered. Please retry."),
                        onUpdateDidNotRestart);
                return;
            }
            logger.info("[IncrementalUpdater] MD5 verified (expected={}): {}",
                    (expectedMd5 != null && !expectedMd5.isEmpty()) ? expectedMd5 : "<none>", downloaded);
            handleDownloaded(owner, downloaded, expectPatch, onUpdateDidNotRestart);
        });
        // Handles any exception from call other than the InterruptedIOException caught above.
        downloadTask.setOnFailed(e -> {
            progressDialog.close();
            showError(owner, downloadTask.getException(), onUpdateDidNotRestart);
        });

        // The thread is a daemon so a stalled download cannot keep the JVM alive after the app
        // exits.
        Thread worker = new Thread(downloadTask, "IncrementalUpdater-DL");
        worker.setDaemon(true);

        // 进度对话框可关闭 = 取消下载。用户点 X 时中断后台线程。
        progressDialog.setOnCloseRequest(e -> {
            // Only acts while the Task is running. cancel(true) moves the Task to CANCELLED, and
            // interrupt() tells the thread blocked in the download to stop.
            if (downloadTask.isRunning()) {
                logger.info("[IncrementalUpdater] user cancelled update download");
                downloadTask.cancel(true);
                worker.interrupt();
            }
        });
        // Runs when the close request cancels the Task: it closes the dialog and reports that no
        // restart happened.
        downloadTask.setOnCancelled(e -> {
            progressDialog.close();
            runOnUpdateDidNotRestart(onUpdateDidNotRestart);
        });

        // The worker starts before show(), which does not block, so the download and the dialog
        // run at the same time.
        worker.start();
        progressDialog.show();
    }

    /**
     * 下载结束后的分发：
     *  - 开发模式：只提示路径，不替换；
     *  - 非 {@code .patch} 文件：视为全量安装包，交给安装器走全量升级流程；
     *  - {@code *.patch}：对已安装的 jar 应用补丁，再安排脚本替换并重启。
     */
    private static void handleDownloaded(Window owner, Path downloaded,
                                         boolean expectPatch,
                                         Runnable onUpdateDidNotRestart) {
        // The file name decides the branch, ignoring case: update.PATCH counts as a patch, while
        // update.zip does not.
        boolean isPatchFile = downloaded.getFileName().toString().toLowerCase().endsWith(".patch");
        // Development mode is checked first, so neither a patch nor a full package is applied
        // there.
        if (RuntimeMode.isDevelopment()) {
            logger.info("[IncrementalUpdater] DEVELOPMENT mode: downloaded={}, isPatch={}, skip apply",
                    downloaded, isPatchFile);
            notifyDevMode(owner, downloaded, isPatchFile, onUpdateDidNotRestart);
            return;
        }
        // Any file that is not a patch goes to the installer flow, whatever expectPatch says.
        if (!isPatchFile) {
            // 全量二进制安装包：不做 patch 合并
            logger.info("[IncrementalUpdater] Downloaded full package (no patchUrl from server): {}",
                    downloaded);
            runFullPackageUpdate(owner, downloaded);
            return;
        }

        // A patch needs an installed jar as its base. A null install directory or a missing file
        // stops the flow with an error.
        Path currentJar = resolveCurrentJar();
        if (currentJar == null || !Files.exists(currentJar)) {
            showError(owner,
                    new IllegalStateException(
                            "Cannot locate installed Believe.jar (incremental update requires packaged build)"),
                    onUpdateDidNotRestart);
            return;
        }
        // 新 jar 写在补丁所在目录，已安装 jar 仅作输入、不覆盖
        Path patchedJar = downloaded.getParent().resolve("Believe_new.jar");
        // The installed jar is only read. The result is written into the download folder, and any
        // IOException ends the flow with an error and the callback.
        try {
            PatchUtils.applyPatch(currentJar.toFile(), downloaded.toFile(), patchedJar.toFile());
        } catch (IOException e) {
            showError(owner, e, onUpdateDidNotRestart);
            return;
        }
        logger.info("[IncrementalUpdater] Patch applied: current={}, patched={}",
                currentJar, patchedJar);

        // Runs only after the patched jar has been written successfully.
        scheduleUnixRestart(owner, currentJar, patchedJar, expectPatch);
    }

    /** 增量更新目标 jar：macOS .app bundle 内为 {@code Contents/app/Believe.jar}，其它平台为 {@code INSTALL_DIR/Believe.jar}。 */
    private static Path resolveCurrentJar() {
        // Returns null when no install directory is known. On a Mac whose install directory ends
        // in .app, for example /Applications/X.app, the jar lives under Contents/app; otherwise it
        // sits directly in the install directory.
        Path installDir = BelieveConfig.getInstallDir();
        if (installDir == null) return null;
        if (BelieveConfig.isMac() && installDir.toString().endsWith(".app")) {
            return installDir.resolve("Contents/app/Believe.jar");
        }
        return installDir.resolve("Believe.jar");
    }

    /**
     * Linux/macOS：写 AutoUpdate.sh → 权限 755 → 显示完成对话框 → 用 bash 启动脚本 →
     * 延迟 {@code EXIT_DELAY} 后 Platform.exit + System.exit。
     * 脚本等待片刻后用新 jar 覆盖已安装的 {@code Believe.jar}，删除新 jar 文件，再重启应用。
     */
    private static void scheduleUnixRestart(Window owner, Path currentJar, Path patchedJar, boolean wasPatch) {
        try {
            // The script lives in the local app-data directory, outside the install directory
            // whose jar it replaces.
            Path baseDir = BelieveConfig.getBelieveLocalAppDataUserHome();
            Files.createDirectories(baseDir);
            Path script = baseDir.resolve("AutoUpdate.sh");

            // macOS：通过重新打开 .app bundle 来重启应用
            String appBundle = null;
            // Walks up from the jar's path to the first ancestor ending in .app. If none is found,
            // appBundle stays null and the launcher branch is used instead.
            if (BelieveConfig.isMac()) {
                Path p = currentJar;
                while (p != null && !p.toString().endsWith(".app")) p = p.getParent();
                if (p != null) appBundle = p.toString();
            }

            // Because of set -e, a failed copy stops the script before the rm and the restart. The
            // sleep 3 runs while this process waits out its own EXIT_DELAY.
            StringBuilder sb = new StringBuilder();
            sb.append("#!/bin/bash\n");
            sb.append("set -e\n");
            sb.append("sleep 3\n");
            // Each path is wrapped in double quotes so that paths with spaces stay single
            // arguments.
            sb.append("cp \"").append(patchedJar).append("\" \"").append(currentJar).append("\"\n");
            sb.append("rm -f \"").append(patchedJar).append("\"\n");
            if (appBundle != null) {
                // open -n 强制新实例；xattr 清掉 quarantine 标记
                sb.append("xattr -dr com.apple.quarantine \"").append(appBundle).append("\" 2>/dev/null || true\n");
                // open -n asks for a new instance even though the old one may still be shutting
                // down.
                sb.append("open -n \"").append(appBundle).append("\"\n");
            } else {
                // 非 .app 形态：在后台运行安装目录下的启动器
                Path installDir = BelieveConfig.getInstallDir();
                // With no install directory, the script only copies the jar and removes the
                // temporary one, and nothing is relaunched.
                if (installDir != null) {
                    // Uses bin/<launcher> when it exists, else the launcher in the install root.
                    // The trailing & lets the script finish while the app keeps running.
                    Path launcher = installDir.resolve("bin").resolve("Believe");
                    if (!Files.exists(launcher)) {
                        launcher = installDir.resolve("Believe");
                    }
                    sb.append("\"").append(launcher).append("\" &\n");
                }
            }
            // Overwrites any script left from an earlier update.
            Files.writeString(script, sb.toString(), StandardCharsets.UTF_8);
            try {
                java.util.Set<PosixFilePermission> perms = EnumSet.of(
                        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
                        PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE,
                        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE);
                // Sets mode 755. On file systems without POSIX attributes the exception is
                // ignored, because the script is started through /bin/bash and does not need its
                // execute bit.
                Files.setPosixFilePermissions(script, perms);
            } catch (UnsupportedOperationException ignore) {}

            // 先显示完成对话框，再启动脚本。
            showCompletionDialog(owner);

            // The script is started but never waited on, and its stderr is merged into stdout.
            new ProcessBuilder("/bin/bash", script.toString())
                    .redirectErrorStream(true)
                    .start();

            // The timer runs on the FX timeline, so the completion alert has time to appear.
            // Platform.exit stops the toolkit, and System.exit(0) ends any threads that remain.
            PauseTransition delay = new PauseTransition(EXIT_DELAY);
            delay.setOnFinished(e -> {
                Platform.exit();
                System.exit(0);
            });
            delay.play();
        } catch (IOException e) {
            showError(owner, e);
        }
    }

    /** 无 patch 全量安装包：调用 {@link UpdateManager#runUpdater(Path)} 启动安装器。 */
    private static void runFullPackageUpdate(Window owner, Path downloaded) {
        // The alert is queued through runLater before the installer starts, then the same exit
        // delay follows.
        showCompletionDialog(owner);
        UpdateManager.runUpdater(downloaded);
        PauseTransition delay = new PauseTransition(EXIT_DELAY);
        delay.setOnFinished(e -> {
            Platform.exit();
            System.exit(0);
        });
        delay.play();
    }

    // ----- UI -----

    /** 开发模式：告知路径，用户自行运行已安装包。 */
    private static void notifyDevMode(Window owner, Path downloaded,
                                      boolean isPatchFile,
                                      Runnable onUpdateDidNotRestart) {
        // showAndWait blocks inside the runLater task, so the callback runs only after the user
        // presses OK.
        Platform.runLater(() -> {
            Alert a = new Alert(Alert.AlertType.INFORMATION);
            a.initOwner(owner);
            a.setTitle(BelieveManager.getI18nUtil().get("update.title"));
            a.setHeaderText(null);
            String kind = isPatchFile ? ".patch" : "full package";
            a.setContentText(
                    "[DEVELOPMENT MODE]\n"
                            + "Downloaded " + kind + " verified:\n" + downloaded + "\n\n"
                            + "Skipped patch apply & restart because the running process is not an installed build "
                            + "(code source under target/classes or similar). "
                            + "Run the installed .app / .exe to perform the actual update.");
            a.getButtonTypes().setAll(ButtonType.OK);
            a.showAndWait();
            runOnUpdateDidNotRestart(onUpdateDidNotRestart);
        });
    }

    /**
     * Shows the localized completion text and the downloaded path. No callback is run.
     */
    private static void notifyManualInstall(Window owner, Path downloaded) {
        Platform.runLater(() -> {
            Alert a = new Alert(Alert.AlertType.INFORMATION);
            a.initOwner(owner);
            a.setTitle(BelieveManager.getI18nUtil().get("update.title"));
            a.setHeaderText(null);
            a.setContentText(
                    BelieveManager.getI18nUtil().get("update.performUpdate.compleDesc") + "\n\n" + downloaded);
            a.getButtonTypes().setAll(ButtonType.OK);
            a.showAndWait();
        });
    }

    /**
     * APPLICATION_MODAL blocks the other app windows during the download. requireNonNull throws at
     * once if the icon resource is missing. The caller is responsible for showing the dialog.
     */
    private static Stage createProgressDialog(Window owner, ProgressBar progressBar, Label percentLabel) {
        Stage dialog = new Stage();
        dialog.initOwner(owner);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(BelieveManager.getI18nUtil().get("update.now"));
        dialog.getIcons().add(new Image(Objects.requireNonNull(
                IncrementalUpdater.class.getResourceAsStream("/images/believe-87x87.png"))));

        progressBar.setPrefWidth(300);
        Label msg = new Label(
                BelieveManager.getI18nUtil().get("update.performUpdate.downloading"));
        VBox root = new VBox(10, msg, progressBar, percentLabel);
        root.setAlignment(javafx.geometry.Pos.CENTER);
        root.setStyle("-fx-padding: 15;");
        dialog.setScene(new Scene(root));
        dialog.setResizable(false);
        return dialog;
    }

    /**
     * With no buttons the alert cannot be dismissed. show() does not block, and the alert
     * disappears when the process exits.
     */
    private static void showCompletionDialog(Window owner) {
        Platform.runLater(() -> {
            Alert a = new Alert(Alert.AlertType.INFORMATION);
            a.initOwner(owner);
            a.setTitle(BelieveManager.getI18nUtil().get("update.title"));
            a.setHeaderText(null);
            a.setContentText(
                    BelieveManager.getI18nUtil().get("update.progress.message"));
            // 不加按钮，稍后进程会自动退出。这里只显示提示。
            a.getButtonTypes().clear();
            a.show();
        });
    }

    /**
     * Has no callback, so dismissing this alert triggers nothing further.
     */
    private static void showError(Window owner, Throwable e) {
        showError(owner, e, null);
    }

    private static void showError(Window owner, Throwable e, Runnable onUpdateDidNotRestart) {
        // Logging happens on the calling thread. If the exception or its message is null, the
        // alert text becomes Unknown error.
        logger.error("[IncrementalUpdater] failed", e);
        Platform.runLater(() -> {
            Alert a = new Alert(Alert.AlertType.ERROR);
            a.initOwner(owner);
            a.setTitle("Update Error");
            a.setHeaderText(null);
            a.setContentText(e == null || e.getMessage() == null ? "Unknown error" : e.getMessage());
            a.showAndWait();
            // 提示关闭后执行未重启回调
            runOnUpdateDidNotRestart(onUpdateDidNotRestart);
        });
    }

    /**
     * A null callback is allowed and simply skipped.
     */
    private static void runOnUpdateDidNotRestart(Runnable onUpdateDidNotRestart) {
        if (onUpdateDidNotRestart != null) {
            onUpdateDidNotRestart.run();
        }
    }

}
