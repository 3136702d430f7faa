/*
 * Holds one network environment's service endpoints (web service, subscribe, sign and XMPP host,
 * domain and ports, plus anonymous URLs) and its per-language names. displayNameForLanguage picks
 * a name from a normalized language key and falls back through a fixed chain of other names when
 * the chosen one is blank.
 */
package com.zentaria.f914.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 网络设置实体类
 */
public class NetworkSetting {

    public String environmentId;
    public String environmentNameCn;
    public String environmentNameTw;
    public String environmentNameEn;
    public String environmentNameJp;
    public String environmentNameVn;
    public String environmentNameTa;
    public String environmentNameKn;
    public String environmentNameMx;
    public String webServiceHost;
    public String subscribeHost;
    public String signServiceHost;
    public String xmppHost;
    public String xmppDomain;

    /**
     * Both lists start empty rather than null, so callers can add to them or iterate them without
     * a null check.
     */
    public List<String> xmppSupportPorts = new ArrayList<>();
    public List<String> anonyUrls = new ArrayList<>();

    /**
     * A null key becomes "" and takes the default (English) branch; " ZH " is trimmed and
     * lowercased to "zh" and selects environmentNameTw.
     */
    public String displayNameForLanguage(String languageKey) {
        String language = languageKey == null ? "" : languageKey.trim().toLowerCase(Locale.ROOT);
        String localized;
        switch (language) {
            case "cn":
            case "zh-cn":
                localized = environmentNameCn;
                break;
            case "tw":
            case "zh-tw":
            case "zh":
                localized = environmentNameTw;
                break;
            case "jp":
            case "ja":
                localized = environmentNameJp;
                break;
            case "vn":
            case "vi":
                localized = environmentNameVn;
                break;
            case "ta":
                localized = environmentNameTa;
                break;
            case "kn":
                localized = environmentNameKn;
                break;
            case "mx":
            case "es":
                localized = environmentNameMx;
                break;
            default:
                localized = environmentNameEn;
                break;
        }
        // If the chosen name is blank, English, then Tw, then Cn, then the environment id are
        // tried in that order; the English name is checked twice when it was the one chosen.
        return firstNonBlank(localized, environmentNameEn, environmentNameTw, environmentNameCn, environmentId);
    }

    /**
     * The matched value is returned trimmed, and "" is returned when every candidate is null or
     * blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    @Override
    public String toString() {
        // The localized names are left out of the string; only the id, hosts, ports and URLs are
        // printed.
        return "NetworkSetting{" +
                "environmentId='" + environmentId + '\'' +
                ", webServiceHost='" + webServiceHost + '\'' +
                ", subscribeHost='" + subscribeHost + '\'' +
                ", signServiceHost='" + signServiceHost + '\'' +
                ", xmppHost='" + xmppHost + '\'' +
                ", xmppDomain='" + xmppDomain + '\'' +
                ", xmppSupportPorts=" + xmppSupportPorts +
                ", anonyUrls=" + anonyUrls +
                '}';
    }
}
