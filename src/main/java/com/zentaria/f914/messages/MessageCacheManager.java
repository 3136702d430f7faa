/*
 * Keeps short per-JID text queues and decides whether an incoming XMPP message has already been
 * seen. isDuplicate checks in layers. First comes a notification key with a 20-second time window;
 * a notification that passes goes on to the later checks. Next is the stanza id, also looked up
 * among persisted channel messages through the DAO. Then comes a room-scoped id taken from MSGID
 * or SENDID tags in the body, and last a hash of the whole XML. Each layer records what it
 * accepts, and releaseDuplicateReservation removes the same keys so that message can be accepted
 * again. All caches are bounded, insertion-ordered collections that evict their oldest entries,
 * and clearAll empties every one of them.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.models.MUCNotification;
import com.zentaria.f914.util.ChannelConversationRoutingPolicy;
import com.zentaria.f914.util.MUCNotificationParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton holding per-JID text queues and the duplicate-detection caches; every
 * public method is synchronized on this instance.
 */
public class MessageCacheManager {
    private static final Logger logger = LoggerFactory.getLogger(MessageCacheManager.class);
    /**
     * Case-insensitive and dot-all; the backreference makes the closing tag name match the opening
     * one, and the lazy group 2 stops at the first closing tag, so "<MSGID a=1>abc</MSGID>" yields
     * "abc".
     */
    private static final Pattern MSG_ID_PATTERN = Pattern.compile("(?is)<(MSGID|SENDID)\\b[^>]*>(.*?)</\\1>");
    private static MessageCacheManager instance;
    // key = JID, value = queue of plain text messages
    private final Map<String, Deque<String>> cacheMap = new HashMap<>();
    /**
     * Per-JID limit; the queue keeps only the most recent 20 texts.
     */
    private static final int MAX_CACHE_SIZE = 20;

    private MessageCacheManager() {
    }

    public static synchronized MessageCacheManager getInstance() {
        if (instance == null) {
            instance = new MessageCacheManager();
        }
        return instance;
    }

    /**
     * 儲存訊息文字
     */
    public synchronized void cacheMessage(String jid, String message) {
        Deque<String> queue = cacheMap.computeIfAbsent(jid, k -> new LinkedList<>());  //key 值不存在才呼叫後面的function 去compute 重建 list
        // At 20 entries the oldest is dropped before the add, so the 21st message pushes out the
        // first and the size stays at 20.
        if (queue.size() >= MAX_CACHE_SIZE) {
            queue.pollFirst(); // 移除最舊的訊息
        }
        queue.addLast(message);
    }

    /**
     * 取出所有快取的訊息（會清除）
     */
    public synchronized List<String> pollMessages(String jid) {
        Deque<String> queue = cacheMap.get(jid);
        if (queue == null || queue.isEmpty()) {
            return new ArrayList<>();
        }

        // The copy keeps oldest-first order, and removing the whole entry means the next
        // cacheMessage starts a fresh queue.
        List<String> result = new ArrayList<>(queue);
        cacheMap.remove(jid);
        return result;
    }

    /**
     * 查詢是否有快取訊息
     */
    public synchronized boolean hasMessages(String jid) {
        Deque<String> queue = cacheMap.get(jid);
        return queue != null && !queue.isEmpty();
    }

    /**
     * 清除所有快取
     */
    public synchronized void clearAll() {
        cacheMap.clear();
        recentStanzaIds.clear();
        recentChannelFallbackIds.clear();
        recentMessageFingerprints.clear();
        recentNotifySemanticTimes.clear();
    }

    /**
     * Bound for each of the three id and fingerprint sets.
     */
    private static final int MAX_RECENT_SIZE = 100;
    private static final int MAX_RECENT_NOTIFY_SEMANTIC_SIZE = 200;
    /**
     * Two notifications with the same key whose event times are at most this far apart count as
     * one.
     */
    private static final long NOTIFY_SEMANTIC_DUP_WINDOW_MS = 20_000L;

    /**
     * Insertion order matters for all four caches, because eviction removes from the head, the
     * earliest-added entry.
     */
    private final Set<String> recentStanzaIds = new LinkedHashSet<>();
    private final Set<String> recentChannelFallbackIds = new LinkedHashSet<>();
    private final Set<Integer> recentMessageFingerprints = new LinkedHashSet<>();
    private final Map<String, Long> recentNotifySemanticTimes = new LinkedHashMap<>();

