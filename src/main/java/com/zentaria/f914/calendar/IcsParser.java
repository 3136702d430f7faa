/*
 * Turns iCalendar text into CalendarEventInfo records. parse unfolds continuation lines, collects
 * the lines between each BEGIN:VEVENT and END:VEVENT, and splits each line into an upper-cased
 * name, an unescaped value and parameters. parseBlock then groups those lines by name, resolves
 * start, end and all-day state, and copies the shared fields into an EventTemplate. From that
 * template, toEvent builds either one event or, when an RRULE is present, one event per occurrence
 * found by expandRecurring. Lines of nested components such as VALARM land in the same property
 * map, and the first line of each name wins.
 */
package com.zentaria.f914.calendar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zentaria.f914.models.CalendarAttachmentInfo;
import com.zentaria.f914.models.CalendarEventInfo;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cannot be instantiated; callers go through the static parse method, and every other method only
 * works on the data passed to it.
 */
public class IcsParser {
    private static final Logger logger           = LoggerFactory.getLogger(IcsParser.class);

    /**
     * Used only for date-only values, on the first eight characters of the value.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Tried first for timed values; the no-seconds pattern below is the fallback when this one
     * fails.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");

    private static final DateTimeFormatter DATE_TIME_NO_SECONDS_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm");

    /**
     * Any occurrence whose end falls before now minus this many years is counted against COUNT but
     * not emitted.
     */
    private static final int     RECURRENCE_LOOKBACK_YEARS = 1;

    /**
     * Expansion never goes past now plus this many years, even when UNTIL is later or COUNT is not
     * used up.
     */
    private static final int     RECURRENCE_LOOKAHEAD_YEARS = 1;

    // hard cap on scanned cursor steps (~ 10 years of days)
    private static final int     RECURRENCE_MAX_SCAN_DAYS  = 3660;

    private IcsParser() {
    }

    /**
     * Returns an empty list for blank input. Each VEVENT is parsed on its own, and an exception in
     * one block is logged and skipped so the other events still come back. The system default zone
     * is read once and used for any time that has no usable TZID. enableRecording is not used for
     * parsing; it is only written into each event's raw property JSON.
     */
    public static List<CalendarEventInfo> parse(String icsContent, String sourceKey, String calendarId, String userId, boolean enableRecording) {
        List<CalendarEventInfo> result = new ArrayList<>();
        if (StringUtils.isBlank(icsContent)) {
            return result;
        }

        List<String> lines = unfoldLines(icsContent);
        List<List<IcsLine>> raw = eventBlocks(lines);

        ZoneId systemZone = ZoneId.systemDefault();
        for (List<IcsLine> block : raw) {
            try {
                List<CalendarEventInfo> events = parseBlock(block, sourceKey, calendarId, userId, enableRecording, systemZone);
                result.addAll(events);
            } catch (Exception ex) {
                logger.warn("[Calendar][ICS] parse VEVENT failed sourceKey={}", sourceKey, ex);
            }
        }

        return result;
    }

