/*
 * Builds and drives a modal JavaFX dialog where the user types an image prompt, may pick a style
 * chip, asks the remote API for images, and chooses one of up to four previews. Each network call
 * (style list, style thumbnails, generation, favorite toggles) runs as a Task on its own daemon
 * thread, and controls are updated only from the succeeded and failed handlers, which JavaFX runs
 * on the FX thread. show has to run first because it creates every control that the later methods
 * read. The selectedStyle and resultSummaryExpanded fields are shared between chip clicks,
 * generation and the result summary. Picking a tile writes its decoded bytes to a temporary file,
 * passes that file to the caller's consumer and closes the dialog.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.dao.FavoriteDAO;
import com.zentaria.f914.dao.FavoriteUtils;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.models.MsgImgContent;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ImageFromUrl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 圖片生成對話窗，負責 prompt 輸入、風格選擇、四宮格預覽與圖片選取。
 */
public final class ImageGenerationDialogSupport {

	private static final Logger logger = LoggerFactory.getLogger(ImageGenerationDialogSupport.class);

	/**
	 * Finds each inline data URI in the generation response: group 1 captures the subtype such as
	 * png or jpeg, and group 2 captures the base64 payload, which may span CR/LF line breaks
	 * because the class allows them.
	 */
	private static final Pattern DATA_IMAGE_PATTERN = Pattern
			.compile("data:image/([a-zA-Z0-9+.-]+);base64,([A-Za-z0-9+/=\\r\\n]+)");
	/**
	 * Built once when the class loads; maps normalized style aliases to i18n keys so that chips
	 * and the result summary can show a localized style name.
	 */
	private static final Map<String, String> STYLE_ALIAS_I18N_KEYS = buildStyleAliasI18nKeys();

	private final Stage owner;
	private final boolean darkMode;
	/**
	 * Receives the temp file of the picked image; when it is null, clicking a tile still writes
	 * the file and closes the dialog.
	 */
	private final Consumer<File> onImageSelected;

	private Stage dialogStage;
	private Label titleLabel;
	private TextArea promptArea;
	private Button generateButton;
	private Label statusLabel;
	private HBox stylePane;
	private ScrollPane styleScroll;
	private VBox resultSummaryBox;
	private Label resultCommandLabel;
	private Label resultConditionLabel;
	private Button resultSummaryToggleButton;
	private StackPane resultPane;
	private GridPane imageGrid;
	private ProgressIndicator progressIndicator;

	/**
	 * Style chosen by chip click and matched by object identity against each chip's user data;
	 * null means no style, and the style's prompt is otherwise appended to the request.
	 */
	private BelieveAPI.ImageGenerationStyle selectedStyle;
	/**
	 * Tracks whether the summary's command and condition labels are shown; the toggle button flips
	 * it through setResultSummaryExpanded.
	 */
	private boolean resultSummaryExpanded;

	public ImageGenerationDialogSupport(Stage owner, boolean darkMode, Consumer<File> onImageSelected) {
		this.owner = owner;
		this.darkMode = darkMode;
		this.onImageSelected = onImageSelected;
	}

	/**
	 * Creates a new stage on every call and reassigns every control field, so the instance only
	 * tracks the most recent dialog. With an owner the dialog is window-modal over it; without one
	 * it is an ordinary window. A null initialPrompt becomes an empty string.
	 */
	public void show(String initialPrompt) {
		dialogStage = new Stage();
		if (owner != null) {
			dialogStage.initOwner(owner);
			dialogStage.initModality(Modality.WINDOW_MODAL);
		}
		dialogStage.setTitle(i18n("message.imageGeneration.title", "圖片生成"));

		VBox root = buildContent(StringUtils.defaultString(initialPrompt));
		Scene scene = new Scene(root, 600, 700);
		// The stylesheet depends on darkMode; if the resource is missing, the scene simply runs
		// without it.
		URL stylesheet = getClass().getResource(darkMode ? "/messages/dark-theme.css" : "/messages/light-theme.css");
		if (stylesheet != null) {
			scene.getStylesheets().add(stylesheet.toExternalForm());
		}
		dialogStage.setScene(scene);
		dialogStage.setMinWidth(520);
		dialogStage.setMinHeight(560);
		dialogStage.show();
		// Runs after the current event, once the stage has been shown, and re-enables the prompt
		// area before focusing it.
		Platform.runLater(() -> {
			promptArea.setDisable(false);
			promptArea.setEditable(true);
			promptArea.requestFocus();
		});
		// Styles load only after the window is up; the style strip stays hidden until at least one
		// style arrives.
		loadStylesAsync();
	}

