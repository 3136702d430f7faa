/*
 * Builds an immutable record of where an attachment download happens, for reporting: a room or
 * scene ID, a group type code, a scene type label and the participants as a JSON array string.
 * forChatRoom derives the group type, scene type and members from the room ID, looking up
 * conference membership and the signed-in user along the way. forWebView and forPersonalProfile
 * fill in fixed scene types, and snapshot takes every value as given. The main constructor trims
 * every field and turns null into empty, so the getters never return null.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.MUCItemMember;
import com.google.gson.JsonArray;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class AttachmentDownloadReportContext {
    private final String roomId;
    private final String groupType;
    private final String sceneType;
    private final String sceneId;
    private final String members;

    /**
     * Chat-room path: sceneId is the room ID itself, and the scene type and members are resolved
     * from it before the main constructor normalizes them.
     */
    private AttachmentDownloadReportContext(String roomId, String groupType) {
        this(roomId, groupType, resolveSceneType(roomId), roomId, resolveMembers(roomId));
    }

    private AttachmentDownloadReportContext(String roomId, String groupType, String sceneType, String sceneId, String members) {
        this.roomId = StringUtils.defaultString(roomId).trim();
        // A blank or null group type falls back to "1", the same code resolveGroupType gives
        // ordinary one-to-one rooms.
        this.groupType = StringUtils.defaultIfBlank(StringUtils.trimToNull(groupType), "1");
        this.sceneType = StringUtils.defaultString(sceneType).trim();
        this.sceneId = StringUtils.defaultString(sceneId).trim();
        this.members = StringUtils.defaultString(members).trim();
    }

    public static AttachmentDownloadReportContext forChatRoom(String roomId) {
        return new AttachmentDownloadReportContext(roomId, resolveGroupType(roomId));
    }

    public static AttachmentDownloadReportContext forWebView(String sceneId) {
        String normalizedSceneId = StringUtils.defaultString(sceneId).trim();
        return new AttachmentDownloadReportContext(normalizedSceneId, "1", "webview", normalizedSceneId, "");
    }

    /**
     * Members hold only the profile owner, not the signed-in user. For example, "bob@host" gives
     * ["bob"], and a blank ID gives "" because the set stays empty.
     */
    public static AttachmentDownloadReportContext forPersonalProfile(String userId) {
        String normalizedUserId = StringUtils.defaultString(userId).trim();
        Set<String> members = new LinkedHashSet<String>();
        addMember(members, normalizedUserId);
        return new AttachmentDownloadReportContext(
                normalizedUserId,
                "1",
                "personal_info",
                normalizedUserId,
                toJsonArrayString(members));
    }

    /**
     * Rebuilds a context from stored values without any session or membership lookup. Values are
     * still trimmed and the group type is still defaulted.
     */
    static AttachmentDownloadReportContext snapshot(String roomId, String groupType, String sceneType, String sceneId, String members) {
        return new AttachmentDownloadReportContext(roomId, groupType, sceneType, sceneId, members);
    }

    public String getRoomId() {
        return roomId;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getSceneType() {
        return sceneType;
    }

    /**
     * Falls back to the room ID when no scene ID was set, so a report still carries an identifier.
     */
    public String getSceneId() {
        return StringUtils.defaultIfBlank(sceneId, roomId);
    }

    public String getMembers() {
        return members;
    }

    /**
     * Reporting is on when either identifier is non-blank, so forWebView(null) yields a disabled
     * context.
     */
    public boolean isEnabled() {
        return StringUtils.isNotBlank(roomId) || StringUtils.isNotBlank(sceneId);
    }

    /**
     * The checks run in order, so a "public_" room is "3" even if it would also pass the
     * conference check. Anything else, including a blank ID, is "1".
     */
    static String resolveGroupType(String roomId) {
        String normalizedRoomId = StringUtils.defaultString(roomId).trim();
        if (normalizedRoomId.startsWith("public_")) {
            return "3";
        }
        if (ChatBelieve.isConferenceRoomId(normalizedRoomId)) {
            return "2";
        }
        return "1";
    }

    static String resolveSceneType(String roomId) {
        String normalizedRoomId = StringUtils.defaultString(roomId).trim();
        if (normalizedRoomId.startsWith("public_")) {
            return "channel";
        }
        if (ChatBelieve.isConferenceRoomId(normalizedRoomId)) {
            return "group";
        }
        return StringUtils.isNotBlank(normalizedRoomId) ? "single" : "";
    }

    private static String resolveMembers(String roomId) {
        Set<String> members = new LinkedHashSet<String>();
        String normalizedRoomId = StringUtils.defaultString(roomId).trim();
        // The signed-in user is added first. Because the set keeps insertion order, that user
        // leads the JSON array and any later duplicate of it is dropped.
        addMember(members, resolveSelfUserId());
        if (StringUtils.isBlank(normalizedRoomId)) {
            return toJsonArrayString(members);
        }
        if (ChatBelieve.isConferenceRoomId(normalizedRoomId)) {
            // Any failure in the membership lookup is swallowed, leaving only the signed-in user
            // in the list.
            try {
                List<MUCItemMember> roomMembers = MUCItemMemberDAO.findByRoomJid(normalizedRoomId);
                for (MUCItemMember member : roomMembers) {
                    addMember(members, member == null ? null : member.getJid());
                }
            } catch (Exception ignored) {
                // Membership lookup is best-effort.
            }
        } else if (!normalizedRoomId.startsWith("public_")) {
            // A room that is neither public nor a conference is treated as a one-to-one chat whose
            // ID is the peer. For example, room "alice@host" adds "alice" after the self user.
            // Public rooms add no one beyond self.
            addMember(members, normalizedRoomId);
        }
        return toJsonArrayString(members);
    }

    private static String resolveSelfUserId() {
        try {
            SessionManager sessionManager = BelieveManager.getSessionManager();
            if (sessionManager == null) {
                return "";
            }
            // Prefers the session username and falls back to the bare JID. No session, or any
            // exception, yields "", which addMember then skips.
            String username = StringUtils.trimToEmpty(sessionManager.getUsername());
            if (StringUtils.isNotBlank(username)) {
                return username;
            }
            return StringUtils.trimToEmpty(sessionManager.getStrUserBareJid());
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void addMember(Set<String> members, String value) {
        String normalized = normalizeMember(value);
        if (StringUtils.isNotBlank(normalized)) {
            members.add(normalized);
        }
    }

    /**
     * Reduces an address to its local part: "alice@host/res" is cut at '/' to "alice@host", then
     * at '@' to "alice". Only positions above zero are cut, so a value that starts with '/' or '@'
     * keeps that character.
     */
    private static String normalizeMember(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        int slashIndex = normalized.indexOf('/');
        if (slashIndex > 0) {
            normalized = normalized.substring(0, slashIndex);
        }
        int atIndex = normalized.indexOf('@');
        if (atIndex > 0) {
            normalized = normalized.substring(0, atIndex);
        }
        return normalized.trim();
    }

    private static String toJsonArrayString(Set<String> members) {
        // An empty set yields "" rather than "[]".
        if (members == null || members.isEmpty()) {
            return "";
        }
        JsonArray array = new JsonArray();
        for (String member : members) {
            array.add(member);
        }
        return array.toString();
    }
}
