package com.zentaria.f914.manager;

import com.zentaria.f914.IQ.RosterPacketBelieve;
import com.zentaria.f914.chat.ChatPresence;
import com.zentaria.f914.dao.OpRosterDAO;
import com.zentaria.f914.models.BelieveRosterResult;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.OpRoster;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.LogSanitizer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;

import lombok.Generated;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.ToMatchesFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.util.SuccessCallback;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Roster manager that loads roster entries through the custom roster IQ
 * and keeps them cached per connection.
 */
public final class RosterBelieve extends Manager {
    private static final Logger logger = LoggerFactory.getLogger(RosterBelieve.class);
    private static final long MIN_RELOAD_INTERVAL_MS = 15_000L;
    static {
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            public void connectionCreated(XMPPConnection connection) {
            logger.info("Begin RosterBelieve.connectionCreated...");
            RosterBelieve.getInstanceFor(connection);
            logger.info("ERosterBelieve.connectionCreated...");
            }
        });
    }
	private static final Map<XMPPConnection, RosterBelieve> INSTANCES = new WeakHashMap<>();
	private final Map<BareJid, CivetRosterItem> entries = new ConcurrentHashMap<>();
    private static final StanzaFilter OUTGOING_USER_UNAVAILABLE_PRESENCE = new AndFilter(PresenceTypeFilter.UNAVAILABLE, ToMatchesFilter.MATCH_NO_TO_SET);
	private static boolean rosterLoadedAtLoginDefault = true;
    private static RosterBelieve.SubscriptionMode defaultSubscriptionMode = SubscriptionMode.manual;
    private static int defaultNonRosterPresenceMapMaxSize = 1024;
	private SubscriptionMode subscriptionMode;
	private final Object rosterListenersAndEntriesLock;
	private volatile boolean rosterPushHandlerRegistered;
	private volatile long lastReloadAttemptAt;

	private RosterBelieve(XMPPConnection connection) {
		super(connection);
		this.rosterListenersAndEntriesLock = new Object();
	}
	
    public static synchronized RosterBelieve getInstanceFor(XMPPConnection connection) {
        RosterBelieve roster = INSTANCES.get(connection);
        if (roster == null) {
            roster = new RosterBelieve(connection);
            roster.setSubscriptionMode(RosterBelieve.SubscriptionMode.manual);
            INSTANCES.put(connection, roster);
            if(connection.isAuthenticated()) {
            	try {
					roster.reload();
				} catch (Exception e) {
					LogSanitizer.logException(e);
				}
            }
        }
        return roster;
    }
    
    public synchronized void reload() throws SmackException.NotLoggedInException, SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        reload(ReloadMode.STANDARD);
    }

    public synchronized void reloadNow() throws SmackException.NotLoggedInException, SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        reload(ReloadMode.FORCE);
    }

    private void reload(ReloadMode mode) throws SmackException.NotLoggedInException, SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        XMPPConnection connection = getAuthenticatedConnectionOrThrow();
        if (!rosterPushHandlerRegistered) {
            connection.registerIQRequestHandler(new RosterPushListener());
            rosterPushHandlerRegistered = true;
        }
        long now = System.currentTimeMillis();
        long elapsedSinceLastAttempt = now - lastReloadAttemptAt;
        if (!shouldReload(mode, !entries.isEmpty(), elapsedSinceLastAttempt)) {
            logger.info("skip roster reload; last attempt was {}ms ago and cached entries are still available",
                    now - lastReloadAttemptAt);
            return;
        }
        RosterPacketBelieve packet = new RosterPacketBelieve();
        lastReloadAttemptAt = now;
        logger.info("begin sendIqRequestAsync...");
        IQ result = connection.sendIqRequestAndWaitForResponse(packet);
        Map<BareJid, CivetRosterItem> freshEntries = RosterResult(result);
        if (freshEntries != null) {
            entries.clear();
            entries.putAll(freshEntries);
        }
    }
    
    static boolean shouldReload(ReloadMode mode, boolean cachedEntriesAvailable, long elapsedSinceLastAttempt) {
        return mode == ReloadMode.FORCE || !cachedEntriesAvailable || elapsedSinceLastAttempt >= MIN_RELOAD_INTERVAL_MS;
    }

    static boolean applyRosterPush(Map<BareJid, CivetRosterItem> target, RosterPacket.Item item) {
        if (item == null || item.getJid() == null) {
            return false;
        }
        if ((item.getItemType() == RosterPacket.ItemType.remove)) {
            target.remove(item.getJid());
            return true;
        }
        if (item.getItemType() != RosterPacket.ItemType.both) {
            return false;
        }
        target.compute(item.getJid(), (jid, existing) -> {
            if (existing != null) {
                String previousRemark = existing.getRosternick();
                existing.setSubscription(RosterPacket.ItemType.both.toString());
                existing.setRosternick(item.getName());
                logger.debug("[ROSTER_SYNC] stage=push_applied remarkChanged={}", !Objects.equals(previousRemark, item.getName()));
                return existing;
            }
            CivetRosterItem rosterItem = new CivetRosterItem();
            rosterItem.setJid(jid.toString());
            rosterItem.setSubscription(RosterPacket.ItemType.both.toString());
            rosterItem.setFn(item.getName());
            rosterItem.setRosternick(item.getName());
            return rosterItem;
        });
        return true;
    }
    
    static boolean removeEntry(Map<BareJid, CivetRosterItem> target, String jid) {
        try {
            return jid != null && target.remove(JidCreate.bareFrom(jid)) != null;
        } catch (XmppStringprepException e) {
            logger.warn("remove roster entry skipped because jid is invalid");
            return false;
        }
    }

    public boolean removeEntry(String jid) {
        return removeEntry(entries, jid);
    }

    enum ReloadMode {
        STANDARD,
        FORCE
    }
    
    private Map<BareJid, CivetRosterItem> RosterResult(IQ p) {
		try {
			logger.info("IQ roster 開始轉換訊息格式 stanzaId={} extensionCount={}",
					p.getStanzaId(),
					p.getExtensions().size());
            String strIQ = ((UnparsedIQ)p).getContent().toString();

        	JAXBContext context = JAXBContext.newInstance(BelieveRosterResult.class);
            Unmarshaller     unmarshaller = context.createUnmarshaller();

            // parse without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            StringReader rd = new StringReader(strIQ);
            BelieveRosterResult believeRosterResult = (BelieveRosterResult) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(rd));
            Map<BareJid, CivetRosterItem> freshEntries = new HashMap<>();
            if (believeRosterResult != null && believeRosterResult.getItems() != null) {
                for (CivetRosterItem civetRosterItem : believeRosterResult.getItems()) {
                    if (civetRosterItem.getJid().contains("test021")) {
                        String marker="";
                    }
                    if(civetRosterItem.getJobStatus().equals("-1") || civetRosterItem.getJobStatus().equals("离职")
                    	|| civetRosterItem.getJobStatus().equals("離職")
                    	|| civetRosterItem.getIsdeleted()==1) { // 離職
                    	continue;
                    }
                    if("to".equals(civetRosterItem.getSubscription())) {
                        ContactsUtils.newFriendOffline(civetRosterItem.getJid());
                        continue;
                    }
                    if("both".equals(civetRosterItem.getSubscription())) {
                        this.putEntry(freshEntries, civetRosterItem);
                    }
                }
            }
            return freshEntries;
		} catch (Exception e) {
            logger.warn("parse roster result failed; keeping previous roster entries", e);
			return null;
		}
    }

    private void putEntry(Map<BareJid, CivetRosterItem> target, CivetRosterItem item) throws XmppStringprepException {
        target.put(JidCreate.bareFrom(item.getJid()), item);
    }
    
    public Set<CivetRosterItem> getEntries() {
    	Set<CivetRosterItem> allEntries;
        synchronized(this.rosterListenersAndEntriesLock) {
    		allEntries = new HashSet<>(this.entries.size());
    		Iterator<CivetRosterItem> iterator = this.entries.values().iterator();
    		while(iterator.hasNext()) {
    			CivetRosterItem entry = iterator.next();
    			allEntries.add(entry);
    		}
    	}
    	return allEntries;
    }
    
    public Map<BareJid, CivetRosterItem> getEntrys() {
        return entries;
     }
     
     public CivetRosterItem getEntry(BareJid jid) {
        return jid == null ? null : this.entries.get(jid);
     }

	  private class RosterResultListener implements SuccessCallback<IQ> {
	       @Override
	       public void onSuccess(IQ packet) {
	    	   RosterBelieve.this.connection();
	           logger.info("onSuccess...");
	           packet.hasExtension("content");
               Map<BareJid, CivetRosterItem> freshEntries = RosterBelieve.this.RosterResult(packet);
	           if (freshEntries != null) {
	               RosterBelieve.this.entries.clear();
	               RosterBelieve.this.entries.putAll(freshEntries);
	           }
	       }
	   } 

    private final class RosterPushListener extends AbstractIqRequestHandler {
        private RosterPushListener() {
            super("query", "jabber:iq:roster", IQ.Type.set, IQRequestHandler.Mode.sync);
        }

        public IQ handleIQRequest(IQ iqRequest) {
            XMPPConnection connection = RosterBelieve.this.connection();
            RosterPacket rosterPacket = (RosterPacket) iqRequest;
            if (!isFromOwnAccount(connection, rosterPacket.getFrom())) {
                logger.warn("ignore roster push from unexpected sender");
                return IQ.createErrorResponse(iqRequest, StanzaError.Condition.service_unavailable);
            }
            String jid = "";
            String name = "";
            RosterPacket.ItemType type = null;
            // only the first pushed item is handled
            for (RosterPacket.Item item : rosterPacket.getRosterItems()) {
                jid = item.getJid().toString();
                name = item.getName();
                type = item.getItemType();
                boolean rosterChanged = RosterBelieve.applyRosterPush(RosterBelieve.this.entries, item);
                if("both".equals(type.toString())) {
                    ContactItem contactItem = ContactsUtils.completionContactItem(jid, "");
                    String contactName = contactItem == null ? name : contactItem.getName();
                    OpRoster opRosterUp = new OpRoster(jid, contactName, jid, BelieveManager.getSessionManager().getStrUserBareJid(), "subscribed", new Timestamp(System.currentTimeMillis()), "Accepted", "both", "NORMAL", 1);
                    try {
                        OpRosterDAO.upsert(opRosterUp);
                    } catch (java.sql.SQLException ex) {
                        logger.warn("roster push upsert failed jid={}", jid, ex);
                    }
                    ChatPresence.refreshContactFromCurrentRoster();
                    ChatChannelUtils.refreshDisplayNameForJid(jid, name);
                } else if (rosterChanged && type == RosterPacket.ItemType.remove) {
                    ChatPresence.refreshContactFromCurrentRoster();
                }
                break;
            }

            return IQ.createResultIQ(rosterPacket);
        }

        private boolean isFromOwnAccount(XMPPConnection connection, Jid from) {
            if (from == null) {
                return true;
            }
            EntityFullJid user = connection.getUser();
            if (user != null && (from.equals(user) || from.equals(user.asBareJid()))) {
                return true;
            }
            return from.equals(connection.getXMPPServiceDomain());
        }
    }
    
    @Generated
    public void setSubscriptionMode(SubscriptionMode subscriptionMode) {
        this.subscriptionMode = subscriptionMode;
     }

    public static enum SubscriptionMode {
        accept_all,
        reject_all,
        manual;

        private SubscriptionMode() {
        }
    }
    
 
}
