/*
 * Shows a modal window that asks the user to confirm sharing chat messages with chosen recipients,
 * and returns the optional note the user typed. show lays out recipient avatars, up to three
 * message previews with a count of the rest, the forward mode and a note field. It then blocks in
 * showAndWait until Cancel, Escape, the share button or Shortcut+Enter closes the window. A
 * one-element array records whether sharing was confirmed, and resolveResult turns that flag and
 * the note into the result. Preview text comes from buildContentModel and summarize, which map
 * each message type to a short label and scan the raw string of very large composite messages
 * instead of parsing them.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.CompositeMessageSupport;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.CompositeMessage;
import com.zentaria.f914.models.MessageBubble;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;

final class MessageShareConfirmationDialog {

    /**
     * Number of messages summarized in the dialog; any beyond it appear only as a count, e.g. five
     * selected messages give three previews and a "2 more" line.
     */
    private static final int MAX_PREVIEWS = 3;
    /**
     * Composite content longer than 256 × 1024 = 262,144 characters is not parsed here;
     * summarizeLargeComposite counts markers in the raw string instead.
     */
    private static final int MAX_SYNC_COMPOSITE_PREVIEW_LENGTH = 256 * 1024;

    private MessageShareConfirmationDialog() {
    }

    /**
     * Returns empty without opening a window when any argument is null or either list is empty,
     * and also when the user cancels; on confirm returns the trimmed note, possibly "".
     * showAndWait blocks the caller until the window closes, so this must run on the JavaFX
     * application thread.
     */
    static Optional<String> show(Window owner, List<Recipient> recipientData, List<MessageBubble> messages, boolean mergeMode, boolean lightMode) {
        if (owner == null || recipientData == null || recipientData.isEmpty() || messages == null || messages.isEmpty()) {
            return Optional.empty();
        }

        Stage dialog = new Stage();
        dialog.initOwner(owner);
        dialog.initModality(Modality.APPLICATION_MODAL);
        // A transparent stage has no system title bar, so closing relies on the buttons and keys
        // wired below; the scene fill is set transparent to match.
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setTitle(localized("message.share.confirm.title", "確認分享"));

        Label title = new Label(localized("message.share.confirm.title", "確認分享"));
        title.getStyleClass().add("message-share-confirmation-title");

        ContentModel contentModel = buildContentModel(recipientData, messages);

        // The count comes from the content model, which equals recipientData.size() here because
        // the list was checked to be non-null.
        Label recipientTitle = new Label(MessageFormat.format(localized("message.share.recipients", "分享對象（{0}）"), contentModel.recipientCount()));
        recipientTitle.getStyleClass().add("message-share-confirmation-section-title");

        FlowPane recipients = new FlowPane(14, 10);
        recipients.getStyleClass().add("message-share-confirmation-recipients");
        for (Recipient recipient : recipientData) {
            ImageView avatar = new ImageView(recipient.avatar());
            avatar.setFitWidth(48);
            avatar.setFitHeight(48);
            avatar.setPreserveRatio(false);
            avatar.setSmooth(true);
            // A circle centred at (24, 24) with radius 24 clips the 48×48 avatar to a disc.
            avatar.setClip(new Circle(24, 24, 24));

            StackPane avatarShell = new StackPane(avatar);
            avatarShell.setMinSize(52, 52);
            avatarShell.setPrefSize(52, 52);
            avatarShell.setMaxSize(52, 52);
            avatarShell.getStyleClass().add("message-share-confirmation-avatar");

            // Null or blank names show a dash, and names wider than 96 pixels are cut with an
            // ellipsis.
            Label name = new Label(StringUtils.defaultIfBlank(recipient.name(), "—"));
            name.setMaxWidth(96);
            name.setTextOverrun(OverrunStyle.ELLIPSIS);
            name.getStyleClass().add("message-share-confirmation-recipient-name");

            VBox recipientView = new VBox(6, avatarShell, name);
            recipientView.setAlignment(Pos.TOP_CENTER);
            recipientView.getStyleClass().add("message-share-confirmation-recipient");
            recipients.getChildren().add(recipientView);
        }

        // Counts every selected message, while the previews below show at most MAX_PREVIEWS of
        // them.
        Label messageTitle = new Label(MessageFormat.format(localized("message.share.messages", "已選訊息（{0}）"), messages.size()));
        messageTitle.getStyleClass().add("message-share-confirmation-section-title");

        VBox previews = new VBox(6);
        previews.getStyleClass().add("message-share-confirmation-previews");
        contentModel.previews().forEach(summary -> {
            Label preview = new Label(summary);
            preview.setMaxWidth(Double.MAX_VALUE);
            preview.setWrapText(false);
            preview.getStyleClass().add("message-share-confirmation-preview");
            previews.getChildren().add(preview);
        });
        // Only present when more than MAX_PREVIEWS messages were selected, e.g. 5 selected gives
        // "2".
        if (contentModel.remainingMessageCount() > 0) {
            Label more = new Label(MessageFormat.format(localized("message.share.more", "另有 {0} 則訊息"), contentModel.remainingMessageCount()));
            more.getStyleClass().add("message-share-confirmation-more");
            previews.getChildren().add(more);
        }

        // mergeMode only picks this label; nothing else in the dialog depends on it.
        Label mode = new Label(mergeMode
                ? localized("message.forward.mode.merge", "合併轉發")
                : localized("message.forward.mode.individual", "逐條轉發"));
        mode.getStyleClass().add("message-share-confirmation-mode");

        Label noteTitle = new Label(localized("message.share.note", "附加訊息（選填）"));
        noteTitle.getStyleClass().add("message-share-confirmation-section-title");

        EmojiComposerArea note = new EmojiComposerArea();
        note.setPromptText(localized("message.share.note.prompt", "輸入要一併傳送的文字訊息"));
        note.setMinHeight(48);
        note.setPrefHeight(48);
        note.setMaxHeight(96);
        note.getStyleClass().add("message-share-confirmation-note");
        StackPane noteShell = new StackPane(note);
        noteShell.getStyleClass().add("message-share-confirmation-note-shell");

        Button cancel = new Button(localized("message.chatroomGroup.cancelBtn", "取消"));
        cancel.getStyleClass().add("message-share-confirmation-cancel");
        // The button label counts recipients, not messages.
        Button share = new Button(MessageFormat.format(localized("message.share.send.count", "分享（{0}）"), recipientData.size()));
        share.getStyleClass().addAll("modal-close-button", "message-share-confirmation-send");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(10, spacer, cancel, share);
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.getStyleClass().add("message-share-confirmation-actions");

        VBox root = new VBox(12, title, recipientTitle, recipients, messageTitle, previews, mode, noteTitle, noteShell, actions);
        root.getStyleClass().addAll("chatroom", "popup-container", "message-share-confirmation");
        root.setPadding(new Insets(20));
        // Root width is fixed to the owner scene root's width, and its height is used as a minimum
        // when positive; without an owner scene the width falls back to 520 with no minimum
        // height. With the positioning in onShown this lines the dialog up with the owner window.
        double dialogWidth = owner.getScene() != null ? owner.getScene().getRoot().getLayoutBounds().getWidth() : 520;
        double dialogHeight = owner.getScene() != null ? owner.getScene().getRoot().getLayoutBounds().getHeight() : 0;
        root.setPrefWidth(dialogWidth);
        root.setMinWidth(dialogWidth);
        root.setMaxWidth(dialogWidth);
        if (dialogHeight > 0) {
            root.setMinHeight(dialogHeight);
        }

        // The array holder lets the button lambda set the flag, since captured locals must be
        // effectively final; it is read after showAndWait returns.
        final boolean[] confirmed = {false};
        cancel.setOnAction(event -> dialog.close());
        share.setOnAction(event -> {
            confirmed[0] = true;
            dialog.close();
        });

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // Loads the main-window stylesheet and the message theme for the light or dark mode, so
        // the style classes added above resolve.
        scene.getStylesheets().add(MessageShareConfirmationDialog.class.getResource(lightMode
                ? "/mainwindows/MainWindows.css"
                : "/mainwindows/MainWindows-dark.css").toExternalForm());
        scene.getStylesheets().add(MessageShareConfirmationDialog.class.getResource(lightMode
                ? "/messages/light-theme.css"
                : "/messages/dark-theme.css").toExternalForm());
        // Escape closes without confirming; Shortcut+Enter (Ctrl, or Cmd on macOS) fires the share
        // button so it takes the same path as a click, and the event is consumed.
        scene.setOnKeyPressed(event -> {
            if (isCancelKey(event.getCode())) {
                dialog.close();
            } else if (isConfirmShortcut(event.getCode(), event.isShortcutDown())) {
                share.fire();
                event.consume();
            }
        });
        dialog.setScene(scene);
        // Position is set once the window is showing, at the owner's top-left corner, and focus
        // goes to the note field so the user can type at once.
        dialog.setOnShown(event -> {
            dialog.setX(owner.getX());
            dialog.setY(owner.getY());
            note.requestFocus();
        });
        dialog.showAndWait();
        // The note is read after the window has closed and is ignored unless the user confirmed.
        return resolveResult(confirmed[0], note.getText());
    }

    static boolean isCancelKey(KeyCode code) {
        return code == KeyCode.ESCAPE;
    }

    /**
     * Both conditions are required, so plain Enter returns false and does not confirm.
     */
    static boolean isConfirmShortcut(KeyCode code, boolean shortcutDown) {
        return code == KeyCode.ENTER && shortcutDown;
    }

    /**
     * trimToEmpty turns a null note into "", so a confirmed result is never empty; e.g. "  hi "
     * gives Optional.of("hi").
     */
    static Optional<String> resolveResult(boolean confirmed, String noteText) {
        return confirmed
                ? Optional.of(StringUtils.trimToEmpty(noteText))
                : Optional.empty();
    }

    /**
     * Null lists count as empty: null recipients give count 0, null messages give no previews and
     * 0 remaining. For 7 messages: 3 previews and max(0, 7 − 3) = 4 remaining; for 2 messages: 2
     * previews and max(0, −1) = 0. List.copyOf hands out an unmodifiable previews list.
     */
    static ContentModel buildContentModel(List<Recipient> recipients, List<MessageBubble> messages) {
        int recipientCount = recipients == null ? 0 : recipients.size();
        List<MessageBubble> safeMessages = messages == null ? List.of() : messages;
        List<String> previews = new ArrayList<>(Math.min(MAX_PREVIEWS, safeMessages.size()));
        safeMessages.stream()
                .limit(MAX_PREVIEWS)
                .map(MessageShareConfirmationDialog::summarize)
                .forEach(previews::add);
        return new ContentModel(recipientCount, List.copyOf(previews), Math.max(0, safeMessages.size() - MAX_PREVIEWS));
    }

    /**
     * A null message gives the unsupported label. Otherwise the type is matched
     * case-insensitively, with a null type treated as "text": media types map to fixed labels,
     * documents use their file title when not blank, composites go through summarizeComposite, and
     * any other type shows its normalized text content cut to 100 characters.
     */
    static String summarize(MessageBubble message) {
        if (message == null) {
            return localized("message.share.preview.unknown", "不支援的訊息");
        }
        // Locale.ROOT keeps lowercasing independent of the user's locale, e.g. Turkish dotted and
        // dotless i.
        String type = StringUtils.defaultString(message.getMessageType(), "text")
                .toLowerCase(Locale.ROOT);
        String summary = switch (type) {
            case "image" -> localized("message.chatroomList.imgMsg", "[圖片]");
            case "gif" -> localized("message.chatroomList.gifMsg", "[GIF]");
            case "video" -> localized("message.chatroomList.videoMsg", "[影片]");
            case "audio" -> localized("message.chatroomList.audioMsg", "[語音]");
            case "doc", "sdoc" ->
                    StringUtils.defaultIfBlank(message.getFileTitle(), localized("message.chatroomList.docMsg", "[文件]"));
            case "vcard" -> localized("message.chatroomList.vcardMsg", "[聯絡人]");
            case "mergeforward" ->
                    localized("message.mergeforward.record", "[聊天記錄]");
            case "composite" -> summarizeComposite(message);
            default -> abbreviate(MessageForwardSupport.normalizeForwardTextContent(message.getContent()));
        };
        return summary;
    }

    /**
     * Uses the message's parsed composite when present; otherwise parses the content only within
     * the size limit. If there is still none and the content is over the limit, the raw scan is
     * used; if parsing failed under the limit, null goes to preview along with the
     * unreadable-message fallback.
     */
    private static String summarizeComposite(MessageBubble message) {
        CompositeMessage composite = message.getCompositeMessage();
        String rawContent = StringUtils.defaultString(message.getContent());
        if (composite == null && rawContent.length() <= MAX_SYNC_COMPOSITE_PREVIEW_LENGTH) {
            composite = CompositeMessageSupport.parse(message.getContent());
        }
        if (composite == null && rawContent.length() > MAX_SYNC_COMPOSITE_PREVIEW_LENGTH) {
            return abbreviate(summarizeLargeComposite(rawContent));
        }
        return abbreviate(CompositeMessageSupport.preview(composite,
                localized("message.composite.unreadable", "無法讀取多圖文訊息")));
    }

    // Too large to parse here: count attachment types by scanning the raw content.
    private static String summarizeLargeComposite(String rawContent) {
        // Tokens must match exactly, with no spaces around the colon and this capitalization;
        // other spellings are not counted.
        int pictures = countOccurrences(rawContent, "\"Type\":\"Picture\"");
        int gifs = countOccurrences(rawContent, "\"Type\":\"Gif\"");
        int videos = countOccurrences(rawContent, "\"Type\":\"Video\"");
        int files = countOccurrences(rawContent, "\"Type\":\"Doc\"")
                + countOccurrences(rawContent, "\"Type\":\"Sdoc\"");
        int total = pictures + gifs + videos + files;
        String text = extractEnvelopeText(rawContent);

        String prefix;
        // total == 0 is checked first because an empty scan would otherwise pass pictures == total
        // (0 == 0). Example: 4 Picture markers alone give the images label with 4; 2 Picture and 1
        // Doc give total 3, matching neither single-kind case, so the attachments label with 3.
        // Gif or Video markers always land in the attachments label.
        if (total == 0) {
            prefix = localized("message.share.preview.attachment", "[附件]");
        } else if (pictures == total) {
            prefix = MessageFormat.format(localized("message.share.preview.images", "[圖片 {0} 張]"), pictures);
        } else if (files == total) {
            prefix = MessageFormat.format(localized("message.share.preview.files", "[檔案 {0} 個]"), files);
        } else {
            prefix = MessageFormat.format(localized("message.share.preview.attachments", "[附件 {0} 個]"), total);
        }
        // Envelope text, when present, follows the prefix after one space.
        return StringUtils.isBlank(text) ? prefix : prefix + " " + text;
    }

    /**
     * Counts non-overlapping matches because the search resumes after each one, e.g. "aaaa" with
     * "aa" counts 2.
     */
    private static int countOccurrences(String value, String token) {
        int count = 0;
        int fromIndex = 0;
        while ((fromIndex = value.indexOf(token, fromIndex)) >= 0) {
            count += 1;
            fromIndex += token.length();
        }
        return count;
    }

    /**
     * Takes the text between the first <STRING> and the next </STRING>, returning "" when either
     * tag is missing or the end is not after the start. Math.max keeps the end search from
     * starting at -1 when there is no opening tag.
     */
    private static String extractEnvelopeText(String rawContent) {
        int stringStart = rawContent.indexOf("<STRING>");
        int stringEnd = rawContent.indexOf("</STRING>", Math.max(0, stringStart));
        if (stringStart < 0 || stringEnd <= stringStart) {
            return "";
        }
        // Trimming comes first because the CDATA markers are removed only at the very start and
        // end.
        String text = rawContent.substring(stringStart + "<STRING>".length(), stringEnd).trim();
        text = StringUtils.removeStart(text, "<![CDATA[");
        text = StringUtils.removeEnd(text, "]]>");
        return StringUtils.normalizeSpace(text);
    }

    /**
     * Null becomes "", whitespace runs collapse to one space, blank becomes a dash, and the result
     * is cut to 100 characters including the "..." marker.
     */
    private static String abbreviate(String text) {
        String normalized = StringUtils.normalizeSpace(StringUtils.defaultString(text));
        return StringUtils.abbreviate(StringUtils.defaultIfBlank(normalized, "—"), 100);
    }

    /**
     * Falls back to the given default when the lookup is blank or returns the key itself, which
     * counts as a missing translation.
     */
    private static String localized(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        return StringUtils.isBlank(value) || key.equals(value) ? fallback : value;
    }

    record Recipient(String name, Image avatar) {
    }

    /**
     * remainingMessageCount is the number of selected messages beyond those previewed.
     */
    record ContentModel(int recipientCount, List<String> previews, int remainingMessageCount) {
    }
}
