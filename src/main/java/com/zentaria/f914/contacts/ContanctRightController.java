/*
 * Drives the contact detail pane on the right. updateData takes a selected contact, sets which
 * action boxes show, and fills the labels through applyDisplay. It then starts a background VCard
 * refresh and an avatar load, and their results are applied on the JavaFX thread only if the same
 * contact is still shown. profileUpdateVersion is bumped by every selection, clear and dispose,
 * and isCurrentProfile compares it together with the normalized JID to drop stale async work.
 * Click handlers read currentItem and roomId, check interaction permission, then open a chat,
 * forward a vcard, add or delete a friend, start a call, or toggle super focus on a daemon thread.
 */
package com.zentaria.f914.contacts;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatPresence;
import com.zentaria.f914.dao.OpRosterDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.messages.MessageForwardSupport;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ContactInteractionPolicy;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SipFeatureEventBus;
import com.zentaria.f914.util.SuperInterestSupport;
import com.zentaria.f914.util.VipAccessPolicy;
import com.zentaria.f914.util.VoiceCallActionSupport;

import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContanctRightController {
    private static final Logger logger = LoggerFactory.getLogger(ContanctRightController.class);

    @FXML
    private ImageView avatarImageView;
    @FXML
    private Label personalInfo;
    @FXML
    private BorderPane rootPane;

    /**
     * Each child must be a BorderPane whose right node is a SelectableValueLabel, because
     * initialize casts both and any other child would throw ClassCastException.
     */
    @FXML
    private VBox infoVBox;
    @FXML
    private Label nameLabel;
    @FXML
    private Label genderLabel;
    @FXML
    private Label genderDesc;
    @FXML
    private Label regionLabel;
    @FXML
    private Label regionDesc;
    @FXML
    private Label environmentLabel;
    @FXML
    private Label environmentDesc;
    // 部门：用于显示当前联系人所在部门名称
    @FXML
    private Label departmentLabel;
    @FXML
    private Label nicknameLabel;
    @FXML
    private Label nicknameDesc;
    @FXML
    private Label companyLabel;
    @FXML
    private Label companyDesc;
    // 职位/公司/业务群组/工号等客户化信息标签
    @FXML
    private Label positionLabel;
    @FXML
    private Label positionDesc;
    @FXML
    private Label businessGroupLabel;
    @FXML
    private Label businessGroupDesc;
    @FXML
    private Label employeeIdLabel;
    @FXML
    private Label employeeIdDesc;
    /**
     * Its row is shown only on the user's own profile; otherwise setValueRow hides the whole
     * parent row.
     */
    @FXML
    private Label costCodeLabel;
    @FXML
    private Label costCodeDesc;
    /**
     * Its row shows only when profileSensitiveFieldVisibility accepts the contact and the resolved
     * email is not blank.
     */
    @FXML
    private Label emailLabel;
    @FXML
    private Label emailDesc;
    /**
     * Uses the same visibility test as the email row.
     */
    @FXML
    private Label sipNumLabel;
    @FXML
    private Label sipNumDesc;
    @FXML
    private Label remarksLabel;
    @FXML
    private Label remarksDesc;

    @FXML
    private Label sendMsg;
    @FXML
    private Label shareVcardLabel;
    @FXML
    private Label delRost;
    
    
    // 语音通话按钮文案
    @FXML
    private Label voiceCallLabel;
    /**
     * Its text switches between the set and cancel keys depending on the contact's current
     * super-focus flag.
     */
    @FXML
    private Label superFocusLabel;
    @FXML
    private Label superFocusBadge;
	@FXML
	private VBox delVBoxRost;
	@FXML
	private VBox sendVBoxMsg;
	@FXML
	private VBox shareVcardVBox;
	@FXML
	private VBox addNewFriendBox;
	@FXML
	private VBox voiceCallVBox;
	@FXML
	private VBox superFocusVBox;
	@FXML
	private SVGPath superFocusPath;
	@FXML
	private SVGPath shareVcardPath;
	// 发消息按钮点击时用于直接打开对应聊天室
	private String roomId;
	private String roomName;
	/**
	 * updateData always sets this to false, and delRosterClick starts the delete request only
	 * while it is false.
	 */
	private boolean isGroup;
	// 右侧容器引用，打开聊天室时使用
	private StackPane rightPane;
	/**
	 * Null when nothing is selected. applyDisplay replaces it with the refreshed item, and the
	 * handlers either return early on null or treat null as unrestricted.
	 */
	private ContactItem currentItem;
        private boolean isolateExternalProfileServices;
        private Predicate<String> profileFriendLookup = ContactInteractionPolicy::isFriend;
	// 决定是否显示邮箱、SIP 等敏感字段。
        private Predicate<ContactItem> profileSensitiveFieldVisibility =
                VipAccessPolicy::canViewSensitiveContactFields;
        // 异步信息补齐必须携带展示版本，用户已经切换时旧任务不能再写右侧详情。
        private long profileUpdateVersion;
        /**
         * Prevents overlapping super-focus toggles. handleSuperFocusClick claims it with
         * compareAndSet, the FX-thread callback releases it, and the box stays disabled while it
         * is set.
         */
        private final AtomicBoolean superFocusInProgress = new AtomicBoolean(false);
	/**
	 * Held in a field so the instance registered in initialize can be removed in
	 * disposeProfileView; it ignores the flag and rereads the setting on the FX thread.
	 */
	private final SipFeatureEventBus.SipFeatureListener sipListener =
		enabled -> Platform.runLater(this::updateSipVisibility);

	/** 注入父级 StackPane，发消息时用于打开聊天室 */
	public void setRightPane(StackPane rightPane) {
		// Must be set before the send or share clicks; handleShareVcardClick returns silently
		// while the pane or its scene is null.
		this.rightPane = rightPane;
	}

	/**
	 * Calls clearData first so the pane opens empty, then makes each info row select its value on
	 * click, then applies texts and registers the SIP listener.
	 */
	@FXML
	public void initialize() {
		// 设置头像为 53x53 并添加圆角
		avatarImageView.setFitHeight(53);
		avatarImageView.setFitWidth(53);
		// The clip matches the 53-pixel image, so only the corners are cut; arcs of 14 give a
		// corner radius of 7.
		Rectangle clip = new Rectangle(53, 53);
		clip.setArcWidth(14);
		clip.setArcHeight(14);
		avatarImageView.setClip(clip);

		clearData();
                for (Node node : infoVBox.getChildren()) {
                    BorderPane row = (BorderPane) node;
                    SelectableValueLabel value = (SelectableValueLabel) row.getRight();
                    // A click anywhere on the row, not only on the value, selects the value text.
                    row.setOnMouseClicked(event -> value.selectValue());
                }
		setLanguage();
		SipFeatureEventBus.addListener(sipListener);
	}

	/**
	 * Removes the bottom action bar and adds the embedded style class; the contains check stops
	 * repeated calls from adding the class twice.
	 */
	public void setEmbeddedMode() {
		isolateExternalProfileServices = true;
		rootPane.setBottom(null);
		if (!rootPane.getStyleClass().contains("contact-details-embedded")) {
			rootPane.getStyleClass().add("contact-details-embedded");
		}
	}

        /**
         * Bumping the version makes every pending VCard or avatar callback fail isCurrentProfile,
         * so nothing writes into the pane after disposal.
         */
        public void disposeProfileView() {
                profileUpdateVersion++;
                currentItem = null;
		SipFeatureEventBus.removeListener(sipListener);
        }

        /**
         * Package-private hook that replaces the default VipAccessPolicy check; it takes effect at
         * the next applyDisplay, not on the rows already shown.
         */
        void setSensitiveFieldVisibility(
                Predicate<ContactItem> visibility) {
                profileSensitiveFieldVisibility = visibility;
        }

	/**
	 * Sets only the fixed captions, then refreshes the super-focus and SIP boxes, whose text and
	 * visibility depend on state.
	 */
	private void setLanguage() {

		personalInfo.setText(BelieveManager.getI18nUtil().get("contact.Right.personalInfo"));
		nicknameDesc.setText(BelieveManager.getI18nUtil().get("contact.Right.nickDesc"));
		genderDesc.setText(BelieveManager.getI18nUtil().get("contact.Right.genderDesc"));
		regionDesc.setText(BelieveManager.getI18nUtil().get("contact.Right.regionDesc"));
		environmentDesc.setText(BelieveManager.getI18nUtil().get("contact.Right.environmentDesc"));
		companyDesc.setText(BelieveManager.getI18nUtil().get("contact.Right.companyDesc"));
		// 职位/业务群组/工号/费用代码/邮箱/备注 标题文案
		positionDesc.setText(BelieveManager.getI18nUtil().get("contact.Right.positionDesc"));
		businessGroupDesc.setText(BelieveManager.getI18nUtil().get("contact.Right.businessGroupDesc"));
		employeeIdDesc.setText(BelieveManager.getI18nUtil().get("secret.find.bycivetid"));
		costCodeDesc.setText(BelieveManager.getI18nUtil().get("friend.user.cost.code"));
		emailDesc.setText(BelieveManager.getI18nUtil().get("contact.Right.emailDesc"));
		sipNumDesc.setText(BelieveManager.getI18nUtil().get("friendinfo.sipnum"));
		remarksDesc.setText(BelieveManager.getI18nUtil().get("contact.Right.remarksDesc"));
		sendMsg.setText(BelieveManager.getI18nUtil().get("contact.sendMsg"));
		shareVcardLabel.setText(BelieveManager.getI18nUtil().get("contact.shareVcard"));
		delRost.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.del"));
		// 语音通话按钮文案
		voiceCallLabel.setText(BelieveManager.getI18nUtil().get("sip.call.voiceCall"));
		updateSuperFocusState();
		updateSipVisibility();
	}

	/**
	 * Sets both visible and managed, so a hidden voice call box gives up its layout space; the
	 * null check allows layouts without this box.
	 */
	private void updateSipVisibility() {
		boolean sipEnabled = BelieveManager.isSipFeatureEnabled();
		if (voiceCallVBox != null) {
			voiceCallVBox.setVisible(sipEnabled);
			voiceCallVBox.setManaged(sipEnabled);
		}
	}

	/**
	 * Null input acts as a clear. Otherwise the version is bumped and currentItem set before any
	 * async work starts, so callbacks for the previous contact already see a mismatch.
	 */
	public void updateData(ContactItem item) {
            if (item == null) {
                profileUpdateVersion++;
                currentItem = null;
                clearData();
                return;
            }
            // Captured once and passed to every async step. For example, selecting A gives version
            // 5 and then selecting B gives 6, so A's VCard result, checked against 5, is dropped.
            long updateVersion = ++profileUpdateVersion;
            currentItem = item;
            String targetJid = resolveContactJid(item);
            roomId = targetJid;
            roomName = item.getName();
            isGroup = false;

            boolean isFriend = ContactInteractionPolicy.isFriend(targetJid);
            // Self detection compares normalized bare JIDs without regard to case; a blank own JID
            // never counts as self.
            String selfJid = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getStrUserBareJid());
            String normalizedSelfJid = ContactInteractionPolicy.normalizeBareJid(selfJid);
            String normalizedTargetJid = ContactInteractionPolicy.normalizeBareJid(targetJid);
            boolean isSelfProfile = StringUtils.isNotBlank(normalizedSelfJid)
                    && StringUtils.equalsIgnoreCase(normalizedSelfJid, normalizedTargetJid);

            // Applies the stored super-interest state to the item before the visibility decisions
            // below read it.
            SuperInterestSupport.applyToContactItem(item);
            sendVBoxMsg.setVisible(true);
            sendVBoxMsg.setManaged(true);

            // 名片分享只依赖联系人身份。
            boolean showShareVcard = StringUtils.isNotBlank(targetJid);
            shareVcardVBox.setVisible(showShareVcard);
            shareVcardVBox.setManaged(showShareVcard);

            // A friend gets the delete box and no add box; a non-friend gets no delete box and
            // gets the add box only when it is not the user's own profile.
            if (isFriend) {
                addNewFriendBox.setVisible(false);
                addNewFriendBox.setManaged(false);
                delVBoxRost.setVisible(true);
                delVBoxRost.setManaged(true);
            } else {
                boolean showAddFriend = !isSelfProfile;
                addNewFriendBox.setVisible(showAddFriend);
                addNewFriendBox.setManaged(showAddFriend);
                delVBoxRost.setVisible(false);
                delVBoxRost.setManaged(false);
            }
            updateSuperFocusState();

            // The local data shows at once; the refresh below may overwrite it.
            applyDisplay(item, updateVersion);

        // 后台刷新 VCard 后，只允许仍在展示的目标覆盖本地拼装信息。
        String jid = targetJid;
        // The session's own username is read now and passed to buildContactItem when the VCard
        // arrives.
        String userNO = BelieveManager.getSessionManager().getUsername();
        BelieveAPI.refreshVCardAsync(jid, BelieveManager.getSessionManager().getSsoAccessToken(),
                fresh -> {
                    // Checked three times: on arrival, after the refreshed item is built, and
                    // again on the FX thread, because the user can switch contacts between those
                    // steps.
                    if (!isCurrentProfile(updateVersion, jid)) {
                        return;
                    }
                    // A null result from buildContactItem leaves the local display unchanged.
                    ContactItem freshItem = ContactsUtils.buildContactItem(jid, userNO, fresh);
                    if (freshItem != null) {
                        // 继承本地备注、加好友权限与特别关注状态。
                        freshItem.setRemark(ContactsController.resolveRefreshedRemark(currentItem, freshItem));
                        freshItem.setCanAddFriend(item.isCanAddFriend());
                        SuperInterestSupport.inheritThenApply(freshItem, item);

                        if (!isCurrentProfile(updateVersion, jid)) {
                            return;
                        }
                        Platform.runLater(() -> {
                            if (!isCurrentProfile(updateVersion, jid)) {
                                return;
                            }
                            applyDisplay(freshItem, updateVersion);
                            // The contacts list model is updated only while the contacts view is
                            // active.
                            if (MainWindowsController.isContactsActive()) {
                                ContactsController cc = (ContactsController)
                                        BelieveManager.getChatManager().getContactsList();
                                if (cc != null) {
                                    cc.updateContactItem(freshItem);
                                }
                            }
                        });
                    }
                });
        }

        /**
         * Fills every label from one item and makes that item currentItem; both the first local
         * display and the VCard refresh come through here, so the field rules stay the same.
         */
        private void applyDisplay(ContactItem item,
                                  long updateVersion) {
            SuperInterestSupport.applyToContactItem(item);
            currentItem = item;
            roomName = item.getName();
            String jid = resolveContactJid(item);

            setAvatarImage(item, jid, updateVersion);
            nameLabel.setText(StringUtils.defaultString(item.getName()));
            // Department joins bg and bu: bg "Sales" with bu "East" gives "Sales | East", bg alone
            // gives "Sales", bu alone gives "East", and neither gives an empty string.
            if (item.getBg() != null && !item.getBg().isEmpty()) {
                departmentLabel.setText(item.getBu() != null && !item.getBu().isEmpty()
                    ? item.getBg() + " | " + item.getBu()
                    : item.getBg());
            } else {
                departmentLabel.setText(item.getBu() != null ? item.getBu() : "");
            }
            nicknameLabel.setText(item.getNickname());
            genderLabel.setText(item.getGender());
            regionLabel.setText(item.getLocation());
            updateEnvironmentLabel(item);
            companyLabel.setText(item.getCompany());
            // Position and employee id are always allowed, so their rows hide only when the value
            // is blank.
            setValueRow(positionLabel, item.getPosition(), true);
            businessGroupLabel.setText(item.getBg());
            setValueRow(employeeIdLabel, item.getUserNO(), true);

            String selfJid = ContactInteractionPolicy.normalizeBareJid(
                    BelieveManager.getSessionManager().getStrUserBareJid());
            boolean self = StringUtils.isNotBlank(selfJid)
                    && StringUtils.equalsIgnoreCase(
                    ContactInteractionPolicy.normalizeBareJid(jid), selfJid);
            // Cost code is allowed only when the shown JID equals the user's own normalized JID.
            setValueRow(costCodeLabel, item.getCostcode(), self);
            boolean showSensitiveFields = profileSensitiveFieldVisibility.test(item);
            setValueRow(emailLabel, ContactsUtils.resolveProfileEmail(item), showSensitiveFields);
            setValueRow(sipNumLabel, item.getSip_num(), showSensitiveFields);
            remarksLabel.setText(item.getRemark());
            updateSuperFocusState();
        }

    /**
     * Hides the label's parent row, not just the label, and clears its text. A null or blank
     * value, or allowed set to false, hides the row, and the label must have a parent.
     */
    private void setValueRow(Label valueLabel,
                             String value,
                             boolean allowed) {
        boolean visible = allowed && StringUtils.isNotBlank(value);
        valueLabel.setText(visible ? value : "");
        valueLabel.getParent().setVisible(visible);
        valueLabel.getParent().setManaged(visible);
    }

    /**
     * Shows a cached image at once when one exists. Otherwise it shows the default avatar, loads
     * the image in the common pool, and applies it only if the version and JID still match.
     */
    private void setAvatarImage(ContactItem item,
                                String jid,
                                long updateVersion) {
        if (avatarImageView == null) {
            return;
        }
        // A blank JID cannot be used as a cache key, so the default avatar is used.
        if (StringUtils.isBlank(jid)) {
            avatarImageView.setImage(BelieveManager.getSessionManager().getDefaultAvatarImage());
            return;
        }
        Image cached = BelieveManager.getSessionManager().getCacheImageIconIfPresent(jid);
        if (cached != null) {
            avatarImageView.setImage(cached);
            return;
        }
        // Setting the default first keeps the previous contact's avatar from staying on screen
        // while the load runs.
        avatarImageView.setImage(BelieveManager.getSessionManager().getDefaultAvatarImage());
        String avatarPath = item == null ? null : item.getAvatarPath();
        CompletableFuture.supplyAsync(() -> BelieveManager.getSessionManager().getCacheImageIcon(jid, avatarPath))
                .whenComplete(
                (image, error) -> {
            // A failed or null load leaves the default avatar in place.
            if (error != null) {
                logger.debug("[ContactRight] async avatar load failed jid={}", jid, error);
                return;
            }
            if (image == null) {
                return;
            }
            Platform.runLater(() -> {
                if (isCurrentProfile(updateVersion, jid)) {
                    avatarImageView.setImage(image);
                }
            });
        });
    }

        /**
         * True only if no update, clear or dispose has happened since the version was taken, and
         * the shown contact's normalized JID matches, ignoring case.
         */
        private boolean isCurrentProfile(long updateVersion,
                                         String jid) {
            if (updateVersion != profileUpdateVersion) {
                return false;
            }
            String currentJid = resolveContactJid(currentItem);
            return StringUtils.equalsIgnoreCase(
                    ContactInteractionPolicy.normalizeBareJid(currentJid),
                    ContactInteractionPolicy.normalizeBareJid(jid));
        }

    /**
     * Returns the first non-blank of the string JID, the unescaped Jid and the user number. For
     * example, a blank strJid and a null Jid fall back to the user number. Returns "" and never
     * null.
     */
    private String resolveContactJid(ContactItem item) {
        if (item == null) {
            return "";
        }
        return StringUtils.defaultString(StringUtils.firstNonBlank(item.getStrJid(),
                item.getJid() == null ? null : item.getJid().asUnescapedString(),
                item.getUserNO()));
    }

    /**
     * Takes the domain from the Jid object. If that is missing, blank or throws, it uses the text
     * after the first '@', so "u@host" gives "host" and a trailing '@' gives nothing.
     */
    private void updateEnvironmentLabel(ContactItem item) {
        String serverAddress = "";
        try {
            if (item != null && item.getJid() != null) {
                serverAddress = item.getJid().asDomainBareJid().asUnescapedString();
            }
        } catch (Exception ignored) {
        }
        if (StringUtils.isBlank(serverAddress)) {
            String jid = resolveContactJid(item);
            int atIndex = jid.indexOf('@');
            if (atIndex >= 0 && atIndex < jid.length() - 1) {
                serverAddress = jid.substring(atIndex + 1);
            }
        }
        // Maps four fixed server domains, ignoring case, to localized environment names; any other
        // domain shows "-".
        if ("prod-im.example".equalsIgnoreCase(serverAddress)) {
            environmentLabel.setText(BelieveManager.getI18nUtil().get("contact.environment.Official"));
        } else if ("test-im.example".equalsIgnoreCase(serverAddress)) {
            environmentLabel.setText(BelieveManager.getI18nUtil().get("contact.environment.Test"));
        } else if ("india-im.example".equalsIgnoreCase(serverAddress)) {
            environmentLabel.setText(BelieveManager.getI18nUtil().get("contact.environment.India"));
        } else if ("mexico-im.example".equalsIgnoreCase(serverAddress)) {
            environmentLabel.setText(BelieveManager.getI18nUtil().get("contact.environment.Mexico"));
        } else {
            environmentLabel.setText("-");
        }
    }

	/** 清空所有属性为默认值（占位） */
	public void clearData() {
            // Also bumps the version, so clearing cancels pending async work the same way a new
            // selection does.
            profileUpdateVersion++;
            currentItem = null;
		// 头像清空
		avatarImageView.setImage(null);
		// 所有属性显示为默认占位
		nameLabel.setText(BelieveManager.getI18nUtil().get("ui.contact.noneSelected"));
		departmentLabel.setText(BelieveManager.getI18nUtil().get("ui.contact.selectFromLeft"));
		nicknameLabel.setText("-");
		genderLabel.setText("-");
		regionLabel.setText("-");
		environmentLabel.setText("-");
		companyLabel.setText("-");
		// Passing null and false hides these rows completely instead of showing "-".
		setValueRow(positionLabel, null, false);
		businessGroupLabel.setText("-");
		setValueRow(employeeIdLabel, null, false);
		setValueRow(costCodeLabel, null, false);
		setValueRow(emailLabel, null, false);
		setValueRow(sipNumLabel, null, false);
		remarksLabel.setText("-");

		// 清空状态也必须清掉名片入口，不能把旧联系人的名片能力留在详情页。
		if (shareVcardVBox != null) {
			shareVcardVBox.setVisible(false);
			shareVcardVBox.setManaged(false);
		}
		updateSuperFocusState();
	}

	/**
	 * Reads currentItem, so it must run after every change to it; the null checks allow layouts
	 * without these controls.
	 */
	private void updateSuperFocusState() {
		boolean show = canShowSuperFocus(currentItem);
		if (superFocusVBox != null) {
			superFocusVBox.setVisible(show);
			superFocusVBox.setManaged(show);
			superFocusVBox.setDisable(superFocusInProgress.get());
		}
		// True when the contact is already marked; the label then offers cancel, the badge shows,
		// and the icon uses the highlight colour.
		boolean enabled = show && SuperInterestSupport.isSuperInterest(currentItem);
		if (superFocusLabel != null) {
			superFocusLabel.setText(BelieveManager.getI18nUtil().get(
					enabled ? "super.focus.cancel" : "super.focus.set"));
		}
		if (superFocusBadge != null) {
			superFocusBadge.setVisible(enabled);
			superFocusBadge.setManaged(enabled);
			superFocusBadge.setText(BelieveManager.getI18nUtil().get("super.focus.badge"));
		}
		if (superFocusPath != null) {
			superFocusPath.setStyle("-fx-fill: " + (enabled ? "#F5A524" : "#2C74FC") + ";");
		}
	}

	/**
	 * Shown only for friends other than the user. The target JID falls back from the string JID to
	 * roomId and then to the Jid object.
	 */
	private boolean canShowSuperFocus(ContactItem item) {
		if (item == null) {
			return false;
		}
		String targetJid = StringUtils.firstNonBlank(item.getStrJid(), roomId,
				item.getJid() == null ? null : item.getJid().asUnescapedString());
		String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
		boolean isSelf = StringUtils.equalsIgnoreCase(
				ContactInteractionPolicy.normalizeBareJid(targetJid),
				ContactInteractionPolicy.normalizeBareJid(selfJid));
		return !isSelf && ContactInteractionPolicy.isFriend(targetJid);
	}

	/**
	 * Opens the chat in rightPane with the room fields set by updateData; exceptions are only
	 * logged.
	 */
	@FXML
	private void handleSendMsgClick(MouseEvent event) {
		try {
			// With no contact selected nothing is opened.
			if (currentItem == null) {
				return;
			}
			if (!canMessageCurrentContact()) {
				showBlockedPrompt();
				return;
			}
			ChatBelieve.openChatRoom(roomId, roomName, isGroup, rightPane);
		} catch (Exception e) {
			LogSanitizer.logException(e);
		}
	}

	/**
	 * Needs a scene window for the forward dialog. With no contact selected the permission check
	 * is skipped, but buildCurrentProfileVcardBubble returns null, so nothing opens.
	 */
	@FXML
	private void handleShareVcardClick(MouseEvent event) {
		if (rightPane == null || rightPane.getScene() == null) {
			return;
		}
		if (currentItem != null && !canMessageCurrentContact()) {
			showBlockedPrompt();
			return;
		}
		// 通过转发对话框分享当前联系人名片。
		MessageBubble bubble = buildCurrentProfileVcardBubble();
		if (bubble == null) {
			return;
		}
		MessageForwardSupport.showForwardDialog(rightPane.getScene().getWindow(), bubble);
	}

	/**
	 * Returns true with no contact. Otherwise it asks ContactInteractionPolicy using the string
	 * JID or roomId and the add-friend flag, tagged with a fixed source name.
	 */
	private boolean canMessageCurrentContact() {
		if (currentItem == null) {
			return true;
		}
		String targetJid = StringUtils.firstNonBlank(currentItem.getStrJid(), roomId);
		return ContactInteractionPolicy.canInteract(targetJid,
				currentItem.isCanAddFriend(), "contact_right_send_msg");
	}

	/**
	 * The card nickname falls back from the trimmed name to the trimmed nickname to the JID; for
	 * example, name "  " and nickname "Li" give "Li".
	 */
	private MessageBubble buildCurrentProfileVcardBubble() {
		if (currentItem == null) {
			return null;
		}
		String targetJid = StringUtils.firstNonBlank(currentItem.getStrJid(), roomId);
		if (StringUtils.isBlank(targetJid)) {
			return null;
		}
		VcardMsgContent vcard = new VcardMsgContent();
		vcard.setJid(targetJid);
		vcard.setNickname(StringUtils.firstNonBlank(
				StringUtils.trimToNull(currentItem.getName()),
				StringUtils.trimToNull(currentItem.getNickname()),
				targetJid));
		vcard.setHeadUrl(StringUtils.defaultString(currentItem.getAvatarPath()).trim());
		// Passes the session's own JID or an empty string, the username, the card's head URL, and
		// the current time in milliseconds as text.
		return new MessageBubble("", StringUtils.defaultString(
				BelieveManager.getSessionManager().getJID() == null ? null
						: BelieveManager.getSessionManager().getJID().asUnescapedString()),
				BelieveManager.getSessionManager().getUsername(),
				vcard.getHeadUrl(), String.valueOf(System.currentTimeMillis()), vcard, true);
	}

	/**
	 * Checks permission under the add-friend source tag and shows the blocked prompt on refusal;
	 * otherwise it adds roomId as a friend.
	 */
	@FXML
	private void addNewFriendBoxClick(MouseEvent event) {
		try {
			if (currentItem == null) {
				return;
			}
			if (currentItem != null) {
				String targetJid = StringUtils.firstNonBlank(currentItem.getStrJid(), roomId);
				boolean allowed = ContactInteractionPolicy.canInteract(targetJid,
						currentItem.isCanAddFriend(), "contact_right_add_friend");
				if (!allowed) {
					showBlockedPrompt();
					return;
				}
			}
			// Runs with roomId only for a selected contact that passed the permission check.
			ContactsUtils.addNewFriend(roomId);
		} catch (Exception e1) {
			LogSanitizer.logException(e1);
		}
	}

	private void showBlockedPrompt() {
		// 提示当前联系人的操作被阻断。
		PromptBox.showNotification(BelieveManager.getSessionManager().getStageGlobal(),
				BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
				BelieveManager.getI18nUtil().get("contact.action.blocked.contactService"),
				true, 260, 100);
	}

	/**
	 * compareAndSet lets only one toggle run at a time, and updateSuperFocusState then disables
	 * the box to show that a request is in flight.
	 */
	@FXML
	private void handleSuperFocusClick(MouseEvent event) {
		if (currentItem == null || !canShowSuperFocus(currentItem)
				|| !superFocusInProgress.compareAndSet(false, true)) {
			return;
		}
		updateSuperFocusState();
		// 记住发起切换的联系人，结果返回时详情页可能已切换或清空。
		ContactItem targetItem = currentItem;
		String targetJid = StringUtils.firstNonBlank(targetItem.getStrJid(), roomId);
		// The requested state is the opposite of the contact's current flag.
		boolean nextEnabled = !SuperInterestSupport.isSuperInterest(targetItem);
		// The server call runs on a daemon thread so the FX thread is not blocked; the result is
		// applied back on the FX thread.
		Thread t = new Thread(() -> {
			SuperInterestSupport.ToggleResult result =
					SuperInterestSupport.setSuperInterest(targetJid, nextEnabled);
			Platform.runLater(() -> {
				// Released first so the updateSuperFocusState call that follows re-enables the box
				// on both success and failure.
				superFocusInProgress.set(false);
				if (result.success()) {
					// 只有服务端结果确认后才更新当前详情和可见列表模型。
					targetItem.setSuperInterest(result.enabled());
					targetItem.setSuperInterestRankId(result.rank());
					// targetItem may no longer be the shown contact; because updateSuperFocusState
					// reads currentItem, the pane shows the new flag only when both refer to the
					// same object.
					updateSuperFocusState();
					ContactsController cc = (ContactsController)
							BelieveManager.getChatManager().getContactsList();
					if (cc != null) {
						cc.updateContactItem(targetItem);
					}
				} else {
					updateSuperFocusState();
				}
				showSuperInterestResult(result);
			});
		}, "contact-right-super-interest-toggle");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Success picks its key from the new state; the limit-reached and not-found failures have
	 * their own keys, and any other failure uses the generic key.
	 */
	private void showSuperInterestResult(SuperInterestSupport.ToggleResult result) {
		String messageKey;
		if (result.success()) {
			messageKey = result.enabled()
					? "super.focus.set.success" : "super.focus.cancel.success";
		} else if (result.status() == SuperInterestSupport.Status.LIMIT_REACHED) {
			messageKey = "super.focus.limit";
		} else if (result.status() == SuperInterestSupport.Status.NOT_FOUND) {
			messageKey = "super.focus.notFound";
		} else {
			messageKey = "super.focus.failed";
		}
		PromptBox.showNotification(BelieveManager.getSessionManager().getStageGlobal(),
				BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
				BelieveManager.getI18nUtil().get(messageKey),
				true, 300, 100);
	}

	/** 点击语音通话 */
	@FXML
	private void handleVoiceCallClick(MouseEvent event) {
		// Passes the item's string JID, name, avatar path and add-friend flag to the shared call
		// helper; errors are logged.
		try {
			if (currentItem == null) {
				return;
			}
			VoiceCallActionSupport.triggerVoiceCall(
					currentItem.getStrJid(),
					currentItem.getName(),
					currentItem.getAvatarPath(),
					currentItem.isCanAddFriend());
		} catch (Exception e) {
			logger.error("[BelieveTrace][ContanctRightController][voiceCall] error", e);
		}
	}

	/** 删除联系人 */
	@FXML
	private void delRosterClick() {
		// Asks for confirmation, using the dark dialog when the style mode is "dark", and then
		// deletes on a daemon thread.
		try {
			if (currentItem == null) {
				return;
			}
                    boolean isDark = "dark".equals(BelieveManager.getSessionManager().getStyleMode());
                    boolean confirmed = DialogUtils.showConfirmDialog(
                        BelieveManager.getI18nUtil().get("message.chatroomGroup.del"),
                        BelieveManager.getI18nUtil().get("contact.Right.outConfirmed.msg"),
                        "icon.png", isDark);
                    if (confirmed) {
                        logger.info("begin delete...");
                        if (!isGroup) {
                            // roomId is copied so that a later selection cannot change the target
                            // of the delete already running.
                            final String targetRoomId = roomId;
                            Thread t = new Thread(() -> {
                                // The local tombstone, roster removal and presence refresh happen
                                // only after the server reports success; if the tombstone write
                                // fails it is logged and the roster is still updated.
                                if (BelieveAPI.operateAccountAndReturnSuccess("delete", targetRoomId)) {
                                    try {
                                        // 在本地记录删除标记（tombstone）。
                                        OpRosterDAO.markDeleted(targetRoomId);
                                    } catch (SQLException ex) {
                                        logger.warn("[FRIEND_DELETE] failed to persist local tombstone target={}",
                                                targetRoomId, ex);
                                    }
                                    RosterBelieve.getInstanceFor(BelieveManager.getConnection()).removeEntry(targetRoomId);
                                    ChatPresence.refreshContactFromCurrentRoster();
                                }
                            }, "friend-delete");
                            t.setDaemon(true);
                            t.start();
                        }
                        logger.info("end delete...");
                    }
		} catch (Exception e) {
			LogSanitizer.logException(e);
		}
	}
}