    public synchronized boolean isDuplicate(Message newMsg) {
        // With no conversation JID, the channel room can only come from the message's from or to
        // address.
        return isDuplicate(newMsg, null);
    }

    public synchronized boolean isDuplicate(Message newMsg, String conversationJid) {
        if (newMsg == null) {
            return false;
        }

        String notifySemanticKey = buildNotifySemanticKey(newMsg);
        if (notifySemanticKey != null) {
            long eventTimeMillis = resolveEventTimeMillis(newMsg);
            Long previousTimeMillis = recentNotifySemanticTimes.get(notifySemanticKey);
            // Uses the absolute difference, so a delayed copy stamped earlier also matches; for
            // example, a previous time of 1000 and a new time of 15000 differ by 14000 and are
            // dropped, while a new time of 25000 differs by 24000 and is accepted.
            if (previousTimeMillis != null
                    && Math.abs(eventTimeMillis - previousTimeMillis) <= NOTIFY_SEMANTIC_DUP_WINDOW_MS) {
                // A dropped duplicate does not refresh the stored time, so the window stays
                // anchored at the first accepted copy.
                return true;
            }
            // After recording, control falls through to the stanza checks, so an accepted
            // notification is also recorded by stanza id, payload id or fingerprint.
            recentNotifySemanticTimes.put(notifySemanticKey, eventTimeMillis);
            trimNotifySemanticCache(eventTimeMillis);
        }

        // Blank ids become null, so they take the payload-id and fingerprint paths instead.
        String stanzaId = StringUtils.trimToNull(newMsg.getStanzaId());
        String channelRoomId = resolveChannelRoomId(newMsg, conversationJid);
        if (stanzaId != null) {
            // The in-memory check runs before the DAO, so a repeat seen recently needs no store
            // lookup.
            if (recentStanzaIds.contains(stanzaId)) {
                logChannelDuplicate(channelRoomId, stanzaId, "recent_stanza");
                return true;
            }
            // The store is consulted only for messages that resolve to a public channel room. A
            // hit is also recorded in memory, so the next repeat is caught at the in-memory check.
            if (StringUtils.isNotBlank(channelRoomId) && isPersistedChannelMessage(channelRoomId, stanzaId)) {
                addWithLimit(recentStanzaIds, stanzaId);
                rememberChannelFallbackIdentity(newMsg, channelRoomId);
                logChannelDuplicate(channelRoomId, stanzaId, "persisted_stanza");
                return true;
            }
            addWithLimit(recentStanzaIds, stanzaId);
            // Recording the payload id as well means a later copy that arrives without a stanza id
            // but with the same MSGID is caught by the fallback set.
            rememberChannelFallbackIdentity(newMsg, channelRoomId);
            return false;
        }

        // Reached only without a stanza id; the identity is null unless a channel room was
        // resolved and the body carries a non-blank MSGID or SENDID.
        String channelFallbackIdentity = buildChannelFallbackIdentity(newMsg, channelRoomId);
        if (channelFallbackIdentity != null) {
            if (recentChannelFallbackIds.contains(channelFallbackIdentity)) {
                logChannelDuplicate(channelRoomId, channelFallbackIdentity, "payload_msgid_fallback");
                return true;
            }
            addWithLimit(recentChannelFallbackIds, channelFallbackIdentity);
            logger.debug("[CHANNEL_DEDUP] decision=accept reason=missing_stanza strategy=payload_msgid roomHash={} identityHash={}",
                    masked(channelRoomId), masked(channelFallbackIdentity));
            return false;
        }

        // XML fingerprint as a secondary fallback.
        String xml = newMsg.toXML().toString();
        if (xml != null) {
            int fingerprint = xml.hashCode();
            if (recentMessageFingerprints.contains(fingerprint)) {
                logChannelDuplicate(channelRoomId, String.valueOf(fingerprint), "xml_fingerprint_fallback");
                return true;
            }
            addWithLimit(recentMessageFingerprints, fingerprint);
            // The accept is logged only for channel messages; other messages are fingerprinted
            // silently.
            if (StringUtils.isNotBlank(channelRoomId)) {
                logger.debug("[CHANNEL_DEDUP] decision=accept reason=missing_stanza_and_payload_id strategy=xml_fingerprint roomHash={} identityHash={}",
                        masked(channelRoomId), masked(String.valueOf(fingerprint)));
            }
        }

        return false;
    }

