/*
 * Shows the screen where the user enters an SMS verification code for a mobile number, with a
 * 60-second countdown before resending is allowed. The factory methods load the FXML, so
 * initialize wires the fields first. They then call setMOBILE to fill the masked prompt and start
 * the countdown. Confirm and resend each build a new VerificationCodeHandler that reads the mobile
 * and refreshCallback fields when clicked. createPanel replaces the default callback so that a
 * refresh clears the input and restarts the countdown. Theme changes arrive through ThemeEventBus
 * and swap the stylesheet.
 */
package com.zentaria.f914.settings.accountandsecurity;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileVerifCodePanelController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(MobileVerifCodePanelController.class);

    @FXML private BorderPane rootPane;
    @FXML private Button navigateBackButton;
    @FXML private Label titleLabel;
    @FXML private ScrollPane scrollPane;
    @FXML private Label verifCodeTitleLabel;
    @FXML private TextField verifCodeValue;
    @FXML private Label errormsg;
    @FXML private ImageView sendVerifCodeIcon;
    @FXML private Label reSendVerifCodeLabel;
    @FXML private Button confirmButton;
    @FXML private HBox resendPane;

    // 定时器和倒计时变量
    private Timeline timer;
    /**
     * Counts from COUNTDOWN_SECONDS down to 0 and is shown in the resend label on every tick.
     */
    private int remainingSeconds;
    private static final int COUNTDOWN_SECONDS = 60;

    /**
     * Read by the click handlers when clicked, so a value set by setMOBILE after initialize still
     * reaches them.
     */
    private String MOBILE;

    private String finalStrFlag;
    /**
     * Passed to each VerificationCodeHandler; the default only rewrites the resend label, while
     * createPanel swaps in a full UI refresh.
     */
    private Runnable refreshCallback; // 刷新回调


    /**
     * 初始化面板，设置国际化文本
     */
     @FXML
     public void initialize(URL location, ResourceBundle resources) {
         // 预加载图标资源（结果未使用）
         new Image(getClass().getResourceAsStream("/images/chevronRight.png"));

         // 设置本地化文本
         titleLabel.setText(BelieveManager.getI18nUtil().get("my.phone.title"));

         // 初始设置图标
         Image image = new Image(getClass().getResourceAsStream("/images/Message-countdown.png"));
         sendVerifCodeIcon.setImage(image);

         // 设置按钮文本
         confirmButton.setText(BelieveManager.getI18nUtil().get("send.verification.code"));

         // 初始化错误消息为空
         errormsg.setText("");

         // 添加局部变量来避免Lambda表达式中的变量捕获问题
         final String finalStrMobileBtnDesc = "";
         // This local empty string shadows the field of the same name, and it is the value both
         // handlers below receive as the flag.
         final String finalStrFlag = "";


         // 默认回调刷新按钮文本，可由外部替换
         refreshCallback = () -> updateButtonText();

         // 输入框焦点监听器
         verifCodeValue.focusedProperty().addListener((obs, oldV, newV) -> {
            if (newV) {
                verifCodeValue.getStyleClass().add("focused");
            } else {
                verifCodeValue.getStyleClass().remove("focused");
            }
        });

         // 添加输入校验监听器
         verifCodeValue.textProperty().addListener((obs, oldText, newText) -> {
             // Only non-blank input removes the error style and message; clearing the field leaves
             // an existing error in place.
             if (newText != null && !newText.trim().isEmpty()) {
                 // 移除错误样式
                 verifCodeValue.getStyleClass().remove("error");
                 errormsg.setText(" "); // 清空错误提示
             }
         });
         // 使用带校验的事件处理器
         confirmButton.setOnAction(event -> {
             // The handler is built per click, so it picks up whatever MOBILE and refreshCallback
             // hold at that time.
             new VerificationCodeHandler(verifCodeValue,
                     confirmButton,
                     finalStrFlag,
                     MOBILE,
                     errormsg,refreshCallback).handle(new ActionEvent());
         });

         // 重发验证码点击事件
         reSendVerifCodeLabel.setCursor(Cursor.HAND);
         // The label is disabled during the countdown, and JavaFX sends no mouse clicks to
         // disabled nodes, so resending works only after the countdown ends.
         reSendVerifCodeLabel.setOnMouseClicked(event -> {
             new VerificationCodeHandler(verifCodeValue,
                     confirmButton,
                     finalStrFlag,
                     MOBILE,
                     errormsg,refreshCallback).onResendClicked(MOBILE);
         });

         // 返回按钮
         navigateBackButton.setOnAction(event -> {
             showAccountAndSecurityPanel();
         });
         // Initial theme comes from the session; later switches arrive through the bus listener.
         String currentTheme = BelieveManager.getSessionManager().getStyleMode();
         applyTheme(currentTheme);
        // 监听主题变化
         ThemeEventBus.addListener(this::applyTheme);
     }


    /**
     * 设置手机号并创建本地化提示文本（数字部分打码）
     */
    public void setMOBILE(String mobile) {
        this.MOBILE = mobile;
        // Needs verifCodeTitleLabel injected, so call it only after the FXML load.
        String strMessage = MessageFormat.format(BelieveManager.getI18nUtil().get("verificaion.phone.code.sent"), MOBILE);

        // Each digit or '+' followed by three more digits becomes '*', so "13812345678" turns into
        // "********678"; this applies to every digit run in the whole message, not only the
        // number.
        strMessage = strMessage.replaceAll("[\\d+](?=\\d{3})", "*");
        verifCodeTitleLabel.setText(strMessage);
    }

    /**
     * Replaces the callback that later-built handlers receive; handlers built earlier keep the old
     * one.
     */
    public void setRefreshCallback(Runnable callback) {
        this.refreshCallback = callback;
    }

    /**
     * 更新按钮文本
     */
    private void updateButtonText() {
        // 更新按钮文本
        reSendVerifCodeLabel.setText(MessageFormat.format(
             BelieveManager.getI18nUtil().get("send.code.again"), remainingSeconds));
        // Removing "active" undoes the highlight added when the previous countdown finished.
        reSendVerifCodeLabel.getStyleClass().remove("active");

    }

    /**
     * 启动倒计时
     */
    private void startCountdown() {
         // Resets to 60, shows "send again in 60" at once, disables resend and shows the countdown
         // icon.
         remainingSeconds = COUNTDOWN_SECONDS;
         // 清空错误提示
         errormsg.setText("");
         updateButtonText();
         reSendVerifCodeLabel.setDisable(true);
        //显示发送中
         Image countdownimage = new Image(getClass().getResourceAsStream("/images/Message-countdown.png"));
         sendVerifCodeIcon.setImage(countdownimage);
         // Each one-second tick lowers the count and refreshes the label: 60, 59 … 0.
         timer = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
             remainingSeconds--;
             updateButtonText();

             // After the 60th tick the count reaches 0, so resend is re-enabled with the send
             // icon, the finished text (overwriting the "0" label) and the "active" class.
             if (remainingSeconds <= 0) {
                 timer.stop();
                 reSendVerifCodeLabel.setDisable(false);
                 //显示重新发送
                 Image image = new Image(getClass().getResourceAsStream("/images/Message-send.png"));
                 sendVerifCodeIcon.setImage(image);
                  reSendVerifCodeLabel.setText(BelieveManager.getI18nUtil().get("Resend.verification.code.finish"));
                  if (!reSendVerifCodeLabel.getStyleClass().contains("active")) {
                                reSendVerifCodeLabel.getStyleClass().add("active");
                            }
             }
         }));
         // Sixty cycles of one second match COUNTDOWN_SECONDS, so the timeline ends on the same
         // tick that hits zero.
         timer.setCycleCount(COUNTDOWN_SECONDS);
         timer.play();
    }

    /**
     * 创建面板入口方法
     */
    public static Node createPanel(double width, double height, String mobile) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                MobileVerifCodePanelController.class.getResource("/settings/accountandsecurity/MobileVerifCodePanel.fxml"));
            BorderPane panel = loader.load();
            MobileVerifCodePanelController controller = loader.getController();
            // Called after load, so the injected label exists when the masked text is written.
            controller.setMOBILE(mobile);
            controller.startCountdown(); // 启动倒计时

            // 设置刷新回调
            controller.setRefreshCallback(() -> {
                // Confirm and resend in this panel now clear the input and restart the countdown
                // instead of only relabelling.
                controller.refreshVerificationCodeUI();
            });

            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    /**
     * Same setup as createPanel, but it returns the controller, keeps the default refreshCallback,
     * and returns null if loading fails.
     */
    public static MobileVerifCodePanelController createPanelControl(double width, double height, String mobile) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    MobileVerifCodePanelController.class.getResource("/settings/accountandsecurity/MobileVerifCodePanel.fxml"));
            BorderPane panel = loader.load();
            MobileVerifCodePanelController controller = loader.getController();
            controller.setMOBILE(mobile);
            controller.startCountdown(); // 启动倒计时

            return controller;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return null;
        }
    }

    /**
     * 获取当前中央内容面板
     */
    public Node getCenterContent() {
        // Holds whatever showAccountAndSecurityPanel placed there, if it has run.
        return rootPane.getCenter();
    }

    /**
     * 获取根面板
     */
    public Node getRootPane() {
        return rootPane;
    }

    public String getMOBILE() {
        return MOBILE;
    }

    /**
     * Used as the refresh callback: empties the code field and error text, then starts a new
     * 60-second countdown.
     */
    public void refreshVerificationCodeUI() {
        // 清空验证码输入框
        verifCodeValue.clear();

        // 隐藏错误消息
        errormsg.setText("");

        // 重新启动倒计时
        this.startCountdown();
    }

    // 返回到账户和安全面板主视图
    public void showAccountAndSecurityPanel() {
        Node centerContent = null;
        // Replaces this pane's content with a new account panel built at 260×820.
        Node panel = AccountAndSecurityPanelController.createPanel(260, 820);
        centerContent = panel;
        rootPane.getChildren().clear();
        rootPane.setCenter(panel);
    }

    // 根据主题应用对应的样式表
    public void applyTheme(String newTheme) {
        // Only the stylesheet is swapped here; no label styles are recomputed, and a null theme
        // throws NullPointerException.
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(
                getClass().getResource("/settings/accountandsecurity/" +
                        (newTheme.equals("dark") ? "MobileVerifCodePanel-dark.css" : "MobileVerifCodePanel.css")).toExternalForm()
        );
    }

}
