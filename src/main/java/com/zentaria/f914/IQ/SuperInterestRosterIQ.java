/*
 * Set IQ in the jabber:iq:civetroster namespace that sends one item per added entry, each with a
 * jid and an integer stickie attribute. Entries are appended with addEntry and serialized in
 * insertion order when the stanza is written.
 */
package com.zentaria.f914.IQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Super interest roster request.
 * <query xmlns="jabber:iq:civetroster">
 *   <item jid="..." stickie="1"/>
 * </query>
 */
public class SuperInterestRosterIQ extends IQ {
    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "jabber:iq:civetroster";

    private final List<Entry> entries = new ArrayList<>();

    public SuperInterestRosterIQ() {
        super(ELEMENT, NAMESPACE);
        this.setType(Type.set);
    }

    public void addEntry(String jid, int stickie) {
        entries.add(new Entry(jid,stickie));
    }

    public List<Entry> getEntries() {
        // A read-only view over the live list, so entries added later still show through it.
        return Collections.unmodifiableList(entries);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        for (Entry entry : entries) {
            // A fresh builder for each entry holds one item element, which is then appended inside
            // the query.
            XmlStringBuilder itemXml = new XmlStringBuilder();
            itemXml.halfOpenElement("item");
            itemXml.attribute("jid", entry.jid());
            // The int is written as decimal text, so addEntry("a@b", 0) gives stickie='0';
            // duplicate jids each produce their own item.
            itemXml.attribute("stickie", entry.stickie());
            itemXml.closeEmptyElement();
            xml.append(itemXml);

        }

        return xml;
    }

    public record Entry(String jid, int stickie) {
    }
}
