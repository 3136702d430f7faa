/*
 * Wraps one shared Gson instance to convert maps, lists, arrays and typed objects to and from
 * JSON. It also provides null-tolerant getters that read fields from a JsonObject and fall back to
 * defaults.
 */
package com.zentaria.f914.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * JSON 序列化/反序列化工具类
 *
 * <p>使用 Gson 进行 JSON 处理，Gson 通过反射自动完成序列化/反序列化。</p>
 */
public final class JsonUtils {

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private JsonUtils() {
    }

    // ─── Map → JSON 字符串 ───────────────────────────────────────────────────

    public static String toJson(Map<String, ?> map) {
        return GSON.toJson(map);
    }

    // ─── JSON 字符串 → Map<String, Object> ──────────────────────────────────

    @SuppressWarnings("unchecked")
    public static Map<String, Object> fromJson(String json) {
        // Null or empty input returns an immutable empty map. Gson's Object mapping turns JSON
        // numbers into Double, so {"a":1} yields 1.0.
        if (json == null || json.isEmpty()) {
            return Collections.emptyMap();
        }
        Type type = new TypeToken<Map<String, Object>>() {}.getType();
        return GSON.fromJson(json, type);
    }

    // ─── JSON 字符串 → 指定类型对象（Gson 反射自动映射）────────────────────

    public static <T> T jsonToObject(String json, Class<T> returnType) {
        // Null or empty input returns null without calling Gson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        return GSON.fromJson(json, returnType);
    }

    // ─── List<T> → JSON 字符串 ───────────────────────────────────────────────

    public static <T> String toJson(List<T> list) {
        // Null or empty lists return the literal [] without calling Gson.
        if (list == null || list.isEmpty()) {
            return "[]";
        }
        return GSON.toJson(list);
    }

    // ─── JSONArray → List<T>（自动类型推断）────────────────────────────────

    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(JsonArray jsonArray, Class<T> clazz) {
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        // A parameterized List type makes Gson build clazz elements instead of generic maps. A
        // null array returns an immutable empty list.
        Type type = TypeToken.getParameterized(List.class, clazz).getType();
        return GSON.fromJson(jsonArray, type);
    }

    // ─── JSONArray → Array<T>（自动类型推断）────────────────────────────────

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(JsonArray jsonArray, Class<T> clazz) {
        if (jsonArray == null) {
            return null;
        }
        // Builds the T[] type so Gson creates a typed array; a null input returns null.
        Type type = TypeToken.getArray(clazz).getType();
        return GSON.fromJson(jsonArray, type);
    }

    // ─── 自定义解析工具（辅助方法）──────────────────────────────────────────

    public static String getString(JsonObject json, String key, String defaultValue) {
        if (json == null || !json.has(key)) {
            return defaultValue;
        }
        JsonElement element = json.get(key);
        // A missing key, a null object or a JSON null value all give defaultValue.
        return (element == null || element.isJsonNull()) ? defaultValue : element.getAsString();
    }

    public static String getString(JsonObject json, String key) {
        // The default here is an empty string.
        return getString(json, key, "");
    }

    public static boolean getBoolean(JsonObject json, String key) {
        // Returns false when the object is null or the key is absent.
        return json != null && json.has(key) && json.get(key).getAsBoolean();
    }

    public static int getInt(JsonObject json, String key) {
        // Returns 0 when the object is null or the key is absent.
        return json != null && json.has(key) ? json.get(key).getAsInt() : 0;
    }

    public static JsonObject getJsonObject(JsonObject json, String key) {
        // Returns null when the object is null or the key is absent.
        return json != null && json.has(key) ? json.getAsJsonObject(key) : null;
    }

    public static JsonArray getJsonArray(JsonObject json, String key) {
        // Returns null when the object is null or the key is absent.
        return json != null && json.has(key) ? json.getAsJsonArray(key) : null;
    }
}
