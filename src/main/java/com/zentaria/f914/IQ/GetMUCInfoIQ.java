/*
 * Get IQ in the jabber:iq:getmucinfo namespace that carries a room JID and a user JID, both fixed
 * at construction. Serialization closes the query start tag and then writes them as text children,
 * roomJid first and userJid second.
 */
package com.zentaria.f914.IQ;

import org.jivesoftware.smack.packet.IQ;

public class GetMUCInfoIQ extends IQ {

    private final String roomJid;
    private final String userJid;
    public static final String ELEMENT = "query";

    public static final String NAMESPACE = "jabber:iq:getmucinfo";
    public GetMUCInfoIQ(String roomJid, String userJid) {
        super(ELEMENT, NAMESPACE);
        this.roomJid = roomJid;
        this.userJid = userJid;
        this.setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.element("roomJid", roomJid);
        xml.element("userJid", userJid);
        return xml;
    }



}
