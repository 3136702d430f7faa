/*
 * Drives a JavaFX calendar screen. It shows a month, week or day view, or keyword search results,
 * in the centre content box, with a mini month and source checkboxes in the sidebar. The selected
 * event's details go into a right-hand pane that the host hands in. Navigation, toggles and event
 * clicks update the shared selectedDate, viewMode, searchKeyword and selectedEvent fields and then
 * call refresh, which reloads events from CalendarService and rebuilds the views. Showing or
 * hiding details rewrites the host GridPane's column constraints. Sync and recording lookups run
 * on a task coordinator, and dispose detaches listeners and restores the host layout.
 */
package com.zentaria.f914.calendar;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.CalendarAttachmentInfo;
import com.zentaria.f914.models.CalendarEventInfo;
import com.zentaria.f914.models.CalendarSourceInfo;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.LifecycleTaskCoordinator;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.ThemeEventBus;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to be used on the JavaFX application thread. The entry points that may be reached from
 * other threads (setRightPane, refreshHostPaneLayout, applyTheme and the refresh listener) hop
 * onto that thread with Platform.runLater before they touch any node.
 */
public class CalendarController {
    private static final Logger logger = LoggerFactory.getLogger(CalendarController.class);

    /**
     * Date text for the week title, the day strip, search group headers and the fall-back day
     * header; a day renders as four-digit year, month and day joined by hyphens.
     */
    private static final DateTimeFormatter DATE_TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 24-hour clock text used to show event times and also to parse the start and end times typed
     * or picked in the event dialog.
     */
    private static final DateTimeFormatter TIME_TEXT = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Read once when the class loads, so every millisecond-to-date conversion in this controller
     * uses the zone that was the default at that moment.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    /**
     * Upper limit for the detail column's width, and also the width used as-is when the host grid
     * has not been laid out yet and reports no usable width.
     */
    private static final double CALENDAR_DETAIL_PANE_WIDTH = 420;

    /**
     * Share of the free width that restoreDefaultPaneLayout gives back to the centre column when
     * the calendar is left; the rest goes to the right column.
     */
    private static final double DEFAULT_CENTER_COLUMN_RATIO = 0.30;

    /**
     * Inclusive first hour row of the week view; timed events that start earlier on the same day,
     * or on an earlier day, are placed in this row.
     */
    private static final int WEEK_START_HOUR = 8;

    /**
     * Inclusive last hour row of the week view, so hours 8 through 18 give 11 rows; events
     * starting after 18:59 are placed in this row.
     */
    private static final int WEEK_END_HOUR = 18;

    /**
     * Fixed width of the week grid's first column, which holds the corner cell, the all-day label
     * and the hour labels.
     */
    private static final double WEEK_TIME_LABEL_WIDTH = 58;

    /**
     * Minimum height of each week hour row; the rows may still grow vertically to fit several
     * stacked events.
     */
    private static final double WEEK_HOUR_ROW_HEIGHT = 80;

    /**
     * Classpath stylesheet that setRightPane attaches to the host's right pane and
     * cleanupRightPaneCalendarStyles removes again, using the same external form as the key.
     */
    private static final String CALENDAR_STYLESHEET = "/calendar/Calendar.css";

    @FXML
    private BorderPane root;

    @FXML
    private Label appTitleLabel;

    @FXML
    private Label titleLabel;

    @FXML
    private Label statusLabel;

    @FXML
    private Label sourcesTitleLabel;

    @FXML
    private Button prevButton;

    @FXML
    private Button nextButton;

    @FXML
    private Button todayButton;

    @FXML
    private Button syncButton;

    @FXML
    private TextField searchField;

    @FXML
    private Button searchClearButton;

    @FXML
    private ToggleButton monthToggle;

    @FXML
    private ToggleButton weekToggle;

    @FXML
    private ToggleButton dayToggle;

    @FXML
    private ScrollPane scrollPane;

    @FXML
    private VBox contentBox;

    @FXML
    private VBox miniMonthBox;

    @FXML
    private VBox sourceListBox;

    /**
     * Host-owned pane that holds the event detail view. It stays null until setRightPane is
     * called, and until then renderDetail and the collapse and expand helpers do nothing.
     */
    private StackPane rightPane;

    /**
     * Anchor date for every view. The month view uses its month, the week view uses the
     * Sunday-to-Saturday week containing it, and the day view shows it directly.
     */
    private LocalDate selectedDate = LocalDate.now();

    /**
     * Starts as DAY to match the toggle that initialize selects by default.
     */
    private ViewMode viewMode = ViewMode.DAY;

    /**
     * Events loaded by the last refresh; eventsOn filters this list per date, so cells only ever
     * show events inside the range last requested.
     */
    private List<CalendarEventInfo> visibleEvents = new ArrayList<>();

    /**
     * Result of the last keyword search. While searching it is the same list object as
     * visibleEvents.
     */
    private List<CalendarEventInfo> searchResults = new ArrayList<>();

    /**
     * The event shown in the detail pane. After each reload, refresh swaps it for the new list's
     * event with the same id, or null when that id is gone, which collapses the pane.
     */
    private CalendarEventInfo selectedEvent;

    /**
     * Trimmed search text; any non-blank value switches refresh into search mode instead of the
     * calendar views.
     */
    private String searchKeyword = "";

    /**
     * Recording link found by the first successful lookup and reused for every later event. It is
     * volatile because the lookup task reads it on a worker thread while the FX thread writes it.
     */
    private volatile String recordingActionUri;

    /**
     * Id of the event whose reminder was just saved. While it matches the event shown, the
     * 'reminder saved' status text is kept; selecting another event resets the status.
     */
    private String reminderSavedStatusEventId;

    /**
     * Set once the O365 sync page has been opened, so that later refresh callbacks call
     * updateO365WaitingStatus until the page reports that it closed or refreshed.
     */
    private boolean waitingForO365Page;

    /**
     * Kept in a field so that dispose can remove the very same listener instance that initialize
     * registered.
     */
    private final ThemeEventBus.ThemeListener themeListener = this::applyTheme;

    /**
     * Runs background tasks for this controller; after dispose shuts it down, execute returns
     * false and callers fall back (hide the recording button or just log).
     */
    private final LifecycleTaskCoordinator backgroundTasks = new LifecycleTaskCoordinator("calendar-controller");

    /**
     * Registered with CalendarService so that data changes made elsewhere redraw the screen.
     */
    private final Runnable refreshListener = () -> {
        logger.info("[Calendar][Controller] refresh listener invoked fxThread={} thread={}",
                Platform.isFxApplicationThread(), Thread.currentThread().getName());
        // 监听器可能在后台线程触发，UI 刷新需要切回 JavaFX 线程执行
        Platform.runLater(() -> {
            logger.info("[Calendar][Controller] refresh listener runLater start selectedDate={} viewMode={}",
                    selectedDate, viewMode);
            // The redraw runs first, and then the O365 status check reads the bridge and sync
            // flags, which may have changed along with the data.
            refresh();
            updateO365WaitingStatus();
        });
    };

    @FXML
    private void initialize() {
        logger.info("[Calendar][Controller] initialize start selectedDate={} thread={}",
                selectedDate, Thread.currentThread().getName());
        // The service is initialised before this controller registers its listener and before the
        // first refresh loads events from it.
        CalendarService.initialize();
        CalendarService.addRefreshListener(refreshListener);
        // Putting the three toggles in one group makes them mutually exclusive, so only one view
        // button is shown as active.
        ToggleGroup group = new ToggleGroup();
        monthToggle.setToggleGroup(group);
        weekToggle.setToggleGroup(group);
        dayToggle.setToggleGroup(group);
        // 默认显示日视图
        dayToggle.setSelected(true);
        // Missing translations fall back to the second argument, which for most labels here is
        // empty text.
        appTitleLabel.setText(i18n("main.calendar", ""));
        sourcesTitleLabel.setText(i18n("calendar.sources.mine", ""));
        monthToggle.setText(i18n("calendar.view.month", ""));
        weekToggle.setText(i18n("calendar.view.week", ""));
        dayToggle.setText(i18n("calendar.view.day", ""));
        todayButton.setText(i18n("calendar.today", ""));
        syncButton.setText(i18n("calendar.sync", ""));
        statusLabel.setText(i18n("calendar.status.ready", "行事曆已就緒"));
        // The search listener is installed before the first refresh; typing later triggers a full
        // refresh with each change of the text.
        setupSearchControls();
        ThemeEventBus.addListener(themeListener);
        // The listener only fires on later theme changes, so the current style mode is applied
        // once here.
        applyTheme(BelieveManager.getSessionManager().getStyleMode());
        // 视图切换与导航
        monthToggle.setOnAction(event -> switchMode(ViewMode.MONTH));
        weekToggle.setOnAction(event -> switchMode(ViewMode.WEEK));
        dayToggle.setOnAction(event -> switchMode(ViewMode.DAY));
        // Today keeps selectedEvent; refresh keeps it selected only if the same event id also
        // appears in the newly loaded range.
        todayButton.setOnAction(event -> {
            selectedDate = LocalDate.now();
            refresh();
        });
        prevButton.setOnAction(event -> move(-1));
        nextButton.setOnAction(event -> move(1));
        syncButton.setOnAction(event -> syncCalendar());
        // Draws the screen from local data first, so the view appears without waiting for the
        // optional auto-sync that follows.
        refresh();
        syncCalendarOnOpen();
        logger.info("[Calendar][Controller] initialize done viewMode={} visibleEvents={}",
                viewMode, visibleEvents.size());
    }

    /**
     * Called by the host to lend its detail pane. The work runs on the FX thread, and repeated
     * calls don't stack stylesheets or style classes because both are checked before adding.
     */
    public void setRightPane(StackPane rightPane) {
        this.rightPane = rightPane;
        Runnable update = () -> {
            String css = getClass().getResource(CALENDAR_STYLESHEET).toExternalForm();
            if (!rightPane.getStylesheets().contains(css)) {
                rightPane.getStylesheets().add(css);
            }
            addStyleClass(rightPane, "calendar-root");
            addStyleClass(rightPane, "calendar-detail-host");
            applyThemeToNode(rightPane, currentTheme());
            // The pane starts hidden and its column squeezed to zero; the next renderDetail with
            // an event expands it.
            collapseDetailPane();
            logger.info("[Calendar][Controller] rightPane attached thread={}", Thread.currentThread().getName());
        };
        if (Platform.isFxApplicationThread()) {
            update.run();
        } else {
            Platform.runLater(update);
        }
    }

    /**
     * The listeners are removed first so no refresh or theme change can touch the view while it is
     * torn down. Then pending tasks are stopped, and the borrowed right pane is given back without
     * calendar styles and with its default column widths.
     */
    public void dispose() {
        ThemeEventBus.removeListener(themeListener);
        CalendarService.removeRefreshListener(refreshListener);
        backgroundTasks.shutdownNow();
        cleanupRightPaneCalendarStyles();
        restoreDefaultPaneLayout();
    }

