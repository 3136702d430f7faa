package com.zentaria.f914.browser.attendance;

import com.zentaria.f914.util.tools.GenerateSign;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the attendance form: the SSO fields (Time, CivetNo, EventType, JWT) with the location
 * added, signed like the SSO form but with Location filled in.
 */
public final class AttendanceLocationPayloadFactory {

    public Map<String, String> create(Map<String, String> context, double latitude, double longitude) {
        String time = field(context, "Time");
        String civetNo = field(context, "CivetNo");
        String eventType = field(context, "EventType");
        String token = field(context, "JWT");
        // The root locale keeps a dot as decimal separator. With six places, 31.2 and 121.5 become
        // "31.200000,121.500000".
        String location = String.format(Locale.ROOT, "%.6f,%.6f", latitude, longitude);
        // The signed text also holds EventFrom, FaceInfo and the bracketed token as MenuCode, none
        // of which are posted. Changing any name, order or value changes the signature.
        String signed = "Time=" + time
                + "&CivetNo=" + civetNo
                + "&EventType=" + eventType
                + "&EventFrom=&Location=" + location + "&FaceInfo="
                + "&MenuCode=[" + token + "]";
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("Time", time);
        fields.put("CivetNo", civetNo);
        fields.put("EventType", eventType);
        fields.put("Location", location);
        fields.put("Signature", "X1." + GenerateSign.SHA1Encode(signed));
        fields.put("JWT", token);
        return fields;
    }

    private static String field(Map<String, String> context, String key) {
        String value = context == null ? null : context.get(key);
        // A missing context or key becomes an empty string, so the form is always built.
        return value == null ? "" : value;
    }
}
