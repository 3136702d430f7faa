/*
 * Stores and queries the members of multi-user chat rooms in the SQLite table MUCItemMember. Every
 * read maps all eleven columns into a MUCItemMember in the same column order. A member can be
 * found by full jid, by nickname or by user number. A user number matches any jid that starts with
 * that number followed by "@", through an escaped LIKE prefix pattern built by escapeLike.
 * Nicknames pass through MucNicknameUtils before they are stored, and nick and fn receive the same
 * value on every nickname update.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.util.MucNicknameUtils;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class MUCItemMemberDAO {
    /**
     * INSERT OR REPLACE deletes any existing row that conflicts on a uniqueness constraint and
     * inserts the new one in its place, so all eleven columns are rewritten from the passed
     * member.
     */
    private static final String UPSERT_SQL = String.join(" ",
            "INSERT OR REPLACE INTO MUCItemMember",
            "(roomJid, jid, affiliation, role, rawNick, nick, fn, head, jobStatus, datatime, orderBy)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    /**
     * roomJid is compared case-insensitively. jid is matched against a prefix pattern in which
     * backslash is the escape character, and only the first matching row is returned.
     */
    private static final String FIND_BY_USER_NO_SQL = String.join(" ",
            "SELECT * FROM MUCItemMember",
            "WHERE roomJid = ? COLLATE NOCASE AND jid LIKE ? ESCAPE '\\' LIMIT 1");
    /**
     * Unlike the lookup above, this compares roomJid without NOCASE.
     */
    private static final String DELETE_BY_USER_NO_SQL = String.join(" ",
            "DELETE FROM MUCItemMember",
            "WHERE roomJid = ? AND jid LIKE ? ESCAPE '\\'");
    /**
     * Takes six parameters: the trimmed name is compared with nick, rawNick and fn, then the
     * normalized name with nick and fn. Any member in the room whose name matches either form is
     * deleted.
     */
    private static final String DELETE_BY_DISPLAY_NAME_SQL = String.join(" ",
            "DELETE FROM MUCItemMember WHERE roomJid = ? COLLATE NOCASE",
            "AND (nick = ? COLLATE NOCASE OR rawNick = ? COLLATE NOCASE",
            "OR fn = ? COLLATE NOCASE OR nick = ? COLLATE NOCASE OR fn = ? COLLATE NOCASE)");
    /**
     * These three updates match on jid alone, so they change the member's row in every room it
     * belongs to.
     */
    private static final String UPDATE_PROFILE_SQL = String.join(" ",
            "UPDATE MUCItemMember SET nick = ?, fn = ?, head = ? WHERE jid = ?");
    private static final String UPDATE_NICK_SQL = String.join(" ",
            "UPDATE MUCItemMember SET nick = ?, fn = ? WHERE jid = ?");
    private static final String UPDATE_HEAD_SQL = String.join(" ",
            "UPDATE MUCItemMember SET head = ? WHERE jid = ?");
    private static final String UPDATE_NICK_BY_USER_NO_SQL = String.join(" ",
            "UPDATE MUCItemMember SET nick = ?, fn = ?",
            "WHERE roomJid = ? COLLATE NOCASE AND jid LIKE ? ESCAPE '\\'");
    /**
     * COALESCE turns null columns into '' so that lower() and LIKE still compare them. The lowered
     * fn, nick and jid are each tested against the same pattern, and the results are ordered by
     * room, then orderBy, then datatime.
     */
    private static final String FIND_BY_KEYWORD_SQL = String.join(" ",
            "SELECT * FROM MUCItemMember",
            "WHERE lower(COALESCE(fn, '')) LIKE ? ESCAPE '\\'",
            "OR lower(COALESCE(nick, '')) LIKE ? ESCAPE '\\'",
            "OR lower(COALESCE(jid, '')) LIKE ? ESCAPE '\\'",
            "ORDER BY roomJid, orderBy, datatime LIMIT ?");

    /**
     * The stored rawNick comes from the member's raw nick and jid. The display nick uses the
     * member's nick, or that rawNick when the nick is blank. fn is stored exactly as given.
     */
    public static void upsert(MUCItemMember member) throws SQLException {
        String rawNick = MucNicknameUtils.toStoredRawNick(member.getRawNick(), member.getJid());
        String displayNick = MucNicknameUtils.toDisplayName(
                StringUtils.defaultIfBlank(member.getNick(), rawNick), member.getJid());

        SQLiteHelper.executeUpdate(UPSERT_SQL,
                member.getRoomJid(), member.getJid(), member.getAffiliation(),
                member.getRole(), rawNick, displayNick,
                member.getFn(), member.getHead(),
                member.getJobStatus(), member.getDatatime(), member.getOrderBy());
    }
    
    /**
     * Both roomJid and jid are matched case-insensitively, and only the first matching row is
     * returned.
     */
    public static Optional<MUCItemMember> findByRoomAndJid(String roomJid, String jid) throws SQLException {
        String sql = "SELECT * FROM MUCItemMember WHERE roomJid = ? COLLATE NOCASE AND jid = ? COLLATE NOCASE";
        List<MUCItemMember> result = SQLiteHelper.executeQuery(sql, rs -> new MUCItemMember(
                rs.getString("roomJid"), rs.getString("jid"), rs.getString("affiliation"),
                rs.getString("role"), rs.getString("rawNick"), rs.getString("nick"),
                rs.getString("fn"), rs.getString("head"), rs.getString("jobStatus"),
                rs.getTimestamp("datatime"), rs.getInt("orderBy")
        ), roomJid, jid);
        return result.isEmpty() ? Optional.empty() : Optional.of(result.get(0));
    }

    /**
     * The nickname is bound twice so that it can match either the display nick or rawNick.
     */
    public static Optional<MUCItemMember> findByRoomAndNick(String roomJid, String nick) throws SQLException {
        String sql = "SELECT * FROM MUCItemMember WHERE roomJid = ? COLLATE NOCASE AND (nick = ? COLLATE NOCASE OR rawNick = ? COLLATE NOCASE)";
        List<MUCItemMember> result = SQLiteHelper.executeQuery(sql, rs -> new MUCItemMember(
                rs.getString("roomJid"), rs.getString("jid"), rs.getString("affiliation"),
                rs.getString("role"), rs.getString("rawNick"), rs.getString("nick"),
                rs.getString("fn"), rs.getString("head"), rs.getString("jobStatus"),
                rs.getTimestamp("datatime"), rs.getInt("orderBy")
        ), roomJid, nick, nick);
        return result.isEmpty() ? Optional.empty() : Optional.of(result.get(0));
    }
    
    public static Optional<MUCItemMember> findByRoomAndUserNo(String roomJid, String userNo) throws SQLException {
        String normalizedUserNo = StringUtils.trimToEmpty(userNo);
        // A blank or null number returns empty without running a query, because the pattern "@%"
        // would match every member of the room.
        if (normalizedUserNo.isEmpty()) return Optional.empty();
        // With userNo " 12 ", the bound pattern is "12@%", which matches "12@host" but not
        // "123@host".
        List<MUCItemMember> result = SQLiteHelper.executeQuery(
                FIND_BY_USER_NO_SQL, rs -> new MUCItemMember(
                        rs.getString("roomJid"), rs.getString("jid"),
                        rs.getString("affiliation"), rs.getString("role"),
                        rs.getString("rawNick"), rs.getString("nick"),
                        rs.getString("fn"), rs.getString("head"),
                        rs.getString("jobStatus"), rs.getTimestamp("datatime"),
                        rs.getInt("orderBy")), roomJid, escapeLike(normalizedUserNo) + "@%");
        return result.isEmpty() ? Optional.empty() : Optional.of(result.get(0));
    }
    
    public static List<MUCItemMember> findByRoomJid(String roomJid) throws SQLException {
        // roomJid is compared exactly here, without NOCASE.
        String sql = "SELECT * FROM MUCItemMember WHERE roomJid = ? ORDER BY orderBy,datatime";
        return SQLiteHelper.executeQuery(sql, rs -> new MUCItemMember(
                rs.getString("roomJid"), rs.getString("jid"), rs.getString("affiliation"),
                rs.getString("role"), rs.getString("rawNick"), rs.getString("nick"),
                rs.getString("fn"), rs.getString("head"), rs.getString("jobStatus"),
                rs.getTimestamp("datatime"), rs.getInt("orderBy")
        ), roomJid);
    }
    
    public static List<MUCItemMember> findFourByRoomJid(String roomJid) throws SQLException {
        // Returns the first four members in the same order that findByRoomJid uses.
        String sql = "SELECT * FROM MUCItemMember WHERE roomJid = ? ORDER BY orderBy,datatime limit 4";
        return SQLiteHelper.executeQuery(sql, rs -> new MUCItemMember(
                rs.getString("roomJid"), rs.getString("jid"), rs.getString("affiliation"),
                rs.getString("role"), rs.getString("rawNick"), rs.getString("nick"),
                rs.getString("fn"), rs.getString("head"), rs.getString("jobStatus"),
                rs.getTimestamp("datatime"), rs.getInt("orderBy")
        ), roomJid);
    }
    
    public static int deleteByRoomAndJid(String roomJid, String jid) throws SQLException {
        // Exact match on both columns. Returns the number of rows deleted, which is 0 when none
        // match.
        return SQLiteHelper.executeUpdate("DELETE FROM MUCItemMember WHERE roomJid = ? AND jid = ?", roomJid, jid);
    }
    
    /**
     * The pattern ends in "@%", so user number "12" does not delete "123@...". A blank
     * number deletes nothing and returns 0.
     */
    public static int deleteByRoomAndUserNO(String roomJid, String UserNO) throws SQLException {
        // Trimming lets " 12 " remove the same rows that "12" removes.
        String normalizedUserNo = StringUtils.trimToEmpty(UserNO);
        if (normalizedUserNo.isEmpty()) return 0;
        return SQLiteHelper.executeUpdate(DELETE_BY_USER_NO_SQL, roomJid, escapeLike(normalizedUserNo) + "@%");
    }
    public static int deleteByRoomAndDisplayName(String roomJid, String displayName) throws SQLException {
        String rawName = StringUtils.trimToEmpty(displayName);
        // The trimmed text is passed as both arguments of toDisplayName, so that text serves as
        // the fallback as well.
        String normalizedName = MucNicknameUtils.toDisplayName(rawName, rawName);
        return SQLiteHelper.executeUpdate(DELETE_BY_DISPLAY_NAME_SQL, roomJid,
                rawName, rawName, rawName, normalizedName, normalizedName);
    }
    public static int deleteByRoomJid(String roomJid) throws SQLException {
        return SQLiteHelper.executeUpdate("DELETE FROM MUCItemMember WHERE roomJid = ?", roomJid);
    }

    public static void updateMemberProfile(String jid, String newNick, String newHead) throws SQLException {
        // The statement depends on which arguments are non-null. A new nick is written to both
        // nick and fn, and when both arguments are null nothing runs.
        if (newNick != null && newHead != null) {
			SQLiteHelper.executeUpdate(UPDATE_PROFILE_SQL, newNick, newNick, newHead, jid);
        } else if (newNick != null) {
			SQLiteHelper.executeUpdate(UPDATE_NICK_SQL, newNick, newNick, jid);
        } else if (newHead != null) {
			SQLiteHelper.executeUpdate(UPDATE_HEAD_SQL, newHead, jid);
        }
    }

    public static void updateRoomMemberNickname(String roomJid, String jid, String newNick) throws SQLException {
        // jid is the fallback argument of toDisplayName. The result goes into both nick and fn,
        // matched case-insensitively on room and jid.
        String displayNick = MucNicknameUtils.toDisplayName(newNick, jid);
        SQLiteHelper.executeUpdate(
                "UPDATE MUCItemMember SET nick = ?, fn = ? WHERE roomJid = ? COLLATE NOCASE AND jid = ? COLLATE NOCASE",
                displayNick, displayNick, roomJid, jid);
    }

    public static void updateRoomMemberNicknameByUserNo(String roomJid, String userNo, String newNick) throws SQLException {
        String normalizedUserNo = StringUtils.trimToEmpty(userNo);
        if (normalizedUserNo.isEmpty()) return;
        // The user number serves as the fallback argument here, because no full jid is known.
        String displayNick = MucNicknameUtils.toDisplayName(newNick, normalizedUserNo);
        SQLiteHelper.executeUpdate(UPDATE_NICK_BY_USER_NO_SQL, displayNick, displayNick, roomJid, escapeLike(normalizedUserNo) + "@%");
    }

    public static List<MUCItemMember> findByKeyword(String keyword, int limit) throws SQLException {
        // A blank or null keyword returns a new empty list without querying.
        if (StringUtils.isBlank(keyword)) return new ArrayList<>();
        // Lowercases with Locale.ROOT to match the lower() calls in the SQL. For example "A_b"
        // becomes "%a\_b%", so the underscore only matches itself.
        String q = "%" + escapeLike(keyword.toLowerCase(java.util.Locale.ROOT)) + "%";
		return SQLiteHelper.executeQuery(FIND_BY_KEYWORD_SQL, rs -> new MUCItemMember(
                rs.getString("roomJid"), rs.getString("jid"), rs.getString("affiliation"),
                rs.getString("role"), rs.getString("rawNick"), rs.getString("nick"),
                rs.getString("fn"), rs.getString("head"), rs.getString("jobStatus"),
                rs.getTimestamp("datatime"), rs.getInt("orderBy")
		), q, q, q, limit);
    }

    /**
     * Backslashes must be escaped first. Otherwise the backslashes added before % and _ would be
     * doubled again. For example "5%_\" becomes "5\%\_\\".
     */
    private static String escapeLike(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
