/*
 * Runs the phone-number panel: it loads the user's contact record, asks the server whether a phone
 * is already bound, and switches between an editable form and a read-only bound view. Two editable
 * combo boxes share the selectedCountry field, one showing full country text and one showing only
 * "+code". Every selection from either box goes through syncSelectionFromCountry, which rewrites
 * both under the isAdjusting flag. Typing filters a FilteredList on the next UI pulse, and Enter
 * or focus loss commits a match and restores the editor. Each dropdown has grouped letter headers
 * and a floating letter index popup for jumping.
 */
package com.zentaria.f914.settings.accountandsecurity;

import com.alibaba.fastjson.JSONObject;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.CountryCodeUtil;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobilePanelController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(MobilePanelController.class);

    @FXML private BorderPane rootPane;
    @FXML private Button navigateBackButton;
    @FXML private Label titleLabel;
    @FXML private ScrollPane scrollPane;
    @FXML private Label row1;
    @FXML private ComboBox<CountryCodeUtil> countryComboBox;
    @FXML
    private ComboBox<CountryCodeUtil> codeComboBox;
    @FXML
    private Label codeHintLabel;
    @FXML private TextField mobileValue;
    @FXML private Label errormsg;
    @FXML private Button confirmButton;
    @FXML private StackPane inputStack;
    /**
     * Holds the result of updateBindStatus: "none", or "unBinding" when the server reports a bound
     * phone number; it is read each time the confirm button is clicked.
     */
    private String strFlag="none";
    /**
     * Written by setBindMobile and setMobilePanel; setMobilePanel overwrites it from the refreshed
     * contact record on every call.
     */
    private String bindMobile="";
    private boolean isAdjusting = false; // 标记是否正在调整 ComboBox，防止递归调用
    /**
     * Single source of truth for both combo boxes; converters fall back to it, commits set it
     * through syncSelectionFromCountry, and the confirm handler reads it at click time.
     */
    private CountryCodeUtil selectedCountry; // 当前选中的国家
    private ObservableList<CountryCodeUtil> countries;//国家名称备选List
    private ObservableList<CountryCodeUtil> codes;//code备选List
    /**
     * Master list sorted by lower-cased English name; the exact-match lookups scan it rather than
     * the filtered views, so they ignore the current search text.
     */
    private List<CountryCodeUtil> countrylist;
    private FilteredList<CountryCodeUtil> filteredCountries;//国家名称过滤后List
    private FilteredList<CountryCodeUtil> filteredCodes;//code过滤后List
    /**
     * Caps both the combo visibleRowCount and the visual-row budget used when sizing the popup
     * list, where a header counts as one extra row.
     */
    private static final int MAX_VISIBLE_ROWS = 10;//输出下拉框显示最大行数
    //下拉框item高度设置
    private static final double DROPDOWN_ITEM_HEIGHT = 32.0;
    private static final double DROPDOWN_HEADER_HEIGHT = 24.0;
    /**
     * A cell that starts a new letter group stacks a 24px header over a 32px value row, so it is
     * 56px tall.
     */
    private static final double DROPDOWN_GROUPED_ITEM_HEIGHT = DROPDOWN_ITEM_HEIGHT + DROPDOWN_HEADER_HEIGHT;
    private static final double DROPDOWN_POPUP_PADDING = 0.0;
    /**
     * Minimum height of one letter in the index popup; it decides how many letters fit, for
     * example 204px of space allows 20 letters.
     */
    private static final double SHORTCUT_MIN_LABEL_HEIGHT = 10.0;
    /**
     * Negative top inset lifts the index popup 4px above the list and, because it is subtracted,
     * adds 4px to the height available for letters.
     */
    private static final double COUNTRY_SHORTCUT_TOP_INSET = -4.0;
    private static final double COUNTRY_SHORTCUT_BOTTOM_INSET = 0.0;
    /**
     * Gap kept between the index popup's right edge and the right edge of the combo box.
     */
    private static final double COUNTRY_SHORTCUT_RIGHT_INSET = 10.0;
    private static final double COUNTRY_SHORTCUT_LABEL_WIDTH = 18.0;
    private static final double CODE_SHORTCUT_TOP_INSET = -4.0;
    private static final double CODE_SHORTCUT_BOTTOM_INSET = 0.0;
    private static final double CODE_SHORTCUT_RIGHT_INSET = 10.0;
    private static final double CODE_SHORTCUT_LABEL_WIDTH = 18.0;
    /**
     * Captured from the cell factory the first time the combo creates its popup list; null until
     * the dropdown has been shown once, which every method using it checks.
     */
    private ListView<CountryCodeUtil> countryPopupListView;
    /**
     * Floating letter index shown beside the country dropdown; it is not auto-hidden, so the
     * visibility update methods show and hide it explicitly.
     */
    private final Popup countryShortcutPopup = new Popup();
    private final VBox countryShortcutIndexBox = new VBox(0.0);
    private ListView<CountryCodeUtil> codePopupListView;
    private final Popup codeShortcutPopup = new Popup();
    private final VBox codeShortcutIndexBox = new VBox(0.0);
    /**
     * Letter last clicked in the country index; its group header and index label get the "-active"
     * style classes until hideCountryShortcutPopup clears it.
     */
    private String activeCountryShortcutInitial;
    private String activeCodeShortcutInitial;
    /**
     * False while the editor shows the selected country's display text; becomes true once the user
     * edits it, and is reset by syncSelectionFromCountry or restoreEditorText.
     */
    private boolean countrySearchMode = false;
    private boolean codeSearchMode = false;
    /**
     * When true and the editor still shows the display text, the first edit replaces the whole
     * text with only what was typed instead of appending to it.
     */
    private boolean countryFirstReplacePending = true;
    private boolean codeFirstReplacePending = true;
    private AccountAndSecurityPanelController accountController;
    /**
     * Must be called before the back button is used; without it the back action does nothing.
     */
    public void setAccountController(AccountAndSecurityPanelController accountController) {
        this.accountController = accountController;
    }
    /**
     * The field can be null if this runs before FXML injection, so the value is kept and only
     * copied into the field when it exists.
     */
    public void setBindMobile(String mobile) {
        this.bindMobile = mobile;
        if (mobileValue != null) {
            mobileValue.setText(mobile);
        }
    }
    @FXML
    public void initialize(URL location, ResourceBundle resources) {
        new Image(getClass().getResourceAsStream("/images/chevronRight.png"));
        titleLabel.setText(BelieveManager.getI18nUtil().get("my.phone.title"));
        if (row1 != null) {
            row1.setText(BelieveManager.getI18nUtil().get("phone.edit.content.txt"));
        }
        if (errormsg != null) {
            errormsg.setText(" ");
        }
        setMobilePanel();
        // 初始化数据
        countrylist = CountryCodeUtil.getCountryCodeUtil();
        // Sorting by lower-cased English name keeps all entries with the same initial next to each
        // other, which the header and index logic rely on.
        countrylist.sort(Comparator.comparing(c -> c.getNameEn().toLowerCase()));
        countries = FXCollections.observableArrayList(countrylist);
        codes = FXCollections.observableArrayList(countrylist);
        // Both FilteredLists start with an accept-all predicate; each combo filters its own copy,
        // so searching in one does not narrow the other.
        filteredCountries = new FilteredList<>(countries, p -> true);
        filteredCodes = new FilteredList<>(codes, p -> true);
        // 设置国家选择框
        countryComboBox.setItems(filteredCountries);
        countryComboBox.setEditable(true);
        countryComboBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(countryComboBox, Priority.ALWAYS);
        // Example: 240 countries gives min(10, max(1, 240)) = 10 rows; an empty list still gives
        // 1.
        countryComboBox.setVisibleRowCount(Math.min(MAX_VISIBLE_ROWS, Math.max(1, countries.size())));
        countryComboBox.setConverter(new StringConverter<CountryCodeUtil>() {
            @Override
            public String toString(CountryCodeUtil country) {
                return country == null ? "" : formatCountryDisplay(country);
            }
            @Override
            public CountryCodeUtil fromString(String string) {
                // 用户输入文本时，尝试根据输入的文本查找对应的国家对象
                // 如果输入为空或找不到匹配项，返回当前选中的国家
                if (StringUtils.isBlank(string)) {
                    return selectedCountry;
                }
                CountryCodeUtil matchedCountry = findCountryByDisplay(string.trim());
                return matchedCountry != null ? matchedCountry : selectedCountry;
            }
        });
        setupCountryComboBoxCells();//按首字母分组显示
        setupCountryShortcutPopup();//字母索引跳转
        // Deferred to the next pulse so the popup list and index popup are resized after the
        // combo's new width has been laid out.
        countryComboBox.widthProperty().addListener((obs, oldVal, newVal) -> Platform.runLater(() -> {
            updateCountryPopupWidth();//宽度更新
            updateCountryShortcutPopupVisibility();//可见性检测
        }));
        codeComboBox.setItems(filteredCodes);
        codeComboBox.setEditable(true);
        codeComboBox.setVisibleRowCount(Math.min(MAX_VISIBLE_ROWS, Math.max(1, codes.size())));
        codeComboBox.setConverter(new StringConverter<CountryCodeUtil>() {
            @Override
            public String toString(CountryCodeUtil value) {
                return value == null ? "" : formatCodeDisplay(value);
            }
            @Override
            public CountryCodeUtil fromString(String string) {
                // 用户输入文本时，尝试根据输入的文本查找对应的国家对象（通过区号匹配）
                // 如果输入为空或找不到匹配项，返回当前选中的国家
                if (StringUtils.isBlank(string)) {
                    return selectedCountry;
                }
                // Matches only by code; a code shared by more than one country returns null and so
                // keeps the current selection.
                CountryCodeUtil matchedCountry = findCountryByCodeDisplay(string.trim());
                return matchedCountry != null ? matchedCountry : selectedCountry;
            }
        });
        setupCodeComboBoxCells();
        setupCodeShortcutPopup();
        codeComboBox.widthProperty().addListener((obs, oldVal, newVal) -> Platform.runLater(() -> {
            updateCodePopupWidth();
            updateCodeShortcutPopupVisibility();
        }));
        // 默认选中区号 86
        setDefaultSelection("86");
        // 设置双向同步监听器
        setupSyncListeners();
        // 设置搜索过滤逻辑
        setupCountryAutoComplete(countryComboBox);
        setupCodeAutoComplete(codeComboBox);
        Runnable refreshCallback = this::refreshMobilePanelUI;
        // The lambda reads selectedCountry and strFlag when the button is clicked, so a new
        // handler always gets the current selection and bind state; refreshCallback lets it re-run
        // setMobilePanel.
        confirmButton.setOnAction(event -> new PhoneBindHandler(
                mobileValue, selectedCountry, confirmButton, strFlag, row1, errormsg, rootPane,refreshCallback
        ).handle(event));
        // 手机号输入框焦点样式
        mobileValue.focusedProperty().addListener((obs, oldV, newV) -> {
            if (newV) {
                mobileValue.getStyleClass().add("focused");
            } else {
                mobileValue.getStyleClass().remove("focused");
            }
        });
        // 输入手机号时清除错误
        mobileValue.textProperty().addListener((obs, oldText, newText) -> {
            // Only non-blank text clears the error, so clearing the field leaves an existing error
            // message and style in place.
            if (newText != null && !newText.trim().isEmpty()) {
                mobileValue.getStyleClass().remove("error");
                errormsg.setText(" ");
            }
        });
        navigateBackButton.setOnAction(event -> {
            if (accountController != null) {
                accountController.showCenterContent();
            }
        });
        // This calls setMobilePanel a second time and reloads the country list, so initialization
        // asks the server for the bind state twice.
        updateLocaleAndFont();
        // === 主题初始化（关键！）===
        String currentTheme = BelieveManager.getSessionManager().getStyleMode(); // 获取当前用户主题
        applyTheme(currentTheme); // 第一次加载主题
        ThemeEventBus.addListener(this::applyTheme); // 监听主题变化
    }

    /**
     * Refreshes the cached contact record, asks the server for the bind state, and switches the
     * form between the editable entry view and the read-only "bound" view with matching title and
     * button text.
     */
    public  void setMobilePanel() {
        String title = BelieveManager.getI18nUtil().get("phone.edit.content.txt");
        String mobileText = BelieveManager.getI18nUtil().get("phone.edit.hint");
        String codeHint = BelieveManager.getI18nUtil().get("phone.code.hint");
        String addMobile="";
        ContactsUtils.refreshMyContactItem();//更新账户信息
        ContactItem myContactItem = ContactsUtils.getMyContactItem();
        // Uses the contact record right after the refresh; a null record from ContactsUtils would
        // stop the method here.
        String strNumberNO =myContactItem.getUserNO();//更新账户userNum;
        bindMobile = myContactItem.getMobile();//更新账户Mobcle信息；
        // The mobile field shows the account's stored number in both modes; the hint text read
        // above is replaced by it.
        mobileText = myContactItem.getMobile();
        strFlag = updateBindStatus(strNumberNO);
        // Any state other than "unBinding", including "none" after a failed request, shows the
        // editable form with the country and code pickers.
        if(!"unBinding".equals(strFlag)) {
            countryComboBox.setVisible(true);
            countryComboBox.setManaged(true);
            codeComboBox.setVisible(true);
            codeComboBox.setManaged(true);
            mobileValue.setEditable(true);
            title = BelieveManager.getI18nUtil().get("phone.edit.content.txt");
            addMobile = BelieveManager.getI18nUtil().get("send.Verification.code");
        }else{
            // setManaged(false) as well as setVisible(false) removes the combos from layout so
            // they leave no empty space.
            countryComboBox.setVisible(false);
            countryComboBox.setManaged(false);
            codeComboBox.setVisible(false);
            codeComboBox.setManaged(false);
            mobileValue.setEditable(false);
            title=  BelieveManager.getI18nUtil().get("phone.has.been.bound");
            addMobile = BelieveManager.getI18nUtil().get("change.phone.bntname");
        }
        if (row1 != null) {
            row1.setText(title);
        }
        if (mobileValue != null) {
            mobileValue.setText(mobileText);
        }
        if (confirmButton != null) {
            confirmButton.setText(addMobile);
        }
        if (codeComboBox != null) {
            codeComboBox.setPromptText(codeHint);
        }
        if (codeHintLabel != null) {
            codeHintLabel.setText(codeHint);
        }
        // Layout is requested on the next pulse, after the changes to visibility, managed state
        // and text have been made.
        Platform.runLater(() -> {
            rootPane.requestLayout();
            scrollPane.requestLayout();
        });

    }

    /**
     * Returns "unBinding" only when the JSON has resultCode 200 and a non-empty results.phoneNum;
     * an empty reply, another code, missing fields or any exception all give "none".
     */
    private String updateBindStatus(String userno){
        String bindFlag="none";
        try {
            String result = BelieveAPI.checkBindWay(userno);
            logger.info("checkBindWay :" +result +"\n");
            if(!StringUtils.isEmpty(result)) {
                JSONObject jsonObject = JSONObject.parseObject(result);
                if (jsonObject.getIntValue("resultCode") == 200) {
                    JSONObject results = jsonObject.getJSONObject("results");
                    if (results != null) {
                        String phoneNum = results.getString("phoneNum");
                        if (!StringUtils.isEmpty(phoneNum)) {
                            bindFlag = "unBinding";
                        }
                    }
                }
            }
        }catch (Exception e){
              logger.error("checkBindWay failed", e);
        }
        return bindFlag;
    }

    /**
     * Loads the panel, injects the parent controller, and returns the root; the width and height
     * arguments are not used by this method.
     */
    public static Node createPanel(double width, double height, AccountAndSecurityPanelController accountController) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    MobilePanelController.class.getResource("/settings/accountandsecurity/MobilePanel.fxml"));
            BorderPane panel = loader.load();
            MobilePanelController controller = loader.getController();
            controller.setAccountController(accountController);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label("Failed to load MobilePanel");
        }
    }
    // ===================== 默认选择 =====================
    private void setDefaultSelection(String countryCode) {
        for (CountryCodeUtil c : countrylist) {
            if (c.getCode().equals(countryCode)) {
                syncSelectionFromCountry(c);
                break;
            }
        }
    }
    // ===================== 双向同步联动 =====================
    private void setupSyncListeners() {
        // 监听国家选择变化 -> 同步更新区号
        countryComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (!isAdjusting && newVal != null) {
                syncSelectionFromCountry(newVal);
            }
        });
        // 监听区号选择变化 -> 同步更新国家
        codeComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (!isAdjusting && newVal != null) {
                syncSelectionFromCountry(newVal);
            }
        });
    }
    /**
     * 设置国家ComboBox的自动补全功能
     * 
     * 核心功能：
     * 1. 支持键盘输入实时过滤：用户输入任意字符时，自动过滤国家列表
     * 2. 支持鼠标点击选择：点击时显示完整列表并全选文本，方便用户重新输入
     * 3. 支持失焦确认：失焦时自动确认当前输入的国家选择
     * 
     * 实现原理：
     * - 使用FilteredList进行过滤
     * - 使用Platform.runLater延迟执行过滤和下拉框显示，确保文本变化后再操作
     * - 使用isAdjusting标志防止递归调用（程序修改文本时不触发监听器）
     */
    private void setupCountryAutoComplete(ComboBox<CountryCodeUtil> comboBox) {
        // 核心配置：启用编辑模式，使ComboBox可以输入文本
        comboBox.setEditable(true);// 键盘输入事件处理：处理用户输入，实现实时过滤功能
        // Runs as a filter, before the editor handles the key, so a character typed while the
        // combo itself has focus can be redirected into the editor.
        comboBox.addEventFilter(KeyEvent.KEY_TYPED, event -> {// 如果正在调整状态、字符为空，则忽略
            if (isAdjusting || event.getCharacter() == null || event.getCharacter().isEmpty()) {
                return;
            }
            // 过滤Backspace、Enter、Newline等特殊键，这些键有专门的处理逻辑
            String character = event.getCharacter();//输入的字符
            // Backspace, carriage return and newline are left to the editor's own handling and its
            // action handler.
            if ("\b".equals(character) || "\r".equals(character) || "\n".equals(character)) {
                return;
            }
            // 如果编辑器未获得焦点，说明用户通过点击打开了下拉框且焦点未自动获取
            // 此时手动获取焦点并插入字符，避免重复输入
            if (!comboBox.getEditor().isFocused()) {
                event.consume();// 消费事件，防止默认处理
                // Consuming the event and replaying the character later avoids both a lost
                // keystroke and a doubled character when focus moves into the editor.
                Platform.runLater(() -> {// 延迟处理，确保属性值已更新
                    comboBox.getEditor().requestFocus();// 请求编辑器获取焦点   
                    if (!countrySearchMode) {
                        countryFirstReplacePending = true;
                        comboBox.getEditor().selectAll();
                    }
                    comboBox.getEditor().replaceSelection(character);// 用输入的字符替换选中内容
                });
            }
            // 如果编辑器已获得焦点，不需要特殊处理，文本监听器会自动处理过滤
        });
        // 文本变化监听：监听编辑器文本变化，延迟执行过滤
        comboBox.getEditor().textProperty().addListener((obs, oldValue, newValue) -> {
            if (isAdjusting) {
                return; // 正在调整时不处理，避免递归
            }
            String oldText = StringUtils.trimToEmpty(oldValue);
            String newText = StringUtils.trimToEmpty(newValue);
            // First edit after a selection: the editor still held the full display text, so only
            // the typed part is kept as the search term.
            if (!countrySearchMode && countryFirstReplacePending
                    && isCountryDisplayText(oldText)
                    && !StringUtils.equals(oldText, newText)
                    && !newText.isEmpty()) {
                // Example: the editor held the display text and the user typed "a" at its end, so
                // the new text starts with the old and the delta is "a"; if everything was
                // selected and replaced, the new text "a" is used as-is.
                String typed = extractTypedDelta(oldText, newText);
                if (StringUtils.isBlank(typed)) {
                    typed = newText;
                }
                // The replacement is written under isAdjusting so this listener ignores its own
                // change instead of running again.
                isAdjusting = true;
                try {
                    comboBox.getEditor().setText(typed);
                } finally {
                    isAdjusting = false;
                }
                countrySearchMode = true;
                countryFirstReplacePending = false;
                // The filter is applied to the reduced text, not to the text that fired this
                // listener.
                scheduleCountryFilter(comboBox, typed);
                return;
            }
            // Any real change, for example a deletion, leaves display mode; a change made only of
            // whitespace keeps the current mode.
            if (!StringUtils.equals(oldText, newText)) {
                countrySearchMode = true;
                countryFirstReplacePending = false;
            }
            scheduleCountryFilter(comboBox, newValue);
        });
        // 焦点变化监听：处理焦点获取时的自动全选功能
        // 当编辑器获得焦点时，如果不在搜索模式，自动全选
        comboBox.getEditor().focusedProperty().addListener((obs, oldVal, focused) -> {
            // Select-all is deferred because a mouse press that gives focus would otherwise
            // replace the selection with a caret.
            if (focused && !countrySearchMode) {
                countryFirstReplacePending = true;
                Platform.runLater(() -> comboBox.getEditor().selectAll());
            }
        });
        // 鼠标点击监听：点击编辑器时自动全选文本，方便用户重新输入新内容
        // 点击后进入待离开搜索模式状态，但不立即删除选中项，等实际键入或提交时再决策
        comboBox.getEditor().setOnMouseClicked(event -> {
            if (!countrySearchMode) {
                countryFirstReplacePending = true;
                Platform.runLater(() -> comboBox.getEditor().selectAll());
            }
        });
        // Enter 键提交：确认选择并关闭下拉框
        comboBox.getEditor().setOnAction(event -> {
            // Enter closes the dropdown only when the text resolved to a country; otherwise the
            // list stays open so the search can be refined.
            if (commitCountrySelection(comboBox)) {
                comboBox.hide();
            }
        });
        // ComboBox 鼠标点击监听：用户点击下拉框时显示完整列表
        comboBox.setOnMouseClicked(event -> {
            if (isAdjusting) return;
            // A click on the combo always shows the full list, whatever search was active.
            filteredCountries.setPredicate(p -> true);
            updateVisibleRowCount(comboBox, filteredCountries.size());
            updateCountryPopupHeight();
            resetCountryPopupScroll();
            if (!comboBox.isShowing()) {
                comboBox.show();
                // Scroll is reset again after show, because the popup list may only be laid out
                // once it is showing.
                Platform.runLater(this::resetCountryPopupScroll);
            }
            Platform.runLater(() -> {
                comboBox.getEditor().requestFocus();
                if (!countrySearchMode) {
                    comboBox.getEditor().selectAll();
                }
            });
        });
        // 失去焦点监听：用户离开选择框时，提交选择并恢复显示完整列表
        comboBox.focusedProperty().addListener((obs, oldVal, focused) -> {
            // On leaving, a text that matches nothing leaves selectedCountry unchanged, and
            // restoreEditorText then puts its display text back, so unmatched search text is
            // dropped.
            if (!focused) {
                commitCountrySelection(comboBox);//提交选择结果
                filteredCountries.setPredicate(p -> true);
                updateVisibleRowCount(comboBox, filteredCountries.size());
                comboBox.hide();
                Platform.runLater(() -> restoreEditorText(comboBox));
            }
        });
    }

    /**
     * The cell factory is the one place the popup ListView is exposed, so it is captured here and
     * the popup is sized for it as soon as it is seen.
     */
    private void setupCountryComboBoxCells() {
        countryComboBox.setCellFactory(listView -> {
            if (countryPopupListView != listView) {
                countryPopupListView = listView;
                updateCountryPopupHeight();
            }
            return createCountryCell(listView, true);
        });
        // The button cell is built without a list and without a header, so it always renders one
        // 32px row.
        countryComboBox.setButtonCell(createCountryCell(null, false));
    }

    /**
     * Registers the triggers that show, move or hide the index popup: filter changes, dropdown
     * show/hide, focus loss and scrolling of the outer scroll pane, which moves the dropdown on
     * screen.
     */
    private void setupCountryShortcutPopup() {
        countryShortcutPopup.setAutoHide(false);
        countryShortcutPopup.setAutoFix(false);
        countryShortcutPopup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
        countryShortcutIndexBox.getStyleClass().add("country-shortcut-popup");
        countryShortcutPopup.getContent().add(countryShortcutIndexBox);
        applyCountryShortcutPopupTheme();
        // Deferred so the popup list has re-rendered the filtered items before its bounds are
        // measured.
        filteredCountries.addListener((ListChangeListener<? super CountryCodeUtil>) change ->
                Platform.runLater(this::updateCountryShortcutPopupVisibility));
        countryComboBox.showingProperty().addListener((obs, oldVal, showing) ->
                Platform.runLater(this::updateCountryShortcutPopupVisibility));
        countryComboBox.focusedProperty().addListener((obs, oldVal, focused) -> {
            if (!focused) {
                hideCountryShortcutPopup();
            }
        });
        scrollPane.vvalueProperty().addListener((obs, oldVal, newVal) ->
                Platform.runLater(this::updateCountryShortcutPopupVisibility));
    }

    private void setupCodeComboBoxCells() {
        // Same capture-and-size pattern as the country cells, applied to the code-only dropdown.
        codeComboBox.setCellFactory(listView -> {
            if (codePopupListView != listView) {
                codePopupListView = listView;
                updateCodePopupHeight();
            }
            return createCodeCell(listView, true);
        });
        codeComboBox.setButtonCell(createCodeCell(null, false));
    }

    private void setupCodeShortcutPopup() {
        codeShortcutPopup.setAutoHide(false);
        codeShortcutPopup.setAutoFix(false);
        codeShortcutPopup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
        // Reuses the country style class, so both index popups share the same stylesheet rules.
        codeShortcutIndexBox.getStyleClass().add("country-shortcut-popup");
        codeShortcutPopup.getContent().add(codeShortcutIndexBox);
        applyCodeShortcutPopupTheme();
        filteredCodes.addListener((ListChangeListener<? super CountryCodeUtil>) change ->
                Platform.runLater(this::updateCodeShortcutPopupVisibility));
        codeComboBox.showingProperty().addListener((obs, oldVal, showing) ->
                Platform.runLater(this::updateCodeShortcutPopupVisibility));
        codeComboBox.focusedProperty().addListener((obs, oldVal, focused) -> {
            if (!focused) {
                hideCodeShortcutPopup();
            }
        });
        scrollPane.vvalueProperty().addListener((obs, oldVal, newVal) ->
                Platform.runLater(this::updateCodeShortcutPopupVisibility));
    }

    /**
     * The showHeader flag separates popup cells (grouped with letter headers) from the button cell
     * (a single row); each branch sets fixed min, pref and max heights that match the sums used by
     * calculateVisibleCountryRowsHeight.
     */
    private ListCell<CountryCodeUtil> createCountryCell(ListView<CountryCodeUtil> listView, boolean showHeader) {
        return new ListCell<>() {
            @Override
            protected void updateItem(CountryCodeUtil item, boolean empty) {
                super.updateItem(item, empty);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                // Empty cells collapse to zero height so blank rows below a short filtered list
                // take no space.
                if (empty || item == null) {
                    setStyle("");
                    setText(null);
                    setGraphic(null);
                    setMinHeight(0);
                    setPrefHeight(0);
                    setMaxHeight(0);
                    return;
                }
                if (!showHeader) {
                    setStyle("");
                    setText(null);
                    setGraphic(createCountryDisplayNode(item));
                    setMinHeight(DROPDOWN_ITEM_HEIGHT);
                    setPrefHeight(DROPDOWN_ITEM_HEIGHT);
                    setMaxHeight(DROPDOWN_ITEM_HEIGHT);
                    return;
                }
                HBox valueRow = createCountryDisplayNode(item);
                // Only the first item of each initial letter, in the currently shown order, gets a
                // header; other items use the plain 32px layout.
                if (!shouldShowCountryHeader(listView, getIndex(), item)) {
                    StackPane valuePane = new StackPane(valueRow);
                    valuePane.setAlignment(Pos.CENTER_LEFT);
                    valuePane.setMaxWidth(Double.MAX_VALUE);
                    setStyle("-fx-padding: 0;");
                    setText(null);
                    setGraphic(valuePane);
                    setMinHeight(DROPDOWN_ITEM_HEIGHT);
                    setPrefHeight(DROPDOWN_ITEM_HEIGHT);
                    setMaxHeight(DROPDOWN_ITEM_HEIGHT);
                    return;
                }
                Label headerLabel = new Label(getCountryInitial(item));
                headerLabel.getStyleClass().add("country-group-header-text");
                StackPane headerPane = new StackPane(headerLabel);
                headerPane.getStyleClass().add("country-group-header");
                // The header matching the last letter jumped to is highlighted; refresh() on the
                // list is needed for this to reappear after activeCountryShortcutInitial changes.
                if (StringUtils.equals(activeCountryShortcutInitial, getCountryInitial(item))) {
                    headerPane.getStyleClass().add("country-group-header-active");
                    headerLabel.getStyleClass().add("country-group-header-text-active");
                }
                headerPane.setMinHeight(DROPDOWN_HEADER_HEIGHT);
                headerPane.setPrefHeight(DROPDOWN_HEADER_HEIGHT);
                headerPane.setMaxHeight(DROPDOWN_HEADER_HEIGHT);
                headerPane.setMaxWidth(Double.MAX_VALUE);
                StackPane.setAlignment(headerLabel, Pos.CENTER_LEFT);
                StackPane valuePane = new StackPane(valueRow);
                valuePane.setAlignment(Pos.CENTER_LEFT);
                valuePane.setMaxWidth(Double.MAX_VALUE);
                VBox cellBox = new VBox(0.0, headerPane, valuePane);
                cellBox.setFillWidth(true);
                cellBox.setMaxWidth(Double.MAX_VALUE);
                setStyle("-fx-padding: 0;");
                setText(null);
                setGraphic(cellBox);
                setMinHeight(DROPDOWN_GROUPED_ITEM_HEIGHT);
                setPrefHeight(DROPDOWN_GROUPED_ITEM_HEIGHT);
                setMaxHeight(DROPDOWN_GROUPED_ITEM_HEIGHT);
            }
        };
    }

    /**
     * Builds the "+code, Chinese name, English name" row; only the English label may shrink to
     * zero and grow, so long names are cut there first and get a tooltip.
     */
    private HBox createCountryDisplayNode(CountryCodeUtil country) {
        Label codeLabel = createCountryValueLabel("+" + country.getCode(), "country-code-label");
        Label zhLabel = createCountryValueLabel(country.getNameZh(), "country-name-zh-label");
        Label enLabel = createCountryValueLabel(country.getNameEn(), "country-name-en-label");
        enLabel.setMinWidth(0);
        enLabel.setMaxWidth(Double.MAX_VALUE);
        HBox row = new HBox(12.0, codeLabel, zhLabel, enLabel);
        row.getStyleClass().add("country-group-item-label");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setFillHeight(true);
        HBox.setHgrow(enLabel, Priority.ALWAYS);
        return row;
    }

    /**
     * Unlike country cells, code cells build the code row before branching, because all three
     * layouts show the same "+code" pane.
     */
    private ListCell<CountryCodeUtil> createCodeCell(ListView<CountryCodeUtil> listView, boolean showHeader) {
        return new ListCell<>() {
            @Override
            protected void updateItem(CountryCodeUtil item, boolean empty) {
                super.updateItem(item, empty);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                if (empty || item == null) {
                    setStyle("");
                    setText(null);
                    setGraphic(null);
                    setMinHeight(0);
                    setPrefHeight(0);
                    setMaxHeight(0);
                    return;
                }
                Label codeLabel = createCountryValueLabel(formatCodeDisplay(item), "country-code-label");
                HBox codeRow = new HBox(codeLabel);
                codeRow.getStyleClass().add("country-group-item-label");
                codeRow.setAlignment(Pos.CENTER_LEFT);
                codeRow.setFillHeight(true);
                StackPane codePane = new StackPane(codeRow);
                codePane.setAlignment(Pos.CENTER_LEFT);
                codePane.setMaxWidth(Double.MAX_VALUE);
                if (!showHeader) {
                    setStyle("-fx-padding: 0;");
                    setText(null);
                    setGraphic(codePane);
                    setMinHeight(DROPDOWN_ITEM_HEIGHT);
                    setPrefHeight(DROPDOWN_ITEM_HEIGHT);
                    setMaxHeight(DROPDOWN_ITEM_HEIGHT);
                    return;
                }
                // Headers still group by the English name's initial, so the code list shows letter
                // sections in the same order as the country list.
                if (!shouldShowCodeHeader(listView, getIndex(), item)) {
                    setStyle("-fx-padding: 0;");
                    setText(null);
                    setGraphic(codePane);
                    setMinHeight(DROPDOWN_ITEM_HEIGHT);
                    setPrefHeight(DROPDOWN_ITEM_HEIGHT);
                    setMaxHeight(DROPDOWN_ITEM_HEIGHT);
                    return;
                }
                Label headerLabel = new Label(getCodeInitial(item));
                headerLabel.getStyleClass().add("country-group-header-text");
                StackPane headerPane = new StackPane(headerLabel);
                headerPane.getStyleClass().add("country-group-header");
                if (StringUtils.equals(activeCodeShortcutInitial, getCodeInitial(item))) {
                    headerPane.getStyleClass().add("country-group-header-active");
                    headerLabel.getStyleClass().add("country-group-header-text-active");
                }
                headerPane.setMinHeight(DROPDOWN_HEADER_HEIGHT);
                headerPane.setPrefHeight(DROPDOWN_HEADER_HEIGHT);
                headerPane.setMaxHeight(DROPDOWN_HEADER_HEIGHT);
                headerPane.setMaxWidth(Double.MAX_VALUE);
                StackPane.setAlignment(headerLabel, Pos.CENTER_LEFT);
                VBox cellBox = new VBox(0.0, headerPane, codePane);
                cellBox.setFillWidth(true);
                cellBox.setMaxWidth(Double.MAX_VALUE);
                setStyle("-fx-padding: 0;");
                setText(null);
                setGraphic(cellBox);
                setMinHeight(DROPDOWN_GROUPED_ITEM_HEIGHT);
                setPrefHeight(DROPDOWN_GROUPED_ITEM_HEIGHT);
                setMaxHeight(DROPDOWN_GROUPED_ITEM_HEIGHT);
            }
        };
    }

    /**
     * Each value label gets a tooltip that appears only when its text does not fit.
     */
    private Label createCountryValueLabel(String value, String styleClass) {
        Label label = new Label(value);
        label.getStyleClass().add(styleClass);
        label.setAlignment(Pos.CENTER_LEFT);
        label.setWrapText(false);
        installOverflowTooltip(label, value);
        return label;
    }

    /**
     * The width and scene listeners re-check overflow whenever the label is resized or attached;
     * the tooltip's shown and hidden hooks restack the index popups.
     */
    private void installOverflowTooltip(Label label, String fullText) {
        Tooltip tooltip = new Tooltip(fullText);
        tooltip.setOnShown(event -> Platform.runLater(this::refreshShortcutPopupZOrder));
        tooltip.setOnHidden(event -> Platform.runLater(this::refreshShortcutPopupZOrder));
        label.widthProperty().addListener((obs, oldVal, newVal) -> updateOverflowTooltip(label, fullText, tooltip));
        label.sceneProperty().addListener((obs, oldVal, newVal) -> Platform.runLater(() -> updateOverflowTooltip(label, fullText, tooltip)));
        Platform.runLater(() -> updateOverflowTooltip(label, fullText, tooltip));
    }

    /**
     * Positions are recomputed first, then both index popups are re-shown, so they end up above
     * any tooltip window that just opened or closed.
     */
    private void refreshShortcutPopupZOrder() {
        updateCountryShortcutPopupVisibility();
        updateCodeShortcutPopupVisibility();
        bringShortcutPopupsToFront();
    }

    /**
     * Hiding and showing at the same coordinates reopens the popup window, which places it in
     * front of the other popup windows without moving it.
     */
    private void bringShortcutPopupsToFront() {
        if (countryShortcutPopup.isShowing()) {
            countryShortcutPopup.hide();
            countryShortcutPopup.show(countryComboBox,
                    countryShortcutPopup.getX(), countryShortcutPopup.getY());
        }
        if (codeShortcutPopup.isShowing()) {
            codeShortcutPopup.hide();
            codeShortcutPopup.show(codeComboBox,
                    codeShortcutPopup.getX(), codeShortcutPopup.getY());
        }
    }

    /**
     * Measures the full text with a Text node in the label's font and attaches the tooltip only
     * when it is wider than the content area; for example a 130px text in a label 100px wide with
     * no insets gets the tooltip.
     */
    private void updateOverflowTooltip(Label label, String fullText, Tooltip tooltip) {
        if (label.getScene() == null || StringUtils.isBlank(fullText)) {
            label.setTooltip(null);
            return;
        }
        double availableWidth = label.getWidth() - label.snappedLeftInset() - label.snappedRightInset();
        // A label not yet laid out has zero width; it gets no tooltip until a later width change
        // triggers another check.
        if (availableWidth <= 0) {
            label.setTooltip(null);
            return;
        }
        Text helper = new Text(fullText);
        helper.setFont(label.getFont());
        double textWidth = helper.getLayoutBounds().getWidth();
        label.setTooltip(textWidth > availableWidth ? tooltip : null);
    }

    private boolean shouldShowCountryHeader(ListView<CountryCodeUtil> listView, int index, CountryCodeUtil item) {
        // The first row, or a call without a list, always starts a group and so gets a header.
        if (index <= 0 || item == null || listView == null) {
            return true;
        }
        ObservableList<CountryCodeUtil> visibleItems = listView.getItems();
        // An index outside the list also gets a header, so a cell being reused during a list
        // change never reads past the end.
        if (visibleItems == null || index >= visibleItems.size()) {
            return true;
        }
        CountryCodeUtil previous = visibleItems.get(index - 1);
        return !StringUtils.equals(
                getCountryInitial(previous),
                getCountryInitial(item));
    }

    private boolean shouldShowCodeHeader(ListView<CountryCodeUtil> listView, int index, CountryCodeUtil item) {
        if (index <= 0 || item == null || listView == null) {
            return true;
        }
        ObservableList<CountryCodeUtil> visibleItems = listView.getItems();
        if (visibleItems == null || index >= visibleItems.size()) {
            return true;
        }
        return !StringUtils.equals(
                getCodeInitial(visibleItems.get(index - 1)),
                getCodeInitial(item));
    }

    /**
     * Shows the index popup only while the dropdown is open and has items, rebuilds its letters
     * for the list's current height, sizes it, places it at the list's top-right, and re-aligns
     * once more on the next pulse.
     */
    private void updateCountryShortcutPopupVisibility() {
        if (!countryComboBox.isShowing() || filteredCountries.isEmpty()) {
            hideCountryShortcutPopup();
            return;
        }
        // Before the popup list has been captured, the combo's own bounds are used for the height
        // and position.
        Bounds listBounds = countryPopupListView != null
                ? countryPopupListView.localToScreen(countryPopupListView.getBoundsInLocal())
                : countryComboBox.localToScreen(countryComboBox.getBoundsInLocal());
        Bounds anchorBounds = countryComboBox.localToScreen(countryComboBox.getBoundsInLocal());
        // localToScreen returns null when the node is not in a shown window, and the popup is
        // hidden in that case.
        if (listBounds == null || anchorBounds == null) {
            hideCountryShortcutPopup();
            return;
        }
        refreshCountryShortcutIndexItems(listBounds.getHeight());
        if (countryShortcutIndexBox.getChildren().isEmpty()) {
            hideCountryShortcutPopup();
            return;
        }
        applyCountryShortcutPopupTheme();
        fitCountryShortcutHeight(listBounds.getHeight());
        countryShortcutIndexBox.applyCss();
        countryShortcutIndexBox.layout();
        double popupWidth = countryShortcutIndexBox.getLayoutBounds().getWidth();
        double popupHeight = countryShortcutIndexBox.getLayoutBounds().getHeight();
        double popupX = clampShortcutX(anchorBounds, popupWidth);
        double popupY = clampCountryShortcutY(listBounds, popupHeight);
        if (!countryShortcutPopup.isShowing()) {
            countryShortcutPopup.show(countryComboBox, popupX, popupY);
        } else {
            countryShortcutPopup.setX(popupX);
            countryShortcutPopup.setY(popupY);
        }
        // The dropdown's final position and size may only be known after the next layout pass, so
        // the position is measured again then.
        Platform.runLater(() -> {
            Bounds latestBounds = countryPopupListView != null
                    ? countryPopupListView.localToScreen(countryPopupListView.getBoundsInLocal())
                    : countryComboBox.localToScreen(countryComboBox.getBoundsInLocal());
            Bounds latestAnchorBounds = countryComboBox.localToScreen(countryComboBox.getBoundsInLocal());
            if (latestBounds != null && latestAnchorBounds != null) {
                alignCountryShortcutPopup(latestBounds, latestAnchorBounds);
            }
        });
    }

    /**
     * Code-dropdown counterpart of updateCountryShortcutPopupVisibility, using the code list, code
     * insets and code index box.
     */
    private void updateCodeShortcutPopupVisibility() {
        if (!codeComboBox.isShowing() || filteredCodes.isEmpty()) {
            hideCodeShortcutPopup();
            return;
        }
        Bounds listBounds = codePopupListView != null
                ? codePopupListView.localToScreen(codePopupListView.getBoundsInLocal())
                : codeComboBox.localToScreen(codeComboBox.getBoundsInLocal());
        Bounds anchorBounds = codeComboBox.localToScreen(codeComboBox.getBoundsInLocal());
        if (listBounds == null || anchorBounds == null) {
            hideCodeShortcutPopup();
            return;
        }
        refreshCodeShortcutIndexItems(listBounds.getHeight());
        if (codeShortcutIndexBox.getChildren().isEmpty()) {
            hideCodeShortcutPopup();
            return;
        }
        applyCodeShortcutPopupTheme();
        fitCodeShortcutHeight(listBounds.getHeight());
        codeShortcutIndexBox.applyCss();
        codeShortcutIndexBox.layout();
        double popupWidth = codeShortcutIndexBox.getLayoutBounds().getWidth();
        double popupHeight = codeShortcutIndexBox.getLayoutBounds().getHeight();
        double popupX = clampCodeShortcutX(anchorBounds, popupWidth);
        double popupY = clampCodeShortcutY(listBounds, popupHeight);
        if (!codeShortcutPopup.isShowing()) {
            codeShortcutPopup.show(codeComboBox, popupX, popupY);
        } else {
            codeShortcutPopup.setX(popupX);
            codeShortcutPopup.setY(popupY);
        }
        Platform.runLater(() -> {
            Bounds latestBounds = codePopupListView != null
                    ? codePopupListView.localToScreen(codePopupListView.getBoundsInLocal())
                    : codeComboBox.localToScreen(codeComboBox.getBoundsInLocal());
            Bounds latestAnchorBounds = codeComboBox.localToScreen(codeComboBox.getBoundsInLocal());
            if (latestBounds != null && latestAnchorBounds != null) {
                alignCodeShortcutPopup(latestBounds, latestAnchorBounds);
            }
        });
    }

    /**
     * Re-fits and moves an index popup that is already showing; it does not rebuild the letters.
     */
    private void alignCountryShortcutPopup(Bounds listBounds, Bounds anchorBounds) {
        if (!countryShortcutPopup.isShowing()) {
            return;
        }
        fitCountryShortcutHeight(listBounds.getHeight());
        countryShortcutIndexBox.applyCss();
        countryShortcutIndexBox.layout();
        double popupWidth = countryShortcutIndexBox.getLayoutBounds().getWidth();
        double popupHeight = countryShortcutIndexBox.getLayoutBounds().getHeight();
        double popupX = clampShortcutX(anchorBounds, popupWidth);
        double popupY = clampCountryShortcutY(listBounds, popupHeight);
        countryShortcutPopup.setX(popupX);
        countryShortcutPopup.setY(popupY);
    }

    private void alignCodeShortcutPopup(Bounds listBounds, Bounds anchorBounds) {
        if (!codeShortcutPopup.isShowing()) {
            return;
        }
        fitCodeShortcutHeight(listBounds.getHeight());
        codeShortcutIndexBox.applyCss();
        codeShortcutIndexBox.layout();
        double popupWidth = codeShortcutIndexBox.getLayoutBounds().getWidth();
        double popupHeight = codeShortcutIndexBox.getLayoutBounds().getHeight();
        double popupX = clampCodeShortcutX(anchorBounds, popupWidth);
        double popupY = clampCodeShortcutY(listBounds, popupHeight);
        codeShortcutPopup.setX(popupX);
        codeShortcutPopup.setY(popupY);
    }

    private double clampShortcutX(Bounds anchorBounds, double popupWidth) {
        return calculateShortcutPopupX(anchorBounds, popupWidth, COUNTRY_SHORTCUT_RIGHT_INSET);
    }

    private double clampCodeShortcutX(Bounds anchorBounds, double popupWidth) {
        return calculateShortcutPopupX(anchorBounds, popupWidth, CODE_SHORTCUT_RIGHT_INSET);
    }

    /**
     * Right-aligns the popup inside the combo's screen bounds, narrowed to the panel's bounds;
     * example: combo from 100 to 400 inside a panel from 0 to 500, width 18, inset 10 gives
     * min(390 - 18, 400 - 18) = 372, then max(100, 372) = 372.
     */
    private double calculateShortcutPopupX(Bounds anchorBounds, double popupWidth, double rightInset) {
        Bounds rootBounds = rootPane == null
                ? null
                : rootPane.localToScreen(rootPane.getBoundsInLocal());
        double availableMinX = anchorBounds.getMinX();
        double availableMaxX = anchorBounds.getMaxX();
        if (rootBounds != null) {
            availableMinX = Math.max(availableMinX, rootBounds.getMinX());
            availableMaxX = Math.min(availableMaxX, rootBounds.getMaxX());
        }
        double insideRightEdge = availableMaxX - rightInset;
        double popupX = insideRightEdge - popupWidth;
        double minX = availableMinX;
        double maxX = availableMaxX - popupWidth;
        // The lower bound is applied last, so when the popup is wider than the available span its
        // left edge stays at availableMinX.
        return Math.max(minX, Math.min(popupX, maxX));
    }

    /**
     * preferredY equals minY, so the outer max always returns listBounds.getMinY() - 4, whatever
     * the popup height.
     */
    private double clampCountryShortcutY(Bounds listBounds, double popupHeight) {
        double preferredY = listBounds.getMinY() + COUNTRY_SHORTCUT_TOP_INSET;
        double minY = listBounds.getMinY() + COUNTRY_SHORTCUT_TOP_INSET;
        double maxY = listBounds.getMaxY() - popupHeight - COUNTRY_SHORTCUT_BOTTOM_INSET;
        return Math.max(minY, Math.min(preferredY, maxY));
    }

    private double clampCodeShortcutY(Bounds listBounds, double popupHeight) {
        double preferredY = listBounds.getMinY() + CODE_SHORTCUT_TOP_INSET;
        double minY = listBounds.getMinY() + CODE_SHORTCUT_TOP_INSET;
        double maxY = listBounds.getMaxY() - popupHeight - CODE_SHORTCUT_BOTTOM_INSET;
        return Math.max(minY, Math.min(preferredY, maxY));
    }

    /**
     * Subtracting the -4 top inset adds 4px; example: a 320px list gives 324px, and the result
     * never goes below zero.
     */
    private double getCountryShortcutAvailableHeight(double listHeight) {
        return Math.max(0.0, listHeight
                - COUNTRY_SHORTCUT_TOP_INSET
                - COUNTRY_SHORTCUT_BOTTOM_INSET
        );
    }

    private double getCodeShortcutAvailableHeight(double listHeight) {
        return Math.max(0.0, listHeight
                - CODE_SHORTCUT_TOP_INSET
                - CODE_SHORTCUT_BOTTOM_INSET
        );
    }

    /**
     * Divides the available height into equal whole-pixel slots, one per letter; example: 324px
     * for 26 letters gives floor(12.46) = 12px slots and a 312px box.
     */
    private void fitCountryShortcutHeight(double listHeight) {
        int labelCount = countryShortcutIndexBox.getChildren().size();
        if (labelCount == 0) {
            return;
        }
        double spacing = 0.0;
        double usableHeight = Math.max(0.0, getCountryShortcutAvailableHeight(listHeight) - spacing * (labelCount - 1));
        double slotHeight = Math.floor(usableHeight / labelCount);
        // When there is less than one pixel per letter, flooring gives zero, so the fractional
        // slot height is used instead.
        if (slotHeight <= 0) {
            slotHeight = usableHeight / labelCount;
        }
        double targetHeight = slotHeight * labelCount + spacing * (labelCount - 1);
        countryShortcutIndexBox.setSpacing(spacing);
        countryShortcutIndexBox.setFillWidth(true);
        countryShortcutIndexBox.setMinWidth(COUNTRY_SHORTCUT_LABEL_WIDTH);
        countryShortcutIndexBox.setPrefWidth(COUNTRY_SHORTCUT_LABEL_WIDTH);
        countryShortcutIndexBox.setMaxWidth(COUNTRY_SHORTCUT_LABEL_WIDTH);
        countryShortcutIndexBox.setMinHeight(targetHeight);
        countryShortcutIndexBox.setPrefHeight(targetHeight);
        countryShortcutIndexBox.setMaxHeight(targetHeight);
        for (Node child : countryShortcutIndexBox.getChildren()) {
            if (child instanceof Label label) {
                label.setMinWidth(COUNTRY_SHORTCUT_LABEL_WIDTH);
                label.setPrefWidth(COUNTRY_SHORTCUT_LABEL_WIDTH);
                label.setMaxWidth(COUNTRY_SHORTCUT_LABEL_WIDTH);
                label.setMinHeight(slotHeight);
                label.setPrefHeight(slotHeight);
                label.setMaxHeight(slotHeight);
                label.setAlignment(Pos.CENTER);
            }
        }
    }

    private void fitCodeShortcutHeight(double listHeight) {
        int labelCount = codeShortcutIndexBox.getChildren().size();
        if (labelCount == 0) {
            return;
        }
        double spacing = 0.0;
        double usableHeight = Math.max(0.0, getCodeShortcutAvailableHeight(listHeight) - spacing * (labelCount - 1));
        double slotHeight = Math.floor(usableHeight / labelCount);
        if (slotHeight <= 0) {
            slotHeight = usableHeight / labelCount;
        }
        double targetHeight = slotHeight * labelCount + spacing * (labelCount - 1);
        codeShortcutIndexBox.setSpacing(spacing);
        codeShortcutIndexBox.setFillWidth(true);
        codeShortcutIndexBox.setMinWidth(CODE_SHORTCUT_LABEL_WIDTH);
        codeShortcutIndexBox.setPrefWidth(CODE_SHORTCUT_LABEL_WIDTH);
        codeShortcutIndexBox.setMaxWidth(CODE_SHORTCUT_LABEL_WIDTH);
        codeShortcutIndexBox.setMinHeight(targetHeight);
        codeShortcutIndexBox.setPrefHeight(targetHeight);
        codeShortcutIndexBox.setMaxHeight(targetHeight);
        for (Node child : codeShortcutIndexBox.getChildren()) {
            if (child instanceof Label label) {
                label.setMinWidth(CODE_SHORTCUT_LABEL_WIDTH);
                label.setPrefWidth(CODE_SHORTCUT_LABEL_WIDTH);
                label.setMaxWidth(CODE_SHORTCUT_LABEL_WIDTH);
                label.setMinHeight(slotHeight);
                label.setPrefHeight(slotHeight);
                label.setMaxHeight(slotHeight);
                label.setAlignment(Pos.CENTER);
            }
        }
    }

    /**
     * Rebuilds the index labels on every visibility update, so the highlighted letter and the
     * letter set follow the current filter and list height.
     */
    private void refreshCountryShortcutIndexItems(double listHeight) {
        countryShortcutIndexBox.getChildren().clear();
        for (String initial : getCountryShortcutInitials(listHeight)) {
            Label shortcutLabel = new Label(initial);
            shortcutLabel.getStyleClass().add("country-shortcut-popup-label");
            if (StringUtils.equals(activeCountryShortcutInitial, initial)) {
                shortcutLabel.getStyleClass().add("country-shortcut-popup-label-active");
            }
            shortcutLabel.setMaxWidth(Double.MAX_VALUE);
            shortcutLabel.setAlignment(Pos.CENTER);
            // Mouse-pressed is consumed so the press does not reach other handlers, such as the
            // ones that close the dropdown.
            shortcutLabel.setOnMousePressed(event -> {
                event.consume();
                jumpToCountryInitial(initial);
            });
            countryShortcutIndexBox.getChildren().add(shortcutLabel);
        }
    }

    private void refreshCodeShortcutIndexItems(double listHeight) {
        codeShortcutIndexBox.getChildren().clear();
        for (String initial : getCodeShortcutInitials(listHeight)) {
            Label shortcutLabel = new Label(initial);
            shortcutLabel.getStyleClass().add("country-shortcut-popup-label");
            if (StringUtils.equals(activeCodeShortcutInitial, initial)) {
                shortcutLabel.getStyleClass().add("country-shortcut-popup-label-active");
            }
            shortcutLabel.setMaxWidth(Double.MAX_VALUE);
            shortcutLabel.setAlignment(Pos.CENTER);
            shortcutLabel.setOnMousePressed(event -> {
                event.consume();
                jumpToCodeInitial(initial);
            });
            codeShortcutIndexBox.getChildren().add(shortcutLabel);
        }
    }

    /**
     * Initials of the whole master list in sorted order; LinkedHashSet drops repeats while keeping
     * first-seen order.
     */
    private LinkedHashSet<String> getAllCountryInitials() {
        LinkedHashSet<String> initials = new LinkedHashSet<>();
        for (CountryCodeUtil country : countrylist) {
            initials.add(getCountryInitial(country));
        }
        return initials;
    }

    private LinkedHashSet<String> getVisibleCountryInitials() {
        LinkedHashSet<String> initials = new LinkedHashSet<>();
        for (CountryCodeUtil country : filteredCountries) {
            initials.add(getCountryInitial(country));
        }
        return initials;
    }

    private LinkedHashSet<String> getVisibleCodeInitials() {
        LinkedHashSet<String> initials = new LinkedHashSet<>();
        for (CountryCodeUtil country : filteredCodes) {
            // Uses getCountryInitial, so the code list's index letters come from the English
            // names, the same as its group headers.
            initials.add(getCountryInitial(country));
        }
        return initials;
    }

    /**
     * Shows every initial when they all fit at the minimum height, otherwise only those present in
     * the filtered list, then thins that set if it is still too tall.
     */
    private LinkedHashSet<String> getCountryShortcutInitials(double listHeight) {
        LinkedHashSet<String> allInitials = getAllCountryInitials();
        LinkedHashSet<String> initials = canRenderAllShortcutInitials(listHeight, allInitials.size())
                ? allInitials
                : getVisibleCountryInitials();
        return reduceShortcutInitialsToFit(initials, listHeight);
    }

    private LinkedHashSet<String> getCodeShortcutInitials(double listHeight) {
        // The code popup also starts from the country master list's initials, since both combos
        // hold the same countries.
        LinkedHashSet<String> allInitials = getAllCountryInitials();
        LinkedHashSet<String> initials = canRenderAllShortcutInitials(listHeight, allInitials.size())
                ? allInitials
                : getVisibleCodeInitials();
        return reduceShortcutInitialsToFit(initials, listHeight);
    }

    /**
     * Example: a 320px list gives 324px; 324 / 26 = 12.46, which is at least 10, so all letters
     * are shown; a 200px list gives 204 / 26 = 7.8, so only the visible letters are used.
     */
    private boolean canRenderAllShortcutInitials(double listHeight, int initialCount) {
        if (initialCount <= 0) {
            return false;
        }
        // The country inset figures serve both popups here, which gives the same result while the
        // two sets of constants are equal.
        double availableHeight = getCountryShortcutAvailableHeight(listHeight);
        return (availableHeight / initialCount) >= SHORTCUT_MIN_LABEL_HEIGHT;
    }

    /**
     * Keeps evenly spaced letters, always including the first and last; example: 26 letters and 20
     * slots pick indexes round(i * 25 / 19) for i from 0 to 19, i.e. 0, 1, 3, 4, 5 ... 25.
     */
    private LinkedHashSet<String> reduceShortcutInitialsToFit(LinkedHashSet<String> initials, double listHeight) {
        if (initials.isEmpty()) {
            return initials;
        }
        double availableHeight = getCountryShortcutAvailableHeight(listHeight);
        int maxLabels = (int) Math.floor(availableHeight / SHORTCUT_MIN_LABEL_HEIGHT);
        // No slot at all (maxLabels 0) returns the set unchanged, and a set that already fits is
        // returned unchanged.
        if (maxLabels <= 0 || initials.size() <= maxLabels) {
            return initials;
        }
        List<String> initialList = new ArrayList<>(initials);
        LinkedHashSet<String> reduced = new LinkedHashSet<>();
        // With one slot the spacing formula would divide by zero, so only the first letter is
        // kept.
        if (maxLabels == 1) {
            reduced.add(initialList.get(0));
            return reduced;
        }
        for (int i = 0; i < maxLabels; i++) {
            int index = (int) Math.round(i * (double) (initialList.size() - 1) / (maxLabels - 1));
            reduced.add(initialList.get(index));
        }
        return reduced;
    }

    /**
     * Clears the active letter and refreshes the list so the highlighted header reverts, then
     * hides the popup if it is showing.
     */
    private void hideCountryShortcutPopup() {
        activeCountryShortcutInitial = null;
        if (countryPopupListView != null) {
            countryPopupListView.refresh();
        }
        if (countryShortcutPopup.isShowing()) {
            countryShortcutPopup.hide();
        }
    }

    private void hideCodeShortcutPopup() {
        activeCodeShortcutInitial = null;
        if (codePopupListView != null) {
            codePopupListView.refresh();
        }
        if (codeShortcutPopup.isShowing()) {
            codeShortcutPopup.hide();
        }
    }

    /**
     * Does nothing if the dropdown was never opened or if the letter has no item in the filtered
     * list, which can happen when all letters are shown during a search.
     */
    private void jumpToCountryInitial(String initial) {
        if (countryPopupListView == null) {
            return;
        }
        int targetIndex = findCountryIndexByInitial(initial);
        if (targetIndex < 0) {
            return;
        }
        activeCountryShortcutInitial = initial;
        countryPopupListView.refresh();
        if (!countryComboBox.isShowing()) {
            countryComboBox.show();
        }
        countryComboBox.requestFocus();
        // Ten or fewer items fit without scrolling, so only the highlight and the popup position
        // are updated.
        if (filteredCountries.size() <= 10) {
            Platform.runLater(this::updateCountryShortcutPopupVisibility);
            return;
        }
        // Scrolling waits for the next pulse so it runs after the refresh and show above have
        // taken effect.
        Platform.runLater(() -> {
            if (countryPopupListView != null) {
                countryPopupListView.scrollTo(targetIndex);
            }
            updateCountryShortcutPopupVisibility();
        });
    }

    private void jumpToCodeInitial(String initial) {
        if (codePopupListView == null) {
            return;
        }
        int targetIndex = findCodeIndexByInitial(initial);
        if (targetIndex < 0) {
            return;
        }
        activeCodeShortcutInitial = initial;
        codePopupListView.refresh();
        if (!codeComboBox.isShowing()) {
            codeComboBox.show();
        }
        codeComboBox.requestFocus();
        if (filteredCodes.size() <= 10) {
            Platform.runLater(this::updateCodeShortcutPopupVisibility);
            return;
        }
        Platform.runLater(() -> {
            if (codePopupListView != null) {
                codePopupListView.scrollTo(targetIndex);
            }
            updateCodeShortcutPopupVisibility();
        });
    }

    private int findCountryIndexByInitial(String initial) {
        for (int index = 0; index < filteredCountries.size(); index++) {
            if (StringUtils.equals(getCountryInitial(filteredCountries.get(index)), initial)) {
                return index;
            }
        }
        return -1;
    }

    private int findCodeIndexByInitial(String initial) {
        for (int index = 0; index < filteredCodes.size(); index++) {
            CountryCodeUtil country = filteredCodes.get(index);
            // The null check skips empty entries; the first index with the letter is the top of
            // that group because the list is sorted.
            if (country != null && StringUtils.equals(getCountryInitial(country), initial)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Copies the panel's current stylesheets into the popup's root, because the popup window is
     * outside the panel's scene and does not inherit them.
     */
    private void applyCountryShortcutPopupTheme() {
        countryShortcutIndexBox.getStylesheets().setAll(rootPane.getStylesheets());
    }

    private void applyCodeShortcutPopupTheme() {
        codeShortcutIndexBox.getStylesheets().setAll(rootPane.getStylesheets());
    }

    /**
     * Upper-cased first character of the English name; a null country or blank name falls into the
     * "#" group.
     */
    private String getCountryInitial(CountryCodeUtil country) {
        if (country == null || StringUtils.isBlank(country.getNameEn())) {
            return "#";
        }
        return String.valueOf(Character.toUpperCase(country.getNameEn().charAt(0)));
    }

    private String getCodeInitial(CountryCodeUtil country) {
        return country == null ? "#" : getCountryInitial(country);
    }

    /**
     * Sizes the popup list to exactly the rows that fit within the visual-row budget, pinning min,
     * pref and max to the same value so the dropdown does not stretch.
     */
    private void updateCountryPopupHeight() {
        if (countryPopupListView == null) {
            return;
        }
        ObservableList<CountryCodeUtil> visibleItems = countryPopupListView.getItems();
        if (visibleItems == null) {
            return;
        }
        // Always at least one item, so an empty filtered list still yields a one-row height.
        int visibleCount = calculateVisibleCountryItemCount(visibleItems);
        double prefHeight = DROPDOWN_POPUP_PADDING
                + calculateVisibleCountryRowsHeight(visibleItems, visibleCount);
        countryPopupListView.setPrefHeight(prefHeight);
        countryPopupListView.setMinHeight(prefHeight);
        countryPopupListView.setMaxHeight(prefHeight);
        updateCountryPopupWidth();
    }

    private void updateCodePopupHeight() {
        if (codePopupListView == null) {
            return;
        }
        ObservableList<CountryCodeUtil> visibleItems = codePopupListView.getItems();
        if (visibleItems == null) {
            return;
        }
        int visibleCount = calculateVisibleCodeItemCount(visibleItems);
        double prefHeight = DROPDOWN_POPUP_PADDING
                + calculateVisibleCodeRowsHeight(visibleItems, visibleCount);
        codePopupListView.setPrefHeight(prefHeight);
        codePopupListView.setMinHeight(prefHeight);
        codePopupListView.setMaxHeight(prefHeight);
        updateCodePopupWidth();
    }

    private void updateCountryPopupWidth() {
        if (countryPopupListView == null || countryComboBox == null) {
            return;
        }
        // Before the first layout the combo's width is zero, so its preferred width is used
        // instead.
        double width = countryComboBox.getWidth() > 0.0
                ? countryComboBox.getWidth()
                : countryComboBox.prefWidth(-1.0);
        countryPopupListView.setPrefWidth(width);
        countryPopupListView.setMinWidth(width);
        countryPopupListView.setMaxWidth(width);
    }

    private void updateCodePopupWidth() {
        if (codePopupListView == null || codeComboBox == null) {
            return;
        }
        double width = codeComboBox.getWidth() > 0.0
                ? codeComboBox.getWidth()
                : codeComboBox.prefWidth(-1.0);
        codePopupListView.setPrefWidth(width);
        codePopupListView.setMinWidth(width);
        codePopupListView.setMaxWidth(width);
    }

    /**
     * Returns at once for a missing or empty list; the real reset runs on the next pulse, after
     * checking again that the list still has items.
     */
    private void resetCountryPopupScroll() {
        if (countryPopupListView == null || countryPopupListView.getItems() == null
                || countryPopupListView.getItems().isEmpty()) {
            return;
        }
        Platform.runLater(() -> {
            if (countryPopupListView == null || countryPopupListView.getItems() == null
                    || countryPopupListView.getItems().isEmpty()) {
                return;
            }
            // scrollTo moves the first cell into view, and the scroll bar is then forced to its
            // minimum to undo any leftover offset.
            countryPopupListView.scrollTo(0);
            countryPopupListView.layout();
            resetListViewScrollBar(countryPopupListView);
        });
    }

    private void resetCodePopupScroll() {
        if (codePopupListView == null || codePopupListView.getItems() == null
                || codePopupListView.getItems().isEmpty()) {
            return;
        }
        Platform.runLater(() -> {
            if (codePopupListView == null || codePopupListView.getItems() == null
                    || codePopupListView.getItems().isEmpty()) {
                return;
            }
            codePopupListView.scrollTo(0);
            codePopupListView.layout();
            resetListViewScrollBar(codePopupListView);
        });
    }

    private void resetListViewScrollBar(ListView<?> listView) {
        // Finds the vertical scroll bar through a CSS lookup; if the list has no such bar, nothing
        // is changed.
        Node node = listView.lookup(".scroll-bar:vertical");
        if (node instanceof ScrollBar scrollBar) {
            scrollBar.setValue(scrollBar.getMin());
        }
    }

    /**
     * Acts only while the user is typing in the editor; it reopens the dropdown when it is closed
     * or holds ten items or fewer, and otherwise re-renders it in place.
     */
    private void refreshCountryPopup(ComboBox<CountryCodeUtil> comboBox) {
        if (!comboBox.getEditor().isFocused()) {
            return;
        }
        Platform.runLater(() -> {
            if (!comboBox.getEditor().isFocused() || filteredCountries.isEmpty()) {
                return;
            }
            if (!comboBox.isShowing() || shouldReopenCountryPopup()) {
                reopenCountryPopup(comboBox);
                return;
            }
            if (countryPopupListView != null) {
                countryPopupListView.refresh();
                countryPopupListView.requestLayout();
            }
            updateCountryPopupHeight();
            resetCountryPopupScroll();
            updateCountryShortcutPopupVisibility();
        });
    }

    /**
     * Sums 56px for each row that starts a letter group and 32px for the rest, over the first
     * visibleCount rows.
     */
    private double calculateVisibleCountryRowsHeight(List<CountryCodeUtil> visibleItems, int visibleCount) {
        double totalHeight = 0.0;
        for (int index = 0; index < visibleCount; index++) {
            totalHeight += isGroupedCountryRow(visibleItems, index)
                    ? DROPDOWN_GROUPED_ITEM_HEIGHT
                    : DROPDOWN_ITEM_HEIGHT;
        }
        return totalHeight;
    }

    /**
     * Counts how many items fit in 10 visual rows when a header costs one extra row; example:
     * letters A, A, B, B, B, C, C, D cost 2+1+2+1+1+2+1 = 10, so D is cut and 7 items are
     * returned.
     */
    private int calculateVisibleCountryItemCount(List<CountryCodeUtil> visibleItems) {
        int visualRows = 0;
        int itemCount = 0;
        for (int index = 0; index < visibleItems.size(); index++) {
            int rowCost = isGroupedCountryRow(visibleItems, index) ? 2 : 1;
            if (visualRows + rowCost > MAX_VISIBLE_ROWS) {
                break;
            }
            visualRows += rowCost;
            itemCount++;
        }
        return Math.max(1, itemCount);
    }

    /**
     * The first row always counts as grouped, matching the header rule used by the cells.
     */
    private boolean isGroupedCountryRow(List<CountryCodeUtil> visibleItems, int index) {
        if (index <= 0) {
            return true;
        }
        return !StringUtils.equals(
                getCountryInitial(visibleItems.get(index - 1)),
                getCountryInitial(visibleItems.get(index))
        );
    }

    private double calculateVisibleCodeRowsHeight(List<CountryCodeUtil> visibleItems, int visibleCount) {
        double totalHeight = 0.0;
        for (int index = 0; index < visibleCount; index++) {
            totalHeight += isGroupedCodeRow(visibleItems, index)
                    ? DROPDOWN_GROUPED_ITEM_HEIGHT
                    : DROPDOWN_ITEM_HEIGHT;
        }
        return totalHeight;
    }

    /**
     * Same budget calculation as for countries, applied to the code list's headers.
     */
    private int calculateVisibleCodeItemCount(List<CountryCodeUtil> visibleItems) {
        int visualRows = 0;
        int itemCount = 0;
        for (int index = 0; index < visibleItems.size(); index++) {
            int rowCost = isGroupedCodeRow(visibleItems, index) ? 2 : 1;
            if (visualRows + rowCost > MAX_VISIBLE_ROWS) {
                break;
            }
            visualRows += rowCost;
            itemCount++;
        }
        return Math.max(1, itemCount);
    }

    private boolean isGroupedCodeRow(List<CountryCodeUtil> visibleItems, int index) {
        if (index <= 0) {
            return true;
        }
        return !StringUtils.equals(
                getCodeInitial(visibleItems.get(index - 1)),
                getCodeInitial(visibleItems.get(index))
        );
    }

    /**
     * Mirrors setupCountryAutoComplete with the code flags, filter and commit rule; only the
     * display text ("+code") and the committing function differ.
     */
    private void setupCodeAutoComplete(ComboBox<CountryCodeUtil> comboBox) {
        // 核心配置：启用编辑模式，使ComboBox可以输入文本
        // 与setupCountryAutoComplete方法类似，区号ComboBox也需要支持输入和过滤功能
        comboBox.setEditable(true);
        
        // 键盘输入事件处理：处理用户输入，实现实时过滤功能
        // 与setupCountryAutoComplete中的KEY_TYPED逻辑保持一致，确保两个下拉框的行为统一
        comboBox.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            // 如果正在调整状态、字符为空，则忽略
            if (isAdjusting || event.getCharacter() == null || event.getCharacter().isEmpty()) {
                return;
            }
            
            // 过滤Backspace、Enter、Newline等特殊键，这些键有专门的处理逻辑
            String character = event.getCharacter();
            if ("\b".equals(character) || "\r".equals(character) || "\n".equals(character)) {
                return;
            }
            
            // 如果编辑器未获得焦点，手动获取焦点并插入字符
            if (!comboBox.getEditor().isFocused()) {
                event.consume();
                Platform.runLater(() -> {
                    comboBox.getEditor().requestFocus();
                    if (!codeSearchMode) {
                        codeFirstReplacePending = true;
                        comboBox.getEditor().selectAll();
                    }
                    comboBox.getEditor().replaceSelection(character);
                });
            }
        });
        
        // 文本变化监听：监听编辑器文本变化，延迟执行过滤
        // 与setupCountryAutoComplete中的逻辑保持一致，确保搜索行为统一
        comboBox.getEditor().textProperty().addListener((obs, oldValue, newValue) -> {
            if (isAdjusting) {
                return;
            }
            String oldText = StringUtils.trimToEmpty(oldValue);
            String newText = StringUtils.trimToEmpty(newValue);
            // Example: the editor shows "+44" and a digit is typed at its end, so only that digit
            // becomes the search term; a full replacement keeps the typed text.
            if (!codeSearchMode && codeFirstReplacePending
                    && isCodeDisplayText(oldText)
                    && !StringUtils.equals(oldText, newText)
                    && !newText.isEmpty()) {
                String typed = extractTypedDelta(oldText, newText);
                if (StringUtils.isBlank(typed)) {
                    typed = newText;
                }
                isAdjusting = true;
                try {
                    comboBox.getEditor().setText(typed);
                } finally {
                    isAdjusting = false;
                }
                codeSearchMode = true;
                codeFirstReplacePending = false;
                scheduleCodeFilter(comboBox, typed);
                return;
            }
            if (!StringUtils.equals(oldText, newText)) {
                codeSearchMode = true;
                codeFirstReplacePending = false;
            }
            scheduleCodeFilter(comboBox, newValue);
        });
        
        // 焦点变化监听：处理焦点获取时的自动全选功能
        comboBox.getEditor().focusedProperty().addListener((obs, oldVal, focused) -> {
            if (focused && !codeSearchMode) {
                codeFirstReplacePending = true;
                Platform.runLater(() -> comboBox.getEditor().selectAll());
            }
        });
        
        // 鼠标点击监听：点击编辑器时自动全选文本
        comboBox.getEditor().setOnMouseClicked(event -> {
            if (!codeSearchMode) {
                codeFirstReplacePending = true;
                Platform.runLater(() -> comboBox.getEditor().selectAll());
            }
        });
        
        // Enter 键提交：确认选择并关闭下拉框
        comboBox.getEditor().setOnAction(event -> {
            if (commitCodeSelection(comboBox)) {
                comboBox.hide();
            }
        });
        
        // ComboBox 鼠标点击监听：用户点击下拉框时显示完整列表
        comboBox.setOnMouseClicked(event -> {
            if (isAdjusting) return;
            // Clicking the code box drops any active code search and shows all entries from the
            // top.
            filteredCodes.setPredicate(p -> true);
            updateVisibleRowCount(comboBox, filteredCodes.size());
            updateCodePopupHeight();
            resetCodePopupScroll();
            if (!comboBox.isShowing()) {
                comboBox.show();
                Platform.runLater(this::resetCodePopupScroll);
            }
            Platform.runLater(() -> {
                comboBox.getEditor().requestFocus();
                if (!codeSearchMode) {
                    comboBox.getEditor().selectAll();
                }
            });
        });
        
        // 失去焦点监听：用户离开选择框时，提交选择并恢复显示完整列表
        comboBox.focusedProperty().addListener((obs, oldVal, focused) -> {
            // An unmatched code entry is discarded on focus loss and the selected country's
            // "+code" is put back on the next pulse.
            if (!focused) {
                commitCodeSelection(comboBox);
                filteredCodes.setPredicate(p -> true);
                updateVisibleRowCount(comboBox, filteredCodes.size());
                comboBox.hide();
                Platform.runLater(() -> restoreEditorText(comboBox));
            }
        });
    }


    /**
     * Returns the first country in sorted order with the exact code, or null when none has it.
     */
    private CountryCodeUtil findCountryByCode(String code) {
        for (CountryCodeUtil c : countrylist) {
            if (c.getCode().equals(code)) {
                return c;
            }
        }
        return null;
    }

    public CountryCodeUtil getSelectedCountry() {
        return selectedCountry;
    }

    /**
     * The filter runs on the next pulse and only if the editor still holds the same text, so in a
     * burst of typing only the filter for the latest text is applied.
     */
    private void scheduleCountryFilter(ComboBox<CountryCodeUtil> comboBox, String editorValue) {
        Platform.runLater(() -> {
            // A programmatic rewrite under way, or a missing editor, cancels the pending filter.
            if (isAdjusting || comboBox.getEditor() == null) {
                return;
            }
            String currentText = comboBox.getEditor().getText();
            if (!StringUtils.equals(currentText, editorValue)) {
                return;
            }
            applyCountryFilter(comboBox, currentText);
        });
    }

    private void applyCountryFilter(ComboBox<CountryCodeUtil> comboBox, String editorValue) {
        // Matching uses the trimmed text, so leading or trailing spaces alone do not narrow the
        // list.
        String keyword = editorValue == null ? "" : editorValue.trim();
        String keywordLower = keyword.toLowerCase();
        // Empty search text restores the full list instead of filtering on an empty keyword.
        if (keyword.isEmpty()) {
            filteredCountries.setPredicate(p -> true);
            updateVisibleRowCount(comboBox, filteredCountries.size());
            updateCountryPopupHeight();
            resetCountryPopupScroll();
            if (comboBox.getEditor().isFocused()) {
                refreshCountryPopup(comboBox);
            }
            updateCountryShortcutPopupVisibility();
            return;
        }
        filteredCountries.setPredicate(country -> matchesCountry(country, keyword, keywordLower));
        updateVisibleRowCount(comboBox, filteredCountries.size());
        updateCountryPopupHeight();
        resetCountryPopupScroll();
        // No matches closes the dropdown; the index popup is then hidden by the visibility update
        // below.
        if (filteredCountries.isEmpty()) {
            comboBox.hide();
        } else {
            refreshCountryPopup(comboBox);
        }
        updateCountryShortcutPopupVisibility();
    }

    private void scheduleCodeFilter(ComboBox<CountryCodeUtil> comboBox, String editorValue) {
        Platform.runLater(() -> {
            if (isAdjusting || comboBox.getEditor() == null) {
                return;
            }
            String currentText = comboBox.getEditor().getText();
            if (!StringUtils.equals(currentText, editorValue)) {
                return;
            }
            applyCodeFilter(comboBox, currentText);
        });
    }

    /**
     * Code-box counterpart of applyCountryFilter; it matches on the same fields, so country names
     * typed here also filter the code list.
     */
    private void applyCodeFilter(ComboBox<CountryCodeUtil> comboBox, String editorValue) {
        String keyword = editorValue == null ? "" : editorValue.trim();
        String keywordLower = keyword.toLowerCase();
        if (keyword.isEmpty()) {
            filteredCodes.setPredicate(p -> true);
            updateVisibleRowCount(comboBox, filteredCodes.size());
            updateCodePopupHeight();
            resetCodePopupScroll();
            if (comboBox.getEditor().isFocused()) {
                refreshCodePopup(comboBox);
            }
            updateCodeShortcutPopupVisibility();
            return;
        }
        filteredCodes.setPredicate(country -> matchesCountry(country, keyword, keywordLower));
        updateVisibleRowCount(comboBox, filteredCodes.size());
        updateCodePopupHeight();
        resetCodePopupScroll();
        if (filteredCodes.isEmpty()) {
            comboBox.hide();
        } else {
            refreshCodePopup(comboBox);
        }
        updateCodeShortcutPopupVisibility();
    }

    /**
     * Code-box counterpart of refreshCountryPopup, using filteredCodes and the code popup list.
     */
    private void refreshCodePopup(ComboBox<CountryCodeUtil> comboBox) {
        if (!comboBox.getEditor().isFocused()) {
            return;
        }
        Platform.runLater(() -> {
            if (!comboBox.getEditor().isFocused() || filteredCodes.isEmpty()) {
                return;
            }
            if (!comboBox.isShowing() || shouldReopenCodePopup()) {
                reopenCodePopup(comboBox);
                return;
            }
            if (codePopupListView != null) {
                codePopupListView.refresh();
                codePopupListView.requestLayout();
            }
            updateCodePopupHeight();
            resetCodePopupScroll();
            updateCodeShortcutPopupVisibility();
        });
    }

    /**
     * With ten items or fewer the dropdown is reopened rather than resized in place, so its height
     * shrinks to the short list.
     */
    private boolean shouldReopenCountryPopup() {
        return filteredCountries.size() <= MAX_VISIBLE_ROWS;
    }

    private boolean shouldReopenCodePopup() {
        return filteredCodes.size() <= MAX_VISIBLE_ROWS;
    }

    /**
     * Hides now and shows on the next pulse, then sizes, scrolls and places the index popup one
     * pulse after that, once the reopened list is laid out; it skips the show if focus has left or
     * nothing matches.
     */
    private void reopenCountryPopup(ComboBox<CountryCodeUtil> comboBox) {
        if (comboBox.isShowing()) {
            comboBox.hide();
        }
        Platform.runLater(() -> {
            if (!comboBox.getEditor().isFocused() || filteredCountries.isEmpty()) {
                return;
            }
            comboBox.show();
            Platform.runLater(() -> {
                updateCountryPopupHeight();
                resetCountryPopupScroll();
                updateCountryShortcutPopupVisibility();
            });
        });
    }

    private void reopenCodePopup(ComboBox<CountryCodeUtil> comboBox) {
        if (comboBox.isShowing()) {
            comboBox.hide();
        }
        Platform.runLater(() -> {
            if (!comboBox.getEditor().isFocused() || filteredCodes.isEmpty()) {
                return;
            }
            comboBox.show();
            Platform.runLater(() -> {
                updateCodePopupHeight();
                resetCodePopupScroll();
                updateCodeShortcutPopupVisibility();
            });
        });
    }

    /**
     * Returns true only when the text resolves to one country; blank text or an unresolved search
     * leaves the selection as it was.
     */
    private boolean commitCountrySelection(ComboBox<CountryCodeUtil> comboBox) {
        String editorText = StringUtils.trimToEmpty(comboBox.getEditor().getText());
        if (StringUtils.isBlank(editorText)) {
            return false;
        }
        // 离开搜索态时保守提交：只有完整匹配或当前仅剩一个结果时才接受。
        CountryCodeUtil exactMatch = findCountryExactMatch(editorText);
        if (exactMatch != null) {
            syncSelectionFromCountry(exactMatch);
            return true;
        }
        // A search narrowed to a single result is accepted even when the text is only part of that
        // country's name or code.
        if (filteredCountries.size() == 1) {
            syncSelectionFromCountry(filteredCountries.get(0));
            return true;
        }
        return false;
    }

    private boolean commitCodeSelection(ComboBox<CountryCodeUtil> comboBox) {
        String editorText = StringUtils.trimToEmpty(comboBox.getEditor().getText());
        if (StringUtils.isBlank(editorText)) {
            return false;
        }
        // 区号字段同样不做“自动纠错”；无法唯一确认时宁可保留当前 selectedCountry。
        if (filteredCodes.size() == 1) {
            syncSelectionFromCountry(filteredCodes.get(0));
            return true;
        }
        CountryCodeUtil exactMatch = findCountryByCodeDisplay(editorText);
        if (exactMatch != null) {
            syncSelectionFromCountry(exactMatch);
            return true;
        }
        return false;
    }

    /**
     * Resets both search states, then writes the selection into both combos under isAdjusting so
     * neither the value listeners nor the text listeners respond, and shows every item again.
     */
    private void syncSelectionFromCountry(CountryCodeUtil country) {
        if (country == null) {
            return;
        }
        String displayValue = formatCountryDisplay(country);
        resetAllSearchState();
        isAdjusting = true;
        try {
            selectedCountry = country;
            filteredCountries.setPredicate(p -> true);
            filteredCodes.setPredicate(p -> true);
            updateVisibleRowCount(countryComboBox, filteredCountries.size());
            updateVisibleRowCount(codeComboBox, filteredCodes.size());
            updateCountryPopupHeight();
            updateCodePopupHeight();
            countryComboBox.getSelectionModel().select(country);
            countryComboBox.getEditor().setText(displayValue);
            codeComboBox.getSelectionModel().select(country);
            codeComboBox.setValue(country);
            codeComboBox.getEditor().setText(formatCodeDisplay(country));
        } finally {
            isAdjusting = false;
        }
        // Applies the same text and value again after the current event, unless a newer selection
        // has replaced selectedCountry in the meantime.
        Platform.runLater(() -> {
            if (selectedCountry != country) {
                return;
            }
            isAdjusting = true;
            try {
                countryComboBox.getEditor().setText(displayValue);
                codeComboBox.setValue(country);
                codeComboBox.getEditor().setText(formatCodeDisplay(country));
            } finally {
                isAdjusting = false;
            }
        });
        // The index popups are updated last, after the list has been reset to all items.
        Platform.runLater(() -> {
            updateCountryShortcutPopupVisibility();
            updateCodeShortcutPopupVisibility();
        });
    }

    private String formatCodeDisplay(CountryCodeUtil country) {
        return "+" + country.getCode();
    }

    private String formatCountryDisplay(CountryCodeUtil country) {
        // Example shape: code "44" with its two names gives "+44 <Chinese name> <English name>";
        // the same format is matched by isCountryDisplayText and findCountryByDisplay.
        return "+" + country.getCode() + " " + country.getNameZh() + " " + country.getNameEn();
    }

    /**
     * True only when the trimmed text equals the current selection's display text; with no
     * selection it is always false.
     */
    private boolean isCountryDisplayText(String text) {
        if (selectedCountry == null) {
            return false;
        }
        return StringUtils.equals(
                StringUtils.trimToEmpty(text),
                formatCountryDisplay(selectedCountry)
        );
    }

    private boolean isCodeDisplayText(String text) {
        if (selectedCountry == null) {
            return false;
        }
        return StringUtils.equals(
                StringUtils.trimToEmpty(text),
                formatCodeDisplay(selectedCountry)
        );
    }

    private void resetCountrySearchState() {
        countrySearchMode = false;
        countryFirstReplacePending = true;
    }

    private void resetCodeSearchState() {
        codeSearchMode = false;
        codeFirstReplacePending = true;
    }

    private void resetAllSearchState() {
        resetCountrySearchState();
        resetCodeSearchState();
    }

    /**
     * Returns what was added after the old text when the new text starts with it, otherwise the
     * whole new text; blank new text gives "".
     */
    private String extractTypedDelta(String oldText, String newText) {
        if (StringUtils.isBlank(newText)) {
            return "";
        }
        if (oldText != null && newText.startsWith(oldText)) {
            return newText.substring(oldText.length());
        }
        return newText;
    }

    /**
     * Matches by substring: English name and display texts ignore case, the Chinese name is
     * compared as typed, and the code is compared without a leading "+"; example: "+4" matches
     * every code that contains "4".
     */
    private boolean matchesCountry(CountryCodeUtil country, String keyword, String keywordLower) {
        String trimmedCode = keywordLower.startsWith("+") ? keywordLower.substring(1) : keywordLower;
        return country.getNameEn().toLowerCase().contains(keywordLower)
                || country.getNameZh().contains(keyword)
                || country.getCode().contains(trimmedCode)
                || formatCountryDisplay(country).toLowerCase().contains(keywordLower)
                || formatCodeDisplay(country).toLowerCase().contains(keywordLower);
    }

    /**
     * Exact lookup for the converter: full display, "+code", Chinese name or English name ignoring
     * case; the first match in sorted order is returned.
     */
    private CountryCodeUtil findCountryByDisplay(String display) {
        if (StringUtils.isBlank(display)) {
            return null;
        }
        String normalized = display.trim();
        // 供 countryComboBox 的 fromString() 使用：展示文本或国家名称完全一致时返回该国家，不做模糊匹配。
        for (CountryCodeUtil country : countrylist) {
            if (formatCountryDisplay(country).equals(normalized)
                    || formatCodeDisplay(country).equals(normalized)
                    || country.getNameZh().equals(normalized)
                    || country.getNameEn().equalsIgnoreCase(normalized)) {
                return country;
            }
        }
        return null;
    }

    /**
     * Like findCountryByDisplay but also accepts a bare or "+"-prefixed code; a shared code
     * resolves to the first country in sorted order.
     */
    private CountryCodeUtil findCountryExactMatch(String display) {
        if (StringUtils.isBlank(display)) {
            return null;
        }
        String normalized = display.trim();
        String normalizedCode = normalized.startsWith("+") ? normalized.substring(1) : normalized;
        // 提交阶段只接受完整命中，不做包含式的模糊匹配。
        for (CountryCodeUtil country : countrylist) {
            if (formatCountryDisplay(country).equals(normalized)
                    || formatCodeDisplay(country).equals(normalized)
                    || country.getNameZh().equals(normalized)
                    || country.getNameEn().equalsIgnoreCase(normalized)
                    || country.getCode().equals(normalizedCode)) {
                return country;
            }
        }
        return null;
    }

    /**
     * Resolves a "+code" or bare code only when exactly one country has it; a second match returns
     * null at once.
     */
    private CountryCodeUtil findCountryByCodeDisplay(String display) {
        if (StringUtils.isBlank(display)) {
            return null;
        }
        String normalized = display.trim();
        String code = normalized.startsWith("+") ? normalized.substring(1) : normalized;
        // 数字字段的提交也保持保守策略：存在重码时返回 null，绝不擅自挑一个国家。
        CountryCodeUtil matchedCountry = null;
        for (CountryCodeUtil country : countrylist) {
            if (!country.getCode().equals(code)) {
                continue;
            }
            if (matchedCountry != null) {
                return null;
            }
            matchedCountry = country;
        }
        return matchedCountry;
    }

    private void updateVisibleRowCount(ComboBox<?> comboBox, int size) {
        // Clamps to 1..10; example: 0 items gives 1, 3 gives 3, 200 gives 10.
        comboBox.setVisibleRowCount(Math.min(MAX_VISIBLE_ROWS, Math.max(1, size)));
    }

    /**
     * Puts the selection's display text back into the given combo's editor (the short "+code" form
     * for codeComboBox) and returns that box to display mode; with no selection the typed text is
     * left as it is.
     */
    private void restoreEditorText(ComboBox<?> comboBox) {
        if (selectedCountry == null) {
            return;
        }
        String displayValue = comboBox == codeComboBox
                ? formatCodeDisplay(selectedCountry)
                : formatCountryDisplay(selectedCountry);
        isAdjusting = true;
        try {
            comboBox.getEditor().setText(displayValue);
        } finally {
            isAdjusting = false;
        }
        if (comboBox == codeComboBox) {
            resetCodeSearchState();
        } else {
            resetCountrySearchState();
        }
    }

    /**
     * Fetches a fresh country list, for example after a locale change, and keeps the selection by
     * code, falling back to code "86".
     */
    private void reloadCountryCodeData() {
        String selectedCode = selectedCountry != null ? selectedCountry.getCode() : null;
        hideCountryShortcutPopup();
        hideCodeShortcutPopup();
        List<CountryCodeUtil> latestCountryList = CountryCodeUtil.getCountryCodeUtil();
        latestCountryList.sort(Comparator.comparing(c -> c.getNameEn().toLowerCase()));
        countrylist = latestCountryList;

        if (countries == null) {
            countries = FXCollections.observableArrayList(countrylist);
        } else {
            // setAll changes the existing backing lists in place, so the FilteredLists and the
            // combo items stay connected to them.
            countries.setAll(countrylist);
        }

        if (codes == null) {
            codes = FXCollections.observableArrayList(countrylist);
        } else {
            codes.setAll(countrylist);
        }

        if (filteredCountries != null) {
            filteredCountries.setPredicate(p -> true);
        }
        if (filteredCodes != null) {
            filteredCodes.setPredicate(p -> true);
        }

        // The selection is looked up again in the new list, so the new selection is an object from
        // the current list.
        CountryCodeUtil localeSelectedCountry = StringUtils.isBlank(selectedCode)
                ? findCountryByCode("86")
                : findCountryByCode(selectedCode);
        if (localeSelectedCountry != null) {
            syncSelectionFromCountry(localeSelectedCountry);
        }

        if (countryPopupListView != null) {
            countryPopupListView.refresh();
            updateCountryPopupHeight();
        }
        if (codePopupListView != null) {
            codePopupListView.refresh();
            updateCodePopupHeight();
        }
        // A second refresh on the next pulse redraws cells after the selection sync's own deferred
        // updates have run.
        Platform.runLater(() -> {
            if (countryPopupListView != null) {
                countryPopupListView.refresh();
            }
            if (codePopupListView != null) {
                codePopupListView.refresh();
            }
            updateCountryShortcutPopupVisibility();
            updateCodeShortcutPopupVisibility();
        });
    }

    /**
     * Re-reads the localized title, rebuilds the bound or editable form, and reloads the country
     * data.
     */
    public void updateLocaleAndFont() {
        titleLabel.setText(BelieveManager.getI18nUtil().get("my.phone.title"));
        setMobilePanel();
        reloadCountryCodeData();
    }
    public void refreshMobilePanelUI() {
        setMobilePanel();
    }
    /**
     * Builds a fresh account-and-security panel with fixed width and height and places it in the
     * center of this panel's root.
     */
    public void showAccountAndSecurityPanel() {
        Node panel = AccountAndSecurityPanelController.createPanel(260, 820);
        rootPane.getChildren().clear();
        rootPane.setCenter(panel);
    }


    /**
     * Expects a non-null mode name; "dark" selects the dark stylesheet and any other value the
     * light one, which is then copied to the country index popup.
     */
    public void applyTheme(String newTheme) {
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(getClass().getResource(
                "/settings/accountandsecurity/" +
                        (newTheme.equals("dark") ? "MobilePanel-dark.css" : "MobilePanel.css")
        ).toExternalForm());
        applyCountryShortcutPopupTheme();
    }
}
