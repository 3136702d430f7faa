/*
 * Caches message translations per language in main_message_translation. Lookups resolve the
 * message through MessageRelationKeyResolver and match either the key or the legacy id within the
 * room. The deprecated lookup matches by messageID alone across all rooms. Both lookups log and
 * swallow SQLException and return null, so null means either a miss or a failure. Writes upsert on
 * (messageID, languageCode) and propagate SQLException.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 群消息翻译缓存 DAO。
 */
public class MessageTranslationDAO {
    private static final Logger logger =
            LoggerFactory.getLogger(MessageTranslationDAO.class);

    /**
     * Room-scoped lookup that matches either the resolved key or the legacy id.
     */
    private static final String FIND_TRANSLATION_IN_ROOM_SQL = String.join(" ",
            "SELECT translation FROM main_message_translation",
            "WHERE roomID = ? AND (messageKey = ? OR messageID = ?) AND languageCode = ? LIMIT 1");

    private static final String FIND_LEGACY_TRANSLATION_SQL = String.join(" ",
            "SELECT translation FROM main_message_translation",
            "WHERE messageID = ? AND languageCode = ? LIMIT 1");

    /**
     * SQLite requires a unique index on (messageID, languageCode) for this conflict target. A save
     * therefore replaces the room, key and text of the row with the same messageID and language,
     * whichever room wrote it before.
     */
    private static final String SAVE_TRANSLATION_SQL = String.join(" ",
            "INSERT INTO main_message_translation(roomID, messageID, messageKey, languageCode, translation, updated_at)",
            "VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
            "ON CONFLICT(messageID, languageCode) DO UPDATE SET",
            "roomID = excluded.roomID, messageKey = excluded.messageKey, translation = excluded.translation, updated_at = CURRENT_TIMESTAMP");

    private MessageTranslationDAO() {
    }

    /**
     * Room-less lookup by messageID only; it may return a translation saved for another room with
     * the same messageID.
     */
    @Deprecated
    public static String findTranslation(String messageId, String languageCode) {
        if (StringUtils.isBlank(messageId) || StringUtils.isBlank(languageCode)) {
            return null;
        }
        try {
            List<String> results = SQLiteHelper.executeQuery(
                    FIND_LEGACY_TRANSLATION_SQL,
                    rs -> rs.getString("translation"),
                    messageId,
                    languageCode
            );
            return results.isEmpty() ? null : results.get(0);
        } catch (SQLException ex) {
            logger.warn("find message translation failed messageId={} language={}", messageId, languageCode, ex);
            return null;
        }
    }

    /**
     * 按当前群聊精确查询翻译缓存，避免被其它群中相同 messageID 的数据污染。
     */
    public static String findTranslation(String roomId, String messageId, String languageCode) {
        if (StringUtils.isBlank(roomId)
                || StringUtils.isBlank(messageId)
                || StringUtils.isBlank(languageCode)) {
            return null;
        }
        try {
            // Resolution sits inside the try, so a failed message lookup also ends in the logged
            // null return.
            MessageRelationKeyResolver.MessageReference target = MessageRelationKeyResolver.resolve(roomId, messageId);
            List<String> results = SQLiteHelper.executeQuery(
                    FIND_TRANSLATION_IN_ROOM_SQL,
                    rs -> rs.getString("translation"),
                    roomId,
                    target.messageKey(),
                    target.legacyId(),
                    languageCode
            );
            return results.isEmpty() ? null : results.get(0);
        } catch (SQLException ex) {
            logger.warn("find message translation failed roomId={} messageId={} language={}",
                    roomId,
                    messageId,
                    languageCode,
                    ex);
            return null;
        }
    }

    /**
     * roomId is not checked here; a blank room skips resolution, so the row stores the trimmed
     * messageId with a null messageKey. An empty translation is saved, while a null one is
     * ignored.
     */
    public static void saveOrUpdate(String roomId,
                                    String messageId,
                                    String languageCode,
                                    String translation) throws SQLException {
        if (StringUtils.isBlank(messageId)
                || StringUtils.isBlank(languageCode)
                || translation == null) {
            return;
        }
        MessageRelationKeyResolver.MessageReference target = MessageRelationKeyResolver.resolve(roomId, messageId);
        SQLiteHelper.executeUpdate(SAVE_TRANSLATION_SQL,
                roomId,
                target.legacyId(),
                target.messageKey(),
                languageCode,
                translation);
    }

    /**
     * Returns the number of deleted rows, or 0 for blank input. The room is matched
     * case-insensitively.
     */
    public static int deleteByMessage(String roomId, String messageIdOrKey) throws SQLException {
        if (StringUtils.isAnyBlank(roomId, messageIdOrKey)) {
            return 0;
        }
        MessageRelationKeyResolver.MessageReference target = MessageRelationKeyResolver.resolve(roomId, messageIdOrKey);
        return SQLiteHelper.executeUpdate(
                "DELETE FROM main_message_translation WHERE roomID = ? COLLATE NOCASE AND (messageKey = ? OR messageID = ?)",
                roomId, target.messageKey(), target.legacyId()
        );
    }
}
