/*
 * A JavaFX on/off switch drawn as a rounded track, which is the pane's CSS background, with a
 * circular thumb on it. The constructor picks theme colors, builds the nodes and skin, registers
 * listeners, then runs updateUI to size and paint everything. The thumb's resting center is
 * innerPadding + radius from the left, and the on state shifts it by width − 2·(padding + radius)
 * through translateX; with the defaults that is 50 − 2·14 = 22. Clicking toggles selected, which
 * animates the thumb and recolors the track. Size properties rerun updateUI, which snaps the thumb
 * to its current state without animation.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

/**
 * SlideSwitch（滑动开关）
 *
 * 一个带动画、支持浅色/深色模式、属性可配置的滑动开关控件。
 *
 * 特性：
 * • 创建时根据 BelieveManager.getSessionManager().getStyleMode() 选择浅色/深色配色
 * • 支持自定义颜色、尺寸、圆角、动画时长
 * • 内置手型光标 cursor: hand
 * • getValue() 返回 int：选中=1、未选中=0
 */
public class SlideSwitch extends Control {

    /** 开关是否处于 ON（true=1，false=0） */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    // ===============================================================
    // 默认尺寸（简洁、可靠）
    // ===============================================================

    private static final double DEFAULT_WIDTH = 50;           // Switch 整体宽度
    /**
     * updateUI and applyTrackColor derive the thumb's vertical center and the track's corner
     * radius from this: 30 / 2 = 15.
     */
    private static final double DEFAULT_HEIGHT = 30;      // Switch 高度

    // Thumb 设置
    private static final double DEFAULT_INNER_PADDING = 4;   // thumb 内部 padding
    /**
     * With the default padding of 4, the thumb spans x 4..24 when off and 26..46 when on, inside
     * the 50-wide track.
     */
    private static final double DEFAULT_RADIUS = 10;          // thumb 半径

    // 过渡
    private static final double DEFAULT_ANIMATION_DURATION = 140; // ms

    // ===============================================================
    // 默认颜色
    // ===============================================================
    private static final Color LIGHT_ON_COLOR = Color.web("#4D59E8");
    private static final Color LIGHT_OFF_COLOR = Color.web("#E4E7EC");
    private static final Color DARK_ON_COLOR = Color.web("#76ADFF");
    private static final Color DARK_OFF_COLOR = Color.web("#5A6070");
    private static final Color LIGHT_THUMB_COLOR = Color.WHITE;
    private static final Color DARK_THUMB_COLOR = Color.web("#F4F6F8");

    // ===============================================================
    // JavaFX Properties（全部可动态绑定）
    // ===============================================================
    private final DoubleProperty switchWidth = new SimpleDoubleProperty(DEFAULT_WIDTH);
    private final DoubleProperty switchHeight= new SimpleDoubleProperty(DEFAULT_HEIGHT);
    private final DoubleProperty innerPadding = new SimpleDoubleProperty(DEFAULT_INNER_PADDING);
    private final DoubleProperty radius = new SimpleDoubleProperty(DEFAULT_RADIUS);
    /**
     * In milliseconds, read when each animation starts, so a change affects only the next toggle.
     */
    private final DoubleProperty animationDuration = new SimpleDoubleProperty(DEFAULT_ANIMATION_DURATION);
    /**
     * These light values are only initial; applyThemeDefaults overwrites all three colors in the
     * constructor.
     */
    private final ObjectProperty<Color> onColor = new SimpleObjectProperty<>(LIGHT_ON_COLOR);
    private final ObjectProperty<Color> offColor = new SimpleObjectProperty<>(LIGHT_OFF_COLOR);
    private final ObjectProperty<Color> thumbColor = new SimpleObjectProperty<>(LIGHT_THUMB_COLOR);

    // 内部图形节点
    private Circle thumb;
    private Pane thumbPane;

    public SlideSwitch() {
        // Colors are set before any color listener exists, so these set calls cannot run updateUI
        // while thumb and thumbPane are still null.
        applyThemeDefaults();
        initGraphics();
        registerListeners();
        // The first call sizes the control and gives the track its background; until then
        // thumbPane has no style.
        updateUI();
        onColor.addListener((obs, oldVal, newVal) -> updateUI());
        offColor.addListener((obs, oldVal, newVal) -> updateUI());
        thumbColor.addListener((obs, oldVal, newVal) -> {
            // fill 已绑定到 thumbColor 时由绑定自动更新
            if (!thumb.fillProperty().isBound()) {
                thumb.setFill(newVal);
            }
        });
    }

    /* ===============================================================
     *  初始化 UI
     * =============================================================== */
    private void initGraphics() {
        thumb = new Circle(radius.get());
        thumb.fillProperty().bind(thumbColor);

        // 设置 thumb 的初始位置
        thumb.setLayoutX(getLeftCenterX());
        thumb.setLayoutY(switchHeight.get() / 2);

        // 包裹在 Pane 中，用于 CSS 样式
        thumbPane = new Pane(thumb);
        // Default size only; updateUI resizes the pane to the current property values right after.
        thumbPane.setPrefSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        // Setting the skin here means JavaFX never needs createDefaultSkin while this skin stays
        // installed.
        setSkin(new SlideSwitchSkin(this, thumbPane));
    }

    /* ===============================================================
     *  注册事件监听
     * =============================================================== */
    private void registerListeners() {

        // 鼠标点击 → 切换状态
        setOnMouseClicked(e -> setSelected(!isSelected()));

        // selected 改变 → 动画
        selected.addListener((obs, oldVal, newVal) -> animateSwitch(newVal));

        // 样式属性变化 → 实时刷新
        switchWidth.addListener((obs, oldVal, newVal) -> updateUI());
        switchHeight.addListener((obs, oldVal, newVal) -> updateUI());
        innerPadding.addListener((obs, oldVal, newVal) -> updateUI());
        radius.addListener((obs, oldVal, newVal) -> updateUI());
    }

