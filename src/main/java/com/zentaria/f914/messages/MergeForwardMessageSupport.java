/*
 * Builds, parses and shows merged-forward chat records. buildMergeForwardXml turns a batch of chat
 * bubbles into one XML envelope holding a JSON-escaped payload, filling each entry from the stored
 * message, its sender and content of the matching type. parseBody reverses this and accepts raw,
 * entity-encoded, CDATA-wrapped or backslash-escaped JSON, using extractJsonContent and
 * normalizeJsonPayload. buildBubble draws the compact card and openDetailWindow draws one row per
 * item, recursing for nested records. Open detail windows sit in a shared set and are all closed
 * when a root window gains focus, unless a click inside a detail has armed a one-shot skip.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChannelAdvertisementContent;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.AttachmentDownloadHelper;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.FileAddWatermark;
import com.zentaria.f914.util.HtmlUtils;
import com.zentaria.f914.util.MediaPreviewSourceResolver;
import com.zentaria.f914.util.SQLiteHelper;
import com.zentaria.f914.util.XMLUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only helper; the private constructor prevents instances, and all shared state lives in
 * the static fields below, so every caller shares the same open-window set and focus listeners.
 */
public final class MergeForwardMessageSupport {
    /**
     * Written inside the TYPE tag of every envelope built here, and searched for by
     * isMergeForwardBody; nested cards also pass it as their bubble message type, so changing it
     * changes both writing and detection.
     */
    public static final String MSG_TYPE = "mergeforward";
    private static final Logger logger = LoggerFactory.getLogger(MergeForwardMessageSupport.class);
    private static final Gson GSON = new Gson();
    /**
     * Case-insensitive, shortest-match fallback that extractOuterPayload uses only when the
     * exact-case index search fails; being lazy, it stops at the first closing tag it meets.
     */
    private static final Pattern CONTENT_PATTERN = Pattern.compile("<CONTENT>([\\s\\S]*?)</CONTENT>", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATA_PATTERN = Pattern.compile("<DATA>([\\s\\S]*?)</DATA>", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the inner text of the first CDATA section found; extractJsonContent uses it when
     * the CONTENT text is not one CDATA block from start to end.
     */
    private static final Pattern CDATA_PATTERN = Pattern.compile("<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>");
    /**
     * Used by normalizeMergePayload to pull the inner text of a stanza body element, allowing
     * attributes on the opening tag.
     */
    private static final Pattern BODY_PATTERN = Pattern.compile("<body[^>]*>([\\s\\S]*?)</body>", Pattern.CASE_INSENSITIVE);
    /**
     * Writes times as zero-padded fields down to milliseconds, so for values in this format string
     * order matches time order; parseBody sorts on that basis and findNearestAdvertisementFromDb
     * parses them back.
     */
    private static final SimpleDateFormat MERGE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.US);
    /**
     * One-shot flag rather than a counter: suppressBlurClose sets it to 1 and the root-window
     * focus listener resets it to 0, so one armed action spares the detail windows from exactly
     * one focus-gain close.
     */
    private static final AtomicInteger PENDING_INTERNAL_BLUR_SKIPS = new AtomicInteger(0);
    /**
     * Insertion-ordered so closeAllDetailWindows can close the newest window first; guarded by
     * synchronizing on the set itself; it also decides whether a new detail's owner is itself a
     * detail, which marks that detail as nested.
     */
    private static final Set<Stage> OPEN_DETAIL_WINDOWS = new LinkedHashSet<>();
    /**
     * Holds one focus listener per root window so registerRootWindowListener never adds a
     * duplicate; as with any WeakHashMap, the window keys are held weakly.
     */
    private static final Map<Window, ChangeListener<Boolean>> ROOT_WINDOW_FOCUS_LISTENERS = new WeakHashMap<>();

    private MergeForwardMessageSupport() {
    }

    /**
     * Normalizes first (sanitize, unwrap and decode a body element), then checks for the TYPE tag
     * either as real markup or still entity-encoded, which catches input encoded twice. The match
     * is case-sensitive and works on the whole text, so an envelope quoted inside ordinary text
     * also counts.
     */
    public static boolean isMergeForwardBody(String body) {
        String normalized = normalizeMergePayload(body);
        return normalized.contains("<TYPE>" + MSG_TYPE + "</TYPE>")
                || normalized.contains("&lt;TYPE&gt;" + MSG_TYPE + "&lt;/TYPE&gt;");
    }

    /**
     * Keeps Members keyed by both user number and bare JID, with AllMsg in bubble order; an empty
     * list gives empty Members and AllMsg. Each bubble costs a database lookup and possibly roster
     * and database queries, so this should not run on large batches in a tight loop.
     */
    public static String buildMergeForwardXml(List<MessageBubble> bubbles) {
        String username = BelieveManager.getSessionManager().getUsername();
        // The same identifier, current username plus a random UUID, is written to both MSGID and
        // SENDID.
        String messageId = username + "_" + UUID.randomUUID();

        JsonObject root = new JsonObject();
        JsonObject members = new JsonObject();
        JsonArray allMsg = new JsonArray();

        // A later bubble from the same sender replaces that sender's Members entry, because Gson's
        // JsonObject.add overwrites an existing key.
        for (MessageBubble bubble : bubbles) {
            MergeSourceMessage source = resolveSourceMessage(bubble);
            registerMember(members, source);

            JsonObject msg = new JsonObject();
            msg.addProperty("CivetNo", source.userNo);
            msg.addProperty("CivetNo_domain", source.jid);
            // These key spellings, including "MsgTIme", must stay exactly as parseBody and the
            // detail code read them; renaming one side silently empties that field.
            msg.addProperty("MsgTIme", source.msgTime);
            msg.addProperty("MsgType", source.msgType);
            msg.add("MsgContent", source.msgContent);
            allMsg.add(msg);
        }

        root.add("Members", members);
        root.add("AllMsg", allMsg);

        // The whole JSON text is backslash-escaped and then escaped for CDATA; parseBody undoes
        // the second step through the CDATA handling and the first through normalizeJsonPayload.
        String contentJson = encodeMergeForwardJsonPayload(root);
        return "<content>"
                + "<TYPE>" + MSG_TYPE + "</TYPE>"
                + "<LEVEL>0</LEVEL>"
                + "<MSGID>" + messageId + "</MSGID>"
                + "<SENDID>" + messageId + "</SENDID>"
                + "<STRING></STRING>"
                + "<CONTENT><![CDATA[" + XMLUtils.escapeForCData(contentJson) + "]]></CONTENT>"
                + "</content>";
    }

    /**
     * Returns null when the body is not a merged record, when no payload is found, or when any
     * step throws (logged as a warning). Items lacking a Members entry fall back to their CivetNo
     * as nickname, and a missing Members or AllMsg is treated as empty rather than as an error.
     */
    public static ParsedMergeForward parseBody(String body) {
        if (!isMergeForwardBody(body)) {
            return null;
        }
        try {
            // Example: CONTENT holding the CDATA text {\"Members\":{},\"AllMsg\":[]} is stripped
            // of its CDATA wrapper; normalizeJsonPayload finds the brace-wrapped text unparseable,
            // sees the escaped quotes and unescapes it into {"Members":{},"AllMsg":[]}, which then
            // parses.
            String json = normalizeJsonPayload(extractJsonContent(body));
            if (StringUtils.isBlank(json)) {
                return null;
            }
            // getAsJsonObject throws when the root is an array or primitive; the catch below turns
            // that into a null result.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonObject members = root.has("Members") && root.get("Members").isJsonObject()
                    ? root.getAsJsonObject("Members")
                    : new JsonObject();
            JsonArray allMsg = root.has("AllMsg") && root.get("AllMsg").isJsonArray()
                    ? root.getAsJsonArray("AllMsg")
                    : new JsonArray();

            List<MergeForwardItem> items = new ArrayList<>();
            Map<String, String> participants = new LinkedHashMap<>();
            for (JsonElement element : allMsg) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject msg = element.getAsJsonObject();
                // The domain JID is preferred and the bare number is the fallback, matching
                // registerMember, which stores members under both keys.
                String senderKey = getAsString(msg, "CivetNo_domain");
                if (StringUtils.isBlank(senderKey)) {
                    senderKey = getAsString(msg, "CivetNo");
                }
                // When the sender has no Members entry, an empty object is used, so NickName and
                // HeadUrl read as empty strings instead of failing.
                JsonObject member = members.has(senderKey) && members.get(senderKey).isJsonObject()
                        ? members.getAsJsonObject(senderKey)
                        : new JsonObject();

                String nickName = getAsString(member, "NickName");
                if (StringUtils.isBlank(nickName)) {
                    nickName = getAsString(msg, "CivetNo");
                }
                // Participants are keyed by the local part before '@', so "1001@host" and "1001"
                // count as one participant for the title.
                String participantKey = normalizeParticipantKey(senderKey, getAsString(msg, "CivetNo"));
                registerParticipant(participants, participantKey, nickName);

                JsonElement msgContent = msg.has("MsgContent") ? msg.get("MsgContent") : null;
                items.add(new MergeForwardItem(
                        nickName,
                        getAsString(msg, "MsgTIme"),
                        normalizeMergeItemType(getAsString(msg, "MsgType"), msgContent),
                        msgContent,
                        senderKey,
                        getAsString(member, "HeadUrl")));
            }
            // Sorts lexically on the time text; blank or missing times sort first, and because
            // List.sort is stable, items with equal times keep their payload order.
            items.sort(Comparator.comparing(item -> StringUtils.defaultString(item.msgTime)));

            String summary = buildSummary(items);
            // The title depends on how many distinct participants were collected, not on how many
            // items there are.
            String title = buildTitle(new ArrayList<>(participants.values()));
            String footer = localized("message.mergeforward.record", "Chat Record");
            return new ParsedMergeForward(title, summary, footer, json, items);
        } catch (Exception ex) {
            logger.warn("parse merge forward body failed", ex);
            return null;
        }
    }

    /**
     * Produces only a bracketed localized label for chat lists, without parsing the payload; a
     * non-merged body gives an empty string.
     */
    public static String buildListPreview(String body) {
        if (!isMergeForwardBody(body)) {
            return "";
        }
        return "[" + localized("message.mergeforward.record", "Chat Record") + "]";
    }

