/*
 * Keeps a channel's place in the app menu in step between a remote gateway and local storage. The
 * updated array is built from a snapshot of the current items before any gateway call and is saved
 * locally only when the add or remove call and then sync both return true; sync is skipped when
 * the first call fails.
 */
package com.zentaria.f914.home;

import com.zentaria.f914.models.Channelnfor;
import com.google.gson.JsonArray;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class OaMyAppService {

    public interface Gateway {
        boolean add(Channelnfor channel);
        boolean remove(Channelnfor channel);
        /**
         * 回傳 false 時不會寫入本機資料。
         */
        boolean sync(JsonArray items);
    }

    private final Gateway gateway;
    private final Supplier<JsonArray> currentItems;
    private final Consumer<JsonArray> saveItems;
    private final String publicFileBaseUrl;

    public OaMyAppService(Gateway gateway, Supplier<JsonArray> currentItems,
                          Consumer<JsonArray> saveItems, String publicFileBaseUrl) {
        this.gateway = gateway;
        this.currentItems = currentItems;
        this.saveItems = saveItems;
        this.publicFileBaseUrl = publicFileBaseUrl;
    }

    public boolean setMembership(Channelnfor channel, boolean added) {
        // A null channel returns false without calling the gateway or saving anything.
        if (channel == null) {
            return false;
        }
        JsonArray before = currentItems.get();
        JsonArray updated = added
                ? OaMyAppMenuPolicy.upsert(before, channel, publicFileBaseUrl)
                : OaMyAppMenuPolicy.remove(before, channel.getCivetNo());
        boolean operationSucceeded = added ? gateway.add(channel) : gateway.remove(channel);
        if (operationSucceeded && gateway.sync(updated)) {
            saveItems.accept(updated);
            return true;
        }
        return false;
    }
}
