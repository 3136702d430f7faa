package com.zentaria.f914.browser.jcef.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.ContactItem;

import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BrowserBridgeCurrentUserTest {

    /**
     * The session is shared through BelieveManager, so these fields are reset to keep this user
     * out of other tests.
     */
    @AfterEach
    void clearSession() {
        SessionManager session = BelieveManager.getSessionManager();
        session.setUsername(null);
        session.setOrgId(null);
        session.setStrUserBareJid(null);
        session.setMyContactItem(null);
    }

    @Test
    void pageCallToGetCurrentUserAnswersWithTheSessionUser() throws Exception {
        SessionManager session = BelieveManager.getSessionManager();
        session.setUsername("alice");
        session.setOrgId("Engineering");
        session.setStrUserBareJid("alice@in.example");
        ContactItem me = new ContactItem();
        me.setName("Alice Example");
        me.setEmail("alice@mail.example");
        session.setMyContactItem(me);

        // The message a page's BelieveNativeBridge.invoke sends through the CEF router.
        String request = "{\"requestId\":\"r1\",\"method\":\"app.getCurrentUser\",\"payload\":{}}";
        // dispatchRequest is private; it takes the request JSON, the page URL and a third
        // argument, which is left null here.
        Method dispatch = BrowserBridgeManager.class.getDeclaredMethod("dispatchRequest", String.class, String.class, Object.class);
        dispatch.setAccessible(true);
        BrowserBridgeResponse response = (BrowserBridgeResponse) dispatch.invoke(new BrowserBridgeManager(), request,
                "https://oa-portal.example/h5/bridge.html", null);

        JsonObject reply = JsonParser.parseString(response.toJson()).getAsJsonObject();
        assertTrue(reply.get("success").getAsBoolean(), reply.toString());
        // The requestId is echoed back so the page can pair the reply with its call.
        assertEquals("r1", reply.get("requestId").getAsString());
        JsonObject user = reply.getAsJsonObject("data");
        // userno is the username upper-cased: "alice" becomes "ALICE".
        assertEquals("ALICE", user.get("userno").getAsString());
        assertEquals("Alice Example", user.get("name").getAsString());
        assertEquals("alice@mail.example", user.get("email").getAsString());
        assertEquals("Engineering", user.get("org").getAsString());
        assertEquals("alice@in.example", user.get("emp_no_domain").getAsString());
    }
}
