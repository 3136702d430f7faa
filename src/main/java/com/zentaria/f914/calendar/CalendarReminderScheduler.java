package com.zentaria.f914.calendar;

import com.zentaria.f914.dao.CalendarEventDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.CalendarEventInfo;
import com.zentaria.f914.util.PromptBox;

import java.time.ZoneId;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a notification at each event's reminder time (start + triggerMinutes). Only reminders
 * due within SCAN_WINDOW_MS are held as timers; a periodic rebuild picks up later ones.
 */
final class CalendarReminderScheduler {
    private static final Logger logger = LoggerFactory.getLogger(CalendarReminderScheduler.class);
    private static final long SCAN_WINDOW_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * A single thread runs all reminder timers and the periodic rebuild one after another. It is a
     * daemon thread, so it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "calendar-reminder");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by event id, so each event has at most one pending timer.
     */
    private static final Map<String, ScheduledFuture<?>> PENDING = new ConcurrentHashMap<>();
    // "eventId@fireAt" of reminders already shown, so a rebuild never shows one twice.
    private static final Set<String> FIRED = ConcurrentHashMap.newKeySet();
    /**
     * Read and written only under the class lock, because rebuild is static synchronized.
     */
    private static ScheduledFuture<?> periodicRebuild;

    private CalendarReminderScheduler() {
    }

    /** Drops all timers and schedules every reminder of a selected source due within the window. */
    static synchronized void rebuild() {
        // cancel(false) does not interrupt a reminder that is already running. FIRED still keeps
        // that reminder from being shown twice.
        PENDING.values().forEach(future -> future.cancel(false));
        PENDING.clear();
        long now = System.currentTimeMillis();
        for (CalendarEventInfo event : CalendarEventDAO.findUpcomingReminders(now, now + SCAN_WINDOW_MS)) {
            schedule(event);
        }
        if (periodicRebuild == null) {
            // A throwing run would end the fixed-delay series, so failures are only logged.
            periodicRebuild = EXECUTOR.scheduleWithFixedDelay(() -> {
                try {
                    rebuild();
                } catch (RuntimeException ex) {
                    logger.warn("[Calendar][Reminder] periodic rebuild failed", ex);
                }
            }, SCAN_WINDOW_MS / 2, SCAN_WINDOW_MS / 2, TimeUnit.MILLISECONDS);
        }
        logger.info("[Calendar][Reminder] rebuilt pending={}", PENDING.size());
    }

    /**
     * Replaces the event's timer. A reminder time already passed still fires at once while the
     * event has not started.
     */
    static synchronized void schedule(CalendarEventInfo event) {
        if (event == null || StringUtils.isBlank(event.getId())) {
            return;
        }
        cancel(event.getId());
        if (event.getTriggerMinutes() == null || event.isDeleted()) {
            return;
        }
        long now = System.currentTimeMillis();
        // A negative triggerMinutes puts the reminder before the start. For example, -15 gives
        // start - 900000 ms.
        long fireAt = event.getStartMillis() + event.getTriggerMinutes() * 60_000L;
        String firedKey = event.getId() + "@" + fireAt;
        // Skipped when the reminder time and the start are both past, when it is beyond the window
        // (a later rebuild picks it up), or when it was already shown.
        if ((fireAt < now && event.getStartMillis() <= now) || fireAt > now + SCAN_WINDOW_MS || FIRED.contains(firedKey)) {
            return;
        }
        // A reminder time already passed gives a negative delay, which is clamped to 0 so it fires
        // at once.
        PENDING.put(event.getId(), EXECUTOR.schedule(() -> fire(event, firedKey),
                Math.max(0L, fireAt - now), TimeUnit.MILLISECONDS));
    }

    static synchronized void cancel(String eventId) {
        ScheduledFuture<?> pending = eventId == null ? null : PENDING.remove(eventId);
        if (pending != null) {
            pending.cancel(false);
        }
    }

    private static void fire(CalendarEventInfo event, String firedKey) {
        // Only the bookkeeping is locked. The notification is shown outside the lock, so schedule
        // and cancel are not blocked meanwhile.
        synchronized (CalendarReminderScheduler.class) {
            PENDING.remove(event.getId());
            // add returns false when this eventId@fireAt was already shown, e.g. by an overlapping
            // timer.
            if (!FIRED.add(firedKey)) {
                return;
            }
        }
        String title = StringUtils.defaultIfBlank(event.getSafeTitle(), BelieveManager.getI18nUtil().get("calendar.untitled"));
        logger.info("[Calendar][Reminder] fire eventId={}", event.getId());
        PromptBox.showNotification(BelieveManager.getI18nUtil().get("calendar.reminder"),
                title + "\n" + event.formatTimeRange(ZoneId.systemDefault()), true, 320, 80);
    }
}
