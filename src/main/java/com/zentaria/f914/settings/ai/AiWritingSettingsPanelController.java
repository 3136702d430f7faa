/*
 * Builds the AI writing settings panel, with one master switch for AI suggestions and three child
 * switches for grammar, smart writer and image generation. Each switch is read from and written to
 * AiWritingSettings. initialize runs setupRows first, so the switches exist, and then loadState
 * copies the stored values into them. The shared syncing flag makes the listeners ignore changes
 * made during loading, so only user toggles are written back. The master switch also enables or
 * greys out the box that holds the child rows, and i18n falls back to built-in text when a key has
 * no usable translation.
 */
package com.zentaria.f914.settings.ai;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.ai.AiWritingSettings;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.util.SlideSwitch;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class AiWritingSettingsPanelController implements Initializable {

    @FXML
    private BorderPane rootPane;

    @FXML
    private Label titleLabel;

    @FXML
    private RoundedRow aiSuggestionRow;

    @FXML
    private VBox optionsBox;

    @FXML
    private RoundedRow grammarRow;

    @FXML
    private RoundedRow smartWriterRow;

    @FXML
    private RoundedRow imageGenerationRow;

    @FXML
    private Label hintLabel;

    private SlideSwitch aiSuggestionSwitch;
    private SlideSwitch grammarSwitch;
    private SlideSwitch smartWriterSwitch;
    private SlideSwitch imageGenerationSwitch;

    /**
     * Set to true only while loadState pushes stored values into the switches. Every listener
     * checks it, so these setSelected calls do not write the same values back to
     * AiWritingSettings.
     */
    private boolean syncing;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The order matters, because loadState calls methods on the switches that setupRows
        // creates.
        setupRows();
        loadState();
    }

    private void setupRows() {
        titleLabel.setText(i18n("ai.setting.title", "AI 設定"));

        aiSuggestionRow.setLeftTextWithDescription(
                i18n("ai.setting.suggestion.title", "AI 建議"),
                i18n("ai.setting.suggestion.hint", "關閉後，輸入時不會出現 AI 建議。")
        );
        aiSuggestionRow.setRowStyle("rounded");

        aiSuggestionSwitch = new SlideSwitch();
        aiSuggestionSwitch.selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (syncing) {
                return;
            }
            // Boolean.TRUE.equals turns a null value into false instead of throwing on unboxing.
            AiWritingSettings.setAiSuggestionEnabled(Boolean.TRUE.equals(newValue));
            // Turning the master switch off only disables the child rows; the child settings keep
            // their stored values.
            applyEnabledState(Boolean.TRUE.equals(newValue));
        });
        aiSuggestionRow.setRightNode(aiSuggestionSwitch);

        grammarRow.setLeftText(i18n("message.aiWriting.grammarProofread", "文法校對"));
        grammarRow.setRowStyle("rounded-top");
        grammarSwitch = createChildSwitch(AiWritingSettings::setGrammarEnabled);
        grammarRow.setRightNode(grammarSwitch);

        smartWriterRow.setLeftText(i18n("message.aiWriting.smartWriter.title", "智慧寫手"));
        smartWriterRow.setRowStyle("rounded-middle");
        smartWriterSwitch = createChildSwitch(AiWritingSettings::setSmartWriterEnabled);
        smartWriterRow.setRightNode(smartWriterSwitch);

        imageGenerationRow.setLeftText(i18n("message.imageGeneration.title", "圖片生成"));
        imageGenerationRow.setRowStyle("rounded-bottom");
        imageGenerationSwitch = createChildSwitch(AiWritingSettings::setImageGenerationEnabled);
        imageGenerationRow.setRightNode(imageGenerationSwitch);

        hintLabel.setText(i18n("ai.setting.adjustment.hint", "您可以依照需求開啟或關閉聊天輸入區的 AI 功能。"));
    }

    /**
     * Each child switch calls only its own setter on a user change and, unlike the master switch,
     * has no effect on the rest of the panel.
     */
    private SlideSwitch createChildSwitch(Consumer<Boolean> setter) {
        SlideSwitch slideSwitch = new SlideSwitch();
        slideSwitch.selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (!syncing) {
                setter.accept(Boolean.TRUE.equals(newValue));
            }
        });
        return slideSwitch;
    }

    private void loadState() {
        syncing = true;
        aiSuggestionSwitch.setSelected(AiWritingSettings.isAiSuggestionEnabled());
        grammarSwitch.setSelected(AiWritingSettings.isGrammarEnabled());
        smartWriterSwitch.setSelected(AiWritingSettings.isSmartWriterEnabled());
        imageGenerationSwitch.setSelected(AiWritingSettings.isImageGenerationEnabled());
        syncing = false;
        // This call is made directly because the master listener returned early while syncing was
        // true, so the options box would otherwise not match the stored setting.
        applyEnabledState(AiWritingSettings.isAiSuggestionEnabled());
    }

    private void applyEnabledState(boolean enabled) {
        optionsBox.setDisable(!enabled);
        // Removing every copy before the conditional add leaves exactly one class entry when
        // disabled and none when enabled, however often this runs.
        optionsBox.getStyleClass().removeAll("ai-options-disabled");
        if (!enabled) {
            optionsBox.getStyleClass().add("ai-options-disabled");
        }
    }

    private String i18n(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        // A null or blank lookup, including whitespace only, returns the supplied fallback text.
        return value == null || value.isBlank() ? fallback : value;
    }
}
