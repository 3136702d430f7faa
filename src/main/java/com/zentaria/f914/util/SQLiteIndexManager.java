/*
 * Builds CREATE INDEX and DROP INDEX statements by placing the given names directly into SQL text
 * and runs them through SQLiteHelper.executeUpdate. IF NOT EXISTS and IF EXISTS make repeated
 * calls no-ops.
 */
package com.zentaria.f914.util;

import java.sql.SQLException;

public class SQLiteIndexManager {
    /**
     * 創建索引
     * @param tableName 表名
     * @param indexName 索引名
     * @param columns 要索引的列
     */
    public static void createIndex(String tableName, String indexName, String... columns) throws SQLException {
        String columnList = String.join(", ", columns);
        // createIndex("msg", "idx_room", "room_id", "ts") yields CREATE INDEX IF NOT EXISTS
        // idx_room ON msg (room_id, ts); with no columns the list is empty, and SQLite rejects the
        // statement with an SQLException.
        String sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
                indexName, tableName, columnList);
        SQLiteHelper.executeUpdate(sql);
    }

    /**
     * 創建唯一索引
     */
    public static void createUniqueIndex(String tableName, String indexName, String... columns) throws SQLException {
        String columnList = String.join(", ", columns);
        // Creation fails if existing rows already share values in these columns.
        String sql = String.format("CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s)",
                indexName, tableName, columnList);
        SQLiteHelper.executeUpdate(sql);
    }

    /**
     * 刪除索引
     */
    public static void dropIndex(String indexName) throws SQLException {
        String sql = "DROP INDEX IF EXISTS " + indexName;
        SQLiteHelper.executeUpdate(sql);
    }
}
