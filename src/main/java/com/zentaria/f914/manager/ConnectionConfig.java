/*
 * Builds a Smack TCP connection configuration from the session's host config. The domain and host
 * come from that config, and so does the port unless a positive override is given. Security mode
 * is disabled, compression is off and presence is sent on login. Before building, it removes the
 * GSSAPI SASL mechanisms from Smack's registry.
 */
package com.zentaria.f914.manager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.sasl.javax.SASLGSSAPIMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ConnectionConfig {


    public static XMPPTCPConnectionConfiguration retrieveConnectionConfiguration(String username, String passAuth) {
        HostConfig hostConfig = BelieveManager.getSessionManager().getHostConfig();
        return retrieveConnectionConfiguration(username, passAuth, hostConfig.getPort());
    }

    /**
     * A portOverride of zero or less falls back to the host config port. The host config must not
     * be null.
     */
    public static XMPPTCPConnectionConfiguration retrieveConnectionConfiguration(String username, String passAuth, int portOverride) {

        HostConfig hostConfig = BelieveManager.getSessionManager().getHostConfig();
        int port = portOverride > 0 ? portOverride : hostConfig.getPort();
        ConnectionConfiguration.SecurityMode secMode = ConnectionConfiguration.SecurityMode.valueOf("disabled");

        // Prepare XMPP build tcp connection configuration builder
        DomainBareJid xmppDomain;
        try {
            // An invalid domain string is rethrown unchecked, so callers get an
            // IllegalStateException.
            xmppDomain = JidCreate.domainBareFrom(hostConfig.getDomain());
        } catch (XmppStringprepException e) {
            throw new IllegalStateException(e);
        }
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(username, passAuth)
                .setXmppDomain(xmppDomain)
                .setPort(port)
                .setSendPresence(true)
                .setCompressionEnabled(false)
                .setSecurityMode(secMode);

        if (true) {
            // Sometime domain and server is different
            builder.setHost(hostConfig.getHost());
        }

        // Unregister the GSSAPI SASL mechanisms
        SASLAuthentication.unregisterSASLMechanism(SASLGSSAPIMechanism.class.getName());
        // SASLAuthentication keeps a static registry, so this removal applies to every connection
        // in the JVM, not only the one being configured.
        SASLAuthentication.unregisterSASLMechanism(SASLGSSAPIv3CompatMechanism.class.getName());

        return builder.build();
    }

}
