package com.zentaria.f914.desktopbridge.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentaria.f914.desktopbridge.security.AllowedOriginPolicy;
import com.zentaria.f914.desktopbridge.security.BridgeSecurityGate;
import org.junit.jupiter.api.Test;

class BridgeDispatcherTest {

    private static final String TRUSTED = "https://office.example/app";
    private static final String UNTRUSTED = "https://evil.example/app";

    /**
     * Records every validator and handler call, so each case can show which stages ran.
     */
    private final List<String> seen = new ArrayList<>();
    private final BridgeDispatcher dispatcher = dispatcher();

    private BridgeDispatcher dispatcher() {
        BridgeMethodRegistry registry = new BridgeMethodRegistry();
        registry.register(new BridgeMethodDefinition("echo", BridgeMethodPermission.PUBLIC, null,
                (request, context) -> {
                    seen.add(context.getOrigin() + "|" + context.getPageUrl() + "|" + context.isTrustedOrigin());
                    return BridgeResponse.ok(request.getRequestId(), request.getPayload());
                }));
        registry.register(new BridgeMethodDefinition("secure", BridgeMethodPermission.TRUSTED_PAGE_ONLY,
                payload -> {
                    seen.add("validated:" + payload);
                    return payload.has("name") ? ValidationResult.ok()
                            : ValidationResult.fail(BridgeErrorCodes.SCHEMA_INVALID, "name required");
                },
                (request, context) -> BridgeResponse.ok(request.getRequestId(), null)));
        registry.register(new BridgeMethodDefinition("boom", BridgeMethodPermission.PUBLIC, null,
                (request, context) -> {
                    throw new IllegalStateException("native failure");
                }));
        return new BridgeDispatcher(registry, new BridgeSecurityGate(new AllowedOriginPolicy("https://office.example")),
                new BridgeAuditLogger());
    }

    private JsonObject dispatch(String raw, String frameUrl) {
        // Goes through toJson so the assertions see the serialised response.
        return JsonParser.parseString(dispatcher.dispatch(raw, frameUrl).toJson()).getAsJsonObject();
    }

    private static void assertFailure(String requestId, String code, JsonObject response) {
        assertFalse(response.get("success").getAsBoolean());
        assertEquals(requestId, response.get("requestId").getAsString());
        assertEquals(code, response.get("code").getAsString());
    }

    @Test
    void malformedRequestsAreRejectedWithoutAnEchoedId() {
        // A blank body, a missing requestId and a blank method give BAD_REQUEST with an empty
        // requestId.
        assertFailure("", "BAD_REQUEST", dispatch(" ", TRUSTED));
        assertFailure("", "BAD_REQUEST", dispatch("{\"method\":\"echo\"}", TRUSTED));
        assertFailure("", "BAD_REQUEST", dispatch("{\"requestId\":\"r1\",\"method\":\" \"}", TRUSTED));
        // Unparseable JSON gives NATIVE_EXECUTION_FAILED, not BAD_REQUEST.
        assertFailure("", "NATIVE_EXECUTION_FAILED", dispatch("{not json", TRUSTED));
        // No validator or handler ran for any malformed request.
        assertTrue(seen.isEmpty());
    }

    @Test
    void wellFormedRequestsAreRoutedThroughPermissionValidationAndHandler() {
        JsonObject response = dispatch("{\"requestId\":\"r1\",\"method\":\"echo\",\"sourceOrigin\":\"https://evil.example\","
                + "\"payload\":{\"k\":1}}", TRUSTED);
        assertTrue(response.get("success").getAsBoolean());
        assertEquals("OK", response.get("code").getAsString());
        assertEquals(1, response.getAsJsonObject("data").get("k").getAsInt());
        // The handler sees the full frame URL as both origin and page URL; the body's sourceOrigin
        // is ignored.
        assertEquals(List.of(TRUSTED + "|" + TRUSTED + "|true"), seen);
        // Cleared so later checks see only new calls. Method names match case-sensitively, so
        // "Echo" is not found.
        seen.clear();

        // Unknown method, denied permission, invalid payload and handler error carry the requestId.
        assertFailure("r2", "METHOD_NOT_FOUND", dispatch("{\"requestId\":\"r2\",\"method\":\"Echo\"}", TRUSTED));
        // The origin comes from the frame URL, and permission is checked before validation.
        assertFailure("r3", "PERMISSION_DENIED", dispatch(
                "{\"requestId\":\"r3\",\"method\":\"secure\",\"sourceOrigin\":\"https://office.example\"}", UNTRUSTED));
        // The validator was never reached.
        assertTrue(seen.isEmpty());
        assertFailure("r4", "SCHEMA_INVALID", dispatch("{\"requestId\":\"r4\",\"method\":\"secure\"}", TRUSTED));
        // A request without a payload reaches the validator as an empty object.
        assertEquals(List.of("validated:{}"), seen);
        assertTrue(dispatch("{\"requestId\":\"r5\",\"method\":\"secure\",\"payload\":{\"name\":\"n\"}}", TRUSTED)
                .get("success").getAsBoolean());
        // A handler exception becomes NATIVE_EXECUTION_FAILED and keeps the requestId.
        assertFailure("r6", "NATIVE_EXECUTION_FAILED", dispatch("{\"requestId\":\"r6\",\"method\":\"boom\"}", TRUSTED));
    }
}
