/*
 * Runs a caller's panel factory, places the resulting node at the center of a BorderPane, and
 * times the factory call and the attach step separately. showPanel does this at once on the JavaFX
 * thread, or queues it with Platform.runLater from any other thread.
 */
package com.zentaria.f914.settings;

import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads sub-settings panels into the root panel on the JavaFX thread and logs timing. */
public final class SettingsNavigationHelper {
  private static final Logger logger = LoggerFactory.getLogger(SettingsNavigationHelper.class);

  private SettingsNavigationHelper() {}

  public static void showPanel(
      BorderPane rootPane,
      String panelName,
      Supplier<Node> panelFactory) {
    // A null pane or factory makes the call a silent no-op.
    if (rootPane == null || panelFactory == null) {
      return;
    }

    Runnable action =
        () -> {
          long startedAt = System.nanoTime();
          long loadStartedAt = System.nanoTime();
          Node panel = panelFactory.get();
          long loadMs = elapsedMillis(loadStartedAt);
          long attachStartedAt = System.nanoTime();
          // This replaces the previous center; a factory that returns null empties it.
          rootPane.setCenter(panel);
          long attachMs = elapsedMillis(attachStartedAt);
          logger.info(
              "[SettingsSubNavigation] panel={} totalMs={} loadMs={} attachMs={}",
              panelName,
              elapsedMillis(startedAt),
              loadMs,
              attachMs);
        };

    // On the FX thread the panel is in place before showPanel returns; from any other thread
    // showPanel returns at once.
    if (Platform.isFxApplicationThread()) {
      action.run();
    } else {
      Platform.runLater(action);
    }
  }

  private static long elapsedMillis(long startedAtNanos) {
    // Integer division truncates, so 1,999,999 ns reports as 1 ms.
    return (System.nanoTime() - startedAtNanos) / 1_000_000L;
  }
}
