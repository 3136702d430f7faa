/*
 * Builds the language list on the general settings page and applies the user's choice. initialize
 * reads the session's theme, language and follow-system flag and registers theme and language
 * listeners. It then fills centerGrid with one radio row per language and fires both buses, so
 * this panel's own language listener rebuilds the rows once more. A row click stores the
 * follow-system flag, sets the language environment, saves the session language and flag through
 * BelieveConfig, and passes the chosen text to the parent controller. Language events rebuild the
 * rows, and theme events swap the stylesheet.
 */
package com.zentaria.f914.settings.generalsettings;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LanguageUtil;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageSettingsPanelController implements Initializable {

  private static final Logger logger = LoggerFactory.getLogger(LanguageSettingsPanelController.class);

  @FXML private BorderPane rootPane;
  @FXML
  private Button navigateBackButton;
  @FXML private Label titleLabel;
  @FXML private javafx.scene.control.ScrollPane scrollPane;

  @FXML private GridPane centerGrid; // 用於圓角顯示的 Grid

  /**
   * Mirrors the session flag: the row handler updates it before updateRightText reads it, and
   * setLanguageSettings uses it to pick the checked row.
   */
  private boolean isLangFollowSystem;

  private GeneralSettingsPanelController generalSettingsController;

  /**
   * Both listeners are kept in fields so the scene listener can remove and re-add the same
   * objects; a newly written method reference is not guaranteed to equal the one that was
   * registered.
   */
  private final ThemeEventBus.ThemeListener themeListener = this::applyTheme;
  private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;
  // Theme when the panel last left its scene; null until it first leaves it.
  private String themeWhenHidden;

  public void setGeneralSettingsController(GeneralSettingsPanelController generalSettingsController) {
    this.generalSettingsController = generalSettingsController;
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {

    String currentTheme = BelieveManager.getSessionManager().getStyleMode();
    String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
    titleLabel.setText(BelieveManager.getI18nUtil().get("language"));
    isLangFollowSystem = ((BelieveManager.getSessionManager().isLangFollowSystem()));

    ThemeEventBus.addListener(themeListener);
    LanguageSettingsEventBus.addListener(languageListener);
    // The listeners follow the scene: the panel leaves the buses when it is hidden with its page or
    // dropped by the back button, and joins them again when it is shown, then takes a theme that
    // changed meanwhile.
    rootPane
        .sceneProperty()
        .addListener(
            (obs, oldScene, newScene) -> {
              if (newScene == null) {
                ThemeEventBus.removeListener(themeListener);
                LanguageSettingsEventBus.removeListener(languageListener);
                themeWhenHidden = ThemeEventBus.getCurrentTheme();
              } else {
                ThemeEventBus.addListener(themeListener);
                LanguageSettingsEventBus.addListener(languageListener);
                if (themeWhenHidden != null
                    && !themeWhenHidden.equals(ThemeEventBus.getCurrentTheme())) {
                  applyTheme(ThemeEventBus.getCurrentTheme());
                }
              }
            });

    // 設置內容
    setLanguageSettings();

    // 確保主題應用
    applyTheme(currentTheme);

    // These events are fired after the listeners are registered, so this panel's own
    // languageListener also runs and calls setLanguageSettings a second time.
    ThemeEventBus.fireThemeChanged(currentTheme);
    LanguageSettingsEventBus.fireLanguageChanged(langCode);

    // generalSettingsController is checked at click time because createPanel sets it only after
    // the loader has run initialize. The event re-sends langCode as captured in initialize, not a
    // language picked since then.
    navigateBackButton.setOnAction(
        event -> {
          if (generalSettingsController != null) {
            LanguageSettingsEventBus.fireLanguageChanged(langCode);
            generalSettingsController.showCenterContent();
          }
        });
  }

private ImageView createIcon(Image icon){
  ImageView iv = new ImageView(icon);
  iv.setFitWidth(16);
  iv.setFitHeight(16);
  return iv;
}
  /** 使用 RoundedRow 設置語言選項 */
  private void setLanguageSettings() {
    // languageArr is split on commas and follow.system is put in front, so row i shows name i-1 of
    // that list and row 0 is the follow-system row; a list of eight names gives nine rows.
    String languageStr = BelieveManager.getI18nUtil().get("languageArr");
    String[] languages = languageStr.split(",");
    String[] finalLanguages = new String[languages.length + 1];
    finalLanguages[0] = BelieveManager.getI18nUtil().get("follow.system");
    System.arraycopy(languages, 0, finalLanguages, 1, languages.length);

    ToggleGroup languageGroup = new ToggleGroup();

    // 清空中央 Grid 並重新構建
    centerGrid.getChildren().clear();

    String currentLangDesc = BelieveManager.getI18nUtil().getCurrentLangDesc(); // 取得當前語言描述

    for (int i = 0; i < finalLanguages.length; i++) {
      RoundedRow row = new RoundedRow();
      final int index = i;
      final boolean isSelected;

      // 根据是否跟随系统和当前语言描述决定选择状态
      if (isLangFollowSystem) {
        // 如果启用了跟随系统，则只有第一项（跟随系统）被选中
        isSelected = (i == 0);
      } else {
        // 如果未启用跟随系统，则根据当前语言描述选中
        isSelected = finalLanguages[i].equals(currentLangDesc);
      }

      // 解析語言代碼並獲取對應的字符字體
      String itemLangCode = resolveLanguageCodeByIndex(index);
      // Each row uses the font stack for its own language code, not the current UI language; row 0
      // and any index past the fixed codes use the current session code.
      String itemFontStack = FontManager.getFontStackForLanguage(itemLangCode);

      row.setLeftRadioItem(
          finalLanguages[i],
          isSelected,
          languageGroup,
          e -> {
            // 设置是否跟随系统
            boolean followSystem = (index == 0);
            BelieveManager.getSessionManager().setLangFollowSystem(followSystem);
            // The field is updated before updateRightText runs, so that method takes its
            // follow-system branch only when row 0 was clicked.
            isLangFollowSystem = followSystem;

            // 设置语言环境
            LanguageUtil.setLangEnv(index, finalLanguages[index]);
            // 更新右侧显示文字
            updateRightText(finalLanguages[index]);
          },
          itemFontStack); // 傳遞字體棧參數

      // 根據位置設置圓角樣式
      String style;
      // With nine rows, row 0 is rounded-top, row 8 is rounded-bottom and rows 1 to 7 are
      // rounded-middle; with a single row, only rounded-top applies.
      if (i == 0) {
        style = "rounded-top";
      } else if (i == finalLanguages.length - 1) {
        style = "rounded-bottom";
      } else {
        style = "rounded-middle";
      }
      row.setRowStyle(style);

      row.setPrefHeight(60);
      row.setMaxWidth(Double.MAX_VALUE);

      centerGrid.add(row, 0, i);
      GridPane.setHgrow(row, javafx.scene.layout.Priority.ALWAYS);
    }
  }

  /** 更新右側顯示 */
  private void updateRightText(String selectedLang) {
    if (generalSettingsController != null && selectedLang != null) {
      String selLang = selectedLang;
      String text;
      // isLangFollowSystem was just set by the row handler. In the else branch, the session flag
      // is set again according to whether the text equals the follow.system label.
      if (isLangFollowSystem) {
        // 既然isLangFollowSystem为true,直接使用"跟随系统"
        text = BelieveManager.getI18nUtil().get("follow.system");
      } else {
        if (BelieveManager.getI18nUtil().get("follow.system").equals(selLang)) {
          BelieveManager.getSessionManager().setLangFollowSystem(true);
          text = BelieveManager.getI18nUtil().get("follow.system");
        } else {
          BelieveManager.getSessionManager().setLangFollowSystem(false);
          text = selLang;
        }
      }
      // 持久化更新的語系選項
      try {
        // The language is read back from the session after the row handler has called
        // LanguageUtil.setLangEnv, so the value saved is whatever the session holds after that
        // call. A failure here is only logged, and the parent text is still updated.
        BelieveConfig.put("language", BelieveManager.getSessionManager().getCurApiLanguage());
        BelieveConfig.put(
            "isLangFollowSystem", BelieveManager.getSessionManager().isLangFollowSystem());
      } catch (Exception ex) {
        logger.error("AppSettings LanguageSettingsPanel fail: {}", ex);
      }
      // Only the third text slot of the parent is set; the first two are passed as null.
      generalSettingsController.updateRightTexts(null, null, text);
    }
  }

  /** 更新語言和字體 */
  public void updateLocaleAndFont() {
    titleLabel.setText(BelieveManager.getI18nUtil().get("language"));
    // Rebuilding re-reads languageArr and follow.system in the now-current language and re-checks
    // the selected row.
    setLanguageSettings();
  }

  /**
   * Loading the FXML runs initialize before the parent controller is set. On an IOException, a
   * label with the panel.load.failed text is returned in place of the panel.
   */
  public static Node createPanel(
      double width,
      double height,
      GeneralSettingsPanelController generalSettingsController) {
    try {
      LocalizedFxmlLoader loader =
          new LocalizedFxmlLoader(
              LanguageSettingsPanelController.class.getResource(
                  "/settings/generalsettings/LanguageSettingsPanel.fxml"));
      BorderPane panel = loader.load();
      LanguageSettingsPanelController controller = loader.getController();
      controller.setGeneralSettingsController(generalSettingsController);
      return panel;
    } catch (IOException e) {
      LogSanitizer.logException(e);
      return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
    }
  }

  /**
   * Clearing first leaves exactly one sheet after each call. Only the exact string dark selects
   * the dark sheet; any other value selects the light one.
   */
  public void applyTheme(String newTheme) {
    rootPane.getStylesheets().clear();
    rootPane
        .getStylesheets()
        .add(
            getClass()
                .getResource(
                    "/settings/generalsettings/"
                        + (newTheme.equals("dark")
                            ? "LanguageSettingsPanel-dark.css"
                            : "LanguageSettingsPanel.css"))
                .toExternalForm());
  }

  /** 根據索引解析語言代碼 */
  private String resolveLanguageCodeByIndex(int index) {
    // Indexes are the row positions built in setLanguageSettings. Row 0 uses the current session
    // code, rows 1 to 8 get fixed codes, and any higher index falls back the same way as row 0.
    switch (index) {
      case 0:
        return resolveCurrentLanguageCode();
      case 1:
        return "tw";
      case 2:
        return "cn";
      case 3:
        return "en";
      case 4:
        return "jp";
      case 5:
        return "vn";
      case 6:
        return "ta";
      case 7:
        return "kn";
      case 8:
        return "mx";
      default:
        return resolveCurrentLanguageCode();
    }
  }

  private String resolveCurrentLanguageCode() {
    String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
    // A null or blank session code yields en; otherwise the code is trimmed, so " cn " becomes
    // "cn".
    if (langCode == null || langCode.isBlank()) {
      return "en";
    }
    return langCode.trim();
  }

  private void onLanguageChanged(String newLanguageCode) {
    // Rebuilds from whatever I18nUtil returns at this point.
    updateLocaleAndFont();
  }
}
