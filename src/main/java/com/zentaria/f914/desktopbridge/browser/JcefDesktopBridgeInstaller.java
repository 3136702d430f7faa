/*
 * Installs a JavaScript query channel and a page-load script injector on a JCEF client, doing
 * every JCEF call through reflection so the JCEF classes are looked up only at run time. install
 * builds a message router, gives it a proxy query handler, registers the router on the client and
 * then adds a proxy load handler. Page queries go to the kernel's dispatch, except persistent
 * subscribe requests from trusted URLs, whose callbacks join persistentCallbacks; emitEvent pushes
 * event JSON to them until JCEF cancels the query. After each main-frame load, the page URL
 * decides whether the full or the restricted script is injected.
 */
package com.zentaria.f914.desktopbridge.browser;

import com.zentaria.f914.browser.jcef.bridge.BrowserBridgeWhitelistConfig;
import com.zentaria.f914.desktopbridge.bridge.BridgeEvent;
import com.zentaria.f914.desktopbridge.bridge.DesktopBridgeKernel;
import com.zentaria.f914.desktopbridge.compat.CompatScriptLoader;
import com.zentaria.f914.desktopbridge.security.AllowedOriginPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * desktop-bridge 中立的 JCEF Bridge 安装器。
 *
 * @description 负责在桌面端注入 JS bridge，并基于请求来源动态注入 CM 兼容脚本。
 */
public class JcefDesktopBridgeInstaller {
    private static final Logger logger = LoggerFactory.getLogger(JcefDesktopBridgeInstaller.class);
    /**
     * Shared by every handler this installer creates; it answers each query that is not an
     * accepted subscription with the JSON string returned by dispatch(request, frameUrl).
     */
    private final DesktopBridgeKernel kernel = new DesktopBridgeKernel();
    /**
     * Last check in isTrustedForInjection, so it decides both which script a page gets and whether
     * its subscriptions are accepted.
     */
    private final AllowedOriginPolicy originPolicy = new AllowedOriginPolicy();
    /**
     * Copy-on-write because subscriptions are added from onQuery while emitEvent iterates; an
     * iteration sees a snapshot and never throws ConcurrentModificationException. Callbacks are
     * removed when JCEF cancels their persistent query.
     */
    private final List<Object> persistentCallbacks = new CopyOnWriteArrayList<>();

    /**
     * 给指定 CefClient 安装 bridge 通道。
     * @param cefClient JCEF CefClient 实例
     * @return 是否安装成功
     */
    public boolean install(Object cefClient) {
        if (cefClient == null) {
            return false;
        }
        try {
            // The router and the handler must both exist before anything is registered on the
            // client. Catching Throwable also turns a ClassNotFoundException or linkage error
            // (JCEF absent) into a false result instead of an exception.
            Object router = createMessageRouter();
            if (router == null) {
                logger.warn("[DESKTOP_BRIDGE] createMessageRouter failed");
                return false;
            }
            Object handler = createRouterHandler();
            if (handler == null) {
                logger.warn("[DESKTOP_BRIDGE] createRouterHandler failed");
                return false;
            }
            addRouterHandler(router, handler);
            addMessageRouterToClient(cefClient, router);
            attachLoadHandler(cefClient);
            logger.info("[DESKTOP_BRIDGE] installer attached");
            return true;
        } catch (Throwable ex) {
            logger.warn("[DESKTOP_BRIDGE] install failed", ex);
            return false;
        }
    }

    /**
     * 构建 CEF 消息路由器。
     * @return CefMessageRouter 实例
     * @throws Exception 反射异常
     */
    private Object createMessageRouter() throws Exception {
        Class<?> routerClass = Class.forName("org.cef.browser.CefMessageRouter");
        Class<?> configClass = Class.forName("org.cef.browser.CefMessageRouter$CefMessageRouterConfig");
        Object config = configClass.getDeclaredConstructor().newInstance();
        // These are the JavaScript function names pages call; if the config class lacks these
        // public fields, its own defaults stay in place.
        setFieldIfPresent(config, "jsQueryFunction", "cefQuery");
        setFieldIfPresent(config, "jsCancelFunction", "cefQueryCancel");
        Method createMethod = routerClass.getMethod("create", configClass);
        // create is static, so it is invoked with a null receiver.
        return createMethod.invoke(null, config);
    }

