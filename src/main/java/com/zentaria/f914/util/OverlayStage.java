/*
 * Shows a transparent, owner-sized window over an owner Stage, with a panel that slides in from
 * the right. A nearly clear mask behind the panel closes the overlay on press. Escape in the
 * overlay, or in the owner scene while the overlay is the topmost showing window, goes through
 * requestBack, where a back action can keep it open. Listeners on the owner's position and size
 * keep the overlay aligned and are removed when it hides. Each overlay stage is marked in its
 * properties so closeAllForOwner can find and close them, deepest first.
 */
package com.zentaria.f914.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.animation.TranslateTransition;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * 覆盖型 Stage - 使用透明背景
 */
public class OverlayStage {

    public static final String OVERLAY_BACK_HANDLER_PROPERTY = "overlayBackHandler";
    /**
     * Stage-property key set on every overlay; closeAllForOwner looks for it.
     */
    private static final String OVERLAY_MARKER_KEY = "overlayStageMarker";

    private final Stage stage;
    private final Stage ownerStage;
    private final StackPane root;
    private final Node panel;
    private final Scene ownerScene;
    private final ChangeListener<Number> ownerBoundsListener;
    /**
     * Returning true means the back request was handled and the overlay stays open.
     */
    private BooleanSupplier backAction;
    private EventHandler<KeyEvent> ownerEscFilter;