    /**
     * Needs the same conversationJid that isDuplicate received, so the room id and payload
     * identity come out the same and the right entries are removed.
     */
    public synchronized void releaseDuplicateReservation(Message message, String conversationJid) {
        if (message == null) {
            return;
        }
        String notifySemanticKey = buildNotifySemanticKey(message);
        if (notifySemanticKey != null) {
            recentNotifySemanticTimes.remove(notifySemanticKey);
        }
        String stanzaId = StringUtils.trimToNull(message.getStanzaId());
        if (stanzaId != null) {
            recentStanzaIds.remove(stanzaId);
        }
        String channelRoomId = resolveChannelRoomId(message, conversationJid);
        String fallbackIdentity = buildChannelFallbackIdentity(message, channelRoomId);
        if (fallbackIdentity != null) {
            recentChannelFallbackIds.remove(fallbackIdentity);
        }
        // Matches isDuplicate, which stores a fingerprint only when neither a stanza id nor a
        // payload identity exists.
        if (stanzaId == null && fallbackIdentity == null) {
            recentMessageFingerprints.remove(message.toXML().toString().hashCode());
        }
    }

    /**
     * Tries conversationJid, then from, then to; the first the routing policy marks as a public
     * channel wins, and its resource is cut, so "room@host/nick" becomes "room@host". Returns ""
     * rather than null when none qualifies, and callers test for blank.
     */
    private String resolveChannelRoomId(Message message, String conversationJid) {
        for (String candidate : Arrays.asList(
                conversationJid,
                message.getFrom() == null ? null : message.getFrom().asUnescapedString(),
                message.getTo() == null ? null : message.getTo().asUnescapedString())) {
            if (ChannelConversationRoutingPolicy.isPublicChannelJid(candidate)) {
                int slashIndex = candidate.indexOf('/');
                return slashIndex >= 0 ? candidate.substring(0, slashIndex) : candidate;
            }
        }
        return "";
    }

    private boolean isPersistedChannelMessage(String roomId, String stanzaId) {
        try {
            return MessageBelieveDAO.existsByMsgIdAndRoomId(stanzaId, roomId);
        } catch (Exception ex) {
            logger.warn("[CHANNEL_DEDUP] decision=fallback reason=persisted_lookup_failed roomHash={} identityHash={} errorType={}",
                    masked(roomId), masked(stanzaId), ex.getClass().getSimpleName());
            return false;
        }
    }

    private void rememberChannelFallbackIdentity(Message message, String roomId) {
        String identity = buildChannelFallbackIdentity(message, roomId);
        if (identity != null) {
            addWithLimit(recentChannelFallbackIds, identity);
        }
    }

