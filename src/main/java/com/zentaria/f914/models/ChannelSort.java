/*
 * A Lombok data record of one channel sort entry and its order.
 */
package com.zentaria.f914.models;

import lombok.Data;

@Data
public class ChannelSort {
    private int sortId;
    private String name;
    private int orderIndex;
    private String syncedAt;
}
