/*
 * Covers the text parsers behind chat messages. These are plain link extraction, HTML-like message
 * markup turned into display text with link spans, grapheme-safe cursor boundaries, merged-forward
 * record summaries and hazard diagnosis cards. Each test calls static parsers with literal input,
 * and none needs the FX thread or shared state.
 */
package com.zentaria.f914.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.junit.jupiter.api.Test;

class MessageTextParsingTest {

    @Test
    void plainLinksAreTrimmedUnwrappedAndDeduplicated() {
        assertEquals(List.of("https://a.example/x", "https://b.example/y"), PlainMessageLinkExtractor.extractLinks(
                "see https://a.example/x, and [https://b.example/y] then 'https://a.example/x.'"));
        // Input of only whitespace gives an empty list, not null.
        assertEquals(List.of(), PlainMessageLinkExtractor.extractLinks(" "));
        // Links only: nothing but whitespace around at least one link.
        assertTrue(PlainMessageLinkExtractor.isLinksOnly("  https://a.example\n[https://b.example] "));
        assertFalse(PlainMessageLinkExtractor.isLinksOnly("go https://a.example"));
        // A stray "!" after the link is enough to make it not links-only.
        assertFalse(PlainMessageLinkExtractor.isLinksOnly("https://a.example !"));
        assertFalse(PlainMessageLinkExtractor.isLinksOnly("plain text"));
        // A null message is reported as not links-only rather than failing.
        assertFalse(PlainMessageLinkExtractor.isLinksOnly(null));
    }

    @Test
    void documentParserTurnsAnchorsAndBareUrlsIntoSpansOverTheDisplayText() {
        MessageTextDocument doc = MessageTextDocumentParser.parse(
                "Hi <a href=\"https://x.example/p\">docs</a> and https://y.example.<br/>[https://z.example]");
        // The anchor is replaced by its label and <br/> by a newline. Offsets: "Hi " is 3 chars,
        // so "docs" spans 3 to 7. The bare URL starts at 12 and its 17 chars end at 29, with the
        // trailing "." left outside the span. The bracketed URL starts at 32 after ".\n[".
        assertEquals("Hi docs and https://y.example.\n[https://z.example]", doc.text());
        assertEquals(List.of(
                new MessageTextLinkSpan(3, 7, "https://x.example/p"),
                new MessageTextLinkSpan(12, 29, "https://y.example"),
                new MessageTextLinkSpan(32, 49, "https://z.example")), doc.links());
        // Double-escaped markup is unescaped twice before anchors are matched.
        assertEquals(new MessageTextDocument("z", List.of(new MessageTextLinkSpan(0, 1, "https://z.example"))),
                MessageTextDocumentParser.parse("&amp;lt;a href=&amp;quot;https://z.example&amp;quot;&amp;gt;z&amp;lt;/a&amp;gt;"));
        // An empty label shows the href.
        assertEquals(new MessageTextDocument("https://e.example", List.of(new MessageTextLinkSpan(0, 17, "https://e.example"))),
                MessageTextDocumentParser.parse("<a href='https://e.example'></a>"));
        // A non-http href keeps its label as plain text without a link.
        assertEquals(new MessageTextDocument("click", List.of()),
                MessageTextDocumentParser.parse("<p><a href=javascript:alert(1)><b>click</b></a>"));
    }

    @Test
    void escapedAngleBracketsInPlainTextStayVisible() {
        // "&lt;name&gt;" becomes visible "<name>" and is not read as a tag. "Send <name> to " is
        // 15 chars, so the 17-char URL spans 15 to 32.
        assertEquals(new MessageTextDocument("Send <name> to https://a.example", List.of(new MessageTextLinkSpan(15, 32, "https://a.example"))),
                MessageTextDocumentParser.parse("Send &lt;name&gt; to https://a.example"));
    }

