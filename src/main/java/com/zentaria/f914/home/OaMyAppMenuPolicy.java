/*
 * Edits a JSON array of menu entries keyed by channel id and returns a new array instead of
 * changing the input. Ids are compared trimmed and case-insensitively, read from the first
 * non-null of id, oa_func_id or civetNo. upsert removes any entry with the channel's id and
 * appends a freshly built one, while remove copies everything else deeply, turning null elements
 * into JsonNull.
 */
package com.zentaria.f914.home;

import com.zentaria.f914.models.Channelnfor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/** Menu items are written with an actionURI rather than an oa_func_id. */
public final class OaMyAppMenuPolicy {

    private OaMyAppMenuPolicy() {
    }

    /**
     * A null array or blank id gives false, and elements that are not JSON objects are skipped.
     */
    public static boolean contains(JsonArray items, String channelId) {
        String expected = StringUtils.trimToEmpty(channelId);
        if (items == null || expected.isEmpty()) {
            return false;
        }
        for (JsonElement element : items) {
            if (element != null && element.isJsonObject()
                    && expected.equalsIgnoreCase(readId(element.getAsJsonObject()))) {
                return true;
            }
        }
        return false;
    }

    public static JsonArray upsert(JsonArray items, Channelnfor channel,
                                   String publicFileBaseUrl) {
        // Removing first means re-adding a channel drops its old entry and appends the new one at
        // the end, leaving one entry for that id.
        JsonArray next = remove(items, channel == null ? "" : channel.getCivetNo());
        if (channel == null || StringUtils.isBlank(channel.getCivetNo())) {
            return next;
        }

        String id = channel.getCivetNo().trim().toLowerCase(Locale.ROOT);
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("name", StringUtils.defaultIfBlank(channel.getName(), id));
        item.addProperty("imgURL", resolveImageUrl(publicFileBaseUrl, channel.getImg()));
        item.addProperty("actionURI", "channel://" + id);
        next.add(item);
        return next;
    }

    public static JsonArray remove(JsonArray items, String channelId) {
        JsonArray next = new JsonArray();
        String removedId = StringUtils.trimToEmpty(channelId);
        if (items == null) {
            return next;
        }
        for (JsonElement element : items) {
            // a blank id matches nothing, so entries without an id are kept
            if (!removedId.isEmpty() && element != null && element.isJsonObject()
                    && removedId.equalsIgnoreCase(readId(element.getAsJsonObject()))) {
                continue;
            }
            next.add(element == null ? JsonNull.INSTANCE : element.deepCopy());
        }
        return next;
    }

    private static String readId(JsonObject item) {
        if (item == null) {
            return "";
        }
        // The first key present with a non-null value wins even when its value is blank, so a
        // blank id hides a later oa_func_id.
        for (String key : new String[] {"id", "oa_func_id", "civetNo"}) {
            if (item.has(key) && !item.get(key).isJsonNull()) {
                return StringUtils.trimToEmpty(item.get(key).getAsString());
            }
        }
        return "";
    }

    private static String resolveImageUrl(String baseUrl, String imageUrl) {
        String image = StringUtils.trimToEmpty(imageUrl);
        if (image.isEmpty() || image.startsWith("http://") || image.startsWith("https://")) {
            return image;
        }
        String base = StringUtils.trimToEmpty(baseUrl);
        if (base.isEmpty()) {
            return image;
        }
        // Exactly one slash joins the parts, e.g. base "files/" and image "/a.png" give
        // "files/a.png"; absolute http(s) images and a blank base leave the image unchanged.
        return StringUtils.removeEnd(base, "/") + "/"
                + StringUtils.removeStart(image, "/");
    }
}
