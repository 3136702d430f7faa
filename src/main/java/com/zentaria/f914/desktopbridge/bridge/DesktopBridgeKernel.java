/*
 * Builds one dispatcher that maps named method calls from web pages onto desktop-side services,
 * and exposes it as a JSON-string-in, JSON-string-out entry point. The constructor creates each
 * service once and registers every method name with a permission level, a payload validator and a
 * handler. It then hands the filled registry, a security gate and an audit logger to a
 * BridgeDispatcher. Many names are aliases that reach the same service call, and the alias itself
 * is passed to the service so it can tell which name was used. All registration happens before the
 * dispatcher is built, and the registry is not touched again by this class afterwards.
 */
package com.zentaria.f914.desktopbridge.bridge;

import com.zentaria.f914.browser.jcef.compat.CmCompatManager;
import com.zentaria.f914.desktopbridge.nativeservices.AppContextNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.BridgeCapabilitiesService;
import com.zentaria.f914.desktopbridge.nativeservices.ChatNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptFloatingButtonNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptPanelNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptPrivacyConsentNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptScreenshotTempNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.UserNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.WatermarkNativeService;
import com.zentaria.f914.desktopbridge.security.AllowedOriginPolicy;
import com.zentaria.f914.desktopbridge.security.BridgeSecurityGate;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Owns the dispatcher for the lifetime of the kernel; the service instances live on only inside
 * the handler lambdas that captured them.
 */
public class DesktopBridgeKernel {
  /**
   * Final and set once at the end of the constructor, after every method has been registered.
   */
  private final BridgeDispatcher dispatcher;
  /**
   * Shared by app.getContext, app.getCapabilities and getCapabilities(), so all three report from
   * the same service instance.
   */
  private final BridgeCapabilitiesService capabilitiesService = new BridgeCapabilitiesService();

