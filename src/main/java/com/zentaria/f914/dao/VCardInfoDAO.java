/*
 * Caches contact vCard data in the SQLite table VCardInfo and converts between that row shape,
 * roster entries and a JSON object keyed in Spark VCard style. Roster entries become partial
 * records (data version 0) through fromRosterItem and are written in one batch through upsert,
 * while a vCard JSON object becomes a fuller record (version 1) through fromJsonObject. upsert,
 * findByJid and toJsonObject keep the paired mail fields in step by falling back from one to the
 * other. JSON keys are looked up case-insensitively through firstStr, and the database methods go
 * through SQLiteHelper.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.util.SQLiteHelper;
import com.zentaria.f914.util.VipStatus;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VCardInfo 数据访问对象
 *
 * <p>封装 VCardInfo 表的 CRUD，以及与 Spark VCard JSON 格式之间的转换。</p>
 */
public class VCardInfoDAO {

    private static final Logger logger = LoggerFactory.getLogger(VCardInfoDAO.class);

    /**
     * Lists 40 columns with 40 placeholders, and upsert passes its arguments in exactly this
     * order, so a column added or moved here must be matched there. With OR REPLACE, a conflicting
     * row is replaced as a whole, so each call writes every column.
     */
    private static final String UPSERT_SQL = String.join(" ",
            "INSERT OR REPLACE INTO VCardInfo",
            "(JID, organization, organizationunit, introduction, firstname, nickname, sex, area,",
            "contactmobile, contactemail, supernotesemail, internal_mail, userid_mail, business_email,",
            "points, is_vip, vip_user, head_url, civet_id, has_ptt, updateTime, class, title, grade,",
            "suborg, job_status, hiredate, leavedate, cost_code, grade_depart, country, sip_account,",
            "sip_pwd, sip_domain, sip_port, sip_num, phone_pwd, phone_level, phone_area, sip_area_code)",
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    );

    // ====================================================================
    // Batch sync from roster
    // ====================================================================

    /**
     * 从通讯录列表批量构建并 upsert VCard 缓存。
     *
     * <p>所有记录在同一批次中执行；单条失败只记录日志，不影响其余记录。</p>
     *
     * @param rosterItems 通讯录联系人列表
     * @return 实际成功 upsert 的数量
     */
    public static int batchUpsertFromRoster(Collection<CivetRosterItem> rosterItems) {
        // Null or empty input returns 0 and never opens a batch.
        if (rosterItems == null || rosterItems.isEmpty()) {
            return 0;
        }

        // Every element must be non-null, because fromRosterItem dereferences it and this loop
        // runs outside the try block.
        List<VCardInfo> list = new ArrayList<>(rosterItems.size());
        for (CivetRosterItem item : rosterItems) {
            list.add(fromRosterItem(item));
        }

        // Counts the upsert calls that returned normally; for example, 10 items with 2 throwing
        // give 8.
        int count = 0;
        try {
            // Each item's SQLException is caught inside the loop, so only failures from beginBatch
            // or commitBatch reach the outer catch and trigger the rollback.
            SQLiteHelper.beginBatch();  // 开启批次
            for (VCardInfo v : list) {
                try {
                    upsert(v);
                    count++;
                } catch (SQLException e) {
                    // A failed item is logged and skipped without being counted, and the loop goes
                    // on with the next one.
                    logger.warn("[VCardDAO] batch upsert failed for jid={}", v.getJid(), e);
                }
            }
            SQLiteHelper.commitBatch();     // 提交批次
            logger.info("[VCardDAO] batch upsert from roster done, total={}, success={}",
                    rosterItems.size(), count);
        } catch (SQLException e) {
            logger.error("[VCardDAO] batch transaction error", e);
            SQLiteHelper.rollbackBatch();  // 回滚批次
        }
        return count;
    }

    // ====================================================================
    // CivetRosterItem -> VCardInfo 转换
    // ====================================================================

