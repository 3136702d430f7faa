/*
 * Turns a chat message body that carries an AI hazard-diagnosis payload into a HazardModel, then
 * draws it as an interactive JavaFX card. The card shows either a hazard option list or a paged
 * list of regulations. parseModel resolves the message content, parses its JSON, fills the model
 * and normalizes its stage and selection. buildBubble applies any selection already stored on the
 * MessageBubble, renders the card, and wires up row clicks, detail dialogs and action buttons.
 * Every interaction changes the shared HazardModel in place and rebuilds the same content VBox
 * through renderModel. Draft choices are mirrored onto the bubble, and a button press submits
 * once, locks the card and hands a SelectionRequest to the caller's handler.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MessageBubble;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * All entry points are static and the class keeps no state of its own. Per-card state lives in the
 * HazardModel that each buildBubble call parses, and in the MessageBubble it is given.
 */
public final class AiHazardMessageSupport {
    public static final String MSG_TYPE = "aihazard";
    /**
     * isSupportedWireType lowercases its input before comparing, so both wire constants must stay
     * lowercase to match.
     */
    public static final String WIRE_TYPE_OPTION = "civetaioption";
    public static final String WIRE_TYPE_LEGACY_SIMPLE = "civetaisimple";
    /**
     * isHazardType compares lowercased values against these constants, so they must stay lowercase
     * as well.
     */
    public static final String AI_TYPE_HAZARD_DIAGNOSIS = "hazard_diagnosis";
    public static final String AI_TYPE_USER_OPTION = "ai_user_option";
    /**
     * Used as the preview text when no localized value exists for the list preview key.
     */
    public static final String CHAT_LIST_PREVIEW = "[Interactive Options] AI Smart Options Card";
    /**
     * The default stage set by defaultModel. A card stays here only when it has at least one
     * titled option.
     */
    private static final int STAGE_OPTIONS = 0;
    /**
     * Chosen when the JSON names a regulation, law or rule stage, when it has a non-empty
     * regulations array, or when no option survived parsing.
     */
    private static final int STAGE_REGULATIONS = 1;
    /**
     * Regulations past the first nine entries of the JSON array are never read. With three per
     * page, that means at most three pages (9 / 3).
     */
    private static final int MAX_REGULATION_COUNT = 9;
    /**
     * Rows per regulation page. Page n shows visible items n*3 up to (but not including) n*3+3.
     */
    private static final int REGULATION_PAGE_SIZE = 3;

    private AiHazardMessageSupport() {
    }

    /**
     * This runs the full parse. It is false not only for bodies that are not hazard cards, but
     * also for hazard bodies whose chosen stage has no items.
     */
    public static boolean isHazardDiagnosisBody(String rawBody) {
        return parseModel(rawBody) != null;
    }

    public static boolean isSupportedWireType(String type) {
        // Null or blank input trims to "" and matches neither constant. Surrounding spaces and
        // letter case are ignored.
        String value = safe(type).toLowerCase(Locale.ENGLISH);
        return WIRE_TYPE_OPTION.equals(value) || WIRE_TYPE_LEGACY_SIMPLE.equals(value);
    }

    public static boolean isSupportedWireBody(String rawData) {
        // A cheap substring check before resolving content. Both wire type constants contain
        // "civetai", so a body without it can never match.
        if (StringUtils.isBlank(rawData) || !StringUtils.containsIgnoreCase(rawData, "civetai")) {
            return false;
        }
        Content content = ChatBelieve.resolveEffectiveContent(rawData);
        return content != null && isSupportedWireType(content.getTYPE());
    }

    public static String resolveLegacyFallbackText(String rawData) {
        Content content = ChatBelieve.resolveEffectiveContent(rawData);
        // Anything but the legacy simple type, including content that cannot be resolved, yields
        // an empty string rather than null.
        if (content == null || !WIRE_TYPE_LEGACY_SIMPLE.equalsIgnoreCase(safe(content.getTYPE()))) {
            return "";
        }
        return ChatBelieve.decodeMessageText(content);
    }

    public static String buildListPreview(String rawBody) {
        // The preview does not depend on the body. Every card gets the same localized text,
        // falling back to CHAT_LIST_PREVIEW.
        return localized("message.aiHazard.listPreview", CHAT_LIST_PREVIEW);
    }

    public static StackPane buildBubble(String rawBody, boolean darkMode, double maxWidth) {
        // With no bubble and no handler, selections are neither stored on a bubble nor reported.
        // Submitting only re-renders the card locally.
        return buildBubble(rawBody, null, darkMode, maxWidth, null);
    }

    public static StackPane buildBubble(MessageBubble bubble, boolean darkMode, double maxWidth, SelectionSubmitHandler submitHandler) {
        // A null bubble becomes an empty body, which parseModel rejects, so the caller gets the
        // unknown-message bubble.
        String rawBody = bubble == null ? "" : bubble.getContent();
        return buildBubble(rawBody, bubble, darkMode, maxWidth, submitHandler);
    }

    private static StackPane buildBubble(String rawBody, MessageBubble bubble, boolean darkMode, double maxWidth,
                                         SelectionSubmitHandler submitHandler) {
        HazardModel model = parseModel(rawBody);
        // Bodies that are not hazard cards, or that have nothing to choose from, render as the
        // generic unknown bubble. A placeholder MessageBubble is built when the caller gave none.
        if (model == null) {
            MessageBubble unsupported = bubble != null
                    ? bubble
                    : new MessageBubble("", "", "", "", "", false, "unknown");
            return new StackPane(MiscBubbleSupport.buildUnknownBubble(unsupported, darkMode, maxWidth));
        }
        // Selection state stored on the bubble takes priority over what the JSON says. This lets a
        // rebuilt card keep earlier clicks and submissions.
        applyBubbleSelectionOverride(model, bubble);
        // Writes the model's submitted flag back to the bubble, plus its ids when submitted, so
        // the bubble mirrors a card that the JSON alone marks as answered.
        syncBubbleSelectionState(model, bubble);
        HazardInteractionContext interaction = new HazardInteractionContext(bubble, submitHandler);

        VBox content = new VBox(12);
        content.getStyleClass().add("ai-hazard-card");
        content.setFillWidth(true);
        // Clamps the card width to between 300 and 390. For example, maxWidth 200 gives 300, 350
        // stays 350, and 500 gives 390.
        double width = Math.min(Math.max(300, maxWidth), 390);
        content.setMinWidth(280);
        content.setPrefWidth(width);
        content.setMaxWidth(width);

        renderModel(content, model, darkMode, interaction);

        StackPane wrapper = new StackPane(content);
        wrapper.getStyleClass().add("ai-hazard-message");
        wrapper.setMaxWidth(width);
        // The raw body is kept on the wrapper node as its user data.
        wrapper.setUserData(rawBody);
        return wrapper;
    }

