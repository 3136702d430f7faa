/*
 * Carries out two window actions for the desktop bridge. openWebview logs a trimmed URL and hands
 * it to BrowserUtils inside an open-trigger context labeled with the caller's source, then reports
 * success without waiting for the page. closeWindow queues its work on the JavaFX application
 * thread and waits up to 500 ms. It first tries the active FoxGpt H5 panel, then the focused popup
 * window, and never closes a Stage. The result map's closed entry tells whether anything was
 * closed.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.browser.foxgpt.FoxGptH5Panel;
import com.zentaria.f914.util.BrowserUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowNativeService {
    private static final Logger logger = LoggerFactory.getLogger(WindowNativeService.class);

    public Map<String, Object> openWebview(String url) {
        // Uses the same default trigger label that the two-argument overload applies when
        // triggerSource is blank.
        return openWebview(url, "window.openWebview:unknown");
    }

    public Map<String, Object> openWebview(String url, String triggerSource) {
        String targetUrl = StringUtils.trimToEmpty(url);
        String safeTrigger = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(triggerSource), "window.openWebview:unknown");
        logger.info("[WINDOW_NATIVE] openWebview target={} triggerSource={}", targetUrl, safeTrigger);
        // The open call runs within the trigger context for safeTrigger, and an empty URL is
        // passed through as "".
        BrowserUtils.runWithOpenTriggerContext(safeTrigger, () -> BrowserUtils.openMessageLinkInJcef(targetUrl, "Believe"));
        Map<String, Object> out = new LinkedHashMap<>();
        // success is true without checking the outcome of the open call, and hostId is always
        // empty.
        out.put("success", true);
        out.put("targetUrl", targetUrl);
        out.put("hostId", "");
        return out;
    }

    public Map<String, Object> closeWindow() {
        // Safe close strategy:
        // 1) close FoxGPT H5 panel first
        // 2) only close focused popup/tool child window
        // 3) never close the currently focused Stage (which may be browser stage)
        AtomicBoolean closed = new AtomicBoolean(false);
        // Lets the calling thread wait for the queued task. On the JavaFX thread, the task runs
        // only after this method returns, so the wait lasts the full 500 ms and closed is reported
        // false.
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                Map<String, Object> panelClose = FoxGptH5Panel.closeActivePanel("window.close");
                // Boolean.TRUE.equals treats a missing or null "closed" entry as not closed.
                if (Boolean.TRUE.equals(panelClose.get("closed"))) {
                    closed.set(true);
                    return;
                }
                Window focused = null;
                // Takes the first showing, focused window in the order Window.getWindows()
                // returns.
                for (Window window : Window.getWindows()) {
                    if (window == null || !window.isShowing()) continue;
                    if (window.isFocused()) {
                        focused = window;
                        break;
                    }
                }
                // canCloseAsChildWindow rejects null, so focused.hide() cannot be reached with no
                // focused window.
                if (canCloseAsChildWindow(focused)) {
                    focused.hide();
                    closed.set(true);
                    return;
                }
                logger.info("[CM_COMPAT] closeWindow skipped to avoid closing browser/webview stage");
            } catch (Exception ex) {
                logger.warn("[CM_COMPAT] closeWindow failed", ex);
            } finally {
                // Counting down in finally releases the waiting thread after an early return or an
                // exception as well.
                latch.countDown();
            }
        });
        try {
            // The return value is ignored, so on a timeout closed is read as false even if the
            // task closes something later.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("closed", closed.get());
        return out;
    }

    /**
     * Returns true only for a showing PopupWindow; a Stage or any other kind of Window gets false.
     */
    private boolean canCloseAsChildWindow(Window window) {
        if (window == null || !window.isShowing()) return false;
        if (window instanceof Stage) return false;
        return window instanceof PopupWindow;
    }
}
