/*
 * Runs a lazily started local HTTP server that turns a one-time localhost link into a page that
 * auto-submits a POST form to a registered target URL. registerUrl and registerForm start the
 * server if needed, store a random nonce in nonceMap or formMap, and return a localhost link
 * carrying it. The accept loop gives each connection its own daemon thread. handleRequest looks
 * the nonce up, removes it, records its target in recentNonceTargetMap and writes the form. SSO
 * fields are computed from the session when the link is opened, while registered forms post their
 * stored fields as given. peekTargetUrlFromRedirectUrl maps a local link back to its target,
 * before or after it is served.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.HostConfig;
import com.zentaria.f914.util.tools.GenerateSign;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地 HTTP 跳转服务：
 * 为目标 URL 生成一个本地入口，访问入口时返回自动提交的 HTML 表单，
 * 以 POST 方式把 SSO 参数提交到目标 URL。
 *
 * <p>工作流程：
 * <ol>
 *   <li>调用 {@link #registerUrl(String)} 注册目标 URL，拿到本地入口 URL
 *       （形如 http://localhost:PORT/?nonce=xxx）。</li>
 *   <li>访问本地入口 → 本地服务按 nonce 查找目标，返回 HTML 自动提交表单，
 *       表单字段：Time、CivetNo、EventType、Signature、JWT。</li>
 *   <li>浏览器把表单 POST 到目标 URL。</li>
 * </ol>
 *
 * <p>服务在首次调用时懒启动，监听随机端口，服务线程为守护线程。</p>
 */
public class SsoRedirectServer {

    private static final Logger logger = LoggerFactory.getLogger(SsoRedirectServer.class);

    /** nonce -> 请求上下文（目标地址 + 事件类型） */
    private static final ConcurrentHashMap<String, SsoRequestPayload> nonceMap = new ConcurrentHashMap<>();
    /** 已使用的 nonce -> 目标地址，供 peekTargetUrlFromRedirectUrl 查询。 */
    private static final ConcurrentHashMap<String, String> recentNonceTargetMap = new ConcurrentHashMap<>();
    /** nonce -> a form with its own fields (attendance posts), served once like the SSO form. */
    private static final ConcurrentHashMap<String, SsoForm> formMap = new ConcurrentHashMap<>();

    /**
     * Stays null until the first start attempt; start() binds a new socket whenever this one is
     * null or closed, and acceptLoop reads it without locking.
     */
    private static ServerSocket serverSocket;
    /**
     * Stays 0 until a bind succeeds; every returned link is built from it.
     */
    private static int port = 0;

    /**
     * 注册一个目标 URL 并返回本地入口 URL（默认 EventType=1）。
     *
     * @param targetUrl 实际要提交到的目标 URL
     * @return 本地入口 URL，形如 http://localhost:PORT/?nonce=xxx
     */
    public static String registerUrl(String targetUrl) {
        return registerUrl(targetUrl, "1");
    }

    /**
     * Each call makes a fresh 32-character nonce (a UUID string without its four dashes), so
     * registering the same URL twice yields two separate one-time links.
     */
    public static String registerUrl(String targetUrl, String eventType) {
        // Must run before the link is built, because port is only known once the socket is bound.
        start();
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonceMap.put(nonce, new SsoRequestPayload(targetUrl, eventType));
        logger.info("[SSO] Registered nonce for target: {}", targetUrl);
        return "http://localhost:" + port + "/?nonce=" + nonce;
    }

    /** The unsigned SSO fields for an attendance post: Time (the given seconds), CivetNo, EventType, JWT. */
    public static Map<String, String> currentAttendanceContext(String eventType, long epochSeconds) {
        // Insertion order is kept, so a form registered from this map posts Time, CivetNo,
        // EventType, JWT in that order; unlike buildAutoSubmitForm, no Signature is added.
        Map<String, String> context = new LinkedHashMap<>();
        context.put("Time", String.valueOf(epochSeconds));
        context.put("CivetNo", resolveCivetNo());
        context.put("EventType", normalizeEventType(eventType));
        // The token gets the same CR/LF stripping and trim as in buildAutoSubmitForm.
        context.put("JWT", normalizeAccessToken(safe(BelieveManager.getSessionManager().getSsoAccessToken())));
        return context;
    }

