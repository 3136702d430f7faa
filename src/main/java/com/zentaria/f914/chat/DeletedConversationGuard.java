/*
 * Decides whether a message falls inside a conversation the user deleted locally, by comparing the
 * message's delay timestamp with the cutoff DeletedConversationDAO stores for the room. For chat
 * or normal messages routed through the user's own JID, the room key is first switched to the
 * recipient's bare JID; DeletedMessageGuard reuses that mapping.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.dao.DeletedConversationDAO;

import java.sql.SQLException;
import java.util.Locale;
import java.util.OptionalLong;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

/** Applies client-local conversation deletion filtering. */
final class DeletedConversationGuard {

    private DeletedConversationGuard() {
    }

    /** Suppresses messages at or before the stored deletion cutoff. */
    static boolean shouldSuppress(String roomId, Long messageAtEpochMillis) throws SQLException {
        // A null time is never suppressed, because only a known timestamp can be compared with the
        // cutoff.
        OptionalLong deletedAt = DeletedConversationDAO.findDeletedAt(roomId);
        if (deletedAt.isEmpty()) return false;
        if (messageAtEpochMillis != null && messageAtEpochMillis.longValue() <= deletedAt.getAsLong()) {
            return true;
        }
        return false;
    }

    static boolean shouldSuppressMessage(String roomId, Message message) throws SQLException {
        return shouldSuppressMessage(roomId, message, null);
    }

    static boolean shouldSuppressMessage(String roomId, Message message, String selfBareJid) throws SQLException {
        // The urn:xmpp:delay stamp is preferred over the legacy jabber:x:delay one; a message
        // carrying neither has a null time and passes.
        DelayInformation delayUrn = message == null
                ? null
                : (DelayInformation) message.getExtension("urn:xmpp:delay");
        DelayInformation delayLegacy = message == null
                ? null
                : (DelayInformation) message.getExtension("jabber:x:delay");
        DelayInformation delay = delayUrn != null ? delayUrn : delayLegacy;
        Long messageAtEpochMillis = delay != null && delay.getStamp() != null
                ? delay.getStamp().getTime()
                : null;
        return shouldSuppress(resolveConversationRoomId(roomId, message, selfBareJid), messageAtEpochMillis);
    }

    /**
     * For chat or normal messages routed through the user's own JID, resolves the room
     * to the recipient's bare JID unless the recipient is the user as well.
     */
    static String resolveConversationRoomId(String routeJid, Message message, String selfBareJid) {
        if (message == null
                || (message.getType() != Message.Type.chat && message.getType() != Message.Type.normal)
                || message.getTo() == null
                || selfBareJid == null
                || !normalize(routeJid).equals(normalize(selfBareJid))) {
            return routeJid;
        }
        // The bare form drops any resource, so a recipient's resource-specific address maps to the
        // same room.
        String peerJid = message.getTo().asBareJid().asUnescapedString();
        return normalize(peerJid).equals(normalize(selfBareJid)) ? routeJid : peerJid;
    }

    /**
     * Comparison ignores case and surrounding whitespace, and null becomes empty.
     */
    private static String normalize(String jid) {
        return jid == null ? "" : jid.trim().toLowerCase(Locale.ROOT);
    }
}
