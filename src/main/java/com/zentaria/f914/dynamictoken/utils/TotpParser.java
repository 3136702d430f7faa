/*
 * Parses an otpauth URI into a TotpInfo by splitting it into scheme, type, label and query, and
 * fills in SHA1, 6 digits and 30 seconds where those parameters are absent. The issuer comes from
 * the issuer parameter when it is non-empty, otherwise from the label part before a colon. Any
 * failure, including a null URI, is logged and yields null instead of an exception.
 */
package com.zentaria.f914.dynamictoken.utils;

import com.zentaria.f914.util.LogSanitizer;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class TotpParser {

    public static TotpInfo parseTotpUri(String uri) {
        try {
            // 拆出主体與 query 參數
            String[] parts = uri.split("\\?", 2);
            if (parts.length != 2) throw new IllegalArgumentException("URI 缺少 ?");
            String prefix = parts[0];
            String query = parts[1];

            String[] schemeParts = prefix.split("://", 2);
            if (schemeParts.length != 2 || !"otpauth".equalsIgnoreCase(schemeParts[0]))
                throw new IllegalArgumentException("不是有效 otpauth URI");

            String[] typeAndLabel = schemeParts[1].split("/", 2);
            if (typeAndLabel.length != 2)
                throw new IllegalArgumentException("格式錯誤，缺少類型或標籤");

            String type = typeAndLabel[0].toLowerCase();
            // The label is decoded before the colon check, so "Example%3Auser" also splits into
            // issuer "Example" and account "user".
            String label = URLDecoder.decode(typeAndLabel[1], "UTF-8");

            String issuerFromLabel = "";
            String account = label;
            if (label.contains(":")) {
                String[] labelParts = label.split(":", 2);
                issuerFromLabel = labelParts[0].trim();
                account = labelParts[1].trim();
            }

            Map<String, String> paramMap = new HashMap<>();
            // Parameters without "=" are skipped, and a repeated key keeps its last value because
            // put overwrites.
            for (String param : query.split("&")) {
                String[] kv = param.split("=", 2);
                if (kv.length == 2) {
                    paramMap.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }

            TotpInfo info = new TotpInfo();
            info.type = type;
            info.issuerFromLabel = issuerFromLabel;
            info.issuerFromParam = paramMap.get("issuer");
            info.account = account;
            info.secret = paramMap.get("secret");
            // Defaults stay strings and nothing here checks that digits or period are numeric.
            info.algorithm = paramMap.getOrDefault("algorithm", "SHA1");
            info.digits = paramMap.getOrDefault("digits", "6");
            info.period = paramMap.getOrDefault("period", "30");

            info.issuer = (info.issuerFromParam != null && !info.issuerFromParam.isEmpty())
                    ? info.issuerFromParam : info.issuerFromLabel;

            // A missing secret is null and so is marked invalid rather than failing the parse.
            info.isSecretValidBase32 = Base32Validator.isValid(info.secret);

            return info;

        } catch (Exception e) {
            LogSanitizer.err("解析失敗: " + e.getMessage());
            LogSanitizer.logException(e);
            return null;
        }
    }
}