    /**
     * Stage construction needs the JavaFX application thread, and ownerStage must not be null
     * because its scene is read at once.
     */
    public OverlayStage(Stage ownerStage, Node panel, double width, double height) {
        this.ownerStage = ownerStage;
        this.stage = new Stage();
        this.stage.initOwner(ownerStage);
        this.stage.initModality(Modality.NONE);
        this.stage.initStyle(StageStyle.TRANSPARENT);
        this.panel = panel;
        this.ownerScene = ownerStage.getScene();
        this.ownerBoundsListener = (obs, ov, nv) -> updateStageSize(ownerStage);
        stage.getProperties().put(OVERLAY_MARKER_KEY, Boolean.TRUE);

        // Fixing pref, min and max keeps the width constant, so the slide distance in show and
        // closeWithAnimation equals the panel width.
        if (panel instanceof Region r) {
            r.setPrefSize(width, height);
            r.setMaxSize(width, height);
            r.setMinSize(width, height);
        }

        // 初始设置为透明
        root = new StackPane();
        root.setStyle("-fx-background-color: rgba(0,0,0,0.0);");
        root.setPrefSize(ownerStage.getWidth(), ownerStage.getHeight());
        root.setFocusTraversable(true);
        panel.setFocusTraversable(true);

        // The mask fills root beneath the panel, so presses outside the panel reach it and close
        // the overlay.
        StackPane mask = new StackPane();
        mask.setStyle("-fx-background-color: rgba(0,0,0,0.01);");
        mask.setPickOnBounds(true);
        mask.prefWidthProperty().bind(root.widthProperty());
        mask.prefHeightProperty().bind(root.heightProperty());

        // 点击透明区域关闭
        mask.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            closeWithAnimation();
            e.consume();
        });

        StackPane.setAlignment(panel, Pos.CENTER_RIGHT);

        root.getChildren().addAll(mask, panel);

        Scene scene = new Scene(root);
        // With the TRANSPARENT style, a null fill lets the owner show through.
        scene.setFill(null);
        stage.setScene(scene);

        // 用户遮罩阶段消费 ESC，防止外层页面同时收到返回键事件。
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                e.consume();
                requestBack();
            }
        });

        // 本层位于最上层时，拦截所属场景的 ESC 并执行返回。
        if (ownerScene != null) {
            // Skips events already consumed, keys other than Escape, and the case where the
            // overlay is hidden or another window is topmost, so among stacked overlays only the
            // top one reacts.
            ownerEscFilter = e -> {
                if (e.isConsumed()) {
                    return;
                }
                if (e.getCode() != KeyCode.ESCAPE) {
                    return;
                }
                if (!stage.isShowing() || !isTopMostWindow(stage)) {
                    return;
                }
                e.consume();
                requestBack();
            };
            ownerScene.addEventFilter(KeyEvent.KEY_PRESSED, ownerEscFilter);
        }

        // Fires after close as well as hide; removing the filter and listeners stops the owner
        // from resizing or routing Escape to a gone overlay.
        stage.setOnHidden(e -> {
            if (ownerScene != null && ownerEscFilter != null) {
                ownerScene.removeEventFilter(KeyEvent.KEY_PRESSED, ownerEscFilter);
                ownerEscFilter = null;
            }
            ownerStage.widthProperty().removeListener(ownerBoundsListener);
            ownerStage.heightProperty().removeListener(ownerBoundsListener);
            ownerStage.xProperty().removeListener(ownerBoundsListener);
            ownerStage.yProperty().removeListener(ownerBoundsListener);
            if (ownerScene != null) {
                ownerScene.widthProperty().removeListener(ownerBoundsListener);
                ownerScene.heightProperty().removeListener(ownerBoundsListener);
            }
        });

        ownerStage.widthProperty().addListener(ownerBoundsListener);
        ownerStage.heightProperty().addListener(ownerBoundsListener);
        ownerStage.xProperty().addListener(ownerBoundsListener);
        ownerStage.yProperty().addListener(ownerBoundsListener);
        if (ownerScene != null) {
            ownerScene.widthProperty().addListener(ownerBoundsListener);
            ownerScene.heightProperty().addListener(ownerBoundsListener);
        }

        updateStageSize(ownerStage);
    }

    public void show() {
        stage.show();
        // Sized again after showing, then focus moves down to the panel. The panel starts shifted
        // right by its width, for example 400, and slides to 0 over 300 ms.
        updateStageSize(ownerStage);
        stage.toFront();
        stage.requestFocus();
        root.requestFocus();
        panel.requestFocus();
        // 只有右侧面板做移动动画
        if (panel instanceof Region) {
            double w = ((Region) panel).getPrefWidth();
            panel.setTranslateX(w);
            TranslateTransition tt = new TranslateTransition(Duration.millis(300), panel);
            tt.setFromX(w);
            tt.setToX(0);
            tt.play();
        }
    }

    /**
     * Reverse slide; the stage closes only when the transition finishes. A panel that is not a
     * Region closes at once.
     */
    public void closeWithAnimation() {
        if (panel instanceof Region) {
            double w = ((Region) panel).getPrefWidth();
            TranslateTransition tt = new TranslateTransition(Duration.millis(300), panel);
            tt.setFromX(0);
            tt.setToX(w);
            tt.setOnFinished(e -> stage.close());
            tt.play();
        } else {
            stage.close();
        }
    }

    public void setBackAction(BooleanSupplier backAction) {
        this.backAction = backAction;
    }

    /**
     * Binds all three heights to the overlay root, which replaces the fixed height set in the
     * constructor.
     */
    public void fillOwnerHeight() {
        if (panel instanceof Region region) {
            region.prefHeightProperty().bind(root.heightProperty());
            region.minHeightProperty().bind(root.heightProperty());
            region.maxHeightProperty().bind(root.heightProperty());
        }
    }

    /**
     * An exception from the back action is swallowed and treated as not handled, so the overlay
     * closes.
     */
    public void requestBack() {
        if (backAction != null) {
            try {
                if (backAction.getAsBoolean()) {
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        closeWithAnimation();
    }

    private void updateStageSize(Stage ownerStage) {
        stage.setX(ownerStage.getX());
        stage.setY(ownerStage.getY());
        // The owner scene's size is preferred, with the owner stage's size used when there is no
        // scene or it reports zero; the position always follows the owner stage.
        double nativeWidth = ownerScene == null ? 0 : ownerScene.getWidth();
        double nativeHeight = ownerScene == null ? 0 : ownerScene.getHeight();
        stage.setWidth(nativeWidth > 0 ? nativeWidth : ownerStage.getWidth());
        stage.setHeight(nativeHeight > 0 ? nativeHeight : ownerStage.getHeight());
    }

    public Stage getStage() {
        return stage;
    }

    public static void closeAllForOwner(Window ownerWindow) {
        if (ownerWindow == null) {
            return;
        }
        // Matches are copied into a list first, so closing does not alter the window list while it
        // is iterated.
        List<Stage> overlays = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (!(window instanceof Stage stage) || !stage.isShowing()) {
                continue;
            }
            Object marker = stage.getProperties().get(OVERLAY_MARKER_KEY);
            if (!Boolean.TRUE.equals(marker)) {
                continue;
            }
            if (!isOwnedByWindow(stage, ownerWindow)) {
                continue;
            }
            overlays.add(stage);
        }
        // Deepest first, so nested overlays close before the overlays that own them.
        overlays.sort((a, b) -> depthOfOwnerChain(b) - depthOfOwnerChain(a));
        for (Stage overlay : overlays) {
            overlay.close();
        }
    }

    private static boolean isOwnedByWindow(Stage stage, Window ownerWindow) {
        // The walk starts at the stage itself, so a marked overlay that is ownerWindow also
        // matches; it stops at the first window that is not a Stage.
        Window current = stage;
        while (current != null) {
            if (current == ownerWindow) {
                return true;
            }
            if (!(current instanceof Stage currentStage)) {
                break;
            }
            current = currentStage.getOwner();
        }
        return false;
    }

    /**
     * Counts the stage and each Stage above it; an overlay owned by an overlay owned by a main
     * stage gives 3.
     */
    private static int depthOfOwnerChain(Stage stage) {
        int depth = 0;
        Window current = stage;
        while (current instanceof Stage currentStage) {
            current = currentStage.getOwner();
            depth++;
        }
        return depth;
    }

    /**
     * The last showing window in Window.getWindows order is taken as the topmost.
     */
    private static boolean isTopMostWindow(Window target) {
        Window top = null;
        for (Window w : Window.getWindows()) {
            if (w == null || !w.isShowing()) {
                continue;
            }
            top = w;
        }
        return top == target;
    }
}
