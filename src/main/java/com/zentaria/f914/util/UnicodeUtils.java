package com.zentaria.f914.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Unicode工具类
 * 用于解码通用的HTML内容，特别是Unicode编码的字符
 */
public class UnicodeUtils {
    
    // Unicode解码正则表达式
    private static final Pattern UNICODE_PATTERN = Pattern.compile("\\\\[u]([0-9a-fA-F]{4})");
    
    /**
     * 如果是Unicode编码，则进行解码；
     * @param input 输入的HTML文本
     * @param type 转换后的文本类型：0--补充平面字符及emoji转为HTML实体, 其他--仅解码
     * @return 解码后的文本
     */
    public static String decodeIfUnicode(String input, int type) {
        // Null input returns null; an empty string runs through unchanged.
        if (input == null) {
            return null;
        }

        String unicodeText = decodeUnicodeEscapes(input);

        if (type == 0) {
            StringBuilder encoded = new StringBuilder();
            for (int i = 0; i < unicodeText.length(); i++) {
                int codePoint = unicodeText.codePointAt(i);
                if (Character.isSupplementaryCodePoint(codePoint)) {
                    // Example: U+1F4E2 becomes "&#x1f4e2;" in lowercase hex with no zero padding.
                    encoded.append("&#x").append(Integer.toHexString(codePoint)).append(";");
                    // A supplementary code point spans two chars, so the low surrogate is skipped
                    // here; without this it would be emitted again as a lone char.
                    i++; // 跳过第二个代理字符
                } else if (isEmoji(codePoint)) {
                    encoded.append("&#x").append(Integer.toHexString(codePoint)).append(";");
                } else {
                    // Only BMP values reach this branch, so the char cast loses nothing.
                    encoded.append((char) codePoint);
                }
            }
            return encoded.toString();
        }

        return unicodeText;
    }

    /**
     * 将文本中的 emoji 字符替换为 \\uXXXX 转义序列，
     * 中文等 BMP 普通字符保持原样。
     *
     * @param input 原始消息文本
     * @return emoji 已转义的文本
     */
    public static String escapeEmojiForTransport(String input) {
        // Null and empty input both give "", never null.
        if (input == null || input.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(input.length());
        // The index advances by charCount, so surrogate pairs are never split.
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            if (shouldEscapeForTransport(cp)) {
                for (char c : Character.toChars(cp)) {
                    sb.append(String.format("\\u%04X", (int) c));
                }
            } else {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * 从文本中移除不可见的 Unicode 字符，保留可见的 emoji。
     * <p>移除的字符包括：
     * <ul>
     *   <li>Variation Selectors (VS1-VS15: \uFE00-\uFE0E)</li>
     *   <li>Zero Width Joiner (\u200D)</li>
     *   <li>Zero Width Space (\u200B)</li>
     *   <li>Byte Order Mark (\uFEFF)</li>
     *   <li>Emoji Modifiers (skin-tone, U+1F3FB-U+1F3FF)</li>
     * </ul>
     *
     * @param input 原始字符串
     * @return 移除不可见字符后的字符串
     */
    public static String stripInvisibleChars(String input) {
        if (input == null) return null;
        // Remove Variation Selectors and zero-width characters
        return input.replaceAll("[\uFE00-\uFE0E\u200B\u200D\uFEFF]", "")
                    // Remove emoji skin tone modifiers (Fitzpatrick scale)
                    .replaceAll("\uD83C[\uDFFB-\uDFFF]", "");
    }

    /**
     * 安全截断字符串，不会在 surrogate pair 中间断开。
     *
     * @param input     原始字符串
     * @param maxLength 最大 code point 数量
     * @param suffix    超长时追加的后缀（如 "..."）
     * @return 截断后的字符串
     */
    public static String truncateSafe(String input, int maxLength, String suffix) {
        if (input == null) return "";
        int cpCount = input.codePointCount(0, input.length());
        // Length is compared in code points, not chars, so a string of emoji is not counted twice.
        if (cpCount <= maxLength) return input;
        // Find the char index for maxLength code points
        int endIndex = input.offsetByCodePoints(0, maxLength);
        // The suffix is added only on truncation and does not count toward maxLength.
        return input.substring(0, endIndex) + suffix;
    }

    /**
     * 安全截断字符串（默认后缀 "…"）。
     */
    public static String truncateSafe(String input, int maxLength) {
        return truncateSafe(input, maxLength, "…");
    }

    /**
     * 解码Unicode转义序列
     * @param input 包含Unicode转义序列的字符串
     * @return 解码后的字符串
     */
    private static String decodeUnicodeEscapes(String input) {
        if (input == null) {
            return null;
        }
        
        // 首先尝试使用 unescapeJava 方法解码
        try {
            return StringEscapeUtils.unescapeJava(input);
        } catch (Exception e) {
            // 如果 unescapeJava 失败，使用正则表达式手动解码
            StringBuffer result = new StringBuffer();
            Matcher matcher = UNICODE_PATTERN.matcher(input);
            
            while (matcher.find()) {
                String unicode = matcher.group(1);
                try {
                    int charCode = Integer.parseInt(unicode, 16);
                    // Four hex digits always fit in a char, so each escape maps to one UTF-16
                    // unit; a pair of escapes rebuilds a surrogate pair.
                    char character = (char) charCode;
                    matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(character)));
                } catch (Exception ex) {
                    // 如果解码失败，保持原样
                    matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(0)));
                }
            }
            
            matcher.appendTail(result);
            return result.toString();
        }
    }

    // Emoji code point ranges (common emoji blocks)
    private static boolean isEmoji(int codePoint) {
        // These values are all above U+FFFF, so callers that test isSupplementaryCodePoint first
        // never reach this branch with them.
        return codePoint >= 0x1F300 && codePoint <= 0x1F9FF; // Misc Symbols, Emoticons, Transport
    }

    private static boolean shouldEscapeForTransport(int codePoint) {
        return Character.isSupplementaryCodePoint(codePoint)
                || isEmoji(codePoint)
                // Misc symbols, dingbats, variation selectors and zero width joiner
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0xFE00 && codePoint <= 0xFE0F)
                || codePoint == 0x200D;
    }

    public static void main(String[] args) {
        String input = "<h1 style='font-size:16px;margin-bottom:0;'>【 2025 相信 APP 滿意度與使用體驗調查－加開中！ 】</h1>"
                + "<p style='font-size:12px;margin-top:0;margin-bottom:0;'>2025 相信 APP 滿意度<br>調查進入最後階段 \uD83D\uDCE2\n"
                + "只要 3 分鐘，分享您對日常功能與未來新功能的想法 \uD83D\uDCA1</p>"
                + "<p style='font-size:12px;margin-top:0; color: gray;'>2025-10-02 11:45:01</p>"
                + "<a href='https://portal.example/Open/oauth/APP_ID/Vote/2510'><img src='https://media.example/group1/M00/6B/E2/CoaWDGjM16CEPT16AAAAAAddhJc219.png' width='600' style='border:none;'/></a>";
        decodeIfUnicode(input, 0);
    }
}
