package com.zentaria.f914.sip;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.SipCallContactInfo;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.models.UserInfo;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.StringCUtils;
import com.zentaria.f914.util.UIManager;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipController {
	private static final Logger logger = LoggerFactory.getLogger(SipController.class);

	private enum TabFilter {
		ALL, MISSED, NOTE
	}

	@FXML private Label statusLabel;
	@FXML private TextField searchField;
	@FXML private ToggleButton tabMissedButton;
	@FXML private ToggleButton tabNotesButton;
	@FXML private Label listCountLabel;
	@FXML private ListView<SipCallRecordInfo> recordsListView;
	@FXML private VBox detailEmptyState;
	@FXML private VBox recordDetailPane;
	@FXML private Label detailAvatarLabel;
	@FXML private ImageView detailAvatarImage;
	@FXML private Label detailHeaderNameLabel;
	@FXML private Label detailHeaderIdLabel;
	@FXML private Button detailCallButton;
	@FXML private Button detailMessageButton;
	@FXML private Button detailAddFriendButton;
	@FXML private Label detailStatusLabel;
	@FXML private Label detailTimeLabel;
	@FXML private Label detailSipLabel;

	private final ObservableList<SipCallRecordInfo> records = FXCollections.observableArrayList();
	private final ObservableList<SipCallRecordInfo> filteredRecords = FXCollections.observableArrayList();
	private final ObservableList<SipCallRecordInfo> remoteSearchRecords = FXCollections.observableArrayList();
	private final ObservableList<String> detailHistoryItems = FXCollections.observableArrayList();
	private final SipManager sipManager = SipManager.getInstance();

	private volatile String selfBareJid = "";
	private volatile boolean loadingRecords;
	private final StringBuilder dialInput = new StringBuilder();
	private int selectedDialCallType = 1;
	private SipCallRecordInfo currentDetailRecord;
	private SipCallContactInfo currentDetailContact;
	private boolean currentDetailIsContact;
	private boolean currentDetailHasValidEmployeeId;
	private boolean currentDetailCanAddFriend;
	private boolean currentDetailIsFriend;
	private volatile boolean addFriendInFlight;
	private int remoteSearchGeneration;

	private void startManualDial() {
		String dialNumber = dialInput.toString().trim();
		if (StringUtils.isBlank(dialNumber) || !hasDialDigit(dialNumber)) {
			DialogUtils.showWarningDialog(i18n("sip.dial.blank", "請先輸入 SIP 號碼"), isDarkMode());
			return;
		}
		if (!sipManager.isRuntimeSupported()) {
			UIManager.toast(getUnsupportedRuntimeMessage());
			return;
		}
		try {
			// Read before the call is started, so the status text reflects whether registration
			// was still needed at the moment of dialing.
			boolean needsRegistration = sipManager.getCallStateForUserDial("sipController.startManualDial") != SipCallState.REGISTERED;
			int callType = selectedDialCallType;
			// Async failures arrive off the FX thread, hence Platform.runLater; synchronous
			// failures thrown while starting the call are handled by the catch below instead.
			sipManager.startManualCallAsync(dialNumber, callType).whenComplete((ignored, error) -> {
				if (error == null) {
					return;
				}
				Platform.runLater(() -> DialogUtils.showWarningDialog(
						resolveThrowableMessage(error, i18n("sip.manual.call.failed", "撥號失敗，請稍後再試。")),
						isDarkMode()));
			});
			// The status shows the call type captured at dial time, not whatever
			// selectedDialCallType holds later.
			statusLabel.setText((needsRegistration
					? i18n("sip.manual.call.registering_then_dial", "正在完成 SIP 註冊後撥號：")
					: i18n("sip.dial.calling", "撥號中：")) + dialNumber
					+ " (" + dialCallTypeLabel(callType) + ")");
			statusLabel.setManaged(true);
			statusLabel.setVisible(true);
			hideDialPadOverlay();
		} catch (Exception ex) {
			logger.warn("[BelieveTrace][SipController] startManualDial failed dialNumber={}", dialNumber, ex);
			String message = StringUtils.defaultIfBlank(
					ex.getMessage(),
					i18n("sip.manual.call.failed", "撥號失敗，請稍後再試。"));
			DialogUtils.showWarningDialog(message, isDarkMode());
		}
	}

	private String getUnsupportedRuntimeMessage() {
		if (sipManager.isUnsupportedOperatingSystem()) {
			return i18n("sip.error.unsupportedOs", "您的作業系統不支援相信語音");
		}
		return i18n("sip.error.unsupportedRuntime", "目前此平台的 SIP 語音通話橋接尚未配置完成");
	}

	private void quickSearchAndCall() {
		String keyword = StringUtils.trimToEmpty(searchField.getText());
		if (StringUtils.isBlank(keyword)) {
			return;
		}
		applyFiltersAndSelection();
		// Local matches win: when any loaded record matches, the first one is selected and no
		// remote lookup is started.
		if (!filteredRecords.isEmpty()) {
			recordsListView.getSelectionModel().select(0);
			return;
		}

		// Bumping the generation before starting lets the success handler drop results from an
		// older search that finishes after a newer one; only the latest keyword's results may be
		// applied.
		int generation = ++remoteSearchGeneration;
		Task<List<SipCallRecordInfo>> task = createRemoteSearchResultTask(keyword);
		task.setOnSucceeded(event -> handleRemoteSearchSucceeded(generation, keyword, task, event));
		// The failure handler gets no generation, so a late failure from a stale search can still
		// report even after a newer search started.
		task.setOnFailed(event -> handleRemoteSearchFailed(keyword, task, event));
		showStatus(i18n("sip.search.loading", "搜尋中..."));
		// Runs on a daemon thread so a slow remote lookup never blocks the FX thread or keeps the
		// app alive on exit.
		Thread thread = new Thread(task, "sip-search-contact");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Returns an empty list, never null, when the server gives no users; users without a usable
	 * number or domain are skipped.
	 */
	private Task<List<SipCallRecordInfo>> createRemoteSearchResultTask(String keyword) {
		return new Task<>() {
			@Override
			protected List<SipCallRecordInfo> call() {
				List<UserInfo> sipUsers = BelieveAPI.getSearchSipUser(keyword);
				if (sipUsers == null || sipUsers.isEmpty()) {
					return List.of();
				}
				List<SipCallRecordInfo> resultRecords = new ArrayList<>();
				LinkedHashSet<String> seen = new LinkedHashSet<>();
				for (UserInfo user : sipUsers) {
					SipCallRecordInfo record = buildSearchResultRecord(user);
					if (record == null) {
						continue;
					}
					// Duplicates are collapsed case-insensitively by room id, falling back to the
					// title when the room id is blank, keeping the first user seen in server
					// order.
					String key = StringUtils.defaultIfBlank(record.getRoomId(), record.getDisplayTitle());
					if (seen.add(key.toLowerCase())) {
						resultRecords.add(record);
					}
				}
				return resultRecords;
			}
		};
	}

	/**
	 * Returns null when the user is null or the number or domain is blank, so the caller can skip
	 * it.
	 */
	private SipCallRecordInfo buildSearchResultRecord(UserInfo user) {
		if (user == null) {
			return null;
		}
		String targetJid = buildUserJid(user.getUserNo(), user.getDomain());
		if (StringUtils.isBlank(targetJid)) {
			return null;
		}

		SipCallContactInfo contact = new SipCallContactInfo();
		contact.setUserJid(StringUtils.trimToEmpty(user.getUserNo()));
		contact.setUserJidDomain(targetJid);
		contact.setCallType(1);

		SipCallRecordInfo record = new SipCallRecordInfo();
		// The "sip-search:" prefix keeps search result ids apart from stored record ids; the jid
		// is already lowercased.
		record.setRecordId("sip-search:" + targetJid);
		record.setRoomId(targetJid);
		record.setPromoter(selfBareJid);
		record.setContactsArr(List.of(contact));
		record.setDisplayTitle(StringUtils.defaultIfBlank(user.getUserName(), user.getUserNo()));
		record.setDisplaySubtitle(buildSearchResultSubtitle(user, targetJid));
		record.setDisplayStatusText(i18n("sip.search.result", "搜尋結果"));
		record.setDisplayTimeText("");
		return record;
	}

	private String buildSearchResultSubtitle(UserInfo user, String targetJid) {
		List<String> parts = new ArrayList<>();
		if (StringUtils.isNotBlank(user.getUserNo())) {
			parts.add(user.getUserNo());
		}
		if (StringUtils.isNotBlank(user.getUserOrg())) {
			parts.add(user.getUserOrg());
		}
		if (parts.isEmpty()) {
			parts.add(targetJid);
		}
		// For example number "A123" and org "IT" give "A123  ·  IT"; with both blank the jid alone
		// is shown.
		return String.join("  ·  ", parts);
	}

	private String buildUserJid(String userNo, String domain) {
		String no = StringUtils.trimToEmpty(userNo);
		String dm = StringUtils.trimToEmpty(domain);
		if (StringUtils.isBlank(no) || StringUtils.isBlank(dm)) {
			return "";
		}
		if (!dm.startsWith("@")) {
			dm = "@" + dm;
		}
		return (no + dm).toLowerCase();
	}

	private void showStatus(String message) {
		statusLabel.setText(message);
		statusLabel.setVisible(true);
		statusLabel.setManaged(true);
	}

	/**
	 * Rebuilds the visible list from local records, then, only on the ALL tab with a keyword,
	 * appends remote search hits whose identity is not already shown. The previous selection is
	 * kept when still visible, otherwise the first row is selected.
	 */
	private void applyFiltersAndSelection() {
		String keyword = StringUtils.trimToEmpty(searchField.getText()).toLowerCase();
		TabFilter tabFilter = currentTabFilter();
		SipCallRecordInfo current = recordsListView.getSelectionModel().getSelectedItem();
		List<SipCallRecordInfo> display = new ArrayList<>();
		LinkedHashSet<String> displayedKeys = new LinkedHashSet<>();
		for (SipCallRecordInfo record : records) {
			if (record == null) {
				continue;
			}
			if (tabFilter == TabFilter.MISSED && !isMissedRecord(record)) {
				continue;
			}
			if (tabFilter == TabFilter.NOTE && !hasNote(record)) {
				continue;
			}
			if (!matchesKeyword(record, keyword)) {
				continue;
			}
			display.add(record);
			displayedKeys.add(recordSearchIdentity(record));
		}

		if (tabFilter == TabFilter.ALL && StringUtils.isNotBlank(keyword)) {
			for (SipCallRecordInfo record : remoteSearchRecords) {
				if (record == null || !matchesKeyword(record, keyword)) {
					continue;
				}
				if (displayedKeys.add(recordSearchIdentity(record))) {
					display.add(record);
				}
			}
		}

		filteredRecords.setAll(display);
		listCountLabel.setText(String.valueOf(display.size()));
		// While records are still loading the empty or list state is left alone so an interim
		// empty list does not flash the "no records" view.
		if (!loadingRecords) {
			updateListState();
		}
		if (display.isEmpty()) {
			recordsListView.getSelectionModel().clearSelection();
			updateDetailSelection(null);
			return;
		}
		// contains uses the record's equals, so a rebuilt but equal record still keeps the
		// selection.
		if (current != null && display.contains(current)) {
			recordsListView.getSelectionModel().select(current);
		} else {
			recordsListView.getSelectionModel().select(0);
		}
	}

	/**
	 * Chooses between the list, a "no match" view when records exist but none pass the filters,
	 * and an "empty" view when there are no records at all.
	 */
	private void updateListState() {
		if (!filteredRecords.isEmpty()) {
			showList();
			return;
		}
		if (!records.isEmpty() && filteredRecords.isEmpty()) {
			showEmpty(
					i18n("sip.records.no_match", "找不到符合條件的紀錄"),
					i18n("sip.records.no_match_desc", "試試其他關鍵字、或切換上方分頁。"));
			return;
		}
		if (records.isEmpty()) {
			showEmpty(
					i18n("sip.records.empty", "尚無通話記錄"),
					i18n("sip.records.empty_desc", "目前沒有可顯示的語音通話記錄。"));
			return;
		}
		showList();
	}

	/**
	 * The missed tab is checked first, so it wins if both toggles are somehow selected.
	 */
	private TabFilter currentTabFilter() {
		if (tabMissedButton.isSelected()) {
			return TabFilter.MISSED;
		}
		if (tabNotesButton.isSelected()) {
			return TabFilter.NOTE;
		}
		return TabFilter.ALL;
	}

	/**
	 * The keyword must already be trimmed and lowercased by the caller; a blank keyword matches
	 * every record. Display fields are checked first, then each contact's jid, domain jid and SIP
	 * number.
	 */
	boolean matchesKeyword(SipCallRecordInfo record, String keyword) {
		if (StringUtils.isBlank(keyword)) {
			return true;
		}
		String target = String.join(" ",
				StringUtils.defaultString(record.getDisplayTitle()),
				StringUtils.defaultString(record.getDisplaySubtitle()),
				StringUtils.defaultString(record.getDisplayStatusText()),
				StringUtils.defaultString(record.getStarTimeStr()),
				StringUtils.defaultString(record.getEndTimeStr()),
				StringUtils.defaultString(record.getRoomId())).toLowerCase();
		if (target.contains(keyword)) {
			return true;
		}
		for (SipCallContactInfo contact : safeContacts(record)) {
			if (contact == null) {
				continue;
			}
			String contactTarget = String.join(" ",
					StringUtils.defaultString(contact.getUserJid()),
					StringUtils.defaultString(contact.getUserJidDomain()),
					StringUtils.defaultString(contact.getSipNum())).toLowerCase();
			if (contactTarget.contains(keyword)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Identity prefers the peer's domain jid, then its normalized SIP number, then the record id
	 * or room id; prefixes keep the three kinds from colliding. This lets a remote hit for someone
	 * already in the call list be hidden.
	 */
	private String recordSearchIdentity(SipCallRecordInfo record) {
		if (record == null) {
			return "";
		}
		SipCallContactInfo peer = getPrimaryPeerContact(record);
		if (peer != null) {
			String jid = StringUtils.trimToEmpty(peer.getUserJidDomain());
			if (StringUtils.isNotBlank(jid)) {
				return "jid:" + jid.toLowerCase();
			}
			String sipNum = normalizeSipDisplayValue(peer.getSipNum());
			if (StringUtils.isNotBlank(sipNum)) {
				return "sip:" + sipNum;
			}
		}
		return "record:" + StringUtils.defaultIfBlank(record.getRecordId(), StringUtils.defaultString(record.getRoomId())).toLowerCase();
	}

	private boolean hasNote(SipCallRecordInfo record) {
		SipCallContactInfo peer = getPrimaryPeerContact(record);
		return peer != null && StringUtils.isNotBlank(findNoteRemark(peer.getSipNum()));
	}

	private boolean isMissedRecord(SipCallRecordInfo record) {
		int status = record.getRecordStatus();
		return status == 301
				|| status == 302
				|| status == 303
				|| status == 304;
	}

	/**
	 * A null selection, or one with no resolvable contact, resets the pane and all per-contact
	 * flags so later actions cannot act on a stale contact.
	 */
	private void updateDetailSelection(SipCallRecordInfo selected) {
		currentDetailRecord = selected;
		currentDetailContact = resolveDetailContact(selected);
		if (selected == null || currentDetailContact == null) {
			detailAvatarImage.setImage(null);
			detailAvatarImage.setVisible(false);
			detailAvatarImage.setManaged(false);
			detailAvatarLabel.setVisible(true);
			detailAvatarLabel.setManaged(true);
			detailEmptyState.setVisible(true);
			detailEmptyState.setManaged(true);
			recordDetailPane.setVisible(false);
			recordDetailPane.setManaged(false);
			detailHistoryItems.clear();
			currentDetailIsContact = false;
			currentDetailHasValidEmployeeId = false;
			currentDetailCanAddFriend = false;
			currentDetailIsFriend = false;
			return;
		}

		String title = StringUtils.defaultIfBlank(selected.getDisplayTitle(), i18n("sip.records.unknown", "未知通話"));
		String employeeId = resolveEmployeeId(currentDetailContact);
		String sipNum = resolveRecordSipDisplayValue(currentDetailContact.getSipNum());
		updateDetailAvatar(currentDetailContact, title);
		detailHeaderNameLabel.setText(title);
		detailHeaderIdLabel.setText(
				StringUtils.isBlank(employeeId)
						? i18n("sip.detail.no_employee", "無有效工號/分機")
						: i18n("sip.detail.employee", "工號/分機：") + employeeId);
		detailStatusLabel.setText(formatCurrentStatus(selected));
		detailTimeLabel.setText(i18n("sip.detail.time", "發生時間：") + StringUtils.defaultIfBlank(formatDetailDisplayTime(selected), "-"));
		boolean showPeerSip = !shouldHidePeerSipForDisplay(currentDetailContact);
		detailSipLabel.setVisible(showPeerSip);
		detailSipLabel.setManaged(showPeerSip);
		detailSipLabel.setText(showPeerSip
				? i18n("sip.records.peer", "對方 SIP：") + StringUtils.defaultIfBlank(sipNum, "-")
				: "");
		currentDetailHasValidEmployeeId = hasValidEmployeeId(employeeId);
		currentDetailIsContact = resolveIsContact(currentDetailContact);
		currentDetailIsFriend = isFriend(currentDetailContact);
		currentDetailCanAddFriend = resolveCanAddFriend(currentDetailContact);
		// A pending friend request or one already in flight disables the button even when it is
		// visible.
		boolean requestPending = isAddFriendPending(currentDetailContact);

		detailCallButton.setDisable(!hasCallableRecordTargets(selected));
		boolean showMessageAction = currentDetailIsContact;
		detailMessageButton.setVisible(showMessageAction);
		detailMessageButton.setManaged(showMessageAction);
		detailMessageButton.setDisable(!showMessageAction);
		boolean showAddFriend = currentDetailIsContact && !currentDetailIsFriend;
		detailAddFriendButton.setVisible(showAddFriend);
		detailAddFriendButton.setManaged(showAddFriend);
		detailAddFriendButton.setDisable(addFriendInFlight || requestPending);
		detailAddFriendButton.setText(requestPending
				? i18n("contact.addFriend.requested", "好友邀請已送出")
				: i18n("contact.addNewFriend", "新增此好友"));
		refreshDetailNoteState();
		updateDetailHistoryTimeline();
		// Runs after the synchronous friend check above, which reads only the local roster and may
		// be out of date.
		refreshFriendshipStateAsync(currentDetailContact);

		detailEmptyState.setVisible(false);
		detailEmptyState.setManaged(false);
		recordDetailPane.setVisible(true);
		recordDetailPane.setManaged(true);
	}

	/**
	 * Resolution order: primary peer, then the first contact with any SIP number or jid, then a
	 * contact built from the promoter's SIP number. Returns null when none of these exist.
	 */
	private SipCallContactInfo resolveDetailContact(SipCallRecordInfo record) {
		SipCallContactInfo peer = getPrimaryPeerContact(record);
		if (peer != null) {
			return peer;
		}
		if (record == null) {
			return null;
		}
		for (SipCallContactInfo contact : safeContacts(record)) {
			if (contact == null) {
				continue;
			}
			if (StringUtils.isNotBlank(contact.getSipNum())
					|| StringUtils.isNotBlank(contact.getUserJidDomain())
					|| StringUtils.isNotBlank(contact.getUserJid())) {
				return hydratePeerContact(contact);
			}
		}
		String promoter = normalizeSipDisplayValue(record.getPromoter());
		if (StringUtils.isBlank(promoter)) {
			return null;
		}
		SipCallContactInfo fallback = new SipCallContactInfo();
		fallback.setSipNum(promoter);
		fallback.setUserJid("");
		fallback.setUserJidDomain("");
		return fallback;
	}

	private String formatCurrentStatus(SipCallRecordInfo record) {
		return StringUtils.defaultIfBlank(record.getDisplayStatusText(), i18n("sip.records.no_connect", "未接通"));
	}

	/**
	 * Synthetic SIP-only jids never yield an employee id; otherwise the plain user jid is used,
	 * else the domain jid without its suffix.
	 */
	private String resolveEmployeeId(SipCallContactInfo contact) {
		if (contact == null) {
			return "";
		}
		if (isSyntheticSipOnlyJid(contact)) {
			return "";
		}
		String fromUserJid = StringUtils.trimToEmpty(contact.getUserJid());
		if (StringUtils.isNotBlank(fromUserJid)) {
			return fromUserJid;
		}
		String fromDomain = StringUtils.trimToEmpty(contact.getUserJidDomain());
		if (StringUtils.isNotBlank(fromDomain)) {
			return StringCUtils.jidRemoveSuffix(fromDomain);
		}
		return "";
	}

	private boolean hasValidEmployeeId(String employeeId) {
		String normalized = StringUtils.trimToEmpty(employeeId);
		// Accepts at least three letters, digits, dots, underscores or hyphens, e.g. "ab1" but not
		// "ab" or "a b1".
		return normalized.matches("[A-Za-z0-9._-]{3,}");
	}

	/**
	 * Only a mutual ("both") roster subscription counts as a friend; one-way subscriptions and any
	 * lookup failure are treated as not a friend.
	 */
	private boolean isFriend(SipCallContactInfo contact) {
		if (contact == null || StringUtils.isBlank(contact.getUserJidDomain())) {
			return false;
		}
		try {
			BareJid bareJid = JidCreate.bareFrom(contact.getUserJidDomain());
			CivetRosterItem item = RosterBelieve.getInstanceFor(BelieveManager.getConnection()).getEntry(bareJid);
			return item != null && "both".equalsIgnoreCase(item.getSubscription());
		} catch (Exception ex) {
			logger.debug("[BelieveTrace][SipController] isFriend check failed jid={}", contact.getUserJidDomain(), ex);
			return false;
		}
	}

}
