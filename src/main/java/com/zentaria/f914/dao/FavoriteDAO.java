/*
 * Keeps the local copy of favorites in the SQLite table Favorites. Writes keep only entries whose
 * action is 1, pass the send and collect times through FavoriteUtils.normalizeFavoriteTime, and
 * store a type derived from the content. saveAll replaces the whole table, while saveFavorite and
 * saveFavorites upsert. Reads return rows with the newest collect_time first and set action 1 on
 * every loaded entry. SQL failures reach the caller as SQLException, except in clear, which logs
 * the error and swallows it.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FavoriteDAO {
    private static final Logger logger = LoggerFactory.getLogger(FavoriteDAO.class);
    /**
     * Nine placeholders are bound in column order. INSERT OR REPLACE lets a row that clashes on a
     * unique constraint be overwritten instead of failing the insert.
     */
    private static final String UPSERT_SQL = String.join(" ",
            "INSERT OR REPLACE INTO Favorites",
            "(favorite_id, content, msg_from, msg_to, msg_time, collect_time, msg_type, type, room_id)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
    /**
     * These columns must match what the mapping lambdas in getAll and getByRoomId read. DESC
     * ordering puts the most recently collected favorites first.
     */
    private static final String FIND_ALL_SQL = String.join(" ",
            "SELECT favorite_id, content, msg_from, msg_to, msg_time, collect_time, msg_type, room_id",
            "FROM Favorites ORDER BY collect_time DESC");
    private static final String FIND_BY_ROOM_SQL = String.join(" ",
            "SELECT favorite_id, content, msg_from, msg_to, msg_time, collect_time, msg_type, room_id",
            "FROM Favorites WHERE room_id = ? ORDER BY collect_time DESC");

    /**
     * Deletes every row and then inserts the list inside one SQLiteHelper transaction, so
     * afterwards the table holds only the entries whose action is 1. Entries with any other action
     * are dropped, not kept, and an empty list leaves the table empty.
     */
    public static void saveAll(List<Favorite> favorites) throws SQLException {
        SQLiteHelper.executeTransaction(conn -> {
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM Favorites")) {
                del.executeUpdate();
            }
            try (PreparedStatement pstmt = conn.prepareStatement(UPSERT_SQL)) {
                for (Favorite f : favorites) {
                    if (f.getAction() != 1) {
                        continue;
                    }
                    pstmt.setString(1, f.getFavoriteId());
                    pstmt.setString(2, f.getMycontent());
                    pstmt.setString(3, f.getFromjid());
                    pstmt.setString(4, f.getTojid());
                    // Both times go through normalizeFavoriteTime before storage, the same
                    // function getAll and getByRoomId apply when reading.
                    pstmt.setString(5, FavoriteUtils.normalizeFavoriteTime(f.getSenddate()));
                    pstmt.setString(6, FavoriteUtils.normalizeFavoriteTime(f.getDate()));
                    pstmt.setString(7, f.getFtype());
                    // The type column is derived from the content by extractType; it is not taken
                    // from a field of the Favorite.
                    pstmt.setString(8, extractType(f.getMycontent()));
                    pstmt.setString(9, f.getRoomId());
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
            }
        });
    }

    public static List<Favorite> getAll() throws SQLException {
        // Each row becomes a new Favorite. The stored times go through normalizeFavoriteTime again
        // as they are read.
        return SQLiteHelper.executeQuery(FIND_ALL_SQL, rs -> {
            Favorite f = new Favorite();
            f.setFavoriteId(rs.getString("favorite_id"));
            f.setMycontent(rs.getString("content"));
            f.setFromjid(rs.getString("msg_from"));
            f.setTojid(rs.getString("msg_to"));
            f.setSenddate(FavoriteUtils.normalizeFavoriteTime(rs.getString("msg_time")));
            f.setDate(FavoriteUtils.normalizeFavoriteTime(rs.getString("collect_time")));
            f.setFtype(rs.getString("msg_type"));
            f.setRoomId(rs.getString("room_id"));
            f.setAction(1); // 本地一律視為有效
            return f;
        });
    }

    /**
     * Uses the same mapping as getAll, limited to one room_id. The two lambdas must stay in step
     * with each other and with the SELECT column lists.
     */
    public static List<Favorite> getByRoomId(String roomId) throws SQLException {
        return SQLiteHelper.executeQuery(FIND_BY_ROOM_SQL, rs -> {
            Favorite f = new Favorite();
            f.setFavoriteId(rs.getString("favorite_id"));
            f.setMycontent(rs.getString("content"));
            f.setFromjid(rs.getString("msg_from"));
            f.setTojid(rs.getString("msg_to"));
            f.setSenddate(FavoriteUtils.normalizeFavoriteTime(rs.getString("msg_time")));
            f.setDate(FavoriteUtils.normalizeFavoriteTime(rs.getString("collect_time")));
            f.setFtype(rs.getString("msg_type"));
            f.setRoomId(rs.getString("room_id"));
            f.setAction(1);
            return f;
        }, roomId);
    }

    /**
     * A null favorite, or one whose action is not 1, is ignored without error. Otherwise a single
     * upsert runs through executeUpdate, outside any transaction opened here.
     */
    public static void saveFavorite(Favorite favorite) throws SQLException {
        if (favorite == null || favorite.getAction() != 1) {
            return;
        }
        SQLiteHelper.executeUpdate(UPSERT_SQL,
                favorite.getFavoriteId(),
                favorite.getMycontent(),
                favorite.getFromjid(),
                favorite.getTojid(),
                FavoriteUtils.normalizeFavoriteTime(favorite.getSenddate()),
                FavoriteUtils.normalizeFavoriteTime(favorite.getDate()),
                favorite.getFtype(),
                extractType(favorite.getMycontent()),
                favorite.getRoomId());
    }

    /**
     * Upserts without deleting first, unlike saveAll, so rows not in the list stay. Null entries
     * and entries whose action is not 1 are skipped, and the rest go in one batch inside one
     * transaction.
     */
    public static void saveFavorites(List<Favorite> favorites) throws SQLException {
        if (favorites == null || favorites.isEmpty()) {
            return;
        }
        SQLiteHelper.executeTransaction(conn -> {
            try (PreparedStatement pstmt = conn.prepareStatement(UPSERT_SQL)) {
                for (Favorite favorite : favorites) {
                    if (favorite == null || favorite.getAction() != 1) {
                        continue;
                    }
                    pstmt.setString(1, favorite.getFavoriteId());
                    pstmt.setString(2, favorite.getMycontent());
                    pstmt.setString(3, favorite.getFromjid());
                    pstmt.setString(4, favorite.getTojid());
                    pstmt.setString(5, FavoriteUtils.normalizeFavoriteTime(favorite.getSenddate()));
                    pstmt.setString(6, FavoriteUtils.normalizeFavoriteTime(favorite.getDate()));
                    pstmt.setString(7, favorite.getFtype());
                    pstmt.setString(8, extractType(favorite.getMycontent()));
                    pstmt.setString(9, favorite.getRoomId());
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
            }
        });
    }

    /**
     * A failure is logged and swallowed, so a caller gets no signal when the rows were not
     * removed.
     */
    public static void clear() {
        try {
            SQLiteHelper.executeUpdate("DELETE FROM Favorites");
        } catch (SQLException e) {
            logger.error("清除 Favorites 失敗", e);
        }
    }

    /**
     * A null or blank id returns without running any query.
     */
    public static void deleteByFavoriteId(String favoriteId) throws SQLException {
        if (favoriteId == null || favoriteId.isBlank()) {
            return;
        }
        SQLiteHelper.executeUpdate("DELETE FROM Favorites WHERE favorite_id = ?", favoriteId);
    }

    /**
     * This is the single place where the stored type is derived, and saveAll, saveFavorite and
     * saveFavorites all use it.
     */
    private static String extractType(String content) {
        return FavoriteUtils.extractType(content);
    }
}
