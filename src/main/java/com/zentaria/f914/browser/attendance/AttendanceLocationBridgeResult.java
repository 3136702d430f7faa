package com.zentaria.f914.browser.attendance;

/**
 * A location outcome that an attendance page reported through the bridge for one flow: either
 * coordinates or one of the codes denied, unavailable, timeout, unknown.
 */
public record AttendanceLocationBridgeResult(
        String browserId,
        String pageUrl,
        String flowId,
        boolean success,
        double latitude,
        double longitude,
        String errorCode) {

    public static AttendanceLocationBridgeResult success(String browserId, String pageUrl, String flowId,
                                                         double latitude, double longitude) {
        // errorCode is null on success.
        return new AttendanceLocationBridgeResult(browserId, pageUrl, flowId, true, latitude, longitude, null);
    }

    public static AttendanceLocationBridgeResult failure(String browserId, String pageUrl, String flowId, String errorCode) {
        // Coordinates are NaN on failure, so reading them without checking success gives no usable
        // position.
        return new AttendanceLocationBridgeResult(browserId, pageUrl, flowId, false, Double.NaN, Double.NaN, errorCode);
    }
}
