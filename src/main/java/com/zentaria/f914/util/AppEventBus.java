package com.zentaria.f914.util;

import com.google.common.eventbus.EventBus;

/** Application-wide Guava event bus for profile and account updates. */
public final class AppEventBus {

    /**
     * Guava delivers each event synchronously on the thread that posts it, so a handler that
     * touches the UI must move to the FX thread itself.
     */
    private static final EventBus BUS = new EventBus("app");

    private AppEventBus() {
    }

    public static EventBus get() {
        return BUS;
    }
}