    /* ===============================================================
     *  动画过渡
     * =============================================================== */
    private void animateSwitch(boolean newVal) {

        double travel = getThumbTravelDistance();
        double targetX = newVal ? travel : 0;

        // The track color switches at once when the animation starts, while the thumb is still
        // moving.
        applyTrackColor(newVal);

        // Only toX is set, so each transition starts from the thumb's current translateX,
        // including a position left partway by an earlier toggle.
        TranslateTransition tt = new TranslateTransition(
                Duration.millis(animationDuration.get()), thumb);
        tt.setToX(targetX);
        tt.setInterpolator(Interpolator.EASE_BOTH);
        tt.play();
    }

    /* ===============================================================
     *  根据当前属性重新渲染
     * =============================================================== */
    private void updateUI() {

        final double w = switchWidth.get();
        final double h = switchHeight.get();
        final double r = radius.get();

        // 更新控件尺寸
        setMinSize(w, h);
        setPrefSize(w, h);
        setMaxSize(w, h);
        // These per-axis calls replace the min and max set just above with USE_PREF_SIZE, so the
        // control's min and max both follow its preferred size (w, h).
        setMinWidth(Region.USE_PREF_SIZE);
        setMinHeight(Region.USE_PREF_SIZE);
        setMaxWidth(Region.USE_PREF_SIZE);
        setMaxHeight(Region.USE_PREF_SIZE);

        // 更新圆形
        thumb.setRadius(r);
        thumb.setLayoutY(h / 2);
        thumb.setLayoutX(getLeftCenterX());

        // 设置 thumb 的样式（带阴影效果）
        thumb.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.20), 4, 0.25, 0, 1);");

        // 更新轨道大小
        thumbPane.setPrefSize(w, h);
        thumbPane.setMinSize(w, h);
        thumbPane.setPrefSize(w, h);
        thumbPane.setMaxSize(w, h);

        // 同步当前位置
        thumb.setTranslateX(isSelected() ? getThumbTravelDistance() : 0);
        applyTrackColor(isSelected());
    }
    /* ===============================================================
     *  getValue()：选中=1 / 未选中=0
     * =============================================================== */
    public int getValue() {
        return isSelected() ? 1 : 0;
    }

    public void setValue(int value) {
        // Any nonzero value selects the switch, e.g. 2 or −1.
        setSelected(value != 0);
    }

    /* ===============================================================
     *  Getter / Setter / Property
     * =============================================================== */
    public BooleanProperty selectedProperty() { return selected; }
    public boolean isSelected() { return selected.get(); }
    public void setSelected(boolean value) { selected.set(value); }

    public Color getOnColor() { return onColor.get(); }
    public void setOnColor(Color color) { onColor.set(color); }

    public Color getOffColor() { return offColor.get(); }
    public void setOffColor(Color color) { offColor.set(color); }

    public DoubleProperty switchWidthProperty() { return switchWidth; }
    public DoubleProperty switchHeightProperty() { return switchHeight; }
    public DoubleProperty innerPaddingProperty() { return innerPadding; }
    public DoubleProperty radiusProperty() { return radius; }
    public DoubleProperty animationDurationProperty() { return animationDuration; }
    public ObjectProperty<Color> onColorProperty() { return onColor; }
    public ObjectProperty<Color> offColorProperty() { return offColor; }
    public ObjectProperty<Color> thumbColorProperty() { return thumbColor; }

    /**
     * Alpha is dropped, and the cast truncates each channel: a red of 0.5 gives 127.5, written as
     * 127.
     */
    private String toRgb(Color color) {
        return String.format("rgb(%d,%d,%d)",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }

    /**
     * 手动刷新颜色
     */
    public void refreshColors() {
        // Repaints the track and resets the thumb geometry; the thumb color follows its own
        // binding.
        updateUI();
    }

    private void applyTrackColor(boolean on) {
        String color = toRgb(on ? onColor.get() : offColor.get());
        // Half the height makes the track ends semicircles: 30 gives 15px, and 25 gives 12.5,
        // which rounds to 13px.
        int trackRadius = (int) Math.round(switchHeight.get() / 2);
        thumbPane.setStyle(String.format(
                "-fx-background-color: %s; -fx-background-radius: %dpx; -fx-cursor: hand;",
                color,
                trackRadius));
    }

    /**
     * With defaults 4 + 10 = 14.
     */
    private double getLeftCenterX() {
        return innerPadding.get() + radius.get();
    }

    private double getRightCenterX() {
        // With defaults 50 − 4 − 10 = 36.
        return switchWidth.get() - innerPadding.get() - radius.get();
    }

    private double getThumbTravelDistance() {
        return getRightCenterX() - getLeftCenterX();
    }

    private void applyThemeDefaults() {
        boolean darkMode = false;
        try {
            String styleMode = BelieveManager.getSessionManager() == null
                    ? null
                    : BelieveManager.getSessionManager().getStyleMode();
            // The comparison ignores case, so "DARK" also selects dark colors; a missing session
            // or any exception leaves the light colors.
            darkMode = "dark".equalsIgnoreCase(styleMode);
        } catch (Exception ignored) {
            darkMode = false;
        }

        if (darkMode) {
            onColor.set(DARK_ON_COLOR);
            offColor.set(DARK_OFF_COLOR);
            thumbColor.set(DARK_THUMB_COLOR);
        } else {
            onColor.set(LIGHT_ON_COLOR);
            offColor.set(LIGHT_OFF_COLOR);
            thumbColor.set(LIGHT_THUMB_COLOR);
        }
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new SlideSwitchSkin(this, thumbPane);
    }

}
