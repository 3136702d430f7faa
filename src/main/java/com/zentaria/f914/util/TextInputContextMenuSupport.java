/*
 * Builds a right-click edit menu (undo, redo, cut, copy, paste, delete, select all) and attaches
 * it to a text input. Each public install overload fills in null defaults and delegates to
 * createMenu. createMenu wires each item through item() and registers an on-showing handler that
 * runs syncThemeStyle and then updateState. Because that handler runs every time the menu is about
 * to appear, the theme class and the enabled states match the input at that moment, not at install
 * time. The EmojiComposerArea overloads repeat the TextInputControl path and differ only in which
 * methods report undo and redo availability.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.messages.EmojiComposerArea;

import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * Installs a consistent right-click menu for editable text inputs/areas.
 */
public final class TextInputContextMenuSupport {

    private TextInputContextMenuSupport() {
    }

    /**
     * Passes a null dark-mode supplier, so the menu always gets the theme-light class. Paste uses
     * the input's own paste and the system-clipboard check.
     */
    public static ContextMenu install(TextInputControl input,
                                      BiFunction<String, String, String> localizer,
                                      String styleClass) {
        return install(input, localizer, styleClass, null);
    }

    /**
     * Same as the full overload with pasteAction and canPasteSupplier both null. Paste then calls
     * the input's own paste and is enabled only when the system clipboard holds a string.
     */
    public static ContextMenu install(TextInputControl input,
                                      BiFunction<String, String, String> localizer,
                                      String styleClass,
                                      BooleanSupplier darkModeSupplier) {
        return install(input, localizer, styleClass, darkModeSupplier, null, null);
    }

    /**
     * Replaces any context menu already set on the input and returns the new one so the caller can
     * adjust it further. localizer must be non-null, because every label is resolved through it
     * while the menu is built.
     */
    public static ContextMenu install(TextInputControl input,
                                      BiFunction<String, String, String> localizer,
                                      String styleClass,
                                      BooleanSupplier darkModeSupplier,
                                      Runnable pasteAction,
                                      BooleanSupplier canPasteSupplier) {
        ContextMenu menu = createMenu(input, localizer, styleClass, darkModeSupplier, pasteAction, canPasteSupplier);
        input.setContextMenu(menu);
        return menu;
    }

    /**
     * Java chooses this overload over the TextInputControl form whenever the argument's static
     * type is EmojiComposerArea.
     */
    public static ContextMenu install(EmojiComposerArea input,
                                      BiFunction<String, String, String> localizer,
                                      String styleClass,
                                      BooleanSupplier darkModeSupplier,
                                      Runnable pasteAction,
                                      BooleanSupplier canPasteSupplier) {
        ContextMenu menu = createMenu(input, localizer, styleClass, darkModeSupplier, pasteAction, canPasteSupplier);
        input.setContextMenu(menu);
        return menu;
    }

    private static ContextMenu createMenu(TextInputControl input,
                                          BiFunction<String, String, String> localizer,
                                          String styleClass,
                                          BooleanSupplier darkModeSupplier,
                                          Runnable pasteAction,
                                          BooleanSupplier canPasteSupplier) {
        MenuItem undo = item(localizer, "sysmenu.edit.undo", "Undo", input::undo);
        MenuItem redo = item(localizer, "sysmenu.edit.redo", "Redo", input::redo);
        MenuItem cut = item(localizer, "sysmenu.edit.cut", "Cut", input::cut);
        MenuItem copy = item(localizer, "sysmenu.edit.copy", "Copy", input::copy);
        // A supplied pasteAction fully replaces input.paste. Whether Paste is enabled is still
        // decided separately in updateState, through canPasteSupplier.
        MenuItem paste = item(localizer, "sysmenu.edit.paste", "Paste", pasteAction == null ? input::paste : pasteAction);
        // updateState disables this item when nothing is selected, so the action normally receives
        // a non-empty range.
        MenuItem delete = item(localizer, "sysmenu.edit.delete", "Delete", () -> input.deleteText(input.getSelection()));
        MenuItem selectAll = item(localizer, "sysmenu.edit.select_all", "Select All", input::selectAll);

        // The separators split the menu into three groups: history (undo and redo), clipboard
        // editing, and selection.
        ContextMenu menu = new ContextMenu(undo, redo, new SeparatorMenuItem(),
                cut, copy, paste, delete, new SeparatorMenuItem(), selectAll);
        // A null or blank styleClass adds nothing. The theme classes are added later, in
        // syncThemeStyle.
        if (StringUtils.isNotBlank(styleClass)) {
            menu.getStyleClass().add(styleClass);
        }
        // Refreshing on every showing rather than once here keeps the items current, since
        // selection, clipboard contents and undo history all change between openings.
        menu.setOnShowing((WindowEvent event) -> {
            syncThemeStyle(menu, darkModeSupplier);
            updateState(input, undo, redo, cut, copy, paste, delete, selectAll, canPasteSupplier);
        });
        return menu;
    }

