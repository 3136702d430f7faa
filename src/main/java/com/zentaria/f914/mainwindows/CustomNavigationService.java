/*
 * Builds the desktop navigation tab list from four sources: the server's tab catalog, the user's
 * personal tab layout from the server, the local database cache, and built-in defaults.
 * loadVisibleTabs tries the personal tabs from the API first, then the cached personal tabs, then
 * a fallback built from the fixed mobile default actions. A candidate set is used only if
 * isUsablePersonalTabSet accepts it, and normalizeVisibleTabs then trims it to at most five mobile
 * tabs that keep the home tab, with calendar appended after them. loadEditableTabs merges catalog
 * and personal tabs for editing, and savePersonalTabs normalizes the edited list, sends it to the
 * server and caches it only after the server accepts it. Actions are compared after trimming and
 * lowercasing, and the public load methods return localDefaultTabs when an exception is thrown.
 */
package com.zentaria.f914.mainwindows;

import com.zentaria.f914.dao.CustomNavDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.CustomNavItem;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ContactsUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomNavigationService {

    private static final Logger logger = LoggerFactory.getLogger(CustomNavigationService.class);

    /**
     * The home tab: keepHomeInVisibleTabs adds it back or moves it forward so that trimming to the
     * visible cap never drops it.
     */
    private static final String HOME_ACTION = "func://oa";

    /**
     * The order here becomes the orderId order of the origin fallback tabs. Catalog tabs with no
     * personal entry start shown in the editable list only if their action is in this list.
     */
    private static final List<String> ANDROID_DEFAULT_ACTIONS = List.of(
            "func://oa",
            "func://addressbook",
            "func://newchatrecord",
            "func://sipcallrecord",
            "func://personinfocenter"
    );

    /**
     * Desktop-only actions. They never count as mobile tabs and are always saved hidden, but
     * normalizeVisibleTabs appends them after the trimmed mobile tabs.
     */
    private static final List<String> DESKTOP_REQUIRED_ACTIONS = List.of(
            "func://calendar"
    );

    /**
     * Substrings matched case-insensitively against the action URI and the id joined together.
     */
    private static final List<String> UNSUPPORTED_DESKTOP_ACTION_KEYWORDS = List.of(
            "scan",
            "qrcode",
            "qr_code",
            "pcode",
            "checkin",
            "check_in",
            "punch",
            "clockin",
            "clock_in",
            "attendance"
    );

    /**
     * Substrings matched case-insensitively against every localized title of a tab.
     */
    private static final List<String> UNSUPPORTED_DESKTOP_TITLE_KEYWORDS = List.of(
            "掃碼",
            "扫码",
            "行動打卡",
            "行动打卡",
            "打卡",
            "mobile punch",
            "mobile check",
            "clock in",
            "attendance"
    );

    /**
     * Limits only the mobile tabs. Desktop-required tabs are appended after the cut, so a visible
     * list can hold six entries.
     */
    private static final int MAX_VISIBLE_NAV_ITEMS = 5;

    /**
     * Reads only the database cache and makes no API call. It applies the same usable-or-fallback
     * choice as loadVisibleTabs, but it does not persist the fallback.
     */
    public List<CustomNavItem> loadCachedVisibleTabs() {
        try {
            // The schema must exist before the find calls below can read from it.
            CustomNavDAO.ensureSchemaReady();
            List<CustomNavItem> allItems = CustomNavDAO.findAllCustomTabs();
            List<CustomNavItem> dbPersonal = CustomNavDAO.findPersonalTabs(true);
            List<CustomNavItem> visible = normalizeCachedVisibleTabs(allItems, dbPersonal);
            logger.info("[CustomNav] visible from db cache count={} all={} personal={}",
                    visible.size(), allItems == null ? 0 : allItems.size(), dbPersonal == null ? 0 : dbPersonal.size());
            return visible;
        } catch (Exception ex) {
            logger.warn("[CustomNav] load cached visible tabs failed, fallback local defaults error={}",
                    ex.getClass().getSimpleName(), ex);
            return localDefaultTabs();
        }
    }

    public List<CustomNavItem> loadVisibleTabs() {
        try {
            CustomNavDAO.ensureSchemaReady();
            String country = resolveCountry();
            String userNo = resolveUserNo();
            // A non-empty catalog from the API also overwrites the cached catalog inside
            // loadAllTabs.
            List<CustomNavItem> allItems = loadAllTabs(country);
            List<CustomNavItem> personalItems = loadPersonalTabs(country, userNo);
            if (!personalItems.isEmpty()) {
                // The merged list is used only to validate and display the tabs. The raw
                // personalItems are what get written to the cache.
                List<CustomNavItem> merged = CustomNavDAO.mergePersonalWithAll(allItems, personalItems);
                if (isUsablePersonalTabSet(merged)) {
                    CustomNavDAO.savePersonalTabs(personalItems);
                    List<CustomNavItem> visible = normalizeVisibleTabs(merged, allItems);
                    logger.info("[CustomNav] visible from personal api count={} all={}", visible.size(), allItems.size());
                    return visible;
                }
                logger.warn("[CustomNav] ignore invalid personal api tabs total={} visibleMobile={}",
                        personalItems.size(), countVisibleMobileTabs(merged));
            }

            // Reached when the API returned no personal tabs or returned a set with no usable
            // mobile tab.
            List<CustomNavItem> dbPersonal = CustomNavDAO.findPersonalTabs(true);
            if (!dbPersonal.isEmpty()) {
                if (isUsablePersonalTabSet(dbPersonal)) {
                    List<CustomNavItem> visible = normalizeVisibleTabs(dbPersonal, allItems);
                    logger.info("[CustomNav] visible from db personal count={} all={}", visible.size(), allItems.size());
                    return visible;
                }
                logger.warn("[CustomNav] ignore invalid db personal tabs total={} visibleMobile={}",
                        dbPersonal.size(), countVisibleMobileTabs(dbPersonal));
            }

            // The fallback is stored as the personal tabs, so a later load can find it in the
            // cache instead of rebuilding it.
            List<CustomNavItem> fallback = buildAndroidOriginFallback(allItems);
            CustomNavDAO.savePersonalTabs(fallback);
            List<CustomNavItem> visible = normalizeVisibleTabs(fallback, allItems);
            logger.info("[CustomNav] visible from origin fallback count={} all={}", visible.size(), allItems.size());
            return visible;
        } catch (Exception ex) {
            logger.warn("[CustomNav] load visible tabs failed, fallback local defaults error={}",
                    ex.getClass().getSimpleName(), ex);
            return localDefaultTabs();
        }
    }

    /**
     * Returns false for null input, for a list with nothing left after normalization, for a
     * rejected server call, or for any exception. The database is written only after the server
     * accepts the tabs, so the cache never holds a layout the server refused.
     */
    public boolean savePersonalTabs(List<CustomNavItem> items) {
        try {
            if (items == null) {
                return false;
            }
            List<CustomNavItem> saveItems = normalizePersonalSaveItems(items);
            if (saveItems.isEmpty()) {
                return false;
            }
            logger.info("[CustomNav] save personal tabs normalized total={} visible={}",
                    saveItems.size(), countVisibleTabs(saveItems));
            JsonArray tabbars = new JsonArray();
            for (CustomNavItem item : saveItems) {
                if (item == null || StringUtils.isBlank(item.getId())) {
                    continue;
                }
                tabbars.add(item.toPersonalJson());
            }
            // The user number is the session username lowercased with Locale.ROOT.
            String userNo = resolveUserNo();
            boolean saved = BelieveAPI.savePersonalCustomNavTabs(userNo, tabbars);
            if (saved) {
                CustomNavDAO.savePersonalTabs(saveItems);
            }
            return saved;
        } catch (Exception ex) {
            logger.warn("[CustomNav] save personal tabs failed", ex);
            return false;
        }
    }

    public boolean isUnsupportedOnDesktop(CustomNavItem item) {
        return isUnsupportedDesktopItem(item);
    }

    /**
     * Takes the personal tabs from the API when they are usable and caches them, and otherwise
     * reads the cached personal tabs. The result lists every catalog tab with its show state for
     * editing, and exceptions fall back to the local defaults.
     */
    public List<CustomNavItem> loadEditableTabs() {
        try {
            CustomNavDAO.ensureSchemaReady();
            String country = resolveCountry();
            String userNo = resolveUserNo();
            List<CustomNavItem> allItems = loadAllTabs(country);
            List<CustomNavItem> personalItems = loadPersonalTabs(country, userNo);
            if (!personalItems.isEmpty()) {
                List<CustomNavItem> merged = CustomNavDAO.mergePersonalWithAll(allItems, personalItems);
                if (isUsablePersonalTabSet(merged)) {
                    CustomNavDAO.savePersonalTabs(personalItems);
                } else {
                    logger.warn("[CustomNav] ignore invalid editable personal api tabs total={} visibleMobile={}",
                            personalItems.size(), countVisibleMobileTabs(merged));
                    personalItems = List.of();
                }
            } else {
                personalItems = CustomNavDAO.findPersonalTabs(false);
            }
            // Covers the case where unusable API tabs were cleared above, so the cached copy is
            // read here instead.
            if (personalItems.isEmpty()) {
                personalItems = CustomNavDAO.findPersonalTabs(false);
            }
            List<CustomNavItem> editable = mergeEditableTabs(allItems, personalItems);
            logger.info("[CustomNav] editable tabs count={} all={} personal={}",
                    editable.size(), allItems == null ? 0 : allItems.size(), personalItems == null ? 0 : personalItems.size());
            return editable;
        } catch (Exception ex) {
            logger.warn("[CustomNav] load editable tabs failed", ex);
            return localDefaultTabs();
        }
    }

    /**
     * Rebuilds the list as copies, so the caller's items are not changed, and drops null or
     * blank-id items. Example: home, calendar, a, b, c, d, e, all shown. Home is shown with order
     * 0 and calendar is hidden with order 1. Tabs a to d are shown with orders 2 to 5, and e is
     * hidden with order 6 because five tabs are already visible.
     */
    List<CustomNavItem> normalizePersonalSaveItems(List<CustomNavItem> items) {
        List<CustomNavItem> normalized = new ArrayList<>();
        if (items == null) {
            return normalized;
        }
        int visibleCount = 0;
        for (CustomNavItem item : items) {
            if (item == null || StringUtils.isBlank(item.getId())) {
                continue;
            }
            // The order passed here is overwritten below with the same position, so orderId always
            // matches the item's index in the saved list.
            CustomNavItem copy = copyOrDefault(item, item.getActionURI(), normalized.size());
            boolean desktopRequired = isDesktopRequiredItem(item);
            // Desktop-only tabs are never saved as visible; at most MAX_VISIBLE_NAV_ITEMS are shown
            boolean show = item.isShow() && !desktopRequired && visibleCount < MAX_VISIBLE_NAV_ITEMS;
            copy.setShow(show);
            // Shown tabs get item type 0 and hidden tabs get 2. countVisibleMobileTabs and
            // normalizeVisibleTabs count only type 0.
            copy.setItemType(show ? 0 : 2);
            copy.setOrderId(normalized.size());
            if (show) {
                visibleCount++;
            }
            normalized.add(copy);
        }
        return normalized;
    }

    /**
     * Used only for the log line. It counts the show flag without checking the item type.
     */
    private int countVisibleTabs(List<CustomNavItem> items) {
        int count = 0;
        if (items == null) {
            return count;
        }
        for (CustomNavItem item : items) {
            if (item != null && item.isShow()) {
                count++;
            }
        }
        return count;
    }

    /**
     * An empty, null or unusable cached set falls back to the origin tabs built from the catalog.
     */
    List<CustomNavItem> normalizeCachedVisibleTabs(List<CustomNavItem> allItems, List<CustomNavItem> dbPersonal) {
        if (dbPersonal != null && !dbPersonal.isEmpty() && isUsablePersonalTabSet(dbPersonal)) {
            return normalizeVisibleTabs(dbPersonal, allItems);
        }
        List<CustomNavItem> fallback = buildAndroidOriginFallback(allItems);
        return normalizeVisibleTabs(fallback, allItems);
    }

    /**
     * A set with only desktop-required tabs visible, such as calendar alone, counts as unusable.
     */
    boolean isUsablePersonalTabSet(List<CustomNavItem> items) {
        return countVisibleMobileTabs(items) > 0;
    }

    /**
     * Counts shown tabs of type 0 that have both an id and an action and are not desktop-required.
     */
    private int countVisibleMobileTabs(List<CustomNavItem> items) {
        int count = 0;
        if (items == null) {
            return count;
        }
        for (CustomNavItem item : items) {
            if (item == null
                    || item.getItemType() != 0
                    || !item.isShow()
                    || isDesktopRequiredItem(item)
                    || StringUtils.isBlank(item.getId())
                    || StringUtils.isBlank(item.getActionURI())) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Returned as-is on failure paths, so it is not trimmed to MAX_VISIBLE_NAV_ITEMS. It always
     * has six entries with orders 0 to 5.
     */
    public List<CustomNavItem> localDefaultTabs() {
        List<CustomNavItem> items = new ArrayList<>();
        items.add(CustomNavItem.builtin("desktop-home", HOME_ACTION, "main.home", 0));
        items.add(CustomNavItem.builtin("desktop-contacts", "func://addressbook", "main.contacts", 1));
        items.add(CustomNavItem.builtin("desktop-message", "func://newchatrecord", "main.message", 2));
        items.add(CustomNavItem.builtin("desktop-calendar", "func://calendar", "main.calendar", 3));
        items.add(CustomNavItem.builtin("desktop-sip", "func://sipcallrecord", "main.sip", 4));
        items.add(CustomNavItem.builtin("desktop-setting", "func://setting", "main.setting", 5));
        return items;
    }

    /**
     * Uses the API catalog when it has entries and replaces the cached catalog with it. Otherwise
     * it returns the cached catalog, or an empty list when the cache has none. Only the database
     * calls can throw SQLException.
     */
    private List<CustomNavItem> loadAllTabs(String country) throws SQLException {
        JsonArray allArray = BelieveAPI.getAllCustomNavTabs(country);
        if (allArray == null || allArray.isEmpty()) {
            List<CustomNavItem> dbAll = CustomNavDAO.findAllCustomTabs();
            return dbAll == null ? List.of() : dbAll;
        }
        // Every catalog tab is marked shown whatever its JSON says.
        List<CustomNavItem> all = parseItems(allArray, true);
        CustomNavDAO.saveAllCustomTabs(all);
        return all;
    }

    /**
     * No cache fallback here. An empty result tells the caller to try the database.
     */
    private List<CustomNavItem> loadPersonalTabs(String country, String userNo) {
        JsonArray personalArray = BelieveAPI.getPersonalCustomNavTabs(country, userNo);
        if (personalArray == null || personalArray.isEmpty()) {
            return List.of();
        }
        return parseItems(personalArray, false);
    }

    /**
     * Skips elements that are not objects without using up an order slot. A blank id is replaced
     * by the action URI, or by "custom-nav-N" when the action is blank too.
     */
    private List<CustomNavItem> parseItems(JsonArray array, boolean showByDefault) {
        List<CustomNavItem> items = new ArrayList<>();
        int fallbackOrder = 0;
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            CustomNavItem item = CustomNavItem.fromJson(object);
            if (StringUtils.isBlank(item.getId())) {
                item.setId(StringUtils.defaultIfBlank(item.getActionURI(), "custom-nav-" + fallbackOrder));
            }
            // An orderId of 0 is kept only for the first element. Example: three objects that all
            // have orderId 0 end with orders 0, 1 and 2.
            if (item.getOrderId() == 0 && fallbackOrder > 0) {
                item.setOrderId(fallbackOrder);
            }
            if (showByDefault) {
                item.setShow(true);
            }
            items.add(item);
            fallbackOrder++;
        }
        // List.sort is stable, so tabs with equal orderId keep their JSON order.
        items.sort(Comparator.comparingInt(CustomNavItem::getOrderId));
        return items;
    }

    /**
     * Yields the five default mobile actions with orders 0 to 4, then calendar with order 5. Each
     * entry is a copy of the matching catalog tab when one exists and a built-in tab when none
     * does, and every entry is marked shown.
     */
    private List<CustomNavItem> buildAndroidOriginFallback(List<CustomNavItem> allItems) {
        Map<String, CustomNavItem> byAction = mapByAction(allItems);
        List<CustomNavItem> result = new ArrayList<>();
        int order = 0;
        for (String action : ANDROID_DEFAULT_ACTIONS) {
            CustomNavItem item = copyOrDefault(byAction.get(action), action, order);
            item.setOrderId(order++);
            item.setShow(true);
            result.add(item);
        }
        for (String action : DESKTOP_REQUIRED_ACTIONS) {
            // Guards against listing the same action twice if the two action lists ever share an
            // entry.
            if (!containsAction(result, action)) {
                CustomNavItem item = copyOrDefault(byAction.get(action), action, order);
                item.setOrderId(order++);
                item.setShow(true);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Keeps the shown type-0 candidates that are not desktop-required, or uses the origin fallback
     * when none qualify. It drops setting when personinfocenter exists, sorts by order, keeps home
     * and trims to five. Example: addressbook 0, newchatrecord 1, personinfocenter 2, setting 3, x
     * 4, y 5. Setting is removed, and home is added with order 4 after x. The cut keeps
     * addressbook, newchatrecord, personinfocenter, x and home, and calendar is then appended with
     * order 6.
     */
    List<CustomNavItem> normalizeVisibleTabs(List<CustomNavItem> candidateItems, List<CustomNavItem> allItems) {
        Map<String, CustomNavItem> byAction = mapByAction(allItems);
        List<CustomNavItem> mobileVisible = new ArrayList<>();
        if (candidateItems != null) {
            for (CustomNavItem item : candidateItems) {
                if (item == null || item.getItemType() != 0 || !item.isShow()) {
                    continue;
                }
                if (isDesktopRequiredItem(item)) {
                    continue;
                }
                mobileVisible.add(item);
            }
        }
        // Calendar is filtered out of the fallback because the loop at the end appends it once.
        boolean usingFallback = mobileVisible.isEmpty();
        if (usingFallback) {
            mobileVisible.addAll(buildAndroidOriginFallback(allItems).stream()
                    .filter(item -> !isDesktopRequiredItem(item))
                    .toList());
        }
        // Runs before sorting and trimming so a dropped setting tab does not take a visible slot.
        removeDesktopSettingWhenAndroidMineExists(mobileVisible);
        mobileVisible.sort(Comparator.comparingInt(CustomNavItem::getOrderId));
        // Runs after the sort and before the cut, so home is placed among the first five before
        // the list is trimmed.
        keepHomeInVisibleTabs(mobileVisible, candidateItems, allItems);
        if (mobileVisible.size() > MAX_VISIBLE_NAV_ITEMS) {
            mobileVisible = new ArrayList<>(mobileVisible.subList(0, MAX_VISIBLE_NAV_ITEMS));
        }

        List<CustomNavItem> visible = new ArrayList<>(mobileVisible);

        // Desktop-only tabs are appended after the mobile tabs
        for (String action : DESKTOP_REQUIRED_ACTIONS) {
            if (!containsAction(visible, action)) {
                // The order is the list size plus one, so five mobile tabs give calendar order 6.
                CustomNavItem item = copyOrDefault(byAction.get(action), action, visible.size() + 1);
                item.setOrderId(visible.size() + 1);
                item.setShow(true);
                visible.add(item);
            }
        }
        return visible;
    }

    private boolean isDesktopRequiredItem(CustomNavItem item) {
        return item != null && DESKTOP_REQUIRED_ACTIONS.contains(normalizeAction(item.getActionURI()));
    }

    /**
     * An empty list stays empty and gets no home tab. The missing home tab is taken from the
     * candidates, then from the catalog, and then from the built-ins.
     */
    private void keepHomeInVisibleTabs(List<CustomNavItem> visible, List<CustomNavItem> candidateItems, List<CustomNavItem> allItems) {
        if (visible == null || visible.isEmpty()) {
            return;
        }
        if (!containsAction(visible, HOME_ACTION)) {
            CustomNavItem home = findByAction(candidateItems, HOME_ACTION);
            if (home == null) {
                home = findByAction(allItems, HOME_ACTION);
            }
            if (home == null) {
                // Order 4 matches the last slot index allowed by the cap of five, so after the
                // sort home usually lands within the kept range.
                home = defaultByAction(HOME_ACTION, Math.min(4, visible.size()));
            } else {
                home = copyOrDefault(home, HOME_ACTION, Math.min(4, visible.size()));
            }
            home.setShow(true);
            home.setItemType(0);
            visible.add(home);
            visible.sort(Comparator.comparingInt(CustomNavItem::getOrderId));
        }
        // Move the home tab into the last visible slot if it would be cut off
        for (int i = 0; i < visible.size(); i++) {
            CustomNavItem item = visible.get(i);
            if (!HOME_ACTION.equals(normalizeAction(item == null ? "" : item.getActionURI()))) {
                continue;
            }
            item.setShow(true);
            item.setItemType(0);
            // Example: seven tabs with orders 0, 1, 2, 3, 4, 4 and 4, where home is the last of
            // the three order-4 tabs at index 6. It is removed and reinserted at index 4, so the
            // cut to five keeps it.
            if (i >= MAX_VISIBLE_NAV_ITEMS) {
                visible.remove(i);
                visible.add(MAX_VISIBLE_NAV_ITEMS - 1, item);
            }
            // Only the first home tab is checked.
            break;
        }
    }

    /**
     * Walks the catalog in its own order; the personal entry, when present, supplies the order and
     * show flag. Catalog tabs without a personal entry are shown only if their action is a default
     * mobile action. Personal-only tabs are appended, and the result lists shown tabs first.
     * Example: with no personal entry, a catalog calendar tab starts hidden.
     */
    private List<CustomNavItem> mergeEditableTabs(List<CustomNavItem> allItems, List<CustomNavItem> personalItems) {
        // When ids repeat, the last personal entry wins. Insertion order is kept for the
        // personal-only tabs appended later.
        Map<String, CustomNavItem> personalById = new LinkedHashMap<>();
        if (personalItems != null) {
            for (CustomNavItem item : personalItems) {
                if (item != null && StringUtils.isNotBlank(item.getId())) {
                    personalById.put(item.getId(), item);
                }
            }
        }
        List<CustomNavItem> result = new ArrayList<>();
        if (allItems != null) {
            for (CustomNavItem base : allItems) {
                if (base == null || base.getItemType() != 0 || StringUtils.isBlank(base.getId())) {
                    continue;
                }
                // Removing the entry leaves only personal-only tabs in the map for the second
                // loop.
                CustomNavItem personal = personalById.remove(base.getId());
                // The action comes from the catalog, or from the personal entry when the catalog's
                // action is blank.
                CustomNavItem merged = copyOrDefault(base,
                        StringUtils.defaultIfBlank(base.getActionURI(),
                                personal == null ? "" : personal.getActionURI()),
                        personal == null ? base.getOrderId() : personal.getOrderId());
                merged.setShow(personal == null
                        ? ANDROID_DEFAULT_ACTIONS.contains(normalizeAction(merged.getActionURI()))
                        : personal.isShow());
                result.add(merged);
            }
        }
        // Personal tabs that no catalog tab matched by id keep their own order and show flag, but
        // only if their type is 0.
        for (CustomNavItem personal : personalById.values()) {
            if (personal == null || personal.getItemType() != 0 || StringUtils.isBlank(personal.getId())) {
                continue;
            }
            CustomNavItem merged = copyOrDefault(personal, personal.getActionURI(), personal.getOrderId());
            merged.setShow(personal.isShow());
            result.add(merged);
        }
        // With neither catalog nor personal tabs, the editor starts from the origin fallback tabs,
        // all of them shown.
        if (result.isEmpty()) {
            result.addAll(buildAndroidOriginFallback(allItems));
        }
        removeDesktopSettingWhenAndroidMineExists(result);
        // Visible tabs first, then by order
        result.sort(Comparator.comparing((CustomNavItem item) -> !item.isShow())
                .thenComparingInt(CustomNavItem::getOrderId));
        return result;
    }

    /**
     * defaultByAction maps both setting and personinfocenter to the same built-in settings tab, so
     * keeping both would show two settings entries.
     */
    private void removeDesktopSettingWhenAndroidMineExists(List<CustomNavItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        if (!containsAction(items, "func://personinfocenter")) {
            return;
        }
        items.removeIf(item ->
                "func://setting".equals(normalizeAction(item == null ? "" : item.getActionURI())));
    }

    /**
     * A null item is never unsupported. Otherwise the id, the action and all eight localized
     * titles are checked.
     */
    private boolean isUnsupportedDesktopItem(CustomNavItem item) {
        if (item == null) {
            return false;
        }
        return isUnsupportedOnDesktop(
                item.getId(),
                item.getActionURI(),
                item.getTitleCN(),
                item.getTitleTW(),
                item.getTitleEN(),
                item.getTitleJP(),
                item.getTitleVN(),
                item.getTitleTA(),
                item.getTitleKN(),
                item.getTitleMX()
        );
    }

    public static boolean isUnsupportedOnDesktop(String id, String actionUri, String... titles) {
        String action = StringUtils.defaultString(actionUri) + " " + StringUtils.defaultString(id);
        for (String keyword : UNSUPPORTED_DESKTOP_ACTION_KEYWORDS) {
            if (StringUtils.containsIgnoreCase(action, keyword)) {
                return true;
            }
        }
        for (String title : titles) {
            for (String keyword : UNSUPPORTED_DESKTOP_TITLE_KEYWORDS) {
                if (StringUtils.containsIgnoreCase(title, keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Items with a blank or null action are skipped. When actions repeat, the later item
     * overwrites the earlier one.
     */
    private Map<String, CustomNavItem> mapByAction(List<CustomNavItem> allItems) {
        Map<String, CustomNavItem> byAction = new LinkedHashMap<>();
        if (allItems == null) {
            return byAction;
        }
        for (CustomNavItem item : allItems) {
            String action = normalizeAction(item == null ? "" : item.getActionURI());
            if (StringUtils.isNotBlank(action)) {
                byAction.put(action, item);
            }
        }
        return byAction;
    }

    private boolean containsAction(List<CustomNavItem> items, String action) {
        String normalized = normalizeAction(action);
        if (items == null) {
            return false;
        }
        for (CustomNavItem item : items) {
            if (normalized.equals(normalizeAction(item == null ? "" : item.getActionURI()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first item whose normalized action matches, or null.
     */
    private CustomNavItem findByAction(List<CustomNavItem> items, String action) {
        String normalized = normalizeAction(action);
        if (items == null) {
            return null;
        }
        for (CustomNavItem item : items) {
            if (normalized.equals(normalizeAction(item == null ? "" : item.getActionURI()))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Always returns a new object whose orderId is order and whose show flag is true, so callers
     * that need another show state must set it afterward. Item type and titles are copied from
     * source. A blank id becomes "desktop-<order>" and a blank action becomes the given action.
     */
    private CustomNavItem copyOrDefault(CustomNavItem source, String action, int order) {
        if (source == null) {
            return defaultByAction(action, order);
        }
        CustomNavItem copy = new CustomNavItem();
        copy.setId(StringUtils.defaultIfBlank(source.getId(), "desktop-" + order));
        copy.setActionURI(StringUtils.defaultIfBlank(source.getActionURI(), action));
        copy.setIconImage(source.getIconImage());
        copy.setIconImageDark(source.getIconImageDark());
        copy.setIconImageList(source.getIconImageList());
        copy.setIconImageListDark(source.getIconImageListDark());
        copy.setIconImageSelected(source.getIconImageSelected());
        copy.setIconImageSelectedDark(source.getIconImageSelectedDark());
        copy.setIconImageUnselected(source.getIconImageUnselected());
        copy.setIconImageUnselectedDark(source.getIconImageUnselectedDark());
        copy.setTitleCN(source.getTitleCN());
        copy.setTitleEN(source.getTitleEN());
        copy.setTitleJP(source.getTitleJP());
        copy.setTitleVN(source.getTitleVN());
        copy.setTitleTW(source.getTitleTW());
        copy.setTitleTA(source.getTitleTA());
        copy.setTitleKN(source.getTitleKN());
        copy.setTitleMX(source.getTitleMX());
        copy.setItemType(source.getItemType());
        copy.setOrderId(order);
        copy.setShow(true);
        return copy;
    }

    /**
     * Actions with no built-in case get the id "desktop-custom-<order>" with the settings title
     * key. Setting and personinfocenter share the desktop-setting id but keep the action they were
     * given.
     */
    private CustomNavItem defaultByAction(String action, int order) {
        return switch (normalizeAction(action)) {
            case HOME_ACTION -> CustomNavItem.builtin("desktop-home", HOME_ACTION, "main.home", order);
            case "func://addressbook" -> CustomNavItem.builtin("desktop-contacts", "func://addressbook", "main.contacts", order);
            case "func://newchatrecord" -> CustomNavItem.builtin("desktop-message", "func://newchatrecord", "main.message", order);
            case "func://calendar" -> CustomNavItem.builtin("desktop-calendar", "func://calendar", "main.calendar", order);
            case "func://sipcallrecord" -> CustomNavItem.builtin("desktop-sip", "func://sipcallrecord", "main.sip", order);
            case "func://setting", "func://personinfocenter" -> CustomNavItem.builtin("desktop-setting", action, "main.setting", order);
            default -> CustomNavItem.builtin("desktop-custom-" + order, action, "main.setting", order);
        };
    }

    /**
     * Falls back to "CN" when the contact is missing, when its country value is blank, or when the
     * lookup throws.
     */
    private String resolveCountry() {
        try {
            ContactItem my = ContactsUtils.getMyContactItem();
            return StringUtils.defaultIfBlank(my == null ? "" : my.getCounty(), "CN");
        } catch (Exception ignored) {
            return "CN";
        }
    }

    /**
     * A null username becomes an empty string before it is lowercased.
     */
    private String resolveUserNo() {
        return StringUtils.lowerCase(StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()), Locale.ROOT);
    }

    private String normalizeAction(String action) {
        return StringUtils.trimToEmpty(action).toLowerCase();
    }
}
