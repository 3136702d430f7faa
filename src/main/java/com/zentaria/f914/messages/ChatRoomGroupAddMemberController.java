/*
 * Runs a JavaFX dialog where the user picks contacts and then either creates a group chat, adds
 * the contacts to an existing group, or opens a one-to-one chat when only one contact is picked.
 * One of the loadData overloads fills the list, which is the roster or a preloaded list, and marks
 * rows whose JID is in alReadyInJid as fixed members. The cell factory and the debounced
 * background search let the user check rows, and every check is kept in pendingSelections so it
 * survives the list being replaced by search results. handleConfirm turns the selections into
 * invite items and sends them on a background thread, and for a new group the result is then
 * handed back to the FX thread to open the new chat room in rightPane. UI state such as
 * groupCreationInProgress, pendingSelections and the controls is only touched on the FX thread,
 * and background tasks get snapshots of it.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.IQ.CreateMUCRequestIQ;
import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatGroup;
import com.zentaria.f914.chat.ChatRevGroup;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ChatManagers;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.GroupMemberAdd;
import com.zentaria.f914.models.GroupMemberManager;
import com.zentaria.f914.models.MUCBaseInfor;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.models.UserInfo;
import com.zentaria.f914.util.AsyncResultApplier;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.GroupTitleUtils;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.PromptBox;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles FX events, starts daemon worker threads for search and group requests, and picks up
 * their results in Task success or failure handlers on the FX thread.
 */
public class ChatRoomGroupAddMemberController {
	private static final Logger logger = LoggerFactory.getLogger(ChatRoomGroupAddMemberController.class);

	@FXML
	private ListView<ContactItem> friendList;

	// --- Data ---
	private List<ContactItem> availableContacts = new ArrayList<>(); // 好友列表
	/**
	 * Filled only by handleConfirm from pendingSelections, leaving out rows already in the group,
	 * and cleared by cancel and Esc so that getSelectedFriends then returns an empty list.
	 */
	private List<ContactItem> selectedContacts = new ArrayList<>(); // 勾選後的好友列表
	/**
	 * Holds exact bare-JID strings with no lowercasing, so a row is treated as a member only when
	 * its strJid matches an entry character for character; the user's own JID is always added so
	 * they can never invite themselves.
	 */
	private Set<String> alReadyInJid = new HashSet<>(); // 已經加入群組的好友
	/**
	 * Lowercased JIDs without a resource, rebuilt from availableContacts; a search hit that
	 * matches one of these is selectable even when the server reports it cannot be added.
	 */
	private final Set<String> localFriendJids = new HashSet<>();
	/**
	 * Lowercased user numbers of roster contacts, taken from the local part of the JID when a
	 * contact has no number.
	 */
	private final Set<String> localFriendUserNos = new HashSet<>();
	/**
	 * Keyed by strJid; insertion order is kept, so invite items follow the order in which rows
	 * were first checked, and entries outlive the rows, which are swapped out on every search.
	 */
	private final Map<String, ContactItem> pendingSelections = new LinkedHashMap<>();
	private String roomId; // Optional: If you need to know which room we are adding to

	// --- Layout ---
	private StackPane rightPane; // Reference to the right-side StackPane

	@FXML
	private Label selectFriend;

	@FXML
	private Button cancelBtn; // 取消按鈕

	@FXML
	private Button confirmBtn; // 確認按鈕

	@FXML
	private TextField searchField;

	/**
	 * Restarted on every keystroke, so a search only runs after typing pauses.
	 */
	private PauseTransition searchDebounce;
	/**
	 * Kept so that a newer search can cancel an older one that is still running.
	 */
	private javafx.concurrent.Task<?> currentSearchTask;
	private LoadingDialog groupCreationLoadingDialog;
	/**
	 * Set while a new-group request runs; it blocks closing by cancel or Esc and repeated calls to
	 * beginGroupCreationUi.
	 */
	private boolean groupCreationInProgress;

	public void setRightPane(StackPane rightPane) {
		this.rightPane = rightPane;
	}

