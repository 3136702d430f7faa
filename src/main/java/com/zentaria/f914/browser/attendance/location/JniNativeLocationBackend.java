/*
 * Connects the backend interface to native start and cancel calls through a map from request id to
 * listener, which native callbacks look up. start registers the listener before dispatching, so a
 * callback that arrives immediately can find it. cancel and the completion callback each remove
 * the entry, so each id gets at most one onComplete and its later candidates are dropped. On
 * Windows, native calls made off the JavaFX application thread are posted to that thread.
 */
package com.zentaria.f914.browser.attendance.location;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

/**
 * Private Java-native JNI adapter. Native type names and details never leave this package.
 */
final class JniNativeLocationBackend implements NativeLocationBackend {
    private final Map<String, CandidateListener> listeners = new ConcurrentHashMap<>();

    @Override
    public void start(String requestId, long timeoutMillis, CandidateListener listener) {
        listeners.put(requestId, listener);
        try {
            dispatchNativeCall(() -> {
                // Posted work may run later, and this check skips the native start if the request
                // was cancelled in the meantime.
                if (listeners.containsKey(requestId)) {
                    nativeStart(requestId, timeoutMillis);
                }
            });
        } catch (RuntimeException | Error exception) {
            listeners.remove(requestId, listener);
            throw exception;
        }
    }

    @Override
    public void cancel(String requestId) {
        // Native cancel runs only while the id is still registered, so a repeat cancel, or a
        // cancel after completion, makes no native call.
        if (listeners.remove(requestId) != null) {
            dispatchNativeCall(() -> nativeCancel(requestId));
        }
    }

    private static void dispatchNativeCall(Runnable action) {
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                && !Platform.isFxApplicationThread()) {
            Platform.runLater(action);
        } else {
            action.run();
        }
    }

    /**
     * Nothing in Java code here calls this method; native code reaches it through JNI. Candidates
     * for unknown or finished ids are dropped.
     */
    private void onNativeCandidate(
            String requestId,
            String source,
            double latitude,
            double longitude,
            double accuracyMeters,
            long observedAtEpochMillis) {
        CandidateListener listener = listeners.get(requestId);
        if (listener != null) {
            listener.onCandidate(requestId, source, latitude, longitude, accuracyMeters, observedAtEpochMillis);
        }
    }

    /**
     * The entry is removed before the listener is notified, so a duplicate native completion for
     * the same id reaches the listener only once.
     */
    private void onNativeComplete(String requestId, String safeErrorCode) {
        CandidateListener listener = listeners.remove(requestId);
        if (listener != null) {
            listener.onComplete(requestId, safeErrorCode);
        }
    }

    private native void nativeStart(String requestId, long timeoutMillis);
    private native void nativeCancel(String requestId);
}
