/*
 * Shows a value in a non-editable TextField used as the Label's only visible graphic, so the text
 * can be selected and copied. The field's text is bound to the label's text. Its preferred width
 * is recomputed from the rendered text whenever the text or the font changes.
 */
package com.zentaria.f914.contacts;

import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

/**
 * Read-only value display that supports text selection and clipboard copy.
 */
public class SelectableValueLabel extends Label {

    private final TextField field = new TextField();

    public SelectableValueLabel() {
        field.setEditable(false);
        field.setFocusTraversable(true);
        field.setAlignment(Pos.CENTER_RIGHT);
        field.getStyleClass().add("selectable-value-field");
        // The binding is one-way, so set text on the label; the bound field text cannot be set
        // directly.
        field.textProperty().bind(textProperty());
        field.setMinWidth(0);
        field.setMaxWidth(400);
        setMinWidth(0);
        textProperty().addListener((observable, oldText, newText) -> updatePreferredWidth());
        field.fontProperty().addListener((observable, oldFont, newFont) -> updatePreferredWidth());
        setGraphic(field);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        // A click on the label or on the field selects the whole value.
        setOnMouseClicked(event -> selectValue());
        field.setOnMouseClicked(event -> selectValue());
        updatePreferredWidth();
    }

    /**
     * An overload with a Pos argument that aligns the inner field, not the label's own text.
     */
    public void setTextAlignment(Pos alignment) {
        field.setAlignment(alignment);
    }

    public TextField getSelectionField() {
        return field;
    }

    public void selectValue() {
        // Null or empty text gets neither focus nor selection.
        if (getText() != null && !getText().isEmpty()) {
            field.requestFocus();
            field.selectAll();
        }
    }

    private void updatePreferredWidth() {
        Text measure = new Text(getText() == null ? "" : getText());
        measure.setFont(field.getFont());
        // Width is the measured text width plus 16, clamped to 40..400; for example 100 px of text
        // gives 116, 10 px gives 40, and 500 px gives 400.
        field.setPrefWidth(Math.min(400, Math.max(40, measure.getLayoutBounds().getWidth() + 16)));
    }
}
