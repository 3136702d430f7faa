/*
 * Loads the vi_VN variant of the i18n/messages resource bundle through a UTF8Control and prints
 * the value, or a not-found message, for each of two keys.
 */
package com.zentaria.f914.test;

import com.zentaria.f914.util.UTF8Control;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18nUTF8Test {

    public static void main(String[] args) {
        try {
            // 設置測試語言環境
            Locale locale = new Locale("vi", "VN");
            // getBundle throws MissingResourceException when no bundle can be found. The catch
            // below prints that exception.
            ResourceBundle bundle = ResourceBundle.getBundle("i18n/messages", locale, new UTF8Control());

            // 從越南文屬性檔中讀取兩個鍵
            String[] keys = {"usernameLongS", "selectServer"};

            // 測試讀取並輸出鍵和值
            for (String key : keys) {
                // containsKey also checks parent bundles, so a key present only in a fallback
                // bundle still counts as found here.
                if (bundle.containsKey(key)) {
                    System.out.println(key + " = " + bundle.getString(key));
                } else {
                    System.out.println(key + " 不存在");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
