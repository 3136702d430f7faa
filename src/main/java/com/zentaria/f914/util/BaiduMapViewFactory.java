package com.zentaria.f914.util;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Baidu map location pages: the external marker URL and an embedded WebView preview of it. */
public final class BaiduMapViewFactory {
    private static final Logger logger = LoggerFactory.getLogger(BaiduMapViewFactory.class);

    private static final Duration LOAD_TIMEOUT = Duration.seconds(20);

    private BaiduMapViewFactory() {
    }

    /** Baidu marker page for the point (Baidu URI API, output=html). */
    public static String buildExternalMapUrl(double latitude, double longitude) {
        // Locale.ROOT keeps the decimal point a dot in any default locale, with six places, e.g.
        // 31.2, 121.5 gives "31.200000,121.500000".
        String location = String.format(Locale.ROOT, "%.6f,%.6f", latitude, longitude);
        return "https://api.map.baidu.com/marker?location=" + location
                + "&title=" + location + "&content=" + location + "&output=html&src=believe.desktop";
    }

    public static WebView createMapView(String msgId, double latitude, double longitude, String address, boolean darkMode) {
        return createMapView(msgId, latitude, longitude, address, darkMode, status -> { });
    }

    /**
     * A WebView showing the marker page. The status callback gets "ready" when the page has
     * loaded, "failed" when loading fails and "timeout" when it does not finish in time.
     */
    public static WebView createMapView(String msgId, double latitude, double longitude, String address,
                                        boolean darkMode, Consumer<String> statusCallback) {
        WebView webView = new WebView();
        webView.setContextMenuEnabled(false);
        webView.setStyle(darkMode ? "-fx-background-color: #1f1f1f;" : "-fx-background-color: #ffffff;");
        String url = buildExternalMapUrl(latitude, longitude);
        // Only the first status is reported. A success after the timeout, or the timeout after a
        // success, is dropped.
        AtomicBoolean reported = new AtomicBoolean(false);
        Consumer<String> report = status -> {
            if (reported.compareAndSet(false, true)) {
                logger.info("[MAP_VIEW] msgId={} status={} address={}", msgId, status, address);
                statusCallback.accept(status);
            }
        };
        webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                report.accept("ready");
            } else if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
                report.accept("failed");
            }
        });
        // The timer is not stopped when the page loads; the reported flag makes its later firing
        // do nothing. Both it and the load listener run on the FX thread, where the WebView has to
        // be created.
        PauseTransition timeout = new PauseTransition(LOAD_TIMEOUT);
        timeout.setOnFinished(event -> report.accept("timeout"));
        timeout.play();
        webView.getEngine().load(url);
        return webView;
    }
}
