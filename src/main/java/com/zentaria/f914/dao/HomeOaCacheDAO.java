/*
 * Caches home-screen data in local SQLite tables as raw JSON: language-family entries, banners,
 * modules and per-module function lists, plus per-dataset sync metadata. Upsert writers do nothing
 * on null or empty input. Replace writers delete and then rewrite inside one inBatch call, so a
 * failure rolls the delete back. Each element is keyed by the first non-blank of several candidate
 * fields and stored with its position as display_order; readers parse raw_json back in that order.
 * Sync metadata records the server environment a dataset came from, which isDatasetUsable checks.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.LanguageFamily;
import com.zentaria.f914.util.SQLiteHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class HomeOaCacheDAO {
    private static final Gson GSON = new Gson();

    /**
     * One read of the cache. loadBannerSnapshot fills only banners and loadSectionsSnapshot fills
     * everything else; each leaves the other fields as empty containers, and loadSnapshot merges
     * the two.
     */
    public record HomeOaSnapshot(Map<String, LanguageFamily> languageFamilies, JsonArray banners, JsonArray modules,
                                 Map<String, JsonArray> functionsByModule) {

        /**
         * Needs both non-empty banners and non-empty modules; language families and functions are
         * not required.
         */
        public boolean hasRenderableHomeData() {
            return hasBannerData() && hasSectionData();
        }

        public boolean hasBannerData() {
            return banners != null && !banners.isEmpty();
        }

        public boolean hasSectionData() {
            return modules != null && !modules.isEmpty();
        }

        /**
         * Never returns null: a null map or an unknown moduleId gives a fresh empty array, which
         * is not stored back into the map.
         */
        public JsonArray functionsFor(String moduleId) {
            JsonArray functions = functionsByModule == null ? null : functionsByModule.get(moduleId);
            return functions == null ? new JsonArray() : functions;
        }
    }

    /**
     * lastSuccessAt is the epoch-millisecond time of saveSyncMeta. updateTime and
     * serverEnvironment are stored as "" when the caller passed null.
     */
    public record SyncMeta(String dataset, String updateTime, long lastSuccessAt, String serverEnvironment) {
    }

    private HomeOaCacheDAO() {
    }

    /**
     * A null or empty array leaves existing rows untouched. replaceLanguageFamilies, by contrast,
     * empties the table on the same input.
     */
    public static void upsertLanguageFamilies(JsonArray values) throws SQLException {
        if (values == null || values.isEmpty()) {
            return;
        }
        inBatch(() -> writeLanguageFamilies(values));
    }

    /**
     * The delete and the rewrite share one batch, so if writing throws, the old rows come back on
     * rollback.
     */
    public static void replaceLanguageFamilies(JsonArray values) throws SQLException {
        inBatch(() -> {
            SQLiteHelper.executeUpdate("DELETE FROM oa_language_family");
            writeLanguageFamilies(values);
        });
    }

    /**
     * Entries are rebuilt from raw_json only, not from the per-language columns. Entries with a
     * blank msgId are dropped. The LinkedHashMap keeps msg_id order, and a repeated msgId keeps
     * the later entry.
     */
    public static Map<String, LanguageFamily> loadLanguageFamilies() throws SQLException {
        List<String> rows = SQLiteHelper.executeQuery(
                "SELECT raw_json FROM oa_language_family ORDER BY msg_id",
                result -> result.getString(1));
        Map<String, LanguageFamily> result = new LinkedHashMap<>();
        for (String row : rows) {
            LanguageFamily value = GSON.fromJson(row, LanguageFamily.class);
            if (value != null && StringUtils.isNotBlank(value.getMsgId())) {
                result.put(value.getMsgId(), value);
            }
        }
        return result;
    }

    public static void replaceBanners(JsonArray values) throws SQLException {
        inBatch(() -> {
            SQLiteHelper.executeUpdate("DELETE FROM oa_home_banner");
            writeOrdered("oa_home_banner", "banner_id", values, "id", "bannerId", "_id");
        });
    }

    public static void upsertBanners(JsonArray values) throws SQLException {
        if (values == null || values.isEmpty()) {
            return;
        }
        inBatch(() -> writeOrdered("oa_home_banner", "banner_id", values, "id", "bannerId", "_id"));
    }

    public static JsonArray loadBanners() throws SQLException {
        return loadOrdered("oa_home_banner", null);
    }

    /**
     * Functions are deleted before modules. All function rows are dropped, including those of
     * modules absent from the new list. A null functions map leaves no functions at all. The
     * "functions:" sync rows are not touched here, unlike in replaceModules.
     */
    public static void replaceModulesAndFunctions(JsonArray modules,
                                                  Map<String, JsonArray> functions) throws SQLException {
        inBatch(() -> {
            SQLiteHelper.executeUpdate("DELETE FROM oa_home_function");
            SQLiteHelper.executeUpdate("DELETE FROM oa_home_module");
            writeOrdered("oa_home_module", "module_id", modules, "moduleId", "id", "_id");
            if (functions != null) {
                for (Map.Entry<String, JsonArray> entry : functions.entrySet()) {
                    writeFunctions(entry.getKey(), entry.getValue());
                }
            }
        });
    }

    public static JsonArray loadModules() throws SQLException {
        return loadOrdered("oa_home_module", null);
    }

    /**
     * Banners and sections come from separate queries, each run on its own.
     */
    public static HomeOaSnapshot loadSnapshot() throws SQLException {
        HomeOaSnapshot bannerSnapshot = loadBannerSnapshot();
        HomeOaSnapshot sectionsSnapshot = loadSectionsSnapshot();
        return new HomeOaSnapshot(
                sectionsSnapshot.languageFamilies(),
                bannerSnapshot.banners(),
                sectionsSnapshot.modules(),
                sectionsSnapshot.functionsByModule());
    }

    public static HomeOaSnapshot loadBannerSnapshot() throws SQLException {
        return new HomeOaSnapshot(new LinkedHashMap<>(), loadBanners(), new JsonArray(), new LinkedHashMap<>());
    }

    /**
     * Functions are loaded with one query per module. The id lookup order moduleId, id, _id
     * matches the order used when the modules were written. Non-object elements and modules
     * without an id get no map entry, so functionsFor returns empty for them.
     */
    public static HomeOaSnapshot loadSectionsSnapshot() throws SQLException {
        JsonArray modules = loadModules();
        Map<String, JsonArray> functionsByModule = new LinkedHashMap<>();
        for (JsonElement element : modules) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            String moduleId = firstString(element.getAsJsonObject(), "moduleId", "id", "_id");
            if (StringUtils.isNotBlank(moduleId)) {
                functionsByModule.put(moduleId, loadFunctions(moduleId));
            }
        }
        return new HomeOaSnapshot(loadLanguageFamilies(), new JsonArray(), modules, functionsByModule);
    }

    public static void upsertModules(JsonArray modules) throws SQLException {
        if (modules == null || modules.isEmpty()) {
            return;
        }
        inBatch(() -> writeOrdered("oa_home_module", "module_id", modules, "moduleId", "id", "_id"));
    }

    /**
     * Keeps function rows whose module survives. Function rows and "functions:<id>" sync rows of
     * vanished modules are removed. Example: with modules A and B replaced by B alone, A's
     * functions and "functions:A" go, while B's stay.
     */
    public static void replaceModules(JsonArray modules) throws SQLException {
        inBatch(() -> {
            SQLiteHelper.executeUpdate("DELETE FROM oa_home_module");
            writeOrdered("oa_home_module", "module_id", modules, "moduleId", "id", "_id");
            SQLiteHelper.executeUpdate("DELETE FROM oa_home_function WHERE NOT EXISTS "
                    + "(SELECT 1 FROM oa_home_module WHERE oa_home_module.module_id = oa_home_function.module_id)");
            SQLiteHelper.executeUpdate("DELETE FROM oa_cache_sync_meta WHERE dataset LIKE 'functions:%' "
                    + "AND NOT EXISTS (SELECT 1 FROM oa_home_module WHERE oa_cache_sync_meta.dataset = "
                    + "'functions:' || oa_home_module.module_id)");
        });
    }

    /**
     * A blank moduleId is a no-op. Only this module's rows are deleted, and a null values array
     * leaves the module with no functions.
     */
    public static void replaceFunctions(String moduleId, JsonArray values) throws SQLException {
        if (StringUtils.isBlank(moduleId)) {
            return;
        }
        inBatch(() -> {
            SQLiteHelper.executeUpdate("DELETE FROM oa_home_function WHERE module_id=?", moduleId);
            writeFunctions(moduleId, values);
        });
    }

    /**
     * Adds or overwrites the top-level keys of metadata on the stored module JSON and keeps every
     * other key and display_order. Values are deep-copied so the stored tree shares nothing with
     * the caller's object. Does nothing when no row has this moduleId.
     */
    public static void mergeModuleMetadata(String moduleId, JsonObject metadata) throws SQLException {
        if (StringUtils.isBlank(moduleId) || metadata == null || metadata.size() == 0) {
            return;
        }
        List<String> rows = SQLiteHelper.executeQuery(
                "SELECT raw_json FROM oa_home_module WHERE module_id=?",
                result -> result.getString(1),
                moduleId);
        if (rows.isEmpty()) {
            return;
        }
        // Expects the stored raw_json to be a JSON object; Gson's getAsJsonObject throws
        // IllegalStateException otherwise.
        JsonObject module = JsonParser.parseString(rows.get(0)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : metadata.entrySet()) {
            module.add(entry.getKey(), entry.getValue().deepCopy());
        }
        SQLiteHelper.executeUpdate("UPDATE oa_home_module SET raw_json=? WHERE module_id=?",
                module.toString(), moduleId);
    }

    public static JsonArray loadFunctions(String moduleId) throws SQLException {
        if (StringUtils.isBlank(moduleId)) {
            return new JsonArray();
        }
        return loadOrdered("oa_home_function", moduleId);
    }

    /**
     * A blank dataset is ignored. last_success_at is always stamped with the current time,
     * whatever updateTime says.
     */
    public static void saveSyncMeta(String dataset, String updateTime, String serverEnvironment) throws SQLException {
        if (StringUtils.isBlank(dataset)) {
            return;
        }
        SQLiteHelper.executeUpdate("INSERT OR REPLACE INTO oa_cache_sync_meta "
                        + "(dataset,update_time,last_success_at,server_environment) VALUES (?,?,?,?)",
                dataset, StringUtils.defaultString(updateTime), System.currentTimeMillis(),
                StringUtils.defaultString(serverEnvironment));
    }

    public static Optional<SyncMeta> findSyncMeta(String dataset) throws SQLException {
        if (StringUtils.isBlank(dataset)) {
            return Optional.empty();
        }
        List<SyncMeta> rows = SQLiteHelper.executeQuery(
                "SELECT dataset,update_time,last_success_at,server_environment FROM oa_cache_sync_meta "
                        + "WHERE dataset=?",
                result -> new SyncMeta(result.getString(1), result.getString(2),
                        result.getLong(3), result.getString(4)),
                dataset);
        return rows.stream().findFirst();
    }

    /**
     * True only when a metadata row exists and its environment equals the given one, with null
     * treated as "". Example: stored "" and argument null gives true; no row gives false.
     * updateTime plays no part.
     */
    public static boolean isDatasetUsable(String dataset, String serverEnvironment) throws SQLException {
        return findSyncMeta(dataset)
                .map(meta -> StringUtils.equals(StringUtils.defaultString(meta.serverEnvironment()),
                        StringUtils.defaultString(serverEnvironment)))
                .orElse(false);
    }

    public static void clearSyncMetadata() throws SQLException {
        SQLiteHelper.executeUpdate("DELETE FROM oa_cache_sync_meta");
    }

    static void clearAllForTest() throws SQLException {
        inBatch(() -> {
            SQLiteHelper.executeUpdate("DELETE FROM oa_home_function");
            SQLiteHelper.executeUpdate("DELETE FROM oa_home_module");
            SQLiteHelper.executeUpdate("DELETE FROM oa_home_banner");
            SQLiteHelper.executeUpdate("DELETE FROM oa_language_family");
            SQLiteHelper.executeUpdate("DELETE FROM oa_cache_sync_meta");
        });
    }

    /**
     * order counts only the objects actually written, so skipped non-object elements leave no
     * gaps: [obj, 5, obj] gets orders 0 and 1. When no key field is present, the key comes from
     * the hash of the JSON text. Identical content therefore gets the same key, and
     * toUnsignedString avoids a minus sign (hash -1 gives "payload-4294967295").
     */
    private static void writeOrdered(String table, String keyColumn, JsonArray values,
                                     String... keyNames) throws SQLException {
        if (values == null) {
            return;
        }
        int order = 0;
        for (JsonElement element : values) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject value = element.getAsJsonObject();
            String key = firstString(value, keyNames);
            if (StringUtils.isBlank(key)) {
                key = "payload-" + Integer.toUnsignedString(value.toString().hashCode());
            }
            SQLiteHelper.executeUpdate("INSERT OR REPLACE INTO " + table + " (" + keyColumn
                            + ",display_order,raw_json) VALUES (?,?,?)",
                    key, order++, value.toString());
        }
    }

    /**
     * Stores each language under its own column, read from keys such as "zh-cn", and also keeps
     * the full raw_json that loadLanguageFamilies reads. Unlike writeOrdered, an element without
     * msgId or msg_id is skipped rather than given a hash key.
     */
    private static void writeLanguageFamilies(JsonArray values) throws SQLException {
        if (values == null) {
            return;
        }
        for (JsonElement element : values) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject value = element.getAsJsonObject();
            String msgId = firstString(value, "msgId", "msg_id");
            if (StringUtils.isBlank(msgId)) {
                continue;
            }
            SQLiteHelper.executeUpdate("INSERT OR REPLACE INTO oa_language_family "
                            + "(msg_id,zh_cn,zh_tw,en,jp,vn,ta,kn,mx,update_time,raw_json) "
                            + "VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                    msgId, string(value, "zh-cn"), string(value, "zh-tw"), string(value, "en"),
                    string(value, "jp"), string(value, "vn"), string(value, "ta"),
                    string(value, "kn"), string(value, "mx"),
                    firstString(value, "updateTime", "update_time"), value.toString());
        }
    }

    /**
     * Functions are keyed by id, functionId and then _id, a different order from modules.
     * display_order restarts at 0 for each module, and the same hash fallback as writeOrdered
     * applies.
     */
    private static void writeFunctions(String moduleId, JsonArray values) throws SQLException {
        if (StringUtils.isBlank(moduleId) || values == null) {
            return;
        }
        int order = 0;
        for (JsonElement element : values) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject value = element.getAsJsonObject();
            String key = firstString(value, "id", "functionId", "_id");
            if (StringUtils.isBlank(key)) {
                key = "payload-" + Integer.toUnsignedString(value.toString().hashCode());
            }
            SQLiteHelper.executeUpdate("INSERT OR REPLACE INTO oa_home_function "
                            + "(module_id,function_key,display_order,raw_json) VALUES (?,?,?,?)",
                    moduleId, key, order++, value.toString());
        }
    }

    /**
     * A null moduleId reads the whole table; a non-null one adds a module_id filter, which only
     * oa_home_function has. Each row is parsed back to whatever JSON was stored.
     */
    private static JsonArray loadOrdered(String table, String moduleId) throws SQLException {
        List<String> rows = moduleId == null
                ? SQLiteHelper.executeQuery("SELECT raw_json FROM " + table + " ORDER BY display_order",
                result -> result.getString(1))
                : SQLiteHelper.executeQuery("SELECT raw_json FROM " + table
                        + " WHERE module_id=? ORDER BY display_order",
                result -> result.getString(1), moduleId);
        JsonArray result = new JsonArray();
        for (String row : rows) {
            result.add(JsonParser.parseString(row));
        }
        return result;
    }

    /**
     * Returns the first non-blank value, or "" when none is found, and callers test it with
     * isBlank. Example: {"id":"","bannerId":"b7"} with names id and bannerId gives "b7".
     */
    private static String firstString(JsonObject value, String... names) {
        for (String name : names) {
            String found = string(value, name);
            if (StringUtils.isNotBlank(found)) {
                return found;
            }
        }
        return "";
    }

    /**
     * Missing keys and JSON null both give "". Primitive numbers and booleans come back as text,
     * so {"id":42} gives "42".
     */
    private static String string(JsonObject value, String name) {
        JsonElement element = value == null ? null : value.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * Begins a batch, runs the work and commits. On a SQLException or RuntimeException it rolls
     * back and rethrows the same exception, so callers see the original failure.
     */
    private static void inBatch(SqlWork work) throws SQLException {
        SQLiteHelper.beginBatch();
        try {
            work.run();
            SQLiteHelper.commitBatch();
        } catch (SQLException | RuntimeException ex) {
            SQLiteHelper.rollbackBatch();
            throw ex;
        }
    }

    @FunctionalInterface
    private interface SqlWork {
        void run() throws SQLException;
    }
}
