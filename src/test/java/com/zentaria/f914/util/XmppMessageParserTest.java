package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.junit.jupiter.api.Test;

class XmppMessageParserTest {

    @Test
    void messageXmlIsReadWithDefaultsAndDelayAndFailuresGiveNull() {
        // Without a type the message is chat, and without an id it gets a generated, non-blank
        // one. The body is trimmed and the urn:xmpp:delay stamp is read.
        Message message = XmppMessageParser.parseXmlToMessage(
                "<message from='a@h.example/r' to='b@h.example'><body> hi </body>"
                        + "<delay xmlns='urn:xmpp:delay' from='a@h.example' stamp='2025-06-18T07:52:29.035Z'/></message>");
        assertEquals("a@h.example/r", message.getFrom().toString());
        assertEquals(Message.Type.chat, message.getType());
        assertFalse(message.getStanzaId().isBlank());
        assertEquals("hi", message.getBody());
        assertEquals(Instant.parse("2025-06-18T07:52:29.035Z"), DelayInformation.from(message).getStamp().toInstant());

        // Given id and type are kept, and a stray CDATA end no longer breaks parsing.
        Message group = XmppMessageParser.parseXmlToMessage(
                "<message id='m1' type='groupchat' from='r@conf.example/n' to='b@h.example'><body>a]]>b<![CDATA[c]]></body></message>");
        assertEquals("m1", group.getStanzaId());
        assertEquals(Message.Type.groupchat, group.getType());
        // The expected body keeps the first "]]>" escaped as "]]&gt;" and the CDATA markup as
        // plain text.
        assertEquals("a]]&gt;b<![CDATA[c]]>", group.getBody());

        // A bad stamp or bad XML gives null.
        assertNull(XmppMessageParser.parseXmlToMessage(
                "<message from='a@h.example' to='b@h.example'><x xmlns='jabber:x:delay' stamp='20250618T07:52:29'/></message>"));
        // An unclosed start tag is bad XML.
        assertNull(XmppMessageParser.parseXmlToMessage("<message from='a@h.example'"));
    }
}
