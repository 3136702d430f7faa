package com.zentaria.f914.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.login.LoginStandInTest;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.NotificationSoundManager;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javafx.stage.Stage;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.jupiter.api.Test;
import org.jxmpp.jid.impl.JidCreate;

/**
 * alice logs in through the login window and the main window binds the receive path; a chat
 * message from bob (another client) must reach the Messages table and the chat list, with the
 * notification sound, which a muted chat doesn't play.
 */
class ChatReceiveStandInTest {

    @Test
    void aChatMessageFromAnotherAccountLandsInTheMessagesTableAndTheChatList() throws Exception {
        // Only an explicit "off" skips the test; an absent property still runs it.
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        LoginStandInTest.startFx();
        Stage login = LoginStandInTest.showLoginWindow();
        // Taken before login so the sync and sound checks below accept only events from this run.
        long start = System.currentTimeMillis();
        LoginStandInTest.logIn(login.getScene(), "alice", "Alice2026");
        AbstractXMPPConnection alice = BelieveManager.getConnection();
        assertTrue(alice != null && alice.isAuthenticated(), "XMPP login");
        // The main window replaces the login window and binds the stanza listeners in the same step.
        assertTrue(LoginStandInTest.waitFor(() -> !LoginStandInTest.onFx(login::isShowing)), "main window opened");
        // Sent after the startup history sync, so only the live listener can deliver it.
        SessionManager session = BelieveManager.getSessionManager();
        // All three must hold in one poll: a sync time from this run with neither sync still
        // running.
        assertTrue(LoginStandInTest.waitFor(() -> session.getLastGetOffTime() >= start && !session.isOfflineHistorySyncRunning()
                && !session.isOfflinePatchSyncRunning()), "startup history sync done");

        XMPPTCPConnection bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword("bob", "Bob2026").setXmppDomain("in.example").setHost("127.0.0.1")
                .setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        // The random suffix keeps the text unique, so the matches below can't hit rows left by
        // earlier runs.
        String text = "hello alice " + UUID.randomUUID();
        try {
            bob.connect().login();
            Message message = bob.getStanzaFactory().buildMessageStanza()
                    .to(JidCreate.entityBareFrom("alice@in.example")).ofType(Message.Type.chat)
                    .setBody(ChatBelieve.signContentg("bob", text)).build();
            bob.sendStanza(message);

            String room = "bob@in.example";
            // The row must carry the sender's stanza id as msgId and the bare text as body, not
            // the signContentg form that was sent.
            assertTrue(LoginStandInTest.waitFor(() -> MessageBelieveDAO.findByRoomId(room, 50).stream()
                    .anyMatch(m -> message.getStanzaId().equals(m.getMsgId()) && text.equals(m.getBody())
                            && "chat".equals(m.getMsgType()))), "stored in Messages");
            // The chat list is read on the FX thread, and its id is compared without regard to
            // case.
            assertTrue(LoginStandInTest.waitFor(() -> LoginStandInTest.onFx(() -> ChatChannelUtils.getModelChat().stream()
                    .anyMatch(c -> room.equalsIgnoreCase(c.getId()) && text.equals(c.getContent())))), "shown in the chat list");
            assertTrue(LoginStandInTest.waitFor(() -> lastSoundAt() >= start), "notification sound played");

            // Muted as the chat settings do it; after the toast cooldowns lapse, only the mute can keep it silent.
            ChatChannel channel = ChatChannelDAO.findById(room);
            channel.setNotificationEnabled(false);
            ChatChannelDAO.update(channel);
            // If this wait were shorter than the toast cooldowns, a cooldown alone could keep the
            // next message silent and the mute would go untested.
            Thread.sleep(8_500);
            // Read after the wait, so only a sound caused by the muted message can change it.
            long before = lastSoundAt();
            Message muted = bob.getStanzaFactory().buildMessageStanza()
                    .to(JidCreate.entityBareFrom("alice@in.example")).ofType(Message.Type.chat)
                    .setBody(ChatBelieve.signContentg("bob", "muted " + text)).build();
            bob.sendStanza(muted);
            assertTrue(LoginStandInTest.waitFor(() -> MessageBelieveDAO.findByRoomId(room, 50).stream()
                    .anyMatch(m -> muted.getStanzaId().equals(m.getMsgId()))), "muted message stored");
            // Gives a late sound time to land before the comparison.
            Thread.sleep(1_000);
            // Notifications are turned back on before the assert, so a failing assert can't leave
            // the chat muted for later tests.
            channel.setNotificationEnabled(true);
            ChatChannelDAO.update(channel);
            assertEquals(before, lastSoundAt(), "a muted chat stays silent");
        } finally {
            bob.disconnect();
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            alice.disconnect();
            // Lets the global cooldown of the live message toast lapse for the tests that follow.
            Thread.sleep(2_500);
        }
    }

    /**
     * Reads the private static LAST_PLAYED_AT by reflection; renaming it or changing its type from
     * AtomicLong breaks this with NoSuchFieldException or ClassCastException.
     */
    private static long lastSoundAt() throws Exception {
        Field lastPlayedAt = NotificationSoundManager.class.getDeclaredField("LAST_PLAYED_AT");
        lastPlayedAt.setAccessible(true);
        // get(null) because the field is static.
        return ((AtomicLong) lastPlayedAt.get(null)).get();
    }
}
