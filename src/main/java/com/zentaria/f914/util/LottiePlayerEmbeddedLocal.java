/*
 * Plays a Lottie animation inside a JavaFX WebView by loading a self-contained HTML page that
 * pulls in the given lottie script URL and embeds the animation JSON. The page defines three
 * window functions: play, reset and finish. playOnce, reset and finish call these through
 * executeControl on the FX thread. Because each control script first checks that its function
 * exists, calls made before load has run do nothing. The view is kept transparent by styling the
 * view itself, its inner scroll pane and its viewport.
 */
package com.zentaria.f914.util;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Lottie JS 版播放器工具。
 */
public class LottiePlayerEmbeddedLocal {

    /**
     * Shortcut for load with loop and autoplay both true.
     */
    public static void play(WebView webView,
                            String lottieJson,
                            URL localLottieJsUrl) {
        load(webView, lottieJson, localLottieJsUrl, true, true);
    }

    public static void load(WebView webView,
                            String lottieJson,
                            URL localLottieJsUrl,
                            boolean loop,
                            boolean autoplay) {
        // A missing view, JSON or script URL makes the call a no-op and leaves any earlier content
        // in place.
        if (webView == null || lottieJson == null || localLottieJsUrl == null) {
            return;
        }

        webView.setStyle("-fx-background-color: rgba(0,0,0,0); -fx-background-insets: 0; -fx-padding: 0;");
        webView.setPageFill(Color.TRANSPARENT);
        webView.setContextMenuEnabled(false);
        webView.setOpacity(0.99);

        WebEngine webEngine = webView.getEngine();
        // The JSON is Base64-encoded from UTF-8 so its quotes, backslashes and line breaks cannot
        // end the single-quoted JS string; the page restores it with atob and JSON.parse.
        String base64Json = Base64.getEncoder().encodeToString(lottieJson.getBytes(StandardCharsets.UTF_8));
        String loopValue = loop ? "true" : "false";
        // Without autoplay the start command is reset, which parks the animation on frame 0.
        String autoplayCommand = autoplay ? "play" : "reset";
        // pendingCommand keeps the latest command, so one issued before the animation exists or
        // before DOMLoaded is replayed once the animation is ready. play and reset restart from
        // frame 0. finish stops on the last frame, e.g. frame 59 when totalFrames is 60, or frame
        // 0 when totalFrames is missing. Without looping, the complete event applies finish, which
        // holds the last frame.
        String html = "<!DOCTYPE html><html><head><meta charset='UTF-8'><script src='"
                + localLottieJsUrl.toExternalForm()
                + "'></script><style>html,body{margin:0;padding:0;background:transparent!important;overflow:hidden;}"
                + "svg{background:transparent!important;display:block;}"
                + "#lottie{width:100%;height:100%;background:transparent!important;}"
                + "</style></head><body><div id='lottie'></div>"
                + "<script>"
                + "var animationData = JSON.parse(atob('" + base64Json + "'));"
                + "var animation=null;"
                + "var pendingCommand='" + autoplayCommand + "';"
                + "function applyCommand(cmd){"
                + "pendingCommand=cmd;"
                + "if(!animation){return;}"
                + "if(cmd==='play'){animation.stop();animation.goToAndPlay(0,true);return;}"
                + "if(cmd==='finish'){animation.stop();animation.goToAndStop(Math.max(0,(animation.totalFrames||1)-1),true);return;}"
                + "animation.stop();animation.goToAndStop(0,true);"
                + "}"
                + "window.__believeLottiePlay=function(){applyCommand('play');};"
                + "window.__believeLottieReset=function(){applyCommand('reset');};"
                + "window.__believeLottieFinish=function(){applyCommand('finish');};"
                + "animation=lottie.loadAnimation({container:document.getElementById('lottie'),renderer:'svg',loop:"
                + loopValue + ",autoplay:false,animationData:animationData});"
                + "animation.addEventListener('DOMLoaded',function(){"
                + "applyCommand(pendingCommand);"
                + "});"
                + "animation.addEventListener('complete',function(){"
                + "if(!" + loopValue + "){applyCommand('finish');}"
                + "});"
                + "applyCommand(pendingCommand);"
                + "</script></body></html>";
        webEngine.loadContent(html, "text/html");

        // 在 UI 线程补刷透明样式，加载状态变化时再刷一次
        Platform.runLater(() -> applyTransparentSkin(webView));
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) ->
                Platform.runLater(() -> applyTransparentSkin(webView)));
    }

    public static void playOnce(WebView webView) {
        executeControl(webView, "window.__believeLottiePlay && window.__believeLottiePlay();");
    }

    public static void reset(WebView webView) {
        executeControl(webView, "window.__believeLottieReset && window.__believeLottieReset();");
    }

    public static void finish(WebView webView) {
        executeControl(webView, "window.__believeLottieFinish && window.__believeLottieFinish();");
    }

    /**
     * Runs the script at once when already on the FX thread, otherwise queues it with
     * Platform.runLater. Script errors are swallowed.
     */
    private static void executeControl(WebView webView, String script) {
        if (webView == null || script == null) {
            return;
        }
        Runnable action = () -> {
            try {
                webView.getEngine().executeScript(script);
            } catch (Exception ignored) {
            }
        };
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * lookup finds the scroll pane and viewport only after the WebView skin has created them, so
     * this is rerun on load state changes; nodes not yet found are skipped.
     */
    private static void applyTransparentSkin(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.setStyle("-fx-background-color: rgba(0,0,0,0); -fx-background-insets: 0; -fx-padding: 0;");
        webView.setPageFill(Color.TRANSPARENT);

        Node scrollPane = webView.lookup(".scroll-pane");
        if (scrollPane != null) {
            scrollPane.setStyle("-fx-background-color: rgba(0,0,0,0); -fx-background-insets: 0; -fx-padding: 0;");
        }

        Node viewport = webView.lookup(".viewport");
        if (viewport != null) {
            viewport.setStyle("-fx-background-color: rgba(0,0,0,0); -fx-background-insets: 0; -fx-padding: 0;");
        }
    }
}
