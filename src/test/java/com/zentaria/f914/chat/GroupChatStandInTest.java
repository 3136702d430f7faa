package com.zentaria.f914.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.IQ.CreateMUCRequestIQ;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.login.LoginStandInTest;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.BelieveAPI;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.jupiter.api.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * alice creates a group with bob: the program enters the room it created, so its group message
 * reaches bob and bob's reaches its Messages table at once; her read of the group reaches bob as the
 * read notice the client reads, from her nick in the room; the announcement is kept in the room.
 */
class GroupChatStandInTest {

    @Test
    void theCreatorIsInTheNewRoomAndItsAnnouncementStays() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        Stage login = LoginStandInTest.logInThroughWindow("alice", "Alice2026");
        AbstractXMPPConnection alice = BelieveManager.getConnection();
        assertTrue(LoginStandInTest.waitFor(() -> !LoginStandInTest.onFx(login::isShowing)), "main window opened");

        XMPPTCPConnection bob = LoginStandInTest.otherClient("bob", "Bob2026");
        try {
            // bob is the only invitee; a null room id fails the test here.
            String room = ChatGroup.sendCreateMuc("", List.of(new CreateMUCRequestIQ.InviteItem("bob@in.example", "Bob")));
            assertNotNull(room, "group created");
            // The rejoin after a login takes a blank or "NewGroup" name as a failed room lookup.
            String name = ChatGroup.sendGetMucInfo(room);
            assertTrue(StringUtils.isNotBlank(name) && !"NewGroup".equals(name), "new group named: " + name);

            bob.connect().login();
            // bob's client joins the room directly rather than through the program under test.
            MultiUserChat bobRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(room));
            // Smack's listener thread adds to this list while the test thread streams it, so it
            // has to be a concurrent list.
            List<Message> bobGot = new CopyOnWriteArrayList<>();
            bobRoom.addMessageListener(bobGot::add);
            // Without history, bobGot holds only messages sent after bob joined.
            bobRoom.join(bobRoom.getEnterConfigurationBuilder(Resourcepart.from("Bob")).requestNoHistory().build());

            String fromAlice = ChatBelieve.signContentg("alice", "hello group " + UUID.randomUUID());
            alice.sendStanza(alice.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom(room))
                    .ofType(Message.Type.groupchat).setBody(fromAlice).build());
            // Reaching bob shows that alice's connection is an occupant of the room she created.
            assertTrue(LoginStandInTest.waitFor(() -> bobGot.stream().anyMatch(m -> fromAlice.equals(m.getBody()))),
                    "alice's group message reached bob");

            String text = "hello alice " + UUID.randomUUID();
            String fromBob = ChatBelieve.signContentg("bob", text);
            bobRoom.sendMessage(fromBob);
            // The stored body is the bare text, not the signContentg form bob sent.
            assertTrue(LoginStandInTest.waitFor(() -> MessageBelieveDAO.findByRoomId(room, 50).stream()
                    .anyMatch(m -> text.equals(m.getBody()))), "bob's group message stored at once");

            BelieveAPI.sendReply(room);
            // The null second argument is passed the same way to extractReplyTargetMsgKey below.
            assertTrue(LoginStandInTest.waitFor(() -> bobGot.stream().anyMatch(m -> ChatBelieve.isReplySyncMessage(m, null))), "read notice");
            Message notice = bobGot.stream().filter(m -> ChatBelieve.isReplySyncMessage(m, null)).findFirst().get();
            // The notice must target bob's message by its key.
            assertEquals(ChatBelieve.getMsgKey(fromBob), ChatBelieve.extractReplyTargetMsgKey(notice, null));
            assertEquals(room, ChatBelieve.extractReplyRoomId(notice));
            // The notice must come from the same room address as alice's group message, that is,
            // from her nick.
            assertEquals(bobGot.stream().filter(m -> fromAlice.equals(m.getBody())).findFirst().get().getFrom(), notice.getFrom());

            String announcement = "Weekly sync " + UUID.randomUUID();
            assertTrue(BelieveAPI.setMucInfo(room, "alice@in.example", announcement), "chat/setMucInfo");
            // Setting the announcement must leave the group name intact.
            assertNotEquals("NewGroup", ChatGroup.sendGetMucInfo(room));
            // The announcement ends up in the local room record as its description.
            assertEquals(announcement, MUCBaseInforDAO.findByRoomJid(room).getDescription());
        } finally {
            bob.disconnect();
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            alice.disconnect();
            // Lets the global cooldown of the live message toast lapse for the tests that follow.
            Thread.sleep(2_500);
        }
    }
}