    /**
     * Duplicates the TextInputControl createMenu for EmojiComposerArea. When changing the items,
     * their order or the showing handler, keep the two in step.
     */
    private static ContextMenu createMenu(EmojiComposerArea input,
                                          BiFunction<String, String, String> localizer,
                                          String styleClass,
                                          BooleanSupplier darkModeSupplier,
                                          Runnable pasteAction,
                                          BooleanSupplier canPasteSupplier) {
        MenuItem undo = item(localizer, "sysmenu.edit.undo", "Undo", input::undo);
        MenuItem redo = item(localizer, "sysmenu.edit.redo", "Redo", input::redo);
        MenuItem cut = item(localizer, "sysmenu.edit.cut", "Cut", input::cut);
        MenuItem copy = item(localizer, "sysmenu.edit.copy", "Copy", input::copy);
        MenuItem paste = item(localizer, "sysmenu.edit.paste", "Paste", pasteAction == null ? input::paste : pasteAction);
        MenuItem delete = item(localizer, "sysmenu.edit.delete", "Delete", () -> input.deleteText(input.getSelection()));
        MenuItem selectAll = item(localizer, "sysmenu.edit.select_all", "Select All", input::selectAll);

        ContextMenu menu = new ContextMenu(undo, redo, new SeparatorMenuItem(),
                cut, copy, paste, delete, new SeparatorMenuItem(), selectAll);
        if (StringUtils.isNotBlank(styleClass)) {
            menu.getStyleClass().add(styleClass);
        }
        menu.setOnShowing((WindowEvent event) -> {
            syncThemeStyle(menu, darkModeSupplier);
            updateState(input, undo, redo, cut, copy, paste, delete, selectAll, canPasteSupplier);
        });
        return menu;
    }

    /**
     * The label is localizer.apply(key, fallback), for example ("sysmenu.edit.copy", "Copy"). What
     * comes back for an unknown key is up to the localizer. The ActionEvent is ignored and the
     * runnable is invoked directly.
     */
    private static MenuItem item(BiFunction<String, String, String> localizer,
                                 String key,
                                 String fallback,
                                 Runnable action) {
        MenuItem item = new MenuItem(localizer.apply(key, fallback));
        item.setOnAction(event -> action.run());
        return item;
    }

    /**
     * Enables each item from the input's current state. Copy needs only a selection, so it stays
     * usable in a read-only field; Cut, Paste and Delete also need the input to be editable. For
     * example, a non-editable field with "abc" fully selected gets Copy and Select All enabled,
     * and Cut, Paste and Delete disabled.
     */
    private static void updateState(TextInputControl input,
                                    MenuItem undo,
                                    MenuItem redo,
                                    MenuItem cut,
                                    MenuItem copy,
                                    MenuItem paste,
                                    MenuItem delete,
                                    MenuItem selectAll,
                                    BooleanSupplier canPasteSupplier) {
        boolean editable = input.isEditable();
        boolean hasSelection = StringUtils.isNotEmpty(input.getSelectedText());
        boolean hasText = StringUtils.isNotEmpty(input.getText());
        // When canPasteSupplier is given, it replaces the clipboard check entirely. Otherwise only
        // a plain-string clipboard counts as pasteable.
        boolean hasClipboardContent = canPasteSupplier != null
                ? canPasteSupplier.getAsBoolean()
                : hasClipboardText();

        undo.setDisable(!input.isUndoable());
        redo.setDisable(!input.isRedoable());
        cut.setDisable(!editable || !hasSelection);
        copy.setDisable(!hasSelection);
        paste.setDisable(!editable || !hasClipboardContent);
        delete.setDisable(!editable || !hasSelection);
        // Select All is disabled only when the text is null or "", not when everything is already
        // selected.
        selectAll.setDisable(!hasText);
    }

    /**
     * Mirrors the TextInputControl version. The only difference is that undo and redo availability
     * come from isUndoAvailable and isRedoAvailable.
     */
    private static void updateState(EmojiComposerArea input,
                                    MenuItem undo,
                                    MenuItem redo,
                                    MenuItem cut,
                                    MenuItem copy,
                                    MenuItem paste,
                                    MenuItem delete,
                                    MenuItem selectAll,
                                    BooleanSupplier canPasteSupplier) {
        boolean editable = input.isEditable();
        boolean hasSelection = StringUtils.isNotEmpty(input.getSelectedText());
        boolean hasText = StringUtils.isNotEmpty(input.getText());
        boolean hasClipboardContent = canPasteSupplier != null
                ? canPasteSupplier.getAsBoolean()
                : hasClipboardText();

        undo.setDisable(!input.isUndoAvailable());
        redo.setDisable(!input.isRedoAvailable());
        cut.setDisable(!editable || !hasSelection);
        copy.setDisable(!hasSelection);
        paste.setDisable(!editable || !hasClipboardContent);
        delete.setDisable(!editable || !hasSelection);
        selectAll.setDisable(!hasText);
    }

    /**
     * Queried each time the menu opens. A null clipboard is treated as empty.
     */
    private static boolean hasClipboardText() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        return clipboard != null && clipboard.hasString();
    }

    private static void syncThemeStyle(ContextMenu menu, BooleanSupplier darkModeSupplier) {
        // Both theme classes are removed first so that only the current one remains; without this,
        // toggling dark mode between openings would leave both classes on the menu.
        menu.getStyleClass().removeAll("theme-light", "theme-dark");
        // A null supplier means light mode.
        boolean darkMode = darkModeSupplier != null && darkModeSupplier.getAsBoolean();
        menu.getStyleClass().add(darkMode ? "theme-dark" : "theme-light");
    }
}
