/*
 * Builds string-keyed maps that describe the signed-in user and the roster contacts, reading
 * everything from the session manager returned by BelieveManager.getSessionManager().
 * getCurrentUser assembles the current user's profile, fills blank names from fallbacks and writes
 * the same value under several alias keys. getUserInfo scans the roster for a contact whose
 * civetno or JID local part matches the request and converts the hit with toRosterMap. On no
 * match, blank input or any exception it returns buildFallbackUserInfo, which has the same keys in
 * the same order. getFriendsInfo converts every roster entry that has a civetno, and no state is
 * kept between calls.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.util.UserAgentUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserNativeService {
    private static final Logger log = LoggerFactory.getLogger(UserNativeService.class);

    public Map<String, Object> getCurrentUser() {
        // A null username becomes "" before trimming, and this upper-cased number is the last
        // fallback for every name field below.
        String empNo = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).trim().toUpperCase();
        String orgId = StringUtils.defaultString(BelieveManager.getSessionManager().getOrgId());
        String lang = StringUtils.defaultString(BelieveManager.getSessionManager().getCurApiLanguage()).trim();
        // The bare JID string is used only for emp_no_domain, which falls back to empNo when it is
        // blank.
        String jidDomain = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).trim();
        String civetVersion = UserAgentUtils.getDesktopAppVersion();
        ContactItem me = BelieveManager.getSessionManager().getMyContactItem();
        String name = me == null ? "" : StringUtils.defaultString(me.getName());
        String nickname = me == null ? "" : StringUtils.defaultString(me.getNickname());
        String avatarPath = me == null ? "" : StringUtils.defaultString(me.getAvatarPath());
        String email = me == null ? "" : StringUtils.defaultString(me.getEmail());
        String phone = me == null ? "" : StringUtils.defaultString(me.getMobile());
        // Prefers the nickname over the name, and is blank when there is no contact item, so
        // displayName at the put below falls back to empNo.
        String displayName = me == null ? "" : StringUtils.defaultIfBlank(nickname, name);
        String langTag = normalizeLangTag(lang);
        String empNoDomain = StringUtils.defaultIfBlank(jidDomain, empNo);

        // Many keys are aliases that carry the same value, and LinkedHashMap keeps the keys in the
        // order they are put.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("emp_no", empNo);
        out.put("userId", empNo);
        out.put("displayName", StringUtils.defaultIfBlank(displayName, empNo));
        out.put("dept", "");
        out.put("tenant", orgId);
        out.put("org", orgId);
        out.put("userno", empNo);
        out.put("civetno", empNo);
        // Example: name blank and nickname "Lee" gives "Lee"; name and nickname both blank gives
        // the employee number.
        out.put("name", StringUtils.defaultIfBlank(name, StringUtils.defaultIfBlank(displayName, empNo)));
        out.put("nick_name", StringUtils.defaultIfBlank(nickname, StringUtils.defaultIfBlank(displayName, empNo)));
        out.put("emp_name", StringUtils.defaultIfBlank(name, StringUtils.defaultIfBlank(displayName, empNo)));
        out.put("emp_nickname", StringUtils.defaultIfBlank(nickname, StringUtils.defaultIfBlank(displayName, empNo)));
        out.put("organization", orgId);
        // Putting "org" again with the same orgId leaves both its value and its first insertion
        // position unchanged.
        out.put("org", orgId);
        out.put("imgHead", avatarPath);
        out.put("head", avatarPath);
        out.put("avatar", avatarPath);
        out.put("Email", email);
        out.put("email", email);
        out.put("FoxEmail", email);
        out.put("Cellphone", phone);
        out.put("tel", phone);
        out.put("Language", langTag);
        out.put("lang", langTag);
        out.put("civet_version", civetVersion);
        out.put("appVersion", civetVersion);
        out.put("emp_no_domain", empNoDomain);
        // Only presence flags are logged for the name, avatar and email, not their values.
        log.debug("[DESKTOP_USER_CONTEXT] emp_no={} userId={} org={} lang={} appVersion={} hasName={} hasAvatar={} hasEmail={}",
                empNo, empNo, orgId, langTag, civetVersion, StringUtils.isNotBlank(name), StringUtils.isNotBlank(avatarPath), StringUtils.isNotBlank(email));
        return out;
    }

    /**
     * Upper-cased with Locale.ROOT so the case-insensitive comparisons below do not depend on the
     * default locale.
     */
    public Map<String, Object> getUserInfo(String empNoOrUserNo) {
        String normalizedEmp = StringUtils.defaultString(empNoOrUserNo).trim().toUpperCase(Locale.ROOT);
        try {
            CivetRosterItem found = null;
            if (StringUtils.isNotBlank(normalizedEmp)) {
                // Linear scan over the roster values: the first match in the map's iteration order
                // wins, and null entries are skipped.
                for (CivetRosterItem item : BelieveManager.getSessionManager().getRosterItemMap().values()) {
                    if (item == null) continue;
                    // Example: a request of "e123" becomes "E123" and matches either a civetno of
                    // "E123" or a JID such as "e123@host".
                    if (normalizedEmp.equalsIgnoreCase(StringUtils.defaultString(item.getCivetno()))
                            || normalizedEmp.equalsIgnoreCase(extractEmpNoFromJid(item.getJid()))) {
                        found = item;
                        break;
                    }
                }
            }
            if (found != null) {
                Map<String, Object> out = toRosterMap(found);
                log.debug("[DESKTOP_USER_CONTEXT] getUserInfo hit emp_no={} hasJid={} hasAvatar={}",
                        StringUtils.defaultString(String.valueOf(out.get("emp_no"))),
                        StringUtils.isNotBlank(StringUtils.defaultString(String.valueOf(out.get("jid")))),
                        StringUtils.isNotBlank(StringUtils.defaultString(String.valueOf(out.get("avatar")))));
                return out;
            }
        } catch (Exception ex) {
            log.warn("[DESKTOP_USER_CONTEXT] getUserInfo failed emp_no={}", normalizedEmp, ex);
        }
        // Reached on blank input, on no match, or after a logged exception, so callers always get
        // a map and never an exception.
        return buildFallbackUserInfo(normalizedEmp);
    }

    /**
     * Any exception is logged and the entries added so far are returned; the list is empty when
     * the stream itself fails.
     */
    public List<Map<String, Object>> getFriendsInfo() {
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            // Entries with a null item or a blank civetno are excluded, and the rest are ordered
            // by civetno ignoring case.
            List<CivetRosterItem> roster = BelieveManager.getSessionManager().getRosterItemMap().values().stream()
                    .filter(item -> item != null && StringUtils.isNotBlank(item.getCivetno()))
                    .sorted(Comparator.comparing(item -> StringUtils.defaultString(item.getCivetno()), String.CASE_INSENSITIVE_ORDER))
                    .toList();
            for (CivetRosterItem item : roster) {
                out.add(toRosterMap(item));
            }
        } catch (Exception ex) {
            log.warn("[DESKTOP_USER_CONTEXT] getFriendsInfo failed", ex);
        }
        log.debug("[DESKTOP_USER_CONTEXT] getFriendsInfo count={}", out.size());
        return out;
    }

    /**
     * The roster map is the same shape that buildFallbackUserInfo produces, so getUserInfo callers
     * see identical keys on a hit and on a miss.
     */
    private static Map<String, Object> toRosterMap(CivetRosterItem item) {
        String empNo = StringUtils.defaultString(item.getCivetno()).trim().toUpperCase(Locale.ROOT);
        if (StringUtils.isBlank(empNo)) {
            // A blank civetno falls back to the JID local part, so emp_no can hold "AB12" from
            // "ab12@host" while the civetno key stays blank.
            empNo = extractEmpNoFromJid(item.getJid());
        }
        String fn = StringUtils.defaultString(item.getFn());
        String rosterNick = StringUtils.defaultString(item.getRosternick());
        // nick prefers the roster nickname over fn, and name then takes the first non-blank of
        // nick, fn and the employee number.
        String nick = StringUtils.defaultIfBlank(rosterNick, fn);
        String displayName = StringUtils.firstNonBlank(nick, fn, empNo);
        String head = StringUtils.defaultString(item.getHead());
        String jid = StringUtils.defaultString(item.getJid());
        String civetNo = StringUtils.defaultString(item.getCivetno()).trim().toUpperCase(Locale.ROOT);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("emp_no", empNo);
        out.put("userno", empNo);
        out.put("civetno", civetNo);
        out.put("name", displayName);
        out.put("fn", fn);
        out.put("nickname", nick);
        out.put("rosternick", rosterNick);
        out.put("avatar", head);
        out.put("head", head);
        out.put("headUrl", head);
        out.put("jid", jid);
        out.put("sex", StringUtils.defaultString(item.getSex()));
        out.put("isactive", StringUtils.defaultString(item.getIsactive()));
        out.put("subscription", StringUtils.defaultString(item.getSubscription()));
        out.put("jobStatus", StringUtils.defaultString(item.getJobStatus()));
        return out;
    }

    /**
     * Every name-like field repeats the normalized number and every other field is "", giving an
     * entry that still carries all the keys.
     */
    private static Map<String, Object> buildFallbackUserInfo(String empNo) {
        Map<String, Object> out = new LinkedHashMap<>();
        String fallback = StringUtils.defaultString(empNo).trim().toUpperCase(Locale.ROOT);
        out.put("emp_no", fallback);
        out.put("userno", fallback);
        out.put("civetno", fallback);
        out.put("name", fallback);
        out.put("fn", fallback);
        out.put("nickname", fallback);
        out.put("rosternick", fallback);
        out.put("avatar", "");
        out.put("head", "");
        out.put("headUrl", "");
        out.put("jid", "");
        out.put("sex", "");
        out.put("isactive", "");
        out.put("subscription", "");
        out.put("jobStatus", "");
        return out;
    }

    private static String extractEmpNoFromJid(String jid) {
        String value = StringUtils.defaultString(jid).trim();
        int at = value.indexOf('@');
        String local = at > 0 ? value.substring(0, at) : value;
        return StringUtils.defaultString(local).trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Matching is done after trimming and lower-casing. Any unrecognized or blank value, "en"
     * included, becomes "en-US"; for example " ZH-HK " gives "zh-TW".
     */
    private static String normalizeLangTag(String lang) {
        String normalized = StringUtils.defaultString(lang).trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "zh-cn", "cn", "zh" -> "zh-CN";
            case "zh-tw", "tw", "zh-hk" -> "zh-TW";
            case "ja", "jp" -> "ja-JP";
            case "vi", "vn" -> "vi-VN";
            default -> "en-US";
        };
    }
}
