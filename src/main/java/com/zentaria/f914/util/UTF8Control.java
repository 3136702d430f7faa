package com.zentaria.f914.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/** Reads .properties bundles as UTF-8. */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        // Only the properties format is read here; class-based bundles load the default way.
        if (!"java.properties".equals(format)) {
            return super.newBundle(baseName, locale, format, loader, reload);
        }
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream stream;
        // On reload URL caching is turned off so an edited file is read fresh rather than from a
        // cached connection.
        if (reload) {
            URL url = loader.getResource(resourceName);
            if (url == null) {
                // Returning null tells ResourceBundle there is no bundle for this locale, so it
                // moves on to the next candidate.
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            stream = connection.getInputStream();
        } else {
            stream = loader.getResourceAsStream(resourceName);
        }
        if (stream == null) {
            return null;
        }
        // The UTF-8 reader lets bundle files hold non-Latin text directly; closing it also closes
        // the stream.
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }
}
