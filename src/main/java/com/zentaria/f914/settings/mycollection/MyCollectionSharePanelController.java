/*
 * Drives a share panel for one collection favorite. The static factory loads the FXML, hands the
 * controller the favorite, its type and a back callback, and returns the panel, or a localized
 * error label if loading fails. On initialization the controller fills its localized texts, wires
 * the back and cancel buttons, applies the session theme and subscribes to the theme and language
 * buses. Cancel replaces the root's center with the detail panel, whose own back action swaps in
 * the collection panel; each swap re-fires the current theme on a later FX pulse.
 */
package com.zentaria.f914.settings.mycollection;

import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.ThemeEventBus;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public class MyCollectionSharePanelController implements Initializable {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(MyCollectionSharePanelController.class);
	@FXML
	private BorderPane rootPane;
	@FXML
	private Button navigateBackButton;
	@FXML
	private Label titleLabel;
	@FXML
	private ScrollPane scrollPane;
	@FXML
	private StackPane dynamicContent;
	private StackPane rightPane;
	@FXML
	private Button btnCancel;
	@FXML
	private Button btnConfirmShare;
	private Favorite favorite;
	private String favoritetype;
	private Runnable onBack;
	private Label nameLabel;
	private ImageView avatarView;
	private Label time;
	public  ImageView previewImage;
	private boolean darkMode=false;
	private String systemColor = "Lt";
	/**
	 * The loader runs initialize before the factory calls this, so the favorite and type are only
	 * read later, when cancel is clicked.
	 */
	public void setFavorite(Favorite favorite,String type) {
		this.favorite = favorite;
		this.favoritetype = type;
	}
	public void setOnBack(Runnable onBack) {
		this.onBack = onBack;
	}
	public void setRightPane(StackPane rightPane) {
		this.rightPane = rightPane;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		Image icon = new Image(getClass().getResourceAsStream("/images/chevronRight.png"));
		titleLabel.setText(com.zentaria.f914.manager.BelieveManager.getI18nUtil().get("select.to.send"));
		btnCancel.setText(com.zentaria.f914.manager.BelieveManager.getI18nUtil().get("cancel"));
		btnConfirmShare.setText(com.zentaria.f914.manager.BelieveManager.getI18nUtil().get("send.Share"));
		navigateBackButton.setOnAction(e -> {
			if (onBack != null)
				onBack.run();
		});
		// The lambda reads the favorite and type fields at click time, so values set after loading
		// are the ones used.
		btnCancel.setOnAction(e -> showMyCollectionDetailPanel(favorite,favoritetype));
		String currentTheme = BelieveManager.getSessionManager().getStyleMode();

		// The raw mode is applied first, so null selects the light sheet. The listener is
		// registered before the fire, so this controller also gets the normalized "light" or
		// "dark" value and applies it again.
		applyTheme(currentTheme);
		ThemeEventBus.addListener(this::applyTheme);
		if (currentTheme == null)
			currentTheme = "light";
		ThemeEventBus.fireThemeChanged(currentTheme);
		LanguageSettingsEventBus.addListener(this::onLanguageChanged);
	}
	/**
	 * Forces a 16x16 box without preserving the ratio, so non-square images are stretched.
	 */
	private ImageView createIcon(Image icon) {
		ImageView iv = new ImageView(icon);
		iv.setFitWidth(16);
		iv.setFitHeight(16);
		return iv;
	}
	
	/**
	 * Keeps the aspect ratio, so the image fits inside the width-by-height box rather than filling
	 * it.
	 */
	private ImageView createIcon(Image icon, double width, double height) {
		ImageView iv = new ImageView(icon);
		iv.setFitWidth(width);
		iv.setFitHeight(height);
		iv.setPreserveRatio(true);
		iv.setSmooth(true);
		return iv;
	}
	public void updateLocaleAndFont() {
		titleLabel.setText(com.zentaria.f914.manager.BelieveManager.getI18nUtil().get("select.to.send"));
		btnCancel.setText(com.zentaria.f914.manager.BelieveManager.getI18nUtil().get("cancel"));
		btnConfirmShare.setText(com.zentaria.f914.manager.BelieveManager.getI18nUtil().get("send.Share"));
	}
	/**
	 * On IOException the error is logged and a Label is returned instead of the BorderPane, so
	 * callers get a Node either way.
	 */
	public static javafx.scene.Node createPanel(double width, double height, Favorite favorite, String type, Runnable onBack) {
		try {
			MainWindowsController mainController = BelieveManager.getSessionManager().getMainWindowsController();
			StackPane rightPane = mainController.getRightPane();
			com.zentaria.f914.util.LocalizedFxmlLoader loader = new com.zentaria.f914.util.LocalizedFxmlLoader(
					MyCollectionSharePanelController.class.getResource("/settings/mycollection/MyCollectionSharePanel.fxml"));
			BorderPane panel = loader.load();
			MyCollectionSharePanelController controller = loader.getController();
			// pass favorite and type as needed
			controller.setFavorite(favorite, type);
			controller.setOnBack(onBack);
			return panel;
		} catch (java.io.IOException e) {
			com.zentaria.f914.util.LogSanitizer.logException(e);
			return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
		}
	}
	/**
	 * Clearing first keeps exactly one theme sheet on the root. Any value other than "dark",
	 * including null, selects the light sheet.
	 */
	public void applyTheme(String newTheme) {
		rootPane.getStylesheets().clear();
		rootPane.getStylesheets().add(
				getClass().getResource("/settings/mycollection/" + ("dark".equals(newTheme) ? "MyCollectionDetailPanel-dark.css" : "MyCollectionDetailPanel.css")).toExternalForm());
		darkMode = "dark".equals(newTheme);
	}

	/**
	 * Matches the language bus listener signature; the code is ignored and texts are reread from
	 * the i18n utility.
	 */
	private void onLanguageChanged(String newLanguageCode) { updateLocaleAndFont(); }
	public void showMyCollectionDetailPanel(Favorite fav, String type) {
		
		// The detail panel's back action is deferred with runLater, so the swap to the collection
		// panel happens after that panel's click handler returns.
		javafx.scene.Node panel = MyCollectionDetailPanelController.createPanel(260, 820, fav, type,() -> Platform.runLater(() -> showMyCollectionPanel()));
		rootPane.getChildren().clear();
		rootPane.setCenter(panel);
		// Runs after the new center is in place, so theme listeners restyle the swapped-in panel;
		// a null mode falls back to "light".
		javafx.application.Platform.runLater(() -> {
			
			String currentTheme =  BelieveManager.getSessionManager().getStyleMode();
			if (currentTheme == null)
				currentTheme = "light";
			ThemeEventBus.fireThemeChanged(currentTheme);
		});
	}
	/**
	 * Mirrors the detail swap: it replaces the center with a 260x820 collection panel, then
	 * re-fires the theme later.
	 */
	public void showMyCollectionPanel() {
        javafx.scene.Node panel = MyCollectionPanelController.createPanel(260, 820);
        rootPane.getChildren().clear();
        rootPane.setCenter(panel);
        javafx.application.Platform.runLater(() -> {
            String currentTheme = BelieveManager.getSessionManager().getStyleMode();
            if (currentTheme == null) currentTheme = "light";
            ThemeEventBus.fireThemeChanged(currentTheme);
        });
    }
}
