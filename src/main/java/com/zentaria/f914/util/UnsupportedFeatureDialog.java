/*
 * Shows a transparent dialog, themed light or dark, with an FXML illustration above a wrapped
 * localized message and one acknowledge button; the same message is also the window title. show
 * takes the session's global stage as owner and waits in showAndWait. create assembles everything
 * and returns the dialog unshown, and it accepts a null owner. loadIllustration supplies the
 * picture.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public final class UnsupportedFeatureDialog {

    private UnsupportedFeatureDialog() {}

    public static void show(boolean darkMode) {
        Dialog<ButtonType> dialog = create(darkMode, BelieveManager.getSessionManager().getStageGlobal());
        dialog.showAndWait();
    }

    static Dialog<ButtonType> create(boolean darkMode, Window owner) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initStyle(StageStyle.TRANSPARENT);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        String message = BelieveManager.getI18nUtil().get("home.desktopClientUnsupported");
        dialog.setTitle(message);

        DialogPane pane = dialog.getDialogPane();
        pane.getStyleClass().add("unsupported-feature-dialog");
        if (darkMode) {
            pane.getStyleClass().add("dark-mode");
        }
        // The theme stylesheet is added before the dialog's own stylesheet, so for equally
        // specific selectors the dialog-specific rules win. A missing resource makes getResource
        // return null, and toExternalForm then throws.
        pane.getStylesheets().add(UnsupportedFeatureDialog.class
                .getResource(darkMode ? "/util/DialogUtils-dark.css" : "/util/DialogUtils-light.css")
                .toExternalForm());
        pane.getStylesheets().add(UnsupportedFeatureDialog.class
                .getResource("/util/UnsupportedFeatureDialog.css")
                .toExternalForm());

        Label label = new Label(message);
        label.getStyleClass().add("unsupported-message");
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);

        VBox content = new VBox(8, loadIllustration(darkMode), label);
        content.setAlignment(Pos.CENTER);
        pane.setContent(content);

        ButtonType acknowledge = new ButtonType(
                BelieveManager.getI18nUtil().get("home.desktopUnsupported.acknowledge"),
                ButtonBar.ButtonData.OK_DONE);
        pane.getButtonTypes().setAll(acknowledge);
        // The only button is both default and cancel, so Enter and Escape both activate it.
        Button button = (Button) pane.lookupButton(acknowledge);
        button.setDefaultButton(true);
        button.setCancelButton(true);

        // The button bar is found by style class and may be absent, hence the null check; order
        // "O" lays out just the OK-type button.
        ButtonBar bar = (ButtonBar) pane.lookup(".button-bar");
        if (bar != null) {
            bar.setButtonOrder("O");
        }

        pane.setStyle(FontManager.mergeFontStyle(pane.getStyle(),
                FontManager.getFontStackForLanguage(BelieveManager.getSessionManager().getCurApiLanguage())));
        // The scene fill is cleared to match the TRANSPARENT stage style, so only what the CSS
        // paints is visible.
        pane.getScene().setFill(Color.TRANSPARENT);
        dialog.setOnShown(event -> button.requestFocus());
        return dialog;
    }

    private static Node loadIllustration(boolean darkMode) {
        try {
            // The FXML root must be a Group, or the cast fails. An IOException is rethrown
            // unchecked, and the result is made mouse-transparent and wrapped in a new Group.
            Group illustration = FXMLLoader.load(UnsupportedFeatureDialog.class
                    .getResource("/images/unsupported-alert" + (darkMode ? "-dark" : "") + ".fxml"));
            illustration.setScaleX(1);
            illustration.setScaleY(1);
            illustration.setMouseTransparent(true);
            return new Group(illustration);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to load bundled unsupported-feature illustration", exception);
        }
    }
}
