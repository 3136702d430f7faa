/*
 * Loads ORIGINAL-tier images through ImageLoadCoordinator, merging concurrent requests for the
 * same MediaCacheKey into one shared future. Each new request snapshots the account generation,
 * and when the coordinator finishes, complete() publishes the result only if that generation is
 * still current; otherwise the future ends as STALE rather than failing. The in-flight map entry
 * is removed just before the future completes, so a later load for the same key starts a new
 * fetch. resetAccount advances the generation and resets the coordinator for that account, which
 * is what turns pending results stale.
 */
package com.zentaria.f914.util;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 高解析媒體 (ORIGINAL tier) 載入器。提供 in-flight 去重與帳號世代防護：
 * <ul>
 *   <li>委派 {@link ImageLoadCoordinator} 做實際載入與快取，自身不維護 cache map；</li>
 *   <li>對外暴露明確 {@link OriginalStatus}（READY / FAILED / STALE），UI 可
 *       直接以此驅動 placeholder → ready / failure 狀態。</li>
 * </ul>
 */
public final class DeferredOriginalMediaLoader {
    private static final Logger logger = LoggerFactory.getLogger(DeferredOriginalMediaLoader.class);

    public enum OriginalStatus {
        /** 已取得可用 image。 */
        READY,
        /** 載入失敗或沒有取得 image。 */
        FAILED,
        /** 在 in-flight 期間 account 切換，結果已屬於舊世代。 */
        STALE
    }

    /**
     * Image may be null, as it is for FAILED and STALE; status and source are required.
     */
    public record OriginalResult(
            OriginalStatus status,
            Image image,
            ImageLoadCoordinator.ImageLoadSource source
    ) {
        public OriginalResult {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(source, "source");
        }

        static OriginalResult stale() {
            return new OriginalResult(OriginalStatus.STALE, null,
                    ImageLoadCoordinator.ImageLoadSource.MISS);
        }
    }

    /**
     * The compact constructor trims the URL and rejects anything that is not an absolute http or
     * https URL with a host.
     */
    public record OriginalRequest(
            MediaCacheKey key,
            String url,
            Duration ttl,
            int pixelWidth,
            int pixelHeight
    ) {
        public OriginalRequest {
            key = Objects.requireNonNull(key, "key");
            url = url == null ? "" : url.trim();
            ttl = Objects.requireNonNull(ttl, "ttl");
            if (url.isEmpty() || !isSafeRemoteUrl(url)) {
                throw new IllegalArgumentException("original URL must be HTTP(S)");
            }
            // Example: (0,0) and (640,480) pass, while (0,480) or (-1,-1) throw.
            if (pixelWidth < 0 || pixelHeight < 0 || (pixelWidth == 0) != (pixelHeight == 0)) {
                throw new IllegalArgumentException("pixel dimensions must both be zero or both be positive");
            }
        }
    }

    private final ImageLoadCoordinator coordinator;
    private final Consumer<String> lifecycleObserver;
    private final AccountGenerationGuard generationGuard = new AccountGenerationGuard();
    /**
     * Keyed by MediaCacheKey; an entry lives only while its load is pending.
     */
    private final ConcurrentHashMap<MediaCacheKey, CompletableFuture<OriginalResult>> inFlight =
            new ConcurrentHashMap<>();

    public DeferredOriginalMediaLoader(ImageLoadCoordinator coordinator) {
        this(coordinator, stage -> {
        });
    }

