/*
 * Lets the user pick the web-view tool. Every code from WebViewToolSettings.supportedTools becomes
 * a row with a radio button drawn from circles, and all the buttons share one ToggleGroup.
 * Selecting a tool stores it, updates the parent GeneralSettingsPanelController's summary when one
 * is injected, then rebuilds the rows and reapplies the theme. For "jcef" it also starts a
 * background runtime install and repeats that refresh on the FX thread when the install ends.
 * Which row is marked comes from getEffectiveTool, not from the raw stored selection. Theme and
 * UI-language bus events restyle the root or rebuild the rows.
 */
package com.zentaria.f914.settings.generalsettings;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.util.JcefBrowserLauncher;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.WebViewToolSettings;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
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
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

public class WebViewToolPanelController implements Initializable {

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

    /**
     * Injected by createPanel after loading; null until then and checked before each use.
     */
    private GeneralSettingsPanelController generalSettingsController;

    public void setGeneralSettingsController(GeneralSettingsPanelController controller) {
        this.generalSettingsController = controller;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Unlike the translation panels, there is no fallback here, so the title shows whatever
        // the lookup returns for webview.tool.
        titleLabel.setText(BelieveManager.getI18nUtil().get("webview.tool"));
        ThemeEventBus.addListener(this::applyTheme);
        LanguageSettingsEventBus.addListener(this::onLanguageChanged);

        // Rows are built before the theme is applied. The back handler checks the parent at click
        // time because the parent is not yet set while initialize runs.
        buildRows();
        applyTheme(BelieveManager.getSessionManager().getStyleMode());

        navigateBackButton.setOnAction(e -> {
            if (generalSettingsController != null) {
                generalSettingsController.showCenterContent();
            }
        });
    }

    private void buildRows() {
        centerGrid.getChildren().clear();

        // A new group per rebuild, since the clear above discards the old rows and their radios.
        ToggleGroup group = new ToggleGroup();
        String[] codes = WebViewToolSettings.supportedTools();
        // Selection is marked from the effective tool, so the checked row may not be the code
        // passed to setSelectedTool.
        String current = WebViewToolSettings.getEffectiveTool();

        for (int i = 0; i < codes.length; i++) {
            final String code = codes[i];

            RoundedRow row = new RoundedRow();
            row.setLeftNode(createOption(
                    WebViewToolSettings.getOptionDisplayName(code),
                    code.equals(current),
                    group,
                    code));

            // With two tools, index 0 is rounded-top and index 1 is rounded-bottom. A single tool
            // gets rounded-top, because the first test wins.
            String style = i == 0 ? "rounded-top" : (i == codes.length - 1 ? "rounded-bottom" : "rounded-middle");
            row.setRowStyle(style);
            row.setPrefHeight(60);
            row.setMaxWidth(Double.MAX_VALUE);
            // Clicking anywhere on the row selects the tool, in addition to the radio's own action
            // handler.
            row.setOnMouseClicked(e -> selectTool(code));

            centerGrid.add(row, 0, i);
            GridPane.setHgrow(row, javafx.scene.layout.Priority.ALWAYS);
        }
    }

    private Node createOption(String text, boolean selected, ToggleGroup group, String code) {
        HBox container = new HBox(10);
        container.setAlignment(Pos.CENTER_LEFT);

        RadioButton radio = new RadioButton();
        radio.getStyleClass().add("color-radio");
        radio.setToggleGroup(group);
        radio.setSelected(selected);
        radio.setOnAction(e -> selectTool(code));

        StackPane radioContent = new StackPane();
        radioContent.setPrefSize(20, 20);

        Circle outerCircle = new Circle(8);
        outerCircle.getStyleClass().addAll("color-circle", "color-circle-unselected");

        // 选中圆点仅在单选按钮选中时可见
        Circle innerDot = new Circle(8);
        innerDot.getStyleClass().addAll("color-circle", "color-circle-selected");
        // The binding is live, so when the group's selection moves, the dot in the previously
        // selected option hides without any listener code.
        innerDot.visibleProperty().bind(radio.selectedProperty());

        // outerCircle is added first, so innerDot, of the same radius 8, is stacked on top of it.
        radioContent.getChildren().addAll(outerCircle, innerDot);
        radio.setGraphic(radioContent);

        Label label = new Label(text);
        label.getStyleClass().add("radio-item-label");

        container.getChildren().addAll(radio, label);
        return container;
    }

    private void selectTool(String code) {
        // The choice is saved before any UI work. The rebuild then redraws the selection from
        // getEffectiveTool, and the theme is reapplied after it.
        WebViewToolSettings.setSelectedTool(code);
        if (generalSettingsController != null) {
            generalSettingsController.updateWebViewToolRightText(WebViewToolSettings.getNavigationDisplayName());
        }
        buildRows();
        applyTheme(BelieveManager.getSessionManager().getStyleMode());

        // 选择 JCEF 时在后台安装运行时，完成后在 UI 线程刷新显示
        if ("jcef".equalsIgnoreCase(code)) {
            // The match ignores case, so "JCEF" also starts the install. supplyAsync runs it on
            // the common pool. whenComplete fires on success or failure, ignoring both the result
            // and the error, so the summary and rows are refreshed on the FX thread either way.
            java.util.concurrent.CompletableFuture
                    .supplyAsync(() -> JcefBrowserLauncher.installRuntimeFromUserAction("webview_tool_panel_select_jcef"))
                    .whenComplete((ready, error) -> Platform.runLater(() -> {
                        if (generalSettingsController != null) {
                            generalSettingsController
                                    .updateWebViewToolRightText(WebViewToolSettings.getNavigationDisplayName());
                        }
                        buildRows();
                        applyTheme(BelieveManager.getSessionManager().getStyleMode());
                    }));
        }
    }

    /**
     * Rebuilding re-reads the display names in the new language and recomputes the checked row
     * from the effective tool.
     */
    private void onLanguageChanged(String newLanguageCode) {
        titleLabel.setText(BelieveManager.getI18nUtil().get("webview.tool"));
        buildRows();
    }

    private void applyTheme(String newTheme) {
        // Any casing of "dark" picks the dark sheet, and everything else, including null, is
        // light. For example, "Dark" gives dark here, whereas the translation panels compare
        // case-sensitively.
        String theme = "dark".equalsIgnoreCase(newTheme) ? "dark" : "light";
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(
                getClass().getResource("/settings/generalsettings/" +
                        ("dark".equals(theme) ? "WebViewToolPanel-dark.css" : "WebViewToolPanel.css")).toExternalForm());
    }

    /**
     * The parent controller is set after load returns, once initialize has run.
     */
    public static Node createPanel(double width, double height,
            GeneralSettingsPanelController generalSettingsController) {
        try {
            LocalizedFxmlLoader fxmlLoader = new LocalizedFxmlLoader(
                    WebViewToolPanelController.class.getResource(
                            "/settings/generalsettings/WebViewToolPanel.fxml"));
            BorderPane panel = fxmlLoader.load();
            WebViewToolPanelController controller = fxmlLoader.getController();
            controller.setGeneralSettingsController(generalSettingsController);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            // On IOException the error is logged and a Label with the localized failure text
            // stands in for the panel.
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }
}
