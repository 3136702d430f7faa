/*
 * Handles emoji reactions on chat messages, both over XMPP and in the JavaFX chat view. Incoming
 * stanzas with a reactions element are read either as the typed extension built by the registered
 * provider or as a generic element. Their reaction values are mapped through the fixed option
 * table to local emoji ids, and the sender's set is stored per room and message before open room
 * views are refreshed on the FX thread. Outgoing reactions go the other way: emoji ids become wire
 * values and are wrapped in a new message. For display it builds a per-message summary row of
 * count chips and a picker row for the context menu, both using icons rendered from bundled PDF
 * resources and kept in a shared cache. registerProvider has to run before stanzas are parsed for
 * the typed path to be used; otherwise the generic path handles them.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatRevUserInfor;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.dao.MessageReactionDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ChatManagers;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.RevUser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the constructor is private, so the class is never instantiated; its
 * state lives in the static maps below.
 */
public final class ChatMessageReactionSupport {

    /**
     * The namespace and element name identify the reactions extension when the provider is
     * registered, when it is looked up on a message, and when it is serialized.
     */
    public static final String NAMESPACE = "urn:xmpp:reactions:0";
    public static final String ELEMENT = "reactions";

    /**
     * Key under which buildReactionMenuItem marks its menu item in the item's properties map;
     * isContextMenuTopItem tests for it.
     */
    private static final String CONTEXT_MENU_TOP_PROPERTY = "contextMenuTop";
    private static final Logger logger = LoggerFactory.getLogger(ChatMessageReactionSupport.class);
    /**
     * Separate named logger for the step-by-step receive, store and UI-refresh trace of a
     * reaction.
     */
    private static final Logger reactionTraceLogger = LoggerFactory.getLogger("REACTION_TRACE");
    /**
     * Flips to true on the first registerProvider call, so the provider is added at most once.
     */
    private static final AtomicBoolean PROVIDER_REGISTERED = new AtomicBoolean(false);
    /**
     * Rendered icon per emoji id, filled lazily by loadPdfIcon and shared by every summary and
     * picker.
     */
    private static final Map<String, Image> PDF_ICON_CACHE = new HashMap<>();
    /**
     * Fixed reaction table, whose order is the order of the picker buttons. Each entry pairs a
     * local emoji id with the value sent on the wire, a fallback emoji character, an i18n key and
     * a fallback label.
     */
    private static final List<ReactionOption> OPTIONS = List.of(
        new ReactionOption("Chat_01_001", "!:smile", "🙂", "message.reaction.smile", "微笑"),
        new ReactionOption("Chat_01_002", "!:love", "🥰", "message.reaction.love", "喜歡"),
        new ReactionOption("Chat_01_003", "!:good", "👍", "message.reaction.good", "讚"),
        new ReactionOption("Chat_01_004", "!:clamp", "👏", "message.reaction.clap", "鼓掌"),
        new ReactionOption("Chat_01_005", "!:strenght", "💪", "message.reaction.strength", "加油"),
        new ReactionOption("Chat_01_006", "!:perfect", "💯", "message.reaction.perfect", "完美")
    );
    /**
     * Lookup by local emoji id, used for rendering and for outgoing mapping.
     */
    private static final Map<String, ReactionOption> BY_EMOJI_ID = new LinkedHashMap<>();
    /**
     * Lookup by wire value. It is keyed by the normalized form, so incoming values match
     * regardless of case or surrounding whitespace.
     */
    private static final Map<String, ReactionOption> BY_REACTION_VALUE = new LinkedHashMap<>();

    static {
        // Static initializers run in textual order, so OPTIONS and both maps already exist here.
        // If two options share an emoji id or a normalized value, only the last one stays in the
        // map.
        for (ReactionOption option : OPTIONS) {
            BY_EMOJI_ID.put(option.emojiId(), option);
            BY_REACTION_VALUE.put(normalizeReactionToken(option.reactionValue()), option);
        }
    }

    private ChatMessageReactionSupport() {
    }

