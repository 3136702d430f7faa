/*
 * Builds a contact card showing an avatar, name, org unit and an embedded QR code, and swaps its
 * stylesheet when the theme changes. createPanel loads the card's FXML, takes its controller,
 * fills the user fields through setUserInfo, then loads a second FXML into qrPanel through
 * setQrCode. initialize registers applyTheme with ThemeEventBus and then fires the stored session
 * theme, so the starting theme and later changes go through the same stylesheet swap.
 */
package com.zentaria.f914.personalcontacts;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.qrcode.QRCodeController;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;

import java.io.IOException;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonalQrCodePanelController {
  private static final Logger logger = LoggerFactory.getLogger(PersonalQrCodePanelController.class);

  @FXML
  private VBox root; // 對應 FXML 中 fx:id

  @FXML
  private ImageView userIconView;
  @FXML private Label nameLabel;
  @FXML private Label deptLabel;
  @FXML private Pane qrPanel;
  

  @FXML
  public void initialize() {
    String currentTheme = BelieveManager.getSessionManager().getStyleMode();
    // 若尚未設定主題，預設為 light 模式
    if (currentTheme == null || currentTheme.trim().isEmpty()) {
      currentTheme = "light";
    }

    ThemeEventBus.addListener(this::applyTheme);
    // Registration comes first so that applyTheme is already listening when the starting theme is
    // fired.
    ThemeEventBus.fireThemeChanged(currentTheme);
  }

  /**
   * A null root makes this do nothing, and requireNonNull turns a missing resource into a
   * NullPointerException instead of adding a null entry.
   */
  private void switchTheme(String cssFile) {
    if (root != null) {
      root.getStylesheets().clear();
      String cssPath = Objects.requireNonNull(getClass().getResource(cssFile)).toExternalForm();
      root.getStylesheets().add(cssPath);
    }
  }

  /**
   * Only the exact string "dark" selects the dark sheet; "Dark" or any other value selects the
   * default one, and a null theme throws. Clearing first keeps exactly one theme sheet on root.
   */
  public void applyTheme(String newTheme) {
    root.getStylesheets().clear();
    root.getStylesheets().add(
        getClass().getResource("/personalcontacts/" + (newTheme.equals("dark") ? "PersonalQrCodePanel-dark.css" : "PersonalQrCodePanel.css")).toExternalForm());
  }

  /**
   * Width and height set only the card's preferred size, and the QR code is always 260 by 260. An
   * IOException from either FXML load, including the nested one in setQrCode, returns a localized
   * error label in place of the card.
   */
  public static Node createPanel(String logoUrl, String nickname, String orgUnit, String qrUrl, double width, double height) {
    try {
      LocalizedFxmlLoader loader = new LocalizedFxmlLoader(PersonalQrCodePanelController.class.getResource("/personalcontacts/PersonalQrCodePanel.fxml"));
      VBox panel = loader.load();
      PersonalQrCodePanelController controller = loader.getController();
      
      controller.setUserInfo(logoUrl, nickname, orgUnit);
      controller.setQrCode(260, 260, logoUrl, qrUrl);

      panel.setPrefSize(width, height);
      
      return panel;
    } catch (IOException e) {
      LogSanitizer.logException(e);
      return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
    }
  }

  // 這是設定用戶資訊的方法
  public void setUserInfo(String logoUrl, String nickname, String orgUnit) {
    // Image failures here are logged and skipped, so the name and department labels are still set.
    try {
      Image avatar = ImageFromUrl.getImageFromUrl(logoUrl, 100, 100);
      avatar.progressProperty().addListener((obs, oldP, newP) ->
      logger.info("Loading progress: " + newP +"\n"));
      avatar.exceptionProperty().addListener((obs, oldE, newE) -> {
          if (newE != null) {
              LogSanitizer.logException(newE);
          }
      });
      userIconView.setImage(avatar);
      ContactsUtils.setImgView(userIconView);
    } catch (Exception e) {
      LogSanitizer.logException(e);
    }
    nameLabel.setText(nickname);
    String deptText = "";
    deptLabel.setText(orgUnit);
  }

  // 載入 QR Code 面板並放入 qrPanel
  public void setQrCode(int width, int height, String logoUrl, String QRUser) throws IOException {
    // Clearing first makes each call replace the previous QR panel rather than add another.
    qrPanel.getChildren().clear();
    LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/qrcode/CreateQrCodePanel.fxml"));
    Parent root = loader.load(); // 取得 CreateQrCodePanel.fxml 的 root Node
    QRCodeController controller = loader.getController();
    // The avatar is loaded again and converted to a BufferedImage for the QR controller; unlike
    // setUserInfo, nothing here catches a failure.
    Image avatar = ImageFromUrl.getImageFromUrl(logoUrl, 100, 100);
    controller.setQRCode(QRUser, ImageFromUrl.toBufferedImage(avatar));
    controller.setQRCodeSize(width, height);
    qrPanel.getChildren().add(root);
  }



}
