/*
 * Kinds of Windows update plan that the executor dispatches on.
 */
package com.zentaria.f914.update;

public enum WindowsUpdatePlanType {
    APP_FILES,
    PATCH_SINGLE,
    PATCH_CHAIN,
    FULL_INSTALL,
    MSIX_MANAGED
}
