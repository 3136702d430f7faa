/*
 * Reads and writes channel records in the SQLite table Channelnfor through SQLiteHelper. Writes
 * stamp updated_at with the current time as Timestamp text. batchUpsert runs upsert for each
 * channel inside one batch and rolls all of them back on the first failure. The readers share
 * mapResultSet, which tolerates tables lacking the newer optional columns.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 频道信息数据访问层
 */
public class ChannelnfoDAO {
    
    private static final Logger logger = LoggerFactory.getLogger(ChannelnfoDAO.class);
    
    /**
     * Fourteen placeholders in column order; the type column is always written as "channel".
     */
    private static final String UPSERT_SQL = String.join(" ",
            "INSERT OR REPLACE INTO Channelnfor",
            "(civetno, name, desc, img, dialogHomeUrl, dialogHomeLightIconUrl,",
            "dialogHomeDarkIconUrl, datatime, sortId, subscribed, organ, apiDomain, updated_at, type)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
    );

    /**
     * Matches civetno ignoring case via lower on both sides, unlike the exact match in
     * findByCivetno and updateSubscribed.
     */
    private static final String UPDATE_HOME_CONFIG_SQL = String.join(" ",
        "UPDATE Channelnfor SET dialogHomeUrl = ?, dialogHomeLightIconUrl = ?,",
        "dialogHomeDarkIconUrl = ?, updated_at = ? WHERE lower(civetno) = lower(?)"
    );
    
    /**
     * 插入或更新频道信息
     */
    public static boolean upsert(Channelnfor channel) throws SQLException {
        // sortId 0 is stored as NULL rather than 0, subscribed as 1 or 0, and updated_at as the
        // yyyy-mm-dd hh:mm:ss.fffffffff text of Timestamp.toString.
        int count = SQLiteHelper.executeUpdate(UPSERT_SQL,
                channel.getCivetNo(),
                channel.getName(),
                channel.getDesc(),
                channel.getImg(),
                channel.getDialogHomeUrl(),
            channel.getDialogHomeLightIconUrl(),
            channel.getDialogHomeDarkIconUrl(),
                channel.getDatetime(),
                channel.getSortId() == 0 ? null : channel.getSortId(),
                channel.isSubscribed() ? 1 : 0,
                channel.getOrgan(),
                channel.getApiDomain(),
                new Timestamp(System.currentTimeMillis()).toString(),
                "channel"
        );
        
        // True when the statement reports at least one changed row.
        return count > 0;
    }

    public static int updateChannelHomeConfig(String civetNo, Channelnfor channel) throws SQLException {
        if (channel == null) {
            return 0;
        }
        // The channel's own civetNo wins; the parameter is used only when that one is null, empty
        // or whitespace.
        String channelKey = StringUtils.firstNonBlank(channel.getCivetNo(), civetNo);
        // With no usable key nothing runs and 0 is returned, as for a null channel.
        if (StringUtils.isBlank(channelKey)) {
            return 0;
        }
        // Null URLs are written as empty strings, so this update clears a field the caller left
        // unset; the returned count is 0 when no row matches.
        return SQLiteHelper.executeUpdate(UPDATE_HOME_CONFIG_SQL,
            StringUtils.defaultString(channel.getDialogHomeUrl()),
            StringUtils.defaultString(channel.getDialogHomeLightIconUrl()),
            StringUtils.defaultString(channel.getDialogHomeDarkIconUrl()),
            new Timestamp(System.currentTimeMillis()).toString(),
            channelKey
        );
    }
    
    /**
     * 批量插入/更新频道信息
     */
    public static void batchUpsert(List<Channelnfor> channels) throws SQLException {
        if (channels == null || channels.isEmpty()) {
            return;
        }
        
        // Start time for the elapsed figure in the log.
        long t = System.currentTimeMillis();
        SQLiteHelper.beginBatch();
        try {
            for (Channelnfor channel : channels) {
                upsert(channel);
            }
            SQLiteHelper.commitBatch();
            logger.info("[BelieveTrace][ChannelnfoDAO][batchUpsert] done size={} elapsed={}ms", channels.size(), System.currentTimeMillis() - t);
        } catch (SQLException e) {
            // One failing channel undoes the whole list, and the exception is rethrown after the
            // rollback.
            SQLiteHelper.rollbackBatch();
            logger.error("[BelieveTrace][ChannelnfoDAO][batchUpsert] failed size={}", channels.size(), e);
            throw e;
        }
    }
    
    /**
     * 根据 civetno 查询频道信息
     */
    public static Channelnfor findByCivetno(String civetno) throws SQLException {
        String sql = "SELECT * FROM Channelnfor WHERE civetno = ?";
        List<Channelnfor> result = SQLiteHelper.executeQuery(sql, ChannelnfoDAO::mapResultSet, civetno);
        // Only the first matching row is returned, or null when none match.
        return result.isEmpty() ? null : result.get(0);
    }
    
