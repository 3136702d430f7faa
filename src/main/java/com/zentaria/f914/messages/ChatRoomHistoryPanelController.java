/*
 * Drives a JavaFX panel that searches one chat room's text history and jumps to a chosen message.
 * createPanel loads the FXML and calls loadData, which fetches up to 300 messages on a daemon
 * thread, keeps the text ones newest first and fills masterList. Typing restarts a 220 ms
 * debounce, after which runSearch scans up to 5000 messages off the FX thread and puts the matches
 * in filteredList, which updatePlaceholder turns into rows or an empty state. A generation counter
 * and the active-task fields make sure only the newest load or search writes results. Picking a
 * row runs onBack, then opens or reuses the room's controller and locates the message.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ChatManagers;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomHistoryPanelController {
	private static final Logger logger = LoggerFactory.getLogger(ChatRoomHistoryPanelController.class);
	/**
	 * Page size for the initial load, passed as the only limit to the two-argument findByRoomId in
	 * loadData.
	 */
	private static final int HISTORY_SEARCH_FETCH_LIMIT = 300;
	/**
	 * Passed as the last argument of findByRoomId in runSearch; a search can only match messages
	 * inside this candidate set.
	 */
	private static final int HISTORY_SEARCH_SCAN_LIMIT = 5000;
	/**
	 * Quiet period after the last keystroke before runSearch fires; every text change restarts it
	 * with playFromStart.
	 */
	private static final Duration HISTORY_SEARCH_DEBOUNCE = Duration.millis(220);
	private String roomId;
	@FXML
	private BorderPane rootPane; 
	@FXML
	private Button navigateBackButton;
	@FXML
	private ScrollPane scrollPane;
	@FXML
	private ScrollPane chathistoryscrollPane;     
	@FXML
	private Label titleLabel;
	@FXML
	private ImageView searchIcon;
	@FXML
	private HBox searchBox;
	@FXML
	private VBox emptyStateBox;     
	@FXML
	private Label noDataLabel; 
    @FXML
    private TextField searchField;     
    @FXML
    private VBox chatHistoryListContainer; 
    @FXML
    private ImageView emptyStateImage;
    /**
     * Latest raw text of the search field. The debounce handler and updatePlaceholder read it, and
     * it is passed to each row as the highlight keyword.
     */
    private String currentKeyword;
	private StackPane rightPane;
	private Runnable onBack;
	@FXML
	private List<MessageBelieveModel> chatHistoryList; 
	/**
	 * Holds the result of the last successful load; it is replaced as a whole with setAll.
	 */
	private ObservableList<MessageBelieveModel> masterList = FXCollections.observableArrayList();
	/**
	 * Rows currently shown for the search. It is cleared on a blank keyword, on each fresh load
	 * and when a search fails.
	 */
	private ObservableList<MessageBelieveModel> filteredList = FXCollections.observableArrayList(); 
	private final PauseTransition searchDebounce = new PauseTransition(HISTORY_SEARCH_DEBOUNCE);
	/**
	 * Bumped on every search start and every cancellation; a finished search whose captured value
	 * no longer matches is ignored.
	 */
	private final AtomicInteger searchGeneration = new AtomicInteger();
	private Task<List<MessageBelieveModel>> activeSearchTask;
	private Task<List<MessageBelieveModel>> activeLoadTask;

    public void setRightPane(StackPane rightPane) {
		this.rightPane = rightPane;
	}
    public void setOnBack(Runnable onBack) {
    	this.onBack = onBack;
    }
	@FXML
    public void initialize() { 
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        applyTheme(currentTheme);
		navigateBackButton.setOnAction(e -> {
			if (onBack != null) {
				onBack.run();
			}
		});
		titleLabel.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.History"));
		searchIcon.setImage(new Image(getClass().getResourceAsStream("/images/Search.png")));
		searchField.setPromptText(BelieveManager.getI18nUtil().get("search"));
		// Reads currentKeyword when the timer fires rather than capturing it per keystroke, so the
		// latest text is what gets searched.
		searchDebounce.setOnFinished(event -> runSearch(currentKeyword));
		searchField.textProperty().addListener((obs, oldText, newText) -> onSearchChanged(newText));  
        ThemeEventBus.addListener(this::applyTheme);
      	if (currentTheme == null) currentTheme = "light";
        ThemeEventBus.fireThemeChanged(currentTheme);  
        LanguageSettingsEventBus.addListener(this::onLanguageChanged);
        // Runs last, so its prompt key replaces the "search" prompt set above.
        updateLocaleAndFont();
    }  
	/**
	 * A blank keyword skips the debounce and cancels any running search at once, so a late result
	 * cannot repopulate the cleared list.
	 */
	private void onSearchChanged(String keyword) {
		currentKeyword = keyword;
		if (keyword == null || keyword.trim().isEmpty()) {
			searchDebounce.stop();
			cancelActiveSearchTask();
			filteredList.clear();
			updatePlaceholder();
			return;
		}
		searchDebounce.playFromStart();
	}
	private void runSearch(String keyword) {
		// Lowercased with the English locale, as is the message text in containsSearchKeyword,
		// which makes matching case-insensitive: "Hello" becomes "hello" and matches "say HELLO".
		String key = keyword == null ? "" : keyword.toLowerCase(Locale.ENGLISH).trim();
		if (key.isEmpty()) {
			return;
		}
		cancelActiveSearchTask();
		// Captured now, so a later loadData for another room does not change which room this task
		// scans.
		String targetRoomId = roomId;
		int generation = searchGeneration.incrementAndGet();
		Task<List<MessageBelieveModel>> task = new Task<>() {
			@Override
			protected List<MessageBelieveModel> call() throws Exception {
				if (StringUtils.isBlank(targetRoomId)) {
					return List.of();
				}
				List<MessageBelieveModel> candidates = MessageBelieveDAO.findByRoomId(targetRoomId, 1, HISTORY_SEARCH_SCAN_LIMIT);
				// After cancel() the filter drops the remaining messages to cut work short; a
				// cancelled Task fires neither the succeeded nor the failed handler.
				return candidates.stream()
						.filter(message -> !isCancelled())
						.filter(message -> containsSearchKeyword(message, key))
						.collect(Collectors.toList());
			}
		};
		activeSearchTask = task;
		// Results of a superseded search are discarded
		task.setOnSucceeded(event -> {
			// Both checks are needed. The generation catches a cancelActiveSearchTask call made
			// after this task started, and the identity check catches a newer task that replaced
			// activeSearchTask.
			if (generation != searchGeneration.get() || task != activeSearchTask) {
				return;
			}
			filteredList.setAll(task.getValue());
			updatePlaceholder();
		});
		task.setOnFailed(event -> {
			if (generation != searchGeneration.get() || task != activeSearchTask) {
				return;
			}
			logger.warn("search history failed roomId={} keyword={}", targetRoomId, key, task.getException());
			filteredList.clear();
			updatePlaceholder();
		});
		// A daemon thread, so an in-flight search does not keep the JVM alive at exit.
		Thread worker = new Thread(task, "chat-history-search-" + generation);
		worker.setDaemon(true);
		worker.start();
	}
	private void cancelActiveSearchTask() {
		// Increments even when no task is running. This invalidates a task that has finished but
		// whose succeeded handler has not yet run on the FX thread.
		searchGeneration.incrementAndGet();
		if (activeSearchTask != null && activeSearchTask.isRunning()) {
			activeSearchTask.cancel();
		}
	}
    /**
     * Three states: with no keyword the list and empty state are hidden; with a keyword but no
     * hits the not-found message shows; otherwise the rows are rebuilt.
     */
    private void updatePlaceholder() {
        boolean hasKeyword = currentKeyword != null && !currentKeyword.trim().isEmpty();
        boolean hasResult = filteredList != null && !filteredList.isEmpty();
        searchBox.setVisible(true); 
        if (!hasKeyword) {
        	emptyStateBox.setVisible(false); 
        	chatHistoryListContainer.setVisible(false);
        	chatHistoryListContainer.getChildren().clear();
        	return;
        } 
        if (!hasResult) { 
        	emptyStateBox.setVisible(true); 
        	chatHistoryListContainer.setVisible(false);
        	chatHistoryListContainer.getChildren().clear();
        	noDataLabel.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.HistoryContentNofound")); 
        	return;
        }        
        emptyStateBox.setVisible(false);  
        chatHistoryListContainer.setVisible(true);
        loadchatHistoryListData(filteredList);
	}
	/**
	 * Rebuilds every row from scratch on each call. A row that throws is logged and skipped, so
	 * the other rows still render.
	 */
	private void loadchatHistoryListData(List<MessageBelieveModel> list) {
        chatHistoryListContainer.getChildren().clear();  
        logger.info("loadchatHistoryListData list，數量：" + list.size() + "\n");
        for (MessageBelieveModel item : list) { 
            item.getBody();  
            String type = item.getMsgType(); 
            try {
            	// The refresh callback reloads the whole room, and the click callback opens the
            	// room at this message with the current keyword.
            	Node itemPanel = MessageAvatarPanelUtilController.createPanel(item, type, currentKeyword, this::refreshchatHistoryListData, () -> showChatRoomPanel(item, type, currentKeyword));
            	chatHistoryListContainer.getChildren().add(itemPanel);
            } catch (Exception e) {
            	LogSanitizer.logException(e);
            	logger.info("Type " + type + " Exception: RoomId:" + item.getRoomId() + "，errmsg:" + e.getMessage() + "\n");
            }
        }
	}
	/**
	 * Goes through loadData, which clears the results and reruns the search if a keyword is still
	 * typed.
	 */
	private void refreshchatHistoryListData() {
		loadData(roomId); 
	}
	public void updateLocaleAndFont() {
		titleLabel.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.History"));
		searchField.setPromptText(BelieveManager.getI18nUtil().get("message.chatroomGroup.HistoryContent"));
		applyChatRoomHistoryFontStackByLanguage();
	}	
	/**
	 * loadData starts its worker before setOnBack runs. If the FXML fails to load, a Label with an
	 * error text is returned in place of the panel.
	 */
	public static Node createPanel(double width, double height, String roomId, Runnable onBack) {
		try {
			LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
					ChatRoomHistoryPanelController.class.getResource("/messages/ChatRoomHistoryPanel.fxml")
					);
			BorderPane panel = loader.load();
			ChatRoomHistoryPanelController controller = loader.getController();
			controller.loadData(roomId);
			controller.setOnBack(onBack);
            return panel;
         } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label("載入 ChatRoomHistoryPanel 失敗");
         }
    } 
	/**
	 * Cancels the search and any earlier load first, so results for a previous room cannot land
	 * after the switch.
	 */
	public void loadData(String roomId) {
		logger.info("bindmyMessageSearch roomId:" + roomId);
	    this.roomId = roomId;
		cancelActiveSearchTask();
		if (activeLoadTask != null && activeLoadTask.isRunning()) {
			activeLoadTask.cancel();
		}
		String targetRoomId = roomId;
		Task<List<MessageBelieveModel>> loadTask = new Task<>() {
			@Override
			protected List<MessageBelieveModel> call() throws Exception {
				List<MessageBelieveModel> messageBelieveModels = MessageBelieveDAO.findByRoomId(targetRoomId, HISTORY_SEARCH_FETCH_LIMIT);
				logger.info("loadData messageBelieveModels，數量：" + messageBelieveModels.size() + "\n");
				List<MessageBelieveModel> textMessages = messageBelieveModels.stream()
						.filter(message -> !isCancelled())
						.filter(ChatRoomHistoryPanelController.this::isTextMessage)
						.collect(Collectors.toList());
				// Newest first. Comparator.comparing throws on a null date, which sends the task
				// to onFailed.
				textMessages.sort(Comparator.comparing(MessageBelieveModel::getDate).reversed());
				return textMessages;
			}
		};
		activeLoadTask = loadTask;
		loadTask.setOnSucceeded(event -> {
			// Only the latest load may apply its result.
			if (loadTask != activeLoadTask) {
				return;
			}
			chatHistoryList = loadTask.getValue();
			masterList.setAll(chatHistoryList);
			// A fresh load clears search results. With a keyword still typed, the search is run
			// again against the reloaded room.
			filteredList.clear();
			logger.info("loadData chatHistoryList，數量：" + chatHistoryList.size() + "\n");
			if (StringUtils.isBlank(currentKeyword)) {
				updatePlaceholder();
			} else {
				// Reruns the search so the typed keyword is matched against the reloaded room.
				runSearch(currentKeyword);
			}
		});
		loadTask.setOnFailed(event -> {
			if (loadTask != activeLoadTask) {
				return;
			}
			// On failure, masterList and filteredList keep their previous contents.
			logger.warn("load history failed roomId={}", targetRoomId, loadTask.getException());
		});
		Thread worker = new Thread(loadTask, "chat-history-load");
		worker.setDaemon(true);
		worker.start();
	}
	/**
	 * onBack runs first to leave this panel. The room work is queued with runLater, so it runs
	 * after the current event handler returns.
	 */
	public void showChatRoomPanel(MessageBelieveModel iMsg, String type, String keyword) { 
		if (iMsg == null) {
			return;
		}
		String targetMsgId = iMsg.getMsgId();
		if (onBack != null) {
			onBack.run(); 
		}
		logger.info("showChatRoomPanel roomId:{},targetMsgId:{}", this.roomId, targetMsgId);
		Platform.runLater(() -> {
			try {
				ChatManagers chatManager = BelieveManager.getChatManager();
				ChatRoomController controller = chatManager == null
						? null
						: (ChatRoomController) chatManager.getChatRoom(this.roomId);
				if (controller == null) {
					// Room not open yet: open it, then look it up again
					ChatChannel chatChannel = ChatChannelDAO.findById(this.roomId);
					String title = chatChannel == null ? this.roomId : chatChannel.getTitle();
					boolean isGroup = chatChannel != null && chatChannel.isGroup();
					// Opens the room in the main window's right pane, not in the rightPane field
					// of this controller.
					ChatBelieve.openChatRoom(this.roomId, title, isGroup, BelieveManager.getSessionManager().getMainWindowsController().getRightPane());
					// Looks the room up again; if opening did not register it, the warning below
					// returns without locating.
					controller = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(this.roomId);
				}
				if (controller == null) {
					logger.warn("showChatRoomPanel target room controller missing roomId={}", this.roomId);
					return;
				}
				controller.showChatRoom();
				// Brings the room to the front first, then scrolls to the message and highlights
				// the keyword.
				controller.locateMessageFromSearch(iMsg, keyword);
			} catch (Exception ex) {
				logger.error("showChatRoomPanel failed roomId={} targetMsgId={}", this.roomId, targetMsgId, ex);
			}
		});
	}
	public void applyTheme(String newTheme) {
		// Clearing first keeps a single theme sheet attached; any value other than "dark", null
		// included, picks the light sheet.
		rootPane.getStylesheets().clear();
		rootPane.getStylesheets().add(
				getClass().getResource("/messages/" + ("dark".equals(newTheme) ? "ChatRoomHistoryPanel-dark.css" : "ChatRoomHistoryPanel.css")).toExternalForm()
				);
	}
	private void onLanguageChanged(String newLanguageCode) {
		// Wrapped in runLater so the label and style updates happen on the FX thread, whichever
		// thread fires the event.
		Platform.runLater(this::updateLocaleAndFont);
	} 
	private void applyChatRoomHistoryFontStackByLanguage() {
		// Guards calls made before FXML injection.
		if (rootPane == null) return;
		try {
			String langCode = resolveCurrentLanguageCode();
			String fontStack = com.zentaria.f914.util.FontManager.getFontStackForLanguage(langCode);
			forceFontOnNode(rootPane, fontStack);
			forceFontOnNode(titleLabel, fontStack);
			forceFontOnNode(searchBox, fontStack); 
			forceFontOnNode(searchField, fontStack);
			forceFontOnNode(noDataLabel, fontStack);
			forceFontOnNode(emptyStateBox, fontStack);   
			forceFontOnNode(chatHistoryListContainer, fontStack);  
		} catch (Exception e) {
			logger.warn("[ChatRoomHistoryFont] apply language font stack failed", e);
		}
	}
	private void forceFontOnNode(Node node, String fontStack) {
		if (node == null) return;
		// Merges the font stack into the node's existing inline style, then pushes the family onto
		// the text nodes beneath it.
		node.setStyle(com.zentaria.f914.util.FontManager.mergeFontStyle(node.getStyle(), fontStack));
		com.zentaria.f914.util.FontManager.applyFontFamilyToTextNodes(node, fontStack);
	}
	private String resolveCurrentLanguageCode() { 
		String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
		// A null language gives an empty code, which is passed to FontManager as it is.
		if (langCode == null) return "";
		return langCode.trim().toLowerCase(Locale.ROOT);
	}

	private boolean containsSearchKeyword(MessageBelieveModel message, String key) {
		if (message == null || key == null || key.isEmpty()) {
			return false;
		}
		// Merge-forward bodies are never matched, even when their text contains the keyword.
		if (MergeForwardMessageSupport.isMergeForwardBody(message.getBody())) {
			return false;
		}
		String searchableText = extractSearchableText(message);
		return StringUtils.isNotBlank(searchableText) && searchableText.toLowerCase(Locale.ENGLISH).contains(key);
	}

	private String extractSearchableText(MessageBelieveModel message) {
		if (message == null) {
			return "";
		}
		// The parsed content type decides what is searchable. normal, replymsg and reply decode
		// their text, any other parsed type yields nothing, and only unparsed bodies fall back to
		// the raw body.
		Content effectiveContent = ChatBelieve.resolveEffectiveContent(message.getBody());
		String effectiveType = effectiveContent == null
				? ""
				: StringUtils.defaultString(effectiveContent.getTYPE()).trim().toLowerCase(Locale.ENGLISH);
		if ("normal".equals(effectiveType) || "replymsg".equals(effectiveType) || "reply".equals(effectiveType)) {
			return StringUtils.defaultString(ChatBelieve.decodeMessageText(effectiveContent));
		}
		if (effectiveContent != null) {
			return "";
		}

		// No parsed content: fall back to the raw body for plain text types
		String msgType = StringUtils.defaultString(message.getMsgType()).trim().toLowerCase(Locale.ENGLISH);
		if (!"text".equals(msgType)
				&& !"reply".equals(msgType)
				&& !"chat".equals(msgType)
				&& !"groupchat".equals(msgType)
				&& !"normal".equals(msgType)) {
			return "";
		}
		// Turns br tags into newlines, for example "a<BR/>b" into "a\nb", so a keyword such as
		// "br" does not match tag markup.
		return StringUtils.defaultString(message.getBody()).replaceAll("(?i)<br\\s*/?>", "\n");
	}

	/**
	 * Checked in order: merge-forward is rejected, a stored type in the non-text list is rejected,
	 * and text or reply is accepted. Next, a parsed content type of replymsg, reply or normal is
	 * accepted and any other non-blank parsed type is rejected. With no parsed type, only chat,
	 * groupchat or normal is accepted.
	 */
	private boolean isTextMessage(MessageBelieveModel message) {
		if (message == null) {
			return false;
		}
		if (MergeForwardMessageSupport.isMergeForwardBody(message.getBody())) {
			return false;
		}

		String msgType = message.getMsgType() == null
				? ""
				: message.getMsgType().trim().toLowerCase(Locale.ENGLISH);
		if (isNonTextStoredMsgType(msgType)) {
			return false;
		}
		if ("text".equals(msgType) || "reply".equals(msgType)) {
			return true;
		}

		String effectiveType = ChatBelieve.resolveMessageContentType(message.getBody());
		if ("replymsg".equals(effectiveType) || "reply".equals(effectiveType)) {
			return true;
		}
		if ("normal".equals(effectiveType)) {
			return true;
		}
		if (StringUtils.isNotBlank(effectiveType)) {
			return false;
		}
		return "chat".equals(msgType) || "groupchat".equals(msgType) || "normal".equals(msgType);
	}

	/**
	 * Exact matches only; the caller passes a trimmed, lowercased type, so "Image" matches as
	 * "image".
	 */
	private boolean isNonTextStoredMsgType(String msgType) {
		return "image".equals(msgType)
				|| "gif".equals(msgType)
				|| "audio".equals(msgType)
				|| "video".equals(msgType)
				|| "map".equals(msgType)
				|| "sharelocation".equals(msgType)
				|| "vcard".equals(msgType)
				|| "doc".equals(msgType)
				|| "mergeforward".equals(msgType)
				|| "advertisement".equals(msgType)
				|| "announcement".equals(msgType)
				|| "channcel_notice".equals(msgType)
				|| "notify".equals(msgType)
				|| "operate".equals(msgType)
				|| "webrtc".equals(msgType)
				|| "markdown".equals(msgType)
				|| "channel".equals(msgType)
				|| "unknown".equals(msgType);
	}
}
