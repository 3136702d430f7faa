/*
 * Builds a RevUser record (room id, sender JID, nickname, avatar, timestamp) from an incoming
 * Smack Message. For group or channel messages it looks up the real sender behind the nickname;
 * when a delay extension is present it also takes the delayed sender and the original timestamp.
 * Two per-thread caches let a batch of messages share sender-profile and nickname lookups:
 * beginOfflineRevUserCache installs them and clearOfflineRevUserCache removes them, and without
 * begin every lookup runs uncached. transFromToMsg then rewrites a message's from/to to match the
 * resolved sender, and isSendByMe compares that sender with the session user.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.TimestampConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRevUserInfor {
	private static final Logger logger = LoggerFactory.getLogger(ChatRevUserInfor.class);
	/**
	 * Keyed by canonical participant bare JID; entries are stored only while
	 * beginOfflineRevUserCache has installed a map on the current thread.
	 */
	private static final ThreadLocal<Map<String, RevUser>> OFFLINE_SENDER_PROFILE_CACHE = new ThreadLocal<>();
	/**
	 * Keyed by room id and nick joined with a newline; empty results are cached too, so a lookup
	 * that found nothing is not repeated within the batch.
	 */
	private static final ThreadLocal<Map<String, String>> OFFLINE_MUC_SENDER_JID_CACHE = new ThreadLocal<>();

	/**
	 * Creates only the missing maps, so a second call keeps entries already gathered; pair it with
	 * clearOfflineRevUserCache on the same thread.
	 */
	public static void beginOfflineRevUserCache() {
		if (OFFLINE_SENDER_PROFILE_CACHE.get() == null) {
			OFFLINE_SENDER_PROFILE_CACHE.set(new HashMap<String, RevUser>());
		}
		if (OFFLINE_MUC_SENDER_JID_CACHE.get() == null) {
			OFFLINE_MUC_SENDER_JID_CACHE.set(new HashMap<String, String>());
		}
	}

	/**
	 * remove() drops the maps entirely, so caching stops on this thread and a later begin starts
	 * empty, leaving no stale entries on pooled threads.
	 */
	public static void clearOfflineRevUserCache() {
		OFFLINE_SENDER_PROFILE_CACHE.remove();
		OFFLINE_MUC_SENDER_JID_CACHE.remove();
	}

	/**
	 * Unlike clearOfflineRevUserCache, this empties the maps but leaves them installed, so caching
	 * stays active on this thread.
	 */
	public static void clearAll() {
		Map<String, RevUser> cache = OFFLINE_SENDER_PROFILE_CACHE.get();
		if (cache != null) cache.clear();

		Map<String, String> mucCache = OFFLINE_MUC_SENDER_JID_CACHE.get();
		if (mucCache != null) mucCache.clear();
	}


	public static RevUser getRevUserInfor(Message message) throws XmppStringprepException {
		return getRevUserInfor(message, false);
	}

	public static RevUser getRevUserInfor(Message message, boolean skipHeavy) {
		RevUser revUser = new RevUser();
		// The stamp defaults to the local receive time and is replaced only when a delay extension
		// is found and converted without error.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String stamp = sdf.format(new Date());

		// Extract the room / recipient ID in its canonical form.
		String roomId = MessageOwnershipResolver.canonicalizeRoomId(
				message.getFrom().asBareJid().asUnescapedString());
		revUser.setRoomId(roomId);
		revUser.setFromJid(roomId); // Base rule: RoomId for DM is the sender. For MUC, it is the room.

		revUser.setMsgId(message.getStanzaId());
		revUser.setStamp(stamp);

		// MUC Sender Resolution Rule:
		// If it is a MUC message (or public channel), resolve the REAL sender JID from the nickname resource.
		boolean isGroupMsg = (message.getType() != null && message.getType().toString().equalsIgnoreCase("groupchat"));
		boolean isChannelMsg = roomId.startsWith("public_");
		
		if ((isGroupMsg || isChannelMsg) && message.getFrom().asUnescapedString().contains("/")) {
			String fullFrom = message.getFrom().asUnescapedString();
			String nick = fullFrom.substring(fullFrom.indexOf("/") + 1);
			try {
				String resolvedSenderJid = resolveConferenceSenderJid(roomId, nick);
				if (StringUtils.isNotBlank(resolvedSenderJid)) {
					revUser.setFromJid(resolvedSenderJid);
				}
			} catch (Exception ex) {
				logger.warn("Failed to resolve MUC sender for nick={}", nick, ex);
			}
		}

		try {
			String fromFullJid = "";
			String strBareJid = "";
			DelayInformation delayX = (DelayInformation) message.getExtension("jabber:x:delay");
			DelayInformation delayUrn = (DelayInformation) message.getExtension("urn:xmpp:delay");
			// When both extensions are present, urn:xmpp:delay wins over the legacy
			// jabber:x:delay.
			DelayInformation delayFrom = (delayUrn != null) ? delayUrn : delayX;

			// No delay extension means a live message, so it returns with the receive-time stamp.
			if (delayFrom == null) {
				return revUser;
			}
			if (!StringUtils.isEmpty(delayFrom.getFrom())) {
				fromFullJid = delayFrom.getFrom();
				BareJid bareJid = JidCreate.bareFrom(fromFullJid);
				strBareJid = MessageOwnershipResolver.canonicalizeParticipantJid(bareJid.asUnescapedString());
				//non-MUC, non-channel DMs resolve to sender;
				//MUC/channels remain anchored by the room-level RoomId set earlier.
				if (!fromFullJid.contains("@conference.") && !fromFullJid.startsWith("public_")) {
					revUser.setFromJid(strBareJid);
					if (!skipHeavy) {
						// The cached profile's fromJid equals strBareJid, so overwriting fromJid
						// below keeps the same value.
						RevUser senderProfileCache = getCachedSenderProfile(bareJid, strBareJid);
						revUser.setCurAvatar(senderProfileCache.getCurAvatar());
						revUser.setNickName(senderProfileCache.getNickName());
						revUser.setFromJid(senderProfileCache.getFromJid());
					} else {
						// Lightweight nick extraction to avoid loading avatars in batches.
						try {
							CivetRosterItem cached = BelieveManager.getSessionManager()
									.getRosterItemMap().get(bareJid);
							if (cached != null) {
								revUser.setNickName(cached.getFn());
							}
						} catch (Exception e) {
							logger.debug("Lightweight sender cache lookup failed; keeping the canonical sender id", e);
						}
					}
				}
			}
			// Runs even when the delay has no from attribute, so every delayed message takes its
			// original stamp.
			stamp = TimestampConverter.convertToLocalDateTime(delayFrom.getStamp());

			logger.info("getRevUserInfor,elayFrom.getStamp:{},convertToLocalDateTime:{}", delayFrom.getStamp(), stamp);

			revUser.setStamp(stamp);
		} catch (Exception | LinkageError e) {

			LogSanitizer.logException(e);
		}
		return revUser;
	}

	private static RevUser getCachedSenderProfile(BareJid bareJid, String strBareJid) {
		Map<String, RevUser> cache = OFFLINE_SENDER_PROFILE_CACHE.get();
		if (cache != null && cache.containsKey(strBareJid)) {
			return cache.get(strBareJid);
		}

		Image curAvatar = BelieveManager.getSessionManager().getCacheImageIconNonBlocking(strBareJid);
		// Falls back to the bare JID when the roster item is missing or has no fn, so "bob@host"
		// is shown as "bob@host".
		String nickName = strBareJid;
		try {
			CivetRosterItem civetRosterItem = BelieveManager.getSessionManager().getCivetRosterItemNonBlocking(bareJid);
			if (civetRosterItem != null && !StringUtils.isEmpty(civetRosterItem.getFn())) {
				nickName = civetRosterItem.getFn();
			}
		} catch (Exception e) {
			logger.warn("getCachedSenderProfile roster lookup failed jid={}", strBareJid, e);
		}

		RevUser senderProfileCache = new RevUser();
		senderProfileCache.setFromJid(strBareJid);
		senderProfileCache.setNickName(nickName);
		senderProfileCache.setCurAvatar(curAvatar);
		// Without an installed cache the profile is rebuilt, avatar fetch included, on every call.
		if (cache != null) {
			cache.put(strBareJid, senderProfileCache);
		}
		return senderProfileCache;
	}

	private static String resolveConferenceSenderJid(String roomId, String nick) throws Exception {
		if (StringUtils.isBlank(roomId) || StringUtils.isBlank(nick)) {
			return "";
		}
		// The newline separator keeps room "a" with nick "bc" apart from room "ab" with nick "c".
		String cacheKey = roomId + '\n' + nick;
		Map<String, String> cache = OFFLINE_MUC_SENDER_JID_CACHE.get();
		if (cache != null && cache.containsKey(cacheKey)) {
			return cache.get(cacheKey);
		}

		String resolvedSenderJid = "";
		//Guard with Throwable to avoid breaking the render path when the
		//DAO/classpath is unavailable.
		try {
			Optional<MUCItemMember> member = MUCItemMemberDAO.findByRoomAndNick(roomId, nick);
			if (member.isPresent()) {
				resolvedSenderJid = StringUtils.defaultString(member.get().getJid());
			} else {
				// With no member row, a nick that matches the own username case-insensitively is
				// treated as the session user.
				String myUsername = BelieveManager.getSessionManager().getUsername();
				if (StringUtils.isNotBlank(myUsername) && myUsername.equalsIgnoreCase(nick)) {
					resolvedSenderJid = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid());
				}
			}
		} catch (Throwable t) {
			logger.warn("resolveConferenceSenderJid fallback due to DAO/classpath issue roomId={} nick={}", roomId, nick, t);
		}

		if (cache != null) {
			cache.put(cacheKey, resolvedSenderJid);
		}
		return resolvedSenderJid;
	}

	/**
	 * When the resolved fromJid differs from the message's bare from, for example a MUC sender
	 * resolved from its nick, the original from moves into to and from becomes the sender's bare
	 * JID; this changes the message in place and returns true only when it was rewritten.
	 */
	public static boolean transFromToMsg(Message message, RevUser revUser) throws XmppStringprepException {
		if (!StringUtils.isEmpty(revUser.getFromJid())) {
			String strMsgFrom = message.getFrom().asBareJid().asUnescapedString();
			if (!revUser.getFromJid().equals(strMsgFrom)) {
				message.setTo(message.getFrom());
				message.setFrom(JidCreate.bareFrom(revUser.getFromJid()));
				return true;
			}
		}
		return false;
	}

	public static boolean isSendByMe(RevUser revUser) {
		// Exact string comparison, so any difference in case or an attached resource gives false.
		if (BelieveManager.getSessionManager().getStrUserBareJid().equals(revUser.getFromJid())) {
			return true;
		}
		return false;
	}
}
