/*
 * Stores and reads per-user emoji reactions on room messages in the SQLite MessageReaction table.
 * Every public method first rejects blank input, then passes the caller's message id or key
 * through MessageRelationKeyResolver to get a (legacyId, messageKey) pair. It then matches rows
 * where either msg_key or msg_id equals that pair, with room_id compared case-insensitively. The
 * two writers, toggleReaction and replaceUserReactions, do their read-and-write or
 * delete-and-insert inside one SQLiteHelper transaction. Readers return rows in rowid order, which
 * is insertion order.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.util.SQLiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * MessageReaction 表访问对象。
 */
public final class MessageReactionDAO {

    /**
     * Ordering by rowid keeps users inside each emoji in the order they reacted. Together with the
     * LinkedHashMap in findGroupedByMessage, it also orders the groups by when each emoji was
     * first used.
     */
    private static final String FIND_GROUPED_SQL = String.join(" ",
            "SELECT emoji_id, user_jid FROM MessageReaction",
            "WHERE room_id = ? COLLATE NOCASE AND (msg_key = ? OR msg_id = ?)",
            "ORDER BY rowid ASC");

    private static final String FIND_BY_USER_SQL = String.join(" ",
            "SELECT emoji_id FROM MessageReaction",
            "WHERE room_id = ? COLLATE NOCASE AND (msg_key = ? OR msg_id = ?) AND lower(user_jid) = lower(?)",
            "ORDER BY rowid ASC");

    private static final String HAS_REACTION_SQL = String.join(" ",
            "SELECT 1 FROM MessageReaction",
            "WHERE room_id = ? COLLATE NOCASE AND (msg_key = ? OR msg_id = ?) AND lower(user_jid) = lower(?)",
            "AND emoji_id = ? LIMIT 1");

    private static final String DELETE_REACTION_SQL = String.join(" ",
            "DELETE FROM MessageReaction",
            "WHERE room_id = ? COLLATE NOCASE AND (msg_key = ? OR msg_id = ?) AND lower(user_jid) = lower(?)",
            "AND emoji_id = ?");

    private static final String DELETE_USER_REACTIONS_SQL = String.join(" ",
            "DELETE FROM MessageReaction",
            "WHERE room_id = ? COLLATE NOCASE AND (msg_key = ? OR msg_id = ?) AND lower(user_jid) = lower(?)");

    /**
     * The column order here puts msg_id second and msg_key third, the reverse of the WHERE clauses
     * above, so insert binders pass legacyId before messageKey. OR IGNORE skips, without error, a
     * row that would break a unique constraint, and that row counts as zero updated rows.
     */
    private static final String INSERT_REACTION_SQL = String.join(" ",
            "INSERT OR IGNORE INTO MessageReaction",
            "(room_id, msg_id, msg_key, user_jid, emoji_id, created_at) VALUES (?, ?, ?, ?, ?, ?)");

    private MessageReactionDAO() {
    }

    /**
     * 查询某条消息的汇总表态数据。
     */
    public static List<ReactionGroup> findGroupedByMessage(String roomId, String msgId) throws SQLException {
        // Blank room or message returns an empty immutable list without touching the database.
        if (StringUtils.isAnyBlank(roomId, msgId)) {
            return List.of();
        }
        // When the resolver finds no message key, msg_key = NULL is never true in SQL, so only the
        // msg_id branch can match.
        var target = MessageRelationKeyResolver.resolve(roomId, msgId);
        List<ReactionRow> rows = SQLiteHelper.executeQuery(FIND_GROUPED_SQL,
                rs -> new ReactionRow(rs.getString("emoji_id"), rs.getString("user_jid")),
                roomId, target.messageKey(), target.legacyId());
        // Rows with a blank emoji are dropped. For example, rows (e1,a), (e2,b), (e1,c) become
        // [e1:[a,c], e2:[b]].
        Map<String, List<String>> grouped = new LinkedHashMap<>();
        for (ReactionRow row : rows) {
            if (StringUtils.isBlank(row.emojiId())) {
                continue;
            }
            grouped.computeIfAbsent(row.emojiId(), ignored -> new java.util.ArrayList<>()).add(row.userJid());
        }
        List<ReactionGroup> result = new java.util.ArrayList<>();
        grouped.forEach((emojiId, users) -> result.add(new ReactionGroup(emojiId, users)));
        return result;
    }

