package com.zentaria.f914.messages;
import com.zentaria.f914.dao.FavoriteDAO;
import com.zentaria.f914.dao.FavoriteUtils;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgImgContent;
import com.zentaria.f914.models.MsgVcardContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.XMLUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.List;
import java.util.UUID;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler{
    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
    private static final DateTimeFormatter FAVORITE_API_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS");
    private String roomId; // 当前房间ID


    private Stage currentProgressStage = null;
    private Label currentStatusLabel = null;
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

}
