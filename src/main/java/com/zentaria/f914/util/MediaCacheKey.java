/*
 * Builds an immutable, normalised key for cached chat media and maps it onto an ImageCacheKey. The
 * compact constructor trims every string and throws on null or blank values. It lowercases only
 * account scope and media id, so keys that differ only in the case of sourceIdentity or variant
 * remain distinct.
 */
package com.zentaria.f914.util;

import java.util.Locale;
import java.util.Objects;

/**
 * Immutable cache identity for chat media.
 */
public record MediaCacheKey(
        String accountScope,
        MediaPreviewSourceResolver.MediaType mediaType,
        String mediaId,
        String sourceIdentity,
        CacheTier tier,
        String variant
) {
    public MediaCacheKey {
        accountScope = normalizeRequired(accountScope, "accountScope").toLowerCase(Locale.ROOT);
        mediaType = Objects.requireNonNull(mediaType, "mediaType");
        mediaId = normalizeRequired(mediaId, "mediaId").toLowerCase(Locale.ROOT);
        sourceIdentity = normalizeRequired(sourceIdentity, "sourceIdentity");
        tier = Objects.requireNonNull(tier, "tier");
        variant = normalizeRequired(variant, "variant");
    }

    public static MediaCacheKey of(String accountScope,
                                   MediaPreviewSourceResolver.MediaType mediaType,
                                   String mediaId,
                                   String sourceIdentity,
                                   CacheTier tier,
                                   String variant) {
        return new MediaCacheKey(accountScope, mediaType, mediaId, sourceIdentity, tier, variant);
    }

    /**
     * PREVIEW maps to THUMBNAIL and ORIGINAL to CHAT_IMAGE. The media type prefixes the id and the
     * tier prefixes the variant: GIF, "ab12", ORIGINAL, "full" gives id "GIF:ab12" and variant
     * "original|full". As a result, one media id in different types or tiers never shares an
     * entry.
     */
    public ImageCacheKey asImageCacheKey() {
        ImageCacheKey.ImageType imageType = tier == CacheTier.PREVIEW
                ? ImageCacheKey.ImageType.THUMBNAIL
                : ImageCacheKey.ImageType.CHAT_IMAGE;
        return ImageCacheKey.of(
                accountScope,
                imageType,
                mediaType.name() + ":" + mediaId,
                sourceIdentity,
                tier.name().toLowerCase(Locale.ROOT) + "|" + variant
        );
    }

    /**
     * GIF previews get a suffix so they are cached apart from other types with the same variant: "
     * 64x64 " becomes "64x64-gif-loop-v1". A blank variant throws.
     */
    public static String previewVariant(MediaPreviewSourceResolver.MediaType mediaType, String variant) {
        String normalized = normalizeRequired(variant, "variant");
        return mediaType == MediaPreviewSourceResolver.MediaType.GIF
                ? normalized + "-gif-loop-v1"
                : normalized;
    }

    private static String normalizeRequired(String value, String field) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return normalized;
    }

    public enum CacheTier {
        PREVIEW,
        ORIGINAL
    }
}
