/*
 * Loads a Lottie animation JSON and the lottie.min.js script from the classpath, then passes both
 * to LottiePlayerEmbeddedLocal.play to render in the FXML-injected WebView.
 */
package com.zentaria.f914.login;

import com.zentaria.f914.util.LottiePlayerEmbeddedLocal;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.fxml.FXML;
import javafx.scene.web.WebView;

public class TestController {

    @FXML
    private WebView lottieWebView;

    @FXML
    public void initialize() throws Exception {
        // 1) 讀 Lottie json
        String json;
        try (InputStream is = getClass().getResourceAsStream("/jsonanimation/17555.json")) {
            // A missing resource stops initialization here instead of reaching play.
            if (is == null) throw new RuntimeException("找不到 /jsonanimation/17555.json");
            // Reads the whole stream at once and decodes it as UTF-8.
            json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }

        // 2) 取得 lottie.min.js
        URL jsUrl = getClass().getResource("/js/lottie.min.js");
        if (jsUrl == null) throw new RuntimeException("找不到 /js/lottie.min.js");

        // 3) 播放
        LottiePlayerEmbeddedLocal.play(lottieWebView, json, jsUrl);
    }
}
