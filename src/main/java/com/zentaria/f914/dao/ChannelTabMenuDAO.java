/*
 * Stores and reads the tab menus of a channel in the SQLite table channel_tab_menu and returns
 * them as a two-level tree. Every public method first runs ensureSchemaReady, which creates the
 * table and its two indexes once per loaded class. batchUpsert replaces all rows of a publicId
 * inside one batch, and updateIconLocalPath fills in downloaded icon paths afterwards. Reads map
 * each row with mapResultSet, and rebuildMenuTree then nests a fractional index such as 1.2 under
 * the menu with integer index 1. isNeedRefresh and hasBrokenHierarchy let callers decide whether
 * the stored rows should be fetched again.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.ChannelTabMenu;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 频道 Tab 菜单 DAO
 */
public class ChannelTabMenuDAO {
    
    private static final Logger logger = LoggerFactory.getLogger(ChannelTabMenuDAO.class);

    /**
     * Set only after the table and both indexes were created; volatile so the unlocked first check
     * in ensureSchemaReady sees a write made by another thread.
     */
    private static volatile boolean schemaEnsured = false;
    private static final Object SCHEMA_LOCK = new Object();

    /**
     * menu_code is UNIQUE, so the INSERT OR REPLACE in UPSERT_SQL removes any existing row with
     * the same code, even one under another public_id, before inserting; menu_index is FLOAT
     * because fractional values mark sub-menus.
     */
    private static final String CREATE_TABLE_SQL =
        "CREATE TABLE IF NOT EXISTS channel_tab_menu (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "menu_name NVARCHAR," +
        "menu_code NVARCHAR UNIQUE," +
        "menu_action NVARCHAR," +
        "menu_url NVARCHAR," +
        "public_id NVARCHAR," +
        "menu_index FLOAT," +
        "light_icon_url NVARCHAR DEFAULT ''," +
        "dark_icon_url NVARCHAR DEFAULT ''," +
        "light_icon_local_path NVARCHAR DEFAULT ''," +
        "dark_icon_local_path NVARCHAR DEFAULT ''," +
        "menu_update_time BIGINT," +
        "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
        ")";

    private static final String CREATE_PUBLIC_INDEX_SQL =
        "CREATE INDEX IF NOT EXISTS idx_channel_tab_menu_public_id " +
        "ON channel_tab_menu(public_id, menu_index)";

    private static final String CREATE_UPDATE_TIME_INDEX_SQL =
        "CREATE INDEX IF NOT EXISTS idx_channel_tab_menu_update_time " +
        "ON channel_tab_menu(menu_update_time)";
    
    private static final String FIND_BY_PUBLIC_ID_SQL = String.join(" ",
            "SELECT _id, menu_name, menu_code, menu_action, menu_url, public_id, menu_index,",
            "light_icon_url, dark_icon_url, light_icon_local_path, dark_icon_local_path, menu_update_time",
            "FROM channel_tab_menu WHERE public_id = ? ORDER BY menu_index ASC"
    );
    
    private static final String UPSERT_SQL = String.join(" ",
            "INSERT OR REPLACE INTO channel_tab_menu",
            "(menu_name, menu_code, menu_action, menu_url, public_id, menu_index,",
            "light_icon_url, dark_icon_url, light_icon_local_path, dark_icon_local_path, menu_update_time)",
            "VALUES (?,?,?,?,?,?,?,?,?,?,?)"
    );
    
    private static final String FIND_LATEST_UPDATE_SQL = String.join(" ",
            "SELECT menu_update_time FROM channel_tab_menu WHERE public_id = ?",
            "ORDER BY menu_update_time DESC LIMIT 1"
    );

