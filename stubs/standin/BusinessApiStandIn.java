/*
 * Stand-in for the product's business API server: the HTTPS REST hosts of api/RetrofitClient,
 * calendar/CalendarService and the media host, served on one port for local runs and tests.
 * Routing by path suffix, host-independent; state is kept in a data folder.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point and plumbing. Replies use the envelope {resultCode, results}; routes that are not
 * served answer 501 (never 402-405, which the client takes as a logout).
 */
public final class BusinessApiStandIn {
    private static final Logger logger = LoggerFactory.getLogger(BusinessApiStandIn.class);
    static final long TOKEN_LIFETIME_SECONDS = 86400L;
    private static final String[] PREFIXES = {"ITE/", "IN/", "MX/", "AMER/", "Believe/", "believeMessage/"};
    private static final List<Route> ROUTES = new ArrayList<>();
    private static HttpServer server;
    private static ExecutorService executor;
    static Store store;
    static String mediaBase;
    /** Uploaded files are served on media.example, the host whose images the client sizes and previews. */
    static String filesBase;

    private BusinessApiStandIn() {
    }

    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private record Route(String method, String[] pattern, boolean anonymous, Handler handler) {
    }

    /** One request: normalised path, wildcard values, query, JSON or raw body and the token's user. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        final List<String> args = new ArrayList<>();
        String user;
        private JsonObject json;

        Req(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        JsonObject json() {
            if (json == null) {
                JsonElement parsed = body.length == 0 ? null : JsonParser.parseString(text());
                json = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            }
            return json;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        String str(String key) {
            return Store.str(json(), key);
        }

        String q(String key) {
            return query.getOrDefault(key, "");
        }

        String arg(int i) {
            return args.get(i);
        }

        String bearer() {
            String auth = headers.getFirst("Authorization");
            return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        }
    }

    record Reply(int status, String type, byte[] body) {
        static Reply json(JsonElement element) {
            return new Reply(200, "application/json; charset=utf-8", element.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String type, String text) {
            return new Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
        }

        /** 303 to the URL in the body (sent as Location). */
        static Reply redirect(String location) {
            return new Reply(303, "text/plain; charset=utf-8", location.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- envelope helpers

    static Reply ok(JsonObject results) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", 200);
        reply.add("results", results == null ? new JsonObject() : results);
        return Reply.json(reply);
    }

    static Reply okList(JsonArray items, String updateTime) {
        JsonObject results = new JsonObject();
        results.add("result", items);
        if (updateTime != null) {
            results.addProperty("updateTime", updateTime);
        }
        return ok(results);
    }

    /** A refusal in the envelope; resultCode stays clear of 401-405. */
    static Reply fail(int resultCode, String status, String message) {
        JsonObject results = new JsonObject();
        if (status != null) {
            results.addProperty("status", status);
        }
        results.addProperty("errorMsg", message);
        JsonObject appMsg = new JsonObject();
        appMsg.addProperty("title", "Error");
        appMsg.addProperty("body", message);
        results.add("appMsg", appMsg);
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", resultCode);
        reply.add("results", results);
        return Reply.json(reply);
    }

    private static Reply status(int http, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", http);
        reply.addProperty("message", message);
        return new Reply(http, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- routing

    /** pattern: path after the prefixes, "*" matches one segment, a trailing "**" the rest. */
    static void route(String method, String pattern, boolean anonymous, Handler handler) {
        ROUTES.add(new Route(method, pattern.split("/"), anonymous, handler));
    }

    static String normalize(String rawPath) {
        String path = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
        for (String prefix : PREFIXES) {
            if (path.regionMatches(true, 0, prefix, 0, prefix.length())) {
                path = path.substring(prefix.length());
            }
        }
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static boolean matches(String[] pattern, String[] segs, List<String> args) {
        args.clear();
        for (int i = 0; i < pattern.length; i++) {
            if ("**".equals(pattern[i])) {
                args.add(String.join("/", java.util.Arrays.copyOfRange(segs, Math.min(i, segs.length), segs.length)));
                return segs.length > i;
            }
            if (i >= segs.length) {
                return false;
            }
            if ("*".equals(pattern[i])) {
                args.add(segs[i]);
            } else if (!pattern[i].equalsIgnoreCase(segs[i])) {
                return false;
            }
        }
        return pattern.length == segs.length;
    }

    private static Reply dispatch(Req req) throws Exception {
        String[] segs = req.path.split("/");
        boolean pathKnown = false;
        for (Route route : ROUTES) {
            if (!matches(route.pattern, segs, req.args)) {
                continue;
            }
            pathKnown = true;
            String method = "HEAD".equals(req.method) ? "GET" : req.method;
            if (!route.method.equals(method)) {
                continue;
            }
            req.user = store.userForToken(req.bearer());
            if (!route.anonymous && req.user == null) {
                return status(401, "unknown or expired token");
            }
            return route.handler.handle(req);
        }
        return status(501, pathKnown ? "method not served by the stand-in" : "not served by the stand-in");
    }

    private static void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = normalize(exchange.getRequestURI().getPath());
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            Req req = new Req(method, path, parseQuery(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), in.readAllBytes());
            reply = dispatch(req);
        } catch (Exception ex) {
            logger.warn("[STANDIN] {} {} failed", method, path, ex);
            reply = status(500, String.valueOf(ex.getMessage()));
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.status() == 303) {
                exchange.getResponseHeaders().set("Location", new String(reply.body(), StandardCharsets.UTF_8));
            }
            boolean noBody = "HEAD".equals(method) || reply.body().length == 0;
            exchange.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
            if (!noBody) {
                out.write(reply.body());
            }
        } catch (Exception ex) {
            logger.warn("[STANDIN] {} {} reply failed: {}", method, path, ex.toString());
        }
        logger.info("[STANDIN] {} {} -> {}", method, path, reply.status());
        exchange.close();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Fields of a multipart/form-data body; a file part is kept as bytes under "file", its name under "file.name". */
    static Map<String, Object> multipart(Req req) {
        Map<String, Object> parts = new LinkedHashMap<>();
        String type = String.valueOf(req.headers.getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = req.body;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (filename != null) {
                parts.put(name, content);
                parts.put(name + ".name", filename);
            } else if (name != null) {
                parts.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String headers, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Starts the server; ssl null serves plain HTTP (tests only). Port 0 picks a free port.
     * homeData null takes standin/home-data.json beside the accounts file.
     */
    public static synchronized int start(int port, SSLContext ssl, Path accountsFile, Path dataDir, Path homeData)
            throws Exception {
        stop();
        Path home = homeData != null ? homeData
                : accountsFile.toAbsolutePath().getParent().resolve("standin").resolve("home-data.json");
        HttpServer created;
        if (ssl != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            created = https;
        } else {
            created = HttpServer.create(new InetSocketAddress(port), 64);
        }
        int actualPort = created.getAddress().getPort();
        String scheme = ssl != null ? "https" : "http";
        boolean defaultPort = ssl != null ? actualPort == 443 : actualPort == 80;
        String hostPort = defaultPort ? "" : ":" + actualPort;
        mediaBase = System.getProperty("standin.mediaBase", scheme + "://media-host.example" + hostPort + "/");
        filesBase = scheme + "://media.example" + hostPort + "/";
        store = new Store(accountsFile, home, dataDir, mediaBase);
        if (ROUTES.isEmpty()) {
            AccountApi.register();
            ContentApi.register();
            CalendarSipApi.register();
            SipApi.register();
        }
        executor = Executors.newFixedThreadPool(16);
        created.setExecutor(executor);
        created.createContext("/", BusinessApiStandIn::handle);
        created.start();
        server = created;
        logger.info("[STANDIN] business API stand-in on port {} ({}), data {}", actualPort, scheme, dataDir);
        return actualPort;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static SSLContext sslContext(Path keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance(keystore.toFile(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * Options as system properties or arguments (--port 443 --keystore FILE --storepass PASS
     * --accounts stubs/accounts.json --data DIR --home-data FILE); an argument wins.
     */
    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        int port = Integer.parseInt(opt(opts, "port", "443"));
        String keystore = opt(opts, "keystore", "");
        if (keystore.isEmpty()) {
            throw new IllegalArgumentException("--keystore (or -Dstandin.keystore) is required");
        }
        char[] pass = opt(opts, "storepass", "changeit").toCharArray();
        String homeData = opt(opts, "home-data", "");
        start(port, sslContext(Path.of(keystore), pass), Path.of(opt(opts, "accounts", "stubs/accounts.json")),
                Path.of(opt(opts, "data", System.getProperty("java.io.tmpdir") + File.separator + "f914-standin-data")),
                homeData.isEmpty() ? null : Path.of(homeData));
    }

    private static String opt(Map<String, String> opts, String name, String fallback) {
        return opts.getOrDefault(name, System.getProperty("standin." + name, fallback));
    }
}
