package com.zentaria.f914.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.models.MessageBelieveModel;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A reply is kept beside the message it quotes and reads back with its quote and target. */
class ReplyPersistTest {

    @Test
    void aReplyIsStoredAndReadBackBesideTheMessageItQuotes() throws Exception {
        String room = "bob-" + UUID.randomUUID() + "@in.example";
        String msgId = UUID.randomUUID().toString();
        String replyId = UUID.randomUUID().toString();
        assertEquals("new", ChatPersist.saveMessageBelieveModel(room, msgId, room, "alice@in.example",
                "Lunch at 12?", "text", "roomRev", msgId));
        assertEquals("new", ChatPersist.saveReplyMessageBelieveModel(room, replyId, "alice@in.example", room,
                "Yes, 12 works for me", "Bob", "Lunch at 12?", "roomSend", msgId));

        List<MessageBelieveModel> history = MessageBelieveDAO.findByRoomId(room, 20);
        assertEquals(List.of(msgId, replyId), history.stream().map(MessageBelieveModel::getMsgId).toList());
        MessageBelieveModel reply = history.get(1);
        assertEquals(List.of("reply", "Yes, 12 works for me", "Bob", "Lunch at 12?", msgId),
                List.of(reply.getMsgType(), reply.getBody(), reply.getFileTitle(), reply.getFileSize(), reply.getMsgKey()));
        assertEquals(msgId, history.get(0).getMsgKey());
    }
}
