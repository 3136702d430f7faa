/*
 * Turns location and route requests into map web page URLs, opens them in the external browser
 * through BrowserUtils.openLink and reports the URL used. showLocation prefers an explicit URL,
 * then coordinates, then an address search; navigation builds driving directions from coordinates
 * or from addresses; getLocation only echoes its inputs. Each method reports success as true.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.util.BaiduMapViewFactory;
import com.zentaria.f914.util.BrowserUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MapNativeService {

    /**
     * If url, coordinates and address are all unusable, nothing is opened and targetUrl is ""
     * while success is still true.
     */
    public Map<String, Object> showLocation(String url, String latitude, String longitude, String address) {
        String target = StringUtils.trimToEmpty(url);
        // Both values must parse, e.g. latitude "39.9" with longitude "abc" falls through to the
        // address search.
        if (StringUtils.isBlank(target) && isNumeric(latitude) && isNumeric(longitude)) {
            target = BaiduMapViewFactory.buildExternalMapUrl(Double.parseDouble(latitude), Double.parseDouble(longitude));
        }
        if (StringUtils.isBlank(target) && StringUtils.isNotBlank(address)) {
            target = "https://map.baidu.com/search/" + encode(address);
        }
        if (StringUtils.isNotBlank(target)) {
            BrowserUtils.openLink(target);
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("targetUrl", target);
        return out;
    }

    public Map<String, Object> navigation(
            String fromLat,
            String fromLng,
            String toLat,
            String toLng,
            String fromAddress,
            String toAddress
    ) {
        String target;
        // All four values must parse; they are joined as given without encoding, e.g.
        // "39.9","116.4" gives origin=39.9,116.4.
        if (isNumeric(fromLat) && isNumeric(fromLng) && isNumeric(toLat) && isNumeric(toLng)) {
            target = "https://api.map.baidu.com/direction?origin=" + fromLat + "," + fromLng
                    + "&destination=" + toLat + "," + toLng
                    + "&mode=driving&output=html&src=BelieveDesktop";
        } else {
            // If any coordinate is missing, the address form is used, with fixed default labels
            // for a blank origin or destination.
            String origin = StringUtils.defaultIfBlank(fromAddress, "我的位置");
            String dest = StringUtils.defaultIfBlank(toAddress, "目的地");
            target = "https://map.baidu.com/direction?origin=" + encode(origin)
                    + "&destination=" + encode(dest);
        }
        BrowserUtils.openLink(target);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("targetUrl", target);
        return out;
    }

    /**
     * No lookup happens; result repeats address, and null inputs become "".
     */
    public Map<String, Object> getLocation(String latitude, String longitude, String address) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("latitude", StringUtils.defaultString(latitude));
        out.put("longitude", StringUtils.defaultString(longitude));
        out.put("address", StringUtils.defaultString(address));
        out.put("result", StringUtils.defaultString(address));
        return out;
    }

    /**
     * Accepts anything Double.parseDouble accepts after trimming, such as "1e3", "NaN" or
     * "Infinity".
     */
    private boolean isNumeric(String value) {
        String v = StringUtils.trimToEmpty(value);
        if (StringUtils.isBlank(v)) return false;
        try {
            Double.parseDouble(v);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Null becomes "" before form encoding, so spaces come out as "+".
     */
    private String encode(String value) {
        return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }
}
