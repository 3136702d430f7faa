/*
 * Asks DeletedMessageDAO whether a message was deleted locally, keyed by the resolved conversation
 * room, the stanza id and the key ChatBelieve derives from the body; a null message is never
 * suppressed.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.dao.DeletedMessageDAO;

import java.sql.SQLException;

import org.jivesoftware.smack.packet.Message;

/** Suppresses messages that are recorded as deleted locally. */
final class DeletedMessageGuard {

    private DeletedMessageGuard() {
    }

    static boolean shouldSuppressMessage(String routeJid, Message message, String selfBareJid)
            throws SQLException {
        if (message == null) return false;
        String roomId = DeletedConversationGuard.resolveConversationRoomId(routeJid, message, selfBareJid);
        return DeletedMessageDAO.isDeleted(roomId, message.getStanzaId(), ChatBelieve.getMsgKey(message.getBody()));
    }
}
