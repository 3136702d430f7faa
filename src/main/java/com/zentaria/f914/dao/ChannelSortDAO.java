/*
 * Stores channel sort entries in the SQLite table ChannelSort and reads them back ordered by
 * orderIndex. Each upsert uses INSERT OR REPLACE and stamps syncedAt with the current time.
 * batchUpsert runs those upserts inside a SQLiteHelper batch, committing on success and rolling
 * back before rethrowing on an SQLException.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.ChannelSort;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelSortDAO {
    private static final Logger logger = LoggerFactory.getLogger(ChannelSortDAO.class);
    private static final String UPSERT_SQL = String.join(" ",
            "INSERT OR REPLACE INTO ChannelSort",
            "(sortId, name, orderIndex, syncedAt) VALUES (?, ?, ?, ?)");

    /**
     * syncedAt is stored as Timestamp.toString text of the current time, not as epoch millis.
     * Returns true when at least one row was affected.
     */
    public static boolean upsert(ChannelSort sort) throws SQLException {
        return SQLiteHelper.executeUpdate(UPSERT_SQL,
                sort.getSortId(),
                sort.getName(),
                sort.getOrderIndex(),
                new Timestamp(System.currentTimeMillis()).toString()) > 0;
    }

    /**
     * A null or empty list returns without opening a batch. Each entry receives its own timestamp
     * as it is written.
     */
    public static void batchUpsert(List<ChannelSort> sorts) throws SQLException {
        if (sorts == null || sorts.isEmpty()) return;
        long t = System.currentTimeMillis();
        SQLiteHelper.beginBatch();
        try {
            for (ChannelSort sort : sorts) upsert(sort);
            SQLiteHelper.commitBatch();
            logger.info("[BelieveTrace][ChannelSortDAO][batchUpsert] done size={} elapsed={}ms",
                    sorts.size(), System.currentTimeMillis() - t);
        } catch (SQLException e) {
            SQLiteHelper.rollbackBatch();
            logger.error("[BelieveTrace][ChannelSortDAO][batchUpsert] failed size={}", sorts.size(), e);
            throw e;
        }
    }

    public static List<ChannelSort> findAllOrderByIndex() throws SQLException {
        String sql = "SELECT sortId, name, orderIndex, syncedAt FROM ChannelSort ORDER BY orderIndex ASC";
        return SQLiteHelper.executeQuery(sql, ChannelSortDAO::mapResultSet);
    }

    public static void deleteAll() throws SQLException {
        // Removes every row in a single statement, outside any batch.
        SQLiteHelper.executeUpdate("DELETE FROM ChannelSort");
    }

    private static ChannelSort mapResultSet(ResultSet rs) throws SQLException {
        ChannelSort sort = new ChannelSort();
        sort.setSortId(rs.getInt("sortId"));
        sort.setName(rs.getString("name"));
        sort.setOrderIndex(rs.getInt("orderIndex"));
        sort.setSyncedAt(rs.getString("syncedAt"));
        return sort;
    }
}
