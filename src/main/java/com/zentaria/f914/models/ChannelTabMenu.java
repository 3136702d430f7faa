/*
 * A Lombok data node for a channel tab menu; entries nest through subMenus to form a tree.
 */
package com.zentaria.f914.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor follows field declaration order, so reordering or adding fields changes
 * its parameter list.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChannelTabMenu {
    private String tabId;
    private String label;
    private String actionType;
    private String actionData;

    @Deprecated
    private String icon;

    private List<ChannelTabMenu> subMenus;

    /**
     * A boxed Double, so it can be null.
     */
    private Double parentMenuIndex;

    private String publicId;
    private String lightIconUrl;
    private String darkIconUrl;

    // 本地圖示路徑
    private String lightIconLocalPath;
    private String darkIconLocalPath;

    private long updateTime;
    private Double menuIndex;
}
