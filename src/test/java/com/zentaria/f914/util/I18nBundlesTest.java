package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class I18nBundlesTest {

    /** Each language the program offers loads its own bundle, holding every key of the English one. */
    @Test
    void everyOfferedLanguageHasItsOwnTextForEveryKey() throws Exception {
        Properties english = new Properties();
        // English is read directly as the reference key set, decoded as UTF-8.
        try (InputStreamReader in = new InputStreamReader(
                I18nUtil.class.getResourceAsStream("/i18n/messages.properties"), StandardCharsets.UTF_8)) {
            english.load(in);
        }
        // The loaded bundle is a private static field, read by reflection with a null target.
        Field bundleField = I18nUtil.class.getDeclaredField("bundle");
        bundleField.setAccessible(true);
        I18nUtil util = new I18nUtil();
        try {
            for (String language : new String[] {"tw", "cn", "jp", "vn", "ta", "kn", "mx"}) {
                util.setLocale(language);
                ResourceBundle bundle = (ResourceBundle) bundleField.get(null);
                // A locale mismatch would mean a fallback bundle was loaded instead of the
                // language's own.
                assertEquals(util.getCurrentLocale(), bundle.getLocale(), language);
                for (String key : english.stringPropertyNames()) {
                    // handleGetObject checks this bundle only, not its parents, so a key present
                    // only in English fails here.
                    assertNotNull(((PropertyResourceBundle) bundle).handleGetObject(key), language + " " + key);
                    // Formats without throwing, as every lookup goes through MessageFormat.
                    util.get(key);
                }
            }
        } finally {
            // Restores English so later tests see the default bundle.
            util.setLocale("en");
        }
    }
}
