package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.chat.ChatOffline;
import com.zentaria.f914.chat.ChatPersist;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.chat.ChatRevChat;
import com.zentaria.f914.chat.ChatRevGroup;
import com.zentaria.f914.chat.ChatRevUserInfor;
import com.zentaria.f914.chat.CompositeMessageSupport;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.FavoriteDAO;
import com.zentaria.f914.dao.FavoriteUtils;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.OutgoingMessageRetryService;
import com.zentaria.f914.manager.ReconnectService;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.CompositeMessage;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.models.MUCBaseInfor;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgImgContent;
import com.zentaria.f914.models.MsgVcardContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.models.PendingOutgoingMessage;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.models.UploadFileInfor;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.AttachmentDownloadHelper;
import com.zentaria.f914.util.AttachmentDownloadReportContext;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.EmojiRenderUtils;
import com.zentaria.f914.util.FileAddWatermark;
import com.zentaria.f914.util.GroupAnnouncementSupport;
import com.zentaria.f914.util.GroupTitleUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MarkdownRenderer;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.MessageSenderResolver;
import com.zentaria.f914.util.NotifyMessageLocalizer;
import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SVGIconUtils;
import com.zentaria.f914.util.ScrollBarUtils;
import com.zentaria.f914.util.SipFeatureEventBus;
import com.zentaria.f914.util.TextFlowUtils;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.TimestampConverter;
import com.zentaria.f914.util.UnicodeUtils;
import com.zentaria.f914.util.VideoPlayerStage;
import com.zentaria.f914.util.VoiceCallActionSupport;
import com.zentaria.f914.util.XMLUtils;
import com.zentaria.f914.util.audio.AudioConvertTask;
import com.zentaria.f914.util.audio.AudioPlayerService;
import com.zentaria.f914.util.audio.FfmpegLocator;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;
import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat room view controller. Every method that touches nodes must run on the FX thread; public
 * entry points marshal through Platform.runLater when called from another thread.
 */
/**
 * Controller for one chat room's message list. It builds a custom cell for each MessageBubble,
 * handles paging history in when the list is scrolled to the top, and tracks whether the newest
 * message is on screen.
 */
/**
 * Controller class for the chat room UI.
 * Manages the display and interaction within a specific chat channel.
 */
/**
 * <pre>
 * Controller for ChatRoom window.
 **/
@SuppressWarnings("restriction")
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
    /**
     * Group 1 is the opening quote, group 2 a quoted href, group 3 an unquoted href and group 4
     * the link text. (?is) makes the match case-insensitive and lets "." cross newlines, so a link
     * text that spans several lines still matches.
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
    /**
     * Shared flag passed to the helper, so concurrent profile-open requests can be detected.
     */
    private final AtomicBoolean vcardProfileOpening = new AtomicBoolean(false);

    // ========== FXML Fields ==========
    /** Label for chat title */
    @FXML private Label chatTitle;
    @FXML private Label chatSubtitle;
    // 群公告横幅
    @FXML private HBox groupAnnouncementBanner;
    @FXML private Label groupAnnouncementTag;
    @FXML private Label groupAnnouncementLabel;
    @FXML private Button groupAnnouncementExpandButton;
    @FXML private ImageView groupAnnouncementExpandIcon;
    // ====== FXML UI ======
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
    // 搜索图标
    @FXML private ImageView searchIcon;
    @FXML private ImageView callPhone;
    // 渠道主页入口图标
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
    // ========== 渠道消息模块：底部 TAB 菜单 + 独立内容区域 ==========
    /** 底部 TAB 菜单容器 */
    @FXML private VBox channelTabMenuContainer;
    @FXML private ScrollPane channelTabMenuScroll;
    @FXML private HBox channelTabMenuBox;
    /** 渠道独立内容区域 */
    @FXML private VBox channelContentContainer;
    @FXML private FlowPane channelContentBox;
    // ========== 底部模式切换菜单 ==========
    /** 输入区域容器 */
    @FXML private VBox inputAreaContainer;
    /** 菜单/输入模式切换按钮 */
    @FXML private Button channelInputToggleButton;
    /** 菜单模式按钮 */
    @FXML private Button menuModeButton;
    /** 输入模式按钮 */
    @FXML private Button keyboardModeButton;
    @FXML private HBox bottomModeBar;
    /** 渠道 Tab/输入模式：true=输入模式（显示输入框），false=菜单模式（显示TAB菜单） */
    private boolean channelInputMode = false; // false: basic chat input, true: channel menu/content

    /** 当前渠道是否有可显示的动态菜单项（hasMenu 判定结果） */
    private boolean channelMenuAvailable = false;

    // ========== State Fields ==========
    /** 渠道 TAB 菜单支持类 */
    private ChannelTabMenuSupport tabMenuSupport;
    // 记录顶部/中间/底部原始视图
    private Node chatRoomTopView;
    private Node chatRoomView;
    private Node chatRoomBottomView;
    /** ID of the message currently highlighted in the list */
    private String highlightedMsgId; // 소켓콜백에서 내려오는값
    private String highlightedKeyWord; // 사용자가 검색한값
    // 当前主题状态
    private boolean darkMode = false;
    /**
     * The listeners are kept as fields for the same reason: a fresh method reference would be a
     * different object and would not unregister.
     */
    // 主题变更
    private final ThemeEventBus.ThemeListener chatThemeListener = this::applyChatTheme;
    // 语言变更
    private final LanguageSettingsEventBus.LanguageListener languageChangeListener = this::onLanguageChanged;
    /** Observable list of the messages shown in the list */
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
	// 浮動「↓」按鈕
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
	/**
	 * 是否抑制「回到最新」按鈕。預設為 true。
	 */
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
    /** 正在输入的用户 */
    private final Map<String, Long> typingUsers = new LinkedHashMap<>();
    /** 正在输入用户的显示名 */
    private final Map<String, String> typingUserDisplayNames = new LinkedHashMap<>();
    /** 延迟刷新 typing 指示器文字的计时器 */
    private final PauseTransition typingIndicatorRefreshTimer = new PauseTransition(Duration.millis(250));
    private HBox typingIndicatorRow;
    private HBox typingAvatarStack;
    private StackPane typingAnimationCard;
    private final List<Circle> typingDots = new ArrayList<>();
    private Timeline typingDotsTimeline;

    // ========== Chat Info ==========
    private String jid;
    /** Chat title text */
    private String title;
    private boolean isGroup;
    private boolean isCurChat;
    // ====== Current room context ======
    private String roomId;       // Current room id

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

    private enum LatestSyncDecisionType {
        NONE, REPLACE_WITH_LATEST_WINDOW, FULL_RELOAD
    }

    private static final class LatestSyncDecision {
        private final LatestSyncDecisionType type;
        private final String dbLatestMsgId;
        private final List<MessageBelieveModel> latestWindowMessages;
        private final int totalCount;

        private LatestSyncDecision(LatestSyncDecisionType type, String dbLatestMsgId, List<MessageBelieveModel> latestWindowMessages, int totalCount) {
            this.type = type; this.dbLatestMsgId = dbLatestMsgId;
            this.latestWindowMessages = latestWindowMessages == null ? List.of() : latestWindowMessages; this.totalCount = totalCount;
        }

        private static LatestSyncDecision none() {
            return new LatestSyncDecision(LatestSyncDecisionType.NONE, null, List.of(), 0);
        }

        private static LatestSyncDecision replaceWindow(String dbLatestMsgId, List<MessageBelieveModel> latestWindowMessages, int totalCount) {
            return new LatestSyncDecision(LatestSyncDecisionType.REPLACE_WITH_LATEST_WINDOW, dbLatestMsgId, latestWindowMessages, totalCount);
        }

        private static LatestSyncDecision fullReload(String dbLatestMsgId) {
            return new LatestSyncDecision(LatestSyncDecisionType.FULL_RELOAD, dbLatestMsgId, List.of(), 0);
        }
    }

    /**
     * Time of the last history load request, in epoch milliseconds. A new request needs more than
     * 1000 ms since this value.
     */
    private long lastTriggerTime = 0;
    private long lastTimestamp;  // Smallest timestamp already loaded
    /** 是否还有更旧的历史消息可加载 */
    private boolean hasMoreMessages = true; // false 時禁止 loadMore

    // 多選相關狀態
    /** Whether multi-select mode is currently active */
    private boolean multiSelectMode = false;
    /**
     * Stays false until the user scrolls for real, so that reaching the top during the first
     * layout does not load history.
     */
    private boolean historyTopPaginationArmed = false;

    private boolean shouldDecodeAudioOnWindows(String localPath) {
        if (!BelieveConfig.isWindows()) {
            return false;
        }
        if (StringUtils.isBlank(localPath)) {
            return false;
        }

        Path path = Path.of(localPath);
        if (!Files.exists(path) || Files.isDirectory(path)) {
            return false;
        }

        String normalized = localPath.toLowerCase();
        if (normalized.endsWith(".aac") || normalized.endsWith(".m4a")) {
            return true;
        }

        // The file extension did not match, so the first 12 bytes are read to recognise MP4/M4A
        // and raw ADTS AAC content. A file shorter than the header simply fails both checks.
        try (InputStream in = Files.newInputStream(path)) {
            byte[] header = in.readNBytes(12);

            // MP4 / M4A: bytes 4..7 = "ftyp"
            if (header.length >= 8
                    && header[4] == 'f'
                    && header[5] == 't'
                    && header[6] == 'y'
                    && header[7] == 'p') {
                return true;
            }

            // ADTS AAC frame sync:
            // 0xFF + top nibble 0xF + layer bits 00
            return header.length >= 2
                    && ((header[0] & 0xFF) == 0xFF)
                    && ((header[1] & 0xF0) == 0xF0)
                    && ((header[1] & 0x06) == 0x00);
        } catch (IOException ex) {
            // An unreadable file is reported as not needing decoding rather than failing playback
            // setup.
            logger.debug("Failed to inspect audio header path={}", localPath, ex);
            return false;
        }
    }

    private Path buildWindowsDecodedAudioPath(String localPath) {
        String sourceName = new File(localPath).getName();
        int dotIndex = sourceName.lastIndexOf('.');
        // A leading dot such as ".aac" is not treated as an extension separator, so the whole name
        // is kept as the base.
        String baseName = dotIndex > 0 ? sourceName.substring(0, dotIndex) : sourceName;
        // Any character outside letters, digits, underscore and hyphen becomes an underscore,
        // which keeps the cache file name portable.
        String safeBaseName = baseName.replaceAll("[^a-zA-Z0-9_\\-]", "_");
        // The hash of the full source path is added so that files with the same base name in
        // different folders map to different cache files.
        String cacheName = safeBaseName + "_" + Integer.toHexString(localPath.hashCode()) + ".wav";
        return AudioPlayerService.getInstance().getAudioCacheDir().resolve(cacheName);
    }

    /**
     * Buffered bubbles are flushed once. The buffer is cleared before the merge, so appends made
     * during the merge go straight to the list instead of back into the old buffer.
     */
    public void commitBatchLoad() {
        if (batchBuffer == null) return;
        List<MessageBubble> buf = batchBuffer;
        batchBuffer = null;
        if (!buf.isEmpty()) {
            // Deduplication: filter out messages that already exist
            Set<String> existingMsgIds = new HashSet<>();
            for (MessageBubble bubble : messages) {
                String msgId = bubble.getMsgId();
                if (msgId != null) {
                    existingMsgIds.add(msgId);
                }
            }

            List<MessageBubble> newMessages = new ArrayList<>();
            for (MessageBubble bubble : buf) {
                String msgId = bubble.getMsgId();
                if (msgId == null || !existingMsgIds.contains(msgId)) {
                    newMessages.add(bubble);
                } else {
                    logger.warn("[dedup] Skipping duplicate message - msgId: {}", msgId);
                }
            }

            if (!newMessages.isEmpty()) {
                messages.addAll(newMessages);
            }
            // After a merge, only the newest 120 bubbles stay rendered, and older ones are dropped
            // from the top.
            trimRenderedMessages(true, SOFT_RENDERED_MESSAGE_LIMIT);
        }
        scrollToBottom();
    }

    private void appendMessage(MessageBubble bubble, boolean suppressScroll) {
        if (bubble == null) return;
        // Deduplication check for real-time message append
        String msgId = bubble.getMsgId();
        if (msgId != null) {
            boolean isDuplicate = messages.stream()
                    .anyMatch(msg -> msgId.equals(msg.getMsgId()));
            if (isDuplicate) {
                logger.warn("[dedup] Skipping duplicate message on append - msgId: {}", msgId);
                logger.info("[FORWARD_UI_TRACE][append.skip_duplicate] roomId={} msgId={} type={} self={} suppressScroll={} size={}",
                        roomId,
                        msgId,
                        bubble.getMessageType(),
                        bubble.isSelf(),
                        suppressScroll,
                        messages.size());
                return;
            }
        }
        if (batchBuffer != null) {
            logger.info("[FORWARD_UI_TRACE][append.batch_buffer] roomId={} msgId={} type={} self={} suppressScroll={} batchSizeBefore={}",
                    roomId,
                    bubble.getMsgId(),
                    bubble.getMessageType(),
                    bubble.isSelf(),
                    suppressScroll,
                    batchBuffer.size());
            batchBuffer.add(bubble);
        } else {
            // Visibility is sampled before the add, because adding the bubble moves the bottom of
            // the list.
            boolean wasLastVisible = isLastMessageVisible();
            int beforeSize = messages.size();
            messages.add(bubble);
            logger.info("[FORWARD_UI_TRACE][append.added] roomId={} msgId={} type={} self={} suppressScroll={} sizeBefore={} sizeAfter={} wasLastVisible={} fxThread={}",
                    roomId,
                    bubble.getMsgId(),
                    bubble.getMessageType(),
                    bubble.isSelf(),
                    suppressScroll,
                    beforeSize,
                    messages.size(),
                    wasLastVisible,
                    Platform.isFxApplicationThread());
            trimRenderedMessages(true, SOFT_RENDERED_MESSAGE_LIMIT);
            if (suppressScroll) {
                return;
            }
            // An incoming message that arrives while the user is scrolled up shows the badge
            // instead of pulling the view down. The user's own messages and messages that arrive
            // while at the bottom always scroll.
            if (!bubble.isSelf() && !wasLastVisible) {
                showBadge();
            } else {
                scrollToBottom();
            }
        }
    }

    private void appendMessage(MessageBubble bubble) {
        appendMessage(bubble, false);
    }

    public void appendOutgoingBubble(MessageBubble bubble) {
        if (bubble == null) {
            return;
        }
        appendMessage(bubble);
    }

    public void appendPendingOutgoingBubbleIfMissing(PendingOutgoingMessage pending) {
        if (pending == null || StringUtils.isBlank(pending.getStanzaId())) {
            return;
        }
        MessageBubble existingBubble = findMessageBubble(pending.getStanzaId());
        if (existingBubble != null) {
            // An existing bubble is switched back to pending rather than duplicated, so a resend
            // keeps its single position in the list.
            if (!existingBubble.isPendingDelivery()) {
                existingBubble.setDeliveryState("pending");
                if (messageList != null) {
                    messageList.refresh();
                }
            }
            return;
        }

        String time = pending.getCreatedAt() == null
                ? TimestampConverter.formatToLocal(new Date())
                : TimestampConverter.formatToLocal(new Date(pending.getCreatedAt().getTime()));
        MessageBubble bubble;
        if (pending.isReplyMessage()) {
            bubble = new MessageBubble(
                    pending.getStanzaId(),
                    BelieveManager.getSessionManager().getStrUserBareJid(),
                    ContactsUtils.getMyContactItem().getName(),
                    StringUtils.defaultString(pending.getPlainText()),
                    time,
                    true,
                    StringUtils.defaultString(pending.getQuotedSender()),
                    StringUtils.defaultString(pending.getQuotedContent()),
                    StringUtils.defaultString(pending.getReplyTargetMsgId())
            );
        } else {
            bubble = new MessageBubble(
                    pending.getStanzaId(),
                    BelieveManager.getSessionManager().getStrUserBareJid(),
                    ContactsUtils.getMyContactItem().getName(),
                    StringUtils.defaultString(pending.getPlainText()),
                    time,
                    true
            );
        }
        bubble.setDeliveryState("pending");
        appendOutgoingBubble(bubble);
    }

    public void markOutgoingMessageDelivered(String msgId) {
        if (StringUtils.isBlank(msgId) || messages == null) {
            return;
        }
        boolean changed = false;
        for (MessageBubble bubble : messages) {
            if (bubble == null || !msgId.equals(bubble.getMsgId())) {
                continue;
            }
            if (bubble.isPendingDelivery()) {
                bubble.setDeliveryState("sent");
                changed = true;
            }
        }
        if (changed && messageList != null) {
            messageList.refresh();
        }
    }

    public void syncPendingOutgoingStates(Set<String> pendingMsgIds) {
        if (messages == null) {
            return;
        }
        // A null set is treated as empty, so every one of the user's own pending bubbles is marked
        // sent.
        Set<String> effectivePending = pendingMsgIds == null
                ? Collections.emptySet()
                : pendingMsgIds;
        boolean changed = false;
        for (MessageBubble bubble : messages) {
            // Only the user's own bubbles that have an id take part; incoming messages keep their
            // state.
            if (bubble == null || StringUtils.isBlank(bubble.getMsgId()) || !bubble.isSelf()) {
                continue;
            }
            boolean shouldBePending = effectivePending.contains(bubble.getMsgId());
            boolean isPending = bubble.isPendingDelivery();
            if (shouldBePending && !isPending) {
                bubble.setDeliveryState("pending");
                changed = true;
            } else if (!shouldBePending && isPending) {
                bubble.setDeliveryState("sent");
                changed = true;
            }
        }
        if (changed && messageList != null) {
            messageList.refresh();
        }
    }

    public boolean containsMessageBubble(String msgId) {
        return findMessageBubble(msgId) != null;
    }

    public void refreshReadIndicators() {
        logger.info("[READ_RECEIPT_TRACE] stage=controller_refresh roomId={} messageCount={} onFxThread={}",
                roomId,
                messages == null ? -1 : messages.size(),
                Platform.isFxApplicationThread());
        if (messageList == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            messageList.refresh();
            return;
        }
        Platform.runLater(() -> {
            if (messageList != null) {
                messageList.refresh();
            }
        });
    }

    private String resolveUnreadMessageKey(MessageBubble bubble) {
        if (bubble == null) {
            return "";
        }
        // A key stored on the bubble wins. Otherwise the database is asked, and the key found
        // there is cached on the bubble so later calls skip the lookup. Any failure falls back to
        // the message id.
        String bubbleMsgKey = StringUtils.trimToNull(bubble.getMsgKey());
        if (bubbleMsgKey != null) {
            return bubbleMsgKey;
        }
        String bubbleMsgId = StringUtils.trimToNull(bubble.getMsgId());
        if (bubbleMsgId == null || StringUtils.isBlank(roomId)) {
            return StringUtils.defaultString(bubbleMsgId);
        }
        try {
            MessageBelieveModel model =
                    MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey(roomId, bubbleMsgId);
            String resolvedMsgKey = model == null ? null : StringUtils.trimToNull(model.getMsgKey());
            if (resolvedMsgKey == null) {
                return bubbleMsgId;
            }
            bubble.setMsgKey(resolvedMsgKey);
            return resolvedMsgKey;
        } catch (Exception ex) {
            logger.debug("[READ_RECEIPT_TRACE] stage=resolve_unread_key_failed roomId={} msgId={}",
                    roomId,
                    bubbleMsgId,
                    ex);
            return bubbleMsgId;
        }
    }

    private MessageBubble findMessageBubble(String msgId) {
        if (StringUtils.isBlank(msgId) || messages == null) {
            return null;
        }
        for (MessageBubble bubble : messages) {
            if (bubble != null && msgId.equals(bubble.getMsgId())) {
                return bubble;
            }
        }
        return null;
    }

    private void prependHistoryMessage(MessageBubble bubble) {
        if (bubble == null) {
            return;
        }
        messages.add(0, bubble);
    }

    /**
     * When keepNewest is true, bubbles are removed from the head of the list; when it is false,
     * they are removed from the tail. Every removed bubble has its image dropped.
     */
    private void trimRenderedMessages(boolean keepNewest, int maxCount) {
        if (maxCount <= 0) {
            return;
        }
        while (messages.size() > maxCount) {
            int removeIndex = keepNewest ? 0 : messages.size() - 1;
            MessageBubble removed = messages.remove(removeIndex);
            releaseBubbleResources(removed);
        }
    }

    private void releaseBubbleResources(MessageBubble bubble) {
        if (bubble == null) {
            return;
        }
        bubble.setImageContent(null);
    }

    public void scrollToBottom() {
        Runnable action = () -> {
            forceScrollToBottomWithRetries(4);
            hideBadge();
        };
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * A single scrollTo can fall short while cell heights are still being measured, so the scroll
     * is repeated on later pulses. An attempt count of 4 means one immediate scroll plus three
     * deferred ones.
     */
    private void forceScrollToBottomWithRetries(int remainingAttempts) {
        forceScrollToBottomOnce();
        if (remainingAttempts <= 1) {
            return;
        }
        Platform.runLater(() -> forceScrollToBottomWithRetries(remainingAttempts - 1));
    }

    public void enterRoomAtLatestMessage() {
        suppressJumpToLatestBadge = true;
        hideBadge();
        scrollToBottom();
        logLoadedMessageWindow("enter_room_latest");
        // Three nested runLater calls push this step three pulses later, after the scroll retries
        // and layout have settled. Dropping the badge suppression sooner lets the badge flash
        // while the list is still scrolling.
        Platform.runLater(() ->
                Platform.runLater(() ->
                        Platform.runLater(() -> {
                            suppressJumpToLatestBadge = false;
                            hideBadge();
                            updateJumpToLatestVisibility();
                            logLoadedMessageWindow("enter_room_latest.after_ui_stable");
                        })
                )
        );
    }

    private void jumpToLatestMessageWithRecovery() {
        enterRoomAtLatestMessage();
        ensureLatestMessageRenderedAsync();
        logLoadedMessageWindow("jump_to_latest.recovery_check");
    }

    private void ensureLatestMessageRenderedAsync() {
        // While database history is being restored the list is mid-rebuild, so its tail is not
        // meaningful and no check is started.
        if (restoringDbHistory) {
            return;
        }
        String currentRoomId = StringUtils.trimToNull(roomId);
        if (currentRoomId == null) {
            return;
        }
        // Only one tail check runs at a time; a second call while one is in flight returns at
        // once. Both the success and failure handlers clear the flag, so a thrown exception cannot
        // leave it stuck.
        if (!latestRoomSyncInFlight.compareAndSet(false, true)) {
            return;
        }

        String loadedTailMsgId = null;
        if (messages != null && !messages.isEmpty()) {
            loadedTailMsgId = StringUtils.trimToNull(messages.get(messages.size() - 1).getMsgId());
        }
        // The tail id is captured on the calling thread before the background task starts, so the
        // task compares against the list as it was when the check began, not as it is later.
        String expectedTailMsgId = loadedTailMsgId;

        Task<LatestSyncDecision> latestMsgIdTask = new Task<>() {
            @Override
            protected LatestSyncDecision call() throws Exception {
                List<MessageBelieveModel> latest = MessageBelieveDAO.findByRoomId(currentRoomId, 1);
                if (latest == null || latest.isEmpty()) {
                    return LatestSyncDecision.none();
                }
                String dbLatestMsgId = StringUtils.trimToNull(latest.get(0).getMsgId());
                // A blank database id, or one equal to the rendered tail, means the screen is
                // already current and nothing is reloaded.
                if (StringUtils.isBlank(dbLatestMsgId) || Objects.equals(dbLatestMsgId, expectedTailMsgId)) {
                    return LatestSyncDecision.none();
                }
                List<MessageBelieveModel> latestWindow = MessageBelieveDAO.findByRoomId(currentRoomId, JUMP_TO_LATEST_WINDOW_SIZE);
                // If the rendered tail is not among the newest 20 rows, the gap is wider than one
                // window, so the view is replaced by that window instead of running a full history
                // reload.
                boolean gapExceedsOneWindow = StringUtils.isBlank(expectedTailMsgId) || latestWindow.stream()
                        .noneMatch(model -> Objects.equals(StringUtils.trimToNull(model.getMsgId()), expectedTailMsgId));
                if (gapExceedsOneWindow) {
                    int totalCount = MessageBelieveDAO.countByRoomId(currentRoomId);
                    return LatestSyncDecision.replaceWindow(dbLatestMsgId, latestWindow, totalCount);
                }
                // The rendered tail is inside the newest window, so the gap is small and a full
                // history reload is used.
                return LatestSyncDecision.fullReload(dbLatestMsgId);
            }
        };

        latestMsgIdTask.setOnSucceeded(event -> {
            latestRoomSyncInFlight.set(false);
            LatestSyncDecision decision = latestMsgIdTask.getValue();
            if (decision == null || decision.type == LatestSyncDecisionType.NONE) {
                return;
            }
            if (decision.type == LatestSyncDecisionType.REPLACE_WITH_LATEST_WINDOW) {
                logger.warn("detected stale room tail, replace with latest window roomId={} loadedTailMsgId={} dbLatestMsgId={} windowSize={} total={}",
                        currentRoomId, expectedTailMsgId, decision.dbLatestMsgId, decision.latestWindowMessages.size(), decision.totalCount);
                replaceWithLatestWindowMessages(decision.latestWindowMessages, decision.totalCount);
                return;
            }
            logger.warn("detected stale room tail, full reload roomId={} loadedTailMsgId={} dbLatestMsgId={}",
                    currentRoomId, expectedTailMsgId, decision.dbLatestMsgId);
            ChatBelieve.loadDBHistory(this, this::scrollToBottom);
        });
        latestMsgIdTask.setOnFailed(event -> {
            latestRoomSyncInFlight.set(false);
            logger.warn("ensureLatestMessageRenderedAsync failed roomId={}", currentRoomId, latestMsgIdTask.getException());
        });
        Thread thread = new Thread(latestMsgIdTask, "chat-latest-tail-sync-" + currentRoomId);
        thread.setDaemon(true);
        thread.start();
    }

    private void replaceWithLatestWindowMessages(List<MessageBelieveModel> latestWindowMessages, int totalCount) {
        // All state is reset before the list is cleared, so a pending history anchor or in-flight
        // load cannot apply to the new window afterwards.
        Runnable replaceAction = () -> {
            hideHistoryPaginationLoading();
            pendingHistoryAnchor = null;
            historyLoadInFlight = false;
            restoringDbHistory = false;

            if (multiSelectMode) {
                exitMultiSelectMode();
            }
            clearPendingReply();

            // Resources are released before clear() because the bubbles can no longer be reached
            // once the list is empty.
            messages.forEach(this::releaseBubbleResources);
            messages.clear();
            hideBadge();

            List<MessageBelieveModel> safeWindow = latestWindowMessages == null ? List.of() : new ArrayList<>(latestWindowMessages);
            // The window is walked from its last element to its first, and each row is added at
            // the top, so the first element ends up at the bottom of the list. Reversing this loop
            // would reverse the on-screen order.
            for (int i = safeWindow.size() - 1; i >= 0; i--) {
                addDbMessageToTop(safeWindow.get(i));
            }

            // The timestamp of the first window element becomes the pagination cursor; with an
            // empty window or no date it falls back to 0.
            if (!safeWindow.isEmpty() && safeWindow.get(0).getDate() != null) {
                lastTimestamp = safeWindow.get(0).getDate().getTime();
            } else {
                lastTimestamp = 0;
            }
            // More history exists only if the room holds more rows than were loaded. For example,
            // 20 rows loaded of 57 total gives true; 20 of 20 gives false; an empty window always
            // gives false.
            hasMoreMessages = !safeWindow.isEmpty() && totalCount > safeWindow.size();
            lastTriggerTime = 0;
            lastMessageVisible = true;
            historyTopPaginationArmed = false;
            scrollToBottom();
            Platform.runLater(() -> Platform.runLater(() -> {
                suppressJumpToLatestBadge = false;
                hideBadge();
                updateJumpToLatestVisibility();
            }));
        };

        if (Platform.isFxApplicationThread()) {
            replaceAction.run();
            return;
        }
        Platform.runLater(replaceAction);
    }



    private boolean shouldPreserveBottomAfterLayoutChange() {
        // The bottom is kept after a layout change both when it is already visible and when
        // everything fits, because in the second case the scroll bar alone cannot tell whether the
        // view is at the bottom.
        return isLastMessageVisible() || isEntireConversationVisible();
    }

    private void preserveBottomAfterLayoutChange(boolean wasAtBottom) {
        if (!wasAtBottom) {
            return;
        }
        Platform.runLater(this::forceScrollToBottomOnce);
    }

    private void forceScrollToBottomOnce() {
        if (messageList == null || messageList.getItems() == null || messageList.getItems().isEmpty()) {
            return;
        }

        int lastIndex = messageList.getItems().size() - 1;
        messageList.scrollTo(lastIndex);
        if (verticalScrollBar != null) {
            // The scroll bar is also set to its maximum because scrollTo alone may leave the last
            // cell only partly visible.
            verticalScrollBar.setValue(verticalScrollBar.getMax());
        }
    }

    private boolean isLastMessageVisible() {
        if (verticalScrollBar == null) return true;

        double max = verticalScrollBar.getMax();
        double min = verticalScrollBar.getMin();
        double val = verticalScrollBar.getValue();

        // Empty list or content not overflowing -> treat as bottom
        if (max <= min) return true;

        // The bar counts as at the bottom only when the value has reached the maximum exactly.
        return val >= max;
    }

    /**
     * Whether the whole rendered conversation currently fits inside the visible message area.
     */
    private boolean isEntireConversationVisible() {
        if (messageList == null || messageList.getItems() == null || messageList.getItems().isEmpty()) {
            return true;
        }

        Bounds listBounds = messageList.localToScene(messageList.getBoundsInLocal());
        if (listBounds == null) {
            return false;
        }

        boolean hasRenderableCell = false;
        for (Node node : messageList.lookupAll(".list-cell")) {
            if (!(node instanceof ListCell<?> cell) || cell.isEmpty()) {
                continue;
            }
            hasRenderableCell = true;

            Bounds cellBounds = cell.localToScene(cell.getBoundsInLocal());
            if (cellBounds == null) {
                return false;
            }
            // A tolerance of one pixel on each side absorbs fractional layout rounding. Any cell
            // that sticks out further means the conversation does not fit.
            if (cellBounds.getMinY() < listBounds.getMinY() - 1 || cellBounds.getMaxY() > listBounds.getMaxY() + 1) {
                return false;
            }
        }

        // With no non-empty cells laid out yet, the result is false rather than true.
        return hasRenderableCell;
    }

    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }

    public Parent getRootNode() {
        return rootPane;
    }

    public String getTitle() { return title; }

    /**
     * Setting the title refreshes the displayed header at once.
     */
    public void setTitle(String title) {
        this.title = title;
        refreshDisplayedTitle();
    }
    public void switchStyle() {
        boolean isLight= "light".equals(BelieveManager.getSessionManager().getStyleMode()) ;
        callPhone.setImage(createHeaderCallIcon(isLight));
        callPhone.setFitWidth(18);
        callPhone.setFitHeight(18);
        callPhone.setCursor(Cursor.HAND);
        refreshChannelHomeIconGraphic(!isLight);
    }

    /**
     * The icon is rendered to an image on a transparent fill, scaled to 78%, grey in the light
     * theme and white otherwise.
     */
    private Image createHeaderCallIcon(boolean isLightTheme) {
        SVGPath icon = new SVGPath();
        icon.setContent("M4.075,7.118C3.956,7.91 3.981,8.717 4.148,9.5C4.178,9.657 4.216,9.814 4.258,9.97C4.485,10.8 4.814,11.599 5.236,12.349C5.987,13.675 6.921,14.889 8.011,15.955L8.026,15.971L8.042,15.986C9.108,17.076 10.322,18.01 11.648,18.761C12.398,19.183 13.197,19.512 14.027,19.739C14.182,19.781 14.34,19.818 14.497,19.849C15.281,20.016 16.088,20.041 16.881,19.922C17.808,19.815 18.659,19.361 19.264,18.651C19.657,18.084 19.91,17.432 20,16.748C20.006,16.518 19.978,15.948 19.613,15.742C18.963,15.384 16.482,13.902 16.462,13.892C15.589,13.485 14.971,14.3 14.472,14.958C14.367,15.104 14.253,15.243 14.13,15.375C14.026,15.491 13.899,15.584 13.757,15.649C13.714,15.666 13.667,15.674 13.621,15.672C13.575,15.669 13.529,15.657 13.488,15.635C12.413,15.057 11.42,14.339 10.533,13.5L10.517,13.485L10.5,13.467C9.662,12.581 8.944,11.587 8.366,10.513C8.344,10.472 8.332,10.427 8.329,10.38C8.327,10.334 8.335,10.287 8.352,10.244C8.417,10.102 8.51,9.975 8.626,9.871C8.758,9.748 8.897,9.634 9.043,9.529C9.701,9.029 10.516,8.411 10.109,7.539C10.099,7.519 8.616,5.039 8.259,4.388C8.057,4.022 7.482,4 7.252,4C6.567,4.09 5.914,4.342 5.346,4.735C4.636,5.34 4.182,6.191 4.075,7.118Z");
        icon.setFill(isLightTheme ? Color.web("#6B7280") : Color.web("#FFFFFF"));
        icon.setScaleX(0.78);
        icon.setScaleY(0.78);
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        return icon.snapshot(params, null);
    }

    private void applyChatTheme(String newTheme) {
        // Theme changes may arrive from any thread, but the stylesheet, style and icon updates
        // touch live nodes, so they run on the FX application thread, directly when already on it.
        Runnable applyTask = () -> {
            // 未传主题时默认采用浅色主题
            String resolvedTheme = (newTheme == null || newTheme.isBlank()) ? "light" : newTheme;
            // Any value other than "dark", in any letter case, gives the light styling.
            darkMode = "dark".equalsIgnoreCase(resolvedTheme);
            applyChatRoomStylesheet(darkMode);
            applyComposerThemeStyle(darkMode);
            // switchStyle reads the theme from the session manager rather than from newTheme, so
            // the header icons follow the session setting.
            switchStyle();
            refreshComposerSendIcon();
            refreshGroupAnnouncementExpandIcon();
            refreshBadgeTheme(darkMode);
            // 刷新 ListView 以应用 CSS 样式变化
            if (messageList != null) {
                messageList.refresh();
            }
        };
        if (Platform.isFxApplicationThread()) {
            applyTask.run();
        } else {
            Platform.runLater(applyTask);
        }
    }

    private void applyComposerThemeStyle(boolean useDarkTheme) {
        applyComposerInputAreaStyle(useDarkTheme);
        requestWindowsSpriteComposerOverlayRefresh();

        // 给 inputArea 的直接父容器设置样式，用于边框和圆角
        if (inputArea != null && inputArea.getParent() instanceof Region shell) {
            if (useDarkTheme) {
                // 暗色主题下给父容器设置背景、圆角和边框
                shell.setStyle("-fx-background-color: #2a2f36;" +
                               "-fx-background-radius: 10;" +
                               "-fx-border-color: rgba(255,255,255,0.12);" +
                               "-fx-border-width: 1;" +
                               "-fx-border-radius: 10;");
            } else {
                shell.setStyle("");
            }
            // 强制更新 CSS 应用
            shell.applyCss();
            shell.layout();
        }
    }

    /**
     * Makes the typed text and its selection highlight transparent while keeping the caret visible
     * and coloured for the theme. Any base style is kept and these rules are appended after it, so
     * they override its text fill.
     */
    private String applyWindowsSpriteMaskStyle(String baseStyle) {
        if (!shouldMaskNativeInputText()) {
            return baseStyle;
        }
        String caretStyle = darkMode
                ? "-fx-caret-color: rgba(255,255,255,0.95);"
                : "-fx-caret-color: #1f2937;";
        return StringUtils.defaultString(baseStyle)
                + "-fx-text-fill: transparent;"
                + "-fx-highlight-text-fill: transparent;"
                + "-fx-display-caret: true;"
                + caretStyle;
    }

    private String buildComposerInputAreaBaseStyle(boolean useDarkTheme) {
        if (!useDarkTheme) {
            return "";
        }
        return "-fx-control-inner-background: #2a2f36;"
                + "-fx-background-color: #2a2f36;"
                + "-fx-text-fill: rgba(255,255,255,0.9);"
                + "-fx-prompt-text-fill: rgba(255,255,255,0.42);"
                + "-fx-highlight-fill: rgba(118,173,255,0.35);"
                + "-fx-highlight-text-fill: white;"
                + "-fx-background-insets: 0;"
                + "-fx-background-radius: 10;"
                + "-fx-border-color: transparent;"
                + "-fx-focus-color: transparent;"
                + "-fx-faint-focus-color: transparent;";
    }

    private void applyComposerInputAreaStyle(boolean useDarkTheme) {
        if (inputArea == null) {
            return;
        }
        String baseStyle = buildComposerInputAreaBaseStyle(useDarkTheme);
        inputArea.setStyle(applyWindowsSpriteMaskStyle(baseStyle));
        inputArea.applyCss();
        inputArea.layout();
        // Remembers whether the masked style was applied, so a later refresh can tell whether the
        // mask state has changed since.
        windowsSpriteComposerLastMaskState = shouldMaskNativeInputText();
    }

    /**
     * The native text is hidden only on Windows with the sprite composer enabled and only while
     * the input holds text; an empty or null text keeps the prompt visible.
     */
    private boolean shouldMaskNativeInputText() {
        return windowsSpriteComposerEnabled
                && BelieveConfig.isWindows()
                && inputArea != null
                && StringUtils.isNotEmpty(inputArea.getText());
    }

    private void applyChatRoomStylesheet(boolean useDarkTheme) {
        if (rootPane == null) {
            return;
        }
        // Both theme sheets are removed before one is added, so switching repeatedly never leaves
        // the light and dark sheets stacked.
        rootPane.getStylesheets().removeIf(css -> css != null
                && (css.contains("/messages/light-theme.css") || css.contains("/messages/dark-theme.css")));
        // A missing theme resource fails at once with a NullPointerException instead of silently
        // adding no stylesheet.
        String cssPath = Objects.requireNonNull(getClass().getResource(
                useDarkTheme ? "/messages/dark-theme.css" : "/messages/light-theme.css"
        )).toExternalForm();
        if (!rootPane.getStylesheets().contains(cssPath)) {
            rootPane.getStylesheets().add(cssPath);
        }
    }

    /** 根据当前主题重新应用 badge 的蓝色样式（通过事件处理器实现 hover 效果） */
    private void refreshBadgeTheme(boolean isDark) {
        // Does nothing until the badge has been created. The mouse handlers are replaced on every
        // call, so hover always swaps between the current theme's two styles.
        if (newMsgBadge == null) return;
        Label arrowLabel = null;
        // Only a Label in the first child slot is treated as the arrow; any other layout leaves
        // the arrow unstyled.
        if (!newMsgBadge.getChildren().isEmpty() && newMsgBadge.getChildren().get(0) instanceof Label) {
            arrowLabel = (Label) newMsgBadge.getChildren().get(0);
        }
        String normalStyle = isDark
            ? "-fx-background-color: #2c3380; -fx-background-radius: 18; -fx-background-insets: 0;" +
              "-fx-border-color: rgba(255,255,255,0.18); -fx-border-width: 1; -fx-border-radius: 18;" +
              "-fx-padding: 8; -fx-cursor: hand;" +
              "-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.65), 16, 0.3, 0, 3);"
            : "-fx-background-color: #4752E3; -fx-background-radius: 18; -fx-background-insets: 0;" +
              "-fx-padding: 8; -fx-cursor: hand;" +
              "-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.40), 10, 0, 0, 3);";
        String hoverStyle = isDark
            ? "-fx-background-color: #3b44c0; -fx-background-radius: 18; -fx-background-insets: 0;" +
              "-fx-border-color: rgba(255,255,255,0.30); -fx-border-width: 1; -fx-border-radius: 18;" +
              "-fx-padding: 8; -fx-cursor: hand;" +
              "-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.88), 22, 0.4, 0, 4);"
            : "-fx-background-color: #3b42c8; -fx-background-radius: 18; -fx-background-insets: 0;" +
              "-fx-padding: 8; -fx-cursor: hand;" +
              "-fx-effect: dropshadow(gaussian, rgba(59,66,200,0.55), 16, 0.2, 0, 4);";
        newMsgBadge.setStyle(normalStyle);
        newMsgBadge.setOnMouseEntered(e -> newMsgBadge.setStyle(hoverStyle));
        newMsgBadge.setOnMouseExited(e -> newMsgBadge.setStyle(normalStyle));
        if (arrowLabel != null) {
            arrowLabel.setStyle(isDark
                ? "-fx-text-fill: #ffffff; -fx-font-size: 18px; -fx-font-weight: bold;"
                : "-fx-text-fill: #ffffff; -fx-font-size: 18px; -fx-font-weight: bold;");
        }
    }

    public boolean isGroup() {
        return isGroup;
    }

    /**
     * Changing the group flag re-derives the removed state and button visibility, since both
     * depend on it.
     */
    public void setGroup(boolean group) {
        isGroup = group;
        refreshRoomPermissionState();
        updateRoomPermissionUI();
        refreshDisplayedTitle();
    }

    public boolean isCurChat() {
        return isCurChat;
    }

    /**
     * Leaving the chat clears every typing entry and stops the pending refresh, so the indicator
     * shows no stale names when the chat is reopened.
     */
    public void setCurChat(boolean curChat) {
        isCurChat = curChat;
        if (!curChat) {
            // 切走聊天窗口后，清空正在输入指示器
            typingUsers.clear();
            typingUserDisplayNames.clear();
            typingIndicatorRefreshTimer.stop();
            updateTypingIndicator();
        }
    }
    private StackPane rightPane;
    /** 当前用户是否已被移出群组；为 true 时隐藏群设置按钮。 */
    private boolean removedFromGroup = false;

    private int pendingAutoRetryAttempt = 0;

    private MessageBubble pendingReplyTarget;
    /** List of pending sent attachments. */
    private final List<PendingAttachmentItem> pendingAttachments = new ArrayList<>();
    private int pendingUploadInFlight = 0;
    private final Set<String> selectedMsgIds = new LinkedHashSet<>(); // 以 msgId 追蹤選中的訊息
    private long lastUnsupportedMultiSelectNoticeAt = 0L;

    private static final class PendingAttachmentItem {
        private UploadFileInfor uploadFileInfor;
        private final String attachmentType;
        private final String displayName;
        private final String displaySize;
        private final File sourceFile;
        private String previewBase64;
        private Image previewImage;
        private boolean pdfWatermarkEnabled;
        private boolean uploading;
        private int uploadBatchIndex = -1;
        private ChatImgAtt.UploadBatchHandle uploadBatchHandle;

        private PendingAttachmentItem(UploadFileInfor uploadFileInfor,
                                      String attachmentType,
                                      String displayName,
                                      String displaySize,
                                      File sourceFile,
                                      String previewBase64,
                                      Image previewImage,
                                      boolean pdfWatermarkEnabled,
                                      boolean uploading) {
            this.uploadFileInfor = uploadFileInfor;
            this.attachmentType = attachmentType;
            this.displayName = displayName;
            this.displaySize = displaySize;
            this.sourceFile = sourceFile;
            this.previewBase64 = previewBase64;
            this.previewImage = previewImage;
            this.pdfWatermarkEnabled = pdfWatermarkEnabled;
            this.uploading = uploading;
        }
    }

    /**
     * At most nine pending attachments, which matches the three columns by three rows of the
     * preview grid.
     */
    private static final int MAX_PENDING_ATTACHMENTS = 9;

    private static final int PENDING_ATTACHMENT_COLUMNS = 3;

    private static final int PENDING_ATTACHMENT_MAX_ROWS = 3;

    private static final double PENDING_ATTACHMENT_CARD_HEIGHT = 64;

    private static final long NO_MORE_HISTORY_HINT_DEBOUNCE_MS = 1200L;

    /**
     * The no-more-history hint stays visible for the same 1200 ms that debounces repeated hints.
     */
    private static final Duration HISTORY_NO_MORE_HINT_DURATION = Duration.millis(NO_MORE_HISTORY_HINT_DEBOUNCE_MS);

    private long lastNoMoreHistoryHintAt = 0L;

    private PauseTransition historyNoMoreHintHideTimer;

    private FriendsListDialog friendsDialog;
    private AtMentionHandler atMentionHandler;
    public void setHasMoreMessages(boolean hasMoreMessages) {
        this.hasMoreMessages = hasMoreMessages;
    }

    public int getMessageCount() {
        return messages.size();
    }

    /**
     * Starts a history page load only when none is in flight and more history is known to exist. A
     * true result obliges the caller to end the load with completeHistoryPaginationLoad or
     * failHistoryPaginationLoad, or every later load is refused.
     */
    public boolean beginHistoryPaginationLoad() {
        if (historyLoadInFlight || !hasMoreMessages) {
            return false;
        }
        historyLoadInFlight = true;
        pendingHistoryAnchor = captureHistoryAnchorSnapshot();
        return true;
    }

    /**
     * The anchor is only restored when rows were actually prepended. The finally block clears the
     * in-flight flag even if the restore or the logging throws, so pagination is never left
     * locked.
     */
    public void completeHistoryPaginationLoad(int prependedCount) {
        try {
            if (prependedCount > 0 && pendingHistoryAnchor != null) {
                restoreHistoryAnchorSnapshot(pendingHistoryAnchor, prependedCount);
            }
            logLoadedMessageWindow("history_pagination.complete.prepended=" + prependedCount);
        } finally {
            pendingHistoryAnchor = null;
            historyLoadInFlight = false;
        }
    }

    /**
     * Drops the saved anchor without scrolling so the next top-of-list trigger can start a new
     * load.
     */
    public void failHistoryPaginationLoad() {
        pendingHistoryAnchor = null;
        historyLoadInFlight = false;
    }

    /**
     * Records the index of the topmost visible row before older history is prepended, so the same
     * message can be kept on screen once the rows above it grow. Returns null when the list is
     * missing or empty, and then no restore is attempted.
     */
    private HistoryAnchorSnapshot captureHistoryAnchorSnapshot() {
        if (messageList == null || messageList.getItems() == null || messageList.getItems().isEmpty()) {
            return null;
        }
        Bounds listLocalBounds = messageList.localToScene(messageList.getBoundsInLocal());
        if (listLocalBounds == null) {
            return null;
        }
        int topVisibleIndex = -1;
        double nearestTop = Double.MAX_VALUE;
        // 找出列表可见区域内最靠上的非空单元格
        for (Node node : messageList.lookupAll(".list-cell")) {
            if (!(node instanceof ListCell<?>)) continue;
            ListCell<?> cell = (ListCell<?>) node;
            if (cell.isEmpty()) continue;
            Bounds cellBounds = cell.localToScene(cell.getBoundsInLocal());
            if (cellBounds == null) continue;
            // Cells that end above the list's top edge are scrolled out of view and are skipped,
            // so the anchor is the first row the user can actually see.
            if (cellBounds.getMaxY() <= listLocalBounds.getMinY()) {
                continue;
            }
            if (cellBounds.getMinY() < nearestTop) {
                nearestTop = cellBounds.getMinY();
                topVisibleIndex = cell.getIndex();
            }
        }
        // If no laid-out cell qualified, the last item is used as the anchor; the list is known to
        // be non-empty here, and the Math.max guard keeps the index at 0 or more.
        if (topVisibleIndex < 0) {
            topVisibleIndex = Math.max(0, messageList.getItems().size() - 1);
        }
        return new HistoryAnchorSnapshot(topVisibleIndex);
    }

    private void restoreHistoryAnchorSnapshot(HistoryAnchorSnapshot snapshot, int prependedCount) {
        if (snapshot == null || messageList == null || messageList.getItems() == null || messageList.getItems().isEmpty()) {
            return;
        }
        // The target is clamped to the current list: with a snapshot index of 4 and 20 prepended
        // rows it scrolls to 24, but never past the last item or below 0.
        int targetIndex = Math.min(Math.max(snapshot.topVisibleIndex + prependedCount, 0), messageList.getItems().size() - 1);
        // The scroll is repeated on three successive pulses because a single scrollTo right after
        // a prepend can land before the new cells are laid out and sized.
        Runnable scrollTask = new Runnable() {
            private int remaining = 3;

            @Override
            public void run() {
                messageList.scrollTo(targetIndex);
                remaining--;
                if (remaining > 0) {
                    Platform.runLater(this);
                }
            }
        };
        Platform.runLater(scrollTask);
    }

    public void setRightPane(StackPane rightPane){
        this.rightPane = rightPane;
    }

    public void markRemovedFromGroup() {
        setRemovedFromGroup(true);
    }

    /**
     * The flag is set at once, but the buttons are updated on a later FX pulse, so this may be
     * called from any thread.
     */
    private void setRemovedFromGroup(boolean removedFromGroup) {
        this.removedFromGroup = removedFromGroup;
        Platform.runLater(this::updateRoomPermissionUI);
    }

    /**
     * The menu is shown for rooms whose ids do not start with "public_", or for channel rooms, and
     * is hidden for a group the user was removed from. Calling is offered only for one-to-one,
     * non-public rooms when the SIP feature is enabled.
     */
    private void updateRoomPermissionUI() {
        boolean hasConversation = roomId != null;
        boolean isPublicRoom = hasConversation && roomId.startsWith("public_");
        boolean allowChannelEntry = hasConversation && (isChannelRoom() || !isPublicRoom);
        boolean canOpenGroupInfo = hasConversation && allowChannelEntry && (!isGroup || !removedFromGroup);
        if (menuButton != null) {
            menuButton.setVisible(canOpenGroupInfo);
            menuButton.setManaged(canOpenGroupInfo);
        }
        if (callPhone != null) {
            boolean canCall = hasConversation
                    && !isPublicRoom
                    && !isGroup
                    && BelieveManager.isSipFeatureEnabled();
            callPhone.setVisible(canCall);
            callPhone.setManaged(canCall);
        }
    }

    private void refreshRoomPermissionState() {
        boolean currentRemoved = false;
        try {
            if (isGroup && roomId != null && roomId.contains("@conference")) {
                ChatChannel channel = ChatChannelDAO.findById(roomId);
                if (channel != null) {
                    currentRemoved = ChatChannelUtils.shouldMarkAsRemoved(channel);
                } else {
                    currentRemoved = MUCItemMemberDAO.findByRoomAndJid(
                            roomId,
                            BelieveManager.getSessionManager().getStrUserBareJid()
                    ).isEmpty();
                }
            }
        } catch (Exception ex) {
            logger.warn("refreshRoomPermissionState failed roomId={}", roomId, ex);
        }
        setRemovedFromGroup(currentRemoved);
    }

    /**
     * Permission is re-read before every send, so a removal that happened after the room was
     * opened still blocks the send. Only then does the generic ChatBelieve check run.
     */
    private boolean ensureCanSendToCurrentRoom(Stage currentStage) {
        refreshRoomPermissionState();
        if (removedFromGroup) {
            logSendTrace("permission.blocked", "reason=removed_from_group");
            PromptBox.showNotification(
                    currentStage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgRemovedFromGroup"),
                    true,
                    360,
                    80
            );
            return false;
        }
        boolean allowed = ChatBelieve.allowSendMsg(currentStage, roomId);
        logSendTrace("permission.checked", "allowed={} isGroup={} removedFromGroup={}",
                allowed, isGroup(), removedFromGroup);
        return allowed;
    }

    /**
     * Same removal check as for sending. A contact whose org-friends entry is "-1" is also
     * refused. roomId must be non-null here, since it is lower-cased for the lookup.
     */
    private boolean ensureCanQueueTextToCurrentRoom(Stage currentStage) {
        refreshRoomPermissionState();
        if (removedFromGroup) {
            logSendTrace("permission.blocked", "reason=removed_from_group");
            PromptBox.showNotification(
                    currentStage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgRemovedFromGroup"),
                    true,
                    360,
                    80
            );
            return false;
        }
        if (BelieveManager.getSessionManager().getOrgFriends().get(roomId.toLowerCase()) != null
                && BelieveManager.getSessionManager().getOrgFriends().get(roomId.toLowerCase()).equals("-1")) {
            PromptBox.showNotification(
                    currentStage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgLev"),
                    true,
                    330,
                    80
            );
            return false;
        }
        return true;
    }

    /**
     * Holds everything the optimistic send needs, including a snapshot of the reply target taken
     * before the pending reply is cleared.
     */
    private record OutgoingTextDraft(
            Message message,
            MessageBubble bubble,
            MessageBubble replyTargetSnapshot,
            PendingOutgoingMessage pendingRecord
    ) {
    }

    /**
     * One-to-one rooms always pass. For groups, membership is re-read first so a stale flag
     * neither hides nor wrongly allows the settings.
     */
    private boolean ensureCanOpenGroupSetting(Stage currentStage) {
        if (!isGroup) {
            return true;
        }
        refreshRoomPermissionState();
        if (!removedFromGroup) {
            return true;
        }
        PromptBox.showNotification(
                currentStage,
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgRemovedFromGroup"),
                true,
                360,
                80
        );
        return false;
    }

    @FXML
    public void initialize() {
        if (!rootPane.getStyleClass().contains("chatroom")) {
            rootPane.getStyleClass().add("chatroom");
        }
        Rectangle rootClip = new Rectangle();
        rootClip.widthProperty().bind(rootPane.widthProperty());
        rootClip.heightProperty().bind(rootPane.heightProperty());
        rootPane.setClip(rootClip);
        // 绑定列表
        messageList.setItems(messages);

        searchIcon.setImage(new javafx.scene.image.Image(getClass().getResourceAsStream("/images/Search.png")));

        // 渠道主页：点击打开渠道主页
        if (channelHomeIcon != null) {
            channelHomeIcon.setOnMouseClicked(event -> openChannelDialogHomeUrl());
            channelHomeIcon.setCursor(Cursor.HAND);
            refreshChannelHomeIconGraphic(darkMode);
        }

        setMessageList();

            setInputArea();
            configureEmojiFeatureState();
            configureComposerToolbarHints();

            enableDragAndDrop(inputArea, messages, messageList);

            // 初始化待发送附件预览面板
            initializePendingAttachmentPanel();

            // 按当前语言初始化界面文本
            String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
            // This is called directly once so the texts match the current language before the
            // listener is registered for later changes.
            onLanguageChanged(langCode);

            // 初始化模式按钮文本
            updateModeButtonTexts();

            // 监听语言变更
            LanguageSettingsEventBus.addListener(languageChangeListener);

            ThemeEventBus.addListener(chatThemeListener);

            // 监听 SIP 功能开关变更，重新评估权限
            SipFeatureEventBus.addListener(enabled ->
                    Platform.runLater(this::updateRoomPermissionUI));
            applyChatTheme(BelieveManager.getSessionManager().getStyleMode());

            // 订阅拨号事件
            bindCallPhone();

            bindmyMessageSearch();

            // These captures happen after theme, language and bindings are set up, but before the
            // overlays and banner are built, so they hold the top, center and bottom nodes as laid
            // out by FXML.
            chatRoomTopView = rootPane.getTop();
            chatRoomView = rootPane.getCenter();
            chatRoomBottomView = rootPane.getBottom();

            // 构建徽章
            buildBadge();

            buildHistoryLoadingOverlay();
            buildTypingIndicatorOverlay();
            configureGroupAnnouncementBanner();
            configureMultiSelectActionBar();

            // The timer reschedules itself only while typing users remain after pruning, so it
            // stops on its own once the list empties; each run is 250 ms apart.
            typingIndicatorRefreshTimer.setOnFinished(event -> {
                pruneExpiredTypingUsers();
                if (!typingUsers.isEmpty()) {
                typingIndicatorRefreshTimer.playFromStart();
                }
            });

            updateTypingIndicator();

            // The key filter moves with the scene: it is removed from the old scene before being
            // added to the new one, so reattaching the root never leaves two filters handling
            // Escape for multi-select.
            rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (oldScene != null) {
                oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, multiSelectEscapeHandler);
                }
                if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, multiSelectEscapeHandler);
                }
            });

            // 初始化渠道消息模块
            initChannelTabMenu();
    }

    private void configureGroupAnnouncementBanner() {
        if (groupAnnouncementLabel != null) {
            groupAnnouncementLabel.widthProperty().addListener((obs, oldWidth, newWidth) -> {
                // Width changes of 0.5 px or less are ignored so small layout jitter does not
                // cause the banner to relayout repeatedly.
                if (Math.abs(newWidth.doubleValue() - oldWidth.doubleValue()) > 0.5) {
                    updateGroupAnnouncementBannerLayout();
                }
            });
        }
        if (groupAnnouncementBanner != null) {
            groupAnnouncementBanner.widthProperty().addListener((obs, oldWidth, newWidth) -> {
                if (Math.abs(newWidth.doubleValue() - oldWidth.doubleValue()) > 0.5) {
                    updateGroupAnnouncementBannerLayout();
                }
            });
        }
        refreshGroupAnnouncementExpandIcon();
    }

    private void configureComposerToolbarHints() {
        installComposerHint(emojiButton, BelieveManager.getI18nUtil()
                .get("message.composer.hint.emoji", "選擇表情"));
        installComposerHint(attachButton, BelieveManager.getI18nUtil()
                .get("message.composer.hint.attach", "添加文檔"));
        installComposerHint(micButton, BelieveManager.getI18nUtil()
                .get("message.composer.hint.voice", "語音輸入"));
        installComposerHint(sendButton, BelieveManager.getI18nUtil()
                .get("message.composer.hint.send", "發送訊息"));
        installComposerHint(inputModeMenuToggleButton, BelieveManager.getI18nUtil()
                .get("message.composer.hint.menu", "切換功能選單"));
    }

    private void installComposerHint(Button button, String text) {
        // Null buttons and blank texts are skipped, so a missing FXML node or an empty translation
        // leaves the button without a tooltip instead of failing.
        if (button == null || text == null || text.isBlank()) {
            return;
        }
        Tooltip tooltip = new Tooltip(text);
        tooltip.getStyleClass().add("composer-hint-tooltip");
        // The short show delay and the six-second show duration apply to every composer tooltip
        // that shares this helper.
        tooltip.setShowDelay(Duration.millis(260));
        tooltip.setHideDelay(Duration.millis(120));
        tooltip.setShowDuration(Duration.seconds(6));
        button.setTooltip(tooltip);
        button.setAccessibleText(text);
    }

    private void configureEmojiFeatureState() {
        if (emojiButton == null) {
            return;
        }
        emojiButton.setDisable(false);
        emojiButton.setVisible(true);
        emojiButton.setManaged(true);
    }

    private void refreshComposerSendIcon() {
        if (sendButton == null) {
            return;
        }
        SVGPath sendIcon = createComposerSendIcon();
        sendIcon.getStyleClass().add("composer-send-icon");
        sendButton.setGraphic(sendIcon);
        sendButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    private SVGPath createComposerSendIcon() {
        SVGPath svg = new SVGPath();
        svg.setContent("M3 3L21 12L3 21L6.8 12L3 3M6.8 12H21");
        svg.setFill(Color.TRANSPARENT);
        svg.setStrokeLineCap(StrokeLineCap.ROUND);
        svg.setStrokeLineJoin(StrokeLineJoin.ROUND);
        svg.setStrokeWidth(1.85);
        svg.setScaleX(0.84);
        svg.setScaleY(0.84);
        return svg;
    }

    /**
     * menuMode=true draws a keyboard (the click switches to input); false draws three lines (the
     * click switches back to the menu). The stroke colour comes from CSS because the fill is
     * transparent.
     */
    private SVGPath createChannelToggleIcon(boolean menuMode) {
        SVGPath svg = new SVGPath();
        if (menuMode) {
            svg.setContent("M3 7H21V17H3Z M6 10H8 M9 10H11 M12 10H14 M15 10H17 M18 10H20 M6 13H18");
            // 菜单模式：键盘图标
            svg.setScaleX(1.1);
            svg.setScaleY(1.1);
            svg.setStrokeWidth(1.7);
        } else {
            svg.setContent("M5 7H19 M5 12H19 M5 17H19");
            // 输入模式：菜单图标
            svg.setScaleX(1.2);
            svg.setScaleY(1.2);
            svg.setStrokeWidth(2.0);
        }
        svg.setFill(Color.TRANSPARENT);
        svg.setStrokeLineCap(StrokeLineCap.ROUND);
        svg.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // 颜色由 .channel-toggle-icon CSS 类控制
        svg.getStyleClass().add("channel-toggle-icon");
        return svg;
    }

    private void refreshGroupAnnouncementExpandIcon() {
        if (groupAnnouncementExpandIcon == null) {
            return;
        }
        String resourcePath = darkMode ? "/images/dark/chevronRight.png" : "/images/chevronRight.png";
        // requireNonNull makes a missing icon resource fail here, at load time, instead of leaving
        // a null stream to be passed to Image.
        groupAnnouncementExpandIcon.setImage(new Image(Objects.requireNonNull(getClass().getResourceAsStream(resourcePath))));
    }

    /**
     * 初始化渠道消息模块：
     *  1. 菜单栏滚动事件处理
     *  2. 固定菜单栏高度
     *  3. 创建模块支持类（ChannelTabMenuSupport）
     *  4. 初始化底部模式切换栏
     */
    private void initChannelTabMenu() {
        // 菜单栏：鼠标滚轮 → 水平滚动
        if (channelTabMenuScroll != null) {
            channelTabMenuScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            channelTabMenuScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            // ScrollPane 捕获到的滚动事件一律 consume，防止冒泡到 rootPane
            channelTabMenuScroll.setOnScroll(e -> {
                // 横向滚动优先；只有 deltaY 时也映射为水平位移
                double delta = (e.getDeltaX() != 0) ? e.getDeltaX() : e.getDeltaY();
                if (delta != 0 && channelTabMenuScroll.getContent() != null) {
                    double contentWidth = channelTabMenuScroll.getContent().getBoundsInLocal().getWidth();
                    double viewportWidth = channelTabMenuScroll.getViewportBounds().getWidth();
                    // When the content fits inside the viewport hvalue is left unchanged, but the
                    // event is still consumed below.
                    if (contentWidth > viewportWidth) {
                        // 内容宽于视口时才水平滚动
                        double newH = channelTabMenuScroll.getHvalue() - delta / contentWidth;
                        channelTabMenuScroll.setHvalue(Math.max(0, Math.min(1, newH)));
                    }
                }
                logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][scroll.scrollPane] consumed=true deltaX={} deltaY={} hValue={} source={}",
                        e.getDeltaX(), e.getDeltaY(),
                        channelTabMenuScroll.getHvalue(),
                        e.getSource() == null ? "null" : e.getSource().getClass().getSimpleName());
                // 无论 hvalue 是否改变（可能已到头）都 consume
                e.consume();
            });
        }
        if (channelTabMenuContainer != null) {
            channelTabMenuContainer.setPickOnBounds(true);
            // 容器空白区域的滚动事件也 consume
            channelTabMenuContainer.addEventHandler(ScrollEvent.SCROLL, e -> {
                if (!e.isConsumed()) {
                    logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][scroll.container] consume deltaX={} deltaY={} target={} source={}",
                            e.getDeltaX(), e.getDeltaY(),
                            e.getTarget() == null ? "null" : e.getTarget().getClass().getSimpleName(),
                            e.getSource() == null ? "null" : e.getSource().getClass().getSimpleName());
                    e.consume();
                }
            });
        }
        // 鼠标在菜单区域滚动但目标不在菜单内时，在 rootPane 层拦截
        if (rootPane != null && channelTabMenuContainer != null) {
            // This filter runs in the capture phase, before the menu's own handlers, so a scroll
            // whose target lies outside the menu but whose point falls inside the menu's scene
            // bounds is stopped here rather than reaching the message list.
            rootPane.addEventFilter(ScrollEvent.SCROLL, e -> {
                if (channelTabMenuContainer == null
                        || !channelTabMenuContainer.isVisible()
                        || !channelTabMenuContainer.isManaged()) {
                    return;
                }
                Bounds menuBounds = channelTabMenuContainer.localToScene(channelTabMenuContainer.getBoundsInLocal());
                if (menuBounds == null) {
                    return;
                }
                double sx = e.getSceneX();
                double sy = e.getSceneY();
                boolean inMenuArea = sx >= menuBounds.getMinX() && sx <= menuBounds.getMaxX()
                        && sy >= menuBounds.getMinY() && sy <= menuBounds.getMaxY();
                if (!inMenuArea) {
                    return;
                }
                // A target inside the menu container is let through so the ScrollPane handler can
                // turn it into horizontal scrolling; any other target, or one that is not a Node,
                // is consumed.
                if (e.getTarget() instanceof Node targetNode) {
                    if (!isNodeInContainer(targetNode, channelTabMenuContainer)) {
                        logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][scroll.rootFilter] consume(leak) deltaX={} deltaY={} target={} source={}",
                                e.getDeltaX(), e.getDeltaY(),
                                targetNode.getClass().getSimpleName(),
                                e.getSource() == null ? "null" : e.getSource().getClass().getSimpleName());
                        e.consume();
                    }
                } else {
                    logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][scroll.rootFilter] consume(non-node-target) deltaY={}",
                            e.getDeltaY());
                    e.consume();
                }
            });
        }
        if (channelTabMenuScroll != null) {
            // 固定菜单栏高度：macOS 48，其它平台 36
            boolean isMac = BelieveConfig.isMac();
            // Min, max and pref are all set to the same value, so the bar keeps its height no
            // matter what the content's size is.
            double tabHeight = isMac ? 48 : 36;
            channelTabMenuScroll.setMinHeight(tabHeight);
            channelTabMenuScroll.setMaxHeight(tabHeight);
            channelTabMenuScroll.setPrefHeight(tabHeight);
        }
        if (channelTabMenuBox != null && channelTabMenuContainer != null && channelContentBox != null) {
            tabMenuSupport = new ChannelTabMenuSupport(
                    channelTabMenuBox,
                    channelTabMenuContainer,
                    channelContentBox,
                    new ChannelTabMenuSupport.TabActionListener() {
                        @Override
                        public void onUrlAction(String url) {
                            // 打开链接
                            openUrlInBrowser(url);
                        }

                        @Override
                        public void onMessageAction(String message) {
                            // 将预设内容填入输入框，由用户手动发送
                            fillInputWithPredefinedMessage(message);
                        }

                        @Override
                        public void onFilterAction(String filter) {
                            logger.info("[BelieveTrace][ChannelTabMenu][onFilterAction] filter={} roomId={}", filter, roomId);
                        }

                        @Override
                        public void onMenuAvailabilityChanged(boolean hasMenuItems) {
                            // Availability callbacks are posted to the FX thread because they
                            // change node visibility.
                            Platform.runLater(() -> applyChannelMenuAvailability(hasMenuItems));
                        }
                    }
            );
            logger.info("[BelieveTrace][ChannelTabMenu][initChannelTabMenu] support initialized");
        } else {
            logger.warn("[BelieveTrace][ChannelTabMenu][initChannelTabMenu] FXML nodes not injected, skip init");
        }
        // 初始化底部模式切换栏
        initBottomModeBar();
    }

    // ====================== 底部模式切换功能 ======================

    /**
     * 初始化底部模式栏：默认显示 TAB 菜单，隐藏输入区域
     */
    private void initBottomModeBar() {
        // Starts in menu mode. applyChannelModeVisibility returns without effect in non-channel
        // rooms.
        if (channelTabMenuContainer == null || inputAreaContainer == null) return;
        channelInputMode = false;
        applyChannelModeVisibility();
        logger.info("[BelieveTrace][BottomModeBar][initBottomModeBar] initialized, default mode=tab_menu");
    }

    /**
     * 切换到 TAB 菜单模式
     */
    @FXML
    private void handleSwitchToMenuMode(ActionEvent event) {
        if (channelTabMenuContainer == null || inputAreaContainer == null || !isChannelRoom()) return;
        channelInputMode = false;
        applyChannelModeVisibility();
        logger.info("[BelieveTrace][BottomModeBar][handleSwitchToMenuMode] switched to tab_menu mode");
    }

    /**
     * 切换到输入区域模式
     */
    @FXML
    private void handleSwitchToKeyboardMode(ActionEvent event) {
        if (channelTabMenuContainer == null || inputAreaContainer == null || !isChannelRoom()) return;
        channelInputMode = true;
        applyChannelModeVisibility();
        logger.info("[BelieveTrace][BottomModeBar][handleSwitchToKeyboardMode] switched to input mode");
    }

    /**
     * 渠道 Tab/输入模式切换。
     */
    @FXML
    private void handleToggleChannelInputMode(ActionEvent event) {
        if (!isChannelRoom() || channelTabMenuContainer == null || inputAreaContainer == null) {
            return;
        }
        // Unlike the two explicit switch handlers, this one flips whichever mode is current.
        channelInputMode = !channelInputMode;
        applyChannelModeVisibility();
        logger.info("[BelieveTrace][BottomModeBar][handleToggleChannelInputMode] channelInputMode={}", channelInputMode);
    }

    /**
     * 应用当前模式：菜单模式显示 TAB + 切换按钮 + 隐藏输入区；输入模式显示输入区 + 返回按钮。
     * 仅渠道工作间生效。
     */
    private void applyChannelModeVisibility() {
        // Only channel rooms are affected; other rooms keep their layout unchanged.
        if (!isChannelRoom()) return;
        if (channelTabMenuContainer != null) {
            // 两种模式都保留 TAB 菜单
            channelTabMenuContainer.setVisible(true);
            channelTabMenuContainer.setManaged(true);
        }
        if (channelContentContainer != null) {
            // 独立内容区在此收起
            channelContentContainer.setVisible(false);
            channelContentContainer.setManaged(false);
        }
        if (inputAreaContainer != null) {
            // Visible and managed are set together so the hidden input area also gives up its
            // layout space.
            inputAreaContainer.setVisible(channelInputMode);
            inputAreaContainer.setManaged(channelInputMode);
        }
        if (inputModeMenuToggleButton != null) {
            // Only one of the two toggle buttons shows at a time: the input-side one in input
            // mode, the menu-side one in menu mode, and neither when the channel has no menu.
            boolean showInInput = channelMenuAvailable && channelInputMode;
            inputModeMenuToggleButton.setVisible(showInInput);
            inputModeMenuToggleButton.setManaged(showInInput);
        }
        if (channelInputToggleButton != null) {
            boolean showInMenu = channelMenuAvailable && !channelInputMode;
            channelInputToggleButton.setVisible(showInMenu);
            channelInputToggleButton.setManaged(showInMenu);
        }
        updateModeButtonStyle(!channelInputMode);
        if (channelInputMode && inputArea != null) {
            // Focus is requested later so it happens after the input area becomes visible and is
            // laid out.
            Platform.runLater(() -> inputArea.requestFocus());
        }
    }

    /**
     * 更新切换按钮图标语义：
     * - 菜单模式：显示键盘图标（提示点击切到输入）
     * - 输入模式：显示菜单图标（提示点击切回菜单）
     * 同时切换 active/inactive CSS class。
     */
    private void updateModeButtonStyle(boolean isMenuMode) {
        if (channelInputToggleButton != null) {
            // 使用 SVG 图标，颜色由 CSS 控制
            channelInputToggleButton.setText(null);
            channelInputToggleButton.setGraphic(createChannelToggleIcon(isMenuMode));
            channelInputToggleButton.setContentDisplay(javafx.scene.control.ContentDisplay.GRAPHIC_ONLY);
            channelInputToggleButton.setTooltip(new Tooltip(isMenuMode ? "切換輸入框" : "切回菜單"));

            // The active class is removed first, then added back only in input mode, so repeated
            // calls never stack duplicate classes.
            channelInputToggleButton.getStyleClass().remove("channel-input-toggle-button-active");
            if (!isMenuMode) {
                channelInputToggleButton.getStyleClass().add("channel-input-toggle-button-active");
            }
        }

        // 输入区切换按钮固定显示菜单图标（点击从输入切回菜单）
        if (inputModeMenuToggleButton != null) {
            inputModeMenuToggleButton.setText(null);
            inputModeMenuToggleButton.setGraphic(createChannelToggleIcon(false));
            inputModeMenuToggleButton.setContentDisplay(javafx.scene.control.ContentDisplay.GRAPHIC_ONLY);
        }

        if (menuModeButton != null && keyboardModeButton != null) {
            setModeButtonState(menuModeButton, isMenuMode);
            setModeButtonState(keyboardModeButton, !isMenuMode);
        }
    }

    /** 设定单个模式按钮的 active class，由 CSS 控制亮暗主题下的配色。 */
    private void setModeButtonState(Button button, boolean active) {
        if (button == null) return;
        // Clears any inline style so the CSS class alone decides the colours; the previous state
        // classes are removed before the new one is added, leaving exactly one.
        button.setStyle("");
        button.getStyleClass().remove("mode-button-active");
        button.getStyleClass().remove("mode-button-inactive");
        button.getStyleClass().add(active ? "mode-button-active" : "mode-button-inactive");
    }

    /**
     * 根据渠道菜单可用性调整底部区域和默认输入模式。
     */
    private void applyChannelMenuAvailability(boolean hasMenuItems) {
        if (!isChannelRoom()) return;
        // This value is recorded before the branch because applyChannelModeVisibility reads it
        // when it decides whether to show the toggle buttons.
        channelMenuAvailable = hasMenuItems;

        // With no menu items, the room falls back to keyboard-only: the menu, both toggles, the
        // content area and the mode bar are hidden, and input mode is forced.
        if (!hasMenuItems) {
            if (channelTabMenuContainer != null) {
                channelTabMenuContainer.setVisible(false);
                channelTabMenuContainer.setManaged(false);
            }
            if (inputAreaContainer != null) {
                inputAreaContainer.setVisible(true);
                inputAreaContainer.setManaged(true);
            }
            if (inputModeMenuToggleButton != null) {
                inputModeMenuToggleButton.setVisible(false);
                inputModeMenuToggleButton.setManaged(false);
            }
            if (channelInputToggleButton != null) {
                channelInputToggleButton.setVisible(false);
                channelInputToggleButton.setManaged(false);
            }
            if (channelContentContainer != null) {
                channelContentContainer.setVisible(false);
                channelContentContainer.setManaged(false);
            }
            if (bottomModeBar != null) {
                bottomModeBar.setVisible(false);
                bottomModeBar.setManaged(false);
            }
            channelInputMode = true;
            // Passing false gives the input-mode look, keeping the button styles in line with the
            // forced input mode.
            updateModeButtonStyle(false);
            if (inputArea != null) {
                Platform.runLater(() -> inputArea.requestFocus());
            }
            logger.info("[BelieveTrace][ChannelTabMenu][availability] roomId={} hasMenuItems=false fallback=keyboard_only", roomId);
            return;
        }

        if (bottomModeBar != null) {
            bottomModeBar.setVisible(false);
            bottomModeBar.setManaged(false);
        }
        if (channelTabMenuContainer != null && inputAreaContainer != null) {
            // 菜单容器未显示时先恢复显示，再按当前模式刷新
            if (!channelTabMenuContainer.isVisible()) {
                channelTabMenuContainer.setVisible(true);
                channelTabMenuContainer.setManaged(true);
            }
            applyChannelModeVisibility();
        }
        logger.info("[BelieveTrace][ChannelTabMenu][availability] roomId={} hasMenuItems=true", roomId);
    }

	/**
	 * Blank or null URLs are logged and ignored; any failure to open is logged and not rethrown to
	 * the UI.
	 */
	private void openUrlInBrowser(String url) {
		if (url == null || url.isBlank()) {
			logger.warn("[BelieveTrace][ChannelTabMenu][openUrlInBrowser] empty url roomId={}", roomId);
			return;
		}
		
		try {				
			BrowserUtils.openWithDesktopBridge(url, "Life Channel");
			logger.info("[BelieveTrace][ChannelTabMenu][openUrlInBrowser] opened with desktop bridge route url={} roomId={}", url, roomId);
		} catch (Exception ex) {
			logger.error("[BelieveTrace][ChannelTabMenu][openUrlInBrowser] failed url={} roomId={}", url, roomId, ex);
		}
	}

	/**
	 * An empty or blank payload shows a notification rather than clearing the input; the title
	 * falls back when the i18n key is missing or blank.
	 */
	private void fillInputWithPredefinedMessage(String text) {
		if (text == null || text.isBlank()) {
			String title = BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle");
			if (title == null || title.isBlank()) {
				title = "提示";
			}
			String content = "選單事件已觸發";
			PromptBox.showNotification(title, content, true, 300, 90);
			logger.info("[BelieveTrace][ChannelTabMenu][fillInputWithPredefinedMessage] empty message payload, show fallback tip roomId={}", roomId);
			return;
		}

		if (inputArea != null) {
			inputArea.setText(text);
			inputArea.requestFocus();
			// Caret goes to the end so the user can keep typing after the filled text.
			inputArea.positionCaret(text.length());
			logger.info("[BelieveTrace][ChannelTabMenu][fillInputWithPredefinedMessage] filled roomId={}", roomId);
		}
	}

	private String extractCivetNoFromRoomId(String roomId) {
		if (roomId == null || !roomId.startsWith("public_")) {
			return "";
		}

		String withoutPrefix = roomId.substring("public_".length());
		int atIndex = withoutPrefix.indexOf('@');
		return atIndex > 0 ? withoutPrefix.substring(0, atIndex) : withoutPrefix;
	}

	private void bindCallPhone() {
		callPhone.setOnMouseClicked(event -> VoiceCallActionSupport.triggerVoiceCall(roomId, title));

		updateRoomPermissionUI();
	}

	private void buildBadge() {
		boolean isDark = "dark".equals(BelieveManager.getSessionManager().getStyleMode());
		badgeContainer.setPickOnBounds(false);
		// Negative-infinity max size makes the container use its preferred size rather than
		// stretching over the chat area; pickOnBounds false lets clicks pass through its empty
		// area.
		badgeContainer.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

		// ↓ 箭頭文字
		javafx.scene.control.Label arrowLabel = new javafx.scene.control.Label("↓");
		arrowLabel.getStyleClass().add("badge-arrow");
		arrowLabel.setStyle(isDark
				? "-fx-text-fill: #ffffff; -fx-font-size: 18px; -fx-font-weight: bold;"
				: "-fx-text-fill: #ffffff; -fx-font-size: 18px; -fx-font-weight: bold;");

		// 圓形按鈕容器 — 僅顯示 ↓
		newMsgBadge = new HBox(arrowLabel);
		newMsgBadge.getStyleClass().add("new-msg-badge");
		newMsgBadge.setAlignment(javafx.geometry.Pos.CENTER);
		newMsgBadge.setMinSize(36, 36);
		newMsgBadge.setPrefSize(36, 36);
		newMsgBadge.setMaxSize(36, 36);
		javafx.scene.control.Tooltip.install(newMsgBadge,
				new javafx.scene.control.Tooltip("回到最新訊息"));

		// 拆開普通 / hover 狀態的 style 字串
		final String normalStyle = isDark
				? "-fx-background-color: #2c3380; -fx-background-radius: 18; -fx-background-insets: 0;-fx-border-color: rgba(255,255,255,0.18); -fx-border-width: 1; -fx-border-radius: 18;-fx-padding: 8; -fx-cursor: hand;-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.65), 16, 0.3, 0, 3);"
				: "-fx-background-color: #4752E3; -fx-background-radius: 18; -fx-background-insets: 0;-fx-padding: 8; -fx-cursor: hand;-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.40), 10, 0, 0, 3);";
		final String hoverStyle = isDark
				? "-fx-background-color: #3b44c0; -fx-background-radius: 18; -fx-background-insets: 0;-fx-border-color: rgba(255,255,255,0.30); -fx-border-width: 1; -fx-border-radius: 18;-fx-padding: 8; -fx-cursor: hand;-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.88), 22, 0.4, 0, 4);"
				: "-fx-background-color: #3b42c8; -fx-background-radius: 18; -fx-background-insets: 0;-fx-padding: 8; -fx-cursor: hand;-fx-effect: dropshadow(gaussian, rgba(59,66,200,0.55), 16, 0.2, 0, 4);";
		newMsgBadge.setStyle(normalStyle);

		// Hover 效果
		newMsgBadge.setOnMouseEntered(e -> newMsgBadge.setStyle(hoverStyle));
		newMsgBadge.setOnMouseExited(e -> newMsgBadge.setStyle(normalStyle));

		// 點擊：跳到最新訊息
		newMsgBadge.setOnMouseClicked(e -> jumpToLatestMessageWithRecovery());

		badgeContainer.getChildren().add(newMsgBadge);
		// The badge starts hidden; hideBadge defers to runLater, so the badge can stay visible
		// until that runs.
		hideBadge();
	}

	private void buildHistoryLoadingOverlay() {
		if (historyLoadingContainer == null) {
			return;
		}
		// Starts unmanaged and mouse-transparent so the hidden overlay takes no space and never
		// blocks clicks on messages below.
		historyLoadingContainer.setManaged(false);
		historyLoadingContainer.setVisible(false);
		historyLoadingContainer.setMouseTransparent(true);
		historyLoadingContainer.setPickOnBounds(false);
		historyLoadingContainer.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		StackPane.setAlignment(historyLoadingContainer, javafx.geometry.Pos.TOP_CENTER);
		StackPane.setMargin(historyLoadingContainer, new javafx.geometry.Insets(8, 0, 0, 0));
		// The hide timer is created once here; show and hide methods skip it while it is null, so
		// they still work if this was not built.
		historyNoMoreHintHideTimer = new PauseTransition(HISTORY_NO_MORE_HINT_DURATION);
		historyNoMoreHintHideTimer.setOnFinished(event -> hideHistoryPaginationLoading());
		// Sets the label and spinner once without animation, then hides, so the first real show
		// already has text and layout.
		applyHistoryOverlayState(resolveHistoryLoadingText(), true, false);
		hideHistoryPaginationLoading();
	}

	public void showHistoryPaginationLoading() {
		if (historyLoadingContainer == null) {
			return;
		}
		Runnable showTask = () -> {
			// A pending hint hide timer must be cancelled, or it would fire and hide the spinner
			// that is about to be shown.
			if (historyNoMoreHintHideTimer != null) {
				historyNoMoreHintHideTimer.stop();
			}
			applyHistoryOverlayState(resolveHistoryLoadingText(), true, true);
		};
		if (Platform.isFxApplicationThread()) {
			showTask.run();
		} else {
			Platform.runLater(showTask);
		}
	}

	public void hideHistoryPaginationLoading() {
		if (historyLoadingContainer == null) {
			return;
		}
		Runnable hideTask = () -> {
			if (historyNoMoreHintHideTimer != null) {
				historyNoMoreHintHideTimer.stop();
			}
			historyLoadingContainer.setVisible(false);
			historyLoadingContainer.setManaged(false);
			refreshMessageListPadding();
		};
		if (Platform.isFxApplicationThread()) {
			hideTask.run();
		} else {
			Platform.runLater(hideTask);
		}
	}

	private void showNoMoreHistoryHint() {
		if (historyLoadingContainer == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// Throttles the "no more history" hint to one per 1200 ms window, so repeated top-of-list
		// scrolls do not restart the fade. Example: a hint at t=5000 blocks calls until t=6200.
		if (now - lastNoMoreHistoryHintAt < HISTORY_NO_MORE_HINT_DURATION.toMillis()) {
			return;
		}
		// Timestamp is taken on the calling thread before the runLater, so the throttle applies
		// even while the show task is still queued.
		lastNoMoreHistoryHintAt = now;

		Runnable showTask = () -> {
			applyHistoryOverlayState(resolveNoMoreHistoryText(), false, true);
			if (historyNoMoreHintHideTimer != null) {
				historyNoMoreHintHideTimer.stop();
				// stop then playFromStart restarts the 1200 ms hide countdown from zero instead of
				// resuming a partly elapsed one.
				historyNoMoreHintHideTimer.playFromStart();
			}
		};
		if (Platform.isFxApplicationThread()) {
			showTask.run();
		} else {
			Platform.runLater(showTask);
		}
	}

	private void applyHistoryOverlayState(String text, boolean showSpinner, boolean animate) {
		if (historyLoadingContainer == null) {
			return;
		}
		if (historyLoadingLabel != null) {
			historyLoadingLabel.setText(text);
		}
		if (historyLoadingIndicator != null) {
			historyLoadingIndicator.setVisible(showSpinner);
			historyLoadingIndicator.setManaged(showSpinner);
		}
		historyLoadingContainer.setVisible(true);
		historyLoadingContainer.setManaged(true);
		historyLoadingContainer.setOpacity(1.0);
		// Showing the overlay changes its managed state, so the message list padding is recomputed
		// to keep messages clear of it.
		refreshMessageListPadding();
		if (animate) {
			playHistoryOverlayFadeIn();
		}
	}

	private void playHistoryOverlayFadeIn() {
		if (historyLoadingContainer == null) {
			return;
		}
		FadeTransition fadeTransition = new FadeTransition(Duration.millis(180), historyLoadingContainer);
		fadeTransition.setFromValue(0.25);
		fadeTransition.setToValue(1.0);
		fadeTransition.playFromStart();
	}

	private String resolveHistoryLoadingText() {
		String value = BelieveManager.getI18nUtil().get("progress.Loading");
		return StringUtils.defaultIfBlank(value, "載入更多訊息中...");
	}

	private String resolveNoMoreHistoryText() {
		String value = BelieveManager.getI18nUtil().get("message.chatroom.history.noMore");
		return StringUtils.defaultIfBlank(value, "已載入全部訊息");
	}

	private void buildTypingIndicatorOverlay() {
		// Builds only once; a non-null typingIndicatorRow means it was already built.
		if (typingIndicatorContainer == null || typingIndicatorRow != null) {
			return;
		}
		typingIndicatorContainer.setPickOnBounds(false);
		typingIndicatorContainer.setMouseTransparent(true);

		// Negative spacing overlaps the avatars by 16 px to form a stack.
		typingAvatarStack = new HBox(-16);
		typingAvatarStack.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		typingAvatarStack.setMinHeight(40);
		typingAvatarStack.setPrefHeight(40);

		typingAnimationCard = createTypingAnimationCard();
		typingAnimationCard.getStyleClass().add("typing-animation-card");
		typingAnimationCard.setAlignment(javafx.geometry.Pos.CENTER);
		typingAnimationCard.setMinSize(48, 48);
		typingAnimationCard.setPrefSize(48, 48);
		typingAnimationCard.setMaxSize(48, 48);
		typingAnimationCard.setVisible(false);
		typingAnimationCard.setManaged(false);

		typingIndicatorRow = new HBox(8, typingAvatarStack, typingAnimationCard);
		typingIndicatorRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		typingIndicatorRow.setFillHeight(false);

		typingIndicatorContainer.getChildren().setAll(typingIndicatorRow);
	}

	private StackPane createTypingAnimationCard() {
		HBox dotsRow = new HBox(5);
		dotsRow.setAlignment(javafx.geometry.Pos.CENTER);
		// Cleared first so rebuilding the card never leaves dots from an earlier card in the list
		// the timeline animates.
		typingDots.clear();
		for (int index = 0; index < 3; index++) {
			Circle dot = new Circle(3.5);
			dot.getStyleClass().add("typing-dot");
			// Dot 0 starts highlighted to match the first key frame.
			dot.setOpacity(index == 0 ? 1.0 : 0.35);
			typingDots.add(dot);
			dotsRow.getChildren().add(dot);
		}

		// Each 220 ms frame highlights the next dot; the 660 ms frame returns to dot 0 so the
		// indefinite cycle loops smoothly.
		typingDotsTimeline = new Timeline(
				new KeyFrame(Duration.ZERO, event -> animateTypingDots(0)),
				new KeyFrame(Duration.millis(220), event -> animateTypingDots(1)),
				new KeyFrame(Duration.millis(440), event -> animateTypingDots(2)),
				new KeyFrame(Duration.millis(660), event -> animateTypingDots(0)));
		typingDotsTimeline.setCycleCount(Animation.INDEFINITE);

		StackPane animationCard = new StackPane(dotsRow);
		animationCard.setMouseTransparent(true);
		return animationCard;
	}

	private void animateTypingDots(int activeIndex) {
		for (int index = 0; index < typingDots.size(); index++) {
			Circle dot = typingDots.get(index);
			boolean active = index == activeIndex;
			dot.setOpacity(active ? 1.0 : 0.32);
			dot.setTranslateY(active ? -1.5 : 0);
			dot.setScaleX(active ? 1.12 : 1.0);
			dot.setScaleY(active ? 1.12 : 1.0);
		}
	}

	/**
	 * Shows at most two avatars in typingUsers insertion order, then one count bubble for the
	 * rest. Example: five typers show two avatars and "3".
	 */
	private void refreshTypingAvatarStack() {
		if (typingAvatarStack == null) {
			return;
		}
		typingAvatarStack.getChildren().clear();
		// With no typers the stack is left empty after clearing.
		if (typingUsers.isEmpty()) {
			return;
		}

		List<String> senderIds = new ArrayList<>(typingUsers.keySet());
		int avatarLimit = Math.min(senderIds.size(), 2);
		for (int index = 0; index < avatarLimit; index++) {
			typingAvatarStack.getChildren().add(createTypingAvatarNode(senderIds.get(index)));
		}

		if (senderIds.size() > 2) {
			typingAvatarStack.getChildren().add(createTypingOverflowAvatar(senderIds.size() - 2));
		}
	}

	private StackPane createTypingAvatarNode(String senderId) {
		ImageView avatarView = new ImageView();
		avatarView.setFitWidth(43);
		avatarView.setFitHeight(43);
		avatarView.setPreserveRatio(false);
		avatarView.setSmooth(true);
		Image avatarImg = BelieveManager.getSessionManager().getCacheImageIconNonBlocking(senderId);
		// Uses the non-blocking cache so building the row never waits on an image load; missing
		// images fall back to the default avatar.
		avatarView.setImage(avatarImg != null ? avatarImg : BelieveManager.getSessionManager().getDefaultAvatarImage());

		// The clip rounds the corners to match the avatar style.
		Rectangle clip = new Rectangle(43, 43);
		clip.setArcWidth(14);
		clip.setArcHeight(14);
		avatarView.setClip(clip);

		StackPane avatarWrapper = new StackPane(avatarView);
		avatarWrapper.setAlignment(javafx.geometry.Pos.CENTER);
		avatarWrapper.setMinSize(43, 43);
		avatarWrapper.setPrefSize(43, 43);
		avatarWrapper.setMaxSize(43, 43);
		avatarWrapper.getStyleClass().add("typing-avatar");
		return avatarWrapper;
	}

	private StackPane createTypingOverflowAvatar(int overflowCount) {
		// Counts of 10 or more are capped at "9+" to fit the 43 px bubble.
		Label countLabel = new Label(overflowCount >= 10 ? "9+" : String.valueOf(overflowCount));
		countLabel.getStyleClass().add("typing-avatar-count-label");
		StackPane overflowAvatar = new StackPane(countLabel);
		overflowAvatar.setAlignment(javafx.geometry.Pos.CENTER);
		overflowAvatar.setMinSize(43, 43);
		overflowAvatar.setPrefSize(43, 43);
		overflowAvatar.setMaxSize(43, 43);
		overflowAvatar.getStyleClass().addAll("typing-avatar", "typing-avatar-count");
		return overflowAvatar;
	}

	/**
	 * The action buttons are set up before refreshMultiSelectUi so that refresh sees the final
	 * graphics and text.
	 */
	private void configureMultiSelectActionBar() {
		configureMultiSelectCancelButton();
		configureMultiSelectActionButton(multiSelectForwardButton, SVGIconUtils.createForwardIcon(),
				BelieveManager.getI18nUtil().get("message.forwardItem"));
		configureMultiSelectActionButton(multiSelectFavoriteButton, SVGIconUtils.createFavoriteIcon(),
				BelieveManager.getI18nUtil().get("message.favoriteItem"));
		configureMultiSelectActionButton(multiSelectDeleteButton, SVGIconUtils.createDeleteIcon(),
				BelieveManager.getI18nUtil().get("message.deleteItem"));
		configureForwardModeActionBar();
		refreshMultiSelectUi();
	}

	private void configureForwardModeActionBar() {
		configureForwardModeButton(forwardModeIndividualButton,
				BelieveManager.getI18nUtil().get("message.forward.mode.individual", "逐條轉發"));
		configureForwardModeButton(forwardModeMergeButton,
				BelieveManager.getI18nUtil().get("message.forward.mode.merge", "合併轉發"));
		configureForwardModeButton(forwardModeCancelButton,
				BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn", "取消"));
	}

	private void configureMultiSelectCancelButton() {
		if (multiSelectCancelButton == null) {
			return;
		}
		multiSelectCancelButton.setGraphic(null);
		multiSelectCancelButton
				.setTooltip(new Tooltip(BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn")));
		multiSelectCancelButton.setAccessibleText(BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn"));
		multiSelectCancelButton.setFocusTraversable(false);
	}

	/**
	 * Skips silently if the button or icon is missing; the tooltip and accessible text are set
	 * only for non-blank text.
	 */
	private void configureMultiSelectActionButton(Button button, SVGPath icon, String tooltipText) {
		if (button == null || icon == null) {
			return;
		}
		icon.getStyleClass().add("multi-select-action-icon");
		icon.setScaleX(1.1);
		icon.setScaleY(1.1);
		button.setGraphic(icon);
		// Text is cleared and graphic-only display set so only the icon shows.
		button.setText(null);
		button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		button.setFocusTraversable(false);
		if (tooltipText != null && !tooltipText.isBlank()) {
			Tooltip.install(button, new Tooltip(tooltipText));
			button.setAccessibleText(tooltipText);
		}
	}

	private void configureForwardModeButton(Button button, String text) {
		if (button == null) {
			return;
		}
		button.setText(text);
		button.setGraphic(null);
		button.setFocusTraversable(false);
		if (text != null && !text.isBlank()) {
			Tooltip.install(button, new Tooltip(text));
			button.setAccessibleText(text);
		}
	}

	/**
	 * 依目前可視範圍顯示或隱藏「回到最新」按鈕；抑制期間一律隱藏。
	 */
	private void updateJumpToLatestVisibility() {
		// While suppressed the badge is always hidden, whatever the scroll position.
		if (suppressJumpToLatestBadge) {
			hideBadge();
			return;
		}
		// Shown only when the conversation overflows the view and the last message is off screen.
		if (!isEntireConversationVisible() && !isLastMessageVisible()) {
			showBadge();
		} else {
			hideBadge();
		}
	}

	private void showBadge() {
		Platform.runLater(() -> {
			if (badgeContainer == null) {
				return;
			}
			// Visibility is rechecked inside runLater because scrolling may have changed between
			// queueing and running; a stale show request must not pop the badge over the latest
			// message.
			if (suppressJumpToLatestBadge || isEntireConversationVisible() || isLastMessageVisible()) {
				return;
			}
			// Only fades in from hidden; a second show while visible leaves opacity alone instead
			// of flashing back to zero.
			if (!badgeContainer.isVisible()) {
				badgeContainer.setOpacity(0.0);
				badgeContainer.setManaged(true);
				badgeContainer.setVisible(true);
				javafx.animation.FadeTransition ft = new javafx.animation.FadeTransition(
						javafx.util.Duration.millis(180), badgeContainer);
				ft.setFromValue(0.0);
				ft.setToValue(1.0);
				ft.play();
			}
		});
	}

	private void hideBadge() {
		Platform.runLater(() -> {
			// Already hidden means nothing to fade, so repeated hide calls do not restart the
			// animation. Visible and managed are cleared only after the fade ends so the badge
			// keeps its layout slot while fading.
			if (badgeContainer == null || !badgeContainer.isVisible()) {
				return;
			}
			javafx.animation.FadeTransition ft = new javafx.animation.FadeTransition(
					javafx.util.Duration.millis(200), badgeContainer);
			ft.setFromValue(1.0);
			ft.setToValue(0.0);
			ft.setOnFinished(e -> {
				badgeContainer.setVisible(false);
				badgeContainer.setManaged(false);
			});
			ft.play();
		});
	}

    private void showUploadProgress(int current, int total) {
        if (uploadProgressContainer == null) {
            return;
        }
        String text;
        // A current count at or above the total is treated as complete and shows a full indicator.
        // Below that, the indicator is indeterminate (-1).
        if (current >= total) {
            text = MessageFormat.format(BelieveManager.getI18nUtil().get("message.chatroom.upload.complete"), current, total);
            uploadProgressIndicator.setProgress(1.0);
        } else {
            text = MessageFormat.format(BelieveManager.getI18nUtil().get("message.chatroom.upload.progress"), current, total);
            uploadProgressIndicator.setProgress(-1);
        }
        uploadProgressLabel.setText(text);
        logger.info("[BelieveTrace][ChatRoom][uploadProgress] current={} total={} text={}", current, total, text);
        // The fade-in runs only when the container is first revealed, so repeated progress updates
        // do not restart it.
        if (!uploadProgressContainer.isVisible()) {
            uploadProgressContainer.setManaged(true);
            uploadProgressContainer.setVisible(true);
            // The fade runs only when the container is attached to a scene. Otherwise it is made
            // fully opaque at once, so it does not stay at opacity 0.
            if (uploadProgressContainer.getScene() != null) {
                uploadProgressContainer.setOpacity(0);
                FadeTransition ft = new FadeTransition(Duration.millis(150), uploadProgressContainer);
                ft.setFromValue(0);
                ft.setToValue(1);
                ft.play();
            } else {
                uploadProgressContainer.setOpacity(1);
            }
        }
    }

    private void hideUploadProgress() {
        // The hide is posted once more to the FX thread. This puts it after the progress update
        // that triggered it, since the callback already runs on that thread.
        Platform.runLater(() -> {
            if (uploadProgressContainer == null || !uploadProgressContainer.isVisible()) {
                return;
            }
            // Skip the fade if the container is not attached to a Scene.
            if (uploadProgressContainer.getScene() == null) {
                uploadProgressContainer.setVisible(false);
                uploadProgressContainer.setManaged(false);
                // Every hide path resets the indicator to indeterminate so the next upload does
                // not start at 100%.
                uploadProgressIndicator.setProgress(-1);
                return;
            }
            // 先顯示完成畫面 800ms
            PauseTransition pause = new PauseTransition(Duration.millis(800));
            pause.setOnFinished(e -> {
                // The scene is checked again after the pause because the container may have been
                // detached while waiting.
                if (uploadProgressContainer.getScene() == null) {
                    uploadProgressContainer.setVisible(false);
                    uploadProgressContainer.setManaged(false);
                    uploadProgressIndicator.setProgress(-1);
                    return;
                }
                FadeTransition ft = new FadeTransition(Duration.millis(300), uploadProgressContainer);
                ft.setFromValue(1);
                ft.setToValue(0);
                ft.setOnFinished(ev -> {
                    uploadProgressContainer.setVisible(false);
                    uploadProgressContainer.setManaged(false);
                    uploadProgressIndicator.setProgress(-1);
                });
                ft.play();
            });
            pause.play();
        });
    }

    private BiConsumer<Integer, Integer> buildUploadProgressCallback() {
        // Upload callbacks may come from a worker thread, so all UI work is moved to the FX
        // thread. Hiding starts only once current reaches total.
        return (current, total) -> Platform.runLater(() -> {
            showUploadProgress(current, total);
            if (current >= total) {
                hideUploadProgress();
            }
        });
    }

    private void initializePendingAttachmentPanel() {
        // Columns are added only once. If initialization runs again, the constraints list is no
        // longer empty and no extra columns are added.
        if (pendingAttachmentFlow != null && pendingAttachmentScroll != null
                && pendingAttachmentFlow.getColumnConstraints().isEmpty()) {
            for (int i = 0; i < PENDING_ATTACHMENT_COLUMNS; i++) {
                ColumnConstraints column = new ColumnConstraints();
                // Each of the three columns takes an equal third of the width.
                column.setPercentWidth(100.0 / PENDING_ATTACHMENT_COLUMNS);
                column.setHgrow(Priority.ALWAYS);
                column.setFillWidth(true);
                pendingAttachmentFlow.getColumnConstraints().add(column);
            }
        }
        refreshPendingAttachmentPanel();
    }

    private void refreshPendingAttachmentPanel() {
        if (pendingAttachmentPanel == null || pendingAttachmentFlow == null) {
            return;
        }
        // The panel is managed only while it has items, so an empty panel takes no layout space.
        boolean hasItems = !pendingAttachments.isEmpty();
        pendingAttachmentPanel.setManaged(hasItems);
        pendingAttachmentPanel.setVisible(hasItems);
        if (!hasItems) {
            pendingAttachmentFlow.getChildren().clear();
            updatePendingAttachmentViewportHeight(0);
            updateSendButtonDisabledState();
            return;
        }

        String title = BelieveManager.getI18nUtil().get(
                "message.chatroom.attach.pending.title",
                "Attachments"
        );
        int uploadingCount = (int) pendingAttachments.stream().filter(item -> item != null && item.uploading).count();
        // The in-flight counter and the per-item flags can disagree while uploads start or finish,
        // so the larger of the two is shown. For example, 2 in flight with 1 flagged item shows 2.
        int inlineUploading = Math.max(pendingUploadInFlight, uploadingCount);
        if (inlineUploading > 0) {
            title = BelieveManager.getI18nUtil().get(
                    "message.chatroom.attach.pending.uploading.inline",
                    "上傳中"
            ) + " " + inlineUploading + " · " + title;
        }
        if (pendingAttachmentTitleLabel != null) {
            // The count is shown against a fixed maximum of 9, which matches three visible rows of
            // three columns.
            pendingAttachmentTitleLabel.setText(title + " (" + pendingAttachments.size() + "/9)");
        }
        pendingAttachmentFlow.getChildren().clear();
        for (int i = 0; i < pendingAttachments.size(); i++) {
            PendingAttachmentItem item = pendingAttachments.get(i);
            // Cards fill a three-column grid row by row: index 4 goes to column 1, row 1.
            int col = i % PENDING_ATTACHMENT_COLUMNS;
            int row = i / PENDING_ATTACHMENT_COLUMNS;
            Node card = buildPendingAttachmentCard(item, i);
            pendingAttachmentFlow.add(card, col, row);
            GridPane.setHgrow(card, Priority.ALWAYS);
            GridPane.setFillWidth(card, true);
        }
        updatePendingAttachmentViewportHeight(pendingAttachments.size());
        updateSendButtonDisabledState();
    }

    private boolean hasUploadingPendingAttachments() {
        // The counter is checked first because uploads may be in flight before any pending item
        // carries the uploading flag.
        if (pendingUploadInFlight > 0) {
            return true;
        }
        return pendingAttachments.stream().anyMatch(item -> item != null && item.uploading);
    }

    private void updateSendButtonDisabledState() {
        if (sendButton == null) {
            return;
        }
        // Sending is blocked while any attachment is uploading or a text send is still in flight.
        sendButton.setDisable(hasUploadingPendingAttachments() || textSendInFlight);
    }

    /**
     * Builds the key used to detect duplicate text sends: room, text and reply target.
     */
    private String buildTextSendFingerprint(String normalizedText, MessageBubble replyTarget) {
        // With no reply target the key ends in an empty segment, so a plain send and a reply with
        // the same text give different keys.
        String replyTargetMsgId = replyTarget == null ? "" : resolveReplyTargetMessageKey(replyTarget);
        return roomId + "|" + normalizedText + "|" + replyTargetMsgId;
    }

    /**
     * Blocking also depends on inputRevision, so the same fingerprint can be treated differently
     * after the input changes.
     */
    private boolean shouldBlockDuplicateTextSend(String fingerprint) {
        return textSendGuard.shouldBlock(fingerprint, inputRevision);
    }

    private void markTextSendAttempt(String fingerprint) {
        textSendGuard.markAttempt(fingerprint, inputRevision);
    }

    private void updatePendingAttachmentViewportHeight(int itemCount) {
        if (pendingAttachmentScroll == null || pendingAttachmentFlow == null || pendingAttachmentPanel == null) {
            return;
        }
        // With no items every height is pinned to 0 so the scroll pane cannot keep a leftover
        // height.
        if (itemCount <= 0) {
            pendingAttachmentScroll.setPrefViewportHeight(0);
            pendingAttachmentScroll.setMinHeight(0);
            pendingAttachmentScroll.setPrefHeight(0);
            pendingAttachmentScroll.setMaxHeight(0);
            return;
        }
        // Rows are rounded up and at most three are shown before scrolling. Example: 7 items give
        // 3 rows; with a vgap of 8 the viewport is 3*64 + 2*8 + 22 = 230 and the scroll pane is
        // 244.
        int rows = (int) Math.ceil(itemCount / (double) PENDING_ATTACHMENT_COLUMNS);
        int visibleRows = Math.min(rows, PENDING_ATTACHMENT_MAX_ROWS);
        double tileHeight = PENDING_ATTACHMENT_CARD_HEIGHT;
        double vgap = Math.max(0, pendingAttachmentFlow.getVgap());
        double gridPadding = 22.0;
        double viewportHeight = visibleRows * tileHeight + Math.max(0, visibleRows - 1) * vgap + gridPadding;
        // Min, pref and max are all set to the same value so the parent layout cannot stretch or
        // shrink the scroll pane.
        double scrollHeight = viewportHeight + 14.0;
        pendingAttachmentScroll.setPrefViewportHeight(viewportHeight);
        pendingAttachmentScroll.setMinHeight(scrollHeight);
        pendingAttachmentScroll.setPrefHeight(scrollHeight);
        pendingAttachmentScroll.setMaxHeight(scrollHeight);
    }

    private Node buildPendingAttachmentCard(PendingAttachmentItem item, int index) {
        HBox card = new HBox(8);
        card.getStyleClass().add("pending-attachment-card");
        card.setAlignment(Pos.CENTER_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setCursor(Cursor.HAND);
        card.setOnMouseClicked(e -> openPendingAttachmentPreview(item));

        Node icon = buildPendingAttachmentIcon(item);

        VBox infoBox = new VBox(2);
        infoBox.setAlignment(Pos.CENTER_LEFT);
        Label nameLabel = new Label(StringUtils.defaultString(item.displayName));
        nameLabel.getStyleClass().add("pending-attachment-name");
        nameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        nameLabel.setMaxWidth(130);
        String secondary;
        if (item.uploading) {
            // A previewable hint is shown only when an uploading image already has a preview image
            // to display.
            if ("image".equalsIgnoreCase(item.attachmentType) && item.previewImage != null) {
                secondary = i18nOrDefault("message.chatroom.attach.pending.uploading.previewable", "上傳中，可預覽");
            } else {
                secondary = i18nOrDefault("message.chatroom.attach.pending.uploading", "Uploading...");
            }
        } else {
            secondary = StringUtils.defaultIfBlank(
                    item.displaySize,
                    i18nOrDefault("message.chatroom.attach.pending.preview", "Click to preview")
            );
        }
        // The watermark note is appended after the status text, so it shows whether the item is
        // uploading or not.
        if (isPendingPdfAttachment(item) && item.pdfWatermarkEnabled) {
            secondary = secondary + " · " + i18nOrDefault(
                    "message.chatroom.attach.pending.pdf.watermark.enabled",
                    "已啟用浮水印"
            );
        }
        Label sizeLabel = new Label(secondary);
        sizeLabel.getStyleClass().add("pending-attachment-size");
        if (item.uploading) {
            sizeLabel.getStyleClass().add("pending-attachment-status-uploading");
        }
        infoBox.getChildren().addAll(nameLabel, sizeLabel);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        Button removeButton = new Button();
        removeButton.getStyleClass().add("pending-attachment-remove-button");
        configurePendingAttachmentIconButton(
                removeButton,
                createPendingAttachmentCloseIcon(),
                i18nOrDefault("message.chatroomGroup.cancelBtn", "Remove attachment")
        );
        // The card opens a preview on mouse click, so the button's own mouse click is consumed to
        // stop it bubbling up to the card handler.
        removeButton.setOnMouseClicked(Event::consume);
        removeButton.setOnAction(e -> {
            // Consuming the action keeps the click from also reaching the card, which would open a
            // preview of the item being removed.
            e.consume();
            // The index is captured when the card is built; this is sound only because every
            // change to the list rebuilds all cards through refreshPendingAttachmentPanel.
            removePendingAttachment(index);
        });
        if (isPendingPdfAttachment(item)) {
            Button settingButton = new Button();
            settingButton.getStyleClass().add("pending-attachment-setting-button");
            configurePendingAttachmentIconButton(
                    settingButton,
                    createPendingAttachmentMoreIcon(),
                    i18nOrDefault("menu.more", "More")
            );
            // Same as the remove button: without consuming, clicking the settings button would
            // also open the preview through the card.
            settingButton.setOnMouseClicked(Event::consume);
            settingButton.setOnAction(e -> {
                e.consume();
                showPendingAttachmentSettings(settingButton, item);
            });
            card.getChildren().addAll(icon, infoBox, settingButton, removeButton);
        } else {
            card.getChildren().addAll(icon, infoBox, removeButton);
        }
        return card;
    }

    private boolean isPendingPdfAttachment(PendingAttachmentItem item) {
        // An item counts as a PDF only if it is typed "doc" and its name ends in ".pdf", ignoring
        // case.
        if (item == null || !"doc".equalsIgnoreCase(item.attachmentType)) {
            return false;
        }
        String name = StringUtils.defaultString(item.displayName).toLowerCase();
        return name.endsWith(".pdf");
    }

    private void configurePendingAttachmentIconButton(Button button, SVGPath icon, String accessibleText) {
        if (button == null || icon == null) {
            return;
        }
        // The style class must be added before this call, because it is what selects the hover
        // colour: blue for settings, red for remove.
        boolean settingButton = button.getStyleClass().contains("pending-attachment-setting-button");
        icon.getStyleClass().add("pending-attachment-button-icon");
        updatePendingAttachmentIconVisualState(icon, settingButton, false);
        button.setGraphic(icon);
        button.setText(null);
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setFocusTraversable(false);
        button.setMinSize(30, 30);
        button.setPrefSize(30, 30);
        button.setMaxSize(30, 30);
        // The colour follows hover through a listener, but darkMode is read only when the listener
        // fires. A theme change updates the icon on the next hover change.
        button.hoverProperty().addListener((obs, oldValue, hover) ->
                updatePendingAttachmentIconVisualState(icon, settingButton, hover));
        if (StringUtils.isNotBlank(accessibleText)) {
            button.setAccessibleText(accessibleText);
            Tooltip.install(button, new Tooltip(accessibleText));
        }
    }

    private void updatePendingAttachmentIconVisualState(SVGPath icon, boolean settingButton, boolean hover) {
        if (icon == null) {
            return;
        }
        String iconColor;
        if (hover) {
            if (settingButton) {
                iconColor = darkMode ? "#93c5fd" : "#1d4ed8";
            } else {
                iconColor = darkMode ? "#ff8a7a" : "#dc2626";
            }
        } else {
            iconColor = darkMode ? "#edf1f8" : "#475066";
        }
        icon.setFill(Color.web(iconColor));
    }

    private SVGPath createPendingAttachmentCloseIcon() {
        SVGPath svg = new SVGPath();
        svg.setContent("M7.75736 6.34315C8.14788 5.95262 8.78105 5.95262 9.17157 6.34315L12.0002 9.17172L14.8288 6.34315C15.2193 5.95262 15.8525 5.95262 16.243 6.34315C16.6336 6.73367 16.6336 7.36684 16.243 7.75736L13.4144 10.586L16.243 13.4145C16.6336 13.8051 16.6336 14.4382 16.243 14.8288C15.8525 15.2193 15.2193 15.2193 14.8288 14.8288L12.0002 12.0002L9.17157 14.8288C8.78105 15.2193 8.14788 15.2193 7.75736 14.8288C7.36684 14.4382 7.36684 13.8051 7.75736 13.4145L10.5859 10.586L7.75736 7.75736C7.36684 7.36684 7.36684 6.73367 7.75736 6.34315Z");
        return svg;
    }

    private SVGPath createPendingAttachmentMoreIcon() {
        SVGPath svg = new SVGPath();
        svg.setContent("M5.5 10C6.32843 10 7 10.6716 7 11.5C7 12.3284 6.32843 13 5.5 13C4.67157 13 4 12.3284 4 11.5C4 10.6716 4.67157 10 5.5 10ZM11.5 10C12.3284 10 13 10.6716 13 11.5C13 12.3284 12.3284 13 11.5 13C10.6716 13 10 12.3284 10 11.5C10 10.6716 10.6716 10 11.5 10ZM17.5 10C18.3284 10 19 10.6716 19 11.5C19 12.3284 18.3284 13 17.5 13C16.6716 13 16 12.3284 16 11.5C16 10.6716 16.6716 10 17.5 10Z");
        return svg;
    }

    private void showPendingAttachmentSettings(Button anchor, PendingAttachmentItem item) {
        if (anchor == null || item == null) {
            return;
        }
        ContextMenu menu = new ContextMenu();
        CheckMenuItem watermarkToggle = new CheckMenuItem(i18nOrDefault(
                "message.chatroom.attach.pending.pdf.watermark.toggle",
                "下載時添加浮水印"
        ));
        watermarkToggle.setSelected(item.pdfWatermarkEnabled);
        watermarkToggle.setOnAction(e -> {
            // The toggle writes straight to the item, then the panel is rebuilt so the watermark
            // note on the card matches it.
            item.pdfWatermarkEnabled = watermarkToggle.isSelected();
            refreshPendingAttachmentPanel();
        });
        menu.getItems().add(watermarkToggle);
        menu.show(anchor, Side.BOTTOM, 0, 2);
    }

    private Node buildPendingAttachmentIcon(PendingAttachmentItem item) {
        String iconPath = resolvePendingAttachmentIconPath(item);
        if (StringUtils.isBlank(iconPath)) {
            Label fallback = new Label("DOC");
            fallback.getStyleClass().add("pending-attachment-icon");
            return fallback;
        }
        // A blank path, a missing resource or a load failure all fall back to a "DOC" text label.
        // The stream is closed once the Image has read it.
        try (InputStream input = getClass().getResourceAsStream(iconPath)) {
            if (input == null) {
                Label fallback = new Label("DOC");
                fallback.getStyleClass().add("pending-attachment-icon");
                return fallback;
            }
            ImageView iconView = new ImageView(new Image(input));
            iconView.setFitWidth(28);
            iconView.setFitHeight(28);
            iconView.setPreserveRatio(true);
            iconView.getStyleClass().add("pending-attachment-icon-image");
            return iconView;
        } catch (Exception ex) {
            Label fallback = new Label("DOC");
            fallback.getStyleClass().add("pending-attachment-icon");
            return fallback;
        }
    }

    private String resolvePendingAttachmentIconPath(PendingAttachmentItem item) {
        if (item == null) {
            return "/images/file/otherfile.png";
        }
        if ("image".equalsIgnoreCase(item.attachmentType)) {
            return darkMode ? "/images/file/Img2.png" : "/images/file/Img.png";
        }
        if ("video".equalsIgnoreCase(item.attachmentType)) {
            return "/images/file/format_mp4.png";
        }
        // Images and videos are matched by attachment type; everything else is matched by the file
        // extension of the display name, ignoring case.
        String name = StringUtils.defaultString(item.displayName).toLowerCase();
        if (name.endsWith(".pdf")) {
            return "/images/file/format_pdf.png";
        }
        if (name.endsWith(".doc") || name.endsWith(".docx")) {
            return "/images/file/format_doc.png";
        }
        if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            return "/images/file/format_xls.png";
        }
        if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
            return "/images/file/format_ppt.png";
        }
        if (name.endsWith(".txt")) {
            return "/images/file/format_file.png";
        }
        return "/images/file/otherfile.png";
    }

    private void openPendingAttachmentPreview(PendingAttachmentItem item) {
        if (item == null) {
            return;
        }
        // An image preview prefers the local file, then the in-memory preview. If neither is
        // available it falls through to the upload or server paths below.
        if ("image".equalsIgnoreCase(item.attachmentType)) {
            Image localImage = loadPendingAttachmentLocalImage(item.sourceFile);
            String sourcePath = item.sourceFile == null ? null : item.sourceFile.toURI().toString();
            if (localImage != null) {
                showImageInNewWindow(localImage, sourcePath);
                return;
            }
            if (item.previewImage != null) {
                showImageInNewWindow(item.previewImage, sourcePath);
                return;
            }
        }
        // While uploading, no server URL is known yet, so only local sources are opened. A missing
        // local file for a non-video does nothing.
        if (item.uploading) {
            if ("video".equalsIgnoreCase(item.attachmentType) && item.sourceFile != null) {
                VideoPlayerStage.open(item.sourceFile.toURI().toString());
                return;
            }
            if (item.sourceFile != null && item.sourceFile.exists()) {
                FileAddWatermark.previewLocalDocument(
                        item.sourceFile.toPath(),
                        darkMode,
                        item.displayName,
                        buildAttachmentDownloadReportContext(),
                        resolveDocumentPreviewWatermarkText()
                );
            }
            return;
        }
        // After upload, the preview needs the server URL. A missing upload info or a blank URL
        // does nothing.
        if (item.uploadFileInfor == null) {
            return;
        }
        String fileUrl = item.uploadFileInfor.getFullUrlName();
        if (StringUtils.isBlank(fileUrl)) {
            return;
        }
        if ("video".equalsIgnoreCase(item.attachmentType)) {
            VideoPlayerStage.open(fileUrl);
            return;
        }
        if ("doc".equalsIgnoreCase(item.attachmentType)) {
            // The owner window is passed only when the root pane is attached to a scene; otherwise
            // it is null.
            AttachmentDownloadHelper.openFromMediaServer(
                    fileUrl,
                    item.displayName,
                    buildAttachmentDownloadReportContext(),
                    rootPane != null && rootPane.getScene() != null ? rootPane.getScene().getWindow() : null,
                    resolveDocumentPreviewWatermarkText()
            );
            return;
        }
        // Any type that is not video or doc goes to the image viewer with the image watermark
        // text.
        FileAddWatermark.clickImage(
                fileUrl,
                darkMode,
                item.displayName,
                buildAttachmentDownloadReportContext(),
                resolveImagePreviewWatermarkText()
        );
    }

    /**
     * Out-of-range indexes are ignored. An item still uploading has its slot in the upload batch
     * cancelled before it leaves the list, so it does not finish and reappear as sent.
     */
    private void removePendingAttachment(int index) {
        if (index < 0 || index >= pendingAttachments.size()) {
            return;
        }
        PendingAttachmentItem item = pendingAttachments.get(index);
        // Cancellation needs a batch handle and a non-negative batch index; items without them are
        // only dropped from the list.
        if (item != null && item.uploading && item.uploadBatchHandle != null && item.uploadBatchIndex >= 0) {
            item.uploadBatchHandle.cancelIndex(item.uploadBatchIndex);
        }
        pendingAttachments.remove(index);
        refreshPendingAttachmentPanel();
    }

    private Image loadPendingAttachmentLocalImage(File sourceFile) {
        if (sourceFile == null || !sourceFile.exists()) {
            return null;
        }
        try {
            // The image is loaded synchronously, keeping its aspect ratio with smoothing. Load
            // errors return null so the caller can fall back to the preview image.
            Image image = new Image(sourceFile.toURI().toString(), 0, 0, true, true, false);
            if (!image.isError()) {
                return image;
            }
        } catch (Exception ex) {
            logger.debug("loadPendingAttachmentLocalImage failed file={}", sourceFile, ex);
        }
        return null;
    }

    private void queueFilesForPendingSend(Stage stage, List<File> candidateFiles) {
        if (candidateFiles == null || candidateFiles.isEmpty()) {
            return;
        }

        List<File> supportedFiles = new ArrayList<>();
        List<String> unsupportedNames = new ArrayList<>();
        List<String> duplicateNames = new ArrayList<>();
        Set<String> seenInCurrentInput = new LinkedHashSet<>();

        // Items already pending are seeded into the key set so a file picked again, or listed
        // twice in this batch, is reported as a duplicate instead of being queued.
        for (PendingAttachmentItem pendingItem : pendingAttachments) {
            if (pendingItem != null && pendingItem.sourceFile != null) {
                seenInCurrentInput.add(buildPendingAttachmentDedupKey(pendingItem.sourceFile));
            }
        }

        for (File file : candidateFiles) {
            if (file == null) {
                continue;
            }
            String dedupeKey = buildPendingAttachmentDedupKey(file);
            if (!seenInCurrentInput.add(dedupeKey)) {
                duplicateNames.add(file.getName());
                continue;
            }
            String suffix = ChatImgAtt.getFileSuffix(file.getName());
            if (ChatImgAtt.allowDocument(suffix)) {
                supportedFiles.add(file);
            } else {
                unsupportedNames.add(file.getName());
            }
        }

        if (!duplicateNames.isEmpty()) {
            int duplicateCount = duplicateNames.size();
            // At most three duplicate names are listed; the rest are summarised as a count, e.g. 5
            // duplicates show three names plus "2 more".
            int previewCount = Math.min(3, duplicateCount);
            String joined = String.join(", ", duplicateNames.subList(0, previewCount));
            String moreText = duplicateCount > previewCount
                    ? BelieveManager.getI18nUtil().get("message.chatroom.attach.duplicate.more", "，另有 {0} 個")
                    .replace("{0}", String.valueOf(duplicateCount - previewCount))
                    : "";
            PromptBox.showNotification(
                    stage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    MessageFormat.format(
                            BelieveManager.getI18nUtil().get(
                                    "message.chatroom.attach.duplicate.skipped",
                                    "已略過 {0} 個重複檔案：{1}{2}"
                            ),
                            duplicateCount,
                            joined,
                            moreText),
                    true,
                    420,
                    90);
        }

        if (!unsupportedNames.isEmpty()) {
            String joined = String.join(", ", unsupportedNames);
            PromptBox.showNotification(
                    stage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.addAttContent") + joined,
                    true,
                    420,
                    90);
        }
        if (supportedFiles.isEmpty()) {
            return;
        }

        int occupiedCount = pendingAttachments.size();
        // Clamped at zero so an over-full list yields no free slots instead of a negative count.
        // Example: 7 pending gives 2 slots; 4 supported files accept the first 2 and report 2
        // skipped.
        int availableSlots = Math.max(0, MAX_PENDING_ATTACHMENTS - occupiedCount);
        if (availableSlots <= 0) {
            showAttachmentLimitPrompt(stage, supportedFiles.size());
            return;
        }

        // subList is a view on supportedFiles; a copy is passed to the uploader below so it does
        // not hold that view.
        List<File> acceptedFiles = supportedFiles.size() > availableSlots
                ? supportedFiles.subList(0, availableSlots)
                : supportedFiles;
        int skippedCount = supportedFiles.size() - acceptedFiles.size();
        if (skippedCount > 0) {
            showAttachmentLimitPrompt(stage, skippedCount);
        }

        List<PendingAttachmentItem> stagedItems = new ArrayList<>();
        for (File file : acceptedFiles) {
            if (file == null) {
                continue;
            }
            String fileName = file.getName();
            String fileSuffix = ChatImgAtt.getFileSuffix(fileName);
            String attachmentType = resolvePendingAttachmentType(fileSuffix);
            String displaySize = ChatImgAtt.formatFileSize(Math.max(0L, file.length()));
            Image previewImage = null;
            if ("image".equalsIgnoreCase(attachmentType)) {
                try {
                    // Images are loaded scaled to fit 400x300, keeping aspect ratio,
                    // synchronously; a load failure just leaves the item without a preview until
                    // the upload supplies one.
                    previewImage = new Image(file.toURI().toString(), 400, 300, true, true, false);
                } catch (Exception ignored) {
                }
            }
            PendingAttachmentItem staged = new PendingAttachmentItem(
                    null,
                    attachmentType,
                    fileName,
                    displaySize,
                    file,
                    "",
                    previewImage,
                    false,
                    true);
            // The batch index matches the item's position in acceptedFiles, which is the index the
            // upload callback reports back, so stagedItems.get(index) finds the right item.
            staged.uploadBatchIndex = stagedItems.size();
            stagedItems.add(staged);
        }
        pendingAttachments.addAll(stagedItems);
        // Every staged item adds one to the in-flight count; each callback path below removes
        // exactly one, clamped at zero so a stray extra callback cannot drive it negative.
        pendingUploadInFlight += stagedItems.size();
        refreshPendingAttachmentPanel();
        ChatImgAtt.UploadBatchHandle uploadBatchHandle = ChatImgAtt.prepareUploadFilesAsync(
                stage,
                new ArrayList<>(acceptedFiles),
                null,
                (index, prepared) -> Platform.runLater(() -> {
                    // The callback can report an index outside the staged batch; it still counts
                    // as one finished upload, so the in-flight counter is decremented to keep it
                    // from sticking above zero.
                    if (index < 0 || index >= stagedItems.size()) {
                        pendingUploadInFlight = Math.max(0, pendingUploadInFlight - 1);
                        refreshPendingAttachmentPanel();
                        return;
                    }
                    PendingAttachmentItem staged = stagedItems.get(index);
                    // The item may have been removed by the user while its upload was running
                    if (!pendingAttachments.contains(staged)) {
                        pendingUploadInFlight = Math.max(0, pendingUploadInFlight - 1);
                        refreshPendingAttachmentPanel();
                        return;
                    }
                    // A cancelled upload removes the item silently, unlike a failed upload, which
                    // also shows a notice.
                    if (prepared != null && prepared.isCancelled()) {
                        pendingAttachments.remove(staged);
                        pendingUploadInFlight = Math.max(0, pendingUploadInFlight - 1);
                        refreshPendingAttachmentPanel();
                        return;
                    }
                    if (prepared == null || !prepared.isSuccess() || prepared.getUploadFileInfor() == null) {
                        pendingAttachments.remove(staged);
                        PromptBox.showNotification(
                                stage,
                                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                                BelieveManager.getI18nUtil().get(
                                        "message.chatroom.attach.upload.auto.removed",
                                        "附件上傳失敗，已自動移除"),
                                true,
                                360,
                                90);
                    } else {
                        staged.uploadFileInfor = prepared.getUploadFileInfor();
                        // Null previews become an empty string so the send path never passes null.
                        staged.previewBase64 = StringUtils.defaultString(prepared.getPreviewBase64());
                        if (prepared.getPreviewImage() != null) {
                            staged.previewImage = prepared.getPreviewImage();
                        }
                        staged.uploading = false;
                    }
                    pendingUploadInFlight = Math.max(0, pendingUploadInFlight - 1);
                    refreshPendingAttachmentPanel();
                }));
        // The handle is attached only after the async call returns, so a callback that runs first
        // sees items whose uploadBatchHandle is still null.
        for (PendingAttachmentItem staged : stagedItems) {
            staged.uploadBatchHandle = uploadBatchHandle;
        }
    }

    private String buildPendingAttachmentDedupKey(File file) {
        if (file == null) {
            return "";
        }
        String path;
        try {
            // The canonical path resolves links and "..", so two spellings of one file share a
            // key; the absolute path is the fallback when resolution fails.
            path = file.getCanonicalPath();
        } catch (IOException ex) {
            path = file.getAbsolutePath();
        }
        // The key combines path, size and modification time, so the same path rewritten with
        // different content is not treated as a duplicate. Example: "/a/x.pdf|2048|1700000000000".
        return path + "|" + file.length() + "|" + file.lastModified();
    }

    private String resolvePendingAttachmentType(String fileSuffix) {
        String normalized = StringUtils.defaultString(fileSuffix).toLowerCase();
        // Only these suffixes, lower-cased first, count as images; anything neither image nor
        // video is sent as a document.
        if (Set.of("png", "jpg", "jpeg", "gif", "bmp").contains(normalized)) {
            return "image";
        }
        if (ChatImgAtt.isVideoFileSuffix(normalized)) {
            return "video";
        }
        return "doc";
    }

    private void showAttachmentLimitPrompt(Stage stage, int skippedCount) {
        // Without a stage there is nowhere to show the notice, and a zero or negative count has
        // nothing to report.
        if (stage == null || skippedCount <= 0) {
            return;
        }
        String content = MessageFormat.format(
                BelieveManager.getI18nUtil().get(
                        "message.chatroom.attach.max.limit",
                        "You can add up to {0} attachments, skipped {1}"),
                MAX_PENDING_ATTACHMENTS,
                skippedCount);
        PromptBox.showNotification(
                stage,
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                content,
                true,
                360,
                90);
    }

    private boolean sendPendingAttachmentsSequentially() {
        // Sending is refused while any item is still uploading, because an uploading item has no
        // uploadFileInfor and would fail in sendSinglePendingAttachment.
        if (pendingAttachments.stream().anyMatch(item -> item != null && item.uploading)) {
            Stage stage = inputArea != null && inputArea.getScene() != null
                    ? (Stage) inputArea.getScene().getWindow()
                    : null;
            if (stage != null) {
                PromptBox.showNotification(
                        stage,
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get(
                                "message.chatroom.attach.pending.wait",
                                "附件仍在上傳中，請稍候"),
                        true,
                        360,
                        90);
            }
            return false;
        }
        int cursor = 0;
        // The cursor never advances: each sent item is removed from the front, so the next item
        // slides into position 0. On the first failure the loop stops and that item and all after
        // it stay pending for a retry.
        while (cursor < pendingAttachments.size()) {
            PendingAttachmentItem item = pendingAttachments.get(cursor);
            if (!sendSinglePendingAttachment(item)) {
                refreshPendingAttachmentPanel();
                return false;
            }
            pendingAttachments.remove(cursor);
        }
        refreshPendingAttachmentPanel();
        return true;
    }

    private boolean sendSinglePendingAttachment(PendingAttachmentItem item) {
        // An item with no upload result, or still uploading, cannot be sent; returning false stops
        // the sequential send at this item.
        if (item == null || item.uploadFileInfor == null || item.uploading) {
            return false;
        }
        try {
            String time = TimestampConverter.formatToLocal(new Date());
            if ("image".equalsIgnoreCase(item.attachmentType)) {
                String stanzaId = ChatImgAtt.sendImg(
                        this,
                        item.uploadFileInfor,
                        "queued",
                        item.previewBase64);
                MessageBubble bubble = new MessageBubble(
                        BelieveManager.getSessionManager().getStrUserBareJid(),
                        ContactsUtils.getMyContactItem().getName(),
                        item.uploadFileInfor.getFullUrlName(),
                        time,
                        true,
                        "image");
                bubble.setMsgId(stanzaId);
                if (item.previewImage != null) {
                    bubble.setImageContent(item.previewImage);
                    bubble.setImageResolved(false);
                }
                appendOutgoingBubble(bubble);
                return true;
            }

            if ("video".equalsIgnoreCase(item.attachmentType)) {
                // The video gets its own message id, made of user name plus a random UUID, which
                // is also stored on the bubble as its reply target.
                String videoMessageId = BelieveManager.getSessionManager().getUsername() + "_" + UUID.randomUUID();
                String stanzaId = ChatImgAtt.sendVideo(
                        this,
                        item.uploadFileInfor,
                        item.previewBase64,
                        videoMessageId);
                MessageBubble bubble = new MessageBubble(
                        BelieveManager.getSessionManager().getStrUserBareJid(),
                        ContactsUtils.getMyContactItem().getName(),
                        item.uploadFileInfor.getFullUrlName(),
                        time,
                        true,
                        "video");
                bubble.setMsgId(stanzaId);
                bubble.setReplyTargetMsgId(videoMessageId);
                if (item.previewImage != null) {
                    bubble.setImageContent(item.previewImage);
                    bubble.setImageResolved(true);
                }
                appendOutgoingBubble(bubble);
                return true;
            }

            String stanzaId = ChatImgAtt.sendDoc(this, item.uploadFileInfor, item.pdfWatermarkEnabled);
            MsgDocContent doc = new MsgDocContent();
            doc.setTitle(item.displayName);
            doc.setFileSize(item.displaySize);
            doc.setUuid(item.uploadFileInfor.getFullUrlName());
            // A watermarked PDF is marked as type "sdoc" with watermark 1; otherwise "doc" with 0.
            doc.setType(item.pdfWatermarkEnabled ? "sdoc" : "doc");
            doc.setWatermark(item.pdfWatermarkEnabled ? 1 : 0);

            MessageBubble bubble = new MessageBubble(
                    BelieveManager.getSessionManager().getStrUserBareJid(),
                    ContactsUtils.getMyContactItem().getName(),
                    item.uploadFileInfor.getFullUrlName(),
                    time,
                    doc,
                    true);
            bubble.setMsgId(stanzaId);
            appendOutgoingBubble(bubble);
            return true;
        } catch (Exception ex) {
            logger.error("sendSinglePendingAttachment failed roomId={} type={} file={}",
                    roomId, item.attachmentType, item.displayName, ex);
            Stage stage = inputArea != null && inputArea.getScene() != null
                    ? (Stage) inputArea.getScene().getWindow()
                    : null;
            if (stage != null) {
                PromptBox.showNotification(
                        stage,
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get(
                                "message.chatroom.attach.send.failed",
                                "Attachment send failed, please retry"),
                        true,
                        360,
                        90);
            }
            return false;
        }
    }

    private String resolveAttachmentWatermarkText(boolean enabled) {
        if (!enabled) {
            return null;
        }
        // The default watermark text is preferred; the session user name is the fallback, and null
        // is returned when both are blank.
        String watermarkText = StringUtils.trimToEmpty(FileAddWatermark.resolveDefaultWatermarkText());
        if (StringUtils.isNotBlank(watermarkText)) {
            return watermarkText;
        }
        return StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(BelieveManager.getSessionManager().getUsername()),
                null);
    }

    private String resolveDocumentPreviewWatermarkText() {
        String watermarkText = StringUtils.trimToEmpty(FileAddWatermark.resolveDefaultWatermarkText());
        if (StringUtils.isNotBlank(watermarkText)) {
            return watermarkText;
        }
        // Unlike the attachment watermark, the document preview always has a non-blank text,
        // falling back to a fixed label.
        return "BELIEVE";
    }

    private String i18nOrDefault(String key, String fallback, Object... args) {
        // The translation is used when not blank; otherwise the fallback is formatted with the
        // same arguments, or returned unformatted when there are none.
        String text = BelieveManager.getI18nUtil().get(key, args);
        if (StringUtils.isNotBlank(text)) {
            return text;
        }
        if (args == null || args.length == 0) {
            return fallback;
        }
        return MessageFormat.format(fallback, args);
    }

    /**
     * Sets up scrolling, width tracking and the cell factory. The listeners it adds are never
     * removed, so it should run only once per list.
     */
    private void setMessageList() {
        // *** 自定義滾動條 ***
        ScrollBarUtils.applyCustomScrollBar(messageList);

        // An event filter sees every scroll before the list's skin handles it. Inertia events come
        // from momentum, not from the user, so they do not arm top-of-list paging.
        messageList.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (!event.isInertia()) { // 只接受真實手動滾動，屏蔽初始化慣性
                historyTopPaginationArmed = true;
            }
        });

        // Both the list width and the root width can change the bubble width limits, so either
        // change triggers a layout refresh.
        messageList.widthProperty().addListener((obs, oldVal, newVal) -> requestMessageLayoutRefresh());
        rootPane.widthProperty().addListener((obs, oldVal, newVal) -> requestMessageLayoutRefresh());

        // *** 訊息監聽滾動位置 ***
        messageList.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            // The scroll bars exist only once a skin is installed, so they are looked up here and
            // not at setup time. A new skin adds a new listener to its own bar.
            if (newSkin != null) {
                for (Node node : messageList.lookupAll(".scroll-bar")) {
                    if (node instanceof ScrollBar sb && sb.getOrientation() == Orientation.VERTICAL) {
                        verticalScrollBar = sb;
                        sb.valueProperty().addListener((o, oldVal, newVal) -> {
                            // Updated on every scroll value change so the jump-to-latest control
                            // follows the position.
                            lastMessageVisible = isLastMessageVisible();
                            updateJumpToLatestVisibility();
                            // The small tolerance treats values within 0.0001 of the minimum as
                            // the top, which allows for floating-point rounding in the scroll
                            // value.
                            if (newVal.doubleValue() <= sb.getMin() + 0.0001) {
                                // Top-of-list checks are skipped until a non-inertia scroll has
                                // been seen.
                                if (!historyTopPaginationArmed) return;
                                if (!hasMoreMessages) {
                                    showNoMoreHistoryHint(); // 已到最上層，顯示提示
                                    return;
                                }

                                long now = System.currentTimeMillis();
                                // A new load needs both more than one second since the last one
                                // and beginHistoryPaginationLoad() returning true. The timestamp
                                // moves only when a load actually starts, so a refused attempt
                                // does not push the next one back.
                                if (now - lastTriggerTime > 1000 && beginHistoryPaginationLoad()) {
                                    lastTriggerTime = now;

                                    logger.info("觸頂");
                                    // The async loader is given this controller so it can add the
                                    // older messages back here.
                                    ChatBelieve.loadMoreHisMsgAsync(this);
                                }
                            }
                        });
                    }
                }
            }
        });

        // Cells are reused for different items as the list scrolls. Every node below is built once
        // per cell, and updateItem must fully reset any state that could belong to the previous
        // item.
        messageList.setCellFactory(listView -> new ListCell<>() {
            private HBox row = new HBox();
            private StackPane selectorSlot = new StackPane();
            private HBox messageRow = new HBox(8);
            private ImageView avatar = new ImageView();
            private VBox pendingIndicatorBox = new VBox();
            private ProgressIndicator pendingIndicator = new ProgressIndicator();
            private StackPane selectionIndicator = new StackPane();
            private Circle selectionCircle = new Circle(12);
            private SVGPath selectionMark = new SVGPath();
            private VBox bubbleContent = new VBox();
            private VBox bubbleBox = new VBox(3);
            private Label metaLabel = new Label();
            private Label unreadLabel = new Label();
            private boolean isFirstUpdate = true;

            {
                // A preferred width of 0 and an unbounded max let the cell take the viewport width
                // without pushing the list wider. Long content then wraps instead of making the
                // list scroll sideways.
                setPrefWidth(0);
                setMinWidth(0);
                setMaxWidth(Double.MAX_VALUE);

                row.setAlignment(Pos.TOP_LEFT);
                row.setSpacing(0);
                // The row is held 12 px narrower than the cell, so a 500 px cell gives a 488 px
                // row. Its max is bound to the same value so it cannot grow past that.
                row.prefWidthProperty().bind(widthProperty().subtract(12));
                row.maxWidthProperty().bind(row.prefWidthProperty());
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                selectorSlot.setAlignment(Pos.TOP_LEFT);
                // The selector column has a fixed width of 56, so bubbles keep the same horizontal
                // position whenever the column is shown.
                selectorSlot.setMinWidth(56);
                selectorSlot.setPrefWidth(56);
                selectorSlot.setMaxWidth(56);

                messageRow.setAlignment(Pos.TOP_LEFT);
                messageRow.setMinWidth(0);
                messageRow.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(messageRow, Priority.ALWAYS);

                avatar.setFitWidth(43);
                avatar.setFitHeight(43);
                avatar.setSmooth(true);
                avatar.setCursor(Cursor.HAND);
                // The clip gives the 43×43 avatar rounded corners with an arc of 14.
                Rectangle clip = new Rectangle(43, 43);
                clip.setArcWidth(14);
                clip.setArcHeight(14);
                avatar.setClip(clip);
                avatar.setOnMouseClicked(event -> {
                    if (event.getButton() != MouseButton.PRIMARY) {
                        return;
                    }
                    // The item is read at click time because the cell may hold a different message
                    // than when this handler was attached.
                    openProfileFromMessageAvatar(getItem());
                    event.consume();
                });

                pendingIndicatorBox.setAlignment(Pos.BOTTOM_CENTER);
                pendingIndicatorBox.setVisible(false);
                pendingIndicatorBox.setManaged(false);
                pendingIndicatorBox.setMinWidth(22);
                pendingIndicatorBox.setPrefWidth(22);
                pendingIndicatorBox.setMaxWidth(22);

                // A progress of -1 makes the indicator indeterminate (spinning). It stays hidden
                // and unmanaged until a pending own message is shown.
                pendingIndicator.setProgress(-1);
                pendingIndicator.setMinSize(18, 18);
                pendingIndicator.setPrefSize(18, 18);
                pendingIndicator.setMaxSize(18, 18);
                pendingIndicator.getStyleClass().add("pending-delivery-indicator");
                pendingIndicatorBox.getChildren().setAll(pendingIndicator);

                selectionIndicator.setFocusTraversable(false);
                selectionIndicator.getStyleClass().add("message-select-indicator");
                selectionIndicator.setMinSize(24, 24);
                selectionIndicator.setPrefSize(24, 24);
                selectionIndicator.setMaxSize(24, 24);
                // Hidden and unmanaged by default, so the indicator takes no space outside
                // multi-select mode.
                selectionIndicator.setVisible(false);
                selectionIndicator.setManaged(false);
                selectionIndicator.setCursor(Cursor.HAND);

                selectionCircle.setFill(Color.TRANSPARENT);
                selectionCircle.setStroke(Color.web("#aeb6c2"));
                selectionCircle.setStrokeWidth(2);

                selectionMark.setContent("M2 7.5 L5.2 10.7 L12.6 3.3 L14 4.7 L5.2 13.5 L0.6 8.9 Z");
                selectionMark.setFill(Color.WHITE);
                selectionMark.setVisible(false);

                selectionIndicator.getChildren().setAll(selectionCircle, selectionMark);
                selectionIndicator.setOnMouseClicked(event -> {
                    MessageBubble currentItem = getItem();
                    // Clicks are ignored outside multi-select mode or on an empty cell.
                    if (!multiSelectMode || currentItem == null) {
                        return;
                    }
                    if (!isSelectableMessage(currentItem)) {
                        // Consumed even when the message cannot be selected, so the click does not
                        // reach the list.
                        showMultiSelectUnsupportedNotice();
                        event.consume();
                        return;
                    }
                    toggleMessageSelection(currentItem);
                    // Redrawn right away, without waiting for the list to refresh the cell.
                    syncSelectionIndicator(currentItem);
                    event.consume();
                });
                selectorSlot.getChildren().setAll(selectionIndicator);

                bubbleContent.setSpacing(4);
                bubbleBox.setAlignment(Pos.TOP_LEFT);
                // 已讀/數量文字不放在泡泡內，由泡泡下方的已讀標籤顯示。
                unreadLabel.setManaged(false);
                unreadLabel.setVisible(false);
                unreadLabel.setWrapText(false);

                row.getChildren().setAll(selectorSlot, messageRow);
                metaLabel.setStyle("-fx-text-fill: gray;");

                setBackground(Background.EMPTY);
                setStyle("-fx-background-color: transparent;");
                setFocusTraversable(false);
            }

            // Draws the check circle for one item. Messages that cannot be selected get a faded,
            // empty circle with a default cursor. Selectable ones are filled and checked only
            // while selected, with colours chosen by darkMode.
            private void syncSelectionIndicator(MessageBubble item) {
                boolean selectable = isSelectableMessage(item);
                selectionIndicator.setOpacity(selectable ? 1.0 : 0.45);
                selectionIndicator.setCursor(selectable ? Cursor.HAND : Cursor.DEFAULT);

                if (!selectable) {
                    selectionCircle.setFill(Color.TRANSPARENT);
                    selectionCircle.setStroke(darkMode ? Color.web("#737b88") : Color.web("#c0c8d4"));
                    selectionMark.setVisible(false);
                    return;
                }

                boolean selected = isMessageSelected(item);
                if (selected) {
                    selectionCircle.setFill(darkMode ? Color.web("#5e72ff") : Color.web("#5064ff"));
                    selectionCircle.setStroke(darkMode ? Color.web("#5e72ff") : Color.web("#5064ff"));
                } else {
                    selectionCircle.setFill(Color.TRANSPARENT);
                    selectionCircle.setStroke(darkMode ? Color.web("#b8bfcb") : Color.web("#aeb6c2"));
                }
                selectionMark.setVisible(selected);
            }

            @Override
            protected void updateItem(MessageBubble item, boolean empty) {
                boolean isNotify = false;
                Node highlightTarget = null;

                // The base updateItem must run first so that getItem() and isEmpty() reflect the
                // new item before anything below uses them.
                super.updateItem(item, empty);

                // Recall is offered only for the user's own messages that have an id; for all
                // others the action is null. The server call runs on a new thread so the UI does
                // not block. The result is handled back on the FX thread, and only code 200
                // updates local state.
                Runnable onRecall = item != null
                        && item.isSelf()
                        && item.getMsgId() != null
                        ? () -> {
                    String msgId = item.getMsgId();

                    new Thread(() -> {
                        int resultCode = BelieveAPI.sendRecallMsg(msgId, roomId);// 傳給伺服器

                        Platform.runLater(() -> {
                            if (resultCode == 200) {
                                ChatBelieve.handleRecallMessage(msgId, roomId);
                            } else {
                                PromptBox.showNotification(
                                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                                        BelieveManager.getI18nUtil().get("message.chatroom.recall.fail"),
                                        true, 350, 80);
                            }
                        });
                    }).start();
                } : null;

                // An empty cell clears its graphic and selection state so a reused cell shows
                // nothing from its last item. isFirstUpdate is reset for the next item.
                if (empty || item == null) {
                    selectionIndicator.getStyleClass().remove("selected");
                    selectionIndicator.setVisible(false);
                    selectionIndicator.setManaged(false);
                    selectionMark.setVisible(false);

                    // 清除行內容
                    setGraphic(null);
                    isFirstUpdate = true;
                    return;
                }

                boolean centeredThemeNotice = isCenteredThemeNoticeMessage(item);
                boolean showPendingIndicator = item.isSelf() && item.isPendingDelivery();

                // Notify messages and centered theme notices show only the time. All other
                // messages show the sender and then the time.
                if (("notify".equalsIgnoreCase(item.getMessageType()) || centeredThemeNotice)) {
                    metaLabel.setText(item.getTimestamp());
                } else {
                    String sender = resolveMetaSenderLabel(item);
                    metaLabel.setText(sender + "  " + item.getTimestamp());
                }
                // Comparison is by message id. Highlighting is off when no id is set.
                boolean isHighlighted = highlightedMsgId != null && Objects.equals(item.getMsgId(), highlightedMsgId);
                boolean centerChannelCard = isCenteredChannelCardMessage(item);
                // Centered cards and centered notices never show a selector, even in multi-select
                // mode.
                boolean shouldShowSelector = multiSelectMode && !centerChannelCard && !centeredThemeNotice;
                selectionIndicator.setVisible(shouldShowSelector);
                selectionIndicator.setManaged(shouldShowSelector);
                syncSelectionIndicator(item);
                bubbleContent.getChildren().clear();
                // Widths come from the cell's current width, so this layout uses the width at the
                // time of this update. Centered cards and notices get the centered width limit.
                double rowMaxWidth = computeCellContentWidth(getWidth());
                double bubbleMaxWidth = centerChannelCard || centeredThemeNotice
                        ? computeCenteredChannelCardWidth(rowMaxWidth)
                        : computeMessageBubbleWidth(rowMaxWidth);
                row.setMinWidth(0);
                bubbleBox.setMinWidth(0);
                bubbleBox.setMaxWidth(bubbleMaxWidth);
                bubbleContent.setMinWidth(0);
                bubbleContent.setMaxWidth(bubbleMaxWidth);
                metaLabel.setMinWidth(0);
                metaLabel.setMaxWidth(bubbleMaxWidth);

                try {
                    // A null message type makes toLowerCase throw, and the catch below then shows
                    // the fallback bubble. A type with no case here leaves the bubble empty.
                    switch (item.getMessageType().toLowerCase()) {
                        case "text":
                            TextFlow textFlow = buildMessageContent(item.getContent());
                            textFlow.setMaxWidth(computeMessageBubbleWidth());
                            textFlow.setStyle("");
                            textFlow.getStyleClass().add("message-bubble");
                            if (item.isSelf()) {
                                textFlow.getStyleClass().add("message-bubble-self");
                            }
                            // Consuming the press stops the list from changing its selection when
                            // a bubble is clicked.
                            textFlow.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                            // Every case below calls attachMessageContextMenu with the same
                            // recall, forward, favorite and multi-select actions. Image and file
                            // menus also get a download item.
                            attachMessageContextMenu(item, textFlow, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));
                            bubbleContent.getChildren().add(textFlow);
                            highlightTarget = textFlow;
                            break;
                        case "reply":
                            VBox replyBubble = ReplyBubbleSupport.buildReplyBubble(
                                    item,
                                    computeMessageBubbleWidth(),
                                    darkMode,
                                    ChatRoomController.this::resolveQuotedSenderDisplay,
                                    (content, role) -> buildMessageContent(content),
                                    ChatRoomController.this::navigateToReplyTarget);
                            replyBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                            attachMessageContextMenu(item, replyBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));
                            bubbleContent.getChildren().add(replyBubble);
                            highlightTarget = replyBubble;
                            break;
                        case "mergeforward":
                            StackPane mergeBubble = MergeForwardMessageSupport.buildBubble(
                                    item,
                                    darkMode,
                                    computeMessageBubbleWidth(),
                                    () -> MergeForwardMessageSupport.openDetailWindow(
                                            messageList,
                                            rootPane != null && rootPane.getScene() != null ? rootPane.getScene().getWindow() : null,
                                            item,
                                            darkMode));
                            mergeBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                            attachMessageContextMenu(item, mergeBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));
                            bubbleContent.getChildren().add(mergeBubble);
                            highlightTarget = mergeBubble;
                            break;
                        case "gif":
                        case "image":
                            Node imageBubble = MediaMessageBubbleSupport.buildImageBubble(
                                    item,
                                    ChatRoomController.this::createImageView,
                                    (previewItem, image, imageSetter) -> openImagePreview(previewItem, image),
                                    logger);
                            attachMessageContextMenu(item, imageBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), false, new MenuItem[]{createDownloadMenuItem(item.getContent(), null)});
                            bubbleContent.getChildren().add(imageBubble);
                            highlightTarget = imageBubble;
                            break;
                        case "doc":
                        case "sdoc":
                            String docWatermarkText = resolveDocumentPreviewWatermarkText();
                            HBox fileBubble = MediaMessageBubbleSupport.buildDocBubble(
                                    item,
                                    darkMode,
                                    () -> AttachmentDownloadHelper.openFromMediaServer(
                                            item.getContent(),
                                            item.getFileTitle(),
                                            buildAttachmentDownloadReportContext(),
                                            rootPane != null && rootPane.getScene() != null ? rootPane.getScene().getWindow() : null,
                                            docWatermarkText));
                            attachMessageContextMenu(item, fileBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[]{createDownloadMenuItem(item.getContent(), item.getFileTitle(), item.getFileWatermark(), "sdoc".equalsIgnoreCase(item.getMessageType()))});
                            bubbleContent.getChildren().add(fileBubble);
                            highlightTarget = fileBubble;
                            break;
                        case "html":
                            // darkMode is read again from the session here, and the new value
                            // stays in the field for later cells as well.
                            darkMode = "dark".equals(BelieveManager.getSessionManager().getStyleMode());
                            Node htmlNode = buildStoredChannelHtmlNode(item, centerChannelCard);
                            // buildStoredChannelHtmlNode returns null when native rendering fails.
                            // The HTML is then stripped to plain text so the content is still
                            // shown.
                            if (htmlNode == null) {
                                // 原生 HTML 渲染失敗時降級為純文字顯示，避免訊息內容遺失。
                                logger.info("[CHANNEL_NATIVE_FALLBACK] msgId={} fallback=plain_text", item.getMsgId());
                                TextFlow fallbackFlow = buildMessageContent(ChatChannelUtils.stripHtmlToPlain(item.getContent()));
                                fallbackFlow.setMaxWidth(centerChannelCard ? computeCenteredChannelCardWidth() : computeMessageBubbleWidth());
                                htmlNode = fallbackFlow;
                            }
                            // 包上 StackPane 套用泡泡樣式；只吞掉直接按在外框上的滑鼠事件。
                            StackPane htmlBubble = new StackPane(htmlNode);
                            htmlBubble.getStyleClass().add("message-bubble");
                            if (item.isSelf()) {
                                htmlBubble.getStyleClass().add("message-bubble-self");
                            }
                            // Only presses aimed at the wrapper itself are consumed. Presses on
                            // inner nodes still reach them, so links and controls inside keep
                            // working.
                            htmlBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                                if (e.getTarget() == htmlBubble) {
                                    e.consume();
                                }
                            });
                            attachMessageContextMenu(item, htmlBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));
                            bubbleContent.getChildren().add(htmlBubble);
                            highlightTarget = htmlBubble;
                            break;
                        case "markdown":
                            // darkMode 模式(dark、light)
                            darkMode = "dark".equals(BelieveManager.getSessionManager().getStyleMode());
                            // Measured once for the initial render. The bindings below keep the
                            // width in step afterwards.
                            double markdownBubbleWidth = computeMarkdownBubbleWidth();
                            // 使用自訂 Markdown 渲染器處理 markdown，結果為 VBox
                            Node markdownContentNode;
                            VBox markdownNode = null;
                            try {
                                markdownNode = MarkdownRenderer.render(
                                        item.getContent(),
                                        darkMode,
                                        markdownBubbleWidth - 32
                                );
                                markdownContentNode = markdownNode;
                            } catch (NoClassDefFoundError | Exception ex) {
                                // 降級為純文字，避免缺少 Markdown 套件時整個訊息渲染失敗
                                logger.warn("markdown render fallback msgId={} reason={}", item.getMsgId(), ex.toString(), ex);
                                TextFlow fallbackFlow = buildMessageContent(item.getContent());
                                fallbackFlow.setMaxWidth(markdownBubbleWidth - 32);
                                markdownContentNode = fallbackFlow;
                            }

                            // 用 StackPane 包住 markdown 結果，並加上泡泡樣式類別
                            StackPane markdownBubble = new StackPane(markdownContentNode);
                            // 先設初始寬度，之後再綁定到可用寬度，隨列表寬度變化。
                            markdownBubble.setMaxWidth(markdownBubbleWidth);
                            // Recomputes the markdown width whenever the list or the root pane
                            // changes width, so bubbles that are already built reflow on resize.
                            DoubleBinding availableMarkdownWidth = new DoubleBinding() {
                                {
                                    super.bind(messageList.widthProperty(), rootPane.widthProperty());
                                }

                                @Override
                                protected double computeValue() {
                                    return computeMarkdownBubbleWidth();
                                }
                            };
                            DoubleBinding markdownContentWidth = new DoubleBinding() {
                                {
                                    super.bind(availableMarkdownWidth);
                                }

                                @Override
                                protected double computeValue() {
                                    // The content is 32 px narrower than the bubble but never
                                    // below 220. For example, 600 gives 568, and 200 gives 220.
                                    return Math.max(220, availableMarkdownWidth.get() - 32);
                                }
                            };
                            markdownBubble.maxWidthProperty().bind(availableMarkdownWidth);
                            // markdownNode is null only when rendering failed, and then the
                            // fallback text flow gets the width binding.
                            if (markdownNode != null) {
                                markdownNode.maxWidthProperty().bind(markdownContentWidth);
                                markdownNode.prefWidthProperty().bind(markdownContentWidth);
                            } else if (markdownContentNode instanceof TextFlow fallbackFlow) {
                                fallbackFlow.maxWidthProperty().bind(markdownContentWidth);
                            }

                            markdownBubble.getStyleClass().add("message-bubble");
                            if (item.isSelf()) {
                                markdownBubble.getStyleClass().add("message-bubble-self");
                            }
                            markdownBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                                if (event.getTarget() == markdownBubble) {
                                    event.consume();
                                }
                            });
                            attachMessageContextMenu(item, markdownBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));

                            bubbleContent.getChildren().add(markdownBubble);
                            highlightTarget = markdownBubble;
                            break;
                        case "notice":
                            // Only a centered theme notice counts as an event line. It is then
                            // centered, shows no read state and gets no highlight.
                            if (centeredThemeNotice) {
                                isNotify = true;
                            }
                            double noticeBubbleWidth = centeredThemeNotice
                                    ? computeCenteredChannelCardWidth()
                                    : computeMessageBubbleWidth();
                            StackPane noticeBubble = MediaMessageBubbleSupport.buildNoticeBubble(item, darkMode, noticeBubbleWidth);
                            attachMessageContextMenu(item, noticeBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));
                            bubbleContent.getChildren().add(noticeBubble);
                            highlightTarget = noticeBubble;
                            break;
                        case "advertisement":
                            StackPane advertisementBubble = MediaMessageBubbleSupport.buildNoticeBubble(item, darkMode, computeMessageBubbleWidth());
                            attachMessageContextMenu(item, advertisementBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(advertisementBubble);
                            highlightTarget = advertisementBubble;
                            break;
                        case "voicecall":
                            // 語音通話紀錄：圖標在氣泡內左側，文字在右側
                            String callStatus = item.getFileTitle() != null ? item.getFileTitle() : "missed";
                            String duration = item.getFileSize() != null ? item.getFileSize() : "";
                            boolean isCompleted = "completed".equals(callStatus);
                            boolean isMissed = "missed".equals(callStatus);

                            // 判斷主題模式
                            boolean isDarkMode = "dark".equals(BelieveManager.getSessionManager().getStyleMode());

                            // 圖標容器（內嵌在氣泡左側，依通話狀態著色）
                            Circle iconCircle = new Circle(20);
                            iconCircle.setFill(isCompleted ? Color.web("#4A5CB8") : Color.web("#D94C4C"));

                            // Throws if the icon resource is missing, and the catch below then
                            // shows the fallback bubble.
                            ImageView phoneIconImg = new ImageView(new Image(
                                    Objects.requireNonNull(getClass().getResourceAsStream("/images/sip/PhoneCall_white.png")),
                                    18, 18, true, true));
                            if (!isCompleted) {
                                // Turning the handset icon 135 degrees marks calls that did not
                                // complete.
                                phoneIconImg.setRotate(135);
                            }
                            StackPane callIconPane = new StackPane(iconCircle, phoneIconImg);
                            callIconPane.setPrefSize(44, 44);

                            // 文字內容（右側）
                            String titleText;
                            if (isCompleted) {
                                titleText = BelieveManager.getI18nUtil().get("sip.call.voice");
                            } else if (isMissed) {
                                titleText = BelieveManager.getI18nUtil().get("sip.call.missed");
                            } else {
                                titleText = BelieveManager.getI18nUtil().get("sip.call.cancelled");
                            }
                            String bubbleBackground = isCompleted ? "#5762C4" : (isDarkMode ? "#2A2A2A" : "#FFFFFF");
                            String bubbleBorder = isCompleted ? "transparent" : (isDarkMode ? "transparent" : "#E6EAF2");
                            String titleColor = isCompleted ? "#FFFFFF" : (isDarkMode ? "#FFFFFF" : "#1F2937");
                            String subtitleColor = isCompleted ? "rgba(255,255,255,0.75)" : (isDarkMode ? "rgba(255,255,255,0.75)" : "#7B8496");

                            Label callTitle = new Label(titleText);
                            callTitle.setStyle("-fx-text-fill: " + titleColor + "; -fx-font-size: 14px; -fx-font-weight: bold;");

                            // The duration is shown only for completed calls that have one. All
                            // others show the redial text.
                            String subtitleText = (isCompleted && !duration.isEmpty())
                                    ? duration
                                    : BelieveManager.getI18nUtil().get("sip.call.redial");
                            Label callSubtitle = new Label(subtitleText);
                            callSubtitle.setStyle("-fx-text-fill: " + subtitleColor + "; -fx-font-size: 11px;");

                            VBox callTextBox = new VBox(3, callTitle, callSubtitle);
                            callTextBox.setAlignment(Pos.CENTER_LEFT);

                            // 整個氣泡（圖標內嵌左側）- 扁平設計
                            HBox callBubble = new HBox(12, callIconPane, callTextBox);
                            callBubble.setAlignment(Pos.CENTER_LEFT);
                            callBubble.setPadding(new javafx.geometry.Insets(10, 16, 10, 10));
                            callBubble.setMinWidth(210);
                            callBubble.setStyle("-fx-background-color: " + bubbleBackground + "; -fx-background-radius: 12; -fx-border-color: " + bubbleBorder + "; -fx-border-radius: 12; -fx-border-width: 1;");

                            // 左鍵點擊：撥出語音通話
                            callBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                                // Every press except a right click is consumed. Right clicks pass
                                // through so that context menus still work.
                                if (e.getButton() != MouseButton.SECONDARY) {
                                    e.consume();
                                }
                            });
                            callBubble.setCursor(Cursor.HAND);
                            callBubble.setOnMouseClicked(e -> {
                                if (e.getButton() == MouseButton.PRIMARY) {
                                    // The callee is the first non-blank of the content, the sender
                                    // jid and the room id. The display name falls back from the
                                    // sender to the room title and then to that jid.
                                    String targetJid = StringUtils.firstNonBlank(item.getContent(), item.getJid(), roomId);
                                    String displayName = StringUtils.firstNonBlank(item.getSender(), title, targetJid);
                                    VoiceCallActionSupport.triggerVoiceCall(targetJid, displayName);
                                }
                            });

                            bubbleContent.getChildren().add(callBubble);
                            // No highlight target is set for call records, so the highlight step
                            // below gets null for them.
                            break;
                        case "notify":
                            isNotify = true;
                            // Notify entries get no context menu and are centered below, like
                            // other event lines.
                            StackPane notifyContainer = MediaMessageBubbleSupport.buildNotifyBubble(item, computeMessageBubbleWidth());

                            bubbleContent.getChildren().add(notifyContainer);
                            highlightTarget = notifyContainer;
                            break;
                        case "video":
                            // The video preview is always built at 400×300.
                            StackPane videoBubble = MediaMessageBubbleSupport.buildVideoBubble(item, VIDEO_PREVIEW_WIDTH, VIDEO_PREVIEW_HEIGHT, ChatRoomController.this::createImageView);
                            attachMessageContextMenu(item, videoBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(videoBubble);
                            highlightTarget = videoBubble;
                            break;
                        case "unknown":
                            VBox unknownBubble = MiscBubbleSupport.buildUnknownBubble(item, darkMode, computeMessageBubbleWidth());
                            unknownBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                            attachMessageContextMenu(item, unknownBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(unknownBubble);
                            highlightTarget = unknownBubble;
                            break;
                        case "sharelocation":
                            VBox shareLocationBubble = MiscBubbleSupport.buildShareLocationBubble(
                                    item,
                                    darkMode,
                                    computeMessageBubbleWidth(),
                                    ChatRoomController.this::showShareLocationMobileOnlyHint);
                            bubbleContent.getChildren().add(shareLocationBubble);
                            highlightTarget = shareLocationBubble;
                            break;
                        case "map":
                            VBox mapBubble = MapMessageSupport.buildMapBubble(item, darkMode, computeMessageBubbleWidth(), roomId, logger);
                            mapBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                            attachMessageContextMenu(item, mapBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(mapBubble);
                            highlightTarget = mapBubble;
                            break;
                        case "vcard":
                            VBox vcardBubble = MiscBubbleSupport.buildVcardBubble(
                                    item,
                                    darkMode,
                                    () -> openVcardProfile(item.getFileSize()),
                                    () -> BelieveManager.getSessionManager().getDefaultAvatarImage());
                            // 吞掉 VCard 氣泡內的左鍵按下事件
                            vcardBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                                // Only left presses are consumed, so right clicks can still open
                                // the context menu.
                                if (e.getButton() == MouseButton.PRIMARY) {
                                    e.consume();
                                }
                            });
                            attachMessageContextMenu(item, vcardBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(vcardBubble);
                            highlightTarget = vcardBubble;
                            break;
                        case "audio":
                            HBox audioBubble = buildAudioBubble(item.getContent(), item.getFileSize(), item.isSelf());
                            audioBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                                if (e.getButton() == MouseButton.PRIMARY) {
                                    e.consume();
                                }
                            });
                            attachMessageContextMenu(item, audioBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(audioBubble);
                            highlightTarget = audioBubble;
                            break;
                    }
                } catch (Exception ex) {
                    logger.error("[CHAT_BUBBLE_RENDER] failed msgId={} type={} roomId={}",
                            item.getMsgId(),
                            item.getMessageType(),
                            roomId,
                            ex);
                    VBox fallbackBubble = MiscBubbleSupport.buildUnknownBubble(item, darkMode, computeMessageBubbleWidth());
                    fallbackBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                    attachMessageContextMenu(item, fallbackBubble, onRecall, null, null, null, true);
                    bubbleContent.getChildren().add(fallbackBubble);
                    highlightTarget = fallbackBubble;
                }

                // Event lines are never highlighted. A null target reaches this call when the case
                // set none, as with call records.
                if (!isNotify) {
                    applyTargetHighlightVisual(highlightTarget, isHighlighted, item.isSelf());
                }

                // The bubble box is rebuilt for every item, so the read label is added again only
                // when it applies.
                bubbleBox.getChildren().clear();
                bubbleBox.setFillWidth(false);
                bubbleBox.getChildren().addAll(metaLabel, bubbleContent);

                // 只在自己發出的訊息下方顯示已讀狀態（公開頻道除外）。
                boolean shouldShowUnreadState = !isNotify
                        && !centerChannelCard
                        && item.isSelf()
                        && StringUtils.isNotBlank(roomId)
                        && !roomId.startsWith("public_")
                        && StringUtils.isNotBlank(item.getMsgId());
                if (shouldShowUnreadState) {
                    String effectiveUnreadKey = resolveUnreadMessageKey(item);
                    // The label's id and text are reset before UnreadSet.setUR takes the label,
                    // because the cell and its label are reused for other messages.
                    unreadLabel.setId(item.getMsgId());
                    unreadLabel.setManaged(true);
                    unreadLabel.setVisible(true);
                    unreadLabel.setText(""); // 初始為空，由 UnreadSet 更新
                    unreadLabel.setOnMouseClicked(null);
                    UnreadSet.setUR(roomId, item.getMsgId(), effectiveUnreadKey, unreadLabel);
                    // The check keeps the label from being added twice.
                    if (!bubbleBox.getChildren().contains(unreadLabel)) {
                        bubbleBox.getChildren().add(unreadLabel);
                    }
                } else {
                    unreadLabel.setManaged(false);
                    unreadLabel.setVisible(false);
                    unreadLabel.setText("");
                    unreadLabel.setOnMouseClicked(null);
                }

                // 事件訊息與中央卡片置中顯示；其餘訊息依發送者左右排列並顯示頭像
                if (isNotify) {
                    selectorSlot.setVisible(false);
                    selectorSlot.setManaged(false);
                    pendingIndicatorBox.setVisible(false);
                    pendingIndicatorBox.setManaged(false);
                    bubbleBox.setAlignment(Pos.TOP_CENTER);
                    messageRow.setAlignment(Pos.TOP_CENTER);
                    messageRow.setPadding(new Insets(2, 6, 2, 6));
                    messageRow.getChildren().setAll(bubbleBox);
                } else if (centerChannelCard) {
                    // 中央卡片保持無頭像 — 只將 bubbleBox 單獨置中
                    selectorSlot.setVisible(false);
                    selectorSlot.setManaged(false);
                    pendingIndicatorBox.setVisible(false);
                    pendingIndicatorBox.setManaged(false);
                    bubbleBox.setAlignment(Pos.TOP_CENTER);
                    messageRow.setAlignment(Pos.TOP_CENTER);
                    messageRow.setPadding(new Insets(2, 6, 2, 6));
                    messageRow.getChildren().setAll(bubbleBox);
                } else {
                    // The selector slot is padded slightly more at the top for own messages, 10
                    // against 9, to line up with the bubble.
                    selectorSlot.setPadding(new Insets(item.isSelf() ? 10 : 9, 0, 0, 10));
                    selectorSlot.setVisible(shouldShowSelector);
                    selectorSlot.setManaged(shouldShowSelector);
                    // Avatars are read from the cache without blocking, and the default avatar is
                    // used on a miss. A later refresh of the cell can show the real image.
                    Image avatarImg = BelieveManager.getSessionManager().getCacheImageIconNonBlocking(item.getJid());
                    avatar.setImage(avatarImg != null ? avatarImg : BelieveManager.getSessionManager().getDefaultAvatarImage());
                    if (item.isSelf()) {
                        pendingIndicatorBox.setVisible(showPendingIndicator);
                        pendingIndicatorBox.setManaged(showPendingIndicator);
                        // The spinner sits 18 px above the bottom when a read label is shown and 8
                        // px when not, so it stays level with the bubble.
                        pendingIndicatorBox.setPadding(new Insets(0, 4, shouldShowUnreadState ? 18 : 8, 0));
                        bubbleBox.setAlignment(Pos.TOP_RIGHT);
                        messageRow.setAlignment(Pos.TOP_RIGHT);
                        messageRow.setPadding(new Insets(2, 6, 2, 6));
                        if (showPendingIndicator) {
                            // For own messages the order is spinner, bubble, avatar, with the
                            // avatar on the right. Other senders get the avatar on the left.
                            messageRow.getChildren().setAll(pendingIndicatorBox, bubbleBox, avatar);
                        } else {
                            messageRow.getChildren().setAll(bubbleBox, avatar);
                        }
                    } else {
                        pendingIndicatorBox.setVisible(false);
                        pendingIndicatorBox.setManaged(false);
                        bubbleBox.setAlignment(Pos.TOP_LEFT);
                        messageRow.setAlignment(Pos.TOP_LEFT);
                        messageRow.setPadding(new Insets(2, 6, 2, 4));
                        messageRow.getChildren().setAll(avatar, bubbleBox);
                    }
                    // Called again after the layout is chosen, so the indicator matches the
                    // current selection.
                    syncSelectionIndicator(item);
                }

                setGraphic(row);

                if (isFirstUpdate) {
                    isFirstUpdate = false;
                }
            }
        });
    }
    /**
     * Marked volatile so the re-entry guard's writes are seen across threads.
     */
    private volatile boolean isProcessingMultiSelect = false; // 多選專用防抖標誌

    /**
     * Debounced entry point. It skips work when the fingerprint equals the last one applied or the
     * one already waiting, so repeated size events inside the 80 ms window restart the pause only
     * once per distinct layout.
     */
    private void requestMessageLayoutRefresh() {
        if (messageList == null) {
            return;
        }
        int currentFingerprint = computeMessageLayoutFingerprint();
        if (currentFingerprint == Integer.MIN_VALUE) {
            return;
        }
        if (currentFingerprint == lastMessageLayoutFingerprint || currentFingerprint == pendingMessageLayoutFingerprint) {
            return;
        }
        pendingMessageLayoutFingerprint = currentFingerprint;
        // playFromStart restarts the 80 ms timer, so a burst of changes flushes once, 80 ms after
        // the last distinct one.
        messageLayoutRefreshPause.playFromStart();
    }

    private PauseTransition createMessageLayoutRefreshPause() {
        PauseTransition pause = new PauseTransition(MESSAGE_LAYOUT_REFRESH_DEBOUNCE);
        pause.setOnFinished(event -> flushMessageLayoutRefresh());
        return pause;
    }

    /**
     * Runs when the pause finishes. The pending flag ensures at most one runLater is queued; later
     * flushes return early until that runnable clears the flag.
     */
    private void flushMessageLayoutRefresh() {
        if (messageList == null || pendingMessageLayoutFingerprint == Integer.MIN_VALUE) {
            return;
        }
        if (messageLayoutRefreshPending) {
            return;
        }
        messageLayoutRefreshPending = true;
        // Captured before the deferred refresh, because refresh() can move the scroll position and
        // the check would then read the changed state.
        boolean wasAtBottom = shouldPreserveBottomAfterLayoutChange();
        Platform.runLater(() -> {
            messageLayoutRefreshPending = false;
            // A list detached from its scene drops the pending fingerprint, so the next request
            // starts fresh rather than matching a stale pending value.
            if (messageList == null || messageList.getScene() == null) {
                pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
                return;
            }
            int currentFingerprint = computeMessageLayoutFingerprint();
            // Re-measured inside runLater because widths may have changed since the pause fired.
            // If layout returned to the last applied state, no refresh is needed.
            if (currentFingerprint == Integer.MIN_VALUE || currentFingerprint == lastMessageLayoutFingerprint) {
                pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
                return;
            }
            // Recorded before refresh() so that any size event raised during the refresh sees this
            // fingerprint as already applied.
            lastMessageLayoutFingerprint = currentFingerprint;
            pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
            messageList.refresh();
            preserveBottomAfterLayoutChange(wasAtBottom);
        });
    }

    /**
     * Returns Integer.MIN_VALUE as a "cannot measure" sentinel only when both messageList and
     * rootPane are null. Callers use the same value to mean "nothing pending", so a real hash that
     * happens to equal Integer.MIN_VALUE is treated as unmeasurable and skipped.
     */
    private int computeMessageLayoutFingerprint() {
        if (messageList == null && rootPane == null) {
            return Integer.MIN_VALUE;
        }
        int availableCellWidth = (int) Math.round(computeAvailableCellWidth());
        int bubbleWidth = (int) Math.round(computeMessageBubbleWidth(availableCellWidth));
        int markdownWidth = (int) Math.round(computeMarkdownBubbleWidth());
        int centeredCardWidth = (int) Math.round(computeCenteredChannelCardWidth(availableCellWidth));
        // The fingerprint folds every width that affects bubble layout, plus the channel flag,
        // into one hash. A resize that changes none of the rounded widths produces the same hash
        // and triggers no refresh.
        return Objects.hash(availableCellWidth, bubbleWidth, markdownWidth, centeredCardWidth, isChannelRoom());
    }

    // ===== 訊息右鍵功能（TextFlowUtils.enableCopy）使用的回呼 =====

    // 文件類：右鍵「下載」
    private MenuItem createDownloadMenuItem(String fileUrl, String preferredName) {
        return createDownloadMenuItem(fileUrl, preferredName, 0);
    }

    private MenuItem createDownloadMenuItem(String fileUrl, String preferredName, int fileWatermark) {
        return createDownloadMenuItem(fileUrl, preferredName, fileWatermark, false);
    }

    private MenuItem createDownloadMenuItem(String fileUrl, String preferredName, int fileWatermark, boolean forceWatermark) {
        MenuItem downloadItem =
                new MenuItem(BelieveManager.getI18nUtil().get("download.action"),
                        SVGIconUtils.createDownloadIcon());
        // Watermarking applies when forced or when the message flag equals exactly 1. The text is
        // resolved at click time, not when the menu is built.
        boolean shouldWatermark = forceWatermark || fileWatermark == 1;
        downloadItem.setOnAction(event -> {
            String resolvedWatermarkText = resolveAttachmentWatermarkText(shouldWatermark);
            AttachmentDownloadHelper.downloadToDefaultDirectory(
                    fileUrl, preferredName, buildAttachmentDownloadReportContext(),
                    messageList != null && messageList.getScene() != null ? messageList.getScene().getWindow() : null,
                    resolvedWatermarkText);
        });
        return downloadItem;
    }

    // 記錄回覆目標並顯示回覆預覽列
    private void beginReply(MessageBubble item) {
        // Notify messages cannot be replied to. The call returns without changing any existing
        // reply target.
        if (item == null || "notify".equalsIgnoreCase(item.getMessageType())) {
            return;
        }
        pendingReplyTarget = item;
        if (replyPreviewTitle != null) {
            replyPreviewTitle.setText(BelieveManager.getI18nUtil().get("reply.preview.title") + " " + safeReplySender(item));
        }
        if (replyPreviewContent != null) {
            replyPreviewContent.setText(ReplyPreviewSupport.buildReplySummary(item));
        }
        if (replyCancelButton != null) {
            String cancelTooltipText = BelieveManager.getI18nUtil().get("reply.cancel.tooltip");
            replyCancelButton.setAccessibleText(cancelTooltipText);
            Tooltip.install(replyCancelButton, new Tooltip(cancelTooltipText));
        }
        if (replyPreviewBar != null) {
            replyPreviewBar.setVisible(true);
            replyPreviewBar.setManaged(true);
        }
        // Focus is requested later so it lands after the preview bar's layout change.
        Platform.runLater(() -> inputArea.requestFocus());
    }

    @FXML
    private void handleCancelReply() {
        clearPendingReply();
    }

    private void clearPendingReply() {
        pendingReplyTarget = null;
        if (replyPreviewBar != null) {
            replyPreviewBar.setVisible(false);
            replyPreviewBar.setManaged(false);
        }
        if (replyPreviewTitle != null) {
            replyPreviewTitle.setText(BelieveManager.getI18nUtil().get("reply.preview.title"));
        }
        if (replyPreviewContent != null) {
            replyPreviewContent.setText("");
        }
    }

    private void handleMultiSelectEscape(KeyEvent event) {
        if (event.getCode() == KeyCode.ESCAPE && multiSelectMode) {
            exitMultiSelectMode();
            event.consume();
        }
    }

    // ===== 多選功能 =====
    // 通知與語音訊息不可進入多選。

    private boolean isSelectableMessage(MessageBubble item) {
        if (item == null) {
            return false;
        }
        String messageType = StringUtils.defaultString(item.getMessageType()).trim();
        return !"notify".equalsIgnoreCase(messageType)
                && !"audio".equalsIgnoreCase(messageType);
    }

    private void showMultiSelectUnsupportedNotice() {
        long now = System.currentTimeMillis();
        // Throttles the notice to at most one per 900 ms. For example, clicks at 1000 and 1500
        // show one notice, and a click at 1900 shows a second.
        if (now - lastUnsupportedMultiSelectNoticeAt < 900) {
            return;
        }
        lastUnsupportedMultiSelectNoticeAt = now;
        PromptBox.showNotification(
                localized("message.multiSelectItem", "多選"),
                "該訊息格式不支援多選",
                true,
                360,
                90
        );
    }

    /**
     * Selection key is the trimmed msgId. A bubble without one gets "temp-" plus its identity
     * hash. That key changes once a msgId arrives, so such a bubble then reads as unselected, and
     * two different bubbles can share a temp key if their identity hashes collide.
     */
    private String resolveSelectionKey(MessageBubble item) {
        if (item == null) {
            return null;
        }
        String id = item.getMsgId();
        if (StringUtils.isBlank(id)) {
            // 若訊息尚未取得 msgId，以物件 identity hash 產生臨時 key。
            return "temp-" + System.identityHashCode(item);
        }
        return id.trim();
    }

    private boolean isMessageSelected(MessageBubble item) {
        String selectionKey = resolveSelectionKey(item);
        return selectionKey != null && selectedMsgIds.contains(selectionKey);
    }

    private void enterMultiSelectMode(MessageBubble seedItem) {
        if (!multiSelectMode) {
            multiSelectMode = true;
            // Entering the mode clears any pending reply, so a reply target and a selection never
            // coexist.
            clearPendingReply();
        }
        if (seedItem != null) {
            String selectionKey = resolveSelectionKey(seedItem);
            if (selectionKey != null) {
                selectedMsgIds.add(selectionKey);
                // 計算目前有多少訊息具有相同的 msgId
                long duplicateCount = messages.stream()
                        .filter(msg -> selectionKey.equals(resolveSelectionKey(msg)))
                        .count();
                if (duplicateCount > 1) {
                    logger.warn("[multi-select] WARNING: Found {} messages with same msgId '{}'", duplicateCount, selectionKey);
                }
            }
        }
        refreshMultiSelectUi();
    }

    private void exitMultiSelectMode() {
        multiSelectMode = false;
        selectedMsgIds.clear();
        // 確保對應的轉發模式工具列也一併隱藏
        setForwardModeBarVisible(false);
        refreshMultiSelectUi();
    }

    /**
     * 非多選模式即進入；已在多選模式則立即退出（無需按 Esc）。
     */
    private void handleMultiSelectAction(MessageBubble item) {
        // 防抖：避免重複觸發
        if (isProcessingMultiSelect) {
            logger.warn("[multi-select] duplicate trigger detected, ignoring");
            return;
        }

        // The flag is reset in finally so an exception thrown while entering or exiting cannot
        // leave multi-select permanently blocked.
        try {
            isProcessingMultiSelect = true;

            // A second multi-select request while already in the mode exits it, whatever item it
            // came from.
            if (multiSelectMode) {
                logger.info("[multi-select] exiting multi-select mode");
                exitMultiSelectMode();
            } else if (item != null && isSelectableMessage(item)) {
                String msgId = item.getMsgId();
                String content = item.getContent();
                logger.info("[multi-select] entering multi-select mode - msgId: '{}', content preview: '{}'",
                    msgId, content != null && content.length() > 50 ? content.substring(0, 50) + "..." : content);

                // 再次確認 msgId 是否在 selectedMsgIds 中（這應該不會發生）
                if (selectedMsgIds.contains(msgId)) {
                    logger.warn("[multi-select] msgId '{}' already selected", msgId);
                }

                enterMultiSelectMode(item);
                logger.info("[multi-select] current selection state - total selected: {}, selected ids: {}",
                    selectedMsgIds.size(), selectedMsgIds);
            }
        } finally {
            isProcessingMultiSelect = false;
        }
    }

    /**
     * 切換訊息的選取狀態；返回是否已勾選。
     */
    private boolean toggleMessageSelection(MessageBubble item) {
        String selectionKey = resolveSelectionKey(item);
        if (selectionKey == null) {
            return false;
        }

        if (selectedMsgIds.contains(selectionKey)) {
            selectedMsgIds.remove(selectionKey);
            refreshMultiSelectUi();
            return false;
        } else {
            selectedMsgIds.add(selectionKey);
            refreshMultiSelectUi();
            return true;
        }
    }

    // 只有進入多選模式後才顯示操作列；
    // setVisible + setManaged 一起 toggle，隱藏時才會從 layout 拿掉、不佔版面。
    private void refreshMultiSelectUi() {
        // 確保在 JavaFX Application Thread 執行 UI 更新
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::refreshMultiSelectUi);
            return;
        }

        boolean hasSelection = !selectedMsgIds.isEmpty();
        // Exactly one of the two bars shows while in multi-select. Which one depends on whether
        // the forward bar is currently managed.
        boolean showMultiSelectBar = multiSelectMode && !isForwardModeBarVisible();
        boolean showForwardModeBar = multiSelectMode && isForwardModeBarVisible();

        if (multiSelectActionBar != null) {
            multiSelectActionBar.setVisible(showMultiSelectBar);
            multiSelectActionBar.setManaged(showMultiSelectBar);
        }
        if (forwardModeActionBar != null) {
            forwardModeActionBar.setVisible(showForwardModeBar);
            forwardModeActionBar.setManaged(showForwardModeBar);
        }

        if (multiSelectForwardButton != null) {
            // Action buttons are disabled while nothing is selected, so the handlers below
            // normally see a non-empty list. The handlers still check for empty lists.
            multiSelectForwardButton.setDisable(!hasSelection);
        }
        if (forwardModeIndividualButton != null) {
            forwardModeIndividualButton.setDisable(!hasSelection);
        }
        if (forwardModeMergeButton != null) {
            forwardModeMergeButton.setDisable(!hasSelection);
        }
        if (multiSelectDeleteButton != null) {
            multiSelectDeleteButton.setDisable(!hasSelection);
        }

        if (messageList != null) {
            // Forces cells to redraw their check state, since selection lives in selectedMsgIds
            // and not in the bubbles themselves.
            messageList.refresh();
        }
    }

    /**
     * Order comes from the messages list, not from the LinkedHashSet's insertion order, so
     * forwarding keeps chat order regardless of click order.
     */
    private List<MessageBubble> getSelectedMessagesInDisplayOrder() {
        List<MessageBubble> selectedMessages = new ArrayList<>();

        // 強制按照在 messages 中的實際順序選取訊息
        for (MessageBubble bubble : messages) {
            if (isMessageSelected(bubble)) {
                selectedMessages.add(bubble);
                logger.debug("[multi-select] selected message - msgId: '{}', content: '{}'",
                    bubble.getMsgId(), bubble.getContent() != null && bubble.getContent().length() > 50 ? bubble.getContent().substring(0, 50) + "..." : bubble.getContent());
            }
        }

        logger.info("[multi-select] total selected messages: {}", selectedMessages.size());
        return selectedMessages;
    }

    @FXML
    private void handleMultiSelectForward() {
        List<MessageBubble> selectedMessages = getSelectedMessagesInDisplayOrder();
        int count = selectedMessages.size();
        logger.info("[multi-select] forward clicked count={} roomId={}", count, roomId);
        if (selectedMessages.isEmpty()) {
            return;
        }

        setForwardModeBarVisible(true);
    }

    private void performMultiSelectForward(List<MessageBubble> selectedMessages) {
        if (isProcessingMultiSelect) {
            logger.warn("[multi-select-forward] already processing, ignoring");
            return;
        }

        int count = selectedMessages == null ? 0 : selectedMessages.size();
        if (count == 0) {
            return;
        }

        isProcessingMultiSelect = true;
        try {
            // The progress dialog is hidden on both the success and error paths.
            // exitMultiSelectMode runs only on success, so a failed forward keeps the selection.
            showProgressDialogImmediately(BelieveManager.getI18nUtil().get("message.forwardItem"), count);
            MessageForwardSupport.showForwardDialog(this, selectedMessages);
            hideProgressDialog();
            exitMultiSelectMode();
        } catch (Exception ex) {
            logger.error("[multi-select] forward error count={} roomId={}", count, roomId, ex);
            hideProgressDialog();
            PromptBox.showNotification(
                    localized("message.forwardItem", "轉傳"),
                    localized("message.forward.all.fail", "轉傳失敗"),
                    false,
                    300, 90);
            return;
        } finally {
            isProcessingMultiSelect = false;
        }
    }

    private boolean isForwardModeBarVisible() {
        // Visibility is judged by isManaged, which setForwardModeBarVisible always keeps in step
        // with isVisible.
        return forwardModeActionBar != null && forwardModeActionBar.isManaged();
    }

    private void setForwardModeBarVisible(boolean visible) {
        if (forwardModeActionBar != null) {
            forwardModeActionBar.setVisible(visible);
            forwardModeActionBar.setManaged(visible);
        }
        refreshMultiSelectUi();
    }

    private void attachMessageContextMenu(MessageBubble item, Node node,
                                          Runnable onRecall, Runnable onForward, Runnable onFavorite, Runnable onMultiSelect) {
        attachMessageContextMenu(item, node, onRecall, onForward, onFavorite, onMultiSelect, false);
    }

    private void attachMessageContextMenu(MessageBubble item, Node node,
                                          Runnable onRecall, Runnable onForward, Runnable onFavorite, Runnable onMultiSelect,
                                          boolean disableCopy, MenuItem... extraItems) {
        // 語音訊息禁止複製、轉發與多選；廣告訊息禁止複製。
        boolean isAudioMessage = isAudioMessageBubble(item);
        // Audio bubbles lose copy, forward and multi-select. Advertisement bubbles lose only copy.
        boolean disableCopyFinal = disableCopy || isAdvertisementMessageBubble(item) || isAudioMessage;
        Runnable onForwardFinal = isAudioMessage ? null : onForward;
        Runnable onMultiSelectFinal = isAudioMessage ? null : onMultiSelect;

        // Channel rooms get a reduced menu and return early. Only text messages get copy and
        // forward there; everything else gets delete only, and reply, recall, favorite and
        // multi-select are never offered.
        if (isChannelRoom()) {
            if (item != null && "text".equalsIgnoreCase(item.getMessageType())) {
                TextFlowUtils.enableCopyForwardDeleteOnly(
                        node,
                        () -> deleteMessageLocally(item),
                        onForwardFinal,
                        disableCopyFinal);
            } else {
                TextFlowUtils.enableDeleteOnly(node, () -> deleteMessageLocally(item));
            }
            return;
        }
        // Dereferences item, so outside channel rooms the item must be non-null.
        TextFlowUtils.enableCopy(
                item.isSelf(),
                node,
                () -> deleteMessageLocally(item),
                () -> beginReply(item),
                onRecall,
                onForwardFinal,
                onFavorite,
                onMultiSelectFinal,
                disableCopyFinal,
                extraItems);
    }

    private boolean isAdvertisementMessageBubble(MessageBubble item) {
        if (item == null) {
            return false;
        }
        String messageType = StringUtils.defaultString(item.getMessageType()).trim();
        if ("advertisement".equalsIgnoreCase(messageType)) {
            return true;
        }
        // Only "notice" messages carry a subtype. It is read from the fileSize field, and the
        // payload from fileUrl.
        if (!"notice".equalsIgnoreCase(messageType)) {
            return false;
        }
        String noticeType = StringUtils.defaultString(item.getFileSize()).trim();
        if ("advertisement".equalsIgnoreCase(noticeType)) {
            return true;
        }
        String payload = StringUtils.defaultString(item.getFileUrl()).trim();
        return ChatRevChannel.isAdvertisementPayload(payload);
    }

    private boolean isCenteredThemeNoticeMessage(MessageBubble item) {
        if (item == null) {
            return false;
        }
        String messageType = StringUtils.defaultString(item.getMessageType()).trim();
        if (!"notice".equalsIgnoreCase(messageType)) {
            return false;
        }
        String payload = StringUtils.defaultString(item.getFileUrl()).trim();
        return ChatRevChannel.isThemePayload(payload);
    }

    private boolean isAudioMessageBubble(MessageBubble item) {
        if (item == null) {
            return false;
        }
        return "audio".equalsIgnoreCase(StringUtils.defaultString(item.getMessageType()).trim());
    }

    private String localized(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key, fallback);
        // A blank translation falls back to the supplied default as well as a missing one.
        return StringUtils.defaultIfBlank(value, fallback);
    }

    // ===== 轉發模式 =====

    @FXML
    private void handleForwardModeIndividual() {
        List<MessageBubble> selectedMessages = getSelectedMessagesInDisplayOrder();
        if (selectedMessages.isEmpty()) {
            setForwardModeBarVisible(false);
            return;
        }
        // 先隱藏轉發模式工具列
        setForwardModeBarVisible(false);
        performMultiSelectForward(selectedMessages);
    }

    @FXML
    private void handleForwardModeMerge() {
        List<MessageBubble> selectedMessages = getSelectedMessagesInDisplayOrder();
        if (selectedMessages.isEmpty()) {
            setForwardModeBarVisible(false);
            return;
        }

        // 先隱藏轉發模式工具列
        setForwardModeBarVisible(false);
        // 執行合併轉發
        performMultiSelectMergeForward(selectedMessages);
    }

    @FXML
    private void handleForwardModeCancel() {
        // 只關閉轉發模式；保留目前的多選狀態。
        setForwardModeBarVisible(false);
    }

    @FXML
    private void handleMultiSelectCancel() {
        exitMultiSelectMode();
    }

    @FXML
    private void handleMultiSelectFavorite() {
        // 防抖：避免重複觸發
        if (isProcessingMultiSelect) {
            logger.warn("[multi-select-favorite] already processing, ignoring");
            return;
        }

        List<MessageBubble> selectedMessages = getSelectedMessagesInDisplayOrder();
        int count = selectedMessages.size();
        logger.info("[multi-select] favorite clicked count={} roomId={}", count, roomId);
        if (selectedMessages.isEmpty()) {
            return;
        }

        // Set here and cleared only in the task callbacks, so the flag blocks other multi-select
        // actions for the whole background run, not just this method.
        isProcessingMultiSelect = true;

        // 顯示進度對話框
        showProgressDialogImmediately(BelieveManager.getI18nUtil().get("message.favoriteItem"), count);

        // 在背景執行緒中執行收藏操作
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                // Runs on a worker thread. The succeeded and failed handlers run on the FX thread,
                // which is why they can touch the UI directly.
                return addMessagesToFavorite(selectedMessages);
            }
        };

        task.setOnSucceeded(event -> {
            hideProgressDialog();
            exitMultiSelectMode();
            isProcessingMultiSelect = false;

            int successCount = task.getValue();
            logger.info("[multi-select] favorite added successfully count={} roomId={}", successCount, roomId);

            // 顯示統一的通知框
            String favTitle = BelieveManager.getI18nUtil().get("message.favoriteItem");
            String favTemplate = BelieveManager.getI18nUtil().get("message.favorite.added");
            // Falls back when the lookup returns empty. For example, a count of 3 formats "已新增 {0}
            // 個收藏" into "已新增 3 個收藏".
            if (favTemplate.isEmpty()) {
                favTemplate = "已新增 {0} 個收藏";
            }
            String favMessage = MessageFormat.format(favTemplate, successCount);
            logger.debug("[multi-select] favorite notification - title: '{}', message: '{}', count: {}",
                favTitle, favMessage, successCount);
            PromptBox.showNotification(
                favTitle,
                favMessage,
                true,
                300, 90
            );
        });

        task.setOnFailed(event -> {
            hideProgressDialog();
            exitMultiSelectMode();
            isProcessingMultiSelect = false;

            logger.error("[multi-select] favorite failed count={} roomId={}", count, roomId, task.getException());

            // 顯示統一的通知框
            String favTitle = BelieveManager.getI18nUtil().get("message.favoriteItem");
            String favMessage = BelieveManager.getI18nUtil().get("message.favorite.failed");
            if (favMessage.isEmpty()) {
                favMessage = "新增收藏失敗";
            }
            PromptBox.showNotification(
                favTitle,
                favMessage,
                false,
                300, 90
            );
        });

        new Thread(task, "MultiSelectFavoriteTask").start();
    }

    /**
     * 將單則訊息加入收藏。
     *
     * @param bubble 要收藏的訊息
     */
    private void handleSingleFavorite(MessageBubble bubble) {
        // A message without a msgId is skipped, and nothing is shown to the user.
        if (bubble == null || bubble.getMsgId() == null) {
            return;
        }

        // 背景執行緒執行，避免阻塞 UI
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                addMessageToFavorite(bubble);
                return null;
            }
        };

        task.setOnSucceeded(event -> {
            showFavoriteNotification(true, 1);
        });

        task.setOnFailed(event -> {
            logger.error("[favorite] single add failed msgId={} roomId={}", bubble.getMsgId(), roomId, task.getException());
            showFavoriteNotification(false, 1);
        });

        // Daemon thread, so a pending favorite does not keep the JVM running at exit.
        Thread t = new Thread(task, "SingleFavoriteTask");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Shows favorite notification after completion.
     */
    private void showFavoriteNotification(boolean success, int count) {
        String favTitle = BelieveManager.getI18nUtil().get("message.favoriteItem");

        if (success) {
            String favTemplate = BelieveManager.getI18nUtil().get("message.favorite.added");
            // An empty lookup is treated as a missing key, and the built-in template is used in
            // its place.
            if (favTemplate.isEmpty()) {
                favTemplate = "已新增 {0} 個收藏";
            }
            String favMessage = MessageFormat.format(favTemplate, count);
            PromptBox.showNotification(favTitle, favMessage, true, 300, 90);
        } else {
            String favMessage = BelieveManager.getI18nUtil().get("message.favorite.failed");
            if (favMessage.isEmpty()) {
                favMessage = "新增收藏失敗";
            }
            PromptBox.showNotification(favTitle, favMessage, false, 300, 90);
        }
    }


    @FXML
    private void handleMultiSelectDelete() {
        if (isProcessingMultiSelect) {
            logger.warn("[multi-select-delete] already processing, ignoring");
            return;
        }


        List<MessageBubble> selectedMessages = getSelectedMessagesInDisplayOrder();

        // Keyed by message id so a bubble selected twice is deleted once; LinkedHashMap keeps the
        // display order, and putIfAbsent keeps the first occurrence. Messages with a null or empty
        // id are dropped here and never deleted.
        Map<String, MessageBubble> dedupeMap = new LinkedHashMap<>();
        for (MessageBubble message : selectedMessages) {
            String msgId = message.getMsgId();
            if (msgId != null && !msgId.isEmpty()) {
                dedupeMap.putIfAbsent(msgId, message);
            }
        }
        final List<MessageBubble> deduplicatedMessages = new ArrayList<>(dedupeMap.values());

        // The two sizes also differ when id-less messages were dropped, so this warning counts
        // those as duplicates too. For example, 5 selected with one repeated id and one empty id
        // log "5 -> 3".
        if (deduplicatedMessages.size() != selectedMessages.size()) {
            logger.warn("[multi-select-delete] Removed duplicates: {} original -> {} after dedup",
                    selectedMessages.size(), deduplicatedMessages.size());
        }

        final int count = deduplicatedMessages.size();

        logger.info("[multi-select] delete clicked count={} roomId={}", count, roomId);

        // An empty selection returns before the flag is set, so no progress dialog or worker
        // thread is started and multi-select mode stays open.
        if (deduplicatedMessages.isEmpty()) {
            return;
        }

        // Set only after the empty check and cleared only in the success and failure handlers, so
        // a second click while the task runs is ignored by the guard above.
        isProcessingMultiSelect = true;

        showProgressDialogImmediately(BelieveManager.getI18nUtil().get("message.deleteItem", "刪除"), count);

        // Deletion runs off the JavaFX thread; the succeeded and failed handlers run back on the
        // FX thread, so they may touch the dialog and mode UI.
        Task<Void> deleteTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Deletes one message at a time; the first exception stops the loop, leaving
                // earlier messages deleted and later ones kept, and the failed handler reports a
                // plain failure with no count.
                for (int i = 0; i < deduplicatedMessages.size(); i++) {
                    deleteMessageLocally(deduplicatedMessages.get(i));
                }
                return null;
            }
        };

        deleteTask.setOnSucceeded(event -> {
            hideProgressDialog();
            exitMultiSelectMode();

            isProcessingMultiSelect = false;

            logger.info("[multi-select] delete completed count={} roomId={}", count, roomId);

            String deleteTitle = BelieveManager.getI18nUtil().get("message.deleteItem");
            if (deleteTitle.isEmpty()) {
                deleteTitle = "刪除";
            }

            String i18nUtilTemplate = BelieveManager.getI18nUtil().get("message.delete.count");
            if (i18nUtilTemplate.isEmpty()) {
                i18nUtilTemplate = "已刪除 {0} 則訊息";
            }

            // count is fixed before the task starts, so the notice reports the deduplicated number
            // even if a message was already gone. With 3 ids the fallback reads "已刪除 3 則訊息".
            String deleteMessage = MessageFormat.format(i18nUtilTemplate, count);

            logger.debug("[multi-select] delete notification - title: '{}', message: '{}', count: {}", deleteTitle,
                    deleteMessage, count);

            PromptBox.showNotification(deleteTitle, deleteMessage, true, 300, 90);
        });

        deleteTask.setOnFailed(event -> {
            hideProgressDialog();
            exitMultiSelectMode();

            isProcessingMultiSelect = false;

            logger.error("[multi-select] delete failed count={} roomId={}", count, roomId, deleteTask.getException());

            String deleteTitle = BelieveManager.getI18nUtil().get("message.deleteItem");
            if (deleteTitle.isEmpty()) {
                deleteTitle = "刪除";
            }
            String deleteMessage = BelieveManager.getI18nUtil().get("message.delete.failed");
            if (deleteMessage.isEmpty()) {
                deleteMessage = "刪除失敗";
            }

            logger.debug("[multi-select] delete failed notification - title: '{}', message: '{}'",
                    deleteTitle,
                    deleteMessage);

            PromptBox.showNotification(deleteTitle, deleteMessage, false, 300, 90);
        });

        // A new thread per batch; it is not marked daemon, so a running delete keeps the JVM alive
        // until it ends.
        new Thread(deleteTask, "MultiSelectDeleteTask").start();
    }

    /** Gets the sender name of a reply target message. */
    private String safeReplySender(MessageBubble item) {
        // A null target gives an empty name instead of a fallback label.
        if (item == null) {
            return "";
        }
        // Own messages use the local profile name, not the stored sender field.
        if (item.isSelf()) {
            return currentUserReplyDisplayName();
        }
        if (item.getSender() != null && !item.getSender().isBlank()) {
            return item.getSender();
        }
        if (item.getQuotedSender() != null && !item.getQuotedSender().isBlank()) {
            return item.getQuotedSender();
        }
        return BelieveManager.getI18nUtil().get("message.replyItem");
    }

    /** Current user display name for reply outbound model. */
    private String currentUserReplyDisplayName() {
        // Order of preference is nickname, then name, then the session username; a blank value
        // counts as missing at each step.
        return StringUtils.defaultIfBlank(
                ContactsUtils.getMyContactItem() == null ? null : ContactsUtils.getMyContactItem().getNickname(),
                StringUtils.defaultIfBlank(
                        ContactsUtils.getMyContactItem() == null ? null : ContactsUtils.getMyContactItem().getName(),
                        BelieveManager.getSessionManager().getUsername()));
    }

    /** Resolve quoted sender to a display name for reply preview. */
    private String resolveQuotedSenderDisplay(String quotedSender) {
        String normalized = org.apache.commons.lang3.StringUtils.defaultString(quotedSender).trim();
        if (normalized.isEmpty()) {
            return normalized;
        }
        // "Unknown" in any letter case is shown as no name at all.
        if ("Unknown".equalsIgnoreCase(normalized)) {
            return "";
        }
        // Only values that look like a JID (containing "@" or "/") are looked up; a plain name is
        // returned as it is. If the lookup gives a blank name, the raw value is shown.
        if (!normalized.contains("@") && !normalized.contains("/")) {
            return normalized;
        }
        String resolved = resolveDisplayName(normalized);
        return StringUtils.defaultIfBlank(resolved, normalized);
    }

    /** Resolve sender label for the message meta line; public channels show the channel name. */
    private String resolveMetaSenderLabel(MessageBubble item) {
        String sender = item == null ? "" : item.getSender();
        // Only public channels replace the sender label, and never for one's own messages.
        if (roomId == null || !roomId.startsWith("public_") || item == null || item.isSelf()) {
            return sender;
        }

        String channelDisplayName = StringUtils.defaultIfBlank(title,
                chatTitle == null ? "" : chatTitle.getText());
        if (StringUtils.isNotBlank(channelDisplayName)) {
            return channelDisplayName;
        }

        // Fallback lookup when neither the title nor the label has text. For example,
        // "PUBLIC_Ab12@host" becomes "Ab12", and the search uses "ab12". Any failure falls back to
        // the sender.
        try {
            String channelKey = roomId;
            int at = channelKey.indexOf("@");
            if (at >= 0) {
                channelKey = channelKey.substring(0, at);
            }
            channelKey = channelKey.replaceFirst("(?i)^public_", "");
            Channelnfor vo = ChannelnfoDAO.findByCivetno(channelKey.toLowerCase());
            if (vo == null || !StringUtils.isNotBlank(vo.getName())) {
                return sender;
            }
            return vo.getName();
        } catch (Exception ex) {
            logger.debug("resolveMetaSenderLabel channel lookup failed roomId={}", roomId, ex);
            return sender;
        }
    }

    /**
     * Resolves the reply target message key to persist.
     */
    private String resolveReplyTargetMessageKey(MessageBubble replyTarget) {
        return BelieveAPI.resolveReplyTargetMsgKey(replyTarget);
    }

    /** Persist outbound reply message model and update the channel UI. */
    private void persistOutgoingReplyMessage(final Message message, MessageBubble replyTarget)
            throws XmppStringprepException {
        // A reply is persisted only with both the message and its target; otherwise nothing is
        // saved and the UI is not updated.
        if (message == null || replyTarget == null) {
            return;
        }
        // The sender JID is set before the message is saved, so the stored copy carries the
        // current session's JID.
        message.setFrom(BelieveManager.getSessionManager().getJID());
        // When the stanza has no id, the username is used as the message id.
        String msgId = StringUtils.defaultIfBlank(message.getStanzaId(), BelieveManager.getSessionManager().getUsername());
        String replyMessageKey = resolveReplyTargetMessageKey(replyTarget);
        String body = ChatBelieve.filterShowMessage(message.getBody());
        String replySender = safeReplySender(replyTarget);
        String replySummary = ReplyPreviewSupport.buildReplySummary(replyTarget);

        String strExists = ChatPersist.saveReplyMessageBelieveModel(
                roomId,
                msgId,
                BelieveManager.getSessionManager().getJID().asUnescapedString(),
                message.getTo().asUnescapedString(),
                body,
                replySender,
                replySummary,
                "roomSend",
                replyMessageKey);

        // Only a newly saved row updates the channel; any other result, such as an existing row,
        // stops here so the channel preview is not refreshed twice.
        if (!("new".equals(strExists))) {
            return;
        }

        ChatChannel chatChannel;
        // Group chats update the channel by room; other chat types also store the roster head
        // image and the send time.
        if ("groupchat".equalsIgnoreCase(message.getType().toString())) {
            chatChannel = ChatPersist.persistDBChatChannelByGroupChat(roomId, body, null);
        } else {
            chatChannel = ChatPersist.persistDBChatChannel(
                    roomId,
                    BelieveManager.getSessionManager().getCivetRosterItem(getBareJid()).getHead(),
                    message.getType().toString(),
                    body,
                    BelieveManager.getSessionManager().getCivetRosterItem(getBareJid()),
                    new Timestamp(System.currentTimeMillis()));
        }

        ChatBelieve.updateChannelUI(chatChannel,
                true,
                true);
    }

    /**
     * 构建音频气泡（播放按钮、波形、时长）。
     * durationMs 可能为 null。
     */
    private HBox buildAudioBubble(String localPath, String durationMs, boolean isSelf) {
        // A blank path still gets a per-bubble key, so registering and clearing the active
        // playback never goes through a null key.
        String playbackKey = StringUtils.defaultIfBlank(localPath, "audio_" + System.identityHashCode(new Object()));
        // ── 文字符號控制按鈕 ─
        Button playBtn = new Button("▶");
        String textColor = isSelf ? (darkMode ? "#ffffff" : "#003366") : (darkMode ? "#eeeeee" : "#333333");
        playBtn.setStyle("-fx-background-color: transparent; " +
                         "-fx-text-fill: " + textColor + "; " +
                         "-fx-font-size: 18px; " +
                         "-fx-cursor: hand; " +
                         "-fx-padding: 0 4 0 4;");
        playBtn.setFocusTraversable(false);
        
        HBox waveform = new HBox(2);
        waveform.setAlignment(Pos.CENTER);
        
        int[] heights = {8, 14, 20, 16, 10, 18, 24, 18, 12, 20, 16, 10, 14, 8};
        java.util.List<javafx.scene.shape.Rectangle> bars = new java.util.ArrayList<>(heights.length);
        for (int h : heights) {
            javafx.scene.shape.Rectangle bar = new javafx.scene.shape.Rectangle(3, h);
            bar.setFill(javafx.scene.paint.Color.web(textColor));
            bar.setOpacity(0.3);
            waveform.getChildren().add(bar);
            bars.add(bar);
        }
        
        // ── duration text ─
        Label timeLabel = new Label(formatDuration(durationMs));
        timeLabel.setStyle("-fx-text-fill: " + textColor + "; -fx-font-size: 12px; -fx-padding: 0 0 0 4;");
        
        HBox bubble = new HBox(8, playBtn, waveform, timeLabel);
        bubble.setAlignment(Pos.CENTER_LEFT);
        bubble.getStyleClass().add("message-bubble");
        if (isSelf) bubble.getStyleClass().add("message-bubble-self");
        bubble.setStyle("-fx-padding: 10 16 10 12; -fx-min-width: 180;");
        
        // --- progress driver ---
        long totalMs = parseDurationToMillis(durationMs);
        // Clamped to at least 1 so the progress division below never divides by zero when the
        // duration is unknown or 0. The ready handlers replace it with the real media length when
        // that is over 1 ms.
        long[] totalDurRef = { Math.max(totalMs, 1) };   // ref so it can be updated
        // One-element arrays act as mutable holders that the lambdas below can capture and update,
        // since captured locals must be effectively final.
        Timeline[] progressTL = { null };
        long[] playStartTime = { 0 };   // set when the waveform animation starts
        
        // Fills the bars according to the elapsed play time
        Runnable updateWaveform = () -> {
            long elapsed = System.currentTimeMillis() - playStartTime[0];
            // Progress is capped at 1.0, so running past the expected length leaves every bar
            // filled instead of going out of range.
            double progress = Math.min(1.0, (double) elapsed / totalDurRef[0]);
            // With 14 bars, 3000 ms elapsed of 10000 ms gives 0.3 × 14 = 4.2, so 4 bars are lit.
            int filled = (int) Math.floor(progress * bars.size());
            // Update waveform visuals
            for (int i = 0; i < bars.size(); i++) {
                bars.get(i).setOpacity(i < filled ? 1.0 : 0.3);
            }
        };
        
        // Call when play starts — record the play start time
        Runnable startWaveform = () -> {
            playStartTime[0] = System.currentTimeMillis();
            // The timeline redraws every 50 ms from wall-clock time, not from the player position.
            // It keeps running until stopWaveform or finishWaveform stops it.
            Timeline tl = new Timeline(new KeyFrame(Duration.millis(50), e -> updateWaveform.run()));
            tl.setCycleCount(Timeline.INDEFINITE);
            tl.play();
            progressTL[0] = tl;
        };
        
        // Call when play stops / error
        Runnable stopWaveform = () -> {
            // This clears the timeline reference so a later start does not leave an older timeline
            // running alongside the new one.
            if (progressTL[0] != null) { progressTL[0].stop(); progressTL[0] = null; }
            bars.forEach(b -> b.setOpacity(0.3));  // reset all
        };
        
        // Call when playback finishes: force-fill 100%
        Runnable finishWaveform = () -> {
            if (progressTL[0] != null) { progressTL[0].stop(); progressTL[0] = null; }
            bars.forEach(b -> b.setOpacity(1.0));  // all filled
        };
        
        // --- media player refs ---
        boolean isUrl = localPath != null && (localPath.startsWith("http://") || localPath.startsWith("https://"));
        boolean isMac = System.getProperty("os.name", "").toLowerCase().contains("mac");
        boolean avoidEmbeddedMediaProbing = VideoPlayerStage.shouldAvoidEmbeddedMediaProbing();
        String normalizedAudioPath = localPath == null ? "" : localPath.toLowerCase();
        // afplay is used only on macOS, only for local files, and only for these extensions.
        // Everything else goes through MediaPlayer.
        boolean preferAfplay = isMac && !isUrl
                && (normalizedAudioPath.endsWith(".m4a") || normalizedAudioPath.endsWith(".aac") || normalizedAudioPath.endsWith(".amr"));
        MediaPlayer[] playerRef = { null };
        Process[] afplayRef = { null };
        Future<?>[] windowsConvertFutureRef = { null };
        // This flag is set just before the afplay process is destroyed. It lets the waiting thread
        // tell a user stop apart from a failed exit, so it neither falls back to MediaPlayer nor
        // paints the waveform as finished.
        boolean[] stoppingAfplay = { false };
        // This allows the afplay fallback at most once per bubble, so a file that fails in both
        // players cannot bounce between them.
        boolean[] fallbackToAfplay = { false };
        boolean[] activePlayback = { false };
        
        Runnable resetPlaybackState = () -> {
            activePlayback[0] = false;
            playBtn.setText("▶");
            stopWaveform.run();
            clearActiveAudioPlayback(playbackKey);
        };

        // This is registered as the stop callback for the active playback, so starting another
        // bubble can stop this one. It may run off the FX thread, which is why the UI reset is
        // posted with runLater.
        Runnable stopCurrentPlayback = () -> {
            boolean hadMediaPlayer = playerRef[0] != null;
            boolean hadAfplay = afplayRef[0] != null && afplayRef[0].isAlive();
            if (hadMediaPlayer) {
                try {
                    playerRef[0].stop();
                    playerRef[0].dispose();
                } catch (Exception ex) {
                    logger.debug("stopCurrentPlayback dispose MediaPlayer failed path={}", localPath, ex);
                } finally {
                    playerRef[0] = null;
                }
            }
            if (hadAfplay) {
                // Set before destroy() so the afplay thread's finally block sees it once waitFor
                // returns.
                stoppingAfplay[0] = true;
                try {
                    afplayRef[0].destroy();
                } catch (Exception ex) {
                    logger.debug("stopCurrentPlayback destroy afplay failed path={}", localPath, ex);
                } finally {
                    afplayRef[0] = null;
                }
            }
            Future<?> windowsConvertFuture = windowsConvertFutureRef[0];
            boolean hadWindowsConvert = windowsConvertFuture != null && !windowsConvertFuture.isDone();
            // Cancelling with interrupt stops an ffmpeg conversion that is still running, so the
            // decoded file never starts playing after the user has stopped.
            if (windowsConvertFuture != null && !windowsConvertFuture.isDone()) {
                windowsConvertFuture.cancel(true);
            }
            windowsConvertFutureRef[0] = null;
            // The UI is reset only when something was actually playing or pending, so stopping an
            // idle bubble does not clear another bubble's registration.
            if (hadMediaPlayer || hadAfplay || hadWindowsConvert || activePlayback[0]) {
                Platform.runLater(resetPlaybackState);
            }
        };
        Runnable clearPlaybackRegistration = () -> {
            activePlayback[0] = false;
            clearActiveAudioPlayback(playbackKey);
        };
        Runnable startWindowsDecodedPlayback = () -> {
            try {
                Path sourcePath = Path.of(localPath);
                Path wavPath = buildWindowsDecodedAudioPath(localPath);
                // The task looks up ffmpeg when it runs on the executor, not when the bubble is
                // built. A missing binary fails the task and ends in the onFailed handler.
                AudioConvertTask convertTask = new AudioConvertTask(null, sourcePath, wavPath) {
                    @Override
                    protected Path call() throws Exception {
                        Path locatedFfmpeg = FfmpegLocator.locate();
                        if (locatedFfmpeg == null) {
                            throw new IOException("FFMPEG_NOT_FOUND");
                        }
                        setFfmpegPath(locatedFfmpeg);
                        return super.call();
                    }
                };
                // The button stays disabled while decoding so repeated clicks cannot start
                // parallel conversions. Every success, failure and error path enables it again.
                playBtn.setDisable(true);
                convertTask.setOnSucceeded(ev -> Platform.runLater(() -> {
                    windowsConvertFutureRef[0] = null;
                    Path decodedPath = convertTask.getValue();
                    // A null result means there is nothing to play, so the state is rolled back
                    // just as it would be on failure.
                    if (decodedPath == null) {
                        playBtn.setDisable(false);
                        playBtn.setText("▶");
                        stopWaveform.run();
                        clearPlaybackRegistration.run();
                        return;
                    }
                    try {
                        String mediaUri = decodedPath.toUri().toString();
                        logger.info("Creating decoded MediaPlayer for: {}", mediaUri);
                        Media media = new Media(mediaUri);
                        MediaPlayer mp = new MediaPlayer(media);
                        playerRef[0] = mp;
                        // The player is handed to the shared service so it can control this
                        // playback too.
                        AudioPlayerService.getInstance().setCurrentMediaPlayer(mp);
                        mp.setOnReady(() -> Platform.runLater(() -> {
                            Duration actualDur = mp.getTotalDuration();
                            if (actualDur != null && actualDur.toMillis() > 1) {
                                totalDurRef[0] = (long) actualDur.toMillis();
                            }
                            // Registration and the pause icon wait until the media is ready. Until
                            // then the click has only started loading.
                            registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
                            activePlayback[0] = true;
                            playBtn.setDisable(false);
                            mp.play();
                            playBtn.setText("⏸");
                            startWaveform.run();
                        }));
                        mp.setOnEndOfMedia(() -> Platform.runLater(() -> {
                            activePlayback[0] = false;
                            playBtn.setDisable(false);
                            playBtn.setText("▶");
                            finishWaveform.run();
                            // Dropping the finished player makes the next click build a new one,
                            // which restarts from the beginning.
                            playerRef[0] = null;
                            clearActiveAudioPlayback(playbackKey);
                        }));
                        mp.setOnError(() -> Platform.runLater(() -> {
                            logger.error("Decoded MediaPlayer error for: {} error={}", localPath,
                                mp.getError() != null ? mp.getError().getMessage() : "unknown");
                            playerRef[0] = null;
                            playBtn.setDisable(false);
                            playBtn.setText("▶");
                            stopWaveform.run();
                            clearPlaybackRegistration.run();
                        }));
                    } catch (Exception ex) {
                        logger.error("decoded audio play error: {}", localPath, ex);
                        playBtn.setDisable(false);
                        playBtn.setText("▶");
                        stopWaveform.run();
                        clearPlaybackRegistration.run();
                    }
                }));
                convertTask.setOnFailed(ev -> Platform.runLater(() -> {
                    windowsConvertFutureRef[0] = null;
                    logger.error("Windows audio decode failed path={}", localPath, convertTask.getException());
                    playBtn.setDisable(false);
                    playBtn.setText("▶");
                    stopWaveform.run();
                    clearPlaybackRegistration.run();
                }));
                windowsConvertFutureRef[0] = AudioPlayerService.getInstance().getExecutor().submit(convertTask);
            } catch (Exception ex) {
                logger.error("startWindowsDecodedPlayback failed path={}", localPath, ex);
                playBtn.setDisable(false);
                playBtn.setText("▶");
                stopWaveform.run();
                clearPlaybackRegistration.run();
            }
        };
        Runnable startMediaPlayerPlayback = () -> {
            // A second click while playing pauses instead of stopping. The timeline is paused too,
            // but playStartTime keeps its original value.
            if (playerRef[0] != null && playerRef[0].getStatus() == MediaPlayer.Status.PLAYING) {
                playerRef[0].pause();
                activePlayback[0] = false;
                playBtn.setText("▶");
                clearActiveAudioPlayback(playbackKey);
                if (progressTL[0] != null) progressTL[0].pause();
                return;
            } else if (playerRef[0] != null) {
                registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
                activePlayback[0] = true;
                playerRef[0].play();
                playBtn.setText("⏸");
                if (progressTL[0] != null) progressTL[0].play();
                return;
            } else {
                // On Windows, files that need decoding go through the ffmpeg conversion. They are
                // registered first so a stop that arrives during conversion can cancel it.
                if (BelieveConfig.isWindows() && !isUrl && shouldDecodeAudioOnWindows(localPath)) {
                    registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
                    startWindowsDecodedPlayback.run();
                    return;
                }
                // lazy create MediaPlayer (first play)
                try {
                    String mediaUri = isUrl
                        ? VideoPlayerStage.normalizeMediaSource(localPath)
                        : new File(localPath).toURI().toString();
                    logger.info("Creating MediaPlayer for: {}", mediaUri);
                    Media media = new Media(mediaUri);
                    MediaPlayer mp = new MediaPlayer(media);
                    playerRef[0] = mp;
                    
                    mp.setOnReady(() -> Platform.runLater(() -> {
                        logger.info("MediaPlayer READY, playing: {}", mediaUri);
                        Duration actualDur = mp.getTotalDuration();
                        if (actualDur != null && actualDur.toMillis() > 1) {
                            totalDurRef[0] = (long) actualDur.toMillis();
                        }
                        registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
                        activePlayback[0] = true;
                        mp.play();
                        playBtn.setText("⏸");
                        startWaveform.run();
                    }));
                    
                    mp.setOnEndOfMedia(() -> Platform.runLater(() -> {
                        activePlayback[0] = false;
                        playBtn.setText("▶");
                        finishWaveform.run();
                        playerRef[0] = null;
                        clearActiveAudioPlayback(playbackKey);
                    }));
                    
                    mp.setOnError(() -> Platform.runLater(() -> {
                        logger.error("MediaPlayer error for: {} error={}", localPath,
                            mp.getError() != null ? mp.getError().getMessage() : "unknown");
                        playerRef[0] = null;
                        activePlayback[0] = false;
                        clearActiveAudioPlayback(playbackKey);
                        
                        // On macOS a local file that MediaPlayer rejects is retried once with
                        // afplay. No failure callback is passed, so afplay cannot send it back
                        // here.
                        if (isMac && !isUrl && !fallbackToAfplay[0]) {
                            fallbackToAfplay[0] = true;
                            logger.warn("MediaPlayer failed for {}, fallback to afplay", localPath);
                            startWaveform.run();
                            startAfplayPlayback(playBtn, stopWaveform, finishWaveform, afplayRef, stoppingAfplay,
                                localPath, null, clearPlaybackRegistration);
                        } else {
                            // The ✕ mark stays on the button; the next click tries again from a
                            // null player.
                            playBtn.setText("✕");
                            stopWaveform.run();
                        }
                    }));
                } catch (Exception ex) {
                    logger.error("audio play error: {}", localPath, ex);
                    if (isMac && !isUrl && !fallbackToAfplay[0]) {
                        fallbackToAfplay[0] = true;
                        startWaveform.run();
                        startAfplayPlayback(playBtn, stopWaveform, finishWaveform, afplayRef, stoppingAfplay,
                            localPath, null, clearPlaybackRegistration);
                    } else {
                        playBtn.setText("✕");
                        stopWaveform.run();
                    }
                }
            }
        };

        Runnable playLogic = () -> {
            // An empty path or a missing local file only marks the button. Nothing is registered,
            // so no other playback is stopped.
            if (StringUtils.isEmpty(localPath)) {
                playBtn.setText("✕");
                logger.warn("Audio localPath is empty");
                return;
            }
            if (!isUrl && !new File(localPath).exists()) {
                playBtn.setText("✕");
                logger.warn("Audio file not found: {}", localPath);
                return;
            }
            if (preferAfplay) {
                // While afplay is alive, a click stops it; afplay has no pause.
                if (afplayRef[0] != null && afplayRef[0].isAlive()) {
                    stopCurrentPlayback.run();
                    return;
                }
                // The bubble is registered and shows the pause icon before the process starts,
                // because the duration probe below may delay the start.
                registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
                activePlayback[0] = true;
                playBtn.setText("⏸");
                // startMediaPlayerPlayback is passed as the failure fallback, so an afplay
                // non-zero exit that was not a user stop retries with MediaPlayer.
                Runnable doStartAfplay = () -> {
                    startWaveform.run();
                    startAfplayPlayback(playBtn, stopWaveform, finishWaveform, afplayRef, stoppingAfplay,
                            localPath, startMediaPlayerPlayback, clearPlaybackRegistration);
                };
                // 时长未知时，先用 MediaPlayer 快速探测一次（只取 duration，不播放）
                if (totalDurRef[0] > 1) {
                    doStartAfplay.run();
                } else {
                    if (avoidEmbeddedMediaProbing) {
                        logger.info("Skip embedded audio duration probe on Intel Mac path={}", localPath);
                        doStartAfplay.run();
                    } else {
                    try {
                        String probeUri = new File(localPath).toURI().toString();
                        // The probe player is never played. It only reads the total duration and
                        // is disposed on both ready and error, and afplay starts either way.
                        MediaPlayer probePlayer = new MediaPlayer(new Media(probeUri));
                        probePlayer.setOnReady(() -> Platform.runLater(() -> {
                            Duration d = probePlayer.getTotalDuration();
                            if (d != null && d.toMillis() > 1) {
                                totalDurRef[0] = (long) d.toMillis();
                            }
                            try { probePlayer.dispose(); } catch (Exception ignored) {}
                            doStartAfplay.run();
                        }));
                        probePlayer.setOnError(() -> Platform.runLater(() -> {
                            try { probePlayer.dispose(); } catch (Exception ignored) {}
                            doStartAfplay.run();
                        }));
                    } catch (Exception ex) {
                        logger.warn("Duration probe failed for {}, starting without duration", localPath, ex);
                        doStartAfplay.run();
                    }
                    }
                }
                return;
            }

            registerActiveAudioPlayback(playbackKey, stopCurrentPlayback);
            startMediaPlayerPlayback.run();
        };
        
        // Both filters consume primary presses. Filters run from parent to child, so the bubble's
        // filter consumes the press before the button's filter sees it, and one press runs
        // playLogic once.
        playBtn.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            e.consume();
            playLogic.run();
        });
        bubble.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            e.consume();
            playLogic.run();
        });
        
        return bubble;
    }
    
    /** 启动 afplay 后台子行程（不带失败回退与结束回调） */
    private void startAfplayPlayback(Button playBtn, Runnable stopWaveform, Runnable finishWaveform,
                                     Process[] afplayRef, boolean[] stoppingAfplay, String localPath) {
        // This overload passes no fallback and no end callback, so a failed exit only resets the
        // button and the waveform.
        startAfplayPlayback(playBtn, stopWaveform, finishWaveform, afplayRef, stoppingAfplay, localPath, null, null);
    }

    private void startAfplayPlayback(Button playBtn, Runnable stopWaveform, Runnable finishWaveform,
                                     Process[] afplayRef, boolean[] stoppingAfplay, String localPath,
                                     Runnable onFailureFallback, Runnable onPlaybackEnded) {
        Thread t = new Thread(() -> {
            // It starts at -1 so a failure to start the process counts as a non-zero exit.
            int exitCode = -1;
            try {
                ProcessBuilder pb = new ProcessBuilder("afplay", localPath);
                pb.redirectErrorStream(true);
                // The process is stored before waitFor so stopCurrentPlayback can destroy it from
                // the FX thread.
                afplayRef[0] = pb.start();
                logger.info("afplay started for: {}", localPath);
                exitCode = afplayRef[0].waitFor();
                logger.info("afplay finished for: {} exitCode={}", localPath, exitCode);
            } catch (Exception ex) {
                logger.error("afplay failed for: {}", localPath, ex);
            } finally {
                boolean wasStopping = stoppingAfplay[0];
                int finalExitCode = exitCode;
                // The stop flag and the process reference are cleared on every exit path, so the
                // next start begins clean.
                stoppingAfplay[0] = false;
                afplayRef[0] = null;
                // The fallback runs only for a non-zero exit that the user did not cause, and only
                // when a fallback was supplied.
                if (!wasStopping && finalExitCode != 0 && onFailureFallback != null) {
                    logger.warn("afplay exited with code {} for {}, fallback to MediaPlayer", finalExitCode, localPath);
                    Platform.runLater(onFailureFallback);
                } else {
                    Platform.runLater(() -> {
                        playBtn.setText("▶");
                        if (onPlaybackEnded != null) {
                            onPlaybackEnded.run();
                        }
                        // Only a clean, unstopped exit fills every bar. A stopped or failed run
                        // resets the bars to dim.
                        if (!wasStopping && finalExitCode == 0) {
                            finishWaveform.run();
                        } else {
                            stopWaveform.run();
                        }
                    });
                }
            }
        }, "afplay-thread");
        // Daemon, so a long clip does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }
    
    private String formatDuration(String durationMs) {
        try {
            long ms = parseDurationToMillis(durationMs);
            long sec = ms / 1000;
            // 125000 ms becomes 125 s, which shows as "02:05". Minutes are not wrapped into hours.
            return String.format("%02d:%02d", sec / 60, sec % 60);
        } catch (Exception e) {
            return "00:00";
        }
    }

    private long parseDurationToMillis(String rawDuration) {
        String normalized = StringUtils.defaultString(rawDuration).trim();
        if (normalized.isEmpty()) return 0L;
        try {
            // A decimal value is read as seconds, so "2.5" becomes 2500 ms.
            if (normalized.contains(".")) {
                double seconds = Double.parseDouble(normalized);
                return seconds <= 0d ? 0L : Math.round(seconds * 1000d);
            } else {
                long value = Long.parseLong(normalized);
                if (value <= 0L) return 0L;
                // 小于 1000 的数值视为秒，换算为毫秒
                if (value < 1000L) return value * 1000L;
                return value;
            }
        } catch (Exception ignore) {
            return 0L;
        }
    }

    private void routeScrollToMessageList(ScrollEvent event) {
        if (event == null || messageList == null) return;
        logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][scroll.messageList.route] deltaX={} deltaY={} source={} target={}",
                event.getDeltaX(),
                event.getDeltaY(),
                event.getSource() == null ? "null" : event.getSource().getClass().getSimpleName(),
                event.getTarget() == null ? "null" : event.getTarget().getClass().getSimpleName());
        // The scrollbar is driven directly when it has a usable range. Otherwise the event is
        // re-fired at the list itself.
        if (verticalScrollBar != null) {
            double min = verticalScrollBar.getMin();
            double max = verticalScrollBar.getMax();
            if (max > min) {
                double scrollRange = max - min;
                // The scroll moves by a share of the whole range, so a deltaY of 60 moves 10% of
                // max − min whatever the content height. Scrolling up with a positive delta lowers
                // the value, and the result is clamped to [min, max].
                double deltaRatio = event.getDeltaY() / 600.0;
                double nextValue = verticalScrollBar.getValue() - (scrollRange * deltaRatio);
                verticalScrollBar.setValue(Math.max(min, Math.min(max, nextValue)));
                event.consume();
                return;
            }
        }
        // The copy is retargeted at the list so its own scroll handling processes it. The original
        // is consumed so it is not handled twice.
        ScrollEvent forwarded = event.copyFor(messageList, messageList);
        Event.fireEvent(messageList, forwarded);
        event.consume();
    }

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

    public void renderStoredDbMessage(MessageBelieveModel msg, boolean isMore, boolean suppressScroll) {
        if (msg == null) {
            return;
        }

        if (ChatBelieve.isClientFunctionNotifyBody(msg.getBody())) {
            return;
        }

        String myJid = BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString();
        String revTime = TimestampConverter.convert(msg.getDate());
        boolean isSelf = MessageOwnershipResolver.isSelfMessage(msg, myJid);
        String body = StringUtils.defaultString(msg.getBody());
        // A non-blank type resolved from the body overrides the stored message type. Later checks
        // compare against this value, and the raw stored type is read only for doc or sdoc
        // detection.
        String resolvedContentType = ChatBelieve.resolveMessageContentType(body);
        String msgType = StringUtils.defaultString(msg.getMsgType()).trim();
        if (StringUtils.isNotBlank(resolvedContentType)) {
            msgType = resolvedContentType;
        }
        logger.info("[FORWARD_UI_TRACE][render.enter] roomId={} msgId={} dbMsgType={} resolvedType={} source={} isSelf={} isMore={} suppressScroll={} bodyPreview={}",
                roomId,
                msg.getMsgId(),
                msg.getMsgType(),
                msgType,
                msg.getSource(),
                isSelf,
                isMore,
                suppressScroll,
                StringUtils.abbreviate(body, 80));

        String legacyNotifyText = ChatBelieve.resolveLegacyGroupNotifyText(msg);
        // The three normalize calls take the model itself and run before any branch reads body,
        // file title or file size. Branches after this point read the model's fields again rather
        // than the local body captured above.
        ChatBelieve.normalizeLegacyStoredMarkdownIfNeeded(msg);
        ChatBelieve.normalizeLegacyStoredChannelNoticeIfNeeded(msg);
        ChatBelieve.normalizeLegacyStoredAdvertisementIfNeeded(msg);

        // A notify type wins over every other branch. The legacy notify text is preferred, and the
        // raw body is used only when that text is blank.
        if ("notify".equalsIgnoreCase(msgType)) {
            addMessageNotify(msg.getMsgfrom(),
                    StringUtils.defaultIfBlank(legacyNotifyText, msg.getBody()),
                    revTime,
                    isMore,
                    suppressScroll);
            return;
        }

        // A non-null legacy notify text renders as a notification even when the type is not
        // notify. This runs before the unknown branch, so legacy group notices never fall through
        // to media or text rendering.
        if (legacyNotifyText != null) {
            addMessageNotify(msg.getMsgfrom(), legacyNotifyText, revTime, isMore, suppressScroll);
            return;
        }

        // Inside the unknown branch, order matters. An image-like media URL is tried first, then a
        // document parsed from the body, then map content, then a sharelocation tag. Only when all
        // of these fail does the message render as unknown.
        if ("unknown".equalsIgnoreCase(msgType)) {
            String legacyMediaUrl = ChatImgAtt.extractMediaUrlFromStoredBody(body);
            String jid = isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom());
            String nickname = isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom());
            MapContent mapContent = MapMessageSupport.normalizeStoredMapMessage(msg.getMsgId(), body, roomId, logger);
            if (StringUtils.isNotBlank(legacyMediaUrl)) {
                if (ChatImgAtt.isStoredImageLikeBody(body)) {
                    addIncomingMessage(msg.getMsgId(), jid, nickname, legacyMediaUrl, revTime, isSelf, "image", isMore, suppressScroll);
                    return;
                }
                MsgDocContent docContent = ChatImgAtt.getMsgDocContentFromBody(body);
                if (docContent != null) {
                    addIncomingMessage(msg.getMsgId(), jid, nickname, legacyMediaUrl, revTime, docContent, isSelf, isMore);
                    return;
                }
            }
            if (mapContent != null) {
                addIncomingMapMessage(msg.getMsgId(), jid, nickname, body, revTime, isSelf, isMore, suppressScroll);
                return;
            }
            if (ChatBelieve.hasMessageTypeTag(body, "sharelocation")) {
                // A failed normalization write is only logged. The message still renders as
                // sharelocation, so display does not depend on the stored row being updated.
                try {
                    MessageBelieveDAO.updateNormalizedMessage(msg.getMsgId(), body, "sharelocation", "", "");
                } catch (Exception ex) {
                    logger.warn("Failed to normalize stored sharelocation message msgId={}", msg.getMsgId(), ex);
                }
                addIncomingShareLocationMessage(msg.getMsgId(), jid, nickname, revTime, isSelf, isMore, suppressScroll);
                return;
            }
            addIncomingUnknownMessage(msg.getMsgId(), jid, nickname, revTime, isSelf, isMore, suppressScroll);
            return;
        }

        if ("sharelocation".equalsIgnoreCase(msgType)) {
            addIncomingShareLocationMessage(
                    msg.getMsgId(),
                    isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom()),
                    isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom()),
                    revTime,
                    isSelf,
                    isMore,
                    suppressScroll
            );
            return;
        }

        if ("channcel_notice".equalsIgnoreCase(msgType)) {
            Content noticeContent = ChatBelieve.getMsgContent(msg.getBody());
            String legacyNoticeMeta = StringUtils.defaultString(msg.getFileSize()).trim();
            // Legacy notice metadata in the file size field has the form "type|height". Without a
            // '|', the whole string is the type and the height parser receives null. For example,
            // "banner|240" gives the type "banner" and the height text "240".
            int legacyNoticeSeparator = legacyNoticeMeta.indexOf('|');
            String payload = noticeContent == null
                    ? StringUtils.defaultString(msg.getBody())
                    : msg.getBody();
            // A notice type from the parsed content is used only when that content exists and its
            // type is non-blank. Otherwise the type falls back to the legacy metadata.
            String noticeType = noticeContent == null || StringUtils.isBlank(noticeContent.getNOTICE_TYPE())
                    ? (legacyNoticeSeparator >= 0
                    ? legacyNoticeMeta.substring(0, legacyNoticeSeparator).trim()
                    : legacyNoticeMeta)
                    : StringUtils.defaultString(noticeContent.getNOTICE_TYPE()).trim();
            // The height source follows the content parse, not the type. Parsed content always
            // supplies its own view height, even when its notice type was blank.
            int viewHeight = noticeContent == null
                    ? ChatRevChannel.parseNoticeViewHeight(legacyNoticeSeparator >= 0
                    ? legacyNoticeMeta.substring(legacyNoticeSeparator + 1)
                    : null)
                    : ChatRevChannel.parseNoticeViewHeight(noticeContent.getVIEW_HEIGHT());
            MessageBubble bubble = new MessageBubble(
                    msg.getMsgId(),
                    isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom()),
                    isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom()),
                    msg.getFileTitle(),
                    revTime,
                    isSelf,
                    "notice"
            );
            bubble.setFileUrl(payload);
            bubble.setFileSize(noticeType);
            bubble.setWViewHeight(viewHeight);
            // History loads (isMore) are prepended so older messages appear above the current
            // ones. Live or initial loads are appended and may suppress scrolling.
            if (isMore) {
                prependHistoryMessage(bubble);
            } else {
                appendMessage(bubble, suppressScroll);
            }
            return;
        }

        if ("advertisement".equalsIgnoreCase(msgType)) {
            addIncomingNoticeMessage(
                    msg.getMsgId(),
                    isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom()),
                    isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom()),
                    StringUtils.defaultString(msg.getFileTitle()).trim(),
                    revTime,
                    isSelf,
                    StringUtils.defaultString(msg.getBody()).trim(),
                    "advertisement",
                    330,
                    isMore,
                    suppressScroll
            );
            return;
        }

        // Theme messages render through the same path as advertisements, with type "advertisement"
        // and a fixed view height of 330.
        if ("theme".equalsIgnoreCase(msgType)) {
            addIncomingNoticeMessage(
                    msg.getMsgId(),
                    isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom()),
                    isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom()),
                    StringUtils.defaultString(msg.getFileTitle()).trim(),
                    revTime,
                    isSelf,
                    StringUtils.defaultString(msg.getBody()).trim(),
                    "advertisement",
                    330,
                    isMore,
                    suppressScroll
            );
            return;
        }

        if ("reply".equalsIgnoreCase(msgType)) {
            // When the quoted text is the original-unavailable marker, the stored reply preview is
            // repaired before the model's title and size fields are passed on.
            if (ChatBelieve.isOriginalUnavailableQuotedText(msg.getFileSize())) {
                ChatBelieve.repairStoredReplyPreview(msg);
            }
            String senderName = isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom());
            addIncomingReplyMessage(
                    msg.getMsgId(),
                    isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom()),
                    senderName,
                    msg.getBody(),
                    revTime,
                    isSelf,
                    msg.getFileTitle(),
                    msg.getFileSize(),
                    msg.getMsgKey(),
                    isMore,
                    suppressScroll
            );
            return;
        }

        // The sender name and JID are resolved once here for all remaining branches. The branches
        // above resolve them inline.
        String senderName = isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom());
        String senderJid = isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom());

        if ("vcard".equalsIgnoreCase(msgType)) {
            addIncomingVcardMessage(msg.getMsgId(), senderJid, senderName, revTime, toStoredVcardContent(msg), isSelf, isMore, suppressScroll);
            return;
        }

        if ("audio".equalsIgnoreCase(msgType)) {
            // A blank audio file size is passed as "0", so the audio renderer never receives an
            // empty duration or size string.
            addIncomingAudioMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime,
                    StringUtils.defaultIfBlank(msg.getFileSize(), "0"), isSelf, msg.getMsgKey(), isMore, suppressScroll);
            return;
        }

        if ("voicecall".equalsIgnoreCase(msgType)) {
            addCallMessage(msg.getMsgId(), senderJid, senderName, revTime, isSelf, msg.getFileTitle(), msg.getFileSize(), isMore, suppressScroll);
            return;
        }

        if ("map".equalsIgnoreCase(msgType)) {
            addIncomingMapMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, isMore, suppressScroll);
            return;
        }

        // A merge-forward body is recognized even when the stored type says otherwise. This check
        // comes after the explicit types, so those types still take precedence.
        if ("mergeforward".equalsIgnoreCase(msgType)
                || MergeForwardMessageSupport.isMergeForwardBody(msg.getBody())) {
            addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, "mergeforward", isMore, suppressScroll);
            return;
        }

        if ("markdown".equalsIgnoreCase(msgType)) {
            addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, "markdown", isMore, suppressScroll);
            return;
        }

        if ("video".equalsIgnoreCase(msgType)) {
            addIncomingVideoMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, decodeStoredVideoPreview(msg), msg.getMsgKey(), isMore, suppressScroll);
            return;
        }

        // Any message that reaches this point with a non-blank file title is treated as a file.
        // This check runs before the image check, so a titled image renders as a file.
        if (StringUtils.isNotBlank(msg.getFileTitle())) {
            if (isStoredDocMessage(msg)) {
                MsgDocContent storedDocContent = new MsgDocContent();
                storedDocContent.setTitle(msg.getFileTitle());
                storedDocContent.setFileSize(msg.getFileSize());
                storedDocContent.setUuid(msg.getBody());
                // The sdoc check uses the raw stored type, not the resolved type. An sdoc gets
                // watermark 1, and any other document gets 0.
                if ("sdoc".equalsIgnoreCase(msg.getMsgType())) {
                    storedDocContent.setType("sdoc");
                    storedDocContent.setWatermark(1);
                } else {
                    storedDocContent.setType("doc");
                    storedDocContent.setWatermark(0);
                }
                addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, storedDocContent, isSelf, isMore);
            } else {
                addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, msg.getFileTitle(), msg.getFileSize(), isSelf, isMore, suppressScroll);
            }
            return;
        }

        boolean isImageMsg = "image".equalsIgnoreCase(msgType)
                || "gif".equalsIgnoreCase(msgType);
        if (isImageMsg) {
            addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, "image", isMore, suppressScroll);
            return;
        }

        if (ChatChannelUtils.isStoredChannelHtmlMessage(msgType, msg.getBody())) {
            addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, ChatBelieve.getIWViewHeight(msg.getBody()), isMore, suppressScroll);
            return;
        }

        // Payloads that are unsupported or carry structured tags show as unknown instead of
        // exposing raw markup as text.
        if (shouldRenderUnsupportedHistoryContentAsUnknown(msgType, msg.getBody())
                || isStructuredMessagePayload(msg.getBody())) {
            logger.info("[FORWARD_UI_TRACE][render.branch_unknown_unsupported] roomId={} msgId={} senderJid={} senderName={} isSelf={} source={} msgType={} bodyPreview={}",
                    roomId,
                    msg.getMsgId(),
                    senderJid,
                    senderName,
                    isSelf,
                    msg.getSource(),
                    msgType,
                    StringUtils.abbreviate(msg.getBody(), 80));
            addIncomingUnknownMessage(msg.getMsgId(), senderJid, senderName, revTime, isSelf, isMore, suppressScroll);
            return;
        }

        logger.info("[FORWARD_UI_TRACE][render.branch_text] roomId={} msgId={} senderJid={} senderName={} isSelf={} source={} msgType={} bodyPreview={}",
                roomId,
                msg.getMsgId(),
                senderJid,
                senderName,
                isSelf,
                msg.getSource(),
                msgType,
                StringUtils.abbreviate(msg.getBody(), 80));
        addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, isMore, suppressScroll);
    }

    private boolean isStoredDocMessage(MessageBelieveModel msg) {
        if (msg == null) {
            return false;
        }
        String storedMsgType = StringUtils.defaultString(msg.getMsgType()).trim();
        if ("doc".equalsIgnoreCase(storedMsgType)
                || "sdoc".equalsIgnoreCase(storedMsgType)) {
            return true;
        }
        String body = StringUtils.defaultString(msg.getBody()).trim();
        // Stored type doc or sdoc always counts as a document. Otherwise only an http or https URL
        // whose path ends in a listed office or text extension, optionally followed by a query
        // string, qualifies, matched case-insensitively over the whole trimmed body.
        return body.matches("(?i)^https?://[^\\s]+\\.(txt|doc|docx|pdf|ppt|pptx|xls|xlsx|txte|doce|docxe|pdfe|pptxe|ppte|xlse|xlsxe)(\\?.*)?$");
    }

    private boolean shouldRenderUnsupportedHistoryContentAsUnknown(String msgType, String body) {
        String normalizedType = StringUtils.defaultString(msgType).trim().toLowerCase(Locale.ENGLISH);
        if (StringUtils.isBlank(normalizedType)) {
            return false;
        }
        // These types are plain conversation types. A type tag matching them never marks the
        // message as unsupported.
        if ("text".equals(normalizedType)
                || "chat".equals(normalizedType)
                || "groupchat".equals(normalizedType)
                || "normal".equals(normalizedType)
                || "reply".equals(normalizedType)) {
            return false;
        }
        return ChatBelieve.hasMessageTypeTag(body, normalizedType);
    }

    private boolean isStructuredMessagePayload(String body) {
        String normalizedBody = StringUtils.defaultString(body).trim().toLowerCase(Locale.ENGLISH);
        if (StringUtils.isBlank(normalizedBody)) {
            return false;
        }
        // Both raw and HTML-escaped tag forms are accepted. Both a content tag and a type tag must
        // be present.
        boolean hasContentTag = normalizedBody.contains("<content") || normalizedBody.contains("&lt;content");
        boolean hasTypeTag = normalizedBody.contains("<type>") || normalizedBody.contains("&lt;type&gt;");
        return hasContentTag && hasTypeTag;
    }

    private VcardMsgContent toStoredVcardContent(MessageBelieveModel msg) {
        VcardMsgContent vcard = new VcardMsgContent();
        // Stored vcard fields are reused columns. The body holds the head URL, the file title
        // holds the nickname, and the file size holds the JID.
        vcard.setHeadUrl(msg == null ? "" : StringUtils.defaultString(msg.getBody()));
        vcard.setNickname(msg == null ? "" : StringUtils.defaultString(msg.getFileTitle()));
        vcard.setJid(msg == null ? "" : StringUtils.defaultString(msg.getFileSize()));
        return vcard;
    }

    private Image decodeStoredVideoPreview(MessageBelieveModel msg) {
        if (msg == null) {
            return null;
        }

        String storedPreview = StringUtils.defaultString(msg.getFileTitle()).trim();
        if (StringUtils.isNotBlank(storedPreview)) {
            try {
                // A data URI prefix is stripped up to the first comma, so only the base64 part is
                // decoded. A decode failure falls through to the body-embedded preview.
                if (storedPreview.startsWith("data:image")) {
                    int commaIdx = storedPreview.indexOf(',');
                    storedPreview = commaIdx >= 0 ? storedPreview.substring(commaIdx + 1) : storedPreview;
                }
                return ImageFromUrl.base64ToFxImage(storedPreview, VIDEO_PREVIEW_WIDTH, VIDEO_PREVIEW_HEIGHT);
            } catch (Exception ex) {
                logger.warn("decodeStoredVideoPreview failed msgId={}", msg.getMsgId(), ex);
            }
        }

        String body = StringUtils.defaultString(msg.getBody());
        // The body fallback runs only when the body carries a video TYPE tag, in raw or escaped
        // form.
        if (!body.contains("<TYPE>video</TYPE>") && !body.contains("&lt;TYPE&gt;video&lt;/TYPE&gt;")) {
            return null;
        }

        try {
            Message temp = new Message();
            temp.setBody(body);
            MsgVideoContent videoContent = MsgVideoContent.getVideoMsgContent(temp);
            if (videoContent == null || !StringUtils.isNotBlank(videoContent.getBinval())) {
                return null;
            }
            return ImageFromUrl.base64ToFxImage(videoContent.getBinval(), VIDEO_PREVIEW_WIDTH, VIDEO_PREVIEW_HEIGHT);
        } catch (Exception ex) {
            logger.warn("decodeStoredVideoPreview fallback failed msgId={}", msg.getMsgId(), ex);
            return null;
        }
    }

    /**
     * The lookup order is the stored room sender name, then the roster full name, then a fallback
     * derived from the sender string. A blank sender gives an empty string.
     */
    private String resolveDisplayName(String msgFrom) {
        if (StringUtils.isBlank(msgFrom)) {
            return "";
        }
        String storedName = ChatBelieve.resolveStoredSenderName(roomId, msgFrom);
        if (StringUtils.isNotBlank(storedName)) {
            return storedName;
        }
        try {
            CivetRosterItem civetRosterItem = BelieveManager.getSessionManager().getCivetRosterItem(JidCreate.bareFrom(msgFrom));
            if (civetRosterItem != null && StringUtils.isNotBlank(civetRosterItem.getFn())) {
                return civetRosterItem.getFn();
            }
        } catch (XmppStringprepException ex) {
            logger.warn("resolveDisplayName failed msgFrom={}", msgFrom, ex);
        }
        return MessageSenderResolver.extractDisplayFallback(msgFrom);
    }

    // ==================== set input area ====================
    private void setInputArea() {
        inputArea.setPromptText(BelieveManager.getI18nUtil().get("message.chatroom.type.a.message.promptText"));

        // The previous filter is removed before a new one is installed, so calling setInputArea
        // again never stacks duplicate send handlers.
        if (inputAreaKeyPressedHandler != null) {
            inputArea.removeEventFilter(KeyEvent.KEY_PRESSED, inputAreaKeyPressedHandler);
        }

        inputAreaKeyPressedHandler = event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (event.isShiftDown()) {
                    logSendTrace("input.enter.shift", "textLength={}", inputArea.getText() == null ? 0 : inputArea.getText().length());
                    inputArea.appendText("\n");   // shift+enter 换行 不发送
                } else {
                    logSendTrace("input.enter.send", "textLength={} replyPending={}", inputArea.getText() == null ? 0 : inputArea.getText().length(), pendingReplyTarget != null);
                    handleSend();                 // Enter发送
                }
                // The event is consumed for both Enter variants, so the TextArea never inserts its
                // own newline. Shift+Enter relies on the explicit append instead.
                event.consume();
                return;
            }
            // The paste key is consumed only when handlePaste reports that it handled the paste.
            // Otherwise the default paste runs.
            if (event.getCode() == KeyCode.V && event.isShortcutDown() && handlePaste()) {
                event.consume();
            }
        };
        inputArea.addEventFilter(KeyEvent.KEY_PRESSED, inputAreaKeyPressedHandler);

        // ====== TextArea 随内容自动长高 ======
        double minInputHeight = 78;
        double maxInputHeight = 220.0;

        inputArea.setPrefHeight(minInputHeight);

        // The old text listener is detached for the same reason: re-running setup must not double
        // the revision counting or the composing notifications.
        if (inputAreaTextChangeListener != null) {
            inputArea.textProperty().removeListener(inputAreaTextChangeListener);
        }
        inputAreaTextChangeListener = (obs, oldText, newText) -> {
            inputRevision++;
            String safeText = newText == null ? "" : newText;

            // An empty text is measured as a single space, so an empty box still gets one line's
            // height.
            Text textNode = new Text(safeText.isEmpty() ? " " : safeText);
            textNode.setFont(inputArea.getFont());

            double textHeight = textNode.getLayoutBounds().getHeight();
            double padding = 20;

            // The height is the measured text height plus 20 of padding, clamped to between 78 and
            // 220. For example, a text 150 high gives 170, and a text 300 high gives 220.
            double newHeight = Math.min(Math.max(minInputHeight, textHeight + padding), maxInputHeight);
            inputArea.setPrefHeight(newHeight);

            // 当用户输入内容时，发送输入状态更新
            if (!safeText.isBlank() && oldText != null && safeText.length() > oldText.length()) {
                sendComposingStateIfNeeded();
            }
            requestWindowsSpriteComposerOverlayRefresh();
        };
        inputArea.textProperty().addListener(inputAreaTextChangeListener);

        setupWindowsSpriteComposerEditor();
        requestWindowsSpriteComposerOverlayRefresh();
    }

    // On Windows, draws the composer text (with emoji sprites) in an overlay on top of the native TextArea.
    private void setupWindowsSpriteComposerEditor() {
        // The overlay is built only when the feature property is on (it defaults to "true"), the
        // OS is Windows, and the input area sits directly in a StackPane. Otherwise any earlier
        // overlay and its listeners are removed.
        if (!WINDOWS_SPRITE_COMPOSER_FEATURE_ENABLED
                || !BelieveConfig.isWindows()
                || inputArea == null
                || !(inputArea.getParent() instanceof StackPane)) {
            teardownWindowsSpriteComposerEditor();
            windowsSpriteComposerEnabled = false;
            return;
        }

        StackPane shell = (StackPane) inputArea.getParent();
        windowsSpriteComposerEnabled = true;

        // The flow and overlay are reused across repeated setup calls. The overlay is
        // mouse-transparent, so clicks and caret placement still reach the TextArea beneath.
        if (windowsSpriteComposerFlow == null) {
            windowsSpriteComposerFlow = new TextFlow();
            windowsSpriteComposerFlow.setLineSpacing(0);
            windowsSpriteComposerFlow.setTextAlignment(TextAlignment.LEFT);
            windowsSpriteComposerFlow.setMouseTransparent(true);
            windowsSpriteComposerFlow.setPickOnBounds(false);
        }
        if (windowsSpriteComposerOverlay == null) {
            windowsSpriteComposerOverlay = new StackPane(windowsSpriteComposerFlow);
            windowsSpriteComposerOverlay.setMouseTransparent(true);
            windowsSpriteComposerOverlay.setPickOnBounds(false);
            windowsSpriteComposerOverlay.setManaged(false);
            StackPane.setAlignment(windowsSpriteComposerFlow, Pos.TOP_LEFT);
            StackPane.setMargin(windowsSpriteComposerFlow, new Insets(8, 6, 8, 6));
            windowsSpriteComposerClip = new Rectangle();
            windowsSpriteComposerOverlay.setClip(windowsSpriteComposerClip);
        } else if (windowsSpriteComposerOverlay.getParent() != null
                && windowsSpriteComposerOverlay.getParent() != shell) {
            ((Pane) windowsSpriteComposerOverlay.getParent()).getChildren().remove(windowsSpriteComposerOverlay);
        }
        if (!shell.getChildren().contains(windowsSpriteComposerOverlay)) {
            shell.getChildren().add(windowsSpriteComposerOverlay);
        }

        // The text listener is replaced on every setup, so repeated calls never stack duplicate
        // listeners.
        if (windowsSpriteComposerTextListener != null) {
            inputArea.textProperty().removeListener(windowsSpriteComposerTextListener);
        }
        windowsSpriteComposerTextListener = (obs, oldValue, newValue) ->
                requestWindowsSpriteComposerOverlayRefresh();
        inputArea.textProperty().addListener(windowsSpriteComposerTextListener);
        // The size and bounds listeners are attached once, guarded by the flag, until teardown
        // clears it.
        if (!windowsSpriteComposerSizeListenerBound) {
            windowsSpriteComposerWidthListener = (obs, oldValue, newValue) ->
                    requestWindowsSpriteComposerOverlayRefresh();
            windowsSpriteComposerHeightListener = (obs, oldValue, newValue) ->
                    requestWindowsSpriteComposerOverlayRefresh();
            inputArea.widthProperty().addListener(windowsSpriteComposerWidthListener);
            inputArea.heightProperty().addListener(windowsSpriteComposerHeightListener);
            windowsSpriteComposerBoundsListener = (obs, oldValue, newValue) ->
                    requestWindowsSpriteComposerOverlayRefresh();
            inputArea.boundsInParentProperty().addListener(windowsSpriteComposerBoundsListener);
            windowsSpriteComposerSizeListenerBound = true;
        }

        applyComposerThemeStyle(darkMode);
    }

    /**
     * Undoes setup: it detaches the listeners and the overlay and resets the cached render state,
     * so the next setup starts from scratch.
     */
    private void teardownWindowsSpriteComposerEditor() {
        if (inputArea != null) {
            if (windowsSpriteComposerTextListener != null) {
                inputArea.textProperty().removeListener(windowsSpriteComposerTextListener);
                windowsSpriteComposerTextListener = null;
            }
            if (windowsSpriteComposerSizeListenerBound) {
                if (windowsSpriteComposerWidthListener != null) {
                    inputArea.widthProperty().removeListener(windowsSpriteComposerWidthListener);
                }
                if (windowsSpriteComposerHeightListener != null) {
                    inputArea.heightProperty().removeListener(windowsSpriteComposerHeightListener);
                }
                if (windowsSpriteComposerBoundsListener != null) {
                    inputArea.boundsInParentProperty().removeListener(windowsSpriteComposerBoundsListener);
                }
                windowsSpriteComposerWidthListener = null;
                windowsSpriteComposerHeightListener = null;
                windowsSpriteComposerBoundsListener = null;
                windowsSpriteComposerSizeListenerBound = false;
            }
        }
        if (windowsSpriteComposerOverlay != null && windowsSpriteComposerOverlay.getParent() instanceof Pane) {
            ((Pane) windowsSpriteComposerOverlay.getParent()).getChildren().remove(windowsSpriteComposerOverlay);
        }
        // These are nulled even when the overlay had no Pane parent, so setup always rebuilds
        // them.
        windowsSpriteComposerOverlay = null;
        windowsSpriteComposerFlow = null;
        windowsSpriteComposerClip = null;
        windowsSpriteComposerLastText = null;
        windowsSpriteComposerLastWidth = -1.0;
        windowsSpriteComposerLastMaskState = false;
        windowsSpriteComposerRefreshPending = false;
    }

    /**
     * Coalesces a burst of text, size and bounds changes into one refresh on the FX thread. The
     * pending flag is cleared before the refresh runs, so a change made during the refresh
     * schedules another pass.
     */
    private void requestWindowsSpriteComposerOverlayRefresh() {
        if (windowsSpriteComposerRefreshPending) {
            return;
        }
        windowsSpriteComposerRefreshPending = true;
        Platform.runLater(() -> {
            windowsSpriteComposerRefreshPending = false;
            refreshWindowsSpriteComposerOverlay();
        });
    }

    private void refreshWindowsSpriteComposerOverlay() {
        if (!windowsSpriteComposerEnabled || windowsSpriteComposerFlow == null || inputArea == null) {
            return;
        }
        if (!(inputArea.getParent() instanceof StackPane) || windowsSpriteComposerOverlay == null || windowsSpriteComposerClip == null) {
            return;
        }
        StackPane shell = (StackPane) inputArea.getParent();
        Bounds inputBounds = inputArea.getBoundsInParent();
        double overlayWidth = Math.max(0, inputBounds.getWidth());
        double overlayHeight = Math.max(0, inputBounds.getHeight());

        // The overlay is unmanaged, so the StackPane never lays it out. It has to be placed and
        // sized by hand over the input area's bounds in the shared parent, and the clip keeps
        // content inside that box.
        windowsSpriteComposerOverlay.resizeRelocate(
                inputBounds.getMinX(),
                inputBounds.getMinY(),
                overlayWidth,
                overlayHeight);
        windowsSpriteComposerClip.setWidth(overlayWidth);
        windowsSpriteComposerClip.setHeight(overlayHeight);

        // Puts the overlay back if something removed it from the shell since setup.
        if (!shell.getChildren().contains(windowsSpriteComposerOverlay)) {
            shell.getChildren().add(windowsSpriteComposerOverlay);
        }

        String text = StringUtils.defaultString(inputArea.getText());
        boolean shouldMaskNow = shouldMaskNativeInputText();
        // The input area style is applied again only when the masking decision flips, not on every
        // refresh.
        if (shouldMaskNow != windowsSpriteComposerLastMaskState) {
            applyComposerInputAreaStyle(darkMode);
        }
        // An empty composer hides the overlay and resets the cached width to -1. The next
        // non-empty text then always misses the cache and builds fresh nodes.
        if (text.isEmpty()) {
            windowsSpriteComposerOverlay.setVisible(false);
            windowsSpriteComposerFlow.getChildren().clear();
            windowsSpriteComposerLastText = text;
            windowsSpriteComposerLastWidth = -1.0;
            return;
        }
        windowsSpriteComposerOverlay.setVisible(true);
        // The 16 matches the left and right margins of 6 set on the flow plus 2 more. For example,
        // an overlay 400 wide gives a flow 384 wide. The result is floored at 0 for very narrow
        // inputs.
        double flowWidth = Math.max(0, overlayWidth - 16);
        // Rebuilding emoji nodes costs more than this check. Same text, same theme and a width
        // change under half a pixel keep the current nodes, so small layout jitter never triggers
        // a rebuild.
        if (Objects.equals(text, windowsSpriteComposerLastText)
                && windowsSpriteComposerLastDarkMode == darkMode
                && Math.abs(flowWidth - windowsSpriteComposerLastWidth) < 0.5) {
            return;
        }
        windowsSpriteComposerLastText = text;
        windowsSpriteComposerLastDarkMode = darkMode;
        windowsSpriteComposerLastWidth = flowWidth;
        windowsSpriteComposerFlow.getChildren().clear();
        windowsSpriteComposerFlow.setPrefWidth(flowWidth);

        Font inputFont = inputArea.getFont();
        // These values apply only when the input area reports no font.
        double fontSize = inputFont == null ? 15.0 : inputFont.getSize();
        String fontFamily = inputFont == null ? "Segoe UI" : inputFont.getFamily();
        // Escapes double quotes so the family name stays inside the quoted CSS string built below.
        String safeFontFamily = fontFamily.replace("\"", "\\\"");
        String textStyle;
        if (darkMode) {
            // Locale.ROOT keeps the decimal separator a dot, so a size like 15.0 is written
            // "15.0px" and never "15,0px", which CSS would reject.
            textStyle = String.format(Locale.ROOT,
                    "-fx-fill: rgba(255,255,255,0.9); -fx-font-size: %.1fpx; -fx-font-family: \"%s\";",
                    fontSize, safeFontFamily);
        } else {
            textStyle = String.format(Locale.ROOT,
                    "-fx-fill: #1f2937; -fx-font-size: %.1fpx; -fx-font-family: \"%s\";",
                    fontSize, safeFontFamily);
        }

        // Text without emoji candidates skips sprite conversion and is drawn as a single Text node
        // in the same style.
        if (!EmojiRenderUtils.containsEmojiCandidate(text)) {
            Text fallback = new Text(text);
            fallback.setStyle(textStyle);
            windowsSpriteComposerFlow.getChildren().setAll(fallback);
            return;
        }

        List<Node> nodes = EmojiRenderUtils.toEmojiNodes(text, 16d, textStyle);
        // If conversion yields nothing, the plain text is shown as it is rather than leaving the
        // overlay blank.
        if (nodes == null || nodes.isEmpty()) {
            Text fallback = new Text(text);
            fallback.setStyle(textStyle);
            windowsSpriteComposerFlow.getChildren().setAll(fallback);
            return;
        }
        windowsSpriteComposerFlow.getChildren().setAll(nodes);
    }

    public void updateTitle(String title) {
        this.title = title;
        refreshDisplayedTitle();
    }

    /** Group nickname of this account set in this room's settings; null until changed there. */
    private volatile String selfDisplayNameOverride;

    public String getCurrentSelfDisplayNameForOutgoing() {
        return StringUtils.defaultIfBlank(selfDisplayNameOverride, currentUserReplyDisplayName());
    }

    /** Shows a new nickname of this account on its bubbles here and on later outgoing ones. */
    public void replaceSelfDisplayName(String newName) {
        if (StringUtils.isBlank(newName)) {
            return;
        }
        selfDisplayNameOverride = newName;
        MessageDisplayNameUpdateSupport.notifyChangedIndices(messages,
                MessageDisplayNameUpdateSupport.replaceMatchingSenders(messages, MessageBubble::isSelf, newName));
    }

    /** Shows a bell beside the title while this room's notifications are off. */
    public void updateNotificationEnabled(boolean enabled) {
        SVGPath muted = new SVGPath();
        muted.setContent("M8 2a4 4 0 0 0-4 4v3l-2 2v1h12v-1l-2-2V6a4 4 0 0 0-4-4zM6.5 13a1.5 1.5 0 0 0 3 0z");
        muted.getStyleClass().add("chat-title-muted");
        chatTitle.setContentDisplay(ContentDisplay.RIGHT);
        chatTitle.setGraphic(enabled ? null : muted);
    }

    /** Redraws the bubble of msgId so it shows the reactions now stored for it. */
    public void refreshMessageReactions(String msgId) {
        MessageBubble bubble = findMessageBubble(msgId);
        int index = bubble == null ? -1 : messages.indexOf(bubble);
        if (index >= 0) {
            messages.set(index, bubble);
        }
    }

    /** Applies a hazard selection that arrived for a diagnosis shown here; called off the FX thread. */
    public void applyAiHazardSelection(AiHazardSelectionSupport.SelectionPayload payload, String mergedBody) {
        Platform.runLater(() -> {
            MessageBubble bubble = payload == null ? null : findMessageBubble(payload.getSourceMsgId());
            int index = bubble == null ? -1 : messages.indexOf(bubble);
            if (index < 0) {
                return;
            }
            if (StringUtils.isNotBlank(mergedBody)) {
                bubble.setContent(mergedBody);
            }
            bubble.setAiHazardSelectedOptionIds(new ArrayList<>(payload.getSelectedOptionIds()));
            bubble.setAiHazardSubmitted(true);
            messages.set(index, bubble);
        });
    }

    public String getReportDisplayTitle() {
        return StringUtils.defaultIfBlank(chatTitle == null ? null : chatTitle.getText(), StringUtils.defaultIfBlank(title, roomId));
    }

    public List<MessageBubble> getReportableMessageSnapshot() {
        return new ArrayList<>(messages);
    }

    /** Sends text as a plain message even while a reply is pending here; returns its stanza id or null. */
    public String sendStandaloneTextMessage(String text) {
        MessageBubble replyTarget = pendingReplyTarget;
        pendingReplyTarget = null;
        try {
            return sendMessage(text);
        } finally {
            if (pendingReplyTarget == null) {
                pendingReplyTarget = replyTarget;
            }
        }
    }

    /** Sends a fresh copy of a composite message to this room and shows it; returns its stanza id or null. */
    public String forwardCompositeMessage(MessageBubble bubble) {
        try {
            CompositeMessage source = bubble.getCompositeMessage() != null ? bubble.getCompositeMessage()
                    : CompositeMessageSupport.parse(bubble.getContent());
            String body = CompositeMessageSupport.toWireBody(CompositeMessageSupport.copyForForward(source, null));
            if (StringUtils.isBlank(body)) {
                return null;
            }
            Message message = new Message();
            ChatImgAtt.setMessage(this, message);
            message.setBody(body);
            BelieveManager.getConnection().sendStanza(message);
            ChatImgAtt.saveSendedInfor(this, message, CompositeMessageSupport.TYPE, null);
            String time = TimestampConverter.formatToLocal(new Date());
            Platform.runLater(() -> addIncomingMessage(message.getStanzaId(), BelieveManager.getSessionManager().getStrUserBareJid(),
                    getCurrentSelfDisplayNameForOutgoing(), body, time, true, CompositeMessageSupport.TYPE, false, false));
            return message.getStanzaId();
        } catch (Exception ex) {
            logger.warn("[Forward][Composite] send failed roomId={} msgId={}", roomId, bubble == null ? null : bubble.getMsgId(), ex);
            return null;
        }
    }

    /** Adds the messages chosen in the share dialog to the favorites. */
    public void favoriteMessagesFromShare(List<MessageBubble> bubbles) {
        if (bubbles == null || bubbles.isEmpty()) {
            return;
        }
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                return addMessagesToFavorite(bubbles);
            }
        };
        task.setOnSucceeded(event -> showFavoriteNotification(true, task.getValue()));
        task.setOnFailed(event -> {
            logger.error("[favorite] share add failed count={} roomId={}", bubbles.size(), roomId, task.getException());
            showFavoriteNotification(false, bubbles.size());
        });
        Thread thread = new Thread(task, "ShareFavoriteTask");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Labels must be changed on the FX thread. Off that thread, the same updates are posted with
     * runLater.
     */
    private void refreshDisplayedTitle() {
        String visibleTitle = resolveVisibleChatTitle(title);
        if (Platform.isFxApplicationThread()) {
            chatTitle.setText(visibleTitle);
            refreshChannelHomeButton();
            refreshGroupAnnouncementBanner();
            return;
        }
        Platform.runLater(() -> {
            chatTitle.setText(visibleTitle);
            refreshChannelHomeButton();
            refreshGroupAnnouncementBanner();
        });
    }

    private void refreshChannelHomeButton() {
        if (channelHomeIcon == null) {
            return;
        }
        String dialogHomeUrl = resolveChannelDialogHomeUrl();
        // The home icon is shown, laid out and enabled only for a channel room with a non-blank
        // URL. The trimmed URL is kept as user data for the click handler.
        boolean visible = isChannelRoom() && StringUtils.isNotBlank(dialogHomeUrl);
        channelHomeIcon.setVisible(visible);
        channelHomeIcon.setManaged(visible);
        channelHomeIcon.setDisable(!visible);
        channelHomeIcon.setUserData(visible ? dialogHomeUrl.trim() : null);
    }

    private void refreshChannelHomeIconGraphic(boolean useDarkTheme) {
        if (channelHomeIcon == null) {
            return;
        }
        channelHomeIcon.setImage(createChannelHomeIconImage(useDarkTheme));
    }

    private WritableImage createChannelHomeIconImage(boolean useDarkTheme) {
        Group rawIconGroup = new Group();
        if (useDarkTheme) {
            rawIconGroup.getChildren().add(createSvgPath(
                    CHANNEL_HOME_DARK_PATH,
                    Color.WHITE));
        } else {
            Color frameColor = Color.web("#333333");
            rawIconGroup.getChildren().addAll(
                    createSvgPath(CHANNEL_HOME_LIGHT_BODY_PATH, frameColor),
                    createSvgPath(
                            CHANNEL_HOME_LIGHT_FRAME_PATH,
                            frameColor),
                    createSvgPath(
                            CHANNEL_HOME_LIGHT_DOOR_PATH,
                            Color.WHITE));
        }

        // Scales the icon to fit a 25x25 box, keeping its aspect ratio, then centres it with a 1.5
        // inset inside the 28x28 snapshot. For example, a path 16 wide and 16 high gives a scale
        // of 25/16 = 1.5625. The max with 1.0 avoids division by zero for empty bounds.
        Bounds iconBounds = rawIconGroup.getLayoutBounds();
        double availableSize = 25.0;
        double scale = Math.min(
                availableSize / Math.max(iconBounds.getWidth(), 1.0),
                availableSize / Math.max(iconBounds.getHeight(), 1.0));
        double scaledWidth = iconBounds.getWidth() * scale;
        double scaledHeight = iconBounds.getHeight() * scale;
        rawIconGroup.setScaleX(scale);
        rawIconGroup.setScaleY(scale);
        rawIconGroup.setTranslateX(CHANNEL_HOME_ICON_PADDING + (availableSize - scaledWidth) / 2.0 - iconBounds.getMinX() * scale);
        rawIconGroup.setTranslateY(CHANNEL_HOME_ICON_PADDING + (availableSize - scaledHeight) / 2.0 - iconBounds.getMinY() * scale);

        Group iconGroup = new Group(rawIconGroup);
        SnapshotParameters parameters = new SnapshotParameters();
        // A transparent fill keeps the snapshot background clear instead of white.
        parameters.setFill(Color.TRANSPARENT);
        return iconGroup.snapshot(parameters, new WritableImage(CHANNEL_HOME_ICON_SIZE, CHANNEL_HOME_ICON_SIZE));
    }

    private SVGPath createSvgPath(String pathData, Color fillColor) {
        SVGPath svgPath = new SVGPath();
        svgPath.setContent(pathData);
        svgPath.setFill(fillColor);
        return svgPath;
    }

    private String resolveChannelDialogHomeUrl() {
        if (!isChannelRoom()) {
            return "";
        }
        try {
            // A URL on pending channel info takes priority over stored channel info. Any failure
            // is logged at debug and treated as no URL.
            Channelnfor pendingInfo = ChatRevChannel.peekPendingChannelInfo(roomId);
            if (pendingInfo != null && StringUtils.isNotBlank(pendingInfo.getDialogHomeUrl())) {
                return pendingInfo.getDialogHomeUrl();
            }
            Channelnfor channelnfor = ChatRevChannel.getChannelInforNonBlocking(roomId);
            return channelnfor == null || !StringUtils.isNotBlank(channelnfor.getDialogHomeUrl())
                    ? ""
                    : channelnfor.getDialogHomeUrl();
        } catch (Exception ex) {
            logger.debug("resolveChannelDialogHomeUrl failed roomId={}", roomId, ex);
            return "";
        }
    }

    private void openChannelDialogHomeUrl() {
        // Reads the URL set by refreshChannelHomeButton, so the click opens what the icon last
        // showed.
        String dialogHomeUrl = channelHomeIcon == null || channelHomeIcon.getUserData() == null
                ? ""
                : String.valueOf(channelHomeIcon.getUserData()).trim();
        if (StringUtils.isBlank(dialogHomeUrl)) {
            logger.info("[BelieveTrace][ChannelDialogHome][open] skipped roomId={} reason=empty_url", roomId);
            return;
        }
        logger.info("[BelieveTrace][ChannelDialogHome][open] roomId={} url={}", roomId, dialogHomeUrl);
        BrowserUtils.openLink(dialogHomeUrl);
    }

    public void refreshGroupAnnouncementBanner() {
        Runnable refreshTask = () -> {
            if (groupAnnouncementBanner == null || groupAnnouncementLabel == null) {
                return;
            }
            String announcement = resolveGroupAnnouncementText();
            boolean visible = StringUtils.isNotBlank(announcement);
            groupAnnouncementBanner.setVisible(visible);
            groupAnnouncementBanner.setManaged(visible);
            groupAnnouncementLabel.setText(visible ? announcement : "");
            // Each refresh collapses the banner again, even if it was expanded before.
            groupAnnouncementExpanded = false;
            updateGroupAnnouncementBannerLayout();
        };
        if (Platform.isFxApplicationThread()) {
            refreshTask.run();
        } else {
            Platform.runLater(refreshTask);
        }
    }

    private String resolveGroupAnnouncementText() {
        // Announcements are shown only for groups whose room id is non-blank and does not start
        // with "public_". Lookup errors result in no banner.
        if (!isGroup || StringUtils.isBlank(roomId) || roomId.startsWith("public_")) {
            return "";
        }
        try {
            MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
            String description = mucBaseInfor == null ? "" : mucBaseInfor.getDescription();
            return normalizeGroupAnnouncementText(description);
        } catch (Exception ex) {
            logger.debug("resolveGroupAnnouncementText failed roomId={}", roomId, ex);
            return "";
        }
    }

    private String normalizeGroupAnnouncementText(String description) {
        return GroupAnnouncementSupport.extractDisplayText(description, logger, roomId);
    }

    @FXML
    private void handleGroupAnnouncementBannerToggle() {
        // The toggle does nothing unless the expand button is currently shown, meaning the text
        // exceeds three lines.
        if (groupAnnouncementExpandButton == null || !groupAnnouncementExpandButton.isVisible()) {
            return;
        }
        groupAnnouncementExpanded = !groupAnnouncementExpanded;
        updateGroupAnnouncementBannerLayout();
    }

    private void updateGroupAnnouncementBannerLayout() {
        if (groupAnnouncementBanner == null || groupAnnouncementLabel == null || groupAnnouncementExpandButton == null) {
            return;
        }
        // A hidden or empty banner clears the height limit and hides the button right away, with
        // no layout measurement needed.
        if (!groupAnnouncementBanner.isManaged() || StringUtils.isBlank(groupAnnouncementLabel.getText())) {
            groupAnnouncementLabel.setMaxHeight(Region.USE_COMPUTED_SIZE);
            groupAnnouncementExpandButton.setVisible(false);
            groupAnnouncementExpandButton.setManaged(false);
            return;
        }
        // Measurement is deferred to a later pulse so the label has a scene and a width. If either
        // is still missing, the layout is left unchanged.
        Platform.runLater(() -> {
            if (groupAnnouncementBanner.getScene() == null) {
                return;
            }
            double wrappingWidth = resolveGroupAnnouncementWrappingWidth();
            if (wrappingWidth <= 0) {
                return;
            }
            double lineHeight = computeLabelLineHeight(groupAnnouncementLabel);
            if (lineHeight <= 0) {
                groupAnnouncementLabel.setMaxHeight(Region.USE_COMPUTED_SIZE);
                return;
            }
            int lineCount = computeWrappedLineCount(groupAnnouncementLabel, wrappingWidth, lineHeight);
            // Text over three lines can be expanded. When collapsed, the label is capped at three
            // lines plus 2px. For example, a line height of 20 gives ceil(60) + 2 = 62.
            boolean expandable = lineCount > GROUP_ANNOUNCEMENT_MAX_LINES;
            groupAnnouncementExpandButton.setManaged(expandable);
            groupAnnouncementExpandButton.setVisible(expandable);
            // The button is rotated -90 when expanded and 90 when collapsed.
            groupAnnouncementExpandButton.setRotate(groupAnnouncementExpanded ? -90 : 90);
            groupAnnouncementBanner.setCursor(expandable ? Cursor.HAND : Cursor.DEFAULT);
            if (expandable && !groupAnnouncementExpanded) {
                groupAnnouncementLabel.setMaxHeight(Math.ceil(lineHeight * GROUP_ANNOUNCEMENT_MAX_LINES) + 2);
            } else {
                groupAnnouncementLabel.setMaxHeight(Region.USE_COMPUTED_SIZE);
            }
        });
    }

    private double resolveGroupAnnouncementWrappingWidth() {
        double labelWidth = groupAnnouncementLabel.getWidth();
        if (labelWidth > 0) {
            return labelWidth;
        }
        double bannerWidth = groupAnnouncementBanner.getWidth();
        double tagWidth = groupAnnouncementTag == null ? 0 : groupAnnouncementTag.getWidth();
        if (bannerWidth <= 0) {
            return 0;
        }
        // Used only before the label has a width. The tag width and fixed 28 + 56 of spacing are
        // subtracted, never going below 80. For example, banner 400 and tag 60 give 256.
        return Math.max(80d, bannerWidth - tagWidth - 28d - 56d);
    }

    private double computeLabelLineHeight(Label label) {
        Text helper = new Text("Ag");
        helper.setFont(label.getFont());
        return Math.ceil(helper.getLayoutBounds().getHeight());
    }

    private int computeWrappedLineCount(Label label, double wrappingWidth, double lineHeight) {
        // Blank text is measured as a single space so the count stays at one line.
        Text helper = new Text(StringUtils.defaultIfBlank(label.getText(), " "));
        helper.setFont(label.getFont());
        helper.setWrappingWidth(wrappingWidth);
        double totalHeight = helper.getLayoutBounds().getHeight();
        // Rounds the text height up to whole lines, with at least one line. Lines are never
        // divided by less than 1, so a zero line height cannot divide by zero. For example, a
        // height of 61 with a 20 line height gives 4.
        return Math.max(1, (int) Math.ceil(totalHeight / Math.max(1, lineHeight)));
    }

    private void sendComposingStateIfNeeded() {
        // Rooms whose id starts with "public_" and blank room ids never send typing state.
        if (StringUtils.isBlank(roomId) || roomId.startsWith("public_")) {
            return;
        }
        long now = System.currentTimeMillis();
        // Composing is sent at most once per 5000 ms per controller. The timestamp advances only
        // after a send succeeds, so a skipped or failed send is retried on the next keystroke
        // instead of waiting out the window.
        if (now - lastComposingSentAt < COMPOSING_SEND_INTERVAL_MS) {
            return;
        }
        if (sendChatStateMessage(ChatState.composing)) {
            lastComposingSentAt = now;
        }
    }

    private boolean sendChatStateMessage(ChatState chatState) {
        Message message = new Message();
        message.setStanzaId(UUID.randomUUID().toString());
        message.addExtension(new ChatStateExtension(chatState));
        if (isGroup()) {
            message.setType(Message.Type.groupchat);
        } else {
            message.setType(Message.Type.chat);
        }
        try {
            message.setTo(JidCreate.entityBareFrom(roomId));
            ReconnectService reconnectService = ReconnectService.getInstance();
            String skipReason = null;
            // Checks run in a fixed order, and only the first matching reason is logged. Any of
            // them makes the method return false without touching the connection.
            if (reconnectService.isReconnectInProgress()) {
                skipReason = "reconnect_in_progress";
            } else if (reconnectService.hasRecentPingFailure()) {
                skipReason = "recent_ping_failure";
            } else if (!ChatBelieve.isConnectionReady()) {
                skipReason = "connection_not_ready";
            }
            if (skipReason != null) {
                logger.debug("[typing] skip send roomId={} state={} reason={}", roomId, chatState, skipReason);
                return false;
            }
            BelieveManager.getConnection().sendStanza(message);
            logger.debug("[typing] sent roomId={} state={} stanzaId={}", roomId, chatState, message.getStanzaId());
            return true;
        } catch (Exception ex) {
            logger.debug("[typing] send failed roomId={} state={}", roomId, chatState, ex);
            return false;
        }
    }

    private boolean handleIncomingTypingState(Message message) {
        ExtensionElement extensionElement = message.getExtension("composing", "http://jabber.org/protocol/chatstates");
        // Returns true whenever the stanza carried a composing state, even when it is ignored for
        // a blank sender or for the current user. This tells the caller the stanza was a typing
        // notice, not a chat message.
        if (extensionElement instanceof ChatStateExtension chatStateExtension
                && chatStateExtension.getChatState() == ChatState.composing) {
            String senderId = resolveTypingSenderId(message);
            if (StringUtils.isBlank(senderId)) {
                return true;
            }
            // The user's own composing echo is dropped, compared case-insensitively on the bare
            // JID, so the indicator never shows the local user.
            if (senderId.equalsIgnoreCase(BelieveManager.getSessionManager().getStrUserBareJid())) {
                return true;
            }
            // The typing timestamp is refreshed on every notice. Entries older than 5000 ms are
            // removed by pruneExpiredTypingUsers.
            typingUsers.put(senderId, System.currentTimeMillis());
            typingUserDisplayNames.put(senderId, resolveTypingSenderDisplayName(message, senderId));
            updateTypingIndicator();
            // Restarting the 250 ms timer on each notice keeps the refresh pending while notices
            // keep arriving.
            typingIndicatorRefreshTimer.playFromStart();
            return true;
        }
        return false;
    }

    private void clearTypingStateForMessage(Message message) {
        String senderId = resolveTypingSenderId(message);
        if (StringUtils.isBlank(senderId)) {
            return;
        }
        // Display names are removed only when the sender was actually typing. This keeps the two
        // maps in step and avoids a UI refresh for senders who were not shown.
        if (typingUsers.remove(senderId) != null) {
            typingUserDisplayNames.remove(senderId);
            updateTypingIndicator();
        }
    }

    private String resolveTypingSenderId(Message message) {
        if (message == null || message.getFrom() == null) {
            return "";
        }
        try {
            RevUser revUser = ChatRevUserInfor.getRevUserInfor(message, true);
            if (revUser != null && StringUtils.isNotBlank(revUser.getFromJid())) {
                return revUser.getFromJid();
            }
        } catch (Exception ex) {
            logger.debug("[typing] resolve sender id failed roomId={} stanzaId={}", roomId, message.getStanzaId(), ex);
        }
        // Falls back to the stanza's bare JID when the user lookup fails or returns a blank JID.
        // The result is never blank once the sender is non-null.
        return message.getFrom().asBareJid().asUnescapedString();
    }

    private String resolveTypingSenderDisplayName(Message message, String senderId) {
        if (message != null && message.getFrom() != null) {
            // In group chat the resource part is used as the nickname first. The directory lookup
            // and the JID-derived fallback are tried only after it.
            Resourcepart resource = message.getFrom().getResourceOrNull();
            if (resource != null && StringUtils.isNotBlank(resource.toString())) {
                return resource.toString();
            }
        }
        String displayName = resolveDisplayName(senderId);
        if (StringUtils.isNotBlank(displayName)) {
            return displayName;
        }
        return MessageSenderResolver.extractDisplayFallback(senderId);
    }

    private void pruneExpiredTypingUsers() {
        long now = System.currentTimeMillis();
        typingUsers.entrySet().removeIf(entry -> (now - entry.getValue()) > COMPOSING_VISIBLE_TIMEOUT_MS);
        // Names are trimmed to the remaining keys so the two maps always hold the same senders.
        typingUserDisplayNames.keySet().retainAll(typingUsers.keySet());
        updateTypingIndicator();
    }

    private void updateTypingIndicator() {
        // Everything touching nodes runs on the FX thread. Off-thread callers are deferred with
        // runLater, so the maps may change again before the task runs.
        Runnable updateTask = () -> {
            if (chatSubtitle != null) {
                chatSubtitle.setText("");
                chatSubtitle.setVisible(false);
                chatSubtitle.setManaged(false);
            }
            if (typingIndicatorContainer == null) {
                return;
            }
            boolean hasTypingUsers = !typingUsers.isEmpty();
            typingIndicatorContainer.setVisible(hasTypingUsers);
            typingIndicatorContainer.setManaged(hasTypingUsers);
            refreshMessageListPadding();
            if (!hasTypingUsers) {
                if (typingDotsTimeline != null) {
                    typingDotsTimeline.stop();
                    // Resets the dots to their first frame so the next show does not start
                    // mid-animation.
                    animateTypingDots(0);
                }
                if (typingAnimationCard != null) {
                    typingAnimationCard.setVisible(false);
                    typingAnimationCard.setManaged(false);
                }
                if (typingAvatarStack != null) {
                    typingAvatarStack.getChildren().clear();
                }
                return;
            }
            refreshTypingAvatarStack();
            if (typingAnimationCard != null) {
                typingAnimationCard.setVisible(true);
                typingAnimationCard.setManaged(true);
            }
            if (typingDotsTimeline != null && typingDotsTimeline.getStatus() != Animation.Status.RUNNING) {
                typingDotsTimeline.playFromStart();
            }
        };
        if (Platform.isFxApplicationThread()) {
            updateTask.run();
        } else {
            Platform.runLater(updateTask);
        }
    }

    private void refreshMessageListPadding() {
        if (messageList == null) {
            return;
        }
        boolean hasTypingUsers = typingIndicatorContainer != null
                && typingIndicatorContainer.isVisible()
                && typingIndicatorContainer.isManaged();
        boolean historyOverlayVisible = historyLoadingContainer != null
                && historyLoadingContainer.isVisible()
                && historyLoadingContainer.isManaged();
        double topPadding = DEFAULT_MESSAGE_LIST_PADDING.getTop();
        // While the history overlay shows, top padding is at least 40 and the list is pushed down
        // by the overlay's height, so the first rows are not hidden under it.
        if (historyOverlayVisible) {
            topPadding = Math.max(topPadding, HISTORY_OVERLAY_TOP_PADDING);
        }
        // The bottom padding grows from 8 to 64 while someone types, so the last message stays
        // above the indicator.
        double bottomPadding = hasTypingUsers
                ? TYPING_VISIBLE_MESSAGE_LIST_PADDING.getBottom()
                : DEFAULT_MESSAGE_LIST_PADDING.getBottom();
        double listTopOffset = historyOverlayVisible ? resolveHistoryOverlayListOffset() : 0d;
        StackPane.setMargin(messageList, new Insets(listTopOffset, 0, 0, 0));
        messageList.setPadding(new Insets(
                topPadding,
                DEFAULT_MESSAGE_LIST_PADDING.getRight(),
                bottomPadding,
                DEFAULT_MESSAGE_LIST_PADDING.getLeft()));
    }

    private double resolveHistoryOverlayListOffset() {
        if (historyLoadingContainer == null) {
            return HISTORY_OVERLAY_LIST_OFFSET_FALLBACK;
        }
        // CSS and layout are forced first so prefHeight reflects the overlay's current content on
        // first display.
        historyLoadingContainer.applyCss();
        historyLoadingContainer.layout();
        double overlayHeight = historyLoadingContainer.prefHeight(-1);
        if (overlayHeight <= 0d || Double.isNaN(overlayHeight)) {
            overlayHeight = historyLoadingContainer.getBoundsInParent().getHeight();
        }
        if (overlayHeight <= 0d || Double.isNaN(overlayHeight)) {
            overlayHeight = HISTORY_OVERLAY_LIST_OFFSET_FALLBACK;
        }
        Insets overlayMargin = StackPane.getMargin(historyLoadingContainer);
        double marginTop = overlayMargin == null ? 0d : overlayMargin.getTop();
        double marginBottom = overlayMargin == null ? 0d : overlayMargin.getBottom();
        // Returns at least 36. For example, a 28-high overlay with margins 4 and 4 gives max(36,
        // 36) = 36, while a 40-high one gives 48.
        return Math.max(HISTORY_OVERLAY_LIST_OFFSET_FALLBACK, overlayHeight + marginTop + marginBottom);
    }

    private void logLoadedMessageWindow(String stage) {
        try {
            int count = messages == null ? 0 : messages.size();
            MessageBubble first = count > 0 ? messages.get(0) : null;
            MessageBubble last = count > 0 ? messages.get(count - 1) : null;
            String firstTs = first == null ? "" : StringUtils.defaultString(first.getTimestamp());
            String lastTs = last == null ? "" : StringUtils.defaultString(last.getTimestamp());
            String firstMsgId = first == null ? "" : StringUtils.defaultString(first.getMsgId());
            String lastMsgId = last == null ? "" : StringUtils.defaultString(last.getMsgId());
            double scrollValue = verticalScrollBar == null ? -1d : verticalScrollBar.getValue();
            double scrollMax = verticalScrollBar == null ? -1d : verticalScrollBar.getMax();
            logger.info("[CHAT_WINDOW_RANGE] stage={} roomId={} loadedCount={} firstTs={} lastTs={} firstMsgId={} lastMsgId={} hasMoreMessages={} lastTimestamp={} scroll={}/{}",
                    stage, roomId, count, firstTs, lastTs, firstMsgId, lastMsgId,
                    hasMoreMessages, lastTimestamp, scrollValue, scrollMax);
        } catch (Exception ex) {
            logger.debug("logLoadedMessageWindow failed stage={} roomId={}", stage, roomId, ex);
        }
    }

    private String resolveVisibleChatTitle(String rawTitle) {
        // Direct chats keep the given title. For groups, a non-default subject gets the member
        // count appended. Otherwise only the count is shown. Any lookup error falls back to the
        // given title.
        if (!isGroup || StringUtils.isBlank(roomId)) {
            return rawTitle;
        }
        try {
            MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
            int memberCount = GroupTitleUtils.countDistinctMembers(
                    MUCItemMemberDAO.findByRoomJid(roomId));
            String subject = mucBaseInfor == null ? null : mucBaseInfor.getSubject();
            if (StringUtils.isNotBlank(subject) && !GroupTitleUtils.isDefaultGroupTitle(subject)) {
                return GroupTitleUtils.appendMemberCount(subject, memberCount);
            }
            return GroupTitleUtils.appendMemberCount("", memberCount);
        } catch (Exception ex) {
            logger.debug("resolveVisibleChatTitle failed roomId={} rawTitle={}", roomId, rawTitle, ex);
            return rawTitle;
        }
    }

    private void enableDragAndDrop(TextArea inputArea, ObservableList<MessageBubble> messages, ListView<MessageBubble> messageList) {
        inputArea.setOnDragOver(event -> {
            // Drags that start in the same text area are not accepted, and only file drags are
            // offered COPY.
            if (event.getGestureSource() != inputArea && event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });

        inputArea.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;

            if (db.hasFiles() || db.hasImage()) {
                Stage stage = (Stage) chatTitle.getScene().getWindow();
                // When sending is not allowed, the handler returns before setDropCompleted and
                // consume, so the drop is left unfinished.
                if (!ensureCanSendToCurrentRoom(stage)) {
                    return;
                }
                List<File> droppedFiles = resolveDroppedFilesForUpload(db);
                // Only a non-empty upload list counts as a completed drop. Otherwise a failure
                // notice is shown and the drop reports false.
                if (!droppedFiles.isEmpty()) {
                    success = true;
                    queueFilesForPendingSend(stage, droppedFiles);
                } else {
                    PromptBox.showNotification(stage,
                            BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                            BelieveManager.getI18nUtil().get("message.chatroom.attach.upload.failed", "拖拽圖片失敗，請稍後再試"),
                            true, 360, 90);
                }
            }

            event.setDropCompleted(success);
            event.consume();
        });
    }

    private TextFlow buildMessageContent(String content) {
        return buildMessageContent(content, null);
    }

    private TextFlow buildMessageContent(String content, String keyword) {
        TextFlow flow = new TextFlow();
        flow.setLineSpacing(2);
        // The order matters: decode, then strip markup, then normalize anchors. Anchor detection
        // and the URL scan below see the final text, which is also stored as user data.
        content = UnicodeUtils.decodeIfUnicode(content, 1);
        content = ChatChannelUtils.stripInlineMarkup(content);
        content = normalizeAnchorMarkup(content);
        flow.setUserData(content);
        if (containsHtmlAnchor(content)) {
            try {
                if (parseHtmlLinks(flow, content, keyword)) {
                    return flow;
                }
            } catch (Exception ex) {
                logger.warn("parseHtmlLinks failed, fallback to plain text", ex);
                // A partial anchor render is cleared before the plain-text path rebuilds the flow,
                // so no nodes are duplicated.
                flow.getChildren().clear();
            }
        }

        Pattern urlPattern = Pattern.compile("(https?://[^\\s\\[\\]]+)|(\\[(https?://[^\\s\\[\\]]+)\\])");
        Matcher matcher = urlPattern.matcher(content);
        int lastEnd = 0;
        while (matcher.find()) {
            if (matcher.start() > lastEnd) {
                String textBefore = content.substring(lastEnd, matcher.start());
                appendHighlightedText(flow, textBefore, keyword, "text");
            }

            String fullMatch = matcher.group(0);
            boolean inBrackets = false;
            String url;
            if (fullMatch.startsWith("[") && fullMatch.endsWith("]")) {
                url = matcher.group(3);
                inBrackets = true;
            } else {
                url = matcher.group(1);
            }
            if (url == null) {
                url = fullMatch;
            }

            String wrappedUrl = addSoftBreaks(url);

            // Only bracketed URLs ending in a common image extension, with an optional query, are
            // previewed inline. If loading fails or errors, the URL falls through to a clickable
            // link.
            if (inBrackets && url.matches("(?i)^https?://[^\\s]+\\.(png|jpg|jpeg|gif|bmp)(\\?.*)?$")) {
                try {
                    Image img = ImageFromUrl.getImageFromUrl(url);
                    if (img != null && !img.isError()) {
                        ImageView imageView = createImageView(img);
                        imageView.setOnMouseClicked(e -> {
                            showImageInNewWindow(imageView.getImage(), fullMatch);
                            e.consume();
                        });
                        imageView.setStyle("-fx-cursor: hand;");
                        StackPane imgBubble = new StackPane();
                        imgBubble.getStyleClass().add("message-image-bubble");
                        imgBubble.getChildren().add(imageView);
                        flow.getChildren().add(imgBubble);

                        lastEnd = matcher.end();
                        continue;
                    }
                } catch (Exception e) {
                    logger.debug("Failed to load image preview for URL: {}", url);
                }
            }

            Text linkNode = new Text(wrappedUrl);
            linkNode.getStyleClass().add("link-text");
            String finalUrl = url;
            linkNode.setOnMouseClicked(e -> {
                BrowserUtils.openLink(finalUrl);
                e.consume();
            });
            flow.getChildren().add(linkNode);
            lastEnd = matcher.end();
        }
        if (lastEnd < content.length()) {
            appendHighlightedText(flow, content.substring(lastEnd), keyword, "text");
        }
        return flow;
    }

    private void applyTargetHighlightVisual(Node node, boolean highlighted, boolean isSelf) {
        if (node == null) {
            return;
        }
        final String styleKey = "replyTargetOriginalStyle";
        Object originalStyle = node.getProperties().get(styleKey);
        // The node's first style is saved once in its properties, so repeated highlight toggles
        // always go back to the original and never stack borders.
        if (originalStyle == null) {
            node.getProperties().put(styleKey, node.getStyle());
            originalStyle = node.getStyle();
        }

        String baseStyle = originalStyle == null ? "" : originalStyle.toString();
        if (!highlighted) {
            node.setStyle(baseStyle);
            return;
        }

        String highlightStyle = baseStyle == null ? "" : baseStyle;
        if (baseStyle != null
                && !baseStyle.isBlank()
                && !baseStyle.trim().endsWith(";")) {
            highlightStyle += ";";
        }
        highlightStyle += "-fx-border-color: #ffe66d;"
                + "-fx-border-width: 2.5;"
                + "-fx-border-radius: 18;"
                + "-fx-background-insets: 0;"
                + "-fx-effect: dropshadow(gaussian, rgba(255,230,109,0.75), 18, 0.28, 0, 0);";
        // Other people's bubbles also get a tinted background. The user's own bubbles get only the
        // border and glow.
        if (!isSelf) {
            highlightStyle += "-fx-background-color: rgba(255, 230, 109, 0.12);-fx-background-radius: 18;";
        }
        node.setStyle(highlightStyle);
    }

    /**
     * 将文本（含表情符号）追加到TextFlow中，并高亮其中与关键字匹配的部分。
     *
     * @param flow        目标 {@link TextFlow} 容器
     * @param text        待追加的纯文本内容，可为 {@code null} 或空字符串
     * @param keyword     需要高亮的关键字，匹配时不区分大小写
     * @param messageType 消息类型，用于决定默认字体样式（如 {@code notify} 使用灰色）
     */
    private void appendHighlightedText(TextFlow flow, String text, String keyword, String messageType) {
        if (text == null || text.isEmpty()) {
            return; // 空字符串直接返回
        }
        if (keyword == null || keyword.trim().isEmpty()) {
            String style = messageType.equals("notify")
                    ? "-fx-fill: gray; -fx-font-size: 14px;"
                    : "-fx-font-size: 14px;";
            flow.getChildren().addAll(
                    EmojiRenderUtils.toEmojiNodes(
                            addSoftBreaks(text), 14, style));
            return;
        }
        String lowerText = text.toLowerCase();
        String lowerKeyword = keyword.toLowerCase().trim();
        int fromIndex = 0;
        String style = messageType.equals("notify")
                ? "-fx-fill: gray; -fx-font-size: 14px;"
                : "-fx-font-size: 14px;";

        int matchIndex;
        // Search runs on lower-cased copies but slices the original text, so highlighted parts
        // keep their casing. Indices line up only while lower-casing keeps the length; for
        // example, "Hello" with keyword "LL" gives a match at 2, sliced as "ll" from the original.
        // The keyword is trimmed, so " ll " matches the same way.
        while ((matchIndex = lowerText.indexOf(lowerKeyword, fromIndex)) >= 0) {
            if (matchIndex > fromIndex) {
                flow.getChildren().addAll(
                        EmojiRenderUtils.toEmojiNodes(
                                addSoftBreaks(text.substring(fromIndex, matchIndex)), 14, style));
            }
            Label hitText = new Label(text.substring(matchIndex, matchIndex + lowerKeyword.length()));
            hitText.setStyle("-fx-background-color: #ffe66d;" +
                    "    -fx-background-radius: 10;" +
                    "    -fx-padding: 6 10 6 10;");
            flow.getChildren().add(hitText);
            // Moving past the whole hit makes matches non-overlapping: "aaa" with keyword "aa"
            // highlights only the first two characters, and the trailing "a" is added as plain
            // text.
            fromIndex = matchIndex + lowerKeyword.length();
        }
        if (fromIndex < text.length()) {
            flow.getChildren().addAll(
                    EmojiRenderUtils.toEmojiNodes(
                            addSoftBreaks(text.substring(fromIndex)), 14, style));
        }
    }
    
    private boolean parseHtmlLinks(TextFlow flow, String html, String keyword) {
        String textStyle = "-fx-font-size: 14px;";
        Matcher matcher = HTML_ANCHOR_PATTERN.matcher(StringUtils.defaultString(html));
        int lastIndex = 0;
        boolean found = false;
        while (matcher.find()) {
            found = true;
            // This slices the original html by the matcher's positions. A null html yields no
            // match and returns before any substring, so the positions always refer to the same
            // non-null string.
            String before = html.substring(lastIndex, matcher.start());
            appendHtmlPlainText(flow, before, keyword, textStyle);

            // The quoted value is used only when it is not blank. For href="" this falls to group
            // 3, which is null there, so href becomes "".
            String hrefValue = StringUtils.isNotBlank(matcher.group(2)) ? matcher.group(2) : matcher.group(3);
            String href = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(hrefValue).trim());
            String linkText = cleanupHtmlSegment(matcher.group(4));
            if (StringUtils.isBlank(linkText)) {
                linkText = href;
            }
            flow.getChildren().add(createClickableLinkText(linkText, href));
            lastIndex = matcher.end();
        }

        // With no anchor the flow is left untouched and false is returned, so the caller can
        // render the content another way.
        if (!found) {
            return false;
        }

        // The text after the last anchor is appended only when at least one link was found.
        String tail = html.substring(lastIndex);
        appendHtmlPlainText(flow, tail, keyword, textStyle);
        return true;
    }

    private boolean containsHtmlAnchor(String content) {
        String normalized = StringUtils.defaultString(content);
        // Both the literal and the once-escaped form of an anchor count as a hit.
        return normalized.contains("<a ") || normalized.contains("&lt;a ");
    }

    private String normalizeAnchorMarkup(String content) {
        String normalized = StringUtils.defaultString(content);
        // This unescapes at most twice so doubly escaped markup still becomes real tags:
        // "&amp;lt;a " becomes "&lt;a " and then "<a ". It stops early once a pass changes
        // nothing.
        for (int i = 0; i < 2; i++) {
            String unescaped = StringEscapeUtils.unescapeHtml4(normalized);
            if (StringUtils.equals(unescaped, normalized)) {
                break;
            }
            normalized = unescaped;
        }
        return normalized;
    }

    private void appendHtmlPlainText(TextFlow flow, String htmlSegment, String keyword, String textStyle) {
        String plainText = addSoftBreaks(cleanupHtmlSegment(htmlSegment));
        if (plainText.isEmpty()) {
            return;
        }
        if (keyword != null && !keyword.trim().isEmpty()) {
            appendHighlightedText(flow, plainText, keyword, "text");
        } else {
            flow.getChildren().addAll(EmojiRenderUtils.toEmojiNodes(plainText, 14, textStyle));
        }
    }

    private String cleanupHtmlSegment(String value) {
        String normalized = StringUtils.defaultString(value);
        // Unescaping comes first, so escaped tags turn into real tags and are stripped below with
        // the rest.
        normalized = StringEscapeUtils.unescapeHtml4(normalized);
        // <br> and </p> become newlines before the generic tag strip would remove them. For
        // example "a<br/>b</p>" becomes "a\nb\n".
        normalized = normalized.replaceAll("(?i)<br\\s*/?>", "\n");
        normalized = normalized.replaceAll("(?is)</p\\s*>", "\n");
        normalized = normalized.replaceAll("(?is)<p\\b[^>]*>", "");
        // Every remaining tag, including <p ...>, is dropped and only its text is kept.
        normalized = normalized.replaceAll("(?is)<[^>]+>", "");
        return normalized;
    }

    private Text createClickableLinkText(String displayText, String url) {
        // Soft breaks go into the shown text only. The click handler opens the url as given,
        // without zero-width spaces.
        String wrappedText = addSoftBreaks(displayText);
        Text linkNode = new Text(wrappedText);
        linkNode.getStyleClass().add("link-text");
        linkNode.setOnMouseClicked(e -> {
            BrowserUtils.openLink(url);
            e.consume();
        });
        return linkNode;
    }

    /**
     * This inserts a zero-width space after each delimiter character and after every 24
     * non-whitespace characters in a row, so a TextFlow can wrap long URLs. With 30 'x'
     * characters, a break goes after the 24th and the last 6 follow it.
     */
    private String addSoftBreaks(String value) {
        String text = StringUtils.defaultString(value);
        if (text.isEmpty()) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length() + 32);
        int runLength = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            builder.append(ch);
            // Whitespace resets the run without adding a break. '\n' and '\r' are whitespace
            // already.
            if (Character.isWhitespace(ch) || ch == '\n' || ch == '\r') {
                runLength = 0;
                continue;
            }
            runLength++;
            if (isSoftBreakDelimiter(ch) || runLength >= 24) {
                builder.append('\u200B');
                // The count restarts after every break, so the next forced break needs another 24
                // characters.
                runLength = 0;
            }
        }
        return builder.toString();
    }

    private boolean isSoftBreakDelimiter(char ch) {
        return "/?&#=\\-_.:%".indexOf(ch) >= 0;
    }

    private ImageView createImageView(Image image) {
        ImageView iv = new ImageView(image);
        iv.setPreserveRatio(true);
        iv.setFitWidth(400);
        iv.setFitHeight(300);
        iv.setSmooth(true);
        iv.setPickOnBounds(false);
        return iv;
    }

    private void refreshImageBubbleIfNeeded(MessageBubble item) {
        // The resolving flag keeps repeated cell refreshes from starting more than one load for
        // the same bubble.
        if (item == null || item.isImageResolved() || item.isImageResolving()) {
            return;
        }

        String source = item.getContent();
        if (source == null || source.isBlank()) {
            return;
        }

        // The flag is set before the thread starts, and both the success and failure handlers
        // clear it.
        item.setImageResolving(true);
        Task<Image> loadTask = new Task<>() {
            @Override
            protected Image call() {
                return loadBubbleImage(source);
            }
        };

        loadTask.setOnSucceeded(event -> {
            // Bottom state is read before refresh(), because the new image changes the cell
            // height.
            boolean wasAtBottom = shouldPreserveBottomAfterLayoutChange();
            item.setImageResolving(false);
            Image resolvedImage = loadTask.getValue();
            if (resolvedImage != null && !resolvedImage.isError()) {
                item.setImageContent(resolvedImage);
                item.setImageResolved(true);
                messageList.refresh();
                preserveBottomAfterLayoutChange(wasAtBottom);
            } else if (item.hasDirectImage()) {
                item.setImageResolved(true);
            }
        });

        loadTask.setOnFailed(event -> {
            item.setImageResolving(false);
            logger.debug("Deferred image refresh failed msgId={} source={}",
                    item.getMsgId(), source, loadTask.getException());
        });

        Thread thread = new Thread(loadTask, "chat-image-refresh-" + StringUtils.defaultIfBlank(item.getMsgId(), "unknown"));
        thread.setDaemon(true);
        thread.start();
    }

    private boolean isGifBubbleSource(String source) {
        // The .gif may be followed by a query. "a.gif?x=1" matches and "a.gifs" does not.
        return StringUtils.defaultString(source).trim().matches("(?i)^.+\\.gif(\\?.*)?$");
    }

    private Image loadBubbleImage(String source) {
        String normalizedSource = StringUtils.defaultString(source).trim();
        if (normalizedSource.isEmpty()) {
            return null;
        }
        // Only http and https sources go through ImageFromUrl. Anything else is treated as a local
        // file path.
        boolean isRemote = normalizedSource.startsWith("http://") || normalizedSource.startsWith("https://");
        if (isRemote) {
            return ImageFromUrl.getImageFromUrl(normalizedSource);
        }
        // Background loading is off because this already runs on a worker thread, so the image is
        // complete when returned.
        return new Image(new File(normalizedSource).toURI().toString(), false);
    }

    private void refreshVideoBubbleIfNeeded(MessageBubble item) {
        // Bubbles with a direct image, or whose thumbnail is resolved or in progress, are never
        // probed.
        if (item == null || item.hasDirectImage() || item.isImageResolved() || item.isImageResolving()) {
            return;
        }
        if (VideoPlayerStage.shouldAvoidEmbeddedMediaProbing()) {
            item.setImageResolving(false);
            logger.info("Skip embedded video thumbnail probing on Intel Mac msgId={}", item.getMsgId());
            return;
        }

        String source = item.getContent();
        if (source == null || source.isBlank()) {
            return;
        }

        item.setImageResolving(true);
        // Player setup, its callbacks and the snapshot all run on the JavaFX thread, which
        // Node.snapshot requires.
        Platform.runLater(() -> {
            try {
                String mediaSource = VideoPlayerStage.normalizeMediaSource(source);
                Media media = new Media(mediaSource);
                MediaPlayer mediaPlayer = new MediaPlayer(media);
                MediaView mediaView = new MediaView(mediaPlayer);
                mediaView.setFitWidth(VIDEO_PREVIEW_WIDTH);
                mediaView.setFitHeight(VIDEO_PREVIEW_HEIGHT);
                mediaView.setPreserveRatio(true);

                // Each call is guarded on its own, so dispose still runs when stop throws.
                Runnable cleanup = () -> {
                    try {
                        mediaPlayer.stop();
                    } catch (Exception ignored) {
                    }
                    try {
                        mediaPlayer.dispose();
                    } catch (Exception ignored) {
                    }
                };

                mediaPlayer.setOnError(() -> {
                    item.setImageResolving(false);
                    logger.debug("Video thumbnail load failed msgId={} source={} error={}",
                            item.getMsgId(), mediaSource, mediaPlayer.getError());
                    cleanup.run();
                });

                // The player is muted, paused and moved to the start so the captured frame is the
                // first one and no sound plays.
                mediaPlayer.setOnReady(() -> {
                    mediaPlayer.setMute(true);
                    mediaPlayer.pause();
                    mediaPlayer.seek(Duration.ZERO);

                    // This waits 260 ms after the seek before capturing the view.
                    PauseTransition captureDelay = new PauseTransition(Duration.millis(260));
                    captureDelay.setOnFinished(event -> {
                        try {
                            WritableImage snapshot = mediaView.snapshot(null, null);
                            // A snapshot of 1 pixel or less is ignored. The bubble then stays
                            // unresolved and can be probed again later.
                            if (snapshot != null && snapshot.getWidth() > 1 && snapshot.getHeight() > 1) {
                                item.setImageContent(snapshot);
                                item.setImageResolved(true);
                                messageList.refresh();
                            }
                        } catch (Exception ex) {
                            logger.debug("Video thumbnail snapshot failed msgId={} source={}",
                                    item.getMsgId(), mediaSource, ex);
                        } finally {
                            // The player is released whether or not capture succeeded.
                            item.setImageResolving(false);
                            cleanup.run();
                        }
                    });
                    Platform.runLater(captureDelay::play);
                });
            } catch (Exception ex) {
                item.setImageResolving(false);
                logger.debug("Video thumbnail init failed msgId={} source={}", item.getMsgId(), source, ex);
            }
        });
    }

    private void showImageInNewWindow(Image image) {
        showImageInNewWindow(image, null);
    }

    private void showImageInNewWindow(Image image, String fileUrl) {
        if (image == null) return;
        FileAddWatermark.clickImage(image, darkMode, fileUrl, null,
                buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
    }

    private AttachmentDownloadReportContext buildAttachmentDownloadReportContext() {
        // No report context is built without a room id, and null is passed on.
        if (StringUtils.isBlank(roomId)) {
            return null;
        }
        return AttachmentDownloadReportContext.forChatRoom(roomId);
    }

    private void openImagePreview(MessageBubble item, Image fallbackImage) {
        if (item == null) {
            if (fallbackImage != null) {
                FileAddWatermark.clickImage(fallbackImage, darkMode, (String) null, null,
                        buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
            }
            return;
        }

        // An image passed in by the caller is preferred over the one stored on the bubble.
        Image current = fallbackImage != null ? fallbackImage : item.getImageContent();
        // A resolved, error-free image opens at once without reloading.
        if (item.isImageResolved() && current != null && !current.isError()) {
            FileAddWatermark.clickImage(current, darkMode, item.getContent(), null,
                    buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
            return;
        }

        String source = StringUtils.defaultString(item.getContent()).trim();
        if (source.isEmpty()) {
            if (current != null) {
                FileAddWatermark.clickImage(current, darkMode, (String) null, null,
                        buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
            }
            return;
        }

        // Otherwise the full image is loaded off the JavaFX thread. Success stores it on the
        // bubble so later opens take the fast path above.
        Task<Image> fullImageTask = new Task<>() {
            @Override
            protected Image call() {
                return loadBubbleImage(source);
            }
        };
        fullImageTask.setOnSucceeded(event -> {
            Image resolved = fullImageTask.getValue();
            if (resolved != null && !resolved.isError()) {
                item.setImageContent(resolved);
                item.setImageResolved(true);
                FileAddWatermark.clickImage(resolved, darkMode, source, null,
                        buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
                return;
            }

            // A failed or errored load still opens the previously shown image if there is one.
            Image fallback = current != null ? current : item.getImageContent();
            if (fallback != null) {
                FileAddWatermark.clickImage(fallback, darkMode, source, null,
                        buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
            }
        });
        fullImageTask.setOnFailed(event -> {
            logger.debug("openImagePreview failed msgId={} source={}", item.getMsgId(), source, fullImageTask.getException());
            Image fallback = current != null ? current : item.getImageContent();
            if (fallback != null) {
                FileAddWatermark.clickImage(fallback, darkMode, source, null,
                        buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
            }
        });

        Thread t = new Thread(fullImageTask, "chat-image-open-" + StringUtils.defaultIfBlank(item.getMsgId(), "unknown"));
        t.setDaemon(true);
        t.start();
    }

    private String resolveImagePreviewWatermarkText() {
        String watermarkText = FileAddWatermark.resolveDefaultWatermarkText();
        // A blank watermark text is passed on as null.
        return StringUtils.defaultIfBlank(watermarkText, null);
    }

    /**
     * Pixels are copied into a new WritableImage. Width and height are truncated to int. Null is
     * returned for a zero size, and the source image is returned when it has no pixel reader or
     * the copy throws.
     */
    private Image normalizeClipboardImage(Image src) {
        if (src == null) return null;
        try {
            int w = (int) src.getWidth();
            int h = (int) src.getHeight();
            if (w <= 0 || h <= 0) return null;
            PixelReader pr = src.getPixelReader();
            if (pr == null) return src;
            WritableImage wi = new WritableImage(w, h);
            PixelWriter pw = wi.getPixelWriter();
            pw.setPixels(0, 0, w, h, pr, 0, 0);
            return wi;
        } catch (Exception e) {
            LogSanitizer.logException(e);
            return src;
        }
    }

    @FXML
    private void handleMenuClick(ActionEvent event) {
        try {
            Stage stage = (Stage) chatTitle.getScene().getWindow();
            // Channel rooms are handled before the group-setting check and open their own
            // settings.
            if (isChannelRoom()) {
                openChannelSetting();
                return;
            }
            if (!ensureCanOpenGroupSetting(stage)) {
                return;
            }
            if (!isGroup) {                   
                openSingleChatSetting();
                return;
            } else {
                // A room id starting with "public_" is a channel, and a group chat cannot be
                // created from it.
                if (roomId.startsWith("public_")) {
                    PromptBox.showNotification(stage,
                            BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                            "您好，【頻道】不能創建群聊。", true, 330, 80);
                    return;
                }

                LoadingDialog lightDialog;

                if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
                    lightDialog = new LoadingDialog(BelieveManager.getSessionManager().getStageGlobal(),
                            LoadingDialog.Theme.LIGHT,
                            BelieveManager.getI18nUtil().get("progress.Loading"));
                } else {
                    lightDialog = new LoadingDialog(BelieveManager.getSessionManager().getStageGlobal(),
                            LoadingDialog.Theme.DARK,
                            BelieveManager.getI18nUtil().get("progress.Loading"));
                }
                
                lightDialog.show();
                String currentRoomId = getRoomId();
                Task<List<MUCItemMember>> task = new Task<>() {
                    @Override
                    protected List<MUCItemMember> call() throws Exception {
                        // Members are preloaded only for ids containing "@conference". Otherwise
                        // null is handed to loadData.
                        if (currentRoomId != null && currentRoomId.contains("@conference")) {
                            return MUCItemMemberDAO.findByRoomJid(currentRoomId);
                        }
                        return null;
                    }
                };
                task.setOnSucceeded(e -> {
                    // The dialog is closed before the settings view is built. It is closed again
                    // in the catch only if building the view fails.
                    lightDialog.close();
                    try {
                        List<MUCItemMember> preloadedMembers = task.getValue();
                        // 的確是群聊，載入ChatRoomGroupSetting.fxml
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/messages/ChatRoomGroupSetting.fxml"));
                        Parent chatRoomSetRoot = loader.load();
                        ChatRoomGroupSettingController controller = loader.getController();
                        controller.setRightPane(rightPane);
                        controller.loadData(currentRoomId, preloadedMembers);
                        
                        Node centerContent = chatRoomSetRoot;

                        StackPane root = new StackPane();
                        root.setStyle("-fx-background-color: rgba(0,0,0,0.0);");
                        if (centerContent != null) {
                            StackPane.setAlignment(centerContent, Pos.CENTER_RIGHT);
                            root.getChildren().add(centerContent);

                            OverlayStage overlay = new OverlayStage((Stage) rootPane.getScene().getWindow(),
                                    centerContent,
                                    400,
                                    rootPane.getScene().getWindow().getHeight());
                            overlay.setBackAction(() -> controller.navigateBack());
                            overlay.show();
                        }                       
                    } catch (Exception ex) {
                        lightDialog.close();
                        logger.error("[BelieveTrace][ChatRoom][handleMenuClick] failed", ex);
                    }
                });
                // A failed member lookup only closes the dialog, and the settings view is not
                // opened.
                task.setOnFailed(e -> lightDialog.close());
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                thread.start();
            }           
        } catch (Exception e) {
            logger.error("[BelieveTrace][ChatRoom][handleMenuClick] fxml load failed", e);
        }
    }

    private void openChannelSetting() {
        try {
            Channelnfor channelInfo = resolveCurrentChannelInfo();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/messages/ChatRoomChannelSetting.fxml"));
            Parent channelSettingRoot = loader.load();
            ChatRoomChannelSettingController controller = loader.getController();
            controller.loadData(buildChannelSettingInfo(channelInfo), title);

            OverlayStage overlay = new OverlayStage((Stage) rootPane.getScene().getWindow(),
                    channelSettingRoot,
                    400,
                    rootPane.getScene().getWindow().getHeight());
            overlay.setBackAction(controller::navigateBack);
            overlay.show();
        } catch (Exception ex) {
            logger.error("[BelieveTrace][ChatRoom][openChannelSetting] failed roomId={}", roomId, ex);
        }
    }

    /**
     * The result is always a new object, even when baseInfo is null. A blank civetNo, name or home
     * URL is filled from the current room.
     */
    private Channelnfor buildChannelSettingInfo(Channelnfor baseInfo) {
        Channelnfor result = new Channelnfor();
        if (baseInfo != null) {
            result.setSortId(baseInfo.getSortId());
            result.setCivetNo(baseInfo.getCivetNo());
            result.setCivetType(baseInfo.getCivetType());
            result.setLastModifyTime(baseInfo.getLastModifyTime());
            result.setSubscribed(baseInfo.isSubscribed());
            result.setAcceptMsg(baseInfo.isAcceptMsg());
            result.setName(baseInfo.getName());
            result.setDesc(baseInfo.getDesc());
            result.setImg(baseInfo.getImg());
            result.setOrgan(baseInfo.getOrgan());
            result.setAutoCreateShortcut(baseInfo.isAutoCreateShortcut());
            result.setDialogHomeUrl(baseInfo.getDialogHomeUrl());
            result.setDatetime(baseInfo.getDatetime());
        }
        if (StringUtils.isBlank(result.getCivetNo())) {
            result.setCivetNo(extractCurrentChannelKey());
        }
        if (StringUtils.isBlank(result.getName())) {
            // The title is used first, then the label text, then "".
            result.setName(StringUtils.defaultIfBlank(title, chatTitle == null ? "" : chatTitle.getText()));
        }
        if (StringUtils.isBlank(result.getDialogHomeUrl())) {
            result.setDialogHomeUrl(resolveChannelDialogHomeUrl());
        }
        return result;
    }
    private Channelnfor resolveCurrentChannelInfo() {
        if (!isChannelRoom()) {
            return null;
        }
        try {
            String channelKey = extractCurrentChannelKey();
            if (StringUtils.isNotBlank(channelKey)) {
                // Local lookup uses the lower-cased key. If nothing is found there, the pending
                // channel info for the room is used.
                Channelnfor localChannel = ChannelnfoDAO.findByCivetno(channelKey.toLowerCase());
                if (localChannel != null) {
                    return localChannel;
                }
            }
            return ChatRevChannel.peekPendingChannelInfo(roomId);
        } catch (Exception ex) {
            logger.debug("resolveCurrentChannelInfo failed roomId={}", roomId, ex);
            return null;
        }
    }

    /**
     * This returns "" for rooms that are not channels. The domain is cut and a leading "public_"
     * is removed in any case: "public_News@host" becomes "News".
     */
    private String extractCurrentChannelKey() {
        if (!isChannelRoom()) {
            return "";
        }
        String channelKey = StringUtils.defaultString(roomId).trim();
        int atIndex = channelKey.indexOf("@");
        if (atIndex >= 0) {
            channelKey = channelKey.substring(0, atIndex);
        }
        return channelKey.replaceFirst("(?i)^public_", "");
    }

    private void openSingleChatSetting() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/messages/ChatRoomSingleSetting.fxml"));
            Parent singleSettingRoot = loader.load();
            ChatRoomSingleSettingController controller = loader.getController();
            controller.setRightPane(rightPane);
            controller.loadData(roomId, title);

            // The overlay is only built when loading produced a root. Any failure is logged and
            // leaves the chat view unchanged.
            javafx.scene.Node centerContent = singleSettingRoot;
            if (centerContent != null) {
                OverlayStage overlay = new OverlayStage(
                        (Stage) rootPane.getScene().getWindow(),
                        centerContent,
                        400,
                        rootPane.getScene().getWindow().getHeight()
                );
                overlay.setBackAction(controller::navigateBack);
                overlay.show();
            }
        } catch (Exception ex) {
            logger.error("[BelieveTrace][ChatRoom][openSingleChatSetting] failed roomId={}", roomId, ex);
        }
    }

    public void clearCurrentRoomMessagesForSetting() {
        Runnable clearTask = () -> {
            messages.clear();
            clearPendingReply();
            // Multi-select is left before the refresh so that no selection points at a bubble that
            // was just cleared.
            if (multiSelectMode) {
                exitMultiSelectMode();
            }
            highlightedMsgId = null;
            if (messageList != null) {
                messageList.refresh();
            }
            hideBadge();
        };
        // This may be called from a non-UI thread. The observable list and the ListView must only
        // be changed on the FX application thread, so the work is posted there when needed.
        if (Platform.isFxApplicationThread()) {
            clearTask.run();
        } else {
            Platform.runLater(clearTask);
        }
    }

    @FXML
    private void handleSend() {
        // Get entered text and strip whitespace characters
        String text = inputArea.getText().trim();
        boolean hasPendingAttachments = !pendingAttachments.isEmpty();
        MessageBubble replyTarget = pendingReplyTarget;
        String sendFingerprint = buildTextSendFingerprint(text, replyTarget);
        logSendTrace(
                "handle_send.enter",
                "textLength={} replyPending={} textPreview={}",
                text.length(),
                pendingReplyTarget != null,
                summarizeSendText(text));

        // This guard is checked before any other so that a second click or Enter while a send is
        // running returns at once and cannot queue a copy of the same text.
        if (textSendInFlight) {
            logSendTrace("handle_send.blocked", "reason=text_send_in_flight");
            return;
        }
        // The fingerprint is built from the text and the reply target, so the same words sent as a
        // reply to a different message do not count as a duplicate. Attachment-only sends skip
        // this check.
        if (!text.isEmpty() && shouldBlockDuplicateTextSend(sendFingerprint)) {
            logSendTrace("handle_send.blocked", "reason=duplicate_send_guard textPreview={}", summarizeSendText(text));
            return;
        }
        if (hasUploadingPendingAttachments()) {
            // The window is looked up defensively here because the prompt is optional. The block
            // happens even when no stage is available.
            Stage stage = inputArea != null && inputArea.getScene() != null ? (Stage) inputArea.getScene().getWindow() : null;
            if (stage != null) {
                PromptBox.showNotification(stage,
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("message.chatroom.attach.pending.wait", "附件仍在上傳中，請稍候"),
                        true,
                        360,
                        90);
            }
            logSendTrace("handle_send.blocked", "reason=pending_attachment_uploading");
            return;
        }

        if (!text.isEmpty() || hasPendingAttachments) {
            Stage stage = (Stage) inputArea.getScene().getWindow();
            // Only plain text with no attachments, in a room whose id does not start with
            // "public_", takes the optimistic path: the bubble is shown and the input cleared
            // before the network send, and a later failure leaves it as a pending record rather
            // than blocking the user.
            boolean optimisticTextOnly = !hasPendingAttachments && !text.isEmpty() && !getRoomId().startsWith("public_");
            if (optimisticTextOnly) {
                if (!ensureCanQueueTextToCurrentRoom(stage)) {
                    logSendTrace("handle_send.blocked", "reason=ensure_can_queue_failed removedFromGroup={}", removedFromGroup);
                    return;
                }
            } else if (!ensureCanSendToCurrentRoom(stage)) {
                logSendTrace("handle_send.blocked", "reason=ensure_can_send_failed connectionReady={} removedFromGroup={}",
                        ChatBelieve.isConnectionReady(), removedFromGroup);
                // An automatic retry is scheduled only while the connection is down. Being removed
                // from the group is final, so it is never retried.
                if (!removedFromGroup && !ChatBelieve.isConnectionReady()) {
                    scheduleAutoRetrySend(text);
                }
                return;
            }
            // A send that gets past the checks resets the retry counter, so the next outage starts
            // again from zero attempts.
            pendingAutoRetryAttempt = 0;
            // Attachments go out before the text. If any of them fails, the text is not sent
            // either, so a message never appears without the files it came with.
            if (!sendPendingAttachmentsSequentially()) {
                logSendTrace("handle_send.blocked", "reason=pending_attachment_send_failed");
                return;
            }

            if (!text.isEmpty()) {
                // The flag is reset in the finally block below, so an exception or the early
                // return for a null draft cannot leave the send button disabled for good.
                textSendInFlight = true;
                updateSendButtonDisabledState();
                String msgId;
                try {
                    if (optimisticTextOnly) {
                        OutgoingTextDraft draft = prepareOutgoingTextDraft(text, replyTarget, stage);
                        if (draft == null) {
                            // A null draft means the message could not be prepared. The input and
                            // the pending reply are kept so the user can try again.
                            return;
                        }

                        appendOutgoingBubble(draft.bubble());
                        inputArea.clear();
                        if (replyTarget != null) {
                            clearPendingReply();
                        }
                        // The attempt is recorded only after the bubble is on screen, so a send
                        // that fails before this point does not block an immediate resend of the
                        // same text.
                        markTextSendAttempt(sendFingerprint);
                        logSendTrace("handle_send.ui_done", "msgId={} messageCount={} pending=true",
                                draft.message().getStanzaId(),
                                messages == null ? -1 : messages.size());

                        boolean delivered;
                        try {
                            delivered = sendMessage(draft.message(), draft.replyTargetSnapshot());
                        } catch (XmppStringprepException ex) {
                            // A bad JID counts as not delivered rather than failing the whole
                            // send. The bubble is already shown and its pending record is left for
                            // the retry service.
                            delivered = false;
                            logger.error("[BelieveTrace][ChatRoom][handleSend] invalid JID while sending pending stanza roomId={} stanzaId={}",
                                    roomId, draft.message().getStanzaId(), ex);
                        }
                        if (delivered) {
                            // Delivery is confirmed only when the live send succeeded. Otherwise
                            // the pending record stays for the retry service to send later.
                            OutgoingMessageRetryService.getInstance().confirmDeliveredAsync(
                                    roomId,
                                    draft.message().getStanzaId(),
                                    "live_send");
                        }
                        msgId = draft.message().getStanzaId();
                        logSendTrace("handle_send.result", "msgId={} accepted=true delivered={}", msgId, delivered);
                    } else {
                        // Send a message. sendMessage returns the message id on success.
                        msgId = sendMessage(text);
                    }
                } finally {
                    textSendInFlight = false;
                    updateSendButtonDisabledState();
                }

                // On the non-optimistic path the bubble is added only after sendMessage returns an
                // id. A null id means the send failed, so nothing is shown and the input text is
                // kept.
                if (!optimisticTextOnly && msgId != null) {
                    logSendTrace("handle_send.result", "msgId={} success={}", msgId, true);
                    markTextSendAttempt(sendFingerprint);
                    String time = TimestampConverter.formatToLocal(new Date());
                    if (replyTarget != null) {
                        MessageBubble bubble = new MessageBubble(
                                msgId,
                                BelieveManager.getSessionManager().getStrUserBareJid(),
                                ContactsUtils.getMyContactItem().getName(),
                                text,
                                time,
                                true,
                                safeReplySender(replyTarget),
                                ReplyPreviewSupport.buildReplySummary(replyTarget),
                                resolveReplyTargetMessageKey(replyTarget)
                        );
                        appendMessage(bubble);
                        clearPendingReply();
                    } else {
                        MessageBubble bubble = new MessageBubble(
                                BelieveManager.getSessionManager().getStrUserBareJid(),
                                ContactsUtils.getMyContactItem().getName(),
                                text,
                                time,
                                true
                        );
                        bubble.setMsgId(msgId);
                        appendMessage(bubble);
                    }
                    inputArea.clear();
                    logSendTrace("handle_send.ui_done", "msgId={} messageCount={}", msgId, messages == null ? -1 : messages.size());
                }
            }
        } else {
            logSendTrace("handle_send.skip", "reason=empty_after_trim");
        }
    }

    /**
     * Retries the send every 2 seconds, up to 3 attempts, while the connection is down. For
     * example, attempts 1, 2 and 3 fire about 2, 4 and 6 seconds after the first failure. A fourth
     * call stops and resets the counter to 0.
     */
    private void scheduleAutoRetrySend(String pendingText) {
        if (pendingAutoRetryAttempt >= 3) {
            logSendTrace("auto_retry.stop", "reason=max_attempts textPreview={}", summarizeSendText(pendingText));
            pendingAutoRetryAttempt = 0;
            return;
        }
        pendingAutoRetryAttempt++;
        logSendTrace("auto_retry.schedule", "attempt={} textPreview={}", pendingAutoRetryAttempt, summarizeSendText(pendingText));

        PauseTransition retryDelay = new PauseTransition(Duration.seconds(2));
        retryDelay.setOnFinished(event -> {
            String currentText = inputArea.getText() == null ? "" : inputArea.getText().trim();
            // The retry fires only if the input still holds exactly the text that failed. Any
            // edit, or an empty text, cancels it so that changed content is never sent
            // automatically.
            if (!pendingText.equals(currentText) || pendingText.isEmpty()) {
                logSendTrace("auto_retry.cancel", "reason=text_changed attempt={}", pendingAutoRetryAttempt);
                pendingAutoRetryAttempt = 0;
                return;
            }
            if (removedFromGroup) {
                logSendTrace("auto_retry.cancel", "reason=removed_from_group attempt={}", pendingAutoRetryAttempt);
                pendingAutoRetryAttempt = 0;
                return;
            }
            if (ChatBelieve.isConnectionReady()) {
                logSendTrace("auto_retry.fire", "attempt={} reason=connection_ready", pendingAutoRetryAttempt);
                // This goes through handleSend again, so every guard (in flight, duplicate,
                // uploading, permission) is checked against the current state, not the state at
                // the time of scheduling.
                handleSend();
                return;
            }
            logSendTrace("auto_retry.reschedule", "attempt={} reason=connection_not_ready", pendingAutoRetryAttempt);
            scheduleAutoRetrySend(pendingText);
        });
        retryDelay.play();
    }

    @FXML
    private void handleAttach() {
        Stage stage = (Stage) inputArea.getScene().getWindow();
        if (!ensureCanSendToCurrentRoom(stage)) {
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(BelieveManager.getI18nUtil().get("message.chatroom.selAtt"));
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(BelieveManager.getI18nUtil().get("message.chatroom.selAtt"), "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp",
                        "*.mp4", "*.mov", "*.avi", "*.webm", "*.3gp", "*.m4v",
                        "*.doc", "*.docx", "*.pdf", "*.ppt", "*.pptx", "*.xls", "*.xlsx", "*.txt")
        );

        List<File> files = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
        if (files == null || files.isEmpty()) {
            return;
        }

        queueFilesForPendingSend(stage, files);
    }

    @FXML
    private void handleEmojiToggle() {
        if (emojiButton == null) {
            return;
        }
        ContextMenu menu = ensureEmojiPickerMenu();
        if (menu.isShowing()) {
            menu.hide();
            return;
        }
        Bounds bounds = emojiButton.localToScreen(emojiButton.getBoundsInLocal());
        if (bounds == null) {
            menu.show(emojiButton, 0, 0);
            return;
        }
        menu.show(emojiButton, bounds.getMinX(), bounds.getMinY());
        // The menu is first shown at the anchor so that it gets a real size. It is then
        // repositioned on the next pulse, once its width and height are known.
        Platform.runLater(() -> positionEmojiPickerMenu(menu, bounds));
    }

    private void positionEmojiPickerMenu(ContextMenu menu, Bounds anchorBounds) {
        if (menu == null || anchorBounds == null || !menu.isShowing()) {
            return;
        }
        // Uses the screen that contains the button so that multi-monitor layouts clamp to the
        // right visual bounds. If no screen matches, the primary screen is used.
        Rectangle2D screenBounds = Screen.getScreensForRectangle(
                        anchorBounds.getMinX(),
                        anchorBounds.getMinY(),
                        anchorBounds.getWidth(),
                        anchorBounds.getHeight())
                .stream()
                .findFirst()
                .map(Screen::getVisualBounds)
                .orElse(Screen.getPrimary().getVisualBounds());

        // Before the first layout the size reads 0, so an estimate of 520 by 420 is used. That
        // matches roughly the 500 by 340 viewport plus the bars.
        double menuWidth = menu.getWidth() > 0 ? menu.getWidth() : EMOJI_PICKER_FALLBACK_WIDTH;
        double menuHeight = menu.getHeight() > 0 ? menu.getHeight() : EMOJI_PICKER_FALLBACK_HEIGHT;
        double x = anchorBounds.getMinX();
        // Clamps x so the menu keeps an 8 px margin on both screen edges. For example, on a screen
        // 0 to 1920 wide with a 520 px menu, x is limited to the range 8 to 1392.
        x = Math.max(screenBounds.getMinX() + EMOJI_PICKER_SCREEN_PADDING, Math.min(x, screenBounds.getMaxX() - menuWidth - EMOJI_PICKER_SCREEN_PADDING));
        double spaceAbove = anchorBounds.getMinY() - screenBounds.getMinY();
        double requiredHeight = menuHeight + EMOJI_PICKER_GAP;
        // The menu goes above the button only if it fits with a 10 px gap. Otherwise it drops
        // below, and is pulled up so that it does not run past the bottom edge.
        boolean placeAbove = spaceAbove >= requiredHeight;
        double y;
        if (placeAbove) {
            y = anchorBounds.getMinY() - menuHeight - EMOJI_PICKER_GAP;
        } else {
            y = anchorBounds.getMaxY() + EMOJI_PICKER_GAP;
            y = Math.min(y, screenBounds.getMaxY() - menuHeight - EMOJI_PICKER_SCREEN_PADDING);
        }
        menu.setX(x);
        menu.setY(y);
    }

    /**
     * Builds the picker only once and reuses it. Recent emoji are loaded from storage only before
     * the first build.
     */
    private ContextMenu ensureEmojiPickerMenu() {
        if (emojiPickerMenu != null) {
            return emojiPickerMenu;
        }
        if (!emojiRecentLoaded) {
            loadEmojiRecentItems();
            emojiRecentLoaded = true;
        }
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("emoji-picker-menu");

        VBox panelRoot = new VBox(12);
        panelRoot.getStyleClass().add("emoji-picker-root");

        emojiPickerRecentLabel = new Label(localized("emoji.section.recent", "Recent"));
        emojiPickerRecentLabel.getStyleClass().add("emoji-picker-section-title");
        emojiPickerRecentPane = buildEmojiPane(menu, new String[0]);
        emojiPickerRecentSection = new VBox(6, emojiPickerRecentLabel, emojiPickerRecentPane);
        emojiPickerRecentSection.getStyleClass().add("emoji-picker-recent-section");

        emojiPickerAllLabel = new Label(localized("emoji.section.all", "All Emoji"));
        emojiPickerAllLabel.getStyleClass().add("emoji-picker-section-title");
        emojiPickerAllPane = buildEmojiPane(menu, EMOJI_PANEL_ITEMS);
        VBox emojiContent = new VBox(8, emojiPickerAllLabel, emojiPickerAllPane);
        emojiContent.getStyleClass().add("emoji-picker-content");

        emojiPickerScrollPane = new ScrollPane(emojiContent);
        emojiPickerScrollPane.getStyleClass().add("emoji-picker-scroll");
        emojiPickerScrollPane.setFitToWidth(true);
        emojiPickerScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        emojiPickerScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        emojiPickerScrollPane.setPrefViewportWidth(500);
        emojiPickerScrollPane.setPrefViewportHeight(340);
        emojiPickerScrollPane.setMinViewportHeight(340);

        HBox categoryBar = new HBox(14);
        categoryBar.getStyleClass().add("emoji-picker-category-bar");
        categoryBar.getChildren().addAll(
                createEmojiCategoryButton(menu, EMOJI_CATEGORY_ALL, "☺", "emoji.category.all", "All"),
                createEmojiCategoryButton(menu, EMOJI_CATEGORY_HEART, "♥", "emoji.category.heart", "Symbols"),
                createEmojiCategoryButton(menu, EMOJI_CATEGORY_COW, "🐮", "emoji.category.face", "Smile"),
                createEmojiCategoryButton(menu, EMOJI_CATEGORY_PANDA, "🐼", "emoji.category.mood", "Mood"),
                createEmojiCategoryButton(menu, EMOJI_CATEGORY_CAT, "🐸", "emoji.category.misc", "Misc"),
                createEmojiCategoryButton(menu, EMOJI_CATEGORY_RECENT, "↺", "emoji.category.recent", "Recent")
        );

        panelRoot.getChildren().addAll(emojiPickerRecentSection, emojiPickerScrollPane, categoryBar);

        refreshEmojiRecentSection(menu);
        refreshEmojiPickerAllPane(menu);
        setActiveEmojiCategoryButton(emojiPickerActiveCategory);

        // The panel must not close on inner clicks, or choosing a category would dismiss the
        // picker. Only picking an emoji closes it.
        CustomMenuItem panel = new CustomMenuItem(panelRoot, false);
        panel.setHideOnClick(false);
        menu.getItems().add(panel);
        // The active category and the recent row are refreshed on hide, so the next opening shows
        // emoji picked during the last one.
        menu.setOnHidden(event -> {
            setActiveEmojiCategoryButton(emojiPickerActiveCategory);
            refreshEmojiRecentSection(menu);
        });
        emojiPickerMenu = menu;
        return menu;
    }

    private FlowPane buildEmojiPane(ContextMenu menu, String[] emojis) {
        FlowPane pane = new FlowPane();
        pane.getStyleClass().add("emoji-picker-grid");
        pane.setHgap(6);
        pane.setVgap(6);
        pane.setPrefWrapLength(460);
        // A null array gives an empty pane, which is how the recent row starts before it is
        // filled.
        if (emojis == null) {
            return pane;
        }
        for (String emoji : emojis) {
            pane.getChildren().add(createEmojiOptionButton(menu, emoji));
        }
        return pane;
    }

    private Button createEmojiCategoryButton(ContextMenu menu, String categoryId, String text, String tooltipKey, String tooltipFallback) {
        Button button = new Button(text);
        button.setFocusTraversable(false);
        button.getStyleClass().add("emoji-picker-category-button");
        button.setAlignment(Pos.CENTER);
        Tooltip tooltip = new Tooltip(localized(tooltipKey, tooltipFallback));
        tooltip.getStyleClass().add("emoji-picker-tooltip");
        button.setTooltip(tooltip);
        if (StringUtils.equals(categoryId, EMOJI_CATEGORY_ALL)) {
            button.getStyleClass().add("emoji-picker-category-button-active");
        }
        // Each button is stored by category id so that setActiveEmojiCategoryButton can move the
        // active style. A repeated id replaces the earlier entry.
        emojiPickerCategoryButtons.put(categoryId, button);
        button.setOnAction(event -> handleEmojiCategorySelection(categoryId, menu));
        return button;
    }

    private Button createEmojiOptionButton(ContextMenu menu, String emoji) {
        Button emojiOption = new Button(emoji);
        emojiOption.setFocusTraversable(false);
        emojiOption.getStyleClass().add("emoji-picker-button");
        emojiOption.setAlignment(Pos.CENTER);
        emojiOption.setGraphic(buildEmojiGraphic(emoji, 24));
        emojiOption.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        // The emoji is inserted before recording and hiding, so the caret position is still valid
        // when the text is inserted.
        emojiOption.setOnAction(event -> {
            insertEmojiAtCaret(emoji);
            recordRecentEmoji(emoji, menu);
            menu.hide();
        });
        return emojiOption;
    }

    /**
     * Falls back to a plain Text node when the emoji cannot be rendered as nodes. The wrapper is
     * fixed at size plus 10 (34 px for 24) so that all cells line up.
     */
    private StackPane buildEmojiGraphic(String emoji, double size) {
        TextFlow flow = new TextFlow();
        flow.setLineSpacing(0);
        flow.setTextAlignment(TextAlignment.CENTER);
        flow.getStyleClass().add("emoji-picker-graphic");
        List<Node> nodes = EmojiRenderUtils.toEmojiNodes(emoji, size, "");
        if (nodes == null || nodes.isEmpty()) {
            flow.getChildren().setAll(new Text(emoji));
        } else {
            flow.getChildren().setAll(nodes);
        }
        StackPane wrapper = new StackPane(flow);
        wrapper.setMinSize(size + 10, size + 10);
        wrapper.setPrefSize(size + 10, size + 10);
        wrapper.setMaxSize(size + 10, size + 10);
        wrapper.setAlignment(Pos.CENTER);
        wrapper.getStyleClass().add("emoji-picker-graphic-wrapper");
        return wrapper;
    }

    private void handleEmojiCategorySelection(String categoryId, ContextMenu menu) {
        emojiPickerActiveCategory = categoryId;
        refreshEmojiPickerAllPane(menu);
        setActiveEmojiCategoryButton(categoryId);
        if (StringUtils.equals(categoryId, EMOJI_CATEGORY_RECENT)) {
            scrollEmojiPickerTo(emojiPickerAllLabel);
        } else {
            scrollEmojiPickerTo(emojiPickerAllLabel);
        }
    }

    /**
     * The active style is cleared from every button first, so exactly one button is highlighted.
     * An unknown id leaves none highlighted.
     */
    private void setActiveEmojiCategoryButton(String categoryId) {
        for (Button button : emojiPickerCategoryButtons.values()) {
            button.getStyleClass().remove("emoji-picker-category-button-active");
        }
        Button activeButton = emojiPickerCategoryButtons.get(categoryId);
        if (activeButton != null && !activeButton.getStyleClass().contains("emoji-picker-category-button-active")) {
            activeButton.getStyleClass().add("emoji-picker-category-button-active");
        }
    }

	private void refreshEmojiPickerAllPane(ContextMenu menu) {
		if (emojiPickerAllPane == null) {
			return;
		}
		String[] categoryItems = resolveEmojiCategoryItems(emojiPickerActiveCategory);
		emojiPickerAllPane.getChildren().clear();
		if (categoryItems.length == 0) {
			Label emptyLabel = new Label(localized("emoji.recent.empty", "No recent emoji"));
			emptyLabel.getStyleClass().add("emoji-picker-empty-label");
			emojiPickerAllPane.getChildren().add(emptyLabel);
			return;
		}
		for (String emoji : categoryItems) {
			emojiPickerAllPane.getChildren().add(createEmojiOptionButton(menu, emoji));
		}
	}

	private String[] resolveEmojiCategoryItems(String categoryId) {
		if (StringUtils.equals(categoryId, EMOJI_CATEGORY_RECENT)) {
			return emojiRecentItems.toArray(new String[0]);
		}
		if (StringUtils.equals(categoryId, EMOJI_CATEGORY_HEART)) {
			return EMOJI_CATEGORY_HEART_ITEMS;
		}
		if (StringUtils.equals(categoryId, EMOJI_CATEGORY_COW)) {
			return EMOJI_CATEGORY_COW_ITEMS;
		}
		if (StringUtils.equals(categoryId, EMOJI_CATEGORY_PANDA)) {
			return EMOJI_CATEGORY_PANDA_ITEMS;
		}
		if (StringUtils.equals(categoryId, EMOJI_CATEGORY_CAT)) {
			return EMOJI_CATEGORY_CAT_ITEMS;
		}
		return EMOJI_PANEL_ITEMS;
	}

	private void refreshEmojiRecentSection(ContextMenu menu) {
		if (emojiPickerRecentPane == null || emojiPickerRecentLabel == null) {
			return;
		}
		emojiPickerRecentPane.getChildren().clear();
		for (String emoji : emojiRecentItems) {
			emojiPickerRecentPane.getChildren().add(createEmojiOptionButton(menu, emoji));
		}

		boolean hasRecent = !emojiRecentItems.isEmpty();
		emojiPickerRecentLabel.setVisible(hasRecent);
		emojiPickerRecentLabel.setManaged(hasRecent);
		emojiPickerRecentPane.setVisible(hasRecent);
		emojiPickerRecentPane.setManaged(hasRecent);
		if (emojiPickerRecentSection != null) {
			emojiPickerRecentSection.setVisible(hasRecent);
			emojiPickerRecentSection.setManaged(hasRecent);
		}

		Button recentButton = emojiPickerCategoryButtons.get(EMOJI_CATEGORY_RECENT);
		if (recentButton != null) {
			recentButton.setDisable(!hasRecent);
		}

		if (!hasRecent && StringUtils.equals(emojiPickerActiveCategory, EMOJI_CATEGORY_RECENT)) {
			emojiPickerActiveCategory = EMOJI_CATEGORY_ALL;
			refreshEmojiPickerAllPane(menu);
			setActiveEmojiCategoryButton(EMOJI_CATEGORY_ALL);
		}
	}

	private void recordRecentEmoji(String emoji, ContextMenu menu) {
		if (StringUtils.isBlank(emoji)) {
			return;
		}
		emojiRecentItems.remove(emoji);
		emojiRecentItems.add(0, emoji);
		while (emojiRecentItems.size() > EMOJI_RECENT_MAX_SIZE) {
			emojiRecentItems.remove(emojiRecentItems.size() - 1);
		}
		saveEmojiRecentItems();
		refreshEmojiRecentSection(menu);
		if (StringUtils.equals(emojiPickerActiveCategory, EMOJI_CATEGORY_RECENT)) {
			refreshEmojiPickerAllPane(menu);
		}
	}

	private void loadEmojiRecentItems() {
		emojiRecentItems.clear();
		try {
			Preferences prefs = getEmojiRecentPreferences();
			String raw = prefs.get(EMOJI_RECENT_PREF_KEY, "");
			if (StringUtils.isBlank(raw)) {
				return;
			}
			String[] tokens = raw.split("\n");
			for (String token : tokens) {
				String normalized = StringUtils.defaultString(token).trim();
				if (normalized.isEmpty() || emojiRecentItems.contains(normalized)) {
					continue;
				}
				emojiRecentItems.add(normalized);
				if (emojiRecentItems.size() >= EMOJI_RECENT_MAX_SIZE) {
					break;
				}
			}
		} catch (Exception ex) {
			logger.warn("loadEmojiRecentItems failed", ex);
		}
	}

	private void saveEmojiRecentItems() {
		try {
			Preferences prefs = getEmojiRecentPreferences();
			prefs.put(EMOJI_RECENT_PREF_KEY, String.join("\n", emojiRecentItems));
		} catch (Exception ex) {
			logger.warn("saveEmojiRecentItems failed", ex);
		}
	}

	private Preferences getEmojiRecentPreferences() {
		String username = StringUtils.defaultString(
				BelieveManager.getSessionManager().getUsername(), "default");
		return Preferences.userRoot().node("com.zentaria.f914/emoji/" + username.toLowerCase(Locale.ROOT));
	}

	private void scrollEmojiPickerTo(Node target) {
		if (target == null || emojiPickerScrollPane == null || emojiPickerScrollPane.getContent() == null) {
			return;
		}
		Platform.runLater(() -> {
			Bounds viewportBounds = emojiPickerScrollPane.getViewportBounds();
			Bounds contentBounds = emojiPickerScrollPane.getContent().getLayoutBounds();
			if (viewportBounds.getHeight() <= 0 || contentBounds.getHeight() <= viewportBounds.getHeight()) {
				emojiPickerScrollPane.setVvalue(0);
				return;
			}
			Bounds targetBounds = target.getBoundsInParent();
			double y = targetBounds.getMinY();
			double max = contentBounds.getHeight() - viewportBounds.getHeight();
			double value = max <= 0 ? 0 : Math.max(0, Math.min(1, y / max));
			emojiPickerScrollPane.setVvalue(value);
		});
	}

	private void insertEmojiAtCaret(String emoji) {
		if (inputArea == null || StringUtils.isBlank(emoji)) {
			return;
		}
		int caret = Math.max(0, inputArea.getCaretPosition());
		inputArea.insertText(caret, emoji);
		inputArea.positionCaret(caret + emoji.length());
		inputArea.requestFocus();
		sendComposingStateIfNeeded();
	}

	protected String sendMessage(String text) {
		try {
			Message message = new Message();
			logSendTrace("send_text.start", "replyPending={} textLength={} textPreview={}",
					pendingReplyTarget != null,
					text == null ? 0 : text.length(),
					summarizeSendText(text));
			messageTraceLogger.info("stage=send_message.start roomId={} originalText={}", roomId, text);
			String threadID = org.jivesoftware.smack.util.StringUtils.randomString(9);
			message.setThread(threadID);
			messageTraceLogger.info("stage=send_message.thread roomId={} thread={}", roomId, threadID);
			text = text.replaceAll("[\\u0001-\\u0008\\u000B-\\u001F]", "");
			text = UnicodeUtils.escapeEmojiForTransport(text);
			messageTraceLogger.info("stage=send_message.sanitized roomId={} text={}", roomId, text);
			if (StringUtils.isEmpty(text)) {
				logSendTrace("send_text.abort", "reason=empty_after_sanitize");
				messageTraceLogger.info("stage=send_message.abort roomId={} reason=empty_text", roomId);
				return null;
			}
			
			String signedContent;
			if (pendingReplyTarget != null) {
				String replyTargetMsgId = resolveReplyTargetMessageKey(pendingReplyTarget);
				signedContent = ChatBelieve.signReplyContent(BelieveManager.getSessionManager().getUsername(), text, replyTargetMsgId);
				messageTraceLogger.info("stage=send_message.reply_payload roomId={} replyTargetMsgId={} body={}", roomId, replyTargetMsgId, signedContent);
			} else {
				signedContent = ChatBelieve.signContentg(BelieveManager.getSessionManager().getUsername(), text);
			}
			messageTraceLogger.info("stage=send_message.body_signed roomId={} body={}", roomId, signedContent);
			message.setBody(signedContent);
			messageTraceLogger.info("stage=send_message.body_after_set roomId={} body={}", roomId, message.getBody());
			message.setBody(message.getBody().replaceAll("\n", "<br/>"));// make multiline
			messageTraceLogger.info("stage=send_message.body_after_br roomId={} body={}", roomId, message.getBody());

			if (getRoomId().startsWith("public_")) {
				logSendTrace("send_text.channel_branch", "channelRoomId={} textPreview={}", getRoomId(), summarizeSendText(text));
				int indexOfAt = getRoomId().indexOf("@");
				String channelName = getRoomId();
				if (indexOfAt > 0) {
					channelName = getRoomId().substring(0, indexOfAt);
					channelName = channelName.replace("public_", "");
				}
				BelieveAPI.sendMsgToPublicSrv(channelName, text);
				logSendTrace("send_text.channel_sent", "channelName={} stanzaId={}", channelName, message.getStanzaId());
				if (pendingReplyTarget != null) {
					MessageBubble channelReplyTarget = pendingReplyTarget;
					Thread replyThread = new Thread(() -> BelieveAPI.sendReply(this.getRoomId(), channelReplyTarget, false));
					replyThread.setDaemon(true);
					replyThread.start();
					logger.info("[BelieveTrace][ChatRoom][channel_reply_send] roomId={} targetMsgId={}",
							this.getRoomId(), channelReplyTarget.getMsgId());
					ChatBelieve.updateChannelUI(ChatPersist.persistDBChatChannel(getRoomId(), "", "channel", text, null, new Timestamp(System.currentTimeMillis())), true, true);
					ChatPersist.saveMessageBelieveModel(getRoomId(), message.getStanzaId(), BelieveManager.getSessionManager().getJID().asUnescapedString(), getRoomId(), text, "reply", "roomsend", BelieveManager.getSessionManager().getUsername() + "_" + message.getStanzaId());
				} else {
					ChatBelieve.updateChannelUI(ChatPersist.persistDBChatChannel(getRoomId(), "", "channel", text, null, new Timestamp(System.currentTimeMillis())), true, true);
					ChatPersist.saveMessageBelieveModel(getRoomId(), message.getStanzaId(), BelieveManager.getSessionManager().getJID().asUnescapedString(), getRoomId(), text, "channel", "roomsend", BelieveManager.getSessionManager().getUsername() + "_" + message.getStanzaId());
				}
				return message.getStanzaId();
			}
			
			// Use the other sendMessage method that handles sending and persistence
			boolean sent = sendMessage(message);
			logSendTrace("send_text.finish", "stanzaId={} sent={}", message.getStanzaId(), sent);
			return sent ? message.getStanzaId() : null;
		} catch (Exception ex) {
			logSendTrace("send_text.error", "errorClass={} message={}",
					ex.getClass().getSimpleName(), StringUtils.defaultString(ex.getMessage()));
			logger.error("[BelieveTrace][ChatRoom][sendMessage] Failed to send text message roomId={}", roomId, ex);
			return null;
		}
	}

	private OutgoingTextDraft prepareOutgoingTextDraft(String rawText, MessageBubble replyTarget, Stage stage) {
		try {
			if (StringUtils.isBlank(roomId)) {
				logger.warn("[BelieveTrace][ChatRoom][prepareOutgoingTextDraft] abort because roomId is blank");
				PromptBox.showNotification(
						stage,
						BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
						BelieveManager.getI18nUtil().get("message.chatroom.send.queue.failed", "聊天室尚未建立完成，請稍後再試"),
						true,
						360,
						90);
				return null;
			}
			Message message = new Message();
			String text = rawText == null ? "" : rawText.replaceAll("[\\u0001-\\u0008\\u000B-\\u001F]", "").trim();
			text = UnicodeUtils.escapeEmojiForTransport(text);
			if (StringUtils.isEmpty(text)) {
				logSendTrace("send_text.abort", "reason=empty_after_sanitize");
				return null;
			}

			String threadId = org.jivesoftware.smack.util.StringUtils.randomString(9);
			message.setThread(threadId);

			String quotedSender = null;
			String quotedContent = null;
			String replyTargetMsgId = null;
			String signedContent;
			if (replyTarget != null) {
				replyTargetMsgId = resolveReplyTargetMessageKey(replyTarget);
				quotedSender = safeReplySender(replyTarget);
				quotedContent = ReplyPreviewSupport.buildReplySummary(replyTarget);
				signedContent = ChatBelieve.signReplyContent(
						BelieveManager.getSessionManager().getUsername(),
						text,
						replyTargetMsgId);
			} else {
				signedContent = ChatBelieve.signContentg(
						BelieveManager.getSessionManager().getUsername(),
						text);
			}
			message.setBody(signedContent.replaceAll("\n", "<br/>"));

			PendingOutgoingMessage pending = new PendingOutgoingMessage();
			pending.setStanzaId(message.getStanzaId());
			pending.setRoomId(roomId);
			pending.setMsgTo(roomId);
			pending.setBody(message.getBody());
			pending.setPlainText(text);
			pending.setMessageType(replyTarget == null ? "text" : "reply");
			pending.setQuotedSender(quotedSender);
			pending.setQuotedContent(quotedContent);
			pending.setReplyTargetMsgId(replyTargetMsgId);
			pending.setCreatedAt(new Timestamp(System.currentTimeMillis()));
			pending.setAttemptCount(0);
			pending.setLastAttemptAt(null);

			// 先進佇列再建立本地預覽，進佇列失敗則不顯示。
			if (!OutgoingMessageRetryService.getInstance().enqueue(pending)) {
				PromptBox.showNotification(
						stage,
						BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
						BelieveManager.getI18nUtil().get("message.chatroom.send.queue.failed", "訊息暫存失敗，請稍後再試"),
						true,
						360,
						90);
				return null;
			}

			String time = TimestampConverter.formatToLocal(new Date());
			MessageBubble bubble;
			if (replyTarget != null) {
				bubble = new MessageBubble(message.getStanzaId(),
						BelieveManager.getSessionManager().getStrUserBareJid(),
						ContactsUtils.getMyContactItem().getName(),
						text,
						time,
						true,
						quotedSender,
						quotedContent,
						replyTargetMsgId);
			} else {
				bubble = new MessageBubble(message.getStanzaId(),
						BelieveManager.getSessionManager().getStrUserBareJid(),
						ContactsUtils.getMyContactItem().getName(),
						text,
						time,
						true);
			}
			bubble.setMsgKey(StringUtils.defaultIfBlank(
					StringUtils.trimToNull(ChatBelieve.getMsgKey(message.getBody())),
					message.getStanzaId()));
			bubble.setDeliveryState("pending");
			return new OutgoingTextDraft(message, bubble, replyTarget, pending);
		} catch (Exception ex) {
			logger.error("[BelieveTrace][ChatRoom][prepareOutgoingTextDraft] failed roomId={}", roomId, ex);
			return null;
		}
	}

	public boolean sendMessage(Message message) throws XmppStringprepException {
		return sendMessage(message, pendingReplyTarget);
	}

	public boolean sendMessage(Message message, MessageBubble replyTargetSnapshot) throws XmppStringprepException {
		logSendTrace("send_stanza.enter", "incomingStanzaId={} bodyPreview={}", 
			message == null ? null : message.getStanzaId(),
			summarizeSendText(message == null ? "" : message.getBody()));
		if (isGroup()) {
			message.setType(Message.Type.groupchat);
		} else {
			message.setType(Message.Type.chat);
		}
		message.setTo(JidCreate.entityBareFrom(roomId));
		if (message.getType() == Message.Type.groupchat) {
			MessageEventManager.addNotificationsRequests(message, true, false, false, true);
			message.addExtension(new ChatStateExtension(ChatState.active));
		}
		MessageBubble currentReplyTarget;

		try {
			ReconnectService reconnectService = ReconnectService.getInstance();
			String blockReason = null;
			if (reconnectService.isReconnectInProgress()) {
				blockReason = "reconnect_in_progress";
			} else if (!ChatBelieve.isConnectionReady()) {
				blockReason = "connection_not_ready";
			}
			if (blockReason != null) {
				logSendTrace("send_stanza.blocked", "reason={} stanzaId={}", blockReason, message.getStanzaId());
				logger.warn("Skip sending stanza roomId={} reason={}", roomId, blockReason);
				ChatBelieve.notifyConnectionLostAndReconnect();
				return false;
			}
			messageTraceLogger.info("stage=send_message.before_type roomId={} stanzaId={} body={}", roomId, message.getStanzaId(), message.getBody());
			logger.info("Sending stanza roomId={} isGroup={} type={} to={} xml={}", roomId, isGroup(), message.getType(), message.getTo(), message.toXML());
			messageTraceLogger.info("stage=send_message.to_xml roomId={} stanzaId={} xml={}", roomId, message.getStanzaId(), message.toXML());
			BelieveManager.getConnection().sendStanza(message);
			logSendTrace("send_stanza.sent", "stanzaId={} type={} to={}", message.getStanzaId(), message.getType(), message.getTo());
			messageTraceLogger.info("stage=send_message.sent roomId={} stanzaId={}", roomId, message.getStanzaId());
			BelieveManager.getMessageCacheManager().addRecentStanzaIds(message.getStanzaId());
			currentReplyTarget = replyTargetSnapshot;
		} catch (SmackException.NotConnectedException ex) {
			logSendTrace("send_stanza.error", "reason=not_connected stanzaId={} message={}",
					message.getStanzaId(), StringUtils.defaultString(ex.getMessage()));
			logger.error("Error sending message: connection lost", ex);
			ChatBelieve.notifyConnectionLostAndReconnect();
			return false;
		} catch (Exception ex) {
			logSendTrace("send_stanza.error", "reason=exception stanzaId={} errorClass={} message={}",
					message.getStanzaId(), ex.getClass().getSimpleName(), StringUtils.defaultString(ex.getMessage()));
			logger.error("Error sending stanza", ex);
			return false;
		}

		try {
			if (roomId.startsWith("public_")) {
				ChatImgAtt.saveSendedInfor(this, message, "channel", null);
				logSendTrace("send_stanza.persist_done", "mode=channel stanzaId={}", message.getStanzaId());
				if (currentReplyTarget != null) {
					MessageBubble replyTargetForThread = currentReplyTarget;
					Thread replyThread = new Thread(() -> BelieveAPI.sendReply(this.roomId, replyTargetForThread, isGroup()));
					replyThread.setDaemon(true);
					replyThread.start();
				}
				return true;
			}

			if (currentReplyTarget != null) {
				persistOutgoingReplyMessage(message, currentReplyTarget);
				logSendTrace("send_stanza.persist_done", "mode=reply stanzaId={}", message.getStanzaId());
				MessageBubble replyTargetForThread = currentReplyTarget;
				Thread replyThread = new Thread(() -> BelieveAPI.sendReply(this.roomId, replyTargetForThread, isGroup()));
				replyThread.setDaemon(true);
				replyThread.start();
				return true;
			}

			ChatImgAtt.saveSendedInfor(this, message, "plainText", null);
			logSendTrace("send_stanza.persist_done", "mode=plain_text stanzaId={}", message.getStanzaId());
			return true;
		} catch (Exception ex) {
			logSendTrace("send_stanza.persist_error", "stanzaId={} errorClass={} message={}",
				message.getStanzaId(), ex.getClass().getSimpleName(), StringUtils.defaultString(ex.getMessage()));
			logger.error("Message sent but local persistence/update failed roomId={} msgId={}",
					roomId, message.getStanzaId(), ex);
			return true;
		}
	}

	public String sendMapLocationMessage(double latitude, double longitude, String address) {
		// NaN and infinities must be rejected before the range test below, because every
		// comparison with NaN is false and NaN would otherwise pass as in range.
		if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) {
			logger.warn("[MAP_SEND] invalid coordinates roomId={} lat={} lng={}", roomId, latitude, longitude);
			return null;
		}
		if (latitude < -90d || latitude > 90d || longitude < -180d || longitude > 180d) {
			logger.warn("[MAP_SEND] out-of-range coordinates roomId={} lat={} lng={}", roomId, latitude, longitude);
			return null;
		}
		if (isChannelRoom()) {
			logger.warn("[MAP_SEND] channel room is not supported roomId={}", roomId);
			return null;
		}
		try {
			Stage stage = BelieveManager.getSessionManager().getStageGlobal();
			// A null stage skips the permission check and sends anyway. A non-null stage lets the
			// check run, and it may show its own prompt.
			if (stage != null && !ensureCanSendToCurrentRoom(stage)) {
				return null;
			}
			Message message = new Message();
			ChatImgAtt.setMessage(this, message);
			// This id goes into the map payload only. It has the form "<username>_<random UUID>",
			// which keeps it unique per send even for the same user.
			String messageId = BelieveManager.getSessionManager().getUsername() + "_" + UUID.randomUUID();

			// MapContent takes longitude before latitude. A null address becomes an empty string
			// and surrounding whitespace is trimmed.
			MapContent mapContent = new MapContent(StringUtils.defaultString(address).trim(), longitude, latitude,
					messageId);
			String rawBody = mapContent.toContentXML();

			message.setBody(rawBody);
			// The connection is checked only after the body is built and before anything is sent
			// or persisted. On failure a reconnect is requested and null is returned, so no bubble
			// or database row exists for an unsent message.
			if (!ChatBelieve.verifyActiveConnectionForSend()) {
				logger.warn("[MAP_SEND] skip send roomId={} reason=connection_health_check_failed", roomId);
				ChatBelieve.notifyConnectionLostAndReconnect();
				return null;
			}
			// The stanza id is read before sending so the same id is recorded as recently sent,
			// restored on the message, persisted and used for the local bubble. All four must
			// match for the sent stanza and its local copy to refer to one message.
			String stanzaId = message.getStanzaId();
			BelieveManager.getConnection().sendStanza(message);
			BelieveManager.getMessageCacheManager().addRecentStanzaIds(stanzaId);
			message.setStanzaId(stanzaId);
			message.setFrom(BelieveManager.getSessionManager().getJID());
			CivetRosterItem rosterItem = null;
			// A roster item is looked up only for one-to-one rooms. A failed lookup is logged, and
			// the message is still persisted with a null roster item.
			if (!isGroup()) {
				try {
					rosterItem = BelieveManager.getSessionManager().getCivetRosterItem(getBareJid());
				} catch (Exception ex) {
					logger.debug("[MAP_SEND] resolve roster failed roomId={}", roomId, ex);
				}
			}
			ChatChannel chatChannel = ChatPersist.persistMapMessage(roomId, message, mapContent, "", null, rosterItem);
			if (chatChannel != null) {
				ChatBelieve.updateChannelUI(chatChannel, true, true);
			}
			// The local bubble is keyed by the stanza id, not by the payload's messageId, and is
			// added later on the FX thread.
			addOutgoingForwardedMapMessage(stanzaId, rawBody);
			logger.info("[MAP_SEND] sent roomId={} stanzaId={} lat={} lng={}", roomId, stanzaId, latitude, longitude);
			return stanzaId;
		} catch (Exception ex) {
			logger.error("[MAP_SEND] failed roomId={} lat={} lng={}", roomId, latitude, longitude, ex);
			return null;
		}
	}

	/**
	 * Returns true when the paste is consumed here, including when sending is refused, and false
	 * to let the text area paste normally. A file list takes precedence over image data.
	 */
	private boolean handlePaste() {
		try {
			if (inputArea == null || inputArea.getScene() == null) {
				return false;
			}
			Stage stage = (Stage) inputArea.getScene().getWindow();
			Clipboard clipboard = getSystemClipboardSafely();
			if (clipboard == null) {
				return false;
			}
			Transferable transferable = getClipboardContentsSafely(clipboard);
			if (transferable == null) {
				return false;
			}

			List<File> pastedFiles = new ArrayList<>();
			if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				Object fileListObj = transferable.getTransferData(DataFlavor.javaFileListFlavor);
				if (fileListObj instanceof List<?> list) {
					for (Object obj : list) {
						// Missing paths and directories are dropped. If none remain, the clipboard
						// is checked for an image instead.
						if (obj instanceof File file && file.exists() && file.isFile()) {
							pastedFiles.add(file);
						}
					}
				}
			}
			if (!pastedFiles.isEmpty()) {
				if (!ensureCanSendToCurrentRoom(stage)) {
					return true;
				}
				queueFilesForPendingSend(stage, pastedFiles);
				return true;
			}

			if (!transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				return false;
			}

			Object clipboardImageData = transferable.getTransferData(DataFlavor.imageFlavor);
			BufferedImage clipboardImage = null;
			if (clipboardImageData instanceof BufferedImage bufferedImage) {
				clipboardImage = bufferedImage;
			} else if (clipboardImageData instanceof java.awt.Image awtImage) {
				// AWT reports -1 while an image is still loading. Such an image is not converted,
				// and the paste falls through to normal text handling.
				int width = awtImage.getWidth(null);
				int height = awtImage.getHeight(null);
				if (width > 0 && height > 0) {
					// ARGB keeps any transparency from the source image. The PNG written later
					// preserves it.
					BufferedImage converted = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
					Graphics2D graphics = converted.createGraphics();
					graphics.drawImage(awtImage, 0, 0, null);
					graphics.dispose();
					clipboardImage = converted;
				}
			}
			if (clipboardImage == null) {
				return false;
			}
			if (!ensureCanSendToCurrentRoom(stage)) {
				return true;
			}
			File tempClipboardFile = persistClipboardImageToTempFile(clipboardImage);
			if (tempClipboardFile == null) {
				// The notification text has a built-in fallback in case the i18n key is missing.
				// The paste still counts as handled.
				PromptBox.showNotification(stage,
						BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
						BelieveManager.getI18nUtil().get("message.chatroom.attach.upload.failed", "貼上圖片失敗，請稍後再試"),
						true, 360, 90);
				return true;
			}
			queueFilesForPendingSend(stage, Collections.singletonList(tempClipboardFile));
			return true;
		} catch (Exception ex) {
			logger.error("handlePaste failed", ex);
			return false;
		}
	}

	/**
	 * Returns null instead of throwing when no clipboard is available, for example in a headless
	 * environment, so callers treat it as "nothing to paste".
	 */
	private Clipboard getSystemClipboardSafely() {
		try {
			return Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (IllegalStateException | HeadlessException ex) {
			logger.warn("System clipboard is currently unavailable", ex);
			return null;
		} catch (RuntimeException | LinkageError ex) {
			logger.warn("Failed to access system clipboard", ex);
			return null;
		}
	}

	private Transferable getClipboardContentsSafely(Clipboard clipboard) {
		if (clipboard == null) {
			return null;
		}
		try {
			return clipboard.getContents(null);
		} catch (IllegalStateException ex) {
			logger.warn("Clipboard contents are temporarily unavailable", ex);
			return null;
		} catch (RuntimeException | LinkageError ex) {
			logger.warn("Failed to read clipboard contents", ex);
			return null;
		}
	}

	private File persistClipboardImageToTempFile(BufferedImage clipboardImage) {
		if (clipboardImage == null) {
			return null;
		}
		try {
			File tempFile = File.createTempFile("believe-clipboard-", ".png");
			// Temp files are removed only at normal JVM exit, so they must outlive the
			// asynchronous upload queued by the caller.
			tempFile.deleteOnExit();
			boolean written = ImageIO.write(clipboardImage, "png", tempFile);
			// ImageIO.write returns false when no writer handles the image. The temp file is then
			// left unused and null is returned.
			return written ? tempFile : null;
		} catch (Exception ex) {
			logger.warn("persistClipboardImageToTempFile failed", ex);
			return null;
		}
	}

	private List<File> resolveDroppedFilesForUpload(Dragboard dragboard) {
		List<File> result = new ArrayList<>();
		if (dragboard == null) {
			return result;
		}
		if (dragboard.hasFiles()) {
			for (File rawFile : dragboard.getFiles()) {
				File stabilizedFile = stabilizeDroppedFile(rawFile);
				if (stabilizedFile != null) {
					result.add(stabilizedFile);
				}
			}
		}
		// A dragged image is used only when no usable file came with the drop, so a drop never
		// yields both.
		if (result.isEmpty() && dragboard.hasImage()) {
			File imageFile = persistDragboardImageToTempFile(dragboard.getImage());
			if (imageFile != null) {
				result.add(imageFile);
			}
		}
		return result;
	}

	private File stabilizeDroppedFile(File sourceFile) {
		if (sourceFile == null) {
			return null;
		}
		// Gives a file that is still appearing or being written up to 1500 ms to become readable.
		// The check runs every 100 ms, which is about 15 attempts.
		if (!waitUntilFileReadable(sourceFile, 1500L)) {
			logger.warn("Dropped file is not readable in time path={}", sourceFile.getAbsolutePath());
			return null;
		}
		if (shouldSnapshotDroppedFile(sourceFile)) {
			File snapshot = copyDroppedFileToTemp(sourceFile);
			// If copying fails, the original file is still uploaded.
			if (snapshot != null) {
				return snapshot;
			}
		}
		return sourceFile;
	}

	private boolean waitUntilFileReadable(File file, long timeoutMillis) {
		if (file == null) {
			return false;
		}
		// A negative timeout is treated as 0, which still allows one check in the loop and the
		// final check after it.
		long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
		while (System.currentTimeMillis() <= deadline) {
			if (file.exists() && file.isFile() && file.canRead()) {
				return true;
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {
				// The interrupt flag is restored and the file counts as unreadable, so the drop
				// skips it.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// One last check after the deadline catches a file that became readable during the final
		// sleep.
		return file.exists() && file.isFile() && file.canRead();
	}

	private boolean shouldSnapshotDroppedFile(File sourceFile) {
		if (sourceFile == null) {
			return false;
		}
		String suffix = ChatImgAtt.getFileSuffix(sourceFile.getName());
		// Only image files are copied. Other files are always uploaded from their original path.
		if (!Set.of("png", "jpg", "jpeg", "gif", "bmp").contains(StringUtils.defaultString(suffix).toLowerCase())) {
			return false;
		}
		String absolutePath = sourceFile.getAbsolutePath();
		String tempDir = StringUtils.defaultString(System.getProperty("java.io.tmpdir"));
		// Images dropped from the JVM temp directory or the usual Unix and macOS temp locations
		// are copied, so the upload reads a copy held by this app.
		return (!tempDir.isBlank() && absolutePath.startsWith(tempDir))
				|| absolutePath.startsWith("/private/var/folders/")
				|| absolutePath.startsWith("/var/folders/")
				|| absolutePath.startsWith("/tmp/");
	}

	private File copyDroppedFileToTemp(File sourceFile) {
		if (sourceFile == null) {
			return null;
		}
		try {
			String fileName = sourceFile.getName();
			String suffix = ChatImgAtt.getFileSuffix(fileName);
			// A name without a suffix produces a temp file without an extension.
			String ext = StringUtils.isBlank(suffix) ? "" : ("." + suffix);
			File tempFile = File.createTempFile("believe-dnd-", ext);
			tempFile.deleteOnExit();
			Path sourcePath = sourceFile.toPath();
			Files.copy(sourcePath, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return tempFile;
		} catch (Exception ex) {
			logger.warn("copyDroppedFileToTemp failed path={}", sourceFile.getAbsolutePath(), ex);
			return null;
		}
	}

	private File persistDragboardImageToTempFile(Image dragImage) {
		if (dragImage == null || dragImage.isError()) {
			return null;
		}
		try {
			BufferedImage bufferedImage = SwingFXUtils.fromFXImage(dragImage, null);
			return persistClipboardImageToTempFile(bufferedImage);
		} catch (Exception ex) {
			logger.warn("persistDragboardImageToTempFile failed", ex);
			return null;
		}
	}

	/**
	 * Can be called from any thread. The reset itself always runs on the FX thread because it
	 * touches the observable list and the badge.
	 */
	public void resetHistoryState() {
		Runnable resetAction = () -> {
			// Bubble resources are released before the list is cleared, while the bubbles can
			// still be reached.
			messages.forEach(this::releaseBubbleResources);
			messages.clear();
			hasMoreMessages = true;
			lastTimestamp = 0;
			lastMessageVisible = true;
			historyTopPaginationArmed = false;
			suppressJumpToLatestBadge = true;
			historyLoadInFlight = false;
			restoringDbHistory = false;
			pendingHistoryAnchor = null;
			hideBadge();
		};
		if (Platform.isFxApplicationThread()) {
			resetAction.run();
			return;
		}
		CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				resetAction.run();
			} finally {
				latch.countDown();
			}
		});
		try {
			// Waits at most 3 seconds. On a timeout the reset is still queued and will run later,
			// so the caller may return before the state is cleared.
			latch.await(3, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			logger.warn("resetHistoryState interrupted for roomId={}", roomId, ex);
		}
	}
	
	public void addIncomingMessage(String jid, String nickName, String strMsg, String revTime, boolean isSelf, boolean isMore) {
		addIncomingMessage(jid, nickName, strMsg, revTime, isSelf, isMore, false);	
	}

	public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
			boolean isSelf, boolean isMore) {
		addIncomingMessage(msgId, jid, nickName, strMsg, revTime, isSelf, isMore, false);
	}

	public void addIncomingMessage(String jid, String nickName, String strMsg, String revTime, boolean isSelf,
			boolean isMore, boolean suppressScroll) {
		// isMore marks history paging: those bubbles are prepended, while live messages are
		// appended.
		if (isMore) {
			prependHistoryMessage(new MessageBubble(jid, nickName, strMsg, revTime, isSelf));
		} else {
			appendMessage(new MessageBubble(jid, nickName, strMsg, revTime, isSelf), suppressScroll);
		}
	}

	public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
			boolean isSelf, boolean isMore, boolean suppressScroll) {
		// A body recognised as a merge-forward payload gets that type. Everything else is shown as
		// text.
		String messageType = MergeForwardMessageSupport.isMergeForwardBody(strMsg) ? "mergeforward" : "text";
		if (isMore) {
			prependHistoryMessage(new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, messageType));
		} else {
			appendMessage(new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, messageType), suppressScroll);
		}
	}

	public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
			boolean isSelf, String messageType, boolean isMore, boolean suppressScroll) {
		MessageBubble bubble = new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, messageType);
		if (isMore) {
			prependHistoryMessage(bubble);
		} else {
			appendMessage(bubble, suppressScroll);
		}
	}

	public void addOutgoingForwardedTextMessage(String msgId, String text) {
		// Every outgoing forwarded bubble is built on the FX thread. The timestamp is therefore
		// the moment the runnable runs, not the moment of the call.
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(BelieveManager.getSessionManager().getStrUserBareJid(), senderName,
					text, time, true);
			bubble.setMsgId(msgId);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedImageMessage(String msgId, String imageUrl, Image previewImage, String type) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, imageUrl, time, true, StringUtils.defaultIfBlank(type, "image"));
			bubble.setImageContent(previewImage);
			bubble.setImageResolved(false);
			bubble.setImageResolving(false);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedVideoMessage(String msgId, String videoUrl, Image previewImage, String fileSize) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, videoUrl, time, true, "video");
			bubble.setImageContent(previewImage);
			// A video preview counts as resolved only when an image is present and loaded without
			// error. Otherwise the bubble will still try to resolve it.
			bubble.setImageResolved(previewImage != null && !previewImage.isError());
			bubble.setImageResolving(false);
			bubble.setFileSize(fileSize);
			// Videos and audio use their own msgId as the reply target.
			bubble.setReplyTargetMsgId(msgId);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedDocumentMessage(String msgId, String fileUrl, String fileTitle, String fileSize) {
		// A watermark value of 0 means a plain document.
		addOutgoingForwardedDocumentMessage(msgId, fileUrl, fileTitle, fileSize, 0);
	}

	public void addOutgoingForwardedDocumentMessage(String msgId, String fileUrl, String fileTitle, String fileSize,
			int fileWatermark) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(BelieveManager.getSessionManager().getStrUserBareJid(), senderName,
					fileUrl, time, fileTitle, fileSize, true);
			bubble.setMsgId(msgId);
			// Only a watermark value of exactly 1 marks the document as "sdoc". Any other value
			// stays "doc" but is still stored.
			bubble.setMessageType(fileWatermark == 1 ? "sdoc" : "doc");
			bubble.setFileWatermark(fileWatermark);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedVcardMessage(String msgId, String headUrl, String nickname, String jid) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			VcardMsgContent vcard = new VcardMsgContent();
			vcard.setHeadUrl(headUrl);
			vcard.setNickname(nickname);
			vcard.setJid(jid);
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, headUrl, time, vcard, true);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedAudioMessage(String msgId, String localPath, String duration) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, localPath, time, duration, true, true);
			bubble.setReplyTargetMsgId(msgId);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedMapMessage(String msgId, String rawBody) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = MapMessageSupport.createMapBubble(msgId,
					BelieveManager.getSessionManager().getStrUserBareJid(), senderName, rawBody, time, true, logger,
					roomId);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedNoticeMessage(String msgId, String title, String payload, String noticeType,
			int viewHeight) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, StringUtils.defaultString(title).trim(), time, true, "notice");
			bubble.setFileUrl(StringUtils.defaultString(payload).trim());
			bubble.setFileSize(StringUtils.defaultString(noticeType).trim());
			bubble.setWViewHeight(viewHeight);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedMergeMessage(String msgId, String rawBody) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, rawBody, time, true, "mergeforward");
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}


    /**
     * Runs the merge-forward dialog for the selected bubbles while a progress dialog is showing. A
     * null or empty selection does nothing, and a call made while another is running is ignored.
     */
    private void performMultiSelectMergeForward(List<MessageBubble> selectedMessages) {
        if (isProcessingMultiSelect) {
            logger.warn("[multi-select-merge-forward] already processing, ignoring");
            return;
        }

        int count = selectedMessages == null ? 0 : selectedMessages.size();
        if (count == 0) {
            return;
        }

        // The flag is cleared in finally, so a failed forward cannot leave multi-select
        // permanently locked.
        isProcessingMultiSelect = true;
        try {
            showProgressDialogImmediately(BelieveManager.getI18nUtil().get("message.forwardItem"), count);
            MessageForwardSupport.showMergeForwardDialog(this, selectedMessages);
            // The progress dialog is hidden on both the success and error paths. Multi-select mode
            // is left only on success, so the user's selection survives a failure.
            hideProgressDialog();
            exitMultiSelectMode();
        } catch (Exception ex) {
            logger.error("[multi-select] merge forward error count={} roomId={}", count, roomId, ex);
            hideProgressDialog();
            PromptBox.showNotification(
                    localized("message.forwardItem", "轉傳"),
                    localized("message.forward.all.fail", "轉傳失敗"),
                    false,
                    300,
                    90
            );
        } finally {
            isProcessingMultiSelect = false;
        }
    }

    private void appendForwardedBubbleWhenReady(MessageBubble bubble, int retriesRemaining) {
        appendForwardedBubbleWhenReady(bubble, retriesRemaining, false);
    }
    /**
     * While history is being restored from the database, the append is retried every 150 ms
     * instead of running. Once a retry happens the bubble itself is never appended; the room is
     * re-synced to its latest messages instead, so the restored history and the forwarded bubble
     * are not both added.
     */
    private void appendForwardedBubbleWhenReady(MessageBubble bubble, int retriesRemaining, boolean waitingForHistoryRestore) {
        if (bubble == null) {
            return;
        }
        if (restoringDbHistory) {
            PauseTransition delay = new PauseTransition(Duration.millis(150));
            // The retry count is clamped at zero but never stops the loop. Polling ends only when
            // restoringDbHistory turns false.
            delay.setOnFinished(event ->
                    appendForwardedBubbleWhenReady(bubble, Math.max(0, retriesRemaining - 1), true));
            delay.play();
            return;
        }
        // Reached only after at least one wait on restoration. The restored list is assumed to
        // already hold or fetch this message, so it is not appended a second time.
        if (waitingForHistoryRestore) {
            logger.info(
                    "[FORWARD_UI_TRACE][append.forward_sync_latest] roomId={} msgId={} type={} retriesRemaining={}",
                    roomId,
                    bubble.getMsgId(),
                    bubble.getMessageType(),
                    retriesRemaining
            );
            ensureLatestMessageRenderedAsync();
            return;
        }
        appendMessage(bubble);
    }

    public void addIncomingImageMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                        boolean isSelf, Image previewImage, boolean isMore, boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, "image");
        bubble.setImageContent(previewImage);
        // Images start unresolved even when a preview is given, so the full image is resolved
        // later. Videos instead count as resolved whenever a non-error preview exists.
        bubble.setImageResolved(false);
        bubble.setImageResolving(false);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    /**
     * Probes the media file for its real length only when the stored duration is missing or not
     * positive, and only when embedded probing is allowed. The label is then updated
     * asynchronously once the player reports ready.
     */
    private void refreshAudioDurationLabelIfNeeded(String localPath, String durationMs, Label timeLabel) {
        if (timeLabel == null || parseDurationToMillis(durationMs) > 0) {
            return;
        }
        if (VideoPlayerStage.shouldAvoidEmbeddedMediaProbing()) {
            return;
        }
        String source = StringUtils.defaultString(localPath).trim();
        if (source.isEmpty()) {
            return;
        }
        try {
            String mediaSource;
            // Remote sources go through the player's normalisation. Local paths are turned into a
            // file URI, because Media accepts only URI strings.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                mediaSource = VideoPlayerStage.normalizeMediaSource(source);
            } else {
                mediaSource = new File(source).toURI().toString();
            }
            Media media = new Media(mediaSource);
            MediaPlayer mediaPlayer = new MediaPlayer(media);
            // The player is only used to read the duration and is released afterwards
            mediaPlayer.setOnReady(() -> {
                try {
                    Duration total = mediaPlayer.getTotalDuration();
                    if (total != null && total.toMillis() > 0) {
                        // The ready callback may run off the FX thread, so the label is updated
                        // through runLater. The duration is rounded to whole milliseconds, for
                        // example 3456.7 ms becomes "3457", before it is formatted.
                        Platform.runLater(() ->
                                timeLabel.setText(formatDuration(String.valueOf(Math.round(total.toMillis())))));
                    }
                } finally {
                    try {
                        mediaPlayer.dispose();
                    } catch (Exception ignored) {
                    }
                }
            });
            // The player is disposed on error as well as on ready, so a failed probe does not keep
            // a native player alive.
            mediaPlayer.setOnError(() -> {
                try {
                    mediaPlayer.dispose();
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ex) {
            logger.debug("refreshAudioDurationLabelIfNeeded failed source={}", source, ex);
        }
    }

    public void addIncomingVideoMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                        boolean isSelf, Image previewImage, boolean isMore,
                                        boolean suppressScroll) {
        addIncomingVideoMessage(msgId, jid, nickName, strMsg, revTime, isSelf, previewImage, null, isMore, suppressScroll);
    }

    public void addIncomingVideoMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                        boolean isSelf, Image previewImage, String replyTargetMsgId, boolean isMore,
                                        boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, "video");
        bubble.setImageContent(previewImage);
        bubble.setImageResolved(previewImage != null && !previewImage.isError());
        bubble.setImageResolving(false);
        // A blank or missing reply target falls back to the bubble's own msgId. The same rule
        // applies to audio.
        bubble.setReplyTargetMsgId(StringUtils.defaultIfBlank(StringUtils.trimToNull(replyTargetMsgId), msgId));
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingReplyMessage(String msgId, String jid, String nickName, String replyText, String revTime,
                                        boolean isSelf, String quotedSender, String quotedContent,
                                        String targetMsgId, boolean isMore) {
        addIncomingReplyMessage(msgId, jid, nickName, replyText, revTime, isSelf, quotedSender, quotedContent, targetMsgId, isMore, false);
    }

    public void addIncomingReplyMessage(String msgId, String jid, String nickName, String replyText, String revTime,
                                        boolean isSelf, String quotedSender, String quotedContent,
                                        String targetMsgId, boolean isMore, boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, replyText, revTime,
                isSelf, resolveQuotedSenderDisplay(quotedSender), quotedContent, targetMsgId);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingVcardMessage(String msgId, String jid, String nickName, String revTime,
                                        VcardMsgContent vcard, boolean isSelf, boolean isMore) {
        addIncomingVcardMessage(msgId, jid, nickName, revTime, vcard, isSelf, isMore, false);
    }

    public void addIncomingVcardMessage(String msgId, String jid, String nickName, String revTime,
                                        VcardMsgContent vcard, boolean isSelf, boolean isMore,
                                        boolean suppressScroll) {
        // The vcard's head URL is used as the bubble content, with an empty string when no vcard
        // is given.
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName,
                vcard != null ? vcard.getHeadUrl() : "", revTime, vcard, isSelf);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingUnknownMessage(String msgId, String jid, String nickName, String revTime,
                                          boolean isSelf, boolean isMore) {
        addIncomingUnknownMessage(msgId, jid, nickName, revTime, isSelf, isMore, false);
    }

    public void addIncomingUnknownMessage(String msgId, String jid, String nickName, String revTime,
                                          boolean isSelf, boolean isMore, boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, "Unknown Message", revTime, isSelf, "unknown");
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingShareLocationMessage(String msgId, String jid, String nickName, String revTime,
                                                boolean isSelf, boolean isMore, boolean suppressScroll) {
        // Falls back to built-in text when the i18n lookup is null or blank after trimming.
        String shareLocationText = StringUtils.defaultString(
                BelieveManager.getI18nUtil().get("message.chatroom.shareLocation.started")).trim();
        if (StringUtils.isBlank(shareLocationText)) {
            shareLocationText = "我發起了共享位置";
        }
        addIncomingShareLocationMessage(msgId, jid, nickName, shareLocationText, revTime, isSelf, isMore, suppressScroll);
    }

    public void addIncomingShareLocationMessage(String msgId, String jid, String nickName, String displayText,
                                                String revTime, boolean isSelf, boolean isMore,
                                                boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, displayText, revTime, isSelf, "sharelocation");
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    private void showShareLocationMobileOnlyHint() {
        String title = StringUtils.defaultIfBlank(
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"), "提示");
        String message = StringUtils.defaultString(
                BelieveManager.getI18nUtil().get("message.chatroom.shareLocation.mobileOnly")).trim();
        // Same blank fallback as the share-location text. The title also defaults to a built-in
        // string when blank.
        if (StringUtils.isBlank(message)) {
            message = "該訊息請到移動設備查看";
        }
        PromptBox.showNotification(title, message, true, 320, 90);

    }

    public void addIncomingMapMessage(String msgId, String jid, String nickName, String rawBody, String revTime,
                                      boolean isSelf, boolean isMore, boolean suppressScroll) {
        MapMessageSupport.logIncomingMap(roomId, msgId, jid, isSelf, isMore, rawBody, logger);
        MessageBubble bubble = MapMessageSupport.createMapBubble(msgId, jid, nickName, rawBody,
                revTime, isSelf, logger, roomId);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingAudioMessage(String msgId, String jid, String nickName, String localPath,
                                        String revTime, String duration, boolean isSelf, boolean isMore) {
        addIncomingAudioMessage(msgId, jid, nickName, localPath, revTime, duration, isSelf, null, isMore, false);
    }

    public void addIncomingAudioMessage(String msgId, String jid, String nickName, String localPath,
                                        String revTime, String duration, boolean isSelf,
                                        String replyTargetMsgId, boolean isMore, boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, localPath, revTime, duration, isSelf, true);
        bubble.setReplyTargetMsgId(StringUtils.defaultIfBlank(StringUtils.trimToNull(replyTargetMsgId), msgId));
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingAudioMessage(String msgId, String jid, String nickName, String localPath,
                                        String revTime, String duration, boolean isSelf,
                                        boolean isMore, boolean suppressScroll) {
        addIncomingAudioMessage(msgId, jid, nickName, localPath, revTime, duration, isSelf, null, isMore, suppressScroll);
    }

    public void addIncomingNoticeMessage(String msgId, String jid, String nickName, String title,
                                         String revTime, boolean isSelf, String payload, String noticeType,
                                         int viewHeight, boolean isMore, boolean suppressScroll) {
        // Notice bubbles reuse the file fields. The payload is stored as fileUrl and the notice
        // type as fileSize.
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, title, revTime, isSelf, "notice");
        bubble.setFileUrl(payload);
        bubble.setFileSize(noticeType);
        bubble.setWViewHeight(viewHeight);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addMessageNotify(String jid, String strMsg, String revTime, boolean isMore) {
        addMessageNotify(jid, strMsg, revTime, isMore, false);
    }

    /**
     * Notify text is localized before display. For live notifications only, and never while
     * history is restoring, the text is also persisted as the channel's latest entry and the
     * channel list is refreshed. History pages (isMore) never touch the channel.
     */
    public void addMessageNotify(String jid, String strMsg, String revTime, boolean isMore, boolean suppressScroll) {
        String localizedNotify = NotifyMessageLocalizer.localizeStoredNotifyContent(
                "notify", strMsg, jid);
        if (isMore) {
            // Notify bubbles are never marked as self and carry an empty nickname.
            prependHistoryMessage(new MessageBubble(jid, "", localizedNotify, revTime, false, "notify"));
        } else {
            appendMessage(new MessageBubble(jid, "", localizedNotify, revTime, false, "notify"), suppressScroll);
            if (!restoringDbHistory) {
                ChatChannel chatChannel = ChatPersist.persistDBChatChannelByGroupChat(roomId, localizedNotify, null, false);
                ChatBelieve.updateChannelUI(chatChannel, false, isCurChat);
            }
        }
    }
    /**
     * Must be true for the whole database restore. While it is true, notifications skip channel
     * persistence and forwarded bubbles wait instead of appending.
     */
    public void setRestoringDbHistory(boolean restoringDbHistory) {
        this.restoringDbHistory = restoringDbHistory;
    }

    public void addIncomingMessage(String jid, String nickName, String strMsg, String revTime,
                                   MsgDocContent msgDocContent, boolean isSelf, boolean isMore) {
        addIncomingMessage(null, jid, nickName, strMsg, revTime, msgDocContent, isSelf, isMore);
    }

    public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                   MsgDocContent msgDocContent, boolean isSelf, boolean isMore) {
        // msgId may be null when the overload without msgId is used.
        MessageBubble bubble = new MessageBubble(jid, nickName, strMsg, revTime, msgDocContent, isSelf);
        bubble.setMsgId(msgId);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble);
        }
    }

    public void addIncomingMessage(String jid, String nickName, String strMsg, String revTime,
                                   String fileTitle, String fileSize, boolean isSelf, boolean isMore) {
        addIncomingMessage(jid, nickName, strMsg, revTime, fileTitle, fileSize, isSelf, isMore, false);
    }

    public void addIncomingMessage(String jid, String nickName, String strMsg, String revTime,
                                   String fileTitle, String fileSize, boolean isSelf, boolean isMore,
                                   boolean suppressScroll) {
        if (isMore) {
            prependHistoryMessage(new MessageBubble(jid, nickName, strMsg, revTime, fileTitle, fileSize, isSelf));
        } else {
            appendMessage(new MessageBubble(jid, nickName, strMsg, revTime, fileTitle, fileSize, isSelf), suppressScroll);
        }
    }

    public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                   String fileTitle, String fileSize, boolean isSelf, boolean isMore,
                                   boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(jid, nickName, strMsg, revTime, fileTitle, fileSize, isSelf);
        bubble.setMsgId(msgId);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                   boolean isSelf, int wViewHeight, boolean isMore) {
        addIncomingMessage(msgId, jid, nickName, strMsg, revTime, isSelf, wViewHeight, isMore, false);
    }

    public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                   boolean isSelf, int wViewHeight, boolean isMore, boolean suppressScroll) {
        if (isMore) {
            prependHistoryMessage(new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, wViewHeight));
        } else {
            appendMessage(new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, wViewHeight), suppressScroll);
        }
    }

    @Override
    public void refreshMessageAvatars() {
        // Only re-renders cells, so avatars reload. The list content itself does not change.
        Platform.runLater(() -> messageList.refresh());
    }

    public void refreshReadStateIndicators() {
        Platform.runLater(() -> {
            // The FXML field may still be unset if this runs before the view is loaded.
            if (messageList == null) {
                return;
            }
            messageList.refresh();
        });
    }

    @Override
    public void removeMessageByMsgId(String msgId) {
        Platform.runLater(() -> {
            // A null msgId matches nothing, so the list only refreshes and scrolls to the end.
            messages.removeIf(bubble -> msgId != null && msgId.equals(bubble.getMsgId()));
            messageList.refresh();
            if (!messages.isEmpty()) {
                messageList.scrollTo(messages.size() - 1);
            }
        });
    }

    @Override
    public void recallMessageByMsgId(String msgId, String recallText, Timestamp displayTimestamp) {
        Platform.runLater(() -> {
            // Visibility is captured before the change, so the list follows to the bottom only if
            // the user was already there.
            boolean wasLastVisible = isLastMessageVisible();
            boolean recalledExistingBubble = false;
            for (MessageBubble bubble : messages) {
                if (msgId == null || !msgId.equals(bubble.getMsgId())) {
                    continue;
                }
                bubble.setContent(recallText);
                bubble.setMessageType("notify");
                bubble.setSelf(false);
                recalledExistingBubble = true;
                messageList.refresh();
                if (wasLastVisible) {
                    // The scroll is deferred one more pulse so it runs after the refresh has laid
                    // out the changed cell.
                    Platform.runLater(() -> messageList.scrollTo(messageList.getItems().size() - 1));
                }
                break;
            }
            if (!recalledExistingBubble) {
                String timestampText = displayTimestamp == null
                        ? TimestampConverter.formatToLocal(new Date())
                        : TimestampConverter.convert(displayTimestamp);
                MessageBubble notice = new MessageBubble(msgId, "", "", recallText, timestampText, false, "notify");
                appendMessage(notice, false);
            }
        });
    }

    @Override
    public void addCallMessage(String msgId, String jid, String nickName, String timestamp, boolean isSelf,
                               String callStatus, String callDuration, boolean isMore, boolean suppressScroll) {
        Runnable appendTask = () -> {
            String bubbleJid = isSelf
                    ? BelieveManager.getSessionManager().getStrUserBareJid()
                    : jid;
            MessageBubble bubble = new MessageBubble(msgId, bubbleJid, nickName, roomId, timestamp, isSelf,
                    "voicecall");
            bubble.setFileTitle(callStatus != null ? callStatus : "missed");
            bubble.setFileSize(callDuration != null ? callDuration : "");
            if (isMore) {
                prependHistoryMessage(bubble);
            } else {
                appendMessage(bubble, suppressScroll);
            }
        };
        // Runs inline when already on the FX thread, so history loads keep their ordering.
        // Otherwise the work is posted to the FX thread.
        if (Platform.isFxApplicationThread()) {
            appendTask.run();
        } else {
            Platform.runLater(appendTask);
        }
    }

    private void deleteMessageLocally(MessageBubble item) {
        // Null or blank ids are skipped, because the local delete is keyed by msgId and roomId.
        if (item == null || item.getMsgId() == null || item.getMsgId().isBlank()) {
            return;
        }
        // 这个方法会删除本地消息
        ChatBelieve.deleteLocalMessage(item.getMsgId(), roomId);
    }

    private Stage currentProgressStage = null;
    private Label currentStatusLabel = null;

    /**
     * Builds a transparent, application-modal spinner window owned by the chat window and stores
     * it in currentProgressStage. This assumes the root node is already attached to a scene with a
     * window.
     */
    private void showProgressDialogImmediately(String title, int totalCount) {
        Stage progressStage = new Stage();
        progressStage.initOwner(getRootNode().getScene().getWindow());
        progressStage.initModality(Modality.APPLICATION_MODAL);
        progressStage.initStyle(StageStyle.TRANSPARENT);
        progressStage.setTitle(title);
        progressStage.setWidth(280);
        progressStage.setHeight(220);
        progressStage.setResizable(false);
        // Any style mode other than "dark", including null, is treated as light mode.
        boolean isLightMode = !"dark".equals(BelieveManager.getSessionManager().getStyleMode());

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        // A progress value of -1 makes the indicator indeterminate, because no per-item progress
        // is reported.
        ProgressIndicator indicator = new ProgressIndicator(-1);
        indicator.setPrefSize(64, 64);
        indicator.setStyle("-fx-progress-color: #0078D7;");

        VBox content = new VBox(16);
        content.setPadding(new Insets(24, 16, 24, 16));
        content.setAlignment(Pos.CENTER);
        content.getChildren().addAll(titleLabel, indicator);

        StackPane mainContainer = new StackPane(content);
        mainContainer.setPadding(new Insets(0));

        if (isLightMode) {
            mainContainer.setStyle(
                    "-fx-background-color: white;" +
                            "-fx-background-radius: 12;" +
                            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 12, 0, 0, 4);"
            );
            titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: black;");
        } else {
            mainContainer.setStyle(
                    "-fx-background-color: #2b2d30; -fx-background-radius: 12;"
            );
            titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: white;");
        }

        // The clip is bound to the container size and its arcs are twice the 12px background
        // radius, so the corners stay rounded when the window is resized.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(24);
        clip.setArcHeight(24);
        mainContainer.setClip(clip);
        clip.widthProperty().bind(mainContainer.widthProperty());
        clip.heightProperty().bind(mainContainer.heightProperty());

        Scene scene = new Scene(mainContainer);
        // The scene fill is transparent so the rounded corners do not show a white square behind
        // them.
        scene.setFill(Color.TRANSPARENT);
        progressStage.setScene(scene);

        // The stage is stored before it is shown, so hideProgressDialog can find it.
        currentProgressStage = progressStage;
        progressStage.show();
    }
    /**
     * 更新进度对话框
     */
    private void updateProgressDialog(double progress, int current, int total) {
        if (currentStatusLabel != null) {
            Platform.runLater(() -> currentStatusLabel.setText(
                    MessageFormat.format(BelieveManager.getI18nUtil().get("message.processing", "處理中 {0}/{1}"),
                            current, total)
            ));
        }
    }

    /**
     * 隐藏进度对话框
     */
    private void hideProgressDialog() {
        if (currentProgressStage != null) {
            // The fields are cleared on the FX thread inside the same runnable that closes the
            // stage, so they stay consistent with what is on screen.
            Platform.runLater(() -> {
                currentProgressStage.close();
                currentProgressStage = null;
                currentStatusLabel = null;
            });
        }
    }
    private void showProgressDialog(Task<?> task, String title, int totalCount) {
        Stage progressStage = new Stage();
        // The root node must already be attached to a scene with a window, or this dereference
        // fails.
        progressStage.initOwner(getRootNode().getScene().getWindow());
        progressStage.initModality(Modality.APPLICATION_MODAL);
        progressStage.initStyle(StageStyle.TRANSPARENT);
        progressStage.setTitle(title);

        // 设置尺寸
        progressStage.setWidth(360);
        progressStage.setHeight(160);
        progressStage.setResizable(false);

        // --- 主题配置 ---
        boolean isLightMode = !"dark".equals(BelieveManager.getSessionManager().getStyleMode());

        // --- 构建 UI 组件 ---

        // 1. 标题
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        // 2. 进度条
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefHeight(8);
        progressBar.setStyle("-fx-progress-color: #0078D7;");
        progressBar.progressProperty().bind(task.progressProperty());

        // 3. 状态文字
        Label statusLabel = new Label(MessageFormat.format(
                BelieveManager.getI18nUtil().get("message.processing", "處理中 {0}/{1}"),
                0, totalCount
        ));
        statusLabel.setStyle("-fx-font-size: 12px;");

        // The task can update progress off the FX thread, so label text is marshalled with
        // runLater. The count is truncated, so for example 0.66 of 3 shows 1.
        task.progressProperty().addListener((obs, ov, nv) -> {
            Platform.runLater(() -> {
                int current = (int) (nv.doubleValue() * totalCount);
                statusLabel.setText(MessageFormat.format(
                        BelieveManager.getI18nUtil().get("message.processing", "處理中 {0}/{1}"),
                        current, totalCount
                ));
            });
        });

        VBox content = new VBox(12);
        content.setPadding(new Insets(16));
        content.setAlignment(Pos.TOP_CENTER);
        content.getChildren().addAll(titleLabel, progressBar, statusLabel);

        StackPane mainContainer = new StackPane(content);
        mainContainer.setPadding(new Insets(0));

        // === 自适应风格设置 ===
        if (isLightMode) {
            mainContainer.setStyle(
                    "-fx-background-color: white;" +
                            "-fx-background-radius: 10;" +
                            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 12, 0, 0, 4);");
            titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: black;");
            statusLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666666;");
        } else {
            mainContainer.setStyle("-fx-background-color: #2b2d30; -fx-background-radius: 10;");
            titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: white;");
            statusLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #d0d0d0;");
        }

        // === 圆角裁剪 ===
        Rectangle clip = new Rectangle();
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        mainContainer.setClip(clip);
        // The clip tracks the container size so the rounded corners follow any layout change.
        // Without it the transparent stage would show square corners.
        clip.widthProperty().bind(mainContainer.widthProperty());
        clip.heightProperty().bind(mainContainer.heightProperty());

        // --- 显示窗口 ---
        javafx.scene.Scene scene = new javafx.scene.Scene(mainContainer);
        scene.setFill(Color.TRANSPARENT);
        progressStage.setScene(scene);
        progressStage.show();

        // Only success and failure close the dialog. A cancelled task leaves it open.
        task.setOnSucceeded(e -> progressStage.close());
        task.setOnFailed(e -> progressStage.close());
    }
    private void addMessageToFavorite(MessageBubble bubble) throws Exception{
        Favorite favorite = prepareFavorite(bubble);
        submitFavorites(List.of(favorite));
        logger.info("[favorite] message added msgId={} sender={} fromJid={} roomId={} favoriteType={}",
                bubble.getMsgId(), bubble.getSender(), favorite.getFromjid(), roomId, favorite.getFtype());
    }
    /**
     * One bad bubble does not abort the batch. Its prepare failure is logged with its index and
     * skipped. The call throws only when no favorite survives, and it returns how many were
     * submitted, which can be fewer than bubbles.size().
     */
    private int addMessagesToFavorite(List<MessageBubble> bubbles) throws Exception {
        List<Favorite> favorites = new ArrayList<>();
        for (int i = 0; i < bubbles.size(); i++) {
            try {
                Favorite favorite = prepareFavorite(bubbles.get(i));
                if (favorite != null) {
                    favorites.add(favorite);
                }
            } catch (Exception ex) {
                MessageBubble bubble = bubbles.get(i);
                logger.warn("[multi-select] favorite prepare failed index={} msgId={} roomId={}",
                        i,
                        bubble == null ? null : bubble.getMsgId(),
                        roomId,
                        ex);
            }
        }
        if (favorites.isEmpty()) {
            throw new IllegalStateException("No valid favorites to submit");
        }
        submitFavorites(favorites);
        return favorites.size();
    }

    /**
     * The bubble must have a non-blank id. Otherwise this throws, and the batch path counts that
     * as a skipped item.
     */
    private Favorite prepareFavorite(MessageBubble bubble) {
        if (bubble == null || StringUtils.isBlank(bubble.getMsgId())) {
            throw new IllegalArgumentException("Favorite bubble is empty");
        }

        MessageBelieveModel storedMessage = resolveStoredMessageForFavorite(bubble);
        String favoritePayload = buildFavoritePayload(bubble, storedMessage);
        String favoriteType = resolveFavoriteType(favoritePayload, bubble, storedMessage);
        String fromJid = resolveFavoriteFromJid(bubble, storedMessage);
        Favorite favorite = new Favorite();
        favorite.setFavoriteId(UUID.randomUUID().toString());
        favorite.setAction(1);
        favorite.setMycontent(favoritePayload);
        favorite.setFromjid(fromJid);
        // The favorite is addressed from and to the current user's bare jid. The original sender
        // is kept separately as fromjid.
        favorite.setMyjid(BelieveManager.getSessionManager().getStrUserBareJid());
        favorite.setTojid(BelieveManager.getSessionManager().getStrUserBareJid());
        favorite.setSenddate(resolveFavoriteSendDate(bubble, storedMessage));
        favorite.setDate(FavoriteUtils.formatFavoriteTime(System.currentTimeMillis()));
        favorite.setFtype(favoriteType);
        favorite.setRoomId(roomId);
        return favorite;
    }

    /**
     * Null entries are skipped when building the remote copies, but the original list, nulls
     * included, is what gets saved locally. An all-null or empty list throws before any remote
     * call.
     */
    private void submitFavorites(List<Favorite> favorites) throws Exception {
        List<Favorite> remoteFavorites = new ArrayList<>();
        for (Favorite favorite : favorites) {
            if (favorite != null) {
                remoteFavorites.add(buildRemoteFavoriteRequest(favorite));
            }
        }
        if (remoteFavorites.isEmpty()) {
            throw new IllegalArgumentException("Favorite request is empty");
        }
        // The remote update runs first and the local save only after it reports success. A false
        // result throws before anything is written locally. If the local save then fails, the
        // remote side already holds the favorites and the exception is rethrown without rollback.
        boolean success = BelieveAPI.updateFavorites(remoteFavorites);
        if (!success) {
            throw new IllegalStateException("updateFavorites returned false");
        }
        try {
            FavoriteDAO.saveFavorites(favorites);
        } catch (SQLException ex) {
            logger.error("[favorite] local save failed roomId={} count={}", roomId, favorites.size(), ex);
            throw ex;
        }
    }

    /**
     * The remote copy carries only the listed fields. The local-only receive date and the target
     * jid set in prepareFavorite are left out of the request.
     */
    private Favorite buildRemoteFavoriteRequest(Favorite favorite) {
        Favorite request = new Favorite();
        request.setFavoriteId(favorite.getFavoriteId());
        request.setAction(favorite.getAction());
        request.setMycontent(favorite.getMycontent());
        request.setFromjid(favorite.getFromjid());
        request.setFtype(favorite.getFtype());
        request.setMyjid(favorite.getMyjid());
        request.setSenddate(favorite.getSenddate());
        request.setRoomId(favorite.getRoomId());
        return request;
    }

    /**
     * Lookup first matches within the current room by id or key, then falls back to the id across
     * all rooms. Any lookup failure is logged and treated as "no stored message", so the payload
     * is built from the bubble alone.
     */
    private MessageBelieveModel resolveStoredMessageForFavorite(MessageBubble bubble) {
        if (bubble == null || StringUtils.isBlank(bubble.getMsgId())) {
            return null;
        }
        try {
            MessageBelieveModel model = MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey(roomId, bubble.getMsgId());
            if (model != null) {
                return model;
            }
            return MessageBelieveDAO.findByMsgId(bubble.getMsgId());
        } catch (Exception ex) {
            logger.warn("[favorite] resolve stored message failed msgId={} roomId={}", bubble.getMsgId(), roomId, ex);
            return null;
        }
    }

    /**
     * Payload precedence runs as follows. Typed content already on the bubble wins, then typed
     * content in the stored body, and only then is XML rebuilt from the normalized message type.
     * Unknown types fall to plain "normal" content.
     */
    private String buildFavoritePayload(MessageBubble bubble, MessageBelieveModel storedMessage) {
        String bubbleContent = bubble == null ? "" : StringUtils.defaultString(bubble.getContent());
        if (FavoriteUtils.hasTypedContent(bubbleContent)) {
            return bubbleContent;
        }

        String storedBody = storedMessage == null ? "" : StringUtils.defaultString(storedMessage.getBody());
        if (FavoriteUtils.hasTypedContent(storedBody)) {
            return storedBody;
        }

        // The stored message type takes priority over the bubble's type. Blank or chat-like types
        // such as "text", "reply" and "groupchat" collapse to "normal", "gif" maps to "image" and
        // "secure_doc" maps to "sdoc".
        String normalizedType = normalizeFavoriteType(
                storedMessage == null ? null : storedMessage.getMsgType(),
                bubble == null ? null : bubble.getMessageType());
        String msgId = bubble == null ? null : bubble.getMsgId();

        switch (normalizedType) {
            case "doc":
            case "sdoc":
                return buildDocFavoritePayload(bubble, storedMessage, msgId, normalizedType);
            case "image":
                return buildImageFavoritePayload(bubble, storedMessage, msgId);
            case "video":
                return buildVideoFavoritePayload(bubble, storedMessage, msgId);
            case "audio":
                return buildAudioFavoritePayload(bubble, storedMessage, msgId);
            // storedBody is already known not to be typed content here, because the earlier check
            // returned if it were. This branch therefore always builds normal content.
            case "map":
                return FavoriteUtils.hasTypedContent(storedBody)
                        ? storedBody
                        : FavoriteUtils.buildNormalContent(firstNonBlank(bubbleContent, storedBody), msgId);
            case "vcard":
                return buildVcardFavoritePayload(bubble, storedMessage, msgId);
            case "normal":
            default:
                return FavoriteUtils.buildNormalContent(firstNonBlank(bubbleContent, storedBody), msgId);
        }
    }

    private String buildDocFavoritePayload(MessageBubble bubble,
                                           MessageBelieveModel storedMessage,
                                           String msgId,
                                           String type) {
        // For documents the stored body comes before the bubble's file URL, and that before the
        // bubble content. The title falls back to a name extracted from this same uuid.
        String uuid = firstNonBlank(
                storedMessage == null ? null : storedMessage.getBody(),
                bubble == null ? null : bubble.getFileUrl(),
                bubble == null ? null : bubble.getContent());
        String title = firstNonBlank(
                storedMessage == null ? null : storedMessage.getFileTitle(),
                bubble == null ? null : bubble.getFileTitle(),
                extractFileName(uuid));
        String fileSize = firstNonBlank(
                storedMessage == null ? null : storedMessage.getFileSize(),
                bubble == null ? null : bubble.getFileSize(),
                "0");

        // A non-numeric or blank file size is still passed through as a string alongside its
        // parsed long. The string defaults to "0" only when every source is blank.
        MsgDocContent docContent = new MsgDocContent(uuid, safeParseLong(fileSize), fileSize, title, msgId);
        docContent.setType("sdoc".equals(type) ? "sdoc" : "doc");
        return docContent.toXML();
    }

    private String buildImageFavoritePayload(MessageBubble bubble,
                                             MessageBelieveModel storedMessage,
                                             String msgId) {
        String uuid = firstNonBlank(
                storedMessage == null ? null : storedMessage.getBody(),
                bubble == null ? null : bubble.getContent(),
                bubble == null ? null : bubble.getFileUrl());
        // A preview already rendered on the bubble is preferred over downloading, so no network
        // fetch happens when it exists.
        String previewBase64 = resolveFavoriteImageBase64(bubble, uuid);
        MsgImgContent imgContent = new MsgImgContent(previewBase64, uuid, msgId);
        return imgContent.toXML();
    }

    private String buildVideoFavoritePayload(MessageBubble bubble,
                                             MessageBelieveModel storedMessage,
                                             String msgId) {
        MsgVideoContent videoContent = new MsgVideoContent();
        videoContent.setMsgId(msgId);
        videoContent.setUuid(firstNonBlank(
                storedMessage == null ? null : storedMessage.getBody(),
                bubble == null ? null : bubble.getContent(),
                bubble == null ? null : bubble.getFileUrl()));
        // For video the binval field takes the stored file title, with no bubble fallback.
        videoContent.setBinval(firstNonBlank(
                storedMessage == null ? null : storedMessage.getFileTitle(),
                ""));
        videoContent.setFileSize(firstNonBlank(
                storedMessage == null ? null : storedMessage.getFileSize(),
                bubble == null ? null : bubble.getFileSize(),
                ""));
        return videoContent.toXML();
    }

    private String buildAudioFavoritePayload(MessageBubble bubble,
                                             MessageBelieveModel storedMessage,
                                             String msgId) {
        MsgAudioContent audioContent = new MsgAudioContent();
        audioContent.setMsgId(msgId);
        audioContent.setSendId(msgId);
        audioContent.setUuid(firstNonBlank(
                storedMessage == null ? null : storedMessage.getBody(),
                bubble == null ? null : bubble.getContent(),
                bubble == null ? null : bubble.getFileUrl()));
        // Audio duration is read from the file-size fields, defaulting to "0".
        audioContent.setDuration(firstNonBlank(
                storedMessage == null ? null : storedMessage.getFileSize(),
                bubble == null ? null : bubble.getFileSize(),
                "0"));
        audioContent.setBinval("");
        audioContent.setForward(1);
        return audioContent.toXML();
    }

    private String buildVcardFavoritePayload(MessageBubble bubble,
                                             MessageBelieveModel storedMessage,
                                             String msgId) {
        MsgVcardContent vcard = new MsgVcardContent();
        vcard.setMsgId(msgId);
        // A vcard's jid is read from the file-size fields, its nickname from the file title, and
        // its head URL from the body or content. The domain is everything after the first '@', or
        // empty when there is no '@'.
        vcard.setJid(firstNonBlank(
                storedMessage == null ? null : storedMessage.getFileSize(),
                bubble == null ? null : bubble.getFileSize()));
        String jid = StringUtils.defaultString(vcard.getJid()).trim();
        int at = jid.indexOf('@');
        vcard.setJid_domain(at >= 0 ? jid.substring(at + 1) : "");
        vcard.setNickName(firstNonBlank(
                storedMessage == null ? null : storedMessage.getFileTitle(),
                bubble == null ? null : bubble.getFileTitle()));
        vcard.setCivetId("");
        vcard.setHeadUrl(firstNonBlank(
                storedMessage == null ? null : storedMessage.getBody(),
                bubble == null ? null : bubble.getContent(),
                bubble == null ? null : bubble.getFileUrl()));
        vcard.setVcardType(0);

        // Only NICKNAME is wrapped in CDATA with escaping. The other values are concatenated into
        // the XML verbatim.
        return "<content>"
                + "<TYPE>vcard</TYPE>"
                + "<LEVEL>0</LEVEL>"
                + "<MSGID>" + StringUtils.defaultString(vcard.getMsgId()) + "</MSGID>"
                + "<JID>" + StringUtils.defaultString(vcard.getJid()) + "</JID>"
                + "<JID_domain>" + StringUtils.defaultString(vcard.getJid_domain()) + "</JID_domain>"
                + "<NICKNAME><![CDATA[" + XMLUtils.escapeForCData(StringUtils.defaultString(vcard.getNickName())) + "]]></NICKNAME>"
                + "<CIVETID>" + StringUtils.defaultString(vcard.getCivetId()) + "</CIVETID>"
                + "<HEADURL>" + StringUtils.defaultString(vcard.getHeadUrl()) + "</HEADURL>"
                + "<VCARDTYPE>" + vcard.getVcardType() + "</VCARDTYPE>"
                + "</content>";
    }

    /**
     * A type embedded in the payload beats the message metadata, so a bubble carrying typed XML
     * keeps that type even when its message type differs.
     */
    private String resolveFavoriteType(String payload, MessageBubble bubble, MessageBelieveModel storedMessage) {
        String extracted = FavoriteUtils.extractType(payload);
        if (extracted != null) {
            return extracted;
        }
        return normalizeFavoriteType(
                storedMessage == null ? null : storedMessage.getMsgType(),
                bubble == null ? null : bubble.getMessageType());
    }

    /**
     * The stored sender wins, then the bubble jid, then the sender name. The result is never null.
     */
    private String resolveFavoriteFromJid(MessageBubble bubble, MessageBelieveModel storedMessage) {
        return firstNonBlank(
                storedMessage == null ? null : storedMessage.getMsgfrom(),
                bubble == null ? null : bubble.getJid(),
                bubble == null ? null : bubble.getSender(),
                "");
    }

    /**
     * A stored database timestamp is preferred over the bubble's raw string. A blank bubble
     * timestamp falls back to the current time.
     */
    private String resolveFavoriteSendDate(MessageBubble bubble, MessageBelieveModel storedMessage) {
        Timestamp timestamp = storedMessage == null ? null : storedMessage.getDate();
        if (timestamp != null) {
            return formatFavoriteApiTime(timestamp.getTime());
        }
        return normalizeFavoriteSendDate(bubble == null ? null : bubble.getTimestamp());
    }

    private String normalizeFavoriteSendDate(String rawTimestamp) {
        String trimmed = StringUtils.trimToEmpty(rawTimestamp);
        if (trimmed.isEmpty()) {
            return formatFavoriteApiTime(System.currentTimeMillis());
        }
        // Bare digit strings of 10 to 13 characters count as epoch values. Exactly 10 digits is
        // taken as seconds and scaled to milliseconds, e.g. "1700000000" becomes 1700000000000 ms.
        // Eleven or twelve digits are read as milliseconds unchanged.
        if (trimmed.matches("^\\d{10,13}$")) {
            long epochMillis = Long.parseLong(trimmed);
            if (trimmed.length() == 10) {
                epochMillis *= 1000L;
            }
            return formatFavoriteApiTime(epochMillis);
        }

        // Patterns are tried in order and the first that parses wins. The space-separated
        // millisecond form comes first because it matches the output format. Each successful parse
        // is re-emitted in that output format, so "yyyy-MM-dd HH:mm:ss" gains a " 000" millisecond
        // suffix.
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss SSS",
                "yyyy-MM-dd HH:mm:ss.SSS",
                "yyyy-MM-dd HH:mm:ss"
        };
        for (String pattern : patterns) {
            try {
                LocalDateTime dateTime = LocalDateTime.parse(trimmed, DateTimeFormatter.ofPattern(pattern));
                return FAVORITE_API_TIME_FORMATTER.format(dateTime);
            } catch (DateTimeParseException ignored) {
                // try the next pattern
            }
        }
        // A timestamp that matches no pattern is passed through trimmed and unchanged, not
        // rejected. The request may therefore carry a send date in a foreign format.
        return trimmed;
    }

    /**
     * Epoch values are rendered in the JVM's default zone, so the same instant gives different
     * wall-clock strings on machines with different zone settings.
     */
    private String formatFavoriteApiTime(long epochMillis) {
        LocalDateTime dateTime = Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
        return FAVORITE_API_TIME_FORMATTER.format(dateTime);
    }

    private String resolveFavoriteImageBase64(MessageBubble bubble, String imageUrl) {
        String previewBase64 = resolvePreviewBase64(bubble == null ? null : bubble.getImageContent());
        if (StringUtils.isNotBlank(previewBase64)) {
            logger.info("[favorite] using cached image preview msgId={} size={}",
                    bubble == null ? null : bubble.getMsgId(),
                    previewBase64.length());
            return previewBase64;
        }

        String mediaUrl = StringUtils.defaultIfBlank(imageUrl, bubble == null ? null : bubble.getContent());
        if (StringUtils.isBlank(mediaUrl)) {
            logger.warn("[favorite] image preview unavailable because image url is blank msgId={}",
                    bubble == null ? null : bubble.getMsgId());
            return "";
        }

        try (InputStream stream = ImageFromUrl.getImageStream(mediaUrl)) {
            if (stream == null) {
                logger.warn("[favorite] failed to fetch image stream for preview msgId={} url={}",
                        bubble == null ? null : bubble.getMsgId(),
                        mediaUrl);
                return "";
            }
            // A downloaded image is re-encoded with bounds of 800x600 and a 0.3 quality factor to
            // keep the payload small. Any failure yields an empty preview rather than aborting the
            // favorite.
            String base64 = ImageFromUrl.image2Base64(stream, 800, 600, 0.3f);
            logger.info("[favorite] downloaded image preview for favorite msgId={} base64Size={} url={}",
                    bubble == null ? null : bubble.getMsgId(),
                    base64 == null ? 0 : base64.length(),
                    mediaUrl);
            return StringUtils.defaultString(base64);
        } catch (Exception ex) {
            logger.warn("[favorite] resolve image preview failed msgId={} url={}",
                    bubble == null ? null : bubble.getMsgId(),
                    mediaUrl,
                    ex);
            return "";
        }
    }

    private String resolvePreviewBase64(Image image) {
        if (image == null) {
            return "";
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The cached preview is always encoded as PNG, whatever the source format was. An IO
            // failure yields "", which makes the caller fall back to downloading.
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (IOException ex) {
            logger.warn("[favorite] convert image preview to base64 failed", ex);
            return "";
        }
    }

    /**
     * The result is trimmed and lower-cased, and it is never null or blank. Empty input yields
     * "normal", and any other unlisted type is returned as-is.
     */
    private String normalizeFavoriteType(String primaryType, String fallbackType) {
        String type = StringUtils.defaultIfBlank(primaryType, fallbackType);
        type = StringUtils.defaultString(type).trim().toLowerCase();
        if (type.isEmpty() || "text".equals(type) || "reply".equals(type) || "replymsg".equals(type)
                || "markdown".equals(type) || "html".equals(type) || "notify".equals(type)
                || "unknown".equals(type) || "groupchat".equals(type) || "chat".equals(type)) {
            return "normal";
        }
        if ("gif".equals(type)) {
            return "image";
        }
        if ("secure_doc".equals(type)) {
            return "sdoc";
        }
        return type;
    }

    /**
     * The chosen value is returned trimmed. When all values are blank, or when values is null, the
     * result is "", never null.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value.trim();
            }
        }
        return "";
    }
    private long safeParseLong(String value) {
        String digits = StringUtils.defaultString(value).replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    private String extractFileName(String pathOrUrl) {
        String normalized = StringUtils.defaultString(pathOrUrl).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 && slash + 1 < normalized.length() ? normalized.substring(slash + 1) : normalized;
    }

    @Override
    public void onMessageReceived(Message packet) {
        // Runs on the JavaFX thread because the handlers below touch UI state and the message
        // list; the caller may be a network thread. Any exception inside is caught below, so a bad
        // packet never escapes to the FX thread.
        Platform.runLater(() -> {
            try {
                // A typing-state packet is consumed here and stops processing, so it never reaches
                // the channel routing or unread handling.
                if (handleIncomingTypingState(packet)) {
                    return;
                }
                RevUser revUser = ChatRevUserInfor.getRevUserInfor(packet);
                boolean isSentByMe = false;

                BareJid bareJID = packet.getFrom().asBareJid();
                logger.debug("[REPLY_TRACE] stage=room_received roomId={} incomingBareJid={} msgType={} stanzaId={} isCurChat={}",
                        roomId, bareJID.asUnescapedString(), packet.getType(), packet.getStanzaId(), isCurChat);

                ChatChannel chatChannel = null;

                // Group detection comes first because a group packet may also carry type chat or
                // normal; checking type first would send group traffic down the one-to-one path.
                // Packets matching neither branch leave chatChannel null, and refreshList then
                // only logs.
                if (ChatBelieve.shouldTreatAsGroupConversation(packet)){
                    isSentByMe = MessageOwnershipResolver.isSelfMessage(
                            packet,
                            revUser,
                            BelieveManager.getSessionManager().getStrUserBareJid()
                    );
                    chatChannel = ChatRevGroup.revGroupMsg(this, packet, revUser, true);
                    isGroup = true;
                }else if(Message.Type.chat==packet.getType()||Message.Type.normal==packet.getType()){
                    isSentByMe = MessageOwnershipResolver.isSelfMessage(
                            packet,
                            revUser,
                            BelieveManager.getSessionManager().getStrUserBareJid()
                    );
                    // The sender fields are rewritten before routing, so the public_ prefix check
                    // and the receivers below see the adjusted packet.
                    ChatRevUserInfor.transFromToMsg(packet,revUser);
                    // Bare JIDs starting with public_ are channel senders; the same prefix rule is
                    // used by setRoomId to decide channel mode.
                    if (bareJID.asUnescapedString().startsWith("public_")){
                        // public channel message
                        chatChannel = ChatRevChannel.revChannel(this,packet,revUser,true);
                    }else{
                        chatChannel = ChatRevChat.revMsg(this,packet,revUser,isSentByMe,true);
                    }
                    isGroup = false;
                }
                // Typing state is cleared even when no channel was resolved, so a sender's
                // indicator does not linger after their message arrives.
                clearTypingStateForMessage(packet);

                refreshList(chatChannel, packet, revUser, isSentByMe);
            }catch (Exception e){
                logger.error("[ROOM_RECEIVE_FAILOVER] roomId={} stanzaId={} type={} from={} cause={}",
                        roomId,
                        packet == null ? null : packet.getStanzaId(),
                        packet == null ? null : packet.getType(),
                        packet == null ? null : packet.getFrom(),
                        e.getMessage(),
                        e);
                // Hand the message over to offline processing instead of rethrowing
                Message fallbackPacket = packet;
                new Thread(() -> ChatOffline.offlineProcessing(fallbackPacket, false, false), "room-recv-fallback").start();
            }
        });
    }

    /**
     * A null chatChannel means the packet was not routed to a conversation; nothing is updated or
     * alerted in that case.
     */
    private void refreshList(ChatChannel chatChannel, Message packet, RevUser revUser, boolean isSentByMe) {
        if (chatChannel == null) {
            logger.debug("[REPLY_TRACE] stage=refresh_list chatChannel=null roomId={} msgType={} stanzaId={} isCurChat={}",
                    roomId, packet.getType(), packet.getStanzaId(), isCurChat);
            return;
        }
        logger.debug("[REPLY_TRACE] stage=refresh_list chatChannel=ok roomId={} chatType={} unread={} stanzaId={} isCurChat={} isSentByMe={}",
                chatChannel.getId(), chatChannel.getChatType(), chatChannel.getUnreadCount(),
                packet.getStanzaId(), isCurChat, isSentByMe);

        ChatBelieve.updateChannelUI(chatChannel, isSentByMe,isCurChat);

        // Only the open conversation sends a reply and reorders the list; other conversations just
        // raise the new-message alert.
        if (isCurChat) {
            ChatRoomListController chatRoomListController = (ChatRoomListController) BelieveManager.getChatManager().getChatList();
            // Channels are pinned at list position 1 and other chats at position 0.
            if (chatChannel.getChatType().equals("channel")) {
                chatRoomListController.setListViewFirst(1);
            } else {
                chatRoomListController.setListViewFirst(0);
            }

            // Even for the open chat, an alert is raised when the window has lost focus, since the
            // user cannot see the message.
            if (BelieveManager.getSessionManager().isLostFocus()) {
                ChatOffline.newMsgWinAlter(chatChannel, revUser, isSentByMe);
            }
            // Replies are sent only for messages from others; answering our own echoed message is
            // skipped.
            if (!isSentByMe) {
                logger.debug("[REPLY_TRACE] stage=refresh_list action=send_reply roomId={} chatType={} stanzaId={} mode=room_lookup",
                        chatChannel.getId(), chatChannel.getChatType(), packet.getStanzaId());
                // The id is captured before the thread starts so the background call does not read
                // chatChannel from another thread.
                final String currentRoomId = chatChannel.getId();

                // Send the reply on a background daemon thread
                Thread replyThread = new Thread(() -> {
                    BelieveAPI.sendReply(currentRoomId);
                }, "chatroom-send-reply-" + currentRoomId.hashCode());
                replyThread.setDaemon(true);
                replyThread.start();
            } else {
                logger.debug("[REPLY_TRACE] stage=refresh_list action=skip_reply_self_message roomId={} chatType={} stanzaId={}",
                        chatChannel.getId(), chatChannel.getChatType(), packet.getStanzaId());
            }
        } else {
            logger.debug("[REPLY_TRACE] stage=refresh_list action=no_reply_not_cur roomId={} chatType={} stanzaId={}",
                    chatChannel.getId(), chatChannel.getChatType(), packet.getStanzaId());
            ChatOffline.newMsgWinAlter(chatChannel, revUser, isSentByMe);
        }

    }
    /**
     * The mention handler is rebuilt for each room because it is bound to the room id. Permission
     * state is refreshed before its UI, and channel detection follows, since later visibility
     * depends on both.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
        atMentionHandler = new AtMentionHandler(inputArea, roomId);
        atMentionHandler.initialize();
        refreshRoomPermissionState();
        updateRoomPermissionUI();

        logger.info("[BelieveTrace][ChannelTabMenu][setRoomId] DIAGNOSTIC - roomId={}, startsWithPublic={}, tabMenuSupport={}",
                roomId, roomId != null ? roomId.startsWith("public_") : "roomId-null", tabMenuSupport != null);

        boolean isChannel = isChannelRoom();

        // Hide search icon for channel rooms
        if (searchIcon != null) {
            searchIcon.setVisible(!isChannel);
            searchIcon.setManaged(!isChannel);
        }

        // Channel rooms start with the menu unavailable and keyboard mode off; the mode bar stays
        // hidden until a menu is known to exist.
        if (isChannel) {
            if (channelTabMenuContainer != null) {
                channelTabMenuContainer.setVisible(true);
                channelTabMenuContainer.setManaged(true);
            }
            channelMenuAvailable = false;
            channelInputMode = false;
            applyChannelModeVisibility();
            if (bottomModeBar != null) {
                bottomModeBar.setVisible(false);
                bottomModeBar.setManaged(false);
            }
        } else {
            // Non-channel rooms always show the plain input area and hide every channel-only
            // control.
            channelMenuAvailable = false;
            if (channelTabMenuContainer != null) {
                channelTabMenuContainer.setVisible(false);
                channelTabMenuContainer.setManaged(false);
            }
            if (inputAreaContainer != null) {
                inputAreaContainer.setVisible(true);
                inputAreaContainer.setManaged(true);
            }
            if (bottomModeBar != null) {
                bottomModeBar.setVisible(false);
                bottomModeBar.setManaged(false);
            }
            if (inputModeMenuToggleButton != null) {
                inputModeMenuToggleButton.setVisible(false);
                inputModeMenuToggleButton.setManaged(false);
            }
        }

        // Handle tab menu - only load for channel rooms, clear for others
        if (tabMenuSupport != null) {
            if (isChannel) {
                String civetNo = extractCivetNoFromRoomId(roomId);
                logger.info("[BelieveTrace][ChannelTabMenu][setRoomId] isChannel=true civetNo={} roomId={}", civetNo, roomId);
                tabMenuSupport.loadTabMenu(civetNo);
            } else {
                logger.info("[BelieveTrace][ChannelTabMenu][setRoomId] isChannel=false clearing menu roomId={}", roomId);
                tabMenuSupport.clearTabMenu(roomId);
            }
        } else {
            logger.warn("[BelieveTrace][ChannelTabMenu][setRoomId] tabMenuSupport is null, cannot load menu");
        }
        refreshDisplayedTitle();
        refreshGroupAnnouncementBanner();
    }
    public String getRoomId() {
        return roomId;
    }
    /**
     * Returns null when roomId is not a valid JID, including when it is null, so callers must
     * check for null.
     */
    public EntityJid getEntityRoomId(){
        try {
            return JidCreate.entityFrom(roomId);
        }catch (Exception e){
            LogSanitizer.logException(e);
            return null;
        }
    }
    public EntityBareJid getBareJid(){
        try {
            return JidCreate.entityBareFrom(roomId);
        }catch (Exception e){
            LogSanitizer.logException(e);
            return null;
        }
    }
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    private void onLanguageChanged(String newLanguageCode) {
        // Every language-dependent label is rebuilt here; new localized texts need a call added.
        setInputArea();
        configureMultiSelectActionBar();
        refreshPendingAttachmentPanel();
        // Update mode button text when language changes
        updateModeButtonTexts();
    }

    /**
     * Update mode button texts from I18n
     */
    private void updateModeButtonTexts() {
        try {
            String menuText = BelieveManager.getI18nUtil().get("channel.mode.menu");
            String keyboardText = BelieveManager.getI18nUtil().get("channel.mode.keyboard");
            if (menuModeButton != null) {
                // When a translation key is missing, a built-in fallback text is used so the
                // button is never blank.
                menuModeButton.setText(menuText != null ? menuText : "\u529f\u80fd\u9078\u55ae");
            }
            if (keyboardModeButton != null) {
                keyboardModeButton.setText(keyboardText != null ? keyboardText : "\u9375\u76e4");
            }
            // Refresh button styles after text update
            updateModeButtonStyle(!channelInputMode);
        } catch (Exception e) {
            logger.warn("[BelieveTrace][ChatRoom] failed to update mode button texts", e);
        }
    }
    private void bindmyMessageSearch(){
        searchIcon.setOnMouseClicked(mouseEvent -> {
            logger.info("bindmyMessageSearch clicked");
            javafx.scene.Node panel = com.zentaria.f914.messages.ChatRoomHistoryPanelController.createPanel(260, 820,
                    roomId,
                    () -> Platform.runLater(() -> showChatRoom()));

            // The room views are not lost: showChatRoom restores them from the cached top, center
            // and bottom nodes.
            rootPane.getChildren().clear();
            rootPane.setCenter(panel);

            // Re-apply the current theme once the panel is attached
            Platform.runLater(() -> {
                String currentTheme = BelieveManager.getSessionManager().getStyleMode();
                if (currentTheme == null) currentTheme = "light";
                com.zentaria.f914.util.ThemeEventBus.fireThemeChanged(currentTheme);
            });
        });
    }

    // Restores the chat room views after the history panel is closed
    public void showChatRoom() {
        rootPane.getChildren().clear();
        rootPane.setTop(chatRoomTopView);
        rootPane.setCenter(chatRoomView);
        rootPane.setBottom(chatRoomBottomView);
        // On returning from history, the view jumps to the newest message instead of keeping the
        // old scroll position.
        enterRoomAtLatestMessage();

        Platform.runLater(() -> {
            String currentTheme = BelieveManager.getSessionManager().getStyleMode();
            if (currentTheme == null) currentTheme = "light";
            com.zentaria.f914.util.ThemeEventBus.fireThemeChanged(currentTheme);
        });
    }
    public int getLoadedMessageCount() {
        return messages == null ? 0 : messages.size();
    }
    /**
     * Releases listeners, timers, audio playback and cached UI state of this room.
     * Call this method when closing the chat room.
     */
    public void dispose() {
        // The picker fields are reset only when the menu was created, since they are all built
        // together with it.
        if (emojiPickerMenu != null) {
            emojiPickerMenu.hide();
            emojiPickerMenu = null;
            emojiPickerRecentSection = null;
            emojiPickerRecentLabel = null;
            emojiPickerAllLabel = null;
            emojiPickerRecentPane = null;
            emojiPickerAllPane = null;
            emojiPickerScrollPane = null;
            emojiPickerCategoryButtons.clear();
            emojiPickerActiveCategory = EMOJI_CATEGORY_ALL;
            emojiRecentItems.clear();
            emojiRecentLoaded = false;
        }
        if (tabMenuSupport != null) {
            tabMenuSupport.dispose();
            tabMenuSupport = null;
        }
        LanguageSettingsEventBus.removeListener(languageChangeListener);
        com.zentaria.f914.util.ThemeEventBus.removeListener(chatThemeListener);
        if (rootPane != null && rootPane.getScene() != null) {
            rootPane.getScene().removeEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, multiSelectEscapeHandler);
        }
        teardownWindowsSpriteComposerEditor();
        windowsSpriteComposerEnabled = false;
        messageLayoutRefreshPause.stop();
        typingIndicatorRefreshTimer.stop();
        messageLayoutRefreshPending = false;
        pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
        multiSelectMode = false;
        selectedMsgIds.clear();
        typingUsers.clear();
        typingUserDisplayNames.clear();
        updateTypingIndicator();
        pendingAttachments.clear();
        // The stop action is cleared before it runs, so a call that re-enters dispose finds
        // nothing to stop; a failure is logged and does not stop the rest of cleanup.
        java.lang.Runnable stopAction = activeAudioStopAction;
        activeAudioStopAction = null;
        activeAudioPlaybackKey = null;
        if (stopAction != null) {
            try {
                stopAction.run();
            } catch (Exception ignored) {
                logger.debug("dispose active audio failed roomId={}", roomId, ignored);
            }
        }
        if (batchBuffer != null) {
            batchBuffer.clear();
            batchBuffer = null;
        }
        pendingHistoryAnchor = null;
        historyLoadInFlight = false;
        restoringDbHistory = false;
        // Image content is dropped before the list is cleared so that bubbles still referenced
        // elsewhere do not keep images in memory.
        for (MessageBubble bubble : messages) {
            bubble.setImageContent(null);
        }
        messages.clear();
        MediaMessageBubbleSupport.clearExternalNoticeCache();
        if (messageList != null) {
            // An empty list is set instead of null so the ListView stays valid if it is rendered
            // again before it is detached.
            messageList.setItems(FXCollections.emptyObservableList());
        }
        chatRoomTopView = null;
        chatRoomView = null;
        chatRoomBottomView = null;
    }
    // Scrolls to the message and highlights it for a short while
    public void scrollToMessageByMsgId(String targetMsgId, String keyword) {
        // The id and keyword are stored before the search runs so that cells rebuilt during
        // scrolling already draw the highlight.
        if (targetMsgId == null || targetMsgId.isBlank()) return;

        this.highlightedMsgId = targetMsgId;
        this.highlightedKeyWord = keyword;

        Platform.runLater(() -> {
            int index = -1;
            // Only messages already loaded into the list can be found; a miss is logged and
            // nothing scrolls.
            for (int i = 0; i < messageList.getItems().size(); i++) {
                MessageBubble bubble = messageList.getItems().get(i);
                if (targetMsgId.equals(bubble.getMsgId())) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                logger.info("scrollToMessageByMsgId found index={}, msgId={}", index, targetMsgId);
                performScrollToIndex(index);
                // The highlight lasts 2.5 s; refresh redraws cells so it disappears.
                javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(2.5));
                pause.setOnFinished(e -> {
                    highlightedMsgId = null;
                    messageList.refresh();
                });
                pause.play();
            } else {
                logger.info("scrollToMessageByMsgId not found, msgId={}", targetMsgId);
            }
        });
    }
    public void locateMessageFromSearch(MessageBelieveModel targetMessage, String keyword) {
        if (targetMessage == null) {
            return;
        }
        String targetMsgId = targetMessage.getMsgId();
        if (targetMsgId == null || targetMsgId.isBlank()) {
            return;
        }
        Runnable locateAction = () -> {
            // The database message is loaded before searching so that the target can be present in
            // the list when the scroll lookup runs.
            ensureDbMessageLoaded(targetMessage);
            scrollToMessageByMsgId(targetMsgId, keyword);
        };
        // Runs at once on the FX thread, otherwise it is queued there.
        if (Platform.isFxApplicationThread()) {
            locateAction.run();
        } else {
            Platform.runLater(locateAction);
        }
    }
    private void performScrollToIndex(int index) {
        if (index < 0) return;

        // Scroll slightly above the target first
        int anchorIndex = Math.max(index - 2, 0);

        messageList.layout();
        messageList.scrollTo(anchorIndex);

        // Then settle on the target, and retry once after layout has caught up
        javafx.animation.PauseTransition settleScroll = new javafx.animation.PauseTransition(javafx.util.Duration.millis(120));
        settleScroll.setOnFinished(event -> {
            messageList.layout();
            messageList.scrollTo(index);
            messageList.getSelectionModel().clearAndSelect(index);
            messageList.refresh();

            javafx.animation.PauseTransition retryScroll = new javafx.animation.PauseTransition(javafx.util.Duration.millis(180));
            retryScroll.setOnFinished(retryEvent -> {
                messageList.layout();
                messageList.scrollTo(index);
                messageList.refresh();
            });
            retryScroll.play();
        });
        settleScroll.play();
    }
}
