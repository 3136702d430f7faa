package com.zentaria.f914.dao;

import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.Timestamp;
import java.util.List;

/**
 * GetDataFromTime 資料表的 DAO 類別
 */
public class GetDataFromTimeDAO {

    /**
     * 根據 dataType 選取 dataTime
     *
     * @param dataType 資料類型
     * @return 資料時間，如果查詢出錯或無資料則返回 null
     */
    public static Timestamp selectDataTimeByDataType(String dataType) {
        try {
            String sql = "SELECT dataTime FROM GetDataFromTime WHERE dataType = ?";
            // Only the first row is used; dataType is expected to identify one row.
            List<Timestamp> results = SQLiteHelper.executeQuery(sql, rs -> rs.getTimestamp("dataTime"), dataType);
            return results.isEmpty() ? null : results.get(0);
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
        return null;
    }

    /**
     * 更新或插入 dataTime 到指定的 dataType
     *
     * @param dataType 資料類型
     *
     * @return 返回受影響的行數，如果出錯則返回 0
     */
    public static int updateDataTime(String dataType) {
        // Stamps the current time.
        return updateDataTime(dataType, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * 更新或插入 dataTime 到指定的 dataType
     *
     * @param dataType 資料類型
     * @param dataTime 新的資料時間
     * @return 返回受影響的行數，如果出錯則返回 0
     */
    public static int updateDataTime(String dataType, Timestamp dataTime) {
        try {
            // INSERT OR REPLACE acts as an upsert only when dataType has a unique or primary key
            // constraint; otherwise it adds a row each time.
            String sql = "INSERT OR REPLACE INTO GetDataFromTime (dataTime, dataType) VALUES (?, ?)";
            return SQLiteHelper.executeUpdate(sql, dataTime, dataType);
        } catch (Exception e) {
            // Errors are logged and reported as 0 affected rows, so callers cannot tell a failure
            // from a no-op.
            LogSanitizer.logException(e);
        }
        return 0;
    }
}
