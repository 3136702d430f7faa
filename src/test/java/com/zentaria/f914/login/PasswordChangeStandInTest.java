package com.zentaria.f914.login;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.UserInfo;
import com.zentaria.f914.util.BelieveAPI;

import javafx.stage.Stage;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.jupiter.api.Test;
import org.jxmpp.jid.impl.JidCreate;

/**
 * carol changes her password as the settings do: the chat server takes the new one and refuses
 * the old; and a contact found by user search is looked up in the roster as the contacts view does.
 */
class PasswordChangeStandInTest {

    @Test
    void aChangedPasswordLogsInToTheChatServerAndSearchResultsJoinToRosterJids() throws Exception {
        // The test is skipped only when f914.standin is exactly "off"; any other value, or none,
        // runs it against the local servers.
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        Stage login = LoginStandInTest.logInThroughWindow("carol", "Carol2026");
        try {
            // Search can return several users, so only the exact user number "alice" counts;
            // orElseThrow fails the test when she is not found.
            UserInfo alice = BelieveAPI.getSearchUser("alice").stream()
                    .filter(u -> "alice".equals(u.getUserNo())).findFirst().orElseThrow();
            RosterBelieve roster = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
            // The roster is reloaded from the server before the lookup, so the entry check does
            // not depend on what was cached earlier.
            roster.reload();
            // The bare JID is user number and domain joined with nothing added between them, so
            // the domain value has to supply any separator.
            assertNotNull(roster.getEntry(JidCreate.bareFrom(alice.getUserNo() + alice.getDomain())), "search result is a friend");

            assertTrue(BelieveAPI.resetPwd("carol", "Carol2027x"), "password changed");
            // The new password must log in to the chat server directly. That connection is closed
            // at once, and the old password must then be refused with a SASL error.
            xmppLogin("Carol2027x").disconnect();
            assertThrows(SASLErrorException.class, () -> xmppLogin("Carol2026"));
        } finally {
            // The old password is set back even after a failed assertion, so later runs can still
            // log in as carol.
            BelieveAPI.resetPwd("carol", "Carol2026");
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            BelieveManager.getConnection().disconnect();
        }
    }

    private static XMPPTCPConnection xmppLogin(String password) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword("carol", password).setXmppDomain("in.example").setHost("127.0.0.1")
                .setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        try {
            connection.connect().login();
            return connection;
        } catch (Exception ex) {
            connection.disconnect();
            throw ex;
        }
    }
}
