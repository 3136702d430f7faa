/*
 * Loads a color-emoji font from the classpath at size 48 and shows three emoji in a label centered
 * in a 400x300 window. If the font cannot be loaded, it prints a console message and shows no
 * window.
 */
package com.zentaria.f914.test;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class EmojiApp_ extends Application {
    @Override
    public void start(Stage primaryStage) {
        // 加载字体（确保路径正确）
        Font emojiFont = Font.loadFont(
                getClass().getResourceAsStream("/fonts/NotoColorEmoji-Regular.ttf"),
                48
        );

        // loadFont returns null when the resource is missing or is not a usable font. Returning
        // here leaves the stage unshown.
        if (emojiFont == null) {
            System.out.println("Failed to load font!");
            return;
        }
        System.out.println("Font loaded successfully!");

        // 创建标签并设置字体
        Label emojiLabel = new Label("😀 😍 🌈");
        // Inline styles take precedence over a font set from code, so the style names the loaded
        // family to keep both in agreement.
        emojiLabel.setStyle("-fx-font-family: '" + emojiFont.getFamily() + "'; -fx-font-size: 48px;");
        emojiLabel.setFont(emojiFont);

        // 布局和显示
        StackPane root = new StackPane();
        root.getChildren().add(emojiLabel);

        Scene scene = new Scene(root, 400, 300);
        primaryStage.setTitle("Emoji Example");
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
