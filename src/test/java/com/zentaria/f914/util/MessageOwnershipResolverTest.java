package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.RevUser;
import org.jivesoftware.smack.packet.Message;
import org.junit.jupiter.api.Test;
import org.jxmpp.jid.impl.JidCreate;

class MessageOwnershipResolverTest {

    private static MessageBelieveModel stored(String source, String from) {
        MessageBelieveModel model = new MessageBelieveModel();
        model.setSource(source);
        model.setMsgfrom(from);
        return model;
    }

    private static Message stanza(String from, Message.Type type) throws Exception {
        Message message = new Message();
        message.setFrom(JidCreate.from(from));
        message.setType(type);
        return message;
    }

    @Test
    void selfMessagesRoomIdsAndOccupantNicknamesAreResolved() throws Exception {
        // A "roomSend" source, trimmed, marks the message as self whatever the sender.
        assertTrue(MessageOwnershipResolver.isSelfMessage(stored(" roomSend ", "x@host"), "me@host"));
        // Bare JIDs compare case-insensitively and ignore the resource.
        assertTrue(MessageOwnershipResolver.isSelfMessage(stored(null, "Me@Host/pc"), "me@host"));
        // In a conference room, an occupant nick equal to the own local part, in any case, counts
        // as self.
        assertTrue(MessageOwnershipResolver.isSelfMessage(stored(null, "room@conference.host/ME"), "me@host/pc"));
        assertFalse(MessageOwnershipResolver.isSelfMessage(stored(null, "other@host/pc"), "me@host"));
        // A blank own JID never matches, even with a "roomSend" source.
        assertFalse(MessageOwnershipResolver.isSelfMessage(stored("roomSend", "me@host"), " "));

        RevUser revUser = new RevUser();
        revUser.setFromJid("me@host/phone");
        // With no stanza, the stored sender's bare JID is used.
        assertTrue(MessageOwnershipResolver.isSelfMessage(null, revUser, "me@host"));
        // Own nick counts only in group chats and channels.
        assertTrue(MessageOwnershipResolver.isSelfMessage(stanza("room@conference.host/me", Message.Type.groupchat), null, "me@host"));
        // A "public_" room counts as a channel even on a chat-type stanza.
        assertTrue(MessageOwnershipResolver.isSelfMessage(stanza("public_news@host/me", Message.Type.chat), null, "me@host"));
        // A conference room on a chat-type stanza does not count the nick.
        assertFalse(MessageOwnershipResolver.isSelfMessage(stanza("room@conference.host/me", Message.Type.chat), null, "me@host"));

        // Room ids and occupant nicknames are canonicalised.
        assertEquals("user@host", MessageOwnershipResolver.canonicalizeRoomId(" User@Host/res "));
        assertEquals("Room@conference.Host", MessageOwnershipResolver.canonicalizeRoomId("Room@conference.Host/nick"));
        assertEquals("public_ABC@Host", MessageOwnershipResolver.canonicalizeRoomId("public_ABC@Host"));
        // A value without "@" is returned as is.
        assertEquals("NoAt", MessageOwnershipResolver.canonicalizeRoomId("NoAt"));

        // A leading identity before the ♠ or ? separator is dropped, and the rest trimmed.
        assertEquals("Nick", MessageOwnershipResolver.sanitizeOccupantNickname(" u1@host♠ Nick "));
        assertEquals("Nick", MessageOwnershipResolver.sanitizeOccupantNickname("12345?Nick"));
        assertEquals("Nick", MessageOwnershipResolver.sanitizeOccupantNickname("prod-tw-001x♠Nick"));
        // A leading part that is no identity, or a missing display name, keeps the whole value.
        assertEquals("abc♠Nick", MessageOwnershipResolver.sanitizeOccupantNickname("abc♠Nick"));
        // The trailing space is trimmed, but the separator stays.
        assertEquals("1234♠", MessageOwnershipResolver.sanitizeOccupantNickname("1234♠ "));
        // A display part "Me_" after an identity still counts as self for "me@host".
        assertTrue(MessageOwnershipResolver.isLikelySelfIdentityNickname("u1@host♠Me_ ", "me@host", null));
        // A nick that merely starts with the local part is not self.
        assertFalse(MessageOwnershipResolver.isLikelySelfIdentityNickname("Mel", "me@host", "me"));
    }
}
