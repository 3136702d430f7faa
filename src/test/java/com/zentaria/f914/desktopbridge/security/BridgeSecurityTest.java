package com.zentaria.f914.desktopbridge.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.zentaria.f914.desktopbridge.bridge.BridgeMethodPermission;
import org.junit.jupiter.api.Test;

class BridgeSecurityTest {

    /**
     * Entries are trimmed, lowercased and cut to their origin; "not a url" and the trailing empty
     * entry are dropped.
     */
    private final AllowedOriginPolicy policy = new AllowedOriginPolicy(
            " https://Office.example/home , *.corp.example, http://localhost, https://app.example:8443, not a url,");

    @Test
    void originsAreMatchedAfterNormalisingTheAllowlistAndTheCaller() {
        // Compared as a list, so getAllowedOrigins must keep the allowlist order.
        assertEquals(List.of("https://office.example", "*.corp.example", "http://localhost", "https://app.example:8443"),
                List.copyOf(policy.getAllowedOrigins()));
        // Exact origins ignore path, case and default port, but not scheme or other ports.
        assertTrue(policy.isAllowed("https://office.example/path?q=1"));
        assertTrue(policy.isAllowed("https://OFFICE.example:443/x"));
        assertFalse(policy.isAllowed("http://office.example"));
        assertFalse(policy.isAllowed("https://office.example:8443"));
        assertTrue(policy.isAllowed("https://app.example:8443/x"));
        assertFalse(policy.isAllowed("https://app.example"));
        // A host without a scheme is refused.
        assertFalse(policy.isAllowed("office.example"));
        assertFalse(policy.isAllowed(null));
        // Wildcards cover subdomains only; an allowed loopback origin accepts any port.
        assertTrue(policy.isAllowed("https://a.b.corp.example/x"));
        // A wildcard needs a dot before its suffix: neither the apex nor "evilcorp" matches.
        assertFalse(policy.isAllowed("https://corp.example"));
        assertFalse(policy.isAllowed("https://evilcorp.example"));
        assertTrue(policy.isAllowed("http://localhost:3000/page"));
        assertFalse(policy.isAllowed("https://localhost:3000"));
        // The loopback address is not the same as localhost.
        assertFalse(policy.isAllowed("http://127.0.0.1:3000"));
        // A null allowlist allows nothing.
        assertFalse(new AllowedOriginPolicy(null).isAllowed("https://office.example"));
    }

    @Test
    void securityGateFailsClosed() {
        BridgeSecurityGate gate = new BridgeSecurityGate(policy);
        assertTrue(gate.isOriginAllowed("https://office.example"));
        // A gate without a policy refuses every origin.
        assertFalse(new BridgeSecurityGate(null).isOriginAllowed("https://office.example"));
        assertTrue(gate.isPermissionAllowed(BridgeMethodPermission.PUBLIC, false));
        assertTrue(gate.isPermissionAllowed(BridgeMethodPermission.TRUSTED_PAGE_ONLY, true));
        assertFalse(gate.isPermissionAllowed(BridgeMethodPermission.TRUSTED_PAGE_ONLY, false));
        // Signed and internal methods are refused even for trusted pages, and a null permission is
        // refused.
        assertFalse(gate.isPermissionAllowed(BridgeMethodPermission.SIGNED_PAGE_ONLY, true));
        assertFalse(gate.isPermissionAllowed(BridgeMethodPermission.INTERNAL_ONLY, true));
        assertFalse(gate.isPermissionAllowed(null, true));
    }
}
