/*
 * Builds a get IQ in the jabber:iq:createmuc namespace that asks for a room with a user cap, an
 * invite list and the creator's room nickname. The constructor fixes every value, and
 * getIQChildElementBuilder writes them as child elements only when the stanza is serialized.
 * InviteItem carries one invitee's jid and optional nick.
 */
package com.zentaria.f914.IQ;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class CreateMUCRequestIQ extends IQ {
    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "jabber:iq:createmuc";

    private final String roomJID;
    private final int maxUsers;
    private final List<InviteItem> inviteItems;
    private final String mucNickname;


    public CreateMUCRequestIQ(String roomJID, int maxUsers, List<InviteItem> inviteItems, String mucNickname) {
        super(ELEMENT, NAMESPACE);
        this.roomJID = roomJID;
        this.maxUsers = maxUsers;
        this.inviteItems = inviteItems;
        this.mucNickname = mucNickname;
        this.setType(Type.get);

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the query start tag that the IQ base class opened, so the children land inside it
        // in the fixed order room, maxusers, invite, muc_nickname.
        xml.rightAngleBracket();
        xml.element("room", this.roomJID);
        // maxUsers is written as decimal text, so 50 becomes <maxusers>50</maxusers>.
        xml.element("maxusers", String.valueOf(this.maxUsers));
        xml.halfOpenElement("invite");
        xml.rightAngleBracket();
        // inviteItems must be non-null because it is iterated directly; an empty list still yields
        // an invite element with no items.
        for (InviteItem inviteItem : this.inviteItems) {
            xml.halfOpenElement("item");
            xml.attribute("jid", inviteItem.getJid());
            // The nick attribute is added only for a non-null, non-empty nick, so ("a", "") and
            // ("a", null) serialize the same way.
            if (inviteItem.getNick() != null && !inviteItem.getNick().isEmpty()) {
                xml.attribute("nick", inviteItem.getNick());
            }
            xml.closeEmptyElement();
        }
        xml.closeElement("invite");
        xml.element("muc_nickname",this.mucNickname);
        return xml;
    }

    public static class InviteItem {
        private final String jid;
        private final String nick;

        public InviteItem(String jid, String nick) {
            this.jid = jid;
            this.nick = nick;
        }
        public String getJid() {
            return this.jid;
        }
        public String getNick() {
            return this.nick;
        }

    }
}
