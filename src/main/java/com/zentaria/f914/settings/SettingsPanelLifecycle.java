/*
 * Declares three settings-panel callbacks whose default implementations do nothing.
 */
package com.zentaria.f914.settings;

public interface SettingsPanelLifecycle {
  default void onSettingsPanelActivated(long generation) {}

  default void onSettingsPanelDeactivated() {}

  default void disposeSettingsPanel() {}
}
