/*
 * Builds ContactItem objects from roster entries, locally cached vCard rows and session caches,
 * and uses them for contact lists, display-name labels, avatars and friend-request bookkeeping.
 * The roster builders look up a DB vCard row for each entry and build it with buildContactItem,
 * then lay the roster fields over it with mergeRosterFields; when no row exists, most of them
 * build from the roster snapshot alone. Built items are bucketed by first pinyin letter in a
 * TreeMap, and contactItemOrderByPinYing flattens the buckets, putting a header item before each
 * one. Display-name lookups check the session contact list first, then session vCard JSON, the DB
 * row and the roster item. Friend requests go through BelieveAPI and are recorded in the OpRoster
 * table, which loadDBRoster turns into UserInfo rows with status labels and button flags.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.dao.OpRosterDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.OpRoster;
import com.zentaria.f914.models.UserInfo;
import com.zentaria.f914.models.VCardInfo;
import com.github.houbb.pinyin.util.PinyinHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static. Apart from the lazily loaded avatar image, all shared state is read from
 * and written to the session manager reached through BelieveManager.
 */
public class ContactsUtils {

    private static final Logger logger = LoggerFactory.getLogger(ContactsUtils.class);
    /**
     * Classpath resource path resolved against this class. getUnactivatedAvatarImage loads it only
     * on first use.
     */
    private static final String UNACTIVATED_AVATAR_RESOURCE = "/images/account_unactivated_cn.png";
    /**
     * getUnactivatedAvatarImage reads this field once into a local before checking it. Two threads
     * calling at the same moment on first use may each load the resource, and the later write
     * wins.
     */
    private static volatile Image unactivatedAvatarImage;

