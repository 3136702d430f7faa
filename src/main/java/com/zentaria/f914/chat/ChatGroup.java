package com.zentaria.f914.chat;

import com.zentaria.f914.IQ.CreateMUCRequestIQ;
import com.zentaria.f914.IQ.IQGetKickMucResigneListener;
import com.zentaria.f914.IQ.KickMucResignedIQ;
import com.zentaria.f914.IQ.MucPresenceExtension;
import com.zentaria.f914.IQ.SetMaxUsersIQ;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.MUCBaseInfor;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.MucNicknameUtils;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group (MUC) operations: create/invite, room info, kick, leave, member limit and own nickname.
 */
public class ChatGroup {
    private static final Logger logger = LoggerFactory.getLogger(ChatGroup.class);
    /** Limit of a new group: the smallest option the group settings offer. */
    private static final int DEFAULT_MAX_USERS = 100;
    /**
     * Captures the room element's text without the surrounding whitespace. The text may not
     * contain '<'.
     */
    private static final Pattern ROOM_ELEMENT = Pattern.compile("<room>\\s*([^<]+?)\\s*</room>");

    private ChatGroup() {
    }

    /** Fetches and stores the room info; returns the room subject, "NewGroup" on error, null when skipped. */
    public static String sendGetMucInfo(String roomJid) {
        return ChatRevGroup.sendGetMucInfo(roomJid);
    }

    /**
     * Creates a group with the invitees, or invites them into an existing room. Returns the room
     * JID, or null when the server refused or did not answer.
     */
    public static String sendCreateMuc(String roomId, List<CreateMUCRequestIQ.InviteItem> inviteItems) {
        try {
            AbstractXMPPConnection connection = readyConnection();
            if (connection == null) {
                return null;
            }
            // Any roomId containing "@conference." in any case is taken as an existing room. A
            // null, blank or other value creates a new room.
            boolean existing = StringUtils.containsIgnoreCase(StringUtils.trimToEmpty(roomId), "@conference.");
            // A new room's local part is 32 hex characters, a UUID without its dashes.
            String roomJid = existing ? roomId.trim()
                    : UUID.randomUUID().toString().replace("-", "") + "@conference." + selfJid().getDomain();
            // An existing room keeps its stored limit, so inviting does not reset it. A missing or
            // non-positive limit falls back to 100.
            int maxUsers = DEFAULT_MAX_USERS;
            if (existing) {
                MUCBaseInfor info = MUCBaseInforDAO.findByRoomJid(roomJid);
                if (info != null && info.getMaxusers() > 0) {
                    maxUsers = info.getMaxusers();
                }
            }
            String nickname = ownNickname();
            CreateMUCRequestIQ iq = new CreateMUCRequestIQ(roomJid, maxUsers, inviteItems, nickname);
            iq.setTo(JidCreate.domainBareFrom(serviceDomain(roomJid)));
            // A null inviteItems throws here at the latest, and the catch turns that into a null
            // result.
            logger.info("[MUC_CREATE] send roomJid={} existing={} inviteCount={}", roomJid, existing, inviteItems.size());
            // Smack throws on an error reply or a timeout, which also ends in a null result.
            IQ reply = connection.sendIqRequestAndWaitForResponse(iq);
            // The reply names the room; without one the requested JID stands.
            if (reply instanceof UnparsedIQ unparsed) {
                Matcher matcher = ROOM_ELEMENT.matcher(unparsed.getContent().toString());
                if (matcher.find()) {
                    // The JID from the reply is lowercased with Locale.ROOT, so the result does
                    // not depend on the default locale.
                    roomJid = matcher.group(1).trim().toLowerCase(Locale.ROOT);
                }
            }
            logger.info("[MUC_CREATE] done roomJid={}", roomJid);
            // Only the creator of a new room joins it here. Inviting into an existing room does
            // not send a join.
            if (!existing) {
                joinRoom(roomJid, nickname);
            }
            return roomJid;
        } catch (Exception ex) {
            logger.warn("[MUC_CREATE] failed roomId={}", roomId, ex);
            return null;
        }
    }

