/*
 * Stores calendar events in a local SQLite table, which holds both locally created events and
 * events copied from remote sources, and answers range, keyword and reminder queries over them.
 * Most public methods call ensureTable first, which creates the event table, a tombstone table and
 * their indexes on demand. syncEventsForSource loads the current rows for a source, asks
 * CalendarEventDiff for additions, updates and deletions, and then writes only those, inside a
 * batch that it opens itself unless a caller already has one active. The read queries skip rows
 * flagged deleted and rows whose source is not marked selected in CalendarSource.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.CalendarEventInfo;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：管理本地表 CalendarEvent，统一保存本地和远端同步事件。
 */
public class CalendarEventDAO {
    private static final Logger logger = LoggerFactory.getLogger(CalendarEventDAO.class);
    /**
     * Takes 26 bound values in column order, from id to deleted, while updated_at is always set by
     * the database; on an id conflict every column is overwritten, so bindUpsert and saveOrUpdate
     * must supply values in exactly this order.
     */
    private static final String UPSERT_SQL = String.join(" ",
            "INSERT INTO CalendarEvent(id, source_key, calendar_id, user_id, uid, title, description, location, url,",
            "start_millis, end_millis, all_day, attachments_json, stick_color, bg_color, text_color,",
            "stick_dark_color, bg_dark_color, text_dark_color, geo_lat, geo_lon, trigger_minutes, etag,",
            "raw_props_json, remote, deleted, updated_at)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
            "ON CONFLICT(id) DO UPDATE SET source_key = excluded.source_key,",
            "calendar_id = excluded.calendar_id, user_id = excluded.user_id, uid = excluded.uid,",
            "title = excluded.title, description = excluded.description, location = excluded.location,",
            "url = excluded.url, start_millis = excluded.start_millis, end_millis = excluded.end_millis,",
            "all_day = excluded.all_day, attachments_json = excluded.attachments_json,",
            "stick_color = excluded.stick_color, bg_color = excluded.bg_color, text_color = excluded.text_color,",
            "stick_dark_color = excluded.stick_dark_color, bg_dark_color = excluded.bg_dark_color,",
            "text_dark_color = excluded.text_dark_color, geo_lat = excluded.geo_lat, geo_lon = excluded.geo_lon,",
            "trigger_minutes = excluded.trigger_minutes, etag = excluded.etag,",
            "raw_props_json = excluded.raw_props_json, remote = excluded.remote, deleted = excluded.deleted,",
            "updated_at = CURRENT_TIMESTAMP");
    /**
     * Starts with AND so it can be appended after other WHERE conditions; it keeps only events
     * whose source_key has a CalendarSource row with selected = 1, so an event with no matching
     * source row is never returned.
     */
    private static final String SELECTED_SOURCE_CLAUSE = String.join(" ",
            "AND EXISTS (SELECT 1 FROM CalendarSource source",
            "WHERE source.source_key = CalendarEvent.source_key AND source.selected = 1)");
    /**
     * Selects events that overlap the window, inclusive at both ends: for a window of 1000 to
     * 2000, an event from 500 to 1000 matches because its end 1000 is not below 1000. All-day
     * events sort first.
     */
    private static final String FIND_BETWEEN_SQL = String.join(" ",
            "SELECT * FROM CalendarEvent WHERE deleted = 0 AND end_millis >= ? AND start_millis <= ?",
            SELECTED_SOURCE_CLAUSE,
            "ORDER BY all_day DESC, start_millis ASC, title COLLATE NOCASE");
    /**
     * Both placeholders take the same pattern, and COALESCE lets a null title or description be
     * matched as an empty string; the backslash ESCAPE character pairs with escapeLike.
     */
    private static final String SEARCH_SQL = String.join(" ",
            "SELECT * FROM CalendarEvent WHERE deleted = 0 AND",
            "(COALESCE(title, '') LIKE ? ESCAPE '\\' COLLATE NOCASE OR",
            "COALESCE(description, '') LIKE ? ESCAPE '\\' COLLATE NOCASE)",
            SELECTED_SOURCE_CLAUSE,
            "ORDER BY start_millis ASC, all_day DESC, title COLLATE NOCASE");
    /**
     * LIMIT follows ORDER BY, so the limit keeps the earliest matches and its value is the third
     * bound parameter.
     */
    private static final String SEARCH_WITH_LIMIT_SQL = String.join(" ",
            SEARCH_SQL, "LIMIT ?");
    /**
     * The reminder point is start_millis plus trigger_minutes converted to milliseconds. With
     * start 3,600,000 and trigger -10, the point is 3,000,000, which matches a window of 2,900,000
     * to 3,100,000 through the BETWEEN branch; the second branch also keeps rows whose point is
     * already past now while the event itself starts after now.
     */
    private static final String FIND_UPCOMING_REMINDERS_SQL = String.join(" ",
            "SELECT * FROM CalendarEvent WHERE deleted = 0 AND trigger_minutes IS NOT NULL",
            "AND ((start_millis + trigger_minutes * 60000) BETWEEN ? AND ?",
            "OR (start_millis > ? AND (start_millis + trigger_minutes * 60000) < ?))",
            SELECTED_SOURCE_CLAUSE,
            "ORDER BY (start_millis + trigger_minutes * 60000) ASC, start_millis ASC");
    /**
     * Returns the remote rows of one source, including those flagged deleted, and is the baseline
     * that sync compares incoming events against.
     */
    private static final String FIND_REMOTE_BY_SOURCE_SQL =
            "SELECT * FROM CalendarEvent WHERE source_key = ? AND remote = 1";
    /**
     * Restricting the delete by source and remote = 1 means an id from a diff cannot remove a
     * local row or a row belonging to another source.
     */
    private static final String DELETE_REMOTE_EVENT_SQL =
            "DELETE FROM CalendarEvent WHERE id = ? AND source_key = ? AND remote = 1";
    /**
     * Caps how many id placeholders a single IN query binds in findByIds.
     */
    private static final int ID_LOOKUP_CHUNK_SIZE = 400;

