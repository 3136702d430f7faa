/*
 * Immutable per-call values the dispatcher builds once and hands to handlers: the origin taken
 * from the frame URL, the page URL, and whether the security gate accepted that origin.
 */
package com.zentaria.f914.desktopbridge.bridge;

public class BridgeExecutionContext {
    private final String origin;
    private final String pageUrl;
    /**
     * Fixed at construction, so handlers can read it to apply stricter rules of their own.
     */
    private final boolean trustedOrigin;

    public BridgeExecutionContext(String origin, String pageUrl, boolean trustedOrigin) {
        this.origin = origin;
        this.pageUrl = pageUrl;
        this.trustedOrigin = trustedOrigin;
    }

    public String getOrigin() {
        return origin;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public boolean isTrustedOrigin() {
        return trustedOrigin;
    }
}
