/*
 * Assigns one of three load policies to each known settings panel code, in a fixed table built
 * once when the class loads. policyFor looks up a code and falls back to RECREATE, while policies
 * exposes the whole table read-only in the order the entries were put.
 */
package com.zentaria.f914.settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Shared lifecycle policy for settings sub panels displayed by the root settings panel. */
public final class SettingsPanelCatalog {
  public enum LoadPolicy {
    CACHEABLE,
    RECREATE,
    EXTERNAL_BROWSER
  }

  /**
   * Wrapped as unmodifiable, so any change attempted through policies() throws
   * UnsupportedOperationException.
   */
  private static final Map<String, LoadPolicy> POLICIES;

  static {
    Map<String, LoadPolicy> policies = new LinkedHashMap<>();
    policies.put("PersonalProfilePanel", LoadPolicy.CACHEABLE);
    policies.put("AccountAndSecurityPanel", LoadPolicy.RECREATE);
    policies.put("PrivacySettingsPanel", LoadPolicy.RECREATE);
    policies.put("ChatBackUpInfoPanel", LoadPolicy.CACHEABLE);
    policies.put("GeneralSettingsPanel", LoadPolicy.CACHEABLE);
    policies.put("NoticeSettingsPanel", LoadPolicy.RECREATE);
    policies.put("SipPhoneSettingsPanel", LoadPolicy.RECREATE);
    policies.put("AiWritingSettingsPanel", LoadPolicy.CACHEABLE);
    policies.put("FoxGptPrivacyConsentPanel", LoadPolicy.CACHEABLE);
    policies.put("AboutApplicationPanel", LoadPolicy.CACHEABLE);
    policies.put("MyCollectionPanel", LoadPolicy.CACHEABLE);
    policies.put("MyQuestionInfoPanel", LoadPolicy.EXTERNAL_BROWSER);
    policies.put("HelpAndReplyInfoPanel", LoadPolicy.CACHEABLE);
    policies.put("DeveloperOptionsPanel", LoadPolicy.RECREATE);
    POLICIES = Collections.unmodifiableMap(policies);
  }

  private SettingsPanelCatalog() {}

  public static LoadPolicy policyFor(String panelCode) {
    // Keys match exactly: "GeneralSettingsPanel" gives CACHEABLE, while "generalSettingsPanel", an
    // unlisted code or null gives RECREATE.
    return POLICIES.getOrDefault(panelCode, LoadPolicy.RECREATE);
  }

  public static Map<String, LoadPolicy> policies() {
    return POLICIES;
  }
}
