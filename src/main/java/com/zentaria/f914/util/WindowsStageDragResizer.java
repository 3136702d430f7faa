/*
 * Lets the user resize an undecorated stage by dragging the edges of its root region, the way a
 * native window border works. Four mouse event filters on the region drive it: a move picks a
 * resize cursor, and a press inside the margin band records which edges are held and where. Each
 * drag step then resizes the region's preferred size and the stage together, and a release starts
 * a short debounce that runs the callback. The stage stays shadow pixels larger than the region in
 * each dimension, and nothing resizes while TitleBar reports the stage as custom maximized or
 * transitioning.
 */
package com.zentaria.f914.util;

import javafx.animation.PauseTransition;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.silentsoft.ui.model.Delta;

/**
 * <p>DragResizer can be used to add mouse listeners to a {@link Region}
 * and make it resizable by the user by clicking and dragging the border in the
 * same way as a window.</p>
 */
public final class WindowsStageDragResizer {
	
	private final Stage stage;
	private final Region region;
	private final int margin;
	private final int shadow;
	private final Runnable dragDoneAction;
	/**
	 * Holds the pointer position from the press or the previous drag step for each held edge, so
	 * each drag event applies only the movement since the last one.
	 */
	private final Delta delta = new Delta();
	/**
	 * Restarted on every release that ended a resize, so the callback runs once, 120 ms after the
	 * last such release.
	 */
	private final PauseTransition dragDoneDebounce = new PauseTransition(Duration.millis(120));
	
    private boolean dragging;
    private boolean dragEast;
	private boolean dragWest;
	private boolean dragSouth;
    private boolean dragNorth;

	public static void makeResizable(Stage stage, Region region, int margin, int shadow, Runnable dragDoneAction) {
		new WindowsStageDragResizer(stage, region, margin, shadow, dragDoneAction);
	}

	private WindowsStageDragResizer(Stage stage, Region region, int margin, int shadow, Runnable dragDoneAction) {

		this.stage = stage;
		this.region = region;
		this.margin = margin;
		this.shadow = shadow;
		this.dragDoneAction = dragDoneAction;
		this.dragDoneDebounce.setOnFinished(evt -> {
			if (dragDoneAction != null) {
				dragDoneAction.run();
			}
		});

		region.addEventFilter(MouseEvent.MOUSE_MOVED, this::mouseMoved);
		region.addEventFilter(MouseEvent.MOUSE_PRESSED, this::mousePressed);
		region.addEventFilter(MouseEvent.MOUSE_DRAGGED, this::mouseDragged);
		region.addEventFilter(MouseEvent.MOUSE_RELEASED, this::mouseReleased);
	}

	private void mouseMoved(MouseEvent event) {
		if (isResizeBlocked()) {
			region.setCursor(Cursor.DEFAULT);
			return;
		}
		// Corners are tested before single edges, so a point inside two bands gets the diagonal
		// cursor; for example, a point near both the top and left edges shows the top-left cursor
		// rather than just one edge.
		if (isInNorth(event) && isInWest(event)) {
            region.setCursor(Cursor.NW_RESIZE);
        } else if (isInNorth(event) && isInEast(event)) {
            region.setCursor(Cursor.NE_RESIZE);
        } else if (isInSouth(event) && isInEast(event)) {
            region.setCursor(Cursor.SE_RESIZE);
        } else if (isInSouth(event) && isInWest(event)) {
            region.setCursor(Cursor.SW_RESIZE);
        } else if (isInEast(event)) {
			region.setCursor(Cursor.E_RESIZE);
        } else if (isInWest(event)) {
			region.setCursor(Cursor.W_RESIZE);
		} else if (isInSouth(event)) {
			region.setCursor(Cursor.S_RESIZE);
		} else if (isInNorth(event)) {
            region.setCursor(Cursor.N_RESIZE);
        } else {
			region.setCursor(Cursor.DEFAULT);
		}
	}