    /** Registers a form with the given fields and returns the local entry URL that posts it. */
    public static String registerForm(String targetUrl, Map<String, String> fields) {
        start();
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // The fields are copied, so later changes to the caller's map do not change what is
        // posted, and the caller's iteration order is kept.
        formMap.put(nonce, new SsoForm(targetUrl, new LinkedHashMap<>(fields)));
        logger.info("[SSO] Registered form nonce for target: {} fields={}", targetUrl, fields.keySet());
        return "http://localhost:" + port + "/?nonce=" + nonce;
    }

    /**
     * Synchronized so concurrent first registrations bind only one socket; an open socket makes
     * this return at once.
     */
    private static synchronized void start() {
        if (serverSocket != null && !serverSocket.isClosed()) {
            return;
        }
        try {
            // Port 0 lets the OS pick any free port; getLocalPort then reports the real one.
            serverSocket = new ServerSocket(0);
            port = serverSocket.getLocalPort();
            Thread thread = new Thread(SsoRedirectServer::acceptLoop, "sso-redirect-server");
            // As a daemon thread, the listener never keeps the JVM running by itself.
            thread.setDaemon(true);
            thread.start();
            logger.info("[SSO] Local redirect server started on port {}", port);
        } catch (IOException e) {
            // Failure is only logged; callers still get a link built from the current port value.
            logger.error("[SSO] Failed to start local redirect server", e);
        }
    }

