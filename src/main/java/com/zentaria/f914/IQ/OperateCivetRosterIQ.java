/*
 * IQ in the jabber:iq:operatecivetroster namespace that carries one item with a jid attribute
 * taken from itemJid. The constructor sets no type, so the stanza keeps the IQ base class default
 * unless a caller sets one. itemJid is read only at serialization, so it must be set before the
 * stanza is written.
 */
package com.zentaria.f914.IQ;

import org.jivesoftware.smack.packet.IQ;

public class OperateCivetRosterIQ extends IQ {
    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "jabber:iq:operatecivetroster";

    private String itemJid;

    public OperateCivetRosterIQ() {
        super(ELEMENT, NAMESPACE);

    }

    public String getItemJid() {
        return itemJid;
    }

    public void setItemJid(String itemJid) {
        this.itemJid = itemJid;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("item");
        xml.attribute("jid", this.itemJid);
        xml.closeEmptyElement();

        return xml;
    }
}
