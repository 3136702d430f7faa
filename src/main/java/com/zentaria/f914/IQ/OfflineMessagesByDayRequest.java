/*
 * Get IQ in the offline namespace that requests stored messages for listed days. Callers add day
 * strings before sending, and serialization wraps each one as an item node attribute inside
 * fetch_day. When no days were added, the offline element is sent with no children.
 */
package com.zentaria.f914.IQ;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class OfflineMessagesByDayRequest extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/offline";
    public static final String ELEMENT = "offline";

    /**
     * Keeps insertion order and may hold duplicates; getQueryDates hands out a copy, so callers
     * cannot change what is sent.
     */
    private final List<String> queryDates = new ArrayList<>();

    public OfflineMessagesByDayRequest() {
        super(ELEMENT, NAMESPACE);
        this.setType(Type.get);
    }

    public List<String> getQueryDates() {
        return new ArrayList<>(queryDates);
    }

    public void addQueryDate(String date) {
        if (date != null && !date.isEmpty()) {
            this.queryDates.add(date);
        }
    }

    public void addQueryDates(List<String> dates) {
        // Copies the list's entries as they are, without the null or empty check that addQueryDate
        // applies.
        if (dates != null) {
            this.queryDates.addAll(dates);
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (!this.queryDates.isEmpty()) {
            xml.halfOpenElement("fetch_day");
            xml.rightAngleBracket();
            // For dates "a" and "b" this writes two item elements, node='a' then node='b'.
            for (String date : this.queryDates) {
                xml.halfOpenElement("item");
                xml.attribute("node", date);
                xml.closeEmptyElement();
            }
            xml.closeElement("fetch_day");
        }
        return xml;
    }
}
