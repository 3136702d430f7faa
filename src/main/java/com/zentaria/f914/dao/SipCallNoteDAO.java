/*
 * Keeps one remark per SIP number in the SipCallNote table, together with a uuid and an updated_at
 * stamp. Reads return either a map of numbers to remarks or a single SipCallNoteInfo.
 * findAllRemarkMapCached and findBySipNum log SQLException and return an empty map or null instead
 * of throwing. saveOrUpdate looks up the existing row to choose between UPDATE and INSERT and to
 * pick the uuid. replaceAll rewrites the whole table inside a SQLiteHelper batch and rolls back on
 * any failure.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.SipCallNoteInfo;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipCallNoteDAO {
    private static final Logger logger = LoggerFactory.getLogger(SipCallNoteDAO.class);
    /**
     * Newest first. If a number has several rows, the older remark later overwrites the value in
     * the LinkedHashMap, while the key keeps the position of the newest row.
     */
    private static final String FIND_ALL_REMARKS_SQL = String.join(" ",
            "SELECT sip_num, remark FROM SipCallNote",
            "WHERE sip_num IS NOT NULL AND trim(sip_num) <> ''",
            "ORDER BY updated_at DESC");

    private SipCallNoteDAO() {
    }

    public static Map<String, String> findAllRemarkMapCached() {
        try {
            return findAllRemarkMap();
        } catch (SQLException ex) {
            logger.warn("load SipCallNote cache failed", ex);
            return new LinkedHashMap<>();
        }
    }

    public static Map<String, String> findAllRemarkMap() throws SQLException {
        Map<String, String> result = new LinkedHashMap<>();
        // The mapper returns null and the returned list is ignored; rows are collected into the
        // map as a side effect. SQLite trim removes only spaces, so isBlank also drops numbers
        // made only of other whitespace, such as a tab.
        SQLiteHelper.executeQuery(FIND_ALL_REMARKS_SQL, rs -> {
            String sipNum = rs.getString("sip_num");
            if (sipNum != null && !sipNum.isBlank()) {
                result.put(sipNum, rs.getString("remark"));
            }
            return null;
        });
        return result;
    }

    /**
     * Returns null for a blank number, for no match and for a query failure, so callers cannot
     * tell a failure from an absent row.
     */
    public static SipCallNoteInfo findBySipNum(String sipNum) {
        if (sipNum == null || sipNum.isBlank()) {
            return null;
        }
        String sql = "SELECT uuid, sip_num, remark FROM SipCallNote WHERE sip_num = ? LIMIT 1";
        try {
            List<SipCallNoteInfo> result = SQLiteHelper.executeQuery(sql, rs -> {
                SipCallNoteInfo info = new SipCallNoteInfo();
                info.setUuid(rs.getString("uuid"));
                info.setSipNum(rs.getString("sip_num"));
                info.setRemark(rs.getString("remark"));
                return info;
            }, sipNum);
            return result.isEmpty() ? null : result.get(0);
        } catch (SQLException ex) {
            logger.warn("find SipCallNote by sipNum failed: {}", sipNum, ex);
            return null;
        }
    }

    public static void saveOrUpdate(String sipNum, String remark) throws SQLException {
        saveOrUpdate(null, sipNum, remark);
    }

    /**
     * The uuid is chosen as the given non-blank uuid, else the existing row's uuid, else a random
     * UUID.
     */
    public static void saveOrUpdate(String uuid, String sipNum, String remark) throws SQLException {
        if (sipNum == null || sipNum.isBlank()) {
            return;
        }
        // findBySipNum returns null when its query fails, so a failed lookup sends this call down
        // the insert path.
        SipCallNoteInfo existing = findBySipNum(sipNum);
        String persistedUuid = uuid;
        if (persistedUuid == null || persistedUuid.isBlank()) {
            persistedUuid = existing != null ? existing.getUuid() : null;
        }
        if (persistedUuid == null || persistedUuid.isBlank()) {
            persistedUuid = UUID.randomUUID().toString();
        }

        if (existing != null) {
            // Keyed by sip_num, so every row with this number gets the new uuid and remark.
            SQLiteHelper.executeUpdate(
                    "UPDATE SipCallNote SET uuid = ?, remark = ?, updated_at = CURRENT_TIMESTAMP WHERE sip_num = ?",
                    persistedUuid,
                    remark,
                    sipNum
            );
            return;
        }

        // If the insert conflicts with a unique constraint, OR REPLACE deletes the conflicting row
        // and inserts this one.
        SQLiteHelper.executeUpdate(
                "INSERT OR REPLACE INTO SipCallNote(uuid, sip_num, remark, updated_at) VALUES (?, ?, ?, CURRENT_TIMESTAMP)",
                persistedUuid,
                sipNum,
                remark
        );
    }

    public static void deleteByPhoneNum(String sipNum) throws SQLException {
        if (sipNum == null || sipNum.isBlank()) {
            return;
        }
        // Removes every row with this number.
        SQLiteHelper.executeUpdate("DELETE FROM SipCallNote WHERE sip_num = ?", sipNum);
    }

    public static void replaceAll(List<SipCallNoteInfo> notes) throws SQLException {
        // The delete and all inserts run as one batch, so a failure restores the old table. For
        // example, a null list throws NullPointerException after the delete, which is rolled back
        // and rethrown. Notes are inserted with their uuid as given, without the uuid generation
        // that saveOrUpdate performs.
        SQLiteHelper.beginBatch();
        try {
            SQLiteHelper.executeUpdate("DELETE FROM SipCallNote");
            for (SipCallNoteInfo note : notes) {
                SQLiteHelper.executeUpdate(
                        "INSERT OR REPLACE INTO SipCallNote(uuid, sip_num, remark, updated_at) VALUES (?, ?, ?, CURRENT_TIMESTAMP)",
                        note.getUuid(),
                        note.getSipNum(),
                        note.getRemark()
                );
            }
            SQLiteHelper.commitBatch();
        } catch (SQLException | RuntimeException ex) {
            SQLiteHelper.rollbackBatch();
            throw ex;
        }
    }
}
