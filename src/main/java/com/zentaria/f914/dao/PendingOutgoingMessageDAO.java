/*
 * Keeps a SQLite queue of outgoing messages in PendingOutgoingMessage, keyed by stanzaId. upsert
 * writes a whole row, first passing the reply target through MessageRelationKeyResolver so the
 * stored target id and key come from the resolved reference. The three finders map rows back into
 * PendingOutgoingMessage objects; the list finders order them by createdAt and then stanzaId.
 * markAttempt raises attemptCount by one and stamps lastAttemptAt, and deleteByStanzaId removes
 * the entry. A blank stanzaId or roomId makes a method return 0, null, an empty list or nothing,
 * without touching the database.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.PendingOutgoingMessage;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 待發訊息佇列 DAO。
 */
public final class PendingOutgoingMessageDAO {
    /**
     * On a stanzaId conflict, every other column is overwritten with the incoming values,
     * including createdAt and attemptCount, so re-upserting an existing message replaces its
     * counters with whatever the object holds. SQLite accepts this conflict target only if
     * stanzaId has a unique index or is the primary key.
     */
    private static final String UPSERT_SQL = String.join(" ",
            "INSERT INTO PendingOutgoingMessage",
            "(stanzaId, roomId, msgTo, body, plainText, messageType, quotedSender, quotedContent,",
            "replyTargetMsgId, replyTargetMsgKey, createdAt, attemptCount, lastAttemptAt)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            "ON CONFLICT(stanzaId) DO UPDATE SET",
            "roomId=excluded.roomId, msgTo=excluded.msgTo, body=excluded.body, plainText=excluded.plainText,",
            "messageType=excluded.messageType, quotedSender=excluded.quotedSender,",
            "quotedContent=excluded.quotedContent, replyTargetMsgId=excluded.replyTargetMsgId,",
            "replyTargetMsgKey=excluded.replyTargetMsgKey,",
            "createdAt=excluded.createdAt, attemptCount=excluded.attemptCount,",
            "lastAttemptAt=excluded.lastAttemptAt");
    /**
     * The increment is bound as a parameter, and markAttempt passes 1. If no row has the stanzaId,
     * nothing is updated and no error is raised.
     */
    private static final String MARK_ATTEMPT_SQL = String.join(" ",
            "UPDATE PendingOutgoingMessage",
            "SET attemptCount = attemptCount + ?, lastAttemptAt = ? WHERE stanzaId = ?");

    private PendingOutgoingMessageDAO() {
    }

    /**
     * 新增或更新待發訊息。
     */
    public static void upsert(PendingOutgoingMessage message) throws SQLException {
        // The reply key is preferred over the reply id: with key "" and id "m1", "m1" is used. If
        // both are blank, the id value is passed on as it is.
        String targetIdentity = StringUtils.defaultIfBlank(
                message.getReplyTargetMsgKey(),
                message.getReplyTargetMsgId());
        MessageRelationKeyResolver.MessageReference target =
                MessageRelationKeyResolver.resolve(message.getRoomId(), targetIdentity);
        // The resolved legacyId goes into replyTargetMsgId. The key column falls back to the
        // message's own reply key when the resolver returns a blank key. Argument order must match
        // the column list in UPSERT_SQL.
        SQLiteHelper.executeUpdate(
                UPSERT_SQL,
                message.getStanzaId(),
                message.getRoomId(),
                message.getMsgTo(),
                message.getBody(),
                message.getPlainText(),
                message.getMessageType(),
                message.getQuotedSender(),
                message.getQuotedContent(),
                target.legacyId(),
                StringUtils.defaultIfBlank(target.messageKey(), message.getReplyTargetMsgKey()),
                message.getCreatedAt(),
                message.getAttemptCount(),
                message.getLastAttemptAt()
        );
    }

    /**
     * 刪除指定 stanzaId 的待發訊息。
     */
    public static int deleteByStanzaId(String stanzaId) throws SQLException {
        // A blank id reports zero deleted rows instead of running the statement.
        if (StringUtils.isBlank(stanzaId)) {
            return 0;
        }
        return SQLiteHelper.executeUpdate(
                "DELETE FROM PendingOutgoingMessage WHERE stanzaId = ?",
                stanzaId
        );
    }

