/*
 * Builds the JavaFX nodes that show image, GIF, video, document, notify and notice messages in a
 * chat view, and loads their previews asynchronously. For image previews,
 * MediaPreviewSourceResolver picks a source. The session manager's loadMediaPreview then fetches
 * it under a MediaCacheKey scoped to the current account, and a result is applied on the FX thread
 * only if that account is still current. Notice messages are sent by type to one of several
 * renderers: advertisement cards, decoded HTML in a reusable WebView node, structured fields, an
 * external page, or a plain link. Two access-ordered caches, each guarded by synchronizing on
 * itself, keep WebView nodes per message and redirect targets per notice, and
 * clearExternalNoticeCache resets them.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChannelAdvertisementContent;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.NoticeMoney;
import com.zentaria.f914.models.NoticeRecord;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.MediaCacheKey;
import com.zentaria.f914.util.MediaPreviewSourceResolver;
import com.zentaria.f914.util.VideoPlayerStage;
import com.zentaria.f914.util.WebViewUtils;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the private constructor blocks instances. Builders create and change
 * scene-graph nodes directly, while asynchronous preview and URL results are applied through
 * Platform.runLater.
 */
final class MediaMessageBubbleSupport {
    private static final Logger logger = LoggerFactory.getLogger(MediaMessageBubbleSupport.class);

    /**
     * Upper bound for noticeResolvedUrlCache; trimResolvedUrlCacheIfNeeded evicts entries until
     * the size is at most this.
     */
    private static final int NOTICE_WEBVIEW_URL_CACHE_SIZE = 24;
    /**
     * Upper bound for noticeWebViewNodeCache; trimNoticeWebViewNodeCacheIfNeeded evicts entries
     * until the size is at most this.
     */
    private static final int NOTICE_WEBVIEW_NODE_CACHE_SIZE = 24;
    /**
     * Arc size for the rounded clips: 18 on the outer bubble and on the image view, 12 on the
     * fixed video surface.
     */
    private static final double MEDIA_BUBBLE_CORNER_RADIUS = 18;
    private static final double MEDIA_SURFACE_CORNER_RADIUS = 12;
    /**
     * Logical size requested for chat-history image previews (394 by 148), shared by
     * resolveChatHistoryPreview and loadChatHistoryPreview.
     */
    private static final int CHAT_PREVIEW_WIDTH = 394;
    private static final int CHAT_PREVIEW_HEIGHT = 148;
    /**
     * System property read on every external-notice build. On Windows the embedded WebView is used
     * only when this property equals "true", ignoring case. With the default of "false", Windows
     * shows the link fallback unless the property is set.
     */
    private static final String NOTICE_EMBEDDED_TOGGLE = "believe.notice.webview.embedded";
    private static final String NOTICE_EMBEDDED_DEFAULT_WINDOWS = "false";
    /**
     * Maps a message id, or the initial URL when the id is blank, to the URL reached after
     * following redirects. The true flag makes iteration start at the least recently accessed
     * entry, so trimming removes the one unused longest. All access is synchronized on the map
     * itself.
     */
    private static final Map<String, String> noticeResolvedUrlCache = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Futures for redirect lookups still running, keyed like noticeResolvedUrlCache. Concurrent
     * builds for the same key share one network lookup, and an entry is removed once its result is
     * handled on the FX thread.
     */
    private static final Map<String, CompletableFuture<String>> noticeResolvedUrlInFlight = new ConcurrentHashMap<>();
    /**
     * Maps a message id to the notice node built for it, plus the HTML and theme it was built
     * from. It is access-ordered and synchronized on itself, like the URL cache.
     */
    private static final Map<String, CachedNoticeWebViewNode> noticeWebViewNodeCache = new LinkedHashMap<>(32, 0.75f, true);

    private MediaMessageBubbleSupport() {
    }

    /**
     * Asks the resolver which preview to use for an original image URL at the given logical size,
     * with 1.0 in both scale fields; the other string fields stay empty.
     */
    static MediaPreviewSourceResolver.ResolvedMediaSources resolveCardPreview(MediaPreviewSourceResolver.MediaType mediaType,
                                                                              String originalImageUrl,
                                                                              int logicalWidth,
                                                                              int logicalHeight) {
        return MediaPreviewSourceResolver.resolve(new MediaPreviewSourceResolver.MediaRequest(
            mediaType,
            "",
            "",
            originalImageUrl,
            "",
            logicalWidth,
            logicalHeight,
            1.0,
            1.0));
    }

    /**
     * Same request as resolveCardPreview, except the URL goes in the third field rather than the
     * fourth. It serves callers that already hold a preview URL.
     */
    static MediaPreviewSourceResolver.ResolvedMediaSources resolveProvidedCardPreview(MediaPreviewSourceResolver.MediaType mediaType,
                                                                                       String providedPreviewUrl,
                                                                                       int logicalWidth,
                                                                                       int logicalHeight) {
        return MediaPreviewSourceResolver.resolve(new MediaPreviewSourceResolver.MediaRequest(
            mediaType,
            "",
            providedPreviewUrl,
            "",
            "",
            logicalWidth,
            logicalHeight,
            1.0,
            1.0));
    }

    /**
     * Returns the preview's value only when the resolver picked a remote thumbnail, and an empty
     * string for any other kind. Callers therefore never receive a placeholder or local value in
     * place of a URL.
     */
    static String resolvePreviewUrl(MediaPreviewSourceResolver.MediaType mediaType,
                                    String originalImageUrl,
                                    int logicalWidth,
                                    int logicalHeight) {
        final MediaPreviewSourceResolver.PreviewSource preview =
            resolveCardPreview(mediaType, originalImageUrl, logicalWidth, logicalHeight).preview();
        return preview.kind() == MediaPreviewSourceResolver.PreviewKind.REMOTE_THUMBNAIL
            ? preview.value()
            : "";
    }

    /**
     * Public entry that reads the account scope once, at call time. A placeholder preview returns
     * a future already completed with null, which every caller here treats as having no image.
     */
    static CompletableFuture<Image> loadCardPreview(MediaPreviewSourceResolver.MediaType mediaType,
                                                    String mediaId,
                                                    String originalImageUrl,
                                                    int logicalWidth,
                                                    int logicalHeight) {
        final MediaPreviewSourceResolver.ResolvedMediaSources sources =
            resolveCardPreview(mediaType, originalImageUrl, logicalWidth, logicalHeight);
        if (sources.preview().kind() == MediaPreviewSourceResolver.PreviewKind.PLACEHOLDER) {
            return CompletableFuture.completedFuture(null);
        }
        final String accountScope = currentAccountScope();
        return loadCardPreview(mediaType, mediaId, originalImageUrl, logicalWidth, logicalHeight, accountScope);
    }

    /**
     * Builds the cache key and passes the fetch to the session manager. The placeholder check is
     * repeated because loadChatHistoryPreview reaches this overload directly.
     */
    private static CompletableFuture<Image> loadCardPreview(MediaPreviewSourceResolver.MediaType mediaType,
                                                           String mediaId,
                                                           String originalImageUrl,
                                                           int logicalWidth,
                                                           int logicalHeight,
                                                           String accountScope) {
        final MediaPreviewSourceResolver.ResolvedMediaSources sources =
            resolveCardPreview(mediaType, originalImageUrl, logicalWidth, logicalHeight);
        if (sources.preview().kind() == MediaPreviewSourceResolver.PreviewKind.PLACEHOLDER) {
            return CompletableFuture.completedFuture(null);
        }
        // A blank media id is replaced by the hex hash of the URL, so the cache key still has an
        // id. Two messages with the same URL and no id then share one cache entry.
        final String safeMediaId = StringUtils.defaultIfBlank(
            mediaId,
            Integer.toHexString(StringUtils.defaultString(originalImageUrl).hashCode()));
        // The key's URL part is the original URL, or the resolved preview value when the original
        // is blank. The scope keeps one account's cached previews apart from another's.
        final MediaCacheKey key = MediaCacheKey.of(
            accountScope,
            mediaType,
            safeMediaId,
            StringUtils.defaultIfBlank(originalImageUrl, sources.preview().value()),
            MediaCacheKey.CacheTier.PREVIEW,
            sources.preview().variant());
        return BelieveManager.getSessionManager().loadMediaPreview(
            key,
            sources.preview().value(),
            logicalWidth,
            logicalHeight);
    }

    /**
     * Like loadCardPreview, but for a URL that is already a preview source. The variant passes
     * through MediaCacheKey.previewVariant before it enters the key, and the key's URL part is
     * always the given URL.
     */
    static CompletableFuture<Image> loadProvidedCardPreview(MediaPreviewSourceResolver.MediaType mediaType,
                                                            String mediaId,
                                                            String providedPreviewUrl,
                                                            int logicalWidth,
                                                            int logicalHeight) {
        final MediaPreviewSourceResolver.ResolvedMediaSources sources =
            resolveProvidedCardPreview(mediaType, providedPreviewUrl, logicalWidth, logicalHeight);
        if (sources.preview().kind() == MediaPreviewSourceResolver.PreviewKind.PLACEHOLDER) {
            return CompletableFuture.completedFuture(null);
        }
        final String accountScope = currentAccountScope();
        final String safeMediaId = StringUtils.defaultIfBlank(
            mediaId,
            Integer.toHexString(StringUtils.defaultString(providedPreviewUrl).hashCode()));
        final MediaCacheKey key = MediaCacheKey.of(
            accountScope,
            mediaType,
            safeMediaId,
            providedPreviewUrl,
            MediaCacheKey.CacheTier.PREVIEW,
            MediaCacheKey.previewVariant(mediaType, sources.preview().variant()));
        return BelieveManager.getSessionManager().loadMediaPreview(
            key,
            sources.preview().value(),
            logicalWidth,
            logicalHeight);
    }

