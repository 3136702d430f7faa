package com.zentaria.f914.browser.attendance.location;

import java.util.function.Consumer;

/**
 * Platform-sensitive source of candidate coordinates for one explicit attendance request.
 */
public interface DesktopLocationProvider {

    /**
     * The callback receives at most one result, and it may already have been called by the time
     * this returns.
     */
    RequestHandle requestLocation(DesktopLocationRequest request, Consumer<DesktopLocationResult> callback);

    interface RequestHandle {
        void cancel();
    }
}
