/*
 * Holds the metadata of one update release: Lombok's @Data supplies accessors, equals, hashCode
 * and toString, and getDescription picks the release notes for a language code.
 */
package com.zentaria.f914.models;

import lombok.Data;

@Data
public class ModernUpdateMetadata {
    private String version;
    private String url;
    private String patchUrl;
    private String manifestUrl;
    private String md5;
    private String patchMd5;
    private String manifestMd5;
    private String versionContent;
    private String contentZHT;
    private String contentEN;
    private String contentJP;
    private boolean forceUpdate;

    public String getDescription(String lang) {
        if (lang == null)
            return versionContent;
        // Matching is a case-insensitive substring search in a fixed order, so zh-TW gives
        // contentZHT and ja-JP gives contentJP; an unmatched code or a null translation falls back
        // to versionContent.
        String l = lang.toUpperCase();
        if (l.contains("TW") || l.contains("ZHT")) {
            return contentZHT != null ? contentZHT : versionContent;
        }
        if (l.contains("EN")) {
            return contentEN != null ? contentEN : versionContent;
        }
        if (l.contains("JP") || l.contains("JA")) {
            return contentJP != null ? contentJP : versionContent;
        }
        return versionContent;
    }
}
