/*
 * Reports the feature flags the desktop bridge exposes to web content. Most are constants, while
 * the four AI flags follow AiFeatureGate.isEnabled() at call time.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.util.AiFeatureGate;

import java.util.LinkedHashMap;
import java.util.Map;

public class BridgeCapabilitiesService {
  public Map<String, Object> getCapabilities() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("enableDesktopBridge", true);
    map.put("enableLegacyCmCompat", true);
    map.put("enableWatermark", true);
    map.put("enableMap", true);
    map.put("enableMediaSelect", true);
    // The gate is read once, so the four AI flags always agree within one returned map.
    boolean aiEnabled = AiFeatureGate.isEnabled();
    map.put("enableFoxGptFloatingButton", aiEnabled);
    map.put("enableFoxGptPanel", aiEnabled);
    map.put("enableFoxGptScreenshotTemp", aiEnabled);
    map.put("enableFoxGptPrivacyConsentRecord", aiEnabled);
    map.put("enableConferenceCreate", false);
    map.put("enableChatOpen", false);
    map.put("sdkVersion", "1.0");
    return map;
  }
}
