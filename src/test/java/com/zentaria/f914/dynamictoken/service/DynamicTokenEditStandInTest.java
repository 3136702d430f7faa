/*
 * Checks that adding a token, for carol signed in through the login window, keeps server tokens
 * that the client could not load. Three tokens are saved directly, and one of them has a secret
 * the list cannot read. After createToken the server's list, fetched through HttpClientSimulator,
 * must still hold exactly the three original titles in order, so the new "Git" token is not
 * written over them. The finally block saves an empty list so the next run starts with no tokens.
 */
package com.zentaria.f914.dynamictoken.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zentaria.f914.dynamictoken.model.DynamicToken;
import com.zentaria.f914.dynamictoken.utils.HttpClientSimulator;
import com.zentaria.f914.login.LoginStandInTest;
import com.zentaria.f914.manager.BelieveManager;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Dynamic token › Add against the business API stand-in, for a user whose stored tokens do not all read. */
class DynamicTokenEditStandInTest {

    @Test
    void addingATokenKeepsTheStoredTokensThatDidNotLoad() throws Exception {
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        Stage login = LoginStandInTest.logInThroughWindow("carol", "Carol2026");
        try {
            // "0189" holds no Base32 letter, so the list stops loading at that token.
            DynamicTokenService.saveToken(List.of(
                    new DynamicToken(2, "Mail", "JBSWY3DPEHPK3PXP", 30),
                    new DynamicToken(3, "Old VPN", "0189", 30),
                    new DynamicToken(4, "Bank", "KRSXG5CTMVRXEZLU", 30)));

            new DynamicTokenEditService().createToken(new DynamicToken(0, "Git", "GEZDGNBVGY3TQOJQ", 30));

            // The tokens sit under results.data in the fetched JSON, one object per token, each
            // with a title.
            JSONArray stored = JSON.parseObject(HttpClientSimulator.fetchJson()).getJSONObject("results").getJSONArray("data");
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < stored.size(); i++) {
                titles.add(stored.getJSONObject(i).getString("title"));
            }
            // Comparing the exact list also shows that "Git" was not stored in place of the unread
            // tokens.
            assertEquals(List.of("Mail", "Old VPN", "Bank"), titles, "tokens on the server");
        } finally {
            DynamicTokenService.saveToken(List.of());
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            if (BelieveManager.getConnection() != null) {
                BelieveManager.getConnection().disconnect();
            }
        }
    }
}
