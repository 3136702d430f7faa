/*
 * Shows the app's transient bottom-right notification popups and its modal update, unsupported-OS,
 * API-error and device-login dialogs. Notification calls go through enqueueNotification, which
 * hops to the FX thread, normalizes the text, sizes the card and appends to a bounded pending
 * deque. showPendingNotifications then moves requests into the static active list while fewer than
 * three are visible and the vertical stack still fits the screen. Each hidden popup removes
 * itself, restacks the rest and drains the queue again. The update dialog loads themed HTML into a
 * WebView, sends http(s) navigations to the system browser, and maps the pressed button to an enum
 * result.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.browser.jcef.window.BrowserWindowManager;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.test.BottomSlideNotification;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.LongSupplier;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.OverrunStyle;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.Notifications;

/**
 * Static-only utility; the notification fields below are shared class-wide and are mutated only
 * from code that already runs on the FX thread.
 */
public class PromptBox {

    /**
     * Used as half of the clip arc, so each dialog corner is rounded by 14 px (arc 28).
     */
    private static final double UPDATE_DIALOG_CORNER_RADIUS = 14;
    /**
     * The requested width is raised to at least this value and then capped at
     * NOTIFICATION_MAX_WIDTH; for example, a request of 300 becomes 360 and 500 becomes 420.
     */
    private static final double NOTIFICATION_MIN_WIDTH = 360;
    private static final double NOTIFICATION_MAX_WIDTH = 420;
    /**
     * resolveNotificationLayout clamps the height to this range; only requestedHeight can push it
     * past 172, the largest height the text estimate alone yields.
     */
    private static final double NOTIFICATION_MIN_HEIGHT = 128;
    private static final double NOTIFICATION_MAX_HEIGHT = 220;
    /**
     * Gap between the screen's visual edge and the stack; it is subtracted twice from the height
     * budget in hasStackSpaceFor.
     */
    private static final double NOTIFICATION_MARGIN = 16;
    /**
     * With the 16 px padding and 10 px gap, the title and message start 54 px from the card's left
     * edge when an icon is shown.
     */
    private static final double NOTIFICATION_ICON_SIZE = 28;
    private static final double NOTIFICATION_PADDING_X = 16;
    private static final double NOTIFICATION_PADDING_BOTTOM = 24;
    private static final double NOTIFICATION_TEXT_GAP = 10;
    /**
     * Vertical gap between stacked popups, counted once per active popup when checking stack
     * space.
     */
    private static final double NOTIFICATION_STACK_GAP = 12;
    /**
     * Caps the popups on screen at once; extra requests wait in PENDING_NOTIFICATIONS.
     */
    private static final int MAX_VISIBLE_NOTIFICATIONS = 3;
    /**
     * Queue capacity; when full, the oldest pending request is dropped to make room for the new
     * one.
     */
    private static final int MAX_PENDING_NOTIFICATIONS = 3;
    /**
     * A pending request older than 15 seconds is discarded instead of shown; only differences of
     * notificationClock readings are compared against it.
     */
    private static final long NOTIFICATION_QUEUE_TTL_NANOS = java.util.concurrent.TimeUnit.SECONDS.toNanos(15);
    /**
     * Passed in milliseconds, 12 seconds, to BrowserWindowManager each time a popup is shown.
     */
    private static final long NOTIFICATION_JCEF_HIDE_SUPPRESS_MS = 12_000L;
    /**
     * Ordered by show time; the last element sits at the bottom of the stack and earlier ones are
     * stacked above it.
     */
    private static final List<ActiveNotification> ACTIVE_NOTIFICATIONS = new ArrayList<>();
    /**
     * FIFO of requests waiting for a free slot; new requests are appended in time order, so the
     * head is always the oldest.
     */
    private static final Deque<NotificationRequest> PENDING_NOTIFICATIONS = new ArrayDeque<>();
    /**
     * Volatile so a replacement clock is seen by the FX thread; the default is System.nanoTime,
     * whose values are only meaningful as differences.
     */
    private static volatile LongSupplier notificationClock = System::nanoTime;
    /**
     * Lazily created invisible owner for popups when no usable app stage exists; closed again once
     * no active popup uses it.
     */
    private static Stage backgroundNotificationHost;

    /**
     * Any style mode other than exactly "light", including null, selects the dark palette.
     */
    private static boolean isLightMode() {
        return "light".equals(BelieveManager.getSessionManager().getStyleMode());
    }

    //notification 背景顏色
    private static String notificationBackgroundStyle() {
        if (isLightMode()) {
            return "-fx-background-color: rgba(245, 245, 245, 0.96); -fx-background-radius: 10;";
        }
        return "-fx-background-color: rgba(33, 37, 45, 0.98); -fx-background-radius: 10;";
    }

    //notification 標題樣式
    private static String notificationTitleStyle() {
        if (isLightMode()) {
            return "-fx-font-weight: bold; -fx-text-fill: #111111; -fx-font-size: 14px;";
        }
        return "-fx-font-weight: bold; -fx-text-fill: #F5F7FA; -fx-font-size: 14px;";
    }

    //notification 文字顏色
    private static String notificationMessageTextStyle() {
        if (isLightMode()) {
            return "-fx-fill: #111111; -fx-font-size: 13px;";
        }
        return "-fx-fill: #F5F7FA; -fx-font-size: 13px;";
    }

    //notification 陰影
    private static DropShadow notificationShadow() {
        return isLightMode()
                ? new DropShadow(10, Color.rgb(120, 120, 120, 0.45))
                : new DropShadow(14, Color.rgb(0, 0, 0, 0.72));
    }

    //#region update_dialog 附屬按鈕樣式
    private static String updateCancelButtonStyle(boolean darkMode, String state) {
        if (darkMode) {
            return switch (state) {
                case "hover" -> "-fx-background-color: rgba(82,89,108,0.62);"
                        + "-fx-border-color: rgba(132,142,168,0.58); -fx-border-width: 1px;"
                        + "-fx-text-fill: #F1F4FA; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-cursor: hand;"
                        + "-fx-pref-height: 34px; -fx-font-size: 14px; -fx-font-weight: 600;";
                case "pressed" -> "-fx-background-color: rgba(62,68,84,0.78);"
                        + "-fx-border-color: rgba(118,128,154,0.64); -fx-border-width: 1px;"
                        + "-fx-text-fill: #FFFFFF; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-cursor: hand;"
                        + "-fx-pref-height: 34px; -fx-font-size: 14px; -fx-font-weight: 600;";
                default -> "-fx-background-color: rgba(55,61,76,0.74);"
                        + "-fx-border-color: rgba(107,117,145,0.48); -fx-border-width: 1px;"
                        + "-fx-text-fill: #DCE2EF; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-cursor: hand;"
                        + "-fx-pref-height: 34px; -fx-font-size: 14px; -fx-font-weight: 600;";
            };
        }
        return switch (state) {
            case "hover" -> "-fx-background-color: #E7EBF4;"
                    + "-fx-border-color: #B6C0D4; -fx-border-width: 1px;"
                    + "-fx-text-fill: #2F3848; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-cursor: hand;"
                    + "-fx-pref-height: 34px; -fx-font-size: 14px; -fx-font-weight: 600;";
            case "pressed" -> "-fx-background-color: #DDE3EF;"
                    + "-fx-border-color: #9EAAC0; -fx-border-width: 1px;"
                    + "-fx-text-fill: #252D3A; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-cursor: hand;"
                    + "-fx-pref-height: 34px; -fx-font-size: 14px; -fx-font-weight: 600;";
            default -> "-fx-background-color: #F1F4F9;"
                    + "-fx-border-color: #C7D0E0; -fx-border-width: 1px;"
                    + "-fx-text-fill: #485266; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-cursor: hand;"
                    + "-fx-pref-height: 34px; -fx-font-size: 14px; -fx-font-weight: 600;";
        };
    }