    /**
     * Returns an empty list when DTSTART is missing or cannot be parsed. When DTEND is missing or
     * cannot be parsed, the end defaults to start plus one hour for a timed event and plus one day
     * for a date-only one. When DTEND is not after DTSTART, a date-only event with no RRULE is
     * skipped: for example, DTSTART;VALUE=DATE:20240510 with DTEND;VALUE=DATE:20240510 yields
     * nothing. Any other such event gets the default length instead.
     */
    private static List<CalendarEventInfo> parseBlock(List<IcsLine> block,
                                                      String sourceKey,
                                                      String calendarId,
                                                      String userId,
                                                      boolean enableRecording,
                                                      ZoneId systemZone) {
        Map<String, List<IcsLine>> props = groupByName(block);
        IcsLine dtStartLine = first(props, "DTSTART");
        if (dtStartLine == null) {
            return List.of();
        }
        ParsedTime start = parseTime(dtStartLine, systemZone);
        if (start == null) {
            return List.of();
        }

        String rrule = value(props, "RRULE", "");

        ParsedTime end = null;
        IcsLine dtEndLine = first(props, "DTEND");
        if (dtEndLine != null) {
            end = parseTime(dtEndLine, systemZone);
        }

        boolean hasTime = start.hasTime;
        ZonedDateTime effectiveEnd;
        ZonedDateTime startZdt = start.dateTime;
        if (end == null) {
            effectiveEnd = hasTime ? startZdt.plusHours(1) : startZdt.plusDays(1);
        } else {
            effectiveEnd = end.dateTime;
            if (!effectiveEnd.isAfter(startZdt)) {
                if (!hasTime && StringUtils.isBlank(rrule)) {
                    logger.info("[Calendar][ICS] skip zero-length all-day event sourceKey={} uid={} title={}",
                            sourceKey,
                            value(props, "UID", ""),
                            value(props, "SUMMARY", ""));
                    return List.of();
                }
                effectiveEnd = hasTime ? startZdt.plusHours(1) : startZdt.plusDays(1);
            }
        }

        // Timed events also count as all-day when both ends fall at local midnight and the span is
        // a whole number of 24-hour days, for example 00:00 to 00:00 two days later. A
        // midnight-to-midnight span that crosses a DST change lasts 23 or 25 hours, so it fails
        // the whole-day test.
        boolean allDay = !hasTime || isAllDayLike(startZdt, effectiveEnd);

        // A missing UID gets a fresh random value on each call, so the id that toEvent derives
        // from it is not repeated between parses.
        String uid = value(props, "UID", UUID.randomUUID().toString());
        String summary = value(props, "SUMMARY", "無標題");
        String description = value(props, "DESCRIPTION", "");
        String location = value(props, "LOCATION", "");
        String url = value(props, "URL", "");
        String etag = value(props, "X-ETAG", "");
        // TRIGGER comes from the flattened map, so it is the first TRIGGER line anywhere inside
        // the VEVENT, including inside a nested alarm.
        Integer trigger = parseTrigger(value(props, "TRIGGER", null));
        List<CalendarAttachmentInfo> attachments = parseAttachments(props.get("ATTACH"));
        double[] geo = parseGeo(value(props, "GEO", ""));

        // Keeps only the first value of each property name and none of its parameters; BEGIN and
        // END lines of nested components appear here too.
        JSONObject rawJson = new JSONObject();
        for (String key : props.keySet()) {
            List<IcsLine> lines = props.get(key);
            if (lines == null || lines.isEmpty()) {
                continue;
            }
            rawJson.put(key, lines.get(0).value);
        }
        rawJson.put("enableRecording", enableRecording);

        EventTemplate tpl = new EventTemplate();
        tpl.sourceKey = sourceKey;
        tpl.calendarId = calendarId;
        tpl.userId = userId;
        tpl.uid = uid;
        tpl.title = summary;
        tpl.description = description;
        tpl.location = location;
        tpl.url = url;
        tpl.attachments = attachments;
        tpl.geoLat = geo[0];
        tpl.geoLon = geo[1];
        tpl.triggerMinutes = trigger;
        tpl.etag = etag;
        tpl.rawPropsJson = rawJson.toJSONString();

        // 多色自訂屬性
        tpl.stickColor = value(props, "X-MYAPP-STICK-COLOR", "");
        tpl.bgColor = value(props, "X-MYAPP-BG-COLOR", "");
        tpl.textColor = value(props, "X-MYAPP-TEXT-COLOR", "");
        tpl.stickDarkColor = value(props, "X-MYAPP-STICK-DARK-COLOR", "");
        tpl.bgDarkColor = value(props, "X-MYAPP-BG-DARK-COLOR", "");
        tpl.textDarkColor = value(props, "X-MYAPP-TEXT-DARK-COLOR", "");

        // EXDATE values are reduced to keys in the same form that exKey gives each occurrence, so
        // exclusion is an exact key match.
        Set<String> exdates = parseExDates(props.get("EXDATE"), systemZone);

        if (StringUtils.isNotBlank(rrule)) {
            return expandRecurring(tpl, startZdt, effectiveEnd, allDay, rrule, exdates);
        }

        CalendarEventInfo event = toEvent(tpl, startZdt, effectiveEnd, allDay);
        return List.of(event);
    }

