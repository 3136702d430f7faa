/*
 * Opens one browser in a plain JFrame and keeps the main thread blocked until that window closes.
 * The URL comes from the command line, a system property or the classpath. The main thread
 * initializes the runtime and creates the browser, then hands frame construction to the Swing
 * event thread and waits on a latch. Window events drive the rest: opening marks the browser
 * attached, closing disposes it, and the closed event releases the main thread. An optional timer
 * closes the window after a set delay.
 */
package com.zentaria.f914.browser.jcef.demo;

import com.zentaria.f914.browser.jcef.factory.BrowserFactory;
import com.zentaria.f914.browser.jcef.factory.BrowserSession;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefStandaloneDemo {

    private static final Logger log = LoggerFactory.getLogger(JcefStandaloneDemo.class);
    private static final String HOST_ID = "standalone-demo";

    private JcefStandaloneDemo() {
    }

    public static void main(String[] args) {
        final String targetUrl = resolveTargetUrl(args);
        final long autoCloseMs = resolveAutoCloseMs();

        final JcefRuntimeManager runtimeManager = JcefRuntimeManager.getInstance();
        final BrowserFactory browserFactory = BrowserFactory.createDefault();
        log.info("[JCEF_DEMO][ENTRY] targetUrl={} thread={}", targetUrl, Thread.currentThread().getName());
        log.info("[JCEF_DEMO][ENTRY] autoCloseMs={}", autoCloseMs);
        log.info("[JCEF_DEMO][ENTRY] initStateBefore={}", runtimeManager.getState());
        log.info("[JCEF_DEMO][ENTRY] shutdownPolicy={} strategy={}",
            runtimeManager.getShutdownPolicy(), runtimeManager.describeShutdownStrategy());

        final BrowserSession session;
        try {
            runtimeManager.getOrInitialize();
            session = browserFactory.createBrowser(targetUrl);
        } catch (Throwable ex) {
            log.error("[JCEF_DEMO][ENTRY] startup failed state={} error={}", runtimeManager.getState(), ex.toString(), ex);
            System.exit(1);
            // Needed after System.exit so the compiler treats the final session as definitely
            // assigned on every path that reaches the code below.
            return;
        }

        final AtomicReference<BrowserSession> sessionRef = new AtomicReference<>(session);
        final CountDownLatch closeLatch = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("JCEF Standalone Demo");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            frame.add(session.getUiComponent(), BorderLayout.CENTER);
            frame.setSize(1024, 700);
            frame.setLocationRelativeTo(null);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    log.info("[JCEF_DEMO][WINDOW] opened thread={}", Thread.currentThread().getName());
                    JcefComponentRegistry.getInstance().markAttached(session.getBrowserId());
                    JcefComponentRegistry.getInstance().inspect(log, "attach_after", session.getBrowserId(),
                        HOST_ID, targetUrl, targetUrl, "unknown", "unknown", "unknown");
                }

                @Override
                public void windowClosing(WindowEvent e) {
                    log.info("[JCEF_DEMO][WINDOW] closing");
                    browserFactory.disposeBrowser(sessionRef.get());
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    log.info("[JCEF_DEMO][WINDOW] closed");
                    closeLatch.countDown();
                }
            });
            frame.setVisible(true);
            log.info("[JCEF_DEMO][WINDOW] visible=true");

            // A value of 0, the default, starts no timer.
            if (autoCloseMs > 0) {
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "jcef-standalone-auto-close");
                    t.setDaemon(true);
                    return t;
                });
                // The task hops to the event thread, and isDisplayable skips it if the user
                // already closed the window. Calling frame.dispose directly does not fire
                // windowClosing, so the browser is disposed explicitly first.
                scheduler.schedule(() -> SwingUtilities.invokeLater(() -> {
                    if (frame.isDisplayable()) {
                        log.info("[JCEF_DEMO][WINDOW] auto-close after {}ms", autoCloseMs);
                        browserFactory.disposeBrowser(sessionRef.get());
                        frame.dispose();
                    }
                }), autoCloseMs, TimeUnit.MILLISECONDS);
                // shutdown still lets the one delayed task run, after which the daemon thread can
                // end.
                scheduler.shutdown();
            }
        });

        awaitClose(closeLatch, runtimeManager);
    }

    /**
     * Blocks with no timeout until windowClosed counts down the latch; an interrupt restores the
     * interrupt flag and skips the exit summary.
     */
    private static void awaitClose(CountDownLatch latch, JcefRuntimeManager runtimeManager) {
        try {
            latch.await();
            log.info("[JCEF_DEMO][EXIT] normal exit initState={} initAttempts={}",
                runtimeManager.getState(), runtimeManager.getInitAttemptCount());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            log.warn("[JCEF_DEMO][EXIT] interrupted");
        }
    }

    /**
     * Tries these in order: a non-blank first argument (trimmed), the jcef.demo.url property, the
     * hello-jcef page on the classpath, browser-test/index.html on the classpath, and finally
     * about:blank.
     */
    private static String resolveTargetUrl(String[] args) {
        if (args != null && args.length > 0 && StringUtils.isNotBlank(args[0])) {
            return args[0].trim();
        }
        String fromProp = StringUtils.trimToEmpty(System.getProperty("jcef.demo.url"));
        if (StringUtils.isNotBlank(fromProp)) {
            return fromProp;
        }
        var localPage = JcefStandaloneDemo.class.getClassLoader()
            .getResource("browser/jcef/test-pages/hello-jcef.html");
        if (localPage != null) {
            return localPage.toExternalForm();
        }
        localPage = JcefStandaloneDemo.class.getClassLoader().getResource("browser-test/index.html");
        if (localPage != null) {
            return localPage.toExternalForm();
        }
        return "about:blank";
    }

    /**
     * A missing, blank or non-numeric jcef.demo.autoCloseMs gives 0, and negatives are clamped to
     * 0, so " 3000 " yields 3000 and "-500" yields 0.
     */
    private static long resolveAutoCloseMs() {
        String raw = StringUtils.trimToEmpty(System.getProperty("jcef.demo.autoCloseMs"));
        if (StringUtils.isBlank(raw)) {
            return 0L;
        }
        try {
            return Math.max(0L, Long.parseLong(raw));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }
}
