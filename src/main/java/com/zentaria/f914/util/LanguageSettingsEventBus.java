/*
 * Keeps a static list of language listeners and calls each one, on the caller's thread, when
 * fireLanguageChanged runs.
 */
package com.zentaria.f914.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 语言设置事件总线
 * 
 * <p>当语言发生变化时，通知所有已注册的监听者。</p>
 * 
 */
public class LanguageSettingsEventBus {

    /**
     * Copy-on-write: each notification loop walks a snapshot, so listeners can add or remove
     * themselves during a notification without breaking the loop.
     */
    private static final List<LanguageListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 语言变化监听器
     */
    public interface LanguageListener {
        void onLanguageChanged(String newLanguageCode);
    }

    /**
     * 注册语言变化监听器（已注册的不重复添加）
     */
    public static void addListener(LanguageListener listener) {
        // Duplicates are detected with equals, so the same listener instance is only added once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 移除语言变化监听器
     */
    public static void removeListener(LanguageListener listener) {
        listeners.remove(listener);
    }

    /**
     * 触发语言变化事件
     * 
     * <p>所有注册的监听器都会在调用线程中收到通知；单个监听器抛出的异常只记录日志。</p>
     * 
     * @param newLanguageCode 新语言代码
     */
    public static void fireLanguageChanged(String newLanguageCode) {
        // Each exception is logged and the loop goes on, so one failing listener does not block
        // the listeners after it.
        for (LanguageListener listener : listeners) {
            try {
                listener.onLanguageChanged(newLanguageCode);
            } catch (Exception e) {
                LogSanitizer.logException(e);
            }
        }
    }

    /**
     * 单测用：当前注册的语言监听条数（生产代码勿调）。
     */
    static int listenerCountForTests() {
        // Reports how many listeners are currently registered.
        return listeners.size();
    }
}
