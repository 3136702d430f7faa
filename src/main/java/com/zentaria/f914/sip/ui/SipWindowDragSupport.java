package com.zentaria.f914.sip.ui;

import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Lets a window be dragged by its content area while staying inside the visible bounds of the
 * screen under the pointer.
 */
final class SipWindowDragSupport {

    private static final double SCREEN_MARGIN = 8;

    private SipWindowDragSupport() {
    }

    static void install(Node dragRegion) {
        if (dragRegion == null) {
            return;
        }
        DragState state = new DragState();
        // Filters run before child handlers, so drags starting on buttons, text inputs or scroll
        // areas are refused here and those controls keep their clicks.
        dragRegion.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (!canStartDrag(event, dragRegion)) {
                state.reset();
                return;
            }
            Stage stage = resolveStage(dragRegion);
            if (stage == null) {
                state.reset();
                return;
            }
            state.stage = stage;
            // The offset from the pointer to the window corner keeps the window from jumping to
            // the cursor when the drag begins.
            state.offsetX = event.getScreenX() - stage.getX();
            state.offsetY = event.getScreenY() - stage.getY();
        });
        dragRegion.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            if (state.stage == null || !event.isPrimaryButtonDown()) {
                return;
            }
            moveInsideVisibleScreen(state.stage, event.getScreenX() - state.offsetX, event.getScreenY() - state.offsetY);
            // Consuming the drag keeps children under the pointer from also reacting to it.
            event.consume();
        });
        dragRegion.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> state.reset());
    }

    private static boolean canStartDrag(MouseEvent event, Node dragRegion) {
        return event != null
                && event.getButton() == MouseButton.PRIMARY
                && !isInteractiveTarget(event.getTarget(), dragRegion);
    }

    /**
     * Walks from the event target up to the drag region; any interactive control along the way
     * blocks the drag, and nodes above the region are never checked.
     */
    private static boolean isInteractiveTarget(Object target, Node dragRegion) {
        if (!(target instanceof Node node)) {
            return false;
        }
        Node current = node;
        while (current != null) {
            if (current instanceof ButtonBase
                    || current instanceof TextInputControl
                    || current instanceof ScrollPane
                    || current instanceof ScrollBar) {
                return true;
            }
            if (current == dragRegion) {
                return false;
            }
            current = current.getParent();
        }
        return false;
    }

    private static Stage resolveStage(Node node) {
        if (node.getScene() == null) {
            return null;
        }
        Window window = node.getScene().getWindow();
        return window instanceof Stage ? (Stage) window : null;
    }

    private static void moveInsideVisibleScreen(Stage stage, double x, double y) {
        Rectangle2D bounds = resolveScreenBounds(x, y);
        // The larger of stage and scene size is used, so clamping still works before the stage has
        // reported its size.
        double width = Math.max(stage.getWidth(), stage.getScene() == null ? 0 : stage.getScene().getWidth());
        double height = Math.max(stage.getHeight(), stage.getScene() == null ? 0 : stage.getScene().getHeight());
        double minX = bounds.getMinX() + SCREEN_MARGIN;
        double minY = bounds.getMinY() + SCREEN_MARGIN;
        double maxX = bounds.getMaxX() - width - SCREEN_MARGIN;
        double maxY = bounds.getMaxY() - height - SCREEN_MARGIN;
        // When the window is larger than the screen the upper bound is raised to the lower,
        // pinning the top-left corner at the 8px margin.
        stage.setX(clamp(x, minX, Math.max(minX, maxX)));
        stage.setY(clamp(y, minY, Math.max(minY, maxY)));
    }

    private static Rectangle2D resolveScreenBounds(double x, double y) {
        // Uses the screen holding the proposed top-left point, or the primary screen if that point
        // lies on no screen.
        List<Screen> screens = Screen.getScreensForRectangle(x, y, 1, 1);
        Screen screen = screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
        return screen.getVisualBounds();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(value, max));
    }

    private static final class DragState {
        private Stage stage;
        private double offsetX;
        private double offsetY;

        private void reset() {
            stage = null;
            offsetX = 0;
            offsetY = 0;
        }
    }
}
