/*
 * Stores and looks up factory service phone entries in the SQLite table factory_service_tels,
 * where each row holds a factory code, a phone number, and area, factory and window names in eight
 * language columns plus image URLs. Writes go through saveOrUpdateAll, which binds each entry with
 * bind and gives it a msg_id from stableMsgId. Every read maps rows back with mapRow. The read
 * methods that query the database catch any exception, log a warning and return an empty list or
 * null, so a caller can't tell a failure from no match. distinctByFactoryCodeAndFactoryName and
 * findDistinctFactories dedupe in memory, not in SQL.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.FactoryAreaTelInfo;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FactoryServiceTelsDAO {
    private static final Logger logger = LoggerFactory.getLogger(FactoryServiceTelsDAO.class);
    /**
     * The column list and its 29 placeholders must stay in the same order as the setString calls
     * in bind. INSERT OR REPLACE means a row that clashes with an existing one on a unique
     * constraint of the table replaces that row instead of failing.
     */
    private static final String UPSERT_SQL = String.join(" ",
            "INSERT OR REPLACE INTO factory_service_tels",
            "(msg_id, area_cn, area_en, area_jp, area_tw, area_vi, area_ta, area_kn, area_mx,",
            "dark_img_url, factory_code, factory_cn, factory_en, factory_jp, factory_tw, factory_vi,",
            "factory_ta, factory_kn, factory_mx, img_url, tel, window_cn, window_en, window_jp,",
            "window_tw, window_vi, window_ta, window_kn, window_mx)",
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    /**
     * The code is matched exactly, and the name may equal any of the eight factory_* language
     * columns. Callers must bind the code once and then the name eight times. Rows come back
     * sorted by tel.
     */
    private static final String FIND_BY_CODE_AND_NAME_SQL = String.join(" ",
            "SELECT * FROM factory_service_tels WHERE factory_code = ? AND",
            "(factory_cn = ? OR factory_en = ? OR factory_jp = ? OR factory_tw = ? OR",
            "factory_vi = ? OR factory_ta = ? OR factory_kn = ? OR factory_mx = ?)",
            "ORDER BY tel");

    /**
     * One value is bound sixteen times, against eight factory name columns and eight area name
     * columns. With LIMIT 1 and no ORDER BY, SQLite decides which row is returned when several
     * match.
     */
    private static final String FIND_BY_FACTORY_OR_AREA_NAME_SQL = String.join(" ",
            "SELECT * FROM factory_service_tels WHERE",
            "factory_cn = ? OR factory_en = ? OR factory_jp = ? OR factory_tw = ? OR factory_vi = ?",
            "OR factory_ta = ? OR factory_kn = ? OR factory_mx = ? OR area_cn = ? OR area_en = ?",
            "OR area_jp = ? OR area_tw = ? OR area_vi = ? OR area_ta = ? OR area_kn = ? OR area_mx = ?",
            "LIMIT 1");

    private FactoryServiceTelsDAO() {
    }

    /**
     * A null or empty list returns before any database work. Entries with a blank factory code or
     * blank phone number are skipped, so a list made only of such entries runs an empty batch.
     */
    public static void saveOrUpdateAll(List<FactoryAreaTelInfo> items) throws SQLException {
        if (items == null || items.isEmpty()) {
            return;
        }
        // All accepted entries go into one batch on a single prepared statement inside one
        // SQLiteHelper transaction, and a single executeBatch call sends them.
        SQLiteHelper.executeTransaction(conn -> {
            try (PreparedStatement stmt = conn.prepareStatement(UPSERT_SQL)) {
                for (FactoryAreaTelInfo item : items) {
                    if (item == null || StringUtils.isBlank(item.getFactoryCode()) || StringUtils.isBlank(item.getTel())) {
                        continue;
                    }
                    bind(stmt, item);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
        });
        // The logged count is items.size(), the size of the input, not the number of rows actually
        // batched.
        logger.info("[BelieveTrace][FactoryServiceTelsDAO][saveOrUpdateAll] count={}", items.size());
    }

    /**
     * Rows are sorted by area_tw, then area_cn, factory_code and tel. Any exception gives an empty
     * immutable list after a warning.
     */
    public static List<FactoryAreaTelInfo> findAll() {
        String sql = "SELECT * FROM factory_service_tels ORDER BY area_tw, area_cn, factory_code, tel";
        try {
            return SQLiteHelper.executeQuery(sql, FactoryServiceTelsDAO::mapRow);
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][FactoryServiceTelsDAO][findAll] failed", ex);
            return List.of();
        }
    }

    /**
     * The code is bound as given, without trimming, so a value with surrounding spaces only
     * matches a stored code that has the same spaces.
     */
    public static List<FactoryAreaTelInfo> findByFactoryCode(String factoryCode) {
        if (StringUtils.isBlank(factoryCode)) {
            return List.of();
        }
        String sql = "SELECT * FROM factory_service_tels WHERE factory_code = ? ORDER BY tel";
        try {
            return SQLiteHelper.executeQuery(sql, FactoryServiceTelsDAO::mapRow, factoryCode);
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][FactoryServiceTelsDAO][findByFactoryCode] failed factoryCode={}",
                    factoryCode, ex);
            return List.of();
        }
    }

    /**
     * Both inputs are trimmed before binding, but the SQL match is plain equality on the stored
     * values. For a filter that ignores case and spaces, use distinctByFactoryCodeAndFactoryName
     * on a loaded list.
     */
    public static List<FactoryAreaTelInfo> findByFactoryCodeAndFactoryName(String factoryCode, String factoryName) {
        if (StringUtils.isBlank(factoryCode) || StringUtils.isBlank(factoryName)) {
            return List.of();
        }
        String trimmedCode = factoryCode.trim();
        String trimmedName = factoryName.trim();
        try {
            return SQLiteHelper.executeQuery(FIND_BY_CODE_AND_NAME_SQL, FactoryServiceTelsDAO::mapRow,
                    trimmedCode,
                    trimmedName, trimmedName, trimmedName, trimmedName,
                    trimmedName, trimmedName, trimmedName, trimmedName);
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][FactoryServiceTelsDAO][findByFactoryCodeAndFactoryName] failed factoryCode={} factoryName={}",
                    factoryCode, factoryName, ex);
            return List.of();
        }
    }

    /**
     * Filters a list that is already loaded, comparing code and names after normalized (trim plus
     * lowercase), so 'f1' matches ' F1 '. Entries with an equal serviceKey collapse into the first
     * one seen, and the LinkedHashMap keeps input order. Example: two entries with code F1, name
     * 'Plant A' and tel '123' that differ only in image URL give one result. A null list, or a
     * blank code or name, returns an empty list.
     */
    public static List<FactoryAreaTelInfo> distinctByFactoryCodeAndFactoryName(List<FactoryAreaTelInfo> items,
                                                                               String factoryCode,
                                                                               String factoryName) {
        if (items == null || StringUtils.isBlank(factoryCode) || StringUtils.isBlank(factoryName)) {
            return List.of();
        }
        String code = normalized(factoryCode);
        String name = normalized(factoryName);
        Map<String, FactoryAreaTelInfo> distinct = new LinkedHashMap<>();
        for (FactoryAreaTelInfo item : items) {
            if (item == null) {
                continue;
            }
            if (!code.equals(normalized(item.getFactoryCode())) || !hasFactoryName(item, name)) {
                continue;
            }
            distinct.putIfAbsent(serviceKey(item), item);
        }
        return new ArrayList<>(distinct.values());
    }

    /**
     * Loads every row through findAll, so a failed query gives an empty result. For each key, the
     * first row in findAll order is kept. The key is built from the trimmed code and the TW, CN
     * and EN factory names, and case is not folded here, unlike normalized.
     */
    public static List<FactoryAreaTelInfo> findDistinctFactories() {
        Map<String, FactoryAreaTelInfo> byFactory = new LinkedHashMap<>();
        for (FactoryAreaTelInfo item : findAll()) {
            if (item == null || StringUtils.isBlank(item.getFactoryCode())) {
                continue;
            }
            // Example: code ' F1', TW null, CN 'A' and EN 'Plant' give the key 'F1||A|Plant'.
            String key = StringUtils.defaultString(item.getFactoryCode()).trim()
                    + "|" + StringUtils.defaultString(item.getFactoryTW()).trim()
                    + "|" + StringUtils.defaultString(item.getFactoryCN()).trim()
                    + "|" + StringUtils.defaultString(item.getFactoryEN()).trim();
            byFactory.putIfAbsent(key, item);
        }
        return new ArrayList<>(byFactory.values());
    }

    /**
     * Returns the first row whose factory or area name in any language equals the trimmed input.
     * Returns null when the name is blank, nothing matches or the query throws.
     */
    public static FactoryAreaTelInfo findFactoryByFactoryOrAreaName(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        String trimmed = name.trim();
        try {
            // The sixteen copies fill the eight factory_* placeholders and the eight area_*
            // placeholders of FIND_BY_FACTORY_OR_AREA_NAME_SQL.
            List<FactoryAreaTelInfo> result = SQLiteHelper.executeQuery(FIND_BY_FACTORY_OR_AREA_NAME_SQL,
                    FactoryServiceTelsDAO::mapRow,
                    trimmed, trimmed, trimmed, trimmed, trimmed, trimmed, trimmed, trimmed,
                    trimmed, trimmed, trimmed, trimmed, trimmed, trimmed, trimmed, trimmed);
            return result.isEmpty() ? null : result.get(0);
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][FactoryServiceTelsDAO][findFactoryByFactoryOrAreaName] failed name={}",
                    name, ex);
            return null;
        }
    }

    /**
     * Parameter indexes run from 1 to 29 in the column order of UPSERT_SQL, so adding or moving a
     * column means changing both together. msg_id comes from stableMsgId, not straight from the
     * getter.
     */
    private static void bind(PreparedStatement stmt, FactoryAreaTelInfo item) throws SQLException {
        int i = 1;
        stmt.setString(i++, stableMsgId(item));
        stmt.setString(i++, item.getAreaCN());
        stmt.setString(i++, item.getAreaEN());
        stmt.setString(i++, item.getAreaJP());
        stmt.setString(i++, item.getAreaTW());
        stmt.setString(i++, item.getAreaVI());
        stmt.setString(i++, item.getAreaTA());
        stmt.setString(i++, item.getAreaKN());
        stmt.setString(i++, item.getAreaMX());
        stmt.setString(i++, item.getDarkImgUrl());
        stmt.setString(i++, item.getFactoryCode());
        stmt.setString(i++, item.getFactoryCN());
        stmt.setString(i++, item.getFactoryEN());
        stmt.setString(i++, item.getFactoryJP());
        stmt.setString(i++, item.getFactoryTW());
        stmt.setString(i++, item.getFactoryVI());
        stmt.setString(i++, item.getFactoryTA());
        stmt.setString(i++, item.getFactoryKN());
        stmt.setString(i++, item.getFactoryMX());
        stmt.setString(i++, item.getImgUrl());
        stmt.setString(i++, item.getTel());
        stmt.setString(i++, item.getWindowCN());
        stmt.setString(i++, item.getWindowEN());
        stmt.setString(i++, item.getWindowJP());
        stmt.setString(i++, item.getWindowTW());
        stmt.setString(i++, item.getWindowVI());
        stmt.setString(i++, item.getWindowTA());
        stmt.setString(i++, item.getWindowKN());
        // The last index uses i without incrementing it because no parameter follows.
        stmt.setString(i, item.getWindowMX());
    }

    /**
     * Builds a new entry for each row and reads the columns by name. Every query here selects *,
     * so all 29 columns are present.
     */
    private static FactoryAreaTelInfo mapRow(ResultSet rs) throws SQLException {
        FactoryAreaTelInfo info = new FactoryAreaTelInfo();
        info.setMsgId(rs.getString("msg_id"));
        info.setAreaCN(rs.getString("area_cn"));
        info.setAreaEN(rs.getString("area_en"));
        info.setAreaJP(rs.getString("area_jp"));
        info.setAreaTW(rs.getString("area_tw"));
        info.setAreaVI(rs.getString("area_vi"));
        info.setAreaTA(rs.getString("area_ta"));
        info.setAreaKN(rs.getString("area_kn"));
        info.setAreaMX(rs.getString("area_mx"));
        info.setDarkImgUrl(rs.getString("dark_img_url"));
        info.setFactoryCode(rs.getString("factory_code"));
        info.setFactoryCN(rs.getString("factory_cn"));
        info.setFactoryEN(rs.getString("factory_en"));
        info.setFactoryJP(rs.getString("factory_jp"));
        info.setFactoryTW(rs.getString("factory_tw"));
        info.setFactoryVI(rs.getString("factory_vi"));
        info.setFactoryTA(rs.getString("factory_ta"));
        info.setFactoryKN(rs.getString("factory_kn"));
        info.setFactoryMX(rs.getString("factory_mx"));
        info.setImgUrl(rs.getString("img_url"));
        info.setTel(rs.getString("tel"));
        info.setWindowCN(rs.getString("window_cn"));
        info.setWindowEN(rs.getString("window_en"));
        info.setWindowJP(rs.getString("window_jp"));
        info.setWindowTW(rs.getString("window_tw"));
        info.setWindowVI(rs.getString("window_vi"));
        info.setWindowTA(rs.getString("window_ta"));
        info.setWindowKN(rs.getString("window_kn"));
        info.setWindowMX(rs.getString("window_mx"));
        return info;
    }

    /**
     * A non-blank msg_id is kept, trimmed. Otherwise one is built from the code, the tel and the
     * TW and CN window names joined by underscores, so saving the same entry again without an id
     * gives the same value. Example: code ' F1 ', tel '123', windowTW null and windowCN 'Desk'
     * give 'F1_123__Desk'.
     */
    private static String stableMsgId(FactoryAreaTelInfo item) {
        String msgId = StringUtils.trimToEmpty(item.getMsgId());
        if (StringUtils.isNotBlank(msgId)) {
            return msgId;
        }
        return String.join("_",
                StringUtils.defaultString(item.getFactoryCode()).trim(),
                StringUtils.defaultString(item.getTel()).trim(),
                StringUtils.defaultString(item.getWindowTW()).trim(),
                StringUtils.defaultString(item.getWindowCN()).trim());
    }

    /**
     * factoryName must already be normalized. Each of the eight language names is normalized
     * before the comparison, and a null column becomes an empty string, which never equals a
     * non-blank name.
     */
    private static boolean hasFactoryName(FactoryAreaTelInfo item, String factoryName) {
        return factoryName.equals(normalized(item.getFactoryCN()))
                || factoryName.equals(normalized(item.getFactoryEN()))
                || factoryName.equals(normalized(item.getFactoryJP()))
                || factoryName.equals(normalized(item.getFactoryTW()))
                || factoryName.equals(normalized(item.getFactoryVI()))
                || factoryName.equals(normalized(item.getFactoryTA()))
                || factoryName.equals(normalized(item.getFactoryKN()))
                || factoryName.equals(normalized(item.getFactoryMX()));
    }

    /**
     * Dedup identity: the normalized code, eight factory names, tel and eight window names joined
     * by '|'. Area names, image URLs and msg_id are left out, so entries that differ only in those
     * count as the same.
     */
    private static String serviceKey(FactoryAreaTelInfo item) {
        return String.join("|",
                normalized(item.getFactoryCode()),
                normalized(item.getFactoryCN()),
                normalized(item.getFactoryEN()),
                normalized(item.getFactoryJP()),
                normalized(item.getFactoryTW()),
                normalized(item.getFactoryVI()),
                normalized(item.getFactoryTA()),
                normalized(item.getFactoryKN()),
                normalized(item.getFactoryMX()),
                normalized(item.getTel()),
                normalized(item.getWindowCN()),
                normalized(item.getWindowEN()),
                normalized(item.getWindowJP()),
                normalized(item.getWindowTW()),
                normalized(item.getWindowVI()),
                normalized(item.getWindowTA()),
                normalized(item.getWindowKN()),
                normalized(item.getWindowMX()));
    }

    /**
     * Null becomes an empty string, which is then trimmed and lowercased with Locale.ROOT so the
     * result does not depend on the default locale.
     */
    private static String normalized(String value) {
        return StringUtils.defaultString(value).trim().toLowerCase(Locale.ROOT);
    }
}