  public DesktopBridgeKernel() {
    // Used only to add its core methods to the registry at its place in the registration sequence
    // below.
    CmCompatManager cmCompatManager = new CmCompatManager();
    AppContextNativeService appContextNativeService = new AppContextNativeService();
    UserNativeService userNativeService = new UserNativeService();
    WatermarkNativeService watermarkNativeService = new WatermarkNativeService();
    ChatNativeService chatNativeService = new ChatNativeService();
    FoxGptFloatingButtonNativeService foxGptFloatingButtonNativeService = new FoxGptFloatingButtonNativeService();
    FoxGptPanelNativeService foxGptPanelNativeService = new FoxGptPanelNativeService();
    FoxGptPrivacyConsentNativeService foxGptPrivacyConsentNativeService = new FoxGptPrivacyConsentNativeService();
    FoxGptScreenshotTempNativeService foxGptScreenshotTempNativeService = new FoxGptScreenshotTempNativeService();

    // Local to the constructor, so once the dispatcher is built the method table can be reached
    // only through the dispatcher.
    BridgeMethodRegistry registry = new BridgeMethodRegistry();
    // PUBLIC and accepts any payload; the reply carries a constant true, the current epoch
    // milliseconds and the origin the context reports for the caller.
    registry.register(new BridgeMethodDefinition(
            "bridge.ping",
            BridgeMethodPermission.PUBLIC,
            payload -> ValidationResult.ok(),
            (request, context) -> {
              // LinkedHashMap iterates in insertion order, so the keys come out as pong,
              // timestamp, origin.
              Map<String, Object> data = new LinkedHashMap<>();
              data.put("pong", true);
              data.put("timestamp", System.currentTimeMillis());
              data.put("origin", context.getOrigin());
              return BridgeResponse.ok(request.getRequestId(), data);
            }
    ));
    // Passes the capabilities map into the app context service, so the context includes the same
    // data app.getCapabilities returns.
    registry.register(new BridgeMethodDefinition(
            "app.getContext",
            BridgeMethodPermission.TRUSTED_PAGE_ONLY,
            payload -> ValidationResult.ok(),
            (request, context) -> BridgeResponse.ok(request.getRequestId(), appContextNativeService.getContext(capabilitiesService.getCapabilities()))
    ));
    // Unlike app.getContext this is PUBLIC, so capability data is registered for callers without
    // the trusted-page permission.
    registry.register(new BridgeMethodDefinition(
            "app.getCapabilities",
            BridgeMethodPermission.PUBLIC,
            payload -> ValidationResult.ok(),
            (request, context) -> BridgeResponse.ok(request.getRequestId(), capabilitiesService.getCapabilities())
    ));
    // Registered between the app and user methods; the names it adds come from the compat manager,
    // not from this class.
    cmCompatManager.registerCoreMethods(registry);
    registry.register(new BridgeMethodDefinition(
            "user.getCurrent",
            BridgeMethodPermission.TRUSTED_PAGE_ONLY,
            payload -> ValidationResult.ok(),
            (request, context) -> BridgeResponse.ok(request.getRequestId(), userNativeService.getCurrentUser())
    ));
    // The validator only checks density; the handler passes the whole payload to the watermark
    // service to build its config.
    registry.register(new BridgeMethodDefinition(
            "ui.watermark.set",
            BridgeMethodPermission.TRUSTED_PAGE_ONLY,
            this::validateWatermark,
            (request, context) -> BridgeResponse.ok(request.getRequestId(), watermarkNativeService.buildWatermarkConfig(request.getPayload()))
    ));
    // Validation requires an identifier under one of four keys before chatNativeService.openSingle
    // is reached.
    registry.register(new BridgeMethodDefinition(
            "chat.openSingle",
            BridgeMethodPermission.TRUSTED_PAGE_ONLY,
            this::validateChatOpen,
            (request, context) -> BridgeResponse.ok(request.getRequestId(), chatNativeService.openSingle(request.getPayload()))
    ));

    // Six names share one screenshot service; each handler passes its own name, the page URL and
    // the payload, so the service can tell the aliases apart.
    registerFoxGptScreenshotMethod(registry, foxGptScreenshotTempNativeService, "foxgpt.captureScreenshotTemp");
    registerFoxGptScreenshotMethod(registry, foxGptScreenshotTempNativeService, "foxgpt.captureScreenshot");
    registerFoxGptScreenshotMethod(registry, foxGptScreenshotTempNativeService, "foxgpt.screenshotMonitor");
    registerFoxGptScreenshotMethod(registry, foxGptScreenshotTempNativeService, "media.captureScreenshotTemp");
    registerFoxGptScreenshotMethod(registry, foxGptScreenshotTempNativeService, "screenshotMonitor");
    registerFoxGptScreenshotMethod(registry, foxGptScreenshotTempNativeService, "getScreenshotBase64");
    // The first eight floating-button names pass null as forcedVisible, so no fixed visibility
    // value accompanies the payload.
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "foxgpt.setFloatingButtonVisible", null);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "foxgpt.setButtonVisible", null);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "foxgpt.setButtonVisibility", null);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "foxgpt.setVisible", null);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption-icon", null);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption-icon", null);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption", null);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption", null);
    // This group of twelve names passes true as forcedVisible; they vary in case, spacing, the
    // "-icon" part and character form.
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption-icon顯示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption-icon显示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption-icon顯示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption-icon显示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption顯示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption显示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption 顯示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption 显示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption顯示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption显示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption 顯示", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption 显示", true);
    // The matching group of twelve names passes false as forcedVisible.
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption-icon隱藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption-icon隐藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption-icon隱藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption-icon隐藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption隱藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption隐藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption 隱藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGptIconOption 隐藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption隱藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption隐藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption 隱藏", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "FoxGPTIconOption 隐藏", false);
    // Dotted show/hide names pair with true and false in the same way as the groups above.
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "foxgpt.showFloatingButton", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "foxgpt.hideFloatingButton", false);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "foxgpt.show", true);
    registerFoxGptFloatingButtonMethod(registry, foxGptFloatingButtonNativeService, "foxgpt.hide", false);
    // Three names share one privacy consent handler that calls updateRecord.
    registerFoxGptPrivacyConsentMethod(registry, foxGptPrivacyConsentNativeService, "foxgpt.updatePrivacyConsentRecord");
    registerFoxGptPrivacyConsentMethod(registry, foxGptPrivacyConsentNativeService, "foxgpt.updatePrivacyConsent");
    registerFoxGptPrivacyConsentMethod(registry, foxGptPrivacyConsentNativeService, "foxgpt.recordPrivacyConsent");
    // Open and close use separate helpers because they call different service methods.
    registerFoxGptPanelOpenMethod(registry, foxGptPanelNativeService, "foxgpt.openPanel");
    registerFoxGptPanelCloseMethod(registry, foxGptPanelNativeService, "foxgpt.closePanel");

    // The gate is built with an AllowedOriginPolicy and passed to the dispatcher together with the
    // registry and audit logger.
    BridgeSecurityGate gate = new BridgeSecurityGate(new AllowedOriginPolicy());
    BridgeAuditLogger auditLogger = new BridgeAuditLogger();
    this.dispatcher = new BridgeDispatcher(registry, gate, auditLogger);
  }

  /**
   * Delegates parsing and routing to the dispatcher with the calling frame's URL and serializes
   * its result with toJson, so callers deal only in strings.
   */
  public String dispatch(String requestJson, String frameUrl) {
    return dispatcher.dispatch(requestJson, frameUrl).toJson();
  }

  /**
   * Same map the app.getCapabilities method returns, for callers on the Java side.
   */
  public Map<String, Object> getCapabilities() {
    return capabilitiesService.getCapabilities();
  }

  /**
   * A null payload fails outright. Otherwise the first non-blank value among civetno, emp_no,
   * empNo and userno must be 1 to 64 characters of letters, digits, underscore or hyphen.
   */
  private ValidationResult validateChatOpen(JsonObject payload) {
    if (payload == null) {
      return ValidationResult.fail("SCHEMA_INVALID", "payload required");
    }
    // Key order sets priority: {"civetno":"  ","emp_no":"A-12"} skips the blank civetno and yields
    // "A-12", which then passes the pattern.
    String civetNo = pick(payload, "civetno", "emp_no", "empNo", "userno");
    // pick returns "" when no key holds a non-blank value, so this catches both missing and blank
    // identifiers.
    if (StringUtils.isBlank(civetNo)) {
      return ValidationResult.fail("SCHEMA_INVALID", "civetno/emp_no required");
    }
    // Anchored pattern: "A-12" passes, while "a b" (space) or a 65-character value fails.
    if (!civetNo.matches("^[A-Za-z0-9_\\-]{1,64}$")) {
      return ValidationResult.fail("SCHEMA_INVALID", "invalid civetno");
    }
    return ValidationResult.ok();
  }

  /**
   * A null payload is accepted, and so is any payload without a density key; only density is
   * checked.
   */
  private ValidationResult validateWatermark(JsonObject payload) {
    if (payload == null) {
      return ValidationResult.ok();
    }
    if (payload.has("density")) {
      // Upper-casing makes the check case-insensitive, so "xl" is accepted as "XL" while "XXL" is
      // rejected.
      String density = StringUtils.defaultString(payload.get("density").getAsString()).toUpperCase();
      if (!"S".equals(density) && !"M".equals(density) && !"L".equals(density) && !"XL".equals(density)) {
        return ValidationResult.fail("SCHEMA_INVALID", "density must be S/M/L/XL");
      }
    }
    return ValidationResult.ok();
  }

  /**
   * Walks keys in the given order and returns the first value that is present, not JSON null and
   * not blank, as text. Returns "" when none qualifies, which callers treat as absent.
   */
  private String pick(JsonObject payload, String... keys) {
    for (String key : keys) {
      if (payload.has(key) && !payload.get(key).isJsonNull()) {
        String value = payload.get(key).getAsString();
        if (StringUtils.isNotBlank(value)) {
          return value;
        }
      }
    }
    return "";
  }

  /**
   * Each registration captures its own method name in the handler lambda, which is how one service
   * instance receives the alias actually called.
   */
  private void registerFoxGptScreenshotMethod(
          BridgeMethodRegistry registry,
          FoxGptScreenshotTempNativeService service,
          String method
  ) {
    registry.register(new BridgeMethodDefinition(
            method,
            BridgeMethodPermission.TRUSTED_PAGE_ONLY,
            payload -> ValidationResult.ok(),
            (request, context) -> BridgeResponse.ok(
                    request.getRequestId(),
                    service.captureCurrentScreenshot(method, context.getPageUrl(), request.getPayload())
            )
    ));
  }

  /**
   * forcedVisible is boxed so it can carry null as well as true or false; it is captured per name
   * and passed to setVisible with the payload, name and page URL.
   */
  private void registerFoxGptFloatingButtonMethod(
          BridgeMethodRegistry registry,
          FoxGptFloatingButtonNativeService service,
          String method,
          Boolean forcedVisible
  ) {
    registry.register(new BridgeMethodDefinition(
            method,
            BridgeMethodPermission.TRUSTED_PAGE_ONLY,
            payload -> ValidationResult.ok(),
            (request, context) -> BridgeResponse.ok(
                    request.getRequestId(),
                    service.setVisible(request.getPayload(), forcedVisible, method, context.getPageUrl())
            )
    ));
  }

  /**
   * Registers one privacy consent name as TRUSTED_PAGE_ONLY with no payload checks, passing
   * payload, name and page URL to updateRecord.
   */
  private void registerFoxGptPrivacyConsentMethod(
          BridgeMethodRegistry registry,
          FoxGptPrivacyConsentNativeService service,
          String method
  ) {
    registry.register(new BridgeMethodDefinition(
            method,
            BridgeMethodPermission.TRUSTED_PAGE_ONLY,
            payload -> ValidationResult.ok(),
            (request, context) -> BridgeResponse.ok(
                    request.getRequestId(),
                    service.updateRecord(request.getPayload(), method, context.getPageUrl())
            )
    ));
  }

  /**
   * Registers one panel-open name as TRUSTED_PAGE_ONLY with no payload checks; openPanel receives
   * the payload, the name and the page URL.
   */
  private void registerFoxGptPanelOpenMethod(
          BridgeMethodRegistry registry,
          FoxGptPanelNativeService service,
          String method
  ) {
    registry.register(new BridgeMethodDefinition(
            method,
            BridgeMethodPermission.TRUSTED_PAGE_ONLY,
            payload -> ValidationResult.ok(),
            (request, context) -> BridgeResponse.ok(
                    request.getRequestId(),
                    service.openPanel(request.getPayload(), method, context.getPageUrl())
            )
    ));
  }

  /**
   * Mirror of the open helper for closePanel, with the same permission, the same accept-all
   * validator and the same arguments.
   */
  private void registerFoxGptPanelCloseMethod(
          BridgeMethodRegistry registry,
          FoxGptPanelNativeService service,
          String method
  ) {
    registry.register(new BridgeMethodDefinition(
            method,
            BridgeMethodPermission.TRUSTED_PAGE_ONLY,
            payload -> ValidationResult.ok(),
            (request, context) -> BridgeResponse.ok(
                    request.getRequestId(),
                    service.closePanel(request.getPayload(), method, context.getPageUrl())
            )
    ));
  }

}
