/*
 * Turns chat-room notification text into localized display strings, and pulls actors and targets
 * back out of such text. Each path trims its input and then tries regular-expression patterns in
 * simplified Chinese, traditional Chinese and English, in a fixed order that differs from one
 * entry point to another. It rebuilds a match with an i18n key through BelieveManager's i18n
 * utility. Stored bodies that carry a notify TYPE tag are first parsed by MUCNotificationParser,
 * and a sentence is built from the parsed action, members and room. The helpers share no mutable
 * state. Whether a name means the current user is decided on each call from the session's username
 * and bare JID, and such names become the "you" text.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MUCNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only utility. Most methods signal "no match" by returning their input unchanged, so
 * callers detect success by comparing the result against the input string.
 */
public final class NotifyMessageLocalizer {

    /**
     * Largest number of invitee names joined into one sentence. Past this, formatInviteeNames
     * returns the generic invite-target text instead.
     */
    private static final int MAX_INLINE_INVITEE_NAMES = 5;

    /**
     * Invite patterns: group 1 is the actor, group 2 the direct invitees, and optional group 3 the
     * trailing list of other participants. Only group 2 is ever read as invitees.
     */
    private static final Pattern INVITE_PATTERN = Pattern.compile("^(.*?)\\s*邀请\\s*(.*?)\\s*加入聊天室(?:,\\s*參與人還有:\\s*(.*))?$");
    private static final Pattern INVITE_PATTERN_TW = Pattern.compile("^(.*?)\\s*邀請\\s*(.*?)\\s*加入聊天室(?:,\\s*參與人還有:\\s*(.*))?$");
    private static final Pattern INVITE_PATTERN_EN = Pattern.compile("^(.*?)\\s*invited\\s*(.*?)\\s*to the chatroom(?:,\\s*others?:\\s*(.*))?$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the leaver; group 2 is one of two suffix spellings and is not read.
     */
    private static final Pattern LEAVE_PATTERN = Pattern.compile("^(.*?)\\s*(离开聊天室|離開聊天室)$");
    /**
     * Group 1 is the actor, group 2 the verb variant, group 3 the removed member and group 4 the
     * suffix. extractKickTarget relies on this four-group layout to pick group 3.
     */
    private static final Pattern KICK_PATTERN = Pattern.compile("^(.*?)\\s*(已经将|已經將|已将|已將|将|將)\\s*(.*?)\\s*(移除聊天室|移出聊天室)$");
    private static final Pattern LEAVE_PATTERN_EN = Pattern.compile("^(.*?)\\s*left the chatroom$", Pattern.CASE_INSENSITIVE);
    /**
     * Has only two groups (actor, target), unlike KICK_PATTERN, so extractKickTarget reads group 2
     * for it.
     */
    private static final Pattern KICK_PATTERN_EN = Pattern.compile("^(.*?)\\s*removed\\s*(.*?)\\s*from the chatroom$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the actor, group 2 the phrase variant, and group 3 the new subject, passed
     * through without "you" substitution.
     */
    private static final Pattern CHANGE_SUBJECT_PATTERN =
            Pattern.compile("^(.*?)\\s*(将聊天室主题改为|將聊天室主題改為)\\s*(.*)$");
    /**
     * Group 1 is the member and group 3 the new nickname. Both are run through localizeYouToken.
     */
    private static final Pattern CHANGE_NICKNAME_PATTERN =
            Pattern.compile("^(.*?)\\s*(更改昵称为|更改暱稱為)\\s*(.*)$");
    /**
     * Group 1 is the previous owner and group 2 the new owner. The TW variant differs only in the
     * final verb.
     */
    private static final Pattern CHANGE_OWNER_PATTERN = Pattern.compile("^聊天室管理者由\\s*(.*?)\\s*更改为\\s*(.*)$");
    private static final Pattern CHANGE_OWNER_PATTERN_TW = Pattern.compile("^聊天室管理者由\\s*(.*?)\\s*更改為\\s*(.*)$");
    private static final Pattern CHANGE_OWNER_PATTERN_EN =
            Pattern.compile("^Chatroom owner changed from\\s*(.*?)\\s*to\\s*(.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts only digits for the limit. The simplified form takes only an ASCII colon, while the
     * TW form takes an ASCII or full-width colon.
     */
    private static final Pattern CHANGE_MAX_PEOPLE_PATTERN = Pattern.compile("^聊天室人数上限调整为:\\s*(\\d+)\\s*人$");
    private static final Pattern CHANGE_MAX_PEOPLE_PATTERN_TW = Pattern.compile("^聊天室人數上限調整為[:：]\\s*(\\d+)\\s*人$");
    private static final Pattern CHANGE_MAX_PEOPLE_PATTERN_EN =
            Pattern.compile("^Chatroom member limit changed to\\s*(\\d+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Separates an occupant's identity from its display nickname. extractOccupantIdentity falls
     * back to '?' when this U+2660 character is absent or leads the string.
     */
    private static final char OCCUPANT_NICK_DELIMITER = '\u2660';

    /**
     * Prevents instantiation; every member is static.
     */
    private NotifyMessageLocalizer() {
    }

    /**
     * Empty or null descriptions yield the generic text when an action is given, else "". The
     * action-specific matcher runs first. If its output equals the input, all seven pattern
     * families are tried in localizeFallback. Owner and member-limit changes are reachable only
     * through that fallback.
     */
    public static String localize(String actionHint, String description) {
        String normalized = StringUtils.defaultString(description).trim();
        if (normalized.isEmpty()) {
            return fallbackActionText(actionHint);
        }
        String localized = localizeByAction(actionHint, normalized);
        if (!StringUtils.equals(localized, normalized)) {
            return localized;
        }
        return localizeFallback(normalized);
    }

    /**
     * Passes an empty sender hint, so actor resolution for structured bodies relies on the
     * description alone.
     */
    public static String localizeStoredNotifyContent(String actionHint, String storedContent) {
        return localizeStoredNotifyContent(actionHint, storedContent, "");
    }

    /**
     * Tries the XML-style notify body first. A null or blank result from that path means "not a
     * notify body", and the trimmed text is then localized as plain description.
     */
    public static String localizeStoredNotifyContent(String actionHint, String storedContent, String senderHint) {
        String normalized = StringUtils.defaultString(storedContent).trim();
        if (normalized.isEmpty()) {
            return fallbackActionText(actionHint);
        }

        String legacyNotifyText = localizeLegacyNotifyBody(normalized, senderHint);
        if (StringUtils.isNotBlank(legacyNotifyText)) {
            return legacyNotifyText;
        }

        return localize(actionHint, normalized);
    }

    /**
     * Matches kick, then leave, then invite, and returns the trimmed input unchanged when none
     * applies. Unlike localize, a room-id-looking actor is replaced by the hint when the hint
     * itself is not room-like.
     */
    public static String normalizeStoredNotificationText(String storedContent, String actorHint) {
        String normalized = StringUtils.defaultString(storedContent).trim();
        if (normalized.isEmpty()) {
            return normalized;
        }

        // The hint is localized once here and blanked if it looks like a room id.
        // normalizeNotificationActor can then fall back to it without re-checking.
        String normalizedActorHint = sanitizeActorHint(actorHint);
        Matcher matcher = KICK_PATTERN.matcher(normalized);
        // The Chinese kick pattern is tried first. A failed match is replaced by the English
        // matcher, so matches() below reflects whichever was tried last.
        if (!matcher.matches()) matcher = KICK_PATTERN_EN.matcher(normalized);
        if (matcher.matches()) {
            String actor = normalizeNotificationActor(matcher.group(1), normalizedActorHint);
            String target = normalizeNotificationTarget(extractKickTarget(matcher));
            return BelieveManager.getI18nUtil().get("message.notify.kick", actor, target);
        }

        matcher = LEAVE_PATTERN.matcher(normalized);
        if (!matcher.matches()) matcher = LEAVE_PATTERN_EN.matcher(normalized);
        if (matcher.matches()) {
            String actor = normalizeNotificationActor(matcher.group(1), normalizedActorHint);
            return BelieveManager.getI18nUtil().get("message.notify.leave", actor);
        }

        matcher = INVITE_PATTERN.matcher(normalized);
        if (!matcher.matches()) matcher = INVITE_PATTERN_TW.matcher(normalized);
        if (!matcher.matches()) matcher = INVITE_PATTERN_EN.matcher(normalized);
        if (matcher.matches()) {
            String actor = normalizeNotificationActor(matcher.group(1), normalizedActorHint);
            // Invite text whose direct-invitee group splits to nothing falls through and the
            // original text is returned.
            List<String> invitees = splitDirectInviteTargets(matcher);
            if (!invitees.isEmpty()) {
                return BelieveManager.getI18nUtil().get("message.notify.invite", actor, formatInviteeNames(invitees));
            }
        }

        return normalized;
    }

    /**
     * Dispatches on the trimmed action. Unknown or blank actions return the description itself,
     * which tells localize to fall back to trying every pattern.
     */
    private static String localizeByAction(String actionHint, String description) {
        String action = StringUtils.defaultString(actionHint).trim();
        switch (action) {
            case "muc_addParticipant":
                return localizeInvite(description);
            case "muc_leaveRoom":
                return localizeLeave(description);
            case "muc_kickParticipant":
                return localizeKick(description);
            case "muc_changeSubject":
                return localizeChangeSubject(description);
            case "muc_changeNickname":
                return localizeChangeNickname(description);
            default:
                return description;
        }
    }

    /**
     * Order matters where one sentence could fit several patterns: invite first, kick before
     * leave, owner and member limit last. The first family whose output differs from the input
     * wins.
     */
    private static String localizeFallback(String description) {
        String localized = localizeInvite(description);
        if (!StringUtils.equals(localized, description)) return localized;

        localized = localizeKick(description);
        if (!StringUtils.equals(localized, description)) return localized;

        localized = localizeLeave(description);
        if (!StringUtils.equals(localized, description)) return localized;

        localized = localizeChangeSubject(description);
        if (!StringUtils.equals(localized, description)) return localized;

        localized = localizeChangeNickname(description);
        if (!StringUtils.equals(localized, description)) return localized;

        localized = localizeChangeOwner(description);
        if (!StringUtils.equals(localized, description)) return localized;

        localized = localizeChangeMemberLimit(description);
        if (!StringUtils.equals(localized, description)) return localized;

        return description;
    }

    /**
     * Returns the localized actor (group 1) from kick, invite, leave or nickname-change text,
     * tried in that order, or "" when nothing matches. Subject, owner and limit sentences yield
     * "".
     */
    public static String extractActorFromLocalizedNotification(String description) {
        String normalized = StringUtils.defaultString(description).trim();
        if (normalized.isEmpty()) {
            return "";
        }

        Matcher matcher = KICK_PATTERN.matcher(normalized);
        if (!matcher.matches()) matcher = KICK_PATTERN_EN.matcher(normalized);
        if (matcher.matches()) {
            return localizeYouToken(matcher.group(1));
        }

        matcher = INVITE_PATTERN.matcher(normalized);
        if (!matcher.matches()) matcher = INVITE_PATTERN_TW.matcher(normalized);
        if (!matcher.matches()) matcher = INVITE_PATTERN_EN.matcher(normalized);
        if (matcher.matches()) {
            return localizeYouToken(matcher.group(1));
        }

        matcher = LEAVE_PATTERN.matcher(normalized);
        if (!matcher.matches()) matcher = LEAVE_PATTERN_EN.matcher(normalized);
        if (matcher.matches()) {
            return localizeYouToken(matcher.group(1));
        }

        matcher = CHANGE_NICKNAME_PATTERN.matcher(normalized);
        if (matcher.matches()) {
            return localizeYouToken(matcher.group(1));
        }

        return "";
    }

    /**
     * For leave text the leaver is the removed member. For kick text it is the target from
     * extractKickTarget. Every other form gives "".
     */
    public static String extractRemovalTargetFromLocalizedNotification(String description) {
        String normalized = StringUtils.defaultString(description).trim();
        if (normalized.isEmpty()) {
            return "";
        }

        Matcher matcher = LEAVE_PATTERN.matcher(normalized);
        if (!matcher.matches()) matcher = LEAVE_PATTERN_EN.matcher(normalized);
        if (matcher.matches()) {
            return localizeYouToken(matcher.group(1));
        }

        matcher = KICK_PATTERN.matcher(normalized);
        if (!matcher.matches()) matcher = KICK_PATTERN_EN.matcher(normalized);
        if (matcher.matches()) {
            return localizeYouToken(extractKickTarget(matcher));
        }

        return "";
    }

    /**
     * Returns only the direct invitees from group 2, each localized. The optional "others" clause
     * is ignored, and no match gives an immutable empty list.
     */
    public static List<String> extractInviteTargetsFromLocalizedNotification(String description) {
        String normalized = StringUtils.defaultString(description).trim();
        if (normalized.isEmpty()) {
            return List.of();
        }

        Matcher matcher = INVITE_PATTERN.matcher(normalized);
        if (!matcher.matches()) matcher = INVITE_PATTERN_TW.matcher(normalized);
        if (!matcher.matches()) matcher = INVITE_PATTERN_EN.matcher(normalized);
        if (!matcher.matches()) {
            return List.of();
        }

        return splitDirectInviteTargets(matcher);
    }

    public static String localizeLegacyNotifyBody(String rawBody) {
        return localizeLegacyNotifyBody(rawBody, "");
    }

    /**
     * Returns null, never "", for anything that is not a parseable notify body. That covers a
     * missing TYPE tag (raw or HTML-escaped), a parsed type other than "notify", any exception
     * thrown while parsing, or a blank final result.
     */
    public static String localizeLegacyNotifyBody(String rawBody, String senderHint) {
        String normalizedBody = StringUtils.defaultString(rawBody).trim();
        if (normalizedBody.isEmpty()
                || !(normalizedBody.contains("<TYPE>notify</TYPE>")
                || normalizedBody.contains("&lt;TYPE&gt;notify&lt;/TYPE&gt;"))) {
            return null;
        }

        try {
            MUCNotification notification = MUCNotificationParser.parse(normalizedBody);
            if (!"notify".equalsIgnoreCase(StringUtils.defaultString(notification.getType()))) {
                return null;
            }
            String structuredLocalized = synthesizeStructuredNotification(notification, senderHint);
            // A synthesized sentence is kept only if it is more specific than the generic
            // fallback. Otherwise the free-text description is tried, and the synthesized text is
            // used only when the description is blank.
            if (isSpecificStructuredNotification(structuredLocalized, notification.getAction())) {
                return structuredLocalized;
            }
            String localized = StringUtils.isNotBlank(notification.getDescription())
                    ? localize(notification.getAction(), notification.getDescription())
                    : structuredLocalized;
            return StringUtils.isBlank(localized) ? null : localized;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Kick and invite need both an actor and a target or invitee, else they return the generic
     * text. Leave accepts the resolved actor or, failing that, the primary target. Any other
     * action gets fallbackActionText, which is "" for a blank action.
     */
    private static String synthesizeStructuredNotification(MUCNotification notification, String senderHint) {
        if (notification == null) {
            return null;
        }

        String action = StringUtils.defaultString(notification.getAction()).trim();
        String actor = resolveStructuredActor(notification, senderHint);
        switch (action) {
            case "muc_kickParticipant": {
                String kickedTarget = localizeYouToken(extractPrimaryTargetName(notification));
                if (StringUtils.isBlank(actor) || StringUtils.isBlank(kickedTarget)) {
                    return fallbackActionText(action);
                }
                return BelieveManager.getI18nUtil().get("message.notify.kick", actor, kickedTarget);
            }
            case "muc_leaveRoom": {
                // A leave notice may carry the leaver only as a member or room resource, so an
                // empty actor falls back to the primary target name.
                String leaver = StringUtils.defaultIfBlank(actor, localizeYouToken(extractPrimaryTargetName(notification)));
                if (StringUtils.isBlank(leaver)) {
                    return fallbackActionText(action);
                }
                return BelieveManager.getI18nUtil().get("message.notify.leave", leaver);
            }
            case "muc_addParticipant": {
                String invitee = extractInviteeNames(notification);
                if (StringUtils.isBlank(actor) || StringUtils.isBlank(invitee)) {
                    return fallbackActionText(action);
                }
                return BelieveManager.getI18nUtil().get("message.notify.invite", actor, invitee);
            }
            default:
                return fallbackActionText(action);
        }
    }

    /**
     * Prefers the actor parsed from the notification's description, then the sender hint's display
     * name. Either is discarded when it looks like a room id, so the result may be "".
     */
    private static String resolveStructuredActor(MUCNotification notification, String senderHint) {
        String descriptionActor = notification == null ? "" : extractActorFromLocalizedNotification(notification.getDescription());
        if (StringUtils.isNotBlank(descriptionActor) && !isLikelyRoomId(descriptionActor)) {
            return descriptionActor;
        }

        String senderActor = localizeYouToken(extractSenderDisplayName(senderHint));
        return isLikelyRoomId(senderActor) ? "" : senderActor;
    }

    /**
     * Keeps what follows the last slash (the resource of a full JID) unless the slash is the final
     * character. It then sanitizes the occupant nickname and cuts at the first '@' past index 0.
     * For example, "name@domain/nick" becomes "nick".
     */
    private static String extractSenderDisplayName(String senderHint) {
        String normalized = StringUtils.defaultString(senderHint).trim();
        if (normalized.isEmpty()) {
            return "";
        }

        int slash = normalized.lastIndexOf('/');
        if (slash >= 0 && slash < normalized.length() - 1) {
            normalized = normalized.substring(slash + 1).trim();
        }
        normalized = sanitizeOccupantNicknameForDisplay(normalized);

        int at = normalized.indexOf('@');
        if (at > 0) {
            return normalized.substring(0, at).trim();
        }
        return normalized;
    }

    /**
     * Search order is each members2 entry (nickname, JID name, user id), then each members entry
     * (nickname, username, JID name), then the room resource, then the DOMAIN value's JID name.
     * The first non-blank candidate wins.
     */
    private static String extractPrimaryTargetName(MUCNotification notification) {
        if (notification == null) {
            return "";
        }

        if (notification.getMembers2() != null) {
            for (MUCNotification.Member2 member : notification.getMembers2()) {
                String candidate = firstNonBlank(
                        member == null ? "" : member.getNickname(),
                        member == null ? "" : extractNameFromJid(member.getJid()),
                        member == null ? "" : member.getUserId()
                );
                if (StringUtils.isNotBlank(candidate)) {
                    return candidate;
                }
            }
        }

        if (notification.getMembers() != null) {
            for (MUCNotification.Member member : notification.getMembers()) {
                String candidate = firstNonBlank(
                        member == null ? "" : member.getNickname(),
                        member == null ? "" : member.getUsername(),
                        member == null ? "" : extractNameFromJid(member.getJid())
                );
                if (StringUtils.isNotBlank(candidate)) {
                    return candidate;
                }
            }
        }

        String roomTarget = extractNameFromRoom(notification.getRoom());
        if (StringUtils.isNotBlank(roomTarget)) {
            return roomTarget;
        }

        return extractNameFromJid(notification.getDOMAIN());
    }

    /**
     * Collects every members entry, deduplicated. members2 is consulted only when that yields
     * nothing. A single members2 entry is used by name, but two or more return the generic
     * invite-target text at once. The room resource is the last resort.
     */
    private static String extractInviteeNames(MUCNotification notification) {
        List<String> names = new ArrayList<>();
        if (notification == null) {
            return "";
        }

        if (notification.getMembers() != null) {
            for (MUCNotification.Member member : notification.getMembers()) {
                String candidate = firstNonBlank(
                        member == null ? "" : member.getNickname(),
                        member == null ? "" : member.getUsername(),
                        member == null ? "" : extractNameFromJid(member.getJid())
                );
                addInviteeName(names, candidate);
            }
        }

        if (names.isEmpty() && notification.getMembers2() != null) {
            // With exactly one members2 entry whose candidate is blank, names stays empty and the
            // room resource is tried next.
            if (notification.getMembers2().size() == 1) {
                for (MUCNotification.Member2 member : notification.getMembers2()) {
                    String candidate = firstNonBlank(
                            member == null ? "" : member.getNickname(),
                            member == null ? "" : extractNameFromJid(member.getJid()),
                            member == null ? "" : member.getUserId()
                    );
                    addInviteeName(names, candidate);
                }
            } else if (!notification.getMembers2().isEmpty()) {
                return BelieveManager.getI18nUtil().get("message.notify.inviteTargetFallback");
            }
        }

        if (names.isEmpty()) {
            String roomTarget = extractNameFromRoom(notification.getRoom());
            if (StringUtils.isNotBlank(roomTarget)) {
                names.add(localizeYouToken(roomTarget));
            }
        }
        return formatInviteeNames(names);
    }

    /**
     * Joins with ", ". Lists judged to be a whole-room snapshot are replaced by the generic
     * invite-target text, and an empty or null list gives "".
     */
    private static String formatInviteeNames(List<String> names) {
        if (names == null || names.isEmpty()) {
            return "";
        }
        if (looksLikeRoomMemberSnapshot(names)) {
            return BelieveManager.getI18nUtil().get("message.notify.inviteTargetFallback");
        }
        return String.join(", ", names);
    }

    /**
     * Two triggers: more than five names, or two or more names where one is a literal self token.
     * For example, ["Ann","You"] is treated as a snapshot, while ["You"] alone is not.
     */
    private static boolean looksLikeRoomMemberSnapshot(List<String> names) {
        if (names.size() > MAX_INLINE_INVITEE_NAMES) {
            return true;
        }
        return names.size() > 1 && names.stream().anyMatch(NotifyMessageLocalizer::isLocalizedSelfToken);
    }

    /**
     * Compares only against three literal forms, case-insensitively. It does not consult the
     * session as isSelfToken does.
     */
    private static boolean isLocalizedSelfToken(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        return StringUtils.equalsIgnoreCase(normalized, "你")
                || StringUtils.equalsIgnoreCase(normalized, "您")
                || StringUtils.equalsIgnoreCase(normalized, "You");
    }

    /**
     * Localizes before the duplicate check, so a name equal to the current user collapses with
     * other spellings of self into one entry.
     */
    private static void addInviteeName(List<String> names, String candidate) {
        String normalized = localizeYouToken(candidate);
        if (StringUtils.isNotBlank(normalized) && !names.contains(normalized)) {
            names.add(normalized);
        }
    }

    /**
     * Returns only the resource after the last slash. A room value with no slash, or ending in
     * one, gives "", unlike extractNameFromJid.
     */
    private static String extractNameFromRoom(String roomValue) {
        String normalized = StringUtils.defaultString(roomValue).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        int slash = normalized.lastIndexOf('/');
        if (slash >= 0 && slash < normalized.length() - 1) {
            return normalized.substring(slash + 1).trim();
        }
        return "";
    }

    private static String extractNameFromJid(String jidValue) {
        String normalized = StringUtils.defaultString(jidValue).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        int slash = normalized.lastIndexOf('/');
        if (slash >= 0 && slash < normalized.length() - 1) {
            normalized = normalized.substring(slash + 1).trim();
        }
        int at = normalized.indexOf('@');
        if (at > 0) {
            normalized = normalized.substring(0, at).trim();
        }
        return normalized;
    }

    /**
     * Returns the first non-blank value trimmed, or "" when all are blank or null.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Gives "" for a blank action and the generic notify text for any non-blank action. Callers
     * compare against this value to recognise a non-specific result.
     */
    private static String fallbackActionText(String actionHint) {
        String action = StringUtils.defaultString(actionHint).trim();
        if (action.isEmpty()) {
            return "";
        }
        return BelieveManager.getI18nUtil().get("message.notify.generic");
    }

    /**
     * Invite text whose direct-invitee group is empty is reported as unmatched by returning the
     * input.
     */
    private static String localizeInvite(String description) {
        Matcher matcher = INVITE_PATTERN.matcher(description);
        if (!matcher.matches()) matcher = INVITE_PATTERN_TW.matcher(description);
        if (!matcher.matches()) matcher = INVITE_PATTERN_EN.matcher(description);
        if (!matcher.matches()) {
            return description;
        }

        String actor = localizeYouToken(matcher.group(1));
        List<String> invitees = splitDirectInviteTargets(matcher);
        if (invitees.isEmpty()) {
            return description;
        }

        return BelieveManager.getI18nUtil().get("message.notify.invite", actor, formatInviteeNames(invitees));
    }

    private static String localizeLeave(String description) {
        Matcher matcher = LEAVE_PATTERN.matcher(description);
        if (!matcher.matches()) matcher = LEAVE_PATTERN_EN.matcher(description);
        if (!matcher.matches()) {
            return description;
        }
        return BelieveManager.getI18nUtil().get("message.notify.leave", localizeYouToken(matcher.group(1)));
    }

    private static String localizeKick(String description) {
        Matcher matcher = KICK_PATTERN.matcher(description);
        if (!matcher.matches()) matcher = KICK_PATTERN_EN.matcher(description);
        if (!matcher.matches()) {
            return description;
        }
        // Both actor and target are localized, so the current user appears as the "you" text in
        // either position.
        return BelieveManager.getI18nUtil().get("message.notify.kick", localizeYouToken(matcher.group(1)), localizeYouToken(extractKickTarget(matcher)));
    }

    private static String localizeChangeSubject(String description) {
        Matcher matcher = CHANGE_SUBJECT_PATTERN.matcher(description);
        if (!matcher.matches()) {
            return description;
        }
        return BelieveManager.getI18nUtil().get(
                "message.notify.changeSubject",
                localizeYouToken(matcher.group(1)),
                StringUtils.defaultString(matcher.group(3)).trim()
        );
    }

    private static String localizeChangeNickname(String description) {
        Matcher matcher = CHANGE_NICKNAME_PATTERN.matcher(description);
        if (!matcher.matches()) {
            return description;
        }
        return BelieveManager.getI18nUtil().get(
                "message.notify.changeNickname",
                localizeYouToken(matcher.group(1)),
                localizeYouToken(matcher.group(3))
        );
    }

    private static String localizeChangeOwner(String description) {
        Matcher matcher = CHANGE_OWNER_PATTERN.matcher(description);
        if (!matcher.matches()) matcher = CHANGE_OWNER_PATTERN_TW.matcher(description);
        if (!matcher.matches()) matcher = CHANGE_OWNER_PATTERN_EN.matcher(description);
        if (!matcher.matches()) {
            return description;
        }
        return BelieveManager.getI18nUtil().get(
                "message.notify.changeOwner",
                localizeYouToken(matcher.group(1)),
                localizeYouToken(matcher.group(2))
        );
    }

    private static String localizeChangeMemberLimit(String description) {
        Matcher matcher = CHANGE_MAX_PEOPLE_PATTERN.matcher(description);
        if (!matcher.matches()) matcher = CHANGE_MAX_PEOPLE_PATTERN_TW.matcher(description);
        if (!matcher.matches()) matcher = CHANGE_MAX_PEOPLE_PATTERN_EN.matcher(description);
        if (!matcher.matches()) {
            return description;
        }
        return BelieveManager.getI18nUtil().get("message.notify.changeMemberLimit", StringUtils.defaultString(matcher.group(1)).trim());
    }

    /**
     * Splits on ASCII or full-width commas and localizes each part. Blank parts are dropped, but
     * duplicates are kept, unlike addInviteeName.
     */
    private static List<String> splitNames(String rawNames) {
        List<String> names = new ArrayList<>();
        if (StringUtils.isBlank(rawNames)) {
            return names;
        }
        for (String part : rawNames.split("[,，]")) {
            String normalized = localizeYouToken(part);
            if (StringUtils.isNotBlank(normalized)) {
                names.add(normalized);
            }
        }
        return names;
    }

    /**
     * Every invite pattern has three groups, so group 2 (the direct invitees) is always present.
     * An empty group 2 yields an empty list.
     */
    private static List<String> splitDirectInviteTargets(Matcher matcher) {
        if (matcher == null || matcher.groupCount() < 2) {
            return List.of();
        }
        return splitNames(matcher.group(2));
    }

    private static boolean isSpecificStructuredNotification(String localized, String actionHint) {
        return StringUtils.isNotBlank(localized) && !StringUtils.equals(localized, fallbackActionText(actionHint));
    }

    /**
     * Checks self three times. First it checks the raw value. If nickname sanitizing changes the
     * value, it checks the identity before the delimiter. Finally it checks the sanitized display
     * name. Any hit returns the "you" text; otherwise the sanitized name is returned.
     */
    private static String localizeYouToken(String value) {
        String normalized = StringUtils.defaultString(value).trim();
        if (isSelfToken(normalized)) {
            return BelieveManager.getI18nUtil().get("message.notify.you");
        }
        String occupantDisplay = sanitizeOccupantNicknameForDisplay(normalized);
        if (!StringUtils.equals(occupantDisplay, normalized)) {
            String occupantIdentity = extractOccupantIdentity(normalized);
            if (isSelfToken(occupantIdentity)) {
                return BelieveManager.getI18nUtil().get("message.notify.you");
            }
            normalized = occupantDisplay;
        }

        if (isSelfToken(normalized)) {
            return BelieveManager.getI18nUtil().get("message.notify.you");
        }
        return normalized;
    }

    private static String sanitizeOccupantNicknameForDisplay(String value) {
        return MessageOwnershipResolver.sanitizeOccupantNickname(value);
    }

    /**
     * Splits at the first U+2660 past index 0, or else at the first '?' past index 0. For example,
     * "bob♠Bobby" gives "bob". Without a usable delimiter the whole trimmed value is returned.
     */
    private static String extractOccupantIdentity(String value) {
        String normalized = StringUtils.defaultString(value).trim();
        if (normalized.isEmpty()) {
            return "";
        }

        int delimiterIndex = normalized.indexOf(OCCUPANT_NICK_DELIMITER);
        if (delimiterIndex <= 0) {
            delimiterIndex = normalized.indexOf('?');
        }
        if (delimiterIndex > 0) {
            return normalized.substring(0, delimiterIndex).trim();
        }
        return normalized;
    }

    /**
     * Only a room-id-looking actor is replaced, and only by a non-blank hint that is not room-like
     * itself. Otherwise the localized actor is kept, even if it is a room id.
     */
    private static String normalizeNotificationActor(String actor, String actorHint) {
        String normalizedActor = localizeYouToken(actor);
        if (isLikelyRoomId(normalizedActor)) {
            String normalizedHint = localizeYouToken(actorHint);
            if (StringUtils.isNotBlank(normalizedHint) && !isLikelyRoomId(normalizedHint)) {
                return normalizedHint;
            }
        }
        return normalizedActor;
    }

    private static String normalizeNotificationTarget(String target) {
        return localizeYouToken(target);
    }

    /**
     * Chooses by group count: the four-group Chinese pattern gives group 3, and the two-group
     * English pattern gives group 2.
     */
    private static String extractKickTarget(Matcher matcher) {
        if (matcher == null) {
            return "";
        }
        return matcher.groupCount() >= 3 ? matcher.group(3) : matcher.group(2);
    }

    private static String sanitizeActorHint(String actorHint) {
        String normalized = localizeYouToken(actorHint);
        return isLikelyRoomId(normalized) ? "" : normalized;
    }

    private static boolean isLikelyRoomId(String value) {
        String normalized = StringUtils.defaultString(value).trim();
        if (normalized.isEmpty()) {
            return false;
        }
        return normalized.contains("@conference.")
                || normalized.startsWith("public_")
                || normalized.matches("(?i)^[a-z0-9]+_[a-f0-9-]{8,}$");
    }

    /**
     * Reads the session on every call, so results follow the current login. Only the literal "你"
     * is matched exactly. The username and the local part of the bare JID are compared ignoring
     * case.
     */
    private static boolean isSelfToken(String value) {
        String normalized = StringUtils.defaultString(value).trim();
        if ("你".equals(normalized)) {
            return true;
        }

        String username = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).trim();
        if (StringUtils.isNotBlank(username) && normalized.equalsIgnoreCase(username)) {
            return true;
        }

        String bareJid = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).trim();
        if (StringUtils.isNotBlank(bareJid) && normalized.equalsIgnoreCase(extractNameFromJid(bareJid))) {
            return true;
        }

        return false;
    }
}
