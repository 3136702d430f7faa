package com.zentaria.f914.sip;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.dao.SipCallNoteDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.messages.MultiCallInviteTarget;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.SipCallContactInfo;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ContactInteractionPolicy;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.StringCUtils;
import com.zentaria.f914.util.UIManager;
import com.zentaria.f914.util.VoiceCallActionSupport;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for SIP Call screen: left call list + right info/action/history panel.
 */
public class SipController {

    private static final Logger logger = LoggerFactory.getLogger(SipController.class);

    @FXML
    private ListView<SipCallRecordInfo> recordsListView;

    @FXML
    private Button detailMessageButton;
    @FXML
    private Button detailAddFriendButton;

    @FXML
    private HBox noteEmptyState;
    @FXML
    private VBox noteFilledState;
    @FXML
    private VBox noteEditState;
    @FXML
    private Label detailNoteContentLabel;
    @FXML
    private TextArea detailNoteEditor;

    private final ObservableList<SipCallRecordInfo> records = FXCollections.observableArrayList();

    private final ObservableList<String> detailHistoryItems = FXCollections.observableArrayList();

    private final Set<String> pendingFriendRequests = ConcurrentHashMap.newKeySet();

    private final SipManager sipManager = SipManager.getInstance();

    private volatile String selfBareJid = "";
    private volatile String selfUsername = "";

    /** 呼叫 {@link ChatBelieve#openChatRoom} 時傳入的右側 StackPane parent。 */
    private StackPane externalRightPane;

    private SipCallRecordInfo currentDetailRecord;
    private SipCallContactInfo currentDetailContact;
    private boolean currentDetailIsContact;
    private boolean currentDetailHasValidEmployeeId;
    /** 該 contact 的 {@link ContactItem#isCanAddFriend()} 快照。 */
    private boolean currentDetailCanAddFriend;
    private boolean currentDetailIsFriend;
    /** Guards duplicate add-friend submission from rapid clicks. */
    private volatile boolean addFriendInFlight;

    /**
     * Re-checks the friendship state with the remote endpoint and refreshes the detail action buttons.
     */
    private void refreshFriendshipStateAsync(SipCallContactInfo contact) {
        if (contact == null || StringUtils.isBlank(contact.getUserJidDomain())) {
            return;
        }
        final String targetJid = contact.getUserJidDomain();
        // The logged-in username is preferred; otherwise the local part of the bare JID is used,
        // e.g. "12345@host" gives "12345".
        final String selfUserNo = StringUtils.defaultIfBlank(selfUsername, parseUserNo(selfBareJid));
        if (StringUtils.isBlank(selfUserNo)) {
            return;
        }
        // The roster check runs on a daemon thread so the remote call never blocks the JavaFX
        // thread and never keeps the application alive on exit; failures are only logged and leave
        // the buttons as they were.
        Thread thread = new Thread(() -> {
            try {
                boolean remoteFriend = BelieveAPI.getIsRoomMember(selfUserNo, targetJid);
                Platform.runLater(() -> {
                    // The user may have selected another record while the check ran, so the result
                    // is applied only if the detail pane still shows the same JID, compared
                    // case-insensitively.
                    if (currentDetailContact == null
                            || !StringUtils.equalsIgnoreCase(currentDetailContact.getUserJidDomain(), targetJid)) {
                        return;
                    }
                    if (remoteFriend) {
                        // Once the remote side reports a friendship, the pending-request marker is
                        // dropped so it cannot keep the add button disabled later.
                        pendingFriendRequests.remove(targetJid.toLowerCase());
                    }
                    // The OR makes friendship sticky within this selection: a negative remote
                    // answer never clears a positive local state.
                    currentDetailIsFriend = currentDetailIsFriend || remoteFriend;
                    boolean requestPending = isAddFriendPending(currentDetailContact);
                    boolean showMessageAction = currentDetailIsContact;
                    detailMessageButton.setVisible(showMessageAction);
                    detailMessageButton.setManaged(showMessageAction);
                    detailMessageButton.setDisable(!showMessageAction);
                    boolean showAddFriend = currentDetailIsContact && !currentDetailIsFriend;
                    detailAddFriendButton.setVisible(showAddFriend);
                    detailAddFriendButton.setManaged(showAddFriend);
                    // Disabled while a submission is in flight or an invitation is already
                    // pending, so one contact gets at most one request per session.
                    detailAddFriendButton.setDisable(addFriendInFlight || requestPending);
                    detailAddFriendButton.setText(requestPending
                            ? i18n("contact.addFriend.requested", "好友邀請已送出")
                            : i18n("contact.addNewFriend", "新增此好友"));
                });
            } catch (Exception ex) {
                logger.debug("[BelieveTrace][SipController] remote isFriend check failed target={}", targetJid, ex);
            }
        }, "sip-friendship-check");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 取自 {@link ContactItem#isCanAddFriend()}；查無 item 或查詢失敗時為 false。
     */
    private boolean resolveCanAddFriend(SipCallContactInfo contact) {
        if (contact == null || StringUtils.isBlank(contact.getUserJidDomain())) {
            return false;
        }
        try {
            // Falls back to the JID domain with its suffix stripped when the contact has no user
            // JID.
            String userNo = StringUtils.defaultIfBlank(
                    contact.getUserJid(),
                    StringCUtils.jidRemoveSuffix(contact.getUserJidDomain())
            );
            ContactItem item = ContactsUtils.completionContactItem(contact.getUserJidDomain(), userNo);
            if (item == null) {
                return false;
            }
            return item.isCanAddFriend();
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] resolveCanAddFriend failed jid={}",
                    contact.getUserJidDomain(), ex);
            return false;
        }
    }

