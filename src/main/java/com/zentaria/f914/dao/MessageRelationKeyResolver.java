/*
 * Turns a caller's message reference, which may be either a message id or a message key, into a
 * MessageReference for queries on relation tables. A non-blank room and reference are looked up
 * through MessageBelieveDAO. A found row supplies its trimmed msgId, falling back to the trimmed
 * input when that id is blank, and its trimmed msgKey or null. Without a match, or with blank
 * input, the trimmed reference itself becomes the legacy id and the key is null. legacyId is
 * therefore never null, while messageKey may be.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.MessageBelieveModel;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * 统一把“消息 ID 或消息业务主键”解析成关联表可用的引用。
 */
final class MessageRelationKeyResolver {

    private MessageRelationKeyResolver() {
    }

    static MessageReference resolve(String roomId, String messageIdOrKey) throws SQLException {
        String reference = StringUtils.trimToEmpty(messageIdOrKey);
        if (StringUtils.isBlank(roomId) || StringUtils.isBlank(reference)) {
            return new MessageReference(reference, null);
        }

        MessageBelieveModel message = MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey(roomId, reference);
        if (message == null) {
            return new MessageReference(reference, null);
        }
        String legacyId = StringUtils.defaultIfBlank(
                StringUtils.trimToNull(message.getMsgId()),
                reference
        );
        return new MessageReference(legacyId, StringUtils.trimToNull(message.getMsgKey()));
    }

    record MessageReference(String legacyId, String messageKey) {
    }
}
