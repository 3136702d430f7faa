/*
 * Deduplicates concurrent image loads per ImageCacheKey and runs them on the supplied executor.
 * The Supplier-based load shares one future per key through inFlight. The pipeline load first
 * checks the memory cache and an optional miss window in pipelineMissUntilNanos. Only then does it
 * go to the executor, which tries the disk cache, the legacy cache and finally one or two
 * downloads. Each pipeline load snapshots its account's generation before queuing and writes to
 * the caches only through the guard with that snapshot, while resetAccount works under the guard
 * to evict, cancel and clear one account's state.
 */
package com.zentaria.f914.util;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javafx.scene.image.Image;

/**
 * 先共享内存命中，再去重磁盘、遗留缓存和网络下载；若读者已切换账号，
 * 代际守卫会拒绝过期结果，避免被取消的加载重新填充内存或磁盘缓存。
 */
public final class ImageLoadCoordinator {

    /**
     * Runs every load; if execute rejects a task, that key's future is unregistered and failed so
     * it is never left pending.
     */
    private final Executor executor;
    private final ImageCache memoryCache;
    private final AvatarDiskCacheManager diskCache;
    private final ImageDownloader downloader;
    /**
     * One pending future per key for the Supplier-based load. Entries are removed with remove(key,
     * future), so an older task can never drop a newer future registered under the same key.
     */
    private final ConcurrentHashMap<ImageCacheKey, CompletableFuture<Image>> inFlight = new ConcurrentHashMap<>();
    /**
     * Same deduplication for the pipeline load, kept apart from inFlight so the two load kinds
     * never hand each other a future of the wrong type.
     */
    private final ConcurrentHashMap<ImageCacheKey, CompletableFuture<ImageLoadResult>> pipelineInFlight
            = new ConcurrentHashMap<>();
    /**
     * Per-key System.nanoTime deadlines before which the pipeline answers MISS without doing any
     * work; written only when a positive miss TTL is given.
     */
    private final ConcurrentHashMap<ImageCacheKey, Long> pipelineMissUntilNanos = new ConcurrentHashMap<>();
    /**
     * Holds a generation per account scope; pipeline loads capture it before queuing and route
     * every cache write through it.
     */
    private final AccountGenerationGuard accountGenerationGuard = new AccountGenerationGuard();

    /**
     * Leaves the memory cache, disk cache and downloader null, so only the Supplier-based load
     * works; the pipeline load throws IllegalStateException.
     */
    public ImageLoadCoordinator(Executor executor) {
        this(null, null, executor, null);
    }

    public ImageLoadCoordinator(ImageCache memoryCache, AvatarDiskCacheManager diskCache,
                                Executor executor, ImageDownloader downloader) {
        this.executor = Objects.requireNonNull(executor, "executor");
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
        this.downloader = downloader;
    }

