package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages OAuth token refresh for OA and SSO APIs.
 * <p>
 * Strategies:
 * <ul>
 *   <li>Proactive refresh: if the current token is expired or about to expire (based on JWT or recorded lifetime), refresh before sending the request</li>
 *   <li>Reactive refresh: if the server returns 401, refresh once and replay the request</li>
 *   <li>Single refresh: only one request is allowed to rebuild the token; the others use the current result or skip refresh</li>
 * </ul>
 * <p>
 * Thread-safety: a static {@link ReentrantLock} allows only one token refresh at a time.
 */
public final class OAuthTokenRefreshManager {
	private static final Logger logger = LoggerFactory.getLogger(OAuthTokenRefreshManager.class);

	/** Wait up to 3 seconds for other requests to finish refreshing the token before falling back to the current token. */
	static final long TOKEN_LOCK_TIMEOUT_MS = 3000L;
	/**
	 * Refresh starts this long before expiry at minimum; longer lifetimes get a larger lead from
	 * the divisor below.
	 */
	static final long TOKEN_EXPIRY_SKEW_MS = TimeUnit.MINUTES.toMillis(2L);
	/**
	 * A token living 60 minutes gets a 6 minute lead, since 6 minutes exceeds the 2 minute skew.
	 */
	static final long TOKEN_REFRESH_LIFETIME_DIVISOR = 10L;

	/**
	 * Only this many body bytes are buffered to find resultCode, so larger bodies are cut off,
	 * fail to parse, and read as no code.
	 */
	private static final long RESULT_CODE_PEEK_BYTES = 64L * 1024L;

	/** Authentication endpoints must skip token refresh to avoid unintended recursion. */
	private static final Set<String> AUTH_API_PATH_MARKERS = Set.of(
		"account/loginAuthenticationByJson",
		"CivetWeb/qrcode-infor",
		"CivetWeb/qrcode-session-id",
		"Civet/AppScanApi/Status",
		"refreshAccessToken"
	);
	/** Serialize token refresh; acquire with tryLock to avoid deadlock. */
	private static final ReentrantLock TOKEN_LOCK = new ReentrantLock();
	/** Tracks whether the current thread is actively refreshing the token by sending the OA refresh request. */
	private static final ThreadLocal<Boolean> REFRESH_IN_PROGRESS = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * Issue time is taken from the local clock when the lifetime is recorded, not from the server.
	 */
	private record TokenLifetime(String token, long issuedAtMillis, long lifetimeMillis) {
	}

	/**
	 * The lifetime is given in seconds only, so this app tracks issuance time locally.
	 * The record stores the token it applies to, preventing stale values from carrying across token switches.
	 */
	private static volatile TokenLifetime recordedLifetime;

	private OAuthTokenRefreshManager() {
	}

	/**
	 * Header function: refresh the token before sending the request. If the current token is still valid, return it as is. If it is expired or about to expire, refresh the token first.
	 * <p>
	 * Returned null means this request must not contain an Authorization header.
	 */
	public static String resolveAuthorizationHeader(Request request, String configuredAuthorization) {
		if (!isBearerAuthorization(configuredAuthorization)) {
			return configuredAuthorization;
		}
		String configuredToken = extractBearerToken(configuredAuthorization);
		// A blank configured token on a path that may not refresh would yield a bare "Bearer"
		// header, so no header is sent.
		if (StringUtils.isBlank(configuredToken) && (shouldSkipRefresh(request) || isRefreshInProgress())) {
			return null;
		}
		// Auth endpoints and the refresh call itself keep the configured token, so refreshing
		// never recurses into another refresh.
		if (shouldSkipRefresh(request) || isRefreshInProgress()) {
			return buildBearer(configuredToken);
		}

		String sessionToken = currentSessionToken();
		// The session token wins over the configured one, since a refresh updates only the
		// session.
		String candidateToken = StringUtils.defaultIfBlank(sessionToken, configuredToken);
		if (StringUtils.isBlank(candidateToken) || isTokenExpired(candidateToken)) {
			String refreshedToken = refreshTokenLocked(false, "pre_request");
			if (StringUtils.isNotBlank(refreshedToken)) {
				return buildBearer(refreshedToken);
			}
		}
		// If refresh failed or was not needed, a newer session token still replaces a stale
		// configured header.
		if (StringUtils.isNotBlank(sessionToken) && !StringUtils.equals(sessionToken, configuredToken)) {
			return buildBearer(sessionToken);
		}
		return StringUtils.isBlank(candidateToken) ? null : buildBearer(candidateToken);
	}

