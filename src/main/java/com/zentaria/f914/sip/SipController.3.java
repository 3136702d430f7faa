package com.zentaria.f914.sip;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.util.BelieveAppUrlSupport;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DialogUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h3>SIP 主面板 Controller</h3>
 */
public class SipController {

    private static final Logger logger = LoggerFactory.getLogger(SipController.class);

    @FXML private BorderPane rootPane;
    @FXML private GridPane sipMainGrid;

    @FXML private TextField searchField;
    @FXML private Button dialPadToggleButton;
    @FXML private VBox dialPadPane;
    @FXML private HBox dialRangeBar;
    @FXML private ImageView dialRangeAvatarImage;
    @FXML private Button dialRangeInfoButton;
    @FXML private ComboBox<String> dialRangeComboBox;
    @FXML private VBox dialRangeDescPane;
    @FXML private TextFlow dialRangeDescFlow;
    @FXML private TextField dialNumberField;
    @FXML private GridPane dialPadGrid;

    // 詳情面板容器在右側欄
    @FXML private VBox detailPaneContainer;

    // ── 自身資訊 ──
    private volatile String selfBareJid = "";
    private volatile VCardInfo selfVCardSnapshot;

    // ── 撥號面板狀態 ──
    private final StringBuilder dialInput = new StringBuilder();
    private int selectedDialCallType = 1;
    private boolean syncingDialRangeSelection;
    private boolean syncingDialNumberField;
    private Tooltip dialRangeTooltip;
    private volatile String dialRangeAvatarRequestKey = "";

    // ── 外部面板 ──
    private StackPane externalRightPane;

    private boolean searchInputPrimed;

    /** 初始化撥號範圍選擇器 */
    private void setupDialRangeSelector() {
        if (dialRangeComboBox == null) return;
        updateDialRangeItems();
        dialRangeComboBox.valueProperty().addListener((obs, oldValue, newValue) -> onDialRangeSelectionChanged(obs, oldValue, newValue));
        dialRangeComboBox.setOnShowing(event -> hideDialPermissionView());
        if (dialRangeInfoButton != null) {
            dialRangeInfoButton.setOnAction(this::onDialRangeInfoClicked);
        }
        setSelectedDialCallType(1);
        updateDialRangeIdentity();
        updateDialPermissionTooltip();
        updateDialPermissionDescription();
    }

    /** 更新撥號範圍選項列表 */
    private void updateDialRangeItems() {
        if (dialRangeComboBox == null) return;
        dialRangeComboBox.setItems(FXCollections.observableArrayList(
                dialCallTypeLabel(1),
                dialCallTypeLabel(2),
                dialCallTypeLabel(3),
                dialCallTypeLabel(4),
                dialCallTypeLabel(5)));
        // Setting new items clears the combo's selection, so the stored call type is selected
        // again afterwards.
        setSelectedDialCallType(selectedDialCallType);
    }

    /** 設置當前選中的撥號類型 */
    private void setSelectedDialCallType(int callType) {
        int normalized = normalizeDialCallType(callType);
        selectedDialCallType = normalized;
        if (dialRangeComboBox == null) {
            return;
        }
        // The flag stays set while the selection changes so the value listener can tell a
        // programmatic change from a user pick; the finally clears it even if select throws.
        syncingDialRangeSelection = true;
        try {
            // Call types 1 to 5 map to combo indexes 0 to 4, in the order updateDialRangeItems
            // adds the labels, e.g. type 3 selects index 2.
            dialRangeComboBox.getSelectionModel().select(normalized - 1);
        } finally {
            syncingDialRangeSelection = false;
        }
        updateDialPermissionTooltip();
        updateDialPermissionDescription();
    }

    /** 標準化撥號類型 */
    private int normalizeDialCallType(int callType) {
        // Any value outside 1 to 5, including 0 or a negative, falls back to 1, the in-group
        // extension.
        return callType >= 1
                && callType <= 5
                ? callType : 1;
    }

