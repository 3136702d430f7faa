/*
 * Hosts a browser from the shared browser factory inside a JavaFX window by putting a Swing panel
 * into a SwingNode. It then loads three URLs in turn and logs which load events each one produced.
 * Control starts on the JavaFX thread in start and moves to a daemon worker once the stage is
 * shown. Every change to the Swing component tree and every loadURL call hops to the Swing event
 * thread. The session sits in an atomic reference that both the worker and the close handler read,
 * and whichever reaches it first disposes it.
 */
package com.zentaria.f914.browser.jcef.demo;

import com.zentaria.f914.browser.jcef.factory.BrowserFactory;
import com.zentaria.f914.browser.jcef.factory.BrowserSession;
import com.zentaria.f914.browser.jcef.logging.JcefBrowserDebugState;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.browser.jcef.logging.JcefLoadTraceLogger;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX demo that hosts a JCEF browser component inside a SwingNode and runs a few load cases.
 */
public final class JcefJavaFxThinEmbeddingDemo extends Application {

    /**
     * Log tags share the THIN prefix so results can be grepped apart from the pure Swing
     * baseline run.
     */
    private static final Logger log = LoggerFactory.getLogger(JcefJavaFxThinEmbeddingDemo.class);
    /**
     * Host identifier passed to the factory and to every trace and registry call, so log lines
     * from this window can be told apart from other hosts.
     */
    private static final String HOST_ID = "thin-embedding";
    /**
     * Per-case limit on waiting for a load end or load error event. A case that sees neither
     * within 15 seconds reports onLoadStart and onLoadEnd as false.
     */
    private static final long LOAD_TIMEOUT_MS = 15000L;

    private final SwingNode swingNode = new SwingNode();
    /**
     * Swing container that the browser component is added to on the event thread; it stays empty
     * until createAndAttachBrowser runs.
     */
    private final JPanel swingHost = new JPanel(new BorderLayout());
    private final JcefRuntimeManager runtimeManager = JcefRuntimeManager.getInstance();
    private final BrowserFactory browserFactory = BrowserFactory.createDefault();
    private final JcefBrowserDebugState debug = JcefBrowserDebugState.getInstance();
    /**
     * Set by the worker thread and cleared by disposeSession, which may run on the worker or on
     * the JavaFX thread; getAndSet there lets only one caller dispose the session.
     */
    private final AtomicReference<BrowserSession> sessionRef = new AtomicReference<>();

    @Override
    public void start(Stage stage) {
        BorderPane root = new BorderPane(swingNode);
        Scene scene = new Scene(root, 980, 700);
        stage.setTitle("Phase4h JavaFX Thin Embedding Demo");
        stage.setScene(scene);
        // The Swing content and the test run are deferred until the window is on screen, so the
        // browser is attached to a host that is already showing.
        stage.setOnShown(e -> {
            swingNode.setContent(swingHost);
            JcefLoadTraceLogger.trace(log, "attachSwingNodeHost", "unknown",
                    HOST_ID, "", "about:blank", "unknown", "unknown", "unknown", 0L, "action=setContent");
            runCasesAsync(stage);
        });
        // Closing the window before the worker finishes disposes the session here; the worker's
        // own finally block then finds the reference empty and does nothing.
        stage.setOnCloseRequest(e -> disposeSession());
        stage.show();
    }

    private void runCasesAsync(Stage stage) {
        // Runs off the JavaFX thread because each case blocks for up to 15 seconds while polling.
        Thread worker = new Thread(() -> {
            try {
                runtimeManager.getOrInitialize();
                BrowserSession session = createAndAttachBrowser();
                sessionRef.set(session);
                List<TestCase> cases = buildCases();
                List<TestResult> results = new ArrayList<>();
                for (TestCase tc : cases) {
                    // Cases share one browser, so each case measures only the counter changes
                    // since its own start.
                    results.add(runCase(session, tc));
                }
                results.forEach(this::logResult);
            } catch (Throwable ex) {
                log.error("[THIN] run failed {}", ex.toString(), ex);
            } finally {
                // Runs on success and failure alike, so the browser is released and the window
                // closed even when initialization throws. The close is posted to the JavaFX thread
                // because a Stage must be touched there.
                disposeSession();
                Platform.runLater(stage::close);
            }
        }, "thin-worker");
        // Daemon, so this thread does not keep the JVM alive after the JavaFX application exits.
        worker.setDaemon(true);
        worker.start();
    }

    private BrowserSession createAndAttachBrowser() throws Exception {
        BrowserSession session = browserFactory.createBrowser("about:blank", HOST_ID);
        CountDownLatch attached = new CountDownLatch(1);
        // All edits to the Swing panel run on the event dispatch thread. The same 920 by 640 size
        // is set on both the component and its host.
        SwingUtilities.invokeLater(() -> {
            swingHost.removeAll();
            swingHost.add(session.getUiComponent(), BorderLayout.CENTER);
            final Dimension size = new Dimension(920, 640);
            session.getUiComponent().setPreferredSize(size);
            session.getUiComponent().setMinimumSize(size);
            session.getUiComponent().setSize(size);
            swingHost.setPreferredSize(size);
            swingHost.setMinimumSize(size);
            swingHost.revalidate();
            swingHost.repaint();
            JcefComponentRegistry.getInstance().markAttached(session.getBrowserId());
            JcefComponentRegistry.getInstance().inspect(log, "attach_after", session.getBrowserId(),
                    HOST_ID, "about:blank", "about:blank", "unknown", "unknown", "unknown");
            attached.countDown();
        });
        // Waits at most two seconds and does not check the result of await, so the session is
        // returned whether or not the attach block has run.
        attached.await(2, TimeUnit.SECONDS);
        return session;
    }

