/*
 * Reads two bundled JavaScript resources once, when the class initializes, and serves them joined
 * as the full bridge script; untrusted pages get a fixed inline stub instead. A missing or
 * unreadable resource becomes an empty string rather than an error.
 */
package com.zentaria.f914.desktopbridge.compat;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * 兼容脚本加载器。
 *
 * @description 统一读取共享 SDK 与 CM 兼容 SDK 的脚本内容。
 */
public final class CompatScriptLoader {
    /**
     * Loaded once at class initialization; each constant is "" if its resource is missing or fails
     * to read.
     */
    private static final String CORE_SCRIPT = load("/desktop-bridge/compat-sdk/believe-native-bridge.js");
    private static final String CM_SCRIPT = load("/browser/jcef/compat/js/desktop-civet-sdk.js");

    private CompatScriptLoader() {
    }

    /**
     * 获取完整兼容脚本（共享 + CM）。
     * @return JS 脚本内容
     */
    public static String fullBridgeScript() {
        // The newline keeps the last core line from running into the first CM line; with both
        // empty the result is "\n".
        return CORE_SCRIPT + "\n" + CM_SCRIPT;
    }

    /**
     * 获取受限脚本（用于不受信任的页面，所有调用均被拒绝）。
     * @return 受限 JS 脚本
     */
    public static String restrictedBridgeScript() {
        // Same object shape as the full bridge, but isAvailable returns false, invoke rejects with
        // ORIGIN_NOT_ALLOWED, and on and off do nothing.
        return "(function(window){window.BelieveNativeBridge={isAvailable:function(){return false;},getVersion:function(){return 'desktop-bridge/0.1.0-restricted';},invoke:function(){return Promise.reject({success:false,code:'ORIGIN_NOT_ALLOWED',message:'origin not allowed'});},on:function(){},off:function(){}};})(window);";
    }

    private static String load(String resourcePath) {
        try (InputStream is = CompatScriptLoader.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                return "";
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 脚本是否已成功加载。
     * @return 是否可用
     */
    public static boolean isReady() {
        // Checks only the core script; a missing CM script still counts as ready.
        return StringUtils.isNotBlank(CORE_SCRIPT);
    }
}
