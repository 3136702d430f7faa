/*
 * Turns chat message bodies that carry a map location into parsed MapContent and into JavaFX nodes
 * for the chat view. Each entry point passes the raw body through parseMapContent, which returns
 * null on blank or unparseable input. Each caller treats null as having no location, which means
 * no click target, a static placeholder image, or bubble metadata left as it was. buildMapBubble
 * picks either a live embedded WebView or a static image, and reports WebView creation errors and
 * status callbacks to MapWebViewHealthManager, which also decides later embedded previews.
 * Localized labels come from the "map.title" key, with "Map" as the fallback.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.BaiduMapViewFactory;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.CrashLogger;
import com.zentaria.f914.util.MapWebViewHealthManager;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;

final class MapMessageSupport {
    /**
     * System property read on each bubble build; any value other than "true" (trimmed, ignoring
     * case) turns the embedded WebView off, and when the property is unset the default below keeps
     * it on.
     */
    private static final String EMBEDDED_MAP_TOGGLE = "believe.map.webview.embedded";
    private static final String EMBEDDED_MAP_DEFAULT = "true";

    private MapMessageSupport() {
    }

    /**
     * Wraps the localized map title in brackets, so a title of "Map" gives "[Map]"; a missing or
     * blank translation also yields "[Map]".
     */
    static String mapReplyLabel() {
        String label = StringUtils.defaultString(BelieveManager.getI18nUtil().get("map.title")).trim();
        return label.isEmpty() ? "[Map]" : "[" + label + "]";
    }

    /**
     * Recognizes the reply-preview text that mapReplyLabel produces, accepting either the fixed
     * "[Map]" or the bracketed localized title, both ignoring case; null or blank input never
     * matches.
     */
    static boolean isMapReplyPreview(String normalizedQuotedContent) {
        String normalized = StringUtils.defaultString(normalizedQuotedContent).trim();
        if (normalized.isBlank()) {
            return false;
        }
        String mapTitle = StringUtils.defaultString(BelieveManager.getI18nUtil().get("map.title")).trim();
        return normalized.equalsIgnoreCase("[Map]")
                || (!mapTitle.isBlank() && normalized.equalsIgnoreCase("[" + mapTitle + "]"));
    }

    static boolean isMapPayload(String body) {
        return MapContent.isMapLikePayload(body);
    }

    /**
     * Returns null for blank bodies and for any parse exception, so callers only need a null
     * check.
     */
    static MapContent parseMapContent(String body, Logger logger, String roomId) {
        if (StringUtils.isBlank(body)) {
            return null;
        }
        try {
            // The body is wrapped in a new Smack Message because MapContent.geMapContent reads
            // from a message rather than from a string.
            Message message = new Message();
            message.setBody(body);
            return MapContent.geMapContent(message);
        } catch (Exception ex) {
            // Only the body length and the exception class are logged, so the message text stays
            // out of the log.
            logger.warn("Failed to parse map content for roomId={} bodyLength={} errorType={}",
                    roomId, body.length(), ex.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Parses the stored body and, on success, rewrites the stored row as type "map" with the
     * address as its text; a failed database write is only logged, and the parsed content is still
     * returned.
     */
    static MapContent normalizeStoredMapMessage(String msgId, String body, String roomId, Logger logger) {
        MapContent mapContent = parseMapContent(body, logger, roomId);
        if (mapContent == null) {
            return null;
        }
        try {
            MessageBelieveDAO.updateNormalizedMessage(msgId, body, "map",
                    StringUtils.defaultString(mapContent.getAddress()), "");
        } catch (Exception ex) {
            logger.warn("Failed to normalize stored map message msgId={}", msgId, ex);
        }
        return mapContent;
    }

    static VBox buildMapBubble(MessageBubble item, boolean darkMode, double bubbleWidth, String roomId, Logger logger) {
        MapContent mapContent = parseMapContent(item.getContent(), logger, roomId);
        logger.info("Chat map bubble build roomId={} msgId={} parsed={} hasBody={} address={}",
                roomId, item.getMsgId(), mapContent != null,
                item.getContent() != null && !item.getContent().isBlank(),
                mapContent == null ? "" : StringUtils.defaultString(mapContent.getAddress()));
        // Clamps bubbleWidth minus 120 into 200..240, so 400 gives 240 and 300 gives 200; the map
        // area is 62 percent of that width, for example round(240 * 0.62) = 149.
        double safeBubbleWidth = Math.min(240, Math.max(200, bubbleWidth - 120));
        double mapHeight = Math.round(safeBubbleWidth * 0.62);

        VBox wrapper = new VBox(0);
        wrapper.setMaxWidth(safeBubbleWidth);
        wrapper.setPrefWidth(safeBubbleWidth);
        wrapper.setCursor(Cursor.HAND);
        wrapper.getStyleClass().add("map-message-bubble");
        // The sender-specific style class lets the stylesheet tell own map bubbles apart from peer
        // ones.
        wrapper.getStyleClass().add(item.isSelf() ? "map-message-self" : "map-message-peer");

        StackPane previewPane = new StackPane();
        previewPane.setPrefWidth(safeBubbleWidth);
        previewPane.setMinWidth(safeBubbleWidth);
        previewPane.setMaxWidth(safeBubbleWidth);
        previewPane.setPrefHeight(mapHeight);
        previewPane.setMinHeight(mapHeight);
        previewPane.setMaxHeight(mapHeight);
        previewPane.getStyleClass().add("map-message-preview");

        // Rounded clip bound to the pane size, so the WebView and the placeholder get the same
        // rounded corners even if the pane resizes.
        Rectangle previewClip = new Rectangle();
        previewClip.setArcWidth(32);
        previewClip.setArcHeight(32);
        previewClip.widthProperty().bind(previewPane.widthProperty());
        previewClip.heightProperty().bind(previewPane.heightProperty());
        previewPane.setClip(previewClip);

        // Assigned exactly once in every branch below; it stays null when parsing fails, and that
        // disables the click handler.
        final String openUrl;
        String addressText = StringUtils.defaultString(BelieveManager.getI18nUtil().get("map.title")).trim();
        if (addressText.isBlank()) {
            addressText = "Map";
        }

        if (mapContent != null) {
            // Out-of-range or non-finite coordinates fall back to the map site's home page instead
            // of a link to the location.
            if (hasRenderableCoordinates(mapContent)) {
                openUrl = BaiduMapViewFactory.buildExternalMapUrl(mapContent.getLatitude(), mapContent.getLongitude());
            } else {
                openUrl = "https://map.baidu.com/";
            }
            if (StringUtils.isNotBlank(mapContent.getAddress())) {
                addressText = mapContent.getAddress();
            }
            // The embedded WebView preview is only used when JCEF is unavailable; otherwise a static placeholder is shown.
            if (!BrowserUtils.isJcefBackendReady()
                    && hasRenderableCoordinates(mapContent)
                    && shouldUseEmbeddedMapPreview(logger, item.getMsgId())) {
                // The map WebView is flagged as active before creation begins, ahead of any
                // failure inside createMapView.
                CrashLogger.markMapWebViewActive();
                try {
                    WebView mapView = BaiduMapViewFactory.createMapView(item.getMsgId(), mapContent.getLatitude(),
                            mapContent.getLongitude(), mapContent.getAddress(), darkMode,
                            status -> handleMapWebViewStatus(status, logger));
                    mapView.setPrefWidth(safeBubbleWidth);
                    mapView.setMinWidth(safeBubbleWidth);
                    mapView.setMaxWidth(safeBubbleWidth);
                    mapView.setPrefHeight(mapHeight);
                    mapView.setMinHeight(mapHeight);
                    mapView.setMaxHeight(mapHeight);
                    // Mouse-transparent so clicks pass through to the wrapper's handler instead of
                    // being consumed by the web page.
                    mapView.setMouseTransparent(true);
                    previewPane.getChildren().add(mapView);
                } catch (Throwable t) {
                    MapWebViewHealthManager.recordMapRenderFailure("create-throwable", t, logger);
                    addMapPlaceholder(previewPane, safeBubbleWidth, mapHeight);
                }
            } else {
                addMapPlaceholder(previewPane, safeBubbleWidth, mapHeight);
            }
        } else {
            openUrl = null;
            addMapPlaceholder(previewPane, safeBubbleWidth, mapHeight);
        }

        // The badge and the hint both reuse the localized title, while the title label shows the
        // address when one exists.
        String badgeText = StringUtils.defaultString(BelieveManager.getI18nUtil().get("map.title")).trim();
        if (badgeText.isBlank()) {
            badgeText = "Map";
        }
        Label badge = new Label(badgeText);
        badge.getStyleClass().add("map-message-badge");
        StackPane.setAlignment(badge, Pos.TOP_LEFT);
        StackPane.setMargin(badge, new Insets(10, 0, 0, 10));
        // Added after the map or placeholder so that it draws on top in the StackPane.
        previewPane.getChildren().add(badge);

        VBox infoBox = new VBox(2);
        infoBox.setPadding(new Insets(10, 12, 10, 12));
        infoBox.getStyleClass().add("map-message-info");

        Label title = new Label(addressText);
        title.setWrapText(true);
        title.setMaxWidth(safeBubbleWidth - 24);
        title.getStyleClass().add("map-message-title");

        Label hint = new Label(badgeText);
        hint.getStyleClass().add("map-message-hint");

        infoBox.getChildren().addAll(title, hint);
        wrapper.getChildren().addAll(previewPane, infoBox);

        // Only primary clicks with a resolved URL act. JCEF readiness is checked again at click
        // time, so a backend that became ready after the bubble was built is still used.
        wrapper.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && openUrl != null) {
                if (BrowserUtils.isJcefBackendReady()) {
                    String mapTitle = StringUtils.defaultString(BelieveManager.getI18nUtil().get("map.title")).trim();
                    BrowserUtils.openMessageLinkInJcef(openUrl, mapTitle.isBlank() ? "Map" : mapTitle);
                } else {
                    BrowserUtils.openLink(openUrl);
                }
            }
        });
        return wrapper;
    }

    /**
     * Two gates in order: first the system property toggle, then the health manager's decision for
     * this message.
     */
    private static boolean shouldUseEmbeddedMapPreview(Logger logger, String msgId) {
        String embeddedEnabled = System.getProperty(EMBEDDED_MAP_TOGGLE, EMBEDDED_MAP_DEFAULT);
        if (!"true".equalsIgnoreCase(StringUtils.defaultString(embeddedEnabled).trim())) {
            logger.debug("Map embedded WebView disabled by default toggle={} msgId={}", EMBEDDED_MAP_TOGGLE, msgId);
            return false;
        }
        return MapWebViewHealthManager.shouldUseEmbeddedOnWindows(logger, msgId);
    }

    // Coordinates must be finite and within valid latitude/longitude ranges.
    private static boolean hasRenderableCoordinates(MapContent mapContent) {
        if (mapContent == null) {
            return false;
        }
        double lat = mapContent.getLatitude();
        double lng = mapContent.getLongitude();
        if (!Double.isFinite(lat) || !Double.isFinite(lng)) {
            return false;
        }
        return lat >= -90.0 && lat <= 90.0 && lng >= -180.0 && lng <= 180.0;
    }

    /**
     * Trims and lower-cases the WebView status. "ready" counts as success, and anything containing
     * failed, error, missing-bmap or timeout counts as failure. For example, "Load-Timeout"
     * becomes "load-timeout" and is recorded as "status:load-timeout"; other statuses are ignored.
     */
    private static void handleMapWebViewStatus(String status, Logger logger) {
        String normalized = StringUtils.defaultString(status).trim().toLowerCase();
        if (normalized.isBlank()) {
            return;
        }
        if ("ready".equals(normalized)) {
            MapWebViewHealthManager.recordMapRenderSuccess(logger);
            return;
        }
        if (normalized.contains("failed")
                || normalized.contains("error")
                || normalized.contains("missing-bmap")
                || normalized.contains("timeout")) {
            MapWebViewHealthManager.recordMapRenderFailure("status:" + normalized, null, logger);
        }
    }

    /**
     * If the image resource is missing, nothing is added, which leaves only the badge in the pane.
     */
    private static void addMapPlaceholder(StackPane previewPane, double safeBubbleWidth, double mapHeight) {
        java.io.InputStream placeholderStream = MapMessageSupport.class.getResourceAsStream("/images/map.png");
        if (placeholderStream == null) {
            return;
        }
        ImageView placeholder = new ImageView(new Image(placeholderStream));
        // Icon size is capped at 72: width 240 gives min(72, 81.6) = 72 and width 200 gives 68;
        // the height is at most 55 percent of the map area.
        placeholder.setFitWidth(Math.min(72, safeBubbleWidth * 0.34));
        placeholder.setFitHeight(Math.min(72, mapHeight * 0.55));
        placeholder.setPreserveRatio(true);
        previewPane.getChildren().add(placeholder);
    }

    /**
     * Builds a compact card for a reply that quotes a map message, showing the sender name from
     * the resolver, the given content label and a fixed-size map icon on the right.
     */
    static Node buildMapReplyQuoteCard(MessageBubble item, double bubbleWidth, String quotedContentLabel, boolean darkMode,
                                       java.util.function.Function<String, String> quotedSenderResolver) {
        boolean selfBubble = item != null && item.isSelf();
        // Own bubbles get a translucent white card on either theme, while peer cards follow dark
        // mode.
        String cardBackground = selfBubble
                ? "rgba(255,255,255,0.14)"
                : (darkMode ? "#4a4a4a" : "#ffffff");
        String senderColor = selfBubble
                ? "#ffffff"
                : (darkMode ? "#ffffff" : "#5b6472");
        String typeColor = selfBubble
                ? "rgba(240,244,255,0.84)"
                : (darkMode ? "#cfd6e4" : "#8b95a7");

        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        // Card width is bubbleWidth minus 40, clamped to 220..360; for example, 300 gives 260.
        row.setMaxWidth(Math.min(360, Math.max(220, bubbleWidth - 40)));
        row.setPadding(new Insets(10, 12, 10, 12));
        row.setStyle("-fx-background-color: " + cardBackground + ";"
                + "-fx-background-radius: 12;"
                + (selfBubble ? "-fx-border-color: rgba(255,255,255,0.22); -fx-border-radius: 12; -fx-border-width: 1;" : ""));

        VBox textBox = new VBox(2);
        textBox.setAlignment(Pos.CENTER_LEFT);

        Label senderLabel = new Label(quotedSenderResolver.apply(item.getQuotedSender()));
        senderLabel.setWrapText(true);
        senderLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: " + senderColor + ";");

        Label typeLabel = new Label(quotedContentLabel);
        typeLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: " + typeColor + ";");

        textBox.getChildren().addAll(senderLabel, typeLabel);

        // The growing spacer pushes the icon pane to the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        StackPane iconPane = new StackPane();
        // The fixed 44x44 pane keeps the row layout the same whether or not the icon resource
        // loads.
        iconPane.setMinSize(44, 44);
        iconPane.setPrefSize(44, 44);
        iconPane.setMaxSize(44, 44);
        java.io.InputStream iconStream = MapMessageSupport.class.getResourceAsStream("/images/map_reply.png");
        if (iconStream != null) {
            ImageView icon = new ImageView(new Image(iconStream));
            icon.setFitWidth(28);
            icon.setFitHeight(28);
            icon.setPreserveRatio(true);
            iconPane.getChildren().add(icon);
        }

        row.getChildren().addAll(textBox, spacer, iconPane);
        return row;
    }

    /**
     * Copies the address into the file title and a map link into the file URL; an unparseable body
     * leaves the bubble unchanged.
     */
    static void populateBubbleWithMapMetadata(MessageBubble bubble, String rawBody, Logger logger, String roomId) {
        MapContent mapContent = parseMapContent(rawBody, logger, roomId);
        if (mapContent != null) {
            bubble.setFileTitle(mapContent.getAddress());
            if (hasRenderableCoordinates(mapContent)) {
                bubble.setFileUrl(BaiduMapViewFactory.buildExternalMapUrl(mapContent.getLatitude(), mapContent.getLongitude()));
            } else {
                bubble.setFileUrl("https://map.baidu.com/");
            }
        }
    }

    static MessageBubble createMapBubble(String msgId,
                                         String jid,
                                         String nickName,
                                         String rawBody,
                                         String revTime,
                                         boolean isSelf,
                                         Logger logger,
                                         String roomId) {
        // Tagged as type "map", then filled with the parsed address and link.
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, rawBody, revTime, isSelf, "map");
        populateBubbleWithMapMetadata(bubble, rawBody, logger, roomId);
        return bubble;
    }

    /**
     * hasTypeTag logs whether the raw body looks like a map payload, as judged by
     * MapContent.isMapLikePayload.
     */
    static void logIncomingMap(String roomId, String msgId, String jid, boolean isSelf, boolean isMore, String rawBody, Logger logger) {
        logger.info("Chat incoming map roomId={} msgId={} jid={} isSelf={} isMore={} hasTypeTag={}",
                roomId,
                msgId,
                jid,
                isSelf,
                isMore,
                isMapPayload(rawBody));
    }
}
