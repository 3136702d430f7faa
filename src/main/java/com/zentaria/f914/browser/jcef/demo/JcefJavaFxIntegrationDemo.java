/*
 * Runs a JavaFX window that hosts a single JcefPageHost inside a slot pane and drives it from a
 * toolbar. The toggle button moves the host in and out of the slot, the load buttons send a local
 * page or about:blank, and the stress button replays a fixed attach, load, dispose and detach
 * sequence twenty times. Every handler runs on the FX thread. The attached flag records whether
 * the host currently sits in the slot, and both the toggle and the stress rounds read and write
 * it.
 */
package com.zentaria.f914.browser.jcef.demo;

import com.zentaria.f914.browser.jcef.fx.JcefPageHost;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX + JCEF integration demo.
 */
public final class JcefJavaFxIntegrationDemo extends Application {
    private static final Logger log = LoggerFactory.getLogger(JcefJavaFxIntegrationDemo.class);

    /**
     * One host instance for the window's lifetime; detaching removes it from the slot but keeps
     * the object for reuse.
     */
    private final JcefPageHost pageHost = new JcefPageHost();
    private final StackPane contentSlot = new StackPane();
    /**
     * Starts true because start adds the host to the slot; it is a plain field since only
     * FX-thread handlers touch it.
     */
    private boolean attached = true;
    /**
     * Guards against overlapping stress runs; set when a run starts and cleared only after the
     * last round.
     */
    private final AtomicBoolean stressRunning = new AtomicBoolean(false);

    @Override
    public void start(Stage stage) {
        contentSlot.getChildren().add(pageHost);

        Button attachToggleButton = new Button("Detach");
        Button openLocalButton = new Button("Open local page");
        Button openBlankButton = new Button("Open about:blank");
        Button stressButton = new Button("Stress x20");

        // Detaching calls detachView before removing the node, and attaching puts the node back
        // before attachView, so both view calls happen while the node is in the scene.
        attachToggleButton.setOnAction(e -> {
            if (attached) {
                pageHost.detachView();
                contentSlot.getChildren().clear();
                attached = false;
                attachToggleButton.setText("Attach");
                log.info("[JCEF_FX_DEMO] host detached fxThread={}", Thread.currentThread().getName());
            } else {
                contentSlot.getChildren().setAll(pageHost);
                pageHost.attachView();
                attached = true;
                attachToggleButton.setText("Detach");
                log.info("[JCEF_FX_DEMO] host attached fxThread={}", Thread.currentThread().getName());
            }
        });

        openLocalButton.setOnAction(e -> pageHost.load(resolveLocalPageUrl()));
        openBlankButton.setOnAction(e -> pageHost.load("about:blank"));
        stressButton.setOnAction(e -> runStressTest(stressButton));

        HBox topBar = new HBox(8, new Label("JCEF JavaFX Integration Demo"),
                attachToggleButton, openLocalButton, openBlankButton, stressButton);
        topBar.setPadding(new Insets(8));

        BorderPane root = new BorderPane();
        root.setTop(topBar);
        root.setCenter(contentSlot);

        Scene scene = new Scene(root, 1200, 820);
        stage.setTitle("JCEF JavaFX Integration Demo");
        stage.setScene(scene);
        // Calls shutdownHost ahead of Platform.exit, so host teardown runs before the JavaFX
        // runtime is told to stop.
        stage.setOnCloseRequest(event -> {
            pageHost.shutdownHost();
            Platform.exit();
        });
        stage.show();
        log.info("[JCEF_FX_DEMO] stage shown fxThread={}", Thread.currentThread().getName());
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Falls back to about:blank when the classpath resource is missing, so callers never get null.
     */
    private static String resolveLocalPageUrl() {
        URL localPage = JcefJavaFxIntegrationDemo.class.getClassLoader().getResource("browser-test/index.html");
        if (localPage != null) {
            return localPage.toExternalForm();
        }
        return "about:blank";
    }

    private void runStressTest(Button stressButton) {
        // A second click while a run is in progress returns here; the button is also disabled
        // until the final round.
        if (!stressRunning.compareAndSet(false, true)) {
            return;
        }
        stressButton.setDisable(true);
        String localUrl = resolveLocalPageUrl();
        int rounds = 20;
        log.info("[JCEF_FX_DEMO] stress start rounds={}", rounds);
        runStressRound(0, rounds, localUrl, stressButton);
    }

    /**
     * Each round runs on the FX thread and always ends with the host detached, so the next round
     * reattaches it first. Rounds are chained through runLater, so other UI events run between
     * them and the stack does not grow. With 20 rounds, index 19 runs the last sequence and the
     * call with index 20 re-enables the button.
     */
    private void runStressRound(int index, int rounds, String localUrl, Button stressButton) {
        if (index >= rounds) {
            stressRunning.set(false);
            stressButton.setDisable(false);
            log.info("[JCEF_FX_DEMO] stress completed rounds={}", rounds);
            return;
        }

        if (!attached) {
            contentSlot.getChildren().setAll(pageHost);
            pageHost.attachView();
            attached = true;
        }

        // The six calls are issued back to back, with no wait for any page to finish loading
        // before the reload, stop, dispose, blank load and detach.
        pageHost.load(localUrl);
        pageHost.reload();
        pageHost.stopLoad();
        pageHost.disposeView();
        pageHost.load("about:blank");
        pageHost.detachView();
        contentSlot.getChildren().clear();
        attached = false;

        log.info("[JCEF_FX_DEMO] stress round={} done fxThread={}", index + 1, Thread.currentThread().getName());
        Platform.runLater(() -> runStressRound(index + 1, rounds, localUrl, stressButton));
    }
}
