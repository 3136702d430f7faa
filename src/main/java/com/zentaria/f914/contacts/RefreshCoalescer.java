/*
 * Lets many threads request a refresh while only one runs at a time, folding extra requests into
 * at most one rerun. The state moves between IDLE, RUNNING and PENDING through compare-and-set
 * loops. A caller that gets true from requestRefresh runs the refresh, then calls completeRefresh
 * and runs again while it returns true.
 */
package com.zentaria.f914.contacts;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Coalesces refresh requests while a single refresh is running.
 * At most one follow-up refresh is remembered.
 */
final class RefreshCoalescer {

    private static final int IDLE = 0;
    private static final int RUNNING = 1;
    private static final int PENDING = 2;

    private final AtomicInteger state = new AtomicInteger(IDLE);

    boolean requestRefresh() {
        while (true) {
            int current = state.get();
            // A follow-up is already queued, so this request merges into it.
            if (current == PENDING) {
                return false;
            }
            if (current == IDLE) {
                if (state.compareAndSet(IDLE, RUNNING)) {
                    return true;
                }
                continue;
            }
            // The state here is RUNNING; if the swap loses a race, the loop reads again.
            if (state.compareAndSet(RUNNING, PENDING)) {
                return false;
            }
        }
    }

    /**
     * Unlike requestRefresh, this never starts a refresh; it does nothing when IDLE or PENDING.
     */
    void requestFollowUpIfRunning() {
        state.compareAndSet(RUNNING, PENDING);
    }

    boolean completeRefresh() {
        while (true) {
            int current = state.get();
            if (current == RUNNING) {
                if (state.compareAndSet(RUNNING, IDLE)) {
                    return false;
                }
                continue;
            }
            // When IDLE, the call returns false and leaves the state unchanged.
            if (current != PENDING) {
                return false;
            }
            // The pending request becomes the running one; the caller must refresh once more and
            // call this method again.
            if (state.compareAndSet(PENDING, RUNNING)) {
                return true;
            }
        }
    }
}
