/*
 * Shows the account's e-mail binding and sets the label text, button text and input field from one
 * of three states read from the user's own contact record. createPanel loads the FXML, and
 * initialize runs inside that load. initialize calls setEmailPanel to work out the state, applies
 * the current theme and subscribes to later theme changes. It then hands the button and the state
 * flag to EmailButtonHandler. The owning AccountAndSecurityPanelController is injected only after
 * loading, so the navigation code checks it for null each time it runs.
 */
package com.zentaria.f914.settings.accountandsecurity;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电子邮件面板控制器
 * 负责邮箱绑定、解绑、验证等操作
 */
public class EmailPanelController implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(EmailPanelController.class);

    /** 邮箱验证中的后缀标识 */
    private static final String EMAIL_VERIFY_SUFFIX = "/verfying";

    // === UI 组件 ===
    @FXML private BorderPane rootPane;
    @FXML private Button navigateBackButton;
    @FXML private Label titleLabel;
    @FXML private ScrollPane scrollPane;
    @FXML private Label emailBindLabel;
    @FXML private TextField emailField;
    @FXML private Button emailButton;

    // === 状态字段 ===
    /** 当前绑定的邮箱地址 */
    private String bindEmail;
    /** 操作状态标志：none=未绑定, reSend=重新发送验证邮件, unBinding=已绑定可解绑 */
    private String strFlag = "none";
    /** 邮箱状态描述文本 */
    private String strEmailDesc = "";
    /** 按钮显示文本 */
    private String strEmailBtnDesc = "";

    /**
     * Null while initialize runs, because createPanel sets it after load returns; both back
     * handlers check it when clicked.
     */
    private AccountAndSecurityPanelController accountController;

    public void setAccountController(AccountAndSecurityPanelController accountController) {
        this.accountController = accountController;
    }

    /**
     * The null check lets this be called before FXML injection, when only the field is stored.
     */
    public void setBindEmail(String email) {
        this.bindEmail = email;
        if (emailField != null) {
            emailField.setText(email);
        }
    }

    /**
     * JavaFX生命周期方法：初始化面板组件
     */
    @FXML
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 预加载图标资源（结果未使用）
        new Image(getClass().getResourceAsStream("/images/chevronRight.png"));

        titleLabel.setText(BelieveManager.getI18nUtil().get("my.email.title"));
        // This must run before the handler below is built, because EmailButtonHandler receives the
        // String that strFlag holds at that moment; later changes to the field do not reach it.
        setEmailPanel();

        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        applyTheme(currentTheme);

        // 邮箱按钮点击事件
        emailButton.setOnAction(new EmailButtonHandler(
                emailField, emailButton, strFlag, emailBindLabel));

        // 输入框焦点监听
        emailField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // Adding on focus gain and removing on focus loss keeps one "focused" entry, as long
            // as the events alternate.
            if (newVal) {
                emailField.getStyleClass().add("focused");
            } else {
                emailField.getStyleClass().remove("focused");
            }
        });

        // 返回按钮
        navigateBackButton.setOnAction(event -> {
            // This assignment comes after setEmailPanel, so it replaces the back handler set
            // there; the back button only calls showCenterContent.
            if (accountController != null) {
                accountController.showCenterContent();
            }
        });

        updateLocaleAndFont();
        // 监听主题变化
        ThemeEventBus.addListener(this::applyTheme);
    }

    /**
     * 初始化并配置邮箱面板UI
     * 根据邮箱绑定状态（未绑定/待验证/已绑定）设置对应的UI元素显示
     */
    private void setEmailPanel() {
        // The stored mail encodes the state: empty means unbound, a value ending in "/verfying"
        // means verification is pending, anything else means bound.
        ContactItem item = ContactsUtils.getMyContactItem();
        this.bindEmail = item.getInternetmail();
        item.getUserNO();

        // 邮箱绑定状态判断
        if (StringUtils.isEmpty(bindEmail)) {
            // 未绑定邮箱
            strFlag = "none";
            strEmailDesc = BelieveManager.getI18nUtil().get("email.bund.text");
            bindEmail = "";
            strEmailBtnDesc = BelieveManager.getI18nUtil().get("save");
        } else if (bindEmail.endsWith(EMAIL_VERIFY_SUFFIX)) {
            // 邮箱待验证
            final String pendingMail = bindEmail.substring(0, bindEmail.indexOf(EMAIL_VERIFY_SUFFIX));
            strFlag = "reSend";
            // A bare "/verfying" yields an empty pending address, which selects the "not
            // validated" text instead of the complaint text.
            strEmailDesc = StringUtils.isBlank(pendingMail)
                    ? BelieveManager.getI18nUtil().get("email.not.validate")
                    : BelieveManager.getI18nUtil().get("email.validate.compain");
            bindEmail = StringUtils.defaultString(pendingMail);
            strEmailBtnDesc = BelieveManager.getI18nUtil().get("email.again.btn");
        } else {
            // 邮箱已绑定
            strFlag = "unBinding";
            // The localized app name is passed as the first MessageFormat argument to the unbind
            // description.
            strEmailDesc = MessageFormat.format(
                    BelieveManager.getI18nUtil().get("email.unbund.text"),
                    BelieveManager.getI18nUtil().get("app.name"));
            strEmailBtnDesc = BelieveManager.getI18nUtil().get("email.unbind.btn");
        }

        // 设置UI绑定和初始状态
        emailBindLabel.setText(strEmailDesc);
        emailButton.setText(strEmailBtnDesc);

        // Also fills the text field, which is empty ("") in the unbound case.
        setBindEmail(bindEmail);

        // 根据状态标志更新输入框提示文本
        if ("reSend".equals(strFlag) && StringUtils.isBlank(bindEmail)) {
            // Only a pending state with no recoverable address gets this prompt.
            emailField.setPromptText(BelieveManager.getI18nUtil().get("email.not.validate"));
        } else {
            emailField.setPromptText(BelieveManager.getI18nUtil().get("edit.hint.info"));
        }

        // 返回按钮处理器切换中心内容面板
        navigateBackButton.setOnAction(event -> {
            // Deferred to the FX queue; it rebuilds the account panel state before showing its
            // center content.
            Platform.runLater(() -> {
                if (accountController != null) {
                    accountController.setAccountAndSecurity();
                    accountController.showCenterContent();
                }
            });
        });
    }

    /**
     * 根据状态标志更新邮箱标签的CSS样式类
     * "reSend" → red，其他 → black
     */
    private void updateLabelColor() {
        // Both classes are removed first, so exactly one of them stays afterwards.
        Platform.runLater(() -> {
            emailBindLabel.getStyleClass().removeAll("email-status-red", "email-status-black");
            emailBindLabel.getStyleClass().add(strFlag.equals("reSend") ? "email-status-red" : "email-status-black");
        });
    }

    /**
     * 创建固定大小的图标视图组件
     *
     * @param icon 图像资源
     * @return 配置好的ImageView（16x16像素）
     */
    private ImageView createIcon(Image icon) {
        // The image is scaled to a 16×16 box.
        ImageView iv = new ImageView(icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    /**
     * 静态工厂方法：创建并返回邮箱面板UI
     *
     * @param width             目标宽度（未使用）
     * @param height            目标高度（未使用）
     * @param accountController 账户安全面板控制器引用（用于导航回退）
     * @return 完整的邮箱面板UI节点树，加载失败时返回提示标签
     */
    public static Node createPanel(double width, double height, AccountAndSecurityPanelController accountController) {
        try {
            // initialize already runs inside load(), so the controller sees no accountController
            // there; width and height are ignored.
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    EmailPanelController.class.getResource("/settings/accountandsecurity/EmailPanel.fxml"));
            BorderPane panel = loader.load();
            EmailPanelController controller = loader.getController();
            controller.setAccountController(accountController);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            // On load failure the caller gets a localized Label instead of the panel.
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    /**
     * 更新当前面板的多语言文本内容（国际化支持）
     */
    public void updateLocaleAndFont() {
        titleLabel.setText(BelieveManager.getI18nUtil().get("my.email.title"));
        emailField.setPromptText(BelieveManager.getI18nUtil().get("edit.hint.info"));
    }

    /**
     * 返回到账户和安全面板的主视图
     */
    private void showAccountAndSecurityPanel() {
        Node centerContent = null;
        // Swaps this pane's content for a fresh account panel built at 260×820 after dropping all
        // current children.
        Node panel = AccountAndSecurityPanelController.createPanel(260, 820);
        centerContent = panel;
        // 重新构建UI组件
        rootPane.getChildren().clear();
        rootPane.setCenter(panel);
    }

    /**
     * 根据主题应用对应的样式表并刷新标签颜色
     */
    public void applyTheme(String newTheme) {
        // Clearing first keeps a single panel stylesheet; any value other than "dark" selects the
        // light one, and a null theme throws NullPointerException.
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(
            getClass().getResource("/settings/accountandsecurity/" + 
            (newTheme.equals("dark") ? "EmailPanel-dark.css" : "EmailPanel.css")).toExternalForm()
        );
        // updateLabelColor queues its own runLater, so the class change happens two FX pulses
        // later.
        Platform.runLater(this::updateLabelColor);
    }
}