    /**
     * Counts sub-menu rows of a publicId whose integer part has no row of its own; for example
     * rows 1, 1.5 and 3.2 give 1, because nothing has index 3, and such rows are the ones
     * rebuildMenuTree leaves out.
     */
    private static final String HAS_BROKEN_HIERARCHY_SQL = String.join(" ",
            "SELECT COUNT(1) AS broken_count",
            "FROM channel_tab_menu child",
            "WHERE child.public_id = ?",
            "AND child.menu_index != CAST(child.menu_index AS INTEGER)",
            "AND NOT EXISTS (",
            "SELECT 1 FROM channel_tab_menu parent",
            "WHERE parent.public_id = child.public_id",
            "AND parent.menu_index = CAST(child.menu_index AS INTEGER)",
            ")"
    );

    private static final String UPDATE_LIGHT_ICON_SQL =
            "UPDATE channel_tab_menu SET light_icon_local_path = ? WHERE menu_code = ?";

    private static final String UPDATE_DARK_ICON_SQL =
            "UPDATE channel_tab_menu SET dark_icon_local_path = ? WHERE menu_code = ?";

    /**
     * Double-checked: the flag is read again under the lock so only one thread runs the DDL. The
     * CREATE statements run even when the table exists, since IF NOT EXISTS makes them no-ops, and
     * the table check only decides whether to warn. If a statement throws, the flag stays false
     * and the next call tries again.
     */
    private static void ensureSchemaReady() throws SQLException {
        if (schemaEnsured) {
            return;
        }

        synchronized (SCHEMA_LOCK) {
            if (schemaEnsured) {
                return;
            }

            if (!SQLiteHelper.tableExists("channel_tab_menu")) {
                logger.warn("[ChannelTabMenu] table channel_tab_menu missing, creating fallback schema");
            }

            SQLiteHelper.executeUpdate(CREATE_TABLE_SQL);
            SQLiteHelper.executeUpdate(CREATE_PUBLIC_INDEX_SQL);
            SQLiteHelper.executeUpdate(CREATE_UPDATE_TIME_INDEX_SQL);
            schemaEnsured = true;
        }
    }
    