    /**
     * 查询某个用户对某条消息已经打过的表态 ID。
     */
    public static List<String> findEmojiIdsByUser(String roomId, String msgId, String userJid) throws SQLException {
        if (StringUtils.isAnyBlank(roomId, msgId, userJid)) {
            return List.of();
        }
        var target = MessageRelationKeyResolver.resolve(roomId, msgId);
        return SQLiteHelper.executeQuery(FIND_BY_USER_SQL,
                rs -> rs.getString("emoji_id"),
                roomId, target.messageKey(), target.legacyId(), userJid);
    }

    /**
     * 判断指定用户是否已经对某条消息的某个表态打过标记。
     */
    public static boolean hasReaction(String roomId, String msgId, String userJid, String emojiId) throws SQLException {
        if (StringUtils.isAnyBlank(roomId, msgId, userJid, emojiId)) {
            return false;
        }
        var target = MessageRelationKeyResolver.resolve(roomId, msgId);
        // The mapper yields 1 per row and the query has LIMIT 1, so the list is either empty or a
        // single element. user_jid is compared through lower() on both sides, so userJid needs no
        // normalising here.
        return !SQLiteHelper.executeQuery(HAS_REACTION_SQL,
                rs -> 1,
                roomId, target.messageKey(), target.legacyId(), userJid, emojiId).isEmpty();
    }

    /**
     * 切换指定用户对某个表态的激活状态。
     *
     * @return true 表示本次新增表态；false 表示本次取消表态。
     */
    public static boolean toggleReaction(String roomId, String msgId, String userJid, String emojiId) throws SQLException {
        // Blank input returns false without touching the table, the same value that means a
        // removal.
        if (StringUtils.isAnyBlank(roomId, msgId, userJid, emojiId)) {
            return false;
        }
        var target = MessageRelationKeyResolver.resolve(roomId, msgId);
        // A one-element array lets the transaction lambda report its outcome, because a captured
        // local must be effectively final.
        final boolean[] added = {false};
        // Stored user_jid values are this trimmed lower-case form. The SQL lower() does not trim,
        // so trimming here is what makes " Bob@x" and "bob@x" the same user.
        String normalizedUser = normalizeJid(userJid);
        // The existence check and the following delete or insert run on one connection inside one
        // transaction, so they act as one unit of work.
        SQLiteHelper.executeTransaction(conn -> {
            boolean exists;
            try (var select = conn.prepareStatement(HAS_REACTION_SQL)) {
                select.setString(1, roomId);
                select.setString(2, target.messageKey());
                select.setString(3, target.legacyId());
                select.setString(4, normalizedUser);
                select.setString(5, emojiId);
                try (ResultSet rs = select.executeQuery()) {
                    exists = rs.next();
                }
            }
            if (exists) {
                try (var delete = conn.prepareStatement(DELETE_REACTION_SQL)) {
                    delete.setString(1, roomId);
                    delete.setString(2, target.messageKey());
                    delete.setString(3, target.legacyId());
                    delete.setString(4, normalizedUser);
                    delete.setString(5, emojiId);
                    delete.executeUpdate();
                }
                added[0] = false;
            } else {
                try (var insert = conn.prepareStatement(INSERT_REACTION_SQL)) {
                    insert.setString(1, roomId);
                    insert.setString(2, target.legacyId());
                    insert.setString(3, target.messageKey());
                    insert.setString(4, normalizedUser);
                    insert.setString(5, emojiId);
                    // created_at comes from the local clock at the moment of the toggle.
                    insert.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
                    insert.executeUpdate();
                }
                added[0] = true;
            }
        });
        return added[0];
    }