	/**
	 * Whether a 401 should trigger refresh and replay: skip refresh-only APIs and replay only non-one-shot bodies.
	 */
	public static boolean shouldRetryAfterUnauthorized(Request request, Response response) {
		// Only requests that actually carried a Bearer token and can be resent are retried, so a
		// one-shot body is never sent twice.
		return response != null
			&& request != null
			&& !shouldSkipRefresh(request)
			&& isBearerAuthorization(request.header("Authorization"))
			&& isReplayable(request)
			&& (response.code() == 401 || hasUnauthorizedResultCode(response));
	}

	/**
	 * Some OA services return resultCode 401 inside a successful HTTP response.
	 * This method detects that unauthorized signal from the response body.
	 */
	private static boolean hasUnauthorizedResultCode(Response response) {
		Integer resultCode = peekResultCode(response);
		return resultCode != null && resultCode == 401;
	}

	/**
	 * Whether the server rejected the request's OA Bearer token, by HTTP status or body resultCode.
	 * Unlike {@link #shouldRetryAfterUnauthorized}, this does not require a replayable body.
	 */
	public static boolean isTokenRejected(Request request, Response response) {
		if (response == null || request == null
			|| shouldSkipRefresh(request)
			|| !isBearerAuthorization(request.header("Authorization"))) {
			return false;
		}
		// HTTP 402..405 count as rejection here, while a 401 is left to
		// shouldRetryAfterUnauthorized.
		if (isTokenRejectedCode(response.code())) {
			return true;
		}
		Integer resultCode = peekResultCode(response);
		return resultCode != null && isTokenRejectedCode(resultCode);
	}

	/**
	 * Status or resultCode values 402..405 are treated as token rejection.
	 */
	static boolean isTokenRejectedCode(int code) {
		return code >= 402 && code <= 405;
	}

	/**
	 * Peek resultCode from the response body without consuming it (peekBody).
	 */
	private static Integer peekResultCode(Response response) {
		// A body resultCode is read only on 2xx; error statuses are judged by their HTTP code
		// alone.
		if (!response.isSuccessful() || response.body() == null) {
			return null;
		}
		try {
			// peekBody copies the bytes, so the caller can still read the full body afterwards.
			String body = response.peekBody(RESULT_CODE_PEEK_BYTES).string();
			JsonObject jsonObject = JsonParser.parseString(body).getAsJsonObject();
			return jsonObject.has("resultCode") && !jsonObject.get("resultCode").isJsonNull()
				? jsonObject.get("resultCode").getAsInt()
				: null;
		} catch (IOException | RuntimeException ex) {
			// Non-JSON, non-object or non-numeric bodies mean no resultCode rather than an error.
			return null;
		}
	}

	/**
	 * Replay function only: every replayed request must call this to obtain the absolute newest token.
	 * Keep the current header if OA token refresh fails.
	 */
	public static String refreshAuthorizationHeaderAfterUnauthorized(Request request, String currentAuthorization) {
		if (!isBearerAuthorization(currentAuthorization) || shouldSkipRefresh(request) || isRefreshInProgress()) {
			return currentAuthorization;
		}
		// Forced so a token the server just rejected is replaced even when it still looks
		// unexpired locally.
		String refreshedToken = refreshTokenLocked(true, "unauthorized_401");
		return StringUtils.isBlank(refreshedToken) ? currentAuthorization : buildBearer(refreshedToken);
	}

