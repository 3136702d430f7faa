/*
 * A JavaFX StackPane that holds one SwingNode and writes trace logs of its layout, scene and
 * window changes, tagging each entry with identity-hash ids so one container can be followed
 * across log lines. The constructor adds the node and registers the listeners. Each time a scene
 * is set, bindSceneWindowEvents hooks that scene's window property, and bindWindowShownEvents
 * hooks each window's showing property. isRenderReady and the effective size getters read the
 * current size and fall back to layout bounds when width or height is not yet set. attach and
 * detach change the child list on the FX thread, running inline or through Platform.runLater.
 */
package com.zentaria.f914.browser.jcef.fx;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX 端容器，负责承载 SwingNode 并管理前台绑定生命周期。
 */
public final class JcefFxContainer extends StackPane {

    private static final Logger log = LoggerFactory.getLogger(JcefFxContainer.class);

    /**
     * 承载 Swing 组件。
     */
    private final SwingNode swingNode;

    public JcefFxContainer(SwingNode swingNode) {
        // Must be assigned before logLayout at the end of the constructor, which reads swingNode's
        // bounds.
        this.swingNode = swingNode;
        getChildren().add(swingNode);
        logLayout("init");

        layoutBoundsProperty().addListener((obs, oldV, newV) -> logLayout("layoutBoundsChanged"));
        boundsInLocalProperty().addListener((obs, oldV, newV) -> logLayout("boundsInLocalChanged"));
        swingNode.layoutBoundsProperty().addListener((obs, oldV, newV) -> logLayout("swingNodeLayoutBoundsChanged"));
        // Fires on every scene change; a null new scene means the container was removed from the
        // scene graph.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                log.info("[JCEF_FX] embedded view detached fxThread={} edtThread={}",
                        Thread.currentThread().getName(), SwingThreadUtils.currentEdtThreadName());
            } else {
                log.info("[JCEF_FX] embedded view attached fxThread={} edtThread={}",
                        Thread.currentThread().getName(), SwingThreadUtils.currentEdtThreadName());
                logLayout("sceneAttached");
                bindSceneWindowEvents(newScene);
            }
            // Both scenes non-null and different means the container moved straight from one scene
            // to another with no detached step in between.
            if (oldScene != null && newScene != null && oldScene != newScene) {
                log.info("[JCEF_TRACE] phase=HOST_REBUILT_BY_REPLACE containerId={} oldScene={} newScene={} thread={}",
                        containerId(),
                        Integer.toHexString(System.identityHashCode(oldScene)),
                        Integer.toHexString(System.identityHashCode(newScene)),
                        Thread.currentThread().getName());
            }
        });
    }

    /**
     * 获取内嵌 Swing 节点。
     */
    public SwingNode getSwingNode() {
        return swingNode;
    }

    /**
     * 判断渲染容器是否可用。
     */
    public boolean isRenderReady() {
        // Ready only when there is a scene, its window is showing, and both sides exceed 8 pixels.
        Scene scene = getScene();
        if (scene == null) {
            return false;
        }
        Window window = scene.getWindow();
        if (window == null || !window.isShowing()) {
            return false;
        }
        double containerWidth = getWidth();
        double containerHeight = getHeight();
        // Example: width and height still 0 with layout bounds 640x480 give 640 and 480, so the
        // method returns true; a null bounds object counts as 0.
        if (containerWidth <= 8 || containerHeight <= 8) {
            Bounds lb = getLayoutBounds();
            containerWidth = Math.max(containerWidth, lb == null ? 0 : lb.getWidth());
            containerHeight = Math.max(containerHeight, lb == null ? 0 : lb.getHeight());
        }
        return containerWidth > 8 && containerHeight > 8;
    }

    /**
     * 获取更可靠的有效宽度。
     */
    public double getEffectiveWidth() {
        double w = getWidth();
        // Falls back to layout bounds only for a non-positive width; Math.max then clamps, so a
        // width of -1 with bounds width -1 returns 0.
        if (w <= 0) {
            Bounds lb = getLayoutBounds();
            if (lb != null) {
                w = lb.getWidth();
            }
        }
        return Math.max(0, w);
    }

    /**
     * 获取更可靠的有效高度。
     */
    public double getEffectiveHeight() {
        double h = getHeight();
        // Same fallback and clamping as getEffectiveWidth, applied to height.
        if (h <= 0) {
            Bounds lb = getLayoutBounds();
            if (lb != null) {
                h = lb.getHeight();
            }
        }
        return Math.max(0, h);
    }

    /**
     * 绑定 SwingNode 到场景图。
     */
    public void attach() {
        Runnable task = () -> {
            // The contains check stops the node being added twice, since JavaFX rejects duplicate
            // children.
            if (!getChildren().contains(swingNode)) {
                getChildren().add(swingNode);
            }
            log.info("[JCEF_FX] container.attach fxThread={} edtThread={}",
                    Thread.currentThread().getName(), SwingThreadUtils.currentEdtThreadName());
            logLayout("attach");
        };
        // Off the FX thread the change is only queued, so the child list may be unchanged when
        // this method returns.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * 从场景图解绑 SwingNode。
     */
    public void detach() {
        Runnable task = () -> {
            // Removing a node that is not a child changes nothing, so repeated detach calls are
            // harmless.
            getChildren().remove(swingNode);
            log.info("[JCEF_FX] container.detach fxThread={} edtThread={}",
                    Thread.currentThread().getName(), SwingThreadUtils.currentEdtThreadName());
            logLayout("detach");
        };
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * 监听 scene/window/showing 变化并记录日志。
     */
    private void bindSceneWindowEvents(Scene scene) {
        if (scene == null) {
            return;
        }
        scene.windowProperty().addListener((obs, oldW, newW) -> {
            log.info("[JCEF_TRACE] phase=sceneWindowChanged containerId={} sceneId={} oldWindow={} newWindow={} thread={}",
                    containerId(),
                    Integer.toHexString(System.identityHashCode(scene)),
                    oldW == null ? "null" : Integer.toHexString(System.identityHashCode(oldW)),
                    newW == null ? "null" : Integer.toHexString(System.identityHashCode(newW)),
                    Thread.currentThread().getName());
            if (newW != null) {
                bindWindowShownEvents(scene, newW);
            }
        });
        // The window listener only reports later changes, so a window already set when the scene
        // attaches is bound here directly.
        if (scene.getWindow() != null) {
            bindWindowShownEvents(scene, scene.getWindow());
        }
    }

    private void bindWindowShownEvents(Scene scene, Window window) {
        if (window == null) {
            return;
        }
        // Logs every show and hide of the window together with the current layout sizes.
        window.showingProperty().addListener((obs, oldV, newV) -> {
            log.info("[JCEF_TRACE] phase=sceneWindowShown containerId={} sceneId={} windowId={} showing={} thread={}",
                    containerId(),
                    Integer.toHexString(System.identityHashCode(scene)),
                    Integer.toHexString(System.identityHashCode(window)),
                    newV,
                    Thread.currentThread().getName());
            logLayout("sceneWindowShownChanged");
        });
    }

    private void logLayout(String phase) {
        Bounds containerBounds = getLayoutBounds();
        Bounds swingBounds = swingNode.getLayoutBounds();
        log.info("[JCEF_TRACE] phase={} containerId={} containerBounds={}x{} swingNodeBounds={}x{} scene={} window={} thread={}",
                phase,
                containerId(),
                fmt(containerBounds.getWidth()),
                fmt(containerBounds.getHeight()),
                fmt(swingBounds.getWidth()),
                fmt(swingBounds.getHeight()),
                getScene() == null ? "null" : Integer.toHexString(System.identityHashCode(getScene())),
                getScene() == null || getScene().getWindow() == null ? "null"
                        : Integer.toHexString(System.identityHashCode(getScene().getWindow())),
                Thread.currentThread().getName());
    }

    private String containerId() {
        // The identity hash serves only as a log tag and is not guaranteed unique.
        return Integer.toHexString(System.identityHashCode(this));
    }

    private static String fmt(double value) {
        // Uses the default locale, so 640 prints as "640.00" or as "640,00" depending on that
        // locale.
        return String.format("%.2f", value);
    }
}
