/*
 * Keeps a local database of calendar sources and events in step with a remote calendar service,
 * and tells registered listeners whenever stored data changes. Most public entry points first call
 * initialize, which creates the tables, drops an empty local source and rebuilds reminders.
 * syncO365 fetches the calendar list and maps each item to a source keyed by calendarId and
 * userId. It decides per source whether to download ICS text, parses events only for selected
 * sources whose content changed, and writes everything in one batch through persistSourcePlans. A
 * group of volatile timestamps follows the sign-in page flow: page opened, bridge actions, XMPP
 * refresh triggers and sync ends; the has… and isAwaiting… predicates compare them.
 */
package com.zentaria.f914.calendar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zentaria.f914.api.BusinessApiHttpClient;
import com.zentaria.f914.dao.CalendarEventDAO;
import com.zentaria.f914.dao.CalendarSourceDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.CalendarEventInfo;
import com.zentaria.f914.models.CalendarSourceInfo;
import com.zentaria.f914.network.DynamicPortManager;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.SQLiteHelper;
import com.zentaria.f914.version.BuildVersion;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarService {
    private static final Logger logger = LoggerFactory.getLogger(CalendarService.class);
    /**
     * Key of the one source that holds events created in the app; loadUserVisibleSources hides it,
     * and cleanupEmptyLocalSource deletes its row whenever it has no events.
     */
    public static final String LOCAL_SOURCE_KEY = "local:default";
    public static final String O365_AUTH_URL = "https://calendar-host.example/believeCalendar/ssoEntry";
    private static final String CALENDAR_BASE_URL = "https://calendar-host.example/";
    /**
     * 10 × 60 × 1000 = 600,000 ms; shouldAutoSyncOnOpen treats remote content last synced longer
     * ago than this as stale.
     */
    private static final long AUTO_SYNC_INTERVAL_MS = 10L * 60L * 1000L;
    /**
     * One client shared by every request that readText sends.
     */
    private static final OkHttpClient HTTP = BusinessApiHttpClient.newClient();
    /**
     * Copy-on-write, so notifyRefresh can iterate while listeners add or remove themselves;
     * listeners run on whichever thread calls notifyRefresh, which can be a sync worker thread.
     */
    private static final CopyOnWriteArrayList<Runnable> REFRESH_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Lets only one sync run at a time; a second caller gets a failed SyncResult at once instead
     * of waiting.
     */
    private static final AtomicBoolean SYNC_RUNNING = new AtomicBoolean(false);
    /**
     * Delay before scheduleO365XmppWaitLog checks whether any refresh signal arrived for the
     * current sign-in attempt.
     */
    private static final long O365_XMPP_WAIT_LOG_DELAY_SECONDS = 45L;
    /**
     * 600,000 ms window after the sign-in page opens; bridge actions from non-calendar locations
     * count only inside it, and isAwaitingO365XmppRefresh reports false once it has passed.
     */
    private static final long O365_XMPP_WAIT_WINDOW_MS = 10L * 60L * 1000L;
    /**
     * Epoch-millisecond timestamps where 0 means "never"; volatile because UI, bridge, XMPP and
     * sync threads write and read them without a lock.
     */
    private static volatile long lastO365AuthOpenedAt = 0L;
    private static volatile long lastO365BridgeRefreshCalendarAt = 0L;
    private static volatile long lastO365BridgeClosedAt = 0L;
    private static volatile long lastO365XmppRefreshAt = 0L;
    /**
     * CompletedAt moves only on a successful sync, FinishedAt on every recorded end, success or
     * failure.
     */
    private static volatile long lastO365SyncCompletedAt = 0L;
    private static volatile long lastO365SyncFinishedAt = 0L;
    private static volatile boolean lastO365SyncSucceeded = false;
    private static volatile String lastO365SyncMessage = "";

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private CalendarService() {
    }

    /**
     * Runs at the start of nearly every read and write here, so it must stay idempotent. The class
     * lock stops two threads from creating tables or cleaning up at the same moment. An
     * SQLException is only logged, so callers carry on and their own DAO calls may fail
     * afterwards.
     */
    public static void initialize() {
        try {
            synchronized (CalendarService.class) {
                CalendarSourceDAO.ensureTable();
                CalendarEventDAO.ensureTable();
                // Cleanup comes before the reminder rebuild, so the rebuild sees the final set of
                // sources.
                cleanupEmptyLocalSource();
                CalendarReminderScheduler.rebuild();
            }
        } catch (SQLException ex) {
            logger.warn("[Calendar] initialize failed", ex);
        }
    }

    /**
     * addIfAbsent means registering the same listener twice still runs it only once per refresh;
     * null is ignored.
     */
    public static void addRefreshListener(Runnable listener) {
        if (listener != null) {
            REFRESH_LISTENERS.addIfAbsent(listener);
            logger.info("[Calendar][Refresh] listener added total={} listener={}", REFRESH_LISTENERS.size(),
                    listener.getClass().getName());
        }
    }

    /**
     * Removing null or a listener that was never added changes nothing except the log line.
     */
    public static void removeRefreshListener(Runnable listener) {
        REFRESH_LISTENERS.remove(listener);
        logger.info("[Calendar][Refresh] listener removed total={} listener={}", REFRESH_LISTENERS.size(),
                listener == null ? "null" : listener.getClass().getName());
    }

    /**
     * Both dates are inclusive and use the system time zone. For a single day, the range runs from
     * that day's midnight to one millisecond before the next midnight. Taking the next day's start
     * of day, rather than adding 86,400,000 ms, keeps days that are 23 or 25 hours long correct.
     */
    public static List<CalendarEventInfo> loadEvents(LocalDate start, LocalDate end) {
        initialize();
        ZoneId zone = ZoneId.systemDefault();
        long startMillis = start.atStartOfDay(zone).toInstant().toEpochMilli();
        long endMillis = end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1L;
        return CalendarEventDAO.findBetween(startMillis, endMillis);
    }

    public static List<CalendarEventInfo> searchEvents(String keyword, int limit) {
        initialize();
        return CalendarEventDAO.search(keyword, limit);
    }

    public static List<CalendarSourceInfo> loadSources() {
        initialize();
        return CalendarSourceDAO.findAll();
    }

    /**
     * Drops null entries and the local source, so only remote and imported sources are returned.
     */
    public static List<CalendarSourceInfo> loadUserVisibleSources() {
        return loadSources().stream()
                .filter(source -> source != null && !LOCAL_SOURCE_KEY.equals(source.getSourceKey()))
                .toList();
    }

    public static boolean hasO365Source() {
        initialize();
        return CalendarSourceDAO.findAll().stream().anyMatch(CalendarSourceInfo::isO365);
    }

    /**
     * True as soon as any row of type remote exists, whether or not it holds content; used as the
     * fallback answer when the live check fails.
     */
    public static boolean hasCachedRemoteSource() {
        initialize();
        return CalendarSourceDAO.findAll().stream().anyMatch(source -> "remote".equals(source.getSourceType()));
    }

    /**
     * A blank username returns false without any network call. Otherwise the calendar list is
     * fetched, and the result is true when it has items or reports a positive total. Stored source
     * metadata is refreshed as a side effect. A LinkageError from the JSON library, or any other
     * failure, falls back to the cached remote rows.
     */
    public static boolean hasPullableRemoteCalendar() {
        SessionManager session = BelieveManager.getSessionManager();
        String username = calendarUsername(session == null ? "" : session.getUsername());
        if (StringUtils.isBlank(username)) {
            logger.info("[Calendar][Availability] missing username, hide calendar nav");
            return false;
        }
        try {
            JSONObject result = calendarListResult(readJson(getCalendarListUrl(username)));
            JSONArray items = calendarListItems(result);
            boolean available = !items.isEmpty() || result.getIntValue("total") > 0;
            // An SQLException here is caught below, so a list that was fetched successfully still
            // yields the cached answer if the database write fails.
            refreshRemoteSourceMetadata(items);
            logger.info("[Calendar][Availability] pullable={} total={} items={}", available,
                    result.getIntValue("total"), items.size());
            return available;
        } catch (LinkageError error) {
            logger.warn("[Calendar][Availability] calendar runtime dependency unavailable; fallback to cached source", error);
            return hasCachedRemoteSource();
        } catch (Exception ex) {
            logger.warn("[Calendar][Availability] calendar list check failed", ex);
            return hasCachedRemoteSource();
        }
    }

    /**
     * Updates names, colours, properties and selection of remote sources from a list response
     * without downloading ICS content. It deletes remote rows no longer listed and rebuilds
     * reminders only if those rows had events.
     */
    private static void refreshRemoteSourceMetadata(JSONArray items) throws SQLException {
        initialize();
        Set<String> existingSelected = CalendarSourceDAO.findSelectedKeys();
        List<CalendarSourceInfo> oldSources = CalendarSourceDAO.findAll();
        // When no remote row exists yet, mapSource marks every listed source as selected.
        boolean firstRemoteSync = oldSources.stream().noneMatch(source -> "remote".equals(source.getSourceType()));
        Map<String, CalendarSourceInfo> oldSourcesByKey = sourceMap(oldSources);
        Set<String> remoteKeys = new HashSet<>();
        int removedEventCount = 0;
        // Joins an outer batch if one is already open; only the batch owner commits or rolls back,
        // so a nested call never ends its caller's transaction.
        boolean ownsBatch = !SQLiteHelper.isBatchActive();
        if (ownsBatch) {
            SQLiteHelper.beginBatch();
        }
        try {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                CalendarSourceInfo previous = oldSourcesByKey.get(sourceKey(item));
                CalendarSourceInfo source = mapSource(item, previous, existingSelected, firstRemoteSync);
                remoteKeys.add(source.getSourceKey());
                if (previous != null) {
                    // Only metadata is refreshed here; cached content and sync state are kept.
                    source.setIcsContent(previous.getIcsContent());
                    source.setSyncedAt(previous.getSyncedAt());
                    source.setCtag(previous.getCtag());
                }
                CalendarSourceDAO.saveOrUpdate(source);
            }
            // Events are counted before deleteRemoteSourcesNotIn runs, because the count decides
            // whether reminders need rebuilding after the commit.
            for (CalendarSourceInfo oldSource : oldSources) {
                if (oldSource != null && "remote".equals(oldSource.getSourceType())
                        && !remoteKeys.contains(oldSource.getSourceKey())) {
                    removedEventCount += CalendarEventDAO.countBySource(oldSource.getSourceKey());
                }
            }
            CalendarSourceDAO.deleteRemoteSourcesNotIn(remoteKeys);
            if (ownsBatch) {
                SQLiteHelper.commitBatch();
            }
        } catch (SQLException | RuntimeException ex) {
            if (ownsBatch) {
                SQLiteHelper.rollbackBatch();
            }
            throw ex;
        }
        // The rebuild and notification run only after a successful commit; a failed batch has
        // already rethrown.
        if (removedEventCount > 0) {
            CalendarReminderScheduler.rebuild();
        }
        notifyRefresh();
    }

    /**
     * Runs on the common pool, which passes the JavaFX-thread check in syncO365. Any exception,
     * checked or unchecked, becomes a failed SyncResult carrying its message, so the future itself
     * never completes exceptionally from sync errors.
     */
    public static CompletableFuture<SyncResult> syncO365Async() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return syncO365();
            } catch (Exception ex) {
                logger.warn("[Calendar][Sync] failed", ex);
                return new SyncResult(false, 0, 0, ex.getMessage());
            }
        });
    }

    /**
     * The checks run in order: no remote rows at all, then a selected remote source with blank
     * content, then age of the newest sync. Example: newest syncedAt 11 minutes ago gives 660,000
     * > 600,000, so true; 5 minutes ago gives false.
     */
    public static boolean shouldAutoSyncOnOpen() {
        initialize();
        List<CalendarSourceInfo> sources = CalendarSourceDAO.findAll();
        List<CalendarSourceInfo> remoteSources = sources.stream()
                .filter(source -> "remote".equals(source.getSourceType()))
                .toList();
        if (remoteSources.isEmpty()) {
            logger.info("[Calendar][AutoSync] remote sources empty, should sync");
            return true;
        }
        boolean selectedMissingContent = remoteSources.stream()
                .anyMatch(source -> source.isSelected() && StringUtils.isBlank(source.getIcsContent()));
        if (selectedMissingContent) {
            logger.info("[Calendar][AutoSync] selected remote source missing ICS content, should sync");
            return true;
        }
        long latestSyncedAt = remoteSources.stream()
                .mapToLong(CalendarSourceInfo::getSyncedAt)
                .max()
                .orElse(0L);
        boolean stale = latestSyncedAt <= 0L || System.currentTimeMillis() - latestSyncedAt > AUTO_SYNC_INTERVAL_MS;
        logger.info("[Calendar][AutoSync] remoteSources={} latestSyncedAt={} stale={}", remoteSources.size(),
                latestSyncedAt, stale);
        return stale;
    }

    /**
     * Refuses the JavaFX thread because the sync blocks on network and database I/O. The running
     * flag is cleared in finally on every path. Only IOException and SQLException are recorded
     * here as a failed finish, followed by a listener refresh before rethrowing.
     */
    public static SyncResult syncO365() throws IOException, SQLException {
        if (Platform.isFxApplicationThread()) {
            throw new IllegalStateException("calendar sync must run outside the JavaFX application thread");
        }
        if (!SYNC_RUNNING.compareAndSet(false, true)) {
            // This early return does not call recordO365SyncFinished, so the previous sync's state
            // and message stay as they were.
            return new SyncResult(false, 0, 0, "calendar sync already running");
        }
        try {
            return syncO365Internal();
        } catch (IOException | SQLException ex) {
            recordO365SyncFinished(new SyncResult(false, 0, 0, ex.getMessage()));
            notifyRefresh();
            throw ex;
        } finally {
            SYNC_RUNNING.set(false);
        }
    }

    /**
     * Network reads and parsing happen first and build one plan per source; all database writes
     * then happen together in persistSourcePlans. A failure before that point therefore leaves the
     * stored data unchanged.
     */
    private static SyncResult syncO365Internal() throws IOException, SQLException {
        long syncStartedAt = System.nanoTime();
        initialize();
        SessionManager session = BelieveManager.getSessionManager();
        // The list and ICS URLs use the lowercased part of the session username before "@".
        String username = calendarUsername(session == null ? "" : session.getUsername());
        if (StringUtils.isBlank(username)) {
            throw new IOException("calendar sync missing username");
        }
        logger.info("[Calendar][Sync] start username={} hasToken={} thread={}", username,
                session != null && StringUtils.isNotBlank(session.getSsoAccessToken()), Thread.currentThread().getName());
        long listStartedAt = System.nanoTime();
        JSONObject root = readJson(getCalendarListUrl(username));
        JSONObject result = calendarListResult(root);
        JSONArray items = calendarListItems(result);
        int total = result.getIntValue("total");
        long listElapsedMs = elapsedMillis(listStartedAt);
        logger.info("[Calendar][Sync] list total={} items={} elapsedMs={}", total, items.size(), listElapsedMs);
        // Snapshots of the stored sources are taken before any writes, so every item in the loop
        // compares against the same prior state.
        Set<String> existingSelected = CalendarSourceDAO.findSelectedKeys();
        List<CalendarSourceInfo> oldSources = CalendarSourceDAO.findAll();
        Map<String, CalendarSourceInfo> oldSourcesByKey = sourceMap(oldSources);
        boolean firstRemoteSync = oldSources.stream().noneMatch(source -> "remote".equals(source.getSourceType()));
        Set<String> remoteKeys = new HashSet<>();
        List<SourceSyncPlan> plans = new ArrayList<>();
        int parsedEvents = 0;
        int downloadedSources = 0;
        int skippedDownloads = 0;
        int unchangedDownloads = 0;
        long fetchElapsedMs = 0L;
        long parseElapsedMs = 0L;
        // One timestamp shared by every source synced in this run.
        long syncedAt = System.currentTimeMillis();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            CalendarSourceInfo previous = oldSourcesByKey.get(sourceKey(item));
            CalendarSourceInfo source = mapSource(item, previous, existingSelected, firstRemoteSync);
            remoteKeys.add(source.getSourceKey());
            // CalendarSourceSyncPolicy compares the stored row with the freshly mapped metadata to
            // decide whether a download is needed; the decision's reason is only logged.
            CalendarSourceSyncPolicy.Decision decision = CalendarSourceSyncPolicy.decide(previous, source);
            // A source seen for the first time has empty cached content.
            String cachedContent = previous == null ? "" : StringUtils.defaultString(previous.getIcsContent());
            String resolvedContent = cachedContent;
            boolean contentChanged = false;
            if (decision.downloadRequired()) {
                long fetchStartedAt = System.nanoTime();
                String responseText = readText(getCalendarIcsUrl(source.getUserId(), source.getCalendarId()));
                String downloadedContent = extractIcsContent(responseText);
                fetchElapsedMs += elapsedMillis(fetchStartedAt);
                downloadedSources++;
                // The policy may reject the downloaded payload. The source key was already added
                // to remoteKeys, so a deferred source is neither rewritten nor deleted in this
                // run.
                CalendarSourceSyncPolicy.DownloadResolution resolution =
                        CalendarSourceSyncPolicy.resolveDownloadedContent(cachedContent, downloadedContent);
                if (!resolution.accepted()) {
                    // Rejected payloads leave the source untouched until a later sync.
                    logger.warn("[Calendar][Sync] source deferred sourceKey={} decision={} cached={} payloadChars={}",
                            source.getSourceKey(), decision.reason(), StringUtils.isNotBlank(cachedContent),
                            StringUtils.length(downloadedContent));
                    continue;
                }
                resolvedContent = resolution.content();
                // A new source always counts as changed; an existing one is compared with
                // sameContent, and an identical download counts as unchanged.
                contentChanged = previous == null || !CalendarSourceSyncPolicy.sameContent(cachedContent, resolvedContent);
                if (!contentChanged) {
                    unchangedDownloads++;
                }
            } else {
                // With no download, the cached content is reused and contentChanged stays false,
                // so no event parsing happens.
                skippedDownloads++;
            }
            // Content and syncedAt are set even for skipped or unchanged sources, which resets the
            // staleness clock in shouldAutoSyncOnOpen.
            source.setIcsContent(resolvedContent);
            source.setSyncedAt(syncedAt);
            List<CalendarEventInfo> events = List.of();
            // Events are parsed only for selected sources whose content changed. Unselected
            // sources keep their content for setSourceSelected to parse later.
            boolean eventSyncRequired = source.isSelected() && contentChanged;
            if (eventSyncRequired) {
                long parseStartedAt = System.nanoTime();
                events = IcsParser.parse(resolvedContent, source.getSourceKey(), source.getCalendarId(),
                        source.getUserId(), source.enableRecording());
                parseElapsedMs += elapsedMillis(parseStartedAt);
                parsedEvents += events.size();
            }
            // A plan is added even without event work, so the source's metadata and syncedAt are
            // still saved.
            plans.add(new SourceSyncPlan(source, events, eventSyncRequired));
            logger.info("[Calendar][Sync] source plan sourceKey={} selected={} decision={} downloaded={} contentChanged={} contentVersion={} parse={} events={}",
                    source.getSourceKey(), source.isSelected(), decision.reason(), decision.downloadRequired(),
                    contentChanged, CalendarSourceSyncPolicy.shortContentVersion(resolvedContent),
                    eventSyncRequired, events.size());
        }
        // Remote rows missing from the current list; their events are counted as deletions during
        // persistence.
        Set<String> removedRemoteKeys = new HashSet<>();
        for (CalendarSourceInfo oldSource : oldSources) {
            if (oldSource != null && "remote".equals(oldSource.getSourceType())
                    && !remoteKeys.contains(oldSource.getSourceKey())) {
                removedRemoteKeys.add(oldSource.getSourceKey());
            }
        }
        long persistStartedAt = System.nanoTime();
        // All source rows, event changes and deletions are written in one batch.
        PersistSummary persistSummary = persistSourcePlans(plans, remoteKeys, removedRemoteKeys);
        long persistElapsedMs = elapsedMillis(persistStartedAt);
        // Deletions from removed sources count as changes, so dropping a calendar also triggers a
        // reminder rebuild.
        if (persistSummary.hasEventChanges()) {
            CalendarReminderScheduler.rebuild();
        } else {
            logger.info("[Calendar][Sync] skip reminder rebuild reason=no_event_changes");
        }
        // sourceCount includes deferred sources, and eventCount is the number of parsed events,
        // not the number written.
        SyncResult syncResult = new SyncResult(true, remoteKeys.size(), parsedEvents, "");
        // The finish is recorded before listeners run, so a listener reading the has… predicates
        // sees this sync's result.
        recordO365SyncFinished(syncResult);
        notifyRefresh();
        logger.info("[Calendar][Sync][Metrics] sources={} parsedEvents={} downloadedSources={} skippedDownloads={} unchangedDownloads={} added={} updated={} deleted={} unchangedEvents={} tombstoned={} listMs={} fetchMs={} parseMs={} persistMs={} totalMs={}",
                remoteKeys.size(), parsedEvents, downloadedSources, skippedDownloads, unchangedDownloads,
                persistSummary.added(), persistSummary.updated(), persistSummary.deleted(), persistSummary.unchanged(),
                persistSummary.tombstoned(), listElapsedMs, fetchElapsedMs, parseElapsedMs, persistElapsedMs,
                elapsedMillis(syncStartedAt));
        return syncResult;
    }

    /**
     * Does not call initialize. Selecting a source re-parses its stored content into events; with
     * blank content, its events appear only after the next sync downloads some. Deselecting
     * deletes events only for remote sources, so imported and local events stay.
     */
    public static void setSourceSelected(String sourceKey, boolean selected) throws SQLException {
        CalendarSourceDAO.updateSelected(sourceKey, selected);
        CalendarSourceInfo source = CalendarSourceDAO.findByKey(sourceKey);
        if (source != null) {
            if (selected && StringUtils.isNotBlank(source.getIcsContent())) {
                List<CalendarEventInfo> events = IcsParser.parse(source.getIcsContent(), source.getSourceKey(),
                        source.getCalendarId(), source.getUserId(), source.enableRecording());
                CalendarEventDAO.saveEventsForSource(sourceKey, events);
            } else if (!selected && "remote".equals(source.getSourceType())) {
                CalendarEventDAO.deleteBySource(sourceKey);
            }
        }
        CalendarReminderScheduler.rebuild();
        notifyRefresh();
    }

    /**
     * A missing path or a non-file returns silently. The key is a name-based UUID of the absolute
     * path, so re-importing the same path replaces that source's content and events. The same file
     * reached through a different path becomes a separate source.
     */
    public static void importIcs(File file) throws IOException, SQLException {
        initialize();
        if (file == null || !file.isFile()) {
            return;
        }
        String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        String sourceKey = "import:" + UUID.nameUUIDFromBytes(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        CalendarSourceInfo source = CalendarSourceDAO.findByKey(sourceKey);
        // An existing source keeps its name, owner and selection flag; only content and syncedAt
        // change.
        if (source == null) {
            source = new CalendarSourceInfo();
            source.setSourceKey(sourceKey);
            source.setSourceType("import");
            source.setCalendarId(file.getName());
            source.setUserId(currentUsername());
            source.setDisplayName(file.getName());
            source.setSelected(true);
        }
        source.setIcsContent(content);
        source.setSyncedAt(System.currentTimeMillis());
        CalendarSourceDAO.saveOrUpdate(source);
        // Events are saved whatever the source's selection flag is, with the recording argument
        // always false for imports.
        List<CalendarEventInfo> events = IcsParser.parse(content, sourceKey, source.getCalendarId(), source.getUserId(), false);
        CalendarEventDAO.saveEventsForSource(sourceKey, events);
        CalendarReminderScheduler.rebuild();
        notifyRefresh();
    }

    /**
     * Creates the local source on demand, because cleanupEmptyLocalSource removes it whenever it
     * has no events.
     */
    public static void saveLocalEvent(CalendarEventInfo event) throws SQLException {
        initialize();
        ensureLocalSource();
        // A blank id gets a random UUID, and a blank uid then takes that id.
        if (event.getId() == null || event.getId().isBlank()) {
            event.setId(UUID.randomUUID().toString());
        }
        if (event.getUid() == null || event.getUid().isBlank()) {
            event.setUid(event.getId());
        }
        event.setSourceKey(LOCAL_SOURCE_KEY);
        event.setCalendarId("local");
        event.setUserId(currentUsername());
        event.setRemote(false);
        event.setDeleted(false);
        CalendarEventDAO.saveOrUpdate(event);
        // Only this event's reminder is scheduled instead of rebuilding all of them.
        CalendarReminderScheduler.schedule(event);
        notifyRefresh();
    }

    /**
     * An event without an id is ignored. A null triggerMinutes clears the reminder; otherwise the
     * in-memory event is updated first, so the scheduler reads the new value.
     */
    public static void saveEventReminder(CalendarEventInfo event, Integer triggerMinutes) throws SQLException {
        if (event == null || event.getId() == null || event.getId().isBlank()) {
            return;
        }
        initialize();
        event.setTriggerMinutes(triggerMinutes);
        CalendarEventDAO.updateTriggerMinutes(event.getId(), triggerMinutes);
        if (triggerMinutes == null) {
            CalendarReminderScheduler.cancel(event.getId());
        } else {
            CalendarReminderScheduler.schedule(event);
        }
        notifyRefresh();
    }

    public static void deleteEvent(CalendarEventInfo event) throws SQLException {
        if (event == null) {
            return;
        }
        // The reminder is cancelled before the row is deleted, so no reminder is left for a
        // missing event.
        CalendarReminderScheduler.cancel(event.getId());
        CalendarEventDAO.delete(event.getId(), true);
        notifyRefresh();
    }

    /**
     * Stamping the open time starts a new sign-in attempt. It restarts the wait window and makes
     * every after-last-open predicate false until new signals arrive.
     */
    public static void openO365Auth() {
        long openedAt = System.currentTimeMillis();
        lastO365AuthOpenedAt = openedAt;
        String authUrl = getO365AuthUrl();
        logger.info("[Calendar][O365] open auth page url={} trace={}", authUrl, o365XmppWaitState());
        scheduleO365XmppWaitLog(openedAt, "openAuth");
        BrowserUtils.openBelieveOaUrlDetached(
                authUrl,
                "O365",
                "1");
    }

    /**
     * Only events whose location contains a calendar marker are kept, or a closeWindow or
     * refreshCalendar action within the wait window of the last open. Other actions pass through
     * to the log only. A close notifies listeners at once; a refresh only stores its time.
     */
    public static void recordO365BridgeEvent(String action, String location) {
        long now = System.currentTimeMillis();
        if (!isCalendarO365Location(location) && !isRecentO365BridgeAction(action, now)) {
            return;
        }
        boolean bridgeClosed = false;
        if ("refreshCalendar".equals(action)) {
            lastO365BridgeRefreshCalendarAt = now;
        } else if ("closeWindow".equals(action)) {
            lastO365BridgeClosedAt = now;
            bridgeClosed = true;
        }
        logger.info("[Calendar][O365][Bridge] action={} location={} trace={}", action,
                StringUtils.abbreviate(StringUtils.defaultString(location), 240), o365XmppWaitState());
        // Schedules another delayed check for the current attempt, which fires only if still no
        // refresh signal has arrived.
        scheduleO365XmppWaitLog(lastO365AuthOpenedAt, "bridge." + action);
        if (bridgeClosed) {
            notifyRefresh();
        }
    }

    /**
     * Both the close and refresh checks are false until the page has been opened at least once; >=
     * lets an event in the same millisecond as the open count.
     */
    public static boolean hasO365BridgeClosedAfterLastOpen() {
        long openedAt = lastO365AuthOpenedAt;
        return openedAt > 0L && lastO365BridgeClosedAt >= openedAt;
    }

    public static boolean hasO365BridgeRefreshAfterLastOpen() {
        long openedAt = lastO365AuthOpenedAt;
        return openedAt > 0L && lastO365BridgeRefreshCalendarAt >= openedAt;
    }

    /**
     * Needs open ≤ bridge refresh ≤ successful sync. Example: opened at 1,000, refresh at 5,000,
     * sync completed at 7,000 gives true; a sync completed at 4,000 gives false.
     */
    public static boolean hasO365SyncCompletedAfterLastBridgeRefresh() {
        long openedAt = lastO365AuthOpenedAt;
        long refreshAt = lastO365BridgeRefreshCalendarAt;
        return openedAt > 0L && refreshAt >= openedAt && lastO365SyncCompletedAt >= refreshAt;
    }

    /**
     * Same chain as the completed check, but any recorded finish counts, including a failed sync.
     */
    public static boolean hasO365SyncFinishedAfterLastBridgeRefresh() {
        long openedAt = lastO365AuthOpenedAt;
        long refreshAt = lastO365BridgeRefreshCalendarAt;
        return openedAt > 0L && refreshAt >= openedAt && lastO365SyncFinishedAt >= refreshAt;
    }

    public static boolean wasLastO365SyncSuccessful() {
        return lastO365SyncSucceeded;
    }

    public static String getLastO365SyncMessage() {
        return lastO365SyncMessage;
    }

    public static boolean isO365SyncRunning() {
        return SYNC_RUNNING.get();
    }

    /**
     * True only within 600,000 ms of the last open while neither an XMPP trigger nor a bridge
     * refresh has arrived since. Example: opened 3 minutes ago with no signal gives true; 11
     * minutes ago gives false.
     */
    public static boolean isAwaitingO365XmppRefresh() {
        long openedAt = lastO365AuthOpenedAt;
        if (openedAt <= 0L) {
            return false;
        }
        long now = System.currentTimeMillis();
        return now - openedAt <= O365_XMPP_WAIT_WINDOW_MS
                && lastO365XmppRefreshAt < openedAt
                && lastO365BridgeRefreshCalendarAt < openedAt;
    }

    /**
     * Only the arrival time is stored; stanzaId and functions go to the log.
     */
    public static void recordO365XmppRefreshTrigger(String stanzaId, Set<String> functions) {
        lastO365XmppRefreshAt = System.currentTimeMillis();
        logger.info("[Calendar][O365][XMPP] OA_CALENDAR trigger received stanzaId={} functions={} trace={}",
                stanzaId, functions, o365XmppWaitState());
    }

    /**
     * The open time is captured now and compared when the timer fires. A newer open, or any
     * refresh signal since, cancels the warning for this attempt.
     */
    private static void scheduleO365XmppWaitLog(long openedAt, String source) {
        if (openedAt <= 0L) {
            return;
        }
        // Warn later if no refresh signal arrived for this auth attempt.
        CompletableFuture.delayedExecutor(O365_XMPP_WAIT_LOG_DELAY_SECONDS, TimeUnit.SECONDS)
                .execute(() -> {
                    if (lastO365AuthOpenedAt != openedAt
                            || lastO365XmppRefreshAt >= openedAt
                            || lastO365BridgeRefreshCalendarAt >= openedAt) {
                        return;
                    }
                    logger.warn("[Calendar][O365][XMPP_WAIT] no OA_CALENDAR XMPP after {}s source={} trace={}",
                            O365_XMPP_WAIT_LOG_DELAY_SECONDS, source, o365XmppWaitState());
                });
    }

    /**
     * Case-insensitive substring match; a null location becomes empty and returns false.
     */
    private static boolean isCalendarO365Location(String location) {
        String lower = StringUtils.lowerCase(StringUtils.defaultString(location));
        return lower.contains("believecalendar")
                || lower.contains("client_id=believe-calendar");
    }

    /**
     * Only the two bridge actions count, and only inside the wait window of an earlier open.
     */
    private static boolean isRecentO365BridgeAction(String action, long now) {
        if (!"closeWindow".equals(action) && !"refreshCalendar".equals(action)) {
            return false;
        }
        long openedAt = lastO365AuthOpenedAt;
        return openedAt > 0L && now - openedAt <= O365_XMPP_WAIT_WINDOW_MS;
    }

    /**
     * A null result counts as a failure with an empty message.
     */
    private static void recordO365SyncFinished(SyncResult result) {
        long now = System.currentTimeMillis();
        lastO365SyncFinishedAt = now;
        lastO365SyncSucceeded = result != null && result.success();
        lastO365SyncMessage = result == null ? "" : StringUtils.defaultString(result.message());
        if (lastO365SyncSucceeded) {
            lastO365SyncCompletedAt = now;
        }
    }

    /**
     * Builds the trace text used in log lines; each "ago" value is -1 when the event never
     * happened.
     */
    private static String o365XmppWaitState() {
        long now = System.currentTimeMillis();
        long openedAgo = lastO365AuthOpenedAt <= 0L ? -1L : now - lastO365AuthOpenedAt;
        long refreshBridgeAgo = lastO365BridgeRefreshCalendarAt <= 0L ? -1L : now - lastO365BridgeRefreshCalendarAt;
        long closedAgo = lastO365BridgeClosedAt <= 0L ? -1L : now - lastO365BridgeClosedAt;
        long xmppAgo = lastO365XmppRefreshAt <= 0L ? -1L : now - lastO365XmppRefreshAt;
        long syncCompletedAgo = lastO365SyncCompletedAt <= 0L ? -1L : now - lastO365SyncCompletedAt;
        long syncFinishedAgo = lastO365SyncFinishedAt <= 0L ? -1L : now - lastO365SyncFinishedAt;
        return "openedAgoMs=" + openedAgo
                + ",bridgeRefreshAgoMs=" + refreshBridgeAgo
                + ",bridgeCloseAgoMs=" + closedAgo
                + ",xmppRefreshAgoMs=" + xmppAgo
                + ",syncCompletedAgoMs=" + syncCompletedAgo
                + ",syncFinishedAgoMs=" + syncFinishedAgo
                + ",awaiting=" + isAwaitingO365XmppRefresh();
    }

    /**
     * The display name comes from i18n with a built-in fallback label; the new source starts
     * selected.
     */
    private static void ensureLocalSource() throws SQLException {
        CalendarSourceInfo existing = CalendarSourceDAO.findByKey(LOCAL_SOURCE_KEY);
        if (existing != null) {
            return;
        }
        CalendarSourceInfo source = new CalendarSourceInfo();
        source.setSourceKey(LOCAL_SOURCE_KEY);
        source.setSourceType("local");
        source.setCalendarId("local");
        source.setUserId(currentUsername());
        source.setDisplayName(i18n("calendar.source.local", "本機行事曆"));
        source.setSelected(true);
        source.setSyncedAt(System.currentTimeMillis());
        CalendarSourceDAO.saveOrUpdate(source);
    }

    /**
     * Runs on every initialize and after each sync's persistence, so the local source row exists
     * only while it holds at least one event.
     */
    private static void cleanupEmptyLocalSource() throws SQLException {
        CalendarSourceInfo existing = CalendarSourceDAO.findByKey(LOCAL_SOURCE_KEY);
        if (existing == null) {
            return;
        }
        if (CalendarEventDAO.countBySource(LOCAL_SOURCE_KEY) == 0) {
            CalendarSourceDAO.deleteByKey(LOCAL_SOURCE_KEY);
        }
    }

    /**
     * Skips null rows and blank keys; with duplicate keys, the later row wins.
     */
    private static Map<String, CalendarSourceInfo> sourceMap(List<CalendarSourceInfo> sources) {
        Map<String, CalendarSourceInfo> result = new HashMap<>();
        if (sources == null) {
            return result;
        }
        for (CalendarSourceInfo source : sources) {
            if (source != null && StringUtils.isNotBlank(source.getSourceKey())) {
                result.put(source.getSourceKey(), source);
            }
        }
        return result;
    }

    /**
     * Saves each plan's source row even when no event work is needed, then applies event changes
     * and counts events of removed sources as deleted. It then deletes unlisted remote sources and
     * drops an empty local source. Any SQL or runtime failure rolls back an owned batch and
     * rethrows.
     */
    private static PersistSummary persistSourcePlans(List<SourceSyncPlan> plans,
                                                     Set<String> remoteKeys,
                                                     Set<String> removedRemoteKeys) throws SQLException {
        boolean ownsBatch = !SQLiteHelper.isBatchActive();
        if (ownsBatch) {
            SQLiteHelper.beginBatch();
        }
        int added = 0;
        int updated = 0;
        int deleted = 0;
        int unchanged = 0;
        int tombstoned = 0;
        try {
            if (plans != null) {
                for (SourceSyncPlan plan : plans) {
                    if (plan == null || plan.source() == null) {
                        continue;
                    }
                    CalendarSourceDAO.saveOrUpdate(plan.source());
                    if (!plan.eventSyncRequired()) {
                        continue;
                    }
                    CalendarEventDAO.EventSyncStats stats =
                            CalendarEventDAO.syncEventsForSource(plan.source().getSourceKey(), plan.events());
                    added += stats.added();
                    updated += stats.updated();
                    deleted += stats.deleted();
                    unchanged += stats.unchanged();
                    tombstoned += stats.tombstoned();
                }
            }
            if (removedRemoteKeys != null) {
                for (String removedSourceKey : removedRemoteKeys) {
                    // The count is taken before deleteRemoteSourcesNotIn runs, since it is
                    // reported as deletions in the summary.
                    deleted += CalendarEventDAO.countBySource(removedSourceKey);
                }
            }
            CalendarSourceDAO.deleteRemoteSourcesNotIn(remoteKeys == null ? Set.of() : remoteKeys);
            cleanupEmptyLocalSource();
            if (ownsBatch) {
                SQLiteHelper.commitBatch();
            }
            return new PersistSummary(added, updated, deleted, unchanged, tombstoned);
        } catch (SQLException | RuntimeException ex) {
            if (ownsBatch) {
                SQLiteHelper.rollbackBatch();
            }
            throw ex;
        }
    }

    /**
     * Converts a nanoTime difference to whole milliseconds, truncating; the result is clamped so
     * it is never negative.
     */
    private static long elapsedMillis(long startedAtNanos) {
        return Math.max(0L, (System.nanoTime() - startedAtNanos) / 1_000_000L);
    }

    /**
     * Builds a fresh remote source from one list item. The display name falls back to the
     * calendarId, and missing properties become "[]". A known source keeps its selection. A new
     * one is selected on the first remote sync, when nothing is selected, or when its key is
     * already selected. Example: selected {"cal1_u1"}, new "cal2_u1", not first sync, gives false.
     */
    private static CalendarSourceInfo mapSource(JSONObject item,
                                                CalendarSourceInfo previous,
                                                Set<String> existingSelected,
                                                boolean firstRemoteSync) {
        CalendarSourceInfo source = new CalendarSourceInfo();
        source.setCalendarId(item.getString("calendarId"));
        source.setUserId(item.getString("userId"));
        source.setSourceKey(sourceKey(item));
        source.setDisplayName(StringUtils.defaultIfBlank(item.getString("displayName"), source.getCalendarId()));
        source.setColor(item.getString("color"));
        JSONArray property = item.getJSONArray("calendarProperty");
        source.setPropertiesJson(property == null ? "[]" : property.toJSONString());
        source.setCtag(item.getString("ctag"));
        source.setSourceType("remote");
        source.setSelected(previous != null ? previous.isSelected()
                : firstRemoteSync || existingSelected.isEmpty() || existingSelected.contains(source.getSourceKey()));
        return source;
    }

    /**
     * Example: calendarId "cal1" and userId "u1" give "cal1_u1"; a missing part becomes empty, as
     * in "cal1_".
     */
    private static String sourceKey(JSONObject item) {
        return StringUtils.defaultString(item.getString("calendarId")) + "_" + StringUtils.defaultString(item.getString("userId"));
    }

    /**
     * JSON library linkage errors and parse failures both become IOException, so callers handle
     * every read failure the same way. A null root is handled by calendarListResult.
     */
    private static JSONObject readJson(String url) throws IOException {
        String text = readText(url);
        try {
            return JSON.parseObject(text);
        } catch (LinkageError error) {
            throw new IOException("calendar json runtime dependency unavailable", error);
        } catch (Exception ex) {
            throw new IOException("calendar api invalid json", ex);
        }
    }

    /**
     * Uses the "result" wrapper when present, otherwise the root itself; a null root yields an
     * empty object.
     */
    private static JSONObject calendarListResult(JSONObject root) {
        if (root == null) {
            return new JSONObject();
        }
        JSONObject result = root.getJSONObject("result");
        return result == null ? root : result;
    }

    /**
     * Accepts either "items" or "records" and returns an empty array when neither exists.
     */
    private static JSONArray calendarListItems(JSONObject result) {
        if (result == null) {
            return new JSONArray();
        }
        JSONArray items = result.getJSONArray("items");
        if (items == null) {
            items = result.getJSONArray("records");
        }
        return items == null ? new JSONArray() : items;
    }

    /**
     * Every request gets the common lang and source query parameters. addHeader appends, so
     * several Accept values are sent, while header() sets a single Authorization bearer value when
     * the session has a token. The body is read before the status check, so a failing response's
     * first 160 characters go into the IOException. Try-with-resources closes the response on
     * every path.
     */
    private static String readText(String url) throws IOException {
        String requestUrl = appendCommonQuery(url);
        Request.Builder builder = new Request.Builder()
                .url(requestUrl)
                .get()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", androidCalendarUserAgent())
                .addHeader("Accept", "text/plain;charset=UTF-8")
                .addHeader("Accept", "text/calendar;charset=UTF-8")
                .addHeader("Accept", "application/json")
                .addHeader("Accept", "application/xml")
                .addHeader("Content-Type", "application/json")
                .addHeader("charset", "UTF-8")
                .addHeader("device", "Android")
                .addHeader("appver", BuildVersion.VERSION)
                .addHeader("apiver", "1.3");
        SessionManager session = BelieveManager.getSessionManager();
        if (session != null && StringUtils.isNotBlank(session.getSsoAccessToken())) {
            builder.header("Authorization", "Bearer " + session.getSsoAccessToken());
        }
        try (Response response = HTTP.newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            logger.info("[Calendar][HTTP] GET status={} url={} bodyChars={}", response.code(), sanitizeUrl(requestUrl), text.length());
            if (!response.isSuccessful()) {
                throw new IOException("calendar api http " + response.code() + " " + StringUtils.left(text, 160));
            }
            return text;
        }
    }

    /**
     * Only the first page of up to 100 calendars is requested.
     */
    private static String getCalendarListUrl(String username) {
        return getCalendarBaseUrl() + "believeCalendar/v1/" + calendarPathSegment(username)
                + "/calendars?pageNum=1&pageSize=100";
    }

    private static String getCalendarIcsUrl(String userId, String calendarId) {
        return getCalendarBaseUrl() + "believeCalendar/v1/ics/" + calendarPathSegment(userId)
                + "/" + calendarPathSegment(calendarId);
    }

    private static String getO365AuthUrl() {
        return getCalendarBaseUrl() + "believeCalendar/ssoEntry";
    }

    /**
     * The region-specific host from DynamicPortManager wins; a blank value falls back to the
     * constant base URL.
     */
    private static String getCalendarBaseUrl() {
        return StringUtils.defaultIfBlank(DynamicPortManager.resolveSignServiceHostForCurrentRegion(),
                CALENDAR_BASE_URL);
    }

    /**
     * Only spaces are escaped, to %20; every other character passes through unchanged.
     */
    private static String calendarPathSegment(String raw) {
        return StringUtils.defaultString(raw).replace(" ", "%20");
    }

    /**
     * Begins with the platform file separator, so the first character is "/" on Unix-like systems
     * and "\" on Windows.
     */
    private static String androidCalendarUserAgent() {
        return File.separator + "iCivet Android ver" + BuildVersion.VERSION + "JS ver1.0";
    }

    // The ICS endpoint may answer with raw calendar text or with JSON wrapping it.
    private static String extractIcsContent(String text) {
        // Raw calendar text and non-JSON text are returned trimmed. JSON is searched for embedded
        // calendar text, and the whole trimmed text comes back if nothing is found or parsing
        // fails. CalendarSourceSyncPolicy then decides whether the result is accepted.
        String trimmed = StringUtils.trimToEmpty(text);
        if (trimmed.startsWith("BEGIN:VCALENDAR")) {
            return trimmed;
        }
        if (!trimmed.startsWith("{")) {
            return trimmed;
        }
        try {
            JSONObject json = JSON.parseObject(trimmed);
            String value = findIcsContent(json);
            if (!StringUtils.containsIgnoreCase(value, "BEGIN:VCALENDAR")) {
                return trimmed;
            }
            return value;
        } catch (Exception ignored) {
            return trimmed;
        }
    }

    /**
     * Depth-first search in which a string counts only if it contains BEGIN:VCALENDAR, ignoring
     * case. Objects check the preferred keys first, then every key, which revisits the preferred
     * ones. Arrays are checked in order, and any other value yields "".
     */
    private static String findIcsContent(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String text) {
            return StringUtils.containsIgnoreCase(text, "BEGIN:VCALENDAR") ? text : "";
        }
        if (value instanceof JSONObject object) {
            // Well-known keys first, then any other key.
            for (String key : List.of("result", "ics", "content", "data", "calendar")) {
                String found = findIcsContent(object.get(key));
                if (StringUtils.isNotBlank(found)) {
                    return found;
                }
            }
            for (String key : object.keySet()) {
                String found = findIcsContent(object.get(key));
                if (StringUtils.isNotBlank(found)) {
                    return found;
                }
            }
            return "";
        }
        if (value instanceof JSONArray array) {
            for (int i = 0; i < array.size(); i++) {
                String found = findIcsContent(array.get(i));
                if (StringUtils.isNotBlank(found)) {
                    return found;
                }
            }
        }
        return "";
    }

    /**
     * Example: the list URL already has "?", so "&lang=tw&source=…" is appended; the ICS URL has
     * none, so the parameters start with "?".
     */
    private static String appendCommonQuery(String url) {
        String separator = url.contains("?") ? "&" : "?";
        return url + separator
                + "lang=" + encodeQueryValue(calendarLanguage())
                + "&source=civet";
    }

    private static String encodeQueryValue(String raw) {
        return URLEncoder.encode(StringUtils.defaultString(raw), StandardCharsets.UTF_8);
    }

    /**
     * The session language is trimmed; "vi" in any case maps to "vn", blank maps to "tw", and
     * anything else is passed through.
     */
    private static String calendarLanguage() {
        SessionManager session = BelieveManager.getSessionManager();
        String lang = session == null ? "" : StringUtils.trimToEmpty(session.getCurApiLanguage());
        if ("vi".equalsIgnoreCase(lang)) {
            return "vn";
        }
        return StringUtils.defaultIfBlank(lang, "tw");
    }

    /**
     * Masks any Authorization= query value, ignoring case, before logging. Example:
     * "?Authorization=abc&x=1" becomes "?Authorization=***&x=1".
     */
    private static String sanitizeUrl(String url) {
        return StringUtils.defaultString(url).replaceAll("(?i)(Authorization=)[^&]+", "$1***");
    }

    /**
     * Example: " User.Name@host " becomes "user.name"; a name without "@" is trimmed and
     * lowercased whole.
     */
    private static String calendarUsername(String username) {
        return StringUtils.substringBefore(StringUtils.trimToEmpty(username), "@").toLowerCase(Locale.ROOT);
    }

    /**
     * Unlike calendarUsername, this is the raw session username; it is stored as the owner of
     * local and imported rows.
     */
    private static String currentUsername() {
        SessionManager session = BelieveManager.getSessionManager();
        return session == null ? "" : StringUtils.defaultString(session.getUsername());
    }

    /**
     * Any exception during lookup, or a blank translation, yields the fallback text.
     */
    private static String i18n(String key, String fallback) {
        try {
            return StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get(key), fallback);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Listeners run synchronously on the caller's thread. One listener's exception is logged and
     * the rest still run.
     */
    private static void notifyRefresh() {
        logger.info("[Calendar][Refresh] notify listeners={} thread={}", REFRESH_LISTENERS.size(), Thread.currentThread().getName());
        for (Runnable listener : REFRESH_LISTENERS) {
            try {
                listener.run();
            } catch (Exception ex) {
                logger.warn("[Calendar] refresh listener failed", ex);
            }
        }
    }

    /**
     * eventCount is the number of events parsed in the sync, and message is empty on success.
     */
    public record SyncResult(boolean success, int sourceCount, int eventCount, String message) {
    }

    /**
     * The compact constructor turns null events into an empty list and stores an unmodifiable
     * copy; List.copyOf throws NullPointerException on null elements.
     */
    private record SourceSyncPlan(CalendarSourceInfo source,
                                  List<CalendarEventInfo> events,
                                  boolean eventSyncRequired) {
        private SourceSyncPlan {
            events = events == null ? List.of() : List.copyOf(events);
        }
    }

    private record PersistSummary(int added,
                                  int updated,
                                  int deleted,
                                  int unchanged,
                                  int tombstoned) {
        /**
         * Unchanged and tombstoned counts are ignored. Example: added 0, updated 0, deleted 2
         * gives true; only 3 tombstoned gives false.
         */
        private boolean hasEventChanges() {
            return added + updated + deleted > 0;
        }
    }
}