    /**
     * Keeps only roster entries that have a vCard row in the DB, so entries with no cached row are
     * left out of the result. It neither reloads the roster nor reads or writes the session
     * contact list.
     */
    public static List<ContactItem> rosterBelieveFromDBCache(RosterBelieve rosterBelieve, String userNO) {
        try {
            Set<CivetRosterItem> entries = rosterBelieve.getEntries();
            // An empty roster gives null here, not an empty list, so callers must check for null.
            if (entries == null || entries.isEmpty()) {
                return null;
            }
            // TreeMap orders the buckets by char code, so '#' (35) comes before digits such as '1'
            // (49), and those come before 'A' (65).
            Map<Character, List<ContactItem>> grouped = new TreeMap<>();

            for (CivetRosterItem item : entries) {
                try {
                    VCardInfo v = VCardInfoDAO.findByJid(item.getJid());
                    // No cached row means the entry is skipped rather than built from the roster
                    // snapshot.
                    if (v == null) continue;
                    ContactItem contact = buildContactItem(item.getJid(), userNO, VCardInfoDAO.toJsonObject(v));
                    if (contact == null) continue;
                    mergeRosterFields(contact, item, userNO);

                    char first = getFirstPinyinChar(contact.getName());
                    grouped.computeIfAbsent(first, k -> new ArrayList<>()).add(contact);
                } catch (Exception ex) {
                    // A failure on one entry is logged by exception type only, and the loop goes
                    // on with the next entry.
                    logger.debug("Contact list item skipped because its local profile could not be assembled errorType={}", ex.getClass().getSimpleName());
                }
            }

            List<ContactItem> result = new ArrayList<>();
            contactItemOrderByPinYing(grouped, result);
            return result;
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
        return null;
    }

    /**
     * 由 roster 快照与 DB 缓存构建联系人基础数据，按拼音首字母分组排序。
     */
    public static List<ContactItem> rosterBelieveToContactBase(RosterBelieve rosterBelieve, String userNO) {
        // Unlike rosterBelieveFromDBCache, entries without a DB row are still included, built from
        // the roster snapshot by buildBaseContactItem. An empty roster or an outer failure gives
        // an empty list, never null.
        try {
            Set<CivetRosterItem> entries = rosterBelieve.getEntries();
            if (entries == null || entries.isEmpty()) {
                return Collections.emptyList();
            }
            Map<Character, List<ContactItem>> grouped = new TreeMap<>();
            for (CivetRosterItem item : entries) {
                try {
                    ContactItem contact = buildBaseContactItem(item, userNO);
                    if (contact == null) continue;
                    char first = getFirstPinyinChar(contact.getName());
                    grouped.computeIfAbsent(first, k -> new ArrayList<>()).add(contact);
                } catch (Exception ex) {
                    // Per-entry failures are logged with the jid and skipped, so one bad entry
                    // does not drop the whole list.
                    logger.warn("rosterBelieveToContactBase failed jid={}", item == null ? null : item.getJid(), ex);
                }
            }
            List<ContactItem> result = new ArrayList<>();
            contactItemOrderByPinYing(grouped, result);
            return result;
        } catch (Exception ex) {
            logger.error("rosterBelieveToContactBase failed", ex);
            return Collections.emptyList();
        }
    }

    /**
     * 将 RosterBelieve 的全部条目转换为 ContactItem 列表，按拼音首字母分组排序。
     * Session 中已有联系人列表时直接返回；否则重新加载 roster 构建并写回 Session。
     *
     * @param rosterBelieve 联系人名册
     * @param userNO        当前登录用户 NO
     * @return 按拼音首字母排序并分组的联系人列表
     */
    public static List<ContactItem> rosterBelieveToContact(RosterBelieve rosterBelieve, String userNO) {
        try {
            // A non-empty session list is returned at once, so the roster is reloaded and rebuilt
            // only when the session list is null or empty.
            if (BelieveManager.getSessionManager().getContactList() != null && !BelieveManager.getSessionManager().getContactList().isEmpty()) {
                return BelieveManager.getSessionManager().getContactList();
            }

            Map<Character, List<ContactItem>> groupedContacts = new TreeMap<>();
            List<ContactItem> contactList = new ArrayList<>();

            // The roster is reloaded before its entries are read, so the rebuilt list follows the
            // latest roster. rosterBelieveToContactNoCache skips this step.
            rosterBelieve.reload();
            // The entry set is not null-checked. A null set throws inside the loop, and the catch
            // below turns that into a null return.
            Set<CivetRosterItem> civetRosterItems = rosterBelieve.getEntries();

            for (CivetRosterItem item : civetRosterItems) {
                ContactItem contact = buildContactItemFromRoster(item, userNO);
                if (contact == null) continue;
                char firstChar = getFirstPinyinChar(contact.getName());
                groupedContacts.computeIfAbsent(firstChar, k -> new ArrayList<>()).add(contact);
            }

            contactItemOrderByPinYing(groupedContacts, contactList);
            // The result is written back so that the next call takes the early return above.
            BelieveManager.getSessionManager().setContactList(contactList);

            return contactList;
        } catch (Exception ex) {
            LogSanitizer.logException(ex);

        }
        return null;
    }

    /**
     * This variant ignores any session list and does not reload the roster, yet it still
     * overwrites the session contact list with its result.
     */
    public static List<ContactItem> rosterBelieveToContactNoCache(RosterBelieve rosterBelieve, String userNO) {
        try {
            Map<Character, List<ContactItem>> groupedContacts = new TreeMap<>();
            List<ContactItem> contactList = new ArrayList<>();
            Set<CivetRosterItem> civetRosterItems = rosterBelieve.getEntries();

            for (CivetRosterItem item : civetRosterItems) {
                ContactItem contact = buildContactItemFromRoster(item, userNO);
                if (contact == null) continue;
                char firstChar = getFirstPinyinChar(contact.getName());
                groupedContacts.computeIfAbsent(firstChar, k -> new ArrayList<>()).add(contact);
            }

            contactItemOrderByPinYing(groupedContacts, contactList);
            BelieveManager.getSessionManager().setContactList(contactList);
            return contactList;
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
        return null;
    }

    /** 从 DB 缓存 + roster 快照合并构建 ContactItem（不调 API） */
    private static ContactItem buildContactItemFromRoster(CivetRosterItem rosterItem, String userNO) {
        // Takes DB vCard data when a row exists and otherwise uses only the roster snapshot,
        // making no remote call. The result is null when jid parsing or building fails.
        try {
            String jid = rosterItem.getJid();
            VCardInfo vcard = VCardInfoDAO.findByJid(jid);
            // On a DB hit the result of buildContactItem is returned even if it is null; there is
            // no fallback to the roster-only path.
            if (vcard != null) {
                ContactItem contact = buildContactItem(jid, userNO, VCardInfoDAO.toJsonObject(vcard));
                if (contact != null) {
                    mergeRosterFields(contact, rosterItem, userNO);
                }
                return contact;
            }
            // DB 未命中 → 仅用 roster 快照构建
            ContactItem contact = new ContactItem();
            contact.setStrJid(jid);
            contact.setJid(JidCreate.bareFrom(jid));
            // Name fallback order is fn, then rosternick, then vcardnick, then the raw jid. An
            // entry with blank fn and a rosternick set shows that rosternick.
            String name = rosterItem.getFn();
            if (StringUtils.isBlank(name)) name = rosterItem.getRosternick();
            if (StringUtils.isBlank(name)) name = rosterItem.getVcardnick();
            if (StringUtils.isBlank(name)) name = jid;
            contact.setName(name);
            // Remark is set to the same value as name, so isCustomRemark does not count it as a
            // user-chosen remark.
            contact.setRemark(name);
            contact.setUserNO(rosterItem.getCivetno());
            contact.setJob_status(rosterItem.getJobStatus());
            contact.setSip_num(rosterItem.getSip_num());
            contact.setSip_ip(rosterItem.getSip_ip());
            contact.setSip_port(rosterItem.getSip_port());
            contact.setGender(rosterItem.getSex());
            contact.setAvatarPath(getComAvatarPath(rosterItem.getHead()));
            contact.setInGroup(false);
            // The owner check compares the roster's user number with the logged-in userNO without
            // regard to case. A match also sets inGroup.
            if (StringUtils.isNotBlank(contact.getUserNO()) && contact.getUserNO().equalsIgnoreCase(userNO)) {
                contact.setOwner(true);
                contact.setInGroup(true);
            }
            contact.setGroupTitle(false);
            // Only this roster-only path calls applyToContactItem. The DB path sets the
            // super-interest flag and rank inside mergeRosterFields.
            SuperInterestSupport.applyToContactItem(contact);
            return contact;
        } catch (Exception ex) {
            // A JidCreate parse failure also lands here, so an unparseable jid yields null and
            // callers skip that entry.
            LogSanitizer.logException(ex);
            return null;
        }
    }

    /**
     * 根据 jid 和 userNO 补全 ContactItem：优先读 DB 中的 vCard，再合并 Session 中的 roster 快照。
     *
     * @param jid    联系人 bare JID
     * @param userNO 联系人用户编号
     * @return 构建完成的 ContactItem；失败时返回 null
     */
    public static ContactItem completionContactItem(String jid, String userNO) {
        // Same as the three-argument form with no refresh callback.
        return completionContactItem(jid, userNO, null);
    }

    /**
     * Builds the contact from vCard JSON fetched through BelieveAPI with the session SSO token,
     * then lays over it the session's roster item for the same bare jid. It returns null on a
     * blank jid or any failure.
     */
    public static ContactItem completionContactItem(String jid, String userNO, Consumer<ContactItem> onRefreshed) {
        try {
            if (StringUtils.isBlank(jid)) {
                logger.info("completionContactItem skipped because jid is blank userNO={}", userNO);
                return null;
            }
            JsonObject cached = BelieveAPI.getBelieveVCardDbFirst(jid, BelieveManager.getSessionManager().getSsoAccessToken());
            ContactItem snapshot = buildContactItem(jid, userNO, cached);
            // The roster lookup uses the jid with its resource part removed, so a jid with "/pc"
            // at the end finds the same roster item as its bare form.
            CivetRosterItem rosterItem = BelieveManager.getSessionManager().getCivetRosterItem(normalizeBareJid(jid));
            // When no roster item exists in the session, the vCard-only snapshot is returned
            // unchanged.
            mergeCompletionRosterSnapshot(snapshot, rosterItem, userNO);
            return snapshot;
        } catch (Exception ex) {
            logger.error("completionContactItem failed for jid={}", jid, ex);
            LogSanitizer.logException(ex);
            return null;
        }
    }

    /**
     * A blank job status counts as activated. Any status containing one of the listed markers
     * counts as not activated, and a null item is not activated.
     */
    public static boolean isContactActivated(ContactItem item) {
        if (item == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT lets "Not Activated" match the lowercase English markers.
        // The Chinese markers are not affected by case.
        String jobStatus = StringUtils.defaultString(item.getJob_status()).toLowerCase(Locale.ROOT);
        if (StringUtils.isBlank(jobStatus)) {
            return true;
        }
        return !jobStatus.contains("未激活")
                && !jobStatus.contains("没有激活")
                && !jobStatus.contains("沒有激活")
                && !jobStatus.contains("尚未激活")
                && !jobStatus.contains("not activated")
                && !jobStatus.contains("not activate");
    }

    /**
     * Only a status of exactly 0 means not activated. Every other value, negative ones included,
     * counts as activated.
     */
    public static boolean isSearchUserActivated(UserInfo item) {
        if (item == null) {
            return false;
        }
        return item.getStatus() != 0;
    }

    /**
     * Looks up the localized text under contact.user.notActivated.toast. handleAdd posts this
     * through Platform.runLater so that it runs on the FX thread.
     */
    public static void showUnactivatedUserToast() {
        UIManager.toast(BelieveManager.getI18nUtil().get("contact.user.notActivated.toast"));
    }

    /**
     * Caches the image after the first successful load. When the resource is missing, the session
     * default avatar is returned without being cached, so each later call looks up the resource
     * again.
     */
    public static Image getUnactivatedAvatarImage() {
        Image cached = unactivatedAvatarImage;
        if (cached != null) {
            return cached;
        }
        URL imageUrl = ContactsUtils.class.getResource(UNACTIVATED_AVATAR_RESOURCE);
        if (imageUrl == null) {
            logger.warn("unactivated avatar resource missing: {}", UNACTIVATED_AVATAR_RESOURCE);
            return BelieveManager.getSessionManager().getDefaultAvatarImage();
        }
        // Passing false for background loading makes the Image load synchronously while it is
        // being constructed.
        Image image = new Image(imageUrl.toExternalForm(), false);
        unactivatedAvatarImage = image;
        return image;
    }

    /**
     * 根据 JSON（vCard）数据构建 ContactItem 对象。
     *
     * @param jid         联系人 bare JID，不能为空
     * @param userNO      当前登录用户 NO
     * @param believeInfo vCard JSON 数据
     * @return 构建完成的 ContactItem；jid 无效或构建异常时返回 null
     */
    public static ContactItem buildContactItem(String jid, String userNO, JsonObject believeInfo) {
        // A blank jid returns null before any item is created. Every other field is read from the
        // JSON with JsonUtils.getString, and a missing key is handled by those calls.
        try {
            if (StringUtils.isBlank(jid)) {
                logger.info("buildContactItem skipped because jid is blank userNO={}", userNO);
                return null;
            }

            ContactItem contact = new ContactItem();

            contact.setStrJid(jid);
            // A jid that fails to parse is logged, and the item is still returned with strJid set
            // and jid left null.
            try {
                contact.setJid(JidCreate.bareFrom(jid));
            } catch (Exception jidEx) {

                logger.warn("buildContactItem failed to parse jid={} userNO={}", jid, userNO, jidEx);
                contact.setJid(null);
            }
            contact.setName(JsonUtils.getString(believeInfo, "FN"));
            contact.setUserNO(JsonUtils.getString(believeInfo, "userno"));
            contact.setNickname(JsonUtils.getString(believeInfo, "NICKNAME"));
            contact.setCompany(JsonUtils.getString(believeInfo, "ORGNAME"));
            contact.setGender(JsonUtils.getString(believeInfo, "SEX"));
            // Each mail field checks the uppercase key before its lowercase variant, and
            // StringUtils.firstNonBlank gives null when all are blank.
            String internalMail = StringUtils.firstNonBlank(
                    JsonUtils.getString(believeInfo, "INTERNETMAIL"),
                    JsonUtils.getString(believeInfo, "internal_mail")
            );
            String businessEmail = StringUtils.firstNonBlank(
                    JsonUtils.getString(believeInfo, "BUSINESS_EMAIL"),
                    JsonUtils.getString(believeInfo, "business_email")
            );
            String legacyEmail = StringUtils.firstNonBlank(
                    JsonUtils.getString(believeInfo, "EMAIL"),
                    JsonUtils.getString(believeInfo, "email")
            );
            String useridMail = StringUtils.firstNonBlank(
                    JsonUtils.getString(believeInfo, "USERID"),
                    JsonUtils.getString(believeInfo, "userid_mail"),
                    JsonUtils.getString(believeInfo, "supernotesemail"),
                    JsonUtils.getString(believeInfo, "SUPERNOTESEMAIL")
            );
            // The main email takes the user-id mail first. When that and all its variants are
            // blank it takes BUSINESS_EMAIL, and it falls back to EMAIL only when both are blank.
            contact.setEmail(StringUtils.firstNonBlank(useridMail, businessEmail, legacyEmail));
            contact.setBusinessEmail(businessEmail);
            contact.setPosition(JsonUtils.getString(believeInfo, "TITLE"));
            contact.setLocation(JsonUtils.getString(believeInfo, "AREA"));
            // Remark starts as FN, which isCustomRemark treats as not custom as long as name still
            // equals FN.
            contact.setRemark(JsonUtils.getString(believeInfo, "FN"));
            contact.setSip_ip(JsonUtils.getString(believeInfo, "SIP_IP"));
            contact.setSip_num(JsonUtils.getString(believeInfo, "SIP_NUM"));
            contact.setSip_port(JsonUtils.getString(believeInfo, "SIP_PORT"));
            contact.setSip_pwd(JsonUtils.getString(believeInfo, "SIP_PWD"));
            contact.setCLASS(JsonUtils.getString(believeInfo, "CLASS"));
            contact.setHireDate(JsonUtils.getString(believeInfo, "HIREDATE"));
            contact.setCostcode(JsonUtils.getString(believeInfo, "COST_CODE"));
            contact.setSubOrg(JsonUtils.getString(believeInfo, "SUBORG"));
            contact.setMobile(JsonUtils.getString(believeInfo, "MOBILE"));
            contact.setInternetmail(internalMail);
            contact.setSupernotesemail(useridMail);
            contact.setJob_status(JsonUtils.getString(believeInfo, "JOB_STATUS"));
            contact.setVipUser(StringUtils.firstNonBlank(
                    JsonUtils.getString(believeInfo, "VIP_USER"),
                    JsonUtils.getString(believeInfo, "vip_user"),
                    JsonUtils.getString(believeInfo, "vipUser")
            ));
            // 带 VIP 标记的联系人不允许加好友
            contact.setCanAddFriend(!VipStatus.isVipFlag(contact.getVipUser()));
            contact.setCounty(JsonUtils.getString(believeInfo, "COUNTRY"));
            contact.setInGroup(false);
            // ORGUNIT is split at the first hyphen: "A-B-C" gives bg "A" and bu "B-C". Without a
            // hyphen, bg and bu both take the whole value, and both stay null when the key is
            // missing.
            String org1 = JsonUtils.getString(believeInfo, "ORGUNIT");
            if (org1 != null && org1.contains("-")) {
                contact.setBg(org1.substring(0, org1.indexOf("-")));
                contact.setBu(org1.substring(org1.indexOf("-") + 1));
            } else {
                contact.setBg(org1);
                contact.setBu(org1);
            }


            // Name falls back to the user number when FN is blank. This runs after remark was set,
            // so remark keeps the FN value even when it is blank.
            if (StringUtils.isBlank(contact.getName())) {
                contact.setName(contact.getUserNO());
            }
            // A blank HEAD value gives the fixed placeholder URL from getComAvatarPath, never
            // null.
            contact.setAvatarPath(getComAvatarPath(JsonUtils.getString(believeInfo, "HEAD")));
            // Marks the item as the logged-in user's own entry when its user number matches
            // userNO, ignoring case.
            if (StringUtils.isNotBlank(contact.getUserNO()) && contact.getUserNO().equalsIgnoreCase(userNO)) {
                contact.setOwner(true);
                contact.setInGroup(true);
            }
            contact.setGroupTitle(false);
            return contact;
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
        return null;
    }

    /**
     * 联系人资料中展示的电邮：优先 BUSINESS_EMAIL，为空时回退到 supernotesemail。
     */
    public static String resolveProfileEmail(ContactItem contact) {
        // The null-literal cleanup in cleanNullLiteral lets a business email stored as the text
        // "null" fall through to supernotesemail.
        if (contact == null) {
            return null;
        }
        // 空白与字面量 "null" 都当成空值
        return StringUtils.firstNonBlank(cleanNullLiteral(contact.getBusinessEmail()), cleanNullLiteral(contact.getSupernotesemail()));
    }

    /**
     * 将空白、"null"、"(null)" 规范化为 null，其余返回去除首尾空白后的值。
     */
    private static String cleanNullLiteral(String value) {
        // Examples: "  null " trims to "null", which matches ignoring case, so the result is null.
        // "(null)" must match exactly. " x " is returned as "x".
        String trimmed = StringUtils.trimToNull(value);
        return trimmed == null || "null".equalsIgnoreCase(trimmed) || "(null)".equals(trimmed) ? null : trimmed;
    }

    /**
     * 优先使用用户显式维护的 remark；否则回退到 nickname，再回退到其他身份字段。
     *
     * @param contact 联系人数据
     * @return 首选展示名称
     */
    public static String resolvePreferredDisplayName(ContactItem contact) {
        // Gives "" for a null contact. Every field is trimmed first, so comparisons and returned
        // values carry no outer whitespace.
        if (contact == null) {
            return "";
        }
        String remark = StringUtils.trimToEmpty(contact.getRemark());
        String nickname = StringUtils.trimToEmpty(contact.getNickname());
        String name = StringUtils.trimToEmpty(contact.getName());
        String userNo = StringUtils.trimToEmpty(contact.getUserNO());
        String jid = StringUtils.trimToEmpty(contact.getStrJid());

        // Remark wins only when it differs from nickname, name, user number and bare jid, ignoring
        // case. For example, remark "Boss" with nickname "Lee" gives "Boss", but remark "Lee" with
        // nickname "Lee" falls through.
        if (isCustomRemark(remark, nickname, name, userNo, jid)) {
            return remark;
        }
        // Gives "" when nickname, name, user number and jid are all blank.
        return firstNonBlank(nickname, name, userNo, jid);
    }

    /**
     * Resolve the private-chat display name from the local contact list first, then the session cache,
     * the vCard DB and the roster.
     *
     * @param jid userId/bareJid input from message/chat payload
     * @return preferred display name for UI label
     */
    public static String resolvePreferredDisplayName(String jid) {
        // The fallback comes from MessageSenderResolver and is used only when no local or cached
        // source gives a name.
        return resolvePreferredDisplayName(jid, MessageSenderResolver.extractDisplayFallback(jid));
    }

    /**
     * Only the session contact list is searched, after the resource part is stripped from the jid.
     */
    public static boolean isPreferredDisplayNameFromRemark(String jid, String displayName) {
        return isPreferredDisplayNameFromRemark(findLocalContactByJid(normalizeBareJid(jid)), displayName);
    }

    /**
     * True when the trimmed remark equals the trimmed displayName, comparing case, and the remark
     * is either custom or a roster skeleton remark.
     */
    static boolean isPreferredDisplayNameFromRemark(ContactItem contact, String displayName) {
        if (contact == null || StringUtils.isBlank(contact.getRemark())) {
            return false;
        }
        String remark = StringUtils.trimToEmpty(contact.getRemark());
        if (!StringUtils.equals(remark, StringUtils.trim(displayName))) {
            return false;
        }
        // A skeleton remark equals the nickname, ignoring case, but differs from name, user number
        // and jid. This covers roster-built items whose remark and nickname came from the same
        // roster nickname.
        boolean rosterSkeletonRemark = StringUtils.equalsIgnoreCase(remark, StringUtils.trimToEmpty(contact.getNickname()))
                && !StringUtils.equalsIgnoreCase(remark, StringUtils.trimToEmpty(contact.getName()))
                && !StringUtils.equalsIgnoreCase(remark, StringUtils.trimToEmpty(contact.getUserNO()))
                && !matchesIdentityJid(remark, contact.getStrJid());
        return hasCustomRemark(contact)
                || rosterSkeletonRemark;
    }

    /**
     * Sources are tried in order: the local contact via the ContactItem overload, then session
     * vCard JSON, the DB vCard row and the session roster item. Each later source only fills
     * fields still blank.
     */
    public static String resolvePreferredDisplayName(String jid, String fallback) {
        String normalizedJid = normalizeBareJid(jid);
        // A blank or slash-only jid skips every lookup and gives the fallback, or "" when the
        // fallback is null.
        if (StringUtils.isBlank(normalizedJid)) {
            return StringUtils.defaultString(fallback);
        }

        ContactItem localContact = findLocalContactByJid(normalizedJid);
        String localDisplayName = resolvePreferredDisplayName(localContact);
        // A local contact with any non-blank identity field ends the search here, so later sources
        // are used only when the contact is absent or every field is blank.
        if (StringUtils.isNotBlank(localDisplayName)) {
            return localDisplayName;
        }

        String nickname = "";
        String name = "";
        String userNo = "";

        JsonObject cached = BelieveManager.getSessionManager().getBelieveInfo(normalizedJid);
        if (cached != null) {
            nickname = StringUtils.trimToEmpty(JsonUtils.getString(cached, "NICKNAME"));
            name = StringUtils.trimToEmpty(JsonUtils.getString(cached, "FN"));
            userNo = StringUtils.trimToEmpty(JsonUtils.getString(cached, "userno"));
        }

        // The DB row fills only the fields that the session JSON left blank, using firstname for
        // name and civetId for the user number.
        try {
            VCardInfo vCardInfo = VCardInfoDAO.findByJid(normalizedJid);
            if (vCardInfo != null) {
                if (StringUtils.isBlank(nickname)) {
                    nickname = StringUtils.trimToEmpty(vCardInfo.getNickname());
                }
                if (StringUtils.isBlank(name)) {
                    name = StringUtils.trimToEmpty(vCardInfo.getFirstname());
                }
                if (StringUtils.isBlank(userNo)) {
                    userNo = StringUtils.trimToEmpty(vCardInfo.getCivetId());
                }
            }
        } catch (Exception ex) {
            // Lookup failures are logged at debug level and the chain goes on with whatever was
            // found so far.
            logger.debug("resolvePreferredDisplayName vcard lookup failed jid={}", normalizedJid, ex);
        }

        try {
            CivetRosterItem rosterItem = BelieveManager.getSessionManager().getCivetRosterItem(normalizedJid);
            if (rosterItem != null) {
                if (StringUtils.isBlank(nickname)) {
                    // For the roster nickname, vcardnick is preferred over rosternick.
                    nickname = firstNonBlank(
                            StringUtils.trimToEmpty(rosterItem.getVcardnick()),
                            StringUtils.trimToEmpty(rosterItem.getRosternick()));
                }
                if (StringUtils.isBlank(name)) {
                    name = StringUtils.trimToEmpty(rosterItem.getFn());
                }
                if (StringUtils.isBlank(userNo)) {
                    userNo = StringUtils.trimToEmpty(rosterItem.getCivetno());
                }
            }
        } catch (Exception ex) {
            logger.debug("resolvePreferredDisplayName roster lookup failed jid={}", normalizedJid, ex);
        }

        // Remark is not considered for these sources; the order is nickname, name, user number,
        // then fallback.
        return firstNonBlank(nickname, name, userNo, StringUtils.defaultString(fallback));
    }

    /**
     * 从单个 CivetRosterItem 快照构建联系人基础信息，DB 缓存命中时合并 vCard 数据。
     */
    private static ContactItem buildBaseContactItem(CivetRosterItem rosterItem, String userNO) {
        // A null roster item or a blank jid gives null, and rosterBelieveToContactBase skips
        // those.
        if (rosterItem == null || StringUtils.isBlank(rosterItem.getJid())) {
            return null;
        }

        // DB 缓存命中 → 复用完整构建
        try {
            // On a DB hit, the full vCard build is used with roster fields laid over it, the same
            // as in buildContactItemFromRoster.
            VCardInfo v = VCardInfoDAO.findByJid(rosterItem.getJid());
            if (v != null) {
                ContactItem cached = buildContactItem(rosterItem.getJid(), userNO, VCardInfoDAO.toJsonObject(v));
                if (cached != null) {
                    mergeRosterFields(cached, rosterItem, userNO);
                    return cached;
                }
            }
        } catch (Exception ex) {
            logger.warn("buildBaseContactItem DB cache read failed jid={}", rosterItem.getJid(), ex);
        }

        // DB 未命中 → 仅 roster 快照
        ContactItem contact = new ContactItem();
        try {
            contact.setStrJid(rosterItem.getJid());
            contact.setJid(JidCreate.bareFrom(rosterItem.getJid()));
        } catch (Exception ex) {
            logger.warn("buildBaseContactItem jid parse failed jid={}", rosterItem.getJid(), ex);
            // Here a jid parse failure drops the entry, whereas the DB path keeps the item with a
            // null jid.
            return null;
        }
        mergeRosterFields(contact, rosterItem, userNO);
        return contact;
    }

    /**
     * Values already on the contact win over roster values, except for remark and avatar, where
     * the roster value is preferred.
     */
    private static void mergeRosterFields(ContactItem contact, CivetRosterItem rosterItem, String userNO) {
        // The display name falls back to the raw jid at the end, so it is blank only when the jid
        // is blank too; firstNonBlank then gives "".
        String displayName = firstNonBlank(
                contact.getName(),
                rosterItem.getFn(),
                rosterItem.getRosternick(),
                rosterItem.getVcardnick(),
                rosterItem.getCivetno(),
                rosterItem.getJid());
        contact.setName(displayName);
        contact.setNickname(firstNonBlank(contact.getNickname(), rosterItem.getVcardnick(), rosterItem.getRosternick(), displayName));
        contact.setUserNO(firstNonBlank(contact.getUserNO(), rosterItem.getCivetno(), rosterItem.getJid()));
        // The roster nickname comes first, so a roster alias replaces the FN-based remark set by
        // buildContactItem.
        contact.setRemark(firstNonBlank(rosterItem.getRosternick(), contact.getRemark(), rosterItem.getFn(), displayName));
        contact.setGender(firstNonBlank(contact.getGender(), rosterItem.getSex()));
        contact.setJob_status(firstNonBlank(contact.getJob_status(), rosterItem.getJobStatus()));
        contact.setSip_ip(firstNonBlank(contact.getSip_ip(), rosterItem.getSip_ip()));
        contact.setSip_num(firstNonBlank(contact.getSip_num(), rosterItem.getSip_num()));
        contact.setSip_port(firstNonBlank(contact.getSip_port(), rosterItem.getSip_port()));
        // The roster head is preferred. An existing absolute avatar path passes through
        // getComAvatarPath unchanged, and when both are blank the placeholder URL is used.
        contact.setAvatarPath(getComAvatarPath(firstNonBlank(null, rosterItem.getHead(), contact.getAvatarPath())));
        contact.setSuperInterest(SuperInterestSupport.isSuperInterest(rosterItem));
        // Rank is 0 whenever the contact is not marked super-interest, whatever stickie value the
        // roster item carries.
        contact.setSuperInterestRankId(contact.isSuperInterest() ? rosterItem.getStickie() : 0);
        // inGroup is reset before the owner check below, which sets it back to true only for the
        // logged-in user's own entry.
        contact.setInGroup(false);
        contact.setGroupTitle(false);
        // Blank bg and bu are set to "", so roster-built items never keep a null org value.
        if (StringUtils.isBlank(contact.getBg())) {
            contact.setBg("");
        }
        if (StringUtils.isBlank(contact.getBu())) {
            contact.setBu("");
        }
        if (StringUtils.isNotBlank(contact.getUserNO()) && contact.getUserNO().equalsIgnoreCase(userNO)) {
            contact.setOwner(true);
            contact.setInGroup(true);
        }
    }

    /**
     * Does nothing when either argument is null, so completionContactItem can pass a missing
     * roster item safely.
     */
    private static void mergeCompletionRosterSnapshot(ContactItem snapshot,
                                                      CivetRosterItem rosterItem,
                                                      String userNO) {
        if (snapshot == null || rosterItem == null) {
            return;
        }
        mergeRosterFields(snapshot, rosterItem, userNO);
    }

    /**
     * Scans the session contact list in order and returns the first match. The caller must pass a
     * jid already stripped of its resource, because only the list entries are normalized here.
     */
    private static ContactItem findLocalContactByJid(String jid) {
        if (StringUtils.isBlank(jid)) {
            return null;
        }
        List<ContactItem> contactList = BelieveManager.getSessionManager().getContactList();
        if (contactList == null || contactList.isEmpty()) {
            return null;
        }
        for (ContactItem contact : contactList) {
            if (contact == null) {
                continue;
            }
            // Header items carry no jid, so they normalize to "" and never match a non-blank jid.
            String contactJid = normalizeBareJid(contact.getStrJid());
            if (StringUtils.equalsIgnoreCase(contactJid, jid)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Comparisons ignore case and outer whitespace. A blank remark is never custom.
     */
    private static boolean isCustomRemark(String remark, String nickname, String name, String userNo, String jid) {
        if (StringUtils.isBlank(remark)) {
            return false;
        }
        String normalizedRemark = remark.trim();
        return !StringUtils.equalsIgnoreCase(normalizedRemark, StringUtils.trimToEmpty(nickname))
                && !StringUtils.equalsIgnoreCase(normalizedRemark, StringUtils.trimToEmpty(name))
                && !StringUtils.equalsIgnoreCase(normalizedRemark, StringUtils.trimToEmpty(userNo))
                && !matchesIdentityJid(normalizedRemark, jid);
    }

    /**
     * Both sides lose their resource part, so a remark equal to the contact's jid with a resource
     * still counts as matching the jid.
     */
    private static boolean matchesIdentityJid(String value, String jid) {
        return StringUtils.equalsIgnoreCase(normalizeBareJid(value), normalizeBareJid(jid));
    }

    /**
     * A null contact has no custom remark.
     */
    public static boolean hasCustomRemark(ContactItem contact) {
        return contact != null && isCustomRemark(
                contact.getRemark(),
                contact.getNickname(),
                contact.getName(),
                contact.getUserNO(),
                contact.getStrJid());
    }

    /**
     * Checks a candidate remark against another contact's identity fields, for example before it
     * is stored.
     */
    public static boolean isCustomRemark(String remark, ContactItem identity) {
        return identity != null && isCustomRemark(
                remark,
                identity.getNickname(),
                identity.getName(),
                identity.getUserNO(),
                identity.getStrJid());
    }

    /**
     * Null becomes "". Everything from the first '/' onward is dropped, so "u@h/pc/1" gives "u@h".
     * No other validation is done.
     */
    private static String normalizeBareJid(String jid) {
        String trimmed = StringUtils.trimToEmpty(jid);
        int slashIndex = trimmed.indexOf('/');
        return slashIndex >= 0 ? trimmed.substring(0, slashIndex) : trimmed;
    }

    /**
     * Returns the first non-blank value as it is, untrimmed. It gives "" rather than null when
     * nothing qualifies, unlike StringUtils.firstNonBlank.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * 将头像路径拼接为可访问的 URL。已是绝对 URL 时直接返回，否则拼接头像服务器地址。
     *
     * @param headUrl 用户 HEAD 字段（相对或绝对路径）
     * @return 可用于图片加载的绝对 URL；为空时返回默认占位图地址
     */
    public static String getComAvatarPath(String headUrl) {
        // Blank input gives a fixed placeholder image URL, so callers always get a non-null path.
        if (StringUtils.isBlank(headUrl)) {
            return "https://media-host.example/group1/M00/01/59/oYYBAGgBvBeEWLqgAAAAANq9kD0693.png";
        }
        // Any value not starting with an http or https scheme is treated as a path on the avatar
        // host and appended to its base URL.
        if (!headUrl.startsWith("https://") && !headUrl.startsWith("http://")) {
            return "https://media-host.example/" + headUrl;
        }
        return headUrl;
    }

    /**
     * 按拼音首字母将分组后的联系人展平为有序列表，每组前插入字母标题行。
     * 组内按拼音字母序排列。
     *
     * @param groupedContacts 拼音首字母 → 联系人列表（TreeMap 保证字母升序）
     * @param contactList     输出参数，展平后的有序联系人列表（含字母标题行）
     */
    public static void contactItemOrderByPinYing(Map<Character, List<ContactItem>> groupedContacts, List<ContactItem> contactList) {
        // Buckets are visited in TreeMap key order. For example, keys '#', 'A' and 'Z' give a "★
        // #" header item, then that bucket's contacts, then the header and contacts for 'A' and
        // 'Z'.
        for (Map.Entry<Character, List<ContactItem>> entry : groupedContacts.entrySet()) {
            contactList.add(new ContactItem("★ " + entry.getKey(),
                    "★ " + entry.getKey(),
                    "★ " + entry.getKey(), true));

            List<ContactItem> groupList = entry.getValue();

            // Sorts each bucket list in place, so the caller's map values are reordered. The
            // comparison uses full pinyin strings and is case-sensitive.
            groupList.sort(Comparator.comparing(cc -> getPinyin(cc.getName())));
            for (ContactItem c : groupList) {
                contactList.add(c);
            }
        }
    }

    /**
     * 从服务端拉取组织架构联系人（上级/平级/下级），构建三组分组并逐个补全联系人信息。
     *
     * @param userNO             当前登录用户 NO
     * @param teamDataMap        分组联系人数据输出（key=分组名, value=联系人列表）
     * @param teamGroupExpandedState 分组展开状态（默认全部展开）
     * @return 填充完毕的 teamDataMap
     */
    public static Map<String, List<ContactItem>> OrgContact(String userNO, Map<String, List<ContactItem>> teamDataMap, Map<String, Boolean> teamGroupExpandedState) {
        // 一次返回上级/平级/下级三组
        JsonObject jsonObject = BelieveAPI.getAllFrameworkFriend(userNO);
        // A group whose key is missing gives a null array, and that group then gets no entry in
        // either map.
        JsonArray jsonArrayEqu = JsonUtils.getJsonArray(jsonObject, "equalgroup");
        JsonArray jsonArrayMge = JsonUtils.getJsonArray(jsonObject, "managergroup");
        JsonArray jsonArrayUnd = JsonUtils.getJsonArray(jsonObject, "underlinggroup");


        // Groups are handled in the order superior, peer, subordinate. Each one is marked expanded
        // before its members are built.
        if (jsonArrayMge != null) {
            String groupNameMge = BelieveManager.getI18nUtil().get("org.superior");
            teamGroupExpandedState.put(groupNameMge, true);
            getOrgContactItem(groupNameMge, jsonArrayMge, teamDataMap);
        }

        if (jsonArrayEqu != null) {
            String groupNameEqu = BelieveManager.getI18nUtil().get("org.peer");
            teamGroupExpandedState.put(groupNameEqu, true);
            getOrgContactItem(groupNameEqu, jsonArrayEqu, teamDataMap);
        }
        if (jsonArrayUnd != null) {
            String groupNameUnd = BelieveManager.getI18nUtil().get("org.subordinate");
            teamGroupExpandedState.put(groupNameUnd, true);
            getOrgContactItem(groupNameUnd, jsonArrayUnd, teamDataMap);
        }
        return teamDataMap;
    }

    /**
     * 组织架构：构建指定分组的联系人，并记录组织好友的在职状态。
     *
     * @param groupName        分组名（上级/平级/下级）
     * @param jsonArray        原始 JSON 分组成员数组
     * @param teamDataMap      分组联系人数据输出
     */
    public static void getOrgContactItem( String groupName, JsonArray jsonArray, Map<String, List<ContactItem>> teamDataMap) {
        // Each member is completed through completionContactItem, with the session username as
        // userNO so that the owner flag matches the logged-in user.
        try {
            List<ContactItem> contactItemList = new ArrayList<>();
            for (JsonElement jsonElement : jsonArray) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                JsonUtils.getString(jsonObject, "head");
                String userNo = JsonUtils.getString(jsonObject, "userNo");
                String jid = JsonUtils.getString(jsonObject, "jid");
                if (StringUtils.isEmpty(jid)) {break;}
                ContactItem contactItem = completionContactItem(jid, BelieveManager.getSessionManager().getUsername());

                // orgFriends is keyed by the lowercased jid, and the first job status recorded for
                // a jid is kept on later calls.
                if (contactItem != null && !BelieveManager.getSessionManager().getOrgFriends().containsKey(jid.toLowerCase())) {
                    BelieveManager.getSessionManager().getOrgFriends().put(jid.toLowerCase(), contactItem.getJob_status());
                }
                // When completion fails, the null result is still added, so lists in teamDataMap
                // can hold null items.
                contactItemList.add(contactItem);
            }
            // Replaces any earlier list stored under the same group name. If an exception occurs,
            // nothing is stored for this group.
            teamDataMap.put(groupName, contactItemList);
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
    }

    /**
     * 获取姓名的拼音首字母（大写），用于联系人分组排序。
     * 姓名为空或拼音中没有 ASCII 字符时返回 '#'。
     */
    public static char getFirstPinyinChar(String name) {
        // Null or empty names go to the '#' bucket. Names starting with a digit or ASCII
        // punctuation take that character as their key.
        if (name == null || name.isEmpty()) {
            return '#';
        }
        // NFD splits accented letters into a base letter plus a combining mark, and the regex
        // removes every non-ASCII character. So a pinyin "Ā" becomes 'A', and characters with no
        // ASCII remainder are dropped.
        String pinyin = PinyinHelper.toPinyin(name).toUpperCase();
        pinyin = Normalizer.normalize(pinyin, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
        return pinyin.isEmpty() ? '#' : pinyin.charAt(0);
    }

    /**
     * 获取联系人姓名的全拼（用于联系人分组排序）
     * @param name 联系人姓名
     * @return 姓名的全拼
     */
    public static String getPinyin(String name) {
        // This full pinyin is also the in-bucket sort key in contactItemOrderByPinYing.
        return PinyinHelper.toPinyin(name);
    }

    /**
     * 头像视图统一圆角蒙版（43x43, 圆角 14）。
     */
    public static void setImgView(ImageView imageView){
        // The clip uses the same 43x43 size as the fit box, so the rounded corners line up with
        // the image edges.
        imageView.setFitHeight(43);
        imageView.setFitWidth(43);
        Rectangle clip = new Rectangle(43, 43);
        clip.setArcWidth(14);
        clip.setArcHeight(14);
        imageView.setClip(clip);
    }

    /**
     * 获取当前登录用户的头像 ImageView（43x43, 圆角）。
     * 先以默认头像构造 ImageView 返回，随后异步加载真实头像并 setImage。
     */
    public static ImageView getMyIconView() {
        // Returns at once with the session default avatar. The real avatar replaces it later
        // through the setImage callback given to loadChatHeadAsync.
        String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
        ContactItem myContact = getMyContactItem();
        String avatarPath = myContact == null ? null : myContact.getAvatarPath();

        // Each call creates a new ImageView, so the async callback targets only this instance.
        ImageView myIconView = new ImageView(BelieveManager.getSessionManager().getDefaultAvatarImage());
        setImgView(myIconView);
        myIconView.setStyle("-fx-cursor: hand;");

        logger.info("[PROFILE_TRACE][contacts] stage=create_my_icon_view_async selfJid={} avatarPath={}",
                selfJid, avatarPath);

        // 异步加载真实头像并回填到 myIconView
        ChatHeadUtils.loadChatHeadAsync(false, selfJid, avatarPath, myIconView::setImage);

        return myIconView;
    }

    /**
     * 清除头像缓存后重新获取当前用户头像。
     */
    public static Image getMyImageNoCache() {
        // Evicts the cached icon for the current bare jid, then calls the cache getter, which has
        // to fetch the icon again.
        BelieveManager.getSessionManager().removeCacheImgIcon(BelieveManager.getSessionManager().getStrUserBareJid());
        return BelieveManager.getSessionManager().getCacheImageIcon(BelieveManager.getSessionManager().getStrUserBareJid());
    }

    /**
     * 获取当前登录用户的 ContactItem。
     * 优先返回 Session 中的缓存；未命中时从本地（Session vCard / DB）构建并写回 Session。
     */
    public static ContactItem getMyContactItem() {
        // When the bare jid is blank, the cached item is returned if present. Otherwise a
        // temporary item built from the username is returned and is not stored in the session.
        String selfJid = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getStrUserBareJid());
        String username = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getUsername());
        ContactItem cached = BelieveManager.getSessionManager().getMyContactItem();
        if (StringUtils.isBlank(selfJid)) {
            if (cached != null) {
                return cached;
            }
            ContactItem fallback = new ContactItem();
            fallback.setName(username);
            fallback.setUserNO(username);
            fallback.setRemark(username);
            return fallback;
        }

        // Once an item is in the session it is always returned, and it is rebuilt only after
        // refreshMyContactItem replaces it.
        if (cached != null) {
            return cached;
        }
        // Builds only from local data and stamps the update time before storing it in the session.
        ContactItem localOnly = loadMyContactItemFromLocal(selfJid, username);
        if (localOnly != null) {
            localOnly.setLastUpdateTime(System.currentTimeMillis());
            BelieveManager.getSessionManager().setMyContactItem(localOnly);
        }
        return localOnly;
    }

    /**
     * Tries session vCard JSON first, then the DB row, then a minimal item built from the
     * username. No remote call is made.
     */
    private static ContactItem loadMyContactItemFromLocal(String selfJid, String username) {

        JsonObject localInfo = BelieveManager.getSessionManager().getBelieveInfo(selfJid);
        // Empty or JSON-null session data is skipped so that the DB row gets a chance.
        if (localInfo != null && !localInfo.isJsonNull() && localInfo.size() > 0) {
            ContactItem contact = buildContactItem(selfJid, username, localInfo);
            if (contact != null) {
                return contact;
            }
        }
        // Session 缓存未命中 → 读 DB，不调 API
        try {
            VCardInfo dbVcard = VCardInfoDAO.findByJid(selfJid);
            if (dbVcard != null) {
                ContactItem contact = buildContactItem(selfJid, username, VCardInfoDAO.toJsonObject(dbVcard));
                if (contact != null) return contact;
            }
        } catch (Exception ex) {
            logger.warn("loadMyContactItemFromLocal DB read failed jid={}", selfJid, ex);
        }
        if (StringUtils.isBlank(selfJid)) {
            return null;
        }
        // The fallback uses the username for every name field and marks the item as the owner's
        // own entry. A jid parse failure gives null instead.
        ContactItem fallback = new ContactItem();
        try {
            fallback.setStrJid(selfJid);
            fallback.setJid(JidCreate.bareFrom(selfJid));
        } catch (Exception ex) {
            logger.warn("loadMyContactItemFromLocal jid parse failed jid={}", selfJid, ex);
            return null;
        }
        fallback.setUserNO(username);
        fallback.setName(username);
        fallback.setNickname(username);
        fallback.setRemark(username);
        fallback.setOwner(true);
        fallback.setInGroup(true);
        fallback.setGroupTitle(false);
        return fallback;
    }

    /**
     * 异步获取当前用户头像，再在 FX 线程设置到 imageView。
     */
    public static void loadMyIconInto(ImageView imageView) {
        loadMyIconInto(imageView, false);
    }

    public static void reloadMyIconInto(ImageView imageView) {
        loadMyIconInto(imageView, true);
    }

    /**
     * Contact lookup and image fetch run on the common ForkJoin pool, and only the setImage call
     * goes back to the FX thread.
     */
    private static void loadMyIconInto(ImageView imageView, boolean forceRefresh) {
        CompletableFuture.supplyAsync(() -> {
            String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
            ContactItem myContact = getMyContactItem();
            String avatarPath = myContact == null ? null : myContact.getAvatarPath();
            logger.info("[PROFILE_TRACE][contacts] stage=load_my_icon_start selfJid={} avatarPath={} targetView={} forceRefresh={}",
                    selfJid, avatarPath, System.identityHashCode(imageView), forceRefresh);
            if (forceRefresh) {
                // A forced refresh evicts the cached icon first, so getCacheImageIcon has to load
                // it again.
                BelieveManager.getSessionManager().removeCacheImgIcon(selfJid);
            }
            Image image = BelieveManager.getSessionManager().getCacheImageIcon(selfJid, avatarPath);
            logger.info("[PROFILE_TRACE][contacts] stage=load_my_icon_fetched selfJid={} avatarPath={} imageNull={} targetView={} forceRefresh={}",
                    selfJid, avatarPath, image == null, System.identityHashCode(imageView), forceRefresh);
            return image;
        }).thenAccept(image -> Platform.runLater(() -> {
            imageView.setImage(image);
            logger.info("[PROFILE_TRACE][contacts] stage=load_my_icon_applied imageNull={} targetView={} forceRefresh={}",
                    image == null, System.identityHashCode(imageView), forceRefresh);
        }));
    }


    /**
     * 处理"添加好友"点击：发送好友请求并记录到本地好友申请表。
     */
    public static void handleAdd(UserInfo user, String jid) {
        // Inactive users only get a toast and no request is sent. Exceptions are logged and
        // swallowed.
        try {
            if (!isSearchUserActivated(user)) {
                Platform.runLater(ContactsUtils::showUnactivatedUserToast);
                return;
            }
            // A jid containing '@' is used as it is. Otherwise the jid is built from userNo and
            // domain, adding '@' only when the domain lacks one: domain "@d" and domain "d" both
            // give "u@d".
            String targetJid = "";
            if(!StringUtils.isEmpty(jid)&& jid.contains("@")){
                targetJid = jid;
            }else {
                if (user.getDomain() != null && user.getDomain().contains("@")) {
                    targetJid = user.getUserNo() + user.getDomain();
                } else {
                    targetJid = user.getUserNo() + "@" + user.getDomain();
                }
            }
            // Collapses a doubled '@' that joining userNo and domain can produce.
            targetJid = targetJid.replace("@@", "@");

            // ContactInteractionPolicy decides whether the request may be sent, using the user's
            // canAddFriend flag and a tag naming this call site.
            boolean allowed = ContactInteractionPolicy.canInteract(
                    targetJid,
                    user != null && user.isCanAddFriend(),
                    "contacts_utils_add_friend");
            if (allowed) {

                // The server request is sent before the local record is written. If the API call
                // throws, no OpRoster row is written and no notification is shown.
                BelieveAPI.operateAccount("add", targetJid);

                logger.info("handleAdd.targetJid:{}", targetJid);
                    // Puts the current user in the third constructor position and the target in
                    // the fourth. newFriendOffline swaps these and passes "to" where this call
                    // passes "from".
                    OpRoster opRosterUp = new OpRoster(targetJid, user.getUserName(), BelieveManager.getSessionManager().getStrUserBareJid(),
                            targetJid, "subscribe", new Timestamp(System.currentTimeMillis()), "ask","from","NORMAL",1);
                    OpRosterDAO.upsert(opRosterUp);
                Platform.runLater(() -> PromptBox.showNotification(BelieveManager.getSessionManager().getStageGlobal(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("contact.addNewFriendMsg"),
                        true, 260, 100));
            }else {
                // A blocked request shows a notice instead, and nothing is sent or recorded.
                Platform.runLater(() -> PromptBox.showNotification(BelieveManager.getSessionManager().getStageGlobal(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("contact.action.blocked.contactService"),
                        true, 260, 100));
            }

        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
    }

    /**
     * Searches by the user part of the jid and sends a request for the first result whose domain
     * matches. At most one request is sent, and there is none when no domain matches.
     */
    public static void addNewFriend(String jid) {
        String strUser = StringCUtils.jidRemoveSuffix(jid);
        String strDomain = StringCUtils.jidGetDomain(jid, 1);
        List<UserInfo> users = BelieveAPI.getSearchUser(strUser);
        if (users == null || users.isEmpty()) {
            return;
        }
        for (UserInfo user : users) {
            if (user == null) continue;
            // Equality ignores case, but the containment check is case-sensitive.
            if (strDomain.equalsIgnoreCase(user.getDomain()) || (user.getDomain() != null && strDomain.contains(user.getDomain()))) {
                ContactsUtils.handleAdd(user, jid);
                logger.info("已添加：{}", user.getUserName());
                return;
            }
        }

    }

    /**
     * Records an incoming request from targetJid in OpRoster unless an existing row for it has
     * subscription "refuse". Failures are logged and swallowed.
     */
    public static void newFriendOffline(String targetJid) {

        try {

            // An empty userNO means the completed item never gets the owner flag.
            ContactItem contactItem = ContactsUtils.completionContactItem(targetJid, "");
            OpRoster opRoster = OpRosterDAO.findByTargetJid(targetJid);
            // A row already marked "refuse" is left untouched, so a later request from the same
            // jid does not create a new pending row.
            if (opRoster != null && "refuse".equals(opRoster.getSubscription())) {

            } else {
                OpRoster opRosterUp = new OpRoster(targetJid, contactItem.getName(), targetJid,
                        BelieveManager.getSessionManager().getStrUserBareJid(), "subscribe", new Timestamp(System.currentTimeMillis()),"ask","to","NORMAL",0);
                OpRosterDAO.upsert(opRosterUp);
            }

        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }

    }

    /**
     * Takes the rows returned by findUserByAdd and marks, through updateInitRoster, those whose
     * target jid is now an entry in the live roster.
     */
    public static void updateInitRoster() {
        try {
            List<OpRoster> rosterList = OpRosterDAO.findUserByAdd();
            RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
            for (OpRoster opRoster : rosterList) {

                CivetRosterItem civetRosterItem = rosterBelieve.getEntry(JidCreate.bareFrom(opRoster.getTargetJid()));
                if (civetRosterItem != null) {
                    OpRosterDAO.updateInitRoster(opRoster.getTargetJid());
                }
            }

        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
    }

    /**
     * 加载本地已添加或拒绝的花名册人员的数据
     */
    public static List<UserInfo> loadDBRoster() {
        // Turns every OpRoster row, newest first, into a UserInfo for the request list. Any
        // failure gives null for the whole list.
        try {
            List<UserInfo> users = new ArrayList<>();
            List<OpRoster> rosterList = OpRosterDAO.findAllOrderByTimeDesc();
            for (OpRoster opRoster : rosterList) {
                UserInfo userInfo = new UserInfo();
                String userNO = opRoster.getTargetJid();
                // The domain defaults to "@" plus the server domain. It is replaced only when '@'
                // appears after index 0, so "u@d" gives userNo "u" and domain "@d".
                String domain = "@" + ChatBelieve.getOpenFireDomain();
                int index = opRoster.getTargetJid().indexOf('@');
                if (index > 0) {
                    userNO = opRoster.getTargetJid().substring(0, index);
                    domain = opRoster.getTargetJid().substring(index);
                }
                userInfo.setUserNo(userNO);
                userInfo.setUserName(opRoster.getTargetName());
                userInfo.setDomain(domain);
                // Status 1 makes isSearchUserActivated true for every row listed here.
                userInfo.setStatus(1);
                // The branch order matters: subscription "to" is checked first, then "both", then
                // opType targetRefuse, refuse and del, and subscription "from" last. A "from" row
                // with opType "refuse" therefore gets the refuse label. Rows that match no branch
                // keep no label and the default button flag.
                if ("to".equals(opRoster.getSubscription())) {
                    userInfo.setUserOrg(BelieveManager.getI18nUtil().get("contact.roster.subscription.to"));
                    userInfo.setBtnflag(2);
                } else if ("both".equals(opRoster.getSubscription())) {
                    if ("Accepted".equals(opRoster.getOpType())) {
                        userInfo.setUserOrg(BelieveManager.getI18nUtil().get("contact.roster.subscription.youAccepted"));
                    } else {
                        userInfo.setUserOrg(BelieveManager.getI18nUtil().get("contact.roster.subscription.heAccepted"));
                    }
                    userInfo.setBtnflag(3);
                    userInfo.setBtnfDesc(BelieveManager.getI18nUtil().get("contact.roster.subscription.both.BtnfDesc"));
                } else if ("targetRefuse".equals(opRoster.getOpType())) {
                    userInfo.setUserOrg(BelieveManager.getI18nUtil().get("contact.roster.subscription.targetRefuse"));
                    userInfo.setBtnflag(3);
                    userInfo.setBtnfDesc(BelieveManager.getI18nUtil().get("contact.roster.subscription.targetRefuse.BtnfDesc"));
                } else if ("refuse".equals(opRoster.getOpType())) {
                    userInfo.setUserOrg(BelieveManager.getI18nUtil().get("contact.roster.subscription.refuse"));
                    userInfo.setBtnflag(3);
                    userInfo.setBtnfDesc(BelieveManager.getI18nUtil().get("contact.roster.subscription.refuse.BtnfDesc"));
                } else if ("del".equals(opRoster.getOpType())) {
                    userInfo.setUserOrg(BelieveManager.getI18nUtil().get("contact.roster.subscription.del"));
                    userInfo.setBtnflag(3);
                    userInfo.setBtnfDesc(BelieveManager.getI18nUtil().get("contact.roster.subscription.del.BtnfDesc"));
                } else if ("from".equals(opRoster.getSubscription())) {
                    userInfo.setUserOrg(BelieveManager.getI18nUtil().get("contact.roster.subscription.from"));
                    userInfo.setBtnflag(3);
                    userInfo.setBtnfDesc(BelieveManager.getI18nUtil().get("contact.roster.subscription.from.BtnfDesc"));
                }
                // Every row is marked as allowed to add a friend, whatever its subscription state.
                userInfo.setCanAddFriend(true);
                users.add(userInfo);
            }

            return users;
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
        return null;
    }

    /**
     * 重新补全当前用户的 ContactItem 并写回 Session。
     */
    public static void refreshMyContactItem() {
        // The result is stored even when it is null. That clears the session copy, so the next
        // getMyContactItem rebuilds from local data.
        ContactItem contactItem = completionContactItem(BelieveManager.getSessionManager().getStrUserBareJid(),
                BelieveManager.getSessionManager().getUsername());
        BelieveManager.getSessionManager().setMyContactItem(contactItem);
    }

    /**
     * 在花名册中按关键词搜索联系人。
     *
     * @param entries roster 条目映射
     * @param query   搜索关键词
     * @return 按 jid 去重后的 UserInfo 列表
     */
    public static List<UserInfo> searchUsersRoster(Map<BareJid, CivetRosterItem> entries, String query) {
        // Matches go through StringCUtils.searchRosterMatch and are deduplicated by jid, keeping
        // the first match. The map behind toMap is a HashMap, so the result order is not the
        // roster order.
        return entries.values().stream()
                .filter(item -> StringCUtils.searchRosterMatch(item, query))
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(item -> item.getJid(), item -> new UserInfo(item.getJid(), 1), (a, b) -> a),
                        m -> new ArrayList<>(m.values())));
    }

    /**
     * 合并远程搜索结果与本地花名册搜索结果，按 userNo + domain 去重，重复时保留远程结果。
     *
     * @param users      远程搜索返回的用户列表
     * @param usersRoster 本地花名册匹配的用户列表
     * @return 合并去重后的用户列表（保持原有顺序）
     */
    public static List<UserInfo> mergedUserInfo(List<UserInfo> users, List<UserInfo> usersRoster) {
        // Remote results come first, so on a duplicate userNo plus domain the remote entry is
        // kept. Null lists, null users and users without userNo are dropped, and LinkedHashMap
        // keeps the order in which entries were first seen.
        return Stream.of(users, usersRoster)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .filter(u -> u != null && u.getUserNo() != null)
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(
                                u -> u.getUserNo() + u.getDomain(),
                                u->u,
                                (a,b)->a,
                                LinkedHashMap::new
                        ),
                        m-> new ArrayList<>(m.values())
                ));
    }
}