    /**
     * May be called repeatedly: compareAndSet lets only the first caller, on any thread, add the
     * provider to Smack's global ProviderManager.
     */
    public static void registerProvider() {
        if (PROVIDER_REGISTERED.compareAndSet(false, true)) {
            ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new ReactionsMessageExtensionProvider());
            logger.info("[BelieveTrace][MessageReaction] provider registered namespace={}", NAMESPACE);
        }
    }

    /**
     * True for either form that getReactionExtension accepts. Unlike handleIncomingReaction, it
     * does not check that the target message id is present.
     */
    public static boolean hasReactionExtension(final Message message) {
        return getReactionExtension(message) != null;
    }

    /**
     * Returns false only when the message has no reactions extension or its target id is blank.
     * Once a reaction is recognized it returns true even if the sender or room cannot be resolved
     * or saving fails, so the stanza counts as handled in each of those cases.
     */
    public static boolean handleIncomingReaction(final Message message) {
        ReactionPayload payload = getReactionExtension(message);
        if (payload == null || StringUtils.isBlank(payload.msgId())) {
            return false;
        }

        // The sender is resolved before the room because the room rule for a self-sent reaction
        // depends on who sent it.
        String senderJid = resolveReactionSenderJid(message);
        String selfJid = canonicalSelfJid();
        if (StringUtils.isBlank(senderJid)) {
            logger.warn("[BelieveTrace][MessageReaction] ignored missing sender stanzaId={} targetMsgId={}",
                message == null ? null : message.getStanzaId(), payload.msgId());
            return true;
        }

        String roomId = resolveReactionRoomId(message, senderJid, payload.msgId());
        if (StringUtils.isBlank(roomId)) {
            logger.warn("[BelieveTrace][MessageReaction] ignored missing room stanzaId={} targetMsgId={} sender={}",
                message == null ? null : message.getStanzaId(), payload.msgId(), senderJid);
            return true;
        }

        reactionTraceLogger.info(
            "[Receive] incoming stanzaId={} targetMsgId={} sender={} selfSender={} roomId={} values={}",
            message == null ? null : message.getStanzaId(),
            payload.msgId(),
            senderJid,
            StringUtils.equalsIgnoreCase(senderJid, selfJid),
            roomId,
            payload.reactionValues());

        try {
            // Maps wire values to emoji ids, dropping unknown values and duplicates. Example: "
            // !:GOOD" and "!:good" both normalize to "!:good", map to Chat_01_003 and leave one
            // id. An unknown value maps to "" and is filtered out, so the stored list can be
            // empty.
            List<String> emojiIds = payload.reactionValues().stream()
                .map(ChatMessageReactionSupport::emojiIdByReactionValue)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .toList();
            reactionTraceLogger.info(
                "[Receive] mapped stanzaId={} targetMsgId={} mappedEmojiIds={} mappedCount={} rawCount={}",
                message == null ? null : message.getStanzaId(),
                payload.msgId(),
                emojiIds,
                emojiIds.size(),
                payload.reactionValues() == null ? 0 : payload.reactionValues().size());
            // The whole mapped list is handed over for this sender, room and message, including an
            // empty list when nothing mapped.
            MessageReactionDAO.replaceUserReactions(roomId, payload.msgId(), senderJid, emojiIds);
            reactionTraceLogger.info("[Store] incoming saved roomId={} targetMsgId={} sender={} count={}",
                roomId,
                payload.msgId(),
                senderJid,
                emojiIds.size());
            // The refresh is queued only after a successful save; if saving fails it is skipped
            // and the failure is logged below.
            refreshOpenedRoom(roomId, payload.msgId());
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][MessageReaction] incoming save failed roomId={} targetMsgId={} sender={}",
                roomId, payload.msgId(), senderJid, ex);
        }
        return true;
    }

    /**
     * Builds a message with a fresh random stanza id and the reactions extension; no recipient or
     * type is set here. Values pass through as given, so callers normally convert emoji ids with
     * toReactionValues first.
     */
    public static Message createReactionMessage(final String targetMsgId, final List<String> reactionValues) {
        Message message = new Message();
        message.setStanzaId(UUID.randomUUID().toString());
        message.addExtension(new ReactionsMessageExtension(targetMsgId, reactionValues));
        return message;
    }

    /**
     * Null or empty input gives an empty immutable list. Unknown ids become "" and are removed,
     * and repeated ids collapse to one value in first-seen order.
     */
    public static List<String> toReactionValues(final List<String> emojiIds) {
        if (emojiIds == null || emojiIds.isEmpty()) {
            return List.of();
        }
        return emojiIds.stream()
            .map(ChatMessageReactionSupport::reactionValueByEmojiId)
            .filter(StringUtils::isNotBlank)
            .distinct()
            .toList();
    }

    /**
     * Returns "" rather than null for an unknown or null id, which the blank filters in callers
     * rely on.
     */
    public static String reactionValueByEmojiId(final String emojiId) {
        ReactionOption option = BY_EMOJI_ID.get(emojiId);
        return option == null ? "" : option.reactionValue();
    }

    /**
     * Normalizes first so the lookup matches the keys built in the static block; unknown values
     * give "".
     */
    public static String emojiIdByReactionValue(final String reactionValue) {
        String normalizedValue = normalizeReactionToken(reactionValue);
        ReactionOption option = BY_REACTION_VALUE.get(normalizedValue);
        return option == null ? "" : option.emojiId();
    }

    /**
     * Null becomes "", then surrounding whitespace is trimmed and letters are lowercased with
     * Locale.ROOT, so the result does not depend on the default locale.
     */
    private static String normalizeReactionToken(final String value) {
        return StringUtils.defaultString(value).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds the reaction row shown under a message. It returns null when the item, room or
     * message id is blank, when no reactions are stored, or when building fails. Chips show an
     * icon and a count and are marked selected when the current user has that reaction; the
     * callbacks decide what toggling, opening the picker or opening the status view does.
     */
    public static Node buildReactionSummary(
        final MessageBubble item,
        final String roomId,
        final boolean darkMode,
        final Consumer<ReactionOption> onToggle,
        final Consumer<Node> onOpenPicker,
        final Consumer<ReactionStatusRequest> onOpenStatus
    ) {
        if (item == null || StringUtils.isAnyBlank(roomId, item.getMsgId())) {
            return null;
        }
        try {
            List<MessageReactionDAO.ReactionGroup> groups = MessageReactionDAO.findGroupedByMessage(roomId, item.getMsgId());
            if (groups.isEmpty()) {
                return null;
            }

            String selfJid = canonicalSelfJid();
            // The user's own emoji ids mark the matching chips as selected.
            List<String> selfEmojiIds = MessageReactionDAO.findEmojiIdsByUser(roomId, item.getMsgId(), selfJid);
            HBox summary = new HBox(4);
            // The row's alignment follows the side of the bubble.
            summary.setAlignment(item.isSelf() ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
            summary.getStyleClass().add("message-reaction-summary");

            // Only the first two groups get their own chip; the rest collapse into the "…" button.
            int visible = Math.min(2, groups.size());
            for (int i = 0; i < visible; i++) {
                MessageReactionDAO.ReactionGroup group = groups.get(i);
                // Groups whose emoji id is not in the option table are skipped without a chip, but
                // they still count toward the two visible slots.
                ReactionOption option = BY_EMOJI_ID.get(group.emojiId());
                if (option == null) {
                    continue;
                }
                Button chip = createSummaryButton(option, group.count(), selfEmojiIds.contains(option.emojiId()), darkMode);
                // A primary click toggles this reaction through the caller, and consuming the
                // event stops any further dispatch of it.
                chip.setOnAction(event -> {
                    if (onToggle != null) {
                        onToggle.accept(option);
                    }
                    event.consume();
                });
                // A context-menu request on a chip asks for the status view filtered to this
                // emoji, anchored at the chip.
                chip.setOnContextMenuRequested(event -> {
                    if (onOpenStatus != null) {
                        onOpenStatus.accept(new ReactionStatusRequest(option.emojiId(), chip));
                    }
                    event.consume();
                });
                summary.getChildren().add(chip);
            }

            // Example: three groups give two chips plus the "…" button, whose tooltip lists all
            // three groups, the visible ones included.
            if (groups.size() > visible) {
                Button more = createSmallSummaryButton("…", darkMode);
                more.setTooltip(new Tooltip(buildReactionTooltip(groups)));
                more.setOnAction(event -> {
                    if (onOpenStatus != null) {
                        // A null emoji id in the request is how the status view is asked for every
                        // reaction rather than one.
                        onOpenStatus.accept(new ReactionStatusRequest(null, more));
                    }
                    event.consume();
                });
                summary.getChildren().add(more);
            }

            // The add button is always appended, so a non-null summary ends with it; it passes
            // itself as the anchor for the picker.
            Button addButton = createSmallSummaryButton("+", darkMode);
            addButton.getStyleClass().add("message-reaction-add-button");
            addButton.setTooltip(new Tooltip(localized("message.reaction.add", "新增按讚")));
            addButton.setOnAction(event -> {
                if (onOpenPicker != null) {
                    onOpenPicker.accept(addButton);
                }
                event.consume();
            });
            summary.getChildren().add(addButton);
            return summary;
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][MessageReaction] build summary failed msgId={}", item.getMsgId(), ex);
            return null;
        }
    }

    /**
     * Returns a context-menu item holding the picker row. hideOnClick is false, so clicks inside
     * the row do not close the menu by themselves; the picker buttons close it after calling
     * onSelect.
     */
    public static CustomMenuItem buildReactionMenuItem(
        final MessageBubble item,
        final String roomId,
        final boolean darkMode,
        final Consumer<ReactionOption> onSelect
    ) {
        HBox picker = new HBox(6);
        picker.setAlignment(Pos.CENTER);
        picker.setPadding(new Insets(4, 6, 4, 6));
        picker.getStyleClass().add("message-reaction-picker");

        CustomMenuItem menuItem = new CustomMenuItem(picker, false);
        // Marks this item so isContextMenuTopItem can find it among the menu's items.
        menuItem.getProperties().put(CONTEXT_MENU_TOP_PROPERTY, Boolean.TRUE);
        // The picker buttons are built each time the popup shows and dropped when it hides.
        menuItem.parentPopupProperty().addListener((obs, oldValue, newValue) -> {
            // The listener also fires when the item is removed from a popup, with a null new
            // value, which is ignored.
            if (newValue == null) {
                return;
            }
            // setOnShowing and setOnHidden replace any handlers already set on the popup. Because
            // the user's state is read on each showing, the selected buttons reflect reactions
            // made since the menu was built.
            newValue.setOnShowing(event -> populateReactionPicker(menuItem, picker, item, roomId, darkMode, onSelect));
            newValue.setOnHidden(event -> picker.getChildren().clear());
        });
        return menuItem;
    }

    /**
     * True only for items tagged by buildReactionMenuItem; a null item or one without the property
     * gives false.
     */
    public static boolean isContextMenuTopItem(final MenuItem item) {
        return item != null && Boolean.TRUE.equals(item.getProperties().get(CONTEXT_MENU_TOP_PROPERTY));
    }

    /**
     * Returns null for an unknown id, which buildReactionIconNode turns into an empty fallback
     * label.
     */
    public static ReactionOption findOptionByEmojiId(final String emojiId) {
        return BY_EMOJI_ID.get(emojiId);
    }

    public static Node buildReactionIconNode(final String emojiId, final double size) {
        return createPdfIconNode(findOptionByEmojiId(emojiId), size);
    }

    /**
     * Chip for one reaction group: the graphic carries the icon and count, the text stays empty,
     * and the "selected" style class marks the user's own reaction.
     */
    private static Button createSummaryButton(
        final ReactionOption option,
        final int count,
        final boolean selected,
        final boolean darkMode
    ) {
        Button button = createSmallSummaryButton("", darkMode);
        if (selected) {
            button.getStyleClass().add("selected");
        }
        button.setGraphic(createSummaryGraphic(option, count));
        button.setTooltip(new Tooltip(localized(option.labelKey(), option.labelFallback())));
        return button;
    }

    /**
     * Shared base for the chips and the "…" and "+" buttons. Taking it out of focus traversal
     * keeps it out of keyboard tab order.
     */
    private static Button createSmallSummaryButton(final String text, final boolean darkMode) {
        Button button = new Button(text);
        button.setFocusTraversable(false);
        button.setCursor(Cursor.HAND);
        button.getStyleClass().add("message-reaction-chip");
        return button;
    }

    /**
     * Picker button: besides the "selected" class, the inline style sets background and border per
     * state and theme. Inline styles take precedence over stylesheet rules for the same
     * properties, so the tint and the 50 by 46 pixel minimum size apply whatever the CSS says.
     */
    private static Button createPickerButton(
        final ReactionOption option,
        final boolean selected,
        final boolean darkMode
    ) {
        Button button = new Button();
        button.setFocusTraversable(false);
        button.setCursor(Cursor.HAND);
        button.setTooltip(new Tooltip(localized(option.labelKey(), option.labelFallback())));
        button.getStyleClass().add("message-reaction-picker-button");
        button.setGraphic(createPickerGraphic(option));
        if (selected) {
            button.getStyleClass().add("selected");
        }
        // Unselected buttons get a transparent background and border; selected ones get a
        // translucent tint, stronger in dark mode.
        String background = selected
            ? (darkMode ? "rgba(88,116,255,0.26)" : "rgba(76,100,255,0.16)")
            : "transparent";
        String border = selected
            ? (darkMode ? "rgba(142,164,255,0.55)" : "rgba(76,100,255,0.38)")
            : "transparent";
        button.setStyle("-fx-background-color: " + background + ";"
            + "-fx-background-radius: 10;"
            + "-fx-border-color: " + border + ";"
            + "-fx-border-radius: 10;"
            + "-fx-border-width: 1;"
            + "-fx-padding: 4 6 4 6;"
            + "-fx-min-width: 50px;"
            + "-fx-min-height: 46px;");
        return button;
    }

    /**
     * Shows the icon at 19 pixels followed by the count label; for example, a group of 3 shows the
     * icon and "3".
     */
    private static Node createSummaryGraphic(final ReactionOption option, final int count) {
        HBox box = new HBox(4);
        box.setAlignment(Pos.CENTER);
        Node iconNode = createPdfIconNode(option, 19);
        Label countLabel = new Label(String.valueOf(count));
        countLabel.getStyleClass().add("message-reaction-chip-count");
        box.getChildren().addAll(iconNode, countLabel);
        return box;
    }

    /**
     * Picker icons are drawn larger, at 30 pixels.
     */
    private static Node createPickerGraphic(final ReactionOption option) {
        return createPdfIconNode(option, 30);
    }

    /**
     * When no icon image is available, it falls back to a label with the option's emoji character,
     * or an empty label for a null option; the fallback ignores size and uses a fixed 13px font.
     * The image view scales to fit a size-by-size box while keeping its aspect ratio.
     */
    private static Node createPdfIconNode(final ReactionOption option, final double size) {
        Image image = loadPdfIcon(option);
        if (image == null) {
            Label fallback = new Label(option == null ? "" : option.emoji());
            fallback.setStyle("-fx-font-size: 13px;");
            return fallback;
        }
        ImageView imageView = new ImageView(image);
        imageView.setFitWidth(size);
        imageView.setFitHeight(size);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        return imageView;
    }

    /**
     * Icons are cached by emoji id and loaded from a resource named after it; for example,
     * Chat_01_003 reads /reactions/icons/Chat_01_003.pdf. HashMap.computeIfAbsent stores nothing
     * when the function returns null, so a missing or unrenderable icon is tried again on every
     * call.
     */
    private static Image loadPdfIcon(final ReactionOption option) {
        if (option == null || StringUtils.isBlank(option.emojiId())) {
            return null;
        }
        return PDF_ICON_CACHE.computeIfAbsent(
            option.emojiId(),
            key -> renderPdfResource("/reactions/icons/" + key + ".pdf"));
    }

    /**
     * Fills the picker with one button per option, in table order. It returns at once if the row
     * is already filled, so a second showing before the hidden handler clears the row adds no
     * duplicates.
     */
    private static void populateReactionPicker(
        final CustomMenuItem menuItem,
        final HBox picker,
        final MessageBubble item,
        final String roomId,
        final boolean darkMode,
        final Consumer<ReactionOption> onSelect
    ) {
        if (picker == null || !picker.getChildren().isEmpty()) {
            return;
        }
        // Starts empty, so a blank message id or a failed lookup still builds the picker, just
        // with nothing selected.
        List<String> selfEmojiIds = List.of();
        try {
            if (item != null && StringUtils.isNotBlank(item.getMsgId())) {
                selfEmojiIds = MessageReactionDAO.findEmojiIdsByUser(
                    roomId,
                    item.getMsgId(),
                    canonicalSelfJid());
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][MessageReaction] load self state failed msgId={}",
                item == null ? null : item.getMsgId(), ex);
        }

        for (ReactionOption option : OPTIONS) {
            Button button = createPickerButton(option, selfEmojiIds.contains(option.emojiId()), darkMode);
            // After passing the choice to the caller, the button hides the parent popup, since the
            // menu item itself does not hide on click.
            button.setOnAction(event -> {
                if (onSelect != null) {
                    onSelect.accept(option);
                }
                if (menuItem.getParentPopup() != null) {
                    menuItem.getParentPopup().hide();
                }
                event.consume();
            });
            picker.getChildren().add(button);
        }
    }

    /**
     * Reads the whole resource, loads it with PDFBox, renders the first page at 150 DPI with alpha
     * and converts it to a JavaFX image. It returns null for a missing resource, a document with
     * no pages, or any error, which is logged; try-with-resources closes both the stream and the
     * document.
     */
    private static Image renderPdfResource(final String path) {
        try (var inputStream = ChatMessageReactionSupport.class.getResourceAsStream(path)) {
            if (inputStream == null) {
                return null;
            }
            byte[] bytes = inputStream.readAllBytes();
            try (PDDocument document = Loader.loadPDF(bytes)) {
                if (document.getNumberOfPages() <= 0) {
                    return null;
                }
                PDFRenderer renderer = new PDFRenderer(document);
                BufferedImage buffered = renderer.renderImageWithDPI(0, 150, ImageType.ARGB);
                return buffered == null ? null : SwingFXUtils.toFXImage(buffered, null);
            }
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][MessageReaction] render pdf resource failed path={}", path, ex);
            return null;
        }
    }

    /**
     * Joins known groups as emoji and count separated by two spaces, e.g. "👍 3  🥰 1". Unknown ids
     * are skipped, and a list with no known groups gives "".
     */
    private static String buildReactionTooltip(final List<MessageReactionDAO.ReactionGroup> groups) {
        List<String> parts = new ArrayList<>();
        for (MessageReactionDAO.ReactionGroup group : groups) {
            ReactionOption option = BY_EMOJI_ID.get(group.emojiId());
            if (option == null) {
                continue;
            }
            parts.add(option.emoji() + " " + group.count());
        }
        return String.join("  ", parts);
    }

    /**
     * Falls back to the given text when the i18n lookup returns blank or throws.
     */
    private static String localized(final String key, final String fallback) {
        try {
            String value = BelieveManager.getI18nUtil().get(key, fallback);
            return StringUtils.defaultIfBlank(value, fallback);
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Accepts two forms: the typed extension produced by the registered provider, and Smack's
     * generic StandardExtensionElement, which is what an extension without a provider is parsed
     * into. The generic path reads the id attribute and the text of each reaction child, dropping
     * blanks as the provider does. Its id may be null, where the typed form gives "".
     */
    private static ReactionPayload getReactionExtension(final Message message) {
        if (message == null) {
            return null;
        }
        ExtensionElement extension = message.getExtension(ELEMENT, NAMESPACE);
        if (extension instanceof ReactionsMessageExtension reactions) {
            return new ReactionPayload(reactions.msgId(), reactions.reactionValues());
        }
        if (extension instanceof StandardExtensionElement standard) {
            List<String> values = standard.getElements("reaction").stream()
                .map(StandardExtensionElement::getText)
                .filter(StringUtils::isNotBlank)
                .toList();
            return new ReactionPayload(standard.getAttributeValue("id"), values);
        }
        return null;
    }

    /** The user's own bare JID in the canonical form reactions are stored under. */
    private static String canonicalSelfJid() {
        return com.zentaria.f914.util.MessageOwnershipResolver.canonicalizeParticipantJid(
            BelieveManager.getSessionManager().getStrUserBareJid());
    }

    /**
     * Tries three sources in order and returns the first non-blank one, canonicalized: the delay
     * sender, the sender from ChatRevUserInfor, then the bare form of the stanza's from address.
     * Returns "" when none apply.
     */
    private static String resolveReactionSenderJid(final Message message) {
        String delayedSender = resolveDelayFromJid(message);
        if (StringUtils.isNotBlank(delayedSender)) {
            return delayedSender;
        }
        try {
            // A failure here is only logged, so the bare from address is still tried.
            RevUser revUser = ChatRevUserInfor.getRevUserInfor(message, true);
            if (revUser != null && StringUtils.isNotBlank(revUser.getFromJid())) {
                return com.zentaria.f914.util.MessageOwnershipResolver.canonicalizeParticipantJid(revUser.getFromJid());
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][MessageReaction] resolve sender via revUser failed", ex);
        }
        if (message != null && message.getFrom() != null) {
            return com.zentaria.f914.util.MessageOwnershipResolver.canonicalizeParticipantJid(
                message.getFrom().asBareJid().asUnescapedString());
        }
        return "";
    }

    private static String resolveDelayFromJid(final Message message) {
        if (message == null) {
            return "";
        }
        // The delay 'from' only names the sender when the stanza was relayed by the server itself;
        // stanzas from an account are identified by their stanza 'from'.
        if (message.getFrom() != null && message.getFrom().hasLocalpart()) {
            return "";
        }
        try {
            // The urn:xmpp:delay element is preferred over the legacy jabber:x:delay one. An
            // element of another type fails the cast and lands in the catch, giving "".
            DelayInformation delayUrn = (DelayInformation) message.getExtension("urn:xmpp:delay");
            DelayInformation delayX = (DelayInformation) message.getExtension("jabber:x:delay");
            DelayInformation delay = delayUrn != null ? delayUrn : delayX;
            if (delay == null || StringUtils.isBlank(delay.getFrom())) {
                return "";
            }
            // The delay's from address is reduced to its bare form before canonicalizing.
            return com.zentaria.f914.util.MessageOwnershipResolver.canonicalizeParticipantJid(
                JidCreate.bareFrom(delay.getFrom()).asUnescapedString());
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][MessageReaction] resolve sender via delay failed stanzaId={}",
                message.getStanzaId(), ex);
            return "";
        }
    }

    /**
     * A groupchat stanza belongs to its bare from address. A reaction from the user themselves
     * belongs to the stored target message's room, or else to the bare to address. Anything else
     * uses the bare from address. Returns "" for a null message, no usable address, or an error.
     */
    private static String resolveReactionRoomId(final Message message, final String senderJid, final String targetMsgId) {
        if (message == null) {
            return "";
        }
        try {
            if (message.getType() == Message.Type.groupchat && message.getFrom() != null) {
                return com.zentaria.f914.util.MessageOwnershipResolver.canonicalizeRoomId(
                    message.getFrom().asBareJid().asUnescapedString());
            }
            String selfJid = canonicalSelfJid();
            // A reaction sent by this user (e.g. echoed from another device) belongs to the target message's room.
            if (StringUtils.equalsIgnoreCase(senderJid, selfJid)) {
                if (StringUtils.isNotBlank(targetMsgId)) {
                    String roomIdByMsg = resolveRoomIdByMsgId(targetMsgId);
                    if (StringUtils.isNotBlank(roomIdByMsg)) {
                        reactionTraceLogger.info(
                            "[Receive] room-resolve selfSender source=msgId targetMsgId={} roomId={}",
                            targetMsgId,
                            roomIdByMsg);
                        return roomIdByMsg;
                    }
                }
                if (message.getTo() != null) {
                    String roomIdByTo = com.zentaria.f914.util.MessageOwnershipResolver.canonicalizeRoomId(
                        message.getTo().asBareJid().asUnescapedString());
                    reactionTraceLogger.info(
                        "[Receive] room-resolve selfSender source=to targetMsgId={} roomId={}",
                        targetMsgId,
                        roomIdByTo);
                    return roomIdByTo;
                }
            }
            // Reached for other senders, and for self-sent reactions whose target is unknown and
            // that have no to address.
            if (message.getFrom() == null) {
                return "";
            }
            return com.zentaria.f914.util.MessageOwnershipResolver.canonicalizeRoomId(
                message.getFrom().asBareJid().asUnescapedString());
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][MessageReaction] resolve room failed", ex);
            return "";
        }
    }

    /**
     * Looks up the stored target message and canonicalizes its room id; an unknown id or an error
     * gives "".
     */
    private static String resolveRoomIdByMsgId(final String targetMsgId) {
        try {
            MessageBelieveModel message = MessageBelieveDAO.findByMsgId(targetMsgId);
            if (message == null) {
                return "";
            }
            return com.zentaria.f914.util.MessageOwnershipResolver.canonicalizeRoomId(message.getRoomId());
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][MessageReaction] resolve room by msgId failed targetMsgId={}", targetMsgId, ex);
            return "";
        }
    }

    /**
     * Runs on the JavaFX application thread because it touches open room views; any exception
     * there is logged at debug and dropped.
     */
    private static void refreshOpenedRoom(final String roomId, final String msgId) {
        Platform.runLater(() -> {
            try {
                ChatManagers chatManagers = BelieveManager.getChatManager();
                if (chatManagers == null) {
                    return;
                }
                String normalizedRoomId = com.zentaria.f914.util.MessageOwnershipResolver.canonicalizeRoomId(roomId);
                reactionTraceLogger.info(
                    "[UI] refresh dispatch roomId={} normalizedRoomId={} msgId={} currentRoomId={} openRooms={}",
                    roomId,
                    normalizedRoomId,
                    msgId,
                    chatManagers.getCurrentRoomId(),
                    chatManagers.getChatRooms().size());
                // Finds the room by the id as given, then by its canonical form, then by scanning
                // open rooms whose canonicalized key matches case-insensitively. Each later step
                // runs only if the earlier one did not yield a ChatRoomController.
                ChatRoomHandler handler = chatManagers.getChatRoom(roomId);
                if (!(handler instanceof ChatRoomController) && StringUtils.isNotBlank(normalizedRoomId)) {
                    handler = chatManagers.getChatRoom(normalizedRoomId);
                }
                if (!(handler instanceof ChatRoomController) && StringUtils.isNotBlank(normalizedRoomId)) {
                    for (var entry : chatManagers.getChatRooms().entrySet()) {
                        if (StringUtils.equalsIgnoreCase(
                            com.zentaria.f914.util.MessageOwnershipResolver.canonicalizeRoomId(entry.getKey()),
                            normalizedRoomId)) {
                            handler = entry.getValue();
                            break;
                        }
                    }
                }
                if (handler instanceof ChatRoomController controller) {
                    logger.debug("[BelieveTrace][MessageReaction] refreshing open room roomId={} normalizedRoomId={} msgId={}",
                        roomId, normalizedRoomId, msgId);
                    controller.refreshMessageReactions(msgId);
                } else {
                    logger.debug("[BelieveTrace][MessageReaction] no open room handler for refresh roomId={} normalizedRoomId={} msgId={}",
                        roomId, normalizedRoomId, msgId);
                }
                // Every other open ChatRoomController is also refreshed for the same message id,
                // so the room holding the message updates even if the lookup above missed it. The
                // identity check keeps the matched controller from being refreshed twice.
                for (var entry : chatManagers.getChatRooms().entrySet()) {
                    if (entry.getValue() instanceof ChatRoomController controller && entry.getValue() != handler) {
                        controller.refreshMessageReactions(msgId);
                    }
                }
            } catch (Exception ex) {
                logger.debug("[BelieveTrace][MessageReaction] refresh open room failed roomId={} msgId={}",
                    roomId, msgId, ex);
            }
        });
    }

    /**
     * One row of the option table: emoji id, wire value, fallback emoji character, i18n key and
     * fallback label.
     */
    public record ReactionOption(String emojiId, String reactionValue, String emoji, String labelKey, String labelFallback) {
    }

    /**
     * Request for the status view: the emoji to show, or null for all, and the node to anchor the
     * view to.
     */
    public record ReactionStatusRequest(String emojiId, Node anchor) {
    }

    /**
     * Common shape of both extension forms after getReactionExtension reads them.
     */
    private record ReactionPayload(String msgId, List<String> reactionValues) {
    }

    /**
     * Typed form of the reactions element, used when sending and produced by the provider when
     * receiving.
     */
    public static final class ReactionsMessageExtension implements ExtensionElement {

        private final String msgId;
        private final List<String> reactionValues;

        /**
         * A null id becomes "" and a null value list becomes an empty list. Otherwise the values
         * are copied into an immutable list, and List.copyOf rejects null elements.
         */
        public ReactionsMessageExtension(final String msgId, final List<String> reactionValues) {
            this.msgId = StringUtils.defaultString(msgId);
            this.reactionValues = reactionValues == null ? List.of() : List.copyOf(reactionValues);
        }

        public String msgId() {
            return msgId;
        }

        public List<String> reactionValues() {
            return reactionValues;
        }

        @Override
        public String getElementName() {
            return ELEMENT;
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }

        @Override
        public XmlStringBuilder toXML(final XmlEnvironment xmlEnvironment) {
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.attribute("id", msgId);
            xml.rightAngleBracket();
            for (String reactionValue : reactionValues) {
                xml.element("reaction", reactionValue);
            }
            xml.closeElement(this);
            return xml;
        }
    }

    /**
     * Parses the reactions element into the typed extension once registerProvider has added it.
     */
    public static final class ReactionsMessageExtensionProvider extends ExtensionElementProvider<ReactionsMessageExtension> {

        @Override
        public ReactionsMessageExtension parse(
            final org.jivesoftware.smack.xml.XmlPullParser parser,
            final int initialDepth,
            final org.jivesoftware.smack.packet.XmlEnvironment xmlEnvironment
        ) throws org.jivesoftware.smack.xml.XmlPullParserException, IOException {
            // The id is read while the parser is still on the start tag, before any next call
            // moves it.
            String msgId = parser.getAttributeValue("", "id");
            List<String> reactionValues = new ArrayList<>();
            boolean done = false;
            while (!done) {
                var eventType = parser.next();
                // nextText reads a reaction's text and moves to its end tag; blank values are
                // skipped and other children are ignored.
                if (eventType == XmlPullParser.Event.START_ELEMENT && "reaction".equals(parser.getName())) {
                    String value = parser.nextText();
                    if (StringUtils.isNotBlank(value)) {
                        reactionValues.add(value);
                    }
                } else if (eventType == XmlPullParser.Event.END_ELEMENT
                    && ELEMENT.equals(parser.getName())
                    && parser.getDepth() == initialDepth) {
                    done = true;
                }
            }
            return new ReactionsMessageExtension(msgId, reactionValues);
        }
    }
}
