/*
 * Immutable value pairing one legacy method name with its bridge target, support level and
 * free-text fallback note; the constructor stores its arguments as given, with no null checks.
 */
package com.zentaria.f914.browser.jcef.compat;

public class CmCompatMethodSpec {
    /**
     * Levels the registry assigns; nothing in this class ties a level to the fallback text.
     */
    public enum SupportLevel {
        SUPPORTED,
        PARTIAL,
        UNSUPPORTED
    }

    private final String oldCmMethod;
    private final String bridgeMethod;
    private final SupportLevel supportLevel;
    private final String fallbackBehavior;

    public CmCompatMethodSpec(String oldCmMethod, String bridgeMethod, SupportLevel supportLevel,
                              String fallbackBehavior) {
        this.oldCmMethod = oldCmMethod;
        this.bridgeMethod = bridgeMethod;
        this.supportLevel = supportLevel;
        this.fallbackBehavior = fallbackBehavior;
    }

    public String getOldCmMethod() {
        return oldCmMethod;
    }

    public String getBridgeMethod() {
        return bridgeMethod;
    }

    public SupportLevel getSupportLevel() {
        return supportLevel;
    }

    public String getFallbackBehavior() {
        return fallbackBehavior;
    }
}