	/**
	 * 依現有聊天室樣式建立圖片生成內容。
	 */
	private VBox buildContent(String initialPrompt) {
		// Creates every control the rest of the class uses and stores them in fields. The style
		// strip, summary and result pane start invisible and unmanaged, so they take no layout
		// space until content exists.
		VBox root = new VBox(14);
		root.getStyleClass().addAll("chatroom", "image-generation-dialog");
		root.getStyleClass().add(resolvePlatformStyleClass());
		root.getStyleClass().add(darkMode ? "theme-dark" : "theme-light");
		root.setPadding(new Insets(18));

		titleLabel = new Label(i18n("message.imageGeneration.title", "圖片生成"));
		titleLabel.getStyleClass().add("image-generation-title");

		Button closeButton = new Button("×");
		closeButton.getStyleClass().addAll("composer-tool-button", "image-generation-close-button");
		closeButton.setOnAction(event -> dialogStage.close());

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox header = new HBox(10, titleLabel, spacer, closeButton);
		header.setAlignment(Pos.CENTER_LEFT);
		header.getStyleClass().add("image-generation-header");

		promptArea = new TextArea(initialPrompt);
		promptArea.getStyleClass().add("image-generation-prompt");
		promptArea.setPromptText(i18n("message.imageGeneration.prompt", "描述想生成的圖片"));
		promptArea.setEditable(true);
		promptArea.setDisable(false);
		promptArea.setWrapText(true);
		promptArea.setPrefRowCount(2);
		promptArea.setMinHeight(46);
		promptArea.setPrefHeight(52);
		promptArea.setMaxHeight(96);
		// Re-evaluates the Generate button on each edit, so a prompt that is empty or
		// whitespace-only keeps it disabled.
		promptArea.textProperty().addListener((obs, oldText, newText) -> refreshGenerateButtonState());
		VBox.setVgrow(promptArea, Priority.NEVER);

		stylePane = new HBox(10);
		stylePane.getStyleClass().add("image-generation-style-pane");
		stylePane.setAlignment(Pos.CENTER_LEFT);

		styleScroll = new ScrollPane(stylePane);
		styleScroll.getStyleClass().add("image-generation-style-scroll");
		styleScroll.setFitToHeight(true);
		styleScroll.setFitToWidth(false);
		styleScroll.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
		styleScroll.setVbarPolicy(ScrollBarPolicy.NEVER);
		// Horizontal wheel handling for this strip is added by bindStyleHorizontalScroll rather
		// than by the ScrollPane defaults.
		styleScroll.setPannable(true);
		styleScroll.setMinHeight(142);
		styleScroll.setPrefHeight(142);
		styleScroll.setVisible(false);
		styleScroll.setManaged(false);
		bindStyleHorizontalScroll();

		resultSummaryBox = buildResultSummaryBox();

		imageGrid = new GridPane();
		imageGrid.getStyleClass().add("image-generation-result-grid");
		imageGrid.setHgap(12);
		imageGrid.setVgap(12);
		imageGrid.setAlignment(Pos.CENTER);

		progressIndicator = new ProgressIndicator();
		progressIndicator.setMaxSize(42, 42);
		progressIndicator.setVisible(false);
		progressIndicator.setManaged(false);

		// The progress indicator is stacked over the grid, so it appears centered in the result
		// area while the grid is empty.
		resultPane = new StackPane(imageGrid, progressIndicator);
		resultPane.getStyleClass().add("image-generation-result-pane");
		resultPane.setVisible(false);
		resultPane.setManaged(false);
		VBox.setVgrow(resultPane, Priority.NEVER);

		statusLabel = new Label("");
		statusLabel.getStyleClass().add("image-generation-status");
		statusLabel.setMinHeight(22);

		generateButton = new Button(i18n("message.imageGeneration.generate", "生成"));
		generateButton.getStyleClass().addAll("image-generation-primary-button");
		generateButton.setOnAction(event -> generateImagesAsync());

		Button cancelButton = new Button(i18n("message.imageGeneration.cancel", "取消"));
		cancelButton.getStyleClass().add("image-generation-secondary-button");
		cancelButton.setOnAction(event -> dialogStage.close());

		Region actionSpacer = new Region();
		HBox.setHgrow(actionSpacer, Priority.ALWAYS);
		HBox actions = new HBox(10, actionSpacer, cancelButton, generateButton);
		actions.setAlignment(Pos.CENTER_RIGHT);
		actions.getStyleClass().add("image-generation-actions");

		// Only this body scrolls; the header with the close button and the footer with status and
		// actions stay fixed.
		VBox body = new VBox(16, promptArea, styleScroll, resultSummaryBox, resultPane);
		body.getStyleClass().add("image-generation-content-body");

		ScrollPane contentScroll = new ScrollPane(body);
		contentScroll.getStyleClass().add("image-generation-content-scroll");
		contentScroll.setFitToWidth(true);
		contentScroll.setHbarPolicy(ScrollBarPolicy.NEVER);
		contentScroll.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
		contentScroll.setPannable(true);
		VBox.setVgrow(contentScroll, Priority.ALWAYS);

		VBox footer = new VBox(8, statusLabel, actions);
		footer.getStyleClass().add("image-generation-footer");

		root.getChildren().addAll(header, contentScroll, footer);
		// Sets the initial disabled state from the initial prompt text before the listener has
		// fired.
		refreshGenerateButtonState();
		return root;
	}