	private void mousePressed(MouseEvent event) {
		if (!isResizeBlocked() && isInResizableZone(event)) {
			dragging = true;
            dragEast = isInEast(event);
            dragWest = isInWest(event);
            dragSouth = isInSouth(event);
            dragNorth = isInNorth(event);
            // East and south keep local coordinates because those drags leave the stage origin in
            // place. West and north keep screen coordinates because those drags move the stage,
            // which would shift local coordinates under the pointer.
            if (dragEast) {
                delta.setWidth(event.getX());
            }
            if (dragWest) {
                delta.setX(event.getScreenX());
            }
            if (dragSouth) {
                delta.setHeight(event.getY());
            }
            if (dragNorth) {
                delta.setY(event.getScreenY());
            }
        }
	}

	private void mouseDragged(MouseEvent event) {
        if (dragging && !isResizeBlocked()) {
            if (dragEast) {
                // Example: prefWidth 800, a press at x 795 and a drag to x 805 give 810, and the
                // stored x advances to 805 for the next step.
                double newWidth = region.getPrefWidth() + (event.getX() - delta.getWidth());
                delta.setWidth(event.getX());
                applyWidth(stage.getX(), Math.max(newWidth, minContentWidth()));
            }

            if (dragWest) {
                double newWidth = region.getPrefWidth() + (delta.getX() - event.getScreenX());
                delta.setX(event.getScreenX());
                double constrainedWidth = Math.max(newWidth, minContentWidth());
                // Example with shadow 16: prefWidth 800, stage x 92 and stage width 816 give a
                // right edge of 908. Dragging from screen x 100 to 90 gives width 810 and stage x
                // 908 - 810 - 16 = 82, so the right edge stays at 908.
                double rightEdge = stage.getX() + stage.getWidth();
                applyWidth(rightEdge - constrainedWidth - shadow, constrainedWidth);
            }

            if (dragSouth) {
                double newHeight = region.getPrefHeight() + (event.getY() - delta.getHeight());
                delta.setHeight(event.getY());
                applyHeight(stage.getY(), Math.max(newHeight, minContentHeight()));
            }

            if (dragNorth) {
                double newHeight = region.getPrefHeight() + (delta.getY() - event.getScreenY());
                delta.setY(event.getScreenY());
                double constrainedHeight = Math.max(newHeight, minContentHeight());
                double bottomEdge = stage.getY() + stage.getHeight();
                applyHeight(bottomEdge - constrainedHeight - shadow, constrainedHeight);
            }
        }
	}

    private double minContentWidth() {
        // Takes the larger of the region minimum and the stage minimum less the shadow, floored at
        // 0 so a negative computed-size sentinel cannot allow a negative width; for example,
        // region 200, stage 400 and shadow 16 give 384.
        return Math.max(0, Math.max(region.getMinWidth(), stage.getMinWidth() - shadow));
    }

    private double minContentHeight() {
        return Math.max(0, Math.max(region.getMinHeight(), stage.getMinHeight() - shadow));
    }

	private void mouseReleased(MouseEvent event) {
		dragging = false;
		region.setCursor(Cursor.DEFAULT);
        // Only a release that ended a real resize starts the debounce; plain clicks inside the
        // region do not.
        if (dragEast || dragWest || dragSouth || dragNorth) {
			dragDoneDebounce.playFromStart();
		}
        dragEast = false;
        dragWest = false;
        dragSouth = false;
        dragNorth = false;
	}

    private void applyWidth(double x, double width) {
        region.setPrefWidth(width);
        region.requestLayout();
        stage.setX(x);
        stage.setWidth(width + shadow);
    }

    private void applyHeight(double y, double height) {
        region.setPrefHeight(height);
        region.requestLayout();
        stage.setY(y);
        stage.setHeight(height + shadow);
    }

	private boolean isResizeBlocked() {
		return TitleBar.isCustomMaximized(stage) || TitleBar.isTransitioning(stage);
	}

	private boolean isInEast(MouseEvent event) {
		// Example: with region width 800 and margin 5, scene x above 795 counts as the east band.
		return event.getSceneX() + this.margin > region.getWidth();
	}

    private boolean isInWest(MouseEvent event) {
        return event.getSceneX() - this.margin < 0;
    }

    private boolean isInSouth(MouseEvent event) {
		return event.getSceneY() + this.margin > region.getHeight();
	}

    private boolean isInNorth(MouseEvent event) {
        return event.getSceneY() < this.margin;
    }

	private boolean isInResizableZone(MouseEvent event) {
        return isInEast(event) || isInWest(event) || isInSouth(event) || isInNorth(event);
	}
}
