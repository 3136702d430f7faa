/*
 * Arranges icon nodes in a GridPane in row-major order with equal-percentage columns, never fewer
 * than three. Columns are added whenever the inner width fits more cells of at least 150 pixels.
 * Listeners on width and padding recompute the count and rebuild the constraints and positions
 * only when it changes.
 */
package com.zentaria.f914.home;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

final class HomeIconGridLayout {

    private static final int BASE_COLUMNS = 3;
    private static final double MIN_CELL_WIDTH = 150.0;

    private HomeIconGridLayout() {
    }

    static void install(GridPane grid, List<? extends Node> icons) {
        for (Node icon : icons) {
            grid.getChildren().add(icon);
        }
        // Placing the icons in three columns first gives a valid layout while the width is still
        // zero, which updateForWidth ignores.
        reflow(grid, icons, BASE_COLUMNS);
        grid.widthProperty().addListener((obs, oldWidth, newWidth) -> updateForWidth(grid, icons, newWidth.doubleValue()));
        grid.paddingProperty().addListener((obs, oldPadding, newPadding) -> updateForWidth(grid, icons, grid.getWidth()));
        updateForWidth(grid, icons, grid.getWidth());
    }

    private static void updateForWidth(GridPane grid, List<? extends Node> icons, double width) {
        if (width <= 0) {
            return;
        }
        Insets padding = grid.getPadding();
        double innerWidth = Math.max(0, width - padding.getLeft() - padding.getRight());
        // The added gap accounts for n columns having n−1 gaps, e.g. inner width 620 with gap 10
        // gives 630/160 = 3.9, so 3 columns; 800 gives 5.
        int fittingColumns = (int) Math.floor((innerWidth + grid.getHgap()) / (MIN_CELL_WIDTH + grid.getHgap()));
        int columns = Math.max(BASE_COLUMNS, fittingColumns);
        if (columns != grid.getColumnConstraints().size()) {
            reflow(grid, icons, columns);
        }
    }

    private static void reflow(GridPane grid, List<? extends Node> icons, int columns) {
        grid.getColumnConstraints().clear();
        for (int column = 0; column < columns; column++) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setPercentWidth(100.0 / columns);
            constraints.setFillWidth(true);
            constraints.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().add(constraints);
        }
        for (int index = 0; index < icons.size(); index++) {
            // With 3 columns, icon index 7 lands in column 1, row 2.
            GridPane.setColumnIndex(icons.get(index), index % columns);
            GridPane.setRowIndex(icons.get(index), index / columns);
        }
    }
}
