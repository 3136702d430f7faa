/*
 * Shows how much storage can be cleaned and clears it on request. initialize wires the back and
 * clear buttons, sets localized titles and the stylesheet, then starts a background inspection.
 * The resulting snapshot is rendered on the FX thread into the value labels, a pie chart and a
 * per-category list. Clearing asks for confirmation, runs SettingsStorageCleaner.clearStorage on a
 * daemon thread, inspects again, and reports the freed size inline and in a toast. currentSnapshot
 * is shared by these paths; it is written only on the FX thread and lets language changes
 * re-render without a new scan.
 */
package com.zentaria.f914.settings.generalsettings;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.SettingsStorageCleaner;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.UIManager;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageManagementPanelController implements Initializable {

  private static final Logger logger = LoggerFactory.getLogger(StorageManagementPanelController.class);

  @FXML private BorderPane rootPane;
  @FXML private Button navigateBackButton;
  @FXML private Label titleLabel;
  @FXML private javafx.scene.control.ScrollPane scrollPane;
  @FXML private PieChart storagePieChart;
  @FXML private Label cleanableValueLabel;
  @FXML private Label cleanableTitleLabel;
  @FXML private Label diskUsedTitleLabel;
  @FXML private Label diskUsedValueLabel;
  @FXML private Label diskLeftTitleLabel;
  @FXML private Label diskLeftValueLabel;
  @FXML private Label fileCountTitleLabel;
  @FXML private Label fileCountValueLabel;
  @FXML private VBox categoryList;
  @FXML private Label lastCleanupLabel;
  @FXML private Button clearStorageButton;

  private GeneralSettingsPanelController generalSettingsController;
  /**
   * Last snapshot rendered. It stays null until the first inspection finishes, and setLoading uses
   * that to decide whether to show placeholders.
   */
  private SettingsStorageCleaner.StorageSnapshot currentSnapshot;

  public void setGeneralSettingsController(GeneralSettingsPanelController generalSettingsController) {
    this.generalSettingsController = generalSettingsController;
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    ThemeEventBus.addListener(this::applyTheme);
    LanguageSettingsEventBus.addListener(this::onLanguageChanged);

    navigateBackButton.setOnAction(
        event -> {
          if (generalSettingsController != null) {
            generalSettingsController.showCenterContent();
          }
        });
    clearStorageButton.setOnAction(event -> confirmAndClearStorage());
    // No snapshot exists yet, so updateLocale only sets titles here; values arrive later through
    // refreshSnapshotAsync.
    updateLocale();
    applyTheme(BelieveManager.getSessionManager().getStyleMode());
    refreshSnapshotAsync();
  }

  private void refreshSnapshotAsync() {
    // The clear button stays disabled until the scan result has been rendered.
    setLoading(true);
    Thread thread =
        new Thread(
            () -> {
              // inspectStorage runs off the FX thread. The result goes through Platform.runLater
              // because labels and the chart may only be changed on the FX application thread.
              SettingsStorageCleaner.StorageSnapshot snapshot = SettingsStorageCleaner.inspectStorage();
              Platform.runLater(
                  () -> {
                    // currentSnapshot is set before setLoading(false) and rendering, so both see
                    // the new snapshot.
                    currentSnapshot = snapshot;
                    setLoading(false);
                    renderSnapshot(snapshot);
                  });
            },
            "settings-storage-inspect");
    // As a daemon thread, the scan does not keep the JVM alive if the application exits mid-scan.
    thread.setDaemon(true);
    thread.start();
  }

  private void renderSnapshot(SettingsStorageCleaner.StorageSnapshot snapshot) {
    // A null snapshot leaves the labels as they are, including any loading placeholders.
    if (snapshot == null) {
      return;
    }
    cleanableValueLabel.setText(SettingsStorageCleaner.formatBytes(snapshot.cleanableBytes()));
    diskUsedValueLabel.setText(SettingsStorageCleaner.formatBytes(snapshot.diskUsedBytes()));
    diskLeftValueLabel.setText(SettingsStorageCleaner.formatBytes(snapshot.diskUsableBytes()));
    fileCountValueLabel.setText(String.valueOf(snapshot.cleanableFiles()));
    renderPieChart(snapshot);
    renderCategories(snapshot);
  }

  private void renderPieChart(SettingsStorageCleaner.StorageSnapshot snapshot) {
    storagePieChart.getData().clear();
    storagePieChart.setLegendVisible(false);
    storagePieChart.setLabelsVisible(false);
    storagePieChart.setAnimated(false);

    // There are three slices: cleanable, free space, and other used (used minus cleanable), each
    // clamped at 0. For example, 100 GB used with 3 GB cleanable and 50 GB free gives slices of 3,
    // 50 and 97 GB. If cleanable exceeded used, the other slice would be 0 and left out.
    long cleanableBytes = Math.max(0L, snapshot.cleanableBytes());
    long otherUsedBytes = Math.max(0L, snapshot.diskUsedBytes() - cleanableBytes);
    long remainingBytes = Math.max(0L, snapshot.diskUsableBytes());
    // When all three values are zero, one slice of weight 1 with the empty label is drawn instead
    // of leaving the chart blank.
    if (cleanableBytes <= 0L && otherUsedBytes <= 0L && remainingBytes <= 0L) {
      storagePieChart.getData()
          .add(new PieChart.Data(resolveText("settings.storage.category.empty", "無可清理資料"), 1));
      return;
    }
    if (cleanableBytes > 0L) {
      storagePieChart.getData()
          .add(new PieChart.Data(resolveText("settings.storage.cleanable", "可清理容量"), cleanableBytes));
    }
    if (remainingBytes > 0L) {
      storagePieChart.getData()
          .add(new PieChart.Data(resolveText("storage.left", "剩餘"), remainingBytes));
    }
    if (otherUsedBytes > 0L) {
      storagePieChart.getData()
          .add(new PieChart.Data(resolveText("settings.storage.other.used", "其他已使用"), otherUsedBytes));
    }
  }

  private void renderCategories(SettingsStorageCleaner.StorageSnapshot snapshot) {
    categoryList.getChildren().clear();
    for (SettingsStorageCleaner.CategorySummary category : snapshot.categories()) {
      HBox row = new HBox();
      row.getStyleClass().add("storage-category-row");
      // The label key is its own fallback, so a category without a translation shows its key.
      Label name = new Label(resolveText(category.labelKey(), category.labelKey()));
      name.getStyleClass().add("storage-category-name");
      Label value = new Label(SettingsStorageCleaner.formatBytes(category.bytes()));
      value.getStyleClass().add("storage-category-value");
      HBox spacer = new HBox();
      HBox.setHgrow(spacer, Priority.ALWAYS);
      row.getChildren().addAll(name, spacer, value);
      categoryList.getChildren().add(row);
    }
  }

  private void confirmAndClearStorage() {
    // The title is empty and the third argument is null; the last argument reports whether the
    // session style mode is dark.
    boolean confirmed =
        DialogUtils.showConfirmDialog(
            "",
            resolveText(
                "clear.storage.confirm",
                "將移除暫存檔案、圖片/頭像快取、音訊檔案/快取與更新暫存，聊天記錄不會刪除。是否繼續？"),
            null,
            isDarkMode());
    // Cancelling returns before setLoading, so the button stays enabled.
    if (!confirmed) {
      return;
    }

    setLoading(true);
    Thread cleanupThread =
        new Thread(
            () -> {
              SettingsStorageCleaner.CleanupResult result;
              try {
                result = SettingsStorageCleaner.clearStorage();
              } catch (Exception ex) {
                logger.warn("[SettingsStorageCleaner] storage panel cleanup failed", ex);
                // An exception becomes a failed result, so the UI thread still re-enables the
                // button and shows the failure text.
                result = SettingsStorageCleaner.CleanupResult.failed("settings-storage-panel");
              }
              // Storage is inspected again even after a failure, so the panel shows whatever
              // remains.
              SettingsStorageCleaner.StorageSnapshot afterSnapshot =
                  SettingsStorageCleaner.inspectStorage();
              // result is assigned in two places and so is not effectively final; this copy lets
              // the lambda capture it.
              SettingsStorageCleaner.CleanupResult finalResult = result;
              Platform.runLater(
                  () -> {
                    currentSnapshot = afterSnapshot;
                    setLoading(false);
                    renderSnapshot(afterSnapshot);
                    updateCleanupResult(finalResult, afterSnapshot);
                  });
            },
            "settings-clear-storage");
    cleanupThread.setDaemon(true);
    cleanupThread.start();
  }

  private void updateCleanupResult(
      SettingsStorageCleaner.CleanupResult result, SettingsStorageCleaner.StorageSnapshot afterSnapshot) {
    // On success, the inline text nests the remaining cleanable amount inside the freed-size
    // message. On failure, it shows the failed path count (a null list counts as 0) and the freed
    // size, e.g. 5 failed items with the bytes deleted before failing.
    if (result.success()) {
      String detail =
          String.format(
              resolveText("settings.storage.after.cleanup", "清理後可清理容量：%s"),
              SettingsStorageCleaner.formatBytes(afterSnapshot.cleanableBytes()));
      lastCleanupLabel.setText(
          String.format(
              resolveText("settings.storage.cleanup.result", "已釋放 %s，%s"),
              SettingsStorageCleaner.formatBytes(result.deletedBytes()),
              detail));
      UIManager.toast(formatCleanupSuccess(result));
    } else {
      lastCleanupLabel.setText(
          String.format(
              resolveText(
                  "settings.storage.cleanup.failed.inline", "清理失敗項目 %d，已釋放 %s"),
              result.failedPaths() == null ? 0 : result.failedPaths().size(),
              SettingsStorageCleaner.formatBytes(result.deletedBytes())));
      UIManager.toast(resolveText("clear.storage.failed", "清理儲存空間失敗，請稍後再試"));
    }
  }

  private String formatCleanupSuccess(SettingsStorageCleaner.CleanupResult result) {
    String template = resolveText("clear.storage.success", "清理成功：%s");
    String sizeText = SettingsStorageCleaner.formatBytes(result.deletedBytes());
    // A template without %s still gets the size: a translation reading Done becomes Done followed
    // by a full-width colon and the formatted size.
    return template.contains("%s") ? String.format(template, sizeText) : template + "：" + sizeText;
  }

  private void setLoading(boolean loading) {
    clearStorageButton.setDisable(loading);
    // Placeholders appear only before the first snapshot. During a cleanup, the previous values
    // stay visible while the button is disabled.
    if (loading && currentSnapshot == null) {
      cleanableValueLabel.setText(resolveText("settings.storage.loading", "載入中"));
      diskUsedValueLabel.setText("-");
      diskLeftValueLabel.setText("-");
      fileCountValueLabel.setText("-");
    }
  }

  private void updateLocale() {
    titleLabel.setText(resolveText("clear.storage", "清理儲存空間"));
    cleanableTitleLabel.setText(resolveText("settings.storage.cleanable", "可清理容量"));
    diskUsedTitleLabel.setText(resolveText("settings.storage.disk.used", "磁碟已使用"));
    diskLeftTitleLabel.setText(resolveText("storage.left", "剩餘"));
    fileCountTitleLabel.setText(resolveText("settings.storage.files", "檔案數"));
    clearStorageButton.setText(resolveText("clear.storage", "清理儲存空間"));
    // Re-rendering resolves category names and pie slice labels again in the new language, without
    // rescanning.
    if (currentSnapshot != null) {
      renderSnapshot(currentSnapshot);
    }
  }

  private void onLanguageChanged(String newLanguageCode) {
    updateLocale();
  }

  private void applyTheme(String newTheme) {
    // Matching is case-insensitive, so Dark or DARK pick the dark sheet, while null or any other
    // value picks the light one. Clearing first keeps a single sheet.
    String theme = "dark".equalsIgnoreCase(newTheme) ? "dark" : "light";
    rootPane.getStylesheets().clear();
    rootPane
        .getStylesheets()
        .add(
            getClass()
                .getResource(
                    "/settings/generalsettings/"
                        + ("dark".equals(theme)
                            ? "StorageManagementPanel-dark.css"
                            : "StorageManagementPanel.css"))
                .toExternalForm());
  }

  private boolean isDarkMode() {
    return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
  }

  private String resolveText(String key, String fallback) {
    String value = BelieveManager.getI18nUtil().get(key);
    // A null or whitespace-only translation falls back to the given text.
    return value == null || value.trim().isEmpty() ? fallback : value;
  }

  /**
   * setGeneralSettingsController runs after load, so initialize sees no parent controller, and the
   * back button checks for one when clicked. An IOException yields a label with the
   * panel.load.failed text instead of the panel.
   */
  public static Node createPanel(
      double width,
      double height,
      GeneralSettingsPanelController generalSettingsController) {
    try {
      LocalizedFxmlLoader loader =
          new LocalizedFxmlLoader(
              StorageManagementPanelController.class.getResource(
                  "/settings/generalsettings/StorageManagementPanel.fxml"));
      BorderPane panel = loader.load();
      StorageManagementPanelController controller = loader.getController();
      controller.setGeneralSettingsController(generalSettingsController);
      return panel;
    } catch (IOException e) {
      LogSanitizer.logException(e);
      return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
    }
  }
}
