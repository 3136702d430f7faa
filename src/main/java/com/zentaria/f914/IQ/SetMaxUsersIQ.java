/*
 * Get IQ in the jabber:iq:setmaxusers namespace that asks to change a room's user limit on behalf
 * of a user. All three values are fixed at construction and written as text children in the order
 * maxusers, roomJid, userJid.
 */
package com.zentaria.f914.IQ;

import org.jivesoftware.smack.packet.IQ;

public class SetMaxUsersIQ extends IQ {

    private final int maxusers;
    private final String roomJid;
    private final String userJid;
    public static final String ELEMENT = "query";

    public static final String NAMESPACE = "jabber:iq:setmaxusers";

    public SetMaxUsersIQ(String roomJid, String userJid, int maxusers) {
        super(ELEMENT, NAMESPACE);
        this.roomJid = roomJid;
        this.userJid = userJid;
        this.maxusers = maxusers;
        this.setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // The limit is written as decimal text, so 20 is sent as <maxusers>20</maxusers>.
        xml.element("maxusers", String.valueOf(this.maxusers));
        xml.element("roomJid", roomJid);
        xml.element("userJid", userJid);
        return xml;
    }



}