    public static HazardModel parseModel(String rawBody) {
        if (StringUtils.isBlank(rawBody)) {
            return null;
        }
        // Content resolution runs before any JSON parsing. The content's AI type and title can
        // qualify the body even when its data is not hazard JSON.
        Content content = ChatBelieve.resolveEffectiveContent(rawBody);
        String aiType = content == null ? "" : safe(content.getAITYPE());
        String title = content == null ? "" : safe(content.getTITLE());
        // Without resolved content, the whole trimmed body is tried as JSON. Otherwise the DATA
        // field is used, falling back to STRING when DATA is blank.
        String data = content == null ? StringUtils.trimToEmpty(rawBody) : firstNonBlank(content.getDATA(), content.getSTRING());
        JsonObject root = tryParseJson(data);
        // Either signal is enough. For example, a title containing "hazard" qualifies a body whose
        // JSON has no type field, and a JSON type of "hazard_diagnosis" qualifies a body with an
        // unrelated content type.
        boolean hazardType = isHazardType(aiType) || isHazardTitle(title);
        boolean hazardJson = root != null && looksLikeHazardJson(root);
        if (!hazardType && !hazardJson) {
            return null;
        }

        // Defaults are set first so that fillModelFromJson only overrides keys the JSON actually
        // provides.
        HazardModel model = defaultModel();
        if (root != null) {
            fillModelFromJson(model, root);
        }
        if (StringUtils.isBlank(model.statusText)) {
            model.statusText = localized("message.aiHazard.statusDone", "AI識別圖片已完成");
        }
        // With no usable options, the card falls back to the regulation stage, even when the JSON
        // asked for the option stage.
        if (model.options.isEmpty()) {
            model.stage = STAGE_REGULATIONS;
        }
        // A card with nothing to choose from is rejected. buildBubble then shows the unknown
        // bubble instead of an empty card.
        if ((model.stage == STAGE_OPTIONS && model.options.isEmpty())
                || (model.stage == STAGE_REGULATIONS && model.regulations.isEmpty())) {
            return null;
        }
        // The default prompt wording depends on whether several options may be picked.
        if (model.stage == STAGE_OPTIONS && StringUtils.isBlank(model.prompt)) {
            model.prompt = model.multiple
                    ? localized("message.aiHazard.multiSelectPrompt", "智慧診斷到以下可能隱患，請選擇實際情況（可多選）：")
                    : localized("message.aiHazard.selectPrompt", "智慧診斷到以下可能隱患，請選擇實際情況：");
        }
        // A submitted card keeps exactly the stored ids, or the items flagged selected when no id
        // list is stored, and is locked. A draft gets a default selection instead, so it never
        // renders with nothing picked.
        if (model.submitted) {
            // submitted is set only inside fillModelFromJson, which runs only when root parsed, so
            // root is non-null here. When submission is inferred from a clicked button alone, the
            // ids come from the items flagged selected.
            if (!root.has("selectedOptionIds")) {
                model.selectedOptionIds = selectedIds(model);
            }
            // Resets every option and regulation flag from the id list. Items flagged selected in
            // the JSON but missing from the list end up unselected.
            applySelectedIds(model, model.selectedOptionIds);
            model.optionsLocked = true;
        } else {
            if (model.stage == STAGE_OPTIONS) {
                // Guarantees at least one pre-selected item. In single mode it also guarantees at
                // most one.
                ensureDefaultSelection(model);
            } else {
                ensureDefaultRegulationSelection(model);
            }
        }
        return model;
    }

    /**
     * The lists start empty and multiple starts false. fillModelFromJson overrides only the fields
     * whose keys are present and non-blank.
     */
    private static HazardModel defaultModel() {
        HazardModel model = new HazardModel();
        model.stage = STAGE_OPTIONS;
        model.statusText = localized("message.aiHazard.statusDone", "AI識別圖片已完成");
        model.prompt = "";
        model.regulationTitle = localized("message.aiHazard.regulationTitle", "為您召回以下法律條例：");
        model.regulationHint = localized("message.aiHazard.regulationHint", "找不到適合的？請傳送語音或圖片重新辨識。");
        return model;
    }

