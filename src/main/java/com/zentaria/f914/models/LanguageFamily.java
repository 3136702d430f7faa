/*
 * Holds one message's text per language under msgId; Gson reads and writes zh_cn and zh_tw under
 * hyphenated JSON keys.
 */
package com.zentaria.f914.models;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class LanguageFamily {
    private String msgId;
    @SerializedName("zh-cn")
    private String zh_cn;
    @SerializedName("zh-tw")
    private String zh_tw;
    private String en;
    private String jp;
    private String vn;
    private String ta;
    private String kn;
    private String mx;
}