    /** 根據標籤解析撥號類型 */
    private int resolveDialCallTypeByLabel(String label) {
        for (int callType = 1;
             callType <= 5;
             callType++) {
            if (StringUtils.equals(label, dialCallTypeLabel(callType))) {
                return callType;
            }
        }
        // An unknown or null label resolves to 1, the same fallback as normalizeDialCallType.
        return 1;
    }

    /** 取得撥號類型標籤 */
    private String dialCallTypeLabel(int callType) {
        return switch (normalizeDialCallType(callType)) {
            case 2 ->
                    i18n("sip.dial.range.domestic.fixed", "國內固話");
            case 3 ->
                    i18n("sip.dial.range.domestic.mobile", "國內手機");
            case 4 ->
                    i18n("sip.dial.range.international.fixed", "國際固話");
            case 5 ->
                    i18n("sip.dial.range.international.mobile", "國際手機");
            default -> i18n("group.inline", "集團內線");
        };
    }

    /** 從輸入號碼更新撥號類型 */
    private void updateDialCallTypeFromInput() {
        // Empty input always resets to type 1 and skips the formatter.
        if (dialInput.length() == 0) {
            setSelectedDialCallType(1);
            return;
        }
        int inferred = SipDialNumberFormatter.inferCallType(dialInput.toString(), selfVCardSnapshot);
        // A result of 0 or below leaves the current selection as it is; setting the type again
        // only when it differs avoids needless tooltip and description rebuilds.
        if (inferred > 0 && inferred != selectedDialCallType) {
            setSelectedDialCallType(inferred);
        }
    }

    /** 更新撥號範圍列的自身頭像 */
    private void updateDialRangeIdentity() {
        if (dialRangeAvatarImage == null) {
            return;
        }
        Image defaultAvatar = BelieveManager.getSessionManager().getDefaultAvatarImage();
        // The default avatar is set first so that on a blank jid, a missing path or a failed load
        // the bar still shows an image and never a stale one.
        dialRangeAvatarImage.setImage(defaultAvatar);
        String jid = StringUtils.trimToEmpty(selfBareJid);
        String avatarPath = resolveSelfAvatarPath();
        if (StringUtils.isBlank(jid)) {
            return;
        }
        Image cached = BelieveManager.getSessionManager().getCacheImageIconIfPresent(jid);
        if (cached != null && !cached.isError()) {
            dialRangeAvatarImage.setImage(cached);
            return;
        }
        if (StringUtils.isBlank(avatarPath)) {
            return;
        }
        // 背景載入頭像，只套用最新一次請求的結果
        String requestKey = jid + "|" + avatarPath;
        // Written before the thread starts so any load still running for an earlier jid or path is
        // ignored when it finishes.
        dialRangeAvatarRequestKey = requestKey;
        Thread avatarThread = new Thread(() -> {
            try {
                Image loaded = BelieveManager.getSessionManager().getCacheImageIcon(jid, avatarPath);
                if (loaded == null || loaded.isError()) {
                    return;
                }
                Platform.runLater(() -> {
                    // Only the newest request may set the image; a slower, older load finishing
                    // later would otherwise overwrite the avatar of a newer request.
                    if (requestKey.equals(dialRangeAvatarRequestKey)) {
                        dialRangeAvatarImage.setImage(loaded);
                    }
                });
            } catch (Exception ex) {
                logger.debug("[BelieveTrace][SipController] load dial range avatar failed jid={} avatarPath={}",
                        new Object[]{jid, avatarPath, ex});
            }
        }, "sip-dial-range-avatar-load");
        // Daemon thread, so a slow avatar fetch never keeps the JVM alive at shutdown.
        avatarThread.setDaemon(true);
        avatarThread.start();
    }