    private static void fillModelFromJson(HazardModel model, JsonObject root) {
        // Each field accepts several alias keys, tried in order. Note that a lone "title" key
        // fills both the prompt and the regulation title.
        model.statusText = optionalString(root, model.statusText, "status", "statusText", "badge");
        model.prompt = optionalString(root, model.prompt, "prompt", "title", "question");
        model.regulationTitle = optionalString(root, model.regulationTitle, "regulationTitle", "lawTitle", "title", "prompt");
        model.regulationHint = optionalString(root, model.regulationHint, "regulationHint", "hint");
        // This is only a first value. A non-blank selectionMode below overrides it, and the
        // regulation stage recomputes it.
        model.multiple = optionalBoolean(root, false, "multiple", "multiSelect");
        // Serves as the request's message id when the bubble has none.
        model.sourceMessageId = optionalString(root, "", "msgId", "MSGID", "sourceMsgId");
        // The key's presence alone marks the card submitted. An empty array therefore gives a
        // submitted card with nothing selected.
        if (root.has("selectedOptionIds")) {
            model.submitted = true;
            model.selectedOptionIds = stringArray(root.get("selectedOptionIds"));
        }
        if (hasNonBlank(root, "clickedButtonID", "clickedButtonTitle")) {
            model.submitted = true;
        }
        String selectionMode = optionalString(root, "", "selectionMode", "selectMode", "mode");
        // Any mode other than "single" (case-insensitive) means multiple. For example, "multi" and
        // "checkbox" both give multiple = true.
        if (StringUtils.isNotBlank(selectionMode)) {
            model.multiple = !isSingleSelectionMode(selectionMode);
        }

        String rawStage = optionalString(root, "", "stage", "cardStage", "cardType", "type");
        // Matching is by substring on the lowercased stage. Values such as "regulation_card",
        // "laws" or "rules" all select the regulation stage.
        String stage = safe(rawStage).toLowerCase(Locale.ENGLISH);
        JsonArray rawRegulations = optionalArray(root, "regulations", "laws", "rules");
        if (stage.contains("regulation") || stage.contains("law") || stage.contains("rule")
                || (rawRegulations != null && rawRegulations.size() > 0)) {
            model.stage = STAGE_REGULATIONS;
            // In the regulation stage only selectionMode decides. With no mode given, multiple
            // becomes true even if "multiple": false was set.
            model.multiple = !isSingleSelectionMode(selectionMode);
        }

        JsonArray rawOptions = optionalArray(root, "options", "hazards", "risks");
        if (rawOptions != null) {
            for (int index = 0; index < rawOptions.size(); index++) {
                JsonElement element = rawOptions.get(index);
                HazardOption option = new HazardOption();
                // Ids default to 1-based positions, so the third element without an id gets "3".
                // An object's own id, key or code replaces this.
                option.id = String.valueOf(index + 1);
                if (element != null && element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    option.id = optionalString(object, option.id, "id", "key", "code");
                    option.title = optionalString(object, "", "title", "text", "content", "name");
                    option.summary = optionalString(object, "", "summary", "description", "desc", "excerpt");
                    option.selected = optionalBoolean(object, false, "selected", "checked");
                } else if (element != null && element.isJsonPrimitive()) {
                    // A plain primitive element becomes a title only; a nested array is skipped.
                    option.title = StringUtils.trimToEmpty(element.getAsString());
                }
                // Options without a title are dropped, but survivors keep their positional ids.
                // Dropping the second of three leaves ids "1" and "3".
                if (StringUtils.isNotBlank(option.title)) {
                    model.options.add(option);
                }
            }
        }

        JsonArray rawButtons = optionalArray(root, "buttons", "actions");
        if (rawButtons != null) {
            for (JsonElement element : rawButtons) {
                // Button entries that are not JSON objects are skipped.
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                HazardButton button = new HazardButton();
                button.id = optionalString(object, "", "id", "buttonId", "key", "code");
                button.title = optionalString(object, "", "title", "text", "name");
                button.action = optionalString(object, "", "action", "actionType", "value", "payload");
                button.sureButton = optionalBoolean(object, false, "isSureBtn", "primary", "confirm");
                if (StringUtils.isNotBlank(button.title)) {
                    model.buttons.add(button);
                }
                // At most two buttons are shown on the card.
                if (model.buttons.size() == 2) {
                    // Only buttons with a title count toward the limit of two. Untitled entries
                    // are skipped without using a slot.
                    break;
                }
            }
        }
        // Without an explicit confirm button, the last one becomes the primary action.
        if (!model.buttons.isEmpty() && model.buttons.stream().noneMatch(button -> button.sureButton)) {
            // For example, with two buttons and neither flagged, the second becomes the primary
            // one.
            model.buttons.get(model.buttons.size() - 1).sureButton = true;
        }

        if (rawRegulations != null) {
            // The cap applies before filtering, so an untitled or non-object entry among the first
            // nine still uses one of the nine slots.
            int count = Math.min(rawRegulations.size(), MAX_REGULATION_COUNT);
            for (int index = 0; index < count; index++) {
                JsonElement element = rawRegulations.get(index);
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                RegulationItem item = new RegulationItem();
                item.id = optionalString(object, String.valueOf(index + 1), "id", "key", "code");
                item.title = optionalString(object, "", "title", "name", "lawTitle");
                item.summary = optionalString(object, "", "summary", "description", "desc", "excerpt");
                // Full text defaults to the summary. Any item with a summary therefore counts as
                // having detail and shows the chevron.
                item.fullText = optionalString(object, item.summary, "fullText", "content", "article");
                item.detailUrl = optionalString(object, "", "detailURL", "detailUrl", "detail_url", "url", "rul", "link");
                item.specialMark = optionalString(object, "", "specialMark", "special_mark", "mark", "tag");
                // An explicit mark wins. A true bestMatch or best flag adds the localized
                // best-match tag only when no mark was given.
                if (StringUtils.isBlank(item.specialMark) && optionalBoolean(object, false, "bestMatch", "best")) {
                    item.specialMark = localized("message.aiHazard.bestMatch", "最佳匹配");
                }
                item.toplineTitle = optionalString(object, "", "toplineTitle", "topTitle", "topline_title", "confidenceTitle", "confidenceText");
                if (StringUtils.isBlank(item.toplineTitle)
                        && hasAny(object, "confidence", "score")) {
                    // The format's "%%" prints a literal percent sign. For example, a confidence
                    // of 0.87 becomes 87 and renders as the number followed by "%".
                    item.toplineTitle = String.format(localized("message.aiHazard.confidenceFormat", "置信度 %d%%"),
                            optionalConfidence(object, 0, "confidence", "score"));
                }
                item.selected = optionalBoolean(object, false, "selected", "checked");
                JsonArray actions = optionalArray(object, "actions", "correctiveActions", "rectifications");
                if (actions != null) {
                    for (JsonElement actionElement : actions) {
                        // Only primitive entries become actions, and blank ones are removed
                        // afterwards. Nested objects or arrays in the list are ignored.
                        if (actionElement == null || !actionElement.isJsonPrimitive()) {
                            continue;
                        }
                        item.actions.add(StringUtils.trimToEmpty(actionElement.getAsString()));
                    }
                    item.actions.removeIf(StringUtils::isBlank);
                }
                // Regulations without a title are dropped, just like untitled options.
                if (StringUtils.isNotBlank(item.title)) {
                    model.regulations.add(item);
                }
            }
        }
    }

    private static void renderModel(VBox content, HazardModel model, boolean darkMode, HazardInteractionContext interaction) {
        // Every interaction calls this with the same VBox. The card is rebuilt from the model's
        // flags, never patched, so the controls always match the model.
        content.getChildren().clear();
        if (model.stage == STAGE_REGULATIONS) {
            renderRegulations(content, model, darkMode, interaction);
        } else {
            renderOptions(content, model, darkMode, interaction);
        }
    }

    private static void renderOptions(VBox content, HazardModel model, boolean darkMode, HazardInteractionContext interaction) {
        Label prompt = new Label(model.prompt);
        prompt.getStyleClass().add("ai-hazard-prompt");
        prompt.setWrapText(true);
        prompt.setMaxWidth(Double.MAX_VALUE);
        content.getChildren().add(prompt);

        // Single mode shares one ToggleGroup across all rows. Multiple mode uses independent check
        // boxes.
        ToggleGroup toggleGroup = model.multiple ? null : new ToggleGroup();
        // After submission, only the selected options are listed.
        for (HazardOption option : visibleOptions(model)) {
            content.getChildren().add(createOptionRow(option, model, toggleGroup, content, darkMode, interaction));
        }

        // Buttons exist only before submission. Once submitted, the re-render drops them, so the
        // card cannot be sent twice from the UI.
        if (!model.submitted) {
            addActionButtons(content, model, darkMode, interaction);
        }
    }

