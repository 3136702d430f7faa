/*
 * Turns a message into a standalone HTML page and writes it to a temporary UTF-8 file that an
 * embedded browser can load by file URI. build picks light or dark page colours, falls back to a
 * generic font family when none is given, and HTML-escapes the text so it renders as literal
 * characters. writeTemporary then persists that markup and registers the file for deletion when
 * the JVM exits.
 */
package com.zentaria.f914.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

final class LongMessageHtmlDocument {

    private LongMessageHtmlDocument() {
    }

    /**
     * The Content-Security-Policy meta tag allows only inline styles, so the page loads nothing
     * beyond this markup. pre-wrap keeps the message's own line breaks and runs of spaces,
     * overflow-wrap breaks very long words, and the emoji fonts sit after the language font stack
     * as fallbacks.
     */
    static String build(String text, boolean darkModeEnabled, String webFontStack) {
        String background = darkModeEnabled ? "#202124" : "#ffffff";
        String foreground = darkModeEnabled ? "#e8eaed" : "#202124";
        String fontStack = StringUtils.defaultIfBlank(webFontStack, "sans-serif");
        return "<!doctype html><html><head><meta charset=\"UTF-8\">"
                + "<meta http-equiv=\"Content-Security-Policy\" "
                + "content=\"default-src &#39;none&#39;; style-src &#39;unsafe-inline&#39;\">"
                + "<style>"
                + "html,body{margin:0;min-height:100%;background:" + background + ";color:" + foreground + ";}"
                + "body{padding:20px;box-sizing:border-box;}"
                + ".message{white-space:pre-wrap;overflow-wrap:anywhere;user-select:text;"
                + "font-family:" + fontStack + ",'Segoe UI Emoji','Apple Color Emoji','Noto Color Emoji',"
                + "'Segoe UI Symbol',sans-serif;font-size:16px;line-height:1.55;}"
                + "</style></head><body><div class=\"message\">" + escape(text)
                + "</div></body></html>";
    }

    static Path writeTemporary(String html) throws IOException {
        Path file = Files.createTempFile("believe-long-message-", ".html");
        Files.writeString(file, StringUtils.defaultString(html), StandardCharsets.UTF_8);
        file.toFile().deleteOnExit();
        return file;
    }

    /**
     * The ampersand must be replaced first, because doing it later would turn the entities
     * produced by the other replacements into "&amp;lt;" and the like. A null text becomes an
     * empty body.
     */
    private static String escape(String text) {
        return StringUtils.defaultString(text)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