    /** 解析自身頭像路徑 */
    private String resolveSelfAvatarPath() {
        ContactItem myContact = BelieveManager.getSessionManager().getMyContactItem();
        String avatarPath = myContact == null ? "" : StringUtils.trimToEmpty(myContact.getAvatarPath());
        // The avatar path is looked up in order: session contact, then ContactsUtils contact, then
        // the vCard head URL, and an empty string is returned if all are blank.
        if (StringUtils.isBlank(avatarPath)) {
            myContact = ContactsUtils.getMyContactItem();
            avatarPath = myContact == null ? "" : StringUtils.trimToEmpty(myContact.getAvatarPath());
        }
        if (StringUtils.isBlank(avatarPath) && selfVCardSnapshot != null) {
            avatarPath = StringUtils.trimToEmpty(selfVCardSnapshot.getHeadUrl());
        }
        return avatarPath;
    }

    /** 更新撥號權限提示 */
    private void updateDialPermissionTooltip() {
        if (dialRangeInfoButton == null) {
            return;
        }
        String tooltipText = resolveDialPermissionText();
        // One tooltip is created and shared by the info button and the whole range bar, and later
        // calls only change its text.
        if (dialRangeTooltip == null) {
            dialRangeTooltip = new Tooltip();
            dialRangeInfoButton.setTooltip(dialRangeTooltip);
            if (dialRangeBar != null) {
                Tooltip.install(dialRangeBar, dialRangeTooltip);
            }
        }
        dialRangeTooltip.setText(tooltipText);
    }

    /** 取得撥號權限文字 */
    private String resolveDialPermissionText() {
        int phoneLevel = selfVCardSnapshot != null ? selfVCardSnapshot.getPhoneLevel() : 0;
        String phoneLevelKey = switch (phoneLevel) {
            case 6 -> "sip.phone.level.6";
            case 7 -> "sip.phone.level.7";
            default -> "sip.phone.level.0";
        };
        // Levels other than 6 and 7, including 0 when there is no vCard, use the level-0 key; the
        // in-group label is the fallback text.
        String permission = i18n(phoneLevelKey, i18n("group.inline", "集團內線"));
        return i18n("sip.can.dail", "可撥打") + " " + permission;
    }

    /** 切換撥號權限說明顯示 */
    private void toggleDialPermissionView() {
        if (dialRangeDescPane == null) {
            return;
        }
        updateDialPermissionDescription();
        boolean show = !dialRangeDescPane.isVisible();
        dialRangeDescPane.setVisible(show);
        dialRangeDescPane.setManaged(show);
        resizeDialPadOverlayToContent();
    }

    /** 隱藏撥號權限說明 */
    private void hideDialPermissionView() {
        if (dialRangeDescPane == null) {
            return;
        }
        dialRangeDescPane.setVisible(false);
        dialRangeDescPane.setManaged(false);
        resizeDialPadOverlayToContent();
    }

    /** 依內容調整撥號面板大小 */
    private void resizeDialPadOverlayToContent() {
        // A hidden pad is not measured; resizing only matters while it shows.
        if (dialPadPane == null || !dialPadPane.isVisible()) {
            return;
        }
        dialPadPane.applyCss();
        dialPadPane.autosize();
        dialPadPane.requestLayout();
        keepDialPadOverlayInsideBounds();
    }

    /** 更新撥號權限說明內容 */
    private void updateDialPermissionDescription() {
        if (dialRangeDescFlow == null) {
            return;
        }
        int phoneLevel = selfVCardSnapshot != null ? selfVCardSnapshot.getPhoneLevel() : 0;
        String phoneLevelKey = switch (phoneLevel) {
            case 6 -> "sip.phone.level.6";
            case 7 -> "sip.phone.level.7";
            default -> "sip.phone.level.0";
        };
        String permission = i18n(phoneLevelKey, i18n("group.inline", "集團內線"));
        String prefix = i18n("sip.have.permission.tocall", "您的權限可撥打");
        String suffix = i18n("sip.have.permission.tocall.last",
                "因工作與業務需求，需變更語音通話權限，請至ITSM申請，點擊查閱申請指南。");
        List<Node> nodes = new ArrayList<>();
        nodes.add(createDialPermissionText(prefix + permission + "。\n"));
        appendDialGuideText(nodes, suffix);
        dialRangeDescFlow.getChildren().setAll(nodes);
    }

