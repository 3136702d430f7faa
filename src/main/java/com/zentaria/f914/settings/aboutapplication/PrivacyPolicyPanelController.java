/*
 * Shows the privacy policy inside a WebView: it loads the configured policy address with the
 * session language appended as a query parameter, and shows that address's host above the page.
 * After each successful load it injects a few JavaScript variables into the page and replaces the
 * panel title with the page's own title when one is present. Theme and language changes arrive
 * through two event buses. Their listeners are dropped while the panel is out of a scene, and on
 * return any change that happened meanwhile is applied. The back button hands control to the About
 * controller that createPanel sets.
 */
package com.zentaria.f914.settings.aboutapplication;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.zentaria.f914.util.tools.MD5Tool;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PrivacyPolicyPanel的控制器
 */
public class PrivacyPolicyPanelController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(PrivacyPolicyPanelController.class);
    @FXML
    private BorderPane rootPane;
    @FXML
    private Button navigateBackButton;
    @FXML
    private Label titleLabel;
    @FXML
    private Label urlLabel;
    @FXML
    private ScrollPane scrollPane;

    @FXML
    private WebView webView; 

    /**
     * Set by createPanel after loading; while it is null the back button does nothing.
     */
    private AboutApplicationPanelController aboutAppMainController;

    /**
     * Final fields, so add and remove on each bus receive the same listener instance.
     */
    private final ThemeEventBus.ThemeListener themeListener = this::applyTheme;
    private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;
    /** Theme and language when the panel last left its scene; null until it first leaves it. */
    private String themeWhenHidden;
    private String langWhenHidden;

    public void setAboutAppMainController(AboutApplicationPanelController aboutAppMainController) {
        this.aboutAppMainController = aboutAppMainController;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 加载图片
        Image bigArrowImage = new Image(getClass().getResourceAsStream("/images/chevronRight.png"));

        // 設置標題
        titleLabel.setText(BelieveManager.getI18nUtil().get("privacy.policy"));

        //从本地获取语言
        String lang = BelieveManager.getSessionManager().getCurApiLanguage();
        // The first load uses the session's language; later loads come from language events or the
        // scene check below.
        reloadContent(lang);

        // 設置返回按鈕事件
        navigateBackButton.setOnAction((ActionEvent event) -> {
            // Back returns to the About page's saved title bar and center.
            if (aboutAppMainController != null) {
                aboutAppMainController.showCenterContent();
            }
        });
        
        ThemeEventBus.addListener(themeListener);
        LanguageSettingsEventBus.addListener(languageListener);
        // The listeners follow the scene: the panel leaves the buses when it is hidden with its page
        // or dropped by the back button, and joins them again when it is shown, then takes a theme
        // or language that changed meanwhile.
        rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                ThemeEventBus.removeListener(themeListener);
                LanguageSettingsEventBus.removeListener(languageListener);
                // Records the state at hide time, so the show branch can tell whether anything
                // changed while the listeners were off.
                themeWhenHidden = ThemeEventBus.getCurrentTheme();
                langWhenHidden = BelieveManager.getSessionManager().getCurApiLanguage();
            } else {
                ThemeEventBus.addListener(themeListener);
                LanguageSettingsEventBus.addListener(languageListener);
                // Reapplies only when a hide was recorded and the theme differs, for example
                // hidden while light and shown while dark.
                if (themeWhenHidden != null && !themeWhenHidden.equals(ThemeEventBus.getCurrentTheme())) {
                    applyTheme(ThemeEventBus.getCurrentTheme());
                }
                String shownLang = BelieveManager.getSessionManager().getCurApiLanguage();
                // Same rule for language: a differing language reloads title, host label and page.
                if (langWhenHidden != null && !langWhenHidden.equals(shownLang)) {
                    reloadContent(shownLang);
                }
            }
        });
    }
    
    private ImageView createIcon(Image icon) {
        ImageView iv = new ImageView(icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    private void reloadContent(String lang) {
        //标题
        titleLabel.setText(BelieveManager.getI18nUtil().get("privacy.policy"));

        //URL
        String url = ConfigSetJni.getPrivacyPolicyUrl() + "?lang=" + lang;
        try {
            // The label shows only the host: with lang "en" the address becomes the base plus
            // "?lang=en", and getHost drops path and query.
            URL parsedUrl = new URL(url);
            String domainurl = parsedUrl.getHost();
            urlLabel.setText(domainurl);
        } catch (MalformedURLException e) {
            LogSanitizer.logException(e);
            // A malformed address clears the label, but loading is still attempted below and any
            // failure there is logged.
            urlLabel.setText("");
        }

        //内容
        loadWebPage(url);
    }

    /**
     * 加载网页内容
     * @param url 隐私政策的 URL
     */
    private void loadWebPage(String url) {
        // Deferred to the JavaFX application thread, so the caller returns before the engine
        // starts loading.
        Platform.runLater(() -> {
            WebEngine webEngine = webView.getEngine();
            try {
                URI uri = new URI(url);

                // 检查 URI 是否绝对路径
                if (!uri.isAbsolute()) {
                    // An address that is not absolute is logged and skipped, leaving whatever page
                    // was loaded before.
                    logger.info("不是絕對 URI：" + url + "\n");
                    return;
                }

                // 注入 JavaScript 变量
                ContactItem item = ContactsUtils.getMyContactItem();
                String userNO = BelieveManager.getSessionManager().getUsername();
                try {
                    String username = userNO;
                    String location = item.getLocation();
                    String country = item.getCounty();
                    String version = "1.0.0";
                    // Defines four global variables as single-quoted JavaScript strings; country
                    // comes from contact data and is passed through escapeJsString first.
                    String script = "var civet_emp_no='" + MD5Tool.encryption(username, ConfigSetJni.getZSF_DES()) + "';" +
                                    "var civet_version='" + version + "';" +
                                    "var ZSFApi='" + ConfigSetJni.getZSF_NEW_WS() + "';" +
                                    "var civet_emp_country='" + escapeJsString(country) + "';";

                    // 添加状态监听器
                    webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
                        switch (newState) {
                            case SUCCEEDED:
                                // The variables go into the loaded page; before load() they would land
                                // in the document it replaces.
                                webEngine.executeScript(script);
                                // 从 WebView 获取当前页面的标题
                                String title = webView.getEngine().getTitle();
                                // 设置 Label 的文本为页面的标题
                                if (title != null && !title.isEmpty()) {
                                    // Keeps the localized title when the page reports none.
                                    titleLabel.setText(title);
                                }
                                break;
                            case FAILED:
                                logger.info("PrivacyPolicyPanel-FAILED " + "\n");
                                break;
                            default:
                                break;
                        }
                    });

                    // 简单使用 lambda 表达式添加 JavaScript 错误监听器
                    webView.getEngine().setOnError(event -> {
                        logger.info("PrivacyPolicyPanel-JS Error: " + event.getMessage() + "\n");
                    });

                    // 简单使用 lambda 表达式添加 JavaScript 警告监听器
                    webView.getEngine().setOnAlert(event -> {
                        logger.info("PrivacyPolicyPanel-Alert: " + event.getData() + "\n");
                    });

                    // 加载网页
                    webView.getEngine().load(uri.toString());
                } catch (Exception e) {
                    // Any failure while building the script, for example a null contact item, is
                    // logged, and the page is then not loaded.
                    LogSanitizer.logException(e);
                    logger.info("PrivacyPolicyPanel-Exception: " + e.getMessage() + "\n");
                }
            } catch (URISyntaxException e) {
                LogSanitizer.logException(e);
                logger.info("PrivacyPolicyPanel-URISyntaxException: " + e.getMessage() + "\n");
            }
        });
    }

    // 轉義單引號字串中的特殊字元，避免破壞注入的腳本
    private static String escapeJsString(String value) {
        if (value == null) {
            // Null stays null, which string concatenation then writes into the script as the text
            // null.
            return null;
        }
        // Backslashes are doubled first so the backslashes added by later replacements are not
        // doubled again; for example O'Neil becomes O\'Neil and a line break becomes \n.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
    
    public static Node createPanel(double width, double height, AboutApplicationPanelController aboutAppMainController) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                PrivacyPolicyPanelController.class.getResource("/settings/aboutapplication/PrivacyPolicyPanel.fxml")
            );
            BorderPane panel = loader.load();
            PrivacyPolicyPanelController controller = loader.getController();
            // The FXML loader builds the controller itself, so the back reference can only be set
            // after load.
            controller.setAboutAppMainController(aboutAppMainController);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            // A failed load yields a localized error label instead of the panel.
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }
    
    // 主題切換處理方法
    public void applyTheme(String newTheme) {
        // 獲取場景並更新CSS
        rootPane.getStylesheets().clear();
        // Replaces every stylesheet on rootPane with one file: exactly "dark" picks the dark
        // sheet, and any other value picks the light one.
        rootPane.getStylesheets().add(getClass().getResource(newTheme.equals("dark") ? "/settings/aboutapplication/PrivacyPolicyPanel-dark.css" : "/settings/aboutapplication/PrivacyPolicyPanel.css").toExternalForm());
    }

    // 語言變更處理方法
    private void onLanguageChanged(String newLang) {
        // Reloads title, host label and page in the new language.
        reloadContent(newLang);
    }
}