    /**
     * Asks the server to remove a member. On success the member row is dropped locally and the
     * room's channel is handed to onSuccess; any failure goes to onError.
     */
    public static void kickMucResignedIQ(String roomShortId, String roomId, String selfBareJid, String kickJid,
                                         Consumer<ChatChannel> onSuccess, Consumer<Throwable> onError) {
        try {
            AbstractXMPPConnection connection = readyConnection();
            if (connection == null) {
                throw new IllegalStateException("connection not ready");
            }
            KickMucResignedIQ iq = new KickMucResignedIQ(roomShortId, selfBareJid, kickJid);
            iq.setTo(JidCreate.domainBareFrom(serviceDomain(roomId)));
            // Returns before the reply arrives. onSuccess or onError is called later from the
            // reply callbacks.
            connection.sendIqRequestAsync(iq)
                    .onSuccess(new IQGetKickMucResigneListener(reply -> {
                        getKickMucResignedIQ(reply);
                        try {
                            MUCItemMemberDAO.deleteByRoomAndJid(roomId, kickJid);
                            onSuccess.accept(ChatChannelDAO.findById(roomId));
                        } catch (Exception ex) {
                            onError.accept(ex);
                        }
                    }))
                    .onError(ex -> {
                        logger.warn("[MUC_KICK] failed roomId={} kickJid={}", roomId, kickJid, ex);
                        onError.accept(ex);
                    });
        } catch (Exception ex) {
            logger.warn("[MUC_KICK] send failed roomId={} kickJid={}", roomId, kickJid, ex);
            onError.accept(ex);
        }
    }

    /** Default handler of a kick reply. */
    public static void getKickMucResignedIQ(IQ reply) {
        logger.info("[MUC_KICK] reply type={} from={} stanzaId={}",
                reply == null ? null : reply.getType(), reply == null ? null : reply.getFrom(),
                reply == null ? null : reply.getStanzaId());
    }

    /** Leaves the room; the server's muc_leaveRoom notification then removes it locally. */
    public static void leaveChatRoom(String roomId) {
        try {
            AbstractXMPPConnection connection = readyConnection();
            if (connection == null) {
                return;
            }
            Presence leave = new Presence(Presence.Type.unavailable);
            // The leave is addressed to the occupant JID built from the stored nick, the same way
            // joinRoom builds it.
            leave.setTo(JidCreate.entityFullFrom(roomId + "/" + ownResource(roomId)));
            leave.addExtension(MucPresenceExtension.leaveRoom());
            connection.sendStanza(leave);
            logger.info("[MUC_LEAVE] sent roomId={}", roomId);
        } catch (Exception ex) {
            logger.warn("[MUC_LEAVE] failed roomId={}", roomId, ex);
        }
    }

    /** Enters the room as an occupant: the server keeps the members, but only occupants may write to the room. */
    public static void joinRoom(String roomJid, String nickname) {
        try {
            AbstractXMPPConnection connection = readyConnection();
            if (connection == null) {
                return;
            }
            Presence join = new Presence(Presence.Type.available);
            join.setTo(JidCreate.entityFullFrom(roomJid + "/"
                    + MucNicknameUtils.toJoinResource(nickname, selfJid().asBareJid().toString())));
            join.addExtension(MucPresenceExtension.joinRoom());
            connection.sendStanza(join);
            logger.info("[MUC_JOIN] sent roomJid={}", roomJid);
        } catch (Exception ex) {
            logger.warn("[MUC_JOIN] failed roomJid={}", roomJid, ex);
        }
    }

    /** Sets the room's member limit; true when the server accepted it. */
    public static boolean updateMucMaxUsers(String roomId, int maxUsers) {
        try {
            AbstractXMPPConnection connection = readyConnection();
            if (connection == null) {
                return false;
            }
            SetMaxUsersIQ iq = new SetMaxUsersIQ(roomId, selfJid().asBareJid().toString(), maxUsers);
            iq.setTo(JidCreate.domainBareFrom(serviceDomain(roomId)));
            IQ reply = connection.sendIqRequestAndWaitForResponse(iq);
            // A null reply or any type other than result counts as refused.
            return reply != null && reply.getType() == IQ.Type.result;
        } catch (Exception ex) {
            logger.warn("[MUC_MAXUSERS] failed roomId={} maxUsers={}", roomId, maxUsers, ex);
            return false;
        }
    }

