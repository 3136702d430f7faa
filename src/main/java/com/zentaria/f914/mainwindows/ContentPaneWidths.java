package com.zentaria.f914.mainwindows;

/**
 * Splits the available width between the center and right panes, keeping each at its
 * minimum width where the available width allows.
 */
record ContentPaneWidths(double center, double right) {

    static ContentPaneWidths compute(
            double available,
            double requestedCenter,
            double minCenter,
            double minRight) {

        // Negative available width is clamped to zero, so neither width is ever negative and both
        // always sum to the clamped width.
        double width = Math.max(0, available);
        double minAllowedCenter = Math.min(minCenter, width);
        // When both minimums don't fit, center keeps its minimum and right shrinks: available 500,
        // minCenter 200, minRight 400 gives center 200, right 300.
        double maxAllowedCenter = Math.max(minAllowedCenter, width - Math.min(minRight, width));
        double center = Math.max(minAllowedCenter, Math.min(requestedCenter, maxAllowedCenter));
        return new ContentPaneWidths(center, width - center);
    }
}
