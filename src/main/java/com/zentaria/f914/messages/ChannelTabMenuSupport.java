/*
 * Shows a bar of channel tab buttons for one civetNo and loads its menu data from the
 * ChannelTabMenuDAO table first, calling BelieveAPI when the rows are missing, broken, older than
 * 24 hours or a refresh is forced. DB reads run on a background thread, while API results are
 * saved and rendered inside Platform.runLater, and failures fall back to the DB rows or to the
 * tabs already shown. A generation counter shared by loadTabMenu, clearTabMenu and dispose lets
 * only the newest request reach the UI. Clicking a tab opens a popup of its sub menus, or of the
 * tab itself when it has none. Choosing an item reports the click and passes its URL, message or
 * filter payload to TabActionListener, which is also told whether the menu is showing.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.dao.ChannelTabMenuDAO;
import com.zentaria.f914.models.ChannelTabMenu;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ImageCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel Tab Menu manager UI overview
 */
final class ChannelTabMenuSupport {

    /**
     * Callbacks through which menu actions leave this class; every call is skipped when the
     * listener passed to the constructor is null.
     */
    interface TabActionListener {
        void onUrlAction(String url);

        void onMessageAction(String message);

        void onFilterAction(String filter);

        /**
         * Called with true only after tabs are rendered, and with false whenever the container is
         * hidden, cleared or disposed.
         */
        void onMenuAvailabilityChanged(boolean hasMenuItems);
    }

    private static final Logger logger = LoggerFactory.getLogger(ChannelTabMenuSupport.class);

    /**
     * Caps the number of tab buttons in the bar; allTabs may still hold more entries than are
     * shown.
     */
    private static final int MAX_VISIBLE_TABS = 8;

    private final HBox tabMenuBox;
    private final VBox tabMenuContainer;
    private final FlowPane channelContentBox;
    private final TabActionListener actionListener;

    /**
     * Tab list behind the current bar, replaced whenever DB, API or fallback data is rendered and
     * emptied by clearTabMenu and dispose.
     */
    private final List<ChannelTabMenu> allTabs = new ArrayList<>();
    /**
     * Position of the selected button among tabMenuBox children, or -1 when none is selected;
     * renderTabs resets it because the buttons are rebuilt.
     */
    private int selectedTabIndex = -1;
    private String currentPublicId = "";
    /**
     * Popup now open, or null; kept so that a new popup, hideContainer or a chosen item can close
     * the previous one first.
     */
    private ContextMenu subMenuPopup;

    /**
     * Once set by dispose it is never cleared, so later loads return at once and pending callbacks
     * stop.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Each load, clear and dispose increments this; async work remembers the value it started with
     * and drops its result once the value has moved on.
     */
    private final AtomicLong menuRequestGeneration = new AtomicLong();

    ChannelTabMenuSupport(HBox tabMenuBox,
                          VBox tabMenuContainer,
                          FlowPane channelContentBox,
                          TabActionListener listener) {
        this.tabMenuBox = tabMenuBox;
        this.tabMenuContainer = tabMenuContainer;
        this.channelContentBox = channelContentBox;
        this.actionListener = listener;
    }

    /**
     * Load Channel Tab Menu (DB First + API Fallback)
     * <p>
     * Flow:
     * 1. load menus for civetNo from DB
     * 2. data older than 24 hours (or broken hierarchy) is refreshed from API
     * 3. DB empty -> fetch from API
     * 4. API failed -> use old DB data
     * 5. No data -> hide Tab Menu
     */
    void loadTabMenu(String civetNo) {
        loadTabMenu(civetNo, false);
    }

    void refreshTabMenuFromApi(String civetNo) {
        loadTabMenu(civetNo, true);
    }

