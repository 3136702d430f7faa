package com.zentaria.f914.browser.jcef.lifecycle;

/**
 * Runtime 退出策略。
 */
public enum JcefShutdownPolicy {
    /** 运行时随进程存活。 */
    PROCESS_LIFETIME,
    /** 仅在显式关闭时终止运行时。 */
    EXPLICIT_SHUTDOWN_ONLY
}
