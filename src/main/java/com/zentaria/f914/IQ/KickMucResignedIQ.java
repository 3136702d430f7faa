/*
 * Get IQ in the jabber:iq:kickmucresigned namespace that names a room, the requesting user and one
 * JID to remove. Serialization writes roomJid and userJid as text children, then a kick element
 * wrapping a single item whose jid attribute is kickJid.
 */
package com.zentaria.f914.IQ;

import org.jivesoftware.smack.packet.IQ;

public class KickMucResignedIQ extends IQ {
    public static final String ELEMENT = "query";
    private final String roomJid;
    private final String userJid;
    public static final String NAMESPACE = "jabber:iq:kickmucresigned";
    private final String kickJid;

    public KickMucResignedIQ(String roomJid, String userJid, String kickJid) {
        super(ELEMENT, NAMESPACE);
        this.roomJid = roomJid;
        this.userJid = userJid;
        this.kickJid = kickJid;
        this.setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.element("roomJid", roomJid);
        xml.element("userJid", userJid);
        xml.halfOpenElement("kick");
        xml.rightAngleBracket();
        // Exactly one item is emitted per request, so removing several JIDs takes several IQs.
        xml.halfOpenElement("item");
        xml.attribute("jid", this.kickJid);
        xml.closeEmptyElement();

        xml.closeElement("kick");

        return xml;
    }
}