    /**
     * forceApiRefresh makes the API call mandatory and, when the API yields nothing and no DB rows
     * exist, lets the tabs already shown stay in place.
     */
    private void loadTabMenu(String civetNo, boolean forceApiRefresh) {
        if (disposed.get()) {
            return;
        }

        // A blank id hides the bar at once without bumping the generation, so a load already in
        // flight for another id can still render afterwards.
        if (civetNo == null || civetNo.isBlank()) {
            logger.warn("[BelieveTrace][ChannelTabMenu][loadTabMenu] civetNo is empty, hiding menu");
            hideContainer();
            notifyMenuAvailability(false);
            return;
        }

        // Example: a load for id A takes generation 3, then a load for id B takes 4; every later
        // check in A's chain sees 4 and discards A's data.
        final long requestGeneration = menuRequestGeneration.incrementAndGet();
        logger.info("[BelieveTrace][ChannelTabMenu][loadTabMenu] start civetNo={} forceApiRefresh={} generation={}", civetNo, forceApiRefresh, requestGeneration);

        // Read DB in the background; call API when needed
        CompletableFuture.runAsync(() -> {
            // Checked again here because another load or a clear may have run before this task was
            // picked up by the common pool.
            if (!isCurrentRequest(requestGeneration)) {
                return;
            }
            try {
                // dbMenus is kept even when the API is called, so it can serve as the fallback if
                // the API fails or returns an empty list.
                List<ChannelTabMenu> dbMenus = ChannelTabMenuDAO.findByPublicId(civetNo);

                boolean hasDbData = !dbMenus.isEmpty();
                // Any one of forced refresh, empty DB, broken hierarchy or expired rows is enough
                // to call the API; the checks only ever turn this flag on.
                boolean needApiCall = forceApiRefresh;

                if (forceApiRefresh) {
                    logger.info("[BelieveTrace][ChannelTabMenu][loadTabMenu] force API refresh civetNo={} generation={}", civetNo, requestGeneration);
                }

                if (!hasDbData) {
                    // No data -> call API
                    needApiCall = true;
                    logger.info("[BelieveTrace][ChannelTabMenu][loadTabMenu] DB empty, will fetch API civetNo={}", civetNo);
                } else {
                    // Only checked when rows exist; a broken result calls the API but still keeps
                    // the broken rows as fallback data.
                    if (ChannelTabMenuDAO.hasBrokenHierarchy(civetNo)) {
                        needApiCall = true;
                        logger.warn("[BelieveTrace][ChannelTabMenu][loadTabMenu] broken hierarchy in DB, force refresh civetNo={}", civetNo);
                    }
                    // There is data -> check if refresh is needed (> 24 hours)
                    long interval24h = 24L * 60 * 60 * 1000;
                    // The interval is 24 × 60 × 60 × 1000 = 86,400,000 ms, and the DAO decides
                    // from it whether the stored update time is too old.
                    if (ChannelTabMenuDAO.isNeedRefresh(civetNo, interval24h)) {
                        needApiCall = true;
                        logger.info("[BelieveTrace][ChannelTabMenu][loadTabMenu] Data expired, will fetch API civetNo={}", civetNo);
                    }
                }

                // When true, the UI is updated later by fetchFromApiAsync; nothing is rendered
                // from the DB here, even if rows exist.
                if (needApiCall) {
                    // Refresh from API, DB data kept as fallback
                    fetchFromApiAsync(civetNo, requestGeneration, dbMenus, forceApiRefresh);
                } else {
                    // Refresh UI from DB data in the UI execution thread
                    Platform.runLater(() -> {
                        // The generation is checked once more on the FX thread, since another
                        // request may have started between scheduling and running this block.
                        if (isCurrentRequest(requestGeneration)) {
                            allTabs.clear();
                            allTabs.addAll(dbMenus);
                            renderTabs(dbMenus);
                            loadTabIcons(dbMenus, civetNo);
                            logger.info("[BelieveTrace][ChannelTabMenu][loadTabMenu] rendered from DB civetNo={} count={}", civetNo, dbMenus.size());
                        }
                    });
                }

            } catch (SQLException e) {
                // A DB error goes straight to the API with an empty fallback, so an API failure
                // then either keeps the current tabs on a forced refresh or hides the bar.
                logger.error("[BelieveTrace][ChannelTabMenu][loadTabMenu] DB error civetNo={}", civetNo, e);
                // DB failed -> call API
                fetchFromApiAsync(civetNo, requestGeneration, Collections.emptyList(), forceApiRefresh);
            }
        });
    }

    /**
     * Call API to obtain Channel Tab Menu data,
     * then save it to DB and refresh the UI
     */
    private void fetchFromApiAsync(String civetNo, long requestGeneration, List<ChannelTabMenu> cachedMenus, boolean forceApiRefresh) {
        // orTimeout makes the future fail with a TimeoutException after 5 seconds, which sends it
        // through the exceptionally branch and on to the fallback.
        BelieveAPI.getChannelTabMenuAsync(civetNo)
                .orTimeout(5, TimeUnit.SECONDS)
                .thenAccept(tabs -> {
                    // Dropping stale results here avoids queuing UI work for a request that has
                    // already been replaced.
                    if (!isCurrentRequest(requestGeneration)) {
                        return;
                    }
                    // The save to DB and the render below both run on the FX thread, so the upsert
                    // finishes before the new tabs appear.
                    Platform.runLater(() -> {
                        if (!isCurrentRequest(requestGeneration)) {
                            return;
                        }
                        if (tabs != null && !tabs.isEmpty()) {
                            // Tag top-level tabs and their sub menus with publicId and save them to DB
                            try {
                                // One timestamp is shared by every top-level row and sub-menu row
                                // saved in this batch, so all of them expire together after 24
                                // hours.
                                long ts = System.currentTimeMillis();
                                List<ChannelTabMenu> allItemsToSave = new ArrayList<>();

                                for (ChannelTabMenu tab : tabs) {
                                    tab.setPublicId(civetNo);
                                    tab.setUpdateTime(ts);
                                    allItemsToSave.add(tab);

                                    if (tab.getSubMenus() != null) {
                                        for (ChannelTabMenu sub : tab.getSubMenus()) {
                                            sub.setPublicId(civetNo);
                                            sub.setUpdateTime(ts);
                                            allItemsToSave.add(sub);
                                        }
                                    }
                                }

                                // Top-level tabs and their sub menus go into one flat list; for
                                // example 3 tabs with 2 sub menus each give total=9 and topLevel=3
                                // in the log.
                                ChannelTabMenuDAO.batchUpsert(civetNo, allItemsToSave);
                                logger.info("[BelieveTrace][ChannelTabMenu] saved to DB civetNo={} total={} (topLevel={})",
                                        civetNo, allItemsToSave.size(), tabs.size());
                            } catch (SQLException e) {
                                logger.error("[BelieveTrace][ChannelTabMenu] save to DB failed", e);
                            }
                            // A failed save is only logged, and the API tabs are still rendered as
                            // long as this request is still current.
                            if (isCurrentRequest(requestGeneration)) {
                                // Update UI with the top-level tabs
                                allTabs.clear();
                                allTabs.addAll(tabs);
                                renderTabs(tabs);
                                loadTabIcons(tabs, civetNo);
                            }
                        } else {
                            logger.info("[BelieveTrace][ChannelTabMenu][fetchFromApiAsync] empty from API civetNo={}", civetNo);
                            // An empty or null API list is handled like a failure: cached DB rows
                            // are shown, or the current tabs are kept, or the bar is hidden.
                            renderFallbackMenu(civetNo, cachedMenus, requestGeneration, forceApiRefresh);
                        }
                    });
                })
                .exceptionally(ex -> {
                    // Reached by API errors, by the 5-second timeout and by exceptions thrown in
                    // the thenAccept stage above.
                    logger.error("[BelieveTrace][ChannelTabMenu][fetchFromApiAsync] failed civetNo={}", civetNo, ex);
                    Platform.runLater(() -> {
                        if (isCurrentRequest(requestGeneration)) {
                            renderFallbackMenu(civetNo, cachedMenus, requestGeneration, forceApiRefresh);
                        }
                    });
                    // The value is ignored; returning null only completes the chain normally.
                    return null;
                });
    }

