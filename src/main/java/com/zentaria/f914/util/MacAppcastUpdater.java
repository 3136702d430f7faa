/*
 * Runs a macOS self-update for the running app. runInternal fetches the newest appcast item on a
 * daemon thread, and handleFetchResult then compares it on the FX thread with
 * BuildVersion.VERSION. Depending on the result it reports the app is up to date, asks the user,
 * or goes straight to an update. The delta path downloads a patch, rebuilds a new .app with the
 * bundled BinaryDelta tool and relaunches through a bash script; the full path downloads a package
 * for UpdateManager.runUpdater. Both successful paths end the JVM after a short pause, while the
 * optional onUpdateDidNotRestart callback reports outcomes where the process keeps running.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.version.BuildVersion;
import com.zentaria.f914.version.VersionUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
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
 * macOS 上的自動更新入口：
 * 讀取 appcast feed → 視需要顯示確認對話框 →
 * 下載增量包並以 BinaryDelta 套用，或下載完整安裝包交由 UpdateManager 安裝 →
 * 重新啟動新版本（本程式隨後結束）。
 *
 * Feed 來源：呼叫端必須傳入 API 回傳的 `patchUrl`。
 */
public final class MacAppcastUpdater {

	private static final Logger logger = LoggerFactory.getLogger(MacAppcastUpdater.class);

	/**
	 * Only static entry points are exposed, so no instances are created.
	 */
	private MacAppcastUpdater() {
	}

	/**
	 * Delegates with a null patch URL, so by the rule below it yields null.
	 */
	public static String resolveFeedUrl() {
		return resolveFeedUrl(null);
	}

	/**
	 * Null or blank input gives null, which callers treat as a missing feed; otherwise the value
	 * is trimmed, so "  x  " becomes "x".
	 */
	public static String resolveFeedUrl(String apiPatchUrl) {
		if (apiPatchUrl == null || apiPatchUrl.isBlank()) {
			return null;
		}
		return apiPatchUrl.trim();
	}

	/**
	 * Confirming entry point; it hands runInternal neither a patch URL nor a callback.
	 */
	public static void run(Window owner) {
		runInternal(owner, /* skipConfirmation */ false);
	}

	/**
	 * 自動更新路徑：跳過「偵測到新版本」確認對話框，直接開始下載 + 套用 + 重啟。
	 * 仍會顯示進度視窗，方便使用者觀察狀態。
	 */
	public static void runWithoutConfirmation(Window owner) {
		runWithoutConfirmation(owner, null);
	}

	public static void runWithoutConfirmation(Window owner, String apiPatchUrl) {
		runWithoutConfirmation(owner, apiPatchUrl, null);
	}

	/**
	 * The callback runs on the FX thread for errors, the up-to-date case, cancellation and a null
	 * download result, and not when the app exits to relaunch.
	 */
	public static void runWithoutConfirmation(Window owner, String apiPatchUrl, Runnable onUpdateDidNotRestart) {
		runInternal(owner, /* skipConfirmation */ true, apiPatchUrl, onUpdateDidNotRestart);
	}

	public static void runFullPackageWithoutConfirmation(Window owner, String downloadUrl, String version) {
		runFullPackageWithoutConfirmation(owner, downloadUrl, version, null);
	}

	/**
	 * Skips the feed entirely: no version comparison and no delta, just a full-package download of
	 * the trimmed URL. A blank version falls back to the label "更新", which is used only in the
	 * progress dialog text.
	 */
	public static void runFullPackageWithoutConfirmation(Window owner, String downloadUrl, String version,
			Runnable onUpdateDidNotRestart) {
		if (downloadUrl == null || downloadUrl.isBlank()) {
			logger.warn("[MacAppcastUpdater] full package URL missing");
			showError(owner, "無法讀取更新資訊，請稍後再試。", onUpdateDidNotRestart);
			return;
		}
		String displayVersion = (version == null || version.isBlank()) ? "更新" : version.trim();
		logger.info("[MacAppcastUpdater] download API full package: version={}, url={}", displayVersion, downloadUrl.trim());
		startDownload(owner, displayVersion, downloadUrl.trim(), onUpdateDidNotRestart);
	}

