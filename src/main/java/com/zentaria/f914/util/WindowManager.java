/*
 * Opens FXML-defined windows as application-modal stages. A call for a path whose stage is still
 * showing brings that stage to the front instead of loading again. openWindow loads the FXML and
 * runs the init callback on a daemon thread. It then builds and shows the stage from the task's
 * success handler on the JavaFX thread, with the loading indicator shown in between. The shared
 * windows map gets an entry just before showing, and the entry is removed when the stage hides.
 */
package com.zentaria.f914.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * 視窗管理器
 * 負責開啟視窗並追蹤已開啟的視窗
 */
public class WindowManager {

    /**
     * 已開啟的視窗快取
     * Key: 視窗資源路徑 (fxml path)
     * Value:視窗實例
     */
    private static final Map<String, Stage> windows = new ConcurrentHashMap<>();

    /**
     * 開啟視窗；若同一 FXML 的視窗已顯示則移至最前
     * FXML 載入與 Controller 初始化在背景執行緒中執行，完成後以模態視窗顯示
     *
     * @param fxml   視窗 FXML 資源路徑
     * @param source 作為擁有者視窗來源的節點，可為 null
     * @param init   Controller 初始化回呼
     */
    public static <T> void openWindow(String fxml, Node source, Consumer<T> init) {
        // 檢查視窗是否已存在且正在顯示
        if (windows.containsKey(fxml)) {
            // A stage still in the map but no longer showing is ignored, and a new one is loaded
            // that replaces the map entry.
            Stage exist = windows.get(fxml);
            if (exist != null && exist.isShowing()) {
                exist.toFront();
                exist.requestFocus();
                return;
            }
        }

        // 顯示全域載入動畫
        LoadingManager.show();

        // 使用 Task 進行背景載入
        Task<LocalizedFxmlLoader> task = new Task<>() {
            @Override
            protected LocalizedFxmlLoader call() throws Exception {
                // 使用 LocalizedFxmlLoader 載入 FXML
                LocalizedFxmlLoader loader = new LocalizedFxmlLoader(WindowManager.class.getResource(fxml));
                // The init callback runs here on the background thread, before the root is placed
                // in any scene. An exception from load or init fails the task.
                loader.load();
                T controller = loader.getController();
                if (init != null) {
                    init.accept(controller);
                }
                return loader;
            }
        };

        // Runs on the JavaFX thread. showAndWait blocks this handler until the stage is hidden.
        task.setOnSucceeded(event -> {
            LoadingManager.close();

            try {
                //取得JavaFX FXML 元件
                LocalizedFxmlLoader loader = task.getValue();
                Parent root = loader.getRoot();
                Object controller = loader.getController();

                Stage stage = new Stage();
                Scene scene = new Scene(root);
                stage.setScene(scene);

                // The style must be set before the stage is first shown, because initStyle cannot
                // be changed after that.
                if (controller instanceof WindowConfig config) {
                    stage.setTitle(config.title());
                    stage.initStyle(config.style());
                    stage.setResizable(config.resizable());
                } else {
                    //預設Stage
                    stage.initStyle(StageStyle.UNDECORATED);
                }

                Stage owner = null;
                if (source != null) {
                    // The owner is the window of the source node's scene, so source must already
                    // be in a scene shown in a Stage.
                    owner = (Stage) source.getScene().getWindow();
                    stage.initOwner(owner);
                }

                stage.initModality(Modality.APPLICATION_MODAL);

                Stage finalOwner = owner;
                // Placement runs after showing because the stage size is known only then. Example:
                // an owner at x=100, y=50, 1200 by 800, with a 400 by 300 dialog, gives x=900 and
                // y=300. The dialog then sits flush with the owner's right edge and is centred
                // vertically.
                stage.setOnShown(ev -> {
                    if (finalOwner != null) {
                        // 1. 取得主視窗參數
                        double parentX = finalOwner.getX();
                        double parentY = finalOwner.getY();
                        double parentWidth = finalOwner.getWidth();
                        double parentHeight = finalOwner.getHeight();

                        // 2. 取得 Dialog 參數
                        double dialogWidth = stage.getWidth();
                        double dialogHeight = stage.getHeight();

                        // 3. 計算位置：靠右貼邊
                        double dialogX = parentX + parentWidth - dialogWidth;
                        // 4. 計算位置：垂直居中
                        double dialogY = parentY + (parentHeight - dialogHeight) / 2.0;

                        // 5. 設置位置
                        stage.setX(dialogX);
                        stage.setY(dialogY);
                    }

                    // 淡入顯示視窗內容
                    FadeTransition ft = new FadeTransition(Duration.millis(300), root);
                    ft.setFromValue(0);
                    ft.setToValue(1.0);
                    ft.play();

                });

                windows.put(fxml, stage);
                // Removal on hide lets the next call for this path open a fresh stage.
                stage.setOnHidden(ev -> windows.remove(fxml));

                stage.showAndWait();

            } catch (Exception ex) {
                LoadingManager.close();
                LogSanitizer.logException(ex);
            }
        });

        task.setOnFailed(event -> {
            LoadingManager.close();
            LogSanitizer.logException(task.getException());
        });

        // A daemon thread so that a pending load does not keep the JVM alive on exit.
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

}
