/*
 * Maps bridge method names to handlers in a concurrent map, so registration and lookup can run on
 * different threads. A blank name is ignored by register and yields null from find. Registering a
 * name again replaces the earlier handler.
 */
package com.zentaria.f914.browser.jcef.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class BrowserBridgeRegistry {

    private final Map<String, BrowserBridgeMethodHandler> handlers = new ConcurrentHashMap<>();

    public void register(String method, BrowserBridgeMethodHandler handler) {
        if (StringUtils.isBlank(method) || handler == null) {
            return;
        }
        handlers.put(method, handler);
    }

    public BrowserBridgeMethodHandler find(String method) {
        if (StringUtils.isBlank(method)) {
            return null;
        }
        // Matching is exact and case-sensitive; an unregistered name gives null.
        return handlers.get(method);
    }
}
