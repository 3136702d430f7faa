/*
 * Creates a fixed-size JavaFX WebView that renders a message's HTML fragment. createWebView first
 * decodes entities and escapes and repairs text that looks mis-decoded. It then wraps the text in
 * a full document with theme CSS and a click-delegation script, and posts the load to the FX
 * thread. A load-state listener injects the bridge script and runs bindLinks once loading
 * succeeds, or reloads the same document a single time after a failure or cancel. The remaining
 * private methods supply the language for the font stack and the heuristics that decide whether
 * repaired text replaces the original.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * 顯示 HTML 內容的 WebView
 */
public class AutoHeightWebView {

    // JavaScript -> Java 的通用橋
    public static class JSBridge {
        /**
         * Hands a URL from page script to BrowserUtils.openLink, using the same openExternal name
         * that the click script calls on window.civetmobile or window.java.
         */
        public void openExternal(String url) {
            BrowserUtils.openLink(url);
        }
    }

    private static final Pattern UNICODE_PATTERN =
            Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    /**
     * 建立 WebView
     * @param html RAW HTML
     * @param maxWidth 寬度
     * @param maxHeight 高度
     * @param darkMode 是否深色模式
     * @return WebView
     */
    public static WebView createWebView(String msgId, String html, double maxWidth, double maxHeight, boolean darkMode) {

        WebView webView = new WebView();
        webView.setContextMenuEnabled(false);

        // --- UI 設定 ---
        webView.setPrefWidth(maxWidth);
        // Preferred and maximum sizes are both set to the given bounds, and the CSS below also
        // hides overflow inside the page.
        webView.setMaxWidth(maxWidth);
        webView.setPrefHeight(maxHeight);
        webView.setMaxHeight(maxHeight);

        // 背景透明
        webView.setStyle("-fx-background-color: transparent;");

        // 禁用 drag 圖片
        webView.addEventFilter(MouseEvent.MOUSE_DRAGGED, Event::consume);

        WebEngine engine = webView.getEngine();

        // --- Unicode 之類的處理 ---
        html = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(html));
        // The order matters: HTML entities are unescaped first, then UnicodeUtils.decodeIfUnicode
        // runs, and the mis-decoding repair comes last so that it sees the decoded text.
        html = UnicodeUtils.decodeIfUnicode(html, 0);
        html = repairUtf8MojibakeIfNeeded(html);

        // Dark mode rewrites only this exact inline border declaration; every other inline color
        // in the message is left as sent.
        if (darkMode) {
            // 把 inline style 裡的亮色取代為暗色
            html = html.replaceAll("solid #f5f5f5;", "solid #424242;");
        }

        // --- Config HTML ---
        String bgColor = darkMode ? "#2a2f3a" : "#ffffff";
        String textColor = darkMode ? "#eeeeee" : "#000000";
        String linkColor = darkMode ? "#4ea1ff" : "#0066cc";
        // The font stack follows the session's API language, and falls back to an empty code when
        // the session can't supply one.
        String webFontStack = FontManager.getWebFontStackForLanguage(resolveCurrentLanguageCode());

        // The script defines bindLinks and switchMode but runs neither. bindLinks adds one
        // capture-phase click listener, guarded by window.__bound so repeat calls do nothing. The
        // listener walks up from the clicked element to the nearest A or IMG, then sends a link's
        // href, or else a clicked image's src, to openExternal, preferring window.civetmobile over
        // window.java. switchMode recolors the body and links in place.
        String fullHtml =
                "<html><head><meta charset='UTF-8'><style>" +

                        // ---- body ----
                        "html,body{" +
                        "margin:0;padding:0;" +
                        "line-height:1.4;" +
                        "max-width:" + ((int) maxWidth) + "px;" +
                        "overflow:hidden;" +   // 防止 WebView 內建滾動
                        "background:" + bgColor + ";" +
                        "color:" + textColor + ";" +
                        "font-family:" + webFontStack + ";" +
                        "word-wrap:break-word;" +
                        "}" +

                        // ---- img ----
                        "img{max-width:100%;height:auto;cursor:pointer;}" +

                        // ---- link ----
                        "a{color:" + linkColor + ";text-decoration:none;cursor:pointer;}" +
                        "a:hover{text-decoration:underline;}" +

                        "</style>" +

                        // ---- JS：事件委派 ----
                        "<script>" +
                        "function bindLinks(){" +
                        " if(window.__bound)return; window.__bound=true;" +
                        "" +
                        "  document.addEventListener('click', function(e) {" +
                        "    var el = e.target;" +
                        "    while (el && el.tagName !== 'A' && el.tagName !== 'IMG') {" + // 尝试向上查找父级 <a> 或 <img>
                        "      el = el.parentElement;" +
                        "    }" +
                        "    if (el && el.href) {" + // 检查是否找到带 href 属性的 <a>
                        "      e.preventDefault();" + // 阻止默认行为（如打开新页面或刷新）
                        "      e.stopPropagation();" + // 防止事件继续传播
                        "      if(window.civetmobile)window.civetmobile.openExternal(el.href);else if(window.java)window.java.openExternal(el.href);" + // 调用 Java 方法
                        "    } else if (e.target && e.target.tagName === 'IMG' && e.target.src) {" + // 处理 <img> 点击
                        "      e.preventDefault();" +
                        "      e.stopPropagation();" +
                        "      if(window.civetmobile)window.civetmobile.openExternal(e.target.src);else if(window.java)window.java.openExternal(e.target.src);" +
                        "    }" +
                        "  }, true);" +
                        "}" +
                        "" +
                        "function switchMode(dark){" +
                        " document.body.style.backgroundColor=dark?'#2a2f3a':'#ffffff';" +
                        " document.body.style.color=dark?'#eeeeee':'#000000';" +
                        " var as=document.getElementsByTagName('a');" +
                        " for(var i=0;i<as.length;i++){" +
                        "   as[i].style.color=dark?'#4ea1ff':'#0066cc';" +
                        "}" +
                        "}" +
                        "</script>" +

