/*
 * Drives uploads, recalls and read notices end to end. alice signs in through the real login
 * window, and bob or carol act as separate XMPP clients on the same local chat server. Bodies are
 * built with ChatBelieve.signContentg. The program's stored state (MessageBelieveDAO,
 * ChatChannelDAO, RoomReadDAO) is polled through LoginStandInTest.waitFor, and what another client
 * receives is collected into a BlockingQueue and read by next. Each test is skipped when the
 * f914.standin property is "off". Each test's finally block closes the other clients, then the
 * windows, then alice's connection; closeWindowsAfterAttempt runs before alice.disconnect so the
 * program does not sign her in again behind the next test.
 */
package com.zentaria.f914.chat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.IQ.CreateMUCRequestIQ;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.dao.RoomReadDAO;
import com.zentaria.f914.login.LoginStandInTest;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgImgContent;
import com.zentaria.f914.models.UploadFileInfor;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.FileDownloader;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.ImageVariantUrlResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.jupiter.api.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * alice logs in through the login window: files she uploads open at the address a receiver
 * builds from the message (https://media.example/...), and her recall reaches bob (another client)
 * as the recall notice the client reads; her read of carol's message reaches carol as the read
 * notice the client reads, and carol's read notice leaves alice's own unread count as it was; a
 * recall notice alice receives counts only from the sender of the message it names.
 */
class MediaAndRecallStandInTest {

    @Test
    void anUploadOpensForTheReceiverAndARecallReachesThem() throws Exception {
        // The test is skipped rather than failed only when the property is exactly "off"; if it is
        // unset or has any other value, the test runs.
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        // logInThroughWindow already asserts an authenticated XMPP connection, so the connection
        // read from BelieveManager next belongs to alice.
        Stage login = LoginStandInTest.logInThroughWindow("alice", "Alice2026");
        AbstractXMPPConnection alice = BelieveManager.getConnection();
        XMPPTCPConnection bob = LoginStandInTest.otherClient("bob", "Bob2026");
        // A temporary directory holds both the files to upload and the downloaded copies under its
        // "in" subdirectory.
        Path dir = Files.createTempDirectory("f914-media");
        try {
            Path csv = Files.writeString(dir.resolve("scores.csv"), "name,score\nbob,5\n");
            UploadFileInfor doc = BelieveAPI.uploadFile(csv.toString(), "csv");
            // Builds the document message as a sender would, from the uploaded filename and size,
            // then parses its XML back as a receiver does; the value getUuid returns on the parsed
            // content must be the full download address.
            String docUrl = ChatImgAtt.getMsgDocContentFromBody(new MsgDocContent(doc.getFilename(), doc.getFileSize(), "", "scores.csv", "m1").toXML()).getUuid();
            assertTrue(docUrl.startsWith("https://media.example/"), docUrl);
            Path received = FileDownloader.downloadFile(docUrl, dir.resolve("in"), null);
            // The download must match the uploaded CSV byte for byte, so any re-encoding on the
            // way fails here.
            assertArrayEquals(Files.readAllBytes(csv), Files.readAllBytes(received));

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Encodes a blank 320×200 RGB image as PNG in memory; these bytes are both the upload
            // and the expected download.
            ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", png);
            Path pngFile = Files.write(dir.resolve("picture.png"), png.toByteArray());
            UploadFileInfor image = BelieveAPI.uploadFile(pngFile.toString(), "png");
            String imageUrl = ChatImgAtt.extractMediaUrlFromStoredBody(new MsgImgContent("", image.getFilename(), "m2").toXML());
            // The 1 << 20 cap (1,048,576 bytes) is far above this small PNG, so the whole image
            // must come back unchanged.
            assertArrayEquals(png.toByteArray(), ImageFromUrl.downloadImageBytes(imageUrl, 1 << 20));
            // Asks for a 160×160 "preview" variant of the address the receiver derived; only the
            // decoded width is checked below, so the height the server picks does not matter here.
            String previewUrl = ImageVariantUrlResolver.resolveSized(imageUrl, 160, 160, "preview").preferredUrl();
            byte[] preview = ImageFromUrl.downloadImageBytes(previewUrl, 1 << 20);
            assertNotNull(preview, previewUrl);
            assertEquals(160, ImageIO.read(new ByteArrayInputStream(preview)).getWidth());
            // The sender stores the upload's full URL and previews its own image from there.
            assertTrue(ImageVariantUrlResolver.resolveSized(image.getFullUrlName(), 160, 160, "preview").hasSizedVariant(),
                    image.getFullUrlName());

            BlockingQueue<Message> toBob = new LinkedBlockingQueue<>();
            // The filter passes only Message stanzas with a body, so the cast in the action always
            // holds. The listener is added before connect().login() so messages that arrive at
            // login are queued too.
            bob.addAsyncStanzaListener(s -> toBob.add((Message) s), s -> s instanceof Message m && m.getBody() != null);
            bob.connect().login();
            // A chat-type message from alice to bob; its stanza id is the id that the recall below
            // names.
            Message sent = alice.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom("bob@in.example"))
                    .ofType(Message.Type.chat).setBody(ChatBelieve.signContentg("alice", "to be recalled")).build();
            alice.sendStanza(sent);
            assertNotNull(next(toBob, sent.getBody()), "message delivered");
            // A recall for an id the server never saw must get some status other than 200 from the
            // business API.
            assertNotEquals(200, BelieveAPI.sendRecallMsg("no-such-message", "bob@in.example"));
            assertEquals(200, BelieveAPI.sendRecallMsg(sent.getStanzaId(), "bob@in.example"));
            // The recall notice is picked out by the original stanza id in its body; bob's earlier
            // message was already taken from the queue.
            Message notice = next(toBob, sent.getStanzaId());
            assertNotNull(notice, "recall notice");
            Content recall = ChatBelieve.getMsgContent(notice.getBody());
            assertEquals("operate", recall.getTYPE());
            assertEquals("0", recall.getOPTYPE());
            assertEquals(sent.getStanzaId(), recall.getMESSAGEID());
            // In a one-to-one recall, the notice names the sender's bare address (alice's) as
            // ROOMID.
            assertEquals("alice@in.example", recall.getROOMID());
        } finally {
            // bob is closed before the windows and alice, so alice's session is the last thing
            // shut down.
            bob.disconnect();
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            alice.disconnect();
        }
    }

    @Test
    void aReadChatReachesTheSenderAsTheReadNoticeTheClientReads() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        Stage login = LoginStandInTest.logInThroughWindow("alice", "Alice2026");
        // The login window no longer showing is taken as the main window having opened, checked
        // every 200 ms for up to 30 s.
        assertTrue(LoginStandInTest.waitFor(() -> !LoginStandInTest.onFx(login::isShowing)), "main window opened");
        AbstractXMPPConnection alice = BelieveManager.getConnection();
        XMPPTCPConnection carol = LoginStandInTest.otherClient("carol", "Carol2026");
        BlockingQueue<Message> toCarol = new LinkedBlockingQueue<>();
        // The listener is registered before carol connects, so a read notice arriving right after
        // login is not missed.
        carol.addAsyncStanzaListener(s -> toCarol.add((Message) s), s -> s instanceof Message m && m.getBody() != null);
        try {
            carol.connect().login();
            String body = ChatBelieve.signContentg("carol", "lunch at noon?");
            carol.sendStanza(carol.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom("alice@in.example"))
                    .ofType(Message.Type.chat).setBody(body).build());
            // The key comes from the signed body, so alice's stored copy and the later read notice
            // can both be matched by it.
            String key = ChatBelieve.getMsgKey(body);
            // alice's program must have stored carol's message in the carol room before the read
            // is sent; otherwise there is nothing to mark read.
            assertTrue(LoginStandInTest.waitFor(() -> MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey("carol@in.example", key) != null));
            // Sending the read for carol's room is what should produce a notice to carol that
            // carries the key.
            BelieveAPI.sendReply("carol@in.example");
            Message notice = next(toCarol, key);
            assertNotNull(notice, "read notice");
            assertTrue(ChatBelieve.isReplySyncMessage(notice, null));
            // The client must recognise the notice as a read sync and extract the same key that
            // carol's message had.
            assertEquals(key, ChatBelieve.extractReplyTargetMsgKey(notice, null));
        } finally {
            carol.disconnect();
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            alice.disconnect();
        }
    }

    @Test
    void aReadNoticeFromThePeerLeavesTheUnreadCountOfTheirMessages() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        Stage login = LoginStandInTest.logInThroughWindow("alice", "Alice2026");
        assertTrue(LoginStandInTest.waitFor(() -> !LoginStandInTest.onFx(login::isShowing)), "main window opened");
        AbstractXMPPConnection alice = BelieveManager.getConnection();
        XMPPTCPConnection carol = LoginStandInTest.otherClient("carol", "Carol2026");
        // A one-to-one chat is stored under the peer's bare address, so carol's address is the
        // room.
        String room = "carol@in.example";
        try {
            carol.connect().login();
            String aliceBody = ChatBelieve.signContentg("alice", "lunch at noon?");
            // alice sends first so that carol has one of alice's messages to read later.
            alice.sendStanza(alice.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom(room))
                    .ofType(Message.Type.chat).setBody(aliceBody).build());
            String body = ChatBelieve.signContentg("carol", "are you still there?");
            carol.sendStanza(carol.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom("alice@in.example"))
                    .ofType(Message.Type.chat).setBody(body).build());
            String carolKey = ChatBelieve.getMsgKey(body);
            // Waits until carol's message is stored and counted as unread; only then is the count
            // snapshot meaningful.
            assertTrue(LoginStandInTest.waitFor(() -> MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey(room, carolKey) != null
                    && ChatChannelDAO.findById(room).getUnreadCount() > 0), "carol's message unread");
            int unread = ChatChannelDAO.findById(room).getUnreadCount();

            // carol then reads alice's message (a second later: the notice's time has whole seconds),
            // with the notice the chat server sends for it.
            Thread.sleep(1_100);
            String aliceKey = ChatBelieve.getMsgKey(aliceBody);
            // The read notice is written by hand: TYPE reply, the key of alice's message, and
            // REPLYTO naming alice, in the form the chat server sends.
            carol.sendStanza(carol.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom("alice@in.example"))
                    .ofType(Message.Type.chat).setBody("<content><TYPE>reply</TYPE><MSGKEY>" + aliceKey
                            + "</MSGKEY><REPLYTO>alice@in.example</REPLYTO></content>").build());
            // A row in RoomReadDAO for alice's message shows the notice was taken in.
            assertTrue(LoginStandInTest.waitFor(() -> !RoomReadDAO.findByRoomAndMsg(room, aliceKey).isEmpty()), "read notice taken");
            // One more second lets any unread-count change caused by the same notice land before
            // the comparison.
            Thread.sleep(1_000);
            // carol reading alice's message must not clear alice's unread count for carol's
            // messages.
            assertEquals(unread, ChatChannelDAO.findById(room).getUnreadCount(), "carol's message still unread");
        } finally {
            carol.disconnect();
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            alice.disconnect();
        }
    }

    @Test
    void aRecallNoticeCountsOnlyFromTheSenderOfTheMessage() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        Stage login = LoginStandInTest.logInThroughWindow("alice", "Alice2026");
        assertTrue(LoginStandInTest.waitFor(() -> !LoginStandInTest.onFx(login::isShowing)), "main window opened");
        AbstractXMPPConnection alice = BelieveManager.getConnection();
        XMPPTCPConnection bob = LoginStandInTest.otherClient("bob", "Bob2026");
        XMPPTCPConnection carol = LoginStandInTest.otherClient("carol", "Carol2026");
        try {
            bob.connect().login();
            carol.connect().login();
            // A random suffix keeps this run's body apart from messages stored in earlier runs.
            String chatText = "lunch at noon " + UUID.randomUUID();
            Message chat = bob.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom("alice@in.example"))
                    .ofType(Message.Type.chat).setBody(ChatBelieve.signContentg("bob", chatText)).build();
            bob.sendStanza(chat);
            // alice's program stores bob's chat under its stanza id, which is the id the recall
            // notices name.
            assertTrue(LoginStandInTest.waitFor(() -> MessageBelieveDAO.findByMsgId(chat.getStanzaId()) != null), "bob's message stored");

            // alice creates a group with bob invited; a null return fails the next assertion.
            String room = ChatGroup.sendCreateMuc("", List.of(new CreateMUCRequestIQ.InviteItem("bob@in.example", "Bob")));
            assertNotNull(room, "group created");
            MultiUserChat bobRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(room));
            // requestNoHistory keeps bob's join from replaying older room messages into alice's
            // store.
            bobRoom.join(bobRoom.getEnterConfigurationBuilder(Resourcepart.from("Bob")).requestNoHistory().build());
            String groupText = "minutes are out " + UUID.randomUUID();
            bobRoom.sendMessage(ChatBelieve.signContentg("bob", groupText));
            // Searches the 50 most recent stored messages of the room for this run's text.
            assertTrue(LoginStandInTest.waitFor(() -> MessageBelieveDAO.findByRoomId(room, 50).stream()
                    .anyMatch(m -> groupText.equals(m.getBody()))), "bob's group message stored");
            // The stored message id of the group post is read from alice's store, since bob's
            // MultiUserChat send gives the test no id of its own.
            String groupMsgId = MessageBelieveDAO.findByRoomId(room, 50).stream()
                    .filter(m -> groupText.equals(m.getBody())).findFirst().get().getMsgId();

            // carol names bob's messages in recall notices as the chat server words them for a sender.
            sendChat(carol, recallNotice(chat.getStanzaId(), "bob@in.example", "Bob"));
            sendChat(carol, recallNotice(groupMsgId, room, "Bob"));
            // There is no change to poll for when a notice is ignored, so a fixed 2 s wait gives
            // alice's program time to act before the bodies are checked.
            Thread.sleep(2_000);
            assertEquals(chatText, MessageBelieveDAO.findByMsgId(chat.getStanzaId()).getBody(), "bob's message kept");
            assertEquals(groupText, MessageBelieveDAO.findByMsgId(groupMsgId).getBody(), "bob's group message kept");

            // bob's own recalls go through.
            sendChat(bob, recallNotice(chat.getStanzaId(), "bob@in.example", "Bob"));
            sendChat(bob, recallNotice(groupMsgId, room, "Bob"));
            // A recalled message is turned into type "notify" in alice's store, so polling for
            // that type shows the recall went through.
            assertTrue(LoginStandInTest.waitFor(() -> "notify".equals(MessageBelieveDAO.findByMsgId(chat.getStanzaId()).getMsgType())),
                    "bob's message recalled");
            assertTrue(LoginStandInTest.waitFor(() -> "notify".equals(MessageBelieveDAO.findByMsgId(groupMsgId).getMsgType())),
                    "bob's group message recalled");
        } finally {
            carol.disconnect();
            bob.disconnect();
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            alice.disconnect();
        }
    }

    /**
     * Builds an operate notice with OPTYPE 0, the same shape the first test reads back as a
     * recall. The arguments go into the XML as they are, so they must hold no markup characters.
     */
    private static String recallNotice(String msgId, String roomId, String nickname) {
        return "<content><TYPE>operate</TYPE><OPTYPE>0</OPTYPE><MESSAGEID>" + msgId + "</MESSAGEID><ROOMID>" + roomId
                + "</ROOMID><NICKNAME>" + nickname + "</NICKNAME></content>";
    }

    private static void sendChat(XMPPTCPConnection from, String body) throws Exception {
        // Always addressed to alice as a chat message, so the sender alice sees is the account of
        // the given connection.
        from.sendStanza(from.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom("alice@in.example"))
                .ofType(Message.Type.chat).setBody(body).build());
    }

    /** The next message whose body contains the text (history from earlier runs is skipped). */
    private static Message next(BlockingQueue<Message> queue, String text) throws InterruptedException {
        // Each poll waits up to 10 s; messages that do not contain the text are dropped from the
        // queue, and null comes back only after 10 s with nothing arriving.
        for (Message m = queue.poll(10, TimeUnit.SECONDS); m != null; m = queue.poll(10, TimeUnit.SECONDS)) {
            if (m.getBody().contains(text)) {
                return m;
            }
        }
        return null;
    }
}