	@FXML
	public void initialize() {
		// The cell factory is installed before any loadData call adds items, so every row is
		// rendered with the checkbox layout.
		setFriendList(); // 設置ui
		setupSearch();
		// Stays disabled until refreshConfirmButtonState finds at least one pending selection.
		confirmBtn.setDisable(true);

		// Deferred because the scene is usually not attached yet while initialize runs; if it is
		// still null here, no Esc shortcut and no stylesheet are installed.
		Platform.runLater(() -> {
			setLanguage(); // 設置語言
			Scene scene = friendList.getScene();
			if (scene != null) {
				setupEscShortcut(scene);
				if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
					scene.getStylesheets()
							.add(getClass().getResource("/messages/chatroomGroupAddMem-light.css").toExternalForm());
				} else {
					scene.getStylesheets()
							.add(getClass().getResource("/messages/chatroomGroupAddMem-dark.css").toExternalForm());
				}
			}
		});
	}

	private void setupSearch() {
		// 400 ms of quiet is required: typing "abc" quickly restarts the timer three times and
		// runs one search for "abc".
		searchDebounce = new PauseTransition(Duration.millis(400));
		searchDebounce.setOnFinished(e -> {
			String query = searchField.getText().trim();
			performSearch(query);
		});

		searchField.textProperty().addListener((obs, oldVal, newVal) -> {
			searchDebounce.playFromStart();
		});
	}

	private void performSearch(String query) {
		// A cancelled Task ends in the CANCELLED state, so its success handler does not run and
		// stale results cannot overwrite newer ones.
		if (currentSearchTask != null && currentSearchTask.isRunning()) {
			currentSearchTask.cancel();
		}

		// An empty query goes back to the full contact list with no server call;
		// restoreSelectionState first saves the checks of the list now shown.
		if (query.isEmpty()) {
			restoreSelectionState(availableContacts);
			friendList.getItems().setAll(availableContacts);
			refreshConfirmButtonState();
			return;
		}

		javafx.concurrent.Task<List<ContactItem>> searchTask = new javafx.concurrent.Task<List<ContactItem>>() {
			@Override
			protected List<ContactItem> call() throws Exception {
				// Runs on the worker thread, and a null answer from the API is treated as no
				// matches.
				List<UserInfo> users = BelieveAPI.getSearchSipUser(query);
				if (users == null) {
					return new ArrayList<>();
				}
				List<ContactItem> result = new ArrayList<>();
				for (UserInfo user : users) {
					result.add(userInfoToContactItem(user));
				}
				// Avatars are requested here on the worker thread so rows find them already
				// cached; a failure is logged at debug level and the contact still stays in the
				// results.
				for (ContactItem item : result) {
					try {
						String jidKey = item.getJid() != null ? item.getJid().asUnescapedString() : item.getStrJid();
						BelieveManager.getSessionManager().getCacheImageIconAsync(jidKey, item.getAvatarPath());
					} catch (Exception ex) {
						logger.debug("Avatar cache prefetch failed during member search errorType={}", ex.getClass().getSimpleName());
					}
				}
				return result;
			}
		};

		// Task handlers run on the FX thread, so the list and button can be changed directly.
		searchTask.setOnSucceeded(e -> {
			List<ContactItem> results = searchTask.getValue();
			restoreSelectionState(results);
			friendList.getItems().setAll(results);
			refreshConfirmButtonState();
		});

		// On failure the list is emptied, but pendingSelections keeps its entries because syncing
		// from an empty list removes nothing.
		searchTask.setOnFailed(e -> {
			friendList.getItems().clear();
			refreshConfirmButtonState();
		});

		currentSearchTask = searchTask;
		// A daemon thread, so an unfinished search does not keep the JVM alive.
		Thread t = new Thread(searchTask, "search-sip-user");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Runs on the search worker thread. The display name falls back from the full name to the user
	 * name and then to the user number; if the JID does not parse, jid stays null and cells fall
	 * back to strJid.
	 */
	private ContactItem userInfoToContactItem(UserInfo user) {
		ContactItem item = new ContactItem();
		String strJid = buildSearchJid(user);
		item.setStrJid(strJid);
		try {
			item.setJid(JidCreate.bareFrom(strJid));
		} catch (Exception ignored) {}
		String displayName = (user.getFn() != null && !user.getFn().isEmpty())
				? user.getFn() : user.getUserName();
		if (displayName == null || displayName.isEmpty()) {
			displayName = user.getUserNo();
		}
		item.setName(displayName);
		item.setNickname(displayName);
		item.setUserNO(user.getUserNo());
		item.setCompany(StringUtils.defaultString(user.getUserOrg()).trim());
		item.setAvatarPath(user.getHead());
		// Example: a hit built as "A123@hostA" is lowercased to "a123@hosta" and matches a roster
		// contact stored as "a123@hosta/pc", because both sides are lowercased and stripped of
		// their resource.
		boolean isLocalFriend = localFriendJids.contains(normalizeJidKey(strJid))
			|| localFriendUserNos.contains(normalizeUserNo(user.getUserNo()));
		item.setCanAddFriend(user.isCanAddFriend() || isLocalFriend);
		// Uses an exact string comparison, so a case difference from the member list leaves the
		// row selectable.
		item.setInGroup(alReadyInJid.contains(strJid));
		item.setSelected(false);
		return item;
	}

	private void showBlockedPrompt() {
		// A notification box of 260 by 100 on the global stage, shown when a contact that cannot
		// be added is clicked or checked.
		PromptBox.showNotification(
			BelieveManager.getSessionManager().getStageGlobal(),
			BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
			BelieveManager.getI18nUtil().get("contact.action.blocked.contactService"),
			true, 260, 100);
	}

	private void setLanguage() {
		selectFriend.setText(BelieveManager.getI18nUtil().get("message.chatroomGroupAdd.selectFriend"));
		confirmBtn.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.confirmBtn"));
		cancelBtn.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn"));
	}

	/**
	 * Load available friends. You might pass a list of core contacts or use a default source.
	 */
	public void loadData(String roomId) {
		// Builds the list from the live roster. Members come from the shared
		// GroupMemberManager.members list plus the user's own JID; non-members are unchecked so
		// old flags on reused objects do not come back as checks.
		this.roomId = roomId;
		RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
		availableContacts = ContactsUtils.rosterBelieveToContact(rosterBelieve, BelieveManager.getSessionManager().getUsername());
		//alReadyInJid 代表已存在群組中的成員，登入者自己本身也加入其中
		alReadyInJid = GroupMemberManager.members.stream().map(GroupMemberAdd::getJid).collect(Collectors.toSet());
		alReadyInJid.add(BelieveManager.getSessionManager().getStrUserBareJid());
		for (ContactItem contactItem : availableContacts) {
			if (alReadyInJid.contains(contactItem.getStrJid())) {
				contactItem.setInGroup(true);
			} else {
				contactItem.setInGroup(false);
				contactItem.setSelected(false);
			}
		}

		rebuildLocalFriendJids();
		// addAll appends rather than replaces, so the list is expected to be empty when this is
		// called.
		friendList.getItems().addAll(availableContacts);
		refreshConfirmButtonState();
	}

	public void loadData(String roomId, List<ContactItem> preloadedContacts) {
		this.roomId = roomId;
		// The caller's list and its ContactItem objects are used as they are, so the inGroup and
		// selected flags set below also change the caller's objects.
		availableContacts = preloadedContacts;

		alReadyInJid = GroupMemberManager.members.stream().map(GroupMemberAdd::getJid).collect(Collectors.toSet());
		alReadyInJid.add(BelieveManager.getSessionManager().getStrUserBareJid());

		for (ContactItem contactItem : availableContacts) {
			if (alReadyInJid.contains(contactItem.getStrJid())) {
				contactItem.setInGroup(true);
			} else {
				contactItem.setInGroup(false);
				contactItem.setSelected(false);
			}
		}

		rebuildLocalFriendJids();
		friendList.getItems().addAll(availableContacts);
		refreshConfirmButtonState();
	}

	public void loadData(String roomId, String userNo) {
		this.roomId = roomId;
		RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
		availableContacts = ContactsUtils.rosterBelieveToContact(rosterBelieve,
				BelieveManager.getSessionManager().getUsername());
		// Unlike the other overloads, membership here is whatever alReadyInJid already holds plus
		// the user's own JID, since GroupMemberManager.members is not read.
		alReadyInJid.add(BelieveManager.getSessionManager().getStrUserBareJid());
		for (ContactItem contactItem : availableContacts) {
			if (alReadyInJid.contains(contactItem.getStrJid())) {
				contactItem.setInGroup(true);
			} else {
				contactItem.setInGroup(false);
				contactItem.setSelected(false);
			}
		}

		rebuildLocalFriendJids();
		friendList.getItems().addAll(availableContacts);
		refreshConfirmButtonState();
	}

	/**
	 * Setup ListView with CheckBox in each cell.
	 */
	private void setFriendList() {
		// Cells are reused while scrolling, so every handler acts on currentItem (the item the
		// cell shows now) and not on the item the cell was created for.
		friendList.setCellFactory(lv -> new ListCell<ContactItem>() {
			private final ImageView avatar = new ImageView();
			private final Label name = new Label();
			private final Label department = new Label();
			private final CheckBox checkBox = new CheckBox();
			private final Region spacer = new Region();
			private final VBox textBox = new VBox(3, name, department);
			private final HBox row = new HBox(10, avatar, textBox, spacer, checkBox);

			private ContactItem currentItem; // Store reference to current item

			{
				ContactsUtils.setImgView(avatar);

				name.setStyle("-fx-font-size: 14px; -fx-padding: 0 0 0 0;");
				department.setStyle("-fx-font-size: 12px; -fx-text-fill: #aeb4c2; -fx-padding: 0 0 0 0;");
				department.setWrapText(false);

				textBox.setAlignment(Pos.CENTER_LEFT);
				HBox.setHgrow(textBox, Priority.ALWAYS);
				HBox.setHgrow(spacer, Priority.ALWAYS);

				// --- Use Circle CheckBox CSS ---
				checkBox.getStyleClass().add("circle-checkbox");

				row.setAlignment(Pos.CENTER_LEFT);
				row.setPrefHeight(58);
				row.getStyleClass().add("friend-row");

				// Mouse hover effect
				row.setOnMouseEntered(e -> {
					if (currentItem != null && !currentItem.isInGroup() && currentItem.isCanAddFriend() && !currentItem.isSelected()
							&& !currentItem.isGroupTitle()) {
						row.getStyleClass().add("hover");
					}
				});
				row.setOnMouseExited(e -> {
					if (currentItem != null && !currentItem.isInGroup() && currentItem.isCanAddFriend() && !currentItem.isSelected()
							&& !currentItem.isGroupTitle()) {
						row.getStyleClass().remove("hover");
					}
				});

				// Handle row click to toggle checkbox
				row.setOnMouseClicked(e -> {
					// Member rows and title rows ignore clicks; a blocked contact shows the prompt
					// without toggling.
					if (currentItem != null && !currentItem.isInGroup() && !currentItem.isGroupTitle()) {
						if (!currentItem.isCanAddFriend()) {
							ChatRoomGroupAddMemberController.this.showBlockedPrompt();
							return;
						}
						boolean newState = !currentItem.isSelected();
						currentItem.setSelected(newState);
						// Setting the checkbox also fires its listener below with the same value,
						// which writes the same state again and does no harm.
						checkBox.setSelected(newState);
						updateRowStyle();
						ChatRoomGroupAddMemberController.this.refreshConfirmButtonState();
					}
				});

				// Handle checkbox change
				checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
					if (currentItem != null && !currentItem.isInGroup() && !currentItem.isGroupTitle()) {
						if (!currentItem.isCanAddFriend()) {
							if (newVal) {
								// The property cannot be changed back inside its own listener, so
								// the revert is queued; when it runs, the listener sees false and
								// skips the prompt, so the prompt shows once per attempt.
								Platform.runLater(() -> checkBox.setSelected(false));
								ChatRoomGroupAddMemberController.this.showBlockedPrompt();
							}
							currentItem.setSelected(false);
							updateRowStyle();
							ChatRoomGroupAddMemberController.this.refreshConfirmButtonState();
							return;
						}
						currentItem.setSelected(newVal);
						updateRowStyle();
						ChatRoomGroupAddMemberController.this.refreshConfirmButtonState();
					}
				});
			}

			@Override
			protected void updateItem(ContactItem item, boolean empty) {
				super.updateItem(item, empty);
				// Empty cells drop their item so that handlers and late avatar results no longer
				// touch it.
				if (empty || item == null) {
					currentItem = null;
					setGraphic(null);
					return;
				}

				currentItem = item; // Store current item

				if (item.isGroupTitle()) {
					//群聊標題
					avatar.setVisible(false);
					checkBox.setVisible(false);
					name.setText(item.getName());
					department.setText("");
					department.setVisible(false);
					department.setManaged(false);
					// Title rows hide the avatar and checkbox, and the negative left padding pulls
					// the title text into the empty avatar space; the member branch resets the
					// style on reuse.
					name.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 0 0 0 -50;");
					row.getStyleClass().removeAll("friend-row", "hover", "selected", "disabled");
					row.setCursor(Cursor.DEFAULT);
				} else {
					//群聊成員
					avatar.setVisible(true);
					checkBox.setVisible(true);
					String jidKey = item.getJid() != null ? item.getJid().asUnescapedString() : item.getStrJid();
					// The default image is shown first; the cached image replaces it only if the
					// cell still shows this same item when the load finishes, so a recycled cell
					// does not get another contact's avatar.
					avatar.setImage(BelieveManager.getSessionManager().getDefaultAvatarImage());
					AsyncResultApplier.apply(
						BelieveManager.getSessionManager().getCacheImageIconAsync(jidKey, item.getAvatarPath()),
						() -> currentItem == item,
						avatar::setImage,
						Platform::runLater
					);

					name.setText(getDisplayNameWithNo(item));
					name.setStyle("-fx-font-size: 14px; -fx-padding: 0 0 0 0;");
					String departmentText = resolveContactOrgInfo(item);
					department.setText(departmentText);
					boolean showDepartment = StringUtils.isNotBlank(departmentText);
					department.setVisible(showDepartment);
					department.setManaged(showDepartment);

					checkBox.setSelected(item.isSelected());

					// Members get a disabled checkbox and the "disabled" row style. A contact that
					// cannot be added looks the same, but its row still takes clicks so the
					// blocked prompt can explain why.
					if (item.isInGroup()) {
						checkBox.setDisable(true);
						checkBox.getStyleClass().remove("circle-checkbox");
						if (!checkBox.getStyleClass().contains("circle-checkbox-disabled")) {
							checkBox.getStyleClass().add("circle-checkbox-disabled");
						}
						row.getStyleClass().removeAll("friend-row", "hover", "selected");
						if (!row.getStyleClass().contains("disabled")) {
							row.getStyleClass().add("disabled");
						}
						row.setCursor(Cursor.DEFAULT);
					} else {
						checkBox.setDisable(false);
						checkBox.getStyleClass().remove("circle-checkbox-disabled");
						if (!checkBox.getStyleClass().contains("circle-checkbox")) {
							checkBox.getStyleClass().add("circle-checkbox");
						}
						row.getStyleClass().remove("disabled");
						if (!row.getStyleClass().contains("friend-row")) {
							row.getStyleClass().add("friend-row");
						}
						if (!item.isCanAddFriend()) {
							checkBox.setDisable(true);
							checkBox.getStyleClass().remove("circle-checkbox");
							if (!checkBox.getStyleClass().contains("circle-checkbox-disabled")) {
								checkBox.getStyleClass().add("circle-checkbox-disabled");
							}
							if (!row.getStyleClass().contains("disabled")) {
								row.getStyleClass().add("disabled");
							}
							row.setCursor(Cursor.DEFAULT);
						}
					}

					updateRowStyle(); // Apply selected state
				}

				setGraphic(row);
			}

			// Adds "selected" to checked rows. Unchecked non-member rows lose it, while member
			// rows keep the style classes set in updateItem.
			private void updateRowStyle() {
				if (currentItem == null || currentItem.isGroupTitle())
					return;

				if (currentItem.isSelected()) {
					if (!row.getStyleClass().contains("selected")) {
						row.getStyleClass().add("selected");
					}
					row.getStyleClass().remove("hover");
				} else if (!currentItem.isInGroup()) {
					row.getStyleClass().remove("selected");
				}
			}
		});
	}

	/**
	 * Reads only availableContacts, so search results never count as local friends. A contact with
	 * no user number uses the JID local part instead, e.g. "A123@hostA" gives "a123".
	 */
	private void rebuildLocalFriendJids() {
		localFriendJids.clear();
		localFriendUserNos.clear();
		for (ContactItem contact : availableContacts) {
			String key = normalizeJidKey(contact == null ? "" : contact.getStrJid());
			if (!key.isEmpty()) {
				localFriendJids.add(key);
			}
			String userNo = normalizeUserNo(contact == null ? "" : contact.getUserNO());
			if (!userNo.isEmpty()) {
				localFriendUserNos.add(userNo);
			} else {
				String fromJid = extractUserNoFromJid(contact == null ? "" : contact.getStrJid());
				if (!fromJid.isEmpty()) {
					localFriendUserNos.add(fromJid);
				}
			}
		}
	}

	private String buildSearchJid(UserInfo user) {
		if (user == null) {
			return "";
		}
		String userNo = StringUtils.defaultString(user.getUserNo()).trim();
		String domain = StringUtils.defaultString(user.getDomain()).trim();
		if (domain.isEmpty()) {
			String selfJid = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).trim();
			int at = selfJid.indexOf('@');
			if (at >= 0 && at + 1 < selfJid.length()) {
				domain = selfJid.substring(at + 1);
			}
		} else if (domain.startsWith("@")) {
			domain = domain.substring(1);
		}
		if (domain.isEmpty()) {
			return userNo;
		}
		return userNo + "@" + domain;
	}

	/**
	 * The test is at > 0, so a string starting with '@' is taken whole as the user number.
	 */
	private String extractUserNoFromJid(String jid) {
		String normalized = normalizeJidKey(jid);
		int at = normalized.indexOf('@');
		if (at > 0) {
			return normalizeUserNo(normalized.substring(0, at));
		}
		return normalizeUserNo(normalized);
	}

	/**
	 * Lowercases with the default locale and cuts at the first '/', even at index 0;
	 * normalizeBareJid below uses Locale.ROOT and cuts only after index 0.
	 */
	private String normalizeJidKey(String jid) {
		String value = StringUtils.defaultString(jid).trim().toLowerCase();
		if (value.contains("/")) {
			value = value.substring(0, value.indexOf('/'));
		}
		return value;
	}

	private String normalizeUserNo(String userNo) {
		return StringUtils.defaultString(userNo).trim().toLowerCase();
	}

	@FXML
	private void handleConfirm() {
		selectedContacts.clear();
		List<CreateMUCRequestIQ.InviteItem> inviteItems = new ArrayList<>();
		//先把自己加入群組
		if (GroupMemberManager.members.isEmpty() && (roomId == null || roomId.isEmpty())) {
			ContactItem self = ContactsUtils.getMyContactItem();
			inviteItems.add(new CreateMUCRequestIQ.InviteItem(self.getJid().asUnescapedString(), self.getNickname()));
		}
		appendPreloadedMembersForInvite(roomId, inviteItems, GroupMemberManager.members);
		syncCurrentSelections();
		//把選中的好友加入群組
		for (ContactItem item : pendingSelections.values()) {
			//已存在該群組就不需要再加入
			if (!alReadyInJid.contains(item.getStrJid())) {
				selectedContacts.add(item);
				String jid = item.getStrJid();
				String nick = item.getNickname();
				CreateMUCRequestIQ.InviteItem inviteItem = new CreateMUCRequestIQ.InviteItem(jid, nick);
				inviteItems.add(inviteItem);
			}
		}

		// Example: in a fresh dialog with no preloaded members, checking only contact B opens a
		// one-to-one chat with B and sends no group request.
		if (isCreateGroupMode() && GroupMemberManager.members.isEmpty() && selectedContacts.size() == 1) {
			openDirectChat(selectedContacts.get(0));
			closeStage();
			return;
		}

		// For an existing group the dialog closes at once while the invite runs in the background,
		// so no result is shown to the user.
		if (inviteItems.size() > 0 && shouldInviteExistingGroupInBackground(roomId)) {
			inviteExistingGroupInBackground(new ArrayList<>(inviteItems));
			closeStage();
			return;
		}

		// In create mode the list always holds at least the user, so reaching the else branch
		// needs a roomId that is neither blank nor an existing-group id.
		if (inviteItems.size() > 0) {
			createMUCIQ(inviteItems);
		} else {
			closeStage(); // No one selected and no one already in group
		}
	} //End handleConfirm

	@FXML
	private void handleCancel() {
		// Clearing selectedContacts makes getSelectedFriends return nothing, even if the user then
		// keeps the dialog open.
		selectedContacts.clear(); // Return empty list
		attemptClose();
	}

	/**
	 * Get the list of newly selected contacts.
	 * Useful if you want to return them after dialog closes.
	 */
	public List<ContactItem> getSelectedFriends() {
		// Builds a new list on every call and filters out members again.
		List<ContactItem> names = new ArrayList<>();
		for (ContactItem item : selectedContacts) {
			if (!alReadyInJid.contains(item.getStrJid()))
				names.add(item);
		}
		return names;
	}

	private List<String> getSelectedFriendNames() {
		// Each name falls back from the nickname to the name and then to the JID; a contact with
		// none of these is left out.
		List<String> names = new ArrayList<>();
		for (ContactItem item : getSelectedFriends()) {
			String displayName = null;
			if (item.getNickname() != null && !item.getNickname().isBlank()) {
				displayName = item.getNickname();
			} else if (item.getName() != null && !item.getName().isBlank()) {
				displayName = item.getName();
			} else if (item.getStrJid() != null && !item.getStrJid().isBlank()) {
				displayName = item.getStrJid();
			}
			if (displayName != null) {
				names.add(displayName);
			}
		}
		return names;
	}


	/**
	 * The invite items, names and roomId are copied on the FX thread, so the worker never reads
	 * controller state. A null result means either nothing was created or an existing group was
	 * handled, and in both cases the dialog stays open with its controls re-enabled.
	 */
	private void createMUCIQ(List<CreateMUCRequestIQ.InviteItem> inviteItems) {
		beginGroupCreationUi();
		List<CreateMUCRequestIQ.InviteItem> inviteItemsSnapshot = new ArrayList<>(inviteItems);
		List<String> selectedFriendNames = new ArrayList<>(getSelectedFriendNames());
		String targetRoomId = roomId;
		Task<GroupCreationResult> task = new Task<GroupCreationResult>() {
			@Override
			protected GroupCreationResult call() {
				return prepareGroupCreation(targetRoomId, inviteItemsSnapshot, selectedFriendNames);
			}
		};
		task.setOnSucceeded(e -> {
			GroupCreationResult result = task.getValue();
			if (result == null) {
				restoreGroupCreationUi();
				return;
			}
			applyGroupCreationToUi(result);
			closeStage();
		});
		task.setOnFailed(e -> {
			// After a failure the dialog stays open with its selections, so the user can confirm
			// again.
			logger.error("[MUC_CREATE_PERF] stage=failed roomId={} inviteCount={}",
					targetRoomId,
					inviteItemsSnapshot.size(),
					task.getException());
			restoreGroupCreationUi();
		});
		startNewGroupCreation(task);
	}

	void beginGroupCreationUi() {
		// The flag makes repeated calls do nothing; the loading dialog is shown only if this
		// dialog already has a window.
		if (groupCreationInProgress) {
			return;
		}
		groupCreationInProgress = true;
		confirmBtn.setDisable(true);
		cancelBtn.setDisable(true);
		Stage ownerStage = friendList.getScene() == null ? null : (Stage) friendList.getScene().getWindow();
		if (ownerStage != null) {
			LoadingDialog.Theme theme = "light".equals(BelieveManager.getSessionManager().getStyleMode())
					? LoadingDialog.Theme.LIGHT
					: LoadingDialog.Theme.DARK;
			groupCreationLoadingDialog = new LoadingDialog(
					ownerStage,
					theme,
					BelieveManager.getI18nUtil().get("progress.Loading")
			);
			groupCreationLoadingDialog.show();
		}
	}

	void restoreGroupCreationUi() {
		groupCreationInProgress = false;
		closeGroupCreationLoading();
		cancelBtn.setDisable(false);
		// Confirm is not simply re-enabled; its state is worked out again from pendingSelections.
		refreshConfirmButtonState();
	}

	private void closeGroupCreationLoading() {
		// The field is cleared before closing, so a second call finds null and does not close the
		// dialog twice.
		LoadingDialog loadingDialog = groupCreationLoadingDialog;
		groupCreationLoadingDialog = null;
		if (loadingDialog != null) {
			loadingDialog.close();
		}
	}

	/**
	 * Runs on the worker thread. A blank room JID gives null; an existing group gets its info
	 * refreshed and its channels synced and then returns null, so the UI is not switched. Any
	 * exception is wrapped so the Task ends as failed.
	 */
	private GroupCreationResult prepareGroupCreation(
			String targetRoomId,
			List<CreateMUCRequestIQ.InviteItem> inviteItems,
			List<String> selectedFriendNames
	) {
		long startNanos = System.nanoTime();
		try {
			logger.info("[MUC_CREATE_PERF] stage=start roomId={} inviteCount={} fxThread={}",
					targetRoomId,
					inviteItems.size(),
					Platform.isFxApplicationThread());
			boolean existingGroupInvite = isExistingGroupRoomId(targetRoomId);
			String roomJid = ChatGroup.sendCreateMuc(targetRoomId, inviteItems);
			if (StringUtils.isBlank(roomJid)) {
				return null;
			}
			if (existingGroupInvite) {
				ChatRevGroup.ensureMucInfoAsync(roomJid, "invite_existing_group");
				ChatChannelUtils.syncChangedChannels(Set.of(roomJid));
				return null;
			}

			MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomJid);
			String mucName;
			// A subject already stored for the room wins; otherwise the title is built from the
			// picked names and the member count, and the members are stored locally.
			if (mucBaseInfor != null && mucBaseInfor.getSubject() != null && !mucBaseInfor.getSubject().isEmpty()) {
				mucName = mucBaseInfor.getSubject();
			} else {
				mucName = GroupTitleUtils.buildTitleFromNames(
						selectedFriendNames,
						countNewGroupMembers(inviteItems, BelieveManager.getSessionManager().getStrUserBareJid())
				);
				saveMembersToDAO(roomJid, inviteItems, mucName);
			}

			ChatChannel newChannel = new ChatChannel(
					roomJid, "groupchat", mucName, "",
					new Timestamp(System.currentTimeMillis()), true, "", 0
			);
			try {
				// A failed insert does not stop the room from opening.
				ChatChannelDAO.insert(newChannel);
			} catch (SQLException ignored) {
			}

			long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L;
			logger.info("[MUC_CREATE_PERF] stage=prepared roomId={} inviteCount={} elapsedMs={} fxThread={}",
					roomJid,
					inviteItems.size(),
					elapsedMs,
					Platform.isFxApplicationThread());
			return new GroupCreationResult(roomJid, mucName, newChannel);
		} catch (Exception ex) {
			throw new IllegalStateException("Failed to create MUC", ex);
		}
	}

	/**
	 * Runs on the FX thread in the Task success handler. An already registered chat room
	 * controller is reused; otherwise ChatRoom.fxml is loaded and registered with its history.
	 * rightPane must already be set through setRightPane.
	 */
	private void applyGroupCreationToUi(GroupCreationResult result) {
		if (result == null) {
			return;
		}
		try {
			String roomJid = result.roomJid();
			String mucName = result.mucName();
			ChatBelieve.updateChannelUI(result.channel(), true, true);

			ChatManagers chatManager = BelieveManager.getChatManager();
			chatManager.setCurRoomFalse();
			ChatRoomController controller = (ChatRoomController) chatManager.getChatRoom(roomJid);
			Parent contactRoot;
			if (controller == null) {
				LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/messages/ChatRoom.fxml"));
				contactRoot = loader.load();
				controller = loader.getController();
				controller.updateTitle(mucName);
				controller.setRoomId(roomJid);
				controller.setGroup(true);
				controller.setCurChat(true);
				controller.setRightPane(rightPane);
				ChatBelieve.loadDBHistory(controller);
				chatManager.registerChatRoom(roomJid, controller, contactRoot);
			} else {
				contactRoot = chatManager.getChatRoomRoot(roomJid);
				controller.setCurChat(true);
				controller.updateTitle(mucName);
			}
			ChatChannelDAO.resetUnreadCount(roomJid);

			Parent finalRoot = contactRoot;
			// The pane swap is queued, so it runs after closeStage in the success handler has
			// closed this dialog.
			Platform.runLater(() -> {
				rightPane.getChildren().setAll(finalRoot);
				ChatRoomListController chatRoomListController =
						(ChatRoomListController) BelieveManager.getChatManager().getChatList();
				if (chatRoomListController != null) {
					chatRoomListController.syncSelectionByRoomId(roomJid);
				}
			});
		} catch (Exception ex) {
			// Errors are only logged; the caller still closes the dialog.
			LogSanitizer.logException(ex);
		}
	}

	/**
	 * Returns the started daemon thread, and the operation runs on it without being awaited.
	 */
	static Thread startNewGroupCreation(Runnable operation) {
		Thread thread = new Thread(operation, "muc-new-group-create");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	static boolean isExistingGroupRoomId(String candidateRoomId) {
		return StringUtils.containsIgnoreCase(StringUtils.trimToEmpty(candidateRoomId), "@conference.");
	}

	/**
	 * Skipped for existing groups. Null members are dropped, and entries are not deduplicated
	 * against the user or the selections here; countNewGroupMembers and isSelfInviteItem normalize
	 * later.
	 */
	static void appendPreloadedMembersForInvite(String roomId, List<CreateMUCRequestIQ.InviteItem> inviteItems, List<GroupMemberAdd> preloadedMembers) {
		if (isExistingGroupRoomId(roomId) || inviteItems == null || preloadedMembers == null) {
			return;
		}
		for (GroupMemberAdd groupMemberAdd : preloadedMembers) {
			if (groupMemberAdd == null) {
				continue;
			}
			inviteItems.add(new CreateMUCRequestIQ.InviteItem(groupMemberAdd.getJid(), groupMemberAdd.getName()));
		}
	}

	/**
	 * The user is always counted, even without an invite item, and JIDs are compared after
	 * lowercasing and removing the resource.
	 */
	static int countNewGroupMembers(List<CreateMUCRequestIQ.InviteItem> inviteItems, String selfJid) {
		Set<String> memberJids = new HashSet<>();
		String normalizedSelfJid = normalizeBareJid(selfJid);
		if (StringUtils.isNotBlank(normalizedSelfJid)) {
			memberJids.add(normalizedSelfJid);
		}
		if (inviteItems != null) {
			for (CreateMUCRequestIQ.InviteItem item : inviteItems) {
				String normalizedJid = normalizeInviteItemJid(item);
				if (StringUtils.isNotBlank(normalizedJid)) {
					memberJids.add(normalizedJid);
				}
			}
		}
		return memberJids.size();
	}

	static boolean isSelfInviteItem(CreateMUCRequestIQ.InviteItem item, String selfJid) {
		String normalizedItemJid = normalizeInviteItemJid(item);
		String normalizedSelfJid = normalizeBareJid(selfJid);
		// A blank item JID never counts as the user, even when selfJid is blank too.
		return StringUtils.isNotBlank(normalizedItemJid)
				&& StringUtils.equalsIgnoreCase(normalizedItemJid, normalizedSelfJid);
	}

	private static String normalizeInviteItemJid(CreateMUCRequestIQ.InviteItem item) {
		return item == null ? "" : normalizeBareJid(item.getJid());
	}

	private static String normalizeBareJid(String jid) {
		String normalized = StringUtils.trimToEmpty(jid).toLowerCase(Locale.ROOT);
		int slash = normalized.indexOf('/');
		// The test is slash > 0, so a value starting with '/' is kept whole.
		if (slash > 0) {
			normalized = normalized.substring(0, slash);
		}
		return normalized;
	}

	static boolean shouldInviteExistingGroupInBackground(String candidateRoomId) {
		return isExistingGroupRoomId(candidateRoomId);
	}

	private void inviteExistingGroupInBackground(List<CreateMUCRequestIQ.InviteItem> inviteItems) {
		// There is no success handler: the dialog is already closed, so the outcome is only
		// logged, and an exception from the request reaches the failure log through the Task.
		String targetRoomId = roomId;
		Task<String> task = new Task<String>() {
			@Override
			protected String call() {
				long startNanos = System.nanoTime();
				logger.info("[MUC_INVITE_PERF] stage=start roomId={} inviteCount={} fxThread={}",
						targetRoomId,
						inviteItems == null ? 0 : inviteItems.size(),
						Platform.isFxApplicationThread());
				String roomJid = ChatGroup.sendCreateMuc(targetRoomId, inviteItems);
				if (StringUtils.isNotBlank(roomJid)) {
					ChatRevGroup.ensureMucInfoAsync(roomJid, "invite_existing_group");
					ChatChannelUtils.syncChangedChannels(Set.of(roomJid));
				}
				long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L;
				logger.info("[MUC_INVITE_PERF] stage=finish roomId={} resultRoomId={} inviteCount={} elapsedMs={}",
						targetRoomId,
						roomJid,
						inviteItems == null ? 0 : inviteItems.size(),
						elapsedMs);
				return roomJid;
			}
		};
		task.setOnFailed(e -> logger.error("[MUC_INVITE_PERF] stage=failed roomId={} inviteCount={}",
				targetRoomId,
				inviteItems == null ? 0 : inviteItems.size(),
				task.getException()));
		Thread thread = new Thread(task, "muc-existing-invite");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The user is stored as owner and moderator with order 0, and the other invitees as members
	 * numbered from 1 in invite order. Errors are logged and swallowed, so group creation goes on
	 * with only part of the members stored.
	 */
	private void saveMembersToDAO(String roomJid, List<CreateMUCRequestIQ.InviteItem> inviteItems, String mucName) {
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			MUCBaseInforDAO.upsert(new MUCBaseInfor(roomJid, mucName, "", 200, 0, 0, 0, 0, 0, 0, now));
			String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
			String selfNick = BelieveManager.getSessionManager().getUsername();
			MUCItemMemberDAO.upsert(new MUCItemMember(roomJid, selfJid, "owner", "moderator", selfNick, selfNick, "", "", now, 0));
			int orderBy = 1;
			for (CreateMUCRequestIQ.InviteItem item : inviteItems) {
				if (isSelfInviteItem(item, selfJid)) {
					continue;
				}
				MUCItemMemberDAO.upsert(new MUCItemMember(roomJid, item.getJid(), "member", "participant", item.getNick(), item.getNick(), "", "", now, orderBy++));
			}
		} catch (Exception e) {
			LogSanitizer.logException(e);
		}
	}

	private void syncCurrentSelections() {
		// Only the rows shown now are read, so selections hidden by a search stay pending until
		// their rows come back unchecked.
		for (ContactItem item : friendList.getItems()) {
			if (item.isGroupTitle() || item.isInGroup()) {
				continue;
			}
			String jid = item.getStrJid();
			if (item.isSelected()) {
				pendingSelections.put(jid, item);
			} else {
				pendingSelections.remove(jid);
			}
		}
	}

	private void restoreSelectionState(List<ContactItem> items) {
		// Checks are saved from the outgoing list before the incoming items are marked. Example:
		// check B, search "c" so that B is hidden, then clear the search, and B shows checked
		// again.
		syncCurrentSelections();
		for (ContactItem item : items) {
			if (item.isGroupTitle() || item.isInGroup()) {
				continue;
			}
			item.setSelected(pendingSelections.containsKey(item.getStrJid()));
		}
		refreshConfirmButtonState();
	}

	private boolean isCreateGroupMode() {
		// Blank or whitespace-only counts as create mode, as does null.
		return roomId == null || roomId.trim().isEmpty();
	}

	private void refreshConfirmButtonState() {
		// This guard covers calls made before FXML injection; every call also updates
		// pendingSelections as a side effect.
		if (confirmBtn == null) {
			return;
		}
		syncCurrentSelections();
		confirmBtn.setDisable(pendingSelections.isEmpty());
	}

	private void openDirectChat(ContactItem target) {
		// The chat title falls back from the name to the user number and then to the JID, and the
		// chat opens as a non-group room.
		if (target == null || target.getStrJid() == null || target.getStrJid().isBlank()) {
			return;
		}
		String roomJid = target.getStrJid();
		String title = target.getName();
		if (title == null || title.isBlank()) {
			title = (target.getUserNO() != null && !target.getUserNO().isBlank()) ? target.getUserNO() : roomJid;
		}
		ChatBelieve.openChatRoom(roomJid, title, false, rightPane);
	}

	private String getDisplayNameWithNo(ContactItem item) {
		String resolvedName = item.getName();
		if (resolvedName == null || resolvedName.isBlank()) {
			if (item.getUserNO() != null && !item.getUserNO().isBlank()) {
				resolvedName = item.getUserNO();
			} else if (item.getStrJid() != null && !item.getStrJid().isBlank()) {
				resolvedName = item.getStrJid();
			} else {
				return "";
			}
		}
		final String itemName = resolvedName;

		// Only the list shown now is counted, so two "Amy" rows with numbers 1001 and 1002 become
		// "Amy(1001)" and "Amy(1002)", while a lone "Amy" stays plain.
		long sameNameCount = friendList.getItems().stream()
				.filter(c -> c != null && !c.isGroupTitle() && itemName.equals(c.getName()))
				.count();

		if (sameNameCount > 1 && item.getUserNO() != null && !item.getUserNO().isEmpty()) {
			return itemName + "(" + item.getUserNO() + ")";
		} else {
			return itemName;
		}
	}

	/**
	 * Example: bg "X" with bu "Y" gives "X-Y"; when both are "X" the result is "X"; with neither
	 * set, the trimmed company is used.
	 */
	private String resolveContactOrgInfo(ContactItem item) {
		if (item == null) {
			return "";
		}
		String bg = StringUtils.defaultString(item.getBg()).trim();
		String bu = StringUtils.defaultString(item.getBu()).trim();
		if (StringUtils.isNotBlank(bg) && StringUtils.isNotBlank(bu) && !StringUtils.equals(bg, bu)) {
			return bg + "-" + bu;
		}
		if (StringUtils.isNotBlank(bg)) {
			return bg;
		}
		if (StringUtils.isNotBlank(bu)) {
			return bu;
		}
		return StringUtils.defaultString(item.getCompany()).trim();
	}

	//close Stage
	private void closeStage() {
		// The flag and the loading dialog are reset first, because closing can end a creation that
		// is still in progress.
		groupCreationInProgress = false;
		closeGroupCreationLoading();
		Stage currentStage = (Stage) friendList.getScene().getWindow();
		currentStage.close();

		Stage parentStage = (Stage) currentStage.getOwner();
		// The owner window is closed as well, but only when it has an owner of its own, so a
		// top-level window that opened this dialog stays open.
		if (parentStage != null && parentStage.getOwner() != null) {
			parentStage.close();
		}
	}

	private void setupEscShortcut(Scene scene) {
		// A scene filter catches Esc before focused controls do, and consuming it stops other
		// handlers from also acting on the key.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() != KeyCode.ESCAPE) {
				return;
			}
			event.consume();
			selectedContacts.clear();
			attemptClose();
		});
	}

	private void attemptClose() {
		// Closing is ignored while a new group is being created, so the loading dialog and task
		// are not left without their window.
		if (groupCreationInProgress) {
			return;
		}
		syncCurrentSelections();
		if (!pendingSelections.isEmpty() && !confirmDiscardSelection()) {
			return;
		}
		closeStage();
	}

	private boolean confirmDiscardSelection() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setHeaderText("確認返回");
		alert.setContentText("目前已有已選好友，確定要返回並放棄已選內容嗎？");
		Stage owner = (Stage) friendList.getScene().getWindow();
		if (owner != null) {
			alert.initOwner(owner);
		}
		ButtonType backButton = new ButtonType(BelieveManager.getI18nUtil().get("backButtonType"), ButtonBar.ButtonData.OK_DONE);
		ButtonType stayButton = new ButtonType(BelieveManager.getI18nUtil().get("cancelButton"), ButtonBar.ButtonData.CANCEL_CLOSE);
		alert.getButtonTypes().setAll(backButton, stayButton);
		// Closing the alert without a button gives an empty result, which counts as staying.
		return alert.showAndWait().orElse(stayButton) == backButton;
	}

	/**
	 * Carries the worker's result to the FX thread.
	 */
	private record GroupCreationResult(String roomJid, String mucName, ChatChannel channel) {
	}

}