	private static void runInternal(Window owner, boolean skipConfirmation) {
		runInternal(owner, skipConfirmation, null, null);
	}

	private static void runInternal(Window owner, boolean skipConfirmation, String apiPatchUrl,
			Runnable onUpdateDidNotRestart) {
		String feedUrl = resolveFeedUrl(apiPatchUrl);
		if (feedUrl == null) {
			logger.warn("[MacAppcastUpdater] appcast feed URL missing; API patchUrl is required");
			showError(owner, "無法讀取更新資訊，請稍後再試。", onUpdateDidNotRestart);
			return;
		}
		logger.info("[MacAppcastUpdater] fetch feed: {}, skipConfirm={}", feedUrl, skipConfirmation);
		// The fetch runs off the FX thread; its result goes back through runLater because
		// handleFetchResult builds dialogs. As a daemon, the thread does not keep the JVM alive.
		Thread worker = new Thread(() -> {
			AppcastClient.AppcastItem latest = AppcastClient.fetchLatest(feedUrl);
			Platform.runLater(() -> handleFetchResult(owner, latest, skipConfirmation, onUpdateDidNotRestart));
		}, "MacAppcast-Fetch");
		worker.setDaemon(true);
		worker.start();
	}

	private static void handleFetchResult(Window owner,
			AppcastClient.AppcastItem latest,
			boolean skipConfirmation,
			Runnable onUpdateDidNotRestart) {
		// A null item covers any feed that gave no usable entry; the delta lookup uses the running
		// version and may return null.
		String current = BuildVersion.VERSION;
		if (latest == null) {
			logger.warn("[MacAppcastUpdater] feed returned no valid item; showing generic error");
			showError(owner, "無法讀取更新資訊，請稍後再試。", onUpdateDidNotRestart);
			return;
		}
		boolean hasUpdate = VersionUtils.isBefore(current, latest.version);
		AppcastClient.Delta delta = latest.findDeltaFrom(current);
		logger.info("[MacAppcastUpdater] current={}, latest={}, hasUpdate={}, delta={}, skipConfirm={}",
				current, latest.version, hasUpdate, delta, skipConfirmation);
		// Nothing newer means no restart, so the callback runs right after the up-to-date dialog.
		if (!hasUpdate) {
			UpdateManager.showLatestVersionDialog(owner);
			runOnUpdateDidNotRestart(onUpdateDidNotRestart);
			return;
		}
		// Without confirmation, the delta is used only when canApplyDelta finds the tool;
		// otherwise the full package is downloaded.
		if (skipConfirmation) {
			if (delta != null && canApplyDelta()) {
				startDeltaUpdate(owner, latest, delta, onUpdateDidNotRestart);
			} else {
				startDownload(owner, latest, onUpdateDidNotRestart);
			}
			return;
		}
		// The prompt path carries no callback, so a decline or a later failure there reports
		// nothing back.
		promptDownload(owner, latest, delta);
	}

	private static void promptDownload(Window owner, AppcastClient.AppcastItem latest, AppcastClient.Delta delta) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.initOwner(owner);
		alert.setTitle(BelieveManager.getI18nUtil().get("update.title"));
		alert.setHeaderText("偵測到新版本 " + latest.version);
		String body;
		// Chooses among three texts: usable delta, delta offered but no tool, or no delta at all.
		// Sizes are formatted by humanReadable.
		if (delta != null && canApplyDelta()) {
			body = "增量更新（推薦）：" + humanReadable(delta.length) + "  （完整包 " + humanReadable(latest.length) + "）\n"
					+ "按下「立即更新」會背景下載並套用，完成後自動重新啟動 Believe。";
		} else if (delta != null) {
			body = "完整包：" + humanReadable(latest.length) + "\n"
					+ "（偵測到 " + humanReadable(delta.length) + " 的增量更新，但當前環境無法套用，改用完整包。）\n"
					+ "按下「立即更新」後會下載完整安裝包並自動安裝，完成後自動重新啟動 Believe。";
		} else {
			body = "完整包：" + humanReadable(latest.length) + "\n"
					+ "按下「立即更新」後會下載完整安裝包並自動安裝，完成後自動重新啟動 Believe。";
		}
		alert.setContentText(body);
		ButtonType btnDownload = new ButtonType(BelieveManager.getI18nUtil().get("update.now"));
		// Giving the later button cancel data lets the user close the dialog window, which then
		// returns this button.
		ButtonType btnLater = new ButtonType(BelieveManager.getI18nUtil().get("update.morelater"),
				ButtonType.CANCEL.getButtonData());
		alert.getButtonTypes().setAll(btnDownload, btnLater);