    /**
     * Parses the item's content again on every call; when parsing fails the card still renders,
     * using localized placeholder texts. Text colours depend first on whether the bubble is the
     * user's own, then on dark mode.
     */
    public static StackPane buildBubble(MessageBubble item,
                                        boolean darkMode,
                                        double bubbleWidth,
                                        Runnable onOpen) {
        ParsedMergeForward parsed = parseBody(item.getContent());
        String titleText = parsed == null ? localized("message.mergeforward.record", "Chat Record") : parsed.title;
        String summaryText = parsed == null ? localized("message.mergeforward.empty", "No chat records") : parsed.summary;
        String footerText = parsed == null ? localized("message.mergeforward.record", "Chat Record") : parsed.footer;

        VBox content = new VBox(8);
        // Example: bubbleWidth 320 gives content max 284 and card max 320; bubbleWidth 200 gives
        // content max 220 and card max 240, because the floors win.
        content.setMaxWidth(Math.max(220, bubbleWidth - 36));
        content.setMinWidth(220);
        content.setStyle("-fx-padding: 12 14 12 14;");

        String primaryText = item.isSelf() ? "#ffffff" : (darkMode ? "#f3f4f6" : "#1f2937");
        String secondaryText = item.isSelf() ? "rgba(255,255,255,0.88)" : (darkMode ? "#d1d5db" : "#4b5563");
        String tertiaryText = item.isSelf() ? "rgba(255,255,255,0.80)" : (darkMode ? "#cbd5e1" : "#526070");
        String dividerColor = item.isSelf() ? "rgba(255,255,255,0.36)" : (darkMode ? "rgba(255,255,255,0.16)" : "rgba(0,0,0,0.12)");

        Label title = new Label(titleText);
        title.setWrapText(true);
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: " + primaryText + ";");

        Label summary = new Label(summaryText);
        summary.setWrapText(true);
        summary.setStyle("-fx-font-size: 14px; -fx-text-fill: " + secondaryText + "; -fx-line-spacing: 2px;");

        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: " + dividerColor + ";");

        Label footer = new Label(footerText);
        footer.setStyle("-fx-font-size: 13px; -fx-text-fill: " + tertiaryText + ";");

        content.getChildren().addAll(title, summary, separator, footer);

        StackPane bubble = new StackPane(content);
        bubble.getStyleClass().add("message-bubble");
        bubble.getStyleClass().add("merge-forward-card");
        if (item.isSelf()) {
            bubble.getStyleClass().add("message-bubble-self");
        }
        bubble.setMaxWidth(Math.max(240, bubbleWidth));
        // A primary press is consumed in the capture phase, so children and enclosing handlers
        // such as list selection or drag never receive it; the separate click event below still
        // runs onOpen.
        bubble.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                event.consume();
            }
        });
        bubble.setOnMouseClicked(event -> {
            // onOpen may be null, in which case clicking the card does nothing.
            if (event.getButton() == MouseButton.PRIMARY && onOpen != null) {
                onOpen.run();
            }
        });
        return bubble;
    }

    /**
     * Returns silently when the item is null or its content does not parse. The owner matters: if
     * it is a detail window tracked in the shared set, the new window is treated as nested, gets a
     * back button and refocuses that owner when it hides.
     */
    public static void openDetailWindow(Region anchorRegion,
                                        Window owner,
                                        MessageBubble item,
                                        boolean darkMode) {
        ParsedMergeForward parsed = parseBody(item == null ? null : item.getContent());
        if (parsed == null) {
            return;
        }

        // The anchor's window is preferred over the given owner for the focus listener, so the
        // root chat window, not a nested detail, is what triggers closing.
        Window rootWindow = resolveRootWindow(anchorRegion, owner);
        if (rootWindow != null) {
            registerRootWindowListener(rootWindow);
        }
        Stage dialog = new Stage();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        // Must be evaluated before this dialog is registered, otherwise the check would only ever
        // look at the owner, which is what is wanted; the owner is tracked only if it is itself an
        // open detail.
        boolean isNestedDetail = isNestedMergeDetailOwner(owner);
        // A transparent, undecorated stage has no native title bar, so the header built below
        // supplies the close and back controls, and the scene fill is also set to transparent.
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setTitle(parsed.title);

        VBox list = new VBox(12);
        list.setPadding(new Insets(16));
        list.setFillWidth(true);

        for (MergeForwardItem mergeItem : parsed.items) {
            VBox row = new VBox(6);
            row.setAlignment(Pos.TOP_LEFT);
            row.setPadding(new Insets(10, 12, 10, 12));
            row.setStyle("-fx-background-color: " + (darkMode ? "#242830" : "#ffffff") + ";"
                    + "-fx-background-radius: 10; -fx-border-radius: 10; -fx-border-color: " + (darkMode ? "rgba(255,255,255,0.08)" : "rgba(0,0,0,0.08)") + ";");

            HBox header = new HBox(8);
            header.setAlignment(Pos.CENTER_LEFT);
            // When the nickname is blank, the sender key (domain JID or number) is shown instead.
            Label sender = new Label(StringUtils.defaultIfBlank(mergeItem.nickName, mergeItem.civetNo));
            sender.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: " + (darkMode ? "#f3f4f6" : "#1f2937") + ";");
            Label time = new Label(StringUtils.defaultString(mergeItem.msgTime));
            time.setStyle("-fx-font-size: 12px; -fx-text-fill: " + (darkMode ? "#9ca3af" : "#6b7280") + ";");
            HBox spacer = new HBox();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            header.getChildren().addAll(sender, spacer, time);

            // Passing this dialog as owner lets a nested record opened from this row find it in
            // the tracked set and open as a nested detail.
            row.getChildren().addAll(header, buildDetailContentNode(mergeItem, darkMode, anchorRegion, dialog));
            list.getChildren().add(row);
        }

        ScrollPane scrollPane = new ScrollPane(list);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        Label titleLabel = new Label(parsed.title);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: " + (darkMode ? "#f3f4f6" : "#111827") + ";");
        Button closeButton = new Button("\u00d7");
        closeButton.setFocusTraversable(false);
        closeButton.setOnAction(event -> dialog.close());
        closeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + (darkMode ? "#e5e7eb" : "#374151") + "; -fx-font-size: 22px; -fx-padding: 0 6 0 6;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header;
        if (isNestedDetail) {
            Button backButton = new Button("\u2190");
            backButton.setFocusTraversable(false);
            backButton.setOnAction(event -> dialog.close());
            backButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + (darkMode ? "#e5e7eb" : "#374151") + "; -fx-font-size: 20px; -fx-padding: 0 6 0 6;");
            header = new HBox(12, backButton, titleLabel, spacer, closeButton);
        } else {
            header = new HBox(12, titleLabel, spacer, closeButton);
        }
        header.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(12, header, scrollPane);
        content.setPadding(new Insets(16));
        content.setStyle("-fx-background-color: " + (darkMode ? "#1e2128" : "#f5f6fb") + ";"
                + "-fx-background-radius: 14; -fx-border-radius: 14;");
        StackPane.setMargin(content, new Insets(12));

        StackPane overlay = new StackPane(content);
        overlay.setAlignment(Pos.CENTER);
        overlay.setStyle("-fx-background-color: transparent;");
        // Only clicks whose target is the overlay itself, meaning the 12-pixel transparent margin
        // around the content, close the dialog; clicks inside the content target child nodes.
        overlay.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getTarget() == overlay) {
                dialog.close();
            }
        });

        // Defaults are 920 by 640. With an anchor, the panel fits the anchor's screen area less 12
        // pixels on each side, with floors of 560 by 420: an 800 by 600 anchor gives 776 by 576
        // placed 12 pixels in, while a 500 by 400 anchor gives 560 by 420 and overflows it.
        double prefWidth = 920;
        double prefHeight = 640;
        if (anchorRegion != null) {
            // localToScreen returns null when the anchor is not in a showing window, which leaves
            // the default size and platform placement.
            Bounds screenBounds = anchorRegion.localToScreen(anchorRegion.getBoundsInLocal());
            if (screenBounds != null) {
                prefWidth = Math.max(560, screenBounds.getWidth() - 24);
                prefHeight = Math.max(420, screenBounds.getHeight() - 24);
                dialog.setX(screenBounds.getMinX() + 12);
                dialog.setY(screenBounds.getMinY() + 12);
            }
        } else if (owner != null) {
            prefWidth = Math.max(560, owner.getWidth() - 24);
            prefHeight = Math.max(420, owner.getHeight() - 24);
            dialog.setX(owner.getX() + 12);
            dialog.setY(owner.getY() + 12);
        }
        content.setPrefWidth(prefWidth);
        content.setPrefHeight(prefHeight);
        content.setMaxWidth(prefWidth);
        content.setMaxHeight(prefHeight);

        // The scene is 24 pixels larger in each direction so the 12-pixel margin set on the
        // content fits around it.
        Scene scene = new Scene(overlay, prefWidth + 24, prefHeight + 24);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);
        scene.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case ESCAPE:
                    dialog.close();
                    break;
                default:
                    break;
            }
        });
        // Unregistering on hide keeps the nesting checks and close-all accurate. A nested detail
        // returns focus to its parent detail on a later pulse, so the parent, not the root window,
        // becomes focused.
        dialog.setOnHidden(event -> {
            unregisterDetailWindow(dialog);
            if (isNestedDetail && owner instanceof Stage ownerStage && ownerStage.isShowing()) {
                Platform.runLater(() -> {
                    try {
                        ownerStage.toFront();
                        ownerStage.requestFocus();
                    } catch (Exception ex) {
                        logger.debug("focus previous merge detail window failed", ex);
                    }
                });
            }
        });
        // Registered before showing so hasOpenDetailWindows counts it as soon as focus starts to
        // move.
        registerDetailWindow(dialog);
        dialog.show();
        dialog.requestFocus();
    }

    /**
     * The same member object is stored under the user number and, when known, the JID; if the JID
     * has no '@', both keys are equal and the second add simply replaces the first.
     */
    private static void registerMember(JsonObject members, MergeSourceMessage source) {
        JsonObject member = new JsonObject();
        member.addProperty("NickName", source.nickName);
        member.addProperty("HeadUrl", source.headUrl);
        members.add(source.userNo, member);
        if (StringUtils.isNotBlank(source.jid)) {
            members.add(source.jid, member);
        }
    }

    /**
     * The stored message is preferred over the bubble for body, type and time. The type is worked
     * out before the content, because resolveMsgContent picks its layout by that type.
     */
    private static MergeSourceMessage resolveSourceMessage(MessageBubble bubble) {
        MessageBelieveModel model = findMessage(bubble == null ? null : bubble.getMsgId());
        // A missing bubble and a missing model both give an empty body, never null.
        String body = model == null ? StringUtils.defaultString(bubble == null ? null : bubble.getContent()) : StringUtils.defaultString(model.getBody());
        String msgType = normalizeMsgType(model, bubble, body);
        // The resource part is removed before deriving the user number and avatar, so keys in
        // Members are bare.
        String jid = normalizeMergeSenderJid(resolveSenderJid(model, bubble));
        String userNo = toUserNo(jid);
        String nickName = resolveSenderName(model, bubble);
        String headUrl = resolveHeadUrl(jid, bubble);
        String msgTime = resolveMsgTime(model, bubble);
        JsonElement msgContent = resolveMsgContent(msgType, body, model, bubble);
        return new MergeSourceMessage(userNo, jid, nickName, headUrl, msgTime, msgType, msgContent);
    }

    /**
     * Returns null for a blank id or any lookup failure, which the callers treat as "use the
     * bubble's own data".
     */
    private static MessageBelieveModel findMessage(String msgId) {
        if (StringUtils.isBlank(msgId)) {
            return null;
        }
        try {
            return MessageBelieveDAO.findByMsgId(msgId);
        } catch (Exception ex) {
            logger.debug("find merge source message failed msgId={}", msgId, ex);
            return null;
        }
    }

    /**
     * The stored type wins over the bubble's; both are lower-cased before normalizeMergeItemType
     * maps them. A merged-record body always becomes MergeForward. A Text whose body looks like a
     * document path becomes Doc only when some title is known or the database has a matching row.
     */
    private static String normalizeMsgType(MessageBelieveModel model, MessageBubble bubble, String body) {
        String type = model == null ? "" : StringUtils.defaultString(model.getMsgType()).trim().toLowerCase(Locale.ENGLISH);
        if (StringUtils.isBlank(type) && bubble != null) {
            type = StringUtils.defaultString(bubble.getMessageType()).trim().toLowerCase(Locale.ENGLISH);
        }

        String normalizedBody = normalizeEscapedUrl(body);
        // 如果 body 本身是合并转发 XML，强制为 MergeForward
        if (isMergeForwardBody(body)) {
            return "MergeForward";
        }

        // With no content to inspect, an unknown type comes back as its own lower-cased text,
        // which resolveMsgContent's default branch turns into an empty string; a blank type
        // becomes Text.
        String normalized = normalizeMergeItemType(type, null);
        if (("Text".equalsIgnoreCase(normalized)) && isDocumentLikeUrl(normalizedBody)) {
            String bubbleTitle = bubble == null ? "" : StringUtils.defaultString(bubble.getFileTitle()).trim();
            String modelTitle = model == null ? "" : StringUtils.defaultString(model.getFileTitle()).trim();
            // The database query runs only when both titles are blank, because of short-circuit
            // evaluation.
            if (StringUtils.isNotBlank(bubbleTitle) || StringUtils.isNotBlank(modelTitle) || findDocMetaByUrl(normalizedBody).exists()) {
                return "Doc";
            }
        }
        return normalized;
    }

    /**
     * Tries the stored sender, then the bubble's JID, then the current user's bare JID, so the
     * result is blank only if the session value is blank.
     */
    private static String resolveSenderJid(MessageBelieveModel model, MessageBubble bubble) {
        String jid = model == null ? "" : StringUtils.defaultString(model.getMsgfrom()).trim();
        if (StringUtils.isBlank(jid) && bubble != null) {
            jid = StringUtils.defaultString(bubble.getJid()).trim();
        }
        if (StringUtils.isBlank(jid)) {
            jid = BelieveManager.getSessionManager().getStrUserBareJid();
        }
        return jid;
    }

    /**
     * The bubble's sender text wins. Otherwise the current user gets their own contact name or
     * username, other users get their roster display name, and everything else gets the local part
     * of the JID.
     */
    private static String resolveSenderName(MessageBelieveModel model, MessageBubble bubble) {
        if (bubble != null && StringUtils.isNotBlank(bubble.getSender())) {
            return bubble.getSender();
        }
        String jid = resolveSenderJid(model, bubble);
        if (BelieveManager.getSessionManager().getStrUserBareJid().equalsIgnoreCase(jid)) {
            ContactItem self = ContactsUtils.getMyContactItem();
            return self != null ? StringUtils.defaultIfBlank(self.getName(), BelieveManager.getSessionManager().getUsername()) : BelieveManager.getSessionManager().getUsername();
        }
        try {
            // bareFrom throws on text that is not a valid JID; the catch logs it and the method
            // falls back to the user number.
            BareJid bareJid = JidCreate.bareFrom(jid);
            CivetRosterItem roster = BelieveManager.getSessionManager().getCivetRosterItemNonBlocking(bareJid);
            if (roster != null) {
                return StringUtils.defaultIfBlank(roster.getFn(), toUserNo(jid));
            }
        } catch (Exception ex) {
            logger.debug("resolve merge sender name failed jid={}", jid, ex);
        }
        return toUserNo(jid);
    }

    /**
     * Takes the already resource-stripped JID; the bubble's avatar wins, then the user's own
     * avatar path, then the roster head value, and an empty string on any failure.
     */
    private static String resolveHeadUrl(String jid, MessageBubble bubble) {
        if (bubble != null && StringUtils.isNotBlank(bubble.getAvatarUrl())) {
            return bubble.getAvatarUrl();
        }
        if (BelieveManager.getSessionManager().getStrUserBareJid().equalsIgnoreCase(jid)) {
            ContactItem self = ContactsUtils.getMyContactItem();
            return self == null ? "" : StringUtils.defaultString(self.getAvatarPath());
        }
        try {
            BareJid bareJid = JidCreate.bareFrom(jid);
            CivetRosterItem roster = BelieveManager.getSessionManager().getCivetRosterItemNonBlocking(bareJid);
            if (roster == null) {
                return "";
            }
            return StringUtils.defaultString(roster.getHead());
        } catch (Exception ex) {
            logger.debug("resolve merge head url failed jid={}", jid, ex);
            return "";
        }
    }

    /**
     * A stored timestamp is formatted with the shared pattern; a bubble timestamp is used as is,
     * without reformatting; the current time is the last resort, so the result is never blank.
     */
    private static String resolveMsgTime(MessageBelieveModel model, MessageBubble bubble) {
        Timestamp timestamp = model == null ? null : model.getDate();
        if (timestamp != null) {
            return MERGE_TIME_FORMAT.format(timestamp);
        }
        if (bubble != null && StringUtils.isNotBlank(bubble.getTimestamp())) {
            return bubble.getTimestamp();
        }
        return MERGE_TIME_FORMAT.format(new Date());
    }

    /**
     * Chooses the JSON layout of MsgContent by the normalized type: Text as an HTML-stripped
     * string, Image, Gif and Video as a URL string, Audio, Vcard, Map, Doc and Advertisement as
     * objects, MergeForward as the nested JSON tree. Every other type stores an empty string.
     */
    private static JsonElement resolveMsgContent(String msgType, String body, MessageBelieveModel model, MessageBubble bubble) {
        switch (msgType) {
            case "Text" -> {
                String text = normalizeMergeText(StringUtils.defaultIfBlank(body, bubble == null ? "" : bubble.getContent()));
                return primitive(text);
            }
            case "Audio" -> {
                return audioContent(model, bubble, body);
            }
            case "Image", "Gif", "Video" -> {
                String url = StringUtils.defaultIfBlank(body, bubble == null ? "" : bubble.getContent());
                return primitive(url);
            }
            case "Vcard" -> {
                return vcardContent(model, bubble);
            }
            case "Map" -> {
                return mapContent(body);
            }
            case "Doc" -> {
                return docContent(model, bubble, body);
            }
            case "Advertisement" -> {
                return advertisementContent(body, bubble);
            }
            case "MergeForward" -> {
                return nestedMergeForwardContent(body);
            }
            default -> {
                return primitive("");
            }
        }
    }

    /**
     * Uses the body as the advertisement payload, or the bubble's file URL when only that looks
     * like one. Writes Title, Url, Img and Content; resolveAdvertisementFields later reads Img as
     * the fallback for ImgUrl and Content as the raw payload.
     */
    private static JsonElement advertisementContent(String body, MessageBubble bubble) {
        JsonObject object = new JsonObject();
        String payload = StringUtils.defaultString(body).trim();
        if (!ChatRevChannel.isAdvertisementPayload(payload) && bubble != null) {
            String candidate = StringUtils.defaultString(bubble.getFileUrl()).trim();
            if (ChatRevChannel.isAdvertisementPayload(candidate)) {
                payload = candidate;
            }
        }

        String title = bubble == null ? "" : StringUtils.defaultString(bubble.getContent()).trim();
        String link = "";
        String content = "";
        String imgUrl = "";
        try {
            ChannelAdvertisementContent model = ChatRevChannel.ChannelAdvertisementContentParse(payload);
            ChatRevChannel.normalizeAdvertisementContent(model);
            if (model != null) {
                title = StringUtils.defaultIfBlank(StringUtils.defaultString(model.getTitle()).trim(), title);
                link = StringUtils.defaultString(model.getLink()).trim();
                content = StringUtils.defaultString(model.getDocument()).trim();
                imgUrl = StringUtils.defaultString(model.getImgUrl()).trim();
            }
        } catch (Exception ex) {
            logger.debug("parse advertisement content for merge forward failed", ex);
        }

        object.addProperty("Title", title);
        object.addProperty("Url", link);
        object.addProperty("Img", imgUrl);
        object.addProperty("Content", StringUtils.defaultIfBlank(content, payload));
        return object;
    }

    /**
     * Embeds a forwarded merged record as a real JSON object or array rather than a string, so the
     * record nests without another layer of escaping. When the payload normalizes to a JSON string
     * literal, that string is normalized and parsed once more; anything else becomes an empty
     * string.
     */
    private static JsonElement nestedMergeForwardContent(String body) {
        String json = normalizeJsonPayload(extractJsonContent(body));
        if (StringUtils.isBlank(json)) {
            return primitive("");
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed != null && (parsed.isJsonObject() || parsed.isJsonArray())) {
                return parsed;
            }
            if (parsed != null && parsed.isJsonPrimitive() && parsed.getAsJsonPrimitive().isString()) {
                String nested = normalizeJsonPayload(parsed.getAsString());
                if (StringUtils.isNotBlank(nested)) {
                    JsonElement reparsed = JsonParser.parseString(nested);
                    if (reparsed.isJsonObject() || reparsed.isJsonArray()) {
                        return reparsed;
                    }
                }
            }
            logger.debug("nested merge-forward content is not object/array");
            return primitive("");
        } catch (Exception ex) {
            logger.debug("parse nested merge forward content failed", ex);
            return primitive("");
        }
    }

    /**
     * Reads card fields from the message's file columns: the file size column supplies the card's
     * JID, the file title the nickname and the body the head URL; only the number before '@' is
     * kept as CivetNo.
     */
    private static JsonElement vcardContent(MessageBelieveModel model, MessageBubble bubble) {
        JsonObject object = new JsonObject();
        String jid = model == null ? bubble == null ? "" : StringUtils.defaultString(bubble.getFileSize()) : StringUtils.defaultString(model.getFileSize());
        String nickName = model == null ? bubble == null ? "" : StringUtils.defaultString(bubble.getFileTitle()) : StringUtils.defaultString(model.getFileTitle());
        String headUrl = model == null ? bubble == null ? "" : StringUtils.defaultString(bubble.getContent()) : StringUtils.defaultString(model.getBody());
        object.addProperty("CivetNo", toUserNo(jid));
        object.addProperty("NickName", nickName);
        object.addProperty("HeadUrl", headUrl);
        return object;
    }

    /**
     * MapContent parses from a Smack Message, so the body is wrapped in a temporary one. Title and
     * Address both carry the address, and on any failure the object is left empty rather than
     * partly filled.
     */
    private static JsonElement mapContent(String body) {
        JsonObject object = new JsonObject();
        try {
            Message temp = new Message();
            temp.setBody(body);
            MapContent map = MapContent.geMapContent(temp);
            if (map != null) {
                object.addProperty("Title", StringUtils.defaultString(map.getAddress()));
                object.addProperty("Address", StringUtils.defaultString(map.getAddress()));
                object.addProperty("Latitude", map.getLatitude());
                object.addProperty("Longitude", map.getLongitude());
            }
        } catch (Exception ex) {
            logger.debug("parse merge map content failed", ex);
        }
        return object;
    }

    /**
     * Fills each field from the first source that has it: the parsed document XML, then the body
     * or bubble text for the URL, the stored or bubble file columns for title and size, the
     * database row matching the URL, and finally the URL's file name. Example: "files/a.pdf" with
     * nothing else known gets the title "a.pdf". The size is stored as bytes, so "1.5MB" becomes
     * 1572864.
     */
    private static JsonElement docContent(MessageBelieveModel model, MessageBubble bubble, String body) {
        JsonObject object = new JsonObject();
        String normalizedBody = normalizeEscapedUrl(body);
        String url = "";
        String title = "";
        String size = "";

        MsgDocContent parsedDoc = ChatImgAtt.getMsgDocContentFromBody(normalizedBody);
        if (parsedDoc != null) {
            url = StringUtils.defaultString(parsedDoc.getUuid()).trim();
            title = StringUtils.defaultString(parsedDoc.getTitle()).trim();
            size = StringUtils.defaultString(parsedDoc.getFileSize()).trim();
        }
        if (StringUtils.isBlank(url)) {
            url = StringUtils.defaultIfBlank(normalizedBody, bubble == null ? "" : bubble.getContent());
        }
        if (StringUtils.isBlank(title)) {
            title = model == null ? (bubble == null ? "" : StringUtils.defaultString(bubble.getFileTitle())) : StringUtils.defaultString(model.getFileTitle());
        }
        if (StringUtils.isBlank(size)) {
            size = model == null ? (bubble == null ? "" : StringUtils.defaultString(bubble.getFileSize())) : StringUtils.defaultString(model.getFileSize());
        }
        if ((StringUtils.isBlank(title) || StringUtils.isBlank(size)) && StringUtils.isNotBlank(url)) {
            // The database is queried only when the title or size is still missing and there is a
            // URL to match on.
            DocMeta meta = findDocMetaByUrl(url);
            if (StringUtils.isBlank(title)) {
                title = StringUtils.defaultString(meta.title()).trim();
            }
            if (StringUtils.isBlank(size)) {
                size = StringUtils.defaultString(meta.fileSize()).trim();
            }
        }
        if (StringUtils.isBlank(title) && StringUtils.isNotBlank(url)) {
            title = findDocTitleByUrl(url);
        }
        if (StringUtils.isBlank(title) && StringUtils.isNotBlank(url)) {
            title = extractFilename(url);
        }

        object.addProperty("Url", url);
        object.addProperty("Title", title);
        object.addProperty("FileSize", parseFileSizeBytes(size));
        return object;
    }

    private static String findDocTitleByUrl(String rawUrl) {
        DocMeta meta = findDocMetaByUrl(rawUrl);
        return StringUtils.defaultString(meta.title()).trim();
    }

    /**
     * Finds the newest stored message whose body equals the URL (with "\/" unescaped) and whose
     * file title is not empty. exists is true only when a row was found; blank input, no match or
     * any Throwable gives the empty, non-existing result.
     */
    private static DocMeta findDocMetaByUrl(String rawUrl) {
        String url = StringUtils.defaultString(rawUrl).trim();
        if (StringUtils.isBlank(url)) {
            return new DocMeta("", "", false);
        }
        String sql = String.join(" ",
                "SELECT fileTitle,fileSize FROM Messages",
                "WHERE COALESCE(body,'') = ?",
                "AND COALESCE(fileTitle,'') <> ''",
                "ORDER BY date DESC LIMIT 1");
        try {
            List<DocMeta> metas = SQLiteHelper.executeQuery(
                    sql,
                    rs -> new DocMeta(
                            StringUtils.defaultString(rs.getString("fileTitle")).trim(),
                            StringUtils.defaultString(rs.getString("fileSize")).trim(),
                            true),
                    normalizeEscapedUrl(url));
            if (metas != null && !metas.isEmpty()) {
                return metas.get(0);
            }
        } catch (Throwable ex) {
            logger.debug("find doc title by url failed url={}", url, ex);
        }
        return new DocMeta("", "", false);
    }

    /**
     * Parses the body only when it contains an audio TYPE tag (any letter case). The URL comes
     * from the parsed uuid, then a local file saved from inline binary data, then the bubble
     * content, then the raw body when it is not an XML envelope. The duration falls back to the
     * file size column and the id to the stored or bubble id.
     */
    private static JsonElement audioContent(MessageBelieveModel model, MessageBubble bubble, String body) {
        JsonObject object = new JsonObject();
        MsgAudioContent audioMsgContent = null;
        try {
            if (StringUtils.containsIgnoreCase(body, "<TYPE>audio</TYPE>")) {
                Message temp = new Message();
                temp.setBody(body);
                audioMsgContent = MsgAudioContent.getAudioMsgContent(temp);
            }
        } catch (Exception ex) {
            logger.debug("parse merge audio content failed", ex);
        }

        String url = audioMsgContent == null ? "" : StringUtils.defaultString(audioMsgContent.getUuid());
        if (StringUtils.isBlank(url) && audioMsgContent != null && StringUtils.isNotBlank(audioMsgContent.getBinval())) {
            url = MsgAudioContent.saveAudioToLocalFile(audioMsgContent);
        }
        if (StringUtils.isBlank(url)) {
            url = bubble == null ? "" : StringUtils.defaultString(bubble.getContent());
        }
        if (StringUtils.isBlank(url) && !StringUtils.contains(body, "<content>")) {
            url = StringUtils.defaultString(body);
        }

        String duration = audioMsgContent == null ? "" : StringUtils.defaultString(audioMsgContent.getDuration());
        if (StringUtils.isBlank(duration)) {
            duration = model == null ? (bubble == null ? "" : StringUtils.defaultString(bubble.getFileSize())) : StringUtils.defaultString(model.getFileSize());
        }

        String msgId = audioMsgContent == null ? "" : StringUtils.defaultString(audioMsgContent.getMsgId());
        if (StringUtils.isBlank(msgId)) {
            msgId = model == null ? (bubble == null ? "" : StringUtils.defaultString(bubble.getMsgId())) : StringUtils.defaultString(model.getMsgId());
        }

        object.addProperty("Url", url);
        object.addProperty("Duration", duration);
        object.addProperty("MsgId", msgId);
        return object;
    }

    /**
     * One line per item as "name:summary" in item order, joined with newlines and with no trailing
     * newline; example: "A:hello\nB:[Image]". An empty list gives an empty string.
     */
    private static String buildSummary(List<MergeForwardItem> items) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            MergeForwardItem item = items.get(i);
            builder.append(StringUtils.defaultIfBlank(item.nickName, item.civetNo)).append(":")
                    .append(buildItemSummary(item, false));
            if (i < items.size() - 1) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * More than two participants give the group title, two give both names in collection order,
     * one gives that name, and none falls back to the current username.
     */
    private static String buildTitle(List<String> nickNames) {
        if (nickNames.size() > 2) {
            return localized("message.mergeforward.title.group", "Group Chat Record");
        }
        if (nickNames.size() == 2) {
            return MessageFormat.format(localized("message.mergeforward.title.double", "Chat Records between {0} and {1}"),
                    nickNames.get(0), nickNames.get(1));
        }
        String only = nickNames.isEmpty() ? BelieveManager.getSessionManager().getUsername() : nickNames.get(0);
        return MessageFormat.format(localized("message.mergeforward.title.single", "{0}'s Chat Records"), only);
    }

    /**
     * Uses the sender key, or the number when that is blank, and keeps the text before '@' only
     * when '@' is not the first character.
     */
    private static String normalizeParticipantKey(String senderKey, String civetNo) {
        String normalized = StringUtils.defaultString(senderKey).trim();
        if (normalized.isEmpty()) {
            normalized = StringUtils.defaultString(civetNo).trim();
        }
        int at = normalized.indexOf('@');
        if (at > 0) {
            normalized = normalized.substring(0, at);
        }
        return normalized;
    }

    /**
     * An empty key falls back to the display name, and an entry with neither is skipped. An
     * existing name is kept unless it is blank or shouldReplaceParticipantName prefers the new
     * one.
     */
    private static void registerParticipant(Map<String, String> participants, String participantKey, String nickName) {
        String key = StringUtils.defaultString(participantKey).trim();
        String displayName = sanitizeParticipantName(nickName, key);
        if (key.isEmpty()) {
            key = displayName;
        }
        if (key.isEmpty()) {
            return;
        }
        String existing = participants.get(key);
        if (StringUtils.isBlank(existing) || shouldReplaceParticipantName(existing, displayName, key)) {
            participants.put(key, displayName);
        }
    }

    /**
     * Removes a trailing parenthesised suffix only when it equals the participant key, ignoring
     * case: "Name (1001)" with key "1001" becomes "Name", but "Name (team)" is kept whole.
     */
    private static String sanitizeParticipantName(String nickName, String participantKey) {
        String normalized = StringUtils.defaultString(nickName).trim();
        if (normalized.isEmpty()) {
            return StringUtils.defaultString(participantKey).trim();
        }
        int bracketIndex = normalized.indexOf('(');
        if (bracketIndex > 0 && normalized.endsWith(")")) {
            String suffix = normalized.substring(bracketIndex + 1, normalized.length() - 1).trim();
            String participant = StringUtils.defaultString(participantKey).trim();
            if (!participant.isEmpty() && suffix.equalsIgnoreCase(participant)) {
                return normalized.substring(0, bracketIndex).trim();
            }
        }
        return normalized;
    }

    /**
     * A blank candidate never replaces. A name that is just the key gives way to a real name:
     * existing "1001" with candidate "Name" is replaced. Otherwise the shorter name wins, so "Name
     * Long" gives way to "Name".
     */
    private static boolean shouldReplaceParticipantName(String existing, String candidate, String participantKey) {
        if (StringUtils.isBlank(candidate)) {
            return false;
        }
        if (StringUtils.isBlank(existing)) {
            return true;
        }
        if (existing.equalsIgnoreCase(participantKey) && !candidate.equalsIgnoreCase(participantKey)) {
            return true;
        }
        return candidate.length() < existing.length();
    }

    /**
     * In list mode it returns short bracketed placeholders; in detail mode it returns titles where
     * known. A Text item that looks like a document path still queries the database for its title
     * in both modes, even though list mode shows only the placeholder.
     */
    private static String buildItemSummary(MergeForwardItem item, boolean detailMode) {
        String type = normalizeMergeItemType(item.msgType, item.msgContent);
        switch (type) {
            case "Text" -> {
                String text = normalizeMergeText(stringValue(item.msgContent));
                if (isDocumentLikeUrl(text)) {
                    String docTitle = findDocTitleByUrl(text);
                    if (detailMode && StringUtils.isNotBlank(docTitle)) {
                        return docTitle;
                    }
                    return detailMode ? extractFilename(text) : localized("message.chatroomList.docMsg", "[Document]");
                }
                return text;
            }
            case "Audio" -> {
                return localized("message.chatroomList.audioMsg", "[Voice]");
            }
            case "Image" -> {
                return localized("message.chatroomList.imgMsg", "[Image]");
            }
            case "Advertisement" -> {
                String title = extractObjectField(item.msgContent, "Title");
                if (StringUtils.isBlank(title)) {
                    title = extractObjectField(item.msgContent, "Document");
                }
                return detailMode
                        ? StringUtils.defaultIfBlank(title, "[" + localized("message.mergeforward.link", "Link") + "]")
                        : "[" + localized("message.mergeforward.link", "Link") + "]";
            }
            case "MergeForward" -> {
                return "[" + localized("message.mergeforward.record", "Chat Record") + "]";
            }
            case "Vcard" -> {
                return "[" + localized("message.vcard.title", "Contact Card") + "]";
            }
            case "Map" -> {
                return "[" + localized("map.title", "Map") + "]";
            }
            case "ShareLocation" -> {
                return localized("message.chatroomList.shareLocationMsg", "[Shared Location]");
            }
            case "Gif", "Emoji" -> {
                return localized("message.chatroomList.gifMsg", "[GIF]");
            }
            case "Doc" -> {
                DocFields fields = resolveDocFields(item.msgContent);
                String title = fields.title;
                if (StringUtils.isBlank(title)) {
                    title = extractFilename(fields.url);
                }
                return detailMode && StringUtils.isNotBlank(title)
                        ? title
                        : localized("message.chatroomList.docMsg", "[Document]");
            }
            case "Video" -> {
                return localized("message.chatroomList.videoMsg", "[Video]");
            }
            default -> {
                return "[" + localized("message.mergeforward.unknown", "Unknown") + "]";
            }
        }
    }

    /**
     * Finds the JSON payload in CONTENT, then DATA, then by scanning for a raw or
     * backslash-escaped Members object, then strips one CDATA wrapper, or decodes XML entities
     * when there is none. Returns an empty string when none is found.
     */
    private static String extractJsonContent(String body) {
        String normalized = normalizeMergePayload(body);
        // When only the entity-encoded TYPE tag is present, the text is decoded once more so that
        // the CONTENT and DATA tags searched for next become real tags.
        if (!normalized.contains("<TYPE>" + MSG_TYPE + "</TYPE>")
                && normalized.contains("&lt;TYPE&gt;" + MSG_TYPE + "&lt;/TYPE&gt;")) {
            normalized = decodeXmlEntities(normalized);
        }
        // CONTENT is tried first, then DATA.
        String content = extractOuterPayload(normalized, "CONTENT");
        if (StringUtils.isBlank(content)) {
            content = extractOuterPayload(normalized, "DATA");
        }
        if (StringUtils.isBlank(content)) {
            // Without either tag, the text is scanned for a Members object, raw or with
            // backslash-escaped quotes; the substring runs from that point to the end of the text.
            int jsonStart = normalized.indexOf("{\"Members\"");
            if (jsonStart < 0) {
                jsonStart = normalized.indexOf("{\\\"Members\\\"");
            }
            if (jsonStart >= 0) {
                return decodeXmlEntities(normalized.substring(jsonStart));
            }
            return "";
        }
        String trimmedContent = StringUtils.trimToEmpty(content);
        // The length check of at least 12 (9 characters for the opening marker plus 3 for the
        // closing one) keeps the two markers from overlapping; "<![CDATA[]]>" yields an empty
        // string.
        if (trimmedContent.startsWith("<![CDATA[") && trimmedContent.endsWith("]]>") && trimmedContent.length() >= 12) {
            return StringUtils.trimToEmpty(trimmedContent.substring("<![CDATA[".length(), trimmedContent.length() - 3));
        } else {
            // When the content is not wholly one CDATA block, the first CDATA section inside it is
            // used; with none, the content is entity-decoded instead.
            Matcher cdataMatcher = CDATA_PATTERN.matcher(content);
            if (cdataMatcher.find()) {
                return StringUtils.trimToEmpty(cdataMatcher.group(1));
            }
        }
        return decodeXmlEntities(content);
    }

    /**
     * Takes everything from the first opening tag to the last closing tag, so an outer CONTENT
     * that holds a nested envelope with its own CONTENT tags stays whole. The exact-case search
     * runs first, and the case-insensitive regex is used only when it finds nothing usable.
     */
    private static String extractOuterPayload(String normalized, String tagName) {
        if (StringUtils.isBlank(normalized) || StringUtils.isBlank(tagName)) {
            return "";
        }
        String openTag = "<" + tagName + ">";
        String closeTag = "</" + tagName + ">";
        int start = normalized.indexOf(openTag);
        if (start >= 0) {
            int contentStart = start + openTag.length();
            int end = normalized.lastIndexOf(closeTag);
            if (end > contentStart) {
                return normalized.substring(contentStart, end);
            }
        }
        // Only called with CONTENT or DATA; any other name would fall through to DATA_PATTERN.
        Pattern pattern = "CONTENT".equalsIgnoreCase(tagName) ? CONTENT_PATTERN : DATA_PATTERN;
        Matcher matcher = pattern.matcher(normalized);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Sanitizes through XMLUtils; when a body element is present, its inner text is returned
     * entity-decoded once, otherwise the sanitized text is returned without decoding.
     */
    private static String normalizeMergePayload(String body) {
        String normalized = XMLUtils.sanitizeXmlPayload(StringUtils.defaultString(body));
        Matcher bodyMatcher = BODY_PATTERN.matcher(normalized);
        if (bodyMatcher.find()) {
            return decodeXmlEntities(bodyMatcher.group(1));
        }
        return normalized;
    }

    /**
     * The ampersand entity is decoded last so that text such as "&amp;lt;" becomes "&lt;" and is
     * not decoded twice into "<".
     */
    private static String decodeXmlEntities(String value) {
        return StringUtils.trimToEmpty(value)
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Tries, in order: text that already parses as an object or array is returned unchanged; a
     * JSON string literal is unwrapped; text with escaped quotes, "\n" or "\/" is JSON-unescaped;
     * otherwise the trimmed input is returned. Each call removes at most one layer of encoding.
     */
    private static String normalizeJsonPayload(String json) {
        String normalized = StringUtils.trimToEmpty(json);
        if (normalized.isEmpty()) {
            return normalized;
        }
        if (looksLikeJsonObjectOrArray(normalized)) {
            try {
                // The parse result is thrown away; the call only checks that the text is valid
                // JSON.
                JsonParser.parseString(normalized);
                return normalized;
            } catch (Exception ex) {
                logger.debug("merge-forward payload is not directly parseable, trying escaped decode", ex);
            }
        }

        if (normalized.startsWith("\"") && normalized.endsWith("\"") && normalized.length() >= 2) {
            try {
                JsonElement parsed = JsonParser.parseString(normalized);
                if (parsed.isJsonPrimitive() && parsed.getAsJsonPrimitive().isString()) {
                    return StringUtils.trimToEmpty(parsed.getAsString());
                }
            } catch (Exception ex) {
                logger.debug("decode quoted merge-forward payload failed", ex);
            }
        }

        if (normalized.contains("\\\"") || normalized.contains("\\n") || normalized.contains("\\/")) {
            try {
                String unescaped = StringEscapeUtils.unescapeJson(normalized);
                // When unescaping changes nothing, the code falls through and returns the trimmed
                // input.
                if (!StringUtils.equals(unescaped, normalized)) {
                    return StringUtils.trimToEmpty(unescaped);
                }
            } catch (Exception ex) {
                logger.debug("decode escaped merge-forward payload failed", ex);
            }
        }

        return normalized.trim();
    }

    private static boolean looksLikeJsonObjectOrArray(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        return (normalized.startsWith("{") && normalized.endsWith("}"))
                || (normalized.startsWith("[") && normalized.endsWith("]"));
    }

    /**
     * Removes the resource part after the first '/': "1001@host/desktop" becomes "1001@host". A
     * '/' in the first position is kept.
     */
    private static String normalizeMergeSenderJid(String jid) {
        String normalized = StringUtils.defaultString(jid).trim();
        int slash = normalized.indexOf('/');
        if (slash > 0) {
            return normalized.substring(0, slash);
        }
        return normalized;
    }

    /**
     * Example: a root serializing as {"a":1} is returned as {\"a\":1}; normalizeJsonPayload's
     * unescape step reverses this when the envelope is parsed.
     */
    private static String encodeMergeForwardJsonPayload(JsonObject root) {
        // The payload is JSON-escaped as a whole; '/' is kept unescaped.
        return StringEscapeUtils.escapeJson(GSON.toJson(root).replace("\\/", "/"));
    }

    /**
     * Picks a detail widget by normalized type. Unknown types and Text show a document card when
     * the text looks like a document path, otherwise the detail-mode summary. The wrapper
     * left-aligns the result and lets a Region child grow to the row's width.
     */
    private static Node buildDetailContentNode(MergeForwardItem item, boolean darkMode, Region anchorRegion, Window detailOwner) {
        String msgType = normalizeMergeItemType(item.msgType, item.msgContent);
        String textContent = stringValue(item.msgContent);
        Node contentNode;
        switch (msgType) {
            case "Image", "Gif" -> contentNode = buildDetailImageBubble(item, msgType, darkMode);
            case "Doc" -> contentNode = buildDetailDocBubble(item, darkMode);
            case "Advertisement" -> contentNode = buildDetailAdvertisementBubble(item, darkMode);
            case "Vcard" -> contentNode = buildDetailVcardBubble(item, darkMode, anchorRegion);
            case "Map" -> contentNode = buildDetailMapBubble(item, darkMode);
            // Shows a fixed localized sentence; no location data is read from the item.
            case "ShareLocation" -> contentNode = buildDetailTextBubble(localized("message.chatroom.shareLocation.started", "I started sharing location"), darkMode);
            case "Audio" -> contentNode = buildDetailAudioBubble(item, darkMode);
            case "Video" -> contentNode = buildDetailVideoBubble(item);
            case "MergeForward" -> contentNode = buildDetailMergeForwardBubble(item, darkMode, anchorRegion, detailOwner);
            default -> {
                if (isDocumentLikeUrl(textContent)) {
                    contentNode = buildDetailDocBubbleFromUrl(textContent, darkMode);
                } else {
                    contentNode = buildDetailTextBubble(buildItemSummary(item, true), darkMode);
                }
            }
        }

        HBox alignedWrapper = new HBox(contentNode);
        alignedWrapper.setAlignment(Pos.CENTER_LEFT);
        alignedWrapper.setMaxWidth(Double.MAX_VALUE);
        if (contentNode instanceof Region region) {
            region.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(region, Priority.ALWAYS);
        }
        return alignedWrapper;
    }

    /**
     * Resolves the URL to an absolute one and loads a 260 by 180 preview. A primary click arms the
     * blur skip before opening the image viewer, so the focus change it causes does not close the
     * detail windows; presses are consumed so the row beneath ignores them.
     */
    private static Node buildDetailImageBubble(MergeForwardItem item, String msgType, boolean darkMode) {
        String mediaUrl = toAbsoluteMediaUrl(stringValue(item.msgContent));
        MediaPreviewSourceResolver.MediaType mediaType = "Gif".equalsIgnoreCase(msgType)
                ? MediaPreviewSourceResolver.MediaType.GIF
                : MediaPreviewSourceResolver.MediaType.IMAGE;
        ImageView imageView = createDetailImageView(mediaType, mediaUrl, 260, 180);
        StackPane bubble = new StackPane(imageView);
        bubble.getStyleClass().add("message-image-bubble");
        bubble.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> event.consume());
        bubble.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                if (StringUtils.isNotBlank(mediaUrl)) {
                    suppressBlurClose();
                    FileAddWatermark.clickImage(imageView.getImage(), darkMode, mediaUrl, null, null);
                }
            }
        });
        if ("Gif".equalsIgnoreCase(msgType)) {
            Label badge = new Label("GIF");
            badge.setStyle("-fx-background-color: rgba(0,0,0,0.65); -fx-text-fill: white; -fx-background-radius: 8; -fx-padding: 3 8 3 8; -fx-font-size: 11px; -fx-font-weight: bold;");
            StackPane.setAlignment(badge, Pos.TOP_LEFT);
            StackPane.setMargin(badge, new Insets(10, 0, 0, 10));
            bubble.getChildren().add(badge);
        }
        return bubble;
    }

    /**
     * Wraps the absolute URL in a throwaway bubble of type "video" so the shared video builder can
     * be reused, with this class's four-argument image view factory supplying the 260 by 160
     * preview.
     */
    private static Node buildDetailVideoBubble(MergeForwardItem item) {
        MessageBubble bubbleItem = new MessageBubble(
                "", "", "",
                toAbsoluteMediaUrl(stringValue(item.msgContent)),
                "",
                false,
                "video");
        return MediaMessageBubbleSupport.buildVideoBubble(bubbleItem, 260, 160, MergeForwardMessageSupport::createDetailImageView);
    }

    /**
     * The title falls back to the URL's file name, then to a localized placeholder; the stored
     * byte count is shown in short form, e.g. "1572864" as "1.5M". The file opens on mouse press,
     * not click, and only when a URL exists.
     */
    private static Node buildDetailDocBubble(MergeForwardItem item, boolean darkMode) {
        DocFields fields = resolveDocFields(item.msgContent);
        String url = toAbsoluteMediaUrl(fields.url);
        String title = fields.title;
        if (StringUtils.isBlank(title)) {
            title = extractFilename(url);
        }
        if (StringUtils.isBlank(title)) {
            title = localized("message.chatroomList.docMsg", "[Document]");
        }
        String displayTitle = title;
        String fileSize = formatFileSize(fields.fileSize);
        Node docNode = buildDetailDocNode(url, title, fileSize, darkMode);
        StackPane clickWrapper = new StackPane(docNode);
        clickWrapper.setAlignment(Pos.CENTER_LEFT);
        clickWrapper.setMaxWidth(Double.MAX_VALUE);
        clickWrapper.setPickOnBounds(true);
        clickWrapper.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() == MouseButton.PRIMARY && StringUtils.isNotBlank(url)) {
                suppressBlurClose();
                AttachmentDownloadHelper.openFromMediaServer(url, StringUtils.defaultIfBlank(displayTitle, extractFilename(url)), null, null, null, false);
                event.consume();
            }
        });
        return clickWrapper;
    }

    /**
     * When nothing could be resolved, it shows a plain "[Link]" bubble. Otherwise a card of at
     * most 360 pixels shows the title, a row with a thumbnail and the document text (or link) cut
     * with an ellipsis, and a hyperlink; any primary press on the card opens the link after arming
     * the blur skip.
     */
    private static Node buildDetailAdvertisementBubble(MergeForwardItem item, boolean darkMode) {
        AdvertisementFields fields = resolveAdvertisementFields(item);
        String title = fields.title;
        String document = fields.document;
        String link = fields.link;
        String imgUrl = toAbsoluteMediaUrl(fields.imgUrl);
        if (StringUtils.isBlank(title) && StringUtils.isBlank(document) && StringUtils.isBlank(link) && StringUtils.isBlank(imgUrl)) {
            return buildDetailTextBubble("[" + localized("message.mergeforward.link", "Link") + "]", darkMode);
        }

        VBox card = new VBox(8);
        card.getStyleClass().add("message-bubble");
        card.setStyle("-fx-padding: 10 12 10 12;");
        card.setMaxWidth(360);

        if (StringUtils.isNotBlank(title)) {
            Label titleLabel = new Label(title);
            titleLabel.setWrapText(true);
            titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: " + (darkMode ? "#f3f4f6" : "#1f2937") + ";");
            card.getChildren().add(titleLabel);
        }

        HBox previewRow = new HBox(10);
        previewRow.setAlignment(Pos.CENTER_LEFT);
        if (StringUtils.isNotBlank(imgUrl)) {
            ImageView thumb = createDetailImageView(MediaPreviewSourceResolver.MediaType.ADVERTISEMENT, imgUrl, 88, 88);
            previewRow.getChildren().add(thumb);
        }
        String lineText = StringUtils.defaultIfBlank(document, link);
        if (StringUtils.isNotBlank(lineText)) {
            Label line = new Label(lineText);
            line.setWrapText(false);
            line.setTextOverrun(OverrunStyle.ELLIPSIS);
            line.setMaxWidth(240);
            line.setStyle("-fx-font-size: 13px; -fx-text-fill: " + (darkMode ? "#d1d5db" : "#4b5563") + ";");
            previewRow.getChildren().add(line);
        }
        if (!previewRow.getChildren().isEmpty()) {
            card.getChildren().add(previewRow);
        }

        if (StringUtils.isNotBlank(link)) {
            Hyperlink hyperlink = new Hyperlink(link);
            hyperlink.setOnAction(event -> BrowserUtils.openLink(link));
            card.getChildren().add(hyperlink);
            card.setCursor(Cursor.HAND);
            // The press is consumed in the card's capture-phase filter, so child nodes, the
            // hyperlink included, do not receive it.
            card.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (event.getButton() == MouseButton.PRIMARY) {
                    suppressBlurClose();
                    BrowserUtils.openLink(link);
                    event.consume();
                }
            });
        }
        return card;
    }

    /**
     * Used for text items that only look like a document path: no size is known, so the size label
     * is empty, and the title comes from the database, then the file name, then a placeholder.
     */
    private static Node buildDetailDocBubbleFromUrl(String rawUrl, boolean darkMode) {
        String url = toAbsoluteMediaUrl(normalizeEscapedUrl(rawUrl));
        String title = findDocTitleByUrl(url);
        if (StringUtils.isBlank(title)) {
            title = extractFilename(url);
        }
        if (StringUtils.isBlank(title)) {
            title = localized("message.chatroomList.docMsg", "[Document]");
        }
        String displayTitle = title;
        String fileSize = "";

        Node docNode = buildDetailDocNode(url, title, fileSize, darkMode);
        StackPane clickWrapper = new StackPane(docNode);
        clickWrapper.setAlignment(Pos.CENTER_LEFT);
        clickWrapper.setMaxWidth(Double.MAX_VALUE);
        clickWrapper.setPickOnBounds(true);
        clickWrapper.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() == MouseButton.PRIMARY && StringUtils.isNotBlank(url)) {
                suppressBlurClose();
                AttachmentDownloadHelper.openFromMediaServer(url, StringUtils.defaultIfBlank(displayTitle, extractFilename(url)), null, null, null, false);
                event.consume();
            }
        });
        return clickWrapper;
    }

    /**
     * The icon comes from a temporary bubble's getIcon for the URL; when that returns null or
     * throws, the generic file icon is used. The title is cut to 320 pixels with an ellipsis.
     */
    private static Node buildDetailDocNode(String url, String title, String fileSize, boolean darkMode) {
        MessageBubble iconCarrier = new MessageBubble("", "", "", url, "", false);
        iconCarrier.setFileUrl(url);
        ImageView fileIcon = new ImageView();
        try {
            InputStream iconStream = iconCarrier.getIcon(url);
            if (iconStream != null) {
                fileIcon.setImage(new Image(iconStream));
            } else {
                fileIcon.setImage(new Image(MergeForwardMessageSupport.class.getResourceAsStream("/images/file/format_file.png")));
            }
        } catch (Exception ex) {
            fileIcon.setImage(new Image(MergeForwardMessageSupport.class.getResourceAsStream("/images/file/format_file.png")));
        }
        fileIcon.setFitWidth(48);
        fileIcon.setFitHeight(48);
        fileIcon.setPreserveRatio(true);

        Label titleLabel = new Label(StringUtils.defaultIfBlank(title, localized("message.chatroomList.docMsg", "[Document]")));
        titleLabel.setWrapText(false);
        titleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        titleLabel.setMaxWidth(320);
        titleLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: " + (darkMode ? "#e5e7eb" : "#111827") + ";");

        Label sizeLabel = new Label(StringUtils.defaultString(fileSize));
        sizeLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: " + (darkMode ? "#9ca3af" : "#6b7280") + ";");

        VBox info = new VBox(4, titleLabel, sizeLabel);
        info.setAlignment(Pos.CENTER_LEFT);
        HBox row = new HBox(10, fileIcon, info);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("message-file-bubble");
        row.setStyle(row.getStyle() + "-fx-padding: 8 12 8 12;");
        return row;
    }

    /**
     * Rebuilds a card model from the stored fields, using the item's nickname when it is not blank
     * and the card's NickName otherwise. Each card gets its own AtomicBoolean, handed to
     * openVcardProfile together with the anchor so the profile opens relative to the chat.
     */
    private static Node buildDetailVcardBubble(MergeForwardItem item, boolean darkMode, Region anchorRegion) {
        JsonElement content = item.msgContent;
        VcardMsgContent vcard = new VcardMsgContent();
        vcard.setJid(extractObjectField(content, "CivetNo"));
        vcard.setNickname(StringUtils.defaultIfBlank(item.nickName, extractObjectField(content, "NickName")));
        vcard.setHeadUrl(toAbsoluteMediaUrl(extractObjectField(content, "HeadUrl")));

        MessageBubble bubbleItem = new MessageBubble("", "", "", vcard.getHeadUrl(), "", vcard, false);
        bubbleItem.setFileTitle(vcard.getNickname());
        bubbleItem.setFileSize(vcard.getJid());
        bubbleItem.setFileUrl(vcard.getHeadUrl());

        AtomicBoolean openingGuard = new AtomicBoolean(false);
        return MiscBubbleSupport.buildVcardBubble(
                bubbleItem,
                darkMode,
                () -> {
                    suppressBlurClose();
                    MiscBubbleSupport.openVcardProfile(
                            vcard.getJid(),
                            anchorRegion,
                            BelieveManager.getSessionManager().getStyleMode(),
                            MergeForwardMessageSupport.class,
                            openingGuard);
                },
                () -> BelieveManager.getSessionManager().getDefaultAvatarImage());
    }

    /**
     * Rebuilds a map XML body from the stored latitude, longitude and address so the shared map
     * builders can draw it. The press only arms the blur skip and is not consumed, so the map's
     * own handlers still run.
     */
    private static Node buildDetailMapBubble(MergeForwardItem item, boolean darkMode) {
        String lat = extractObjectField(item.msgContent, "Latitude");
        String lng = extractObjectField(item.msgContent, "Longitude");
        String address = StringUtils.defaultIfBlank(extractObjectField(item.msgContent, "Address"), extractObjectField(item.msgContent, "Title"));
        String rawBody = buildMapXmlBody(address, lat, lng);

        MessageBubble bubble = MapMessageSupport.createMapBubble(
                "",
                StringUtils.defaultString(item.civetNo),
                StringUtils.defaultIfBlank(item.nickName, StringUtils.defaultString(item.civetNo)),
                rawBody,
                StringUtils.defaultString(item.msgTime),
                false,
                logger,
                "");
        VBox mapBubble = MapMessageSupport.buildMapBubble(bubble, darkMode, 340, "", logger);
        mapBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                suppressBlurClose();
            }
        });
        return mapBubble;
    }

    private static Node buildDetailAudioBubble(MergeForwardItem item, boolean darkMode) {
        return buildDetailTextBubble(localized("message.chatroomList.audioMsg", "[語音]"), darkMode);
    }

    /**
     * HTML in the text is stripped to plain text; the label sits in a BorderPane so it stays
     * left-aligned while the wrapper stretches to full width.
     */
    private static Node buildDetailTextBubble(String text, boolean darkMode) {
        Label body = new Label(normalizeMergeText(text));
        body.setWrapText(true);
        body.setMaxWidth(Double.MAX_VALUE);
        body.setAlignment(Pos.CENTER_LEFT);
        body.setStyle("-fx-font-size: 14px; -fx-text-fill: " + (darkMode ? "#d1d5db" : "#374151") + ";");
        BorderPane wrapper = new BorderPane();
        wrapper.setLeft(body);
        wrapper.getStyleClass().add("message-bubble");
        wrapper.setStyle("-fx-padding: 12 14 12 14;");
        wrapper.setMaxWidth(Double.MAX_VALUE);
        return wrapper;
    }

    /**
     * Re-wraps the nested JSON into an envelope and draws it with buildBubble; a click opens
     * another detail window whose owner is this dialog, which makes it nested. When the nested
     * content is null the item shows only the "[Chat Record]" text. Presses of every button are
     * consumed.
     */
    private static Node buildDetailMergeForwardBubble(MergeForwardItem item, boolean darkMode, Region anchorRegion, Window detailOwner) {
        String nestedBody = wrapMergeForwardJson(item.msgContent);
        if (StringUtils.isBlank(nestedBody)) {
            return buildDetailTextBubble("[" + localized("message.mergeforward.record", "Chat Record") + "]", darkMode);
        }

        MessageBubble nestedBubble = new MessageBubble(
                "",
                StringUtils.defaultString(item.civetNo),
                StringUtils.defaultIfBlank(item.nickName, StringUtils.defaultString(item.civetNo)),
                nestedBody,
                StringUtils.defaultString(item.msgTime),
                false,
                MSG_TYPE);
        StackPane bubble = buildBubble(nestedBubble, darkMode, 320, () -> {
            suppressBlurClose();
            openDetailWindow(anchorRegion, detailOwner, nestedBubble, darkMode);
        });
        bubble.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> event.consume());
        return bubble;
    }

    private static ImageView createDetailImageView(Image image) {
        Image safeImage = image;
        if (safeImage == null || safeImage.isError()) {
            safeImage = new Image(MergeForwardMessageSupport.class.getResourceAsStream("/images/map.png"));
        }
        ImageView imageView = new ImageView(safeImage);
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(260);
        imageView.setFitHeight(180);
        Rectangle clip = new Rectangle(260, 180);
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        imageView.setClip(clip);
        return imageView;
    }

    /**
     * Package-visible for other bubble helpers; strips HTML to plain text only when tags are
     * detected, and returns other text, including empty text, unchanged.
     */
    static String normalizeMergeText(String text) {
        String normalized = StringUtils.defaultString(text);
        if (normalized.isEmpty()) {
            return normalized;
        }
        if (HtmlUtils.containsHtmlTags(normalized)) {
            return ChatChannelUtils.stripHtmlToPlain(normalized);
        }
        return normalized;
    }

    /**
     * Asks for a preview URL sized to the rounded-up width and height and loads it in the
     * background; a blank URL or any exception shows the bundled placeholder image instead. The
     * view keeps its aspect ratio and is clipped to a rectangle with rounded corners.
     */
    private static ImageView createDetailImageView(MediaPreviewSourceResolver.MediaType mediaType,
                                                   String mediaUrl,
                                                   double width,
                                                   double height) {
        Image image;
        try {
            String previewUrl = MediaMessageBubbleSupport.resolvePreviewUrl(mediaType, mediaUrl, (int) Math.ceil(width), (int) Math.ceil(height));
            image = StringUtils.isBlank(previewUrl)
                    ? new Image(MergeForwardMessageSupport.class.getResourceAsStream("/images/map.png"))
                    : new Image(previewUrl, true);
        } catch (Exception ex) {
            image = new Image(MergeForwardMessageSupport.class.getResourceAsStream("/images/map.png"));
        }
        ImageView imageView = new ImageView(image);
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(width);
        imageView.setFitHeight(height);
        Rectangle clip = new Rectangle(width, height);
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        imageView.setClip(clip);
        return imageView;
    }

    /**
     * Keeps http, https, file, root-absolute and drive-letter paths as they are and prefixes
     * everything else with the session's base head URL: "files/a.png" becomes base plus
     * "files/a.png", while "C:\x.pdf" is kept. Empty input stays empty.
     */
    private static String toAbsoluteMediaUrl(String rawUrl) {
        String normalized = normalizeEscapedUrl(rawUrl);
        if (normalized.isEmpty()) {
            return normalized;
        }
        if (normalized.startsWith("http://") || normalized.startsWith("https://")
                || normalized.startsWith("file:/") || normalized.startsWith("/")
                || normalized.matches("^[A-Za-z]:\\\\.*")) {
            return normalized;
        }
        return BelieveManager.getSessionManager().getBaseHeadUrl() + normalized;
    }

    /**
     * Trims the text and turns JSON-escaped slashes into plain ones: "files\/a.pdf" becomes
     * "files/a.pdf".
     */
    private static String normalizeEscapedUrl(String raw) {
        String normalized = StringUtils.defaultString(raw).trim();
        if (normalized.contains("\\/")) {
            normalized = normalized.replace("\\/", "/");
        }
        return normalized;
    }

    /**
     * Lower-cases the text first, so extensions match in any case, and allows a query string:
     * "files/A.PDF?x=1" matches, while "a b.pdf" does not because the whole text must be free of
     * whitespace.
     */
    private static boolean isDocumentLikeUrl(String text) {
        String normalized = normalizeEscapedUrl(StringUtils.defaultString(text)).trim().toLowerCase(Locale.ENGLISH);
        // The second pattern matches any string without whitespace ending in these extensions,
        // such as a relative media path.
        return normalized.matches("https?://.+\\.(txt|doc|docx|pdf|ppt|pptx|pptxe|ppte|xlsx|xls|zip|rar)(\\?.*)?$")
                || normalized.matches("\\S+\\.(txt|doc|docx|pdf|ppt|pptx|pptxe|ppte|xlsx|xls|zip|rar)(\\?.*)?$");
    }

    /**
     * Drops the query string, then keeps the text after the last '/': "files/a.pdf?x=1" gives
     * "a.pdf"; text with no slash is returned whole.
     */
    private static String extractFilename(String mediaUrl) {
        String normalized = StringUtils.defaultString(mediaUrl);
        int queryIndex = normalized.indexOf('?');
        if (queryIndex >= 0) {
            normalized = normalized.substring(0, queryIndex);
        }
        int slash = normalized.lastIndexOf('/');
        String filename = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return StringUtils.defaultString(filename).trim();
    }

    /**
     * Object content is read from its Url, Title and FileSize keys. String content is tried as
     * JSON object text, then as document XML, whose values override, and otherwise, if it looks
     * like a document path, the path and its file name are used. Results are always trimmed, never
     * null.
     */
    private static DocFields resolveDocFields(JsonElement msgContent) {
        String url = "";
        String title = "";
        String fileSize = "";
        if (msgContent != null && msgContent.isJsonObject()) {
            url = extractObjectField(msgContent, "Url");
            title = extractObjectField(msgContent, "Title");
            fileSize = extractObjectField(msgContent, "FileSize");
        } else if (msgContent != null && msgContent.isJsonPrimitive()) {
            String raw = stringValue(msgContent);
            String trimmedRaw = StringUtils.defaultString(raw).trim();
            if (trimmedRaw.startsWith("{") && trimmedRaw.endsWith("}")) {
                try {
                    JsonElement nested = JsonParser.parseString(trimmedRaw);
                    if (nested != null && nested.isJsonObject()) {
                        JsonObject nestedObj = nested.getAsJsonObject();
                        url = getAsString(nestedObj, "Url");
                        title = getAsString(nestedObj, "Title");
                        fileSize = getAsString(nestedObj, "FileSize");
                    }
                } catch (Exception ex) {
                    logger.debug("parse primitive doc json content failed", ex);
                }
            }
            MsgDocContent parsed = ChatImgAtt.getMsgDocContentFromBody(raw);
            if (parsed != null) {
                url = StringUtils.defaultString(parsed.getUuid()).trim();
                title = StringUtils.defaultString(parsed.getTitle()).trim();
                fileSize = StringUtils.defaultString(parsed.getFileSize()).trim();
            } else if (isDocumentLikeUrl(raw)) {
                url = raw;
                title = extractFilename(raw);
            }
        }
        return new DocFields(
                StringUtils.defaultString(url).trim(),
                StringUtils.defaultString(title).trim(),
                StringUtils.defaultString(fileSize).trim());
    }

    /**
     * Layers sources: the stored object fields (ImgUrl, then Img) or a string payload; the parsed
     * advertisement payload fills or overrides them; if all four are still blank, the database is
     * searched for the nearest stored advertisement. The first URL in the payload then fills the
     * link, a payload that is not an advertisement becomes the document text, and a TITLE tag is
     * the last resort.
     */
    private static AdvertisementFields resolveAdvertisementFields(MergeForwardItem mergeItem) {
        JsonElement msgContent = mergeItem == null ? null : mergeItem.msgContent;
        String title = "";
        String link = "";
        String document = "";
        String imgUrl = "";
        String payload = "";
        if (msgContent != null && msgContent.isJsonObject()) {
            title = extractObjectField(msgContent, "Title");
            link = extractObjectField(msgContent, "Url");
            document = extractObjectField(msgContent, "Document");
            imgUrl = StringUtils.defaultIfBlank(extractObjectField(msgContent, "ImgUrl"), extractObjectField(msgContent, "Img"));
            payload = extractObjectField(msgContent, "Content");
        } else if (msgContent != null && msgContent.isJsonPrimitive()) {
            payload = stringValue(msgContent);
            if (payload.startsWith("http")) {
                link = payload;
            }
        }

        // When the payload is blank, the link text is parsed instead, so a stored bare URL can
        // still be read as an advertisement payload.
        String parseCandidate = decodeXmlEntities(StringUtils.defaultString(payload).trim());
        if (StringUtils.isBlank(parseCandidate)) {
            parseCandidate = decodeXmlEntities(StringUtils.defaultString(link).trim());
        }
        if (ChatRevChannel.isAdvertisementPayload(parseCandidate)) {
            try {
                ChannelAdvertisementContent model = ChatRevChannel.ChannelAdvertisementContentParse(parseCandidate);
                ChatRevChannel.normalizeAdvertisementContent(model);
                if (model != null) {
                    title = StringUtils.defaultIfBlank(StringUtils.defaultString(model.getTitle()).trim(), title);
                    link = StringUtils.defaultIfBlank(StringUtils.defaultString(model.getLink()).trim(), link);
                    document = StringUtils.defaultIfBlank(StringUtils.defaultString(model.getDocument()).trim(), document);
                    imgUrl = StringUtils.defaultIfBlank(StringUtils.defaultString(model.getImgUrl()).trim(), imgUrl);
                }
            } catch (Exception ex) {
                logger.debug("resolve advertisement fields failed", ex);
            }
        }

        if (StringUtils.isBlank(title) && StringUtils.isBlank(link)
                && StringUtils.isBlank(document) && StringUtils.isBlank(imgUrl)) {
            AdvertisementFields repaired = repairAdvertisementFromStoredMessage(mergeItem);
            title = StringUtils.defaultIfBlank(repaired.title, title);
            link = StringUtils.defaultIfBlank(repaired.link, link);
            document = StringUtils.defaultIfBlank(repaired.document, document);
            imgUrl = StringUtils.defaultIfBlank(repaired.imgUrl, imgUrl);
        }

        if (StringUtils.isBlank(link) && StringUtils.isNotBlank(parseCandidate)) {
            link = extractFirstUrl(parseCandidate);
        }
        if (StringUtils.isBlank(document) && StringUtils.isNotBlank(payload) && !ChatRevChannel.isAdvertisementPayload(payload)) {
            document = payload;
        }
        if (StringUtils.isBlank(document) && StringUtils.isNotBlank(parseCandidate)) {
            String titleTag = extractTagValue(parseCandidate, "TITLE");
            document = StringUtils.defaultIfBlank(document, titleTag);
        }

        return new AdvertisementFields(
                StringUtils.defaultString(title).trim(),
                StringUtils.defaultString(link).trim(),
                StringUtils.defaultString(document).trim(),
                StringUtils.defaultString(imgUrl).trim());
    }

    /**
     * Wraps the database search so that any exception ends in empty fields instead of reaching the
     * renderer.
     */
    private static AdvertisementFields repairAdvertisementFromStoredMessage(MergeForwardItem mergeItem) {
        try {
            return findNearestAdvertisementFromDb(mergeItem);
        } catch (Exception ex) {
            logger.debug("repair advertisement from db failed", ex);
            return new AdvertisementFields("", "", "", "");
        }
    }

    /**
     * Parses the item time with the shared pattern and returns empty fields for times in any other
     * form. It looks for a stored advertisement whose integer date is within 24 hours of that
     * value, first for senders starting with the item's sender key and then for any sender, and
     * takes the nearest match.
     */
    private static AdvertisementFields findNearestAdvertisementFromDb(MergeForwardItem mergeItem) {
        if (mergeItem == null || StringUtils.isBlank(mergeItem.msgTime)) {
            return new AdvertisementFields("", "", "", "");
        }
        long targetMs;
        try {
            // The shared formatter is locked while it parses, because SimpleDateFormat keeps
            // mutable state.
            synchronized (MERGE_TIME_FORMAT) {
                targetMs = MERGE_TIME_FORMAT.parse(mergeItem.msgTime).getTime();
            }
        } catch (ParseException ex) {
            return new AdvertisementFields("", "", "", "");
        }

        String civetNo = StringUtils.defaultString(mergeItem.civetNo).trim();
        // A blank sender key becomes "%", which matches every sender; otherwise the key is matched
        // as a prefix of the sender.
        String senderPrefix = StringUtils.isBlank(civetNo) ? "%" : civetNo + "%";
        // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, a window of one day on either side of the
        // target.
        long windowMs = 24L * 60L * 60L * 1000L;
        String sql = String.join(" ",
                "SELECT body FROM Messages",
                "WHERE msgType = 'advertisement'",
                "AND ABS(CAST(date AS INTEGER) - ?) <= ?",
                "AND COALESCE(msgfrom,'') LIKE ?",
                "ORDER BY ABS(CAST(date AS INTEGER) - ?) ASC LIMIT 1");
        List<String> bodies;
        try {
            bodies = SQLiteHelper.executeQuery(
                    sql,
                    rs -> rs.getString("body"),
                    targetMs, windowMs, senderPrefix, targetMs);
        } catch (Exception ex) {
            logger.debug("query nearest advertisement failed sender={} time={}", civetNo, mergeItem.msgTime, ex);
            return new AdvertisementFields("", "", "", "");
        }

        if (bodies == null || bodies.isEmpty() || StringUtils.isBlank(bodies.get(0))) {
            String fallbackSql = String.join(" ",
                    "SELECT body FROM Messages",
                    "WHERE msgType = 'advertisement'",
                    "AND ABS(CAST(date AS INTEGER) - ?) <= ?",
                    "ORDER BY ABS(CAST(date AS INTEGER) - ?) ASC LIMIT 1");
            try {
                bodies = SQLiteHelper.executeQuery(
                        fallbackSql,
                        rs -> rs.getString("body"),
                        targetMs, windowMs, targetMs);
            } catch (Exception ex) {
                logger.debug("fallback query nearest advertisement failed time={}", mergeItem.msgTime, ex);
                return new AdvertisementFields("", "", "", "");
            }
            if (bodies == null || bodies.isEmpty() || StringUtils.isBlank(bodies.get(0))) {
                return new AdvertisementFields("", "", "", "");
            }
        }

        // The stored body is entity-decoded before checking, so an advertisement kept in encoded
        // form is still recognised; a body that is not an advertisement gives empty fields.
        String payload = decodeXmlEntities(StringUtils.defaultString(bodies.get(0)).trim());
        if (!ChatRevChannel.isAdvertisementPayload(payload)) {
            return new AdvertisementFields("", "", "", "");
        }
        try {
            ChannelAdvertisementContent model = ChatRevChannel.ChannelAdvertisementContentParse(payload);
            ChatRevChannel.normalizeAdvertisementContent(model);
            if (model == null) {
                return new AdvertisementFields("", "", "", "");
            }
            return new AdvertisementFields(
                    StringUtils.defaultString(model.getTitle()).trim(),
                    StringUtils.defaultString(model.getLink()).trim(),
                    StringUtils.defaultString(model.getDocument()).trim(),
                    StringUtils.defaultString(model.getImgUrl()).trim());
        } catch (Exception ex) {
            logger.debug("parse repaired advertisement payload failed", ex);
            return new AdvertisementFields("", "", "", "");
        }
    }

    /**
     * Returns the first http or https run that ends at whitespace, a quote or an angle bracket;
     * blank input or no match gives an empty string.
     */
    private static String extractFirstUrl(String input) {
        if (StringUtils.isBlank(input)) {
            return "";
        }
        Matcher matcher = Pattern.compile("(https?://[^\\s\"'<>]+)").matcher(input);
        if (!matcher.find()) {
            return "";
        }
        return StringUtils.defaultString(matcher.group(1)).trim();
    }

    /**
     * Returns the first case-insensitive match of the tag with CDATA markers removed and the text
     * trimmed; the tag name is inserted into the pattern as given.
     */
    private static String extractTagValue(String xmlLike, String tagName) {
        if (StringUtils.isBlank(xmlLike) || StringUtils.isBlank(tagName)) {
            return "";
        }
        Pattern pattern = Pattern.compile("<" + tagName + ">([\\s\\S]*?)</" + tagName + ">", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(xmlLike);
        if (!matcher.find()) {
            return "";
        }
        return StringUtils.defaultString(matcher.group(1))
                .replace("<![CDATA[", "")
                .replace("]]>", "")
                .trim();
    }

    /**
     * Canonical names pass through only with exact letter case; other values are lower-cased and
     * mapped through an alias table, e.g. "sdoc" to Doc and "html" to Advertisement; anything else
     * is inferred from the content shape, and a blank type becomes Text.
     */
    private static String normalizeMergeItemType(String rawType, JsonElement msgContent) {
        String type = StringUtils.defaultString(rawType).trim();
        if (StringUtils.isBlank(type)) {
            return "Text";
        }

        switch (type) {
            case "Text":
            case "Audio":
            case "Image":
            case "Gif":
            case "Doc":
            case "Video":
            case "Map":
            case "Vcard":
            case "Advertisement":
            case "MergeForward":
            case "ShareLocation":
                return type;
            default:
                // 归一化一些常见变体
                String normalized = type.toLowerCase(Locale.ENGLISH);
                switch (normalized) {
                    case "text", "chat", "groupchat", "reply", "normal" -> {
                        return "Text";
                    }
                    case "audio" -> {
                        return "Audio";
                    }
                    case "image" -> {
                        return "Image";
                    }
                    case "gif", "emoji" -> {
                        return "Gif";
                    }
                    case "doc", "sdoc", "file" -> {
                        return "Doc";
                    }
                    case "video" -> {
                        return "Video";
                    }
                    case "map" -> {
                        return "Map";
                    }
                    case "sharelocation" -> {
                        return "ShareLocation";
                    }
                    case "vcard" -> {
                        return "Vcard";
                    }
                    case "html", "notice", "channcel_notice", "advertisement", "announcement" -> {
                        return "Advertisement";
                    }
                    case "mergeforward" -> {
                        return "MergeForward";
                    }
                    default -> {
                        // 如果类型未知，尝试通过 MsgContent 推断
                        return inferTypeFromMsgContent(type, msgContent);
                    }
                }
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: Duration means Audio, coordinates mean
     * Map, CivetNo with HeadUrl means Vcard, Document or ImgUrl means Advertisement, and a
     * document-like Url means Doc. Example: {"Url":"files/a.pdf"} becomes Doc. Otherwise the
     * original trimmed type is returned.
     */
    private static String inferTypeFromMsgContent(String fallbackType, JsonElement msgContent) {
        if (msgContent != null && msgContent.isJsonObject()) {
            JsonObject obj = msgContent.getAsJsonObject();
            // Audio: 包含 Duration
            if (obj.has("Duration")) {
                return "Audio";
            }
            // Map: 包含 Latitude / Longitude
            if (obj.has("Latitude") || obj.has("Longitude")) {
                return "Map";
            }
            // Vcard: 包含 CivetNo 和 HeadUrl
            if (obj.has("CivetNo") && obj.has("HeadUrl")) {
                return "Vcard";
            }
            // Advertisement: 包含 Document / ImgUrl
            if (obj.has("Document") || obj.has("ImgUrl")) {
                return "Advertisement";
            }
            // Doc: 检查 Url 后缀
            if (obj.has("Url")) {
                String url = getAsString(obj, "Url");
                if (isDocumentLikeUrl(url)) {
                    return "Doc";
                }
            }
        }
        return StringUtils.defaultIfBlank(fallbackType, "Text");
    }

    /**
     * Rebuilds an envelope around nested JSON without the whole-text escaping used by
     * buildMergeForwardXml; parseBody still reads it because normalizeJsonPayload returns
     * parseable JSON unchanged. Fresh random ids are used each time, and null or JsonNull input
     * gives an empty string.
     */
    private static String wrapMergeForwardJson(JsonElement jsonElement) {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return "";
        }
        String json = GSON.toJson(jsonElement).replace("\\/", "/");
        return "<content>"
                + "<TYPE>" + MSG_TYPE + "</TYPE>"
                + "<LEVEL>0</LEVEL>"
                + "<MSGID>" + ("nested_" + UUID.randomUUID()) + "</MSGID>"
                + "<SENDID>" + ("nested_" + UUID.randomUUID()) + "</SENDID>"
                + "<STRING></STRING>"
                + "<CONTENT><![CDATA[" + XMLUtils.escapeForCData(json) + "]]></CONTENT>"
                + "</content>";
    }

    /**
     * Latitude, longitude and address tags are written only when they have a value; the address
     * goes inside CDATA so markup characters in it do not break the XML.
     */
    private static String buildMapXmlBody(String address, String latitude, String longitude) {
        StringBuilder builder = new StringBuilder();
        builder.append("<content>");
        builder.append("<TYPE>map</TYPE>");
        builder.append("<LEVEL>0</LEVEL>");
        builder.append("<MSGID>").append("merge_map_").append(UUID.randomUUID()).append("</MSGID>");
        if (StringUtils.isNotBlank(latitude)) {
            builder.append("<LATITUDE>").append(latitude).append("</LATITUDE>");
        }
        if (StringUtils.isNotBlank(longitude)) {
            builder.append("<LONGITUDE>").append(longitude).append("</LONGITUDE>");
        }
        if (StringUtils.isNotBlank(address)) {
            builder.append("<ADDRESS><![CDATA[").append(XMLUtils.escapeForCData(address)).append("]]></ADDRESS>");
        }
        builder.append("</content>");
        return builder.toString();
    }

    private static String formatAudioDuration(String rawDuration) {
        String normalized = StringUtils.defaultString(rawDuration).trim();
        if (!normalized.matches("\\d+")) {
            return "";
        }
        long totalMs = Long.parseLong(normalized);
        long seconds = Math.max(0L, totalMs / 1000L);
        long minutes = seconds / 60L;
        long remainSeconds = seconds % 60L;
        return String.format(Locale.US, "%02d:%02d", minutes, remainSeconds);
    }

    /**
     * Returns the window of the anchor's scene, or null when there is no anchor or it is not in a
     * scene.
     */
    private static Window resolveOwner(Region anchorRegion) {
        if (anchorRegion != null && anchorRegion.getScene() != null) {
            return anchorRegion.getScene().getWindow();
        }
        return null;
    }

    /**
     * Prefers the anchor's window and falls back to the given owner, which may itself be null.
     */
    private static Window resolveRootWindow(Region anchorRegion, Window fallbackOwner) {
        Window anchorOwner = resolveOwner(anchorRegion);
        return anchorOwner != null ? anchorOwner : fallbackOwner;
    }

    private static void registerDetailWindow(Stage dialog) {
        synchronized (OPEN_DETAIL_WINDOWS) {
            OPEN_DETAIL_WINDOWS.add(dialog);
        }
    }

    private static void unregisterDetailWindow(Stage dialog) {
        synchronized (OPEN_DETAIL_WINDOWS) {
            OPEN_DETAIL_WINDOWS.remove(dialog);
        }
    }

    /**
     * Adds at most one listener per root window. When that window gains focus while detail windows
     * are open, the listener either uses up a pending skip or closes all of them; the skip is not
     * used up when no detail windows are open.
     */
    private static void registerRootWindowListener(Window rootWindow) {
        synchronized (ROOT_WINDOW_FOCUS_LISTENERS) {
            if (ROOT_WINDOW_FOCUS_LISTENERS.containsKey(rootWindow)) {
                return;
            }
            ChangeListener<Boolean> listener = (obs, wasFocused, isFocused) -> {
                // Boolean.TRUE.equals treats a null focus value as not focused.
                if (Boolean.TRUE.equals(isFocused) && hasOpenDetailWindows()) {
                    if (consumePendingBlurSkip()) {
                        return;
                    }
                    closeAllDetailWindows();
                }
            };
            rootWindow.focusedProperty().addListener(listener);
            ROOT_WINDOW_FOCUS_LISTENERS.put(rootWindow, listener);
        }
    }

    /**
     * Returns true only when the owner is a Stage that is currently a tracked detail window.
     */
    private static boolean isNestedMergeDetailOwner(Window owner) {
        if (owner instanceof Stage ownerStage) {
            synchronized (OPEN_DETAIL_WINDOWS) {
                return OPEN_DETAIL_WINDOWS.contains(ownerStage);
            }
        }
        return false;
    }

    private static boolean hasOpenDetailWindows() {
        synchronized (OPEN_DETAIL_WINDOWS) {
            return !OPEN_DETAIL_WINDOWS.isEmpty();
        }
    }

    /**
     * Public entry point for closing every detail window: it returns at once when none are open
     * and closes directly on the FX thread, otherwise through runLater. runLater throws
     * IllegalStateException when the toolkit is not running, and in that case the windows are
     * closed on the calling thread.
     */
    public static void closeOpenDetailWindows() {
        if (!hasOpenDetailWindows()) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            closeAllDetailWindows();
            return;
        }
        try {
            Platform.runLater(MergeForwardMessageSupport::closeAllDetailWindows);
        } catch (IllegalStateException ex) {
            closeAllDetailWindows();
        }
    }

    /**
     * Copies and clears the set while holding its lock, then closes outside the lock from newest
     * to oldest, so nested windows close before their parents; because the set is already empty,
     * each onHidden unregister finds nothing to remove.
     */
    private static void closeAllDetailWindows() {
        List<Stage> windowsToClose;
        synchronized (OPEN_DETAIL_WINDOWS) {
            windowsToClose = new ArrayList<>(OPEN_DETAIL_WINDOWS);
            OPEN_DETAIL_WINDOWS.clear();
        }
        for (int i = windowsToClose.size() - 1; i >= 0; i--) {
            Stage stage = windowsToClose.get(i);
            if (stage != null && stage.isShowing()) {
                stage.close();
            }
        }
    }

    /**
     * Sets rather than adds to the flag, so several calls before the next focus gain still skip
     * only one close.
     */
    private static void suppressBlurClose() {
        PENDING_INTERNAL_BLUR_SKIPS.set(1);
    }

    private static boolean consumePendingBlurSkip() {
        return PENDING_INTERNAL_BLUR_SKIPS.getAndSet(0) > 0;
    }

    /**
     * Example: 500 gives "500B", 1536 gives "1.5K", 1048576 gives "1.0M". Text that is not a whole
     * number, such as "2MB", is returned unchanged; blank gives an empty string.
     */
    private static String formatFileSize(String rawSize) {
        String normalized = StringUtils.defaultString(rawSize).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        try {
            long bytes = Long.parseLong(normalized);
            if (bytes >= 1024L * 1024L) {
                return String.format(Locale.US, "%.1fM", bytes / 1024.0 / 1024.0);
            }
            if (bytes >= 1024L) {
                return String.format(Locale.US, "%.1fK", bytes / 1024.0);
            }
            return bytes + "B";
        } catch (Exception ex) {
            return normalized;
        }
    }

    /**
     * Returns an empty string for anything that is not a JSON object, including null and
     * primitives.
     */
    private static String extractObjectField(JsonElement element, String key) {
        if (element != null && element.isJsonObject()) {
            return getAsString(element.getAsJsonObject(), key);
        }
        return "";
    }

    /**
     * A missing key or JSON null gives an empty string; a primitive gives its text; an object or
     * array gives its JSON text.
     */
    private static String getAsString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        JsonElement element = object.get(key);
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        return element.toString();
    }

    /**
     * Turns null into an empty JSON object and any other value into a JSON string.
     */
    private static JsonElement primitive(String value) {
        return value == null ? new JsonObject() : GSON.toJsonTree(value);
    }

    /**
     * Same conversion as getAsString but for a bare element: null or JSON null gives empty, a
     * primitive gives its text, anything else gives its JSON text.
     */
    private static String stringValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        return element.toString();
    }

    /**
     * Units are binary and case-insensitive, and larger units are tested first because "MB" also
     * ends with "B": "1.5MB" gives 1572864, "2KB" 2048, "300B" 300 and "512" 512. Any other text
     * gives 0 and is logged at debug level.
     */
    private static long parseFileSizeBytes(String fileSizeLabel) {
        String normalized = StringUtils.defaultString(fileSizeLabel).trim().toUpperCase(Locale.ENGLISH);
        if (normalized.isEmpty()) {
            return 0L;
        }
        try {
            if (normalized.endsWith("GB")) {
                return (long) (Double.parseDouble(normalized.replace("GB", "").trim()) * 1024.0 * 1024.0 * 1024.0);
            }
            if (normalized.endsWith("MB")) {
                return (long) (Double.parseDouble(normalized.replace("MB", "").trim()) * 1024.0 * 1024.0);
            }
            if (normalized.endsWith("KB")) {
                return (long) (Double.parseDouble(normalized.replace("KB", "").trim()) * 1024.0);
            }
            if (normalized.endsWith("B")) {
                return Long.parseLong(normalized.replace("B", "").trim());
            }
            return Long.parseLong(normalized);
        } catch (Exception ex) {
            logger.debug("parse merge file size failed label={}", fileSizeLabel, ex);
            return 0L;
        }
    }

    /**
     * Keeps the text before '@' when '@' is not the first character; otherwise it returns the
     * trimmed input.
     */
    private static String toUserNo(String jid) {
        String normalized = StringUtils.defaultString(jid).trim();
        int at = normalized.indexOf('@');
        return at > 0 ? normalized.substring(0, at) : normalized;
    }

    /**
     * Uses the fallback text when no i18n helper is available or the key resolves to blank.
     */
    private static String localized(String key, String fallback) {
        if (BelieveManager.getI18nUtil() == null) {
            return fallback;
        }
        String value = BelieveManager.getI18nUtil().get(key);
        return StringUtils.isBlank(value) ? fallback : value;
    }

    /**
     * Parse result: title and summary come from the items, footer is a localized label, rawJson is
     * the normalized payload text, and items are sorted by time text.
     */
    public static final class ParsedMergeForward {
        private final String title;
        private final String summary;
        private final String footer;
        private final String rawJson;
        private final List<MergeForwardItem> items;

        private ParsedMergeForward(String title, String summary, String footer, String rawJson, List<MergeForwardItem> items) {
            this.title = title;
            this.summary = summary;
            this.footer = footer;
            this.rawJson = rawJson;
            this.items = items;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public String getFooter() {
            return footer;
        }

        public String getRawJson() {
            return rawJson;
        }

        public List<MergeForwardItem> getItems() {
            return items;
        }
    }

    /**
     * One forwarded message as read from the payload: civetNo holds the sender key (domain JID
     * when present, else the number), and msgType is already normalized.
     */
    public static final class MergeForwardItem {
        private final String nickName;
        private final String msgTime;
        private final String msgType;
        private final JsonElement msgContent;
        private final String civetNo;
        private final String headUrl;

        private MergeForwardItem(String nickName,
                                 String msgTime,
                                 String msgType,
                                 JsonElement msgContent,
                                 String civetNo,
                                 String headUrl) {
            this.nickName = nickName;
            this.msgTime = msgTime;
            this.msgType = msgType;
            this.msgContent = msgContent;
            this.civetNo = civetNo;
            this.headUrl = headUrl;
        }

        public String getNickName() {
            return nickName;
        }

        public String getMsgTime() {
            return msgTime;
        }

        public String getMsgType() {
            return msgType;
        }

        public JsonElement getMsgContent() {
            return msgContent;
        }

        public String getCivetNo() {
            return civetNo;
        }

        public String getHeadUrl() {
            return headUrl;
        }
    }

    /**
     * Document fields resolved from item content; all values are trimmed strings and never null.
     */
    private record DocFields(String url, String title, String fileSize) {
    }

    /**
     * exists separates a real database hit from the empty default, which normalizeMsgType relies
     * on when it decides whether text is a document.
     */
    private record DocMeta(String title, String fileSize, boolean exists) {
    }

    /**
     * Advertisement display fields; any of them may be blank, and all blank means nothing could be
     * resolved.
     */
    private record AdvertisementFields(String title, String link, String document, String imgUrl) {
    }

    /**
     * One bubble's resolved data before serialization: userNo and jid become the two Members keys,
     * and msgContent already has the layout its msgType needs.
     */
    private static final class MergeSourceMessage {
        private final String userNo;
        private final String jid;
        private final String nickName;
        private final String headUrl;
        private final String msgTime;
        private final String msgType;
        private final JsonElement msgContent;

        private MergeSourceMessage(String userNo, String jid, String nickName, String headUrl, String msgTime, String msgType, JsonElement msgContent) {
            this.userNo = userNo;
            this.jid = jid;
            this.nickName = nickName;
            this.headUrl = headUrl;
            this.msgTime = msgTime;
            this.msgType = msgType;
            this.msgContent = msgContent;
        }
    }
}
