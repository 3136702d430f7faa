package com.zentaria.f914.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Thread-safe map in access order that drops the least recently used entry beyond a limit. */
public final class BoundedLruCache {

    private BoundedLruCache() {
    }

    public static <K, V> Map<K, V> create(int maxEntries) {
        // The true flag sets access order, so get() also counts as a use. Iterating the returned
        // map still needs a lock on it.
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // This is checked after each insert. With maxEntries of zero or less, every new
                // entry is dropped at once.
                return size() > maxEntries;
            }
        });
    }
}
