/*
 * Static helpers for HTML-like text. They detect whether text contains tags and check that markup
 * uses only a, br and p, with no comments, DOCTYPE or processing instructions. Others count
 * case-insensitive substring hits, escape special characters, and split plain text into
 * fixed-width pieces joined by <br>. processPlainTextWithBreaks marks break points before
 * escaping, so only its own breaks become live markup.
 */
package com.zentaria.f914.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
    /**
     * The first pattern matches only tags that carry at least one attribute-like word, such as <a
     * href=x>. Attribute-free tags like <br> or <p/> are left to the second pattern.
     */
    private static final Pattern[] HTML_PATTERNS = {
            // 处理开始标签、结束标签和自闭合标签
            Pattern.compile("<(/)?([a-zA-Z][a-zA-Z0-9]*)(\\s+[a-zA-Z][a-zA-Z0-9]*(\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^'\"<>\\s]+))?\\s*(/)?>)", Pattern.CASE_INSENSITIVE),
            // 匹配自闭合标签
            Pattern.compile("<[a-zA-Z]+\\s*/?>", Pattern.CASE_INSENSITIVE),
            //匹配Doctype 不支持含有“>”的书写形式
            Pattern.compile("<!DOCTYPE\\s+[^>]+>", Pattern.CASE_INSENSITIVE),
    };

    //添加支持的元素标签
    private static final String[] SIMPLE_TAGS = {"a", "br", "p"};

    /**
     * 匹配注释 DTD 和 处理指令的正则表达式
     */
    private static final Pattern SPECIAL_PATTERN = Pattern.compile(
            "(?s)<\\s*!(?:--.*?--|DOCTYPE\\b[^>]*?)\\s*>|(?s)<\\s*\\?[\\s\\S]*?\\?>",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * 匹配所有标签的正则表达式（带捕获组，用于提取标签名）
     * <p>
     * 正则表达式解析：
     * 1. <\s*            ： 匹配开标签符 '<'，并允许它后面立即跟一个或多个空白字符（兼容 < br >）。
     * 2. /?              ： 可选匹配可能存在的斜杠 '/'，用它来区分开闭合标签。
     * 3. \s*             ： 允许在 / 和 标签名之间存在空格（兼容 </ a>）。
     * 4. ([a-zA-Z]...)   ： 捕获核心标签名称。
     * 5. \b              ： 单词边界。标签名后紧跟中文字符时边界不成立，不作为标签匹配。
     * 6. [^>]*           ： 匹配标签名后的任意属性内容，直到 '>' 为止。
     * 7. >               ： 匹配标签的结束符号。
     */
    private static final Pattern TAG_PATTERN = Pattern.compile(
            "<\\s*/?\\s*([a-zA-Z][a-zA-Z0-9]*)\\b[^>]*>",
            Pattern.CASE_INSENSITIVE
    );




    /**
     * 判断字符串是否包含HTML标签
     *
     * @param text 要检查的文本
     * @return 如果包含HTML标签返回true，否则返回false
     */
    public static boolean containsHtmlTags(String text) {

        if (text == null || text.trim().isEmpty()) {
            return false;
        }

        // 快速检查：如果不包含'<'字符，显然不可能包含HTML标签
        if (text.indexOf('<') == -1) {
            return false;
        }

        // 检查是否匹配任何HTML标签模式
        for (Pattern pattern : HTML_PATTERNS) {
            if (pattern.matcher(text).find()) {
                return true;
            }
        }

        return false;
    }


    public static boolean isSimpleHtml(String html) {
        // 1. 空安全校验：空字符串通常被定义为安全（或无内容）
        if (html == null || html.trim().isEmpty()) {
            return true;
        }

        // 2. 粗筛：如果能先找到注释、DTD 或处理指令，直接返回 false
        if (SPECIAL_PATTERN.matcher(html).find()) {
            return false;
        }

        // 3. 细筛：查找所有 HTML 标签
        Matcher matcher = TAG_PATTERN.matcher(html);
        // Text with no tags at all passes as simple. Example: "<p>Hi<br/></p>" passes, while
        // "<b>x</b>" fails at its first tag.
        while (matcher.find()) {
            // Lowercasing lets <BR> or <P> match the all-lowercase whitelist.
            String tagName = matcher.group(1).toLowerCase();

            // 4. 比对：标签在白名单中吗？不在，直接返回 false
            boolean isAllowed = false;
            for (String simpleTag : SIMPLE_TAGS) {
                if (simpleTag.equals(tagName)) {
                    isAllowed = true;
                    break;
                }
            }

            if (!isAllowed) {
                return false;
            }
        }

        // 注释/DTD/处理指令检查通过，且所有标签都在白名单中，则视为简单 HTML
        return true;
    }

    public static int countOccurrences(String html, String target) {
        if (html == null || target == null || target.isEmpty()) {
            return 0;
        }

        String lowerHtml = html.toLowerCase();
        String lowerTarget = target.toLowerCase();

        int count = 0;
        // After a hit the index jumps past the match, so matches never overlap: "aaaa" contains
        // "aa" twice, not three times.
        for (int i = 0; i <= lowerHtml.length() - lowerTarget.length(); i++) {
            if (lowerHtml.startsWith(lowerTarget, i)) {
                count++;
                i += lowerTarget.length() - 1;
            }
        }
        return count;
    }
    /**
     * HTML特殊字符转义
     */
    public static String escapeHtml(String input) {
        if (input == null) {
            return "";
        }

        return input
                .replace("&", "&amp;")    // 必须最先转义
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }


    /**
     * 纯文本换行处理：每 maxChars 个字符插入一个 HTML 换行
     */
    public static String processPlainTextWithBreaks(String text, int maxChars) {
        // text must not be null. The marker contains no character that escapeHtml changes, so it
        // survives escaping. Example: "a<bcd" with maxChars 3 becomes "a<b###BR###cd", then
        // "a&lt;b###BR###cd", then "a&lt;b<br>cd".
        if (text.isEmpty()) {
            return "";
        }

        // 1. 直接在原始字符串中标记换行位置
        String markedText = insertLineBreakMarkers(text, maxChars);

        // 2. 转义其他特殊字符（保持标记不变）
        String escaped = escapeHtml(markedText);

        // 3. 替换标记为HTML换行
        String result = escaped.replaceAll("###BR###", "<br>");

        return result;
    }

    /**
     * 在原始字符串中插入换行标记
     */
    private static String insertLineBreakMarkers(String text, int maxChars) {
        StringBuilder sb = new StringBuilder();
        int length = text.length();

        // Chunks are counted in Java chars before escaping, so a '<' still takes one slot.
        // maxChars must be positive for i to advance.
        for (int i = 0; i < length; i += maxChars) {
            int end = Math.min(i + maxChars, length);
            sb.append(text, i, end);

            // 如果不是最后一段，添加换行标记
            if (end < length) {
                sb.append("###BR###"); // 使用不会出现在正常文本中的标记
            }
        }

        return sb.toString();
    }
}
