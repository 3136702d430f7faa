/*
 * Drives the in-app update from confirmation to restart. showUpdateUI reads the metadata cached on
 * the session and shows a modal prompt on the JavaFX thread. Accepting the prompt calls
 * startUpdateFlow, which downloads the patch or the full package on a background Task, checks its
 * MD5, applies a patch to the installed jar when needed, and reports progress in a modal dialog.
 * On success a completion notice appears, and triggerUpdate starts the external updater and exits
 * the application three seconds later. On failure an error dialog shows the exception message.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ModernUpdateMetadata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModernUpdateManager {
    private static final Logger logger = LoggerFactory.getLogger(ModernUpdateManager.class);
    private static ModernUpdateManager instance;

    private ModernUpdateManager() {
    }

    /**
     * synchronized stops two first callers from creating separate instances.
     */
    public static synchronized ModernUpdateManager getInstance() {
        if (instance == null) {
            instance = new ModernUpdateManager();
        }
        return instance;
    }

    public void showUpdateUI(Window parent) {
        // When the session holds no metadata, nothing is shown.
        ModernUpdateMetadata metadata = BelieveManager.getSessionManager().getModernUpdateMetadata();
        if (metadata == null)
            return;

        // Stages must be created on the JavaFX thread, so the whole dialog is built inside
        // runLater; this lets showUpdateUI be called from any thread.
        Platform.runLater(() -> {
            // Confirmation dialog
            Stage dialog = new Stage();
            dialog.initOwner(parent);
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.setTitle(BelieveManager.getI18nUtil().get("update.title"));

            try {
                dialog.getIcons().add(new Image(
                        Objects.requireNonNull(getClass().getResourceAsStream("/images/believe-87x87.png"))));
            } catch (Exception e) {
                logger.debug("Update dialog icon could not be loaded; continuing without an icon", e);
            }

            String currentLang = BelieveManager.getSessionManager().getCurApiLanguage();
            Label message = new Label(metadata.getDescription(currentLang));
            message.setWrapText(true);

            Button btnUpdate = new Button(BelieveManager.getI18nUtil().get("update.now"));
            Button btnCancel = new Button(BelieveManager.getI18nUtil().get("update.morelater"));

            btnUpdate.setDefaultButton(true);
            btnCancel.setCancelButton(true);

            // For a forced update the cancel button is disabled and window close requests are
            // consumed, so only the update button dismisses the dialog.
            if (metadata.isForceUpdate()) {
                btnCancel.setDisable(true);
                dialog.setOnCloseRequest(event -> event.consume());
            }

            btnUpdate.setOnAction(event -> {
                dialog.close();
                startUpdateFlow(parent, metadata);
            });

            btnCancel.setOnAction(event -> dialog.close());

            HBox buttonBox = new HBox(10, btnUpdate, btnCancel);
            buttonBox.setAlignment(Pos.CENTER_RIGHT);

            VBox layout = new VBox(15,
                    new Label(BelieveManager.getI18nUtil().get("update.confirm.message")),
                    message,
                    buttonBox);
            layout.setStyle("-fx-padding: 20;");
            layout.setPrefWidth(400);

            dialog.setScene(new Scene(layout));
            dialog.show();
        });
    }

    private void startUpdateFlow(Window parent, ModernUpdateMetadata metadata) {
        // A null or empty patch URL selects the full package and its MD5 instead.
        boolean usePatch = metadata.getPatchUrl() != null && !metadata.getPatchUrl().isEmpty();
        // Prefer the patch when one is available.
        String downloadUrl = usePatch ? metadata.getPatchUrl() : metadata.getUrl();
        String expectedMd5 = usePatch ? metadata.getPatchMd5() : metadata.getMd5();

        Stage progressDialog = createProgressDialog(parent);
        // The children are fetched by position, so this depends on createProgressDialog adding the
        // status label, progress bar and percent label in that order; reordering them breaks these
        // casts.
        ProgressBar progressBar = (ProgressBar) ((VBox) progressDialog.getScene().getRoot()).getChildren().get(1);
        Label percentLabel = (Label) ((VBox) progressDialog.getScene().getRoot()).getChildren().get(2);

        Task<Path> downloadTask = new Task<>() {
            @Override
            protected Path call() throws Exception {
                // call() runs on the background thread; updateProgress and updateMessage pass
                // their values to the JavaFX thread, where the listeners below update the dialog.
                Path baseDir = BelieveConfig.getBelieveLocalAppDataUserHome();
                Path updatePath = baseDir.resolve("update");
                Files.createDirectories(updatePath);

                Path downloadedFile = FileDownloader.downloadFile(downloadUrl, updatePath, (current, total) -> {
                    updateProgress((long) current, (long) total);
                });

                // Verify MD5 before anything else
                if (expectedMd5 != null && !expectedMd5.isEmpty()) {
                    updateMessage("Verifying file integrity...");
                    // A mismatch throws, which fails the task and opens the error dialog; when no
                    // expected checksum is given, this check is skipped.
                    if (!MD5Utils.verifyFile(downloadedFile.toFile(), expectedMd5)) {
                        throw new IOException("MD5 verification failed. The downloaded file might be corrupted.");
                    }
                }

                // Only a file name ending in ".patch" is treated as a patch. The patch is applied
                // to the installed jar to write a new jar in the update folder, and that jar
                // becomes the task's result in place of the downloaded file.
                if (downloadedFile.toString().endsWith(".patch")) {
                    updateMessage("Applying patch...");
                    Path currentJar = BelieveConfig.getInstallDir().resolve("Believe.jar");
                    Path updatedJar = updatePath.resolve("Believe_new.jar");
                    PatchUtils.applyPatch(currentJar.toFile(), downloadedFile.toFile(), updatedJar.toFile());
                    downloadedFile = updatedJar;
                }

                return downloadedFile;
            }
        };

        progressBar.progressProperty().bind(downloadTask.progressProperty());
        // Status messages and percentages both write to the percent label, so it shows whichever
        // changed last.
        downloadTask.messageProperty().addListener((b, o, i) -> percentLabel.setText(i));

        downloadTask.progressProperty().addListener((b, o, i) -> {
            // Negative progress means indeterminate in JavaFX, so it is not shown as a percentage.
            // Example: progress 0.374 shows as "37%".
            if (i != null && i.doubleValue() >= 0) {
                percentLabel.setText((int) Math.round(i.doubleValue() * 100) + "%");
            }
        });

        // Task success and failure handlers run on the JavaFX thread, so they can close and open
        // dialogs directly.
        downloadTask.setOnSucceeded(event -> {
            progressDialog.close();
            Path finalFile = downloadTask.getValue();
            showCompletionDialog(parent);
            triggerUpdate(finalFile);
        });

        downloadTask.setOnFailed(event -> {
            progressDialog.close();
            showErrorDialog(parent, downloadTask.getException());
        });

        progressDialog.show();

        // The task runs on a new plain thread; its progress reaches the UI only through the task's
        // properties.
        new Thread(downloadTask).start();
    }

    private Stage createProgressDialog(Window parent) {
        Stage stage = new Stage();
        stage.initOwner(parent);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(BelieveManager.getI18nUtil().get("update.title"));

        ProgressBar pb = new ProgressBar(0);
        pb.setPrefWidth(300);
        Label status = new Label("Downloading...");
        Label percent = new Label("0%");

        VBox layout = new VBox(10, status, pb, percent);
        layout.setAlignment(Pos.CENTER);
        layout.setStyle("-fx-padding: 20;");

        stage.setScene(new Scene(layout));
        return stage;
    }

    private void showCompletionDialog(Window parent) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(parent);
        alert.setTitle(BelieveManager.getI18nUtil().get("update.title"));
        alert.setHeaderText(null);
        alert.setContentText(BelieveManager.getI18nUtil().get("update.completion.message"));
        alert.show();
    }

    private void showErrorDialog(Window parent, Throwable e) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(parent);
        alert.setTitle("Update Error");
        alert.setHeaderText("Failed to apply update");
        alert.setContentText(e.getMessage());
        alert.showAndWait();
    }

    /**
     * The exit waits three seconds on a PauseTransition so the external updater has time to start.
     * Calling System.exit after Platform.exit ends the JVM even if other threads are still
     * running.
     */
    private void triggerUpdate(Path finalFile) {
        // Launch the external updater
        UpdateManager.runUpdater(finalFile);

        // Small delay to let the updater start, then quit app
        PauseTransition delay = new PauseTransition(Duration.seconds(3));
        delay.setOnFinished(event -> {
            Platform.exit();
            System.exit(0);
        });
        delay.play();
    }
}
