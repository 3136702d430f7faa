package com.zentaria.f914.browser.jcef.lifecycle;

/**
 * JCEF 错误分类，用于把失败收口为统一运行时错误。
 */
public enum JcefErrorCategory {
    /** 依赖缺失。 */
    DEPENDENCY_MISSING,
    /** 配置无效。 */
    INVALID_CONFIGURATION,
    /** Native bootstrap 失败。 */
    NATIVE_BOOTSTRAP_FAILED,
    /** CefClient 创建失败。 */
    CLIENT_CREATION_FAILED,
    /** CefBrowser 创建失败。 */
    BROWSER_CREATION_FAILED,
    /** Swing UI 组件不可用。 */
    UI_COMPONENT_UNAVAILABLE,
    /** 浏览器释放失败。 */
    BROWSER_DISPOSE_FAILED,
    /** Runtime 已失败。 */
    RUNTIME_ALREADY_FAILED,
    /** 未知错误。 */
    UNKNOWN
}
