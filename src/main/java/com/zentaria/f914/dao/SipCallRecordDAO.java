/*
 * Keeps a local SQLite cache of SIP call records and their contacts, with every row tagged by a
 * trimmed owner scope. Each public method validates the owner first, so a blank scope throws
 * IllegalArgumentException before any database work. Writes run inside
 * SQLiteHelper.executeTransaction. replaceAll rebuilds an owner's whole cache and stamps a sync
 * time, saveOne upserts one record, and clear removes the owner's rows from all three tables.
 * Reads run one LEFT JOIN query and fold the flat rows back into records, each with an ordered
 * contact list.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.SipCallContactInfo;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owner-scoped SIP call cache.
 */
public final class SipCallRecordDAO {
    private static final Logger logger = LoggerFactory.getLogger(SipCallRecordDAO.class);

    /**
     * The placeholder order must match the setters 1 to 9 in insertRecords. OR REPLACE lets a row
     * that conflicts under the table's constraints overwrite the old one instead of failing.
     */
    private static final String INSERT_RECORD_SQL = String.join(" ",
            "INSERT OR REPLACE INTO SipCallRecord",
            "(owner_scope, record_id, accept_desc, duration_time, end_time, start_time,",
            "record_status, room_id, promoter)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

    /**
     * contact_index is assigned by insertRecords as the position among the record's non-null
     * contacts.
     */
    private static final String INSERT_CONTACT_SQL = String.join(" ",
            "INSERT OR REPLACE INTO SipCallRecordContact",
            "(owner_scope, record_id, contact_index, sip_num, user_jid, user_jid_domain, call_type, is_dynamic)",
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

    /**
     * The LEFT JOIN keeps records that have no contacts. start_time is bound as a string, so the
     * DESC sort is textual. Ties fall back to record_id, and each record's contacts come back in
     * their stored index order.
     */
    private static final String FIND_ALL_SQL = String.join(" ",
            "SELECT r.record_id, r.accept_desc, r.duration_time, r.end_time, r.start_time,",
            "r.record_status, r.room_id, r.promoter,",
            "c.contact_index, c.sip_num, c.user_jid, c.user_jid_domain, c.call_type, c.is_dynamic",
            "FROM SipCallRecord r LEFT JOIN SipCallRecordContact c",
            "ON c.owner_scope = r.owner_scope AND c.record_id = r.record_id",
            "WHERE r.owner_scope = ?",
            "ORDER BY r.start_time DESC, r.record_id DESC, c.contact_index ASC");

    private SipCallRecordDAO() {
    }

    /**
     * Rejects a null list with IllegalArgumentException, but only after the owner has been
     * validated. An empty list still wipes the owner's cache and stamps a new sync time.
     */
    public static void replaceAll(String ownerScope, List<SipCallRecordInfo> records) throws SQLException {
        String owner = requireOwner(ownerScope);
        if (records == null) {
            throw new IllegalArgumentException("records must not be null");
        }

        // Deduplication happens before the transaction opens, so the callback only sees records
        // with distinct, non-blank ids.
        Map<String, SipCallRecordInfo> validRecords = validRecordsByIdentity(records);
        SQLiteHelper.executeTransaction(connection -> {
            // Contacts and records for this owner are deleted before the reinsert. Without this,
            // records missing from the new list would survive in the cache.
            try (PreparedStatement deleteContacts = connection.prepareStatement(
                    "DELETE FROM SipCallRecordContact WHERE owner_scope = ?");
                 PreparedStatement deleteRecords = connection.prepareStatement(
                         "DELETE FROM SipCallRecord WHERE owner_scope = ?")) {
                deleteContacts.setString(1, owner);
                deleteContacts.executeUpdate();
                deleteRecords.setString(1, owner);
                deleteRecords.executeUpdate();
            }
            insertRecords(connection, owner, validRecords.values());
            // Upserts the owner's sync row. excluded.last_success_at refers to the value this
            // INSERT tried to write.
            try (PreparedStatement sync = connection.prepareStatement(String.join(" ",
                    "INSERT INTO SipCallRecordSyncState(owner_scope, last_success_at) VALUES (?, ?)",
                    "ON CONFLICT(owner_scope) DO UPDATE SET last_success_at=excluded.last_success_at"))) {
                sync.setString(1, owner);
                sync.setLong(2, System.currentTimeMillis());
                sync.executeUpdate();
            }
        });
    }

    /**
     * A null record or blank id is logged and skipped without error. The sync timestamp is left
     * untouched.
     */
    public static void saveOne(String ownerScope, SipCallRecordInfo record) throws SQLException {
        String owner = requireOwner(ownerScope);
        if (record == null || isBlank(record.getRecordId())) {
            logger.info("[BelieveTrace][SipCallRecordDAO] skip local save because record identity is empty");
            return;
        }
        SQLiteHelper.executeTransaction(connection -> {
            // The record row itself is replaced by INSERT OR REPLACE, but contact rows keyed by
            // index could linger. For example, an old record with 3 contacts saved again with 2
            // would keep index 2 unless that record's contacts are deleted first.
            try (PreparedStatement deleteContacts = connection.prepareStatement(
                    "DELETE FROM SipCallRecordContact WHERE owner_scope = ? AND record_id = ?")) {
                deleteContacts.setString(1, owner);
                deleteContacts.setString(2, record.getRecordId());
                deleteContacts.executeUpdate();
            }
            insertRecords(connection, owner, List.of(record));
        });
    }

    public static List<SipCallRecordInfo> findAll(String ownerScope) throws SQLException {
        return findAllInternal(requireOwner(ownerScope));
    }

    /**
     * On SQLException this logs and returns a new empty list, so callers cannot tell a failed read
     * from an empty cache.
     */
    public static List<SipCallRecordInfo> findAllCached(String ownerScope) {
        String owner = requireOwner(ownerScope);
        try {
            return findAllInternal(owner);
        } catch (SQLException exception) {
            logger.warn("[BelieveTrace][SipCallRecordDAO] load owner-scoped SIP cache failed", exception);
            return new ArrayList<>();
        }
    }

    /**
     * Returns empty both when the owner has no sync row and when the query fails. If rows exist,
     * only the first is used.
     */
    public static OptionalLong lastSuccessfulSyncAt(String ownerScope) {
        String owner = requireOwner(ownerScope);
        try {
            List<Long> rows = SQLiteHelper.executeQuery(
                    "SELECT last_success_at FROM SipCallRecordSyncState WHERE owner_scope = ?",
                    resultSet -> resultSet.getLong(1),
                    new Object[]{owner});
            return rows.isEmpty() ? OptionalLong.empty() : OptionalLong.of(rows.get(0));
        } catch (SQLException exception) {
            logger.warn("[BelieveTrace][SipCallRecordDAO] load SIP sync state failed", exception);
            return OptionalLong.empty();
        }
    }

    /**
     * Also deletes the sync state, so lastSuccessfulSyncAt returns empty for this owner
     * afterwards.
     */
    public static void clear(String ownerScope) throws SQLException {
        String owner = requireOwner(ownerScope);
        SQLiteHelper.executeTransaction(connection -> {
            try (PreparedStatement deleteContacts = connection.prepareStatement(
                    "DELETE FROM SipCallRecordContact WHERE owner_scope = ?");
                 PreparedStatement deleteRecords = connection.prepareStatement(
                         "DELETE FROM SipCallRecord WHERE owner_scope = ?");
                 PreparedStatement deleteSync = connection.prepareStatement(
                         "DELETE FROM SipCallRecordSyncState WHERE owner_scope = ?")) {
                deleteContacts.setString(1, owner);
                deleteContacts.executeUpdate();
                deleteRecords.setString(1, owner);
                deleteRecords.executeUpdate();
                deleteSync.setString(1, owner);
                deleteSync.executeUpdate();
            }
        });
    }

    /**
     * Queues every record and contact into two batches and runs them only after the loop. The
     * record batch runs before the contact batch.
     */
    private static void insertRecords(Connection connection,
                                      String owner,
                                      Iterable<SipCallRecordInfo> records) throws SQLException {
        try (PreparedStatement recordStatement = connection.prepareStatement(INSERT_RECORD_SQL);
             PreparedStatement contactStatement = connection.prepareStatement(INSERT_CONTACT_SQL)) {
            for (SipCallRecordInfo record : records) {
                // Filtered again here because the caller's list may contain entries the callers
                // did not screen.
                if (record == null || isBlank(record.getRecordId())) {
                    continue;
                }
                recordStatement.setString(1, owner);
                recordStatement.setString(2, record.getRecordId());
                recordStatement.setString(3, record.getAcceptDescribe());
                recordStatement.setInt(4, record.getDurationTime());
                recordStatement.setString(5, record.getEndTimeStr());
                recordStatement.setString(6, record.getStarTimeStr());
                recordStatement.setInt(7, record.getRecordStatus());
                recordStatement.setString(8, record.getRoomId());
                recordStatement.setString(9, record.getPromoter());
                recordStatement.addBatch();

                List<SipCallContactInfo> contacts = record.getContactsArr();
                // The record row is already batched at this point, so a record with a null contact
                // list is stored with no contacts.
                if (contacts == null) {
                    continue;
                }
                // Nulls are skipped without consuming an index. For example, contacts [a, null, b]
                // are stored at indices 0 and 1, with no gap.
                int persistedIndex = 0;
                for (SipCallContactInfo contact : contacts) {
                    if (contact == null) {
                        continue;
                    }
                    contactStatement.setString(1, owner);
                    contactStatement.setString(2, record.getRecordId());
                    contactStatement.setInt(3, persistedIndex++);
                    contactStatement.setString(4, contact.getSipNum());
                    contactStatement.setString(5, contact.getUserJid());
                    contactStatement.setString(6, contact.getUserJidDomain());
                    contactStatement.setInt(7, contact.getCallType());
                    contactStatement.setInt(8, contact.getIs_dynamic());
                    contactStatement.addBatch();
                }
            }
            recordStatement.executeBatch();
            contactStatement.executeBatch();
        }
    }

    /**
     * Every joined row lands in a LinkedHashMap keyed by record_id, so records come out in the
     * order they first appear in the query. The record's own fields are read only from its first
     * row.
     */
    private static List<SipCallRecordInfo> findAllInternal(String owner) throws SQLException {
        Map<String, SipCallRecordInfo> grouped = new LinkedHashMap<>();
        SQLiteHelper.executeQuery(FIND_ALL_SQL, resultSet -> {
            String recordId = resultSet.getString("record_id");
            SipCallRecordInfo record = grouped.get(recordId);
            if (record == null) {
                record = new SipCallRecordInfo();
                record.setRecordId(recordId);
                record.setAcceptDescribe(resultSet.getString("accept_desc"));
                record.setDurationTime(resultSet.getInt("duration_time"));
                record.setEndTimeStr(resultSet.getString("end_time"));
                record.setStarTimeStr(resultSet.getString("start_time"));
                record.setRecordStatus(resultSet.getInt("record_status"));
                record.setRoomId(resultSet.getString("room_id"));
                record.setPromoter(resultSet.getString("promoter"));
                grouped.put(recordId, record);
            }

            // LEFT JOIN yields an all-null contact row for records without contacts
            String sipNumber = resultSet.getString("sip_num");
            String userJid = resultSet.getString("user_jid");
            String userJidDomain = resultSet.getString("user_jid_domain");
            if (!isBlank(sipNumber) || !isBlank(userJid) || !isBlank(userJidDomain)) {
                SipCallContactInfo contact = new SipCallContactInfo();
                contact.setRoomId(recordId);
                contact.setSipNum(sipNumber);
                contact.setUserJid(userJid);
                contact.setUserJidDomain(userJidDomain);
                contact.setCallType(resultSet.getInt("call_type"));
                contact.setIs_dynamic(resultSet.getInt("is_dynamic"));
                record.getContactsArr().add(contact);
            }
            // The row mapper's result list is discarded. The real output is built up in the
            // grouped map.
            return null;
        }, new Object[]{owner});
        return new ArrayList<>(grouped.values());
    }

    /**
     * The map is keyed by record id. A later duplicate replaces the earlier value but keeps the
     * first one's position, so [A(v1), B, A(v2)] yields A(v2) then B.
     */
    private static Map<String, SipCallRecordInfo> validRecordsByIdentity(List<SipCallRecordInfo> records) {
        Map<String, SipCallRecordInfo> validRecords = new LinkedHashMap<>();
        for (SipCallRecordInfo record : records) {
            if (record != null && !isBlank(record.getRecordId())) {
                validRecords.put(record.getRecordId(), record);
            }
        }
        return validRecords;
    }

    /**
     * Returns the trimmed value, so " x1 " and "x1" address the same cached rows.
     */
    private static String requireOwner(String ownerScope) {
        if (isBlank(ownerScope)) {
            throw new IllegalArgumentException("ownerScope must not be blank");
        }
        return ownerScope.trim();
    }

    /**
     * Uses String.isBlank, so whitespace-only strings count as blank, just like null.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
