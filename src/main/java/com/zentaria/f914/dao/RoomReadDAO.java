/*
 * Reads and writes RoomRead read receipts (roomId, msgId, msgKey, jid, dataTime) for room
 * messages. Most methods first pass the given message identifier through
 * MessageRelationKeyResolver. They then match rows on either the resolved msgKey or the legacy
 * msgId, so a receipt stored under either form is found. findEffectiveReaderJids merges exact
 * receipts for a message with readers inferred from receipts on the current user's own later
 * messages in the same room. The *Cached variants wrap the effective queries with fallbacks that
 * log and degrade instead of throwing. escapeLike prepares the session username for the LIKE
 * pattern in the inferred query.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.RoomRead;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RoomRead 表的資料存取物件
 */
public class RoomReadDAO {
    private static final Logger logger = LoggerFactory.getLogger(RoomReadDAO.class);
    /**
     * Returns each non-empty jid once, taking receipts stored under either the key or the id.
     * Parameters are bound in the order roomId, key, id.
     */
    private static final String EXACT_READERS_SQL = String.join(" ",
            "SELECT DISTINCT jid FROM RoomRead",
            "WHERE roomId = ? AND COALESCE(jid, '') <> '' AND (msgKey = ? OR msgId = ?)");
    /**
     * Joins the target message to messages in the same room that are from the sender pattern and
     * are not notify messages. Notify is detected by msgType or by a TYPE tag in the raw or
     * HTML-escaped body. A message counts as newer if its date is later, or if it has the same
     * date and a rowid no smaller than the target's, so the target itself qualifies when sent by
     * self. Receipts join on any cross-match of key and id. Parameters: roomId, target id, target
     * key, sender pattern.
     */
    private static final String INFERRED_READERS_SQL = String.join(" ",
            "SELECT DISTINCT rr.jid FROM Messages target",
            "JOIN Messages newer ON newer.roomId = target.roomId",
            "JOIN RoomRead rr ON rr.roomId = newer.roomId",
            "AND (rr.msgKey = newer.msgKey OR rr.msgId = newer.msgId",
            "OR rr.msgKey = newer.msgId OR rr.msgId = COALESCE(newer.msgKey, ''))",
            "WHERE target.roomId = ? AND (target.msgId = ? OR COALESCE(target.msgKey, '') = ?)",
            "AND newer.msgfrom LIKE ? ESCAPE '\\'",
            "AND COALESCE(newer.msgType, '') <> 'notify'",
            "AND NOT (COALESCE(newer.body, '') LIKE '%<TYPE>notify</TYPE>%'",
            "OR COALESCE(newer.body, '') LIKE '%&lt;TYPE&gt;notify&lt;/TYPE&gt;%')",
            "AND (newer.date > target.date",
            "OR (newer.date = target.date AND newer.rowid >= target.rowid))",
            "AND COALESCE(rr.jid, '') <> ''");

    /**
     * 新增 RoomRead 資料
     */
    public static int insert(RoomRead roomRead) throws SQLException {
        // Stores the resolver's legacyId and messageKey instead of the raw msgId. Unlike the
        // four-argument overload, it uses plain INSERT and lets SQLException reach the caller.
        MessageRelationKeyResolver.MessageReference target =
                MessageRelationKeyResolver.resolve(roomRead.getRoomId(), roomRead.getMsgId());
        String sql = "INSERT INTO RoomRead (roomId, msgId, msgKey, jid, dataTime) VALUES (?, ?, ?, ?, ?)";
        return SQLiteHelper.executeUpdate(sql, roomRead.getRoomId(), target.legacyId(),
                target.messageKey(), roomRead.getJid(), roomRead.getDataTime());
    }

