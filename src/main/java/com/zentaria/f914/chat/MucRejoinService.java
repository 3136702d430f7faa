/*
 * Rejoins group chat rooms after login, one batch at a time, on a single daemon worker thread. A
 * batch first checks that the connection is connected and authenticated and that the user's bare
 * JID is known. It then runs a repair pass over channels carrying the removed-group marker. Next
 * it walks every group channel whose member cache lists that JID and sends one join presence per
 * room, pausing briefly between rooms. Per-room attempt times live in a shared map, so later
 * triggers skip a room for a minute, and a not-authorized failure blocks the room for thirty
 * minutes.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.IQ.MucPresenceExtension;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.MucNicknameUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatically rejoin MUC rooms that still have the current user in the local member cache.
 */
public class MucRejoinService {

	private static final Logger logger = LoggerFactory.getLogger(MucRejoinService.class);

	/**
	 * Created eagerly; every caller of getInstance shares this executor, running flag and attempt
	 * map.
	 */
	private static final MucRejoinService INSTANCE = new MucRejoinService();

	private static final long REJOIN_BACKOFF_MS = TimeUnit.MINUTES.toMillis(1);
	private static final long NOT_AUTHORIZED_BACKOFF_MS = TimeUnit.MINUTES.toMillis(30);
	/**
	 * Pause between rooms in a batch, so joins go out spaced rather than all at once.
	 */
	private static final long JOIN_THROTTLE_MS = 25;

	/**
	 * One worker thread means queued batches run strictly one after another. Making it a daemon
	 * keeps the thread from holding the JVM open at shutdown.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "muc-rejoin-service");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Set for the whole length of a batch and cleared in its finally block; a run that finds it
	 * already set returns without doing any work.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Maps a trimmed room id to the epoch milliseconds used by the backoff check. The
	 * not-authorized path stores a time in the future so the same check can hold the room off for
	 * longer.
	 */
	private final Map<String, Long> lastAttemptAt = new ConcurrentHashMap<>();

	public static MucRejoinService getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns at once; the batch runs later on the worker thread. A blank or null trigger is
	 * logged as "unknown".
	 */
	public void scheduleAfterLogin(String trigger) {
		executor.execute(() -> runAfterLogin(StringUtils.defaultIfBlank(trigger, "unknown")));
	}

	private void runAfterLogin(String trigger) {
		if (!running.compareAndSet(false, true)) {
			logger.info("[MUC_REJOIN] skip trigger={} reason=batch_already_running", trigger);
			return;
		}
		try {
			AbstractXMPPConnection conn = BelieveManager.getConnection();
			if (!isConnectionReady(conn)) {
				logger.warn("[MUC_REJOIN] skip trigger={} reason=connection_not_ready connected={} authenticated={}",
						trigger,
						conn != null && conn.isConnected(),
						conn != null && conn.isAuthenticated());
				return;
			}

			// Lowercased with any resource dropped, so it matches the bare JIDs stored in the
			// member cache.
			String selfBareJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
			if (StringUtils.isBlank(selfBareJid)) {
				logger.warn("[MUC_REJOIN] skip trigger={} reason=self_jid_empty", trigger);
				return;
			}

			// Runs before the candidate query and catches its own exceptions, so a failed repair
			// never stops the rejoin pass.
			repairRemovedGroups(trigger, selfBareJid);
			List<ChatChannel> candidates = ChatChannelDAO.findGroupChannelsWithMember(selfBareJid);
			logger.info("[MUC_REJOIN] batch_start trigger={} selfBareJid={} candidateCount={}",
					trigger, selfBareJid, candidates.size());

			// rejoinOne catches its own exceptions, so one failing room does not end the loop for
			// the rooms after it.
			for (ChatChannel channel : candidates) {
				rejoinOne(conn, channel, selfBareJid, trigger);
				throttle();
			}
			logger.info("[MUC_REJOIN] batch_done trigger={} candidateCount={}", trigger, candidates.size());
		} catch (Exception e) {
			logger.warn("[MUC_REJOIN] batch_fail trigger={}", trigger, e);
		} finally {
			// Runs on every exit, including the early returns, so a later trigger can start a new
			// batch.
			running.set(false);
		}
	}

