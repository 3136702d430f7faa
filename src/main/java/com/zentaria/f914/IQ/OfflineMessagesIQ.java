/*
 * Get IQ in the offline namespace whose only payload is an optional empty fetch child, toggled
 * through fetchRequested. The flag defaults to false, so it must be set before the stanza is
 * serialized for fetch to appear. Otherwise the offline element goes out with no children.
 */
package com.zentaria.f914.IQ;

import org.jivesoftware.smack.packet.IQ;

public class OfflineMessagesIQ extends IQ {

    public static final String NAMESPACE = "http://jabber.org/protocol/offline";

    public static final String ELEMENT = "offline";

    private boolean fetchRequested;

    public OfflineMessagesIQ() {
        super(ELEMENT, NAMESPACE);
        this.setType(Type.get);
    }

    public boolean isFetchRequested() {
        return fetchRequested;
    }

    public void setFetchRequested(boolean fetchRequested) {
        this.fetchRequested = fetchRequested;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (fetchRequested) {
            xml.emptyElement("fetch");
        }
        return xml;
    }
}
