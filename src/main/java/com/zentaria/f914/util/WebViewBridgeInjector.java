/*
 * Builds a JavaScript shim that exposes allowed public methods of PublicWebViewBridge under
 * window.civetmobile, and installs it with the bridge object into a WebEngine. Method names come
 * from reflection minus EXCLUDED_METHODS. buildShim turns each name into a wrapper that looks up
 * window.__believePublicWebViewBridge on every call, so a wrapper with no bridge present does
 * nothing or falls back to navigation. inject builds the shim once and reinstalls bridge and shim
 * after every successful load, while the public injectBridgeJs installs once into the current
 * document.
 */
package com.zentaria.f914.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects a {@link PublicWebViewBridge} into a JavaFX {@link WebEngine} via two
 * mechanisms:
 *
 * <h3>1. JS ↔ Java channel ({@code __believePublicWebViewBridge})</h3>
 * The bridge object is attached as a named member on the WebEngine's
 * {@code window} object via {@link netscape.javascript.JSObject#setMember}
 * (setting {@code window.__believePublicWebViewBridge}).
 *
 * <h3>2. {@code civetmobile} JS shim</h3>
 * A JS shim is injected that creates {@code window.civetmobile}
 * (also reachable as {@code window.cm} and {@code window.cmJs}) with a wrapper
 * for every public bridge method that is not excluded, plus the
 * {@code openWebview} alias.
 *
 * <p>{@link #inject(WebEngine)} registers a listener that runs the injection
 * with {@link WebEngine#executeScript(String)} every time the load worker
 * reaches {@link Worker.State#SUCCEEDED}.
 *
 * @see PublicWebViewBridge
 */
public class WebViewBridgeInjector {

    private static final Logger log = LoggerFactory.getLogger(WebViewBridgeInjector.class);

    /**
     * The shim reads the bridge through this same constant, so both sides change together if it is
     * renamed.
     */
    private static final String NATIVE_BRIDGE_NAME = "__believePublicWebViewBridge";

    /**
     * Bridge methods that must never be exposed to JavaScript.
     */
    private static final Set<String> EXCLUDED_METHODS = new HashSet<>(Arrays.asList(
            "equals", "hashCode", "toString", "getClass", "notify", "notifyAll", "wait",
            "dispatch", "getBridgeId", "dispose", "feedback", "safeStr",
            "logBridge", "notifyUnsupported", "setOptionMenuVisible",
            "setMenuItemsVisible", "closeCurrentWebView",
            "getCurrentUserAsJson", "getFriendsInfoAsJson", "getUserInfoAsJson",
            "previewImage", "previewDocument",
            "chooseFilesAsJson", "getBelieveVersionInfoAsJson"
    ));

    /**
     * Returns a new bridge without installing it; installation waits for a load to reach SUCCEEDED
     * and repeats on each later one. Each call adds one more listener and one more bridge to the
     * same engine.
     */
    public static PublicWebViewBridge inject(WebEngine engine) {
        PublicWebViewBridge bridge = new PublicWebViewBridge(engine);
        String jsShim = buildShim(buildMethodNames(false));

        engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                injectBridgeJs(engine, bridge, jsShim);
            }
        });

        log.debug("[BelieveTrace][WebViewBridgeInjector][inject] bridgeId={} methods={}", bridge.getBridgeId(), buildMethodNames(false).size());
        return bridge;
    }

    /**
     * Installs immediately into the loaded document, using a name set that includes openExternal.
     * No listener is added, so it must be called again after a navigation.
     */
    public static void injectBridgeJs(WebEngine engine, PublicWebViewBridge bridge) {
        Set<String> methodNames = buildMethodNames(true);
        methodNames.add("openExternal");
        injectBridgeJs(engine, bridge, buildShim(methodNames));
    }

    /**
     * Sets the window member before running the shim. If window is not a JSObject, the shim still
     * runs and its wrappers then find no bridge. Script errors are logged rather than thrown, so
     * the load listener keeps working.
     */
    private static void injectBridgeJs(WebEngine engine, PublicWebViewBridge bridge, String jsShim) {
        try {
            Object windowObj = engine.executeScript("window");
            if (windowObj instanceof JSObject jsWindow) {
                jsWindow.setMember(NATIVE_BRIDGE_NAME, bridge);
            } else {
                log.warn("[BelieveTrace][WebViewBridgeInjector][injectBridgeJs] unable to resolve JS window object");
            }

            engine.executeScript(jsShim);
            log.debug("[BelieveTrace][WebViewBridgeInjector][injectBridgeJs] bridgeId={} injected", bridge.getBridgeId());
        } catch (Exception e) {
            log.error("[BelieveTrace][WebViewBridgeInjector][injectBridgeJs] inject failed bridgeId={}", bridge.getBridgeId(), e);
        }
    }

    /**
     * getMethods includes inherited public methods, which EXCLUDED_METHODS then filters out. The
     * LinkedHashSet keeps the order of getMethods and merges overloads into one name. It is
     * mutable, so callers can add names such as openExternal.
     */
    private static Set<String> buildMethodNames(boolean withOpenExternal) {
        Set<String> methodNames = Arrays.stream(PublicWebViewBridge.class.getMethods())
                .map(Method::getName)
                .filter(name -> !EXCLUDED_METHODS.contains(name))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (withOpenExternal) {
            methodNames.add("openExternal");
        }
        return methodNames;
    }

    /**
     * Builds one self-invoking script. It reuses an existing window.civetmobile, aliases it as
     * window.cm and window.cmJs, and defines flags and helpers. It then appends one wrapper per
     * name: a callback wrapper for getCurrentUser, a URL wrapper for the open-webview names, and a
     * generic wrapper for all others.
     */
    static String buildShim(Set<String> methodNames) {
        String bridgeAccessor = "window." + NATIVE_BRIDGE_NAME;
        StringBuilder wrappers = new StringBuilder();
        for (String methodName : methodNames) {
            // Routes to __believeGetCurrentUser below. That function parses getCurrentUserAsJson,
            // copies the object's own properties, adds actionId and value, then passes the result
            // to the success and deal callbacks and returns it. On error it calls getCurrentUser
            // and reports to fail.
            if ("getCurrentUser".equals(methodName)) {
                wrappers.append("cm.getCurrentUser=function(opts,success,fail,deal){")
                        .append("return __believeGetCurrentUser(opts,success,fail,deal);")
                        .append("};");
                continue;
            }
            // The payload is a string input as is, or the url, webUrl, link or message of an
            // object input; for example, {webUrl:'x'} becomes 'x'. An empty result passes the
            // input itself. Without a bridge, or when the call throws, a non-empty payload is
            // loaded via window.location.href.
            if (isOpenWebViewMethod(methodName)) {
                wrappers.append("cm.").append(methodName).append("=function(input){")
                        .append("var payload=__believeOpenUrlValue(input)||input;")
                        .append("var bridge=").append(bridgeAccessor).append(";")
                        .append("if(!bridge){if(payload){window.location.href=payload;}return;}")
                        .append("try{bridge.").append(methodName).append("(payload);}")
                        .append("catch(e){")
                        .append("if(window.console&&console.warn){console.warn('Bridge call failed: ").append(methodName).append("',e);}")
                        .append("if(payload){window.location.href=payload;}")
                        .append("}")
                        .append("};");
                continue;
            }

            // Passes no argument when called with none, otherwise only the first argument, and
            // always returns undefined. Java errors are logged to the console, not rethrown.
            wrappers.append("cm.").append(methodName).append("=function(){")
                    .append("var bridge=").append(bridgeAccessor).append(";")
                    .append("if(!bridge){return;}")
                    .append("try{")
                    .append("if(arguments.length===0){bridge.").append(methodName).append("();}")
                    .append("else{bridge.").append(methodName).append("(arguments[0]);}")
                    .append("}catch(e){if(window.console&&console.warn){console.warn('Bridge call failed: ").append(methodName).append("',e);}}")
                    .append("};");
        }

        // The final lines run after the wrappers. cm.openWebview falls back to cm.open_webview if
        // that name was wrapped. window.openWebview, unless already set, forwards to
        // cm.open_webview at call time.
        return "(function() {"
                + "  var cm = window.civetmobile = window.civetmobile || {};"
                + "  window.cm = cm;"
                + "  window.cmJs = cm;"
                + "  function __believeTrue(){return true;}"
                + "  cm.useCivet = true;"
                + "  cm.useCivetFn = __believeTrue;"
                + "  cm.useCivetValue = true;"
                + "  cm.is_civet_environment = true;"
                + "  cm.isCivetEnvironment = __believeTrue;"
                + "  cm.isBelieveEnvironment = __believeTrue;"
                + "  cm.is_environment = __believeTrue;"
                + "  function __believeHasFn(v){return typeof v==='function';}"
                + "  function __believeMergeCallbacks(opts,success,fail,deal){"
                + "    var out=(opts&&typeof opts==='object')?opts:{};"
                + "    if(__believeHasFn(success)&&!__believeHasFn(out.success)){out.success=success;}"
                + "    if(__believeHasFn(fail)&&!__believeHasFn(out.fail)){out.fail=fail;}"
                + "    if(__believeHasFn(deal)&&!__believeHasFn(out.deal)){out.deal=deal;}"
                + "    return out;"
                + "  }"
                + "  function __believeLegacy(actionId,value){"
                + "    var out={};"
                + "    if(value&&typeof value==='object'&&!Array.isArray(value)){"
                + "      for(var key in value){if(Object.prototype.hasOwnProperty.call(value,key)){out[key]=value[key];}}"
                + "    }"
                + "    out.actionId=actionId;"
                + "    out.value=value;"
                + "    return out;"
                + "  }"
                + "  function __believeGetCurrentUser(opts,success,fail,deal){"
                + "    var bridge=" + bridgeAccessor + ";"
                + "    var callbacks=__believeMergeCallbacks(opts,success,fail,deal);"
                + "    if(!bridge){if(__believeHasFn(callbacks.fail)){callbacks.fail({actionId:'getCurrentUser',error:'bridge_unavailable'});}return null;}"
                + "    try{"
                + "      var json=bridge.getCurrentUserAsJson();"
                + "      var value=(typeof json==='string')?JSON.parse(json):json;"
                + "      var legacy=__believeLegacy('getCurrentUser',value);"
                + "      if(__believeHasFn(callbacks.success)){callbacks.success(legacy);}"
                + "      if(__believeHasFn(callbacks.deal)){callbacks.deal(legacy);}"
                + "      return legacy;"
                + "    }catch(e){"
                + "      try{bridge.getCurrentUser();}catch(ignore){"
                + "        if(window.console&&typeof window.console.debug==='function'){window.console.debug('[WEBVIEW_BRIDGE] legacy_get_current_user_failed');}"
                + "      }"
                + "      if(__believeHasFn(callbacks.fail)){callbacks.fail({actionId:'getCurrentUser',error:String(e&&e.message||e)});}"
                + "      return null;"
                + "    }"
                + "  }"
                + "  function __believeOpenUrlValue(input){"
                + "    if(!input){return '';}"
                + "    if(typeof input==='string'){return input;}"
                + "    if(typeof input==='object'){"
                + "      return input.url||input.webUrl||input.link||input.message||'';"
                + "    }"
                + "    return String(input||'');"
                + "  }"
                + wrappers
                + "  cm.openWebview = cm.openWebview || cm.open_webview;"
                + "  window.openWebview = window.openWebview || function(input){return cm.open_webview(input);};"
                + "})();";
    }

    /**
     * Matching is exact and case-sensitive, so any other spelling gets the generic wrapper.
     */
    private static boolean isOpenWebViewMethod(String methodName) {
        return "open_web".equals(methodName)
                || "open_webview".equals(methodName)
                || "open_webview2".equals(methodName)
                || "open_webview_and_CloseCurrentWindow".equals(methodName);
    }
}
