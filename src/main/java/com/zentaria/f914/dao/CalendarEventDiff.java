/*
 * Compares a batch of incoming calendar events with the stored ones and sorts them into additions,
 * updates, unchanged events and deletions. calculate drops null, blank-id and tombstoned incoming
 * events and keeps the last event seen per id. It then looks each one up in existingById and
 * compares matched pairs by a SHA-256 fingerprint of their content fields. Before that comparison,
 * an incoming event may inherit the stored reminder, so a kept local reminder does not count as a
 * change. Deletions are the ids in existingRemote that no accepted incoming event carries.
 */
package com.zentaria.f914.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zentaria.f914.models.CalendarEventInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

final class CalendarEventDiff {

    /**
     * Source key marking locally created events, whose stored reminder survives when the incoming
     * copy has none.
     */
    private static final String LOCAL_SOURCE_KEY = "local:default";

    private CalendarEventDiff() {
    }

    /**
     * Any argument may be null. A null incoming list yields no additions, and every non-blank id
     * in existingRemote becomes a deletion.
     */
    static Result calculate(Collection<CalendarEventInfo> existingRemote,
                            Map<String, CalendarEventInfo> existingById,
                            List<CalendarEventInfo> incoming,
                            Set<String> tombstones) {
        // Insertion order is kept. A later event with the same id replaces the earlier value but
        // keeps its original position.
        Map<String, CalendarEventInfo> acceptedIncoming = new LinkedHashMap<>();
        int tombstonedCount = 0;
        if (incoming != null) {
            for (CalendarEventInfo event : incoming) {
                if (event == null || StringUtils.isBlank(event.getId())) {
                    continue;
                }
                // Tombstoned ids never reach acceptedIncoming, so if they are still stored
                // remotely they end up in deletions. Each occurrence is counted, duplicates
                // included.
                if (tombstones != null && tombstones.contains(event.getId())) {
                    tombstonedCount++;
                    continue;
                }
                acceptedIncoming.put(event.getId(), event);
            }
        }

        Map<String, CalendarEventInfo> currentById = existingById == null
                ? Collections.emptyMap()
                : existingById;
        List<CalendarEventInfo> additions = new ArrayList<>();
        List<CalendarEventInfo> updates = new ArrayList<>();
        int unchangedCount = 0;

        for (CalendarEventInfo event : acceptedIncoming.values()) {
            CalendarEventInfo existing = currentById.get(event.getId());
            // Must run before the fingerprint comparison because it mutates the incoming event. It
            // does nothing for new events, where existing is null.
            preserveLocalReminderOverride(existing, event);
            if (existing == null) {
                additions.add(event);
                continue;
            }
            // The fingerprint includes etag and raw properties, so a changed etag alone makes the
            // event an update.
            if (contentFingerprint(existing).equals(contentFingerprint(event))) {
                unchangedCount++;
                continue;
            }
            updates.add(event);
        }

        // Only existingRemote decides deletions, not existingById. An id repeated in
        // existingRemote is listed once per occurrence.
        List<String> deletions = new ArrayList<>();
        if (existingRemote != null) {
            for (CalendarEventInfo existing : existingRemote) {
                if (existing == null || StringUtils.isBlank(existing.getId())) {
                    continue;
                }
                if (!acceptedIncoming.containsKey(existing.getId())) {
                    deletions.add(existing.getId());
                }
            }
        }

        return new Result(additions, updates, deletions, unchangedCount, tombstonedCount);
    }

