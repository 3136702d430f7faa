/*
 * Builds Retrofit instances for named environments and caches them in one shared map, keyed by a
 * prefix, the environment, the resolved base URL and, for most entry points, the header-map hash
 * and effective timeouts. Environment ids are normalized against a static URL table or
 * DynamicPortManager settings and fall back to "prod". getClient takes the dynamic base URL first,
 * getStaticClient takes the table first, and the subscribe-host client follows the current region.
 * Each OkHttpClient chains a logging interceptor, an optional header/auth interceptor that may
 * retry once after a refresh, common version headers and an access-log interceptor. Cached entries
 * stay until clearCache or clearAllCaches removes them.
 */
package com.zentaria.f914.api;

import com.zentaria.f914.network.DynamicPortManager;
import com.zentaria.f914.util.DesktopOperatingSystemVersion;
import com.zentaria.f914.util.OAuthTokenRefreshManager;
import com.zentaria.f914.util.SafeValidateAccountPoller;
import com.zentaria.f914.version.BuildVersion;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static final Logger logger = LoggerFactory.getLogger(RetrofitClient.class);
    /**
     * Access events go to a separately named logger, so the logging configuration can route or
     * silence them apart from the class logger.
     */
    private static final Logger apiAccessLogger = LoggerFactory.getLogger("API_ACCESS");
    private static final String DEFAULT_ENV = "prod";
    private static final String DEFAULT_API_VERSION = "1.2";
    private static final String DESKTOP_DEVICE = "Desktop";
    /**
     * Keys start with "dynamic|", "subscribe|" or "static|" and carry the environment between
     * pipes, which is the segment clearCache matches on.
     */
    private static final Map<String, Retrofit> retrofitCache = new ConcurrentHashMap<>();

    /**
     * Unmodifiable after the static block; several ids deliberately share the same Believe URL.
     */
    private static final Map<String, String> ENV_URL_MAP;

    static {
        Map<String, String> envMap = new HashMap<>();
        envMap.put(DEFAULT_ENV, "https://admin-gateway.example/Believe/");
        envMap.put("vn", "https://admin-gateway.example/Believe/");
        envMap.put("ite", "https://admin-gateway.example/ITE/Believe/");
        envMap.put("in", "https://admin-gateway.example/IN/Believe/");
        envMap.put("mx", "https://admin-gateway.example/MX/Believe/");
        envMap.put("sso", "https://sso.example/");
        envMap.put("civetinterface", "https://interface-gateway.example/");
        envMap.put("believeoa", "https://oa-portal.example/");
        envMap.put("believemessage", "https://admin-gateway.example/believeMessage/");
        ENV_URL_MAP = Collections.unmodifiableMap(envMap);
    }

    /**
     * Only static entry points exist, so no instances are created.
     */
    private RetrofitClient() {
    }

    /**
     * Retrieves a cached Retrofit instance for the environment and its resolved base URL.
     *
     * @param env the environment
     * @return the Retrofit instance
     */
    public static Retrofit getClient(String env) {
        // Lookup keys cover only the environment and base URL, so these clients carry no custom
        // headers and use the fixed 60-second timeouts of the two-argument createRetrofit.
        String resolvedEnv = resolveEnvOrDefault(env);
        String baseUrl = resolveDynamicBaseUrl(resolvedEnv);
        String cacheKey = "dynamic|" + resolvedEnv + "|" + baseUrl;
        return retrofitCache.computeIfAbsent(cacheKey, key -> createRetrofit(baseUrl, resolvedEnv));
    }

    /**
     * Builds a client without header injection or auth handling, and it does no HTTP logging
     * (level NONE). The version-header interceptor precedes the access interceptor, so the logged
     * request already carries appver, apiver, device and osVersion.
     */
    private static Retrofit createRetrofit(String baseUrl, String resolvedEnv) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor()
                        .setLevel(HttpLoggingInterceptor.Level.NONE))
                .addInterceptor(chain -> chain.proceed(withCommonVersionHeaders(chain.request())))
                .addInterceptor(apiAccessInterceptor(resolvedEnv))
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Retrieves Retrofit with specific headers
     *
     * @param env     the environment
     * @param headers The request headers
     * @return the Retrofit instance
     */
    public static Retrofit getClient(String env, Map<String, String> headers) {
        // Zero timeouts are turned into 60 seconds by resolveTimeoutSeconds.
        return getClient(env, headers, 0L, 0L, 0L);
    }

    public static Retrofit getClient(String env, Map<String, String> headers,
                                     long connectTimeoutSeconds, long readTimeoutSeconds, long writeTimeoutSeconds) {
        // A null header map is treated as empty, so no header interceptor is installed.
        Map<String, String> safeHeaders = headers == null ? Collections.emptyMap() : headers;
        String resolvedEnv = resolveEnvOrDefault(env);
        String baseUrl = resolveDynamicBaseUrl(resolvedEnv);
        long effectiveConnectTimeoutSeconds = resolveTimeoutSeconds(connectTimeoutSeconds);
        long effectiveReadTimeoutSeconds = resolveTimeoutSeconds(readTimeoutSeconds);
        long effectiveWriteTimeoutSeconds = resolveTimeoutSeconds(writeTimeoutSeconds);
        // Timeouts enter the key after resolution, so passing 0 or 60 yields the same key suffix
        // "|60|60|60" and the same cached client.
        String cacheKey = "dynamic|" + resolvedEnv + "|" + baseUrl + "|" + safeHeaders.hashCode()
                + "|" + effectiveConnectTimeoutSeconds + "|" + effectiveReadTimeoutSeconds + "|" + effectiveWriteTimeoutSeconds;
        return retrofitCache.computeIfAbsent(cacheKey, key ->
                createRetrofit(baseUrl, resolvedEnv, safeHeaders, effectiveConnectTimeoutSeconds,
                        effectiveReadTimeoutSeconds, effectiveWriteTimeoutSeconds));
    }

    /**
     * Subscribe/voice-control API policy: use the current region's dynamic subscribeHost,
     * falling back to the static interface host when none is configured.
     *
     * - prod/tw/empty region => prod env policy
     * - other region(s) => that region's env policy
     */
    public static Retrofit getCurrentSubscribeHostClient(Map<String, String> headers) {
        // Zero timeouts become the 60-second default.
        return getCurrentSubscribeHostClient(headers, 0L, 0L, 0L);
    }

    public static Retrofit getCurrentSubscribeHostClient(Map<String, String> headers, long connectTimeoutSeconds,
                                                         long readTimeoutSeconds, long writeTimeoutSeconds) {
        Map<String, String> safeHeaders = headers == null ? Collections.emptyMap() : headers;
        // The env here only labels logs and selects the anonymous-path policy; the base URL comes
        // from the region's subscribe host, not from the env table.
        String resolvedEnv = resolveCurrentRegionEnvForPolicy();
        String baseUrl = resolveCurrentSubscribeHostBaseUrl();
        long effectiveConnectTimeoutSeconds = resolveTimeoutSeconds(connectTimeoutSeconds);
        long effectiveReadTimeoutSeconds = resolveTimeoutSeconds(readTimeoutSeconds);
        long effectiveWriteTimeoutSeconds = resolveTimeoutSeconds(writeTimeoutSeconds);
        String cacheKey = "subscribe|" + resolvedEnv + "|" + baseUrl + "|" + safeHeaders.hashCode()
                + "|" + effectiveConnectTimeoutSeconds + "|" + effectiveReadTimeoutSeconds + "|" + effectiveWriteTimeoutSeconds;
        return retrofitCache.computeIfAbsent(cacheKey, key ->
                createRetrofit(baseUrl, resolvedEnv, safeHeaders, effectiveConnectTimeoutSeconds,
                        effectiveReadTimeoutSeconds, effectiveWriteTimeoutSeconds));
    }

    /**
     * Example: "ITE" becomes "ite", which is in the table and is returned; "xx" with no table
     * entry and no dynamic setting logs a warning and yields "prod". Null and blank input also
     * yield "prod".
     */
    private static String resolveEnvOrDefault(String env) {
        String normalized = env == null ? "" : env.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            logger.warn("[RETROFIT_ENV] env is blank, fallback to {}", DEFAULT_ENV);
            return DEFAULT_ENV;
        }
        // A dynamic setting alone is enough to accept an id, so environments absent from
        // ENV_URL_MAP can still be used.
        if (ENV_URL_MAP.containsKey(normalized) || DynamicPortManager.hasSettingForEnvId(normalized)) {
            return normalized;
        }
        logger.warn("[RETROFIT_ENV] unknown env='{}', fallback to {}", normalized, DEFAULT_ENV);
        return DEFAULT_ENV;
    }

    /**
     * A null region becomes "" and, like "tw", maps to "prod"; other regions are lowercased and
     * kept only if known to the table or to dynamic settings, otherwise "prod".
     */
    private static String resolveCurrentRegionEnvForPolicy() {
        String region = StringUtils.defaultString(DynamicPortManager.resolveCurrentRegionId()).trim();
        if (StringUtils.isBlank(region) || "tw".equalsIgnoreCase(region)) {
            return DEFAULT_ENV;
        }
        if ("ITE".equalsIgnoreCase(region)) {
            return "ite";
        }
        String normalized = region.toLowerCase(Locale.ROOT);
        // The table lookup uses the lowercased id, while the dynamic-setting check receives the
        // region in its original case.
        if (ENV_URL_MAP.containsKey(normalized) || DynamicPortManager.hasSettingForEnvId(region)) {
            return normalized;
        }
        return DEFAULT_ENV;
    }

    /**
     * Retrofit rejects base URLs that do not end in "/", so the dynamic host gets a trailing slash
     * appended when it lacks one.
     */
    private static String resolveCurrentSubscribeHostBaseUrl() {
        String baseUrl = DynamicPortManager.resolveSubscribeHostForCurrentRegion();
        if (StringUtils.isNotBlank(baseUrl)) {
            logger.info("[RETROFIT_ENV] use dynamic subscribeHost env={} baseUrl={}",
                    DynamicPortManager.resolveCurrentRegionId(), baseUrl);
            return StringUtils.appendIfMissing(baseUrl, "/");
        }
        // Hard fallback for environments that did not configure dynamic setting.
        String fallback = ENV_URL_MAP.get("civetinterface");
        logger.info("[RETROFIT_ENV] use static subscribeHost fallback env={} baseUrl={}",
                DynamicPortManager.resolveCurrentRegionId(), fallback);
        return fallback;
    }

    private static Retrofit createRetrofit(String baseUrl, Map<String, String> headers) {
        // Uses the label "unknown" as env, which then feeds anonymous-path checks and access logs,
        // and default timeouts.
        return createRetrofit(baseUrl, "unknown", headers, 0L, 0L, 0L);
    }

    /**
     * Builds the full client with BASIC HTTP logging. Interceptors run in the order added:
     * logging, then optional headers/auth, then version headers, then access logging.
     */
    private static Retrofit createRetrofit(String baseUrl, String resolvedEnv, Map<String, String> headers,
                                           long connectTimeoutSeconds, long readTimeoutSeconds, long writeTimeoutSeconds) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor()
                        .setLevel(HttpLoggingInterceptor.Level.BASIC))
                .retryOnConnectionFailure(true);

        // Non-positive values become 60 seconds, so direct callers passing zeros still get the
        // default.
        clientBuilder.connectTimeout(resolveTimeoutSeconds(connectTimeoutSeconds), TimeUnit.SECONDS);
        clientBuilder.readTimeout(resolveTimeoutSeconds(readTimeoutSeconds), TimeUnit.SECONDS);
        clientBuilder.writeTimeout(resolveTimeoutSeconds(writeTimeoutSeconds), TimeUnit.SECONDS);

        // An empty header map installs no auth handling at all, so no token checks, refreshes or
        // retries happen for such clients.
        if (headers != null && !headers.isEmpty()) {
            clientBuilder.addInterceptor(chain -> {
                var original = chain.request();
                var requestBuilder = original.newBuilder();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String headerValue = entry.getValue();
                    if ("Authorization".equalsIgnoreCase(entry.getKey())) {
                        // On paths the dynamic policy marks anonymous for this env, the
                        // Authorization header is left out entirely.
                        if (DynamicPortManager.isAnonymousApiPath(resolvedEnv, original.url().encodedPath())) {
                            continue;
                        }
                        // The configured value is handed to the token manager, and its result
                        // replaces it for this request.
                        headerValue = OAuthTokenRefreshManager.resolveAuthorizationHeader(original, headerValue);
                        if (StringUtils.isBlank(headerValue)) {
                            // The access interceptor sits later in the chain and never sees this
                            // request, so the block is logged here with status -1 before failing
                            // the call.
                            logApiAccess("blocked_missing_token", resolvedEnv, original, null, 0L,
                                    "authConfigured=true authFinal=blank");
                            throw new IOException("Missing Authorization bearer token for protected API");
                        }
                    }
                    // header() replaces any same-named header already set on the Retrofit call, so
                    // configured headers take precedence.
                    requestBuilder.header(entry.getKey(), headerValue);
                }
                var request = requestBuilder.build();
                var response = chain.proceed(request);
                // A rejected token is reported to the poller with the HTTP status and the response
                // is returned unchanged, without any retry.
                if (OAuthTokenRefreshManager.isTokenRejected(request, response)) {
                    SafeValidateAccountPoller.handleTokenRejected(response.code());
                    return response;
                }
                // Only responses the token manager marks as retryable after an unauthorized result
                // proceed to a refresh.
                if (!OAuthTokenRefreshManager.shouldRetryAfterUnauthorized(request, response)) {
                    return response;
                }
                var refreshedAuthorization = OAuthTokenRefreshManager.refreshAuthorizationHeaderAfterUnauthorized(
                        request, request.header("Authorization"));
                // The call is retried only when refresh produced a non-null value different from
                // the token just sent; otherwise the original response is returned.
                if (refreshedAuthorization != null
                        && !refreshedAuthorization.equals(request.header("Authorization"))) {
                    // The first response is closed before calling proceed again so its connection
                    // is released. The retried response is returned without further checks, so
                    // each call is retried at most once.
                    response.close();
                    return chain.proceed(request.newBuilder()
                            .header("Authorization", refreshedAuthorization)
                            .build());
                }
                return response;
            });
        }
        // Both interceptors run inside the header interceptor, so a retry again gets version
        // headers and a second access-log entry.
        clientBuilder.addInterceptor(chain -> chain.proceed(withCommonVersionHeaders(chain.request())));
        clientBuilder.addInterceptor(apiAccessInterceptor(resolvedEnv));

        OkHttpClient client = clientBuilder.build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Retrieves a Retrofit instance that prefers the static base URL table for the environment,
     * consulting dynamic settings only for environments missing from it.
     *
     * @param env the environment id
     * @return the Retrofit instance
     */
    public static Retrofit getStaticClient(String env, Map<String, String> headers) {
        // These clients always use 60-second timeouts, so the key omits timeouts.
        Map<String, String> safeHeaders = headers == null ? Collections.emptyMap() : headers;
        String resolvedEnv = resolveEnvOrDefault(env);
        String baseUrl = resolveStaticBaseUrl(resolvedEnv);

        String cacheKey = "static|" + resolvedEnv + "|" + baseUrl + "|" + safeHeaders.hashCode();
        return retrofitCache.computeIfAbsent(cacheKey, key ->
                createRetrofit(baseUrl, resolvedEnv, safeHeaders, 0L, 0L, 0L));
    }

    /**
     * Convenience overload for callers without custom headers.
     */
    public static Retrofit getStaticClient(String env) {
        // An empty map means no header interceptor, so no Authorization handling.
        return getStaticClient(env, Collections.emptyMap());
    }

    /**
     * Dynamic settings win here; the static table is consulted only when none exist for the env.
     */
    private static String resolveDynamicBaseUrl(String resolvedEnv) {
        String dynamicBaseUrl = DynamicPortManager.resolveBaseUrlForEnv(resolvedEnv);
        if (dynamicBaseUrl != null) {
            logger.info("[RETROFIT_ENV] use dynamic baseUrl env={} baseUrl={}", resolvedEnv, dynamicBaseUrl);
            return dynamicBaseUrl;
        }
        return resolveStaticBaseUrl(resolvedEnv);
    }

    /**
     * Example: "vn" returns its table URL even if a dynamic one is configured; an id absent from
     * the table tries dynamic settings, then falls back to the "prod" URL.
     */
    private static String resolveStaticBaseUrl(String resolvedEnv) {
        String baseUrl = ENV_URL_MAP.get(resolvedEnv);
        if (baseUrl == null) {
            String dynamicBaseUrl = DynamicPortManager.resolveBaseUrlForEnv(resolvedEnv);
            if (dynamicBaseUrl != null) {
                logger.info("[RETROFIT_ENV] use dynamic static baseUrl env={} baseUrl={}", resolvedEnv, dynamicBaseUrl);
                return dynamicBaseUrl;
            }
            logger.warn("[RETROFIT_ENV] missing baseUrl for resolvedEnv={}, force fallback to {}", resolvedEnv, DEFAULT_ENV);
            baseUrl = ENV_URL_MAP.get(DEFAULT_ENV);
        }
        return baseUrl;
    }

    public static void clearCache(String env) {
        // The env is normalized the same way as on lookup, so an unknown or blank id clears the
        // "prod" entries.
        String resolvedEnv = resolveEnvOrDefault(env);
        // Matching "|ite|" removes the dynamic, static and subscribe entries for "ite" together.
        retrofitCache.keySet().removeIf(key -> key.contains("|" + resolvedEnv + "|"));
    }

    public static void clearAllCaches() {
        retrofitCache.clear();
    }

    private static long resolveTimeoutSeconds(long seconds) {
        // Zero and negative values both become 60 seconds.
        return seconds > 0 ? seconds : 60L;
    }

    /**
     * Caller-set values for these headers are kept; blank defaults, such as an empty OS version,
     * are not sent.
     */
    static Request withCommonVersionHeaders(Request original) {
        var builder = original.newBuilder();
        addHeaderIfMissing(original, builder, "appver", BuildVersion.VERSION);
        addHeaderIfMissing(original, builder, "apiver", DEFAULT_API_VERSION);
        addHeaderIfMissing(original, builder, "device", DESKTOP_DEVICE);
        addHeaderIfMissing(original, builder, "osVersion", DesktopOperatingSystemVersion.current());
        return builder.build();
    }

    private static void addHeaderIfMissing(Request original, okhttp3.Request.Builder builder, String name, String value) {
        if (original.header(name) == null && StringUtils.isNotBlank(value)) {
            builder.header(name, value);
        }
    }

    /**
     * Records each call's duration and HTTP status, or the exception type, then returns the
     * response or rethrows. Only IOException is logged; other exceptions pass through unrecorded.
     */
    private static Interceptor apiAccessInterceptor(String resolvedEnv) {
        return chain -> {
            var request = chain.request();
            long started = System.nanoTime();
            try {
                var response = chain.proceed(request);
                logApiAccess("response", resolvedEnv, request, response,
                        elapsedMillis(started), "");
                return response;
            } catch (IOException ex) {
                logApiAccess("exception", resolvedEnv, request, null,
                        elapsedMillis(started), "error=" + safeToken(ex.getClass().getSimpleName()));
                throw ex;
            }
        };
    }

    private static long elapsedMillis(long startedNanos) {
        // Clamped at zero so a negative difference never reaches the log.
        return Math.max(0L, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos));
    }

    private static void logApiAccess(String event, String resolvedEnv, okhttp3.Request request,
                                     okhttp3.Response response, long elapsedMs, String extra) {
        // Skipping early when info is disabled avoids the URL parsing and policy lookup below.
        if (!apiAccessLogger.isInfoEnabled() || request == null) {
            return;
        }
        HttpUrl url = request.url();
        String authorization = request.header("Authorization");
        // Only whether a token exists is logged, never its value; the query likewise logs
        // parameter names only.
        String authState = StringUtils.isBlank(authorization) ? "absent" : "present";
        String anonymousSource = DynamicPortManager.resolveAnonymousApiPolicySource(resolvedEnv, url.encodedPath());
        // Any source other than "miss" is reported as a policy match.
        String anonymousPolicy = "miss".equals(anonymousSource) ? "miss" : "match";
        // -1 marks calls that produced no response, such as blocked or failed requests.
        int status = response == null ? -1 : response.code();
        apiAccessLogger.info(
                "[API_ACCESS] event={} env={} method={} host={} path={} queryKeys={} auth={} anonPolicy={} anonSource={} http={} elapsedMs={} {}",
                safeToken(event),
                safeToken(resolvedEnv),
                safeToken(request.method()),
                safeToken(url.host()),
                safeToken(url.encodedPath()),
                url.queryParameterNames(),
                authState,
                anonymousPolicy,
                anonymousSource,
                status,
                Math.max(0L, elapsedMs),
                StringUtils.defaultString(extra));
    }

    private static String safeToken(String value) {
        // Null becomes an empty string, and CR and LF become '_', so each access entry stays on
        // one log line.
        return StringUtils.defaultString(value).replace('\n', '_').replace('\r', '_');
    }
}
