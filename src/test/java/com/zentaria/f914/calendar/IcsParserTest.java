package com.zentaria.f914.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import com.zentaria.f914.models.CalendarAttachmentInfo;
import com.zentaria.f914.models.CalendarEventInfo;
import org.junit.jupiter.api.Test;

class IcsParserTest {

    /**
     * These stamps have no zone suffix, so they are read as floating times in the JVM default
     * zone.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Lines go inside one VEVENT block; passing END:VEVENT and BEGIN:VEVENT lines yields several
     * events.
     */
    private static List<CalendarEventInfo> parse(String... eventLines) {
        return IcsParser.parse("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\n" + String.join("\r\n", eventLines)
                + "\r\nEND:VEVENT\r\nEND:VCALENDAR", "src", "cal", "user", false);
    }

    /**
     * Floating times resolve in the system default zone, so the expected values must resolve there
     * too.
     */
    private static long localMillis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void singleEventsReadFoldedEscapedZonedValuesAndDefaultMissingParts() {
        // " ued" is a folded continuation: its leading space is dropped and it joins to give
        // "continued". The DTEND value lacks seconds.
        List<CalendarEventInfo> events = parse(
                "UID:u1", "SUMMARY:Team\\, sync", "DESCRIPTION:line1\\nline2 contin", " ued",
                "DTSTART;TZID=Asia/Taipei:20240102T093000", "DTEND;TZID=Asia/Taipei:20240102T1030",
                "GEO:25.03;121.56", "TRIGGER:-PT15M",
                "ATTACH;FMTTYPE=application/pdf:https://f.example/docs/plan.pdf");
        assertEquals(1, events.size());
        CalendarEventInfo event = events.get(0);
        assertEquals("Team, sync", event.getTitle());
        assertEquals("line1\nline2 continued", event.getDescription());
        // Taipei is UTC+8, so 09:30 local is 01:30Z and 10:30 local is 02:30Z.
        assertEquals(Instant.parse("2024-01-02T01:30:00Z").toEpochMilli(), event.getStartMillis());
        assertEquals(Instant.parse("2024-01-02T02:30:00Z").toEpochMilli(), event.getEndMillis());
        assertFalse(event.isAllDay());
        assertEquals(Double.valueOf(25.03), event.getGeoLat());
        assertEquals(Integer.valueOf(-15), event.getTriggerMinutes());
        assertEquals(List.of(new CalendarAttachmentInfo("application/pdf", "https://f.example/docs/plan.pdf", "plan.pdf")),
                event.getAttachments());
        assertEquals(CalendarEventInfo.stableId("src", "u1", event.getStartMillis()), event.getId());
        assertTrue(event.isRemote());

        // Missing or backwards ends get defaults; week triggers use the fallback.
        CalendarEventInfo timed = parse("UID:t", "DTSTART:20240102T090000Z", "DTEND:20240102T080000Z", "TRIGGER:-P1W").get(0);
        assertEquals(Instant.parse("2024-01-02T10:00:00Z").toEpochMilli(), timed.getEndMillis());
        assertEquals(Integer.valueOf(-10080), timed.getTriggerMinutes());
        assertNull(timed.getGeoLat());

        CalendarEventInfo allDay = parse("UID:d", "SUMMARY:x", "DTSTART;VALUE=DATE:20240105").get(0);
        assertTrue(allDay.isAllDay());
        // Without DTEND, an all-day event spans one local day, from 5 to 6 January.
        assertEquals(localMillis(LocalDate.of(2024, 1, 5).atStartOfDay()), allDay.getStartMillis());
        assertEquals(localMillis(LocalDate.of(2024, 1, 6).atStartOfDay()), allDay.getEndMillis());

        // Timed midnight-to-midnight events count as all-day.
        assertTrue(parse("UID:m", "DTSTART:20240105T000000", "DTEND:20240107T000000").get(0).isAllDay());
    }