    /**
     * Walks a cursor forward from DTSTART and emits a copy of the template for each cursor step
     * that the rule accepts. FREQ defaults to DAILY, INTERVAL to 1 and COUNT to no limit. UNTIL is
     * read in the event's zone. Every occurrence keeps the length of the first one, as a Duration:
     * for example, a 09:00 to 10:30 event gives 90 minutes at each cursor.
     */
    private static List<CalendarEventInfo> expandRecurring(EventTemplate tpl,
                                                           ZonedDateTime start,
                                                           ZonedDateTime end,
                                                           boolean allDay,
                                                           String rrule,
                                                           Set<String> exDates) {
        Map<String, String> rule = parseRule(rrule);
        String freq = StringUtils.defaultIfBlank(rule.get("FREQ"), "DAILY").toUpperCase(Locale.ROOT);
        int interval = parsePositiveInt(rule.get("INTERVAL"), 1);
        int count = parsePositiveInt(rule.get("COUNT"), Integer.MAX_VALUE);
        ZonedDateTime until = parseUntil(rule.get("UNTIL"), start.getZone(), ZonedDateTime.now(start.getZone()).plusYears(RECURRENCE_LOOKAHEAD_YEARS));
        // The expansion stops at UNTIL or one year from now, whichever is earlier. With no UNTIL,
        // the fallback is one year from now as well.
        ZonedDateTime effectiveLimit = min(until, ZonedDateTime.now(start.getZone()).plusYears(RECURRENCE_LOOKAHEAD_YEARS));
        // Occurrences that ended more than a year ago are filtered out below, but they still
        // advance the COUNT tally.
        ZonedDateTime viewStart = ZonedDateTime.now(start.getZone()).minusYears(RECURRENCE_LOOKBACK_YEARS);
        // Guards against an empty or reversed span by using one day for all-day events and one
        // hour for others.
        Duration span = Duration.between(start, end);
        if (span.isZero() || span.isNegative()) {
            span = allDay ? Duration.ofDays(1) : Duration.ofHours(1);
        }

        Set<DayRule> byDayRules = parseByDay(rule.get("BYDAY"));

        List<CalendarEventInfo> out = new ArrayList<>();
        int emitted = 0;
        int scanned = 0;
        ZonedDateTime cursor = start;
        // Stops at the limit, after COUNT matches, or after 3660 cursor steps. Non-yearly rules
        // step one day at a time, so only occurrences within 3660 days of DTSTART can be reached.
        while (!cursor.isAfter(effectiveLimit) && emitted < count && scanned < RECURRENCE_MAX_SCAN_DAYS) {
            if (occursByRule(start, cursor, freq, interval, byDayRules)) {
                // The match is counted before the view-window and EXDATE filters. So COUNT=5 with
                // one excluded date gives four events.
                emitted++;
                ZonedDateTime occurrenceEnd = cursor.plus(span);
                if (!occurrenceEnd.isBefore(viewStart) && !exDates.contains(exKey(cursor, allDay))) {
                    out.add(toEvent(tpl, cursor, occurrenceEnd, allDay));
                }
            }
            cursor = nextCursor(cursor, freq, interval);
            scanned++;
        }

        return out;
    }

