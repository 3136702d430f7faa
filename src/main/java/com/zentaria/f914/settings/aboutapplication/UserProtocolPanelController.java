/*
 * Shows the user protocol web page inside a panel and keeps it in step with the app's theme and
 * language. createPanel loads the FXML, which runs initialize, and then hands the controller its
 * parent so the back button can return to it. reloadContent builds the page URL from the
 * configured protocol address and a lang query, shows its host in urlLabel and passes it to
 * loadWebPage. loadWebPage queues the load on the JavaFX thread and injects page globals once
 * loading succeeds. While the panel is out of its scene it leaves the theme and language buses,
 * and when it returns it catches up on any change missed meanwhile.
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

public class UserProtocolPanelController implements Initializable {

    private static final Logger logger= LoggerFactory.getLogger(UserProtocolPanelController.class);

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
     * Parent panel that the back button returns to; it is null until setAboutAppMainController
     * runs, and while null the button does nothing.
     */
    private AboutApplicationPanelController aboutAppMainController;

    /**
     * Each listener is kept as a single field instance so that removeListener receives the same
     * object that addListener got; a fresh method reference would be a different object.
     */
    private final ThemeEventBus.ThemeListener themeListener = this::applyTheme;
    private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;
    // Theme and language when the panel last left its scene; null until it first leaves it.
    private String themeWhenHidden;
    private String langWhenHidden;

    public void setAboutAppMainController(AboutApplicationPanelController aboutAppMainController) {
        this.aboutAppMainController = aboutAppMainController;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        Image iconRight = new Image(getClass().getResourceAsStream("/images/chevronRight.png"));

        titleLabel.setText(BelieveManager.getI18nUtil().get("user.protocol"));

        // The first load uses the session's current API language, the same value the scene
        // listener later compares against.
        reloadContent(BelieveManager.getSessionManager().getCurApiLanguage());


        navigateBackButton.setOnAction(event -> {
            if (aboutAppMainController != null) {
                aboutAppMainController.showCenterContent();
            }
        });

        ThemeEventBus.addListener(themeListener);
        // 语言切换监听
        LanguageSettingsEventBus.addListener(languageListener);
        // The listeners follow the scene: the panel leaves the buses when it is hidden with its page
        // or dropped by the back button, and joins them again when it is shown, then takes a theme
        // or language that changed meanwhile.
        rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
            // A null scene means the panel was detached, so both listeners are dropped and the
            // current theme and language are saved for comparison when the panel is shown again.
            if (newScene == null) {
                ThemeEventBus.removeListener(themeListener);
                LanguageSettingsEventBus.removeListener(languageListener);
                themeWhenHidden = ThemeEventBus.getCurrentTheme();
                langWhenHidden = BelieveManager.getSessionManager().getCurApiLanguage();
            } else {
                ThemeEventBus.addListener(themeListener);
                LanguageSettingsEventBus.addListener(languageListener);
                // A null saved value means the panel has never been hidden, so nothing is
                // replayed; if it was hidden under "light" and the current theme is now "dark",
                // applyTheme("dark") runs once here.
                if (themeWhenHidden != null && !themeWhenHidden.equals(ThemeEventBus.getCurrentTheme())) {
                    applyTheme(ThemeEventBus.getCurrentTheme());
                }
                String shownLang = BelieveManager.getSessionManager().getCurApiLanguage();
                // A language that changed while the panel was hidden triggers a full reload of the
                // title, host label and page in the new language.
                if (langWhenHidden != null && !langWhenHidden.equals(shownLang)) {
                    reloadContent(shownLang);
                }
            }
        });
    }

    private ImageView createIcon(Image Icon) {
        ImageView iv = new ImageView(Icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    // 更新内容（标题、域名、网页）
    private void reloadContent(String lang) {
        titleLabel.setText(BelieveManager.getI18nUtil().get("user.protocol"));
        // The session language is appended as a query, so a lang of "en" gives the configured
        // address followed by "?lang=en".
        String url = ConfigSetJni.getUserProtocolUrl()+"?lang="+lang;

        try {
            // Only the host is shown in urlLabel. On a malformed URL the label is cleared, but the
            // page load is still attempted and is stopped later by the URI checks.
            URL Turl = new URL(url);
            String domainUrl = Turl.getHost();
            urlLabel.setText(domainUrl);
        } catch (MalformedURLException e) {
            LogSanitizer.logException(e);
            urlLabel.setText("");
        }

        // 加载网页
        loadWebPage(url);
    }

    /**
     * 使用WebEngine加载网页，并注入页面所需的全局变量。
     * @param url 要加载的URL。
     */
    private void loadWebPage(String url) {
        // 使用 Platform.runLater() 确保所有UI线程操作（包括WebEngine状态）在JavaFX线程中执行
        Platform.runLater(() -> {
            // All engine access happens inside runLater, so a call from any thread reaches the
            // WebView on the JavaFX thread.
            WebEngine webEngine = webView.getEngine();

            try {
                URI uri = new URI(url);
                // A relative URI is logged and the method returns without loading, so the WebView
                // keeps whatever page it already shows.
                if (!uri.isAbsolute()) {
                    logger.info("不是絕對 URI："+url+"\n");
                    return; // 无效URL，直接返回
                }
                ContactItem item = ContactsUtils.getMyContactItem();
                String userNO = BelieveManager.getSessionManager().getUsername();

                try {
                    String username = userNO;
                    String location = item.getLocation();
                    String country = item.getCounty();
                    String versionName = "1.0.0";
                    // 通过 JavaScript 在 WebEngine 中执行一段脚本，将下面这四个 Java 变量的值设置为全局变量
                    String script = new StringBuilder()
                            .append("var civet_emp_no='").append(escapeJs(MD5Tool.encryption(username, ConfigSetJni.getZSF_DES()))).append("';")
                            .append("var civet_version='").append(versionName).append("';")
                            .append("var ZSFApi='").append(escapeJs(ConfigSetJni.getZSF_NEW_WS())).append("';")
                            .append("var civet_emp_country='").append(escapeJs(country)).append("';")
                            .toString();

                    // On SUCCEEDED the script runs and the page's own title replaces the
                    // translated one, but only when the page has a non-empty title. FAILED is only
                    // logged.
                    webEngine.getLoadWorker().stateProperty().addListener(
                            (obs, oldState, newState) -> {
                                switch (newState) {
                                    case SUCCEEDED:
                                        // The globals go into the loaded page; before load() they
                                        // would land in the document it replaces.
                                        webEngine.executeScript(script);
                                        String title = webView.getEngine().getTitle();
                                        if (title != null && !title.isEmpty()) {
                                            titleLabel.setText(title);
                                        }
                                        break;
                                    case FAILED:
                                        logger.info("UserProtocolPanel-FAILED \n");
                                        break;
                                    default:
                                        break;
                                }
                            });
                    // Script errors and alert() calls from the page go to the log instead of a
                    // dialog.
                    webView.getEngine().setOnError(event ->  logger.info("UserProtocolPanel-JS Error: " + event.getMessage()+"\n"));
                    webView.getEngine().setOnAlert(event -> logger.info("UserProtocolPanel-Alert: " + event.getData()+"\n"));

                    webView.getEngine().load(uri.toString());

                } catch (Exception e) {
                    LogSanitizer.logException(e);
                    logger.info("UserProtocolPanel-Exception: " + e.getMessage()+"\n");
                }

            } catch (URISyntaxException e) {
                LogSanitizer.logException(e);
                logger.info("UserProtocolPanel-URISyntaxException: " + e.getMessage()+"\n");
            }
        });
    }

    // 转义单引号 JavaScript 字符串字面量中的特殊字符；null 保持为 "null"
    private static String escapeJs(Object value) {
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again. For example, a, quote, b, newline becomes a\'b\n.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /**
     * 工厂方法：使用 LocalizedFxmlLoader 创建此面板（带翻译功能）。
     */
    public static Node createPanel(double width, double height, AboutApplicationPanelController aboutAppMainController) {
        // Callers always get a Node: the loaded BorderPane on success, or a translated error Label
        // when the FXML cannot be read.
        try {
            // 使用 LocalizedFxmlLoader 来加载 FXML
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    UserProtocolPanelController.class.getResource("/settings/aboutapplication/UserProtocolPanel.fxml")
            );
            // load() runs initialize before the controller is returned, so the parent is set
            // afterwards; the back button reads the field only when it is clicked.
            BorderPane panel = loader.load();

            // 获取加载FXML的控制器实例
            UserProtocolPanelController controller = loader.getController();

            // 通过控制器实例调用方法来设置父控制器
            controller.setAboutAppMainController(aboutAppMainController);

            // 返回已配置的面板
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            // 返回一个错误标签
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    public void applyTheme(String newTheme) {
        // Only one stylesheet is kept on rootPane. "dark" selects the dark sheet and any other
        // non-null name selects the default sheet.
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(getClass().getResource("/settings/aboutapplication/" + (newTheme.equals("dark") ? "UserProtocolPanel-dark.css" : "UserProtocolPanel.css")).toExternalForm());
    }
    /**
     * 语言变化回调
     */
    private void onLanguageChanged(String newLang) {
        // Reloads with the language delivered by the bus rather than re-reading it from the
        // session.
        reloadContent(newLang);
    }
}
