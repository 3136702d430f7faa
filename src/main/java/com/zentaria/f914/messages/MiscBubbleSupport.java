/*
 * Builds JavaFX nodes for three kinds of chat bubble: an unsupported-content placeholder, a
 * shared-location row and a contact card. It also opens a contact's profile panel as an overlay.
 * Each builder reads only the MessageBubble's self flag and fields and returns a fresh VBox, and
 * click behaviour is passed in as a Runnable so the caller decides what a click does.
 * openVcardProfile looks the contact up on a background daemon thread. It then returns to the FX
 * thread to load the profile panel, style it for the current theme and keep it in step with theme
 * changes until the overlay is hidden.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.contacts.ContactsPersonalProfilePanelController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.ThemeEventBus;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for building miscellaneous message-bubble variants.
 */
final class MiscBubbleSupport {
    private MiscBubbleSupport() {
    }

    /**
     * Returns a dashed-border placeholder with a fixed title and hint. Self messages get a blue
     * gradient that shifts slightly with darkMode, while peer messages look the same grey in
     * either mode.
     */
    static VBox buildUnknownBubble(MessageBubble item, boolean darkMode, double messageBubbleWidth) {
        // Leaves 80px of the available width as margin but never goes below 240px: a width of 400
        // gives 320, while 300 gives max(240, 220) = 240.
        final double bubbleWidth = Math.max(240, messageBubbleWidth - 80);
        final VBox wrapper = new VBox(6);
        wrapper.setMaxWidth(bubbleWidth);
        wrapper.setStyle(item.isSelf()
                ? "-fx-background-color: " + (darkMode ? "linear-gradient(to bottom right, #5160f2, #3f4fd6)" : "linear-gradient(to bottom right, #5f6dff, #4655e6)") + ";"
                + "-fx-background-radius: 14;"
                + "-fx-border-color: rgba(255,255,255,0.22);"
                + "-fx-border-radius: 14;"
                + "-fx-border-style: segments(6, 4);"
                + "-fx-padding: 12 14 12 14;"
                : "-fx-background-color: linear-gradient(to bottom right, #f7f7f7, #ececec);"
                + "-fx-background-radius: 14;"
                + "-fx-border-color: #b8b8b8;"
                + "-fx-border-radius: 14;"
                + "-fx-border-style: segments(6, 4);"
                + "-fx-padding: 12 14 12 14;");

        final Label title = new Label("Unknown Message");
        title.setStyle(item.isSelf()
                ? "-fx-text-fill: #ffffff; -fx-font-size: 16px; -fx-font-weight: bold;"
                : "-fx-text-fill: #4b4b4b; -fx-font-size: 16px; -fx-font-weight: bold;");

        final Label hint = new Label("Unsupported content");
        hint.setStyle(item.isSelf()
                ? "-fx-text-fill: rgba(240,244,255,0.84); -fx-font-size: 12px;"
                : "-fx-text-fill: #7a7a7a; -fx-font-size: 12px;");
        wrapper.getChildren().addAll(title, hint);
        return wrapper;
    }

    /**
     * Shows an optional pin icon beside the message text, with its look left to the style classes.
     * Clicks are forwarded to onPrimaryClick, which may be null for a bubble that ignores clicks.
     */
    static VBox buildShareLocationBubble(MessageBubble item,
                                          boolean darkMode,
                                          double messageBubbleWidth,
                                          Runnable onPrimaryClick) {
        // Same sizing rule with a 90px margin and a 220px floor, e.g. 400 gives 310 and 250 gives
        // 220.
        final double bubbleWidth = Math.max(220, messageBubbleWidth - 90);
        final VBox wrapper = new VBox();
        wrapper.setMaxWidth(bubbleWidth);
        wrapper.getStyleClass().add("share-location-bubble");
        wrapper.getStyleClass().add(item.isSelf() ? "share-location-bubble-self" : "share-location-bubble-peer");

        final HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);

        final StackPane iconPane = new StackPane();
        iconPane.setMinSize(24, 24);
        iconPane.setPrefSize(24, 24);
        iconPane.setMaxSize(24, 24);

