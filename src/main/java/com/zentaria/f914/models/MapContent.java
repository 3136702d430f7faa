/*
 * Models a shared-location message and converts it to and from the XML body of a chat message.
 * Writing goes through toContentXML, which adds the coordinates and address via fillMsgXML.
 * Reading goes through resolveMapPayload, which undoes entity escaping and accepts the body only
 * if it carries a map or location TYPE, either directly or inside a STRING element. Then
 * geMapContent pulls the coordinates and address out with per-tag regexes and alternative tag
 * names. A null result means the body was not a map payload or held no usable data.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;

@Data
@XmlRootElement(name = "content")
@XmlAccessorType(XmlAccessType.FIELD)
public class MapContent {

    /**
     * Case-insensitive and spanning newlines, so "<type> Location </type>" also counts as a map
     * payload.
     */
    private static final Pattern TYPE_PATTERN = Pattern.compile("(?is)<TYPE>\\s*(map|location)\\s*</TYPE>");
    /**
     * Lazy, so only the first STRING element's CDATA section is taken.
     */
    private static final Pattern CDATA_STRING_PATTERN = Pattern.compile("(?is)<STRING>\\s*<!\\[CDATA\\[(.*?)\\]\\]>\\s*</STRING>");
    private static final Pattern PLAIN_STRING_PATTERN = Pattern.compile("(?is)<STRING>(.*?)</STRING>");

    @XmlElement(name = "TYPE")
    private String type = "map";
    @XmlElement(name = "MSGID")
    private String msgId;

    private static final long serialVersionUID = 1L;

    private double longitude;

    private double latitude;

    private String address;

    public MapContent() {
    }

    public MapContent(String address, double longitude, double latitude, String msgId) {
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
        this.msgId = msgId;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public void fillMsgXML(StringBuilder builder) {
        // A coordinate of exactly 0.0 is treated as absent and left out, so a point on the equator
        // loses its latitude element.
        if (latitude != 0.0) {
            builder.append("<LATITUDE>").append(latitude).append("</LATITUDE>");
        }
        if (longitude != 0.0) {
            builder.append("<LONGITUDE>").append(longitude).append("</LONGITUDE>");
        }
        if (address != null) {
            builder.append("<ADDRESS>").append(escapeXml(address)).append("</ADDRESS>");
        }
    }

    private String escapeXml(String input) {
        if (input == null) {
            return "";
        }
        return input.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * TYPE is always written as "map" whatever the type field holds. The message id is appended
     * unescaped, and a null id becomes the text "null".
     */
    public String toContentXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<content>");
        builder.append("<TYPE>map</TYPE>");
        builder.append("<LEVEL>0</LEVEL>");
        builder.append("<MSGID>").append(getMsgId()).append("</MSGID>");
        fillMsgXML(builder);
        builder.append("</content>");
        return builder.toString();
    }

    public static MapContent geMapContent(Message message) {
        if (message == null) {
            return null;
        }
        return geMapContent(message.getBody());
    }

    /**
     * Only checks for the TYPE marker, so it can return true for a body that geMapContent still
     * rejects for lack of coordinates and address.
     */
    public static boolean isMapLikePayload(String rawBody) {
        return resolveMapPayload(rawBody) != null;
    }

    /**
     * Each value takes the first non-blank of its alternative tags, for example
     * "<TYPE>map</TYPE><LAT>1.5</LAT>" gives latitude 1.5 and longitude 0.0. These tag regexes are
     * case-sensitive and do not span newlines, unlike the TYPE check.
     */
    public static MapContent geMapContent(String rawBody) {
        String strBody = resolveMapPayload(rawBody);
        if (StringUtils.isBlank(strBody)) {
            return null;
        }
        MapContent msgMapContent = new MapContent();
        String strLatitude = firstNonBlank(
                getValueFromXml(strBody, "<LATITUDE>(.*?)</LATITUDE>"),
                getValueFromXml(strBody, "<LAT>(.*?)</LAT>")
        );
        String strLongitude = firstNonBlank(
                getValueFromXml(strBody, "<LONGITUDE>(.*?)</LONGITUDE>"),
                getValueFromXml(strBody, "<LON>(.*?)</LON>"),
                getValueFromXml(strBody, "<LNG>(.*?)</LNG>")
        );
        // A CDATA-wrapped address is tried first; otherwise the plain ADDRESS pattern would keep
        // the "<![CDATA[" wrapper in the text.
        String strAddress = getValueFromXml(strBody, "<ADDRESS><!\\[CDATA\\[(.*?)\\]\\]></ADDRESS>");
        if (StringUtils.isBlank(strAddress)) {
            strAddress = firstNonBlank(
                    getValueFromXml(strBody, "<ADDRESS>(.*?)</ADDRESS>"),
                    getValueFromXml(strBody, "<TITLE>(.*?)</TITLE>"),
                    getValueFromXml(strBody, "<NAME>(.*?)</NAME>")
            );
        }

        try {
            if (StringUtils.isNotBlank(strLatitude)) {
                msgMapContent.setLatitude(Double.parseDouble(strLatitude.trim()));
            }
            if (StringUtils.isNotBlank(strLongitude)) {
                msgMapContent.setLongitude(Double.parseDouble(strLongitude.trim()));
            }
        } catch (NumberFormatException ex) {
            return null;
        }

        if (StringUtils.isNotBlank(strAddress)) {
            // Entities left in the address, such as "&amp;", are decoded to plain text here.
            msgMapContent.setAddress(StringEscapeUtils.unescapeHtml4(strAddress.trim()));
        }

        // Both coordinates at zero and no address means nothing usable was found.
        if (msgMapContent.getLatitude() == 0.0 && msgMapContent.getLongitude() == 0.0
                && StringUtils.isBlank(msgMapContent.getAddress())) {
            return null;
        }
        return msgMapContent;
    }

    private static String resolveMapPayload(String rawBody) {
        if (StringUtils.isBlank(rawBody)) {
            return null;
        }
        // Order matters: doubly escaped entities are first reduced by one level, then
        // "&lt;"/"&gt;" become brackets, so "&amp;lt;TYPE&amp;gt;" ends up as "<TYPE>". The byte
        // order mark is removed before trimming.
        String normalized = rawBody.replace("\uFEFF", "")
                .trim()
                .replace("&amp;lt;", "&lt;")
                .replace("&amp;gt;", "&gt;")
                .replace("&amp;quot;", "&quot;")
                .replace("&amp;apos;", "&apos;")
                .replace("&lt;", "<")
                .replace("&gt;", ">");
        // A TYPE marker at top level means the whole normalized body is the payload.
        if (TYPE_PATTERN.matcher(normalized).find()) {
            return normalized;
        }
        // Otherwise the payload may be nested in a STRING element, and it counts only if it
        // carries its own TYPE marker.
        String embedded = extractEmbeddedStringPayload(normalized);
        if (StringUtils.isNotBlank(embedded) && TYPE_PATTERN.matcher(embedded).find()) {
            return embedded;
        }
        return null;
    }

    /**
     * CDATA content is preferred over plain content, and each is unescaped one more level so
     * markup escaped inside the STRING becomes real tags; blank content falls through, ending in
     * null.
     */
    private static String extractEmbeddedStringPayload(String normalizedBody) {
        Matcher cdataMatcher = CDATA_STRING_PATTERN.matcher(normalizedBody);
        if (cdataMatcher.find()) {
            String payload = StringUtils.defaultString(cdataMatcher.group(1)).trim();
            if (StringUtils.isNotBlank(payload)) {
                return payload.replace("&lt;", "<").replace("&gt;", ">");
            }
        }
        Matcher plainMatcher = PLAIN_STRING_PATTERN.matcher(normalizedBody);
        if (plainMatcher.find()) {
            String payload = StringUtils.defaultString(plainMatcher.group(1)).trim();
            if (StringUtils.isNotBlank(payload)) {
                return payload.replace("&lt;", "<").replace("&gt;", ">");
            }
        }
        return null;
    }

    /**
     * Null entries count as empty, and the chosen value comes back trimmed; "" rather than null
     * signals that nothing was found.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String normalized = StringUtils.defaultString(value).trim();
            if (StringUtils.isNotBlank(normalized)) {
                return normalized;
            }
        }
        return "";
    }

    /**
     * The key is compiled on every call and must contain a capturing group, since group 1 of the
     * first match is returned; no match gives null.
     */
    public static String getValueFromXml(String xml, String key) {
        Pattern pattern = Pattern.compile(key);
        Matcher matcher = pattern.matcher(xml);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

}
