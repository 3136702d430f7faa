/*
 * Serves calendar requests from web pages: a modal date picker, and adding or deleting local
 * calendar events. showCalendar moves the dialog onto the JavaFX application thread and hands the
 * result back through a latch and an atomic reference. addCalendarEvent reads a loosely keyed JSON
 * payload through getString, which accepts several alias keys per field. It then fills defaults
 * for missing or inconsistent times before saving through CalendarService. Both event methods set
 * ok, success and result together and turn any exception into a failure map instead of throwing.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.calendar.CalendarService;
import com.zentaria.f914.dao.CalendarEventDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.CalendarEventInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;

public class CalendarNativeService {
  private static final DateTimeFormatter OUTPUT_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE;

  /**
   * Shows a date picker on the JavaFX thread and blocks the caller until it closes. A blank or
   * unparsable date starts at today.
   */
  public Map<String, Object> showCalendar(String rawDate) {
    LocalDate initialDate = parseDate(rawDate);
    if (initialDate == null) {
      initialDate = LocalDate.now();
    }
    final LocalDate finalInitialDate = initialDate;
    // Preset to a canceled result, so an interrupt returns the initial date as canceled.
    AtomicReference<Map<String, Object>> resultRef = new AtomicReference<>(buildResult(finalInitialDate, false, true));
    CountDownLatch latch = new CountDownLatch(1);
    // The finally block releases the latch even if building or showing the dialog throws, so the
    // waiting caller is not left blocked; the preset canceled result is then returned.
    Runnable dialogTask = () -> {
      try {
        DatePicker datePicker = new DatePicker(finalInitialDate);
        Dialog<ButtonType> dialog = new Dialog<>();
        Window owner = BelieveManager.getSessionManager().getStageGlobal();
        if (owner != null) {
          dialog.initOwner(owner);
        }
        dialog.setTitle(BelieveManager.getI18nUtil().get("ui.date.select"));
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(datePicker);
        Optional<ButtonType> selected = dialog.showAndWait();
        boolean confirmed = selected.isPresent() && selected.get() == ButtonType.OK;
        if (confirmed) {
          // A confirmed dialog whose picker was cleared still reports the initial date.
          LocalDate picked = datePicker.getValue() == null ? finalInitialDate : datePicker.getValue();
          resultRef.set(buildResult(picked, true, false));
        } else {
          resultRef.set(buildResult(finalInitialDate, false, true));
        }
      } finally {
        latch.countDown();
      }
    };
    // On the FX thread the task runs inline, because awaiting the latch there would block the
    // thread that has to show the dialog.
    if (Platform.isFxApplicationThread()) {
      dialogTask.run();
    } else {
      Platform.runLater(dialogTask);
      try {
        // Waits until the dialog has closed, however long it stays open, so the choice is kept.
        latch.await();
      } catch (InterruptedException ex) {
        // Restores the interrupt flag so code further up can still see it.
        Thread.currentThread().interrupt();
      }
    }
    return resultRef.get();
  }

  public Map<String, Object> addCalendarEvent(JsonObject payload) {
    Map<String, Object> out = new LinkedHashMap<>();
    try {
      JsonObject obj = payload == null ? new JsonObject() : payload;
      CalendarEventInfo event = new CalendarEventInfo();
      // The title falls back to a fixed text when every title alias is blank. Description,
      // location and url become empty strings when absent.
      event.setTitle(StringUtils.defaultIfBlank(getString(obj, "title", "summary", "name"), "無標題"));
      event.setDescription(getString(obj, "description", "content", "memo"));
      event.setLocation(getString(obj, "location", "place"));
      event.setUrl(getString(obj, "url", "link"));

      LocalDateTime start = parseDateTime(getString(obj, "start", "startTime", "startDate"));
      if (start == null) {
        // A missing or unparsable start becomes the next whole hour: a call at 14:37 gives 15:00
        // on the same day.
        start = LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0);
      }
      LocalDateTime end = parseDateTime(getString(obj, "end", "endTime", "endDate"));
      // Only the text true, in any case, marks all day. A JSON boolean true arrives as that text
      // through getString, but 1 or yes do not count.
      boolean allDay = "true".equalsIgnoreCase(getString(obj, "allDay", "isAllDay"));
      // An end that is missing, equal to start or before it is replaced. All-day events then end
      // at the next midnight; others end one hour after start, so a 09:30 start gives 10:30.
      if (end == null || !end.isAfter(start)) {
        end = allDay ? start.toLocalDate().plusDays(1).atStartOfDay() : start.plusHours(1);
      }

      event.setAllDay(allDay);
      // Local times become epoch milliseconds in the system default zone, the same zone
      // parseDateTime converts offsets into.
      event.setStartMillis(start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
      event.setEndMillis(end.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
      event.setTriggerMinutes(resolveTriggerMinutes(obj));
      CalendarService.saveLocalEvent(event);

      out.put("ok", true);
      out.put("success", true);
      out.put("result", true);
      out.put("id", event.getId());
      out.put("identifier", event.getId());
      out.put("message", "成功添加到系統日曆");
      return out;
    } catch (Exception ex) {
      out.put("ok", false);
      out.put("success", false);
      out.put("result", false);
      // On failure both id keys hold -1, and the message is the exception's own text, or a fixed
      // text when that is blank.
      out.put("id", -1);
      out.put("identifier", -1);
      out.put("message", StringUtils.defaultIfBlank(ex.getMessage(), "添加到系統日曆失敗"));
      return out;
    }
  }

  /**
   * When findById returns null nothing is deleted and the result still reports ok. A null payload
   * gives an empty id.
   */
  public Map<String, Object> deleteCalendarEvent(JsonObject payload) {
    Map<String, Object> out = new LinkedHashMap<>();
    try {
      String eventId = getString(payload, "identifier", "id", "eventId", "value");
      CalendarEventInfo event = CalendarEventDAO.findById(eventId);
      if (event != null) {
        CalendarService.deleteEvent(event);
      }
      out.put("ok", true);
      out.put("success", true);
      out.put("result", true);
      out.put("id", eventId);
      out.put("identifier", eventId);
      return out;
    } catch (Exception ex) {
      out.put("ok", false);
      out.put("success", false);
      out.put("result", false);
      out.put("message", StringUtils.defaultIfBlank(ex.getMessage(), "刪除系統日曆失敗"));
      return out;
    }
  }

  /**
   * Every caller passes confirmed and canceled as opposites. success is true even for a canceled
   * pick. date, value and result carry the same ISO text.
   */
  private Map<String, Object> buildResult(LocalDate date, boolean confirmed, boolean canceled) {
    String dateText = (date == null ? LocalDate.now() : date).format(OUTPUT_FORMAT);
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("success", true);
    out.put("confirmed", confirmed);
    out.put("canceled", canceled);
    out.put("date", dateText);
    out.put("value", dateText);
    out.put("result", dateText);
    return out;
  }

  /**
   * Each pattern is tried in order and the first that parses wins. The dash forms take a
   * four-digit year first, with single-digit month and day allowed. The slash forms with the year
   * last read the first number as the month.
   */
  private LocalDate parseDate(String rawDate) {
    String text = StringUtils.trimToEmpty(rawDate);
    if (StringUtils.isBlank(text)) {
      return null;
    }
    DateTimeFormatter[] patterns = new DateTimeFormatter[] {
        DateTimeFormatter.ISO_LOCAL_DATE,
        DateTimeFormatter.ofPattern("yyyy-M-d"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd"),
        DateTimeFormatter.ofPattern("yyyy/M/d"),
        DateTimeFormatter.ofPattern("MM/dd/yyyy"),
        DateTimeFormatter.ofPattern("M/d/yyyy")
    };
    for (DateTimeFormatter formatter : patterns) {
      try {
        return LocalDate.parse(text, formatter);
      } catch (DateTimeParseException ignored) {
      }
    }
    return null;
  }

  /**
   * Tries an ISO local date-time first, then ISO offset or zoned forms, then a space in place of
   * T, and finally a date alone at midnight. Returns null when nothing fits.
   */
  private LocalDateTime parseDateTime(String rawDateTime) {
    String text = StringUtils.trimToEmpty(rawDateTime);
    if (StringUtils.isBlank(text)) {
      return null;
    }
    try {
      return LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    } catch (DateTimeParseException ignored) {
    }
    try {
      // A timestamp with an offset or zone is converted to the system default zone.
      return ZonedDateTime.parse(text, DateTimeFormatter.ISO_ZONED_DATE_TIME)
          .withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    } catch (DateTimeParseException ignored) {
    }
    try {
      // Every space is swapped for T, so a date, one space and a time parses like the ISO form.
      return LocalDateTime.parse(text.replace(" ", "T"), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    } catch (DateTimeParseException ignored) {
    }
    LocalDate date = parseDate(text);
    return date == null ? null : date.atStartOfDay();
  }

  /**
   * Returns the trimmed value of the first key that is present and not JSON null. A primitive
   * gives its string form, so numbers and booleans become text, while an object or array gives its
   * JSON text. An empty string found first still wins over later aliases.
   */
  private String getString(JsonObject obj, String... keys) {
    if (obj == null || keys == null) {
      return "";
    }
    for (String key : keys) {
      JsonElement element = obj.get(key);
      if (element == null || element.isJsonNull()) {
        continue;
      }
      if (element.isJsonPrimitive()) {
        return StringUtils.trimToEmpty(element.getAsString());
      }
      return StringUtils.trimToEmpty(element.toString());
    }
    return "";
  }

  /**
   * Returns null for blank or non-integer text such as 15.5 or 15m.
   */
  private Integer parseInteger(String value) {
    String text = StringUtils.trimToEmpty(value);
    if (StringUtils.isBlank(text)) {
      return null;
    }
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * notifyType takes precedence. Codes 1 to 6 become 0, -15, -30, -60, -1440 and -10080 minutes.
   * Any other code returns null straight away, without looking at the minute aliases.
   */
  private Integer resolveTriggerMinutes(JsonObject obj) {
    Integer notifyType = parseInteger(getString(obj, "notifyType", "notify_type", "remindType", "reminderType"));
    if (notifyType != null) {
      return switch (notifyType) {
        case 1 -> 0;
        case 2 -> -15;
        case 3 -> -30;
        case 4 -> -60;
        case 5 -> -1440;
        case 6 -> -10080;
        default -> null;
      };
    }
    Integer reminderMinutes = parseInteger(getString(obj, "triggerMinutes", "trigger_minutes", "reminderMinutes", "reminder", "minutes"));
    if (reminderMinutes == null) {
      return null;
    }
    // Minute values are made negative, so both 30 and -30 give -30, and 0 stays 0.
    return reminderMinutes <= 0 ? reminderMinutes : -reminderMinutes;
  }
}
