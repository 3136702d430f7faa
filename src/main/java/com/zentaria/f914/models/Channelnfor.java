/*
 * A Lombok data holder for one channel's settings and display values; @Data generates accessors,
 * equals, hashCode and toString from every field, and nothing here checks or fills any value.
 */
package com.zentaria.f914.models;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class Channelnfor {
    private int sortId;

    private String civetNo;

    private int civetType;

    private Date lastModifyTime;

    private boolean subscribed;

    private boolean acceptMsg;

    private String name;

    private String desc;

    private String img;

    private String organ;

    private String apiDomain;

    private boolean autoCreateShortcut;

    private String dialogHomeUrl;

    private String dialogHomeLightIconUrl;

    private String dialogHomeDarkIconUrl;

    private String tips;

    /**
     * Kept as a java.sql.Timestamp beside the java.util.Date lastModifyTime, and nothing here ties
     * the two together.
     */
    private Timestamp datetime;

    private List<String> typeList;

    private String sourceFlag;
}
