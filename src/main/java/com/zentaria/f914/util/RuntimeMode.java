/*
 * The mode is resolved once during class initialization and logged; current, isDevelopment and
 * isProduction only read the cached MODE.
 */
package com.zentaria.f914.util;

import java.io.File;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 啟動期一次解析，避免各處重複判定 dev/prod。
 * dev: classes 位於編譯輸出目錄（target/classes, build/classes, out/production 等）；
 * prod: 其他所有情況
 */
@SuppressWarnings("all")
public final class RuntimeMode {

    private static final Logger logger = LoggerFactory.getLogger(RuntimeMode.class);

    public enum Mode {DEVELOPMENT, PRODUCTION}

    /**
     * Computed in the static initializer, so detection and its log line happen the first time the
     * class is touched.
     */
    private static final Mode MODE = compute();

    private RuntimeMode() {
    }

    public static Mode current() {
        return MODE;
    }

    public static boolean isDevelopment() {
        return MODE == Mode.DEVELOPMENT;
    }

    public static boolean isProduction() {
        return MODE == Mode.PRODUCTION;
    }

    /**
     * Any failure, including a null code source, a null location or URI conversion errors, falls
     * back to PRODUCTION.
     */
    private static Mode compute() {
        try {
            URL loc = RuntimeMode.class.getProtectionDomain().getCodeSource().getLocation();
            if (loc == null) {
                return Mode.PRODUCTION;
            }
            // toURI() 會 decode %20 等跳脫序列，再將分隔符統一為 '/' 以便跨平台比對。
            String path = new File(loc.toURI()).getCanonicalPath().replace('\\', '/').toLowerCase();
            // This is a substring test on the lowercased canonical path: "C:\Proj\Target\Classes"
            // becomes "c:/proj/target/classes" and matches.
            boolean dev = path.contains("/target/classes")
                    || path.contains("/target/test-classes")
                    || path.contains("/build/classes")
                    || path.contains("/out/production")
                    || path.contains("/out/test");
            logger.info("[RuntimeMode] codeSource={}, mode={}", path, dev ? "DEVELOPMENT" : "PRODUCTION");
            return dev ? Mode.DEVELOPMENT : Mode.PRODUCTION;
        } catch (Exception e) {
            logger.warn("[RuntimeMode] failed to detect, assume PRODUCTION", e);
            return Mode.PRODUCTION;
        }
    }
}