	/**
	 * Chooses a class by substring of os.name, with mac checked before win. For example, "Mac OS
	 * X" gives platform-mac and "Windows 11" gives platform-win; any other value, including a
	 * missing property, gives platform-linux.
	 */
	private String resolvePlatformStyleClass() {
		String osName = StringUtils.defaultString(System.getProperty("os.name")).toLowerCase(Locale.ROOT);
		if (osName.contains("mac"))
			return "platform-mac";
		if (osName.contains("win"))
			return "platform-win";
		return "platform-linux";
	}

	/**
	 * The label and toggle fields must be assigned before the closing
	 * setResultSummaryExpanded(false) call, because that call reads them to set visibility and the
	 * button text.
	 */
	private VBox buildResultSummaryBox() {
		Label commandTitle = new Label(i18n("message.imageGeneration.command", "指令"));
		commandTitle.getStyleClass().add("image-generation-summary-title");

		resultSummaryToggleButton = new Button(i18n("message.imageGeneration.expand", "展開"));
		resultSummaryToggleButton.getStyleClass().add("image-generation-link-button");
		resultSummaryToggleButton.setOnAction(event -> setResultSummaryExpanded(!resultSummaryExpanded));

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox header = new HBox(8, commandTitle, spacer, resultSummaryToggleButton);
		header.setAlignment(Pos.CENTER_LEFT);

		resultCommandLabel = new Label();
		resultCommandLabel.getStyleClass().add("image-generation-summary-command");
		resultCommandLabel.setWrapText(true);

		resultConditionLabel = new Label();
		resultConditionLabel.getStyleClass().add("image-generation-summary-condition");
		resultConditionLabel.setWrapText(true);

		VBox summary = new VBox(8, header, resultCommandLabel, resultConditionLabel);
		summary.getStyleClass().add("image-generation-result-summary");
		summary.setVisible(false);
		summary.setManaged(false);
		setResultSummaryExpanded(false);
		return summary;
	}

