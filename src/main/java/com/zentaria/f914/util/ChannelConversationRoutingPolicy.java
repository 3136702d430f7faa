package com.zentaria.f914.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/** Routing of public channel conversations ("public_<civetNo>@domain"). */
public final class ChannelConversationRoutingPolicy {

    private static final String PUBLIC_PREFIX = "public_";

    private ChannelConversationRoutingPolicy() {
    }

    public static boolean isPublicChannelJid(String jid) {
        String local = localPart(jid);
        // Requires at least one character after "public_"; the prefix check ignores case.
        return local.length() > PUBLIC_PREFIX.length()
                && local.toLowerCase(Locale.ROOT).startsWith(PUBLIC_PREFIX);
    }

    /** "public_ABC@host/res" gives "ABC"; "" for other JIDs. */
    public static String extractCivetNo(String jid) {
        // The civetNo keeps its original case, so "PUBLIC_Abc@h" gives "Abc".
        return isPublicChannelJid(jid) ? localPart(jid).substring(PUBLIC_PREFIX.length()) : "";
    }

    /**
     * The channel a message belongs to: the sender when it is a channel, otherwise the recipient
     * when that is one (a message this account sent to the channel), otherwise the sender. The
     * result is a bare JID. The body does not change the route.
     */
    public static String resolveConversationJid(String from, String to, String body) {
        // The sender wins when both sides are channels.
        if (isPublicChannelJid(from)) {
            return bare(from);
        }
        if (isPublicChannelJid(to)) {
            return bare(to);
        }
        return bare(from);
    }

    private static String bare(String jid) {
        // Trimmed, with the resource removed: "public_a@h/r" gives "public_a@h". A null or blank
        // jid gives "".
        return StringUtils.substringBefore(StringUtils.trimToEmpty(jid), "/");
    }

    private static String localPart(String jid) {
        return StringUtils.substringBefore(bare(jid), "@");
    }
}
