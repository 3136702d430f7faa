/*
 * Shows the forward and share dialogs for chat messages and runs the background sending that
 * follows. A dialog lists recent conversations, or roster contacts on demand, and collects up to
 * nine target JIDs. MessageShareConfirmationDialog then asks for an optional note, and a snapshot
 * of targets and bubbles is handed to a single daemon worker thread. For each target the worker
 * opens or reuses the target ChatRoomController on the FX thread, picks a per-type sender through
 * resolveForwardMessageType, sends a stanza, persists it and pushes an outgoing bubble into the
 * room. Results are counted per recipient and reported in one notification. Network calls and
 * sleeps stay on the worker, while UI work is passed to the FX thread through runOnFx or
 * callOnFxAndWait.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.chat.ChatPersist;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.ChannelAdvertisementContent;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgImgContent;
import com.zentaria.f914.models.MsgVcardContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ChatHeadUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SVGIconUtils;
import com.zentaria.f914.util.ScrollBarUtils;
import com.zentaria.f914.util.UnicodeUtils;
import com.zentaria.f914.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only helper holding the dialogs, the forward pipeline and the small parsing helpers they
 * share; all state lives in locals captured by each dialog's lambdas, not in fields, except the
 * shared worker executor.
 */
public final class MessageForwardSupport {

    private static final Logger logger = LoggerFactory.getLogger(MessageForwardSupport.class);

    /**
     * Lower bound for the computed dialog width; computeDialogWidth never returns less than this,
     * even when the owner window is narrower.
     */
    private static final double DIALOG_MIN_WIDTH = 420.0;
    /**
     * Upper bound for the computed dialog width; it also stands in for the owner width when the
     * owner has no positive width yet.
     */
    private static final double DIALOG_MAX_WIDTH = 720.0;
    /**
     * Subtracted from the owner height so the list-layout dialog fits inside its owner, subject to
     * the 320 pixel minimum applied when the root is sized.
     */
    private static final double DIALOG_HEIGHT_PADDING = 16.0;
    /**
     * Value kept in each dialog's mode[0] while the list shows recent conversations; reloadItems
     * and the switch row compare against it.
     */
    private static final String MODE_RECENT = "recent";
    private static final String MODE_CONTACTS = "contacts";
    /**
     * One worker thread for every forward job, so jobs run one at a time in submission order and a
     * second forward waits behind the first. The daemon flag keeps the worker from holding the JVM
     * open on exit. Blocking sleeps and callOnFxAndWait calls run here, never on the FX thread.
     */
    private static final ExecutorService FORWARD_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "message-forward-worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Private constructor so the class is only used through its static methods.
     */
    private MessageForwardSupport() {
    }