    /**
     * 查詢單筆待發訊息。
     */
    public static PendingOutgoingMessage findByStanzaId(String stanzaId) throws SQLException {
        if (StringUtils.isBlank(stanzaId)) {
            return null;
        }
        // The lambda maps one row, and the helper returns a list of the mapped rows.
        List<PendingOutgoingMessage> result = SQLiteHelper.executeQuery(
                "SELECT * FROM PendingOutgoingMessage WHERE stanzaId = ?",
                rs -> {
                    PendingOutgoingMessage message = new PendingOutgoingMessage();
                    message.setStanzaId(rs.getString("stanzaId"));
                    message.setRoomId(rs.getString("roomId"));
                    message.setMsgTo(rs.getString("msgTo"));
                    message.setBody(rs.getString("body"));
                    message.setPlainText(rs.getString("plainText"));
                    message.setMessageType(rs.getString("messageType"));
                    message.setQuotedSender(rs.getString("quotedSender"));
                    message.setQuotedContent(rs.getString("quotedContent"));
                    message.setReplyTargetMsgId(rs.getString("replyTargetMsgId"));
                    message.setReplyTargetMsgKey(rs.getString("replyTargetMsgKey"));
                    message.setCreatedAt(rs.getTimestamp("createdAt"));
                    // JDBC getInt yields 0 for a SQL NULL attemptCount, while getTimestamp yields
                    // null for a NULL timestamp.
                    message.setAttemptCount(rs.getInt("attemptCount"));
                    message.setLastAttemptAt(rs.getTimestamp("lastAttemptAt"));
                    return message;
                },
                stanzaId
        );
        // Returns null both when the id is absent and when the query matched nothing.
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * 查詢全部待發訊息，依建立時間遞增排序。
     */
    public static List<PendingOutgoingMessage> findAllOrderByCreatedAt() throws SQLException {
        // The stanzaId tiebreak gives a stable order when several entries share the same
        // createdAt.
        return SQLiteHelper.executeQuery(
                "SELECT * FROM PendingOutgoingMessage ORDER BY createdAt ASC, stanzaId ASC",
                rs -> {
                    PendingOutgoingMessage message = new PendingOutgoingMessage();
                    message.setStanzaId(rs.getString("stanzaId"));
                    message.setRoomId(rs.getString("roomId"));
                    message.setMsgTo(rs.getString("msgTo"));
                    message.setBody(rs.getString("body"));
                    message.setPlainText(rs.getString("plainText"));
                    message.setMessageType(rs.getString("messageType"));
                    message.setQuotedSender(rs.getString("quotedSender"));
                    message.setQuotedContent(rs.getString("quotedContent"));
                    message.setReplyTargetMsgId(rs.getString("replyTargetMsgId"));
                    message.setReplyTargetMsgKey(rs.getString("replyTargetMsgKey"));
                    message.setCreatedAt(rs.getTimestamp("createdAt"));
                    message.setAttemptCount(rs.getInt("attemptCount"));
                    message.setLastAttemptAt(rs.getTimestamp("lastAttemptAt"));
                    return message;
                }
        );
    }

    /**
     * 依房間查詢待發訊息，依建立時間遞增排序。
     */
    public static List<PendingOutgoingMessage> findByRoomId(String roomId) throws SQLException {
        if (StringUtils.isBlank(roomId)) {
            // Collections.emptyList is immutable, so a caller that adds to the result gets
            // UnsupportedOperationException only in this blank-room case.
            return Collections.emptyList();
        }
        return SQLiteHelper.executeQuery(
                "SELECT * FROM PendingOutgoingMessage WHERE roomId = ? ORDER BY createdAt ASC, stanzaId ASC",
                rs -> {
                    PendingOutgoingMessage message = new PendingOutgoingMessage();
                    message.setStanzaId(rs.getString("stanzaId"));
                    message.setRoomId(rs.getString("roomId"));
                    message.setMsgTo(rs.getString("msgTo"));
                    message.setBody(rs.getString("body"));
                    message.setPlainText(rs.getString("plainText"));
                    message.setMessageType(rs.getString("messageType"));
                    message.setQuotedSender(rs.getString("quotedSender"));
                    message.setQuotedContent(rs.getString("quotedContent"));
                    message.setReplyTargetMsgId(rs.getString("replyTargetMsgId"));
                    message.setReplyTargetMsgKey(rs.getString("replyTargetMsgKey"));
                    message.setCreatedAt(rs.getTimestamp("createdAt"));
                    message.setAttemptCount(rs.getInt("attemptCount"));
                    message.setLastAttemptAt(rs.getTimestamp("lastAttemptAt"));
                    return message;
                },
                roomId
        );
    }

    /**
     * 記錄一次發送嘗試。
     */
    public static void markAttempt(String stanzaId, Timestamp attemptedAt) throws SQLException {
        if (StringUtils.isBlank(stanzaId)) {
            return;
        }
        // The row count is discarded, so an unknown stanzaId passes silently.
        SQLiteHelper.executeUpdate(MARK_ATTEMPT_SQL, 1, attemptedAt, stanzaId);
    }
}