    /**
     * A contact counts as a contact only if a roster entry exists for its bare JID; parse or
     * lookup failures give false.
     */
    private boolean resolveIsContact(SipCallContactInfo contact) {
        if (contact == null || StringUtils.isBlank(contact.getUserJidDomain())) {
            return false;
        }
        String targetJid = StringUtils.trimToEmpty(contact.getUserJidDomain());
        try {
            BareJid bareJid = JidCreate.bareFrom(targetJid);
            CivetRosterItem item = RosterBelieve
                    .getInstanceFor(BelieveManager.getConnection())
                    .getEntry(bareJid);
            return item != null;
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] resolveIsContact roster lookup failed jid={}", targetJid, ex);
            return false;
        }
    }

    // ========== Button handlers ==========
    private void triggerCallForCurrentDetail() {
        if (currentDetailRecord == null || currentDetailContact == null) {
            return;
        }

        List<SipCallContactInfo> callablePeers = getCallablePeerContacts(currentDetailRecord);
        // A record with two or more callable peers is redialled as a conference; a single peer
        // falls through to a one-to-one call.
        if (callablePeers.size() > 1) {
            triggerConferenceCallbackForRecord(callablePeers);
            return;
        }

        String displayName = StringUtils.defaultIfBlank(
                currentDetailRecord.getDisplayTitle(),
                resolveContactName(currentDetailContact)
        );
        String sipNumber = resolveCallableSipNumber(currentDetailContact);
        // A number with a post-dial suffix is always dialled as a SIP number, even if the contact
        // could be called by JID.
        boolean postDialCallback = hasPostDialSuffix(sipNumber);
        if (!postDialCallback && canCallByJid(currentDetailContact)) {
            String targetJid = StringUtils.trimToEmpty(currentDetailContact.getUserJidDomain());
            boolean canInteract =
                    ContactInteractionPolicy.canInteract(targetJid, currentDetailCanAddFriend, "sip_detail_voice_call");
            if (!canInteract) {
                showContactServicePrompt();
                return;
            }
            VoiceCallActionSupport.triggerVoiceCall(
                    currentDetailContact.getUserJidDomain(),
                    displayName,
                    null,
                    currentDetailCanAddFriend
            );
            return;
        }

        // Reached when the contact cannot be called by JID, or when the post-dial case applies; a
        // blank number leaves nothing to dial.
        if (StringUtils.isBlank(sipNumber)) {
            showStatus(i18n("sip.search.none", "找不到可撥號聯絡人"));
            return;
        }

        startManualCallFromRecord(sipNumber, displayName);
    }

    private void triggerConferenceCallbackForRecord(List<SipCallContactInfo> callablePeers) {
        if (!sipManager.isRuntimeSupported()) {
            UIManager.toast(getUnsupportedRuntimeMessage());
            return;
        }
        SipCallState state = sipManager.getCallStateForUserDial("sipController.recordConferenceCallback");
        // A new conference may only start from REGISTERED or IDLE; any other state means a call is
        // already active.
        if (state != SipCallState.REGISTERED && state != SipCallState.IDLE) {
            DialogUtils.showWarningDialog(
                i18n("sip.error.alreadyInCall", "已在通話中，請先結束目前通話"),
                isDarkMode()
            );
            return;
        }

        List<MultiCallInviteTarget> targets = buildConferenceCallbackTargetsForRecord(callablePeers);
        // Every contact target must pass the interaction policy; one refusal aborts the whole
        // conference, and non-contact targets skip the check.
        for (MultiCallInviteTarget target : targets) {
            if (!target.isContact()) {
                continue;
            }
            boolean canInteract = ContactInteractionPolicy.canInteract(
                    target.getValue(),
                    resolveCanAddFriend(findContactByJid(callablePeers, target.getValue())),
                    "sip_record_multi_redial"
            );
            if (!canInteract) {
                showContactServicePrompt();
                return;
            }
        }
        // Checked after the policy loop, so a refusal prompt takes precedence over the "no
        // callable contact" message; a conference needs at least two targets.
        if (targets.size() < 2) {
            showStatus(i18n("sip.search.none", "找不到可撥號聯絡人"));
            return;
        }

        String displayName = StringUtils.defaultIfBlank(
                currentDetailRecord.getDisplayTitle(),
                buildConferenceCallbackDisplayName(callablePeers)
        );
        logger.info(
                "[BelieveTrace][SipController][recordConferenceCallback] recordId={} targetCount={} targets={}",
                currentDetailRecord.getRecordId(),
                targets.size(),
                targets.stream().map(MultiCallInviteTarget::getValue).toList()
        );
        sipManager.startOutgoingConferenceCallTargets(targets, displayName, null);
        showStatus(i18n("sip.dial.calling", "正在撥號：") + displayName);
    }

    private void openMessageForCurrentDetail() {
        if (currentDetailContact == null || StringUtils.isBlank(currentDetailContact.getUserJidDomain())) {
            return;
        }
        boolean canInteract = ContactInteractionPolicy.canInteract(
                currentDetailContact.getUserJidDomain(),
                currentDetailCanAddFriend,
                "sip_detail_send_msg"
        );
        if (!canInteract) {
            showContactServicePrompt();
            return;
        }
        // The chat room is opened inside this pane, so without it no message window can be shown.
        if (externalRightPane == null) {
            showStatus(i18n("sip.message.unavailable", "目前無法開啟訊息視窗"));
            return;
        }
        String roomId = currentDetailContact.getUserJidDomain();
        String title = StringUtils.defaultIfBlank(
                currentDetailRecord == null ? "" : currentDetailRecord.getDisplayTitle(),
                resolveContactName(currentDetailContact)
        );
        ChatBelieve.openChatRoom(roomId, title, false, externalRightPane);
    }

    private void addFriendForCurrentDetail() {
        if (currentDetailContact == null || StringUtils.isBlank(currentDetailContact.getUserJidDomain())) {
            return;
        }
        if (addFriendInFlight) {
            return;
        }
        if (!currentDetailHasValidEmployeeId) {
            showStatus(i18n("sip.friend.invalid_emp", "缺少有效工號，無法新增好友"));
            return;
        }
        // When already a friend the button is hidden and managed set to false so the layout
        // collapses around it.
        if (currentDetailIsFriend) {
            showStatus(i18n("sip.friend.already", "已是好友，無需再次新增"));
            detailAddFriendButton.setVisible(false);
            detailAddFriendButton.setManaged(false);
            return;
        }
        boolean canInteract = ContactInteractionPolicy.canInteract(
                currentDetailContact.getUserJidDomain(),
                currentDetailCanAddFriend,
                "sip_detail_add_friend"
        );
        if (!canInteract) {
            showContactServicePrompt();
            return;
        }
        if (isAddFriendPending(currentDetailContact)) {
            showStatus(i18n("contact.addFriend.requested", "好友邀請已送出"));
            return;
        }
        // Set on the FX thread before the worker starts, so a second rapid click returns at the
        // in-flight check above.
        addFriendInFlight = true;
        detailAddFriendButton.setDisable(true);
        detailAddFriendButton.setText(i18n("sip.friend.sending", "送出邀請中..."));

        // The contact is captured here because the user can switch selection before the worker
        // finishes; the worker uses only this snapshot and targetJid.
        final SipCallContactInfo detailContactSnapshot = currentDetailContact;
        final String targetJid = detailContactSnapshot.getUserJidDomain();
        Thread thread = new Thread(() -> {
            try {
                if (isFriend(detailContactSnapshot)) {
                    Platform.runLater(() -> {
                        // The UI state is updated only if the pane still shows the same contact,
                        // but the status message is shown either way.
                        if (currentDetailContact != null
                                && StringUtils.equalsIgnoreCase(currentDetailContact.getUserJidDomain(), targetJid)) {
                            currentDetailIsFriend = true;
                            detailAddFriendButton.setVisible(false);
                            detailAddFriendButton.setManaged(false);
                        }
                        showStatus(i18n("sip.friend.already", "已是好友，無需再次新增"));
                    });
                    return;
                }
                ContactsUtils.addNewFriend(targetJid);

                // Keys are lower-cased on insert and on lookup in isAddFriendPending, so "A@x" and
                // "a@x" count as the same pending request.
                pendingFriendRequests.add(targetJid.toLowerCase());
                Platform.runLater(() -> {
                    detailAddFriendButton.setDisable(true);
                    detailAddFriendButton.setText(i18n("contact.addFriend.requested", "好友邀請已送出"));
                    showStatus(i18n("sip.friend.sent", "好友邀請已送出"));
                });
            } catch (Exception ex) {
                logger.warn("[BelieveTrace][SipController] addFriendForCurrentDetail failed", ex);
                Platform.runLater(() -> {
                    detailAddFriendButton.setDisable(false);
                    detailAddFriendButton.setText(i18n("contact.addNewFriend", "新增此好友"));
                    showStatus(i18n("sip.friend.failed", "好友邀請發送失敗"));
                });
            } finally {
                // Cleared in finally so a thrown exception cannot leave the guard stuck and block
                // every later add-friend click.
                addFriendInFlight = false;
            }
        }, "sip-add-friend");
        thread.setDaemon(true);
        thread.start();
    }

    private void showContactServicePrompt() {
        Platform.runLater(() -> PromptBox.showNotification(
                BelieveManager.getSessionManager().getStageGlobal(),
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                BelieveManager.getI18nUtil().get("contact.action.blocked.contactService"),
                true,
                260,
                100
        ));
    }

    private String parseUserNo(String jid) {
        String value = StringUtils.trimToEmpty(jid);
        int index = value.indexOf('@');
        // The index must be greater than 0, so a value starting with '@' or lacking one is
        // returned whole, e.g. "@host" stays "@host".
        if (index > 0) {
            return value.substring(0, index);
        }
        return value;
    }

    private boolean isAddFriendPending(SipCallContactInfo contact) {
        if (contact == null || StringUtils.isBlank(contact.getUserJidDomain())) {
            return false;
        }
        return pendingFriendRequests.contains(contact.getUserJidDomain().toLowerCase());
    }

    /**
     * Exactly one of the three note panes is visible and managed at a time; a contact without a
     * SIP number always shows the empty state.
     */
    private void refreshDetailNoteState() {
        if (currentDetailContact == null || StringUtils.isBlank(currentDetailContact.getSipNum())) {
            noteEmptyState.setVisible(true);
            noteEmptyState.setManaged(true);
            noteFilledState.setVisible(false);
            noteFilledState.setManaged(false);
            noteEditState.setVisible(false);
            noteEditState.setManaged(false);
            return;
        }

        String remark = findNoteRemark(currentDetailContact.getSipNum());
        if (StringUtils.isBlank(remark)) {
            noteEmptyState.setVisible(true);
            noteEmptyState.setManaged(true);
            noteFilledState.setVisible(false);
            noteFilledState.setManaged(false);
            noteEditState.setVisible(false);
            noteEditState.setManaged(false);
            detailNoteContentLabel.setText("");
        } else {
            detailNoteContentLabel.setText(remark);
            noteEmptyState.setVisible(false);
            noteEmptyState.setManaged(false);
            noteFilledState.setVisible(true);
            noteFilledState.setManaged(true);
            noteEditState.setVisible(false);
            noteEditState.setManaged(false);
        }
    }

    private void showNoteEditorState(String seed) {
        noteEmptyState.setVisible(false);
        noteEmptyState.setManaged(false);
        noteFilledState.setVisible(false);
        noteFilledState.setManaged(false);
        noteEditState.setVisible(true);
        noteEditState.setManaged(true);
        detailNoteEditor.setText(StringUtils.defaultString(seed));
        // Deferred so focus is requested after the editor pane becomes visible and is laid out.
        Platform.runLater(detailNoteEditor::requestFocus);
    }

    private void saveNoteForCurrentDetail() {
        if (currentDetailRecord == null || currentDetailContact == null
                || StringUtils.isBlank(currentDetailContact.getSipNum())) {
            return;
        }

        // The text is trimmed before the checks, so the 32-character limit applies to the trimmed
        // remark.
        String remark = StringUtils.trimToEmpty(detailNoteEditor.getText());
        if (StringUtils.isBlank(remark)) {
            DialogUtils.showWarningDialog(
                    i18n("sip.note.blank", "備忘內容不可為空"),
                    isDarkMode()
            );
            return;
        }
        if (remark.length() > 32) {
            DialogUtils.showWarningDialog(
                    i18n("sip.note.too_long", "備忘內容不能超過 32 個字元"),
                    isDarkMode()
            );
            return;
        }

        // Upload runs off the FX thread; the local DAO is written only after the server returns a
        // non-blank id, so a failed upload leaves local notes unchanged.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The bare JID is preferred as the note owner, with the session username as
                // fallback.
                String username = StringUtils.defaultIfBlank(
                        BelieveManager.getSessionManager().getStrUserBareJid(),
                        BelieveManager.getSessionManager().getUsername()
                );
                String uuid = BelieveAPI.uploadSipCallNote(
                        username,
                        currentDetailContact.getSipNum(),
                        remark
                );
                if (StringUtils.isBlank(uuid)) {
                    throw new IllegalStateException("upload sip call note failed");
                }
                SipCallNoteDAO.saveOrUpdate(uuid, currentDetailContact.getSipNum(), remark);
                return null;
            }
        };

        task.setOnSucceeded(event -> _lambda$saveNoteForCurrentDetail$62(remark, event));

        task.setOnFailed(event -> _lambda$saveNoteForCurrentDetail$63(task, event));

        Thread thread = new Thread(task, "sip-call-note-save");
        thread.setDaemon(true);
        thread.start();
    }

    private void deleteNoteForCurrentDetail() {
        if (currentDetailContact == null || StringUtils.isBlank(currentDetailContact.getSipNum())) {
            return;
        }

        // Deletion needs explicit confirmation; cancelling returns without any remote or local
        // change.
        boolean confirmed = DialogUtils.showConfirmDialog(
                i18n("sip.note.delete.title", "刪除備忘"),
                i18n("sip.note.delete.confirm", "確定要刪除此通話備忘？"),
                null,
                isDarkMode()
        );
        if (!confirmed) {
            return;
        }

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The remote delete must succeed before the local row is removed; a false result
                // throws so the failure handler runs.
                boolean ok = BelieveAPI.deleteSipCallNote(currentDetailContact.getSipNum());
                if (!ok) {
                    throw new IllegalStateException("delete sip call note failed");
                }
                SipCallNoteDAO.deleteByPhoneNum(currentDetailContact.getSipNum());
                return null;
            }
        };

        task.setOnSucceeded(event -> _lambda$deleteNoteForCurrentDetail$64(event));

        task.setOnFailed(event -> _lambda$deleteNoteForCurrentDetail$65(task, event));

        Thread thread = new Thread(task, "sip-call-note-delete");
        thread.setDaemon(true);
        thread.start();
    }

    private void updateDetailHistoryTimeline() {
        // Cleared first so a missing selection leaves an empty timeline rather than stale entries
        // from the previous contact.
        detailHistoryItems.clear();
        if (currentDetailRecord == null || currentDetailContact == null) {
            return;
        }

        String keySip = StringUtils.defaultString(currentDetailContact.getSipNum());
        String keyJid = StringUtils.defaultString(currentDetailContact.getUserJidDomain());
        String keyUser = StringUtils.defaultString(currentDetailContact.getUserJid());

        for (SipCallRecordInfo record : records) {
            SipCallContactInfo peer = getPrimaryPeerContact(record);
            if (peer == null) {
                continue;
            }
            // A record matches if any of SIP number, JID domain or user JID equals the selected
            // contact's, ignoring case; null fields compare as empty strings.
            boolean same = StringUtils.equalsIgnoreCase(StringUtils.defaultString(peer.getSipNum()), keySip)
                    || StringUtils.equalsIgnoreCase(StringUtils.defaultString(peer.getUserJidDomain()), keyJid)
                    || StringUtils.equalsIgnoreCase(StringUtils.defaultString(peer.getUserJid()), keyUser);
            if (!same) {
                continue;
            }

            // A missing time shows as "-" and a missing status as "not connected", e.g. "- · 未接通".
            String time = StringUtils.defaultIfBlank(resolveDetailTime(record), "-");
            String status = StringUtils.defaultIfBlank(
                    record.getDisplayStatusText(),
                    i18n("sip.records.no_connect", "未接通")
            );
            detailHistoryItems.add(time + "  ·  " + status);
        }
    }

    private void refreshVisibleNames() {
        enrichDisplayFields(records);
        applyFiltersAndSelection();
        recordsListView.refresh();
        // The current record is reselected only if it is still in the list; otherwise the detail
        // pane follows the list view's selection.
        if (currentDetailRecord != null && records.contains(currentDetailRecord)) {
            updateDetailSelection(currentDetailRecord);
            return;
        }
        updateDetailSelection(recordsListView.getSelectionModel().getSelectedItem());
    }
}
