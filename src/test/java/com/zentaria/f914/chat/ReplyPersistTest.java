package com.zentaria.f914.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A reply is kept beside the message it quotes and reads back with its quote and target. */
class ReplyPersistTest {

    @Test
    void aReplyIsStoredAndReadBackBesideTheMessageItQuotes() throws Exception {
        // A random room keeps rows from other runs out of the history read below.
        String room = "bob-" + UUID.randomUUID() + "@in.example";
        String msgId = UUID.randomUUID().toString();
        String replyId = UUID.randomUUID().toString();
        // "new" means a row was inserted; the last argument becomes the message's msgKey.
        assertEquals("new", ChatPersist.saveMessageBelieveModel(room, msgId, room, "alice@in.example",
                "Lunch at 12?", "text", "roomRev", msgId));
        // The last argument is the id of the quoted message.
        assertEquals("new", ChatPersist.saveReplyMessageBelieveModel(room, replyId, "alice@in.example", room,
                "Yes, 12 works for me", "Bob", "Lunch at 12?", "roomSend", msgId));

        List<MessageBelieveModel> history = MessageBelieveDAO.findByRoomId(room, 20);
        // History order puts the quoted message before the reply.
        assertEquals(List.of(msgId, replyId), history.stream().map(MessageBelieveModel::getMsgId).toList());
        MessageBelieveModel reply = history.get(1);
        // The reply keeps the quoted sender in fileTitle, the quoted text in fileSize, and the
        // quoted message's id in msgKey.
        assertEquals(List.of("reply", "Yes, 12 works for me", "Bob", "Lunch at 12?", msgId),
                List.of(reply.getMsgType(), reply.getBody(), reply.getFileTitle(), reply.getFileSize(), reply.getMsgKey()));
        assertEquals(msgId, history.get(0).getMsgKey());
    }

    @Test
    void aTransactionThatFailsPartWayKeepsNoneOfItsWrites() throws Exception {
        String room = "bob-" + UUID.randomUUID() + "@in.example";
        // The insert succeeds before the throw, so the transaction must roll it back and rethrow.
        assertThrows(Exception.class, () -> SQLiteHelper.executeTransaction(conn -> {
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO Messages"
                    + " (roomId, msgId, msgto, msgfrom, body, date, msgKey) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                insert.setString(1, room);
                insert.setString(2, UUID.randomUUID().toString());
                insert.setString(3, room);
                insert.setString(4, "alice@in.example");
                insert.setString(5, "half written");
                insert.setLong(6, System.currentTimeMillis());
                insert.setString(7, "k");
                insert.executeUpdate();
            }
            throw new IllegalStateException("second step failed");
        }));
        // An empty room shows the half-written row was rolled back.
        assertTrue(MessageBelieveDAO.findByRoomId(room, 20).isEmpty());
    }
}
