/*
 * Records message ids in the OffMsgId table, singly or as one transactional batch, and reads back
 * the ids whose datatime falls within a recent number of days.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.util.SQLiteHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OffMsgIdDAO {

    /**
     * 插入一条离线消息 ID 记录。
     *
     * @param msgId 消息 ID
     * @throws SQLException 数据库操作异常
     */
    public static void insert(String msgId) throws SQLException {
        String sql = "INSERT INTO OffMsgId (msgId) VALUES (?)";
        SQLiteHelper.executeUpdate(sql, msgId);
    }

    /**
     * 在一个事务中批量插入消息ID。
     *
     * @param msgIds 消息ID列表
     * @throws SQLException 数据库操作异常
     */
    public static void insertBatch(List<String> msgIds) throws SQLException {
        if (msgIds == null || msgIds.isEmpty()) {
            return;
        }

        String sql = "INSERT INTO OffMsgId (msgId) VALUES (?)";

        // All inserts share one prepared statement and one executeBatch inside a single
        // transaction; individual batch counts are not checked.
        SQLiteHelper.executeTransaction(conn -> {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                for (String id : msgIds) {
                    pstmt.setString(1, id);
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
            }
        });
    }

    /**
     * iDay = 3 binds the modifier "-3 days". date() drops the time of day, so the window starts at
     * the beginning of that UTC day.
     */
    public static Set<String> findMsgIdsWithinDays(int iDay) throws SQLException {
        // SQLite 的日期函数：date('now', '-n days') 表示 n 天前的日期（UTC）
        String sql = "SELECT msgId FROM OffMsgId WHERE datatime >= date('now', ?)";
        Set<String> msgIds = new LinkedHashSet<>();
        SQLiteHelper.executeQuery(
                sql,
                rs -> {
                    // The mapper collects into the set as a side effect and returns null, so the
                    // list from executeQuery is ignored. The LinkedHashSet drops duplicate ids and
                    // keeps query order.
                    msgIds.add(rs.getString("msgId"));
                    return null;
                },
                "-" + iDay + " days"
        );
        return msgIds;
    }
}
