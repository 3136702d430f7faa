/*
 * Creates an FXMLLoader already holding the "i18n/messages" bundle for the locale that is current
 * when the loader is constructed, read through UTF8Control.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

public final class LocalizedFxmlLoader extends FXMLLoader {

    public LocalizedFxmlLoader(URL location) {
        super(location, currentResources());
    }

    private static ResourceBundle currentResources() {
        // The bundle is looked up once per loader, so a later locale change needs a new loader.
        return ResourceBundle.getBundle(
                "i18n/messages",
                BelieveManager.getI18nUtil().getCurrentLocale(),
                new UTF8Control());
    }
}