    @Test
    void zeroLengthAllDayEventsAndEventsWithoutStartAreDroppedButOtherBlocksSurvive() {
        // An end date equal to the start date leaves no duration, so the event is dropped.
        assertEquals(List.of(), parse("UID:z", "DTSTART;VALUE=DATE:20240105", "DTEND;VALUE=DATE:20240105"));
        // Block a has no start and block b has a malformed one; both are dropped without losing
        // block c.
        List<CalendarEventInfo> events = parse("UID:a", "SUMMARY:no start", "END:VEVENT",
                "BEGIN:VEVENT", "UID:b", "DTSTART:2024-bad", "END:VEVENT",
                "BEGIN:VEVENT", "UID:c", "DTSTART:20240105T100000");
        assertEquals(1, events.size());
        assertEquals("c", events.get(0).getUid());
        // This is the default title when SUMMARY is missing.
        assertEquals("無標題", events.get(0).getTitle());
    }

    @Test
    void recurrenceExpandsByRuleCountingExcludedDatesTowardCount() {
        // Built from today, so the expected instances move with the date the test runs.
        LocalDateTime start = LocalDate.now().minusDays(2).atTime(9, 0);
        List<CalendarEventInfo> counted = parse("UID:r", "DTSTART:" + STAMP.format(start),
                "RRULE:FREQ=DAILY;COUNT=5", "EXDATE:" + STAMP.format(start.plusDays(2)));
        assertEquals(List.of(localMillis(start), localMillis(start.plusDays(1)), localMillis(start.plusDays(3)),
                localMillis(start.plusDays(4))), counted.stream().map(CalendarEventInfo::getStartMillis).toList());
        // Each instance has its own start, so each gets its own id.
        assertEquals(4, counted.stream().map(CalendarEventInfo::getId).distinct().count());

        // A date-only UNTIL ends at that day's midnight.
        List<CalendarEventInfo> until = parse("UID:u", "DTSTART:" + STAMP.format(start),
                "RRULE:FREQ=DAILY;INTERVAL=1;UNTIL=" + DAY.format(start.plusDays(2)));
        assertEquals(2, until.size());

        // Weekly and monthly BYDAY rules pick the listed weekdays.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        List<CalendarEventInfo> weekly = parse("UID:w", "DTSTART:" + STAMP.format(monday.atTime(10, 0)),
                "RRULE:FREQ=WEEKLY;BYDAY=MO,WE;COUNT=4");
        assertEquals(List.of(monday, monday.plusDays(2), monday.plusDays(7), monday.plusDays(9)), weekly.stream()
                .map(e -> Instant.ofEpochMilli(e.getStartMillis()).atZone(ZoneId.systemDefault()).toLocalDate()).toList());

        LocalDate first = LocalDate.now().withDayOfMonth(1);
        List<CalendarEventInfo> monthly = parse("UID:l", "DTSTART:" + STAMP.format(first.atTime(10, 0)),
                "RRULE:FREQ=MONTHLY;BYDAY=-1FR;COUNT=3");
        assertEquals(List.of(0, 1, 2).stream().map(i -> first.plusMonths(i).with(TemporalAdjusters.lastInMonth(DayOfWeek.FRIDAY)))
                .toList(), monthly.stream()
                .map(e -> Instant.ofEpochMilli(e.getStartMillis()).atZone(ZoneId.systemDefault()).toLocalDate()).toList());
    }

    @Test
    void openEndedSeriesStartedYearsAgoStillShowsToday() {
        LocalDateTime start = LocalDate.now().minusYears(3).atTime(9, 0);
        // This series has no COUNT or UNTIL and began three years back, yet today's 09:00 instance
        // must still appear.
        List<CalendarEventInfo> daily = parse("UID:o", "DTSTART:" + STAMP.format(start), "RRULE:FREQ=DAILY");
        long today = localMillis(LocalDate.now().atTime(9, 0));
        assertTrue(daily.stream().anyMatch(e -> e.getStartMillis() == today), "today's instance");
    }

    @Test
    void biweeklyRuleKeepsToTheCalendarWeeksOfItsStart() {
        LocalDate wednesday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.WEDNESDAY));
        // From a Wednesday, weeks alternate and that week's Monday falls before the start, giving
        // Wed, Mon +12, Wed +14 and Mon +26.
        List<CalendarEventInfo> biweekly = parse("UID:b", "DTSTART:" + STAMP.format(wednesday.atTime(10, 0)),
                "RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=4");
        assertEquals(List.of(wednesday, wednesday.plusDays(12), wednesday.plusDays(14), wednesday.plusDays(26)),
                biweekly.stream().map(e -> Instant.ofEpochMilli(e.getStartMillis()).atZone(ZoneId.systemDefault())
                        .toLocalDate()).toList());
    }
}
