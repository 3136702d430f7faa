/*
 * Decides asynchronously whether a message on a route may be accepted. Routes that are not public
 * channel JIDs are allowed at once. For public channels, the channel number goes through the
 * injected lookup on a bounded executor, and concurrent callers with the same key share one
 * future. Only ALLOW results are cached, for the TTL. A generation counter, bumped by
 * invalidateChannel and clear, makes lookups started before the bump answer RETRY_LATER and skip
 * the cache. Rejections, exceptions and unexpected lookup results all become RETRY_LATER rather
 * than failed futures.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.util.ChannelConversationRoutingPolicy;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.apache.commons.lang3.StringUtils;

final class ChannelMessageIngressGate {
	enum Decision {
		ALLOW,
		DENY_NO_ACCESS,
		RETRY_LATER
	}

	/**
	 * The lookup returns this value as the channel number to signal no access; it is compared
	 * after trimming and ignoring case.
	 */
	private static final String NO_ACCESS_SENTINEL = "[noaccess]";
	private static final long DEFAULT_CACHE_TTL_MS = 5_000L;
	private static final int MAX_CACHE_ENTRIES = 2_048;
	/**
	 * Shared by every gate built without its own executor: 2 to 4 daemon threads and a queue of
	 * 256. Once both are full, AbortPolicy throws RejectedExecutionException, which startLookup
	 * turns into RETRY_LATER.
	 */
	private static final Executor DEFAULT_LOOKUP_EXECUTOR = new ThreadPoolExecutor(
			2,
			4,
			30L,
			TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(256),
			runnable -> {
				Thread thread = Executors.defaultThreadFactory().newThread(runnable);
				thread.setName("channel-ingress-lookup-" + thread.getId());
				thread.setDaemon(true);
				return thread;
			},
			new ThreadPoolExecutor.AbortPolicy());

	private record CacheKey(String accountId, String routeJid, String civetNo) {
	}

	/**
	 * Because the generation is part of the key, a lookup started after an invalidation never
	 * joins a future from before it.
	 */
	private record GenerationKey(long generation, CacheKey cacheKey) {
	}

	private record CachedDecision(Decision decision, long expiresAtMs) {
	}

	private final Function<String, Channelnfor> channelLookup;
	private final LongSupplier clock;
	private final long cacheTtlMs;
	private final Executor lookupExecutor;
	private final ConcurrentMap<CacheKey, CachedDecision> decisions = new ConcurrentHashMap<>();
	private final ConcurrentMap<GenerationKey, CompletableFuture<Decision>> inFlight = new ConcurrentHashMap<>();
	private final AtomicLong generation = new AtomicLong();

	ChannelMessageIngressGate(Function<String, Channelnfor> channelLookup) {
		this(channelLookup, System::currentTimeMillis, DEFAULT_CACHE_TTL_MS, DEFAULT_LOOKUP_EXECUTOR);
	}

	ChannelMessageIngressGate(Function<String, Channelnfor> channelLookup, LongSupplier clock, long cacheTtlMs) {
		this(channelLookup, clock, cacheTtlMs, DEFAULT_LOOKUP_EXECUTOR);
	}

	ChannelMessageIngressGate(Function<String, Channelnfor> channelLookup, LongSupplier clock, long cacheTtlMs,
			Executor lookupExecutor) {
		this.channelLookup = channelLookup;
		this.clock = clock;
		// A TTL of zero or less becomes 1 ms, so an entry always expires after the time it was
		// stored.
		this.cacheTtlMs = Math.max(1L, cacheTtlMs);
		this.lookupExecutor = lookupExecutor;
	}

	CompletableFuture<Decision> evaluate(String accountId, String routeJid) {
		if (!ChannelConversationRoutingPolicy.isPublicChannelJid(routeJid)) {
			return CompletableFuture.completedFuture(Decision.ALLOW);
		}
		String civetNo = ChannelConversationRoutingPolicy.extractCivetNo(routeJid);
		if (StringUtils.isBlank(civetNo)) {
			return CompletableFuture.completedFuture(Decision.RETRY_LATER);
		}
		// Account id and route are trimmed and lower-cased, so differently cased forms of one
		// route share a cache entry and an in-flight lookup.
		CacheKey cacheKey = new CacheKey(
				StringUtils.trimToEmpty(accountId).toLowerCase(Locale.ROOT),
				StringUtils.trimToEmpty(routeJid).toLowerCase(Locale.ROOT),
				civetNo.toLowerCase(Locale.ROOT));
		CachedDecision cached = decisions.get(cacheKey);
		long now = clock.getAsLong();
		if (cached != null && now < cached.expiresAtMs()) {
			return CompletableFuture.completedFuture(cached.decision());
		}
		if (cached != null) {
			// The two-argument remove drops only this expired entry, not a fresher one stored
			// concurrently.
			decisions.remove(cacheKey, cached);
		}

		long lookupGeneration = generation.get();
		GenerationKey generationKey = new GenerationKey(lookupGeneration, cacheKey);
		CompletableFuture<Decision> lookup = new CompletableFuture<>();
		// putIfAbsent makes the first caller own the lookup; later callers with the same
		// generation and key get its future and start no second lookup.
		CompletableFuture<Decision> existingLookup = inFlight.putIfAbsent(generationKey, lookup);
		if (existingLookup != null) {
			return existingLookup;
		}

		startLookup(civetNo).whenComplete((decision, failure) -> {
			boolean generationStillCurrent = generation.get() == lookupGeneration;
			// Only ALLOW is cached, so a denial or retry is looked up again on the next call.
			if (generationStillCurrent && failure == null && decision != null && decision == Decision.ALLOW) {
				// When the map reaches 2,048 entries, all of them are dropped before the new one
				// is added.
				if (decisions.size() >= MAX_CACHE_ENTRIES) {
					decisions.clear();
				}
				decisions.put(cacheKey, new CachedDecision(decision, clock.getAsLong() + cacheTtlMs));
			}
			// The two-argument remove deletes only this lookup's own in-flight entry.
			inFlight.remove(generationKey, lookup);
			// If the generation moved on while the lookup ran, the caller gets RETRY_LATER even
			// when the lookup allowed, because the channel was invalidated meanwhile.
			if (!generationStillCurrent) {
				lookup.complete(Decision.RETRY_LATER);
			} else if (failure == null) {
				lookup.complete(decision == null ? Decision.RETRY_LATER : decision);
			} else {
				lookup.complete(Decision.RETRY_LATER);
			}
		});
		return lookup;
	}

	/**
	 * supplyAsync throws RejectedExecutionException synchronously when the pool and queue are
	 * full.
	 */
	private CompletableFuture<Decision> startLookup(String civetNo) {
		try {
			return CompletableFuture.supplyAsync(() -> lookupDecision(civetNo), lookupExecutor);
		} catch (RejectedExecutionException ex) {
			return CompletableFuture.completedFuture(Decision.RETRY_LATER);
		}
	}

	/**
	 * The counter is global, so in-flight lookups for every channel, not only this one, finish as
	 * RETRY_LATER; only this channel's cached entries are removed.
	 */
	void invalidateChannel(String civetNo) {
		String normalized = StringUtils.trimToEmpty(civetNo).toLowerCase(Locale.ROOT);
		if (normalized.isEmpty()) {
			return;
		}
		generation.incrementAndGet();
		decisions.keySet().removeIf(key -> normalized.equals(key.civetNo()));
	}

	/**
	 * Futures already handed out still complete through their own callbacks after the in-flight
	 * map is cleared.
	 */
	void clear() {
		generation.incrementAndGet();
		decisions.clear();
		inFlight.clear();
	}

	long generation() {
		return generation.get();
	}

	/**
	 * For a lookup of "abc": a channel returning " ABC " gives ALLOW, "[noaccess]" gives
	 * DENY_NO_ACCESS, and "xyz", a null channel or a thrown exception gives RETRY_LATER.
	 */
	private Decision lookupDecision(String civetNo) {
		try {
			Channelnfor channel = channelLookup.apply(civetNo);
			if (channel == null) {
				return Decision.RETRY_LATER;
			}
			String returnedCivetNo = StringUtils.trimToEmpty(channel.getCivetNo());
			if (NO_ACCESS_SENTINEL.equalsIgnoreCase(returnedCivetNo)) {
				return Decision.DENY_NO_ACCESS;
			}
			return civetNo.equalsIgnoreCase(returnedCivetNo) ? Decision.ALLOW : Decision.RETRY_LATER;
		} catch (RuntimeException ex) {
			return Decision.RETRY_LATER;
		}
	}
}
