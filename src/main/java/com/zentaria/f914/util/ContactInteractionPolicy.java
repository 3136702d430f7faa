/*
 * Decides whether the current user may interact with another account. The caller's canAddFriend
 * flag allows it outright; otherwise the target must be a friend. Friendship is checked first in
 * the local roster, which requires a subscription of both, and then through
 * BelieveAPI.getIsRoomMember with the current user's number. JIDs are cut to bare form before any
 * check, and every lookup failure counts as not a friend.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.CivetRosterItem;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ContactInteractionPolicy {

    private static final Logger logger = LoggerFactory.getLogger(ContactInteractionPolicy.class);

    private ContactInteractionPolicy() {
    }

    /**
     * scene is used only in the log line. A blank target skips the friend lookups and leaves the
     * decision to canAddFriend.
     */
    public static boolean canInteract(String targetJid, boolean canAddFriend, String scene) {
        String normalizedTargetJid = normalizeBareJid(targetJid);
        if (StringUtils.isBlank(normalizedTargetJid)) {
            logger.debug("interaction policy scene={} targetJid=blank canAddFriend={} allowed={}", scene, canAddFriend, canAddFriend);
            return canAddFriend;
        }
        boolean friend = isFriend(normalizedTargetJid);
        boolean allowed = canAddFriend || friend;
        logger.debug("interaction policy scene={} targetJid={} canAddFriend={} isFriend={} allowed={}",
                scene,
                normalizedTargetJid,
                canAddFriend,
                friend,
                allowed);
        return allowed;
    }

    public static boolean isFriend(String targetJid) {
        String normalizedTargetJid = normalizeBareJid(targetJid);
        // A target without '@' returns false with no roster or remote lookup.
        if (StringUtils.isBlank(normalizedTargetJid) || !normalizedTargetJid.contains("@")) {
            return false;
        }
        if (isMutualFriend(normalizedTargetJid)) {
            return true;
        }
        try {
            // The current user's bare JID is cut to its number, so a blank session JID returns
            // false before the remote call.
            String selfUserNo = parseUserNo(BelieveManager.getSessionManager().getStrUserBareJid());
            if (StringUtils.isBlank(selfUserNo)) {
                return false;
            }
            return BelieveAPI.getIsRoomMember(selfUserNo, normalizedTargetJid);
        } catch (Exception ex) {
            logger.debug("interaction policy remote check failed targetJid={}", normalizedTargetJid, ex);
            return false;
        }
    }

    public static boolean isMutualFriend(String targetJid) {
        String normalizedTargetJid = normalizeBareJid(targetJid);
        if (StringUtils.isBlank(normalizedTargetJid) || !normalizedTargetJid.contains("@")) {
            return false;
        }
        try {
            BareJid bareJid = JidCreate.bareFrom(normalizedTargetJid);
            CivetRosterItem item = RosterBelieve.getInstanceFor(BelieveManager.getConnection()).getEntry(bareJid);
            // Only the subscription "both" counts, compared ignoring case. A missing roster entry
            // gives false.
            return item != null && "both".equalsIgnoreCase(item.getSubscription());
        } catch (Exception ex) {
            logger.debug("interaction policy roster check failed targetJid={}", normalizedTargetJid, ex);
            return false;
        }
    }

    /**
     * Trims and cuts at the first '/', so " u1@host/phone " becomes "u1@host". Null becomes an
     * empty string.
     */
    public static String normalizeBareJid(String jid) {
        String trimmed = StringUtils.trimToEmpty(jid);
        int slashIndex = trimmed.indexOf('/');
        if (slashIndex >= 0) {
            trimmed = trimmed.substring(0, slashIndex);
        }
        return trimmed;
    }

    /**
     * Returns the text before the first '@', so "u1@host" gives "u1". With no '@', or '@' as the
     * first character, the trimmed input is returned whole.
     */
    public static String parseUserNo(String jid) {
        String value = StringUtils.trimToEmpty(jid);
        int index = value.indexOf('@');
        return index > 0 ? value.substring(0, index) : value;
    }
}
