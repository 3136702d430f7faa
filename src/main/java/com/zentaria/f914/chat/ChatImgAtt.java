/*
 * Turns local files into chat attachments and reads attachment bodies back. Sending: a background
 * worker takes each file through buildOutgoingBubble, which checks the suffix, uploads through
 * BelieveAPI and calls sendImg, sendVideo or sendDoc. Each send method builds the XML body, relays
 * it to the public channel service for "public_" rooms, checks the connection, sends the stanza,
 * records its id and then calls saveSendedInfor to write the room DB and the channel list.
 * prepareUploadFilesAsync uploads and builds previews without sending and can be cancelled through
 * an UploadBatchHandle. Parsing: bodies are HTML-unescaped, the first non-blank of UUID, URL,
 * FILEURL and SRC is taken, CDATA is unwrapped and a relative value gets the media host prefix.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.ChatRoomController;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgImgContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.models.UploadFileInfor;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChannelConversationRoutingPolicy;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.TimestampConverter;
import com.zentaria.f914.util.UnicodeUtils;
import com.zentaria.f914.util.VideoPlayerStage;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers only; the class holds no mutable state, so calls from the upload worker and the
 * FX thread share nothing but the logger and the constants.
 */
public class ChatImgAtt {

    // Maximum size of image/video previews shown in a chat bubble.
    private static final double CHAT_PREVIEW_MAX_WIDTH = 400;
    /**
     * Bounding box for previews; the Image constructors here pass preserveRatio true, so a
     * 1920x1080 file fits to 400x225 (scale 1920/400 = 4.8 beats 1080/300 = 3.6).
     */
    private static final double CHAT_PREVIEW_MAX_HEIGHT = 300;
    private static final double COMPOSITE_GIF_PREVIEW_SIZE = 156;
    private static final int COMPOSITE_GIF_BINVAL_SIZE = 312;
    /**
     * Whole-string match, case-insensitive: an http or https URL with no whitespace whose path
     * ends in png, jpg, jpeg, gif or bmp, with an optional query. "...a.JPG?w=1" matches;
     * "...a.jpg#frag" does not, because only a "?" may follow the extension.
     */
    private static final String IMAGE_URL_REGEX = "(?i)^https?://[^\\s]+\\.(png|jpg|jpeg|gif|bmp)(\\?.*)?$";

    /**
     * Attachment type tags stored in PreparedUploadItem, MessageBubble and the room DB; "gif" is
     * written as a literal where it is needed.
     */
    public final static String ATTACHMENT_TYPE_IMAGE = "image"; 
    public final static String ATTACHMENT_TYPE_VIDEO = "video"; 
    public final static String ATTACHMENT_TYPE_DOC = "doc"; 

    public static final Logger logger = LoggerFactory.getLogger(ChatImgAtt.class);

    /**
     * Returns the absolute media URL of a received image message, or "" when the body is empty or
     * carries no media tag.
     */
    public static String getValFromRevImagMsg(Message message) {
        
        // Full HTML unescape, so an escaped body such as "&lt;UUID&gt;x&lt;/UUID&gt;" becomes real
        // tags before the regexes run.
        String strBody= normalizeMessageBody(message);
        if (org.apache.commons.lang3.StringUtils.isEmpty(strBody)) {
            return "";
        }
        
        // extract UUID/URL/SRC content
        String strUuidVal = extractFirstNonBlankValue(
                strBody,
                 "<UUID>([\\s\\S]*?)</UUID>", 
                 "<URL>([\\s\\S]*?)</URL>",
                 "<FILEURL>([\\s\\S]*?)</FILEURL>",
                 "<SRC>([\\s\\S]*?)</SRC>");
        // A value wrapped as CDATA is unwrapped and unescaped a second time before the emptiness
        // check.
        strUuidVal = unwrapCdata(strUuidVal).trim();
        
        if (org.apache.commons.lang3.StringUtils.isEmpty(strUuidVal)) {
            logger.warn("[BelieveTrace][ChatImgAtt][image] empty media url stanzaId={} bodyLength={}",
                    message == null ? null : message.getStanzaId(),
                    strBody.length());
            return "";
        }

        // Absolute URLs pass through unchanged; any other value is treated as a path on the media
        // host, so "abc.png" becomes the host prefix followed by "abc.png".
        if (strUuidVal.startsWith("http://") || strUuidVal.startsWith("https://")) {
            return strUuidVal;
        }

        strUuidVal = "https://media.example/" + strUuidVal;

        return strUuidVal;
    }

    /**
     * Returns the BINVAL text (a base64 preview), unwrapped from CDATA and trimmed, or "" when the
     * message, its body or the tag is missing.
     */
    public static String getBinvalFromRevImagMsg(Message message) {
        String strBody = normalizeMessageBody(message);
        if (org.apache.commons.lang3.StringUtils.isEmpty(strBody)) {
            return "";
        }
        return unwrapCdata(getValueFromXml(strBody, "<BINVAL>([\\s\\S]*?)</BINVAL>")).trim();
    }

    /**
     * Recognises both stored forms of an image row: an XML body tagged as image or gif, or a bare
     * image URL such as the one sendImg persists. The TYPE check uses String.contains and is
     * case-sensitive, unlike getValueFromXml.
     */
    public static boolean isStoredImageLikeBody(String rawBody) {
        String normalized = org.apache.commons.lang3.StringUtils.defaultString(StringEscapeUtils.unescapeHtml4(rawBody)).trim();
        if (normalized.isEmpty()) {
            return false;
        }
        if (normalized.contains("<TYPE>image</TYPE>") || normalized.contains("<TYPE>gif</TYPE>")) {
            return true;
        }
        return normalized.matches(IMAGE_URL_REGEX);
    }