    /**
     * Removes every style class and the stylesheet that this controller may have put on the host
     * pane, so the host's next content is not styled as a calendar.
     */
    private void cleanupRightPaneCalendarStyles() {
        if (rightPane == null) {
            return;
        }
        rightPane.getStyleClass().remove("calendar-root");
        rightPane.getStyleClass().remove("calendar-detail-host");
        rightPane.getStyleClass().remove("calendar-theme-light");
        rightPane.getStyleClass().remove("calendar-theme-dark");
        String css = getClass().getResource(CALENDAR_STYLESHEET).toExternalForm();
        rightPane.getStylesheets().remove(css);
    }

    private void applyTheme(String newTheme) {
        // Any value other than 'dark', in any letter case and including null, is treated as the
        // light theme.
        String theme = "dark".equalsIgnoreCase(newTheme) ? "dark" : "light";
        Runnable update = () -> {
            applyThemeToNode(root, theme);
            applyThemeToNode(rightPane, theme);
        };
        if (Platform.isFxApplicationThread()) {
            update.run();
        } else {
            Platform.runLater(update);
        }
    }

    /**
     * Both theme classes are removed before one is added, so a node always carries exactly one of
     * them, however many times the theme flips.
     */
    private void applyThemeToNode(Node node, String theme) {
        if (node == null) {
            return;
        }
        node.getStyleClass().remove("calendar-theme-light");
        node.getStyleClass().remove("calendar-theme-dark");
        node.getStyleClass().add("dark".equals(theme) ? "calendar-theme-dark" : "calendar-theme-light");
    }

