/*
 * Decides whether a live chat notification toast is shown and with what text, and separately
 * counts messages received during sync for a digest. Each resolve call first purges stale
 * tracking, then counts the message under a room, sender and text key, then applies a 2 s global
 * cooldown and an 8 s per-room cooldown. A repeat of the same text within 30 s bypasses the room
 * cooldown and gets a count suffix. The sync counter and room set are filled by recordSyncMessage
 * and emptied together by drainSyncDigestSnapshot. All state is static and shared by all callers.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public final class NotificationThrottleManager {

    private static final long LIVE_GLOBAL_COOLDOWN_MS = 2_000L;
    private static final long LIVE_ROOM_COOLDOWN_MS = 8_000L;
    private static final long DUPLICATE_WINDOW_MS = 30_000L;
    /**
     * Soft cap; above it, cleanup also drops entries idle for more than half the window, which is
     * 15 s.
     */
    private static final int MAX_TRACKED_DUPLICATES = 2_000;

    private static final AtomicLong LAST_LIVE_TOAST_AT = new AtomicLong(0L);
    private static final ConcurrentHashMap<String, Long> ROOM_LAST_TOAST_AT = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, DuplicateEntry> DUPLICATE_ENTRIES = new ConcurrentHashMap<>();
    private static final AtomicInteger SYNC_MESSAGE_COUNT = new AtomicInteger(0);
    private static final Set<String> SYNC_ROOM_IDS = ConcurrentHashMap.newKeySet();

    private NotificationThrottleManager() {
    }

    public static String resolveLiveNotificationMessage(String roomId, String senderKey, String message) {
        long now = System.currentTimeMillis();
        cleanupOldEntries(now);

        String normalizedRoomId = StringUtils.defaultString(roomId);
        String normalizedSender = StringUtils.defaultString(senderKey);
        // Null, blank or whitespace-only messages give null, meaning no toast.
        String normalizedMessage = normalizeMessageForKey(message);
        if (StringUtils.isBlank(normalizedMessage)) {
            return null;
        }

        // Room and sender default to an empty string, so null values share a key with empty ones.
        String duplicateKey = normalizedRoomId + "|" + normalizedSender + "|" + normalizedMessage;
        // Counting happens before the cooldown checks, so suppressed repeats still raise the
        // count. An entry idle for more than 30 s is replaced with a fresh count of 1. Example:
        // the same text at 0 s, 5 s and 10 s in one room gives counts 1, 2 and 3.
        DuplicateEntry duplicateEntry = DUPLICATE_ENTRIES.compute(duplicateKey, (key, existing) -> {
            if (existing == null || now - existing.lastSeenAtMs > DUPLICATE_WINDOW_MS) {
                return new DuplicateEntry(1, now, now);
            }
            existing.count++;
            existing.lastSeenAtMs = now;
            return existing;
        });

        long lastGlobalAt = LAST_LIVE_TOAST_AT.get();
        // The global cooldown applies to duplicate bursts as well.
        if (now - lastGlobalAt < LIVE_GLOBAL_COOLDOWN_MS) {
            return null;
        }

        Long lastRoomAt = ROOM_LAST_TOAST_AT.get(normalizedRoomId);
        boolean duplicateBurst = duplicateEntry != null
                && duplicateEntry.count > 1
                && (now - duplicateEntry.firstSeenAtMs) <= DUPLICATE_WINDOW_MS;
        // Example: after a toast at 0 s in room A, a new distinct message in A at 3 s is dropped,
        // while a repeated text with count 2 passes as a burst.
        if (lastRoomAt != null && now - lastRoomAt < LIVE_ROOM_COOLDOWN_MS && !duplicateBurst) {
            return null;
        }

        // Both timestamps are updated only when a toast is returned.
        LAST_LIVE_TOAST_AT.set(now);
        ROOM_LAST_TOAST_AT.put(normalizedRoomId, now);
        if (duplicateBurst) {
            // The i18n text receives the count; if it comes back blank, a literal suffix such as "
            // (x3)" is used instead. The suffix is added to the original message, not the
            // normalized key text.
            String suffix = BelieveManager.getI18nUtil().get("notification.live.duplicateSuffix", duplicateEntry.count);
            if (StringUtils.isBlank(suffix)) {
                suffix = " (x" + duplicateEntry.count + ")";
            }
            return message + suffix;
        }
        return message;
    }

    public static void recordSyncMessage(String roomId) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        SYNC_MESSAGE_COUNT.incrementAndGet();
        SYNC_ROOM_IDS.add(roomId);
    }

    public static SyncDigestSnapshot drainSyncDigestSnapshot() {
        // getAndSet reads and resets the count in one step; with no messages the room set is not
        // touched and the shared EMPTY instance is returned.
        int messageCount = SYNC_MESSAGE_COUNT.getAndSet(0);
        if (messageCount <= 0) {
            return SyncDigestSnapshot.EMPTY;
        }
        // Only the number of distinct rooms is reported, not their ids.
        Set<String> rooms = new HashSet<>(SYNC_ROOM_IDS);
        SYNC_ROOM_IDS.clear();
        return new SyncDigestSnapshot(messageCount, rooms.size());
    }

    private static void cleanupOldEntries(long now) {
        long threshold = now - DUPLICATE_WINDOW_MS;
        // Both maps drop values older than 30 s; a room timestamp that old can no longer block
        // anything, because the room cooldown is 8 s.
        DUPLICATE_ENTRIES.entrySet().removeIf(entry -> entry.getValue().lastSeenAtMs < threshold);
        ROOM_LAST_TOAST_AT.entrySet().removeIf(entry -> entry.getValue() < threshold);

        if (DUPLICATE_ENTRIES.size() > MAX_TRACKED_DUPLICATES) {
            DUPLICATE_ENTRIES.entrySet().removeIf(entry -> now - entry.getValue().lastSeenAtMs > (DUPLICATE_WINDOW_MS / 2));
        }
    }

    private static String normalizeMessageForKey(String message) {
        // Line breaks become spaces and whitespace runs collapse, so text split over two lines and
        // the same text on one line share a duplicate key.
        String normalized = StringUtils.trimToEmpty(message).replace('\n', ' ');
        return normalized.replaceAll("\\s+", " ");
    }

    private static final class DuplicateEntry {
        /**
         * count and lastSeenAtMs are changed only inside the compute call for this entry's key.
         */
        private int count;
        private final long firstSeenAtMs;
        private long lastSeenAtMs;

        private DuplicateEntry(int count, long firstSeenAtMs, long lastSeenAtMs) {
            this.count = count;
            this.firstSeenAtMs = firstSeenAtMs;
            this.lastSeenAtMs = lastSeenAtMs;
        }
    }

    public static final class SyncDigestSnapshot {
        private static final SyncDigestSnapshot EMPTY = new SyncDigestSnapshot(0, 0);
        private final int messageCount;
        private final int roomCount;

        private SyncDigestSnapshot(int messageCount, int roomCount) {
            this.messageCount = messageCount;
            this.roomCount = roomCount;
        }

        public int getMessageCount() {
            return messageCount;
        }

        public int getRoomCount() {
            return roomCount;
        }

        public boolean isEmpty() {
            return messageCount <= 0;
        }
    }
}
