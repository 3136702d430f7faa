/*
 * Builds and fills one row of the saved-favorites list: a header with the sender's name, avatar
 * and saved date, and a preview area with a thumbnail or type icon, a tinted background, a summary
 * text and a localized type label. createPanel loads the FXML, wires the callbacks and calls
 * setDataAsync. setDataAsync runs the network and decoding work on a shared daemon pool through
 * the fetchXxx methods, which fill a ContentData; applyContentData then copies it onto the nodes
 * on the FX thread. A generation counter and a detached flag drop results that arrive for an older
 * request or a panel that has left its scene. The close button deletes the favorite remotely and
 * then locally before removing the row.
 */
package com.zentaria.f914.settings.mycollection;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.chat.CompositeMessageSupport;
import com.zentaria.f914.dao.FavoriteDAO;
import com.zentaria.f914.dao.FavoriteUtils;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChannelAdvertisementContent;
import com.zentaria.f914.models.ChannelAnnouncementContent;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.CompositeMessage;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgVcardContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.EmojiRenderUtils;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.UnicodeUtils;
import com.zentaria.f914.util.WindowsVietnameseTextSupport;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMessageAvatarPanelUtilController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(FileMessageAvatarPanelUtilController.class);
    /**
     * A 24-hour clock time that formatFavoriteTimestamp appends after the day part.
     */
    private static final DateTimeFormatter HH_MM_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * The third input form that formatFavoriteDate accepts, tried after the 13-digit and 10-digit
     * epoch forms.
     */
    private static final DateTimeFormatter FAVORITE_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final AtomicInteger FAVORITE_ITEM_THREAD_ID = new AtomicInteger();
    /**
     * One static pool is shared by every panel, for both data loads and deletes. Its size is the
     * processor count clamped to 2..4: 1 core gives 2 threads, 3 cores give 3 and 8 cores give 4.
     * The threads are daemons, so queued loads never keep the JVM from exiting.
     */
    private static final ExecutorService FAVORITE_ITEM_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors())),
            runnable -> {
                // The shared counter gives each pool thread a distinct numbered name, which makes
                // the threads easy to tell apart in logs and thread dumps.
                Thread thread = new Thread(runnable, "FavItem-loader-" + FAVORITE_ITEM_THREAD_ID.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
    /**
     * showMsgtypeText looks these keys up exactly as they are passed in. A type missing from this
     * map, such as "sdoc", or one in a different case gets an empty label.
     */
    private static final Map<String, String> MSGTYPE_I18N_MAP = Map.ofEntries(
    	    Map.entry("doc",           "filetype"),
    	    Map.entry("normal",        "word"),
    	    Map.entry("vcard",         "contact"),
    	    Map.entry("advertisement", "link"),
    	    Map.entry("announcement",  "link"),
    	    Map.entry("image",         "image"),
    	    Map.entry("video",         "video"),
    	    Map.entry("audio",         "audio"),
    	    Map.entry("map",           "map.title"),
    	    Map.entry("composite",     "message.compositeItem")
    	);
    @FXML
    private AnchorPane rootPane;

    @FXML
    private VBox leftPanel;

    @FXML
    public HBox headerBox;

    @FXML
    public ImageView avatarView;

    @FXML
    public Label nameLabel;

    @FXML
    public Label dateLabel;

    @FXML
    public HBox topPanel;

    @FXML
    public ImageView previewImage;
    @FXML 
    public ImageView closeIcon;
    @FXML
    private StackPane previewPlaceholder;               // 預覽圖背景的 StackPane
    @FXML
    public VBox filenameBox; // 檔案名稱與 tag 的 VBox
    @FXML
    public Label filenameLabel; // 檔案名稱
    /**
     * Created lazily by ensureFilenameFlow the first time the text contains emoji candidates, and
     * stays null until then. Once it exists, it and filenameLabel take turns being the visible
     * node.
     */
    private TextFlow filenameFlow;
    /**
     * Held so the previous tooltip can be uninstalled from the flow before a new one is installed.
     */
    private Tooltip filenameFlowTooltip;
    /**
     * The last text passed to setFilenameText. applyCurrentFilenameFont reads it to decide whether
     * the Vietnamese font stack is needed.
     */
    private String currentFilenameText = "";
    
    @FXML
    public Label extLabel;      // 訊息類型 Label

    @FXML
    public Button closeBtn;
    

    /**
     * The "Lt" or "Dk" suffix that getIconByExtension uses to pick the light or dark variant of
     * the file icons. setSystemColor sets it.
     */
    private String systemColor = "Lt";
    /**
     * These four values feed only applyTopPanelStyle: the vertical gradient colours, the
     * background radius and whether the "bordered" style class is present.
     */
    private String startColorHex = "#FFFFFF";
    private String endColorHex = "#FFFFFF";
    private int cornerRadius = 12;
    private boolean borderShow = false;
    /**
     * Remembered so refreshI18n can resolve the type label again after a language change.
     */
    private String currentMsgType;

    private Runnable refreshCallback;
    /**
     * The load currently in flight. It is cleared on cancel and on a current successful finish, so
     * cancelDataLoading can interrupt only a live task.
     */
    private Task<ContentData> activeDataTask;
    /**
     * Incremented on every cancel. Each task captures the value when it starts, and its handlers
     * compare it with the field. Calling setDataAsync twice gives the first task 1 and the second
     * 2, so when the first task finishes it sees 1 != 2 and discards its data.
     */
    private int dataLoadGeneration;
    /**
     * Set while the root pane has no scene, so late task results are not applied to a removed
     * panel.
     */
    private boolean panelDetached;
    /**
     * Both initialize and the scene listener call registerPanelListeners, and this flag keeps the
     * same listener from being added twice.
     */
    private boolean panelListenersRegistered;
    /**
     * Stored as final fields so addListener and removeListener receive the same listener objects.
     */
    private final ThemeEventBus.ThemeListener themeListener = this::applyTheme;
    private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;
    /**
     * The favorite the close button will delete. setData and setDataAsync both set it, and
     * setDataAsync sets it before any loading so deleting works while the preview is still
     * loading.
     */
    private Favorite delitem;
    private Runnable onClick;

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Rectangle clip = new Rectangle(24, 24);
        clip.setArcWidth(12);
        clip.setArcHeight(12);
        avatarView.setClip(clip);
        
        closeBtn.setOnAction(e -> {
        	
        	// delitem is read at click time, so the background delete targets the favorite that
        	// was shown when the button was pressed.
        	Favorite item = delitem;
        	// The network delete runs on the pool so the FX thread does not block. removeSelf
        	// posts the node removal back to the FX thread.
        	FAVORITE_ITEM_EXECUTOR.execute(() -> {
        	boolean result = deleteFavorite(item);
                if(result) {
                    // 從 UI 移除
                	removeSelf();
        	}
        	});
        });
        
        // addEventHandler adds to the existing handlers rather than replacing one, so any click
        // handling declared elsewhere still runs. onClick is read at click time, so it can be set
        // after initialize.
        topPanel.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (onClick != null) onClick.run();
        });

        // A session without a style mode is treated as light.
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        if (currentTheme == null) currentTheme = "light";
        applyTheme(currentTheme);
        registerPanelListeners();
        installLifecycleHooks();
        applyFileMessageAvatarFontStackByLanguage();
    }

    private void installLifecycleHooks() {
        // Removal from a scene (old scene set, new scene null) marks the panel detached, cancels
        // any load and drops the bus listeners. Attaching to any scene, including a move to
        // another one, clears the flag and registers the listeners again, which the flag makes
        // harmless.
        rootPane.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null && oldScene != null) {
                panelDetached = true;
                cancelDataLoading();
                unregisterPanelListeners();
                return;
            }
            if (newScene != null) {
                panelDetached = false;
                registerPanelListeners();
            }
        });
    }

    private void registerPanelListeners() {
        // An early return makes the call idempotent, so a repeated attach does not register the
        // same listener twice.
        if (panelListenersRegistered) {
            return;
        }
        ThemeEventBus.addListener(themeListener);
        LanguageSettingsEventBus.addListener(languageListener);
        panelListenersRegistered = true;
    }

    private void unregisterPanelListeners() {
        // Does nothing when nothing is registered, so a detach that happens twice is harmless.
        if (!panelListenersRegistered) {
            return;
        }
        ThemeEventBus.removeListener(themeListener);
        LanguageSettingsEventBus.removeListener(languageListener);
        panelListenersRegistered = false;
    }

    private void cancelDataLoading() {
        // The generation is bumped before the cancel, so a task that has already finished but
        // whose handler is still queued on the FX thread is also ignored. cancel(true) may
        // interrupt the worker thread in the middle of a download.
        dataLoadGeneration++;
        if (activeDataTask != null && !activeDataTask.isDone()) {
            activeDataTask.cancel(true);
        }
        activeDataTask = null;
    }

    public void setData(Favorite iFavorite,String msgType) {
        // Synchronous variant: the channel lookup, the vCard request and the image downloads all
        // run on the calling thread, and the handlers write nodes directly, so it must be called
        // on the FX thread. Any exception, for example from a null msgType or an audio duration
        // that does not parse, is only logged, leaving the rest of the panel unfilled. Composite
        // favorites have no case here and take the normal-text path.
        try {
        	 delitem=iFavorite;
           String favoriteDate = formatFavoriteDate(iFavorite.getDate());
           dateLabel.setText(favoriteDate);

           String fromJid = iFavorite.getFromjid();
           String myContent = iFavorite.getMycontent();

           Image avatarImage;
           // The sender is resolved by its form. An id starting with "public_" is a channel. An id
           // containing "@" is fetched as a vCard. Anything else is shown as the raw id with the
           // default avatar, and a null id shows as "".
           if (fromJid != null && fromJid.startsWith("public_")) {
               Channelnfor channelInfo = ChatRevChannel.getChannelInfor(fromJid);
               String roomName = channelInfo.getName();
               nameLabel.setText(roomName);
               avatarImage = loadChannelAvatar(channelInfo.getImg());
           } else if (fromJid != null && fromJid.contains("@")) {
               // The vCard request is authenticated with the session's SSO token. Its NICKNAME and
               // HEAD fields give the label and the avatar.
               JsonObject myInfo = BelieveAPI.getBelieveVCard(fromJid, BelieveManager.getSessionManager().getSsoAccessToken());
               String roomName = JsonUtils.getString(myInfo, "NICKNAME");
               nameLabel.setText(roomName);
               avatarImage = new Image(getComAvatarPath(JsonUtils.getString(myInfo, "HEAD")));
           } else {
               String roomName = fromJid == null ? "" : fromJid;
               nameLabel.setText(roomName);
               avatarImage = new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
           }
           avatarView.setImage(avatarImage);

           // systemColor has to be set before the switch, because the handlers call
           // getIconByExtension, which reads it.
           setSystemColor(BelieveManager.getSessionManager().getStyleMode());

           // The type is matched in lower case, so "DOC" and "doc" take the same path. "doc" and
           // "sdoc" share a handler, and any unlisted type is handled as normal text.
           switch (msgType.toLowerCase()) {
           case "doc", "sdoc" -> {
                   handleDocMessage(myContent);
               }
               case "advertisement" -> {
            	  
                   handleAdvertisementMessage(myContent);
               }
               case "announcement" -> {
                   handleAnnouncementMessage(myContent);
               }
               case "vcard" -> {
                   handleVcardMessage(myContent);
               }
               case "image" -> {
                   handleImageMessage(myContent);
               }
               case "map" -> {
                   handleMapMessage(myContent);
               }
               case "video" -> {
                   handleVideoMessage(myContent);
               }
               case "audio" -> {
                   handleAudioMessage(myContent);
               }
               default -> {
                   handleNormalMessage(myContent);
               }
           }
            // Passes the type in its original case, so the i18n lookup is case-sensitive even
            // though the switch above is not.
            showMsgtypeText(msgType);
            closeIcon.setImage(new Image(getClass().getResourceAsStream("/images/ic-24-close.png")));

        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    private void setSystemColor(String theme) {
        // Any non-null theme other than "light" (in any case) selects the dark icons. "dark" gives
        // "Dk", while "Light" and null give "Lt".
        if (theme != null && !theme.equalsIgnoreCase("light")) {
            this.systemColor = "Dk";
        } else {
            this.systemColor = "Lt";
        }
    }


    /**
     * Downloads the image and configures the previewImage node itself, so it must run on the FX
     * thread. With roundClip the ratio is not preserved, so the image stretches to fill the square
     * and the arc-8 clip rounds it. It returns null on any failure, and the node keeps its
     * previous image.
     */
    private Image loadImageFromUrl(String url, int width, int height, boolean roundClip) {
        try {
            Image img = ImageFromUrl.getImageFromUrl(url, width, height);
            previewImage.setImage(img);
            previewImage.setFitWidth(width);
            previewImage.setFitHeight(height);
            previewImage.setPreserveRatio(!roundClip);
            previewImage.setSmooth(true);
            previewImage.setCache(true);
            previewImage.setCacheHint(CacheHint.QUALITY);
            if (roundClip) {
                Rectangle clip = new Rectangle(width, height);
                clip.setArcWidth(8);
                clip.setArcHeight(8);
                previewImage.setClip(clip);
            }
            return img;
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
        return null;
    }
    /**
     * Like loadImageFromUrl, but it decodes base64 data and does not set smoothing or caching.
     * Decode failures are logged and return null.
     */
    private Image loadImageFromBINVAL(String binvalstr, int width, int height, boolean roundClip) {
        try {
            Image img = ImageFromUrl.base64ToFxImage(binvalstr);
            previewImage.setImage(img);
            previewImage.setFitWidth(width);
            previewImage.setFitHeight(height);
            previewImage.setPreserveRatio(!roundClip);
            if (roundClip) {
                Rectangle clip = new Rectangle(width, height);
                clip.setArcWidth(8);
                clip.setArcHeight(8);
                previewImage.setClip(clip);
            }
            return img;
        } catch (Exception e) {
        	 LogSanitizer.logException(e);
        }
        return null;
    }
    /**
     * Joins the session's base head URL and the channel path. A null path or a malformed result
     * falls back to the default head icon.
     */
    private Image loadChannelAvatar(String imgPath) {
        try {
            if (imgPath == null) return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
            URL urlAvatar = new URL(BelieveManager.getSessionManager().getBaseHeadUrl() + imgPath);
            return new Image(urlAvatar.toExternalForm());
        } catch (MalformedURLException e) {
        	LogSanitizer.logException(e);
            return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
        }
    }
    /**
     * The document uuid may be a full URL. The file name is the part after the last "/", so a uuid
     * ending in "/report.PDF" gives "report.PDF" and the extension "pdf". Image extensions are
     * downloaded as a 48px rounded thumbnail. Other extensions get a 24px type icon on a tinted
     * background.
     */
    private void handleDocMessage(String content) {
        Message message = new Message();
        message.setBody(content);
    	MsgDocContent msgDocContent = ChatImgAtt.getMsgDocContent(message);
    	String msgfile = msgDocContent.getUuid();
    	logger.info("msgDocContent msgfile："+msgfile);
    	boolean isUrl = msgfile.startsWith("http://") || msgfile.startsWith("https://");
        String filename = msgfile.substring(msgfile.lastIndexOf("/") + 1);
        String ext = getFileExtension(filename);

        String displayName = msgDocContent.getTitle();
        setFilenameText(displayName, displayName);
        if (isImageExtension(ext)) {
            loadImageFromUrl(msgfile, 48, 48, true);
        } else {
            Image icon = getIconByExtension(ext, systemColor);
            previewImage.setImage(icon);
            previewImage.setFitWidth(24);
            previewImage.setFitHeight(24);
            applyPreviewBackground(ext);
        }
    }
    private void handleAdvertisementMessage(String content) {
        try {
            // The tinted background is applied only when there is an image. Without one, the
            // placeholder keeps its current style.
            ChannelAdvertisementContent adv = ChatRevChannel.ChannelAdvertisementContentParse(content);

            if (adv.getImgUrl()!=null) {
                loadImageFromUrl(adv.getImgUrl(), 48, 48, true);
                applyPreviewBackground("advertisement");
            }
            String title = adv.getTitle();
            // The label shows at most 80 characters followed by "...", while the tooltip carries
            // the full title.
            setFilenameText(truncateFavoriteText(title), title);
        } catch (Exception e) {
        	LogSanitizer.logException(e);
        }
    }

    private void handleAnnouncementMessage(String content) {
        try {
            ChannelAnnouncementContent ann = ChatRevChannel.channelAnnouncementContentParse(content);

            // getMaster() is dereferenced without a check. Any resulting exception lands in the
            // catch below and is only logged.
            if (ann.getMaster().getImgUrl()!= null) {
                loadImageFromUrl(ann.getMaster().getImgUrl(), 48, 48, true);
                applyPreviewBackground("announcement");
            }
            setFilenameText(ann.getMaster().getTitle(), ann.getMaster().getTitle());
        } catch (Exception e) {
        	LogSanitizer.logException(e);
        }
    }

    private void handleVcardMessage(String content) {
    	Message message = new Message();
        message.setBody(content);
    	MsgVcardContent vcardInfo = MsgVcardContent.geVcardMsgContent(message);

        String imgUrl = vcardInfo.getHeadUrl();
        // The avatar download is skipped when there is no head URL. A null nickname shows an empty
        // label with no tooltip.
        if (imgUrl != null) {
            loadImageFromUrl(imgUrl, 48, 48, true);
        }

        String nickName = vcardInfo.getNickName();
        if (nickName != null) {
            setFilenameText(nickName, nickName);
        } else {
            setFilenameText("", null);
        }
    }

    private void handleImageMessage(String content) {
    	Message message = new Message();
        message.setBody(content);
    	String imgUrl =  ChatImgAtt.getValFromRevImagMsg(message);
        // Only a thumbnail is shown. The text is set empty, so the row shows just the image and
        // the type label.
        if (imgUrl != null) {
            loadImageFromUrl(imgUrl, 48, 48, true);
        }
        setFilenameText("", null);
    }

    private void handleMapMessage(String content) {
        Message message = new Message();
        message.setBody(content);
    	MapContent mapMsg = MapContent.geMapContent(message);
        // The map icon and background are set even when parsing returns null. Only the address
        // text depends on the parsed content.
        Image icon = getIconByExtension("map", systemColor);
        previewImage.setImage(icon);
        previewImage.setFitWidth(24);
        previewImage.setFitHeight(24);
        applyPreviewBackground("map");
        if (mapMsg != null) {
            setFilenameText(mapMsg.getAddress(), mapMsg.getAddress());
        } else {
            setFilenameText("", null);
        }
    }

    private void handleVideoMessage(String content) {
    	Message message = new Message();
        message.setBody(content);
    	MsgVideoContent videoMsg = MsgVideoContent.getVideoMsgContent(message);

        // The video thumbnail comes from inline base64 data, not from a URL. The play overlay is
        // added only when that data is present.
        String imgUrl = videoMsg.getBinval();
        if (imgUrl != null) {
            loadImageFromBINVAL(imgUrl, 48, 48, true);
        	addImageIcon("/images/Video-play.png");
        }
        setFilenameText("", null);
    }
    


   

    private void handleAudioMessage(String content) {
    	Message message = new Message();
        message.setBody(content);
    	MsgAudioContent audioMsg = MsgAudioContent.getAudioMsgContent(message);
        Image icon = getIconByExtension("audio", systemColor);
        previewImage.setImage(icon);
        previewImage.setFitWidth(24);
        previewImage.setFitHeight(24);
        applyPreviewBackground("audio");

        // The duration is in milliseconds and is rounded to whole seconds. 65400 ms gives 65 s and
        // "01:05", and 59500 ms rounds to 60 s and gives "01:00". A duration that is not numeric
        // throws here, and setData's catch handles it.
        long durationMs = Long.parseLong(audioMsg.getDuration());
        long totalSeconds = Math.round((double) durationMs / 1000);
        String timeStr = String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
        setFilenameText(timeStr, timeStr);
    }

    private void handleNormalMessage(String content) {
    	Content msgNormal = ChatBelieve.getMsgContent(content);
    	// The decoded message text is normalised against the raw content. The label then shows the
    	// 80-character truncation, and the tooltip shows the full text.
    	String text = FavoriteUtils.normalizeNormalContentText(content, ChatBelieve.decodeMessageText(msgNormal));
        setFilenameText(truncateFavoriteText(text), text);
        Image icon = getIconByExtension("normal", systemColor);
        previewImage.setImage(icon);
        previewImage.setFitWidth(24);
        previewImage.setFitHeight(24);
        applyPreviewBackground("normal");
    }

   
    public void addImageIcon(String iconpath) {
    	// Adds a 24px half-transparent white circle behind a 12px icon and appends it to the
    	// placeholder's children, so it draws above the preview image. Nothing in this class
    	// removes it.
    	ImageView imageIcon = new ImageView(new Image(getClass().getResourceAsStream(iconpath)));
        // 新增半透明白色圓形背景
        Circle circle = new Circle(12);
        circle.setFill(Color.rgb(255, 255, 255, 0.5));
        // 設定 Icon 尺寸
        imageIcon.setFitWidth(12);
        imageIcon.setFitHeight(12);
        imageIcon.setPreserveRatio(true);
        StackPane iconStack = new StackPane();
        iconStack.getChildren().addAll(circle, imageIcon);
        StackPane.setAlignment(circle, Pos.CENTER);
        StackPane.setAlignment(imageIcon, Pos.CENTER);
        previewPlaceholder.getChildren().add(iconStack);
    }

    public void applyPreviewBackground(String ext) {
    String lower = ext.toLowerCase();

    // Takes the first TYPE_COLOR entry whose key contains the lowercased extension, in the map's
    // own iteration order. The match is a substring one, so "doc" also matches a key such as
    // "docx", and an empty extension matches any key. With no match the background is "#EFF1F3".
    String color = ConfigSetJni.TYPE_COLOR.entrySet().stream()
            .filter(e -> e.getKey().contains(lower))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElse("#EFF1F3");  // fallback 為淡灰

    previewPlaceholder.setStyle("-fx-background-radius: 8;-fx-background-color: " + color + ";");
}

    
    public void showMsgtypeText(String msgtype) {
        // The type is stored before the lookup, so a later language change can redo the label.
        currentMsgType = msgtype;
        String i18nKey = MSGTYPE_I18N_MAP.get(msgtype);
        extLabel.setText(i18nKey != null ? BelieveManager.getI18nUtil().get(i18nKey) : "");
    }

    private void applyTopPanelStyle() {
        // "%%" is escaped to a literal "%". The gradient runs from top to bottom, from
        // startColorHex to endColorHex, and the radius comes from cornerRadius.
        String linear = String.format(
                "-fx-background-color: linear-gradient(from 0%% 0%% to 0%% 100%%, %s, %s);",
                startColorHex, endColorHex
        );
        String radius = String.format("-fx-background-radius: %d;", cornerRadius);
        topPanel.setStyle(linear + radius);

        // 邊框由 CSS 的 bordered class 決定
        if (borderShow) {
            // The contains check keeps the class from being added twice on repeated calls.
            if (!topPanel.getStyleClass().contains("bordered")) {
                topPanel.getStyleClass().add("bordered");
            }
        } else {
            topPanel.getStyleClass().remove("bordered");
        }
    }
    
    
    private void removeSelf() {
        // The caller runs on a pool thread, so the removal is posted to the FX thread. A Pane
        // parent drops the node. A parent that is a Region but not a Pane only hides it, and a
        // null parent leaves it alone. The Pane check comes first because every Pane is also a
        // Region.
        Platform.runLater(() -> {
            if (rootPane != null && rootPane.getParent() instanceof Pane) {
                Pane parent = (Pane) rootPane.getParent();
                parent.getChildren().remove(rootPane);
            } else if (rootPane != null && rootPane.getParent() instanceof Region) {
                // 無法從非 Pane 的父容器移除時，改為隱藏
            	((Node) rootPane).setVisible(false);
            }
        });
    }

  
    private String getFileExtension(String fileName) {
        // Everything after the last dot, in lower case. "a.tar.GZ" gives "gz", and a name without
        // a dot gives "".
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1).toLowerCase() : "";
    }

    private boolean isImageExtension(String ext) {
        return ConfigSetJni.IMAGE_EXT.contains(ext.toLowerCase());
    }

    private Image getIconByExtension(String ext, String systemColor) {
        String lower = ext.toLowerCase();
        String base = "/images/file/otherfile.png";

        // One trailing "e" is dropped before the lookups, so for example "abce" is looked up as
        // "abc".
        String checkExt = lower.endsWith("e") ? lower.substring(0, lower.length() - 1) : lower;

        if (ConfigSetJni.WORD_EXT.contains(checkExt)) {
            base = systemColor.equals("Dk") ? "/images/file/Word-Dk.png" : "/images/file/Word-Lt.png";
        } else if (ConfigSetJni.EXCEL_EXT.contains(checkExt)) {
            base = systemColor.equals("Dk") ? "/images/file/Excel-Dk.png" : "/images/file/Excel-Lt.png";
        } else if (ConfigSetJni.PPT_EXT.contains(checkExt)) {
            base = systemColor.equals("Dk") ? "/images/file/Powerpoint-Dk.png" : "/images/file/Powerpoint-Lt.png";
        } else if (ConfigSetJni.PDF_EXT.contains(checkExt)) {
            base = systemColor.equals("Dk") ? "/images/file/Pdf-Dk.png" : "/images/file/Pdf-Lt.png";
        }
        // This check runs after the file-type chain and overrides whatever it chose. "normal",
        // "map" and "audio" map to their own images, and any other MSG_EXT entry gets the message
        // icon.
        if (ConfigSetJni.MSG_EXT.contains(checkExt)) {
            base = switch (checkExt) {
                case "normal" -> "/images/Message-send.png";
                case "map" -> "/images/map.png";
                case "audio" -> "/images/voice.png";
                default -> "/images/Message-send.png";
            };
        }

        try {
            // A missing resource falls back to the generic file icon. The image is decoded at
            // 24x24 with the ratio preserved and smoothing on. Any exception returns null, and
            // callers then leave the node's image unchanged.
            InputStream is = getClass().getResourceAsStream(base);
            if (is == null) {
                is = getClass().getResourceAsStream("/images/file/otherfile.png");
            }
            return new Image(is, 24, 24, true, true);
        } catch (Exception ex) {
            logger.debug("Favorite file message icon could not be loaded errorType={}", ex.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Loads the FXML, hands the callbacks to the controller injected by the loader, and starts the
     * async fill. The returned node appears straight away and fills in later. On an I/O failure, a
     * localized error Label is returned instead, so the caller always receives a node.
     */
    public static Node createPanel(Favorite iFavorite, String msgtype, Runnable refreshCallback, Consumer<Favorite> onDelete, Runnable onClick) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(FileMessageAvatarPanelUtilController.class.getResource("/settings/mycollection/FileMessageAvatarPanelUtil.fxml"));
            AnchorPane panel = loader.load();
            FileMessageAvatarPanelUtilController controller = loader.getController();
            controller.setRefreshCallback(refreshCallback);
            controller.setOnClick(onClick);
            controller.setDataAsync(iFavorite, msgtype);
            return panel;
        } catch (IOException e) {
        	LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    public void setDataAsync(Favorite iFavorite, String msgType) {
        // The previous load is cancelled before the new generation is captured, so this task holds
        // the newest value.
        delitem = iFavorite;
        cancelDataLoading();
        int generation = dataLoadGeneration;

        Task<ContentData> task = new Task<>() {
            @Override
            protected ContentData call() {
                // Everything inside call runs on a pool thread. It only writes to the local
                // ContentData, and the nodes are updated only in applyContentData.
                ContentData data = new ContentData();

                // ── 僅讀取記憶體中的物件欄位，不做網路 I/O ──
                data.dateText = formatFavoriteDate(iFavorite.getDate());
                data.msgType  = msgType;
                String fromJid    = iFavorite.getFromjid();
                String myContent  = iFavorite.getMycontent();
                // Only the exact string "dark" selects the dark icons in this path. The choice is
                // made once, so every fetch in this task uses the same variant.
                String sysColor   = "dark".equals(BelieveManager.getSessionManager().getStyleMode()) ? "Dk" : "Lt";

                // ── 依 fromJid 取得名稱與頭像（在背景執行緒執行） ──
                try {
                    if (fromJid != null && fromJid.startsWith("public_")) {
                        Channelnfor info = ChatRevChannel.getChannelInfor(fromJid);
                        data.name = info.getName() != null ? info.getName() : "";
                        data.avatarImage = safeLoadChannelAvatar(info.getImg());
                    } else if (fromJid != null && fromJid.contains("@")) {
                        JsonObject myInfo = BelieveAPI.getBelieveVCard(fromJid,
                                BelieveManager.getSessionManager().getSsoAccessToken());
                        data.name = JsonUtils.getString(myInfo, "NICKNAME");
                        if (data.name == null) data.name = "";
                        data.avatarImage = safeLoadAvatarFromHead(JsonUtils.getString(myInfo, "HEAD"));
                    } else {
                        data.name = (fromJid == null ? "" : fromJid);
                        data.avatarImage = new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
                    }
                } catch (Exception e) {
                    logger.warn("載入頭像/名稱失敗 fromJid={}", fromJid, e);
                    data.avatarImage = new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
                }

                // ── 依訊息類型載入內容（HTTP 圖片下載在背景執行緒） ──
                if (myContent != null) {
                    try {
                        switch (msgType.toLowerCase()) {
                            case "doc", "sdoc"     -> fetchDocContent(myContent, sysColor, data);
                            case "advertisement"   -> fetchAdvertisementContent(myContent, data);
                            case "announcement"    -> fetchAnnouncementContent(myContent, data);
                            case "vcard"           -> fetchVcardContent(myContent, data);
                            case "image"           -> fetchImageContent(myContent, data);
                            case "map"             -> fetchMapContent(myContent, sysColor, data);
                            case "video"           -> fetchVideoContent(myContent, data);
                            case "audio"           -> fetchAudioContent(myContent, sysColor, data);
                            case "composite"       -> fetchCompositeContent(myContent, sysColor, data);
                            default                -> fetchNormalContent(myContent, sysColor, data);
                        }
                    } catch (Exception e) {
                        logger.warn("載入收藏內容失敗 type={} favoriteId={}",
                                msgType, iFavorite.getFavoriteId(), e);
                    }
                }
                return data;
            }
        };

        // Handlers set on a Task run on the FX thread. A stale or detached result is dropped and
        // leaves activeDataTask pointing at the newer task.
        task.setOnSucceeded(e -> {
            if (generation != dataLoadGeneration || panelDetached) {
                return;
            }
            activeDataTask = null;
            applyContentData(task.getValue());
        });
        task.setOnFailed(e -> {
            // Failures of cancelled, stale or detached loads are not logged. Most content errors
            // never get here, because call catches them itself.
            if (task.isCancelled() || generation != dataLoadGeneration || panelDetached) {
                return;
            }
            logger.error("setDataAsync 失敗 favoriteId={}", iFavorite.getFavoriteId(), task.getException());
        });
        // The task is assigned before it is submitted, so a cancel that happens at once can still
        // reach it.
        activeDataTask = task;
        FAVORITE_ITEM_EXECUTOR.execute(task);
    }

    /** 將背景 Task 產生的 ContentData 套用至 UI 節點（必須在 FX Thread 呼叫）。 */
    private void applyContentData(ContentData data) {
        // Must run on the FX thread. The downloaded preview image takes priority over the 24px
        // icon. The background is applied only when the fetch set bgExt, and the video overlay is
        // added last so it sits on top.
        nameLabel.setText(data.name);
        if (data.avatarImage != null) avatarView.setImage(data.avatarImage);
        dateLabel.setText(data.dateText);

        // 設定主題色
        setSystemColor(BelieveManager.getSessionManager().getStyleMode());

        // msgtype
        showMsgtypeText(data.msgType);
        closeIcon.setImage(new Image(getClass().getResourceAsStream("/images/ic-24-close.png")));

        // 預覽圖
        if (data.previewImage != null) {
            previewImage.setImage(data.previewImage);
            previewImage.setFitWidth(data.previewWidth);
            previewImage.setFitHeight(data.previewHeight);
            previewImage.setPreserveRatio(!data.previewRound);
            previewImage.setSmooth(true);
            previewImage.setCache(true);
            previewImage.setCacheHint(CacheHint.QUALITY);
            if (data.previewRound) {
                Rectangle clip = new Rectangle(data.previewWidth, data.previewHeight);
                clip.setArcWidth(8); clip.setArcHeight(8);
                previewImage.setClip(clip);
            }
        } else if (data.iconImage != null) {
            previewImage.setImage(data.iconImage);
            previewImage.setFitWidth(24);
            previewImage.setFitHeight(24);
        }

        // 背景色
        if (data.bgExt != null) applyPreviewBackground(data.bgExt);

        // 檔案名稱
        setFilenameText(data.filename, data.filenameTooltip);

        // 影片播放覆蓋圖示
        if (data.addVideoOverlay) addImageIcon("/images/Video-play.png");
    }

    private void setFilenameText(String text, String tooltipText) {
        // A null text or tooltip becomes "". currentFilenameText is set first because
        // applyCurrentFilenameFont reads it.
        String safeText = StringUtils.defaultString(text);
        String safeTooltip = StringUtils.defaultString(tooltipText);
        currentFilenameText = safeText;
        // Text with emoji candidates is rendered in a TextFlow of emoji nodes. The label is then
        // hidden and unmanaged so it takes no layout space, and the flow's tooltip falls back to
        // the text itself when the tooltip is blank.
        if (EmojiRenderUtils.containsEmojiCandidate(safeText)) {
            TextFlow flow = ensureFilenameFlow();
            flow.getChildren().setAll(EmojiRenderUtils.toEmojiNodesWithClass(safeText, 14, "filename-label"));
            WindowsVietnameseTextSupport.syncStyleClass(flow, safeText);
            flow.setVisible(true);
            flow.setManaged(true);

            filenameLabel.setText("");
            filenameLabel.setTooltip(null);
            filenameLabel.setVisible(false);
            filenameLabel.setManaged(false);
            WindowsVietnameseTextSupport.syncStyleClass(filenameLabel, "");
            applyCurrentFilenameFont();
            installFilenameFlowTooltip(StringUtils.isBlank(safeTooltip) ? safeText : safeTooltip);
            return;
        }

        // For plain text the flow, if it exists, is emptied, hidden and stripped of its tooltip.
        // The label shows the text, with a tooltip only when the tooltip text is non-blank, so
        // setFilenameText("", null) gives an empty label without a tooltip.
        if (filenameFlow != null) {
            filenameFlow.getChildren().clear();
            filenameFlow.setVisible(false);
            filenameFlow.setManaged(false);
            installFilenameFlowTooltip(null);
            WindowsVietnameseTextSupport.syncStyleClass(filenameFlow, "");
        }

        filenameLabel.setVisible(true);
        filenameLabel.setManaged(true);
        filenameLabel.setText(safeText);
        WindowsVietnameseTextSupport.syncStyleClass(filenameLabel, safeText);
        applyCurrentFilenameFont();
        filenameLabel.setTooltip(StringUtils.isBlank(safeTooltip) ? null : new Tooltip(safeTooltip));
    }

    private TextFlow ensureFilenameFlow() {
        if (filenameFlow != null) {
            return filenameFlow;
        }
        filenameFlow = new TextFlow();
        filenameFlow.getStyleClass().add("filename-flow");
        filenameFlow.setMaxWidth(Double.MAX_VALUE);
        // The flow is inserted at the label's index so it takes the label's place, and the label
        // moves one position down. If the label is not in the box, the flow goes first.
        int labelIndex = filenameBox.getChildren().indexOf(filenameLabel);
        if (labelIndex >= 0) {
            filenameBox.getChildren().add(labelIndex, filenameFlow);
        } else {
            filenameBox.getChildren().add(0, filenameFlow);
        }
        return filenameFlow;
    }

    private void installFilenameFlowTooltip(String text) {
        if (filenameFlow == null) {
            return;
        }
        // The old tooltip is always uninstalled first. A null or blank text leaves the flow with
        // no tooltip.
        if (filenameFlowTooltip != null) {
            Tooltip.uninstall(filenameFlow, filenameFlowTooltip);
            filenameFlowTooltip = null;
        }
        if (StringUtils.isNotBlank(text)) {
            filenameFlowTooltip = new Tooltip(text);
            Tooltip.install(filenameFlow, filenameFlowTooltip);
        }
    }

    private String truncateFavoriteText(String text) {
        // Keeps at most 80 characters and adds "...". Null becomes "".
        return UnicodeUtils.truncateSafe(StringUtils.defaultString(text), 80, "...");
    }

    // ── ContentData 與各 fetchXxx 方法（供背景執行緒使用，絕不操作 JavaFX 節點） ─────

    /** 打包從背景執行緒產出的所有資料，再由 FX Thread 一次性套用至 UI。 */
    private static class ContentData {
        String name = "";
        Image avatarImage;
        String dateText = "";
        String msgType = "";
        Image previewImage;
        /**
         * The defaults describe a 48x48 rounded preview with empty text. A fetch sets previewImage
         * or iconImage, and applyContentData prefers previewImage when both are set.
         */
        double previewWidth = 48, previewHeight = 48;
        boolean previewRound = true;
        Image iconImage;
        String bgExt;
        String filename = "";
        String filenameTooltip;
        boolean addVideoOverlay = false;
    }

    /**
     * Runs on the pool thread. Only a uuid with an http or https scheme and an image extension is
     * downloaded. Every other case uses the type icon. bgExt is always the extension, so even
     * thumbnails get a tinted background, and a null title becomes "".
     */
    private void fetchDocContent(String content, String sysColor, ContentData data) {
        Message message = new Message();
        message.setBody(content);
        MsgDocContent doc = ChatImgAtt.getMsgDocContent(message);
        String uuid = doc.getUuid();
        data.filename = doc.getTitle() != null ? doc.getTitle() : "";
        data.filenameTooltip = data.filename;
        String filename = uuid.substring(uuid.lastIndexOf("/") + 1);
        String ext = getFileExtension(filename);
        data.bgExt = ext;
        boolean isUrl = uuid.startsWith("http://") || uuid.startsWith("https://");
        if (isUrl && isImageExtension(ext)) {
            data.previewImage = safeGetImageFromUrl(uuid, 48, 48);
        } else {
            data.iconImage = getIconByExtension(ext, sysColor);
        }
    }

    private String formatFavoriteDate(String rawDate) {
        // Accepts three forms. Thirteen digits are epoch milliseconds, and ten digits are epoch
        // seconds multiplied by 1000. Anything else must match yyyy-MM-dd HH:mm:ss. Blank input
        // gives "", and unparseable input is returned trimmed as it was given.
        if (StringUtils.isBlank(rawDate)) {
            return "";
        }
        String trimmed = rawDate.trim();
        try {
            if (trimmed.matches("\\d{13}")) {
                return formatFavoriteTimestamp(new Timestamp(Long.parseLong(trimmed)));
            }
            if (trimmed.matches("\\d{10}")) {
                return formatFavoriteTimestamp(new Timestamp(Long.parseLong(trimmed) * 1000L));
            }
            return formatFavoriteTimestamp(Timestamp.valueOf(LocalDateTime.parse(trimmed, FAVORITE_DATE_TIME_FORMATTER)));
        } catch (IllegalArgumentException | DateTimeParseException ex) {
            logger.debug("formatFavoriteDate fallback rawDate={}", trimmed, ex);
            return trimmed;
        }
    }

    private String formatFavoriteTimestamp(Timestamp timestamp) {
        if (timestamp == null) {
            return "";
        }
        // Dates are compared in the system default zone. A timestamp from today shows as the
        // localized "today" plus HH:mm, and one from the day before as "yesterday" plus HH:mm. Any
        // other day, including a future one, shows as the ISO date yyyy-MM-dd followed by HH:mm.
        LocalDate today = LocalDate.now();
        LocalDate targetDate = Instant.ofEpochMilli(timestamp.getTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        LocalTime localTime = Instant.ofEpochMilli(timestamp.getTime())
                .atZone(ZoneId.systemDefault())
                .toLocalTime();
        String hhmm = localTime.format(HH_MM_FORMATTER);
        if (targetDate.equals(today)) {
            return BelieveManager.getI18nUtil().get("message.chatroomGroup.today") + " " + hhmm;
        }
        if (targetDate.equals(today.minusDays(1))) {
            return BelieveManager.getI18nUtil().get("message.chatroomGroup.yesterday") + " " + hhmm;
        }
        return targetDate + " " + hhmm;
    }

    private void fetchAdvertisementContent(String content, ContentData data) {
        try {
            ChannelAdvertisementContent adv = ChatRevChannel.ChannelAdvertisementContentParse(content);
            String title = adv.getTitle() != null ? adv.getTitle() : "";
            // This cuts at 80 chars with a plain substring and no tooltip, so a 100-char title
            // shows its first 80 chars plus "...". Background "advertisement" is set with or
            // without an image.
            data.filename = title.length() > 80 ? title.substring(0, 80) + "..." : title;
            data.bgExt = "advertisement";
            if (adv.getImgUrl() != null) {
                data.previewImage = safeGetImageFromUrl(adv.getImgUrl(), 48, 48);
            }
        } catch (Exception e) {
            logger.warn("解析 advertisement 內容失敗", e);
        }
    }

    private void fetchAnnouncementContent(String content, ContentData data) {
        try {
            ChannelAnnouncementContent ann = ChatRevChannel.channelAnnouncementContentParse(content);
            // The full title is shown with no tooltip. If parsing fails, the background is not set
            // and the text stays empty.
            data.bgExt = "announcement";
            if (ann.getMaster().getImgUrl() != null) {
                data.previewImage = safeGetImageFromUrl(ann.getMaster().getImgUrl(), 48, 48);
            }
            data.filename = ann.getMaster().getTitle() != null ? ann.getMaster().getTitle() : "";
        } catch (Exception e) {
            logger.warn("解析 announcement 內容失敗", e);
        }
    }

    private void fetchVcardContent(String content, ContentData data) {
        Message message = new Message();
        message.setBody(content);
        MsgVcardContent vcard = MsgVcardContent.geVcardMsgContent(message);
        // Only the head image and the nickname are used. bgExt stays null, so the placeholder
        // keeps its existing background.
        if (vcard.getHeadUrl() != null) {
            data.previewImage = safeGetImageFromUrl(vcard.getHeadUrl(), 48, 48);
        }
        data.filename = vcard.getNickName() != null ? vcard.getNickName() : "";
    }

    private void fetchImageContent(String content, ContentData data) {
        Message message = new Message();
        message.setBody(content);
        String imgUrl = ChatImgAtt.getValFromRevImagMsg(message);
        // The URL is tried first. If it is missing or fails, the content of the first BINVAL
        // element is decoded instead. A decode exception is not caught here and ends up in call's
        // catch, which leaves the preview empty.
        if (!StringUtils.isBlank(imgUrl)) {
            data.previewImage = safeGetImageFromUrl(imgUrl, 48, 48);
        }
        // Fallback: decode the inline base64 bytes from the <BINVAL>…</BINVAL> element.
        if (data.previewImage == null) {
            String binval = extractXmlTagValue(content, "BINVAL");
            if (!StringUtils.isBlank(binval)) {
                data.previewImage = ImageFromUrl.base64ToFxImage(binval);
                data.previewRound = true;
            }
        }
        data.filename = "";
    }

    private void fetchMapContent(String content, String sysColor, ContentData data) {
        Message message = new Message();
        message.setBody(content);
        MapContent mapMsg = MapContent.geMapContent(message);
        // The icon and background are set regardless of parsing, and a missing map or address
        // gives "".
        data.iconImage = getIconByExtension("map", sysColor);
        data.bgExt = "map";
        data.filename = (mapMsg != null && mapMsg.getAddress() != null) ? mapMsg.getAddress() : "";
    }

    private void fetchVideoContent(String content, ContentData data) {
        Message message = new Message();
        message.setBody(content);
        MsgVideoContent video = MsgVideoContent.getVideoMsgContent(message);
        String binval = video.getBinval();
        // The thumbnail comes from inline base64 data, and the play overlay is flagged only when
        // that data exists.
        if (binval != null) {
            data.previewImage = ImageFromUrl.base64ToFxImage(binval);
            data.addVideoOverlay = true;
        }
        data.filename = "";
    }

    private void fetchAudioContent(String content, String sysColor, ContentData data) {
        Message message = new Message();
        message.setBody(content);
        MsgAudioContent audio = MsgAudioContent.getAudioMsgContent(message);
        // The icon and background are stored before the duration is parsed, so they survive when
        // parsing throws. 125000 ms gives 125 s, which is "02:05".
        data.iconImage = getIconByExtension("audio", sysColor);
        data.bgExt = "audio";
        long durationMs = Long.parseLong(audio.getDuration());
        long totalSecs = Math.round((double) durationMs / 1000);
        data.filename = String.format("%02d:%02d", totalSecs / 60, totalSecs % 60);
    }

    private void fetchCompositeContent(String content, String sysColor, ContentData data) {
        CompositeMessage composite = CompositeMessageSupport.parse(content);
        // A composite that cannot be parsed or has no items shows only the normal-text icon, with
        // no text.
        if (composite == null || composite.getItems() == null || composite.getItems().isEmpty()) {
            data.iconImage = getIconByExtension("normal", sysColor);
            data.bgExt = "normal";
            return;
        }
        String summary = CompositeMessageSupport.preview(composite, "");
        data.filename = truncateFavoriteText(summary);
        data.filenameTooltip = summary;
        data.bgExt = "normal";
        // The items are scanned in order and only picture and gif items are considered. Inline
        // BINVAL data is tried before the ServerPath URL. The first item that yields an image ends
        // the scan. If none does, the normal icon is used.
        for (CompositeMessage.Item item : composite.getItems()) {
            String itemType = CompositeMessageSupport.normalizedItemType(item);
            if (!"picture".equals(itemType) && !"gif".equals(itemType)) {
                continue;
            }
            String binval = CompositeMessageSupport.itemField(item, "BINVAL");
            if (StringUtils.isNotBlank(binval)) {
                try {
                    data.previewImage = ImageFromUrl.base64ToFxImage(binval);
                } catch (Exception ex) {
                    logger.debug("decode favorite composite preview failed itemId={}", item.getItemId(), ex);
                }
            }
            if (data.previewImage == null) {
                String mediaUrl = CompositeMessageSupport.mediaUrl(
                        CompositeMessageSupport.itemField(item, "ServerPath"));
                data.previewImage = safeGetImageFromUrl(mediaUrl, 48, 48);
            }
            if (data.previewImage != null) {
                data.previewRound = true;
                return;
            }
        }
        data.iconImage = getIconByExtension("normal", sysColor);
    }

    private void fetchNormalContent(String content, String sysColor, ContentData data) {
        Content msgNormal = ChatBelieve.getMsgContent(content);
        String text = FavoriteUtils.normalizeNormalContentText(content, ChatBelieve.decodeMessageText(msgNormal));
        // The text is truncated for the label without a tooltip, and the preview is always the
        // normal-text icon.
        data.filename = truncateFavoriteText(text);
        data.iconImage = getIconByExtension("normal", sysColor);
        data.bgExt = "normal";
    }

    private static Image safeGetImageFromUrl(String url, int width, int height) {
        // Static and free of node access, so it is usable from the pool thread. A blank URL or any
        // failure returns null, and the failure is logged.
        if (StringUtils.isBlank(url)) return null;
        try {
            return ImageFromUrl.getImageFromUrl(url, width, height);
        } catch (Exception e) {
            logger.warn("圖片載入失敗: {}", url, e);
            return null;
        }
    }

private static String extractXmlTagValue(String xml, String tagName) {
	        // A plain string search that takes the first opening tag and the first closing tag
	        // after any attributes-free opening. "<BINVAL>abc</BINVAL>" gives "abc". A missing
	        // tag, or a closing tag at or before the opening one, gives null.
	        if (xml == null) return null;
	        String open = "<" + tagName + ">";
	        String close = "</" + tagName + ">";
	        int start = xml.indexOf(open);
	        int end = xml.indexOf(close);
	        if (start < 0 || end <= start) return null;
	        return xml.substring(start + open.length(), end);
	    }
	private static Image safeLoadAvatarFromHead(String headValue) {
        // The checks run in order. A data URI is decoded after its first comma. A value starting
        // with "http" or "/" goes through getComAvatarPath. Any other value longer than 100
        // characters is decoded as raw base64, and shorter ones are treated as relative paths.
        // Failures log only the first 30 characters and return the default icon.
        if (StringUtils.isBlank(headValue)) return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
        try {
            // data:image/…;base64,… 格式（含 URL 前綴）
            if (headValue.startsWith("data:image")) {
                int commaIdx = headValue.indexOf(',');
                String base64Data = commaIdx >= 0 ? headValue.substring(commaIdx + 1) : headValue;
                return ImageFromUrl.base64ToFxImage(base64Data);
            }
            // 純 URL：http:// 、https:// 或相對路徑
            if (headValue.startsWith("http") || headValue.startsWith("/")) {
                return new Image(getComAvatarPath(headValue));
            }
            // 純 base64 字串（不含 data: 前綴，通常較長）
            if (headValue.length() > 100) {
                return ImageFromUrl.base64ToFxImage(headValue);
            }
            // 其他字串：嘗試當相對 URL 處理
            return new Image(getComAvatarPath(headValue));
        } catch (Exception e) {
            logger.warn("頭像載入失敗 HEAD={}...",
                    headValue.substring(0, Math.min(30, headValue.length())));
            return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
        }
    }

    private static Image safeLoadChannelAvatar(String imgPath) {
        // Same URL building as loadChannelAvatar, but static for the pool thread. It catches every
        // exception and returns the default head icon without logging.
        try {
            if (imgPath == null) return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
            URL urlAvatar = new URL(BelieveManager.getSessionManager().getBaseHeadUrl() + imgPath);
            return new Image(urlAvatar.toExternalForm());
        } catch (Exception e) {
            return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
        }
    }

    public void setRefreshCallback(Runnable callback) {
        this.refreshCallback = callback;
    }
    public void applyTheme(String newTheme) {
        // All stylesheets are replaced, so earlier ones do not pile up. Only the exact "dark"
        // selects the dark sheet. The font stack is applied again afterwards.
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets()
        .add(getClass().getResource("/settings/mycollection/" + (newTheme.equals("dark") ? "FileMessageAvatarPanelUtil-dark.css" : "FileMessageAvatarPanelUtil.css")).toExternalForm());
        applyFileMessageAvatarFontStackByLanguage();
    }
    public static String getComAvatarPath(String headUrl) {
    	// A blank value gives a fixed default image URL. An absolute http or https URL is kept as
    	// it is. Anything else is appended to the media host prefix.
    	if (StringUtils.isBlank(headUrl)) {
    		return "https://media.example/group1/M00/01/59/oYYBAGgBvBeEWLqgAAAAANq9kD0693.png";
    	}
    	if (headUrl.startsWith("https://") || headUrl.startsWith("http://")) {
    		return headUrl;
    	}
        return "https://media.example/" + headUrl;
    }

    private void onLanguageChanged(String newLanguageCode) {
        // The updates are queued on the FX thread, whatever thread publishes the language event.
        Platform.runLater(() -> {
            refreshI18n();
            applyFileMessageAvatarFontStackByLanguage();
        });
    }

    public void refreshI18n() {
        // Only the type label is re-localized here. Other texts keep the values set when the data
        // was applied.
        showMsgtypeText(currentMsgType);
    }

    private void applyFileMessageAvatarFontStackByLanguage() {
        // The language's font stack is pushed onto each header and preview node, and null nodes
        // are skipped. Any failure is logged and leaves the current fonts in place.
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            forceFontOnNode(rootPane, fontStack);
            forceFontOnNode(leftPanel, fontStack);
            forceFontOnNode(headerBox, fontStack);
            forceFontOnNode(nameLabel, fontStack);
            forceFontOnNode(dateLabel, fontStack);
            forceFontOnNode(topPanel, fontStack);
            forceFontOnNode(filenameBox, fontStack);
            forceFontOnNode(filenameLabel, fontStack);
            forceFontOnNode(extLabel, fontStack);
            forceFontOnNode(closeBtn, fontStack);
            applyCurrentFilenameFont();
        } catch (Exception e) {
            logger.warn("[FileMessageAvatarFont] apply language font stack failed", e);
        }
    }

    private void applyCurrentFilenameFont() {
        // Vietnamese text forces the "vi" stack whatever the UI language is. The style goes to
        // whichever node is shown: the flow while it is managed, otherwise the label.
        String language = WindowsVietnameseTextSupport.shouldApply(currentFilenameText)
                ? "vi"
                : resolveCurrentLanguageCode();
        String fontStack = FontManager.getFontStackForLanguage(language);
        if (filenameFlow != null && filenameFlow.isManaged()) {
            filenameFlow.setStyle(FontManager.mergeFontStyle(filenameFlow.getStyle(), fontStack));
            FontManager.applyFontFamilyToTextNodes(filenameFlow, fontStack);
        } else if (filenameLabel != null) {
            filenameLabel.setStyle(FontManager.mergeFontStyle(filenameLabel.getStyle(), fontStack));
        }
    }

    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }
        // The family is merged into the node's inline style and also applied to its descendant
        // text nodes.
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    private String resolveCurrentLanguageCode() {
        // A missing language gives "". Lower-casing with Locale.ROOT keeps the code the same
        // whatever the default locale's casing rules are.
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }
    
    private boolean deleteFavorite(Favorite item) {
    	// 準備呼叫 API
        List<Favorite> delinfos = new ArrayList<>();
        // The copy carries every field of the item except the second constructor argument, which
        // is set to 0. It is sent as the only element of the update list.
        Favorite deleteFavorite = new Favorite(
        	item.getFavoriteId(),
        	 0,
        	item.getMycontent(),
            item.getDate(),
           item.getFromjid(),
            item.getFtype(),
            item.getMyjid(),
            item.getSenddate(),
            item.getTojid(),
            item.getRoomId()
        );
        delinfos.add(deleteFavorite);

        boolean result = BelieveAPI.updateFavorites(delinfos);
        // The local row is deleted only after the API reports success. A local failure is logged
        // but the method still returns true, so the panel is removed anyway.
        if (result) {
            try {
                FavoriteDAO.deleteByFavoriteId(item.getFavoriteId());
            } catch (Exception ex) {
                logger.warn("delete favorite from local db failed favoriteId={}", item.getFavoriteId(), ex);
            }
        }
        return result;
    }
    
    
}