    /**
     * Uses the same dark-or-light rule as applyTheme, but reads the session's current style mode
     * directly.
     */
    private String currentTheme() {
        return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode()) ? "dark" : "light";
    }

    /**
     * No date change: the new mode's range is computed from the same selectedDate, so switching
     * from day to month shows the month containing that day.
     */
    private void switchMode(ViewMode mode) {
        viewMode = mode;
        refresh();
    }

    /**
     * One step is one month, week or day, depending on the view. plusMonths clamps the day, so
     * stepping forward from the 31st into a 30-day month lands on the 30th.
     */
    private void move(int step) {
        selectedDate = switch (viewMode) {
            case MONTH -> selectedDate.plusMonths(step);
            case WEEK -> selectedDate.plusWeeks(step);
            case DAY -> selectedDate.plusDays(step);
        };
        refresh();
    }

    /**
     * Central redraw. It rebuilds the sidebar, clears the centre content, reloads events from the
     * service, renders either search results or the current view, and finally re-resolves and
     * redraws the selected event's detail.
     */
    private void refresh() {
        logger.info("[Calendar][Controller] refresh start selectedDate={} viewMode={} searchMode={} thread={}",
                selectedDate, viewMode, isSearchMode(), Thread.currentThread().getName());
        renderMiniMonth();
        renderSourceList();
        updateSearchControlState();
        // The content box is emptied before either branch, because every render method below only
        // appends to it.
        contentBox.getChildren().clear();
        if (isSearchMode()) {
            // The second argument is passed through to the service unchanged; search results
            // ignore the date range entirely.
            searchResults = CalendarService.searchEvents(searchKeyword, 0);
            // Pointing visibleEvents at the search results keeps eventsOn and resolveSelectedEvent
            // working on the list that is actually shown.
            visibleEvents = searchResults;
            titleLabel.setText(i18n("calendar.search.title", "") + " \"" + searchKeyword + "\"");
            statusLabel.setText(i18n("calendar.search.result.count", "") + " " + searchResults.size());
            renderSearchResults();
            selectedEvent = resolveSelectedEvent(searchResults);
            renderDetail(selectedEvent);
            return;
        }
        // Each view's range is computed from selectedDate and viewMode at this moment, so the
        // loaded events always match the grid that is about to be drawn.
        LocalDate start = viewStart();
        LocalDate end = viewEnd();
        visibleEvents = CalendarService.loadEvents(start, end);
        titleLabel.setText(titleText(start, end));
        switch (viewMode) {
            case MONTH -> renderMonth();
            case WEEK -> renderWeek();
            case DAY -> renderDay(selectedDate);
            default -> {}
        }
        // Re-resolves by id against the fresh list, so the detail pane shows the reloaded copy of
        // the event, or collapses if the event left the range.
        selectedEvent = resolveSelectedEvent(visibleEvents);
        renderDetail(selectedEvent);
        logger.info("[Calendar][Controller] refresh done start={} end={} visibleEvents={} selectedEvent={}",
                start, end, visibleEvents == null ? 0 : visibleEvents.size(),
                selectedEvent == null ? "" : selectedEvent.getId());
    }

    /**
     * Does nothing when the layout has no search field.
     */
    private void setupSearchControls() {
        if (searchField == null) {
            return;
        }
        searchField.setPromptText(i18n("calendar.search.placeholder", ""));
        // Each text change clears the selection and redraws. Clearing the field gives an empty
        // keyword, which ends search mode on that same refresh.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            searchKeyword = StringUtils.trimToEmpty(newValue);
            selectedEvent = null;
            refresh();
        });
        if (searchClearButton != null) {
            searchClearButton.setText("");
            // The clear button only empties the field; the text listener above does the rest.
            searchClearButton.setOnAction(event -> searchField.clear());
        }
        updateSearchControlState();
    }

    /**
     * The clear button is visible and takes layout space only while a keyword is active.
     */
    private void updateSearchControlState() {
        if (searchClearButton == null) {
            return;
        }
        boolean searching = isSearchMode();
        searchClearButton.setVisible(searching);
        searchClearButton.setManaged(searching);
    }

    private boolean isSearchMode() {
        return StringUtils.isNotBlank(searchKeyword);
    }

    /**
     * Matches by id rather than identity, because each refresh loads new event objects. Returns
     * null when nothing was selected, no list was loaded, or the id is absent.
     */
    private CalendarEventInfo resolveSelectedEvent(List<CalendarEventInfo> events) {
        if (selectedEvent == null || events == null) {
            return null;
        }
        return events.stream()
                .filter(event -> event.getId().equals(selectedEvent.getId()))
                .findFirst()
                .orElse(null);
    }

    private LocalDate viewStart() {
        return switch (viewMode) {
            // Moves back from the first of the month to the Sunday on or before it. For example,
            // if the 1st is a Wednesday, the range starts three days earlier.
            case MONTH -> selectedDate.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
            case WEEK -> selectedDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
            case DAY -> selectedDate;
        };
    }

    private LocalDate viewEnd() {
        return switch (viewMode) {
            // Moves forward from the month's last day to the Saturday on or after it. A 30-day
            // month starting on a Wednesday ends on a Thursday, so two more days are added, giving
            // 3 + 30 + 2 = 35 days, or five full weeks.
            case MONTH -> selectedDate.withDayOfMonth(1).plusMonths(1).minusDays(1)
                    .with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
            // Sunday through the following Saturday, the same seven days that renderWeek lays out.
            case WEEK -> selectedDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).plusDays(6);
            case DAY -> selectedDate;
        };
    }

    /**
     * The month title ignores start and end because the leading and trailing days belong to
     * neighbouring months.
     */
    private String titleText(LocalDate start, LocalDate end) {
        return switch (viewMode) {
            case MONTH -> formatMonthTitle(selectedDate);
            case WEEK -> start.format(DATE_TEXT) + " - " + end.format(DATE_TEXT);
            case DAY -> selectedDate.format(DATE_TEXT);
        };
    }

    /**
     * Builds a 7-column month grid with weekday names in row 0 and six week rows, followed by the
     * agenda for selectedDate beneath it.
     */
    private void renderMonth() {
        GridPane grid = new GridPane();
        grid.setHgap(6);
        grid.setVgap(6);
        for (int i = 0; i < 7; i++) {
            ColumnConstraints column = new ColumnConstraints();
            column.setPercentWidth(100.0 / 7.0);
            grid.getColumnConstraints().add(column);
        }
        for (int i = 0; i < 7; i++) {
            // DayOfWeek.of counts Monday as 1, so ((i + 6) % 7) + 1 maps column 0 to 7 (Sunday)
            // and column 1 to 1 (Monday), matching the Sunday-first range from viewStart.
            Label weekday = new Label(DayOfWeek.of(((i + 6) % 7) + 1).getDisplayName(TextStyle.SHORT, appLocale()));
            weekday.getStyleClass().add("");
            weekday.setMaxWidth(Double.MAX_VALUE);
            grid.add(weekday, i, 0);
        }
        YearMonth currentMonth = YearMonth.from(selectedDate);
        LocalDate cursor = viewStart();
        // Always six rows, or 42 days from viewStart, whether or not the month needs them; days
        // outside the current month are marked by createDayCell.
        for (int row = 1; row <= 6; row++) {
            RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setMinHeight(88);
            grid.getRowConstraints().add(rowConstraints);
            for (int column = 0; column < 7; column++) {
                LocalDate date = cursor;
                // Cells whose date falls outside selectedDate's month get the outside style, for
                // example the trailing days of the previous month in the first row.
                VBox cell = createDayCell(date, !YearMonth.from(date).equals(currentMonth));
                grid.add(cell, column, row);
                cursor = cursor.plusDays(1);
            }
        }
        contentBox.getChildren().add(grid);
        renderAgendaForDate(selectedDate);
    }

    /**
     * Builds one month cell with its day number and up to three event chips. Clicking empty space
     * in the cell selects that date and clears the selected event.
     */
    private VBox createDayCell(LocalDate date, boolean outsideMonth) {
        VBox cell = new VBox(5);
        cell.getStyleClass().add("calendar-day-cell");
        if (outsideMonth) {
            cell.getStyleClass().add("calendar-day-outside");
        }
        if (date.equals(selectedDate)) {
            cell.getStyleClass().add("calendar-day-selected");
        }
        Label day = new Label(String.valueOf(date.getDayOfMonth()));
        day.getStyleClass().add("calendar-day-number");
        cell.getChildren().add(day);

        List<CalendarEventInfo> events = eventsOn(date);
        // Only the first three events get chips; the rest are summed up by the '+n' label below,
        // so five events give three chips and '+2'.
        for (CalendarEventInfo event : events.stream().limit(3).toList()) {
            Label chip = new Label(event.getSafeTitle());
            chip.getStyleClass().add("calendar-event-chip");
            if (selectedEvent != null && event.getId().equals(selectedEvent.getId())) {
                chip.getStyleClass().add("calendar-event-chip-selected");
            }
            chip.setMaxWidth(Double.MAX_VALUE);
            // The chip click selects both the event and its cell's date. The click is consumed so
            // the cell's own handler, which would clear selectedEvent, does not also run.
            chip.setOnMouseClicked(mouseEvent -> {
                selectedDate = date;
                selectedEvent = event;
                renderDetail(event);
                refreshRowsOnly();
                mouseEvent.consume();
            });
            cell.getChildren().add(chip);
        }
        if (events.size() > 3) {
            Label more = new Label("+" + (events.size() - 3));
            more.getStyleClass().add("calendar-muted");
            cell.getChildren().add(more);
        }
        cell.setOnMouseClicked(mouseEvent -> {
            selectedDate = date;
            selectedEvent = null;
            refresh();
        });
        return cell;
    }

    /**
     * Redraws the sidebar month for selectedDate's month. It always shows six rows from the Sunday
     * on or before the 1st, like the main month grid.
     */
    private void renderMiniMonth() {
        if (miniMonthBox == null) {
            return;
        }
        miniMonthBox.getChildren().clear();
        YearMonth month = YearMonth.from(selectedDate);
        Label monthLabel = new Label(formatMonthTitle(selectedDate));
        monthLabel.getStyleClass().add("calendar-mini-title");
        miniMonthBox.getChildren().add(monthLabel);

        GridPane grid = new GridPane();
        grid.setHgap(3);
        grid.setVgap(3);
        for (int i = 0; i < 7; i++) {
            ColumnConstraints column = new ColumnConstraints();
            column.setPercentWidth(100.0 / 7.0);
            grid.getColumnConstraints().add(column);
        }
        for (int i = 0; i < 7; i++) {
            Label weekday = new Label(DayOfWeek.of(((i + 6) % 7) + 1).getDisplayName(TextStyle.NARROW, appLocale()));
            weekday.getStyleClass().add("calendar-mini-weekday");
            weekday.setMaxWidth(Double.MAX_VALUE);
            grid.add(weekday, i, 0);
        }
        LocalDate cursor = month.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        for (int row = 1; row <= 6; row++) {
            for (int column = 0; column < 7; column++) {
                LocalDate date = cursor;
                Label day = new Label(String.valueOf(date.getDayOfMonth()));
                day.getStyleClass().add("calendar-mini-day");
                if (!YearMonth.from(date).equals(month)) {
                    day.getStyleClass().add("calendar-mini-day-outside");
                }
                if (date.equals(selectedDate)) {
                    day.getStyleClass().add("calendar-mini-day-selected");
                }
                day.setMaxWidth(Double.MAX_VALUE);
                // A click on a mini day always jumps to the day view and syncs the toggle, because
                // the handler sets viewMode directly instead of going through switchMode.
                day.setOnMouseClicked(mouseEvent -> {
                    selectedDate = date;
                    viewMode = ViewMode.DAY;
                    dayToggle.setSelected(true);
                    refresh();
                });
                grid.add(day, column, row);
                cursor = cursor.plusDays(1);
            }
        }
        miniMonthBox.getChildren().add(grid);
    }

    /**
     * Lists the sources the user can see as checkboxes, or a muted 'empty' label when there are
     * none.
     */
    private void renderSourceList() {
        if (sourceListBox == null) {
            return;
        }
        sourceListBox.getChildren().clear();
        List<CalendarSourceInfo> sources = CalendarService.loadUserVisibleSources();
        if (sources.isEmpty()) {
            Label empty = new Label(i18n("calendar.sources.empty", ""));
            empty.getStyleClass().add("calendar-muted");
            sourceListBox.getChildren().add(empty);
            return;
        }
        for (CalendarSourceInfo source : sources) {
            // Falls back to the source key when the display name is blank.
            CheckBox checkBox = new CheckBox(StringUtils.defaultIfBlank(source.getDisplayName(), source.getSourceKey()));
            checkBox.getStyleClass().add("calendar-source-row");
            checkBox.setSelected(source.isSelected());
            checkBox.setMaxWidth(Double.MAX_VALUE);
            // Each toggle is saved right away. On a database error the failure is logged and shown
            // in an error dialog, and the checkbox keeps its new state.
            checkBox.setOnAction(event -> {
                try {
                    CalendarService.setSourceSelected(source.getSourceKey(), checkBox.isSelected());
                    statusLabel.setText(i18n("calendar.status.source.updated", "行事曆來源已更新"));
                } catch (SQLException ex) {
                    logger.warn("update calendar source selected failed", ex);
                    showError(ex.getMessage());
                }
            });
            sourceListBox.getChildren().add(checkBox);
        }
    }

    /**
     * Builds the week grid: a time column followed by seven day columns, with a header row, an
     * all-day row, and one row per hour from WEEK_START_HOUR to WEEK_END_HOUR.
     */
    private void renderWeek() {
        LocalDate start = viewStart();

        // 固定一行显示整周；星期和日期合并为同一列头。
        GridPane grid = new GridPane();
        grid.getStyleClass().add("calendar-week-grid");
        grid.setMaxWidth(Double.MAX_VALUE);

        // Fixing both the minimum and preferred width keeps the hour labels from being squeezed
        // when the day columns grow.
        ColumnConstraints timeColumn = new ColumnConstraints();
        timeColumn.setMinWidth(WEEK_TIME_LABEL_WIDTH);
        timeColumn.setPrefWidth(WEEK_TIME_LABEL_WIDTH);
        grid.getColumnConstraints().add(timeColumn);

        for (int i = 0; i < 7; i++) {
            ColumnConstraints dayColumn = new ColumnConstraints();
            dayColumn.setMinWidth(96);
            dayColumn.setPrefWidth(160);
            dayColumn.setFillWidth(true);
            dayColumn.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().add(dayColumn);
        }

        // Row constraints are added in grid order: header row 0, all-day row 1, then the hour
        // rows.
        RowConstraints headerRow = new RowConstraints();
        headerRow.setMinHeight(74);
        grid.getRowConstraints().add(headerRow);

        RowConstraints allDayRow = new RowConstraints();
        allDayRow.setMinHeight(48);
        grid.getRowConstraints().add(allDayRow);

        // 周视图只显示工作时间段的小时行，每行保留固定最小高度。
        for (int hour = WEEK_START_HOUR; hour <= WEEK_END_HOUR; hour++) {
            RowConstraints row = new RowConstraints();
            row.setMinHeight(WEEK_HOUR_ROW_HEIGHT);
            row.setVgrow(Priority.ALWAYS);
            grid.getRowConstraints().add(row);
        }

        Label corner = new Label();
        corner.getStyleClass().add("calendar-week-corner");
        corner.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        grid.add(corner, 0, 0);

        Label allDayLabel = new Label(i18n("calendar.all.day", ""));
        allDayLabel.getStyleClass().add("calendar-week-time-label");
        allDayLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        grid.add(allDayLabel, 0, 1);

        // Day columns start at grid column 1 because column 0 is the time column.
        for (int dayOffset = 0; dayOffset < 7; dayOffset++) {
            LocalDate date = start.plusDays(dayOffset);
            VBox header = createWeekDayHeader(date);
            grid.add(header, dayOffset + 1, 0);

            VBox allDaySlot = createWeekSlot();
            // Only all-day events go into the all-day row; timed events are placed in the hour
            // rows below.
            eventsOn(date).stream()
                    .filter(CalendarEventInfo::isAllDay)
                    .forEach(event -> allDaySlot.getChildren().add(createWeekEvent(event)));
            grid.add(allDaySlot, dayOffset + 1, 1);
        }

        // Hour rows begin at grid row 2, so hour 8 lands in row 2 and hour 18 in row 12.
        int rowIndex = 2;
        for (int hour = WEEK_START_HOUR; hour <= WEEK_END_HOUR; hour++) {
            Label hourLabel = new Label(hourText(hour));
            hourLabel.getStyleClass().add("calendar-week-time-label");
            hourLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            grid.add(hourLabel, 0, rowIndex);

            for (int dayOffset = 0; dayOffset < 7; dayOffset++) {
                LocalDate date = start.plusDays(dayOffset);
                VBox slot = createWeekSlot();
                // Copies the loop variable into a final local so the filter lambda below can
                // capture it.
                int targetHour = hour;
                // Each day and hour pair filters that day's events again; startsInVisibleWeekHour
                // makes sure every timed event lands in exactly one of that day's rows.
                eventsOn(date).stream()
                        .filter(event -> !event.isAllDay())
                        .filter(event -> startsInVisibleWeekHour(event, date, targetHour))
                        .forEach(event -> slot.getChildren().add(createWeekEvent(event)));
                grid.add(slot, dayOffset + 1, rowIndex);
            }
            rowIndex++;
        }
        contentBox.getChildren().add(grid);
    }

    /**
     * Column header showing the day number over the short weekday name. Clicking it selects that
     * date, clears the selected event, and redraws.
     */
    private VBox createWeekDayHeader(LocalDate date) {
        VBox header = new VBox(4);
        header.getStyleClass().add("calendar-week-day-header");
        if (date.equals(selectedDate)) {
            header.getStyleClass().add("calendar-week-day-selected");
        }
        header.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        Label day = new Label(String.valueOf(date.getDayOfMonth()));
        day.getStyleClass().add("calendar-week-day-number");

        Label weekday = new Label(date.getDayOfWeek().getDisplayName(TextStyle.SHORT, appLocale()));
        weekday.getStyleClass().add("calendar-week-day-label");

        header.getChildren().addAll(day, weekday);
        header.setOnMouseClicked(mouseEvent -> {
            selectedDate = date;
            selectedEvent = null;
            refresh();
        });
        return header;
    }

    /**
     * Slots grow in both directions so that each slot fills its whole grid cell.
     */
    private VBox createWeekSlot() {
        VBox slot = new VBox(4);
        slot.getStyleClass().add("calendar-week-slot");
        slot.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        GridPane.setHgrow(slot, Priority.ALWAYS);
        GridPane.setVgrow(slot, Priority.ALWAYS);
        return slot;
    }

    /**
     * Event box for the week grid. Clicking it selects the event and moves selectedDate to the
     * event's start day.
     */
    private VBox createWeekEvent(CalendarEventInfo event) {
        VBox eventBox = new VBox(2);
        eventBox.getStyleClass().add("calendar-week-event");
        if (selectedEvent != null && event.getId().equals(selectedEvent.getId())) {
            eventBox.getStyleClass().add("calendar-week-event-selected");
        }
        Label title = new Label(event.getSafeTitle());
        title.getStyleClass().add("calendar-event-title");
        title.setWrapText(true);
        Label time = new Label(weekEventTimeText(event));
        time.getStyleClass().add("calendar-event-time");
        eventBox.getChildren().addAll(title, time);
        eventBox.setMaxWidth(Double.MAX_VALUE);
        eventBox.setOnMouseClicked(mouseEvent -> {
            selectedEvent = event;
            // Because selectedDate jumps to the start day, clicking an event that began in an
            // earlier week makes the refresh below show that earlier week.
            selectedDate = Instant.ofEpochMilli(event.getStartMillis()).atZone(ZONE).toLocalDate();
            renderDetail(event);
            refreshRowsOnly();
            mouseEvent.consume();
        });
        return eventBox;
    }

    /**
     * The day view is a heading strip followed by a 24-hour schedule for the same date.
     */
    private void renderDay(LocalDate date) {
        renderDateStrip(date);
        renderTimeGrid(date);
    }

    private void renderDateStrip(LocalDate date) {
        HBox strip = new HBox(10);
        strip.setAlignment(Pos.CENTER_LEFT);
        strip.getStyleClass().add("calendar-date-strip");
        Label day = new Label(String.valueOf(date.getDayOfMonth()));
        day.getStyleClass().add("calendar-date-number");
        VBox text = new VBox(2);
        Label weekday = new Label(date.getDayOfWeek().getDisplayName(TextStyle.FULL, appLocale()));
        weekday.getStyleClass().add("calendar-date-weekday");
        Label fullDate = new Label(date.format(DATE_TEXT));
        fullDate.getStyleClass().add("calendar-muted");
        text.getChildren().addAll(weekday, fullDate);
        strip.getChildren().addAll(day, text);
        contentBox.getChildren().add(strip);
    }

    /**
     * Splits the day's events into all-day and timed events. All-day events go into a top row, and
     * each timed event goes into the row for the hour it starts in.
     */
    private void renderTimeGrid(LocalDate date) {
        VBox schedule = new VBox(0);
        schedule.getStyleClass().add("calendar-schedule-surface");
        List<CalendarEventInfo> events = eventsOn(date);
        List<CalendarEventInfo> allDayEvents = events.stream()
                .filter(CalendarEventInfo::isAllDay)
                .collect(Collectors.toList());
        List<CalendarEventInfo> timedEvents = events.stream()
                .filter(event -> !event.isAllDay())
                .collect(Collectors.toList());
        schedule.getChildren().add(createAllDayRow(date, allDayEvents));
        // All 24 hours are drawn, unlike the week view, which only shows working hours.
        for (int hour = 0; hour < 24; hour++) {
            HBox row = new HBox(0);
            row.getStyleClass().add("calendar-time-row");
            Label hourLabel = new Label(hourText(hour));
            hourLabel.getStyleClass().add("calendar-hour-label");
            VBox slot = new VBox(4);
            slot.getStyleClass().add("calendar-time-slot");
            HBox.setHgrow(slot, Priority.ALWAYS);
            int targetHour = hour;
            // An event that began on an earlier day and runs into this date appears in the
            // midnight row.
            timedEvents.stream()
                    .filter(event -> startsInHour(event, date, targetHour))
                    .forEach(event -> slot.getChildren().add(createTimeEvent(event)));
            row.getChildren().addAll(hourLabel, slot);
            schedule.getChildren().add(row);
        }
        contentBox.getChildren().add(schedule);
    }

    /**
     * Row holding the given all-day events under the localized all-day label, with the same event
     * boxes as the timed rows.
     */
    private HBox createAllDayRow(LocalDate date, List<CalendarEventInfo> events) {
        HBox row = new HBox(0);
        row.getStyleClass().add("calendar-all-day-row");
        Label label = new Label(i18n("calendar.all.day", ""));
        label.getStyleClass().add("calendar-hour-label");
        VBox slot = new VBox(4);
        slot.getStyleClass().add("calendar-time-slot");
        HBox.setHgrow(slot, Priority.ALWAYS);
        events.forEach(event -> slot.getChildren().add(createTimeEvent(event)));
        row.getChildren().addAll(label, slot);
        return row;
    }

    /**
     * Event box for the day view and the all-day row, showing the title and the event's formatted
     * time range.
     */
    private VBox createTimeEvent(CalendarEventInfo event) {
        VBox eventBox = new VBox(2);
        eventBox.getStyleClass().add("calendar-time-event");
        if (selectedEvent != null && event.getId().equals(selectedEvent.getId())) {
            eventBox.getStyleClass().add("calendar-time-event-selected");
        }
        Label title = new Label(event.getSafeTitle());
        title.getStyleClass().add("calendar-event-title");
        title.setWrapText(true);
        Label time = new Label(event.formatTimeRange(ZONE));
        time.getStyleClass().add("calendar-event-time");
        eventBox.getChildren().addAll(title, time);
        eventBox.setMaxWidth(Double.MAX_VALUE);
        // Unlike the week and search handlers, this one leaves selectedDate alone, so the day view
        // stays on the day being shown.
        eventBox.setOnMouseClicked(mouseEvent -> {
            selectedEvent = event;
            renderDetail(event);
            refreshRowsOnly();
            mouseEvent.consume();
        });
        return eventBox;
    }

    /**
     * True when the event's local start falls in the given hour of the given date. Events that
     * started on an earlier day count as starting at hour 0.
     */
    private boolean startsInHour(CalendarEventInfo event, LocalDate date, int hour) {
        LocalDateTime start = Instant.ofEpochMilli(event.getStartMillis()).atZone(ZONE).toLocalDateTime();
        LocalDate startDate = start.toLocalDate();
        if (startDate.isBefore(date)) {
            return hour == 0;
        }
        return startDate.equals(date) && start.getHour() == hour;
    }

    /** 周视图只有 08 点到 18 点的小时行；前一天开始或早于 08 点开始的事件放在首行，晚于 18 点开始的放在末行。 */
    private boolean startsInVisibleWeekHour(CalendarEventInfo event, LocalDate date, int hour) {
        // Traced examples: a start at 06:30 gives hour 6, which is below 8, so the event goes in
        // row 8. A start at 19:30 gives hour 19, above 18, so it goes in row 18. A start at 18:45
        // matches row 18 directly. A start on a later date matches no row.
        LocalDateTime start = Instant.ofEpochMilli(event.getStartMillis()).atZone(ZONE).toLocalDateTime();
        LocalDate startDate = start.toLocalDate();
        if (startDate.isBefore(date)) {
            return hour == WEEK_START_HOUR;
        }
        if (!startDate.equals(date)) {
            return false;
        }
        int startHour = start.getHour();
        if (startHour < WEEK_START_HOUR) {
            return hour == WEEK_START_HOUR;
        }
        if (startHour > WEEK_END_HOUR) {
            return hour == WEEK_END_HOUR;
        }
        return startHour == hour;
    }

    /**
     * All-day events show the all-day label. Timed ones show their start and end clock times, even
     * when the end falls on a later day.
     */
    private String weekEventTimeText(CalendarEventInfo event) {
        if (event.isAllDay()) {
            return i18n("calendar.all.day", "");
        }
        return timeOf(event.getStartMillis()) + " - " + timeOf(event.getEndMillis());
    }

    /**
     * Turns a 24-hour value into localized AM/PM text. Hour 0 uses its own midnight key and 12 its
     * own noon key. Hour 9 gives the AM prefix plus ' 9', and 15 gives the PM prefix plus ' 3'.
     */
    private String hourText(int hour) {
        if (hour == 0) {
            return i18n("calendar.hour.am12", "");
        }
        if (hour < 12) {
            return i18n("calendar.hour.am", "") + " " + hour;
        }
        if (hour == 12) {
            return i18n("calendar.hour.pm12", "");
        }
        return i18n("calendar.hour.pm", "") + " " + (hour - 12);
    }

    /**
     * Builds a card for one date, with its heading and either an empty-day label or one event row
     * per event, and appends it to the content box.
     */
    private void renderDaySection(LocalDate date) {
        VBox section = new VBox(8);
        section.getStyleClass().add("calendar-card");
        section.setPadding(new Insets(12));
        Label title = new Label(date.format(DATE_TEXT) + "  "
                + date.getDayOfWeek().getDisplayName(TextStyle.SHORT, appLocale()));
        title.getStyleClass().add("calendar-section-title");
        section.getChildren().add(title);

        List<CalendarEventInfo> events = eventsOn(date);
        if (events.isEmpty()) {
            Label empty = new Label(i18n("calendar.empty.day", ""));
            empty.getStyleClass().add("calendar-muted");
            section.getChildren().add(empty);
        } else {
            events.forEach(event -> section.getChildren().add(createEventRow(event)));
        }
        contentBox.getChildren().add(section);
    }

    /**
     * Agenda below the month grid for the chosen date. It reuses eventsOn, so the rows match that
     * date's cell, including events past the three-chip limit.
     */
    private void renderAgendaForDate(LocalDate date) {
        Label title = new Label(i18n("calendar.selected.events", ""));
        title.getStyleClass().add("calendar-section-title");
        contentBox.getChildren().add(title);

        List<CalendarEventInfo> events = eventsOn(date);
        if (events.isEmpty()) {
            Label empty = new Label(i18n("calendar.empty.day", ""));
            empty.getStyleClass().add("calendar-muted");
            contentBox.getChildren().add(empty);
            return;
        }
        events.forEach(event -> contentBox.getChildren().add(createEventRow(event)));
    }

    /**
     * Compact list row with a start time or all-day label on the left and the title plus full
     * range on the right. Clicking it selects the event without changing the date.
     */
    private HBox createEventRow(CalendarEventInfo event) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("calendar-event-row");
        if (selectedEvent != null && event.getId().equals(selectedEvent.getId())) {
            row.getStyleClass().add("calendar-event-row-selected");
        }
        Label time = new Label(event.isAllDay() ? i18n("calendar.all.day", "") : timeOf(event.getStartMillis()));
        time.getStyleClass().add("calendar-event-time");
        time.setMinWidth(46);
        VBox text = new VBox(2);
        Label title = new Label(event.getSafeTitle());
        title.getStyleClass().add("calendar-event-title");
        Label subtitle = new Label(event.formatTimeRange(ZONE));
        subtitle.getStyleClass().add("calendar-event-time");
        text.getChildren().addAll(title, subtitle);
        HBox.setHgrow(text, Priority.ALWAYS);
        row.getChildren().addAll(time, text);
        row.setOnMouseClicked(mouseEvent -> {
            selectedEvent = event;
            renderDetail(event);
            refreshRowsOnly();
        });
        return row;
    }

    /**
     * Lays out the search results grouped under date headers. When nothing matches, it shows a
     * single empty label.
     */
    private void renderSearchResults() {
        VBox results = new VBox(10);
        results.getStyleClass().add("calendar-search-results");
        results.setPadding(new Insets(12, 14, 18, 0));
        Label header = new Label(i18n("calendar.search.events", ""));
        header.getStyleClass().add("calendar-search-header");
        results.getChildren().add(header);
        if (searchResults.isEmpty()) {
            Label empty = new Label(i18n("calendar.search.empty", "沒有符合的事件"));
            empty.getStyleClass().add("calendar-muted");
            results.getChildren().add(empty);
            contentBox.getChildren().add(results);
            return;
        }

        // Groups by the local start date. The LinkedHashMap keeps the groups in the order in which
        // each date first appears in searchResults, and a multi-day event is listed only under its
        // start day.
        Map<LocalDate, List<CalendarEventInfo>> grouped = searchResults.stream()
                .collect(Collectors.groupingBy(
                        event -> toLocalDate(event.getStartMillis()),
                        LinkedHashMap::new,
                        Collectors.toList()
                ));
        grouped.forEach((date, events) -> {
            Label dateHeader = new Label(searchDateHeader(date));
            dateHeader.getStyleClass().add("calendar-search-date-header");
            results.getChildren().add(dateHeader);
            events.forEach(event -> results.getChildren().add(createSearchEventRow(event)));
        });
        contentBox.getChildren().add(results);
    }

    /**
     * Search row, similar to createEventRow, but it also marks finished events and adds a
     * shortened description.
     */
    private HBox createSearchEventRow(CalendarEventInfo event) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("calendar-event-row");
        if (selectedEvent != null && event.getId().equals(selectedEvent.getId())) {
            row.getStyleClass().add("calendar-event-row-selected");
        }
        // Events that have already ended stay in the list but get the expired style.
        boolean expired = isExpiredSearchEvent(event);
        if (expired) {
            row.getStyleClass().add("calendar-search-event-row-expired");
        }
        Label time = new Label(event.isAllDay() ? i18n("calendar.all.day", "") : timeOf(event.getStartMillis()));
        time.getStyleClass().add("calendar-event-time");
        time.setMinWidth(56);

        VBox text = new VBox(4);
        Label title = new Label(event.getSafeTitle());
        title.getStyleClass().add("calendar-event-title");
        title.setWrapText(true);
        Label range = new Label(event.formatTimeRange(ZONE));
        range.getStyleClass().add("calendar-event-time");
        text.getChildren().addAll(title, range);

        // Descriptions longer than 160 characters are cut to 157 characters plus an ellipsis, and
        // blank descriptions add no label at all.
        String description = StringUtils.abbreviate(StringUtils.trimToEmpty(event.getDescription()), 160);
        if (StringUtils.isNotBlank(description)) {
            Label descriptionLabel = new Label(description);
            descriptionLabel.getStyleClass().add("calendar-search-description");
            descriptionLabel.setWrapText(true);
            text.getChildren().add(descriptionLabel);
        }

        HBox.setHgrow(text, Priority.ALWAYS);
        row.getChildren().addAll(time, text);
        // The click also moves selectedDate to the event's start date, so leaving search mode
        // later opens the view around that event.
        row.setOnMouseClicked(mouseEvent -> {
            selectedEvent = event;
            selectedDate = toLocalDate(event.getStartMillis());
            renderDetail(event);
            refreshRowsOnly();
            mouseEvent.consume();
        });
        return row;
    }

    /**
     * All-day events count as expired only once their displayed end date is before today, so they
     * stay current for the whole of their last day. Timed events use the end time, or the start
     * time when the end is zero or less, and count as expired at or after that instant.
     */
    private boolean isExpiredSearchEvent(CalendarEventInfo event) {
        if (event == null) {
            return false;
        }
        if (event.isAllDay()) {
            return event.getEndDateForDisplay(ZONE).isBefore(LocalDate.now(ZONE));
        }
        long endMillis = event.getEndMillis() > 0 ? event.getEndMillis() : event.getStartMillis();
        return endMillis <= System.currentTimeMillis();
    }

    /**
     * Group header with the date and the short weekday name in the app's locale.
     */
    private String searchDateHeader(LocalDate date) {
        String weekday = date.getDayOfWeek().getDisplayName(TextStyle.SHORT, appLocale());
        return date.format(DATE_TEXT) + "  " + weekday;
    }

    /**
     * The month title pattern comes from translations. DateTimeFormatter.ofPattern throws
     * IllegalArgumentException for a malformed pattern, in which case the title falls back to year
     * and month digits.
     */
    private String formatMonthTitle(LocalDate date) {
        String pattern = i18n("calendar.month.title.pattern", "yyyy 年 M 月");
        try {
            return date.format(DateTimeFormatter.ofPattern(pattern, appLocale()));
        } catch (IllegalArgumentException ex) {
            logger.warn("[Calendar][I18n] invalid month title pattern={}", pattern, ex);
            return date.format(DateTimeFormatter.ofPattern("yyyy-MM", appLocale()));
        }
    }

    /**
     * Uses the app's current locale when one is available. A missing utility, a null locale, or
     * any exception falls back to Locale.UK.
     */
    private Locale appLocale() {
        try {
            if (BelieveManager.getI18nUtil() != null && BelieveManager.getI18nUtil().getCurrentLocale() != null) {
                return BelieveManager.getI18nUtil().getCurrentLocale();
            }
        } catch (Exception ex) {
            logger.debug("[Calendar][I18n] resolve app locale failed", ex);
        }
        return Locale.UK;
    }

    /**
     * A full refresh; click handlers call it after renderDetail so chip and row highlighting
     * follow the new selection.
     */
    private void refreshRowsOnly() {
        refresh();
    }

    /**
     * Events from the loaded range that occur on the given date, skipping invalid zero-length
     * all-day entries. When several events share a display key for that date, only the first is
     * kept, and load order is preserved.
     */
    private List<CalendarEventInfo> eventsOn(LocalDate date) {
        Map<String, CalendarEventInfo> deduped = new LinkedHashMap<>();
        visibleEvents.stream()
                .filter(event -> event.occursOn(date, ZONE))
                .filter(event -> !event.isInvalidZeroLengthAllDayEvent())
                .forEach(event -> deduped.putIfAbsent(event.displayKeyForDate(date), event));
        return new ArrayList<>(deduped.values());
    }

    /**
     * Clock time of an epoch-millisecond value in the controller's zone.
     */
    private String timeOf(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).format(TIME_TEXT);
    }

    // 打开一个事件的详情界面
    private void renderDetail(CalendarEventInfo event) {
        // Nothing is drawn before the host has supplied its pane.
        if (rightPane == null) {
            return;
        }
        // With no event selected, any leftover 'reminder saved' status is reset and the pane is
        // hidden.
        if (event == null) {
            clearReminderSavedStatus(null);
            collapseDetailPane();
            return;
        }
        // Clears the saved-reminder status only if it belongs to a different event, so
        // re-rendering the same event after saving keeps the message.
        clearReminderSavedStatus(event);
        expandDetailPane();
        VBox detail = new VBox(14);
        // 给事件详情界面内容添加一些内边距，提升可读性
        detail.setPadding(new Insets(24));
        detail.getStyleClass().add("calendar-detail-card");
        Label title = new Label(event.getSafeTitle());
        title.getStyleClass().add("calendar-title");
        title.setWrapText(true);

        Label time = new Label(event.formatTimeRange(ZONE));
        time.getStyleClass().add("calendar-muted");

        Label location = new Label(StringUtils.defaultIfBlank(event.getLocation(), i18n("calendar.no.location", "")));
        location.getStyleClass().add("calendar-muted");

        TextArea description = new TextArea(StringUtils.defaultString(event.getDescription()));
        description.setEditable(false);
        description.setWrapText(true);
        // 描述框不限制最大高度，避免超出的文字被裁剪。
        description.setMinHeight(360);
        description.setPrefHeight(460);
        description.setPrefRowCount(16);
        description.setMaxHeight(Double.MAX_VALUE);
        description.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(description, Priority.ALWAYS);

        VBox attachmentBox = new VBox(6);
        // The header shows the attachment count, for example '(2)' for two files.
        Label attachTitle = new Label(i18n("calendar.attachments", "") + " (" + event.getAttachments().size() + ")");
        attachTitle.getStyleClass().add("calendar-section-title");
        attachmentBox.getChildren().add(attachTitle);
        for (CalendarAttachmentInfo attachment : event.getAttachments()) {
            // Uses the URI as the link text when the file name is blank.
            Hyperlink link = new Hyperlink(StringUtils.defaultIfBlank(attachment.getFileName(), attachment.getUri()));
            link.getStyleClass().add("calendar-link");
            link.setOnAction(action -> openLink(attachment.getUri()));
            attachmentBox.getChildren().add(link);
        }

        VBox linkBox = new VBox(6);
        // The link section stays empty when the event has no URL, so the empty box adds no rows.
        if (StringUtils.isNotBlank(event.getUrl())) {
            Hyperlink link = new Hyperlink(event.getUrl());
            link.getStyleClass().add("calendar-link");
            link.setOnAction(action -> openLink(event.getUrl()));
            linkBox.getChildren().addAll(label(i18n("calendar.link", "")), link);
        }

        HBox actions = new HBox(10);
        Button remind = new Button(i18n("calendar.remind.15", ""));
        remind.getStyleClass().add("calendar-soft-button");
        // Stores a reminder 15 minutes before the event as -15, the same negative convention
        // buildEventFromDialog uses. The event id is recorded before the save so the re-render
        // keeps the saved message; on a database error the id is cleared and the failure is only
        // logged.
        remind.setOnAction(action -> {
            try {
                reminderSavedStatusEventId = event.getId();
                CalendarService.saveEventReminder(event, -15);
                statusLabel.setText(i18n("calendar.status.reminder.saved", ""));
                renderDetail(event);
            } catch (SQLException ex) {
                reminderSavedStatusEventId = null;
                logger.warn("save calendar reminder failed", ex);
            }
        });
        actions.getChildren().add(remind);
        // The saved label and the cancel button appear only when the event carries trigger
        // minutes.
        if (event.getTriggerMinutes() != null) {
            Label reminderSet = new Label(i18n("calendar.status.reminder.saved", ""));
            reminderSet.getStyleClass().add("calendar-muted");
            actions.getChildren().add(reminderSet);

            Button cancelReminder = new Button(i18n("calendar.reminder.cancel", ""));
            cancelReminder.getStyleClass().add("calendar-soft-button");
            // The id is cleared before the save, so the re-render leaves the 'cancelled' status in
            // place instead of resetting it.
            cancelReminder.setOnAction(action -> {
                try {
                    reminderSavedStatusEventId = null;
                    CalendarService.saveEventReminder(event, null);
                    statusLabel.setText(i18n("calendar.status.reminder.cancelled", ""));
                    renderDetail(event);
                } catch (SQLException ex) {
                    logger.warn("cancel calendar reminder failed", ex);
                }
            });
            actions.getChildren().add(cancelReminder);
        }

        // Null when recording is off for the event; otherwise the button may start hidden until
        // the async lookup finds a link.
        Button recordingButton = createRecordingButton(event);
        if (recordingButton != null) {
            actions.getChildren().add(recordingButton);
        }

        detail.getChildren().addAll(title, time, location, label(i18n("calendar.description", "")), description,
                attachmentBox, linkBox, actions);
        // The detail card is wrapped in a scroll pane fitted to both width and height, so long
        // content scrolls inside the right pane.
        ScrollPane wrapper = new ScrollPane(detail);
        wrapper.setFitToWidth(true);
        wrapper.setFitToHeight(true);
        wrapper.getStyleClass().add("calendar-scroll");
        // setAll swaps out whatever the pane held before, so repeated renders never stack old
        // detail views.
        rightPane.getChildren().setAll(wrapper);
    }

    /**
     * 切换事件或关闭详情时，清除上一个事件保存提醒后留下的状态提示。
     */
    private void clearReminderSavedStatus(CalendarEventInfo event) {
        // No pending saved-reminder message means there is nothing to clear.
        if (StringUtils.isBlank(reminderSavedStatusEventId)) {
            return;
        }
        // A null event becomes an empty id, which never equals a non-blank stored id, so closing
        // the detail always resets the status.
        String currentEventId = event == null ? "" : StringUtils.defaultString(event.getId());
        if (!reminderSavedStatusEventId.equals(currentEventId)) {
            reminderSavedStatusEventId = null;
            statusLabel.setText(i18n("calendar.status.ready", ""));
        }
    }

    // 会议录音按钮按需请求 actionURI，取得后缓存复用。
    private Button createRecordingButton(CalendarEventInfo event) {
        // Only events with recording enabled get a button.
        if (event == null || !event.isEnableRecording()) {
            return null;
        }
        logger.info("[Calendar][Recording] candidate eventId={} enableRecording={} calendarId={} userId={} sourceKey={}",
                event.getId(), true, event.getCalendarId(), event.getUserId(), event.getSourceKey());

        Button button = new Button(i18n("calendar.recording.open", "查看會議錄音"));
        button.getStyleClass().addAll("calendar-soft-button", "calendar-recording-button");
        button.setGraphic(createMicIcon());
        button.setContentDisplay(ContentDisplay.LEFT);
        // When a link is already cached, the button is wired up right away without a lookup.
        String actionUri = StringUtils.trimToEmpty(recordingActionUri);
        if (StringUtils.isNotBlank(actionUri)) {
            bindRecordingAction(button, event, actionUri);
            return button;
        }

        // Otherwise the button is created disabled, invisible and outside layout, and is shown
        // only if the background lookup finds a link.
        button.setDisable(true);
        button.setVisible(false);
        button.setManaged(false);
        loadRecordingActionUriAsync(event, button);
        return button;
    }

    /**
     * White icon shown to the left of the recording button text.
     */
    private SVGPath createMicIcon() {
        SVGPath mic = new SVGPath();
        // 白色麦克风按钮图标
        mic.setContent("");
        mic.setFill(Color.WHITE);
        return mic;
    }

    /**
     * Looks up the recording link off the FX thread; its success and failure handlers run back on
     * the FX thread.
     */
    private void loadRecordingActionUriAsync(CalendarEventInfo event, Button button) {
        Task<String> task = new Task<>() {
            @Override
            protected String call() {
                return resolveRecordingActionUri();
            }
        };
        task.setOnSucceeded(workerEvent -> {
            // If the user selected a different event while the lookup was running, the result is
            // dropped, because the button belongs to a detail view that has already been replaced.
            if (!isSameSelectedEvent(event)) {
                return;
            }
            // A blank result hides the button; a non-blank one is cached for every later event and
            // wired to this button.
            String actionUri = StringUtils.trimToEmpty(task.getValue());
            if (StringUtils.isBlank(actionUri)) {
                logger.info("[Calendar][Recording] hide eventId={} reason=no_action_uri", event.getId());
                hideRecordingButton(button);
                return;
            }
            recordingActionUri = actionUri;
            bindRecordingAction(button, event, actionUri);
        });
        // A failed lookup just hides the button; the error goes to the log only.
        task.setOnFailed(workerEvent -> {
            Throwable ex = task.getException();
            logger.warn("[Calendar][Recording] action uri lookup failed eventId={}", event.getId(), ex);
            hideRecordingButton(button);
        });
        // execute returns false once dispose has shut the coordinator down, so the button is
        // hidden instead of waiting forever.
        if (!backgroundTasks.execute("calendar-recording-action-uri", task)) {
            logger.warn("[Calendar][Recording] skip action uri lookup because controller is disposed eventId={}", event.getId());
            hideRecordingButton(button);
        }
    }

    /**
     * Compares by id, since refresh replaces selectedEvent with a new object carrying the same id.
     */
    private boolean isSameSelectedEvent(CalendarEventInfo event) {
        return event != null && selectedEvent != null && StringUtils.equals(event.getId(), selectedEvent.getId());
    }

    /**
     * Makes the button usable and visible and points its action at this event and link.
     */
    private void bindRecordingAction(Button button, CalendarEventInfo event, String actionUri) {
        button.setDisable(false);
        button.setVisible(true);
        button.setManaged(true);
        button.setText(i18n("calendar.recording.open", "查看會議錄音"));
        button.setOnAction(action -> openRecording(event, actionUri));
        logger.info("[Calendar][Recording] show eventId={} calendarId={} userId={}",
                event.getId(), event.getCalendarId(), event.getUserId());
    }

    /**
     * Also drops the action so a hidden button cannot open anything.
     */
    private void hideRecordingButton(Button button) {
        button.setOnAction(null);
        button.setDisable(true);
        button.setVisible(false);
        button.setManaged(false);
    }

    /**
     * Runs on a worker thread. It returns the cached link first, then searches the app function
     * list, then each of the user's modules in order, and returns the first non-blank link it
     * finds. When nothing is found, or any call throws, it returns an empty string.
     */
    private String resolveRecordingActionUri() {
        String cached = StringUtils.trimToEmpty(recordingActionUri);
        if (StringUtils.isNotBlank(cached)) {
            return cached;
        }
        try {
            // An app-level match is taken before any per-module request is made.
            JsonArray appFunctions = BelieveAPI.getAppFunctionList();
            String actionUri = findRecordingActionUri(appFunctions, "appFunction");
            if (StringUtils.isNotBlank(actionUri)) {
                return actionUri;
            }

            // Module ids come from the list for the session user; one function request is made per
            // module until a link is found.
            JsonArray modules = BelieveAPI.getModules(BelieveManager.getSessionManager().getUsername());
            if (modules == null) {
                return "";
            }
            for (JsonElement moduleElement : modules) {
                if (moduleElement == null || !moduleElement.isJsonObject()) {
                    continue;
                }
                JsonObject module = moduleElement.getAsJsonObject();
                String moduleId = JsonUtils.getString(module, "moduleId");
                // A module without a moduleId passes whatever JsonUtils.getString returned for it
                // straight to the request.
                JsonArray functions = BelieveAPI.getfunction(moduleId);
                actionUri = findRecordingActionUri(functions, "module:" + moduleId);
                if (StringUtils.isNotBlank(actionUri)) {
                    return actionUri;
                }
            }
            return "";
        } catch (Exception ex) {
            logger.warn("[Calendar][Recording] resolve action uri failed", ex);
            return "";
        }
    }

    /**
     * Scans a function array for the entry whose id is REC_RECORDING, ignoring case and
     * surrounding spaces, and returns its link. It returns an empty string when the array is null
     * or has no such entry.
     */
    private String findRecordingActionUri(JsonArray functions, String sourceTag) {
        if (functions == null) {
            logger.info("[Calendar][Recording] function list empty source={}", sourceTag);
            return "";
        }
        for (JsonElement functionElement : functions) {
            if (functionElement == null || !functionElement.isJsonObject()) {
                continue;
            }
            JsonObject function = functionElement.getAsJsonObject();
            // The id is read from several key spellings, and the first non-blank one wins.
            String functionId = firstNonBlank(
                    JsonUtils.getString(function, "functionId"),
                    JsonUtils.getString(function, "functionID"),
                    JsonUtils.getString(function, "FUNCTIONID"),
                    JsonUtils.getString(function, ""),
                    JsonUtils.getString(function, "name")
            );
            if (!"REC_RECORDING".equalsIgnoreCase(StringUtils.trimToEmpty(functionId))) {
                continue;
            }
            // The first matching entry's link is returned even when it is blank; the caller then
            // goes on to the next source.
            String actionUri = firstNonBlank(
                    JsonUtils.getString(function, "actionURI"),
                    JsonUtils.getString(function, "actionUri"),
                    JsonUtils.getString(function, "ACTIONURI"),
                    JsonUtils.getString(function, "actionUrl"),
                    JsonUtils.getString(function, "ACTIONURL")
            );
            logger.info("[Calendar][Recording] action uri matched source={} functionId={} hasUri={}",
                    sourceTag, functionId, StringUtils.isNotBlank(actionUri));
            return actionUri;
        }
        logger.info("[Calendar][Recording] REC_RECORDING not found source={} count={}",
                sourceTag, functions.size());
        return "";
    }

    /**
     * Opens the recording page in a detached browser window, with query parameters that identify
     * the event and its calendar.
     */
    private void openRecording(CalendarEventInfo event, String actionUri) {
        if (event == null || StringUtils.isBlank(actionUri)) {
            return;
        }
        // The source key, or else the calendar id, is split at its last underscore and used only
        // to fill in a missing calendar id or user id. For example, 'team_42' gives 'team' and
        // '42'.
        String[] calendarParts = splitCalendarKey(firstNonBlank(event.getSourceKey(), event.getCalendarId()));
        String calendarId = firstNonBlank(event.getCalendarId(), calendarParts[0]);
        String userId = firstNonBlank(event.getUserId(), calendarParts[1]);

        // The parameters are appended one at a time, so each call sees the separator state left by
        // the one before.
        String url = appendQueryParam(actionUri, "eventId", event.getId());
        url = appendQueryParam(url, "subject", event.getSafeTitle());
        url = appendQueryParam(url, "calendarId", calendarId);
        url = appendQueryParam(url, "userId", userId);
        logger.info("[Calendar][Recording] open eventId={} calendarId={} userId={} url={}",
                event.getId(), calendarId, userId, url);
        BrowserUtils.openBelieveOaUrlDetached(url, i18n("calendar.recording.title", ""), "1");
    }

    /**
     * Appends one URL-encoded key=value pair. A blank URL or key returns the URL unchanged, and a
     * null value is encoded as an empty string, giving 'key='.
     */
    private String appendQueryParam(String url, String key, String value) {
        if (StringUtils.isBlank(url) || StringUtils.isBlank(key)) {
            return url;
        }
        // No '?' yet means the pair starts with '?'. When the URL already has one, '&' is added
        // unless it already ends in '?' or '&'. So 'a' gives 'a?k=v', 'a?x=1' gives 'a?x=1&k=v',
        // and 'a?' gives 'a?k=v'.
        String separator = url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
        return url
                + separator
                + URLEncoder.encode(key, StandardCharsets.UTF_8)
                + "="
                + URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }

    /**
     * Splits at the last underscore, so 'a_b_c' gives ['a_b', 'c']. A key with no underscore gives
     * [key, ''], and null gives ['', ''].
     */
    private String[] splitCalendarKey(String key) {
        String safeKey = StringUtils.defaultString(key);
        int index = safeKey.lastIndexOf('_');
        if (index < 0) {
            return new String[]{safeKey, ""};
        }
        return new String[]{safeKey.substring(0, index), safeKey.substring(index + 1)};
    }

    /**
     * Returns the first value that is not null, empty or whitespace-only, or an empty string,
     * never null.
     */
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
     * 沒有事件時清空詳情內容並隱藏右側面板。
     */
    private void collapseDetailPane() {
        if (rightPane == null) {
            return;
        }
        // The old detail view is removed as well as hidden, so it cannot reappear when the pane is
        // next shown.
        rightPane.getChildren().clear();
        rightPane.setVisible(false);
        rightPane.setManaged(false);
        applyCalendarPaneLayout(false);
    }

    /**
     * 顯示右側詳情面板，並重新計算中/右欄寬度。
     */
    private void expandDetailPane() {
        // Shows the pane and reserves its column; the caller fills in the content afterwards.
        if (rightPane == null) {
            return;
        }
        // 作為 GridPane 第 3 欄顯示時，visible + managed 才會真正參與佈局。
        rightPane.setVisible(true);
        rightPane.setManaged(true);
        applyCalendarPaneLayout(true);
    }

    /**
     * 宿主佈局更新後，依目前是否有選中事件重新校正中/右欄寬度。
     */
    public void refreshHostPaneLayout() {
        // Passes whether an event is selected as the detail-visible flag, so the column widths are
        // recomputed for the host's new size.
        Runnable update = () -> applyCalendarPaneLayout(selectedEvent != null);
        if (Platform.isFxApplicationThread()) {
            update.run();
        } else {
            Platform.runLater(update);
        }
    }

    /**
     * Rewrites the widths of the host grid's centre and right columns. Both collapseDetailPane and
     * expandDetailPane check rightPane for null before calling this.
     */
    private void applyCalendarPaneLayout(boolean detailVisible) {
        // Leaves the layout alone unless the pane sits directly in a GridPane with at least three
        // column constraints.
        if (!(rightPane.getParent() instanceof GridPane gridPane) || gridPane.getColumnConstraints().size() < 3) {
            return;
        }
        // Free width is the grid's current width minus the left column's preferred width, and
        // never negative.
        double layoutWidth = gridPane.getWidth();
        double leftWidth = gridPane.getColumnConstraints().get(0).getPrefWidth();
        double availableWidth = Math.max(0, layoutWidth - leftWidth);
        ColumnConstraints center = gridPane.getColumnConstraints().get(1);
        ColumnConstraints right = gridPane.getColumnConstraints().get(2);

        center.setMinWidth(0);
        center.setMaxWidth(Double.MAX_VALUE);
        center.setHgrow(Priority.ALWAYS);
        // When hidden, the centre column takes all the free width and the right column is pinned
        // to zero.
        if (!detailVisible) {
            center.setPrefWidth(Math.max(0, availableWidth));
            right.setMinWidth(0);
            right.setPrefWidth(0);
            // 隐藏时必须把右侧列宽压到 0，否则 managed=false 的 rightPane 仍会留出空白列。
            right.setMaxWidth(0);
            right.setHgrow(Priority.NEVER);
        } else {
            // 詳情寬度取可用寬度的 36%，限制在 340 到 420 之間。
            double detailWidth = availableWidth <= 0
                    ? CALENDAR_DETAIL_PANE_WIDTH
                    : Math.min(CALENDAR_DETAIL_PANE_WIDTH, Math.max(340, availableWidth * 0.36));
            // Examples: 1000 px free gives 360 px of detail and 640 px of centre; 800 px gives
            // 288, raised to 340; 1500 px gives 540, capped at 420. An unlaid grid with 0 px uses
            // 420 px of detail and a centre of 0.
            center.setPrefWidth(Math.max(0, availableWidth - detailWidth));
            // The minimum width is 320 px, or the detail width itself when that is smaller.
            right.setMinWidth(Math.min(320, detailWidth));
            right.setPrefWidth(detailWidth);
            right.setMaxWidth(detailWidth);
            right.setHgrow(Priority.NEVER);
        }
        // Column constraints changed in place only take effect on the next layout pass, so one is
        // requested here.
        gridPane.requestLayout();
    }

    /**
     * 离开行事曆界面时复位主面板布局：恢复右侧面板可见，并按默认比例分配中/右栏宽度。
     */
    private void restoreDefaultPaneLayout() {
        // Without a borrowed pane there is nothing to give back.
        if (rightPane == null) {
            return;
        }
        rightPane.setVisible(true);
        rightPane.setManaged(true);
        // The pane is made visible and managed again even if its parent is not a suitable grid;
        // only the width reset depends on the grid check.
        if (!(rightPane.getParent() instanceof GridPane gridPane) || gridPane.getColumnConstraints().size() < 3) {
            return;
        }
        double layoutWidth = gridPane.getWidth();
        double leftWidth = gridPane.getColumnConstraints().get(0).getPrefWidth();
        double availableWidth = Math.max(0, layoutWidth - leftWidth);
        // Examples: 1000 px free gives a 300 px centre and 700 px on the right. Below 740 px,
        // compact mode drops the 320 and 420 px minimums so both columns can shrink.
        double centerWidth = Math.round(availableWidth * DEFAULT_CENTER_COLUMN_RATIO);
        double rightWidth = Math.max(0, availableWidth - centerWidth);
        boolean compactMode = availableWidth < 740;
        ColumnConstraints center = gridPane.getColumnConstraints().get(1);
        center.setMinWidth(compactMode ? 0 : 320);
        center.setPrefWidth(centerWidth);
        center.setMaxWidth(Double.MAX_VALUE);
        center.setHgrow(Priority.ALWAYS);
        ColumnConstraints right = gridPane.getColumnConstraints().get(2);
        right.setMinWidth(compactMode ? 0 : 420);
        right.setPrefWidth(rightWidth);
        right.setMaxWidth(Double.MAX_VALUE);
        right.setHgrow(Priority.ALWAYS);
        gridPane.requestLayout();
    }

    /**
     * Adds a style class at most once, and skips null nodes.
     */
    private void addStyleClass(Node node, String styleClass) {
        if (node != null && !node.getStyleClass().contains(styleClass)) {
            node.getStyleClass().add(styleClass);
        }
    }

    /**
     * Section-title label used for the description and link headings in the detail view.
     */
    private Label label(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("calendar-section-title");
        return label;
    }

    /**
     * Modal add/edit form. OK builds or updates the event and saves it through CalendarService,
     * then selects it and moves to its start date; a save error is logged and shown in a dialog.
     */
    private void openEventDialog(CalendarEventInfo existing) {
        Dialog<CalendarEventInfo> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? i18n("calendar.add", "") : i18n("calendar.edit", ""));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        TextField title = new TextField(existing == null ? "" : existing.getTitle());
        TextField location = new TextField(existing == null ? "" : existing.getLocation());
        TextField url = new TextField(existing == null ? "" : existing.getUrl());
        TextArea description = new TextArea(existing == null ? "" : existing.getDescription());
        description.setPrefRowCount(4);

        // New events default to selectedDate for both ends, with a 09:00 to 10:00 slot.
        DatePicker startDate = new DatePicker(existing == null ? selectedDate : toLocalDate(existing.getStartMillis()));
        // For all-day events the end picker shows the display end date instead of the converted
        // end instant.
        DatePicker endDate = new DatePicker(existing == null
                ? selectedDate
                : existing.isAllDay() ? existing.getEndDateForDisplay(ZONE) : toLocalDate(existing.getEndMillis()));
        ComboBox<String> startTime = timeCombo(existing == null ? "09:00" : timeOf(existing.getStartMillis()));
        ComboBox<String> endTime = timeCombo(existing == null ? "10:00" : timeOf(existing.getEndMillis()));
        CheckBox allDay = new CheckBox(i18n("calendar.all.day", ""));
        allDay.setSelected(existing != null && existing.isAllDay());

        // The first item is the localized 'none' entry; a stored trigger of -30 is shown as '30'.
        ComboBox<String> reminder = new ComboBox<>();
        reminder.getItems().setAll(i18n("calendar.reminder.none", ""), "15", "30", "60");
        reminder.getSelectionModel().select(existing == null || existing.getTriggerMinutes() == null
                ? i18n("calendar.reminder.none", "")
                : String.valueOf(Math.abs(existing.getTriggerMinutes())));

        // The attachment list is copied, so adding or removing files in the form doesn't change
        // the event until OK builds the result.
        List<CalendarAttachmentInfo> attachments = existing == null
                ? new ArrayList<>()
                : new ArrayList<>(existing.getAttachments());
        VBox attachmentList = new VBox(4);
        Button addAttachment = new Button(i18n("calendar.attachment.add", ""));
        // Chosen files are stored as file URIs with no id. The file chooser is owned by the window
        // when the root is in a scene.
        addAttachment.setOnAction(action -> {
            FileChooser chooser = new FileChooser();
            File file = chooser.showOpenDialog(root.getScene() == null ? null : root.getScene().getWindow());
            if (file != null) {
                attachments.add(new CalendarAttachmentInfo(null, file.toURI().toString(), file.getName()));
                renderAttachmentEditors(attachmentList, attachments);
            }
        });
        renderAttachmentEditors(attachmentList, attachments);

        GridPane form = new GridPane();
        form.setVgap(10);
        form.setHgap(10);
        form.setPadding(new Insets(14));
        addRow(form, 0, i18n("calendar.title", ""), title);
        addRow(form, 1, i18n("calendar.start", ""), new HBox(8, startDate, startTime));
        addRow(form, 2, i18n("calendar.end", ""), new HBox(8, endDate, endTime));
        addRow(form, 3, "", allDay);
        addRow(form, 4, i18n("calendar.location", ""), location);
        addRow(form, 5, i18n("calendar.link", ""), url);
        addRow(form, 6, i18n("calendar.reminder", ""), reminder);
        addRow(form, 7, i18n("calendar.description", ""), description);
        addRow(form, 8, i18n("calendar.attachments", ""), new VBox(6, addAttachment, attachmentList));
        dialog.getDialogPane().setContent(form);

        // Only OK produces an event; Cancel or closing the dialog gives null, which leaves the
        // Optional empty.
        dialog.setResultConverter(buttonType -> {
            if (buttonType != ButtonType.OK) {
                return null;
            }
            return buildEventFromDialog(existing, title, location, url, description, startDate, endDate,
                    startTime, endTime, allDay, reminder, attachments);
        });
        Optional<CalendarEventInfo> result = dialog.showAndWait();
        // After a save the screen is not redrawn here; only the selection, date and status text
        // are updated.
        result.ifPresent(event -> {
            try {
                CalendarService.saveLocalEvent(event);
                selectedEvent = event;
                selectedDate = toLocalDate(event.getStartMillis());
                statusLabel.setText(i18n("calendar.status.saved", ""));
            } catch (Exception ex) {
                logger.warn("save calendar event failed", ex);
                showError(ex.getMessage());
            }
        });
    }

    /**
     * Copies the form into an event and returns it. An existing event is changed in place; a new
     * one gets a random UUID as both its id and uid.
     */
    private CalendarEventInfo buildEventFromDialog(CalendarEventInfo existing,
                                                   TextField title,
                                                   TextField location,
                                                   TextField url,
                                                   TextArea description,
                                                   DatePicker startDate,
                                                   DatePicker endDate,
                                                   ComboBox<String> startTime,
                                                   ComboBox<String> endTime,
                                                   CheckBox allDay,
                                                   ComboBox<String> reminder,
                                                   List<CalendarAttachmentInfo> attachments) {
        CalendarEventInfo event = existing == null ? new CalendarEventInfo() : existing;
        if (existing == null) {
            event.setId(UUID.randomUUID().toString());
            event.setUid(event.getId());
        }
        // A blank title becomes the localized 'untitled' text.
        event.setTitle(StringUtils.defaultIfBlank(title.getText(), i18n("calendar.untitled", "")));
        event.setLocation(location.getText());
        event.setUrl(url.getText());
        event.setDescription(description.getText());
        event.setAllDay(allDay.isSelected());
        // Missing dates fall back: the start to selectedDate, and the end to the start day.
        LocalDate startDay = startDate.getValue() == null ? selectedDate : startDate.getValue();
        LocalDate endDay = endDate.getValue() == null ? startDay : endDate.getValue();
        // All-day events start at midnight and end at midnight after the end day, so a single
        // all-day day D is stored as D 00:00 to D+1 00:00. Timed values must be HH:mm, because
        // LocalTime.parse with TIME_TEXT throws on any other text.
        LocalDateTime start = allDay.isSelected()
                ? startDay.atStartOfDay()
                : LocalDateTime.of(startDay, LocalTime.parse(startTime.getValue(), TIME_TEXT));
        LocalDateTime end = allDay.isSelected()
                ? endDay.plusDays(1).atStartOfDay()
                : LocalDateTime.of(endDay, LocalTime.parse(endTime.getValue(), TIME_TEXT));
        // An end at or before the start is replaced: timed events get one hour, so 10:00 to 09:00
        // becomes 10:00 to 11:00, and all-day events get one day.
        if (!end.isAfter(start)) {
            end = allDay.isSelected() ? start.plusDays(1) : start.plusHours(1);
        }
        event.setStartMillis(start.atZone(ZONE).toInstant().toEpochMilli());
        event.setEndMillis(end.atZone(ZONE).toInstant().toEpochMilli());
        event.setAttachments(attachments);
        // A numeric choice such as '15' is stored as -15. The non-numeric 'none' entry, or null,
        // clears the reminder.
        String reminderValue = reminder.getValue();
        if (StringUtils.isNumeric(reminderValue)) {
            event.setTriggerMinutes(-Integer.parseInt(reminderValue));
        } else {
            event.setTriggerMinutes(null);
        }
        return event;
    }

    /**
     * Puts a muted caption in column 0 and the control in column 1 of the given row, and lets the
     * control stretch.
     */
    private void addRow(GridPane form, int row, String title, Node content) {
        Label label = new Label(title);
        label.getStyleClass().add("calendar-muted");
        form.add(label, 0, row);
        form.add(content, 1, row);
        GridPane.setHgrow(content, Priority.ALWAYS);
    }

    /**
     * Combo box of time options for the event dialog.
     */
    private ComboBox<String> timeCombo(String selected) {
        ComboBox<String> combo = new ComboBox<>();
        for (int hour = 0; hour < 24; hour++) {
            combo.getItems().add(String.format("", hour));
            combo.getItems().add(String.format("", hour));
        }
        // Editable, so any typed text becomes the value that buildEventFromDialog parses.
        combo.setEditable(true);
        combo.getSelectionModel().select(selected);
        return combo;
    }

    /**
     * Redraws the attachment editor rows from the working list; it is called again after each add
     * or remove.
     */
    private void renderAttachmentEditors(VBox box, List<CalendarAttachmentInfo> attachments) {
        box.getChildren().clear();
        for (CalendarAttachmentInfo attachment : attachments) {
            HBox row = new HBox(8);
            row.setAlignment(Pos.CENTER_LEFT);
            Label name = new Label(StringUtils.defaultIfBlank(attachment.getFileName(), attachment.getUri()));
            name.getStyleClass().add("calendar-muted");
            Button remove = new Button(i18n("calendar.delete", ""));
            remove.getStyleClass().add("calendar-soft-button");
            // Removal uses the list's equals lookup and then redraws the rows.
            remove.setOnAction(action -> {
                attachments.remove(attachment);
                renderAttachmentEditors(box, attachments);
            });
            HBox.setHgrow(name, Priority.ALWAYS);
            row.getChildren().addAll(name, remove);
            box.getChildren().add(row);
        }
    }

    /**
     * Deletes the event only when the user presses OK, then clears the selection; a database error
     * is logged and shown in a dialog.
     */
    private void confirmDelete(CalendarEventInfo event) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(i18n("calendar.delete", ""));
        alert.setHeaderText(i18n("calendar.delete.confirm", "確定刪除此事件？"));
        alert.setContentText(event.getSafeTitle());
        alert.showAndWait().filter(type -> type == ButtonType.OK).ifPresent(type -> {
            try {
                CalendarService.deleteEvent(event);
                selectedEvent = null;
                statusLabel.setText(i18n("calendar.status.deleted", ""));
            } catch (SQLException ex) {
                logger.warn("delete calendar event failed", ex);
                showError(ex.getMessage());
            }
        });
    }

    /**
     * Lets the user pick a calendar file and imports it in the background; cancelling the chooser
     * does nothing.
     */
    private void importIcs() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("", "", "*.ical"));
        File file = chooser.showOpenDialog(root.getScene() == null ? null : root.getScene().getWindow());
        if (file == null) {
            return;
        }
        // The import runs on a worker thread; on success the returned text becomes the status and
        // the screen refreshes.
        runBackground(i18n("calendar.status.importing", ""), () -> {
            CalendarService.importIcs(file);
            return i18n("calendar.status.imported", "");
        });
    }

    private void syncCalendar() {
        // 有 O365 来源时打开 O365 同步页面，否则在后台执行同步。
        boolean hasO365 = CalendarService.hasO365Source();
        logger.info("[Calendar][SyncButton] hasO365={}", hasO365);
        // With an O365 source, the sync happens on an external page, so this only opens it and
        // waits for the bridge signals handled in updateO365WaitingStatus.
        if (hasO365) {
            statusLabel.setText(i18n("calendar.status.o365.opening", "正在開啟 O365 同步頁面..."));
            try {
                CalendarService.openO365Auth();
                // The waiting flag is set only after the page opened without throwing; a failure
                // clears it and shows the generic failure text.
                waitingForO365Page = true;
                statusLabel.setText(i18n("calendar.status.o365.opened", "請在 O365 頁面完成同步"));
            } catch (Exception ex) {
                waitingForO365Page = false;
                logger.warn("[Calendar][SyncButton] open O365 page failed", ex);
                statusLabel.setText(i18n("calendar.status.failed", ""));
            }
            return;
        }
        // Without an O365 source, the sync runs on a worker thread. A result that is not
        // successful shows the service's own message as the status.
        runBackground(i18n("calendar.status.syncing", "正在同步行事曆..."), () -> {
            CalendarService.SyncResult result = CalendarService.syncO365();
            return result.success() ? i18n("calendar.status.synced", "") : result.message();
        });
    }

    /**
     * Runs once during initialize when the service asks for it. Sync completion may arrive on any
     * thread, so the label update and refresh are moved to the FX thread.
     */
    private void syncCalendarOnOpen() {
        if (!CalendarService.shouldAutoSyncOnOpen()) {
            return;
        }
        CalendarService.syncO365Async().thenAccept(result -> Platform.runLater(() -> {
            if (result.success()) {
                statusLabel.setText(i18n("calendar.status.synced", ""));
                refresh();
            } else if (StringUtils.isNotBlank(result.message())) {
                statusLabel.setText(result.message());
            } else {
                statusLabel.setText(i18n("calendar.status.failed", ""));
            }
        }));
    }

    /**
     * Called after each service refresh while waiting for the O365 page. It keeps waiting until
     * the bridge reports closed or refreshed, and a refresh takes priority over a close.
     */
    private void updateO365WaitingStatus() {
        if (!waitingForO365Page) {
            return;
        }
        boolean bridgeClosed = CalendarService.hasO365BridgeClosedAfterLastOpen();
        boolean bridgeRefresh = CalendarService.hasO365BridgeRefreshAfterLastOpen();
        // Neither signal yet means the current status text stays.
        if (!bridgeClosed && !bridgeRefresh) {
            return;
        }
        if (bridgeRefresh) {
            // A sync that is still running and has not finished since the last bridge refresh
            // shows 'syncing' and keeps waiting for the next callback.
            if (CalendarService.isO365SyncRunning() && !CalendarService.hasO365SyncFinishedAfterLastBridgeRefresh()) {
                statusLabel.setText(i18n("calendar.status.syncing", "正在同步行事曆..."));
                return;
            }
            waitingForO365Page = false;
            // Only a sync that finished after the bridge refresh and failed shows its message, or
            // the generic failure text when that message is blank; any other case counts as
            // synced.
            if (CalendarService.hasO365SyncFinishedAfterLastBridgeRefresh() && !CalendarService.wasLastO365SyncSuccessful()) {
                String message = CalendarService.getLastO365SyncMessage();
                statusLabel.setText(StringUtils.defaultIfBlank(message, i18n("calendar.status.failed", "")));
                return;
            }
            statusLabel.setText(i18n("calendar.status.synced", ""));
            return;
        }
        // The page closed without a bridge refresh, so waiting ends and the status goes back to
        // 'ready'.
        waitingForO365Page = false;
        statusLabel.setText(i18n("calendar.status.ready", "行事曆已就緒"));
    }

    /**
     * Shows the start text, runs the action on the task coordinator, and reports back on the FX
     * thread. On success it shows the returned text and refreshes; on failure it shows the failure
     * status and an error dialog.
     */
    private void runBackground(String startText, BackgroundAction action) {
        statusLabel.setText(startText);
        Task<String> task = new Task<>() {
            @Override
            protected String call() throws Exception {
                return action.run();
            }
        };
        task.setOnSucceeded(workerEvent -> {
            statusLabel.setText(task.getValue());
            refresh();
        });
        task.setOnFailed(workerEvent -> {
            Throwable ex = task.getException();
            logger.warn("calendar background task failed", ex);
            statusLabel.setText(i18n("calendar.status.failed", ""));
            showError(ex == null ? "" : ex.getMessage());
        });
        // After dispose, execute returns false and the task never runs; only a warning is logged.
        if (!backgroundTasks.execute("calendar-background-task", task)) {
            logger.warn("[Calendar] skip background task because controller is disposed");
        }
    }

    /**
     * Modal list of source checkboxes plus an O365 authorisation button. Selection changes are
     * saved only when the dialog closes, and only for boxes whose state differs from the loaded
     * source.
     */
    private void openSourceDialog() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(i18n("calendar.sources", ""));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
        VBox box = new VBox(10);
        box.setPadding(new Insets(12));
        List<CalendarSourceInfo> sources = CalendarService.loadUserVisibleSources();
        Map<CalendarSourceInfo, CheckBox> controls = new HashMap<>();
        for (CalendarSourceInfo source : sources) {
            CheckBox checkBox = new CheckBox(StringUtils.defaultIfBlank(source.getDisplayName(), source.getSourceKey()));
            checkBox.setSelected(source.isSelected());
            controls.put(source, checkBox);
            box.getChildren().add(checkBox);
        }
        Button auth = new Button(i18n("calendar.o365.auth", ""));
        auth.getStyleClass().add("calendar-primary-button");
        auth.setOnAction(action -> CalendarService.openO365Auth());
        box.getChildren().add(auth);
        dialog.getDialogPane().setContent(box);
        // Errors while saving a source choice are logged only, since the dialog is already
        // closing.
        dialog.setOnHidden(dialogEvent -> controls.forEach((source, checkBox) -> {
            if (source.isSelected() != checkBox.isSelected()) {
                try {
                    CalendarService.setSourceSelected(source.getSourceKey(), checkBox.isSelected());
                } catch (SQLException ex) {
                    logger.warn("update calendar source selected failed", ex);
                }
            }
        }));
        dialog.showAndWait();
    }

    /**
     * Opens the URL in the desktop browser and ignores blank input.
     */
    private void openLink(String url) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ex) {
            // Any failure, including a malformed URI rejected by URI.create or a missing desktop
            // browser, shows the URL in a notification instead.
            PromptBox.showNotification(i18n("calendar.link", ""), url, true, 360, 80);
        }
    }

    /**
     * Local calendar date of an epoch-millisecond instant in the controller's zone.
     */
    private LocalDate toLocalDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate();
    }

    /**
     * The three layouts that refresh, move, viewStart, viewEnd and titleText switch over.
     */
    private enum ViewMode {
        MONTH,
        WEEK,
        DAY
    }

    /**
     * Modal error dialog; a blank message is replaced by the generic failure text.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(i18n("calendar.status.failed", ""));
        alert.setHeaderText(null);
        alert.setContentText(StringUtils.defaultIfBlank(message, i18n("calendar.status.failed", "")));
        alert.showAndWait();
    }

    /**
     * Looks up a translation and falls back to the given text when the lookup returns blank or
     * throws, including when no i18n utility is available.
     */
    private String i18n(String key, String fallback) {
        try {
            return StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get(key), fallback);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Work for runBackground. It runs on a worker thread, may throw to signal failure, and its
     * returned text becomes the status line.
     */
    @FunctionalInterface
    private interface BackgroundAction {
        String run() throws Exception;
    }
}
