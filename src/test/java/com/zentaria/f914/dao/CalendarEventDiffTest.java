package com.zentaria.f914.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.zentaria.f914.models.CalendarEventInfo;
import org.junit.jupiter.api.Test;

class CalendarEventDiffTest {

    /**
     * Every event shares source key "remote:1" and start 1000, so cases differ only in id, title,
     * trigger and raw properties.
     */
    private static CalendarEventInfo event(String id, String title, Integer trigger, String rawProps) {
        CalendarEventInfo event = new CalendarEventInfo();
        event.setId(id);
        event.setSourceKey("remote:1");
        event.setTitle(title);
        event.setStartMillis(1000);
        event.setTriggerMinutes(trigger);
        event.setRawPropsJson(rawProps);
        return event;
    }

    /**
     * Collectors.toMap throws on a duplicate id, so each call passes distinct ids.
     */
    private static Map<String, CalendarEventInfo> byId(CalendarEventInfo... events) {
        return Arrays.stream(events).collect(Collectors.toMap(CalendarEventInfo::getId, Function.identity()));
    }

    @Test
    void remoteSyncSplitsIntoAdditionsUpdatesAndDeletionsByContentFingerprint() {
        CalendarEventInfo e1 = event("1", "A", null, null);
        CalendarEventInfo e2 = event("2", "B", null, null);
        CalendarEventInfo e3 = event("3", "C", null, null);
        CalendarEventInfo e4first = event("4", "D", null, null);
        CalendarEventInfo e4last = event("4", "D2", null, null);
        CalendarEventInfo e2changed = event("2", "B2", null, null);

        // The incoming list holds id 4 twice, a null entry, a blank id " ", an identical id 1, a
        // changed id 2 and an identical id 3 that is also tombstoned.
        CalendarEventDiff.Result result = CalendarEventDiff.calculate(List.of(e1, e2, e3), byId(e1, e2, e3),
                Arrays.asList(e4first, event("1", "A", null, null), null, event(" ", "x", null, null), e2changed,
                        event("3", "C", null, null), e4last),
                Set.of("3"));

        // The later copy of a repeated id wins; null entries and blank ids are dropped.
        assertEquals(List.of(e4last), result.additions());
        assertEquals(List.of(e2changed), result.updates());
        // Id 3 arrives unchanged but is in the tombstone set, so it is deleted and not counted as
        // unchanged.
        assertEquals(List.of("3"), result.deletions());
        assertEquals(1, result.unchangedCount());
        assertEquals(1, result.tombstonedCount());
        // writeCount is additions + updates + deletions: 1 + 1 + 1 = 3.
        assertEquals(3, result.writeCount());

        // All-null arguments count as empty input and throw nothing.
        CalendarEventDiff.Result empty = CalendarEventDiff.calculate(null, null, null, null);
        assertEquals(0, empty.writeCount());

        // The fingerprint ignores raw-property key order but not field boundaries.
        assertEquals(CalendarEventDiff.contentFingerprint(event("1", "A", null, "{\"a\":1,\"b\":2}")),
                CalendarEventDiff.contentFingerprint(event("1", "A", null, "{\"b\":2, \"a\":1}")));
        // "ab" + "c" and "a" + "bc" join to the same text, so the fingerprint must keep field
        // boundaries.
        CalendarEventInfo left = event("1", "ab", null, null);
        left.setDescription("c");
        CalendarEventInfo right = event("1", "a", null, null);
        right.setDescription("bc");
        assertNotEquals(CalendarEventDiff.contentFingerprint(left), CalendarEventDiff.contentFingerprint(right));
        // A null title and an empty title must fingerprint differently.
        assertNotEquals(CalendarEventDiff.contentFingerprint(event("1", null, null, null)),
                CalendarEventDiff.contentFingerprint(event("1", "", null, null)));
        assertEquals("", CalendarEventDiff.contentFingerprint(null));
    }

    @Test
    void locallySetRemindersSurviveARemoteResync() {
        // Stored remote TRIGGER was -15 but the user set -30 locally.
        CalendarEventInfo existing = event("1", "A", -30, "{\"TRIGGER\":\"-PT15M\"}");
        // calculate rewrites the incoming trigger in place, so after the call both copies
        // fingerprint the same.
        CalendarEventInfo incoming = event("1", "A", -15, "{\"TRIGGER\":\"-PT15M\"}");
        CalendarEventDiff.Result result = CalendarEventDiff.calculate(List.of(existing), byId(existing), List.of(incoming), Set.of());
        assertEquals(Integer.valueOf(-30), incoming.getTriggerMinutes());
        assertEquals(1, result.unchangedCount());

        // No local override (week trigger parsed by the fallback): the remote value wins.
        CalendarEventInfo synced = event("2", "A", -10080, "{\"TRIGGER\":\"-P1W\"}");
        CalendarEventInfo remote = event("2", "A", -5, "{\"TRIGGER\":\"-P1W\"}");
        assertEquals(List.of(remote), CalendarEventDiff.calculate(List.of(synced), byId(synced), List.of(remote), null).updates());
        assertEquals(Integer.valueOf(-5), remote.getTriggerMinutes());

        // A local-source reminder is kept only when the incoming copy has none.
        CalendarEventInfo local = event("1", "A", -15, "{\"TRIGGER\":\"-PT15M\"}");
        // Only the source key differs from the remote case below.
        local.setSourceKey("local:default");
        CalendarEventInfo localIncoming = event("1", "A", null, "{\"TRIGGER\":\"-PT15M\"}");
        CalendarEventDiff.calculate(List.of(local), byId(local), List.of(localIncoming), null);
        assertEquals(Integer.valueOf(-15), localIncoming.getTriggerMinutes());

        CalendarEventInfo remoteSource = event("2", "A", -15, "{\"TRIGGER\":\"-PT15M\"}");
        CalendarEventInfo remoteIncoming = event("2", "A", null, "{\"TRIGGER\":\"-PT15M\"}");
        CalendarEventDiff.calculate(List.of(remoteSource), byId(remoteSource), List.of(remoteIncoming), null);
        assertNull(remoteIncoming.getTriggerMinutes());
    }
}