	/**
	 * Each removed-marker channel is handed to the display reconcile with a ":startup_repair"
	 * suffix on the trigger. Only the true results are counted as repaired.
	 */
	private void repairRemovedGroups(String trigger, String selfBareJid) {
		try {
			List<ChatChannel> candidates = ChatChannelDAO.findRemovedGroupChannelsWithMember(
					selfBareJid, "__REMOVED_GROUP__");
			int repaired = 0;
			for (ChatChannel channel : candidates) {
				if (channel != null
						&& ChatChannelUtils.reconcileMucInfoGroupDisplay(channel.getId(), trigger + ":startup_repair")) {
					repaired++;
				}
			}
			logger.info("[MUC_REJOIN] repair_scan trigger={} selfBareJid={} candidateCount={} repaired={}",
					trigger, selfBareJid, candidates.size(), repaired);
		} catch (Exception e) {
			logger.warn("[MUC_REJOIN] repair_scan_fail trigger={} selfBareJid={}", trigger, selfBareJid, e);
		}
	}

	private void rejoinOne(AbstractXMPPConnection conn, ChatChannel channel, String selfBareJid, String trigger) {
		if (channel == null || StringUtils.isBlank(channel.getId())) {
			logger.info("[MUC_REJOIN] skip trigger={} reason=channel_empty", trigger);
			return;
		}

		String roomId = StringUtils.trimToEmpty(channel.getId());
		if (!roomId.toLowerCase(Locale.ROOT).contains("@conference.")) {
			logger.info("[MUC_REJOIN] skip trigger={} roomId={} reason=not_muc", trigger, roomId);
			return;
		}

		long now = System.currentTimeMillis();
		long lastAttempt = lastAttemptAt.getOrDefault(roomId, 0L);
		// An unseen room reads 0, so it passes. A room last tried at 1000 ms and checked again at
		// 50000 ms has 49000 elapsed, which is under 60000, so it is skipped.
		if (now - lastAttempt < REJOIN_BACKOFF_MS) {
			logger.info("[MUC_REJOIN] skip trigger={} roomId={} reason=backoff elapsedMs={}",
					trigger, roomId, now - lastAttempt);
			return;
		}

		try {
			// The prefetch runs before the member lookup, so a room is queried even when the user
			// is then found missing from the member cache. Its result is only checked after that
			// lookup.
			boolean refreshed = refreshRoomInfoBeforeRejoin(roomId, trigger);
			Optional<MUCItemMember> selfMember = MUCItemMemberDAO.findByRoomAndJid(roomId, selfBareJid);
			if (selfMember.isEmpty()) {
				logger.info("[MUC_REJOIN] skip trigger={} roomId={} reason=self_not_in_member_cache selfBareJid={}",
						trigger, roomId, selfBareJid);
				return;
			}
			if (!refreshed) {
				logger.info("[MUC_REJOIN] skip trigger={} roomId={} reason=prefetch_muc_info_failed",
						trigger, roomId);
				return;
			}

			String nick = resolveJoinNick(selfMember.get(), selfBareJid);
			// A room is skipped when its stored raw nick is blank, even though resolveJoinNick
			// could have fallen back to a display name or the JID local part.
			if (StringUtils.isBlank(MucNicknameUtils.toStoredRawNick(selfMember.get().getRawNick(), selfBareJid))) {
				logger.info("[MUC_REJOIN] skip trigger={} roomId={} reason=self_raw_nick_missing rawNick={} displayNick={}",
						trigger, roomId, selfMember.get().getRawNick(),
						StringUtils.firstNonBlank(selfMember.get().getNick(), selfMember.get().getFn()));
				return;
			}
			Presence join = new Presence(Presence.Type.available);
			join.setStanzaId("muc_rejoin_" + UUID.randomUUID());
			join.setFrom(BelieveManager.getSessionManager().getJID());
			join.setTo(JidCreate.entityFrom(roomId + "/" + nick));
			join.addExtension(MucPresenceExtension.joinRoom());

			// Recorded before the send, so a send that fails still starts the one-minute backoff
			// for this room.
			lastAttemptAt.put(roomId, now);
			logger.info("[MUC_REJOIN] attempt trigger={} roomId={} nick={} selfBareJid={} stanzaId={} extensionCount={}",
					trigger, roomId, nick, selfBareJid, join.getStanzaId(), join.getExtensions().size());
			// The expected nickname is stored before the stanza goes out.
			ChatPersist.recordPendingAutoRejoinNickname(roomId, nick);
			conn.sendStanza(join);
			logger.info("[MUC_REJOIN] success trigger={} roomId={} nick={}", trigger, roomId, nick);
			// Once the join is sent, room info is requested again and a channel sync is queued for
			// this one room.
			ChatGroup.sendGetMucInfo(roomId);
			ChatChannelUtils.syncChangedChannelsCoalesced(Collections.singleton(roomId), "muc_rejoin_success");
		} catch (SmackException.NotConnectedException e) {
			logger.warn("[MUC_REJOIN] fail trigger={} roomId={} reason=not_connected", trigger, roomId, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.warn("[MUC_REJOIN] fail trigger={} roomId={} reason=interrupted", trigger, roomId, e);
		} catch (Exception e) {
			if (isNotAuthorized(e)) {
				// The stored time is now plus 29 minutes. The backoff check then sees negative or
				// small elapsed values until 30 minutes have passed, for example stored t+29min,
				// checked at t+29.5min gives 0.5 min elapsed, which is below 1 min, so the room is
				// skipped.
				lastAttemptAt.put(roomId, System.currentTimeMillis() + NOT_AUTHORIZED_BACKOFF_MS - REJOIN_BACKOFF_MS);
				logger.warn("[MUC_REJOIN] skip trigger={} roomId={} reason=not_authorized", trigger, roomId, e);
			} else {
				logger.warn("[MUC_REJOIN] fail trigger={} roomId={}", trigger, roomId, e);
			}
		}
	}

	/**
	 * Counts as refreshed only for a non-blank result other than "NewGroup". Any exception also
	 * returns false.
	 */
	private boolean refreshRoomInfoBeforeRejoin(String roomId, String trigger) {
		try {
			// Fetch room info before joining; a blank or "NewGroup" result counts as a failed prefetch.
			String result = ChatGroup.sendGetMucInfo(roomId);
			logger.info("[MUC_REJOIN] prefetch_muc_info trigger={} roomId={} result={}", trigger, roomId, result);
			return StringUtils.isNotBlank(result) && !"NewGroup".equals(result);
		} catch (Exception e) {
			logger.warn("[MUC_REJOIN] prefetch_muc_info_fail trigger={} roomId={}", trigger, roomId, e);
			return false;
		}
	}

	private boolean isConnectionReady(AbstractXMPPConnection conn) {
		return conn != null && conn.isConnected() && conn.isAuthenticated();
	}

	/**
	 * " Alice@Host/desktop " becomes "alice@host". A slash at index 0 is not treated as a resource
	 * separator, so such a value is kept whole.
	 */
	private String normalizeBareJid(String jid) {
		String value = StringUtils.trimToEmpty(jid).toLowerCase(Locale.ROOT);
		int slashIndex = value.indexOf('/');
		return slashIndex > 0 ? value.substring(0, slashIndex) : value;
	}

	/**
	 * Fallback order: stored raw nick, unless it looks like the user's own identity resource; then
	 * display nick from nick or fn; then the local part of the JID. The winner is then converted
	 * to a join resource.
	 */
	private String resolveJoinNick(MUCItemMember member, String selfBareJid) {
		String rawNick = MucNicknameUtils.toStoredRawNick(member.getRawNick(), selfBareJid);
		String displayNick = MucNicknameUtils.toDisplayName(
				StringUtils.firstNonBlank(member.getNick(), member.getFn()), selfBareJid);
		String nick = rawNick;
		if (MucNicknameUtils.isLikelySelfIdentityResource(nick, selfBareJid)) {
			nick = displayNick;
		}
		if (StringUtils.isBlank(nick)) {
			nick = displayNick;
		}
		if (StringUtils.isBlank(nick)) {
			nick = StringUtils.substringBefore(selfBareJid, "@");
		}
		return MucNicknameUtils.toJoinResource(nick, selfBareJid);
	}

	private void throttle() {
		try {
			TimeUnit.MILLISECONDS.sleep(JOIN_THROTTLE_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Walks the whole cause chain and matches either spelling case-insensitively. A null message
	 * is treated as empty.
	 */
	private boolean isNotAuthorized(Throwable throwable) {
		Throwable current = throwable;
		while (current != null) {
			String message = StringUtils.defaultString(current.getMessage()).toLowerCase(Locale.ROOT);
			if (message.contains("not-authorized") || message.contains("not authorized")) {
				return true;
			}
			current = current.getCause();
		}
		return false;
	}
}