    /** 將說明文字拆成一般文字與申請指南連結 */
    private void appendDialGuideText(List<Node> nodes, String suffix) {
        String message = StringUtils.defaultString(suffix);
        String guideText = i18n("sip.application.guide", "申請指南");
        // If the guide text is not found, the whole message is shown followed by a separate guide
        // link at the end.
        int guideStart = indexOfIgnoreCase(message, guideText);
        if (guideStart < 0) {
            nodes.add(createDialPermissionText(message + " "));
            nodes.add(createDialGuideLink(guideText));
            return;
        }
        // The link may start earlier than the guide text so that a leading "查閱" or "查看" becomes
        // part of the link.
        int linkStart = resolveDialGuideLinkStart(message, guideStart);
        int guideEnd = guideStart + guideText.length();
        // Text before the link is added only if there is any, and the same holds for text after
        // it, so no empty Text nodes are made.
        if (linkStart > 0) {
            nodes.add(createDialPermissionText(message.substring(0, linkStart)));
        }
        nodes.add(createDialGuideLink(message.substring(linkStart, guideEnd)));
        if (guideEnd < message.length()) {
            nodes.add(createDialPermissionText(message.substring(guideEnd)));
        }
    }

    /** 若指南文字前有「查閱」或「查看」，連結從該處開始 */
    private int resolveDialGuideLinkStart(String message, int guideStart) {
        for (String actionPrefix : List.of("查閱", "查看")) {
            int actionStart = guideStart - actionPrefix.length();
            // The bounds check keeps regionMatches from reading before the start of the message
            // when the guide text sits at or near index 0.
            if (actionStart >= 0 && message.regionMatches(actionStart, actionPrefix, 0, actionPrefix.length())) {
                return actionStart;
            }
        }
        return guideStart;
    }

    /** 忽略大小寫尋找子字串位置 */
    private int indexOfIgnoreCase(String source, String target) {
        // Blank input or a target longer than the source gives -1, so a blank guide label is
        // treated as not found.
        if (StringUtils.isBlank(source) || StringUtils.isBlank(target) || target.length() > source.length()) {
            return -1;
        }
        int limit = source.length() - target.length();
        // The limit is inclusive, e.g. source length 10 and target length 4 test start indexes 0
        // through 6.
        for (int index = 0; index <= limit; index++) {
            if (source.regionMatches(true, index, target, 0, target.length())) {
                return index;
            }
        }
        return -1;
    }

    /** 建立權限說明文字節點 */
    private Text createDialPermissionText(String value) {
        Text text = new Text(StringUtils.defaultString(value));
        text.getStyleClass().add("sip-dial-range-desc-text-node");
        return text;
    }

    /** 建立申請指南連結 */
    private Hyperlink createDialGuideLink(String text) {
        Hyperlink link = new Hyperlink(StringUtils.defaultIfBlank(text,
                i18n("sip.application.guide", "申請指南")));
        link.getStyleClass().add("sip-dial-range-desc-link");
        link.setAccessibleText(link.getText());
        link.setOnAction(this::onDialGuideLinkClicked);
        return link;
    }

