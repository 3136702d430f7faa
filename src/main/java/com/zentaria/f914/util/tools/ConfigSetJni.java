package com.zentaria.f914.util.tools;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keys and service URLs kept in the native ConfigSetJni library, plus the plain file-type tables.
 * Without the library every hidden value throws IllegalStateException; the tables still work.
 */
public final class ConfigSetJni {
    private static final Logger logger = LoggerFactory.getLogger(ConfigSetJni.class);

    /**
     * Fixed once by the static initializer; a failed load is not retried while the process runs.
     */
    private static final boolean LOADED;

    static {
        boolean loaded = false;
        try {
            System.loadLibrary("ConfigSetJni");
            loaded = true;
        } catch (Throwable t) {
            logger.warn("[ConfigSetJni] native library not available: {}", t.toString());
        }
        LOADED = loaded;
    }

    public static final List<String> IMAGE_EXT = List.of("jpg", "jpeg", "png", "gif", "bmp", "webp");
    public static final List<String> WORD_EXT = List.of("doc", "docx");
    public static final List<String> EXCEL_EXT = List.of("xls", "xlsx", "csv");
    public static final List<String> PPT_EXT = List.of("ppt", "pptx");
    public static final List<String> PDF_EXT = List.of("pdf");
    /**
     * Message kinds, not file extensions.
     */
    public static final List<String> MSG_EXT = List.of("normal", "map", "audio");

    /** Preview background per type group; keys list the types of a group. */
    public static final Map<String, String> TYPE_COLOR;

    static {
        // Each key lists a whole group, so a lookup must split keys at commas; get("doc") finds
        // nothing. Types ending in "e" appear here but in no EXT list. Iteration follows insertion
        // order.
        Map<String, String> colors = new LinkedHashMap<>();
        colors.put("doc,docx,doce,docxe", "#E3ECFA");
        colors.put("xls,xlsx,xlse,xlsxe,csv", "#E2F3E8");
        colors.put("ppt,pptx,ppte,pptxe", "#FBE9E1");
        colors.put("pdf,pdfe", "#FBE3E3");
        colors.put("normal,map,audio,advertisement,announcement", "#E6F0FF");
        TYPE_COLOR = Collections.unmodifiableMap(colors);
    }

    /**
     * volatile so a value set on one thread is seen by error messages built on another.
     */
    private static volatile String believeAuthEnv;

    private ConfigSetJni() {
    }

    /** Keeps the server environment name the native side resolves its URLs for. */
    public static void setBelieveAuthWS(String env) {
        // Stored even without the library so requireLibrary can name the environment in its
        // message.
        believeAuthEnv = env;
        if (LOADED) {
            // Without the library only the name is kept; the native side never sees it.
            nativeSetBelieveAuthWS(env);
        }
    }

    /**
     * Every getter checks first, turning a missing library into IllegalStateException rather than
     * UnsatisfiedLinkError from the native call.
     */
    public static String getKEY() {
        requireLibrary("KEY");
        return nativeGetKEY();
    }

    public static String getAESKEY() {
        requireLibrary("AESKEY");
        return nativeGetAESKEY();
    }

    public static String getZSF_DES() {
        requireLibrary("ZSF_DES");
        return nativeGetZSF_DES();
    }

    public static String getZSF_ENCRYPT_KEY() {
        requireLibrary("ZSF_ENCRYPT_KEY");
        return nativeGetZSF_ENCRYPT_KEY();
    }

    public static String getZSF_NEW_WS() {
        requireLibrary("ZSF_NEW_WS");
        return nativeGetZSF_NEW_WS();
    }

    public static String getMediaURl() {
        requireLibrary("MediaURl");
        return nativeGetMediaURl();
    }

    public static String getQrCodeUrl() {
        requireLibrary("QrCodeUrl");
        return nativeGetQrCodeUrl();
    }

    public static String getFeedbackURl() {
        requireLibrary("FeedbackURl");
        return nativeGetFeedbackURl();
    }

    public static String getDesktopAppDownURl() {
        requireLibrary("DesktopAppDownURl");
        return nativeGetDesktopAppDownURl();
    }

    public static String getPrivacyPolicyUrl() {
        requireLibrary("PrivacyPolicyUrl");
        return nativeGetPrivacyPolicyUrl();
    }

    public static String getUserProtocolUrl() {
        requireLibrary("UserProtocolUrl");
        return nativeGetUserProtocolUrl();
    }

    public static String getTutorialguildUrl() {
        requireLibrary("TutorialguildUrl");
        return nativeGetTutorialguildUrl();
    }

    public static String getChannelHistoryBaseUrl() {
        requireLibrary("ChannelHistoryBaseUrl");
        return nativeGetChannelHistoryBaseUrl();
    }

    public static String getServerHost() {
        requireLibrary("ServerHost");
        return nativeGetServerHost();
    }

    public static String getSubscribeHost() {
        requireLibrary("SubscribeHost");
        return nativeGetSubscribeHost();
    }

    /**
     * env appears as null in the message when setBelieveAuthWS was never called.
     */
    private static void requireLibrary(String name) {
        if (!LOADED) {
            throw new IllegalStateException("ConfigSetJni native library is not loaded; " + name
                    + " is unavailable (env=" + believeAuthEnv + ")");
        }
    }

    /**
     * Bound from the library loaded in the static block; each name must match a symbol it exports.
     */
    private static native void nativeSetBelieveAuthWS(String env);

    private static native String nativeGetKEY();

    private static native String nativeGetAESKEY();

    private static native String nativeGetZSF_DES();

    private static native String nativeGetZSF_ENCRYPT_KEY();

    private static native String nativeGetZSF_NEW_WS();

    private static native String nativeGetMediaURl();

    private static native String nativeGetQrCodeUrl();

    private static native String nativeGetFeedbackURl();

    private static native String nativeGetDesktopAppDownURl();

    private static native String nativeGetPrivacyPolicyUrl();

    private static native String nativeGetUserProtocolUrl();

    private static native String nativeGetTutorialguildUrl();

    private static native String nativeGetChannelHistoryBaseUrl();

    private static native String nativeGetServerHost();

    private static native String nativeGetSubscribeHost();
}
