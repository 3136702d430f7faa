package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class AccountGenerationGuardTest {

    @Test
    void resultsStartedBeforeAnAccountResetAreNeverPublished() {
        AccountGenerationGuard guard = new AccountGenerationGuard();
        // Scopes are trimmed and lowercased, so " Alice " and "alice" share one generation.
        long before = guard.snapshot(" Alice ");
        assertEquals("ok", guard.publishIfCurrent("alice", before, () -> "ok"));

        // The generation is already bumped when the reset action runs; scopes are case-insensitive.
        AtomicLong duringReset = new AtomicLong(-1);
        guard.reset("ALICE", () -> duringReset.set(guard.snapshot("alice")));
        assertEquals(before + 1, duringReset.get());
        // A stale snapshot throws, and its supplier's value is never returned.
        assertThrows(CancellationException.class, () -> guard.publishIfCurrent("alice", before, () -> "stale"));
        assertEquals("fresh", guard.publishIfCurrent("alice", guard.snapshot("alice"), () -> "fresh"));
        // Other accounts keep their own generation.
        assertEquals(0, guard.snapshot("bob"));
        // A blank scope is rejected rather than mapped to a shared generation.
        assertThrows(IllegalArgumentException.class, () -> guard.snapshot(" "));
    }
}
