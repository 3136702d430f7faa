/*
 * Shows one JcefEmbeddedView in a plain window, attaches it and loads a test page once the stage
 * is shown, and disposes the view when the window is closed.
 */
package com.zentaria.f914.browser.jcef.demo;

import com.zentaria.f914.browser.jcef.fx.JcefEmbeddedView;

import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal JavaFX stage + JCEF page diagnostic demo.
 */
public final class JcefJavaFxMinimalRenderDemo extends Application {
    private static final Logger log = LoggerFactory.getLogger(JcefJavaFxMinimalRenderDemo.class);

    private final JcefEmbeddedView embeddedView = new JcefEmbeddedView();

    @Override
    public void start(Stage stage) {
        BorderPane root = new BorderPane();
        root.setCenter(embeddedView.getContainer());

        Scene scene = new Scene(root, 1100, 720);
        stage.setTitle("JCEF JavaFX Minimal Render Demo");
        stage.setScene(scene);
        // Attach and load wait for the shown event, when the container is already in a visible
        // scene; onAttached runs before load.
        stage.setOnShown(event -> {
            embeddedView.onAttached();
            String url = resolveHelloPageUrl();
            embeddedView.load(url);
            log.info("[JCEF_MINIMAL_DEMO] stage shown load url={} thread={}", url, Thread.currentThread().getName());
        });
        stage.setOnCloseRequest(event -> {
            embeddedView.disposeView();
            Platform.exit();
        });
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Uses an inline data URL when the classpath page is missing; %20 encodes the space in the
     * heading.
     */
    private static String resolveHelloPageUrl() {
        URL page = JcefJavaFxMinimalRenderDemo.class.getClassLoader().getResource("browser/jcef/test-pages/hello-jcef.html");
        if (page != null) {
            return page.toExternalForm();
        }
        return "data:text/html,<html><body><h1>HELLO%20JCEF</h1></body></html>";
    }
}
