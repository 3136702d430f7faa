package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.geometry.Rectangle2D;
import org.junit.jupiter.api.Test;

class WindowSizingPolicyTest {

    private static void assertMetrics(double w, double h, double minW, double minH, WindowSizingPolicy.WindowMetrics m) {
        assertEquals(w, m.initialWidth(), 1e-6);
        assertEquals(h, m.initialHeight(), 1e-6);
        assertEquals(minW, m.minWidth(), 1e-6);
        assertEquals(minH, m.minHeight(), 1e-6);
    }

    @Test
    void windowTakesADpiScaledShareOfTheScreenWithinItsMinimums() {
        // 1920 × 1040 at 96 DPI: width is 88% (1689.6), height 80% (832), and minimum width 62%
        // (1190.4).
        assertMetrics(1689.6, 832, 1190.4, 680, WindowSizingPolicy.forBounds(new Rectangle2D(0, 0, 1920, 1040), 96));
        // High DPI shrinks the share, floored at 76% / 70% and at least min + margin.
        assertMetrics(1459.2, 740, 1190.4, 680, WindowSizingPolicy.forBounds(new Rectangle2D(0, 0, 1920, 1040), 192));
        // A small screen is filled, and minimums stay below 94% of it.
        assertMetrics(1000, 700, 940, 658, WindowSizingPolicy.forBounds(new Rectangle2D(0, 0, 1000, 700), 96));
    }
}
