/*
 * Shows one collected message in detail: a header with the sender's avatar, name and collection
 * date, and a body built to match the favorite's type string, plus delete and share buttons.
 * createPanel loads the FXML, then calls setFavorite before loadFavorite, which wraps the stored
 * content in a Smack Message so each type-specific setup method can reuse the chat parsers to fill
 * one bubble StackPane. Theme and language listeners are attached while the root pane sits in a
 * scene. applyTheme swaps the stylesheet and recolours the text views kept in two lists. On
 * Windows, audio is first downloaded and converted to WAV through AudioPlayerService.
 */
package com.zentaria.f914.settings.mycollection;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.chat.CompositeMessageSupport;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.contacts.ContactsPersonalProfilePanelController;
import com.zentaria.f914.dao.FavoriteDAO;
import com.zentaria.f914.dao.FavoriteUtils;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.MessageForwardSupport;
import com.zentaria.f914.models.ChannelAdvertisementContent;
import com.zentaria.f914.models.ChannelAnnouncementContent;
import com.zentaria.f914.models.ChannelAnnouncementSlave;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.CompositeMessage;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgVcardContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.util.AttachmentDownloadHelper;
import com.zentaria.f914.util.BaiduMapViewFactory;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.DownloadShareControl;
import com.zentaria.f914.util.EmojiRenderUtils;
import com.zentaria.f914.util.FileAddWatermark;
import com.zentaria.f914.util.FileDownloader;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SVGSpriteLoader;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.UnicodeUtils;
import com.zentaria.f914.util.audio.AudioConvertTask;
import com.zentaria.f914.util.audio.AudioPlayerService;
import com.zentaria.f914.util.audio.FfmpegLocator;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyCollectionDetailPanelController implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(MyCollectionDetailPanelController.class);
    
    @FXML
    private BorderPane rootPane;
    @FXML
    private Button navigateBackButton;
    @FXML
    private Label titleLabel;            // Collection details
    @FXML
    private ScrollPane scrollPane;       // DetailDisplay area
    @FXML
    private StackPane dynamicContent;
    private StackPane rightPane;
    @FXML private Button btnDelete; 
    @FXML private Button btnShare; 
    /**
     * The collected record on display; when it is null, loadFavorite builds nothing and
     * deleteFavorite returns false without contacting the server.
     */
    private Favorite favorite;
    /**
     * Type key given by the caller, such as "doc", "sdoc", "image" or "normal"; loadFavorite
     * switches on it, so a null value throws NullPointerException there, and "sdoc" also turns on
     * the download watermark.
     */
    private String favoritetype;
    private Runnable onBack; // callback for navigating back
    /**
     * Header nodes built by createHeader; avatarView must exist before getSenderName runs, because
     * that lookup writes the avatar image into it.
     */
    private Label nameLabel;
    private ImageView avatarView;
    private Label time;
    // Previewimage
    public ImageView previewImage;
    /**
     * Set only by applyTheme; initialize calls applyTheme before loadFavorite, so bubbles are
     * built with the current theme's colours, map style and document preview variant.
     */
    private boolean darkMode = false;
    /**
     * Suffix that picks the icon set in getIconByExtension; only setSystemColor changes it, so the
     * default "Lt" selects the light icons.
     */
    private String systemColor = "Lt";  // default: Lt
    /**
     * Both listeners are kept as fields so that removeListener receives the same instances that
     * were added; a new this::applyTheme reference would be a different object.
     */
    private final ThemeEventBus.ThemeListener themeListener = this::applyTheme;
    private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;
    /**
     * Guards against adding the listeners twice, since the scene listener can fire many times as
     * the panel is attached, detached and attached again.
     */
    private boolean eventBusListenersRegistered;
    /** Text bubbles whose colours follow theme changes */
    private final List<TextBubbleRef> textBubbles = new ArrayList<>();
    /**
     * Composite text views from createCompositeTextView; applyTheme changes only their text
     * colour, because their page background is transparent.
     */
    private final List<WebView> compositeTextViews = new ArrayList<>();

    /* ================== Setup ================== */
    public void setFavorite(Favorite favorite, String type) {
        this.favorite = favorite;
        this.favoritetype = type;
    }
    
    /**
     * Run by the back button, and also after a successful delete, where it is posted to the FX
     * thread.
     */
    public void setOnBack(Runnable onBack) {
        this.onBack = onBack;
    }
    
    public void setRightPane(StackPane rightPane) { this.rightPane = rightPane; }

    /**
     * Runs once after FXML injection: it sets the localized texts, wires the three buttons,
     * applies the stored theme and ties listener registration to the scene property.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        new Image(getClass().getResourceAsStream("/images/chevronRight.png"));
        // Localized texts
        titleLabel.setText(BelieveManager.getI18nUtil().get("detail.title"));
        btnDelete.setText(BelieveManager.getI18nUtil().get("delete"));
        btnShare.setText(BelieveManager.getI18nUtil().get("send.collect"));
        // Visibility of the share button is decided by DownloadShareControl under this key, and
        // updateLocaleAndFont applies it again.
        applyShareButtonVisibility();
        // Back button runs the callback if one is set
        navigateBackButton.setOnAction(event -> {
            if (onBack != null) {
                onBack.run();
            }
        });
       
        // deleteFavorite makes a server call, so it runs on the common pool; thenAccept then runs
        // off the FX thread, which is why onBack goes through Platform.runLater. If deleteFavorite
        // throws, the future completes exceptionally and onBack is not run.
        btnDelete.setOnAction(event -> CompletableFuture.supplyAsync(this::deleteFavorite)
                .thenAccept(success -> {
                    if (success && onBack != null) {
                        Platform.runLater(onBack);
                    }
                }));
        
        btnShare.setOnAction(event -> {
            // The permission is checked again at click time, even though visibility was already
            // set, and the method returns without sharing when sharing is not allowed.
            if (!DownloadShareControl.enforceShareAllowed("my_collection_share_button")) {
                return;
            }
            showMyCollectionSharePanel();
        });
        // Initial theme
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        if (currentTheme == null) {
            currentTheme = "light";
        }
        applyTheme(currentTheme);
        // Registration follows the scene: leaving a scene removes both listeners, so the event
        // buses stop calling a panel that is no longer shown, and joining a scene adds them back.
        rootPane.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                unregisterEventBusListeners();
            } else {
                registerEventBusListeners();
            }
        });
        // If the root is already in a scene, the property listener above sees no change for it, so
        // registration has to happen here.
        if (rootPane.getScene() != null) {
            registerEventBusListeners();
        }
    }

    /**
     * Registers the theme and language listeners once while the panel is attached to a scene.
     */
    private void registerEventBusListeners() {
        if (eventBusListenersRegistered) {
            return;
        }
        ThemeEventBus.addListener(themeListener);
        LanguageSettingsEventBus.addListener(languageListener);
        eventBusListenersRegistered = true;
    }

    /**
     * Mirror of registerEventBusListeners; the flag makes a second call do nothing.
     */
    private void unregisterEventBusListeners() {
        if (!eventBusListenersRegistered) {
            return;
        }
        ThemeEventBus.removeListener(themeListener);
        LanguageSettingsEventBus.removeListener(languageListener);
        eventBusListenersRegistered = false;
    }

    /**
     * Lets an owner detach the listeners explicitly when it drops the panel without the scene
     * change being observed.
     */
    public void dispose() {
        unregisterEventBusListeners();
    }
    /**
     * Create a fixed-size icon view
     * @param icon icon image
     * @return 16x16 ImageView
     */
    private ImageView createIcon(Image icon) {
        ImageView iv = new ImageView(icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }
    
    /**
     * Create an icon view of the given size
     * @param icon icon image
     * @param width width
     * @param height height
     * @return Specify sizeImageView
     */
    private ImageView createIcon(Image icon, double width, double height) {
        ImageView iv = new ImageView(icon);
        iv.setFitWidth(width);
        iv.setFitHeight(height);
        // Because the ratio is kept, a non-square icon fits inside width x height rather than
        // filling the whole box.
        iv.setPreserveRatio(true);
        iv.setSmooth(true);
        return iv;
    }
    
    /**
     * Refreshes the localized texts.
     */
    public void updateLocaleAndFont() {
        // updatetitle
        titleLabel.setText(BelieveManager.getI18nUtil().get("detail.title"));
        btnDelete.setText(BelieveManager.getI18nUtil().get("delete"));
        btnShare.setText(BelieveManager.getI18nUtil().get("send.collect"));
        applyShareButtonVisibility();
    }

    private void applyShareButtonVisibility() {
        DownloadShareControl.applyShareVisibility(btnShare, "my_collection_share_button");
    }
    /* ================== Create view ================== */
    public static Node createPanel(double width, double height, Favorite favorite, String type, Runnable onBack) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    MyCollectionDetailPanelController.class.getResource(
                            "/settings/mycollection/MyCollectionDetailPanel.fxml"
                    )
            );
            BorderPane panel = loader.load();

            MyCollectionDetailPanelController controller = loader.getController();
            controller.setFavorite(favorite, type);
            // loadFavorite must follow setFavorite, because it reads both favorite and
            // favoritetype.
            controller.loadFavorite();
            controller.setOnBack(onBack); // Setup “Return”Callback

            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }
    /* ================== Load favorite ================== */
    public void loadFavorite() {
        logger.info("loadFavorite Detail："+favorite+"\n");
        if(favorite==null){
           return ;
        }

        VBox container = createContainer();
        // Sender avatar, name and collection time
        HBox headerBox = createHeader();
        // With pickOnBounds off, clicks on the bubble's empty area reach what lies beneath instead
        // of being taken by the StackPane's bounds.
        StackPane bubble = new StackPane();
        bubble.setPickOnBounds(false);
        Message message = new Message();
        message.setBody(favorite.getMycontent());

        String type = favoritetype;
        logger.info("loadFavorite Detail type："+type+"\n");
        switch (type) {
            case "doc":
            case "sdoc":
                setupDocBubble(message, bubble);break;
            case "vcard":                
                setupVcardBubble(message, bubble);break;
            case "image":
                setupImageBubble(message, bubble);break;
            case "map":
                setupMapBubble(message, bubble);break;
            case "advertisement":
                setupAdvertisementBubble(message, bubble);break;
            case "announcement":
                setupAnnouncementBubble(message, bubble);break;
            case "video":
                setupVideoBubble(message, bubble);break;
            case "audio":
                setupAudioBubble(message, bubble);
                break;
            case "composite":
                setupCompositeBubble(message, bubble);
                break;
            case "normal":
                setupTextBubble(message, bubble);break;
            default:
                // No bubble content is built for this type; the empty StackPane is still added
                // below the header.
                logger.warn("Unknown favorite type: " + type);break;
        }
        // Assemble视图节点
        container.getChildren().addAll(headerBox, bubble);
        // setAll replaces any earlier content, so calling loadFavorite again does not stack a
        // second copy.
        dynamicContent.getChildren().setAll(container);
    }

    /* ================== Create view ================== */


    private VBox createContainer() {
        VBox v = new VBox(15);
        v.setPadding(new Insets(20));
        return v;
    }

    /**
     * avatarView is created before getSenderName runs, because the sender lookup sets the avatar
     * image as a side effect; swapping the two steps would hit a null avatarView.
     */
    private HBox createHeader() {
        HBox box = new HBox(10);
        box.setPadding(new Insets(20));
        box.setAlignment(Pos.CENTER);

        // Avatar with rounded clip
        avatarView = createAvatarView();

        // Sender name (also sets the avatar image)
        nameLabel = new Label(getSenderName());
        // The date is the localized prefix joined directly to the raw stored date string, with no
        // formatting.
        String favoriteDate=BelieveManager.getI18nUtil().get("collection.text")+favorite.getDate();
        time = new Label(favoriteDate);

        // The growing spacer pushes the time label to the right edge while avatar and name stay at
        // the left.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        box.getChildren().addAll(avatarView, nameLabel, spacer, time);
        return box;
    }
    
    /**
     * Channel senders, whose jid starts with "public_", take name and image from the channel info.
     * Every other jid triggers a synchronous vCard request with the session's access token, on the
     * thread that called loadFavorite, and returns the NICKNAME field, with HEAD as the avatar. A
     * null fromjid throws NullPointerException here.
     */
    private String getSenderName() {
            String from = favorite.getFromjid();
            /* ===> Channel消息：from以 public_ 开头 <=== */
            if (from.startsWith("public_")) {
                Channelnfor info = ChatRevChannel.getChannelInfor(from);
                setAvatarImage(info.getImg());
                return info.getName();                   // Return Channel名
            }
            /* ==== Single or group chat: look up the sender's vCard ==== */
            JsonObject info = BelieveAPI.getBelieveVCard(from, BelieveManager.getSessionManager().getSsoAccessToken());
            setAvatarImage(JsonUtils.getString(info, "HEAD"));
            return JsonUtils.getString(info, "NICKNAME");
    }

    /**
     * Create用于显示头像的ImageView
     */
    private ImageView createAvatarView() {
        ImageView avatar = new ImageView();
        avatar.setFitWidth(40);
        avatar.setFitHeight(40);
        avatar.setSmooth(true);
        avatar.setPreserveRatio(true);
        // 40x40 rounded clip
        Rectangle clip = new Rectangle(40, 40);
        clip.setArcWidth(12);
        clip.setArcHeight(12);
        
        avatar.setClip(clip);      

        return avatar;
    }

    /**
     * Sets the avatar image from a URL or path, or the default avatar when none is given
     */
    private void setAvatarImage(String imgPath) {
        // Only null selects the session default icon. A blank or relative string goes through
        // getComAvatarPath, which maps it to a full URL, and new Image(String) then loads it
        // synchronously.
        if (imgPath == null) {
            avatarView.setImage(new Image(BelieveManager.getSessionManager().getDefaultHeadICon()));
        } else {
            avatarView.setImage(new Image(getComAvatarPath(imgPath)));
        }
    }


    /**
     * Document favorite: a file-name row, an icon tile, a first-page preview image when the
     * service provides one, and a download button. The file name comes from the text after the
     * last '/' of the uuid; for example "…/files/report.pdf" gives "report.pdf" and the extension
     * "pdf", which selects the document icon branch below.
     */
    private void setupDocBubble(Message m, StackPane bubble) {

        MsgDocContent msgdoccontent = ChatImgAtt.getMsgDocContent(m);
        String msgfile = msgdoccontent.getUuid();
        String docWatermarkText = resolveCollectionDocWatermarkText(m, msgdoccontent);
        String previewWatermarkText = resolveDocumentPreviewWatermarkText();
        boolean isUrl = msgfile.startsWith("http://") || msgfile.startsWith("https://");
        String filename = msgfile.substring(msgfile.lastIndexOf("/") + 1);
        String ext = getFileExtension(filename);
        // Display file name
        String displayName=msgdoccontent.getTitle();
        Label fileNameTitle = new Label(BelieveManager.getI18nUtil().get("file.name"));        
        Label fileNameLabel = new Label(displayName);
        fileNameLabel.setWrapText(true);
        fileNameLabel.setMaxWidth(260); 
        fileNameTitle.getStyleClass().add("filename-label");
        fileNameLabel.getStyleClass().add("filename-label");
        HBox fileNameBox=new HBox(5);
        fileNameBox.getChildren().addAll(fileNameTitle,fileNameLabel);
        fileNameBox.setAlignment(Pos.CENTER_LEFT);
        // Image files show a 48x48 thumbnail of the file itself, with a rounded clip from
        // loadImageFromUrl; other types show the icon for their extension.
        if(isImageExtension(ext)){
            if (previewImage == null) {
                previewImage = new ImageView();
            }
            loadImageFromUrl(msgfile,48,48,true);
        }else{
            Image icon= getIconByExtension(ext,systemColor);  
            previewImage = new ImageView(icon);
            previewImage.setFitWidth(48);
            previewImage.setFitHeight(48);
        }
        // The tile colour comes from ConfigSetJni.TYPE_COLOR by extension, with a neutral default
        // when nothing matches.
        String color = applyPreviewBackground(ext);
        StackPane iconBackground= new StackPane(previewImage);
        iconBackground.setStyle("-fx-background-radius: 12;-fx-padding: 20;-fx-background-color: "+color+";");
        iconBackground.setMaxWidth(120);
	iconBackground.setAlignment(Pos.CENTER);  
        String getfirstImageUrl="";
        String getfirstImageUrlErrMsg="";
        // FileAddWatermark supplies a relative image path for the document's first page in the
        // current theme; it is joined to the session's file-to-image base URL. A null or empty
        // path sets the error text and no preview is built.
        getfirstImageUrl=FileAddWatermark.getfirstImageUrl(msgfile,darkMode);
        ImageView previewView=null;
        if(getfirstImageUrl!=null&&!getfirstImageUrl.isEmpty()){
             Image img = ImageFromUrl.getImageFromUrl(BelieveManager.getSessionManager().getBaseFileToImg()+getfirstImageUrl);
            if(img!=null){
                previewView = new ImageView(img);         
                previewView.setPreserveRatio(true);
                // Only the width is bound, to the scroll pane width minus 25; the kept ratio gives
                // the height, so the preview follows the panel as it is resized.
                previewView.fitWidthProperty().bind(scrollPane.widthProperty().subtract(25));
                previewView.setCursor(javafx.scene.Cursor.HAND);
                previewView.setOnMouseClicked(e -> {
                    // The click preview always carries previewWatermarkText, which is never null,
                    // while the download below uses docWatermarkText, which is null for documents
                    // that are not marked for a watermark.
                    FileAddWatermark.clickImage(msgfile, darkMode, displayName, null, previewWatermarkText);
                });
            }
        }else{
            getfirstImageUrlErrMsg="Document failed to open.";
        }    
        Label ImageUrlErrMsgLabel = new Label(getfirstImageUrlErrMsg);
        ImageUrlErrMsgLabel.setWrapText(true);
        ImageUrlErrMsgLabel.setMaxWidth(260);         
        ImageUrlErrMsgLabel.getStyleClass().add("filename-label");        
        Button downloadButton = new Button(BelieveManager.getI18nUtil().get("download.action"));
        downloadButton.getStyleClass().add("bottom-button");
        // The button is shown or hidden by policy now and checked again at click time, so the
        // download is refused even if the button stays visible.
        DownloadShareControl.applyDownloadVisibility(downloadButton, "my_collection_document_download_button");
        downloadButton.setOnAction(e->{
            if (!DownloadShareControl.enforceDownloadAllowed("my_collection_document_download")) {
                return;
            }
            AttachmentDownloadHelper.downloadToDefaultDirectory(msgfile, displayName, null, null,
                    docWatermarkText);
        });

        // The preview image takes the place of the error label, so only one of them appears
        // between the icon tile and the download button.
        VBox docBox = new VBox(10);
        if(previewView!=null){
            docBox.getChildren().addAll(fileNameBox,iconBackground,previewView,downloadButton);
        }else{
            docBox.getChildren().addAll(fileNameBox,iconBackground,ImageUrlErrMsgLabel,downloadButton);
        }    
        docBox.setAlignment(Pos.CENTER);
        docBox.setPrefWidth(300);
        docBox.setStyle("-fx-padding: 10;");
        bubble.getChildren().add(docBox);
    }

    /**
     * Returns the download watermark text when the collected document requires a watermark
     * (favorite type sdoc, watermark flag or sdoc content type, or a watermark tag in the body), otherwise null.
     */
    private String resolveCollectionDocWatermarkText(Message message, MsgDocContent docContent) {
        // Three sources can each turn the watermark on, checked in order: favorite type "sdoc",
        // then the parsed watermark flag or content type, then a case-insensitive substring match
        // of the literal watermark tag in the raw body.
        boolean enabled = "sdoc".equalsIgnoreCase(StringUtils.trimToEmpty(favoritetype));
        if (!enabled && docContent != null) {
            enabled = (docContent.getWatermark() == 1)
                    || "sdoc".equalsIgnoreCase(docContent.getType());
        }
        if (!enabled && message != null) {
            String body = StringUtils.defaultString(message.getBody());
            enabled = StringUtils.containsIgnoreCase(body, "<watermark>1</watermark>");
        }
        if (!enabled) {
            return null;
        }
        // Text fallback chain: the default watermark text, else the session username, else null.
        // For example, a blank default and the username "user01" give "user01", while both blank
        // gives null even though a watermark was required.
        String watermarkText = StringUtils.trimToEmpty(FileAddWatermark.resolveDefaultWatermarkText());
        if (StringUtils.isNotBlank(watermarkText)) {
            return watermarkText;
        }
        return StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(BelieveManager.getSessionManager().getUsername()),
                null
        );
    }

    /**
     * The preview path always needs text, so instead of falling back to null it ends with a fixed
     * constant.
     */
    private String resolveDocumentPreviewWatermarkText() {
        String watermarkText = StringUtils.trimToEmpty(FileAddWatermark.resolveDefaultWatermarkText());
        if (StringUtils.isNotBlank(watermarkText)) {
            return watermarkText;
        }
        return "BELIEVE";
    }

    /**
     * vCard favorite: the card's jid and id are completed into a ContactItem, which is shown
     * through the contact profile panel at 260x820. The pane handed to that panel comes from the
     * main window controller, not from this controller's rightPane field.
     */
    private void setupVcardBubble(Message m,StackPane bubble){
	MsgVcardContent vcardInfo=MsgVcardContent.geVcardMsgContent(m);
	ContactItem contactpersonitem = new ContactItem();
		// Complete the contact details from the vCard's jid and id
	contactpersonitem = ContactsUtils.completionContactItem(vcardInfo.getJid(),vcardInfo.getCivetId());
    MainWindowsController mainController = BelieveManager.getSessionManager().getMainWindowsController();
    StackPane rightPane = mainController.getRightPane();
        // Contact profile panel
   Node panel = ContactsPersonalProfilePanelController.createPanel(260,820,contactpersonitem,rightPane);    
    VBox VcardBox = new VBox(panel);    
    VcardBox.setAlignment(Pos.CENTER);
    bubble.getChildren().add(VcardBox);
    }

    /**
     * Image favorite: the preview embedded in the message is shown first, and the full image at
     * the URL in strMsg loads in the background and replaces it once complete. With no usable
     * preview and no URL, the bubble stays empty.
     */
    private void setupImageBubble(Message m, StackPane bubble){
        String strMsg = ChatImgAtt.getValFromRevImagMsg(m);
        Image image = ChatImgAtt.getPreviewImageFromRevImagMsg(m);
        Image remoteImage = null;
        if (!StringUtils.isBlank(strMsg)) {
            // Background loading (second argument true) returns at once; a fresh image is usually
            // not yet in error, so when the embedded preview is missing, the remote image is used
            // right away while it loads.
            remoteImage = new Image(strMsg, true);
            if (image == null || image.isError()) {
                image = remoteImage;
            }
        }
        if (image == null || image.isError()) {
            return;
        }

        // The view fits inside 360x420 with the ratio kept; for example, an 800x600 image is shown
        // at 360x270.
        previewImage = new ImageView(image);
        previewImage.setFitWidth(360);   
        previewImage.setFitHeight(420); 
        previewImage.setPreserveRatio(true);
        previewImage.setSmooth(true);
        attachRemoteImageWhenReady(remoteImage);
        VBox imgBox = new VBox(previewImage);
        // The download button exists only when there is a remote URL to fetch.
        if (!StringUtils.isBlank(strMsg)) {
            Button downloadButton = new Button(BelieveManager.getI18nUtil().get("download.action"));
            downloadButton.getStyleClass().add("bottom-button");
            DownloadShareControl.applyDownloadVisibility(downloadButton, "my_collection_image_download_button");
            downloadButton.setOnAction(e -> {
                if (!DownloadShareControl.enforceDownloadAllowed("my_collection_image_download")) {
                    return;
                }
                AttachmentDownloadHelper.downloadToDefaultDirectory(strMsg, null);
            });
            imgBox.getChildren().add(downloadButton);
        }
        imgBox.setAlignment(Pos.CENTER);

        // Intercept the事件，防止冒泡到背景
        imgBox.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> event.consume());
        // Clicking the image opens it in a new window
        imgBox.setOnMouseClicked(e -> {
            // The image is read at click time, so the window shows the full remote image if it has
            // already replaced the preview.
            showImageInNewWindow(previewImage.getImage(), strMsg);
        });
        imgBox.setCursor(javafx.scene.Cursor.HAND);
        bubble.getStyleClass().add("message-image-bubble");
        bubble.getChildren().add(imgBox);
    }

    /**
     * Composite favorite: the parsed message becomes a text block, a two-column grid of picture
     * and gif items, and a list of doc and sdoc rows, each added only when not empty. A body that
     * cannot be parsed, or that has no items, shows one localized placeholder label instead.
     */
    private void setupCompositeBubble(Message message, StackPane bubble) {
        CompositeMessage composite = CompositeMessageSupport.parse(message == null ? null : message.getBody());
        VBox compositeBox = new VBox(8.0);
        compositeBox.getStyleClass().add("favorite-composite-bubble");
        compositeBox.setAlignment(Pos.TOP_LEFT);
        compositeBox.setMaxWidth(Double.NEGATIVE_INFINITY);

        if (composite == null || composite.getItems() == null || composite.getItems().isEmpty()) {
            Label unreadable = new Label(BelieveManager.getI18nUtil().get("message.compositeItem"));
            unreadable.getStyleClass().add("favorite-composite-text");
            compositeBox.getChildren().add(unreadable);
            bubble.getChildren().add(compositeBox);
            return;
        }

        String text = CompositeMessageSupport.textContent(composite);
        if (StringUtils.isNotBlank(text)) {
            compositeBox.getChildren().add(createCompositeTextView(text));
        }

        GridPane imageGrid = new GridPane();
        imageGrid.setHgap(8.0);
        imageGrid.setVgap(8.0);
        int imageIndex = 0;
        // Items that are not images, or whose preview cannot be decoded, do not advance
        // imageIndex, so the grid has no gaps: indexes 0, 1, 2, 3 go to cells (0,0), (1,0), (0,1),
        // (1,1).
        for (CompositeMessage.Item item : composite.getItems()) {
            String itemType = CompositeMessageSupport.normalizedItemType(item);
            if (!"picture".equals(itemType) && !"gif".equals(itemType)) {
                continue;
            }
            String mediaUrl = CompositeMessageSupport.mediaUrl(
                    CompositeMessageSupport.itemField(item, "ServerPath"));
            Image image = decodeCompositePreview(item, mediaUrl);
            if (image == null) {
                continue;
            }
            ImageView imageView = new ImageView(image);
            imageView.setFitWidth(156);
            imageView.setFitHeight(156);
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
            Rectangle clip = new Rectangle(156, 156);
            clip.setArcWidth(24);
            clip.setArcHeight(24);
            imageView.setClip(clip);
            imageView.setCursor(javafx.scene.Cursor.HAND);
            imageView.setOnMouseClicked(event -> showImageInNewWindow(imageView.getImage(), mediaUrl));
            imageGrid.add(imageView, imageIndex % 2, imageIndex / 2);
            imageIndex++;
        }
        if (imageIndex > 0) {
            compositeBox.getChildren().add(imageGrid);
        }

        VBox documentList = new VBox(8.0);
        for (CompositeMessage.Item item : composite.getItems()) {
            String itemType = CompositeMessageSupport.normalizedItemType(item);
            if (!"doc".equals(itemType) && !"sdoc".equals(itemType)) {
                continue;
            }
            String mediaUrl = CompositeMessageSupport.mediaUrl(
                    CompositeMessageSupport.itemField(item, "ServerPath"));
            // A blank Title falls back to the last path segment of the media URL; for example, a
            // URL ending in "/files/plan.docx" gives "plan.docx", and then the extension "docx"
            // for the icon. The fallback is computed even when a Title exists.
            String title = StringUtils.defaultIfBlank(
                    CompositeMessageSupport.itemField(item, "Title"),
                    mediaUrl.substring(mediaUrl.lastIndexOf('/') + 1)
            );
            String extension = getFileExtension(title);
            ImageView icon = createIcon(getIconByExtension(extension, systemColor), 36, 36);
            Label titleLabel = new Label(title);
            titleLabel.setWrapText(true);
            titleLabel.setMaxWidth(240);
            titleLabel.getStyleClass().add("favorite-composite-file-title");
            Label sizeLabel = new Label(formatCompositeFileSize(
                    CompositeMessageSupport.itemField(item, "FileSize")));
            sizeLabel.getStyleClass().add("favorite-composite-file-size");
            VBox metadata = new VBox(2.0, titleLabel, sizeLabel);
            HBox fileRow = new HBox(10.0, icon, metadata);
            fileRow.setAlignment(Pos.CENTER_LEFT);
            fileRow.getStyleClass().add("favorite-composite-file");
            fileRow.setCursor(javafx.scene.Cursor.HAND);
            // sdoc rows download with the preview watermark text; doc rows pass null. A click on a
            // row downloads straight to the default directory.
            String watermark = "sdoc".equals(itemType) ? resolveDocumentPreviewWatermarkText() : null;
            fileRow.setOnMouseClicked(event -> AttachmentDownloadHelper.downloadToDefaultDirectory(
                    mediaUrl, title, null, null, watermark));
            documentList.getChildren().add(fileRow);
        }
        if (!documentList.getChildren().isEmpty()) {
            compositeBox.getChildren().add(documentList);
        }

        bubble.getChildren().add(compositeBox);
    }

    /**
     * The inline base64 BINVAL preview is preferred; if it cannot be decoded, the error is logged
     * at debug and the media URL is tried. That image loads in the background at up to 156x156
     * with the ratio kept. A URL the Image constructor rejects yields null, so the caller skips
     * the item.
     */
    private Image decodeCompositePreview(CompositeMessage.Item item, String mediaUrl) {
        String binval = CompositeMessageSupport.itemField(item, "BINVAL");
        if (StringUtils.isNotBlank(binval)) {
            try {
                return ImageFromUrl.base64ToFxImage(binval);
            } catch (Exception ex) {
                logger.debug("decode favorite composite image failed itemId={}", item.getItemId(), ex);
            }
        }
        if (StringUtils.isBlank(mediaUrl)) {
            return null;
        }
        try {
            return new Image(mediaUrl, 156, 156, true, true, true);
        } catch (IllegalArgumentException ex) {
            logger.debug("load favorite composite image failed url={}", mediaUrl, ex);
            return null;
        }
    }

    /**
     * Only strings made of digits are formatted: "2048" goes to ChatImgAtt.formatFileSize(2048),
     * "2 MB" is returned as it is, and null becomes "". A digit string beyond the long range
     * throws NumberFormatException and is also returned unchanged.
     */
    private String formatCompositeFileSize(String rawSize) {
        String normalized = StringUtils.trimToEmpty(rawSize);
        if (normalized.matches("\\d+")) {
            try {
                return ChatImgAtt.formatFileSize(Long.parseLong(normalized));
            } catch (NumberFormatException ignored) {
                return normalized;
            }
        }
        return normalized;
    }

    /**
     * Nothing happens if there is no remote image or it is already displayed. The progress
     * listener swaps the image in once it is fully loaded, without error and with positive width.
     * The final direct call covers an image that finished loading before the listeners were
     * attached.
     */
    private void attachRemoteImageWhenReady(Image remoteImage) {
        if (remoteImage == null || remoteImage == previewImage.getImage()) {
            return;
        }
        Runnable applyIfReady = () -> {
            if (!remoteImage.isError() && remoteImage.getProgress() >= 1.0 && remoteImage.getWidth() > 0) {
                previewImage.setImage(remoteImage);
            }
        };
        remoteImage.progressProperty().addListener((observable, oldValue, newValue) -> applyIfReady.run());
        remoteImage.errorProperty().addListener((observable, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                logger.warn("load favorite image remote preview failed url={}", remoteImage.getUrl());
            }
        });
        applyIfReady.run();
    }
    /**
     * Map favorite: a map WebView centred on the stored coordinates, whose click opens an external
     * map URL in the browser. A message that cannot be parsed is logged by stanza id and leaves
     * the bubble empty.
     */
    private void setupMapBubble(Message m, StackPane bubble) {
        MapContent map = MapContent.geMapContent(m);
        if (map == null) {
            logger.warn("MapContent parse failed for favorite message: {}", m != null ? m.getStanzaId() : null);
            return;
        }
        double lat = map.getLatitude();   // Latitude
        double lng = map.getLongitude();  // Longitude
        String url = BaiduMapViewFactory.buildExternalMapUrl(lat, lng);
        WebView mapView = BaiduMapViewFactory.createMapView(m != null ? m.getStanzaId() : null, lat, lng, map.getAddress(), darkMode);
        mapView.setStyle("-fx-cursor: hand;");
        VBox mapBox = new VBox(mapView);
        mapBox.setAlignment(Pos.CENTER);
        mapBox.setMaxWidth(Double.MAX_VALUE);
        mapView.prefWidthProperty().bind(scrollPane.widthProperty().subtract(25));
        // The height follows the viewport at 60%: a viewport 500px high gives a 300px map. The
        // width tracks the scroll pane width minus 25.
        scrollPane.viewportBoundsProperty().addListener((obs, oldVal, newVal) -> {
            mapView.setPrefHeight(newVal.getHeight() * 0.6);
        });
        mapView.setOnMouseClicked(event -> {
        showMapView(url);
        });
        bubble.getChildren().add(mapBox);
    }
    /**
     * Advertisement favorite: the parsed link is loaded as a live web page, with height 70% of the
     * viewport. A null link adds nothing, and any exception is logged, leaving the bubble empty.
     */
    private void setupAdvertisementBubble(Message m, StackPane bubble) {
        try {
        ChannelAdvertisementContent adv  = ChatRevChannel.ChannelAdvertisementContentParse(m.getBody());
        String advurl = adv.getLink();        
        if(advurl!=null){
            WebView advView = loadWebPage(advurl);
            VBox advBox = new VBox(advView);
            advBox.setAlignment(Pos.CENTER);
            advBox.setMaxWidth(Double.MAX_VALUE);
            scrollPane.viewportBoundsProperty().addListener((obs, oldVal, newVal) -> {
                advView.setPrefHeight(newVal.getHeight() * 0.7);
            });
            bubble.getChildren().add(advBox);
        } 
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }
    /**
     * Announcement favorite: a header with the master title and publish time, the master image,
     * the master document text, and one clickable row per slave entry. The bubble is added only at
     * the very end, so an exception anywhere is logged and leaves it empty.
     */
    private void setupAnnouncementBubble(Message m, StackPane bubble){
        try{
           String strMsg="";
           String strMsgTitle="";
           ChannelAnnouncementContent Ann  = ChatRevChannel.channelAnnouncementContentParse(m.getBody());
           if (Ann==null){logger.info("ChannelAnnouncementContent is null."+Ann);return;}
           int iWViewHeight=300;
           int iSlavesCount=0;
           if(Ann.getSlaves()!=null){
               iSlavesCount=Ann.getSlaves().size();
           }
           // The title is decoded in place on the parsed master before it is read, so the label
           // shows the decoded form.
           Ann.getMaster().setTitle(UnicodeUtils.decodeIfUnicode(Ann.getMaster().getTitle(), 1));
           strMsgTitle=Ann.getMaster().getTitle();          
           strMsg = ChatRevChannel.getChannelAnnounceMsg(Ann);
           logger.info("getChannelAnnounceMsg="+strMsg);
           String strMsgPublishtime = Ann.getMaster().getPublishTime();
           String strMsgDocument = Ann.getMaster().getDocument();
           Label AnnNameMasterTitle = new Label(strMsgTitle);
           Label PublishtimeLabel = new Label(strMsgPublishtime);
           Label DocumentLabel = new Label(strMsgDocument);
           AnnNameMasterTitle.setWrapText(true);
           AnnNameMasterTitle.getStyleClass().add("filename-label");
           PublishtimeLabel.getStyleClass().add("filename-label");
           DocumentLabel.getStyleClass().add("filename-label"); 
           DocumentLabel.setAlignment(Pos.CENTER_LEFT);
           DocumentLabel.setMaxWidth(Double.MAX_VALUE);
           HBox AnnMasterBox = new HBox();
           AnnMasterBox.setAlignment(Pos.CENTER);
           Region spacer = new Region();
           HBox.setHgrow(spacer, Priority.ALWAYS);
           AnnMasterBox.getChildren().addAll(AnnNameMasterTitle,spacer,PublishtimeLabel);    
           AnnMasterBox.getStyleClass().add("ann-master-box");
           //———— master image box
           String strMsgUrl = Ann.getMaster().getImgUrl();
           // The second argument false loads the image synchronously on the calling thread; a null
           // URL throws, and the outer catch drops the whole announcement.
           Image img = new Image(strMsgUrl, false);
           ImageView previewImage = new ImageView(img);
           previewImage.setPreserveRatio(true);
           previewImage.setSmooth(true);
           // Limit the displayed image size
           previewImage.setFitWidth(600);
           previewImage.setFitHeight(420);
           StackPane imgBox = new StackPane();
           imgBox.setAlignment(Pos.CENTER);
           imgBox.getChildren().add(previewImage);
           //————Slavescontent区域
            VBox SlavecontentBox = new VBox();
            List<ChannelAnnouncementSlave> slaveAnndataList = Ann.getSlaves();
            int visibleCount = 0; 
            if (iSlavesCount > 0) {
                visibleCount = slaveAnndataList.size();
                for (int i = 0; i < visibleCount; i++) {
                     ChannelAnnouncementSlave data = slaveAnndataList.get(i);
                     RoundedRow row = new RoundedRow();
                     String slaveimgUrl=data.getImgUrl();
                     String slaveTitle=data.getTitle();
                     Image slaveimg = new Image(slaveimgUrl, false);
                     row.setLeftText(slaveTitle);
                     row.addRightIcon(createIcon(slaveimg, 50, 50));
                     // Clear old corner styles, then apply the one for this position
                     row.getStyleClass().removeAll("rounded", "rounded-top", "rounded-middle", "rounded-bottom");
                     String style;
                     // Corner styles by position: one slave gives "rounded-bottom"; three give
                     // middle, middle, bottom. The first row is never top-rounded because the
                     // master image sits above it.
                     if (visibleCount == 1) {
                          style = "rounded-bottom";  // single row: bottom corners
                     } else if (i == 0) {
                          style = "rounded-middle";   // first row follows the master image
                     } else if (i == visibleCount - 1) {
                        style = "rounded-bottom";
                     } else {
                          style = "rounded-middle";  // MessageRow中间style
                     }
                     row.getStyleClass().add(style);
                     row.setMinHeight(80);
                     row.setPrefHeight(80);
                     row.setMaxWidth(Double.MAX_VALUE);
                     // Both a right-click and a normal click open the slave's own link.
                     row.setOnRightClick(
                        () -> {showAnnouncementWindow(data.getLink());}
                        );
                     row.setOnMouseClicked(event -> {
                     showAnnouncementWindow(data.getLink());
                     });
                     SlavecontentBox.getChildren().add(row);
                     // Separators go only between rows, so three rows get two separators.
                     if(i!=visibleCount-1){
                         Separator sep = new Separator();
                         SlavecontentBox.getChildren().add(sep);
                     }
                }
            }
            //————整体布局
            VBox contentBox = new VBox();
            // With slaves, the document text sits above the master image and the rows follow;
            // without slaves, the text goes under the image.
            if(iSlavesCount>0){
                imgBox.getStyleClass().add("img-box-master");
                contentBox.getChildren().addAll(DocumentLabel,imgBox,SlavecontentBox);
            }else{
             imgBox.getStyleClass().add("img-box");
             contentBox.getChildren().addAll(imgBox,DocumentLabel);
            }
            contentBox.getStyleClass().add("content-box");
            VBox annBox = new VBox();
            annBox.setAlignment(Pos.CENTER);
            annBox.setMaxWidth(Double.MAX_VALUE);           
            annBox.getChildren().addAll(AnnMasterBox,contentBox);
            annBox.prefWidthProperty().bind(scrollPane.widthProperty().subtract(25));
            // The announcement height follows 50% of the viewport height, and the width follows
            // the scroll pane width minus 25.
            scrollPane.viewportBoundsProperty().addListener((obs, oldVal, newVal) -> {
                annBox.setPrefHeight(newVal.getHeight() * 0.5);
            });
            annBox.setCursor(javafx.scene.Cursor.HAND);
            // The header and the master image open the master link; each slave row opens its own
            // link.
            String annvurl=Ann.getMaster().getLink();
            AnnMasterBox.setOnMouseClicked(event -> {
              showAnnouncementWindow(annvurl);
            });
            imgBox.setOnMouseClicked(event -> {
              showAnnouncementWindow(annvurl);
             });
            bubble.getChildren().add(annBox);
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }                 
    }
    /**
     * Video favorite: built only when the message carries a base64 thumbnail, which is shown under
     * a play overlay; a click opens the video URL through BrowserUtils. Without a thumbnail,
     * nothing is added.
     */
    private void setupVideoBubble(Message m, StackPane bubble){
        MsgVideoContent videoMsg = MsgVideoContent.getVideoMsgContent(m);
        String imgBase64 = videoMsg.getBinval();
        String videoPath = videoMsg.getUuid();
        if(imgBase64!=null&&!imgBase64.isEmpty()){
            Image img = ImageFromUrl.base64ToFxImage(imgBase64);
            ImageView previewImage = new ImageView(img); 
            // These settings apply to the panel's shared scroll pane, so the fit-to-size mode
            // stays on for the whole detail view while the thumbnail is bound to the pane's size.
            scrollPane.setFitToWidth(true);
            scrollPane.setFitToHeight(true);            
            previewImage.fitWidthProperty().bind(scrollPane.widthProperty());
            previewImage.fitHeightProperty().bind(scrollPane.heightProperty());
            previewImage.setPreserveRatio(true);
            previewImage.setSmooth(true);
            StackPane previewStack = new StackPane(previewImage);           
            InputStream iconStream = getClass().getResourceAsStream("/images/Video-play.png");
            // If the play icon resource is missing, the thumbnail is shown without the overlay and
            // the absence is logged.
            if (iconStream != null) {
                ImageView playIcon = new ImageView(new Image(iconStream));
                playIcon.setFitWidth(36);                                 // width36 像素
                playIcon.setFitHeight(36);                                // high36 像素
                playIcon.setPreserveRatio(true);                          // 保持ratio例

                // Semi-transparent circle behind the play icon
                Circle circle = new Circle(18, javafx.scene.paint.Color.rgb(255, 255, 255, 0.6)); // white half透明

                previewStack.getChildren().addAll(circle, playIcon);
            } else {
                logger.info("setupVideoBubble:找不到 Video-play.png\n");
            }
            
            // Mouse presses are consumed at the preview so parent handlers do not receive them.
            previewStack.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> event.consume());   
            previewStack.setOnMouseClicked(e -> {
                showVideoPlayWindow(videoPath);
            });
            VBox videoBox = new VBox(previewStack);
            videoBox.setAlignment(Pos.CENTER);
            videoBox.setMaxWidth(Double.MAX_VALUE);           
            videoBox.prefWidthProperty().bind(scrollPane.widthProperty().subtract(25));
            scrollPane.viewportBoundsProperty().addListener((obs, oldVal, newVal) -> {
                videoBox.setPrefHeight(newVal.getHeight() * 0.6);
            });
            videoBox.setCursor(javafx.scene.Cursor.HAND);
            bubble.getStyleClass().add("message-image-bubble");
            bubble.getChildren().add(videoBox);        
        }
    }

    /**
     * Audio favorite. On Windows, the file is fetched and converted on first click before
     * playback. Elsewhere, a MediaPlayer is created straight from the URL when the bubble is
     * built. Both paths share the same control row: a play button, the elapsed time, a progress
     * slider and the total time.
     */
    private void setupAudioBubble(Message m, StackPane bubble){
        MsgAudioContent audioMsg = MsgAudioContent.getAudioMsgContent(m);
        audioMsg.getBinval();
        String audioPath = audioMsg.getUuid();

        if (BelieveConfig.isWindows()) {
        String msgId = audioMsg.getMsgId();
        if (msgId == null || msgId.isBlank()) {
                // Without a message id, the cache key is the last path segment of the URL,
                // extension included: "…/v/abc123.aac" gives "abc123.aac", so the cached files
                // become "abc123.aac.aac" and "abc123.aac.wav".
                msgId = audioPath.substring(audioPath.lastIndexOf('/') + 1);
        }
        final String cacheKey = msgId;

        // Player control icons tinted with the theme colour
        String cssColor = "#76ADFF";
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        // The stylesheet used to tint the icons is picked from the theme at build time and is not
        // refreshed when the theme changes later.
        String csspath = "/settings/mycollection/"+("dark".equals(currentTheme) ? "MyCollectionDetailPanel-dark.css" : "MyCollectionDetailPanel.css");
        Image playImage =SVGSpriteLoader.createSvgImage("/images/Player.svg", csspath,cssColor,43);
        Image pauseImage =SVGSpriteLoader.createSvgImage("/images/Pause.svg", csspath,cssColor,43);
        ImageView PlayerIcon = new ImageView(playImage);
        PlayerIcon.setFitWidth(12);
        PlayerIcon.setFitHeight(12);
        PlayerIcon.setPreserveRatio(true);
        Button playBtn = new Button();
        playBtn.setPrefSize(40, 40);
        playBtn.setGraphic(PlayerIcon);
        playBtn.getStyleClass().add("circle-button");
        ImageView PauseIcon = new ImageView(pauseImage);
        PauseIcon.setFitWidth(12);
        PauseIcon.setFitHeight(12);
        PauseIcon.setPreserveRatio(true);

        // Progress slider
        Slider progressSlider = new Slider();
        progressSlider.setMin(0);
        progressSlider.getStyleClass().add("audioslider");
        progressSlider.setMax(100);
        progressSlider.setValue(0);
        // Initial track colouring
        Platform.runLater(() -> {
            StackPane track = (StackPane) progressSlider.lookup(".track");
            if (track != null) {
                updateTrack(track, progressSlider.getValue());
            }
        });

        Label timeLabel = new Label("00:00");
        Label TotaltimeLabel = new Label("00:00");
        // The stored duration is in seconds: "75" shows "01:15". A value that cannot be parsed
        // leaves "00:00".
        String durationStr = audioMsg.getDuration();
        if (durationStr != null && !durationStr.isBlank()) {
            try {
                Duration fromFile = Duration.seconds(Double.parseDouble(durationStr));
                TotaltimeLabel.setText(formatTime(fromFile));
            } catch (NumberFormatException ignored) {
            }
        }
        HBox controls = new HBox(5, playBtn, timeLabel, progressSlider, TotaltimeLabel);
        controls.setAlignment(Pos.CENTER);
        progressSlider.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(progressSlider, Priority.ALWAYS);

        VBox audioBox = new VBox(controls);
        audioBox.setAlignment(Pos.TOP_CENTER);
        audioBox.setMaxWidth(Double.MAX_VALUE);
        audioBox.prefWidthProperty().bind(scrollPane.widthProperty().subtract(25));
        audioBox.setPrefHeight(100);
        audioBox.setPadding(new Insets(5, 30, 0, 30));
        audioBox.getStyleClass().add("audioBox");

        bubble.getStyleClass().add("message-image-bubble");
        bubble.getChildren().add(audioBox);

        // The first click starts the download and conversion; after a successful start,
        // startWindowsAudioPlay replaces this handler with a play/pause handler.
        playBtn.setOnAction(e ->
                startWindowsAudioPlay(audioPath, cacheKey,
                        playBtn, PlayerIcon, PauseIcon,
                        progressSlider, timeLabel, TotaltimeLabel));
        // Ends the Windows branch so the direct-URL player below is not created as well.
        return;
    }
        // Creating the player starts preparing the media at once; the times below are filled in
        // when onReady fires.
        Media media = new Media(audioPath);
        MediaPlayer mediaPlayer = new MediaPlayer(media);
        MediaView mediaView = new MediaView(mediaPlayer);    
        // Player control icons tinted with the theme colour
        String cssColor = "#76ADFF";
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        String csspath = "/settings/mycollection/"+("dark".equals(currentTheme) ? "MyCollectionDetailPanel-dark.css" : "MyCollectionDetailPanel.css");
        Image playImage =SVGSpriteLoader.createSvgImage("/images/Player.svg", csspath,cssColor,43);
        Image pauseImage =SVGSpriteLoader.createSvgImage("/images/Pause.svg", csspath,cssColor,43);
        ImageView PlayerIcon = new ImageView(playImage);        
        PlayerIcon.setFitWidth(12);
        PlayerIcon.setFitHeight(12);
        PlayerIcon.setPreserveRatio(true);
        Button playBtn = new Button();
        playBtn.setPrefSize(40, 40);
        playBtn.setGraphic(PlayerIcon);
        playBtn.getStyleClass().add("circle-button");
        ImageView PauseIcon = new ImageView(pauseImage);
        PauseIcon.setFitWidth(12);
        PauseIcon.setFitHeight(12);
        PauseIcon.setPreserveRatio(true);
        // PLAYING pauses and PAUSED resumes. STOPPED, the state after end of media, rewinds to
        // zero and plays. Any other state, such as READY, stops and then plays. Each branch swaps
        // the button icon to match.
        playBtn.setOnAction(e -> {
            logger.info("mediaPlayer.getStatus():"+mediaPlayer.getStatus());
            switch (mediaPlayer.getStatus()) {
                        case PLAYING:
                            mediaPlayer.pause();
                            playBtn.setGraphic(PlayerIcon);
                            break;
                        case PAUSED:
                            mediaPlayer.play();
                            playBtn.setGraphic(PauseIcon);
                            break;
                        case STOPPED:
                            mediaPlayer.seek(Duration.ZERO);
                            mediaPlayer.play();
                            playBtn.setGraphic(PauseIcon);
                            break;
                        default:
                            mediaPlayer.stop();
                            mediaPlayer.play();
                            playBtn.setGraphic(PauseIcon);
                            break;
                        }                        
            
        });
        // Progress slider
        Slider progressSlider = new Slider();
        progressSlider.setMin(0);
        progressSlider.getStyleClass().add("audioslider");
        progressSlider.setMax(100);
        progressSlider.setValue(0);
        // Initial track colouring
        Platform.runLater(() -> {
            StackPane track = (StackPane) progressSlider.lookup(".track");
            if (track != null) {
                updateTrack(track, progressSlider.getValue());                
            }
        });
        Label timeLabel = new Label("00:00");
        Label TotaltimeLabel = new Label("00:00");     
        // Show times once the media is ready
        mediaPlayer.setOnReady(() -> {
            Duration total = mediaPlayer.getTotalDuration();
            timeLabel.setText(formatTime(Duration.ZERO));
            TotaltimeLabel.setText(formatTime(total));
        });
        // Progress更新
        mediaPlayer.currentTimeProperty().addListener((obs, oldTime, newTime) -> {
            Duration total = mediaPlayer.getTotalDuration();
            if (total != null && total.greaterThan(Duration.ZERO)) {
                // Progress is a percentage of the total length: 30 s into a 120 s clip sets the
                // slider to 25.0.
                double progress = newTime.toMillis() / total.toMillis() * 100;
                progressSlider.setValue(progress);
                timeLabel.setText(formatTime(newTime));
            }
        });
        // Reset at end of playback
        mediaPlayer.setOnEndOfMedia(() -> {
        // Stopping here puts the player in STOPPED, so the next click takes the rewind-and-play
        // branch.
        mediaPlayer.stop();
        playBtn.setGraphic(PlayerIcon);
        });
        // Seek while dragging the slider
        progressSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
        StackPane track = (StackPane) progressSlider.lookup(".track");
            if (track != null) {
                updateTrack(track, newVal.doubleValue());
            }
            // The track is recoloured on every change, but a seek happens only while the user
            // drags; updates coming from playback therefore do not seek back. For example, 40 on a
            // 200 s clip seeks to 80 s.
            if (progressSlider.isValueChanging()) {
                double total = mediaPlayer.getTotalDuration().toMillis();
                mediaPlayer.seek(Duration.millis((newVal.doubleValue() / 100) * total));
            }
        });
        HBox controls = new HBox(5, playBtn, timeLabel, progressSlider, TotaltimeLabel);
        controls.setAlignment(Pos.CENTER);
        progressSlider.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(progressSlider, Priority.ALWAYS);
        VBox previewStack = new VBox(10);
        previewStack.getChildren().addAll(mediaView,controls);       
        VBox audioBox = new VBox(previewStack);
        audioBox.setAlignment(Pos.TOP_CENTER);
        audioBox.setMaxWidth(Double.MAX_VALUE);           
        audioBox.prefWidthProperty().bind(scrollPane.widthProperty().subtract(25));
        audioBox.setPrefHeight(100);
        audioBox.setPadding(new Insets(5, 30, 0, 30));
        audioBox.getStyleClass().add("audioBox"); 
        bubble.getStyleClass().add("message-image-bubble");
        bubble.getChildren().add(audioBox);
    }

    /** Windows 桌面端音频播放：AAC → WAV 转码 + JavaFX MediaPlayer。 */
    private void startWindowsAudioPlay(String audioUrl, String cacheKey,
            Button playBtn, ImageView playerIcon, ImageView pauseIcon,
            Slider progressSlider, Label timeLabel, Label totalTimeLabel) {

        AudioPlayerService service = AudioPlayerService.getInstance();
        service.stopCurrent();

        Path cacheDir = service.getAudioCacheDir();
        Path aacPath = cacheDir.resolve(cacheKey + ".aac").normalize();
        Path wavPath = cacheDir.resolve(cacheKey + ".wav").normalize();
        // After normalize, a key with ".." segments that leaves the cache directory fails this
        // check and throws SecurityException before the button is changed.
        if (!aacPath.startsWith(cacheDir) || !wavPath.startsWith(cacheDir)) {
            throw new SecurityException("Invalid cache key: " + cacheKey);
        }

        ProgressIndicator loadingIndicator = new ProgressIndicator();
        loadingIndicator.setPrefSize(16, 16);
        loadingIndicator.setMaxSize(16, 16);
        // The button is disabled and shows a spinner until the task succeeds or fails; both
        // handlers enable it again.
        playBtn.setDisable(true);
        playBtn.setGraphic(loadingIndicator);

        // The anonymous subclass adds locating ffmpeg and downloading to the task's background
        // call, then relies on super.call to do the conversion and return the WAV path as the task
        // value.
        AudioConvertTask task = new AudioConvertTask(null, aacPath, wavPath) {
            @Override
            protected Path call() throws Exception {
                Path ffmpeg = FfmpegLocator.locate();
                if (ffmpeg == null) {
                    // A missing ffmpeg fails the task with a message that is not recognised as a
                    // network error, so the generic error dialog is shown.
                    throw new IOException("FFMPEG_NOT_FOUND");
                }
                setFfmpegPath(ffmpeg);
                // 同步下载 AAC（task 已经在后台线程运行）
                if (!Files.exists(aacPath) || Files.size(aacPath) == 0) {
                    try {
                        Path downloadedPath = FileDownloader.downloadFile(audioUrl,
                                aacPath.getParent(), aacPath.getFileName().toString(), null);
                        // The downloader may return a different path; moving the file keeps the
                        // AAC under the name that the conversion expects.
                        if (!downloadedPath.equals(aacPath)) {
                            Files.move(downloadedPath, aacPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (Exception e) {
                        // onFailed looks for this message prefix to decide on the network
                        // notification, so the two strings must change together.
                        throw new IOException("AAC download failed: " + e.getMessage(), e);
                    }
                }
                return super.call();
            }
        };

        // Task handlers run on the FX thread, so the UI can be updated directly; a null WAV result
        // simply restores the button.
        task.setOnSucceeded(evt -> {
            Path resultWav = task.getValue();
            if (resultWav == null) {
                playBtn.setDisable(false);
                playBtn.setGraphic(playerIcon);
                return;
            }
            try {
                Media media = new Media(resultWav.toUri().toString());
                MediaPlayer mediaPlayer = new MediaPlayer(media);
                // Registering the player with the service lets stopCurrent stop it when another
                // clip starts.
                service.setCurrentMediaPlayer(mediaPlayer);

                // Playback starts as soon as the media is ready; cache eviction is submitted only
                // after that, so the file that just played is already open.
                mediaPlayer.setOnReady(() -> {
                    Duration total = mediaPlayer.getTotalDuration();
                    timeLabel.setText(formatTime(Duration.ZERO));
                    totalTimeLabel.setText(formatTime(total));
                    playBtn.setDisable(false);
                    playBtn.setGraphic(pauseIcon);
                    mediaPlayer.play();
                    // Trigger cache eviction after playback starts
                    service.getExecutor().submit(service::evictCacheIfNeeded);
                });

                mediaPlayer.currentTimeProperty().addListener((obs, oldTime, newTime) -> {
                    Duration total = mediaPlayer.getTotalDuration();
                    if (total != null && total.greaterThan(Duration.ZERO)) {
                        double progress = newTime.toMillis() / total.toMillis() * 100;
                        progressSlider.setValue(progress);
                        timeLabel.setText(formatTime(newTime));
                    }
                });

                // The player is disposed at the end of playback and the service no longer holds
                // it; the next click on the button starts playback again with a new player.
                mediaPlayer.setOnEndOfMedia(() -> {
                    mediaPlayer.stop();
                    mediaPlayer.dispose();
                    service.setCurrentMediaPlayer(null);
                    playBtn.setGraphic(playerIcon);
                    playBtn.setOnAction(ev -> startWindowsAudioPlay(audioUrl, cacheKey,
                            playBtn, playerIcon, pauseIcon,
                            progressSlider, timeLabel, totalTimeLabel));
                });

                progressSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
                    StackPane track = (StackPane) progressSlider.lookup(".track");
                    if (track != null) {
                        updateTrack(track, newVal.doubleValue());
                    }
                    if (progressSlider.isValueChanging()) {
                        double total = mediaPlayer.getTotalDuration().toMillis();
                        mediaPlayer.seek(Duration.millis((newVal.doubleValue() / 100) * total));
                    }
                });

                // Button click control play/pause
                playBtn.setOnAction(e -> {
                    switch (mediaPlayer.getStatus()) {
                        case PLAYING:
                            mediaPlayer.pause();
                            playBtn.setGraphic(playerIcon);
                            break;
                        case PAUSED:
                            mediaPlayer.play();
                            playBtn.setGraphic(pauseIcon);
                            break;
                        case STOPPED:
                            mediaPlayer.seek(Duration.ZERO);
                            mediaPlayer.play();
                            playBtn.setGraphic(pauseIcon);
                            break;
                        default:
                            mediaPlayer.stop();
                            mediaPlayer.play();
                            playBtn.setGraphic(pauseIcon);
                            break;
                    }
                });
            } catch (Exception e) {
                logger.error("[BelieveTrace][MyCollectionDetailPanel][startWindowsAudioPlay] MediaPlayer init failed", e);
                playBtn.setDisable(false);
                playBtn.setGraphic(playerIcon);
                boolean darkMode = "dark".equals(
                        BelieveManager.getSessionManager().getStyleMode());
                DialogUtils.showConfirmDialog(
                        BelieveManager.getI18nUtil().get("audio.play.error.title"),
                        BelieveManager.getI18nUtil().get("audio.play.error.message"),
                        null, darkMode);
            }
        });

        // A download failure, recognised by its message prefix, gives a short notification; any
        // other failure is logged and opens the error dialog.
        task.setOnFailed(evt -> {
            Throwable ex = task.getException();
            boolean isNetworkError = ex != null && ex.getMessage() != null
                    && ex.getMessage().startsWith("AAC download failed");
            if (isNetworkError) {
                PromptBox.showNotification(
                        BelieveManager.getI18nUtil().get("audio.play.error.title"),
                        BelieveManager.getI18nUtil().get("audio.network.error.message"),
                        false, 350, 90);
            } else {
                logger.warn("[BelieveTrace][MyCollectionDetailPanel][startWindowsAudioPlay] audio playback failed", ex);
                boolean darkMode = "dark".equals(
                        BelieveManager.getSessionManager().getStyleMode());
                DialogUtils.showConfirmDialog(
                        BelieveManager.getI18nUtil().get("audio.play.error.title"),
                        BelieveManager.getI18nUtil().get("audio.play.error.message"),
                        null, darkMode);
            }
            playBtn.setDisable(false);
            playBtn.setGraphic(playerIcon);
        });

        // The current task is cleared before submitting, then set to the new future, so the
        // service never holds the previous clip's task.
        service.setCurrentTask(null);
        Future<?> future = service.getExecutor().submit(task);
        service.setCurrentTask(future);
    }

    /**
     * Builds a 320px-wide WebView for composite text on a transparent page and registers it for
     * theme updates. The height starts at 24 and, once loading succeeds, is set to the body height
     * rounded up, with 24 as the minimum: a measured body height of 57.3 gives 58.
     */
    private WebView createCompositeTextView(String text) {
        WebView view = loadPage(buildFavoriteTextHtml(
                text,
                "transparent",
                darkMode ? "rgba(255,255,255,0.85)" : "rgba(0,0,0,0.87)"));
        view.setMinWidth(0);
        view.setPrefWidth(320);
        view.setMaxWidth(320);
        view.setMinHeight(24);
        view.setPrefHeight(24);
        view.setPageFill(javafx.scene.paint.Color.TRANSPARENT);
        Runnable resize = () -> {
            if (view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                Number height = (Number) view.getEngine().executeScript(
                        "document.body.getBoundingClientRect().height");
                view.setPrefHeight(Math.max(24, Math.ceil(height.doubleValue())));
            }
        };
        view.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, state) -> resize.run());
        // On a width change, the measurement is deferred with runLater so the new width has been
        // laid out before the body height is read.
        view.widthProperty().addListener((obs, oldWidth, width) -> Platform.runLater(resize));
        compositeTextViews.add(view);
        return view;
    }

    /**
     * Wraps text in a minimal HTML page with the language's web font stack. The text is
     * HTML-escaped first, then each code point above U+FFFF is written as a numeric entity:
     * 0x1F600 becomes "&#128512;". Newlines become <br/>.
     */
    private String buildFavoriteTextHtml(String text, String background, String foreground) {
        String font = FontManager.getWebFontStackForLanguage(
                BelieveManager.getSessionManager().getCurApiLanguage());
        StringBuilder escapedText = new StringBuilder();
        StringEscapeUtils.escapeHtml4(text).codePoints().forEach(codePoint -> {
            if (codePoint > 0xFFFF) {
                escapedText.append("&#").append(codePoint).append(';');
            } else {
                escapedText.appendCodePoint(codePoint);
            }
        });
        return "<!DOCTYPE html><html><head><meta charset='UTF-8'><style>"
                + "html,body{margin:0;padding:0;font-size:14px;background-color:" + background
                + ";color:" + foreground + ";font-family:" + font + ";word-wrap:break-word;}"
                + "a{color:#2563eb;text-decoration:none;}</style></head><body>"
                + escapedText.toString().replace("\n", "<br/>")
                + "</body></html>";
    }
     /**
      * Plain text favorite. The body is parsed, decoded and normalised against the raw body. Text
      * containing emoji candidates is rendered as a TextFlow of emoji nodes; all other text goes
      * into a WebView built from buildFavoriteTextHtml. Either way the box is registered in
      * textBubbles for theme changes.
      */
     private void setupTextBubble(Message m, StackPane bubble) {
        // Text with emoji candidates is rendered as a TextFlow with JavaFX emoji nodes.
        Content text = ChatBelieve.getMsgContent(m.getBody());
        String bgColor = darkMode ? "#696969" : "#F5F5F5";
        String textColor = darkMode ? "rgba(255, 255, 255, 0.85)" : "rgba(0, 0, 0, 0.87)"; 

        String normalizedText = FavoriteUtils.normalizeNormalContentText(m.getBody(), ChatBelieve.decodeMessageText(text));
        if (EmojiRenderUtils.containsEmojiCandidate(normalizedText)) {
            TextFlow textFlow = new TextFlow();
            textFlow.getStyleClass().add("favorite-detail-flow");
            textFlow.getChildren().setAll(EmojiRenderUtils.toEmojiNodesWithClass(normalizedText, 14, "favorite-detail-text"));
            textFlow.setMaxWidth(Double.MAX_VALUE);
            // Width is the scroll pane width minus 55, narrower than the WebView's minus 25.
            textFlow.prefWidthProperty().bind(scrollPane.widthProperty().subtract(55));

            VBox box = new VBox(textFlow);
            box.setAlignment(Pos.CENTER_LEFT);
            box.setMaxWidth(Double.MAX_VALUE);
            box.setStyle("-fx-background-color:" + bgColor +
                         "; -fx-background-radius:8px; -fx-padding:5px;");
            bubble.getChildren().add(box);

            TextBubbleRef ref = new TextBubbleRef();
            ref.box = box;
            ref.textFlow = textFlow;
            textBubbles.add(ref);
            return;
        }

        // Other text is rendered as HTML in a WebView.
        String html = buildFavoriteTextHtml(normalizedText, bgColor, textColor);
        
        WebView normalView = loadPage(html);
        VBox box = new VBox(normalView);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setMaxWidth(Double.MAX_VALUE);
        normalView.setStyle("-fx-background-color:" + bgColor + ";");
        normalView.prefWidthProperty().bind(scrollPane.widthProperty().subtract(25));
        // The WebView height follows 60% of the viewport height, whatever the text length.
        scrollPane.viewportBoundsProperty().addListener((obs, oldVal, newVal) -> {
            normalView.setPrefHeight(newVal.getHeight() * 0.6);
        });
        /* Apply same background & text colour */
        
        box.setStyle("-fx-background-color:" + bgColor +
                            "; -fx-background-radius:8px; -fx-padding:5px;");
        bubble.getChildren().add(box);

        TextBubbleRef ref = new TextBubbleRef();
        ref.box     = box;
        ref.webView = normalView;
        textBubbles.add(ref);
    }
      
    /**
     * Holds exactly one of textFlow or webView, depending on which branch of setupTextBubble
     * created it; applyTheme restyles the box and, for webView entries, the page colours as well.
     */
    private static class TextBubbleRef {
        VBox      box;
        TextFlow  textFlow;
        WebView   webView;
    }

    /**
     * Replaces every stylesheet on the root with the light or dark one, sets darkMode, and
     * recolours the registered views on the FX thread. Every value except "dark" counts as light;
     * a null theme throws NullPointerException at equals.
     */
    public void applyTheme(String newTheme) {
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(
                getClass().getResource("/settings/mycollection/" + (newTheme.equals("dark") ? "MyCollectionDetailPanel-dark.css" : "MyCollectionDetailPanel.css")).toExternalForm());

            darkMode = newTheme.equals("dark"); 

        
       String bgColor = darkMode ? "#696969" : "#F5F5F5";
       String textColor = darkMode ? "rgba(255, 255, 255, 0.85)" : "rgba(0, 0, 0, 0.87)"; 

	Platform.runLater(() -> {
            for (WebView view : compositeTextViews) {
                // Only pages that have finished loading are updated; a composite view still
                // loading keeps the colour it was built with.
                if (view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                    view.getEngine().executeScript("document.body.style.color='" + textColor + "';");
                }
            }
           for (TextBubbleRef ref : textBubbles) {
              ref.box.setStyle(
                   "-fx-background-color:" + bgColor +
                   ";-fx-background-radius:8px;-fx-padding:5px;");
              if (ref.webView != null) {
                 ref.webView.setStyle("-fx-background-color:" + bgColor + ";");
                 ref.webView.getEngine().executeScript(
                 "document.body.style.backgroundColor='" + bgColor +
                 "';document.body.style.color='" + textColor + "';");
                 }
            }
           });
    }

    /**
     * The language code is ignored; the texts are re-read from the i18n utility.
     */
    private void onLanguageChanged(String newLanguageCode) {
        updateLocaleAndFont();
    }
    /**
     * A blank value maps to a fixed default avatar URL. A value that is neither http nor https is
     * treated as a path and prefixed with the media host base, so "group1/a.png" becomes that base
     * plus "group1/a.png". Absolute URLs are returned unchanged.
     */
    public static String getComAvatarPath(String headUrl){

        if (StringUtils.isBlank(headUrl)) {
            return "https://media-host.example/group1/M00/01/59/oYYBAGgBvBeEWLqgAAAAANq9kD0693.png";
        }
        // Relative paths are resolved against the media host
        if (!headUrl.startsWith("https://") && !headUrl.startsWith("http://")) {
            return "https://media-host.example/" + headUrl;
        }
 
	return headUrl;
    }
    // Show the clicked image in a new window
    private void showImageInNewWindow(Image image) {
        showImageInNewWindow(image, null);
    }

    private void showImageInNewWindow(Image image, String fileUrl) {
        // A null image, for example one whose preview never decoded, is ignored.
        if (image == null) return;
        FileAddWatermark.clickImage(image, darkMode, fileUrl, null);
    }
    // Load a web page into a new WebView
    private WebView loadWebPage(String url) {
        WebView webView = new WebView(); // Create WebView object
        Platform.runLater(() -> {
            WebEngine webEngine = webView.getEngine();
            webEngine.load(url); // load指定的网页 URL
        });
        return webView; 
    } 
    /**
     * Loads the given HTML string rather than a URL. When a followed link moves the page to any
     * location starting with "http" (which also matches https), the link is opened in the external
     * browser and the original HTML is loaded again, so the view keeps its content.
     */
    private WebView loadPage(String urlhtml){
        WebView webView = new WebView(); // Create WebView object
        Platform.runLater(() -> {
            WebEngine webEngine = webView.getEngine(); 
            webEngine.loadContent(urlhtml, "text/html");
            // Open followed links in the browser instead of the view
            webEngine.locationProperty().addListener((obs, oldLoc, newLoc) -> {
                if (newLoc != null && newLoc.startsWith("http")) {
                    try {
                        BrowserUtils.openLink(newLoc);
                    } catch (Exception e) {
                        LogSanitizer.logException(e);
                    }
                    // 加载原始 HTML
                    webEngine.loadContent(urlhtml, "text/html");
                }
            });
        });
        return webView;        
    }    
    // Open the map in the browser
    private void showMapView(String url) {
        try {
            // Nothing happens when desktop browsing is not supported; failures while opening are
            // logged.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                BrowserUtils.openLink(url);
            }
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    } 
    private void showVideoPlayWindow(String videoPath) {
        if (!Desktop.isDesktopSupported()) {
            return;  
        }
        try {
            // Validate the path as a URI
            URI.create(videoPath);
            BrowserUtils.openLink(videoPath);
        } catch (Exception e) {
            logger.info("Exception 影片不存在:" + e.getMessage());
            LogSanitizer.logException(e);
        }
    }  
	/*
	 * setup系统配色方案
	 */
    private void setSystemColor(String theme) {
        // Any non-null theme other than "light", compared without case, selects the dark set:
        // "dark" gives "Dk", while null or "Light" gives "Lt".
        if (theme != null && !theme.equalsIgnoreCase("light")) {
            // dark主题，appto dark色
            systemColor = "Dk";
        } else {
            // default light主题，appto light色
            systemColor = "Lt";
        }
    }    
	//Preview图片
    private Image loadImageFromUrl(String url,int width,int maxWidth,boolean getImage) {
        try {
             // The third argument is used as the fit height, so 48, 48 gives a 48x48 view. With
             // getImage true, the ratio is not kept and a rounded 8px clip is applied; with false,
             // the ratio is kept and no clip is set. Errors are logged and return null, leaving
             // the view unchanged.
             Image img = ImageFromUrl.getImageFromUrl(url, width, maxWidth);
             previewImage.setImage(img);
             previewImage.setFitWidth(width);
             previewImage.setFitHeight(maxWidth);
             previewImage.setPreserveRatio(!getImage);
            if (getImage) {
                Rectangle clip = new Rectangle(width, maxWidth);  // rounded clip
                clip.setArcWidth(8);
                clip.setArcHeight(8);
                previewImage.setClip(clip);
            }           
            return img;
        } catch (Exception e) {
            LogSanitizer.logException(e);
            return null;
        } 
    }  
    //get file extension
    private String getFileExtension(String fileName) {
        // Returns the text after the last dot, in lower case: "Report.PDF" gives "pdf", "a.tar.gz"
        // gives "gz", and a name with no dot gives "".
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1).toLowerCase() : "";
    }     
    //判断is否图片
    private boolean isImageExtension(String ext){
      return ConfigSetJni.IMAGE_EXT.contains(ext.toLowerCase());
    }
	 
    private Image getIconByExtension(String ext, String systemColor) {

        String lower = ext.toLowerCase();
        String base = "/images/file/otherfile.png"; // default

        // A single trailing 'e' is dropped before the lookups, so "abce" is looked up as "abc",
        // while "docx" stays as it is.
        String checkExt = lower.endsWith("e")
            ? lower.substring(0, lower.length() - 1)
            : lower;

        if (ConfigSetJni.WORD_EXT.contains(checkExt)) {
            base = systemColor.equals("Dk")
                ? "/images/file/Word-Dk.png"
                : "/images/file/Word-Lt.png";

        } else if (ConfigSetJni.EXCEL_EXT.contains(checkExt)) {
            base = systemColor.equals("Dk")
                ? "/images/file/Excel-Dk.png"
                : "/images/file/Excel-Lt.png";

        } else if (ConfigSetJni.PPT_EXT.contains(checkExt)) {
            base = systemColor.equals("Dk")
                ? "/images/file/Powerpoint-Dk.png"
                : "/images/file/Powerpoint-Lt.png";

        } else if (ConfigSetJni.PDF_EXT.contains(checkExt)) {
            base = systemColor.equals("Dk")
                ? "/images/file/Pdf-Dk.png"
                : "/images/file/Pdf-Lt.png";
        }
        // This check runs after the file-type chain, so a message type overrides any icon chosen
        // above; the switch uses the full lower-case value, not the trimmed one.
        if (ConfigSetJni.MSG_EXT.contains(checkExt)) {
            // Message types use message icons
            base = switch (lower) {
                case "normal" -> "/images/Message-send.png"; 
                case "map" -> "/images/map.png";
                default       -> "/images/Message-send.png";
            };
        }
        try {
            InputStream is = getClass().getResourceAsStream(base);
            // A missing resource falls back to the generic file icon. Any exception while decoding
            // is logged at debug and returns null, which the callers place into an ImageView as no
            // image.
            if (is == null) {
                is = getClass().getResourceAsStream("/images/file/otherfile.png");
            }
            return new Image(is, 24, 24, true, true);
        } catch (Exception ex) {
            logger.debug("Favorite detail file icon could not be loaded errorType={}", ex.getClass().getSimpleName());
            return null;
        }
    }
    public String applyPreviewBackground(String ext) {
        String lower=ext.toLowerCase();
        // Picks the first TYPE_COLOR entry whose key contains the extension as a substring, so the
        // map's iteration order decides between overlapping keys. An empty extension matches the
        // first key of all, and no match gives the neutral grey.
        String color = ConfigSetJni.TYPE_COLOR.entrySet().stream()
            .filter(e -> e.getKey().contains(lower))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElse("#EFF1F3");
        return color;
    }
  // Delete the favorite on the server and then from the local database
    private boolean deleteFavorite() {
        if(favorite==null){
            return false;
        }
        List<Favorite> delinfos = new ArrayList<>();
        // The copy repeats every stored field except the second constructor argument, which is set
        // to 0; this one-element list is what the server update receives.
        Favorite deleteFavorite=new Favorite(
                favorite.getFavoriteId(),
                0,
                favorite.getMycontent(),
                favorite.getDate(),
                favorite.getFromjid(),
                favorite.getFtype(),
                favorite.getMyjid(),
                favorite.getSenddate(),
                favorite.getTojid(),
                favorite.getRoomId()
                );
        delinfos.add(deleteFavorite);        
        boolean result = BelieveAPI.updateFavorites(delinfos);
        if(result){
            try {
                FavoriteDAO.deleteByFavoriteId(favorite.getFavoriteId());
            } catch (Exception ex) {
                logger.warn("delete favorite from local db failed favoriteId={}", favorite.getFavoriteId(), ex);
            }
        }
        return result;        
    }

    private String formatTime(Duration duration) {
        // Seconds are rounded, and minutes are not limited to 59: 75.6 s gives "01:16", and 3725 s
        // gives "62:05".
        int totalSeconds = (int) Math.round(duration.toSeconds());
        int minutes      = totalSeconds / 60;
        int seconds      = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    /**
     * Colours the slider track: the played part #76ADFF, the rest #DDDDDD.
     *
     * @param track    the slider's .track StackPane
     * @param percent  playback progress in percent (0 ~ 100)
     */
    private void updateTrack(StackPane track, double percent) {
        // Repeating the percentage as two adjacent stops gives a hard edge between the played and
        // remaining colours: 37.5 produces stops at 37.50% for both colours.
        track.setStyle(String.format(
                "-fx-background-color: linear-gradient(to right, #76ADFF 0%%, #76ADFF %.2f%%, #DDDDDD %.2f%%, #DDDDDD 100%%);" +                       
                "-fx-background-radius: 5px;"+
                "-fx-pref-height: 6px;",           
                percent, percent));
    }
     private void showAnnouncementWindow(String url) {
        // Like the video handler, this does nothing without desktop support and logs any failure
        // to open the link.
        if (!Desktop.isDesktopSupported()) {
            return;  
        }
        try {
            BrowserUtils.openLink(url);
        } catch (Exception e) {
            logger.info("Exception Announcement URL不存在:" + e.getMessage());
            LogSanitizer.logException(e);
        }
    } 

    /**
     * Requires the panel to sit in a window. It builds a forward bubble from the favorite and its
     * type; if that fails, a notification is shown, with built-in fallback texts used when the
     * translations are blank. Otherwise the forward dialog opens, owned by the current window.
     */
    public void showMyCollectionSharePanel() {
        if (rootPane.getScene() == null || rootPane.getScene().getWindow() == null) {
            return;
        }
        MessageBubble bubble = FavoriteForwardSupport.buildForwardBubble(favorite, favoritetype);
        if (bubble == null) {
            PromptBox.showNotification(
                    StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get("send.collect"), "分享此收藏"),
                    StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get("message.forward.all.fail"), "轉傳失敗"),
                    false,
                    300,
                    90
            );
            return;
        }
        // After forwarding, bring the main stage to front and close this window if it is a separate one
        Stage currentStage = (Stage) rootPane.getScene().getWindow();
        Stage mainStage = BelieveManager.getSessionManager().getStageGlobal();
        // When forwarding completes, the main stage is brought to the front; the current stage is
        // closed only if it is a separate window from the main stage.
        MessageForwardSupport.showForwardDialog(rootPane.getScene().getWindow(), bubble, () ->
                Platform.runLater(() -> {
                    if (mainStage != null) {
                        mainStage.toFront();
                        mainStage.requestFocus();
                    }
                    if (currentStage != null && mainStage != null && currentStage != mainStage) {
                        currentStage.close();
                    }
                })
        );
    }

 }
