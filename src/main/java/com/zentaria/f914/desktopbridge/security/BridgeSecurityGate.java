/*
 * Combines the origin policy with a per-method permission level to decide whether a bridge call
 * may run, taking the origin check's result as an argument.
 */
package com.zentaria.f914.desktopbridge.security;

import com.zentaria.f914.desktopbridge.bridge.BridgeMethodPermission;

public class BridgeSecurityGate {
    private final AllowedOriginPolicy originPolicy;

    public BridgeSecurityGate(AllowedOriginPolicy originPolicy) {
        this.originPolicy = originPolicy;
    }

    public boolean isOriginAllowed(String originOrUrl) {
        return originPolicy != null && originPolicy.isAllowed(originOrUrl);
    }

    public boolean isPermissionAllowed(BridgeMethodPermission permission, boolean trustedOrigin) {
        if (permission == null) {
            return false;
        }

        return switch (permission) {
            case PUBLIC -> true;
            case TRUSTED_PAGE_ONLY -> trustedOrigin;
            // These two levels are refused on every call, whatever the origin.
            case SIGNED_PAGE_ONLY, INTERNAL_ONLY -> false;
        };
    }
}
