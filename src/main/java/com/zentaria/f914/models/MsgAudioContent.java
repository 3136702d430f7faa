package com.zentaria.f914.models;

import com.zentaria.f914.manager.BelieveManager;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model class for audio messages
 */
@Data
@XmlRootElement(name = "content")
@XmlAccessorType(XmlAccessType.FIELD)
public class MsgAudioContent {
    
    private static final Logger logger = LoggerFactory.getLogger(MsgAudioContent.class);
    
    @XmlElement(name = "TYPE")
    private String type = "audio";
    @XmlElement(name = "LEVEL")
    private int level = 0;
    @XmlElement(name = "BINVAL")
    private String binval;  // Base64-encoded audio data
    @XmlElement(name = "UUID")
    private String uuid;    // Content identifier / download URL
    @XmlElement(name = "MSGID")
    private String msgId;
    @XmlElement(name = "SENDID")
    private String sendId;
    @XmlElement(name = "DURATION")
    private String duration;
    @XmlElement(name = "FORWARD")
    private Integer forward;

    @Override
    public String toString() {
        // BINVAL is masked so log lines never carry the whole Base64 payload.
        return "MsgAudioContent{" +
                "type='" + type + '\'' +
                ", level=" + level +
                ", binval='" + (binval != null ? "[BASE64_DATA]" : "null") + '\'' +
                ", uuid='" + uuid + '\'' +
                ", msgId='" + msgId + '\'' +
                ", sendId='" + sendId + '\'' +
                ", duration='" + duration + '\'' +
                ", forward=" + forward +
                '}';
    }


    public MsgAudioContent() {
    }

    public MsgAudioContent(String binval, String uuid, String msgId, String duration) {
        this.binval = binval;
        this.uuid = uuid;
        this.msgId = msgId;
        // The send id starts out equal to the message id.
        this.sendId = msgId;
        this.duration = duration;
        this.forward = 0;
    }
    
    /**
     * Generate raw XML content string for embedding into the message body.
     * Field values are XML-escaped.
     */
    public String toXML() {
        // Null fields are written as empty elements, because xml() turns null into an empty string
        // before escaping.
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<content>")
                .append("<TYPE>").append(xml(type)).append("</TYPE>")
                .append("<LEVEL>").append(level).append("</LEVEL>")
                .append("<BINVAL>").append(xml(binval)).append("</BINVAL>")
                .append("<UUID>").append(xml(uuid)).append("</UUID>")
                .append("<MSGID>").append(xml(msgId)).append("</MSGID>")
                .append("<SENDID>").append(xml(sendId)).append("</SENDID>")
                .append("<DURATION>").append(xml(duration)).append("</DURATION>");
        // FORWARD appears only when it is positive, so 0 (set by the four-argument constructor)
        // and null both leave the element out.
        if (forward != null && forward > 0) {
            xmlBuilder.append("<FORWARD>").append(forward).append("</FORWARD>");
        }
        xmlBuilder.append("</content>");
        return xmlBuilder.toString();
    }

    private static String xml(String value) {
        // StringUtils.defaultString keeps the escape call from seeing null; an absent binval becomes
        // an empty element in the output.
        return StringEscapeUtils.escapeXml11(StringUtils.defaultString(value));
    }

    /**
     * Save audio BINVAL to local file synchronously.
     * Returns the absolute file path on success, or the UUID URL as fallback, or "" if neither is available.
     * Supports all audio formats: amr, mp3, caf, aac, m4a, wav.
     *
     * @param audioContent The audio content containing BINVAL and UUID
     * @return Absolute file path or UUID URL fallback
     */
    public static String saveAudioToLocalFile(MsgAudioContent audioContent) {
        if (audioContent == null) {
            return "";
        }

        // No usable BINVAL? Fall back to UUID URL for streaming
        boolean hasBinval = !StringUtils.isBlank(audioContent.getBinval());
        if (!hasBinval) {
            String uuid = audioContent.getUuid();
            if (!StringUtils.isBlank(uuid) && uuid.startsWith("http")) {
                logger.info("saveAudioToLocalFile: no BINVAL, use UUID URL for streaming: {}", uuid);
                return uuid;
            }
            // No BINVAL and no UUID — nothing to play
            logger.warn("saveAudioToLocalFile: no BINVAL and no UUID, cannot save audio");
            return "";
        }

        try {
            Path audioDir = BelieveManager.getUserDirectory().toPath().resolve("audio");
            Files.createDirectories(audioDir);

            String msgId = audioContent.getMsgId();
            if (StringUtils.isEmpty(msgId)) {
                // With no message id, the current time in milliseconds names the file, so two
                // saves within one millisecond share a name.
                msgId = String.valueOf(System.currentTimeMillis());
            }
            // Sanitize msgId for use as filename (anything but letters, digits, "_" and "-" becomes "_")
            String safeId = msgId.replaceAll("[^a-zA-Z0-9_\\-]", "_");

            // BINVAL may contain embedded line breaks from XML transport; strip all whitespace
            String cleanBinval = audioContent.getBinval().replaceAll("\\s+", "");
            // Invalid Base64 throws IllegalArgumentException here, which the catch below turns
            // into the UUID fallback.
            byte[] audioBytes = Base64.getDecoder().decode(cleanBinval);

            // Detect audio format from magic bytes for correct file extension
            String extension = detectAudioExtension(audioBytes);
            logger.info("saveAudioToLocalFile: msgId={} format={} size={} bytes", msgId, extension, audioBytes.length);

            Path filePath = audioDir.resolve(safeId + extension);

            // Write only if the file does not exist yet
            if (!Files.exists(filePath)) {
                try (FileOutputStream fos = new FileOutputStream(filePath.toFile())) {
                    fos.write(audioBytes);
                }
            }
            // The returned path is absolute, so callers do not depend on the working directory.
            return filePath.toAbsolutePath().toString();
        } catch (Exception e) {
            // Any failure, including directory creation or a bad decode, ends in the same fallback
            // as an empty BINVAL.
            logger.error("saveAudioToLocalFile failed, fallback to UUID URL", e);
            String uuid = audioContent.getUuid();
            if (!StringUtils.isBlank(uuid) && uuid.startsWith("http")) {
                return uuid;
            }
            return "";
        }
    }

