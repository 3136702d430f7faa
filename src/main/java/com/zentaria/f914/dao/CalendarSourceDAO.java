/*
 * Persists calendar sources in the SQLite table CalendarSource, keyed by source_key. Every public
 * method except the constructor first calls ensureTable, which creates the table and index if
 * needed, so no separate setup step is required. Read methods log an SQLException and return an
 * empty list, null or an empty set, while write methods pass it to the caller.
 * deleteRemoteSourcesNotIn also removes the events of each deleted source through
 * CalendarEventDAO.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.CalendarSourceInfo;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarSourceDAO {

    private static final Logger logger = LoggerFactory.getLogger(CalendarSourceDAO.class);
    /**
     * On a key conflict every column is overwritten from the new row, so null fields in the saved
     * info replace stored values.
     */
    private static final String SAVE_SOURCE_SQL = String.join(" ",
            "INSERT INTO CalendarSource(source_key, calendar_id, user_id, display_name, color, properties_json, ctag, selected, source_type, ics_content, synced_at)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "ON CONFLICT(source_key) DO UPDATE SET",
            "calendar_id = excluded.calendar_id,",
            "user_id = excluded.user_id,",
            "display_name = excluded.display_name,",
            "color = excluded.color,",
            "properties_json = excluded.properties_json,",
            "ctag = excluded.ctag,",
            "selected = excluded.selected,",
            "source_type = excluded.source_type,",
            "ics_content = excluded.ics_content,",
            "synced_at = excluded.synced_at");

    private CalendarSourceDAO() {
    }

    public static void ensureTable() throws SQLException {
        // The class lock serializes table creation within this JVM. Both statements use IF NOT
        // EXISTS, so repeated calls are harmless.
        synchronized (CalendarSourceDAO.class) {
            SQLiteHelper.executeUpdate("CREATE TABLE IF NOT EXISTS CalendarSource ("
                    + "source_key TEXT PRIMARY KEY, "
                    + "calendar_id TEXT, "
                    + "user_id TEXT, "
                    + "display_name TEXT, "
                    + "color TEXT, "
                    + "properties_json TEXT, "
                    + "ctag TEXT, "
                    + "selected INTEGER DEFAULT 1, "
                    + "source_type TEXT DEFAULT 'remote', "
                    + "ics_content TEXT, "
                    + "synced_at INTEGER DEFAULT 0"
                    + ")");
            SQLiteHelper.executeUpdate("CREATE INDEX IF NOT EXISTS idx_CalendarSource_selected ON CalendarSource(selected)");
        }
    }

    public static List<CalendarSourceInfo> findAll() {
        try {
            ensureTable();
            // Sorted by source_type first, then by display name ignoring case.
            return SQLiteHelper.executeQuery("SELECT * FROM CalendarSource ORDER BY source_type, display_name COLLATE NOCASE", CalendarSourceDAO::map);
        } catch (SQLException ex) {
            logger.warn("load calendar sources failed", ex);
            return new ArrayList<>();
        }
    }

    public static CalendarSourceInfo findByKey(String sourceKey) {
        // A null or blank key returns null without touching the database.
        if (sourceKey == null || sourceKey.isBlank()) return null;
        try {
            ensureTable();
            List<CalendarSourceInfo> result = SQLiteHelper.executeQuery(
                    "SELECT * FROM CalendarSource WHERE source_key = ? LIMIT 1",
                    CalendarSourceDAO::map,
                    sourceKey);
            return result.isEmpty() ? null : result.get(0);
        } catch (SQLException ex) {
            logger.warn("find calendar source failed: {}", sourceKey, ex);
            return null;
        }
    }

    public static Set<String> findSelectedKeys() {
        Set<String> result = new HashSet<>();
        try {
            ensureTable();
            // The row callback fills result as a side effect and returns null, so the list
            // returned by executeQuery is ignored. The method never returns null.
            SQLiteHelper.executeQuery("SELECT source_key FROM CalendarSource WHERE selected = 1", rs -> {
                result.add(rs.getString("source_key"));
                return null;
            });
        } catch (SQLException ex) {
            logger.warn("load selected calendar source keys failed", ex);
        }
        return result;
    }

    public static void saveOrUpdate(CalendarSourceInfo info) throws SQLException {
        // A null info or a null or blank key is ignored silently.
        if (info == null || info.getSourceKey() == null || info.getSourceKey().isBlank()) return;
        ensureTable();
        SQLiteHelper.executeUpdate(SAVE_SOURCE_SQL,
                info.getSourceKey(),
                info.getCalendarId(),
                info.getUserId(),
                info.getDisplayName(),
                info.getColor(),
                info.getPropertiesJson(),
                info.getCtag(),
                info.isSelected() ? 1 : 0,
                info.getSourceType(),
                info.getIcsContent(),
                info.getSyncedAt());
    }

    /**
     * There is no blank-key check here; an unknown key updates zero rows without an error.
     */
    public static void updateSelected(String sourceKey, boolean selected) throws SQLException {
        ensureTable();
        SQLiteHelper.executeUpdate("UPDATE CalendarSource SET selected = ? WHERE source_key = ?",
                selected ? 1 : 0, sourceKey);
    }

    /**
     * Only sources whose type is "remote" are candidates, so local sources are kept. If findAll
     * fails it returns an empty list and nothing is deleted. Each source row is deleted before its
     * events.
     */
    public static void deleteRemoteSourcesNotIn(Set<String> sourceKeys) throws SQLException {
        ensureTable();
        List<CalendarSourceInfo> sources = findAll();
        for (CalendarSourceInfo source : sources) {
            if ("remote".equals(source.getSourceType()) && !sourceKeys.contains(source.getSourceKey())) {
                SQLiteHelper.executeUpdate("DELETE FROM CalendarSource WHERE source_key = ?", source.getSourceKey());
                CalendarEventDAO.deleteBySource(source.getSourceKey());
            }
        }
    }

    /**
     * Removes only the source row; unlike deleteRemoteSourcesNotIn, its events are left in place.
     */
    public static void deleteByKey(String sourceKey) throws SQLException {
        if (sourceKey == null || sourceKey.isBlank()) return;
        ensureTable();
        SQLiteHelper.executeUpdate("DELETE FROM CalendarSource WHERE source_key = ?", sourceKey);
    }

    private static CalendarSourceInfo map(ResultSet rs) throws SQLException {
        CalendarSourceInfo info = new CalendarSourceInfo();
        info.setSourceKey(rs.getString("source_key"));
        info.setCalendarId(rs.getString("calendar_id"));
        info.setUserId(rs.getString("user_id"));
        info.setDisplayName(rs.getString("display_name"));
        info.setColor(rs.getString("color"));
        info.setPropertiesJson(rs.getString("properties_json"));
        info.setCtag(rs.getString("ctag"));
        // Only 1 reads as selected; NULL gives 0 from getInt and so reads as unselected.
        info.setSelected(rs.getInt("selected") == 1);
        info.setSourceType(rs.getString("source_type"));
        info.setIcsContent(rs.getString("ics_content"));
        // A NULL synced_at reads as 0.
        info.setSyncedAt(rs.getLong("synced_at"));
        return info;
    }
}
