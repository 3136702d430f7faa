/*
 * Backs a message dialog that has an icon, a title, a message and two buttons whose actions the
 * caller supplies. Every setter touches an injected control, so each setter must run after the
 * FXML has been loaded.
 */
package com.zentaria.f914.dynamictoken.ui;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Message dialog controller
 */
public class MessageDialogController {
    @FXML private ImageView iconView;
    @FXML private Label titleLabel;
    @FXML private Label messageLabel;
    @FXML private Button cancelButton;
    @FXML private Button confirmButton;

    private Runnable onCancel;
    private Runnable onConfirm;

    public void setIcon(Image icon) { iconView.setImage(icon); }
    public void setTitle(String title) { titleLabel.setText(title); }
    public void setMessage(String message) { messageLabel.setText(message); }
    public void setCancelText(String text) { cancelButton.setText(text); }
    public void setConfirmText(String text) { confirmButton.setText(text); }
    /**
     * The button handler is installed only when this setter is called, so each button does nothing
     * until its setter runs, and passing null leaves a handler that does nothing.
     */
    public void setOnCancel(Runnable action) { this.onCancel = action; cancelButton.setOnAction(e -> { if (onCancel != null) onCancel.run(); }); }
    public void setOnConfirm(Runnable action) { this.onConfirm = action; confirmButton.setOnAction(e -> { if (onConfirm != null) onConfirm.run(); }); }
}
