/*
 * Keeps the per-room chat controllers and their root nodes in a small least-recently-used cache,
 * shared as one process-wide instance. Registering a room stores it and evicts the least recently
 * used rooms beyond six, sparing the current room and the one just opened. Removals here go
 * through disposeRoom, which also clears the room's reload flag and current-room marker and
 * disposes its controller. The class tracks the current room, reloads that room's history at once
 * and flags other open rooms for a later reload. It logs a size snapshot after each register and
 * disposal.
 */
package com.zentaria.f914.manager;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.contacts.ContactsList;
import com.zentaria.f914.messages.ChatList;
import com.zentaria.f914.messages.ChatRoomController;
import com.zentaria.f914.messages.ChatRoomHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.scene.Parent;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息管理类
 */
public class ChatManagers {

    /**
     * Eviction starts once more than this many handlers are registered.
     */
    private static final int MAX_CACHED_ROOMS = 6;

    private static final Logger logger = LoggerFactory.getLogger(ChatManagers.class);

    private static ChatManagers singleton;

    private static final Object LOCK = new Object();

    /**
     * Access order means get and put move a key to the end, so iteration runs from least to most
     * recently used. containsKey does not change the order.
     */
    @Getter
    private Map<String, ChatRoomHandler> chatRooms = new LinkedHashMap<>(16, 0.75f, true);
    @Getter
    private final Map<String, Parent> roomRoots = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Rooms whose history should be reloaded from the database when next shown.
     * consumeHistoryReloadFlag clears each entry.
     */
    private final Set<String> historyDirtyRooms = ConcurrentHashMap.newKeySet();
    @Getter
    private String currentRoomId;
    @Setter
    @Getter
    private ChatList chatList;
    @Getter
    @Setter
    private ContactsList contactsList;

    /**
     * Creation is guarded by LOCK, so concurrent first calls get one instance. The instance is
     * never reset here.
     */
    public static ChatManagers getInstance() {
        synchronized (LOCK) {
            if (null == singleton) {
                // 注册单例;
                ChatManagers chatManager = new ChatManagers();
                singleton = chatManager;
                return chatManager;
            }
        }
        return singleton;
    }


    /**
     * Re-registering an existing key replaces its handler and marks it most recently used. The
     * room just registered is exempt from the eviction that follows.
     */
    public void registerChatRoom(String jid, ChatRoomHandler chatRoomHandler) {
        chatRooms.put(jid, chatRoomHandler);
        evictIfNeeded(jid);
        logCacheStats("register", jid);
    }

    /**
     * Any root node stored earlier under the same id is replaced. Without a root, getChatRoomRoot
     * returns null for this room.
     */
    public void registerChatRoom(String roomId, ChatRoomHandler chatRoomHandler, Parent rootNode) {
        chatRooms.put(roomId, chatRoomHandler);
        roomRoots.put(roomId, rootNode);
        evictIfNeeded(roomId);
        logCacheStats("register", roomId);
    }


    /**
     * 为所有已注册的聊天房间加载数据库中的历史消息
     */
    public void registeredRoomLoadHistory() {
        // Iterates over a copy, so handlers registered or disposed during loading do not disturb
        // the loop.
        List<ChatRoomHandler> snapshot = new ArrayList<>(chatRooms.values());
        for (ChatRoomHandler chatRoomHandler : snapshot) {
            if (chatRoomHandler instanceof ChatRoomController) {
                ChatRoomController chatRoomController = (ChatRoomController) chatRoomHandler;
                ChatBelieve.loadDBHistory(chatRoomController);
            }
        }
    }

    /**
     * Only rooms with a ChatRoomController are handled. The current room, matched
     * case-insensitively, reloads now. Other rooms are only flagged. The get calls here also
     * refresh each room's LRU position.
     */
    public void reloadOpenRoomsHistory(Iterable<String> roomIds) {
        if (roomIds == null) {
            return;
        }
        for (String rid : roomIds) {
            ChatRoomHandler chat = chatRooms.get(rid);
            if (!(chat instanceof ChatRoomController)) {
                continue;
            }

            if (rid != null && rid.equalsIgnoreCase(currentRoomId)) {
                ChatBelieve.loadDBHistory((ChatRoomController) chat);
            } else if (rid != null && !rid.isBlank()) {
                // 非当前房间只标记为待重载，不立即从 DB 重拉。
                historyDirtyRooms.add(rid);
            }
        }
    }

    /**
     * True only on the first call after a room was flagged, since the remove also clears the flag.
     */
    public boolean consumeHistoryReloadFlag(String roomId) {
        if (roomId == null || roomId.isBlank()) {
            return false;
        }
        return historyDirtyRooms.remove(roomId);
    }


    public void unregisterChatRoom(String jid) {
        disposeRoom(jid);
    }


    public ChatRoomHandler getChatRoom(String jid) {
        return chatRooms.get(jid);
    }

    public Parent getChatRoomRoot(String jid) {
        return roomRoots.get(jid);
    }

    public boolean isChatRoomOpen(String jid) {
        return chatRooms.containsKey(jid);
    }


