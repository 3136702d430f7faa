/*
 * Keeps one 60-second timeout for both OkHttp clients and plain URLConnections so both HTTP paths
 * time out alike. newClient builds from newBuilder, and callers can add to the builder before
 * building.
 */
package com.zentaria.f914.api;

import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class BusinessApiHttpClient {

    public static final long TIMEOUT_SECONDS = 60L;
    /**
     * 60 seconds becomes 60000 milliseconds; the int cast fits URLConnection's int-millisecond
     * setters.
     */
    public static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS);

    private BusinessApiHttpClient() {
    }

    public static OkHttpClient newClient() {
        return newBuilder().build();
    }

    public static OkHttpClient.Builder newBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
    }

    public static void applyTimeouts(URLConnection connection) {
        if (connection == null) {
            return;
        }
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
    }
}
