/*
 * Thread-safe table from method name to definition, filled through register and read by the
 * dispatcher through find.
 */
package com.zentaria.f914.desktopbridge.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class BridgeMethodRegistry {
    private final Map<String, BridgeMethodDefinition> methods = new ConcurrentHashMap<>();

    public void register(BridgeMethodDefinition definition) {
        // Null definitions and blank names are dropped silently; registering an existing name
        // replaces the earlier definition.
        if (definition == null || StringUtils.isBlank(definition.getMethod())) {
            return;
        }
        methods.put(definition.getMethod(), definition);
    }

    public BridgeMethodDefinition find(String method) {
        // Blank lookups return null here, which also keeps a null key away from ConcurrentHashMap,
        // whose get throws on null.
        if (StringUtils.isBlank(method)) {
            return null;
        }
        return methods.get(method);
    }
}