    /**
     * 根据 publicId 查询菜单（树形列表）
     */
    public static List<ChannelTabMenu> findByPublicId(String publicId) throws SQLException {
        ensureSchemaReady();

        List<ChannelTabMenu> flatMenus = new ArrayList<>();
        // Rows arrive ordered by menu_index, so the top-level menus keep that order in the
        // returned tree.
        SQLiteHelper.executeQuery(
            FIND_BY_PUBLIC_ID_SQL,
            rs -> {
                // Called once per row; the helper has already moved to it.
                flatMenus.add(mapResultSet(rs));
                return flatMenus;
            },
            publicId
        );
        List<ChannelTabMenu> treeMenus = rebuildMenuTree(flatMenus);
        logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][dao.findByPublicId] publicId={} flatCount={} topLevelCount={}",
            publicId, flatMenus.size(), treeMenus.size());
        return treeMenus;
    }
    
    /**
     * 批量插入/更新
     */
    public static void batchUpsert(String publicId, List<ChannelTabMenu> tabs) throws SQLException {
        ensureSchemaReady();

        // A null or empty list returns before the delete, so the stored menus of that publicId
        // stay as they were.
        if (tabs == null || tabs.isEmpty()) {
            return;
        }
        
        // 清空旧数据
        String deleteSql = "DELETE FROM channel_tab_menu WHERE public_id = ?";
        
        // 批量插入
        SQLiteHelper.beginBatch();
        try {
            // The delete is part of the batch, so a failed insert rolls it back with the rest.
            SQLiteHelper.executeUpdate(deleteSql, publicId);
            // Each row is written with the tab's own publicId; the parameter only decides which
            // rows the delete removes.
            for (ChannelTabMenu tab : tabs) {
                upsert(tab);
            }
            SQLiteHelper.commitBatch();
            logger.info("[ChannelTabMenu] batch upsert publicId={} count={}", publicId, tabs.size());
        } catch (SQLException e) {
            SQLiteHelper.rollbackBatch();
            logger.error("[ChannelTabMenu] batch upsert failed", e);
            throw e;
        }
    }
    
    /**
     * 插入或更新
     */
    private static void upsert(ChannelTabMenu tab) throws SQLException {
        SQLiteHelper.executeUpdate(UPSERT_SQL,
            tab.getLabel(),
            tab.getTabId(),
            tab.getActionType(),
            tab.getActionData(),
            tab.getPublicId(),
            tab.getMenuIndex(),
            tab.getLightIconUrl(),
            tab.getDarkIconUrl(),
            tab.getLightIconLocalPath(),
            tab.getDarkIconLocalPath(),
            tab.getUpdateTime()
        );
    }
    
    /**
     * 检查是否需要刷新
     * 
     * @param publicId 频道 ID
     * @param intervalMs 刷新间隔（毫秒）
     * @return true 需要刷新
     */
    public static boolean isNeedRefresh(String publicId, long intervalMs) throws SQLException {
        ensureSchemaReady();

        // A one-element list serves as a mutable holder the lambda can write; the true default
        // stands when the publicId has no rows and the callback never runs.
        List<Boolean> result = new ArrayList<>();
        result.add(true); // 默认需要刷新
        
        SQLiteHelper.executeQuery(
            FIND_LATEST_UPDATE_SQL,
            rs -> {
                // A NULL menu_update_time reads as 0, which makes the age the whole current time
                // and so asks for a refresh.
                long lastUpdateTime = rs.getLong("menu_update_time");
                long currentTime = System.currentTimeMillis();
                // Strictly greater: last update 1,000,000, now 1,400,000 and interval 300,000 give
                // 400,000 > 300,000, so true, while an age of exactly 300,000 gives false; the
                // stored time is thus compared as epoch milliseconds.
                boolean needRefresh = (currentTime - lastUpdateTime) > intervalMs;
                result.set(0, needRefresh);
                logger.debug("[ChannelTabMenu] isNeedRefresh publicId={} needRefresh={}", 
                            publicId, needRefresh);
                return null;
            },
            publicId
        );
        
        return result.get(0);
    }

    public static boolean hasBrokenHierarchy(String publicId) throws SQLException {
        ensureSchemaReady();

        // Array holder for the lambda; COUNT yields one row, so the value is set whenever the
        // query runs.
        final boolean[] broken = {false};
        SQLiteHelper.executeQuery(
                HAS_BROKEN_HIERARCHY_SQL,
                rs -> {
                    int count = rs.getInt("broken_count");
                    broken[0] = count > 0;
                    logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][dao.hasBrokenHierarchy] publicId={} brokenCount={}",
                        publicId, count);
                    return null;
                },
                publicId
        );
        return broken[0];
    }
    
    /**
     * 删除指定 publicId 的数据
     */
    public static void deleteByPublicId(String publicId) throws SQLException {
        ensureSchemaReady();

        String sql = "DELETE FROM channel_tab_menu WHERE public_id = ?";
        int count = SQLiteHelper.executeUpdate(sql, publicId);
        logger.info("[ChannelTabMenu] deleted publicId={} count={}", publicId, count);
    }
    
    /**
     * 更新图标本地路径
     */
    public static void updateIconLocalPath(String tabId, boolean isDarkMode, String localPath) throws SQLException {
        ensureSchemaReady();

        // menu_code is UNIQUE, so at most one row changes; an unknown tabId updates nothing and
        // raises no error.
        String sql = isDarkMode ? UPDATE_DARK_ICON_SQL : UPDATE_LIGHT_ICON_SQL;
        SQLiteHelper.executeUpdate(sql, localPath, tabId);
        logger.debug("[ChannelTabMenu] updated icon path tabId={} isDarkMode={}", tabId, isDarkMode);
    }
    
    /**
     * 映射 ResultSet 到模型
     */
    private static ChannelTabMenu mapResultSet(ResultSet rs) throws SQLException {
        ChannelTabMenu tab = new ChannelTabMenu();
        tab.setTabId(rs.getString("menu_code"));
        tab.setLabel(rs.getString("menu_name"));
        tab.setActionType(rs.getString("menu_action"));
        tab.setActionData(rs.getString("menu_url"));
        tab.setPublicId(rs.getString("public_id"));
        // getDouble returns 0 for SQL NULL, so wasNull is checked to leave both indexes unset
        // instead of turning the row into a top-level menu 0.
        double rawMenuIndex = rs.getDouble("menu_index");
        if (!rs.wasNull()) {
            tab.setMenuIndex(rawMenuIndex);
            // 小数序号表示子菜单，其整数部分为父菜单序号
            if (rawMenuIndex != Math.floor(rawMenuIndex)) {
                // For example 2.3 gives parent 2.0, the same Double key rebuildMenuTree stores for
                // the menu with index 2.
                tab.setParentMenuIndex(Math.floor(rawMenuIndex));
            }
        }
        tab.setLightIconUrl(rs.getString("light_icon_url"));
        tab.setDarkIconUrl(rs.getString("dark_icon_url"));
        tab.setLightIconLocalPath(rs.getString("light_icon_local_path"));
        tab.setDarkIconLocalPath(rs.getString("dark_icon_local_path"));
        tab.setUpdateTime(rs.getLong("menu_update_time"));
        return tab;
    }

    /**
     * 整数序号的菜单作为顶级菜单，小数序号的菜单挂到对应父菜单下
     */
    private static List<ChannelTabMenu> rebuildMenuTree(List<ChannelTabMenu> flatMenus) {
        // Worked example: indexes 1, 1.2, 1.1, 2 and 3.5 give top-level menus 1 and 2, with 1.1
        // then 1.2 under menu 1; 3.5 has no menu 3 and is left out of the result, as are rows with
        // no index.
        if (flatMenus == null || flatMenus.isEmpty()) {
            return Collections.emptyList();
        }

        Map<Double, ChannelTabMenu> parentByIndex = new HashMap<>();
        List<ChannelTabMenu> topLevelMenus = new ArrayList<>();

        for (ChannelTabMenu menu : flatMenus) {
            Double menuIndex = menu.getMenuIndex();
            // Only whole-number indexes become top-level menus and lookup keys; if two menus share
            // an index both stay in the list, but the map keeps the later one, which then receives
            // all of its children.
            if (menuIndex == null || !menuIndex.equals(Math.floor(menuIndex))) {
                continue;
            }
            topLevelMenus.add(menu);
            parentByIndex.put(menuIndex, menu);
        }

        for (ChannelTabMenu menu : flatMenus) {
            Double parentMenuIndex = menu.getParentMenuIndex();
            if (parentMenuIndex == null) {
                continue;
            }
            ChannelTabMenu parent = parentByIndex.get(parentMenuIndex);
            if (parent == null) {
                continue;
            }
            // The child list is created when the first child is attached.
            if (parent.getSubMenus() == null) {
                parent.setSubMenus(new ArrayList<>());
            }
            parent.getSubMenus().add(menu);
        }

        for (ChannelTabMenu top : topLevelMenus) {
            if (top.getSubMenus() != null && !top.getSubMenus().isEmpty()) {
                // Children sort by ascending index, with a null index placed last through
                // Double.MAX_VALUE.
                top.getSubMenus().sort(
                    Comparator.comparing(m -> m.getMenuIndex() == null ? Double.MAX_VALUE : m.getMenuIndex())
                );
            }
        }

        // Counts attached children only for the log, where comparing it with flatCount shows how
        // many rows were left out.
        int attachedSubMenuCount = 0;
        for (ChannelTabMenu top : topLevelMenus) {
            attachedSubMenuCount += top.getSubMenus() == null ? 0 : top.getSubMenus().size();
        }
        logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][dao.rebuildMenuTree] flatCount={} topLevelCount={} attachedSubMenuCount={}",
            flatMenus.size(), topLevelMenus.size(), attachedSubMenuCount);

        return topLevelMenus;
    }
}
