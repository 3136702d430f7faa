package com.zentaria.f914.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.f914.util.BelieveAPI;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

/**
 * The QR sign-in calls of util/QRCodeLogin against the API stand-in, with its phone-side scan
 * (stubs/run-standins.sh; JVM options from -Df914.standin.jvm).
 */
class QrLoginStandInTest {

    @Test
    void aConfirmedScanHandsTheScannersPassCodeToTheSessionOnce() throws Exception {
        // The test is skipped only when f914.standin is "off".
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        JsonObject info = BelieveAPI.getQrcodeInfor();
        String token = info.get("access_token").getAsString();
        String sessionId = info.getAsJsonObject("data").get("SessionID").getAsString();

        // A code value that was never issued and a wrong password are both refused with 400. After
        // both refusals the status is still -1.
        assertEquals(400, scan("f914-login:" + sessionId + "x", "Bob2026"));
        assertEquals(400, scan(info.getAsJsonObject("data").get("QRCodeValue").getAsString(), "Bob2025"));
        assertEquals(-1, BelieveAPI.checkLoginStatus(sessionId, token).get("status").getAsInt());
        // Status then reads 0 on the next poll and 1 on the one after. The accepted scan is not
        // reported as confirmed by the first poll.
        assertEquals(200, scan(info.getAsJsonObject("data").get("QRCodeValue").getAsString(), "Bob2026"));
        assertEquals(0, BelieveAPI.checkLoginStatus(sessionId, token).get("status").getAsInt());
        JsonObject confirmed = BelieveAPI.checkLoginStatus(sessionId, token);
        assertEquals(1, confirmed.get("status").getAsInt());

        // Read as QRCodeLogin reads it: the part before the last dot, Base64, from {"nbf".
        String loginToken = confirmed.get("accessToken").getAsString();
        // lastIndexOf returns -1 for a token without a dot, and substring then throws, so the
        // token must contain at least one dot.
        String claims = new String(Base64.decodeBase64(loginToken.substring(0, loginToken.lastIndexOf('.'))), StandardCharsets.UTF_8);
        assertTrue(claims.startsWith("{\"nbf\"") && claims.contains("\"sub\":\"bob@in.example\""), claims);

        // The QR access token gets an empty pass code. Only the confirmed login token yields one,
        // and only once: asking again returns "".
        assertEquals("", BelieveAPI.qrcodeSessionId(sessionId, token));
        String passCode = BelieveAPI.qrcodeSessionId(sessionId, loginToken);
        // The pass code decodes back to bob's password. The key is the session id followed by a
        // fixed suffix.
        assertEquals("Bob2026", BelieveAPI.getClientPd(passCode, sessionId + "YOUR_CLIENT_PD_SALT"));
        assertEquals("", BelieveAPI.qrcodeSessionId(sessionId, loginToken));
        // Once the pass code has been taken, the status is 2.
        assertEquals(2, BelieveAPI.checkLoginStatus(sessionId, token).get("status").getAsInt());
    }

    /** What the phone app does: bob, signed in there, scans the code and confirms. */
    private static int scan(String qrCodeValue, String password) throws Exception {
        // getInputStream throws for HTTP error statuses. So the 400 results are read from
        // resultCode in a reply body, not from the HTTP status.
        HttpURLConnection http = (HttpURLConnection) new URL("https://sso.example/standin/qr-scan").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        JsonObject body = new JsonObject();
        body.addProperty("qrCodeValue", qrCodeValue);
        body.addProperty("userno", "bob");
        body.addProperty("password", password);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(reply).getAsJsonObject().get("resultCode").getAsInt();
    }
}
