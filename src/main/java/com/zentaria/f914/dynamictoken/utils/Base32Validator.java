/*
 * Accepts non-null strings of sixteen or more A–Z, a–z, 2–7 characters.
 */
package com.zentaria.f914.dynamictoken.utils;

public class Base32Validator {
    public static boolean isValid(String code) {
        return code != null && code.matches("^[A-Za-z2-7]{16,}$");
    }
}