    private static void addActionButtons(VBox content, HazardModel model, boolean darkMode,
                                         HazardInteractionContext interaction) {
        // Without buttons from the JSON, the card can be toggled but never submitted.
        if (model.buttons.isEmpty()) {
            return;
        }
        HBox buttonRow = new HBox(12);
        buttonRow.setAlignment(Pos.CENTER);
        buttonRow.getStyleClass().add("ai-hazard-button-row");
        for (HazardButton buttonModel : model.buttons) {
            Button button = buttonModel.sureButton
                    ? createPrimaryButton(buttonModel.title)
                    : createSecondaryButton(buttonModel.title);
            HBox.setHgrow(button, Priority.ALWAYS);
            button.setMaxWidth(Double.MAX_VALUE);
            // Submit already on the primary mouse press, deferred to the next pulse.
            button.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (event.getButton() != MouseButton.PRIMARY) {
                    return;
                }
                event.consume();
                Platform.runLater(() -> submitSelection(model, content, darkMode, interaction, buttonModel));
            });
            // Covers activation without a primary press, such as the keyboard. The submitted guard
            // in submitSelection makes any second call a no-op.
            button.setOnAction(event -> {
                submitSelection(model, content, darkMode, interaction, buttonModel);
                event.consume();
            });
            buttonRow.getChildren().add(button);
        }
        content.getChildren().add(buttonRow);
    }

    private static Button createPrimaryButton(String title) {
        Button button = new Button(title);
        button.getStyleClass().add("ai-hazard-primary-button");
        button.setMaxWidth(Double.MAX_VALUE);
        return button;
    }

    private static Button createSecondaryButton(String title) {
        Button button = new Button(title);
        button.getStyleClass().add("ai-hazard-secondary-button");
        button.setMaxWidth(Double.MAX_VALUE);
        return button;
    }

    private static void submitSelection(HazardModel model, VBox content, boolean darkMode,
                                        HazardInteractionContext interaction, HazardButton clickedButton) {
        // Only the first submission of a model takes effect. Later calls return without
        // re-rendering or notifying the handler.
        if (model == null || model.submitted) {
            return;
        }
        // The bubble's message id is preferred, and the id read from the JSON is the fallback.
        String sourceMessageId = interaction == null || interaction.bubble == null
                ? model.sourceMessageId
                : StringUtils.defaultIfBlank(interaction.bubble.getMsgId(), model.sourceMessageId);
        SelectionRequest request = buildSelectionRequest(model, sourceMessageId, clickedButton);
        List<String> selectedIds = request.getSelectedOptionIds();
        // The model keeps its own copy of the ids, and the request holds an unmodifiable copy.
        model.selectedOptionIds = new ArrayList<>(selectedIds);
        model.submitted = true;
        model.optionsLocked = true;
        // State is written to the bubble before re-rendering. A card rebuilt later from that
        // bubble therefore comes back submitted and locked.
        syncBubbleSelectionState(model, interaction == null ? null : interaction.bubble);
        renderModel(content, model, darkMode, interaction);
        if (interaction != null && interaction.submitHandler != null) {
            // The handler runs after the card is already locked. An exception in the handler
            // leaves the card showing as submitted.
            interaction.submitHandler.onSubmit(request);
        }
    }

    static SelectionRequest buildSelectionRequest(HazardModel model, String sourceMessageId, HazardButton clickedButton) {
        // "single" is reported only for a non-null model in single mode. A null model gives
        // "multiple" with an empty id list, and a null button gives an empty id and title.
        return new SelectionRequest(
                sourceMessageId,
                model != null && !model.multiple ? "single" : "multiple",
                selectedIds(model),
                clickedButton == null ? "" : clickedButton.id,
                clickedButton == null ? "" : clickedButton.title);
    }

    private static Node createOptionRow(HazardOption option, HazardModel model, ToggleGroup toggleGroup, VBox content,
                                        boolean darkMode, HazardInteractionContext interaction) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("ai-hazard-option-row");
        // The style class reflects the model flag, which is the only source of truth for the row's
        // look.
        if (option.selected) {
            row.getStyleClass().add("selected");
        }
        // Locked rows are disabled, so they neither react to clicks nor show a hand cursor.
        if (model.optionsLocked) {
            row.getStyleClass().add("disabled");
            row.setDisable(true);
        } else {
            row.setCursor(Cursor.HAND);
        }

        ButtonBase control;
        if (model.multiple) {
            CheckBox checkBox = new CheckBox();
            checkBox.setSelected(option.selected);
            control = checkBox;
        } else {
            RadioButton radioButton = new RadioButton();
            radioButton.setToggleGroup(toggleGroup);
            radioButton.setSelected(option.selected);
            control = radioButton;
        }
        control.setFocusTraversable(false);
        // The check box or radio button only displays state. It is mouse-transparent, so every
        // click reaches the row's handler and goes through toggleOptionSelection.
        control.setMouseTransparent(true);
        control.setDisable(model.optionsLocked);

        Label title = new Label(formatOptionTitle(option));
        title.getStyleClass().add("ai-hazard-option-label");
        title.setWrapText(true);
        title.setMaxWidth(Double.MAX_VALUE);

        VBox textBox = new VBox(3);
        textBox.setFillWidth(true);
        textBox.getChildren().add(title);
        // Summaries are shown only while choosing. Submitted cards list bare titles.
        if (StringUtils.isNotBlank(option.summary) && !model.submitted) {
            Label summary = new Label(option.summary);
            summary.getStyleClass().add("ai-hazard-option-summary");
            summary.setWrapText(true);
            summary.setMaxWidth(Double.MAX_VALUE);
            textBox.getChildren().add(summary);
        }
        HBox.setHgrow(textBox, Priority.ALWAYS);

        row.getChildren().setAll(control, textBox);
        if (!model.optionsLocked) {
            row.setOnMouseClicked(event -> {
                if (event.getButton() != MouseButton.PRIMARY) {
                    return;
                }
                // Flags change first, then the bubble's draft ids, then the card is rebuilt from
                // the model.
                if (toggleOptionSelection(model, option)) {
                    syncDraftSelection(model, interaction == null ? null : interaction.bubble);
                    renderModel(content, model, darkMode, interaction);
                }
                event.consume();
            });
        }
        return row;
    }

    private static void renderRegulations(VBox content, HazardModel model, boolean darkMode,
                                          HazardInteractionContext interaction) {
        Label title = new Label(model.regulationTitle);
        title.getStyleClass().add("ai-hazard-prompt");
        title.setWrapText(true);
        title.setMaxWidth(Double.MAX_VALUE);

        Label hint = new Label(model.regulationHint);
        hint.getStyleClass().add("ai-hazard-hint");
        hint.setWrapText(true);
        hint.setMaxWidth(Double.MAX_VALUE);

        Node regulations = createRegulationPages(model, content, darkMode, interaction);
        // setAll replaces whatever renderModel left, placing the title, hint and regulation list
        // first. The buttons are appended after them.
        content.getChildren().setAll(title, hint, regulations);
        if (!model.submitted) {
            addActionButtons(content, model, darkMode, interaction);
        }
    }

    private static Node createRegulationPages(HazardModel model, VBox content, boolean darkMode,
                                              HazardInteractionContext interaction) {
        // One group is shared across all pages. The page factory builds fresh rows each time a
        // page is shown.
        ToggleGroup toggleGroup = model.multiple ? null : new ToggleGroup();
        int pageCount = pageCount(model);
        // Zero pages, such as a submitted card with nothing selected, still yields an empty page
        // node.
        if (pageCount <= 1) {
            return createRegulationPage(model, content, darkMode, interaction, toggleGroup, 0);
        }

        // A new Pagination starts at page 0. Every re-render after a click builds a new one, so
        // the view returns to the first page.
        Pagination pagination = new Pagination(pageCount, 0);
        pagination.getStyleClass().add("ai-hazard-pagination");
        // For example, seven visible items give ceil(7 / 3) = 3 pages and 3 indicators.
        pagination.setMaxPageIndicatorCount(Math.min(pageCount, 5));
        pagination.setPageFactory(pageIndex -> createRegulationPage(
                model, content, darkMode, interaction, toggleGroup, pageIndex));
        return pagination;
    }

    private static VBox createRegulationPage(HazardModel model, VBox content, boolean darkMode,
                                             HazardInteractionContext interaction,
                                             ToggleGroup toggleGroup, int pageIndex) {
        VBox page = new VBox(8);
        page.getStyleClass().add("ai-hazard-regulation-page");
        List<RegulationItem> regulations = visibleRegulations(model);
        // For page 2 with seven items, start is 6 and end is min(9, 7) = 7, so the page holds a
        // single row.
        int start = Math.max(0, pageIndex) * REGULATION_PAGE_SIZE;
        int end = Math.min(start + REGULATION_PAGE_SIZE, regulations.size());
        for (int index = start; index < end; index++) {
            page.getChildren().add(createRegulationRow(
                    regulations.get(index), model, content, darkMode, interaction, toggleGroup));
        }
        return page;
    }

    private static int pageCount(HazardModel model) {
        if (model == null || visibleRegulations(model).isEmpty()) {
            return 0;
        }
        // Dividing as a double before taking the ceiling counts a partial last page. For example,
        // 4 items give 2 pages.
        return (int) Math.ceil(visibleRegulations(model).size() / (double) REGULATION_PAGE_SIZE);
    }

    private static Node createRegulationRow(RegulationItem item, HazardModel model, VBox content, boolean darkMode,
                                            HazardInteractionContext interaction, ToggleGroup toggleGroup) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("ai-hazard-regulation-row");
        if (item.selected) {
            row.getStyleClass().add("selected");
        }

        // Unlike option rows, the control here stays clickable and takes part in selection through
        // its own action handler.
        ButtonBase control;
        if (model.multiple) {
            CheckBox checkBox = new CheckBox();
            checkBox.setSelected(item.selected);
            control = checkBox;
        } else {
            RadioButton radioButton = new RadioButton();
            radioButton.setToggleGroup(toggleGroup);
            radioButton.setSelected(item.selected);
            control = radioButton;
        }
        control.setFocusTraversable(false);
        control.setDisable(model.submitted);
        control.setOnAction(event -> {
            // A check box reports its new state. A radio button always means "select this one".
            boolean selected = model.multiple ? ((CheckBox) control).isSelected() : true;
            if (setRegulationSelection(model, item, selected)) {
                syncDraftSelection(model, interaction == null ? null : interaction.bubble);
                renderModel(content, model, darkMode, interaction);
            } else {
                // When the change is refused because the card is submitted, the control is snapped
                // back to the model flag so the display does not drift.
                if (control instanceof CheckBox) {
                    ((CheckBox) control).setSelected(item.selected);
                } else {
                    ((RadioButton) control).setSelected(item.selected);
                }
            }
            event.consume();
        });

        VBox textBox = new VBox(3);
        textBox.setFillWidth(true);
        textBox.setMinWidth(0);
        HBox markRow = new HBox(6);
        markRow.setAlignment(Pos.CENTER_LEFT);
        if (StringUtils.isNotBlank(item.specialMark)) {
            Label tag = new Label(item.specialMark);
            tag.getStyleClass().add("ai-hazard-tag");
            markRow.getChildren().add(tag);
        }
        if (StringUtils.isNotBlank(item.toplineTitle)) {
            Label confidence = new Label(item.toplineTitle);
            confidence.getStyleClass().add("ai-hazard-confidence");
            markRow.getChildren().add(confidence);
        }

        AiHazardRegulationTitleMarquee title = new AiHazardRegulationTitleMarquee(item.title);
        Label summary = new Label(item.summary);
        summary.getStyleClass().add("ai-hazard-law-summary");
        // The summary stays on a single line in the row. The detail dialog shows it wrapped.
        summary.setWrapText(false);
        if (markRow.getChildren().isEmpty()) {
            textBox.getChildren().setAll(title, summary);
        } else {
            textBox.getChildren().setAll(markRow, title, summary);
        }
        HBox.setHgrow(textBox, Priority.ALWAYS);
        if (!model.submitted) {
            textBox.setCursor(Cursor.HAND);
            textBox.setOnMouseClicked(event -> {
                if (event.getButton() != MouseButton.PRIMARY) {
                    return;
                }
                // Clicking the text toggles in multiple mode and always selects in single mode,
                // matching what the control does.
                boolean selected = model.multiple ? !item.selected : true;
                if (setRegulationSelection(model, item, selected)) {
                    syncDraftSelection(model, interaction == null ? null : interaction.bubble);
                    renderModel(content, model, darkMode, interaction);
                }
                event.consume();
            });
        }

        Label chevron = new Label(">");
        chevron.getStyleClass().add("ai-hazard-chevron");
        // Without detail, the chevron is hidden and unmanaged, so it takes no layout space.
        chevron.setVisible(hasRegulationDetail(item));
        chevron.setManaged(hasRegulationDetail(item));
        chevron.setPickOnBounds(true);
        // Padding together with pick-on-bounds makes the whole padded box clickable, not just the
        // glyph.
        chevron.setPadding(new Insets(10));
        if (hasRegulationDetail(item)) {
            chevron.setCursor(Cursor.HAND);
            chevron.setOnMouseClicked(event -> {
                if (event.getButton() != MouseButton.PRIMARY) {
                    return;
                }
                showRegulationDetail(item, model, content, darkMode, interaction);
                event.consume();
            });
        }
        row.getChildren().setAll(control, textBox, chevron);
        return row;
    }

    static boolean toggleOptionSelection(HazardModel model, HazardOption option) {
        if (model == null || option == null || model.submitted || model.optionsLocked) {
            return false;
        }
        if (model.multiple) {
            // In multiple mode, turning off the only selected option turns it straight back on.
            // The method still returns true, so the caller re-renders.
            option.selected = !option.selected;
            // Keep at least one option selected.
            if (model.options.stream().noneMatch(item -> item.selected)) {
                option.selected = true;
            }
        } else {
            for (HazardOption item : model.options) {
                // In single mode the clicked option becomes the only one selected, including when
                // it already was.
                item.selected = item == option;
            }
        }
        return true;
    }

    static boolean setRegulationSelection(HazardModel model, RegulationItem item, boolean selected) {
        if (model == null || item == null || model.submitted) {
            return false;
        }
        // Unlike options, multiple mode may leave every regulation deselected.
        if (model.multiple) {
            item.selected = selected;
        } else if (selected) {
            for (RegulationItem regulation : model.regulations) {
                regulation.selected = regulation == item;
            }
        }
        return true;
    }

    private static void showRegulationDetail(RegulationItem item, HazardModel model, VBox cardContent,
                                             boolean darkMode, HazardInteractionContext interaction) {
        Boolean confirmedSelection = null;
        if (StringUtils.isNotBlank(item.detailUrl)) {
            // The web page is tried first. A null result means it could not be shown, and only
            // then does the text dialog open. A cancelled web dialog returns false, not null, so
            // the text dialog does not follow.
            confirmedSelection = showRegulationWebView(item.detailUrl, model.submitted);
        }
        if (confirmedSelection == null) {
            confirmedSelection = showRegulationTextDetail(item, model.submitted);
        }
        // Confirming in the dialog selects the item exactly as a row click would, and only before
        // submission.
        if (Boolean.TRUE.equals(confirmedSelection) && !model.submitted) {
            setRegulationSelection(model, item, true);
            syncDraftSelection(model, interaction == null ? null : interaction.bubble);
            renderModel(cardContent, model, darkMode, interaction);
        }
    }

    private static boolean showRegulationTextDetail(RegulationItem item, boolean readOnly) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(localized("message.aiHazard.detailTitle", "法規詳情"));
        dialog.getDialogPane().getStyleClass().add("ai-hazard-detail-dialog");

        VBox detailContent = new VBox(12);
        detailContent.getStyleClass().add("ai-hazard-detail-content");
        detailContent.setPadding(new Insets(16));
        HBox metaRow = new HBox(8);
        if (StringUtils.isNotBlank(item.specialMark)) {
            Label tag = new Label(item.specialMark);
            tag.getStyleClass().add("ai-hazard-tag");
            metaRow.getChildren().add(tag);
        }
        if (StringUtils.isNotBlank(item.toplineTitle)) {
            Label confidence = new Label(item.toplineTitle);
            confidence.getStyleClass().add("ai-hazard-confidence");
            metaRow.getChildren().add(confidence);
        }
        Label title = new Label(item.title);
        title.getStyleClass().add("ai-hazard-detail-title");
        title.setWrapText(true);
        Label summary = new Label(item.summary);
        summary.getStyleClass().add("ai-hazard-detail-summary");
        summary.setWrapText(true);
        Label fullTitle = new Label(localized("message.aiHazard.detailFullText", "完整條文"));
        fullTitle.getStyleClass().add("ai-hazard-detail-section-title");
        // A blank full text falls back to the summary.
        Label fullText = new Label(StringUtils.defaultIfBlank(item.fullText, item.summary));
        fullText.getStyleClass().add("ai-hazard-detail-body");
        fullText.setWrapText(true);
        VBox actionBox = new VBox(6);
        if (!item.actions.isEmpty()) {
            Label actionTitle = new Label(localized("message.aiHazard.detailActions", "整改動作"));
            actionTitle.getStyleClass().add("ai-hazard-detail-section-title");
            actionBox.getChildren().add(actionTitle);
            for (String action : item.actions) {
                TextFlow line = new TextFlow(new Text("- " + action));
                line.getStyleClass().add("ai-hazard-detail-body");
                actionBox.getChildren().add(line);
            }
        }
        if (metaRow.getChildren().isEmpty()) {
            detailContent.getChildren().addAll(title, summary, fullTitle, fullText, actionBox);
        } else {
            detailContent.getChildren().addAll(metaRow, title, summary, fullTitle, fullText, actionBox);
        }

        ScrollPane scrollPane = new ScrollPane(detailContent);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefViewportWidth(420);
        scrollPane.setPrefViewportHeight(420);
        dialog.getDialogPane().setContent(scrollPane);
        return showDetailDialogAndWait(dialog, readOnly);
    }

    private static Boolean showRegulationWebView(String detailUrl, boolean readOnly) {
        if (!isAllowedWebUrl(detailUrl)) {
            // null means "not shown", which is different from false ("shown but not confirmed").
            // It lets showRegulationDetail fall back to the text dialog.
            return null;
        }
        try {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle(localized("message.aiHazard.detailTitle", "法規詳情"));
            dialog.getDialogPane().getStyleClass().add("ai-hazard-webview-dialog");
            WebView webView = new WebView();
            webView.getStyleClass().add("ai-hazard-webview");
            webView.setPrefSize(760, 620);
            WebEngine engine = webView.getEngine();
            engine.load(detailUrl);
            StackPane container = new StackPane(webView);
            container.getStyleClass().add("ai-hazard-webview-container");
            container.setPrefSize(760, 620);
            dialog.getDialogPane().setContent(container);
            return showDetailDialogAndWait(dialog, readOnly);
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean showDetailDialogAndWait(Dialog<ButtonType> dialog, boolean readOnly) {
        // Read-only dialogs get a single confirm button and always report false. Editable ones add
        // a cancel button and report true only when the confirm button closed them.
        ButtonType okButton = new ButtonType(readOnly
                ? localized("message.aiHazard.confirm", "確認")
                : localized("message.aiHazard.confirmSelection", "確認選擇"), ButtonBar.ButtonData.OK_DONE);
        if (!readOnly) {
            dialog.getDialogPane().getButtonTypes().add(new ButtonType(localized("message.aiHazard.cancel", "取消"), ButtonBar.ButtonData.CANCEL_CLOSE));
        }
        dialog.getDialogPane().getButtonTypes().add(okButton);
        dialog.setResultConverter(buttonType -> buttonType);
        Optional<ButtonType> result = dialog.showAndWait();
        // Compares by identity with this dialog's own okButton instance. Closing the dialog any
        // other way yields false.
        return !readOnly && result.isPresent() && result.get() == okButton;
    }

    private static boolean isAllowedWebUrl(String rawUrl) {
        try {
            // A malformed URL makes URI.create throw, which gives false. A relative URL has no
            // scheme, so it is rejected too.
            URI uri = URI.create(StringUtils.trimToEmpty(rawUrl));
            String scheme = StringUtils.lowerCase(uri.getScheme(), Locale.ENGLISH);
            return "http".equals(scheme) || "https".equals(scheme);
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean hasRegulationDetail(RegulationItem item) {
        return StringUtils.isNotBlank(item.detailUrl) || StringUtils.isNotBlank(item.fullText);
    }

    private static boolean looksLikeHazardJson(JsonObject root) {
        // Only type-like keys are checked. "type" is also a stage alias in fillModelFromJson, so
        // one value can serve both purposes.
        String aiType = optionalString(root, "", "type", "cardType", "aiType");
        return isHazardType(aiType);
    }

    private static boolean isHazardType(String value) {
        String normalized = safe(value).toLowerCase(Locale.ENGLISH);
        // The check trims and lowercases first, so "HAZARD_DIAGNOSIS" and " ai_user_option " both
        // match.
        return AI_TYPE_HAZARD_DIAGNOSIS.equals(normalized)
                || "ai_hazard_diagnosis".equals(normalized)
                || AI_TYPE_USER_OPTION.equals(normalized)
                || "report_issue_hazard".equals(normalized)
                || "report_issue_ai_hazard".equals(normalized);
    }

    private static boolean isHazardTitle(String value) {
        String normalized = safe(value).toLowerCase(Locale.ENGLISH);
        // Substring match: any title mentioning hazard in English, or the term in either Chinese
        // script, qualifies the body.
        return normalized.contains("hazard") || normalized.contains("隱患") || normalized.contains("隐患");
    }

    private static JsonObject tryParseJson(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        JsonObject parsed = parseJsonObject(value.trim());
        if (parsed != null) {
            return parsed;
        }
        // The second attempt handles JSON whose quotes arrive as HTML entities, such as &quot;.
        return parseJsonObject(StringEscapeUtils.unescapeHtml4(value).trim());
    }

    private static JsonObject parseJsonObject(String value) {
        try {
            JsonElement element = JsonParser.parseString(value);
            // Arrays, primitives and parse errors all give null. Only a top-level JSON object is
            // accepted.
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    private static JsonArray optionalArray(JsonObject object, String... keys) {
        if (object == null) {
            return null;
        }
        // Keys are tried in order, and the first one holding an array wins. A non-array value
        // under an earlier key is passed over.
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value != null && value.isJsonArray()) {
                return value.getAsJsonArray();
            }
        }
        return null;
    }

    private static List<String> stringArray(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return new ArrayList<>();
        }
        // Duplicates are dropped while first-seen order is kept. For example, ["2"," 2 ","",3]
        // yields ["2","3"].
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (JsonElement item : element.getAsJsonArray()) {
            try {
                String value = item == null || item.isJsonNull() ? "" : StringUtils.trimToEmpty(item.getAsString());
                if (StringUtils.isNotBlank(value)) {
                    values.add(value);
                }
            } catch (Exception ignored) {
            }
        }
        return new ArrayList<>(values);
    }

    /**
     * The first key holding a non-blank string wins. Blank values fall through to the next key. A
     * key whose value is a nested object or array is skipped.
     */
    private static String optionalString(JsonObject object, String defaultValue, String... keys) {
        if (object == null) {
            return defaultValue;
        }
        for (String key : keys) {
            JsonElement value = object.get(key);
            // Numeric and boolean primitives count too, so an id given as 3 reads as "3".
            if (value != null && value.isJsonPrimitive()) {
                String text = StringUtils.trimToEmpty(value.getAsString());
                if (StringUtils.isNotBlank(text)) {
                    return text;
                }
            }
        }
        return defaultValue;
    }

    private static boolean optionalBoolean(JsonObject object, boolean defaultValue, String... keys) {
        if (object == null) {
            return defaultValue;
        }
        for (String key : keys) {
            JsonElement value = object.get(key);
            // The first non-null key decides even when its value is unusable. A failed conversion
            // returns the default without trying later keys. A string "true" reads as true, but
            // the number 1 reads as false.
            if (value != null && !value.isJsonNull()) {
                try {
                    return value.getAsBoolean();
                } catch (Exception ignored) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /** Reads a confidence as a percentage; values up to 1 are treated as fractions. */
    private static int optionalConfidence(JsonObject object, int defaultValue, String... keys) {
        // The object is not null-checked. Its only caller runs after hasAny on a non-null JSON
        // object.
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value == null || value.isJsonNull()) {
                continue;
            }
            try {
                double parsed = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                        ? Double.parseDouble(value.getAsString().replace("%", "").trim())
                        : value.getAsDouble();
                // For example, "87%" gives 87, 0.87 gives 87, 1 gives 100, and 1.5 gives 2,
                // because any value above 1 is taken as a percentage.
                return parsed <= 1 ? (int) Math.round(parsed * 100) : (int) Math.round(parsed);
            } catch (Exception ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static boolean hasAny(JsonObject object, String... keys) {
        if (object == null) {
            return false;
        }
        for (String key : keys) {
            // Presence is enough, even when the value is JSON null.
            if (object.has(key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasNonBlank(JsonObject object, String... keys) {
        if (object == null) {
            return false;
        }
        for (String key : keys) {
            // Each key is checked alone, so a non-blank value under any one of them counts.
            if (StringUtils.isNotBlank(optionalString(object, "", key))) {
                return true;
            }
        }
        return false;
    }

    private static void applyBubbleSelectionOverride(HazardModel model, MessageBubble bubble) {
        // A null id list means the bubble has no stored state, so the JSON-derived selection
        // stands. A non-null list, even an empty one, replaces both the ids and the submitted
        // flag.
        if (model == null || bubble == null || bubble.getAiHazardSelectedOptionIds() == null) {
            return;
        }
        model.selectedOptionIds = new ArrayList<>(bubble.getAiHazardSelectedOptionIds());
        // A draft saved by syncDraftSelection has submitted false, so a rebuilt card restores the
        // draft choices and stays editable.
        model.submitted = bubble.isAiHazardSubmitted();
        model.optionsLocked = model.submitted;
        applySelectedIds(model, model.selectedOptionIds);
    }

    private static void syncBubbleSelectionState(HazardModel model, MessageBubble bubble) {
        if (model == null || bubble == null) {
            return;
        }
        // The ids are written only on submission, so a draft list stored by syncDraftSelection is
        // not overwritten during a rebuild.
        bubble.setAiHazardSubmitted(model.submitted);
        if (model.submitted) {
            bubble.setAiHazardSelectedOptionIds(new ArrayList<>(model.selectedOptionIds));
        }
    }

    private static void syncDraftSelection(HazardModel model, MessageBubble bubble) {
        if (model == null || bubble == null || model.submitted) {
            return;
        }
        // Stores the current choice while leaving the bubble unsubmitted.
        // applyBubbleSelectionOverride restores it when the card is rebuilt.
        bubble.setAiHazardSelectedOptionIds(new ArrayList<>(selectedIds(model)));
    }

    private static void applySelectedIds(HazardModel model, List<String> selectedIds) {
        // The same id set is matched against both lists. Id "1" flags option 1 and regulation 1
        // alike.
        Set<String> selected = new LinkedHashSet<>(selectedIds == null ? Collections.emptyList() : selectedIds);
        for (HazardOption option : model.options) {
            option.selected = selected.contains(option.id);
        }
        for (RegulationItem regulation : model.regulations) {
            regulation.selected = selected.contains(regulation.id);
        }
    }

    private static List<String> selectedIds(HazardModel model) {
        List<String> selectedIds = new ArrayList<>();
        if (model == null) {
            return selectedIds;
        }
        // Ids come from the list of the active stage only, in model order rather than click order.
        // Items with blank ids are left out.
        if (model.stage == STAGE_REGULATIONS) {
            for (RegulationItem regulation : model.regulations) {
                if (regulation.selected && StringUtils.isNotBlank(regulation.id)) {
                    selectedIds.add(regulation.id);
                }
            }
        } else {
            for (HazardOption option : model.options) {
                if (option.selected && StringUtils.isNotBlank(option.id)) {
                    selectedIds.add(option.id);
                }
            }
        }
        return selectedIds;
    }

    private static List<HazardOption> visibleOptions(HazardModel model) {
        if (model == null || !model.submitted) {
            // Before submission this returns the model's live list, not a copy.
            return model == null ? Collections.emptyList() : model.options;
        }
        List<HazardOption> selectedOptions = new ArrayList<>();
        for (HazardOption option : model.options) {
            if (option.selected) {
                selectedOptions.add(option);
            }
        }
        return selectedOptions;
    }

    private static List<RegulationItem> visibleRegulations(HazardModel model) {
        if (model == null || !model.submitted) {
            return model == null ? Collections.emptyList() : model.regulations;
        }
        List<RegulationItem> selected = new ArrayList<>();
        for (RegulationItem item : model.regulations) {
            if (item.selected) {
                selected.add(item);
            }
        }
        return selected;
    }

    private static void ensureDefaultSelection(HazardModel model) {
        // When nothing is flagged, the first item is selected. Single mode then keeps only the
        // first flagged item. For example, flags [F,T,T] become [F,T,F].
        boolean anySelected = model.options.stream().anyMatch(option -> option.selected);
        if (!anySelected && !model.options.isEmpty()) {
            model.options.get(0).selected = true;
        }
        if (!model.multiple) {
            boolean first = false;
            for (HazardOption option : model.options) {
                if (option.selected && !first) {
                    first = true;
                } else {
                    option.selected = false;
                }
            }
        }
    }

    private static void ensureDefaultRegulationSelection(HazardModel model) {
        // Same rule for regulations. For example, in single mode, flags [T,T,F] become [T,F,F].
        boolean anySelected = model.regulations.stream().anyMatch(item -> item.selected);
        if (!anySelected && !model.regulations.isEmpty()) {
            model.regulations.get(0).selected = true;
        }
        if (!model.multiple) {
            boolean first = false;
            for (RegulationItem item : model.regulations) {
                if (item.selected && !first) {
                    first = true;
                } else {
                    item.selected = false;
                }
            }
        }
    }

    private static boolean isSingleSelectionMode(String selectionMode) {
        // Only "single" (trimmed, any case) counts as single selection. Blank or unknown modes
        // count as multiple.
        return "single".equalsIgnoreCase(StringUtils.trimToEmpty(selectionMode));
    }

    private static String formatOptionTitle(HazardOption option) {
        String id = safe(option.id);
        String title = safe(option.title);
        // For example, id "2" with title "Loose wiring" becomes "2.Loose wiring". A title that
        // already starts with "2." is left as is.
        if (StringUtils.isBlank(id) || title.startsWith(id + ".")) {
            return title;
        }
        return id + "." + title;
    }

    private static String firstNonBlank(String first, String second) {
        // A non-blank first value is returned untrimmed, while the second value is trimmed.
        return StringUtils.isNotBlank(first) ? first : StringUtils.trimToEmpty(second);
    }

    private static String safe(String value) {
        return StringUtils.trimToEmpty(value);
    }

    private static String localized(String key, String defaultValue) {
        try {
            // Falls back to the given default when no i18n utility exists, when it returns a blank
            // value, or when the lookup throws.
            if (BelieveManager.getI18nUtil() == null) {
                return defaultValue;
            }
            String value = BelieveManager.getI18nUtil().get(key, defaultValue);
            return StringUtils.defaultIfBlank(value, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * onSubmit is called from submitSelection, which runs from JavaFX event handlers or
     * Platform.runLater, so it executes on the FX application thread.
     */
    @FunctionalInterface
    public interface SelectionSubmitHandler {
        void onSubmit(SelectionRequest request);
    }

    /**
     * An immutable snapshot of one submission. Its private constructor means only
     * buildSelectionRequest creates instances.
     */
    public static final class SelectionRequest {
        private final String sourceMessageId;
        private final String selectionMode;
        private final List<String> selectedOptionIds;
        private final String clickedButtonId;
        private final String clickedButtonTitle;

        private SelectionRequest(String sourceMessageId, String selectionMode, List<String> selectedOptionIds,
                                 String clickedButtonId, String clickedButtonTitle) {
            this.sourceMessageId = StringUtils.trimToEmpty(sourceMessageId);
            // A blank mode is reported as "multiple".
            this.selectionMode = StringUtils.defaultIfBlank(selectionMode, "multiple");
            // Copying before wrapping means later changes to the model's list never reach a
            // request already sent.
            this.selectedOptionIds = Collections.unmodifiableList(new ArrayList<>(selectedOptionIds));
            this.clickedButtonId = StringUtils.trimToEmpty(clickedButtonId);
            this.clickedButtonTitle = StringUtils.trimToEmpty(clickedButtonTitle);
        }

        public String getSourceMessageId() {
            return sourceMessageId;
        }

        public String getSelectionMode() {
            return selectionMode;
        }

        public List<String> getSelectedOptionIds() {
            return selectedOptionIds;
        }

        public String getClickedButtonId() {
            return clickedButtonId;
        }

        public String getClickedButtonTitle() {
            return clickedButtonTitle;
        }
    }

    /**
     * Either field may be null. Rendering code checks both before use, so a card built without a
     * bubble or handler still works locally.
     */
    private static final class HazardInteractionContext {
        private final MessageBubble bubble;
        private final SelectionSubmitHandler submitHandler;

        private HazardInteractionContext(MessageBubble bubble, SelectionSubmitHandler submitHandler) {
            this.bubble = bubble;
            this.submitHandler = submitHandler;
        }
    }

    /**
     * A mutable holder shared by the parser and all the card's event handlers. The list getters
     * expose the live lists, while the selected ids are wrapped as unmodifiable.
     */
    public static final class HazardModel {
        /**
         * Holds STAGE_OPTIONS or STAGE_REGULATIONS and picks which list is rendered and reported.
         */
        int stage;
        boolean multiple;
        String statusText;
        String prompt;
        String regulationTitle;
        String regulationHint;
        /**
         * Disables option rows. Regulation rows check submitted instead, and both flags are set
         * together on submission.
         */
        boolean optionsLocked;
        boolean submitted;
        String sourceMessageId;
        /**
         * Not final, because submission and the bubble override replace the list wholesale.
         */
        List<String> selectedOptionIds = new ArrayList<>();
        final List<HazardOption> options = new ArrayList<>();
        final List<HazardButton> buttons = new ArrayList<>();
        final List<RegulationItem> regulations = new ArrayList<>();

        public int getStage() {
            return stage;
        }

        public boolean isMultiple() {
            return multiple;
        }

        public String getPrompt() {
            return prompt;
        }

        public String getRegulationTitle() {
            return regulationTitle;
        }

        public boolean isOptionsLocked() {
            return optionsLocked;
        }

        public boolean isSubmitted() {
            return submitted;
        }

        public List<String> getSelectedOptionIds() {
            return Collections.unmodifiableList(selectedOptionIds);
        }

        public List<HazardOption> getOptions() {
            return options;
        }

        public List<HazardButton> getButtons() {
            return buttons;
        }

        public List<RegulationItem> getRegulations() {
            return regulations;
        }
    }

    public static final class HazardOption {
        /**
         * Either the option's 1-based position or the id, key or code from the JSON. Used for
         * selection matching and as the title prefix.
         */
        String id;
        String title;
        String summary;
        boolean selected;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    public static final class HazardButton {
        String id;
        String title;
        String action;
        /**
         * When true, the button gets the primary style. fillModelFromJson ensures at least one
         * button carries it whenever buttons exist.
         */
        boolean sureButton;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getAction() {
            return action;
        }

        public boolean isSureButton() {
            return sureButton;
        }
    }

    public static final class RegulationItem {
        String id;
        String title;
        String summary;
        String fullText;
        /**
         * Only http and https addresses open a web view. Other values fall back to the text
         * dialog.
         */
        String detailUrl;
        String specialMark;
        /**
         * Text shown beside the tag. It is either given directly in the JSON or built from a
         * confidence or score.
         */
        String toplineTitle;
        boolean selected;
        final List<String> actions = new ArrayList<>();

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public String getFullText() {
            return fullText;
        }

        public String getDetailUrl() {
            return detailUrl;
        }

        public String getSpecialMark() {
            return specialMark;
        }

        public String getToplineTitle() {
            return toplineTitle;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Keeps only the digits of the label. For example, "confidence 87%" gives 87, and a label
         * with no digits gives 0.
         */
        public int getConfidence() {
            if (StringUtils.isBlank(toplineTitle)) {
                return 0;
            }
            String digits = toplineTitle.replaceAll("[^0-9]", "");
            return StringUtils.isBlank(digits) ? 0 : Integer.parseInt(digits);
        }
    }
}
