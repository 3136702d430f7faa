/*
 * Runs the chat font size panel, which shows six size options as rounded rows, each previewing its
 * name at that size. Clicking a row or its radio stores the size in ChatFontSizeSettings and
 * updates the parent's second summary text. It also broadcasts the size on ChatFontSizeEventBus
 * and rebuilds the rows so the selection matches. Theme events restyle the panel and language
 * events rebuild it. createPanel loads the FXML and then connects the parent controller.
 */
package com.zentaria.f914.settings.generalsettings;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.util.ChatFontSizeEventBus;
import com.zentaria.f914.util.ChatFontSizeSettings;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

public class ChatFontSizePanelController implements Initializable
{
    @FXML
    private BorderPane rootPane;

    @FXML
    private Button navigateBackButton;

    @FXML
    private Label titleLabel;

    @FXML
    private ScrollPane scrollPane;

    @FXML
    private GridPane centerGrid;

    private GeneralSettingsPanelController generalSettingsController;

    public void setGeneralSettingsController(GeneralSettingsPanelController generalSettingsController)
    {
        this.generalSettingsController = generalSettingsController;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        titleLabel.setText(BelieveManager.getI18nUtil().get("body.size"));
        ThemeEventBus.addListener(this::applyTheme);
        LanguageSettingsEventBus.addListener(this::onLanguageChanged);
        buildRows();
        applyTheme(BelieveManager.getSessionManager().getStyleMode());

        navigateBackButton.setOnAction(event ->
        {
            if (generalSettingsController != null)
            {
                generalSettingsController.showCenterContent();
            }
        });
    }

    private void buildRows()
    {
        // Clearing first lets this run on every selection and language change without stacking
        // duplicate rows.
        centerGrid.getChildren().clear();
        // A new group for each build; the old rows leave together with their group.
        ToggleGroup group = new ToggleGroup();
        // These size codes go unchanged to ChatFontSizeSettings for display names and preview
        // pixels, and the rows follow this order.
        int[] sizes = { -1, 0, 1, 2, 3, 4 };
        // If the stored size matches none of the codes, no radio starts selected.
        int selected = ChatFontSizeSettings.getSelectedSize();

        for (int i = 0; i < sizes.length; i++)
        {
            int size = sizes[i];
            RoundedRow row = new RoundedRow();
            row.setLeftNode(createFontSizeOption(ChatFontSizeSettings.getDisplayName(size), size == selected, group, size));
            // Index 0 gets a rounded top, index 5 a rounded bottom and indexes 1 to 4 the middle
            // style, so the six rows read as one card.
            row.setRowStyle(i == 0 ? "rounded-top" : (i == sizes.length - 1 ? "rounded-bottom" : "rounded-middle"));
            row.setPrefHeight(60);
            row.setMaxWidth(Double.MAX_VALUE);
            // A click anywhere on the row selects the size, not only a click on the radio.
            row.setOnMouseClicked(event -> selectSize(size));
            centerGrid.add(row, 0, i);
            GridPane.setHgrow(row, Priority.ALWAYS);
        }
    }

    private Node createFontSizeOption(String labelText, boolean selected, ToggleGroup group, int size)
    {
        HBox box = new HBox(10);
        box.setAlignment(Pos.CENTER_LEFT);

        RadioButton radioButton = new RadioButton();
        radioButton.getStyleClass().add("color-radio");
        radioButton.setToggleGroup(group);
        radioButton.setSelected(selected);
        radioButton.setOnAction(event -> selectSize(size));

        StackPane graphic = new StackPane();
        graphic.setPrefSize(20, 20);

        Circle unselectedCircle = new Circle(8);
        unselectedCircle.getStyleClass().addAll("color-circle", "color-circle-unselected");

        Circle selectedCircle = new Circle(8);
        selectedCircle.getStyleClass().addAll("color-circle", "color-circle-selected");
        // The filled circle sits over the hollow one and shows only while the radio is selected.
        selectedCircle.visibleProperty().bind(radioButton.selectedProperty());

        graphic.getChildren().addAll(unselectedCircle, selectedCircle);
        radioButton.setGraphic(graphic);

        Label label = new Label(labelText);
        label.getStyleClass().add("radio-item-label");
        // The label previews its own size: the "tw" font stack merged with that size's preview
        // pixel size.
        label.setStyle(ChatFontSizeSettings.mergeFontSizeStyle(
                FontManager.mergeFontStyle("", FontManager.getFontStackForLanguage("tw")),
                ChatFontSizeSettings.getPreviewFontSizePx(size)));
        FontManager.lockFontOverride(label);

        box.getChildren().addAll(radioButton, label);
        return box;
    }

    private void selectSize(int size)
    {
        // Stored before the rebuild below, which reads it back through getSelectedSize so the new
        // row shows as selected.
        ChatFontSizeSettings.setSelectedSize(size);
        if (generalSettingsController != null)
        {
            // Only the middle slot changes; the nulls leave the parent's other summary texts
            // alone.
            generalSettingsController.updateRightTexts(null, ChatFontSizeSettings.getDisplayName(size), null);
        }
        ChatFontSizeEventBus.fireChanged(size);
        buildRows();
        applyTheme(BelieveManager.getSessionManager().getStyleMode());
    }

    private void onLanguageChanged(String newLanguageCode)
    {
        // The rebuild picks up display names in the new language.
        titleLabel.setText(BelieveManager.getI18nUtil().get("body.size"));
        buildRows();
    }

    private void applyTheme(String newTheme)
    {
        // Matching ignores case; null or any other value gives light.
        String theme = "dark".equalsIgnoreCase(newTheme) ? "dark" : "light";

        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(getClass()
                .getResource("/settings/generalsettings/"
                        + ("dark".equals(theme) ? "ChatFontSizePanel-dark.css" : "ChatFontSizePanel.css"))
                .toExternalForm());
    }

    public static Node createPanel(double width, double height,
            GeneralSettingsPanelController generalSettingsController)
    {
        // On IOException the error is logged and a localized label is returned instead of the
        // panel, so callers still get a Node.
        try
        {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(ChatFontSizePanelController.class
                    .getResource("/settings/generalsettings/ChatFontSizePanel.fxml"));
            BorderPane panel = (BorderPane) loader.load();

            ChatFontSizePanelController controller = (ChatFontSizePanelController) loader.getController();
            controller.setGeneralSettingsController(generalSettingsController);
            return panel;
        }
        catch (IOException e)
        {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }
}