    /**
     * 构建 CEF 消息路由处理器。
     * @return CefMessageRouterHandler 代理实现
     * @throws Exception 反射异常
     */
    private Object createRouterHandler() throws Exception {
        Class<?> handlerInterface = Class.forName("org.cef.handler.CefMessageRouterHandler");
        // Holds the native pointer JCEF passes through setNativeRef and hands it back from
        // getNativeRef; it starts at 0 until JCEF sets it.
        AtomicLong nativeRef = new AtomicLong(0L);
        // Query ids are unique only within one router, so each handler keeps its own map.
        Map<Long, Object> persistentQueries = new ConcurrentHashMap<>();
        InvocationHandler invocationHandler = (proxy, method, args) -> {
            String methodName = method.getName();
            if ("getNativeRef".equals(methodName)) {
                return nativeRef.get();
            }
            if ("setNativeRef".equals(methodName)) {
                if (args != null && args.length > 0) {
                    // Takes the last argument, so both one-argument and multi-argument forms of
                    // setNativeRef work; values that are not numbers are ignored.
                    Object value = args[args.length - 1];
                    if (value instanceof Number number) {
                        nativeRef.set(number.longValue());
                    }
                }
                return null;
            }
            if ("onQuery".equals(methodName)) {
                return handleOnQuery(args, persistentQueries);
            }
            if ("onQueryCanceled".equals(methodName)) {
                // The boxed long query id at index 2 is removed from both the map and the shared
                // list, so emitEvent stops pushing to that callback.
                if (args != null && args.length > 2 && args[2] instanceof Long queryId) {
                    Object canceled = persistentQueries.remove(queryId);
                    if (canceled != null) {
                        persistentCallbacks.remove(canceled);
                    }
                }
                return null;
            }
            // Every other call, including equals, hashCode and toString on the proxy, gets a type
            // default: null, false or zero.
            return getDefaultValue(method.getReturnType());
        };
        return Proxy.newProxyInstance(handlerInterface.getClassLoader(), new Class[]{handlerInterface}, invocationHandler);
    }

