/*
 * Keeps one process-wide theme name and notifies registered listeners when fireThemeChanged sets a
 * new one. The name is stored before any listener runs, so getCurrentTheme already returns the new
 * value inside callbacks. A listener that throws is logged, and the remaining listeners still run.
 */
package com.zentaria.f914.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThemeEventBus {
    private static String currentTheme = "light";
    private static final List<ThemeListener> listeners = new CopyOnWriteArrayList<>();  // 使用CopyOnWriteArrayList防止并发修改

    public interface ThemeListener {
        void onThemeChanged(String newTheme);
    }

    /**
     * Duplicates are detected with equals, so a listener added twice is notified only once.
     */
    public static void addListener(ThemeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ThemeListener listener) {
        listeners.remove(listener);
    }

    static int listenerCountForTests() {
        return listeners.size();
    }

    public static void fireThemeChanged(String newTheme) {
        currentTheme = newTheme;
        for (ThemeListener listener : listeners) {
            try {
                listener.onThemeChanged(newTheme);  // 注意：监听器自己负责切换到JavaFX线程
            } catch (Exception e) {
                LogSanitizer.logException(e);  // 避免监听器异常影响其他监听器
            }
        }
    }

    public static String getCurrentTheme() {
        return currentTheme;
    }
}
