/*
 * Shows a paged list of application versions for one environment ("release" unless the alpha or
 * beta tab is used). Each version opens in a detail dialog that can start an install of that
 * version. initialize wires the buttons and sets up locale and theme, then calls
 * switchEnvironment, which resets all paging state and starts loadPage. loadPage fetches a page
 * from VersionHistoryService on a background thread and hands the result back on the FX thread to
 * handlePageResult. handlePageResult puts the first entry of page one on the latest-version button
 * and the remaining entries in the list. The loading flag and the loadGeneration counter, both
 * read and changed only on the FX thread, let one fetch run at a time and drop results from an
 * environment the user has already left.
 */
package com.zentaria.f914.settings.aboutapplication;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.UpdateManager;
import com.zentaria.f914.util.UserAgentUtils;
import com.zentaria.f914.util.tools.ConfigSetJni;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionHistoryPanelController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(VersionHistoryPanelController.class);
    /**
     * Page size sent to the service, and also the test for more pages: a page that returns fewer
     * than this many items ends paging.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Scheme, host and path used by isOfficialDownloadUrl to catch navigation inside the detail
     * WebView; the host and path are compared ignoring case.
     */
    private static final String OFFICIAL_DOWNLOAD_HOST = "downloads.example";
    private static final String OFFICIAL_DOWNLOAD_PATH = "/Home";
    /**
     * CSS selector lists placed into the injected detail style by applyDetailTheme, so that common
     * wrapper, heading and text elements take the theme colours over their own inline colours.
     */
    private static final String DETAIL_CONTAINER_SELECTOR =
            "body>div:not(:first-child),.container,.update-content,.content-wrapper";
    private static final String DETAIL_HEADING_SELECTOR =
            "h2,.container h2,.update-content h2";
    private static final String DETAIL_TEXT_SELECTOR =
            "h3,h4,p,li,td,th,span,.container h3,.container h4,.container p,.container li,"
            + ".update-content h3,.update-content h4,.update-content p,.update-content li";

    @FXML private BorderPane rootPane;
    @FXML private Button navigateBackButton;
    @FXML private Label titleLabel;
    @FXML private HBox environmentTabs;
    @FXML private Button alphaTabButton;
    @FXML private Button betaTabButton;
    @FXML private Button releaseTabButton;
    @FXML private Label latestSectionLabel;
    @FXML private Button latestButton;
    @FXML private Label historySectionLabel;
    @FXML private ListView<VersionHistoryItem> historyListView;
    @FXML private Label statusLabel;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Button loadMoreButton;

    private final ObservableList<VersionHistoryItem> historyItems = FXCollections.observableArrayList();
    private AboutApplicationPanelController aboutAppMainController;
    /**
     * Environment name passed to the service and compared by updateTabStyles; the tab buttons set
     * it only to "alpha", "beta" or "release".
     */
    private String currentEnvironment = "release";
    /**
     * Page number the next load-more request asks for; 1-based, set to loadedPage + 1 after each
     * successful result.
     */
    private int nextPage = 1;
    /**
     * True while a fetch is running; loadPage returns at once while it is set, so double clicks
     * never start a second request.
     */
    private boolean loading;
    private boolean hasMore = true;
    /**
     * First entry of the most recent page-one result, shown on the latest button and kept out of
     * historyItems; null before the first success or when page one was empty.
     */
    private VersionHistoryItem latestItem;
    /**
     * Increased by each environment switch; a fetch remembers the value it started with, and its
     * result is dropped if the value has changed since.
     */
    private int loadGeneration;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        historyListView.setItems(historyItems);
        historyListView.setCellFactory(list -> new VersionHistoryCell());
        navigateBackButton.setOnAction(event -> navigateBack());
        alphaTabButton.setOnAction(event -> switchEnvironment("alpha"));
        betaTabButton.setOnAction(event -> switchEnvironment("beta"));
        releaseTabButton.setOnAction(event -> switchEnvironment("release"));
        latestButton.setOnAction(event -> {
            if (latestItem != null) {
                showItemDetail(latestItem);
            }
        });
        // While latestItem is null (page one failed or has not arrived), this button reloads page
        // one as a reset; otherwise it loads nextPage and appends it.
        loadMoreButton.setOnAction(event -> loadPage(latestItem == null));

        updateLocale();
        applyEnvironmentTabsVisibility();
        // Theme changes are applied straight away, while language changes are moved onto the FX
        // thread with runLater before the labels are rewritten.
        ThemeEventBus.addListener(this::applyTheme);
        LanguageSettingsEventBus.addListener(lang -> Platform.runLater(this::updateLocale));
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        // A blank or missing style mode falls back to the light stylesheets.
        applyTheme(org.apache.commons.lang3.StringUtils.defaultIfBlank(currentTheme, "light"));

        // Starts the first fetch; this must run after the list items, cell factory and labels are
        // set up, because the result handler writes to all of them.
        switchEnvironment(currentEnvironment);
    }

    public void setAboutAppMainController(AboutApplicationPanelController aboutAppMainController) {
        this.aboutAppMainController = aboutAppMainController;
    }

    private void navigateBack() {
        if (aboutAppMainController != null) {
            aboutAppMainController.showCenterContent();
        }
    }

    private void applyEnvironmentTabsVisibility() {
        // The environment tabs appear only when the system property is set to "true"; otherwise
        // the panel stays on the release environment.
        boolean showTabs = Boolean.parseBoolean(System.getProperty("believe.versionHistory.showEnvTabs", "false"));
        environmentTabs.setVisible(showTabs);
        environmentTabs.setManaged(showTabs);
    }

    private void switchEnvironment(String environment) {
        currentEnvironment = environment;
        // Increasing the generation makes any fetch still running for the old environment drop its
        // result. Clearing loading lets loadPage start again even though that fetch has not
        // finished.
        loadGeneration++;
        loading = false;
        nextPage = 1;
        hasMore = true;
        latestItem = null;
        historyItems.clear();
        latestButton.setDisable(true);
        latestButton.setText(tr("about.version.loading", "\u8f09\u5165\u4e2d..."));
        updateTabStyles();
        loadPage(true);
    }

    /**
     * With reset true, page 1 is fetched and the result replaces the latest item and the list;
     * with reset false, nextPage is fetched and its items are added to the end.
     */
    private void loadPage(boolean reset) {
        if (loading) {
            return;
        }
        loading = true;
        setLoading(true, tr("about.version.loading", "\u8f09\u5165\u4e2d..."));
        loadMoreButton.setDisable(true);

        int pageToLoad = reset ? 1 : nextPage;
        // The environment and generation are copied into locals so that the background task and
        // the completion check use the values from when the request started, not later field
        // values.
        String environment = currentEnvironment;
        int generation = loadGeneration;
        // fetchPage runs on the common fork-join pool; whenComplete moves both success and failure
        // onto the FX thread, because the handler changes controls and controller state.
        CompletableFuture.supplyAsync(() -> fetchPage(environment, pageToLoad))
                .whenComplete((items, throwable) -> Platform.runLater(() -> {
                    // A stale result is ignored completely, so it never clears loading or touches
                    // the list; switchEnvironment has already reset those fields for the new
                    // request.
                    if (generation == loadGeneration) {
                        handlePageResult(reset, pageToLoad, items, throwable);
                    }
                }));
    }

    private List<VersionHistoryItem> fetchPage(String environment, int page) {
        try {
            return VersionHistoryService.fetchPage(environment, page, PAGE_SIZE);
        } catch (IOException ex) {
            // The checked IOException is rethrown unchecked so it can leave the supplier lambda
            // and arrive at whenComplete as the throwable.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs only on the FX thread, and only for the current generation. On failure the list is
     * kept, an error text shows, and the load-more button turns into a retry.
     */
    private void handlePageResult(boolean reset, int loadedPage, List<VersionHistoryItem> items, Throwable throwable) {
        loading = false;
        setLoading(false, "");

        if (throwable != null) {
            logger.warn("[VERSION_HISTORY] load failed environment={} page={}", currentEnvironment, loadedPage, throwable);
            statusLabel.setText(tr("about.version.error", "\u7121\u6cd5\u8f09\u5165\u7248\u672c\u6b77\u53f2"));
            statusLabel.setVisible(true);
            statusLabel.setManaged(true);
            loadMoreButton.setText(tr("lifecycle.button.retry", "\u91cd\u8a66"));
            loadMoreButton.setDisable(false);
            loadMoreButton.setVisible(true);
            loadMoreButton.setManaged(true);
            return;
        }

        // A null page is treated as an empty one, so an empty result sets latestItem to null and
        // then shows the empty message.
        final List<VersionHistoryItem> safeItems = items == null ? List.of() : items;
        if (reset) {
            historyItems.clear();
            latestItem = safeItems.isEmpty() ? null : safeItems.get(0);
            updateLatestButton();
        }
        // On a reset the first entry is shown as the latest version, not in the list
        if (reset && !safeItems.isEmpty()) {
            // Example: page one returns 20 items, so item 0 becomes latestItem, items 1–19 fill
            // the list, hasMore is true (20 >= 20), and nextPage becomes 2.
            historyItems.addAll(safeItems.subList(1, safeItems.size()));
        } else {
            historyItems.addAll(safeItems);
        }
        nextPage = loadedPage + 1;
        // A short page ends paging: a 7-item second page sets hasMore false, and the load-more
        // button is then hidden.
        hasMore = safeItems.size() >= PAGE_SIZE;
        updateFooterState();
    }

    /**
     * Called after each reset and on every locale change, so the button text follows both the data
     * and the current language.
     */
    private void updateLatestButton() {
        if (latestItem == null) {
            latestButton.setDisable(true);
            latestButton.setText(tr("about.version.empty", "\u76ee\u524d\u6c92\u6709\u7248\u672c\u8cc7\u6599"));
            return;
        }
        latestButton.setDisable(false);
        latestButton.setText(latestItem.getDisplayVersion());
    }

    private void updateFooterState() {
        // The empty message shows only when there is neither a latest item nor any list item; when
        // page one holds a single entry, the list is empty but latestItem is set, so no message
        // appears.
        boolean empty = latestItem == null && historyItems.isEmpty();
        statusLabel.setText(empty ? tr("about.version.empty", "\u76ee\u524d\u6c92\u6709\u7248\u672c\u8cc7\u6599") : "");
        statusLabel.setVisible(empty);
        statusLabel.setManaged(empty);

        loadMoreButton.setText(tr("about.version.loadMore", "\u8f09\u5165\u66f4\u591a"));
        // Load more stays hidden while latestItem is null, because that button then only reloads
        // page one; after an error, handlePageResult shows it again as retry.
        loadMoreButton.setDisable(!hasMore || latestItem == null);
        loadMoreButton.setVisible(hasMore && latestItem != null);
        loadMoreButton.setManaged(hasMore && latestItem != null);
    }

    /**
     * Turning loading off only hides the spinner and leaves the status label alone; the caller
     * (handlePageResult through updateFooterState, or the error branch) then sets the label text
     * and visibility.
     */
    private void setLoading(boolean isLoading, String message) {
        loadingIndicator.setVisible(isLoading);
        loadingIndicator.setManaged(isLoading);
        if (isLoading) {
            statusLabel.setText(message);
            statusLabel.setVisible(true);
            statusLabel.setManaged(true);
        }
    }

    /**
     * Rebuilds every localized text from tr, reapplies the latest-button and footer state, and
     * refreshes the list, so already-built cells are redrawn.
     */
    private void updateLocale() {
        titleLabel.setText(tr("about.version.history", "\u7248\u672c\u6b77\u53f2"));
        latestSectionLabel.setText(tr("about.version.latest", "\u6700\u65b0\u7248\u672c"));
        historySectionLabel.setText(tr("about.version.history", "\u7248\u672c\u6b77\u53f2"));
        alphaTabButton.setText("Alpha");
        betaTabButton.setText("Beta");
        releaseTabButton.setText("Release");
        loadMoreButton.setText(tr("about.version.loadMore", "\u8f09\u5165\u66f4\u591a"));
        updateLatestButton();
        updateFooterState();
        historyListView.refresh();
    }

    private void updateTabStyles() {
        setTabActive(alphaTabButton, "alpha".equals(currentEnvironment));
        setTabActive(betaTabButton, "beta".equals(currentEnvironment));
        setTabActive(releaseTabButton, "release".equals(currentEnvironment));
    }

    private void setTabActive(Button button, boolean active) {
        // Both tab classes are removed first, so each button always ends up with exactly one of
        // the two.
        button.getStyleClass().removeAll("version-tab-active", "version-tab-inactive");
        button.getStyleClass().add(active ? "version-tab-active" : "version-tab-inactive");
    }

    /**
     * Opens a modal dialog for one version. An install and a cancel button appear only when
     * isInstallAvailable is true; if the dialog closes with the install button,
     * startVersionHistoryInstall runs. Blocks in showAndWait until the dialog closes.
     */
    private void showItemDetail(VersionHistoryItem item) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("");
        dialog.setHeaderText(null);

        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setHeader(null);

        boolean installAvailable = isInstallAvailable(item);
        ButtonType cancelType = new ButtonType(BelieveManager.getI18nUtil().get("update.cancelButton"), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType installType = new ButtonType(BelieveManager.getI18nUtil().get("update.okButtonType"), ButtonBar.ButtonData.OK_DONE);
        // Invisible cancel button so the dialog can still be closed when no install is offered
        ButtonType hiddenCloseType = new ButtonType("", ButtonBar.ButtonData.CANCEL_CLOSE);
        if (installAvailable) {
            dialogPane.getButtonTypes().addAll(cancelType, installType);
        } else {
            dialogPane.getButtonTypes().add(hiddenCloseType);
        }

        // dialog::close is passed in so the WebView can shut the dialog when it intercepts a link
        // to the official download page.
        Node content = createDetailContent(item, dialog::close);
        dialogPane.setContent(content);
        dialogPane.setPrefSize(680, 720);
        styleDialog(dialogPane);
        if (!installAvailable) {
            // The hidden button is hidden both before showing and again in onShown. The whole
            // button bar is hidden only once the dialog is on screen, after lookup can find the
            // bar node.
            hideHiddenCloseButton(dialogPane, hiddenCloseType);
        }
        dialog.setOnShown(event -> {
            if (installAvailable) {
                styleVersionHistoryInstallButtons(dialogPane, cancelType, installType);
            } else {
                hideHiddenCloseButton(dialogPane, hiddenCloseType);
                hideDialogButtonBar(dialogPane);
            }
        });

        // With no scene or window, the dialog is shown without an owner instead of failing.
        Window owner = rootPane.getScene() == null ? null : rootPane.getScene().getWindow();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        // Closing with cancel or the hidden close button gives a result other than installType, so
        // no install starts.
        dialog.showAndWait()
                .filter(result -> result == installType)
                .ifPresent(result -> startVersionHistoryInstall(item, owner));
    }

    private void hideHiddenCloseButton(DialogPane dialogPane, ButtonType hiddenCloseType) {
        Node closeButton = dialogPane.lookupButton(hiddenCloseType);
        if (closeButton != null) {
            closeButton.setVisible(false);
            closeButton.setManaged(false);
        }
    }

    private void hideDialogButtonBar(DialogPane dialogPane) {
        // Finds the bar by the JavaFX dialog style class; if it is not found, nothing is hidden.
        Node buttonBar = dialogPane.lookup(".button-bar");
        if (buttonBar != null) {
            buttonBar.setVisible(false);
            buttonBar.setManaged(false);
        }
    }

    /**
     * Inline styles and fixed widths are set once the dialog is shown, when lookupButton returns
     * the created buttons. Turning off uniform size keeps the bar from stretching both buttons to
     * the same width.
     */
    private void styleVersionHistoryInstallButtons(DialogPane dialogPane, ButtonType cancelType, ButtonType installType) {
        boolean dark = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        Node cancelNode = dialogPane.lookupButton(cancelType);
        Node installNode = dialogPane.lookupButton(installType);

        if (cancelNode instanceof Button cancelButton) {
            ButtonBar.setButtonUniformSize(cancelButton, false);
            cancelButton.setMinWidth(80);
            cancelButton.setPrefWidth(80);
            cancelButton.setStyle(dark
                    ? "-fx-background-color: rgba(55,61,76,0.74); -fx-border-color: rgba(107,117,145,0.48); -fx-border-width: 1px; -fx-text-fill: #DCE2EF; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-pref-height: 34px; -fx-font-size: 14px; -fx-font-weight: 600;"
                    : "-fx-background-color: #F1F4F9; -fx-border-color: #C7D0E0; -fx-border-width: 1px; -fx-text-fill: #485266; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-pref-height: 34px; -fx-font-size: 14px; -fx-font-weight: 600;");
        }
        if (installNode instanceof Button installButton) {
            ButtonBar.setButtonUniformSize(installButton, false);
            installButton.setMinWidth(120);
            installButton.setPrefWidth(120);
            installButton.setStyle("-fx-background-color: #4D59E8; -fx-text-fill: white; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-pref-height: 34px; -fx-font-size: 14px; -fx-font-weight: 700; -fx-effect: dropshadow(gaussian, rgba(77,89,232,0.24), 14, 0.18, 0, 4);");
        }
    }

    /**
     * An install is offered only when the item has a download URL and its version is strictly
     * higher than the running version. Example: running 1.2 and item 1.10 compare as 2 < 10, so
     * install is offered.
     */
    private boolean isInstallAvailable(VersionHistoryItem item) {
        if (item == null || org.apache.commons.lang3.StringUtils.isBlank(item.getDownloadUrl())) {
            return false;
        }
        String currentVersion = BelieveManager.getSessionManager().getVerNumber();
        return compareVersions(extractVersion(currentVersion), extractVersion(item.getVersion())) < 0;
    }

    /**
     * Returns the first run of digits and dots. Example: "v1.2.3-beta" gives "1.2.3", and a value
     * with no digit gives "", which compareVersions treats as equal.
     */
    private String extractVersion(String value) {
        String normalized = org.apache.commons.lang3.StringUtils.trimToEmpty(value);
        int start = -1;
        for (int i = 0; i < normalized.length(); i++) {
            if (Character.isDigit(normalized.charAt(i))) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return "";
        }
        int end = start;
        while (end < normalized.length()) {
            char ch = normalized.charAt(end);
            if (!Character.isDigit(ch) && ch != '.') {
                break;
            }
            end++;
        }
        return normalized.substring(start, end);
    }

    /**
     * Compares dot-separated parts as numbers, left to right, padding the shorter version with
     * zeros. Example: "1.2" and "1.2.0" give 0; "2.0" and "1.9.9" give 1. A blank side gives 0, so
     * no install is offered.
     */
    private int compareVersions(String currentVersion, String targetVersion) {
        if (org.apache.commons.lang3.StringUtils.isBlank(currentVersion) || org.apache.commons.lang3.StringUtils.isBlank(targetVersion)) {
            return 0;
        }
        String[] currentParts = currentVersion.split("\\.");
        String[] targetParts = targetVersion.split("\\.");
        int length = Math.max(currentParts.length, targetParts.length);
        for (int i = 0; i < length; i++) {
            int current = parseVersionPart(currentParts, i);
            int target = parseVersionPart(targetParts, i);
            if (current != target) {
                return Integer.compare(current, target);
            }
        }
        return 0;
    }

    private int parseVersionPart(String[] parts, int index) {
        // Missing, blank and non-numeric parts all count as 0; "1..3" therefore equals "1.0.3".
        if (parts == null || index >= parts.length || org.apache.commons.lang3.StringUtils.isBlank(parts[index])) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Only after the user confirms: clears any patch URL and both MD5 values in the session, so
     * the chosen download URL is the only update source left there, then hands control to
     * UpdateManager.applyUpdate with the dialog's owner window.
     */
    private void startVersionHistoryInstall(VersionHistoryItem item, Window owner) {
        String downloadUrl = org.apache.commons.lang3.StringUtils.trimToEmpty(item == null ? "" : item.getDownloadUrl());
        if (org.apache.commons.lang3.StringUtils.isBlank(downloadUrl)) {
            return;
        }

        BelieveManager.getSessionManager().setPatchUrl(null);
        BelieveManager.getSessionManager().setPatchMd5(null);
        BelieveManager.getSessionManager().setVerUrl(downloadUrl);
        BelieveManager.getSessionManager().setVerMd5(null);

        logger.info("[VERSION_HISTORY] confirmed install version={} url={}", item.getVersion(), downloadUrl);
        UpdateManager.applyUpdate(owner);
    }

    /**
     * Plain text goes into a wrapping label. Content that looksLikeHtml accepts goes through the
     * charset and font helper and the theme injection, and is then shown in a WebView. Blank
     * content is replaced by the localized "no content" text first.
     */
    private Node createDetailContent(VersionHistoryItem item, Runnable closeDialog) {
        String content = org.apache.commons.lang3.StringUtils.defaultIfBlank(item.getContent(), tr("about.version.noContent", "\u6c92\u6709\u66f4\u65b0\u5167\u5bb9"));
        if (!looksLikeHtml(content)) {
            Label label = new Label(content);
            label.setWrapText(true);
            label.getStyleClass().add("version-detail-text");
            VBox box = new VBox(label);
            box.setPadding(new Insets(12));
            return box;
        }

        WebView webView = new WebView();
        webView.getEngine().setUserAgent(UserAgentUtils.getMobileCompatUserAgent());
        webView.setPrefSize(640, 600);
        String safeHtml = com.zentaria.f914.util.WebViewUtils.ensureHtmlCharsetAndFont(
                content,
                BelieveManager.getSessionManager().getCurApiLanguage()
        );
        String themedHtml = applyDetailTheme(safeHtml);
        // Navigation to the official download page is cancelled and the desktop download link opens in the browser instead
        webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            // The check runs at SCHEDULED, before the new page is fetched, so cancelling here
            // keeps the WebView on the detail page.
            if (newState != Worker.State.SCHEDULED) {
                return;
            }
            String location = webView.getEngine().getLocation();
            if (!isOfficialDownloadUrl(location)) {
                return;
            }
            webView.getEngine().getLoadWorker().cancel();
            if (closeDialog != null) {
                closeDialog.run();
            }
            // After cancelling the navigation and closing the dialog, the desktop download address
            // from ConfigSetJni is opened outside the application.
            com.zentaria.f914.util.BrowserUtils.openLink(ConfigSetJni.getDesktopAppDownURl());
        });
        // Returning the same engine makes links that would open a new window load in this WebView
        // instead, so they also pass the official-URL check above.
        webView.getEngine().setCreatePopupHandler(config -> webView.getEngine());
        com.zentaria.f914.util.WebViewUtils.safeLoadHtmlViaFile(webView, themedHtml, "version-history-detail", "version-history.initial");
        return webView;
    }

    /**
     * Matches only https, the configured host and the path with or without one trailing slash;
     * query strings and fragments are not checked. Malformed URIs return false.
     */
    private boolean isOfficialDownloadUrl(String location) {
        String normalized = org.apache.commons.lang3.StringUtils.trimToEmpty(location);
        if (org.apache.commons.lang3.StringUtils.isBlank(normalized)) {
            return false;
        }
        try {
            URI uri = new URI(normalized);
            String scheme = org.apache.commons.lang3.StringUtils.defaultString(uri.getScheme());
            String host = org.apache.commons.lang3.StringUtils.defaultString(uri.getHost());
            String path = org.apache.commons.lang3.StringUtils.defaultIfBlank(uri.getPath(), "/");
            return "https".equalsIgnoreCase(scheme)
                    && OFFICIAL_DOWNLOAD_HOST.equalsIgnoreCase(host)
                    && (OFFICIAL_DOWNLOAD_PATH.equalsIgnoreCase(path) || (OFFICIAL_DOWNLOAD_PATH + "/").equalsIgnoreCase(path));
        } catch (Exception ex) {
            return false;
        }
    }

    private String applyDetailTheme(String html) {
        boolean dark = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        return applyDetailTheme(html, dark);
    }

    /**
     * The style element's id works as a marker: HTML that already contains it is returned
     * unchanged, so theming twice never adds a second style block.
     */
    private static String applyDetailTheme(String html, boolean dark) {
        String safeHtml = org.apache.commons.lang3.StringUtils.defaultString(html);
        if (safeHtml.contains("__believe_version_history_theme")) {
            return safeHtml;
        }
        String background = dark ? "#1f232d" : "#ffffff";
        String text = dark ? "#f4f6fb" : "#17181a";
        String secondary = dark ? "rgba(244, 246, 251, 0.72)" : "#4f5b6f";
        String border = dark ? "rgba(255, 255, 255, 0.14)" : "rgba(137, 149, 171, 0.22)";
        String link = dark ? "#8f98ff" : "#4d59e8";
        String style = String.join("",
                "<style id=\"__believe_version_history_theme\">",
                "html,body{margin:0;padding:0;background:", background, " !important;color:", text, " !important;line-height:1.58;font-size:14px;}",
                "body{box-sizing:border-box;}",
                DETAIL_CONTAINER_SELECTOR, "{background:", background, " !important;color:", text, " !important;}",
                "a{color:", link, " !important;}",
                DETAIL_HEADING_SELECTOR, "{color:", link, " !important;}",
                DETAIL_TEXT_SELECTOR, "{color:", text, " !important;}",
                "body>div:first-child,body>div:first-child *{color:#ffffff !important;}",
                "table,td,th{border-color:", border, " !important;}",
                "hr{border-color:", border, " !important;}",
                "small,.muted{color:", secondary, " !important;}",
                "img{max-width:100%;height:auto;}",
                "</style>"
        );
        // Injection point in order: right after an existing head tag, else a new head just after
        // the html tag, else the fragment is wrapped in a full document. Example: "<p>x</p>"
        // becomes a doctype, html, head with the style, and a body holding the fragment.
        if (safeHtml.matches("(?is).*<head\\b[^>]*>.*")) {
            return safeHtml.replaceFirst("(?is)<head\\b([^>]*)>", "<head$1>" + style);
        }
        if (safeHtml.matches("(?is).*<html\\b[^>]*>.*")) {
            return safeHtml.replaceFirst("(?is)<html\\b([^>]*)>", "<html$1><head>" + style + "</head>");
        }
        return "<!DOCTYPE html><html><head>" + style + "</head><body>" + safeHtml + "</body></html>";
    }

    /**
     * A simple case-insensitive substring check for a few common tags. Any text containing "<p" or
     * "<li", even inside plain prose, is rendered as HTML.
     */
    private boolean looksLikeHtml(String content) {
        String normalized = org.apache.commons.lang3.StringUtils.trimToEmpty(content).toLowerCase();
        return normalized.contains("<html")
                || normalized.contains("<body")
                || normalized.contains("<div")
                || normalized.contains("<p")
                || normalized.contains("<br")
                || normalized.contains("<ul")
                || normalized.contains("<li");
    }

    /**
     * Public so the theme bus can call it. All panel stylesheets are cleared and both the panel
     * sheet and the shared settings base sheet are added again for the new mode. The shared class
     * is removed before being added so it is never present twice.
     */
    public void applyTheme(String newTheme) {
        rootPane.getStylesheets().clear();
        rootPane.getStyleClass().remove("settings-shared");
        rootPane.getStyleClass().add("settings-shared");
        boolean dark = "dark".equalsIgnoreCase(newTheme);
        addStylesheet("/settings/aboutapplication/" + (dark ? "VersionHistoryPanel-dark.css" : "VersionHistoryPanel.css"));
        addStylesheet("/settings/" + (dark ? "settings-base-dark.css" : "settings-base.css"));
    }

    private void addStylesheet(String path) {
        URL url = getClass().getResource(path);
        // A sheet that is missing from the classpath is skipped without error.
        if (url != null) {
            rootPane.getStylesheets().add(url.toExternalForm());
        }
    }

    private void styleDialog(DialogPane dialogPane) {
        boolean dark = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        // The dialog is a window of its own: it takes the panel's theme sheets for its text
        dialogPane.getStylesheets().setAll(rootPane.getStylesheets());
        if (dark) {
            // An inline background and text fill also cover parts that the copied panel sheets may
            // not reach.
            dialogPane.setStyle("-fx-background-color: #1f232d; -fx-text-fill: #f4f6fb;");
        } else {
            dialogPane.setStyle("-fx-background-color: #ffffff; -fx-text-fill: #17181a;");
        }
    }

    /**
     * Falls back when the lookup returns blank or returns the key itself, so a missing translation
     * shows the built-in text instead of the key.
     */
    private String tr(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        return org.apache.commons.lang3.StringUtils.isBlank(value) || key.equals(value) ? fallback : value;
    }

    /**
     * Loads the FXML, which makes JavaFX call initialize and start the first fetch, then links the
     * back button to the parent panel. If loading fails, the error is logged and a label with the
     * localized load-failure text is returned in place of the panel.
     */
    public static Node createPanel(double width, double height, AboutApplicationPanelController aboutAppMainController) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(VersionHistoryPanelController.class.getResource("/settings/aboutapplication/VersionHistoryPanel.fxml"));
            BorderPane panel = loader.load();
            VersionHistoryPanelController controller = loader.getController();
            controller.setAboutAppMainController(aboutAppMainController);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    /**
     * Builds its row nodes once in the constructor and reuses them across updateItem calls, only
     * changing the label text and click handler.
     */
    private class VersionHistoryCell extends ListCell<VersionHistoryItem> {

        private final HBox root = new HBox(12);
        private final Label versionLabel = new Label();
        private final Region spacer = new Region();
        private final Label arrowLabel = new Label(">");

        VersionHistoryCell() {
            root.setAlignment(Pos.CENTER_LEFT);
            root.getStyleClass().add("version-history-cell-content");
            versionLabel.getStyleClass().add("version-history-version");
            arrowLabel.getStyleClass().add("version-history-arrow");
            HBox.setHgrow(versionLabel, Priority.ALWAYS);
            HBox.setHgrow(spacer, Priority.ALWAYS);
            root.getChildren().addAll(versionLabel, spacer, arrowLabel);
        }

        @Override
        protected void updateItem(VersionHistoryItem item, boolean empty) {
            super.updateItem(item, empty);
            // The row style class is removed first and added again only for real items, so reused
            // cells never gather duplicates and empty cells lose the row styling.
            getStyleClass().remove("version-history-cell");
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                // Empty cells drop their click handler, so a reused empty cell cannot open the
                // detail of the item it showed before.
                setOnMouseClicked(null);
                return;
            }

            getStyleClass().add("version-history-cell");
            versionLabel.setText(item.getDisplayVersion());
            setText(null);
            setGraphic(root);
            // Each click opens a new detail dialog for the item this cell is showing now.
            setOnMouseClicked(event -> showItemDetail(item));
        }
    }
}
