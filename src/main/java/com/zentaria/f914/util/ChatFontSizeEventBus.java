package com.zentaria.f914.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Simple event bus for chat font-size change notifications.
 */
public class ChatFontSizeEventBus {

    private ChatFontSizeEventBus() {
    }

    /**
     * Copy-on-write lets listeners add or remove themselves during fireChanged without a
     * ConcurrentModificationException.
     */
    private static final List<ChatFontSizeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Register a listener.
     */
    public static void addListener(ChatFontSizeListener listener) {
        // Ignores null and duplicates, so a listener is called at most once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener.
     */
    public static void removeListener(ChatFontSizeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notify all listeners that the chat font size has changed.
     */
    public static void fireChanged(int size) {
        // A listener that throws is logged and skipped; the remaining listeners are still
        // notified.
        for (ChatFontSizeListener listener : listeners) {
            try {
                listener.onChatFontSizeChanged(size);
            } catch (Exception e) {
                LogSanitizer.logException(e);
            }
        }
    }

    /**
     * Listener callback for chat font-size changes.
     */
    public interface ChatFontSizeListener {
        void onChatFontSizeChanged(int size);
    }
}
