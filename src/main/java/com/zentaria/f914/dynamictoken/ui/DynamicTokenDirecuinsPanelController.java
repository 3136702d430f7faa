/*
 * Builds the dynamic-token directions panel from FXML: a localized info text plus a tutorial link
 * that opens the configured guide URL in a browser and then notifies an optional listener. Texts
 * and a language-specific font stack are applied while the FXML is loaded and again after loading,
 * with the language taken from the session's current API language.
 */
package com.zentaria.f914.dynamictoken.ui;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.tools.ConfigSetJni;

import java.io.IOException;
import java.util.Locale;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class DynamicTokenDirecuinsPanelController {

    @FXML
    private BorderPane rootPane;

    @FXML
    private VBox directionsPanel;

    @FXML
    private TextArea infoArea;

    @FXML
    private Hyperlink linkLabel;

    private Stage primaryStage;

    /**
     * Optional listener run after the tutorial link has been opened; while it is null, a click
     * only opens the link.
     */
    private Runnable onLinkClickCallback;

    @FXML
    public void initialize() {
        updateLocaleAndFont();

        // 設置超連結事件
        linkLabel.setOnAction(event -> {
            try {
                // If opening the link throws, the callback is skipped; a failure in either step is
                // only logged, so a click never passes an exception on to the UI.
                BrowserUtils.openLink(ConfigSetJni.getTutorialguildUrl());
                if (onLinkClickCallback != null) {
                    onLinkClickCallback.run();
                }
            } catch (Exception ex) {
                LogSanitizer.logException(ex);
            }
        });
    }

    public void init(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /**
     * Only an IOException from loading is caught; it is logged and a localized Label is returned
     * instead, so callers get a Node either way and cannot rely on it being a BorderPane.
     */
    public static Node createPanel() {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(DynamicTokenDirecuinsPanelController.class.getResource("/dynamictoken/ui/DynamicTokenDirecuinsPanel.fxml"));
            BorderPane panel = loader.load();
            DynamicTokenDirecuinsPanelController controller = loader.getController();
            controller.updateLocaleAndFont();

            // 返回載入的面板
            return panel;

        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    /**
     * 設置超連結點擊回調
     */
    public void setOnLinkClickCallback(Runnable callback) {
        this.onLinkClickCallback = callback;
    }

    /**
     * 更新語系文字
     */
    public void updateLocaleAndFont() {
        infoArea.setText(BelieveManager.getI18nUtil().get("token.list.tip.info"));
        linkLabel.setText(BelieveManager.getI18nUtil().get("token.list.go.to.tutorial"));
        applyDynamicTokenDirectionsFontStackByLanguage();
    }

    private void applyDynamicTokenDirectionsFontStackByLanguage() {
        if (rootPane == null) {
            return;
        }

        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);

            // Each listed node gets the merged style and the text-node pass; null nodes are
            // skipped inside forceFontOnNode, so one missing FXML id does not stop the others.
            forceFontOnNode(rootPane, fontStack);
            forceFontOnNode(directionsPanel, fontStack);
            forceFontOnNode(infoArea, fontStack);
            forceFontOnNode(linkLabel, fontStack);
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }

        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        // Normalizes the code before the font-stack lookup, e.g. " ZH-TW " becomes "zh-tw"; a null
        // language yields an empty string.
        return langCode.trim().toLowerCase(Locale.ROOT);
    }
}
