/*
 * Works out how many navigation entries fit in a given height. If every entry fits, all are shown.
 * Otherwise room for the overflow button plus one gap is set aside, and only the entries that fit
 * above it are shown. Both steps use fitCount, which counts n entries separated by n−1 gaps.
 */
package com.zentaria.f914.mainwindows;

/**
 * 计算主导航栏在当前可用高度内能安全展示多少个快捷入口。
 */
final class MainNavOverflowLayout {

    private MainNavOverflowLayout() {
    }

    static int calculateVisibleCount(int itemCount,
                                     double availableHeight,
                                     double itemHeight,
                                     double itemSpacing,
                                     double moreButtonHeight) {
        if (itemCount <= 0) {
            return 0;
        }
        if (availableHeight <= 0 || itemHeight <= 0) {
            return Math.min(1, itemCount);
        }

        int allItemsVisibleCount = fitCount(itemCount, availableHeight, itemHeight, itemSpacing);
        if (allItemsVisibleCount >= itemCount) {
            return itemCount;
        }

        // The overflow slot is at least as tall as an entry. Example: 5 entries of height 40,
        // spacing 10, button 30, height 200. All five do not fit (4), so 200−40−10=150 is left,
        // and fitCount(4,150,40,10) returns 3.
        double splitHeight = Math.max(moreButtonHeight, itemHeight);
        double minGap = Math.max(itemSpacing, 0.0);
        double visibleOnlyHeight = Math.max(0.0, availableHeight - splitHeight - minGap);
        int visibleOnlyCount = fitCount(itemCount - 1, visibleOnlyHeight, itemHeight, itemSpacing);

        // 保留至少 1 个主入口，其余折叠到“更多”按钮中。
        return Math.max(1, Math.min(itemCount - 1, visibleOnlyCount));
    }

    private static int fitCount(int itemCount, double availableHeight, double itemHeight, double itemSpacing) {
        if (itemCount <= 0 || availableHeight < itemHeight) {
            return 0;
        }
        double spacing = Math.max(itemSpacing, 0.0);
        // n entries need n*h+(n−1)*s. Solving n*h+(n−1)*s ≤ H gives floor((H+s)/(h+s)), capped at
        // itemCount. A negative spacing is treated as zero.
        return Math.min(itemCount, (int) Math.floor((availableHeight + spacing) / (itemHeight + spacing)));
    }
}