    /** Changes the own nickname in the room (MUC nick change); true when the room confirmed it. */
    public static boolean changeMyNickname(String roomId, String newName) {
        try {
            AbstractXMPPConnection connection = readyConnection();
            if (connection == null || StringUtils.isBlank(newName)) {
                return false;
            }
            String selfBare = selfJid().asBareJid().toString();
            EntityFullJid occupant = JidCreate.entityFullFrom(roomId + "/"
                    + MucNicknameUtils.toJoinResource(newName.trim(), selfBare));
            Presence presence = new Presence(Presence.Type.available);
            presence.setTo(occupant);
            // The collector is set up before the presence is sent, so the room's answer cannot be
            // missed. It only accepts presence from the new occupant JID.
            try (StanzaCollector collector = connection.createStanzaCollectorAndSend(
                    new AndFilter(StanzaTypeFilter.PRESENCE, FromMatchesFilter.createFull(occupant)), presence)) {
                // nextResult returns null when the reply timeout passes, which yields false.
                Stanza answer = collector.nextResult();
                // An error presence means the room rejected the new nickname.
                boolean ok = answer instanceof Presence p && p.getType() != Presence.Type.error;
                logger.info("[MUC_NICK] roomId={} ok={}", roomId, ok);
                return ok;
            }
        } catch (Exception ex) {
            logger.warn("[MUC_NICK] failed roomId={}", roomId, ex);
            return false;
        }
    }

    /**
     * The own nickname in a new room, never the bare user number: a member whose stored nick is
     * that is not rejoined after the next login. A first login's contact item may not hold the
     * stored vCard yet, so its names come next.
     */
    private static String ownNickname() {
        String selfBare = selfJid().asBareJid().toString();
        ContactItem self = ContactsUtils.getMyContactItem();
        JsonObject card = BelieveAPI.getBelieveVCardDbFirst(selfBare, null);
        // Order: contact-item nickname, then vCard NICKNAME, then vCard FN, then the session
        // username as a last resort.
        return StringUtils.defaultIfBlank(StringUtils.firstNonBlank(
                MucNicknameUtils.toStoredRawNick(self == null ? null : self.getNickname(), selfBare),
                MucNicknameUtils.toStoredRawNick(JsonUtils.getString(card, "NICKNAME"), selfBare),
                MucNicknameUtils.toStoredRawNick(JsonUtils.getString(card, "FN"), selfBare)),
                BelieveManager.getSessionManager().getUsername());
    }

    private static String ownResource(String roomId) throws Exception {
        String selfBare = selfJid().asBareJid().toString();
        // With no member row for this account, the session username is used as the nick.
        String rawNick = MUCItemMemberDAO.findByRoomAndJid(roomId, selfBare).map(m -> m.getRawNick()).orElse(null);
        return MucNicknameUtils.toJoinResource(StringUtils.defaultIfBlank(
                MucNicknameUtils.toStoredRawNick(rawNick, selfBare), BelieveManager.getSessionManager().getUsername()), selfBare);
    }

    /** Custom group IQs go to the server domain taken from the room JID, as the room-info request does. */
    private static String serviceDomain(String roomJid) {
        int index = StringUtils.defaultString(roomJid).lastIndexOf("@conference.");
        return index > 0 ? roomJid.substring(index + "@conference.".length()) : selfJid().getDomain().toString();
    }

    private static EntityFullJid selfJid() {
        return BelieveManager.getSessionManager().getJID();
    }

    private static AbstractXMPPConnection readyConnection() {
        AbstractXMPPConnection connection = BelieveManager.getConnection();
        // Callers treat null as "do nothing". Depending on the method they return null or false,
        // or report an error.
        if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
            logger.warn("[MUC] connection not ready");
            return null;
        }
        return connection;
    }
}
