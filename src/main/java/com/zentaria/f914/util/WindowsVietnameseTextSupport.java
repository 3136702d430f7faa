/*
 * Decides whether text should get the Windows Vietnamese style class and keeps a node's style
 * classes in step with that decision. Text qualifies only when the OS name starts with "windows",
 * ignoring case, and when the text, after NFC normalization, contains at least one of the listed
 * accented Vietnamese letters.
 */
package com.zentaria.f914.util;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;

import javafx.scene.Node;

/**
 * Helpers for applying the Windows Vietnamese text style class only when needed.
 */
public final class WindowsVietnameseTextSupport {

    public static final String STYLE_CLASS = "windows-vietnamese-text";

    private static final String CANDIDATE_CHARACTERS =
            "àáạảãâầấậẩẫăằắặẳẵ" +
            "èéẹẻẽêềếệểễ" +
            "ìíịỉĩ" +
            "òóọỏõôồốộổỗơờớợởỡ" +
            "ùúụủũưừứựửữ" +
            "ỳýỵỷỹđ" +
            "ÀÁẠẢÃÂẦẤẬẨẪĂẰẮẶẲẴ" +
            "ÈÉẸẺẼÊỀẾỆỂỄ" +
            "ÌÍỊỈĨ" +
            "ÒÓỌỎÕÔỒỐỘỔỖƠỜỚỢỞỠ" +
            "ÙÚỤỦŨƯỪỨỰỬỮ" +
            "ỲÝỴỶỸĐ";

    private WindowsVietnameseTextSupport() {
    }

    public static boolean shouldApply(String text) {
        return shouldApply(System.getProperty("os.name", ""), text);
    }

    public static boolean shouldApply(String osName, String text) {
        boolean windows = Objects.requireNonNullElse(osName, "").toLowerCase(Locale.ROOT).startsWith("windows");
        if (!windows || text == null || text.isBlank()) {
            return false;
        }
        // NFC merges a base letter and its combining marks into the precomposed form, so
        // decomposed input still matches the precomposed list.
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFC);
        return normalized.codePoints().anyMatch(codePoint -> CANDIDATE_CHARACTERS.indexOf(codePoint) >= 0);
    }

    public static void syncStyleClass(Node node, String text) {
        if (node == null) {
            return;
        }
        if (shouldApply(text)) {
            // The contains check keeps the class from being added twice when the text is updated
            // repeatedly.
            if (!node.getStyleClass().contains(STYLE_CLASS)) {
                node.getStyleClass().add(STYLE_CLASS);
            }
        } else {
            node.getStyleClass().remove(STYLE_CLASS);
        }
    }
}
