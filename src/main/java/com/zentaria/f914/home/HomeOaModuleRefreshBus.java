/*
 * Relays refresh requests through a static slot that holds at most one listener; setting a new one
 * replaces the old, and null clears it. Publishing runs the listener synchronously on the caller's
 * thread, or only logs when none is set, so requests published without a listener are lost.
 */
package com.zentaria.f914.home;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HomeOaModuleRefreshBus {

    private static final Logger logger = LoggerFactory.getLogger(HomeOaModuleRefreshBus.class);
    private static final AtomicReference<Consumer<Request>> ACTIVE_LISTENER = new AtomicReference<>();

    private HomeOaModuleRefreshBus() {
    }

    public static void setActiveListener(Consumer<Request> listener) {
        ACTIVE_LISTENER.set(listener);
    }

    public static void publish(Request request) {
        // A null request becomes an empty one, so the listener never receives null.
        Request safeRequest = request == null ? Request.empty() : request;
        // The listener is read once, so the logged flag and the delivery agree even if it is
        // replaced concurrently.
        Consumer<Request> listener = ACTIVE_LISTENER.get();
        logger.info("[HOME_OA_REFRESH] event=callback moduleId={} factoryCode={} displayName={} listener={}",
                safeRequest.getModuleId(),
                safeRequest.getFactoryCode(),
                safeRequest.getDisplayName(),
                listener != null);
        if (listener != null) {
            listener.accept(safeRequest);
        }
    }

    public static final class Request {
        private final String moduleId;
        private final String factoryCode;
        private final String displayName;
        private final String rawPayload;

        public Request(String moduleId, String factoryCode, String displayName, String rawPayload) {
            // Fields are trimmed and null becomes empty; the raw payload is only null-defaulted
            // and keeps its whitespace.
            this.moduleId = StringUtils.trimToEmpty(moduleId);
            this.factoryCode = StringUtils.trimToEmpty(factoryCode);
            this.displayName = StringUtils.trimToEmpty(displayName);
            this.rawPayload = StringUtils.defaultString(rawPayload);
        }

        public static Request empty() {
            return new Request("", "", "", "");
        }

        public String getModuleId() {
            return moduleId;
        }

        public String getFactoryCode() {
            return factoryCode;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getRawPayload() {
            return rawPayload;
        }
    }
}