    /**
     * Builds lowercased room plus "|" plus the payload id, keeping the id's case. The body is
     * HTML-unescaped first, so escaped tags such as "&lt;MSGID&gt;" are also found. The first
     * match with non-blank content wins; for example, room "Room@Host" with "<MSGID><![CDATA[ 42
     * ]]></MSGID>" gives "room@host|42".
     */
    private String buildChannelFallbackIdentity(Message message, String roomId) {
        if (message == null || StringUtils.isBlank(roomId)) {
            return null;
        }
        String body = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(message.getBody()));
        Matcher matcher = MSG_ID_PATTERN.matcher(body);
        while (matcher.find()) {
            String payloadId = StringUtils.trimToNull(StringEscapeUtils.unescapeXml(stripCdata(matcher.group(2))));
            if (payloadId != null) {
                return roomId.toLowerCase(Locale.ROOT) + "|" + payloadId;
            }
        }
        return null;
    }

    private String stripCdata(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        // The length check keeps the 9-character prefix and 3-character suffix from overlapping.
        // An empty "<![CDATA[]]>" is exactly 12 and yields "", which the caller turns into null
        // before trying the next match.
        if (normalized.startsWith("<![CDATA[") && normalized.endsWith("]]>") && normalized.length() >= 12) {
            return normalized.substring(9, normalized.length() - 3);
        }
        return normalized;
    }

    private void logChannelDuplicate(String roomId, String identity, String reason) {
        // Drops are logged only for channel messages; other duplicates are dropped without a log
        // line.
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        logger.info("[CHANNEL_DEDUP] decision=drop reason={} roomHash={} identityHash={}",
                reason, masked(roomId), masked(identity));
    }

    /**
     * Logs carry the first 6 bytes of SHA-256 as 12 hex characters instead of the raw value. Null
     * hashes as "", and without SHA-256 the String hash in hex is used.
     */
    private String masked(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(StringUtils.defaultString(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(12);
            for (int index = 0; index < 6; index++) {
                result.append(String.format(Locale.ROOT, "%02x", digest[index]));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException ex) {
            return Integer.toHexString(StringUtils.defaultString(value).hashCode());
        }
    }

    private String buildNotifySemanticKey(Message message) {
        String body = message == null ? "" : StringUtils.defaultString(message.getBody());
        // Only bodies holding the literal notify type tag, either raw or HTML-escaped, get a key;
        // all others skip the semantic layer.
        if (!body.contains("<TYPE>notify</TYPE>") && !body.contains("&lt;TYPE&gt;notify&lt;/TYPE&gt;")) {
            return null;
        }
        try {
            MUCNotification notification = MUCNotificationParser.parse(body);
            String action = StringUtils.trimToEmpty(notification.getAction());
            String description = normalizeNotifyText(notification.getDescription());
            if (StringUtils.isBlank(action) || StringUtils.isBlank(description)) {
                return null;
            }
            // Prefers the sender's bare JID and falls back to the room named in the notification.
            // The key is "room|action|description", with room and action lowercased and the
            // description only normalized.
            String roomId = message.getFrom() == null ? "" : message.getFrom().asBareJid().asUnescapedString();
            if (StringUtils.isBlank(roomId)) {
                roomId = StringUtils.trimToEmpty(notification.getRoom());
            }
            return StringUtils.lowerCase(StringUtils.trimToEmpty(roomId))
                    + "|" + StringUtils.lowerCase(action)
                    + "|" + description;
        } catch (Exception ignore) {
            return null;
        }
    }

    private String normalizeNotifyText(String text) {
        // Collapses whitespace and maps these simplified Chinese characters to their traditional
        // forms, so the same notice in either script yields one key.
        return StringUtils.normalizeSpace(StringUtils.defaultString(text))
                .replace("昵称", "暱稱")
                .replace("邀请", "邀請")
                .replace("离开", "離開")
                .replace("将", "將")
                .replace("为", "為");
    }

    private long resolveEventTimeMillis(Message message) {
        try {
            DelayInformation delayUrn = (DelayInformation) message.getExtension("urn:xmpp:delay");
            DelayInformation delayX = (DelayInformation) message.getExtension("jabber:x:delay");
            // The urn:xmpp:delay stamp is preferred over the legacy jabber:x:delay one. With
            // neither, or if the lookup or cast throws, the local clock is used.
            DelayInformation delay = delayUrn != null ? delayUrn : delayX;
            if (delay != null && delay.getStamp() != null) {
                return delay.getStamp().getTime();
            }
        } catch (Exception ignored) {
        }
        return System.currentTimeMillis();
    }

    private void trimNotifySemanticCache(long currentEventTimeMillis) {
        Iterator<Map.Entry<String, Long>> iterator = recentNotifySemanticTimes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            // Entries more than 80 seconds (four windows) from the current event time are removed.
            boolean tooOld = Math.abs(currentEventTimeMillis - entry.getValue()) > NOTIFY_SEMANTIC_DUP_WINDOW_MS * 4;
            // Re-evaluated on each step, so while the map is over 200 the head entries are removed
            // until it is back to 200. Re-putting an existing key does not move it, so it can
            // still be evicted early.
            boolean tooMany = recentNotifySemanticTimes.size() > MAX_RECENT_NOTIFY_SEMANTIC_SIZE;
            if (tooOld || tooMany) {
                iterator.remove();
            }
        }
    }

    private <T> void addWithLimit(Set<T> set, T value) {
        // Eviction relies on LinkedHashSet iteration following insertion order.
        if (!(set instanceof LinkedHashSet)) {
            throw new IllegalArgumentException("Set must be LinkedHashSet");
        }

        // Adding a value already present does not move it to the end, so it can still be the next
        // one evicted.
        set.add(value);
        while (set.size() > MAX_RECENT_SIZE) {
            Iterator<T> it = set.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /**
     * Synchronized like the other methods that touch recentStanzaIds; it applies the same
     * 100-entry oldest-first eviction.
     */
    public synchronized void addRecentStanzaIds(String value) {
        recentStanzaIds.add(value);
        while (recentStanzaIds.size() > MAX_RECENT_SIZE) {
            Iterator<String> it = recentStanzaIds.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }

    }
}
