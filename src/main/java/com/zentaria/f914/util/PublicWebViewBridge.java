/*
 * Connects JavaScript running in a JavaFX WebEngine page to desktop features: dialogs, user and
 * roster lookups, media and document preview, page overlays, calendar events and several native
 * services. Calls arrive by name through dispatch, which uses reflection to pick a public method
 * taking zero or one argument, or as direct calls to the public methods. A handler answers with a
 * return value, with feedback, which queues a call to the page's feedback function on the FX
 * thread, or with a script injected the same way through executeJs. Many mobile-only actions only
 * log or show an unsupported notice.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.calendar.CalendarService;
import com.zentaria.f914.dao.CalendarEventDAO;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptFloatingButtonNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptPanelNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptPrivacyConsentNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptScreenshotTempNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.MediaSelectNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.OaModuleRefreshNativeService;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.CalendarEventInfo;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public PC-side bridge for WebView JavaScript calls.
 */
public class PublicWebViewBridge {

    private static final Logger log = LoggerFactory.getLogger(PublicWebViewBridge.class);
    /**
     * Sent to the page unchanged by getJsSdkVersion and placed inside getBelieveVersionInfoAsJson.
     */
    private static final String JS_SDK_VERSION = "2.0.2603301230";
    /**
     * These service instances are static, so every bridge in the process shares them; the bridge
     * only forwards payloads, method names and page URLs to them.
     */
    private static final OaModuleRefreshNativeService OA_MODULE_REFRESH_SERVICE = new OaModuleRefreshNativeService();
    private static final MediaSelectNativeService MEDIA_SELECT_NATIVE_SERVICE = new MediaSelectNativeService();
    private static final FoxGptScreenshotTempNativeService FOXGPT_SCREENSHOT_TEMP_SERVICE = new FoxGptScreenshotTempNativeService();
    private static final FoxGptFloatingButtonNativeService FOXGPT_FLOATING_BUTTON_SERVICE = new FoxGptFloatingButtonNativeService();
    private static final FoxGptPrivacyConsentNativeService FOXGPT_PRIVACY_CONSENT_SERVICE = new FoxGptPrivacyConsentNativeService();
    private static final FoxGptPanelNativeService FOXGPT_PANEL_SERVICE = new FoxGptPanelNativeService();

    /**
     * May be null when the bridge is built without a page. In that case feedback and executeJs do
     * nothing, page-URL lookups yield an empty string, and the constructor skips dispatcher
     * registration.
     */
    private final WebEngine engine;
    /**
     * Optional dialog owner. When it is null, alerts and prompts open without an owner, while
     * resolveDialogOwner falls back to other showing windows.
     */
    private final Stage owner;
    /**
     * Optional hooks supplied by the hosting view. Each is null-checked before use, so with the
     * single-argument constructor the close and menu actions only log.
     */
    private final Runnable closeCurrentWebViewAction;
    private final Consumer<Boolean> optionMenuVisibleConsumer;
    private final BiConsumer<String, Boolean> menuItemsVisibleConsumer;
    /**
     * The first eight characters of a random UUID with its dashes removed; it is the key under
     * which WebViewBridgeDispatcher holds this instance.
     */
    private final String bridgeId;

    /**
     * Bridge with only an engine; the owner and every callback are null.
     */
    public PublicWebViewBridge(WebEngine engine) {
        this(engine, null, null, null, null);
    }

    /**
     * Full constructor used by hosting views; any argument may be null.
     */
    public PublicWebViewBridge(WebEngine engine,
                               Stage owner,
                               Runnable closeCurrentWebViewAction,
                               Consumer<Boolean> optionMenuVisibleConsumer,
                               BiConsumer<String, Boolean> menuItemsVisibleConsumer) {
        this.engine = engine;
        this.owner = owner;
        this.closeCurrentWebViewAction = closeCurrentWebViewAction;
        this.optionMenuVisibleConsumer = optionMenuVisibleConsumer;
        this.menuItemsVisibleConsumer = menuItemsVisibleConsumer;
        this.bridgeId = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        // Registration happens only with a live engine, so a bridge built with a null engine
        // cannot be reached through the dispatcher. dispose removes the entry made here.
        if (engine != null) {
            WebViewBridgeDispatcher.getInstance().register(this.bridgeId, this);
        }
    }

    public String getBridgeId() {
        return bridgeId;
    }

    /**
     * Unregisters by id even when the constructor skipped registration.
     */
    public void dispose() {
        WebViewBridgeDispatcher.getInstance().unregister(bridgeId);
        log.info("[BelieveTrace][PublicWebViewBridge][dispose] bridgeId={}", bridgeId);
    }

    /**
     * Entry point for calls by name. argsJson must parse to a JSON object whose key "0" holds the
     * first argument. With an argument, a one-parameter method is preferred and a zero-parameter
     * one is the fallback; without one, the order is reversed and null is passed. Methods with two
     * or more parameters are never chosen. Parse failures and exceptions from the target are
     * logged and not rethrown, and the page receives no feedback for them.
     */
    public void dispatch(String method, String argsJson) {
        log.info("[BelieveTrace][PublicWebViewBridge][dispatch] method={} args={}", method, argsJson);
        try {
            JsonObject argsObj = JsonParser.parseString(argsJson).getAsJsonObject();
            JsonElement firstArgEl = argsObj.get("0");
            if (firstArgEl != null) {
                Method m = findMethod(method, 1);
                if (m != null) {
                    // Primitives include numbers and booleans, so 5 arrives as "5" and true as
                    // "true"; a JSON string loses its quotes. Objects and arrays arrive as their
                    // JSON text, so every one-argument target is invoked with a String.
                    String argStr = firstArgEl.isJsonPrimitive() ? firstArgEl.getAsString() : firstArgEl.toString();
                    m.invoke(this, argStr);
                    return;
                }
                // fallback: try no-arg
                m = findMethod(method, 0);
                if (m != null) {
                    m.invoke(this);
                    return;
                }
            } else {
                // No argument — call no-arg method
                Method m = findMethod(method, 0);
                if (m != null) {
                    m.invoke(this);
                    return;
                }
                // fallback: try 1-arg with null
                m = findMethod(method, 1);
                if (m != null) {
                    // The cast makes invoke build a one-element array holding null; an uncast null
                    // would be taken as "no arguments" and fail for a one-parameter method.
                    m.invoke(this, (String) null);
                    return;
                }
            }
            // Reached when no public method of that name has a usable parameter count; nothing is
            // sent back to the page.
            log.warn("[BelieveTrace][PublicWebViewBridge][dispatch] no matching method: {}", method);
        } catch (Exception e) {
            log.error("[BelieveTrace][PublicWebViewBridge][dispatch] error method={}", method, e);
        }
    }