    /**
     * A second caller with the same key gets the first caller's future and its loader is never
     * run. The entry is removed before the future completes, so a callback that calls load again
     * during completion starts a fresh load instead of getting the finished future.
     */
    public CompletableFuture<Image> load(ImageCacheKey key, Supplier<Image> loader) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(loader, "loader");
        CompletableFuture<Image> candidate = new CompletableFuture<>();
        // putIfAbsent makes registration atomic, so of racing callers only the one that inserted
        // its candidate schedules the loader.
        CompletableFuture<Image> existing = inFlight.putIfAbsent(key, candidate);
        if (existing != null) {
            return existing;
        }
        try {
            executor.execute(() -> {
                try {
                    Image image = loader.get();
                    inFlight.remove(key, candidate);
                    candidate.complete(image);
                } catch (Throwable loadError) {
                    inFlight.remove(key, candidate);
                    candidate.completeExceptionally(loadError);
                }
            });
        } catch (Throwable error) {
            inFlight.remove(key, candidate);
            candidate.completeExceptionally(error);
        }
        return candidate;
    }

    public CompletableFuture<ImageLoadResult> load(ImageLoadRequest request) {
        return load(request, Duration.ZERO);
    }

    /**
     * A zero missTtl disables the negative cache. With 30 seconds, a MISS recorded at time t makes
     * calls before t + 30 s return MISS at once, without checking disk again. A memory hit returns
     * a completed future without touching the executor or the generation.
     */
    public CompletableFuture<ImageLoadResult> load(ImageLoadRequest request, Duration missTtl) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(missTtl, "missTtl");
        if (missTtl.isNegative()) {
            throw new IllegalArgumentException("miss TTL must not be negative");
        }
        requirePipelineDependencies();
        Image cached = memoryCache.getTypedIfPresent(request.key());
        if (cached != null) {
            return CompletableFuture.completedFuture(new ImageLoadResult(cached, ImageLoadSource.MEMORY));
        }
        // Checked after the memory cache, so a cached image always wins over a recorded miss.
        if (!missTtl.isZero()) {
            Long missUntil = pipelineMissUntilNanos.get(request.key());
            if (missUntil != null) {
                if (System.nanoTime() < missUntil) {
                    return CompletableFuture.completedFuture(
                            new ImageLoadResult(null, ImageLoadSource.MISS));
                }
                // An expired deadline is removed only if it is still the same value, so a newer
                // deadline written by a concurrent load survives.
                pipelineMissUntilNanos.remove(request.key(), missUntil);
            }
        }
        // Taken on the caller thread before the task is queued, so the generation compared at
        // publish time is the one current when the request arrived.
        long generation = accountGenerationGuard.snapshot(request.key().accountScope());
        CompletableFuture<ImageLoadResult> candidate = new CompletableFuture<>();
        CompletableFuture<ImageLoadResult> existing =
                pipelineInFlight.putIfAbsent(request.key(), candidate);
        if (existing != null) {
            return existing;
        }
        try {
            executor.execute(() -> completePipelineLoad(request, generation, missTtl, candidate));
        } catch (Throwable error) {
            pipelineInFlight.remove(request.key(), candidate);
            candidate.completeExceptionally(error);
        }
        return candidate;
    }

    /**
     * Updates the miss window from the outcome. A MISS with a positive TTL sets the deadline to
     * now plus the TTL, and any image clears the deadline. A MISS with zero TTL leaves any
     * deadline in place. An exception fails the future and leaves the miss map untouched.
     */
    private void completePipelineLoad(ImageLoadRequest request, long generation, Duration missTtl,
                                      CompletableFuture<ImageLoadResult> candidate) {
        try {
            ImageLoadResult result = loadSlowPath(request, generation);
            if (result.source() == ImageLoadSource.MISS && !missTtl.isZero()) {
                pipelineMissUntilNanos.put(request.key(), System.nanoTime() + missTtl.toNanos());
            } else if (result.source() != ImageLoadSource.MISS) {
                pipelineMissUntilNanos.remove(request.key());
            }
            pipelineInFlight.remove(request.key(), candidate);
            candidate.complete(result);
        } catch (Throwable error) {
            pipelineInFlight.remove(request.key(), candidate);
            candidate.completeExceptionally(error);
        }
    }

    /**
     * Keys whose identity starts with "gif:" have their bytes passed through GifLoopNormalizer
     * before decoding and saving. A disk hit is only put in memory, while legacy and network
     * results are also saved back to the disk cache under the key.
     */
    private ImageLoadResult loadSlowPath(ImageLoadRequest request, long generation) throws Exception {
        boolean forceGifLoop = request.key().identity().startsWith("gif:");
        Image disk = diskCache.load(request.key(), request.ttl(),
                request.pixelWidth(), request.pixelHeight());
        if (disk != null) {
            return accountGenerationGuard.publishIfCurrent(
                    request.key().accountScope(), generation, () -> {
                        memoryCache.putTypedMemoryOnly(request.key(), disk);
                        return new ImageLoadResult(disk, ImageLoadSource.DISK);
                    });
        }
        // The legacy lookup uses the fallback URL when set, otherwise the main URL: url "a" with
        // fallback "b" looks up "b", and with fallback "" looks up "a".
        String legacyUrl = request.fallbackUrl().isBlank() ? request.url() : request.fallbackUrl();
        AvatarDiskCacheManager.LegacyImage legacy = diskCache.loadLegacy(legacyUrl, request.ttl(),
                request.pixelWidth(), request.pixelHeight());
        if (legacy != null) {
            byte[] legacyBytes = forceGifLoop
                    ? GifLoopNormalizer.forceInfiniteLoop(legacy.encodedBytes())
                    : legacy.encodedBytes();
            // Without the GIF rewrite the legacy cache's decoded image is reused. With it, the
            // rewritten bytes are decoded so the image matches the bytes saved to disk.
            Image legacyImage = forceGifLoop
                    ? decode(legacyBytes, request.pixelWidth(), request.pixelHeight())
                    : legacy.image();
            if (legacyImage == null || legacyImage.isError()) {
                return new ImageLoadResult(null, ImageLoadSource.MISS);
            }
            return accountGenerationGuard.publishIfCurrent(request.key().accountScope(), generation, () -> {
                diskCache.save(request.key(), legacyBytes, legacyImage);
                memoryCache.putTypedMemoryOnly(request.key(), legacyImage);
                return new ImageLoadResult(legacyImage, ImageLoadSource.LEGACY_DISK);
            });
        }
        // The network is skipped when it is disallowed or the main URL is blank, even if a
        // fallback URL is set.
        if (!request.allowNetwork() || request.url().isBlank()) {
            return new ImageLoadResult(null, ImageLoadSource.MISS);
        }
        byte[] bytes = downloader.download(request.url());
        // Runs the guard check after each download, before the bytes are used or a second request
        // is made.
        ensureCurrent(request.key(), generation);
        // The fallback is downloaded only when the main URL gave null or no bytes.
        if ((bytes == null || bytes.length == 0) && !request.fallbackUrl().isBlank()) {
            bytes = downloader.download(request.fallbackUrl());
            ensureCurrent(request.key(), generation);
        }
        if (bytes == null || bytes.length == 0) {
            return new ImageLoadResult(null, ImageLoadSource.MISS);
        }
        if (forceGifLoop) {
            bytes = GifLoopNormalizer.forceInfiniteLoop(bytes);
        }
        Image image = decode(bytes, request.pixelWidth(), request.pixelHeight());
        // A JavaFX Image built from a stream reports decode failure through isError rather than by
        // throwing; such an image becomes a MISS and is never cached.
        if (image.isError()) {
            return new ImageLoadResult(null, ImageLoadSource.MISS);
        }
        // Copies bytes because it is reassigned above, and the lambda may capture only effectively
        // final locals.
        byte[] downloadedBytes = bytes;
        return accountGenerationGuard.publishIfCurrent(request.key().accountScope(), generation, () -> {
            diskCache.save(request.key(), downloadedBytes, image);
            memoryCache.putTypedMemoryOnly(request.key(), image);
            return new ImageLoadResult(image, ImageLoadSource.NETWORK);
        });
    }

    private static Image decode(byte[] bytes, int pixelWidth, int pixelHeight) {
        // Decodes synchronously from memory with preserveRatio and smooth on. A requested
        // dimension of 0 lets JavaFX size that axis from the image.
        return new Image(new ByteArrayInputStream(bytes), pixelWidth, pixelHeight, true, true);
    }

    private void requirePipelineDependencies() {
        if (memoryCache == null || diskCache == null || downloader == null) {
            throw new IllegalStateException("pipeline dependencies are unavailable");
        }
    }

    /**
     * Null or blank scopes are ignored. Others are trimmed and lowercased with Locale.ROOT, e.g. "
     * AcctA " becomes "accta", and then compared by equals against each key's accountScope.
     */
    public void resetAccount(String accountScope) {
        if (accountScope == null || accountScope.isBlank()) {
            return;
        }
        final String normalizedAccount = accountScope.trim().toLowerCase(Locale.ROOT);
        accountGenerationGuard.reset(normalizedAccount, () -> {
            if (memoryCache != null) {
                memoryCache.evictTypedAccount(normalizedAccount);
            }
            // Only futures still registered are cancelled. Because the entry is removed first, the
            // task's own later remove(key, candidate) finds nothing, and its complete call has no
            // effect on the cancelled future.
            inFlight.forEach((key, future) ->
                    cancelForAccount(normalizedAccount, key, future, inFlight));
            pipelineInFlight.forEach((key, future) ->
                    cancelForAccount(normalizedAccount, key, future, pipelineInFlight));
            pipelineMissUntilNanos.keySet().removeIf(key -> normalizedAccount.equals(key.accountScope()));
        });
    }

    /**
     * cancel(false) does not interrupt; the running task continues until its next guard check or
     * completion.
     */
    private <T> void cancelForAccount(String accountScope, ImageCacheKey key,
                                      CompletableFuture<T> future,
                                      ConcurrentHashMap<ImageCacheKey, CompletableFuture<T>> registry) {
        if (accountScope.equals(key.accountScope()) && registry.remove(key, future)) {
            future.cancel(false);
        }
    }

    /**
     * Runs the guard with a publish step that returns null, so the generation check happens
     * between downloads without writing to any cache.
     */
    private void ensureCurrent(ImageCacheKey key, long expectedGeneration) {
        accountGenerationGuard.publishIfCurrent(key.accountScope(), expectedGeneration, () -> null);
    }

    /**
     * Counts pending loads of both kinds; package-private.
     */
    int inFlightCount() {
        return inFlight.size() + pipelineInFlight.size();
    }

    public enum ImageLoadSource {
        MEMORY,
        DISK,
        LEGACY_DISK,
        NETWORK,
        MISS
    }

    @FunctionalInterface
    public interface ImageDownloader {
        byte[] download(String url) throws Exception;
    }

    public record ImageLoadRequest(
            ImageCacheKey key,
            String url,
            String fallbackUrl,
            Duration ttl,
            boolean allowNetwork,
            int pixelWidth,
            int pixelHeight) {

        /**
         * Null URLs become "" and all URLs are trimmed so the isBlank checks in the pipeline hold.
         * Key and ttl are required, and zero pixel sizes are allowed.
         */
        public ImageLoadRequest(ImageCacheKey key, String url, String fallbackUrl,
                                Duration ttl, boolean allowNetwork,
                                int pixelWidth, int pixelHeight) {
            key = Objects.requireNonNull(key, "key");
            url = url == null ? "" : url.trim();
            fallbackUrl = fallbackUrl == null ? "" : fallbackUrl.trim();
            ttl = Objects.requireNonNull(ttl, "ttl");
            if (pixelWidth < 0 || pixelHeight < 0) {
                throw new IllegalArgumentException("pixel dimensions must not be negative");
            }
            this.key = key;
            this.url = url;
            this.fallbackUrl = fallbackUrl;
            this.ttl = ttl;
            this.allowNetwork = allowNetwork;
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
        }

        /**
         * No fallback URL and 0 × 0, so images decode at their natural size.
         */
        public ImageLoadRequest(ImageCacheKey key, String url, Duration ttl, boolean allowNetwork) {
            this(key, url, "", ttl, allowNetwork, 0, 0);
        }
    }

    public record ImageLoadResult(Image image, ImageLoadSource source) {

        /**
         * The image may be null, as for MISS results; the source never is.
         */
        public ImageLoadResult {
            source = Objects.requireNonNull(source, "source");
        }
    }
}
