package com.zentaria.f914.browser.attendance.location;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Deterministic fallback used outside Windows/macOS, when the feature flag is disabled,
 * or when the application-owned native library cannot be trusted and loaded.
 */
final class UnavailableDesktopLocationProvider implements DesktopLocationProvider {
    private final DesktopLocationResult.ErrorCode errorCode;

    UnavailableDesktopLocationProvider(DesktopLocationResult.ErrorCode errorCode) {
        this.errorCode = Objects.requireNonNull(errorCode, "errorCode");
    }

    @Override
    public RequestHandle requestLocation(
            DesktopLocationRequest request,
            Consumer<DesktopLocationResult> callback) {
        Objects.requireNonNull(request, "request");
        // The failure is delivered synchronously on the caller's thread, before the handle is
        // returned.
        Objects.requireNonNull(callback, "callback").accept(DesktopLocationResult.failure(errorCode));
        return () -> {
            // The result is already delivered and no native resource exists.
        };
    }
}