    private static void acceptLoop() {
        // Once the socket is closed, accept throws, the exception is swallowed, and this check
        // ends the loop on the next pass.
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                // A thread per connection keeps a slow client from blocking further accepts.
                Thread t = new Thread(() -> handleRequest(client), "sso-request-handler");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // 忽略，循环条件会在 socket 关闭后退出
            }
        }
    }

    /**
     * 处理单次 HTTP 请求：
     *  - HEAD：返回 200 空响应
     *  - 其他：按 nonce 返回自动提交 HTML 表单；nonce 无效时返回提示页面
     */
    private static void handleRequest(Socket client) {
        // Only the request line is read; headers and body are ignored, and closing the streams
        // ends the connection, matching the Connection: close header.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             OutputStream out = client.getOutputStream()) {

            // 读取请求行
            String requestLine = in.readLine();
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            // For example 'get /?nonce=ab HTTP/1.1' gives 'GET'.
            String method = requestLine.split(" ", 2)[0].trim().toUpperCase();
            String nonce = extractParam(requestLine, "nonce");
            // Looked up but not removed here, so a HEAD request does not use up the SSO nonce.
            SsoRequestPayload stored = nonce != null ? nonceMap.get(nonce) : null;

            if ("HEAD".equals(method)) {
                writeResponse(out, 200, "", "text/plain; charset=utf-8");
                return;
            }

            // Forms are checked first and taken out with remove, so a repeat request with the same
            // nonce finds nothing and falls through to the expired page.
            SsoForm form = nonce != null ? formMap.remove(nonce) : null;
            if (form != null) {
                // Kept so peekTargetUrlFromRedirectUrl can still resolve the link after it has
                // been used.
                recentNonceTargetMap.put(nonce, form.targetUrl());
                StringBuilder inputs = new StringBuilder();
                form.fields().forEach((name, value) -> inputs.append(hidden(name, value)));
                writeResponse(out, 200, "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                        + "<meta name='referrer' content='no-referrer'><title>Redirecting...</title></head><body>"
                        + "<form id='ssoForm' method='POST' accept-charset='UTF-8' action='" + escapeAttr(form.targetUrl()) + "'>"
                        + inputs + "</form><script>document.getElementById('ssoForm').submit();</script></body></html>",
                        "text/html; charset=utf-8");
                return;
            }
            String html;
            // A missing, unknown or already used nonce all end up here, still answered with status
            // 200.
            if (stored == null) {
                logger.warn("[SSO] Invalid or expired nonce: {}", nonce);
                html = "<html><body><p>Link expired or invalid. Please retry from the app.</p></body></html>";
            } else {
                // Removal makes the link single use; the target stays resolvable through
                // recentNonceTargetMap.
                nonceMap.remove(nonce);
                recentNonceTargetMap.put(nonce, stored.targetUrl());
                // The form is built now rather than at registration, so Time is the moment the
                // link is opened.
                html = buildAutoSubmitForm(stored.targetUrl(), stored.eventType());
                logger.info("[SSO] Serving auto-submit form to: {}", stored.targetUrl());
            }
            writeResponse(out, 200, html, "text/html; charset=utf-8");
        } catch (Exception e) {
            logger.error("[SSO] Error handling HTTP request", e);
        }
    }

    /** 返回自动提交 HTML 表单（EventType=1）。 */
    public static String buildPostHtml(String targetUrl) {
        return buildAutoSubmitForm(targetUrl, "1");
    }

    /** 显式传入 EventType 的自动提交 HTML 表单。 */
    public static String buildPostHtml(String targetUrl, String eventType) {
        return buildAutoSubmitForm(targetUrl, eventType);
    }

    /**
     * 从本地入口 URL 中还原目标 URL。
     */
    public static String peekTargetUrlFromRedirectUrl(String redirectUrl) {
        try {
            URI uri = URI.create(safe(redirectUrl).trim());
            String host = safe(uri.getHost()).toLowerCase();
            // Only local links are resolved; any other host, or a URI with no host, gives null.
            if (!"localhost".equals(host) && !"127.0.0.1".equals(host)) {
                return null;
            }
            String nonce = extractQueryParam(uri.getRawQuery(), "nonce");
            if (nonce == null || nonce.isEmpty()) {
                return null;
            }
            // An SSO nonce that has not been served is found here; form nonces are only found
            // after being served, through recentNonceTargetMap.
            SsoRequestPayload active = nonceMap.get(nonce);
            if (active != null) {
                return active.targetUrl();
            }
            return recentNonceTargetMap.get(nonce);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 构建自动提交的 HTML 表单：Time、CivetNo、EventType、Signature、JWT */
    private static String buildAutoSubmitForm(String targetUrl, String eventType) {
        String rawAccessToken = safe(BelieveManager.getSessionManager().getSsoAccessToken());
        String accessToken = normalizeAccessToken(rawAccessToken);
        String civetNo = resolveCivetNo();
        // Whole seconds since the epoch, e.g. 12345678 ms gives 12345.
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        String safeEventType = normalizeEventType(eventType);

        // Missing values are only logged; the form is still built and posted with empty fields.
        if (accessToken.isEmpty() || civetNo.isEmpty()) {
            logger.warn("[SSO] Missing token or civetNo. tokenEmpty={} civetNoEmpty={}",
                    accessToken.isEmpty(), civetNo.isEmpty());
        }

        // The signed text adds empty EventFrom, Location and FaceInfo and wraps the token in
        // brackets; with Time 100, CivetNo u@d, EventType 1 and token abc it is
        // Time=100&CivetNo=u@d&EventType=1&EventFrom=&Location=&FaceInfo=&MenuCode=[abc].
        String signatureTmp = "Time=" + time
                + "&CivetNo=" + civetNo
                + "&EventType=" + safeEventType
                + "&EventFrom=&Location=&FaceInfo="
                + "&MenuCode=[" + accessToken + "]";
        // The literal X1. is put in front of the value returned by GenerateSign.SHA1Encode.
        String signature = "X1." + GenerateSign.SHA1Encode(signatureTmp);

        // The no-referrer policy keeps the localhost link and its nonce from being sent to the
        // target, and the script submits the form as soon as the page loads.
        return "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='referrer' content='no-referrer'>"
                + "<title>Redirecting...</title></head><body>"
                + "<form id='ssoForm' method='POST' accept-charset='UTF-8' action='"
                + escapeAttr(targetUrl) + "'>"
                + hidden("Time", time)
                + hidden("CivetNo", civetNo)
                + hidden("EventType", safeEventType)
                + hidden("Signature", signature)
                + hidden("JWT", accessToken)
                + "</form>"
                + "<script>document.getElementById('ssoForm').submit();</script>"
                + "</body></html>";
    }

    private static String hidden(String name, String value) {
        // Name and value both sit inside single-quoted attributes, so both are escaped.
        return "<input type='hidden' name='" + escapeAttr(name) + "' value='" + escapeAttr(value) + "'>";
    }

    /** 从 GET 请求行中提取指定参数 */
    private static String extractParam(String requestLine, String param) {
        try {
            // GET /?nonce=xxx HTTP/1.1
            int q = requestLine.indexOf('?');
            // The last space comes before the protocol, so the query is the text between '?' and
            // that space; without a '?' before it, the result is null.
            int sp = requestLine.lastIndexOf(' ');
            if (q < 0 || sp < 0 || q >= sp) {
                return null;
            }
            String query = requestLine.substring(q + 1, sp);
            for (String kv : query.split("&")) {
                // Matching on param plus '=' keeps a key like nonce2 from matching nonce; if the
                // key repeats, the first one wins.
                if (kv.startsWith(param + "=")) {
                    return decodeUrlPart(kv.substring(param.length() + 1));
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String extractQueryParam(String rawQuery, String param) {
        // A null query, a null name or an empty name all give null.
        if (rawQuery == null || param == null || param.isEmpty()) {
            return null;
        }
        for (String kv : rawQuery.split("&")) {
            if (kv.startsWith(param + "=")) {
                return decodeUrlPart(kv.substring(param.length() + 1));
            }
        }
        return null;
    }

    /** 写 HTTP 响应 */
    private static void writeResponse(OutputStream out, int code, String bodyText, String contentType) throws IOException {
        byte[] body = (bodyText == null ? new byte[0] : bodyText.getBytes(StandardCharsets.UTF_8));
        // All callers here pass 200, so the ERROR reason is never written.
        String reason = (code == 200) ? "OK" : "ERROR";
        String header =
                "HTTP/1.1 " + code + " " + reason + "\r\n" +
                        "Content-Type: " + contentType + "\r\n" +
                        "Content-Length: " + body.length + "\r\n" +
                        "Cache-Control: no-store, no-cache, must-revalidate\r\n" +
                        "Pragma: no-cache\r\n" +
                        "Connection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String normalizeEventType(String eventType) {
        if (eventType == null) {
            return "1";
        }
        String trimmed = eventType.trim();
        // Null, empty or blank input becomes 1; ' 3 ' becomes 3.
        return trimmed.isEmpty() ? "1" : trimmed;
    }

    private static String decodeUrlPart(String value) {
        if (value == null) {
            return null;
        }
        try {
            // '+' decodes to a space; a malformed escape such as %zz makes decode throw, and the
            // raw text is returned instead.
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    private static String escapeAttr(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; a'b&c becomes a&#39;b&amp;c.
        return s.replace("&", "&amp;")
                .replace("'", "&#39;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String normalizeAccessToken(String accessToken) {
        // Line breaks are removed anywhere in the token, not only at the ends, so a wrapped token
        // becomes one line.
        return safe(accessToken).replace("\n", "").replace("\r", "").trim();
    }

    private static String resolveCivetNo() {
        String serverEnv = safe(BelieveManager.getSessionManager().getServerEnv()).trim().toLowerCase();
        String username = safe(BelieveManager.getSessionManager().getUsername()).trim();
        // For server env in or mx the bare JID wins; otherwise a username without '@' is joined
        // with the host domain, so alice with domain corp gives alice@corp.
        if ("in".equals(serverEnv) || "mx".equals(serverEnv)) {
            String bareJid = safe(BelieveManager.getSessionManager().getStrUserBareJid()).trim();
            if (!bareJid.isEmpty()) {
                return bareJid;
            }
            HostConfig hostConfig = BelieveManager.getSessionManager().getHostConfig();
            String domain = hostConfig == null ? "" : safe(hostConfig.getDomain()).trim();
            if (!username.isEmpty() && !domain.isEmpty() && !username.contains("@")) {
                return username + "@" + domain;
            }
        }
        // Any other env, or a case where the steps above give nothing, falls back to the trimmed
        // username, which may be empty.
        return username;
    }

    /**
     * The state for one SSO link: where to post it and the EventType it was registered with.
     */
    private record SsoRequestPayload(String targetUrl, String eventType) {
    }

    /**
     * The state for one registered form: where to post it and the exact fields to send.
     */
    private record SsoForm(String targetUrl, Map<String, String> fields) {
    }
}
