package com.zentaria.f914.IQ;

import org.jivesoftware.smack.packet.IQ;

/**
 * Get-type request for the full contact roster: an empty query. The reply has no provider, so it
 * arrives as an UnparsedIQ holding the query that BelieveRosterResult unmarshals.
 * <query xmlns="jabber:iq:civetroster"/>
 */
public class RosterPacketBelieve extends IQ {
    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "jabber:iq:civetroster";

    public RosterPacketBelieve() {
        super(ELEMENT, NAMESPACE);
        this.setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Written as a self-closing query with no children; the request carries nothing but its
        // namespace.
        xml.setEmptyElement();
        return xml;
    }
}
