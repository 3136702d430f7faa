/*
 * Loads, searches, formats and saves the time-based one-time password tokens, and generates their
 * current codes. loadTokens puts the built-in token first, with its secret from fetchfxtokenJson.
 * It then adds the tokens from fetchJson, keeping the first entry for each order id, and records
 * in an instance flag whether it finished. The built-in secret is also cached in the static
 * fxtokenkey, which getRefreshCivetDynamicToken reads, so that call depends on an earlier
 * successful fetch. Order id 1 marks the built-in token throughout: its secret is decoded as
 * Base64 and the others as Base32.
 */
package com.zentaria.f914.dynamictoken.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.zentaria.f914.dynamictoken.model.DynamicToken;
import com.zentaria.f914.dynamictoken.utils.HttpClientSimulator;
import com.zentaria.f914.dynamictoken.utils.NewTotpUtil;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.LogSanitizer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicTokenService {
	private static final String TOKEN_KEY = "token_key";
	public static final Logger logger = LoggerFactory.getLogger(DynamicTokenService.class);
	/**
	 * Written only by loadTokens, false at its start and true after its last step, so it describes
	 * the most recent call on this instance.
	 */
	private boolean lastLoadComplete;

	/**
	 * The built-in token is always first with order id 1 and a 60-second period, even when its
	 * secret fetch returned null. A failure later in the fetch or parse is logged, and only the
	 * tokens collected before it are returned; isLastLoadComplete then gives false.
	 */
	public List<DynamicToken> loadTokens() {
		List<DynamicToken> tokenList = new ArrayList<>();
		Set<Integer> seenOrderIds = new HashSet<>();
		lastLoadComplete = false;

		try {
			String appName = BelieveManager.getI18nUtil().get("app.name");
			String tokenSecret = getCivetDynamicTokenSecret();
			tokenList.add(new DynamicToken(1, appName, tokenSecret, 60));
			seenOrderIds.add(1);

			String result = HttpClientSimulator.fetchJson();
			JSONObject jsonObject = JSON.parseObject(result);
			JSONObject results = jsonObject.getJSONObject("results");
			// With no data array the load still counts as complete and holds only the built-in
			// token, and a resultCode of 401 gets its own log message.
			if (results != null && results.containsKey("data")) {
				JSONArray data = results.getJSONArray("data");
				NewTotpUtil totpUtil = new NewTotpUtil();
				for (int i = 0; i < data.size(); i++) {
					JSONObject item = data.getJSONObject(i);
					int orderId = item.getIntValue("orderId");
					String title = item.getString("title");
					String secret = item.getString("secret");
					TimeBasedOneTimePasswordGenerator generator;

					// Order id 1 is the built-in token, whose secret is Base64 rather than Base32
					if (orderId == 1) {
						generator = totpUtil.createTotpGeneratorBase64(secret);
					} else {
						generator = totpUtil.createTotpGeneratorBase32(secret);
					}

					// The period follows from the code length: 6 digits gives 30 seconds, 8 gives
					// 60, and any other length leaves 0.
					int len = generator.getPasswordLength();
					int seconds = 0;
					if (len == 6) {
						seconds = 30;
					}
					if (len == 8) {
						seconds = 60;
					}

					// An entry with order id 1 or a repeated id is not added, since the built-in
					// token or the first occurrence already holds it. Its generator was still
					// built, so if that throws, the load ends incomplete.
					if (seenOrderIds.add(orderId)) {
						tokenList.add(new DynamicToken(orderId, title, secret, seconds));
					}
				}
			} else {
				int code = jsonObject.getIntValue("resultCode");
				if (code == 401) {
					logger.info("未授權，請重新登入或檢查 token。");
				} else {
					logger.info("No data found or unauthorized access.");
				}
			}
			lastLoadComplete = true;
		} catch (Exception e) {
			LogSanitizer.logException(e);
			logger.info("loadTokens:" + e.getMessage());
		}

		return tokenList;
	}

	/**
	 * Whether the last loadTokens call of this service read every token, so that its list may be
	 * saved back without losing the tokens it could not read.
	 */
	public boolean isLastLoadComplete() {
		return lastLoadComplete;
	}

	/**
	 * Case-insensitive substring match of searchText against each title, keeping the input order.
	 */
	public List<DynamicToken> filterTokens(List<DynamicToken> tokenList, String searchText) {
		List<DynamicToken> filteredList = new ArrayList<>();

		for (DynamicToken token : tokenList) {
			if (token.getTitle().toLowerCase().contains(searchText.toLowerCase())) {
				filteredList.add(token);
			}
		}

		return filteredList;
	}

	public static void setFxTokenKey(String fxtokenkey) {
		DynamicTokenService.fxtokenkey = fxtokenkey;
	}

	public static String getFxTokenKey() {
		return DynamicTokenService.fxtokenkey;
	}

	public static String fxtokenkey = "";

	/**
	 * On failure this returns null and leaves fxtokenkey as it was, so a later refresh still uses
	 * the last key fetched.
	 */
	public static String getCivetDynamicTokenSecret() {
		try {
			String result = HttpClientSimulator.fetchfxtokenJson();
			JSONObject jsonObject = JSON.parseObject(result);
			String key = jsonObject.getString("key");
			DynamicTokenService.setFxTokenKey(key);
			return key;
		} catch (Exception e) {
			logger.info("getCivetDynamicTokenSecret,獲取動態 Token 時出現錯誤：{}", e.getMessage());
			return null;
		}

	}

	/**
	 * Builds both the generator and the key from the same secret, decoded according to isBase64,
	 * and computes the code for the current instant; any exception gives null.
	 */
	private static String generateToken(String secret, boolean isBase64, boolean formatOutput) {
		try {
			TimeBasedOneTimePasswordGenerator totp;
			SecretKey key;
			NewTotpUtil totpUtil = new NewTotpUtil();

			if (isBase64) {
				totp = totpUtil.createTotpGeneratorBase64(secret);
				key = totpUtil.createSecretKeyFromBase64(secret);
			} else {
				totp = totpUtil.createTotpGeneratorBase32(secret);
				key = totpUtil.createSecretKeyFromBase32(secret);
			}

			String code = totpUtil.generateCode(totp, key, Instant.now());
			String result;
			if (formatOutput) {
				result = formatCountdownText(code);
			} else {
				result = code;
			}

			return result;

		} catch (Exception e) {
			logger.info("generateToken 錯誤： isBase64: {},formatOutput: {},ExceptionMsg:{}", isBase64, formatOutput,
					e.getMessage());
			return null;
		}
	}

	public static String getCivetDynamicTokenNum(String Key) {
		return generateToken(Key, true, false);
	}

	public static String getDynamicTokenNum(DynamicToken token) {
		// Order id 1 selects Base64 decoding, matching how loadTokens treats the built-in token.
		boolean isBase64 = token.getOrderId() == 1;
		return generateToken(token.getSecret(), isBase64, false);
	}

	public static String getRefreshCivetDynamicToken() {
		return generateToken(fxtokenkey, true, true);
	}

	public static String getRefreshDynamicToken(DynamicToken newToken) {
		// The built-in token ignores the secret passed in and uses the cached fxtokenkey.
		if (newToken.getOrderId() == 1) {
			return getRefreshCivetDynamicToken();
		} else {
			return generateToken(newToken.getSecret(), false, true);
		}
	}

	/**
	 * Adds a space after every third digit except at the end: 123456 becomes "123 456" and
	 * 12345678 becomes "123 456 78".
	 */
	public static String formatCountdownText(String code) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < code.length(); i++) {
			sb.append(code.charAt(i));
			if ((i + 1) % 3 == 0 && i != code.length() - 1) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	public static String removeCountdownFormat(String fxToken) {
		// Removes all whitespace, undoing formatCountdownText.
		return fxToken.replaceAll("\\s", "");
	}

	public static void saveToken(List<DynamicToken> tokenList) {
		if (tokenList == null) {
			logger.error("saveToken 接收到 null 的 tokenList");
			return;
		}
		// Works on a copy so that removing the built-in token does not change the caller's list.
		List<DynamicToken> OtptokenList = new ArrayList<>(tokenList);

		try {
			// The built-in token (order id 1) is not sent to the server
			Iterator<DynamicToken> iter = OtptokenList.iterator();
			while (iter.hasNext()) {
				DynamicToken token = iter.next();
				if (token.getOrderId() == 1) {
					iter.remove();
				}
			}

			// Failures in posting or parsing are only logged, and the caller gets no signal that
			// the save did not happen.
			String result = HttpClientSimulator.PostTokenJson(OtptokenList);
			logger.info("saveToken Result：{}", result);

			JSONObject jsonObject = JSON.parseObject(result);
			String resultCode = jsonObject.getString("code");
			if ("200".equals(resultCode)) {
			}

		} catch (Exception e) {
			logger.error("saveToken, 獲取動態 Token 時出現錯誤：{}", e.getMessage());
		}
	}

}
