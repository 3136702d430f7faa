/*
 * Builds and drives the dynamic security code panel, which lists stored TOTP tokens with their
 * current codes and lets the user add, search, resync and delete them. The static createPanel
 * loads the FXML, whose initialize wires icons, menus and listeners, and then calls init, which
 * loads tokens from DynamicTokenService and renders them. The field tokenList caches the full
 * loaded list: search filters it, deletion edits and saves it, and refreshTokens replaces it from
 * storage. Add panels are stacked on overlayContainer above the root, and handleOverlayBack pops
 * them one at a time.
 */
package com.zentaria.f914.dynamictoken.ui;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.zentaria.f914.dynamictoken.model.DynamicToken;
import com.zentaria.f914.dynamictoken.service.DynamicTokenService;
import com.zentaria.f914.dynamictoken.utils.NewTotpUtil;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javafx.animation.FadeTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.crypto.SecretKey;

/**
 * 動態安全碼 Panel Controller
 * <p>
 * 提供動態安全碼管理主面板的 UI 控制邏輯及服務串接，包含安全碼列表顯示、
 * 新增方式選單（手動輸入/QRCode 掃描）、同步重新整理、搜尋過濾等功能。
 */
public class DynamicTokenPanelController {

    /** 遮罩容器，用於顯示子面板彈窗 */
    @FXML
    private StackPane overlayContainer;
    /** 根面板容器 */
    @FXML
    private VBox rootPane;
    /** 面板標題標籤 */
    @FXML
    private Label titleLabel;
    /** 資訊說明按鈕 */
    @FXML
    private Button infoButton;
    /** 新增按鈕，觸發彈出選單 */
    @FXML
    private Button addButton;

    /** 同步重新整理按鈕 */
    @FXML
    private Button syncButton;
    /** 搜尋輸入欄 */
    @FXML
    private TextField searchField;
    /** 搜尋圖示 */
    @FXML
    private ImageView searchIcon;

    /** 動態安全碼服務，處理資料載入與過濾 */
    private DynamicTokenService tokenService;
    /** 完整安全碼清單快取，供搜尋過濾使用 */
    private List<DynamicToken> tokenList;
    /** 主舞台參考 */
    private Stage primaryStage;

    /** 手動新增選單項目 */
    private MenuItem manualItem;
    /** QRCode 掃描選單項目 */
    private MenuItem qrItem;
    /** 新增按鈕的彈出選單 */
    private ContextMenu popupMenu;
    /** 資訊說明彈出視窗 */
    private Popup popup;

    /** 安全碼標題列表 */
    private ObservableList<String> listModel = FXCollections.observableArrayList();
    /** 安全碼清單的捲動容器 */
    @FXML
    private ScrollPane scrollPane;
    /** 清單列容器，依順序放入 ItemPanel */
    @FXML
    private VBox tokenListContainer;