    /**
     * Makes the given list the complete set of this user's reactions on the message: all existing
     * rows for the user are deleted, then each remaining emoji is inserted. A null or empty list
     * therefore just clears them.
     */
    public static void replaceUserReactions(String roomId,
                                            String msgId,
                                            String userJid,
                                            List<String> emojiIds) throws SQLException {
        if (StringUtils.isAnyBlank(roomId, msgId, userJid)) {
            return;
        }
        var target = MessageRelationKeyResolver.resolve(roomId, msgId);
        String normalizedUser = normalizeJid(userJid);
        // Blank ids are removed and duplicates collapse to their first occurrence, so ["a", " ",
        // "a", "b"] becomes ["a", "b"].
        List<String> safeEmojiIds = emojiIds == null
                ? List.of()
                : emojiIds.stream()
                .filter(StringUtils::isNotBlank)
                .distinct()
                .toList();
        // These counters exist only for the trace log written after the transaction.
        final int[] deletedRows = {0};
        final int[] insertedRows = {0};
        SQLiteHelper.executeTransaction(conn -> {
            try (var delete = conn.prepareStatement(DELETE_USER_REACTIONS_SQL)) {
                delete.setString(1, roomId);
                delete.setString(2, target.messageKey());
                delete.setString(3, target.legacyId());
                delete.setString(4, normalizedUser);
                deletedRows[0] = delete.executeUpdate();
            }
            // This returns from the lambda only, so the delete above still stands as the
            // transaction's work.
            if (safeEmojiIds.isEmpty()) {
                return;
            }
            try (var insert = conn.prepareStatement(INSERT_REACTION_SQL)) {
                // One timestamp is shared by every row of the batch.
                Timestamp now = new Timestamp(System.currentTimeMillis());
                for (String emojiId : safeEmojiIds) {
                    insert.setString(1, roomId);
                    insert.setString(2, target.legacyId());
                    insert.setString(3, target.messageKey());
                    insert.setString(4, normalizedUser);
                    insert.setString(5, emojiId);
                    insert.setTimestamp(6, now);
                    insert.addBatch();
                }
                int[] results = insert.executeBatch();
                int sum = 0;
                // SUCCESS_NO_INFO means the driver ran the row but gave no count, so it counts as
                // 1. Zero (an ignored duplicate) and EXECUTE_FAILED add nothing, so [1,
                // SUCCESS_NO_INFO, 0] sums to 2.
                for (int result : results) {
                    if (result > 0) {
                        sum += result;
                    } else if (result == Statement.SUCCESS_NO_INFO) {
                        sum += 1;
                    }
                }
                insertedRows[0] = sum;
            }
        });
        // Logged only after the transaction returns without throwing. The msgId field shows the
        // resolved legacy id, not the caller's argument.
        LoggerFactory.getLogger("REACTION_TRACE").info("[Store] dao replace roomId={} msgId={} userJid={} deleteRows={} insertRows={} targetEmojiIds={}",
                roomId,
                target.legacyId(),
                normalizedUser,
                deletedRows[0],
                insertedRows[0],
                safeEmojiIds);
    }

    /**
     * 删除指定消息下的全部表态。
     */
    public static void deleteByMessage(String roomId, String msgId) throws SQLException {
        if (StringUtils.isAnyBlank(roomId, msgId)) {
            return;
        }
        // Removes every user's reactions on the message, under either the key or the legacy id.
        var target = MessageRelationKeyResolver.resolve(roomId, msgId);
        SQLiteHelper.executeUpdate(
                "DELETE FROM MessageReaction WHERE room_id = ? COLLATE NOCASE AND (msg_key = ? OR msg_id = ?)",
                roomId, target.messageKey(), target.legacyId()
        );
    }

    private static String normalizeJid(String jid) {
        return StringUtils.defaultString(jid).trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * count() treats a null user list as zero.
     */
    public record ReactionGroup(String emojiId, List<String> userJids) {
        public int count() {
            return userJids == null ? 0 : userJids.size();
        }
    }

    /**
     * Holds one raw query row before it is grouped by emoji.
     */
    private record ReactionRow(String emojiId, String userJid) {
    }
}
