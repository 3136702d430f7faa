/*
 * Holds one help entry's display data as plain strings: customer show and URL values, dark and
 * default image URLs, and class description, description and name text with one variant per
 * suffix, plus a tel value; Lombok's @Data generates the getters, setters, equals, hashCode and
 * toString.
 */
package com.zentaria.f914.models;

import lombok.Data;

@Data
public class HelpDetailInfo {
    private String customerShow;
    private String customerUrl;
    private String classDescCN;
    private String classDescEN;
    private String classDescJP;
    private String classDescVN;
    private String classDescTA;
    private String classDescKN;
    private String classDescMX;
    private String classDescTW;
    private String darkImgUrl;
    private String imgUrl;
    private String descCN;
    private String descEN;
    private String descJP;
    private String descVN;
    private String descTW;
    private String descTA;
    private String descKN;
    private String descMX;
    private String nameCN;
    private String nameEN;
    private String nameJP;
    private String nameVN;
    private String nameTW;
    private String nameTA;
    private String nameKN;
    private String nameMX;
    private String tel;
}
