package com.zentaria.f914.browser.jcef.lifecycle;

/**
 * JCEF 运行时初始化状态。
 */
public enum JcefInitState {
    /** 尚未初始化。 */
    NOT_INITIALIZED,
    /** 正在初始化。 */
    INITIALIZING,
    /** 初始化完成。 */
    INITIALIZED,
    /** 初始化失败。 */
    FAILED
}
