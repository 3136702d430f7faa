package com.zentaria.f914.IQ;

import lombok.Setter;

import org.jivesoftware.smack.packet.IQ;

/**
 * Device bind request, one child element per field; the reply is only logged.
 * <query xmlns="jabber:iq:devicebind">
 *   <operation>bind</operation><username>...</username><deviceId>...</deviceId>...
 * </query>
 */
@Setter
public class DeviceBindIQ extends IQ {
    /**
     * The element name and namespace together identify this request; the receiving side has to
     * match both.
     */
    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "jabber:iq:devicebind";

    private String operation;
    private String username;
    private String deviceId;
    private String osName;
    private String osVersion;
    private String brand;
    private String model;
    private String marketName;
    private String deviceType;
    private String voipToken;
    private String result;
    private String source;

    /**
     * No type is set here, so callers choose it before sending; otherwise Smack's default IQ type
     * applies.
     */
    public DeviceBindIQ() {
        super(ELEMENT, NAMESPACE);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the query start tag, so the fields below become child elements of the query,
        // written in this fixed order.
        xml.rightAngleBracket();
        // Unset fields are left out.
        xml.optElement("operation", operation);
        xml.optElement("username", username);
        xml.optElement("deviceId", deviceId);
        xml.optElement("osName", osName);
        xml.optElement("osVersion", osVersion);
        xml.optElement("brand", brand);
        xml.optElement("model", model);
        xml.optElement("marketName", marketName);
        xml.optElement("deviceType", deviceType);
        xml.optElement("voipToken", voipToken);
        xml.optElement("result", result);
        xml.optElement("source", source);
        return xml;
    }
}
