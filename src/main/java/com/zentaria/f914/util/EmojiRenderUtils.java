/*
 * Turns a string into JavaFX nodes in which emoji are drawn by the Gluon emoji library where
 * possible. createNodes first calls prepareSpriteLoader to try, by reflection, to swap Gluon's
 * sprite loader for a non-downloadable one. It then uses splitSegments to cut the text into plain
 * and emoji runs: plain runs become Text nodes, and emoji runs go to TextUtils, falling back to a
 * Text in a color emoji font when that throws. The class-level spriteAvailable flag and failure
 * count are shared by all calls, so after three failures every later emoji uses the font fallback.
 * The public toEmojiNodes variants then style only the plain Text nodes.
 */
package com.zentaria.f914.util;

import com.gluonhq.emoji.util.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javafx.scene.Node;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmojiRenderUtils {
    private static final Logger logger = LoggerFactory.getLogger(EmojiRenderUtils.class);

    // Gluon emoji 以 sprite 圖片渲染；失敗達 MAX_SPRITE_FAILURES 次後停用 sprite，
    // 後續 emoji 直接走系統彩色 emoji 字型。
    private static volatile boolean spriteAvailable = true;
    /**
     * Incremented for each emoji run whose sprite conversion throws; reaching MAX_SPRITE_FAILURES
     * clears spriteAvailable.
     */
    private static int spriteFailCount = 0;
    private static final int MAX_SPRITE_FAILURES = 3;
    /**
     * Set on the first prepareSpriteLoader call before any reflection runs, so the loader swap is
     * tried at most once per class load, even if it fails.
     */
    private static volatile boolean spriteLoaderPrepared = false;

    /**
     * Key put in a fallback Text node's properties map so the styling loops can recognise the node
     * and skip it.
     */
    private static final String EMOJI_FALLBACK_MARKER = "emojiTextFallback";
    private static final String EMOJI_FONT_FAMILY = detectEmojiFont();

    private EmojiRenderUtils() {
    }

    /**
     * Maps os.name to a color emoji font family: a name containing "win" gets Segoe UI Emoji and
     * one containing "mac" gets Apple Color Emoji. Anything else, including a missing property
     * (read as an empty string), gets Noto Color Emoji.
     */
    private static String detectEmojiFont() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return "Segoe UI Emoji";
        if (os.contains("mac")) return "Apple Color Emoji";
        return "Noto Color Emoji";
    }

    /**
     * Builds the Text used when sprites fail or are disabled. The marker makes toEmojiNodes and
     * toEmojiNodesWithClass leave the node unstyled, so a caller's style cannot replace the emoji
     * font set here.
     */
    private static Text createEmojiTextFallback(String emojiText, double size) {
        Text fallback = new Text(emojiText);
        fallback.setFont(Font.font(EMOJI_FONT_FAMILY, size));
        fallback.getProperties().put(EMOJI_FALLBACK_MARKER, Boolean.TRUE);
        return fallback;
    }

    private static boolean isEmojiTextFallback(Node node) {
        return Boolean.TRUE.equals(node.getProperties().get(EMOJI_FALLBACK_MARKER));
    }

    /**
     * 若 Gluon emoji 目前使用 downloadable sprite loader，嘗試以反射換成 bundled/offline loader。
     */
    private static synchronized void prepareSpriteLoader() {
        if (spriteLoaderPrepared) {
            return;
        }
        spriteLoaderPrepared = true;
        try {
            Class<?> emojiImageUtilsClass = Class.forName("com.gluonhq.emoji.util.EmojiImageUtils");
            Field emojiSpriteLoaderField = findSpriteLoaderField(emojiImageUtilsClass);
            // With no matching field the default loader is kept and nothing else is attempted.
            if (emojiSpriteLoaderField == null) {
                logger.debug("Gluon emoji sprite loader 欄位不存在，使用預設 loader");
                return;
            }

            emojiSpriteLoaderField.setAccessible(true);
            Object currentLoader = emojiSpriteLoaderField.get(null);
            // A null loader is treated like a downloadable one and replaced; an existing
            // non-downloadable loader is left alone.
            if (currentLoader != null && !isDownloadableLoader(currentLoader)) {
                logger.debug("Gluon emoji 已使用 bundled/offline sprite loader: {}", currentLoader.getClass().getName());
                return;
            }

            Class<?> fieldType = emojiSpriteLoaderField.getType();
            // Candidates are ServiceLoader providers of the field's own type, so any of them can
            // be stored in the static field; the first whose class name lacks "downloadable" wins.
            for (Object candidate : ServiceLoader.load(fieldType)) {
                if (candidate != null && !isDownloadableLoader(candidate)) {
                    emojiSpriteLoaderField.set(null, candidate);
                    logger.info("Gluon emoji sprite loader 切換為 bundled/offline 實作: {}", candidate.getClass().getName());
                    return;
                }
            }

            // Last resort: a loader built from a fixed list of class names, stored only if it is
            // an instance of the field's type, so an object of an unrelated class is never
            // assigned.
            Object knownOfflineLoader = instantiateKnownOfflineLoader();
            if (knownOfflineLoader != null && fieldType.isInstance(knownOfflineLoader)) {
                emojiSpriteLoaderField.set(null, knownOfflineLoader);
                logger.info("Gluon emoji sprite loader 切換為反射找到的 offline 實作: {}", knownOfflineLoader.getClass().getName());
            }
        } catch (ReflectiveOperationException | RuntimeException | ServiceConfigurationError e) {
            // Any reflective, runtime or provider-configuration error keeps whatever loader is in
            // place, and no retry happens because spriteLoaderPrepared is already true.
            logger.debug("Gluon emoji offline sprite loader 準備失敗，保留預設 loader", e);
        }
    }

    /**
     * Returns the first declared field whose type name contains "emojispriteloader", or whose name
     * contains "loader" while its type name contains "emoji", ignoring case. getDeclaredFields has
     * no guaranteed order, so if several fields match, which one is picked is not fixed.
     */
    private static Field findSpriteLoaderField(Class<?> emojiImageUtilsClass) {
        for (Field field : emojiImageUtilsClass.getDeclaredFields()) {
            String fieldName = field.getName().toLowerCase();
            String typeName = field.getType().getName().toLowerCase();
            if (typeName.contains("emojispriteloader") || (fieldName.contains("loader") && typeName.contains("emoji"))) {
                return field;
            }
        }
        return null;
    }

    /**
     * Classifies a loader only by whether its runtime class name contains "downloadable", ignoring
     * case.
     */
    private static boolean isDownloadableLoader(Object loader) {
        return loader.getClass().getName().toLowerCase().contains("downloadable");
    }

    /**
     * Tries each name in order and returns a new instance of the first class that loads and has an
     * accessible no-argument constructor, or null if none does. A constructor that throws counts
     * as a miss, since InvocationTargetException is a ReflectiveOperationException.
     */
    private static Object instantiateKnownOfflineLoader() {
        String[] candidateClassNames = {
                "com.gluonhq.emoji.OfflineEmojiSpriteLoader",
                "com.gluonhq.emoji.offline.OfflineEmojiSpriteLoader",
                "com.gluonhq.emoji.util.OfflineEmojiSpriteLoader",
                "com.gluonhq.emoji.impl.OfflineEmojiSpriteLoader"
        };

        for (String className : candidateClassNames) {
            try {
                Class<?> loaderClass = Class.forName(className);
                Constructor<?> constructor = loaderClass.getDeclaredConstructor();
                return constructor.newInstance();
            } catch (ReflectiveOperationException ignored) {
                // 找不到就試下一個類別名稱。
            }
        }
        return null;
    }

    /**
     * Applies the inline style only to plain Text nodes that are not emoji fallbacks; a null or
     * empty style returns the nodes unchanged. The list always holds at least one node, because
     * null or empty text yields one empty Text.
     */
    public static List<Node> toEmojiNodes(String text, double size, String textStyle) {
        List<Node> nodes = createNodes(text, size);

        if (textStyle == null || textStyle.isEmpty()) {
            return nodes;
        }

        for (Node node : nodes) {
            if (node instanceof Text && !isEmojiTextFallback(node)) {
                ((Text) node).setStyle(textStyle);
            }
        }
        return nodes;
    }

    /**
     * Works like toEmojiNodes but adds a CSS style class instead of an inline style, with the same
     * skipping of fallback nodes.
     */
    public static List<Node> toEmojiNodesWithClass(String text, double size, String textStyleClass) {
        List<Node> nodes = createNodes(text, size);

        if (textStyleClass == null || textStyleClass.isEmpty()) {
            return nodes;
        }

        for (Node node : nodes) {
            if (node instanceof Text && !isEmojiTextFallback(node)) {
                ((Text) node).getStyleClass().add(textStyleClass);
            }
        }
        return nodes;
    }

    /**
     * Appends the nodes in order after any children the flow already has.
     */
    public static void appendToFlow(TextFlow textFlow, String text, double size, String textStyle) {
        textFlow.getChildren().addAll(toEmojiNodes(text, size, textStyle));
    }

    /**
     * Emoji runs are converted one at a time, so a failure affects only the run that threw: that
     * run gets a font fallback, while other runs still use sprites until the limit is hit. Only
     * RuntimeException is caught; an Error from TextUtils propagates.
     */
    private static List<Node> createNodes(String text, double size) {
        prepareSpriteLoader();
        List<Node> nodes = new ArrayList<>();
        for (TextSegment segment : splitSegments(text)) {
            if (segment.emoji) {
                if (!spriteAvailable) {
                    nodes.add(createEmojiTextFallback(segment.value, size));
                    continue;
                }
                try {
                    nodes.addAll(TextUtils.convertToTextAndImageNodes(segment.value, size));
                } catch (RuntimeException e) {
                    nodes.add(createEmojiTextFallback(segment.value, size));
                    // With MAX_SPRITE_FAILURES at 3, the third failure turns sprites off for all
                    // later calls; the run that tripped it has already been added as a fallback.
                    if (++spriteFailCount >= MAX_SPRITE_FAILURES) {
                        spriteAvailable = false;
                        logger.warn("Gluon emoji sprite 連續 {} 次失敗，停用 sprite 渲染"
                                        + "（fallback 系統 emoji 字型: {}）: {}",
                                spriteFailCount, EMOJI_FONT_FAMILY, e.getMessage());
                    }
                }
            } else {
                nodes.add(new Text(segment.value));
            }
        }
        return nodes;
    }

    /**
     * Casts a wider net than splitSegments, matching a lone joiner, selector or modifier too. The
     * index steps over the low surrogate of a supplementary code point, so each pair is tested
     * once as a whole.
     */
    public static boolean containsEmojiCandidate(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }

        for (int i = 0; i < text.length(); i++) {
            int codePoint = text.codePointAt(i);
            if (isEmojiCandidate(codePoint)) {
                return true;
            }
            if (Character.isSupplementaryCodePoint(codePoint)) {
                i++;
            }
        }
        return false;
    }

    /**
     * U+200D is the zero-width joiner, U+FE0F variation selector-16, U+20E3 the combining
     * enclosing keycap, and U+1F3FB–U+1F3FF the skin-tone modifiers; the last three ranges are the
     * same as in startsEmojiSequence.
     */
    private static boolean isEmojiCandidate(int codePoint) {
        return codePoint == 0x200D
                || codePoint == 0xFE0F
                || codePoint == 0x20E3
                || (codePoint >= 0x1F3FB && codePoint <= 0x1F3FF)
                || (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2100 && codePoint <= 0x27BF)
                || (codePoint >= 0x2900 && codePoint <= 0x2BFF);
    }

    /**
     * Collects plain code points in pending. A code point that starts an emoji or a keycap flushes
     * pending as a plain segment, and consumeEmojiSequence then takes the whole run. For example,
     * "hi 😀!" gives "hi " (plain), "😀" (emoji) and "!" (plain). Null or empty text gives one empty
     * plain segment, so callers never get an empty list.
     */
    static List<TextSegment> splitSegments(String text) {
        List<TextSegment> segments = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            segments.add(new TextSegment("", false));
            return segments;
        }

        StringBuilder pending = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (!startsEmojiSequence(codePoint) && !isKeycapStart(text, i)) {
                pending.appendCodePoint(codePoint);
                i += Character.charCount(codePoint);
                continue;
            }

            if (pending.length() > 0) {
                segments.add(new TextSegment(pending.toString(), false));
                pending.setLength(0);
            }

            int start = i;
            i = consumeEmojiSequence(text, i);
            segments.add(new TextSegment(text.substring(start, i), true));
        }

        // Flushes plain text left over after the last emoji run.
        if (pending.length() > 0 || segments.isEmpty()) {
            segments.add(new TextSegment(pending.toString(), false));
        }

        return segments;
    }

    private static boolean startsEmojiSequence(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2100 && codePoint <= 0x27BF)
                || (codePoint >= 0x2900 && codePoint <= 0x2BFF);
    }

    /**
     * A digit, '#' or '*' counts as a keycap base only when the very next char is U+FE0F or
     * U+20E3, so "1️⃣" starts an emoji run while "#1" stays plain text.
     */
    private static boolean isKeycapStart(String text, int index) {
        int codePoint = text.codePointAt(index);
        if (!((codePoint >= '0' && codePoint <= '9') || codePoint == '#' || codePoint == '*')) {
            return false;
        }
        int next = index + 1;
        return next < text.length() && (text.charAt(next) == 0xFE0F || text.charAt(next) == 0x20E3);
    }

    /**
     * Returns the index just past the emoji run. Bases, including keycap bases, and modifiers are
     * all absorbed, so adjacent emoji without a joiner also merge: "😀😀" is one segment. A joiner
     * at the end of the text or before a non-emoji ends the run and is left to the caller as plain
     * text.
     */
    private static int consumeEmojiSequence(String text, int startIndex) {
        int i = startIndex;
        boolean canJoin = false;

        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            int charCount = Character.charCount(codePoint);

            if (startsEmojiSequence(codePoint) || isKeycapStart(text, i)) {
                i += charCount;
                canJoin = true;
                continue;
            }

            if (codePoint == 0xFE0F
                    || codePoint == 0x20E3
                    || (codePoint >= 0x1F3FB && codePoint <= 0x1F3FF)) {
                i += charCount;
                continue;
            }

            // For a family emoji, each joiner is followed by a base, so the man, woman and girl
            // become one run.
            if (codePoint == 0x200D && canJoin) {
                int joinIndex = i + charCount;
                if (joinIndex >= text.length()) {
                    break;
                }

                int nextCodePoint = text.codePointAt(joinIndex);
                if (!startsEmojiSequence(nextCodePoint)) {
                    break;
                }

                i = joinIndex;
                canJoin = false;
                continue;
            }

            break;
        }

        return i;
    }

    /**
     * Immutable piece of the split text: its characters and whether they are rendered as emoji.
     */
    static final class TextSegment {
        final String value;
        final boolean emoji;

        TextSegment(String value, boolean emoji) {
            this.value = value;
            this.emoji = emoji;
        }
    }
}
