/*
 * Turns raw AI service replies into a list of rewrite candidates or a grammar proofread result,
 * and renders proofread results for display. Both public parsers first pass the reply through
 * unwrapResponseContent, which cuts out the JSON object after a "content=" marker. They then try
 * JSON parsing, falling back to blank-line splitting for rewrites and to fallback or error results
 * for proofreading. Rewrite texts are gathered by a recursive walk that tries groups of known keys
 * in priority order. toPlainProofreadText and toProofreadDisplayHtml derive plain text or a themed
 * standalone HTML page from a proofread result, each preferring a different stored field.
 */
package com.zentaria.f914.messages.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public final class AiWritingRewriteParser {
    private AiWritingRewriteParser() {
    }

    /**
     * A blank reply returns an empty mutable list, while every other path returns an unmodifiable
     * list. The final stream trims, drops blanks and removes duplicates in first-seen order, so
     * ["A", " A ", ""] yields just [A].
     */
    public static List<String> parseRewriteVersions(String response) {
        List<String> versions = new ArrayList<>();
        if (StringUtils.isBlank(response)) {
            return versions;
        }
        String normalized = unwrapResponseContent(response);
        try {
            JsonElement element = JsonParser.parseString(normalized);
            collectRewriteTexts(element, versions);
        } catch (RuntimeException ex) {
            // Text that JsonParser rejects is treated as plain prose and split on blank lines.
            versions.addAll(splitRewriteText(normalized));
        }
        // Also covers JSON that parsed but yielded no text, such as {} or an object with none of
        // the known keys.
        if (versions.isEmpty()) {
            versions.addAll(splitRewriteText(normalized));
        }
        return versions.stream()
                .map(StringUtils::trimToEmpty)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .toList();
    }

    /**
     * A blank reply gives the original text back without error, whereas unparseable or non-object
     * JSON gives an error result with an empty message.
     */
    public static AiGrammarProofreadResult parseGrammarProofreadResult(String response, String originalText) {
        if (StringUtils.isBlank(response)) {
            return AiGrammarProofreadResult.fallback(originalText);
        }
        String normalized = unwrapResponseContent(response);
        try {
            JsonElement element = JsonParser.parseString(normalized);
            if (!element.isJsonObject()) {
                return AiGrammarProofreadResult.error("");
            }
            JsonObject root = element.getAsJsonObject();
            // A missing or null resultCode counts as 0, so only an explicit 200 reaches the
            // success path; the error message is read from "result" first, then "message".
            int resultCode = root.has("resultCode") && !root.get("resultCode").isJsonNull()
                    ? root.get("resultCode").getAsInt()
                    : 0;
            if (resultCode != 200) {
                return AiGrammarProofreadResult.error(readString(root, "result", "message"));
            }
            // A successful reply without an object-valued "result" is handled like an empty reply:
            // the original text comes back with no error.
            JsonObject result = root.has("result") && root.get("result").isJsonObject()
                    ? root.getAsJsonObject("result")
                    : null;
            if (result == null) {
                return AiGrammarProofreadResult.fallback(originalText);
            }
            // Takes the first present non-null key among correctString, correctText and text; a
            // blank value falls back to originalText.
            String correctedText = StringUtils.defaultIfBlank(
                    readString(result, "correctString", "correctText", "text"),
                    originalText);
            String correctedHtml = readString(result, "correctResultHtml", "html");
            String instructions = normalizeInstructions(
                    readString(result, "correctInstructions", "instructions"));
            // Boxed so that a missing or null flag stays null, distinct from an explicit false.
            Boolean hasCorrection = result.has("hasCorrection") && !result.get("hasCorrection").isJsonNull()
                    ? result.get("hasCorrection").getAsBoolean()
                    : null;
            return new AiGrammarProofreadResult(
                    correctedText,
                    correctedHtml,
                    instructions,
                    hasCorrection,
                    false,
                    "");
        } catch (RuntimeException ex) {
            // Failures while reading fields, such as a non-numeric resultCode, become an error
            // result with an empty message.
            return AiGrammarProofreadResult.error("");
        }
    }

    /**
     * Only the first "content=" counts. For example, `x content= {"a":1} tail` gives {"a":1}. If
     * no balanced object follows the marker, the text after the marker is returned. With no
     * marker, the whole trimmed reply is returned.
     */
    static String unwrapResponseContent(String response) {
        String trimmed = StringUtils.trimToEmpty(response);
        int contentIndex = trimmed.indexOf("content=");
        if (contentIndex >= 0) {
            String content = trimmed.substring(contentIndex + "content=".length()).trim();
            String json = extractFirstJsonObject(content);
            return StringUtils.defaultIfBlank(json, content);
        }
        return trimmed;
    }

    /**
     * Brace matcher that starts at the first '{' and counts depth only outside quoted strings,
     * returning the text through the brace that brings depth back to 0. For example, `a {"k":"}"}
     * b` gives {"k":"}"}, because the quoted '}' is ignored. An unbalanced object gives "".
     */
    private static String extractFirstJsonObject(String text) {
        int start = text.indexOf('{');
        if (start < 0) {
            return "";
        }
        boolean inString = false;
        boolean escaping = false;
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            char ch = text.charAt(i);
            // The character after a backslash is skipped, so an escaped quote does not toggle
            // inString.
            if (escaping) {
                escaping = false;
                continue;
            }
            if (ch == '\\') {
                escaping = true;
                continue;
            }
            if (ch == '"') {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    return text.substring(start, i + 1);
                }
            }
        }
        return "";
    }

    /**
     * Primitives are added trimmed, and array items are visited in order. For an object, only the
     * first key whose value yields text contributes, checked across three groups: list keys, then
     * text keys, then wrapper keys. So {"text":"a","versions":["b","c"]} yields [b, c] only.
     */
    private static void collectRewriteTexts(JsonElement element, List<String> versions) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonPrimitive()) {
            String text = element.getAsString().trim();
            if (StringUtils.isNotBlank(text)) {
                versions.add(text);
            }
            return;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                collectRewriteTexts(item, versions);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        if (collectFirstMatchingJsonValue(object, versions, "versions", "results", "items", "list", "rewrites")) {
            return;
        }
        if (collectFirstMatchingJsonValue(object, versions, "content", "text", "rewriteText", "message")) {
            return;
        }
        collectFirstMatchingJsonValue(object, versions, "data", "result");
    }

    /**
     * Success is measured by the list growing. A present key that yields nothing, such as an empty
     * array, lets the next key be tried.
     */
    private static boolean collectFirstMatchingJsonValue(JsonObject object, List<String> versions, String... keys) {
        for (String key : keys) {
            if (!object.has(key)) {
                continue;
            }
            int before = versions.size();
            collectRewriteTexts(object.get(key), versions);
            if (versions.size() > before) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on blank lines, meaning a newline, optional whitespace and another newline, which
     * also covers \r\n\r\n. Each chunk loses a leading numbering or bullet prefix, so "1. Hi\n\n2)
     * Hello" gives [Hi, Hello].
     */
    private static List<String> splitRewriteText(String text) {
        List<String> versions = new ArrayList<>();
        String value = StringUtils.trimToEmpty(text);
        if (value.isEmpty()) {
            return versions;
        }
        String[] lines = value.split("\\n\\s*\\n");
        for (String line : lines) {
            // The number must be followed by one of . 、 : ： or ), so "Version 3: text" and "3)
            // text" are stripped but "3 apples" is kept.
            String normalized = line.replaceAll("^\\s*(版本|Version)?\\s*\\d+[\\.、:：\\)]\\s*", "")
                    .replaceAll("^\\s*[-*]\\s*", "")
                    .trim();
            if (StringUtils.isNotBlank(normalized)) {
                versions.add(normalized);
            }
        }
        // If every chunk was only a prefix, such as "1.", the whole trimmed text is kept, so
        // non-blank input never yields an empty list.
        if (versions.isEmpty()) {
            versions.add(value);
        }
        return versions;
    }

    /**
     * The first key present with a non-null value wins even if its string is blank, so later keys
     * are not consulted; callers apply defaultIfBlank themselves.
     */
    private static String readString(JsonObject object, String... keys) {
        if (object == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (object.has(key) && !object.get(key).isJsonNull()) {
                return object.get(key).getAsString();
            }
        }
        return "";
    }

    /**
     * A JSON array of strings is joined with newlines, so ["Fix comma","Add period"] becomes two
     * lines. Any other text is returned trimmed.
     */
    private static String normalizeInstructions(String value) {
        String text = StringUtils.trimToEmpty(value);
        if (text.startsWith("[") && text.endsWith("]")) {
            try {
                JsonArray array = JsonParser.parseString(text).getAsJsonArray();
                List<String> lines = new ArrayList<>();
                for (JsonElement element : array) {
                    if (element != null && !element.isJsonNull()) {
                        lines.add(element.getAsString());
                    }
                }
                return String.join("\n", lines);
            } catch (RuntimeException ignored) {
                return text;
            }
        }
        return text;
    }

    /**
     * hasError separates failures from results; errorMessage may be empty even when hasError is
     * true.
     */
    public record AiGrammarProofreadResult(
            String proofreadText,
            String proofreadHtml,
            String suggestionsText,
            Boolean hasCorrection,
            boolean hasError,
            String errorMessage) {

        /**
         * A null original becomes "", and the result carries no error and no correction flag.
         */
        public static AiGrammarProofreadResult fallback(String originalText) {
            return new AiGrammarProofreadResult(StringUtils.defaultString(originalText), "", "", null, false, "");
        }

        public static AiGrammarProofreadResult error(String errorMessage) {
            return new AiGrammarProofreadResult("", "", "", null, true, StringUtils.defaultString(errorMessage));
        }

        /**
         * True for a fallback carrying non-blank original text too, since it only checks for no
         * error and non-blank plain text.
         */
        public boolean hasUsableCorrection() {
            return !hasError && StringUtils.isNotBlank(toPlainProofreadText(this));
        }
    }

    public static String toPlainProofreadText(AiGrammarProofreadResult result) {
        if (result == null) {
            return "";
        }
        if (StringUtils.isNotBlank(result.proofreadText())) {
            return result.proofreadText();
        }
        String html = StringUtils.defaultString(result.proofreadHtml());
        if (StringUtils.isBlank(html)) {
            return "";
        }
        String text = html.replaceAll("(?is)<del>.*?</del>", "")
                .replaceAll("(?is)<ins>(.*?)</ins>", "$1")
                .replaceAll("(?is)<br\\s*/?>", "\n")
                .replaceAll("(?is)</p>", "\n")
                .replaceAll("(?is)<[^>]+>", "");
        return StringEscapeUtils.unescapeHtml4(text).trim();
    }

    /**
     * Uses the dark palette.
     */
    public static String toProofreadDisplayHtml(AiGrammarProofreadResult result) {
        return toProofreadDisplayHtml(result, true);
    }

    /**
     * Filtered HTML is used when present; otherwise the plain text is HTML-escaped, so a null
     * result renders an empty body.
     */
    public static String toProofreadDisplayHtml(AiGrammarProofreadResult result, boolean darkTheme) {
        String html = result == null ? "" : StringUtils.defaultString(result.proofreadHtml());
        String body = StringUtils.isNotBlank(html)
                ? sanitizeProofreadHtml(html)
                : StringEscapeUtils.escapeHtml4(toPlainProofreadText(result));
        String foreground = darkTheme ? "#f1f5fb" : "#1f2937";
        String muted = darkTheme ? "#aeb7c7" : "#64748b";
        String insertColor = darkTheme ? "#8e9cff" : "#4f5fd1";
        String background = darkTheme ? "#252b36" : "#eef1f5";
        // formatted fills the five %s slots in order: background, foreground, muted, insert color
        // and body. The CSS shows del as muted struck text, ins as bold accent text and sup as a
        // small round badge.
        return """
                <!doctype html><html><head><meta charset="UTF-8"><style>\
                html,body{margin:0;padding:0;background:%s;color:%s;font-family:-apple-system,BlinkMacSystemFont,'Segoe UI','Noto Sans TC',sans-serif;font-size:15px;line-height:1.75;overflow-wrap:anywhere;}\
                p{margin:0 0 10px;}p:last-child{margin-bottom:0;}\
                del{color:%s;text-decoration:line-through;}ins{color:%s;text-decoration:none;font-weight:600;}\
                sup{display:inline-block;min-width:14px;height:14px;margin-left:2px;border-radius:8px;background:#f59e0b;color:#fff;font-size:10px;font-weight:700;line-height:14px;text-align:center;vertical-align:super;}\
                ul,ol{margin:0 0 10px;padding-left:24px;}\
                </style></head><body>%s</body></html>""".formatted(background, foreground, muted, insertColor, body);
    }

    /**
     * Drops comments and doctype, then script, style, iframe, object, embed and form elements with
     * their content, then any leftover opening or self-closing tags of those names.
     */
    private static String sanitizeProofreadHtml(String html) {
        String sanitized = html
                .replaceAll("(?is)<!--.*?-->|<!doctype[^>]*>", "")
                .replaceAll("(?is)<(script|style|iframe|object|embed|form)\\b[^>]*>.*?</\\1>", "")
                .replaceAll("(?is)<(script|style|iframe|object|embed|form)\\b[^>]*/?>", "");
        // Rewrites allowed opening tags to their bare name, which drops every attribute, so <p
        // class="x"> becomes <p> and <br/> becomes <br>.
        sanitized = sanitized.replaceAll("(?is)<\\s*(p|br|strong|b|em|i|u|del|ins|sup|ul|ol|li|div|span|h[1-6])\\b[^>]*>", "<$1>");
        // Removes every remaining opening or closing tag whose name is not on the list, so <a
        // href="x">t</a> leaves just t.
        return sanitized.replaceAll(
                "(?is)<(?!/?(?:p|br|strong|b|em|i|u|del|ins|sup|ul|ol|li|div|span|h[1-6])(?:\\s|/?>))[^>]+>",
                "");
    }
}
