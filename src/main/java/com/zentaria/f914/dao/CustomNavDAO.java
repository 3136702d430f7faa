/*
 * Stores shared tab bar definitions in custom_tabbar and a per-user layout of order and visibility
 * in personal_custom_tabbar, both in SQLite through SQLiteHelper. Every public database method
 * first calls ensureSchemaReady, which creates the tables and indexes once per process.
 * saveAllCustomTabs upserts definitions, while savePersonalTabs replaces the whole personal
 * layout. findPersonalTabs joins the layout onto the definitions in SQL. mergePersonalWithAll does
 * the same join in memory for lists already loaded, and it copies definitions so the input items
 * stay unchanged.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.CustomNavItem;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomNavDAO {
    private static final Logger logger = LoggerFactory.getLogger(CustomNavDAO.class);
    /**
     * Set only after all four schema statements succeed. Being volatile lets the unlocked first
     * check in ensureSchemaReady see a true written by another thread.
     */
    private static volatile boolean schemaEnsured = false;
    private static final Object SCHEMA_LOCK = new Object();
    private static final String CREATE_CUSTOM_TABBAR_SQL =
            "CREATE TABLE IF NOT EXISTS custom_tabbar ("
                    + "Id TEXT PRIMARY KEY,"
                    + "actionURI TEXT,"
                    + "iconImage TEXT,"
                    + "iconImage_dark TEXT,"
                    + "iconImage_list TEXT,"
                    + "iconImage_list_dark TEXT,"
                    + "iconImage_selected TEXT,"
                    + "iconImage_selected_dark TEXT,"
                    + "iconImage_unselected TEXT,"
                    + "iconImage_unselected_dark TEXT,"
                    + "title_CN TEXT,"
                    + "title_EN TEXT,"
                    + "title_JP TEXT,"
                    + "title_VN TEXT,"
                    + "title_TW TEXT,"
                    + "title_TA TEXT,"
                    + "title_KN TEXT,"
                    + "title_MX TEXT,"
                    + "orderId INTEGER DEFAULT 0,"
                    + "itemType INTEGER DEFAULT 0,"
                    + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
                    + ")";

    /**
     * Holds only the personal order and the visibility flag. All display fields come from the
     * custom_tabbar row with the same Id.
     */
    private static final String CREATE_PERSONAL_CUSTOM_TABBAR_SQL =
            "CREATE TABLE IF NOT EXISTS personal_custom_tabbar ("
                    + "Id TEXT PRIMARY KEY,"
                    + "orderId INTEGER DEFAULT 0,"
                    + "isShow INTEGER DEFAULT 0,"
                    + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
                    + ")";

    /**
     * The 20 placeholders bind, in order, the 20 arguments in saveAllCustomTabs, and SQLite fills
     * updated_at itself. A row with the same Id is deleted and reinserted, so any field left null
     * in the item becomes null in the table.
     */
    private static final String SAVE_CUSTOM_TAB_SQL = String.join(" ",
            "INSERT OR REPLACE INTO custom_tabbar",
            "(Id, actionURI, iconImage, iconImage_dark, iconImage_list, iconImage_list_dark,",
            "iconImage_selected, iconImage_selected_dark, iconImage_unselected, iconImage_unselected_dark,",
            "title_CN, title_EN, title_JP, title_VN, title_TW, title_TA, title_KN, title_MX, orderId, itemType, updated_at)",
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP)");

    private static final String SAVE_PERSONAL_TAB_SQL = String.join(" ",
            "INSERT OR REPLACE INTO personal_custom_tabbar (Id, orderId, isShow, updated_at)",
            "VALUES (?,?,?,CURRENT_TIMESTAMP)");

    /**
     * The query starts from the personal table and uses a LEFT JOIN, so a personal Id with no
     * matching definition still yields a row whose c.* columns are all null. The personal columns
     * are aliased so they do not clash with c.Id and c.orderId.
     */
    private static final String FIND_PERSONAL_TABS_SQL = String.join(" ",
            "SELECT c.*, p.Id AS personalId, p.orderId AS personalOrderId, p.isShow AS personalIsShow",
            "FROM personal_custom_tabbar p",
            "LEFT JOIN custom_tabbar c ON c.Id = p.Id",
            "ORDER BY p.orderId ASC");

    /**
     * Same join as FIND_PERSONAL_TABS_SQL, but only rows flagged visible are kept. The filter and
     * ordering use the same columns as the (isShow, orderId) index created in ensureSchemaReady.
     */
    private static final String FIND_VISIBLE_PERSONAL_TABS_SQL = String.join(" ",
            "SELECT c.*, p.Id AS personalId, p.orderId AS personalOrderId, p.isShow AS personalIsShow",
            "FROM personal_custom_tabbar p",
            "LEFT JOIN custom_tabbar c ON c.Id = p.Id",
            "WHERE p.isShow = 1",
            "ORDER BY p.orderId ASC");

    /**
     * Double-checked locking: the unlocked read skips the lock after the first success, and the
     * second read inside the lock stops a waiting thread from rerunning the statements. If any
     * statement throws, the flag stays false and the next call retries. The IF NOT EXISTS clauses
     * make a rerun harmless.
     */
    public static void ensureSchemaReady() throws SQLException {
        if (schemaEnsured) {
            return;
        }

        synchronized (SCHEMA_LOCK) {
            if (schemaEnsured) {
                return;
            }

            SQLiteHelper.executeUpdate(CREATE_CUSTOM_TABBAR_SQL);
            SQLiteHelper.executeUpdate(CREATE_PERSONAL_CUSTOM_TABBAR_SQL);
            SQLiteHelper.executeUpdate("CREATE INDEX IF NOT EXISTS idx_custom_tabbar_order ON custom_tabbar(orderId)");
            SQLiteHelper.executeUpdate("CREATE INDEX IF NOT EXISTS idx_personal_custom_tabbar_show_order ON personal_custom_tabbar(isShow, orderId)");
            schemaEnsured = true;
        }
    }

    /**
     * Upserts each definition by Id but never removes rows that are absent from the list. A null
     * or empty list returns before any batch starts. If the list holds duplicate Ids, the last one
     * ends up in the table. The logged count is the full list size, including entries skipped for
     * a null item or a blank Id.
     */
    public static void saveAllCustomTabs(List<CustomNavItem> items) throws SQLException {
        ensureSchemaReady();
        if (items == null || items.isEmpty()) {
            return;
        }

        SQLiteHelper.beginBatch();
        try {
            for (CustomNavItem item : items) {
                if (item == null || StringUtils.isBlank(item.getId())) {
                    continue;
                }
                SQLiteHelper.executeUpdate(SAVE_CUSTOM_TAB_SQL,
                        item.getId(),
                        item.getActionURI(),
                        item.getIconImage(),
                        item.getIconImageDark(),
                        item.getIconImageList(),
                        item.getIconImageListDark(),
                        item.getIconImageSelected(),
                        item.getIconImageSelectedDark(),
                        item.getIconImageUnselected(),
                        item.getIconImageUnselectedDark(),
                        item.getTitleCN(),
                        item.getTitleEN(),
                        item.getTitleJP(),
                        item.getTitleVN(),
                        item.getTitleTW(),
                        item.getTitleTA(),
                        item.getTitleKN(),
                        item.getTitleMX(),
                        item.getOrderId(),
                        item.getItemType());
            }
            SQLiteHelper.commitBatch();
            logger.info("[CustomNav] saved all tabs count={}", items.size());
        } catch (SQLException ex) {
            // On any SQL failure the batch is rolled back, and then the exception is rethrown to
            // the caller.
            SQLiteHelper.rollbackBatch();
            throw ex;
        }
    }

    /**
     * Replaces the entire personal layout: the table is cleared and then refilled, so passing null
     * or an empty list leaves no personal tabs. Entries with a null item or a blank Id are
     * skipped, and show is stored as 1 or 0.
     */
    public static void savePersonalTabs(List<CustomNavItem> items) throws SQLException {
        ensureSchemaReady();

        SQLiteHelper.beginBatch();
        try {
            // Clearing first means that any Id missing from the new list drops out of the layout.
            SQLiteHelper.executeUpdate("DELETE FROM personal_custom_tabbar");
            if (items != null) {
                for (CustomNavItem item : items) {
                    if (item == null || StringUtils.isBlank(item.getId())) {
                        continue;
                    }
                    SQLiteHelper.executeUpdate(SAVE_PERSONAL_TAB_SQL,
                            item.getId(),
                            item.getOrderId(),
                            item.isShow() ? 1 : 0);
                }
            }
            SQLiteHelper.commitBatch();
            logger.info("[CustomNav] saved personal tabs count={}", items == null ? 0 : items.size());
        } catch (SQLException ex) {
            SQLiteHelper.rollbackBatch();
            throw ex;
        }
    }

    /**
     * Lists every definition by ascending orderId and marks each one as shown, because the shared
     * table has no visibility column.
     */
    public static List<CustomNavItem> findAllCustomTabs() throws SQLException {
        ensureSchemaReady();
        return SQLiteHelper.executeQuery(
                "SELECT * FROM custom_tabbar ORDER BY orderId ASC",
                rs -> {
                    CustomNavItem item = mapCustom(rs);
                    item.setShow(true);
                    return item;
                });
    }

    /**
     * When showOnly is true, only rows with isShow = 1 are returned. The definition fields of each
     * row are mapped first and then overridden by personal values. orderId comes from the personal
     * table, and show is true only when isShow is exactly 1.
     */
    public static List<CustomNavItem> findPersonalTabs(boolean showOnly) throws SQLException {
        ensureSchemaReady();
        String sql = showOnly ? FIND_VISIBLE_PERSONAL_TABS_SQL : FIND_PERSONAL_TABS_SQL;
        return SQLiteHelper.executeQuery(sql, rs -> {
            CustomNavItem item = mapCustom(rs);
            // When no definition matched, c.Id is null, so the Id falls back to the personal Id.
            // Such an item has null display fields and itemType 0, because getInt reads SQL NULL
            // as 0.
            item.setId(StringUtils.defaultIfBlank(item.getId(), rs.getString("personalId")));
            item.setOrderId(rs.getInt("personalOrderId"));
            item.setShow(rs.getInt("personalIsShow") == 1);
            return item;
        });
    }

    /**
     * Joins personal entries onto full definitions by Id and returns only the personal entries, so
     * definitions absent from the personal list are dropped. The result is sorted by personal
     * orderId with a stable sort, so equal orders keep the personal sequence. Example: all = [A
     * order 1, B order 2], personal = [B order 0 shown, C order 5]. The result is a copy of B with
     * order 0 and show true, then C itself, and A is left out.
     */
    public static List<CustomNavItem> mergePersonalWithAll(List<CustomNavItem> allItems, List<CustomNavItem> personalItems) {
        Map<String, CustomNavItem> allById = new LinkedHashMap<>();
        if (allItems != null) {
            for (CustomNavItem item : allItems) {
                if (item != null && StringUtils.isNotBlank(item.getId())) {
                    allById.put(item.getId(), item);
                }
            }
        }

        List<CustomNavItem> merged = new ArrayList<>();
        if (personalItems != null) {
            for (CustomNavItem personal : personalItems) {
                if (personal == null || StringUtils.isBlank(personal.getId())) {
                    continue;
                }
                CustomNavItem base = allById.get(personal.getId());
                // The definition is copied so that setting order and visibility does not change
                // the caller's allItems entry. An unmatched personal entry is returned as the same
                // object, not a copy.
                CustomNavItem item = base == null ? personal : copy(base);
                item.setOrderId(personal.getOrderId());
                item.setShow(personal.isShow());
                merged.add(item);
            }
        }

        merged.sort(Comparator.comparingInt(CustomNavItem::getOrderId));
        return merged;
    }

    /**
     * Reads the definition columns of the current row by name, and getInt turns SQL NULL into 0.
     * Visibility is not set here, so each caller sets it.
     */
    private static CustomNavItem mapCustom(ResultSet rs) throws SQLException {
        CustomNavItem item = new CustomNavItem();
        item.setId(rs.getString("Id"));
        item.setActionURI(rs.getString("actionURI"));
        item.setIconImage(rs.getString("iconImage"));
        item.setIconImageDark(rs.getString("iconImage_dark"));
        item.setIconImageList(rs.getString("iconImage_list"));
        item.setIconImageListDark(rs.getString("iconImage_list_dark"));
        item.setIconImageSelected(rs.getString("iconImage_selected"));
        item.setIconImageSelectedDark(rs.getString("iconImage_selected_dark"));
        item.setIconImageUnselected(rs.getString("iconImage_unselected"));
        item.setIconImageUnselectedDark(rs.getString("iconImage_unselected_dark"));
        item.setTitleCN(rs.getString("title_CN"));
        item.setTitleEN(rs.getString("title_EN"));
        item.setTitleJP(rs.getString("title_JP"));
        item.setTitleVN(rs.getString("title_VN"));
        item.setTitleTW(rs.getString("title_TW"));
        item.setTitleTA(rs.getString("title_TA"));
        item.setTitleKN(rs.getString("title_KN"));
        item.setTitleMX(rs.getString("title_MX"));
        item.setOrderId(rs.getInt("orderId"));
        item.setItemType(rs.getInt("itemType"));
        return item;
    }

    /**
     * Copies every field, including show, so the merged item can change without affecting its
     * source. The string fields are shared references.
     */
    private static CustomNavItem copy(CustomNavItem source) {
        CustomNavItem copy = new CustomNavItem();
        copy.setId(source.getId());
        copy.setActionURI(source.getActionURI());
        copy.setIconImage(source.getIconImage());
        copy.setIconImageDark(source.getIconImageDark());
        copy.setIconImageList(source.getIconImageList());
        copy.setIconImageListDark(source.getIconImageListDark());
        copy.setIconImageSelected(source.getIconImageSelected());
        copy.setIconImageSelectedDark(source.getIconImageSelectedDark());
        copy.setIconImageUnselected(source.getIconImageUnselected());
        copy.setIconImageUnselectedDark(source.getIconImageUnselectedDark());
        copy.setTitleCN(source.getTitleCN());
        copy.setTitleEN(source.getTitleEN());
        copy.setTitleJP(source.getTitleJP());
        copy.setTitleVN(source.getTitleVN());
        copy.setTitleTW(source.getTitleTW());
        copy.setTitleTA(source.getTitleTA());
        copy.setTitleKN(source.getTitleKN());
        copy.setTitleMX(source.getTitleMX());
        copy.setOrderId(source.getOrderId());
        copy.setItemType(source.getItemType());
        copy.setShow(source.isShow());
        return copy;
    }
}
