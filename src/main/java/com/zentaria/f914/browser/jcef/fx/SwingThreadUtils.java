/*
 * Schedules work on the Swing event dispatch thread and caches that thread's name whenever code
 * runs there, so code on other threads, such as the JavaFX thread, can report it in logs. Both run
 * methods run the action inline when already on the EDT; otherwise runOnEdt queues it and
 * runOnEdtSync blocks until it finishes. currentEdtThreadName returns the cached name and queues
 * an empty task to refresh it.
 */
package com.zentaria.f914.browser.jcef.fx;

import javax.swing.SwingUtilities;

/**
 * Swing EDT 调度与线程识别工具。
 */
final class SwingThreadUtils {

    /**
     * Volatile because it is written on the EDT and read from other threads; it holds "unknown"
     * until code first runs on the EDT.
     */
    private static volatile String lastKnownEdtThreadName = "unknown";

    private SwingThreadUtils() {
    }

    /**
     * 异步调度到 EDT 执行。
     */
    static void runOnEdt(Runnable action) {
        if (action == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            lastKnownEdtThreadName = Thread.currentThread().getName();
            action.run();
            return;
        }
        SwingUtilities.invokeLater(() -> {
            lastKnownEdtThreadName = Thread.currentThread().getName();
            action.run();
        });
    }

    /**
     * 同步调度到 EDT 执行，异常被忽略。
     */
    static void runOnEdtSync(Runnable action) {
        if (action == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            lastKnownEdtThreadName = Thread.currentThread().getName();
            action.run();
            return;
        }
        try {
            // Blocks the caller until the action finishes; interruption and any exception thrown
            // by the action are swallowed, so the caller cannot tell the action failed.
            SwingUtilities.invokeAndWait(() -> {
                lastKnownEdtThreadName = Thread.currentThread().getName();
                action.run();
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * 返回最近已知的 EDT 线程名；不在 EDT 上时异步刷新。
     */
    static String currentEdtThreadName() {
        if (SwingUtilities.isEventDispatchThread()) {
            lastKnownEdtThreadName = Thread.currentThread().getName();
            return lastKnownEdtThreadName;
        }
        // The empty task only refreshes the cached name, and the value returned is the previous
        // one, so the first call made off the EDT returns "unknown".
        runOnEdt(() -> {
        });
        return lastKnownEdtThreadName;
    }
}
