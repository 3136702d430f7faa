package com.zentaria.f914.util;

import com.zentaria.f914.models.CivetRosterItem;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/** JID string helpers. */
public final class StringCUtils {

    private StringCUtils() {
    }

    /** The local part of a JID: "user@domain/res" gives "user"; text without "@" is returned trimmed. */
    public static String jidRemoveSuffix(String jid) {
        String value = StringUtils.trimToEmpty(jid);
        int at = value.indexOf('@');
        // Everything from the first "@" on is dropped, resource included; null or blank input
        // gives "".
        return at >= 0 ? value.substring(0, at) : value;
    }

    /**
     * Part {@code index} of the JID split at "@", without a resource; "" if absent. The domain (1)
     * keeps its "@", the form user search results carry ("@in.example").
     */
    public static String jidGetDomain(String jid, int index) {
        String[] parts = StringUtils.trimToEmpty(jid).split("@");
        if (index < 0 || index >= parts.length) {
            return "";
        }
        return (index == 1 ? "@" : "") + StringUtils.substringBefore(parts[index], "/");
    }

    /** Case-insensitive match of the query against the roster entry's JID, civet number and names. */
    public static boolean searchRosterMatch(CivetRosterItem item, String query) {
        if (item == null || StringUtils.isBlank(query)) {
            return false;
        }
        // Only the query is trimmed; null fields are skipped and any substring of a field matches.
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String field : new String[]{item.getJid(), item.getCivetno(), item.getFn(),
                item.getRosternick(), item.getVcardnick()}) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }
}
