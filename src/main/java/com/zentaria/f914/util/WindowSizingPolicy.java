/*
 * Computes initial and minimum window sizes from a screen's visible area and DPI, and returns them
 * in an immutable WindowMetrics.
 */
package com.zentaria.f914.util;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

public final class WindowSizingPolicy {

    private static final double BASE_DPI = 96.0;

    private WindowSizingPolicy() {
    }

    /**
     * A null screen means the primary screen. The visual bounds exclude areas such as taskbars.
     */
    public static WindowMetrics forScreen(Screen screen) {
        Screen target = screen == null ? Screen.getPrimary() : screen;
        return forBounds(target.getVisualBounds(), target.getDpi());
    }

    /**
     * Higher DPI shrinks the target fractions: the factor is 1 at 96 DPI and is clamped to 0.85 at
     * 144 DPI. Example: a 1920 by 1040 area at 96 DPI gives a target of 1689.6 by 832 and a
     * minimum of 1190.4 by 680. The initial size is therefore 1689.6 by 832.
     */
    public static WindowMetrics forBounds(Rectangle2D bounds, double dpi) {
        double width = Math.max(1d, bounds.getWidth());
        double height = Math.max(1d, bounds.getHeight());
        double safeDpi = Math.max(72d, dpi);
        double dpiFactor = clamp(BASE_DPI / safeDpi, 0.85d, 1.10d);

        double targetWidth = width * clamp(0.88d * dpiFactor, 0.76d, 0.92d);
        double targetHeight = height * clamp(0.80d * dpiFactor, 0.70d, 0.88d);

        double minWidth = Math.max(1040d, width * 0.62d);
        double minHeight = Math.max(680d, height * 0.60d);
        minWidth = Math.min(minWidth, width * 0.94d);
        minHeight = Math.min(minHeight, height * 0.94d);

        // When the minimum plus its margin does not fit, the window fills the whole area. The
        // returned minimum is capped at the initial size, so it never exceeds it. Example: a
        // height of 700 gives a minimum of 658 and an initial height of 700.
        double initWidth = (minWidth + 80d) > width ? width : clamp(targetWidth, minWidth + 80d, width);
        double initHeight = (minHeight + 60d) > height ? height : clamp(targetHeight, minHeight + 60d, height);
        return new WindowMetrics(initWidth, initHeight, Math.min(minWidth, initWidth), Math.min(minHeight, initHeight));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static final class WindowMetrics {
        private final double initialWidth;
        private final double initialHeight;
        private final double minWidth;
        private final double minHeight;

        public WindowMetrics(double initialWidth, double initialHeight, double minWidth, double minHeight) {
            this.initialWidth = initialWidth;
            this.initialHeight = initialHeight;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        public double initialWidth() {
            return initialWidth;
        }

        public double initialHeight() {
            return initialHeight;
        }

        public double minWidth() {
            return minWidth;
        }

        public double minHeight() {
            return minHeight;
        }
    }
}