    private TestResult runCase(BrowserSession session, TestCase tc) throws Exception {
        // Counters accumulate over the whole run, so they are recorded here as baselines; for
        // example, a loadEnd count of 2 before and 3 afterwards marks this case's load as ended.
        JcefBrowserDebugState.Snapshot before = debug.snapshot();
        int startLoadStart = before.loadStartCount();
        int startLoadEnd = before.loadEndCount();
        int startLoadError = before.loadErrorCount();
        int startTitle = before.titleChangeCount();
        int startConsole = before.consoleMessageCount();
        runOnEdtSync(() -> {
            JcefComponentRegistry.getInstance().inspect(log, "loadURL_before", session.getBrowserId(),
                    HOST_ID, tc.url, tc.url, "unknown", "unknown", "unknown");
            debug.onLoadUrlCalled(session.getBrowserId(), HOST_ID, tc.url, tc.url);
            invokeLoadUrl(session, tc.url);
        });
        long deadline = System.currentTimeMillis() + LOAD_TIMEOUT_MS;
        JcefBrowserDebugState.Snapshot end = debug.snapshot();
        boolean done = false;
        // Polls every 120 ms. Either a new load end or a new load error ends the wait, so a failed
        // load counts as finished.
        while (System.currentTimeMillis() < deadline) {
            end = debug.snapshot();
            if (end.loadEndCount() > startLoadEnd || end.loadErrorCount() > startLoadError) {
                done = true;
                break;
            }
            Thread.sleep(120L);
        }
        // Copied into an effectively final local so the lambda below can capture it, because end
        // is reassigned in the loop.
        JcefBrowserDebugState.Snapshot finalSnapshot = end;
        runOnEdtSync(() -> JcefComponentRegistry.getInstance().inspect(log, "loadEnd_after",
                session.getBrowserId(), HOST_ID, tc.url, finalSnapshot.currentUrl(), "false",
                finalSnapshot.lastResponseStatus(), "true"));
        // onLoadStart and onLoadEnd also require done, so a start seen before a timeout still
        // reports false. The error, title and console flags compare the last snapshot with the
        // baselines whatever the outcome.
        return new TestResult(tc.name, tc.url,
                done && end.loadStartCount() > startLoadStart,
                done && end.loadEndCount() > startLoadEnd,
                end.loadErrorCount() > startLoadError,
                end.titleChangeCount() > startTitle,
                end.consoleMessageCount() > startConsole,
                end.currentUrl(),
                end.lastLoadStatus());
    }

    /**
     * Calls loadURL by reflection on the runtime class of the session's browser object. Any
     * failure is logged and swallowed, so the case then waits in its polling loop until an event
     * arrives or the timeout passes.
     */
    private static void invokeLoadUrl(BrowserSession session, String url) {
        try {
            var m = session.getBrowser().getClass().getMethod("loadURL", String.class);
            m.setAccessible(true);
            m.invoke(session.getBrowser(), url);
        } catch (Throwable ex) {
            log.error("[THIN] loadURL failed url={} err={}", url, ex.toString(), ex);
        }
    }

    /**
     * If the classpath page is missing, the local-html case loads about:blank instead.
     */
    private static List<TestCase> buildCases() {
        String dataUrl = "data:text/html,<html><body style='background:white'><h1>HELLO%20JCEF</h1></body></html>";
        String localUrl = "about:blank";
        var page = JcefJavaFxThinEmbeddingDemo.class.getClassLoader().getResource("browser/jcef/test-pages/hello-jcef.html");
        if (page != null) {
            localUrl = page.toExternalForm();
        }
        return List.of(
                new TestCase("data-url", dataUrl),
                new TestCase("local-html", localUrl),
                new TestCase("example", "https://example.com")
        );
    }

    private void disposeSession() {
        BrowserSession session = sessionRef.getAndSet(null);
        if (session != null) {
            browserFactory.disposeBrowser(session);
        }
    }

    /**
     * Runs the action on the Swing event thread and blocks until it finishes or two seconds pass.
     * Called from the event thread, it runs inline instead of queuing behind the caller. An
     * exception from the action is rethrown wrapped in a RuntimeException; an action slower than
     * two seconds returns here without its outcome being seen.
     */
    private static void runOnEdtSync(Runnable action) throws Exception {
        if (action == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        // One-element holder so the event-thread lambda can hand back an exception; the latch
        // countdown makes that write visible to the waiting thread.
        Throwable[] error = new Throwable[1];
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Throwable ex) {
                error[0] = ex;
            } finally {
                latch.countDown();
            }
        });
        latch.await(2, TimeUnit.SECONDS);
        if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }
    }

    private void logResult(TestResult result) {
        log.info("[THIN][RESULT] case={} target={} onLoadStart={} onLoadEnd={} onLoadError={} titleChange={} console={} finalUrl={} status={}",
                result.name, result.targetUrl, result.onLoadStart, result.onLoadEnd,
                result.onLoadError, result.titleChanged, result.hasConsole, result.finalUrl, result.finalStatus);
    }

    public static void main(String[] args) {
        // Starts the JavaFX runtime, which creates an instance of this class and calls start on
        // the JavaFX application thread.
        launch(args);
    }

    private record TestCase(String name, String url) {}

    private record TestResult(String name,
                              String targetUrl,
                              boolean onLoadStart,
                              boolean onLoadEnd,
                              boolean onLoadError,
                              boolean titleChanged,
                              boolean hasConsole,
                              String finalUrl,
                              String finalStatus) {}
}