    /**
     * 根据 sortId 分页查询频道列表
     */
    public static List<Channelnfor> findBySortId(int sortId, int limit, int offset) throws SQLException {
        // Pages are ordered by name; for example limit 20 and offset 40 return rows 41 to 60 of
        // that sortId.
        String sql = "SELECT * FROM Channelnfor WHERE sortId = ? ORDER BY name ASC LIMIT ? OFFSET ?";
        return SQLiteHelper.executeQuery(sql, ChannelnfoDAO::mapResultSet, sortId, limit, offset);
    }
    
    /**
     * 查询已订阅的频道列表
     */
    public static List<Channelnfor> findSubscribed() throws SQLException {
        String sql = "SELECT * FROM Channelnfor WHERE subscribed = 1 ORDER BY name ASC";
        return SQLiteHelper.executeQuery(sql, ChannelnfoDAO::mapResultSet);
    }
    
    /**
     * 查询所有不为空的 civetno
     */
    public static List<String> findAllCivetNos() throws SQLException {
        String sql = "SELECT civetno FROM Channelnfor WHERE civetno IS NOT NULL";
        // Maps each row to its civetno string only.
        return SQLiteHelper.executeQuery(sql, rs -> rs.getString("civetno"));
    }
    
    /**
     * 更新订阅状态
     */
    public static int updateSubscribed(String civetNo, boolean subscribed) throws SQLException {
        // Returns the changed-row count, which is 0 when no channel has this civetNo.
        String sql = "UPDATE Channelnfor SET subscribed = ?, updated_at = ? WHERE civetno = ?";
        return SQLiteHelper.executeUpdate(sql, 
                subscribed ? 1 : 0,
                new Timestamp(System.currentTimeMillis()).toString(),
                civetNo
        );
    }
    
    /**
     * 映射 ResultSet 到模型
     */
    private static Channelnfor mapResultSet(ResultSet rs) throws SQLException {
        // Every column read outside a try, such as desc or datatime, must exist; only the guarded
        // columns may be missing.
        Channelnfor channel = new Channelnfor();
        channel.setCivetNo(rs.getString("civetno"));
        channel.setName(rs.getString("name"));
        channel.setDesc(rs.getString("desc"));
        channel.setImg(rs.getString("img"));
        channel.setDialogHomeUrl(rs.getString("dialogHomeUrl"));
        // 兼容旧数据库：如果列不存在，使用默认值
        try {
            // If the column is absent the getter throws, the setter is skipped and the field keeps
            // the value the new Channelnfor started with; the same holds for each guarded column
            // below.
            channel.setDialogHomeLightIconUrl(rs.getString("dialogHomeLightIconUrl"));
        } catch (SQLException e) {
            logger.warn("[BelieveTrace][ChannelnfoDAO][mapResultSet] column 'dialogHomeLightIconUrl' not found, civetno={}, using null", channel.getCivetNo());
        }
        try {
            channel.setDialogHomeDarkIconUrl(rs.getString("dialogHomeDarkIconUrl"));
        } catch (SQLException e) {
            logger.warn("[BelieveTrace][ChannelnfoDAO][mapResultSet] column 'dialogHomeDarkIconUrl' not found, civetno={}, using null", channel.getCivetNo());
        }
        channel.setDatetime(rs.getTimestamp("datatime"));
        // 兼容旧数据库：如果列不存在，使用默认值
        try {
            channel.setSortId(rs.getInt("sortId"));
        } catch (SQLException e) {
            logger.warn("[BelieveTrace][ChannelnfoDAO][mapResultSet] column 'sortId' not found, civetno={}, using 0", channel.getCivetNo());
        }
        // 兼容旧数据库：如果列不存在，使用默认值
        try {
            // Only a stored 1 counts as subscribed; a NULL reads as 0 and so as false.
            channel.setSubscribed(rs.getInt("subscribed") == 1);
        } catch (SQLException e) {
            logger.warn("[BelieveTrace][ChannelnfoDAO][mapResultSet] column 'subscribed' not found, civetno={}, using false", channel.getCivetNo());
        }
        // 兼容旧数据库：如果列不存在，使用默认值
        try {
            channel.setOrgan(rs.getString("organ"));
        } catch (SQLException e) {
            logger.warn("[BelieveTrace][ChannelnfoDAO][mapResultSet] column 'organ' not found, civetno={}, using null", channel.getCivetNo());
        }
        // 兼容旧数据库：如果列不存在，使用默认值
        try {
            channel.setApiDomain(rs.getString("apiDomain"));
        } catch (SQLException e) {
            logger.warn("[BelieveTrace][ChannelnfoDAO][mapResultSet] column 'apiDomain' not found, civetno={}, using null", channel.getCivetNo());
        }
        return channel;
    }
}