    /**
     * A null event yields "". Every field is length-prefixed and hashed, so any difference in any
     * listed field changes the hex digest.
     */
    static String contentFingerprint(CalendarEventInfo event) {
        if (event == null) {
            return "";
        }
        StringBuilder canonical = new StringBuilder(512);
        append(canonical, event.getId());
        append(canonical, event.getSourceKey());
        append(canonical, event.getCalendarId());
        append(canonical, event.getUserId());
        append(canonical, event.getUid());
        append(canonical, event.getTitle());
        append(canonical, event.getDescription());
        append(canonical, event.getLocation());
        append(canonical, event.getUrl());
        append(canonical, event.getStartMillis());
        append(canonical, event.getEndMillis());
        append(canonical, event.isAllDay());
        append(canonical, event.getAttachmentsJson());
        append(canonical, event.getStickColor());
        append(canonical, event.getBgColor());
        append(canonical, event.getTextColor());
        append(canonical, event.getStickDarkColor());
        append(canonical, event.getBgDarkColor());
        append(canonical, event.getTextDarkColor());
        append(canonical, event.getGeoLat());
        append(canonical, event.getGeoLon());
        append(canonical, event.getTriggerMinutes());
        append(canonical, event.getEtag());
        // Raw properties are canonicalized first, so two JSON strings that differ only in
        // top-level key order produce the same fingerprint.
        append(canonical, canonicalJson(event.getRawPropsJson()));
        append(canonical, event.isRemote());
        append(canonical, event.isDeleted());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(
                    digest.digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    // Keeps a reminder that was changed locally when the remote copy of the event is synced again.
    private static void preserveLocalReminderOverride(CalendarEventInfo existing,
                                                      CalendarEventInfo incoming) {
        if (existing == null || incoming == null) {
            return;
        }
        // The reminder as the server last sent it, read from the stored raw properties.
        Integer previousRemoteTrigger = triggerFromRawProperties(existing.getRawPropsJson());
        // True whenever the stored trigger differs from the raw one. For example, raw TRIGGER
        // "-PT15M" gives -15, so a stored -30 is kept. A stored null against a raw trigger also
        // counts and sets the incoming reminder to null.
        boolean explicitLocalOverride = !Objects.equals(existing.getTriggerMinutes(),
                previousRemoteTrigger);
        // Covers locally sourced events that have a reminder while the incoming copy has none.
        boolean migratedLocalReminder = LOCAL_SOURCE_KEY.equals(existing.getSourceKey())
                && existing.getTriggerMinutes() != null
                && incoming.getTriggerMinutes() == null;
        if (explicitLocalOverride || migratedLocalReminder) {
            incoming.setTriggerMinutes(existing.getTriggerMinutes());
        }
    }

    private static Integer triggerFromRawProperties(String rawProperties) {
        if (StringUtils.isBlank(rawProperties)) {
            return null;
        }
        try {
            JSONObject raw = JSON.parseObject(rawProperties);
            // Only the top-level "TRIGGER" string is read. Blank, unparsable or missing input
            // yields null.
            return raw == null ? null : parseTrigger(raw.getString("TRIGGER"));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Integer parseTrigger(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // A leading "-" makes the result negative, and every '+' and '-' is then stripped. For
        // example, "-PT15M" gives sign -1 and "PT15M", which parses to 15 minutes, so the result
        // is -15.
        String raw = value.trim().toUpperCase(Locale.ROOT);
        int sign = raw.startsWith("-") ? -1 : 1;
        raw = raw.replace("+", "").replace("-", "");
        if (!raw.startsWith("P")) {
            return null;
        }
        try {
            // toIntExact throws on int overflow, and that failure also falls through to the manual
            // fallback.
            return sign * Math.toIntExact(java.time.Duration.parse(raw).toMinutes());
        } catch (Exception ignored) {
            // Fallback for durations java.time cannot parse, such as week values.
            int minutes = 0;
            // Only the first occurrence of each letter is used. For example, "P1W" gives 1*7*24*60
            // = 10080. A total of 0 returns null, so a zero trigger is treated as absent.
            minutes += extractNumberBefore(raw, "W") * 7 * 24 * 60;
            minutes += extractNumberBefore(raw, "D") * 24 * 60;
            minutes += extractNumberBefore(raw, "H") * 60;
            minutes += extractNumberBefore(raw, "M");
            return minutes == 0 ? null : sign * minutes;
        }
    }

    /**
     * Reads the run of digits directly before the first occurrence of marker. It returns 0 when
     * the marker is absent, is at index 0, or has no digits before it, because the empty substring
     * fails to parse.
     */
    private static int extractNumberBefore(String raw, String marker) {
        int markerIndex = raw.indexOf(marker);
        if (markerIndex <= 0) {
            return 0;
        }
        int start = markerIndex - 1;
        while (start >= 0 && Character.isDigit(raw.charAt(start))) {
            start--;
        }
        try {
            return Integer.parseInt(raw.substring(start + 1, markerIndex));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Blank input is returned as is, with null turned into "". A parse failure or null result
     * returns the raw text unchanged.
     */
    private static String canonicalJson(String rawJson) {
        if (StringUtils.isBlank(rawJson)) {
            return StringUtils.defaultString(rawJson);
        }
        try {
            JSONObject object = JSON.parseObject(rawJson);
            return object == null ? rawJson : JSON.toJSONString(new TreeMap<>(object));
        } catch (Exception ignored) {
            return rawJson;
        }
    }

    // Length-prefixed encoding keeps field boundaries unambiguous; null is written as "-1:".
    private static void append(StringBuilder target, Object value) {
        if (value == null) {
            target.append("-1:");
            return;
        }
        String text = String.valueOf(value);
        // For example, "abc" is written as "3:abc", so the pair "a","bc" encodes differently from
        // "ab","c".
        target.append(text.length()).append(':').append(text);
    }

    /**
     * Outcome of calculate. The three lists are unmodifiable copies, while the counts cover events
     * that need no write.
     */
    record Result(List<CalendarEventInfo> additions,
                  List<CalendarEventInfo> updates,
                  List<String> deletions,
                  int unchangedCount,
                  int tombstonedCount) {

        Result {
            // List.copyOf rejects null lists or elements; calculate never supplies either.
            additions = List.copyOf(additions);
            updates = List.copyOf(updates);
            deletions = List.copyOf(deletions);
        }

        /**
         * Total rows to add, update or delete. Unchanged and tombstoned events are excluded.
         */
        int writeCount() {
            return additions.size() + updates.size() + deletions.size();
        }
    }
}
