/*
 * Applies edits to the token list by reloading it through DynamicTokenService, changing it in
 * memory, and posting the whole list back through the static saveToken. updateToken and
 * createToken each call loadTokens and then check isLastLoadComplete on the same service instance,
 * so the flag reflects that very load. A partial load ends the edit before anything is saved.
 */
package com.zentaria.f914.dynamictoken.service;

import com.zentaria.f914.dynamictoken.model.DynamicToken;
import com.zentaria.f914.dynamictoken.utils.Base32Validator;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicTokenEditService {
    private static final Logger logger = LoggerFactory.getLogger(DynamicTokenEditService.class);

    /**
     * The load-complete flag lives on the instance that ran loadTokens, so loads and checks must
     * both go through this one field.
     */
    private DynamicTokenService tokenService = new DynamicTokenService();
    private List<DynamicToken> tokenList;

    public boolean isValidTokenCode(String code) {
        return Base32Validator.isValid(code);
    }

    public void saveToken(DynamicToken token) {
        int orderId = token.getOrderId();
        String name = token.getTitle();
        logger.info("save dynamic token: orderId={}, title={}", orderId, name);
    }

    public void updateToken(DynamicToken token) {
        int orderId = token.getOrderId();
        String name = token.getTitle();
        String tokenSecret = token.getSecret();
        logger.info("update dynamic token: orderId={}, title={}", orderId, name);

        // The list is reloaded on each call, so edits made elsewhere since the last load are
        // picked up, not overwritten. A list that did not load in full is not saved, since the
        // save replaces every stored token.
        tokenList = tokenService.loadTokens();
        if (!tokenService.isLastLoadComplete()) {
            logger.error("update dynamic token not saved: the stored tokens did not load in full");
            return;
        }

        // Every entry with the edited order id is dropped, so duplicates collapse into the single
        // replacement added below.
        Iterator<DynamicToken> iter = tokenList.iterator();
        while (iter.hasNext()) {
            DynamicToken remvtoken = iter.next();
            if (remvtoken.getOrderId() == orderId) {
                iter.remove();
            }
        }

        // The replacement always gets a 30-second period, whatever the stored one was.
        DynamicToken addToken = new DynamicToken(orderId, name, tokenSecret, 30);
        tokenList.add(addToken);
        // The static saveToken leaves order id 1 out of what it posts, so an edit to the built-in
        // token is not sent.
        DynamicTokenService.saveToken(tokenList);
    }

    public void createToken(DynamicToken token) {
        int orderId = token.getOrderId();
        String name = token.getTitle();
        String tokenSecret = token.getSecret();
        logger.info("create dynamic token: orderId={}, title={}", orderId, name);
        tokenList = tokenService.loadTokens();
        if (!tokenService.isLastLoadComplete()) {
            logger.error("create dynamic token not saved: the stored tokens did not load in full");
            return;
        }

        // After a complete load the built-in token always holds id 1, so the first created token
        // gets 2. An id freed by removing the top token can be handed out again.
        int maxId = 0;
        for (DynamicToken item : tokenList) {
            if (item.getOrderId() > maxId) {
                maxId = item.getOrderId();
            }
        }
        int newId = maxId + 1;
        // New tokens also get a fixed 30-second period.
        DynamicToken addToken = new DynamicToken(newId, name, tokenSecret, 30);
        tokenList.add(addToken);
        DynamicTokenService.saveToken(tokenList);
    }

    public void removeToken(DynamicToken token) {
    }
}
