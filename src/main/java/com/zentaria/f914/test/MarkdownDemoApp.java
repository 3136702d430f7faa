/*
 * Renders a fixed Markdown sample with MarkdownRenderer. The resulting VBox is wrapped in a padded
 * root VBox and shown in a 600 by 400 window.
 */
package com.zentaria.f914.test;

import com.zentaria.f914.util.MarkdownRenderer;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MarkdownDemoApp extends Application {

    @Override
    public void start(Stage stage) {
        // The closing delimiter sits at the same indentation as the content. The text block
        // therefore strips all of that indentation and every line starts flush left. Markdown
        // would treat a four-space indent as a code block.
        String markdown = """
            **Hello Markdown**

            這是一段 *斜體*、**粗體**、~~刪除線~~ 😄

            https://openai.com

            ```java
            System.out.println("Hello JavaFX");
            ```

            | Name | Score |
            |------|-------|
            | Alice | 95 |
            | Bob   | 88 |
            """;

        // render returns a VBox, which becomes the only child of the padded root below.
        VBox content = MarkdownRenderer.render(markdown);

        VBox root = new VBox(new Node[]{content});
        root.setStyle("-fx-padding: 20");

        stage.setScene(new Scene(root, 600, 400));
        stage.setTitle("MarkdownRenderer Demo");
        stage.show();
    }

    public static void main(String[] args) {
        // The zero-argument launch call starts the FX runtime for this class with no command-line
        // arguments.
        launch();
    }
}