                        "</head><body>" + html + "</body></html>";

        // 存成 final 給 lambda 用
        final String htmlToLoad = fullHtml;
        // A one-element array gives the listener lambda a mutable flag, which limits the automatic
        // reload to a single attempt.
        final boolean[] reloadScheduled = new boolean[]{false};

        // The first load is posted to the FX application thread rather than run inline.
        Platform.runLater(() -> loadHtml(engine, htmlToLoad));

        PublicWebViewBridge bridge = new PublicWebViewBridge(engine);
        // bindLinks exists only once the document containing it has loaded, so it is called from
        // the SUCCEEDED state, after the bridge is injected. Errors there are logged, not
        // rethrown.
        engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {

            if (newState == javafx.concurrent.Worker.State.SUCCEEDED) {
                Platform.runLater(() -> {
                    try {
                        WebViewBridgeInjector.injectBridgeJs(engine, bridge);
                        // 執行事件綁定
                        engine.executeScript("bindLinks();");
                    } catch (Exception e) {
                        LogSanitizer.logException(e);
                    }
                });
                return;
            }

            // A FAILED or CANCELLED load triggers one reload of the same HTML. The flag is never
            // reset, so a second failure is left as is, while a successful reload goes through the
            // SUCCEEDED branch again.
            if ((newState == javafx.concurrent.Worker.State.FAILED
                    || newState == javafx.concurrent.Worker.State.CANCELLED)
                    && !reloadScheduled[0]) {
                reloadScheduled[0] = true;
                Platform.runLater(() -> loadHtml(engine, htmlToLoad));
            }
        });

        return webView;
    }

    private static void loadHtml(WebEngine engine, String html) {
        try {
            engine.loadContent(html, "text/html");
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            engine.loadContent(html, "text/html");
        }
    }

    /**
     * Any exception, including one from a missing session manager, yields an empty language code.
     */
    private static String resolveCurrentLanguageCode() {
        try {
            return BelieveManager.getSessionManager().getCurApiLanguage();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Runs only when a marker char is present. It re-reads each char as an ISO-8859-1 byte,
     * decodes those bytes as UTF-8, and keeps the result only if shouldPreferRepairedText agrees.
     */
    private static String repairUtf8MojibakeIfNeeded(String value) {
        if (StringUtils.isBlank(value) || !looksLikeUtf8Mojibake(value)) {
            return value;
        }

        String repaired = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        return shouldPreferRepairedText(value, repaired) ? repaired : value;
    }

    /**
     * Acts as a cheap gate before the re-decode: returns true if any listed marker char or U+FFFD
     * appears. countSuspiciousChars counts the same set.
     */
    private static boolean looksLikeUtf8Mojibake(String value) {
        return value.contains("Ã")
                || value.contains("Â")
                || value.contains("ä")
                || value.contains("å")
                || value.contains("æ")
                || value.contains("ç")
                || value.contains("è")
                || value.contains("é")
                || value.contains("ê")
                || value.contains("Ë")
                || value.contains("Ì")
                || value.contains("ï")
                || value.contains("ð")
                || value.contains("Ñ")
                || value.contains("\uFFFD");
    }

    /**
     * Prefers the repair when it has more CJK ideographs than the original, or when it has some
     * and fewer marker chars. For example, an original with 0 CJK and 6 markers against a repair
     * with 2 CJK picks the repair. A repair with 0 CJK is always rejected.
     */
    private static boolean shouldPreferRepairedText(String original, String repaired) {
        int originalCjk = countCjk(original);
        int repairedCjk = countCjk(repaired);
        if (repairedCjk > originalCjk) {
            return true;
        }
        return repairedCjk > 0 && countSuspiciousChars(repaired) < countSuspiciousChars(original);
    }

    /**
     * Counts chars in the CJK Unified Ideographs, Extension A and Compatibility Ideographs ranges.
     * Ideographs stored as surrogate pairs fall outside these ranges and are not counted.
     */
    private static int countCjk(String value) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= 0x4E00 && ch <= 0x9FFF)
                    || (ch >= 0x3400 && ch <= 0x4DBF)
                    || (ch >= 0xF900 && ch <= 0xFAFF)) {
                count++;
            }
        }
        return count;
    }

    private static int countSuspiciousChars(String value) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == 'Ã'
                    || ch == 'Â'
                    || ch == 'ä'
                    || ch == 'å'
                    || ch == 'æ'
                    || ch == 'ç'
                    || ch == 'è'
                    || ch == 'é'
                    || ch == 'ê'
                    || ch == 'Ë'
                    || ch == 'Ì'
                    || ch == 'ï'
                    || ch == 'ð'
                    || ch == 'Ñ'
                    || ch == '\uFFFD') {
                count++;
            }
        }
        return count;
    }

}
