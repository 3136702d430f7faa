/*
 * Builds and drives one dynamic-token row in JavaFX. createPanel loads the FXML, then injects the
 * service, token, initial code text and callbacks into the controller in a fixed order. initialize
 * picks light or dark styling from the session, localizes the labels and fonts, and wires the
 * copy, edit and slide handlers. Those handlers read token and tokenService only when they fire. A
 * circular countdown per row asks the service for a fresh code when it ends and writes it into
 * nameLabel. Dragging the left panel left reveals the edit and delete actions.
 */
package com.zentaria.f914.dynamictoken.ui;

import com.zentaria.f914.dynamictoken.model.DynamicToken;
import com.zentaria.f914.dynamictoken.service.DynamicTokenService;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.CircularCountdownUtil;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class DynamicTokenItemPanelController {

    // Root container
    @FXML private AnchorPane rootPane;

    // Left sliding panel and right actions, copy fixed
    @FXML private VBox leftPanel;
    @FXML private HBox rightPanel;
    @FXML private VBox copyBtnPanel;

    // Right childs
    @FXML private VBox editBtnPanel;
    @FXML private VBox deleteBtnPanel;

    // Labels
    @FXML private Label tokenTitleLabel;
    @FXML private Label nameLabel;          // Displaying the token number (among others)
    @FXML private Label copyBtnLabel;
    @FXML private Label editBtnLabel;
    @FXML private Label deleteBtnLabel;

    // Icon
    @FXML private ImageView copyIcon;
    @FXML private ImageView editIcon;
    @FXML private ImageView deleteIcon;

    // Countdown circle container
    @FXML private StackPane progressPane;

    // Sliding status
    private double startX;
    /**
     * Current horizontal shift of the left panel, kept between -maxSlide and 0; a negative value
     * means the panel is slid left.
     */
    private double offsetX = 0;
    /**
     * Half of this distance, 37, is the release threshold that decides whether the panel snaps
     * open or closed.
     */
    private final double maxSlide = 74.0;  // Maximum slide distance of the left panel

    // Bind business object
    private DynamicToken token;

    // Token service set through setData
    private DynamicTokenService tokenService;

    // External refresh callback
    private Runnable refreshCallback;

    // delete callback
    private Consumer<DynamicToken> deleteListener;

    public void initialize() {

        // Only a style mode equal to "light", ignoring case, gets the light set; every other value
        // gets the dark stylesheet and icons.
        if(BelieveManager.getSessionManager().getStyleMode().equalsIgnoreCase("light")==true){
            rootPane.getStylesheets().add(getClass().getResource("/dynamictoken/ui/DynamicTokenItemPanel.css").toExternalForm());
            copyIcon.setImage(new Image(getClass().getResourceAsStream("/images/ic-24-copy.png")));
            editIcon.setImage(new Image(getClass().getResourceAsStream("/images/ic-24-edit.png")));
            deleteIcon.setImage(new Image(getClass().getResourceAsStream("/images/ic-24-trash-red.png")));

        }else{
            rootPane.getStylesheets().add(getClass().getResource("/dynamictoken/ui/DynamicTokenItemPanel-dark.css").toExternalForm());
            copyIcon.setImage(new Image(getClass().getResourceAsStream("/images/dark/copy.png")));
            editIcon.setImage(new Image(getClass().getResourceAsStream("/images/dark/edit.png")));
            deleteIcon.setImage(new Image(getClass().getResourceAsStream("/images/dark/trash.png")));

        }

        updateLocaleAndFont();

           

            // Handlers are attached before setData and setToken run, which is fine because they
            // dereference token and tokenService only on user input.
            setupCopyButton();
            setupEditButton();
            setupSlide();
       
    }

    /**
     * Always returns a Node: the loaded row, or a localized error Label when FXML loading throws
     * IOException.
     */
    public static Node createPanel(DynamicToken token, String code, Runnable refreshCallback, Consumer<DynamicToken> onDelete) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    DynamicTokenItemPanelController.class.getResource("/dynamictoken/ui/DynamicTokenItemPanel.fxml")
            );
            AnchorPane panel = loader.load();
            DynamicTokenItemPanelController controller = loader.getController();
            // setData must come first because it supplies the tokenService that the countdown
            // callback and the copy handler use; it also fills nameLabel from the service.
            controller.setData(token, new DynamicTokenService());
            // setToken adds a countdown to progressPane, so each call adds one more.
            controller.setToken(token);
            // Overwrites the number that setData put in nameLabel, so the caller's code is what is
            // shown first.
            controller.setCodeText(code);  // First initialization: Set token code text
            controller.setRefreshCallback(refreshCallback);  // Set Refresh Calls
            controller.setDeleteListener(onDelete);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    public void setToken(DynamicToken token) {
        this.token = token;
        initProgressBar();  // Initialize the Progress bar
    }

    private void initProgressBar() {
        // Create a circular countdown
        CircularCountdownUtil progressBar = new CircularCountdownUtil(token.getSeconds());

        // Adding to StackPane
        progressPane.getChildren().add(progressBar);
        StackPane.setAlignment(progressBar, Pos.CENTER);
        // Set up countdown completion callbacks: refresh the token and update the interface
        progressBar.setOnCountdownFinished(() -> {
            // Fetch a refreshed token code
            String newTokenCode = tokenService.getRefreshDynamicToken(token);

            // Updating the UI must be performed within the FX thread
            Platform.runLater(() -> {
                nameLabel.setText(newTokenCode);
            });
        });
    }

    public void setCodeText(String code) {
        this.nameLabel.setText(code);
    }

    public void setData(DynamicToken token, DynamicTokenService service) {
        this.token = token;
        this.tokenService = service;

        // The title comes straight from the token, while the displayed number comes from the
        // service.
        tokenTitleLabel.setText(token.getTitle());
        nameLabel.setText(service.getDynamicTokenNum(token));
    }

    private void setupCopyButton() {
        copyBtnPanel.setOnMouseClicked(e -> {
            // The label can hold the code plus countdown text, so the service strips that
            // formatting before the text is copied.
            String copyText = tokenService.removeCountdownFormat(nameLabel.getText());  // Remove the countdown
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(copyText);
            clipboard.setContent(content);

            // showAndWait blocks this handler until the user closes the alert.
            showAlert(BelieveManager.getI18nUtil().get("Success"), BelieveManager.getI18nUtil().get("copied") + ": " + copyText);
        });
    }

    private void setupEditButton() {
        editBtnPanel.setOnMouseClicked(e -> {
            // The scene root must be a StackPane; any other root type makes this cast throw
            // ClassCastException.
            StackPane overlayContainer = (StackPane) rootPane.getScene().getRoot();
            // A one-element array lets the save and cancel lambdas refer to the panel that the
            // same createPanel call returns, because captured locals must be effectively final.
            Node[] editPanelHolder = new Node[1];

            editPanelHolder[0] = DynamicTokenEditPanelController.createPanel(
                    overlayContainer,
                    this.token,
                    true,
                    editedToken -> {
                        // Saving runs the external refresh, if one is set, and then removes the
                        // overlay; cancelling only removes it.
                        if (refreshCallback != null) {
                            refreshCallback.run();
                        }
                        overlayContainer.getChildren().remove(editPanelHolder[0]);
                    },
                    () -> {
                        overlayContainer.getChildren().remove(editPanelHolder[0]);
                    }
            );
            overlayContainer.getChildren().add(editPanelHolder[0]);
        });
    }

    private void setupSlide() {
        // Screen coordinates are used so the moving panel's own translation does not distort the
        // drag delta.
        leftPanel.setOnMousePressed(e -> startX = e.getScreenX());

        leftPanel.setOnMouseDragged(e -> {
            // A token with orderId 1 cannot slide; offsetX stays 0, so the release snaps the panel
            // back to closed.
            if (this.token.getOrderId() == 1){
                return;
            }
            double dragX = e.getScreenX();
            // Each drag event adds only the movement since the last event. For example, 20 px left
            // gives -20, and a further 70 px gives -90, which is clamped to -74.
            offsetX += (dragX - startX);
            offsetX = Math.max(-maxSlide, Math.min(0, offsetX));
            leftPanel.setTranslateX(offsetX);
            startX = dragX;
        });

        leftPanel.setOnMouseReleased(e -> {
            // With a threshold of -37, a release at -40 snaps open to -74, and a release at -30
            // snaps closed to 0.
            if (offsetX < -maxSlide / 2) {
                animateSlide(-maxSlide, true);
            } else {
                animateSlide(0, false);
            }
        });
    }

    private void animateSlide(double targetX, boolean showRight) {
        if (showRight) {
            // Copy hides as soon as opening starts but reappears only after closing finishes, so
            // it never overlaps the sliding panel.
            setCopyButtonVisible(false);
        }

        TranslateTransition transition = new TranslateTransition(Duration.millis(150), leftPanel);
        transition.setToX(targetX);
        transition.setOnFinished(e -> {
            // The right action panel's visibility is set only once the 150 ms animation ends.
            rightPanel.setVisible(showRight);
            if (!showRight) {
                setCopyButtonVisible(true);
            }
        });
        transition.play();
        // offsetX is set to the target at once, so a drag that starts during the animation
        // continues from the target position.
        offsetX = targetX;
    }

    private void setCopyButtonVisible(boolean visible) {
        if (copyBtnPanel == null) {
            return;
        }
        copyBtnPanel.setVisible(visible);
        // Unmanaged nodes take no layout space, so hiding copy also frees its width.
        copyBtnPanel.setManaged(visible);
    }

    /**
     * Setting up a refresh callback
     */
    public void setRefreshCallback(Runnable callback) {
        this.refreshCallback = callback;
    }

    public void setDeleteListener(Consumer<DynamicToken> listener) {
        this.deleteListener = listener;
    }

    /**
     * Deletion button clicked (wired from FXML)
     */
    @FXML
    private void onDeleteButtonClicked() {
        // With no listener set, a click does nothing and shows no alert.
        if (deleteListener != null) {
            deleteListener.accept(token);
            // The alert appears only after the listener has returned.
            showAlert("成功", BelieveManager.getI18nUtil().get("security.code.deleted"));
        }
    }

    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        // A null header leaves only the title and the message in the dialog.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Sets multi-language content and reapplies per-language font stack.
     */
    public void updateLocaleAndFont() {
        
        copyBtnLabel.setText(BelieveManager.getI18nUtil().get("copy"));
        editBtnLabel.setText(BelieveManager.getI18nUtil().get("edit"));
        deleteBtnLabel.setText(BelieveManager.getI18nUtil().get("delete"));

        // Fonts are reapplied after the texts change so that the new labels get the font stack for
        // the current language.
        applyDynamicTokenItemFontStackByLanguage();
    }

    /**
     * Reapplies the font stack to dynamic token item subtree for immediate refresh.
     */
    private void applyDynamicTokenItemFontStackByLanguage() {
        // Guards calls made before FXML injection has filled rootPane.
        if (rootPane == null) {
            return;
        }
        // Any failure while styling is logged and swallowed, and the labels keep their text.
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            // The root's subtree is styled first, and the key children are then styled again
            // individually.
            forceFontOnNode(rootPane, fontStack);

            // Explicitly apply to key children.
            forceFontOnNode(leftPanel, fontStack);
            forceFontOnNode(rightPanel, fontStack);
            forceFontOnNode(copyBtnPanel, fontStack);
            forceFontOnNode(editBtnPanel, fontStack);
            forceFontOnNode(deleteBtnPanel, fontStack);
            forceFontOnNode(tokenTitleLabel, fontStack);
            forceFontOnNode(nameLabel, fontStack);
            forceFontOnNode(copyBtnLabel, fontStack);
            forceFontOnNode(editBtnLabel, fontStack);
            forceFontOnNode(deleteBtnLabel, fontStack);
            forceFontOnNode(progressPane, fontStack);
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    /**
     * Applies shared font style helper for one node and its descendants.
     */
    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }
        // The node's existing inline style is merged with the font stack rather than replaced;
        // text nodes beneath it then get the family directly.
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    /**
     * Resolves current UI language code used by font manager.
     */
    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        // Null becomes an empty string; other values are trimmed and lowercased with Locale.ROOT,
        // so " EN " becomes "en" regardless of the default locale.
        return langCode == null ? "" : langCode.trim().toLowerCase(Locale.ROOT);
    }

}
