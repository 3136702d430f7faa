package com.zentaria.f914.util;

/**
 * 取得桌面作業系統版本。
 *
 * 在 Windows 上 os.version 都是 10.0，依 os.name 決定是 Windows 10 或 11。
 * */
public final class DesktopOperatingSystemVersion {

    private DesktopOperatingSystemVersion() {
    }

    /**
     * 取得目前系統正規化後的版本
     */
    public static String current() {
        return normalize(System.getProperty("os.name"), System.getProperty("os.version"));
    }

    /**
     * 決定是 windows 10 或是 windows 11
     */
    public static String normalize(String osName, String osVersion) {
        return resolve(osName, osVersion);
    }

    /**
     * Windows 10.0 && Windows 10 = 10.0
     * Windows 10.0 && Windows 11 = 11.0
     */
    private static String resolve(String osName, String osVersion) {
        // 以 trim 後的值比較，null 視為空字串
        String normalizedVersion = osVersion;
        // Only os.version exactly "10.0" after trimming is remapped; any other version, including
        // null, is returned unchanged.
        if ("10.0".equals(trim(osVersion))) {
            // For example "Windows 11" with "10.0" gives "11.0"; an os.name other than Windows 10
            // or 11 keeps the original untrimmed version.
            if ("Windows 11".equalsIgnoreCase(trim(osName))) {
                normalizedVersion = "11.0";
            }
            if ("Windows 10".equalsIgnoreCase(trim(osName))) {
                normalizedVersion = "10.0";
            }
        }
        return normalizedVersion;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
