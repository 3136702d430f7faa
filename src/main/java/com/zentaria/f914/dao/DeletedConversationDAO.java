/*
 * Keeps one deletion time per conversation in the DeletedConversation table. markDeleted writes
 * it, findDeletedAt reads it and clear removes it. All three normalize the room id first, so ids
 * that differ only in case or surrounding spaces share one row.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;

import org.apache.commons.lang3.StringUtils;

/**
 * Locally persists deletion timestamps of conversations, keyed by lower-cased room id.
 */
public final class DeletedConversationDAO {

    private DeletedConversationDAO() {
    }

    /**
     * A blank id, including null, is rejected with IllegalArgumentException. Otherwise INSERT OR
     * REPLACE overwrites any conflicting row with the new time.
     */
    public static void markDeleted(String roomId, long deletedAtEpochMillis) throws SQLException {
        String normalizedRoomId = normalizeRoomId(roomId);
        if (StringUtils.isBlank(normalizedRoomId)) {
            throw new IllegalArgumentException("roomId must not be blank");
        }
        SQLiteHelper.executeUpdate(
                "INSERT OR REPLACE INTO DeletedConversation(roomId, deletedAtEpochMillis) VALUES (?, ?)",
                normalizedRoomId, deletedAtEpochMillis);
    }

    /**
     * A blank id returns empty without running a query. When rows exist, the first value is used.
     */
    public static OptionalLong findDeletedAt(String roomId) throws SQLException {
        String normalizedRoomId = normalizeRoomId(roomId);
        if (StringUtils.isBlank(normalizedRoomId)) {
            return OptionalLong.empty();
        }
        List<Long> values = SQLiteHelper.executeQuery(
                "SELECT deletedAtEpochMillis FROM DeletedConversation WHERE roomId = ?",
                resultSet -> resultSet.getLong(1),
                normalizedRoomId);
        return values.isEmpty() ? OptionalLong.empty() : OptionalLong.of(values.get(0));
    }

    public static void clear(String roomId) throws SQLException {
        String normalizedRoomId = normalizeRoomId(roomId);
        if (StringUtils.isNotBlank(normalizedRoomId)) {
            SQLiteHelper.executeUpdate(
                    "DELETE FROM DeletedConversation WHERE roomId = ?", normalizedRoomId);
        }
    }

    /**
     * Example: "  Room-A " becomes "room-a", and null becomes an empty string. Locale.ROOT keeps
     * the lower-casing independent of the default locale.
     */
    private static String normalizeRoomId(String roomId) {
        return StringUtils.trimToEmpty(roomId).toLowerCase(Locale.ROOT);
    }
}
