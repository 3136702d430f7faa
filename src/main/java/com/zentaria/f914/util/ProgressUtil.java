/*
 * Builds loading panes around a spinning ProgressIndicator, either alone or with a percentage
 * label below it. The labelled variant tags the label and the pane with ids, and
 * setLoadingProgress later finds the label by one of those ids to show a clamped, rounded
 * percentage. The text change is posted to the JavaFX thread, so progress may be reported from a
 * worker thread.
 */
package com.zentaria.f914.util;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;

public class ProgressUtil {

    /**
     * 创建一个进度指示器（转圈圈）组件
     * 
     * @return 包含进度指示器的VBox容器
     */
    public static VBox createLoadingIndicator() {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setProgress(-1.0); // 不确定时间的加载
        progressIndicator.setStyle("-fx-progress-color: #0078D7;");
        
        VBox container = new VBox(progressIndicator);
        container.setAlignment(Pos.CENTER);
        container.setStyle("-fx-background-color: transparent;");
        
        return container;
    }
    
    /**
     * 创建一个带有百分比文字的加载动画组件
     * 
     * @return 包含进度指示器的VBox容器
     */
    public static VBox createLoadingIndicatorWithProgress() {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setProgress(-1.0); // 不确定时间的加载
        progressIndicator.setStyle("-fx-progress-color: #0078D7;");
        
        Label percentLabel = new Label("0%");
        percentLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #757575;");
        percentLabel.setId("loading-percent-label"); // 设置ID以便后续更新
        
        // The spinner and label are spaced 10 px apart; the label id set above is the one
        // setLoadingProgress searches for.
        VBox container = new VBox(10, progressIndicator, percentLabel);
        container.setAlignment(Pos.CENTER);
        container.setStyle("-fx-background-color: transparent;");
        container.setId("loading-pane"); // 设置ID以便后续查找
        
        return container;
    }
    
    /**
     * 更新加载动画中的进度百分比
     * 
     * @param loadingPane 加载动画面板
     * @param progress 进度百分比 (0.0-1.0)
     */
    public static void setLoadingProgress(VBox loadingPane, double progress) {
        // Searches the given pane's subtree for the label. A pane built by createLoadingIndicator
        // has no such label, so the call then does nothing.
        Label percentLabel = (Label) loadingPane.lookup("#loading-percent-label");
        if (percentLabel == null) {
            return;
        }

        // Clamps to 0..1 and rounds to a whole percent, e.g. 0.456 gives "46%", 1.7 gives "100%"
        // and -0.2 gives "0%".
        double value = Math.max(0.0, Math.min(1.0, progress));
        String txt = String.format("%.0f%%", value * 100);
        // Only the text change is posted to the JavaFX thread; the lookup above runs on the
        // caller's thread.
        Platform.runLater(() -> percentLabel.setText(txt));
    }
}
