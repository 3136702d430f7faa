/*
 * An unchecked exception that carries a JcefErrorCategory; both constructors replace a null
 * category with UNKNOWN, so getCategory never returns null.
 */
package com.zentaria.f914.browser.jcef.lifecycle;

/**
 * JCEF 运行时统一异常，携带错误分类。
 */
public class JcefRuntimeException extends RuntimeException {

    private final JcefErrorCategory category;

    public JcefRuntimeException(JcefErrorCategory category, String message) {
        super(message);
        this.category = category == null ? JcefErrorCategory.UNKNOWN : category;
    }

    public JcefRuntimeException(JcefErrorCategory category, String message, Throwable cause) {
        super(message, cause);
        this.category = category == null ? JcefErrorCategory.UNKNOWN : category;
    }

    public JcefErrorCategory getCategory() {
        return category;
    }
}
