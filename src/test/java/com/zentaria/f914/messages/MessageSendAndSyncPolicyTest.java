package com.zentaria.f914.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.function.Supplier;

import com.zentaria.f914.chat.OfflineMsgCursor;
import org.junit.jupiter.api.Test;

class MessageSendAndSyncPolicyTest {

    private static final long DAY = Duration.ofDays(1).toMillis();

    /**
     * Fails the test if called. This shows that the resolver never read that source for the given
     * inputs.
     */
    private static <T> Supplier<T> mustNotBeCalled() {
        return () -> {
            throw new AssertionError("supplier must not be invoked");
        };
    }

    /**
     * The expected value is calendar days back in the local zone. The 5 s tolerance covers the
     * time between the call and this check.
     */
    private static void assertDaysAgo(int days, Timestamp actual) {
        long expected = Timestamp.valueOf(LocalDateTime.now().minusDays(days)).getTime();
        assertTrue(Math.abs(actual.getTime() - expected) < 5_000, "expected about " + days + " days ago: " + actual);
    }

    @Test
    void duplicateGuardBlocksOnlyTheSameFingerprintAtTheSameRevision() {
        SendDuplicateGuard guard = new SendDuplicateGuard();
        // Entries are keyed by fingerprint and revision. The same fingerprint at a new revision,
        // or another fingerprint, is not blocked.
        assertFalse(guard.shouldBlock("fp", 1));
        guard.markAttempt("fp", 1);
        assertTrue(guard.shouldBlock("fp", 1));
        assertFalse(guard.shouldBlock("fp", 2));
        assertFalse(guard.shouldBlock("other", 1));
        // A whitespace-only fingerprint counts as blank and never blocks.
        assertFalse(guard.shouldBlock(" ", 1));
        // Blank fingerprints are not recorded.
        guard.markAttempt(" ", 1);
        assertTrue(guard.shouldBlock("fp", 1));
    }

    @Test
    void offlineSyncStartFollowsRangeThenApiThenLegacyCursor() {
        // The arguments are days, range flag, API cursor and legacy cursor. With the flag set, the
        // start is days back and neither supplier is read.
        OfflineSyncTimestampResolver.Result result =
                OfflineSyncTimestampResolver.resolve(7, true, mustNotBeCalled(), mustNotBeCalled());
        assertFalse(result.coldStart());
        assertDaysAgo(7, result.timestamp());

        // The API cursor wins; cursors outside [start, now] are clamped to the start.
        Timestamp inWindow = new Timestamp(System.currentTimeMillis() - DAY);
        OfflineSyncTimestampResolver.Result api =
                OfflineSyncTimestampResolver.resolve(3, false, () -> inWindow, mustNotBeCalled());
        assertEquals(new OfflineSyncTimestampResolver.Result(inWindow, false), api);

        Timestamp future = new Timestamp(System.currentTimeMillis() + DAY);
        // A cursor one day in the future is clamped back to the start three days ago.
        assertDaysAgo(3, OfflineSyncTimestampResolver.resolve(3, false, () -> future, mustNotBeCalled()).timestamp());

        // The legacy disk cursor is the fallback; nothing at all means a cold start.
        long tenDaysAgo = System.currentTimeMillis() - 10 * DAY;
        // The last field of the cursor is epoch milliseconds; 324 gets the same value back
        // unchanged.
        Optional<OfflineMsgCursor> legacy = OfflineMsgCursor.parse("OFFMSG:alice:d1:m7:" + tenDaysAgo);
        OfflineSyncTimestampResolver.Result clamped =
                OfflineSyncTimestampResolver.resolve(3, false, () -> null, () -> legacy);
        assertFalse(clamped.coldStart());
        assertDaysAgo(3, clamped.timestamp());

        long twoDaysAgo = System.currentTimeMillis() - 2 * DAY;
        assertEquals(twoDaysAgo, OfflineSyncTimestampResolver.resolve(3, false, () -> null,
                () -> OfflineMsgCursor.parse("OFFMSG:alice:d1:m7:" + twoDaysAgo)).timestamp().getTime());

        OfflineSyncTimestampResolver.Result cold =
                OfflineSyncTimestampResolver.resolve(0, false, () -> null, Optional::empty);
        assertTrue(cold.coldStart());
        assertDaysAgo(1, cold.timestamp());
    }
}
