package com.zentaria.f914.util;

import java.util.Locale;
import java.util.Objects;

/**
 * Typed identity of a cached image. Scope and identity are trimmed and lower-cased (the account
 * reset and the "gif:" test rely on that); the source version (the image URL) and the variant
 * keep their case.
 */
public record ImageCacheKey(
        String accountScope,
        ImageType type,
        String identity,
        String sourceVersion,
        String variant
) {
    public ImageCacheKey {
        // Lower-casing here makes keys that differ only in scope or identity case equal, and lets
        // the prefix eviction in memoryKey match whatever case the caller passed.
        accountScope = normalize(accountScope).toLowerCase(Locale.ROOT);
        type = Objects.requireNonNull(type, "type");
        identity = normalize(identity).toLowerCase(Locale.ROOT);
        sourceVersion = normalize(sourceVersion);
        variant = normalize(variant);
    }

    public static ImageCacheKey of(String accountScope, ImageType type, String identity,
                                   String sourceVersion, String variant) {
        return new ImageCacheKey(accountScope, type, identity, sourceVersion, variant);
    }

    /** Memory cache key; starts with "scope|" so a whole account can be evicted by prefix. */
    public String memoryKey() {
        // Fields are joined in this fixed order; null parts became "", so a key with no scope
        // starts with "|".
        return accountScope + "|" + type.name() + "|" + identity + "|" + variant + "|" + sourceVersion;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    public enum ImageType {
        AVATAR,
        THUMBNAIL,
        CHAT_IMAGE
    }
}
