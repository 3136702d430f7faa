/*
 * Runs the same three load cases against a browser placed directly in a JFrame, with no JavaFX
 * layer. The main thread initializes the runtime, creates the browser and has the frame built on
 * the Swing event thread. It waits until the frame is showing, then runs the cases one at a time,
 * passing each Swing-side step to the event thread with invokeAndWait. After logging all results
 * it disposes the frame, waits for the closed event, and only then disposes the browser.
 */
package com.zentaria.f914.browser.jcef.demo;

import com.zentaria.f914.browser.jcef.factory.BrowserFactory;
import com.zentaria.f914.browser.jcef.factory.BrowserSession;
import com.zentaria.f914.browser.jcef.logging.JcefBrowserDebugState;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefPureSwingBaselineDemo {

    private static final Logger log = LoggerFactory.getLogger(JcefPureSwingBaselineDemo.class);
    /**
     * Per-case limit on waiting for a load end or load error event.
     */
    private static final long LOAD_TIMEOUT_MS = 15000L;
    private static final String HOST_ID = "pure-swing";

    private JcefPureSwingBaselineDemo() {
    }

    public static void main(String[] args) throws Exception {
        log.info("[PURE_SWING] start");
        JcefRuntimeManager runtimeManager = JcefRuntimeManager.getInstance();
        BrowserFactory factory = BrowserFactory.createDefault();
        JcefBrowserDebugState debug = JcefBrowserDebugState.getInstance();
        runtimeManager.getOrInitialize();

        BrowserSession session = factory.createBrowser("about:blank", HOST_ID);
        CountDownLatch closed = new CountDownLatch(1);
        // The latch is counted down by the frame's windowClosed listener and awaited at shutdown.
        JFrame frame = createFrame(session, closed);
        waitShown(frame);
        // Attachment is marked once the frame reports it is showing, or once the four-second wait
        // in waitShown gives up.
        JcefComponentRegistry.getInstance().markAttached(session.getBrowserId());
        JcefComponentRegistry.getInstance().inspect(log, "attach_after", session.getBrowserId(),
            HOST_ID, "about:blank", "about:blank", "unknown", "unknown", "unknown");

        List<TestCase> cases = buildCases();
        List<TestResult> results = new ArrayList<>();
        for (TestCase tc : cases) {
            results.add(runCase(session, debug, tc));
        }
        results.forEach(JcefPureSwingBaselineDemo::logResult);

        // invokeAndWait finishes the dispose on the event thread before the main thread waits for
        // the closed event; that wait gives up after three seconds, and the browser is disposed
        // after it.
        SwingUtilities.invokeAndWait(frame::dispose);
        closed.await(3, TimeUnit.SECONDS);
        factory.disposeBrowser(session);
        log.info("[PURE_SWING] done cases={}", results.size());
    }

    private static JFrame createFrame(BrowserSession session, CountDownLatch closed) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // Holder lets the event-thread lambda hand back the frame; it is read after the latch wait
        // and stays null if the frame is not built within three seconds.
        final JFrame[] ref = new JFrame[1];
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Phase4h Pure Swing Baseline");
            // DISPOSE_ON_CLOSE lets a user close fire windowClosed without ending the JVM.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            frame.add(session.getUiComponent(), BorderLayout.CENTER);
            frame.setSize(980, 700);
            frame.setMinimumSize(new Dimension(780, 560));
            frame.setLocationRelativeTo(null);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    closed.countDown();
                }
            });
            frame.setVisible(true);
            ref[0] = frame;
            latch.countDown();
        });
        latch.await(3, TimeUnit.SECONDS);
        return ref[0];
    }

    /**
     * Polls every 40 ms for up to four seconds and returns silently either way; a null frame just
     * uses up the whole wait.
     */
    private static void waitShown(JFrame frame) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 4000L;
        while (System.currentTimeMillis() < deadline) {
            if (frame != null && frame.isShowing()) {
                return;
            }
            Thread.sleep(40L);
        }
    }

    private static List<TestCase> buildCases() {
        String dataUrl = "data:text/html,<html><body style='background:white'><h1>HELLO%20JCEF</h1></body></html>";
        String localUrl = "about:blank";
        // A missing classpath page makes the local case load about:blank.
        var page = JcefPureSwingBaselineDemo.class.getClassLoader().getResource("browser/jcef/test-pages/hello-jcef.html");
        if (page != null) {
            localUrl = page.toExternalForm();
        }
        return List.of(
            new TestCase("data-url", dataUrl),
            new TestCase("local-html", localUrl),
            new TestCase("example", "https://example.com")
        );
    }

    private static TestResult runCase(BrowserSession session,
                                      JcefBrowserDebugState debug,
                                      TestCase tc) throws Exception {
        // Counts accumulate across cases, so each is read here and compared after the load. The
        // wait ends on the first snapshot whose load end or load error count is higher, for
        // example loadError going from 0 to 1 after a failed load. If 15 seconds pass first, done
        // stays false.
        JcefBrowserDebugState.Snapshot before = debug.snapshot();
        int startLoadStart = before.loadStartCount();
        int startLoadEnd = before.loadEndCount();
        int startLoadError = before.loadErrorCount();
        int startTitle = before.titleChangeCount();
        int startConsole = before.consoleMessageCount();
        // invokeAndWait blocks this thread until the task has run and wraps any exception the task
        // throws in an InvocationTargetException, which propagates out of runCase.
        SwingUtilities.invokeAndWait(() -> {
            JcefComponentRegistry.getInstance().inspect(log, "loadURL_before", session.getBrowserId(),
                HOST_ID, tc.url, tc.url, "unknown", "unknown", "unknown");
            debug.onLoadUrlCalled(session.getBrowserId(), HOST_ID, tc.url, tc.url);
            invokeLoadUrl(session, tc.url);
        });

        long deadline = System.currentTimeMillis() + LOAD_TIMEOUT_MS;
        JcefBrowserDebugState.Snapshot end = debug.snapshot();
        boolean done = false;
        while (System.currentTimeMillis() < deadline) {
            end = debug.snapshot();
            if (end.loadEndCount() > startLoadEnd || end.loadErrorCount() > startLoadError) {
                done = true;
                break;
            }
            Thread.sleep(120L);
        }
        JcefBrowserDebugState.Snapshot finalSnapshot = end;
        SwingUtilities.invokeAndWait(() -> JcefComponentRegistry.getInstance().inspect(log, "loadEnd_after",
            session.getBrowserId(), HOST_ID, tc.url, finalSnapshot.currentUrl(), "false",
            finalSnapshot.lastResponseStatus(), "true"));
        // Start and end flags require done, so they are false after a timeout even if those
        // counters moved; the other flags compare the last snapshot regardless.
        return new TestResult(
            tc.name,
            tc.url,
            done && finalSnapshot.loadStartCount() > startLoadStart,
            done && finalSnapshot.loadEndCount() > startLoadEnd,
            finalSnapshot.loadErrorCount() > startLoadError,
            finalSnapshot.titleChangeCount() > startTitle,
            finalSnapshot.consoleMessageCount() > startConsole,
            finalSnapshot.currentUrl(),
            finalSnapshot.lastLoadStatus());
    }

    /**
     * Reflective call to a public loadURL(String) method on the browser's runtime class. Errors
     * are logged and not rethrown, so the case waits out its timeout unless an event arrives.
     */
    private static void invokeLoadUrl(BrowserSession session, String url) {
        try {
            var loadUrl = session.getBrowser().getClass().getMethod("loadURL", String.class);
            loadUrl.setAccessible(true);
            loadUrl.invoke(session.getBrowser(), url);
        } catch (Throwable ex) {
            log.error("[PURE_SWING] loadURL failed caseUrl={} error={}", url, ex.toString(), ex);
        }
    }

    private static void logResult(TestResult result) {
        log.info("[PURE_SWING][RESULT] case={} target={} onLoadStart={} onLoadEnd={} onLoadError={} titleChange={} console={} finalUrl={} status={}",
            result.name, result.targetUrl, result.onLoadStart, result.onLoadEnd,
            result.onLoadError, result.titleChanged, result.hasConsole, result.finalUrl, result.finalStatus);
    }

    private record TestCase(String name, String url) {
    }

    private record TestResult(String name,
                              String targetUrl,
                              boolean onLoadStart,
                              boolean onLoadEnd,
                              boolean onLoadError,
                              boolean titleChanged,
                              boolean hasConsole,
                              String finalUrl,
                              String finalStatus) {
    }
}
