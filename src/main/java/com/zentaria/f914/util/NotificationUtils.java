/*
 * Shows a message in a label with a 300 ms fade-in, a 3 s hold and a 500 ms fade-out, then hides
 * the label and removes it from layout. A single static animation is shared by all calls, so a new
 * notification stops the one in progress, even if it targets a different label.
 */
package com.zentaria.f914.util;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.scene.control.Label;
import javafx.util.Duration;

public class NotificationUtils {

    static SequentialTransition notificationAnimation;

    public static void showNotification(String message, Label notificationLabel) {
        // 如果有动画正在运行，先停止
        if (notificationAnimation != null) {
            notificationAnimation.stop();
        }

        notificationLabel.setText(message);
        notificationLabel.setVisible(true);
        notificationLabel.setManaged(true);  // 注意: 确保组件被管理以应用布局

        // 创建渐入动画
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), notificationLabel);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);

        // 暂停
        PauseTransition pause = new PauseTransition(Duration.seconds(3));

        // 创建渐出动画
        FadeTransition fadeOut = new FadeTransition(Duration.millis(500), notificationLabel);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);

        // 消失后隐藏元素
        fadeOut.setOnFinished(event -> {
            notificationLabel.setVisible(false);
            notificationLabel.setManaged(false); // 隐藏时不参与布局计算
        });

        // 将动画串联起来
        notificationAnimation = new SequentialTransition(fadeIn, pause, fadeOut);
        notificationAnimation.play();
    }
}
