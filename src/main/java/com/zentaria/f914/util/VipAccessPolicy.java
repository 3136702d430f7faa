package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.ContactItem;

import org.apache.commons.lang3.StringUtils;

/** Who may see a contact's sensitive fields (email, SIP number). */
public final class VipAccessPolicy {

    private VipAccessPolicy() {
    }

    /** A VIP contact's fields are shown only to the contact itself and to VIP viewers. */
    public static boolean canViewSensitiveContactFields(ContactItem item) {
        if (item == null) {
            return false;
        }
        // Non-VIP contacts are shown to everyone; for a VIP contact, a blank own JID denies
        // access.
        if (!VipStatus.isVipFlag(item.getVipUser())) {
            return true;
        }
        SessionManager session = BelieveManager.getSessionManager();
        String selfJid = StringUtils.trimToEmpty(session.getStrUserBareJid());
        // The user's own card matches on bare JID, ignoring case and surrounding whitespace.
        if (!selfJid.isEmpty() && selfJid.equalsIgnoreCase(StringUtils.trimToEmpty(item.getStrJid()))) {
            return true;
        }
        return !selfJid.isEmpty() && VipStatus.isSelfVip(session.getBelieveInfo(selfJid));
    }
}