    /**
     * Resolves the preview for a chat-history image at the fixed chat preview size, without
     * loading it.
     */
    static MediaPreviewSourceResolver.PreviewSource resolveChatHistoryPreview(String originalImageUrl) {
        return resolveCardPreview(
            MediaPreviewSourceResolver.MediaType.IMAGE,
            originalImageUrl,
            CHAT_PREVIEW_WIDTH,
            CHAT_PREVIEW_HEIGHT).preview();
    }

    /**
     * Loads a chat-history image preview. It is keyed by the message id, uses the message content
     * as the original URL, and uses the scope the caller captured.
     */
    private static CompletableFuture<Image> loadChatHistoryPreview(MessageBubble item, String accountScope) {
        return loadCardPreview(
            MediaPreviewSourceResolver.MediaType.IMAGE,
            item.getMsgId(),
            item.getContent(),
            CHAT_PREVIEW_WIDTH,
            CHAT_PREVIEW_HEIGHT,
            accountScope);
    }

    /**
     * Returns the trimmed, lower-cased value of getStrUserBareJid, or "default" when that is
     * blank. It is used in cache keys and also to drop async results that arrive after the account
     * changed.
     */
    private static String currentAccountScope() {
        return StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getStrUserBareJid(), "default")
            .trim()
            .toLowerCase(Locale.ROOT);
    }

    /**
     * A preview is applied only while the item has no resolved image. This stops a late
     * placeholder preview from replacing an image set in the meantime.
     */
    static boolean shouldApplyChatHistoryPreview(MessageBubble item) {
        return item != null && !item.isImageResolved();
    }

    /**
     * Returns the cached node for the message when it was built from the same HTML and dark-mode
     * flag, after resizing and detaching it. Otherwise it builds a node through nodeFactory and
     * caches it. A blank msgId bypasses the cache entirely.
     */
    static Node getOrCreateNoticeWebViewNode(String msgId,
                                             String html,
                                             double width,
                                             double height,
                                             boolean darkMode,
                                             Supplier<Node> nodeFactory) {
        Objects.requireNonNull(nodeFactory, "nodeFactory");

        final String cacheKey = StringUtils.trimToEmpty(msgId);
        if (cacheKey.isEmpty()) {
            return nodeFactory.get();
        }

        // The get counts as an access in the access-ordered map, so a hit moves the entry to the
        // most recently used end.
        synchronized (noticeWebViewNodeCache) {
            final CachedNoticeWebViewNode cached = noticeWebViewNodeCache.get(cacheKey);
            if (cached != null && cached.matches(html, darkMode)) {
                // Resize the cached node and detach it from its previous parent before reuse.
                updateNoticeWebViewNodeSize(cached.node, width, height);
                detachNoticeWebViewNode(cached.node);
                return cached.node;
            }
        }

        // The factory runs outside the lock, so slow WebView construction does not block other
        // callers. If two threads miss at once, each builds a node and the later put replaces the
        // earlier entry.
        final Node node = nodeFactory.get();

        synchronized (noticeWebViewNodeCache) {
            // A miss caused by different HTML or theme overwrites the old entry for this id.
            noticeWebViewNodeCache.put(cacheKey, new CachedNoticeWebViewNode(html, darkMode, node));
            trimNoticeWebViewNodeCacheIfNeeded();
        }
        return node;
    }

    /**
     * Sets min, pref and max to the same values so layout cannot grow or shrink the reused node.
     * WebView is not a Region, so it gets its own branch; other node kinds are left unchanged.
     */
    private static void updateNoticeWebViewNodeSize(Node node, double width, double height) {
        if (node instanceof WebView webView) {
            webView.setMinWidth(width);
            webView.setPrefWidth(width);
            webView.setMaxWidth(width);
            webView.setMinHeight(height);
            webView.setPrefHeight(height);
            webView.setMaxHeight(height);
        } else if (node instanceof Region region) {
            region.setMinWidth(width);
            region.setPrefWidth(width);
            region.setMaxWidth(width);
            region.setMinHeight(height);
            region.setPrefHeight(height);
            region.setMaxHeight(height);
        }
    }

    /**
     * Removes the node from a Pane parent so it can go into a new bubble; a parent that is not a
     * Pane is left alone.
     */
    private static void detachNoticeWebViewNode(Node node) {
        if (node == null) {
            return;
        }
        if (node.getParent() instanceof Pane parent) {
            parent.getChildren().remove(node);
        }
    }

    /**
     * Evicts from the head of the iteration, which in an access-ordered map is the least recently
     * used id, until at most NOTICE_WEBVIEW_NODE_CACHE_SIZE remain. Callers hold the map's lock.
     */
    private static void trimNoticeWebViewNodeCacheIfNeeded() {
        while (noticeWebViewNodeCache.size() > NOTICE_WEBVIEW_NODE_CACHE_SIZE) {
            final Iterator<Map.Entry<String, CachedNoticeWebViewNode>> iterator = noticeWebViewNodeCache.entrySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Drops all cached notice nodes, so the next build for each message creates a fresh node.
     */
    static void clearNoticeWebViewNodeCache() {
        synchronized (noticeWebViewNodeCache) {
            noticeWebViewNodeCache.clear();
        }
    }

    /**
     * Static image: there is no refresh from the original URL, so only the chat-history
     * placeholder path can load a preview.
     */
    static Node buildImageBubble(MessageBubble item,
                                 Function<Image, ImageView> imageViewFactory,
                                 OriginalOpenAction originalOpenAction,
                                 Logger logger) {
        return buildImageBubble(
                item,
                imageViewFactory,
                originalOpenAction,
                logger,
                MediaPreviewSourceResolver.MediaType.IMAGE,
                false);
    }

    /**
     * GIF: requests a preview for the content URL unless shouldFetchGifPreview reports that the
     * item already shows its own image.
     */
    static Node buildGifBubble(MessageBubble item,
                               Function<Image, ImageView> imageViewFactory,
                               OriginalOpenAction originalOpenAction,
                               Logger logger) {
        return buildImageBubble(
                item,
                imageViewFactory,
                originalOpenAction,
                logger,
                MediaPreviewSourceResolver.MediaType.GIF,
                true);
    }

    /**
     * Picks the first image: the item's direct image, or a placeholder view built from a null
     * image when only content exists. If neither applies, or the factory throws, the result is a
     * non-interactive error label. Otherwise it clips and wraps the view, starts at most one async
     * preview load, and wires primary clicks to the open action.
     */
    private static Node buildImageBubble(MessageBubble item,
                                         Function<Image, ImageView> imageViewFactory,
                                         OriginalOpenAction originalOpenAction,
                                         Logger logger,
                                         MediaPreviewSourceResolver.MediaType mediaType,
                                         boolean refreshFromOriginal) {
        ImageView imageView = null;
        boolean placeholder = false;
        try {
            if (item.hasDirectImage()) {
                imageView = imageViewFactory.apply(item.getImageContent());
            } else if (item.getContent() != null) {
                imageView = imageViewFactory.apply(null);
                placeholder = true;
            }
        } catch (Exception ex) {
            // Factory failures are logged with the message id, then fall through to the error
            // label below.
            logger.error("[BelieveTrace][ChatRoomController][image] failed msgId={}", item.getMsgId(), ex);
        }

        if (imageView == null) {
            final Label errorLabel = new Label("[Image loading failed]");
            // The label swallows presses so they do not reach handlers beneath the bubble.
            errorLabel.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> event.consume());
            return errorLabel;
        }
        // Primary presses are consumed at the view so that press handlers on ancestors do not
        // react.
        imageView.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                event.consume();
            }
        });
        // The factory's fit size is read before the clip helper changes it. It then serves as the
        // bounding box for every later image, including the preview sizes requested below.
        final double maxFitWidth = imageView.getFitWidth();
        final double maxFitHeight = imageView.getFitHeight();
        configureImageViewSurfaceClip(imageView, maxFitWidth, maxFitHeight);

        final StackPane imgBubble = new StackPane();
        imgBubble.getStyleClass().add("message-image-bubble");
        if (placeholder) {
            imgBubble.getStyleClass().add("message-media-placeholder");
        }
        if (item.isSelf()) {
            imgBubble.getStyleClass().add("message-image-bubble-self");
        }
        configureBubbleClip(imgBubble, MEDIA_BUBBLE_CORNER_RADIUS);
        imgBubble.getChildren().add(imageView);
        imgBubble.setPickOnBounds(false);
        // Marks the bubble through a node property set to TRUE, for code that checks this
        // property.
        imgBubble.getProperties().put("copyAsImage", Boolean.TRUE);

        final ImageView finalImageView = imageView;
        // The GIF path takes precedence. When refreshFromOriginal is set and a fetch is due, the
        // chat-history path is skipped even for a placeholder.
        if (refreshFromOriginal && shouldFetchGifPreview(item)) {
            // The scope is captured now and compared on the FX thread, so a preview that finishes
            // after an account switch is discarded.
            final String accountScope = currentAccountScope();
            // Requested sizes are the fit size rounded up and clamped to at least 1; for example,
            // a fit width of 240.4 requests 241.
            loadProvidedCardPreview(
                mediaType,
                item.getMsgId(),
                item.getContent(),
                Math.max(1, (int) Math.ceil(maxFitWidth)),
                Math.max(1, (int) Math.ceil(maxFitHeight))
            ).whenComplete((preview, error) -> {
                // An error, a null result or an image that failed to decode leaves the current
                // image and the placeholder style in place.
                if (error != null || preview == null || preview.isError()) {
                    return;
                }
                // UI changes are moved onto the FX thread because the future may complete on any
                // thread.
                Platform.runLater(() -> {
                    if (!accountScope.equals(currentAccountScope())) {
                        return;
                    }
                    item.setMediaPreview(preview);
                    // Setting the image fires the listener installed by
                    // configureImageViewSurfaceClip, which refits the view and its clip to the new
                    // aspect ratio.
                    finalImageView.setImage(preview);
                    imgBubble.getStyleClass().remove("message-media-placeholder");
                });
            });
        } else if (placeholder) {
            final String accountScope = currentAccountScope();
            loadChatHistoryPreview(item, accountScope).whenComplete((preview, error) -> {
                if (error != null || preview == null || preview.isError()) {
                    return;
                }
                Platform.runLater(() -> {
                    if (!accountScope.equals(currentAccountScope())) {
                        return;
                    }
                    // Checked again on the FX thread because the item may have received a resolved
                    // image while the preview was loading.
                    if (!shouldApplyChatHistoryPreview(item)) {
                        return;
                    }
                    item.setMediaPreview(preview);
                    finalImageView.setImage(preview);
                    imgBubble.getStyleClass().remove("message-media-placeholder");
                });
            });
        }

        // Passes the image currently shown and a setter, so the open action can replace the
        // bubble's image without holding a reference to the view.
        imgBubble.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                originalOpenAction.open(item, finalImageView.getImage(), finalImageView::setImage);
                event.consume();
            }
        });
        // Also consumes primary presses on the bubble itself, covering the area outside the image
        // view.
        imgBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                event.consume();
            }
        });

        return imgBubble;
    }

    /**
     * True when the item has a non-blank content URL, except when it is the sender's own message
     * and already carries a direct image. For example, a received GIF with both content and a
     * direct image still fetches, but a sent one does not.
     */
    static boolean shouldFetchGifPreview(MessageBubble item) {
        return item != null
                && StringUtils.isNotBlank(item.getContent())
                && !(item.isSelf() && item.hasDirectImage());
    }

    /**
     * Lays out the icon, name, size and an optional secure badge in one row. The darkMode flag is
     * not read here; styling comes from the CSS classes.
     */
    static HBox buildDocBubble(MessageBubble item,
                               boolean darkMode,
                               Runnable openDocAction) {
        // getIcon chooses the icon image from the file URL.
        final ImageView fileIcon = new ImageView(new Image(item.getIcon(item.getFileUrl())));
        fileIcon.setFitWidth(48);
        fileIcon.setFitHeight(48);
        fileIcon.setPreserveRatio(true);
        // Dedicated icon shell; CSS decides how it appears in dark/light skins.
        final StackPane fileIconShell = new StackPane(fileIcon);
        fileIconShell.getStyleClass().add("message-file-icon-shell");

        final String displayName = resolveDocDisplayName(item);
        final Label fileName = new Label(displayName);
        fileName.getStyleClass().add("message-file-name");
        // Keep long filenames on a single line with ellipsis truncation.
        fileName.setTextOverrun(OverrunStyle.ELLIPSIS);
        // With wrapping off and a maximum width of 260, a name wider than the label is cut with an
        // ellipsis.
        fileName.setMaxWidth(260);
        fileName.setWrapText(false);

        final Label fileSize = new Label(item.getFileSize());
        fileSize.getStyleClass().add("message-file-size");
        final HBox fileMetaRow = new HBox(6);
        fileMetaRow.setAlignment(Pos.CENTER_LEFT);
        fileMetaRow.getStyleClass().add("message-file-meta-row");
        fileMetaRow.getChildren().add(fileSize);
        // When isSecureDoc holds, a 16 by 16 badge holding a vector icon is added after the size.
        if (isSecureDoc(item)) {
            final StackPane secureBadge = new StackPane();
            secureBadge.getStyleClass().add("message-file-secure-inline-badge");
            secureBadge.setPrefSize(16, 16);
            secureBadge.setMinSize(16, 16);
            secureBadge.setMaxSize(16, 16);
            final SVGPath lockIcon = new SVGPath();
            lockIcon.setContent("M6 9V8C6 4.686 8.686 2 12 2C15.314 2 18 4.686 18 8V9H20V22H4V9H6ZM8 9H16V8C16 5.791 14.209 4 12 4C9.791 4 8 5.791 8 8V9ZM10 14C10 15.105 10.895 16 12 16C13.105 16 14 15.105 14 14C14 12.895 13.105 12 12 12C10.895 12 10 12.895 10 14Z");
            lockIcon.getStyleClass().add("message-file-secure-lock");
            secureBadge.getChildren().add(lockIcon);
            fileMetaRow.getChildren().add(secureBadge);
        }

        final VBox fileInfo = new VBox(4, fileName, fileMetaRow);
        fileInfo.getStyleClass().add("message-file-info");

        final HBox fileBubble = new HBox(12, fileIconShell, fileInfo);
        fileBubble.setAlignment(Pos.CENTER_LEFT);
        fileBubble.getStyleClass().add("message-file-bubble");
        if (item.isSelf()) {
            fileBubble.getStyleClass().add("message-bubble-self");
        }
        fileBubble.setCursor(Cursor.HAND);
        // Every press is consumed, whatever the button, so nothing below the bubble sees it. Only
        // the primary button runs the open action, and it runs on press rather than on release.
        fileBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            e.consume();
            if (e.getButton() == MouseButton.PRIMARY) {
                openDocAction.run();
            }
        });
        return fileBubble;
    }

    /**
     * Prefers the trimmed file title. Otherwise it takes the last path segment of the file URL,
     * with any query removed, and URL-decodes it. For example, a URL ending in /docs/a%20b.pdf?v=2
     * yields "a b.pdf". A null item, a blank URL or a blank result gives the fallback label.
     */
    private static String resolveDocDisplayName(MessageBubble item) {
        if (item == null) {
            return "[文檔]";
        }
        final String fileTitle = StringUtils.defaultString(item.getFileTitle()).trim();
        if (StringUtils.isNotBlank(fileTitle)) {
            return fileTitle;
        }

        final String fileUrl = StringUtils.defaultString(item.getFileUrl()).trim();
        if (StringUtils.isBlank(fileUrl)) {
            return "[文檔]";
        }

        final int queryIndex = fileUrl.indexOf('?');
        final String path = queryIndex >= 0 ? fileUrl.substring(0, queryIndex) : fileUrl;
        final int slash = path.lastIndexOf('/');
        String filename = slash >= 0 ? path.substring(slash + 1) : path;
        try {
            // URLDecoder also turns "+" into a space. It throws IllegalArgumentException on a
            // malformed escape such as a lone %, in which case the raw segment is kept.
            filename = URLDecoder.decode(filename, StandardCharsets.UTF_8);
        } catch (Exception ignore) {
            // Keep the original name if decoding fails.
        }
        return StringUtils.defaultIfBlank(StringUtils.defaultString(filename).trim(), "[文檔]");
    }

    /**
     * Secure when the message type is "sdoc" (ignoring case and surrounding spaces), or when the
     * watermark flag equals exactly 1.
     */
    private static boolean isSecureDoc(MessageBubble item) {
        if (item == null) {
            return false;
        }
        final String type = StringUtils.defaultString(item.getMessageType()).trim();
        return "sdoc".equalsIgnoreCase(type) || item.getFileWatermark() == 1;
    }

    /**
     * Parses the item's file URL field as notice content, picks a type, and tries renderers in
     * order: advertisement, then HTML from the parsed document, then structured fields. If none
     * handles it, a fallback shows the item text plus an HTML WebView, an external page or a plain
     * link, chosen by type. The bubble then gets a press filter that behaves differently for
     * advertisements.
     */
    static StackPane buildNoticeBubble(MessageBubble item,
                                       boolean darkMode,
                                       double bubbleWidth) {
        final VBox noticeBox = new VBox(8);
        noticeBox.setMaxWidth(bubbleWidth);
        noticeBox.setFillWidth(true);
        noticeBox.getStyleClass().add("message-notice-content");

        // The content may be null when the field does not parse; each renderer checks for that.
        final Content noticeContent = ChatBelieve.getMsgContent(item.getFileUrl());
        final String noticeType = resolveNoticeType(item, noticeContent);
        final boolean isAdvertisement = "advertisement".equalsIgnoreCase(noticeType);

        // Each renderer returns false when it has nothing to show, so the next step can try.
        boolean handled = false;
        if ("advertisement".equalsIgnoreCase(noticeType)) {
            handled = renderAdvertisementBubble(noticeBox, item, darkMode, bubbleWidth);
        }
        if (!handled && "html".equalsIgnoreCase(noticeType)) {
            handled = renderStructuredHtmlNotice(noticeBox, item, noticeContent, darkMode, bubbleWidth);
        }
        if (!handled && hasStructuredNoticeContent(noticeContent)) {
            buildStructuredNoticeBubble(noticeBox, noticeContent, darkMode);
        } else if (!handled) {
            final Label noticeTitle = new Label(item.getContent());
            noticeTitle.setWrapText(true);
            noticeTitle.getStyleClass().add("message-notice-title");
            if (StringUtils.isNotBlank(item.getContent())) {
                noticeBox.getChildren().add(noticeTitle);
            }
            // Height for embedded content is the item's webview height when positive, else 320,
            // and never below 120. For example, 80 becomes 120, 0 becomes 320, and 450 stays 450.
            final double noticeHeight = Math.max(120, item.getWViewHeight() > 0 ? item.getWViewHeight() : 320);
            // In this fallback the raw file URL field itself is decoded as the HTML document.
            // renderStructuredHtmlNotice instead decodes the parsed DOCUMENT field.
            if ("html".equalsIgnoreCase(noticeType)) {
                final String decodedHtml = decodeNoticeHtmlDocument(item.getFileUrl());
                if (StringUtils.isNotBlank(decodedHtml)) {
                    // Reuses the message's cached node when the decoded HTML and the theme both
                    // match.
                    final Node contentNode = getOrCreateNoticeWebViewNode(
                        item.getMsgId(),
                        decodedHtml,
                        bubbleWidth,
                        noticeHeight,
                        darkMode,
                        () -> WebViewUtils.createFixedHeightContentNode_v3(
                            item.getMsgId(),
                            decodedHtml,
                            bubbleWidth,
                            noticeHeight,
                            darkMode,
                            "Notice"
                        )
                    );
                    VBox.setVgrow(contentNode, Priority.NEVER);
                    noticeBox.getChildren().add(contentNode);
                }
            } else if ("webview".equalsIgnoreCase(noticeType) && StringUtils.isNotBlank(item.getFileUrl())) {
                final Node webViewNode = createExternalNoticeNode(item.getMsgId(), item.getFileUrl(), bubbleWidth, noticeHeight);
                VBox.setVgrow(webViewNode, Priority.NEVER);
                noticeBox.getChildren().add(webViewNode);
            } else if (StringUtils.isNotBlank(item.getFileUrl())) {
                final Hyperlink noticeLink = new Hyperlink(item.getFileUrl());
                noticeLink.getStyleClass().add("message-notice-link");
                // When JCEF is ready, the link opens through openOaOrSso with fixed labels;
                // otherwise openLink opens it in the system browser.
                if (isJcefActive()) {
                    noticeLink.setOnAction(event -> BrowserUtils.openOaOrSso(item.getFileUrl(), "Advertisement", "OABanner"));
                } else {
                    noticeLink.setOnAction(event -> BrowserUtils.openLink(item.getFileUrl()));
                }
                noticeBox.getChildren().add(noticeLink);
            }
        }

        final StackPane noticeBubble = new StackPane(noticeBox);
        noticeBubble.getStyleClass().add("message-bubble");
        noticeBubble.getStyleClass().add("message-notice-bubble");
        if (item.isSelf()) {
            noticeBubble.getStyleClass().add("message-bubble-self");
        }
        // The link is read from the box properties set by renderAdvertisementBubble, and the hand
        // cursor appears only when a link was stored.
        if (isAdvertisement) {
            final String advertisementLink = StringUtils.defaultString((String) noticeBox.getProperties().get("advertisementLink")).trim();
            if (StringUtils.isNotBlank(advertisementLink)) {
                noticeBubble.setCursor(Cursor.HAND);
                noticeBox.setCursor(Cursor.HAND);
            }
        }

        // For advertisements, a primary press with a link opens that link and a secondary press is
        // swallowed; other presses pass through untouched. For other notices, presses may reach
        // buttons, links, images and WebViews inside the bubble, and all other presses are
        // consumed.
        noticeBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (isAdvertisement) {
                final String advertisementLink = StringUtils.defaultString((String) noticeBox.getProperties().get("advertisementLink")).trim();
                if (e.getButton() == MouseButton.PRIMARY && StringUtils.isNotBlank(advertisementLink)) {
                    if (isJcefActive()) {
                        BrowserUtils.openOaOrSso(advertisementLink, "Advertisement", "OABanner");
                    } else {
                        BrowserUtils.openLink(advertisementLink);
                    }
                    e.consume();
                } else if (e.getButton() == MouseButton.SECONDARY) {
                    e.consume();
                }
                return;
            }

            // Keep HTML content interactive. Consume everything else only when not on an interactive node.
            final Object target = e.getTarget();
            if (isNoticeInteractiveTarget(target)) {
                return;
            }
            e.consume();
        });
        return noticeBubble;
    }

    /**
     * Walks from the target up through its ancestors, and any ButtonBase, Hyperlink, ImageView or
     * WebView on that chain counts. A press on text inside a button therefore qualifies. A target
     * that is not a Node is not interactive.
     */
    private static boolean isNoticeInteractiveTarget(Object target) {
        if (!(target instanceof Node node)) {
            return false;
        }
        for (Node cur = node; cur != null; cur = cur.getParent()) {
            if (cur instanceof ButtonBase
                || cur instanceof Hyperlink
                || cur instanceof ImageView
                || cur instanceof WebView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the file URL field as advertisement content. It builds either a theme layout, with
     * text above a wide image, or a compact row, with an 88 by 88 thumbnail beside one line of
     * text. Returns true when any of title, document or image URL is present; a parse exception is
     * logged and returns false.
     */
    private static boolean renderAdvertisementBubble(VBox noticeBox,
                                                     MessageBubble item,
                                                     boolean darkMode,
                                                     double bubbleWidth) {
        if (item == null || StringUtils.isBlank(item.getFileUrl())) {
            return false;
        }
        try {
            // Theme detection reads the same raw payload and decides both the layout branch and
            // the title emphasis.
            final boolean isThemePayload = ChatRevChannel.isThemePayload(item.getFileUrl());
            final ChannelAdvertisementContent content = ChatRevChannel.ChannelAdvertisementContentParse(item.getFileUrl());
            ChatRevChannel.normalizeAdvertisementContent(content);
            if (content == null) {
                return false;
            }

            // The title falls back to the item's content when the parsed title is blank. If both
            // are null, the trim throws and the catch returns false.
            final String title = StringUtils.defaultIfBlank(content.getTitle(), item.getContent()).trim();
            final String document = StringUtils.defaultString(content.getDocument()).trim();
            final String link = StringUtils.defaultString(content.getLink()).trim();
            final String imgUrl = StringUtils.defaultString(content.getImgUrl()).trim();

            if (StringUtils.isNotBlank(link)) {
                // Stored on the box so buildNoticeBubble can set the cursor and open the link on
                // press.
                noticeBox.getProperties().put("advertisementLink", link);
            }

            if (StringUtils.isNotBlank(title)) {
                final Label titleLabel = new Label(title);
                titleLabel.setWrapText(true);
                titleLabel.getStyleClass().add("message-notice-title");
                if (isThemePayload) {
                    titleLabel.getStyleClass().add("message-notice-title-emphasis");
                }
                noticeBox.getChildren().add(titleLabel);
            }
            if (isThemePayload) {
                final VBox previewColumn = new VBox(8);
                previewColumn.setFillWidth(true);
                if (StringUtils.isNotBlank(document)) {
                    final Label docLabel = new Label(document);
                    docLabel.setWrapText(true);
                    docLabel.setMaxWidth(Math.max(220, bubbleWidth - 16));
                    docLabel.getStyleClass().add("message-notice-muted");
                    previewColumn.getChildren().add(docLabel);
                }
                if (StringUtils.isNotBlank(imgUrl)) {
                    // The preview box is at least 240 wide and 0.58 times that tall, with the
                    // height kept between 144 and 220. For example, bubbleWidth 300 gives 284 by
                    // about 164.7, and bubbleWidth 500 gives 484 by 220.
                    final double previewWidth = Math.max(240, bubbleWidth - 16);
                    final double previewHeight = Math.max(144, Math.min(220, previewWidth * 0.58d));
                    final ImageView thumb = new ImageView();
                    thumb.setFitWidth(previewWidth);
                    thumb.setFitHeight(previewHeight);
                    // The aspect ratio is not preserved, so the image fills the box exactly and
                    // matches the clip.
                    thumb.setPreserveRatio(false);
                    final Rectangle clip = new Rectangle(previewWidth, previewHeight);
                    clip.setArcWidth(8);
                    clip.setArcHeight(8);
                    thumb.setClip(clip);
                    // The requested size is rounded up to whole pixels, and the thumb stays empty
                    // until the load completes.
                    applyCardPreviewAsync(
                        thumb,
                        MediaPreviewSourceResolver.MediaType.THEME,
                        item.getMsgId(),
                        imgUrl,
                        (int) Math.ceil(previewWidth),
                        (int) Math.ceil(previewHeight));
                    previewColumn.getChildren().add(thumb);
                }
                if (!previewColumn.getChildren().isEmpty()) {
                    noticeBox.getChildren().add(previewColumn);
                }
            } else {
                // Compact layout: a fixed 88 by 88 thumbnail that keeps its aspect ratio, followed
                // by a single-line document label.
                final HBox previewRow = new HBox(10);
                previewRow.setAlignment(Pos.TOP_LEFT);
                if (StringUtils.isNotBlank(imgUrl)) {
                    final ImageView thumb = new ImageView();
                    thumb.setFitWidth(88);
                    thumb.setFitHeight(88);
                    thumb.setPreserveRatio(true);
                    final Rectangle clip = new Rectangle(88, 88);
                    clip.setArcWidth(8);
                    clip.setArcHeight(8);
                    thumb.setClip(clip);
                    applyCardPreviewAsync(
                        thumb,
                        MediaPreviewSourceResolver.MediaType.ADVERTISEMENT,
                        item.getMsgId(),
                        imgUrl,
                        88,
                        88);
                    previewRow.getChildren().add(thumb);
                }

                if (StringUtils.isNotBlank(document)) {
                    final Label docLabel = new Label(document);
                    docLabel.setWrapText(false);
                    docLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
                    // The label width is bubbleWidth minus 140, but at least 120; for example, 300
                    // gives 160 and 200 gives 120.
                    docLabel.setMaxWidth(Math.max(120, bubbleWidth - 140));
                    docLabel.getStyleClass().add("message-notice-muted");
                    previewRow.getChildren().add(docLabel);
                }
                if (!previewRow.getChildren().isEmpty()) {
                    noticeBox.getChildren().add(previewRow);
                }
            }

            // An advertisement with only a link shows nothing and returns false, so the later
            // renderers still get a chance.
            return !StringUtils.isBlank(title)
                || !StringUtils.isBlank(document)
                || !StringUtils.isBlank(imgUrl);
        } catch (Exception ex) {
            logger.warn("[ADVERTISEMENT_RENDER] parse failed msgId={}", item.getMsgId(), ex);
            return false;
        }
    }

    /**
     * Uses the parsed NOTICE_TYPE when it is not blank; otherwise it uses the item's getFileSize
     * value, trimmed, or an empty string.
     */
    private static String resolveNoticeType(MessageBubble item, Content content) {
        if (content != null && StringUtils.isNotBlank(content.getNOTICE_TYPE())) {
            return content.getNOTICE_TYPE().trim();
        }
        return StringUtils.defaultString(item == null ? null : item.getFileSize()).trim();
    }

    /**
     * Adds a title, then decodes the DOCUMENT field and shows it in a cached, fixed-height WebView
     * node. Returns false for null content or when decoding leaves nothing, in which case the
     * title label may already have been added.
     */
    private static boolean renderStructuredHtmlNotice(VBox noticeBox,
                                                      MessageBubble item,
                                                      Content content,
                                                      boolean darkMode,
                                                      double bubbleWidth) {
        if (content == null) {
            return false;
        }
        final String title = StringUtils.defaultIfBlank(content.getTITLE(), item == null ? null : item.getContent()).trim();
        if (StringUtils.isNotBlank(title)) {
            final Label titleLabel = new Label(title);
            titleLabel.setWrapText(true);
            titleLabel.getStyleClass().add("message-notice-title");
            noticeBox.getChildren().add(titleLabel);
        }
        final String strDocument = content.getDOCUMENT();
        final String decodedHtml = decodeNoticeHtmlDocument(strDocument);

        // Logs the decoded length and whether the text ends with a closing html tag or contains a
        // closing body tag. decodeNoticeHtmlDocument never returns null, so this can run before
        // the blank check.
        logger.info("[HTML_DEBUG] len={}, endHtml={}, endBody={}",
            decodedHtml.length(),
            decodedHtml.endsWith("</html>"),
            decodedHtml.contains("</body>"));

        if (StringUtils.isBlank(decodedHtml)) {
            return false;
        }
        // Same height rule as the fallback: a positive webview height, else 320, and at least 120.
        final double noticeHeight = Math.max(120, item != null && item.getWViewHeight() > 0 ? item.getWViewHeight() : 320);
        // A null item gives a null id, which getOrCreateNoticeWebViewNode trims to empty and
        // therefore never caches.
        final String msgId = item == null ? null : item.getMsgId();
        final Node contentNode = getOrCreateNoticeWebViewNode(
            msgId,
            decodedHtml,
            bubbleWidth,
            noticeHeight,
            darkMode,
            () -> WebViewUtils.createFixedHeightContentNode_v3(msgId, decodedHtml, bubbleWidth, noticeHeight, darkMode, "Notice")
        );
        VBox.setVgrow(contentNode, Priority.NEVER);
        noticeBox.getChildren().add(contentNode);
        return true;
    }

    /**
     * Structured when there is a document, a money object (even one with blank fields), or at
     * least one record.
     */
    private static boolean hasStructuredNoticeContent(Content content) {
        if (content == null) {
            return false;
        }
        return StringUtils.isNotBlank(content.getDOCUMENT())
            || content.getMONEY() != null
            || (content.getRECORDS() != null
            && content.getRECORDS().getRECORD() != null
            && !content.getRECORDS().getRECORD().isEmpty());
    }

    /**
     * Appends a title, an amount row, document text, a divider followed by key-value rows, and a
     * link, each only when its data is present.
     */
    private static void buildStructuredNoticeBubble(VBox noticeBox, Content content, boolean darkMode) {
        final String titleColor = darkMode ? "#f8fafc" : "#111827";

        if (StringUtils.isNotBlank(content.getTITLE())) {
            final Label titleLabel = new Label(content.getTITLE().trim());
            titleLabel.setWrapText(true);
            titleLabel.getStyleClass().add("message-notice-title");
            noticeBox.getChildren().add(titleLabel);
        }

        final NoticeMoney money = content.getMONEY();
        // The row is built only if the amount or the unit is non-blank, and each label is added
        // only when its own text is non-blank.
        if (money != null && (StringUtils.isNotBlank(money.getAMOUNT()) || StringUtils.isNotBlank(money.getUNIT()))) {
            final HBox amountRow = new HBox(4);
            amountRow.setAlignment(Pos.CENTER);
            amountRow.getStyleClass().add("message-notice-amount-row");

            final Label amountLabel = new Label(StringUtils.defaultString(money.getAMOUNT()).trim());
            amountLabel.getStyleClass().add("message-notice-amount");
            final Label unitLabel = new Label(StringUtils.defaultString(money.getUNIT()).trim());
            unitLabel.getStyleClass().add("message-notice-amount-unit");
            if (StringUtils.isNotBlank(amountLabel.getText())) {
                amountRow.getChildren().add(amountLabel);
            }
            if (StringUtils.isNotBlank(unitLabel.getText())) {
                amountRow.getChildren().add(unitLabel);
            }
            if (!amountRow.getChildren().isEmpty()) {
                noticeBox.getChildren().add(amountRow);
            }
        }

        if (StringUtils.isNotBlank(content.getDOCUMENT())) {
            final Label documentLabel = new Label(content.getDOCUMENT().trim());
            documentLabel.setWrapText(true);
            documentLabel.getStyleClass().add("message-notice-body");
            noticeBox.getChildren().add(documentLabel);
        }

        if (content.getRECORDS() != null
            && content.getRECORDS().getRECORD() != null
            && !content.getRECORDS().getRECORD().isEmpty()) {
            // A one-pixel divider separates the records from the content above.
            final Region divider = new Region();
            divider.setPrefHeight(1);
            divider.setMinHeight(1);
            divider.setMaxHeight(1);
            divider.getStyleClass().add("message-notice-divider");
            VBox.setMargin(divider, new Insets(4, 0, 2, 0));
            noticeBox.getChildren().add(divider);

            for (NoticeRecord record : content.getRECORDS().getRECORD()) {
                // Null records, and records blank in both key and value, are skipped. A record
                // with only one side still renders, with an empty label for the other.
                if (record == null || (StringUtils.isBlank(record.getKEY()) && StringUtils.isBlank(record.getVALUE()))) {
                    continue;
                }
                final HBox row = new HBox(8);
                row.setAlignment(Pos.TOP_LEFT);
                // The key gets a full-width colon appended and a fixed width of 70, so the values
                // line up in a column; each value takes the remaining width and wraps.
                final Label keyLabel = new Label(StringUtils.defaultString(record.getKEY()).trim() + "：");
                keyLabel.setMinWidth(70);
                keyLabel.setPrefWidth(70);
                keyLabel.setWrapText(true);
                keyLabel.getStyleClass().add("message-notice-key");
                final Label valueLabel = new Label(StringUtils.defaultString(record.getVALUE()).trim());
                valueLabel.setWrapText(true);
                valueLabel.setMaxWidth(Double.MAX_VALUE);
                valueLabel.getStyleClass().add("message-notice-value");
                HBox.setHgrow(valueLabel, Priority.ALWAYS);
                row.getChildren().addAll(keyLabel, valueLabel);
                noticeBox.getChildren().add(row);
            }
        }

        // The link comes from ChatRevChannel.resolveNoticeLink. On click it is logged next to the
        // raw LINK and URL fields, then opened in the browser.
        final String resolvedNoticeLink = ChatRevChannel.resolveNoticeLink(content);
        if (StringUtils.isNotBlank(resolvedNoticeLink)) {
            final Hyperlink noticeLink = new Hyperlink(resolvedNoticeLink);
            noticeLink.setPadding(new Insets(4, 0, 0, 0));
            noticeLink.getStyleClass().add("message-notice-link");
            noticeLink.setOnAction(event -> {
                logger.info("[NOTICE_LINK_CLICK] resolvedUrl={} rawLink={} rawUrl={}",
                    resolvedNoticeLink,
                    StringUtils.defaultString(content.getLINK()).trim(),
                    StringUtils.defaultString(content.getURL()).trim());
                BrowserUtils.openLink(resolvedNoticeLink);
            });
            noticeBox.getChildren().add(noticeLink);
        }
    }

    /**
     * Picks one of three forms for an external notice page. When JCEF is ready it shows a link. On
     * Windows it shows a link with a hint unless the toggle property is "true". In all other cases
     * it shows an embedded WebView.
     */
    private static VBox createExternalNoticeNode(String msgId, String url, double width, double height) {
        final String normalizedUrl = resolveExternalNoticeUrl(url);
        if (isJcefActive()) {
            return createExternalNoticeJcefNode(normalizedUrl, width);
        }
        if (isWindows() && !"true".equalsIgnoreCase(System.getProperty(NOTICE_EMBEDDED_TOGGLE, NOTICE_EMBEDDED_DEFAULT_WINDOWS))) {
            return createExternalNoticeFallbackNode(normalizedUrl, width);
        }
        return createExternalNoticeWebViewNode(msgId, normalizedUrl, width, height);
    }

    /**
     * If the raw value parses as notice content, the content's resolved link replaces it, and a
     * payload with no link yields an empty string. A plain URL goes straight to normalization.
     */
    private static String resolveExternalNoticeUrl(String rawUrl) {
        String candidate = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(candidate)) {
            return "";
        }
        final Content content = ChatBelieve.getMsgContent(candidate);
        if (content != null) {
            candidate = ChatRevChannel.resolveNoticeLink(content);
            if (StringUtils.isBlank(candidate)) {
                logger.warn("[NOTICE_WEBVIEW] channel payload has no LINK or URL");
                return "";
            }
        }
        return normalizeExternalNoticeUrl(candidate);
    }

    /**
     * The link text is replaced by a fixed caption, and the hint comes from the i18n bundle under
     * ui.jcef.openPage.
     */
    private static VBox createExternalNoticeJcefNode(String normalizedUrl, double width) {
        final Hyperlink openLink = new Hyperlink(StringUtils.defaultString(normalizedUrl));
        openLink.setText("Open in embedded browser");
        openLink.setOnAction(event -> BrowserUtils.openLink(normalizedUrl));

        final Label hint = new Label(BelieveManager.getI18nUtil().get("ui.jcef.openPage"));
        hint.setWrapText(true);
        hint.setStyle("-fx-font-size: 12px; -fx-text-fill: #64748b;");

        final VBox container = new VBox(6, hint, openLink);
        container.setFillWidth(true);
        container.setMaxWidth(width);
        container.setPrefWidth(width);
        return container;
    }

    /**
     * Builds a fixed-size WebView with JavaScript on and the desktop user agent, and routes
     * pop-ups into the same engine. It also adds a hidden browser link that appears when loading
     * fails. The URL to load first passes through the redirect cache.
     */
    private static VBox createExternalNoticeWebViewNode(String msgId, String normalizedUrl, double width, double height) {
        final WebView webView = new WebView();
        webView.setContextMenuEnabled(false);
        webView.setPrefWidth(width);
        webView.setMinWidth(width);
        webView.setMaxWidth(width);
        webView.setPrefHeight(height);
        webView.setMinHeight(height);
        webView.setMaxHeight(height);
        // Drag events are consumed here so they do not travel to ancestor nodes.
        webView.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> event.consume());

        final WebEngine engine = webView.getEngine();
        // The context name includes the message id, or the hex hash of the URL when the id is
        // blank.
        final WebViewUtils.WebViewSafeContext safeContext = WebViewUtils.ensureInitialized(
            webView,
            "notice.external." + StringUtils.defaultIfBlank(msgId, Integer.toHexString(normalizedUrl.hashCode()))
        );
        // Passes suppliers that report whether the view is attached to a scene and whether it is
        // visible.
        WebViewUtils.configureContext(safeContext, () -> webView.getScene() != null, webView::isVisible);
        engine.setJavaScriptEnabled(true);
        engine.setUserAgent(BelieveAPI.getDesktopUserAgent());
        // A pop-up request gets a throwaway engine that is never shown. Each non-blank location
        // that engine moves to is loaded into this view's engine, so links meant for new windows
        // open in place.
        engine.setCreatePopupHandler(config -> {
            final WebEngine popupEngine = new WebEngine();
            popupEngine.locationProperty().addListener((observable, oldLocation, newLocation) -> {
                if (StringUtils.isNotBlank(newLocation)) {
                    WebViewUtils.safeLoad(safeContext, engine, newLocation, "notice.popup");
                }
            });
            return popupEngine;
        });

        // The fallback link and hint start invisible and unmanaged, so they take no layout space
        // until a failure shows them.
        final Hyperlink fallbackLink = new Hyperlink(normalizedUrl);
        fallbackLink.setText("Open in browser");
        fallbackLink.setOnAction(event -> BrowserUtils.openLink(normalizedUrl));
        fallbackLink.setVisible(false);
        fallbackLink.setManaged(false);

        final Label fallbackHint = new Label("This page could not be embedded. Open it in your browser.");
        fallbackHint.setWrapText(true);
        fallbackHint.setVisible(false);
        fallbackHint.setManaged(false);
        fallbackHint.setStyle("-fx-font-size: 12px; -fx-text-fill: #64748b;");

        // A load exception shows the fallback. Only a later SUCCEEDED state hides it again.
        engine.getLoadWorker().exceptionProperty().addListener((observable, oldEx, newEx) -> {
            if (newEx != null) {
                logger.warn("[NOTICE_WEBVIEW] load exception url={}", normalizedUrl, newEx);
                fallbackHint.setVisible(true);
                fallbackHint.setManaged(true);
                fallbackLink.setVisible(true);
                fallbackLink.setManaged(true);
            }
        });
        // FAILED or CANCELLED shows the fallback, and SUCCEEDED hides it; other states leave it as
        // it is.
        engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            logger.info("[NOTICE_WEBVIEW] state={} url={} location={}", newState, normalizedUrl, engine.getLocation());
            if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
                fallbackHint.setVisible(true);
                fallbackHint.setManaged(true);
                fallbackLink.setVisible(true);
                fallbackLink.setManaged(true);
            } else if (newState == Worker.State.SUCCEEDED) {
                fallbackHint.setVisible(false);
                fallbackHint.setManaged(false);
                fallbackLink.setVisible(false);
                fallbackLink.setManaged(false);
            }
        });
        engine.locationProperty().addListener((observable, oldLocation, newLocation) ->
            logger.info("[NOTICE_WEBVIEW] location url={} old={} new={}", normalizedUrl, oldLocation, newLocation)
        );

        // Starts the load, either from the cache or after async redirect resolution, before the
        // container is built.
        loadExternalNoticeUrl(msgId, engine, safeContext, normalizedUrl);
        final VBox container = new VBox(6, webView, fallbackHint, fallbackLink);
        container.setFillWidth(true);
        container.setMaxWidth(width);
        // Sizes the container and fixes the WebView to the same box again.
        updateExternalNoticeNodeLayout(container, width, height);
        return container;
    }

    /**
     * Windows fallback: only a hint and a link that opens the URL in the system browser.
     */
    private static VBox createExternalNoticeFallbackNode(String normalizedUrl, double width) {
        final Hyperlink fallbackLink = new Hyperlink(StringUtils.defaultString(normalizedUrl));
        fallbackLink.setText("Open in browser");
        fallbackLink.setOnAction(event -> BrowserUtils.openLink(normalizedUrl));

        final Label fallbackHint = new Label("Embedded preview disabled on Windows for stability.");
        fallbackHint.setWrapText(true);
        fallbackHint.setStyle("-fx-font-size: 12px; -fx-text-fill: #64748b;");

        final VBox container = new VBox(6, fallbackHint, fallbackLink);
        container.setFillWidth(true);
        container.setMaxWidth(width);
        container.setPrefWidth(width);
        return container;
    }

    /**
     * Sets the container width and fixes the first WebView child to width by height; other
     * children keep their own sizes.
     */
    private static void updateExternalNoticeNodeLayout(VBox container, double width, double height) {
        if (container == null) {
            return;
        }
        container.setMaxWidth(width);
        container.setPrefWidth(width);
        for (Node child : container.getChildren()) {
            if (!(child instanceof WebView webView)) {
                continue;
            }
            webView.setPrefWidth(width);
            webView.setMinWidth(width);
            webView.setMaxWidth(width);
            webView.setPrefHeight(height);
            webView.setMinHeight(height);
            webView.setMaxHeight(height);
            break;
        }
    }

    /**
     * Always clears the node cache, but clears the URL caches only when JCEF is not ready.
     * Clearing the in-flight map does not stop running lookups, whose callbacks still cache and
     * load their results while their views stay valid.
     */
    static void clearExternalNoticeCache() {
        clearNoticeWebViewNodeCache();
        if (isJcefActive()) {
            return;
        }
        synchronized (noticeResolvedUrlCache) {
            noticeResolvedUrlCache.clear();
        }
        noticeResolvedUrlInFlight.clear();
    }

    /**
     * Adds a slash when a URL has a scheme and host but an empty path, keeping the raw authority,
     * query and fragment. For example, scheme and host followed directly by ?id=7 become scheme,
     * host, / and then ?id=7. A value without a scheme or host, with a path, or that fails to
     * parse is returned trimmed but otherwise unchanged.
     */
    private static String normalizeExternalNoticeUrl(String rawUrl) {
        final String normalized = StringUtils.defaultString(rawUrl).trim();
        if (normalized.isEmpty()) {
            return normalized;
        }
        try {
            final URI uri = URI.create(normalized);
            if (StringUtils.isBlank(uri.getScheme()) || StringUtils.isBlank(uri.getHost())) {
                return normalized;
            }
            final String path = uri.getRawPath();
            if (path != null && !path.isEmpty()) {
                return normalized;
            }
            // Built from the raw parts: the multi-argument URI constructor would quote '%' again.
            return uri.getScheme() + "://" + uri.getRawAuthority() + "/"
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
        } catch (Exception ex) {
            logger.debug("[NOTICE_WEBVIEW] normalize url failed raw={}", rawUrl, ex);
            return normalized;
        }
    }

    /**
     * Loads at once when a resolved URL for the key is cached. Otherwise it joins or starts the
     * redirect lookup for the key. When that finishes, the FX thread caches the result and loads
     * it, unless the view's context is no longer valid.
     */
    private static void loadExternalNoticeUrl(String msgId,
                                              WebEngine engine,
                                              WebViewUtils.WebViewSafeContext safeContext,
                                              String initialUrl) {
        // Keyed by message id, falling back to the URL itself when the id is blank.
        final String cacheKey = StringUtils.defaultIfBlank(msgId, initialUrl);
        synchronized (noticeResolvedUrlCache) {
            final String cachedUrl = noticeResolvedUrlCache.get(cacheKey);
            if (StringUtils.isNotBlank(cachedUrl)) {
                WebViewUtils.safeLoad(safeContext, engine, cachedUrl, "notice.cached");
                return;
            }
        }

        // computeIfAbsent makes concurrent callers for the same key share one future. supplyAsync
        // runs the blocking HTTP lookup on the common pool, and any failure falls back to the
        // initial URL.
        final CompletableFuture<String> future = noticeResolvedUrlInFlight.computeIfAbsent(
            cacheKey,
            key -> CompletableFuture.supplyAsync(() -> resolveFinalNoticeUrl(initialUrl))
                .exceptionally(ex -> {
                    logger.warn("[NOTICE_WEBVIEW] resolve final url failed initial={}", initialUrl, ex);
                    return initialUrl;
                })
        );

        // If the future is already done, thenAccept runs the callback immediately on the calling
        // thread, which still defers the work to runLater.
        future.thenAccept(resolvedUrl -> Platform.runLater(() -> {
            // A discarded view leaves no cache entry, so the next build resolves the URL again;
            // the in-flight entry is dropped either way.
            if (safeContext == null || !WebViewUtils.isContextValid(safeContext, true)) {
                noticeResolvedUrlInFlight.remove(cacheKey);
                return;
            }
            synchronized (noticeResolvedUrlCache) {
                // When several callers wait on one future, each stores the same value, and later
                // puts only refresh its recency.
                noticeResolvedUrlCache.put(cacheKey, resolvedUrl);
                trimResolvedUrlCacheIfNeeded();
            }
            noticeResolvedUrlInFlight.remove(cacheKey);
            WebViewUtils.safeLoad(safeContext, engine, resolvedUrl, "notice.asyncResolved");
        }));
    }

    private static boolean isWindows() {
        // Matches any os.name containing "win", ignoring case.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Follows up to five redirects by hand with GET requests, 5-second connect and read timeouts,
     * and identity encoding. Each Location is resolved against the current URL, so relative
     * targets work. Returns the first URL that answers with a non-redirect code, or the current
     * URL when a redirect lacks Location or a request fails. When the limit is hit it returns the
     * fifth target without fetching it. For example, A answering 301 to /b, then B answering 200,
     * returns B.
     */
    private static String resolveFinalNoticeUrl(String initialUrl) {
        String currentUrl = initialUrl;
        for (int i = 0; i < 5; i++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(currentUrl).openConnection();
                // Automatic following is turned off so every hop is seen and counted here.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", BelieveAPI.getDesktopUserAgent());
                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                connection.setRequestProperty("Accept-Encoding", "identity");
                final int code = connection.getResponseCode();
                if (!isRedirectStatus(code)) {
                    logger.info("[NOTICE_WEBVIEW] resolved final url={} code={}", currentUrl, code);
                    return currentUrl;
                }
                final String location = connection.getHeaderField("Location");
                if (StringUtils.isBlank(location)) {
                    logger.info("[NOTICE_WEBVIEW] redirect without location url={} code={}", currentUrl, code);
                    return currentUrl;
                }
                currentUrl = URI.create(currentUrl).resolve(location).toString();
                logger.info("[NOTICE_WEBVIEW] redirect step code={} next={}", code, currentUrl);
            } catch (Exception ex) {
                logger.warn("[NOTICE_WEBVIEW] redirect resolve error url={}", currentUrl, ex);
                return currentUrl;
            } finally {
                // Each hop's connection is closed in finally, including when an error occurs.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        logger.info("[NOTICE_WEBVIEW] redirect limit reached url={}", currentUrl);
        return currentUrl;
    }

    /**
     * Covers 301, 302, 303, 307 and 308; 304 and any other 3xx code count as final.
     */
    private static boolean isRedirectStatus(int code) {
        return code == HttpURLConnection.HTTP_MOVED_PERM
            || code == HttpURLConnection.HTTP_MOVED_TEMP
            || code == HttpURLConnection.HTTP_SEE_OTHER
            || code == 307
            || code == 308;
    }

    /**
     * Undoes layered encodings in order: HTML entities, then Base64 when the text with whitespace
     * removed looks like Base64, then percent-encoding when typical escapes appear, then entities
     * again. A failed decode keeps the previous text. Returns an empty string for null or blank
     * input and never returns null.
     */
    private static String decodeNoticeHtmlDocument(String rawDocument) {
        String normalized = repeatedlyUnescapeHtml(StringUtils.defaultString(rawDocument)).trim();
        if (normalized.isEmpty()) {
            return "";
        }

        // Whitespace is removed only for the Base64 test and decode; if the test fails, the text
        // keeps its whitespace.
        final String maybeBase64 = normalized.replaceAll("\\s+", "");
        if (looksLikeBase64(maybeBase64)) {
            try {
                // The decoded bytes are read as UTF-8. An IllegalArgumentException from bad input
                // leaves the text as it was.
                normalized = new String(Base64.getDecoder().decode(maybeBase64), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignore) {
            }
        }

        // Checked on the text after any Base64 decoding.
        if (looksUrlEncoded(normalized)) {
            try {
                normalized = URLDecoder.decode(normalized, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignore) {
            }
        }

        return repeatedlyUnescapeHtml(normalized).trim();
    }

    /**
     * Applies unescapeHtml4 up to three times, stopping when a pass changes nothing. For example,
     * &amp;lt;b&amp;gt; becomes &lt;b&gt; after one pass and <b> after the second, and the third
     * pass sees no change.
     */
    private static String repeatedlyUnescapeHtml(String value) {
        String normalized = StringUtils.defaultString(value);
        for (int i = 0; i < 3; i++) {
            final String unescaped = StringEscapeUtils.unescapeHtml4(normalized);
            if (StringUtils.equals(unescaped, normalized)) {
                break;
            }
            normalized = unescaped;
        }
        return normalized;
    }

    /**
     * Heuristic: at least 16 characters, a length divisible by four, and only Base64 alphabet and
     * padding characters. Plain text of only letters and digits that meets the length rules passes
     * as well.
     */
    private static boolean looksLikeBase64(String value) {
        return value.length() >= 16
            && value.length() % 4 == 0
            && value.matches("^[A-Za-z0-9+/=]+$");
    }

    /**
     * True when the lower-cased text contains the percent escape for <, >, /, line feed, carriage
     * return, double quote or single quote.
     */
    private static boolean looksUrlEncoded(String value) {
        final String normalized = value.toLowerCase(Locale.ROOT);
        return normalized.contains("%3c")
            || normalized.contains("%3e")
            || normalized.contains("%2f")
            || normalized.contains("%0a")
            || normalized.contains("%0d")
            || normalized.contains("%22")
            || normalized.contains("%27");
    }

    /**
     * Removes least recently used keys from the head until at most NOTICE_WEBVIEW_URL_CACHE_SIZE
     * remain; the caller holds the map's lock.
     */
    private static void trimResolvedUrlCacheIfNeeded() {
        while (noticeResolvedUrlCache.size() > NOTICE_WEBVIEW_URL_CACHE_SIZE) {
            final String eldestKey = noticeResolvedUrlCache.keySet().iterator().next();
            noticeResolvedUrlCache.remove(eldestKey);
        }
    }

    /**
     * A centered, wrapping gray label no wider than bubbleWidth, wrapped in a centered container.
     */
    static StackPane buildNotifyBubble(MessageBubble item, double bubbleWidth) {
        final Label notifyLabel = new Label(item.getContent());
        notifyLabel.setWrapText(true);
        notifyLabel.setAlignment(Pos.CENTER);
        notifyLabel.setMaxWidth(bubbleWidth);
        notifyLabel.setStyle("-fx-text-fill: gray; -fx-font-size: 14px;");

        final StackPane notifyContainer = new StackPane(notifyLabel);
        notifyContainer.setAlignment(Pos.CENTER);
        return notifyContainer;
    }

    /**
     * Default overload that opens videos with VideoPlayerStage.open.
     */
    static StackPane buildVideoBubble(MessageBubble item,
                                      double previewWidth,
                                      double previewHeight,
                                      Function<Image, ImageView> imageViewFactory) {
        return buildVideoBubble(item, previewWidth, previewHeight, imageViewFactory, VideoPlayerStage::open);
    }

    /**
     * Loads a provided preview and sets it on the view on the FX thread. Failures and null or
     * errored images are ignored, which leaves the view empty.
     */
    private static void applyCardPreviewAsync(ImageView target,
                                              MediaPreviewSourceResolver.MediaType mediaType,
                                              String mediaId,
                                              String originalImageUrl,
                                              int width,
                                              int height) {
        loadProvidedCardPreview(mediaType, mediaId, originalImageUrl, width, height).whenComplete((image, error) -> {
            if (error != null || image == null || image.isError()) {
                return;
            }
            Platform.runLater(() -> target.setImage(image));
        });
    }

    /**
     * Builds a fixed-size bubble around a surface inset by 6 on each side. The surface holds the
     * direct image fitted into it, or a dark rectangle, plus a mouse-transparent play glyph. A
     * primary click passes the content URL to videoOpenAction when that URL is not blank.
     */
    static StackPane buildVideoBubble(MessageBubble item,
                                      double previewWidth,
                                      double previewHeight,
                                      Function<Image, ImageView> imageViewFactory,
                                      Consumer<String> videoOpenAction) {
        final double shellPadding = 6.0d;
        // The media box is the preview size minus 12, but at least 120 by 90. For example, 240 by
        // 180 gives 228 by 168, and 100 by 80 gives 120 by 90, which is larger than the bubble, so
        // the bubble's clip cuts it.
        final double mediaWidth = Math.max(120.0d, previewWidth - (shellPadding * 2));
        final double mediaHeight = Math.max(90.0d, previewHeight - (shellPadding * 2));

        final StackPane videoBubble = new StackPane();
        videoBubble.getStyleClass().add("message-image-bubble");
        if (item.isSelf()) {
            videoBubble.getStyleClass().add("message-image-bubble-self");
        }
        // Own messages align to the right and others to the left, both for the bubble's content
        // and for the surface inside it.
        final Pos videoAlignment = item.isSelf() ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT;
        videoBubble.setAlignment(videoAlignment);
        videoBubble.setPrefWidth(previewWidth);
        videoBubble.setMaxWidth(previewWidth);
        videoBubble.setMinWidth(previewWidth);
        videoBubble.setPrefHeight(previewHeight);
        videoBubble.setMinHeight(previewHeight);
        videoBubble.setMaxHeight(previewHeight);

        final StackPane videoSurface = new StackPane();
        videoSurface.setAlignment(Pos.CENTER);

        if (item.hasDirectImage()) {
            final Image previewImage = item.getImageContent();
            final ImageView videoThumb = imageViewFactory.apply(previewImage);
            // The fitted size keeps the thumbnail's aspect ratio within the media box, and the
            // surface and its fixed clip shrink to match, so no letterbox shows.
            final double fittedWidth = computeFittedMediaWidth(previewImage, mediaWidth, mediaHeight);
            final double fittedHeight = computeFittedMediaHeight(previewImage, mediaWidth, mediaHeight);

            videoThumb.setFitWidth(fittedWidth);
            videoThumb.setFitHeight(fittedHeight);
            videoSurface.setPrefWidth(fittedWidth);
            videoSurface.setMinWidth(fittedWidth);
            videoSurface.setMaxWidth(fittedWidth);
            videoSurface.setPrefHeight(fittedHeight);
            videoSurface.setMinHeight(fittedHeight);
            videoSurface.setMaxHeight(fittedHeight);
            setFixedRoundedClip(videoSurface, fittedWidth, fittedHeight, MEDIA_SURFACE_CORNER_RADIUS);
            videoSurface.getChildren().add(videoThumb);
        } else {
            final Rectangle placeholder = new Rectangle(mediaWidth, mediaHeight);
            placeholder.setFill(Color.web("#1a1a1a"));
            videoSurface.setPrefWidth(mediaWidth);
            videoSurface.setMinWidth(mediaWidth);
            videoSurface.setMaxWidth(mediaWidth);
            videoSurface.setPrefHeight(mediaHeight);
            videoSurface.setMinHeight(mediaHeight);
            videoSurface.setMaxHeight(mediaHeight);
            setFixedRoundedClip(videoSurface, mediaWidth, mediaHeight, MEDIA_SURFACE_CORNER_RADIUS);
            videoSurface.getChildren().add(placeholder);
        }

        configureBubbleClip(videoBubble, MEDIA_BUBBLE_CORNER_RADIUS);
        videoBubble.getChildren().add(videoSurface);
        StackPane.setAlignment(videoSurface, videoAlignment);

        final Label playBtn = new Label("▶");
        playBtn.setStyle("-fx-text-fill: white;"
                + " -fx-font-size: 36px;"
                + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.7), 8, 0, 0, 0);");
        // Mouse-transparent, so clicks on the glyph reach the bubble.
        playBtn.setMouseTransparent(true);
        videoSurface.getChildren().add(playBtn);
        StackPane.setAlignment(playBtn, Pos.CENTER);

        videoBubble.setCursor(Cursor.HAND);
        // Primary presses are consumed so ancestors do not handle them; the open action runs on
        // click.
        videoBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                e.consume();
            }
        });
        // The URL is read once at build time, so later changes to the item's content do not affect
        // this bubble.
        final String videoUrl = item.getContent();
        videoBubble.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && videoUrl != null && !videoUrl.isBlank()) {
                videoOpenAction.accept(videoUrl);
                e.consume();
            }
        });

        return videoBubble;
    }

    /**
     * Clips the view to a rounded rectangle and keeps both the view's fit and the clip sized to
     * the current image, refitting on every image change. A view flagged composite.cover-thumbnail
     * always uses the full box instead of the aspect-fitted size.
     */
    private static void configureImageViewSurfaceClip(ImageView imageView, double maxFitWidth, double maxFitHeight) {
        final Rectangle clip = new Rectangle();
        clip.setArcWidth(MEDIA_BUBBLE_CORNER_RADIUS);
        clip.setArcHeight(MEDIA_BUBBLE_CORNER_RADIUS);
        imageView.setClip(clip);

        final Runnable update = () -> {
            final Image image = imageView.getImage();
            final boolean coverThumbnail = Boolean.TRUE.equals(imageView.getProperties().get("composite.cover-thumbnail"));
            final double width = coverThumbnail
                    ? maxFitWidth
                    : computeFittedMediaWidth(image, maxFitWidth, maxFitHeight);
            final double height = coverThumbnail
                    ? maxFitHeight
                    : computeFittedMediaHeight(image, maxFitWidth, maxFitHeight);
            imageView.setFitWidth(width);
            imageView.setFitHeight(height);
            clip.setWidth(width);
            clip.setHeight(height);
        };

        imageView.imageProperty().addListener((observable, oldImage, newImage) -> update.run());
        // Runs once now for the image present at creation; the listener handles later changes.
        update.run();
    }

    /**
     * The clip is bound to the bubble's size, so the rounded corners follow layout changes.
     */
    private static void configureBubbleClip(StackPane bubble, double cornerRadius) {
        final Rectangle clip = new Rectangle();
        clip.setArcWidth(cornerRadius);
        clip.setArcHeight(cornerRadius);
        clip.widthProperty().bind(bubble.widthProperty());
        clip.heightProperty().bind(bubble.heightProperty());
        bubble.setClip(clip);
    }

    /**
     * The clip has a fixed size, for surfaces whose size is already fixed.
     */
    private static void setFixedRoundedClip(StackPane surface, double width, double height, double cornerRadius) {
        final Rectangle clip = new Rectangle(width, height);
        clip.setArcWidth(cornerRadius);
        clip.setArcHeight(cornerRadius);
        surface.setClip(clip);
    }

    /**
     * Callback for opening an image message's original. It receives the item, the image currently
     * shown, and a setter that replaces the bubble's image.
     */
    @FunctionalInterface
    interface OriginalOpenAction {
        void open(MessageBubble item, Image image, Consumer<Image> imageSetter);
    }

    /**
     * Checked on every call, so the result follows the backend's current readiness.
     */
    private static boolean isJcefActive() {
        return BrowserUtils.isJcefBackendReady();
    }

    /**
     * Width of the image scaled to fit inside the box with its aspect ratio kept, rounded and at
     * least 1. For example, an 800 by 400 image in a 300 by 300 box uses scale 0.375 and gives
     * 300. A missing, failed or zero-sized image gets the full box width.
     */
    private static double computeFittedMediaWidth(Image image, double fitWidth, double fitHeight) {
        if (image == null || image.isError() || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return fitWidth;
        }
        final double scale = Math.min(fitWidth / image.getWidth(), fitHeight / image.getHeight());
        return Math.max(1, Math.round(image.getWidth() * scale));
    }

    /**
     * Height counterpart using the same scale; the 800 by 400 example gives 150. A missing, failed
     * or zero-sized image gets the full box height.
     */
    private static double computeFittedMediaHeight(Image image, double fitWidth, double fitHeight) {
        if (image == null || image.isError() || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return fitHeight;
        }
        final double scale = Math.min(fitWidth / image.getWidth(), fitHeight / image.getHeight());
        return Math.max(1, Math.round(image.getHeight() * scale));
    }

    /**
     * Cache entry holding a built node together with the HTML and theme it was built from; a
     * lookup reuses the node only when both match.
     */
    private static final class CachedNoticeWebViewNode {
        private final String html;
        private final boolean darkMode;
        private final Node node;

        private CachedNoticeWebViewNode(String html, boolean darkMode, Node node) {
            this.html = html;
            this.darkMode = darkMode;
            this.node = node;
        }

        /**
         * Uses a null-tolerant string comparison, so two null HTML values count as a match.
         */
        private boolean matches(String html, boolean darkMode) {
            return StringUtils.equals(this.html, html) && this.darkMode == darkMode;
        }
    }
}
