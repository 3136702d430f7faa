/*
 * Keeps a persistent queue of outgoing chat messages and replays them once the connection is
 * ready. Messages are stored with enqueue and sent oldest first by flushPendingMessagesAsync on
 * one daemon worker thread. Each sent message is saved as a local chat record and then removed
 * from the queue by markDelivered. After each removal, and at the end of a flush, any open chat
 * room receives its current set of still-pending stanza ids on the JavaFX thread. flushInProgress
 * allows at most one flush queued or running at a time. confirmDeliveredAsync shares the same
 * executor, so it runs only after work already submitted.
 */
package com.zentaria.f914.manager;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatPersist;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.PendingOutgoingMessageDAO;
import com.zentaria.f914.messages.ChatRoomController;
import com.zentaria.f914.messages.ChatRoomHandler;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.PendingOutgoingMessage;

import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingMessageRetryService {
  private static final Logger logger = LoggerFactory.getLogger(OutgoingMessageRetryService.class);
  /**
   * Eagerly created single instance; the private constructor keeps it the only one.
   */
  private static final OutgoingMessageRetryService INSTANCE = new OutgoingMessageRetryService();

  /**
   * A single worker runs flushes and delivery confirmations one at a time in submission order.
   * Being a daemon thread, it does not keep the JVM alive at exit.
   */
  private final ExecutorService flushExecutor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "outgoing-message-retry");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Set before a flush is submitted and cleared in the task's finally block. While it is true,
   * further flush requests are dropped rather than queued.
   */
  private final AtomicBoolean flushInProgress = new AtomicBoolean(false);

  private OutgoingMessageRetryService() {
  }

  public static OutgoingMessageRetryService getInstance() {
    return INSTANCE;
  }

  /**
   * Returns true only when the row reaches the DAO without error. A null message or blank stanza
   * id is rejected without logging, because every later lookup and delete is keyed by stanza id.
   */
  public boolean enqueue(PendingOutgoingMessage pendingMessage) {
    if (pendingMessage == null || StringUtils.isBlank(pendingMessage.getStanzaId())) {
      return false;
    }
    if (StringUtils.isBlank(pendingMessage.getRoomId()) || StringUtils.isBlank(pendingMessage.getBody())) {
      logger.warn("enqueue rejected invalid pending stanzaId={} roomId={}", pendingMessage.getStanzaId(), pendingMessage.getRoomId());
      return false;
    }
    // A blank recipient defaults to the room id; for example, roomId "room@host" with an empty
    // msgTo is stored with msgTo "room@host".
    if (StringUtils.isBlank(pendingMessage.getMsgTo())) {
      pendingMessage.setMsgTo(pendingMessage.getRoomId());
    }
    try {
      PendingOutgoingMessageDAO.upsert(pendingMessage);
      return true;
    } catch (Exception ex) {
      logger.warn("enqueue pending message failed stanzaId={} roomId={}", pendingMessage.getStanzaId(), pendingMessage.getRoomId(), ex);
      return false;
    }
  }

  /**
   * A DAO failure is reported as not pending, so callers cannot tell a lookup error from an absent
   * row.
   */
  public boolean isPending(String stanzaId) {
    try {
      return PendingOutgoingMessageDAO.findByStanzaId(stanzaId) != null;
    } catch (Exception ex) {
      logger.warn("isPending failed stanzaId={}", stanzaId, ex);
      return false;
    }
  }

  /**
   * Deletes the row before refreshing the room, so the refreshed pending set leaves this id out.
   * The refresh still runs if the delete failed, and the room then keeps showing the message as
   * pending.
   */
  public void markDelivered(String roomId, String stanzaId) {
    try {
      PendingOutgoingMessageDAO.deleteByStanzaId(stanzaId);
    } catch (Exception ex) {
      logger.warn("markDelivered failed stanzaId={}", stanzaId, ex);
    }
    syncRoomPendingState(roomId);
  }

  /**
   * Returns at once. If a flush is already queued or running, this call and its reason are
   * ignored. The finally block resets the flag even when the flush throws.
   */
  public void flushPendingMessagesAsync(String reason) {
    if (!flushInProgress.compareAndSet(false, true)) {
      return;
    }
    flushExecutor.execute(() -> {
      try {
        flushPendingMessages(reason);
      } finally {
        flushInProgress.set(false);
      }
    });
  }

  /**
   * Adds bubbles for a room's queued messages and then syncs their pending state. Unlike
   * syncRoomPendingState, it calls the controller directly on the caller's thread.
   */
  public void restorePendingBubbles(ChatRoomController chatRoom) {
    if (chatRoom == null || StringUtils.isBlank(chatRoom.getRoomId())) {
      return;
    }
    try {
      List<PendingOutgoingMessage> pendingMessages = PendingOutgoingMessageDAO.findByRoomId(chatRoom.getRoomId());
      for (PendingOutgoingMessage pending : pendingMessages) {
        if (pending == null || StringUtils.isBlank(pending.getStanzaId())) {
          continue;
        }
        // Re-checks each row just before adding its bubble, which skips rows that a concurrent
        // flush delivered after the room list was read.
        if (PendingOutgoingMessageDAO.findByStanzaId(pending.getStanzaId()) == null) {
          continue;
        }
        chatRoom.appendPendingOutgoingBubbleIfMissing(pending);
      }
      // Reads the list again after the loop so the final sync reflects deliveries made while
      // bubbles were being added.
      List<PendingOutgoingMessage> latestPendingMessages = PendingOutgoingMessageDAO.findByRoomId(chatRoom.getRoomId());
      chatRoom.syncPendingOutgoingStates(toPendingIdSet(latestPendingMessages));
    } catch (Exception ex) {
      logger.warn("restorePendingBubbles failed roomId={}", chatRoom.getRoomId(), ex);
    }
  }

  public void confirmDeliveredAsync(String roomId, String stanzaId, String reason) {
    if (StringUtils.isBlank(roomId) || StringUtils.isBlank(stanzaId)) {
      return;
    }
    // Runs on the shared worker, so the confirmation waits behind any flush already submitted.
    flushExecutor.execute(() -> {
      try {
        // Short delay before confirming delivery and checking the connection.
        Thread.sleep(150);
        markDelivered(roomId, stanzaId);
        // A connection found not ready after confirming always goes through the visible
        // lost-connection path, never the silent reconnect policy.
        if (!ChatBelieve.isConnectionReady()) {
          logger.warn("confirmDeliveredAsync delivered but connection dropped reason={} roomId={} stanzaId={}", reason, roomId, stanzaId);
          ChatBelieve.notifyConnectionLostAndReconnect();
        }
      } catch (InterruptedException ex) {
        // Restores the interrupt flag; in this case the message has not been marked delivered.
        Thread.currentThread().interrupt();
        logger.warn("confirmDeliveredAsync interrupted reason={} roomId={} stanzaId={}", reason, roomId, stanzaId, ex);
      } catch (Exception ex) {
        logger.warn("confirmDeliveredAsync failed reason={} roomId={} stanzaId={}", reason, roomId, stanzaId, ex);
      }
    });
  }

  /**
   * Sends queued messages oldest first and stops at the first send failure or connection loss, so
   * the remaining rows stay queued in order for the next flush.
   */
  private void flushPendingMessages(String reason) {
    if (!ChatBelieve.isConnectionReady()) {
      return;
    }
    // After a login or relogin, reconnect requests go quietly through ReconnectService instead of
    // the user-facing lost-connection handling.
    boolean silentReconnect = "login_success".equals(reason) || "relogin_success".equals(reason);

    List<PendingOutgoingMessage> pendingMessages;
    try {
      pendingMessages = PendingOutgoingMessageDAO.findAllOrderByCreatedAt();
    } catch (Exception ex) {
      logger.warn("flushPendingMessages failed to load queue reason={}", reason, ex);
      return;
    }

    for (PendingOutgoingMessage pendingMessage : pendingMessages) {
      // Checked before each message, so a connection lost midway leaves every later row untouched.
      if (!ChatBelieve.isConnectionReady()) {
        break;
      }
      // Invalid rows are deleted instead of skipped; otherwise they would be loaded and rejected
      // again on every flush.
      if (!isPendingMessageValid(pendingMessage)) {
        cleanupInvalidPending(pendingMessage);
        continue;
      }
      Message message;
      try {
        message = buildMessage(pendingMessage);
      } catch (Exception ex) {
        // A row whose message cannot be built is never sendable, so it is treated as invalid.
        logger.warn("flushPendingMessages cannot build message stanzaId={} roomId={}", pendingMessage.getStanzaId(), pendingMessage.getRoomId(), ex);
        cleanupInvalidPending(pendingMessage);
        continue;
      }
      try {
        // The attempt time is recorded before sending, so it is kept even when sendStanza throws.
        PendingOutgoingMessageDAO.markAttempt(pendingMessage.getStanzaId(), new Timestamp(System.currentTimeMillis()));
        BelieveManager.getConnection().sendStanza(message);
        BelieveManager.getMessageCacheManager().addRecentStanzaIds(message.getStanzaId());
        // Local storage and queue removal happen only after sendStanza returns. If persisting
        // throws, the generic catch ends the flush and the row stays queued for the next flush.
        persistDeliveredMessage(pendingMessage, message);
        markDelivered(pendingMessage.getRoomId(), pendingMessage.getStanzaId());
        // The message went out, but the flush stops so the next one resends the remaining rows on
        // a fresh connection.
        if (!ChatBelieve.isConnectionReady()) {
          logger.warn("flushPendingMessages delivered but connection dropped stanzaId={} roomId={} reason={}", pendingMessage.getStanzaId(), pendingMessage.getRoomId(), reason);
          notifyReconnectWithPolicy(silentReconnect, "connection_dropped_after_send");
          break;
        }
      } catch (SmackException.NotConnectedException ex) {
        logger.warn("flushPendingMessages stopped because connection dropped stanzaId={}", pendingMessage.getStanzaId(), ex);
        notifyReconnectWithPolicy(silentReconnect, "not_connected_exception");
        break;
      } catch (Exception ex) {
        logger.warn("flushPendingMessages failed stanzaId={} roomId={}", pendingMessage.getStanzaId(), pendingMessage.getRoomId(), ex);
        notifyReconnectWithPolicy(silentReconnect, "send_exception");
        break;
      }
    }

    // Runs whether the loop finished or broke early, refreshing every room that had a row in the
    // snapshot loaded at the start.
    syncRoomPendingStateForOpenRooms(pendingMessages);
  }

  private void notifyReconnectWithPolicy(boolean silentReconnect, String source) {
    if (silentReconnect) {
      logger.info("flushPendingMessages request reconnect silently source={}", source);
      ReconnectService.getInstance().requestReconnect();
      return;
    }
    ChatBelieve.notifyConnectionLostAndReconnect();
  }

  /**
   * Sends to msgTo, or to the room id when msgTo is blank. The method throws when both are blank
   * or when JidCreate rejects the value, and flushPendingMessages then deletes the row. Group
   * messages also carry event notification requests and an active chat state; direct messages
   * carry neither.
   */
  private Message buildMessage(PendingOutgoingMessage pendingMessage) throws Exception {
    String recipient = StringUtils.defaultIfBlank(pendingMessage.getMsgTo(), pendingMessage.getRoomId());
    if (StringUtils.isBlank(recipient)) {
      throw new IllegalArgumentException("pending recipient is blank");
    }
    Message message = new Message();
    message.setStanzaId(pendingMessage.getStanzaId());
    message.setBody(pendingMessage.getBody());
    message.setTo(JidCreate.entityBareFrom(recipient));
    if (pendingMessage.isGroupMessage()) {
      message.setType(Message.Type.groupchat);
      MessageEventManager.addNotificationsRequests(message, true, false, false, true);
      message.addExtension(new ChatStateExtension(ChatState.active));
    } else {
      message.setType(Message.Type.chat);
    }
    return message;
  }

  private void persistDeliveredMessage(PendingOutgoingMessage pendingMessage, Message message) throws Exception {
    // Sets the sender to this session's JID, so the stored copy records this account as the
    // author.
    message.setFrom(BelieveManager.getSessionManager().getJID());
    if (pendingMessage.isReplyMessage()) {
      persistDeliveredReply(pendingMessage, message);
    } else {
      persistDeliveredText(pendingMessage, message);
    }
  }

  /**
   * Persists the message, and only a result of "new" goes on to update the channel preview and UI.
   * Any other result, such as a record that already exists, leaves the channel list unchanged.
   */
  private void persistDeliveredText(PendingOutgoingMessage pendingMessage, Message message) throws Exception {
    String showMessage = ChatBelieve.filterShowMessage(message.getBody());
    String persistResult = ChatPersist.persistChatRoomDB(pendingMessage.getRoomId(), message, showMessage, message.getType().toString(), "roomSend");
    if (!"new".equalsIgnoreCase(persistResult)) {
      return;
    }
    ChatChannel channel;
    if (message.getType() == Message.Type.groupchat) {
      channel = ChatPersist.persistDBChatChannelByGroupChat(pendingMessage.getRoomId(), showMessage, null);
    } else {
      channel = persistDirectChannelPreview(pendingMessage.getRoomId(), showMessage);
    }
    if (channel != null) {
      ChatBelieve.updateChannelUI(channel, true, true);
    }
  }

  private void persistDeliveredReply(PendingOutgoingMessage pendingMessage, Message message) throws Exception {
    String showMessage = ChatBelieve.filterShowMessage(message.getBody());
    // Like persistDeliveredText but keeps the quote, with null quoted fields stored as empty
    // strings. The message key comes from the body and falls back to the stanza id when blank.
    String persistResult = ChatPersist.saveReplyMessageBelieveModel(
        pendingMessage.getRoomId(),
        pendingMessage.getStanzaId(),
        BelieveManager.getSessionManager().getJID().asUnescapedString(),
        message.getTo().asUnescapedString(),
        showMessage,
        StringUtils.defaultString(pendingMessage.getQuotedSender()),
        StringUtils.defaultString(pendingMessage.getQuotedContent()),
        "roomSend",
        StringUtils.defaultIfBlank(ChatBelieve.getMsgKey(message.getBody()), pendingMessage.getStanzaId()));
    if (!"new".equalsIgnoreCase(persistResult)) {
      return;
    }
    ChatChannel channel;
    if (message.getType() == Message.Type.groupchat) {
      channel = ChatPersist.persistDBChatChannelByGroupChat(pendingMessage.getRoomId(), showMessage, null);
    } else {
      channel = persistDirectChannelPreview(pendingMessage.getRoomId(), showMessage);
    }
    if (channel != null) {
      ChatBelieve.updateChannelUI(channel, true, true);
    }
  }

  /**
   * Prefers a roster-backed channel. If no roster item is found or the lookup throws, it updates
   * an existing channel's preview text and time instead. It returns null when no channel exists,
   * so the caller skips the UI update.
   */
  private ChatChannel persistDirectChannelPreview(String roomId, String preview) {
    try {
      BareJid jid = JidCreate.bareFrom(roomId);
      CivetRosterItem rosterItem = BelieveManager.getSessionManager().getCivetRosterItem(jid);
      if (rosterItem != null) {
        return ChatPersist.persistDBChatChannel(roomId, rosterItem.getHead(), "chat", preview, rosterItem, new Timestamp(System.currentTimeMillis()));
      }
    } catch (Exception ex) {
      logger.debug("persistDirectChannelPreview roster lookup failed roomId={}", roomId, ex);
    }
    try {
      ChatChannel channel = ChatChannelDAO.findById(roomId);
      if (channel == null) {
        return null;
      }
      channel.setContent(preview);
      channel.setTime(new Timestamp(System.currentTimeMillis()));
      ChatChannelDAO.update(channel);
      return channel;
    } catch (Exception ex) {
      logger.warn("persistDirectChannelPreview fallback failed roomId={}", roomId, ex);
      return null;
    }
  }

  /**
   * Acts only when the room is open as a ChatRoomController; the bubble change is posted to the
   * JavaFX thread.
   */
  private void markBubbleDelivered(String roomId, String messageId) {
    if (StringUtils.isBlank(roomId) || StringUtils.isBlank(messageId)) {
      return;
    }
    ChatRoomHandler roomHandler = BelieveManager.getChatManager() == null ? null : BelieveManager.getChatManager().getChatRoom(roomId);
    if (roomHandler instanceof ChatRoomController chatRoom) {
      Platform.runLater(() -> chatRoom.markOutgoingMessageDelivered(messageId));
    }
  }

  /**
   * Rooms that are not open are skipped without a query. For open rooms, the pending ids are read
   * on the calling thread and only the finished set is handed to the JavaFX thread.
   */
  private void syncRoomPendingState(String roomId) {
    if (StringUtils.isBlank(roomId)) {
      return;
    }
    ChatRoomHandler roomHandler = BelieveManager.getChatManager() == null ? null : BelieveManager.getChatManager().getChatRoom(roomId);
    if (roomHandler instanceof ChatRoomController chatRoom) {
      try {
        List<PendingOutgoingMessage> pendingMessages = PendingOutgoingMessageDAO.findByRoomId(roomId);
        Set<String> pendingIds = toPendingIdSet(pendingMessages);
        Platform.runLater(() -> chatRoom.syncPendingOutgoingStates(pendingIds));
      } catch (Exception ex) {
        logger.warn("syncRoomPendingState failed roomId={}", roomId, ex);
      }
    }
  }

  /**
   * Keeps list order and drops null items and blank ids; a null list gives an empty set.
   */
  private Set<String> toPendingIdSet(List<PendingOutgoingMessage> pendingMessages) {
    Set<String> pendingIds = new LinkedHashSet<>();
    if (pendingMessages == null) {
      return pendingIds;
    }
    for (PendingOutgoingMessage item : pendingMessages) {
      if (item != null && !StringUtils.isBlank(item.getStanzaId())) {
        pendingIds.add(item.getStanzaId());
      }
    }
    return pendingIds;
  }

  private void syncRoomPendingStateForOpenRooms(List<PendingOutgoingMessage> pendingMessages) {
    // Removes duplicate room ids, so a room with several queued messages is refreshed once.
    Set<String> roomIds = new LinkedHashSet<>();
    if (pendingMessages != null) {
      for (PendingOutgoingMessage item : pendingMessages) {
        if (item != null && !StringUtils.isBlank(item.getRoomId())) {
          roomIds.add(item.getRoomId());
        }
      }
    }
    for (String roomId : roomIds) {
      syncRoomPendingState(roomId);
    }
  }

  /**
   * Applies the same rule as enqueue. msgTo is not required, because buildMessage falls back to
   * the room id.
   */
  private boolean isPendingMessageValid(PendingOutgoingMessage pendingMessage) {
    if (pendingMessage == null) {
      return false;
    }
    if (StringUtils.isBlank(pendingMessage.getStanzaId())) {
      return false;
    }
    return StringUtils.isNotBlank(pendingMessage.getRoomId()) && StringUtils.isNotBlank(pendingMessage.getBody());
  }

  private void cleanupInvalidPending(PendingOutgoingMessage pendingMessage) {
    if (pendingMessage == null) {
      return;
    }
    logger.warn("cleanup invalid pending stanzaId={} roomId={} msgTo={}", pendingMessage.getStanzaId(), pendingMessage.getRoomId(), pendingMessage.getMsgTo());
    // A row without a stanza id is logged but cannot be deleted by id, so it stays in the queue.
    if (StringUtils.isBlank(pendingMessage.getStanzaId())) {
      return;
    }
    try {
      PendingOutgoingMessageDAO.deleteByStanzaId(pendingMessage.getStanzaId());
    } catch (Exception ex) {
      logger.warn("cleanup invalid pending failed stanzaId={}", pendingMessage.getStanzaId(), ex);
    }
  }

}
