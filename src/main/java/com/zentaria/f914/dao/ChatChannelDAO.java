/*
 * Stores the chat list rows of the SQLite ChatChannel table, lists them in pinned-then-recent
 * order, and repairs malformed or duplicate rows. A per-thread batch cache, opened with
 * beginBatchCache and closed with clearBatchCache, lets findById skip repeat queries; insert,
 * update and the deletes keep it current. updateCoalesced keeps one pending snapshot per room in
 * two concurrent maps, and a single background thread writes only the snapshot scheduled last for
 * each room. The repair methods rewrite rows through insert, update and exact-id deletes, and the
 * case-variant merge also moves Messages rows onto the surviving id.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ChatChannelDAO {

    /**
     * The coalescing window: a room's write runs this long after its last updateCoalesced call,
     * unless a newer call replaces it first.
     */
    private static final long COALESCED_UPDATE_DELAY_MS = 250L;
    /**
     * The wait before retrying a flush that found offline-sync persistence deferred. The retry
     * keeps its original deadline, so a newer updateCoalesced call still cancels it.
     */
    private static final long COALESCED_UPDATE_DEFERRED_RETRY_MS = 500L;

    /**
     * Each thread gets its own map, which exists only between beginBatchCache and clearBatchCache.
     * A key mapped to null records a confirmed miss, which is different from an absent key.
     */
    private static final ThreadLocal<Map<String, ChatChannel>> BATCH_CACHE =
            new ThreadLocal<Map<String, ChatChannel>>();
    /**
     * A single daemon thread, so flushes run one at a time and never overlap for the same room.
     */
    private static final ScheduledExecutorService COALESCED_UPDATE_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "chat-channel-update-coalescer");
                t.setDaemon(true);
                return t;
            });
    /**
     * Holds the newest snapshot for each room id, keyed by the id as the caller passed it, before
     * canonicalization. Callers write it and the executor thread reads it, hence the concurrent
     * map.
     */
    private static final Map<String, ChatChannel> COALESCED_PENDING = new ConcurrentHashMap<String, ChatChannel>();
    /**
     * The deadline of the most recent schedule per room. A flush writes only when its own deadline
     * still equals this value.
     */
    private static final Map<String, Long> COALESCED_DEADLINE = new ConcurrentHashMap<String, Long>();

    /**
     * Pinned rows come first, the oldest pin first, with pinnedAt falling back to time. The CASE
     * yields NULL for unpinned rows, so those fall through to newest time and then to id without
     * regard to case. A NULL isPinned counts as unpinned.
     */
    private static final String CHAT_CHANNEL_ORDER_BY = " ORDER BY COALESCE(isPinned, 0) DESC, "
            + "CASE WHEN COALESCE(isPinned, 0) = 1 THEN COALESCE(pinnedAt, time) END ASC, "
            + "time DESC, id COLLATE NOCASE ASC ";

    /**
     * Matched against lower(id), so these entries must stay lowercase to be excluded in SQL.
     */
    private static final java.util.List<String> IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS = java.util.Arrays.asList(
            "systemadmin@ecomopenfire",
            "civet_systemnotification@ecomopenfire",
            "believe_systemnotification@ecomopenfire"
    );

    /**
     * Keeps an existing map when called again, so a nested begin does not discard entries cached
     * by the outer one. The caller must call clearBatchCache on the same thread to release the
     * map.
     */
    public static void beginBatchCache() {
        if (BATCH_CACHE.get() == null) {
            BATCH_CACHE.set(new HashMap<String, ChatChannel>());
        }
    }

    public static void clearBatchCache() {
        BATCH_CACHE.remove();
    }

    /**
     * Returns null both for a recorded miss and when no batch is active, so callers tell the cases
     * apart with containsCachedKey.
     */
    private static ChatChannel getCached(String id) {
        Map<String, ChatChannel> cache = BATCH_CACHE.get();
        return cache == null ? null : cache.get(normalizeLookupId(id));
    }

    private static void cache(ChatChannel channel) {
        if (channel == null) {
            return;
        }
        Map<String, ChatChannel> cache = BATCH_CACHE.get();
        if (cache != null) {
            cache.put(normalizeLookupId(channel.getId()), channel);
        }
    }

    /**
     * Stores null under the id so later findById calls in the batch return null without querying
     * again.
     */
    private static void cacheMiss(String id) {
        Map<String, ChatChannel> cache = BATCH_CACHE.get();
        if (cache != null && id != null) {
            cache.put(normalizeLookupId(id), null);
        }
    }

    private static boolean containsCachedKey(String id) {
        Map<String, ChatChannel> cache = BATCH_CACHE.get();
        return cache != null && cache.containsKey(normalizeLookupId(id));
    }

    /**
     * Every cache key and most id parameters go through this one canonicalization, so cached
     * entries and stored ids agree.
     */
    private static String normalizeLookupId(String id) {
        return MessageOwnershipResolver.canonicalizeRoomId(id);
    }

    /**
     * System notification rooms are excluded twice: in SQL by the listed ids, then in Java by
     * ChatBelieve's check, which also drops null rows.
     */
    public static List<ChatChannel> findAllOrderByTimeDesc() throws SQLException {
        String sql = "SELECT * FROM ChatChannel "
                + "WHERE lower(id) NOT IN (?, ?, ?)"
                + CHAT_CHANNEL_ORDER_BY;
        return filterIgnorableSystemNotificationRooms(SQLiteHelper.executeQuery(sql, rs -> mapChatChannel(rs),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(0),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(1),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(2)));
    }

    /**
     * limit and offset are bound after the three excluded ids, in the same order as the
     * placeholders.
     */
    public static List<ChatChannel> findPageOrderByTimeDesc(int limit, int offset) throws SQLException {
        String sql = "SELECT * FROM ChatChannel "
                + "WHERE lower(id) NOT IN (?, ?, ?)"
                + CHAT_CHANNEL_ORDER_BY
                + " LIMIT ? OFFSET ?";
        return filterIgnorableSystemNotificationRooms(SQLiteHelper.executeQuery(sql, rs -> mapChatChannel(rs),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(0),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(1),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(2),
                limit, offset));
    }

    /**
     * Keeps rows that are neither chatType 'channel' nor public_ ids. A row whose chatType is NULL
     * fails the <> test in SQL, so it is left out here, and it appears on the channel page only
     * when its id matches public_.
     */
    public static List<ChatChannel> findChatPageOrderByTimeDesc(int limit, int offset) throws SQLException {
        String sql = "SELECT * FROM ChatChannel "
                + "WHERE chatType <> ? AND lower(id) NOT LIKE ? "
                + "AND lower(id) NOT IN (?, ?, ?)"
                + CHAT_CHANNEL_ORDER_BY
                + " LIMIT ? OFFSET ?";
        return filterIgnorableSystemNotificationRooms(SQLiteHelper.executeQuery(sql, rs -> mapChatChannel(rs),
                "channel", "public_%",
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(0),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(1),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(2),
                limit, offset));
    }

    /**
     * The complement of the chat page: rows of type 'channel' plus any id starting with public_,
     * whatever its chatType.
     */
    public static List<ChatChannel> findChannelPageOrderByTimeDesc(int limit, int offset) throws SQLException {
        String sql = "SELECT * FROM ChatChannel "
                + "WHERE (chatType = ? OR lower(id) LIKE ?) "
                + "AND lower(id) NOT IN (?, ?, ?)"
                + CHAT_CHANNEL_ORDER_BY
                + " LIMIT ? OFFSET ?";
        return filterIgnorableSystemNotificationRooms(SQLiteHelper.executeQuery(sql, rs -> mapChatChannel(rs),
                "channel", "public_%",
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(0),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(1),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(2),
                limit, offset));
    }
    /**
     * Replaces any row that conflicts on a unique key, so it works both as a create and as a full
     * overwrite.
     */
    public static int insert(ChatChannel channel) throws SQLException {
        // This changes the caller's object, so after the call its id is the canonical form.
        channel.setId(normalizeLookupId(channel.getId()));
        String sql = "INSERT OR REPLACE INTO ChatChannel (id, chatType, title, content, time, isGroup, img, unreadCount, lastReadAt, isPinned, pinnedAt, notificationEnabled) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        int updated = SQLiteHelper.executeUpdate(sql,
                channel.getId(),
                channel.getChatType(),
                channel.getTitle(),
                channel.getContent(),
                channel.getTime(),
                channel.isGroup(),
                channel.getImg(),
                channel.getUnreadCount(),
                channel.getLastReadAt(),
                toDbPinnedValue(channel),
                channel.getPinnedAt(),
                toDbNotificationEnabledValue(channel));
        // Runs only after a successful write, so the batch cache never holds a row the database
        // rejected.
        cache(channel);
        return updated;
    }

    /**
     * Writes every column but id and returns the number of rows changed. It returns 0 and inserts
     * nothing when no row matches.
     */
    public static int update(ChatChannel channel) throws SQLException {
        channel.setId(normalizeLookupId(channel.getId()));
        // trim(id) with NOCASE also matches stored ids that carry surrounding spaces or differ in
        // case from the canonical id.
        String sql = "UPDATE ChatChannel SET chatType = ?, title = ?, content = ?, time = ?, isGroup = ?, img = ?, unreadCount = ?, lastReadAt = ?, isPinned = ?, pinnedAt = ?, notificationEnabled = ? WHERE trim(id) = ? COLLATE NOCASE";
        int updated = SQLiteHelper.executeUpdate(sql,
                channel.getChatType(),
                channel.getTitle(),
                channel.getContent(),
                channel.getTime(),
                channel.isGroup(),
                channel.getImg(),
                channel.getUnreadCount(),
                channel.getLastReadAt(),
                toDbPinnedValue(channel),
                channel.getPinnedAt(),
                toDbNotificationEnabledValue(channel),
                channel.getId());
        cache(channel);
        return updated;
    }

    /**
     * Inside an active SQLiteHelper batch the write happens at once on the caller's thread,
     * joining that batch rather than waiting for the executor. Otherwise the call returns at once
     * and the write happens later.
     */
    public static void updateCoalesced(ChatChannel channel) {
        if (channel == null || channel.getId() == null) {
            return;
        }
        if (SQLiteHelper.isBatchActive()) {
            try {
                update(channel);
            } catch (SQLException e) {
                // Write failures are ignored here.
            }
            return;
        }
        final String roomId = channel.getId();
        // A snapshot, so setter calls the caller makes after this point do not change what gets
        // written.
        COALESCED_PENDING.put(roomId, snapshot(channel));
        final long deadline = System.currentTimeMillis() + COALESCED_UPDATE_DELAY_MS;
        COALESCED_DEADLINE.put(roomId, deadline);
        // Example: calls at t=0 and t=100 set deadlines 250 and 350. The flush at 250 sees 350
        // stored and returns, and the flush at 350 writes the t=100 snapshot.
        COALESCED_UPDATE_EXECUTOR.schedule(() -> flushCoalescedUpdate(roomId, deadline),
                COALESCED_UPDATE_DELAY_MS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * If two calls land in the same millisecond, both flushes match the deadline. The first
     * removes the snapshot, and the second finds null and returns.
     */
    private static void flushCoalescedUpdate(String roomId, long deadline) {
        // Only the most recently scheduled flush for a room performs the write.
        Long latestDeadline = COALESCED_DEADLINE.get(roomId);
        if (latestDeadline == null || latestDeadline.longValue() != deadline) {
            return;
        }
        // Rescheduling with the same deadline keeps this flush valid until a newer updateCoalesced
        // call overwrites the stored deadline.
        if (isNonCriticalWriteDeferred()) {
            COALESCED_UPDATE_EXECUTOR.schedule(() -> flushCoalescedUpdate(roomId, latestDeadline),
                    COALESCED_UPDATE_DEFERRED_RETRY_MS,
                    TimeUnit.MILLISECONDS);
            return;
        }
        // The snapshot is removed before the write, so a write that fails is dropped rather than
        // retried.
        ChatChannel latest = COALESCED_PENDING.remove(roomId);
        COALESCED_DEADLINE.remove(roomId);
        if (latest == null) {
            return;
        }
        try {
            update(latest);
        } catch (SQLException e) {
            // Write failures are ignored here.
        }
    }

    /**
     * Copies the display fields strTime and imgAvatar as well, although update persists neither.
     */
    private static ChatChannel snapshot(ChatChannel channel) {
        ChatChannel snapshot = new ChatChannel(
                channel.getId(),
                channel.getChatType(),
                channel.getTitle(),
                channel.getContent(),
                channel.getTime(),
                channel.isGroup(),
                channel.getImg(),
                channel.getUnreadCount(),
                channel.getLastReadAt());
        snapshot.setStrTime(channel.getStrTime());
        snapshot.setImgAvatar(channel.getImgAvatar());
        snapshot.setPinned(channel.isPinned());
        snapshot.setPinnedAt(channel.getPinnedAt());
        snapshot.setNotificationEnabled(channel.getNotificationEnabled());
        return snapshot;
    }

    /**
     * Any exception from the session manager counts as not deferred, so the pending write goes
     * ahead.
     */
    private static boolean isNonCriticalWriteDeferred() {
        try {
            return BelieveManager.getSessionManager() != null
                    && BelieveManager.getSessionManager().isOfflineSyncPersistenceDeferred();
        } catch (Exception ex) {
            return false;
        }
    }
    /**
     * Within a batch, a hit or a recorded miss returns without querying. Outside a batch, every
     * call queries the database.
     */
    public static ChatChannel findById(String id) throws SQLException {
        id = normalizeLookupId(id);
        if (containsCachedKey(id)) {
            return getCached(id);
        }
        String sql = "SELECT * FROM ChatChannel WHERE id = ? COLLATE NOCASE";
        List<ChatChannel> result = SQLiteHelper.executeQuery(sql, rs -> mapChatChannel(rs), id);
        ChatChannel channel = result.isEmpty() ? null : result.get(0);
        // Both outcomes are cached, so repeated lookups of a missing room in one batch cost a
        // single query.
        if (channel == null) {
            cacheMiss(id);
        } else {
            cache(channel);
        }
        return channel;
    }
    public static List<ChatChannel> findAll() throws SQLException {
        String sql = "SELECT * FROM ChatChannel "
                + "WHERE lower(id) NOT IN (?, ?, ?)"
                + CHAT_CHANNEL_ORDER_BY;
        return filterIgnorableSystemNotificationRooms(SQLiteHelper.executeQuery(sql, rs -> mapChatChannel(rs),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(0),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(1),
                IGNORABLE_SYSTEM_NOTIFICATION_ROOM_IDS.get(2)));
    }

    /**
     * Unlike the list queries above, this applies no system-notification filter.
     */
    public static List<ChatChannel> findByGroup(boolean isGroup) throws SQLException {
        String sql = "SELECT * FROM ChatChannel WHERE isGroup = ?" + CHAT_CHANNEL_ORDER_BY;
        return SQLiteHelper.executeQuery(sql, rs -> mapChatChannel(rs), isGroup);
    }

    /**
     * Stores delta itself as the new unreadCount; nothing is added to the stored value.
     */
    public static int updateUnreadCount(String id, int delta) throws SQLException {
        id = normalizeLookupId(id);
        String sql = "UPDATE ChatChannel SET unreadCount = ? WHERE id = ? COLLATE NOCASE";
        return SQLiteHelper.executeUpdate(sql, delta, id);
    }

    /**
     * Also stamps lastReadAt with the current time, marking the room as read now.
     */
    public static int resetUnreadCount(String id) throws SQLException {
        id = normalizeLookupId(id);
        return SQLiteHelper.executeUpdate(
                "UPDATE ChatChannel SET unreadCount = 0, lastReadAt = ? WHERE id = ? COLLATE NOCASE",
                new java.sql.Timestamp(System.currentTimeMillis()),
                id);
    }

    public static int updateReadState(String id, java.sql.Timestamp lastReadAt, int unreadCount) throws SQLException {
        id = normalizeLookupId(id);
        return SQLiteHelper.executeUpdate(
                "UPDATE ChatChannel SET lastReadAt = ?, unreadCount = ? WHERE id = ? COLLATE NOCASE",
                lastReadAt,
                unreadCount,
                id);
    }

    /**
     * Loads every matching row, with no effective limit, and adds up unread counts. Negative
     * counts add 0, so counts of 3, -1 and 2 give 5.
     */
    public static int sumUnreadCountByType(boolean channelOnly) throws SQLException {
        List<ChatChannel> channels = channelOnly
                ? findChannelPageOrderByTimeDesc(Integer.MAX_VALUE, 0)
                : findChatPageOrderByTimeDesc(Integer.MAX_VALUE, 0);
        int total = 0;
        for (ChatChannel channel : channels) {
            if (channel != null) {
                total += Math.max(channel.getUnreadCount(), 0);
            }
        }
        return total;
    }

    /**
     * A null or empty input comes back as the same object; otherwise the result is a new list.
     */
    private static List<ChatChannel> filterIgnorableSystemNotificationRooms(List<ChatChannel> channels) {
        if (channels == null || channels.isEmpty()) {
            return channels;
        }
        List<ChatChannel> filtered = new ArrayList<ChatChannel>(channels.size());
        for (ChatChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            if (ChatBelieve.isIgnorableSystemNotificationRoom(channel.getId())) {
                continue;
            }
            filtered.add(channel);
        }
        return filtered;
    }

    /**
     * Removes the cache entry instead of recording a miss, so the next findById in the batch
     * queries the database again.
     */
    public static int deleteById(String id) throws SQLException {
        id = normalizeLookupId(id);
        int updated = SQLiteHelper.executeUpdate("DELETE FROM ChatChannel WHERE id = ? COLLATE NOCASE", id);
        Map<String, ChatChannel> cache = BATCH_CACHE.get();
        if (cache != null) {
            cache.remove(normalizeLookupId(id));
        }
        return updated;
    }

    /**
     * The comparison has no NOCASE, so only the row with exactly this id is deleted. The merge
     * relies on this to remove a variant row without touching the canonical row.
     */
    private static int deleteByExactId(String id) throws SQLException {
        int updated = SQLiteHelper.executeUpdate("DELETE FROM ChatChannel WHERE id = ?", id);
        Map<String, ChatChannel> cache = BATCH_CACHE.get();
        if (cache != null) {
            cache.remove(normalizeLookupId(id));
        }
        return updated;
    }

    /**
     * Returns a total of own-id rows deleted, mis-typed rows converted, and variant rows removed
     * by the merge pass.
     */
    public static int repairDirectChatChannelAnomalies() throws SQLException {
        int repaired = 0;
        String myBareJid = MessageOwnershipResolver.canonicalizeRoomId(
                BelieveManager.getSessionManager().getStrUserBareJid());
        // Selects groupchat rows whose ids look like direct user ids: they carry the domain suffix
        // but are neither conference rooms nor public_ channels.
        List<ChatChannel> invalidDirectRows = SQLiteHelper.executeQuery(
                "SELECT * FROM ChatChannel WHERE chatType='groupchat' AND id LIKE '%@ecomopenfire' "
                        + "AND id NOT LIKE '%@conference.%' AND id NOT LIKE 'public_%'",
                rs -> mapChatChannel(rs));

        for (ChatChannel row : invalidDirectRows) {
            if (row == null || StringUtils.isBlank(row.getId())) {
                continue;
            }
            String roomId = row.getId().trim();
            // A row keyed by the user's own bare id is deleted rather than converted.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(myBareJid)
                    && roomId.equalsIgnoreCase(myBareJid)) {
                deleteById(roomId);
                repaired++;
                continue;
            }

            row.setChatType("chat");
            row.setGroup(false);

            String title = org.apache.commons.lang3.StringUtils.defaultString(row.getTitle()).trim();
            String img = org.apache.commons.lang3.StringUtils.defaultString(row.getImg()).trim();

            // A blank title or one of the generic placeholder titles is replaced with the room id
            // before the roster lookup.
            if (org.apache.commons.lang3.StringUtils.isBlank(title) || "聊天室".equals(title)
                    || "Chatroom".equalsIgnoreCase(title)) {
                title = roomId;
            }

            try {
                // A non-blank roster name or head image takes precedence over the stored values.
                CivetRosterItem rosterItem = BelieveManager.getSessionManager().getCivetRosterItem(roomId);
                if (rosterItem != null) {
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(rosterItem.getFn())) {
                        title = rosterItem.getFn();
                    }
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(rosterItem.getHead())) {
                        img = rosterItem.getHead();
                    }
                }
            } catch (Exception ignored) {
                // Roster lookup is best-effort; the current title and image are kept.
            }

            // The default head icon is used only when neither the row nor the roster supplies an
            // image.
            if (org.apache.commons.lang3.StringUtils.isBlank(img)) {
                img = BelieveManager.getSessionManager().getDefaultHeadICon();
            }

            row.setTitle(title);
            row.setImg(img);
            update(row);
            repaired++;
        }

        // Runs after the conversions, so rows just retyped to chat are merged with their case
        // variants too.
        repaired += mergeCaseVariantDirectChats();
        return repaired;
    }

    /** Public channel rows stored as chats by older versions become channel rows; returns their ids. */
    public static java.util.Set<String> repairLegacyPublicChannelChats() throws SQLException {
        // The LinkedHashSet keeps query order and drops duplicate ids.
        java.util.Set<String> migrated = new java.util.LinkedHashSet<>();
        // The COALESCE makes rows with a NULL chatType count as not 'channel', so they are
        // migrated too.
        for (ChatChannel row : SQLiteHelper.executeQuery("SELECT * FROM ChatChannel WHERE id LIKE 'public_%' "
                + "AND COALESCE(chatType, '') <> 'channel'", rs -> mapChatChannel(rs))) {
            row.setChatType("channel");
            row.setGroup(false);
            update(row);
            migrated.add(row.getId());
        }
        return migrated;
    }

    /** Group rooms whose cached member list holds memberJid, removed-marked ones excluded. */
    public static List<ChatChannel> findGroupChannelsWithMember(String memberJid) throws SQLException {
        // COALESCE keeps rows with a NULL img, which a plain <> test would drop.
        return SQLiteHelper.executeQuery(GROUP_WITH_MEMBER_SQL + " AND COALESCE(c.img, '') <> ?",
                rs -> mapChatChannel(rs), memberJid, "__REMOVED_GROUP__");
    }

    /** Group rooms marked with removedImg although their cached member list still holds memberJid. */
    public static List<ChatChannel> findRemovedGroupChannelsWithMember(String memberJid, String removedImg) throws SQLException {
        return SQLiteHelper.executeQuery(GROUP_WITH_MEMBER_SQL + " AND c.img = ?",
                rs -> mapChatChannel(rs), memberJid, removedImg);
    }

    /**
     * Membership is matched without regard to case on both the room id and the member jid.
     */
    private static final String GROUP_WITH_MEMBER_SQL = "SELECT c.* FROM ChatChannel c WHERE c.id LIKE '%@conference.%' "
            + "AND EXISTS (SELECT 1 FROM MUCItemMember m WHERE m.roomJid = c.id COLLATE NOCASE AND m.jid = ? COLLATE NOCASE)";

    /**
     * Groups direct-chat rows by canonical id and rebuilds one canonical row per group. A group is
     * merged when it has several rows, or one row whose stored id differs from its canonical form.
     */
    private static int mergeCaseVariantDirectChats() throws SQLException {
        List<ChatChannel> directRows = SQLiteHelper.executeQuery(
                "SELECT * FROM ChatChannel WHERE id LIKE '%@%' AND id NOT LIKE '%@conference.%' AND id NOT LIKE 'public_%'",
                rs -> mapChatChannel(rs));
        if (directRows == null || directRows.isEmpty()) {
            return 0;
        }

        // LinkedHashMap keeps groups in query order, so merges run in a predictable sequence.
        Map<String, java.util.List<ChatChannel>> grouped = new LinkedHashMap<String, java.util.List<ChatChannel>>();
        for (ChatChannel row : directRows) {
            if (row == null || StringUtils.isBlank(row.getId())) {
                continue;
            }
            String canonicalId = normalizeLookupId(row.getId());
            if (StringUtils.isBlank(canonicalId)) {
                continue;
            }
            grouped.computeIfAbsent(canonicalId, key -> new ArrayList<ChatChannel>()).add(row);
        }

        int repaired = 0;
        for (Map.Entry<String, java.util.List<ChatChannel>> entry : grouped.entrySet()) {
            String canonicalId = entry.getKey();
            java.util.List<ChatChannel> rows = entry.getValue();
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            boolean needsMerge = rows.size() > 1 || !canonicalId.equals(rows.get(0).getId());
            if (!needsMerge) {
                continue;
            }

            // Newest time first, with null times last. Row 0 then supplies the merged content and
            // time.
            rows.sort(Comparator.comparing(ChatChannel::getTime, Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
            ChatChannel merged = mergeDirectChatRows(canonicalId, rows);
            // The canonical row is written before any variant is deleted, so the conversation
            // always exists under some id.
            insert(merged);

            for (ChatChannel row : rows) {
                if (row == null || StringUtils.isBlank(row.getId())) {
                    continue;
                }
                String originalId = row.getId();
                // A row whose id equals the canonical one exactly is left in place; the insert
                // above has already replaced it.
                if (canonicalId.equals(originalId)) {
                    continue;
                }
                // NOCASE moves messages whose roomId differs only in case. Example: variants at
                // times 20 and 10 are merged into C; each variant's messages move to C and the
                // variant is deleted, adding 2 to the total.
                SQLiteHelper.executeUpdate(
                        "UPDATE Messages SET roomId = ? WHERE roomId = ? COLLATE NOCASE",
                        canonicalId,
                        originalId);
                deleteByExactId(originalId);
                repaired++;
            }
        }
        return repaired;
    }

    /**
     * Fields come from the newest row, or are resolved across all rows by the helpers below.
     * Unread starts at 0 in the constructor and is then set to the summed count.
     */
    private static ChatChannel mergeDirectChatRows(String canonicalId, java.util.List<ChatChannel> rows) {
        ChatChannel latest = rows.get(0);
        ChatChannel merged = new ChatChannel(
                canonicalId,
                "chat",
                resolveMergedTitle(canonicalId, rows),
                StringUtils.defaultString(latest.getContent()),
                latest.getTime(),
                false,
                resolveMergedImage(rows),
                0,
                resolveLatestLastReadAt(rows)
        );
        merged.setUnreadCount(resolveMergedUnreadCount(rows));
        merged.setPinned(resolveMergedPinned(rows));
        merged.setPinnedAt(resolveMergedPinnedAt(rows));
        merged.setNotificationEnabled(resolveMergedNotificationEnabled(rows));
        return merged;
    }

    /**
     * Scans in newest-first order and skips blank and placeholder titles. It falls back to the
     * canonical id.
     */
    private static String resolveMergedTitle(String canonicalId, java.util.List<ChatChannel> rows) {
        for (ChatChannel row : rows) {
            String title = StringUtils.defaultString(row.getTitle()).trim();
            if (StringUtils.isNotBlank(title) && !"聊天室".equals(title) && !"Chatroom".equalsIgnoreCase(title)) {
                return title;
            }
        }
        return canonicalId;
    }

    /**
     * Takes the first non-blank image in newest-first order, or the default head icon.
     */
    private static String resolveMergedImage(java.util.List<ChatChannel> rows) {
        for (ChatChannel row : rows) {
            String img = StringUtils.defaultString(row.getImg()).trim();
            if (StringUtils.isNotBlank(img)) {
                return img;
            }
        }
        return BelieveManager.getSessionManager().getDefaultHeadICon();
    }

    private static int resolveMergedUnreadCount(java.util.List<ChatChannel> rows) {
        int total = 0;
        for (ChatChannel row : rows) {
            total += Math.max(row.getUnreadCount(), 0);
        }
        return total;
    }

    /**
     * Returns the latest non-null lastReadAt, or null when no row has one.
     */
    private static java.sql.Timestamp resolveLatestLastReadAt(java.util.List<ChatChannel> rows) {
        java.sql.Timestamp latest = null;
        for (ChatChannel row : rows) {
            java.sql.Timestamp candidate = row.getLastReadAt();
            if (candidate == null) {
                continue;
            }
            if (latest == null || candidate.after(latest)) {
                latest = candidate;
            }
        }
        return latest;
    }

    private static boolean resolveMergedPinned(java.util.List<ChatChannel> rows) {
        for (ChatChannel row : rows) {
            if (row.isPinned()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The earliest pin time, so the merged row keeps the earliest-pinned position under the
     * ascending pinnedAt sort. Example: pins at 5 and 9 give 5.
     */
    private static java.sql.Timestamp resolveMergedPinnedAt(java.util.List<ChatChannel> rows) {
        java.sql.Timestamp pinnedAt = null;
        for (ChatChannel row : rows) {
            java.sql.Timestamp candidate = row.getPinnedAt();
            if (candidate == null) {
                continue;
            }
            if (pinnedAt == null || candidate.before(pinnedAt)) {
                pinnedAt = candidate;
            }
        }
        return pinnedAt;
    }

    /**
     * null means no row had a stored preference, and it stays null in the database.
     */
    private static Boolean resolveMergedNotificationEnabled(java.util.List<ChatChannel> rows) {
        for (ChatChannel row : rows) {
            if (row.getNotificationEnabled() != null) {
                return row.getNotificationEnabled();
            }
        }
        return null;
    }

    /**
     * JDBC returns false for a NULL isGroup or isPinned and 0 for a NULL unreadCount.
     */
    private static ChatChannel mapChatChannel(ResultSet rs) throws SQLException {
        ChatChannel channel = new ChatChannel(
                rs.getString("id"),
                rs.getString("chatType"),
                rs.getString("title"),
                rs.getString("content"),
                rs.getTimestamp("time"),
                rs.getBoolean("isGroup"),
                rs.getString("img"),
                rs.getInt("unreadCount"),
                rs.getTimestamp("lastReadAt")
        );
        channel.setPinned(rs.getBoolean("isPinned"));
        channel.setPinnedAt(rs.getTimestamp("pinnedAt"));
        // Read through the safe helper so a table without this column yields null instead of
        // failing the mapping.
        channel.setNotificationEnabled(readNullableBooleanSafely(rs, "notificationEnabled"));
        return channel;
    }

    // Returns null when the column does not exist in the table.
    private static Boolean readNullableBooleanSafely(ResultSet rs, String column) throws SQLException {
        try {
            return readNullableBoolean(rs, column);
        } catch (SQLException ex) {
            String message = ex.getMessage();
            // The missing-column case is recognized only by this text in the driver's message; any
            // other SQLException is rethrown.
            if (message != null && message.toLowerCase().contains("no such column")) {
                return null;
            }
            throw ex;
        }
    }

    private static Boolean readNullableBoolean(ResultSet rs, String column) throws SQLException {
        Object raw = rs.getObject(column);
        if (raw == null) {
            return null;
        }
        // Any numeric value other than 0 is true, so 1 and 2 both read as true.
        if (raw instanceof Number) {
            return ((Number) raw).intValue() != 0;
        }
        // Only the text "true", in any letter case, gives true. A string "1" gives false.
        return Boolean.parseBoolean(String.valueOf(raw));
    }

    /**
     * Pinned gives 1. Unpinned with a pinnedAt gives 0, and unpinned with no pinnedAt gives NULL.
     * The sort's COALESCE treats NULL like 0.
     */
    private static Object toDbPinnedValue(ChatChannel channel) {
        if (channel == null) {
            return null;
        }
        if (channel.isPinned()) {
            return 1;
        }
        return channel.getPinnedAt() == null ? null : 0;
    }

    /**
     * Keeps the three states: null stays NULL, true becomes 1, false becomes 0.
     */
    private static Object toDbNotificationEnabledValue(ChatChannel channel) {
        if (channel == null) {
            return null;
        }
        Boolean enabled = channel.getNotificationEnabled();
        if (enabled == null) {
            return null;
        }
        return enabled ? 1 : 0;
    }
}
