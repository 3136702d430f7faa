/*
 * Builds a chat room's asset panel by loading one room's stored messages on a background thread
 * and sorting each into an image, GIF, video or document item. The items are shown as tiles in a
 * grid split between a media tab and a file tab. createPanel loads the FXML, sets the back
 * callback and calls loadData, which swaps mediaItems and fileItems on the FX thread and redraws
 * through renderActiveTab. Clicking a tile sends the item to a video player, a document opener or
 * an image viewer, and opens the browser if that throws. Theme and language listeners restyle and
 * relabel the panel until its window stops showing.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.util.AttachmentDownloadHelper;
import com.zentaria.f914.util.AttachmentDownloadReportContext;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.FileAddWatermark;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.MediaPreviewSourceResolver;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.VideoPlayerStage;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.SVGPath;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomAssetPanelController {
    private static final Logger logger = LoggerFactory.getLogger(ChatRoomAssetPanelController.class);
    /**
     * Passed as the second argument of MessageBelieveDAO.findByRoomId on every load.
     */
    private static final int FETCH_LIMIT = 1200;
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final Pattern HTTP_URL_PATTERN = Pattern.compile("(?i)https?://[^\\s\"'<>]+");

    @FXML
    private BorderPane rootPane;
    @FXML
    private Button navigateBackButton;
    @FXML
    private Label titleLabel;
    @FXML
    private Button mediaTabButton;
    @FXML
    private Button fileTabButton;
    @FXML
    private ScrollPane contentScrollPane;
    @FXML
    private TilePane assetGrid;
    @FXML
    private VBox emptyStateBox;
    @FXML
    private ImageView emptyStateImage;
    @FXML
    private Label emptyTitleLabel;
    @FXML
    private Label emptySubtitleLabel;

    /**
     * Room of the most recent loadData call; loaded results are applied only while they still
     * match it.
     */
    private String roomId;
    private Runnable onBack;
    /**
     * Kept in a field so the same listener instance can be removed again when the window hides.
     */
    private ThemeEventBus.ThemeListener themeListener;
    /**
     * Final method reference, so the instance passed to addListener is the one later passed to
     * removeListener.
     */
    private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;
    /**
     * Set by applyTheme and passed to the image viewer when an image tile is opened.
     */
    private boolean darkMode;
    private AssetTab activeTab = AssetTab.MEDIA;

    /**
     * Holds IMAGE, GIF and VIDEO items, while fileItems holds DOC items; both are replaced only
     * inside loadData's runLater block on the FX thread.
     */
    private final List<AssetItem> mediaItems = new ArrayList<>();
    private final List<AssetItem> fileItems = new ArrayList<>();

    @FXML
    public void initialize() {
        // 绑定返回按钮回调，交给外层决定返回目标页面。
        navigateBackButton.setOnAction(e -> {
            if (onBack != null) {
                onBack.run();
            }
        });

        // 绑定“影像/檔案”切换按钮，统一走 switchTab 刷新网格内容。
        mediaTabButton.setOnAction(e -> switchTab(AssetTab.MEDIA));
        fileTabButton.setOnAction(e -> switchTab(AssetTab.FILE));

        // A blank session style counts as "light", so applyTheme always receives a name.
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        if (StringUtils.isBlank(currentTheme)) {
            currentTheme = "light";
        }
        applyTheme(currentTheme);
        themeListener = this::applyTheme;
        ThemeEventBus.addListener(themeListener);
        // Broadcasts the current theme only after this panel's listener has been registered on the
        // bus.
        ThemeEventBus.fireThemeChanged(currentTheme);

        LanguageSettingsEventBus.addListener(languageListener);
        updateLocaleAndFont();
        // Each opening builds a new panel in a new overlay window that is not shown again once
        // closed, so both bus listeners are removed when that window is hidden.
        rootPane.sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty).orElse(false)
                .addListener((obs, wasShowing, showing) -> {
                    // This also fires if the pane is detached from its scene while shown, because
                    // the chained value then falls back to false.
                    if (!showing) {
                        ThemeEventBus.removeListener(themeListener);
                        LanguageSettingsEventBus.removeListener(languageListener);
                    }
                });

        // 默认进入影像分页。
        switchTab(AssetTab.MEDIA);
    }

    /**
     * 注册“返回”操作回调。
     */
    public void setOnBack(Runnable onBack) {
        this.onBack = onBack;
    }

    /**
     * 创建聊天室档案面板并绑定数据。
     *
     * @param width  面板宽度
     * @param height 面板高度
     * @param roomId 聊天室ID
     * @param onBack 返回回调
     */
    public static Node createPanel(double width, double height, String roomId, Runnable onBack) {
        // Any IOException from loading the FXML yields a plain Label, so callers always get a
        // Node; in that case no callback is set and no data is loaded.
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    ChatRoomAssetPanelController.class.getResource("/messages/ChatRoomAssetPanel.fxml")
            );
            BorderPane panel = loader.load();
            panel.setPrefWidth(width);
            panel.setPrefHeight(height);
            ChatRoomAssetPanelController controller = loader.getController();
            controller.setOnBack(onBack);
            // initialize has already run during load(), so the grid shows the empty state until
            // the background load posts its result.
            controller.loadData(roomId);
            return panel;
        } catch (IOException e) {
            logger.error("load ChatRoomAssetPanel failed", e);
            return new Label("Load ChatRoomAssetPanel failed");
        }
    }

    /**
     * 在后台线程读取本地 DB 消息，并切回 FX 线程刷新 UI，避免阻塞主线程。
     */
    public void loadData(String roomId) {
        // Set before the thread starts so that the stale-result check in runLater compares against
        // the newest request.
        this.roomId = roomId;
        String requestedRoomId = roomId;
        // Daemon thread, so an unfinished load does not keep the JVM alive on exit.
        Thread t = new Thread(() -> {
            List<MessageBelieveModel> raw;
            try {
                // A SQLException becomes an empty list, so the panel shows its empty state rather
                // than an error.
                raw = MessageBelieveDAO.findByRoomId(requestedRoomId, FETCH_LIMIT);
            } catch (SQLException e) {
                logger.error("load room asset data failed roomId={}", requestedRoomId, e);
                raw = new ArrayList<>();
            }
            List<AssetItem> nextMediaItems = new ArrayList<>();
            List<AssetItem> nextFileItems = new ArrayList<>();
            for (MessageBelieveModel message : raw) {
                // Rows whose roomId differs from the requested one are logged and skipped, never
                // shown.
                if (!Objects.equals(requestedRoomId, message.getRoomId())) {
                    logger.warn("skip unexpected room asset message expectedRoomId={} actualRoomId={} msgId={}",
                            requestedRoomId,
                            message.getRoomId(),
                            message.getMsgId());
                    continue;
                }
                AssetItem asset = buildAssetItem(message);
                if (asset == null) {
                    continue;
                }
                if (asset.kind == AssetKind.DOC) {
                    nextFileItems.add(asset);
                } else {
                    nextMediaItems.add(asset);
                }
            }
            // Sorts newest first. Reversing the whole comparator also flips nullsLast, so undated
            // items come first: dates Jan 1, null and Jan 3 sort as null, Jan 3, Jan 1.
            Comparator<AssetItem> dateDesc = Comparator
                    .comparing((AssetItem item) -> item.source.getDate(),
                            Comparator.nullsLast(Comparator.naturalOrder()))
                    .reversed();
            nextMediaItems.sort(dateDesc);
            nextFileItems.sort(dateDesc);

            // 所有 UI 变更统一投递回 JavaFX 线程。
            Platform.runLater(() -> {
                // If loadData was called for room B while room A was still loading, A's result
                // arrives here with this.roomId equal to B and is dropped.
                if (!Objects.equals(this.roomId, requestedRoomId)) {
                    logger.info("skip stale room asset result requestedRoomId={} currentRoomId={}",
                            requestedRoomId,
                            this.roomId);
                    return;
                }
                mediaItems.clear();
                fileItems.clear();
                mediaItems.addAll(nextMediaItems);
                fileItems.addAll(nextFileItems);
                // Redraws whichever tab is active, so a tab switch made during the load is kept.
                renderActiveTab();
            });
        }, "chat-room-assets-load");
        t.setDaemon(true);
        t.start();
    }

    /**
     * 切换影像/檔案分页并刷新按钮激活态。
     */
    private void switchTab(AssetTab tab) {
        activeTab = tab;
        // Both buttons lose "active" first so that exactly one carries it after the branch below.
        mediaTabButton.getStyleClass().remove("active");
        fileTabButton.getStyleClass().remove("active");
        if (tab == AssetTab.MEDIA) {
            mediaTabButton.getStyleClass().add("active");
        } else {
            fileTabButton.getStyleClass().add("active");
        }
        renderActiveTab();
    }

    /**
     * 根据当前分页渲染内容，空数据时显示业务空状态。
     */
    private void renderActiveTab() {
        // Guards calls made before FXML injection has set the grid.
        if (assetGrid == null) {
            return;
        }
        // Cells are rebuilt from scratch on every call, so switching tabs or languages recreates
        // every tile and reloads every preview.
        assetGrid.getChildren().clear();
        List<AssetItem> data = activeTab == AssetTab.MEDIA ? mediaItems : fileItems;
        if (data.isEmpty()) {
            contentScrollPane.setVisible(false);
            emptyStateBox.setVisible(true);
            if (activeTab == AssetTab.MEDIA) {
                // Both tabs use the same title key; only the subtitle tells the media tab's empty
                // state from the file tab's.
                emptyTitleLabel.setText(localized("no.record", "無"));
                emptySubtitleLabel.setText(localized("message.chatroom.report.imageFiles", "圖片檔案"));
            } else {
                emptyTitleLabel.setText(localized("no.record", "無"));
                emptySubtitleLabel.setText(localized("filetype", "檔案"));
            }
            return;
        }
        emptyStateBox.setVisible(false);
        contentScrollPane.setVisible(true);
        // One cell per item, in the list's date order.
        for (AssetItem item : data) {
            assetGrid.getChildren().add(createAssetCell(item));
        }
    }

    /**
     * 构建单个资产卡片，点击后按资源类型打开详情。
     */
    private Node createAssetCell(AssetItem item) {
        if (item.kind == AssetKind.DOC) {
            return createFileCell(item);
        }
        return createMediaCell(item);
    }

    /**
     * 构建图片/动图/视频卡片；视频额外叠加播放标识。
     */
    private Node createMediaCell(AssetItem item) {
        // Every media tile is a fixed 110-pixel square, with the date label below.
        VBox cell = new VBox(6.0);
        cell.getStyleClass().add("asset-cell");
        cell.setPrefWidth(110);
        cell.setAlignment(Pos.TOP_LEFT);

        StackPane thumbPane = new StackPane();
        thumbPane.getStyleClass().add("asset-thumb");
        thumbPane.setPrefSize(110, 110);
        thumbPane.setMinSize(110, 110);
        thumbPane.setMaxSize(110, 110);
        thumbPane.setPadding(new Insets(0));

        ImageView imageView = new ImageView();
        imageView.setFitWidth(110);
        imageView.setFitHeight(110);
        // With the ratio not preserved, the thumbnail is stretched to fill the 110 by 110 square.
        imageView.setPreserveRatio(false);
        imageView.setSmooth(true);
        // Rounds the thumbnail corners with a 12-pixel arc.
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle(110, 110);
        clip.setArcWidth(12);
        clip.setArcHeight(12);
        imageView.setClip(clip);

        Image preview = item.previewImage;
        // Only video items carry a decoded preview, so images and GIFs always go through
        // resolvePreviewUrl; a video falls back to it when its embedded cover is missing or
        // broken.
        if (preview == null || preview.isError()) {
            String previewUrl = MediaMessageBubbleSupport.resolvePreviewUrl(resolveMediaType(item), item.url, 110, 110);
            if (StringUtils.isNotBlank(previewUrl)) {
                try {
                    // Arguments are width 110, height 110, no ratio kept, smoothing on and
                    // background loading on. Loading in the background means the check below sees
                    // only failures already known when the Image is constructed.
                    preview = new Image(previewUrl, 110, 110, false, true, true);
                } catch (Exception ex) {
                    logger.debug("load media preview failed url={}", previewUrl, ex);
                }
            }
        }
        if (preview != null && !preview.isError()) {
            imageView.setImage(preview);
            thumbPane.getChildren().add(imageView);
        } else {
            Region placeholder = new Region();
            placeholder.getStyleClass().add("asset-thumb-placeholder");
            placeholder.setPrefSize(110, 110);
            // The fallback icon depends on kind: videos get the mp4 format icon, while images and
            // GIFs get the generic image icon.
            ImageView icon = new ImageView(new Image(getClass().getResourceAsStream(
                    item.kind == AssetKind.VIDEO ? "/images/file/format_mp4.png" : "/images/file/Img.png")));
            icon.setFitWidth(28);
            icon.setFitHeight(28);
            thumbPane.getChildren().addAll(placeholder, icon);
        }

        // Adds a play badge over video tiles: a translucent black circle of radius 14 with a white
        // right-pointing triangle centred on it.
        if (item.kind == AssetKind.VIDEO) {
            StackPane playBadge = new StackPane();
            playBadge.getStyleClass().add("video-play-badge");
            Circle circle = new Circle(14, Color.rgb(0, 0, 0, 0.45));
            Polygon triangle = new Polygon(0.0, -6.0, 0.0, 6.0, 9.0, 0.0);
            triangle.setFill(Color.WHITE);
            playBadge.getChildren().addAll(circle, triangle);
            thumbPane.getChildren().add(playBadge);
        }

        Label dateLabel = new Label(formatDate(item.source));
        dateLabel.getStyleClass().add("asset-date");
        dateLabel.setMaxWidth(110);
        dateLabel.setWrapText(false);
        cell.getChildren().addAll(thumbPane, dateLabel);
        // Passes whatever image the view holds when clicked, which is null when the placeholder
        // was used.
        cell.setOnMouseClicked(e -> openAsset(item, imageView.getImage()));
        return cell;
    }

    private MediaPreviewSourceResolver.MediaType resolveMediaType(AssetItem item) {
        // DOC falls to IMAGE here, but only non-DOC items reach this method because
        // createAssetCell routes documents to createFileCell.
        switch (item.kind) {
            case GIF:
                return MediaPreviewSourceResolver.MediaType.GIF;
            case VIDEO:
                return MediaPreviewSourceResolver.MediaType.VIDEO;
            default:
                return MediaPreviewSourceResolver.MediaType.IMAGE;
        }
    }

    /**
     * 构建档案卡片，展示安全锁（若启用）和文件图标。
     */
    private Node createFileCell(AssetItem item) {
        // File tiles use a 110 by 80 icon box, with a wrapped name and a date below it.
        VBox cell = new VBox(6.0);
        cell.getStyleClass().add("asset-cell");
        cell.setPrefWidth(110);
        cell.setAlignment(Pos.TOP_LEFT);

        StackPane iconBox = new StackPane();
        iconBox.getStyleClass().add("asset-file-box");
        iconBox.setPrefSize(110, 80);
        iconBox.setMinSize(110, 80);
        iconBox.setMaxSize(110, 80);
        // The icon is chosen from the resolved file name's suffix by resolveFileIconPath.
        ImageView iconView = new ImageView(new Image(getClass().getResourceAsStream(resolveFileIconPath(item))));
        iconView.setFitWidth(40);
        iconView.setFitHeight(40);
        iconView.setPreserveRatio(true);
        iconBox.getChildren().add(iconView);
        // The lock badge sits in the bottom-right corner with a 6-pixel margin and appears only
        // when buildAssetItem flagged the document for a watermark.
        if (item.watermarkEnabled) {
            StackPane secureBadge = new StackPane();
            secureBadge.getStyleClass().add("asset-file-secure-badge");
            secureBadge.setPrefSize(14, 14);
            secureBadge.setMinSize(14, 14);
            secureBadge.setMaxSize(14, 14);
            SVGPath lockIcon = new SVGPath();
            lockIcon.setContent("M6 9V8C6 4.686 8.686 2 12 2C15.314 2 18 4.686 18 8V9H20V22H4V9H6ZM8 9H16V8C16 5.791 14.209 4 12 4C9.791 4 8 5.791 8 8V9ZM10 14C10 15.105 10.895 16 12 16C13.105 16 14 15.105 14 14C14 12.895 13.105 12 12 12C10.895 12 10 12.895 10 14Z");
            lockIcon.getStyleClass().add("asset-file-secure-lock");
            secureBadge.getChildren().add(lockIcon);
            StackPane.setAlignment(secureBadge, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(secureBadge, new Insets(0, 6, 6, 0));
            iconBox.getChildren().add(secureBadge);
        }

        Label nameLabel = new Label(resolveFileTitle(item));
        nameLabel.getStyleClass().add("asset-file-name");
        nameLabel.setMaxWidth(110);
        nameLabel.setWrapText(true);

        Label dateLabel = new Label(formatDate(item.source));
        dateLabel.getStyleClass().add("asset-date");
        dateLabel.setMaxWidth(110);

        cell.getChildren().addAll(iconBox, nameLabel, dateLabel);
        // Documents are opened by URL, so no image is passed.
        cell.setOnMouseClicked(e -> openAsset(item, null));
        return cell;
    }

    /**
     * 根据资产类型打开目标内容：视频播放、文档打开或图片查看；失败时回退浏览器打开。
     */
    private void openAsset(AssetItem item, Image currentImage) {
        // Items without a URL do nothing when clicked.
        if (item == null || StringUtils.isBlank(item.url)) {
            return;
        }
        try {
            if (item.kind == AssetKind.VIDEO) {
                VideoPlayerStage.open(item.url);
            } else if (item.kind == AssetKind.DOC) {
                // The owner window is null when the pane is not in a scene; the document title
                // comes from resolveFileTitle and the watermark text from
                // resolveDocumentPreviewWatermarkText.
                AttachmentDownloadHelper.openFromMediaServer(
                        item.url,
                        resolveFileTitle(item),
                        buildAttachmentDownloadReportContext(),
                        rootPane == null || rootPane.getScene() == null ? null : rootPane.getScene().getWindow(),
                        resolveDocumentPreviewWatermarkText(),
                        false
                );
            } else {
                // Images and GIFs both open in the watermark image viewer, using the current
                // dark-mode flag.
                FileAddWatermark.clickImage(item.url, darkMode, resolveFileTitle(item), buildAttachmentDownloadReportContext());
            }
        } catch (Exception ex) {
            // Any exception thrown by the three openers is logged and the raw URL is handed to the
            // browser instead.
            logger.warn("open asset failed url={} kind={}", item.url, item.kind, ex);
            BrowserUtils.openLink(item.url);
        }
    }

    /**
     * 将单条消息解析为资产项：优先按结构化 msgContent，其次兼容旧消息 URL 推断。
     */
    private AssetItem buildAssetItem(MessageBelieveModel message) {
        // Returns null for anything that should not become a tile; loadData skips those results.
        if (message == null) {
            return null;
        }
        // 结构化消息优先——按 msgType 解析，覆盖 image/gif/video/doc/sdoc。
        Content parsedContent = ChatBelieve.getMsgContent(message.getBody());
        String storedMsgType = StringUtils.defaultString(message.getMsgType()).trim().toLowerCase(Locale.ENGLISH);
        String rawType = resolveRawType(message);
        switch (rawType) {
            case "image":
                // Images and GIFs get no stored preview and an empty title, so their tiles always
                // fetch a preview by URL.
                return new AssetItem(AssetKind.IMAGE, message, resolveMediaUrl(message.getBody()), "", null, false);
            case "gif":
                return new AssetItem(AssetKind.GIF, message, resolveMediaUrl(message.getBody()), "", null, false);
            case "video":
                // The video cover is decoded here, on the loader thread, rather than when the tile
                // is built.
                return new AssetItem(AssetKind.VIDEO, message, resolveMediaUrl(message.getBody()), "", resolveVideoPreview(message.getBody()), false);
            case "doc":
            case "sdoc": {
                MsgDocContent docContent = ChatImgAtt.getMsgDocContentFromBody(message.getBody());
                // A parsed document supplies its uuid as the URL; otherwise the URL is pulled from
                // the body, and a blank result drops the message.
                String url = docContent == null ? resolveMediaUrl(message.getBody()) : docContent.getUuid();
                if (StringUtils.isBlank(url)) {
                    return null;
                }
                String title = docContent == null ? message.getFileTitle() : docContent.getTitle();
                // Any one of three signals sets the watermark flag: type "sdoc", a parsed
                // watermark value of 1, or a "<watermark>1</watermark>" tag found in the body
                // regardless of case.
                boolean watermarkEnabled = "sdoc".equals(rawType)
                        || (docContent != null && docContent.getWatermark() == 1)
                        || StringUtils.containsIgnoreCase(message.getBody(), "<watermark>1</watermark>");
                return new AssetItem(AssetKind.DOC, message, url, title, null, watermarkEnabled);
            }
            default:
                // storedMsgType is never one of the five asset types here, since resolveRawType
                // would have returned it. In practice only a blank type, chat, groupchat, normal
                // or text with no parseable content reaches the legacy guess.
                if (parsedContent == null && shouldUseLegacyUrlFallback(storedMsgType)) {
                    return buildAssetItemByLegacyUrl(message);
                }
                return null;
        }
    }

    private boolean shouldUseLegacyUrlFallback(String storedMsgType) {
        // Messages with no stored type may still hold a bare media link, so they are allowed
        // through.
        if (StringUtils.isBlank(storedMsgType)) {
            return true;
        }
        return "chat".equals(storedMsgType)
                || "groupchat".equals(storedMsgType)
                || "normal".equals(storedMsgType)
                || "text".equals(storedMsgType)
                || "image".equals(storedMsgType)
                || "gif".equals(storedMsgType)
                || "video".equals(storedMsgType)
                || "doc".equals(storedMsgType)
                || "sdoc".equals(storedMsgType);
    }

    /**
     * Guesses the kind from the file extension, checking image, then video, then document. "gif"
     * is listed as an image extension, so legacy GIFs become IMAGE items, not GIF items.
     */
    private AssetItem buildAssetItemByLegacyUrl(MessageBelieveModel message) {
        String url = resolveMediaUrl(message.getBody());
        if (StringUtils.isBlank(url)) {
            return null;
        }
        String ext = resolveExtension(url, message.getFileTitle());
        if (isImageExt(ext)) {
            return new AssetItem(AssetKind.IMAGE, message, url, "", null, false);
        }
        if (isVideoExt(ext)) {
            return new AssetItem(AssetKind.VIDEO, message, url, "", null, false);
        }
        if (isDocExt(ext) || StringUtils.isNotBlank(message.getFileTitle())) {
            return new AssetItem(AssetKind.DOC, message, url, message.getFileTitle(), null, false);
        }
        return null;
    }

    /**
     * The stored msgType wins when it is an asset type; otherwise the parsed content's TYPE is
     * tried. For example, msgType "chat" with TYPE " Video " gives "video", and anything else
     * returns msgType, which lands in buildAssetItem's default branch.
     */
    private String resolveRawType(MessageBelieveModel message) {
        String msgType = StringUtils.defaultString(message.getMsgType()).trim().toLowerCase(Locale.ENGLISH);
        if (isSupportedAssetType(msgType)) {
            return msgType;
        }
        Content content = ChatBelieve.getMsgContent(message.getBody());
        if (content == null) {
            return msgType;
        }
        String rawType = StringUtils.defaultString(content.getTYPE()).trim().toLowerCase(Locale.ENGLISH);
        if (isSupportedAssetType(rawType)) {
            return rawType;
        }
        return msgType;
    }

    private boolean isSupportedAssetType(String type) {
        return "image".equals(type)
                || "gif".equals(type)
                || "video".equals(type)
                || "doc".equals(type)
                || "sdoc".equals(type);
    }

    /**
     * 从消息 body 中抽取资源 URL（兼容 msgContent 与历史文本字段）。
     */
    private String resolveMediaUrl(String body) {
        // Asks ChatImgAtt for the stored media URL first and scans the body for a link only when
        // that is blank.
        String url = ChatImgAtt.extractMediaUrlFromStoredBody(body);
        if (StringUtils.isBlank(url)) {
            // 兼容旧消息：做一次 HTTP(S) URL 兜底提取。
            url = extractFirstHttpUrl(body);
        }
        if (StringUtils.isBlank(url)) {
            return "";
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        try {
            // Non-http values such as a bare uuid pass through unchanged. A string URI.create
            // rejects, such as one containing a space, becomes "".
            return URI.create(url).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private String extractFirstHttpUrl(String body) {
        String normalized = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(body)).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        Matcher matcher = HTTP_URL_PATTERN.matcher(normalized);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    private String resolveExtension(String url, String fileTitle) {
        // The file title's extension wins whenever the title contains a dot.
        String title = StringUtils.defaultString(fileTitle).toLowerCase(Locale.ENGLISH).trim();
        if (title.contains(".")) {
            return title.substring(title.lastIndexOf('.') + 1);
        }
        String lower = StringUtils.defaultString(url).toLowerCase(Locale.ENGLISH);
        int qIdx = lower.indexOf('?');
        if (qIdx >= 0) {
            lower = lower.substring(0, qIdx);
        }
        if (lower.contains(".")) {
            return lower.substring(lower.lastIndexOf('.') + 1);
        }
        return "";
    }

    private boolean isImageExt(String ext) {
        return "png".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "gif".equals(ext)
                || "bmp".equals(ext) || "webp".equals(ext);
    }

    private boolean isVideoExt(String ext) {
        return "mp4".equals(ext) || "mov".equals(ext) || "avi".equals(ext) || "webm".equals(ext)
                || "3gp".equals(ext) || "m4v".equals(ext);
    }

    private boolean isDocExt(String ext) {
        // The "e"-suffixed names are accepted as document extensions exactly as written.
        return "txt".equals(ext) || "doc".equals(ext) || "docx".equals(ext) || "doce".equals(ext)
                || "docxe".equals(ext) || "pdf".equals(ext) || "pdfe".equals(ext) || "ppt".equals(ext)
                || "pptx".equals(ext) || "ppte".equals(ext) || "pptxe".equals(ext) || "xls".equals(ext)
                || "xlsx".equals(ext) || "xlse".equals(ext) || "xlsxe".equals(ext) || "zip".equals(ext)
                || "rar".equals(ext);
    }

    /**
     * The returned cover is already scaled to 110 by 110; null or any decoding exception makes the
     * tile fall back to a preview URL.
     */
    private Image resolveVideoPreview(String body) {
        if (StringUtils.isBlank(body)) {
            return null;
        }
        try {
            // 视频封面以 base64 形式内嵌在 body，借用临时 Message 交给 MsgVideoContent 解析。
            Message temp = new Message();
            temp.setBody(body);
            MsgVideoContent videoContent = MsgVideoContent.getVideoMsgContent(temp);
            String binval = videoContent == null ? "" : StringUtils.defaultString(videoContent.getBinval());
            if (StringUtils.isBlank(binval)) {
                return null;
            }
            return ImageFromUrl.base64ToFxImage(binval, 110, 110);
        } catch (Exception ex) {
            logger.debug("decode video preview failed", ex);
            return null;
        }
    }

    private String resolveFileTitle(AssetItem item) {
        if (StringUtils.isNotBlank(item.title)) {
            return item.title;
        }
        String fromUrl = "";
        try {
            String path = URI.create(item.url).getPath();
            if (StringUtils.isNotBlank(path) && path.contains("/")) {
                fromUrl = path.substring(path.lastIndexOf('/') + 1);
            }
        } catch (Exception ignored) {
        }
        if (StringUtils.isNotBlank(fromUrl)) {
            return fromUrl;
        }
        return "Unknown";
    }

    private String resolveFileIconPath(AssetItem item) {
        // Matching is by the resolved name's suffix, so suffixes such as ".pdfe" get the generic
        // file icon.
        String fileName = resolveFileTitle(item).toLowerCase(Locale.ENGLISH);
        if (fileName.endsWith(".pdf")) {
            return "/images/file/format_pdf.png";
        }
        if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
            return "/images/file/format_doc.png";
        }
        if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
            return "/images/file/format_xls.png";
        }
        if (fileName.endsWith(".ppt") || fileName.endsWith(".pptx")) {
            return "/images/file/format_ppt.png";
        }
        if (fileName.endsWith(".zip")) {
            return "/images/file/format_zip.png";
        }
        if (fileName.endsWith(".rar")) {
            return "/images/file/format_rar.png";
        }
        return "/images/file/format_file.png";
    }

    private String formatDate(MessageBelieveModel source) {
        if (source == null || source.getDate() == null) {
            return "";
        }
        // Converted in the system default zone, so the same message can show a different day on
        // machines in other zones.
        LocalDate localDate = source.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return DATE_FORMATTER.format(localDate);
    }

    /**
     * 构建资产下载时的来源上下文（聊天室维度）。
     */
    private AttachmentDownloadReportContext buildAttachmentDownloadReportContext() {
        // Without a room there is no download context, so null is passed to the openers.
        if (StringUtils.isBlank(roomId)) {
            return null;
        }
        return AttachmentDownloadReportContext.forChatRoom(roomId);
    }

    /**
     * 解析文档水印内容：优先系统默认水印文本，为空时回退固定默认值。
     */
    private String resolveDocumentPreviewWatermarkText() {
        // "BELIEVE" is used whenever the default watermark text is blank or null after trimming.
        String watermarkText = StringUtils.trimToEmpty(FileAddWatermark.resolveDefaultWatermarkText());
        if (StringUtils.isNotBlank(watermarkText)) {
            return watermarkText;
        }
        return "BELIEVE";
    }

    private void onLanguageChanged(@SuppressWarnings("unused") String newLanguageCode) {
        // Deferred to the FX thread because updateLocaleAndFont changes nodes, whichever thread
        // the bus uses to call it.
        Platform.runLater(this::updateLocaleAndFont);
    }

    private void updateLocaleAndFont() {
        titleLabel.setText(localized("message.chatroomGroup.searchHistory", "聊天室檔案"));
        mediaTabButton.setText(buildMediaTabTitle());
        fileTabButton.setText(localized("filetype", "檔案"));
        // The grid is redrawn before the font pass so the empty-state labels pick up new text, and
        // the cells that exist now are included in it.
        renderActiveTab();
        applyChatRoomAssetFontStackByLanguage();
    }

    private String buildMediaTabTitle() {
        // Joins the image and video labels with a middle dot, for example "圖片·影像" when both keys
        // are missing.
        return localized("image", "圖片") + "·" + localized("video", "影像");
    }

    private String localized(String key, String fallback) {
        // A null or blank translation falls back to the given default text.
        return StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get(key), fallback);
    }

    private void applyChatRoomAssetFontStackByLanguage() {
        // Any failure is logged; nodes processed before the exception keep their new font.
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            forceFontOnNode(rootPane, fontStack);
            forceFontOnNode(titleLabel, fontStack);
            forceFontOnNode(mediaTabButton, fontStack);
            forceFontOnNode(fileTabButton, fontStack);
            forceFontOnNode(contentScrollPane, fontStack);
            forceFontOnNode(assetGrid, fontStack);
            forceFontOnNode(emptyStateBox, fontStack);
            forceFontOnNode(emptyTitleLabel, fontStack);
            forceFontOnNode(emptySubtitleLabel, fontStack);
        } catch (Exception ex) {
            logger.warn("[ChatRoomAssetPanel] apply language font stack failed", ex);
        }
    }

    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }
        // The font stack is merged into the node's existing inline style and also applied to the
        // text nodes beneath it.
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        // A null session language becomes "", which is what FontManager then receives.
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }

    private void applyTheme(String newTheme) {
        // The flag is set before the null check, so it stays current even when no pane is present
        // to restyle.
        darkMode = "dark".equalsIgnoreCase(newTheme);
        if (rootPane == null) {
            return;
        }
        // Clearing first keeps exactly one of the light and dark sheets attached.
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(
                getClass().getResource("/messages/" + (darkMode
                        ? "ChatRoomAssetPanel-dark.css"
                        : "ChatRoomAssetPanel.css")).toExternalForm()
        );
    }

    private enum AssetTab {
        MEDIA,
        FILE
    }

    /**
     * IMAGE, GIF and VIDEO go to the media tab; DOC goes to the file tab.
     */
    private enum AssetKind {
        IMAGE,
        GIF,
        VIDEO,
        DOC
    }

    /**
     * Immutable item with a null-safe, trimmed URL and title, so later isBlank checks see ""
     * rather than null.
     */
    private static final class AssetItem {
        private final AssetKind kind;
        private final MessageBelieveModel source;
        private final String url;
        private final String title;
        private final Image previewImage;
        private final boolean watermarkEnabled;

        private AssetItem(AssetKind kind, MessageBelieveModel source, String url, String title, Image previewImage,
                          boolean watermarkEnabled) {
            this.kind = kind;
            this.source = source;
            this.url = StringUtils.defaultString(url).trim();
            this.title = StringUtils.defaultString(title).trim();
            this.previewImage = previewImage;
            this.watermarkEnabled = watermarkEnabled;
        }
    }
}
