/*
 * For each presence stanza, reloads the roster and checks whether the sender has an entry. The
 * presence type and that check choose an operation type, a subscription state and a sort order,
 * which are upserted as an OpRoster row before the contacts controller is asked to refresh. The
 * add-way value, when the extension is present, is cut out of its XML. Exceptions in
 * subscriptionRoster are logged through LogSanitizer and swallowed. The refresh helpers share one
 * pattern: fetch the contacts controller from the chat manager and call it only if it is non-null.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.contacts.ContactsController;
import com.zentaria.f914.dao.OpRosterDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.OpRoster;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.LogSanitizer;

import java.sql.Timestamp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscription presence handling.
 * <p>
 * Records {@link Presence} stanzas of type subscribe / subscribed /
 * unavailable / unsubscribe / unsubscribed as roster operations and refreshes
 * the contacts view.
 */
public class ChatPresence {

	private static final Logger logger = LoggerFactory.getLogger(ChatPresence.class);

	public static void subscriptionRoster(Presence stanza) {
		try {
			logger.debug("Presence callback type={} from={} to={}", stanza.getType(), stanza.getFrom(),
					stanza.getTo());
			if (logger.isDebugEnabled()) {
				logger.debug("Presence callback XML={}", stanza.toXML());
			}

			Presence presence = stanza;
			String fromJid = presence.getFrom().asBareJid().toString();
			String toJid = presence.getTo().asBareJid().toString();
			// The sender is the target: both the roster lookup and the stored row use the bare
			// from JID.
			String targetJid = fromJid;
			String type = presence.getType().toString();
			String subscription = "";
			String addWay = "NORMAL";
			String opType = "";
			// Types not matched below keep order 2; subscribe uses 0, and the other handled types
			// use 1.
			int orderBy = 2;

			ExtensionElement extension = presence.getExtension("invite:x:addWay");
			if (extension != null) {
				String xml = extension.toXML().toString();
				// Keeps the text between the x tags; if the pattern does not match, replaceAll
				// returns the input unchanged, so addWay becomes the whole extension XML.
				addWay = xml.replaceAll(".*<x xmlns='invite:x:addWay'>(.*?)</x>.*", "$1");
			}

			RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
			// Reloading before getEntry makes the entry check use the roster as it is now, not a
			// stale copy.
			rosterBelieve.reload();
			CivetRosterItem civetRosterItem = rosterBelieve.getEntry(JidCreate.bareFrom(targetJid));

			switch (presence.getType()) {
			case subscribe:
				orderBy = 0;
				subscription = "to";
				opType = "targetAsk";
				// An existing roster entry means both sides are subscribed, so the row records
				// "both" and targetAccepted.
				if (civetRosterItem != null) {
					subscription = "both";
					opType = "targetAccepted";
				}
				break;
			case subscribed:
				orderBy = 1;
				subscription = "to";
				opType = "targetAccept";
				if (civetRosterItem != null) {
					subscription = "both";
					opType = "targetAccepted";
				}
				break;
			// Going unavailable with no roster entry left is recorded as a deletion with a refused
			// subscription.
			case unavailable:
				// Unavailable from a contact still in the roster is ignored: no row is written and
				// nothing is refreshed.
				if (civetRosterItem != null) {
					return;
				}
				orderBy = 1;
				opType = "del";
				subscription = "refuse";
				break;
			case unsubscribe:
			case unsubscribed:
				orderBy = 1;
				opType = "targetRefuse";
				subscription = "refuse";
				break;
			// Other types, such as available, still get a row, with empty opType and subscription
			// and order 2.
			default:
				break;
			}

			// Only the name is taken from the completed contact item; the other fields come from
			// the stanza.
			ContactItem contactItem = ContactsUtils.completionContactItem(targetJid, "");
			OpRoster opRosterUp = new OpRoster(targetJid, contactItem.getName(), fromJid, toJid, type,
					new Timestamp(System.currentTimeMillis()), opType, subscription, addWay, orderBy);
			OpRosterDAO.upsert(opRosterUp);

			// Reached only after the upsert succeeds; if the upsert throws, the refresh is
			// skipped.
			refreshContact();
			logger.info("end addIQSubscriptionListener");
		} catch (Exception e) {
			LogSanitizer.logException(e);
		}
	}

	/**
	 * Asks the contacts controller, if present, to refresh its contacts.
	 */
	public static void refreshContact() {
		// The cast expects the contacts list to be a ContactsController; any other type throws
		// ClassCastException, which, unlike in subscriptionRoster, is not caught here.
		ContactsController contactsController = (ContactsController) BelieveManager.getChatManager()
				.getContactsList();
		if (contactsController != null) {
			contactsController.refreshContact();
		}
	}

	/**
	 * Asks the contacts controller, if present, to refresh from the current roster.
	 */
	public static void refreshContactFromCurrentRoster() {
		ContactsController contactsController = (ContactsController) BelieveManager.getChatManager()
				.getContactsList();
		if (contactsController != null) {
			contactsController.refreshContactFromCurrentRoster();
		}
	}

	/**
	 * Asks the contacts controller, if present, to refresh saved group contacts.
	 */
	public static void refreshSavedGroupContacts() {
		ContactsController contactsController = (ContactsController) BelieveManager.getChatManager()
				.getContactsList();
		if (contactsController != null) {
			contactsController.refreshSavedGroupContacts();
		}
	}
}
