/*
 * Turns an image URL and a target pixel size into a ResolvedVariant holding the original URL, a
 * preferred URL and a cache variant tag. Sizes are clamped to 1..2048 per axis. Only http or https
 * URLs on one fixed host whose file name ends in png, jpg or jpeg get a name ending in
 * -width-height, replacing any such suffix already there. Everything else, including unparsable
 * input, keeps the preferred URL equal to the original.
 */
package com.zentaria.f914.util;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 仅为已确认支持尺寸后缀的媒体主机图片 URL 构造优选变体。
 * 所有未识别形态都原样返回由调用方负责原始图片回退。
 */
public final class ImageVariantUrlResolver {

    static final int AVATAR_LOGICAL_WIDTH = 200;
    static final int AVATAR_LOGICAL_HEIGHT = 200;
    static final int MAX_PIXEL_AXIS = 2048;

    private static final String MEDIA_HOST = "media.example";
    /**
     * Matches an existing -digits-digits suffix before the extension, so resolving an already
     * sized URL replaces its size instead of adding a second one.
     */
    private static final Pattern EXISTING_SIZE =
            Pattern.compile("^(.*)-\\d+-\\d+(\\.(?:png|jpe?g))$", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMAGE_EXTENSION =
            Pattern.compile("^(.*)(\\.(?:png|jpe?g))$", Pattern.CASE_INSENSITIVE);

    private ImageVariantUrlResolver() {
    }

    public static ResolvedVariant resolveAvatar(String rawUrl, double scaleX, double scaleY) {
        int pixelWidth = scaledPixels(AVATAR_LOGICAL_WIDTH, scaleX);
        int pixelHeight = scaledPixels(AVATAR_LOGICAL_HEIGHT, scaleY);
        return resolveSized(rawUrl, pixelWidth, pixelHeight, "avatar");
    }

    public static ResolvedVariant resolveSized(String rawUrl, int pixelWidth, int pixelHeight,
                                               String cachePrefix) {
        String original = rawUrl == null ? "" : rawUrl.trim();
        int boundedWidth = boundedPixels(pixelWidth);
        int boundedHeight = boundedPixels(pixelHeight);
        String prefix = Objects.requireNonNullElse(cachePrefix, "").trim();
        // Built from the clamped size: prefix "avatar" at 400 × 400 gives "avatar-400x400", and a
        // null prefix gives "-400x400". The tag differs per size even when the URL is unchanged.
        String cacheVariant = String.format(
                Locale.ROOT, "%s-%dx%d", prefix, boundedWidth, boundedHeight);
        try {
            // Malformed input throws URISyntaxException, caught below. An empty string parses but
            // has no scheme, so isEligible rejects it.
            URI uri = new URI(original);
            if (!isEligible(uri)) {
                return unchanged(original, boundedWidth, boundedHeight, cacheVariant);
            }
            String rawPath = uri.getRawPath();
            int slash = rawPath.lastIndexOf('/');
            String directory = slash >= 0 ? rawPath.substring(0, slash + 1) : "";
            String fileName = slash >= 0 ? rawPath.substring(slash + 1) : rawPath;
            String sizedFileName = sizedFileName(fileName, boundedWidth, boundedHeight);
            if (sizedFileName == null) {
                return unchanged(original, boundedWidth, boundedHeight, cacheVariant);
            }
            String preferred = rebuild(uri, directory + sizedFileName);
            // hasSizedVariant is true only when the rebuilt URL differs from the trimmed input.
            return new ResolvedVariant(original, preferred,
                    boundedWidth, boundedHeight, cacheVariant, !preferred.equals(original));
        } catch (Exception ignored) {
            return unchanged(original, boundedWidth, boundedHeight, cacheVariant);
        }
    }

    private static boolean isEligible(URI uri) {
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && MEDIA_HOST.equalsIgnoreCase(uri.getHost())
                && uri.getRawAuthority() != null
                && uri.getRawPath() != null;
    }

    /**
     * "photo-100-100.png" at 400 × 300 gives "photo-400-300.png", "photo.JPG" gives
     * "photo-400-300.JPG" with the extension's case kept, and "photo.gif" gives null, so the URL
     * stays unchanged.
     */
    private static String sizedFileName(String fileName, int width, int height) {
        Matcher existing = EXISTING_SIZE.matcher(fileName);
        if (existing.matches()) {
            return existing.group(1) + "-" + width + "-" + height + existing.group(2);
        }
        Matcher plain = IMAGE_EXTENSION.matcher(fileName);
        if (plain.matches()) {
            return plain.group(1) + "-" + width + "-" + height + plain.group(2);
        }
        return null;
    }

    /**
     * Reassembles from raw components, so percent-encoding in path, query and fragment stays as in
     * the input, and user info or port in the authority is carried over.
     */
    private static String rebuild(URI uri, String rawPath) {
        StringBuilder value = new StringBuilder();
        value.append(uri.getScheme()).append("://").append(uri.getRawAuthority()).append(rawPath);
        if (uri.getRawQuery() != null) {
            value.append('?').append(uri.getRawQuery());
        }
        if (uri.getRawFragment() != null) {
            value.append('#').append(uri.getRawFragment());
        }
        return value.toString();
    }

    /**
     * Non-finite, zero or negative scales count as 1.0; the result is rounded up, then clamped.
     * For example 200 × 1.25 = 250, and 200 × 20 = 4000 is clamped to 2048.
     */
    private static int scaledPixels(int logicalPixels, double scale) {
        double safeScale = Double.isFinite(scale) && scale > 0.0 ? scale : 1.0;
        long scaled = (long) Math.ceil(logicalPixels * safeScale);
        return (int) Math.max(1L, Math.min(MAX_PIXEL_AXIS, scaled));
    }

    /**
     * 0 or negative becomes 1, and 5000 becomes 2048.
     */
    static int boundedPixels(int pixels) {
        return Math.max(1, Math.min(MAX_PIXEL_AXIS, pixels));
    }

    private static ResolvedVariant unchanged(String original, int pixelWidth, int pixelHeight,
                                             String cacheVariant) {
        return new ResolvedVariant(original, original, pixelWidth, pixelHeight, cacheVariant, false);
    }

    public record ResolvedVariant(String originalUrl, String preferredUrl,
                                  int pixelWidth, int pixelHeight,
                                  String cacheVariant, boolean hasSizedVariant) {
    }

    public record OutputScale(double x, double y) {

        /**
         * Replaces each invalid component with 1.0, using the same rule as scaledPixels.
         */
        public OutputScale {
            x = Double.isFinite(x) && x > 0.0 ? x : 1.0;
            y = Double.isFinite(y) && y > 0.0 ? y : 1.0;
        }

        public static OutputScale one() {
            return new OutputScale(1.0, 1.0);
        }
    }
}