    /**
     * 若不存在則新增 RoomRead 資料
     * @param roomId 房間 ID
     * @param msgId 訊息 ID
     * @param jid 用戶 JID
     * @param dataTime 讀取時間
     * @return 影響的行數，-1 表示發生錯誤
     */
    public static int insert(String roomId, String msgId, String jid, Timestamp dataTime) {
        // INSERT OR IGNORE skips a row that conflicts with a unique constraint and returns 0. Any
        // exception, including one from resolve, is logged and reported as -1.
        try {
            MessageRelationKeyResolver.MessageReference target =
                    MessageRelationKeyResolver.resolve(roomId, msgId);
            String sql = "INSERT OR IGNORE INTO RoomRead (roomId, msgId, msgKey, jid, dataTime) "
                    + "VALUES (?, ?, ?, ?, ?)";
            return SQLiteHelper.executeUpdate(
                    sql,
                    roomId,
                    target.legacyId(),
                    target.messageKey(),
                    jid,
                    dataTime
            );
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            return -1;
        }
    }

    /**
     * 根據房間 ID 和訊息 ID 查詢所有讀取記錄
     */
    public static List<RoomRead> findByRoomAndMsg(String roomId, String msgId) throws SQLException {
        MessageRelationKeyResolver.MessageReference target =
                MessageRelationKeyResolver.resolve(roomId, msgId);
        // The placeholders take the key before the id, matching the binding order below. The
        // mapped RoomRead carries msgId but not msgKey.
        String sql = "SELECT * FROM RoomRead WHERE roomId = ? AND (msgKey = ? OR msgId = ?) "
                + "ORDER BY dataTime ASC";
        return SQLiteHelper.executeQuery(
                sql,
                rs -> new RoomRead(
                        rs.getString("roomId"),
                        rs.getString("msgId"),
                        rs.getString("jid"),
                        rs.getTimestamp("dataTime")
                ),
                roomId,
                target.messageKey(),
                target.legacyId()
        );
    }

    /**
     * 根據 JID 查詢所有讀取記錄
     */
    public static List<RoomRead> findByJid(String jid) throws SQLException {
        // Matches the jid exactly, with no resolver step, newest first.
        String sql = "SELECT * FROM RoomRead WHERE jid = ? ORDER BY dataTime DESC";
        return SQLiteHelper.executeQuery(
            sql,
            rs -> new RoomRead(
                rs.getString("roomId"),
                rs.getString("msgId"),
                rs.getString("jid"),
                rs.getTimestamp("dataTime")
            ),
            jid
        );
    }

    /**
     * 檢查讀取記錄是否存在
     */
    public static boolean exists(String roomId, String msgId, String jid) throws SQLException {
        MessageRelationKeyResolver.MessageReference target =
                MessageRelationKeyResolver.resolve(roomId, msgId);
        // SELECT 1 with LIMIT 1 stops at the first match, because only existence matters.
        String sql = "SELECT 1 FROM RoomRead WHERE roomId = ? AND (msgKey = ? OR msgId = ?) "
                + "AND jid = ? LIMIT 1";
        List<Integer> result = SQLiteHelper.executeQuery(
            sql,
            rs -> 1,
            roomId,
            target.messageKey(),
            target.legacyId(),
            jid
        );
        return !result.isEmpty();
    }

    /**
     * 更新讀取時間
     */
    public static int updateReadTime(
            String roomId,
            String msgId,
            String jid,
            Timestamp time) throws SQLException {
        MessageRelationKeyResolver.MessageReference target =
                MessageRelationKeyResolver.resolve(roomId, msgId);
        // Updates every receipt row for this jid that matches either identifier form, and returns
        // how many rows changed.
        String sql = "UPDATE RoomRead SET dataTime = ? "
                + "WHERE roomId = ? AND (msgKey = ? OR msgId = ?) AND jid = ?";
        return SQLiteHelper.executeUpdate(sql, time, roomId, target.messageKey(),
                target.legacyId(), jid);
    }

