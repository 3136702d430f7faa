package com.zentaria.f914.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that receives {@code jscall://} URL triggers from the JavaScript shim
 * and dispatches them to the correct {@link PublicWebViewBridge} instance on the
 * JavaFX Application Thread.
 *
 * <h3>Registration</h3>
 * Creating the singleton installs the {@code jscall://} URL scheme through
 * {@link URL#setURLStreamHandlerFactory}. If a factory has already been set,
 * the failure is logged and the scheme is not registered.
 *
 * <h3>Bridge registration</h3>
 * Bridges are looked up by their id when a {@code jscall} URL is opened.
 *
 * @see WebViewBridgeInjector
 */
public class WebViewBridgeDispatcher {

    private static final Logger log = LoggerFactory.getLogger(WebViewBridgeDispatcher.class);

    /**
     * Eager creation installs the URL handler factory once per JVM, when this class is first
     * loaded, because the factory can be set only once.
     */
    private static final WebViewBridgeDispatcher INSTANCE = new WebViewBridgeDispatcher();

    /**
     * Lookups run on whatever thread opens the jscall URL, so the registry must tolerate
     * concurrent access.
     */
    private final Map<String, PublicWebViewBridge> registry = new ConcurrentHashMap<>();

    private WebViewBridgeDispatcher() {
        registerProtocol();
    }

    public static WebViewBridgeDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Registering an id again replaces the earlier bridge. A null id or bridge throws
     * NullPointerException.
     */
    public void register(String bridgeId, PublicWebViewBridge bridge) {
        registry.put(bridgeId, bridge);
        log.info("[BelieveTrace][WebViewBridgeDispatcher][register] bridgeId={}", bridgeId);
    }

    public void unregister(String bridgeId) {
        registry.remove(bridgeId);
        log.info("[BelieveTrace][WebViewBridgeDispatcher][unregister] bridgeId={}", bridgeId);
    }

    private void registerProtocol() {
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if ("jscall".equals(protocol)) {
                        return new JsCallStreamHandler();
                    }
                    // Returning null makes the JDK fall back to its built-in handler for every
                    // other protocol.
                    return null;
                }
            });
            log.info("[BelieveTrace][WebViewBridgeDispatcher][registerProtocol] jscall:// scheme registered");
        } catch (Error e) {
            // A second factory installation throws an Error. Catching it keeps singleton creation
            // alive, but jscall URLs then never reach this class.
            log.warn("[BelieveTrace][WebViewBridgeDispatcher][registerProtocol] factory already set, skipping: {}", e.getMessage());
        }
    }

    private void handleJsCall(String rawUrl) {
        try {
            // The rest is split on the first two colons only, so args may contain colons:
            // "X:m:a:b" gives id X, method m and args "a:b". The id keeps any leading slashes.
            String path = rawUrl.substring("jscall:".length());
            String[] parts = path.split(":", 3);

            if (parts.length < 2) {
                log.warn("[BelieveTrace][WebViewBridgeDispatcher][dispatch] invalid URL format: {}", rawUrl);
                return;
            }

            String bridgeId = parts[0];
            String method = parts[1];
            String encodedArgs = parts.length >= 3 ? parts[2] : "{}";

            String argsJson;
            try {
                // Malformed percent escapes throw and fall back to "{}". A '+' decodes to a space.
                argsJson = URLDecoder.decode(encodedArgs, StandardCharsets.UTF_8.name());
            } catch (Exception ex) {
                argsJson = "{}";
            }

            PublicWebViewBridge bridge = registry.get(bridgeId);
            if (bridge == null) {
                log.warn("[BelieveTrace][WebViewBridgeDispatcher][dispatch] no bridge for id={}", bridgeId);
                return;
            }

            final String finalArgsJson = argsJson;

            // Bridge methods run later on the FX thread, so the connection returns before the call
            // has run.
            Platform.runLater(() -> {
                bridge.dispatch(method, finalArgsJson);
            });
        } catch (Exception e) {
            log.error("[BelieveTrace][WebViewBridgeDispatcher][dispatch] error parsing URL: {}", rawUrl, e);
        }
    }

    /**
     * {@link URLStreamHandler} for the {@code jscall://} scheme.
     *
     * <p>When a {@code jscall://...} URL is opened, this handler dispatches
     * the bridge call and returns a connection with an empty response.
     */
    private class JsCallStreamHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String rawUrl = url.toExternalForm();
            log.debug("[BelieveTrace][WebViewBridgeDispatcher][openConnection] url={}", rawUrl);
            handleJsCall(rawUrl);
            return new EmptyUrlConnection(url);
        }
    }

    /**
     * Minimal {@link URLConnection} whose input stream is empty.
     */
    private static class EmptyUrlConnection extends URLConnection {

        protected EmptyUrlConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            /* no-op: handshake is not needed for a virtual URL */
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(new byte[0]);
        }
    }
}
