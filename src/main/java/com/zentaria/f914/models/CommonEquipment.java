package com.zentaria.f914.models;

import lombok.Data;

/**
 * A device the account logged in from (login history entry).
 */
@Data
public class CommonEquipment {
    private String osName;
    private String model;
    private String creatTime;
}
