/*
 * Holds a generation counter and a lifecycle state that starts as PAUSED at generation 0. Each
 * transition sets the state and increments the counter, returning the new value as a token, so
 * async work started under an older token can check it before applying results.
 */
package com.zentaria.f914.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/// Shared lifecycle token used to reject stale async completions.
public class LifecycleTokenGuard {

    public enum State {
        ACTIVE,
        PAUSED,
        DISPOSED
    }

    private final AtomicLong generation = new AtomicLong(0L);
    private final AtomicReference<State> state = new AtomicReference<>(State.PAUSED);

    public long activate() {
        state.set(State.ACTIVE);
        return generation.incrementAndGet();
    }

    public long pause() {
        state.set(State.PAUSED);
        return generation.incrementAndGet();
    }

    public long dispose() {
        state.set(State.DISPOSED);
        return generation.incrementAndGet();
    }

    public long generation() {
        return generation.get();
    }

    public State state() {
        return state.get();
    }

    public boolean isActive() {
        return state.get() == State.ACTIVE;
    }

    public boolean isDisposed() {
        return state.get() == State.DISPOSED;
    }

    public boolean isTokenCurrent(long token) {
        // Tokens from PAUSED pass here but fail isActiveToken. For example, activate() returns 1
        // and pause() returns 2: token 1 then fails both checks, and token 2 passes only this one.
        return !isDisposed() && generation.get() == token;
    }

    public boolean isActiveToken(long token) {
        return state.get() == State.ACTIVE && generation.get() == token;
    }
}