    /**
     * Scans public methods, inherited ones included, and returns the first whose name and
     * parameter count match. If two overloads have the same count, whichever getMethods lists
     * first wins. Overloads such as login() and login(Object) differ in count, so whether an
     * argument was sent decides which one runs.
     */
    private java.lang.reflect.Method findMethod(String name, int paramCount) {
        for (java.lang.reflect.Method m : getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == paramCount) {
                return m;
            }
        }
        return null;
    }

    /**
     * Send a feedback response back to the JS callback.
     */
    private void feedback(String actionId, String valueJson) {
        // valueJson is spliced in raw, so callers must pass valid JSON text: a quoted string, an
        // object or a literal such as true. For example, actionId getLanguage with value "en"
        // produces feedback('{"value":"en","actionId":"getLanguage"}').
        if (engine == null) {
            return;
        }
        String payload = "{\"value\":" + valueJson + ",\"actionId\":\"" + actionId + "\"}";
        // Backslashes are doubled before single quotes are escaped, so the backslashes added for
        // quotes are not doubled again; the result can sit inside the single-quoted literal below.
        String escaped = payload.replace("\\", "\\\\").replace("'", "\\'");
        // executeScript is called on the FX thread, so the call is queued. feedback returns before
        // the page sees the value, and tasks posted from one thread run in the order they were
        // queued.
        Platform.runLater(() -> {
            try {
                engine.executeScript("if(typeof feedback==='function')feedback('" + escaped + "');");
            } catch (Exception e) {
                log.error("[PublicWebViewBridge] feedback error actionId={}", actionId, e);
            }
        });
    }

    /**
     * Blank scripts are dropped. Script errors are logged with the script cut to 160 characters
     * and never reach the caller, which gets no success signal either way.
     */
    private void executeJs(String script) {
        if (engine == null || StringUtils.isBlank(script)) {
            return;
        }
        Platform.runLater(() -> {
            try {
                engine.executeScript(script);
            } catch (Exception e) {
                log.warn("[PublicWebViewBridge] executeJs failed script={}",
                        StringUtils.abbreviate(script, 160), e);
            }
        });
    }

    /**
     * Escapes only double quotes, for values placed inside double-quoted JSON strings; unlike
     * escapeJson, it leaves backslashes and line breaks unchanged. Null becomes empty.
     */
    private String safeStr(String s) {
        return s == null ? "" : s.replace("\"", "\\\"");
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are replaced first so the escapes added afterwards are not doubled; for
        // example a'b becomes a\'b and a line break becomes \n.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /**
     * Any style mode other than dark, in any letter case, maps to light; null also gives light.
     */
    private String currentThemeMode() {
        return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())
                ? "dark"
                : "light";
    }

    /**
     * Accepts a JsonObject, which is returned as the same instance, or anything whose string form
     * is a JSON object. Anything else, such as a plain word, a JSON array or null, yields a new
     * empty object, so callers can read keys without null checks.
     */
    private JsonObject parseDataObject(Object data) {
        if (data == null) {
            return new JsonObject();
        }
        try {
            if (data instanceof JsonObject) {
                return (JsonObject) data;
            }
            return JsonParser.parseString(String.valueOf(data)).getAsJsonObject();
        } catch (Exception ignore) {
            return new JsonObject();
        }
    }

    /**
     * Returns the value of the first key that is present and not JSON null, even when that value
     * is an empty string. So {"emp_no":"","userno":"A1"} with keys emp_no and userno yields an
     * empty string. Primitives give their plain text; objects and arrays give their JSON text; no
     * match gives an empty string.
     */
    private static String getJsonString(JsonObject obj, String... keys) {
        if (obj == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            JsonElement element = obj.get(key);
            if (element == null || element.isJsonNull()) {
                continue;
            }
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            }
            return element.toString();
        }
        return "";
    }

    /**
     * Escaping for double-quoted JSON strings: backslash, quote, CR and LF. Other control
     * characters pass through.
     */
    private String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    private String extractEmpNoFromJid(String jid) {
        String value = StringUtils.defaultString(jid).trim();
        int at = value.indexOf('@');
        if (at > 0) {
            return value.substring(0, at);
        }
        return value;
    }

    /**
     * Renders one roster entry under the field names pages read, repeating some values under
     * several aliases: empNo as emp_no and userno, and the head value as avatar, head and headUrl.
     * A null item yields a blank object that has fewer keys than a filled one.
     */
    private String buildRosterJson(CivetRosterItem item) {
        if (item == null) {
            return "{\"emp_no\":\"\",\"userno\":\"\",\"name\":\"\",\"fn\":\"\",\"nickname\":\"\",\"rosternick\":\"\",\"avatar\":\"\",\"head\":\"\",\"headUrl\":\"\",\"jid\":\"\"}";
        }
        // The employee number is civetno upper-cased, or the jid's local part when civetno is
        // blank.
        String empNo = StringUtils.defaultString(item.getCivetno()).toUpperCase(Locale.ROOT);
        if (StringUtils.isBlank(empNo)) {
            empNo = extractEmpNoFromJid(item.getJid()).toUpperCase(Locale.ROOT);
        }
        String fn = StringUtils.defaultString(item.getFn());
        String rosterNick = StringUtils.defaultString(item.getRosternick());
        // The nickname prefers rosternick and falls back to fn. The display name is the first
        // non-blank of nickname, fn and empNo, so an entry with only the jid x9@host shows X9.
        String nick = StringUtils.defaultIfBlank(rosterNick, fn);
        String displayName = StringUtils.firstNonBlank(nick, fn, empNo);
        String head = StringUtils.defaultString(item.getHead());
        String jid = StringUtils.defaultString(item.getJid());
        String civetNo = StringUtils.defaultString(item.getCivetno());
        return "{"
                + "\"emp_no\":\"" + escapeJson(empNo) + "\","
                + "\"userno\":\"" + escapeJson(empNo) + "\","
                + "\"civetno\":\"" + escapeJson(civetNo) + "\","
                + "\"name\":\"" + escapeJson(displayName) + "\","
                + "\"fn\":\"" + escapeJson(fn) + "\","
                + "\"nickname\":\"" + escapeJson(nick) + "\","
                + "\"rosternick\":\"" + escapeJson(rosterNick) + "\","
                + "\"avatar\":\"" + escapeJson(head) + "\","
                + "\"head\":\"" + escapeJson(head) + "\","
                + "\"headUrl\":\"" + escapeJson(head) + "\","
                + "\"jid\":\"" + escapeJson(jid) + "\","
                + "\"sex\":\"" + escapeJson(StringUtils.defaultString(item.getSex())) + "\","
                + "\"isactive\":\"" + escapeJson(StringUtils.defaultString(item.getIsactive())) + "\","
                + "\"subscription\":\"" + escapeJson(StringUtils.defaultString(item.getSubscription())) + "\","
                + "\"jobStatus\":\"" + escapeJson(StringUtils.defaultString(item.getJobStatus())) + "\""
                + "}";
    }

    /**
     * Matches only the file: scheme followed by at least one slash, after trimming and
     * lower-casing. http URLs and bare paths such as C:\a.png do not count as local here.
     */
    private boolean isLocalUri(String raw) {
        String value = StringUtils.defaultString(raw).trim().toLowerCase(Locale.ROOT);
        return value.startsWith("file:/");
    }

    /**
     * Returns null instead of throwing when the text is not a valid URI or is a URI that maps to
     * no local path, for example a string with unescaped spaces.
     */
    private Path toLocalPath(String raw) {
        try {
            return Path.of(URI.create(raw));
        } catch (Exception ex) {
            log.debug("[PublicWebViewBridge] toLocalPath failed raw={}", raw, ex);
            return null;
        }
    }

    private boolean isLikelyImageUrl(String urlOrPath) {
        return AttachmentDownloadHelper.isLikelyImageReference(urlOrPath);
    }

    /**
     * Extensions are checked at the end of the string, so a query string hides them: clip.mp4?x=1
     * does not match. Only .m3u8 is matched anywhere in the string.
     */
    private boolean isLikelyVideoUrl(String urlOrPath) {
        String value = StringUtils.defaultString(urlOrPath).toLowerCase(Locale.ROOT);
        return value.endsWith(".mp4")
                || value.endsWith(".mov")
                || value.endsWith(".avi")
                || value.endsWith(".webm")
                || value.endsWith(".m4v")
                || value.endsWith(".3gp")
                || value.contains(".m3u8");
    }

    /**
     * Diagnostic hook for pages; null values are logged as empty strings.
     */
    public void logBridge(String action, String detail) {
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] action={} detail={}",
                StringUtils.defaultString(action),
                StringUtils.defaultString(detail));
    }

    /**
     * When message is blank, a built-in default text is used, with ": action" appended when the
     * action is non-blank. A failure in PromptBox falls back to an information Alert shown without
     * waiting. Errors there are swallowed, so nothing propagates out of the FX task.
     */
    public void notifyUnsupported(String action, String message) {
        String safeAction = StringUtils.defaultString(action);
        String safeMessage = StringUtils.defaultIfBlank(
                StringUtils.defaultString(message),
                "桌機版暫不支持此功能" + (StringUtils.isNotBlank(safeAction) ? "：" + safeAction : ""));
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] unsupported action={} message={}", safeAction, safeMessage);
        Platform.runLater(() -> {
            try {
                PromptBox.showNotification("提示", safeMessage, true, 420, 90);
            } catch (Throwable ex) {
                log.warn("[PublicWebViewBridge] notifyUnsupported fallback action={}", safeAction, ex);
                try {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    if (owner != null) {
                        alert.initOwner(owner);
                    }
                    alert.setTitle(BelieveManager.getI18nUtil().get("information"));
                    alert.setHeaderText(null);
                    alert.setContentText(safeMessage);
                    alert.show(); // 使用 show() 而不是 showAndWait() 避免阻塞
                } catch (Throwable ignore) {
                    // 忽略
                }
            }
        });
    }

    /**
     * Returns true at once, before the alert is displayed. The message may come from an object, an
     * array or plain text; a blank, undefined or null message shows nothing.
     */
    public boolean civet_js_alert(Object data) {
        String message = normalizeBridgeText(resolveDialogMessage(data));
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] civet_js_alert msg={}", message);
        if (StringUtils.isBlank(message)) {
            return true;
        }
        // 通过 runLater 异步显示，确保不阻塞 JavaScript 线程
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            if (owner != null) {
                alert.initOwner(owner);
            }
            alert.setTitle(BelieveManager.getI18nUtil().get("information"));
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.getButtonTypes().setAll(ButtonType.OK);
            alert.showAndWait(); // 在 FX 线程中使用 showAndWait()
        });
        return true;
    }

    /**
     * Returns true only when OK is pressed; closing the dialog counts as false. A blank message is
     * replaced by a built-in default text.
     */
    public boolean civet_js_confirm(Object data) {
        String message = normalizeBridgeText(resolveDialogMessage(data));
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] civet_js_confirm msg={}", message);
        if (StringUtils.isBlank(message)) {
            message = "確認執行此操作？";
        }
        String finalMessage = message;
        // On the FX thread the dialog is shown directly, because showAndWait runs a nested event
        // loop there. Posting it with runLater and then waiting on the latch from this same thread
        // would deadlock.
        if (Platform.isFxApplicationThread()) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            if (owner != null) {
                confirm.initOwner(owner);
            }
            confirm.setTitle(BelieveManager.getI18nUtil().get("message.chatroomGroup.confirmBtn"));
            confirm.setHeaderText(null);
            confirm.setContentText(finalMessage);
            confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            Optional<ButtonType> result = confirm.showAndWait();
            return result.isPresent() && result.get() == ButtonType.OK;
        }

        // Off the FX thread the dialog is posted and this thread waits on the latch. The
        // one-element array carries the answer out of the lambda, and countDown before await
        // returns makes that write visible to this thread.
        boolean[] confirmed = new boolean[] { false };
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            if (owner != null) {
                confirm.initOwner(owner);
            }
            confirm.setTitle(BelieveManager.getI18nUtil().get("message.chatroomGroup.confirmBtn"));
            confirm.setHeaderText(null);
            confirm.setContentText(finalMessage);
            confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            Optional<ButtonType> result = confirm.showAndWait();
            confirmed[0] = result.isPresent() && result.get() == ButtonType.OK;
            latch.countDown();
        });
        try {
            // If interrupted, the wait ends early and the interrupt flag is restored. The method
            // then returns false unless OK was already recorded, and the dialog may still be open.
            latch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return confirmed[0];
    }

    /**
     * Same threading scheme as civet_js_confirm. Cancel and an empty entry both return an empty
     * string, so the two outcomes look the same to the caller.
     */
    public String civet_js_prompt(Object data) {
        String message = normalizeBridgeText(resolveDialogMessage(data));
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] civet_js_prompt msg={}", message);
        if (StringUtils.isBlank(message)) {
            message = "請輸入內容";
        }
        String finalMessage = message;
        if (Platform.isFxApplicationThread()) {
            TextInputDialog dialog = new TextInputDialog();
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.setTitle(BelieveManager.getI18nUtil().get("ui.dialog.input"));
            dialog.setHeaderText(null);
            dialog.setContentText(finalMessage);
            Optional<String> result = dialog.showAndWait();
            return result.orElse("");
        }

        String[] value = new String[] { "" };
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            TextInputDialog dialog = new TextInputDialog();
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.setTitle(BelieveManager.getI18nUtil().get("ui.dialog.input"));
            dialog.setHeaderText(null);
            dialog.setContentText(finalMessage);
            Optional<String> result = dialog.showAndWait();
            value[0] = result.orElse("");
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return value[0];
    }

    /**
     * Package-private hook that runs the same resolve and normalize steps as the dialogs, so
     * message extraction can be tested without showing anything.
     */
    static String resolveDialogMessageForTest(Object data) {
        return normalizeBridgeText(resolveDialogMessage(data));
    }

    /**
     * Resolves dialog text from arbitrary bridge input. Text that looks like JSON is parsed; if
     * parsing yields nothing, the raw text is shown instead, so [] displays as []. Malformed JSON
     * is also shown raw, and other objects use their trimmed string form.
     */
    private static String resolveDialogMessage(Object data) {
        if (data == null) {
            return "";
        }
        if (data instanceof JsonObject jsonObject) {
            return resolveDialogMessageFromJson(jsonObject);
        }
        if (data instanceof JsonArray jsonArray) {
            return resolveDialogMessageFromArray(jsonArray);
        }
        if (data instanceof JsonElement jsonElement) {
            return resolveDialogMessageFromJsonElement(jsonElement);
        }
        String raw = StringUtils.defaultString(String.valueOf(data)).trim();
        if ((raw.startsWith("{") && raw.endsWith("}")) || (raw.startsWith("[") && raw.endsWith("]"))) {
            try {
                String parsed = resolveDialogMessageFromJsonElement(JsonParser.parseString(raw));
                return StringUtils.isNotBlank(parsed) ? parsed : raw;
            } catch (Exception ignore) {
                return raw;
            }
        }
        return raw;
    }

    /**
     * Primitives give their text; objects and arrays recurse; anything else falls back to its JSON
     * text.
     */
    private static String resolveDialogMessageFromJsonElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        if (element.isJsonObject()) {
            return resolveDialogMessageFromJson(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            return resolveDialogMessageFromArray(element.getAsJsonArray());
        }
        return element.toString();
    }

    /**
     * Looks for text keys in the order message, msg, text, content, title, then descends into
     * value, data and payload; for example {"data":{"msg":"Hi"}} gives Hi. When nothing is found,
     * the whole object's JSON text is returned, so the dialog is not empty.
     */
    private static String resolveDialogMessageFromJson(JsonObject obj) {
        if (obj == null) {
            return "";
        }
        String direct = getJsonString(obj, "message", "msg", "text", "content", "title");
        if (StringUtils.isNotBlank(direct)) {
            return direct;
        }
        for (String key : List.of("value", "data", "payload")) {
            JsonElement nested = obj.get(key);
            String resolved = resolveDialogMessageFromJsonElement(nested);
            if (StringUtils.isNotBlank(resolved)) {
                return resolved;
            }
        }
        return obj.toString();
    }

    /**
     * Only the first element is used: ["a","b"] gives a, and an empty array gives an empty string.
     */
    private static String resolveDialogMessageFromArray(JsonArray array) {
        if (array == null || array.isEmpty()) {
            return "";
        }
        return resolveDialogMessageFromJsonElement(array.get(0));
    }

    /**
     * Pages that stringify a missing value send the word undefined or null; both, in any letter
     * case, count as empty.
     */
    private static String normalizeBridgeText(String raw) {
        String normalized = StringUtils.defaultString(raw).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        if ("undefined".equalsIgnoreCase(normalized) || "null".equalsIgnoreCase(normalized)) {
            return "";
        }
        return normalized;
    }

    /**
     * Runs the host consumer on the calling thread with no hop to the FX thread; without a
     * consumer it only logs.
     */
    public void setOptionMenuVisible(boolean visible) {
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] setOptionMenuVisible visible={}", visible);
        if (optionMenuVisibleConsumer != null) {
            optionMenuVisibleConsumer.accept(visible);
        }
    }

    /**
     * Has two parameters, so dispatch never selects it; hideMenuItems and showMenuItems call it
     * instead. The item string reaches the consumer unparsed.
     */
    public void setMenuItemsVisible(String menuItems, boolean visible) {
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] setMenuItemsVisible visible={} items={}",
                visible,
                StringUtils.defaultString(menuItems));
        if (menuItemsVisibleConsumer != null) {
            menuItemsVisibleConsumer.accept(menuItems, visible);
        }
    }

    /**
     * Queues the host's close action as a later FX task instead of running it inline; without an
     * action, this only logs.
     */
    public void closeCurrentWebView() {
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] closeCurrentWebView");
        log.info("[WEBVIEW_CLOSE_TRACE] stage=publicBridge.closeCurrentWebView actionPresent={} fxThread={}",
                closeCurrentWebViewAction != null,
                Platform.isFxApplicationThread());
        if (closeCurrentWebViewAction != null) {
            Platform.runLater(closeCurrentWebViewAction);
        }
    }

    /**
     * Builds the current user from the session, escaping each field with escapeJson. If there is
     * no contact item for the user, name, nickname, email and avatar are empty. Any exception
     * yields an object holding only emp_no.
     */
    public String getCurrentUserAsJson() {
        try {
            String username = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).trim();
            String orgId = StringUtils.defaultString(BelieveManager.getSessionManager().getOrgId()).trim();
            String jid = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).trim();
            String lang = StringUtils.defaultString(BelieveManager.getSessionManager().getCurApiLanguage()).trim();
            ContactItem me = BelieveManager.getSessionManager().getMyContactItem();
            String name = me == null ? "" : StringUtils.defaultString(me.getName());
            String nickname = me == null ? "" : StringUtils.defaultString(me.getNickname());
            String email = me == null ? "" : StringUtils.defaultString(me.getEmail());
            String avatarPath = me == null ? "" : StringUtils.defaultString(me.getAvatarPath());
            String json = "{"
                    + "\"emp_no\":\"" + escapeJson(username) + "\","
                    + "\"emp_name\":\"" + escapeJson(name) + "\","
                    + "\"emp_nickname\":\"" + escapeJson(nickname) + "\","
                    + "\"organization\":\"" + escapeJson(orgId) + "\","
                    + "\"imgHead\":\"" + escapeJson(avatarPath) + "\","
                    + "\"Email\":\"" + escapeJson(email) + "\","
                    + "\"Language\":\"" + escapeJson(lang) + "\","
                    + "\"emp_no_domain\":\"" + escapeJson(jid) + "\""
                    + "}";
            log.info("[BRIDGE_TRACE][PublicWebViewBridge] getCurrentUserAsJson empNo={}", username);
            return json;
        } catch (Exception ex) {
            log.error("[BRIDGE_TRACE][PublicWebViewBridge] getCurrentUserAsJson failed", ex);
            String username = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).trim();
            return "{\"emp_no\":\"" + escapeJson(username) + "\"}";
        }
    }

    /**
     * Lists roster entries that are non-null and have a non-blank civetno, in the map's iteration
     * order, each rendered by buildRosterJson. Entries known only by jid are left out, and any
     * error yields an empty array.
     */
    public String getFriendsInfoAsJson() {
        try {
            List<CivetRosterItem> list = BelieveManager.getSessionManager().getRosterItemMap().values().stream()
                    .filter(item -> item != null && StringUtils.isNotBlank(item.getCivetno()))
                    .toList();
            StringBuilder sb = new StringBuilder(512);
            sb.append("[");
            boolean first = true;
            for (CivetRosterItem item : list) {
                if (!first) {
                    sb.append(",");
                }
                sb.append(buildRosterJson(item));
                first = false;
            }
            sb.append("]");
            log.info("[BRIDGE_TRACE][PublicWebViewBridge] getFriendsInfoAsJson count={}", list.size());
            return sb.toString();
        } catch (Exception ex) {
            log.error("[BRIDGE_TRACE][PublicWebViewBridge] getFriendsInfoAsJson failed", ex);
            return "[]";
        }
    }

    /**
     * Trims and upper-cases the requested number, then returns the first roster entry whose
     * civetno or jid local part equals it, ignoring case; ab12 matches an entry with jid
     * ab12@host. A miss, a blank request or an error returns a placeholder that repeats the number
     * in every name field and leaves avatar and jid empty.
     */
    public String getUserInfoAsJson(String empNo) {
        String normalizedEmp = StringUtils.defaultString(empNo).trim().toUpperCase(Locale.ROOT);
        try {
            CivetRosterItem found = null;
            if (StringUtils.isNotBlank(normalizedEmp)) {
                for (CivetRosterItem item : BelieveManager.getSessionManager().getRosterItemMap().values()) {
                    if (item == null) {
                        continue;
                    }
                    if (normalizedEmp.equalsIgnoreCase(StringUtils.defaultString(item.getCivetno()))
                            || normalizedEmp.equalsIgnoreCase(extractEmpNoFromJid(item.getJid()))) {
                        found = item;
                        break;
                    }
                }
            }
            if (found != null) {
                String json = buildRosterJson(found);
                log.info("[BRIDGE_TRACE][PublicWebViewBridge] getUserInfoAsJson hit empNo={}", normalizedEmp);
                return json;
            }
        } catch (Exception ex) {
            log.error("[BRIDGE_TRACE][PublicWebViewBridge] getUserInfoAsJson failed empNo={}", normalizedEmp, ex);
        }
        return "{"
                + "\"emp_no\":\"" + escapeJson(normalizedEmp) + "\","
                + "\"userno\":\"" + escapeJson(normalizedEmp) + "\","
                + "\"name\":\"" + escapeJson(normalizedEmp) + "\","
                + "\"fn\":\"" + escapeJson(normalizedEmp) + "\","
                + "\"nickname\":\"" + escapeJson(normalizedEmp) + "\","
                + "\"rosternick\":\"" + escapeJson(normalizedEmp) + "\","
                + "\"avatar\":\"\",\"head\":\"\",\"headUrl\":\"\",\"jid\":\"\""
                + "}";
    }

    /**
     * Returns true as soon as the preview is queued, before any image loads; only a blank URL
     * returns false.
     */
    public boolean previewImage(String url) {
        if (StringUtils.isBlank(url)) {
            log.warn("[BRIDGE_TRACE][PublicWebViewBridge] previewImage skipped due to empty url");
            BrowserUtils.traceWebViewBridge("BRIDGE_FLOW", "previewImage.skip", "reason=blank_url");
            return false;
        }
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] previewImage url={}", url);
        BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "previewImage.enter", "url=" + url);
        Platform.runLater(() -> {
            boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
            // A local file that looks like an image is decoded synchronously on the FX thread and
            // shown from memory. If decoding fails, whether reported by isError or thrown, control
            // falls through to the URL-based viewer below.
            if (isLocalUri(url) && isLikelyImageUrl(url)) {
                try {
                    Image localImage = new Image(url, false);
                    if (localImage != null && !localImage.isError()) {
                        BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "previewImage.branch", "mode=local_image_direct");
                        FileAddWatermark.clickImage(localImage, darkMode, null, null, null, null, resolveDialogOwner());
                        return;
                    }
                } catch (Exception ex) {
                    log.warn("[BRIDGE_TRACE][PublicWebViewBridge] previewImage local image decode failed url={}", url, ex);
                    BrowserUtils.traceWebViewBridge(
                            engine,
                            "BRIDGE_FLOW",
                            "previewImage.local_decode_failed",
                            "url=" + url + ", ex=" + ex.getClass().getSimpleName());
                    // fall through to fallback preview
                }
            }
            BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "previewImage.branch", "mode=remote_or_fallback");
            FileAddWatermark.clickImage(url, darkMode, null, null, null, resolveDialogOwner());
        });
        return true;
    }

    /**
     * For any non-blank URL, queues a preview and returns true. The FX task picks the viewer in
     * this order: video by type or extension, image reference, existing local file, then a
     * media-server download. A type of VIDEO/mp4 matches the video branch because the type is
     * lower-cased first.
     */
    public boolean previewDocument(String url, String type) {
        if (StringUtils.isBlank(url)) {
            log.warn("[BRIDGE_TRACE][PublicWebViewBridge] previewDocument skipped due to empty url type={}", type);
            BrowserUtils.traceWebViewBridge("BRIDGE_FLOW", "previewDocument.skip", "reason=blank_url,type=" + StringUtils.defaultString(type));
            return false;
        }
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] previewDocument type={} url={}", StringUtils.defaultString(type), url);
        BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "previewDocument.enter", "type=" + StringUtils.defaultString(type) + ", url=" + url);
        Platform.runLater(() -> {
            String normalizedType = StringUtils.defaultString(type).toLowerCase(Locale.ROOT);
            if (normalizedType.contains("video") || isLikelyVideoUrl(url)) {
                BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "previewDocument.branch", "mode=video_player");
                VideoPlayerStage.open(url);
                return;
            }
            boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
            if (AttachmentDownloadHelper.isLikelyImageReference(url, type)) {
                BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "previewDocument.branch", "mode=image_direct");
                FileAddWatermark.previewImageUrls(List.of(url), 0, darkMode, null);
                return;
            }
            // A local file that does not exist skips this block and ends in openFromMediaServer
            // with the file URL.
            if (isLocalUri(url)) {
                Path localPath = toLocalPath(url);
                if (localPath != null && Files.exists(localPath)) {
                    // Local images are first tried in memory; on failure they go to the document
                    // viewer, which also receives the file name.
                    if (isLikelyImageUrl(url)) {
                        try {
                            Image localImage = new Image(localPath.toUri().toString(), false);
                            if (localImage != null && !localImage.isError()) {
                                BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "previewDocument.branch", "mode=local_image_direct,path=" + localPath);
                                FileAddWatermark.clickImage(localImage, darkMode, null, null, null, null, resolveDialogOwner());
                                return;
                            }
                        } catch (Exception ex) {
                            log.warn("[BRIDGE_TRACE][PublicWebViewBridge] previewDocument local image decode failed path={}", localPath, ex);
                            BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "previewDocument.local_decode_failed", "path=" + localPath + ", ex=" + ex.getClass().getSimpleName());
                            // fall through to file preview
                        }
                    }
                    BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "previewDocument.branch", "mode=local_document,path=" + localPath);
                    FileAddWatermark.previewLocalDocument(
                            localPath,
                            darkMode,
                            localPath.getFileName().toString(),
                            null,
                            null,
                            resolveDialogOwner());
                    return;
                }
            }
            BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "previewDocument.branch", "mode=media_server_download");
            AttachmentDownloadHelper.openFromMediaServer(url, null);
        });
        return true;
    }

    /**
     * Runs the native chooser on the calling thread and returns its result map as JSON; the three
     * logged entries are read only for the trace. It has two parameters, so dispatch reaches it
     * through selectMedia.
     */
    public String chooseFilesAsJson(String type, int maxCount) {
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] chooseFilesAsJson type={} maxCount={}", StringUtils.defaultString(type), maxCount);
        Map<String, Object> result = MEDIA_SELECT_NATIVE_SERVICE.chooseFiles(type, maxCount);
        log.info("[BRIDGE_TRACE][PublicWebViewBridge] chooseFilesAsJson selectedCount={} uploaded={} allVideo={}",
                result.get("selectedCount"),
                result.get("uploaded"),
                result.get("isVideo"));
        return JsonUtils.toJson(result);
    }

    /**
     * Picks a dialog owner in this order: this bridge's owner if it is showing, a focused showing
     * window, the session's global stage if showing, any showing window, and finally null.
     */
    private Window resolveDialogOwner() {
        if (owner != null && owner.isShowing()) {
            return owner;
        }
        for (Window window : Window.getWindows()) {
            if (window != null && window.isShowing() && window.isFocused()) {
                return window;
            }
        }
        Stage globalStage = BelieveManager.getSessionManager().getStageGlobal();
        if (globalStage != null && globalStage.isShowing()) {
            return globalStage;
        }
        for (Window window : Window.getWindows()) {
            if (window != null && window.isShowing()) {
                return window;
            }
        }
        return null;
    }

    /**
     * Platform, system and network are fixed values; only appVersion is read, with its double
     * quotes escaped.
     */
    public void getDeviceinfo() {
        log.info("[PublicWebViewBridge] getDeviceinfo");
        String appVersion = safeStr(UserAgentUtils.getDesktopAppVersion());
        feedback("getDeviceinfo", "{\"platform\":\"Desktop\",\"appVersion\":\"" + appVersion + "\",\"system\":\"Windows\",\"netWork\":\"WiFi\"}");
    }

    /**
     * Alias with a capital I, because dispatch matches method names exactly.
     */
    public void getDeviceInfo() {
        log.info("[PublicWebViewBridge] getDeviceInfo");
        getDeviceinfo();
    }

    /**
     * The id is sent as a JSON string; null becomes an empty string.
     */
    public void getDeviceId() {
        log.info("[PublicWebViewBridge] getDeviceId");
        String id = BelieveAPI.getDeviceIdSafely();
        feedback("getDeviceId", "\"" + safeStr(id) + "\"");
    }

    public void getAppInfo() {
        log.info("[PublicWebViewBridge] getAppInfo");
        feedback("getAppInfo", buildAppInfoValueJson(UserAgentUtils.getDesktopAppVersion()));
    }

    /**
     * Gson builds the object, so the version is fully escaped; null becomes an empty string.
     */
    static String buildAppInfoValueJson(String version) {
        com.google.gson.JsonObject appInfo = new com.google.gson.JsonObject();
        appInfo.addProperty("version", StringUtils.defaultString(version));
        return appInfo.toString();
    }

    /**
     * Logs only and sends no feedback, so a page waiting for a checkCamera reply gets none; the
     * other log-only handlers in this class behave the same way.
     */
    public void checkCamera() {
        log.info("[PublicWebViewBridge] checkCamera - not applicable on desktop");
    }

    /**
     * There is no lock here, so both lock calls answer ok with locked false and change nothing.
     */
    public void getScreenLockStatus() {
        log.info("[PublicWebViewBridge] getScreenLockStatus - not implemented on desktop");
        feedback("getScreenLockStatus", "{\"ok\":true,\"locked\":false}");
    }

    public void setScreenLock() {
        log.info("[PublicWebViewBridge] setScreenLock - not implemented on desktop");
        feedback("setScreenLock", "{\"ok\":true,\"locked\":false}");
    }

    /**
     * Both returns true and sends it as feedback, so direct callers and dispatch callers each get
     * an answer.
     */
    public boolean isCivetEnvironment() {
        log.info("[PublicWebViewBridge] isCivetEnvironment");
        feedback("isCivetEnvironment", "true");
        return true;
    }

    public String getJsSdkVersion() {
        log.info("[PublicWebViewBridge] getJsSdkVersion");
        feedback("getJsSdkVersion", "\"" + JS_SDK_VERSION + "\"");
        return JS_SDK_VERSION;
    }

    /**
     * Returns the summary without sending feedback; values are escaped with safeStr only.
     */
    public String getBelieveVersionInfoAsJson() {
        String appVersion = safeStr(UserAgentUtils.getDesktopAppVersion());
        String lang = safeStr(BelieveManager.getSessionManager().getCurApiLanguage());
        String mode = currentThemeMode();
        return "{"
                + "\"appVersion\":\"" + appVersion + "\","
                + "\"sdkVersion\":\"" + JS_SDK_VERSION + "\","
                + "\"device\":\"Desktop\","
                + "\"theme\":\"" + mode + "\","
                + "\"language\":\"" + lang + "\""
                + "}";
    }

    /**
     * Same JSON as getBelieveVersionInfoAsJson, both returned and pushed to the page.
     */
    public String getBelieveVersionInfo() {
        log.info("[PublicWebViewBridge] getBelieveVersionInfo");
        String json = getBelieveVersionInfoAsJson();
        feedback("getBelieveVersionInfo", json);
        return json;
    }

    /**
     * Normalizes the title and echoes it back in feedback; no window title is changed here.
     * undefined and null become an empty title.
     */
    public void setTitle(Object title) {
        String normalizedTitle = normalizeBridgeText(title == null ? "" : String.valueOf(title));
        log.info("[PublicWebViewBridge] setTitle title={}", normalizedTitle);
        feedback("setTitle", "{\"ok\":true,\"title\":\"" + safeStr(normalizedTitle) + "\"}");
    }

    /**
     * Pushes the same fields as getCurrentUserAsJson through feedback, escaped with safeStr. If
     * reading the session throws, no feedback is sent.
     */
    public void getCurrentUser() {
        log.info("[PublicWebViewBridge] getCurrentUser");
        try {
            String empNo = safeStr(BelieveManager.getSessionManager().getUsername());
            String orgId = safeStr(BelieveManager.getSessionManager().getOrgId());
            String jidDomain = safeStr(BelieveManager.getSessionManager().getStrUserBareJid());
            String lang = safeStr(BelieveManager.getSessionManager().getCurApiLanguage());
            ContactItem me = BelieveManager.getSessionManager().getMyContactItem();
            String name = me != null ? safeStr(me.getName()) : "";
            String nickname = me != null ? safeStr(me.getNickname()) : "";
            String email = me != null ? safeStr(me.getEmail()) : "";
            String avatarPath = me != null ? safeStr(me.getAvatarPath()) : "";
            String v = "{"
                    + "\"emp_no\":\"" + empNo + "\","
                    + "\"emp_name\":\"" + name + "\","
                    + "\"emp_nickname\":\"" + nickname + "\","
                    + "\"organization\":\"" + orgId + "\","
                    + "\"imgHead\":\"" + avatarPath + "\","
                    + "\"Email\":\"" + email + "\","
                    + "\"Language\":\"" + lang + "\","
                    + "\"emp_no_domain\":\"" + jidDomain + "\""
                    + "}";
            feedback("getCurrentUser", v);
        } catch (Exception e) {
            log.error("[PublicWebViewBridge] getCurrentUser error", e);
        }
    }

    /**
     * Accepts a JSON object carrying emp_no, userno or civetno, or a bare number. A bare a12 fails
     * object parsing, so the raw text is used and getUserInfoAsJson looks up A12.
     */
    public void getUserInfo(Object data) {
        log.info("[PublicWebViewBridge] getUserInfo data={}", data);
        JsonObject obj = parseDataObject(data);
        String empNo = getJsonString(obj, "emp_no", "userno", "civetno");
        if (StringUtils.isBlank(empNo) && data != null) {
            empNo = String.valueOf(data);
        }
        feedback("getUserInfo", getUserInfoAsJson(empNo));
    }

    /**
     * The feedback value is the roster as a JSON array, or [] on error.
     */
    public void getFriendsInfo() {
        log.info("[PublicWebViewBridge] getFriendsInfo");
        feedback("getFriendsInfo", getFriendsInfoAsJson());
    }

    public void bindUserInfo(Object data) {
        log.info("[PublicWebViewBridge] bindUserInfo data={} - not implemented on desktop", data);
    }

    public void login() {
        log.info("[PublicWebViewBridge] login - not implemented on desktop");
    }

    public void login(Object data) {
        log.info("[PublicWebViewBridge] login data={} - not implemented on desktop", data);
    }

    /**
     * These acknowledgements are fixed; no session state is read or changed.
     */
    public void cancelLogin() {
        log.info("[PublicWebViewBridge] cancelLogin - not implemented on desktop");
        feedback("cancelLogin", "{\"ok\":true}");
    }

    public void loginSuccess() {
        log.info("[PublicWebViewBridge] loginSuccess - not implemented on desktop");
        feedback("loginSuccess", "{\"ok\":true}");
    }

    public void rescan() {
        log.info("[PublicWebViewBridge] rescan - not implemented on desktop");
        feedback("rescan", "{\"ok\":true}");
    }

    /**
     * Answers ok false with an unsupported flag.
     */
    public void wechatLogin() {
        log.info("[PublicWebViewBridge] wechatLogin - not implemented on desktop");
        feedback("wechatLogin", "{\"ok\":false,\"unsupported\":true}");
    }

    /**
     * Logs only; the desktop session is not signed out.
     */
    public void logout() {
        log.info("[PublicWebViewBridge] logout - not implemented on desktop");
    }

    public void civetLoggout(Object data) {
        log.info("[PublicWebViewBridge] civetLoggout data={} - not implemented on desktop", data);
    }

    public void ZSFLogin(Object data) {
        log.info("[PublicWebViewBridge] ZSFLogin data={} - not implemented on desktop", data);
    }

    public void getZSFInfo() {
        log.info("[PublicWebViewBridge] getZSFInfo - not implemented on desktop");
    }

    public void getZSFInfoNew() {
        log.info("[PublicWebViewBridge] getZSFInfoNew - not implemented on desktop");
    }

    public void getFQQInfo() {
        log.info("[PublicWebViewBridge] getFQQInfo - not implemented on desktop");
    }

    /**
     * Compares case-sensitively, so only a stored mode of exactly dark reports dark;
     * currentThemeMode ignores case.
     */
    public void getDarkMode() {
        log.info("[PublicWebViewBridge] getDarkMode");
        boolean isDark = "dark".equals(BelieveManager.getSessionManager().getStyleMode());
        feedback("getDarkMode", "{\"mode\":\"" + (isDark ? "dark" : "light") + "\"}");
    }

    /**
     * The language is sent as a JSON string with double quotes escaped.
     */
    public void getLanguage() {
        log.info("[PublicWebViewBridge] getLanguage");
        String lang = safeStr(BelieveManager.getSessionManager().getCurApiLanguage());
        feedback("getLanguage", "\"" + lang + "\"");
    }

    /**
     * Navigation bar calls are log-only.
     */
    public void hideNav() {
        log.info("[PublicWebViewBridge] hideNav - not applicable on desktop");
    }

    public void hideNavAndStatusBar() {
        log.info("[PublicWebViewBridge] hideNavAndStatusBar - not applicable on desktop");
    }

    public void showNav() {
        log.info("[PublicWebViewBridge] showNav - not applicable on desktop");
    }

    /**
     * Hides the host option menu through setOptionMenuVisible, then acknowledges; the feedback is
     * sent even when no consumer is installed.
     */
    public void hideOptionMenu() {
        log.info("[PublicWebViewBridge] hideOptionMenu");
        setOptionMenuVisible(false);
        feedback("hideOptionMenu", "{\"hidden\":true}");
    }

    public void showOptionMenu() {
        log.info("[PublicWebViewBridge] showOptionMenu");
        setOptionMenuVisible(true);
        feedback("showOptionMenu", "{\"shown\":true}");
    }

    /**
     * Items are passed as the string form of data, so a null argument becomes the text null.
     * Feedback is sent whether or not a consumer exists.
     */
    public void hideMenuItems(Object data) {
        log.info("[PublicWebViewBridge] hideMenuItems data={}", data);
        setMenuItemsVisible(String.valueOf(data), false);
        feedback("hideMenuItems", "{\"hidden\":true}");
    }

    public void showMenuItems(Object data) {
        log.info("[PublicWebViewBridge] showMenuItems data={}", data);
        setMenuItemsVisible(String.valueOf(data), true);
        feedback("showMenuItems", "{\"shown\":true}");
    }

    public void setScreenDirection(Object data) {
        log.info("[PublicWebViewBridge] setScreenDirection data={} - not applicable on desktop", data);
    }

    /**
     * Accepts a Boolean, or the text 1 or true in any letter case; anything else, such as yes,
     * turns the protection off.
     */
    public void secretPage(Object data) {
        log.info("[PublicWebViewBridge] secretPage data={}", data);
        boolean on = false;
        if (data instanceof Boolean bool) {
            on = bool;
        } else if (data != null) {
            String raw = String.valueOf(data).trim();
            on = "1".equals(raw) || "true".equalsIgnoreCase(raw);
        }
        // The script stores one capture-phase handler on window under a fixed key, so enabling
        // twice adds the listeners once, and disabling can remove that same function. While on, it
        // turns off text selection and blocks the context menu, copy, cut, drag start, and Ctrl or
        // Cmd with C, X, A, S or P.
        executeJs(
                "try{"
                        + "var key='__believe_secret_page__';"
                        + "var on=" + (on ? "true" : "false") + ";"
                        + "if(on){"
                        + "  try{document.documentElement.style.userSelect='none';document.documentElement.style.webkitUserSelect='none';}catch(e1){if(window.console&&typeof window.console.debug==='function'){window.console.debug('[PUBLIC_WEBVIEW_BRIDGE] secret_page_style_apply_failed');}}"
                        + "  if(!window[key]){"
                        + "    window[key]=function(ev){try{if(ev.type==='contextmenu'||ev.type==='copy'||ev.type==='cut'||ev.type==='dragstart'){ev.preventDefault();}"
                        + "if(ev.type==='keydown'&&(ev.ctrlKey||ev.metaKey)){var k=String(ev.key||'').toLowerCase();if(k==='c'||k==='x'||k==='a'||k==='s'||k==='p'){ev.preventDefault();}}"
                        + "}catch(e2){/* optional compatibility path; defaults remain unchanged */}};"
                        + "    document.addEventListener('contextmenu',window[key],true);"
                        + "    document.addEventListener('copy',window[key],true);"
                        + "    document.addEventListener('cut',window[key],true);"
                        + "    document.addEventListener('dragstart',window[key],true);"
                        + "    document.addEventListener('keydown',window[key],true);"
                        + "  }"
                        + "}else{"
                        + "  try{document.documentElement.style.userSelect='';document.documentElement.style.webkitUserSelect='';}catch(e3){/* optional compatibility path; defaults remain unchanged */}"
                        + "  var fn=window[key];"
                        + "  if(fn){"
                        + "    document.removeEventListener('contextmenu',fn,true);"
                        + "    document.removeEventListener('copy',fn,true);"
                        + "    document.removeEventListener('cut',fn,true);"
                        + "    document.removeEventListener('dragstart',fn,true);"
                        + "    document.removeEventListener('keydown',fn,true);"
                        + "    try{delete window[key];}catch(e4){window[key]=null;}"
                        + "  }"
                        + "}"
                        + "}catch(e5){/* optional compatibility path; defaults remain unchanged */}"
        );
        // Reports the requested state as 1 or 0; it does not confirm that the script ran.
        feedback("secretPage", "{\"show\":\"" + (on ? "1" : "0") + "\"}");
    }

    /**
     * Alert lifecycle notices are only logged.
     */
    public void webview_will_show_alert() {
        log.info("[PublicWebViewBridge] webview_will_show_alert");
    }

    public void webview_will_close_alert() {
        log.info("[PublicWebViewBridge] webview_will_close_alert");
    }

    public void alertMessage(Object data) {
        log.info("[PublicWebViewBridge] alertMessage data={} - not implemented on desktop", data);
    }

    public void allowLongPress(Object data) {
        log.info("[PublicWebViewBridge] allowLongPress data={} - not implemented on desktop", data);
    }

    public void addMBProgress() {
        log.info("[PublicWebViewBridge] addMBProgress - not implemented on desktop");
    }

    public void removeMBProgress() {
        log.info("[PublicWebViewBridge] removeMBProgress - not implemented on desktop");
    }

    public void showLeftBtn(Object data) {
        log.info("[PublicWebViewBridge] showLeftBtn data={} - not implemented on desktop", data);
    }

    public void hideLeftBtn() {
        log.info("[PublicWebViewBridge] hideLeftBtn - not implemented on desktop");
    }

    public void showRightBtn(Object data) {
        log.info("[PublicWebViewBridge] showRightBtn data={} - not implemented on desktop", data);
    }

    public void hideRightBtn() {
        log.info("[PublicWebViewBridge] hideRightBtn - not implemented on desktop");
    }

    public void showBottomBtn(Object data) {
        log.info("[PublicWebViewBridge] showBottomBtn data={} - not implemented on desktop", data);
    }

    public void hideBottomBtn() {
        log.info("[PublicWebViewBridge] hideBottomBtn - not implemented on desktop");
    }

    public void showTopBar() {
        log.info("[PublicWebViewBridge] showTopBar - not implemented on desktop");
    }

    public void showTopBar(Object data) {
        log.info("[PublicWebViewBridge] showTopBar data={} - not implemented on desktop", data);
    }

    public void hideTopBar() {
        log.info("[PublicWebViewBridge] hideTopBar - not implemented on desktop");
    }

    public void changeBackBtn(Object data) {
        log.info("[PublicWebViewBridge] changeBackBtn data={} - not implemented on desktop", data);
    }

    public void changeTitleBtn(Object data) {
        log.info("[PublicWebViewBridge] changeTitleBtn data={} - not implemented on desktop", data);
    }

    /**
     * Exits the whole JavaFX application, not just this view; the exit is queued as a later FX
     * task.
     */
    public void closeApp() {
        log.info("[PublicWebViewBridge] closeApp");
        Platform.runLater(Platform::exit);
    }

    /**
     * Records the call with CalendarService, then asks the panel service to close its panel. Only
     * when the result's closed entry is Boolean.TRUE does it stop there; otherwise the current
     * WebView is closed. Both paths answer closed true, and the first also adds panelClosed.
     */
    public void closeWindow() {
        log.info("[PublicWebViewBridge] closeWindow");
        log.info("[WEBVIEW_CLOSE_TRACE] stage=publicBridge.closeWindow fxThread={}", Platform.isFxApplicationThread());
        CalendarService.recordO365BridgeEvent("closeWindow", currentLocation());
        Map<String, Object> panelClose = FOXGPT_PANEL_SERVICE.closePanel(
                new JsonObject(),
                "closeWindow",
                currentLocation());
        if (Boolean.TRUE.equals(panelClose.get("closed"))) {
            feedback("closeWindow", "{\"closed\":true,\"panelClosed\":true}");
            return;
        }
        closeCurrentWebView();
        feedback("closeWindow", "{\"closed\":true}");
    }

    public void backToHome(Object data) {
        log.info("[PublicWebViewBridge] backToHome data={} - not implemented on desktop", data);
    }

    public void intentHome(Object data) {
        log.info("[PublicWebViewBridge] intentHome data={} - not implemented on desktop", data);
    }

    public void showPublicChannelList() {
        log.info("[PublicWebViewBridge] showPublicChannelList - not implemented on desktop");
    }

    public void showCivetNews() {
        log.info("[PublicWebViewBridge] showCivetNews - not implemented on desktop");
    }

    public void showRecaptcha() {
        log.info("[PublicWebViewBridge] showRecaptcha - not implemented on desktop");
    }

    public void showOtherPage(Object data) {
        log.info("[PublicWebViewBridge] showOtherPage data={} - not implemented on desktop", data);
    }

    /**
     * The URL goes to BrowserUtils.openExternalLink; this engine is not navigated.
     */
    public void open_webview(Object data) {
        log.info("[PublicWebViewBridge] open_webview data={}", data);
        openUrlInCurrentWebView(data, "open_webview");
    }

    /**
     * Opens the URL with BrowserUtils.openLink and then closes this WebView, even when no URL was
     * found.
     */
    public void open_webview_and_CloseCurrentWindow(Object data) {
        log.info("[PublicWebViewBridge] open_webview_and_CloseCurrentWindow data={}", data);
        openUrlFromData(data);
        closeCurrentWebView();
    }

    public void open_webview_half_screen(Object data) {
        log.info("[PublicWebViewBridge] open_webview_half_screen data={} - not implemented on desktop", data);
    }

    public void open_webview2(Object data) {
        log.info("[PublicWebViewBridge] open_webview2 data={}", data);
        openUrlInCurrentWebView(data, "open_webview2");
    }

    /**
     * open_web and openSafeBrowser both use BrowserUtils.openLink; a blank URL does nothing, and
     * no feedback is sent.
     */
    public void open_web(Object data) {
        log.info("[PublicWebViewBridge] open_web data={}", data);
        openUrlFromData(data);
    }

    public void openSafeBrowser(Object data) {
        log.info("[PublicWebViewBridge] openSafeBrowser data={}", data);
        openUrlFromData(data);
    }

    public void actionURI(Object data) {
        log.info("[PublicWebViewBridge] actionURI data={} - not implemented on desktop", data);
    }

    /**
     * Route changes are only logged.
     */
    public void onRouteChanged(Object routeUrl) {
        log.info("[PublicWebViewBridge] onRouteChanged routeUrl={}", routeUrl);
    }

    /**
     * A blank URL is ignored without a trace or feedback.
     */
    private void openUrlFromData(Object data) {
        String url = resolveUrlFromData(data);
        if (StringUtils.isNotBlank(url)) {
            BrowserUtils.openLink(url);
        }
    }

    /**
     * Traces under the source name, for example open_webview.skip for a blank URL, before the URL
     * is handed off.
     */
    private void openUrlInCurrentWebView(Object data, String source) {
        String url = resolveUrlFromData(data);
        if (StringUtils.isBlank(url)) {
            BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", source + ".skip", "reason=blank_url");
            return;
        }
        BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", source + ".external", "url=" + url);
        BrowserUtils.openExternalLink(url);
    }

    /**
     * Extracts a URL, or with other keys a date or an id, from bridge input. A JsonObject yields
     * its first matching key, or an empty string. Text that looks like a JSON object yields the
     * matching key, but the raw text itself when no key matches or parsing fails, so {"title":"x"}
     * comes back whole. Any other text is returned trimmed, which lets pages pass a bare value.
     */
    private String resolveUrlFromData(Object data, String... keys) {
        if (data == null) {
            return "";
        }
        // Without keys, the URL defaults apply; the one-argument overload passes the same three
        // keys explicitly.
        String[] effectiveKeys = (keys == null || keys.length == 0)
                ? new String[] { "url", "webUrl", "link" }
                : keys;
        if (data instanceof JsonObject json) {
            return StringUtils.defaultString(getJsonString(json, effectiveKeys)).trim();
        }
        String raw = StringUtils.defaultString(String.valueOf(data)).trim();
        if (raw.isEmpty()) {
            return "";
        }
        if (raw.startsWith("{") && raw.endsWith("}")) {
            try {
                JsonObject obj = JsonParser.parseString(raw).getAsJsonObject();
                String parsed = getJsonString(obj, effectiveKeys);
                return StringUtils.isNotBlank(parsed) ? parsed.trim() : raw;
            } catch (Exception ignore) {
                return raw;
            }
        }
        return raw;
    }

    private String resolveUrlFromData(Object data) {
        return resolveUrlFromData(data, "url", "webUrl", "link");
    }

    /**
     * Without options, it selects one file of any type and reports through
     * notifySelectMediaResult.
     */
    public void selectMedia() {
        log.info("[PublicWebViewBridge] selectMedia");
        String result = chooseFilesAsJson(null, 1);
        notifySelectMediaResult(result);
    }

    /**
     * Reads type or chooseImageType, and maxCount. A missing or non-numeric count keeps 1, so "3"
     * or 3 gives 3 while "many" gives 1. The chooser runs on this thread before the result script
     * is queued.
     */
    public void selectMedia(Object data) {
        log.info("[PublicWebViewBridge] selectMedia data={}", data);
        JsonObject obj = parseDataObject(data);
        String type = getJsonString(obj, "type", "chooseImageType");
        int maxCount = 1;
        try {
            String raw = getJsonString(obj, "maxCount");
            if (StringUtils.isNotBlank(raw)) {
                maxCount = Integer.parseInt(raw);
            }
        } catch (Exception ignore) {
            // keep default
        }
        String result = chooseFilesAsJson(type, maxCount);
        notifySelectMediaResult(result);
    }

    /**
     * Alias for selectMedia with defaults.
     */
    public void openFileChooser() {
        log.info("[PublicWebViewBridge] openFileChooser");
        selectMedia();
    }

    /**
     * The result JSON is embedded as a JS object literal, so it must be valid JSON; blank becomes
     * {}. The script tries three receivers in order: showMedia with the ids,
     * civet_js_notify.chooseImage with the full result, then the page's feedback with actionId
     * selectMedia.
     */
    private void notifySelectMediaResult(String resultJson) {
        String payload = StringUtils.defaultIfBlank(resultJson, "{}");
        // Ids come from localIds, uploadedUrls or urls, whichever is present first. One id is
        // passed as plain text with flag 'true'; several are joined as [a, b] with flag 'false'.
        executeJs(
                "try{"
                        + "var __r=" + payload + ";"
                        + "var __ids=(__r&&(__r.localIds||__r.uploadedUrls||__r.urls))||[];"
                        + "if(window.showMedia&&__ids.length){"
                        + "var __v=__ids.length===1?String(__ids[0]):('['+__ids.join(', ')+']');"
                        + "window.showMedia(__v,__ids.length===1?'true':'false');"
                        + "}else if(window.civet_js_notify&&typeof window.civet_js_notify.chooseImage==='function'){"
                        + "window.civet_js_notify.chooseImage(__r);"
                        + "}else if(typeof window.feedback==='function'){"
                        + "window.feedback(JSON.stringify({actionId:'selectMedia',value:__r}));"
                        + "}"
                        + "}catch(e){/* optional compatibility path; defaults remain unchanged */}"
        );
    }

    /**
     * Passes an options object with two original-size flags to selectMedia. selectMedia reads only
     * type, chooseImageType and maxCount from it, so the type is empty and one file is chosen.
     */
    public void selectOriginalMedia() {
        log.info("[PublicWebViewBridge] selectOriginalMedia");
        JsonObject obj = new JsonObject();
        obj.addProperty("original", true);
        obj.addProperty("isOriginal", true);
        selectMedia(obj);
    }

    /**
     * A non-numeric index becomes 0. The index is then clamped to the list, so 5 with three URLs
     * gives 2 and -1 gives 0. An empty list only traces.
     */
    public void view_picture(Object data) {
        log.info("[PublicWebViewBridge] view_picture data={}", data);
        JsonObject obj = parseDataObject(data);
        String indexRaw = getJsonString(obj, "index");
        int index = 0;
        try {
            if (StringUtils.isNotBlank(indexRaw)) {
                index = Integer.parseInt(indexRaw);
            }
        } catch (Exception ignore) {
            index = 0;
        }

        List<String> imageUrls = parsePreviewImageUrls(obj);
        if (imageUrls.isEmpty()) {
            BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "view_picture.resolve", "index=" + index + ", target=" + "" + ", reason=empty_urls");
            return;
        }
        int safeIndex = Math.max(0, Math.min(index, imageUrls.size() - 1));
        String target = imageUrls.get(safeIndex);
        BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "view_picture.resolve", "index=" + safeIndex + ", target=" + StringUtils.defaultString(target) + ", count=" + imageUrls.size());
        Platform.runLater(() -> {
            boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
            // A single URL goes through previewImage, which queues another FX task. Several URLs
            // open the list viewer at the clamped index with the default watermark text.
            if (imageUrls.size() <= 1) {
                previewImage(target);
                return;
            }
            FileAddWatermark.clickImageList(imageUrls, safeIndex, darkMode, null, FileAddWatermark.resolveDefaultWatermarkText());
        });
    }

    /**
     * URLs come from urls as an array, a JSON-array string or a pipe-separated string; only when
     * none are found is url read, parsed the same way. Entries are trimmed and blanks dropped.
     */
    private List<String> parsePreviewImageUrls(JsonObject obj) {
        if (obj == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        JsonElement urlsElement = obj.get("urls");
        if (urlsElement != null && !urlsElement.isJsonNull()) {
            if (urlsElement.isJsonArray()) {
                JsonArray array = urlsElement.getAsJsonArray();
                for (JsonElement element : array) {
                    if (element == null || element.isJsonNull()) {
                        continue;
                    }
                    String value = element.getAsString();
                    if (StringUtils.isNotBlank(value)) {
                        result.add(value.trim());
                    }
                }
            } else if (urlsElement.isJsonPrimitive()) {
                addPipeSeparatedUrls(result, urlsElement.getAsString());
            } else {
                addPipeSeparatedUrls(result, urlsElement.toString());
            }
        }
        if (result.isEmpty()) {
            addPipeSeparatedUrls(result, getJsonString(obj, "url"));
        }
        return result;
    }

    /**
     * Text that looks like a JSON array is read as one. If that parse fails, the text is split on
     * pipes, so a | |b gives a and b.
     */
    private void addPipeSeparatedUrls(List<String> urls, String raw) {
        if (urls == null || StringUtils.isBlank(raw)) {
            return;
        }
        String normalized = raw.trim();
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            try {
                JsonArray array = JsonParser.parseString(normalized).getAsJsonArray();
                for (JsonElement element : array) {
                    if (element == null || element.isJsonNull()) {
                        continue;
                    }
                    String value = element.getAsString();
                    if (StringUtils.isNotBlank(value)) {
                        urls.add(value.trim());
                    }
                }
                return;
            } catch (Exception ignore) {
                // fallback to pipe split
            }
        }
        String[] parts = normalized.split("\\|");
        for (String part : parts) {
            if (StringUtils.isNotBlank(part)) {
                urls.add(part.trim());
            }
        }
    }

    public void showWebGif(Object data) {
        log.info("[PublicWebViewBridge] showWebGif data={} - not implemented on desktop", data);
    }

    /**
     * The URL comes from url or src, else from the raw input text, so an object without either key
     * uses its JSON text. A blank URL shows the unsupported notice and returns false.
     */
    public boolean playMusic(Object data) {
        log.info("[PublicWebViewBridge] playMusic data={}", data);
        JsonObject obj = parseDataObject(data);
        String url = getJsonString(obj, "url", "src");
        if (StringUtils.isBlank(url) && data != null) {
            url = String.valueOf(data);
        }
        // safeStr escaping here is for the JSON feedback; the script literal gets escapeJsString
        // applied to the unescaped URL.
        String safeUrl = safeStr(StringUtils.defaultString(url).trim());
        if (StringUtils.isBlank(safeUrl)) {
            notifyUnsupported("playMusic", "桌機版暫不支持此功能：playMusic");
            return false;
        }

        // One hidden audio element with a fixed id is reused, so only one track plays at a time.
        // src is assigned only when it differs, which keeps a repeat call from reloading the same
        // track. A rejected play() promise is swallowed.
        executeJs(
                "try{"
                        + "var src='" + escapeJsString(StringUtils.defaultString(url).trim()) + "';"
                        + "var el=document.getElementById('__believe_bridge_audio__');"
                        + "if(!el){"
                        + "el=document.createElement('audio');"
                        + "el.id='__believe_bridge_audio__';"
                        + "el.preload='auto';"
                        + "el.style.display='none';"
                        + "(document.body||document.documentElement).appendChild(el);"
                        + "}"
                        + "if(el.src!==src){el.src=src;}"
                        + "var pp=el.play&&el.play();"
                        + "if(pp&&typeof pp.catch==='function'){pp.catch(function(){/* optional async compatibility path */});}"
                        + "}catch(e){/* optional compatibility path; defaults remain unchanged */}"
        );
        // playing true means the script was queued, not that playback started.
        feedback("playMusic", "{\"playing\":true,\"url\":\"" + safeUrl + "\"}");
        return true;
    }

    /**
     * Pauses the shared audio element if it exists; the answer is paused true either way.
     */
    public boolean pauseMusic() {
        log.info("[PublicWebViewBridge] pauseMusic");
        executeJs(
                "try{"
                        + "var el=document.getElementById('__believe_bridge_audio__');"
                        + "if(el&&typeof el.pause==='function'){el.pause();}"
                        + "}catch(e){/* optional compatibility path; defaults remain unchanged */}"
        );
        feedback("pauseMusic", "{\"paused\":true}");
        return true;
    }

    /**
     * Looks up url, src, path or videoUrl. previewDocument with type video takes the video branch
     * for any non-blank URL, so success is reported with zeroed timing fields; a blank URL answers
     * invalid_url.
     */
    public void view_video(Object data) {
        log.info("[PublicWebViewBridge] view_video data={}", data);
        String videoUrl = resolveUrlFromData(data, "url", "src", "path", "videoUrl");
        BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "view_video.resolve", "url=" + videoUrl);
        if (previewDocument(videoUrl, "video")) {
            feedback("view_video",
                    "{\"success\":true,\"targetUrl\":\"" + safeStr(videoUrl)
                            + "\",\"mediaType\":\"video\",\"videoPlaySeconds\":0,\"staySeconds\":0,\"videoSeconds\":0,\"playSeconds\":0,\"stay\":0}");
            return;
        }
        feedback("view_video", "{\"success\":false,\"reason\":\"invalid_url\"}");
    }

    /**
     * Delegates to view_picture, so the input must carry urls or url.
     */
    public void view_doc_for_close(Object data) {
        log.info("[PublicWebViewBridge] view_doc_for_close data={}", data);
        view_picture(data);
    }

    public void open_file_base64(Object data) {
        log.info("[PublicWebViewBridge] open_file_base64 data={} - not implemented on desktop", data);
    }

    public void choose_file_base64() {
        log.info("[PublicWebViewBridge] choose_file_base64 - not implemented on desktop");
    }

    public void CEOViewFile(Object data) {
        log.info("[PublicWebViewBridge] CEOViewFile data={} - not implemented on desktop", data);
    }

    /**
     * URL keys are tried in the listed order; the type comes from type, else fileType.
     * previewDocument's result is ignored, and no feedback is sent.
     */
    public void open_file(Object data) {
        log.info("[PublicWebViewBridge] open_file data={}", data);
        JsonObject obj = parseDataObject(data);
        String fileUrl = resolveUrlFromData(data, "url", "fileUrl", "src", "path", "link");
        String fileType = StringUtils.defaultIfBlank(getJsonString(obj, "type"), getJsonString(obj, "fileType"));
        BrowserUtils.traceWebViewBridge(engine, "BRIDGE_FLOW", "open_file.resolve", "type=" + fileType + ", url=" + fileUrl);
        previewDocument(fileUrl, fileType);
    }

    public void getFileFromId(Object data) {
        log.info("[PublicWebViewBridge] getFileFromId data={} - not implemented on desktop", data);
    }

    public void getFileFromCollection(Object data) {
        log.info("[PublicWebViewBridge] getFileFromCollection data={} - not implemented on desktop", data);
    }

    public void getFileFromCollection() {
        log.info("[PublicWebViewBridge] getFileFromCollection - not implemented on desktop");
    }

    public void getFileFromStorage() {
        log.info("[PublicWebViewBridge] getFileFromStorage - not implemented on desktop");
    }

    public void openFileFromId(Object data) {
        log.info("[PublicWebViewBridge] openFileFromId data={} - not implemented on desktop", data);
    }

    public void getNewsData(Object data) {
        log.info("[PublicWebViewBridge] getNewsData data={} - not implemented on desktop", data);
    }

    public void insertNewsData(Object data) {
        log.info("[PublicWebViewBridge] insertNewsData data={} - not implemented on desktop", data);
    }

    public void requestSN(Object data) {
        log.info("[PublicWebViewBridge] requestSN data={} - not implemented on desktop", data);
    }

    /**
     * Both variants share renderWatermark; only the slanted one honours withHorizontal, which sets
     * the rotation to zero.
     */
    public void watermark(Object data) {
        log.info("[PublicWebViewBridge] watermark data={}", data);
        renderWatermark(data, false);
    }

    public void watermarkSlanted(Object data) {
        log.info("[PublicWebViewBridge] watermarkSlanted data={}", data);
        renderWatermark(data, true);
    }

    /**
     * No-argument overload, so dispatch finds a match when no argument is sent.
     */
    public String screenshotMonitor() {
        return screenshotMonitor(null);
    }

    /**
     * Captures through the screenshot service and returns its base64 entry. Any failure, including
     * an entry that is not a String, yields an empty string. No feedback is sent.
     */
    public String screenshotMonitor(Object data) {
        JsonObject payload = parseDataObject(data);
        String pageUrl = engine == null ? "" : StringUtils.defaultString(engine.getLocation());
        try {
            Map<String, Object> result = FOXGPT_SCREENSHOT_TEMP_SERVICE.captureCurrentScreenshot(
                    "screenshotMonitor",
                    pageUrl,
                    payload);
            String base64 = StringUtils.defaultString((String) result.get("base64"));
            log.info("[FOXGPT_SCREENSHOT_TEMP] legacyWebView method=screenshotMonitor pageUrl={} base64Length={}",
                    StringUtils.abbreviate(pageUrl, 180),
                    base64.length());
            return base64;
        } catch (Exception ex) {
            log.warn("[FOXGPT_SCREENSHOT_TEMP] legacyWebView failed method=screenshotMonitor pageUrl={}",
                    StringUtils.abbreviate(pageUrl, 180),
                    ex);
            return "";
        }
    }

    public String getScreenshotBase64() {
        return getScreenshotBase64(null);
    }

    /**
     * Same capture as screenshotMonitor, but returns the value entry, which is logged as a data
     * URL length.
     */
    public String getScreenshotBase64(Object data) {
        JsonObject payload = parseDataObject(data);
        String pageUrl = engine == null ? "" : StringUtils.defaultString(engine.getLocation());
        try {
            Map<String, Object> result = FOXGPT_SCREENSHOT_TEMP_SERVICE.captureCurrentScreenshot(
                    "getScreenshotBase64",
                    pageUrl,
                    payload);
            String dataUrl = StringUtils.defaultString((String) result.get("value"));
            log.info("[FOXGPT_SCREENSHOT_TEMP] legacyWebView method=getScreenshotBase64 pageUrl={} dataUrlLength={}",
                    StringUtils.abbreviate(pageUrl, 180),
                    dataUrl.length());
            return dataUrl;
        } catch (Exception ex) {
            log.warn("[FOXGPT_SCREENSHOT_TEMP] legacyWebView failed method=getScreenshotBase64 pageUrl={}",
                    StringUtils.abbreviate(pageUrl, 180),
                    ex);
            return "";
        }
    }

    /**
     * The spellings below are aliases. The set variants parse visibility from data, while show and
     * hide force true or false. Variants that delegate carry the name of their target, so
     * showFoxGPT reports as showFoxGptButton to the service and in feedback.
     */
    public String setFoxGptButtonVisible(Object data) {
        return setFoxGptFloatingButtonVisible(data, null, "setFoxGptButtonVisible");
    }

    public String setFoxGPTButtonVisible(Object data) {
        return setFoxGptButtonVisible(data);
    }

    public String setFoxGPTVisible(Object data) {
        return setFoxGptButtonVisible(data);
    }

    /**
     * Passes its own name, setFoxGptVisible, whereas setFoxGPTVisible reports as
     * setFoxGptButtonVisible.
     */
    public String setFoxGptVisible(Object data) {
        return setFoxGptFloatingButtonVisible(data, null, "setFoxGptVisible");
    }

    public String showFoxGptButton() {
        return showFoxGptButton(null);
    }

    public String showFoxGptButton(Object data) {
        return setFoxGptFloatingButtonVisible(data, true, "showFoxGptButton");
    }

    public String showFoxGpt() {
        return showFoxGptButton(null);
    }

    public String showFoxGpt(Object data) {
        return showFoxGptButton(data);
    }

    public String showFoxGPTButton() {
        return showFoxGptButton(null);
    }

    public String showFoxGPTButton(Object data) {
        return showFoxGptButton(data);
    }

    public String showFoxGPT() {
        return showFoxGptButton(null);
    }

    public String showFoxGPT(Object data) {
        return showFoxGptButton(data);
    }

    /**
     * Hide variants force false whatever data holds; data is still forwarded as the payload.
     */
    public String hideFoxGptButton() {
        return hideFoxGptButton(null);
    }

    public String hideFoxGptButton(Object data) {
        return setFoxGptFloatingButtonVisible(data, false, "hideFoxGptButton");
    }

    public String hideFoxGpt() {
        return hideFoxGptButton(null);
    }

    public String hideFoxGpt(Object data) {
        return hideFoxGptButton(data);
    }

    public String hideFoxGPTButton() {
        return hideFoxGptButton(null);
    }

    public String hideFoxGPTButton(Object data) {
        return hideFoxGptButton(data);
    }

    public String hideFoxGPT() {
        return hideFoxGptButton(null);
    }

    public String hideFoxGPT(Object data) {
        return hideFoxGptButton(data);
    }

    /**
     * Consent variants forward the parsed payload and a method name to the consent service, return
     * its result as JSON and also send it as feedback.
     */
    public String updateFoxGptPrivacyConsentRecord() {
        return updateFoxGptPrivacyConsentRecord(null);
    }

    public String updateFoxGptPrivacyConsentRecord(Object data) {
        return updateFoxGptPrivacyConsentRecord(data, "updateFoxGptPrivacyConsentRecord");
    }

    public String updateFoxGptPrivacyConsent(Object data) {
        return updateFoxGptPrivacyConsentRecord(data, "updateFoxGptPrivacyConsent");
    }

    public String recordFoxGptPrivacyConsent(Object data) {
        return updateFoxGptPrivacyConsentRecord(data, "recordFoxGptPrivacyConsent");
    }

    /**
     * A forced value wins. Otherwise the flag is parsed from data and may be null, in which case
     * the service gets only the payload to decide from. The result is returned and also pushed as
     * feedback under the method name.
     */
    private String setFoxGptFloatingButtonVisible(Object data, Boolean forcedVisible, String method) {
        JsonObject payload = parseDataObject(data);
        Boolean directVisible = forcedVisible == null ? parseFoxGptVisibleFlag(data) : null;
        String pageUrl = engine == null ? "" : StringUtils.defaultString(engine.getLocation());
        Map<String, Object> result = FOXGPT_FLOATING_BUTTON_SERVICE.setVisible(
                payload,
                forcedVisible != null ? forcedVisible : directVisible,
                method,
                pageUrl);
        String json = JsonUtils.toJson(result);
        feedback(method, json);
        return json;
    }

    private String updateFoxGptPrivacyConsentRecord(Object data, String method) {
        JsonObject payload = parseDataObject(data);
        String pageUrl = engine == null ? "" : StringUtils.defaultString(engine.getLocation());
        Map<String, Object> result = FOXGPT_PRIVACY_CONSENT_SERVICE.updateRecord(payload, method, pageUrl);
        String json = JsonUtils.toJson(result);
        feedback(method, json);
        return json;
    }

    /**
     * dispatch always passes a String, so the Boolean and Number branches serve direct callers.
     * Text that looks like a JSON object or array returns null so the payload is used. Words such
     * as on or shown mean true, off or hidden mean false, and unknown words give null.
     */
    private Boolean parseFoxGptVisibleFlag(Object data) {
        if (data == null) {
            return null;
        }
        if (data instanceof Boolean bool) {
            return bool;
        }
        if (data instanceof Number number) {
            // intValue truncates, so 0.5 counts as false.
            return number.intValue() != 0;
        }
        String normalized = StringUtils.trimToEmpty(String.valueOf(data)).toLowerCase(Locale.ROOT);
        if (StringUtils.isBlank(normalized) || (normalized.startsWith("{") && normalized.endsWith("}")) || (normalized.startsWith("[") && normalized.endsWith("]"))) {
            return null;
        }
        if (StringUtils.equalsAny(normalized, "1", "true", "y", "yes", "show", "shown", "visible", "open", "on", "enable", "enabled", "display", "顯示", "显示", "開啟", "开启")) {
            return true;
        }
        if (StringUtils.equalsAny(normalized, "0", "false", "n", "no", "hide", "close", "off", "disable", "disabled", "hidden", "invisible", "隱藏", "隐藏", "關閉", "关闭")) {
            return false;
        }
        return null;
    }

    /**
     * Clears the page's local and session storage and deletes every Cache Storage entry, with each
     * step in its own try so one failure does not stop the others. Cache deletion is asynchronous,
     * so ok is sent before it finishes.
     */
    public void cleanCache() {
        log.info("[PublicWebViewBridge] cleanCache");
        executeJs(
                "try{if(window.localStorage){window.localStorage.clear();}}catch(e1){/* optional compatibility path; defaults remain unchanged */};"
                        + "try{if(window.sessionStorage){window.sessionStorage.clear();}}catch(e2){/* optional compatibility path; defaults remain unchanged */};"
                        + "try{if(window.caches&&typeof window.caches.keys==='function'){window.caches.keys().then(function(keys){keys.forEach(function(k){try{window.caches.delete(k);}catch(ce){/* optional compatibility path; defaults remain unchanged */}});});}}catch(e3){/* optional compatibility path; defaults remain unchanged */};"
        );
        feedback("cleanCache", "{\"ok\":true}");
    }

    /**
     * show stays on unless it is 0 or false in any letter case. The text prefers customText, then
     * the trimmed default watermark text, then the upper-cased user name, then a fixed fallback. A
     * missing or unparseable angle is -24 degrees.
     */
    private void renderWatermark(Object data, boolean slanted) {
        JsonObject obj = parseDataObject(data);
        String showRaw = getJsonString(obj, "show");
        boolean show = !StringUtils.equalsAnyIgnoreCase(showRaw, "0", "false");
        // In the script, density maps to tile spacing in pixels: S 460, M 340, L 250, XL 180, and
        // anything else 340. With a viewport height of 800 and M, rows start at -800, -460, -120
        // and so on up to 1580, which is eight rows, and every second row shifts right by 170.
        String density = StringUtils.defaultIfBlank(getJsonString(obj, "density"), "M").toUpperCase(Locale.ROOT);
        String customText = StringUtils.defaultIfBlank(
                getJsonString(obj, "customText"),
                StringUtils.defaultIfBlank(
                        StringUtils.trimToEmpty(FileAddWatermark.resolveDefaultWatermarkText()),
                        StringUtils.defaultIfBlank(
                                StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).toUpperCase(Locale.ROOT),
                                "BELIEVE USER"
                        )
                )
        );
        String color = getJsonString(obj, "color");
        String withHorizontal = getJsonString(obj, "withHorizontal");
        double angle = -24;
        try {
            String angleRaw = getJsonString(obj, "angle");
            if (StringUtils.isNotBlank(angleRaw)) {
                angle = Double.parseDouble(angleRaw);
            }
        } catch (Exception ignore) {
            angle = -24;
        }

        safeStr(color);
        String safeText = escapeJsString(customText);
        String mode = currentThemeMode();
        // Text is laid flat only for the slanted variant, and only when withHorizontal is 1 or
        // true.
        boolean horizontal = slanted && (("1".equals(withHorizontal)) || ("true".equalsIgnoreCase(withHorizontal)));

        // The script first removes any earlier overlay by id, so repeated calls replace it instead
        // of stacking, and show false only removes it. Tiles sit in a fixed full-screen layer with
        // pointer events off, so clicks pass through. The grid spans from minus one to two
        // viewport sizes, with the viewport treated as at least 1200 by 800.
        executeJs(
                "try{"
                        + "var __wmRemove=function(){try{var el=document.getElementById('__believe_wm_overlay__');if(el&&el.parentNode){el.parentNode.removeChild(el);}}catch(e){/* optional compatibility path; defaults remain unchanged */}};"
                        + "__wmRemove();"
                        + "if(" + (show ? "true" : "false") + "){"
                        + "  var density='" + safeStr(density) + "';"
                        + "  var stepMap={S:460,M:340,L:250,XL:180};"
                        + "  var step=stepMap[density]||stepMap.M;"
                        + "  var txt='" + safeText + "';"
                        + "  var angle=" + angle + ";"
                        + "  var withHorizontal=" + ("1".equals(withHorizontal) || "true".equalsIgnoreCase(withHorizontal) ? "true" : "false") + ";"
                        + "  var color='rgba(255,255,255,0.62)';"
                        + "  var host=document.createElement('div');"
                        + "  host.id='__believe_wm_overlay__';"
                        + "  host.style.cssText='position:fixed;left:0;top:0;right:0;bottom:0;z-index:2147483000;pointer-events:none;overflow:hidden;';"
                        + "  var frag=document.createDocumentFragment();"
                        + "  var vw=Math.max(window.innerWidth||0,document.documentElement.clientWidth||0,1200);"
                        + "  var vh=Math.max(window.innerHeight||0,document.documentElement.clientHeight||0,800);"
                        + "  for(var y=-vh;y<vh*2;y+=step){"
                        + "    var row=((Math.floor((y+vh)/step)%2)===0)?0:Math.floor(step/2);"
                        + "    for(var x=-vw;x<vw*2;x+=step){"
                        + "      var n=document.createElement('div');"
                        + "      n.textContent=txt;"
                        + "      n.style.position='absolute';"
                        + "      n.style.left=(x+row)+'px';"
                        + "      n.style.top=y+'px';"
                        + "      n.style.whiteSpace='nowrap';"
                        + "      n.style.userSelect='none';"
                        + "      n.style.fontSize='17px';"
                        + "      n.style.fontWeight='800';"
                        + "      n.style.opacity='1';"
                        + "      n.style.color=color;"
                        + "      n.style.textShadow='0 1px 2px rgba(0,0,0,0.7)';"
                        + "      n.style.webkitTextStroke='0.7px rgba(0,0,0,0.45)';"
                        + "      n.style.transform='rotate(' + (" + (horizontal ? "true" : "false") + "?0:angle) + 'deg)';"
                        + "      frag.appendChild(n);"
                        + "    }"
                        + "  }"
                        + "  host.appendChild(frag);"
                        + "  (document.body||document.documentElement).appendChild(host);"
                        + "}"
                        + "}catch(e){/* optional compatibility path; defaults remain unchanged */}"
        );
        // Feedback reports the requested show flag and density under the variant's name.
        String action = slanted ? "watermarkSlanted" : "watermark";
        feedback(action, "{\"show\":\"" + (show ? "1" : "0") + "\",\"density\":\"" + safeStr(density) + "\"}");
    }

    /**
     * Copies the string form of data, so a JsonObject is copied as JSON text. The clipboard is set
     * in an FX task, as JavaFX clipboard access requires, and ok is sent only after that. Null
     * answers ok false at once.
     */
    public void copyToClipboard(Object data) {
        log.info("[PublicWebViewBridge] copyToClipboard data={}", data);
        if (data == null) {
            feedback("copyToClipboard", "{\"ok\":false}");
            return;
        }
        final String text = data.toString();
        Platform.runLater(() -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            clipboard.setContent(content);
            feedback("copyToClipboard", "{\"ok\":true}");
        });
    }

    /**
     * Checks share permission first. A denied check answers permission_denied; an allowed one
     * answers unsupported, because nothing is shared here.
     */
    public void shareNews(Object data) {
        log.info("[PublicWebViewBridge] shareNews data={}", data);
        if (!DownloadShareControl.enforceShareAllowed("public_webview_shareNews")) {
            feedback("shareNews", "{\"ok\":false,\"reason\":\"permission_denied\"}");
            return;
        }
        log.info("[PublicWebViewBridge] shareNews allowed but not implemented on desktop");
        feedback("shareNews", "{\"ok\":false,\"reason\":\"unsupported\"}");
    }

    /**
     * Answers ok without showing anything.
     */
    public void showSource(Object data) {
        log.info("[PublicWebViewBridge] showSource data={}", data);
        feedback("showSource", "{\"ok\":true}");
    }

    /**
     * The messaging, chat and contact calls below are log-only.
     */
    public void composeEmail(Object data) {
        log.info("[PublicWebViewBridge] composeEmail data={} - not implemented on desktop", data);
    }

    public void composeMmsMessage(Object data) {
        log.info("[PublicWebViewBridge] composeMmsMessage data={} - not implemented on desktop", data);
    }

    public void chat(Object data) {
        log.info("[PublicWebViewBridge] chat data={} - not implemented on desktop", data);
    }

    public void getChatInfo() {
        log.info("[PublicWebViewBridge] getChatInfo - not implemented on desktop");
    }

    public void chatSendMsg(Object data) {
        log.info("[PublicWebViewBridge] chatSendMsg data={} - not implemented on desktop", data);
    }

    public void showPersonalInfo(Object data) {
        log.info("[PublicWebViewBridge] showPersonalInfo data={} - not implemented on desktop", data);
    }

    public void getRoomMember(Object data) {
        log.info("[PublicWebViewBridge] getRoomMember data={} - not implemented on desktop", data);
    }

    public void getLinkAdvMsgBean(Object data) {
        log.info("[PublicWebViewBridge] getLinkAdvMsgBean data={} - not implemented on desktop", data);
    }

    public void globalSearch() {
        log.info("[PublicWebViewBridge] globalSearch - not implemented on desktop");
    }

    public void getContactsList(Object data) {
        log.info("[PublicWebViewBridge] getContactsList data={} - not implemented on desktop", data);
    }

    public void view_public_no_info(Object data) {
        log.info("[PublicWebViewBridge] view_public_no_info data={} - not implemented on desktop", data);
    }

    /**
     * Alias that forwards to view_public_no_info, which is itself log-only.
     */
    public void showPublicNoInfo(Object data) {
        log.info("[PublicWebViewBridge] showPublicNoInfo data={}", data);
        view_public_no_info(data);
    }

    public void callPhoneNum(Object data) {
        log.info("[PublicWebViewBridge] callPhoneNum data={} - not implemented on desktop", data);
    }

    public void telSipPhone(Object data) {
        log.info("[PublicWebViewBridge] telSipPhone data={} - not implemented on desktop", data);
    }

    public void scan_qrcode() {
        log.info("[PublicWebViewBridge] scan_qrcode - not implemented on desktop");
    }

    public void scan_pcode() {
        log.info("[PublicWebViewBridge] scan_pcode - not implemented on desktop");
    }

    /**
     * These device calls also show the unsupported notice to the user.
     */
    public void connectWifi(Object data) {
        log.info("[PublicWebViewBridge] connectWifi data={} - not implemented on desktop", data);
        notifyUnsupported("connectWifi", "桌機版暫不支持此功能：connectWifi");
    }

    public void fido2Create(Object data) {
        log.info("[PublicWebViewBridge] fido2Create data={} - not implemented on desktop", data);
        notifyUnsupported("fido2Create", "桌機版暫不支持此功能：fido2Create");
    }

    public void fido2Get(Object data) {
        log.info("[PublicWebViewBridge] fido2Get data={} - not implemented on desktop", data);
        notifyUnsupported("fido2Get", "桌機版暫不支持此功能：fido2Get");
    }

    public void show_location(Object data) {
        log.info("[PublicWebViewBridge] show_location data={} - not implemented on desktop", data);
    }

    public void navigation(Object data) {
        log.info("[PublicWebViewBridge] navigation data={} - not implemented on desktop", data);
    }

    public void find_location() {
        log.info("[PublicWebViewBridge] find_location - not implemented on desktop");
    }

    /**
     * Both overloads answer an empty result, so callers get a reply with or without an argument.
     */
    public void get_location() {
        log.info("[PublicWebViewBridge] get_location");
        feedback("get_location", "{\"result\":\"\"}");
    }

    public void get_location(Object data) {
        log.info("[PublicWebViewBridge] get_location data={}", data);
        feedback("get_location", "{\"result\":\"\"}");
    }

    /**
     * Reads date, defaultDate or value, or a bare date string; a missing or unparseable date opens
     * the picker on today. Only OK emits a date, falling back to the initial date if the picker
     * was cleared; Cancel sends nothing.
     */
    public void show_calendar(Object data) {
        log.info("[PublicWebViewBridge] show_calendar data={}", data);
        String rawDate = normalizeBridgeText(resolveUrlFromData(data, "date", "defaultDate", "value"));
        LocalDate initialDate = parseBridgeDate(rawDate);
        if (initialDate == null) {
            initialDate = LocalDate.now();
        }
        LocalDate dialogInitialDate = initialDate;
        Platform.runLater(() -> {
            DatePicker datePicker = new DatePicker(dialogInitialDate);
            Dialog<ButtonType> dialog = new Dialog<>();
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.setTitle(BelieveManager.getI18nUtil().get("ui.date.select"));
            dialog.setHeaderText(null);
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            dialog.getDialogPane().setContent(datePicker);
            Optional<ButtonType> result = dialog.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                LocalDate selectedDate = datePicker.getValue() == null ? dialogInitialDate : datePicker.getValue();
                emitCalendarSelectedDate(selectedDate.format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
        });
    }

    /**
     * Accepts ISO yyyy-MM-dd, then the unpadded yyyy-M-d form so single-digit months and days
     * parse; anything else gives null.
     */
    private LocalDate parseBridgeDate(String rawDate) {
        String normalized = normalizeBridgeText(rawDate);
        if (StringUtils.isBlank(normalized)) {
            return null;
        }
        try {
            return LocalDate.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (DateTimeParseException ignore) {
            try {
                return LocalDate.parse(normalized, DateTimeFormatter.ofPattern("yyyy-M-d"));
            } catch (DateTimeParseException ignoreAgain) {
                return null;
            }
        }
    }

    /**
     * Tries, in order: a zoned or offset timestamp, an ISO local date-time, the same with a space
     * instead of T, then a date alone at midnight. Null means none matched.
     */
    private LocalDateTime parseBridgeDateTime(String rawDateTime) {
        String normalized = normalizeBridgeText(rawDateTime);
        if (StringUtils.isBlank(normalized)) {
            return null;
        }
        try {
            // A timestamp with an offset or zone is converted to the system default zone.
            return ZonedDateTime.parse(normalized, DateTimeFormatter.ISO_ZONED_DATE_TIME)
                    .withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } catch (DateTimeParseException ignore) {
        }
        try {
            return LocalDateTime.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        } catch (DateTimeParseException ignore) {
            try {
                // Swapping the space for T lets input written as date, space, time parse as an ISO
                // local date-time.
                return LocalDateTime.parse(normalized.replace(" ", "T"), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            } catch (DateTimeParseException ignoreAgain) {
                LocalDate date = parseBridgeDate(normalized);
                return date == null ? null : date.atStartOfDay();
            }
        }
    }

    /**
     * Trims and parses a whole number; decimals such as 15.0, undefined and other text give null.
     */
    private Integer parseBridgeInteger(String rawValue) {
        String normalized = normalizeBridgeText(rawValue);
        if (StringUtils.isBlank(normalized)) {
            return null;
        }
        try {
            return Integer.parseInt(normalized.trim());
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    /**
     * Reminder offset in minutes, where negative means before the start. notifyType codes map 1 to
     * 0, 2 to 15 minutes before, 3 to 30, 4 to 60, 5 to one day (1440) and 6 to one week (10080).
     * An unknown numeric code gives null without looking at the minute keys; a non-numeric code
     * falls through to them.
     */
    private Integer resolveBridgeCalendarTriggerMinutes(JsonObject obj) {
        Integer notifyType = parseBridgeInteger(getJsonString(obj, "notifyType", "notify_type", "remindType", "reminderType"));
        if (notifyType != null) {
            return switch (notifyType) {
                case 1 -> 0;
                case 2 -> -15;
                case 3 -> -30;
                case 4 -> -60;
                case 5 -> -1440;
                case 6 -> -10080;
                default -> null;
            };
        }
        Integer reminderMinutes = parseBridgeInteger(getJsonString(obj, "triggerMinutes", "trigger_minutes", "reminderMinutes", "reminder", "minutes"));
        if (reminderMinutes == null) {
            return null;
        }
        // Minute values are forced to be non-positive: 30 becomes -30, while -30 and 0 stay as
        // they are.
        return reminderMinutes <= 0 ? reminderMinutes : -reminderMinutes;
    }

    /**
     * A blank date becomes today. The date is sent three ways: as feedback under actionId
     * calender, to a global civetSelectedDate function, and to civet_js_notify.calender, the last
     * two only if present.
     */
    private void emitCalendarSelectedDate(String date) {
        String normalizedDate = StringUtils.defaultIfBlank(normalizeBridgeText(date), LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE));
        feedback("calender", "{\"date\":\"" + safeStr(normalizedDate) + "\"}");
        executeJs(
                "try{if(typeof civetSelectedDate==='function'){civetSelectedDate('" + safeStr(normalizedDate) + "');}}catch(e){/* optional compatibility path; defaults remain unchanged */};"
                        + "try{if(window.civet_js_notify&&typeof window.civet_js_notify.calender==='function'){window.civet_js_notify.calender({date:'" + safeStr(normalizedDate) + "'});}}catch(e2){/* optional compatibility path; defaults remain unchanged */}"
        );
    }

    /**
     * Builds a local event from loosely named keys and saves it. Any failure answers ok false with
     * the exception message. The title falls back to a fixed default.
     */
    public void addCalendarEvent(Object data) {
        log.info("[PublicWebViewBridge] addCalendarEvent data={}", data);
        try {
            JsonObject obj = parseDataObject(data);
            CalendarEventInfo event = new CalendarEventInfo();
            event.setTitle(StringUtils.defaultIfBlank(getJsonString(obj, "title", "summary", "name"), "無標題"));
            event.setDescription(getJsonString(obj, "description", "content", "memo"));
            event.setLocation(getJsonString(obj, "location", "place"));
            event.setUrl(getJsonString(obj, "url", "link"));
            LocalDateTime start = parseBridgeDateTime(getJsonString(obj, "start", "startTime", "startDate"));
            LocalDateTime end = parseBridgeDateTime(getJsonString(obj, "end", "endTime", "endDate"));
            if (start == null) {
                // A missing start becomes the next whole hour, so 14:20 gives 15:00.
                start = LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0);
            }
            // Only the text true counts; a JSON boolean true also reads as true through
            // getAsString.
            boolean allDay = "true".equalsIgnoreCase(getJsonString(obj, "allDay", "isAllDay"));
            // An end that is missing or not after the start is replaced: all-day events end at the
            // midnight after the start date, others one hour after the start.
            if (end == null || !end.isAfter(start)) {
                end = allDay ? start.toLocalDate().plusDays(1).atStartOfDay() : start.plusHours(1);
            }
            event.setAllDay(allDay);
            // Times without a zone are taken in the system default zone when converted to epoch
            // milliseconds.
            event.setStartMillis(start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            event.setEndMillis(end.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            event.setTriggerMinutes(resolveBridgeCalendarTriggerMinutes(obj));
            log.info("[PublicWebViewBridge] addCalendarEvent resolved reminder triggerMinutes={} title={}",
                    event.getTriggerMinutes(), event.getTitle());
            CalendarService.saveLocalEvent(event);
            feedback("addCalendarEvent", "{\"ok\":true,\"id\":\"" + safeStr(event.getId()) + "\"}");
        } catch (Exception ex) {
            log.warn("[PublicWebViewBridge] addCalendarEvent failed", ex);
            feedback("addCalendarEvent", "{\"ok\":false,\"message\":\"" + safeStr(ex.getMessage()) + "\"}");
        }
    }

    /**
     * The id comes from id, eventId or value, or from the bare text. An unknown id still answers
     * ok true; only exceptions answer ok false.
     */
    public void deleteCalenderEvent(Object data) {
        log.info("[PublicWebViewBridge] deleteCalenderEvent data={}", data);
        try {
            String eventId = normalizeBridgeText(resolveUrlFromData(data, "id", "eventId", "value"));
            CalendarEventInfo event = CalendarEventDAO.findById(eventId);
            if (event != null) {
                CalendarService.deleteEvent(event);
            }
            feedback("deleteCalenderEvent", "{\"ok\":true}");
        } catch (Exception ex) {
            log.warn("[PublicWebViewBridge] deleteCalenderEvent failed", ex);
            feedback("deleteCalenderEvent", "{\"ok\":false,\"message\":\"" + safeStr(ex.getMessage()) + "\"}");
        }
    }

    /**
     * Spelling alias; both names are handled identically.
     */
    public void deleteCalendarEvent(Object data) {
        log.info("[PublicWebViewBridge] deleteCalendarEvent data={}", data);
        deleteCalenderEvent(data);
    }

    /**
     * Answers sync_started before the sync runs. The outcome is only logged, on whatever thread
     * completes the future, and the page is not told.
     */
    public void refreshCalendar() {
        String location = currentLocation();
        CalendarService.recordO365BridgeEvent("refreshCalendar", location);
        log.info("[PublicWebViewBridge] refreshCalendar trigger O365 sync location={}", location);
        feedback("refreshCalendar", "{\"ok\":true,\"message\":\"sync_started\"}");
        CalendarService.syncO365Async().whenComplete((result, throwable) -> {
            if (throwable != null) {
                log.warn("[PublicWebViewBridge] refreshCalendar sync failed location={}", location, throwable);
                return;
            }
            log.info("[PublicWebViewBridge] refreshCalendar sync done success={} sources={} events={} message={}",
                    result != null && result.success(),
                    result == null ? 0 : result.sourceCount(),
                    result == null ? 0 : result.eventCount(),
                    result == null ? "" : result.message());
        });
    }

    /**
     * Reads the engine's current URL for logging and service calls; a null engine or any exception
     * gives an empty string.
     */
    private String currentLocation() {
        try {
            return engine == null ? "" : StringUtils.defaultString(engine.getLocation());
        } catch (Exception ex) {
            log.debug("[PublicWebViewBridge] currentLocation failed", ex);
            return "";
        }
    }

    /**
     * Fixed answer; no permission is checked.
     */
    public void authorizationStatus() {
        log.info("[PublicWebViewBridge] authorizationStatus");
        feedback("authorizationStatus", "{\"result\":\"authorized\"}");
    }

    public void activity_intent(Object data) {
        log.info("[PublicWebViewBridge] activity_intent data={} - not implemented on desktop", data);
    }

    public void activity_intent2(Object data) {
        log.info("[PublicWebViewBridge] activity_intent2 data={} - not implemented on desktop", data);
    }

    public void openAPP(Object data) {
        log.info("[PublicWebViewBridge] openAPP data={} - not implemented on desktop", data);
    }

    /**
     * Fixed status 1; connectivity is not tested.
     */
    public void checkForNetwork() {
        log.info("[PublicWebViewBridge] checkForNetwork");
        feedback("checkForNetwork", "{\"status\":1}");
    }

    public void getWSInfo() {
        log.info("[PublicWebViewBridge] getWSInfo - not implemented on desktop");
    }

    public void getWSKey() {
        log.info("[PublicWebViewBridge] getWSKey - not implemented on desktop");
    }

    public void checkJsApi(Object data) {
        log.info("[PublicWebViewBridge] checkJsApi data={} - not implemented on desktop", data);
    }

    public void updateApp(Object data) {
        log.info("[PublicWebViewBridge] updateApp data={} - not implemented on desktop", data);
    }

    public void updateAppWithOption(Object data) {
        log.info("[PublicWebViewBridge] updateAppWithOption data={} - not implemented on desktop", data);
    }

    public void openCache() {
        log.info("[PublicWebViewBridge] openCache - not implemented on desktop");
    }

    public void clearCache() {
        log.info("[PublicWebViewBridge] clearCache - not implemented on desktop");
    }

    public void closeCache() {
        log.info("[PublicWebViewBridge] closeCache - not implemented on desktop");
    }

    public void attendance(Object data) {
        log.info("[PublicWebViewBridge] attendance data={} - not implemented on desktop", data);
    }

    public void getFace(Object data) {
        log.info("[PublicWebViewBridge] getFace data={} - not implemented on desktop", data);
    }

    public void recognizeTextFromImage(Object data) {
        log.info("[PublicWebViewBridge] recognizeTextFromImage data={} - not implemented on desktop", data);
    }

    public void readNFC() {
        log.info("[PublicWebViewBridge] readNFC - not applicable on desktop");
    }

    public void writeNFC(Object data) {
        log.info("[PublicWebViewBridge] writeNFC data={} - not applicable on desktop", data);
    }

    public void getWalkCounts(Object data) {
        log.info("[PublicWebViewBridge] getWalkCounts data={} - not applicable on desktop", data);
    }

    public void showPayKeyboard(Object data) {
        log.info("[PublicWebViewBridge] showPayKeyboard data={} - not implemented on desktop", data);
    }

    public void showPay2Keyboard(Object data) {
        log.info("[PublicWebViewBridge] showPay2Keyboard data={} - not implemented on desktop", data);
    }

    public void getPointResult(Object data) {
        log.info("[PublicWebViewBridge] getPointResult data={} - not implemented on desktop", data);
    }

    public void audioRecorder(Object data) {
        log.info("[PublicWebViewBridge] audioRecorder data={} - not implemented on desktop", data);
    }

    /**
     * Passes the raw argument to the refresh service unparsed and sends its result map as JSON
     * feedback.
     */
    public void refreshOaModule(Object data) {
        log.info("[PublicWebViewBridge] refreshOaModule data={}", data);
        Map<String, Object> result = OA_MODULE_REFRESH_SERVICE.refreshOaModule(data);
        feedback("refreshOaModule", JsonUtils.toJson(result));
    }

    /**
     * Has a String parameter, so dispatch passes the first argument straight through; the URL is
     * not checked here.
     */
    public void openExternal(String url) {
        log.info("[PublicWebViewBridge] openExternal url={}", url);
        BrowserUtils.openLink(url);
    }
}
