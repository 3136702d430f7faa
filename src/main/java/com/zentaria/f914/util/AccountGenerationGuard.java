package com.zentaria.f914.util;

import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Keeps image decoding and account-scoped cache publication inside one account
 * generation. The read side is a lightweight in-process read lock; reset takes
 * the write lock and increments the generation before clearing account memory,
 * so any decode that began before reset cannot repopulate the new account.
 */
final class AccountGenerationGuard {

    private final ConcurrentHashMap<String, State> states = new ConcurrentHashMap<>();

    /**
     * Returns the current generation. Pass it to publishIfCurrent after slow work.
     */
    long snapshot(String accountScope) {
        State state = state(accountScope);
        state.lock.readLock().lock();
        try {
            return state.generation;
        } finally {
            state.lock.readLock().unlock();
        }
    }

    <T> T publishIfCurrent(String accountScope, long expectedGeneration, Supplier<T> publication) {
        // Holding the read lock during publication blocks reset until publication ends, so a stale
        // result cannot land after a reset.
        State state = state(accountScope);
        state.lock.readLock().lock();
        try {
            if (state.generation != expectedGeneration) {
                // A reset after the snapshot bumped the generation, so the caller must discard its
                // result.
                throw new CancellationException("image load invalidated by account reset");
            }
            return publication.get();
        } finally {
            state.lock.readLock().unlock();
        }
    }

    void reset(String accountScope, Runnable resetAction) {
        State state = state(accountScope);
        state.lock.writeLock().lock();
        try {
            // The generation is bumped before the reset action runs, and both happen under the
            // write lock.
            state.generation++;
            resetAction.run();
        } finally {
            state.lock.writeLock().unlock();
        }
    }

    private State state(String accountScope) {
        if (accountScope == null || accountScope.isBlank()) {
            throw new IllegalArgumentException("accountScope must not be blank");
        }
        // Scopes are trimmed and lower-cased, so " Alice" and "alice" share one lock and one
        // generation.
        String normalized = accountScope.trim().toLowerCase(Locale.ROOT);
        return states.computeIfAbsent(normalized, ignored -> new State());
    }

    private static final class State {
        /**
         * Per-scope state is never removed from the map.
         */
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private long generation;
    }
}
