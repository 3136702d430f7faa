/*
 * Records per-message tombstones in DeletedMessage, keyed by room id and message id, with an
 * optional message key stored alongside. markDeleted writes only the tombstone, and isDeleted
 * looks one up by id or key. deleteLocally writes a tombstone and removes the message with its
 * RoomRead and MessageReaction rows inside one SQLiteHelper.executeTransaction call. Room ids are
 * canonicalized and lower-cased, and the queries also compare them with COLLATE NOCASE.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/** Local tombstones for deleted messages. */
public final class DeletedMessageDAO {

    private DeletedMessageDAO() {
    }

    /**
     * A blank room or message id throws IllegalArgumentException. A blank key is stored as null,
     * and the upsert then keeps any key already recorded. For example, marking with key k1 and
     * later with no key leaves k1 in place while the time is replaced.
     */
    public static void markDeleted(String roomId, String messageId, String messageKey,
                                   long deletedAtEpochMillis) throws SQLException {
        String normalizedRoomId = normalizeRoomId(roomId);
        String normalizedMessageId = StringUtils.trimToEmpty(messageId);
        if (StringUtils.isAnyBlank(normalizedRoomId, normalizedMessageId)) {
            throw new IllegalArgumentException("roomId and messageId must not be blank");
        }
        SQLiteHelper.executeUpdate(
                tombstoneUpsertSql(),
                normalizedRoomId,
                normalizedMessageId,
                StringUtils.trimToNull(messageKey),
                deletedAtEpochMillis);
    }

    /**
     * Returns false without a query unless the room id is set and at least one of message id or
     * key is set. A row matches on message id, or on message key when the key is non-empty.
     */
    public static boolean isDeleted(String roomId, String messageId, String messageKey) throws SQLException {
        String normalizedRoomId = normalizeRoomId(roomId);
        String normalizedMessageId = StringUtils.trimToEmpty(messageId);
        String normalizedMessageKey = StringUtils.trimToEmpty(messageKey);
        if (StringUtils.isBlank(normalizedRoomId)
                || (StringUtils.isBlank(normalizedMessageId) && StringUtils.isBlank(normalizedMessageKey))) {
            return false;
        }
        // The key is bound twice. The first copy feeds the ? <> '' guard, so an empty key never
        // matches rows by key.
        List<Integer> matches = SQLiteHelper.executeQuery(
                "SELECT 1 FROM DeletedMessage WHERE roomId = ? COLLATE NOCASE "
                        + "AND (messageId = ? OR (? <> '' AND messageKey = ?)) LIMIT 1",
                resultSet -> resultSet.getInt(1),
                normalizedRoomId, normalizedMessageId, normalizedMessageKey, normalizedMessageKey);
        return !matches.isEmpty();
    }

    /** Records a tombstone, then deletes the local message with its reads and reactions in one transaction. */
    public static int deleteLocally(String roomId, String messageId,
                                    long deletedAtEpochMillis) throws SQLException {
        // A blank room or message id returns 0 without opening a transaction. Otherwise the result
        // is the number of Messages rows deleted. That number is 0 when no message matched, even
        // though a tombstone is still written.
        String normalizedRoomId = normalizeRoomId(roomId);
        String normalizedMessageId = StringUtils.trimToEmpty(messageId);
        if (StringUtils.isAnyBlank(normalizedRoomId, normalizedMessageId)) {
            return 0;
        }
        // A one-element array holds the count, because the lambda cannot assign a local variable
        // of the enclosing method.
        final int[] deleted = new int[]{0};
        SQLiteHelper.executeTransaction(connection -> {
            // The key is read before the row is deleted, because it is needed for the tombstone
            // and for clearing reads and reactions stored by key.
            String messageKey = null;
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT msgKey FROM Messages WHERE roomId = ? COLLATE NOCASE AND msgId = ? LIMIT 1")) {
                select.setString(1, normalizedRoomId);
                select.setString(2, normalizedMessageId);
                try (ResultSet resultSet = select.executeQuery()) {
                    if (resultSet.next()) {
                        messageKey = StringUtils.trimToNull(resultSet.getString(1));
                    }
                }
            }
            // The tombstone is written before the message is removed. A null key here keeps any
            // key already on the tombstone.
            try (PreparedStatement tombstone = connection.prepareStatement(tombstoneUpsertSql())) {
                tombstone.setString(1, normalizedRoomId);
                tombstone.setString(2, normalizedMessageId);
                tombstone.setString(3, messageKey);
                tombstone.setLong(4, deletedAtEpochMillis);
                tombstone.executeUpdate();
            }
            deleteRelations(connection, normalizedRoomId, normalizedMessageId, messageKey);
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM Messages WHERE roomId = ? COLLATE NOCASE AND msgId = ?")) {
                delete.setString(1, normalizedRoomId);
                delete.setString(2, normalizedMessageId);
                deleted[0] = delete.executeUpdate();
            }
        });
        return deleted[0];
    }

    /**
     * On a repeat of the same room and message id, the existing row is updated. The time always
     * takes the new value, and the key takes the new value only when it is non-blank after
     * trimming.
     */
    private static String tombstoneUpsertSql() {
        return "INSERT INTO DeletedMessage(roomId, messageId, messageKey, deletedAtEpochMillis) "
                + "VALUES (?, ?, ?, ?) "
                + "ON CONFLICT(roomId, messageId) DO UPDATE SET "
                + "messageKey = COALESCE(NULLIF(trim(excluded.messageKey), ''), DeletedMessage.messageKey), "
                + "deletedAtEpochMillis = excluded.deletedAtEpochMillis";
    }

    private static void deleteRelations(Connection connection, String roomId,
                                        String messageId, String messageKey) throws SQLException {
        // A null key becomes an empty string so the ? <> '' guard turns off key matching. In that
        // case only rows with the same message id are deleted.
        String normalizedMessageKey = StringUtils.defaultString(messageKey);
        try (PreparedStatement deleteReads = connection.prepareStatement(
                "DELETE FROM RoomRead WHERE roomId = ? COLLATE NOCASE "
                        + "AND (msgId = ? OR (? <> '' AND msgKey = ?))")) {
            deleteReads.setString(1, roomId);
            deleteReads.setString(2, messageId);
            deleteReads.setString(3, normalizedMessageKey);
            deleteReads.setString(4, normalizedMessageKey);
            deleteReads.executeUpdate();
        }
        try (PreparedStatement deleteReactions = connection.prepareStatement(
                "DELETE FROM MessageReaction WHERE room_id = ? COLLATE NOCASE "
                        + "AND (msg_id = ? OR (? <> '' AND msg_key = ?))")) {
            deleteReactions.setString(1, roomId);
            deleteReactions.setString(2, messageId);
            deleteReactions.setString(3, normalizedMessageKey);
            deleteReactions.setString(4, normalizedMessageKey);
            deleteReactions.executeUpdate();
        }
    }

    /**
     * Lower-cases the canonical room id so that stored values match the normalized ids used by
     * every method here.
     */
    private static String normalizeRoomId(String roomId) {
        return MessageOwnershipResolver.canonicalizeRoomId(roomId).toLowerCase(Locale.ROOT);
    }
}
