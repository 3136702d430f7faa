package com.zentaria.f914.dynamictoken.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A TOTP token entry: list order id (1 = the built-in token), title, secret and period in seconds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DynamicToken {
    /**
     * An orderId of 1 marks the built-in token. seconds is the code period.
     */
    private int orderId;
    private String title;
    private String secret;
    private int seconds;
}
