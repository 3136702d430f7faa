/*
 * Shows a circular countdown on a 64x64 canvas whose cycle is aligned to the wall clock, so
 * widgets with the same period show the same remaining seconds. The constructor starts a
 * one-second Timeline, picks the light or dark painter once from the session style mode, and
 * redraws on every change of countdownValue. Each time the count passes zero, the finish callback
 * runs and the cycle restarts. The timeline stops when the widget leaves a showing window and
 * starts again when it is shown.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.time.Instant;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.StackPane;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Window;
import javafx.util.Duration;

public class CircularCountdownUtil extends StackPane {

	/**
	 * The period in seconds, which is also the denominator for the filled fraction of the ring.
	 */
	private int totalValue = 60;
	private IntegerProperty countdownValue = new SimpleIntegerProperty(60);
	private Timeline timeline;
	private Runnable onCountdownFinished;
	private Canvas canvas;
	private int size = 64;
	/** True while the widget is in the scene of a showing window. */
	private final ObservableValue<Boolean> showing = sceneProperty()
			.flatMap(Scene::windowProperty).flatMap(Window::showingProperty).orElse(false);
	
	public CircularCountdownUtil(int seconds) {
		totalValue = seconds;
		countdownValue.set(seconds);

		canvas = new Canvas(size, size);
		this.getChildren().add(canvas);

		// If the window isn't showing yet, the first tick stops this timeline, and the listener
		// below restarts it once the widget is shown.
		startCountdown(seconds);
		// A widget shown again (after a stop below) counts on, re-aligned to the clock.
		showing.addListener((obs, wasShowing, isShowing) -> {
			if (isShowing) {
				startCountdown(totalValue);
			}
		});
		// The theme is read only here. The value listener is added after startCountdown set the
		// first value, so the explicit draw call paints the initial state.
		if (BelieveManager.getSessionManager().getStyleMode().equalsIgnoreCase("light")) {
			countdownValue.addListener((obs, oldVal, newVal) -> draw());
			draw();
		}else {
			countdownValue.addListener((obs, oldVal, newVal) -> drawDark());
			drawDark();
		}
	}

	private void draw() {
		GraphicsContext gc = canvas.getGraphicsContext2D();
		gc.clearRect(0, 0, size, size);

		gc.setFill(Color.web("#E5E8EB"));
		gc.fillOval(0, 0, size, size);

		// The fraction left sets the sweep: 15 of 60 gives 90 degrees. The sweep runs clockwise
		// from twelve o'clock because the start is 90 and the extent is negative.
		double percent = (double) countdownValue.get() / totalValue;
		double angle = 360 * percent;

		gc.setFill(Color.web("#4D59E8"));
		gc.fillArc(0, 0, size, size, 90, -angle, ArcType.ROUND);

		// The inner disc is 5 px smaller, leaving a 2.5 px ring around the number.
		double innerSize = size - 5;
		double innerX = (size - innerSize) / 2;
		double innerY = (size - innerSize) / 2;

		gc.setFill(Color.WHITE);
		gc.fillOval(innerX, innerY, innerSize, innerSize);

		gc.setFill(Color.web("#4D59E8"));
		gc.setFont(Font.font("Microsoft YaHei", 20));

		String text = String.valueOf(countdownValue.get());
		gc.setTextAlign(TextAlignment.CENTER);
		gc.setTextBaseline(VPos.CENTER);
		gc.fillText(text, size / 2.0, size / 2.0);
	}
	private void drawDark() {
		GraphicsContext gc = canvas.getGraphicsContext2D();
		gc.clearRect(0, 0, size, size);

		// 1. 底层背景色
		gc.setFill(Color.web("#1C1C1E"));
		gc.fillOval(0, 0, size, size);

		double percent = (double) countdownValue.get() / totalValue;
		double angle = 360 * percent;

		// 2. 底轨圆环
		gc.setFill(Color.rgb(255, 255, 255, 0.1)); // 白色底图，10%透明
		// A full circle at 10% white is laid under the progress arc, so the unfilled part of the
		// ring stays visible.
		gc.fillArc(0, 0, size, size, 0, 360, ArcType.ROUND);

		gc.setFill(Color.web("#76ADFF")); // 主色 76ADFF
		gc.fillArc(0, 0, size, size, 90, -angle, ArcType.ROUND);

		double innerSize = size - 5;
		double innerX = (size - innerSize) / 2;
		double innerY = (size - innerSize) / 2;

		gc.setFill(Color.web("#23232D"));
		gc.fillOval(innerX, innerY, innerSize, innerSize);

		gc.setFill(Color.web("#76ADFF"));
		gc.setFont(Font.font("Microsoft YaHei", 20));

		String text = String.valueOf(countdownValue.get());
		gc.setTextAlign(TextAlignment.CENTER);
		gc.setTextBaseline(VPos.CENTER);
		gc.fillText(text, size / 2.0, size / 2.0);
	}

	public void startCountdown(int seconds) {
		// 停掉旧的 Timeline
		if (timeline != null) {
			timeline.stop();
		}

		totalValue = seconds;
		// 当前时间（秒）
		long epochSeconds = Instant.now().getEpochSecond();
		// 按当前时间对齐周期，计算本周期剩余秒数
		int remaining = seconds - (int) (epochSeconds % seconds);

		countdownValue.set(remaining);

		timeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
			// Checked on every tick, so a widget that is no longer showing stops within one
			// second.
			if (!showing.getValue()) {
				// Removed from the scene or its window closed: the timeline stops, so the discarded
				// widget and its callback are no longer held.
				timeline.stop();
			} else if (countdownValue.get() > 0) {
				countdownValue.set(countdownValue.get() - 1);
			} else {
				// At zero, the value has been on screen for a full tick. The callback runs before
				// the restart, which realigns the cycle to the clock.
				timeline.stop();
				if (onCountdownFinished != null) {
					onCountdownFinished.run();
				}
				startCountdown(seconds); // 自动循环
			}
		}));

		timeline.setCycleCount(Timeline.INDEFINITE);
		timeline.play();
	}

	/**
	 * 获取当前值
	 */
	public int getValue() {
		return countdownValue.get();
	}

	/**
	 * 设置倒计时结束回调
	 */
	public void setOnCountdownFinished(Runnable listener) {
		this.onCountdownFinished = listener;
	}

}
