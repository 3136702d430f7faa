package com.zentaria.f914.dao;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the local Messages table.
 */
public class MessageBelieveDAO {
    private static final Logger logger = LoggerFactory.getLogger(MessageBelieveDAO.class);
    /**
     * The first 12 insert placeholders follow this column order, so adding a column means also
     * adding a placeholder and an argument.
     */
    private static final String COLUMNS =
            "roomId, msgId, msgto, msgfrom, body, msgType, fileTitle, fileSize, date, source, msgKey, replyToStanzaId";
    /** Newest first, rowid breaking ties of equal dates. */
    private static final String NEWEST_FIRST = " ORDER BY date DESC, rowid DESC";
    /** Notify rows, typed or legacy ones carrying the notify tag in the body, never count as unread. */
    private static final String NOT_NOTIFY = " AND COALESCE(msgType, '') <> 'notify'"
            + " AND COALESCE(body, '') NOT LIKE '%<TYPE>notify</TYPE>%'"
            + " AND COALESCE(body, '') NOT LIKE '%&lt;TYPE&gt;notify&lt;/TYPE&gt;%'";
    /**
     * lower() also matches legacy rows stored as "Unknown" or "UNKNOWN".
     */
    private static final String LEGACY_UNKNOWN = "lower(COALESCE(msgType, '')) = 'unknown'";
    /** Per-thread unread counts, active between beginUnreadCountBatchCache and clearUnreadCountBatchCache. */
    private static final ThreadLocal<Map<String, Integer>> UNREAD_CACHE = new ThreadLocal<>();

    /**
     * A reply comes with the quoted message's key as msgKey and the quoted sender and text as
     * fileTitle/fileSize. It is stored as the v28 migration stores replies: its own key (from the
     * body, else its id) in msgKey, the quoted key in replyToStanzaId, sender and text also in
     * replyQuotedSender/replyQuotedBody; the target link is resolved at the next start.
     */
    public static int insert(MessageBelieveModel m) throws SQLException {
        // "reply" is matched ignoring case. Everything below branches on this flag.
        boolean reply = isReply(m.getMsgType());
        String sql = "INSERT INTO Messages (" + COLUMNS + ", replyQuotedSender, replyQuotedBody, replyLinkState)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // msgto and msgfrom are stored as "" instead of null, and a missing date becomes the
        // current time. Example: a reply handed in with msgKey "k1" and no key in its body is
        // stored with msgKey = msgId, replyToStanzaId = "k1" and link state UNRESOLVED.
        int rows = SQLiteHelper.executeUpdate(sql, m.getRoomId(), m.getMsgId(), StringUtils.defaultString(m.getMsgto()),
                StringUtils.defaultString(m.getMsgfrom()), m.getBody(), m.getMsgType(), m.getFileTitle(), m.getFileSize(),
                m.getDate() == null ? new Timestamp(System.currentTimeMillis()) : m.getDate(), m.getSource(),
                StringUtils.defaultString(reply ? StringUtils.defaultIfBlank(ChatBelieve.getMsgKey(m.getBody()), m.getMsgId())
                        : m.getMsgKey()), reply ? m.getMsgKey() : null, reply ? StringUtils.defaultString(m.getFileTitle()) : null,
                reply ? StringUtils.defaultString(m.getFileSize()) : null, reply ? "UNRESOLVED" : "NOT_A_REPLY");
        // Only this room's cached counts are dropped.
        forgetUnreadCounts(m.getRoomId());
        return rows;
    }

    public static MessageBelieveModel findByMsgId(String msgId) throws SQLException {
        return first(query("SELECT " + COLUMNS + " FROM Messages WHERE msgId = ? LIMIT 1", msgId));
    }

    public static MessageBelieveModel findByMsgIdAndRoomId(String msgId, String roomId) throws SQLException {
        // NOCASE applies only to the roomId comparison. msgId must match exactly.
        return first(query("SELECT " + COLUMNS + " FROM Messages WHERE msgId = ? AND roomId = ? COLLATE NOCASE LIMIT 1",
                msgId, roomId));
    }

    public static boolean existsByMsgIdAndRoomId(String msgId, String roomId) throws SQLException {
        return !SQLiteHelper.executeQuery("SELECT 1 FROM Messages WHERE msgId = ? AND roomId = ? COLLATE NOCASE LIMIT 1",
                rs -> 1, msgId, roomId).isEmpty();
    }

    /** The message whose msgId or msgKey equals the reference; an msgId match wins. */
    public static MessageBelieveModel findByRoomIdAndMsgIdOrMsgKey(String roomId, String idOrKey) throws SQLException {
        if (StringUtils.isBlank(roomId) || StringUtils.isBlank(idOrKey)) {
            return null;
        }
        // When one row's msgId and another row's msgKey both equal the reference, the ORDER BY
        // picks the msgId row.
        return first(query("SELECT " + COLUMNS + " FROM Messages WHERE roomId = ? COLLATE NOCASE"
                        + " AND (msgId = ? OR msgKey = ?) ORDER BY CASE WHEN msgId = ? THEN 0 ELSE 1 END LIMIT 1",
                roomId, idOrKey, idOrKey, idOrKey));
    }

