/*
 * Builds a transparent, undecorated JavaFX stage holding a spinner, a message, a detail line and a
 * percentage label, styled light or dark. Every instance is kept in a static set so
 * closeAllOpenDialogs can close them together. The constructors chain to the five-argument one,
 * defaulting to a 169 px indicator and a modal stage. The text setters, setProgress, show and
 * close defer their UI change through Platform.runLater, so they can be called from any thread.
 * isShow reports the last show or close call, not whether the stage is actually on screen. An
 * instance leaves the set when close is called or when its stage is hidden.
 */
package com.zentaria.f914.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class LoadingDialog {
    /**
     * A concurrent set, because close may run on any thread while the constructor and onHidden add
     * and remove entries.
     */
    private static final Set<LoadingDialog> OPEN_DIALOGS = ConcurrentHashMap.newKeySet();
    private final Stage stage;
    private final Label textLabel;
    private final Label detailLabel;
    private final Label progressLabel;
    private final ProgressIndicator progressIndicator;
    private double progressValue = -1; // 新增进度值属性

    public enum Theme { LIGHT, DARK }
    // 先宣告欄位（給 isShow() 用）
    private boolean isShow;

    /**
     * 构造主题加载对话框
     * @param owner 父窗口
     * @param theme 主题类型（LIGHT/DARK）
     * @param message 初始提示文字
     */
    public LoadingDialog(Window owner, Theme theme, String message) {
        this(owner, theme, message, 169);
    }

    /**
     * 完整構造函數
     * @param owner     父視窗
     * @param theme     主題（LIGHT/DARK）
     * @param message   初始顯示訊息
     * @param indicatorSize 指示器大小 (px)
     */
    public LoadingDialog(Window owner, Theme theme, String message, double indicatorSize) {
        this(owner, theme, message, indicatorSize, true);
    }

    /**
     * Builds a Stage, which JavaFX requires to happen on the FX application thread.
     */
    public LoadingDialog(Window owner, Theme theme, String message, double indicatorSize, boolean modal) {
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.initOwner(owner);
        // A modal dialog blocks input to every window of the application; a non-modal one is kept
        // above other windows instead.
        stage.initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
        if (!modal) {
            stage.setAlwaysOnTop(true);
        }

        progressIndicator = new ProgressIndicator();
        // -1 shows an indeterminate spinner until setProgress or bindProgress supplies a value.
        progressIndicator.setProgress(-1); // 不確定進度
        // This replaces the indicator's whole style, so the theme's progress colour further down
        // is appended to it rather than set, keeping the size rules.
        setIndicatorSize(progressIndicator, indicatorSize);

        textLabel = new Label(message);
        textLabel.setFont(Font.font(14));

        detailLabel = new Label("");
        detailLabel.setFont(Font.font(12));

        progressLabel = new Label("");
        progressLabel.setFont(Font.font(12));

        // 放大間距，避免與指示器重疊
        VBox contentBox = new VBox(10, progressIndicator, textLabel, detailLabel, progressLabel);
        contentBox.setAlignment(Pos.CENTER);
        StackPane mainContainer = new StackPane(contentBox);
        mainContainer.setPadding(new Insets(20));


        if (theme == Theme.LIGHT) {
            // 背景與陰影
            mainContainer.setStyle(
                    "-fx-background-color: white;" +
                            "-fx-background-radius: 10;" +
                            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 12, 0, 0, 4);"
            );

            // 👇 Clip：裁成圓角（避免文字方背景露出）
            Rectangle clip = new Rectangle();
            clip.setArcWidth(20);   // 依你的圓角調整
            clip.setArcHeight(20);
            // Arc width and height 20 match the 10 px background radius, because an arc is a
            // diameter. Binding the clip to the container keeps the corners rounded after
            // resizing.
            mainContainer.setClip(clip);
            clip.widthProperty().bind(mainContainer.widthProperty());
            clip.heightProperty().bind(mainContainer.heightProperty());

            // 文字顏色
            textLabel.setStyle(FontManager.generatePlatformFontCssVariables() + "-fx-text-fill: black; -fx-font-size: 14px; -fx-font-weight: bold;");
            detailLabel.setStyle("-fx-text-fill: #666666;");
            progressLabel.setStyle("-fx-text-fill: gray;");
            progressIndicator.setStyle(progressIndicator.getStyle() + "-fx-progress-color: #0078D7;");
        } else {
            mainContainer.setStyle("-fx-background-color: #2b2d30; -fx-background-radius: 10;");
            textLabel.setStyle(FontManager.generatePlatformFontCssVariables() + "-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
            detailLabel.setStyle("-fx-text-fill: #d0d0d0;");
            progressLabel.setStyle("-fx-text-fill: #cccccc;");
            progressIndicator.setStyle(progressIndicator.getStyle() + "-fx-progress-color: #0078D7;");
        }

        Scene scene = new Scene(mainContainer);
        scene.setFill(Color.TRANSPARENT); // 讓背景透過
        String fontCss = FontManager.generateFontCssVariables();
        // The font variables are appended so the theme's background and radius set above are kept.
        mainContainer.setStyle(mainContainer.getStyle() + fontCss);
        stage.setScene(scene);
        // Covers stages hidden by other means than close(), so the set does not keep stale
        // dialogs.
        stage.setOnHidden(e -> OPEN_DIALOGS.remove(this));
        OPEN_DIALOGS.add(this);
    }

    private void setIndicatorSize(ProgressIndicator pi, double size) {
        // All six sizes are equal, which fixes the indicator at one size; %.0f rounds, so 169.4
        // becomes "169px".
        pi.setStyle(String.format(
                "-fx-min-width: %.0fpx; -fx-min-height: %.0fpx;" +
                        "-fx-pref-width: %.0fpx; -fx-pref-height: %.0fpx;" +
                        "-fx-max-width: %.0fpx; -fx-max-height: %.0fpx;",
                size, size, size, size, size, size
        ));
    }

    // 設定訊息文字
    public void setMessage(String newMessage) {
        Platform.runLater(() -> textLabel.setText(newMessage));
    }

    public void setDetailMessage(String newMessage) {
        Platform.runLater(() -> detailLabel.setText(newMessage == null ? "" : newMessage));
    }

    // 设置进度值（0.0-1.0）
    public void setProgress(double value) {
        // Out-of-range input is clamped: 1.7 becomes 1.0 and shows "100%", and -0.2 becomes 0 and
        // shows "0%".
        double clampedValue = Math.max(0, Math.min(1, value));
        this.progressValue = clampedValue;

        // After bindProgress, both targets here are bound, and JavaFX rejects setting a bound
        // property.
        Platform.runLater(() -> {
            progressIndicator.setProgress(clampedValue);
            progressLabel.setText(String.format("%.0f%%", clampedValue * 100));
        });
    }

    public void show() {
        // The flag is set at once, while the stage appears later on the FX thread.
        isShow = true;
        Platform.runLater(stage::show);
    }

    public void close() {
        isShow = false;
        // Removed at once, so closeAllOpenDialogs does not visit it again before the stage
        // actually closes.
        OPEN_DIALOGS.remove(this);
        Platform.runLater(stage::close);
    }

    public boolean isShow() {
        return isShow;
    }

    public static void closeAllOpenDialogs() {
        // Iterates over a copy because each close removes the dialog from the live set.
        for (LoadingDialog dialog : OPEN_DIALOGS.toArray(new LoadingDialog[0])) {
            if (dialog != null) {
                dialog.close();
            }
        }
    }


    // 支持与Task绑定进度
    public void bindProgress(Task<?> task) {
        // Unlike the setters, the binding is made directly on the calling thread rather than
        // through runLater.
        progressIndicator.progressProperty().bind(task.progressProperty());
        progressLabel.textProperty().bind(
                task.progressProperty().multiply(100).asString("%.0f%%")
        );
    }
}
