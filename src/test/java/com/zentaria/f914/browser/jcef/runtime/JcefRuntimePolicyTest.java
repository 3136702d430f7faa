package com.zentaria.f914.browser.jcef.runtime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JcefRuntimePolicyTest {

    private static final String WINDOWLESS = "believe.jcef.windowless.enabled";
    private static final String STYLE = "believe.jcef.swing.window.style";
    /**
     * Captured per instance so tests can fake other systems and then put the real name back.
     */
    private final String osName = System.getProperty("os.name");

    @AfterEach
    void restoreProperties() {
        // os.name is JVM-wide and read by the policies, so it is restored along with the switches.
        System.setProperty("os.name", osName);
        for (String property : new String[] {WINDOWLESS, STYLE, JcefRenderingModePolicy.MAC_BASELINE_OSR_ENABLED_PROPERTY,
                JcefVideoRedirectPolicy.VIDEO_REDIRECT_ENABLED_PROP}) {
            System.clearProperty(property);
        }
    }

    @Test
    void offscreenRenderingFollowsOnOffSwitchesAndTheMacBaselineRule() {
        System.setProperty("os.name", "Linux");
        // Values are trimmed and case-insensitive, so " Yes " counts as on.
        System.setProperty(WINDOWLESS, " Yes ");
        assertTrue(JcefRenderingModePolicy.shouldEnableWindowlessRendering());
        System.setProperty(WINDOWLESS, "off");
        assertFalse(JcefRenderingModePolicy.shouldEnableWindowlessRendering());
        // An unrecognised value such as "tru" counts as off.
        System.setProperty(WINDOWLESS, "tru");
        assertFalse(JcefRenderingModePolicy.shouldEnableWindowlessRendering());
        // The mac baseline switch alone does nothing off macOS.
        System.setProperty(JcefRenderingModePolicy.MAC_BASELINE_OSR_ENABLED_PROPERTY, "1");
        assertFalse(JcefRenderingModePolicy.shouldCreateBaselineBrowserOffscreen());

        // On macOS the baseline switch works with a baseline window style only.
        System.setProperty("os.name", "Mac OS X");
        System.setProperty(JcefRenderingModePolicy.MAC_BASELINE_OSR_ENABLED_PROPERTY, "on");
        // Surrounding spaces in the style are ignored.
        System.setProperty(STYLE, " Pure_Swing ");
        assertTrue(JcefRenderingModePolicy.shouldEnableWindowlessRendering());
        assertTrue(JcefRenderingModePolicy.shouldCreateBaselineBrowserOffscreen());
        System.setProperty(STYLE, "custom");
        assertFalse(JcefRenderingModePolicy.shouldEnableWindowlessRendering());
    }

    @Test
    void topLevelVideoIsRecognisedAndRedirectedOnlyFromBlankSameOrVideoPages() {
        // Only the path's extension counts, in any case; the query and fragment are ignored.
        assertTrue(JcefVideoRedirectPolicy.isTopLevelVideoUrl("https://v.example/a.MP4?x=1#t"));
        assertFalse(JcefVideoRedirectPolicy.isTopLevelVideoUrl("https://v.example/a?f=b.mp4"));
        // Raw spaces in the path or query are tolerated here.
        assertTrue(JcefVideoRedirectPolicy.isTopLevelVideoUrl("https://v.example/my video.m3u8?x=a b"));
        assertFalse(JcefVideoRedirectPolicy.isTopLevelVideoUrl(" "));
        // Media type matching ignores case, surrounding spaces and parameters; the HLS playlist
        // type counts too.
        assertTrue(JcefVideoRedirectPolicy.isTopLevelVideoContentType(" Video/MP4; codecs=avc1"));
        assertTrue(JcefVideoRedirectPolicy.isTopLevelVideoContentType("application/x-mpegURL;charset=utf-8"));
        assertFalse(JcefVideoRedirectPolicy.isTopLevelVideoContentType("text/html"));

        // Top-level video redirects only from blank, same or video pages.
        String video = "https://v.example/a.mp4";
        assertTrue(JcefVideoRedirectPolicy.shouldRedirectTopLevelVideoNavigation("about:BLANK", video));
        // A null current page is treated like a blank one.
        assertTrue(JcefVideoRedirectPolicy.shouldRedirectTopLevelVideoNavigation(null, video));
        assertTrue(JcefVideoRedirectPolicy.shouldRedirectTopLevelVideoNavigation("https://v.example/b.webm", video));
        assertFalse(JcefVideoRedirectPolicy.shouldRedirectTopLevelVideoNavigation("https://v.example/page.html", video));
        // The target must itself be a video URL.
        assertFalse(JcefVideoRedirectPolicy.shouldRedirectTopLevelVideoNavigation("", "https://v.example/page.html"));

        // The switch defaults on; navigable URLs are web or file.
        assertTrue(JcefVideoRedirectPolicy.isVideoRedirectEnabled());
        // With the property set to "1", the redirect reads as off.
        System.setProperty(JcefVideoRedirectPolicy.VIDEO_REDIRECT_ENABLED_PROP, "1");
        assertFalse(JcefVideoRedirectPolicy.isVideoRedirectEnabled());
        assertTrue(JcefVideoRedirectPolicy.isExternalNavigableUrl("HTTPS://a.example"));
        // Single-slash file URIs count as file URLs.
        assertTrue(JcefVideoRedirectPolicy.isExternalNavigableUrl("file:/C:/a.html"));
        assertFalse(JcefVideoRedirectPolicy.isExternalNavigableUrl("mailto:a@b.example"));
        assertFalse(JcefVideoRedirectPolicy.isExternalNavigableUrl(null));
    }
}