    /** The newest {@code limit} messages of the room, oldest first. */
    public static List<MessageBelieveModel> findByRoomId(String roomId, int limit) throws SQLException {
        // The inner query picks the newest rows and the outer query flips them to oldest first.
        // rowid is carried as rid because the outer select has no rowid of its own.
        return query("SELECT * FROM (SELECT rowid AS rid, " + COLUMNS + " FROM Messages WHERE roomId = ?"
                + NEWEST_FIRST + " LIMIT ?) ORDER BY date ASC, rid ASC", roomId, limit);
    }

    /** One page (1-based) of the room's messages, newest first. */
    public static List<MessageBelieveModel> findByRoomId(String roomId, int page, int pageSize) throws SQLException {
        // A page below 1 is read as page 1. For example, page 3 with pageSize 20 gives OFFSET 40.
        return query("SELECT " + COLUMNS + " FROM Messages WHERE roomId = ?" + NEWEST_FIRST + " LIMIT ? OFFSET ?",
                roomId, pageSize, Math.max(0, page - 1) * pageSize);
    }

    /** Like findByRoomId, without client-function notifies that are never shown. */
    public static List<MessageBelieveModel> findVisibleByRoomId(String roomId, int limit) throws SQLException {
        return query("SELECT * FROM (SELECT rowid AS rid, " + COLUMNS + " FROM Messages WHERE roomId = ?"
                + " AND COALESCE(body, '') NOT LIKE '%refresh_client_module%'"
                + NEWEST_FIRST + " LIMIT ?) ORDER BY date ASC, rid ASC", roomId, limit);
    }

    /** History paging: up to {@code limit} messages older than the cursor, newest first. */
    public static List<MessageBelieveModel> findByRoomIdLastTimestamp(String roomId, long lastTimestamp, int limit)
            throws SQLException {
        // Strictly older, so rows with exactly the cursor's date are not returned.
        return query("SELECT " + COLUMNS + " FROM Messages WHERE roomId = ? AND date < ?" + NEWEST_FIRST + " LIMIT ?",
                roomId, new Timestamp(lastTimestamp), limit);
    }

    public static List<MessageBelieveModel> findByRoomIdAndDate(String roomId, Timestamp date) throws SQLException {
        return query("SELECT " + COLUMNS + " FROM Messages WHERE roomId = ? AND date = ? ORDER BY rowid ASC", roomId, date);
    }

    public static List<MessageBelieveModel> findReplyByRoomId(String roomId) throws SQLException {
        return query("SELECT " + COLUMNS + " FROM Messages WHERE roomId = ? AND lower(msgType) = 'reply'"
                + " ORDER BY date ASC, rowid ASC", roomId);
    }

    /** Legacy 'unknown' rows after the (date, msgId) cursor, in cursor order. */
    public static List<MessageBelieveModel> findLegacyUnknownMessagesAfter(long cursorDate, String cursorMsgId, int limit)
            throws SQLException {
        Timestamp cursor = new Timestamp(cursorDate);
        // Ties on date are broken by msgId. A null cursorMsgId becomes "", so every non-empty
        // msgId on the cursor date comes after it.
        return query("SELECT " + COLUMNS + " FROM Messages WHERE " + LEGACY_UNKNOWN
                        + " AND (date > ? OR (date = ? AND msgId > ?)) ORDER BY date ASC, msgId ASC LIMIT ?",
                cursor, cursor, StringUtils.defaultString(cursorMsgId), limit);
    }

    public static List<MessageBelieveModel> findRecentLegacyUnknownMessages(int limit) throws SQLException {
        return query("SELECT " + COLUMNS + " FROM Messages WHERE " + LEGACY_UNKNOWN + NEWEST_FIRST + " LIMIT ?", limit);
    }

    public static int countByRoomId(String roomId) throws SQLException {
        List<Integer> result = SQLiteHelper.executeQuery("SELECT COUNT(*) FROM Messages WHERE roomId = ?",
                rs -> rs.getInt(1), roomId);
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * Incoming, non-notify messages of the room newer than lastReadAt (all of them when it is
     * null). Own messages (sent from this account or with its nickname in a room) are not counted.
     */
    public static int countUnreadAfter(String roomId, Timestamp lastReadAt) throws SQLException {
        // Example keys: "r1|1000", or "r1|" when lastReadAt is null.
        String cacheKey = roomId + "|" + (lastReadAt == null ? "" : lastReadAt.getTime());
        Map<String, Integer> cache = UNREAD_CACHE.get();
        if (cache != null && cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        }
        // Lowercased to match the lower(msgfrom) comparisons below.
        String user = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).toLowerCase(Locale.ROOT);
        // "user@%" matches this account's bare or full JID. "%/user" matches a room occupant JID
        // whose resource is the own nickname. Rows with source roomsend are excluded too.
        String sql = "SELECT COUNT(*) FROM Messages WHERE roomId = ? AND (? IS NULL OR date > ?)"
                + " AND lower(msgfrom) NOT LIKE ? AND lower(msgfrom) NOT LIKE ?"
                + " AND lower(COALESCE(source, '')) <> 'roomsend'" + NOT_NOTIFY;
        // lastReadAt is bound twice: once for the IS NULL test and once for the date comparison.
        List<Integer> result = SQLiteHelper.executeQuery(sql, rs -> rs.getInt(1),
                roomId, lastReadAt, lastReadAt, user + "@%", "%/" + user);
        int count = result.isEmpty() ? 0 : result.get(0);
        // Counts are stored only while a batch is active on this thread.
        if (cache != null) {
            cache.put(cacheKey, count);
        }
        return count;
    }