    /**
     * Calls forwardAttempt with attempt numbers 1 to maxAttempts and returns true on the first
     * true result. A false result or an exception on any attempt but the last leads to a sleep and
     * the next attempt; on the last attempt a false result returns false and an exception is
     * rethrown. Example with 3 attempts and 200ms: attempt 1 throws, sleep, attempt 2 returns
     * false, sleep, attempt 3 throws, so that exception reaches the caller after 400ms of
     * sleeping. An attempt count below 1 or a null callback returns false without calling
     * anything.
     */
    static boolean executeWithRetry(int maxAttempts,
                                    long retryDelayMillis,
                                    ForwardAttempt forwardAttempt) throws Exception {
        if (maxAttempts < 1 || forwardAttempt == null) {
            return false;
        }
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                if (forwardAttempt.execute(attempt)) {
                    return true;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing so callers further up still see
                // the thread as interrupted; no further attempts are made.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                // Exceptions before the last attempt are swallowed without logging; only the final
                // one propagates.
                if (attempt == maxAttempts) {
                    throw e;
                }
            }
            // No sleep follows the final attempt, and a zero or negative delay retries at once.
            if (attempt < maxAttempts && retryDelayMillis > 0) {
                Thread.sleep(retryDelayMillis);
            }
        }
        return false;
    }

    /**
     * Picks one of three localized texts from the per-recipient tallies. For example (3, 0)
     * formats the success text with 3, (0, 2) gives the all-failed text, and (2, 1) formats the
     * partial text with 2 and 1. The failure check runs first, so (0, 0) takes the success branch
     * and shows a count of 0.
     */
    static String buildForwardNotification(int successCount, int failureCount) {
        if (failureCount == 0) {
            return MessageFormat.format(localized("message.forward.success.count", "已轉傳給 {0} 位"), successCount);
        }
        if (successCount == 0) {
            return localized("message.forward.all.fail", "轉傳失敗");
        }
        return MessageFormat.format(localized("message.forward.partial.fail", "已轉傳給 {0} 位，{1} 個失敗"), successCount, failureCount);
    }

    /**
     * Decides whether one recipient counts as done. A failed content forward returns false without
     * running sendNote, a blank note needs no extra send and returns true, and a non-blank note is
     * only sent after the content succeeded; a null supplier with a non-blank note counts as
     * failure.
     */
    static boolean completeForwardWithOptionalNote(boolean contentComplete,
                                                   String note,
                                                   BooleanSupplier sendNote) {
        if (!contentComplete) {
            return false;
        }
        if (StringUtils.isBlank(note)) {
            return true;
        }
        return sendNote != null && sendNote.getAsBoolean();
    }

    /**
     * Queues work on the shared worker and catches any Exception it throws so the failure reaches
     * the log; the caller has already returned and gets no result.
     */
    private static void submitForwardWork(Runnable work) {
        FORWARD_EXECUTOR.execute(() -> {
            try {
                work.run();
            } catch (Exception ex) {
                logger.error("[Forward] background work failed", ex);
            }
        });
    }

    /**
     * Runs inline when already on the FX thread, keeping the order with the surrounding code;
     * otherwise queues the action and returns at once without waiting.
     */
    private static void runOnFx(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Runs the callable on the FX thread and blocks the caller until it has finished, returning
     * its value. When called on the FX thread it runs directly, since queuing and then waiting
     * from that thread would wait on itself. ExecutionException is unwrapped so callers see the
     * callable's own exception; a non-Exception cause is wrapped in RuntimeException.
     */
    private static <T> T callOnFxAndWait(Callable<T> action) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return action.call();
        }
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Entry point from an open chat room; it does nothing unless the room's root node is attached
     * to a scene. The dialog height comes from the owner window, or from the scene height when the
     * window has no positive height yet. No success callback is passed.
     */
    public static void showForwardDialog(ChatRoomController sourceRoom, MessageBubble bubble) {
        if (sourceRoom == null || bubble == null || sourceRoom.getRootNode() == null
                || sourceRoom.getRootNode().getScene() == null) {
            return;
        }
        Window ownerWindow = sourceRoom.getRootNode().getScene().getWindow();
        double dialogHeight = ownerWindow.getHeight() > 0 ? ownerWindow.getHeight() : sourceRoom.getRootNode().getScene().getHeight();
        showForwardDialog(ownerWindow, dialogHeight, bubble);
    }

    /**
     * Convenience overload without a success callback.
     */
    public static void showForwardDialog(Window ownerWindow, MessageBubble bubble) {
        showForwardDialog(ownerWindow, bubble, null);
    }

    /**
     * Like the room-based overload but for callers that only have a window; 720 is used as the
     * height when the window reports none.
     */
    public static void showForwardDialog(Window ownerWindow, MessageBubble bubble, Runnable onForwardSuccess) {
        if (ownerWindow == null || bubble == null) {
            return;
        }
        double dialogHeight = ownerWindow.getHeight() > 0 ? ownerWindow.getHeight() : 720.0;
        showForwardDialog(ownerWindow, dialogHeight, bubble, onForwardSuccess);
    }

    /**
     * Height-aware overload that forwards with no success callback.
     */
    private static void showForwardDialog(Window ownerWindow, double dialogHeight, MessageBubble bubble) {
        showForwardDialog(ownerWindow, dialogHeight, bubble, null);
    }

    /**
     * Builds and shows the modal single-message dialog and blocks in showAndWait until it closes.
     * Locals captured by the lambdas hold the shared state: the selection set, the backing and
     * filtered item lists, the lazily loaded contacts and the current mode. Confirming closes the
     * dialog and hands the forward to the worker, so this method returns before any message is
     * sent.
     */
    private static void showForwardDialog(Window ownerWindow, double dialogHeight, MessageBubble bubble, Runnable onForwardSuccess) {
        if (ownerWindow == null || bubble == null) {
            return;
        }

        // Insertion order is kept so recipients are confirmed and forwarded in click order;
        // entries are JIDs already normalized by resolveTargetId, so the same conversation cannot
        // be counted twice.
        Set<String> selectedJids = new LinkedHashSet<>();
        // Cap on selected targets, enforced both in the click handler and through the dimmed rows.
        final int MAX_FORWARD_TARGETS = 9;
        List<ChatChannel> channels;
        try {
            // Recent conversations are read once when the dialog opens, newest first, dropping
            // conversations that ChatChannelUtils.isChannel flags and groups that
            // isForwardEligibleChannel rejects. On a database error the dialog is not shown at
            // all.
            channels = ChatChannelDAO.findAllOrderByTimeDesc().stream()
                    .filter(channel -> channel != null && !ChatChannelUtils.isChannel(channel))
                    .filter(MessageForwardSupport::isForwardEligibleChannel)
                    .toList();
        } catch (SQLException ex) {
            logger.error("load forward targets failed", ex);
            return;
        }
        // Width depends on the recent channels only; contacts loaded later do not resize the
        // dialog.
        double dialogWidth = computeDialogWidth(channels, ownerWindow);

        Stage dialog = new Stage();
        dialog.initOwner(ownerWindow);
        // Application-modal, so the other application windows take no input until this dialog
        // closes.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setTitle(BelieveManager.getI18nUtil().get("message.forwardItem"));

        // Any style mode other than "dark" is treated as light for colors and the stylesheet.
        boolean isLightMode = !"dark".equals(BelieveManager.getSessionManager().getStyleMode());
        String dialogFontStack = resolveForwardDialogFontStack();

        Label titleLabel = new Label(localized("message.chatroomGroupAdd.selectFriend", "選擇好友"));
        titleLabel.getStyleClass().add("dialog-name-label");
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setAlignment(Pos.CENTER);

        Label switchLabel = new Label(localized("select.from.address.book", "從通訊錄中選擇"));
        switchLabel.getStyleClass().add("dialog-location-label");
        Label chevronLabel = new Label(">");
        chevronLabel.getStyleClass().add("dialog-location-label");
        Region switchSpacer = new Region();
        HBox.setHgrow(switchSpacer, Priority.ALWAYS);
        HBox switchRow = new HBox(10, switchLabel, switchSpacer, chevronLabel);
        switchRow.getStyleClass().add("search-box");
        switchRow.setAlignment(Pos.CENTER_LEFT);
        switchRow.setMaxWidth(Double.MAX_VALUE);
        switchRow.setPadding(new Insets(12, 14, 12, 14));

        // Typed as Object because the list holds ChatChannel entries in recent mode and
        // ContactItem entries in contacts mode; every resolver below branches on the runtime type.
        ObservableList<Object> items = FXCollections.observableArrayList(channels);
        FilteredList<Object> filteredItems = new FilteredList<>(items, target -> true);
        List<ContactItem> contacts = new ArrayList<>();
        // Single-element arrays let the lambdas below change these values, since captured locals
        // must be effectively final.
        boolean[] contactsLoaded = new boolean[]{false};
        String[] mode = new String[]{MODE_RECENT};

        TextField searchField = new TextField();
        searchField.setPromptText(localized("search", "搜尋"));
        searchField.setMaxWidth(Double.MAX_VALUE);
        searchField.getStyleClass().add("search-field");
        HBox searchBox = new HBox(searchField);
        searchBox.getStyleClass().add("search-box");
        searchBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(searchField, Priority.ALWAYS);

        // Cells are created before updateForwardButton exists, so they reach it through this
        // holder, which is filled once that runnable is defined; the click handler checks it for
        // null.
        Runnable[] updateForwardButtonHolder = new Runnable[]{null};
        ListView<Object> listView = new ListView<>();
        listView.setItems(filteredItems);
        listView.setFocusTraversable(false);
        listView.setMaxWidth(Double.MAX_VALUE);
        listView.setMaxHeight(Double.MAX_VALUE);
        // The built-in selection bar is made transparent because each row draws its own checked
        // indicator instead.
        listView.setStyle("-fx-selection-bar: transparent; -fx-selection-bar-non-focused: transparent;");
        Label placeholderLabel = new Label(localized("no.record", "無"));
        placeholderLabel.getStyleClass().add("list-cell-description");
        listView.setPlaceholder(placeholderLabel);

        // Each cell builds one row of avatar, name, spacer and radio-style indicator once and
        // reuses it; updateItem rebinds the name, avatar, checked state and click handler whenever
        // the cell is given a new item.
        listView.setCellFactory(list -> new ListCell<>() {
            private final ImageView avatar = new ImageView();
            private final Label name = new Label();
            private final Circle outerCircle = new Circle(9, Color.TRANSPARENT);
            private final Circle innerCircle = new Circle(4, Color.TRANSPARENT);
            private final StackPane indicator = new StackPane(outerCircle, innerCircle);
            private final Region spacer = new Region();
            private final VBox textBox = new VBox(4, name);
            private final HBox row = new HBox(10, avatar, textBox, spacer, indicator);

            {
                // A preferred width of 0 keeps the cell from asking for more than the list's
                // width, so long names are cut by the ellipsis overrun instead of widening the
                // list.
                setPrefWidth(0);
                setMaxWidth(Double.MAX_VALUE);
                avatar.setFitWidth(36);
                avatar.setFitHeight(36);
                avatar.setPreserveRatio(true);
                indicator.setMinSize(24, 24);
                indicator.setPrefSize(24, 24);
                indicator.setMaxSize(24, 24);

                name.getStyleClass().add("list-cell-title");
                name.setStyle(FontManager.mergeFontStyle(name.getStyle(), dialogFontStack));
                name.setTextOverrun(OverrunStyle.ELLIPSIS);
                name.setMaxWidth(Double.MAX_VALUE);
                textBox.setAlignment(Pos.CENTER_LEFT);
                textBox.setPrefHeight(36);
                textBox.setMinHeight(36);
                textBox.setMinWidth(0);
                textBox.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(spacer, Priority.ALWAYS);
                HBox.setHgrow(textBox, Priority.ALWAYS);

                row.getStyleClass().add("dialog-item");
                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(8, 12, 8, 12));
                row.setMinWidth(0);
                row.setMaxWidth(Double.MAX_VALUE);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setText(null);
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or recycled-to-empty cells drop their graphic so a stale row from an
                // earlier item is not shown.
                if (empty || item == null) {
                    setGraphic(null);
                    setStyle("-fx-background-color: transparent;");
                    return;
                }
                avatar.setVisible(true);
                indicator.setVisible(true);

                if (item instanceof ChatChannel channel) {
                    name.setText(resolveChannelTitle(channel));
                    avatar.setImage(resolveChannelAvatar(channel));
                } else if (item instanceof ContactItem contact) {
                    name.setText(resolveContactTitle(contact));
                    avatar.setImage(resolveContactAvatar(contact));
                }

                // Checked state is worked out from selectedJids on every update instead of being
                // stored in the cell, because cells are reused across different items while
                // scrolling.
                String itemJid = resolveTargetId(item);
                boolean isChecked = itemJid != null && !itemJid.isEmpty() && selectedJids.contains(itemJid);
                // Once nine targets are chosen, every unchecked row is dimmed and disabled, while
                // checked rows stay clickable so they can be deselected. Example: with 9 selected,
                // a tenth conversation shows at 0.4 opacity and ignores clicks.
                boolean atLimit = selectedJids.size() >= MAX_FORWARD_TARGETS && !isChecked;
                updateRowState(isChecked, atLimit);

                // The handler is replaced on each updateItem call, so it always refers to the item
                // the cell currently shows.
                Object currentItem = item;
                row.setOnMouseClicked(event -> {
                    if (currentItem == null) {
                        return;
                    }
                    String jid = resolveTargetId(currentItem);
                    // Rows whose target yields no JID cannot be selected.
                    if (jid == null || jid.isEmpty()) {
                        logger.debug("[BelieveTrace][Forward][AC8] item has no JID, skip toggle");
                        return;
                    }
                    if (selectedJids.contains(jid)) {
                        selectedJids.remove(jid);
                        logger.debug("[BelieveTrace][Forward][AC8] deselect jid={} size={}", jid, selectedJids.size());
                    } else {
                        // Second guard on the limit, checked before a new JID is added.
                        if (selectedJids.size() >= MAX_FORWARD_TARGETS) {
                            logger.debug("[BelieveTrace][Forward][MultiSelect] max limit reached size={}", MAX_FORWARD_TARGETS);
                            return;
                        }
                        selectedJids.add(jid);
                        logger.debug("[BelieveTrace][Forward][AC8] select jid={} size={}", jid, selectedJids.size());
                    }
                    // Refreshing re-runs updateItem on the visible cells so the dimming of other
                    // rows follows the new selection size; the button text is then updated to
                    // match.
                    listView.refresh();
                    if (updateForwardButtonHolder[0] != null) {
                        updateForwardButtonHolder[0].run();
                    }
                    // The click is consumed here once the selection has changed.
                    event.consume();
                });
                setGraphic(row);
            }

            @Override
            public void updateSelected(boolean selected) {
                // Keep the built-in selection highlight off; the row shows its own checked state.
                super.updateSelected(false);
            }

            // Sets the indicator ring color, the filled inner dot and the selected style class
            // from the two flags; the style class is removed first so it is never added twice. A
            // disabled row also becomes mouse-transparent with a default cursor, which is what
            // actually blocks clicks at the limit.
            private void updateRowState(boolean selected, boolean disabled) {
                Color borderColor;
                if (selected) {
                    borderColor = Color.web("#4852E3");
                } else if (disabled) {
                    borderColor = Color.web(isLightMode ? "#E0E0E0" : "#5A5A5A");
                } else {
                    borderColor = Color.web(isLightMode ? "#B7B7B7" : "#8D8D8D");
                }
                outerCircle.setStroke(borderColor);
                outerCircle.setStrokeWidth(2);
                innerCircle.setFill(selected ? Color.web("#4852E3") : Color.TRANSPARENT);

                row.getStyleClass().remove("list-cell-selected");
                if (selected) {
                    row.getStyleClass().add("list-cell-selected");
                }

                row.setOpacity(disabled ? 0.4 : 1.0);
                row.setMouseTransparent(disabled);
                row.setStyle(disabled ? "-fx-cursor: default;" : "-fx-cursor: hand;");
            }
        });

        // Swaps the list contents for the current mode, reapplies the current search text and
        // relabels the switch row. It is run at startup, on each mode switch and when contacts
        // finish loading; since it reads mode[0] when run, a late contacts load shows whichever
        // mode is active by then.
        Runnable reloadItems = () -> {
            items.setAll(MODE_CONTACTS.equals(mode[0]) ? contacts : channels);
            applySearchFilter(filteredItems, searchField.getText());
            listView.refresh();
            switchLabel.setText(MODE_CONTACTS.equals(mode[0])
                    ? localized("select.from.recent.chat", "返回最近聊天")
                    : localized("select.from.address.book", "從通訊錄中選擇"));
        };
        reloadItems.run();

        // Toggles between recent and contacts mode. The first switch to contacts clears the list,
        // shows a loading placeholder and starts the asynchronous load; later switches reuse the
        // loaded list.
        switchRow.setOnMouseClicked(event -> {
            if (MODE_CONTACTS.equals(mode[0])) {
                mode[0] = MODE_RECENT;
                reloadItems.run();
            } else {
                mode[0] = MODE_CONTACTS;
                if (contactsLoaded[0]) {
                    reloadItems.run();
                } else {
                    items.clear();
                    applySearchFilter(filteredItems, searchField.getText());
                    placeholderLabel.setText(localized("message.loading", "載入中..."));
                    loadContactsAsync(contacts, contactsLoaded, reloadItems, placeholderLabel);
                }
            }
        });

        // Filtering follows every keystroke; the refresh keeps checked and limit states right on
        // the reused cells.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            applySearchFilter(filteredItems, newVal);
            listView.refresh();
        });

        Button cancelButton = new Button(localized("message.chatroomGroup.cancelBtn", "取消"));
        Button forwardButton = new Button(localized("message.chatroomGroup.confirmBtn", BelieveManager.getI18nUtil().get("message.chatroomGroup.confirmBtn")));
        // Starts disabled; updateForwardButton enables it once at least one target is chosen.
        forwardButton.setDisable(true);
        cancelButton.setPrefWidth(160);
        forwardButton.setPrefWidth(160);
        cancelButton.setStyle("-fx-background-color: derive(-fx-base, 12%); -fx-text-fill: -fx-text-base-color; -fx-font-size: 15px; -fx-background-radius: 6;");
        forwardButton.getStyleClass().add("modal-close-button");
        forwardButton.setPrefHeight(36);

        // Forward button text shows the selected count
        Runnable updateForwardButton = () -> {
            // Example: three selected targets give the count-formatted label with 3; zero disables
            // the button and restores the plain confirm label.
            int count = selectedJids.size();
            forwardButton.setDisable(count == 0);
            if (count > 0) {
                forwardButton.setText(MessageFormat.format(
                        localized("message.forward.confirm.count", "確認 ({0})"), count));
            } else {
                forwardButton.setText(localized("message.chatroomGroup.confirmBtn",
                        BelieveManager.getI18nUtil().get("message.chatroomGroup.confirmBtn")));
            }
        };
        // Fills the holder now that the runnable exists, so later row clicks update the button.
        updateForwardButtonHolder[0] = updateForwardButton;

        cancelButton.setOnAction(event -> dialog.close());
        // Builds a JID-to-target map from recent channels first, then contacts, shows the
        // confirmation dialog and, if confirmed, closes this dialog and submits the forward.
        // Contacts are only in the map if they were loaded, and a recent conversation takes
        // priority over a contact with the same normalized JID.
        forwardButton.setOnAction(event -> {
            if (selectedJids.isEmpty()) {
                return;
            }

            // Snapshot JID -> target mapping for the background worker; the first entry per JID wins.
            Map<String, Object> jidToObjectSnapshot = new LinkedHashMap<>();
            for (ChatChannel ch : channels) {
                String jid = resolveTargetId(ch);
                if (jid != null && !jid.isEmpty()) {
                    jidToObjectSnapshot.putIfAbsent(jid, ch);
                }
            }
            for (ContactItem ct : contacts) {
                String jid = resolveTargetId(ct);
                if (jid != null && !jid.isEmpty()) {
                    jidToObjectSnapshot.putIfAbsent(jid, ct);
                }
            }
            // The selection is copied to a list so the worker never reads the set owned by the FX
            // thread.
            List<String> selectedJidSnapshot = new ArrayList<>(selectedJids);
            // Recipients for the confirmation view; a JID missing from the map falls back to the
            // JID itself as the name.
            List<MessageShareConfirmationDialog.Recipient> recipientSnapshot = selectedJidSnapshot.stream()
                    .map(jid -> toConfirmationRecipient(jidToObjectSnapshot.get(jid), jid))
                    .toList();
            // An empty result means the user backed out, so this dialog stays open with its
            // selection intact; a present value is the note text, which may be blank.
            Optional<String> attachedMessage = MessageShareConfirmationDialog.show(
                    dialog, recipientSnapshot, List.of(bubble), false, isLightMode);
            if (attachedMessage.isEmpty()) {
                return;
            }
            // Closed before the work is queued, so showAndWait returns while sending continues on
            // the worker.
            dialog.close();
            String attachedTextSnapshot = attachedMessage.get();

            // The connection is checked once up front; if it is down the whole batch is reported
            // as failed and a reconnect is requested, without trying any target.
            submitForwardWork(() -> {
                if (!ChatBelieve.verifyActiveConnectionForSend()) {
                    logger.warn("[BelieveTrace][Forward][MultiSelect] connection lost before batch forward, size={}", selectedJidSnapshot.size());
                    runOnFx(() -> {
                        PromptBox.showNotification(
                                localized("message.forwardItem", "轉傳"),
                                localized("message.forward.all.fail", "轉傳失敗"), false, 300, 90);
                        ChatBelieve.notifyConnectionLostAndReconnect();
                    });
                    return;
                }
                int successCount = 0;
                int failureCount = 0;
                long t = System.currentTimeMillis();

                // Targets are processed one after another, each with its own retries, before the
                // next one starts.
                for (String jid : selectedJidSnapshot) {
                    Object target = jidToObjectSnapshot.get(jid);
                    // A JID that cannot be resolved to a target counts as one failure and is
                    // skipped.
                    if (target == null) {
                        failureCount++;
                        logger.warn("[BelieveTrace][Forward][AC8] target JID not found in snapshot jid={}", jid);
                        continue;
                    }
                    String targetId = resolveTargetId(target);
                    String targetTitle = resolveTargetTitle(target);
                    try {
                        // forwardToTarget catches its own failures and returns false; the note is
                        // then only sent through forwardAttachedText when the content went
                        // through.
                        boolean forwarded = forwardToTarget(target, bubble);
                        boolean recipientComplete = completeForwardWithOptionalNote(
                                forwarded,
                                attachedTextSnapshot,
                                () -> forwardAttachedText(target, attachedTextSnapshot));
                        if (recipientComplete) {
                            successCount++;
                            logger.info("[BelieveTrace][Forward][MultiSelect] success roomId={} title={}", targetId, targetTitle);
                        } else {
                            failureCount++;
                            logger.warn("[BelieveTrace][Forward][MultiSelect] failed roomId={} title={}", targetId, targetTitle);
                        }
                    } catch (Exception ex) {
                        failureCount++;
                        logger.warn("[BelieveTrace][Forward][MultiSelect] error roomId={} title={}", targetId, targetTitle, ex);
                    }
                }

                long elapsed = System.currentTimeMillis() - t;
                logger.info("[BelieveTrace][Forward][MultiSelect] done success={} fail={} elapsed={}ms", successCount, failureCount, elapsed);

                // The notification counts recipients, not messages.
                String notificationMsg = buildForwardNotification(successCount, failureCount);
                // Effectively-final copy so the FX lambda can read the count.
                int finalSuccessCount = successCount;
                runOnFx(() -> {
                    PromptBox.showNotification(localized("message.forwardItem", "轉傳"), notificationMsg, false, 300, 90);
                    // The caller's callback runs on the FX thread, and only when at least one
                    // recipient succeeded.
                    if (finalSuccessCount > 0 && onForwardSuccess != null) {
                        onForwardSuccess.run();
                    }
                });
            });
        });

        HBox buttonBar = new HBox(12, cancelButton, forwardButton);
        buttonBar.setAlignment(Pos.CENTER);
        buttonBar.setMaxWidth(Double.MAX_VALUE);

        VBox root = new VBox(10, titleLabel, switchRow, searchBox, listView, buttonBar);
        root.getStyleClass().add("popup-container");
        root.setPadding(new Insets(8));
        root.setPrefWidth(dialogWidth);
        root.setMinWidth(dialogWidth);
        root.setMaxWidth(dialogWidth);
        // Height is the owner height minus the padding, but never below 320. Example: owner 700
        // gives 684; owner 300 gives 320. Pref, min and max are all set, so the dialog has that
        // fixed height.
        root.setPrefHeight(Math.max(320, dialogHeight - DIALOG_HEIGHT_PADDING));
        root.setMinHeight(Math.max(320, dialogHeight - DIALOG_HEIGHT_PADDING));
        root.setMaxHeight(Math.max(320, dialogHeight - DIALOG_HEIGHT_PADDING));
        root.setStyle("-fx-background-color: -fx-base; -fx-background-radius: 6; -fx-border-radius: 6;");
        VBox.setVgrow(listView, Priority.ALWAYS);

        // The language-specific font stack is pushed onto every container and control, including
        // text nodes inside them.
        applyForwardDialogFontStack(
                dialogFontStack,
                root,
                titleLabel,
                switchRow,
                switchLabel,
                chevronLabel,
                searchBox,
                searchField,
                listView,
                placeholderLabel,
                buttonBar,
                cancelButton,
                forwardButton
        );

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // The stylesheet follows the light/dark decision made above.
        scene.getStylesheets().add(getThemeStylesheet(isLightMode));
        // Escape closes the dialog like the cancel button; nothing is forwarded.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                dialog.close();
                return;
            }
        });
        dialog.setScene(scene);
        ScrollBarUtils.applyCustomScrollBar(listView);
        // Blocks the calling FX event handler until the dialog closes, as showAndWait requires the
        // FX thread.
        dialog.showAndWait();
    }

    /**
     * 轉傳已解析的 MessageBubble 至目標會話，最多嘗試 3 次，每次間隔 200 毫秒。
     */
    private static boolean forwardToTarget(Object target, MessageBubble bubble) {
        // Each attempt resolves the target room again through ensureTargetRoom and then calls the
        // per-type sender; a missing room or a false result leads to another attempt after 200ms.
        // Example: the room is missing on attempts 1 and 2 and found on 3, so the success is
        // logged with an attempt count of 3. ensureTargetRoom and forwardToTargetRoom catch their
        // own exceptions, so failures usually arrive here as false rather than as exceptions.
        final int MAX_ATTEMPTS = 3;
        final String targetId = resolveTargetId(target);
        final String msgId = bubble == null ? null : bubble.getMsgId();

        try {
            return executeWithRetry(MAX_ATTEMPTS, 200L, attempt -> {
                ChatRoomController targetRoom = ensureTargetRoom(target);
                if (targetRoom == null) {
                    if (attempt < MAX_ATTEMPTS) {
                        logger.warn("[Forward][Retry] room unavailable, retrying... targetId={} msgId={} attempt={}/{}",
                                targetId, msgId, attempt, MAX_ATTEMPTS);
                    } else {
                        logger.error("[Forward][Retry] all {} attempts failed - room unavailable targetId={} msgId={}",
                                MAX_ATTEMPTS, targetId, msgId);
                    }
                    return false;
                }

                boolean success = forwardToTargetRoom(target, targetRoom, bubble);
                if (success) {
                    if (attempt > 1) {
                        logger.info("[Forward][Retry] success after {} attempts targetId={} msgId={}",
                                attempt, targetId, msgId);
                    }
                    return true;
                }

                if (attempt < MAX_ATTEMPTS) {
                    logger.warn("[Forward][Retry] attempt {} failed, retrying... targetId={} msgId={}",
                            attempt, targetId, msgId);
                }
                return false;
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("[Forward][Retry] interrupted targetId={} msgId={}", targetId, msgId);
            return false;
        } catch (Exception e) {
            logger.error("[Forward][Retry] all {} attempts failed with exception targetId={} msgId={}",
                    MAX_ATTEMPTS, targetId, msgId, e);
            return false;
        }
    }

    /**
     * Dispatches on the resolved type string. Image and gif share one sender that receives the
     * type, doc and sdoc share the document sender, notice and advertisement share the notice
     * sender, and any other or empty type is sent as text. Exceptions from any sender are logged
     * and reported as false so the retry loop can decide.
     */
    private static boolean forwardToTargetRoom(Object target,
                                               ChatRoomController targetRoom,
                                               MessageBubble bubble) {
        try {
            String type = resolveForwardMessageType(bubble);
            logger.info("[Forward] resolveForwardMessageType msgId={} type={} content={}",
                    bubble == null ? null : bubble.getMsgId(),
                    type,
                    bubble == null ? null : StringUtils.abbreviate(bubble.getContent(), 50));
            return switch (type) {
                case "map" -> forwardMap(targetRoom, bubble);
                case "vcard" -> forwardVcard(targetRoom, bubble);
                case "doc", "sdoc" -> forwardDocument(targetRoom, bubble);
                case "audio" -> forwardAudio(targetRoom, bubble);
                case "image", "gif" -> forwardImage(targetRoom, bubble, type);
                case "video" -> forwardVideo(targetRoom, bubble);
                case "notice", "advertisement" -> forwardNotice(targetRoom, bubble);
                case "mergeforward" -> forwardMergeForward(targetRoom, bubble);
                case "composite" -> forwardComposite(targetRoom, bubble);
                default -> forwardText(targetRoom, bubble);
            };
        } catch (Exception ex) {
            logger.error("forward message failed roomId={} msgId={}", resolveTargetId(target), bubble == null ? null : bubble.getMsgId(), ex);
            return false;
        }
    }

    /**
     * Returns a ready ChatRoomController for the target, opening the room when needed, or null.
     * Only a ChatChannel can mark the room as a group, so contacts are always opened as one-to-one
     * rooms. A blank room id, a missing main window or any failure gives null.
     */
    private static ChatRoomController ensureTargetRoom(Object target) {
        String roomId = resolveTargetId(target);
        String title = resolveTargetTitle(target);
        boolean isGroup = target instanceof ChatChannel channel && channel.isGroup();

        if (StringUtils.isBlank(roomId)) {
            logger.warn("[Forward] roomId is blank, unable to forward");
            return null;
        }
        MainWindowsController main = BelieveManager.getSessionManager().getMainWindowsController();
        if (main == null) {
            logger.warn("[Forward] MainWindowsController is null, unable to forward");
            return null;
        }

        try {
            // On the FX thread: reuse the current room or open it directly
            if (Platform.isFxApplicationThread()) {
                ChatRoomController targetRoom = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomId);
                // A room that exists but is not the current chat also goes through openChatRoom.
                if (targetRoom != null && targetRoom.getRootNode() != null && targetRoom.isCurChat()) {
                    return targetRoom;
                }
                ChatBelieve.openChatRoom(roomId, title, isGroup, main.getRightPane());
                targetRoom = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomId);
                return (targetRoom != null && targetRoom.getRootNode() != null) ? targetRoom : null;
            }

            // Background thread path:
            // 1) Reuse the room if it is already open and initialized
            ChatRoomController existingRoom = callOnFxAndWait(
                    () -> (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomId));
            // Off the FX thread, the lookup ran through callOnFxAndWait so the chat manager is
            // only read on the FX thread; the same reuse rule applies.
            if (existingRoom != null && existingRoom.getRootNode() != null && existingRoom.isCurChat()) {
                logger.debug("[Forward] reusing initialized target room roomId={}", roomId);
                return existingRoom;
            }

            // 2) Open the room on the FX thread
            callOnFxAndWait(() -> {
                // Opening runs on the FX thread and the worker blocks until openChatRoom returns.
                ChatBelieve.openChatRoom(roomId, title, isGroup, main.getRightPane());
                return null;
            });

            // 3) Poll until the room's root node is available
            ChatRoomController targetRoom = null;
            // Up to three lookups, 200ms apart with no wait after the last. Example: found on the
            // second lookup means 200ms of waiting plus the 100ms pause below; not found after
            // three gives null.
            for (int i = 0; i < 3; i++) {
                targetRoom = callOnFxAndWait(
                        () -> (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomId));
                if (targetRoom != null && targetRoom.getRootNode() != null) {
                    logger.debug("[Forward] target room opened successfully roomId={} attempts={}", roomId, i + 1);
                    // Short pause before the room is used
                    Thread.sleep(100L);
                    return targetRoom;
                }
                if (i < 2) {
                    Thread.sleep(200L);
                }
            }
            logger.warn("[Forward] target room failed to open after retries roomId={}", roomId);
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports no room, so the caller treats it as a failed
            // attempt.
            Thread.currentThread().interrupt();
            logger.error("[Forward] ensureTargetRoom interrupted roomId={}", roomId, e);
            return null;
        } catch (Exception ex) {
            logger.error("[Forward] ensureTargetRoom failed roomId={}", roomId, ex);
            return null;
        }
    }

    private static boolean forwardText(ChatRoomController targetRoom, MessageBubble bubble) {
        // Notice bubbles use their file title as the text when it is present; the result is
        // decoded and stripped of inline markup before sending.
        String text = resolveForwardText(bubble);
        if (StringUtils.isBlank(text)) {
            logger.warn("[Forward] text content is empty");
            return false;
        }

        // Text forward: try 2 times (first attempt + 1 retry) with 200ms interval
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                // A null id from sendMessage means nothing was sent; a non-null id becomes the id
                // of the local outgoing bubble.
                String msgId = targetRoom.sendMessage(text);
                if (msgId != null) {
                    // The outgoing bubble is added on the FX thread, while this method returns
                    // success straight away.
                    runOnFx(() -> targetRoom.addOutgoingForwardedTextMessage(msgId, text));
                    logger.debug("[Forward] text forwarded successfully attempt={}", attempt + 1);
                    return true;
                }
                if (attempt < 1) {
                    Thread.sleep(200L);
                }
            } catch (Exception ex) {
                logger.warn("[Forward] text forward failed attempt={} error={}", attempt + 1, ex.getMessage());
                if (attempt < 1) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private static boolean forwardComposite(ChatRoomController targetRoom, MessageBubble bubble) {
        // Composite messages are handed whole to the target room; a blank stanza id counts as
        // failure and no retry happens at this level.
        if (targetRoom == null || bubble == null) {
            return false;
        }
        String stanzaId = targetRoom.forwardCompositeMessage(bubble);
        if (StringUtils.isBlank(stanzaId)) {
            logger.warn("[Forward][Composite] forwarding failed msgId={}", bubble.getMsgId());
            return false;
        }
        logger.debug("[Forward][Composite] forwarded msgId={} stanzaId={}", bubble.getMsgId(), stanzaId);
        return true;
    }

    private static boolean forwardNotice(ChatRoomController targetRoom, MessageBubble bubble)
            throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        // The payload comes from the bubble's file URL, or from its content when that looks like a
        // notice. Advertisement is checked before channel notice; a blank or unrecognised payload
        // falls back to forwarding the bubble as text.
        String payload = resolveForwardNoticePayload(bubble);
        if (StringUtils.isBlank(payload)) {
            return forwardText(targetRoom, bubble);
        }
        if (ChatRevChannel.isAdvertisementPayload(payload)) {
            return forwardAdvertisement(targetRoom, bubble, payload);
        }
        if (ChatRevChannel.isChannelNoticePayload(payload)) {
            return forwardChannelNotice(targetRoom, bubble, payload);
        }
        return forwardText(targetRoom, bubble);
    }

    private static boolean forwardAdvertisement(ChatRoomController targetRoom,
                                                MessageBubble bubble,
                                                String payload)
            throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        // Sends the advertisement payload unchanged as the body, then persists and shows it. Once
        // the stanza is out the result is true, even if parsing or persisting fails afterwards.
        Message message = new Message();
        ChatImgAtt.setMessage(targetRoom, message);
        message.setBody(payload);
        String stanzaId = sendStanza(targetRoom, message);
        if (stanzaId == null) {
            return false;
        }

        // Stanza id and sender JID are set after sending so the persisted copy carries the id that
        // was sent and the local user as sender.
        message.setStanzaId(stanzaId);
        message.setFrom(BelieveManager.getSessionManager().getJID());
        // The bubble's content serves as the title until the parsed payload supplies a non-blank
        // one.
        String title = StringUtils.defaultString(bubble == null ? null : bubble.getContent()).trim();
        String link = "";
        try {
            ChannelAdvertisementContent advertisementContent = ChatRevChannel.ChannelAdvertisementContentParse(payload);
            ChatRevChannel.normalizeAdvertisementContent(advertisementContent);
            // Only non-blank parsed values change the title; the link is empty unless the payload
            // supplies one.
            if (advertisementContent != null) {
                title = StringUtils.defaultIfBlank(StringUtils.defaultString(advertisementContent.getTitle()).trim(), title);
                link = StringUtils.defaultString(advertisementContent.getLink()).trim();
            }
        } catch (Exception ex) {
            logger.warn("[Forward] parse advertisement payload failed stanzaId={}", stanzaId, ex);
        }
        try {
            // Persist and list-refresh failures are logged and skipped because the stanza has
            // already been sent.
            CivetRosterItem rosterItem = resolveForwardRosterItem(targetRoom);
            ChatChannel chatChannel = ChatPersist.persistAdvertisementMessage(
                    targetRoom.getRoomId(),
                    message,
                    payload,
                    title,
                    link,
                    BelieveManager.getSessionManager().getStrUserBareJid(),
                    null,
                    rosterItem);
            if (chatChannel != null) {
                ChatBelieve.updateChannelUI(chatChannel, true, true);
            }
        } catch (Exception ex) {
            logger.warn("[Forward] advertisement list refresh skipped roomId={} stanzaId={} reason={}",
                    targetRoom.getRoomId(), stanzaId, ex.toString());
        }
        // Re-syncs the room's order from the message database; failures there are only logged at
        // debug level.
        safeRefreshRoomPreviewFromDb(targetRoom.getRoomId());
        String finalTitle = title;
        // Advertisements are shown with a fixed view height of 330.
        runOnFx(() -> targetRoom.addOutgoingForwardedNoticeMessage(stanzaId, finalTitle, payload,
                "advertisement", 330));
        return true;
    }

    private static boolean forwardChannelNotice(ChatRoomController targetRoom,
                                                MessageBubble bubble,
                                                String payload)
            throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        // A payload that does not parse into Content is forwarded as plain text instead.
        Content content = ChatBelieve.getMsgContent(payload);
        if (content == null) {
            return forwardText(targetRoom, bubble);
        }

        // View height, title and notice type are read from the parsed payload so the local bubble
        // matches what was sent.
        int viewHeight = ChatRevChannel.parseNoticeViewHeight(content.getVIEW_HEIGHT());
        String title = StringUtils.defaultString(content.getTITLE()).trim();
        String noticeType = StringUtils.defaultString(content.getNOTICE_TYPE()).trim();
        Message message = new Message();
        ChatImgAtt.setMessage(targetRoom, message);
        message.setBody(payload);
        String stanzaId = sendStanza(targetRoom, message);
        if (stanzaId == null) {
            return false;
        }

        message.setStanzaId(stanzaId);
        message.setFrom(BelieveManager.getSessionManager().getJID());
        // As with advertisements, persistence trouble is logged and does not fail a notice that
        // was already sent.
        try {
            CivetRosterItem rosterItem = resolveForwardRosterItem(targetRoom);
            ChatChannel chatChannel = ChatPersist.persistChannelNoticeMessage(
                    targetRoom.getRoomId(),
                    message,
                    content,
                    viewHeight,
                    BelieveManager.getSessionManager().getStrUserBareJid(),
                    null,
                    rosterItem);
            if (chatChannel != null) {
                ChatBelieve.updateChannelUI(chatChannel, true, true);
            }
        } catch (Exception ex) {
            logger.warn("[Forward] channel notice list refresh skipped roomId={} stanzaId={} reason={}",
                    targetRoom.getRoomId(), stanzaId, ex.toString());
        }
        safeRefreshRoomPreviewFromDb(targetRoom.getRoomId());
        runOnFx(() -> targetRoom.addOutgoingForwardedNoticeMessage(stanzaId, title, payload,
                noticeType, viewHeight));
        return true;
    }

    private static boolean forwardMergeForward(ChatRoomController targetRoom, MessageBubble bubble)
            throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        // Only a body that MergeForwardMessageSupport recognises is sent as a merge-forward;
        // anything else falls back to text.
        String rawBody = StringUtils.defaultString(bubble == null ? null : bubble.getContent()).trim();
        if (!MergeForwardMessageSupport.isMergeForwardBody(rawBody)) {
            return forwardText(targetRoom, bubble);
        }

        Message message = new Message();
        ChatImgAtt.setMessage(targetRoom, message);
        message.setBody(rawBody);
        // Group rooms get an event-notification request and an active chat state; one-to-one rooms
        // get neither here.
        if (targetRoom.isGroup()) {
            MessageEventManager.addNotificationsRequests(message, true, false, false, true);
            message.addExtension(new ChatStateExtension(ChatState.active));
        }
        String stanzaId = sendStanza(targetRoom, message);
        if (stanzaId == null) {
            return false;
        }

        message.setStanzaId(stanzaId);
        message.setFrom(BelieveManager.getSessionManager().getJID());
        // Persisted through persistMergeForwardMessage; a failure is logged and the forward still
        // counts as sent.
        try {
            CivetRosterItem rosterItem = resolveForwardRosterItem(targetRoom);
            ChatChannel chatChannel = ChatPersist.persistMergeForwardMessage(
                    targetRoom.getRoomId(),
                    message,
                    "",
                    null,
                    rosterItem);
            if (chatChannel != null) {
                ChatBelieve.updateChannelUI(chatChannel, true, true);
            }
        } catch (Exception ex) {
            logger.warn("[Forward] mergeforward list refresh skipped roomId={} stanzaId={} reason={}",
                    targetRoom.getRoomId(), stanzaId, ex.toString());
        }
        safeRefreshRoomPreviewFromDb(targetRoom.getRoomId());
        // The local bubble is built from the same raw body that was sent.
        runOnFx(() -> targetRoom.addOutgoingForwardedMergeMessage(stanzaId, rawBody));
        return true;
    }

    private static boolean forwardImage(ChatRoomController targetRoom,
                                        MessageBubble bubble,
                                        String type)
            throws IOException, SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        // The bubble content is the image URL; without it nothing is sent.
        String mediaUrl = StringUtils.defaultString(bubble.getContent()).trim();
        if (mediaUrl.isEmpty()) {
            logger.warn("[Forward] image URL is empty, skip forward");
            return false;
        }

        try {
            logger.info("[Forward] starting image forward - url={} type={}", mediaUrl, type);

            Message message = new Message();
            ChatImgAtt.setMessage(targetRoom, message);
            String messageId = buildMessageId();
            // A blank preview is logged and the image is sent anyway with an empty inline preview.
            String imageBase64 = resolveImageBase64(bubble);
            if (StringUtils.isBlank(imageBase64)) {
                logger.warn("[Forward][IMAGE_ISSUE] image base64 is blank for url={}, continuing anyway", mediaUrl);
            } else {
                logger.info("[Forward] image base64 obtained, size={} bytes", imageBase64.length());
            }

            // The sent body carries the inline base64 preview and the URL; gif messages also set
            // the URL field and a res value of 1.
            MsgImgContent content = new MsgImgContent(imageBase64, mediaUrl, messageId);
            content.setType("gif".equalsIgnoreCase(type) ? "gif" : "image");
            if ("gif".equalsIgnoreCase(type)) {
                content.setUrl(mediaUrl);
                content.setRes(1);
            }
            message.setBody(content.toXML());
            logger.debug("[Forward] MsgImgContent created, messageId={} contentType={}", messageId, content.getType());

            String stanzaId = sendStanza(targetRoom, message);
            if (stanzaId == null) {
                logger.warn("[Forward][IMAGE_ISSUE] image stanza send failed, sendStanza returned null url={}", mediaUrl);
                return false;
            }

            // A second Message with only the stanza id and the URL as body is what gets saved, not
            // the XML that was sent.
            Message persistMessage = new Message();
            ChatImgAtt.setMessage(targetRoom, persistMessage);
            persistMessage.setStanzaId(stanzaId);
            persistMessage.setBody(mediaUrl);
            ChatImgAtt.saveSendedInfor(targetRoom, persistMessage, type, null);
            runOnFx(() -> targetRoom.addOutgoingForwardedImageMessage(stanzaId, mediaUrl, bubble.getImageContent(), type));
            logger.info("[Forward] image sent successfully url={} stanzaId={} type={}", mediaUrl, stanzaId, type);
            return true;
        } catch (Exception ex) {
            logger.error("[Forward][IMAGE_ISSUE] image forward failed url={} type={}", mediaUrl, type, ex);
            // Rethrown after logging, and forwardToTargetRoom turns it into a false result.
            throw ex;
        }
    }

    private static boolean forwardAudio(ChatRoomController targetRoom, MessageBubble bubble)
            throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        // The content is a local file path or an http(s) URL for the audio.
        String localPath = StringUtils.defaultString(bubble.getContent()).trim();
        if (localPath.isEmpty()) {
            return false;
        }
        // The whole audio file is read and base64-embedded in the message; if that fails the
        // forward stops before anything is sent.
        String audioBinval = resolveForwardAudioBinval(localPath);
        if (StringUtils.isBlank(audioBinval)) {
            logger.warn("skip forward audio roomId={} msgId={} reason=audio_binval_unavailable source={}",
                    targetRoom == null ? null : targetRoom.getRoomId(),
                    bubble.getMsgId(),
                    localPath);
            return false;
        }
        // The bubble's file-size field holds the duration; anything other than plain digits
        // becomes "0".
        String duration = normalizeForwardAudioDuration(bubble.getFileSize());

        // Reuses the bubble's own msgId when it has one, and builds a fresh send id for this copy;
        // the content is flagged as a forward.
        String originalMsgId = resolveForwardAudioMsgId(bubble);
        String sendId = buildMessageId();

        Message message = new Message();
        ChatImgAtt.setMessage(targetRoom, message);
        MsgAudioContent content = new MsgAudioContent(audioBinval, "", originalMsgId, duration);
        content.setSendId(sendId);
        content.setForward(1);
        message.setBody(content.toXML());

        String stanzaId = sendStanza(targetRoom, message);
        if (stanzaId == null) {
            return false;
        }
        message.setStanzaId(stanzaId);
        message.setFrom(BelieveManager.getSessionManager().getJID());

        // Unlike the notice senders, a persistence exception here is not caught and goes up to
        // forwardToTargetRoom.
        CivetRosterItem rosterItem = resolveForwardRosterItem(targetRoom);
        ChatChannel chatChannel = ChatPersist.persistAudioMessage(
                targetRoom.getRoomId(),
                message,
                localPath,
                duration,
                "",
                null,
                rosterItem);
        if (chatChannel != null) {
            ChatBelieve.updateChannelUI(chatChannel, true, true);
        }
        runOnFx(() -> targetRoom.addOutgoingForwardedAudioMessage(stanzaId, localPath, duration));
        logger.info("FORWARD_AUDIO sent roomId={} stanzaId={} source={} msgId={} sendId={} duration={} bodyLength={}",
                targetRoom.getRoomId(),
                stanzaId,
                localPath,
                originalMsgId,
                sendId,
                duration,
                StringUtils.length(message.getBody()));
        return true;
    }

    private static boolean forwardVideo(ChatRoomController targetRoom, MessageBubble bubble)
            throws IOException, SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        // Video is forwarded by reference: no media bytes are sent, only an id taken from the URL,
        // a PNG preview of the bubble's image and the size in bytes.
        String mediaUrl = StringUtils.defaultString(bubble.getContent()).trim();
        if (mediaUrl.isEmpty()) {
            return false;
        }

        Message message = new Message();
        ChatImgAtt.setMessage(targetRoom, message);
        String messageId = buildMessageId();
        MsgVideoContent content = new MsgVideoContent();
        String uuid = extractUuidFromMediaUrl(mediaUrl);
        content.setUuid(uuid);
        content.setMsgId(messageId);
        content.setBinval(resolvePreviewBase64(bubble.getImageContent()));
        // The size label is turned into bytes, for example "2 MB" becomes 2097152; an unparseable
        // label becomes 0.
        content.setFileSize(String.valueOf(parseFileSizeBytes(bubble.getFileSize())));
        message.setBody(content.toXML());
        // Video always gets the event-notification request and active chat state, whether or not
        // the room is a group.
        MessageEventManager.addNotificationsRequests(message, true, false, false, true);
        message.addExtension(new ChatStateExtension(ChatState.active));

        String stanzaId = sendStanza(targetRoom, message);
        if (stanzaId == null) {
            return false;
        }
        message.setStanzaId(stanzaId);
        ChatImgAtt.saveSendedInfor(targetRoom, message, "video", null);
        runOnFx(() -> targetRoom.addOutgoingForwardedVideoMessage(stanzaId, mediaUrl, bubble.getImageContent(), bubble.getFileSize()));
        return true;
    }

    private static boolean forwardVcard(ChatRoomController targetRoom, MessageBubble bubble)
            throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        // In vCard bubbles the file-size field holds the shared JID, the file title the nickname
        // and the content the head image URL; the forward is refused only when both JID and head
        // URL are empty.
        String jid = StringUtils.defaultString(bubble.getFileSize()).trim();
        String nickname = StringUtils.defaultString(bubble.getFileTitle()).trim();
        String headUrl = StringUtils.defaultString(bubble.getContent()).trim();
        if (jid.isEmpty() && headUrl.isEmpty()) {
            return false;
        }

        Message message = new Message();
        ChatImgAtt.setMessage(targetRoom, message);
        String messageId = buildMessageId();
        // The thread id is the first 9 hex characters of a random UUID with its dashes removed.
        message.setThread(UUID.randomUUID().toString().replace("-", "").substring(0, 9));
        MsgVcardContent content = new MsgVcardContent();
        content.setMsgId(messageId);
        content.setJid(jid);
        // The same JID string goes into both the JID and JID_domain fields.
        content.setJid_domain(jid);
        content.setNickName(nickname);
        content.setCivetId("");
        content.setHeadUrl(normalizeVcardHeadUrl(headUrl));
        content.setVcardType(0);
        // The body is built by toVcardXml in this class rather than by the content object.
        message.setBody(toVcardXml(content));
        message.addExtension(new ChatStateExtension(ChatState.active));

        logger.info("FORWARD_VCARD out roomId={} to={} jid={} nickname={} headUrl={} bodyLength={}",
                targetRoom.getRoomId(),
                targetRoom.getEntityRoomId(),
                jid,
                nickname,
                content.getHeadUrl(),
                StringUtils.length(message.getBody()));

        String stanzaId = sendStanza(targetRoom, message);
        if (stanzaId == null) {
            return false;
        }
        logger.info("FORWARD_VCARD sent roomId={} stanzaId={}", targetRoom.getRoomId(), stanzaId);
        message.setStanzaId(stanzaId);
        message.setFrom(BelieveManager.getSessionManager().getJID());
        // The persisted vCard keeps the JID, nickname and the head URL as adjusted by
        // normalizeVcardHeadUrl.
        VcardMsgContent persistVcard = new VcardMsgContent();
        persistVcard.setJid(jid);
        persistVcard.setNickname(nickname);
        persistVcard.setHeadUrl(content.getHeadUrl());
        ChatPersist.persistVcardMessage(targetRoom.getRoomId(), message, persistVcard, null, null);
        logger.info("FORWARD_VCARD persist roomId={} stanzaId={} jid={} nickname={} headUrl={}",
                targetRoom.getRoomId(),
                stanzaId,
                jid,
                nickname,
                content.getHeadUrl());
        runOnFx(() -> targetRoom.addOutgoingForwardedVcardMessage(
                stanzaId,
                content.getHeadUrl(),
                nickname,
                jid));
        return true;
    }

    private static boolean forwardDocument(ChatRoomController targetRoom, MessageBubble bubble)
            throws IOException, SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        // The content is the document URL; an empty one sends nothing.
        String mediaUrl = StringUtils.defaultString(bubble.getContent()).trim();
        if (mediaUrl.isEmpty()) {
            return false;
        }

        Message message = new Message();
        ChatImgAtt.setMessage(targetRoom, message);
        String messageId = buildMessageId();
        // The byte count is parsed from the size label, and the label itself is kept too; the
        // title falls back to the last path segment of the URL.
        long fileSizeBytes = parseFileSizeBytes(bubble.getFileSize());
        MsgDocContent docContent = new MsgDocContent(
                mediaUrl,
                fileSizeBytes,
                bubble.getFileSize(),
                StringUtils.defaultIfBlank(bubble.getFileTitle(), extractFilename(mediaUrl)),
                messageId
        );
        // 依 bubble.getFileWatermark() 判定：1 = secure doc（sdoc），0 或其他 = 一般 doc
        docContent.setType(bubble.getFileWatermark() == 1 ? "sdoc" : "doc");
        // Only a watermark value of exactly 1 carries over; every other value is sent as 0.
        docContent.setWatermark(bubble.getFileWatermark() == 1 ? 1 : 0);
        message.setBody(docContent.toXML());
        // Group rooms get the notification request and active chat state, as for merge-forwards.
        if (targetRoom.isGroup()) {
            MessageEventManager.addNotificationsRequests(message, true, false, false, true);
            message.addExtension(new ChatStateExtension(ChatState.active));
        }

        String stanzaId = sendStanza(targetRoom, message);
        if (stanzaId == null) {
            return false;
        }

        // As with images, the saved message has the URL as body, while the document content object
        // goes along separately.
        Message persistMessage = new Message();
        ChatImgAtt.setMessage(targetRoom, persistMessage);
        persistMessage.setStanzaId(stanzaId);
        persistMessage.setBody(mediaUrl);
        ChatImgAtt.saveSendedInfor(targetRoom, persistMessage, "doc", docContent);
        runOnFx(() -> targetRoom.addOutgoingForwardedDocumentMessage(
                stanzaId,
                mediaUrl,
                StringUtils.defaultIfBlank(bubble.getFileTitle(), extractFilename(mediaUrl)),
                bubble.getFileSize(),
                docContent.getWatermark()));
        return true;
    }

    private static boolean forwardMap(ChatRoomController targetRoom, MessageBubble bubble)
            throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        // The map bubble's raw content is re-sent unchanged as the body.
        String rawBody = StringUtils.defaultString(bubble.getContent()).trim();
        if (rawBody.isEmpty()) {
            return false;
        }

        Message message = new Message();
        ChatImgAtt.setMessage(targetRoom, message);
        message.setBody(rawBody);
        String stanzaId = sendStanza(targetRoom, message);
        if (stanzaId == null) {
            return false;
        }
        message.setStanzaId(stanzaId);
        message.setFrom(BelieveManager.getSessionManager().getJID());
        // Map content is parsed back out of the sent message after its id and sender are set, then
        // persisted.
        MapContent mapContent = MapContent.geMapContent(message);
        ChatChannel chatChannel = ChatPersist.persistMapMessage(targetRoom.getRoomId(), message, mapContent, "", null, null);
        if (chatChannel != null) {
            ChatBelieve.updateChannelUI(chatChannel, true, true);
        }
        runOnFx(() -> targetRoom.addOutgoingForwardedMapMessage(stanzaId, rawBody));
        return true;
    }

    /**
     * Sends one stanza and returns its id, or null on an ordinary error. A dead connection
     * requests a reconnect and throws NotConnectedException, as does a connection that is still
     * down within 200ms after sending, polled every 10ms. Because the connection was checked just
     * before sending, the loop usually ends at once. On success the id is added to the
     * recent-stanza cache. Interrupts and NotConnectedException are rethrown; other exceptions are
     * logged and give null, which the callers treat as failure.
     */
    private static String sendStanza(ChatRoomController targetRoom, Message message)
            throws SmackException.NotConnectedException, InterruptedException {
        if (message == null || targetRoom == null) {
            return null;
        }

        if (!ChatBelieve.verifyActiveConnectionForSend()) {
            ChatBelieve.notifyConnectionLostAndReconnect();
            throw new SmackException.NotConnectedException();
        }

        String stanzaId = message.getStanzaId();
        try {
            BelieveManager.getConnection().sendStanza(message);

            // Verify connection confirmed send state
            long sendTime = System.currentTimeMillis();
            final long CONFIRM_TIMEOUT = 200L;
            while (!ChatBelieve.verifyActiveConnectionForSend() && (System.currentTimeMillis() - sendTime) < CONFIRM_TIMEOUT) {
                Thread.sleep(10);
            }

            if (!ChatBelieve.verifyActiveConnectionForSend()) {
                logger.warn("[Forward] stanza send confirmation failed - connection lost stanzaId={}", stanzaId);
                throw new SmackException.NotConnectedException();
            }

            BelieveManager.getMessageCacheManager().addRecentStanzaIds(stanzaId);
            logger.debug("[Forward] stanza sent and confirmed stanzaId={}", stanzaId);
            return stanzaId;
        } catch (SmackException.NotConnectedException ex) {
            logger.error("[Forward] stanza send failed - connection error stanzaId={}", stanzaId);
            throw ex;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            logger.error("[Forward] stanza send interrupted stanzaId={}", stanzaId);
            throw ex;
        } catch (Exception ex) {
            logger.error("[Forward] stanza send error stanzaId={}", stanzaId, ex);
            return null;
        }
    }

    /**
     * Notice bubbles with a non-blank file title forward that title; everything else forwards the
     * content. A null bubble gives an empty string.
     */
    private static String resolveForwardText(MessageBubble bubble) {
        if (bubble == null) {
            return "";
        }
        String messageType = StringUtils.defaultString(bubble.getMessageType()).trim().toLowerCase();
        if ("notice".equals(messageType) && StringUtils.isNotBlank(bubble.getFileTitle())) {
            return normalizeForwardTextContent(bubble.getFileTitle());
        }
        return normalizeForwardTextContent(bubble.getContent());
    }

    /**
     * A null input becomes empty; the text is passed through UnicodeUtils.decodeIfUnicode and then
     * stripped of inline markup by ChatChannelUtils.
     */
    static String normalizeForwardTextContent(String content) {
        String normalized = UnicodeUtils.decodeIfUnicode(StringUtils.defaultString(content), 1);
        return ChatChannelUtils.stripInlineMarkup(normalized);
    }

    /**
     * An explicit message type wins, lowercased. Otherwise the file URL, or the content when the
     * URL is blank, is examined: a merge-forward body gives "mergeforward", an advertisement or
     * channel-notice payload gives "notice", and anything else gives "" which forwardToTargetRoom
     * sends as text.
     */
    static String resolveForwardMessageType(MessageBubble bubble) {
        String explicitType = StringUtils.defaultString(bubble == null ? null : bubble.getMessageType()).trim().toLowerCase();
        if (StringUtils.isNotBlank(explicitType)) {
            return explicitType;
        }

        String payload = StringUtils.defaultString(bubble == null ? null : bubble.getFileUrl()).trim();
        String content = StringUtils.defaultString(bubble == null ? null : bubble.getContent()).trim();
        String candidate = StringUtils.defaultIfBlank(payload, content);

        if (MergeForwardMessageSupport.isMergeForwardBody(candidate)) {
            return "mergeforward";
        }
        if (ChatRevChannel.isAdvertisementPayload(candidate) || ChatRevChannel.isChannelNoticePayload(candidate)) {
            return "notice";
        }
        return "";
    }

    /**
     * A non-blank file URL is returned without checking its shape; the content is returned only
     * when it is recognised as an advertisement or channel-notice payload.
     */
    private static String resolveForwardNoticePayload(MessageBubble bubble) {
        if (bubble == null) {
            return "";
        }
        String payload = StringUtils.defaultString(bubble.getFileUrl()).trim();
        if (StringUtils.isNotBlank(payload)) {
            return payload;
        }
        String content = StringUtils.defaultString(bubble.getContent()).trim();
        if (ChatRevChannel.isAdvertisementPayload(content) || ChatRevChannel.isChannelNoticePayload(content)) {
            return content;
        }
        return "";
    }

    /**
     * Only an all-digit string passes. Example: " 1200 " gives "1200", while "", "1.2" and "-5"
     * all give "0".
     */
    static String normalizeForwardAudioDuration(String durationMs) {
        String normalized = StringUtils.defaultString(durationMs).trim();
        if (normalized.matches("\\d+")) {
            return normalized;
        }
        return "0";
    }

    /**
     * Strips any query string, takes the text after the last dot, lowercases it and keeps it only
     * if it is one of six audio extensions. Example: "voice.M4A?x=1" gives "m4a", "clip." gives ""
     * and "song.flac" gives "". A dot inside a directory name gives a suffix with a slash, which
     * is not on the list and so gives "".
     */
    static String resolveAudioSuffix(String source) {
        String normalized = StringUtils.defaultString(source).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        int queryIndex = normalized.indexOf('?');
        if (queryIndex >= 0) {
            normalized = normalized.substring(0, queryIndex);
        }
        int dotIndex = normalized.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex == normalized.length() - 1) {
            return "";
        }
        String suffix = normalized.substring(dotIndex + 1).toLowerCase();
        return switch (suffix) {
            case "m4a", "amr", "mp3", "wav", "ogg", "aac" -> suffix;
            default -> "";
        };
    }

    /**
     * Falls back to a freshly built message id when the bubble has no usable msgId.
     */
    private static String resolveForwardAudioMsgId(MessageBubble bubble) {
        String msgId = bubble == null ? "" : StringUtils.defaultString(bubble.getMsgId()).trim();
        return msgId.isEmpty() ? buildMessageId() : msgId;
    }

    private static String resolveForwardAudioBinval(String source) {
        String normalized = StringUtils.defaultString(source).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        try {
            byte[] audioBytes;
            if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
                try (InputStream stream = new URL(normalized).openStream()) {
                    audioBytes = stream.readAllBytes();
                }
            } else {
                audioBytes = Files.readAllBytes(Path.of(normalized));
            }
            return Base64.getEncoder().encodeToString(audioBytes);
        } catch (Exception ex) {
            logger.warn("forward audio binval build failed source={}", normalized, ex);
            return "";
        }
    }

    /**
     * A roster item is only looked up for one-to-one rooms whose id does not start with "public_";
     * groups, public rooms and lookup failures give null.
     */
    private static CivetRosterItem resolveForwardRosterItem(ChatRoomController targetRoom) {
        if (targetRoom == null || targetRoom.isGroup() || targetRoom.getRoomId().startsWith("public_")) {
            return null;
        }
        try {
            return BelieveManager.getSessionManager().getCivetRosterItem(targetRoom.getBareJid());
        } catch (Exception ex) {
            logger.debug("resolveForwardRosterItem failed roomId={}", targetRoom.getRoomId(), ex);
            return null;
        }
    }

    /**
     * Blank ids are ignored, and any failure in the sync is logged at debug level only.
     */
    private static void safeRefreshRoomPreviewFromDb(String roomId) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        try {
            ChatChannelUtils.syncRoomOrderFromMessageDb(roomId);
        } catch (Exception ex) {
            logger.debug("[Forward] syncRoomOrderFromMessageDb skipped roomId={} reason={}",
                    roomId, ex.toString());
        }
    }

    /**
     * Prefers the image already loaded in the bubble, re-encoded as PNG. Otherwise it downloads
     * from the bubble's URL and converts through ImageFromUrl.image2Base64 with the arguments
     * shown. A null stream or empty URL gives ""; IO errors propagate to forwardImage.
     */
    private static String resolveImageBase64(MessageBubble bubble) throws IOException {
        String previewBase64 = resolvePreviewBase64(bubble == null ? null : bubble.getImageContent());
        if (StringUtils.isNotBlank(previewBase64)) {
            logger.info("[Forward] using cached image preview, size={}", previewBase64.length());
            return previewBase64;
        }

        String mediaUrl = bubble == null ? "" : StringUtils.defaultString(bubble.getContent()).trim();
        if (mediaUrl.isEmpty()) {
            logger.warn("[Forward] image URL is empty in bubble");
            return "";
        }

        try (InputStream stream = ImageFromUrl.getImageStream(mediaUrl)) {
            if (stream != null) {
                String base64 = ImageFromUrl.image2Base64(stream, 800, 600, 0.3f);
                logger.info("[Forward] downloaded and converted image from URL, url={} base64Size={}", mediaUrl, base64 == null ? 0 : base64.length());
                return base64;
            }
            logger.warn("[Forward] failed to get image stream from URL, url={}", mediaUrl);
        }
        return "";
    }

    /**
     * Converts the FX image to an AWT image, writes it as PNG and base64-encodes the bytes; null
     * gives "".
     */
    private static String resolvePreviewBase64(Image image) throws IOException {
        if (image == null) {
            return "";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", baos);
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    /**
     * Turns a size label into bytes with 1024-based units, case-insensitively. The checks go GB,
     * MB, KB and then plain B, since every label ends in B. Examples: "1.5 MB" gives 1572864,
     * "2kb" gives 2048, "512 B" gives 512. A fractional byte count, an unknown unit or any
     * unparseable number gives 0.
     */
    private static long parseFileSizeBytes(String fileSizeLabel) {
        String normalized = StringUtils.defaultString(fileSizeLabel).trim().toUpperCase();
        if (normalized.isEmpty()) {
            return 0L;
        }
        try {
            if (normalized.endsWith("GB")) {
                return (long) (Double.parseDouble(normalized.replace("GB", "").trim()) * 1024D * 1024D * 1024D);
            }
            if (normalized.endsWith("MB")) {
                return (long) (Double.parseDouble(normalized.replace("MB", "").trim()) * 1024D * 1024D);
            }
            if (normalized.endsWith("KB")) {
                return (long) (Double.parseDouble(normalized.replace("KB", "").trim()) * 1024D);
            }
            if (normalized.endsWith("B")) {
                return Long.parseLong(normalized.replace("B", "").trim());
            }
        } catch (Exception ex) {
            logger.debug("parseFileSizeBytes failed fileSizeLabel={}", fileSizeLabel, ex);
        }
        return 0L;
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none; a query
     * string is not removed.
     */
    private static String extractFilename(String mediaUrl) {
        String normalized = StringUtils.defaultString(mediaUrl);
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    /**
     * Removes the fixed media-host prefix, in its https or http form, leaving a relative path; any
     * other value is only trimmed.
     */
    private static String normalizeVcardHeadUrl(String headUrl) {
        String normalized = StringUtils.defaultString(headUrl).trim();
        if (normalized.startsWith("https://media.example/")) {
            return normalized.substring("https://media.example/".length());
        }
        if (normalized.startsWith("http://media.example/")) {
            return normalized.substring("http://media.example/".length());
        }
        return normalized;
    }

    /**
     * A value that is not an http(s) URL is returned trimmed as the id. For the fixed media host
     * the path after the host is returned. For other URLs, the text after the last ".com/" is used
     * when present, so a .com host with path a/b.mp4 gives a/b.mp4; otherwise the whole URL is
     * returned.
     */
    private static String extractUuidFromMediaUrl(String mediaUrl) {
        if (StringUtils.isEmpty(mediaUrl)) {
            return "";
        }

        String url = StringUtils.trim(mediaUrl);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return url;
        }

        if (url.startsWith("https://media.example/")) {
            return url.substring("https://media.example/".length());
        } else if (url.startsWith("http://media.example/")) {
            return url.substring("http://media.example/".length());
        }

        int lastSlash = url.lastIndexOf('/');
        int comIndex = url.lastIndexOf(".com/");
        if (lastSlash > 0 && comIndex >= 0) {
            String afterDomain = url.substring(comIndex + 5);
            if (!afterDomain.isEmpty()) {
                return afterDomain;
            }
        }

        return url;
    }

    /**
     * Writes the vCard elements in a fixed order with LEVEL fixed at 0. Only the nickname is
     * escaped with escapeForCData and wrapped in CDATA; the other fields are concatenated
     * directly, with nulls turned into empty strings.
     */
    private static String toVcardXml(MsgVcardContent content) {
        return "<content>"
                + "<TYPE>vcard</TYPE>"
                + "<LEVEL>0</LEVEL>"
                + "<MSGID>" + StringUtils.defaultString(content.getMsgId()) + "</MSGID>"
                + "<JID>" + StringUtils.defaultString(content.getJid()) + "</JID>"
                + "<JID_domain>" + StringUtils.defaultString(content.getJid_domain()) + "</JID_domain>"
                + "<NICKNAME><![CDATA[" + XMLUtils.escapeForCData(StringUtils.defaultString(content.getNickName())) + "]]></NICKNAME>"
                + "<CIVETID>" + StringUtils.defaultString(content.getCivetId()) + "</CIVETID>"
                + "<HEADURL>" + StringUtils.defaultString(content.getHeadUrl()) + "</HEADURL>"
                + "<VCARDTYPE>" + content.getVcardType() + "</VCARDTYPE>"
                + "</content>";
    }

    /**
     * Message ids take the form username, underscore, random UUID.
     */
    private static String buildMessageId() {
        return BelieveManager.getSessionManager().getUsername() + "_" + UUID.randomUUID();
    }

    /**
     * Shows the channel title, or its id when the title is blank.
     */
    private static String resolveChannelTitle(ChatChannel channel) {
        if (channel == null) {
            return "";
        }
        return StringUtils.defaultIfBlank(channel.getTitle(), channel.getId());
    }

    /**
     * Filter predicate for the Forward destination chooser.
     * - Non-group chats: always eligible.
     * - Groups carrying the removed-group image marker: hidden.
     * - Other groups: hidden when {@link ChatChannelUtils#shouldMarkAsRemoved} says so;
     *   kept if that check fails.
     */
    private static boolean isForwardEligibleChannel(ChatChannel channel) {
        // A null channel is never offered as a forward target.
        if (channel == null) {
            return false;
        }
        if (!channel.isGroup()) {
            return true;
        }
        if ("__REMOVED_GROUP__".equals(channel.getImg())) {
            return false;
        }
        try {
            return !ChatChannelUtils.shouldMarkAsRemoved(channel);
        } catch (Exception ex) {
            logger.warn("isForwardEligibleChannel failed roomId={}", channel.getId(), ex);
            return true;
        }
    }

    /**
     * Shows the contact name, or its JID string when the name is blank.
     */
    private static String resolveContactTitle(ContactItem contact) {
        if (contact == null) {
            return "";
        }
        return StringUtils.defaultIfBlank(contact.getName(), contact.getStrJid());
    }

    /**
     * Loads contacts on the CompletableFuture default async pool and applies the result on the FX
     * thread. Both outcomes mark contacts as loaded, restore the empty-list placeholder and rerun
     * reloadItems, so a failed load shows an empty contacts list and is not retried while this
     * dialog is open.
     */
    private static void loadContactsAsync(List<ContactItem> contacts,
                                          boolean[] contactsLoaded,
                                          Runnable reloadItems,
                                          Label placeholderLabel) {
        CompletableFuture
                .supplyAsync(MessageForwardSupport::loadContacts)
                .thenAccept(loadedContacts -> Platform.runLater(() -> {
                    contacts.clear();
                    contacts.addAll(loadedContacts);
                    contactsLoaded[0] = true;
                    placeholderLabel.setText(localized("no.record", "無"));
                    reloadItems.run();
                }))
                .exceptionally(ex -> {
                    logger.error("load forward contacts failed", ex);
                    Platform.runLater(() -> {
                        contactsLoaded[0] = true;
                        placeholderLabel.setText(localized("no.record", "無"));
                        reloadItems.run();
                    });
                    return null;
                });
    }

    /**
     * Converts the roster into contact items for the current user, drops group header rows and
     * sorts by displayed title, ignoring case. Any failure gives an empty list.
     */
    private static List<ContactItem> loadContacts() {
        try {
            RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
            return ContactsUtils.rosterBelieveToContact(rosterBelieve, BelieveManager.getSessionManager().getUsername())
                    .stream()
                    .filter(contact -> contact != null && !contact.isGroupTitle())
                    .sorted(Comparator.comparing(MessageForwardSupport::resolveContactTitle, String.CASE_INSENSITIVE_ORDER))
                    .toList();
        } catch (Exception ex) {
            logger.error("loadContacts failed", ex);
            return List.of();
        }
    }

    /**
     * Width is 150 plus the widest channel title at size 14 or channel id at size 11, clamped to a
     * maximum of 720 or the owner width minus 48, whichever is smaller but not below 420, and
     * never below 420 overall. Example: owner 1000 and widest text 300 give 450; owner 400 gives
     * 420.
     */
    private static double computeDialogWidth(List<ChatChannel> channels, Window owner) {
        double maxTextWidth = 0;
        for (ChatChannel channel : channels) {
            maxTextWidth = Math.max(maxTextWidth, measureTextWidth(resolveChannelTitle(channel), Font.font(14)));
            maxTextWidth = Math.max(maxTextWidth, measureTextWidth(StringUtils.defaultString(channel.getId()), Font.font(11)));
        }
        double ownerWidth = owner == null || owner.getWidth() <= 0 ? DIALOG_MAX_WIDTH : owner.getWidth();
        double computedWidth = 150 + maxTextWidth;
        double maxAllowed = Math.min(DIALOG_MAX_WIDTH, Math.max(DIALOG_MIN_WIDTH, ownerWidth - 48));
        return Math.max(DIALOG_MIN_WIDTH, Math.min(maxAllowed, computedWidth));
    }

    /**
     * Measures with a detached Text node and rounds up to whole pixels.
     */
    private static double measureTextWidth(String text, Font font) {
        Text helper = new Text(StringUtils.defaultString(text));
        helper.setFont(font);
        return Math.ceil(helper.getLayoutBounds().getWidth());
    }

    /**
     * Chooses the light or dark main-window stylesheet from the classpath.
     */
    private static String getThemeStylesheet(boolean isLightMode) {
        return MessageForwardSupport.class.getResource(isLightMode ? "/mainwindows/MainWindows.css" : "/mainwindows/MainWindows-dark.css").toExternalForm();
    }

    /**
     * Extract JID (lowercase, without resource part) from a ChatChannel or ContactItem.
     * Conference and public rooms (public_ prefix) are returned as-is.
     * For other JIDs, missing domain is derived from the session or a fallback.
     */
    private static String resolveTargetId(Object target) {
        if (target == null) {
            return "";
        }
        String jidStr = null;
        if (target instanceof ChatChannel ch) {
            jidStr = ch.getId();
        } else if (target instanceof ContactItem ct) {
            jidStr = ct.getStrJid();
        }
        if (StringUtils.isBlank(jidStr)) {
            return "";
        }
        // Unicode escapes are decoded and the id lowercased first, so selection and lookup compare
        // normalized strings.
        String s = UnicodeUtils.decodeIfUnicode(jidStr.trim(), 1).toLowerCase();
        // Strip resource part (e.g. "user@domain/resource" -> "user@domain")
        if (s.contains("/")) {
            s = s.substring(0, s.indexOf("/"));
        }
        // Conference and public rooms are returned as-is
        if (s.contains("@conference.") || s.startsWith("public_")) {
            return s;
        }
        // Without an @, the whole string is the node and a domain is added below.
        String node = s;
        String domain = "";
        if (s.contains("@")) {
            node = s.substring(0, s.indexOf("@"));
            domain = s.substring(s.indexOf("@") + 1).toLowerCase();
        }
        // The domain is taken from the user's own bare JID, then from the session's server
        // address, then from a fixed fallback. Example: "Alice/phone" with own JID "me@d" becomes
        // "alice@d".
        if (StringUtils.isBlank(domain)) {
            try {
                String self = BelieveManager.getSessionManager().getStrUserBareJid();
                if (self != null && self.contains("@")) {
                    domain = self.substring(self.indexOf("@") + 1).toLowerCase();
                } else {
                    DomainBareJid server = BelieveManager.getSessionManager().getServerAddress();
                    if (server != null) {
                        domain = server.toString().toLowerCase();
                    }
                }
            } catch (Exception ex) {
                logger.debug("Forward target domain lookup failed; using the default domain fallback", ex);
            }
            if (StringUtils.isBlank(domain)) {
                domain = "openfire.example";
            }
        }
        return node + "@" + domain;
    }

    /**
     * Display name for either target kind; any other object gives "".
     */
    private static String resolveTargetTitle(Object target) {
        if (target instanceof ChatChannel channel) {
            return resolveChannelTitle(channel);
        }
        if (target instanceof ContactItem contact) {
            return resolveContactTitle(contact);
        }
        return "";
    }

    /**
     * The subtitle used for search is the normalized JID.
     */
    private static String resolveTargetSubtitle(Object target) {
        return resolveTargetId(target);
    }

    /**
     * Installs a new predicate each time, which makes the FilteredList re-evaluate every item. The
     * keyword is trimmed and lowercased; an empty keyword shows all non-null items, otherwise an
     * item stays when its title or JID contains the keyword.
     */
    private static void applySearchFilter(FilteredList<Object> filteredItems, String keyword) {
        String normalized = StringUtils.trimToEmpty(keyword).toLowerCase();
        filteredItems.setPredicate(target -> {
            if (target == null) {
                return false;
            }
            if (normalized.isEmpty()) {
                return true;
            }
            String title = resolveTargetTitle(target).toLowerCase();
            String subtitle = resolveTargetSubtitle(target).toLowerCase();
            return title.contains(normalized) || subtitle.contains(normalized);
        });
    }

    /**
     * Uses the translation when it is non-blank, otherwise the given fallback text.
     */
    private static String localized(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        return StringUtils.isBlank(value) ? fallback : value;
    }

    /**
     * Font stack for the session's current language code.
     */
    private static String resolveForwardDialogFontStack() {
        return FontManager.getFontStackForLanguage(resolveCurrentLanguageCode());
    }

    /**
     * Applies the font stack to each given node; a null or empty argument list does nothing.
     */
    private static void applyForwardDialogFontStack(String fontStack, Node... nodes) {
        if (nodes == null || nodes.length == 0) {
            return;
        }
        for (Node node : nodes) {
            forceFontOnNode(node, fontStack);
        }
    }

    /**
     * Merges the font into the node's existing inline style instead of replacing it, then applies
     * it to the text nodes under it; a blank stack changes nothing.
     */
    private static void forceFontOnNode(Node node, String fontStack) {
        if (node == null || StringUtils.isBlank(fontStack)) {
            return;
        }
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    /**
     * Lowercased with the root locale so the result does not depend on the system locale; null
     * gives "".
     */
    private static String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }

    /** Resolve channel avatar; caches the resolved image on the channel. */
    private static Image resolveChannelAvatar(ChatChannel channel) {
        // Lookup order: the image already stored on the channel, then ChatHeadUtils, then the
        // session icon cache, then the default avatar. Only a ChatHeadUtils result is stored back
        // on the channel, and a failure there is logged before the cache is tried.
        if (channel == null) {
            return BelieveManager.getSessionManager().getDefaultAvatarImage();
        }
        if (channel.getImgAvatar() != null) {
            return channel.getImgAvatar();
        }
        try {
            Image resolved = ChatHeadUtils.getChatHead(channel.isGroup(), channel.getId(), channel.getImg());
            if (resolved != null) {
                channel.setImgAvatar(resolved);
                return resolved;
            }
        } catch (Exception ex) {
            logger.warn("resolve forward channel avatar failed roomId={} img={}", channel.getId(), channel.getImg(), ex);
        }
        Image cached = BelieveManager.getSessionManager().getCacheImageIconIfPresent(channel.getId());
        return cached != null ? cached : BelieveManager.getSessionManager().getDefaultAvatarImage();
    }

    /**
     * Keys the session icon cache by the unescaped JID when a Jid object is present, else by the
     * JID string; a null contact gives null.
     */
    private static Image resolveContactAvatar(ContactItem contact) {
        if (contact == null) {
            return null;
        }
        String jidKey = contact.getJid() != null ? contact.getJid().asUnescapedString() : contact.getStrJid();
        return BelieveManager.getSessionManager().getCacheImageIcon(jidKey, contact.getAvatarPath());
    }

    /**
     * Builds the confirmation-dialog entry for one target; a missing target or blank title shows
     * the JID, and a missing avatar shows the default image.
     */
    private static MessageShareConfirmationDialog.Recipient toConfirmationRecipient(
            Object target,
            String fallbackId) {
        String name = target == null ? fallbackId : resolveTargetTitle(target);
        Image avatar = null;
        if (target instanceof ChatChannel channel) {
            avatar = resolveChannelAvatar(channel);
        } else if (target instanceof ContactItem contact) {
            avatar = resolveContactAvatar(contact);
        }
        if (avatar == null) {
            avatar = BelieveManager.getSessionManager().getDefaultAvatarImage();
        }
        return new MessageShareConfirmationDialog.Recipient(
                StringUtils.defaultIfBlank(name, fallbackId),
                avatar);
    }

    // ==================== Batch Multi-Message Forward ====================

    /**
     * Show forward dialog for batch multi-message selection.
     * Each selected message is forwarded separately to every chosen target.
     */
    public static void showForwardDialog(ChatRoomController sourceRoom, List<MessageBubble> bubbles) {
        // Opens the share layout first, with quick targets and no initial selection; each bubble
        // is forwarded separately.
        showForwardDialog(sourceRoom, bubbles, false);
    }

    /**
     * Show merge forward dialog for batch message selection.
     * Differs from multi-message forward in that all selected messages
     * are merged into a single mergeforward message and sent once per target.
     */
    public static void showMergeForwardDialog(ChatRoomController sourceRoom, List<MessageBubble> bubbles) {
        // Same entry as the multi-message share, but all bubbles go into one merge-forward message
        // per target.
        showForwardDialog(sourceRoom, bubbles, true);
    }

    /**
     * Always starts in the share layout with nothing selected.
     */
    private static void showForwardDialog(ChatRoomController sourceRoom,
                                          List<MessageBubble> bubbles,
                                          boolean mergeMode) {
        showForwardDialog(sourceRoom, bubbles, mergeMode, true, Set.of());
    }

    /**
     * Batch dialog with two layouts. With showQuickTargets the dialog shows a header, up to seven
     * recent targets plus a More button and a favourite action; otherwise it shows the searchable
     * list like the single-message dialog. More closes this dialog and reopens it in the list
     * layout with the current selection. Nothing happens when the bubble list is empty or the
     * source room is not in a scene, and there is no success callback.
     */
    private static void showForwardDialog(ChatRoomController sourceRoom,
                                          List<MessageBubble> bubbles,
                                          boolean mergeMode,
                                          boolean showQuickTargets,
                                          Set<String> initialSelectedJids) {
        if (sourceRoom == null || bubbles == null || bubbles.isEmpty()
                || sourceRoom.getRootNode() == null
                || sourceRoom.getRootNode().getScene() == null) {
            return;
        }

        Set<String> selectedJids = new LinkedHashSet<>();
        final int MAX_FORWARD_TARGETS = 9;
        // The carried-over selection drops blank ids and keeps at most nine, in the set's
        // iteration order; More passes an ordered set.
        if (initialSelectedJids != null) {
            initialSelectedJids.stream()
                    .filter(StringUtils::isNotBlank)
                    .limit(MAX_FORWARD_TARGETS)
                    .forEach(selectedJids::add);
        }
        List<ChatChannel> channels;
        try {
            channels = ChatChannelDAO.findAllOrderByTimeDesc().stream()
                    .filter(channel -> channel != null && !ChatChannelUtils.isChannel(channel))
                    .filter(MessageForwardSupport::isForwardEligibleChannel)
                    .toList();
        } catch (SQLException ex) {
            logger.error("load forward targets failed", ex);
            return;
        }

        // Owner and height come from the source room's window, with the scene height used when the
        // window reports no height.
        Stage owner = (Stage) sourceRoom.getRootNode().getScene().getWindow();
        double dialogHeight = owner.getHeight() > 0 ? owner.getHeight()
                : sourceRoom.getRootNode().getScene().getHeight();
        double dialogWidth = computeDialogWidth(channels, owner);

        Stage dialog = new Stage();
        dialog.initOwner(owner);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setTitle(BelieveManager.getI18nUtil().get("message.forwardItem"));

        boolean isLightMode = !"dark".equals(BelieveManager.getSessionManager().getStyleMode());
        String dialogFontStack = resolveForwardDialogFontStack();

        // The share layout uses the share title and an extra style class; the list layout uses the
        // friend-selection title.
        Label titleLabel = new Label(showQuickTargets
                ? localized("message.share.targets", "\u9078\u64c7\u5206\u4eab\u5c0d\u8c61")
                : localized("message.chatroomGroupAdd.selectFriend", "\u9078\u64c7\u597d\u53cb"));
        titleLabel.getStyleClass().add("dialog-name-label");
        if (showQuickTargets) {
            titleLabel.getStyleClass().add("message-share-target-title");
        }
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setAlignment(Pos.CENTER);

        Label switchLabel = new Label(localized("select.from.address.book", "從通訊錄中選擇"));
        switchLabel.getStyleClass().add("dialog-location-label");
        Label chevronLabel = new Label(">");
        chevronLabel.getStyleClass().add("dialog-location-label");
        Region switchSpacer = new Region();
        HBox.setHgrow(switchSpacer, Priority.ALWAYS);
        HBox switchRow = new HBox(10, switchLabel, switchSpacer, chevronLabel);
        switchRow.getStyleClass().add("search-box");
        switchRow.setAlignment(Pos.CENTER_LEFT);
        switchRow.setMaxWidth(Double.MAX_VALUE);
        switchRow.setPadding(new Insets(12, 14, 12, 14));

        // From here to the search listener the list part matches the single-message dialog:
        // mixed-type items, lazily loaded contacts and the same cell rendering and nine-target
        // limit.
        ObservableList<Object> items = FXCollections.observableArrayList(channels);
        FilteredList<Object> filteredItems = new FilteredList<>(items, target -> true);
        List<ContactItem> contacts = new ArrayList<>();
        boolean[] contactsLoaded = new boolean[]{false};
        String[] mode = new String[]{MODE_RECENT};

        TextField searchField = new TextField();
        searchField.setPromptText(localized("search", "搜尋"));
        searchField.setMaxWidth(Double.MAX_VALUE);
        searchField.getStyleClass().add("search-field");
        HBox searchBox = new HBox(searchField);
        searchBox.getStyleClass().add("search-box");
        searchBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(searchField, Priority.ALWAYS);

        Runnable[] updateForwardButtonHolder = new Runnable[]{null};
        ListView<Object> listView = new ListView<>();
        listView.setItems(filteredItems);
        listView.setFocusTraversable(false);
        listView.setMaxWidth(Double.MAX_VALUE);
        listView.setMaxHeight(Double.MAX_VALUE);
        listView.setStyle("-fx-selection-bar: transparent; -fx-selection-bar-non-focused: transparent;");
        Label placeholderLabel = new Label(localized("no.record", "無"));
        placeholderLabel.getStyleClass().add("list-cell-description");
        listView.setPlaceholder(placeholderLabel);

        listView.setCellFactory(list -> new ListCell<>() {
            private final ImageView avatar = new ImageView();
            private final Label name = new Label();
            private final Circle outerCircle = new Circle(9, Color.TRANSPARENT);
            private final Circle innerCircle = new Circle(4, Color.TRANSPARENT);
            private final StackPane indicator = new StackPane(outerCircle, innerCircle);
            private final Region spacer = new Region();
            private final VBox textBox = new VBox(4, name);
            private final HBox row = new HBox(10, avatar, textBox, spacer, indicator);

            {
                setPrefWidth(0);
                setMaxWidth(Double.MAX_VALUE);
                avatar.setFitWidth(36);
                avatar.setFitHeight(36);
                avatar.setPreserveRatio(true);
                indicator.setMinSize(24, 24);
                indicator.setPrefSize(24, 24);
                indicator.setMaxSize(24, 24);

                name.getStyleClass().add("list-cell-title");
                name.setStyle(FontManager.mergeFontStyle(name.getStyle(), dialogFontStack));
                name.setTextOverrun(OverrunStyle.ELLIPSIS);
                name.setMaxWidth(Double.MAX_VALUE);
                textBox.setAlignment(Pos.CENTER_LEFT);
                textBox.setPrefHeight(36);
                textBox.setMinHeight(36);
                textBox.setMinWidth(0);
                textBox.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(spacer, Priority.ALWAYS);
                HBox.setHgrow(textBox, Priority.ALWAYS);

                row.getStyleClass().add("dialog-item");
                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(8, 12, 8, 12));
                row.setMinWidth(0);
                row.setMaxWidth(Double.MAX_VALUE);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setText(null);
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setStyle("-fx-background-color: transparent;");
                    return;
                }
                avatar.setVisible(true);
                indicator.setVisible(true);

                if (item instanceof ChatChannel channel) {
                    name.setText(resolveChannelTitle(channel));
                    avatar.setImage(resolveChannelAvatar(channel));
                } else if (item instanceof ContactItem contact) {
                    name.setText(resolveContactTitle(contact));
                    avatar.setImage(resolveContactAvatar(contact));
                }

                // Checked and limit states are read from selectedJids on every update, which keeps
                // reused cells correct.
                String itemJid = resolveTargetId(item);
                boolean isChecked = itemJid != null && !itemJid.isEmpty() && selectedJids.contains(itemJid);
                boolean atLimit = selectedJids.size() >= MAX_FORWARD_TARGETS && !isChecked;
                updateRowState(isChecked, atLimit);

                Object currentItem = item;
                row.setOnMouseClicked(event -> {
                    if (currentItem == null) {
                        return;
                    }
                    String jid = resolveTargetId(currentItem);
                    if (jid == null || jid.isEmpty()) {
                        logger.debug("[BelieveTrace][Forward][AC8] item has no JID, skip toggle");
                        return;
                    }
                    if (selectedJids.contains(jid)) {
                        selectedJids.remove(jid);
                        logger.debug("[BelieveTrace][Forward][AC8] deselect jid={} size={}", jid, selectedJids.size());
                    } else {
                        // The selection limit is checked again before a new JID is added.
                        if (selectedJids.size() >= MAX_FORWARD_TARGETS) {
                            logger.debug("[BelieveTrace][Forward][MultiSelect] max limit reached size={}", MAX_FORWARD_TARGETS);
                            return;
                        }
                        selectedJids.add(jid);
                        logger.debug("[BelieveTrace][Forward][AC8] select jid={} size={}", jid, selectedJids.size());
                    }
                    // Refreshes all visible rows so the limit dimming follows the new selection
                    // count.
                    listView.refresh();
                    if (updateForwardButtonHolder[0] != null) {
                        updateForwardButtonHolder[0].run();
                    }
                    event.consume();
                });
                setGraphic(row);
            }

            @Override
            public void updateSelected(boolean selected) {
                super.updateSelected(false);
            }

            private void updateRowState(boolean selected, boolean disabled) {
                Color borderColor;
                if (selected) {
                    borderColor = Color.web("#4852E3");
                } else if (disabled) {
                    borderColor = Color.web(isLightMode ? "#E0E0E0" : "#5A5A5A");
                } else {
                    borderColor = Color.web(isLightMode ? "#B7B7B7" : "#8D8D8D");
                }
                outerCircle.setStroke(borderColor);
                outerCircle.setStrokeWidth(2);
                innerCircle.setFill(selected ? Color.web("#4852E3") : Color.TRANSPARENT);

                row.getStyleClass().remove("list-cell-selected");
                if (selected) {
                    row.getStyleClass().add("list-cell-selected");
                }
                row.setOpacity(disabled ? 0.4 : 1.0);
                row.setMouseTransparent(disabled);
                row.setStyle(disabled ? "-fx-cursor: default;" : "-fx-cursor: hand;");
            }
        });

        Runnable reloadItems = () -> {
            items.setAll(MODE_CONTACTS.equals(mode[0]) ? contacts : channels);
            applySearchFilter(filteredItems, searchField.getText());
            listView.refresh();
            switchLabel.setText(MODE_CONTACTS.equals(mode[0])
                    ? localized("select.from.recent.chat", "返回最近聊天")
                    : localized("select.from.address.book", "從通訊錄中選擇"));
        };
        reloadItems.run();

        switchRow.setOnMouseClicked(event -> {
            if (MODE_CONTACTS.equals(mode[0])) {
                mode[0] = MODE_RECENT;
                reloadItems.run();
            } else {
                mode[0] = MODE_CONTACTS;
                // Contacts are loaded once per dialog; later switches reuse them.
                if (contactsLoaded[0]) {
                    reloadItems.run();
                } else {
                    items.clear();
                    applySearchFilter(filteredItems, searchField.getText());
                    placeholderLabel.setText(localized("message.loading", "載入中..."));
                    loadContactsAsync(contacts, contactsLoaded, reloadItems, placeholderLabel);
                }
            }
        });

        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            applySearchFilter(filteredItems, newVal);
            listView.refresh();
        });
        VBox.setVgrow(listView, Priority.ALWAYS);

        // The recent-target pane exists in both layouts but is visible and managed only in the
        // share layout, so in the list layout it takes no space.
        Label recentTitle = new Label(localized("message.share.recent", "\u6700\u8fd1\u5c0d\u8c61"));
        recentTitle.getStyleClass().add("message-share-recent-title");
        GridPane recentGrid = new GridPane();
        recentGrid.setHgap(12);
        recentGrid.setVgap(12);
        recentGrid.getStyleClass().add("message-share-recent-grid");
        VBox recentPane = new VBox(12, recentTitle, recentGrid);
        recentPane.getStyleClass().add("message-share-recent-pane");
        recentPane.setVisible(showQuickTargets);
        recentPane.setManaged(showQuickTargets);

        Region actionDivider = new Region();
        actionDivider.setMinHeight(1);
        actionDivider.setPrefHeight(1);
        actionDivider.setMaxHeight(1);
        actionDivider.getStyleClass().add("message-share-target-divider");

        // Favourite action shown under the recent targets; updateForwardButton hides it once any
        // target is selected.
        SVGPath favoriteGlyph = SVGIconUtils.createFavoriteIcon();
        favoriteGlyph.getStyleClass().add("message-share-action-glyph");
        StackPane favoriteIcon = new StackPane(favoriteGlyph);
        favoriteIcon.setMinSize(48, 48);
        favoriteIcon.setPrefSize(48, 48);
        favoriteIcon.setMaxSize(48, 48);
        favoriteIcon.getStyleClass().add("message-share-action-icon");
        Label favoriteLabel = new Label(localized("message.favoriteItem", "\u6536\u85cf"));
        favoriteLabel.getStyleClass().add("message-share-action-label");
        VBox favoriteContent = new VBox(7, favoriteIcon, favoriteLabel);
        favoriteContent.setAlignment(Pos.TOP_CENTER);
        Button favoriteAction = new Button();
        favoriteAction.setGraphic(favoriteContent);
        favoriteAction.setAccessibleText(favoriteLabel.getText());
        favoriteAction.setPrefSize(104, 88);
        favoriteAction.getStyleClass().add("message-share-action-button");
        HBox quickActions = new HBox(favoriteAction);
        quickActions.setAlignment(Pos.CENTER_LEFT);
        quickActions.getStyleClass().add("message-share-quick-actions");
        VBox actionSection = new VBox(actionDivider, quickActions);
        actionSection.getStyleClass().add("message-share-action-section");
        actionSection.setVisible(showQuickTargets);
        actionSection.setManaged(showQuickTargets);

        // Closes the dialog first, then on a later FX pulse passes a copy of the bubbles to the
        // source room's favourite handler.
        favoriteAction.setOnAction(event -> {
            dialog.close();
            Platform.runLater(() -> sourceRoom.favoriteMessagesFromShare(new ArrayList<>(bubbles)));
        });

        // Seven shortcuts plus More fill two rows of four.
        final int maxRecentTargets = 7;
        // The rebuild runnable sits in a holder so each shortcut's handler can call it again to
        // redraw the grid after a toggle.
        Runnable[] rebuildRecentTargetsHolder = new Runnable[]{null};
        rebuildRecentTargetsHolder[0] = () -> {
            // The grid is rebuilt from scratch, so checkmarks always reflect the current
            // selection.
            recentGrid.getChildren().clear();
            int position = 0;
            // Takes the first seven recent channels in list order, newest first.
            for (ChatChannel channel : channels.stream().limit(maxRecentTargets).toList()) {
                String targetId = resolveTargetId(channel);
                String targetName = resolveTargetTitle(channel);
                boolean selected = targetId != null && selectedJids.contains(targetId);
                ImageView avatar = new ImageView(resolveChannelAvatar(channel));
                avatar.setFitWidth(52);
                avatar.setFitHeight(52);
                avatar.setPreserveRatio(false);
                avatar.setSmooth(true);
                // A circle of radius 26 centred at (26, 26) clips the 52 by 52 avatar to a round
                // shape.
                avatar.setClip(new Circle(26, 26, 26));
                StackPane avatarShell = new StackPane(avatar);
                avatarShell.setMinSize(56, 56);
                avatarShell.setPrefSize(56, 56);
                avatarShell.setMaxSize(56, 56);
                avatarShell.getStyleClass().add("message-share-target-avatar");
                if (selected) {
                    avatarShell.getStyleClass().add("selected");
                    Label checked = new Label("\u2713");
                    checked.getStyleClass().add("message-share-target-check");
                    StackPane.setAlignment(checked, Pos.BOTTOM_RIGHT);
                    avatarShell.getChildren().add(checked);
                }
                Label name = new Label(StringUtils.defaultIfBlank(targetName, targetId));
                name.setTextOverrun(OverrunStyle.ELLIPSIS);
                name.setMaxWidth(92);
                name.getStyleClass().add("message-share-target-name");
                VBox content = new VBox(7, avatarShell, name);
                content.setAlignment(Pos.TOP_CENTER);
                Button shortcut = new Button();
                shortcut.setGraphic(content);
                shortcut.setAccessibleText(name.getText());
                shortcut.setPrefSize(104, 92);
                shortcut.getStyleClass().add("message-share-target-shortcut");
                if (selected) {
                    shortcut.getStyleClass().add("selected");
                }
                // Targets without a JID get a disabled shortcut.
                shortcut.setDisable(StringUtils.isBlank(targetId));
                // Toggles the target; at nine selected a new target is quietly ignored, since
                // shortcuts are not dimmed the way list rows are.
                shortcut.setOnAction(event -> {
                    if (selectedJids.contains(targetId)) {
                        selectedJids.remove(targetId);
                    } else if (selectedJids.size() < MAX_FORWARD_TARGETS) {
                        selectedJids.add(targetId);
                    }
                    if (updateForwardButtonHolder[0] != null) {
                        updateForwardButtonHolder[0].run();
                    }
                    rebuildRecentTargetsHolder[0].run();
                });
                // Position n goes to column n%4 and row n/4. Example: the sixth shortcut, at
                // position 5, lands in column 1, row 1.
                recentGrid.add(shortcut, position % 4, position / 4);
                position++;
            }

            Label moreGlyph = new Label("\u2022\u2022\u2022");
            moreGlyph.getStyleClass().add("message-share-target-more-glyph");
            StackPane moreIcon = new StackPane(moreGlyph);
            moreIcon.setMinSize(56, 56);
            moreIcon.setPrefSize(56, 56);
            moreIcon.setMaxSize(56, 56);
            moreIcon.getStyleClass().add("message-share-target-more-icon");
            Label moreName = new Label(localized("message.share.target.more", "\u66f4\u591a"));
            moreName.getStyleClass().add("message-share-target-name");
            VBox moreContent = new VBox(7, moreIcon, moreName);
            moreContent.setAlignment(Pos.TOP_CENTER);
            Button moreButton = new Button();
            moreButton.setGraphic(moreContent);
            moreButton.setAccessibleText(moreName.getText());
            moreButton.setPrefSize(104, 92);
            moreButton.getStyleClass().add("message-share-target-shortcut");
            // Carries copies of the bubbles and selection into a fresh list-layout dialog opened
            // on a later FX pulse, after this one has closed.
            moreButton.setOnAction(event -> {
                List<MessageBubble> bubbleSnapshot = new ArrayList<>(bubbles);
                Set<String> selectedSnapshot = new LinkedHashSet<>(selectedJids);
                dialog.close();
                Platform.runLater(() -> showForwardDialog(
                        sourceRoom, bubbleSnapshot, mergeMode, false, selectedSnapshot));
            });
            // More always takes the next grid cell; with three recent targets it sits at column 3,
            // row 0.
            recentGrid.add(moreButton, position % 4, position / 4);
        };
        // The grid is only built in the share layout.
        if (showQuickTargets) {
            rebuildRecentTargetsHolder[0].run();
        }

        // The share layout uses close and share labels and header styling; the list layout uses
        // the cancel and confirm pair with fixed widths.
        Button cancelButton = new Button(showQuickTargets
                ? localized("message.share.close", "\u95dc\u9589")
                : localized("message.chatroomGroup.cancelBtn", "取消"));
        Button forwardButton = new Button(showQuickTargets
                ? localized("message.shareItem", "\u5206\u4eab")
                : localized("message.chatroomGroup.confirmBtn", "確認"));
        forwardButton.setDisable(true);
        if (showQuickTargets) {
            cancelButton.getStyleClass().add("message-share-target-close");
            forwardButton.getStyleClass().add("message-share-target-submit");
            cancelButton.setMinWidth(72);
            forwardButton.setMinWidth(88);
            cancelButton.setPrefHeight(40);
            forwardButton.setPrefHeight(40);
        } else {
            cancelButton.setPrefWidth(160);
            forwardButton.setPrefWidth(160);
            cancelButton.setStyle("-fx-background-color: derive(-fx-base, 12%); -fx-text-fill: -fx-text-base-color; -fx-font-size: 15px; -fx-background-radius: 6;");
            forwardButton.getStyleClass().add("modal-close-button");
            forwardButton.setPrefHeight(36);
        }

        // Keeps the button state, title and favourite section in step with the selection count. In
        // the share layout the count appears in both the title and the share button, and the
        // favourite section only shows while nothing is selected. In the list layout the title is
        // reset and the count appears only on the confirm button.
        Runnable updateForwardButton = () -> {
            int count = selectedJids.size();
            forwardButton.setDisable(count == 0);
            boolean showQuickActions = showQuickTargets && count == 0;
            actionSection.setVisible(showQuickActions);
            actionSection.setManaged(showQuickActions);
            if (showQuickTargets) {
                titleLabel.setText(count > 0
                        ? MessageFormat.format(
                                localized("message.share.targets.count", "\u9078\u64c7\u5206\u4eab\u5c0d\u8c61\uff08{0}\uff09"),
                                count)
                        : localized("message.share.targets", "\u9078\u64c7\u5206\u4eab\u5c0d\u8c61"));
                forwardButton.setText(count > 0
                        ? MessageFormat.format(
                                localized("message.share.send.count", "\u5206\u4eab\uff08{0}\uff09"),
                                count)
                        : localized("message.shareItem", "\u5206\u4eab"));
            } else {
                titleLabel.setText(localized("message.chatroomGroupAdd.selectFriend", "選擇好友"));
                forwardButton.setText(count > 0
                        ? MessageFormat.format(
                                localized("message.forward.confirm.count", "確認 ({0})"),
                                count)
                        : localized("message.chatroomGroup.confirmBtn", "確認"));
            }
        };
        updateForwardButtonHolder[0] = updateForwardButton;
        // Run once at once because a selection carried over through More may already be non-empty.
        updateForwardButton.run();

        cancelButton.setOnAction(event -> dialog.close());
        // Same snapshot and confirmation flow as the single-message dialog, except that all
        // bubbles and the merge flag go to the confirmation view and to the worker.
        forwardButton.setOnAction(event -> {
            if (selectedJids.isEmpty()) {
                return;
            }

            Map<String, Object> jidToObjectSnapshot = new LinkedHashMap<>();
            for (ChatChannel ch : channels) {
                String jid = resolveTargetId(ch);
                if (jid != null && !jid.isEmpty()) {
                    jidToObjectSnapshot.putIfAbsent(jid, ch);
                }
            }
            for (ContactItem ct : contacts) {
                String jid = resolveTargetId(ct);
                if (jid != null && !jid.isEmpty()) {
                    jidToObjectSnapshot.putIfAbsent(jid, ct);
                }
            }

            List<String> selectedJidSnapshot = new ArrayList<>(selectedJids);
            List<MessageBubble> bubbleSnapshot = new ArrayList<>(bubbles);
            List<MessageShareConfirmationDialog.Recipient> recipientSnapshot = selectedJidSnapshot.stream()
                    .map(jid -> toConfirmationRecipient(jidToObjectSnapshot.get(jid), jid))
                    .toList();
            Optional<String> attachedMessage = MessageShareConfirmationDialog.show(
                    dialog, recipientSnapshot, bubbleSnapshot, mergeMode, isLightMode);
            if (attachedMessage.isEmpty()) {
                return;
            }
            dialog.close();
            String attachedTextSnapshot = attachedMessage.get();

            // Checks the connection once before the loop; if it is down, everything fails in one
            // notification and a reconnect is requested.
            submitForwardWork(() -> {
                if (!ChatBelieve.verifyActiveConnectionForSend()) {
                    logger.warn("[BelieveTrace][Forward][MultiSelect] connection lost before batch forward, count={} targets={}",
                            bubbleSnapshot.size(), selectedJidSnapshot.size());
                    runOnFx(() -> {
                        PromptBox.showNotification(
                                localized("message.forwardItem", "轉傳"),
                                localized("message.forward.all.fail", "轉傳失敗"), false, 300, 90);
                        ChatBelieve.notifyConnectionLostAndReconnect();
                    });
                    return;
                }
                int successCount = 0;
                int failureCount = 0;
                long t = System.currentTimeMillis();

                for (String jid : selectedJidSnapshot) {
                    Object target = jidToObjectSnapshot.get(jid);
                    if (target == null) {
                        failureCount++;
                        logger.warn("[BelieveTrace][Forward][AC8] target JID not found in snapshot jid={}", jid);
                        continue;
                    }
                    String targetId = resolveTargetId(target);
                    String targetTitle = resolveTargetTitle(target);
                    try {
                        int localSuccess = 0;
                        // Merge mode sends a single merge-forward per target, so one success is
                        // all that is expected.
                        if (mergeMode) {
                            logger.info("[BelieveTrace][Forward][MergeMessage] processing merged messages count={} target={}",
                                    bubbleSnapshot.size(), targetId);
                            if (forwardMergedToTarget(target, bubbleSnapshot)) {
                                localSuccess = 1;
                            }
                        } else {
                            // Each bubble is forwarded on its own, with its own room lookup and
                            // retries. Example: with three bubbles and two sent, localSuccess is 2
                            // of 3, so the note is skipped and the recipient counts as a failure.
                            for (int bidx = 0; bidx < bubbleSnapshot.size(); bidx++) {
                                MessageBubble bubble = bubbleSnapshot.get(bidx);
                                String bubbleType = resolveForwardMessageType(bubble);
                                logger.info("[BelieveTrace][Forward][MultiMessage] processing message bidx={} type={} msgId={}",
                                        bidx, bubbleType, bubble == null ? null : bubble.getMsgId());
                                if (forwardToTarget(target, bubble)) {
                                    localSuccess++;
                                }
                            }
                        }
                        int expectedSuccess = mergeMode ? 1 : bubbleSnapshot.size();
                        boolean contentComplete = localSuccess == expectedSuccess;
                        boolean recipientComplete = completeForwardWithOptionalNote(
                                contentComplete,
                                attachedTextSnapshot,
                                () -> forwardAttachedText(target, attachedTextSnapshot));
                        if (recipientComplete) {
                            successCount++;
                            logger.info("[BelieveTrace][Forward][{}] success roomId={} title={} messages={}",
                                    mergeMode ? "MergeMessage" : "MultiMessage", targetId, targetTitle, bubbleSnapshot.size());
                        } else if (localSuccess > 0) {
                            failureCount++;
                            logger.warn("[BelieveTrace][Forward][{}] partial roomId={} title={} success={}/{}",
                                    mergeMode ? "MergeMessage" : "MultiMessage", targetId, targetTitle, localSuccess, expectedSuccess);
                        } else {
                            failureCount++;
                            logger.warn("[BelieveTrace][Forward][{}] failed roomId={} title={}",
                                    mergeMode ? "MergeMessage" : "MultiMessage", targetId, targetTitle);
                        }
                    } catch (Exception ex) {
                        failureCount++;
                        logger.warn("[BelieveTrace][Forward][{}] error roomId={} title={}",
                                mergeMode ? "MergeMessage" : "MultiMessage", targetId, targetTitle, ex);
                    }
                }

                long elapsed = System.currentTimeMillis() - t;
                logger.info("[BelieveTrace][Forward][{}] done success={} fail={} elapsed={}ms",
                        mergeMode ? "MergeMessage" : "MultiMessage", successCount, failureCount, elapsed);

                // Only the notification is shown; the batch path has no success callback.
                String notificationMsg = buildForwardNotification(successCount, failureCount);
                runOnFx(() -> PromptBox.showNotification(
                        localized("message.forwardItem", "轉傳"), notificationMsg, false, 300, 90));
            });
        });

        VBox root;
        Node actionContainer;
        // The share layout puts close, title and share in a header above the recent pane and
        // favourite section, with no list. The list layout stacks title, switch row, search, list
        // and button bar.
        if (showQuickTargets) {
            BorderPane header = new BorderPane();
            header.setLeft(cancelButton);
            header.setCenter(titleLabel);
            header.setRight(forwardButton);
            header.setMinHeight(56);
            header.setPrefHeight(56);
            header.getStyleClass().add("message-share-target-header");
            Region divider = new Region();
            divider.setMinHeight(1);
            divider.setPrefHeight(1);
            divider.setMaxHeight(1);
            divider.getStyleClass().add("message-share-target-divider");

            // The share layout width is the computed width clamped between 520 and 620; for
            // example 420 becomes 520.
            double targetDialogWidth = Math.max(520, Math.min(620, dialogWidth));
            root = new VBox(header, divider, recentPane, actionSection);
            root.getStyleClass().addAll("popup-container", "message-share-target-dialog");
            root.setPrefWidth(targetDialogWidth);
            root.setMinWidth(targetDialogWidth);
            root.setMaxWidth(targetDialogWidth);
            root.setPrefHeight(460);
            root.setMinHeight(360);
            // The share layout's height may grow up to the owner height minus the padding, but its
            // maximum is never below 460.
            root.setMaxHeight(Math.max(460, dialogHeight - DIALOG_HEIGHT_PADDING));
            actionContainer = header;
        } else {
            HBox buttonBar = new HBox(12, cancelButton, forwardButton);
            buttonBar.setAlignment(Pos.CENTER);
            buttonBar.setMaxWidth(Double.MAX_VALUE);
            root = new VBox(10, titleLabel, switchRow, searchBox, listView, buttonBar);
            root.getStyleClass().add("popup-container");
            root.setPadding(new Insets(8));
            root.setPrefWidth(dialogWidth);
            root.setMinWidth(dialogWidth);
            root.setMaxWidth(dialogWidth);
            // Same height rule as the single-message dialog: owner height minus padding, at least
            // 320, fixed.
            root.setPrefHeight(Math.max(320, dialogHeight - DIALOG_HEIGHT_PADDING));
            root.setMinHeight(Math.max(320, dialogHeight - DIALOG_HEIGHT_PADDING));
            root.setMaxHeight(Math.max(320, dialogHeight - DIALOG_HEIGHT_PADDING));
            root.setStyle("-fx-background-color: -fx-base; -fx-background-radius: 6; -fx-border-radius: 6;");
            VBox.setVgrow(listView, Priority.ALWAYS);
            actionContainer = buttonBar;
        }

        // actionContainer is the header or the button bar, so the font reaches whichever one holds
        // the buttons; nodes absent from the share layout still receive it.
        applyForwardDialogFontStack(
                dialogFontStack,
                root,
                titleLabel,
                switchRow,
                switchLabel,
                chevronLabel,
                searchBox,
                searchField,
                listView,
                placeholderLabel,
                actionContainer,
                cancelButton,
                forwardButton
        );

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getThemeStylesheet(isLightMode));
        // Escape closes the dialog without forwarding.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                dialog.close();
            }
        });
        dialog.setScene(scene);
        ScrollBarUtils.applyCustomScrollBar(listView);
        dialog.showAndWait();
    }

    /**
     * Sends the optional note to a target as a standalone text message after its content has gone
     * through. A blank note counts as success without sending. The room is resolved again, which
     * may open it, and a blank stanza id or any exception gives false.
     */
    private static boolean forwardAttachedText(Object target, String text) {
        if (StringUtils.isBlank(text)) {
            return true;
        }
        try {
            ChatRoomController targetRoom = ensureTargetRoom(target);
            if (targetRoom == null) {
                return false;
            }
            String stanzaId = targetRoom.sendStandaloneTextMessage(text);
            if (StringUtils.isBlank(stanzaId)) {
                return false;
            }
            runOnFx(() -> targetRoom.addOutgoingForwardedTextMessage(stanzaId, text));
            return true;
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][Forward][AttachedText] failed target={}", resolveTargetId(target), ex);
            return false;
        }
    }

    /**
     * Forward merged messages to a single target room, with up to 3 attempts.
     * A missing room or failed send waits 200ms before the next attempt.
     */
    private static boolean forwardMergedToTarget(Object target, List<MessageBubble> bubbles) {
        // Unlike forwardToTarget this method has its own retry loop, and the merged body is built
        // again from the bubble list on every attempt.
        final int MAX_ATTEMPTS = 3;
        String targetId = resolveTargetId(target);

        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                // A missing room waits 200ms and tries again, or returns false on the last
                // attempt.
                ChatRoomController targetRoom = ensureTargetRoom(target);
                if (targetRoom == null) {
                    if (attempt < MAX_ATTEMPTS) {
                        Thread.sleep(200L);
                        continue;
                    }
                    return false;
                }

                String mergedBody = MergeForwardMessageSupport.buildMergeForwardXml(bubbles);
                Message message = new Message();
                ChatImgAtt.setMessage(targetRoom, message);
                message.setBody(mergedBody);
                // Group rooms get the same notification request and active chat state as single
                // merge-forwards.
                if (targetRoom.isGroup()) {
                    MessageEventManager.addNotificationsRequests(message, true, false, false, true);
                    message.addExtension(new ChatStateExtension(ChatState.active));
                }

                // A null id from sendStanza waits 200ms and retries; a NotConnectedException goes
                // to the generic catch below instead.
                String stanzaId = sendStanza(targetRoom, message);
                if (stanzaId == null) {
                    if (attempt < MAX_ATTEMPTS) {
                        Thread.sleep(200L);
                        continue;
                    }
                    return false;
                }
                message.setStanzaId(stanzaId);
                message.setFrom(BelieveManager.getSessionManager().getJID());

                // Persistence trouble is logged and skipped because the merged stanza was already
                // sent.
                try {
                    CivetRosterItem rosterItem = resolveForwardRosterItem(targetRoom);
                    ChatChannel chatChannel = ChatPersist.persistMergeForwardMessage(
                            targetRoom.getRoomId(), message, "", null, rosterItem);
                    if (chatChannel != null) {
                        ChatBelieve.updateChannelUI(chatChannel, true, true);
                    }
                } catch (Exception ex) {
                    logger.warn("[Forward][MergeMessage] list refresh skipped roomId={} stanzaId={} reason={}",
                            targetRoom.getRoomId(), stanzaId, ex.toString());
                }

                runOnFx(() -> targetRoom.addOutgoingForwardedMergeMessage(stanzaId, mergedBody));
                logger.info("[Forward][MergeMessage] sent roomId={} stanzaId={} targetId={} count={}",
                        targetRoom.getRoomId(), stanzaId, targetId,
                        bubbles == null ? 0 : bubbles.size());
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.error("[Forward][MergeMessage] interrupted targetId={}", targetId, e);
                return false;
            } catch (Exception ex) {
                // Other exceptions retry at once without the 200ms wait; after the last attempt
                // they are logged and the method returns false.
                if (attempt < MAX_ATTEMPTS) {
                    continue;
                }
                logger.error("[Forward][MergeMessage] failed targetId={} after {} attempts",
                        targetId, MAX_ATTEMPTS, ex);
            }
        }
        return false;
    }

    /**
     * Callback for executeWithRetry.
     */
    @FunctionalInterface
    interface ForwardAttempt {
        /**
         * Receives the 1-based attempt number; true ends the retries, while false or an exception
         * asks for another attempt until the last.
         */
        boolean execute(int attempt) throws Exception;
    }

}
