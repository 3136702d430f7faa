/*
 * Holds one immutable entry of the version history. The constructor turns every null string into
 * an empty one, so the getters never return null. Two derived getters choose a label to display
 * and a download link from the fields, each falling back through alternatives in a fixed order.
 */
package com.zentaria.f914.settings.aboutapplication;

import org.apache.commons.lang3.StringUtils;

public class VersionHistoryItem {

    private final String title;
    private final String version;
    private final String content;
    private final String versionCode;
    private final String resourceUrl;
    private final boolean enableDownload;
    private final String environment;
    private final String storeUrl;
    private final String officialWebsiteUrl;

    public VersionHistoryItem(
            String title,
            String version,
            String content,
            String versionCode,
            String resourceUrl,
            boolean enableDownload,
            String environment,
            String storeUrl,
            String officialWebsiteUrl
    ) {
        this.title = StringUtils.defaultString(title);
        this.version = StringUtils.defaultString(version);
        this.content = StringUtils.defaultString(content);
        this.versionCode = StringUtils.defaultString(versionCode);
        this.resourceUrl = StringUtils.defaultString(resourceUrl);
        this.enableDownload = enableDownload;
        this.environment = StringUtils.defaultString(environment);
        this.storeUrl = StringUtils.defaultString(storeUrl);
        this.officialWebsiteUrl = StringUtils.defaultString(officialWebsiteUrl);
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public String getContent() {
        return content;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public boolean isEnableDownload() {
        return enableDownload;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getOfficialWebsiteUrl() {
        return officialWebsiteUrl;
    }

    public String getDisplayVersion() {
        // Falls back from version to title to versionCode, skipping blank values. A blank version
        // with title "Spring" gives "Spring"; if both are blank, versionCode is returned even when
        // it is blank too.
        return StringUtils.defaultIfBlank(version, StringUtils.defaultIfBlank(title, versionCode));
    }

    public String getDownloadUrl() {
        // Prefers the resource URL, then the store URL, then the official website URL. If all
        // three are blank, the result is null.
        return StringUtils.firstNonBlank(resourceUrl, storeUrl, officialWebsiteUrl);
    }
}
