/*
 * Keeps one process-wide listener bound to the current XMPP connection. Incoming messages go to
 * ChatBelieve and presences to ChatPresence; IQs are only logged, and any stanza tied to the O365
 * calendar refresh gets extra info logging. getInstance moves the singleton to a new connection by
 * detaching its stanza listeners and ping-failure listener from the old one; init then attaches
 * listeners once per connection and switches the roster to manual subscription. sendPing
 * separately installs a keepalive whose failures reach ReconnectService only while the session
 * still treats that connection as current.
 */
package com.zentaria.f914.manager;

import com.zentaria.f914.calendar.CalendarService;
import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatPresence;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainXMPPListener {
    private static final Logger logger = LoggerFactory.getLogger(MainXMPPListener.class);
    /**
     * Each filter passes only one stanza class, so each listener sees only its own type. The
     * instanceof checks inside the listeners then narrow the variable.
     */
    private static final StanzaFilter MESSAGE_FILTER = new StanzaTypeFilter(Message.class);
    private static final StanzaFilter PRESENCE_FILTER = new StanzaTypeFilter(Presence.class);
    private static final StanzaFilter IQ_FILTER = new StanzaTypeFilter(IQ.class);

    private static MainXMPPListener instance;
    private AbstractXMPPConnection connection;
    /**
     * Set to connection once init completes on it. getInstance and resetInstance clear it so that
     * init runs again for a replaced connection.
     */
    private AbstractXMPPConnection initializedConnection;
    /**
     * Kept only to log which connection a ping listener is removed from.
     */
    private AbstractXMPPConnection pingConnection;
    /**
     * The PingManager that pingFailedListener was registered on, so it can be unregistered from
     * that manager even after the connection field changes.
     */
    private PingManager registeredPingManager;

    /**
     * The listener objects are created once per instance, which lets removeAsyncStanzaListener
     * find and drop exactly what addAsyncStanzaListener added.
     */
    private final StanzaListener messageListener = stanza -> {
        if (stanza instanceof Message message) {
            logCalendarO365Stanza("message", message, message.getBody());
            logger.debug("XMPP IN message stanzaId={} type={} from={} to={} bodyLength={} extensionCount={}",
                    message.getStanzaId(), message.getType(), message.getFrom(), message.getTo(),
                    StringUtils.length(message.getBody()), message.getExtensions().size());
            ChatBelieve.distributeChat(message);
        }
    };

    private final StanzaListener presenceListener = stanza -> {
        if (stanza instanceof Presence presence) {
            logCalendarO365Stanza("presence", presence, "");
            logger.debug("XMPP IN presence stanzaId={} type={} from={} to={} extensionCount={}",
                    presence.getStanzaId(), presence.getType(), presence.getFrom(), presence.getTo(),
                    presence.getExtensions().size());
            // Presence stanzas drive roster subscription handling after they are logged.
            ChatPresence.subscriptionRoster(presence);
        }
    };

    /**
     * IQs are only logged here; nothing is forwarded.
     */
    private final StanzaListener iqListener = stanza -> {
        if (stanza instanceof IQ iq) {
            logCalendarO365Stanza("iq", iq, "");
            logger.debug("XMPP IN iq stanzaId={} type={} from={} to={} extensionCount={}",
                    iq.getStanzaId(), iq.getType(), iq.getFrom(), iq.getTo(), iq.getExtensions().size());
        }
    };

    private PingFailedListener pingFailedListener;

    private MainXMPPListener(AbstractXMPPConnection connection) {
        this.connection = connection;
    }

    /**
     * A call with the same connection returns the instance untouched. Replacement is decided by
     * identity (!=), so any different connection object triggers detaching from the old one. The
     * first call's connection is kept, even when it is null.
     */
    public static synchronized MainXMPPListener getInstance(AbstractXMPPConnection connection) {
        if (instance == null) {
            instance = new MainXMPPListener(connection);
        } else if (instance.connection != connection) {
            instance.detachListeners(instance.connection);
            instance.unregisterPingListener();
            logger.info("[XMPP_LISTENER] replace connection old={} new={}",
                    instance.connection == null ? null : System.identityHashCode(instance.connection),
                    connection == null ? null : System.identityHashCode(connection));
            instance.connection = connection;
            instance.initializedConnection = null;
        }
        return instance;
    }

    /**
     * Detaches everything and drops the singleton, so the next getInstance builds a fresh instance
     * with new listener objects.
     */
    public static synchronized void resetInstance() {
        if (instance != null) {
            instance.detachListeners(instance.connection);
            instance.unregisterPingListener();
            instance.connection = null;
            instance.initializedConnection = null;
        }
        instance = null;
    }

    /**
     * Skips a null connection or one already initialized. Otherwise it removes this instance's
     * listeners before adding them, so listeners already present on the connection are not added a
     * second time.
     */
    public synchronized void init() {
        if (connection == null) {
            logger.warn("[XMPP_LISTENER] init skipped reason=null_connection");
            return;
        }
        if (initializedConnection == connection) {
            logger.info("[XMPP_LISTENER] init skipped reason=already_initialized connection={} user={}",
                    System.identityHashCode(connection), connection.getUser());
            return;
        }
        logger.info("[XMPP_LISTENER] init start connection={} user={}",
                System.identityHashCode(connection), connection.getUser());
        detachListeners(connection);
        attachListeners(connection);
        // Roster setup runs before the connection is marked initialized. If it throws,
        // initializedConnection stays unchanged and a later init retries the whole sequence.
        setRoster();
        initializedConnection = connection;
        logger.info("[XMPP_LISTENER] init done connection={} user={}",
                System.identityHashCode(connection), connection.getUser());
    }

    /**
     * Replaces any earlier ping-failure listener. The connection and the session's connection
     * generation are captured at this moment. A later ping failure from that connection is
     * forwarded only if the session still reports the same connection and generation as current;
     * otherwise it is ignored.
     */
    public void sendPing() {
        unregisterPingListener();

        final AbstractXMPPConnection source = connection;
        final ReconnectService service = ReconnectService.getInstance();
        final SessionManager session = BelieveManager.getSessionManager();
        final long generation = session.getConnectionGeneration();
        pingFailedListener = () -> {
            if (session.isCurrentConnection(source, generation)) {
                service.onPingFailed(source);
            }
        };

        PingManager pingManager = PingManager.getInstanceFor(connection);
        pingManager.setPingInterval(30); // 每隔30秒發送ping
        pingManager.registerPingFailedListener(pingFailedListener);
        registeredPingManager = pingManager;
        pingConnection = connection;
    }

    private void setRoster() {
        Roster roster = Roster.getInstanceFor(BelieveManager.getConnection());
        // In manual mode the roster does not answer subscription requests by itself. This is
        // applied to the connection BelieveManager returns, not to the connection field.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
    }

    private void attachListeners(AbstractXMPPConnection targetConnection) {
        if (targetConnection == null) {
            return;
        }
        targetConnection.addAsyncStanzaListener(messageListener, MESSAGE_FILTER);
        targetConnection.addAsyncStanzaListener(presenceListener, PRESENCE_FILTER);
        targetConnection.addAsyncStanzaListener(iqListener, IQ_FILTER);
    }

    private void detachListeners(AbstractXMPPConnection targetConnection) {
        if (targetConnection == null) {
            return;
        }
        targetConnection.removeAsyncStanzaListener(messageListener);
        targetConnection.removeAsyncStanzaListener(presenceListener);
        targetConnection.removeAsyncStanzaListener(iqListener);
    }

    /**
     * Uppercases body and stanza XML with Locale.ENGLISH, so the marker search ignores case
     * without locale-specific mappings, and a null body counts as empty. It logs when the calendar
     * service awaits an O365 refresh or when any of the three markers appears. For example, a body
     * "oa_calendar updated" logs with hasOaCalendar=true even when nothing is awaited.
     */
    private void logCalendarO365Stanza(String kind, Stanza stanza, String body) {
        boolean waitingO365 = CalendarService.isAwaitingO365XmppRefresh();
        String xml = safeStanzaXml(stanza);
        String combined = (StringUtils.defaultString(body) + " " + xml).toUpperCase(Locale.ENGLISH);
        boolean hasRefreshClientModule = combined.contains("REFRESH_CLIENT_MODULE");
        boolean hasOaCalendar = combined.contains("OA_CALENDAR");
        boolean hasFunctionList = combined.contains("FUNCTION_LIST");
        if (!waitingO365 && !hasRefreshClientModule && !hasOaCalendar && !hasFunctionList) {
            return;
        }
        logger.info("[Calendar][O365][XMPP_RX] kind={} waitingO365={} stanzaId={} stanzaType={} from={} to={} hasRefreshClientModule={} hasOaCalendar={} hasFunctionList={} bodyLength={} xmlLength={}",
                kind,
                waitingO365,
                stanza == null ? null : stanza.getStanzaId(),
                stanzaType(stanza),
                stanza == null ? null : stanza.getFrom(),
                stanza == null ? null : stanza.getTo(),
                hasRefreshClientModule,
                hasOaCalendar,
                hasFunctionList,
                StringUtils.length(body),
                StringUtils.length(xml));
    }

    /**
     * Returns an empty string for a null stanza or a serialization error, so the diagnostic
     * logging does not throw inside a stanza listener.
     */
    private String safeStanzaXml(Stanza stanza) {
        if (stanza == null) {
            return "";
        }
        try {
            CharSequence xml = stanza.toXML();
            return xml == null ? "" : xml.toString();
        } catch (Exception ex) {
            logger.debug("[Calendar][O365][XMPP_RX] xml dump failed stanzaId={}", stanza.getStanzaId(), ex);
            return "";
        }
    }

    /**
     * Reports the stanza's own type value, which String.valueOf renders as "null" when the type is
     * missing. Other stanza kinds give their class simple name, and a null stanza gives an empty
     * string.
     */
    private String stanzaType(Stanza stanza) {
        if (stanza instanceof Message message) {
            return String.valueOf(message.getType());
        }
        if (stanza instanceof Presence presence) {
            return String.valueOf(presence.getType());
        }
        if (stanza instanceof IQ iq) {
            return String.valueOf(iq.getType());
        }
        return stanza == null ? "" : stanza.getClass().getSimpleName();
    }

    /**
     * The fields are cleared even when nothing was registered, so the instance ends with no ping
     * listener recorded either way.
     */
    private void unregisterPingListener() {
        if (registeredPingManager != null) {
            registeredPingManager.unregisterPingFailedListener(pingFailedListener);
            logger.info("[XMPP_LISTENER] ping listener detached connection={}",
                    pingConnection == null ? null : System.identityHashCode(pingConnection));
        }
        registeredPingManager = null;
        pingConnection = null;
    }
}
