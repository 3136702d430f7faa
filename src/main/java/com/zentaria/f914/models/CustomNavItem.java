/*
 * Holds one navigation entry, built either from a translated builtin key or from a JSON object
 * whose fields may appear under several key spellings, and answers which title and icon path to
 * show. fromJson fills every field through the lenient read helpers, which fall back to an empty
 * string, 0 or false. resolveTitle picks a title by the current API language, and the icon methods
 * list icon paths in preference order. toPersonalJson writes back only the id, order and
 * visibility.
 */
package com.zentaria.f914.models;

import com.zentaria.f914.manager.BelieveManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates accessors plus equals, hashCode and toString over every field, so a new field
 * also changes equality.
 */
@Data
public class CustomNavItem {
    private String id;

    private String actionURI;
    private String iconImage;
    private String iconImageDark;
    private String iconImageList;
    private String iconImageListDark;
    private String iconImageSelected;
    private String iconImageSelectedDark;
    private String iconImageUnselected;
    private String iconImageUnselectedDark;

    private String titleCN;
    private String titleEN;
    private String titleJP;
    private String titleVN;
    private String titleTW;

    private String titleTA;
    private String titleKN;
    private String titleMX;
    private int orderId;
    private int itemType;
    private boolean show;

    /**
     * The title is translated once and copied into the TW, CN and EN slots, so the TW, English and
     * default branches of resolveTitle find it directly. The other language fields stay null; a
     * Japanese session therefore falls through titleJP to titleEN.
     */
    public static CustomNavItem builtin(String id, String actionURI, String titleKey, int orderId) {
        CustomNavItem item = new CustomNavItem();
        item.setId(id);
        item.setActionURI(actionURI);
        item.setTitleTW(BelieveManager.getI18nUtil().get(titleKey));
        item.setTitleCN(item.getTitleTW());
        item.setTitleEN(item.getTitleTW());
        item.setOrderId(orderId);
        item.setItemType(0);
        item.setShow(true);
        return item;
    }

    /**
     * Null input yields an item whose strings are null, whereas missing keys yield empty strings.
     * For each field the keys are tried in the listed order and the first non-blank value wins.
     */
    public static CustomNavItem fromJson(JsonObject json) {
        CustomNavItem item = new CustomNavItem();
        if (json == null || json.isJsonNull()) {
            return item;
        }

        item.setId(readString(json, "_id", "id", "Id"));
        item.setActionURI(readString(json, "actionURI", "actionUri", "actionuri"));
        item.setIconImage(readString(json, "iconImage"));
        item.setIconImageDark(readString(json, "iconImage_dark", "iconImageDark"));
        item.setIconImageList(readString(json, "iconImage_list", "iconImageList"));
        item.setIconImageListDark(readString(json, "iconImage_list_dark", "iconImageListDark"));
        // When both the key without the second "e" and iconImage_selected are present, the former
        // wins because it is tried first.
        item.setIconImageSelected(readString(json, "iconImage_selcted", "iconImage_selected", "iconImageSelected"));
        item.setIconImageSelectedDark(readString(json, "iconImage_selcted_dark", "iconImage_selected_dark", "iconImageSelectedDark"));
        item.setIconImageUnselected(readString(json, "iconImage_unselected", "iconImageUnselected"));
        item.setIconImageUnselectedDark(readString(json, "iconImage_unselected_dark", "iconImageUnselectedDark"));

        item.setTitleCN(readString(json, "title_CN", "titleCN", "title_cn"));
        item.setTitleEN(readString(json, "title_EN", "titleEN", "title_en"));
        item.setTitleJP(readString(json, "title_JP", "titleJP", "title_jp"));
        // The VI spellings are accepted as later fallbacks for the same Vietnamese title.
        item.setTitleVN(readString(json, "title_VN", "titleVN", "title_vn", "title_VI", "titleVI", "title_vi"));
        item.setTitleTW(readString(json, "title_TW", "titleTW", "title_tw"));
        item.setTitleTA(readString(json, "title_TA", "titleTA", "title_ta"));
        item.setTitleKN(readString(json, "title_KN", "titleKN", "title_kn"));
        item.setTitleMX(readString(json, "title_MX", "titleMX", "title_mx"));
        item.setOrderId(readInt(json, "orderId", "order_id"));
        item.setItemType(readInt(json, "itemType", "item_type"));
        // Without any of these keys the item is hidden, because readBoolean defaults to false.
        item.setShow(readBoolean(json, "isShow", "show", "is_show"));
        return item;
    }

