/*
 * Holds one created browser's client, browser, AWT component and ids, and exposes its view state
 * as JavaFX read-only properties. Every property write goes through setFxAware, which runs it on
 * the FX application thread: at once when already there, otherwise queued with Platform.runLater.
 * It runs the write directly when the toolkit cannot be reached or the static test switch is on.
 * The disposed AtomicBoolean is separate from the disposedState property: markDisposed flips it
 * once and reports whether this call did so, which the factory uses to run disposal a single time.
 */
package com.zentaria.f914.browser.jcef.factory;

import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

public final class BrowserSession implements BrowserSessionViewState {

    private final Object client;
    private final Object browser;
    private final Component uiComponent;
    private final String initialUrl;
    private final String hostId;
    private final String browserId;
    private final List<Object> handlerRefs;

    /**
     * CREATED is the initial value; once markDisposed succeeds the state is DISPOSED, and the
     * other marks no longer overwrite it.
     */
    public enum LifecycleState {
        CREATED,
        ATTACHED,
        ACTIVE,
        DISPOSING,
        DISPOSED,
        FAILED
    }

    /**
     * Read synchronously, unlike disposedState, which may lag because it is updated through
     * setFxAware.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    private final ReadOnlyObjectWrapper<LifecycleState> lifecycleState = new ReadOnlyObjectWrapper<>(LifecycleState.CREATED);
    private final ReadOnlyStringWrapper currentUrl = new ReadOnlyStringWrapper("about:blank");
    private final ReadOnlyStringWrapper title = new ReadOnlyStringWrapper("");
    private final ReadOnlyBooleanWrapper loading = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper attached = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper disposedState = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper canGoBack = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper canGoForward = new ReadOnlyBooleanWrapper(false);
    /**
     * Static, so it switches every session at once; volatile so a change is seen by all threads.
     */
    private static volatile boolean directStateUpdatesForTest = false;

    public BrowserSession(Object client, Object browser, Component uiComponent, String initialUrl, List<Object> handlerRefs) {
        this(client, browser, uiComponent, initialUrl, "unknown", "unknown", handlerRefs);
    }

    public BrowserSession(Object client, Object browser, Component uiComponent, String initialUrl, String hostId, String browserId, List<Object> handlerRefs) {
        this.client = client;
        this.browser = browser;
        this.uiComponent = uiComponent;
        this.initialUrl = initialUrl;
        this.hostId = hostId;
        this.browserId = browserId;
        // The copy keeps the session's list fixed even if the caller later changes its own list;
        // List.copyOf rejects null elements.
        this.handlerRefs = handlerRefs == null ? List.of() : List.copyOf(handlerRefs);
        // currentUrl starts as about:blank and is replaced by initialUrl, possibly later if the
        // write is queued for the FX thread.
        setFxAware(() -> currentUrl.set(initialUrl));
    }

    public Object getClient() {
        return client;
    }

    public Object getBrowser() {
        return browser;
    }

    public Component getUiComponent() {
        return uiComponent;
    }

    public String getInitialUrl() {
        return initialUrl;
    }

    public String getHostId() {
        return hostId;
    }

    public String getBrowserId() {
        return browserId;
    }

    public List<Object> getHandlerRefs() {
        return Collections.unmodifiableList(handlerRefs);
    }

    /**
     * Overrides the interface default, which reads the property, so the answer is current even
     * before a queued FX update has run.
     */
    @Override
    public boolean isDisposed() {
        return disposed.get();
    }

    /**
     * Only the first call returns true and queues the final state, which also clears attached and
     * loading.
     */
    boolean markDisposed() {
        boolean changed = disposed.compareAndSet(false, true);
        if (changed) {
            setFxAware(() -> {
                disposedState.set(true);
                attached.set(false);
                loading.set(false);
                lifecycleState.set(LifecycleState.DISPOSED);
            });
        }
        return changed;
    }

    /**
     * attached is set even after disposal, but the lifecycle state changes only while the session
     * is not disposed.
     */
    public void markAttached() {
        setFxAware(() -> {
            attached.set(true);
            // The disposed check runs inside the action, so it sees the flag as of when a queued
            // update actually executes.
            if (!disposed.get()) {
                lifecycleState.set(LifecycleState.ATTACHED);
            }
        });
    }

    public void markActive() {
        setFxAware(() -> {
            if (!disposed.get()) {
                lifecycleState.set(LifecycleState.ACTIVE);
            }
        });
    }

    public void markDisposing() {
        setFxAware(() -> {
            if (!disposed.get()) {
                lifecycleState.set(LifecycleState.DISPOSING);
            }
        });
    }

    public void markFailed() {
        setFxAware(() -> {
            if (!disposed.get()) {
                lifecycleState.set(LifecycleState.FAILED);
            }
        });
    }

    public void setLoading(boolean isLoading) {
        setFxAware(() -> loading.set(isLoading));
    }

    public void updateCurrentUrl(String url) {
        // A null URL is ignored rather than clearing the property; updateTitle treats null the
        // same way.
        if (url == null) {
            return;
        }
        setFxAware(() -> currentUrl.set(url));
    }

    public void updateTitle(String nextTitle) {
        if (nextTitle == null) {
            return;
        }
        setFxAware(() -> title.set(nextTitle));
    }

    public void updateNavigationState(boolean allowBack, boolean allowForward) {
        setFxAware(() -> {
            canGoBack.set(allowBack);
            canGoForward.set(allowForward);
        });
    }

    @Override
    public ReadOnlyObjectProperty<LifecycleState> lifecycleStateProperty() {
        return lifecycleState.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyStringProperty currentUrlProperty() {
        return currentUrl.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyStringProperty titleProperty() {
        return title.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyBooleanProperty loadingProperty() {
        return loading.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyBooleanProperty attachedProperty() {
        return attached.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyBooleanProperty disposedProperty() {
        return disposedState.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyBooleanProperty canGoBackProperty() {
        return canGoBack.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyBooleanProperty canGoForwardProperty() {
        return canGoForward.getReadOnlyProperty();
    }

    // Runs the update on the FX thread when possible, directly if the FX toolkit is unavailable
    private void setFxAware(Runnable action) {
        if (action == null) {
            return;
        }
        if (directStateUpdatesForTest) {
            action.run();
            return;
        }
        final boolean fxThread;
        try {
            // Platform calls can fail when the JavaFX toolkit is unavailable; the update then runs
            // on the calling thread.
            fxThread = Platform.isFxApplicationThread();
        } catch (Throwable ex) {
            action.run();
            return;
        }
        if (fxThread) {
            action.run();
            return;
        }
        try {
            Platform.runLater(action);
        } catch (Throwable ex) {
            // Platform.runLater throws IllegalStateException when the FX runtime is not started,
            // so the update runs on the calling thread instead of being lost.
            action.run();
        }
    }

    /**
     * Package-private test hook; enabling it makes every write synchronous on the caller's thread.
     */
    static void setDirectStateUpdatesForTest(boolean enabled) {
        directStateUpdatesForTest = enabled;
    }
}
