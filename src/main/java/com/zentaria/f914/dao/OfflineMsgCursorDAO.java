/*
 * Persists one offline-message cursor per user in OfflineMsgCursor and can rebuild a cursor from
 * the OFFMSG:-prefixed ids kept in OffMsgId. Both finders return Optional.empty for a blank
 * username, an unparsable value, or any exception, which is logged through LogSanitizer. save and
 * deleteByUsername propagate SQLException.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.chat.OfflineMsgCursor;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class OfflineMsgCursorDAO {

    /**
     * INSERT OR REPLACE deletes any row that clashes on a unique key before inserting, so a save
     * overwrites the stored cursor instead of failing.
     */
    private static final String SAVE_CURSOR_SQL = String.join(" ",
            "INSERT OR REPLACE INTO OfflineMsgCursor",
            "(username, cursorId, cursorDate, serverTimestamp, updatedAt)",
            "VALUES (?, ?, ?, ?, ?)");

    /**
     * 根据用户名查询
     *
     * @param username 用户名
     */
    public static Optional<OfflineMsgCursor> findByUsername(String username) {
        if (StringUtils.isBlank(username)) {
            return Optional.empty();
        }
        try {
            String sql = "SELECT cursorId FROM OfflineMsgCursor WHERE username = ?";
            // parse yields an Optional per row, so an unparsable cursorId surfaces as empty rather
            // than as an error. Only the first row is used.
            List<Optional<OfflineMsgCursor>> results = SQLiteHelper.executeQuery(sql,
                    rs -> OfflineMsgCursor.parse(rs.getString("cursorId")),
                    username
            );
            return results.isEmpty() ? Optional.empty() : results.get(0);

        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            return Optional.empty();
        }
    }

    public static Optional<OfflineMsgCursor> findLatestFromOffMsgId(String username) {
        if (StringUtils.isBlank(username)) {
            return Optional.empty();
        }
        try {
            // Every prefixed id in the table is scanned. Ids that fail to parse or belong to
            // another user map to empty, and the survivor with the greatest server time wins.
            String sql = "SELECT msgId FROM OffMsgId WHERE msgId LIKE 'OFFMSG:%'";
            List<Optional<OfflineMsgCursor>> candidates = SQLiteHelper.executeQuery(sql,
                    rs -> OfflineMsgCursor.parse(rs.getString("msgId"))
                            .filter(cursor -> cursor.isForUser(username)),
                    new Object[0]
            );
            return candidates.stream()
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .max(OfflineMsgCursor.BY_SERVER_TIME);

        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            return Optional.empty();
        }
    }

    public static void save(OfflineMsgCursor cursor) throws SQLException {
        if (cursor == null || StringUtils.isBlank(cursor.getUsername())) {
            return;
        }
        SQLiteHelper.executeUpdate(SAVE_CURSOR_SQL,
                cursor.getUsername(),
                cursor.getRawId(),
                cursor.getDay(),
                cursor.getTimestamp(),
                new Timestamp(System.currentTimeMillis()));
    }

    public static void deleteByUsername(String username) throws SQLException {
        if (StringUtils.isBlank(username)) {
            return;
        }
        SQLiteHelper.executeUpdate("DELETE FROM OfflineMsgCursor WHERE username = ?", username);
    }
}
