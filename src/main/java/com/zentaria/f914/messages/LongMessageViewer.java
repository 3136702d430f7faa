/*
 * Shows a full message in a modal Swing dialog that hosts an embedded browser, and keeps that
 * dialog and browser after it is closed so later opens reuse them. Public calls move to the JavaFX
 * thread, which asks LongMessageViewerPolicy for an action, disables the JavaFX owner's root node,
 * builds and writes the HTML, then hands off to the Swing event thread to create or reopen the
 * dialog. All shared fields are read and written under LOCK. Each step that runs on another thread
 * rechecks that the state is still OPENING, so a close arriving in between takes effect. Closing
 * hides the dialog, sets the state to HIDDEN and, on the JavaFX thread, gives the owner back its
 * earlier disabled flag and focus.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.browser.jcef.factory.BrowserFactory;
import com.zentaria.f914.browser.jcef.factory.BrowserSession;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.FontManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.stage.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LongMessageViewer {

    private static final Logger logger = LoggerFactory.getLogger(LongMessageViewer.class);
    // Guards the viewer state and the active dialog, browser, temp file and owner fields.
    private static final Object LOCK = new Object();

    /**
     * Normal lifecycle is CLOSED, OPENING, OPEN, HIDDEN, then OPENING again for reuse. Failures
     * drop back to CLOSED, or to HIDDEN when a dialog is still kept.
     */
    private static LongMessageViewerPolicy.State state = LongMessageViewerPolicy.State.CLOSED;
    private static JDialog activeDialog;
    private static BrowserFactory activeFactory;
    private static BrowserSession activeSession;
    /**
     * The page currently loaded in the kept browser. It is replaced on reopen, and the previous
     * file is deleted shortly afterwards.
     */
    private static Path activeHtmlFile;
    private static Window activeOwnerWindow;
    /**
     * The owner root's disabled flag captured before opening. restoreOwner writes it back, so an
     * owner that was already disabled stays disabled.
     */
    private static boolean ownerWasDisabled;

    private LongMessageViewer() {
    }

    /**
     * When called off the JavaFX thread this returns at once, and the open runs later on that
     * thread.
     */
    public static void open(String text, boolean darkModeEnabled, Window ownerWindow) {
        runOnFxThread(() -> openOnFxThread(text, darkModeEnabled, ownerWindow));
    }

    /**
     * With a dialog present, the dialog is hidden on the Swing thread. With only a pending open,
     * the state is reset to CLOSED; the pending Swing step then sees it is no longer OPENING,
     * deletes its temp file and stops, and the owner is restored here.
     */
    public static void close() {
        JDialog dialog;
        synchronized (LOCK) {
            dialog = activeDialog;
            if (dialog == null && state == LongMessageViewerPolicy.State.OPENING) {
                state = LongMessageViewerPolicy.State.CLOSED;
            }
        }
        if (dialog != null) {
            // The dialog is only hidden so its browser can be reused on the next open.
            SwingUtilities.invokeLater(() -> hideStandaloneOnEdt(dialog));
        } else {
            runOnFxThread(LongMessageViewer::restoreOwner);
        }
    }

    /**
     * Decides the action under LOCK, then does the HTML building and file writing outside the lock
     * before handing the UI work to the Swing thread.
     */
    private static void openOnFxThread(String text, boolean darkModeEnabled, Window ownerWindow) {
        LongMessageViewerPolicy.Action action;
        JDialog dialogToFocus;
        synchronized (LOCK) {
            // A hidden state without a complete dialog/browser cannot be reused.
            if (state == LongMessageViewerPolicy.State.HIDDEN
                    && (activeDialog == null || activeFactory == null || activeSession == null)) {
                state = LongMessageViewerPolicy.State.CLOSED;
            }
            // For example, HIDDEN with a complete dialog gives REOPEN_REUSABLE, CLOSED while the
            // browser runtime is not initialized gives SHOW_UNAVAILABLE, and OPENING or OPEN gives
            // FOCUS_EXISTING.
            action = LongMessageViewerPolicy.onOpen(state, JcefRuntimeManager.isInitialized());
            dialogToFocus = activeDialog;
            if (action == LongMessageViewerPolicy.Action.CREATE
                    || action == LongMessageViewerPolicy.Action.REOPEN_REUSABLE) {
                // The owner and its current disabled flag are recorded only when a dialog will be
                // shown, so a FOCUS_EXISTING request keeps the first owner.
                state = LongMessageViewerPolicy.State.OPENING;
                activeOwnerWindow = ownerWindow;
                Node ownerRoot = ownerRoot(ownerWindow);
                ownerWasDisabled = ownerRoot != null && ownerRoot.isDisable();
            }
        }
        if (action == LongMessageViewerPolicy.Action.FOCUS_EXISTING) {
            if (dialogToFocus != null) {
                SwingUtilities.invokeLater(() -> {
                    dialogToFocus.toFront();
                    dialogToFocus.requestFocus();
                });
            }
            return;
        }
        if (action == LongMessageViewerPolicy.Action.SHOW_UNAVAILABLE) {
            showUnavailable(ownerWindow);
            return;
        }
        // The state is OPENING here unless a close has already reset it; in that case
        // ownerDisabledFor returns false and the owner is left enabled.
        setOwnerDisabled(ownerWindow, LongMessageViewerPolicy.ownerDisabledFor(state));
        try {
            String language = BelieveManager.getSessionManager() == null
                    ? ""
                    : BelieveManager.getSessionManager().getCurApiLanguage();
            String html = LongMessageHtmlDocument.build(
                    text,
                    darkModeEnabled,
                    FontManager.getWebFontStackForLanguage(language));
            Path htmlFile = LongMessageHtmlDocument.writeTemporary(html);
            // Only a newly created browser records the file at this point. A reused browser
            // switches activeHtmlFile after the load succeeds, so the old page stays tracked until
            // then.
            if (action == LongMessageViewerPolicy.Action.CREATE) {
                synchronized (LOCK) {
                    activeHtmlFile = htmlFile;
                }
            }
            // Strings are resolved on this thread before the handoff, falling back to the built-in
            // defaults when the lookup fails or returns blank.
            String title = localized("message.longText.viewer.title", "完整訊息");
            String closeText = localized("message.longText.viewer.close", "關閉");
            if (action == LongMessageViewerPolicy.Action.REOPEN_REUSABLE) {
                SwingUtilities.invokeLater(() ->
                        reopenStandaloneOnEdt(htmlFile, title, ownerWindow));
            } else {
                SwingUtilities.invokeLater(() ->
                        openStandaloneOnEdt(
                                htmlFile, title, closeText, darkModeEnabled, ownerWindow));
            }
        } catch (Throwable ex) {
            // If preparation fails, an existing hidden dialog stays reusable as HIDDEN; otherwise
            // the state returns to CLOSED, and the owner is restored before the user is warned.
            logger.warn("[LONG_MESSAGE_VIEWER] prepare failed", ex);
            synchronized (LOCK) {
                state = activeDialog == null
                        ? LongMessageViewerPolicy.State.CLOSED
                        : LongMessageViewerPolicy.State.HIDDEN;
            }
            restoreOwner();
            showUnavailable(ownerWindow);
        }
    }

    /**
     * Runs on the Swing thread. It builds a browser on the temp page and an application-modal,
     * always-on-top dialog around it, then publishes the dialog, factory and session and moves to
     * OPEN. Because the dialog is modal, setVisible(true) at the end blocks this call until the
     * dialog is hidden.
     */
    private static void openStandaloneOnEdt(
            Path htmlFile,
            String title,
            String closeText,
            boolean darkModeEnabled,
            Window ownerWindow) {
        BrowserFactory factory = null;
        BrowserSession session = null;
        try {
            synchronized (LOCK) {
                // A close that arrived before this ran leaves the state no longer OPENING. The
                // page is then discarded before any browser is built.
                if (state != LongMessageViewerPolicy.State.OPENING) {
                    cleanupHtmlFile(htmlFile);
                    return;
                }
            }
            factory = BrowserFactory.createDefault();
            session = factory.createBrowser(htmlFile.toUri().toString(), "long-message-viewer");
            Component browserComponent = session.getUiComponent();
            session.markAttached();
            session.markActive();

            // The dialog has no Swing owner; the JavaFX owner is disabled separately instead.
            JDialog dialog = new JDialog((Frame) null, title);
            dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // The window's close button goes through the listener below, which hides the dialog
            // instead of disposing it.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setLayout(new BorderLayout());
            dialog.setSize(900, 680);
            dialog.setMinimumSize(new Dimension(640, 480));

            JPanel browserPanel = new JPanel(new BorderLayout());
            browserPanel.add(browserComponent, BorderLayout.CENTER);
            dialog.add(browserPanel, BorderLayout.CENTER);

            JButton closeButton = new JButton(closeText);
            LongMessagePresentationTheme.applyViewerCloseButton(closeButton, darkModeEnabled);
            closeButton.addActionListener(event -> hideStandaloneOnEdt(dialog));
            JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 10));
            footer.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            LongMessagePresentationTheme.applyViewerFooter(footer, darkModeEnabled);
            footer.add(closeButton);
            dialog.add(footer, BorderLayout.SOUTH);
            dialog.getRootPane().setDefaultButton(closeButton);

            dialog.setLocationRelativeTo(null);
            dialog.setAlwaysOnTop(true);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    hideStandaloneOnEdt(dialog);
                }
            });

            // Second check after browser construction: if a close came in meanwhile, the new
            // dialog is never published or shown.
            synchronized (LOCK) {
                if (state != LongMessageViewerPolicy.State.OPENING) {
                    dialog.setVisible(false);
                    return;
                }
                activeDialog = dialog;
                activeFactory = factory;
                activeSession = session;
                state = LongMessageViewerPolicy.State.OPEN;
            }
            logger.info("[LONG_MESSAGE_VIEWER] standalone opened browserId={} ownerPresent={}",
                    session.getBrowserId(), ownerWindow != null);
            dialog.setVisible(true);
        } catch (Throwable ex) {
            logger.warn("[LONG_MESSAGE_VIEWER] standalone open failed", ex);
            cleanupHtmlFile(htmlFile);
            // The state and owner updates are done on the JavaFX thread, where the owner node and
            // the alert belong.
            Platform.runLater(() -> {
                synchronized (LOCK) {
                    state = activeDialog == null
                            ? LongMessageViewerPolicy.State.CLOSED
                            : LongMessageViewerPolicy.State.HIDDEN;
                }
                restoreOwner();
                showUnavailable(ownerWindow);
            });
        }
    }

    /**
     * Points the kept browser at the new page, makes it the active file and shows the same dialog
     * again. The previous page is deleted after a delay rather than at once.
     */
    private static void reopenStandaloneOnEdt(Path htmlFile, String title, Window ownerWindow) {
        JDialog dialog;
        BrowserFactory factory;
        BrowserSession session;
        Path previousHtmlFile;
        synchronized (LOCK) {
            if (state != LongMessageViewerPolicy.State.OPENING) {
                cleanupHtmlFile(htmlFile);
                return;
            }
            dialog = activeDialog;
            factory = activeFactory;
            session = activeSession;
            previousHtmlFile = activeHtmlFile;
        }
        try {
            // A disposed session counts as unavailable and takes the same failure path as a
            // missing dialog, factory or session.
            if (dialog == null || factory == null || session == null || session.isDisposed()) {
                throw new IllegalStateException("Reusable long-message browser is unavailable");
            }
            dialog.setTitle(title);
            factory.loadUrl(session, htmlFile.toUri().toString());
            synchronized (LOCK) {
                activeHtmlFile = htmlFile;
                state = LongMessageViewerPolicy.State.OPEN;
            }
            cleanupLater(previousHtmlFile);
            logger.info("[LONG_MESSAGE_VIEWER] standalone reopened browserId={} ownerPresent={}",
                    session.getBrowserId(), ownerWindow != null);
            dialog.setVisible(true);
        } catch (Throwable ex) {
            logger.warn("[LONG_MESSAGE_VIEWER] standalone reopen failed", ex);
            cleanupHtmlFile(htmlFile);
            synchronized (LOCK) {
                // A failed reuse drops the dialog and browser, so the next open creates new ones.
                if (activeDialog == dialog) {
                    activeDialog = null;
                    activeFactory = null;
                    activeSession = null;
                }
                state = LongMessageViewerPolicy.State.CLOSED;
            }
            // Disposal happens outside the lock, after the shared fields have stopped pointing at
            // these objects.
            if (factory != null && session != null) {
                factory.disposeBrowser(session);
            }
            if (dialog != null) {
                dialog.dispose();
            }
            Platform.runLater(() -> {
                restoreOwner();
                showUnavailable(ownerWindow);
            });
        }
    }

    /**
     * Ignores stale dialogs: only the currently published dialog is hidden. onClose turns OPEN or
     * OPENING into HIDDEN so the next open reuses it, and the owner is restored afterwards on the
     * JavaFX thread.
     */
    private static void hideStandaloneOnEdt(JDialog dialog) {
        synchronized (LOCK) {
            if (dialog == null || activeDialog != dialog) {
                return;
            }
            dialog.setVisible(false);
            state = LongMessageViewerPolicy.onClose(state);
        }
        Platform.runLater(LongMessageViewer::restoreOwner);
        logger.info("[LONG_MESSAGE_VIEWER] standalone hidden browserId={}",
                activeSession == null ? "unknown" : activeSession.getBrowserId());
    }

    /**
     * Takes and clears the recorded owner under the lock, so a second call finds no owner and
     * changes nothing. The owner's root gets back the disabled flag it had before opening.
     */
    private static void restoreOwner() {
        Window owner;
        boolean restoreDisabled;
        synchronized (LOCK) {
            owner = activeOwnerWindow;
            restoreDisabled = ownerWasDisabled;
            activeOwnerWindow = null;
            ownerWasDisabled = false;
        }
        setOwnerDisabled(owner, restoreDisabled);
        if (owner != null) {
            owner.requestFocus();
        }
    }

    private static void setOwnerDisabled(Window ownerWindow, boolean disabled) {
        Node root = ownerRoot(ownerWindow);
        if (root != null) {
            root.setDisable(disabled);
        }
    }

    /**
     * Returns null when there is no owner or the owner has no scene.
     */
    private static Node ownerRoot(Window ownerWindow) {
        return ownerWindow != null && ownerWindow.getScene() != null
                ? ownerWindow.getScene().getRoot()
                : null;
    }

    /**
     * Deletion failures are only logged at debug level; the deleteOnExit registration made when
     * the file was written still applies.
     */
    private static void cleanupHtmlFile(Path htmlFile) {
        if (htmlFile == null) {
            return;
        }
        try {
            Files.deleteIfExists(htmlFile);
        } catch (Exception ex) {
            logger.debug("[LONG_MESSAGE_VIEWER] temp file cleanup failed file={}", htmlFile, ex);
        }
    }

    private static void cleanupLater(Path htmlFile) {
        if (htmlFile == null) {
            return;
        }
        // The Swing Timer fires once, on the event thread, two seconds later.
        Timer timer = new Timer(2_000, event -> cleanupHtmlFile(htmlFile));
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * showAndWait blocks the JavaFX thread until the warning is dismissed. Without an owner window
     * the alert is not attached to any window.
     */
    private static void showUnavailable(Window ownerWindow) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        if (ownerWindow != null) {
            alert.initOwner(ownerWindow);
        }
        alert.setTitle(localized("message.longText.viewer.title", "完整訊息"));
        alert.setHeaderText(null);
        alert.setContentText(localized(
                "message.longText.viewer.unavailable",
                "目前無法開啟完整訊息，請稍後再試。"));
        alert.showAndWait();
    }

    /**
     * Any exception from the i18n lookup, and any blank result, falls back to the given text.
     */
    private static String localized(String key, String fallback) {
        try {
            return StringUtils.defaultIfBlank(
                    BelieveManager.getI18nUtil().get(key, fallback), fallback);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Runs inline when already on the JavaFX thread, which keeps ordering with the caller;
     * otherwise it queues the action.
     */
    private static void runOnFxThread(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

}
