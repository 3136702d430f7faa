/*
 * Builds one-line lifecycle snapshots of a JFrame or any AWT component, with identity ids,
 * visibility flags and bounds. It passes them to JcefLoadTraceLogger.traceLine, which adds the
 * trace tag, timestamp and thread and logs at warn. For frames it also reports two root-pane
 * client properties, an offscreen-hidden flag and saved restore bounds. Each overload without
 * extra text delegates with an empty string.
 */
package com.zentaria.f914.browser.jcef.logging;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JFrame;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public final class JcefWindowLifecycleTrace {
    /**
     * These keys are only read here, for reporting; nothing in this class sets them.
     */
    private static final String MAC_OFFSCREEN_HIDDEN_KEY = "believe.jcef.macOffscreenHidden";
    private static final String MAC_OFFSCREEN_RESTORE_BOUNDS_KEY = "believe.jcef.macOffscreenRestoreBounds";

    private JcefWindowLifecycleTrace() {
    }

    public static void trace(Logger logger, String phase, String windowId, String source, JFrame frame) {
        trace(logger, phase, windowId, source, frame, "");
    }

    public static void trace(Logger logger,
                             String phase,
                             String windowId,
                             String source,
                             JFrame frame,
                             String extra) {
        // A blank phase defaults to window.lifecycle. A null frame still yields a line, with
        // frameId unknown and frame=null.
        String line = String.format(
                "phase=%s windowId=%s source=%s frameId=%s %s %s",
                StringUtils.defaultIfBlank(phase, "window.lifecycle"),
                StringUtils.defaultIfBlank(windowId, "unknown"),
                StringUtils.defaultIfBlank(source, "unknown"),
                JcefLoadTraceLogger.id(frame),
                describeFrame(frame),
                StringUtils.defaultIfBlank(extra, ""));
        JcefLoadTraceLogger.traceLine(logger, line);
    }

    public static void traceComponent(Logger logger,
                                      String phase,
                                      String windowId,
                                      String source,
                                      Component component) {
        traceComponent(logger, phase, windowId, source, component, "");
    }

    public static void traceComponent(Logger logger,
                                      String phase,
                                      String windowId,
                                      String source,
                                      Component component,
                                      String extra) {
        // A blank phase defaults to component.lifecycle. A null component yields componentId
        // unknown and component=null.
        String line = String.format(
                "phase=%s windowId=%s source=%s componentId=%s %s %s",
                StringUtils.defaultIfBlank(phase, "component.lifecycle"),
                StringUtils.defaultIfBlank(windowId, "unknown"),
                StringUtils.defaultIfBlank(source, "unknown"),
                JcefLoadTraceLogger.id(component),
                describeComponent(component),
                StringUtils.defaultIfBlank(extra, ""));
        JcefLoadTraceLogger.traceLine(logger, line);
    }

    private static String describeFrame(JFrame frame) {
        if (frame == null) {
            return "frame=null";
        }
        Rectangle bounds = frame.getBounds();
        // The root pane is checked for null before each property read; an absent property prints
        // as null.
        Object offscreen = frame.getRootPane() == null
                ? null
                : frame.getRootPane().getClientProperty(MAC_OFFSCREEN_HIDDEN_KEY);
        Object restoreBounds = frame.getRootPane() == null
                ? null
                : frame.getRootPane().getClientProperty(MAC_OFFSCREEN_RESTORE_BOUNDS_KEY);
        // state is the raw extended-state bit mask. restoreBounds prints as x,y,WxH when it is a
        // Rectangle and as its string value otherwise.
        return String.format(
                "displayable=%s visible=%s showing=%s active=%s focused=%s state=%d type=%s alwaysOnTop=%s bounds=%s offscreenHidden=%s restoreBounds=%s",
                frame.isDisplayable(),
                frame.isVisible(),
                frame.isShowing(),
                frame.isActive(),
                frame.isFocused(),
                frame.getExtendedState(),
                frame.getType(),
                frame.isAlwaysOnTop(),
                describeBounds(bounds),
                offscreen,
                restoreBounds instanceof Rectangle rect ? describeBounds(rect) : StringUtils.defaultString(String.valueOf(restoreBounds), "null"));
    }

    private static String describeComponent(Component component) {
        if (component == null) {
            return "component=null";
        }
        return String.format(
                "componentClass=%s displayable=%s visible=%s showing=%s enabled=%s valid=%s bounds=%s",
                component.getClass().getName(),
                component.isDisplayable(),
                component.isVisible(),
                component.isShowing(),
                component.isEnabled(),
                component.isValid(),
                describeBounds(component.getBounds()));
    }

    /**
     * Formats as x,y,WxH; for example, a frame at 10,20 sized 800 by 600 prints 10,20,800x600.
     */
    private static String describeBounds(Rectangle bounds) {
        if (bounds == null) {
            return "null";
        }
        return bounds.x + "," + bounds.y + "," + bounds.width + "x" + bounds.height;
    }
}