    /**
     * 統計某個訊息的讀取人數
     */
    public static int countByMsg(String roomId, String msgId) throws SQLException {
        MessageRelationKeyResolver.MessageReference target =
                MessageRelationKeyResolver.resolve(roomId, msgId);
        // COUNT(*) counts rows, not distinct jids. A jid with receipts under both the key and the
        // id therefore counts twice here, but only once in countByMsgWithLatestFallback.
        String sql = "SELECT COUNT(*) FROM RoomRead WHERE roomId = ? AND (msgKey = ? OR msgId = ?)";
        List<Integer> result = SQLiteHelper.executeQuery(
            sql,
            rs -> rs.getInt(1),
            roomId,
            target.messageKey(),
            target.legacyId()
        );
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * 有效已讀人數，含由自己較晚訊息的已讀記錄推導出的隱含已讀。
     */
    public static int countByMsgWithLatestFallback(String roomId, String msgId) throws SQLException {
        // The size of the deduplicated set of exact and inferred readers.
        return findEffectiveReaderJids(roomId, msgId).size();
    }

    /**
     * 取得目前已知的有效已讀使用者清單。
     * 含 RoomRead 精確記錄，以及自己在 target 之後發出的訊息之已讀記錄所推導出的隱含已讀。
     */
    public static Set<String> findEffectiveReaderJids(String roomId, String msgId) throws SQLException {
        // LinkedHashSet drops duplicate jids and keeps exact readers ahead of inferred ones. The
        // same mutable set is returned for blank input.
        LinkedHashSet<String> readers = new LinkedHashSet<>();
        if (StringUtils.isBlank(roomId) || StringUtils.isBlank(msgId)) {
            return readers;
        }

        MessageBelieveModel targetMessage = MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey(roomId, msgId);
        // Prefers the stored row's trimmed msgId and msgKey, falling back to the trimmed input,
        // and the key falls back to the chosen id. With input " abc " and no stored row, both
        // become "abc". With a stored msgId "m1" and a blank key, both become "m1".
        String targetMsgId = targetMessage == null
                ? StringUtils.trimToEmpty(msgId)
                : StringUtils.defaultIfBlank(StringUtils.trimToNull(targetMessage.getMsgId()), StringUtils.trimToEmpty(msgId));
        String targetMsgKey = targetMessage == null
                ? StringUtils.trimToEmpty(msgId)
                : StringUtils.defaultIfBlank(StringUtils.trimToNull(targetMessage.getMsgKey()), targetMsgId);
        List<String> exactReaders = SQLiteHelper.executeQuery(
                EXACT_READERS_SQL,
                rs -> rs.getString("jid"),
                roomId,
                targetMsgKey,
                targetMsgId
        );
        readers.addAll(exactReaders);

        // Without a session username there are no own messages to infer from, so only exact
        // readers are returned.
        String username = BelieveManager.getSessionManager().getUsername();
        if (StringUtils.isBlank(username)) {
            return readers;
        }
        // Lower-cased and LIKE-escaped so a '%' or '_' in the username matches literally; the
        // trailing @% matches the domain and resource after the name, and no longer names.
        String selfPrefix = escapeLike(username.toLowerCase(Locale.ROOT)) + "@%";
        // The id is bound before the key to match the target clause's order. For username "A_b"
        // the pattern becomes "a\_b@%".
        List<String> inferredReaders = SQLiteHelper.executeQuery(
                INFERRED_READERS_SQL,
                rs -> rs.getString("jid"),
                roomId,
                targetMsgId,
                targetMsgKey,
                selfPrefix
        );
        readers.addAll(inferredReaders);
        return readers;
    }

    /**
     * 有效已讀人數：查詢失敗時改用 countByMsg，仍失敗則回 0，避免例外往上傳。
     */
    public static int countByMsgWithLatestFallbackCached(String roomId, String msgId) {
        // Degrades in steps: effective count, then raw row count from countByMsg, then 0. Each
        // failure is logged.
        try {
            return countByMsgWithLatestFallback(roomId, msgId);
        } catch (SQLException ex) {
            logger.warn("countByMsgWithLatestFallback failed roomId={} msgId={}", roomId, msgId, ex);
            try {
                return countByMsg(roomId, msgId);
            } catch (SQLException nestedEx) {
                logger.warn("countByMsg fallback failed roomId={} msgId={}", roomId, msgId, nestedEx);
                return 0;
            }
        }
    }

    /**
     * 有效已讀清單：查詢失敗時只取精確已讀記錄，仍失敗則回空集合。
     */
    public static Set<String> findEffectiveReaderJidsCached(String roomId, String msgId) {
        // On failure, recomputes the target id and key the same way as findEffectiveReaderJids but
        // runs only the exact query, so inferred readers are dropped. If that also fails, an empty
        // set is returned.
        try {
            return findEffectiveReaderJids(roomId, msgId);
        } catch (SQLException ex) {
            logger.warn("findEffectiveReaderJids failed roomId={} msgId={}", roomId, msgId, ex);
            try {
                MessageBelieveModel targetMessage = MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey(roomId, msgId);
                String targetMsgId = targetMessage == null
                        ? StringUtils.trimToEmpty(msgId)
                        : StringUtils.defaultIfBlank(StringUtils.trimToNull(targetMessage.getMsgId()), StringUtils.trimToEmpty(msgId));
                String targetMsgKey = targetMessage == null
                        ? StringUtils.trimToEmpty(msgId)
                        : StringUtils.defaultIfBlank(StringUtils.trimToNull(targetMessage.getMsgKey()), targetMsgId);
                List<String> exact = SQLiteHelper.executeQuery(
                        EXACT_READERS_SQL,
                        rs -> rs.getString("jid"),
                        roomId,
                        targetMsgKey,
                        targetMsgId
                );
                LinkedHashSet<String> readers = new LinkedHashSet<>();
                for (String jid : exact) {
                    if (StringUtils.isNotBlank(jid)) {
                        readers.add(jid);
                    }
                }
                return readers;
            } catch (SQLException nestedEx) {
                logger.warn("findByRoomAndMsg fallback failed roomId={} msgId={}", roomId, msgId, nestedEx);
                return new LinkedHashSet<>();
            }
        }
    }

    /**
     * 刪除某個訊息的所有讀取記錄
     */
    public static int deleteByMsg(String roomId, String msgId) throws SQLException {
        MessageRelationKeyResolver.MessageReference target =
                MessageRelationKeyResolver.resolve(roomId, msgId);
        // Only here is roomId compared with COLLATE NOCASE, so room ids that differ only in ASCII
        // letter case also match.
        String sql = "DELETE FROM RoomRead WHERE roomId = ? COLLATE NOCASE "
                + "AND (msgKey = ? OR msgId = ?)";
        return SQLiteHelper.executeUpdate(sql, roomId, target.messageKey(), target.legacyId());
    }

    /**
     * 刪除某個用戶的所有讀取記錄
     */
    public static int deleteByJid(String jid) throws SQLException {
        // Removes the jid's receipts in every room.
        String sql = "DELETE FROM RoomRead WHERE jid = ?";
        return SQLiteHelper.executeUpdate(sql, jid);
    }

    /**
     * 取得所有 RoomRead 記錄
     */
    public static List<RoomRead> findAll() throws SQLException {
        // Returns every receipt, newest first, with no filter.
        String sql = "SELECT * FROM RoomRead ORDER BY dataTime DESC";
        return SQLiteHelper.executeQuery(
            sql,
            rs -> new RoomRead(
                rs.getString("roomId"),
                rs.getString("msgId"),
                rs.getString("jid"),
                rs.getTimestamp("dataTime")
            )
        );
    }

    /**
     * 轉義 SQL LIKE pattern 中的特殊字元：'\', '%', '_'
     *
     * @param value 原始字串
     * @return 轉義後的字串
     */
    private static String escapeLike(String value) {
        // The backslash is escaped first, so the backslashes added for % and _ are not doubled
        // again; "a%b" becomes "a\%b". This matches ESCAPE '\' in INFERRED_READERS_SQL.
        return value.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }
}