    private CalendarEventDAO() {
    }

    /**
     * 功能：建立 CalendarEvent 表。
     *
     * @param: 无。
     * @return: 无显式返回值。
     */
    public static void ensureTable() throws SQLException {
        // Locking on the class serialises the DDL, so concurrent first callers do not race while
        // creating the tables and indexes; the IF NOT EXISTS clauses make repeated calls harmless.
        synchronized (CalendarEventDAO.class) {
            SQLiteHelper.executeUpdate("CREATE TABLE IF NOT EXISTS CalendarEvent (" +
                    "id TEXT PRIMARY KEY, source_key TEXT, calendar_id TEXT, user_id TEXT, uid TEXT, " +
                    "title TEXT, description TEXT, location TEXT, url TEXT, start_millis INTEGER, " +
                    "end_millis INTEGER, all_day INTEGER DEFAULT 0, attachments_json TEXT, " +
                    "stick_color TEXT, bg_color TEXT, text_color TEXT, stick_dark_color TEXT, " +
                    "bg_dark_color TEXT, text_dark_color TEXT, geo_lat REAL, geo_lon REAL, " +
                    "trigger_minutes INTEGER, etag TEXT, raw_props_json TEXT, remote INTEGER DEFAULT 0, " +
                    "deleted INTEGER DEFAULT 0, updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            // Records remote events removed locally, keyed by event id; sync reads its ids per
            // source and passes them to the diff.
            SQLiteHelper.executeUpdate("CREATE TABLE IF NOT EXISTS CalendarEventTombstone (" +
                    "event_id TEXT PRIMARY KEY, source_key TEXT, uid TEXT, start_millis INTEGER, " +
                    "deleted_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            // Serves the source_key filters used by sync, deleteBySource and countBySource.
            SQLiteHelper.executeUpdate("CREATE INDEX IF NOT EXISTS " +
                    "idx_CalendarEvent_source ON CalendarEvent(source_key)");
            SQLiteHelper.executeUpdate("CREATE INDEX IF NOT EXISTS " +
                    "idx_CalendarEvent_range ON CalendarEvent(start_millis, end_millis)");
            // findTombstoneIds filters on source_key alone, the leading column of this index.
            SQLiteHelper.executeUpdate("CREATE INDEX IF NOT EXISTS " +
                    "idx_CalendarEvent_tombstone_uid ON CalendarEventTombstone(source_key, uid, start_millis)");
        }
    }

    /**
     * 功能：按同步结果增量更新指定来源。
     *
     * @param: sourceKey 日历来源标识。
     * @param: events 最新远端事件。
     * @return: 无显式返回值。
     */
    public static void saveEventsForSource(String sourceKey, List<CalendarEventInfo> events) throws SQLException {
        // Same work as syncEventsForSource, with the statistics discarded.
        syncEventsForSource(sourceKey, events);
    }

    /**
     * 功能：增量同步远端事件，对未变化记录不产生写入。
     *
     * @param: sourceKey 日历来源标识。
     * @param: events 最新远端事件。
     * @return: 本次同步统计。
     */
    public static EventSyncStats syncEventsForSource(String sourceKey, List<CalendarEventInfo> events)
            throws SQLException {
        // A null or blank key returns all-zero statistics without creating tables or touching any
        // rows.
        if (sourceKey == null || sourceKey.isBlank()) {
            return EventSyncStats.empty();
        }
        ensureTable();
        // When a caller already has a batch open, this call joins it and leaves commit and
        // rollback to that caller.
        boolean ownsBatch = !SQLiteHelper.isBatchActive();
        boolean batchStarted = false;
        long startedAt = System.nanoTime();
        try {
            if (ownsBatch) {
                SQLiteHelper.beginBatch();
                batchStarted = true;
            }
            // Existing remote rows are indexed by id; incoming ids not found there are then looked
            // up across the whole table, so a row with the same id in another source or a local
            // row also reaches the diff.
            List<CalendarEventInfo> existingRemote = findRemoteBySource(sourceKey);
            Map<String, CalendarEventInfo> existingById = new LinkedHashMap<>();
            for (CalendarEventInfo existing : existingRemote) {
                existingById.put(existing.getId(), existing);
            }
            Set<String> unresolvedIncomingIds = incomingIds(events);
            unresolvedIncomingIds.removeAll(existingById.keySet());
            existingById.putAll(findByIds(unresolvedIncomingIds));
            Set<String> tombstones = findTombstoneIds(sourceKey);
            // existingRemote is passed alongside the id map, because the map may also hold rows
            // from outside this source's remote set.
            CalendarEventDiff.Result diff = CalendarEventDiff.calculate(existingRemote, existingById, events, tombstones);
            applyDiff(sourceKey, diff);
            // batchStarted is cleared after commit so a later failure does not attempt a rollback
            // of work already committed.
            if (ownsBatch) {
                SQLiteHelper.commitBatch();
                batchStarted = false;
            }
            // Example: 2 additions, 1 update and 3 deletions give writeCount 6; unchanged and
            // tombstoned rows are reported but not counted as writes.
            EventSyncStats stats = new EventSyncStats(
                    diff.additions().size(),
                    diff.updates().size(),
                    diff.deletions().size(),
                    diff.unchangedCount(),
                    diff.tombstonedCount(),
                    elapsedMillis(startedAt));
            logger.info("[Calendar][EventDiff] sourceKey={} added={} updated={} deleted={} unchanged={} " +
                            "tombstoned={} writes={} elapsedMs={}",
                    sourceKey, stats.added(), stats.updated(), stats.deleted(), stats.unchanged(),
                    stats.tombstoned(), stats.writeCount(), stats.elapsedMillis());
            return stats;
        } catch (SQLException | RuntimeException ex) {
            if (batchStarted) {
                SQLiteHelper.rollbackBatch();
            }
            throw ex;
        }
    }

    /**
     * A diff with nothing to write returns before a connection is opened.
     */
    private static void applyDiff(String sourceKey, CalendarEventDiff.Result diff) throws SQLException {
        if (diff.writeCount() == 0) {
            return;
        }
        try (Connection connection = SQLiteHelper.getConnection()) {
            // Deletions are executed before upserts, so if one id were listed in both, the row
            // would end up present with the upserted values.
            if (!diff.deletions().isEmpty()) {
                try (PreparedStatement delete = connection.prepareStatement(DELETE_REMOTE_EVENT_SQL)) {
                    for (String eventId : diff.deletions()) {
                        delete.setString(1, eventId);
                        delete.setString(2, sourceKey);
                        delete.addBatch();
                    }
                    delete.executeBatch();
                }
            }
            if (!diff.additions().isEmpty() || !diff.updates().isEmpty()) {
                // Additions and updates share one prepared statement and one executeBatch; because
                // it is an upsert, an addition whose id already exists overwrites that row.
                try (PreparedStatement upsert = connection.prepareStatement(UPSERT_SQL)) {
                    for (CalendarEventInfo event : diff.additions()) {
                        bindUpsert(upsert, event);
                        upsert.addBatch();
                    }
                    for (CalendarEventInfo event : diff.updates()) {
                        bindUpsert(upsert, event);
                        upsert.addBatch();
                    }
                    upsert.executeBatch();
                }
            }
        }
    }

    /**
     * Parameter indexes 1 to 26 follow the column order in UPSERT_SQL; booleans are stored as 1 or
     * 0, matching the == 1 tests in map.
     */
    private static void bindUpsert(PreparedStatement statement, CalendarEventInfo event) throws SQLException {
        statement.setString(1, event.getId());
        statement.setString(2, event.getSourceKey());
        statement.setString(3, event.getCalendarId());
        statement.setString(4, event.getUserId());
        statement.setString(5, event.getUid());
        statement.setString(6, event.getTitle());
        statement.setString(7, event.getDescription());
        statement.setString(8, event.getLocation());
        statement.setString(9, event.getUrl());
        statement.setLong(10, event.getStartMillis());
        statement.setLong(11, event.getEndMillis());
        statement.setInt(12, event.isAllDay() ? 1 : 0);
        statement.setString(13, event.getAttachmentsJson());
        statement.setString(14, event.getStickColor());
        statement.setString(15, event.getBgColor());
        statement.setString(16, event.getTextColor());
        statement.setString(17, event.getStickDarkColor());
        statement.setString(18, event.getBgDarkColor());
        statement.setString(19, event.getTextDarkColor());
        setNullableDouble(statement, 20, event.getGeoLat());
        setNullableDouble(statement, 21, event.getGeoLon());
        setNullableInteger(statement, 22, event.getTriggerMinutes());
        statement.setString(23, event.getEtag());
        statement.setString(24, event.getRawPropsJson());
        statement.setInt(25, event.isRemote() ? 1 : 0);
        statement.setInt(26, event.isDeleted() ? 1 : 0);
    }

    /**
     * Binding a typed NULL avoids unboxing a null Double, which would throw NullPointerException.
     */
    private static void setNullableDouble(PreparedStatement statement, int index, Double value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.REAL);
        } else {
            statement.setDouble(index, value);
        }
    }

