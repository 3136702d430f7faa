/*
 * Read-only JavaFX view of a browser session's state: eight properties for binding, plus default
 * getters that read each property's current value. An implementation may override a getter with a
 * different source, as BrowserSession does for isDisposed.
 */
package com.zentaria.f914.browser.jcef.factory;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;

public interface BrowserSessionViewState {

    ReadOnlyObjectProperty<BrowserSession.LifecycleState> lifecycleStateProperty();

    ReadOnlyStringProperty currentUrlProperty();

    ReadOnlyStringProperty titleProperty();

    ReadOnlyBooleanProperty loadingProperty();

    ReadOnlyBooleanProperty attachedProperty();

    ReadOnlyBooleanProperty disposedProperty();

    ReadOnlyBooleanProperty canGoBackProperty();

    ReadOnlyBooleanProperty canGoForwardProperty();

    default BrowserSession.LifecycleState getLifecycleState() {
        return lifecycleStateProperty().get();
    }

    default String getCurrentUrl() {
        return currentUrlProperty().get();
    }

    default String getTitle() {
        return titleProperty().get();
    }

    default boolean isLoading() {
        return loadingProperty().get();
    }

    default boolean isAttached() {
        return attachedProperty().get();
    }

    /**
     * This default reads the property, which in BrowserSession can trail the atomic flag until the
     * queued FX update runs.
     */
    default boolean isDisposed() {
        return disposedProperty().get();
    }

    default boolean canGoBack() {
        return canGoBackProperty().get();
    }

    default boolean canGoForward() {
        return canGoForwardProperty().get();
    }
}