        // The icon is optional: if the resource is absent, the fixed 24x24 pane stays empty but
        // still holds its space, so the text keeps the same position.
        final InputStream iconStream = MiscBubbleSupport.class.getResourceAsStream("/images/map_reply.png");
        if (iconStream != null) {
            final ImageView icon = new ImageView(new Image(iconStream));
            icon.setFitWidth(18);
            icon.setFitHeight(18);
            icon.setPreserveRatio(true);
            iconPane.getChildren().add(icon);
        }

        // Null content becomes empty, and content that is blank after trimming falls back to the
        // localized started-sharing text, so the label never shows empty.
        final String displayText = StringUtils.defaultIfBlank(
                StringUtils.defaultString(item.getContent()).trim(),
                BelieveManager.getI18nUtil().get("message.chatroom.shareLocation.started")
        );
        final Label text = new Label(displayText);
        text.setWrapText(true);
        text.getStyleClass().add("share-location-text");
        // Keeps the text 44px narrower than the bubble, e.g. 266px for a 310px bubble, so it wraps
        // instead of pushing past the icon row.
        text.setMaxWidth(bubbleWidth - 44);

        row.getChildren().addAll(iconPane, text);
        wrapper.getChildren().add(row);

        wrapper.setCursor(Cursor.HAND);
        wrapper.setOnMouseClicked(e -> {
            // Only primary clicks are handled, and the event is consumed only after the callback
            // runs, so other buttons, and clicks with no callback, still reach parent handlers.
            if (e.getButton() != MouseButton.PRIMARY || onPrimaryClick == null) {
                return;
            }
            onPrimaryClick.run();
            e.consume();
        });
        return wrapper;
    }

    /**
     * Builds a contact card: a localized header, a separator, and a rounded row with a circular
     * avatar, a name and a secondary line. onOpenProfile runs on primary click, and
     * defaultAvatarSupplier is called once, before any URL image is tried.
     */
    static VBox buildVcardBubble(MessageBubble item,
                                  boolean darkMode,
                                  Runnable onOpenProfile,
                                  Supplier<Image> defaultAvatarSupplier) {
        final boolean isSelf = item.isSelf();
        // Self cards use white-based colours in both modes; only peer cards switch between a dark
        // and a light palette.
        final String textColor = isSelf ? "#ffffff" : (darkMode ? "#f3f4f6" : "#16181d");
        final String secondaryColor = isSelf ? "rgba(255,255,255,0.78)" : (darkMode ? "rgba(226,232,240,0.72)" : "rgba(61,72,88,0.68)");
        final String cardBackground = isSelf
                ? "linear-gradient(to bottom right, rgba(255,255,255,0.14), rgba(255,255,255,0.06))"
                : (darkMode ? "linear-gradient(to bottom right, rgba(71,85,105,0.34), rgba(30,41,59,0.58))" : "linear-gradient(to bottom right, #ffffff, #f4f7fb)");
        final String cardBorder = isSelf ? "rgba(255,255,255,0.26)" : (darkMode ? "rgba(148,163,184,0.24)" : "rgba(44,116,252,0.16)");

        final VBox wrapper = new VBox(8);
        wrapper.setMaxWidth(268);
        wrapper.getStyleClass().add("message-bubble");
        if (isSelf) {
            wrapper.getStyleClass().add("message-bubble-self");
        }
        wrapper.setStyle("-fx-padding: 12 14 12 14;");

        final Label header = new Label(BelieveManager.getI18nUtil().get("message.vcard.title"));
        header.setStyle("-fx-text-fill: " + secondaryColor + "; -fx-font-size: 13px;");

        final Separator sep = new Separator();
        sep.setStyle("-fx-background-color: " + (isSelf ? "rgba(255,255,255,0.22)" : "rgba(148,163,184,0.20)") + "; -fx-padding: 0;");
        sep.setPrefWidth(228);

        final HBox contactRow = new HBox(10);
        contactRow.setAlignment(Pos.CENTER_LEFT);
        contactRow.setStyle(
                "-fx-background-color: " + cardBackground + ";"
                        + "-fx-background-radius: 12;"
                        + "-fx-border-color: " + cardBorder + ";"
                        + "-fx-border-radius: 12;"
                        + "-fx-padding: 10 12 10 12;"
        );

        final StackPane avatarPane = new StackPane();
        avatarPane.setPrefSize(44, 44);
        final Image defaultAvatar = defaultAvatarSupplier.get();
        // A null or failed default image falls back to a plain grey circle of radius 22, so the
        // avatar slot is never empty.
        if (defaultAvatar != null && !defaultAvatar.isError()) {
            final ImageView defaultAvatarView = new ImageView(defaultAvatar);
            defaultAvatarView.setFitWidth(44);
            defaultAvatarView.setFitHeight(44);
            defaultAvatarView.setPreserveRatio(false);
            defaultAvatarView.setClip(new Circle(22, 22, 22));
            avatarPane.getChildren().add(defaultAvatarView);
        } else {
            avatarPane.getChildren().add(new Circle(22, Color.web("#8a8a8a")));
        }

        // The avatar URL is read from fileUrl. setAll replaces the default only when the
        // downloaded image loaded without error, and any exception is swallowed so the default
        // stays.
        final String headUrl = item.getFileUrl();
        if (headUrl != null && !headUrl.isEmpty()) {
            try {
                final Image vcardAvatar = ImageFromUrl.getImageFromUrl(headUrl);
                if (vcardAvatar != null && !vcardAvatar.isError()) {
                    final ImageView avatarView = new ImageView(vcardAvatar);
                    avatarView.setFitWidth(44);
                    avatarView.setFitHeight(44);
                    avatarView.setPreserveRatio(false);
                    avatarView.setClip(new Circle(22, 22, 22));
                    avatarPane.getChildren().setAll(avatarView);
                }
            } catch (Exception ignored) {
            }
        }

        // The name comes from fileTitle and falls back to fileSize when the title is blank;
        // fileSize is also shown, trimmed, on the second line.
        final String displayName = StringUtils.defaultIfBlank(item.getFileTitle(), item.getFileSize());
        final Label nameLabel = new Label(displayName);
        nameLabel.setStyle("-fx-text-fill: " + textColor + "; -fx-font-size: 15px; -fx-font-weight: bold;");
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(170);

        final String jidText = StringUtils.defaultString(item.getFileSize()).trim();
        final Label jidLabel = new Label(jidText);
        // A blank second line is both hidden and unmanaged, so it takes no space in the column.
        jidLabel.setVisible(StringUtils.isNotBlank(jidText));
        jidLabel.setManaged(StringUtils.isNotBlank(jidText));
        jidLabel.setWrapText(true);
        jidLabel.setMaxWidth(170);
        jidLabel.setStyle("-fx-text-fill: " + secondaryColor + "; -fx-font-size: 11px;");

        final VBox textColumn = new VBox(3, nameLabel, jidLabel);
        textColumn.setAlignment(Pos.CENTER_LEFT);
        contactRow.getChildren().addAll(avatarPane, textColumn);

        wrapper.getChildren().addAll(header, sep, contactRow);
        wrapper.setCursor(Cursor.HAND);
        // Unlike the location bubble, this handler does not consume the event.
        wrapper.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                onOpenProfile.run();
            }
        });
        return wrapper;
    }

    /**
     * Opens the profile overlay for vcardJid over rootPaneNode's window, and does nothing unless
     * the jid is non-empty and the node is in a scene. openingGuard, when given, blocks a second
     * open while one is in progress or shown. Every path that ends the attempt sets it back to
     * false.
     */
    static void openVcardProfile(String vcardJid,
                                  Node rootPaneNode,
                                  String styleMode,
                                  Class<?> resourceAnchor,
                                  AtomicBoolean openingGuard) {
        if (vcardJid == null || vcardJid.isEmpty() || rootPaneNode == null || rootPaneNode.getScene() == null) {
            return;
        }
        // compareAndSet claims the guard atomically, so two rapid clicks cannot both pass; the
        // losing call returns at once.
        if (openingGuard != null && !openingGuard.compareAndSet(false, true)) {
            return;
        }

        // The session user and the right pane are read on the calling thread before the worker
        // starts, and are captured for it.
        final String userNO = BelieveManager.getSessionManager().getUsername();
        final StackPane rightPane = BelieveManager.getSessionManager()
                .getMainWindowsController()
                .getRightPane();

        // The contact lookup runs on a daemon thread, which keeps it off the FX thread and does
        // not hold the JVM open. A null result ends quietly, while an inactive contact instead
        // shows a toast on the FX thread.
        final Thread t = new Thread(() -> {
            final ContactItem contact = ContactsUtils.completionContactItem(vcardJid, userNO);
            if (contact == null) {
                if (openingGuard != null) {
                    openingGuard.set(false);
                }
                return;
            }
            if (!ContactsUtils.isContactActivated(contact)) {
                Platform.runLater(ContactsUtils::showUnactivatedUserToast);
                if (openingGuard != null) {
                    openingGuard.set(false);
                }
                return;
            }
            // Loading the FXML and creating the overlay are UI work, so they are posted back to
            // the FX thread.
            Platform.runLater(() -> {
                try {
                    final LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                            ContactsPersonalProfilePanelController.class.getResource(
                                    "/contacts/ContactsPersonalProfilePanel.fxml"));
                    final BorderPane panel = (BorderPane) loader.load();
                    final ContactsPersonalProfilePanelController profileController =
                            (ContactsPersonalProfilePanelController) loader.getController();
                    profileController.setAutoRefreshVCard(true);
                    profileController.setVCardItem(contact);
                    profileController.setRightPane(rightPane);

                    // The overlay is 400px wide and starts at the owner window's height before
                    // fillOwnerHeight is applied. The panel's back button closes it with
                    // animation, and the overlay's own back action is routed through the panel.
                    final OverlayStage overlay = new OverlayStage(
                            (Stage) rootPaneNode.getScene().getWindow(),
                            panel,
                            400,
                            rootPaneNode.getScene().getWindow().getHeight());
                    overlay.fillOwnerHeight();
                    profileController.enableOverlayBackButton(overlay::closeWithAnimation);
                    overlay.setBackAction(profileController::triggerOverlayBack);
                    overlay.show();

                    // Only the exact value "dark" selects the dark stylesheets; null or any other
                    // mode gives the light pair. The main-window sheet is always applied first,
                    // then the panel sheet.
                    final String initialMode = styleMode == null ? "light" : styleMode;
                    final String contactPanelCssPath = "/contacts/" + ("dark".equals(initialMode)
                            ? "ContactsPersonalProfilePanel-dark.css"
                            : "ContactsPersonalProfilePanel.css");
                    overlay.getStage().getScene().getStylesheets().setAll(
                            resourceAnchor.getResource("/mainwindows/" + ("dark".equals(initialMode)
                                    ? "MainWindows-dark.css"
                                    : "MainWindows.css")).toExternalForm(),
                            resourceAnchor.getResource(contactPanelCssPath).toExternalForm()
                    );

                    // Re-applies the same pair of stylesheets for the new theme whenever the theme
                    // changes while the overlay exists.
                    final ThemeEventBus.ThemeListener overlayThemeListener = newTheme -> {
                        final String panelCss = "/contacts/" + ("dark".equals(newTheme)
                                ? "ContactsPersonalProfilePanel-dark.css"
                                : "ContactsPersonalProfilePanel.css");
                        overlay.getStage().getScene().getStylesheets().setAll(
                                resourceAnchor.getResource("/mainwindows/" + ("dark".equals(newTheme)
                                        ? "MainWindows-dark.css"
                                        : "MainWindows.css")).toExternalForm(),
                                resourceAnchor.getResource(panelCss).toExternalForm()
                        );
                    };
                    ThemeEventBus.addListener(overlayThemeListener);
                    // Hiding the overlay disposes the panel, unregisters the theme listener so it
                    // does not outlive the overlay, and frees the guard for the next open.
                    overlay.getStage().setOnHidden(ev -> {
                        profileController.disposeProfilePanel("overlay_hidden");
                        ThemeEventBus.removeListener(overlayThemeListener);
                        if (openingGuard != null) {
                            openingGuard.set(false);
                        }
                    });
                } catch (Exception ex) {
                    if (openingGuard != null) {
                        openingGuard.set(false);
                    }
                }
            });
        });
        t.setDaemon(true);
        t.start();
    }
}
