package com.zentaria.f914.dynamictoken.utils;

import com.alibaba.fastjson.JSON;
import com.zentaria.f914.api.RetrofitClient;
import com.zentaria.f914.dynamictoken.model.DynamicToken;
import com.zentaria.f914.manager.BelieveManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import retrofit2.Retrofit;

/**
 * Raw JSON calls of the dynamic-token feature against the business API of the current environment;
 * the caller parses the bodies.
 */
public final class HttpClientSimulator {
	private static final Logger logger = LoggerFactory.getLogger(HttpClientSimulator.class);
	private static final String TOKEN_LIST_PATH = "dynamicToken/list";
	private static final String BUILTIN_KEY_PATH = "dynamicToken/key";
	private static final String TOKEN_SAVE_PATH = "dynamicToken/save";
	private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

	private HttpClientSimulator() {
	}

	/** The user's own tokens: {"resultCode":..,"results":{"data":[{orderId,title,secret}]}}. */
	public static String fetchJson() throws IOException {
		return execute(TOKEN_LIST_PATH, null);
	}

	/** The secret of the built-in token: {"key":"<Base64>"}. */
	public static String fetchfxtokenJson() throws IOException {
		return execute(BUILTIN_KEY_PATH, null);
	}

	/** Replaces the user's stored tokens with the given list. */
	public static String PostTokenJson(List<DynamicToken> tokens) throws IOException {
		return execute(TOKEN_SAVE_PATH, JSON.toJSONString(tokens));
	}

	private static String execute(String path, String jsonBody) throws IOException {
		Map<String, String> headers = new HashMap<>();
		// A blank token sends no Authorization header at all, rather than "Bearer " with nothing
		// after it.
		String token = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getSsoAccessToken());
		if (StringUtils.isNotBlank(token)) {
			headers.put("Authorization", "Bearer " + token);
		}
		Retrofit client = RetrofitClient.getClient(BelieveManager.getSessionManager().getServerEnv(), headers);
		// Retrofit base URLs end in '/', so these relative paths are appended to the base path. A
		// leading '/' would resolve against the host root instead.
		Request.Builder builder = new Request.Builder().url(client.baseUrl().resolve(path));
		// A null body leaves the builder's default GET; any body makes the request a POST.
		if (jsonBody != null) {
			builder.post(RequestBody.create(JSON_TYPE, jsonBody));
		}
		// try-with-resources closes the response on every path, including the throw for a failed
		// status.
		try (Response response = client.callFactory().newCall(builder.build()).execute()) {
			ResponseBody body = response.body();
			String text = body == null ? "" : body.string();
			logger.info("[DYNAMIC_TOKEN] {} {} status={} bodyChars={}", jsonBody == null ? "GET" : "POST", path,
					response.code(), text.length());
			// The body is read and its length logged before the status check, so failures still
			// show in the log. The content itself is never logged.
			if (!response.isSuccessful()) {
				throw new IOException("dynamic token api http " + response.code());
			}
			return text;
		}
	}
}
