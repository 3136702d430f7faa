/*
 * Opens image, video and document previews on the JavaFX thread for bridge requests and returns a
 * summary map at once. Each public method tidies its input on the calling thread, then posts the
 * work with Platform.runLater, where it reads dark mode from the session style, fetches the
 * default watermark text and hands off to FileAddWatermark, VideoPlayerStage or
 * AttachmentDownloadHelper. The returned map describes what was requested, not whether the preview
 * later succeeded.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.AttachmentDownloadHelper;
import com.zentaria.f914.util.FileAddWatermark;
import com.zentaria.f914.util.VideoPlayerStage;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPreviewNativeService {
    private static final Logger logger = LoggerFactory.getLogger(MediaPreviewNativeService.class);

    /**
     * List.of rejects null elements, so url must be non-null or this throws before anything is
     * scheduled.
     */
    public Map<String, Object> previewImage(String url) {
        return previewImages(List.of(url), 0);
    }

    public Map<String, Object> previewImages(List<String> urls, int index) {
        List<String> normalized = normalizeImageUrls(urls);
        // Clamps into range, e.g. with 3 URLs an index of 7 becomes 2 and -1 becomes 0; an empty
        // list gives 0.
        int safeIndex = normalized.isEmpty() ? 0 : Math.max(0, Math.min(index, normalized.size() - 1));
        Platform.runLater(() -> {
            boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
            String previewWatermarkText = FileAddWatermark.resolveDefaultWatermarkText();
            // Dark mode and watermark text are fetched before this check, so an empty list still
            // reads them before doing nothing.
            if (normalized.isEmpty()) {
                return;
            }
            // A single image goes through previewSingleImage, which can decode local files
            // directly; more than one opens the gallery at safeIndex.
            if (normalized.size() == 1) {
                previewSingleImage(normalized.get(safeIndex), darkMode, previewWatermarkText);
                return;
            }
            FileAddWatermark.previewImageUrls(normalized, safeIndex, darkMode, previewWatermarkText);
        });
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("total", normalized.size());
        out.put("startIndex", safeIndex);
        out.put("targetUrl", normalized.isEmpty() ? "" : normalized.get(safeIndex));
        return out;
    }

    public Map<String, Object> previewVideo(String url) {
        String targetUrl = StringUtils.trimToEmpty(url);
        // Opens the trimmed URL as given, even when blank.
        Platform.runLater(() -> VideoPlayerStage.open(targetUrl));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("targetUrl", targetUrl);
        out.put("mediaType", "video");
        return out;
    }

    public Map<String, Object> previewDocument(String url, String type) {
        String targetUrl = StringUtils.trimToEmpty(url);
        String fileType = StringUtils.defaultString(type);
        Platform.runLater(() -> {
            // Routing order: a type containing "video" or a video extension goes to the player; an
            // image goes to a one-item gallery; an existing local file opens as an image or
            // document; everything else, missing local files included, goes to
            // openFromMediaServer.
            String normalizedType = fileType.toLowerCase(Locale.ROOT);
            String previewWatermarkText = FileAddWatermark.resolveDefaultWatermarkText();
            if (normalizedType.contains("video") || isLikelyVideoUrl(targetUrl)) {
                VideoPlayerStage.open(targetUrl);
                return;
            }
            boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
            // This check sees the declared type as well as the URL.
            if (AttachmentDownloadHelper.isLikelyImageReference(targetUrl, fileType)) {
                FileAddWatermark.previewImageUrls(List.of(targetUrl), 0, darkMode, previewWatermarkText);
                return;
            }
            if (isLocalUri(targetUrl)) {
                Path localPath = toLocalPath(targetUrl);
                if (localPath != null && Files.exists(localPath)) {
                    // The declared type is not passed here, so only the URL decides whether the
                    // local file is shown as an image.
                    if (AttachmentDownloadHelper.isLikelyImageReference(targetUrl)) {
                        previewSingleImage(localPath.toUri().toString(), darkMode, previewWatermarkText);
                        return;
                    }
                    FileAddWatermark.previewLocalDocument(localPath, darkMode, localPath.getFileName().toString(), null, previewWatermarkText);
                    return;
                }
            }
            AttachmentDownloadHelper.openFromMediaServer(targetUrl, null, null, null, previewWatermarkText);
        });
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("targetUrl", targetUrl);
        out.put("fileType", fileType);
        return out;
    }

    private void previewSingleImage(String targetUrl, boolean darkMode, String watermarkText) {
        if (isLocalUri(targetUrl) && AttachmentDownloadHelper.isLikelyImageReference(targetUrl)) {
            try {
                Image localImage = new Image(toPreviewUrl(targetUrl), false);
                if (localImage != null && !localImage.isError()) {
                    FileAddWatermark.clickImage(localImage, darkMode, null, null, null, watermarkText);
                    return;
                }
            } catch (Exception ex) {
                logger.warn("[CM_COMPAT] previewImage local decode failed url={}", targetUrl, ex);
            }
        }
        FileAddWatermark.clickImage(targetUrl, darkMode, null, null, watermarkText);
    }

    /**
     * Trims entries and drops null or blank ones, keeping order and duplicates, e.g. [" a ", "",
     * null, "a"] gives ["a", "a"].
     */
    private List<String> normalizeImageUrls(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return List.of();
        }
        List<String> normalized = new ArrayList<>();
        for (String item : urls) {
            String value = StringUtils.trimToEmpty(item);
            if (StringUtils.isBlank(value)) {
                continue;
            }
            normalized.add(value);
        }
        return normalized;
    }

    private String toPreviewUrl(String rawUrl) {
        String normalized = StringUtils.defaultString(rawUrl);
        if (normalized.startsWith("localfile://")) {
            return "file://" + normalized.substring("localfile://".length());
        }
        return normalized;
    }

    /**
     * Matches the end of the whole string regardless of case, so "a.MP4" matches but "a.mp4?x=1"
     * does not.
     */
    private boolean isLikelyVideoUrl(String urlOrPath) {
        String lower = StringUtils.defaultString(urlOrPath).toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp4")
                || lower.endsWith(".mov")
                || lower.endsWith(".m4v")
                || lower.endsWith(".avi")
                || lower.endsWith(".mkv")
                || lower.endsWith(".webm");
    }

    private boolean isLocalUri(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("file:/") || lower.startsWith("localfile://");
    }

    /**
     * Returns null on any failure, including a malformed URI, a non-file scheme or a file URI that
     * Path.of cannot map.
     */
    private Path toLocalPath(String url) {
        try {
            String normalized = StringUtils.defaultString(url);
            if (normalized.startsWith("localfile://")) {
                normalized = "file://" + normalized.substring("localfile://".length());
            }
            URI uri = URI.create(normalized);
            return Path.of(uri);
        } catch (Exception ex) {
            return null;
        }
    }
}