    /**
     * 处理前端 query 请求。
     * @param args 代理方法入参
     * @return 是否已处理
     */
    private Boolean handleOnQuery(Object[] args, Map<Long, Object> persistentQueries) {
        // Fewer than six arguments are reported as not handled; the code reads the frame, query
        // id, request, persistent flag and callback from indexes 1 to 5.
        if (args == null || args.length < 6) {
            return false;
        }
        Object frame = args[1];
        // String.valueOf turns a null request into the text "null", which is not blank and
        // therefore goes to the kernel.
        String request = String.valueOf(args[3]);
        boolean persistent = args[4] instanceof Boolean && (Boolean) args[4];
        Object callback = args[5];
        String frameUrl = getUrl(frame);
        String responseJson = handlePersistentIfNeeded(request, persistent, callback, frameUrl);
        // The id is tracked only if handlePersistentIfNeeded really added the callback, so refused
        // subscriptions and other persistent queries are never entered in the cancel map.
        if (persistent && args[2] instanceof Long queryId && persistentCallbacks.contains(callback)) {
            persistentQueries.put(queryId, callback);
        }
        try {
            // success is sent once per query, also as the subscription acknowledgement; for a
            // subscribed callback emitEvent later calls success again on the same object.
            Method success = callback.getClass().getMethod("success", String.class);
            success.setAccessible(true);
            success.invoke(callback, responseJson);
            return true;
        } catch (Exception ex) {
            logger.warn("[DESKTOP_BRIDGE] callback success failed", ex);
            try {
                // Reports code -1 to the page; an error from failure itself is swallowed so
                // onQuery still returns false.
                Method failure = callback.getClass().getMethod("failure", int.class, String.class);
                failure.setAccessible(true);
                failure.invoke(callback, -1, "bridge callback failed");
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * 处理持久化订阅场景。
     * @param request 请求 JSON
     * @param persistent 是否持久回调
     * @param callback 回调对象
     * @param frameUrl 当前页面 URL
     * @return 同步响应 JSON
     */
    private String handlePersistentIfNeeded(String request, boolean persistent, Object callback, String frameUrl) {
        // Non-persistent or blank requests go straight to the kernel without JSON parsing.
        if (!persistent || StringUtils.isBlank(request)) {
            return kernel.dispatch(request, frameUrl);
        }
        try {
            JsonObject json = JsonParser.parseString(request).getAsJsonObject();
            String method = json.has("method") ? json.get("method").getAsString() : "";
            // Example: a persistent {"method":"bridge.subscribe","requestId":"7"} from a trusted
            // URL stores the callback and returns
            // {"requestId":"7","success":true,"code":"OK","message":"subscribed","data":{},"timestamp":now}.
            // From an untrusted URL the same request falls through to kernel dispatch.
            if ("bridge.subscribe".equals(method) && isTrustedForInjection(frameUrl)) {
                persistentCallbacks.add(callback);
                JsonObject ok = new JsonObject();
                ok.addProperty("requestId", json.has("requestId") ? json.get("requestId").getAsString() : "");
                ok.addProperty("success", true);
                ok.addProperty("code", "OK");
                ok.addProperty("message", "subscribed");
                ok.add("data", new JsonObject());
                ok.addProperty("timestamp", System.currentTimeMillis());
                return ok.toString();
            }
        } catch (Exception ex) {
            // Malformed JSON or a non-object request only logs at debug level and then uses the
            // kernel dispatch below.
            logger.debug("[DESKTOP_BRIDGE] persistent parse failed", ex);
        }
        return kernel.dispatch(request, frameUrl);
    }

    /**
     * 向所有订阅者推送事件。
     * @param eventName 事件名称
     * @param data 事件数据
     */
    public void emitEvent(String eventName, Object data) {
        // Skips building the event JSON when nobody is subscribed.
        if (persistentCallbacks.isEmpty()) {
            return;
        }
        String eventJson = new BridgeEvent(eventName, data).toJson();
        // Iterates a snapshot: subscribers added meanwhile miss this event, and a failing callback
        // is logged but stays in the list while the rest still receive it.
        for (Object callback : persistentCallbacks) {
            try {
                Method success = callback.getClass().getMethod("success", String.class);
                success.setAccessible(true);
                success.invoke(callback, eventJson);
            } catch (Exception ex) {
                logger.debug("[DESKTOP_BRIDGE] emitEvent callback failed", ex);
            }
        }
    }

    /**
     * Uses the first public addHandler with two or one parameters; the two-parameter form gets
     * true as its second argument. getMethods has no fixed order, so if both forms exist either
     * may be chosen.
     */
    private void addRouterHandler(Object router, Object handler) throws Exception {
        for (Method method : router.getClass().getMethods()) {
            if (!"addHandler".equals(method.getName())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 2) {
                method.setAccessible(true);
                method.invoke(router, handler, true);
                return;
            }
            if (types.length == 1) {
                method.setAccessible(true);
                method.invoke(router, handler);
                return;
            }
        }
        throw new IllegalStateException("addHandler not found");
    }

    /**
     * Registers the router through the first public single-argument addMessageRouter; without one,
     * install fails with this exception.
     */
    private void addMessageRouterToClient(Object cefClient, Object router) throws Exception {
        for (Method method : cefClient.getClass().getMethods()) {
            if ("addMessageRouter".equals(method.getName()) && method.getParameterTypes().length == 1) {
                method.setAccessible(true);
                method.invoke(cefClient, router);
                return;
            }
        }
        throw new IllegalStateException("addMessageRouter not found");
    }

    /**
     * 给 CefClient 挂载 LoadHandler，并在 onLoadEnd 时按来源注入 JS。
     * @param cefClient JCEF CefClient
     * @throws Exception 反射异常
     */
    private void attachLoadHandler(Object cefClient) throws Exception {
        // The proxy reacts only to onLoadEnd; every other load callback returns a type default, so
        // boolean callbacks answer false.
        Class<?> loadHandlerInterface = Class.forName("org.cef.handler.CefLoadHandler");
        Object loadHandlerProxy = Proxy.newProxyInstance(
                loadHandlerInterface.getClassLoader(),
                new Class[]{loadHandlerInterface},
                (proxy, method, args) -> {
                    if ("onLoadEnd".equals(method.getName())) {
                        onLoadEnd(args);
                    }
                    return getDefaultValue(method.getReturnType());
                });
        for (Method method : cefClient.getClass().getMethods()) {
            if ("addLoadHandler".equals(method.getName()) && method.getParameterTypes().length == 1) {
                method.setAccessible(true);
                method.invoke(cefClient, loadHandlerProxy);
                return;
            }
        }
        throw new IllegalStateException("addLoadHandler not found");
    }

    /**
     * loadEnd 回调中按来源把对应 JS 注入页面。
     *
     * @param args onLoadEnd 参数
     */
    private void onLoadEnd(Object[] args) {
        // Only the browser and frame arguments are read.
        if (args == null || args.length < 2) {
            return;
        }
        Object browser = args[0];
        Object frame = args[1];
        // Sub-frames are skipped so each load injects into the top document only.
        if (!isMainFrame(frame)) {
            return;
        }
        String url = getUrl(frame);
        boolean trusted = isTrustedForInjection(url);
        // If the resources failed to load, the full script is just "\n", which is blank, so
        // executeJavaScript runs nothing.
        String script = trusted ? CompatScriptLoader.fullBridgeScript() : CompatScriptLoader.restrictedBridgeScript();
        executeJavaScript(browser, script, url);
        logger.info("[DESKTOP_BRIDGE][INJECT] trusted={} url={} scriptReady={}", trusted, url, CompatScriptLoader.isReady());
    }

    /**
     * Checked in order: local bridge test page, then allow-all mode with an eligible page, then
     * the origin policy; the first match wins.
     */
    private boolean isTrustedForInjection(String url) {
        if (BrowserBridgeWhitelistConfig.isLocalBridgeTestPage(url)) {
            return true;
        }
        if (BrowserBridgeWhitelistConfig.isAllowAllEnabled() && BrowserBridgeWhitelistConfig.isEligibleWebPage(url)) {
            return true;
        }
        return originPolicy.isAllowed(url);
    }

    /**
     * A null frame or a failing isMain lookup counts as the main frame; any result that is not
     * Boolean true counts as a sub-frame.
     */
    private boolean isMainFrame(Object frame) {
        if (frame == null) {
            return true;
        }
        try {
            Method method = frame.getClass().getMethod("isMain");
            method.setAccessible(true);
            Object value = method.invoke(frame);
            return value instanceof Boolean && (Boolean) value;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Never returns null: a null frame, a null URL or a failed lookup all yield "".
     */
    private String getUrl(Object frame) {
        if (frame == null) {
            return "";
        }
        try {
            Method method = frame.getClass().getMethod("getURL");
            method.setAccessible(true);
            Object value = method.invoke(frame);
            return StringUtils.defaultString(value == null ? null : String.valueOf(value));
        } catch (Exception ignored) {
            return "";
        }
    }

    private void executeJavaScript(Object browser, String script, String url) {
        if (browser == null || StringUtils.isBlank(script)) {
            return;
        }
        try {
            Method method = browser.getClass().getMethod("executeJavaScript", String.class, String.class, int.class);
            method.setAccessible(true);
            method.invoke(browser, script, StringUtils.defaultString(url), 0);
        } catch (Exception ex) {
            logger.warn("[DESKTOP_BRIDGE] executeJavaScript failed url={}", url, ex);
        }
    }

    /**
     * Only public fields are reachable via getField; a missing field or a value of the wrong type
     * is ignored.
     */
    private void setFieldIfPresent(Object target, String fieldName, Object value) {
        try {
            Field field = target.getClass().getField(fieldName);
            field.set(target, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * A proxy method with a primitive return type cannot return null without an unboxing
     * NullPointerException, so each primitive gets its zero value.
     */
    private Object getDefaultValue(Class<?> returnType) {
        if (returnType == null || returnType == Void.TYPE) {
            return null;
        }
        if (!returnType.isPrimitive()) {
            return null;
        }
        if (returnType == Boolean.TYPE) {
            return false;
        }
        if (returnType == Byte.TYPE) {
            return (byte) 0;
        }
        if (returnType == Short.TYPE) {
            return (short) 0;
        }
        if (returnType == Integer.TYPE) {
            return 0;
        }
        if (returnType == Long.TYPE) {
            return 0L;
        }
        if (returnType == Float.TYPE) {
            return 0F;
        }
        if (returnType == Double.TYPE) {
            return 0D;
        }
        if (returnType == Character.TYPE) {
            return '\0';
        }
        return null;
    }
}
