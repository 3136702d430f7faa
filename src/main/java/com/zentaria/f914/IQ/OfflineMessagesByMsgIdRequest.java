/*
 * Get IQ in the offline namespace that requests stored messages by identifier. Each string in
 * queryDates is written, in the order added, as an item node attribute inside a fetch_msg element.
 * Adding nothing sends the offline element with no children.
 */
package com.zentaria.f914.IQ;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class OfflineMessagesByMsgIdRequest extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/offline";
    public static final String ELEMENT = "offline";

    private final List<String> queryDates = new ArrayList<>();

    public OfflineMessagesByMsgIdRequest() {
        super(ELEMENT, NAMESPACE);
        this.setType(Type.get);
    }

    /**
     * Returns a copy, so edits made by the caller do not reach the request.
     */
    public List<String> getQueryDates() {
        return new ArrayList<>(queryDates);
    }

    public void addQueryDate(String date) {
        if (date != null && !date.isEmpty()) {
            this.queryDates.add(date);
        }
    }

    public void addQueryDates(List<String> dates) {
        // Entries are appended unfiltered, unlike addQueryDate, which skips null and empty
        // strings.
        if (dates != null) {
            this.queryDates.addAll(dates);
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Because of this guard, an empty list never produces an empty fetch_msg element.
        if (!this.queryDates.isEmpty()) {
            xml.halfOpenElement("fetch_msg");
            xml.rightAngleBracket();
            for (String date : this.queryDates) {
                xml.halfOpenElement("item");
                xml.attribute("node", date);
                xml.closeEmptyElement();
            }
            xml.closeElement("fetch_msg");
        }
        return xml;
    }
}
