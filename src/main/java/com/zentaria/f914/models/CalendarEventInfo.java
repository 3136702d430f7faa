package com.zentaria.f914.models;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A calendar event (local or from an ICS source). Times are epoch millis; for all-day events
 * endMillis is exclusive (start of the day after the last day). Attachments are kept as JSON.
 */
@Data
public class CalendarEventInfo {
    private static final Logger logger = LoggerFactory.getLogger(CalendarEventInfo.class);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private String id;
    private String sourceKey;
    private String calendarId;
    private String userId;
    private String uid;
    private String title;
    private String description;
    private String location;
    private String url;
    private long startMillis;
    private long endMillis;
    private boolean allDay;
    private String attachmentsJson = "[]";
    private String stickColor;
    private String bgColor;
    private String textColor;
    private String stickDarkColor;
    private String bgDarkColor;
    private String textDarkColor;
    private Double geoLat;
    private Double geoLon;
    /** Reminder offset in minutes (negative = before start); null = no reminder. */
    private Integer triggerMinutes;
    private String etag;
    private String rawPropsJson;
    private boolean remote;
    private boolean deleted;

    /** Same source, UID and start always give the same id, so re-imports update in place. */
    public static String stableId(String sourceKey, String uid, long startMillis) {
        String key = StringUtils.defaultString(sourceKey) + "|" + StringUtils.defaultString(uid) + "|" + startMillis;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public List<CalendarAttachmentInfo> getAttachments() {
        if (StringUtils.isBlank(attachmentsJson)) {
            return new ArrayList<>();
        }
        try {
            List<CalendarAttachmentInfo> list = JSON.parseArray(attachmentsJson, CalendarAttachmentInfo.class);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception ex) {
            logger.warn("[Calendar] bad attachments json eventId={}", id, ex);
            return new ArrayList<>();
        }
    }

    public void setAttachments(List<CalendarAttachmentInfo> attachments) {
        this.attachmentsJson = JSON.toJSONString(attachments == null ? List.of() : attachments);
    }

    /** The source's recording flag, stored by the ICS import in the raw properties. */
    public boolean isEnableRecording() {
        if (StringUtils.isBlank(rawPropsJson)) {
            return false;
        }
        try {
            JSONObject props = JSON.parseObject(rawPropsJson);
            return props != null && props.getBooleanValue("enableRecording");
        } catch (Exception ex) {
            return false;
        }
    }

    public String getSafeTitle() {
        return StringUtils.defaultString(title).trim();
    }

    private LocalDate startDate(ZoneId zone) {
        return Instant.ofEpochMilli(startMillis).atZone(zone).toLocalDate();
    }

    /** Last day the event covers: the exclusive end of an all-day event counts as the day before. */
    public LocalDate getEndDateForDisplay(ZoneId zone) {
        LocalDate start = startDate(zone);
        if (endMillis <= startMillis) {
            return start;
        }
        ZonedDateTime end = Instant.ofEpochMilli(endMillis).atZone(zone);
        LocalDate last = end.toLocalDate();
        if (allDay || end.toLocalTime().equals(LocalTime.MIDNIGHT)) {
            last = last.minusDays(1);
        }
        return last.isBefore(start) ? start : last;
    }

    public boolean occursOn(LocalDate date, ZoneId zone) {
        return date != null && !date.isBefore(startDate(zone)) && !date.isAfter(getEndDateForDisplay(zone));
    }

    public boolean isInvalidZeroLengthAllDayEvent() {
        return allDay && endMillis <= startMillis;
    }

    /** Key to show one copy of the same event instance on a day. */
    public String displayKeyForDate(LocalDate date) {
        return StringUtils.defaultIfBlank(uid, id) + "|" + date + "|" + (allDay ? "allday" : String.valueOf(startMillis));
    }

    public String formatTimeRange(ZoneId zone) {
        LocalDate startDay = startDate(zone);
        if (allDay) {
            LocalDate last = getEndDateForDisplay(zone);
            return last.equals(startDay) ? startDay.format(DATE) : startDay.format(DATE) + " - " + last.format(DATE);
        }
        ZonedDateTime start = Instant.ofEpochMilli(startMillis).atZone(zone);
        ZonedDateTime end = Instant.ofEpochMilli(Math.max(endMillis, startMillis)).atZone(zone);
        if (end.toLocalDate().equals(startDay)) {
            return start.format(TIME) + " - " + end.format(TIME);
        }
        return start.format(DATE_TIME) + " - " + end.format(DATE_TIME);
    }
}
