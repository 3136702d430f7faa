/*
 * Limits a password field to ASCII input and then moves focus to it.
 */
package com.zentaria.f914.util;

import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextFormatter;

/**
 * Helpers for input widgets.
 */
public final class InputMethodUtils {

    private InputMethodUtils() {}

    /** Allows only ASCII characters into the password field, then focuses it with the caret at the end. */
    public static void prepareAsciiPasswordField(PasswordField passwordField) {
        // A null field is a no-op.
        if (passwordField == null) {
            return;
        }
        // An existing formatter is left in place, so repeated calls never stack filters.
        if (passwordField.getTextFormatter() == null) {
            UnaryOperator<TextFormatter.Change> asciiOnlyFilter = change -> {
                String text = change.getText();
                if (text == null || text.isEmpty()) {
                    return change;
                }
                for (int i = 0; i < text.length(); i++) {
                    // One character above 0x7F rejects the whole change: pasting ab中 inserts
                    // nothing. Deletions have empty text and always pass.
                    if (text.charAt(i) > 0x7F) {
                        return null;
                    }
                }
                return change;
            };
            passwordField.setTextFormatter(new TextFormatter<>(asciiOnlyFilter));
        }
        // Deferred with runLater so focus and caret are set after the current FX event finishes.
        Platform.runLater(() -> {
            passwordField.requestFocus();
            passwordField.positionCaret(passwordField.getText() == null ? 0 : passwordField.getText().length());
        });
    }
}
