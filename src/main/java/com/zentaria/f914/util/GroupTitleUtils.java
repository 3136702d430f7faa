/*
 * Builds and recognizes chat room titles of the form names(count). Member lists are turned into
 * trimmed display names and a count of distinct bare JIDs, and buildTitleFromNames joins the names
 * under a 40-character cap, ending in an ellipsis when they do not fit. appendMemberCount and
 * isDefaultGroupTitle work on titles with any trailing (n) removed. The localized default name
 * stands in whenever there are no names.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.MUCItemMember;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class GroupTitleUtils {
    private static final int MAX_TITLE_LENGTH = 40;
    private static final String DEFAULT_GROUP_NAME_KEY = "message.chatroomGroup.defaultName";

    private GroupTitleUtils() {
    }

    public static String buildRoomTitle(String roomJid) throws SQLException {
        return buildTitleFromMembers(MUCItemMemberDAO.findByRoomJid(roomJid));
    }

    public static String buildTitleFromMembers(List<MUCItemMember> members) {
        List<String> names = new ArrayList<>();
        if (members != null) {
            for (MUCItemMember member : members) {
                String displayName = resolveDisplayName(member);
                if (!StringUtils.isBlank(displayName)) {
                    names.add(displayName.trim());
                }
            }
        }
        // The count comes from distinct JIDs, not names, so two members who share a nickname still
        // count twice while their name appears once.
        return buildTitleFromNames(names, countDistinctMembers(members));
    }

    public static int countDistinctMembers(List<MUCItemMember> members) {
        if (members == null || members.isEmpty()) {
            return 0;
        }
        Set<String> uniqueJids = new LinkedHashSet<>();
        for (MUCItemMember member : members) {
            if (member == null) {
                continue;
            }
            // Lowercasing and dropping the resource make one account seen under several resources
            // count once. A null JID counts as the empty string.
            uniqueJids.add(normalizeMemberJid(member.getJid()));
        }
        return uniqueJids.size();
    }

    public static String buildTitleFromNames(List<String> rawNames, int memberCount) {
        Set<String> uniqueNames = new LinkedHashSet<>();
        if (rawNames != null) {
            for (String rawName : rawNames) {
                if (!StringUtils.isBlank(rawName)) {
                    uniqueNames.add(rawName.trim());
                }
            }
        }

        List<String> names = new ArrayList<>(uniqueNames);
        // A non-positive memberCount falls back to the number of distinct names.
        int normalizedCount = memberCount > 0 ? memberCount : names.size();
        if (names.isEmpty()) {
            String fallback = getDefaultGroupName();
            return normalizedCount > 0 ? fallback + "(" + normalizedCount + ")" : fallback;
        }

        String suffix = "(" + normalizedCount + ")";
        String joined = String.join(",", names);
        if (joined.length() + suffix.length() <= MAX_TITLE_LENGTH) {
            return joined + suffix;
        }

        // When the full list is too long, names are added greedily while the prefix plus ",..."
        // plus the suffix still fits. Example with three 15-character names and suffix (3): one
        // name gives 22 characters and two give 38. A third would reach 54, so the result is the
        // first two names plus ",...(3)".
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            String next = builder.length() == 0 ? name : builder + "," + name;
            if ((next + ",..." + suffix).length() > MAX_TITLE_LENGTH) {
                break;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(name);
        }

        // Even the first name did not fit, so it is cut to leave room for "..." and the suffix.
        // With suffix (3) it keeps 34 characters, giving exactly 40. The floor of 1 keeps at least
        // one character when the suffix is very long.
        if (builder.length() == 0) {
            int reserveLength = Math.max(1, MAX_TITLE_LENGTH - suffix.length() - 3);
            String first = names.get(0);
            if (first.length() > reserveLength) {
                first = first.substring(0, reserveLength);
            }
            return first + "..." + suffix;
        }

        return builder + ",..." + suffix;
    }

    public static String appendMemberCount(String title, int memberCount) {
        // An existing trailing count is replaced, so "Team(3)" with 5 becomes "Team(5)". A
        // non-positive count leaves just "Team".
        String baseTitle = stripTrailingCount(title);
        if (StringUtils.isBlank(baseTitle)) {
            String fallback = getDefaultGroupName();
            return memberCount > 0 ? fallback + "(" + memberCount + ")" : fallback;
        }
        if (memberCount <= 0) {
            return baseTitle;
        }
        return baseTitle + "(" + memberCount + ")";
    }

    private static String stripTrailingCount(String title) {
        if (StringUtils.isBlank(title)) {
            return "";
        }
        // Removes only one (digits) group, and only at the very end, so "A(2)(3)" becomes "A(2)".
        return title.trim().replaceFirst("\\(\\d+\\)$", "").trim();
    }

    private static String normalizeMemberJid(String jid) {
        String normalized = StringUtils.trimToEmpty(jid).toLowerCase(Locale.ROOT);
        int slashIndex = normalized.indexOf('/');
        if (slashIndex > 0) {
            normalized = normalized.substring(0, slashIndex);
        }
        return normalized;
    }


    public static boolean isDefaultGroupTitle(String title) {
        if (StringUtils.isBlank(title)) {
            return false;
        }
        // Spaces are removed before comparing. Any title starting with the literal fallback name
        // counts as default, whatever the localized name is.
        String trimmed = stripTrailingCount(title).replace(" ","");
        if(trimmed.startsWith("NewGroup")){
            return true;
        }
        String defaultName = StringUtils.defaultString(getDefaultGroupName()).replace(" ","");
        return StringUtils.isNotBlank(defaultName) && trimmed.equalsIgnoreCase(defaultName);
    }

    /**
     * Sources are tried in order: room nickname, then fn, then the roster nickname from the
     * session manager, each passed to MucNicknameUtils.toDisplayName with the JID. The raw JID is
     * the last resort.
     */
    public static String resolveDisplayName(MUCItemMember member) {
        if (member == null) {
            return "";
        }
        if (!StringUtils.isBlank(member.getNick())) {
            return MucNicknameUtils.toDisplayName(member.getNick(), member.getJid());
        }
        if (!StringUtils.isBlank(member.getFn())) {
            return MucNicknameUtils.toDisplayName(member.getFn(), member.getJid());
        }
        CivetRosterItem rosterItem = BelieveManager.getSessionManager().getCivetRosterItem(member.getJid());
        if (rosterItem != null && !StringUtils.isBlank(rosterItem.getRosternick())) {
            return MucNicknameUtils.toDisplayName(rosterItem.getRosternick(), member.getJid());
        }
        return member.getJid();
    }

    private static String getDefaultGroupName() {
        // I18nUtil.get returns an empty string for a missing key, so a missing translation also
        // falls back to the literal name.
        String defaultName = BelieveManager.getI18nUtil().get(DEFAULT_GROUP_NAME_KEY);
        return StringUtils.isBlank(defaultName) ? "NewGroup" : defaultName;
    }
}
