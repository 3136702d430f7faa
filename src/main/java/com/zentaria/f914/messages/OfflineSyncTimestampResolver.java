package com.zentaria.f914.messages;

import com.zentaria.f914.chat.OfflineMsgCursor;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Offline-sync timestamp-selection policy.
 *
 * <p>Pure function over lazily supplied values, no FX dependencies.
 */
final class OfflineSyncTimestampResolver {

    /**
     * Resolution result.
     * @param timestamp the {@code since} value to pass to offline-sync APIs
     * @param coldStart {@code true} when there was nothing to resume from
     *                  (no apiCursor, no legacy disk cursor, and caller did NOT
     *                  force a date range).
     */
    record Result(Timestamp timestamp, boolean coldStart) {}

    private OfflineSyncTimestampResolver() {
    }

    /**
     * Resolve the offline-sync "since" timestamp.
     *
     * <p>Priority (highest first):
     * <ol>
     *   <li>Caller requested a specific date range (forceRequestedRange) —
     *       always use requestedStart</li>
     *   <li>{@code apiCursorSupplier.get()} non-null — server cursor wins</li>
     *   <li>{@code legacyCursorSupplier.get()} present — disk legacy fallback</li>
     *   <li><b>Cold start</b> — none of the above produced a value AND caller
     *       did NOT force a range. Returns {@code requestedStart} with
     *       {@code coldStart=true}.</li>
     * </ol>
     *
     * <p>Cursor values in the future or older than {@code requestedStart} are
     * replaced by {@code requestedStart}.
     *
     * @param apiCursorSupplier lazy; only invoked unless range override
     * @param legacyCursorSupplier lazy; only invoked when apiCursor is absent
     */
    static Result resolve(int iDay,
                          boolean forceRequestedRange,
                          Supplier<Timestamp> apiCursorSupplier,
                          Supplier<Optional<OfflineMsgCursor>> legacyCursorSupplier) {
        // iDay values below 1 are raised to 1, so the window is at least one day back from now.
        // For example, iDay 0 or 1 gives 24 hours ago, and 7 gives 7 days ago.
        final Timestamp requestedStart = Timestamp.valueOf(
                LocalDateTime.now().minusDays(Math.max(iDay, 1)));

        // With a forced range, neither supplier is invoked.
        if (forceRequestedRange) {
            return new Result(requestedStart, false);
        }

        final Timestamp apiCursor = apiCursorSupplier.get();
        if (apiCursor != null) {
            return new Result(normalizeCursorTimestamp(apiCursor, requestedStart), false);
        }

        // The legacy supplier must return an Optional, never null. It is only called when the API
        // cursor is null.
        final Optional<OfflineMsgCursor> legacyCursor = legacyCursorSupplier.get();
        if (legacyCursor.isPresent()) {
            // The legacy cursor's timestamp is treated as epoch milliseconds.
            final Timestamp legacyTimestamp = new Timestamp(legacyCursor.get().getTimestamp());
            return new Result(normalizeCursorTimestamp(legacyTimestamp, requestedStart), false);
        }

        // Cold start — signal to caller
        return new Result(requestedStart, true);
    }

    /**
     * A cursor later than now or earlier than the requested window is clamped to requestedStart.
     * For example, with iDay 3, a cursor from 10 days ago becomes 3 days ago. A cursor exactly at
     * now or at requestedStart is kept.
     */
    private static Timestamp normalizeCursorTimestamp(Timestamp cursor, Timestamp requestedStart) {
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        if (cursor.after(now) || cursor.before(requestedStart)) {
            return requestedStart;
        }
        return cursor;
    }
}