    /**
     * Detect audio file extension from raw audio bytes (magic bytes).
     */
    static String detectAudioExtension(byte[] bytes) {
        // The checks run in order, so a header that matches an earlier rule never reaches a later
        // one.
        if (bytes.length >= 5 && bytes[0] == '#' && bytes[1] == '!' && bytes[2] == 'A' && bytes[3] == 'M' && bytes[4] == 'R') {
            return ".amr";
        }
        if (bytes.length >= 4 && bytes[0] == 'c' && bytes[1] == 'a' && bytes[2] == 'f' && bytes[3] == 'f') {
            return ".caf";
        }
        // Bytes 4 to 7 spelling "ftyp" mark an ISO media container; the first four bytes hold the
        // box size and are not checked.
        if (bytes.length >= 8 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p') {
            return ".m4a";
        }
        if (bytes.length >= 3 && bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3') {
            return ".mp3";
        }
        // With a mask of 0xF6, a second byte of 0xF1 or 0xF9 passes, so headers starting FF F1 or
        // FF F9 report ".aac".
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xF6) == 0xF0) {
            return ".aac";
        }
        // Any other header with eleven set sync bits lands here; e.g. FF FB has layer bits 01,
        // which are not zero, so it reports ".mp3".
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xE0) == 0xE0) {
            if ((bytes[1] & 0x06) == 0x00) return ".aac";
            return ".mp3";
        }
        if (bytes.length >= 4 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F') {
            return ".wav";
        }
        // Unrecognised or empty data falls back to ".m4a".
        return ".m4a";
    }

    /**
     * Create MsgAudioContent from a Message
     */
    public static MsgAudioContent getAudioMsgContent(Message message) {
        // The body is unescaped only for &lt; and &gt;; other entities such as &amp; stay as they
        // are in the parsed values.
        String strBody = StringUtils.defaultString(message.getBody()).replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        // Only a null or empty body returns null; a body without any of these tags still returns
        // an object with defaults.
        if (StringUtils.isEmpty(strBody)) return null;
        
        MsgAudioContent audioMsgContent = new MsgAudioContent();
        
        // Parse BINVAL
        String binval = getValueFromXml(strBody, "<BINVAL>([\\s\\S]*?)</BINVAL>");
        if (!StringUtils.isBlank(binval)) {
            // BINVAL may span multiple lines with embedded newlines; trim whitespace
            // but do NOT remove internal characters that are part of the base64 data.
            audioMsgContent.setBinval(binval.trim());
        }
        
        // Parse UUID — used for HTTP playback/download.
        // May be wrapped in CDATA: <UUID><![CDATA[...]]></UUID>
        String uuid = getValueFromXml(strBody, "<UUID>([\\s\\S]*?)</UUID>").trim();
        if (uuid.contains("<![CDATA[")) {
            // If the CDATA section has no closing "]]>", the regex finds nothing and the UUID
            // becomes empty.
            uuid = getValueFromXml(uuid, "<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>").trim();
        }
        if (!StringUtils.isBlank(uuid) && !uuid.startsWith("http")) {
            // UUID is a relative key — prepend base URL for HTTP access
            audioMsgContent.setUuid("https://media.example/" + uuid);
        } else if (!StringUtils.isBlank(uuid)) {
            audioMsgContent.setUuid(uuid);
        }
        
        // Parse MSGID
        String msgId = getValueFromXml(strBody, "<MSGID>([\\s\\S]*?)</MSGID>");
        if (!StringUtils.isBlank(msgId)) {
            audioMsgContent.setMsgId(msgId.trim());
        }
        
        // Parse SENDID
        String sendId = getValueFromXml(strBody, "<SENDID>([\\s\\S]*?)</SENDID>");
        if (!StringUtils.isBlank(sendId)) {
            audioMsgContent.setSendId(sendId.trim());
        }
        
        // Parse DURATION
        String duration = getValueFromXml(strBody, "<DURATION>([\\s\\S]*?)</DURATION>");
        if (!StringUtils.isBlank(duration)) {
            audioMsgContent.setDuration(duration.trim());
        }
        
        // Parse FORWARD
        String forward = getValueFromXml(strBody, "<FORWARD>([\\s\\S]*?)</FORWARD>");
        if (!StringUtils.isBlank(forward)) {
            try {
                // A value outside the int range also raises NumberFormatException and leaves
                // forward null.
                audioMsgContent.setForward(Integer.parseInt(forward.trim()));
            } catch (NumberFormatException ex) {
                // Malformed FORWARD value: keep the default
                logger.debug("Invalid FORWARD value in audio message; keeping default errorType={}", ex.getClass().getSimpleName());
            }
        }
        
        return audioMsgContent;
    }

    /**
     * Get a value from XML using regex
     */
    public static String getValueFromXml(String xml, String key) {
        // The key is a full regex whose first group is the value; it is compiled again on every
        // call.
        Pattern pattern = Pattern.compile(key);
        Matcher matcher = pattern.matcher(xml);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // No match gives an empty string rather than null, so callers can trim the result
        // directly.
        return "";
    }
}