    @Test
    void graphemeBoundariesNeverSplitACombinedCharacter() {
        String text = "ae\u0301b"; // graphemes [0,1) [1,3) [3,4)
        // Index 2 falls between "e" and its combining accent, so the floor moves back to 1.
        assertEquals(1, EmojiTextSegmentation.floorBoundary(text, 2));
        assertEquals(3, EmojiTextSegmentation.floorBoundary(text, 3));
        // Indexes past the end clamp to the text length, 4; ceilBoundary likewise clamps -5 up to
        // 0.
        assertEquals(4, EmojiTextSegmentation.floorBoundary(text, 99));
        // The ceiling from inside the cluster moves forward past the accent, to 3.
        assertEquals(3, EmojiTextSegmentation.ceilBoundary(text, 2));
        assertEquals(0, EmojiTextSegmentation.ceilBoundary(text, -5));
        assertEquals(1, EmojiTextSegmentation.previousBoundary(text, 3));
        // From 2, which is not a boundary, the previous boundary is the cluster start 1, the same
        // as from 3.
        assertEquals(1, EmojiTextSegmentation.previousBoundary(text, 2));
        assertEquals(0, EmojiTextSegmentation.previousBoundary(text, 0));
        assertEquals(3, EmojiTextSegmentation.nextBoundary(text, 1));
        // At either end previousBoundary and nextBoundary stay where they are instead of stepping
        // outside the text.
        assertEquals(4, EmojiTextSegmentation.nextBoundary(text, 4));
        // The surrogate pair is one grapheme two chars wide, 1 to 3. Its last field is true here
        // and false for the plain letter.
        assertEquals(List.of(new EmojiTextSegmentation.Grapheme("a", 0, 1, false),
                        new EmojiTextSegmentation.Grapheme("\uD83D\uDE00", 1, 3, true)),
                EmojiTextSegmentation.split("a\uD83D\uDE00"));
    }

    @Test
    void mergeForwardRecordKeepsForwardedTextAsWritten() {
        // Members maps a sender to a NickName, and each AllMsg entry carries sender, time, type
        // and content. The first content holds a literal "&quot;" that must survive.
        String json = "{\"Members\":{\"alice@in.example\":{\"NickName\":\"Alice\"}},\"AllMsg\":["
                + "{\"CivetNo_domain\":\"alice@in.example\",\"MsgTIme\":\"2026-01-05 09:30:00 000\","
                + "\"MsgType\":\"Text\",\"MsgContent\":\"Write &quot; for a quote\"},"
                + "{\"CivetNo_domain\":\"alice@in.example\",\"MsgTIme\":\"2026-01-05 09:31:00 000\","
                + "\"MsgType\":\"Text\",\"MsgContent\":\"The minutes are in notes.pdf\"}]}";
        // The JSON is JSON-escaped before it is placed in the CDATA of the mergeforward body.
        String body = "<content><TYPE>mergeforward</TYPE><LEVEL>0</LEVEL><MSGID>alice_1</MSGID><SENDID>alice_1</SENDID>"
                + "<STRING></STRING><CONTENT><![CDATA[" + StringEscapeUtils.escapeJson(json) + "]]></CONTENT></content>";
        MergeForwardMessageSupport.ParsedMergeForward parsed = MergeForwardMessageSupport.parseBody(body);
        assertNotNull(parsed);
        // The summary is one "NickName:content" line per message, joined by newlines, with
        // "&quot;" left as written rather than unescaped.
        assertEquals("Alice:Write &quot; for a quote\nAlice:The minutes are in notes.pdf", parsed.getSummary());
    }

    @Test
    void hazardCardWithALocalizedSummaryObjectStillParses() {
        // The first option's summary is an object keyed by language instead of a string, and the
        // second option has no summary at all.
        String body = "{\"type\":\"hazard_diagnosis\",\"options\":["
                + "{\"id\":\"1\",\"title\":\"Exposed wiring\",\"summary\":{\"en\":\"Insulation is damaged\"}},"
                + "{\"id\":\"2\",\"title\":\"Blocked exit\"}]}";
        assertTrue(AiHazardMessageSupport.isHazardDiagnosisBody(body));
        assertEquals(List.of("Exposed wiring", "Blocked exit"), AiHazardMessageSupport.parseModel(body).getOptions().stream()
                .map(AiHazardMessageSupport.HazardOption::getTitle).toList());
    }
}
