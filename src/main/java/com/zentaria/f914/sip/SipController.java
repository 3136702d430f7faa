/*
 * Drives a JavaFX screen that lists SIP call records on the left and shows the selected record's
 * details, note and per-contact history on the right, plus a draggable dial pad overlay. Page
 * activation resolves an owner scope, shows any local snapshot from SipCallRecordRepository, then
 * applies a remote refresh. Each async result is checked against recordActivationGeneration and
 * the owner scope, so results that arrive after deactivation, disposal or an account switch are
 * dropped. Committed records are sanitized, sorted newest first and given display text, then
 * filtered by tab and keyword into filteredRecords; list selection drives updateDetailSelection.
 * Network and database work runs on daemon threads or tasks and returns through Platform.runLater,
 * while a Timeline polls the SIP call state every 800 ms.
 */
package com.zentaria.f914.sip;
import com.google.gson.JsonObject;
import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.dao.SipCallNoteDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.messages.MultiCallInviteTarget;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.SipCallContactInfo;
import com.zentaria.f914.models.SipCallNoteInfo;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.models.UserInfo;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BelieveAppUrlSupport;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ContactInteractionPolicy;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.StringCUtils;
import com.zentaria.f914.util.TextInputContextMenuSupport;
import com.zentaria.f914.util.UIManager;
import com.zentaria.f914.util.VoiceCallActionSupport;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h3>SIP 主面板 Controller</h3>
 * Controller for SIP Call screen: left call list + right info/action/history panel.
 */
public class SipController {

    private static final Logger logger = LoggerFactory.getLogger(SipController.class);

    /**
     * Tried in list order by parseTimeToEpochMillis, but only after the epoch-digit, Instant and
     * OffsetDateTime attempts fail. Each pattern yields a zone-less LocalDateTime that is read in
     * the system default zone. Patterns are strict about shape: a slash-separated value without
     * seconds fails the first three patterns and matches only the fourth.
     */
    private static final List<DateTimeFormatter> SIP_RECORD_TIME_FORMATTERS = List.of(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
    );
    /**
     * The list shows a plain date for records from earlier days and only HH:mm for records from
     * today; the detail panel uses HH:mm:ss for today.
     */
    private static final DateTimeFormatter SIP_LIST_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter SIP_LIST_TODAY_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter SIP_DETAIL_TODAY_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final double DIAL_PAD_DRAG_MARGIN = 8.0;
    private static final double DIAL_PAD_DRAG_THRESHOLD = 2.0;

    // Controller of the currently shown record page, refreshed from outside via refreshOpenRecordPanel
    private static volatile SipController activeController;

    @FXML private BorderPane rootPane;
    @FXML private GridPane sipMainGrid;
    @FXML private StackPane leftStackPane;

    @FXML private Label panelTitleLabel;
    @FXML private Label statusLabel;
    @FXML private TextField searchField;
    @FXML private Button dialPadToggleButton;
    @FXML private Button dialPadFloatingButton;

    @FXML private ToggleButton tabAllButton;
    @FXML private ToggleButton tabMissedButton;
    @FXML private ToggleButton tabNotesButton;

    @FXML private Label listHeaderLabel;
    @FXML private Label listCountLabel;
    @FXML private Label loadingLabel;
    @FXML private ListView<SipCallRecordInfo> recordsListView;
    @FXML private VBox loadingState;
    @FXML private VBox emptyState;
    @FXML private Label emptyTitleLabel;
    @FXML private Label emptyDescLabel;

    @FXML private VBox dialPadPane;
    @FXML private HBox dialPadHeader;
    @FXML private Label dialPadTitleLabel;
    @FXML private HBox dialRangeBar;
    @FXML private ImageView dialRangeAvatarImage;
    @FXML private Label dialRangeTitleLabel;
    @FXML private Button dialRangeInfoButton;
    /**
     * Holds the five localized call-type labels in call-type order, so the selected index is
     * always the call type minus one.
     */
    @FXML private ComboBox<String> dialRangeComboBox;
    @FXML private VBox dialRangeDescPane;
    @FXML private TextFlow dialRangeDescFlow;
    /**
     * Mirrors dialInput; code writes to it only inside the syncingDialNumberField guard, and user
     * edits flow back through syncDialInputFromField.
     */
    @FXML private TextField dialNumberField;
    @FXML private GridPane dialPadGrid;
    @FXML private Button dialOverlayCloseButton;
    @FXML private Button dialDeleteButton;
    @FXML private Button dialCallButton;

    // 詳情面板容器在右側欄
    @FXML private VBox detailPaneContainer;
    @FXML private VBox detailEmptyState;
    @FXML private Label detailEmptyTitleLabel;
    @FXML private Label detailEmptyDescLabel;
    /**
     * Shown together with detailEmptyState toggled the other way, so exactly one of the two is
     * visible at a time.
     */
    @FXML private VBox recordDetailPane;
    @FXML private Label detailAvatarLabel;
    @FXML private ImageView detailAvatarImage;
    @FXML private Label detailHeaderNameLabel;
    @FXML private Label detailHeaderIdLabel;
    @FXML private Button detailCallButton;
    @FXML private Button detailMessageButton;
    @FXML private Button detailAddFriendButton;
    @FXML private Label detailCallBlockTitleLabel;
    @FXML private Label detailNoteSectionTitleLabel;
    @FXML private Label detailNoteSavedTitleLabel;
    @FXML private Label detailHistorySectionTitleLabel;
    @FXML private Label detailStatusLabel;
    @FXML private Label detailTimeLabel;
    @FXML private Label detailSipLabel;
    /**
     * Exactly one of the three note states (empty, filled, edit) is made visible by
     * refreshDetailNoteState or showNoteEditorState.
     */
    @FXML private HBox noteEmptyState;
    @FXML private VBox noteFilledState;
    @FXML private VBox noteEditState;
    @FXML private Button detailAddNoteButton;
    @FXML private Button detailEditNoteButton;
    @FXML private Button detailDeleteNoteButton;
    @FXML private Label detailNoteContentLabel;
    @FXML private TextArea detailNoteEditor;
    @FXML private Button detailNoteSaveButton;
    @FXML private Button detailNoteCancelButton;
    @FXML private ListView<String> detailHistoryListView;

    /**
     * Sanitized, sorted committed records for the current owner scope; filteredRecords is derived
     * from it and from remoteSearchRecords and is the only list bound to the ListView.
     */
    private final ObservableList<SipCallRecordInfo> records = FXCollections.observableArrayList();
    private final ObservableList<SipCallRecordInfo> filteredRecords = FXCollections.observableArrayList();
    /**
     * Synthetic records from the last successful remote user search; they are merged into the list
     * only on the ALL tab while a keyword is typed, and are cleared when the search text changes.
     */
    private final ObservableList<SipCallRecordInfo> remoteSearchRecords = FXCollections.observableArrayList();
    /**
     * One "time · status" line per record that shares the selected contact's identity, rebuilt on
     * every selection.
     */
    private final ObservableList<String> detailHistoryItems = FXCollections.observableArrayList();

    /**
     * Resolved display names keyed by JID domain, by raw SIP number, or by "sip:" plus a
     * normalized number. Empty results are cached too, so a miss is not retried until a note
     * change, note sync or vCard refresh clears the entry.
     */
    private final Map<String, String> contactNameCache = new ConcurrentHashMap<>();
    /**
     * Maps a SIP number to its saved note; replaced as a whole by reloadNoteCache and patched by
     * the note save and delete callbacks.
     */
    private final Map<String, String> sipNoteCache = new ConcurrentHashMap<>();
    /**
     * JIDs whose vCard refresh callback has not yet run; entries are removed when the callback
     * fires.
     */
    private final Set<String> vcardRefreshInFlight = ConcurrentHashMap.newKeySet();
    /**
     * JIDs that have ever been queued for a vCard refresh; nothing removes entries here, so each
     * JID is refreshed at most once per controller.
     */
    private final Set<String> vcardRefreshRequested = ConcurrentHashMap.newKeySet();
    /**
     * Lower-cased JIDs for which a friend request was sent; an entry is removed only when the
     * remote friendship check reports the pair as friends.
     */
    private final Set<String> pendingFriendRequests = ConcurrentHashMap.newKeySet();
    private final SipManager sipManager = SipManager.getInstance();
    private final SipCallRecordRepository callRecordRepository = SipCallRecordRepository.getInstance();
    /**
     * Identity fields are written from background callbacks and read on the FX thread, hence
     * volatile.
    // ── 自身資訊 ──
     * Volatile because these are replaced as a whole by refreshSelfIdentityFromLocal and read
     * during display building.
     */
    private volatile String selfBareJid = "";
    private volatile String selfUsername = "";
    private volatile String selfSipNum = "";
    private volatile VCardInfo selfVCardSnapshot;
    /**
     * While true, applyFiltersAndSelection leaves the list/empty/loading panes untouched.
     */
    private volatile boolean loadingRecords;
    // Bumped on every activation/deactivation so stale async results are ignored
    private volatile long recordActivationGeneration;
    /**
     * Set once by dispose; afterwards activation, refreshes and isCurrentRecordActivation all bail
     * out.
     */
    private volatile boolean disposed;

    /**
     * True between a successful onPageActivated and the next onPageDeactivated or dispose; gates
     * external refreshes and the reload after a call ends.
     */
    private boolean pageActive;
    /**
     * Owner key of the records currently held; when activation resolves a different owner, records
     * and remote search results are cleared before anything is loaded.
     */
    private String currentRecordOwnerScope = "";
    /**
     * Last state seen by the watcher tick, compared on each tick to detect the end of a call.
     */
    private SipCallState lastObservedCallState = SipCallState.IDLE;

    private Timeline sipStateWatcher;

    // ── 撥號面板狀態 ──
    private final StringBuilder dialInput = new StringBuilder();
    /**
     * Call type 1 to 5 used for manual dialing; anything outside that range is normalized back to
     * 1.
     */
    private int selectedDialCallType = 1;
    /**
     * Set while code changes the combo box selection so onDialRangeChanged ignores the
     * programmatic change.
     */
    private boolean syncingDialRangeSelection;
    /**
     * Set while updateDialInputView writes the field so the field listener does not rewrite
     * dialInput in a loop.
     */
    private boolean syncingDialNumberField;
    private Tooltip dialRangeTooltip;
    /**
     * Key of the latest self-avatar load; a background load whose key no longer matches is
     * discarded.
     */
    private volatile String dialRangeAvatarRequestKey = "";

    private ToggleGroup tabGroup;
    // ── 外部面板 ──
    /** 呼叫 {@link ChatBelieve#openChatRoom} 時傳入的右側 StackPane parent。 */
    private StackPane externalRightPane;
    /**
     * Common StackPane above the left and right columns, found by ensureDialPadOverlayHost. When
     * the dial pad is its child, the pad is placed with layoutX/Y; otherwise it stays in the left
     * pane and is placed with translateX/Y.
     */
    private StackPane dialPadOverlayHost;
    private Scene registeredDialPadScene;
    /**
     * Kept as fixed instances so the exact same handler objects can be removed from the scene and
     * panes later.
     */
    private final EventHandler<KeyEvent> dialPadKeyHandler = this::handleDialPadKeyPressed;
    private final EventHandler<MouseEvent> dialPadDismissMouseHandler = this::handleDialPadDismissMousePressed;
    /**
     * Drag state: scene-space anchor of the press, the pad position at the press, whether a drag
     * is armed, and whether it moved past the 2 px threshold.
     */
    private double dialPadDragAnchorSceneX;
    private double dialPadDragAnchorSceneY;
    private double dialPadDragStartX;
    private double dialPadDragStartY;
    private boolean dialPadDragArmed;
    private boolean dialPadDragMoved;
    /**
     * Prevents adding the dismiss filter to the overlay host more than once when setRightPane is
     * called repeatedly.
     */
    private boolean dialPadOverlayHostDismissInstalled;
    /**
     * Reset whenever the pad is reparented, so the next show places it over the left column once.
     */
    private boolean dialPadOverlayPositionInitialized;

    /**
     * Snapshot of what the detail panel shows; the button handlers act on these rather than
     * re-reading the list selection.
     */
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
     * Becomes true after the first focus prime of the search field and is never reset, so the
     * prime runs once per controller.
     */
    private boolean searchInputPrimed;
    /**
     * Keyword whose remote results are in remoteSearchRecords; empty while no results are held.
     */
    private String remoteSearchKeyword = "";
    /**
     * Incremented by each new search, by text changes away from the held keyword and by
     * deactivation, so only the newest remote search result is applied.
     */
    private int remoteSearchGeneration;
    /**
     * Called by the FXML loader after field injection. Styles and texts come first, listeners and
     * the dial pad are wired next, and refreshSelfIdentityFromLocal runs last because it updates
     * the dial range avatar, permission text and inferred call type built by the earlier steps.
     */
    @FXML
    public void initialize() {
        loadSipStylesheet();
        initializeTexts();
        setupDialRangeSelector();
        setupListViews();
        setupTabFilter();
        setupActions();
        setupDialPadDismissBehavior();
        configureDialPadOverlayLayout();
        setupDialPadDragBehavior();
        buildDialPadButtons();
        // Does nothing at this point unless externalRightPane is already set; setRightPane calls
        // it again once the host supplies the right column.
        attachDetailPaneToRightColumn();
        startSipStateWatcher();
        refreshSelfIdentityFromLocal();
    }

    /**
     * Entry point for code outside this screen after records are committed. It uses the controller
     * registered by the last successful activation and applies the snapshot only when the
     * session's owner scope still equals the scope this controller loaded, the page is active and
     * the controller is not disposed.
     */
    public static void refreshOpenRecordPanel(List<SipCallRecordInfo> committedRecords) {
        SipController controller = activeController;
        if (controller == null) {
            return;
        }
        Runnable refreshTask = () -> {
            // An empty Optional means the session cannot be scoped, so the refresh is skipped
            // rather than shown under the wrong account.
            Optional<String> activeOwner = controller.resolveCurrentOwnerScope();
            if (!activeOwner.isEmpty()
                    && StringUtils.equals(activeOwner.get(), controller.currentRecordOwnerScope)
                    && controller.pageActive
                    && !controller.disposed) {
                controller.applyCommittedRecordSnapshot(committedRecords);
            }
        };
        // All checks and list changes must run on the FX thread, so calls from other threads are
        // posted there.
        if (Platform.isFxApplicationThread()) {
            refreshTask.run();
        } else {
            Platform.runLater(refreshTask);
        }
    }