    /**
     * Decides whether one cursor date is an occurrence, measuring every distance from DTSTART in
     * local dates. For DAILY with INTERVAL=3 from the 1st, the 4th matches (3 % 3 = 0) and the 5th
     * does not. Any FREQ other than the four handled here, such as HOURLY, matches nothing, so no
     * events are emitted for it.
     */
    private static boolean occursByRule(ZonedDateTime start,
                                        ZonedDateTime candidate,
                                        String freq,
                                        int interval,
                                        Set<DayRule> byDayRules) {
        switch (freq) {
            case "DAILY":
                return ChronoUnit.DAYS.between(start.toLocalDate(), candidate.toLocalDate()) % interval == 0;
            case "WEEKLY":
                // BYDAY narrows WEEKLY by weekday only; ordinals such as the 2 in 2MO are ignored
                // here.
                if (!byDayRules.isEmpty() && byDayRules.stream().noneMatch(day -> day.day == candidate.getDayOfWeek())) {
                    return false;
                }
                // Weeks are counted between the Monday-based calendar weeks of DTSTART and the
                // candidate, so INTERVAL applies to whole calendar weeks.
                long weeks = ChronoUnit.WEEKS.between(
                        start.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
                        candidate.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
                if (weeks % interval != 0) {
                    return false;
                }
                // Without BYDAY, only DTSTART's weekday matches. With BYDAY, every listed weekday
                // in an accepted week matches. For example, DTSTART on a Wednesday with INTERVAL=2
                // and BYDAY=MO,WE matches the Monday two calendar weeks later, but not next week's
                // Monday.
                return byDayRules.isEmpty() ? candidate.getDayOfWeek() == start.getDayOfWeek() : true;
            case "MONTHLY":
                // Months are counted between year-months, ignoring the day, so the 31st to the 1st
                // of the next month is one month.
                long months = ChronoUnit.MONTHS.between(YearMonth.from(start), YearMonth.from(candidate));
                if (months % interval != 0) {
                    return false;
                }
                if (byDayRules.isEmpty()) {
                    // Without BYDAY, the day of month must equal DTSTART's, so a series that
                    // starts on the 31st skips every shorter month.
                    return candidate.getDayOfMonth() == start.getDayOfMonth();
                }
                return byDayRules.stream().anyMatch(rule -> monthlyDayMatches(candidate, rule));
            case "YEARLY":
                long years = ChronoUnit.YEARS.between(start.toLocalDate(), candidate.toLocalDate());
                if (years % interval != 0) {
                    return false;
                }
                // The cursor for YEARLY already jumps whole intervals of years. A series starting
                // on 29 February moves to 28 February in the next year, fails this day check, and
                // stays on the 28th after that, so no later year matches.
                return candidate.getMonth() == start.getMonth() && candidate.getDayOfMonth() == start.getDayOfMonth();
            default:
                return false;
        }
    }

    /**
     * An ordinal of 0 matches every such weekday in the month. A positive ordinal counts from the
     * month's start, so 2TU is the second Tuesday, and a negative one counts from its end, so -1FR
     * is the last Friday.
     */
    private static boolean monthlyDayMatches(ZonedDateTime candidate, DayRule rule) {
        if (candidate.getDayOfWeek() != rule.day) {
            return false;
        }
        if (rule.ordinal == 0) {
            return true;
        }
        int ordinal = ordinalWeekdayInMonth(candidate);
        if (rule.ordinal > 0) {
            return ordinal == rule.ordinal;
        }
        int reverse = reverseOrdinalWeekdayInMonth(candidate);
        return reverse == Math.abs(rule.ordinal);
    }

    /**
     * Counts this weekday from day 1 up to the candidate's day. For example, Tuesday the 14th in a
     * month whose first Tuesday is the 7th gives 2.
     */
    private static int ordinalWeekdayInMonth(ZonedDateTime candidate) {
        int count = 0;
        YearMonth ym = YearMonth.from(candidate);
        for (int day = 1; day <= ym.lengthOfMonth(); day++) {
            ZonedDateTime cursor = candidate.withDayOfMonth(day);
            if (cursor.getDayOfWeek() == candidate.getDayOfWeek()) {
                count++;
            }
            if (day == candidate.getDayOfMonth()) {
                return count;
            }
        }
        return count;
    }

    /**
     * Counts this weekday from the last day of the month down to the candidate's day. For example,
     * Friday the 26th in a 30-day month gives 1, because no later Friday exists.
     */
    private static int reverseOrdinalWeekdayInMonth(ZonedDateTime candidate) {
        int count = 0;
        YearMonth ym = YearMonth.from(candidate);
        for (int day = ym.lengthOfMonth(); day >= 1; day--) {
            ZonedDateTime cursor = candidate.withDayOfMonth(day);
            if (cursor.getDayOfWeek() == candidate.getDayOfWeek()) {
                count++;
            }
            if (day == candidate.getDayOfMonth()) {
                return count;
            }
        }
        return count;
    }

    /**
     * Builds one event from the shared template and one occurrence's bounds. The id comes from the
     * source key, UID and start millis, so each occurrence of a series gets its own id.
     * Coordinates of exactly 0 become null, the same as when GEO is missing.
     */
    private static CalendarEventInfo toEvent(EventTemplate tpl,
                                             ZonedDateTime start,
                                             ZonedDateTime end,
                                             boolean allDay) {
        CalendarEventInfo event = new CalendarEventInfo();
        event.setSourceKey(tpl.sourceKey);
        event.setCalendarId(tpl.calendarId);
        event.setUserId(tpl.userId);
        event.setUid(tpl.uid);
        event.setTitle(tpl.title);
        event.setDescription(tpl.description);
        event.setLocation(tpl.location);
        event.setUrl(tpl.url);
        event.setStartMillis(start.toInstant().toEpochMilli());
        event.setEndMillis(end.toInstant().toEpochMilli());
        event.setAllDay(allDay);
        event.setAttachments(tpl.attachments);
        event.setGeoLat(tpl.geoLat == 0d ? null : tpl.geoLat);
        event.setGeoLon(tpl.geoLon == 0d ? null : tpl.geoLon);
        event.setTriggerMinutes(tpl.triggerMinutes);
        event.setEtag(tpl.etag);
        event.setRawPropsJson(tpl.rawPropsJson);
        event.setRemote(true);

        // 多色自訂屬性
        event.setStickColor(tpl.stickColor);
        event.setBgColor(tpl.bgColor);
        event.setTextColor(tpl.textColor);
        event.setStickDarkColor(tpl.stickDarkColor);
        event.setBgDarkColor(tpl.bgDarkColor);
        event.setTextDarkColor(tpl.textDarkColor);

        event.setId(CalendarEventInfo.stableId(tpl.sourceKey, tpl.uid, event.getStartMillis()));
        return event;
    }

    /**
     * Converts CRLF and lone CR to LF, then joins folded lines. A line starting with a space or
     * tab is added to the previous line with that one character removed, so "DESCRIPTION:ab"
     * followed by " cd" becomes "DESCRIPTION:abcd". A continuation line with nothing before it is
     * kept as a line of its own.
     */
    private static List<String> unfoldLines(String content) {
        List<String> result = new ArrayList<>();
        String[] split = content.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (String line : split) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && !result.isEmpty()) {
                int last = result.size() - 1;
                result.set(last, result.get(last) + line.substring(1));
            } else {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Lines outside a VEVENT are dropped. A second BEGIN:VEVENT throws away any lines collected so
     * far, and an END:VEVENT with no open block is ignored. A block that is never closed by the
     * end of the input is not returned.
     */
    private static List<List<IcsLine>> eventBlocks(List<String> lines) {
        List<List<IcsLine>> blocks = new ArrayList<>();
        List<IcsLine> current = null;
        for (String rawLine : lines) {
            if ("BEGIN:VEVENT".equalsIgnoreCase(rawLine.trim())) {
                current = new ArrayList<>();
                continue;
            }
            if ("END:VEVENT".equalsIgnoreCase(rawLine.trim())) {
                if (current != null) {
                    blocks.add(current);
                }
                current = null;
                continue;
            }
            if (current != null) {
                IcsLine line = parseLine(rawLine);
                if (line != null) {
                    current.add(line);
                }
            }
        }
        return blocks;
    }

    /**
     * Splits at the first colon, so colons later in the value, as in times or paths, stay in the
     * value. Lines with no colon return null and are dropped. Parameter names are upper-cased and
     * quotes are removed from their values. Parameters with no name or no equals sign are skipped,
     * and a repeated parameter keeps its last value.
     */
    private static IcsLine parseLine(String rawLine) {
        int idx = rawLine.indexOf(':');
        if (idx < 0) {
            return null;
        }
        String keyPart = rawLine.substring(0, idx);
        String value = unescape(rawLine.substring(idx + 1));
        String[] parts = keyPart.split(";");
        String name = parts[0].trim().toUpperCase(Locale.ROOT);
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            int eq = p.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            params.put(p.substring(0, eq).trim().toUpperCase(Locale.ROOT), p.substring(eq + 1).replace("\"", "").trim());
        }
        return new IcsLine(name, value, params);
    }

    /**
     * Keeps lines in document order within each name, which is why first() returns the earliest
     * one.
     */
    private static Map<String, List<IcsLine>> groupByName(List<IcsLine> lines) {
        Map<String, List<IcsLine>> map = new HashMap<>();
        for (IcsLine line : lines) {
            map.computeIfAbsent(line.name, k -> new ArrayList<>()).add(line);
        }
        return map;
    }

    private static IcsLine first(Map<String, List<IcsLine>> props, String key) {
        List<IcsLine> list = props.get(key);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns the default when the property is absent, so blank-but-present values come back as
     * blank rather than the default.
     */
    private static String value(Map<String, List<IcsLine>> props, String key, String def) {
        IcsLine line = first(props, key);
        return line == null || line.value == null ? def : line.value;
    }

    /**
     * Returns null for a blank value or any parse failure, after logging it. A value is date-only
     * when VALUE=DATE is set or when it is exactly eight digits. Such a value becomes midnight in
     * the resolved zone, with hasTime false.
     */
    private static ParsedTime parseTime(IcsLine line, ZoneId fallback) {
        String value = StringUtils.trimToEmpty(line.value);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        boolean allDay = "DATE".equalsIgnoreCase(line.params.get("VALUE")) || value.matches("\\d{8}");
        ZoneId zone = resolveZone(line.params.get("TZID"), fallback);
        try {
            if (allDay) {
                LocalDate date = LocalDate.parse(value.substring(0, 8), DATE_FORMAT);
                return new ParsedTime(date.atStartOfDay(zone), false);
            }
            if (value.endsWith("Z")) {
                String base = value.substring(0, value.length() - 1);
                LocalDateTime dt = parseLocalDateTime(base);
                // A trailing Z is read as UTC, ignoring TZID. Both timed branches keep the event's
                // own zone, so recurrence expansion follows its local days and DST rules.
                return new ParsedTime(dt.atZone(ZoneId.of("UTC")).withZoneSameInstant(zone), true);
            }
            // A time with no trailing Z is read as local time in the TZID zone, or in the fallback
            // zone when there is no usable TZID.
            LocalDateTime dt = parseLocalDateTime(value);
            return new ParsedTime(dt.atZone(zone), true);
        } catch (Exception ex) {
            logger.warn("[Calendar][ICS] parse time failed value={} params={}", line.value, line.params, ex);
            return null;
        }
    }

    /**
     * Accepts 15-character values with seconds or 13-character values without them. A failure of
     * the second format goes up to parseTime's catch.
     */
    private static LocalDateTime parseLocalDateTime(String value) {
        try {
            return LocalDateTime.parse(value, DATE_TIME_FORMAT);
        } catch (DateTimeParseException ignored) {
            return LocalDateTime.parse(value, DATE_TIME_NO_SECONDS_FORMAT);
        }
    }

    /**
     * A blank or unknown TZID falls back silently. Zone names that ZoneId.of does not accept, such
     * as non-IANA names, end up in the fallback zone.
     */
    private static ZoneId resolveZone(String tzId, ZoneId fallback) {
        if (StringUtils.isBlank(tzId)) {
            return fallback;
        }
        try {
            return ZoneId.of(tzId);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean isAllDayLike(ZonedDateTime start, ZonedDateTime end) {
        return start.toLocalTime().equals(LocalTime.MIDNIGHT)
                && end.toLocalTime().equals(LocalTime.MIDNIGHT)
                && Duration.between(start, end).toMillis() % Duration.ofDays(1).toMillis() == 0;
    }

    /**
     * Only duration-form triggers starting with P are read; absolute date-time triggers give null.
     * The sign is taken from a leading minus, so "-PT15M" gives -15. Duration.parse does not
     * accept weeks, so "P1W" goes to the manual fallback and gives 7*24*60 = 10080.
     */
    private static Integer parseTrigger(String raw) {
        if (StringUtils.isBlank(raw)) {
            return null;
        }
        String value = raw.trim().toUpperCase(Locale.ROOT);
        int sign = value.startsWith("-") ? -1 : 1;
        value = value.replace("+", "").replace("-", "");
        if (!value.startsWith("P")) {
            return null;
        }
        try {
            Duration duration = Duration.parse(value);
            return sign * (int) duration.toMinutes();
        } catch (Exception ignored) {
            // The fallback adds weeks, days, hours and minutes, using the first occurrence of each
            // letter. A total of zero gives null instead of 0.
            int minutes = 0;
            minutes += extractNumberBefore(value, "W") * 7 * 24 * 60;
            minutes += extractNumberBefore(value, "D") * 24 * 60;
            minutes += extractNumberBefore(value, "H") * 60;
            minutes += extractNumberBefore(value, "M");
            return minutes == 0 ? null : sign * minutes;
        }
    }

    /**
     * Walks back over the digits just before the marker, so "P2D" with "D" gives 2. A marker at
     * index 0, no digits before it, or a missing marker gives 0.
     */
    private static int extractNumberBefore(String value, String marker) {
        int idx = value.indexOf(marker);
        if (idx <= 0) {
            return 0;
        }
        int start = idx - 1;
        while (start >= 0 && Character.isDigit(value.charAt(start))) {
            start--;
        }
        try {
            return Integer.parseInt(value.substring(start + 1, idx));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * The file name comes from X-FILENAME, then from FILENAME, then from the text after the last
     * slash or backslash of the value. For example, "files/report.pdf" gives "report.pdf". A value
     * ending in a separator leaves the name blank or null. FMTTYPE is null when that parameter is
     * absent.
     */
    private static List<CalendarAttachmentInfo> parseAttachments(List<IcsLine> lines) {
        List<CalendarAttachmentInfo> out = new ArrayList<>();
        if (lines == null) {
            return out;
        }
        for (IcsLine line : lines) {
            String fileName = StringUtils.defaultIfBlank(line.params.get("X-FILENAME"), line.params.get("FILENAME"));
            if (StringUtils.isBlank(fileName) && StringUtils.isNotBlank(line.value)) {
                int slash = Math.max(line.value.lastIndexOf('/'), line.value.lastIndexOf('\\'));
                if (slash >= 0 && slash + 1 < line.value.length()) {
                    fileName = line.value.substring(slash + 1);
                }
            }
            out.add(new CalendarAttachmentInfo(line.params.get("FMTTYPE"), line.value, fileName));
        }
        return out;
    }

    /**
     * Accepts either a semicolon or a comma between latitude and longitude, so "1.5;2.5" gives
     * {1.5, 2.5}. Blank, short or non-numeric input gives {0, 0}, which toEvent treats as no
     * location.
     */
    private static double[] parseGeo(String raw) {
        if (StringUtils.isBlank(raw)) {
            return new double[]{0d, 0d};
        }
        String[] parts = raw.split("[;,]");
        if (parts.length < 2) {
            return new double[]{0d, 0d};
        }
        try {
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (Exception ignored) {
            return new double[]{0d, 0d};
        }
    }

    /**
     * Keys are trimmed and upper-cased, but values are only trimmed; FREQ and BYDAY are
     * upper-cased where they are used. Parts without a key before an equals sign are ignored.
     */
    private static Map<String, String> parseRule(String raw) {
        Map<String, String> out = new HashMap<>();
        Arrays.stream(StringUtils.defaultString(raw).split(";"))
                .forEach(part -> {
                    int idx = part.indexOf('=');
                    if (idx > 0) {
                        out.put(part.substring(0, idx).trim().toUpperCase(Locale.ROOT), part.substring(idx + 1).trim());
                    }
                });
        return out;
    }

    /**
     * Null or non-numeric input gives the fallback, while zero or negative numbers are raised to
     * 1, so COUNT=0 still allows one occurrence.
     */
    private static int parsePositiveInt(String raw, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(raw));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Reuses parseTime with no parameters, so a value without Z is read in the event's zone. A
     * date-only UNTIL such as 20240510 becomes midnight that day, so a 09:00 occurrence on the
     * 10th falls after the limit, while an all-day one at midnight is still included.
     */
    private static ZonedDateTime parseUntil(String raw, ZoneId zone, ZonedDateTime fallback) {
        if (StringUtils.isBlank(raw)) {
            return fallback;
        }
        try {
            IcsLine line = new IcsLine("UNTIL", raw, Map.of());
            ParsedTime parsed = parseTime(line, zone);
            return parsed == null ? fallback : parsed.dateTime;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The last two characters name the weekday and anything before them is the ordinal. "-1FR"
     * gives Friday -1 and "+2TU" gives Tuesday 2. An unreadable prefix becomes 0, meaning every
     * such weekday. Unknown weekday codes are skipped, and duplicates collapse because DayRule is
     * a record.
     */
    private static Set<DayRule> parseByDay(String raw) {
        Set<DayRule> out = new HashSet<>();
        if (StringUtils.isBlank(raw)) {
            return out;
        }
        for (String part : raw.split(",")) {
            String value = part.trim().toUpperCase(Locale.ROOT);
            if (value.length() < 2) {
                continue;
            }
            String dayPart = value.substring(value.length() - 2);
            DayOfWeek day = switch (dayPart) {
                case "MO" -> DayOfWeek.MONDAY;
                case "TU" -> DayOfWeek.TUESDAY;
                case "WE" -> DayOfWeek.WEDNESDAY;
                case "TH" -> DayOfWeek.THURSDAY;
                case "FR" -> DayOfWeek.FRIDAY;
                case "SA" -> DayOfWeek.SATURDAY;
                case "SU" -> DayOfWeek.SUNDAY;
                default -> null;
            };
            if (day == null) {
                continue;
            }
            int ordinal = 0;
            String prefix = value.substring(0, value.length() - 2);
            if (StringUtils.isNotBlank(prefix)) {
                try {
                    ordinal = Integer.parseInt(prefix);
                } catch (Exception ignored) {
                    ordinal = 0;
                }
            }
            out.add(new DayRule(day, ordinal));
        }
        return out;
    }

    /**
     * Comma-separated values on one line share that line's TZID and VALUE. Each key takes its form
     * from the EXDATE value itself, a date string for date-only values and epoch millis otherwise.
     * So it only excludes an occurrence whose key has the same form.
     */
    private static Set<String> parseExDates(List<IcsLine> lines, ZoneId fallback) {
        Set<String> out = new HashSet<>();
        if (lines == null) {
            return out;
        }
        for (IcsLine line : lines) {
            for (String part : line.value.split(",")) {
                ParsedTime parsed = parseTime(new IcsLine("EXDATE", part, line.params), fallback);
                if (parsed != null) {
                    out.add(exKey(parsed.dateTime, !parsed.hasTime));
                }
            }
        }
        return out;
    }

    /**
     * All-day occurrences are matched by local date, and timed ones by exact instant.
     */
    private static String exKey(ZonedDateTime dateTime, boolean allDay) {
        if (allDay) {
            return dateTime.toLocalDate().toString();
        }
        return String.valueOf(dateTime.toInstant().toEpochMilli());
    }

    /**
     * Every FREQ except YEARLY steps one day at a time so that BYDAY and day-of-month checks see
     * each date. plusDays keeps the local time of day across DST changes.
     */
    private static ZonedDateTime nextCursor(ZonedDateTime cursor, String freq, int interval) {
        switch (freq) {
            case "YEARLY":
                return cursor.plusYears(interval);
            default:
                return cursor.plusDays(1);
        }
    }

    private static ZonedDateTime min(ZonedDateTime left, ZonedDateTime right) {
        return left.isBefore(right) ? left : right;
    }

    private static String unescape(String raw) {
        return raw.replace("\\n", "\n")
                .replace("\\N", "\n")
                .replace("\\,", ",")
                .replace("\\;", ";")
                .replace("\\\\", "\\");
    }

    /**
     * name is upper-cased, value is unescaped, and param keys are upper-cased and their values
     * unquoted, as produced by parseLine.
     */
    private record IcsLine(String name, String value, Map<String, String> params) {
    }

    /**
     * hasTime is false for date-only values, whose dateTime is midnight in the resolved zone.
     */
    private record ParsedTime(ZonedDateTime dateTime, boolean hasTime) {
    }

    /**
     * ordinal 0 means every such weekday; positive counts from the month's start and negative from
     * its end.
     */
    private record DayRule(DayOfWeek day, int ordinal) {
    }

    /**
     * Holds the fields that every occurrence of one VEVENT shares; toEvent adds only the start,
     * end, all-day flag and id.
     */
    private static final class EventTemplate {
        private String sourceKey;
        private String calendarId;
        private String userId;
        private String uid;
        private String title;
        private String description;
        private String location;
        private String url;
        private List<CalendarAttachmentInfo> attachments = List.of();
        private double geoLat;
        private double geoLon;
        private Integer triggerMinutes;
        private String etag;
        /**
         * Starts as the JSON text of an empty object; parseBlock replaces it with the block's
         * first-value property map.
         */
        private String rawPropsJson = JSON.toJSONString(new JSONObject());
        private String stickColor;
        private String bgColor;
        private String textColor;
        private String stickDarkColor;
        private String bgDarkColor;
        private String textDarkColor;
    }
}
