package com.zentaria.f914.messages;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;

/**
 * One-line regulation title of a hazard diagnosis row; a title wider than its room scrolls back
 * and forth while the row is shown.
 */
final class AiHazardRegulationTitleMarquee extends Region {
    private static final double SCROLL_PX_PER_SECOND = 40;

    private final Label label;
    private final TranslateTransition scroll;

    AiHazardRegulationTitleMarquee(String title) {
        label = new Label(StringUtils.defaultString(title));
        label.getStyleClass().add("ai-hazard-law-title");
        label.setWrapText(false);
        getChildren().add(label);
        // Zero minimum width lets the parent squeeze this region below the title's width, which is
        // what creates the overflow that scrolls.
        setMinWidth(0);
        // The clip follows the region's size and hides the part of the label that is shifted
        // outside it.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
        // Duration.ONE is only a placeholder; restartScroll sets the real duration from the
        // overflow.
        scroll = new TranslateTransition(Duration.ONE, label);
        scroll.setInterpolator(Interpolator.LINEAR);
        scroll.setCycleCount(Animation.INDEFINITE);
        scroll.setAutoReverse(true);
        scroll.setDelay(Duration.seconds(1));
        // Any width or scene change measures again, so a row that becomes wide enough stops
        // scrolling.
        widthProperty().addListener((obs, oldWidth, newWidth) -> restartScroll());
        sceneProperty().addListener((obs, oldScene, newScene) -> restartScroll());
    }

    @Override
    protected double computePrefWidth(double height) {
        return snappedLeftInset() + label.prefWidth(-1) + snappedRightInset();
    }

    @Override
    protected double computePrefHeight(double width) {
        return snappedTopInset() + label.prefHeight(-1) + snappedBottomInset();
    }

    @Override
    protected void layoutChildren() {
        // The label keeps its full preferred width instead of the region's width, so the text
        // overflows and gets clipped rather than shortened.
        label.resizeRelocate(snappedLeftInset(), snappedTopInset(), label.prefWidth(-1),
                getHeight() - snappedTopInset() - snappedBottomInset());
    }

    private void restartScroll() {
        scroll.stop();
        // Resets to the start position so a stopped scroll never leaves the text shifted.
        label.setTranslateX(0);
        // For example, a 300 px title in 220 px of room overflows by 80 px and takes 2 s each way
        // at 40 px/s.
        double overflow = label.prefWidth(-1) - (getWidth() - snappedLeftInset() - snappedRightInset());
        // Off-screen rows do not animate.
        if (overflow <= 0 || getScene() == null) {
            return;
        }
        scroll.setFromX(0);
        scroll.setToX(-overflow);
        scroll.setDuration(Duration.seconds(overflow / SCROLL_PX_PER_SECOND));
        scroll.play();
    }
}
