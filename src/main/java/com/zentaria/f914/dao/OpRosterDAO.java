/*
 * Reads and writes roster entries in the Roster table. Rows are written with INSERT OR REPLACE,
 * changed in place by status updates, and read through several filtered queries. Each read maps
 * every row to OpRoster with the same column mapping.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.OpRoster;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.util.List;

public class OpRosterDAO {

    private static final String UPSERT_SQL = String.join(" ",
            "INSERT OR REPLACE INTO Roster",
            "(targetJid, targetName, fromJid, toJid, type, subscription, opType, addWay, datatime, orderBy)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

    /**
     * Unlike UPSERT_SQL this leaves out addWay. Because REPLACE deletes the clashing row before
     * inserting, a replaced row loses its previous addWay and gets the column default.
     */
    private static final String UPSERT_DELETE_SQL = String.join(" ",
            "INSERT OR REPLACE INTO Roster",
            "(targetJid, targetName, fromJid, toJid, type, subscription, opType, datatime, orderBy)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

    public static int upsert(OpRoster roster) throws SQLException {

        // Only the target jid is lower-cased, using the default locale. A null target jid throws
        // NullPointerException before any SQL runs.
        return SQLiteHelper.executeUpdate(UPSERT_SQL,
                roster.getTargetJid().toLowerCase(),
                roster.getTargetName(),
                roster.getFromJid(),
                roster.getToJid(),
                roster.getType(),
                roster.getSubscription(),
                roster.getOpType(),
                roster.getAddWay(),
                roster.getDatetime(),
                roster.getOrderBy()
        );
    }

    public static int upsertDel(OpRoster roster) throws SQLException {
        // The target jid is written exactly as given here, without lower-casing.
        return SQLiteHelper.executeUpdate(UPSERT_DELETE_SQL,
                roster.getTargetJid(),
                roster.getTargetName(),
                roster.getFromJid(),
                roster.getToJid(),
                roster.getType(),
                roster.getSubscription(),
                roster.getOpType(),
                roster.getDatetime(),
                roster.getOrderBy()
        );
    }

    public static List<OpRoster> findAllOrderByTimeDesc() throws SQLException {
        // Sorts by orderBy ascending, then by datatime descending among equal orderBy values, and
        // returns at most 20 rows.
        String sql = "SELECT * FROM Roster ORDER BY orderBy,datatime DESC limit 20";
        return SQLiteHelper.executeQuery(sql,
                rs -> new OpRoster(
                        rs.getString("targetJid"),
                        rs.getString("targetName"),
                        rs.getString("fromJid"),
                        rs.getString("toJid"),
                        rs.getString("type"),
                        rs.getTimestamp("datatime"),
                        rs.getString("opType"),
                        rs.getString("subscription"),
                        rs.getString("addWay"),
                        rs.getInt("orderBy")
                )
        );
    }

    public static OpRoster findByTargetJid(String targetJid) throws SQLException {
        // Uses an exact, case-sensitive match on targetJid and returns the first row or null.
        String sql = "SELECT * FROM Roster WHERE targetJid = ?";
        List<OpRoster> result = SQLiteHelper.executeQuery(sql,
                rs -> new OpRoster(
                        rs.getString("targetJid"),
                        rs.getString("targetName"),
                        rs.getString("fromJid"),
                        rs.getString("toJid"),
                        rs.getString("type"),
                        rs.getTimestamp("datatime"),
                        rs.getString("opType"),
                        rs.getString("subscription"),
                        rs.getString("addWay"),
                        rs.getInt("orderBy")
                ),
                targetJid
        );
        return result.isEmpty() ? null : result.get(0);
    }

    public static int findCountByAdd() throws SQLException {
        String sql = "select count(*) AS total from Roster where subscription='to'";
        // count(*) always yields exactly one row, so get(0) is always present and is 0 for an
        // empty table.
        return SQLiteHelper.executeQuery(sql, rs -> rs.getInt("total")).get(0);
    }

    public static List<OpRoster> findUserByAdd() throws SQLException {
        String sql = "select * from Roster where subscription='to'";
        return SQLiteHelper.executeQuery(sql,
                rs -> new OpRoster(
                        rs.getString("targetJid"),
                        rs.getString("targetName"),
                        rs.getString("fromJid"),
                        rs.getString("toJid"),
                        rs.getString("type"),
                        rs.getTimestamp("datatime"),
                        rs.getString("opType"),
                        rs.getString("subscription"),
                        rs.getString("addWay"),
                        rs.getInt("orderBy")
                )
        );
    }

    public static List<OpRoster> findAcceptedFriends() throws SQLException {
        // Both columns go through lower(), so stored case does not matter; the 'OtherAccepted'
        // written by updateInitRoster matches here.
        String sql = String.join(" ",
                "SELECT *",
                "FROM Roster",
                "WHERE lower(subscription) = 'both'",
                "AND lower(opType) IN ('accepted', 'otheraccepted')");
        return SQLiteHelper.executeQuery(sql,
                rs -> new OpRoster(
                        rs.getString("targetJid"),
                        rs.getString("targetName"),
                        rs.getString("fromJid"),
                        rs.getString("toJid"),
                        rs.getString("type"),
                        rs.getTimestamp("datatime"),
                        rs.getString("opType"),
                        rs.getString("subscription"),
                        rs.getString("addWay"),
                        rs.getInt("orderBy")
                )
        );
    }

    public static int updateInitRoster(String targetJid) throws SQLException {
        // Matches targetJid exactly, as stored, and returns the number of updated rows.
        return SQLiteHelper.executeUpdate("update Roster set subscription='both',opType='OtherAccepted' where targetJid= ?", targetJid);
    }

    public static int markDeleted(String targetJid) throws SQLException {
        // datatime is set to epoch milliseconds, and the target jid is matched case-insensitively
        // on both sides.
        return SQLiteHelper.executeUpdate(
                "update Roster set type='unsubscribe', subscription='refuse', opType='targetRefuse', datatime=? where lower(targetJid)=lower(?)",
                System.currentTimeMillis(),
                targetJid
        );
    }
}