    /**
     * Loads records for the current session. The identity and owner scope are resolved first; then
     * the local snapshot is shown and a remote refresh is chained after it, both tagged with a new
     * generation number.
     */
    public void onPageActivated() {
        // Re-posts itself to the FX thread because it mutates controls and observable lists.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::onPageActivated);
            return;
        }
        if (disposed) {
            return;
        }
        // Refreshes self JID, username and SIP number first, because the display text built later
        // excludes self contacts by these values.
        refreshSelfIdentityFromLocal();
        Optional<String> ownerScope = resolveCurrentOwnerScope();
        // Without an owner scope nothing is loaded and the controller does not register as active,
        // so external refreshes keep ignoring it.
        if (ownerScope.isEmpty()) {
            loadingRecords = false;
            showError(i18n("sip.records.load_failed", "載入失敗"),
                    i18n("sip.records.load_failed_desc", "目前無法取得通話記錄，請稍後再試。"));
            return;
        }
        activeController = this;
        pageActive = true;
        // Every async callback of this activation carries this value; any later activation,
        // deactivation or dispose increments the field and makes those callbacks no-ops.
        long generation = ++recordActivationGeneration;
        String owner = ownerScope.get();
        // Records from another owner must not remain visible, so both lists are cleared on an
        // owner change; for the same owner, the old records stay on screen while the refresh runs.
        if (!StringUtils.equals(owner, currentRecordOwnerScope)) {
            currentRecordOwnerScope = owner;
            records.clear();
            remoteSearchRecords.clear();
        }
        // Notes are reloaded from the local cache immediately so names and the notes tab are right
        // for the cached records; the server sync then refreshes them again if it succeeds.
        reloadNoteCache();
        syncNotesFromServerAsync();
        // Both branches end loading; cached records are shown at once, while an empty list falls
        // to updateListState, which shows the "no records" empty state until data arrives.
        if (!records.isEmpty()) {
            loadingRecords = false;
            showList();
            showStatus(i18n("sip.records.refreshing", "正在更新通話記錄..."));
        } else {
            loadingRecords = false;
            updateListState();
            showStatus(i18n("sip.records.refreshing", "正在更新通話記錄..."));
        }
        // Captured before the async chain so the refresh uses the identity that was current at
        // activation.
        String username = resolveCurrentRecordUsername();
        // The remote refresh starts after the local load completes, whether or not that load
        // failed. A RuntimeException thrown synchronously by refresh is routed to
        // applyRemoteRecordResult as a failure, so the status still updates.
        callRecordRepository.loadLocal(owner)
                .whenComplete((snapshot, loadError) -> {
                    if (loadError == null) {
                        Platform.runLater(() -> applyLocalRecordSnapshot(generation, owner, snapshot));
                    } else {
                        logger.warn("[BelieveTrace][SipController] load local SIP call snapshot failed", loadError);
                    }
                    try {
                        callRecordRepository.refresh(owner, username)
                                .whenComplete((result, refreshError) ->
                                        Platform.runLater(() -> applyRemoteRecordResult(generation, owner, result, refreshError)));
                    } catch (RuntimeException error) {
                        Platform.runLater(() -> applyRemoteRecordResult(generation, owner, null, error));
                    }
                });
    }

    /**
     * Only invalidates pending work; the records, activeController and the state watcher stay in
     * place, so the page can be shown again without rebuilding.
     */
    public void onPageDeactivated() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::onPageDeactivated);
            return;
        }
        pageActive = false;
        recordActivationGeneration++;
        remoteSearchGeneration++;
    }

    /**
     * Idempotent teardown on the FX thread. It invalidates pending results, stops the watcher,
     * removes the key and dismiss filters registered on the scene, host and left pane, and clears
     * the static reference if it still points here.
     */
    public void dispose() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::dispose);
            return;
        }
        if (disposed) {
            return;
        }
        disposed = true;
        pageActive = false;
        recordActivationGeneration++;
        remoteSearchGeneration++;
        if (sipStateWatcher != null) {
            sipStateWatcher.stop();
            sipStateWatcher = null;
        }
        if (registeredDialPadScene != null) {
            registeredDialPadScene.removeEventFilter(KeyEvent.KEY_PRESSED, dialPadKeyHandler);
            registeredDialPadScene = null;
        }
        if (dialPadOverlayHost != null) {
            dialPadOverlayHost.removeEventFilter(MouseEvent.MOUSE_PRESSED, dialPadDismissMouseHandler);
        }
        if (leftStackPane != null) {
            leftStackPane.removeEventFilter(MouseEvent.MOUSE_PRESSED, dialPadDismissMouseHandler);
        }
        if (activeController == this) {
            activeController = null;
        }
    }

    static boolean shouldShowInitialLoading(SipCallRecordRepository.LocalSnapshot snapshot) {
        return false;
    }

    /**
     * Ignores null snapshots and any snapshot from a stale activation or owner; otherwise it shows
     * the cached records and their count.
     */
    private void applyLocalRecordSnapshot(
            long generation,
            String owner,
            SipCallRecordRepository.LocalSnapshot snapshot) {
        if (!isCurrentRecordActivation(generation, owner) || snapshot == null) {
            return;
        }
        if (shouldShowInitialLoading(snapshot)) {
            loadingRecords = true;
            showLoading(i18n("sip.records.loading", "正在載入通話記錄..."));
            return;
        }
        applyCommittedRecordSnapshot(snapshot.records());
        showStatus(i18n("sip.records.cached", "已顯示本地快取 ")
                + snapshot.records().size()
                + i18n("sip.records.count_suffix", " 筆通話記錄"));
    }

    /**
     * Applies the remote refresh outcome. UPDATED replaces the records and shows the new count.
     * Any other status is treated as a failed refresh: its snapshot is used only if nothing is on
     * screen yet. Example: the list is empty and the result carries 12 records, so those 12 are
     * applied and, because records is no longer empty, the status reads that only the local cache
     * is shown.
     */
    private void applyRemoteRecordResult(
            long generation,
            String owner,
            SipCallRecordRepository.RefreshResult result,
            Throwable refreshError) {
        if (!isCurrentRecordActivation(generation, owner)) {
            return;
        }
        if (refreshError != null || result == null) {
            loadingRecords = false;
            showRecordRefreshFailure();
            return;
        }
        if (result.status() == SipCallRecordRepository.Status.UPDATED) {
            applyCommittedRecordSnapshot(result.snapshot().records());
            showStatus(i18n("sip.records.count", "共 ")
                    + result.snapshot().records().size()
                    + i18n("sip.records.count_suffix", " 筆通話記錄"));
            return;
        }
        if (records.isEmpty() && !result.snapshot().records().isEmpty()) {
            applyCommittedRecordSnapshot(result.snapshot().records());
        } else {
            loadingRecords = false;
        }
        showRecordRefreshFailure();
    }

    /**
     * sanitizeRecords builds a new list, but enrichDisplayFields writes the display fields onto
     * the shared record objects themselves; filters and selection are re-applied afterwards so the
     * list and detail panel match the new data.
     */
    private void applyCommittedRecordSnapshot(List<SipCallRecordInfo> committedRecords) {
        List<SipCallRecordInfo> localRecords = sanitizeRecords(committedRecords);
        enrichDisplayFields(localRecords);
        records.setAll(localRecords);
        loadingRecords = false;
        applyFiltersAndSelection();
    }

    /**
     * An empty list gets the full error empty state, which also clears the detail panel; otherwise
     * the cached records stay and only the status line explains that the remote update failed.
     */
    private void showRecordRefreshFailure() {
        if (records.isEmpty()) {
            showError(i18n("sip.records.load_failed", "載入失敗"),
                    i18n("sip.records.load_failed_desc", "目前無法取得通話記錄，請稍後再試。"));
        } else {
            showStatus(i18n("sip.records.cached_only", "目前顯示本地快取，遠端更新失敗。"));
        }
    }

    /**
     * A result is current only if the controller is live, the page is active, no newer activation
     * started and the owner scope has not changed since the request.
     */
    private boolean isCurrentRecordActivation(long generation, String owner) {
        return !disposed
                && pageActive
                && generation == recordActivationGeneration
                && StringUtils.equals(owner, currentRecordOwnerScope);
    }

    /**
     * Combines server environment, bare JID and username into a key that separates call records
     * per account and environment.
     */
    private Optional<String> resolveCurrentOwnerScope() {
        SessionManager session = BelieveManager.getSessionManager();
        return SipCallRecordOwnerScope.from(
                session.getServerEnv(),
                session.getStrUserBareJid(),
                session.getUsername());
    }

    /**
     * Trims both values and prefers the bare JID, falling back to the username when the JID is
     * blank.
     */
    private String resolveCurrentRecordUsername() {
        SessionManager session = BelieveManager.getSessionManager();
        return StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(session.getStrUserBareJid()),
                StringUtils.trimToEmpty(session.getUsername()));
    }

    /**
     * Seeds lastObservedCallState with the current state before starting, so the first tick does
     * not report a false transition; any earlier timeline is stopped first.
     */
    private void startSipStateWatcher() {
        if (sipStateWatcher != null) {
            sipStateWatcher.stop();
        }
        lastObservedCallState = sipManager.getCallState();
        sipStateWatcher = new Timeline(new KeyFrame(Duration.millis(800),
                event -> onSipStateTick(event)));
        sipStateWatcher.setCycleCount(Timeline.INDEFINITE);
        sipStateWatcher.play();
    }

    /**
     * Outgoing, incoming and connected count as "in a call"; the watcher reacts only to a change
     * from one of these to any other state.
     */
    private boolean isCallActiveState(SipCallState state) {
        return state == SipCallState.OUTGOING
                || state == SipCallState.INCOMING
                || state == SipCallState.CONNECTED;
    }

    /**
     * Skips the view update when nothing is typed, avoiding a redundant field write and call-type
     * inference.
     */
    private void clearDialPadInput() {
        if (dialInput.length() == 0) {
            return;
        }
        dialInput.setLength(0);
        updateDialInputView();
    }

    /**
     * Called by the host with the right column. It first moves the dial pad into the common parent
     * of both columns, then moves the detail panel into the right column.
     */
    public void setRightPane(StackPane rightPane) {
        externalRightPane = rightPane;
        ensureDialPadOverlayHost();
        attachDetailPaneToRightColumn();
    }

    private void initializeTexts() {
        panelTitleLabel.setText(i18n("main.sip", "Voice"));
        listHeaderLabel.setText(i18n("sip.records.title", "Call records"));
        loadingLabel.setText(i18n("sip.records.loading", "Loading call records..."));
        emptyTitleLabel.setText(i18n("sip.records.empty", "No call records"));
        emptyDescLabel.setText(i18n("sip.records.empty_desc", "There are currently no voice call records to display."));
        searchField.setPromptText(i18n("sip.search.contact", "Search name/employee id/number"));
        dialPadToggleButton.setText(i18n("sip.dial.entry", "Dial"));
        dialPadFloatingButton.setText("");
        dialPadFloatingButton.setTooltip(new Tooltip(i18n("sip.dial.title", "Dialpad")));
        dialPadFloatingButton.setAccessibleText(i18n("sip.dial.title", "Dialpad"));
        tabAllButton.setText(i18n("sip.records.tab.all", "Call records"));
        tabMissedButton.setText(i18n("sip.records.tab.missed", "Missed calls"));
        tabNotesButton.setText(i18n("sip.records.tab.note", "Call notes"));
        detailCallButton.setText(i18n("contact.voiceCall", "Call"));
        detailMessageButton.setText(i18n("contact.sendMsg", "Send"));
        detailAddFriendButton.setText(i18n("contact.addNewFriend", "Add as friend"));
        detailEmptyTitleLabel.setText(i18n("sip.detail.empty.title", "Select a call"));
        detailEmptyDescLabel.setText(i18n("sip.detail.empty.desc",
                "Select a call record from the left list to see details."));
        detailCallBlockTitleLabel.setText(i18n("sip.detail.current_call", "Current call"));
        detailNoteSectionTitleLabel.setText(i18n("sip.detail.note.section", "Call notes"));
        detailNoteSavedTitleLabel.setText(i18n("sip.detail.note.saved", "Saved note"));
        detailHistorySectionTitleLabel.setText(i18n("sip.detail.history.section", "Call history"));
        detailAddNoteButton.setText(i18n("sip.note.add", "Add note"));
        detailNoteSaveButton.setText(i18n("save", "Save"));
        detailNoteCancelButton.setText(i18n("cancel", "Cancel"));
        dialPadTitleLabel.setText(i18n("sip.dial.title", "Dialpad"));
        dialRangeTitleLabel.setText(i18n("sip.dial.range", "撥打範圍"));
        dialRangeInfoButton.setText("ⓘ");
        dialOverlayCloseButton.setText("✕");
        dialDeleteButton.setText(i18n("sip.dial.delete", "Delete"));
        dialCallButton.setText(i18n("sip.dial.call", "Start call"));
        dialNumberField.setPromptText(i18n("sip.dial.placeholder", "請輸入 SIP 號碼"));
        // The status line stays hidden and takes no layout space until showStatus or a manual dial
        // makes it visible.
        statusLabel.setVisible(false);
        statusLabel.setManaged(false);
        statusLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        statusLabel.setMinWidth(0.0);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        listCountLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        listCountLabel.setMinWidth(0.0);
        detailHeaderNameLabel.setWrapText(true);
        detailHeaderIdLabel.setWrapText(true);
        detailStatusLabel.setWrapText(true);
        detailTimeLabel.setWrapText(true);
        detailSipLabel.setWrapText(true);
    }

    private void setupListViews() {
        recordsListView.setItems(filteredRecords);
        // An empty Pane suppresses the default placeholder text, because the separate emptyState
        // and loadingState panes handle those cases.
        recordsListView.setPlaceholder(new Pane());
        recordsListView.setFocusTraversable(false);
        recordsListView.setCellFactory(listView -> createRecordCell(listView));

        applyRoundedAvatarClip();

        detailHistoryListView.setItems(detailHistoryItems);
        detailHistoryListView.setFocusTraversable(false);
        detailHistoryListView.setPlaceholder(new Label(i18n("sip.history.empty", "尚無此聯絡人的歷史通話")));
        detailHistoryListView.setCellFactory(listView -> createTextRecordCell(listView));
    }

    /**
     * 配置拨号键盘悬浮窗布局。
     */
    private void configureDialPadOverlayLayout() {
        if (dialPadPane == null) {
            return;
        }
        dialPadPane.setMaxHeight(Region.USE_COMPUTED_SIZE);
        StackPane.setAlignment(dialPadPane, Pos.TOP_CENTER);
    }

    /**
     * 初始化拨号键盘标题区拖动能力。
     */
    private void setupDialPadDragBehavior() {
        // Filters on the pad see the press before any child does, so a drag can start from any
        // spot that isDraggableDialPadTarget allows. pickOnBounds makes empty areas of the pad and
        // header receive presses.
        if (dialPadPane == null || dialPadHeader == null) {
            return;
        }
        dialPadPane.setPickOnBounds(true);
        dialPadHeader.setPickOnBounds(true);
        dialPadPane.addEventFilter(MouseEvent.MOUSE_PRESSED, this::handleDialPadDragPressed);
        dialPadPane.addEventFilter(MouseEvent.MOUSE_DRAGGED, this::handleDialPadDragDragged);
        dialPadPane.addEventFilter(MouseEvent.MOUSE_RELEASED, this::handleDialPadDragReleased);
        // Re-clamps the pad when the left pane is resized, so a shrinking window does not leave it
        // outside the workspace.
        installDialPadBoundsListeners(leftStackPane);
        dialPadPane.layoutBoundsProperty().addListener((obs, oldValue, newValue) -> onDialPadBoundsChanged(obs, oldValue, newValue));
    }

    /**
     * 让面板随工作区尺寸变化后重新校正位置。
     *
     * @param region 工作区节点
     */
    private void installDialPadBoundsListeners(Region region) {
        if (region == null) {
            return;
        }
        region.widthProperty().addListener((obs, oldValue, newValue) -> onDialPadWidthChanged(obs, oldValue, newValue));
        region.heightProperty().addListener((obs, oldValue, newValue) -> onDialPadHeightChanged(obs, oldValue, newValue));
    }

    /**
     * 记录拨号悬浮窗拖动的起始位置。
     *
     * @param event 鼠标按下事件
     */
    private void handleDialPadDragPressed(MouseEvent event) {
        // Arms a drag only for a primary press on a visible pad. The start position is read in
        // whichever coordinate system is active (layout in the workspace host, translate in the
        // left pane) so the later move uses the same one. The press is consumed so the hit node
        // does not act on it.
        if (event == null || !event.isPrimaryButtonDown() || !dialPadPane.isVisible()) {
            return;
        }
        Node target = event.getPickResult() == null ? null : event.getPickResult().getIntersectedNode();
        if (!isDraggableDialPadTarget(target)) {
            return;
        }
        dialPadDragAnchorSceneX = event.getSceneX();
        dialPadDragAnchorSceneY = event.getSceneY();
        dialPadDragStartX = getDialPadOverlayX();
        dialPadDragStartY = getDialPadOverlayY();
        dialPadDragArmed = true;
        dialPadDragMoved = false;
        event.consume();
    }

    /**
     * 只允许拖动空白面板区域，避免劫持按钮输入。
     *
     * @param target 鼠标命中的节点
     * @return true 表示可以拖动
     */
    private boolean isDraggableDialPadTarget(Node target) {
        // Walks from the hit node up to the pad; any button, text field or combo box on that path
        // blocks the drag. Example: a press on the text inside a dial key has that key Button as
        // an ancestor, so it returns false and the key works normally.
        if (!isInsideDialPad(target)) {
            return false;
        }
        Node current = target;
        while (current != null && current != dialPadPane) {
            if (current instanceof ButtonBase || current instanceof TextField || current instanceof ComboBox<?>) {
                return false;
            }
            current = current.getParent();
        }
        return true;
    }

    /**
     * 根据鼠标拖动量更新面板位置，面板跟随鼠标移动。
     *
     * @param event 鼠标拖动事件
     */
    private void handleDialPadDragDragged(MouseEvent event) {
        if (event == null || !dialPadDragArmed || !dialPadPane.isVisible()) {
            return;
        }
        // The offset is measured in scene coordinates from the anchor and added to the start
        // position. Example: start 100,40 and the mouse 30 px right, 1 px down gives 130,41, and
        // dialPadDragMoved is set because 30 exceeds 2.
        double deltaX = event.getSceneX() - dialPadDragAnchorSceneX;
        double deltaY = event.getSceneY() - dialPadDragAnchorSceneY;
        if (Math.abs(deltaX) > 2 || Math.abs(deltaY) > 2) {
            dialPadDragMoved = true;
        }
        moveDialPadOverlayTo(dialPadDragStartX + deltaX, dialPadDragStartY + deltaY);
        event.consume();
    }

    /**
     * 拖动结束后保留位置；若刚拖动过，消费释放事件避免误触发按钮。
     *
     * @param event 鼠标释放事件
     */
    private void handleDialPadDragReleased(MouseEvent event) {
        // Ignores releases with no armed drag. The final position is clamped again, and the moved
        // flag is cleared for the next press.
        if (!dialPadDragArmed) {
            return;
        }
        dialPadDragArmed = false;
        keepDialPadOverlayInsideBounds();
        if (dialPadDragMoved && event != null) {
            event.consume();
        }
        dialPadDragMoved = false;
    }

    /**
     * 将拨号面板限制在工作区内，避免拖出可操作范围。
     */
    private void keepDialPadOverlayInsideBounds() {
        // Re-applies the current position through the clamp; used after resizes and content
        // changes. It does nothing while the pad is hidden.
        if (dialPadPane == null || !dialPadPane.isVisible()) {
            return;
        }
        moveDialPadOverlayTo(getDialPadOverlayX(), getDialPadOverlayY());
    }

    private void moveDialPadOverlayTo(double translateX, double translateY) {
        if (isDialPadInWorkspaceOverlay()) {
            moveDialPadOverlayInWorkspaceTo(translateX, translateY);
        } else {
            moveDialPadOverlayInLeftPaneTo(translateX, translateY);
        }
    }

    /**
     * 以左右两栏合并后的区域为边界移动拨号面板。
     *
     * @param layoutX 水平布局位置
     * @param layoutY 竖直布局位置
     */
    private void moveDialPadOverlayInWorkspaceTo(double layoutX, double layoutY) {
        // Keeps the pad inside the union of both columns with an 8 px margin. Example: bounds from
        // 0 to 1000 and a 320 px wide pad allow layoutX 8 to 672. If the bounds or pad size are
        // unknown, it only keeps the values non-negative. Translation is reset so only layoutX/Y
        // places the pad.
        if (dialPadPane == null || dialPadOverlayHost == null) {
            return;
        }
        Bounds dragBounds = resolveDialPadDragBoundsInHost();
        Bounds paneBounds = dialPadPane.getLayoutBounds();
        double paneWidth = resolveRegionWidth(dialPadPane, paneBounds);
        double paneHeight = resolveRegionHeight(dialPadPane, paneBounds);
        if (dragBounds == null || paneWidth <= 0 || paneHeight <= 0) {
            dialPadPane.setLayoutX(Math.max(0, layoutX));
            dialPadPane.setLayoutY(Math.max(0, layoutY));
            dialPadPane.setTranslateX(0);
            dialPadPane.setTranslateY(0);
            return;
        }
        double minX = dragBounds.getMinX() + 8;
        double minY = dragBounds.getMinY() + 8;
        double maxX = dragBounds.getMaxX() - paneWidth - 8;
        double maxY = dragBounds.getMaxY() - paneHeight - 8;
        dialPadPane.setLayoutX(clamp(layoutX, minX, Math.max(minX, maxX)));
        dialPadPane.setLayoutY(clamp(layoutY, minY, Math.max(minY, maxY)));
        dialPadPane.setTranslateX(0);
        dialPadPane.setTranslateY(0);
    }

    /**
     * 以左侧工作区为边界移动传统叠加面板。
     *
     * @param translateX 水平平移量
     * @param translateY 竖直平移量
     */
    private void moveDialPadOverlayInLeftPaneTo(double translateX, double translateY) {
        // Here the pad is top-center aligned in the left StackPane, so translateX is an offset
        // from the centered spot and the allowed range is symmetric. Example: container 600 wide
        // and pad 320 gives a centered left of 140, so translateX is in [-132, 132]; container
        // height 800 and pad 500 give translateY in [0, 292].
        if (dialPadPane == null || leftStackPane == null) {
            return;
        }
        Bounds containerBounds = leftStackPane.getLayoutBounds();
        Bounds paneBounds = dialPadPane.getLayoutBounds();
        double containerWidth = containerBounds == null ? 0 : containerBounds.getWidth();
        double containerHeight = containerBounds == null ? 0 : containerBounds.getHeight();
        double paneWidth = resolveRegionWidth(dialPadPane, paneBounds);
        double paneHeight = resolveRegionHeight(dialPadPane, paneBounds);
        if (containerWidth <= 0 || containerHeight <= 0 || paneWidth <= 0 || paneHeight <= 0) {
            dialPadPane.setTranslateX(translateX);
            dialPadPane.setTranslateY(Math.max(0, translateY));
            return;
        }
        double centeredLeft = (containerWidth - paneWidth) / 2;
        double maxLeft = Math.max(0, centeredLeft - 8);
        double minLeft = -maxLeft;
        double maxTop = Math.max(0, containerHeight - paneHeight - 8);
        dialPadPane.setTranslateX(clamp(translateX, minLeft, maxLeft));
        dialPadPane.setTranslateY(clamp(translateY, 0, maxTop));
    }

    /**
     * Returns the coordinate that positioning currently uses: layoutX in the workspace host,
     * translateX in the left pane; the Y getter follows the same rule.
     */
    private double getDialPadOverlayX() {
        return isDialPadInWorkspaceOverlay() ? dialPadPane.getLayoutX() : dialPadPane.getTranslateX();
    }

    private double getDialPadOverlayY() {
        return isDialPadInWorkspaceOverlay() ? dialPadPane.getLayoutY() : dialPadPane.getTranslateY();
    }

    /**
     * True only when the pad has been reparented into the workspace host.
     */
    private boolean isDialPadInWorkspaceOverlay() {
        return dialPadPane != null && dialPadOverlayHost != null && dialPadPane.getParent() == dialPadOverlayHost;
    }

    /**
     * 注入右侧内容容器后，把拨号面板重新放到左右两栏的公共父节点上。
     */
    private void ensureDialPadOverlayHost() {
        // Requires the right column's parent to be a GridPane whose parent is a StackPane.
        // Otherwise the pad stays in the left pane and the translate-based positioning applies.
        if (dialPadPane == null || externalRightPane == null) {
            return;
        }
        if (!(externalRightPane.getParent() instanceof GridPane mainGrid)
                || !(mainGrid.getParent() instanceof StackPane host)) {
            return;
        }
        dialPadOverlayHost = host;
        installSipStylesheet(host);
        installDialPadBoundsListeners(host);
        installDialPadBoundsListeners(externalRightPane);
        if (!dialPadOverlayHostDismissInstalled) {
            host.addEventFilter(MouseEvent.MOUSE_PRESSED, dialPadDismissMouseHandler);
            dialPadOverlayHostDismissInstalled = true;
        }
        if (dialPadPane.getParent() == host) {
            return;
        }
        // Removes the pad from its old parent before adding it to the host, since a node can have
        // only one parent.
        if (dialPadPane.getParent() instanceof Pane parentPane) {
            parentPane.getChildren().remove(dialPadPane);
        }
        // Unmanaged so the host StackPane neither resizes nor realigns it; its position then comes
        // only from layoutX/Y, starting from TOP_LEFT with no translation.
        dialPadPane.setManaged(false);
        dialPadPane.setTranslateX(0);
        dialPadPane.setTranslateY(0);
        StackPane.setAlignment(dialPadPane, Pos.TOP_LEFT);
        host.getChildren().add(dialPadPane);
        dialPadOverlayPositionInitialized = false;
    }

    /**
     * Places the pad once after reparenting: horizontally centered over the left column and
     * aligned with its top, or 8 px inside the workspace when the left column cannot be measured.
     * CSS and autosize run first so a real size is known. If sizes are still zero, the flag stays
     * false and the next show tries again.
     */
    private void initializeDialPadOverlayPositionIfNeeded() {
        if (!isDialPadInWorkspaceOverlay() || dialPadOverlayPositionInitialized) {
            return;
        }
        dialPadPane.applyCss();
        dialPadPane.autosize();
        Bounds dragBounds = resolveDialPadDragBoundsInHost();
        Bounds paneBounds = dialPadPane.getLayoutBounds();
        double paneWidth = resolveRegionWidth(dialPadPane, paneBounds);
        double paneHeight = resolveRegionHeight(dialPadPane, paneBounds);
        if (dragBounds == null || paneWidth <= 0 || paneHeight <= 0) {
            return;
        }
        Bounds leftBounds = localBoundsToHost(leftStackPane);
        double defaultX = leftBounds == null
                ? dragBounds.getMinX() + 8
                : leftBounds.getMinX() + Math.max(0, (leftBounds.getWidth() - paneWidth) / 2);
        double defaultY = leftBounds == null ? dragBounds.getMinY() + 8 : leftBounds.getMinY();
        dialPadPane.setLayoutX(defaultX);
        dialPadPane.setLayoutY(defaultY);
        dialPadOverlayPositionInitialized = true;
    }

    /**
     * Returns the union rectangle of the left and right columns in host coordinates, or the one
     * that can be measured when the other is null.
     */
    private Bounds resolveDialPadDragBoundsInHost() {
        Bounds leftBounds = localBoundsToHost(leftStackPane);
        Bounds rightBounds = localBoundsToHost(externalRightPane);
        if (leftBounds == null) {
            return rightBounds;
        }
        if (rightBounds == null) {
            return leftBounds;
        }
        double minX = Math.min(leftBounds.getMinX(), rightBounds.getMinX());
        double minY = Math.min(leftBounds.getMinY(), rightBounds.getMinY());
        double maxX = Math.max(leftBounds.getMaxX(), rightBounds.getMaxX());
        double maxY = Math.max(leftBounds.getMaxY(), rightBounds.getMaxY());
        return new BoundingBox(minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
    }

    /**
     * Converts through scene coordinates. It returns null when the node, the host or either scene
     * is missing. min and abs keep the box valid even if a transform flips an axis.
     */
    private Bounds localBoundsToHost(Node node) {
        if (node == null || dialPadOverlayHost == null
                || node.getScene() == null || dialPadOverlayHost.getScene() == null) {
            return null;
        }
        Bounds sceneBounds = node.localToScene(node.getLayoutBounds());
        if (sceneBounds == null) {
            return null;
        }
        Point2D min = dialPadOverlayHost.sceneToLocal(sceneBounds.getMinX(), sceneBounds.getMinY());
        Point2D max = dialPadOverlayHost.sceneToLocal(sceneBounds.getMaxX(), sceneBounds.getMaxY());
        return new BoundingBox(Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()),
                Math.abs(max.getX() - min.getX()), Math.abs(max.getY() - min.getY()));
    }

    /**
     * Falls back from layout bounds to the current width to the preferred width, and returns 0
     * when the preferred width is not finite.
     */
    private double resolveRegionWidth(Region region, Bounds bounds) {
        if (bounds != null && bounds.getWidth() > 0) {
            return bounds.getWidth();
        }
        double width = region.getWidth();
        if (width > 0) {
            return width;
        }
        double prefWidth = region.prefWidth(-1);
        return Double.isFinite(prefWidth) ? Math.max(0, prefWidth) : 0;
    }

    /**
     * Preferred height is asked with the resolved width, because wrapped content can change height
     * with width.
     */
    private double resolveRegionHeight(Region region, Bounds bounds) {
        if (bounds != null && bounds.getHeight() > 0) {
            return bounds.getHeight();
        }
        double height = region.getHeight();
        if (height > 0) {
            return height;
        }
        double prefHeight = region.prefHeight(resolveRegionWidth(region, bounds));
        return Double.isFinite(prefHeight) ? Math.max(0, prefHeight) : 0;
    }

    /**
     * When the range is inverted (content larger than the space), min wins. Example: clamp(50, 8,
     * -20) returns 8.
     */
    private double clamp(double value, double min, double max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(value, max));
    }

    /**
     * 给头像圆角裁切，并在图片尺寸变化后同步裁切框大小。
     */
    private void applyRoundedAvatarClip() {
        // The clip rectangles start at the initial fit sizes and follow later fit-size changes;
        // the dial range clip uses an arc equal to its 30 px side, so that avatar is drawn round.
        if (detailAvatarImage != null) {
            Rectangle clip = new Rectangle(44, 44);
            clip.setArcWidth(12);
            clip.setArcHeight(12);
            detailAvatarImage.setClip(clip);
            detailAvatarImage.fitWidthProperty().addListener((obs, oldValue, newValue) -> onAvatarClipWidthUpdated(clip, obs, oldValue, newValue));
            detailAvatarImage.fitHeightProperty().addListener((obs, oldValue, newValue) -> onAvatarClipHeightUpdated(clip, obs, oldValue, newValue));
        }
        if (dialRangeAvatarImage != null) {
            Rectangle clip = new Rectangle(30, 30);
            clip.setArcWidth(30);
            clip.setArcHeight(30);
            dialRangeAvatarImage.setClip(clip);
            dialRangeAvatarImage.fitWidthProperty().addListener((obs, oldValue, newValue) -> onAvatarClipWidthChanged(clip, obs, oldValue, newValue));
            dialRangeAvatarImage.fitHeightProperty().addListener((obs, oldValue, newValue) -> onAvatarClipHeightChanged(clip, obs, oldValue, newValue));
        }
    }

    /**
     * 初始化筛选按钮互斥分组。
     */
    private void setupTabFilter() {
        // The three tabs are mutually exclusive, ALL is selected initially, and every change
        // re-runs filtering.
        tabGroup = new ToggleGroup();
        tabAllButton.setToggleGroup(tabGroup);
        tabMissedButton.setToggleGroup(tabGroup);
        tabNotesButton.setToggleGroup(tabGroup);
        tabAllButton.setSelected(true);
        tabGroup.selectedToggleProperty().addListener((obs, oldValue, newValue) -> onTabChanged(obs, oldValue, newValue));
    }

    /**
     * 配置搜索、列表点击和按钮行为。
     */
    private void setupActions() {
        // Wires the controls. Enter in the search field runs a search, the dial call button and
        // Enter in the dial field both start a manual dial, and list selection drives the detail
        // panel.
        searchField.textProperty().addListener((obs, oldValue, newValue) -> onSearchTextChanged(obs, oldValue, newValue));
        searchField.setOnAction(event -> onSearchActionClicked(event));
        searchField.focusedProperty().addListener((obs, oldValue, newValue) -> onSearchFocusChanged(obs, oldValue, newValue));
        recordsListView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldValue, newValue) -> onDetailSelectionChanged(obs, oldValue, newValue));
        dialPadToggleButton.setOnAction(event -> onToggleDialPadClicked(event));
        dialPadFloatingButton.setOnAction(event -> onOpenDialPadClicked(event));
        dialOverlayCloseButton.setOnAction(event -> onCloseDialPadClicked(event));
        dialDeleteButton.setOnAction(event -> onBackspaceClicked(event));
        dialCallButton.setOnAction(event -> onManualDialActionClicked(event));
        dialNumberField.textProperty().addListener((obs, oldValue, newValue) -> onDialFieldChanged(obs, oldValue, newValue));
        dialNumberField.setOnAction(event -> onManualDialClicked(event));
        installLocalizedDialNumberContextMenu();
        detailCallButton.setOnAction(event -> onCallClicked(event));
        detailMessageButton.setOnAction(event -> onMessageClicked(event));
        detailAddFriendButton.setOnAction(event -> onAddFriendClicked(event));
        detailAddNoteButton.setOnAction(event -> onAddNoteClicked(event));
        detailEditNoteButton.setOnAction(event -> onEditNoteClicked(event));
        detailDeleteNoteButton.setOnAction(event -> onDeleteNoteClicked(event));
        detailNoteSaveButton.setOnAction(event -> onSaveNoteClicked(event));
        detailNoteCancelButton.setOnAction(event -> onRefreshNoteClicked(event));
    }

    /**
     * 为拨号输入框安装本地化右键菜单。
     */
    private void installLocalizedDialNumberContextMenu() {
        TextInputContextMenuSupport.install(
                dialNumberField,
                this::i18n,
                "dial-input-context-menu",
                this::isDarkMode);
    }

    /**
     * 行为：在左侧区域安装鼠标按下过滤器，点击拨号面板外时隐藏拨号面板，并监听根节点场景变化。
     */
    private void setupDialPadDismissBehavior() {
        // The left pane filter hides the pad on outside presses; the scene listener moves the key
        // filter to whatever scene the root is in.
        if (leftStackPane != null) {
            leftStackPane.addEventFilter(MouseEvent.MOUSE_PRESSED, dialPadDismissMouseHandler);
        }
        if (rootPane != null) {
            rootPane.sceneProperty().addListener((obs, oldValue, newValue) -> onDialPadSceneChanged(obs, oldValue, newValue));
        }
    }

    /**
     * 行为：处理鼠标按下事件，点击拨号区域外时隐藏拨号弹窗，并保持原点击继续传递。
     *
     * @param event 鼠标按下事件。
     */
    private void handleDialPadDismissMousePressed(MouseEvent event) {
        if (dialPadPane == null || !dialPadPane.isVisible()) {
            return;
        }
        Node target = event == null || event.getPickResult() == null ? null : event.getPickResult().getIntersectedNode();
        if (isInsideDialPad(target)) {
            return;
        }
        hideDialPadOverlay();
    }

    /**
     * 行为：处理拨号弹窗显示期间的键盘事件，支持数字输入、删除、Enter 拨号和 Esc 关闭。
     *
     * @param event 键盘按下事件。
     */
    private void handleDialPadKeyPressed(KeyEvent event) {
        // Registered as a scene-wide filter, so it sees every key press but acts only while the
        // pad is visible.
        if (!dialPadPane.isVisible()) {
            return;
        }
        // When the dial field has focus, the field handles typing and Enter reaches its onAction,
        // so only Escape and Delete are handled here. Delete removes the last character of
        // dialInput, not the one at the caret.
        if (event.getTarget() == dialNumberField) {
            if (event.getCode() == KeyCode.ESCAPE) {
                hideDialPadOverlay();
                event.consume();
            } else if (event.getCode() == KeyCode.DELETE) {
                deleteLastDialDigit();
                event.consume();
            }
            return;
        }
        // The platform shortcut plus V pastes the normalized clipboard text when focus is outside
        // the dial field; other combinations with Alt, Ctrl or Meta are left alone.
        if (event.isShortcutDown() && event.getCode() == KeyCode.V) {
            appendDialTextFromClipboard();
            event.consume();
            return;
        }
        if (event.isAltDown() || event.isControlDown() || event.isMetaDown()) {
            return;
        }
        if (event.getCode() == KeyCode.ESCAPE) {
            hideDialPadOverlay();
            event.consume();
            return;
        }
        if (event.getCode() == KeyCode.BACK_SPACE || event.getCode() == KeyCode.DELETE) {
            deleteLastDialDigit();
            event.consume();
            return;
        }
        if (event.getCode() == KeyCode.ENTER) {
            startManualDial();
            event.consume();
            return;
        }
        // Only single-character input that is a dial character is appended; everything else
        // continues to the focused control.
        String typed = StringUtils.defaultString(event.getText());
        if (typed.length() != 1) {
            return;
        }
        char ch = typed.charAt(0);
        if (isAllowedDialInputChar(ch)) {
            dialInput.append(ch);
            updateDialInputView();
            event.consume();
        }
    }

    /**
     * 行为：判断命中的节点是否属于拨号面板。
     *
     * @param node 事件命中的节点。
     * @return true 表示点击位于拨号面板内。
     */
    private boolean isInsideDialPad(Node node) {
        return isInsideNode(node, dialPadPane);
    }

    /**
     * 行为：判断节点 ancestor 链路是否包含指定父节点。
     *
     * @param node 当前查找节点。
     * @param parentNode 目标父节点。
     * @return true 表示 node 位于 parentNode 内。
     */
    private boolean isInsideNode(Node node, Node parentNode) {
        // Walks the parent chain; a null parent or a null node gives false.
        if (parentNode == null) {
            return false;
        }
        Node current = node;
        while (current != null) {
            if (current == parentNode) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /** 初始化撥號範圍選擇器 */
    private void setupDialRangeSelector() {
        // Items are filled before the listener is attached. Opening the combo hides the permission
        // description so the popup does not overlap it.
        if (dialRangeComboBox == null) return;
        updateDialRangeItems();
        dialRangeComboBox.valueProperty().addListener((obs, oldValue, newValue) -> onDialRangeChanged(obs, oldValue, newValue));
        dialRangeComboBox.setOnShowing(event -> hideDialPermissionView());
        if (dialRangeInfoButton != null) {
            dialRangeInfoButton.setOnAction(this::onDialRangeButtonClicked);
        }
        setSelectedDialCallType(1);
        updateDialRangeIdentity();
        updateDialPermissionTooltip();
        updateDialPermissionDescription();
    }

    /** 更新撥號範圍選項列表 */
    private void updateDialRangeItems() {
        // Labels are localized each time, so this rebuilds the items in call-type order and then
        // reselects the current type by index.
        if (dialRangeComboBox == null) return;
        dialRangeComboBox.setItems(FXCollections.observableArrayList(
                dialCallTypeLabel(1),
                dialCallTypeLabel(2),
                dialCallTypeLabel(3),
                dialCallTypeLabel(4),
                dialCallTypeLabel(5)));
        setSelectedDialCallType(selectedDialCallType);
    }

    /** 設置當前選中的撥號類型 */
    private void setSelectedDialCallType(int callType) {
        // The flag makes onDialRangeChanged ignore the programmatic selection; the tooltip and
        // description are refreshed after the flag is cleared.
        int normalized = normalizeDialCallType(callType);
        selectedDialCallType = normalized;
        if (dialRangeComboBox == null) {
            return;
        }
        syncingDialRangeSelection = true;
        try {
            dialRangeComboBox.getSelectionModel().select(normalized - 1);
        } finally {
            syncingDialRangeSelection = false;
        }
        updateDialPermissionTooltip();
        updateDialPermissionDescription();
    }

    /** 標準化撥號類型 */
    private int normalizeDialCallType(int callType) {
        // Example: 0 and 6 both normalize to 1, and 3 stays 3.
        return callType >= 1
                && callType <= 5
                ? callType : 1;
    }

    /** 根據標籤解析撥號類型 */
    private int resolveDialCallTypeByLabel(String label) {
        // Compares against freshly localized labels; an unknown label maps to call type 1.
        for (int callType = 1;
             callType <= 5;
             callType++) {
            if (StringUtils.equals(label, dialCallTypeLabel(callType))) {
                return callType;
            }
        }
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
        // An empty input resets to type 1. Otherwise the inferred type replaces the current one
        // only when it is positive and different, so a non-positive result keeps the user's manual
        // choice.
        if (dialInput.length() == 0) {
            setSelectedDialCallType(1);
            return;
        }
        int inferred = SipDialNumberFormatter.inferCallType(dialInput.toString(), selfVCardSnapshot);
        if (inferred > 0 && inferred != selectedDialCallType) {
            setSelectedDialCallType(inferred);
        }
    }

    /** 更新撥號範圍列的自身頭像 */
    private void updateDialRangeIdentity() {
        // Shows the default avatar first, then the cached self avatar if present. Otherwise it
        // loads in a background thread and applies the image only if no newer request replaced
        // dialRangeAvatarRequestKey.
        if (dialRangeAvatarImage == null) {
            return;
        }
        Image defaultAvatar = BelieveManager.getSessionManager().getDefaultAvatarImage();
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
        dialRangeAvatarRequestKey = requestKey;
        Thread avatarThread = new Thread(() -> {
            try {
                Image loaded = BelieveManager.getSessionManager().getCacheImageIcon(jid, avatarPath);
                if (loaded == null || loaded.isError()) {
                    return;
                }
                Platform.runLater(() -> {
                    if (requestKey.equals(dialRangeAvatarRequestKey)) {
                        dialRangeAvatarImage.setImage(loaded);
                    }
                });
            } catch (Exception ex) {
                logger.debug("[BelieveTrace][SipController] load dial range avatar failed jid={} avatarPath={}",
                        jid, avatarPath, ex);
            }
        }, "sip-dial-range-avatar-load");
        // Daemon so a slow image load never keeps the application from exiting.
        avatarThread.setDaemon(true);
        avatarThread.start();
    }

    /** 解析自身頭像路徑 */
    private String resolveSelfAvatarPath() {
        // Tries the session's own contact item, then ContactsUtils, then the self vCard head URL,
        // and returns an empty string if none has a path.
        ContactItem myContact = BelieveManager.getSessionManager().getMyContactItem();
        String avatarPath = myContact == null ? "" : StringUtils.trimToEmpty(myContact.getAvatarPath());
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
        // The tooltip is created once and shared between the info button and the whole range bar,
        // so later calls only change its text.
        if (dialRangeInfoButton == null) {
            return;
        }
        String tooltipText = resolveDialPermissionText();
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
        // Phone levels 6 and 7 get their own keys; any other value, or a missing self vCard, uses
        // the level-0 key. If a key is not translated, the in-group label is used as the
        // permission text.
        int phoneLevel = selfVCardSnapshot != null ? selfVCardSnapshot.getPhoneLevel() : 0;
        String phoneLevelKey = switch (phoneLevel) {
            case 6 -> "sip.phone.level.6";
            case 7 -> "sip.phone.level.7";
            default -> "sip.phone.level.0";
        };
        String permission = i18n(phoneLevelKey, i18n("group.inline", "集團內線"));
        return i18n("sip.can.dail", "可撥打") + " " + permission;
    }

    /** 切換撥號權限說明顯示 */
    private void toggleDialPermissionView() {
        // The text is rebuilt before showing so it reflects the latest self vCard; the pad is
        // resized and re-clamped because its height changes.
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
        // Only a visible pad is measured; clamping again keeps a taller pad inside the workspace.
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
        // Uses the same level-to-key mapping as the tooltip, then builds a text node with the
        // permission line followed by the guide text split around a clickable link.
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
        // Finds the guide phrase inside the localized sentence without regard to case and turns it
        // into a link, keeping the text before and after as plain nodes. Example: "Please read the
        // guide now" with guide text "guide" gives "Please read the ", a link "guide", and " now".
        // If the phrase is missing, the whole sentence is followed by a separate link.
        String message = StringUtils.defaultString(suffix);
        String guideText = i18n("sip.application.guide", "申請指南");
        int guideStart = indexOfIgnoreCase(message, guideText);
        if (guideStart < 0) {
            nodes.add(createDialPermissionText(message + " "));
            nodes.add(createDialGuideLink(guideText));
            return;
        }
        int linkStart = resolveDialGuideLinkStart(message, guideStart);
        int guideEnd = guideStart + guideText.length();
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
        // If one of the two listed action words sits directly before the guide phrase, the link
        // starts at that word so both are clickable.
        for (String actionPrefix : List.of("查閱", "查看")) {
            int actionStart = guideStart - actionPrefix.length();
            if (actionStart >= 0 && message.regionMatches(actionStart, actionPrefix, 0, actionPrefix.length())) {
                return actionStart;
            }
        }
        return guideStart;
    }

    /** 忽略大小寫尋找子字串位置 */
    private int indexOfIgnoreCase(String source, String target) {
        // Blank inputs, or a target longer than the source, return -1 without scanning.
        if (StringUtils.isBlank(source) || StringUtils.isBlank(target) || target.length() > source.length()) {
            return -1;
        }
        int limit = source.length() - target.length();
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
        // Falls back to the localized guide label for blank text, and reuses the visible text as
        // the accessible text.
        Hyperlink link = new Hyperlink(StringUtils.defaultIfBlank(text,
                i18n("sip.application.guide", "申請指南")));
        link.getStyleClass().add("sip-dial-range-desc-link");
        link.setAccessibleText(link.getText());
        link.setOnAction(this::onDialGuideClicked);
        return link;
    }

    /** 開啟 SIP 申請指南 */
    private void openSipApplicationGuideFromDialRange() {
        // Any failure building the URL or opening the browser is only logged; the pad stays open.
        try {
            String url = BelieveAppUrlSupport.buildSipRequestAccountGuideUrl();
            BrowserUtils.runWithOpenTriggerContext("sip_application_guide", () -> BrowserUtils.openLink(url));
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][SipController] open SIP application guide failed", ex);
        }
    }

    /**
     * Runs once on the first focus of the search field. It focuses the window, moves focus to the
     * dial toggle button, and then on the next pulse returns focus to the search field with the
     * caret at the end.
     */
    private void primeSearchInputContext() {
        if (searchField == null || dialPadToggleButton == null) {
            return;
        }
        if (searchField.getScene() != null && searchField.getScene().getWindow() != null) {
            searchField.getScene().getWindow().requestFocus();
        }
        dialPadToggleButton.requestFocus();
        Platform.runLater(() -> {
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
        // Adds the panel stylesheet only once per pane; a missing resource is skipped without
        // error.
        if (pane == null) {
            return;
        }
        URL cssUrl = SipController.class.getResource("/sip/SipPanel.css");
        if (cssUrl == null) {
            return;
        }
        String css = cssUrl.toExternalForm();
        if (!pane.getStylesheets().contains(css)) {
            pane.getStylesheets().add(css);
        }
    }

    // ── 輔助方法 ──

    /** 將詳情面板移到外部右側欄 */
    private void attachDetailPaneToRightColumn() {
        // Moves the detail container into the right column, replacing its children, and makes that
        // column visible. When the grid has at least two column constraints, the list column takes
        // all of the width and the built-in detail column collapses to zero.
        if (externalRightPane == null || detailPaneContainer == null || sipMainGrid == null) {
            return;
        }
        Runnable moveAction = () -> {
            if (detailPaneContainer.getParent() instanceof Pane parent) {
                parent.getChildren().remove(detailPaneContainer);
            }
            externalRightPane.getChildren().setAll(detailPaneContainer);
            externalRightPane.setManaged(true);
            externalRightPane.setVisible(true);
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
        if (Platform.isFxApplicationThread()) {
            moveAction.run();
        } else {
            Platform.runLater(moveAction);
        }
    }

    // ══════════════ 撥號面板 ══════════════

    /** 建立撥號鍵盤按鈕 */
    private void buildDialPadButtons() {
        // Builds the twelve keys only once. Key i goes to column i % 3 and row i / 3; "*" at index
        // 9 lands in column 0, row 3. Each key gets its own one-element boolean array, shared by
        // its handlers as a mutable flag.
        if (!dialPadGrid.getChildren().isEmpty()) {
            return;
        }
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Button button = new Button(key);
            button.getStyleClass().add("sip-dial-key");
            button.setMaxWidth(Double.MAX_VALUE);
            boolean[] longPressInsertedPause = new boolean[]{false};
            // Only "*" supports long press: holding it 650 ms inserts a "," pause, and the click
            // that follows the release is then swallowed.
            if ("*".equals(key)) {
                PauseTransition longPressTimer = new PauseTransition(Duration.millis(650));
                longPressTimer.setOnFinished(event -> onStarLongPressed(longPressInsertedPause, event));
                button.setOnMousePressed(event -> onDialPadKeyDown(longPressInsertedPause, longPressTimer, event));
                button.setOnMouseReleased(event -> stopLongPressTimer(longPressTimer, event));
                button.setOnMouseExited(event -> onDialPadKeyReleased(longPressInsertedPause, longPressTimer, event));
            }
            button.setOnAction(event -> onDialPadKeyAction(key, longPressInsertedPause, event));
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
        // May reparent the pad into the workspace host first. State is reset so each opening
        // starts empty with call type 1. The pad is managed only in the left-pane layout, then
        // placed, clamped and given keyboard focus.
        ensureDialPadOverlayHost();
        resetDialPadOverlayState();
        dialPadPane.setVisible(true);
        dialPadPane.setManaged(!isDialPadInWorkspaceOverlay());
        dialPadPane.toFront();
        initializeDialPadOverlayPositionIfNeeded();
        keepDialPadOverlayInsideBounds();
        dialNumberField.requestFocus();
        dialNumberField.positionCaret(dialNumberField.getText().length());
    }

    /** 隱藏撥號面板 */
    private void hideDialPadOverlay() {
        // Resetting on hide clears the typed number, so the manual dial captures the number before
        // it closes the pad.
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
        // Writes dialInput to the field with the guard set so the field listener does not rewrite
        // dialInput, then re-infers the call type from the new text.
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
        // Handles edits typed or pasted straight into the field. Disallowed characters are dropped
        // and ";" becomes ","; if that changed anything the field is rewritten. Example: "12;3a"
        // becomes "12,3", so the field is updated to match.
        if (syncingDialNumberField) {
            return;
        }
        String normalized = normalizePastedDialText(value);
        dialInput.setLength(0);
        dialInput.append(normalized);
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
        // Appends at the end of dialInput regardless of the caret. Text with no dial characters at
        // all shows a warning instead.
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard == null || !clipboard.hasString()) {
            return;
        }
        String normalized = normalizePastedDialText(clipboard.getString());
        if (StringUtils.isBlank(normalized)) {
            DialogUtils.showWarningDialog(i18n("sip.dial.invalid", "請輸入有效的撥號號碼"), isDarkMode());
            return;
        }
        dialInput.append(normalized);
        updateDialInputView();
    }

    /** 標準化貼上的撥號文字 */
    private String normalizePastedDialText(String raw) {
        // Keeps digits, "*", "#", "+" and ",", turns ";" into ",", and drops the rest. Example:
        // "+1 (234);5" becomes "+1234,5".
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

	// =========================================================================
	// 内部辅助类
	// =========================================================================
	private enum TabFilter {
		ALL, MISSED, NOTE
	}

	/**
	 * Requires at least one digit, so input made only of "*", "#", "+" or "," is rejected. The
	 * registration check and call type are captured before the call starts; the status text shows
	 * the number and the call type label. Async failures later show a warning dialog, while
	 * synchronous exceptions are logged and shown at once.
	 */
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
			boolean needsRegistration = sipManager.getCallStateForUserDial("sipController.startManualDial") != SipCallState.REGISTERED;
			int callType = selectedDialCallType;
			sipManager.startManualCallAsync(dialNumber, callType).whenComplete((ignored, error) -> {
				if (error == null) {
					return;
				}
				Platform.runLater(() -> DialogUtils.showWarningDialog(
						resolveThrowableMessage(error, i18n("sip.manual.call.failed", "撥號失敗，請稍後再試。")),
						isDarkMode()));
			});
			statusLabel.setText((needsRegistration
					? i18n("sip.manual.call.registering_then_dial", "正在完成 SIP 註冊後撥號：")
					: i18n("sip.dial.calling", "撥號中：")) + dialNumber
					+ " (" + dialCallTypeLabel(callType) + ")");
			statusLabel.setManaged(true);
			statusLabel.setVisible(true);
			// Hiding the pad clears dialInput, which is safe because the number was already
			// captured in dialNumber.
			hideDialPadOverlay();
		} catch (Exception ex) {
			logger.warn("[BelieveTrace][SipController] startManualDial failed dialNumber={}", dialNumber, ex);
			String message = StringUtils.defaultIfBlank(
					ex.getMessage(),
					i18n("sip.manual.call.failed", "撥號失敗，請稍後再試。"));
			DialogUtils.showWarningDialog(message, isDarkMode());
		}
	}

	/**
	 * Distinguishes an unsupported operating system from a platform whose voice bridge is not
	 * configured.
	 */
	private String getUnsupportedRuntimeMessage() {
		if (sipManager.isUnsupportedOperatingSystem()) {
			return i18n("sip.error.unsupportedOs", "您的作業系統不支援相信語音");
		}
		return i18n("sip.error.unsupportedRuntime", "目前此平台的 SIP 語音通話橋接尚未配置完成");
	}

	/**
	 * Triggered by Enter in the search field. Local matches are selected first and no remote call
	 * is made; only when nothing matches locally is a remote user search started, tagged with a
	 * new generation.
	 */
	private void quickSearchAndCall() {
		String keyword = StringUtils.trimToEmpty(searchField.getText());
		if (StringUtils.isBlank(keyword)) {
			return;
		}
		applyFiltersAndSelection();
		if (!filteredRecords.isEmpty()) {
			recordsListView.getSelectionModel().select(0);
			return;
		}

		int generation = ++remoteSearchGeneration;
		Task<List<SipCallRecordInfo>> task = createRemoteSearchResultTask(keyword);
		task.setOnSucceeded(event -> onQuickSearchSucceeded(generation, keyword, task, event));
		task.setOnFailed(event -> onQuickSearchFailed(keyword, task, event));
		showStatus(i18n("sip.search.loading", "搜尋中..."));
		Thread thread = new Thread(task, "sip-search-contact");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Runs off the FX thread. Each found user becomes a synthetic record, and duplicates are
	 * dropped by room id, or by title when the room id is blank, compared in lower case.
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
	 * Builds a one-contact record whose room id is the lower-cased JID, with a "sip-search:"
	 * record id prefix and no time text, so it can be shown and called like a normal record. Users
	 * without both a user number and a domain are skipped.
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

	/**
	 * Joins the user number and organization with " · "; when both are blank, the JID is shown
	 * instead.
	 */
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
	 * The keyword is lower-cased once here; matchesKeyword expects that. Local records are
	 * filtered by tab and keyword. On the ALL tab with a keyword, remote search results are
	 * appended unless a local record already covers the same identity. The previous selection is
	 * captured before setAll replaces the items and restored if still shown; otherwise the first
	 * row is selected.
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
		if (!loadingRecords) {
			updateListState();
		}
		if (display.isEmpty()) {
			recordsListView.getSelectionModel().clearSelection();
			updateDetailSelection(null);
			return;
		}
		if (current != null && display.contains(current)) {
			recordsListView.getSelectionModel().select(current);
		} else {
			recordsListView.getSelectionModel().select(0);
		}
	}

	/**
	 * Matching records show the list; held records with no match show the "no match" state; no
	 * records at all show the plain empty state.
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
	 * Searches the display text, raw start and end times and room id, then each contact's JID, JID
	 * domain and SIP number. A blank keyword matches every record.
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
	 * Identity used to merge remote results with local rows: the peer's JID first, then its
	 * normalized SIP number, then the record id or room id. Example: a local record and a search
	 * result for the same JID both give "jid:" plus that JID, so the search result is not added
	 * twice.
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

	/**
	 * Only the primary peer's SIP number is checked against the note cache.
	 */
	private boolean hasNote(SipCallRecordInfo record) {
		SipCallContactInfo peer = getPrimaryPeerContact(record);
		return peer != null && StringUtils.isNotBlank(findNoteRemark(peer.getSipNum()));
	}

	/**
	 * Statuses 301 to 304 count as missed; they drive the missed tab and the error color on the
	 * status line.
	 */
	private boolean isMissedRecord(SipCallRecordInfo record) {
		int status = record.getRecordStatus();
		return status == 301
				|| status == 302
				|| status == 303
				|| status == 304;
	}

	/**
	 * A null record or no resolvable contact switches to the empty detail state and clears every
	 * detail flag. Otherwise the header, status and time labels are filled, the contact flags are
	 * computed before the buttons that depend on them, and the note, history and async friendship
	 * check are refreshed.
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
		boolean requestPending = isAddFriendPending(currentDetailContact);

		// Disabled when no peer on the record can be reached by JID or by a callable SIP number.
		detailCallButton.setDisable(!hasCallableRecordTargets(selected));
		boolean showMessageAction = currentDetailIsContact;
		detailMessageButton.setVisible(showMessageAction);
		detailMessageButton.setManaged(showMessageAction);
		detailMessageButton.setDisable(!showMessageAction);
		// Add friend is offered only for roster contacts that are not yet mutual friends; it stays
		// visible but disabled while a request is in flight or already sent.
		boolean showAddFriend = currentDetailIsContact && !currentDetailIsFriend;
		detailAddFriendButton.setVisible(showAddFriend);
		detailAddFriendButton.setManaged(showAddFriend);
		detailAddFriendButton.setDisable(addFriendInFlight || requestPending);
		detailAddFriendButton.setText(requestPending
				? i18n("contact.addFriend.requested", "好友邀請已送出")
				: i18n("contact.addNewFriend", "新增此好友"));
		refreshDetailNoteState();
		updateDetailHistoryTimeline();
		refreshFriendshipStateAsync(currentDetailContact);

		detailEmptyState.setVisible(false);
		detailEmptyState.setManaged(false);
		recordDetailPane.setVisible(true);
		recordDetailPane.setManaged(true);
	}

	/**
	 * Prefers the first non-self contact. If every contact is self, it takes the first contact
	 * with any identity; as a last resort it builds a contact from the promoter's normalized SIP
	 * number.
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
	 * Returns no id when the contact's user number equals its SIP number, since that identity is
	 * just the number. Otherwise it uses the user JID, or the JID domain without its suffix.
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

	/**
	 * Needs three or more letters, digits, dots, underscores or hyphens. Example: "ab" fails and
	 * "a.b-1" passes.
	 */
	private boolean hasValidEmployeeId(String employeeId) {
		String normalized = StringUtils.trimToEmpty(employeeId);
		return normalized.matches("[A-Za-z0-9._-]{3,}");
	}

	/**
	 * A roster entry with subscription "both" counts as a friend; a missing entry or any lookup
	 * error counts as not a friend.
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

    /**
     * Re-checks the friendship state with the remote endpoint and refreshes the detail action buttons.
     */
    private void refreshFriendshipStateAsync(SipCallContactInfo contact) {
        // Asks the server on a daemon thread using the self user number, taken from the username
        // or the local part of the self JID. The answer is applied only if the detail panel still
        // shows the same JID, and it can only turn the friend flag on; a positive answer also
        // clears the pending request.
        if (contact == null || StringUtils.isBlank(contact.getUserJidDomain())) {
            return;
        }
        final String targetJid = contact.getUserJidDomain();
        final String selfUserNo = StringUtils.defaultIfBlank(selfUsername, parseUserNo(selfBareJid));
        if (StringUtils.isBlank(selfUserNo)) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                boolean remoteFriend = BelieveAPI.getIsRoomMember(selfUserNo, targetJid);
                Platform.runLater(() -> {
                    if (currentDetailContact == null
                            || !StringUtils.equalsIgnoreCase(currentDetailContact.getUserJidDomain(), targetJid)) {
                        return;
                    }
                    if (remoteFriend) {
                        pendingFriendRequests.remove(targetJid.toLowerCase());
                    }
                    currentDetailIsFriend = currentDetailIsFriend || remoteFriend;
                    boolean requestPending = isAddFriendPending(currentDetailContact);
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
        // Looks up the contact item by JID and user number; a missing item or any error gives
        // false.
        if (contact == null || StringUtils.isBlank(contact.getUserJidDomain())) {
            return false;
        }
        try {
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
     * Any roster entry, whatever its subscription, counts as a contact; this decides whether the
     * message and add friend buttons appear.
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
        // A record with two or more callable peers starts a conference callback. A single peer is
        // called by JID unless its number has a post-dial suffix; otherwise the SIP number is
        // dialed. Example: "8001,123" has a "," suffix, so the number is dialed directly instead
        // of calling the JID.
        if (currentDetailRecord == null || currentDetailContact == null) {
            return;
        }

        List<SipCallContactInfo> callablePeers = getCallablePeerContacts(currentDetailRecord);
        if (callablePeers.size() > 1) {
            triggerConferenceCallbackForRecord(callablePeers);
            return;
        }

        String displayName = StringUtils.defaultIfBlank(
                currentDetailRecord.getDisplayTitle(),
                resolveContactName(currentDetailContact)
        );
        String sipNumber = resolveCallableSipNumber(currentDetailContact);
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

        if (StringUtils.isBlank(sipNumber)) {
            showStatus(i18n("sip.search.none", "找不到可撥號聯絡人"));
            return;
        }

        startManualCallFromRecord(sipNumber, displayName);
    }

    /**
     * Allowed only when SIP is registered or idle. Every JID target must pass the interaction
     * policy before anything is dialed, and at least two distinct targets must remain after
     * de-duplication.
     */
    private void triggerConferenceCallbackForRecord(List<SipCallContactInfo> callablePeers) {
        if (!sipManager.isRuntimeSupported()) {
            UIManager.toast(getUnsupportedRuntimeMessage());
            return;
        }
        SipCallState state = sipManager.getCallStateForUserDial("sipController.recordConferenceCallback");
        if (state != SipCallState.REGISTERED && state != SipCallState.IDLE) {
            DialogUtils.showWarningDialog(
                i18n("sip.error.alreadyInCall", "已在通話中，請先結束目前通話"),
                isDarkMode()
            );
            return;
        }

        List<MultiCallInviteTarget> targets = buildConferenceCallbackTargetsForRecord(callablePeers);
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

    /**
     * Needs a JID and the right column; the chat room opens inside externalRightPane, in place of
     * the detail panel.
     */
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

    /**
     * Guards run in order: in-flight, valid employee id, already friend, interaction policy,
     * pending request. The contact is snapshotted so a selection change during the request does
     * not change the target. The in-flight flag is cleared in finally on the worker thread, while
     * the button updates are posted to the FX thread.
     */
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
        addFriendInFlight = true;
        detailAddFriendButton.setDisable(true);
        detailAddFriendButton.setText(i18n("sip.friend.sending", "送出邀請中..."));

        final SipCallContactInfo detailContactSnapshot = currentDetailContact;
        final String targetJid = detailContactSnapshot.getUserJidDomain();
        Thread thread = new Thread(() -> {
            try {
                // Re-checks the roster on the worker thread first, so a contact that became a
                // friend meanwhile is not sent another request.
                if (isFriend(detailContactSnapshot)) {
                    Platform.runLater(() -> {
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
                addFriendInFlight = false;
            }
        }, "sip-add-friend");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Posted to the FX thread so it can be called from any thread; the notification is a fixed 260
     * by 100 size over the global stage.
     */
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
     * Without a SIP number, or without a note for it, the empty state with the add button shows;
     * otherwise the saved note shows. The editor is hidden in every branch, which is how the
     * cancel button leaves edit mode without saving.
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

    /**
     * Focus is requested on a later pulse, after the editor has become visible and managed.
     */
    private void showNoteEditorState(String seed) {
        noteEmptyState.setVisible(false);
        noteEmptyState.setManaged(false);
        noteFilledState.setVisible(false);
        noteFilledState.setManaged(false);
        noteEditState.setVisible(true);
        noteEditState.setManaged(true);
        detailNoteEditor.setText(StringUtils.defaultString(seed));
        Platform.runLater(detailNoteEditor::requestFocus);
    }

    /**
     * Notes are trimmed and must be 1 to 32 characters. The task uploads to the server and then
     * saves locally; a blank returned uuid throws, so the failure handler runs and the local cache
     * is not touched.
     */
    private void saveNoteForCurrentDetail() {
        if (currentDetailRecord == null || currentDetailContact == null
                || StringUtils.isBlank(currentDetailContact.getSipNum())) {
            return;
        }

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

        // The raw SIP number is captured so the upload, local save and cache update all use the
        // same key even if the selection changes meanwhile.
        final String noteSipNum = currentDetailContact.getSipNum();
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                String username = StringUtils.defaultIfBlank(
                        BelieveManager.getSessionManager().getStrUserBareJid(),
                        BelieveManager.getSessionManager().getUsername()
                );
                String uuid = BelieveAPI.uploadSipCallNote(
                        username,
                        noteSipNum,
                        remark
                );
                if (StringUtils.isBlank(uuid)) {
                    throw new IllegalStateException("upload sip call note failed");
                }
                SipCallNoteDAO.saveOrUpdate(uuid, noteSipNum, remark);
                return null;
            }
        };

        task.setOnSucceeded(event -> onSaveNoteSucceeded(noteSipNum, remark, event));

        task.setOnFailed(event -> onSaveNoteFailed(noteSipNum, task, event));

        Thread thread = new Thread(task, "sip-call-note-save");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The confirmation dialog returns before any work starts. The server delete must succeed
     * before the local row is deleted; a false result throws into the failure handler.
     */
    private void deleteNoteForCurrentDetail() {
        if (currentDetailContact == null || StringUtils.isBlank(currentDetailContact.getSipNum())) {
            return;
        }

        boolean confirmed = DialogUtils.showConfirmDialog(
                i18n("sip.note.delete.title", "刪除備忘"),
                i18n("sip.note.delete.confirm", "確定要刪除此通話備忘？"),
                null,
                isDarkMode()
        );
        if (!confirmed) {
            return;
        }
        final String noteSipNum = currentDetailContact.getSipNum();

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                boolean ok = BelieveAPI.deleteSipCallNote(noteSipNum);
                if (!ok) {
                    throw new IllegalStateException("delete sip call note failed");
                }
                SipCallNoteDAO.deleteByPhoneNum(noteSipNum);
                return null;
            }
        };

        task.setOnSucceeded(event -> onDeleteNoteSucceeded(noteSipNum, event));

        task.setOnFailed(event -> onDeleteNoteFailed(noteSipNum, task, event));

        Thread thread = new Thread(task, "sip-call-note-delete");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Scans all held records, not only the filtered ones, in their newest-first order. The time
     * shown is the raw start or end string, or "-" when both are blank.
     */
    private void updateDetailHistoryTimeline() {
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
            // contact's, ignoring case; blank fields of the selected contact never match.
            boolean same = (StringUtils.isNotBlank(keySip) && StringUtils.equalsIgnoreCase(StringUtils.defaultString(peer.getSipNum()), keySip))
                    || (StringUtils.isNotBlank(keyJid) && StringUtils.equalsIgnoreCase(StringUtils.defaultString(peer.getUserJidDomain()), keyJid))
                    || (StringUtils.isNotBlank(keyUser) && StringUtils.equalsIgnoreCase(StringUtils.defaultString(peer.getUserJid()), keyUser));
            if (!same) {
                continue;
            }

            String time = StringUtils.defaultIfBlank(resolveDetailTime(record), "-");
            String status = StringUtils.defaultIfBlank(
                    record.getDisplayStatusText(),
                    i18n("sip.records.no_connect", "未接通")
            );
            detailHistoryItems.add(time + "  ·  " + status);
        }
    }

    /**
     * Rebuilds display text after names or notes change, re-filters, and redraws cells. The detail
     * panel keeps its record if that record is still held; otherwise it follows the current list
     * selection.
     */
    private void refreshVisibleNames() {
        enrichDisplayFields(records);
        applyFiltersAndSelection();
        recordsListView.refresh();
        if (currentDetailRecord != null && records.contains(currentDetailRecord)) {
            updateDetailSelection(currentDetailRecord);
            return;
        }
        updateDetailSelection(recordsListView.getSelectionModel().getSelectedItem());
    }

    /**
     * Pairs a JID with an avatar path; an avatar can be loaded only when both are present.
     */
    private record AvatarTarget(String jid, String avatarPath) {
        private static AvatarTarget empty() {
            return new AvatarTarget("", "");
        }

        private boolean hasAvatar() {
            return StringUtils.isNotBlank(jid) && StringUtils.isNotBlank(avatarPath);
        }
    }

    /**
     * Shows the title's first character as the fallback, then swaps in the image only if the cache
     * loads it without error. The load runs on the calling FX thread.
     */
    private void updateDetailAvatar(SipCallContactInfo contact, String title) {
        detailAvatarLabel.setText(StringUtils.isBlank(title) ? "?" : title.substring(0, 1));
        detailAvatarImage.setImage(null);
        detailAvatarImage.setVisible(false);
        detailAvatarImage.setManaged(false);
        detailAvatarLabel.setVisible(true);
        detailAvatarLabel.setManaged(true);
        if (contact == null) {
            return;
        }
        AvatarTarget avatarTarget = resolveAvatarTarget(contact);
        if (!avatarTarget.hasAvatar()) {
            return;
        }
        try {
            Image avatar = BelieveManager.getSessionManager()
                    .getCacheImageIcon(avatarTarget.jid(), avatarTarget.avatarPath());
            if (avatar != null && !avatar.isError()) {
                detailAvatarImage.setImage(avatar);
                detailAvatarImage.setVisible(true);
                detailAvatarImage.setManaged(true);
                detailAvatarLabel.setVisible(false);
                detailAvatarLabel.setManaged(false);
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] updateDetailAvatar failed jid={} path={}",
                    avatarTarget.jid(), avatarTarget.avatarPath(), ex);
        }
    }

    private String resolveAvatarPath(SipCallContactInfo contact) {
        return resolveAvatarTarget(contact).avatarPath();
    }

    /**
     * A post-dial number in the SIP field wins, then the contact's JID, then a lookup by its SIP
     * number.
     */
    private AvatarTarget resolveAvatarTarget(SipCallContactInfo contact) {
        if (contact == null) {
            return AvatarTarget.empty();
        }
        AvatarTarget postDialAvatar = resolveAvatarTargetBySipNum(extractPostDialDisplayNumber(contact.getSipNum()));
        if (postDialAvatar.hasAvatar()) {
            return postDialAvatar;
        }
        String jid = StringUtils.trimToEmpty(contact.getUserJidDomain());
        if (StringUtils.isBlank(jid)) {
            return resolveAvatarTargetBySipNum(contact.getSipNum());
        }
        return new AvatarTarget(jid, resolveAvatarPathByJid(jid, ""));
    }

    /**
     * Tries the session info "HEAD" field, then the stored vCard head URL, then the given
     * fallback. Lookup errors are swallowed so the next source is tried.
     */
    private String resolveAvatarPathByJid(String jid, String fallbackHeadUrl) {
        String normalizedJid = StringUtils.trimToEmpty(jid);
        if (StringUtils.isBlank(normalizedJid)) {
            return StringUtils.trimToEmpty(fallbackHeadUrl);
        }
        try {
            JsonObject cache = BelieveManager.getSessionManager().getBelieveInfo(normalizedJid);
            String fromCache = JsonUtils.getString(cache, "HEAD");
            if (StringUtils.isNotBlank(fromCache)) {
                return fromCache;
            }
        } catch (Exception ignored) {
        }
        try {
            VCardInfo info = VCardInfoDAO.findByJid(normalizedJid);
            if (info != null && StringUtils.isNotBlank(info.getHeadUrl())) {
                return info.getHeadUrl();
            }
        } catch (Exception ignored) {
        }
        return StringUtils.trimToEmpty(fallbackHeadUrl);
    }

    /**
     * Used by list cells before the peer avatar. It checks the promoter's post-dial number, then
     * each contact's post-dial number. For outgoing records whose promoter is not self, it then
     * checks each contact number that is neither the promoter nor self.
     */
    private AvatarTarget resolvePostDialAvatarTarget(SipCallRecordInfo record) {
        if (record == null) {
            return AvatarTarget.empty();
        }
        AvatarTarget target = resolveAvatarTargetBySipNum(extractPostDialDisplayNumber(record.getPromoter()));
        if (target.hasAvatar()) {
            return target;
        }
        for (SipCallContactInfo contact : safeContacts(record)) {
            String postDial = contact == null ? "" : extractPostDialDisplayNumber(contact.getSipNum());
            target = resolveAvatarTargetBySipNum(postDial);
            if (target.hasAvatar()) {
                return target;
            }
        }
        if (isOutgoingRecord(record)) {
            String promoterDisplay = normalizeSipDisplayValue(record.getPromoter());
            String normalizedSelfSip = normalizeSipDisplayValue(selfSipNum);
            if (StringUtils.isNotBlank(promoterDisplay)
                && StringUtils.isNotBlank(normalizedSelfSip)
                && !promoterDisplay.equalsIgnoreCase(normalizedSelfSip)) {
                for (SipCallContactInfo contact : safeContacts(record)) {
                    String contactSipDisplay = contact == null ? "" : normalizeSipDisplayValue(contact.getSipNum());
                    if (!StringUtils.isBlank(contactSipDisplay)
                        && !contactSipDisplay.equalsIgnoreCase(promoterDisplay)
                        && !contactSipDisplay.equalsIgnoreCase(normalizedSelfSip)) {
                        target = resolveAvatarTargetBySipNum(contactSipDisplay);
                        if (target.hasAvatar()) {
                            return target;
                        }
                    }
                }
            }
        }
        return AvatarTarget.empty();
    }

    /**
     * Finds the vCard by normalized SIP number and resolves its avatar path. A known JID with no
     * path queues a vCard refresh, so a later redraw can show the avatar.
     */
    private AvatarTarget resolveAvatarTargetBySipNum(String sipNum) {
        String normalizedSip = normalizeSipDisplayValue(sipNum);
        if (StringUtils.isBlank(normalizedSip)) {
            return AvatarTarget.empty();
        }
        try {
            Optional<VCardInfo> bySip = VCardInfoDAO.findBySipNum(normalizedSip);
            if (bySip.isPresent()) {
                VCardInfo info = bySip.get();
                String jid = StringUtils.trimToEmpty(info.getJid());
                String avatarPath = resolveAvatarPathByJid(jid, info.getHeadUrl());
                if (StringUtils.isNotBlank(jid) && StringUtils.isBlank(avatarPath)) {
                    scheduleVCardRefresh(jid, "sip:" + normalizedSip);
                }
                return new AvatarTarget(jid, avatarPath);
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] resolveAvatarTargetBySipNum failed sipNum={}",
                normalizedSip, ex);
        }
        return AvatarTarget.empty();
    }

    /**
     * Drops null and ineligible records, then sorts newest first by parsed start time. Ties fall
     * back to comparing start text, end text and record id, all descending. Unparseable start
     * times map to Long.MIN_VALUE and so sort last.
     */
    private List<SipCallRecordInfo> sanitizeRecords(List<SipCallRecordInfo> source) {
        if (source == null || source.isEmpty()) {
            return new ArrayList<>();
        }
        List<SipCallRecordInfo> clean = new ArrayList<>(source.size());
        for (SipCallRecordInfo item : source) {
            if (item == null || !isAndroidDisplayEligibleRecord(item)) {
                continue;
            }
            clean.add(item);
        }
        clean.sort((left, right) -> {
            long rightEpoch = resolveSortEpochMillis(right);
            long leftEpoch = resolveSortEpochMillis(left);
            int byEpoch = Long.compare(rightEpoch, leftEpoch);
            if (byEpoch != 0) {
                return byEpoch;
            }
            int byStartText = StringUtils.defaultString(right.getStarTimeStr())
                .compareTo(StringUtils.defaultString(left.getStarTimeStr()));
            if (byStartText != 0) {
                return byStartText;
            }
            int byEndText = StringUtils.defaultString(right.getEndTimeStr())
                .compareTo(StringUtils.defaultString(left.getEndTimeStr()));
            if (byEndText != 0) {
                return byEndText;
            }
            return StringUtils.defaultString(right.getRecordId())
                .compareTo(StringUtils.defaultString(left.getRecordId()));
        });
        return clean;
    }

    /**
     * A record is kept if it has any contact, or at least a promoter, room id or record id.
     */
    private boolean isAndroidDisplayEligibleRecord(SipCallRecordInfo record) {
        if (record == null) {
            return false;
        }
        if (record.getContactsArr() != null && !record.getContactsArr().isEmpty()) {
            return true;
        }
        return StringUtils.isNotBlank(record.getPromoter())
            || StringUtils.isNotBlank(record.getRoomId())
            || StringUtils.isNotBlank(record.getRecordId());
    }

    /**
     * Sorting uses only the start time; the end time is not a fallback here.
     */
    private long resolveSortEpochMillis(SipCallRecordInfo record) {
        if (record == null) {
            return Long.MIN_VALUE;
        }
        long startEpoch = parseTimeToEpochMillis(record.getStarTimeStr());
        if (startEpoch != Long.MIN_VALUE) {
            return startEpoch;
        }
        return Long.MIN_VALUE;
    }

    /**
     * Accepts 10 to 13 digit epoch values, ISO instants, offset date-times and the listed local
     * patterns, in that order. Example: a 10-digit value is below 1e12, so it is treated as
     * seconds and multiplied by 1000; a 13-digit value is already milliseconds. Unparseable input
     * gives Long.MIN_VALUE.
     */
    private long parseTimeToEpochMillis(String rawTime) {
        if (StringUtils.isBlank(rawTime)) {
            return Long.MIN_VALUE;
        }
        String time = rawTime.trim();
        if (time.matches("^\\d{10,13}$")) {
            try {
                long epoch = Long.parseLong(time);
                return epoch >= 1_000_000_000_000L ? epoch : epoch * 1000L;
            } catch (NumberFormatException ignored) {
            }
        }
        try {
            return Instant.parse(time).toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return OffsetDateTime.parse(time).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        for (DateTimeFormatter formatter : SIP_RECORD_TIME_FORMATTERS) {
            try {
                LocalDateTime local = LocalDateTime.parse(time, formatter);
                return local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (DateTimeParseException ignored) {
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Writes the computed title, subtitle, status and time onto each record, so filtering and
     * cells read precomputed text.
     */
    private void enrichDisplayFields(List<SipCallRecordInfo> loaded) {
        for (SipCallRecordInfo record : loaded) {
            record.setDisplayTitle(buildDisplayTitle(record));
            record.setDisplaySubtitle(buildDisplaySubtitle(record));
            record.setDisplayStatusText(buildStatusText(record));
            record.setDisplayTimeText(buildDisplayTime(record));
        }
    }

    /**
     * A post-dial callback title wins. Otherwise unique non-self contact names in order, then the
     * promoter's number, then the room id. More than three names are cut with a count. Example:
     * five names give "A, B, C +2".
     */
    private String buildDisplayTitle(SipCallRecordInfo record) {
        String postDialTitle = resolvePostDialDisplayTitle(record);
        if (StringUtils.isNotBlank(postDialTitle)) {
            return postDialTitle;
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (SipCallContactInfo contact : safeContacts(record)) {
            if (isSelfContact(contact)) {
                continue;
            }
            String displayName = resolveContactName(contact);
            if (StringUtils.isNotBlank(displayName)) {
                names.add(displayName);
            }
        }
        if (names.isEmpty() && StringUtils.isNotBlank(record.getPromoter())) {
            names.add(normalizeSipDisplayValue(record.getPromoter()));
        }
        if (names.isEmpty() && StringUtils.isNotBlank(record.getRoomId())) {
            names.add(record.getRoomId());
        }
        List<String> ordered = new ArrayList<>(names);
        if (ordered.isEmpty()) {
            return i18n("sip.records.unknown", "未知通話");
        }
        if (ordered.size() <= 3) {
            return String.join(", ", ordered);
        }
        return String.join(", ", ordered.subList(0, 3)) + " +" + (ordered.size() - 3);
    }

    /**
     * Returns the first full callback value with a post-dial suffix, from the promoter or any
     * contact, before trying the outgoing-record rule.
     */
    private String resolvePostDialDisplayTitle(SipCallRecordInfo record) {
        if (record == null) {
            return "";
        }
        String promoterCallback = extractPostDialCallbackDisplayValue(record.getPromoter());
        if (StringUtils.isNotBlank(promoterCallback)) {
            return promoterCallback;
        }
        for (SipCallContactInfo contact : safeContacts(record)) {
            String contactCallback = contact == null ? "" : extractPostDialCallbackDisplayValue(contact.getSipNum());
            if (StringUtils.isNotBlank(contactCallback)) {
                return contactCallback;
            }
        }
        return resolveApiPostDialDisplayTitle(record);
    }

    /**
     * For outgoing records placed from a number other than self, the first contact number that is
     * neither the promoter nor self becomes the title.
     */
    private String resolveApiPostDialDisplayTitle(SipCallRecordInfo record) {
        if (!isOutgoingRecord(record)) {
            return "";
        }
        String promoterDisplay = resolveRecordSipDisplayValue(record.getPromoter());
        String normalizedSelfSip = normalizeSipDisplayValue(selfSipNum);
        if (StringUtils.isBlank(promoterDisplay)
            || StringUtils.isBlank(normalizedSelfSip)
            || promoterDisplay.equalsIgnoreCase(normalizedSelfSip)) {
            return "";
        }
        for (SipCallContactInfo contact : safeContacts(record)) {
            if (contact == null) {
                continue;
            }
            String contactSipDisplay = resolveRecordSipDisplayValue(contact.getSipNum());
            if (StringUtils.isBlank(contactSipDisplay)) {
                continue;
            }
            if (contactSipDisplay.equalsIgnoreCase(promoterDisplay)
                || contactSipDisplay.equalsIgnoreCase(normalizedSelfSip)) {
                continue;
            }
            return contactSipDisplay;
        }
        return "";
    }

    /**
     * Status 0 and statuses 1 to 4 count as outgoing.
     */
    private boolean isOutgoingRecord(SipCallRecordInfo record) {
        if (record == null) {
            return false;
        }
        int status = record.getRecordStatus();
        return status == 0 || (status >= 1 && status <= 4);
    }

    /**
     * Blank when a post-dial title is shown. Otherwise it lists distinct non-self numbers (or JID
     * domains when a number is missing), skipping contacts whose number is hidden. Example: four
     * values give "a · b · +2".
     */
    String buildDisplaySubtitle(SipCallRecordInfo record) {
        if (StringUtils.isNotBlank(resolvePostDialDisplayTitle(record))) {
            return "";
        }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (SipCallContactInfo contact : safeContacts(record)) {
            if (isSelfContact(contact) || shouldHidePeerSipForDisplay(contact)) {
                continue;
            }
            if (StringUtils.isNotBlank(contact.getSipNum())) {
                values.add(normalizeSipDisplayValue(contact.getSipNum()));
            } else if (StringUtils.isNotBlank(contact.getUserJidDomain())) {
                values.add(contact.getUserJidDomain());
            }
        }
        List<String> ordered = new ArrayList<>(values);
        if (ordered.isEmpty()) {
            return "";
        }
        if (ordered.size() <= 2) {
            return String.join("  ·  ", ordered);
        }
        return String.join("  ·  ", ordered.subList(0, 2)) + "  ·  +" + (ordered.size() - 2);
    }

    /**
     * Status 0 and 300 show the duration when it is positive, otherwise a connected label.
     * Statuses 1 to 4 and 301 to 304 are missed labels. Any other status shows the outgoing
     * duration when positive, else the not-connected label.
     */
    private String buildStatusText(SipCallRecordInfo record) {
        int status = record.getRecordStatus();
        int duration = Math.max(0, record.getDurationTime());
        if (status == 0) {
            return duration > 0
                ? i18n("sip.records.outgoing_seconds", "撥出 ") + formatDurationSeconds(duration)
                : i18n("sip.records.outgoing_connected", "撥出已接通");
        }
        if (status == 300) {
            return duration > 0
                ? i18n("sip.records.incoming_seconds", "接聽 ") + formatDurationSeconds(duration)
                : i18n("sip.records.incoming_connected", "來電已接通");
        }
        if (status >= 1 && status <= 4) {
            return i18n("sip.records.outgoing_missed", "撥出未接");
        }
        if (status >= 301 && status <= 304) {
            return i18n("sip.records.incoming_missed", "來電未接");
        }
        if (duration > 0) {
            return i18n("sip.records.outgoing_seconds", "撥出 ") + formatDurationSeconds(duration);
        }
        return isMissedRecord(record)
            ? i18n("sip.records.incoming_missed", "來電未接")
            : i18n("sip.records.no_connect", "未接通");
    }

    /**
     * Parseable times show HH:mm for today and the date otherwise. Unparseable strings of 16 or
     * more characters are cut by position: characters 0 to 10 as the date and 11 to 16 as the time
     * when the date is today. Shorter strings keep at most their first 10 characters.
     */
    private String buildDisplayTime(SipCallRecordInfo record) {
        String detailTime = resolveDetailTime(record);
        if (StringUtils.isBlank(detailTime)) {
            return "";
        }
        long epoch = parseTimeToEpochMillis(detailTime);
        if (epoch != Long.MIN_VALUE) {
            LocalDateTime localDateTime = Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDateTime();
            if (localDateTime.toLocalDate().equals(LocalDateTime.now().toLocalDate())) {
                return localDateTime.format(SIP_LIST_TODAY_TIME_FORMATTER);
            }
            return localDateTime.toLocalDate().format(SIP_LIST_DATE_FORMATTER);
        }
        if (detailTime.length() >= 16) {
            String datePart = detailTime.substring(0, 10);
            String today = LocalDateTime.now().toLocalDate().format(SIP_LIST_DATE_FORMATTER);
            if (today.equals(datePart)) {
                return detailTime.substring(11, 16);
            }
            return datePart;
        }
        return detailTime.length() >= 10 ? detailTime.substring(0, 10) : detailTime;
    }

    /**
     * Start time first, then end time, else an empty string.
     */
    private String resolveDetailTime(SipCallRecordInfo record) {
        if (record == null) {
            return "";
        }
        if (StringUtils.isNotBlank(record.getStarTimeStr())) {
            return record.getStarTimeStr();
        }
        if (StringUtils.isNotBlank(record.getEndTimeStr())) {
            return record.getEndTimeStr();
        }
        return "";
    }

    /**
     * Same rules as the list time, but today's time keeps seconds, so the positional fallback
     * needs 19 or more characters.
     */
    private String formatDetailDisplayTime(SipCallRecordInfo record) {
        String detailTime = resolveDetailTime(record);
        if (StringUtils.isBlank(detailTime)) {
            return "";
        }
        long epoch = parseTimeToEpochMillis(detailTime);
        if (epoch != Long.MIN_VALUE) {
            LocalDateTime localDateTime = Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDateTime();
            if (localDateTime.toLocalDate().equals(LocalDateTime.now().toLocalDate())) {
                return localDateTime.format(SIP_DETAIL_TODAY_TIME_FORMATTER);
            }
            return localDateTime.toLocalDate().format(SIP_LIST_DATE_FORMATTER);
        }
        if (detailTime.length() >= 19) {
            String datePart = detailTime.substring(0, 10);
            String today = LocalDateTime.now().toLocalDate().format(SIP_LIST_DATE_FORMATTER);
            if (today.equals(datePart)) {
                return detailTime.substring(11, 19);
            }
            return datePart;
        }
        return detailTime.length() >= 10 ? detailTime.substring(0, 10) : detailTime;
    }

    /**
     * Returns the record's own list, or an immutable empty list when there is none.
     */
    private List<SipCallContactInfo> safeContacts(SipCallRecordInfo record) {
        return record == null || record.getContactsArr() == null ? List.of() : record.getContactsArr();
    }

    /**
     * Contacts with the dynamic flag set to 1 keep their number out of the subtitle and the detail
     * SIP line.
     */
    static boolean shouldHidePeerSipForDisplay(SipCallContactInfo contact) {
        return contact != null && contact.getIs_dynamic() == 1;
    }

    /**
     * A contact is self if its JID domain matches the self JID, its user JID matches the username,
     * or the normalized SIP numbers match, all compared without case.
     */
    private boolean isSelfContact(SipCallContactInfo contact) {
        if (contact == null) {
            return false;
        }
        if (StringUtils.isNotBlank(contact.getUserJidDomain())
                && contact.getUserJidDomain().equalsIgnoreCase(selfBareJid)) {
            return true;
        }
        if (StringUtils.isNotBlank(contact.getUserJid())
                && contact.getUserJid().equalsIgnoreCase(selfUsername)) {
            return true;
        }
        String normalizedSelfSip = normalizeSipDisplayValue(selfSipNum);
        String normalizedContactSip = normalizeSipDisplayValue(contact.getSipNum());
        return StringUtils.isNotBlank(normalizedSelfSip)
                && StringUtils.isNotBlank(normalizedContactSip)
                && normalizedSelfSip.equalsIgnoreCase(normalizedContactSip);
    }

    /**
     * Clears and rebuilds the self identity. The SIP number is taken from the cached contact item,
     * then the session info, then the stored vCard; the vCard is also kept for the phone level.
     * The dial range UI is refreshed afterwards so it reflects the new values.
     */
    private void refreshSelfIdentityFromLocal() {
        selfBareJid = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).trim();
        selfUsername = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).trim();
        selfSipNum = "";
        selfVCardSnapshot = null;
        ContactItem cachedSelfContact = BelieveManager.getSessionManager().getMyContactItem();
        if (cachedSelfContact != null) {
            selfSipNum = StringUtils.defaultString(cachedSelfContact.getSip_num()).trim();
        }
        if (StringUtils.isBlank(selfSipNum) && StringUtils.isNotBlank(selfBareJid)) {
            JsonObject selfInfo = BelieveManager.getSessionManager().getBelieveInfo(selfBareJid);
            selfSipNum = StringUtils.defaultString(JsonUtils.getString(selfInfo, "SIP_NUM")).trim();
        }
        if (StringUtils.isNotBlank(selfBareJid)) {
            try {
                VCardInfo dbVcard = VCardInfoDAO.findByJid(selfBareJid);
                if (dbVcard != null) {
                    selfVCardSnapshot = dbVcard;
                    if (StringUtils.isBlank(selfSipNum)) {
                        selfSipNum = StringUtils.defaultString(dbVcard.getSipNum()).trim();
                    }
                }
            } catch (Exception ex) {
                logger.debug("[BelieveTrace][SipController] load self sip number from DB failed jid={}", selfBareJid, ex);
            }
        }
        updateDialRangeIdentity();
        updateDialPermissionTooltip();
        updateDialPermissionDescription();
        updateDialCallTypeFromInput();
    }

    /**
     * Order: a saved note for the number, then the name for a post-dial number, then the cache.
     * After that it tries vCard first name, nickname or id, then user JID, JID local part, and
     * finally the normalized number. A vCard refresh is queued when no first name or nickname was
     * found, and the result is cached even when empty.
     */
    private String resolveContactName(SipCallContactInfo contact) {
        String noteRemark = findNoteRemark(contact.getSipNum());
        if (StringUtils.isNotBlank(noteRemark)) {
            return noteRemark;
        }
        String postDialDisplay = extractPostDialDisplayNumber(contact.getSipNum());
        if (StringUtils.isNotBlank(postDialDisplay)) {
            return resolveSipNameOrNumber(postDialDisplay);
        }
        String cacheKey = StringUtils.defaultIfBlank(contact.getUserJidDomain(), contact.getSipNum());
        if (StringUtils.isBlank(cacheKey)) {
            return "";
        }
        String cached = contactNameCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        String resolved = "";
        boolean shouldFetchVCard = false;
        if (StringUtils.isNotBlank(contact.getUserJidDomain())) {
            try {
                VCardInfo info = VCardInfoDAO.findByJid(contact.getUserJidDomain());
                if (info != null) {
                    resolved = firstNonBlank(info.getFirstname(), info.getNickname(), info.getCivetId());
                    shouldFetchVCard = StringUtils.isBlank(firstNonBlank(info.getFirstname(), info.getNickname()));
                } else {
                    shouldFetchVCard = true;
                }
            } catch (Exception ex) {
                logger.debug("[BelieveTrace][SipController] resolveContactName failed jid={}", contact.getUserJidDomain(), ex);
                shouldFetchVCard = true;
            }
        }
        if (StringUtils.isBlank(resolved) && StringUtils.isNotBlank(contact.getUserJid())) {
            resolved = normalizeSipIdentityDisplay(contact.getUserJid());
        }
        if (StringUtils.isBlank(resolved) && StringUtils.isNotBlank(contact.getUserJidDomain())) {
            resolved = normalizeSipIdentityDisplay(StringCUtils.jidRemoveSuffix(contact.getUserJidDomain()));
        }
        if (StringUtils.isBlank(resolved)) {
            resolved = normalizeSipDisplayValue(contact.getSipNum());
        }
        if (shouldFetchVCard) {
            scheduleVCardRefresh(contact.getUserJidDomain(), cacheKey);
        }
        contactNameCache.put(cacheKey, StringUtils.defaultString(resolved));
        return resolved;
    }

    /**
     * Rewrites "sips:" as "sip:" before normalizing, so both forms display the same number.
     * Example: "sip:1001@host" gives "1001"; a value without a scheme is returned trimmed.
     */
    private String normalizeSipIdentityDisplay(String identity) {
        String normalized = StringUtils.trimToEmpty(identity);
        if (StringUtils.startsWithIgnoreCase(normalized, "sips:")) {
            return normalizeSipDisplayValue("sip:" + normalized.substring(5));
        }
        if (StringUtils.startsWithIgnoreCase(normalized, "sip:")) {
            return normalizeSipDisplayValue(normalized);
        }
        return normalized;
    }

    /**
     * Looks up a note first, then a name cached under "sip:" plus the number, then the vCard found
     * by number. A refresh is queued only when a non-self JID is known but nothing better than the
     * number was found.
     */
    private String resolveSipNameOrNumber(String sipNum) {
        String normalizedSip = normalizeSipDisplayValue(sipNum);
        if (StringUtils.isBlank(normalizedSip)) {
            return "";
        }
        String noteRemark = findNoteRemark(normalizedSip);
        if (StringUtils.isNotBlank(noteRemark)) {
            return noteRemark;
        }
        String cacheKey = "sip:" + normalizedSip;
        String cached = contactNameCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        String resolved = "";
        String resolvedJid = "";
        try {
            Optional<VCardInfo> bySip = VCardInfoDAO.findBySipNum(normalizedSip);
            if (bySip.isPresent()) {
                VCardInfo info = bySip.get();
                resolvedJid = StringUtils.trimToEmpty(info.getJid());
                resolved = firstNonBlank(
                        info.getFirstname(),
                        info.getNickname(),
                        info.getCivetId(),
                        StringCUtils.jidRemoveSuffix(resolvedJid)
                );
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] resolveSipNameOrNumber failed sipNum={}", normalizedSip, ex);
        }
        if (StringUtils.isBlank(resolved)) {
            resolved = normalizedSip;
        }
        contactNameCache.put(cacheKey, resolved);
        if (StringUtils.isNotBlank(resolvedJid)
                && !StringUtils.equalsIgnoreCase(resolvedJid, selfBareJid)
                && resolved.equals(normalizedSip)) {
            scheduleVCardRefresh(resolvedJid, cacheKey);
        }
        return resolved;
    }

    /**
     * Skips blank or self JIDs and any JID queued before. The callback clears both cache keys and
     * redraws on the FX thread, so names resolved from the fresh vCard appear without reloading
     * records.
     */
    private void scheduleVCardRefresh(String jid, String cacheKey) {
        boolean blankJid = StringUtils.isBlank(jid);
        boolean selfJid = !blankJid && jid.equalsIgnoreCase(selfBareJid);
        boolean firstRequested = !blankJid && vcardRefreshRequested.add(jid);
        boolean firstInFlight = firstRequested && vcardRefreshInFlight.add(jid);
        if (blankJid || selfJid || !firstRequested || !firstInFlight) {
            return;
        }
        BelieveAPI.refreshVCardAsync(jid, BelieveManager.getSessionManager().getSsoAccessToken(), fresh -> {
            vcardRefreshInFlight.remove(jid);
            contactNameCache.remove(cacheKey);
            contactNameCache.remove(jid);
            Platform.runLater(this::refreshVisibleNames);
        }, false);
    }

    /**
     * On a successful server sync the note cache is reloaded and every cached name is dropped,
     * since notes take precedence in names; a failed sync changes nothing.
     */
    private void syncNotesFromServerAsync() {
        Thread thread = new Thread(() -> {
            String username = StringUtils.defaultIfBlank(
                    BelieveManager.getSessionManager().getStrUserBareJid(),
                    BelieveManager.getSessionManager().getUsername()
            );
            if (BelieveAPI.syncSipCallNotes(username)) {
                Platform.runLater(() -> {
                    reloadNoteCache();
                    contactNameCache.clear();
                    refreshVisibleNames();
                });
            }
        }, "sip-call-note-sync");
        thread.setDaemon(true);
        thread.start();
    }

    private void reloadNoteCache() {
        sipNoteCache.clear();
        sipNoteCache.putAll(SipCallNoteDAO.findAllRemarkMapCached());
    }

    /**
     * Notes are looked up by normalized number, so "sip:8001@host" and "8001" find the same note.
     */
    private String findNoteRemark(String sipNum) {
        String normalizedSipNum = normalizeSipDisplayValue(sipNum);
        if (StringUtils.isBlank(normalizedSipNum)) {
            return "";
        }
        return StringUtils.defaultString(sipNoteCache.get(normalizedSipNum));
    }

    /**
     * Returns a fresh hydrated copy of the first non-self contact, or null when every contact is
     * self or the list is empty.
     */
    private SipCallContactInfo getPrimaryPeerContact(SipCallRecordInfo record) {
        for (SipCallContactInfo contact : safeContacts(record)) {
            if (contact != null && !isSelfContact(contact)) {
                return hydratePeerContact(contact);
            }
        }
        return null;
    }

    /**
     * Hydrates without the JID-from-number lookup and skips self and contacts with neither a JID
     * nor a callable number. Duplicates are dropped by JID, or by number when there is no JID.
     */
    private List<SipCallContactInfo> getCallablePeerContacts(SipCallRecordInfo record) {
        List<SipCallContactInfo> peers = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (SipCallContactInfo contact : safeContacts(record)) {
            SipCallContactInfo hydrated = hydratePeerContact(contact, false);
            if (hydrated == null) {
                continue;
            }
            if (isSelfContact(hydrated)) {
                continue;
            }
            String targetJid = StringUtils.trimToEmpty(hydrated.getUserJidDomain());
            String sipNumber = resolveCallableSipNumber(hydrated);
            if (StringUtils.isBlank(targetJid) && StringUtils.isBlank(sipNumber)) {
                continue;
            }
            String key = StringUtils.isNotBlank(targetJid)
                    ? "jid:" + targetJid.toLowerCase()
                    : "sip:" + sipNumber;
            if (seen.add(key)) {
                peers.add(hydrated);
            }
        }
        return peers;
    }

    /**
     * Each peer becomes a JID target when it can be called by JID, otherwise a manual number
     * target; duplicates by JID or normalized number are dropped, and a null list gives no
     * targets.
     */
    List<MultiCallInviteTarget> buildConferenceCallbackTargetsForRecord(List<SipCallContactInfo> callablePeers) {
        List<MultiCallInviteTarget> targets = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (SipCallContactInfo contact : callablePeers == null ? List.<SipCallContactInfo>of() : callablePeers) {
            if (contact == null) {
                continue;
            }
            if (canCallByJid(contact)) {
                String targetJid = StringUtils.trimToEmpty(contact.getUserJidDomain());
                String key = "jid:" + targetJid.toLowerCase();
                if (seen.add(key)) {
                    targets.add(MultiCallInviteTarget.contact(targetJid, resolveContactName(contact)));
                }
                continue;
            }
            String sipNumber = resolveCallableSipNumber(contact);
            if (StringUtils.isBlank(sipNumber)) {
                continue;
            }
            String key = "sip:" + normalizeSipDisplayValue(sipNumber);
            if (seen.add(key)) {
                targets.add(MultiCallInviteTarget.manualNumber(sipNumber));
            }
        }
        return targets;
    }

    private SipCallContactInfo findContactByJid(List<SipCallContactInfo> contacts, String targetJid) {
        if (contacts == null || StringUtils.isBlank(targetJid)) {
            return null;
        }
        for (SipCallContactInfo contact : contacts) {
            if (contact == null) {
                continue;
            }
            if (StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(contact.getUserJidDomain()), StringUtils.trimToEmpty(targetJid))) {
                return contact;
            }
        }
        return null;
    }

    /**
     * True when at least one peer can be reached by JID or by a callable number.
     */
    private boolean hasCallableRecordTargets(SipCallRecordInfo record) {
        for (SipCallContactInfo contact : getCallablePeerContacts(record)) {
            if (canCallByJid(contact) || StringUtils.isNotBlank(resolveCallableSipNumber(contact))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the resolved names, or falls back to the multi-party label when none resolve.
     */
    private String buildConferenceCallbackDisplayName(List<SipCallContactInfo> contacts) {
        List<String> names = new ArrayList<>();
        for (SipCallContactInfo contact : contacts) {
            String name = resolveContactName(contact);
            if (StringUtils.isNotBlank(name)) {
                names.add(name);
            }
        }
        return names.isEmpty() ? i18n("sip.call.multi", "多人通話") : String.join(", ", names);
    }

    private SipCallContactInfo hydratePeerContact(SipCallContactInfo source) {
        return hydratePeerContact(source, true);
    }

    /**
     * Copies the contact so lookups never change the record's own object. A missing number is
     * filled from the vCard for the JID; when asked, a missing JID and user JID are filled from
     * the vCard found by number. Lookup errors are logged and the partly filled copy is returned.
     */
    private SipCallContactInfo hydratePeerContact(SipCallContactInfo source, boolean hydrateJidFromSip) {
        if (source == null) {
            return null;
        }
        SipCallContactInfo resolved = new SipCallContactInfo();
        resolved.setRoomId(source.getRoomId());
        resolved.setSipNum(StringUtils.trimToEmpty(source.getSipNum()));
        resolved.setUserJid(source.getUserJid());
        resolved.setUserJidDomain(source.getUserJidDomain());
        resolved.setCallType(source.getCallType());
        resolved.setIs_dynamic(source.getIs_dynamic());

        try {
            if (StringUtils.isBlank(resolved.getSipNum()) && StringUtils.isNotBlank(resolved.getUserJidDomain())) {
                VCardInfo info = VCardInfoDAO.findByJid(resolved.getUserJidDomain());
                if (info != null) {
                    resolved.setSipNum(StringUtils.defaultIfBlank(resolved.getSipNum(), info.getSipNum()));
                }
            }
            if (hydrateJidFromSip
                    && StringUtils.isBlank(resolved.getUserJidDomain())
                    && StringUtils.isNotBlank(resolved.getSipNum())) {
                String lookupSipNum = normalizeSipDisplayValue(resolved.getSipNum());
                VCardInfoDAO.findBySipNum(lookupSipNum).ifPresent(info -> {
                    resolved.setUserJidDomain(StringUtils.defaultIfBlank(resolved.getUserJidDomain(), info.getJid()));
                    resolved.setUserJid(StringUtils.defaultIfBlank(resolved.getUserJid(), StringCUtils.jidRemoveSuffix(info.getJid())));
                });
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] hydratePeerContact failed sipNum={} jid={}", resolved.getSipNum(), resolved.getUserJidDomain(), ex);
        }
        return resolved;
    }

    /**
     * Requires a JID that is not self, not simply the SIP number, and a number without a post-dial
     * suffix.
     */
    private boolean canCallByJid(SipCallContactInfo contact) {
        if (contact == null) {
            return false;
        }
        if (isSyntheticSipOnlyJid(contact)) {
            return false;
        }
        if (hasPostDialSuffix(extractSipCallbackNumber(contact.getSipNum()))) {
            return false;
        }
        String targetJid = StringUtils.trimToEmpty(contact.getUserJidDomain());
        if (StringUtils.isBlank(targetJid)) {
            return false;
        }
        return StringUtils.isBlank(selfBareJid) || !StringUtils.equalsIgnoreCase(targetJid, selfBareJid);
    }

    private boolean hasDialDigit(String value) {
        String text = StringUtils.defaultString(value);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9') {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the user number, after normalization, equals the normalized SIP number. Example:
     * user JID "8001" with SIP "sip:8001@host" gives "8001" for both, so the JID is not treated as
     * a person.
     */
    private boolean isSyntheticSipOnlyJid(SipCallContactInfo contact) {
        if (contact == null) {
            return false;
        }
        String sipNumber = normalizeSipDisplayValue(contact.getSipNum());
        if (StringUtils.isBlank(sipNumber)) {
            return false;
        }
        String userNo = StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(contact.getUserJid()),
                StringCUtils.jidRemoveSuffix(StringUtils.trimToEmpty(contact.getUserJidDomain()))
        );
        String normalizedUserNo = normalizeSipDisplayValue(userNo);
        return StringUtils.isNotBlank(normalizedUserNo)
                && StringUtils.equalsIgnoreCase(normalizedUserNo, sipNumber);
    }

    /**
     * Keeps the full callback number, post-dial part included. It returns "" for the user's own
     * number without a suffix. Example: with self number 8001, "8001" gives "" while "8001,22" is
     * kept.
     */
    private String resolveCallableSipNumber(SipCallContactInfo contact) {
        if (contact == null) {
            return "";
        }
        String candidate = extractSipCallbackNumber(contact.getSipNum());
        if (StringUtils.isBlank(candidate)) {
            return "";
        }
        String primaryCandidate = extractSipDialNumber(candidate);
        if (!hasPostDialSuffix(candidate)
                && StringUtils.isNotBlank(selfSipNum)
                && StringUtils.equalsIgnoreCase(primaryCandidate, normalizeSipDisplayValue(selfSipNum))) {
            return "";
        }
        return candidate;
    }

    /**
     * Dials on the FX thread and reports async failures in the status line instead of a dialog;
     * the status names the contact when a display name is known.
     */
    private void startManualCallFromRecord(String sipNumber, String displayName) {
        if (!sipManager.isRuntimeSupported()) {
            UIManager.toast(getUnsupportedRuntimeMessage());
            return;
        }
        try {
            boolean needsRegistration = sipManager.getCallStateForUserDial("sipController.startManualCallFromRecord") != SipCallState.REGISTERED;
            sipManager.startManualCallAsync(sipNumber)
                    .whenComplete((ignored, error) -> {
                        if (error != null) {
                            Platform.runLater(() -> showStatus(resolveThrowableMessage(
                                    error,
                                    i18n("sip.manual.call.failed", "撥號失敗，請稍後再試。")
                            )));
                        }
                    });
            showStatus((needsRegistration
                    ? i18n("sip.manual.call.registering_then_dial", "正在完成 SIP 註冊後撥號：")
                    : i18n("sip.dial.calling", "撥號中：")) + StringUtils.defaultIfBlank(displayName, sipNumber));
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][SipController] startManualCallFromRecord failed sip={}", sipNumber, ex);
            showStatus(i18n("sip.manual.call.failed", "撥號失敗，請稍後再試。"));
        }
    }

    /**
     * A post-dial part takes precedence, so "8001,123" displays as "123". Otherwise the dial
     * number is extracted, for example "sip:8001@host" gives "8001". As a last resort quotes and
     * any post-dial suffix are stripped from the raw text.
     */
    private String normalizeSipDisplayValue(String raw) {
        String value = StringUtils.trimToEmpty(raw);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String postDialDisplay = extractPostDialDisplayNumber(value);
        if (StringUtils.isNotBlank(postDialDisplay)) {
            return postDialDisplay;
        }
        String parsed = extractSipDialNumber(value);
        if (StringUtils.isNotBlank(parsed)) {
            return parsed;
        }
        return stripPostDialSuffix(value.replace("\"", "").replace("'", "").trim());
    }

    /**
     * Keeps the whole callback value when it has a post-dial suffix, for example "8001,123";
     * otherwise it falls back to the normalized display value.
     */
    private String resolveRecordSipDisplayValue(String raw) {
        String callbackValue = extractPostDialCallbackDisplayValue(raw);
        if (StringUtils.isNotBlank(callbackValue)) {
            return callbackValue;
        }
        return normalizeSipDisplayValue(raw);
    }

    private String extractPostDialCallbackDisplayValue(String raw) {
        String callbackNumber = extractSipCallbackNumber(raw);
        if (!hasPostDialSuffix(callbackNumber)) {
            return "";
        }
        return StringUtils.trimToEmpty(callbackNumber);
    }

    /**
     * Returns the digits after the first "," or ";". A separator at the end gives "". Example:
     * "8001,123" gives "123" and "8001," gives "".
     */
    private String extractPostDialDisplayNumber(String raw) {
        String callbackNumber = extractSipCallbackNumber(raw);
        if (StringUtils.isBlank(callbackNumber)) {
            return "";
        }
        int separatorIndex = firstPostDialSeparatorIndex(callbackNumber);
        if (separatorIndex < 0 || separatorIndex >= callbackNumber.length() - 1) {
            return "";
        }
        String postDial = callbackNumber.substring(separatorIndex + 1);
        String display = postDial.replaceAll("[^0-9+*#]", "");
        return StringUtils.trimToEmpty(display);
    }

    private boolean hasPostDialSuffix(String value) {
        return firstPostDialSeparatorIndex(StringUtils.trimToEmpty(value)) >= 0;
    }

    /**
     * Inside a "sip:" URI the user part ends at ";", ">" or "@". Outside a URI, ";" becomes ","
     * and only digits, "+", "*", "#" and "," are kept. Example: "<sip:8001@host>" gives "8001" and
     * "8001;123" gives "8001,123".
     */
    private String extractSipCallbackNumber(String raw) {
        String value = StringUtils.trimToEmpty(raw);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String lower = value.toLowerCase();
        int sipIdx = lower.indexOf("sip:");
        if (sipIdx < 0) {
            return normalizeCallbackDialNumber(value);
        }

        String token = value.substring(sipIdx + 4);
        int semicolonIdx = token.indexOf(';');
        if (semicolonIdx >= 0) {
            token = token.substring(0, semicolonIdx);
        }
        int gtIdx = token.indexOf('>');
        if (gtIdx >= 0) {
            token = token.substring(0, gtIdx);
        }
        int atIdx = token.indexOf('@');
        if (atIdx >= 0) {
            token = token.substring(0, atIdx);
        }
        return normalizeCallbackDialNumber(token);
    }

    private String normalizeCallbackDialNumber(String value) {
        String cleaned = StringUtils.trimToEmpty(value)
                .replace("\"", "")
                .replace("'", "")
                .replace(';', ',');
        if (StringUtils.isBlank(cleaned)) {
            return "";
        }
        return cleaned.replaceAll("[^0-9+*#,]", "");
    }

    /**
     * Like the callback extraction but also removes any post-dial part and drops ",", leaving only
     * the number that is dialed first.
     */
    private String extractSipDialNumber(String raw) {
        String value = StringUtils.trimToEmpty(raw);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String lower = value.toLowerCase();
        int sipIdx = lower.indexOf("sip:");
        if (sipIdx >= 0) {
            String token = value.substring(sipIdx + 4);
            int semicolonIdx = token.indexOf(';');
            if (semicolonIdx >= 0) {
                token = token.substring(0, semicolonIdx);
            }
            int gtIdx = token.indexOf('>');
            if (gtIdx >= 0) {
                token = token.substring(0, gtIdx);
            }
            int atIdx = token.indexOf('@');
            if (atIdx >= 0) {
                token = token.substring(0, atIdx);
            }
            token = stripPostDialSuffix(token);
            String cleaned = token.replace("\"", "").replace("'", "").trim();
            return cleaned.replaceAll("[^0-9+*#]", "");
        }
        String cleaned = stripPostDialSuffix(value).replace("\"", "").replace("'", "").trim();
        String dial = cleaned.replaceAll("[^0-9+*#]", "");
        return StringUtils.isNotBlank(dial) ? dial : "";
    }

    private String stripPostDialSuffix(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        if (StringUtils.isBlank(normalized)) {
            return "";
        }
        int separatorIndex = firstPostDialSeparatorIndex(normalized);
        if (separatorIndex < 0) {
            return normalized;
        }
        return normalized.substring(0, separatorIndex).trim();
    }

    /**
     * Returns the earlier of the first "," and the first ";", or -1 when neither occurs.
     */
    private int firstPostDialSeparatorIndex(String value) {
        if (StringUtils.isBlank(value)) {
            return -1;
        }
        int commaIndex = value.indexOf(',');
        int semicolonIndex = value.indexOf(';');
        if (commaIndex < 0) {
            return semicolonIndex;
        }
        if (semicolonIndex < 0) {
            return commaIndex;
        }
        return Math.min(commaIndex, semicolonIndex);
    }

    /**
     * Any failure reading the style mode means light mode.
     */
    private boolean isDarkMode() {
        try {
            return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        } catch (Exception ex) {
            return false;
        }
    }

    private void applyDialogTheme(Dialog<?> dialog) {
        if (dialog == null) {
            return;
        }
        try {
            if (BelieveManager.getSessionManager().getStageGlobal() != null) {
                dialog.initOwner(BelieveManager.getSessionManager().getStageGlobal());
            }
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][SipController] init dialog owner failed", ex);
        }
        DialogPane pane = dialog.getDialogPane();
        pane.getStyleClass().add("myDialog");
        if (isDarkMode()) {
            pane.getStyleClass().add("dark-mode");
        }
        String cssFile = isDarkMode() ? "/util/DialogUtils-dark.css" : "/util/DialogUtils-light.css";
        URL cssUrl = SipController.class.getResource(cssFile);
        if (cssUrl != null) {
            pane.getStylesheets().add(cssUrl.toExternalForm());
        }
    }

    /**
     * Posted to the FX thread, so it hides the list and empty state and shows the loading pane on
     * the next pulse.
     */
    private void showLoading(String message) {
        Platform.runLater(() -> {
            loadingLabel.setText(message);
            recordsListView.setVisible(false);
            recordsListView.setManaged(false);
            loadingState.setVisible(true);
            loadingState.setManaged(true);
            emptyState.setVisible(false);
            emptyState.setManaged(false);
            listCountLabel.setText("0");
        });
    }

    private void showList() {
        loadingState.setVisible(false);
        loadingState.setManaged(false);
        emptyState.setVisible(false);
        emptyState.setManaged(false);
        recordsListView.setVisible(true);
        recordsListView.setManaged(true);
    }

    private void showEmpty(String title, String description) {
        loadingState.setVisible(false);
        loadingState.setManaged(false);
        recordsListView.setVisible(false);
        recordsListView.setManaged(false);
        emptyTitleLabel.setText(title);
        emptyDescLabel.setText(description);
        emptyState.setVisible(true);
        emptyState.setManaged(true);
    }

    /**
     * Also clears the detail panel, so no stale record stays selected beside the error.
     */
    private void showError(String title, String description) {
        showEmpty(title, description);
        updateDetailSelection(null);
    }

    private String formatDuration(int seconds) {
        int total = Math.max(seconds, 0);
        int hours = total / 3600;
        int minutes = (total % 3600) / 60;
        int remainSeconds = total % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, remainSeconds);
        }
        return String.format("%02d:%02d", minutes, remainSeconds);
    }

    /**
     * Example: 65 gives "65" followed by the localized seconds suffix; negative values show as 0.
     */
    private String formatDurationSeconds(int seconds) {
        return Math.max(0, seconds) + i18n("sip.records.seconds_suffix", " 秒");
    }

    private String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * A blank translation, a translation equal to the key, or any lookup error returns the
     * fallback text.
     */
    private String i18n(String key, String fallback) {
        try {
            String localized = BelieveManager.getI18nUtil().get(key);
            if (StringUtils.isBlank(localized) || key.equals(localized)) {
                return fallback;
            }
            return localized;
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Follows the cause chain while messages are blank and returns the first non-blank message, or
     * the fallback. Example: a wrapper with no message around a cause with a message returns the
     * cause's message.
     */
    private String resolveThrowableMessage(Throwable error, String fallback) {
        Throwable current = error;
        while (current != null && StringUtils.isBlank(current.getMessage())
                && current.getCause() != null) {
            current = current.getCause();
        }
        if (current != null && !StringUtils.isBlank(current.getMessage())) {
            return current.getMessage();
        }
        return fallback;
    }

    private void onDeleteNoteFailed(String noteSipNum, Task task, WorkerStateEvent event) {
        logger.warn("[BelieveTrace][SipController] delete call note failed sipNum={}", noteSipNum,
                task.getException());
        DialogUtils.showWarningDialog(i18n("sip.note.delete_failed", "通話備忘刪除失敗，請稍後再試"), isDarkMode());
    }

    /**
     * Removes the note under the raw number, drops all cached names and redraws, so titles fall
     * back to contact names.
     */
    private void onDeleteNoteSucceeded(String noteSipNum, WorkerStateEvent event) {
        sipNoteCache.remove(noteSipNum);
        contactNameCache.clear();
        logger.info("[BelieveTrace][SipController] delete call note sipNum={}", noteSipNum);
        refreshVisibleNames();
        showStatus(i18n("sip.note.deleted", "通話備忘已刪除"));
    }

    private void onSaveNoteFailed(String noteSipNum, Task task, WorkerStateEvent event) {
        logger.warn("[BelieveTrace][SipController] save call note failed sipNum={}", noteSipNum,
                task.getException());
        DialogUtils.showWarningDialog(i18n("sip.note.save_failed", "通話備忘儲存失敗，請稍後再試"), isDarkMode());
    }

    /**
     * Stores the note under the raw number and drops cached names, since notes are used as display
     * names, then redraws.
     */
    private void onSaveNoteSucceeded(String noteSipNum, String remark, WorkerStateEvent event) {
        sipNoteCache.put(noteSipNum, remark);
        contactNameCache.clear();
        SipCallNoteInfo noteInfo = SipCallNoteDAO.findBySipNum(noteSipNum);
        logger.info("[BelieveTrace][SipController] save call note sipNum={} uuid={}",
                noteSipNum, noteInfo == null ? "" : noteInfo.getUuid());
        refreshVisibleNames();
        showStatus(i18n("sip.note.saved", "通話備忘已更新"));
    }

    private void onQuickSearchFailed(String keyword, Task task, WorkerStateEvent event) {
        logger.warn("[BelieveTrace][SipController] searchSipContact failed keyword={}", keyword, task.getException());
        showStatus(i18n("sip.search.failed", "搜尋失敗，請稍後再試"));
    }

    /**
     * Ignores results from an older search or for text that no longer matches the field. Holding
     * results for this keyword prevents the text listener from clearing them. Switching to the ALL
     * tab is required because only that tab merges remote results.
     */
    private void onQuickSearchSucceeded(int generation, String keyword, Task task, WorkerStateEvent event) {
        if (generation != remoteSearchGeneration
                || !StringUtils.equalsIgnoreCase(keyword, StringUtils.trimToEmpty(searchField.getText()))) {
            logger.debug("[BelieveTrace][SipController][search] stale result ignored keyword={}", keyword);
            return;
        }
        List<SipCallRecordInfo> resultRecords = (List<SipCallRecordInfo>) task.getValue();
        remoteSearchKeyword = keyword;
        remoteSearchRecords.setAll(resultRecords == null ? List.of() : resultRecords);
        if (tabAllButton != null && !tabAllButton.isSelected()) {
            tabAllButton.setSelected(true);
        }
        applyFiltersAndSelection();
        if (remoteSearchRecords.isEmpty()) {
            showStatus(i18n("sip.search.none", "找不到可撥號聯絡人"));
        } else {
            showStatus(i18n("sip.search.result_count", "搜尋結果 ") + remoteSearchRecords.size());
        }
    }

    private void onDialPadKeyAction(String key, boolean[] longPressInsertedPause, ActionEvent event) {
        // A long press on "*" already inserted a pause; swallow the click that follows it
        if ("*".equals(key) && longPressInsertedPause[0]) {
            longPressInsertedPause[0] = false;
            event.consume();
            return;
        }
        dialInput.append(key);
        updateDialInputView();
    }

    /**
     * Called when the pointer leaves "*"; the timer stops only if no pause was inserted yet.
     */
    private static void onDialPadKeyReleased(boolean[] longPressInsertedPause, PauseTransition longPressTimer, MouseEvent event) {
        if (!longPressInsertedPause[0]) {
            longPressTimer.stop();
        }
    }

    private static void stopLongPressTimer(PauseTransition longPressTimer, MouseEvent event) {
        longPressTimer.stop();
    }

    /**
     * Only a primary press arms the long-press timer and resets the flag for this press.
     */
    private static void onDialPadKeyDown(boolean[] longPressInsertedPause, PauseTransition longPressTimer, MouseEvent event) {
        if (event.isPrimaryButtonDown()) {
            longPressInsertedPause[0] = false;
            longPressTimer.playFromStart();
        }
    }

    /**
     * Runs when "*" is held 650 ms: appends a "," pause and sets the flag so the click on release
     * does not also add "*".
     */
    private void onStarLongPressed(boolean[] longPressInsertedPause, ActionEvent event) {
        longPressInsertedPause[0] = true;
        dialInput.append(',');
        updateDialInputView();
        logger.info("[BelieveTrace][SipController][manualDial] star long press inserted pause current={}", dialInput);
    }

    private void onDialGuideClicked(ActionEvent event) {
        openSipApplicationGuideFromDialRange();
    }

    private void onDialRangeButtonClicked(ActionEvent event) {
        toggleDialPermissionView();
    }

    /**
     * Handles selection by the user only; programmatic changes are skipped by the syncing flag. An
     * unknown label maps to type 1.
     */
    private void onDialRangeChanged(ObservableValue obs, String oldValue, String newValue) {
        if (syncingDialRangeSelection || StringUtils.isBlank(newValue)) {
            return;
        }
        int callType = resolveDialCallTypeByLabel(newValue);
        if (callType > 0) {
            selectedDialCallType = callType;
            updateDialPermissionTooltip();
        }
    }

    /**
     * Moves the key filter from the old scene to the new one, so dial keys work in whatever window
     * the root is in.
     */
    private void onDialPadSceneChanged(ObservableValue obs, Scene oldScene, Scene newScene) {
        if (oldScene != null && oldScene == registeredDialPadScene) {
            oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, dialPadKeyHandler);
            registeredDialPadScene = null;
        }
        if (newScene != null) {
            newScene.addEventFilter(KeyEvent.KEY_PRESSED, dialPadKeyHandler);
            registeredDialPadScene = newScene;
        }
    }

    /**
     * Wired to the cancel button; it restores the note view from the cache and discards editor
     * text.
     */
    private void onRefreshNoteClicked(ActionEvent event) {
        refreshDetailNoteState();
    }

    private void onSaveNoteClicked(ActionEvent event) {
        saveNoteForCurrentDetail();
    }

    private void onDeleteNoteClicked(ActionEvent event) {
        deleteNoteForCurrentDetail();
    }

    /**
     * Seeds the editor with the note currently shown.
     */
    private void onEditNoteClicked(ActionEvent event) {
        showNoteEditorState(detailNoteContentLabel.getText());
    }

    private void onAddNoteClicked(ActionEvent event) {
        showNoteEditorState("");
    }

    private void onAddFriendClicked(ActionEvent event) {
        addFriendForCurrentDetail();
    }

    private void onMessageClicked(ActionEvent event) {
        openMessageForCurrentDetail();
    }

    private void onCallClicked(ActionEvent event) {
        triggerCallForCurrentDetail();
    }

    private void onManualDialClicked(ActionEvent event) {
        startManualDial();
    }

    private void onDialFieldChanged(ObservableValue obs, String oldValue, String newValue) {
        syncDialInputFromField(newValue);
    }

    private void onManualDialActionClicked(ActionEvent event) {
        startManualDial();
    }

    private void onBackspaceClicked(ActionEvent event) {
        deleteLastDialDigit();
    }

    private void onCloseDialPadClicked(ActionEvent event) {
        hideDialPadOverlay();
    }

    private void onOpenDialPadClicked(ActionEvent event) {
        showDialPadOverlay();
    }

    private void onToggleDialPadClicked(ActionEvent event) {
        toggleDialPadOverlay();
    }

    private void onDetailSelectionChanged(ObservableValue obs, SipCallRecordInfo old, SipCallRecordInfo now) {
        updateDetailSelection(now);
    }

    /**
     * Primes focus only the first time the field gains focus.
     */
    private void onSearchFocusChanged(ObservableValue obs, Boolean wasFocused, Boolean isFocused) {
        if (isFocused && !searchInputPrimed) {
            primeSearchInputContext();
        }
    }

    private void onSearchActionClicked(ActionEvent event) {
        quickSearchAndCall();
    }

    /**
     * Remote results are dropped as soon as the text differs from their keyword, ignoring case.
     * The increment also makes any in-flight search result stale.
     */
    private void onSearchTextChanged(ObservableValue obs, String old, String now) {
        String normalized = StringUtils.trimToEmpty(now);
        if (!StringUtils.equalsIgnoreCase(normalized, remoteSearchKeyword)) {
            remoteSearchRecords.clear();
            remoteSearchKeyword = "";
            remoteSearchGeneration++;
        }
        applyFiltersAndSelection();
    }

    /**
     * Clicking the selected toggle deselects it; reselecting ALL keeps one tab selected, and that
     * change calls this listener again, which then filters.
     */
    private void onTabChanged(ObservableValue obs, Toggle old, Toggle now) {
        if (now == null) {
            tabAllButton.setSelected(true);
            return;
        }
        applyFiltersAndSelection();
    }

    /**
     * Keeps the clip rectangle the same size as the avatar's fit size.
     */
    private static void onAvatarClipHeightChanged(Rectangle clip, ObservableValue obs, Number oldV, Number newV) {
        clip.setHeight(newV.doubleValue());
    }

    private static void onAvatarClipWidthChanged(Rectangle clip, ObservableValue obs, Number oldV, Number newV) {
        clip.setWidth(newV.doubleValue());
    }

    private static void onAvatarClipHeightUpdated(Rectangle clip, ObservableValue obs, Number oldV, Number newV) {
        clip.setHeight(newV.doubleValue());
    }

    private static void onAvatarClipWidthUpdated(Rectangle clip, ObservableValue obs, Number oldV, Number newV) {
        clip.setWidth(newV.doubleValue());
    }

    /**
     * Each size change of a workspace pane, or of the pad itself, re-clamps the pad.
     */
    private void onDialPadWidthChanged(ObservableValue obs, Number oldValue, Number newValue) {
        keepDialPadOverlayInsideBounds();
    }

    private void onDialPadHeightChanged(ObservableValue obs, Number oldValue, Number newValue) {
        keepDialPadOverlayInsideBounds();
    }

    private void onDialPadBoundsChanged(ObservableValue obs, Bounds oldBounds, Bounds newBounds) {
        keepDialPadOverlayInsideBounds();
    }

    // =========================================================================
    // Cell 工厂
    // =========================================================================

    private ListCell createTextRecordCell(ListView listView) {
        // Builds a new wrapping label for each update, so long history lines wrap instead of
        // scrolling sideways.
        return new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    Label label = new Label(item);
                    label.getStyleClass().add("sip-history-item");
                    label.setWrapText(true);
                    setGraphic(label);
                    setText(null);
                    setStyle("-fx-background-color: transparent; -fx-padding: 4 0 4 0;");
                }
            }
        };
    }

    private ListCell createRecordCell(ListView listView) {
        return new SipRecordCell();
    }

    /**
     * Rebuilds the whole row graphic on each update, including a synchronous avatar load, so the
     * row always shows the record's current display fields.
     */
    private final class SipRecordCell extends ListCell<SipCallRecordInfo> {

        @Override
        protected void updateItem(SipCallRecordInfo item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                setStyle("-fx-background-color: transparent; -fx-padding: 0;");
                return;
            }

            Label titleLabel = new Label(StringUtils.defaultIfBlank(item.getDisplayTitle(), i18n("sip.records.unknown", "未知通話")));
            titleLabel.getStyleClass().add("sip-record-title");
            titleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            titleLabel.setMinWidth(0);
            titleLabel.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(titleLabel, Priority.ALWAYS);

            Label timeLabel = new Label(StringUtils.defaultString(item.getDisplayTimeText()));
            timeLabel.getStyleClass().add("sip-record-time");
            timeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            timeLabel.setAlignment(Pos.CENTER_RIGHT);
            timeLabel.setMinWidth(Region.USE_PREF_SIZE);
            timeLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
            timeLabel.setMaxWidth(112);

            HBox header = new HBox(8, titleLabel, timeLabel);
            header.setAlignment(Pos.CENTER_LEFT);
            header.setMinWidth(0);

            Label statusText = new Label(StringUtils.defaultString(item.getDisplayStatusText()));
            statusText.getStyleClass().add("sip-record-status");
            statusText.setTextOverrun(OverrunStyle.ELLIPSIS);
            statusText.setMaxWidth(Double.MAX_VALUE);
            // Missed records color their status line with the theme error color.
            if (isMissedRecord(item)) {
                statusText.setStyle("-fx-text-fill: -color-error;");
            }

            Label subtitleText = new Label(StringUtils.defaultString(item.getDisplaySubtitle()));
            subtitleText.getStyleClass().add("sip-record-subtitle");
            subtitleText.setWrapText(true);
            subtitleText.setMaxWidth(Double.MAX_VALUE);

            VBox card = new VBox(6, header, statusText);
            // The subtitle row is added only when there is text, so records without a subtitle
            // stay two lines tall.
            if (StringUtils.isNotBlank(item.getDisplaySubtitle())) {
                card.getChildren().add(subtitleText);
            }
            card.getStyleClass().add("sip-record-card");
            card.setMinWidth(0);
            HBox.setHgrow(card, Priority.ALWAYS);

            StackPane avatarWrap = buildRecordAvatar(item);
            HBox row = new HBox(10, avatarWrap, card);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setMinWidth(0);

            StackPane wrapper = new StackPane(row);
            wrapper.setAlignment(Pos.CENTER_LEFT);
            wrapper.setPadding(new Insets(0, 0, 2, 0));
            wrapper.setMinWidth(0);
            // Binding the wrapper to the cell width minus 4 px makes long titles shrink and
            // ellipsize instead of widening the list.
            wrapper.maxWidthProperty().bind(Bindings.max(0, widthProperty().subtract(4)));
            wrapper.prefWidthProperty().bind(Bindings.max(0, widthProperty().subtract(4)));

            setText(null);
            setGraphic(wrapper);
            setStyle("-fx-background-color: transparent; -fx-padding: 0 2 0 1;");
        }

        /**
         * A post-dial avatar is tried first, then the primary peer's; the initial letter stays
         * visible unless an image loads without error.
         */
        private StackPane buildRecordAvatar(SipCallRecordInfo item) {
            StackPane wrap = new StackPane();
            wrap.getStyleClass().add("sip-record-avatar-wrap");

            Label fallback = new Label("?");
            fallback.getStyleClass().add("sip-record-avatar-text");
            String title = StringUtils.defaultIfBlank(item.getDisplayTitle(), i18n("sip.records.unknown", "未知通話"));
            fallback.setText(StringUtils.isBlank(title) ? "?" : title.substring(0, 1));

            ImageView avatarImage = new ImageView();
            avatarImage.setFitWidth(36);
            avatarImage.setFitHeight(36);
            avatarImage.setPreserveRatio(false);
            avatarImage.setSmooth(true);

            Rectangle clip = new Rectangle(36, 36);
            clip.setArcWidth(10);
            clip.setArcHeight(10);
            avatarImage.setClip(clip);

            avatarImage.setVisible(false);
            avatarImage.setManaged(false);

            AvatarTarget avatarTarget = resolvePostDialAvatarTarget(item);
            if (!avatarTarget.hasAvatar()) {
                avatarTarget = resolveAvatarTarget(getPrimaryPeerContact(item));
            }
            if (avatarTarget.hasAvatar()) {
                try {
                    Image avatar = BelieveManager.getSessionManager().getCacheImageIcon(avatarTarget.jid(), avatarTarget.avatarPath());
                    if (avatar != null && !avatar.isError()) {
                        avatarImage.setImage(avatar);
                        avatarImage.setVisible(true);
                        avatarImage.setManaged(true);
                        fallback.setVisible(false);
                        fallback.setManaged(false);
                    }
                } catch (Exception ex) {
                    logger.debug("[BelieveTrace][SipController] buildRecordAvatar failed jid={} path={}",
                            avatarTarget.jid(), avatarTarget.avatarPath(), ex);
                }
            }

            wrap.getChildren().addAll(fallback, avatarImage);
            return wrap;
        }
    }

    // =========================================================================
    // 通话状态监听
    // =========================================================================

    private void onSipStateTick(ActionEvent event) {
        // Reacts only to a state change. When a call ends, the dial input is cleared and, if the
        // page is showing, records are reloaded through a full activation so the finished call
        // appears.
        SipCallState current = sipManager.getCallState();
        if (current == lastObservedCallState) {
            return;
        }

        boolean wasInCall = isCallActiveState(lastObservedCallState);
        boolean nowInCall = isCallActiveState(current);
        lastObservedCallState = current;

        if (wasInCall && !nowInCall) {
            // 通话结束: 清空拨号输入，页面可见时重新刷新
            clearDialPadInput();
            if (pageActive) {
                onPageActivated();
            }
        }
    }

}
