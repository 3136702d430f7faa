/*
 * Builds the "common equipment" settings panel: a three-column table of device OS name, model and
 * time, filled from the user's login history. createPanel loads the FXML, which runs initialize,
 * and only then hands the controller its parent AccountAndSecurityPanelController, so that link is
 * null during initialize. initialize wires the columns, the row styling and the theme, loads the
 * data, and subscribes applyTheme to theme changes. Row colours come from updateRowStyle, which
 * reads the session's style mode each time a row's item, selection or hover state changes.
 */
package com.zentaria.f914.settings.accountandsecurity;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.CommonEquipment;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the "Common Equipment" sub-panel within Account & Security settings.
 */
public class CommonEquipmentPanelController implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(CommonEquipmentPanelController.class);

    @FXML private BorderPane rootPane;
    @FXML private Button navigateBackButton;
    @FXML private Label titleLabel;
    @FXML private ScrollPane scrollPane;
    /**
     * Each row holds one CommonEquipment built by loadCommonEquipment; the three columns below
     * read its OS name, model and creation time.
     */
    @FXML private TableView<CommonEquipment> equipmentTable;

    @FXML private TableColumn<CommonEquipment, String> colDeviceName;
    @FXML private TableColumn<CommonEquipment, String> colModel;
    @FXML private TableColumn<CommonEquipment, String> colCreateTime;

    /**
     * Stays null until createPanel calls setAccountController after the FXML load, so the back
     * button checks it when clicked rather than when wired.
     */
    private AccountAndSecurityPanelController accountController;

    public void setAccountController(AccountAndSecurityPanelController accountController) {
        this.accountController = accountController;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Image chevronRightIcon = new Image(getClass().getResourceAsStream("/images/chevronRight.png"));
        titleLabel.setText(BelieveManager.getI18nUtil().get("frequently"));

        // Each factory wraps the current getter value in a fresh SimpleStringProperty, so a cell
        // shows the value read at render time and does not follow later changes to the model
        // object.
        colDeviceName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOsName()));
        colModel.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getModel()));
        colCreateTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getCreatTime()));

        // Splits the table width 35/35/28 percent, for example 800 px gives 280, 280 and 224 px,
        // leaving 16 px of the width unassigned by these columns.
        equipmentTable.widthProperty().addListener((obs, oldVal, newVal) -> {
            double tableWidth = newVal.doubleValue();
            colDeviceName.setPrefWidth(tableWidth * 0.35);
            colModel.setPrefWidth(tableWidth * 0.35);
            colCreateTime.setPrefWidth(tableWidth * 0.28);
        });

        // Row height is bound to 8 percent of the table height, for example 40 px rows in a 500 px
        // table. The three listeners re-run updateRowStyle whenever a row is reused for another
        // item, selected or hovered, because the inline style has to be recomputed each time.
        equipmentTable.setRowFactory(tv -> {
            final TableRow<CommonEquipment> row = new TableRow<>();
            row.prefHeightProperty().bind(tv.heightProperty().multiply(0.08));

            row.itemProperty().addListener((obs, oldItem, newItem) -> updateRowStyle(row));
            row.selectedProperty().addListener((obs, oldSel, newSel) -> updateRowStyle(row));
            row.hoverProperty().addListener((obs, oldHover, newHover) -> updateRowStyle(row));

            row.setCursor(Cursor.HAND);
            return row;
        });

        colDeviceName.setText(BelieveManager.getI18nUtil().get("device.name"));
        colModel.setText(BelieveManager.getI18nUtil().get("device.model"));
        colCreateTime.setText(BelieveManager.getI18nUtil().get("change.time"));

        colDeviceName.setCellFactory(centeredCellFactory());
        colModel.setCellFactory(centeredCellFactory());
        colCreateTime.setCellFactory(centeredCellFactory());

        // Column widths are driven by the width listener above
        equipmentTable.setColumnResizePolicy(table -> true);

        // loginHistory returns its JsonArray directly, so the table already holds its items when
        // initialize returns.
        loadCommonEquipment();
        updateLocaleAndFont();

        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        applyTheme(currentTheme);
        // The current theme is applied once here, and the listener reapplies applyTheme on every
        // later theme event.
        ThemeEventBus.addListener(this::applyTheme);

        navigateBackButton.setOnAction(event -> {
            if (accountController != null) {
                accountController.showCenterContent();
            }
        });
    }

    private ImageView createIcon(Image icon) {
        ImageView iv = new ImageView(icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    /**
     * Reads the logged-in username, asks BelieveAPI.loginHistory for records with the arguments
     * "50" and "", and maps each JSON object to a CommonEquipment. A null result leaves the table
     * empty. Each element must be an object with string fields osName, model and creatTime; with
     * Gson, a missing key gives null from get and getAsString then throws.
     */
    private void loadCommonEquipment() {
        String username = BelieveManager.getSessionManager().getUsername();
        ObservableList<CommonEquipment> commonEquipmentList = FXCollections.observableArrayList();

        JsonArray result = BelieveAPI.loginHistory(username, "50", "");
        if (result != null) {
            for (JsonElement element : result) {
                JsonObject obj = element.getAsJsonObject();
                CommonEquipment equipment = new CommonEquipment();
                equipment.setOsName(obj.get("osName").getAsString());
                equipment.setModel(obj.get("model").getAsString());
                equipment.setCreatTime(obj.get("creatTime").getAsString());
                commonEquipmentList.add(equipment);
            }
        }
        // Replaces the table's whole item list, so calling this again discards earlier rows
        // instead of appending.
        equipmentTable.setItems(commonEquipmentList);
    }

    public void updateLocaleAndFont() {
    }

    /**
     * Any value other than "dark", in any letter case, falls back to light, for example "DARK"
     * gives the dark sheet and null gives the light one. Clearing first keeps exactly one theme
     * stylesheet on rootPane. The refresh is queued so rows re-render and pick up the new styles.
     */
    public void applyTheme(String newTheme) {
        String theme = "dark".equalsIgnoreCase(newTheme) ? "dark" : "light";
        rootPane.getStylesheets().clear();

        rootPane.getStylesheets().add(
                getClass().getResource("/settings/accountandsecurity/" +
                        ("dark".equals(theme) ? "CommonEquipmentPanel-dark.css" : "CommonEquipmentPanel.css"))
                        .toExternalForm()
        );

        Platform.runLater(() -> equipmentTable.refresh());
    }

    /**
     * Priority is empty, then selected, then hover, then plain; an empty row always loses its
     * inline colour. Colours depend on the session's style mode, not on the theme string passed to
     * applyTheme. Selected rows also force their cells, found by the table-cell style class, to
     * centre alignment.
     */
    private void updateRowStyle(TableRow<CommonEquipment> row) {
        if (row.isEmpty()) {
            row.setStyle("");
            return;
        }

        boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        String selectedColor = darkMode ? "rgba(77,89,232,0.30)" : "#585C69";
        String hoverColor = darkMode ? "rgba(255,255,255,0.08)" : "#EFF1F3";

        if (row.isSelected()) {
            row.setStyle("-fx-background-color: " + selectedColor + ";");

            row.lookupAll(".table-cell").forEach(cell -> {
                TableCell<?, ?> tableCell = (TableCell<?, ?>) cell;
                tableCell.setAlignment(Pos.CENTER);
            });
        } else if (row.isHover()) {
            row.setStyle("-fx-background-color: " + hoverColor + ";");
        } else {
            row.setStyle("");
        }
    }

    /**
     * Returns a new factory on each call, one per column. Empty or null cells get no text;
     * non-empty cells show the string centred through an inline style.
     */
    private Callback<TableColumn<CommonEquipment, String>, TableCell<CommonEquipment, String>> centeredCellFactory() {
        return column -> new TableCell<CommonEquipment, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-alignment: CENTER;");
                }
            }
        };
    }

    /**
     * Loads the panel FXML and links the new controller to the given account controller. An
     * IOException is logged and turned into a Label with the localized failure text, so callers
     * always get a Node back instead of an exception.
     */
    public static Node createPanel(double width, double height, AccountAndSecurityPanelController accountController) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    CommonEquipmentPanelController.class.getResource("/settings/accountandsecurity/CommonEquipmentPanel.fxml"));
            BorderPane panel = loader.load();
            CommonEquipmentPanelController controller = loader.getController();
            controller.setAccountController(accountController);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }
}
