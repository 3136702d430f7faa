/*
 * Keeps per-account on/off switches for AI writing features in java.util.prefs. An in-memory map
 * mirrors every write and serves reads when the preferences node is missing or throws. Each key is
 * prefixed with a shortened Base64 form of the current session's bare JID, or of "default", so
 * switches differ by signed-in account. Feature setters store the value, then notify registered
 * listeners on the JavaFX application thread; the guide flag is stored silently. The master
 * suggestion switch gates all three visibility checks.
 */
package com.zentaria.f914.messages.ai;

import com.zentaria.f914.manager.BelieveManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javafx.application.Platform;

public final class AiWritingSettings {
    private static final Preferences PREFS = createPreferences();
    private static final String KEY_AI_SUGGESTION_ENABLED = "ai_suggestion_enabled";
    private static final String KEY_GRAMMAR_ENABLED = "ai_grammar_enabled";
    private static final String KEY_SMART_WRITER_ENABLED = "ai_smart_writer_enabled";
    private static final String KEY_IMAGE_GEN_ENABLED = "ai_image_gen_enabled";
    private static final String KEY_WRITING_ASSISTANT_GUIDE_SHOWN = "ai_writing_assistant_guide_shown";
    /**
     * Copy-on-write, so notification can iterate while listeners are added or removed, including a
     * listener removing itself.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Keyed by user-scoped key. It holds values written in this process and is passed as the
     * default to preferences, so a stored preference still takes precedence.
     */
    private static final Map<String, Boolean> FALLBACK_BOOLEANS = new ConcurrentHashMap<>();

    private AiWritingSettings() {
    }

    public static boolean isAiSuggestionEnabled() {
        return getBoolean(KEY_AI_SUGGESTION_ENABLED, true);
    }

    public static void setAiSuggestionEnabled(boolean enabled) {
        setBoolean(KEY_AI_SUGGESTION_ENABLED, enabled);
    }

    public static boolean isGrammarEnabled() {
        return getBoolean(KEY_GRAMMAR_ENABLED, true);
    }

    public static void setGrammarEnabled(boolean enabled) {
        setBoolean(KEY_GRAMMAR_ENABLED, enabled);
    }

    public static boolean isSmartWriterEnabled() {
        return getBoolean(KEY_SMART_WRITER_ENABLED, true);
    }

    public static void setSmartWriterEnabled(boolean enabled) {
        setBoolean(KEY_SMART_WRITER_ENABLED, enabled);
    }

    public static boolean isImageGenerationEnabled() {
        return getBoolean(KEY_IMAGE_GEN_ENABLED, true);
    }

    public static void setImageGenerationEnabled(boolean enabled) {
        setBoolean(KEY_IMAGE_GEN_ENABLED, enabled);
    }

    /**
     * Both the master suggestion switch and the feature switch must be on; every feature switch
     * defaults to true.
     */
    public static boolean isGrammarVisible() {
        return isAiSuggestionEnabled() && isGrammarEnabled();
    }

    public static boolean isSmartWriterVisible() {
        return isAiSuggestionEnabled() && isSmartWriterEnabled();
    }

    public static boolean isImageGenerationVisible() {
        return isAiSuggestionEnabled() && isImageGenerationEnabled();
    }

    public static boolean isWritingAssistantGuideShown() {
        return getBoolean(KEY_WRITING_ASSISTANT_GUIDE_SHOWN, false);
    }

    /**
     * Unlike the feature setters, this does not notify listeners.
     */
    public static void markWritingAssistantGuideShown() {
        putBoolean(KEY_WRITING_ASSISTANT_GUIDE_SHOWN, true);
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is called once per change.
     */
    public static void addListener(Listener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * The lookup order is preferences, then this process's in-memory value, then defaultValue.
     */
    private static boolean getBoolean(String key, boolean defaultValue) {
        String userScopedKey = userScopedKey(key);
        boolean fallback = FALLBACK_BOOLEANS.getOrDefault(userScopedKey, defaultValue);
        if (PREFS == null) {
            return fallback;
        }
        try {
            return PREFS.getBoolean(userScopedKey, fallback);
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static void setBoolean(String key, boolean enabled) {
        putBoolean(key, enabled);
        notifyListeners();
    }

    /**
     * The in-memory value is written first, so it still applies when the preferences node is null
     * or the write throws.
     */
    private static void putBoolean(String key, boolean enabled) {
        String userScopedKey = userScopedKey(key);
        FALLBACK_BOOLEANS.put(userScopedKey, enabled);
        if (PREFS == null) {
            return;
        }
        try {
            PREFS.putBoolean(userScopedKey, enabled);
        } catch (RuntimeException ex) {
            // Ignore preference storage failures; the in-memory value still applies.
        }
    }

    private static String userScopedKey(String key) {
        return accountKey() + "." + key;
    }

    /**
     * Encodes the JID as URL-safe Base64 without padding and keeps at most 36 characters, which is
     * the first 27 bytes. For example, "default" encodes to ZGVmYXVsdA. JIDs whose first 27 UTF-8
     * bytes match share one key.
     */
    private static String accountKey() {
        String bareJid = null;
        try {
            if (BelieveManager.getSessionManager() != null) {
                bareJid = BelieveManager.getSessionManager().getStrUserBareJid();
            }
        } catch (Exception ex) {
            // Ignore user session lookup failures and use the local default key.
        }
        if (bareJid == null || bareJid.isBlank()) {
            bareJid = "default";
        }
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(bareJid.getBytes(StandardCharsets.UTF_8));
        return encoded.length() > 36 ? encoded.substring(0, 36) : encoded;
    }

    /**
     * Returns null on failure; getBoolean and putBoolean check for null and fall back to memory.
     */
    private static Preferences createPreferences() {
        try {
            return Preferences.userRoot().node("com/foxconn/f914/ai/writingAssistant/settings");
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Runs inline when already on the FX thread, otherwise queues the task with Platform.runLater.
     */
    private static void notifyListeners() {
        Runnable notifyTask = () -> {
            for (Listener listener : LISTENERS) {
                listener.onAiWritingSettingsChanged();
            }
        };
        if (Platform.isFxApplicationThread()) {
            notifyTask.run();
        } else {
            Platform.runLater(notifyTask);
        }
    }

    public interface Listener {
        void onAiWritingSettingsChanged();
    }
}
