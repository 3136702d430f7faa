package com.zentaria.f914.contacts;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.dao.OpRosterDAO;
import com.zentaria.f914.login.LoginStandInTest;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.OpRoster;
import com.zentaria.f914.util.BelieveAPI;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.jupiter.api.Test;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * alice deletes carol (another client) and asks her again; once carol asks too, alice's "add"
 * makes them friends on both sides, each side learning it as the program reads it.
 */
class FriendsStandInTest {

    @Test
    void aDeletedContactIsAskedAgainAndAcceptedOnBothSides() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        Stage login = LoginStandInTest.logInThroughWindow("alice", "Alice2026");
        assertTrue(LoginStandInTest.waitFor(() -> !LoginStandInTest.onFx(login::isShowing)), "main window opened");
        AbstractXMPPConnection alice = BelieveManager.getConnection();
        RosterBelieve aliceRoster = RosterBelieve.getInstanceFor(alice);
        BareJid carolJid = JidCreate.bareFrom("carol@in.example");
        XMPPTCPConnection carol = LoginStandInTest.otherClient("carol", "Carol2026");
        // In manual mode carol's roster leaves alice's request unanswered; carol replies by hand
        // below.
        Roster.getInstanceFor(carol).setSubscriptionMode(Roster.SubscriptionMode.manual);
        BlockingQueue<Presence.Type> toCarol = new LinkedBlockingQueue<>();
        // Registered before connect, so this records every presence type carol receives; next()
        // skips the ones it isn't waiting for.
        carol.addAsyncStanzaListener(s -> toCarol.add(((Presence) s).getType()), s -> s instanceof Presence);
        try {
            carol.connect().login();
            // The delete must reach carol as an unavailable presence.
            assertTrue(BelieveAPI.operateAccountAndReturnSuccess("delete", "carol@in.example"), "delete");
            assertTrue(next(toCarol, Presence.Type.unavailable), "carol told of the removal");
            // Reloaded before reading, so the removal is visible in the roster.
            aliceRoster.reloadNow();
            assertNull(aliceRoster.getEntry(carolJid), "carol gone from alice's roster");

            assertTrue(BelieveAPI.operateAccountAndReturnSuccess("add", "carol@in.example"), "request");
            assertTrue(next(toCarol, Presence.Type.subscribe), "request reached carol");
            // Older targetAsk rows from earlier runs are excluded by this time.
            long asked = System.currentTimeMillis();
            carol.sendStanza(carol.getStanzaFactory().buildPresenceStanza().ofType(Presence.Type.subscribe)
                    .to(JidCreate.bareFrom("alice@in.example")).build());
            assertTrue(LoginStandInTest.waitFor(() -> {
                OpRoster row = OpRosterDAO.findByTargetJid("carol@in.example");
                return row != null && "targetAsk".equals(row.getOpType()) && row.getDatetime().getTime() >= asked;
            }), "carol's request shown to alice");
            // A second "add" after carol's own request is the acceptance.
            assertTrue(BelieveAPI.operateAccountAndReturnSuccess("add", "carol@in.example"), "accept");
            assertTrue(next(toCarol, Presence.Type.subscribed), "carol told of the acceptance");
            aliceRoster.reloadNow();
            assertNotNull(aliceRoster.getEntry(carolJid), "carol back in alice's roster");
            // Carol's side learns of it from her own roster.
            assertTrue(LoginStandInTest.waitFor(() -> Roster.getInstanceFor(carol).isSubscribedToMyPresence(
                    JidCreate.bareFrom("alice@in.example"))), "alice in carol's roster");
        } finally {
            carol.disconnect();
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            alice.disconnect();
        }
    }

    private static boolean next(BlockingQueue<Presence.Type> queue, Presence.Type type) throws InterruptedException {
        // Returns on the first matching type and skips others; after 10 s with nothing arriving it
        // returns false.
        for (Presence.Type t = queue.poll(10, TimeUnit.SECONDS); t != null; t = queue.poll(10, TimeUnit.SECONDS)) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }
}