    /** Nested begin calls share one cache; the first clear drops it. */
    public static void beginUnreadCountBatchCache() {
        if (UNREAD_CACHE.get() == null) {
            UNREAD_CACHE.set(new HashMap<>());
        }
    }

    public static void clearUnreadCountBatchCache() {
        UNREAD_CACHE.remove();
    }

    public static int updateNormalizedMessage(String msgId, String body, String msgType, String fileTitle, String fileSize)
            throws SQLException {
        // The room is not known from msgId alone, so all cached counts are dropped.
        forgetUnreadCounts(null);
        return SQLiteHelper.executeUpdate("UPDATE Messages SET body = ?, msgType = ?, fileTitle = ?, fileSize = ? WHERE msgId = ?",
                body, msgType, fileTitle, fileSize, msgId);
    }

    public static int updateNormalizedNotify(String msgId, String body, String msgType) throws SQLException {
        forgetUnreadCounts(null);
        return SQLiteHelper.executeUpdate("UPDATE Messages SET body = ?, msgType = ? WHERE msgId = ?", body, msgType, msgId);
    }

    public static int updateBodyByMsgIdAndRoomId(String msgId, String roomId, String body) throws SQLException {
        return SQLiteHelper.executeUpdate("UPDATE Messages SET body = ? WHERE msgId = ? AND roomId = ? COLLATE NOCASE",
                body, msgId, roomId);
    }

    /**
     * Turns the stored message into a recall notice and tombstones its msgKey, so a later sync
     * cannot insert it again and replies quoting it show the original as unavailable.
     */
    public static int updateToRecalled(String msgId, String recalledText) throws SQLException {
        forgetUnreadCounts(null);
        // OR IGNORE makes a repeated recall a no-op for the tombstone, and rows with a blank
        // msgKey add none.
        SQLiteHelper.executeUpdate("INSERT OR IGNORE INTO RestrictedMessageRecallTombstone (messageKey)"
                + " SELECT msgKey FROM Messages WHERE msgId = ? AND trim(COALESCE(msgKey, '')) <> ''", msgId);
        // As a notify row the recalled message no longer counts as unread (see NOT_NOTIFY).
        return SQLiteHelper.executeUpdate("UPDATE Messages SET body = ?, msgType = 'notify', fileTitle = '', fileSize = ''"
                + " WHERE msgId = ?", recalledText, msgId);
    }

    public static int deleteByMsgId(String msgId) throws SQLException {
        forgetUnreadCounts(null);
        return SQLiteHelper.executeUpdate("DELETE FROM Messages WHERE msgId = ?", msgId);
    }

    public static int deleteByRoomId(String roomId) throws SQLException {
        int rows = SQLiteHelper.executeUpdate("DELETE FROM Messages WHERE roomId = ?", roomId);
        forgetUnreadCounts(roomId);
        logger.info("[MessageBelieveDAO] deleteByRoomId roomId={} rows={}", roomId, rows);
        return rows;
    }

    /** Drops the cached counts of a room, or all of them when roomId is null. */
    private static void forgetUnreadCounts(String roomId) {
        Map<String, Integer> cache = UNREAD_CACHE.get();
        if (cache != null) {
            // The "|" in the prefix keeps room "r1" from dropping the counts of "r10".
            cache.keySet().removeIf(key -> roomId == null || key.startsWith(roomId + "|"));
        }
    }

    private static List<MessageBelieveModel> query(String sql, Object... params) throws SQLException {
        return SQLiteHelper.executeQuery(sql, MessageBelieveDAO::map, params);
    }

    private static MessageBelieveModel first(List<MessageBelieveModel> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A reply is read back with the quoted message's key as msgKey, the shape it was handed in. */
    private static MessageBelieveModel map(ResultSet rs) throws SQLException {
        // Columns are read by name, so this works both for the COLUMNS selects and for the SELECT
        // * forms that add rid.
        return new MessageBelieveModel(rs.getString("msgId"), rs.getString("roomId"), rs.getString("msgto"),
                rs.getString("msgfrom"), rs.getString("body"), rs.getString("msgType"), rs.getString("fileTitle"),
                rs.getString("fileSize"), rs.getTimestamp("date"), rs.getString("source"),
                isReply(rs.getString("msgType")) ? rs.getString("replyToStanzaId") : rs.getString("msgKey"));
    }

    private static boolean isReply(String msgType) {
        return "reply".equalsIgnoreCase(msgType);
    }
}
