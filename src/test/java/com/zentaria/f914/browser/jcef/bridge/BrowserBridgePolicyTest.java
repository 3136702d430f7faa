package com.zentaria.f914.browser.jcef.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BrowserBridgePolicyTest {

    private static final String PREFIX = "believe.jcef.bridge.";
    private static final String[] PROPERTIES = {PREFIX + "whitelist.origins", PREFIX + "whitelist.profile",
            PREFIX + "whitelist.dev.origins", PREFIX + "whitelist.localTestPageSuffix", PREFIX + "allowAll"};

    /**
     * System properties are JVM-wide; clearing them keeps one test's settings from reaching the
     * next.
     */
    @AfterEach
    void clearProperties() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    @Test
    void originsComeFromOverrideThenProfileThenCommonListAndAllowAllNeedsTrue() {
        // With nothing set, the built-in list applies, and the trailing comma shows it holds more
        // than one origin.
        assertTrue(BrowserBridgeWhitelistConfig.resolveAllowedOrigins().startsWith("https://oa-portal.example,"));
        // Unknown profiles collapse to dev, whose key can be set by a prefixed system property.
        System.setProperty(PREFIX + "whitelist.profile", "prod");
        // Surrounding spaces are trimmed.
        System.setProperty(PREFIX + "whitelist.dev.origins", " https://dev.example ");
        assertEquals("https://dev.example", BrowserBridgeWhitelistConfig.resolveAllowedOrigins());
        // An explicit origins list wins over any profile.
        System.setProperty(PREFIX + "whitelist.origins", " https://override.example ");
        assertEquals("https://override.example", BrowserBridgeWhitelistConfig.resolveAllowedOrigins());

        // allowAll needs the word "true".
        assertFalse(BrowserBridgeWhitelistConfig.isAllowAllEnabled());
        // The value is trimmed and case-insensitive, so " TRUE " counts while "yes" does not.
        System.setProperty(PREFIX + "allowAll", " TRUE ");
        assertTrue(BrowserBridgeWhitelistConfig.isAllowAllEnabled());
        System.setProperty(PREFIX + "allowAll", "yes");
        assertFalse(BrowserBridgeWhitelistConfig.isAllowAllEnabled());
    }

    @Test
    void trustedPagesFollowSchemeHostPathAndProfileRules() {
        String page = "file:///C:/work/bridge-test/index.html";
        // Under the default profile, a file page is not a local test page.
        assertFalse(BrowserBridgeWhitelistConfig.isLocalBridgeTestPage(page));
        System.setProperty(PREFIX + "whitelist.profile", "Local");
        // With profile "Local", only a hostless file URL ending in the default suffix passes; a
        // file URL with a host or a web scheme does not.
        assertTrue(BrowserBridgeWhitelistConfig.isLocalBridgeTestPage(page));
        assertFalse(BrowserBridgeWhitelistConfig.isLocalBridgeTestPage("file://server/bridge-test/index.html"));
        assertFalse(BrowserBridgeWhitelistConfig.isLocalBridgeTestPage("https://a.example/bridge-test/index.html"));
        System.clearProperty(PREFIX + "whitelist.profile");
        // A custom suffix alone is enough, with no profile set.
        System.setProperty(PREFIX + "whitelist.localTestPageSuffix", "/t.html");
        assertTrue(BrowserBridgeWhitelistConfig.isLocalBridgeTestPage("file:///tmp/t.html"));

        // Eligible host pages are http(s) with a host, or local files.
        assertTrue(BrowserBridgeWhitelistConfig.isEligibleWebPage("HTTPS://a.example/x"));
        assertTrue(BrowserBridgeWhitelistConfig.isEligibleWebPage("file:///tmp/x.html"));
        assertFalse(BrowserBridgeWhitelistConfig.isEligibleWebPage("file://server/share/x.html"));
        assertFalse(BrowserBridgeWhitelistConfig.isEligibleWebPage("ftp://a.example/x"));
        assertFalse(BrowserBridgeWhitelistConfig.isEligibleWebPage("http:///nohost"));
        // A raw space in the path is rejected.
        assertFalse(BrowserBridgeWhitelistConfig.isEligibleWebPage("https://a.example/a b"));

        // The O365 calendar page must be https on the trusted host under the calendar path.
        assertTrue(O365CalendarBridgePolicy.isTrustedO365CalendarPage(" https://CALENDAR.corp.example/believeCalendar "));
        // The explicit default port, subpaths and a query are all accepted.
        assertTrue(O365CalendarBridgePolicy.isTrustedO365CalendarPage("https://calendar.corp.example:443/believeCalendar/day?x=1"));
        // An encoded slash counts as a subpath.
        assertTrue(O365CalendarBridgePolicy.isTrustedO365CalendarPage("https://calendar.corp.example/believeCalendar%2Fweek"));
        // The path must match whole segments; a longer first segment fails.
        assertFalse(O365CalendarBridgePolicy.isTrustedO365CalendarPage("https://calendar.corp.example/believeCalendarX"));
        assertFalse(O365CalendarBridgePolicy.isTrustedO365CalendarPage("https://calendar.corp.example:8443/believeCalendar"));
        assertFalse(O365CalendarBridgePolicy.isTrustedO365CalendarPage("http://calendar.corp.example/believeCalendar"));
        // The host must match exactly; appended labels fail.
        assertFalse(O365CalendarBridgePolicy.isTrustedO365CalendarPage("https://calendar.corp.example.evil/believeCalendar"));
        assertFalse(O365CalendarBridgePolicy.isTrustedO365CalendarPage("https://calendar.corp.example/a b"));
    }
}
