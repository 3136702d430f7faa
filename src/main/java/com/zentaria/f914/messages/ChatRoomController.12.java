package com.zentaria.f914.messages;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.UnicodeUtils;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger =
            LoggerFactory.getLogger(ChatRoomController.class);

    // ====== FXML UI ======
    @FXML
    private BorderPane rootPane;
    @FXML
    private ListView<MessageBubble> messageList;

    private boolean darkMode = false;

    // ====== Current room context ======
    private String roomId;       // Current room id
    private long lastTimestamp;  // Smallest timestamp already loaded

    /**
     * Walks parents up to the scene root. A node counts as inside its own container.
     */
    private boolean isNodeInContainer(Node node, Region container) {
        Node current = node;
        while (current != null) {
            if (current == container) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * Outside channels the width falls back from the list width, to the root width minus 220, to
     * 560. The result is clamped to 260..680 after a 180px inset. For example, a 900px list gives
     * 680 and a 300px list gives 260.
     */
    private double computeMarkdownBubbleWidth() {
        if (isChannelRoom()) {
            // Keep the markdown body within the same actual bubble width as normal long messages.
            return Math.max(220, computeMessageBubbleWidth(computeAvailableCellWidth()));
        }
        double width = (messageList != null ? messageList.getWidth() : 0);
        if (width <= 0 && rootPane != null) {
            width = rootPane.getWidth() - 220;
        } else if (width <= 0) {
            width = 560;
        }
        return Math.max(260, Math.min(680, width - 180));
    }

    private double computeMessageBubbleWidth() {
        return computeMessageBubbleWidth(computeAvailableCellWidth());
    }

    /**
     * Outside channels the non-channel bubble width uses the same fallback chain with different
     * constants. For example, an 800px list gives 660, clamped to 260..760.
     */
    private double computeMessageBubbleWidth(double availableCellWidth) {
        if (isChannelRoom()) {
            // Channel bubble limit = content max width - avatar - spacing
            return Math.max(220, computeChannelMessageContentMaxWidth(availableCellWidth) - computeMessageAvatarWidth() - 12);
        }
        double width = (messageList != null ? messageList.getWidth() : 0);
        if (width <= 0 && rootPane != null) width = rootPane.getWidth() - 180;
        else if (width <= 0) width = 520;
        return Math.max(260, Math.min(760, width - 140));
    }

    private boolean isChannelRoom() {
        // Channel rooms are identified only by the "public_" prefix of the room id.
        return roomId != null && roomId.startsWith("public_");
    }

    /**
     * Channel HTML cards are block-level message content and are centered.
     */
    private boolean isCenteredChannelCardMessage(MessageBubble item) {
        // Only html-typed messages in channel rooms are centered. The type comparison trims
        // whitespace and ignores case.
        if (!isChannelRoom() || item == null) {
            return false;
        }

        String messageType = StringUtils.defaultString(item.getMessageType()).trim();
        return "html".equalsIgnoreCase(messageType);
    }

    /**
     * The cell width is never below 280, so every derived width has a positive base even before
     * layout, when getWidth() is 0.
     */
    private double computeAvailableCellWidth() {
        double width = (messageList != null ? messageList.getWidth() : 0);
        if (width <= 0 && rootPane != null) {
            width = rootPane.getWidth() - 40;
        } else if (width <= 0) {
            width = 560;
        }
        return Math.max(280, width - 24);
    }

    /**
     * Max content width of channel messages: the cell width minus an inset,
     * capped at three quarters of the cell.
     */
    private double computeChannelMessageContentMaxWidth() {
        return computeChannelMessageContentMaxWidth(computeAvailableCellWidth());
    }

    /**
     * The 260 floor can exceed the 0.75 cap only below about 347px. Because availableCellWidth is
     * at least 280, the 0.75 cap always wins there, for example 280 gives 210.
     */
    private double computeChannelMessageContentMaxWidth(double availableCellWidth) {
        double safeWidth = Math.max(260, availableCellWidth - 96);
        return Math.min(safeWidth, availableCellWidth * 0.75);
    }

    private double computeCenteredChannelCardWidth() {
        return computeCenteredChannelCardWidth(computeAvailableCellWidth());
    }

    /**
     * For example, a cell of 500 gives 412, and a cell of 1200 is capped at 860.
     */
    private double computeCenteredChannelCardWidth(double availableCellWidth) {
        return Math.min(860, Math.max(300, availableCellWidth - 88));
    }

    /**
     * A measured cell width wins. Before layout, when cellWidth is 0, the computed available width
     * is capped at 860.
     */
    private double computeCellContentWidth(double cellWidth) {
        if (cellWidth > 0) {
            return Math.max(280, cellWidth - 28);
        }
        double availableCellWidth = computeAvailableCellWidth();
        return Math.min(860, availableCellWidth);
    }

    private double computeMessageAvatarWidth() {
        return 43;
    }

    private Node buildNativeChannelCard(String rawHtml) {
        // Entities are unescaped first, so HTML stored in escaped form still matches the tag
        // patterns.
        String html = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(rawHtml));
        if (html.isBlank()) {
            return null;
        }

        ChannelCardData card = parseChannelCardData(html);
        if (card == null) {
            return null;
        }

        // Inside channels the card uses the centered card width. Elsewhere it follows the message
        // bubble width, clamped to 320..860.
        double cardWidth = isChannelRoom()
                ? computeCenteredChannelCardWidth()
                : Math.max(320, Math.min(860, computeMessageBubbleWidth()));
        VBox cardBox = new VBox(10);
        cardBox.setPrefWidth(cardWidth);
        cardBox.setMaxWidth(cardWidth);
        cardBox.setFillWidth(true);

        Label titleLabel = new Label(card.title);
        titleLabel.setWrapText(true);
        titleLabel.setStyle("-fx-text-fill: " + (darkMode ? "#f3f6ff" : "#1f2a37") + "; -fx-font-size: 16px; -fx-font-weight: bold;");

        Label documentLabel = new Label(card.document);
        documentLabel.setWrapText(true);
        documentLabel.setStyle("-fx-text-fill: " + (darkMode ? "#d7dfef" : "#475569") + "; -fx-font-size: 13px;");

        Label timeLabel = new Label(card.publishTime);
        timeLabel.setStyle("-fx-text-fill: " + (darkMode ? "#9aa6bf" : "#7c8799") + "; -fx-font-size: 12px;");

        VBox textBox = new VBox(2, titleLabel);
        if (!card.document.isBlank()) {
            textBox.getChildren().add(documentLabel);
        }
        if (!card.publishTime.isBlank()) {
            textBox.getChildren().add(timeLabel);
        }
        cardBox.getChildren().add(textBox);

        // The hero image is 20px narrower than the card but at least 220px wide, at a fixed 220px
        // height.
        StackPane heroImage = createChannelCardImage(card.imageUrl, Math.max(220, cardWidth - 20), 220, 16, false);
        if (heroImage != null) {
            if (!card.link.isBlank()) {
                bindChannelCardOpenLink(heroImage, card.link);
            }
            cardBox.getChildren().add(heroImage);
        }

        if (!card.items.isEmpty()) {
            VBox itemList = new VBox(0);
            for (ChannelCardItem item : card.items) {
                HBox row = new HBox(12);
                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(10, 0, 10, 0));
                row.setCursor(Cursor.HAND);
                row.setStyle("-fx-border-color: " + (darkMode ? "#424242" : "#e8edf4") + "; -fx-border-width: 0 0 1 0;");

                Label titleItem = new Label(item.title);
                titleItem.setWrapText(true);
                // 130px is reserved for the spacing, the spacer and the 60px thumbnail. For
                // example, a 600px card gives titles a maximum width of 470px.
                titleItem.setMaxWidth(Math.max(220, cardWidth - 130));
                titleItem.setStyle("-fx-text-fill: " + (darkMode ? "#e8edf8" : "#253041") + "; -fx-font-size: 14px;");

                Region spacer = new Region();
                HBox.setHgrow(spacer, Priority.ALWAYS);

                StackPane thumb = createChannelCardImage(item.imageUrl, 60, 60, 12, true);
                row.getChildren().addAll(titleItem, spacer, thumb);
                if (!item.link.isBlank()) {
                    bindChannelCardOpenLink(row, item.link);
                }
                itemList.getChildren().add(row);
            }
            cardBox.getChildren().add(itemList);
        }

        return cardBox;
    }

    private void bindChannelCardOpenLink(Node clickableNode, String link) {
        if (clickableNode == null || StringUtils.isBlank(link)) {
            return;
        }
        clickableNode.setCursor(Cursor.HAND);
        // An event filter on MOUSE_PRESSED runs before child handlers and consumes the press, so a
        // click on the card opens the link instead of reaching the list cell. Only the primary
        // button opens it.
        clickableNode.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() != MouseButton.PRIMARY) {
                return;
            }
            BrowserUtils.openLink(link);
            event.consume();
        });
    }

    /**
     * Renders stored channel HTML as a native card.
     * If it cannot be parsed into a card, falls back to plain text.
     */
    private Node buildStoredChannelHtmlNode(MessageBubble item, boolean centerChannelCard) {
        if (item == null) {
            return null;
        }
        String html = StringUtils.defaultString(item.getContent());

        Node nativeNode = buildNativeChannelCard(html);
        if (nativeNode != null) {
            logger.info("[CHANNEL_HTML_RENDER] msgId={} mode=native", item.getMsgId());
            return nativeNode;
        }

        logger.info("[CHANNEL_HTML_RENDER] msgId={} mode=plain_text_fallback", item.getMsgId());
        return buildMessageContent(ChatChannelUtils.stripHtmlToPlain(html));
    }

    private StackPane createChannelCardImage(String imageUrl, double width, double height, double arc, boolean squareThumb) {
        StackPane container = new StackPane();
        container.setPrefWidth(width);
        container.setMinWidth(width);
        container.setMaxWidth(width);
        container.setPrefHeight(height);
        container.setMinHeight(height);
        container.setMaxHeight(height);

        // The placeholder stays under the image, so a blank URL or a failed load still shows a
        // rounded block of the final size.
        Rectangle placeholder = new Rectangle(width, height);
        placeholder.setArcWidth(arc);
        placeholder.setArcHeight(arc);
        placeholder.setFill(Color.web(darkMode ? "#374151" : "#d9e2ef"));
        container.getChildren().add(placeholder);

        if (StringUtils.isBlank(imageUrl)) {
            return container;
        }

        ImageView imageView = new ImageView();
        imageView.setFitWidth(width);
        imageView.setFitHeight(height);
        // Thumbnails are stretched to exactly fill the square. Hero images keep their aspect ratio
        // inside the fit box.
        imageView.setPreserveRatio(!squareThumb);
        imageView.setSmooth(true);
        Rectangle clip = new Rectangle(width, height);
        clip.setArcWidth(arc);
        clip.setArcHeight(arc);
        imageView.setClip(clip);

        // The image is fetched on a daemon thread so the FX thread is not blocked and the JVM can
        // exit while downloads are still pending. setOnSucceeded runs back on the FX thread.
        Task<Image> task = new Task<Image>() {
            @Override
            protected Image call() {
                return ImageFromUrl.getImageFromUrl(imageUrl);
            }
        };
        // The bottom-scroll state is read before the image is inserted, because the new image
        // changes the cell height. A null or errored image leaves the placeholder in place and no
        // scroll adjustment is made.
        task.setOnSucceeded(e -> {
            boolean wasAtBottom = shouldPreserveBottomAfterLayoutChange();
            Image image = task.getValue();
            if (image == null || image.isError()) {
                return;
            }
            imageView.setImage(image);
            // Guard so the image view is added to the container at most once.
            if (!container.getChildren().contains(imageView)) {
                container.getChildren().add(imageView);
            }
            preserveBottomAfterLayoutChange(wasAtBottom);
        });
        // Math.abs keeps the thread name readable. For Integer.MIN_VALUE it stays negative, which
        // only affects the name.
        Thread thread = new Thread(task, "channel-card-image-" + Math.abs(imageUrl.hashCode()));
        thread.setDaemon(true);
        thread.start();
        return container;
    }

    private ChannelCardData parseChannelCardData(String html) {
        ChannelCardData data = new ChannelCardData();
        data.title = normalizeHtmlText(extractFirstGroup(html, CHANNEL_H1_PATTERN));

        List<String> paragraphs = extractAllGroups(html, CHANNEL_P_PATTERN);
        // The first <p> is the body text and the second is the publish time. Any later paragraphs
        // are ignored.
        data.document = paragraphs.size() > 0 ? normalizeHtmlText(paragraphs.get(0)) : "";
        data.publishTime = paragraphs.size() > 1 ? normalizeHtmlText(paragraphs.get(1)) : "";

        Matcher mainMatcher = CHANNEL_MAIN_LINK_IMAGE_PATTERN.matcher(html);
        if (mainMatcher.find()) {
            data.link = StringUtils.defaultString(mainMatcher.group(1)).trim();
            data.imageUrl = StringUtils.defaultString(mainMatcher.group(2)).trim();
        }

        Matcher slaveMatcher = CHANNEL_SLAVE_PATTERN.matcher(html);
        while (slaveMatcher.find()) {
            ChannelCardItem item = new ChannelCardItem();
            item.link = StringUtils.defaultString(slaveMatcher.group(1)).trim();
            item.title = normalizeHtmlText(slaveMatcher.group(2));
            item.imageUrl = StringUtils.defaultString(slaveMatcher.group(3)).trim();
            // Items without a title are dropped, even if they have a link or an image.
            if (!item.title.isBlank()) {
                data.items.add(item);
            }
        }

        // The card is rejected only when title, first paragraph and main image are all blank.
        // Slave items alone do not make a card, and the caller then falls back to plain text.
        if (data.title.isBlank() && data.document.isBlank() && data.imageUrl.isBlank()) {
            return null;
        }
        return data;
    }

    private String extractFirstGroup(String value, Pattern pattern) {
        if (value == null || pattern == null) {
            return "";
        }
        Matcher matcher = pattern.matcher(value);
        return matcher.find() ? StringUtils.defaultString(matcher.group(1)) : "";
    }

    private List<String> extractAllGroups(String value, Pattern pattern) {
        List<String> result = new ArrayList<String>();
        if (value == null || pattern == null) {
            return result;
        }
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) {
            result.add(StringUtils.defaultString(matcher.group(1)));
        }
        return result;
    }

    /**
     * The order matters. Entities are unescaped before tags are stripped, so escaped markup such
     * as &lt;b&gt; becomes a tag and is removed. <br> becomes a newline before the generic tag
     * strip would delete it. Whitespace runs collapse to one space but newlines are kept, and
     * three or more newlines shrink to one blank line.
     */
    private String normalizeHtmlText(String value) {
        String normalized = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(value));
        normalized = UnicodeUtils.decodeIfUnicode(normalized, 1);
        normalized = repairUtf8MojibakeIfNeeded(normalized);
        normalized = normalized.replaceAll("(?i)<br\\s*/?>", "\n");
        normalized = normalized.replaceAll("(?s)<[^>]+>", "");
        normalized = normalized.replace('\u00A0', ' ');
        normalized = normalized.replaceAll("[ \\t\\x0B\\f\\r]+", " ");
        normalized = normalized.replaceAll("\\n{3,}", "\n\n");
        return normalized.trim();
    }

    private String repairUtf8MojibakeIfNeeded(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        if (!looksLikeUtf8Mojibake(value)) {
            return value;
        }

        // Reinterprets each char as one ISO-8859-1 byte and decodes those bytes as UTF-8. The
        // result is kept only if it has fewer marker characters than the input, so text that
        // merely contains one of them is left as it was.
        String repaired = new String(value.getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8);
        return shouldPreferRepairedText(value, repaired) ? repaired : value;
    }

    /**
     * Cheap pre-check that decides whether the re-decoding in repairUtf8MojibakeIfNeeded runs at
     * all. It must list the same characters that countMojibakeMarkers counts.
     */
    private boolean looksLikeUtf8Mojibake(String value) {
        return value.contains("\u00c3")
                || value.contains("\u00c2")
                || value.contains("\u00f0")
                || value.contains("\u00d0")
                || value.contains("\u00c8")
                || value.contains("\u00e9");
    }

    private boolean shouldPreferRepairedText(String original, String repaired) {
        if (StringUtils.isBlank(repaired)) {
            return false;
        }
        int originalScore = countMojibakeMarkers(original);
        int repairedScore = countMojibakeMarkers(repaired);
        // Strictly fewer markers is required. A tie keeps the original text, so a re-decoding that
        // changes nothing measurable is never used.
        return repairedScore < originalScore;
    }

    /**
     * Null scores Integer.MAX_VALUE, so a null candidate can never win the comparison in
     * shouldPreferRepairedText.
     */
    private int countMojibakeMarkers(String value) {
        if (value == null) {
            return Integer.MAX_VALUE;
        }
        int score = 0;
        for (char ch : value.toCharArray()) {
            if (ch == '\u00c3' || ch == '\u00c2' || ch == '\u00f0' || ch == '\u00d0' || ch == '\u00c8' || ch == '\u00e9') {
                score++;
            }
        }
        return score;
    }

    private static final Pattern CHANNEL_H1_PATTERN = Pattern.compile("(?is)<h1\\b[^>]*>(.*?)</h1>");

    private static final Pattern CHANNEL_P_PATTERN = Pattern.compile("(?is)<p\\b[^>]*>(.*?)</p>");

    private static final Pattern CHANNEL_MAIN_LINK_IMAGE_PATTERN = Pattern.compile(
            "(?is)<a\\b[^>]*href=['\"]([^'\"]+)['\"][^>]*>.*?<img\\b[^>]*src=['\"]([^'\"]+)['\"][^>]*>.*?</a>");

    private static final class ChannelCardData {
        private String title = "";
        private String document = "";
        private String publishTime = "";
        private String link = "";
        private String imageUrl = "";
        private final List<ChannelCardItem> items = new ArrayList<ChannelCardItem>();
    }

    private static final class ChannelCardItem {
        private String title = "";
        private String link = "";
        private String imageUrl = "";
    }

    /**
     * Shared flag passed to the helper, so concurrent profile-open requests can be detected.
     */
    private final AtomicBoolean vcardProfileOpening = new AtomicBoolean(false);

    private void openVcardProfile(String vcardJid) {
        MiscBubbleSupport.openVcardProfile(vcardJid, rootPane,
                BelieveManager.getSessionManager().getStyleMode(),
                getClass(), vcardProfileOpening);
    }

    /**
     * Open the avatar owner's vCard profile for regular chat messages.
     * <p>
     * Public accounts and conference rooms are filtered out.
     */
    private void openProfileFromMessageAvatar(MessageBubble bubble) {
        if (bubble == null) {
            return;
        }

        String profileJid = normalizeAvatarProfileJid(bubble.getJid());
        if (StringUtils.isBlank(profileJid)) {
            return;
        }

        openVcardProfile(profileJid);
    }

    /**
     * Returns the bare JID, or null for empty input, public accounts and conference rooms.
     */
    private String normalizeAvatarProfileJid(String rawJid) {
        // Strips any resource after '/'. A leading '/' (index 0) is left as it is, and prefixes
        // are matched without regard to case.
        String jid = StringUtils.trimToEmpty(rawJid);
        if (jid.isEmpty()) {
            return null;
        }

        int slashIdx = jid.indexOf('/');
        if (slashIdx > 0) {
            jid = jid.substring(0, slashIdx);
        }

        if (StringUtils.startsWithIgnoreCase(jid, "public_")) {
            return null;
        }
        if (StringUtils.containsIgnoreCase(jid, "@conference")) {
            return null;
        }

        return jid;
    }

    /**
     * Single-click reply quote:
     * - Look up the target message by its reply target id in the background
     * - If the target message is not loaded yet, add it to the list
     * - Scroll to the loaded target
     */
    private void navigateToReplyTarget(MessageBubble replyBubble) {
        if (replyBubble == null) {
            return;
        }

        // Blank ids become null, so the blank check below covers both.
        final String lookupId = StringUtils.defaultIfBlank(replyBubble.getReplyTargetMsgId(), null);

        if (StringUtils.isBlank(lookupId) || StringUtils.isBlank(roomId)) {
            logger.info("navigateToReplyTarget skipped: missing target id for reply msgId={}", replyBubble.getMsgId());
            return;
        }

        final String keyword = StringUtils.defaultIfBlank(replyBubble.getQuotedContent(), null);
        Task<MessageBelieveModel> task = new Task<MessageBelieveModel>() {
            @Override
            protected MessageBelieveModel call() throws Exception {
                return MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey(roomId, lookupId);
            }
        };
        // Runs on the FX thread. The target is inserted before scrolling, so the scroll can find
        // it by msgId.
        task.setOnSucceeded(e -> {
            MessageBelieveModel target = task.getValue();
            if (target == null) {
                logger.info("navigateToReplyTarget target missing roomId={} lookupId={}", roomId, lookupId);
                return;
            }
            ensureDbMessageLoaded(target);
            scrollToMessageByMsgId(target.getMsgId(), keyword);
        });
        task.setOnFailed(e -> logger.error("navigateToReplyTarget failed roomId={} lookupId={}", roomId, lookupId, task.getException()));
        Thread t = new Thread(task, "reply-target-locator");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Adds the message to the list on the FX thread unless it is already loaded,
     * and moves the loaded-timestamp boundary back if the message is older.
     */
    private void ensureDbMessageLoaded(MessageBelieveModel model) {
        if (model == null || StringUtils.isBlank(model.getMsgId())) {
            return;
        }

        // Runs only on the FX thread, because it touches the list items and lastTimestamp. The
        // duplicate check inside makes repeated calls harmless.
        Runnable loadAction = () -> {
            if (findLoadedMessageIndexByMsgId(model.getMsgId()) >= 0) {
                return;
            }
            addDbMessageToTop(model);
            if (model.getDate() != null) {
                long targetTimestamp = model.getDate().getTime();
                // 0 means nothing has been loaded yet, so the first dated message always sets the
                // boundary. After that the boundary only moves to older timestamps.
                if (lastTimestamp == 0L || targetTimestamp < lastTimestamp) {
                    lastTimestamp = targetTimestamp;
                }
            }
        };

        if (Platform.isFxApplicationThread()) {
            loadAction.run();
        } else {
            Platform.runLater(loadAction);
        }
    }

    private int findLoadedMessageIndexByMsgId(String targetMsgId) {
        if (StringUtils.isBlank(targetMsgId)) {
            return -1;
        }
        // Linear scan by msgId. Returns the first match, or -1 when nothing matches or the id is
        // blank.
        for (int i = 0; i < messageList.getItems().size(); i++) {
            MessageBubble bubble = messageList.getItems().get(i);
            if (targetMsgId.equals(bubble.getMsgId())) {
                return i;
            }
        }
        return -1;
    }

    private void addDbMessageToTop(MessageBelieveModel msg) {
        renderStoredDbMessage(msg, true, true);
    }

}
