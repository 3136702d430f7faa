/*
 * Synchronizes two launch threads on macOS through one active instance in a static slot, two
 * one-shot latches and a first-failure slot. The JavaFX init path calls
 * awaitJcefInitializationIfActive, which opens the JavaFX gate and then blocks until
 * completeJcefInitialization or failJavaFxLaunch opens the JCEF gate. The other side blocks in
 * awaitJavaFxReady. Every waiter rethrows the recorded failure after waking, and deactivate
 * empties the slot.
 */
package com.zentaria.f914;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Coordinates the macOS launch between JavaFX startup and JCEF initialization.
 * Only one coordinator can be active at a time; any failure is rethrown to the
 * waiting side.
 */
final class MacRuntimeLaunchCoordinator {
    /**
     * Null when no launch is in progress; activate throws rather than replace a coordinator
     * already stored here.
     */
    private static final AtomicReference<MacRuntimeLaunchCoordinator> ACTIVE =
            new AtomicReference<>();

    private final CountDownLatch javaFxReady = new CountDownLatch(1);
    private final CountDownLatch jcefReady = new CountDownLatch(1);
    private final AtomicReference<Throwable> failure = new AtomicReference<>();

    private MacRuntimeLaunchCoordinator() {
    }

    static MacRuntimeLaunchCoordinator activate() {
        MacRuntimeLaunchCoordinator coordinator = new MacRuntimeLaunchCoordinator();
        if (!ACTIVE.compareAndSet(null, coordinator)) {
            throw new IllegalStateException("macOS runtime launch is already active");
        }
        return coordinator;
    }

    static void awaitJcefInitializationIfActive() {
        MacRuntimeLaunchCoordinator coordinator = ACTIVE.get();
        if (coordinator == null) {
            return;
        }

        // Open the JavaFX gate before waiting for JCEF, so the side waiting
        // for JavaFX can continue while this thread waits for JCEF.
        coordinator.javaFxReady.countDown();
        coordinator.await(coordinator.jcefReady, "JCEF initialization");
        coordinator.throwIfFailed();
    }

    void awaitJavaFxReady() {
        await(javaFxReady, "JavaFX startup");
        throwIfFailed();
    }

    void completeJcefInitialization(Throwable cause) {
        if (cause != null) {
            // A null cause means success. A later failure never replaces the first one recorded.
            failure.compareAndSet(null, cause);
        }
        jcefReady.countDown();
    }

    void failJavaFxLaunch(Throwable cause) {
        if (cause == null) {
            throw new IllegalArgumentException("JavaFX launch failure must not be null");
        }
        failure.compareAndSet(null, cause);
        javaFxReady.countDown();
        // Both gates are opened so that neither waiting side stays blocked after a JavaFX launch
        // failure.
        jcefReady.countDown();
    }

    void deactivate() {
        // Clears the slot only if it still holds this instance, so a stale coordinator cannot
        // remove a newer one.
        ACTIVE.compareAndSet(this, null);
    }

    private void await(CountDownLatch latch, String phase) {
        try {
            latch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            IllegalStateException interrupted = new IllegalStateException(
                    phase + " interrupted", ex);
            failure.compareAndSet(null, interrupted);
            // Releasing both latches wakes the other side. throwIfFailed then rethrows the first
            // failure, which may be an earlier one rather than this interruption.
            javaFxReady.countDown();
            jcefReady.countDown();
            throwIfFailed();
            throw interrupted;
        }
    }

    private void throwIfFailed() {
        Throwable cause = failure.get();
        // Unchecked throwables are rethrown as they are. A checked cause such as an IOException is
        // wrapped in an IllegalStateException.
        if (cause instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        if (cause instanceof Error error) {
            throw error;
        }
        if (cause != null) {
            throw new IllegalStateException("macOS runtime launch failed", cause);
        }
    }
}
