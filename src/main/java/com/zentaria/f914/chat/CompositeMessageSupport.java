/*
 * Parses, validates, copies and serializes composite chat messages, which bundle text items with
 * media and document attachment items held as Gson trees. Parsing takes the JSON payload either
 * from the envelope's ATTACHMENT or CONTENT field when its TYPE is composite, or from a CONTENT
 * element found by regex, and retries once after HTML-unescaping. For ATTACHMENT envelopes it then
 * prepends the STRING element's text as a leading Text item. toWireBody reverses this: it keeps
 * only attachment items, sorted by kind, in the JSON and carries the text separately in STRING.
 * Previews, limits and ordering all key off the trimmed, lower-cased item type.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.models.CompositeMessage;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.util.XmppMessageParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;

public final class CompositeMessageSupport {

    /**
     * Matched case-insensitively against the envelope TYPE, and passed as the type tag to
     * ChatBelieve.hasMessageTypeTag.
     */
    public static final String TYPE = "composite";
    public static final int MAX_MEDIA_ATTACHMENTS = 9;
    public static final int MAX_DOCUMENT_ATTACHMENTS = 4;
    /**
     * Counts every non-text item, including types outside the media and document groups, so
     * unknown types are bounded only by this cap.
     */
    public static final int MAX_ATTACHMENTS = 13;

    private static final String MEDIA_BASE_URL = "https://files.example/";
    private static final Gson GSON = new Gson();
    /**
     * Case-insensitive and dot-matches-newline; it tolerates attributes on the tag and whitespace
     * around the CDATA section, and the lazy group stops at the first closing CDATA marker.
     */
    private static final Pattern COMPOSITE_CONTENT_CDATA = Pattern.compile(
            "(?is)<CONTENT\\b[^>]*>\\s*<!\\[CDATA\\[(.*?)]]>\\s*</CONTENT>");
    /**
     * Fallback for CONTENT without CDATA; the caller trims the captured text.
     */
    private static final Pattern COMPOSITE_CONTENT_TEXT = Pattern.compile(
            "(?is)<CONTENT\\b[^>]*>(.*?)</CONTENT>");

    private CompositeMessageSupport() {
    }

    /**
     * Returns null when no payload is found, the JSON fails validation, an ATTACHMENT payload
     * already holds text items, or the envelope text cannot be read.
     */
    public static CompositeMessage parse(String rawBody) {
        Content outer = ChatBelieve.getMsgContent(rawBody);
        // A composite envelope prefers ATTACHMENT over CONTENT; any other envelope, or none, falls
        // back to a regex search of the raw body.
        String payload = outer != null && TYPE.equalsIgnoreCase(StringUtils.trimToEmpty(outer.getTYPE()))
                ? (outer.getATTACHMENT() != null ? outer.getATTACHMENT() : outer.getCONTENT())
                : extractCompositePayload(rawBody);
        if (StringUtils.isBlank(payload)) {
            return null;
        }
        CompositeMessage composite = parsePayload(payload);
        if (composite == null) {
            // Covers payloads whose quotes arrived as entities such as &quot;; if unescaping
            // changes nothing, the second parse would fail the same way, so it is skipped.
            String decodedPayload = StringEscapeUtils.unescapeHtml4(payload);
            composite = decodedPayload.equals(payload) ? null : parsePayload(decodedPayload);
        }
        // Only ATTACHMENT-carried composites take their text from the envelope; CONTENT and
        // regex-extracted ones are returned exactly as parsed.
        if (composite == null || outer == null || outer.getATTACHMENT() == null) {
            return composite;
        }
        // In the ATTACHMENT form, text travels in STRING and toWireBody strips text items from the
        // JSON, so a payload carrying its own text item is rejected.
        if (composite.getItems().stream().anyMatch(item -> "text".equals(normalizedItemType(item)))) {
            return null;
        }
        // Null means the envelope could not be read and rejects the message; an empty string means
        // there was no STRING text.
        String text = readEnvelopeText(rawBody);
        if (text == null) {
            return null;
        }
        // Stored even when empty, so textContent returns it instead of joining item texts.
        composite.setEnvelopeText(text);
        if (!text.isEmpty()) {
            CompositeMessage.Item item = new CompositeMessage.Item();
            item.setType("Text");
            item.setContent(new JsonPrimitive(text));
            // Index 0 puts the text ahead of the attachments; validation has already run, and text
            // items are not counted against the limits anyway.
            composite.getItems().add(0, item);
        }
        return composite;
    }

    /**
     * Returns the text of the last STRING element in the document, "" if there is none, or null
     * when the stanza has no body, a DTD appears, or parsing fails.
     */
    private static String readEnvelopeText(String body) {
        XMLStreamReader reader = null;
        try {
            // The byte-order mark is removed after trimming so that the "<message" check sees the
            // tag itself.
            body = StringUtils.removeStart(body.trim(), "\uFEFF");
            if (body.startsWith("<message")) {
                // A full XMPP stanza carries the content XML inside its body, so parsing continues
                // on that body.
                Message message = XmppMessageParser.parseXmlToMessage(body);
                if (message == null || message.getBody() == null) {
                    return null;
                }
                body = message.getBody();
            }
            // At most two rounds of unescaping, covering "&lt;" and double-escaped "&amp;lt;"
            // bodies.
            for (int i = 0; i < 2 && (body.startsWith("&lt;") || body.startsWith("&amp;lt;")); i++) {
                body = StringEscapeUtils.unescapeHtml4(body);
            }
            XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            reader = factory.createXMLStreamReader(new StringReader(body));
            String text = "";
            while (reader.hasNext()) {
                int event = reader.next();
                // Documents that declare a DTD are rejected.
                if (event == XMLStreamReader.DTD) {
                    return null;
                }
                // getElementText returns text and CDATA together and throws if STRING has child
                // elements, which the catch turns into null; a later STRING overwrites an earlier
                // one.
                if (event == XMLStreamReader.START_ELEMENT && "STRING".equals(reader.getLocalName())) {
                    text = reader.getElementText();
                }
            }
            return text;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Gson reports malformed JSON with runtime exceptions, so any exception and any structurally
     * invalid result both become null.
     */
    private static CompositeMessage parsePayload(String payload) {
        try {
            CompositeMessage composite = GSON.fromJson(payload, CompositeMessage.class);
            return isValid(composite) ? composite : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Requires both the composite type tag and a payload that parses and validates.
     */
    public static boolean isCompositeBody(String rawBody) {
        return ChatBelieve.hasMessageTypeTag(rawBody, TYPE)
                && parse(rawBody) != null;
    }

    /**
     * Rules: schema version at least 1, a non-empty item list, and every item non-null with a
     * non-blank type and non-null content. Text content must be a primitive, and the five
     * attachment types must have object content; other types accept any non-null content before
     * the limit check.
     */
    static boolean isValid(CompositeMessage composite) {
        if (composite == null
                || composite.getSchemaVersion() < 1
                || composite.getItems() == null
                || composite.getItems().isEmpty()) {
            return false;
        }
        for (CompositeMessage.Item item : composite.getItems()) {
            if (item == null
                    || StringUtils.isBlank(item.getType())
                    || item.getContent() == null
                    || item.getContent().isJsonNull()) {
                return false;
            }
            String type = normalizedItemType(item);
            if ("text".equals(type) && !item.getContent().isJsonPrimitive()) {
                return false;
            }
            if (("picture".equals(type) || "gif".equals(type) || "video".equals(type) || "doc".equals(type) || "sdoc".equals(type))
                    && !item.getContent().isJsonObject()) {
                return false;
            }
        }
        return withinAttachmentLimits(composite.getItems());
    }

    /**
     * A null list passes with all counts at zero. Example: 3 Picture, 1 Gif, 2 doc and 1 Text give
     * media 4, documents 2, total 6, which is within limits; a tenth media item fails the media
     * cap of 9.
     */
    public static boolean withinAttachmentLimits(Iterable<CompositeMessage.Item> items) {
        int media = 0;
        int documents = 0;
        int total = 0;
        if (items != null) {
            for (CompositeMessage.Item item : items) {
                String type = normalizedItemType(item);
                if ("text".equals(type)) {
                    continue;
                }
                total++;
                if ("picture".equals(type) || "gif".equals(type) || "video".equals(type)) {
                    media++;
                } else if ("doc".equals(type) || "sdoc".equals(type)) {
                    documents++;
                }
            }
        }
        return withinAttachmentLimits(media, documents, total);
    }

    /**
     * Negative counts are rejected, so callers passing derived numbers cannot slip under the caps.
     */
    public static boolean withinAttachmentLimits(int media, int documents, int total) {
        return media >= 0
                && documents >= 0
                && total >= 0
                && media <= MAX_MEDIA_ATTACHMENTS
                && documents <= MAX_DOCUMENT_ATTACHMENTS
                && total <= MAX_ATTACHMENTS;
    }

    /**
     * Returns "" when the body lacks the composite tag. A CDATA match is returned untrimmed, while
     * the plain-text match is trimmed.
     */
    private static String extractCompositePayload(String rawBody) {
        if (!ChatBelieve.hasMessageTypeTag(rawBody, TYPE)) {
            return "";
        }
        // Only &lt; and &gt; are decoded, which is enough for the CONTENT patterns to match
        // escaped markup.
        String normalized = StringUtils.defaultString(rawBody)
                .replace("&lt;", "<")
                .replace("&gt;", ">");
        Matcher cdata = COMPOSITE_CONTENT_CDATA.matcher(normalized);
        if (cdata.find()) {
            return cdata.group(1);
        }
        Matcher text = COMPOSITE_CONTENT_TEXT.matcher(normalized);
        return text.find() ? text.group(1).trim() : "";
    }

    /**
     * Numbers and booleans come back as their string form; objects, arrays and null content give
     * "".
     */
    public static String itemText(CompositeMessage.Item item) {
        return item != null && item.getContent() != null && item.getContent().isJsonPrimitive()
                ? item.getContent().getAsString() : "";
    }

    /**
     * Envelope text wins even when empty. Otherwise the non-empty trimmed text items are joined by
     * newlines, e.g. " hi ", "" and "there" give "hi\nthere".
     */
    public static String textContent(CompositeMessage composite) {
        if (composite != null && composite.getEnvelopeText() != null) {
            return composite.getEnvelopeText();
        }
        if (composite == null || composite.getItems() == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (CompositeMessage.Item item : composite.getItems()) {
            if (!"text".equals(normalizedItemType(item))) {
                continue;
            }
            String itemText = StringUtils.trimToEmpty(itemText(item));
            if (itemText.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(itemText);
        }
        return text.toString();
    }

    /**
     * Returns null for a missing or empty source, or when every source item is null. The copy gets
     * a new logical id unless one is given, revision 0, a schema version of at least 1, and a
     * fresh id for each item.
     */
    public static CompositeMessage copyForForward(CompositeMessage source, String logicalMessageId) {
        if (source == null || source.getItems() == null || source.getItems().isEmpty()) {
            return null;
        }
        CompositeMessage copy = new CompositeMessage();
        copy.setSchemaVersion(Math.max(1, source.getSchemaVersion()));
        copy.setLogicalMessageId(StringUtils.defaultIfBlank(logicalMessageId, UUID.randomUUID().toString()));
        copy.setRevision(0);
        copy.setEnvelopeText(source.getEnvelopeText());
        for (CompositeMessage.Item sourceItem : source.getItems()) {
            if (sourceItem == null) {
                continue;
            }
            CompositeMessage.Item itemCopy = new CompositeMessage.Item();
            itemCopy.setItemId(UUID.randomUUID().toString());
            itemCopy.setType(sourceItem.getType());
            // A deep copy keeps later edits to the forwarded content from reaching the source
            // message.
            itemCopy.setContent(sourceItem.getContent() == null ? null : sourceItem.getContent().deepCopy());
            copy.getItems().add(itemCopy);
        }
        return copy.getItems().isEmpty() ? null : copy;
    }

    /**
     * The logical message id serves as both the MSGID and the SENDID.
     */
    public static String toWireBody(CompositeMessage composite) {
        return toWireBody(composite, composite == null ? "" : composite.getLogicalMessageId(),
                composite == null ? "" : composite.getLogicalMessageId());
    }

    /**
     * Returns "" for an invalid composite, a blank logical id, no attachment items, or a blank
     * message or send id.
     */
    public static String toWireBody(CompositeMessage composite, String messageId, String sendId) {
        if (!isValid(composite)) {
            return "";
        }
        String logicalMessageId = StringUtils.trimToEmpty(composite.getLogicalMessageId());
        if (logicalMessageId.isEmpty()) {
            return "";
        }
        // The summary is taken before text items are dropped, so it reflects the envelope text or
        // the joined text items.
        String summary = escapeForCData(textContent(composite));
        JsonObject root = GSON.toJsonTree(composite).getAsJsonObject();
        JsonArray attachments = new JsonArray();
        // Stream sorting is stable here, so items of the same kind keep their relative order;
        // unknown types sort last under key 99.
        composite.getItems().stream()
                .filter(item -> !"text".equals(normalizedItemType(item)))
                .sorted(Comparator.comparingInt(CompositeMessageSupport::attachmentOrder))
                .forEach(item -> attachments.add(GSON.toJsonTree(item)));
        // A composite with only text items produces no wire body.
        if (attachments.isEmpty() || StringUtils.isBlank(messageId) || StringUtils.isBlank(sendId)) {
            return "";
        }
        // Replaces the serialized Items array, which still included text items, with the filtered
        // and sorted attachments.
        root.add("Items", attachments);
        String payload = escapeForCData(GSON.toJson(root));
        return "<content>"
                + "<TYPE>composite</TYPE>"
                + "<LEVEL>0</LEVEL>"
                + "<STRING><![CDATA[" + summary + "]]></STRING>"
                + "<MSGID><![CDATA[" + escapeForCData(messageId) + "]]></MSGID>"
                + "<SENDID><![CDATA[" + escapeForCData(sendId) + "]]></SENDID>"
                + "<ATTACHMENT><![CDATA[" + payload + "]]></ATTACHMENT>"
                + "</content>";
    }

    private static int attachmentOrder(CompositeMessage.Item item) {
        return switch (normalizedItemType(item)) {
            case "picture" -> 0;
            case "gif" -> 1;
            case "video" -> 2;
            case "doc" -> 3;
            case "sdoc" -> 4;
            default -> 99;
        };
    }

    /**
     * Splits each "]]>" across two CDATA sections: "a]]>b" becomes "a]]]]><![CDATA[>b", which an
     * XML parser reads back as "a]]>b".
     */
    private static String escapeForCData(String value) {
        return StringUtils.defaultString(value).replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Returns "" when the item has no object content or the field is absent or JSON null; numeric
     * fields such as FileSize come back as their decimal text.
     */
    public static String itemField(CompositeMessage.Item item, String name) {
        if (item == null || item.getContent() == null || !item.getContent().isJsonObject()) {
            return "";
        }
        JsonElement value = item.getContent().getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Uses the English locale, so lower-casing does not vary with the default locale; a null item
     * or type gives "".
     */
    public static String normalizedItemType(CompositeMessage.Item item) {
        return item == null ? "" : StringUtils.defaultString(item.getType()).trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns an absolute https URL string or "". Absolute input must pass isTrustedMediaUri as
     * given; relative input is resolved under MEDIA_BASE_URL, e.g. "/img/a.png" drops its leading
     * slash and resolves to the base followed by "img/a.png".
     */
    public static String mediaUrl(String serverPath) {
        String value = StringUtils.trimToEmpty(serverPath);
        // Backslashes and control characters are rejected before URI parsing.
        if (value.isEmpty() || value.indexOf('\\') >= 0 || containsControlCharacter(value)) {
            return "";
        }
        try {
            URI uri = new URI(value);
            if (uri.isAbsolute()) {
                return isTrustedMediaUri(uri) ? uri.toASCIIString() : "";
            }
            // A relative reference with an authority or a leading "//" would replace the base host
            // on resolution, so both are rejected along with traversal in the raw path.
            if (uri.getRawAuthority() != null
                    || value.startsWith("//")
                    || hasPathTraversal(uri.getRawPath())) {
                return "";
            }
            URI resolved = new URI(MEDIA_BASE_URL)
                    .resolve(StringUtils.removeStart(value, "/"))
                    .normalize();
            // Resolution and normalization can still change the result, so the host checks run
            // again and any remaining "/../" segment is refused.
            return isTrustedMediaUri(resolved) && !resolved.getPath().contains("/../")
                    ? resolved.toASCIIString()
                    : "";
        } catch (URISyntaxException ignored) {
            return "";
        }
    }

    /**
     * Requires the https scheme, the fixed files host, no user info, the default or 443 port, and
     * no fragment; a query string is allowed.
     */
    private static boolean isTrustedMediaUri(URI uri) {
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && "files.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getFragment() == null;
    }

    /**
     * Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F.
     */
    private static boolean containsControlCharacter(String value) {
        return value.chars().anyMatch(Character::isISOControl);
    }

    /**
     * The path is lower-cased so that encoded dots, slashes and backslashes are caught in either
     * case. Any such encoding is refused, even a harmless one such as "a%2Eb".
     */
    private static boolean hasPathTraversal(String rawPath) {
        String lower = StringUtils.defaultString(rawPath).toLowerCase(Locale.ROOT);
        return lower.equals("..")
                || lower.startsWith("../")
                || lower.contains("/../")
                || lower.endsWith("/..")
                || lower.contains("%2e")
                || lower.contains("%2f")
                || lower.contains("%5c");
    }

    /**
     * Two or more attachments always qualify; a single attachment qualifies only with non-blank
     * text, and zero never does.
     */
    public static boolean qualifiesForCompositeMessage(String text, int attachmentCount) {
        return attachmentCount >= 2 || (attachmentCount == 1 && StringUtils.isNotBlank(text));
    }

    /**
     * GIF detection uses the file name and allows a query or fragment after the extension, so
     * "clip.GIF?x=1" gives Gif. Any type other than video or image becomes a document item.
     */
    public static String attachmentItemType(String attachmentType, String fileName, boolean secureDocument) {
        String normalizedAttachmentType = StringUtils.trimToEmpty(attachmentType).toLowerCase(Locale.ENGLISH);
        if ("video".equals(normalizedAttachmentType)) {
            return "Video";
        }
        if ("image".equals(normalizedAttachmentType)) {
            String normalizedFileName = StringUtils.trimToEmpty(fileName).toLowerCase(Locale.ENGLISH);
            return normalizedFileName.matches("^.*\\.gif(?:[?#].*)?$") ? "Gif" : "Picture";
        }
        return secureDocument ? "sdoc" : "doc";
    }

    /**
     * The parent falls back from the message id to the logical id and then to "composite"; the
     * child uses the item id, or the ordinal clamped at 0. Example: (null, "L1", null, 3) gives
     * "L1:3".
     */
    public static String childMessageId(String parentMessageId, String logicalMessageId, String itemId, int ordinal) {
        String parent = StringUtils.defaultIfBlank(
                parentMessageId,
                StringUtils.defaultIfBlank(logicalMessageId, "composite"));
        String child = StringUtils.defaultIfBlank(itemId, Integer.toString(Math.max(ordinal, 0)));
        return parent + ":" + child;
    }

    /**
     * Uses the first non-blank text item, with whitespace collapsed, and counts each attachment
     * kind while ignoring unknown types. Two pictures with text "hi  there" give the two-picture
     * label, a space, and "hi there".
     */
    public static String preview(CompositeMessage composite, String fallback) {
        if (composite == null || composite.getItems() == null) {
            return StringUtils.defaultString(fallback);
        }
        String text = "";
        int pictures = 0;
        int gifs = 0;
        int videos = 0;
        int files = 0;
        for (CompositeMessage.Item item : composite.getItems()) {
            switch (normalizedItemType(item)) {
                case "text" -> {
                    if (text.isBlank()) {
                        text = StringUtils.normalizeSpace(itemText(item));
                    }
                }
                case "picture" -> pictures++;
                case "gif" -> gifs++;
                case "video" -> videos++;
                case "doc", "sdoc" -> files++;
                default -> {
                }
            }
        }
        String attachmentPrefix = attachmentPreviewPrefix(pictures, gifs, videos, files);
        if (StringUtils.isBlank(attachmentPrefix)) {
            return StringUtils.defaultIfBlank(text, StringUtils.defaultString(fallback));
        }
        return StringUtils.isBlank(text) ? attachmentPrefix : attachmentPrefix + " " + text;
    }

    /**
     * More than one kind gives a generic label with the total count. Otherwise the single present
     * kind gets a bare label for one item or a counted label for several, checked in the order
     * pictures, gifs, videos, files; with none it returns "".
     */
    private static String attachmentPreviewPrefix(int pictures, int gifs, int videos, int files) {
        int attachmentKinds = (pictures > 0 ? 1 : 0)
                + (gifs > 0 ? 1 : 0)
                + (videos > 0 ? 1 : 0)
                + (files > 0 ? 1 : 0);
        int attachmentCount = pictures + gifs + videos + files;
        if (attachmentKinds > 1) {
            return "[附件 " + attachmentCount + " 個]";
        }
        if (pictures == 1) {
            return "[圖片]";
        }
        if (pictures > 1) {
            return "[圖片 " + pictures + " 張]";
        }
        if (gifs == 1) {
            return "[動畫表情]";
        }
        if (gifs > 1) {
            return "[動畫表情 " + gifs + " 張]";
        }
        if (videos == 1) {
            return "[影像]";
        }
        if (videos > 1) {
            return "[影像 " + videos + " 部]";
        }
        if (files == 1) {
            return "[檔案]";
        }
        if (files > 1) {
            return "[檔案 " + files + " 個]";
        }
        return "";
    }

    /**
     * ServerPath is always written, as "" when null. Title and BINVAL are added only when
     * non-blank, and FileSize only when non-negative, so -1 omits it.
     */
    public static JsonObject attachmentContent(String serverPath, String title, long fileSize, String previewBase64) {
        JsonObject content = new JsonObject();
        content.addProperty("ServerPath", StringUtils.defaultString(serverPath));
        if (StringUtils.isNotBlank(title)) {
            content.addProperty("Title", title);
        }
        if (fileSize >= 0) {
            content.addProperty("FileSize", fileSize);
        }
        if (StringUtils.isNotBlank(previewBase64)) {
            content.addProperty("BINVAL", previewBase64);
        }
        return content;
    }
}
