package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.google.gson.JsonObject;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one temporary screenshot for FoxGPT: the page the user was on when opening FoxGPT is
 * captured before the panel covers it, and the FoxGPT page later asks for that image through the
 * bridge. Only the latest capture is kept, as a PNG file in the temp directory.
 */
public class FoxGptScreenshotTempNativeService {
    private static final Logger logger = LoggerFactory.getLogger(FoxGptScreenshotTempNativeService.class);

    /**
     * LOCK guards all the latest* fields together, so a reader never sees the file of one capture
     * with the size, time or browser id of another.
     */
    private static final Object LOCK = new Object();
    private static Path latestFile;
    private static String latestBrowserId = "";
    private static long latestCapturedAt;
    private static int latestWidth;
    private static int latestHeight;

    /**
     * Captures the browser the FoxGPT button was clicked in. Returns false when that browser is
     * not on screen or the capture fails.
     */
    public static boolean captureForFoxGptClick(String browserId) {
        try {
            return captureComponent(browserId, JcefComponentRegistry.getInstance().resolveComponent(browserId));
        } catch (Exception ex) {
            logger.warn("[FOXGPT_SCREENSHOT_TEMP] click capture failed browserId={}", browserId, ex);
            return false;
        }
    }

    /**
     * Answers a JCEF bridge request: the kept screenshot, or else a capture of the requesting
     * browser.
     */
    public Map<String, Object> captureBrowserScreenshot(String browserId, String hostId, String pageUrl,
                                                        String method, JsonObject payload) {
        // A kept screenshot is returned as is, even when another browser took it; a new capture
        // happens only when none exists. Taking LOCK again inside captureComponent is allowed
        // because Java monitors are reentrant.
        synchronized (LOCK) {
            // A file removed from disk since its capture counts as absent, so a fresh capture is
            // taken.
            if (latestFile == null || !Files.isRegularFile(latestFile)) {
                captureForFoxGptClick(browserId);
            }
        }
        Map<String, Object> out = describeLatest(method, pageUrl);
        out.put("hostId", StringUtils.defaultString(hostId));
        return out;
    }

    /**
     * Answers a desktop-bridge or legacy WebView request: the kept screenshot, or else a capture of
     * the most recently attached browser.
     */
    public Map<String, Object> captureCurrentScreenshot(String method, String pageUrl, JsonObject payload) {
        synchronized (LOCK) {
            if (latestFile == null || !Files.isRegularFile(latestFile)) {
                try {
                    // There is no requesting browser here, so "latest" is stored as the browser
                    // id. A failure is only logged, and describeLatest then reports no_screenshot.
                    captureComponent("latest", JcefComponentRegistry.getInstance().resolveLatestAttachedComponent());
                } catch (Exception ex) {
                    logger.warn("[FOXGPT_SCREENSHOT_TEMP] current capture failed method={}", method, ex);
                }
            }
        }
        return describeLatest(method, pageUrl);
    }

    private static boolean captureComponent(String browserId, Component component) throws IOException {
        // A width or height of 0 or 1 pixel is treated as not laid out and skipped, as are hidden
        // components.
        if (component == null || !component.isShowing() || component.getWidth() <= 1 || component.getHeight() <= 1) {
            logger.info("[FOXGPT_SCREENSHOT_TEMP] skip capture browserId={} reason=not_showing", browserId);
            return false;
        }
        BufferedImage image = grab(component);
        // The PNG is encoded and written before the lock is taken, so a slow write does not block
        // readers. deleteOnExit covers whichever file is still kept at shutdown.
        Path file = Files.createTempFile("believe-foxgpt-screenshot-", ".png");
        ImageIO.write(image, "png", file.toFile());
        file.toFile().deleteOnExit();
        synchronized (LOCK) {
            Path previous = latestFile;
            latestFile = file;
            latestBrowserId = StringUtils.defaultString(browserId);
            latestCapturedAt = System.currentTimeMillis();
            latestWidth = image.getWidth();
            latestHeight = image.getHeight();
            // Only the replaced file is deleted; the new one stays until the next capture or JVM
            // exit.
            if (previous != null) {
                Files.deleteIfExists(previous);
            }
        }
        logger.info("[FOXGPT_SCREENSHOT_TEMP] captured browserId={} size={}x{}", browserId, image.getWidth(), image.getHeight());
        return true;
    }

    /**
     * The browser is read from the screen, because a natively rendered browser does not paint
     * through Swing; a headless machine falls back to painting the component.
     */
    private static BufferedImage grab(Component component) {
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                Point origin = component.getLocationOnScreen();
                // Robot works in screen coordinates, so the component's origin on screen is used
                // rather than its position in the parent.
                return new Robot().createScreenCapture(new Rectangle(origin.x, origin.y, component.getWidth(), component.getHeight()));
            } catch (Exception ex) {
                logger.debug("[FOXGPT_SCREENSHOT_TEMP] screen capture failed, painting instead", ex);
            }
        }
        // This fallback is used both when headless and when the screen read throws.
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        component.paintAll(image.getGraphics());
        return image;
    }

    private static Map<String, Object> describeLatest(String method, String pageUrl) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("method", StringUtils.defaultString(method));
        out.put("pageUrl", StringUtils.defaultString(pageUrl));
        synchronized (LOCK) {
            String base64 = "";
            try {
                if (latestFile != null && Files.isRegularFile(latestFile)) {
                    base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(latestFile));
                }
            } catch (IOException ex) {
                logger.warn("[FOXGPT_SCREENSHOT_TEMP] read failed file={}", latestFile, ex);
            }
            // Success depends only on having bytes. A missing or unreadable file gives
            // success=false, every other field empty or zero, and reason no_screenshot.
            boolean success = !base64.isEmpty();
            out.put("success", success);
            out.put("base64", base64);
            // value is the same bytes as a data URL, ready for an image source.
            out.put("value", success ? "data:image/png;base64," + base64 : "");
            out.put("mimeType", "image/png");
            out.put("path", success ? latestFile.toString() : "");
            out.put("width", success ? latestWidth : 0);
            out.put("height", success ? latestHeight : 0);
            out.put("browserId", success ? latestBrowserId : "");
            out.put("capturedAt", success ? latestCapturedAt : 0L);
            if (!success) {
                out.put("reason", "no_screenshot");
            }
        }
        return out;
    }
}
