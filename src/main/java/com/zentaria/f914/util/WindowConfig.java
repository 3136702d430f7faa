/*
 * Lets a controller loaded by WindowManager choose its stage title, style and resizability.
 */
package com.zentaria.f914.util;

import javafx.stage.StageStyle;

/**
 * 視窗配置介面
 * 實現此介面的 Controller 可以自定義視窗屬性
 */
public interface WindowConfig {
    default String title() { return ""; }
    default StageStyle style() { return StageStyle.UNDECORATED; }
    default boolean resizable() { return false; }
}
