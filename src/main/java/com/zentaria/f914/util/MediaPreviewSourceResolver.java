/*
 * Picks the source a chat preview is drawn from and the source of the original, judging only by
 * string content, URL shape and local file presence. resolve turns logical size and scale into
 * pixels and names a preview-WxH variant. It then takes the first usable preview among inline
 * binval data, a remote thumbnail URL, a sized variant of the original URL and a readable local
 * file, falling back to a placeholder. The original is chosen separately, preferring a readable
 * local file over an http or https URL. Results are records with trimmed, non-null strings.
 */
package com.zentaria.f914.util;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Chooses the preview and original sources used by chat media.
 * It does not download or decode pixels.
 */
public final class MediaPreviewSourceResolver {

    private static final String PREVIEW_VARIANT_PREFIX = "preview";

    private MediaPreviewSourceResolver() {
    }

    /**
     * Throws on a null request. For example, width 100 at scale 1.5 gives 150 pixels before
     * ImageVariantUrlResolver bounds it, so the variant reads preview-150x... with the bounded
     * values.
     */
    public static ResolvedMediaSources resolve(MediaRequest request) {
        Objects.requireNonNull(request, "request");
        int pixelWidth = scaledPixels(request.logicalWidth(), request.scaleX());
        int pixelHeight = scaledPixels(request.logicalHeight(), request.scaleY());
        String variant = PREVIEW_VARIANT_PREFIX + "-" + pixelWidth + "x" + pixelHeight;
        OriginalSource original = resolveOriginal(request);

        String binval = normalized(request.binval());
        // Non-blank inline data wins over every URL and path; its content is not checked here.
        if (!binval.isEmpty()) {
            return sources(new PreviewSource(PreviewKind.BINVAL, binval, variant), original);
        }

        String thumbnailUrl = normalized(request.thumbnailUrl());
        // The thumbnail is used only if it is http or https with a host; otherwise the next
        // candidate is tried.
        if (isSafeRemoteUrl(thumbnailUrl)) {
            return sources(new PreviewSource(PreviewKind.REMOTE_THUMBNAIL, thumbnailUrl, variant), original);
        }

        String originalUrl = normalized(request.originalUrl());
        ImageVariantUrlResolver.ResolvedVariant sized =
                ImageVariantUrlResolver.resolveSized(originalUrl, pixelWidth, pixelHeight, PREVIEW_VARIANT_PREFIX);
        // A sized variant carries its own cacheVariant instead of the preview-WxH name.
        if (sized.hasSizedVariant()) {
            return sources(new PreviewSource(PreviewKind.REMOTE_THUMBNAIL, sized.preferredUrl(), sized.cacheVariant()), original);
        }

        String localPath = normalized(request.localPath());
        // The local file used as preview is the same one resolveOriginal picks as the original.
        if (isReadableLocalFile(localPath)) {
            return sources(new PreviewSource(PreviewKind.LOCAL_THUMBNAIL, localPath, variant), original);
        }

        return sources(PreviewSource.placeholder(variant), original);
    }

    private static OriginalSource resolveOriginal(MediaRequest request) {
        String localPath = normalized(request.localPath());
        if (isReadableLocalFile(localPath)) {
            return new OriginalSource(OriginalKind.LOCAL, localPath);
        }
        String originalUrl = normalized(request.originalUrl());
        if (isSafeRemoteUrl(originalUrl)) {
            return new OriginalSource(OriginalKind.REMOTE, originalUrl);
        }
        return OriginalSource.none();
    }

    private static ResolvedMediaSources sources(PreviewSource preview, OriginalSource original) {
        return new ResolvedMediaSources(preview, original);
    }

    /**
     * A non-finite, zero or negative scale counts as 1, and sizes below 1 become 1. Rounding is
     * up, so 33 at 1.25 gives 42, and overflow is clamped to Integer.MAX_VALUE before bounding.
     */
    private static int scaledPixels(int logicalPixels, double scale) {
        double safeScale = Double.isFinite(scale) && scale > 0 ? scale : 1D;
        long scaled = (long) Math.ceil(Math.max(1, logicalPixels) * safeScale);
        int value = scaled > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) scaled;
        return ImageVariantUrlResolver.boundedPixels(value);
    }

    private static boolean isSafeRemoteUrl(String value) {
        if (value.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            return (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && !uri.getHost().isBlank());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Paths the platform cannot parse and files the security manager hides both count as
     * unreadable instead of throwing.
     */
    private static boolean isReadableLocalFile(String value) {
        if (value.isEmpty()) {
            return false;
        }
        try {
            Path path = Path.of(value);
            return Files.isRegularFile(path) && Files.isReadable(path);
        } catch (InvalidPathException | SecurityException ignored) {
            return false;
        }
    }

    private static String normalized(String value) {
        return value == null ? "" : value.trim();
    }

    public enum MediaType {
        IMAGE,
        GIF,
        VIDEO,
        ARTICLE,
        ADVERTISEMENT,
        ANNOUNCEMENT,
        THEME
    }

    public enum PreviewKind {
        BINVAL,
        REMOTE_THUMBNAIL,
        LOCAL_THUMBNAIL,
        PLACEHOLDER
    }

    public enum OriginalKind {
        LOCAL,
        REMOTE,
        NONE
    }

    public record MediaRequest(
            MediaType mediaType,
            String binval,
            String thumbnailUrl,
            String originalUrl,
            String localPath,
            int logicalWidth,
            int logicalHeight,
            double scaleX,
            double scaleY
    ) {
        public MediaRequest {
            mediaType = Objects.requireNonNull(mediaType, "mediaType");
        }
    }

    /**
     * Value and variant are trimmed and never null; a placeholder has an empty value.
     */
    public record PreviewSource(PreviewKind kind, String value, String variant) {
        public PreviewSource {
            kind = Objects.requireNonNull(kind, "kind");
            value = normalized(value);
            variant = normalized(variant);
        }

        static PreviewSource placeholder(String variant) {
            return new PreviewSource(PreviewKind.PLACEHOLDER, "", variant);
        }
    }

    public record OriginalSource(OriginalKind kind, String value) {
        public OriginalSource {
            kind = Objects.requireNonNull(kind, "kind");
            value = normalized(value);
        }

        static OriginalSource none() {
            return new OriginalSource(OriginalKind.NONE, "");
        }
    }

    public record ResolvedMediaSources(PreviewSource preview, OriginalSource original) {
        public ResolvedMediaSources {
            Objects.requireNonNull(preview, "preview");
            Objects.requireNonNull(original, "original");
        }
    }
}
