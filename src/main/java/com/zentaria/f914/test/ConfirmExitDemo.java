/*
 * Opens a titled, empty window, then asks DialogUtils for a confirmation dialog with a title, a
 * message, a classpath icon path and a false flag.
 */
package com.zentaria.f914.test;

import com.zentaria.f914.util.DialogUtils;

import java.util.Optional;

import javafx.application.Application;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class ConfirmExitDemo extends Application {

    @Override
    public void start(Stage primaryStage) {
        primaryStage.setTitle("測試確認框");
        primaryStage.show();

        DialogUtils.showConfirmDialog("taaa","msg....","/images/believe-87x87.png",false);
    }

    /**
     * Builds a confirmation alert with no header text.
     */
    private void showConfirmDialog() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("退出確認");
        alert.setHeaderText(null);
        alert.setContentText("確定要退出嗎？");

        // showAndWait blocks until the user closes the alert; the result is then checked for the
        // OK button.
        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
