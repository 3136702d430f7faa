package com.zentaria.f914.util;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Conversions between message stamps, local "yyyy-MM-dd HH:mm:ss" text and SQL timestamps. */
public final class TimestampConverter {
    private static final Logger logger = LoggerFactory.getLogger(TimestampConverter.class);

    private static final DateTimeFormatter LOCAL_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    // Server dates such as "2024-05-01T10:20:30", "2024-05-01T10:20:30.123+08:00" or "...Z".
    private static final DateTimeFormatter ISO_T_FORMAT = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .toFormatter();

    private TimestampConverter() {
    }

    /** Formats a Date (e.g. an XMPP delay stamp) as local "yyyy-MM-dd HH:mm:ss". */
    public static String convertToLocalDateTime(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the machine's zone, so the same Date formats differently on machines in other
        // zones.
        return LOCAL_FORMAT.format(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
    }

    /** Parses local "yyyy-MM-dd HH:mm:ss" text; null when blank or unparsable. */
    public static Timestamp convertToTimestamp(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // The fallback Timestamp.valueOf also takes single-digit month or day and up to nine
            // fraction digits.
            return Timestamp.valueOf(LocalDateTime.parse(text.trim(), LOCAL_FORMAT));
        } catch (DateTimeParseException e) {
            try {
                // Also accepts fractional seconds ("yyyy-MM-dd HH:mm:ss.SSS").
                return Timestamp.valueOf(text.trim());
            } catch (IllegalArgumentException ex) {
                logger.debug("[TimestampConverter] unparsable stamp={}", text);
                return null;
            }
        }
    }

    /** Parses an ISO date with a 'T' separator; an offset is converted to local time. */
    public static Timestamp convertTToTimestamp(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            var parsed = ISO_T_FORMAT.parse(text.trim());
            LocalDateTime local = LocalDateTime.from(parsed);
            // With an offset the instant is shifted into the machine zone:
            // "2024-05-01T10:20:30+08:00" on a UTC machine gives 02:20:30.
            if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
                local = OffsetDateTime.from(parsed).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            }
            return Timestamp.valueOf(local);
        } catch (DateTimeParseException e) {
            logger.debug("[TimestampConverter] unparsable ISO date={}", text);
            // Falls back to the space-separated form, so either shape is accepted; null when
            // neither parses.
            return convertToTimestamp(text);
        }
    }

    /** Formats a timestamp as local "yyyy-MM-dd HH:mm:ss"; "" for null. */
    public static String convert(Timestamp timestamp) {
        return timestamp == null ? "" : LOCAL_FORMAT.format(timestamp.toLocalDateTime());
    }

    /**
     * Unlike convertToLocalDateTime, a null date gives "" rather than null.
     */
    public static String formatToLocal(Date date) {
        return date == null ? "" : convertToLocalDateTime(date);
    }

    /** Today and the n-1 days before it as "yyyy-MM-dd", oldest first. */
    public static List<String> getLastNDays(int n) {
        List<String> days = new ArrayList<>();
        LocalDate today = LocalDate.now();
        // n = 3 gives two days ago, yesterday, today in that order; n <= 0 gives an empty list.
        // "Today" follows the machine zone.
        for (int i = n - 1; i >= 0; i--) {
            days.add(DAY_FORMAT.format(today.minusDays(i)));
        }
        return days;
    }
}