    /**
     * True only while not disposed and while no newer load, clear or dispose has incremented the
     * counter since the request began.
     */
    private boolean isCurrentRequest(long requestGeneration) {
        return !disposed.get() && menuRequestGeneration.get() == requestGeneration;
    }

    /**
     * preserveCurrentUi receives forceApiRefresh, so only forced refreshes can keep the tabs
     * already on screen.
     */
    private void renderFallbackMenu(String civetNo,
                                    List<ChannelTabMenu> cachedMenus,
                                    long requestGeneration,
                                    boolean preserveCurrentUi) {
        if (!isCurrentRequest(requestGeneration)) {
            return;
        }
        if (cachedMenus != null && !cachedMenus.isEmpty()) {
            allTabs.clear();
            allTabs.addAll(cachedMenus);
            renderTabs(cachedMenus);
            loadTabIcons(cachedMenus, civetNo);
            logger.info("[BelieveTrace][ChannelTabMenu] fallback to cached DB data civetNo={} count={}", civetNo, cachedMenus.size());
            return;
        }
        // Example: a forced refresh whose DB read failed has no cached rows; if 5 tabs are shown
        // they stay, otherwise the bar is hidden.
        if (preserveCurrentUi && !allTabs.isEmpty()) {
            logger.info("[BelieveTrace][ChannelTabMenu] API failed; retained current menu civetNo={} count={}", civetNo, allTabs.size());
            return;
        }
        // Without cached data or tabs worth keeping, the bar is hidden and the listener told no
        // menu is available.
        hideContainer();
        notifyMenuAvailability(false);
    }

    /**
     * The tabs argument is not read; the only effect is updating currentPublicId.
     */
    private void loadTabIcons(List<ChannelTabMenu> tabs, String publicId) {
        // Only records the current publicId
        currentPublicId = publicId;
    }

    /**
     * Clear Tab Menu
     */
    void clearTabMenu(String publicId) {
        // Incremented before any thread hop, so pending loads are cancelled even if the UI work
        // below runs later.
        menuRequestGeneration.incrementAndGet();
        hideSubMenuPopup();
        // All node changes happen on the FX thread; called from any other thread, the method
        // re-enters itself through Platform.runLater.
        if (Platform.isFxApplicationThread()) {
            tabMenuBox.getChildren().clear();
            channelContentBox.getChildren().clear();
            allTabs.clear();
            selectedTabIndex = -1;
            hideContainer();
            notifyMenuAvailability(false);

            // Clean DB data for this session
            if (publicId != null && !publicId.isBlank()) {
                // The row delete runs in the background, and a failure is only logged and leaves
                // the UI already cleared.
                java.util.concurrent.CompletableFuture.runAsync(() -> {
                    try {
                        ChannelTabMenuDAO.deleteByPublicId(publicId);
                        logger.info("[BelieveTrace][ChannelTabMenu][clearTabMenu] cleaned DB publicId={}", publicId);
                    } catch (java.sql.SQLException e) {
                        logger.warn("[BelieveTrace][ChannelTabMenu][clearTabMenu] DB cleanup failed", e);
                    }
                });
            }
        } else {
            // The re-entered call increments the generation again, which cancels nothing more than
            // the first increment already did.
            Platform.runLater(() -> clearTabMenu(publicId));
        }
    }

    /**
     * Unlike clearTabMenu, this touches nodes on the calling thread without a thread check and
     * leaves the stored DB rows in place.
     */
    void dispose() {
        // Set before bumping the generation so that every isCurrentRequest call returns false from
        // now on, whatever the counter holds.
        disposed.set(true);
        menuRequestGeneration.incrementAndGet();
        hideSubMenuPopup();
        tabMenuBox.getChildren().clear();
        channelContentBox.getChildren().clear();
        allTabs.clear();
        selectedTabIndex = -1;
        hideContainer();
        notifyMenuAvailability(false);
        logger.debug("[BelieveTrace][ChannelTabMenu][dispose] done");
    }

    // ==================== Render ====================

