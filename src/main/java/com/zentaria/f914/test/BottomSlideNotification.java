/*
 * Shows a rounded, shadowed notification card in a popup at the bottom-right of the primary
 * screen, slides it up and fades it in, then slides it back and fades it out. Each call to
 * showNotification builds a fresh popup and node tree, so several clicks give several separate
 * cards. A five-second timeline and the enter and exit animations all drive the same content node.
 * The exit animation's finish handler closes the popup.
 */
package com.zentaria.f914.test;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

public class BottomSlideNotification extends Application {

    /**
     * The card's preferred size and its rounded clip both use this size, so they stay aligned.
     */
    private static final double NOTIFICATION_WIDTH = 350;
    private static final double NOTIFICATION_HEIGHT = 120;

    @Override
    public void start(Stage primaryStage) {
        Button btnShow = new Button("显示通知");
        btnShow.setOnAction(e -> {
            showNotification(primaryStage, "操作成功", "数据已保存到服务器", true);
        });

        StackPane root = new StackPane(btnShow);
        Scene scene = new Scene(root, 300, 200);
        primaryStage.setScene(scene);
        primaryStage.setTitle("底部弹出通知");
        primaryStage.show();
    }

    /**
     * When withIcon is true, a 24x24 image loaded from the classpath is placed before the title.
     */
    public static void showNotification(Stage owner, String title, String message, boolean withIcon) {
        Popup popup = new Popup();
        // A click outside the popup can close it before the timed exit runs.
        popup.setAutoHide(true);

        // 通知内容容器
        VBox content = new VBox();
        content.setPrefSize(NOTIFICATION_WIDTH, NOTIFICATION_HEIGHT);
        content.setStyle("-fx-background-color: rgba(245, 245, 245, 0.9); -fx-background-radius: 10;");

        // 标题区域
        HBox titleBox = new HBox(8);
        titleBox.setAlignment(Pos.TOP_LEFT);
        titleBox.setPadding(new Insets(12, 12, 5, 12));

        if (withIcon) {
            // If the resource is missing, getResourceAsStream returns null and building the Image
            // fails.
            ImageView icon = new ImageView(
                    new Image(BottomSlideNotification.class
                            .getResourceAsStream("/images/believe-87x87.png"))
            );
            icon.setFitWidth(24);
            icon.setFitHeight(24);
            titleBox.getChildren().add(icon);
        }

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: black; -fx-font-size: 14px;");
        titleBox.getChildren().add(titleLabel);

        // 消息内容
        Label msgLabel = new Label(message);
        msgLabel.setStyle("-fx-text-fill: black; -fx-font-size: 13px; -fx-wrap-text: true;");
        msgLabel.setPadding(new Insets(0, 12, 12, 12));

        content.getChildren().addAll(titleBox, msgLabel);

        // 圆角和阴影
        Rectangle clip = new Rectangle(NOTIFICATION_WIDTH, NOTIFICATION_HEIGHT);
        // The 20-pixel arcs round the clip's corners, and the clip also trims anything that
        // overflows the card.
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        content.setClip(clip);
        content.setEffect(new DropShadow(10, Color.GRAY));

        popup.getContent().add(content);

        // 计算初始位置 (隐藏在屏幕底部)
        double startX = Screen.getPrimary().getVisualBounds().getMaxX() - NOTIFICATION_WIDTH - 10;
        // X leaves a 10-pixel right margin; on a 1920-wide visual area it is 1920 - 350 - 10 =
        // 1560. Y is the bottom edge of the usable area, so the card starts at that edge.
        double startY = Screen.getPrimary().getVisualBounds().getMaxY();
        popup.show(owner, startX, startY);

        // 进入动画 (从底部滑出)
        TranslateTransition slideUp = new TranslateTransition(Duration.millis(500), content);
        // The slide moves the content 30 pixels up from where the popup placed it.
        slideUp.setFromY(0);
        slideUp.setToY(-30);
        slideUp.setInterpolator(Interpolator.EASE_OUT);

        // The fade ends at 300 ms while the slide runs for 500 ms, so the card is fully opaque
        // before it stops moving.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), content);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);

        ParallelTransition enterAnimation = new ParallelTransition(slideUp, fadeIn);

        // 退出动画 (滑下并消失)
        TranslateTransition slideDown = new TranslateTransition(Duration.millis(300), content);
        // No fromY is set, so the slide starts from the current translation, -30 after the entry,
        // and returns to 0.
        slideDown.setToY(0);

        FadeTransition fadeOut = new FadeTransition(Duration.millis(300), content);
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);

        ParallelTransition exitAnimation = new ParallelTransition(slideDown, fadeOut);
        // Hiding only after the exit animation keeps the card visible while it leaves.
        exitAnimation.setOnFinished(e -> popup.hide());

        // 播放进入动画
        enterAnimation.play();

        // 5秒后自动隐藏
        Timeline delay = new Timeline(new KeyFrame(Duration.seconds(5)));
        // The keyframe holds no values and only waits. It starts right after the entry animation,
        // so the exit begins about 5 s after the call, not 5 s after the entry ends.
        delay.setOnFinished(event -> exitAnimation.play());
        delay.play();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