    /** 開啟 SIP 申請指南 */
    private void openSipApplicationGuideFromDialRange() {
        try {
            String url = BelieveAppUrlSupport.buildSipRequestAccountGuideUrl();
            BrowserUtils.runWithOpenTriggerContext("sip_application_guide", () -> BrowserUtils.openLink(url));
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][SipController] open SIP application guide failed", ex);
        }
    }

    private void primeSearchInputContext() {
        if (searchField == null || dialPadToggleButton == null) {
            return;
        }
        if (searchField.getScene() != null && searchField.getScene().getWindow() != null) {
            searchField.getScene().getWindow().requestFocus();
        }
        // Focus is moved to another control first so that the later request on the search field is
        // a real focus change and its caret and focus state refresh.
        dialPadToggleButton.requestFocus();
        Platform.runLater(() -> {
            // Deferred with runLater so the search field takes focus only after the dial pad
            // toggle button has taken it; requesting both at once leaves focus on the button.
            searchField.requestFocus();
            searchField.positionCaret(searchField.getText().length());
            searchInputPrimed = true;
        });
    }

    /** 載入 SIP 面板的 CSS 樣式 */
    private void loadSipStylesheet() {
        if (rootPane == null) {
            return;
        }
        installSipStylesheet(rootPane);
    }

    /** 安裝 SIP 樣式表到指定 Pane */
    private void installSipStylesheet(Pane pane) {
        if (pane == null) {
            return;
        }
        URL cssUrl = SipController.class.getResource("/sip/SipPanel.css");
        // A missing resource is skipped quietly, and the pane keeps its default styling.
        if (cssUrl == null) {
            return;
        }
        String css = cssUrl.toExternalForm();
        // The check keeps the same stylesheet from being added again when this runs more than
        // once.
        if (!pane.getStylesheets().contains(css)) {
            pane.getStylesheets().add(css);
        }
    }

    // ── 輔助方法 ──

    /** 將詳情面板移到外部右側欄 */
    private void attachDetailPaneToRightColumn() {
        if (externalRightPane == null || detailPaneContainer == null || sipMainGrid == null) {
            return;
        }
        Runnable moveAction = () -> {
            // The container is removed from its old parent first, since a JavaFX node can have
            // only one parent.
            if (detailPaneContainer.getParent() instanceof Pane parent) {
                parent.getChildren().remove(detailPaneContainer);
            }
            externalRightPane.getChildren().setAll(detailPaneContainer);
            externalRightPane.setManaged(true);
            externalRightPane.setVisible(true);
            // Width changes need both master and detail column constraints; with fewer than two,
            // the pane is still moved but the grid layout is left as it is.
            if (sipMainGrid.getColumnConstraints().size() < 2) {
                return;
            }
            ColumnConstraints master = sipMainGrid.getColumnConstraints().get(0);
            ColumnConstraints detail = sipMainGrid.getColumnConstraints().get(1);
            master.setPercentWidth(100);
            detail.setPercentWidth(0);
            detail.setMinWidth(0);
            detail.setPrefWidth(0);
        };
        // Scene graph changes must run on the FX thread, so calls from other threads are posted
        // there.
        if (Platform.isFxApplicationThread()) {
            moveAction.run();
        } else {
            Platform.runLater(moveAction);
        }
    }

    // ══════════════ 撥號面板 ══════════════

    /** 建立撥號鍵盤按鈕 */
    private void buildDialPadButtons() {
        // The buttons are built only once; a second call finds the grid filled and returns.
        if (!dialPadGrid.getChildren().isEmpty()) {
            return;
        }
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Button button = new Button(key);
            button.getStyleClass().add("sip-dial-key");
            button.setMaxWidth(Double.MAX_VALUE);
            // One flag per key. For '*' it records that a long press already inserted a pause, so
            // the release's action can skip adding a plain '*'.
            boolean[] longPressInsertedPause = new boolean[]{false};
            if ("*".equals(key)) {
                // Holding '*' for 650 ms counts as a long press.
                PauseTransition longPressTimer = new PauseTransition(Duration.millis(650));
                longPressTimer.setOnFinished(event -> onDialStarLongPressTimeout(longPressInsertedPause, event));
                button.setOnMousePressed(event -> onDialStarMousePressed(longPressInsertedPause, longPressTimer, event));
                button.setOnMouseReleased(event -> onDialStarMouseReleased(longPressTimer, event));
                button.setOnMouseExited(event -> onDialStarMouseExited(longPressInsertedPause, longPressTimer, event));
            }
            button.setOnAction(event -> onDialKeyPressed(key, longPressInsertedPause, event));
            // Twelve keys in three columns make a 4-by-3 grid, e.g. index 10 ("0") lands in column
            // 1, row 3.
            dialPadGrid.add(button, i % 3, i / 3);
        }
    }

    /** 切換撥號面板顯示 */
    private void toggleDialPadOverlay() {
        if (dialPadPane.isVisible()) {
            hideDialPadOverlay();
            return;
        }
        showDialPadOverlay();
    }

    /** 顯示撥號面板 */
    private void showDialPadOverlay() {
        ensureDialPadOverlayHost();
        // State is reset on both show and hide, so the pad always opens empty, set to type 1, with
        // the description hidden.
        resetDialPadOverlayState();
        dialPadPane.setVisible(true);
        // As an overlay in the workspace the pane stays unmanaged so it floats above the layout
        // and does not push other nodes aside.
        dialPadPane.setManaged(!isDialPadInWorkspaceOverlay());
        dialPadPane.toFront();
        initializeDialPadOverlayPositionIfNeeded();
        keepDialPadOverlayInsideBounds();
        dialNumberField.requestFocus();
        dialNumberField.positionCaret(dialNumberField.getText().length());
    }

    /** 隱藏撥號面板 */
    private void hideDialPadOverlay() {
        resetDialPadOverlayState();
        dialPadPane.setVisible(false);
        dialPadPane.setManaged(false);
    }

    /** 重置撥號面板狀態 */
    private void resetDialPadOverlayState() {
        clearDialPadInput();
        setSelectedDialCallType(1);
        hideDialPermissionView();
        updateDialRangeIdentity();
        if (dialRangeComboBox != null) {
            dialRangeComboBox.hide();
        }
    }

    /** 更新撥號輸入視圖 */
    private void updateDialInputView() {
        // Set while the field text is written here so the field's change handling, through
        // syncDialInputFromField, does not feed the text back into dialInput.
        syncingDialNumberField = true;
        try {
            dialNumberField.setPromptText(i18n("sip.dial.placeholder", "請輸入 SIP 號碼"));
            dialNumberField.setText(dialInput.toString());
            dialNumberField.positionCaret(dialNumberField.getText().length());
        } finally {
            syncingDialNumberField = false;
        }
        updateDialCallTypeFromInput();
    }

    /** 從輸入框同步撥號輸入 */
    private void syncDialInputFromField(String value) {
        if (syncingDialNumberField) {
            return;
        }
        String normalized = normalizePastedDialText(value);
        dialInput.setLength(0);
        dialInput.append(normalized);
        // Filtered text differs from what was typed, so the field is rewritten with the cleaned
        // value; otherwise only the call type is refreshed and the caret stays where it is.
        if (!StringUtils.equals(value, normalized)) {
            updateDialInputView();
            return;
        }
        updateDialCallTypeFromInput();
    }

    /** 刪除最後一個撥號數字 */
    private void deleteLastDialDigit() {
        if (dialInput.length() == 0) {
            return;
        }
        dialInput.deleteCharAt(dialInput.length() - 1);
        updateDialInputView();
    }

    /** 從剪貼簿貼上撥號文字 */
    private void appendDialTextFromClipboard() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard == null || !clipboard.hasString()) {
            return;
        }
        String normalized = normalizePastedDialText(clipboard.getString());
        // Clipboard text with no usable dial characters shows a warning, and dialInput is left as
        // it was.
        if (StringUtils.isBlank(normalized)) {
            DialogUtils.showWarningDialog(i18n("sip.dial.invalid", "請輸入有效的撥號號碼"), isDarkMode());
            return;
        }
        // Pasted text is appended after the current input, not put in its place.
        dialInput.append(normalized);
        updateDialInputView();
    }

    /** 標準化貼上的撥號文字 */
    private String normalizePastedDialText(String raw) {
        // A null raw value gives an empty result. Digits, '*', '#', '+' and ',' are kept, ';'
        // becomes ',' and every other character is dropped, e.g. "+86 (21); 123" becomes
        // "+8621,123".
        String value = StringUtils.defaultString(raw);
        StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (isAllowedDialInputChar(ch)) {
                normalized.append(ch);
            } else if (ch == ';') {
                normalized.append(',');
            }
        }
        return normalized.toString();
    }

    /** 判斷字元是否允許做為撥號輸入 */
    private boolean isAllowedDialInputChar(char ch) {
        return (ch >= '0' && ch <= '9') || ch == '*' || ch == '#' || ch == '+' || ch == ',';
    }

}