	/**
	 * If loading fails, the style strip is hidden and generation still works without a style.
	 */
	private void loadStylesAsync() {
		Task<List<BelieveAPI.ImageGenerationStyle>> task = new Task<>() {
			@Override
			protected List<BelieveAPI.ImageGenerationStyle> call() throws Exception {
				return BelieveAPI.getImageGenerationStyles();
			}
		};
		task.setOnSucceeded(event -> populateStyles(task.getValue()));
		task.setOnFailed(event -> {
			logger.warn("[BelieveTrace][ImageGeneration] load styles failed", task.getException());
			styleScroll.setVisible(false);
			styleScroll.setManaged(false);
		});
		Thread thread = new Thread(task, "image-generation-styles-loader");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Runs on the FX thread from onSucceeded and clears old chips first, so a repeated load does
	 * not duplicate them; a null or empty list hides the strip.
	 */
	private void populateStyles(List<BelieveAPI.ImageGenerationStyle> styles) {
		stylePane.getChildren().clear();
		List<BelieveAPI.ImageGenerationStyle> safeStyles = styles == null ? List.of() : styles;
		if (safeStyles.isEmpty()) {
			styleScroll.setVisible(false);
			styleScroll.setManaged(false);
			return;
		}
		for (BelieveAPI.ImageGenerationStyle style : safeStyles) {
			stylePane.getChildren().add(createStyleChip(style));
		}
		styleScroll.setVisible(true);
		styleScroll.setManaged(true);
	}

	/**
	 * Turns wheel input into horizontal scrolling. Example: content width 900 and viewport 500
	 * give maxOffset 400; with hvalue 0.25 the offset is 100; a vertical wheel with deltaY -40
	 * gives delta 40, target 140, and hvalue 0.35. When the content fits, the event is not
	 * consumed and passes on to the outer scroll.
	 */
	private void bindStyleHorizontalScroll() {
		styleScroll.setOnScroll(event -> {
			double contentWidth = stylePane.getBoundsInLocal().getWidth();
			double viewportWidth = styleScroll.getViewportBounds().getWidth();
			double maxOffset = contentWidth - viewportWidth;
			if (maxOffset <= 0) {
				return;
			}
			// A horizontal delta is preferred; otherwise the vertical delta is used with its sign
			// flipped, so a negative deltaY moves right.
			double delta = event.getDeltaX();
			if (Math.abs(delta) < 0.01) {
				delta = -event.getDeltaY();
			}
			if (Math.abs(delta) < 0.01) {
				return;
			}
			double currentOffset = styleScroll.getHvalue() * maxOffset;
			double targetOffset = Math.max(0, Math.min(maxOffset, currentOffset + delta));
			styleScroll.setHvalue(targetOffset / maxOffset);
			// Consuming the event stops the outer content ScrollPane from scrolling vertically at
			// the same time.
			event.consume();
		});
	}

	private StackPane createStyleChip(BelieveAPI.ImageGenerationStyle style) {
		VBox content = new VBox(6);
		content.setAlignment(Pos.TOP_CENTER);
		content.getStyleClass().add("image-generation-style-content");

		// Uses the thumbnail that matches the theme and falls back to the other one; if both are
		// blank, the chip shows only the name.
		String thumbnail = darkMode
				? StringUtils.defaultIfBlank(style.getDarkThumbnail(), style.getThumbnail())
				: StringUtils.defaultIfBlank(style.getThumbnail(), style.getDarkThumbnail());
		if (StringUtils.isNotBlank(thumbnail)) {
			ImageView thumbnailView = new ImageView();
			thumbnailView.getStyleClass().add("image-generation-style-thumbnail");
			thumbnailView.setFitWidth(54);
			thumbnailView.setFitHeight(54);
			thumbnailView.setPreserveRatio(true);
			thumbnailView.setSmooth(true);
			content.getChildren().add(thumbnailView);
			loadStyleThumbnailAsync(thumbnail, thumbnailView);
		}

		Label name = new Label(resolveStyleDisplayName(style));
		name.getStyleClass().add("image-generation-style-name");
		name.setMaxWidth(86);
		name.setMinHeight(18);
		name.setPrefHeight(18);
		content.getChildren().add(name);

		StackPane chip = new StackPane(content);
		chip.getStyleClass().add("image-generation-style-chip");
		chip.setMinHeight(104);
		chip.setPrefHeight(104);
		// The chip keeps the style object so that refreshStyleSelection can match the current
		// selection by identity.
		chip.setUserData(style);
		chip.setCursor(Cursor.HAND);
		// Clicking the chip that is already selected clears the selection; clicking any other chip
		// replaces it.
		chip.setOnMouseClicked(event -> {
			if (selectedStyle == style) {
				selectedStyle = null;
			} else {
				selectedStyle = style;
			}
			refreshStyleSelection();
		});
		return chip;
	}

	/**
	 * Fetches a 54x54 image off the FX thread; a null or errored image leaves the view empty, and
	 * failures are only logged.
	 */
	private void loadStyleThumbnailAsync(String thumbnail, ImageView thumbnailView) {
		Task<Image> task = new Task<>() {
			@Override
			protected Image call() {
				return ImageFromUrl.getImageFromUrl(thumbnail, 54, 54);
			}
		};
		task.setOnSucceeded(event -> {
			Image image = task.getValue();
			if (image == null || image.isError()) {
				logger.debug("[BelieveTrace][ImageGeneration] style thumbnail empty url={}", thumbnail);
				return;
			}
			thumbnailView.setImage(image);
		});
		task.setOnFailed(event -> logger.debug("[BelieveTrace][ImageGeneration] load style thumbnail failed url={}",
				thumbnail, task.getException()));
		Thread thread = new Thread(task, "image-generation-style-thumbnail");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Removes "selected" from every chip, then adds it back only on the chip whose user data is
	 * the same object as selectedStyle; a null selection leaves no chip marked.
	 */
	private void refreshStyleSelection() {
		for (Node node : stylePane.getChildren()) {
			Object userData = node.getUserData();
			node.getStyleClass().remove("selected");
			if (userData == selectedStyle && selectedStyle != null) {
				node.getStyleClass().add("selected");
			}
		}
	}

	/**
	 * A blank prompt returns without doing anything.
	 */
	private void generateImagesAsync() {
		String prompt = StringUtils.trimToEmpty(promptArea.getText());
		if (prompt.isEmpty()) {
			return;
		}
		// The request is the trimmed prompt, a comma, then the style prompt. Example: "a cat" with
		// the style prompt "watercolor" is sent as "a cat,watercolor".
		String stylePrompt = selectedStyle == null ? "" : StringUtils.defaultString(selectedStyle.getPrompt());
		String requestPrompt = prompt + "," + stylePrompt;
		// Makes the Generate button visible again, because a previous successful run hides it;
		// setBusy then disables the inputs and shows the spinner.
		setGenerateButtonVisible(true);
		setBusy(true);
		if (titleLabel != null) {
			titleLabel.setText(i18n("message.imageGeneration.title", "圖片生成"));
		}
		statusLabel.setText(i18n("message.imageGeneration.loading", "生成中..."));
		setResultSummaryVisible(false);
		setResultPaneVisible(true);
		// Clears the previous previews so that only the spinner shows while the request runs.
		imageGrid.getChildren().clear();
		logger.info("[BelieveTrace][ImageGeneration] generate start promptChars={} hasStyle={}", prompt.length(),
				StringUtils.isNotBlank(stylePrompt));

		// call runs on the worker thread, so both the HTTP request and the decoding of previews in
		// extractGeneratedImages happen off the FX thread.
		Task<List<GeneratedImage>> task = new Task<>() {
			@Override
			protected List<GeneratedImage> call() throws Exception {
				String response = BelieveAPI.generateImage(requestPrompt);
				return extractGeneratedImages(response);
			}
		};
		task.setOnSucceeded(event -> {
			setBusy(false);
			List<GeneratedImage> images = task.getValue();
			// With no usable images, the spinner is already gone, the empty grid stays visible,
			// and Generate remains available to retry.
			if (images == null || images.isEmpty()) {
				setGenerateButtonVisible(true);
				statusLabel.setText(i18n("message.imageGeneration.empty", "沒有可用圖片"));
				return;
			}
			if (titleLabel != null) {
				titleLabel.setText(i18n("message.imageGeneration.suggestion", "圖片建議"));
			}
			// The summary shows the user's trimmed prompt, not the request that includes the style
			// prompt.
			populateResultSummary(prompt);
			renderGeneratedImages(images);
			setGenerateButtonVisible(false);
			statusLabel.setText(i18n("message.imageGeneration.pick", "選擇圖片"));
			logger.info("[BelieveTrace][ImageGeneration] generate success count={}", images.size());
		});
		task.setOnFailed(event -> {
			setBusy(false);
			setGenerateButtonVisible(true);
			Throwable error = task.getException();
			// A non-blank exception message is shown as is; otherwise the localized failure text
			// is shown, and the result pane is hidden again.
			String message = error == null ? "" : StringUtils.defaultString(error.getMessage());
			statusLabel.setText(
					StringUtils.defaultIfBlank(message, i18n("message.imageGeneration.failed", "圖片生成失敗")));
			setResultPaneVisible(false);
			logger.warn("[BelieveTrace][ImageGeneration] generate failed", error);
		});
		Thread thread = new Thread(task, "image-generation-request");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Shows at most four images in two columns: index 0 goes to (0,0), 1 to (1,0), 2 to (0,1) and
	 * 3 to (1,1); any further images are not shown.
	 */
	private void renderGeneratedImages(List<GeneratedImage> images) {
		imageGrid.getChildren().clear();
		int max = Math.min(4, images.size());
		for (int i = 0; i < max; i++) {
			GeneratedImage generated = images.get(i);
			StackPane tile = createResultTile(generated);
			imageGrid.add(tile, i % 2, i / 2);
		}
	}

	private StackPane createResultTile(GeneratedImage generated) {
		ImageView imageView = new ImageView(generated.image());
		imageView.setFitWidth(210);
		imageView.setFitHeight(210);
		imageView.setPreserveRatio(true);
		imageView.setSmooth(true);

		FavoriteToggleState favoriteState = new FavoriteToggleState();
		Button favoriteButton = new Button();
		favoriteButton.getStyleClass().add("image-generation-favorite-button");
		updateFavoriteButton(favoriteButton, favoriteState);
		// Consumes the click on the favorite button so it does not bubble up to the tile and
		// trigger image selection.
		favoriteButton.setOnMouseClicked(event -> event.consume());
		favoriteButton.setOnAction(event -> {
			event.consume();
			toggleGeneratedFavorite(generated, favoriteState, favoriteButton);
		});
		StackPane.setAlignment(favoriteButton, Pos.TOP_RIGHT);
		StackPane.setMargin(favoriteButton, new Insets(8));

		StackPane tile = new StackPane(imageView, favoriteButton);
		tile.getStyleClass().add("image-generation-result-tile");
		tile.setCursor(Cursor.HAND);
		// Writes the full decoded bytes, not the 420-pixel preview, to a temp file whose extension
		// comes from the image type; on an IOException the dialog stays open and the status label
		// shows the error.
		tile.setOnMouseClicked(event -> {
			try {
				File imageFile = generated.writeToTempFile();
				logger.info("[BelieveTrace][ImageGeneration] select image type={} bytes={} file={}", generated.type(),
						generated.bytes().length, imageFile.getAbsolutePath());
				if (onImageSelected != null) {
					onImageSelected.accept(imageFile);
				}
				dialogStage.close();
			} catch (IOException ex) {
				statusLabel.setText(i18n("message.imageGeneration.writeFailed", "圖片寫入失敗"));
				logger.warn("[BelieveTrace][ImageGeneration] write selected image failed", ex);
			}
		});
		return tile;
	}

	private void populateResultSummary(String prompt) {
		if (resultSummaryBox == null) {
			return;
		}
		resultCommandLabel.setText(StringUtils.defaultString(prompt));
		String styleName = selectedStyle == null ? "" : resolveStyleDisplayName(selectedStyle);
		String conditionPrefix = i18n("message.imageGeneration.conditionPrefix", "生成條件：");
		// Adds a space only after an ASCII colon. For example, "Condition:" becomes "Condition:
		// Cartoon", while a prefix ending in a full-width colon is joined directly to the name.
		String conditionGap = conditionPrefix.endsWith(":") ? " " : "";
		// With no selected style the condition text is blank, so its label stays hidden even when
		// the summary is expanded.
		resultConditionLabel.setText(StringUtils.isBlank(styleName) ? "" : conditionPrefix + conditionGap + styleName);
		setResultSummaryExpanded(false);
		setResultSummaryVisible(true);
	}

	/**
	 * hasCondition is read from the label's current text, so callers must set the condition text
	 * before calling this method.
	 */
	private void setResultSummaryExpanded(boolean expanded) {
		resultSummaryExpanded = expanded;
		boolean hasCondition = resultConditionLabel != null && StringUtils.isNotBlank(resultConditionLabel.getText());
		if (resultCommandLabel != null) {
			resultCommandLabel.setVisible(expanded);
			resultCommandLabel.setManaged(expanded);
		}
		if (resultConditionLabel != null) {
			resultConditionLabel.setVisible(expanded && hasCondition);
			resultConditionLabel.setManaged(expanded && hasCondition);
		}
		if (resultSummaryToggleButton != null) {
			resultSummaryToggleButton.setText(expanded ? i18n("message.imageGeneration.collapse", "收合")
					: i18n("message.imageGeneration.expand", "展開"));
		}
	}

	private void setResultSummaryVisible(boolean visible) {
		if (resultSummaryBox != null) {
			resultSummaryBox.setVisible(visible);
			resultSummaryBox.setManaged(visible);
		}
	}

	private void toggleGeneratedFavorite(GeneratedImage generated, FavoriteToggleState favoriteState,
			Button favoriteButton) {
		// The working flag makes repeated clicks do nothing while a request for this tile is
		// running.
		if (generated == null || favoriteState == null || favoriteState.working) {
			return;
		}
		// Add or remove is decided from the tile's state at click time, and that choice also picks
		// the messages shown afterwards.
		boolean removing = favoriteState.favorite != null;
		favoriteState.working = true;
		updateFavoriteButton(favoriteButton, favoriteState);
		statusLabel.setText(removing ? i18n("message.imageGeneration.favoriteRemoving", "正在移除收藏...")
				: i18n("message.imageGeneration.favoriteAdding", "正在加入收藏..."));

		// When adding, the favorite is sent to the server and saved locally only after the server
		// reports success; a false result is thrown so that onFailed handles it. When removing,
		// the task returns null, which clears the tile's state.
		Task<Favorite> task = new Task<>() {
			@Override
			protected Favorite call() throws Exception {
				if (removing) {
					deleteGeneratedFavorite(favoriteState.favorite);
					return null;
				}
				Favorite favorite = buildGeneratedImageFavorite(generated);
				boolean success = BelieveAPI.updateFavorites(List.of(favorite));
				if (!success) {
					throw new IllegalStateException("updateFavorites returned false");
				}
				FavoriteDAO.saveFavorite(favorite);
				return favorite;
			}
		};
		task.setOnSucceeded(event -> {
			favoriteState.working = false;
			// After success, the state holds the new favorite (after adding) or null (after
			// removing). On failure the previous favorite is kept, so the star does not change.
			favoriteState.favorite = task.getValue();
			updateFavoriteButton(favoriteButton, favoriteState);
			statusLabel.setText(removing ? i18n("message.imageGeneration.favoriteRemoved", "已移除收藏")
					: i18n("message.imageGeneration.favoriteAdded", "已加入收藏"));
			logger.info("[BelieveTrace][ImageGeneration] favorite toggled removing={} favoriteId={}", removing,
					favoriteState.favorite == null ? null : favoriteState.favorite.getFavoriteId());
		});
		task.setOnFailed(event -> {
			favoriteState.working = false;
			updateFavoriteButton(favoriteButton, favoriteState);
			statusLabel.setText(i18n("message.imageGeneration.favoriteFailed", "收藏操作失敗"));
			logger.warn("[BelieveTrace][ImageGeneration] favorite toggle failed removing={}", removing,
					task.getException());
		});
		Thread thread = new Thread(task, "image-generation-favorite-toggle");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Uses two separate random UUIDs, one as the message id inside the image content and one as
	 * the favorite id. The content is a base64 preview made from the original bytes by
	 * ImageFromUrl.image2Base64. The user's own JID fills the sender, receiver, owner and room
	 * fields, and one timestamp fills both date fields.
	 */
	private Favorite buildGeneratedImageFavorite(GeneratedImage generated) throws IOException {
		String msgId = UUID.randomUUID().toString();
		String previewBase64 = ImageFromUrl.image2Base64(new ByteArrayInputStream(generated.bytes()), 800, 600, 0.3F);
		MsgImgContent imgContent = new MsgImgContent(previewBase64, "", msgId);
		String selfJid = resolveSelfJid();
		String favoriteTime = FavoriteUtils.formatFavoriteTime(System.currentTimeMillis());

		Favorite favorite = new Favorite();
		favorite.setFavoriteId(UUID.randomUUID().toString());
		favorite.setAction(1);
		favorite.setMycontent(imgContent.toXML());
		favorite.setFromjid(selfJid);
		favorite.setFtype("image");
		favorite.setMyjid(selfJid);
		favorite.setSenddate(favoriteTime);
		favorite.setDate(favoriteTime);
		favorite.setTojid(selfJid);
		favorite.setRoomId(selfJid);
		return favorite;
	}

	/**
	 * A missing favorite or a blank id returns without any call, so the task still succeeds and
	 * the tile shows as not favorited. Otherwise a copy with action 0 is sent, and the local row
	 * is deleted only after the server reports success.
	 */
	private void deleteGeneratedFavorite(Favorite favorite) throws Exception {
		if (favorite == null || StringUtils.isBlank(favorite.getFavoriteId())) {
			return;
		}
		Favorite deleteFavorite = new Favorite(favorite.getFavoriteId(), 0, favorite.getMycontent(), favorite.getDate(),
				favorite.getFromjid(), favorite.getFtype(), favorite.getMyjid(), favorite.getSenddate(),
				favorite.getTojid(), favorite.getRoomId());
		boolean success = BelieveAPI.updateFavorites(List.of(deleteFavorite));
		if (!success) {
			throw new IllegalStateException("updateFavorites delete returned false");
		}
		FavoriteDAO.deleteByFavoriteId(favorite.getFavoriteId());
	}

	/**
	 * Rebuilds the classes, disabled state, icon and tooltip from the state on every call;
	 * removeAll runs first so that classes do not pile up across toggles.
	 */
	private void updateFavoriteButton(Button favoriteButton, FavoriteToggleState favoriteState) {
		if (favoriteButton == null || favoriteState == null) {
			return;
		}
		boolean selected = favoriteState.favorite != null;
		favoriteButton.getStyleClass().removeAll("selected", "busy");
		if (selected) {
			favoriteButton.getStyleClass().add("selected");
		}
		if (favoriteState.working) {
			favoriteButton.getStyleClass().add("busy");
		}
		favoriteButton.setDisable(favoriteState.working);
		favoriteButton.setGraphic(createFavoriteStarIcon(selected));
		Tooltip tooltip = new Tooltip(selected ? i18n("message.imageGeneration.unfavoriteTooltip", "移除收藏")
				: i18n("message.imageGeneration.favoriteTooltip", "加入收藏"));
		favoriteButton.setTooltip(tooltip);
	}

	private SVGPath createFavoriteStarIcon(boolean selected) {
		SVGPath star = new SVGPath();
		star.setContent("M12 17.27L18.18 21 16.54 13.97 22 9.24 14.81 8.63 12 2 9.19 8.63 2 9.24 7.46 13.97 5.82 21 12 17.27Z");
		// The selected and unselected stars get different fills, so the icon shows whether the
		// tile is a favorite.
		star.setFill(Color.web(selected ? "#f59e0b" : "#8b95a7"));
		star.setScaleX(0.85);
		star.setScaleY(0.85);
		return star;
	}

	/**
	 * Returns the trimmed bare JID and falls back to the trimmed username; if both are blank, it
	 * returns an empty string.
	 */
	private String resolveSelfJid() {
		String bareJid = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).trim();
		if (StringUtils.isNotBlank(bareJid)) {
			return bareJid;
		}
		return StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).trim();
	}

	/**
	 * setBusy(true) also forces the result pane visible, while setBusy(false) leaves it as it is.
	 * Generate stays disabled after busy ends if the prompt is blank.
	 */
	private void setBusy(boolean busy) {
		if (busy) {
			setResultPaneVisible(true);
		}
		progressIndicator.setVisible(busy);
		progressIndicator.setManaged(busy);
		generateButton.setDisable(busy || StringUtils.isBlank(promptArea.getText()));
		promptArea.setDisable(busy);
		styleScroll.setDisable(busy);
	}

	private void setResultPaneVisible(boolean visible) {
		if (resultPane != null) {
			resultPane.setVisible(visible);
			resultPane.setManaged(visible);
			VBox.setVgrow(resultPane, Priority.NEVER);
		}
	}

	private void setGenerateButtonVisible(boolean visible) {
		if (generateButton != null) {
			generateButton.setVisible(visible);
			generateButton.setManaged(visible);
		}
	}

	private void refreshGenerateButtonState() {
		if (generateButton != null) {
			generateButton.setDisable(StringUtils.isBlank(promptArea.getText()));
		}
	}

	/**
	 * Scans each data URI in order. Unsupported subtypes and undecodable payloads are logged and
	 * skipped rather than failing the whole response, and a blank response gives an empty list.
	 */
	private List<GeneratedImage> extractGeneratedImages(String response) {
		if (StringUtils.isBlank(response)) {
			return List.of();
		}
		List<GeneratedImage> images = new ArrayList<>();
		Matcher matcher = DATA_IMAGE_PATTERN.matcher(response);
		while (matcher.find()) {
			String type = StringUtils.lowerCase(matcher.group(1));
			String extension = normalizeImageExtension(type);
			if (extension.isEmpty()) {
				logger.debug("[BelieveTrace][ImageGeneration] skip unsupported generated image type={}", type);
				continue;
			}
			// Removes embedded whitespace, such as CR/LF from wrapped base64, before decoding; a
			// payload that becomes empty is skipped.
			String base64 = matcher.group(2).replaceAll("\\s+", "");
			if (base64.isEmpty()) {
				continue;
			}
			try {
				byte[] decoded = Base64.getMimeDecoder().decode(base64);
				// Builds a preview scaled to fit 420x420 with its aspect ratio kept, and checks
				// isError because JavaFX reports bad image data through that flag instead of
				// throwing; the full decoded bytes are kept for writing the file.
				Image image = new Image(new ByteArrayInputStream(decoded), 420, 420, true, true);
				if (!image.isError()) {
					images.add(new GeneratedImage(extension, decoded, image));
				}
			} catch (Exception ex) {
				logger.debug("[BelieveTrace][ImageGeneration] skip undecodable generated image type={}", type, ex);
			}
		}
		return images;
	}

	/**
	 * jpeg and jpg both become jpg; any other subtype, such as webp or svg+xml, becomes empty, and
	 * the caller then skips that image.
	 */
	private String normalizeImageExtension(String type) {
		return switch (StringUtils.defaultString(type).toLowerCase(Locale.ROOT)) {
		case "png" -> "png";
		case "jpg", "jpeg" -> "jpg";
		case "gif" -> "gif";
		case "bmp" -> "bmp";
		default -> "";
		};
	}

	/**
	 * Uses the translation unless it is blank or equal to the key itself, which counts as a
	 * missing entry. The fallback goes through MessageFormat only when arguments are given, so for
	 * example "{0} items" with argument 3 gives "3 items".
	 */
	private String i18n(String key, String fallback, Object... args) {
		String text = BelieveManager.getI18nUtil().get(key, args);
		if (StringUtils.isNotBlank(text) && !StringUtils.equals(text, key)) {
			return text;
		}
		return args == null || args.length == 0 ? fallback : MessageFormat.format(fallback, args);
	}

	/**
	 * Checks the label id, then the id, then the label, and uses the first one whose normalized
	 * form is registered; the display name is the fallback text. For example, the label "3D
	 * Render" normalizes to "3d_render" and gives the render3d key.
	 */
	private String resolveStyleDisplayName(BelieveAPI.ImageGenerationStyle style) {
		if (style == null) {
			return "";
		}
		String fallback = StringUtils.defaultString(style.getDisplayName());
		List<String> aliases = new ArrayList<>();
		aliases.add(style.getLabelId());
		aliases.add(style.getId());
		aliases.add(style.getLabel());
		for (String alias : aliases) {
			String key = STYLE_ALIAS_I18N_KEYS.get(normalizeStyleAlias(alias));
			if (StringUtils.isNotBlank(key)) {
				return i18n(key, fallback);
			}
		}
		return fallback;
	}

	/**
	 * If an alias were registered twice, the later key would replace the earlier one, because
	 * map.put overwrites.
	 */
	private static Map<String, String> buildStyleAliasI18nKeys() {
		Map<String, String> map = new LinkedHashMap<>();
		registerStyleAliases(map, "message.imageGeneration.style.lineArt", "line_art", "lineart", "minimal_line",
				"simple_line", "simplelines", "簡約線條", "简约线条");
		registerStyleAliases(map, "message.imageGeneration.style.render3d", "3d", "3d_render", "3d_rendering",
				"render3d", "3d渲染");
		registerStyleAliases(map, "message.imageGeneration.style.cartoon", "cartoon", "comic", "anime", "漫畫風",
				"漫画风");
		registerStyleAliases(map, "message.imageGeneration.style.realistic", "realistic", "photo_realistic",
				"photorealistic", "擬真", "拟真");
		registerStyleAliases(map, "message.imageGeneration.style.fantasyIllustration", "fantasy",
				"fantasy_illustration", "dreamy_illustration", "幻想插畫", "幻想插画");
		return map;
	}

	private static void registerStyleAliases(Map<String, String> map, String i18nKey, String... aliases) {
		if (aliases == null) {
			return;
		}
		for (String alias : aliases) {
			String normalized = normalizeStyleAlias(alias);
			if (!normalized.isEmpty()) {
				map.put(normalized, i18nKey);
			}
		}
	}

	/**
	 * Lower-cases and trims, turns hyphens and spaces into underscores, then drops anything that
	 * is not a letter, digit or underscore. For example, " Photo-Realistic " becomes
	 * "photo_realistic" and "comic." becomes "comic"; CJK characters count as letters and are
	 * kept.
	 */
	private static String normalizeStyleAlias(String alias) {
		if (alias == null) {
			return "";
		}
		String normalized = alias.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty()) {
			return "";
		}
		return normalized.replace('-', '_').replace(' ', '_').replaceAll("[^\\p{L}\\p{N}_]+", "");
	}

	/**
	 * Per-tile favorite state: favorite is non-null while the tile is favorited, and working is
	 * true while a request for the tile is running.
	 */
	private static final class FavoriteToggleState {
		private Favorite favorite;
		private boolean working;
	}

	/**
	 * type holds the file extension chosen by normalizeImageExtension, bytes the full decoded
	 * data, and image the scaled preview.
	 */
	private record GeneratedImage(String type, byte[] bytes, Image image) {
		/**
		 * Creates a new temp file on each call, with the extension taken from type, and marks it
		 * to be deleted when the JVM exits.
		 */
		File writeToTempFile() throws IOException {
			File file = Files.createTempFile("believe-ai-image-", "." + type).toFile();
			file.deleteOnExit();
			Files.write(file.toPath(), bytes);
			return file;
		}
	}
}
