/*
 * Reports OS, architecture, app version and a device id to web pages, reading system properties
 * and utility classes afresh on every call.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.DesktopOperatingSystemVersion;
import com.zentaria.f914.util.UserAgentUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DeviceNativeService {
  public Map<String, Object> getDeviceInfo() {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("system", System.getProperty("os.name", "unknown"));
    out.put("netWork", "unknown");
    out.put("appContainer", "Believe");
    out.put("isDesktop", false);
    // The raw os.name and os.version properties are passed together to
    // DesktopOperatingSystemVersion.normalize.
    out.put("osVersion", DesktopOperatingSystemVersion.normalize(
        System.getProperty("os.name", "unknown"),
        System.getProperty("os.version", "unknown")));
    out.put("arch", System.getProperty("os.arch", "unknown"));
    out.put("appVersion", resolveAppVersion());
    return out;
  }

  public Map<String, Object> getDeviceId() {
    Map<String, Object> out = new LinkedHashMap<>();
    // A null id from the API becomes an empty string.
    out.put("deviceId", StringUtils.defaultString(BelieveAPI.getDeviceIdSafely()));
    return out;
  }

  private String resolveAppVersion() {
    return UserAgentUtils.getDesktopAppVersion();
  }
}
