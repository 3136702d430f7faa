package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.network.DynamicPortManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/** Pages served by the app service host of the current region. */
public final class BelieveAppUrlSupport {

    private static final String SIP_REQUEST_ACCOUNT_GUIDE_PATH = "believeSip/requestAccountGuide";

    private BelieveAppUrlSupport() {
    }

    /** @throws IllegalStateException when the region has no app service host */
    public static String buildSipRequestAccountGuideUrl() {
        String host = DynamicPortManager.resolveSignServiceHostForCurrentRegion();
        if (StringUtils.isBlank(host)) {
            throw new IllegalStateException("App service host unknown for the current region");
        }
        String base = host.endsWith("/") ? host : host + "/";
        // A blank session language falls back to "en". The value is URL-encoded so spaces or "&"
        // cannot break the query.
        String lang = StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getCurApiLanguage(), "en");
        return base + SIP_REQUEST_ACCOUNT_GUIDE_PATH + "?lang=" + URLEncoder.encode(lang, StandardCharsets.UTF_8);
    }
}
