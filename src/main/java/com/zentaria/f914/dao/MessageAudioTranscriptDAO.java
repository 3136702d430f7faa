/*
 * Stores the speech-to-text transcript of a voice message and whether it is shown collapsed, in
 * the table main_message_audio_transcript. Every method that takes a message id first resolves it
 * through MessageRelationKeyResolver into a message key and a legacy id. Rows are matched by
 * either value, and writes upsert on the messageID conflict. The find methods log an SQLException
 * and return null, while the write and delete methods pass it to the caller.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 语音转文字和折叠状态存储
 */
public final class MessageAudioTranscriptDAO {
    private static final Logger logger = LoggerFactory.getLogger(MessageAudioTranscriptDAO.class);
    /**
     * The row must be in the given room and match either the message key or the legacy id, and
     * only the first match is returned.
     */
    private static final String FIND_TRANSCRIPT_IN_ROOM_SQL = String.join(" ",
            "SELECT transcript, collapsed FROM main_message_audio_transcript",
            "WHERE roomID = ? AND (messageKey = ? OR messageID = ?) LIMIT 1");
    /**
     * Matches on messageID alone, in any room.
     */
    private static final String FIND_LEGACY_TRANSCRIPT_SQL = String.join(" ",
            "SELECT transcript, collapsed FROM main_message_audio_transcript",
            "WHERE messageID = ? LIMIT 1");
    /**
     * Each save, whether it inserts or updates, resets collapsed to 0. roomID and messageKey are
     * also refreshed from the new values.
     */
    private static final String SAVE_TRANSCRIPT_SQL = String.join(" ",
            "INSERT INTO main_message_audio_transcript(roomID, messageID, messageKey, transcript, collapsed, updated_at)",
            "VALUES (?, ?, ?, ?, 0, CURRENT_TIMESTAMP)",
            "ON CONFLICT(messageID) DO UPDATE SET",
            "roomID = excluded.roomID, messageKey = excluded.messageKey, transcript = excluded.transcript,",
            "collapsed = 0, updated_at = CURRENT_TIMESTAMP");
    /**
     * If no row exists yet, this inserts one with an empty transcript. On conflict it keeps the
     * stored transcript and changes only collapsed, roomID, messageKey and updated_at.
     */
    private static final String UPDATE_COLLAPSED_SQL = String.join(" ",
            "INSERT INTO main_message_audio_transcript(roomID, messageID, messageKey, transcript, collapsed, updated_at)",
            "VALUES (?, ?, ?, '', ?, CURRENT_TIMESTAMP)",
            "ON CONFLICT(messageID) DO UPDATE SET",
            "roomID = excluded.roomID, messageKey = excluded.messageKey, collapsed = excluded.collapsed, updated_at = CURRENT_TIMESTAMP");

    private MessageAudioTranscriptDAO() {
    }

    /**
     * A blank id returns null without querying. The collapsed flag is true only when the column
     * holds exactly 1.
     */
    @Deprecated
    public static AudioTranscript findByMessage(String messageId) {
        if (StringUtils.isBlank(messageId)) {
            return null;
        }
        try {
			List<AudioTranscript> results = SQLiteHelper.executeQuery(FIND_LEGACY_TRANSCRIPT_SQL,
                    rs -> new AudioTranscript(rs.getString("transcript"), rs.getInt("collapsed") == 1),
                    messageId);
            return results.isEmpty() ? null : results.get(0);
        } catch (SQLException ex) {
            logger.warn("find audio transcript failed messageId={}", messageId, ex);
            return null;
        }
    }

    /**
     * Both arguments must be non-blank. The legacy id is bound to messageID and the resolved key
     * to messageKey.
     */
    public static AudioTranscript findByMessage(String roomId, String messageId) {
        if (StringUtils.isBlank(roomId) || StringUtils.isBlank(messageId)) {
            return null;
        }
        try {
			MessageRelationKeyResolver.MessageReference target =
					MessageRelationKeyResolver.resolve(roomId, messageId);
			List<AudioTranscript> results = SQLiteHelper.executeQuery(FIND_TRANSCRIPT_IN_ROOM_SQL,
                    rs -> new AudioTranscript(rs.getString("transcript"), rs.getInt("collapsed") == 1),
					roomId, target.messageKey(), target.legacyId());
            return results.isEmpty() ? null : results.get(0);
        } catch (SQLException ex) {
            logger.warn("find audio transcript failed roomId={} messageId={}", roomId, messageId, ex);
            return null;
        }
    }

    public static void saveOrUpdate(String roomId, String messageId, String transcript) throws SQLException {
        // A null transcript skips the write, but an empty string is stored. roomId is not checked
        // here.
        if (StringUtils.isBlank(messageId) || transcript == null) {
            return;
        }
		MessageRelationKeyResolver.MessageReference target =
				MessageRelationKeyResolver.resolve(roomId, messageId);
		SQLiteHelper.executeUpdate(SAVE_TRANSCRIPT_SQL, roomId, target.legacyId(), target.messageKey(), transcript);
    }

    public static void updateCollapsed(String roomId, String messageId, boolean collapsed) throws SQLException {
        if (StringUtils.isBlank(messageId)) {
            return;
        }
		MessageRelationKeyResolver.MessageReference target =
				MessageRelationKeyResolver.resolve(roomId, messageId);
		// The boolean is stored as 1 or 0 to match the 1 test used by the readers.
		SQLiteHelper.executeUpdate(UPDATE_COLLAPSED_SQL, roomId, target.legacyId(), target.messageKey(),
                collapsed ? 1 : 0);
    }

    public static int deleteByMessage(String roomId, String messageIdOrKey) throws SQLException {
        // Returns 0 without a query when either argument is blank. roomID is compared
        // case-insensitively here, unlike in the lookup.
        if (StringUtils.isAnyBlank(roomId, messageIdOrKey)) return 0;
        MessageRelationKeyResolver.MessageReference target =
                MessageRelationKeyResolver.resolve(roomId, messageIdOrKey);
        return SQLiteHelper.executeUpdate("DELETE FROM main_message_audio_transcript WHERE roomID = ? COLLATE NOCASE AND (messageKey = ? OR messageID = ?)",
                roomId, target.messageKey(), target.legacyId());
    }

    /**
     * Value returned by the find methods, where collapsed is true only when the stored column
     * equals 1.
     */
    public record AudioTranscript(String transcript, boolean collapsed) {
    }
}
