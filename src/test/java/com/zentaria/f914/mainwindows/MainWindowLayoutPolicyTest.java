package com.zentaria.f914.mainwindows;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MainWindowLayoutPolicyTest {

    @Test
    void contentPaneWidthsKeepMinimumsAndAlwaysFillTheClampedWidth() {
        // The arguments are total width, requested center, center minimum and right minimum. The
        // two results always add up to the total, as in 300 + 700 = 1000.
        assertEquals(new ContentPaneWidths(300, 700), ContentPaneWidths.compute(1000, 300, 200, 400));
        // Requested center too wide: right keeps its minimum; too narrow: center keeps its minimum.
        assertEquals(new ContentPaneWidths(600, 400), ContentPaneWidths.compute(1000, 900, 200, 400));
        assertEquals(new ContentPaneWidths(200, 800), ContentPaneWidths.compute(1000, 100, 200, 400));
        // Both minimums don't fit: center keeps its minimum, right shrinks.
        assertEquals(new ContentPaneWidths(200, 300), ContentPaneWidths.compute(500, 350, 200, 400));
        // A negative total is taken as 0, so both panes get 0.
        assertEquals(new ContentPaneWidths(0, 0), ContentPaneWidths.compute(-50, 300, 200, 400));
    }

    @Test
    void mainNavShowsAllItemsWhenTheyFitAndOtherwiseLeavesRoomForTheMoreButton() {
        // The arguments are item count, width, item width, gap and more-button width. With no
        // items the count is 0 whatever the width.
        assertEquals(0, MainNavOverflowLayout.calculateVisibleCount(0, 500, 40, 10, 40));
        // With any items, at least one is shown even at width 0.
        assertEquals(1, MainNavOverflowLayout.calculateVisibleCount(6, 0, 40, 10, 40));
        // 5 items of 40 with gaps of 10 need exactly 240.
        assertEquals(5, MainNavOverflowLayout.calculateVisibleCount(5, 240, 40, 10, 40));
        // 4 items (190) + gap (10) + more button (40) need 240, so 235 shows 3.
        assertEquals(4, MainNavOverflowLayout.calculateVisibleCount(10, 240, 40, 10, 40));
        assertEquals(3, MainNavOverflowLayout.calculateVisibleCount(10, 235, 40, 10, 40));
        // Not even one item beside the more button: one entry is still kept.
        assertEquals(1, MainNavOverflowLayout.calculateVisibleCount(10, 45, 40, 10, 40));
    }
}
