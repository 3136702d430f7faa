/*
 * Defines bracketed tag strings, one public constant per topic, grouped under contacts, XMPP
 * messaging, caches, database, UI, performance and network.
 */
package com.zentaria.f914.util;

public class LogTags {
    // 滚动相关
    public static final String CONTACTS_SCROLL = "[CONTACTS_SCROLL]";

    // 按钮相关
    public static final String CONTACTS_BUTTON = "[CONTACTS_BTN]";

    // 国际化
    public static final String CONTACTS_I18N = "[CONTACTS_I18N]";

    // XMPP 消息
    public static final String XMPP_MSG = "[XMPP_MSG]";
    public static final String XMPP_OFFLINE = "[XMPP_OFFLINE]";

    // 缓存
    public static final String CACHE = "[CACHE]";
    public static final String CACHE_AVATAR = "[CACHE_AVATAR]";

    // 数据库
    public static final String DATABASE = "[DATABASE]";
    /**
     * The value is abbreviated to [DB_BATCH] while the constant is named DATABASE_BATCH, so search
     * log text by the value.
     */
    public static final String DATABASE_BATCH = "[DB_BATCH]";

    // UI更新
    public static final String UI_UPDATE = "[UI_UPDATE]";
    public static final String UI_THEME = "[UI_THEME]";

    // 性能
    public static final String PERF = "[PERF]";
    public static final String PERF_OFFLINE = "[PERF_OFFLINE]";

    // 网络
    public static final String NETWORK = "[NETWORK]";
    public static final String NETWORK_API = "[NETWORK_API]";
}