    /**
     * 将 CivetRosterItem 的基础字段映射为 VCardInfo。
     *
     * <p>roster 中没有的字段，由 {@link #fromJsonObject} 从 VCard 补充。</p>
     */
    public static VCardInfo fromRosterItem(CivetRosterItem item) {
        // Only the eleven fields below come from the roster; every other field keeps the default
        // of a new VCardInfo.
        VCardInfo v = new VCardInfo();
        v.setJid(item.getJid());
        v.setCivetId(item.getCivetno());
        v.setFirstname(item.getFn());
        v.setNickname(item.getRosternick());
        v.setSex(item.getSex());
        v.setHeadUrl(item.getHead());
        v.setHasPtt(item.getHasPtt());
        v.setJobStatus(item.getJobStatus());
        v.setSipNum(item.getSip_num());
        // The roster's sip_ip value is stored as the SIP domain; fromJsonObject reads the SIP_IP
        // key into the same field, and toJsonObject writes it back under SIP_IP.
        v.setSipDomain(item.getSip_ip());
        v.setSipPort(item.getSip_port());

        // isCompleteVCard reads this version. dataVersion and updatedAt are not among the
        // UPSERT_SQL columns, so they exist only on the in-memory object.
        v.setDataVersion(0);  // 0 = 仅基础字段
        v.setUpdatedAt(System.currentTimeMillis());
        return v;
    }

    // ====================================================================
    // Basic CRUD
    // ====================================================================

    /** 插入或替换一条 VCard 缓存记录；内部邮箱/账号邮箱为空时分别回退到 contactemail/supernotesemail。 */
    public static void upsert(VCardInfo v) throws SQLException {
        // A blank value falls back to its partner; for example, an empty internal mail with
        // contactemail "a@x" writes "a@x" to both the internal_mail and contactemail columns.
        String internalMail = firstNonBlank(v.getInternalMail(), v.getContactemail());
        String useridMail = firstNonBlank(v.getUseridMail(), v.getSupernotesemail());
        // Called with a single argument, firstNonBlank turns an empty or whitespace-only business
        // email into null.
        String businessEmail = firstNonBlank(v.getBusinessEmail());
        // The contactemail and supernotesemail columns receive the same resolved values as
        // internal_mail and userid_mail.
        SQLiteHelper.executeUpdate(UPSERT_SQL,
                v.getJid(), v.getOrganization(), v.getOrganizationunit(),
                v.getIntroduction(),
                v.getFirstname(), v.getNickname(), v.getSex(), v.getArea(),
                v.getContactmobile(), internalMail,
                useridMail, internalMail, useridMail, businessEmail,
                v.getPoints(), v.getIsVip(), v.getVipUser(),
                v.getHeadUrl(), v.getCivetId(), v.getHasPtt(), v.getUpdateTime(),
                v.getClazz(), v.getTitle(), v.getGrade(), v.getSuborg(),
                v.getJobStatus(), v.getHiredate(), v.getLeavedate(),
                v.getCostCode(), v.getGradeDepart(), v.getCountry(),
                v.getSipAccount(), v.getSipPwd(), v.getSipDomain(), v.getSipPort(), v.getSipNum(),
                v.getPhonePwd(), v.getPhoneLevel(), v.getPhoneArea(), v.getSipAreaCode()
        );
    }