    /**
     * Each setOnMouse* call replaces any handler of that event already on the button. On release,
     * isHover decides between hover and normal, so a press released outside the button returns to
     * the resting style.
     */
    private static void applyUpdateCancelButtonStyle(Button button, boolean darkMode) {
        button.setStyle(updateCancelButtonStyle(darkMode, "normal"));
        button.setOnMouseEntered(e -> button.setStyle(updateCancelButtonStyle(darkMode, "hover")));
        button.setOnMouseExited(e -> button.setStyle(updateCancelButtonStyle(darkMode, "normal")));
        button.setOnMousePressed(e -> button.setStyle(updateCancelButtonStyle(darkMode, "pressed")));
        button.setOnMouseReleased(e -> button.setStyle(button.isHover()
                ? updateCancelButtonStyle(darkMode, "hover")
                : updateCancelButtonStyle(darkMode, "normal")));
    }
    //#endregion


    //# update_dialog 適應 dark mode/ light mode
    private static String applyUpdateDialogHtmlTheme(String html, boolean darkMode) {
        // A null html is treated as empty, so the result is just the style block.
        String safeHtml = StringUtils.defaultString(html);
        String background = darkMode ? "#1f232d" : "#ffffff";
        String text = darkMode ? "#f4f6fb" : "#17181a";
        String mutedText = darkMode ? "rgba(244,246,251,0.84)" : "#333333";
        String heading = darkMode ? "#6f7aff" : "#4d59e8";
        String link = darkMode ? "#8f98ff" : "#4d59e8";
        // Light mode adds no extra rule, so this slot in the template becomes an empty string.
        String nestedTextOverride = darkMode
                ? """
                body > div:not(.banner):not(.background) *,
                .container *, .update-content *, .content-wrapper * {
                    color: rgba(244,246,251,0.84) !important;
                }
                """
                : "";
        // The eight %s slots are filled in order: background, text, background again, text again,
        // the nested override, heading, muted text and link color.
        String css = """
                <style id="believe-update-dialog-theme">
                html, body { background: %s !important; color: %s !important; }
                body > div:not(.banner):not(.background), .container, .update-content, .content-wrapper {
                    background: %s !important;
                    color: %s !important;
                }
                %s
                .container h2, .update-content h2 { color: %s !important; }
                .container h3, .container h4, .container p, .container li,
                .update-content h3, .update-content h4, .update-content p, .update-content li,
                .optimization li {
                    color: %s !important;
                }
                .container a, .update-content a, a { color: %s !important; }
                </style>
                """.formatted(background, text, background, text, nestedTextOverride, heading, mutedText, link);
        // The presence check is case-sensitive. When it matches, the style block goes before the
        // first closing head tag; otherwise it is prepended to the whole document.
        if (safeHtml.contains("</head>")) {
            return safeHtml.replaceFirst("(?i)</head>", css + "</head>");
        }
        return css + safeHtml;
    }
    //#region Notification - 樣式與內容解析 
    private static String normalizeNotificationTitle(String title) {
        // Null or whitespace-only titles fall back to the localized value and, if that is blank
        // too, to a built-in literal.
        String normalized = StringUtils.trimToEmpty(title);
        if (StringUtils.isNotBlank(normalized)) {
            return normalized;
        }
        return StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle")),
                "\u63d0\u793a");
    }

    private static String normalizeNotificationMessage(String message) {
        // The message is passed through UnicodeUtils.decodeIfUnicode and
        // ChatChannelUtils.stripInlineMarkup before trimming.
        String decoded = UnicodeUtils.decodeIfUnicode(StringUtils.defaultString(message), 1);
        String stripped = ChatChannelUtils.stripInlineMarkup(decoded);
        // Non-breaking spaces are replaced after trimming, so a message made only of them becomes
        // plain spaces, fails isNotBlank and gets the fallback text.
        String normalized = StringUtils.trimToEmpty(stripped).replace('\u00A0', ' ');
        if (StringUtils.isNotBlank(normalized)) {
            return normalized;
        }
        return StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(BelieveManager.getI18nUtil().get("message.chatroom.attach.send.failed")),
                "\u8acb\u7a0d\u5f8c\u518d\u8a66");
    }

    /**
     * Only Text and Labeled nodes are recolored; other nodes from the emoji renderer keep their
     * look. A null or empty list returns without changes.
     */
    private static void applyMessageFallbackColor(List<Node> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        Color fallback = isLightMode() ? Color.web("#111111") : Color.web("#F5F7FA");
        for (Node node : nodes) {
            if (node instanceof Text textNode) {
                textNode.setFill(fallback);
            } else if (node instanceof Labeled labeled) {
                labeled.setTextFill(fallback);
            }
        }
    }

    /**
     * The title is counted as one line at most and the message as up to four, so the estimate is
     * 50 + 18 + 20 × lines + 24. One message line gives 112, raised to the 128 minimum. Three
     * lines, for example 70 code points at 34 per line, give 152. Four give 172.
     */
    private static NotificationLayout resolveNotificationLayout(String title, String message,
                                                                int requestedWidth, int requestedHeight) {
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        // The screen limit is applied after the minimum, so on a narrow display it wins. A visual
        // width of 300 gives max(240, 268) = 268, which is below 360.
        double maxScreenWidth = Math.max(240, visualBounds.getWidth() - (NOTIFICATION_MARGIN * 2));
        double width = Math.max(requestedWidth, NOTIFICATION_MIN_WIDTH);
        width = Math.min(width, Math.min(NOTIFICATION_MAX_WIDTH, maxScreenWidth));

        int titleLines = estimateWrappedLineCount(title, 32, 1);
        int messageLines = estimateWrappedLineCount(message, 34, 4);
        double idealHeight = 50
                + (titleLines * 18)
                + (messageLines * 20)
                + NOTIFICATION_PADDING_BOTTOM;
        // A larger requestedHeight overrides the estimate, but the final value never exceeds 220.
        double height = Math.max(requestedHeight, Math.max(NOTIFICATION_MIN_HEIGHT, idealHeight));
        height = Math.min(height, NOTIFICATION_MAX_HEIGHT);
        return new NotificationLayout(width, height);
    }

    /**
     * A blank or null value counts as one line. Otherwise each line-break-separated line
     * contributes ceil(codePoints / charsPerLine) lines, and the total is clamped to 1..maxLines.
     */
    private static int estimateWrappedLineCount(String value, int charsPerLine, int maxLines) {
        String normalized = StringUtils.defaultString(value);
        if (StringUtils.isBlank(normalized)) {
            return 1;
        }
        int estimated = 0;
        // The -1 limit keeps trailing empty segments, so "abc\n" splits into two parts and each
        // counts as at least one line.
        for (String line : normalized.split("\\R", -1)) {
            // Code points are counted, so a surrogate-pair character counts as one character
            // rather than two chars.
            int codePoints = Math.max(1, line.codePointCount(0, line.length()));
            estimated += Math.max(1, (int) Math.ceil(codePoints / (double) charsPerLine));
        }
        return Math.max(1, Math.min(maxLines, estimated));
    }

    /**
     * The card is fixed at the layout size (pref = min = max), so longer text cannot grow it;
     * anything beyond the box is cut off by the rounded clip.
     */
    private static VBox createNotificationContent(String safeTitle, String safeMessage, boolean withIcon,
                                                  NotificationLayout layout) {
        VBox content = new VBox(0);
        content.setPrefSize(layout.width(), layout.height());
        content.setMinSize(layout.width(), layout.height());
        content.setMaxSize(layout.width(), layout.height());
        content.setStyle(notificationBackgroundStyle());

        HBox titleBox = new HBox(10);
        titleBox.setAlignment(Pos.TOP_LEFT);
        titleBox.setPadding(new Insets(14, 16, 4, 16));

        if (withIcon) {
            // The icon resource is read again for every popup, through BottomSlideNotification's
            // class loader.
            ImageView icon = new ImageView(new Image(
                    BottomSlideNotification.class.getResourceAsStream("/images/believe-87x87.png")));
            icon.setFitWidth(NOTIFICATION_ICON_SIZE);
            icon.setFitHeight(NOTIFICATION_ICON_SIZE);
            icon.setPreserveRatio(true);
            titleBox.getChildren().add(icon);
        }

        Label titleLabel = new Label(safeTitle);
        titleLabel.setStyle(FontManager.generatePlatformFontCssVariables() + notificationTitleStyle());
        titleLabel.setWrapText(true);
        // With an icon on a 420 px card, the title gets 420 − 32 − 38 = 350 px, the same width the
        // message gets below it.
        titleLabel.setMaxWidth(layout.width() - (NOTIFICATION_PADDING_X * 2) - (withIcon ? (NOTIFICATION_ICON_SIZE + NOTIFICATION_TEXT_GAP) : 0));
        titleBox.getChildren().add(titleLabel);

        // The message indent equals the icon width plus gap, so the text lines up under the title
        // rather than under the icon.
        double messageLeftInset = withIcon ? (NOTIFICATION_PADDING_X + NOTIFICATION_ICON_SIZE + NOTIFICATION_TEXT_GAP) : NOTIFICATION_PADDING_X;
        double messageWidth = layout.width() - messageLeftInset - NOTIFICATION_PADDING_X;
        TextFlow msgFlow = new TextFlow();
        msgFlow.setPadding(new Insets(4, NOTIFICATION_PADDING_X, NOTIFICATION_PADDING_BOTTOM, messageLeftInset));
        msgFlow.setPrefWidth(messageWidth);
        msgFlow.setMaxWidth(messageWidth);
        msgFlow.setLineSpacing(2);
        // Splits the message into text and emoji nodes at 13 px, then forces the theme text color
        // on the text parts.
        List<Node> msgNodes = EmojiRenderUtils.toEmojiNodes(safeMessage, 13, notificationMessageTextStyle());
        applyMessageFallbackColor(msgNodes);
        msgFlow.getChildren().setAll(msgNodes);

        content.getChildren().addAll(titleBox, msgFlow);

        // An arc of 20 matches the 10 px background radius, so corners and background line up.
        Rectangle clip = new Rectangle(layout.width(), layout.height());
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        content.setClip(clip);
        content.setEffect(notificationShadow());
        return content;
    }
    //#endregion

    /**
     * 顯示登錄成功的通知彈窗
     */
    public static void showSuccessNotification() {
        String imagePath = "/images/believe-87x87.png";

        ImageView successIcon = null;

        try {
            InputStream stream = PromptBox.class.getResourceAsStream(imagePath);

            // If the image is missing, the error is logged and the notification is shown with no
            // graphic.
            if (stream != null) {
                Image image = new Image(stream);

                successIcon = new ImageView(image);
                successIcon.setFitWidth(48);
                successIcon.setFitHeight(48);
            } else {
                LogSanitizer.err("錯誤：找不到圖示檔案: " + imagePath);
            }
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }

        var notificationBuilder = Notifications.create()
                .title("登錄成功")
                .text("歡迎回來，祝您有美好的一天！")
                .graphic(successIcon)
                .hideAfter(Duration.seconds(5))
                .position(Pos.BOTTOM_RIGHT)
                .darkStyle();

        notificationBuilder.show();
    }

    /**
     * Prefers the given owner stage and stays up 10 seconds; a click only dismisses it, because
     * restoreMainOnClick is false.
     */
    public static void showNotification(final Stage owner, final String title, final String message,
                                        final boolean withIcon, final int NOTIFICATION_WIDTH, final int NOTIFICATION_HEIGHT) {
        enqueueNotification(owner, title, message, withIcon, NOTIFICATION_WIDTH, NOTIFICATION_HEIGHT,
                Duration.seconds(10), false, null);
    }

    /*
     * showNotificationImpl → enqueueNotification → showNotificationRequest.
     */
    public static void showNotification(final String title, final String message, final boolean withIcon,
                                        final int NOTIFICATION_WIDTH, final int NOTIFICATION_HEIGHT, Runnable onClickCallback) {
        // Delegates with a click callback; passing null behaves like the overload without one.
        showNotificationImpl(title, message, withIcon, NOTIFICATION_WIDTH, NOTIFICATION_HEIGHT, onClickCallback);
    }

    /**
     * Convenience overload for notifications without click action.
     */
    public static void showNotification(final String title, final String message, final boolean withIcon,
                                        final int NOTIFICATION_WIDTH, final int NOTIFICATION_HEIGHT) {
        showNotificationImpl(title, message, withIcon, NOTIFICATION_WIDTH, NOTIFICATION_HEIGHT, null);
    }

    /**
     * Queues a notification shown for 5 seconds; when a click callback is given,
     * clicking restores the main window and then runs the callback.
     */
    private static void showNotificationImpl(final String title, final String message, final boolean withIcon,
                                             final int NOTIFICATION_WIDTH, final int NOTIFICATION_HEIGHT, Runnable onClickCallback) {
        // No preferred owner and a 5 second display; the main window is restored on click only
        // when a callback is given.
        enqueueNotification(null, title, message, withIcon, NOTIFICATION_WIDTH, NOTIFICATION_HEIGHT,
                Duration.seconds(5), onClickCallback != null, onClickCallback);
    }

    private static void enqueueNotification(final Stage preferredOwner, final String title, final String message,
                                            final boolean withIcon, final int requestedWidth, final int requestedHeight,
                                            final Duration displayDuration, final boolean restoreMainOnClick,
                                            final Runnable onClickCallback) {
        // Normalization, layout and queue changes all happen inside this task so that they touch
        // Screen, i18n and the static collections only on the FX thread.
        Runnable enqueueTask = () -> {
            String safeTitle = normalizeNotificationTitle(title);
            String safeMessage = normalizeNotificationMessage(message);
            NotificationLayout layout = resolveNotificationLayout(safeTitle, safeMessage, requestedWidth, requestedHeight);
            // One timestamp serves both for pruning and as this request's enqueue time.
            long now = notificationNowNanos();
            // Expired entries are removed first so they don't use up capacity and cause a fresh
            // request to be evicted.
            pruneExpiredPendingNotifications(now);
            // Evicts from the head, the oldest entry. With three fresh entries, one is removed and
            // the new one is appended, leaving three.
            while (PENDING_NOTIFICATIONS.size() >= MAX_PENDING_NOTIFICATIONS) {
                PENDING_NOTIFICATIONS.removeFirst();
            }
            PENDING_NOTIFICATIONS.addLast(new NotificationRequest(
                    preferredOwner,
                    safeTitle,
                    safeMessage,
                    withIcon,
                    layout,
                    displayDuration,
                    restoreMainOnClick,
                    onClickCallback,
                    now
            ));
            showPendingNotifications();
        };
        // On the FX thread the task runs at once, so the popup may already be visible when the
        // call returns; from other threads it is deferred with runLater.
        if (Platform.isFxApplicationThread()) {
            enqueueTask.run();
        } else {
            Platform.runLater(enqueueTask);
        }
    }

    private static void showPendingNotifications() {
        pruneExpiredPendingNotifications(notificationNowNanos());
        // Strict FIFO: the loop stops at the first head request that doesn't fit and never lets a
        // smaller later request go ahead of it.
        while (!PENDING_NOTIFICATIONS.isEmpty()
                && ACTIVE_NOTIFICATIONS.size() < MAX_VISIBLE_NOTIFICATIONS
                && hasStackSpaceFor(PENDING_NOTIFICATIONS.peekFirst())) {
            // The request is removed before showing, so one that throws is logged and dropped, and
            // the loop moves on to the next.
            NotificationRequest request = PENDING_NOTIFICATIONS.removeFirst();
            try {
                showNotificationRequest(request);
            } catch (RuntimeException ex) {
                LogSanitizer.logException(ex);
            }
        }
        // Runs after every drain so the background host can be closed once no popup needs it.
        releaseBackgroundNotificationHostIfUnused();
    }

    private static void pruneExpiredPendingNotifications(long now) {
        // Stops at the first unexpired head because entries are in time order. An entry exactly 15
        // seconds old is removed, since the test is >=.
        while (!PENDING_NOTIFICATIONS.isEmpty()
                && now - PENDING_NOTIFICATIONS.peekFirst().enqueuedAtNanos() >= NOTIFICATION_QUEUE_TTL_NANOS) {
            PENDING_NOTIFICATIONS.removeFirst();
        }
    }

    private static boolean hasStackSpaceFor(NotificationRequest request) {
        // With nothing on screen any request fits, even one taller than the budget, so the queue
        // cannot stall.
        if (ACTIVE_NOTIFICATIONS.isEmpty()) {
            return true;
        }
        // Sums the candidate's height and every active popup's height plus one gap each. On a 1040
        // px visual height the budget is 1008; two active 152 px cards plus a new 152 need 480,
        // which fits.
        double requiredHeight = request.layout().height();
        for (ActiveNotification active : ACTIVE_NOTIFICATIONS) {
            requiredHeight += notificationWindowHeight(active) + NOTIFICATION_STACK_GAP;
        }
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        return requiredHeight <= visualBounds.getHeight() - (NOTIFICATION_MARGIN * 2);
    }

    private static void showNotificationRequest(NotificationRequest request) {
        // Called before the popup is created, so that window work in BrowserWindowManager is held
        // off while the notification appears.
        BrowserWindowManager.getInstance().suppressMacMainBackgroundHide(
                "notification_popup_show",
                NOTIFICATION_JCEF_HIDE_SUPPRESS_MS
        );

        Window popupOwner = resolveNotificationOwner(request.preferredOwner());
        Popup popup = new Popup();
        // With auto-hide the popup can also close without the fade; setOnHidden below handles
        // every way it closes.
        popup.setAutoHide(true);
        VBox content = createNotificationContent(request.title(), request.message(), request.withIcon(), request.layout());
        content.setCursor(Cursor.HAND);
        popup.getContent().add(content);

        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), content);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        // The single fades are wrapped in ParallelTransitions.
        ParallelTransition enterAnimation = new ParallelTransition(fadeIn);

        FadeTransition fadeOut = new FadeTransition(Duration.millis(300), content);
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);
        ParallelTransition exitAnimation = new ParallelTransition(fadeOut);

        // A Timeline with one key frame at the display duration works as a one-shot timer. It
        // starts together with the fade-in, so the duration counts from when the popup appears.
        Timeline autoCloseDelay = new Timeline(new KeyFrame(request.displayDuration()));
        ActiveNotification active = new ActiveNotification(
                request,
                popup,
                enterAnimation,
                exitAnimation,
                autoCloseDelay
        );

        // The only place where a popup leaves ACTIVE_NOTIFICATIONS, whether it ends by fade-out,
        // auto-hide or its owner closing.
        popup.setOnHidden(event -> handleNotificationHidden(active));
        // After the fade the popup is hidden, and any pending click action is taken once and
        // cleared, so it cannot run twice. It is deferred so that it runs after the hide handling
        // has restacked the stack.
        exitAnimation.setOnFinished(event -> {
            popup.hide();
            Runnable afterDismiss = active.afterDismiss;
            active.afterDismiss = null;
            if (afterDismiss != null) {
                Platform.runLater(afterDismiss);
            }
        });
        // Passes null so an action already stored by an earlier click is kept.
        autoCloseDelay.setOnFinished(event -> dismissNotification(active, null));
        // The click is consumed so it does not reach anything under the card.
        content.setOnMouseClicked(event -> {
            if (event != null) {
                event.consume();
            }
            // Only requests with restoreMainOnClick carry an action; others simply fade out.
            Runnable afterDismiss = request.restoreMainOnClick()
                    // 淡出動畫結束後才恢復主窗並執行回呼
                    ? (() -> restoreMainWindowAndRun(request.onClickCallback()))
                    : null;
            dismissNotification(active, afterDismiss);
        });

        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        // Initial spot at the bottom-right corner; repositionActiveNotifications moves it into its
        // final stack slot right after.
        double startX = visualBounds.getMaxX() - request.layout().width() - NOTIFICATION_MARGIN;
        double startY = visualBounds.getMaxY() - request.layout().height() - NOTIFICATION_MARGIN;
        popup.show(popupOwner, startX, startY);
        // Appended last, so the new popup takes the bottom slot and older ones shift up.
        ACTIVE_NOTIFICATIONS.add(active);
        repositionActiveNotifications();

        enterAnimation.play();
        autoCloseDelay.play();
    }

    /**
     * Tries the preferred stage, then the session's main stage, then the hidden background host; a
     * null, hidden or minimized stage is skipped.
     */
    private static Window resolveNotificationOwner(Stage preferredOwner) {
        if (isUsableNotificationOwner(preferredOwner)) {
            return preferredOwner;
        }

        Stage mainStage = BelieveManager.getSessionManager().getStageGlobal();
        if (isUsableNotificationOwner(mainStage)) {
            return mainStage;
        }

        return ensureBackgroundNotificationHost();
    }

    private static boolean isUsableNotificationOwner(Stage stage) {
        return stage != null && stage.isShowing() && !stage.isIconified();
    }

    /**
     * Reads the clock field on every call, so a clock swapped in later takes effect at once.
     */
    private static long notificationNowNanos() {
        return notificationClock.getAsLong();
    }

    // 沒有可用的主窗時，建立一個透明的 1x1 視窗作為通知 popup 的 owner。
    private static Stage ensureBackgroundNotificationHost() {
        if (backgroundNotificationHost != null && backgroundNotificationHost.isShowing()) {
            return backgroundNotificationHost;
        }

        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        Stage host = new Stage(StageStyle.UTILITY);
        host.getProperties().put("believe.jcef.transientFxWindowIgnore", Boolean.TRUE);
        host.setOpacity(0);
        host.setAlwaysOnTop(true);
        host.setWidth(1);
        host.setHeight(1);
        host.setX(visualBounds.getMaxX());
        host.setY(visualBounds.getMaxY());
        host.show();
        backgroundNotificationHost = host;
        return host;
    }

    /**
     * Calls after the first only update the stored action, so the latest non-null one wins. The
     * first call stops the auto-close timer and starts the fade-out.
     */
    private static void dismissNotification(ActiveNotification active, Runnable afterDismiss) {
        if (afterDismiss != null) {
            active.afterDismiss = afterDismiss;
        }
        if (active.dismissing) {
            return;
        }
        active.dismissing = true;
        active.autoCloseDelay.stop();
        active.exitAnimation.play();
    }

    /**
     * All three animations are stopped so nothing keeps running on a popup that is gone. If remove
     * returns false, the popup was already handled, so a second hide does not restack or drain
     * again.
     */
    private static void handleNotificationHidden(ActiveNotification active) {
        active.autoCloseDelay.stop();
        active.enterAnimation.stop();
        active.exitAnimation.stop();
        if (!ACTIVE_NOTIFICATIONS.remove(active)) {
            return;
        }
        repositionActiveNotifications();
        showPendingNotifications();
    }

    /**
     * Walks from newest to oldest, stacking upward from the bottom. On a 1080 px tall visual area
     * the first card's bottom is 1064; a 152 px card sits at 912, and the next card ends at 900.
     */
    private static void repositionActiveNotifications() {
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        double nextBottom = visualBounds.getMaxY() - NOTIFICATION_MARGIN;
        for (int i = ACTIVE_NOTIFICATIONS.size() - 1; i >= 0; i--) {
            ActiveNotification active = ACTIVE_NOTIFICATIONS.get(i);
            double finalTop = nextBottom - notificationWindowHeight(active);
            active.popup.setX(visualBounds.getMaxX() - notificationWindowWidth(active) - NOTIFICATION_MARGIN);
            active.popup.setY(finalTop);
            nextBottom = finalTop - NOTIFICATION_STACK_GAP;
        }
    }

    private static double notificationWindowWidth(ActiveNotification active) {
        // A popup not yet laid out reports 0, so the planned layout size is used instead.
        double actualWidth = active.popup.getWidth();
        return actualWidth > 0 ? actualWidth : active.layout.width();
    }

    private static double notificationWindowHeight(ActiveNotification active) {
        double actualHeight = active.popup.getHeight();
        return actualHeight > 0 ? actualHeight : active.layout.height();
    }

    /**
     * Checks ownership now and again in a deferred task; a popup shown in between keeps the host.
     * The host is closed only if the field still points to this same host, it is still showing and
     * no active popup owns it.
     */
    private static void releaseBackgroundNotificationHostIfUnused() {
        Stage host = backgroundNotificationHost;
        if (host == null) {
            return;
        }
        boolean inUse = ACTIVE_NOTIFICATIONS.stream()
                .anyMatch(active -> active.popup.getOwnerWindow() == host);
        if (!inUse) {
            Platform.runLater(() -> {
                if (backgroundNotificationHost != host || !host.isShowing()) {
                    return;
                }
                boolean reused = ACTIVE_NOTIFICATIONS.stream()
                        .anyMatch(active -> active.popup.getOwnerWindow() == host);
                if (!reused) {
                    backgroundNotificationHost = null;
                    host.close();
                }
            });
        }
    }

    /**
     * Shows the main stage if hidden, un-minimizes it, raises and focuses it. The callback runs
     * even when there is no main stage.
     */
    private static void restoreMainWindowAndRun(Runnable callback) {
        Stage mainStage = BelieveManager.getSessionManager().getStageGlobal();
        if (mainStage != null) {
            if (!mainStage.isShowing()) {
                mainStage.show();
            }
            mainStage.setIconified(false);
            mainStage.toFront();
            mainStage.requestFocus();
        }
        if (callback != null) {
            callback.run();
        }
    }


    /**
     * 顯示更新公告 Dialog，並根據使用者選擇返回結果。
     * WebView 中的 http(s) 連結交給 BrowserUtils 以系統瀏覽器開啟；
     * @param rootPane    目前畫面的 BorderPane，用來取得父視窗
     * @param htmlContent 公告 HTML 字串
     * @return true 表示使用者點確認按鈕，否則為 false
     */
    public static boolean showUpdateDialog(BorderPane rootPane, String htmlContent) {
        return showUpdateDialog(rootPane, htmlContent, false);
    }

    /**
     * true only for the primary button; closing the dialog or choosing the secondary button both
     * give false.
     */
    public static boolean showUpdateDialog(BorderPane rootPane, String htmlContent, boolean unsupportedOs) {
        return showUpdateDialogAction(rootPane, htmlContent, unsupportedOs) == UpdateDialogAction.PRIMARY;
    }

    /**
     * The primary button maps to ACKNOWLEDGED and the secondary to SNOOZED; anything else maps to
     * DISMISSED.
     */
    public static UnsupportedOsDialogAction showUnsupportedOsUpdateDialog(BorderPane rootPane, String htmlContent) {
        UpdateDialogAction action = showUpdateDialogAction(rootPane, htmlContent, true);
        if (action == UpdateDialogAction.PRIMARY) {
            return UnsupportedOsDialogAction.ACKNOWLEDGED;
        }
        if (action == UpdateDialogAction.SECONDARY) {
            return UnsupportedOsDialogAction.SNOOZED;
        }
        return UnsupportedOsDialogAction.DISMISSED;
    }

    /**
     * Blocks in showAndWait until the dialog closes. Any exception while building or showing it is
     * logged and reported as DISMISSED.
     */
    private static UpdateDialogAction showUpdateDialogAction(BorderPane rootPane, String htmlContent, boolean unsupportedOs) {
        try {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.initStyle(StageStyle.TRANSPARENT);
            dialog.setHeaderText(BelieveManager.getI18nUtil().get("update.title"));
            dialog.setGraphic(null);

            String okButtonText = unsupportedOs
                    ? BelieveManager.getI18nUtil().get("unsupportedOs.continue")
                    : BelieveManager.getI18nUtil().get("update.okButtonType");
            String cancelButtonText = unsupportedOs
                    ? BelieveManager.getI18nUtil().get("unsupportedOs.snooze")
                    : BelieveManager.getI18nUtil().get("update.cancelButton");
            ButtonType okButtonType = new ButtonType(okButtonText, ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelButton = new ButtonType(cancelButtonText, ButtonBar.ButtonData.CANCEL_CLOSE);
            // Button placement is decided by each type's ButtonData, not by the order they are
            // added.
            dialog.getDialogPane().getButtonTypes().addAll(cancelButton, okButtonType);

            // The theme here comes from the root pane's style class, not from the session style
            // mode.
            boolean darkModeForButtons = rootPane.getStyleClass().contains("dark-mode");

            // Deferred with runLater, so it runs once the FX event loop resumes, which is after
            // showAndWait below has started its nested loop.
            Platform.runLater(() -> {
                Button okBtn = (Button) dialog.getDialogPane().lookupButton(okButtonType);
                Button cancelBtn = (Button) dialog.getDialogPane().lookupButton(cancelButton);

                if (okBtn != null) {
                    // Turning off uniform sizing and fixing min, pref and max keeps the set
                    // widths: 175/120 for the unsupported-OS variant and 120/80 otherwise.
                    ButtonBar.setButtonUniformSize(okBtn, false);
                    double okWidth = unsupportedOs ? 175 : 120;
                    okBtn.setMinWidth(okWidth);
                    okBtn.setPrefWidth(okWidth);
                    okBtn.setMaxWidth(okWidth);
                    okBtn.setWrapText(true);
                    okBtn.setTextOverrun(OverrunStyle.CLIP);
                    okBtn.setStyle("-fx-background-color: #4D59E8;"
                            + "-fx-text-fill: white; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-cursor: hand;"
                            + "-fx-pref-height: 34px; -fx-font-size: 14px; -fx-font-weight: 700;"
                            + "-fx-effect: dropshadow(gaussian, rgba(77,89,232,0.24), 14, 0.18, 0, 4);");
                }

                if (cancelBtn != null) {
                    ButtonBar.setButtonUniformSize(cancelBtn, false);
                    double cancelWidth = unsupportedOs ? 120 : 80;
                    cancelBtn.setMinWidth(cancelWidth);
                    cancelBtn.setPrefWidth(cancelWidth);
                    cancelBtn.setMaxWidth(cancelWidth);
                    cancelBtn.setWrapText(true);
                    cancelBtn.setTextOverrun(OverrunStyle.CLIP);
                    applyUpdateCancelButtonStyle(cancelBtn, darkModeForButtons);
                }
            });

            //#region 初始化 WebView 並載入 HTML 內容
            WebView webView = new WebView();
            webView.getEngine().setUserAgent(UserAgentUtils.getMobileCompatUserAgent());
            // The HTML first gets charset and font handling for the current API language, then the
            // theme style block; the themed copy is what every load and reload uses.
            String safeHtmlContent = WebViewUtils.ensureHtmlCharsetAndFont(
                    htmlContent, BelieveManager.getSessionManager().getCurApiLanguage());
            String themedHtmlContent = applyUpdateDialogHtmlTheme(safeHtmlContent, darkModeForButtons);
            WebViewUtils.safeLoadHtmlViaFile(webView, themedHtmlContent, "update-dialog", "update-dialog.initial");
            webView.getStyleClass().add("update-dialog-webview");
            webView.setContextMenuEnabled(false);

            VBox dialogContent = new VBox(18);
            dialogContent.getChildren().add(webView);
            VBox.setVgrow(webView, Priority.ALWAYS);
            dialog.getDialogPane().setContent(dialogContent);

            dialog.getDialogPane().setPrefSize(600, 800);

            //#region 監聽 WebView 載入狀態，將 http(s) 連結交給系統瀏覽器開啟後重新載入公告內容
            boolean[] isProcessing = new boolean[]{false};
            webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                // SCHEDULED marks the start of a navigation, when getLocation already holds the
                // target URL.
                if (newState == Worker.State.SCHEDULED && !isProcessing[0]) {
                    isProcessing[0] = true;
                    try {
                        String url = webView.getEngine().getLocation();

                        // Only http and https targets are diverted, so loads of the dialog's own
                        // file content go through untouched.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                            try {
                                BrowserUtils.openLink(url);
                            } catch (Exception ex) {
                                LogSanitizer.logException(ex);
                            }

                            // Cancels the in-view navigation, then restores the announcement after
                            // 100 ms. The flag is cleared only after the reload is issued, so a
                            // SCHEDULED event fired during the reload call is skipped.
                            webView.getEngine().getLoadWorker().cancel();

                            PauseTransition reloadDelay = new PauseTransition(Duration.millis(100));
                            reloadDelay.setOnFinished(ev -> {
                                WebViewUtils.safeLoadHtmlViaFile(webView, themedHtmlContent, "update-dialog", "update-dialog.reload");
                                isProcessing[0] = false;
                            });
                            reloadDelay.play();

                            return;
                        }
                    } catch (Exception e) {
                        LogSanitizer.logException(e);
                    }

                    isProcessing[0] = false;
                }
            });
            //#endregion

            webView.getEngine().setCreatePopupHandler(config -> null);
            //#endregion

            //#region 高質感配色主題樣式
            //Dialog 背景配色：依據 dark mode / light mode 設定不同背景與文字顏色
            DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.getStyleClass().add("update-dialog-pane");
            // May be null if the dialog's header has not been built yet; each use below is
            // null-checked.
            Node headerPanel = dialogPane.lookup(".header-panel");

            boolean isDarkMode = rootPane.getStyleClass().contains("dark-mode");

            if (isDarkMode) {
                dialogPane.setStyle(
                        "-fx-background-color: linear-gradient(to bottom right, #25272d, #1f2127); " +
                        "-fx-background-radius: 14px; " +
                        "-fx-border-radius: 14px; " +
                        "-fx-border-color: rgba(255,255,255,0.08); " +
                        "-fx-border-width: 1px; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.42), 34, 0.24, 0, 10); " +
                        "-fx-padding: 0;"
                );

                if (headerPanel != null) {
                    headerPanel.setStyle(
                            "-fx-background-color: rgba(43,45,50,0.92); " +
                            "-fx-padding: 16px 18px 12px 18px; " +
                            "-fx-background-radius: 14px 14px 0 0; " +
                            "-fx-border-color: rgba(108,112,120,0.58); " +
                            "-fx-border-width: 0 0 1px 0;"
                    );

                    Label headerLabel = (Label) headerPanel.lookup(".label");
                    if (headerLabel != null) {
                        headerLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #F2F4F8;");
                    }
                }
            } else {
                dialogPane.setStyle(
                        "-fx-background-color: linear-gradient(to bottom right, #f8f9fc, #eef1f6); " +
                        "-fx-background-radius: 14px; " +
                        "-fx-border-radius: 14px; " +
                        "-fx-border-color: rgba(255,255,255,0.72); " +
                        "-fx-border-width: 1px; " +
                        "-fx-effect: dropshadow(gaussian, rgba(18,24,38,0.20), 34, 0.24, 0, 10); " +
                        "-fx-padding: 0;"
                );

                if (headerPanel != null) {
                    headerPanel.setStyle(
                            "-fx-background-color: rgba(248,249,252,0.88); " +
                            "-fx-padding: 16px 18px 12px 18px; " +
                            "-fx-background-radius: 14px 14px 0 0; " +
                            "-fx-border-color: rgba(120,132,155,0.18); " +
                            "-fx-border-width: 0 0 1px 0;"
                    );

                    Label headerLabel = (Label) headerPanel.lookup(".label");
                    if (headerLabel != null) {
                        headerLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #17181A;");
                    }
                }
            }
            //#endregion


            //#region Update Dialog 置中邏輯
            Stage ownerStage = (Stage) rootPane.getScene().getWindow();
            dialog.initOwner(ownerStage);

            // On show the dialog is resized to 40% × 80% of the primary screen, for example 768 ×
            // 832 on a 1920 × 1040 visual area. CSS and layout run before sizeToScene so the stage
            // takes the new size, then it is centered on the owner: an owner at x = 100 and 1200
            // wide gives x = 100 + (1200 − 768) / 2 = 316.
            dialog.setOnShown(event -> {
                Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
                Scene scene = dialog.getDialogPane().getScene();
                if (scene != null) {
                    scene.setFill(Color.TRANSPARENT);
                }

                Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
                final double initWidth = screenBounds.getWidth() * 0.4;
                final double initHeight = screenBounds.getHeight() * 0.8;

                DialogPane rootRegion = dialog.getDialogPane();
                rootRegion.setPrefWidth(initWidth);
                rootRegion.setPrefHeight(initHeight);
                installUpdateDialogShape(rootRegion);

                dialog.getDialogPane().applyCss();
                dialog.getDialogPane().layout();

                dialogStage.sizeToScene();

                double centerX = ownerStage.getX() + (ownerStage.getWidth() - dialogStage.getWidth()) / 2;
                double centerY = ownerStage.getY() + (ownerStage.getHeight() - dialogStage.getHeight()) / 2;
                dialogStage.setX(centerX);
                dialogStage.setY(centerY);
            });
            //#endregion

            Optional<ButtonType> result = dialog.showAndWait();
            // No result means the dialog closed without any button result, which is reported as
            // DISMISSED.
            if (result.isEmpty()) {
                return UpdateDialogAction.DISMISSED;
            }
            if (result.get() == okButtonType) {
                return UpdateDialogAction.PRIMARY;
            }
            if (result.get() == cancelButton) {
                return UpdateDialogAction.SECONDARY;
            }
            return UpdateDialogAction.DISMISSED;

        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            return UpdateDialogAction.DISMISSED;
        }
    }

    public static boolean showUnsupportedOsVersionDialog(BorderPane rootPane) {
        String message = BelieveManager.getI18nUtil().get("unsupportedOs.message");
        // The ampersand is escaped first so the entities added for angle brackets are not escaped
        // again.
        String html = "<div style=\"padding:24px 28px;font-size:16px;line-height:1.6;\">"
                + message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</div>";
        // Returns true only when the user picks the snooze button.
        return showUnsupportedOsUpdateDialog(rootPane, html) == UnsupportedOsDialogAction.SNOOZED;
    }

    /**
     * The clip follows the region's size through bindings, so the rounded corners stay right after
     * resizes; the arc is twice the radius.
     */
    private static void installRoundedDialogShape(Region rootRegion, double radius) {
        Rectangle clip = new Rectangle();
        clip.setArcWidth(radius * 2);
        clip.setArcHeight(radius * 2);
        clip.setSmooth(true);
        clip.widthProperty().bind(rootRegion.widthProperty());
        clip.heightProperty().bind(rootRegion.heightProperty());
        rootRegion.setClip(clip);
    }

    public static void showApiErrorDialog(Stage owner, String title, String body) {
        // Blocks until the dialog is closed; the result is ignored.
        createApiDialog(owner, title, body).showAndWait();
    }

    public static boolean showDeviceLoginConfirmation(Stage owner) {
        Dialog<ButtonType> dialog = createApiDialog(
                owner,
                BelieveManager.getI18nUtil().get("login.device.confirmTitle"),
                BelieveManager.getI18nUtil().get("login.device.confirmBody"));
        ButtonType cancel = new ButtonType(
                BelieveManager.getI18nUtil().get("cancelButton"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType confirm = new ButtonType(
                BelieveManager.getI18nUtil().get("okButtonType"),
                ButtonBar.ButtonData.OK_DONE);
        // setAll replaces the single OK button added by createApiDialog. Because of this, the
        // earlier onShown handler finds no button for its type and skips the close-button styling.
        dialog.getDialogPane().getButtonTypes().setAll(cancel, confirm);
        // The handler from createApiDialog is chained and run first, so its background, header and
        // clip are kept before the buttons are restyled here.
        var existing = dialog.getOnShown();
        dialog.setOnShown(event -> {
            existing.handle(event);
            Button cancelButton = (Button) dialog.getDialogPane().lookupButton(cancel);
            Button confirmButton = (Button) dialog.getDialogPane().lookupButton(confirm);
            confirmButton.setDefaultButton(false);
            // Cancel is made both the default and the cancel button, so Enter and Escape both
            // choose it.
            cancelButton.setDefaultButton(true);
            cancelButton.setCancelButton(true);
            for (Button button : List.of(cancelButton, confirmButton)) {
                button.setMinWidth(96);
                button.setStyle(
                        "-fx-background-radius: 8px; -fx-font-size: 14px; -fx-pref-height: 36px;"
                                + (button == confirmButton ? "-fx-background-color: #4D59E8; -fx-text-fill: white;" : ""));
            }
            Platform.runLater(cancelButton::requestFocus);
        });
        // true only when the confirm button is the result; closing the dialog in any other way
        // returns false.
        return dialog.showAndWait().filter(confirm::equals).isPresent();
    }

    private static Dialog<ButtonType> createApiDialog(Stage owner, String title, String body) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initStyle(StageStyle.TRANSPARENT);
        // With a showing owner the dialog blocks only that window; otherwise it blocks the whole
        // application.
        if (owner != null && owner.isShowing()) {
            dialog.initOwner(owner);
            dialog.initModality(Modality.WINDOW_MODAL);
        } else {
            dialog.initModality(Modality.APPLICATION_MODAL);
        }

        String safeTitle = StringUtils.trimToEmpty(title);
        String safeBody = normalizeApiErrorText(body);
        dialog.setTitle(safeTitle);
        // A blank title passes null, so no header text is set.
        dialog.setHeaderText(StringUtils.defaultIfBlank(safeTitle, null));
        dialog.setGraphic(null);

        DialogPane pane = dialog.getDialogPane();
        pane.setMinWidth(420);
        pane.setPrefWidth(420);
        pane.getStyleClass().add("api-error-dialog-pane");
        // This dialog treats only "dark" (any case) as dark and falls back to light when there is
        // no session manager, unlike isLightMode, which treats everything except "light" as dark.
        boolean darkMode = BelieveManager.getSessionManager() != null
                && "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        pane.setStyle(darkMode
                ? "-fx-background-color: #25272d; -fx-background-radius: 14px; "
                        + "-fx-border-radius: 14px; -fx-border-color: rgba(255,255,255,0.10); "
                        + "-fx-border-width: 1px; -fx-padding: 10px;"
                : "-fx-background-color: #f8f9fc; -fx-background-radius: 14px; "
                        + "-fx-border-radius: 14px; -fx-border-color: rgba(120,132,155,0.20); "
                        + "-fx-border-width: 1px; -fx-padding: 10px;");
        // Without body text the pane gets no content, so only the header and button are shown.
        if (StringUtils.isNotBlank(safeBody)) {
            Label bodyLabel = new Label(safeBody);
            bodyLabel.setWrapText(true);
            // 372 px keeps the wrapped text inside the 420 px pane with its padding.
            bodyLabel.setMaxWidth(372);
            bodyLabel.setAccessibleText(safeBody);
            bodyLabel.setStyle(FontManager.generatePlatformFontCssVariables() + (darkMode
                    ? "-fx-font-size: 14px; -fx-text-fill: #F2F4F8; -fx-padding: 8px 4px 10px 4px;"
                    : "-fx-font-size: 14px; -fx-text-fill: #17181A; -fx-padding: 8px 4px 10px 4px;"));
            pane.setContent(bodyLabel);
        }

        ButtonType closeButtonType = new ButtonType(
                StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get("okButtonType"), "OK"),
                ButtonBar.ButtonData.OK_DONE);
        pane.getButtonTypes().setAll(closeButtonType);
        dialog.setOnShown(event -> {
            Scene scene = pane.getScene();
            if (scene != null) {
                scene.setFill(Color.TRANSPARENT);
            }
            Node headerPanel = pane.lookup(".header-panel");
            if (headerPanel != null) {
                headerPanel.setStyle(darkMode
                        ? "-fx-background-color: #25272d; -fx-padding: 12px 14px 6px 14px;"
                        : "-fx-background-color: #f8f9fc; -fx-padding: 12px 14px 6px 14px;");
                Label headerLabel = (Label) headerPanel.lookup(".label");
                if (headerLabel != null) {
                    headerLabel.setWrapText(true);
                    headerLabel.setStyle(FontManager.generatePlatformFontCssVariables() + (darkMode
                            ? "-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: #F2F4F8;"
                            : "-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: #17181A;"));
                }
            }
            Button closeButton = (Button) pane.lookupButton(closeButtonType);
            if (closeButton != null) {
                closeButton.setDefaultButton(true);
                closeButton.setMinWidth(96);
                closeButton.setStyle("-fx-background-color: #4D59E8; -fx-text-fill: white; "
                        + "-fx-background-radius: 8px; -fx-cursor: hand; -fx-font-size: 14px; "
                        + "-fx-font-weight: 700; -fx-pref-height: 34px;");
                Platform.runLater(closeButton::requestFocus);
            }
            // The shared rounded clip is installed once the pane is shown, matching the 14 px
            // background radius.
            installUpdateDialogShape(pane);
        });
        return dialog;
    }

    /**
     * Runs the same decode, markup-strip, trim and space steps as notification messages but has no
     * fallback, so blank input yields an empty string.
     */
    private static String normalizeApiErrorText(String value) {
        String decoded = UnicodeUtils.decodeIfUnicode(StringUtils.defaultString(value), 1);
        return StringUtils.trimToEmpty(ChatChannelUtils.stripInlineMarkup(decoded))
                .replace('\u00A0', ' ');
    }

    /**
     * Binds the clip to the region's size with a 28 px arc, matching the 14 px radius used in the
     * dialog styles.
     */
    private static void installUpdateDialogShape(Region rootRegion) {
        Rectangle clip = new Rectangle();
        clip.setArcWidth(UPDATE_DIALOG_CORNER_RADIUS * 2);
        clip.setArcHeight(UPDATE_DIALOG_CORNER_RADIUS * 2);
        clip.setSmooth(true);
        clip.widthProperty().bind(rootRegion.widthProperty());
        clip.heightProperty().bind(rootRegion.heightProperty());
        rootRegion.setClip(clip);
    }

    /**
     * Holds the runtime state for one visible popup. The class does not override equals, so
     * ACTIVE_NOTIFICATIONS.remove matches by identity.
     */
    private static final class ActiveNotification {
        private final NotificationLayout layout;
        private final Popup popup;
        private final ParallelTransition enterAnimation;
        private final ParallelTransition exitAnimation;
        private final Timeline autoCloseDelay;
        /**
         * Set once by the first dismiss and never reset, so the exit animation is started only
         * once.
         */
        private boolean dismissing;
        /**
         * The action to run after the fade-out finishes; it is cleared when taken so it runs at
         * most once.
         */
        private Runnable afterDismiss;

        private ActiveNotification(NotificationRequest request, Popup popup, ParallelTransition enterAnimation,
                                   ParallelTransition exitAnimation, Timeline autoCloseDelay) {
            this.layout = request.layout();
            this.popup = popup;
            this.enterAnimation = enterAnimation;
            this.exitAnimation = exitAnimation;
            this.autoCloseDelay = autoCloseDelay;
        }
    }

    /**
     * PRIMARY is the OK/continue button and SECONDARY the cancel/snooze button.
     */
    private enum UpdateDialogAction {
        PRIMARY,
        SECONDARY,
        DISMISSED
    }

    public enum UnsupportedOsDialogAction {
        ACKNOWLEDGED,
        SNOOZED,
        DISMISSED
    }

    private record NotificationLayout(double width, double height) {
    }

    /**
     * Built on the FX thread after normalization; enqueuedAtNanos is a notificationClock reading
     * used only for the queue TTL check.
     */
    private record NotificationRequest(Stage preferredOwner, String title, String message, boolean withIcon,
                                       NotificationLayout layout, Duration displayDuration,
                                       boolean restoreMainOnClick, Runnable onClickCallback,
                                       long enqueuedAtNanos) {
    }
}
