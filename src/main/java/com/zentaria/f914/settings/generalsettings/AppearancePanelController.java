/*
 * Runs the appearance settings panel, where the user either follows the operating system's light
 * or dark mode or picks one by hand. initialize wires a slide switch and a two-radio toggle group
 * to listeners. These write the choice to the session manager and BelieveConfig, swap this panel's
 * stylesheet and broadcast the theme on ThemeEventBus. The isStyleModeFollowSystem field is state
 * shared by both listeners: the radio listener ignores changes while it is true. createPanel loads
 * the FXML and then hands over the parent controller. updateRightText reports the current choice
 * back to the parent's summary text.
 */
package com.zentaria.f914.settings.generalsettings;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.SlideSwitch;
import com.zentaria.f914.util.SystemThemeDetector;
import com.zentaria.f914.util.ThemeEventBus;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppearancePanelController implements Initializable
{

    private static final Logger logger = LoggerFactory.getLogger(AppearancePanelController.class);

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

    @FXML
    private RoundedRow rowFollowSystem;

    @FXML
    private Pane rowManualChoose;

    @FXML
    private RadioButton lightModeRadio;

    @FXML
    private RadioButton darkModeRadio;

    @FXML
    private Label lightLabel;

    @FXML
    private Label darkLabel;

    @FXML
    private Label ManualChooseLablel;

    /**
     * Mirror of the session's follow-system flag, read by both listeners and by updateRightText;
     * it must change before any radio is changed in code.
     */
    private boolean isStyleModeFollowSystem;

    private SlideSwitch rowFollowSystemsswitch;

    private ToggleGroup themeToggleGroup;

    /**
     * Null until createPanel sets it after FXML loading, so anything initialize does through it is
     * skipped.
     */
    private GeneralSettingsPanelController generalSettingsController;

    /**
     * 設置父Controller
     */
    public void setGeneralSettingsController(
            GeneralSettingsPanelController generalSettingsController)
    {
        this.generalSettingsController = generalSettingsController;
    }

    @Override
    public void initialize(URL location , ResourceBundle resources)
    {
        // Set localized title in FXML
        titleLabel.setText(BelieveManager.getI18nUtil().get("appearance"));

        ManualChooseLablel.setText(BelieveManager.getI18nUtil().get("manual.choose"));

        // 單選按鈕標籤
        lightLabel.setText(BelieveManager.getI18nUtil().get("dark.mode.light"));
        darkLabel.setText(BelieveManager.getI18nUtil().get("dark.mode.dark"));

        // One shared group makes the two radios mutually exclusive, so selecting one deselects the
        // other.
        themeToggleGroup = new ToggleGroup();
        lightModeRadio.setToggleGroup(themeToggleGroup);
        darkModeRadio.setToggleGroup(themeToggleGroup);

        rowFollowSystem
                .setLeftTextWithDescription(BelieveManager.getI18nUtil().get("follow.system") , BelieveManager.getI18nUtil().get("dark.mode.open.or.turn_off"));
        rowFollowSystem.setRowStyle("rounded");
        
        // 初始化跟隨系統的開關
        isStyleModeFollowSystem = BelieveManager.getSessionManager().isStyleModeFollowSystem();
        rowFollowSystemsswitch = new SlideSwitch();
        rowFollowSystemsswitch.setSelected(isStyleModeFollowSystem);
        rowFollowSystem.setRightNode(rowFollowSystemsswitch);

        // While following the system, the manual light/dark choice is hidden.
        rowManualChoose.setVisible(!isStyleModeFollowSystem);

        
        String oTheme = BelieveManager.getSessionManager().getStyleMode();
        // Any stored mode other than exactly "dark", null included, selects light.
        darkModeRadio.setSelected("dark".equals(oTheme));
        lightModeRadio.setSelected(!"dark".equals(oTheme));

        // 監聽開關變更
        rowFollowSystemsswitch.selectedProperty()
                .addListener((observable , oldValue , newValue) ->
                {
                    // Updated first so that the radio selections below, which fire the
                    // toggle-group listener, reach its early return instead of saving a manual
                    // choice.
                    isStyleModeFollowSystem = newValue;
                    BelieveManager.getSessionManager().setStyleModeFollowSystem(newValue);

                    String newTheme = "";
                    if (newValue)
                    {
                        // The OS mode is read once, at the moment the switch turns on.
                        boolean isDarkMode = SystemThemeDetector.isDarkMode();

                        if (isDarkMode)
                        {
                            darkModeRadio.setSelected(true);
                            applyTheme("dark");
                            newTheme = "dark";
                        }
                        else
                        {
                            lightModeRadio.setSelected(true);
                            applyTheme("light");
                            newTheme = "light";
                        }
                        rowManualChoose.setVisible(false);
                    }
                    else
                    {
                        rowManualChoose.setVisible(true);
                        // Turning following off keeps whichever radio was last selected as the
                        // manual theme; with neither selected, light is chosen.
                        RadioButton selected = (RadioButton) themeToggleGroup.getSelectedToggle();
                        if (selected == null)
                        {
                            lightModeRadio.setSelected(true); // fallback
                            selected = lightModeRadio;
                        }
                        newTheme = (selected == darkModeRadio) ? "dark" : "light";
                        darkModeRadio.setSelected("dark".equals(newTheme));
                        lightModeRadio.setSelected(!"dark".equals(newTheme));
                    }

                    // The session is updated before the config write, which reads its values back
                    // from the session; a failed write is only logged, and the theme is still
                    // applied and broadcast.
                    BelieveManager.getSessionManager().setStyleMode(newTheme);
                    try
                    {
                        BelieveConfig.put("styleMode",
								BelieveManager.getSessionManager().getStyleMode());
                        BelieveConfig.put("isStyleModeFollowSystem", BelieveManager.getSessionManager().isStyleModeFollowSystem());
                    }
                    catch (Exception e)
                    {
                        logger.error("AppSettings logout() fail: {}" , e);
                    }
                    applyTheme(newTheme);
                    ThemeEventBus.fireThemeChanged(newTheme);
                    updateRightText();
                });

        themeToggleGroup.selectedToggleProperty()
                .addListener((observable , oldValue , newValue) ->
                {
                    // Runs before the checks, so the parent's summary refreshes even while
                    // following the system or when the selection is cleared.
                    updateRightText();
                    // newValue is null while the group has no selection, and then there is no
                    // theme to apply.
                    if (newValue != null)
                    {
                        if (this.isStyleModeFollowSystem)
                        {
                            return;
                        }

                        BelieveManager.getSessionManager().setStyleModeFollowSystem(false);
                        
                        RadioButton selectedRadio = (RadioButton) newValue;
                        String CustomizenewTheme = (selectedRadio == darkModeRadio ? "dark"
                                : "light");

                        darkModeRadio.setSelected("dark".equals(CustomizenewTheme));
                        lightModeRadio.setSelected(!"dark".equals(CustomizenewTheme));

                        BelieveManager.getSessionManager().setStyleMode(CustomizenewTheme);
                        try
                        {
							BelieveConfig.put("styleMode",
									BelieveManager.getSessionManager().getStyleMode());
                            BelieveConfig.put("isStyleModeFollowSystem", BelieveManager.getSessionManager().isStyleModeFollowSystem());
                        }
                        catch (Exception e)
                        {
                            logger.error("AppSettings logout() fail: {}" , e);
                        }
                        applyTheme(CustomizenewTheme);
                        ThemeEventBus.fireThemeChanged(CustomizenewTheme);
                    }
                });

        // Syncs labels, radios and switch from the session again, now that both listeners exist.
        updateLocaleAndFont();
        // Theme changes fired from elsewhere restyle this panel too.
        ThemeEventBus.addListener(this::applyTheme);

        applyTheme(BelieveManager.getSessionManager().getStyleMode());

        // Captured once here and reused by the back button; onLanguageChanged ignores the value
        // and rereads the current locale anyway.
        String currentLangDesc = BelieveManager.getI18nUtil().getCurrentLangDesc();
        onLanguageChanged(currentLangDesc);
        LanguageSettingsEventBus.addListener(this::onLanguageChanged);

        // Back button action
        navigateBackButton.setOnAction(event ->
        {
            if (generalSettingsController != null)
            {
                // Resyncs texts and selections from the session before returning to the parent's
                // main content.
                onLanguageChanged(currentLangDesc);
                generalSettingsController.showCenterContent();
            }
        });
    }

    /**
     * 創建圖示 ImageView
     */
    private ImageView createIcon(Image Icon)
    {
        // Scales any image to a fixed 16 by 16 icon.
        ImageView iv = new ImageView(Icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    /**
     * Rereads every label from the i18n util, and the theme and follow flag from the session, so
     * it can be called at any time to bring the panel back in line with stored state.
     */
    public void updateLocaleAndFont()
    {
        titleLabel.setText(BelieveManager.getI18nUtil().get("appearance"));

        ManualChooseLablel.setText(BelieveManager.getI18nUtil().get("manual.choose"));
        lightLabel.setText(BelieveManager.getI18nUtil().get("dark.mode.light"));
        darkLabel.setText(BelieveManager.getI18nUtil().get("dark.mode.dark"));

        String newTheme = BelieveManager.getSessionManager().getStyleMode();
        darkModeRadio.setSelected("dark".equals(newTheme));
        lightModeRadio.setSelected(!"dark".equals(newTheme));
        
        this.isStyleModeFollowSystem = BelieveManager.getSessionManager().isStyleModeFollowSystem();
        // setSelected fires the switch listener only when the value actually changes; when switch
        // and session already agree, nothing is saved again.
        rowFollowSystemsswitch.setSelected(isStyleModeFollowSystem);
        
        refreshAcceptNewsUI(rowFollowSystemsswitch.isSelected());

        updateRightText();
    }

    /**
     * Texts come from the i18n util's current locale rather than from the passed code.
     */
    private void onLanguageChanged(String newLanguageCode)
    {
        updateLocaleAndFont();
    }

    /**
     * True (following the system) hides the manual radio row; false shows it.
     */
    private void refreshAcceptNewsUI(boolean selected)
    {

        if (selected)
        {
            // 跟隨系統時隱藏手動選擇
            rowManualChoose.setVisible(false);
        }
        else  // 未跟隨系統時顯示手動選擇
        {
            rowManualChoose.setVisible(true);
        }
    }

    /**
     * 創建外觀設定面板
     * 
     * @param width 初始寬度
     * @param height 初始高度
     * @return 包含面板的Node
     */
    public static Node createPanel(double width , double height,
            GeneralSettingsPanelController generalSettingsController)
    {
        // load() calls initialize before the parent controller is set below, so the first
        // updateRightText calls skip the parent. On IOException the error is logged and a
        // localized label is returned, so callers get a Node rather than an exception.
        try
        {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(AppearancePanelController.class
                    .getResource("/settings/generalsettings/AppearancePanel.fxml"));
            BorderPane panel = (BorderPane) loader.load();

            AppearancePanelController controller = (AppearancePanelController) loader
                    .getController();
            controller.setGeneralSettingsController(generalSettingsController);

            return panel;
        }
        catch (IOException e)
        {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    private void updateRightText()
    {
        // Fills the parent's first summary slot: the follow-system text when following, otherwise
        // dark or light by the selected radio; with no radio selected it shows light.
        if (generalSettingsController != null)
        {
            if (isStyleModeFollowSystem)
            {
                generalSettingsController
                        .updateRightTexts(BelieveManager.getI18nUtil().get("follow.system") , null , null);
                return;
            }
            RadioButton selected = (RadioButton) themeToggleGroup.getSelectedToggle();
            String text = selected == darkModeRadio
                    ? BelieveManager.getI18nUtil().get("dark.mode.dark")
                    : BelieveManager.getI18nUtil().get("dark.mode.light");
            generalSettingsController.updateRightTexts(text , null , null);
        }
    }

    public void applyTheme(String newTheme)
    {
        // Matching ignores case, so "DARK" gives dark, while null or any other value gives light.
        String theme = "dark".equalsIgnoreCase(newTheme) ? "dark" : "light";

        // Clearing first keeps exactly one theme stylesheet on the root.
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(getClass()
                .getResource(
                        "/settings/generalsettings/"
                                + ("dark".equals(theme) ? "AppearancePanel-dark.css" : "AppearancePanel.css"))
                .toExternalForm());

        // Also resyncs texts and selections from the session, so a theme change from elsewhere
        // updates the radios and switch as well.
        updateLocaleAndFont();
    }

}
