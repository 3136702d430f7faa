/*
 * Checks that disposing a browser session through the default factory takes its panel out of the
 * component registry. The id comes from JcefLoadTraceLogger.id on the browser object, and the
 * panel is registered under that id. A session holding the same browser, panel and id then goes to
 * disposeBrowser, and resolveComponent must return the panel before disposal and null after it.
 */
package com.zentaria.f914.browser.jcef.logging;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zentaria.f914.browser.jcef.factory.BrowserFactory;
import com.zentaria.f914.browser.jcef.factory.BrowserSession;

import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** A browser closed for good no longer keeps its component in the registry. */
class JcefComponentRegistryTest {

    /** Stands in for a CefBrowser: the factory closes it through close(boolean). */
    public static final class ClosableBrowser {
        public void close(boolean force) {
        }
    }

    @Test
    void aDisposedBrowserNoLongerHoldsItsComponent() {
        ClosableBrowser browser = new ClosableBrowser();
        String browserId = JcefLoadTraceLogger.id(browser);
        JPanel ui = new JPanel();
        JcefComponentRegistry registry = JcefComponentRegistry.getInstance();
        registry.register(browserId, "test", ui, "about:blank");
        BrowserSession session = new BrowserSession(null, browser, ui, "about:blank", "test", browserId, List.of());
        // Checking the entry before disposal means a null result afterwards shows it was removed,
        // not that registration failed.
        assertSame(ui, registry.resolveComponent(browserId));

        // createDefault builds a new factory, so the test relies on the registry from getInstance
        // being the one the factory clears.
        BrowserFactory.createDefault().disposeBrowser(session);
        assertNull(registry.resolveComponent(browserId));
    }
}
