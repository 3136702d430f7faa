/*
 * Starts outgoing SIP voice calls from UI actions. All triggerVoiceCall overloads reach the
 * four-argument version, which fills in a missing name or avatar from the stored vCard. It stops
 * early, with a notification, for a disabled feature, a blank or own target, an unsupported
 * runtime, or a call already in progress. It then starts a daemon thread that checks the friend
 * permission and calls startOutgoingCall. Notifications are posted to the FX thread, so they can
 * be raised from that worker thread.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.UserInfo;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.sip.SipCallState;
import com.zentaria.f914.sip.SipManager;

import java.util.List;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VoiceCallActionSupport {
	
	private static final Logger logger = LoggerFactory.getLogger(VoiceCallActionSupport.class);
	
	private VoiceCallActionSupport() {
	}
	
	public static void triggerVoiceCall(String targetJid, String displayName) {
		triggerVoiceCall(targetJid, displayName, null);
	}
	
	public static void triggerVoiceCall(String targetJid, String displayName, String remoteAvatarUrl) {
		triggerVoiceCall(targetJid, displayName, remoteAvatarUrl, null);
	}
	
	/** canAddFriendHint: the caller's known add-friend permission, or null to look it up. */
	public static void triggerVoiceCall(String targetJid, String displayName, String remoteAvatarUrl,
			Boolean canAddFriendHint) {
		if (!BelieveManager.isSipFeatureEnabled()) {
			logger.info("triggerVoiceCall skipped: SIP feature disabled targetJid={}", targetJid);
			return;
		}
		
		String normalizedTargetJid = normalizeBareJid(targetJid);
		// The vCard is looked up only for a non-blank target. A failed lookup is logged, and the
		// method goes on as if no vCard were stored.
		VCardInfo remoteVCard = null;
		if (StringUtils.isNotBlank(normalizedTargetJid)) {
			try {
				remoteVCard = VCardInfoDAO.findByJid(normalizedTargetJid);
			} catch (Exception ex) {
				logger.warn("triggerVoiceCall remote vCard lookup failed targetJid={}", normalizedTargetJid, ex);
			}
		}
		// The display name falls back from the argument to the vCard first name and then to the
		// bare JID. The avatar URL may stay null when neither source has one.
		String normalizedDisplayName = StringUtils.firstNonBlank(
				displayName,
				remoteVCard != null ? remoteVCard.getFirstname() : null,
				normalizedTargetJid
		);
		String normalizedAvatarUrl = StringUtils.firstNonBlank(
				remoteAvatarUrl,
				remoteVCard != null ? remoteVCard.getHeadUrl() : null
		);
		String selfJid = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getStrUserBareJid());
		logger.info("triggerVoiceCall targetJid={} displayName={}", normalizedTargetJid, normalizedDisplayName);
		
		if (StringUtils.isBlank(normalizedTargetJid)) {
			showBottomRightNotification("找不到可撥打的聯絡人資訊");
			return;
		}
		// The self-call test ignores case. A null own JID was trimmed to "", which never equals a
		// non-blank target.
		if (StringUtils.equalsIgnoreCase(normalizedTargetJid, selfJid)
				|| normalizedTargetJid.toLowerCase().startsWith(selfJid.toLowerCase() + "/")) {
			showBottomRightNotification("無法對自己發起語音通話");
			return;
		}
		
		SipManager sipManager = BelieveManager.getSipManager();
		if (!sipManager.isRuntimeSupported()) {
			// An unsupported OS gets a toast, while every other unsupported runtime gets the
			// bottom-right notification.
			if (sipManager.isUnsupportedOperatingSystem()) {
				UIManager.toast(BelieveManager.getI18nUtil().get("sip.error.unsupportedOs"));
			} else {
				showBottomRightNotification(BelieveManager.getI18nUtil().get("sip.error.unsupportedRuntime"));
			}
			return;
		}
		SipCallState state = sipManager.getCallState();
		// Only INCOMING, OUTGOING and CONNECTED block a new call; any other state lets it proceed.
		if (state == SipCallState.INCOMING || state == SipCallState.OUTGOING || state == SipCallState.CONNECTED) {
			showBottomRightNotification(BelieveManager.getI18nUtil().get("sip.error.alreadyInCall"));
			return;
		}
		
		// Permission check queries remote services, so it runs off the FX thread
		Thread startCallThread = new Thread(() -> {
			if (!canStartVoiceCall(normalizedTargetJid, canAddFriendHint)) {
				showBottomRightNotification(BelieveManager.getI18nUtil().get("contact.action.blocked.contactService"));
				return;
			}
			sipManager.startOutgoingCall(normalizedTargetJid, normalizedDisplayName, normalizedAvatarUrl);
		}, "sip-start-outgoing-" + normalizedTargetJid.hashCode());
		startCallThread.setDaemon(true);
		startCallThread.start();
	}
	
	/**
	 * JIDs without '@' skip the permission rule entirely. Otherwise the call is allowed when
	 * either test passes. Both tests always run when the rule applies, so the log shows both
	 * values.
	 */
	private static boolean canStartVoiceCall(String normalizedTargetJid, Boolean canAddFriendHint) {
		if (!shouldApplyFriendPermission(normalizedTargetJid)) {
			return true;
		}
		boolean canAddFriend = canAddFriendHint != null ? canAddFriendHint : resolveCanAddFriend(normalizedTargetJid);
		boolean isFriend = isFriend(normalizedTargetJid);
		logger.info("voice call permission check targetJid={} canAddFriend={} isFriend={}", normalizedTargetJid, canAddFriend, isFriend);
		return canAddFriend || isFriend;
	}
	
	private static boolean shouldApplyFriendPermission(String targetJid) {
		return StringUtils.isNotBlank(targetJid) && targetJid.contains("@");
	}
	
	private static boolean resolveCanAddFriend(String targetJid) {
		try {
			String userNo = parseUserNo(targetJid);
			String targetBareJid = normalizeBareJid(targetJid);
			String targetDomain = parseDomain(targetJid);
			if (StringUtils.isBlank(userNo)) {
				return false;
			}
			List<UserInfo> users = BelieveAPI.getSearchUser(userNo);
			if (users == null || users.isEmpty()) {
				return false;
			}
			for (UserInfo user : users) {
				if (user == null) {
					continue;
				}
				String candidateNo = StringUtils.trimToEmpty(user.getUserNo());
				String candidateDomain = StringUtils.trimToEmpty(user.getDomain());
				if (StringUtils.isBlank(candidateNo) || StringUtils.isBlank(candidateDomain)) {
					continue;
				}
				String candidateJid = candidateNo + (candidateDomain.startsWith("@") ? candidateDomain : "@" + candidateDomain);
				if (StringUtils.equalsIgnoreCase(normalizeBareJid(candidateJid), targetBareJid)) {
					return user.isCanAddFriend();
				}
				// The second test compares number and domain separately, after removing one
				// leading '@' from the candidate domain.
				if (StringUtils.equalsIgnoreCase(candidateNo, userNo)
						&& StringUtils.equalsIgnoreCase(candidateDomain.replaceFirst("^@", ""), targetDomain)) {
					return user.isCanAddFriend();
				}
			}
			return false;
		} catch (Exception ex) {
			logger.warn("voice call canAddFriend resolve failed targetJid={}", targetJid, ex);
			return false;
		}
	}
	
	/**
	 * A roster entry with subscription "both" is enough. Roster errors are logged at debug level
	 * and fall through to the remote room-member check made with the user's own number. A blank
	 * own number or a remote error gives false.
	 */
	private static boolean isFriend(String targetJid) {
		boolean rosterFriend = false;
		try {
			BareJid bareJid = JidCreate.bareFrom(targetJid);
			CivetRosterItem item = RosterBelieve.getInstanceFor(BelieveManager.getConnection()).getEntry(bareJid);
			rosterFriend = item != null && "both".equalsIgnoreCase(item.getSubscription());
		} catch (Exception ex) {
			logger.debug("voice call roster friend check failed targetJid={}", targetJid, ex);
		}
		if (rosterFriend) {
			return true;
		}
		try {
			String selfUserNo = parseUserNo(BelieveManager.getSessionManager().getStrUserBareJid());
			if (StringUtils.isBlank(selfUserNo)) {
				return false;
			}
			return BelieveAPI.getIsRoomMember(selfUserNo, targetJid);
		} catch (Exception ex) {
			logger.warn("voice call remote friend check failed targetJid={}", targetJid, ex);
			return false;
		}
	}
	
	private static String parseUserNo(String jid) {
		String value = StringUtils.trimToEmpty(jid);
		int index = value.indexOf('@');
		return index > 0 ? value.substring(0, index) : value;
	}
	
	/**
	 * The domain is taken from the bare JID, so "a@b/c" gives "b". It returns "" when there is no
	 * '@' or the '@' is the last character.
	 */
	private static String parseDomain(String jid) {
		String value = normalizeBareJid(jid);
		int index = value.indexOf('@');
		if (index < 0 || index >= value.length() - 1) {
			return "";
		}
		return value.substring(index + 1);
	}
	
	/**
	 * Cuts at the first '/', so "a@b/res" becomes "a@b". A null JID gives "".
	 */
	private static String normalizeBareJid(String jid) {
		String trimmed = StringUtils.trimToEmpty(jid);
		if (trimmed.contains("/")) {
			trimmed = trimmed.substring(0, trimmed.indexOf('/'));
		}
		return trimmed;
	}
	
	/**
	 * Posted with runLater so the worker thread and the FX thread can both call it.
	 */
	private static void showBottomRightNotification(String message) {
		Platform.runLater(() -> PromptBox.showNotification(
				BelieveManager.getSessionManager().getStageGlobal(),
				BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
				message,
				true,
				320,
				90
		));
	}
	
}