	/**
	 * Before SSO APIs are called, ensure that the in-memory token is not expired, refreshing it if it is missing or expired.
	 */
	public static String ensureFreshSessionTokenForSso(String reason) {
		String currentToken = currentSessionToken();
		if (StringUtils.isBlank(currentToken) || isTokenExpired(currentToken)) {
			return refreshTokenLocked(false, "sso_post:" + StringUtils.defaultIfBlank(reason, "unknown"));
		}
		return currentToken;
	}

	/**
	 * Checks whether the token is missing or expired so the caller can decide whether a refresh is needed.
	 */
	public static boolean isSessionTokenRefreshRecommendedForSso() {
		String currentToken = currentSessionToken();
		return StringUtils.isBlank(currentToken) || isTokenExpired(currentToken);
	}

	/**
	 * Whether token refresh must be skipped for this request.
	 */
	static boolean shouldSkipRefresh(Request request) {
		if (request == null) {
			return true;
		}
		String host = StringUtils.defaultString(request.url().host());
		// Requests to this host never trigger a refresh.
		if ("sso.intranet.example".equalsIgnoreCase(host)) {
			return true;
		}
		String path = StringUtils.defaultString(request.url().encodedPath());
		// A substring match, case-insensitive, so any path containing a marker skips refresh.
		return AUTH_API_PATH_MARKERS.stream().anyMatch(marker -> StringUtils.containsIgnoreCase(path, marker));
	}

	/**
	 * Record the token and its lifetime when a token is obtained.
	 */
	public static void recordTokenLifetime(String token, long expiresInSeconds) {
		String normalizedToken = normalizeToken(token);
		// A blank token or a non-positive lifetime clears the record, so an old lifetime is never
		// applied to a new token.
		recordedLifetime = StringUtils.isBlank(normalizedToken) || expiresInSeconds <= 0
			? null
			: new TokenLifetime(normalizedToken, System.currentTimeMillis(), TimeUnit.SECONDS.toMillis(expiresInSeconds));
	}

	/**
	 * Return whether a token is expired or within the refresh lead time. Prefer the JWT exp claim, then the locally recorded lifetime; if neither is available, the token is not considered expired.
	 */
	static boolean isTokenExpired(String token) {
		String normalizedToken = normalizeToken(token);
		if (StringUtils.isBlank(normalizedToken)) {
			return true;
		}
		TokenLifetime recorded = recordedLifetime;
		// A record for a different token is ignored, so it cannot mark the wrong token expired.
		if (recorded != null && !recorded.token().equals(normalizedToken)) {
			recorded = null;
		}
		Long expiresAtMillis = parseJwtClaimMillis(normalizedToken, "exp");
		Long issuedAtMillis = parseJwtClaimMillis(normalizedToken, "iat");
		long lifetimeMillis = 0L;
		// The JWT claims set the lifetime only when exp is after iat; otherwise the recorded
		// lifetime is used.
		if (expiresAtMillis != null && issuedAtMillis != null && expiresAtMillis > issuedAtMillis) {
			lifetimeMillis = expiresAtMillis - issuedAtMillis;
		} else if (recorded != null) {
			lifetimeMillis = recorded.lifetimeMillis();
		}
		if (expiresAtMillis == null && recorded != null) {
			expiresAtMillis = recorded.issuedAtMillis() + recorded.lifetimeMillis();
		}
		// With no exp claim and no matching record, the token is never treated as expired and only
		// a 401 refreshes it.
		return expiresAtMillis != null
			&& System.currentTimeMillis() + refreshLeadMillis(lifetimeMillis) >= expiresAtMillis;
	}

	static long refreshLeadMillis(long lifetimeMillis) {
		long leadMillis = TOKEN_EXPIRY_SKEW_MS;
		return Math.max(leadMillis, lifetimeMillis / TOKEN_REFRESH_LIFETIME_DIVISOR);
	}