    /**
     * Rendering Tab Menu
     * Shows at most MAX_VISIBLE_TABS tabs
     */
    private void renderTabs(List<ChannelTabMenu> tabs) {
        // The old buttons are removed first, so an earlier selectedTabIndex would point at a
        // different button; it is reset too.
        tabMenuBox.getChildren().clear();
        selectedTabIndex = -1;

        // An empty list hides the bar just like a failed load, including telling the listener no
        // menu is available.
        if (tabs == null || tabs.isEmpty()) {
            channelContentBox.getChildren().clear();
            hideContainer();
            notifyMenuAvailability(false);
            return;
        }

        // Tab bar
        int displayCount = Math.min(tabs.size(), MAX_VISIBLE_TABS);
        // Example: 11 tabs give 8 buttons at indexes 0 to 7, and the log shows rendered 8 tabs
        // (total=11).
        for (int i = 0; i < displayCount; i++) {
            ChannelTabMenu tab = tabs.get(i);
            VBox tabButton = createTabButton(tab, i);
            HBox.setHgrow(tabButton, Priority.ALWAYS);
            tabMenuBox.getChildren().add(tabButton);
        }

        // Content area stays empty
        channelContentBox.getChildren().clear();

        // Visibility and availability are updated only after the buttons exist, so the listener
        // sees true with a bar that already has content.
        showContainer();
        notifyMenuAvailability(true);

        logger.info("[BelieveTrace][ChannelTabMenu][renderTabs] rendered {} tabs (total={})",
                displayCount, tabs.size());
    }

    /**
     * Create one Tab button
     * (Label + underline Region)
     */
    private VBox createTabButton(ChannelTabMenu tab, int index) {
        // The button is a VBox holding the label and a 3-px underline region, whose look comes
        // from the tab-label, tab-underline and selected style classes.
        Label label = new Label(tab.getLabel());
        label.getStyleClass().add("tab-label");
        label.setWrapText(false);
        // The label stays on one line and is limited to 100 px, which is why long labels also get
        // a tooltip below.
        label.setMaxWidth(100);
        label.setMinWidth(50);
        label.setTextAlignment(TextAlignment.CENTER);
        label.setStyle("-fx-padding: 4 8 4 8;");

        Region underline = new Region();
        underline.getStyleClass().add("tab-underline");
        underline.setPrefHeight(3);
        underline.setMinHeight(3);
        underline.setMaxHeight(3);
        underline.setMaxWidth(Double.MAX_VALUE);

        VBox button = new VBox(0, label, underline);
        button.getStyleClass().add("channel-tab-button");
        button.setAlignment(Pos.CENTER);
        button.setFillWidth(true);
        // handleTabClicked reads the tab back from the user data rather than from allTabs.
        button.setUserData(tab);

        // Tabs grow to share the bar width, min 96
        button.setMinWidth(96);
        // With HBox.setHgrow set in renderTabs and an unbounded max width, buttons stretch to
        // share the bar and never shrink below 96 px.
        button.setPrefWidth(112);
        button.setMaxWidth(Double.MAX_VALUE);

        // Tooltip for long labels
        if (tab.getLabel() != null && tab.getLabel().length() > 8) {
            // Only labels longer than 8 characters get a tooltip; for example a 10-character label
            // does, a 6-character one does not.
            Tooltip tp = new Tooltip(tab.getLabel());
            Tooltip.install(button, tp);
        }

        // Click event (index for final effective int)
        int capturedIndex = index;
        // The index is the button's position in tabMenuBox, which matches the tab's index in the
        // list because buttons are added in list order.
        button.setOnMouseClicked(e -> handleTabClicked(button, capturedIndex));

        return button;
    }

    /**
     * Detect if it is a dark state
     * Judgment: scene root style contains "dark"
     */
    private boolean isChatRoomDarkMode() {
        // Returns false while the bar is not yet in a scene; otherwise it only looks at the inline
        // style of the scene root, not at stylesheets or style classes.
        if (tabMenuBox != null && tabMenuBox.getScene() != null) {
            String style = tabMenuBox.getScene().getRoot().getStyle();
            return style != null && style.contains("dark");
        }
        return false;
    }

    /**
     * Get default icon URL (based on theme)
     */
    private String getDefaultIconPath(boolean isDarkMode) {
        // Builds a classpath path under /images for the light or dark variant of the default icon.
        String theme = isDarkMode ? "dark" : "light";
        String iconName = "icon-content-default-" + theme + ".png";

        // classpath URL
        try {
            // If the resource is missing, getResource returns null and the resulting exception is
            // caught here, so the method returns null instead of throwing.
            return getClass().getResource("/images/" + iconName).toExternalForm();
        } catch (Exception e) {
            logger.debug("[ChannelTabMenu][getDefaultIconPath] failed to load default icon theme={}", theme);
            return null;
        }
    }

    /**
     * Get placeholder icon emoji
     */
    private String getPlaceholderEmoji(int index) {
        // Design: Use different emoji for different indexed content frames
        return switch (index % 3) {
            // The index modulo 3 picks one of three placeholders; a negative index gives a
            // negative remainder and falls through to the default branch.
            case 0 -> "\ud83d\udccb";
            case 1 -> "\ud83d\udcca";
            case 2 -> "\u2699\ufe0f";
            default -> "\ud83d\udce6";
        };
    }

