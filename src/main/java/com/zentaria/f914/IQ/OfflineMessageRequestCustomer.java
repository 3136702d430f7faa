package com.zentaria.f914.IQ;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jivesoftware.smack.packet.IQ;

/**
 * Parsed reply to the offline fetch_day / fetch_msg requests: one item per stored message. The
 * node is the message id; msgContent is the stored message stanza, absent in fetch_day replies.
 */
public class OfflineMessageRequestCustomer extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/offline";
    public static final String ELEMENT = "offline";

    /**
     * Items stay in the order they were added. getItems hands out this same list, so changes
     * through it show up in the serialized reply.
     */
    private final List<Item> items = new ArrayList<>();

    public OfflineMessageRequestCustomer() {
        super(ELEMENT, NAMESPACE);
    }

    public List<Item> getItems() {
        return items;
    }

    public void addItem(Item item) {
        items.add(item);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        for (Item item : items) {
            xml.halfOpenElement("item");
            // Attributes must come before rightAngleBracket closes the item start tag. Null values
            // are left out.
            xml.optAttribute("node", item.getMsgID());
            xml.optAttribute("jid", item.getJid());
            xml.optAttribute("action", item.getAction());
            xml.optAttribute("date", item.getDate());
            xml.rightAngleBracket();
            // The stored stanza is written as escaped text, not as child XML, so the provider
            // reads it back as text content.
            xml.optEscape(item.getMsgContent());
            xml.closeElement("item");
        }
        return xml;
    }

    @Getter
    @AllArgsConstructor
    public static class Item {
        private final String msgID;
        private final String jid;
        private final String action;
        private final String date;
        private final String msgContent;
    }
}
