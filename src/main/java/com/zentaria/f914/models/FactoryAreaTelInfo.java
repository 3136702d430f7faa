/*
 * Holds a factory's area, factory and window labels in eight language variants, plus its code,
 * phone and image URLs, and picks labels for a requested language. The three ByLanguage getters
 * pass their eight fields to firstByLanguage, which maps a loose language code to a fallback order
 * and returns the first non-blank value. getFactoryDisplayName builds on the factory lookup, and
 * Lombok @Data generates accessors for every field.
 */
package com.zentaria.f914.models;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class FactoryAreaTelInfo {
    private String msgId;
    private String areaCN;
    private String areaEN;
    private String areaJP;
    private String areaTW;
    private String areaVI;
    private String areaTA;
    private String areaKN;
    private String areaMX;
    private String darkImgUrl;
    private String factoryCN;
    private String factoryEN;
    private String factoryJP;
    private String factoryTW;
    private String factoryVI;
    private String factoryTA;
    private String factoryKN;
    private String factoryMX;
    private String factoryCode;
    private String imgUrl;
    private String tel;
    private String windowCN;
    private String windowEN;
    private String windowJP;
    private String windowTW;
    private String windowVI;
    private String windowTA;
    private String windowKN;
    private String windowMX;

    public String getAreaByLanguage(String languageCode) {
        return firstByLanguage(languageCode, areaTW, areaCN, areaEN, areaJP, areaVI, areaTA, areaKN, areaMX);
    }

    public String getFactoryByLanguage(String languageCode) {
        return firstByLanguage(languageCode, factoryTW, factoryCN, factoryEN, factoryJP, factoryVI, factoryTA, factoryKN, factoryMX);
    }

    public String getWindowByLanguage(String languageCode) {
        return firstByLanguage(languageCode, windowTW, windowCN, windowEN, windowJP, windowVI, windowTA, windowKN, windowMX);
    }

    public String getFactoryDisplayName(String languageCode) {
        // With no localized name and factoryCode "A1", localized becomes "A1" and the result is
        // "A1 A1"; with factoryCode null and no names, the result is "".
        String localized = StringUtils.defaultIfBlank(getFactoryByLanguage(languageCode), StringUtils.defaultString(factoryCode));
        return StringUtils.isBlank(factoryCode) ? localized : localized + " " + factoryCode;
    }

    /**
     * 將 factoryCode 與 tel 去除前後空白後串接。
     */
    public String getDialNumber() {
        // Null parts count as empty, so factoryCode " 02 " and tel "1234" give "021234".
        return StringUtils.defaultString(factoryCode).trim() + StringUtils.defaultString(tel).trim();
    }

    private String firstByLanguage(String language, String tw, String cn, String en, String jp, String vi, String ta, String kn, String mx) {
        // Lowercasing lets "zh_TW" match; a null code becomes empty and reaches the English-first
        // default.
        String lang = StringUtils.defaultString(language).toLowerCase();
        // Branches use substring checks and the first match wins, so the order of these tests
        // decides which language a code maps to.
        if (lang.contains("zh_tw") || lang.equals("tw") || lang.contains("hant")) {
            return StringUtils.firstNonBlank(tw, cn, en, jp, vi, ta, kn, mx);
        }
        if (lang.contains("zh_cn") || lang.equals("cn") || lang.contains("hans")) {
            return StringUtils.firstNonBlank(cn, tw, en, jp, vi, ta, kn, mx);
        }
        // Non-Chinese branches fall back to English before the Chinese variants.
        if (lang.contains("ja") || lang.equals("jp")) {
            return StringUtils.firstNonBlank(jp, en, tw, cn, vi, ta, kn, mx);
        }
        if (lang.contains("vi") || lang.equals("vn")) {
            return StringUtils.firstNonBlank(vi, en, tw, cn, jp, ta, kn, mx);
        }
        if (lang.contains("ta")) {
            return StringUtils.firstNonBlank(ta, en, tw, cn, jp, vi, kn, mx);
        }
        if (lang.contains("kn")) {
            return StringUtils.firstNonBlank(kn, en, tw, cn, jp, vi, ta, mx);
        }
        if (lang.contains("mx") || lang.contains("es")) {
            return StringUtils.firstNonBlank(mx, en, tw, cn, jp, vi, ta, kn);
        }
        // If all eight values are blank, firstNonBlank returns null.
        return StringUtils.firstNonBlank(en, tw, cn, jp, vi, ta, kn, mx);
    }
}
