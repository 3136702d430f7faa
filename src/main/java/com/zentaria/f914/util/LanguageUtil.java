/*
 * Switches the UI locale and the session's short API language code from a settings index, saves
 * the result and announces it, and builds font strings for whatever language the session holds.
 * setLangEnv maps indexes 1 to 8 to a fixed Locale and code, and hands index 0 to
 * applySystemLocaleIfFollow, which maps Locale.getDefault() but only when the session's
 * follow-system flag is already set. Both paths write the session's current API language.
 * setLangEnv then stores it in BelieveConfig under "language" together with the follow flag, and
 * passes it to LanguageSettingsEventBus. The two font helpers read that same session code and ask
 * FontManager for the matching stack.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageUtil {

    private static final Logger logger = LoggerFactory.getLogger(LanguageUtil.class);

    /**
     * 設置語言環境（保存語言標識到配置文件）
     *
     * @param indexSelected 語言選項索引
     * @param currentLanguage 當前語言標識
     */

    public static void setLangEnv(int indexSelected, String currentLanguage) {
        // Each case pairs a Locale with the code the session sends to the API; for example, 3
        // gives Locale.UK and "en". Any index outside 0 to 8 changes nothing, so the save and
        // broadcast below reuse the session's existing code.
        switch (indexSelected) {
            // Index 0 only reads the follow-system flag and never sets it, so with the flag off
            // this case leaves the locale and code unchanged.
            case 0:
                // 跟隨系統
                applySystemLocaleIfFollow();
                break;
            case 1:
                BelieveManager.getI18nUtil().setLocale(Locale.TRADITIONAL_CHINESE);
                BelieveManager.getSessionManager().setCurApiLanguage("tw");
                break;
            case 2:
                BelieveManager.getI18nUtil().setLocale(Locale.SIMPLIFIED_CHINESE);
                BelieveManager.getSessionManager().setCurApiLanguage("cn");
                break;
            case 3:
                BelieveManager.getI18nUtil().setLocale(Locale.UK);
                BelieveManager.getSessionManager().setCurApiLanguage("en");
                break;
            case 4:
                BelieveManager.getI18nUtil().setLocale(Locale.JAPAN);
                BelieveManager.getSessionManager().setCurApiLanguage("jp");
                break;
            case 5:
                BelieveManager.getI18nUtil().setLocale(new Locale("vi", "VN"));
                BelieveManager.getSessionManager().setCurApiLanguage("vn");
                break;
            case 6:
                BelieveManager.getI18nUtil().setLocale(new Locale("ta", "IN"));
                BelieveManager.getSessionManager().setCurApiLanguage("ta");
                break;
            case 7:
                BelieveManager.getI18nUtil().setLocale(new Locale("kn", "IN"));
                BelieveManager.getSessionManager().setCurApiLanguage("kn");
                break;
            case 8:
                BelieveManager.getI18nUtil().setLocale(new Locale("es", "MX"));
                BelieveManager.getSessionManager().setCurApiLanguage("mx");
                break;
            default:
                break;
        }

        // The save runs after the switch, so it stores whatever code the session holds now. A
        // failure here is only logged, and the broadcast below still runs.
        try {
            // ★ 保存到配置文件
            BelieveConfig.put("language", BelieveManager.getSessionManager().getCurApiLanguage());
            BelieveConfig.put("isLangFollowSystem", BelieveManager.getSessionManager().isLangFollowSystem()); // ★ 存旗標

        } catch (Exception ex) {
            logger.error("AppSettings setLangEnv fail: {}", ex);
        }


        // ★ 廣播語言變更
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        // Listeners receive the short code such as "tw" or "mx", not the Locale.
        LanguageSettingsEventBus.fireLanguageChanged(langCode);
    }

    // ★ 跟隨系統時，把 Locale.getDefault() 映射到语言代碼 + 設到 i18n
    public static void applySystemLocaleIfFollow() {

        // The early return keeps a language the user picked from being replaced by the system one.
        boolean follow = BelieveManager.getSessionManager().isLangFollowSystem();
        if (!follow) return;

        Locale sys = Locale.getDefault();
        String lang = sys.getLanguage();
        String country = sys.getCountry();

        Locale targetLocale;
        String mappedLang;


        // Only the language, plus the country for Chinese, decides the result. For example, zh-HK
        // gives TRADITIONAL_CHINESE and "tw", zh-SG gives SIMPLIFIED_CHINESE and "cn", and de-DE
        // falls through to Locale.US and "en". Manual index 3 also yields "en" but uses Locale.UK.
        switch (lang) {
            case "zh":
                // 台灣/港/澳視為 zh-TW(tw)，其餘 zh-CN(cn)
                if ("TW".equalsIgnoreCase(country) ||
                        "HK".equalsIgnoreCase(country) ||
                        "MO".equalsIgnoreCase(country)) {
                    targetLocale = Locale.TRADITIONAL_CHINESE;
                    mappedLang = "tw";
                } else {
                    targetLocale = Locale.SIMPLIFIED_CHINESE;
                    mappedLang = "cn";
                }
                break;
            case "ja":
                targetLocale = Locale.JAPAN;
                mappedLang = "jp";
                break;
            case "vi":
                targetLocale = new Locale("vi", "VN");
                mappedLang = "vn";
                break;
            case "ta":
                targetLocale = new Locale("ta", "IN");
                mappedLang = "ta";
                break;
            case "kn":
                targetLocale = new Locale("kn", "IN");
                mappedLang = "kn";
                break;
            case "es":
                targetLocale = new Locale("es", "MX");
                mappedLang = "mx";
                break;
            default:
                // fallback：英文
                targetLocale = Locale.US;
                mappedLang = "en";
                break;
        }

        // Nothing is saved or broadcast here; when this runs on its own, only the i18n locale and
        // the session code change.
        BelieveManager.getI18nUtil().setLocale(targetLocale);
        // 把映射結果寫入 session
        BelieveManager.getSessionManager().setCurApiLanguage(mappedLang);

        Logger logger = LoggerFactory.getLogger(LanguageUtil.class);
        logger.info("System locale: {}, mappedLang: {}", targetLocale, mappedLang);

    }
    /**
     * 獲取當前語言對應的字體堆疊
     *
     * @return 字體堆疊字符串
     */
    public static String getCurrentFontStack() {
        String currentLang = BelieveManager.getSessionManager().getCurApiLanguage();
        return FontManager.getFontStackForLanguage(currentLang);
    }

    /**
     * 生成當前語言的字體 CSS
     *
     * @return CSS 字符串
     */
    public static String generateFontCssForCurrentLanguage() {
        String currentLang = BelieveManager.getSessionManager().getCurApiLanguage();
        String fontStack = FontManager.getFontStackForLanguage(currentLang);
        // Returns a single declaration with no selector, such as "-font-stack-default: <stack>;",
        // for the caller to insert into a style.
        return "-font-stack-default: " + fontStack + ";";
    }


}
