/*
 * Runs the settings panel that lists agreed FoxGPT privacy pages, lets the user filter them by
 * text and withdraw each one. createPanel loads the FXML, and initialize sets the localized texts
 * and fonts, wires the search box and fills a snapshot list from FoxGptPrivacyConsentManager. Each
 * search change or removal rebuilds the rows from that snapshot. Language changes are followed
 * only while the panel is in a scene, and they refresh texts and fonts on the JavaFX thread.
 */
package com.zentaria.f914.settings.foxgptprivacyconsent;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FoxGPT 隱私同意設定面板控制器。
 */
public class FoxGptPrivacyConsentPanelController implements Initializable {

    private static final Logger logger =
            LoggerFactory.getLogger(FoxGptPrivacyConsentPanelController.class);

    @FXML
    private BorderPane rootPane;

    @FXML
    private Label titleLabel;

    @FXML
    private ScrollPane scrollPane;

    @FXML
    private TextField searchField;

    @FXML
    private Button clearSearchButton;

    @FXML
    private Label sectionTitleLabel;

    @FXML
    private Label sectionHintLabel;

    @FXML
    private VBox listContainer;

    @FXML
    private VBox emptyStatePane;

    @FXML
    private Label emptyTitleLabel;

    /**
     * Filtering reads from this snapshot, so rows are always rebuilt from it rather than from the
     * UI.
     */
    private final List<FoxGptPrivacyConsentManager.ConsentUrl> allConsentUrls = new ArrayList<>();

    /**
     * Held in a field so the same instance is both added and removed, and each update is posted to
     * the JavaFX thread with runLater.
     */
    private final LanguageSettingsEventBus.LanguageListener languageListener =
            language -> Platform.runLater(this::updateLocaleAndFont);

