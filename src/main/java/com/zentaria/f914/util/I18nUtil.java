/*
 * Resolves the UI locale from saved configuration and serves localized strings from the
 * i18n/messages resource bundle. normalizeLanguageCode first collapses language codes in several
 * spellings to short keys such as tw or en, which currentLocaleMap turns into locales. getLocale
 * then admits only locales listed in currentLang and substitutes Locale.UK otherwise. The bundle
 * is static and shared, while each instance keeps its own currentLocale, so setLocale on any
 * instance changes what get returns for all; get loads the bundle lazily.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class I18nUtil {
    private static ResourceBundle bundle;
    private Locale currentLocale;
    private Locale defaultLocale = Locale.UK; // "en-GB"
    public I18nUtil() {
        // Field initializers, including both maps below, run before this body, so currentLocaleMap
        // is already filled here. An unknown or failing setting ends with Locale.UK.
        try {
            String savedLanguage = BelieveConfig.get("language", String.class);

            if (savedLanguage != null && !savedLanguage.isEmpty()) {
                String normalizedLanguage = normalizeLanguageCode(savedLanguage);
                currentLocale = currentLocaleMap.get(normalizedLanguage);
                if (currentLocale == null) {
                    currentLocale = defaultLocale;
                }
            } else {
                currentLocale = defaultLocale;
            }
        } catch (Exception e) {
            currentLocale = defaultLocale;
        }
    }
    /**
     * Keyed by Locale.toString(), for example zh_TW. en_GB is not a key, so English reaches the
     * default branches instead of a lookup.
     */
    private final Map<String, String> currentLang = new ConcurrentHashMap<String, String>() {
        {
            put("zh_TW", "繁體中文");
            put("zh_CN", "简体中文");
            put("ja_JP", "日本語");
            put("vi_VN","Tiếng Việt");
            put("ta_IN","தமிழ்");
            put("kn_IN","ಕನ್ನಡ");
            put("es_MX","español");
        }
    };

    private final Map<String, Locale> currentLocaleMap = new ConcurrentHashMap<String, Locale>() {
        {
            put("tw", Locale.TRADITIONAL_CHINESE);
            put("cn", Locale.SIMPLIFIED_CHINESE);
            put("en", Locale.UK);
            put("jp", Locale.JAPAN);
            put("vn", new Locale("vi", "VN"));
            put("ta", new Locale("ta", "IN"));
            put("kn", new Locale("kn","IN"));
            put("mx", new Locale("es","MX"));
        }
    };

    public Locale getLocale(Locale locale) {
        String lang = locale.toString();
        // Only listed locales pass. Others, such as fr_FR and also en_GB, are replaced by
        // Locale.UK.
        if (currentLang.containsKey(lang)) {
            return locale;
        } else {
            return defaultLocale;
        }
    }
    /**
     * 方法：设置当前区域对象
     *
     * @param locale 要适应的区域设置
     */
    public void setLocale(Locale locale) {
        // 存放当前区域
        currentLocale = locale;

        // 获取当前区域
        Locale _locale = this.getLocale(currentLocale);

        // 通过用于加载properties文件信息，获取资源捆绑包通过它读 ResourceBundle 实例对象。
        bundle = ResourceBundle.getBundle("i18n/messages", _locale, new UTF8Control());
    }

    /**
     * 方法：根据语言代码设置当前区域对象
     *
     * @param language 语言代码
     */
    public void setLocale(String language) {
        String normalizedLanguage = normalizeLanguageCode(language);

        // 根据规范化后的语言代码获取对应的区域语言对象并将它给到当前区域语言对象
        currentLocale = currentLocaleMap.get(normalizedLanguage);
        if (currentLocale == null) {
            currentLocale = defaultLocale;
        }
        // 获取可用区域
        Locale _locale = this.getLocale(currentLocale);

        // 通过用于加载properties文件信息，获取资源捆绑包通过它读 ResourceBundle 实例对象。
        bundle = ResourceBundle.getBundle("i18n/messages", _locale, new UTF8Control());
    }

    /**
     * 获取语言区域感知消息
     * @param key 消息的键名。键名对应于 资源文件 中唯一的消息编号。
     * @return 成功的话返回的字符串就是一个包含指定 占位符 替换值的模式 。键不存在时返回空字符串
     */
    public String get(String key, Object... args) {

        if (bundle == null) {
            // The first get after construction builds the bundle from currentLocale.
            setLocale(currentLocale);
        }

        if(bundle.containsKey(key)){
            // Arguments fill numbered placeholders, so pattern "Hi {0}" with argument x gives "Hi
            // x". MessageFormat also treats single quotes as quoting characters.
            return MessageFormat.format(bundle.getString(key),args);
        }
        return "";
    }

    /**
     * 获取当前区域对象
     *
     * @return
     */
    public Locale getCurrentLocale() {
        Locale locale = getLocale(currentLocale);

        return locale;
    }

    // 根据当前区域设置会话的 API 语言代码
    public void getCurrentLocaleAreaDesc() {
        try {

            Locale locale = this.getCurrentLocale();
            String languageCode = locale.getLanguage();
            String countryCode = locale.getCountry();
            String apiLanguage;
            if ("zh".equalsIgnoreCase(languageCode)) {
                // Chinese splits on country: only TW gives tw, and any other country gives cn.
                // Languages not listed map to en.
                apiLanguage = "TW".equalsIgnoreCase(countryCode) ? "tw" : "cn";
            } else if ("ja".equalsIgnoreCase(languageCode)) {
                apiLanguage = "jp";
            } else if ("vi".equalsIgnoreCase(languageCode)) {
                apiLanguage = "vn";
            } else if ("ta".equalsIgnoreCase(languageCode)) {
                apiLanguage = "ta";
            } else if ("kn".equalsIgnoreCase(languageCode)) {
                apiLanguage = "kn";
            } else if ("es".equalsIgnoreCase(languageCode)) {
                apiLanguage = "mx";
            } else {
                apiLanguage = "en";
            }
            BelieveManager.getSessionManager().setCurApiLanguage(apiLanguage);
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
    }

    /**
     * 获取当前区域对象描述
     *
     * @return
     */
    public String getCurrentLangDesc() {
        String lang = currentLocale.toString();
        if (currentLang.containsKey(lang)) {
            return currentLang.get(lang);
        } else {
            // As a side effect, an unlisted locale, including en_GB itself, is reset to en_GB
            // before English is reported.
            currentLocale = new Locale("en","GB");
            return "English";
        }
    }

    /**
     * 获取API当前语区对像描述
     *
     * @return
     */
    public String getApiLangDesc(String lang) {
        String normalizedLang = normalizeLanguageCode(lang);
        // The input is normalized first, so "zh-TW", "zh_TW" and "tw" all give the traditional
        // Chinese name. null gives English, and unknown codes give an empty string.
        switch (normalizedLang) {
            case "tw":return "繁體中文";
            case "cn":return "简体中文";
            case "en":return "English";
            case "jp":return "日本語";
            case "vn":return "Tiếng Việt";
            case "ta":return "தமிழ்";
            case "kn":return "ಕನ್ನಡ";
            case "mx":return "español";
            default:return "";
        }
    }

    private String normalizeLanguageCode(String lang) {
        if (lang == null) {
            return "en";
        }
        // Hyphens become underscores and case is folded, so "zh-TW" becomes zh_tw and then tw.
        // Unknown values pass through normalized, so "FR-fr" becomes fr_fr, which matches no map
        // key and leaves callers with Locale.UK.
        String normalizedLang = lang.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        switch (normalizedLang) {
            case "zh_tw":
                return "tw";
            case "zh_cn":
                return "cn";
            case "en_gb":
            case "en_us":
            case "gb":
            case "us":
            case "uk":
                return "en";
            case "ja_jp":
                return "jp";
            case "vi_vn":
                return "vn";
            case "ta_in":
                return "ta";
            case "kn_in":
                return "kn";
            case "es_mx":
                return "mx";
            default:
                return normalizedLang;
        }
    }

}
