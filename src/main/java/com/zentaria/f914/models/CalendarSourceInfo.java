/*
 * A Lombok data holder for one calendar source, with flags derived by case-insensitive substring
 * search in its raw properties JSON.
 */
package com.zentaria.f914.models;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 行事曆的來源資訊
 */
@Data
public class CalendarSourceInfo {
    private String sourceKey;
    private String calendarId;
    private String userId;
    private String displayName;
    private String color;
    private String propertiesJson;  // 原始 properties JSON（判斷 o365 等）
    private String ctag;
    private boolean selected = true;
    private String sourceType = "remote";
    private String icsContent;
    private long syncedAt;

    /**
     * The match can hit anywhere in the JSON, key or value. A null propertiesJson yields false.
     * Any text containing o365logout also contains o365, so needsReAuth being true implies isO365
     * is true.
     */
    public boolean isO365() {
        return StringUtils.containsIgnoreCase(propertiesJson, "o365");
    }

    public boolean needsReAuth() {
        return StringUtils.containsIgnoreCase(propertiesJson, "o365logout");
    }

    public boolean enableRecording() {
        return StringUtils.containsIgnoreCase(propertiesJson, "record");
    }
}
