/*
 * Drives QR-code login. The constructor fetches a QR code from the server, renders it with a
 * centred logo into an ImageView, and keeps the returned access token and session ID.
 * startScanning then polls the login status every two seconds on a Timer thread and posts all
 * label updates to the JavaFX thread. When a scan is seen, the user number and domain are read
 * from the returned token, and the login environment is checked through a caller-supplied callback
 * and then through checkUserNO. On success the session manager receives the credentials and the
 * success callback runs. Expired or rejected codes are replaced by a freshly issued one, and
 * polling goes on.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.Main;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.network.DynamicPortManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRCodeLogin {
    private static final Logger logger = LoggerFactory.getLogger(QRCodeLogin.class);
    /**
     * Holds the last QR response. Its access_token and data.SessionID are copied into the two
     * fields below, and all three are replaced together on each reissue.
     */
    private JsonObject qrCodeObject = null;
    private String accessToken = "";
    private String sessionId = "";
    /**
     * Created with the object, so its non-daemon thread exists before startScanning. Once
     * cancelled, a java.util.Timer cannot schedule again, so one instance supports a single
     * scanning run.
     */
    private Timer timer = new Timer();
    private Runnable onScanSuccess;
    private Runnable onCrossRegionRescanRequired;
    /**
     * Decides whether a resolved environment is accepted. If it is unset, or returns false or
     * null, every scanned login is blocked.
     */
    private Function<String, Boolean> onLoginEnvironmentResolved;
    /**
     * Environment that was active when the current QR code was issued, normalized so that an empty
     * value or "prod" becomes "tw". It is compared with the scanned token's environment to detect
     * a cross-region scan.
     */
    private String qrIssueEnvironmentId;

    /**
     * Fetches and shows the first QR code synchronously, doing network and image work on the
     * calling thread. The token and session ID come from the response's top-level access_token and
     * its data.SessionID.
     */
    public QRCodeLogin(ImageView qrCodeView) {
        qrCodeObject = loginQRCode(qrCodeView);
        accessToken = qrCodeObject.get("access_token").getAsString();
        JsonObject data = qrCodeObject.getAsJsonObject("data");
        sessionId = data.get("SessionID").getAsString();
    }

    /**
     * Stops future polling ticks; a tick already running finishes. It is also called from inside
     * the task when a scan is blocked or succeeds.
     */
    public void cancel(){
        if(timer != null){
            timer.cancel();
        }
    }

    /**
     * Runs the first poll at once and then every 2000 ms with fixed delay, so a slow status
     * request pushes back the next tick instead of overlapping it. Each tick reads the current
     * sessionId and accessToken fields, which a reissue replaces between ticks.
     */
    public void startScanning(ImageView qrCodeView, Label statusLabel) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                    JsonObject loginObject = BelieveAPI.checkLoginStatus(sessionId, accessToken);
                    int status = loginObject.get("status").getAsInt();
                    // Status 0 shows the waiting message and keeps the stored SSO credentials
                    // cleared.
                    if(status == 0){
                        Platform.runLater(() -> {
                            statusLabel.setText(BelieveManager.getI18nUtil().get("scanStatus01"));
                        });
                        BelieveManager.getSessionManager().setSsoAccessToken("");
                        BelieveManager.getSessionManager().setSsoSessionID("");
                    } else if(status == -1){
                        BelieveManager.getSessionManager().setSsoAccessToken("");
                        BelieveManager.getSessionManager().setSsoSessionID("");
                    } else if (status == 1) { // scanned
                        String loginAccessToken = loginObject.get("accessToken").getAsString();
                        // The token is cut at its last dot, and everything before that dot is
                        // Base64-decoded in one piece. The JSON object that starts at the first
                        // {"nbf" in the decoded text supplies the sub claim. A token with no dot,
                        // or without that marker, makes substring throw, and an exception escaping
                        // a TimerTask ends the Timer thread, so polling stops.
                        int lastDotIndex = loginAccessToken.lastIndexOf('.');
                        String firstPart = loginAccessToken.substring(0,lastDotIndex );
                        byte[] firstPartByte = Base64.decodeBase64(firstPart);
                        String strUserID;
                        try {
                            strUserID = new String(firstPartByte, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        strUserID = strUserID.substring(strUserID.indexOf("{\"nbf\""));
                        JsonObject jsonUserID = JsonParser.parseString(strUserID).getAsJsonObject();
                        String ssoSubject = jsonUserID.get("sub").getAsString();
                        // For a subject such as "１２３＠Zone" these give user "123" and domain
                        // "zone". With no '@' the domain is empty and the environment defaults to
                        // "tw".
                        String userNO = normalizeLoginUserNo(ssoSubject);
                        String xmppDomain = extractXmppDomain(ssoSubject);
                        String loginEnvironmentId = resolveLoginEnvironmentId(ssoSubject);
                        // Computed before any reissue below, because loginQRCode overwrites
                        // qrIssueEnvironmentId with the environment of the new code.
                        boolean crossRegionRescan = isCrossRegionRescan(qrIssueEnvironmentId, loginEnvironmentId);
                        // Blocks the login when the subject is blank, when no callback is set, or
                        // when the callback rejects the environment; the Boolean.TRUE check also
                        // treats a null result as a rejection. Polling stops and the server-error
                        // text is shown.
                        if (loginEnvironmentId == null
                                || onLoginEnvironmentResolved == null
                                || !Boolean.TRUE.equals(onLoginEnvironmentResolved.apply(loginEnvironmentId))) {
                            logger.warn("[QR_LOGIN_REGION] blocked domain={} reason=environment_unresolved",
                                    xmppDomain.isEmpty() ? "domainless" : xmppDomain);
                            Platform.runLater(() -> {
                                statusLabel.setText(BelieveManager.getI18nUtil().get("server.err"));
                            });
                            cancel();
                            return;
                        }
                        logger.info("[QR_LOGIN_REGION] resolved domain={} environment={}",
                                xmppDomain.isEmpty() ? "domainless" : xmppDomain,
                                loginEnvironmentId);

                        // checkUserNO shows its own notification for each refusal, so only polling
                        // is stopped here.
                        if(!QRCodeLogin.checkUserNO(userNO)){
                            cancel();
                            return;
                        }

                        // A non-empty result continues the login. An empty one is handled by
                        // issuing a new QR code.
                        String basscode = BelieveAPI.qrcodeSessionId(sessionId, loginAccessToken);
                        if(!"".equals(basscode)){
                            Platform.runLater(() -> {
                                statusLabel.setText(BelieveManager.getI18nUtil().get("scanStatus03"));
                            });
                            // The value stored as the pass code is the one derived by getClientPd
                            // from this result and the session ID plus a fixed suffix.
                            basscode = BelieveAPI.getClientPd(basscode, sessionId +"YOUR_CLIENT_PD_SALT");
                            BelieveManager.getSessionManager().setPassCode(basscode);
                            BelieveManager.getSessionManager().setSsoAccessToken(loginAccessToken);
                            BelieveManager.getSessionManager().setSsoSessionID(sessionId);
                            // The username stored is the normalized number, without any domain
                            // part.
                            BelieveManager.getSessionManager().setUsername(userNO);
                            // Polling stops before the success callback is queued, so no later
                            // tick can overwrite the session fields set above.
                            handleSuccessfulScan();
                        } else {
                            // A rejected session gets a fresh code, and polling keeps running with
                            // the new token and session ID.
                            JsonObject reissued = loginQRCode(qrCodeView);
                            if (reissued == null) {
                                return; // retried on the next tick
                            }
                            qrCodeObject = reissued;
                            accessToken = qrCodeObject.get("access_token").getAsString();
                            sessionId = qrCodeObject.getAsJsonObject("data").get("SessionID").getAsString();
                            // When the scanning account resolves to a different environment from
                            // the one that issued the code (e.g. issued as "tw" and resolved to
                            // "beta"), the label shows the region-changed text. The caller's
                            // callback then runs on the JavaFX thread.
                            boolean notifyCrossRegionRescan = crossRegionRescan;
                            Platform.runLater(() -> {
                                statusLabel.setText(BelieveManager.getI18nUtil().get(notifyCrossRegionRescan ? "qrLogin.regionChanged.status" : "scanStatus02"));
                                if (notifyCrossRegionRescan && onCrossRegionRescanRequired != null) {
                                    onCrossRegionRescanRequired.run();
                                }
                            });
                        }
                    } else{ // Any other status: issue a new QR code
                        JsonObject reissued = loginQRCode(qrCodeView);
                        if (reissued == null) {
                            return; // retried on the next tick
                        }
                        qrCodeObject = reissued;
                        accessToken = qrCodeObject.get("access_token").getAsString();
                        sessionId = qrCodeObject.getAsJsonObject("data").get("SessionID").getAsString();
                        // Unlike the rejected-session branch above, this branch also clears the
                        // stored SSO credentials.
                        BelieveManager.getSessionManager().setSsoAccessToken("");
                        BelieveManager.getSessionManager().setSsoSessionID("");
                        Platform.runLater(() -> {
                            statusLabel.setText(BelieveManager.getI18nUtil().get("scanStatus02"));
                        });

                    }
            }
        },
            0,
            2000);
    }

    /**
     * Sets qrIssueEnvironmentId first, so it matches the current server environment even when the
     * request then fails. Returns the whole API response; its data.QRCodeValue is encoded as a
     * 300x300 QR image with the logo added.
     */
    private JsonObject loginQRCode(ImageView qrCodeView) {
        try {
            qrIssueEnvironmentId = normalizeQrIssueEnvironmentId(BelieveManager.getSessionManager().getServerEnv());
            logger.info("[QR_LOGIN_REGION] QR issued environment={}", qrIssueEnvironmentId);
            JsonObject jsonObject = BelieveAPI.getQrcodeInfor();
            JsonObject data = jsonObject.getAsJsonObject("data");
            String qrCodeText = data.get("QRCodeValue").getAsString();

            // Generate the QR code
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(qrCodeText, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage qrRaw = MatrixToImageWriter.toBufferedImage(bitMatrix);

            // Add the logo to the center of the QR code
            BufferedImage logoImage = ImageIO.read(getClass().getResource("/images/Icon-Small.png"));
            BufferedImage qrWithLogo = addLogoToQRCode(qrRaw, logoImage);

            // Convert to JavaFX
            Image fxImage = SwingFXUtils.toFXImage(qrWithLogo, null);
            // The constructor can run on the JavaFX thread, where the image is set directly; ticks
            // run on the Timer thread and need runLater.
            if (Platform.isFxApplicationThread()) {
                qrCodeView.setImage(fxImage);
            } else {
                Platform.runLater(() -> qrCodeView.setImage(fxImage));
            }
            return jsonObject;
        } catch (Exception e) {
            // Any failure, including a missing logo resource, ends with a null return that the
            // constructor dereferences; polling retries on its next tick.
            LogSanitizer.logException(e);
        }
        return null;
    }

    /**
     * Copies the QR code onto an ARGB canvas of the same size and draws the logo at a tenth of the
     * shorter side, centred on a white circle that is 5 px larger on every side. For 300x300 this
     * gives logoSize 30, the logo at (135,135), and the circle at (130,130) with a size of 40.
     */
    private BufferedImage addLogoToQRCode(BufferedImage qrImage, BufferedImage logo) {
        int qrWidth = qrImage.getWidth();
        int qrHeight = qrImage.getHeight();

        BufferedImage combined = new BufferedImage(qrWidth, qrHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = combined.createGraphics();

        g.drawImage(qrImage, 0, 0, null);

        // Logo size (10% of QR code)
        int logoSize = Math.min(qrWidth, qrHeight) / 10;
        int logoX = (qrWidth - logoSize) / 2;
        int logoY = (qrHeight - logoSize) / 2;

        // Use anti-aliasing for smoother edges
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // White circle background
        g.setColor(Color.WHITE);
        g.fillOval(logoX - 5, logoY - 5, logoSize + 10, logoSize + 10);

        // Draw logo
        g.drawImage(logo, logoX, logoY, logoSize, logoSize, null);
        g.dispose();

        return combined;
    }

    /**
     * Cancels first so that no further tick runs, then queues the success callback on the JavaFX
     * thread. With no callback set, polling simply stops.
     */
    private void handleSuccessfulScan() {
        cancel();
        if (onScanSuccess != null) {
            Platform.runLater(onScanSuccess);
        }
    }

    /**
     * The Runnable is queued on the JavaFX thread after a successful scan; when it is null, that
     * step is skipped.
     */
    public void setOnLoginSuccess(Runnable onScanSuccess) {
        this.onScanSuccess = onScanSuccess;
    }

    public void setOnLoginEnvironmentResolved(Function<String, Boolean> onLoginEnvironmentResolved) {
        this.onLoginEnvironmentResolved = onLoginEnvironmentResolved;
    }

    public void setOnCrossRegionRescanRequired(Runnable onCrossRegionRescanRequired) {
        this.onCrossRegionRescanRequired = onCrossRegionRescanRequired;
    }

    /**
     * True only when both ids are non-blank and differ when case is ignored, e.g. "tw" and "beta".
     * A null or blank login id never counts as cross-region.
     */
    private static boolean isCrossRegionRescan(String qrIssueEnvironmentId, String loginEnvironmentId) {
        return qrIssueEnvironmentId != null
                && !qrIssueEnvironmentId.trim().isEmpty()
                && loginEnvironmentId != null
                && !loginEnvironmentId.trim().isEmpty()
                && !qrIssueEnvironmentId.equalsIgnoreCase(loginEnvironmentId);
    }

    /**
     * Null, blank, or "prod" in any case and with any surrounding spaces all map to "tw". Other
     * values come back trimmed and lower-cased, e.g. " Stage " becomes "stage".
     */
    private static String normalizeQrIssueEnvironmentId(String apiEnvironmentId) {
        String normalized = apiEnvironmentId == null
                ? ""
                : apiEnvironmentId.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.isEmpty() || "prod".equals(normalized)
                ? "tw"
                : normalized;
    }

    /**
     * Returns null only for a blank subject, which blocks the login. A subject without a usable
     * domain maps to "tw"; otherwise DynamicPortManager picks the environment for the domain.
     */
    private static String resolveLoginEnvironmentId(String ssoSubject) {
        String normalizedSubject = toHalfWidth(ssoSubject)
                .replace('　', ' ')
                .trim();
        if (normalizedSubject.isEmpty()) {
            return null;
        }

        String xmppDomain = extractXmppDomain(normalizedSubject);
        return xmppDomain.isEmpty()
                ? "tw"
                : DynamicPortManager.resolveEnvironmentIdForXmppDomain(xmppDomain);
    }

    /**
     * Check the user No. before login.
     */
    public static boolean checkUserNO(String userNO){
        // Normalizes again so that callers may pass raw input; applying the normalization twice
        // gives the same result. Returns true only for resultCode 200 with a status other than -1,
        // 4 or 5. Every refusal logs, writes audit entries, and shows a JavaFX-thread notification
        // whose text starts with the current server name.
        String normalizedUserNo = normalizeLoginUserNo(userNO);
        AuthAuditLogger.precheckStart(normalizedUserNo,
                userNO == null ? 0 : userNO.length(),
                normalizedUserNo.length());
        JsonObject jsonObject = BelieveAPI.checkBindWayRtnObj(normalizedUserNo);
        // A null response is refused as a server error.
        if(jsonObject == null){
            logger.warn("[LOGIN_PRECHECK] blocked before xmpp login user={} reason=null_response server={}",
                    normalizedUserNo,
                    BelieveManager.getSessionManager().getCurrentServer());
            AuthAuditLogger.precheckResult(normalizedUserNo, "-", "-", "null_response");
            AuthAuditLogger.loginAbort(normalizedUserNo, "precheck", "null_response",
                    "checkBindWay_returned_null");
            Platform.runLater(() -> {
                PromptBox.showNotification(Main.getStage(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getSessionManager().getCurrentServer() + BelieveManager.getI18nUtil().get("server.err"),
                        true, 300, 100);
            });
            return false;
        }
        String status = "0";
        int resultCode = jsonObject.get("resultCode").getAsInt();
        if(resultCode == 200){
            JsonElement results = jsonObject.getAsJsonObject("results");
            status = results.getAsJsonObject().get("status").getAsString();
            // msg is optional in the results; "-" is recorded in the audit entry when it is
            // missing.
            String msg = results.getAsJsonObject().has("msg") ? results.getAsJsonObject().get("msg").getAsString() : "-";
            AuthAuditLogger.precheckResult(normalizedUserNo, String.valueOf(resultCode), status, msg);
            if(status.equals("-1")){ // User does not exist
                logger.info("[LOGIN_PRECHECK] blocked before xmpp login user={} status={} reason=user_not_exists",
                        normalizedUserNo, status);
                AuthAuditLogger.loginAbort(normalizedUserNo, "precheck", "status_block", "status=-1");
                Platform.runLater(() -> {
                    PromptBox.showNotification(Main.getStage(),
                            BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                            BelieveManager.getSessionManager().getCurrentServer() + BelieveManager.getI18nUtil().get("userNoExists"),
                            true, 300, 100);
                });
                return false;
            } else if(status.equals("4")){ // User not activated
               logger.info("[LOGIN_PRECHECK] blocked before xmpp login user={} status={} reason=user_not_activated",
                       normalizedUserNo, status);
               AuthAuditLogger.loginAbort(normalizedUserNo, "precheck", "status_block", "status=4");
               Platform.runLater(() -> {
                   PromptBox.showNotification(Main.getStage(),
                           BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                           BelieveManager.getSessionManager().getCurrentServer() + BelieveManager.getI18nUtil().get("userNoActivated"),
                           true, 300, 100);
               });
               return false;
            } else if(status.equals("5")){  // User disabled
                logger.info("[LOGIN_PRECHECK] blocked before xmpp login user={} status={} reason=user_disabled",
                        normalizedUserNo, status);
                AuthAuditLogger.loginAbort(normalizedUserNo, "precheck", "status_block", "status=5");
                Platform.runLater(() -> {
                    PromptBox.showNotification(Main.getStage(),
                            BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                            BelieveManager.getSessionManager().getCurrentServer() + BelieveManager.getI18nUtil().get("userNoDisabled"),
                            true, 300, 100);
                });
                return false;
            }
            return true;
        }
        // Any non-200 resultCode is refused as a server error.
        logger.warn("[LOGIN_PRECHECK] blocked before xmpp login user={} reason=non200_resultCode resultCode={}",
                normalizedUserNo, resultCode);
        AuthAuditLogger.precheckResult(normalizedUserNo, String.valueOf(resultCode), "non200", "server_error");
        AuthAuditLogger.loginAbort(normalizedUserNo, "precheck", "non200_resultCode", "resultCode=" + resultCode);
        Platform.runLater(() -> {
            PromptBox.showNotification(Main.getStage(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getSessionManager().getCurrentServer() + BelieveManager.getI18nUtil().get("server.err"),
                    true, 300, 100);
        });
        return false;
    }

    /**
     * Converts full-width forms, trims, and keeps only the part before the first '@', e.g. "
     * ｕ１＠Zone " becomes "u1". Null yields "".
     */
    private static String normalizeLoginUserNo(String userNO) {
        if (userNO == null) {
            return "";
        }
        String normalizedUserNo = toHalfWidth(userNO)
                .replace('　', ' ')
                .trim();
        int domainSeparator = normalizedUserNo.indexOf('@');
        if (domainSeparator >= 0) {
            return normalizedUserNo.substring(0, domainSeparator).trim();
        }
        return normalizedUserNo;
    }

    /**
     * Returns the trimmed, lower-cased text after the first '@', e.g. "u1@Zone " gives "zone".
     * Returns "" when there is no '@' or when it is the last character.
     */
    private static String extractXmppDomain(String ssoSubject) {
        String normalizedSubject = toHalfWidth(ssoSubject)
                .replace('　', ' ')
                .trim();
        int domainSeparator = normalizedSubject.indexOf('@');
        if (domainSeparator < 0 || domainSeparator == normalizedSubject.length() - 1) {
            return "";
        }
        return normalizedSubject.substring(domainSeparator + 1)
                .trim()
                .toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Maps the ideographic space U+3000 to a space, and the full-width range U+FF01 to U+FF5E to
     * ASCII by subtracting 0xFEE0, e.g. '＠' U+FF20 becomes '@' U+0040. Other characters pass
     * through unchanged, and null or empty input gives "".
     */
    private static String toHalfWidth(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '　') {
                sb.append(' ');
            } else if (c >= '！' && c <= '～') {
                sb.append((char) (c - 0xFEE0));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