	/**
	 * Refresh the token while holding the lock; concurrent calls return the result directly after the first one finishes.
	 * A lock wait timeout is logged and returns the current token, leaving degradation decisions to the caller.
	 */
	private static String refreshTokenLocked(boolean forceRefresh, String reason) {
		SessionManager session = BelieveManager.getSessionManager();
		String previousToken = session == null ? "" : normalizeToken(session.getSsoAccessToken());
		if (!canRefresh(session)) {
			logger.info("[OAUTH_REFRESH] skip reason={} loginReady={} tokenPresent={}",
				reason,
				session != null && StringUtils.isNotBlank(session.getUsername()) && StringUtils.isNotBlank(session.getPassCode()),
				StringUtils.isNotBlank(previousToken));
			return previousToken;
		}
		boolean locked = false;
		try {
			// A timed tryLock means a stuck refresh delays other threads by at most 3 seconds
			// instead of blocking them.
			locked = TOKEN_LOCK.tryLock(TOKEN_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			if (!locked) {
				logger.info("[OAUTH_REFRESH] lock timeout reason={} tokenPresent={}",
					reason,
					StringUtils.isNotBlank(currentSessionToken()));
				return currentSessionToken();
			}
			String currentToken = currentSessionToken();
			// Re-check under the lock: a thread that waited usually finds a fresh token from the
			// one that refreshed and skips a second login.
			if (!forceRefresh && StringUtils.isNotBlank(currentToken) && !isTokenExpired(currentToken)) {
				return currentToken;
			}
			// Set before the login call so its own request takes the no-refresh path in
			// resolveAuthorizationHeader.
			REFRESH_IN_PROGRESS.set(Boolean.TRUE);
			logger.info("[OAUTH_REFRESH] start reason={} userPresent={} force={}",
				reason,
				StringUtils.isNotBlank(session.getUsername()),
				forceRefresh);
			String error = BelieveAPI.loginAuthenticationByJson(session.getUsername(), session.getPassCode());
			String refreshedToken = currentSessionToken();
			if (StringUtils.isBlank(error) && StringUtils.isNotBlank(refreshedToken)) {
				logger.info("[OAUTH_REFRESH] success reason={} tokenUpdated={}",
					reason,
					!StringUtils.equals(previousToken, refreshedToken));
				return refreshedToken;
			}
			// A failed login that cleared the session token gets the previous token restored, so
			// callers keep a usable header.
			if (StringUtils.isNotBlank(previousToken) && StringUtils.isBlank(refreshedToken)) {
				session.setSsoAccessToken(previousToken);
			}
			logger.warn("[OAUTH_REFRESH] failed reason={} error={} keepPreviousToken={}",
				reason,
				sanitizeError(error),
				StringUtils.isNotBlank(previousToken));
			return previousToken;
		} catch (InterruptedException ex) {
			// The interrupt flag is restored so callers can still see the interruption.
			Thread.currentThread().interrupt();
			logger.warn("[OAUTH_REFRESH] lock interrupted reason={}", reason, ex);
			return previousToken;
		} catch (Exception ex) {
			logger.warn("[OAUTH_REFRESH] exception reason={}", reason, ex);
			return previousToken;
		} finally {
			// Cleared in finally so a pooled thread never keeps the in-progress flag after an
			// exception.
			REFRESH_IN_PROGRESS.remove();
			if (locked) {
				TOKEN_LOCK.unlock();
			}
		}
	}

	private static boolean canRefresh(SessionManager session) {
		return session != null
			&& StringUtils.isNotBlank(session.getUsername())
			&& StringUtils.isNotBlank(session.getPassCode());
	}

	private static boolean isReplayable(Request request) {
		RequestBody body = request.body();
		// Duplex and one-shot bodies cannot be written again, so those requests are not replayed.
		return body == null || !body.isDuplex() && !body.isOneShot();
	}

	private static boolean isRefreshInProgress() {
		return Boolean.TRUE.equals(REFRESH_IN_PROGRESS.get());
	}

	private static boolean isBearerAuthorization(String authorization) {
		String value = StringUtils.trimToEmpty(authorization);
		// A bare "Bearer" with no token still counts as Bearer, so the header is handled here and
		// not passed through.
		return StringUtils.equalsIgnoreCase(value, "Bearer")
			|| StringUtils.startsWithIgnoreCase(value, "Bearer ");
	}

	private static String extractBearerToken(String authorization) {
		if (!isBearerAuthorization(authorization)) {
			return "";
		}
		String value = StringUtils.trimToEmpty(authorization);
		if (value.length() <= "Bearer ".length()) {
			return "";
		}
		return normalizeToken(value.substring("Bearer ".length()));
	}

	private static String currentSessionToken() {
		SessionManager session = BelieveManager.getSessionManager();
		return session == null ? "" : normalizeToken(session.getSsoAccessToken());
	}

	private static String buildBearer(String token) {
		return "Bearer " + normalizeToken(token);
	}

	private static String normalizeToken(String token) {
		String normalized = StringUtils.trimToEmpty(token).replace("\n", "").replace("\r", "");
		// The literal "null", in any case, is treated as no token.
		return "null".equalsIgnoreCase(normalized) ? "" : normalized;
	}

	/**
	 * Parse a JWT NumericDate claim and convert it to milliseconds.
	 */
	private static Long parseJwtClaimMillis(String token, String claim) {
		// The standard JWT payload is the second dot-separated part; the later tries cover tokens
		// with other layouts.
		String[] parts = token.split("\\.");
		if (parts.length >= 2) {
			Long parsed = parseClaimFromBase64Json(parts[1], claim);
			if (parsed != null) {
				return parsed;
			}
		}
		int lastDot = token.lastIndexOf('.');
		if (lastDot > 0) {
			Long parsed = parseClaimFromBase64Json(token.substring(0, lastDot), claim);
			if (parsed != null) {
				return parsed;
			}
		}
		return parseClaimFromBase64Json(token, claim);
	}

	private static Long parseClaimFromBase64Json(String value, String claim) {
		String json = decodeBase64(value);
		if (StringUtils.isBlank(json)) {
			return null;
		}
		int jsonStart = json.indexOf('{');
		// Bytes before the first brace are dropped so a JSON object after a decoded prefix still
		// parses.
		if (jsonStart > 0) {
			json = json.substring(jsonStart);
		}
		try {
			JsonObject object = JsonParser.parseString(json).getAsJsonObject();
			if (!object.has(claim) || object.get(claim).isJsonNull()) {
				return null;
			}
			// NumericDate is in seconds; for example exp 1700000000 becomes 1700000000000 ms.
			return TimeUnit.SECONDS.toMillis(object.get(claim).getAsLong());
		} catch (Exception ignored) {
			return null;
		}
	}

	private static String decodeBase64(String value) {
		String normalized = StringUtils.trimToEmpty(value);
		if (normalized.isEmpty()) {
			return "";
		}
		// Base64url is mapped to the standard alphabet and padded, so a 6-character segment gets
		// two "=" signs.
		normalized = normalized.replace('-', '+').replace('_', '/');
		int remainder = normalized.length() % 4;
		if (remainder > 0) {
			normalized = normalized + "=".repeat(4 - remainder);
		}
		try {
			return new String(Base64.getDecoder().decode(normalized), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			return "";
		}
	}

	private static String sanitizeError(String error) {
		// Bearer values and access_token values are masked before logging, and the text is cut to
		// 120 characters.
		String sanitized = StringUtils.defaultIfBlank(error, "unknown")
			.replaceAll("(?i)(Bearer\\s+)[A-Za-z0-9._~+/=-]+", "$1***")
			.replaceAll("(?i)(access[_-]?token\\s*[=:]\\s*)[^,\\s]+", "$1***");
		return sanitized.length() > 120 ? sanitized.substring(0, 120) : sanitized;
	}
}
