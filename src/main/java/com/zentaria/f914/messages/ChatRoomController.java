package com.zentaria.f914.messages;

import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.ThemeEventBus;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
    private static final Logger messageTraceLogger = LoggerFactory.getLogger("MESSAGE_PIPELINE");
    /**
     * The (?is) flags make these patterns case-insensitive and let "." cross newlines, so tags
     * that span several lines still match. Groups are reluctant, so each match stops at the first
     * closing tag.
     */
    private static final Pattern CHANNEL_H1_PATTERN = Pattern.compile("(?is)<h1\\b[^>]*>(.*?)</h1>");
    private static final Pattern CHANNEL_P_PATTERN = Pattern.compile("(?is)<p\\b[^>]*>(.*?)</p>");
    /**
     * Group 1 is the anchor href and group 2 is the src of the first img inside that anchor. An
     * anchor with no img does not match.
     */
    private static final Pattern CHANNEL_MAIN_LINK_IMAGE_PATTERN = Pattern.compile(
            "(?is)<a\\b[^>]*href=['\"]([^'\"]+)['\"][^>]*>.*?<img\\b[^>]*src=['\"]([^'\"]+)['\"][^>]*>.*?</a>");
    /**
     * Groups are the link href (1), the h3 title (2) and the image src (3), in that order. The
     * match needs a table whose first row holds the anchor, the h3 and the img in that sequence.
     */
    private static final Pattern CHANNEL_SLAVE_PATTERN = Pattern.compile(
            "(?is)<table\\b[^>]*>\\s*<tr>.*?<a\\b[^>]*href=['\"]([^'\"]+)['\"][^>]*>.*?<h3\\b[^>]*>(.*?)</h3>.*?<img\\b[^>]*src=['\"]([^'\"]+)['\"][^>]*>.*?</a>.*?</tr>\\s*</table>");
    /**
     * The href may be quoted with matching single or double quotes (group 2, with group 1 holding
     * the quote) or unquoted (group 3). Group 4 holds the link text. Exactly one of groups 2 and 3
     * is set per match.
     */
    private static final Pattern HTML_ANCHOR_PATTERN = Pattern.compile(
            "(?is)<a\\b[^>]*href\\s*=\\s*(?:(['\"])(.*?)\\1|([^\\s>]+))[^>]*>(.*?)</a>");
    /**
     * Millisecond field is separated by a space, e.g. "2024-01-02 03:04:05 678". Parsing input in
     * a different layout will fail.
     */
    private static final DateTimeFormatter FAVORITE_API_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS");

    private static final String[] EMOJI_PANEL_ITEMS = new String[]{
            "😀", "😁", "😂", "🤣", "😊", "🙂", "😉", "😍",
            "😘", "😎", "🤔", "😴", "😭", "😡", "🥳", "🤯",
            "👍", "👎", "👏", "🙏", "💪", "👀", "🔥", "✨",
            "🎉", "❤️", "💔", "💯", "✅", "❌", "⌛", "📌",
            "😌", "🥺", "😍", "😯", "😎", "😭", "😴", "😤",
            "😠", "😜", "😁", "🤭", "😟", "😢", "😂", "🥹",
            "😕", "😲", "🤨", "😐", "😰", "😬", "😏", "🤔",
            "😮‍💨", "🤖", "💀", "🥵", "🤨", "😅", "😑", "🤫"
    };
    private static final String[] EMOJI_CATEGORY_HEART_ITEMS = new String[]{
            "❤️", "💔", "💯", "✅", "❌", "✨", "🔥", "🎉",
            "🙏", "👏", "👍", "👎", "💪", "👀", "📌", "⌛"
    };
    private static final String[] EMOJI_CATEGORY_COW_ITEMS = new String[]{
            "😀", "😁", "😂", "🤣", "😊", "🙂", "😉", "😍",
            "😘", "😎", "🥳", "🥹", "😌", "😜", "🤭", "😇"
    };
    private static final String[] EMOJI_CATEGORY_PANDA_ITEMS = new String[]{
            "🤔", "😴", "😭", "😡", "🤯", "😯", "😤", "😠",
            "😟", "😢", "😕", "😲", "🤨", "😐", "😰", "😬"
    };
    private static final String[] EMOJI_CATEGORY_CAT_ITEMS = new String[]{
            "😏", "😮‍💨", "🤖", "💀", "🥵", "😅", "😑", "🤫",
            "🙄", "😳", "👌", "🤨", "🤔", "😎", "😭", "😂"
    };

    private static final String EMOJI_CATEGORY_RECENT = "recent";
    private static final String EMOJI_CATEGORY_ALL = "all";
    private static final String EMOJI_CATEGORY_HEART = "heart";
    private static final String EMOJI_CATEGORY_COW = "cow";
    private static final String EMOJI_CATEGORY_PANDA = "panda";
    private static final String EMOJI_CATEGORY_CAT = "cat";
    /**
     * At most 12 recently used emoji are kept. The "_v1" in the preference key keeps this stored
     * list apart from any other format saved under a different key.
     */
    private static final int EMOJI_RECENT_MAX_SIZE = 12;
    private static final String EMOJI_RECENT_PREF_KEY = "emoji_recent_v1";
    private static final int EMOJI_PANEL_COLUMNS = 8;
    private static final double EMOJI_PICKER_GAP = 10.0;
    private static final double EMOJI_PICKER_SCREEN_PADDING = 8.0;
    private static final double EMOJI_PICKER_FALLBACK_WIDTH = 520.0;
    private static final double EMOJI_PICKER_FALLBACK_HEIGHT = 420.0;
    /**
     * A compile-time constant, so branches guarded by it are fixed when the class is built.
     */
    private static final boolean CHAT_EMOJI_ENABLED = true;
    private static final int GROUP_ANNOUNCEMENT_MAX_LINES = 3;
    private static final double GROUP_ANNOUNCEMENT_EXPAND_BUTTON_WIDTH = 28.0;
    private static final int CHANNEL_HOME_ICON_SIZE = 28;
    private static final double CHANNEL_HOME_ICON_PADDING = 1.5;
    private static final String CHANNEL_HOME_LIGHT_BODY_PATH =
            "M15,19.667L22,15L29,19.667V29H15V19.667Z";
    private static final String CHANNEL_HOME_LIGHT_FRAME_PATH =
            "M29.985,19.514C30.004,19.332 29.972,19.148 29.892,18.982C29.813,18.817 29.69,18.677 29.536,18.578L22.536,14.141C22.492,14.121 22.447,14.103 22.401,14.089C22.335,14.054 22.265,14.028 22.193,14.009C22.125,14 22.056,13.998 21.988,14.003C21.929,13.999 21.87,14 21.812,14.008C21.734,14.027 21.66,14.056 21.589,14.093C21.547,14.106 21.505,14.122 21.465,14.141L14.465,18.578C14.311,18.677 14.188,18.817 14.109,18.982C14.029,19.148 13.997,19.332 14.016,19.514C14.016,19.54 14,19.563 14,19.589V27.998C14,28.529 14.211,29.038 14.586,29.414C14.961,29.789 15.47,30 16,30H28.011C28.538,30 29.044,29.789 29.417,29.416C29.79,29.043 30,28.537 30,28.009V19.587C30.004,19.562 29.987,19.54 29.985,19.514ZM23.004,27.996H21.004V24.092H23.004V27.996ZM25.004,27.996V24.092C25.004,23.561 24.793,23.052 24.418,22.676C24.043,22.301 23.534,22.09 23.004,22.09H21.004C20.474,22.09 19.965,22.301 19.59,22.676C19.215,23.052 19.004,23.561 19.004,24.092V27.996H16.004V19.97L22.004,16.166L28.004,19.97L28.014,27.995L25.004,27.996Z";
    private static final String CHANNEL_HOME_LIGHT_DOOR_PATH =
            "M21,24C20.448,24 20,24.448 20,25V30H18V25C18,23.343 19.343,22 21,22H23C24.657,22 26,23.343 26,25V30H24V25C24,24.448 23.552,24 23,24H21Z";
    private static final String CHANNEL_HOME_DARK_PATH =
            "M22.193,14.009C22.265,14.027 22.336,14.054 22.401,14.089C22.447,14.103 22.493,14.121 22.536,14.142L29.536,18.578C29.69,18.677 29.813,18.817 29.893,18.982C29.972,19.147 30.004,19.331 29.985,19.514C29.987,19.54 30.004,19.562 30,19.587V28.009C30,28.537 29.79,29.043 29.417,29.416C29.044,29.789 28.538,30 28.011,30H26V25C26,23.343 24.657,22 23,22H21C19.343,22 18,23.343 18,25V30H16C15.47,30 14.961,29.789 14.586,29.414C14.211,29.039 14,28.529 14,27.998V19.589C14,19.563 14.016,19.54 14.016,19.514C13.997,19.331 14.029,19.147 14.108,18.982C14.188,18.817 14.311,18.677 14.465,18.578L21.465,14.142C21.505,14.123 21.546,14.106 21.589,14.093C21.659,14.055 21.734,14.027 21.812,14.008C21.87,14 21.93,13.999 21.988,14.003C22.056,13.998 22.126,13.999 22.193,14.009ZM23,24C23.552,24 24,24.448 24,25V30H20V25C20,24.448 20.448,24 21,24H23Z";

    /**
     * Records only the index of the top visible row, so the list can be scrolled back to the same
     * message after older history is inserted above it.
     */
    private static final class HistoryAnchorSnapshot {
        private final int topVisibleIndex;

        private HistoryAnchorSnapshot(int topVisibleIndex) {
            this.topVisibleIndex = topVisibleIndex;
        }
    }

    /**
     * Set with compareAndSet-style use so only one vcard profile open can be in progress at a
     * time.
     */
    private final AtomicBoolean vcardProfileOpening = new AtomicBoolean(false);

    // ========== FXML Fields ==========
    @FXML private Label chatTitle;
    @FXML private Label chatSubtitle;
    @FXML private HBox groupAnnouncementBanner;
    @FXML private Label groupAnnouncementTag;
    @FXML private Label groupAnnouncementLabel;
    @FXML private Button groupAnnouncementExpandButton;
    @FXML private ImageView groupAnnouncementExpandIcon;
    @FXML private BorderPane rootPane;
    @FXML private StackPane messageListContainer;
    @FXML private ListView<MessageBubble> messageList;
    @FXML private HBox historyLoadingContainer;
    @FXML private ProgressIndicator historyLoadingIndicator;
    @FXML private Label historyLoadingLabel;
    @FXML private TextArea inputArea;
    @FXML private Button menuButton;
    @FXML private Button emojiButton;
    @FXML private Button attachButton;
    @FXML private Button micButton;
    @FXML private Button sendButton;
    @FXML private Button inputModeMenuToggleButton;
    @FXML private HBox replyPreviewBar;
    @FXML private HBox multiSelectActionBar;
    @FXML private HBox forwardModeActionBar;
    @FXML private Label replyPreviewTitle;
    @FXML private Label replyPreviewContent;
    @FXML private Button replyCancelButton;
    @FXML private Button multiSelectForwardButton;
    @FXML private Button forwardModeIndividualButton;
    @FXML private Button forwardModeMergeButton;
    @FXML private Button forwardModeCancelButton;
    @FXML private Button multiSelectFavoriteButton;
    @FXML private Button multiSelectDeleteButton;
    @FXML private Button multiSelectCancelButton;
    @FXML private ImageView searchIcon;
    @FXML private ImageView callPhone;
    @FXML private ImageView channelHomeIcon;
    @FXML private HBox badgeContainer;
    @FXML private VBox typingIndicatorContainer;
    @FXML private HBox uploadProgressContainer;
    @FXML private ProgressIndicator uploadProgressIndicator;
    @FXML private Label uploadProgressLabel;
    @FXML private VBox pendingAttachmentPanel;

    /**
     * The stage and roomId are joined into the SLF4J format string itself. Only the "{}"
     * placeholders in format are filled from args, so a roomId containing "{}" would shift the
     * arguments.
     */
    private void logSendTrace(String stage, String format, Object... args) {
        messageTraceLogger.info("[send_trace] stage=" + stage + " roomId=" + roomId + " " + format, args);
    }

    /**
     * Collapses every run of whitespace, including newlines, into one space and trims. The result
     * is capped at 120 characters plus "...". For example, a 130-character message logs its first
     * 120 characters followed by "...". Null input becomes an empty string.
     */
    private String summarizeSendText(String text) {
        String normalized = StringUtils.defaultString(text).replaceAll("\\s+", " ").trim();
        if (normalized.length() <= 120) {
            return normalized;
        }
        return normalized.substring(0, 120) + "...";
    }
    private boolean groupAnnouncementExpanded = false;
    @FXML private Label pendingAttachmentTitleLabel;
    @FXML private GridPane pendingAttachmentFlow;
    @FXML private ScrollPane pendingAttachmentScroll;
    @FXML private VBox channelTabMenuContainer;
    @FXML private ScrollPane channelTabMenuScroll;
    @FXML private HBox channelTabMenuBox;
    @FXML private VBox channelContentContainer;
    @FXML private FlowPane channelContentBox;
    @FXML private VBox inputAreaContainer;
    @FXML private Button channelInputToggleButton;
    @FXML private Button menuModeButton;
    @FXML private Button keyboardModeButton;
    @FXML private HBox bottomModeBar;
    private boolean channelInputMode = false; // false: basic chat input, true: channel menu/content

    private boolean channelMenuAvailable = false;

    // ========== State Fields ==========
    private ChannelTabMenuSupport tabMenuSupport;
    private Node chatRoomTopView;
    private Node chatRoomView;
    private Node chatRoomBottomView;
    private String highlightedMsgId; // 소켓콜백에서 내려오는값
    private String highlightedKeyWord; // 사용자가 검색한값
    private boolean darkMode = false;
    /**
     * The listeners are kept as fields for the same reason: a fresh method reference would be a
     * different object and would not unregister.
     */
    private final ThemeEventBus.ThemeListener chatThemeListener = this::applyChatTheme;
    private final LanguageSettingsEventBus.LanguageListener languageChangeListener = this::onLanguageChanged;
    private final ObservableList<MessageBubble> messages = FXCollections.observableArrayList();
    /**
     * A null value means no batch is active. beginBatchLoad replaces any previous buffer with a
     * fresh empty list.
     */
    private List<MessageBubble> batchBuffer = null;
    
    // ScrollBar tracking for last message visibility
    private ScrollBar verticalScrollBar;
    private boolean lastMessageVisible = true;
    
    // New message badge
    private HBox newMsgBadge;

    // 이모지 피커
    private ContextMenu emojiPickerMenu;
    private VBox emojiPickerRecentSection;
    private Label emojiPickerRecentLabel;
    private Label emojiPickerAllLabel;
    private FlowPane emojiPickerRecentPane;
    private FlowPane emojiPickerAllPane;
    private ScrollPane emojiPickerScrollPane;
    private final Map<String, Button> emojiPickerCategoryButtons = new LinkedHashMap<String, Button>();
    private String emojiPickerActiveCategory = EMOJI_CATEGORY_ALL;
    private final List<String> emojiRecentItems = new ArrayList<String>();
    private boolean emojiRecentLoaded = false;
    private EventHandler<KeyEvent> inputAreaKeyPressedHandler;
    private ChangeListener<String> inputAreaTextChangeListener;
    private StackPane windowsSpriteComposerOverlay;
    private TextFlow windowsSpriteComposerFlow;
    private Rectangle windowsSpriteComposerClip;
    private ChangeListener<String> windowsSpriteComposerTextListener;
    private ChangeListener<Number> windowsSpriteComposerWidthListener;
    private ChangeListener<Number> windowsSpriteComposerHeightListener;
    private ChangeListener<Bounds> windowsSpriteComposerBoundsListener;
    private boolean windowsSpriteComposerSizeListenerBound = false;
    private boolean windowsSpriteComposerEnabled = false;
    private boolean windowsSpriteComposerRefreshPending = false;
    private String windowsSpriteComposerLastText = null;
    private boolean windowsSpriteComposerLastDarkMode = false;
    /**
     * A width of -1 and a null last text force the first composer refresh to run, because no real
     * width or text equals them.
     */
    private double windowsSpriteComposerLastWidth = -1.0;
    private boolean windowsSpriteComposerLastMaskState = false;

    /**
     * Held in a final field so the same handler instance can later be removed with the instance
     * that was added.
     */
    private final EventHandler<KeyEvent> multiSelectEscapeHandler = this::handleMultiSelectEscape;
    private boolean suppressJumpToLatestBadge = true;
    private boolean historyLoadInFlight = false;
    private boolean restoringDbHistory = false;
    /**
     * Atomic so that only one latest-room sync runs at a time.
     */
    private final AtomicBoolean latestRoomSyncInFlight = new AtomicBoolean(false);
    private HistoryAnchorSnapshot pendingHistoryAnchor;
    private static final double VIDEO_PREVIEW_WIDTH = 400;
    private static final double VIDEO_PREVIEW_HEIGHT = 300;
    /**
     * Two limits on how many bubbles are kept rendered, with the soft limit below the hard one.
     */
    private static final int SOFT_RENDERED_MESSAGE_LIMIT = 120;
    private static final int HARD_RENDERED_MESSAGE_LIMIT = 180;
    private static final int JUMP_TO_LATEST_WINDOW_SIZE = 20;
    private static final Duration MESSAGE_LAYOUT_REFRESH_DEBOUNCE = Duration.millis(80);
    private boolean messageLayoutRefreshPending = false;
    /**
     * Integer.MIN_VALUE marks "no fingerprint yet", so the first computed layout fingerprint
     * always differs from it.
     */
    private int lastMessageLayoutFingerprint = Integer.MIN_VALUE;
    private int pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
    private final PauseTransition messageLayoutRefreshPause = createMessageLayoutRefreshPause();
    private Runnable activeAudioStopAction;
    private String activeAudioPlaybackKey;
    private boolean textSendInFlight = false;
    private final SendDuplicateGuard textSendGuard = new SendDuplicateGuard();
    private long inputRevision = 0L;
    private static final long COMPOSING_SEND_INTERVAL_MS = 5000L;
    private static final long COMPOSING_VISIBLE_TIMEOUT_MS = 5000L;
    private static final Insets DEFAULT_MESSAGE_LIST_PADDING = new Insets(8, 0, 8, 0);
    /**
     * The extra bottom padding, 64 instead of 8, leaves room for the typing indicator so it does
     * not cover the last message.
     */
    private static final Insets TYPING_VISIBLE_MESSAGE_LIST_PADDING = new Insets(8, 0, 64, 0);
    private static final double HISTORY_OVERLAY_TOP_PADDING = 40;
    private static final double HISTORY_OVERLAY_LIST_OFFSET_FALLBACK = 36;
    /**
     * The sprite composer is on unless the system property is set to something other than "true",
     * case-insensitively. Any value that is not "true", including a misspelling, turns it off.
     */
    private static final boolean WINDOWS_SPRITE_COMPOSER_FEATURE_ENABLED =
            Boolean.parseBoolean(System.getProperty("believe.windows.spriteComposer.enabled", "true"));
    private long lastComposingSentAt = 0L;
    private final Map<String, Long> typingUsers = new LinkedHashMap<>();
    private final Map<String, String> typingUserDisplayNames = new LinkedHashMap<>();
    private final PauseTransition typingIndicatorRefreshTimer = new PauseTransition(Duration.millis(250));
    private HBox typingIndicatorRow;
    private HBox typingAvatarStack;
    private StackPane typingAnimationCard;
    private final List<Circle> typingDots = new ArrayList<>();
    private Timeline typingDotsTimeline;

    // ========== Chat Info ==========
    private String jid;
    private String title;
    private boolean isGroup;
    private boolean isCurChat;
    private String roomId;

    public void beginBatchLoad() {
        batchBuffer = new ArrayList<>();
    }

    private void registerActiveAudioPlayback(String playbackKey, Runnable stopAction) {
        // A blank key or a null stop action is ignored, and the current playback stays registered.
        // Only one playback is tracked at a time, so starting a new key stops the old one first.
        if (StringUtils.isBlank(playbackKey) || stopAction == null) {
            return;
        }
        // Registering the same key again only swaps in the newer stop action. The playing audio is
        // not stopped, so one clip can refresh its callback without interrupting itself.
        if (Objects.equals(activeAudioPlaybackKey, playbackKey)) {
            activeAudioStopAction = stopAction;
            return;
        }

        // Clear the key and stop action before running the previous stop action. If that action
        // calls clearActiveAudioPlayback or registers again, it sees no active playback and cannot
        // wipe out the new key set below.
        Runnable previousStopAction = activeAudioStopAction;
        activeAudioStopAction = null;
        activeAudioPlaybackKey = null;
        if (previousStopAction != null) {
            previousStopAction.run();
        }

        activeAudioPlaybackKey = playbackKey;
        activeAudioStopAction = stopAction;
    }

    /**
     * Clears the slot only when the key matches the one currently registered. A late clear from a
     * clip that was already replaced leaves the newer playback in place. A null key clears only
     * when nothing is registered.
     */
    private void clearActiveAudioPlayback(String playbackKey) {
        if (Objects.equals(activeAudioPlaybackKey, playbackKey)) {
            activeAudioPlaybackKey = null;
            activeAudioStopAction = null;
        }
    }
}
