/*
 * Builds a fixed JavaFX window that stacks three styled Text nodes and a web image vertically,
 * spaced 5 pixels apart, with each node added in display order.
 */
package com.zentaria.f914.test;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class HtmlRenderDemo extends Application {
    @Override
    public void start(Stage primaryStage) {
        VBox vbox = new VBox(5); // 垂直排列

        Text title = new Text("圖文測試");
        title.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        vbox.getChildren().add(title);

        Text preview = new Text("這是預覽的內容");
        preview.setStyle("-fx-font-size: 12px;");
        vbox.getChildren().add(preview);

        Text time = new Text("2025-09-16 11:03:24");
        time.setStyle("-fx-font-size: 10px; -fx-fill: gray;");
        vbox.getChildren().add(time);

        // The image is requested at width 600 with height 0 and preserveRatio true, so its height
        // follows the source aspect ratio. This constructor form loads the image synchronously,
        // not in the background.
        ImageView img = new ImageView(new Image("https://cdn.example/group1/M00/14/C2/oYYBAGg4GBaERkMjAAAAAEHHK74407-1332-520-crop.jpg",600,0,true,true));
        vbox.getChildren().add(img);

        // The 620-pixel width leaves room for the 600-pixel image.
        Scene scene = new Scene(vbox,620,600);
        primaryStage.setScene(scene);
        primaryStage.setTitle("HTML → JavaFX Demo");
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
