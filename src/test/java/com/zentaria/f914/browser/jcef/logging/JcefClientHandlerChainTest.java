package com.zentaria.f914.browser.jcef.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.network.CefRequest;
import org.junit.jupiter.api.Test;

class JcefClientHandlerChainTest {

    /** Keeps only the first load handler added, as org.cef.CefClient does. */
    public static final class OneSlotClient {
        private CefLoadHandler loadHandler_;

        public OneSlotClient addLoadHandler(CefLoadHandler handler) {
            // A second add is ignored while the slot is filled, so the first handler stays
            // installed until the slot is cleared.
            if (loadHandler_ == null) {
                loadHandler_ = handler;
            }
            return this;
        }

        public void removeLoadHandler() {
            loadHandler_ = null;
        }
    }

    @Test
    void loadEventsReachTheTraceAndTheHandlerAddedBeforeIt() {
        AtomicInteger bridgeStarts = new AtomicInteger();
        CefLoadHandler bridge = new CefLoadHandlerAdapter() {
            @Override
            public void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType type) {
                bridgeStarts.incrementAndGet();
            }
        };
        OneSlotClient client = new OneSlotClient().addLoadHandler(bridge);
        new JcefClientHandlerRegistrar().registerAll(client);
        // After registration the slot holds a different handler, which must still pass events on
        // to bridge.
        assertNotSame(bridge, client.loadHandler_);

        // The debug state is a shared singleton, so the count is checked relative to its prior
        // value.
        int before = JcefBrowserDebugState.getInstance().snapshot().loadStartCount();
        client.loadHandler_.onLoadStart(null, null, null);
        assertEquals(1, bridgeStarts.get());
        assertEquals(before + 1, JcefBrowserDebugState.getInstance().snapshot().loadStartCount());
    }
}
