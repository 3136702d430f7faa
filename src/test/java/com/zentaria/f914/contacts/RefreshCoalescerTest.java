package com.zentaria.f914.contacts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RefreshCoalescerTest {

    @Test
    void requestsDuringARunCollapseIntoOneFollowUpRun() {
        RefreshCoalescer coalescer = new RefreshCoalescer();
        // From idle, a request starts a run; requests made during the run only mark one follow-up.
        assertTrue(coalescer.requestRefresh());
        assertFalse(coalescer.requestRefresh());
        assertFalse(coalescer.requestRefresh());
        // True: a follow-up run is due.
        assertTrue(coalescer.completeRefresh());
        // The follow-up is itself a run, so a new request is queued behind it.
        assertFalse(coalescer.requestRefresh());
        assertTrue(coalescer.completeRefresh());
        // False: no request since, so the coalescer is idle.
        assertFalse(coalescer.completeRefresh());
        // Idle again: completing changes nothing and a new request starts a run.
        assertFalse(coalescer.completeRefresh());
        assertTrue(coalescer.requestRefresh());
        assertFalse(coalescer.completeRefresh());

        // requestFollowUpIfRunning never starts a run from idle.
        coalescer.requestFollowUpIfRunning();
        assertFalse(coalescer.completeRefresh());
        assertTrue(coalescer.requestRefresh());
        // During a run this marks a follow-up, so completing returns true.
        coalescer.requestFollowUpIfRunning();
        assertTrue(coalescer.completeRefresh());
    }
}