    /**
     * Clears the current-chat flag on every controller and forgets the current room, so eviction
     * no longer spares any room as current.
     */
    public void setCurRoomFalse() {
        List<ChatRoomHandler> handlers = new ArrayList<>(chatRooms.values());
        for (ChatRoomHandler chatRoomHandler : handlers) {
            if (chatRoomHandler instanceof ChatRoomController) {
                ChatRoomController chatRoomController = (ChatRoomController) chatRoomHandler;
                chatRoomController.setCurChat(false);
            }
        }
        currentRoomId = null;
    }

    /**
     * The match against the current room ignores case, but map lookups use the exact id. The
     * previous room is marked not current before the new one is marked.
     */
    public void setCurrentRoom(String roomId) {
        if (roomId == null || roomId.isBlank()) {
            return;
        }

        if (roomId.equalsIgnoreCase(currentRoomId)) {
            ChatRoomHandler current = chatRooms.get(roomId);
            if (current instanceof ChatRoomController) {
                ((ChatRoomController) current).setCurChat(true);
            }
            return;
        }

        if (currentRoomId != null) {
            ChatRoomHandler previous = chatRooms.get(currentRoomId);
            if (previous instanceof ChatRoomController) {
                ((ChatRoomController) previous).setCurChat(false);
            }
        }

        currentRoomId = roomId;
        ChatRoomHandler current = chatRooms.get(roomId);
        if (current instanceof ChatRoomController) {
            ((ChatRoomController) current).setCurChat(true);
        }
    }

    /**
     * Disposes rooms from a copy of the keys, because disposeRoom removes from the map being
     * iterated. Reload flags and the current room are then reset.
     */
    public void clearAllRooms() {
        List<String> roomIds = new ArrayList<>(chatRooms.keySet());
        for ( String roomId : roomIds) {
            disposeRoom(roomId);
        }
        historyDirtyRooms.clear();
        currentRoomId = null;
        logCacheStats("clear_all", null);
    }

    /**
     * Builds counts for both maps and the total loaded messages. Up to three rooms are ranked by
     * loaded message count, highest first. Handlers that are not ChatRoomController count as zero.
     */
    public ChatRoomCacheSnapshot snapshot() {
        List<RoomMessageStat> topRooms = chatRooms.entrySet().stream()
                .map(entry -> {
                    String roomId = entry.getKey();
                    ChatRoomHandler handler = entry.getValue();
                    int messageCount = handler instanceof ChatRoomController
                            ? ((ChatRoomController) handler).getLoadedMessageCount()
                            : 0;
                    return new RoomMessageStat(roomId, messageCount);
                })
                .sorted((a, b) -> Integer.compare(b.messageCount(), a.messageCount()))
                .limit(3)
                .collect(Collectors.toList());

        int totalLoadedMessages = chatRooms.values().stream()
                .mapToInt(handler -> handler instanceof ChatRoomController
                        ? ((ChatRoomController) handler).getLoadedMessageCount()
                        : 0)
                .sum();

        return new ChatRoomCacheSnapshot(
                chatRooms.size(),
                roomRoots.size(),
                totalLoadedMessages,
                currentRoomId,
                topRooms
        );
    }

    /**
     * Removes the first eligible key in access order, the least recently used, on each pass.
     * Example: with seven rooms where the oldest is current, the second oldest is disposed. If
     * only protected rooms remain, the loop stops above the limit.
     */
    private void evictIfNeeded(String newlyOpenedRoomId) {
        while (chatRooms.size() > MAX_CACHED_ROOMS) {
            String evictCandidate = null;
            for (String roomId : chatRooms.keySet()) {
                if (roomId == null || roomId.equals(currentRoomId) || roomId.equals(newlyOpenedRoomId)) {
                    continue;
                }
                evictCandidate = roomId;
                break;
            }
            if (evictCandidate == null) {
                return;
            }
            disposeRoom(evictCandidate);
        }
    }

    /**
     * Removing a room from both maps and the reload flags comes before disposal, so the controller
     * is no longer reachable through this cache while it is disposed. Blank or null ids are
     * ignored.
     */
    private void disposeRoom(String roomId) {
        if (roomId == null || roomId.isBlank()) {
            return;
        }
        ChatRoomHandler handler = chatRooms.remove(roomId);
        roomRoots.remove(roomId);
        historyDirtyRooms.remove(roomId);
        if (roomId.equals(currentRoomId)) {
            currentRoomId = null;
        }
        if (handler instanceof ChatRoomController) {
            ((ChatRoomController) handler).dispose();
        }
        logCacheStats("dispose", roomId);
    }

    /**
     * Builds a full snapshot on every call, so clearing n rooms logs n+1 lines.
     */
    private void logCacheStats(String action, String roomId) {
        ChatRoomCacheSnapshot snapshot = snapshot();
        logger.info("[CHAT_CACHE_STATS] action={} roomId={} cachedRooms={} roomRoots={} totalLoadedMessages={} currentRoom={} topRooms={}",
                action,
                roomId,
                snapshot.cachedRooms(),
                snapshot.roomRoots(),
                snapshot.totalLoadedMessages(),
                snapshot.currentRoomId(),
                snapshot.topRooms());
    }

    public record RoomMessageStat(String roomId, int messageCount) {
    }

    public record ChatRoomCacheSnapshot(int cachedRooms,
                                        int roomRoots,
                                        int totalLoadedMessages,
                                        String currentRoomId,
                                        List<RoomMessageStat> topRooms) {
    }
}