    /** 按 JID 查询 VCard 缓存记录。 */
    public static VCardInfo findByJid(String jid) throws SQLException {
        // Returns the first mapped row, or null when no row matches the JID.
        String sql = "SELECT * FROM VCardInfo WHERE JID = ?";
        List<VCardInfo> result = SQLiteHelper.executeQuery(sql, rs -> {
            VCardInfo v = new VCardInfo();
            v.setJid(rs.getString("JID"));
            v.setOrganization(rs.getString("organization"));
            v.setOrganizationunit(rs.getString("organizationunit"));
            v.setIntroduction(rs.getString("introduction"));
            v.setFirstname(rs.getString("firstname"));
            v.setNickname(rs.getString("nickname"));
            v.setSex(rs.getString("sex"));
            v.setArea(rs.getString("area"));
            v.setContactmobile(rs.getString("contactmobile"));
            v.setContactemail(rs.getString("contactemail"));
            v.setSupernotesemail(rs.getString("supernotesemail"));
            v.setInternalMail(rs.getString("internal_mail"));
            v.setUseridMail(rs.getString("userid_mail"));
            v.setBusinessEmail(rs.getString("business_email"));
            // The fallback runs both ways: internal mail is filled from contactemail first, then
            // contactemail from internal mail, so one non-blank value fills both, and two blanks
            // stay blank.
            if (StringUtils.isBlank(v.getInternalMail())) {
                v.setInternalMail(v.getContactemail());
            }
            if (StringUtils.isBlank(v.getUseridMail())) {
                v.setUseridMail(v.getSupernotesemail());
            }
            if (StringUtils.isBlank(v.getContactemail())) {
                v.setContactemail(v.getInternalMail());
            }
            if (StringUtils.isBlank(v.getSupernotesemail())) {
                v.setSupernotesemail(v.getUseridMail());
            }
            // Under JDBC, getInt returns 0 for SQL NULL, so missing numeric columns read as 0.
            v.setPoints(rs.getInt("points"));
            v.setIsVip(rs.getInt("is_vip"));
            v.setVipUser(rs.getString("vip_user"));
            v.setHeadUrl(rs.getString("head_url"));
            v.setCivetId(rs.getString("civet_id"));
            v.setHasPtt(rs.getInt("has_ptt"));
            v.setUpdateTime(rs.getString("updateTime"));
            v.setClazz(rs.getString("class"));
            v.setTitle(rs.getString("title"));
            v.setGrade(rs.getString("grade"));
            v.setSuborg(rs.getString("suborg"));
            v.setJobStatus(rs.getString("job_status"));
            v.setHiredate(rs.getString("hiredate"));
            v.setLeavedate(rs.getString("leavedate"));
            v.setCostCode(rs.getString("cost_code"));
            v.setGradeDepart(rs.getString("grade_depart"));
            v.setCountry(rs.getString("country"));
            v.setSipAccount(rs.getString("sip_account"));
            v.setSipPwd(rs.getString("sip_pwd"));
            v.setSipDomain(rs.getString("sip_domain"));
            v.setSipPort(rs.getString("sip_port"));
            v.setSipNum(rs.getString("sip_num"));
            v.setPhonePwd(rs.getString("phone_pwd"));
            v.setPhoneLevel(rs.getInt("phone_level"));
            v.setPhoneArea(rs.getString("phone_area"));
            v.setSipAreaCode(rs.getString("sip_area_code"));
            return v;
        }, jid);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * 按 SIP 号码反查 VCardInfo。
     *
     * <p>只读取 JID、姓名、昵称、头像和 SIP 号码字段；查询出错时返回 Optional.empty()。</p>
     *
     * @param sipNum SIP 号码
     * @return 命中的 VCardInfo，未命中返回 Optional.empty()
     */
    public static Optional<VCardInfo> findBySipNum(String sipNum) {
        // A null or blank number returns empty without querying.
        if (sipNum == null || sipNum.isBlank()) {
            return Optional.empty();
        }
        try {
            String sql = "SELECT * FROM VCardInfo WHERE sip_num = ? LIMIT 1";
            // Only these five fields are filled; every other field on the result keeps its
            // default.
            List<VCardInfo> result = SQLiteHelper.executeQuery(sql, rs -> {
                VCardInfo v = new VCardInfo();
                v.setJid(rs.getString("JID"));
                v.setFirstname(rs.getString("firstname"));
                v.setNickname(rs.getString("nickname"));
                v.setHeadUrl(rs.getString("head_url"));
                v.setSipNum(rs.getString("sip_num"));
                return v;
            }, sipNum);
            return result.isEmpty() ? Optional.empty() : Optional.of(result.get(0));
        } catch (Exception e) {
            logger.warn("[VCardDAO] findBySipNum failed sipNum={}", sipNum, e);
            return Optional.empty();
        }
    }

    /** 根据 JID 删除 VCard 缓存记录。 */
    public static int deleteByJid(String jid) throws SQLException {
        return SQLiteHelper.executeUpdate("DELETE FROM VCardInfo WHERE JID = ?", jid);
    }

    // ====================================================================
    // Transformation: JsonObject (Spark VCard format) <-> VCardInfo
    // ====================================================================

    /**
     * 从 Spark VCard JSON 对象构建 VCardInfo。
     */
    public static VCardInfo fromJsonObject(String jid, JsonObject json) {
        VCardInfo v = new VCardInfo();
        v.setJid(jid);

        // "alice@host" gives "alice"; a JID with no '@' is used whole.
        String jidLocalPart = jid == null ? null : jid.split("@")[0];
        // A user number in the JSON wins; otherwise the JID local part is used.
        String resolvedUserNo = firstNonBlank(
                firstStr(json, "userno", "userNo", "USERNO", "civetNo", "civetno"),
                jidLocalPart);
        // Each candidate is tried in turn; for example, JSON holding only nickname "Al" gives
        // firstname "Al", and JSON with no name keys falls back to the user number and then to the
        // JID local part.
        String resolvedName = firstNonBlank(
                firstStr(json, "FN", "fn", "firstName", "firstname", "name"),
                firstStr(json, "NICKNAME", "nickname", "nickName"),
                firstStr(json, "GIVEN", "given"),
                resolvedUserNo,
                jidLocalPart);
        v.setFirstname(resolvedName);
        v.setCivetId(resolvedUserNo);
        // Unlike the first name, the nickname has no fallback and stays null when absent.
        v.setNickname(firstStr(json, "NICKNAME", "nickname", "nickName"));

        v.setOrganization(firstStr(json, "ORGNAME", "orgName", "organization"));
        v.setOrganizationunit(firstStr(json, "ORGUNIT", "orgUnit", "organizationunit"));
        v.setSex(firstStr(json, "SEX", "sex"));

        // Because lookups ignore case, "INTERNETMAIL" and "internetmail" match the same keys; the
        // other spellings catch snake_case and camelCase variants such as those toJsonObject
        // emits.
        String internalMail = firstStr(json, "INTERNETMAIL", "internetmail", "internal_mail", "internalMail");
        String useridMail = firstStr(json, "USERID", "userid", "userId", "userid_mail", "useridMail");
        String businessEmail = firstStr(json, "BUSINESS_EMAIL", "businessEmail", "business_email");
        v.setInternalMail(internalMail);
        v.setUseridMail(useridMail);
        v.setBusinessEmail(businessEmail);
        // contactemail mirrors the internal mail, as supernotesemail later mirrors the user-id
        // mail, so the columns that upsert pairs start out equal.
        v.setContactemail(internalMail);

        v.setTitle(firstStr(json, "TITLE", "title"));
        v.setArea(firstStr(json, "AREA", "area"));

        v.setSipDomain(firstStr(json, "SIP_IP", "sip_ip", "sipDomain", "sip_domain"));
        v.setSipAccount(firstStr(json, "SIP_ACCOUNT", "sip_account", "sipAccount"));
        v.setSipNum(firstStr(json, "SIP_NUM", "sip_num", "sipNum"));
        v.setSipPort(firstStr(json, "SIP_PORT", "sip_port", "sipPort"));
        v.setSipPwd(firstStr(json, "SIP_PWD", "sip_pwd", "sipPwd"));
        v.setSipAreaCode(firstStr(json, "SIP_AREA_CODE", "sip_area_code", "sipAreaCode"));

        v.setPhonePwd(firstStr(json, "PHONE_PWD", "phone_pwd", "phonePwd"));
        // intVal yields 0 when the key is missing or the text is not an integer.
        v.setPhoneLevel(intVal(json, "PHONE_LEVEL", "phone_level", "phoneLevel"));
        // The phone area is read from SIP_AREA, the same key toJsonObject writes it to.
        v.setPhoneArea(firstStr(json, "SIP_AREA", "sip_area", "phoneArea"));

        v.setClazz(firstStr(json, "CLASS", "class"));

        v.setHiredate(firstStr(json, "HIREDATE", "hiredate"));
        v.setCostCode(firstStr(json, "COST_CODE", "cost_code", "costCode"));

        v.setSuborg(firstStr(json, "SUBORG", "suborg"));
        v.setContactmobile(firstStr(json, "MOBILE", "mobile", "contactmobile"));
        v.setSupernotesemail(useridMail);
        v.setJobStatus(firstStr(json, "JOB_STATUS", "job_status", "jobStatus"));
        v.setHeadUrl(firstStr(json, "HEAD", "head", "headUrl", "head_url"));
        v.setCountry(firstStr(json, "COUNTRY", "country"));
        v.setGradeDepart(firstStr(json, "GRADE_DEPART", "grade_depart", "gradeDepart"));

        v.setUpdateTime(firstStr(json, "updateTime", "updatetime", "update_time"));

        // Stored as 1 or 0; toJsonObject turns it back into the string "true" or "false".
        v.setIsVip(VipStatus.isSelfVip(json) ? 1 : 0);
        v.setVipUser(firstStr(json, "VIP_USER", "vip_user", "vipUser"));

        v.setHasPtt(intVal(json, "hasPtt", "has_ptt", "hasPTT"));

        // Marks the record as full, so isCompleteVCard accepts it without checking names.
        v.setDataVersion(1);  // 1 = 含完整字段
        v.setUpdatedAt(System.currentTimeMillis());
        return v;
    }

    /**
     * 将 VCardInfo 转换为可按 Spark VCard 语义读取的 JSON 结构。
     */
    public static JsonObject toJsonObject(VCardInfo v) {
        // put skips null values, so absent fields produce no key, while PHONE_LEVEL, VIP and
        // hasPtt below are always written.
        JsonObject json = new JsonObject();

        // 身份信息
        put(json, "FN", v.getFirstname());
        put(json, "userno", v.getCivetId());
        put(json, "NICKNAME", v.getNickname());

        // 组织信息
        put(json, "ORGNAME", v.getOrganization());
        put(json, "ORGUNIT", v.getOrganizationunit());
        put(json, "SEX", v.getSex());

        // 邮箱
        String internalMail = firstNonBlank(v.getInternalMail(), v.getContactemail());
        String useridMail = firstNonBlank(v.getUseridMail(), v.getSupernotesemail());
        String businessEmail = firstNonBlank(v.getBusinessEmail());
        put(json, "BUSINESS_EMAIL", businessEmail);

        // 职务/归属地
        put(json, "TITLE", v.getTitle());
        put(json, "AREA", v.getArea());

        // SIP/IP 电话
        put(json, "SIP_IP", v.getSipDomain());
        put(json, "SIP_ACCOUNT", v.getSipAccount());
        put(json, "SIP_NUM", v.getSipNum());
        put(json, "SIP_PORT", v.getSipPort());
        put(json, "SIP_PWD", v.getSipPwd());
        put(json, "SIP_AREA_CODE", v.getSipAreaCode());

        // 手机 SIP
        put(json, "PHONE_PWD", v.getPhonePwd());
        json.addProperty("PHONE_LEVEL", v.getPhoneLevel());
        put(json, "SIP_AREA", v.getPhoneArea());

        // 员工类别
        put(json, "CLASS", v.getClazz());

        // 入职 / 费用
        put(json, "HIREDATE", v.getHiredate());
        put(json, "COST_CODE", v.getCostCode());

        // 子组织 / 联系方式
        put(json, "SUBORG", v.getSuborg());
        put(json, "MOBILE", v.getContactmobile());
        // Mail is written under both the upper-case keys and the snake_case keys, and
        // fromJsonObject's key lists accept either form.
        put(json, "INTERNETMAIL", internalMail);
        put(json, "USERID", useridMail);
        put(json, "internal_mail", internalMail);
        put(json, "userid_mail", useridMail);
        put(json, "business_email", businessEmail);

        // 人岗状态
        put(json, "JOB_STATUS", v.getJobStatus());

        // 媒体/附加
        put(json, "HEAD", v.getHeadUrl());
        put(json, "COUNTRY", v.getCountry());
        put(json, "GRADE_DEPART", v.getGradeDepart());

        // 元数据
        put(json, "updateTime", v.getUpdateTime());
        // Only an isVip of exactly 1 gives "true"; 0 or any other value, such as 2, gives "false".
        json.addProperty("VIP", v.getIsVip() == 1 ? "true" : "false");
        put(json, "VIP_USER", v.getVipUser());
        // Written as a string, for example 1 becomes "1", which intVal parses back when the JSON
        // is read again.
        json.addProperty("hasPtt", String.valueOf(v.getHasPtt()));
        return json;
    }

    // ====================================================================
    // Helpers
    // ====================================================================

    private static String str(JsonObject json, String key) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return null;
        }
        return json.get(key).getAsString();
    }

    /**
     * Tries an exact key match first, then scans the keys in order and uses the first one that
     * matches when case is ignored.
     */
    private static String strIgnoreCase(JsonObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        if (json.has(key) && !json.get(key).isJsonNull()) {
            return json.get(key).getAsString();
        }
        for (String existingKey : json.keySet()) {
            if (key.equalsIgnoreCase(existingKey)) {
                // A JSON null under a matching key ends the search with null. A nested object
                // value would make getAsString throw.
                if (json.get(existingKey).isJsonNull()) {
                    return null;
                }
                return json.get(existingKey).getAsString();
            }
        }
        return null;
    }

    /**
     * Blank values are skipped; for example, {"FN":"","name":"Bob"} with keys FN and name gives
     * "Bob". A null json makes every lookup return null.
     */
    private static String firstStr(JsonObject json, String... keys) {
        if (keys == null || keys.length == 0) {
            return null;
        }
        for (String key : keys) {
            String value = strIgnoreCase(json, key);
            if (!StringUtils.isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first value that is not null, empty or whitespace-only, unchanged and untrimmed;
     * it returns null if there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null || values.length == 0) {
            return null;
        }
        for (String value : values) {
            if (!StringUtils.isBlank(value)) {
                return value;
            }
        }
        return null;
    }
    private static int intVal(JsonObject json, String... keys) {
        String s = firstStr(json, keys);
        // firstStr never returns a blank string, so in practice this check only catches null.
        if (s == null || s.isBlank()) return 0;
        // Surrounding spaces are trimmed, so " 12 " gives 12, while "abc" gives 0.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static void put(JsonObject json, String key, String value) {
        if (value != null) {
            json.addProperty(key, value);
        }
    }

    /**
     * 判断 VCardInfo 是否包含完整联系人信息。
     */
    public static boolean isCompleteVCard(VCardInfo v) {
        // A record counts as complete when its version is 1 or higher, or when it has both a first
        // name and a civet id; a version 0 roster record whose fn and civetno are both filled
        // therefore passes.
        if (v == null) {
            return false;
        }
        return v.getDataVersion() >= 1
                || (StringUtils.isNotBlank(v.getFirstname())
                        && StringUtils.isNotBlank(v.getCivetId()));
    }
}