    /**
     * Texts are set before the list loads, so the empty-state label is ready. The clear button is
     * shown and takes layout space only while the search text is not blank.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        updateLocaleAndFont();

        searchField.textProperty().addListener((obs, oldText, newText) -> {
            clearSearchButton.setVisible(StringUtils.isNotBlank(newText));
            clearSearchButton.setManaged(StringUtils.isNotBlank(newText));
            filterConsentUrls();
        });
        clearSearchButton.setOnAction(event -> searchField.clear());
        clearSearchButton.setVisible(false);
        clearSearchButton.setManaged(false);

        installLifecycleHooks();
        loadConsentUrls();
    }

    /**
     * Ties the language subscription to the panel being in a scene. A detached panel unsubscribes,
     * so the bus no longer holds this controller. Does nothing when rootPane was not injected.
     */
    private void installLifecycleHooks() {
        if (rootPane == null) {
            return;
        }

        rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                LanguageSettingsEventBus.removeListener(languageListener);
            } else {
                LanguageSettingsEventBus.addListener(languageListener);
            }
        });
    }

    private void loadConsentUrls() {
        allConsentUrls.clear();
        allConsentUrls.addAll(FoxGptPrivacyConsentManager.getConsentUrls());
        filterConsentUrls();
    }

    /**
     * Rebuilds every row on each call. Setting managed together with visible keeps a hidden pane
     * from taking layout space.
     */
    private void filterConsentUrls() {
        String keyword = StringUtils.trimToEmpty(searchField.getText())
                .toLowerCase(Locale.ROOT);
        listContainer.getChildren().clear();

        for (FoxGptPrivacyConsentManager.ConsentUrl item : allConsentUrls) {
            if (!matchesKeyword(item, keyword)) {
                continue;
            }
            listContainer.getChildren().add(createConsentRow(item));
        }

        boolean empty = listContainer.getChildren().isEmpty();
        emptyStatePane.setVisible(empty);
        emptyStatePane.setManaged(empty);
        listContainer.setVisible(!empty);
        listContainer.setManaged(!empty);
    }

    /**
     * The keyword arrives trimmed and lowercased. It matches when it appears inside the lowercased
     * title or url, so mail matches a title Mail Portal.
     */
    private boolean matchesKeyword(FoxGptPrivacyConsentManager.ConsentUrl item, String keyword) {
        if (StringUtils.isBlank(keyword)) {
            return true;
        }

        String title = StringUtils.defaultString(item.title())
                .toLowerCase(Locale.ROOT);
        String url = StringUtils.defaultString(item.url())
                .toLowerCase(Locale.ROOT);
        return title.contains(keyword) || url.contains(keyword);
    }

    /**
     * A blank title shows the localized placeholder name. Rows are created after applyFontStack
     * has run, so the font is applied to each row directly.
     */
    private Node createConsentRow(FoxGptPrivacyConsentManager.ConsentUrl item) {
        Label title = new Label(StringUtils.defaultIfBlank(
                item.title(),
                i18n("foxgpt.privacy.url.name", "網頁/程式名稱")));
        title.getStyleClass().add("consent-row-title");

        Label url = new Label(item.url());
        url.getStyleClass().add("consent-row-url");
        url.setWrapText(true);

        VBox textBox = new VBox(4, title, url);
        textBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        Button removeButton = new Button("X");
        removeButton.getStyleClass().add("remove-button");
        removeButton.setAccessibleText(i18n("foxgpt.privacy.remove.url", "取消隱私同意"));
        removeButton.setOnAction(event -> removeConsentUrl(item));

        HBox row = new HBox(14, textBox, removeButton);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("consent-row");
        forceFontOnNode(row, currentFontStack());
        return row;
    }

    /**
     * Saves the removal to storage first, then drops snapshot entries with the exact same url and
     * redraws.
     */
    private void removeConsentUrl(FoxGptPrivacyConsentManager.ConsentUrl item) {
        if (item == null) {
            return;
        }

        FoxGptPrivacyConsentManager.removeConsentUrl(item.url());
        allConsentUrls.removeIf(existing -> StringUtils.equals(existing.url(), item.url()));
        filterConsentUrls();
        logger.info("[FOXGPT_PRIVACY_CONSENT] removed url={}", item.url());
    }

    /**
     * Runs at startup and after each language change, then applies the font stack again for the
     * current language.
     */
    private void updateLocaleAndFont() {
        titleLabel.setText(i18n("foxgpt.privacy.consent.title", "FoxGPT 隱私同意設定"));
        searchField.setPromptText(i18n("foxgpt.privacy.search.hint", "搜尋網頁"));
        clearSearchButton.setText(i18n(
                "foxgpt.privacy.clear.search",
                BelieveManager.getI18nUtil().get("help.center.clearSearch")));
        sectionTitleLabel.setText(i18n("foxgpt.privacy.agreed.web", "已同意隱私網頁"));
        sectionHintLabel.setText(i18n(
                "foxgpt.privacy.agreed.web.hint",
                "可個別取消同意授權。取消後，下次在該頁使用 FoxGPT 時將再次詢問授權。"));
        emptyTitleLabel.setText(i18n(
                "foxgpt.privacy.empty",
                "無任何已同意隱私網頁"));

        applyFontStack();
    }

    private void applyFontStack() {
        String fontStack = currentFontStack();
        forceFontOnNode(rootPane, fontStack);
        forceFontOnNode(scrollPane, fontStack);
    }

    /**
     * Merges the font into the node's existing inline style instead of replacing it, then passes
     * the family to the text nodes under it.
     */
    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }

        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    /**
     * The language code is trimmed and lowercased, and a null language becomes empty text before
     * the lookup.
     */
    private String currentFontStack() {
        String langCode = StringUtils.defaultString(
                        BelieveManager.getSessionManager().getCurApiLanguage())
                .trim()
                .toLowerCase(Locale.ROOT);
        return FontManager.getFontStackForLanguage(langCode);
    }

    /**
     * A blank result, a result equal to the key itself, or any exception counts as missing and
     * returns the fallback.
     */
    private String i18n(String key, String fallback) {
        try {
            String value = BelieveManager.getI18nUtil().get(key);
            if (StringUtils.isBlank(value) || StringUtils.equals(value, key)) {
                return fallback;
            }
            return value;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A load failure is logged and replaced by a label with the localized failure text, so callers
     * always get a node.
     */
    public static Node createPanel(double width, double height) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    FoxGptPrivacyConsentPanelController.class.getResource(
                            "/settings/foxgptprivacyconsent/FoxGptPrivacyConsentPanel.fxml"));
            return loader.load();
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }
}