		Optional<ButtonType> result = alert.showAndWait();
		// A closed dialog or the later button ends the flow quietly.
		if (result.isEmpty() || result.get() != btnDownload) {
			logger.info("[MacAppcastUpdater] user declined update");
			return;
		}
		if (delta != null && canApplyDelta()) {
			startDeltaUpdate(owner, latest, delta);
		} else {
			startDownload(owner, latest);
		}
	}

	private static void startDownload(Window owner, AppcastClient.AppcastItem latest) {
		startDownload(owner, latest, null);
	}

	private static void startDownload(Window owner, AppcastClient.AppcastItem latest, Runnable onUpdateDidNotRestart) {
		startDownload(owner, latest.version, latest.downloadUrl, onUpdateDidNotRestart);
	}

	private static void startDownload(Window owner, String version, String downloadUrl) {
		startDownload(owner, version, downloadUrl, null);
	}

	/**
	 * Downloads into the same update folder as the delta path. recoveryReported lets the callback
	 * fire once, even when a close request and onCancelled both follow one cancel.
	 */
	private static void startDownload(Window owner, String version, String downloadUrl, Runnable onUpdateDidNotRestart) {
		Path downloadsDir = BelieveConfig.getBelieveLocalAppDataUserHome().resolve("update");
		try {
			Files.createDirectories(downloadsDir);
		} catch (IOException e) {
			showError(owner, "無法建立下載資料夾：" + e.getMessage(), onUpdateDidNotRestart);
			return;
		}
		ProgressBar progressBar = new ProgressBar(0);
		Label percentLabel = new Label("0%");
		Stage progressDialog = createProgressDialog(owner, progressBar, percentLabel, version);
		AtomicBoolean recoveryReported = new AtomicBoolean(false);

		Task<Path> downloadTask = new Task<>() {
			@Override
			protected Path call() throws Exception {
				try {
					// Progress reported by the downloader feeds the task's progress. An
					// InterruptedIOException from a user cancel becomes a null result, which
					// onSucceeded treats as no update.
					return FileDownloader.downloadFile(downloadUrl, downloadsDir, (done, total) -> updateProgress(done, total));
				} catch (InterruptedIOException e) {
					return null;
				}
			}
		};
		// Indeterminate progress is negative and shows as 0%; 0.4567 rounds to 46 and shows "46%".
		progressBar.progressProperty().bind(downloadTask.progressProperty());
		downloadTask.progressProperty().addListener((obs, o, n) -> {
			double p = n == null ? 0 : n.doubleValue();
			percentLabel.setText((int) (p < 0 ? 0 : Math.round(p * 100)) + "%");
		});

		downloadTask.setOnSucceeded(e -> {
			progressDialog.close();
			Path dmg = downloadTask.getValue();
			// A null path means the download was cancelled or produced nothing, so the app keeps
			// running and the caller is told once.
			if (dmg == null) {
				runOnUpdateDidNotRestartOnce(onUpdateDidNotRestart, recoveryReported);
				return;
			}
			startOneClickInstall(owner, dmg);
		});
		// Failures show the exception message and run the callback through showError, after the
		// user dismisses the alert.
		downloadTask.setOnFailed(e -> {
			progressDialog.close();
			Throwable ex = downloadTask.getException();
			showError(owner, "下載失敗：" + (ex == null ? "(unknown)" : ex.getMessage()), onUpdateDidNotRestart);
		});
		Thread t = new Thread(downloadTask, "MacAppcast-DL");
		t.setDaemon(true);
		// Cancelling the task and interrupting its thread lets a blocking download stop. The
		// dialog is closed in any case, and the once-guard keeps this and onCancelled from calling
		// back twice.
		progressDialog.setOnCloseRequest(event -> {
			if (downloadTask.isRunning()) {
				logger.info("[MacAppcastUpdater] user cancelled Mac full package download");
				downloadTask.cancel(true);
				t.interrupt();
			}
			progressDialog.close();
			runOnUpdateDidNotRestartOnce(onUpdateDidNotRestart, recoveryReported);
		});
		downloadTask.setOnCancelled(e -> {
			progressDialog.close();
			runOnUpdateDidNotRestartOnce(onUpdateDidNotRestart, recoveryReported);
		});
		// The worker starts before show(), which does not block, so progress updates begin at
		// once.
		t.start();

		progressDialog.show();
	}

	/**
	 * Shows a status alert, hands the package to UpdateManager.runUpdater, then exits so the
	 * installer can replace the app.
	 */
	private static void startOneClickInstall(Window owner, Path pkgFile) {
		logger.info("[MacAppcastUpdater] downloaded full package: {}, starting one-click install", pkgFile);
		Alert done = new Alert(AlertType.INFORMATION);
		done.initOwner(owner);
		done.setTitle(BelieveManager.getI18nUtil().get("update.title"));
		done.setHeaderText(null);
		done.setContentText(BelieveManager.getI18nUtil().get("update.progress.message"));
		// With no buttons, and so no cancel button, the user cannot close the alert; it stays up
		// until scheduleExitAfterUpdaterLaunch closes it.
		done.getButtonTypes().clear();
		done.show();
		UpdateManager.runUpdater(pkgFile);
		scheduleExitAfterUpdaterLaunch(done);
	}

	/**
	 * After one second on the FX timeline, closes the status dialog, stops the FX toolkit, then
	 * calls System.exit to end any remaining threads.
	 */
	private static void scheduleExitAfterUpdaterLaunch(Alert statusDialog) {
		PauseTransition delay = new PauseTransition(Duration.seconds(1));
		delay.setOnFinished(e -> {
			if (statusDialog != null) {
				statusDialog.close();
			}
			Platform.exit();
			System.exit(0);
		});
		delay.play();
	}

	private static Stage createProgressDialog(Window owner,
			ProgressBar progressBar,
			Label percentLabel,
			AppcastClient.AppcastItem latest) {
		return createProgressDialog(owner, progressBar, percentLabel, latest.version);
	}

	/**
	 * The application-modal stage blocks the rest of the UI while the task runs.
	 */
	private static Stage createProgressDialog(Window owner,
			ProgressBar progressBar,
			Label percentLabel,
			String version) {
		Stage dialog = new Stage();
		dialog.initOwner(owner);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.setTitle(BelieveManager.getI18nUtil().get("update.title"));
		// A missing icon resource makes requireNonNull throw, and the catch then leaves the dialog
		// without an icon.
		try {
			dialog.getIcons().add(new Image(Objects.requireNonNull(
					MacAppcastUpdater.class.getResourceAsStream("/images/believe-87x87.png"))));
		} catch (Exception ex) {
			logger.debug("[MacAppcastUpdater] progress dialog icon could not be loaded; continuing without an icon", ex);
		}
		progressBar.setPrefWidth(320);
		Label msg = new Label(BelieveManager.getI18nUtil().get("ui.update.downloadPrefix") + version + " ...");
		VBox root = new VBox(10, msg, progressBar, percentLabel);
		root.setAlignment(Pos.CENTER);
		root.setStyle("-fx-padding: 18;");
		dialog.setScene(new Scene(root));
		dialog.setResizable(false);
		return dialog;
	}

	private static void showError(Window owner, String msg) {
		showError(owner, msg, null);
	}

	/**
	 * Posting through runLater lets this be called from any thread. showAndWait blocks, so the
	 * callback runs only after the user dismisses the error.
	 */
	private static void showError(Window owner, String msg, Runnable onUpdateDidNotRestart) {
		Platform.runLater(() -> {
			Alert a = new Alert(AlertType.ERROR);
			a.initOwner(owner);
			a.setTitle(BelieveManager.getI18nUtil().get("update.title"));
			a.setHeaderText(null);
			a.setContentText(msg);
			a.showAndWait();
			runOnUpdateDidNotRestart(onUpdateDidNotRestart);
		});
	}

	private static void runOnUpdateDidNotRestart(Runnable callback) {
		if (callback != null) {
			callback.run();
		}
	}

	/**
	 * compareAndSet lets only the first caller run the callback; a null callback never sets the
	 * flag.
	 */
	private static void runOnUpdateDidNotRestartOnce(Runnable callback, AtomicBoolean reported) {
		if (callback != null && reported.compareAndSet(false, true)) {
			callback.run();
		}
	}

	// ---------------- 增量更新 ----------------

	private static boolean canApplyDelta() {
		// A delta needs the install dir to be a .app bundle and the tool to exist inside it. For
		// example, /Applications/X.app resolves to
		// /Applications/X.app/Contents/Resources/bin/BinaryDelta.
		Path app = resolveCurrentApp();
		if (app == null) return false;
		Path tool = resolveBinaryDeltaTool();
		// Whenever app is non-null the tool path is too, so in practice this only checks that the
		// file exists.
		boolean ok = tool != null && Files.exists(tool);
		if (!ok) {
			logger.warn("[MacAppcastUpdater] canApplyDelta=false (app={}, tool={})", app, tool);
		}
		return ok;
	}

	private static Path resolveCurrentApp() {
		Path installDir = BelieveConfig.getInstallDir();
		if (installDir == null) return null;
		// Only the path's text suffix is checked, so any install dir not ending in ".app" rules
		// out delta updates.
		if (!installDir.toString().endsWith(".app")) return null;
		return installDir;
	}

	private static Path resolveBinaryDeltaTool() {
		Path app = resolveCurrentApp();
		if (app == null) return null;
		return app.resolve("Contents/Resources/bin/BinaryDelta");
	}

	private static void startDeltaUpdate(Window owner, AppcastClient.AppcastItem latest, AppcastClient.Delta delta) {
		startDeltaUpdate(owner, latest, delta, null);
	}

	/**
	 * Re-resolves both paths and falls back to the full download if either is null; tool existence
	 * is not checked again here.
	 */
	private static void startDeltaUpdate(Window owner, AppcastClient.AppcastItem latest, AppcastClient.Delta delta,
			Runnable onUpdateDidNotRestart) {
		Path currentApp = resolveCurrentApp();
		Path tool = resolveBinaryDeltaTool();
		if (currentApp == null || tool == null) {
			logger.warn("[MacAppcastUpdater] delta precondition lost; falling back to DMG");
			startDownload(owner, latest, onUpdateDidNotRestart);
			return;
		}

		final Path updateDir;
		try {
			updateDir = BelieveConfig.getBelieveLocalAppDataUserHome().resolve("update");
			Files.createDirectories(updateDir);
		} catch (IOException e) {
			showError(owner, "建立更新目錄失敗：" + e.getMessage(), onUpdateDidNotRestart);
			return;
		}

		ProgressBar progressBar = new ProgressBar(0);
		Label percentLabel = new Label("0%");
		Stage progressDialog = createProgressDialog(owner, progressBar, percentLabel, latest);
		AtomicBoolean recoveryReported = new AtomicBoolean(false);

		// The task downloads the patch, rebuilds the new bundle, then deletes the patch. The
		// message changes take the percent label until the next progress update.
		Task<Path> deltaTask = new Task<>() {
			@Override
			protected Path call() throws Exception {
				updateMessage("下載增量包...");
				Path downloaded;
				try {
					downloaded = FileDownloader.downloadFile(delta.url, updateDir,
							(done, total) -> updateProgress(done, total));
				} catch (InterruptedIOException e) {
					return null;
				}
				// A null download is handled like a cancel: onSucceeded gets null and reports back
				// once.
				if (downloaded == null) {
					return null;
				}
				updateMessage("套用增量更新...");
				// Version 2.3.1 gives update/Believe-2.3.1.app; a stale copy from an earlier run
				// is removed first so the tool writes a fresh bundle.
				Path newApp = updateDir.resolve("Believe-" + latest.version + ".app");
				if (Files.exists(newApp)) {
					deleteRecursively(newApp);
				}
				// Arguments are: apply, old bundle, output bundle, patch file. stderr is merged
				// into stdout.
				Process p = new ProcessBuilder(
						tool.toString(), "apply",
						currentApp.toString(),
						newApp.toString(),
						downloaded.toString()
				).redirectErrorStream(true).start();
				// Blocks the worker until the tool ends. A nonzero exit, or no output bundle,
				// throws and sends the flow to onFailed.
				int exit = p.waitFor();
				if (exit != 0) {
					throw new IOException("BinaryDelta apply exit code " + exit);
				}
				if (!Files.exists(newApp)) {
					throw new IOException("BinaryDelta apply produced no output at " + newApp);
				}
				logger.info("[MacAppcastUpdater] delta applied: {} → {}", downloaded, newApp);
				// 刪除已下載的增量包，省空間
				Files.deleteIfExists(downloaded);
				return newApp;
			}
		};
		progressBar.progressProperty().bind(deltaTask.progressProperty());
		// Blank messages are skipped so the label keeps its last text.
		deltaTask.messageProperty().addListener((obs, o, n) -> {
			if (n != null && !n.isBlank()) percentLabel.setText(n);
		});
		deltaTask.progressProperty().addListener((obs, o, n) -> {
			double p = n == null ? 0 : n.doubleValue();
			// Negative, indeterminate progress leaves the phase message in place; 0.999 shows
			// "100%".
			if (p >= 0) percentLabel.setText((int) Math.round(p * 100) + "%");
		});

		// 成功後交由 scheduleDeltaRestart 寫 shell 腳本：sleep → rm + ditto + open，本程式隨後結束。
		deltaTask.setOnSucceeded(e -> {
			progressDialog.close();
			Path newApp = deltaTask.getValue();
			if (newApp == null) {
				runOnUpdateDidNotRestartOnce(onUpdateDidNotRestart, recoveryReported);
				return;
			}
			scheduleDeltaRestart(owner, currentApp, newApp, latest.version, onUpdateDidNotRestart);
		});
		// A delta failure is not final: after the warning the full package is downloaded, with the
		// same callback passed on.
		deltaTask.setOnFailed(e -> {
			progressDialog.close();
			Throwable ex = deltaTask.getException();
			logger.error("[MacAppcastUpdater] delta path failed; falling back to DMG", ex);
			Alert info = new Alert(AlertType.WARNING);
			info.initOwner(owner);
			info.setTitle(BelieveManager.getI18nUtil().get("update.title"));
			info.setHeaderText("增量更新失敗，改為下載完整包");
			info.setContentText(ex == null ? "(未知錯誤)" : ex.getMessage());
			info.showAndWait();
			startDownload(owner, latest, onUpdateDidNotRestart);
		});
		Thread t = new Thread(deltaTask, "MacAppcast-Delta");
		t.setDaemon(true);
		// Same cancel handling as the full download: cancel, interrupt, close and report once.
		progressDialog.setOnCloseRequest(event -> {
			if (deltaTask.isRunning()) {
				logger.info("[MacAppcastUpdater] user cancelled Mac delta update");
				deltaTask.cancel(true);
				t.interrupt();
			}
			progressDialog.close();
			runOnUpdateDidNotRestartOnce(onUpdateDidNotRestart, recoveryReported);
		});
		deltaTask.setOnCancelled(e -> {
			progressDialog.close();
			runOnUpdateDidNotRestartOnce(onUpdateDidNotRestart, recoveryReported);
		});
		t.start();

		progressDialog.show();
	}

	private static void scheduleDeltaRestart(Window owner, Path currentApp, Path newApp, String newVersion) {
		scheduleDeltaRestart(owner, currentApp, newApp, newVersion, null);
	}

	/**
	 * Writes AutoUpdate.sh in the app data folder, starts it and exits. The script waits three
	 * seconds, replaces the old bundle with the new one, clears quarantine, re-signs and reopens
	 * the app.
	 */
	private static void scheduleDeltaRestart(Window owner, Path currentApp, Path newApp, String newVersion,
			Runnable onUpdateDidNotRestart) {
		try {
			Path baseDir = BelieveConfig.getBelieveLocalAppDataUserHome();
			Files.createDirectories(baseDir);
			Path script = baseDir.resolve("AutoUpdate.sh");
			StringBuilder sb = new StringBuilder();
			sb.append("#!/bin/bash\n");
			// With set -e, a failing rm or ditto stops the script before open, so a failed swap
			// does not relaunch.
			sb.append("set -e\n");
			sb.append("sleep 3\n");
			// Both paths are placed inside double quotes, and later commands use the quoted
			// variables, so spaces in bundle paths are kept.
			sb.append("TARGET=\"").append(currentApp).append("\"\n");
			sb.append("SOURCE=\"").append(newApp).append("\"\n");
			sb.append("echo \"[AutoUpdate] replacing $TARGET with $SOURCE\"\n");
			sb.append("rm -rf \"$TARGET\"\n");
			sb.append("ditto \"$SOURCE\" \"$TARGET\"\n");
			sb.append("rm -rf \"$SOURCE\"\n");
			// 移除 quarantine 屬性並重新 ad-hoc 簽章
			sb.append("xattr -dr com.apple.quarantine \"$TARGET\" 2>/dev/null || true\n");
			sb.append("codesign --force --deep --sign - \"$TARGET\" 2>/dev/null || true\n");
			sb.append("open -n \"$TARGET\"\n");
			// Overwrites any script left by an earlier update.
			Files.writeString(script, sb.toString(), StandardCharsets.UTF_8);
			// rwxr-xr-x is applied where POSIX permissions exist; elsewhere the error is ignored,
			// since bash is invoked directly and the execute bit is not needed.
			try {
				Set<PosixFilePermission> perms = EnumSet.of(
						PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
						PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE,
						PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE);
				Files.setPosixFilePermissions(script, perms);
			} catch (UnsupportedOperationException ex) {
				logger.debug("[MacAppcastUpdater] POSIX permissions are unavailable for the restart script", ex);
			}
			Alert done = new Alert(AlertType.INFORMATION);
			done.initOwner(owner);
			done.setTitle(BelieveManager.getI18nUtil().get("update.title"));
			done.setHeaderText(null);
			done.setContentText("已套用增量更新至 " + newVersion + "，3 秒後自動重啟 Believe。\n"
					+ "首次啟動若顯示 Gatekeeper 警告，請從「系統設定 → 隱私權與安全性」點「仍要開啟」。");
			done.show();
			// Script output is discarded and the process is not awaited, because this JVM exits in
			// three seconds.
			new ProcessBuilder("/bin/bash", script.toString())
					.redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.start();
			// Exits after the same three seconds the script sleeps before touching the bundle.
			PauseTransition delay = new PauseTransition(Duration.seconds(3));
			delay.setOnFinished(e -> {
				Platform.exit();
				System.exit(0);
			});
			delay.play();
		} catch (IOException e) {
			// Script writing or launch failures keep the app running and report through the
			// callback.
			showError(owner, "寫入重啟腳本失敗：" + e.getMessage(), onUpdateDidNotRestart);
		}
	}

	private static void deleteRecursively(Path root) throws IOException {
		if (!Files.exists(root)) return;
		// Sorting by descending name count puts children before their parents, so directories are
		// empty when deleted. Entries that fail are logged and skipped.
		Files.walk(root)
				.sorted((a, b) -> b.getNameCount() - a.getNameCount())
				.forEach(p -> {
					try { Files.deleteIfExists(p); } catch (IOException ex) {
						logger.debug("[MacAppcastUpdater] temporary update cleanup failed entry={} errorType={}",
								p.getFileName(), ex.getClass().getSimpleName());
					}
				});
	}

	/**
	 * Uses 1024-based units; zero or negative sizes read "未知". 512000 gives "500 KB", 5242880
	 * gives "5.0 MB", and 1610612736 gives "1.50 GB".
	 */
	private static String humanReadable(long bytes) {
		if (bytes <= 0) return "未知";
		double kb = bytes / 1024.0;
		double mb = kb / 1024.0;
		double gb = mb / 1024.0;
		if (gb >= 1.0) return String.format("%.2f GB", gb);
		if (mb >= 1.0) return String.format("%.1f MB", mb);
		return String.format("%.0f KB", kb);
	}
}