    /**
     * Handle Tab button clicks
     * Marks the clicked Tab as selected and shows its popup
     * via showOrDispatchForSelectedTab(anchor, selectedTab)
     */
    private void handleTabClicked(VBox clickedButton, int index) {

        // Set selected status (One selected)
        if (selectedTabIndex >= 0 && selectedTabIndex < tabMenuBox.getChildren().size()) {
            // The bounds check keeps a stale or reset index from reading a missing child; the cast
            // relies on every child being built by createTabButton.
            VBox old = (VBox) tabMenuBox.getChildren().get(selectedTabIndex);
            applySelectedStyle(old, false);
        }
        applySelectedStyle(clickedButton, true);
        // Only one button carries the selected class at a time, because the previous one is
        // cleared before the new one is marked.
        selectedTabIndex = index;

        // The tab may be null if the user data was never set; showOrDispatchForSelectedTab logs
        // and returns in that case.
        ChannelTabMenu tab = (ChannelTabMenu) clickedButton.getUserData();
        logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][click] index={} label={} tabId={} actionType={} hasSubMenus={} subMenuCount={} selectedTabIndex={}",
                index,
                tab == null ? "" : tab.getLabel(),
                tab == null ? "" : tab.getTabId(),
                tab == null ? "" : tab.getActionType(),
                tab != null && tab.getSubMenus() != null && !tab.getSubMenus().isEmpty(),
                tab != null && tab.getSubMenus() != null ? tab.getSubMenus().size() : 0,
                selectedTabIndex);

        // Every click opens a popup even if the tab was already selected; no action runs until an
        // item inside the popup is chosen.
        showOrDispatchForSelectedTab(clickedButton, tab);
    }

    /**
     * Clears the content area
     */
    private void updateContentArea(ChannelTabMenu selectedTab) {
        // Removes all cards from the content area; the selectedTab argument is not read.
        if (channelContentBox == null) {
            return;
        }
        channelContentBox.getChildren().clear();
    }

    /**
     * After a main menu click: show a popup with its sub menus,
     * or with the tab itself when it has none
     */
    private void showOrDispatchForSelectedTab(VBox anchorButton,
                                              ChannelTabMenu selectedTab) {
        // A null tab opens nothing, so the previous popup, if any, stays open.
        if (selectedTab == null) {
            logger.warn("[BelieveTrace][ChannelTabMenu][TAB_DIAG][dispatch] selectedTab is null");
            return;
        }

        List<ChannelTabMenu> subMenus = selectedTab.getSubMenus();
        boolean hasSubMenus = subMenus != null && !subMenus.isEmpty();
        logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][dispatch] label={} tabId={} actionType={} hasSubMenus={} subMenuCount={}",
                selectedTab.getLabel(),
                selectedTab.getTabId(),
                selectedTab.getActionType(),
                hasSubMenus,
                hasSubMenus ? subMenus.size() : 0);
        // A tab with sub menus lists them, while a tab without any gets a one-item popup so its
        // own action is reached the same way.
        if (hasSubMenus) {
            showSubMenuPopup(anchorButton, subMenus);
            logger.debug("[BelieveTrace][ChannelTabMenu][popup] show submenu tab={} subCount={}",
                    selectedTab.getLabel(), subMenus.size());
            return;
        }

        // No sub menus -> popup with the tab itself as the only item
        showSubMenuPopup(anchorButton, Collections.singletonList(selectedTab));
        logger.debug("[BelieveTrace][ChannelTabMenu][popup] show synthetic single-item submenu tab={}",
                selectedTab.getLabel());
    }

    /**
     * Show sub menu popup above the Tab bar,
     * anchored at the Tab's X and above the container top
     */
    private void showSubMenuPopup(VBox anchorButton, List<ChannelTabMenu> subMenus) {
        // Guards against a call with nothing to show; the warning records which of the three
        // conditions was hit.
        if (anchorButton == null || subMenus == null || subMenus.isEmpty()) {
            logger.warn("[BelieveTrace][ChannelTabMenu][TAB_DIAG][popup] skip show popup anchorNull={} subMenusNull={} subMenusEmpty={}",
                    anchorButton == null,
                    subMenus == null,
                    subMenus == null || subMenus.isEmpty());
            return;
        }

        // Closing the previous popup first keeps at most one popup open and tracked in
        // subMenuPopup.
        hideSubMenuPopup();

        ContextMenu popup = new ContextMenu();
        popup.getStyleClass().add("channel-popup-menu");

        // Each sub menu is a CustomMenuItem whose content is an HBox with a Label
        for (ChannelTabMenu sub : subMenus) {
            // A null label is shown as an empty row rather than failing.
            String labelText = sub.getLabel() == null ? "" : sub.getLabel();

            Label label = new Label(labelText);
            label.getStyleClass().add("channel-popup-item-label");

            HBox row = new HBox(label);
            row.getStyleClass().add("channel-popup-item");
            row.setAlignment(Pos.CENTER_LEFT);
            row.setMinWidth(180);
            row.setPrefWidth(220);

            // The true argument closes the popup when the row is clicked, and the action handler
            // below also clears the tracked popup.
            CustomMenuItem item = new CustomMenuItem(row, true); // hideOnClick
            item.getStyleClass().add("channel-popup-item-wrapper");

            // The action is dispatched first, so the listener runs before the popup reference is
            // cleared.
            item.setOnAction(e -> {
                dispatchAction(sub);
                hideSubMenuPopup();
            });

            popup.getItems().add(item);
        }

        // X from Tab, placed above the container top (upward pop)
        Bounds containerBounds = tabMenuContainer.localToScreen(tabMenuContainer.getBoundsInLocal());
        // localToScreen returns null when the node is not in a showing window; in that case no
        // popup is shown.
        Bounds buttonBounds = anchorButton.localToScreen(anchorButton.getBoundsInLocal());

        // If either bounds value is null, the old popup is already hidden and subMenuPopup stays
        // null.
        if (containerBounds != null && buttonBounds != null) {
            // Estimated popup height
            final double itemHeight = 40;
            final double padding = 12;
            final double gap = 4;
            // Height is estimated, not measured; for example 3 items give 12 + 3 × 40 + 4 = 136
            // px.
            double estimatedHeight = padding + subMenus.size() * itemHeight + gap;

            double targetX = buttonBounds.getMinX();
            // The popup's top is placed the estimated height above the container's top edge so it
            // opens upward; for example a container top of 700 with 3 items gives y = 564.
            double targetY = containerBounds.getMinY() - estimatedHeight;

            popup.show(anchorButton, targetX, targetY);
            // Stored only after show succeeds, so hideSubMenuPopup never holds a popup that was
            // never shown.
            subMenuPopup = popup;
            logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][popup] shown subMenuCount={} x={} y={} tabMinX={} containerMinY={}",
                    subMenus.size(),
                    targetX,
                    targetY,
                    buttonBounds.getMinX(),
                    containerBounds.getMinY());
        } else {
            // Only a warning is logged, so the click gives no visible result.
            logger.warn("[BelieveTrace][ChannelTabMenu][TAB_DIAG][popup] bounds null containerBoundsNull={} buttonBoundsNull={}",
                    containerBounds == null,
                    buttonBounds == null);
        }
    }

    // ==================== Content Frame (Sub menu LIST cards) ====================

    /**
     * Create a single content frame
     * Structure:
     * - Upper: icon container
     * - Lower: centered label
     * UI style:
     * - normal / hover styles by theme
     * - click calls dispatchAction
     */
    private VBox createContentFrame(ChannelTabMenu item, int index) {
        // The theme is read once when the card is built, so the card keeps its colors if the theme
        // changes afterwards.
        boolean isDarkMode = isChatRoomDarkMode();

        // Icon container
        VBox iconContainer = new VBox();
        iconContainer.getStyleClass().add("content-icon");
        iconContainer.setPrefSize(56, 56);
        iconContainer.setMinSize(56, 56);
        iconContainer.setMaxSize(56, 56);
        iconContainer.setAlignment(Pos.CENTER);

        // Icon background depends on theme
        if (isDarkMode) {
            iconContainer.setStyle(
                    "-fx-background-color: rgba(255, 255, 255, 0.10);" +
                    "-fx-background-radius: 16;"
            );
        } else {
            iconContainer.setStyle(
                    "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, #5C89FF, #3847FF);" +
                    "-fx-background-radius: 16;"
            );
        }

        // Icon URL by theme
        String iconUrl = null;
        if (item != null) {
            // The dark or light icon URL is chosen by theme, and a blank URL is treated like a
            // missing one, which leads to the placeholder.
            iconUrl = isDarkMode ? item.getDarkIconUrl() : item.getLightIconUrl();
            if (iconUrl != null && iconUrl.isBlank()) {
                iconUrl = null;
            }
        }

        if (iconUrl != null) {
            // Cards without a tabId share keys by index, so two such cards built at the same index
            // use the same cached image.
            String cacheKey = "menu_icon:" + (item.getTabId() != null ? item.getTabId() : "icon_" + index);
            ImageCache imageCache = ImageCache.getInstance();

            // Check cache first
            Image image = imageCache.getIfPresent(cacheKey);
            // A cached image is added at once; on a miss the placeholder below is added first
            // while the image loads.
            if (image != null) {
                ImageView iconView = new ImageView(image);
                iconView.setFitWidth(28);
                iconView.setFitHeight(28);
                iconView.setPreserveRatio(true);
                iconContainer.getChildren().add(iconView);
            } else {
                // Load image asynchronously
                final String finalIconUrl = iconUrl;
                // Both the fetch and the follow-up stage run on the common pool, and the node is
                // touched only inside Platform.runLater.
                CompletableFuture.supplyAsync(() -> {
                    return imageCache.get(cacheKey, finalIconUrl);
                }).thenAcceptAsync(loadedImage -> {
                    // Loads finishing after dispose, or with a null image, leave the card
                    // untouched.
                    if (!disposed.get() && loadedImage != null) {
                        // Add the image on the UI thread
                        Platform.runLater(() -> {
                            if (iconContainer.getChildren().isEmpty()) {
                                ImageView iconView = new ImageView(loadedImage);
                                iconView.setFitWidth(28);
                                iconView.setFitHeight(28);
                                iconView.setPreserveRatio(true);
                                iconContainer.getChildren().add(iconView);
                            }
                        });
                    }
                }, ForkJoinPool.commonPool());
            }
        }

        // Placeholder while no icon is shown
        if (iconContainer.getChildren().isEmpty()) {
            // Runs whenever no image was added synchronously, covering missing URLs, blank URLs
            // and cache misses.
            Label placeholderLabel = new Label(getPlaceholderEmoji(index));
            placeholderLabel.getStyleClass().add("content-icon-placeholder");
            // Set icon color to theme color
            placeholderLabel.setStyle(
                    "-fx-font-size: 22px;" +
                    "-fx-text-fill: " + (isDarkMode ? "rgba(255,255,255,0.85)" : "#ffffff") + ";"
            );
            iconContainer.getChildren().add(placeholderLabel);
        }

        // Label
        String displayLabel = (item.getLabel() != null && !item.getLabel().isEmpty())
                ? item.getLabel()
                : "\u9805\u76ee" + (index + 1);
        // Labels fall back to a fixed text followed by the 1-based index, so the card at index 0
        // shows 1.
        Label labelView = new Label(displayLabel);
        labelView.getStyleClass().add("content-frame-label");
        labelView.setWrapText(true);
        labelView.setMaxWidth(85);
        labelView.setMinHeight(35);                 // Room for two lines of text
        labelView.setAlignment(Pos.CENTER);
        labelView.setTextAlignment(TextAlignment.CENTER);
        labelView.setStyle(
                "-fx-font-size: 11px;" +
                "-fx-text-fill: " + (isDarkMode ? "rgba(255,255,255,0.8)" : "#333333") + ";" +
                "-fx-text-alignment: center;" +
                "-fx-padding: 5 2 0 2;"
        );

        // Frame layout: icon and label centered
        VBox frame = new VBox(6);
        frame.getChildren().addAll(iconContainer, labelView);
        frame.getStyleClass().add("content-frame");
        frame.setAlignment(Pos.CENTER);
        // Fixed height to prevent Frame heights due to text lines
        frame.setPrefHeight(116);
        frame.setMinWidth(94);
        frame.setPrefWidth(100);
        frame.setMinHeight(108);

        // Frame styles by theme
        String frameNormalStyle, frameHoverStyle;
        // Normal and hover styles differ only in background and border color; radius, padding and
        // hand cursor stay the same.
        if (isDarkMode) {
            frameNormalStyle = "-fx-background-color: #2a2d36;" +
                    "-fx-border-color: rgba(255,255,255,0.07);" +
                    "-fx-border-width: 1;" +
                    "-fx-border-radius: 12;" +
                    "-fx-background-radius: 12;" +
                    "-fx-padding: 8;" +
                    "-fx-cursor: hand;";
            frameHoverStyle = "-fx-background-color: #32353e;" +
                    "-fx-border-color: rgba(255,255,255,0.12);" +
                    "-fx-border-width: 1;" +
                    "-fx-border-radius: 12;" +
                    "-fx-background-radius: 12;" +
                    "-fx-padding: 8;" +
                    "-fx-cursor: hand;";
        } else {
            frameNormalStyle = "-fx-background-color: #ffffff;" +
                    "-fx-border-color: #e9edf5;" +
                    "-fx-border-width: 1;" +
                    "-fx-border-radius: 12;" +
                    "-fx-background-radius: 12;" +
                    "-fx-padding: 8;" +
                    "-fx-cursor: hand;";
            frameHoverStyle = "-fx-background-color: #f7f9ff;" +
                    "-fx-border-color: #dce4f3;" +
                    "-fx-border-width: 1;" +
                    "-fx-border-radius: 12;" +
                    "-fx-background-radius: 12;" +
                    "-fx-padding: 8;" +
                    "-fx-cursor: hand;";
        }

        // Apply normal Style
        frame.setStyle(frameNormalStyle);

        // Icon background for normal / hover
        String iconNormalBg = isDarkMode
                ? "-fx-background-color: rgba(255,255,255,0.10); -fx-background-radius: 16;"
                : "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, #5C89FF, #3847FF); -fx-background-radius: 16;";
        // The normal icon style matches the one set at creation, so leaving the card restores its
        // first look.
        String iconHoverBg = isDarkMode
                ? "-fx-background-color: rgba(255,255,255,0.18); -fx-background-radius: 16;"
                : "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, #4D7BF5, #2C38E8); -fx-background-radius: 16; -fx-effect: dropshadow(gaussian, rgba(56,71,255,0.35), 10, 0, 0, 3);";

        // Hover swaps whole inline style strings, replacing anything set on the frame or icon
        // container earlier.
        frame.setOnMouseEntered(e -> {
            frame.setStyle(frameHoverStyle);
            iconContainer.setStyle(iconHoverBg);
        });
        // Exiting restores both the frame and the icon container styles in one step.
        frame.setOnMouseExited(e -> {
            frame.setStyle(frameNormalStyle);
            iconContainer.setStyle(iconNormalBg);
        });

        // Click dispatches the action
        frame.setOnMouseClicked(e -> {
            // A card click dispatches through the same path as a popup item, click reporting
            // included.
            dispatchAction(item);
            logger.debug("[BelieveTrace][ChannelTabMenu][contentFrame] clicked tabId={} label={}",
                    item.getTabId(), item.getLabel());
        });

        return frame;
    }

    /**
     * Set Tab Selected Status Style
     */
    private void applySelectedStyle(VBox button, boolean selected) {
        // The style class list accepts duplicates, so the contains check keeps selected from being
        // added twice.
        if (selected) {
            if (!button.getStyleClass().contains("selected")) {
                button.getStyleClass().add("selected");
            }
        } else {
            // remove takes out one occurrence, which is enough because the add above never creates
            // a second.
            button.getStyleClass().remove("selected");
        }
    }

    /**
     * Run the menu item action: URL / MESSAGE / FILTER
     */
    private void dispatchAction(ChannelTabMenu tab) {
        // A tab without an action type runs nothing and is not reported.
        if (tab == null || tab.getActionType() == null) {
            logger.warn("[BelieveTrace][ChannelTabMenu][dispatchAction] null tab or actionType");
            return;
        }
        // The click is reported before the action is dispatched, and reporting does not wait for
        // the API reply.
        reportMenuClickIfNeeded(tab);

        String actionData = tab.getActionData();
        String actionType = tab.getActionType();

        // LinkMsg: URL, EventMsg: MESSAGE, FilterMsg: FILTER
        if (isLinkAction(actionType)) {
            // The payload is passed as it is, even when null or blank.
            logger.info("[BelieveTrace][ChannelTabMenu][dispatchAction] URL tabId={} url={}", tab.getTabId(), actionData);
            if (actionListener != null) {
                actionListener.onUrlAction(actionData);
            }
            return;
        }

        if (isMessageAction(actionType)) {
            // Example: an empty payload with label " Help " sends "Help"; with no label at all it
            // sends an empty string.
            String displayMessage = actionData;
            if (displayMessage == null || displayMessage.isBlank()) {
                displayMessage = tab.getLabel() == null ? "" : tab.getLabel().trim();
                logger.info("[BelieveTrace][ChannelTabMenu][dispatchAction] MESSAGE payload empty, fallback to tab label tabId={} fallbackLength={}",
                        tab.getTabId(),
                        displayMessage == null ? 0 : displayMessage.length());
            }
            logger.info("[BelieveTrace][ChannelTabMenu][dispatchAction] MESSAGE tabId={} msg={}", tab.getTabId(), displayMessage);
            if (actionListener != null) {
                actionListener.onMessageAction(displayMessage);
            }
            return;
        }

        // Type matching is case-insensitive and accepts both names, so FILTER, filter and
        // FilterMsg all end up here.
        if (isFilterAction(actionType)) {
            logger.info("[BelieveTrace][ChannelTabMenu][dispatchAction] FILTER tabId={} filter={}", tab.getTabId(), actionData);
            if (actionListener != null) {
                actionListener.onFilterAction(actionData);
            }
            return;
        }

        // Types not matched by the three checks above reach this switch; any value outside its
        // cases is logged as unknown and nothing is dispatched.
        switch (tab.getActionType()) {
            case "URL" -> {
                logger.info("[BelieveTrace][ChannelTabMenu][dispatchAction] URL tabId={} url={}",
                        tab.getTabId(), actionData);
                if (actionListener != null) {
                    actionListener.onUrlAction(actionData);
                }
            }
            case "MESSAGE" -> {
                logger.info("[BelieveTrace][ChannelTabMenu][dispatchAction] MESSAGE tabId={} msg={}",
                        tab.getTabId(), actionData);
                if (actionListener != null) {
                    actionListener.onMessageAction(actionData);
                }
            }
            case "FILTER" -> {
                logger.info("[BelieveTrace][ChannelTabMenu][dispatchAction] FILTER tabId={} filter={}",
                        tab.getTabId(), actionData);
                if (actionListener != null) {
                    actionListener.onFilterAction(actionData);
                }
            }
            default -> logger.warn("[BelieveTrace][ChannelTabMenu][dispatchAction] unknown actionType={} tabId={}",
                    tab.getActionType(), tab.getTabId());
        }
    }

    private void reportMenuClickIfNeeded(ChannelTabMenu tab) {
        // Link actions are never reported; other types are reported only when they carry a
        // non-blank tabId.
        if (tab == null || isLinkAction(tab.getActionType())) {
            return;
        }
        // The tab id is sent as the menu code of the click report.
        String menuCode = tab.getTabId();
        if (menuCode == null || menuCode.isBlank()) {
            logger.warn("[BelieveTrace][ChannelTabMenu][clickMenu] skip due to empty tabId actionType={}", tab.getActionType());
            return;
        }
        // The result is only logged; the dispatched action never waits for or depends on it.
        BelieveAPI.clickChannelMenuAsync(menuCode).thenAccept(ok ->
                logger.info("[BelieveTrace][ChannelTabMenu][clickMenu] menuCode={} ok={}", menuCode, ok)
        );
    }

    /**
     * Link, message and filter checks each accept two names, compared without regard to case.
     */
    private boolean isLinkAction(String actionType) {
        return "URL".equalsIgnoreCase(actionType) || "LinkMsg".equalsIgnoreCase(actionType);
    }

    private boolean isMessageAction(String actionType) {
        return "MESSAGE".equalsIgnoreCase(actionType) || "EventMsg".equalsIgnoreCase(actionType);
    }

    private boolean isFilterAction(String actionType) {
        return "FILTER".equalsIgnoreCase(actionType) || "FilterMsg".equalsIgnoreCase(actionType);
    }

    // ==================== Visibility ====================

    private void showContainer() {
        // Managed is set along with visible so the container takes part in layout again.
        tabMenuContainer.setVisible(true);
        tabMenuContainer.setManaged(true);
    }

    private void hideContainer() {
        // Hiding the bar also closes any open popup so it does not stay anchored to a hidden
        // button.
        hideSubMenuPopup();
        tabMenuContainer.setVisible(false);
        // Unmanaged, the hidden container takes no space in its parent's layout.
        tabMenuContainer.setManaged(false);
    }

    private void hideSubMenuPopup() {
        if (subMenuPopup != null) {
            // Exceptions from hide are swallowed so teardown paths such as dispose and
            // clearTabMenu always finish.
            try {
                subMenuPopup.hide();
            } catch (Exception ignored) {
                // Ignore popup close failures during UI teardown.
            }
            // Cleared even when hide threw, so the next call does not try to close the same popup
            // again.
            subMenuPopup = null;
        }
    }

    /**
     * Every visibility change passes through here, so the listener hears about both showing and
     * hiding.
     */
    private void notifyMenuAvailability(boolean hasMenuItems) {
        if (actionListener != null) {
            actionListener.onMenuAvailabilityChanged(hasMenuItems);
        }
    }
}
