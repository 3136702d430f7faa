/*
 * Maps legacy cm.* method names to specs that name a bridge method, a support level and a fallback
 * note. The constructor fills a fixed table through register, which appends each spec to an
 * ordered list and indexes it by old name. findByOldMethod answers single-name lookups from the
 * index, and all exposes the list read-only. Several old names can share one bridge method, as the
 * four entries pointing at media.select do, so the index runs only from old name to spec, never
 * the other way.
 */
package com.zentaria.f914.browser.jcef.compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CmCompatMethodRegistry {
    /**
     * Holds specs in registration order for all; it is written only through register during
     * construction, so later reads see a fixed list.
     */
    private final List<CmCompatMethodSpec> specs = new ArrayList<CmCompatMethodSpec>();
    /**
     * Index from exact old method name to spec; as a ConcurrentHashMap it rejects null keys, so a
     * null lookup throws NullPointerException instead of returning null.
     */
    private final Map<String, CmCompatMethodSpec> byOldMethod = new ConcurrentHashMap<String, CmCompatMethodSpec>();

    /**
     * Builds the whole table up front; the registry offers no public way to add or remove entries,
     * so every lookup sees the same set for the life of the instance.
     */
    public CmCompatMethodRegistry() {
        // The only entry whose fallback note is direct true rather than a fail/reject variant.
        register(new CmCompatMethodSpec(
                "cm.useCivet", "local.useCivet", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "direct true"
        ));
        register(new CmCompatMethodSpec(
                "cm.getCurrentUser", "app.getCurrentUser", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.getUserInfo", "app.getUserInfo", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.getFriendsInfo", "app.getFriendsInfo", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "fail/reject"
        ));
        // Keys are case-sensitive, so both spellings of the device-info name are registered and
        // both resolve to device.getInfo.
        register(new CmCompatMethodSpec(
                "cm.getDeviceinfo", "device.getInfo", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.getDeviceInfo", "device.getInfo", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.getDeviceId", "device.getId", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.getLanguage", "app.getLanguage", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.getDarkMode", "app.getDarkMode", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.getBelieveVersionInfo", "app.getVersionInfo", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.getAppInfo", "app.getVersionInfo", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "fail/reject"
        ));
        // From here on the fallback note is deal->fail/reject, stored verbatim as text for whoever
        // reads the spec.
        register(new CmCompatMethodSpec(
                "cm.show_calendar", "app.showCalendar", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.addCalendarEvent", "app.addCalendarEvent", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.deleteCalendarEvent", "app.deleteCalendarEvent", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.checkForNetwork", "app.checkForNetwork", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.cleanCache", "app.cleanCache", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.refreshOaModule", "oa.refreshModule", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.view_picture", "media.previewImage", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        // Routes a document-view name to the image preview bridge method and marks it PARTIAL
        // rather than SUPPORTED.
        register(new CmCompatMethodSpec(
                "cm.view_doc_for_close", "media.previewImage", CmCompatMethodSpec.SupportLevel.PARTIAL,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.view_video", "media.previewVideo", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.open_file", "document.openFile", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.open_web", "window.openWebview", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.open_webview", "window.openWebview", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.open_webview2", "window.openWebview", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        // The bridge value joins two method names with a plus sign; the registry stores it as one
        // string and never splits it, so any caller acting on it must parse it.
        register(new CmCompatMethodSpec(
                "cm.open_webview_and_CloseCurrentWindow", "window.openWebview+window.close",
                CmCompatMethodSpec.SupportLevel.PARTIAL,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.closeWindow", "window.close", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.selectMedia", "media.select", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.openFileChooser", "media.select", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.selectOriginalMedia", "media.select", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.choose_file_base64", "media.select", CmCompatMethodSpec.SupportLevel.PARTIAL,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.show_location", "map.showLocation", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.navigation", "map.navigation", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.get_location", "location.get", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.watermark", "ui.watermark.set", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        register(new CmCompatMethodSpec(
                "cm.watermarkSlanted", "ui.watermark.set", CmCompatMethodSpec.SupportLevel.SUPPORTED,
                "deal->fail/reject"
        ));
        // UNSUPPORTED entries still carry a bridge name and are found by lookup, so callers must
        // check the support level rather than treat a hit as usable.
        register(new CmCompatMethodSpec(
                "cm.chat", "chat.openSingle", CmCompatMethodSpec.SupportLevel.UNSUPPORTED,
                "deal preferred"
        ));
        // The bridge value conference.* is a literal string with an asterisk; nothing here expands
        // it as a pattern.
        register(new CmCompatMethodSpec(
                "cm.conference", "conference.*", CmCompatMethodSpec.SupportLevel.UNSUPPORTED,
                "deal preferred"
        ));
    }

    /**
     * Appends before indexing; if an old name were registered twice, the list would keep both
     * specs while the index would return only the later one.
     */
    private void register(CmCompatMethodSpec spec) {
        specs.add(spec);
        byOldMethod.put(spec.getOldCmMethod(), spec);
    }

    /**
     * Exact, case-sensitive match: returns null for an unknown name, for example cm.getdeviceinfo
     * in all lowercase, and throws on a null argument.
     */
    public CmCompatMethodSpec findByOldMethod(String oldMethod) {
        return byOldMethod.get(oldMethod);
    }

    /**
     * Returns a read-only view of the live list, not a copy; callers see registration order and
     * get UnsupportedOperationException on any attempt to change it.
     */
    public List<CmCompatMethodSpec> all() {
        return Collections.unmodifiableList(specs);
    }
}
