/*
 * Access levels a method declares; the security gate evaluates each against origin trust.
 */
package com.zentaria.f914.desktopbridge.bridge;

public enum BridgeMethodPermission {
    PUBLIC,
    TRUSTED_PAGE_ONLY,
    SIGNED_PAGE_ONLY,
    INTERNAL_ONLY
}
