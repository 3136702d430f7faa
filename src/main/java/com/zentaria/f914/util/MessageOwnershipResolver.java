/*
 * Decides whether a message came from the signed-in account, and normalizes JIDs, room ids and
 * occupant nicknames so they can be compared. Both isSelfMessage overloads reduce JIDs to bare
 * form with normalizeBareJid and compare them without regard to case. They then also treat a
 * resource equal to the local part of the account's JID as a self nick. canonicalizeRoomId
 * lowercases plain JIDs but keeps conference and channel ids as given. sanitizeOccupantNickname
 * removes an identity prefix from an occupant nick, and isLikelySelfIdentityNickname matches the
 * result against the account's username and local part.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.RevUser;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;

public final class MessageOwnershipResolver {

    private MessageOwnershipResolver() {
    }

    /**
     * Works on a stored message model and returns false for a null message or a blank JID. A
     * room-send source returns true before any JID is compared. Example: myBareJid "12345@host/pc"
     * and msgFrom "room@conf/12345" have different bare parts, but the nick "12345" equals the
     * local part, so the result is true.
     */
    public static boolean isSelfMessage(MessageBelieveModel message, String myBareJid) {
        if (message == null || StringUtils.isBlank(myBareJid)) {
            return false;
        }

        String source = StringUtils.defaultString(message.getSource()).trim();
        if ("roomSend".equalsIgnoreCase(source) || "roomsend".equalsIgnoreCase(source)) {
            // Room messages sent from this account are always self messages.
            return true;
        }

        String normalizedMyBareJid = normalizeBareJid(myBareJid);
        String msgFrom = message.getMsgfrom();
        if (normalizedMyBareJid.equalsIgnoreCase(normalizeBareJid(msgFrom))) {
            return true;
        }
        
        // Unlike the Smack overload, this nick check applies to any sender that has a resource,
        // not only to group or channel messages.
        if (StringUtils.isNotBlank(msgFrom) && msgFrom.contains("/")) {
            String nick = msgFrom.substring(msgFrom.indexOf("/") + 1);
            String userNo = normalizedMyBareJid.contains("@")
                    ? normalizedMyBareJid.substring(0, normalizedMyBareJid.indexOf("@"))
                    : normalizedMyBareJid;
            if (nick.equalsIgnoreCase(userNo)) return true;
        }
        
        return false;
    }

    /**
     * A revUser whose fromJid matches returns true even when message is null; after that check, a
     * null message or a null sender returns false.
     */
    public static boolean isSelfMessage(Message message, RevUser revUser, String myBareJid) {
        if (StringUtils.isBlank(myBareJid)) {
            return false;
        }

        String normalizedMyBareJid = normalizeBareJid(myBareJid);

        if (revUser != null && normalizedMyBareJid.equalsIgnoreCase(normalizeBareJid(revUser.getFromJid()))) {
            return true;
        }

        if (message == null || message.getFrom() == null) {
            return false;
        }

        if (normalizedMyBareJid.equalsIgnoreCase(normalizeBareJid(message.getFrom().asUnescapedString()))) {
            return true;
        }

        // A sender whose bare JID starts with "public_" counts as a channel even when the message
        // type is not groupchat.
        boolean isGroupMsg = message.getType() != null && message.getType().toString().equalsIgnoreCase("groupchat");
        boolean isChannelMsg = message.getFrom().asBareJid().asUnescapedString().startsWith("public_");
        if (isGroupMsg || isChannelMsg) {
            if (message.getFrom().asUnescapedString().contains("/")) {
                String fullFrom = message.getFrom().asUnescapedString();
                String nick = fullFrom.substring(fullFrom.indexOf("/") + 1);
                String userNo = normalizedMyBareJid.contains("@")
                        ? normalizedMyBareJid.substring(0, normalizedMyBareJid.indexOf("@"))
                        : normalizedMyBareJid;
                if (nick.equalsIgnoreCase(userNo)) return true;
            }
        }

        return false;
    }

    /**
     * Trims the value and cuts it at the first '/', so " a@b/res/x " becomes "a@b"; null or blank
     * input gives an empty string, never null.
     */
    public static String normalizeBareJid(String jid) {
        if (StringUtils.isBlank(jid)) {
            return "";
        }
        String normalized = jid.trim();
        int slashIndex = normalized.indexOf('/');
        if (slashIndex >= 0) {
            normalized = normalized.substring(0, slashIndex);
        }
        return normalized;
    }

    public static String canonicalizeRoomId(String roomId) {
        String normalized = normalizeBareJid(roomId);
        if (StringUtils.isBlank(normalized)) {
            return "";
        }
        // Conference and channel room ids keep their original case.
        if (isConferenceOrChannelRoomId(normalized)) {
            return normalized;
        }
        return normalized.contains("@") ? normalized.toLowerCase(Locale.ROOT) : normalized;
    }

    public static String canonicalizeParticipantJid(String jid) {
        return canonicalizeRoomId(jid);
    }

    /**
     * Example: "12345♠Bob" yields "Bob" because "12345" passes looksLikeOccupantIdentity, while
     * "Team♠Bob" is returned whole. A delimiter at the first or last index, or a blank display
     * part, also returns the trimmed input unchanged.
     */
    public static String sanitizeOccupantNickname(String nickname) {
        String normalized = StringUtils.trimToEmpty(nickname);
        if (normalized.isEmpty()) {
            return "";
        }

        // Nick payloads look like "identity♠displayName".
        int delimiterIndex = normalized.indexOf('♠');
        if (delimiterIndex <= 0) {
            // Fall back to '?' as the delimiter.
            delimiterIndex = normalized.indexOf('?');
        }
        if (delimiterIndex > 0 && delimiterIndex < normalized.length() - 1) {
            String identity = normalized.substring(0, delimiterIndex).trim();
            String displayName = normalized.substring(delimiterIndex + 1).trim();
            if (StringUtils.isBlank(displayName)) {
                return normalized;
            }

            if (looksLikeOccupantIdentity(identity)) {
                return displayName;
            }

            // The leading segment is not an identity; keep the full value as-is.
            return normalized;
        }

        return normalized;
    }

    /**
     * Example: "12345♠Alice_" sanitizes to "alice_", whose compact form "alice" matches a username
     * of "Alice". When selfBareJid has no '@', substringBefore returns the whole lowercased value
     * as the local part.
     */
    public static boolean isLikelySelfIdentityNickname(String nickname, String selfBareJid, String selfUsername) {
        String normalized = sanitizeOccupantNickname(nickname).toLowerCase(Locale.ROOT);
        if (StringUtils.isBlank(normalized)) {
            return false;
        }

        String compact = normalized.replaceAll("[_\\s]+$", "");
        String username = StringUtils.trimToEmpty(selfUsername).toLowerCase(Locale.ROOT);
        String localPart = StringUtils.substringBefore(StringUtils.trimToEmpty(selfBareJid).toLowerCase(Locale.ROOT), "@");

        return (StringUtils.isNotBlank(username)
                && (normalized.equals(username) || compact.equals(username)))
                || (StringUtils.isNotBlank(localPart)
                && (normalized.equals(localPart) || compact.equals(localPart)));
    }

    /**
     * Accepts any value containing '@', a value of three or more digits only, or one starting like
     * "ab-cd-123" or "prod-xy-123" followed by any text; blank input is never an identity.
     */
    private static boolean looksLikeOccupantIdentity(String value) {
        String normalized = StringUtils.trimToEmpty(value).toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return false;
        }

        return normalized.contains("@")
                || normalized.matches("\\d{3,}")
                || normalized.matches("[a-z]{2}-[a-z]{2}-\\d{3,}.*")
                || normalized.matches("prod-[a-z]{2}-\\d{3,}.*");
    }

    private static boolean isConferenceOrChannelRoomId(String roomId) {
        return roomId.startsWith("public_") || roomId.contains("@conference.");
    }
}