    /**
     * A failing session lookup leaves the language empty, which reaches the Chinese default. The
     * checks are substring tests taken in order, so "zh-hant" matches the TW branch, and "ja-jp"
     * misses tw, hant and en and lands in the Japanese branch. Every branch ends with id, then "".
     */
    public String resolveTitle() {
        String language = "";
        try {
            language = BelieveManager.getSessionManager().getCurApiLanguage();
        } catch (Exception ignored) {
        }
        language = StringUtils.defaultString(language).toLowerCase(Locale.ROOT);

        if (language.contains("tw") || language.contains("hant")) {
            return firstNonBlank(titleTW, titleCN, titleEN, id);
        }
        if (language.contains("en")) {
            return firstNonBlank(titleEN, titleTW, titleCN, id);
        }
        if (language.contains("ja") || language.contains("jp")) {
            return firstNonBlank(titleJP, titleEN, titleTW, titleCN, id);
        }
        if (language.contains("vi") || language.contains("vn")) {
            return firstNonBlank(titleVN, titleEN, titleTW, titleCN, id);
        }
        if (language.contains("ta")) {
            return firstNonBlank(titleTA, titleEN, titleTW, titleCN, id);
        }
        if (language.contains("kn")) {
            return firstNonBlank(titleKN, titleEN, titleTW, titleCN, id);
        }
        if (language.contains("mx")) {
            return firstNonBlank(titleMX, titleEN, titleTW, titleCN, id);
        }
        return firstNonBlank(titleCN, titleTW, titleEN, id);
    }

    /**
     * Returns "" when no field holds a usable raster path.
     */
    public String resolveIcon(boolean selected, boolean darkMode) {
        List<String> candidates = resolveIconCandidates(selected, darkMode);
        return candidates.isEmpty() ? "" : candidates.get(0);
    }

    /**
     * Dark mode reads only dark fields and never falls back to light icons.
     */
    public List<String> resolveListIconCandidates(boolean darkMode) {
        List<String> candidates = new ArrayList<>();
        if (darkMode) {
            addImageIconCandidates(candidates, iconImageListDark, iconImageDark, iconImageUnselectedDark, iconImageSelectedDark);
        } else {
            addImageIconCandidates(candidates, iconImageList, iconImage, iconImageUnselected, iconImageSelected);
        }
        return candidates;
    }

    /**
     * The requested state's own icon comes first, then the list and base icons, and the opposite
     * state comes last.
     */
    public List<String> resolveIconCandidates(boolean selected, boolean darkMode) {
        List<String> candidates = new ArrayList<>();
        if (selected) {
            if (darkMode) {
                addImageIconCandidates(candidates, iconImageSelectedDark, iconImageListDark, iconImageDark, iconImageUnselectedDark);
            } else {
                addImageIconCandidates(candidates, iconImageSelected, iconImageList, iconImage, iconImageUnselected);
            }
            return candidates;
        }
        if (darkMode) {
            addImageIconCandidates(candidates, iconImageUnselectedDark, iconImageListDark, iconImageDark, iconImageSelectedDark);
        } else {
            addImageIconCandidates(candidates, iconImageUnselected, iconImageList, iconImage, iconImageSelected);
        }
        return candidates;
    }

    /**
     * show is written as 1 or 0, and readBoolean reads the number 1 back as true, so fromJson
     * restores visibility.
     */
    public JsonObject toPersonalJson() {
        JsonObject json = new JsonObject();
        json.addProperty("_id", id);
        json.addProperty("orderId", orderId);
        json.addProperty("isShow", show ? 1 : 0);
        return json;
    }

    /**
     * Values are trimmed, and a whitespace-only value moves on to the next key instead of
     * returning.
     */
    private static String readString(JsonObject json, String... keys) {
        for (String key : keys) {
            JsonElement value = json.get(key);
            if (value == null || value.isJsonNull()) {
                continue;
            }
            String text = StringUtils.trimToEmpty(value.getAsString());
            if (StringUtils.isNotBlank(text)) {
                return text;
            }
        }
        return "";
    }

    /**
     * A value that fails to parse, such as "abc", is skipped and the next key is tried.
     */
    private static int readInt(JsonObject json, String... keys) {
        for (String key : keys) {
            JsonElement value = json.get(key);
            if (value == null || value.isJsonNull()) {
                continue;
            }
            try {
                return value.getAsInt();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * A number counts as true only when it equals 1. A string goes through Gson's boolean parsing,
     * so the string "1" returns false at once, and the remaining keys are not tried.
     */
    private static boolean readBoolean(JsonObject json, String... keys) {
        for (String key : keys) {
            JsonElement value = json.get(key);
            if (value == null || value.isJsonNull()) {
                continue;
            }
            try {
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    return value.getAsInt() == 1;
                }
                return value.getAsBoolean();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Returns the chosen value untrimmed.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Paths are trimmed and duplicates dropped, so a path repeated in several fields keeps only
     * its first position.
     */
    private static void addImageIconCandidates(List<String> candidates, String... values) {
        for (String value : values) {
            String icon = StringUtils.trimToEmpty(value);
            if (isRasterIcon(icon) && !candidates.contains(icon)) {
                candidates.add(icon);
            }
        }
    }

    /**
     * Any non-blank path not ending in ".json", ignoring case, qualifies: "nav.png" passes and
     * "nav.JSON" is rejected.
     */
    private static boolean isRasterIcon(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        return !lower.endsWith(".json");
    }
}