    /**
     * Same as setNullableDouble, for nullable Integer values such as trigger minutes.
     */
    private static void setNullableInteger(PreparedStatement statement, int index, Integer value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.INTEGER);
        } else {
            statement.setInt(index, value);
        }
    }

    private static List<CalendarEventInfo> findRemoteBySource(String sourceKey) throws SQLException {
        return SQLiteHelper.executeQuery(FIND_REMOTE_BY_SOURCE_SQL,
                CalendarEventDAO::map, new Object[]{sourceKey});
    }

    /**
     * Skips null events and null or blank ids, and the LinkedHashSet drops duplicates while
     * keeping first-seen order; the set is returned mutable because the caller removes ids from
     * it.
     */
    private static Set<String> incomingIds(List<CalendarEventInfo> events) {
        Set<String> ids = new LinkedHashSet<>();
        if (events == null) {
            return ids;
        }
        for (CalendarEventInfo event : events) {
            if (event == null || event.getId() == null || event.getId().isBlank()) {
                continue;
            }
            ids.add(event.getId());
        }
        return ids;
    }

    /**
     * Splits the ids into chunks of ID_LOOKUP_CHUNK_SIZE: 900 ids run as three queries with 400,
     * 400 and 100 placeholders, and results are merged by id.
     */
    private static Map<String, CalendarEventInfo> findByIds(Collection<String> eventIds) throws SQLException {
        Map<String, CalendarEventInfo> result = new LinkedHashMap<>();
        if (eventIds == null || eventIds.isEmpty()) {
            return result;
        }
        List<String> ids = new ArrayList<>(eventIds);
        for (int offset = 0; offset < ids.size(); offset += ID_LOOKUP_CHUNK_SIZE) {
            List<String> chunk = ids.subList(offset, Math.min(ids.size(), offset + ID_LOOKUP_CHUNK_SIZE));
            String placeholders = String.join(",", Collections.nCopies(chunk.size(), "?"));
            String query = String.join("", "SELECT * FROM CalendarEvent WHERE id IN (", placeholders, ")");
            List<CalendarEventInfo> rows = SQLiteHelper.executeQuery(query,
                    CalendarEventDAO::map, chunk.toArray());
            for (CalendarEventInfo row : rows) {
                result.put(row.getId(), row);
            }
        }
        return result;
    }

    /**
     * Clamps at zero, so the result is never negative.
     */
    private static long elapsedMillis(long startedAtNanos) {
        return Math.max(0L, (System.nanoTime() - startedAtNanos) / 1_000_000L);
    }

    /**
     * 功能：保存或覆盖日程事件。
     *
     * @param: event 日程事件。
     * @return: 无显式返回值。
     */
    public static void saveOrUpdate(CalendarEventInfo event) throws SQLException {
        // Events without a usable id are ignored silently rather than inserted.
        if (event == null || event.getId() == null || event.getId().isBlank()) {
            return;
        }
        ensureTable();
        // Arguments follow the UPSERT_SQL column order; here booleans are converted inline and
        // nullable values are passed as objects for SQLiteHelper to bind.
        SQLiteHelper.executeUpdate(UPSERT_SQL,
                event.getId(), event.getSourceKey(), event.getCalendarId(), event.getUserId(), event.getUid(),
                event.getTitle(), event.getDescription(), event.getLocation(), event.getUrl(),
                event.getStartMillis(), event.getEndMillis(), event.isAllDay() ? 1 : 0,
                event.getAttachmentsJson(), event.getStickColor(), event.getBgColor(), event.getTextColor(),
                event.getStickDarkColor(), event.getBgDarkColor(), event.getTextDarkColor(),
                event.getGeoLat(), event.getGeoLon(), event.getTriggerMinutes(),
                event.getEtag(), event.getRawPropsJson(), event.isRemote() ? 1 : 0, event.isDeleted() ? 1 : 0);
    }

    /**
     * 功能：只更新单个事件的提醒时间。
     *
     * @param: eventId 事件标识。
     * @param: triggerMinutes 更新后的提醒分钟数。
     * @return: 无显式返回值。
     */
    public static void updateTriggerMinutes(String eventId, Integer triggerMinutes) throws SQLException {
        // Changes only trigger_minutes and updated_at; an unknown id matches no row and changes
        // nothing.
        if (eventId == null || eventId.isBlank()) {
            return;
        }
        ensureTable();
        SQLiteHelper.executeUpdate("UPDATE CalendarEvent SET trigger_minutes = ?, updated_at = CURRENT_TIMESTAMP WHERE id = ?",
                triggerMinutes, eventId);
    }

    /**
     * 功能：查询指定时间范围内的日程事件。
     *
     * @param: startMillis 区间开始毫秒。
     * @param: endMillis 区间结束毫秒。
     * @return: 重叠的日程事件列表。
     */
    public static List<CalendarEventInfo> findBetween(long startMillis, long endMillis) {
        // A SQLException is logged and turned into an empty list, so callers cannot tell a failure
        // from an empty window.
        try {
            ensureTable();
            return SQLiteHelper.executeQuery(FIND_BETWEEN_SQL, CalendarEventDAO::map,
                    new Object[]{startMillis, endMillis});
        } catch (SQLException ex) {
            logger.warn("load calendar events failed", ex);
            return new ArrayList<>();
        }
    }

    /**
     * 功能：按标题或备注搜索已选来源日程。
     *
     * @param: keyword 搜索关键字。
     * @param: limit 返回数量上限，非正数表示不限制。
     * @return: 命中的日程列表。
     */
    public static List<CalendarEventInfo> search(String keyword, int limit) {
        // A null or whitespace-only keyword returns an empty list without touching the database.
        String normalizedKeyword = keyword == null ? "" : keyword.trim();
        if (normalizedKeyword.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            ensureTable();
            // Example: the keyword 50%_off becomes %50\%\_off%, so its wildcard characters match
            // literally.
            String like = "%" + escapeLike(normalizedKeyword) + "%";
            // A limit of zero or below selects the unlimited query.
            if (limit > 0) {
                return SQLiteHelper.executeQuery(SEARCH_WITH_LIMIT_SQL,
                        CalendarEventDAO::map, new Object[]{like, like, limit});
            }
            return SQLiteHelper.executeQuery(SEARCH_SQL, CalendarEventDAO::map, new Object[]{like, like});
        } catch (SQLException ex) {
            logger.warn("search calendar events failed keyword={}", normalizedKeyword, ex);
            return new ArrayList<>();
        }
    }

    /**
     * Backslashes are doubled first; doing it after the other replacements would double the
     * escapes just added for % and _.
     */
    private static String escapeLike(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * 功能：查询需要触发提醒的事件。
     *
     * @param: nowMillis 当前毫秒。
     * @param: maxMillis 需要查询的最大提醒触发时间。
     * @return: 附带提醒的事件列表。
     */
    public static List<CalendarEventInfo> findUpcomingReminders(long nowMillis, long maxMillis) {
        try {
            ensureTable();
            // 提醒点落在当前扫描窗口内，或提醒点已过但事件尚未开始时返回。
            return SQLiteHelper.executeQuery(FIND_UPCOMING_REMINDERS_SQL, CalendarEventDAO::map,
                    new Object[]{nowMillis, maxMillis, nowMillis, nowMillis});
        } catch (SQLException ex) {
            logger.warn("load calendar reminder events failed", ex);
            return new ArrayList<>();
        }
    }

    /**
     * 功能：按事件 ID 查询。
     *
     * @param: id 事件标识。
     * @return: 事件对象；不存在返回 null。
     */
    public static CalendarEventInfo findById(String id) {
        // Returns null for a blank id, a missing row or a query failure alike.
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            ensureTable();
            List<CalendarEventInfo> result = SQLiteHelper.executeQuery(
                    "SELECT * FROM CalendarEvent WHERE id = ? LIMIT 1", CalendarEventDAO::map,
                    new Object[]{id});
            return result.isEmpty() ? null : result.get(0);
        } catch (SQLException ex) {
            logger.warn("find calendar event failed: {}", id, ex);
            return null;
        }
    }

    /**
     * 功能：删除本地事件；远端事件可写墓碑。
     *
     * @param: id 事件标识。
     * @param: tombstoneRemote 是否为远端事件写入墓碑。
     * @return: 无显式返回值。
     */
    public static void delete(String id, boolean tombstoneRemote) throws SQLException {
        // A tombstone is written only when the row exists, the flag is set and the row is remote;
        // the row delete runs in every case.
        ensureTable();
        CalendarEventInfo event = findById(id);
        if (event != null && tombstoneRemote && event.isRemote()) {
            // INSERT OR REPLACE keyed on event_id, so deleting the same event again refreshes
            // deleted_at instead of failing.
            SQLiteHelper.executeUpdate("INSERT OR REPLACE INTO CalendarEventTombstone(event_id, source_key, uid, " +
                            "start_millis, deleted_at) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)",
                    event.getId(), event.getSourceKey(), event.getUid(), event.getStartMillis());
        }
        SQLiteHelper.executeUpdate("DELETE FROM CalendarEvent WHERE id = ?", id);
    }

    /**
     * 功能：删除来源下所有事件。
     *
     * @param: sourceKey 日历来源标识。
     * @return: 无显式返回值。
     */
    public static void deleteBySource(String sourceKey) throws SQLException {
        ensureTable();
        // Removes local and remote rows of the source alike, writes no tombstones and leaves the
        // tombstone table unchanged.
        SQLiteHelper.executeUpdate("DELETE FROM CalendarEvent WHERE source_key = ?", sourceKey);
    }

    /**
     * 功能：统计来源下事件数量。
     *
     * @param: sourceKey 日历来源标识。
     * @return: 事件数量。
     */
    public static int countBySource(String sourceKey) throws SQLException {
        ensureTable();
        // COUNT returns a single row; the isEmpty guard falls back to 0.
        List<Integer> result = SQLiteHelper.executeQuery(
                "SELECT COUNT(*) FROM CalendarEvent WHERE source_key = ?", rs -> rs.getInt(1),
                new Object[]{sourceKey});
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * The row callback fills the set as a side effect and returns null, so the list returned by
     * executeQuery is ignored.
     */
    private static Set<String> findTombstoneIds(String sourceKey) throws SQLException {
        Set<String> result = new HashSet<>();
        SQLiteHelper.executeQuery("SELECT event_id FROM CalendarEventTombstone WHERE source_key = ?", rs -> {
            result.add(rs.getString("event_id"));
            return null;
        }, new Object[]{sourceKey});
        return result;
    }

    /**
     * Builds an event from the current row; it is the row mapper shared by every query in this
     * class that returns events.
     */
    private static CalendarEventInfo map(ResultSet rs) throws SQLException {
        CalendarEventInfo event = new CalendarEventInfo();
        event.setId(rs.getString("id"));
        event.setSourceKey(rs.getString("source_key"));
        event.setCalendarId(rs.getString("calendar_id"));
        event.setUserId(rs.getString("user_id"));
        event.setUid(rs.getString("uid"));
        event.setTitle(rs.getString("title"));
        event.setDescription(rs.getString("description"));
        event.setLocation(rs.getString("location"));
        event.setUrl(rs.getString("url"));
        event.setStartMillis(rs.getLong("start_millis"));
        event.setEndMillis(rs.getLong("end_millis"));
        event.setAllDay(rs.getInt("all_day") == 1);
        event.setAttachmentsJson(rs.getString("attachments_json"));
        event.setStickColor(rs.getString("stick_color"));
        event.setBgColor(rs.getString("bg_color"));
        event.setTextColor(rs.getString("text_color"));
        event.setStickDarkColor(rs.getString("stick_dark_color"));
        event.setBgDarkColor(rs.getString("bg_dark_color"));
        event.setTextDarkColor(rs.getString("text_dark_color"));
        // getDouble and getInt return 0 for SQL NULL, so wasNull is checked right after each read
        // to restore null and keep a stored 0 distinct from a missing value.
        double lat = rs.getDouble("geo_lat");
        event.setGeoLat(rs.wasNull() ? null : lat);
        double lon = rs.getDouble("geo_lon");
        event.setGeoLon(rs.wasNull() ? null : lon);
        int trigger = rs.getInt("trigger_minutes");
        event.setTriggerMinutes(rs.wasNull() ? null : trigger);
        event.setEtag(rs.getString("etag"));
        event.setRawPropsJson(rs.getString("raw_props_json"));
        event.setRemote(rs.getInt("remote") == 1);
        event.setDeleted(rs.getInt("deleted") == 1);
        return event;
    }

    /**
     * 增量同步统计。
     */
    public record EventSyncStats(int added, int updated, int deleted, int unchanged,
                                 int tombstoned, long elapsedMillis) {
        /**
         * All-zero statistics, returned when sync is skipped for a blank source key.
         */
        public static EventSyncStats empty() {
            return new EventSyncStats(0, 0, 0, 0, 0, 0L);
        }

        /**
         * Counts only rows written: additions, updates and deletions.
         */
        public int writeCount() {
            return added + updated + deleted;
        }

        /**
         * True when at least one row was written.
         */
        public boolean hasChanges() {
            return writeCount() > 0;
        }
    }
}