    /**
     * FXML 初始化方法，載入樣式表、綁定按鈕事件、設定搜尋監聽。
     */
    @FXML
    private void initialize() {
        // Load stylesheet
        if (BelieveManager.getSessionManager().getStyleMode().equalsIgnoreCase("light")) {
            // Light mode gets the light stylesheet and any other style mode falls to the dark one,
            // so the comparison needs no exact case.
            rootPane.getStylesheets()
                    .add(getClass().getResource("/dynamictoken/ui/DynamicTokenPanel.css").toExternalForm());
        } else {
            rootPane.getStylesheets()
                    .add(getClass().getResource("/dynamictoken/ui/DynamicTokenPanel-dark.css").toExternalForm());            
        }
        // An event filter runs before child handlers. It only reacts when the click target is the
        // root itself or the title, so clicks on buttons, the search field or list items never
        // close the panel.
        rootPane.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            Node target = (Node) event.getTarget();
            if (target == rootPane|| target == titleLabel ) {
                closeWithAnimation(); // 點空白處才關閉
            }
        });
        
        // This hardcoded title is overwritten by the localized text set in updateLocaleAndFont at
        // the end of initialize.
        titleLabel.setText("動態安全碼");

        infoButton.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/ic-24-Info.png"))));
        addButton.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/add.png"))));
        syncButton.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/Refresh.png"))));
        searchIcon.setImage(new Image(getClass().getResourceAsStream("/images/Search.png")));

        // Button actions
        infoButton.setOnAction(event -> toggleInfoPopup());
        // The label text here is a placeholder until updateLocaleAndFont replaces it with the
        // localized string.
        manualItem = new MenuItem("手動新增");
        String manualItemIconPath = "";
        // The menu icon path is picked by style mode, like the stylesheet: light mode reads from
        // /images and every other mode reads from /images/dark.
        if (BelieveManager.getSessionManager().getStyleMode().equalsIgnoreCase("light")) {
            manualItemIconPath = "/images/Keyboard.png";
        } else {
            manualItemIconPath = "/images/dark/Keyboard.png";
        }           
        ImageView manualItemicon = new ImageView(new Image(getClass().getResourceAsStream(manualItemIconPath)));
        manualItemicon.setFitWidth(24);
        manualItemicon.setFitHeight(24);
        manualItem.setGraphic(manualItemicon);
        manualItem.getStyleClass().add("menu-item");
        qrItem = new MenuItem("掃描QRCode");
        String qrItemIconPath = "";
        if (BelieveManager.getSessionManager().getStyleMode().equalsIgnoreCase("light")) {
            qrItemIconPath = "/images/Scan.png";
        } else {
            qrItemIconPath = "/images/dark/Scan.png";
        }              
        ImageView qrItemicon = new ImageView(new Image(getClass().getResourceAsStream(qrItemIconPath)));
        qrItemicon.setFitWidth(24);
        qrItemicon.setFitHeight(24);
        qrItem.setGraphic(qrItemicon);
        qrItem.getStyleClass().add("menu-item");
        popupMenu = new ContextMenu();
        // The insertion order sets the menu order, so the QR scan entry appears above manual
        // entry.
        popupMenu.getItems().addAll(qrItem, manualItem);

        addButton.setOnAction(event -> {
            // The menu opens anchored below the add button with no offset.
            popupMenu.show(addButton, Side.BOTTOM, 0, 0);
        });
        popupMenu.getStyleClass().add("context-menu");
        manualItem.setOnAction(event -> openManualDialog());
        qrItem.setOnAction(event -> openQRDialog());

        // Every text change, including clearing the field, re-runs the filter over the cached full
        // list.
        searchField.textProperty().addListener((observable, oldText, newText) -> onSearchChanged(newText));
        syncButton.setOnAction(event -> toggleRefreshToken());
        // This runs last because it sets text and fonts on the menu items and buttons created
        // above.
        updateLocaleAndFont();
    }

    /**
     * 建立動態安全碼主面板 Node。
     *
     * @return 動態安全碼主面板 Node，若載入失敗則回傳錯誤訊息 Label
     */
    public static Node createPanel(Stage modalStage) {
        try {
            // The loader creates the controller named in the FXML and runs its initialize before
            // load returns, so init below sees the injected fields already set.
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    DynamicTokenPanelController.class.getResource("/dynamictoken/ui/DynamicTokenPanel.fxml"));
            StackPane panel = loader.load();
            DynamicTokenPanelController controller = loader.getController();

            // 初始化服務和設定
            DynamicTokenService tokenService = new DynamicTokenService();
            // A new service is built for each panel, so panels don't share a token cache.
            controller.init(tokenService, modalStage);

            // 包裝 panel 的 back 行為
            panel.getProperties().put("overlayBackHandler", (BooleanSupplier) controller::handleOverlayBack);

            return panel;

        } catch (IOException e) {
            LogSanitizer.logException(e);
            // On a load failure the caller still gets a displayable Node, a plain error label,
            // instead of an exception.
            return new Label("載入 DynamicTokenPanel 失敗");
        }
    }

    /**
     * 初始化服務並載入安全碼資料。
     *
     * @param service      動態安全碼服務實例
     * @param primaryStage 主舞台參考
     */
    public void init(DynamicTokenService service, Stage primaryStage) {
        this.tokenService = service;
        this.primaryStage = primaryStage;
        // The full list is kept as the source for later searches and deletions, not only for the
        // first render.
        this.tokenList = service.loadTokens();

        // A null container means the FXML fx:id did not inject; the token list is still cached,
        // but nothing is rendered.
        if (tokenListContainer != null) {
            loadTokenData(tokenList);
        } else {
            LogSanitizer.err("listPanelList 尚未初始化，FXML fx:id 是否對應正確?");
        }

    }

    /**
     * 開啟手動新增安全碼的編輯面板。
     */
    private void openManualDialog() {
        // A one-element array lets the callbacks below refer to the panel that this same
        // createPanel call returns, since a lambda can't capture a local that is assigned
        // afterwards.
        final Node[] editPanelHolder = new Node[1];

        editPanelHolder[0] = DynamicTokenEditPanelController.createPanel(overlayContainer, null, false, editedToken -> {
            // Reloading before removal means the list behind the closing panel already shows the
            // saved token.
            refreshTokens(); // 儲存成功後重新載入列表
            overlayContainer.getChildren().remove(editPanelHolder[0]);
        }, () -> {
            overlayContainer.getChildren().remove(editPanelHolder[0]);
        });

        // Adding the panel as the last child puts it on top of the stack, which is what
        // handleOverlayBack removes first.
        overlayContainer.getChildren().add(editPanelHolder[0]);
    }

    /**
     * 開啟 QRCode 掃描面板。
     */
    private void openQRDialog() {
        final Node[] qrPanelHolder = new Node[1];

        // Same holder pattern as the manual dialog: on success the list is reloaded and the scan
        // panel removed, and on cancel it is only removed.
        qrPanelHolder[0] = DynamicTokenQRScanPanelController.createPanel(overlayContainer, token -> {
            // 儲存成功後回到清單面板
            refreshTokens();
            overlayContainer.getChildren().remove(qrPanelHolder[0]);
        }, () -> {
            overlayContainer.getChildren().remove(qrPanelHolder[0]);
        });

        overlayContainer.getChildren().add(qrPanelHolder[0]);
    }

    /**
     * 切換資訊說明彈出視窗的顯示狀態。
     */
    private void toggleInfoPopup() {
        // A second click while the popup shows hides it and drops the reference, so the next click
        // builds fresh content.
        if (popup != null && popup.isShowing()) {
            popup.hide();
            popup = null;
            return;
        }

        // 建立說明彈窗內容
        Node popupBox = DynamicTokenDirecuinsPanelController.createPanel();

        if (popupBox != null) {
            popup = new Popup();
            popup.getContent().add(popupBox);
            // With auto-hide, clicking elsewhere closes the popup, but the reference stays set;
            // the isShowing check above then treats it as closed.
            popup.setAutoHide(true);

            // 計算按鈕位置
            Bounds bounds = infoButton.localToScreen(infoButton.getBoundsInLocal());
            // x places the popup's right edge 10px past the button's left edge. For example, a
            // button at minX 500 and a popup 300 wide give x = 210, so the popup spans 210 to 510.
            // y aligns the popup's top with the button's bottom.
            popup.show(infoButton, bounds.getMinX() - popupBox.prefWidth(-1) + 10, bounds.getMaxY());
        }
    }

    /**
     * 根據目前語系更新面板文字與字型。
     */
    public void updateLocaleAndFont() {
        titleLabel.setText(BelieveManager.getI18nUtil().get("oa.personnalinfo.safecode"));
        Tooltip tooltip = new Tooltip();
        Tooltip.install(titleLabel, tooltip);
        tooltip.setText(BelieveManager.getI18nUtil().get("oa.personnalinfo.safecode"));
        tooltip.setWrapText(true);
        tooltip.getStyleClass().add("dialog-item-tooltip");
        searchField.setPromptText(BelieveManager.getI18nUtil().get("search"));

        // The null checks let this method run safely even if called before the menu items exist.
        if (manualItem != null) {
            manualItem.setText(BelieveManager.getI18nUtil().get("token.list.add"));
        }
        if (qrItem != null) {
            qrItem.setText(BelieveManager.getI18nUtil().get("token.list.add.scan"));
        }
        applyDynamicTokenPanelFontStackByLanguage();
    }

    /**
     * 依目前語系套用整個動態安全碼面板的字型樣式。
     */
    private void applyDynamicTokenPanelFontStackByLanguage() {
        if (rootPane == null) {
            return;
        }
        // Any failure while resolving or applying fonts is logged and swallowed, so a font problem
        // never stops the panel from showing.
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            forceFontOnNode(rootPane, fontStack);
            forceFontOnNode(titleLabel, fontStack);
            forceFontOnNode(searchField, fontStack);
            forceFontOnNode(scrollPane, fontStack);
            // Item panels are rebuilt on each load, so only the items present at this call receive
            // the font stack through the container.
            forceFontOnNode(tokenListContainer, fontStack);
            forceFontOnNode(infoButton, fontStack);
            forceFontOnNode(addButton, fontStack);
            forceFontOnNode(syncButton, fontStack);
            forceFontOnMenuItem(manualItem, fontStack);
            forceFontOnMenuItem(qrItem, fontStack);

            if (popupMenu != null) {
                popupMenu.setStyle(FontManager.mergeFontStyle(popupMenu.getStyle(), fontStack));
            }
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    /**
     * 將字型樣式套用到指定節點，並套用到其下的 Text 節點。
     *
     * @param node      目標容器
     * @param fontStack 字型堆疊字串
     */
    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }
        // mergeFontStyle is given the node's existing inline style, so other inline properties
        // survive while the font is set.
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        // Setting the style on a container alone does not reach Text nodes that carry their own
        // font, so those are set directly as well.
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    /**
     * 將字型樣式套用到 MenuItem。
     *
     * @param menuItem  目標選單項目
     * @param fontStack 字型堆疊字串
     */
    private void forceFontOnMenuItem(MenuItem menuItem, String fontStack) {
        if (menuItem == null) {
            return;
        }
        menuItem.setStyle(FontManager.mergeFontStyle(menuItem.getStyle(), fontStack));
    }

    /**
     * 解析目前的語系代碼。
     *
     * @return 去除空白並轉小寫的語系代碼，無語系時回傳空字串
     */
    private String resolveCurrentLanguageCode() {
        // For example, " ZH-TW " becomes "zh-tw". A missing language becomes an empty string
        // rather than null for FontManager.
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * 載入安全碼資料並產生面板元件
     */
    private void loadTokenData(List<DynamicToken> tokens) {
        // Both views are cleared before the empty check, so a null or empty input, such as a
        // search with no matches, leaves an empty list.
        listModel.clear();
        tokenListContainer.getChildren().clear();
        if (tokens == null || tokens.isEmpty()) {
            return;
        }
        // Sorting a copy keeps the caller's list, often the tokenList cache, in its original
        // order.
        List<DynamicToken> sortedTokens = new ArrayList<>(tokens);
        sortedTokens.sort(Comparator.comparingInt(DynamicToken::getOrderId));
        Set<Integer> seenOrderIds = new HashSet<>();
        for (DynamicToken token : sortedTokens) {
            // HashSet.add returns false for an orderId already seen, so only the first token per
            // orderId is shown. For example, orderIds 3, 1, 3 sort to 1, 3, 3, and the second 3 is
            // skipped.
            if (token == null || !seenOrderIds.add(token.getOrderId())) {
                continue; // 跳過空值與重複 orderId
            }
            listModel.add(token.getTitle());
            NewTotpUtil totpUtil = new NewTotpUtil();
            TimeBasedOneTimePasswordGenerator generator = null;
            SecretKey key = null;
            String code = "";
            try {
                // The token with orderId 1 has its secret decoded as Base64, while every other
                // token is decoded as Base32.
                if (token.getOrderId() == 1) {
                    try {
                        generator = totpUtil.createTotpGeneratorBase64(token.getSecret());
                    } catch (NoSuchAlgorithmException e) {
                        LogSanitizer.logException(e);
                    }
                    key = totpUtil.createSecretKeyFromBase64(token.getSecret());
                    // code is assigned only after generateCode returns, so on an
                    // InvalidKeyException it stays "" and the item is still rendered with an empty
                    // code.
                    code = DynamicTokenService
                            .formatCountdownText(totpUtil.generateCode(generator, key, Instant.now()));
                } else {
                    try {
                        generator = totpUtil.createTotpGeneratorBase32(token.getSecret());
                        key = totpUtil.createSecretKeyFromBase32(token.getSecret());
                        code = DynamicTokenService
                                .formatCountdownText(totpUtil.generateCode(generator, key, Instant.now()));
                    } catch (NoSuchAlgorithmException e) {
                        LogSanitizer.logException(e);
                    }
                }
            } catch (InvalidKeyException e) {
                LogSanitizer.logException(e);
            }
            // Each item gets refreshTokens as its change callback, plus a delete callback that
            // works on the full cached list rather than the filtered one on screen.
            Node itemPanel = DynamicTokenItemPanelController.createPanel(token, code, this::refreshTokens,
                    deletedToken -> {
                        // A list that did not load in full is not saved, since the save replaces
                        // every stored token.
                        if (!tokenService.isLastLoadComplete()) {
                            LogSanitizer.err("dynamic token not deleted: the stored tokens did not load in full");
                            return;
                        }
                        // Every cached token with the deleted orderId is removed, then the whole
                        // remaining list is saved, and the view is rebuilt from storage.
                        tokenList.removeIf(t -> t.getOrderId() == deletedToken.getOrderId());
                        DynamicTokenService.saveToken(tokenList);
                        refreshTokens();
                    });
            tokenListContainer.getChildren().add(itemPanel);
        }
    }

    /**
     * 根據關鍵字過濾安全碼清單。
     *
     * @param keyword 搜尋關鍵字
     */
    private void filterList(String keyword) {
        // Filtering always starts from the full cache, so narrowing or widening the keyword needs
        // no undo step.
        List<DynamicToken> filtered = tokenService.filterTokens(tokenList, keyword);
        loadTokenData(filtered);
    }

    /**
     * 重新從儲存載入 Token 並刷新 UI
     */
    public void refreshTokens() {
        // Reloading replaces the cache and shows the full list, whatever text is still in the
        // search field.
        tokenList = tokenService.loadTokens();
        loadTokenData(tokenList);
    }

    /**
     * 重新載入所有安全碼並顯示提示訊息。
     */
    private void toggleRefreshToken() {
        refreshTokens();
        // The alert is shown after the reload and blocks until the user dismisses it.
        showAlert("成功", BelieveManager.getI18nUtil().get("security.code.synchronized"));
    }

    /**
     * 搜尋條件變更時觸發過濾。
     *
     * @param keyword 搜尋關鍵字
     */
    private void onSearchChanged(String keyword) {
        // With no cached tokens there is nothing to filter, and the view is left as it is.
        if (tokenList == null || tokenList.isEmpty()) {
            return;
        }
        filterList(keyword);

    }

    /**
     * 顯示資訊提示對話框。
     *
     * @param title   對話框標題
     * @param message 訊息內容
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * 以淡出動畫關閉面板。
     */
    private void closeWithAnimation() {
        // The fade runs for 300 ms from opaque to transparent, after which the root is hidden. It
        // stays in the scene graph and is not removed from overlayContainer.
        FadeTransition ft = new FadeTransition(Duration.millis(300), rootPane);
        ft.setFromValue(1.0);
        ft.setToValue(0.0);
        ft.setOnFinished(event -> rootPane.setVisible(false));
        ft.play();
    }

    /**
     * 處理遮罩容器的返回操作，移除最上層子面板。
     *
     * @return true 表示已處理返回；false 表示無子面板可移除
     */
    public boolean handleOverlayBack() {
        // A single child is taken to be the main panel itself, so there is nothing to pop.
        if (overlayContainer == null || overlayContainer.getChildren().size() <= 1) {
            return false;
        }
        Node top = overlayContainer.getChildren().get(overlayContainer.getChildren().size() - 1);
        // The root is never removed, so a back action can only pop sub-panels stacked above it.
        if (top != null && top != rootPane) {
            overlayContainer.getChildren().remove(top);
            return true;
        }
        return false;
    }
}
