/*
 * Builds the right-click menus for chat message nodes and copies a message's text or image to the
 * system clipboard. Every enableCopy overload forwards, through one or two steps, to the
 * twelve-argument version, which assembles the full menu; enableDeleteOnly and
 * enableCopyForwardDeleteOnly build smaller menus. All three builders then share the same
 * installers for the right-click handlers and nested text fields, and the copy builders also
 * install the Ctrl/Cmd+C shortcut. Installed filters are remembered in each node's properties map
 * under fixed keys, so calling a builder again on the same node replaces the earlier filters
 * instead of adding more. Copying prefers an active selection, then a selected text field, then
 * the node tree's full text.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.ChatMessageReactionSupport;
import com.zentaria.f914.messages.MessageTextSelectionProvider;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextFlowUtils {
    private static final Logger logger = LoggerFactory.getLogger(TextFlowUtils.class);
    /**
     * Property keys under which the currently installed mouse and key filters are stored on the
     * node; the installers remove whatever filter is stored here before adding a new one, so
     * rebuilding a node's menu never leaves two filters that would open the menu or copy twice.
     */
    private static final String CONTEXT_MOUSE_FILTER_KEY = "believe.contextMenuMouseFilter";
    private static final String COPY_SHORTCUT_FILTER_KEY = "believe.copyShortcutFilter";

    private TextFlowUtils() {
    }

    /**
     * Static flag shared by every node, set only after addStylesheet actually adds the sheet to a
     * scene, and checked by loadCSS to skip later calls.
     */
    private static boolean cssLoaded = false;

    /**
     * Copies an image only when the node's "copyAsImage" property is exactly Boolean.TRUE and a
     * usable image is found; otherwise, or when the image is missing, failed or zero width, it
     * falls through to copying text.
     */
    public static void copyAll(Node node) {

        if (Boolean.TRUE.equals(node.getProperties().get("copyAsImage"))) {
            Image image = findImageInNode(node);
            // Width 0 usually means the image has not finished loading, so text is copied instead
            // of an empty image.
            if (image != null && !image.isError() && image.getWidth() > 0) {
                ClipboardContent clipboardContent = new ClipboardContent();
                clipboardContent.putImage(image);
                Clipboard.getSystemClipboard().setContent(clipboardContent);
                return;
            }
        }
        String content = resolveCopyText(node);
        ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(content);
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }

    /**
     * 在節點樹中尋找 ImageView 取得圖片，用於圖片訊息複製功能。
     */
    private static Image findImageInNode(Node node) {
        // Depth-first search that returns the first ImageView with a non-error image; it descends
        // only through Pane children, so images under other Parent types such as Group are not
        // found.
        if (node instanceof ImageView iv) {
            Image img = iv.getImage();
            if (img != null && !img.isError()) return img;
        } else if (node instanceof javafx.scene.layout.Pane pane) {
            for (Node child : pane.getChildren()) {
                Image img = findImageInNode(child);
                if (img != null) return img;
            }
        }
        return null;
    }

    /**
     * Returns the first text field or area, depth-first through Pane children, whose selected text
     * is not blank; whitespace-only selections are skipped.
     */
    private static TextInputControl findSelectedTextInput(Node node) {
        if (node instanceof TextInputControl input && StringUtils.isNotBlank(input.getSelectedText())) {
            return input;
        }
        if (node instanceof javafx.scene.layout.Pane pane) {
            for (Node child : pane.getChildren()) {
                TextInputControl selected = findSelectedTextInput(child);
                if (selected != null) return selected;
            }
        }
        return null;
    }

    /**
     * Looks for a selection provider stored under the node property key, checking the node itself
     * first and then every Parent's children depth-first, so the outermost and earliest provider
     * wins.
     */
    private static MessageTextSelectionProvider findSelectionProvider(Node node) {
        if (node == null) return null;
        Object value = node.getProperties().get("believe.messageTextSelectionProvider");
        if (value instanceof MessageTextSelectionProvider provider) return provider;
        if (node instanceof javafx.scene.Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                MessageTextSelectionProvider childProvider = findSelectionProvider(child);
                if (childProvider != null) return childProvider;
            }
        }
        return null;
    }

    /**
     * Walks upward from an event target through its parents, unlike findSelectionProvider which
     * walks downward; a non-Node target yields null.
     */
    private static MessageTextSelectionProvider findAncestorSelectionProvider(Object target) {
        if (!(target instanceof Node node)) return null;
        while (node != null) {
            Object value = node.getProperties().get("believe.messageTextSelectionProvider");
            if (value instanceof MessageTextSelectionProvider provider) return provider;
            node = node.getParent();
        }
        return null;
    }

    /**
     * Picks the copy text in priority order: a provider's current selection, then the selected
     * part of a nested text input, then the whole text from getTextContent. A provider without a
     * selection drops to the text-input check rather than returning empty.
     */
    private static String resolveCopyText(Node node) {
        MessageTextSelectionProvider provider = findSelectionProvider(node);
        if (provider != null && provider.hasSelection()) {
            return provider.selectedText();
        }
        TextInputControl selectedInput = findSelectedTextInput(node);
        if (selectedInput != null) return selectedInput.getSelectedText();
        return getTextContent(node);
    }

    /**
     * 從 Node 中提取所有文字內容
     */
    public static String getTextContent(Node node) {
        if (node == null) {
            return "";
        }

        // A selection provider anywhere in the tree takes precedence over userData and direct
        // text, so its plainText is returned even when the root node also carries a String
        // userData.
        MessageTextSelectionProvider selectionProvider = findSelectionProvider(node);
        if (selectionProvider != null) {
            return selectionProvider.plainText();
        }

        // 優先檢查設置的文字內容
        if (node.getUserData() instanceof String s) {
            return s;
        }

        // 檢查 TextInputControl
        if (node instanceof TextInputControl input) {
            return input.getText();
        }

        // Other node types fall back to concatenating the text of the tree with no separators, so
        // a Text "Hi" followed by a Label "there" gives "Hithere".
        StringBuilder sb = new StringBuilder();
        extractTextFromNode(node, sb);
        return sb.toString();
    }

    /**
     * A String userData on any node replaces that node's whole subtree, so a container can supply
     * its own copy text and its children are not read. TextFlow is tested before Pane, and
     * Pane-like nodes of any other kind contribute nothing.
     */
    private static void extractTextFromNode(Node node, StringBuilder sb) {
        if (node == null) {
            return;
        }

        // 檢查是否有設置文字內容
        if (node.getUserData() instanceof String s) {
            sb.append(s);
            return;
        }

        if (node instanceof Text t) {
            sb.append(t.getText());
        } else if (node instanceof Labeled l) {
            sb.append(l.getText());
        } else if (node instanceof TextFlow textFlow) {
            for (Node child : textFlow.getChildren()) {
                extractTextFromNode(child, sb);
            }
        } else if (node instanceof Pane pane) {
            for (Node child : pane.getChildren()) {
                extractTextFromNode(child, sb);
            }
        }
    }

    /**
     * Convenience overloads fill absent callbacks with null, which leaves the matching menu items
     * disabled, and disableCopy with false.
     */
    public static void enableCopy(boolean isSelf, Node node) {
        enableCopy(isSelf, node, (Runnable) null, (Runnable) null, null, false, (MenuItem[]) null);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete) {
        enableCopy(isSelf, node, onDelete, (Runnable) null, null, false, (MenuItem[]) null);
    }

    /**
     * Builds a menu with only a delete item; unlike the copy builders it installs no Ctrl/Cmd+C
     * filter, so a filter left by an earlier copy builder on this node stays in place.
     */
    public static void enableDeleteOnly(Node node, Runnable onDelete) {
        MenuItem deleteItem = new MenuItem(BelieveManager.getI18nUtil().get("message.deleteItem"), SVGIconUtils.createDeleteIcon());
        deleteItem.setOnAction(e -> {
            if (onDelete != null) {
                onDelete.run();
            } else {
                logger.info("刪除");
            }
        });
        // With no callback the item still shows, dimmed and disabled, and its logging handler
        // cannot fire.
        if (onDelete == null) {
            setMenuItemDisabled(deleteItem);
        }

        ContextMenu menu = new ContextMenu(deleteItem);
        styleMessageContextMenu(menu);
        installContextMenuHandlers(node, menu);
        installNestedTextInputContextMenus(node, menu);
    }

    /**
     * Smaller menu of copy, forward and delete in that order; disableCopy both dims the copy item
     * and makes the installed shortcut filter ignore Ctrl/Cmd+C.
     */
    public static void enableCopyForwardDeleteOnly(Node node, Runnable onDelete, Runnable onForward, boolean disableCopy) {
        MenuItem copyItem = new MenuItem(BelieveManager.getI18nUtil().get("message.copyItem"), SVGIconUtils.createCopyIcon());
        copyItem.setOnAction(e -> copyAll(node));
        if (disableCopy) {
            setMenuItemDisabled(copyItem);
        }

        MenuItem forwardItem = new MenuItem(BelieveManager.getI18nUtil().get("message.forwardItem"), SVGIconUtils.createForwardIcon());
        forwardItem.setOnAction(e -> {
            if (onForward != null) {
                onForward.run();
            } else {
                logger.info("轉傳");
            }
        });
        if (onForward == null) {
            setMenuItemDisabled(forwardItem);
        }

        MenuItem deleteItem = new MenuItem(BelieveManager.getI18nUtil().get("message.deleteItem"), SVGIconUtils.createDeleteIcon());
        deleteItem.setOnAction(e -> {
            if (onDelete != null) {
                onDelete.run();
            } else {
                logger.info("刪除");
            }
        });
        if (onDelete == null) {
            setMenuItemDisabled(deleteItem);
        }

        ContextMenu menu = new ContextMenu(copyItem, forwardItem, deleteItem);
        styleMessageContextMenu(menu);
        installContextMenuHandlers(node, menu);
        // The shortcut is installed after the mouse handlers but before nested text inputs get the
        // menu; the order among these three installers does not change behavior since each touches
        // different handlers.
        installCopyShortcut(node, disableCopy);
        installNestedTextInputContextMenus(node, menu);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply) {
        enableCopy(isSelf, node, onDelete, onReply, null, false, (MenuItem[]) null);
    }

    /**
     * Varargs extra items are passed on unchanged; the overloads differ only by which callbacks
     * they default to null.
     */
    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, MenuItem... extraItems) {
        enableCopy(isSelf, node, onDelete, null, null, false, extraItems);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply, MenuItem... extraItems) {
        enableCopy(isSelf, node, onDelete, onReply, null, false, extraItems);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, boolean disableCopy, MenuItem... extraItems) {
        enableCopy(isSelf, node, onDelete, null, null, disableCopy, extraItems);
    }

    /**
     * 啟用複製功能並支援撤回。
     */
    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply, Runnable onRecall) {
        enableCopy(isSelf, node, onDelete, onReply, onRecall, null, false, (MenuItem[]) null);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply,
            Runnable onRecall, boolean disableCopy, MenuItem... extraItems) {
        enableCopy(isSelf, node, onDelete, onReply, onRecall, null, disableCopy, extraItems);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply,
            Runnable onRecall, Runnable onForward) {
        enableCopy(isSelf, node, onDelete, onReply, onRecall, onForward, null, false, (MenuItem[]) null);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply,
            Runnable onRecall, Runnable onForward, Runnable onMultiSelect) {
        enableCopy(isSelf, node, onDelete, onReply, onRecall, onForward, null, onMultiSelect, null, null, false, (MenuItem[]) null);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply,
            Runnable onRecall, Runnable onForward, Runnable onFavorite, Runnable onMultiSelect) {
        enableCopy(isSelf, node, onDelete, onReply, onRecall, onForward, onFavorite, onMultiSelect, null, null, false, (MenuItem[]) null);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply,
            Runnable onRecall, Runnable onForward, boolean disableCopy, MenuItem... extraItems) {
        enableCopy(isSelf, node, onDelete, onReply, onRecall, onForward, null, null, null, null, disableCopy, extraItems);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply, Runnable onRecall,
            Runnable onForward, Runnable onFavorite, boolean disableCopy, MenuItem... extraItems) {
        enableCopy(isSelf, node, onDelete, onReply, onRecall, onForward, onFavorite, null, null, null, disableCopy, extraItems);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply, Runnable onRecall,
            Runnable onForward, Runnable onFavorite, Runnable onMultiSelect, boolean disableCopy, MenuItem... extraItems) {
        enableCopy(isSelf, node, onDelete, onReply, onRecall, onForward, onFavorite, onMultiSelect, null, null, disableCopy, extraItems);
    }

    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply, Runnable onRecall,
            Runnable onForward, Runnable onFavorite, Runnable onMultiSelect, Runnable onTranslate, boolean disableCopy, MenuItem... extraItems) {
        enableCopy(isSelf, node, onDelete, onReply, onRecall, onForward, onFavorite, onMultiSelect, onTranslate, null, disableCopy, extraItems);
    }

    /**
     * Full builder that every other enableCopy overload reaches; each missing callback produces a
     * visible but disabled item rather than omitting it, so the menu layout stays the same across
     * messages.
     */
    public static void enableCopy(boolean isSelf, Node node, Runnable onDelete, Runnable onReply, Runnable onRecall, Runnable onForward,
            Runnable onFavorite, Runnable onMultiSelect, Runnable onTranslate, String translateText, boolean disableCopy,
            MenuItem... extraItems) {

        MenuItem copyItem = new MenuItem(BelieveManager.getI18nUtil().get("message.copyItem"), SVGIconUtils.createCopyIcon());
        copyItem.setOnAction(e -> copyAll(node));
        if (disableCopy) {
            setMenuItemDisabled(copyItem);
        }

        MenuItem multiSelectItem = new MenuItem(BelieveManager.getI18nUtil().get("message.multiSelectItem"), SVGIconUtils.createMultiSelectIcon());
        multiSelectItem.setOnAction(e -> logger.info("多選"));
        // The item starts disabled and is re-enabled only when a callback exists; clearing the
        // style is required because setMenuItemDisabled also set the dimmed opacity inline.
        setMenuItemDisabled(multiSelectItem);
        if (onMultiSelect != null) {
            multiSelectItem.setDisable(false);
            multiSelectItem.setStyle("");
            multiSelectItem.setOnAction(e -> onMultiSelect.run());
        }

        // A null or blank translateText falls back to the localized default label, so a caller can
        // pass a state-specific label such as one for showing the original text.
        String translateLabel = (translateText == null || translateText.isBlank())
                ? BelieveManager.getI18nUtil().get("message.translateItem")
                : translateText;
        MenuItem translateItem = new MenuItem(translateLabel, SVGIconUtils.createTranslateIcon());
        if (onTranslate != null) {
            translateItem.setOnAction(e -> onTranslate.run());
        } else {
            translateItem.setOnAction(e -> logger.info("翻譯"));
            setMenuItemDisabled(translateItem);
        }

        // 撤回按鈕
        MenuItem recycleItem = new MenuItem(BelieveManager.getI18nUtil().get("message.recycleItem"), SVGIconUtils.createRecycleIcon());
        // Unlike the other items, recall has no logging fallback; with a null callback the click
        // does nothing, and the item is disabled anyway.
        recycleItem.setOnAction(e -> {
            if (onRecall != null) {
                onRecall.run();
            }
        });
        if (onRecall == null) {
            setMenuItemDisabled(recycleItem);
        }

        MenuItem replyItem = new MenuItem(BelieveManager.getI18nUtil().get("message.replyItem"), SVGIconUtils.createReplyIcon());
        replyItem.setOnAction(e -> {
            // The message text is resolved and logged on every reply click, before and regardless
            // of the callback.
            String content = getTextContent(node);
            logger.info("回覆: " + content);
            if (onReply != null) {
                onReply.run();
            }
        });
        if (onReply == null) {
            setMenuItemDisabled(replyItem);
        }

        MenuItem forwardItem = new MenuItem(BelieveManager.getI18nUtil().get("message.forwardItem"), SVGIconUtils.createForwardIcon());
        forwardItem.setOnAction(e -> {
            if (onForward != null) {
                onForward.run();
            } else {
                logger.info("轉傳");
            }
        });
        if (onForward == null) {
            setMenuItemDisabled(forwardItem);
        }

        MenuItem favoriteItem = new MenuItem(BelieveManager.getI18nUtil().get("message.favoriteItem"), SVGIconUtils.createFavoriteIcon());
        favoriteItem.setOnAction(e -> {
            if (onFavorite != null) {
                onFavorite.run();
            } else {
                logger.info("收藏");
            }
        });
        if (onFavorite == null) {
            setMenuItemDisabled(favoriteItem);
        }

        MenuItem deleteItem = new MenuItem(BelieveManager.getI18nUtil().get("message.deleteItem"), SVGIconUtils.createDeleteIcon());
        deleteItem.setOnAction(e -> {
            if (onDelete != null) {
                onDelete.run();
            } else {
                logger.info("刪除");
            }
        });
        if (onDelete == null) {
            setMenuItemDisabled(deleteItem);
        }

        MenuItem shareItem = new MenuItem(BelieveManager.getI18nUtil().get("message.shareItem"), SVGIconUtils.createShareIcon());
        shareItem.setOnAction(e -> {
            // Share reuses the forward callback; permission is checked once when the menu is built
            // to dim the item, and again on each click so a permission change after building still
            // blocks sharing.
            if (!DownloadShareControl.enforceShareAllowed("chat_room_message_share_menu")) {
                return;
            }
            if (onForward != null) {
                onForward.run();
            } else {
                logger.info("分享");
            }
        });
        if (onForward == null || !DownloadShareControl.isShareAllowed("chat_room_message_share_menu")) {
            setMenuItemDisabled(shareItem);
        }
        // Order of the final menu: top extra items, copy, remaining extra items, then the fixed
        // items. For extra items {A, B} where only A is a top item, the menu reads A, copy, B,
        // multi-select, translate, recall, reply, forward, favorite, delete, share.
        List<MenuItem> menuItems = new ArrayList<>();
        addContextMenuTopItems(menuItems, extraItems);
        menuItems.add(copyItem);
        addContextMenuRegularExtraItems(menuItems, extraItems);
        menuItems.add(multiSelectItem);
        menuItems.add(translateItem);

        menuItems.add(recycleItem);
        menuItems.add(replyItem);
        menuItems.add(forwardItem);
        menuItems.add(favoriteItem);
        menuItems.add(deleteItem);
        menuItems.add(shareItem);

        // A new ContextMenu is created on every call, so rebuilding a node's menu discards the old
        // one rather than mutating it.
        ContextMenu menu = new ContextMenu(menuItems.toArray(new MenuItem[0]));
        styleMessageContextMenu(menu);
        installContextMenuHandlers(node, menu);
        installCopyShortcut(node, disableCopy);
        installNestedTextInputContextMenus(node, menu);
    }

    /**
     * Package-visible so other classes can give their own menus the same two style classes.
     */
    static void styleMessageContextMenu(ContextMenu menu) {
        menu.getStyleClass().addAll("custom-context-menu", "message-context-menu");
    }

    /**
     * Installs two routes to the same menu: the standard context-menu-requested event, which also
     * covers keyboard menu keys, and a mouse-pressed filter for the secondary button.
     */
    private static void installContextMenuHandlers(Node node, ContextMenu menu) {
        // Lets the node become the focus owner so key events, including the copy shortcut, can
        // reach filters installed on it.
        node.setFocusTraversable(true);
        node.setOnContextMenuRequested(event -> {
            showContextMenu(menu, node, event.getScreenX(), event.getScreenY());
            event.consume();
        });
        // The property entry is removed before the new filter is stored, so at most one of these
        // mouse filters stays registered per node.
        Object previous = node.getProperties().remove(CONTEXT_MOUSE_FILTER_KEY);
        if (previous instanceof EventHandler<?> handler) {
            @SuppressWarnings("unchecked")
            EventHandler<MouseEvent> old = (EventHandler<MouseEvent>) handler;
            node.removeEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, old);
        }
        // Running as a filter in the capture phase and consuming the event keeps the secondary
        // press from reaching child nodes, such as text inputs that would open their own menus.
        EventHandler<javafx.scene.input.MouseEvent> mouseFilter = event -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                showContextMenu(menu, node, event.getScreenX(), event.getScreenY());
                event.consume();
            }
        };
        node.getProperties().put(CONTEXT_MOUSE_FILTER_KEY, mouseFilter);
        node.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, mouseFilter);
    }

    private static void showContextMenu(ContextMenu menu, Node owner, double screenX, double screenY) {
        // Hiding first makes a second right-click move the already open menu to the new pointer
        // position instead of leaving it where it was.
        if (menu.isShowing()) menu.hide();
        menu.show(owner, screenX, screenY);
    }

    /**
     * Replaces any earlier copy filter on this node the same way installContextMenuHandlers
     * replaces its mouse filter; disableCopy is captured when the filter is created.
     */
    private static void installCopyShortcut(Node node, boolean disableCopy) {
        Object previous = node.getProperties().remove(COPY_SHORTCUT_FILTER_KEY);
        if (previous instanceof EventHandler<?> handler) {
            @SuppressWarnings("unchecked")
            EventHandler<KeyEvent> old = (EventHandler<KeyEvent>) handler;
            node.removeEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, old);
        }
        EventHandler<javafx.scene.input.KeyEvent> keyFilter = event -> {
            if (!disableCopy && event.isShortcutDown() && event.getCode() == KeyCode.C) {
                // The provider is searched upward from the actual event target, so it can be found
                // on an ancestor above this node as well as on a child.
                MessageTextSelectionProvider provider = findAncestorSelectionProvider(event.getTarget());
                if (provider != null) {
                    // When a selection provider is present but nothing is selected, the event is
                    // left unconsumed and nothing is copied, so other handlers still see the key
                    // press.
                    if (provider.hasSelection()) {
                        copyAll(node);
                        event.consume();
                    }
                    return;
                }
                // Without any provider, Ctrl/Cmd+C always copies through copyAll, which still
                // prefers a selected text input over the full text.
                copyAll(node);
                event.consume();
            }
        };
        node.getProperties().put(COPY_SHORTCUT_FILTER_KEY, keyFilter);
        node.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, keyFilter);
    }

    /**
     * Text inputs inside the message get the message menu as their own context menu, replacing the
     * control's built-in copy/paste menu; the search descends only through Pane children and stops
     * at each text input.
     */
    private static void installNestedTextInputContextMenus(Node node, ContextMenu menu) {
        if (node instanceof TextInputControl input) {
            input.setContextMenu(menu);
            input.setOnContextMenuRequested(event -> {
                showContextMenu(menu, input, event.getScreenX(), event.getScreenY());
                event.consume();
            });
            return;
        }
        if (node instanceof javafx.scene.layout.Pane pane) {
            for (Node child : pane.getChildren()) {
                installNestedTextInputContextMenus(child, menu);
            }
        }
    }

    /**
     * Besides disabling the item, an inline style dims it and resets the cursor; any later
     * setStyle on the item replaces both style declarations.
     */
    private static void setMenuItemDisabled(MenuItem item) {
        item.setDisable(true);
        item.setStyle("-fx-opacity: 0.5;-fx-cursor: default !important;");
    }

    /**
     * Keeps only the extra items that ChatMessageReactionSupport marks as top items, in their
     * given order; a null array adds nothing.
     */
    private static void addContextMenuTopItems(List<MenuItem> menuItems, MenuItem[] extraItems) {
        if (extraItems == null) {
            return;
        }
        for (MenuItem extraItem : extraItems) {
            if (ChatMessageReactionSupport.isContextMenuTopItem(extraItem)) {
                menuItems.add(extraItem);
            }
        }
    }

    private static void addContextMenuRegularExtraItems(List<MenuItem> menuItems, MenuItem[] extraItems) {
        if (extraItems == null) {
            return;
        }
        for (MenuItem extraItem : extraItems) {
            // Null entries are skipped here, and items already placed at the top are excluded so
            // no item appears twice.
            if (extraItem != null && !ChatMessageReactionSupport.isContextMenuTopItem(extraItem)) {
                menuItems.add(extraItem);
            }
        }
    }


    /**
     * 加載 CSS 樣式表
     */
    private static void loadCSS(Node node) {
        try {
            // Once any scene has received the stylesheet, later calls return at once, even for
            // nodes in a different scene.
            if (cssLoaded) {
                return;
            }

            // A node not yet in a scene gets a listener that adds the stylesheet when it joins
            // one; each such call adds another listener to that node.
            javafx.scene.Scene scene = node.getScene();
            if (scene == null) {
                // 如果節點還沒有添加到場景中，監聽場景變化
                node.sceneProperty().addListener((obs, oldScene, newScene) -> {
                    if (newScene != null) {
                        addStylesheet(newScene);
                    }
                });
                return;
            }

            // Exceptions from either path are logged at info level and not rethrown, so styling
            // problems never stop menu setup.
            addStylesheet(scene);
        } catch (Exception e) {
            logger.info("Failed to load CSS: " + e.getMessage());
        }
    }

    /**
     * 添加樣式表到場景
     */
    private static void addStylesheet(javafx.scene.Scene scene) {
        try {
            // 使用 getResource 從 classpath 加載 CSS
            String cssUrl = TextFlowUtils.class.getResource("/util/MessageItem.css").toExternalForm();

            if (cssUrl != null) {
                // Adding is skipped when the scene already lists this URL, and in that case
                // cssLoaded stays unchanged.
                if (!scene.getStylesheets().contains(cssUrl)) {
                    scene.getStylesheets().add(cssUrl);
                    cssLoaded = true;
                    logger.info("CSS loaded successfully: " + cssUrl);
                }
            } else {
                logger.info("CSS file not found: /util/MessageItem.css");
            }
        } catch (Exception e) {
            logger.info("Failed to add stylesheet: " + e.getMessage());
        }
    }
}
