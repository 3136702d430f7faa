/*
 * Static registry that passes SIP feature on/off changes to every registered listener. The
 * copy-on-write list lets listeners add or remove themselves while an event is being fired; a
 * firing pass walks the snapshot taken when it began. addListener skips a listener that is already
 * present by equals. A listener that throws is logged, and the remaining listeners still run.
 */
package com.zentaria.f914.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SipFeatureEventBus {

    public interface SipFeatureListener {
        void onSipFeatureChanged(boolean enabled);
    }

    private static final List<SipFeatureListener> listeners = new CopyOnWriteArrayList<>();

    private SipFeatureEventBus() {
    }

    public static void addListener(SipFeatureListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(SipFeatureListener listener) {
        listeners.remove(listener);
    }

    public static void fireSipFeatureChanged(boolean enabled) {
        for (SipFeatureListener listener : listeners) {
            try {
                listener.onSipFeatureChanged(enabled);
            } catch (Exception e) {
                LogSanitizer.logException(e);
            }
        }
    }
}