    public DeferredOriginalMediaLoader(ImageLoadCoordinator coordinator,
                                       Consumer<String> lifecycleObserver) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.lifecycleObserver = Objects.requireNonNull(lifecycleObserver, "lifecycleObserver");
    }

    /**
     * 對最高解析媒體發出請求。同一個 {@link MediaCacheKey} 的併發請求合併；帳號世代
     * 在 in-flight 期間被切換時，回傳 {@link OriginalStatus#STALE} 而非拋例外。
     */
    public CompletableFuture<OriginalResult> load(OriginalRequest request) {
        Objects.requireNonNull(request, "request");
        // Requests for other tiers are rejected before any in-flight entry is created.
        if (request.key().tier() != MediaCacheKey.CacheTier.ORIGINAL) {
            throw new IllegalArgumentException("original loader requires ORIGINAL cache tier");
        }

        CompletableFuture<OriginalResult> candidate = new CompletableFuture<>();
        // putIfAbsent makes registration atomic: a second caller for the same key gets the first
        // caller's future and its own candidate is discarded unused.
        CompletableFuture<OriginalResult> existing = inFlight.putIfAbsent(request.key(), candidate);
        if (existing != null) {
            return existing;
        }

        // The generation is taken after winning registration, so only the owning request snapshots
        // and later checks it.
        long generation = generationGuard.snapshot(request.key().accountScope());
        // The media id is logged only as a hex hashCode of its string.
        logger.debug("[MEDIA_LIFECYCLE] stage=original.request mediaType={} tier={} mediaIdHash={}",
                request.key().mediaType(), request.key().tier(), safeHash(request.key().mediaId()));
        lifecycleObserver.accept("original.request");
        try {
            ImageLoadCoordinator.ImageLoadRequest loadRequest =
                    new ImageLoadCoordinator.ImageLoadRequest(
                            request.key().asImageCacheKey(),
                            request.url(),
                            "",
                            request.ttl(),
                            true,
                            request.pixelWidth(),
                            request.pixelHeight());
            coordinator.load(loadRequest).whenComplete((result, error) ->
                    complete(request, generation, candidate, result, error));
        } catch (Throwable error) {
            inFlight.remove(request.key(), candidate);
            candidate.completeExceptionally(error);
        }
        return candidate;
    }

    private void complete(OriginalRequest request,
                          long generation,
                          CompletableFuture<OriginalResult> candidate,
                          ImageLoadCoordinator.ImageLoadResult result,
                          Throwable error) {
        try {
            // Inside the supplier a coordinator error is rethrown as CompletionException, a null
            // result or null image becomes FAILED (source MISS when there is no result), and
            // otherwise READY.
            OriginalResult completed = generationGuard.publishIfCurrent(request.key().accountScope(),
                    generation,
                    () -> {
                        if (error != null) {
                            throw new CompletionException(unwrap(error));
                        }
                        if (result == null || result.image() == null) {
                            return new OriginalResult(OriginalStatus.FAILED, null,
                                    result == null
                                            ? ImageLoadCoordinator.ImageLoadSource.MISS
                                            : result.source());
                        }
                        return new OriginalResult(OriginalStatus.READY, result.image(), result.source());
                    });
            // remove(key, candidate) only removes this exact future, never a newer one registered
            // for the same key.
            inFlight.remove(request.key(), candidate);
            candidate.complete(completed);
            logger.debug("[MEDIA_LIFECYCLE] stage=original.result mediaType={} tier={} status={} cache={}",
                    request.key().mediaType(), request.key().tier(), completed.status(), completed.source());
            lifecycleObserver.accept("original.result");
        } catch (CancellationException stale) {
            inFlight.remove(request.key(), candidate);
            candidate.complete(OriginalResult.stale());
            lifecycleObserver.accept("original.result");
        } catch (CompletionException failed) {
            inFlight.remove(request.key(), candidate);
            candidate.completeExceptionally(unwrap(failed));
            lifecycleObserver.accept("original.result");
        } catch (Throwable failed) {
            inFlight.remove(request.key(), candidate);
            candidate.completeExceptionally(failed);
            logger.debug("[MEDIA_LIFECYCLE] stage=original.result mediaType={} tier={} status=FAILED errorType={}",
                    request.key().mediaType(), request.key().tier(), failed.getClass().getSimpleName());
            lifecycleObserver.accept("original.result");
        }
    }

    /** 換帳號時呼叫；推進該帳號世代並重置 coordinator 內對應帳號的狀態。 */
    public void resetAccount(String accountScope) {
        // Null or blank scopes are ignored.
        if (accountScope == null || accountScope.isBlank()) {
            return;
        }
        // Example: "  Team-A " becomes "team-a" before the guard and coordinator are reset.
        String normalized = accountScope.trim().toLowerCase(Locale.ROOT);
        generationGuard.reset(normalized, () -> coordinator.resetAccount(normalized));
    }

    int inFlightCount() {
        return inFlight.size();
    }

    /**
     * Peels CompletionException and ExecutionException layers until a cause is missing; for
     * example CompletionException(ExecutionException(IOException)) gives the IOException.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static boolean isSafeRemoteUrl(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && !uri.getHost().isBlank();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String safeHash(String value) {
        return Integer.toHexString(Objects.toString(value, "").hashCode());
    }
}
