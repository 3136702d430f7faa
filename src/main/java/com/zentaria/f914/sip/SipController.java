package com.zentaria.f914.sip;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.SipCallContactInfo;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.models.VCardInfo;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipController {

    private static final Logger logger = LoggerFactory.getLogger(SipController.class);

    private static final List<DateTimeFormatter> SIP_RECORD_TIME_FORMATTERS = List.of(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
    );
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
    @FXML private ComboBox<String> dialRangeComboBox;
    @FXML private VBox dialRangeDescPane;
    @FXML private TextFlow dialRangeDescFlow;
    @FXML private TextField dialNumberField;
    @FXML private GridPane dialPadGrid;
    @FXML private Button dialOverlayCloseButton;
    @FXML private Button dialDeleteButton;
    @FXML private Button dialCallButton;

    @FXML private VBox detailPaneContainer;
    @FXML private VBox detailEmptyState;
    @FXML private Label detailEmptyTitleLabel;
    @FXML private Label detailEmptyDescLabel;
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

    private final ObservableList<SipCallRecordInfo> records = FXCollections.observableArrayList();
    private final ObservableList<SipCallRecordInfo> filteredRecords = FXCollections.observableArrayList();
    private final ObservableList<SipCallRecordInfo> remoteSearchRecords = FXCollections.observableArrayList();
    private final ObservableList<String> detailHistoryItems = FXCollections.observableArrayList();

    private final Map<String, String> contactNameCache = new ConcurrentHashMap<>();
    private final Map<String, String> sipNoteCache = new ConcurrentHashMap<>();
    private final Set<String> vcardRefreshInFlight = ConcurrentHashMap.newKeySet();
    private final Set<String> vcardRefreshRequested = ConcurrentHashMap.newKeySet();
    private final Set<String> pendingFriendRequests = ConcurrentHashMap.newKeySet();
    private final SipManager sipManager = SipManager.getInstance();
    private final SipCallRecordRepository callRecordRepository = SipCallRecordRepository.getInstance();
    /**
     * Identity fields are written from background callbacks and read on the FX thread, hence
     * volatile.
     */
    private volatile String selfBareJid = "";
    private volatile String selfUsername = "";
    private volatile String selfSipNum = "";
    private volatile VCardInfo selfVCardSnapshot;
    private volatile boolean loadingRecords;
    // Bumped on every activation/deactivation so stale async results are ignored
    private volatile long recordActivationGeneration;
    private volatile boolean disposed;

    /**
     * pageActive and currentRecordOwnerScope are read and written only on the FX thread.
     */
    private boolean pageActive;
    private String currentRecordOwnerScope = "";
    private SipCallState lastObservedCallState = SipCallState.IDLE;

    private Timeline sipStateWatcher;

    private final StringBuilder dialInput = new StringBuilder();
    /**
     * Dial call type shown as selected until the range selector changes it.
     */
    private int selectedDialCallType = 1;
    private boolean syncingDialRangeSelection;
    private boolean syncingDialNumberField;
    private Tooltip dialRangeTooltip;
    private volatile String dialRangeAvatarRequestKey = "";

    private ToggleGroup tabGroup;
    private StackPane externalRightPane;
    private StackPane dialPadOverlayHost;
    private Scene registeredDialPadScene;
    private final EventHandler<KeyEvent> dialPadKeyHandler = this::handleDialPadKeyPressed;
    private final EventHandler<MouseEvent> dialPadDismissMouseHandler = this::handleDialPadDismissMousePressed;
    private double dialPadDragAnchorSceneX;
    private double dialPadDragAnchorSceneY;
    private double dialPadDragStartX;
    private double dialPadDragStartY;
    private boolean dialPadDragArmed;
    private boolean dialPadDragMoved;
    private boolean dialPadOverlayHostDismissInstalled;
    private boolean dialPadOverlayPositionInitialized;

    private SipCallRecordInfo currentDetailRecord;
    private SipCallContactInfo currentDetailContact;
    private boolean currentDetailIsContact;
    private boolean currentDetailHasValidEmployeeId;
    private boolean currentDetailCanAddFriend;
    private boolean currentDetailIsFriend;
    private volatile boolean addFriendInFlight;

    private boolean searchInputPrimed;
    private String remoteSearchKeyword = "";
    private int remoteSearchGeneration;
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
        attachDetailPaneToRightColumn();
        startSipStateWatcher();
        refreshSelfIdentityFromLocal();
    }

    /**
     * Called from any thread with a list already committed to storage; the refresh runs on the FX
     * thread and is applied only while the page is active, not disposed, and the session's owner
     * scope still matches the one this page loaded for. Otherwise the list is dropped, so another
     * account's records never show here.
     */
    public static void refreshOpenRecordPanel(List<SipCallRecordInfo> committedRecords) {
        // Read the volatile field once so a concurrent dispose clearing it cannot null the
        // controller between the check and its use.
        SipController controller = activeController;
        if (controller == null) {
            return;
        }
        Runnable refreshTask = () -> {
            Optional<String> activeOwner = controller.resolveCurrentOwnerScope();
            if (!activeOwner.isEmpty()
                    && StringUtils.equals(activeOwner.get(), controller.currentRecordOwnerScope)
                    && controller.pageActive
                    && !controller.disposed) {
                controller.applyCommittedRecordSnapshot(committedRecords);
            }
        };
        if (Platform.isFxApplicationThread()) {
            refreshTask.run();
        } else {
            Platform.runLater(refreshTask);
        }
    }

    public void onPageActivated() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::onPageActivated);
            return;
        }
        if (disposed) {
            return;
        }
        refreshSelfIdentityFromLocal();
        Optional<String> ownerScope = resolveCurrentOwnerScope();
        // Without an owner scope there is no key to load records under, so the page shows an error
        // and does not become the active controller.
        if (ownerScope.isEmpty()) {
            loadingRecords = false;
            showError(i18n("sip.records.load_failed", "載入失敗"),
                    i18n("sip.records.load_failed_desc", "目前無法取得通話記錄，請稍後再試。"));
            return;
        }
        activeController = this;
        pageActive = true;
        // Every async result below captures this number; any later activation, deactivation or
        // dispose bumps it, so replies from an earlier activation are discarded in
        // isCurrentRecordActivation.
        long generation = ++recordActivationGeneration;
        String owner = ownerScope.get();
        // A different owner scope means another account or server environment, so rows from the
        // previous owner are cleared before anything new arrives; the same owner keeps its rows on
        // screen during the refresh.
        if (!StringUtils.equals(owner, currentRecordOwnerScope)) {
            currentRecordOwnerScope = owner;
            records.clear();
            remoteSearchRecords.clear();
        }
        reloadNoteCache();
        syncNotesFromServerAsync();
        if (!records.isEmpty()) {
            loadingRecords = false;
            showList();
            showStatus(i18n("sip.records.refreshing", "正在更新通話記錄..."));
        } else {
            loadingRecords = false;
            updateListState();
            showStatus(i18n("sip.records.refreshing", "正在更新通話記錄..."));
        }
        String username = resolveCurrentRecordUsername();
        // Local snapshot first, then the remote refresh is started only after the local load
        // completes, success or not. The local result therefore usually reaches the FX queue
        // before the remote one, and a failed local load still lets the remote refresh run.
        callRecordRepository.loadLocal(owner)
                .whenComplete((snapshot, loadError) -> {
                    if (loadError == null) {
                        Platform.runLater(() -> applyLocalRecordSnapshot(generation, owner, snapshot));
                    } else {
                        logger.warn("[BelieveTrace][SipController] load local SIP call snapshot failed", loadError);
                    }
                    // A synchronous throw from refresh is routed into the same failure path as an
                    // asynchronous error, so the status line is still updated.
                    try {
                        callRecordRepository.refresh(owner, username)
                                .whenComplete((result, refreshError) ->
                                        Platform.runLater(() -> applyRemoteRecordResult(generation, owner, result, refreshError)));
                    } catch (RuntimeException error) {
                        Platform.runLater(() -> applyRemoteRecordResult(generation, owner, null, error));
                    }
                });
    }

    public void onPageDeactivated() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::onPageDeactivated);
            return;
        }
        pageActive = false;
        // Bumping both generations makes in-flight record loads and remote searches from this
        // activation drop their results when they return.
        recordActivationGeneration++;
        remoteSearchGeneration++;
    }

    /**
     * Safe to call more than once; only the first call on the FX thread tears down. It stops the
     * watcher, removes the scene and overlay event filters, and clears the static reference only
     * if it still points at this instance, so a newer controller stays registered.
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

    /**
     * Always false at present, so applyLocalRecordSnapshot never switches to the loading state and
     * always applies the cached snapshot.
     */
    static boolean shouldShowInitialLoading(SipCallRecordRepository.LocalSnapshot snapshot) {
        return false;
    }

    private void applyLocalRecordSnapshot(
            long generation,
            String owner,
            SipCallRecordRepository.LocalSnapshot snapshot) {
        // A null snapshot leaves the current rows and status untouched.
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

    private void applyRemoteRecordResult(
            long generation,
            String owner,
            SipCallRecordRepository.RefreshResult result,
            Throwable refreshError) {
        if (!isCurrentRecordActivation(generation, owner)) {
            return;
        }
        // A null result without an error is treated the same as a failed refresh.
        if (refreshError != null || result == null) {
            loadingRecords = false;
            showRecordRefreshFailure();
            return;
        }
        // Only UPDATED replaces rows unconditionally. For any other status the server copy is used
        // only when nothing is shown yet, and a failure status is still reported, e.g. "cached
        // only" when rows exist or an error when the list is empty.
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
     * Shared path for every source (local cache, remote refresh, external commit). Records are
     * sanitized and enriched before setAll, so the list never shows raw entries, and filters and
     * selection are reapplied afterwards.
     */
    private void applyCommittedRecordSnapshot(List<SipCallRecordInfo> committedRecords) {
        List<SipCallRecordInfo> localRecords = sanitizeRecords(committedRecords);
        enrichDisplayFields(localRecords);
        records.setAll(localRecords);
        loadingRecords = false;
        applyFiltersAndSelection();
    }

    private void showRecordRefreshFailure() {
        if (records.isEmpty()) {
            showError(i18n("sip.records.load_failed", "載入失敗"),
                    i18n("sip.records.load_failed_desc", "目前無法取得通話記錄，請稍後再試。"));
        } else {
            showStatus(i18n("sip.records.cached_only", "目前顯示本地快取，遠端更新失敗。"));
        }
    }

    /**
     * True only while this controller is live and active and both the generation and owner scope
     * match the ones captured when the async call started; either mismatch means the result is
     * stale.
     */
    private boolean isCurrentRecordActivation(long generation, String owner) {
        return !disposed
                && pageActive
                && generation == recordActivationGeneration
                && StringUtils.equals(owner, currentRecordOwnerScope);
    }

    private Optional<String> resolveCurrentOwnerScope() {
        SessionManager session = BelieveManager.getSessionManager();
        return SipCallRecordOwnerScope.from(
                session.getServerEnv(),
                session.getStrUserBareJid(),
                session.getUsername());
    }

    /**
     * Prefers the trimmed bare JID and falls back to the trimmed username when the JID is blank;
     * the result may be empty if both are blank.
     */
    private String resolveCurrentRecordUsername() {
        SessionManager session = BelieveManager.getSessionManager();
        return StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(session.getStrUserBareJid()),
                StringUtils.trimToEmpty(session.getUsername()));
    }

    /**
     * Polls the call state every 800 ms on the FX thread, because Timeline handlers run there. Any
     * previous watcher is stopped first so a second call does not leave two timelines polling. The
     * baseline state is captured before play so the first tick compares against the current state.
     */
    private void startSipStateWatcher() {
        if (sipStateWatcher != null) {
            sipStateWatcher.stop();
        }
        lastObservedCallState = sipManager.getCallState();
        sipStateWatcher = new Timeline(new KeyFrame(Duration.millis(800),
                event -> _lambda$startSipStateWatcher$6(event)));
        sipStateWatcher.setCycleCount(Timeline.INDEFINITE);
        sipStateWatcher.play();
    }

    private boolean isCallActiveState(SipCallState state) {
        return state == SipCallState.OUTGOING
                || state == SipCallState.INCOMING
                || state == SipCallState.CONNECTED;
    }

    /**
     * Skips the view update when there is nothing to clear.
     */
    private void clearDialPadInput() {
        if (dialInput.length() == 0) {
            return;
        }
        dialInput.setLength(0);
        updateDialInputView();
    }

    /**
     * The detail pane and dial pad overlay depend on the right pane, so both are re-attached
     * whenever it is set. This may happen after initialize.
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
        // The floating button shows no text, so its tooltip and accessible text carry the label
        // instead.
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
        // The status line starts hidden and unmanaged so it takes no layout space until a status
        // is shown. minWidth 0 with ellipsis lets long text shrink instead of widening the column.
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
        // An empty Pane hides the default "no content" text; empty and loading states are shown by
        // the separate emptyState and loadingState boxes.
        recordsListView.setPlaceholder(new Pane());
        recordsListView.setFocusTraversable(false);
        recordsListView.setCellFactory(listView -> _lambda$setupListViews$7(listView));

        applyRoundedAvatarClip();

        detailHistoryListView.setItems(detailHistoryItems);
        detailHistoryListView.setFocusTraversable(false);
        detailHistoryListView.setPlaceholder(new Label(i18n("sip.history.empty", "尚無此聯絡人的歷史通話")));
        detailHistoryListView.setCellFactory(listView -> _lambda$setupListViews$8(listView));
    }

}