    /**
     * Same lookup as getValFromRevImagMsg, but for stored bodies. A bare image URL returns as is,
     * while a bare URL to any other file (".mp4", say) matches neither the regex nor a tag and
     * yields "".
     */
    public static String extractMediaUrlFromStoredBody(String rawBody) {
        String normalized = org.apache.commons.lang3.StringUtils.defaultString(StringEscapeUtils.unescapeHtml4(rawBody)).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        if (normalized.matches(IMAGE_URL_REGEX)) {
            return normalized;
        }
        String mediaUrl = extractFirstNonBlankValue(
                normalized,
                "<UUID>([\\s\\S]*?)</UUID>",
                "<URL>([\\s\\S]*?)</URL>",
                "<FILEURL>([\\s\\S]*?)</FILEURL>",
                "<SRC>([\\s\\S]*?)</SRC>");
        mediaUrl = unwrapCdata(mediaUrl).trim();
        if (org.apache.commons.lang3.StringUtils.isBlank(mediaUrl)) {
            return "";
        }
        if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
            return mediaUrl;
        }
        return "https://media.example/" + mediaUrl;
    }

    /**
     * Decodes the BINVAL preview into a bounded FX image. Returns null when the preview is absent,
     * and logs and returns null when decoding throws.
     */
    public static Image getPreviewImageFromRevImagMsg(Message message) {
        String binval = getBinvalFromRevImagMsg(message);
        if (org.apache.commons.lang3.StringUtils.isBlank(binval)) {
            return null;
        }
        try {
            return ImageFromUrl.base64ToFxImage(binval, CHAT_PREVIEW_MAX_WIDTH, CHAT_PREVIEW_MAX_HEIGHT);
        } catch (Exception ex) {
            logger.warn("Failed to decode image preview from BINVAL stanzaId={}",
                    message == null ? null : message.getStanzaId(), ex);
            return null;
        }
    }

    /**
     * Reads a contact-card message into VcardMsgContent; returns null for a null message or empty
     * body. Only &lt; and &gt; are unescaped here, not the full HTML set that normalizeMessageBody
     * handles.
     */
    public static VcardMsgContent getVcardMsgContent(Message message) {
        
        if (message == null || org.apache.commons.lang3.StringUtils.isEmpty(message.getBody())) {
            return null;
        }

        // Replace HTML entities with corresponding characters
        String strBody = message.getBody()
                                .replaceAll("&lt;", "<")
                                .replaceAll("&gt;", ">");

        // Extract values
        String jid = getValueFromXml(strBody, "<JID>(.*?)</JID>").trim();
        // The (.*?) groups still span line breaks, because getValueFromXml compiles with DOTALL.
        String nickname = getValueFromXml(strBody, "<NICKNAME>(.*?)</NICKNAME>").trim();

        // A CDATA nickname is unwrapped and then passed to UnicodeUtils.decodeIfUnicode; a plain
        // nickname is used as found.
        if (nickname.contains("<![CDATA[")) {
            nickname = getValueFromXml(nickname, "<!\\[CDATA\\[(.*?)\\]\\]>").trim();
            nickname = UnicodeUtils.decodeIfUnicode(nickname, 1);
        }

        String headUrl = getValueFromXml(strBody, "<HEADURL>(.*?)</HEADURL>").trim();
        // Any head URL that begins with "http" is kept; every other non-empty value gets the media
        // host prefix, and an empty one stays empty.
        if (!headUrl.isEmpty() && !headUrl.startsWith("http")) {
            headUrl = "https://media.example/" + headUrl;
        }

        // Build VcardMsgContent object
        VcardMsgContent content = new VcardMsgContent();
        content.setJid(jid);
        content.setNickname(nickname);
        content.setHeadUrl(headUrl);

        // Logs every parsed field together with the body length.
        logger.info("FORWARD_VCARD parse stanzaId={} from={} to={} jid={} nickname={} headUrl={} bodyLength={}",
                message.getStanzaId(),
                message.getFrom(),
                message.getTo(),
                jid,
                nickname,
                headUrl,
                org.apache.commons.lang3.StringUtils.length(message.getBody()));

        return content;
    }

    /**
     * A null message becomes a null body, which getMsgDocContentFromBody answers with null.
     */
    public static MsgDocContent getMsgDocContent(Message message) {
        String body = message == null ? null : message.getBody();
        return getMsgDocContentFromBody(body);
    }

    /**
     * Parses a document body. It returns null for an empty body or a missing FILESIZE, so callers
     * can use null to mean "not a document".
     */
    public static MsgDocContent getMsgDocContentFromBody(String body) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(body)) {
            return null;
        }

        // Replace HTML escape characters with corresponding actual characters
        String strBody = body.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        if (org.apache.commons.lang3.StringUtils.isEmpty(strBody)) {
            return null;
        }

        // Extract values
        String strTitle = getValueFromXml(strBody, "<TITLE>(.*?)</TITLE>").trim();
        if (strTitle.contains("<![CDATA[")) {
            strTitle = getValueFromXml(strTitle, "<!\\[CDATA\\[(.*?)\\]\\]>").trim();
            strTitle = UnicodeUtils.decodeIfUnicode(strTitle, 1);
        }

        // A missing TYPE becomes "doc"; any other value is lower-cased, so "SDOC" becomes "sdoc"
        // and the watermark rule below still sees it.
        String strType = getValueFromXml(strBody, "<TYPE>(.*?)</TYPE>").trim();
        if (org.apache.commons.lang3.StringUtils.isBlank(strType)) {
            strType = ATTACHMENT_TYPE_DOC;
        } else {
            strType = strType.toLowerCase();
        }

        // FILESIZE is mandatory here, unlike every other tag; a blank or missing size rejects the
        // whole body.
        String strSIZE = getValueFromXml(strBody, "<FILESIZE>(.*?)</FILESIZE>").trim();
        if (org.apache.commons.lang3.StringUtils.isBlank(strSIZE)) {
            return null; // If FILESIZE is missing, return null
        }

        String strWatermark = getValueFromXml(strBody, "<watermark>(.*?)</watermark>").trim();

        // Extract file UUID, prefixing the media host when it is relative
        String strUuidVal = extractFirstNonBlankValue(
                strBody,
                "<UUID>([\\s\\S]*?)</UUID>",
                "<URL>([\\s\\S]*?)</URL>",
                "<FILEURL>([\\s\\S]*?)</FILEURL>",
                "<SRC>([\\s\\S]*?)</SRC>");
        strUuidVal = unwrapCdata(strUuidVal).trim();
        // The media host prefix is added only to a non-blank value that does not already begin
        // with "http"; blank values stay blank.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(strUuidVal) && !strUuidVal.startsWith("http")) {
            strUuidVal = "https://media.example/" + strUuidVal;
        }

        // Construct document content object
        MsgDocContent msgDocContent = new MsgDocContent();
        // FILESIZE is raw bytes: "2048" is displayed as "2.00 KB", while a non-numeric value such
        // as "abc" throws NumberFormatException and is shown as "Unknown".
        try {
            msgDocContent.setFileSize(formatFileSize(Long.valueOf(strSIZE)));
        } catch (Exception e) {
            msgDocContent.setFileSize("Unknown"); // Fallback when FILESIZE is invalid
        }

        msgDocContent.setTitle(strTitle);
        msgDocContent.setUuid(strUuidVal);
        msgDocContent.setType(strType);
        // Watermark is 1 when the type is "sdoc" or the watermark tag is exactly "1", and 0
        // otherwise. sendDoc writes the same pair when watermarking is on.
        msgDocContent.setWatermark(("sdoc".equalsIgnoreCase(strType) || "1".equals(strWatermark)) ? 1 : 0);

        return msgDocContent;
    }

    /**
     * Picks the largest binary unit below the size: 1023 gives "1023 B", 1536 gives "1.50 KB",
     * 5242880 gives "5.00 MB". String.format uses the default locale, so the decimal separator can
     * differ between systems.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0); // KB
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", size / (1024.0 * 1024.0)); // MB
        } else {
            return String.format("%.2f GB", size / (1024.0 * 1024.0 * 1024.0)); // GB
        }
    }

    /**
     * The key is a full regex whose group 1 is returned from the first match; it is recompiled on
     * each call with DOTALL and CASE_INSENSITIVE, so "<uuid>" also satisfies "<UUID>". No match
     * returns "".
     */
    public static String getValueFromXml(String xml, String key) {
        Pattern pattern = Pattern.compile(key, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(xml);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * Null message or empty body gives "", so callers can test with isEmpty instead of null.
     */
    private static String normalizeMessageBody(Message message) {
        if (message == null || org.apache.commons.lang3.StringUtils.isEmpty(message.getBody())) {
            return "";
        }
        return StringEscapeUtils.unescapeHtml4(message.getBody());
    }

    /**
     * Returns the first value that is not blank, untrimmed. A tag holding only whitespace counts
     * as absent, so the next pattern is tried.
     */
    private static String extractFirstNonBlankValue(String xml, String... patterns) {
        if (xml == null || patterns == null) {
            return "";
        }
        for (String pattern : patterns) {
            String value = getValueFromXml(xml, pattern);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Prefers the text inside a non-blank CDATA section, then HTML-unescapes and trims. For
     * example "<![CDATA[a&amp;b]]>" yields "a&b", while an empty CDATA section keeps the raw text,
     * markers included.
     */
    private static String unwrapCdata(String value) {
        String normalized = org.apache.commons.lang3.StringUtils.defaultString(value);
        if (normalized.contains("<![CDATA[")) {
            String cdata = getValueFromXml(normalized, "<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(cdata)) {
                normalized = cdata;
            }
        }
        return StringEscapeUtils.unescapeHtml4(normalized).trim();
    }
    
    /**
     * Unmarshals the upload server's XML reply with JAXB, then attaches the local path and suffix
     * that later steps read. A new JAXBContext is built per call, and any parse failure is logged
     * and returns null.
     */
    public static UploadFileInfor getUploadFileInfor(String xmlResult, String Locpath, String suffix) {
        try {
            JAXBContext context = JAXBContext.newInstance(UploadFileInfor.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();

            UploadFileInfor filenames = (UploadFileInfor) unmarshaller.unmarshal(new StringReader(xmlResult));
            filenames.setLocPath(Locpath);
            filenames.setSuffix(suffix);
            
            return filenames;
        } catch (Exception ex) {
             logger.error("[BelieveTrace][ChatImgAtt][parseUploadResult] xmlResult parse failed", ex);
            return null;
        }
    }

    // lower-cased extension after the last dot, or empty when there is none
    public static String getFileSuffix(String fileName) {
        
        // dotIndex > 0 skips names whose only dot is the first character, so ".profile" gives ""
        // and "a.tar.gz" gives "gz".
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0) {
            return fileName.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }
    
    /**
     * The whitelist is pipe-delimited and the suffix is looked up wrapped in pipes, so only whole
     * entries match: "ppt" passes but "pp" does not, and "" becomes "||" and is rejected. The
     * check is case-sensitive, which is why callers pass the lower-cased suffix from
     * getFileSuffix.
     */
    public static boolean allowDocument(String fileSuffix) {

        String allowDoc = "|png|jpg|jpeg|gif|bmp|mp4|mov|avi|webm|3gp|m4v|docx|pdf|ppt|pptx|xlsx|xls|doc|txt|";
        if(allowDoc.contains("|" + fileSuffix + "|")) {
            return true;
        }        
        return false;
    }

    /**
     * Null becomes "" and the suffix is trimmed and lower-cased, so " MP4" counts as video here.
     */
    public static boolean isVideoFileSuffix(String fileSuffix) {
        String normalized = org.apache.commons.lang3.StringUtils.defaultString(fileSuffix).trim().toLowerCase();
        return Set.of("mp4", "mov", "avi", "webm", "3gp", "m4v").contains(normalized);
    }

    /**
     * Blocks the caller until a base64 video thumbnail is ready, or returns "". QuickLook is tried
     * first; otherwise a JavaFX MediaPlayer renders on the FX thread while this thread waits on a
     * latch. It must not run on the FX thread itself, because the runLater task could not start
     * until this wait ended, so it would time out after 4 seconds and return "".
     */
    private static String buildVideoPreviewBase64(String source) {
        String normalizedSource = org.apache.commons.lang3.StringUtils.defaultString(source).trim();
        if (normalizedSource.isEmpty()) {
            return "";
        }

        String quickLookPreview = buildVideoPreviewBase64WithQuickLook(normalizedSource);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(quickLookPreview)) {
            return quickLookPreview;
        }

        // The latch is released by exactly one of three paths: the player error handler, the end
        // of the snapshot delay, or a failure while setting up.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> previewRef = new AtomicReference<>("");

        Platform.runLater(() -> {
            MediaPlayer mediaPlayer = null;
            try {
                String mediaSource = VideoPlayerStage.normalizeMediaSource(normalizedSource);
                Media media = new Media(mediaSource);
                mediaPlayer = new MediaPlayer(media);
                MediaView mediaView = new MediaView(mediaPlayer);
                mediaView.setFitWidth(CHAT_PREVIEW_MAX_WIDTH);
                mediaView.setFitHeight(CHAT_PREVIEW_MAX_HEIGHT);
                mediaView.setPreserveRatio(true);

                // Effectively-final copy so the error, ready and cleanup lambdas can reach the
                // player.
                MediaPlayer finalMediaPlayer = mediaPlayer;
                Runnable cleanup = () -> stopAndDisposeVideoPreviewPlayer(finalMediaPlayer, "preview-extraction");

                // Errors during loading dispose the player and release the waiting thread, leaving
                // previewRef at "".
                mediaPlayer.setOnError(() -> {
                    logger.debug("Video preview extraction failed source={} error={}",
                            mediaSource,
                            finalMediaPlayer.getError());
                    cleanup.run();
                    latch.countDown();
                });

                // When the media is ready, the player is muted, paused and moved to the start, and
                // the view is captured 260 ms later on the FX thread.
                mediaPlayer.setOnReady(() -> {
                    finalMediaPlayer.setMute(true);
                    finalMediaPlayer.pause();
                    finalMediaPlayer.seek(javafx.util.Duration.ZERO);

                    PauseTransition captureDelay = new PauseTransition(javafx.util.Duration.millis(260));
                    captureDelay.setOnFinished(event -> {
                        try {
                            javafx.scene.image.WritableImage snapshot = mediaView.snapshot(null, null);
                            // Snapshots of 1x1 pixels or smaller are discarded, so the preview
                            // stays "" rather than holding an empty image.
                            if (snapshot != null && snapshot.getWidth() > 1 && snapshot.getHeight() > 1) {
                                previewRef.set(encodePreviewImage(snapshot));
                            }
                        } catch (Exception ex) {
                            logger.debug("Video preview snapshot failed source={}", mediaSource, ex);
                        } finally {
                            // finally releases the player and the latch even when the snapshot or
                            // encoding throws, so the waiting thread never hangs on this path.
                            cleanup.run();
                            latch.countDown();
                        }
                    });
                    captureDelay.play();
                });
            } catch (Exception ex) {
                logger.debug("Video preview initialization failed errorType={}", ex.getClass().getSimpleName());
                // If Media or MediaPlayer construction threw, the player may still be null, so it
                // is disposed only when it exists.
                if (mediaPlayer != null) {
                    disposeVideoPreviewPlayer(mediaPlayer, "initialization-failure");
                }
                latch.countDown();
            }
        });

        try {
            // After 4 seconds the method returns what previewRef holds, normally "". FX work that
            // finishes later still disposes its player, but its image is not used.
            if (!latch.await(4, TimeUnit.SECONDS)) {
                logger.debug("Video preview extraction timeout source={}", normalizedSource);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag; UploadBatchHandle.cancelAll interrupts the worker, so a
            // cancel during the wait ends here with "".
            Thread.currentThread().interrupt();
        }
        return previewRef.get();
    }

    /**
     * A failing stop is logged and disposal still runs, so the player is always released.
     */
    private static void stopAndDisposeVideoPreviewPlayer(MediaPlayer mediaPlayer, String context) {
        try {
            mediaPlayer.stop();
        } catch (RuntimeException ex) {
            logger.debug("Video preview player stop failed context={} errorType={}",
                    context, ex.getClass().getSimpleName());
        }
        disposeVideoPreviewPlayer(mediaPlayer, context);
    }

    private static void disposeVideoPreviewPlayer(MediaPlayer mediaPlayer, String context) {
        try {
            mediaPlayer.dispose();
        } catch (RuntimeException ex) {
            logger.debug("Video preview player dispose failed context={} errorType={}",
                    context, ex.getClass().getSimpleName());
        }
    }

    /**
     * On systems whose os.name contains "mac", runs /usr/bin/qlmanage with -t, -s 800 and -o into
     * a fresh temp directory, then returns the first PNG it wrote as base64. On other systems, on
     * timeout, on a non-zero exit or on any exception it returns "", which makes the caller fall
     * back to JavaFX.
     */
    private static String buildVideoPreviewBase64WithQuickLook(String source) {
        if (!System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            return "";
        }

        Path tempDir = null;
        try {
            tempDir = Files.createTempDirectory("believe-video-thumb");
            ProcessBuilder pb = new ProcessBuilder(
                    "/usr/bin/qlmanage",
                    "-t",
                    "-s",
                    "800",
                    "-o",
                    tempDir.toString(),
                    source
            );
            // stderr is merged into stdout.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            // Waits at most 6 seconds, then kills the process and gives up.
            boolean finished = process.waitFor(6, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return "";
            }
            if (process.exitValue() != 0) {
                return "";
            }

            // When several PNGs exist, the one whose name sorts first is used.
            try (Stream<Path> pathStream = Files.list(tempDir)) {
                Path previewFile = pathStream
                        .filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".png"))
                        .min(Comparator.comparing(path -> path.getFileName().toString()))
                        .orElse(null);
                if (previewFile == null) {
                    return "";
                }
                byte[] bytes = Files.readAllBytes(previewFile);
                return Base64.getEncoder().encodeToString(bytes);
            }
        } catch (Exception ex) {
            logger.debug("QuickLook preview extraction failed source={}", source, ex);
            return "";
        } finally {
            // Deletes the temp tree on every exit path; reverse path order lists children before
            // their directory, so the directory is empty by the time it is removed.
            if (tempDir != null) {
                try (Stream<Path> cleanupStream = Files.walk(tempDir)) {
                    cleanupStream.sorted(Comparator.reverseOrder())
                            .forEach(path -> {
                                try {
                                    Files.deleteIfExists(path);
                                } catch (Exception deleteEx) {
                                    logger.debug("QuickLook preview cleanup failed entry={} errorType={}",
                                            path.getFileName(), deleteEx.getClass().getSimpleName());
                                }
                            });
                } catch (Exception ex) {
                    logger.debug("QuickLook preview temporary directory cleanup failed", ex);
                }
            }
        }
    }

    /**
     * Converts an FX snapshot to an AWT image and encodes it as JPEG in base64; null input, a
     * failed conversion or any exception gives "".
     */
    private static String encodePreviewImage(javafx.scene.image.WritableImage snapshot) {
        if (snapshot == null) {
            return "";
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            java.awt.image.BufferedImage bufferedImage = SwingFXUtils.fromFXImage(snapshot, null);
            if (bufferedImage == null) {
                return "";
            }
            ImageIO.write(bufferedImage, "jpg", baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception ex) {
            logger.debug("encodePreviewImage failed", ex);
            return "";
        }
    }

    /**
     * Inverse of the preview encoding: blank gives null, decode failures are logged and give null,
     * and the result is bounded to the chat preview size.
     */
    private static Image decodePreviewImage(String base64) {
        if (org.apache.commons.lang3.StringUtils.isBlank(base64)) {
            return null;
        }
        try {
            return ImageFromUrl.base64ToFxImage(base64, CHAT_PREVIEW_MAX_WIDTH, CHAT_PREVIEW_MAX_HEIGHT);
        } catch (Exception ex) {
            logger.debug("decodePreviewImage failed", ex);
            return null;
        }
    }

    /*  Steps to send a file: 1. Upload the file to the media server
                       2. Notify the Believe XMPP server (to send content to the recipient)
                       3. Save content in DB
    */
    public static void sendUploadFilesAsync(ChatRoomController chatroom,
                                            Stage stage,
                                            List<File> files,
                                            ObservableList<MessageBubble> messages,
                                            BiConsumer<Integer, Integer> onProgress) {
        // A null or empty list returns at once: no thread is started and onProgress is never
        // called.
        if (files == null || files.isEmpty()) {
            return;
        }
        final int total = files.size();
        // One daemon worker uploads the files in order. onProgress runs on this worker, not the FX
        // thread: first (0,total), then once after each file, failures included, so three files
        // report (0,3),(1,3),(2,3),(3,3).
        Thread uploadThread = new Thread(() -> {
            if (onProgress != null) {
                onProgress.accept(0, total);
            }
            int current = 0;
            for (File file : files) {
                try {
                    // A null bubble means the file was rejected, the upload failed or no branch
                    // matched; nothing is appended for it.
                    MessageBubble bubble = buildOutgoingBubble(chatroom, stage, file);
                    if (bubble != null) {
                        // The bubble is appended on the FX thread, after sending has already
                        // happened inside buildOutgoingBubble.
                        Platform.runLater(() -> chatroom.appendOutgoingBubble(bubble));
                    }
                } catch (Exception ex) {
                    logger.error("[BelieveTrace][ChatImgAtt][uploadFailed] file={}",
                            file == null ? null : file.getAbsolutePath(),
                            ex);
                }
                current++;
                if (onProgress != null) {
                    int cur = current;
                    onProgress.accept(cur, total);
                }
            }
        }, "chat-upload-files");
        // As a daemon thread it does not keep the JVM alive, so uploads still running at exit are
        // abandoned.
        uploadThread.setDaemon(true);
        uploadThread.start();
    }

    /**
     * Same as the main overload without progress reporting.
     */
    public static void sendUploadFilesAsync(ChatRoomController chatroom,
                                            Stage stage,
                                            List<File> files,
                                            ObservableList<MessageBubble> messages) {
        sendUploadFilesAsync(chatroom, stage, files, messages, null);
    }

    /**
     * Wraps one file in a list; List.of rejects a null file.
     */
    public static void sendUploadFile(ChatRoomController chatroom, Stage stage, File file, ObservableList<MessageBubble> messages) { 
        sendUploadFilesAsync(chatroom, stage, List.of(file), messages, null);
    }

    /**
     * Uploads each file and builds its preview without sending any stanza. Each result goes to
     * onItemPrepared with its list index, so a caller can send later. The handle is returned at
     * once; an empty or null list returns a handle with no worker.
     */
    public static UploadBatchHandle prepareUploadFilesAsync(Stage stage,
                                                            List<File> files,
                                                            BiConsumer<Integer, Integer> onProgress,
                                                            BiConsumer<Integer, PreparedUploadItem> onItemPrepared) {
        UploadBatchHandle handle = new UploadBatchHandle();
        if (files == null || files.isEmpty()) {
            return handle;
        }
        final int total = files.size();
        Thread uploadThread = new Thread(() -> {
            if (onProgress != null) {
                onProgress.accept(0, total);
            }
            int current = 0;
            for (int index = 0; index < files.size(); index++) {
                File file = files.get(index);
                // A file cancelled before its turn is not uploaded; it is still reported, as a
                // cancelled placeholder (success false, cancelled true), and it still counts
                // toward progress.
                if (handle.isIndexCancelled(index)) {
                    if (onItemPrepared != null) {
                        onItemPrepared.accept(index, new PreparedUploadItem(
                                null,
                                ATTACHMENT_TYPE_DOC,
                                file == null ? "" : file.getName(),
                                "",
                                "",
                                null,
                                false,
                                true
                        ));
                    }
                    current++;
                    if (onProgress != null) {
                        onProgress.accept(current, total);
                    }
                    continue;
                }
                // The cancel state is checked again after preparing, because a cancel can arrive
                // during the upload. The prepared item is then replaced by a cancelled
                // placeholder, and nothing here acts on the finished upload.
                PreparedUploadItem item = prepareSingleUploadItem(stage, file);
                // Without onItemPrepared the prepared items are dropped; only progress is
                // reported.
                if (onItemPrepared != null) {
                    if (handle.isIndexCancelled(index)) {
                        onItemPrepared.accept(index, new PreparedUploadItem(
                                null,
                                ATTACHMENT_TYPE_DOC,
                                file == null ? "" : file.getName(),
                                "",
                                "",
                                null,
                                false,
                                true
                        ));
                    } else {
                        onItemPrepared.accept(index, item);
                    }
                }
                current++;
                if (onProgress != null) {
                    onProgress.accept(current, total);
                }
            }
        }, "chat-prepare-upload-files");
        uploadThread.setDaemon(true);
        // The worker is bound before start, so a cancelAll at any moment after this call can
        // interrupt it.
        handle.bindWorker(uploadThread);
        uploadThread.start();
        return handle;
    }

    /**
     * Never returns null: rejections, upload failures and exceptions all return success false with
     * cancelled false, and a successful item carries the upload info, type, display size and
     * preview.
     */
    private static PreparedUploadItem prepareSingleUploadItem(Stage stage, File file) {
        try {
            if (file == null) {
                return new PreparedUploadItem(null, ATTACHMENT_TYPE_DOC, "", "", "", null, false, false);
            }
            String displayName = file.getName();
            String fileSuffix = getFileSuffix(displayName);
            // Disallowed suffixes show a notification on the FX thread (width and height arguments
            // 330 and 80) and return a failed item without uploading.
            if (!allowDocument(fileSuffix)) {
                Platform.runLater(() -> PromptBox.showNotification(
                        stage,
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.addAttContent") + displayName,
                        true,
                        330,
                        80
                ));
                return new PreparedUploadItem(null, ATTACHMENT_TYPE_DOC, displayName, "", "", null, false, false);
            }

            boolean isVideo = isVideoFileSuffix(fileSuffix);
            // Videos use the upload overload with the extra "video" argument; every other allowed
            // type uses the two-argument form.
            UploadFileInfor uploadFileInfor = isVideo
                    ? BelieveAPI.uploadFile(file.getAbsolutePath(), fileSuffix, "video")
                    : BelieveAPI.uploadFile(file.getAbsolutePath(), fileSuffix);
            if (uploadFileInfor == null) {
                return new PreparedUploadItem(null, ATTACHMENT_TYPE_DOC, displayName, "", "", null, false, false);
            }

            // The size is taken from the local file, because the parsed upload reply is not relied
            // on for it.
            uploadFileInfor.setFileSize(file.length());
            String displaySize = formatFileSize(file.length());
            String normalizedName = displayName == null ? "" : displayName.toLowerCase();
            // Images are detected by the lower-cased name. The base64 preview is rebuilt from the
            // local copy with 800 and 600 and a quality argument of 0.85f for GIF or 0.3f
            // otherwise; a failure leaves it "" and does not fail the item.
            if (normalizedName.matches(".*\\.(png|jpg|jpeg|gif|bmp)$")) {
                boolean isGif = "gif".equalsIgnoreCase(fileSuffix);
                String previewBase64 = "";
                try {
                    previewBase64 = ImageFromUrl.image2Base64(
                            ImageFromUrl.getLocImageStream(uploadFileInfor.getLocPath()),
                            800,
                            600,
                            isGif ? 0.85f : 0.3f
                    );
                } catch (Exception ex) {
                    logger.warn("prepare image preview failed file={}", file.getAbsolutePath(), ex);
                }

                Image previewImage = null;
                try {
                    // The last argument false turns off background loading, so the file is read on
                    // this worker thread; preserveRatio and smooth are true.
                    previewImage = new Image(
                            file.toURI().toString(),
                            CHAT_PREVIEW_MAX_WIDTH,
                            CHAT_PREVIEW_MAX_HEIGHT,
                            true,
                            true,
                            false
                    );
                } catch (Exception ex) {
                    logger.debug("Local image preview initialization failed errorType={}", ex.getClass().getSimpleName());
                }
                return new PreparedUploadItem(
                        uploadFileInfor,
                        ATTACHMENT_TYPE_IMAGE,
                        displayName,
                        displaySize,
                        previewBase64,
                        previewImage,
                        true,
                        false
                );
            }

            // May block for QuickLook's 6 seconds plus the JavaFX fallback's 4 seconds; an empty
            // preview gives a null image and still counts as success.
            if (isVideo) {
                String previewBase64 = buildVideoPreviewBase64(uploadFileInfor.getLocPath());
                Image previewImage = decodePreviewImage(previewBase64);
                return new PreparedUploadItem(
                        uploadFileInfor,
                        ATTACHMENT_TYPE_VIDEO,
                        displayName,
                        displaySize,
                        previewBase64,
                        previewImage,
                        true,
                        false
                );
            }

            // Each remaining allowed suffix is treated as a document, with no preview.
            return new PreparedUploadItem(
                    uploadFileInfor,
                    ATTACHMENT_TYPE_DOC,
                    displayName,
                    displaySize,
                    "",
                    null,
                    true,
                    false
            );
        } catch (Exception ex) {
            logger.error("prepareSingleUploadItem failed file={}", file == null ? null : file.getAbsolutePath(), ex);
            return new PreparedUploadItem(null, ATTACHMENT_TYPE_DOC, file == null ? "" : file.getName(), "", "", null, false, false);
        }
    }

    /**
     * Uploads one file and sends it, returning the local bubble, or null when the file is
     * rejected, the upload returns null, sending throws or no branch matches. The name is
     * lower-cased first, so "Photo.PNG" is handled as an image and a document title appears in
     * lower case.
     */
    private static MessageBubble buildOutgoingBubble(ChatRoomController chatroom, Stage stage, File file) {
        try {
            if (file == null) {
                return null;
            }
            String fileName = file.getName().toLowerCase();
            String fileSuffix = getFileSuffix(fileName);
            if (!allowDocument(fileSuffix)) {
                Platform.runLater(() -> PromptBox.showNotification(
                        stage,
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.addAttContent") + fileName,
                        true,
                        330,
                        80
                ));
                return null;
            }

            // The bubble time is captured before the upload, so it reflects when sending began.
            Date currentDate = new Date();
            String time = TimestampConverter.formatToLocal(currentDate);
            boolean isVideo = isVideoFileSuffix(fileSuffix);
            UploadFileInfor uploadFileInfor = isVideo
                    ? BelieveAPI.uploadFile(file.getAbsolutePath(), fileSuffix, "video")
                    : BelieveAPI.uploadFile(file.getAbsolutePath(), fileSuffix);
            if (uploadFileInfor == null) return null;
            uploadFileInfor.setFileSize(file.length());

            if (fileName.matches(".*\\.(png|jpg|jpeg|gif|bmp)$")) { // images
                // "loc" makes sendImg build the preview from the local path rather than from
                // clipboard data.
                String stanzaId = sendImg(chatroom, uploadFileInfor, "loc");
                boolean isGif = fileName.endsWith(".gif");
                MessageBubble bubble = new MessageBubble(
                        BelieveManager.getSessionManager().getStrUserBareJid(),
                        resolveOutgoingSenderName(chatroom),
                        uploadFileInfor.getFullUrlName(),
                        time,
                        true,
                        isGif ? "gif" : ATTACHMENT_TYPE_IMAGE
                );
                // The bubble takes the stanza id, which is also the id persisted by
                // saveSendedInfor.
                bubble.setMsgId(stanzaId);
                // Pre-load the image from the local file.
                try {
                    // The local file is shown at once; an image that fails to load leaves the
                    // bubble without content, and resolved is set to false because the remote URL
                    // has not been shown yet.
                    Image localImg = new Image(
                            file.toURI().toString(),
                            CHAT_PREVIEW_MAX_WIDTH, CHAT_PREVIEW_MAX_HEIGHT,
                            true, true, false
                    );
                    if (!localImg.isError()) {
                        bubble.setImageContent(localImg);
                        bubble.setImageResolved(false);
                    }
                    // GIF bubbles are later swapped on the FX thread for the image the session
                    // cache returns, provided it is non-null and loaded without error.
                    if (isGif) {
                        BelieveManager.getSessionManager()
                                .cacheOutgoingGifPreviewAsync(stanzaId, uploadFileInfor.getFullUrlName(), uploadFileInfor.getLocPath())
                                .thenAccept(normalizedGif -> {
                                    if (normalizedGif != null && !normalizedGif.isError()) {
                                        Platform.runLater(() -> bubble.setImageContent(normalizedGif));
                                    }
                                });
                    }
                } catch (Exception e) {
                    logger.warn("Failed to pre-load image from local file={}", file.getAbsolutePath(), e);
                }
                return bubble;
            } else if (isVideo) { //videos
                // The preview must exist before sending because it travels in the video body; the
                // message id is made here so the bubble's reply target equals the id inside that
                // body.
                String previewBase64 = buildVideoPreviewBase64(uploadFileInfor.getLocPath());
                String videoMessageId = BelieveManager.getSessionManager().getUsername() + "_" + UUID.randomUUID();
                String stanzaId = sendVideo(chatroom, uploadFileInfor, previewBase64, videoMessageId);
                MessageBubble bubble = new MessageBubble(
                        BelieveManager.getSessionManager().getStrUserBareJid(),
                        resolveOutgoingSenderName(chatroom),
                        uploadFileInfor.getFullUrlName(),
                        time,
                        true,
                        ATTACHMENT_TYPE_VIDEO
                );
                bubble.setMsgId(stanzaId);
                bubble.setReplyTargetMsgId(videoMessageId);
                Image previewImage = decodePreviewImage(previewBase64);
                if (previewImage != null) {
                    bubble.setImageContent(previewImage);
                    bubble.setImageResolved(true);
                }
                return bubble;
            } else if (fileName.matches(".*\\.(docx|pdf|ppt|pptx|xlsx|xls|doc|txt)$")) { // documents
                // Documents are sent without watermark, and the bubble's doc content uses the
                // upload's full URL as its UUID.
                String stanzaId = sendDoc(chatroom, uploadFileInfor);
                MsgDocContent msgDocContent = new MsgDocContent();
                msgDocContent.setTitle(fileName);
                msgDocContent.setFileSize(formatFileSize(file.length()));
                msgDocContent.setUuid(uploadFileInfor.getFullUrlName());
                String strMsg = msgDocContent.getUuid();
                MessageBubble bubble = new MessageBubble(
                        BelieveManager.getSessionManager().getStrUserBareJid(),
                        resolveOutgoingSenderName(chatroom),
                        strMsg,
                        time,
                        msgDocContent,
                        true
                );
                bubble.setMsgId(stanzaId);
                return bubble;
            }
            return null;
        } catch (Exception ex) {
            logger.error("buildOutgoingBubble failed file={}", file == null ? null : file.getAbsolutePath(), ex);
            return null;
        }
    }

    /**
     * Inside a room the room decides the display name; without one the name falls back from the
     * own contact's nickname to its name and then to the session username, skipping blank values.
     */
    private static String resolveOutgoingSenderName(ChatRoomController chatroom) {
        if (chatroom != null) {
            return chatroom.getCurrentSelfDisplayNameForOutgoing();
        }
        return org.apache.commons.lang3.StringUtils.defaultIfBlank(
                ContactsUtils.getMyContactItem() == null ? null : ContactsUtils.getMyContactItem().getNickname(),
                org.apache.commons.lang3.StringUtils.defaultIfBlank(
                        ContactsUtils.getMyContactItem() == null ? null : ContactsUtils.getMyContactItem().getName(),
                        BelieveManager.getSessionManager().getUsername()
                )
        );
    }

    //0. create message
    public static void setMessage(ChatRoomController chatroom, Message message) {

        // The type is chosen from the room id: an id containing "@conference." (compared in lower
        // case) is sent as groupchat, any other as chat.
        String roomId = chatroom == null ? "" : org.apache.commons.lang3.StringUtils.defaultString(chatroom.getRoomId()).trim().toLowerCase();
        boolean isConferenceRoom = roomId.contains("@conference.");
        if (isConferenceRoom) {
            message.setType(Message.Type.groupchat);
        } else {
            message.setType(Message.Type.chat);
        }
        // The recipient is the room's entity JID, so every send method must call this before
        // filling the body.
        message.setTo(chatroom.getEntityRoomId()); 
    }        

    //1 send image message
    public static String sendImg(ChatRoomController chatroom, UploadFileInfor uploadFileInfor, String from) 
            throws IOException, SmackException.NotConnectedException, InterruptedException {
        // No prepared preview; the main overload then picks a preview source by the from argument.
        return sendImg(chatroom, uploadFileInfor, from, "");
    }

    public static String sendImg(ChatRoomController chatroom,
                                 UploadFileInfor uploadFileInfor,
                                 String from,
                                 String preparedPreviewBase64)
            throws IOException, SmackException.NotConnectedException, InterruptedException {

        // Order: build the message, pick a preview, set the XML body, relay "public_" rooms, check
        // the connection, send, record the id, then persist a separate copy.
        Message message = new Message();
        setMessage(chatroom, message);

        UUID uuid = UUID.randomUUID();
        String messageId = BelieveManager.getSessionManager().getUsername() + "_" + uuid;

        String previewBase64 = "";
        // Preview priority: clipboard data from the upload info, then a non-blank prepared
        // preview, then one built from the local path; if all fail the body carries "".
        if ("clipboard".equalsIgnoreCase(from)) {
            previewBase64 = org.apache.commons.lang3.StringUtils.defaultString(uploadFileInfor.getBase64());
        } else if (org.apache.commons.lang3.StringUtils.isNotBlank(preparedPreviewBase64)) {
            previewBase64 = preparedPreviewBase64;
        } else if (uploadFileInfor != null && org.apache.commons.lang3.StringUtils.isNotBlank(uploadFileInfor.getLocPath())) {
            try {
                boolean isGif = org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(uploadFileInfor.getFilename(), ".gif");
                previewBase64 = ImageFromUrl.image2Base64(
                        ImageFromUrl.getLocImageStream(uploadFileInfor.getLocPath()),
                        800,
                        600,
                        isGif ? 0.85f : 0.3f
                );
            } catch (Exception ex) {
                logger.warn("sendImg generate preview failed path={}", uploadFileInfor.getLocPath(), ex);
            }
        }
        // GIF bodies also carry type "gif", the full URL and res 1; other images carry only the
        // preview, file name and message id.
        MsgImgContent msgImgContent = new MsgImgContent(previewBase64, uploadFileInfor.getFilename(), messageId);
        if (org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(uploadFileInfor.getFilename(), ".gif")) {
            msgImgContent.setType("gif");
            msgImgContent.setUrl(uploadFileInfor.getFullUrlName());
            msgImgContent.setRes(1);
        }

        // The HTTP relay to the public service runs before the connection check, so it happens
        // even when the XMPP send below is refused.
        if (chatroom.getRoomId().startsWith("public_")) {
            String channelName = ChannelConversationRoutingPolicy.extractCivetNo(chatroom.getRoomId());
            BelieveAPI.sendMsgToPublicSrv(channelName, msgImgContent.toXML(), "image");
        }

        message.setBody(msgImgContent.toXML());
        logger.info("XMPP OUT image stanzaId={} type={} to={} roomId={} bodyLength={}",
                message.getStanzaId(),
                message.getType(),
                message.getTo(),
                chatroom.getRoomId(),
                org.apache.commons.lang3.StringUtils.length(message.getBody()));
        // A failed check starts reconnection and throws NotConnectedException before anything is
        // sent or persisted.
        if (!ChatBelieve.verifyActiveConnectionForSend()) {
            logger.warn("Skip image send roomId={} reason=connection_health_check_failed", chatroom.getRoomId());
            ChatBelieve.notifyConnectionLostAndReconnect();
            throw new SmackException.NotConnectedException();
        }
        // The id is read here so the persisted copy below can carry the same id as the sent
        // stanza.
        String stanzaId = message.getStanzaId();
        BelieveManager.getConnection().sendStanza(message);
        BelieveManager.getMessageCacheManager().addRecentStanzaIds(stanzaId);
        // The stored copy's body is the bare full URL, not the XML; isStoredImageLikeBody and
        // extractMediaUrlFromStoredBody accept that form when rows are read back.
        Message persistMessage = new Message();
        setMessage(chatroom, persistMessage);
        persistMessage.setStanzaId(stanzaId);
        persistMessage.setBody(uploadFileInfor.getFullUrlName());
        String type = "image";
        // The stored type follows the file name: ".gif" in any case is stored as "gif", everything
        // else as "image".
        if (uploadFileInfor != null && org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(uploadFileInfor.getFilename(), ".gif")) {
            type = "gif";
        }
        saveSendedInfor(chatroom, persistMessage, type, null);
        return stanzaId;
    }

    //2.1  send video message
    public static String sendVideo(ChatRoomController chatroom, UploadFileInfor uploadFileInfor) 
            throws IOException, SmackException.NotConnectedException, InterruptedException {
        // Sends without a preview image.
        return sendVideo(chatroom, uploadFileInfor, "");
    }

    public static String sendVideo(ChatRoomController chatroom, UploadFileInfor uploadFileInfor, String previewBase64)
            throws IOException, SmackException.NotConnectedException, InterruptedException {
        // Message ids have the form username + "_" + random UUID, the same scheme as images, audio
        // and documents.
        return sendVideo(chatroom, uploadFileInfor, previewBase64,
                BelieveManager.getSessionManager().getUsername() + "_" + UUID.randomUUID());
    }

    public static String sendVideo(ChatRoomController chatroom,
                                   UploadFileInfor uploadFileInfor,
                                   String previewBase64,
                                   String messageId)
            throws IOException, SmackException.NotConnectedException, InterruptedException {

        Message message = new Message();
        setMessage(chatroom, message);

        // The video body carries the uploaded file name, the message id, the preview as BINVAL and
        // the byte size as text.
        MsgVideoContent msgVideoContent= new MsgVideoContent("", uploadFileInfor.getFilename(), messageId);
        msgVideoContent.setBinval(previewBase64);
        msgVideoContent.setFileSize(String.valueOf(uploadFileInfor.getFileSize()));
        message.setBody(msgVideoContent.toXML());
        
        // Adds message-event notification requests and an active chat state, which the image
        // sender does not add.
        MessageEventManager.addNotificationsRequests(message, true, false, false, true);
        message.addExtension(new ChatStateExtension(ChatState.active));

        // As with images, public rooms are relayed before the connection check.
        if (chatroom.getRoomId().startsWith("public_")) {
            String channelName = ChannelConversationRoutingPolicy.extractCivetNo(chatroom.getRoomId());
            BelieveAPI.sendMsgToPublicSrv(channelName, msgVideoContent.toXML(), "video");
        }
        logger.info("XMPP OUT video stanzaId={} type={} to={} roomId={} bodyLength={}",
                message.getStanzaId(),
                message.getType(),
                message.getTo(),
                chatroom.getRoomId(),
                org.apache.commons.lang3.StringUtils.length(message.getBody()));
        if (!ChatBelieve.verifyActiveConnectionForSend()) {
            logger.warn("Skip video send roomId={} reason=connection_health_check_failed", chatroom.getRoomId());
            ChatBelieve.notifyConnectionLostAndReconnect();
            throw new SmackException.NotConnectedException();
        }
        String stanzaId = message.getStanzaId();
        BelieveManager.getConnection().sendStanza(message);
        BelieveManager.getMessageCacheManager().addRecentStanzaIds(stanzaId);

        // Unlike images and documents, the sent XML message itself is persisted; saveSendedInfor
        // parses its video content to find the stored media value.
        message.setStanzaId(stanzaId);
        saveSendedInfor(chatroom, message, "video", null);
        return stanzaId;        
    }

    /**
     * Audio is not uploaded: the whole file is read into memory and sent base64-encoded in the
     * body. It is persisted through ChatPersist.persistAudioMessage with the local path, not
     * through saveSendedInfor, and returns the stanza id.
     */
    public static String sendAudio(ChatRoomController chatroom, String localPath, String duration)
            throws IOException, SmackException.NotConnectedException, InterruptedException {

        Message message = new Message();
        setMessage(chatroom, message);

        String messageId = BelieveManager.getSessionManager().getUsername() + "_" + UUID.randomUUID();
        byte[] audioBytes = Files.readAllBytes(Path.of(localPath));
        String audioBase64 = Base64.getEncoder().encodeToString(audioBytes);

        MsgAudioContent audioContent = new MsgAudioContent(audioBase64, "", messageId, duration);
        message.setBody(audioContent.toXML());

        MessageEventManager.addNotificationsRequests(message, true, false, false, true);
        message.addExtension(new ChatStateExtension(ChatState.active));

        if (chatroom.getRoomId().startsWith("public_")) {
            String channelName = ChannelConversationRoutingPolicy.extractCivetNo(chatroom.getRoomId());
            BelieveAPI.sendMsgToPublicSrv(channelName, audioContent.toXML(), "audio");
        }

        logger.info("XMPP OUT audio stanzaId={} type={} to={} roomId={} msgId={} duration={} bytes={}",
                message.getStanzaId(),
                message.getType(),
                message.getTo(),
                chatroom == null ? null : chatroom.getRoomId(),
                messageId,
                duration,
                audioBytes.length);
        if (!ChatBelieve.verifyActiveConnectionForSend()) {
            logger.warn("Skip audio send roomId={} reason=connection_health_check_failed",
                    chatroom == null ? null : chatroom.getRoomId());
            ChatBelieve.notifyConnectionLostAndReconnect();
            throw new SmackException.NotConnectedException();
        }

        String stanzaId = message.getStanzaId();
        BelieveManager.getConnection().sendStanza(message);
        BelieveManager.getMessageCacheManager().addRecentStanzaIds(stanzaId);
        message.setStanzaId(stanzaId);
        message.setFrom(BelieveManager.getSessionManager().getJID());
        CivetRosterItem rosterItem = null;
        // A roster item is looked up only for one-to-one rooms; if the lookup fails, persistence
        // still runs with null.
        if (chatroom != null && !chatroom.isGroup()) {
            try {
                rosterItem = BelieveManager.getSessionManager().getCivetRosterItem(chatroom.getBareJid());
            } catch (Exception ex) {
                logger.debug("resolve audio roster failed roomId={}", chatroom == null ? null : chatroom.getRoomId(), ex);
            }
        }
        ChatChannel chatChannel = ChatPersist.persistAudioMessage(
                chatroom == null ? "" : chatroom.getRoomId(),
                message,
                localPath,
                duration,
                "",
                null,
                rosterItem
        );
        // The channel list is refreshed only when persistence returned a channel.
        if (chatChannel != null) {
            ChatBelieve.updateChannelUI(chatChannel, true, true);
        }
        return stanzaId;
    }

    // 2.2 send document message
    public static String sendDoc(ChatRoomController chatroom, UploadFileInfor uploadFileInfor)
            throws IOException, SmackException.NotConnectedException, InterruptedException {
        // Sends as a plain "doc" with watermark 0.
        return sendDoc(chatroom, uploadFileInfor, false);
    }

    /**
     * The body's file name is the last segment of the local path, while the title is the uploaded
     * file name. Watermarking switches the type to "sdoc" and the flag to 1, which is the pair
     * getMsgDocContentFromBody reads back.
     */
    public static String sendDoc(ChatRoomController chatroom, UploadFileInfor uploadFileInfor, boolean watermarkEnabled)
            throws IOException, SmackException.NotConnectedException, InterruptedException {

        Message message = new Message();
        setMessage(chatroom, message);
      
        UUID uuid = UUID.randomUUID();
        String messageId = BelieveManager.getSessionManager().getUsername() + "_" + uuid;
      
        Path path = Paths.get(uploadFileInfor.getLocPath());
        String fileName = path.getFileName().toString();
              
        // Arguments: uploaded name, raw byte size, formatted size, local file name, message id.
        MsgDocContent msgDocContent= new MsgDocContent(uploadFileInfor.getFilename(), uploadFileInfor.getFileSize(), 
                                          formatFileSize(uploadFileInfor.getFileSize()), fileName, messageId);
        msgDocContent.setType(watermarkEnabled ? "sdoc" : "doc");
        msgDocContent.setWatermark(watermarkEnabled ? 1 : 0);
        message.setBody(msgDocContent.toXML());

        MessageEventManager.addNotificationsRequests(message, true, false, false, true);
        message.addExtension(new ChatStateExtension(ChatState.active));

        if (chatroom.getRoomId().startsWith("public_")) {
            String channelName = ChannelConversationRoutingPolicy.extractCivetNo(chatroom.getRoomId());
            BelieveAPI.sendMsgToPublicSrv(channelName, msgDocContent.toXML(), "doc");
        }
        logger.info("XMPP OUT doc stanzaId={} type={} to={} roomId={} bodyLength={}",
                message.getStanzaId(),
                message.getType(),
                message.getTo(),
                chatroom.getRoomId(),
                org.apache.commons.lang3.StringUtils.length(message.getBody()));
        if (!ChatBelieve.verifyActiveConnectionForSend()) {
            logger.warn("Skip doc send roomId={} reason=connection_health_check_failed", chatroom.getRoomId());
            ChatBelieve.notifyConnectionLostAndReconnect();
            throw new SmackException.NotConnectedException();
        }
        String stanzaId = message.getStanzaId();
        BelieveManager.getConnection().sendStanza(message);
        BelieveManager.getMessageCacheManager().addRecentStanzaIds(stanzaId);
        // As with images, the stored copy's body is the full URL; msgDocContent is passed along so
        // title, size and type are kept.
        Message persistMessage = new Message();
        setMessage(chatroom, persistMessage);
        persistMessage.setStanzaId(stanzaId);
        persistMessage.setBody(uploadFileInfor.getFullUrlName());

        saveSendedInfor(chatroom, persistMessage, "doc", msgDocContent);
        return stanzaId;
    }
    
    //3. save msg detail to DB (chatroom DB, channel)
    public static void saveSendedInfor(ChatRoomController chatRoom, Message message, String attType, MsgDocContent msgDocContent) 
            throws XmppStringprepException {
        
        // Sets the sender, then writes the room DB by attachment type and, only for a new row, the
        // channel list. An attType matching no branch writes no room row, leaves strExists at
        // "new" and continues to the channel update with an empty preview.
        message.setFrom(BelieveManager.getSessionManager().getJID());
        String strMsg = ""; // attachment + plainText + channel
        String strExists = "new";
        ChatChannel chatChannel = null;
        
        // For image and gif the body is the final URL, persisted as is; the channel preview is
        // built from that URL.
        if("image".equalsIgnoreCase(attType) || "gif".equalsIgnoreCase(attType)) {
                strMsg = message.getBody(); //final attachment url
                strExists = ChatPersist.persistChatRoomDB(chatRoom, message, strMsg, attType, "roomSend");
                strMsg = ChatChannelUtils.buildListPreview(null, strMsg, attType);
        } else if(ATTACHMENT_TYPE_VIDEO.equalsIgnoreCase(attType)) {
                // Video stores the UUID from the parsed body, falling back to the raw body when
                // parsing returns null.
                MsgVideoContent videoContent = MsgVideoContent.getVideoMsgContent(message);
                strMsg = videoContent != null ? org.apache.commons.lang3.StringUtils.defaultString(videoContent.getUuid()) : message.getBody();
                strExists = ChatPersist.persistChatRoomDB(chatRoom, message, strMsg, ATTACHMENT_TYPE_VIDEO, "roomSend");
                strMsg = ChatChannelUtils.buildListPreview(null, strMsg, ATTACHMENT_TYPE_VIDEO);
        } else if("plainText".equalsIgnoreCase(attType) || "channel".equalsIgnoreCase(attType)) {
            // Text and channel messages are stored with their filtered display text, and the
            // stored type is the XMPP message type, not attType.
            strMsg = ChatBelieve.filterShowMessage(message.getBody());           
            strExists = ChatPersist.persistChatRoomDB(chatRoom, message, strMsg, message.getType().toString(), "roomSend");
        } else if("doc".equalsIgnoreCase(attType)) {
                strMsg = message.getBody(); //final attachment url
                // The stored doc type keeps "sdoc" when the content says so and is "doc"
                // otherwise.
                String storedDocType = msgDocContent == null ? ATTACHMENT_TYPE_DOC : org.apache.commons.lang3.StringUtils.defaultIfBlank(msgDocContent.getType(), ATTACHMENT_TYPE_DOC);
                strExists = ChatPersist.persistChatRoomDB(
                        chatRoom.getRoomId(),
                        message,
                        msgDocContent,
                        strMsg,
                        storedDocType,
                        "roomSend",
                        BelieveManager.getSessionManager().getJID().asUnescapedString()
                );
                strMsg = ChatChannelUtils.buildListPreview(null, strMsg, ATTACHMENT_TYPE_DOC);
        } else if("composite".equalsIgnoreCase(attType)) {
            strMsg = message.getBody();
            strExists = ChatPersist.persistChatRoomDB(chatRoom, message, strMsg, "composite", "roomSend");
            // The composite preview is built from the parsed body, with the filtered text passed
            // alongside.
            strMsg = CompositeMessageSupport.preview(CompositeMessageSupport.parse(message.getBody()),
                    ChatBelieve.filterShowMessage(message.getBody()));
        }
        
        // Any result other than "new" from the room DB ends here, so the channel list and UI are
        // not touched again.
        if(!strExists.equals("new")) return;

        if("groupchat".equals(message.getType().toString())) {
            // Group chats update the channel by room id; a null channel ends without a UI refresh.
            chatChannel = ChatPersist.persistDBChatChannelByGroupChat(chatRoom.getRoomId(), strMsg, null); //update channelDB
            if(chatChannel==null) return;
        } else if("chat".equals(message.getType().toString())) {
            // "channel" sends use an empty avatar and no roster item; other one-to-one sends look
            // up the peer's roster entry for the avatar and the channel row.
            if(attType.equals("channel")) {
                chatChannel = ChatPersist.persistDBChatChannel(chatRoom.getRoomId(), "", "channel", strMsg, null, 
                                                        new Timestamp(System.currentTimeMillis())); //update channelDB
            } else {
                chatChannel = ChatPersist.persistDBChatChannel(chatRoom.getRoomId(), 
                            BelieveManager.getSessionManager().getCivetRosterItem(chatRoom.getBareJid()).getHead(), 
                           message.getType().toString(),
                           strMsg, 
                           BelieveManager.getSessionManager().getCivetRosterItem(chatRoom.getBareJid()), 
                           new Timestamp(System.currentTimeMillis())); //update channelDB
            }            
        }
        ChatBelieve.updateChannelUI(chatChannel, true, true); 
    }

    /**
     * Immutable result of preparing one file. success false with cancelled false means rejected or
     * failed, while cancelled placeholders always have success false, a null upload and "doc" as
     * their type.
     */
    public static class PreparedUploadItem {
        private final UploadFileInfor uploadFileInfor;
        private final String attachmentType;
        private final String displayName;
        private final String displaySize;
        private final String previewBase64;
        private final Image previewImage;
        private final boolean success;
        private final boolean cancelled;

        public PreparedUploadItem(UploadFileInfor uploadFileInfor,
                                  String attachmentType,
                                  String displayName,
                                  String displaySize,
                                  String previewBase64,
                                  Image previewImage,
                                  boolean success,
                                  boolean cancelled) {
            this.uploadFileInfor = uploadFileInfor;
            this.attachmentType = attachmentType;
            this.displayName = displayName;
            this.displaySize = displaySize;
            this.previewBase64 = previewBase64;
            this.previewImage = previewImage;
            this.success = success;
            this.cancelled = cancelled;
        }

        public UploadFileInfor getUploadFileInfor() {
            return uploadFileInfor;
        }

        public String getAttachmentType() {
            return attachmentType;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDisplaySize() {
            return displaySize;
        }

        public String getPreviewBase64() {
            return previewBase64;
        }

        public Image getPreviewImage() {
            return previewImage;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Cancellation shared between the caller and the prepare worker. The flag, the index set and
     * the worker field are atomic, concurrent or volatile, so cancelAll and cancelIndex may be
     * called from any thread while the worker polls isIndexCancelled.
     */
    public static final class UploadBatchHandle {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final Set<Integer> cancelledIndexes = ConcurrentHashMap.newKeySet();
        private volatile Thread worker;

        /**
         * Bound before the worker starts; a handle for an empty list never gets a worker.
         */
        private void bindWorker(Thread worker) {
            this.worker = worker;
        }

        /**
         * Sets the flag so that every remaining index reads as cancelled, and interrupts the
         * worker. That cuts short the latch wait in buildVideoPreviewBase64 and the QuickLook
         * waitFor, each of which then returns "".
         */
        public void cancelAll() {
            cancelled.set(true);
            Thread w = worker;
            if (w != null) {
                w.interrupt();
            }
        }

        /**
         * Indexes are positions in the list given to prepareUploadFilesAsync; a cancel takes
         * effect only if the worker has not yet passed that index's second check.
         */
        public void cancelIndex(int index) {
            cancelledIndexes.add(index);
        }

        public boolean isCancelled() {
            return cancelled.get();
        }

        /**
         * True when the whole batch or this one index is cancelled.
         */
        public boolean isIndexCancelled(int index) {
            return cancelled.get() || cancelledIndexes.contains(index);
        }
    }

}
