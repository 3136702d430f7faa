/*
 * Picks the font family for a JavaFX interface and for WebView CSS by checking ordered candidate
 * lists against the fonts actually installed at runtime, keyed by the OS that BelieveConfig
 * reports and by a language code. A code is normalized, resolveLanguageFamily chooses a candidate
 * list, and pickFirstInstalledFamily walks it against a lazily built, process-wide set of
 * installed family names. The chosen family is then quoted for JavaFX and merged into nodes'
 * inline styles, walking down the node tree. Nodes that carry a lock flag or a bound style are
 * left alone. The web path instead builds a de-duplicated list of families, with script fallbacks,
 * for CSS. Fixed font-stack strings are also emitted as CSS variables without any installed-font
 * check.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FontManager - 字型管理中樞
 * 
 * <p>目的： 集中管理所有字型配置，避免在多個類中硬編碼字型資訊。
 * 
 * <p>架構原則：
 * - DRY (Don't Repeat Yourself): Font stack 定義一次，多處引用
 * - Single Responsibility: 唯一職責 - 字型管理
 * 
 * @see BelieveConfig#isWindows() OS 平台檢測
 */
public class FontManager {
    
    private static final Logger logger = LoggerFactory.getLogger(FontManager.class);
    
    // ========== Font Stacks (唯一真實來源 SSOT) ==========
    
    /** Windows 字型堆疊 */
    private static final String FONT_STACK_WINDOWS = 
        "\"Microsoft JhengHei UI\", \"Microsoft JhengHei\", " +
        "\"Segoe UI\", \"Segoe UI Emoji\", " +
        "\"Microsoft YaHei UI\", \"Microsoft YaHei\", " +
        "\"Noto Sans TC\", \"Noto Sans CJK TC\", \"Noto Sans\", sans-serif";
    
    /** macOS 字型堆疊 */
    private static final String FONT_STACK_MACOS = 
        "system, \"Hiragino Sans\", \"Hiragino Sans GB\", \"Apple SD Gothic Neo\", " +
        "\"Arial Unicode MS\", \"Noto Sans TC\", \"Noto Sans\", sans-serif";
    
    /** Linux 字型堆疊 */
    private static final String FONT_STACK_LINUX = 
        "\"Noto Sans TC\", \"Noto Sans CJK TC\", " +
        "\"Noto Sans CJK SC\", \"Noto Sans JP\", \"Noto Sans KR\", " +
        "\"Noto Sans\", \"DejaVu Sans\", sans-serif";
    
    /** CJK 字型堆疊 (中日韓文字專用) */
    private static final String FONT_STACK_CJK = 
        "\"Microsoft JhengHei UI\", \"Microsoft JhengHei\", " +
        "\"Microsoft YaHei UI\", \"Microsoft YaHei\", " +
        "\"Meiryo\", \"Yu Gothic UI\", \"Malgun Gothic\", " +
        "\"Noto Sans TC\", \"Noto Sans CJK TC\", \"Noto Sans CJK SC\", " +
        "\"Segoe UI\", \"Segoe UI Emoji\", sans-serif";

    /** Indic 字型堆疊 (泰米爾、坎納達、天城文等) */
    private static final String FONT_STACK_INDIC =
        "\"Nirmala UI\", \"Noto Sans Tamil\", \"Noto Sans Kannada\", \"Noto Sans Devanagari\", " +
        "\"Segoe UI\", \"Noto Sans\", sans-serif";
    
    /** 等寬字型堆疊（含繁中備援） */
    private static final String FONT_STACK_MONO =
        "\"Consolas\", \"Menlo\", \"Monaco\", \"Ubuntu Mono\", \"DejaVu Sans Mono\", " +
        "\"Microsoft JhengHei UI\", \"Noto Sans Mono\", \"Courier New\", monospace";

    // ========== 地區化 Font Stacks ==========
    
    /** 台灣地區字體優化 (繁體中文優先) */
    private static final String FONT_STACK_TW = 
        "\"Microsoft JhengHei UI\", \"Microsoft JhengHei\", " +
        "\"Segoe UI\", \"Segoe UI Emoji\", " +
        "\"Noto Sans TC\", \"Noto Sans CJK TC\", " +
        "\"Microsoft YaHei UI\", \"Noto Sans\", sans-serif";
    
    /** 中國地區字體優化 (簡體中文優先) */
    private static final String FONT_STACK_CN = 
        "\"Microsoft YaHei UI\", \"Microsoft YaHei\", " +
        "\"Segoe UI\", \"Segoe UI Emoji\", " +
        "\"Noto Sans CJK SC\", \"Microsoft JhengHei UI\", " +
        "\"Noto Sans TC\", \"Noto Sans\", sans-serif";
    
    /** 日本地區字體優化 */
    private static final String FONT_STACK_JP = 
        "\"Yu Gothic UI\", \"Meiryo\", \"Hiragino Sans\", " +
        "\"Noto Sans JP\", \"Segoe UI\", \"Noto Sans\", sans-serif";
    
    /** 英文及拉丁語系地區字體優化 */
    private static final String FONT_STACK_LATIN = 
        "\"Segoe UI\", \"Noto Sans\", \"Arial\", sans-serif";
    
    /** 預設字型堆疊 (fallback - 含 CJK 兼容) */
    private static final String FONT_STACK_DEFAULT = 
        "\"Microsoft JhengHei UI\", \"Microsoft JhengHei\", " +
        "\"Segoe UI\", \"Segoe UI Emoji\", " +
        "\"Microsoft YaHei UI\", \"Microsoft YaHei\", " +
        "\"Meiryo\", \"Yu Gothic UI\", \"Malgun Gothic\", " +
        "\"Noto Sans TC\", \"Noto Sans CJK TC\", \"Noto Sans CJK SC\", " +
        "\"Noto Sans\", sans-serif";

    // ========== JavaFX Actual Font Families (執行期依可用性挑選) ==========
    // 依候選清單挑選第一個已安裝的字型族；全部不可用時回退到 "system"

    /** 傳給 JavaFX 的 system 關鍵字，用於讓 JavaFX 使用平台預設字型 */
    private static final String JAVAFX_SYSTEM_FAMILY = "system";

    /** 字型覆寫鎖定鍵：用於防止後續流程再次覆寫 */
    private static final String FONT_OVERRIDE_LOCK_KEY = "font.override.lock";

    /** 平台候選字型族（按偏好排序） */
    private static final List<String> CANDIDATES_PLATFORM_WINDOWS = List.of(
        "Microsoft JhengHei UI", "Microsoft JhengHei", "Segoe UI",
        "Microsoft YaHei UI", "Microsoft YaHei",
        "Noto Sans TC", "Noto Sans CJK TC", "Noto Sans", "Arial"
    );

    /**
     * Because the first entry is "system", pickFirstInstalledFamily returns "system" on its first
     * step, so macOS resolution never reaches the named families below it.
     */
    private static final List<String> CANDIDATES_PLATFORM_MACOS = List.of(
        JAVAFX_SYSTEM_FAMILY, "Hiragino Sans",
        "Hiragino Sans GB", "Apple SD Gothic Neo",
        "Arial Unicode MS", "Noto Sans TC",
        "Noto Sans", "Arial"
    );

    /**
     * Unlike the Windows and macOS lists, this one has no trailing "Arial", so a Linux machine
     * with none of these installed falls back to "system".
     */
    private static final List<String> CANDIDATES_PLATFORM_LINUX = List.of(
        "Noto Sans TC", "Noto Sans CJK TC",
        "Noto Sans CJK SC", "Noto Sans JP",
        "Noto Sans KR", "Noto Sans", "DejaVu Sans"
    );

    /** 語言族候選字型（按語言偏好排序） */
    private static final List<String> CANDIDATES_TW = List.of(
        "Microsoft JhengHei UI", "Microsoft JhengHei",
        "Noto Sans TC", "Noto Sans CJK TC", "Segoe UI", "Noto Sans"
    );

    /**
     * Simplified-Chinese order: the Microsoft YaHei families come before the Noto SC families,
     * with Latin families last.
     */
    private static final List<String> CANDIDATES_CN = List.of(
        "Microsoft YaHei UI", "Microsoft YaHei",
        "Noto Sans CJK SC", "Noto Sans SC", "Segoe UI", "Noto Sans"
    );

    /**
     * The Japanese case has no macOS short-circuit, so on a Mac without Yu Gothic UI or Meiryo,
     * "Hiragino Sans" can be chosen from this list.
     */
    private static final List<String> CANDIDATES_JP = List.of(
        "Yu Gothic UI", "Meiryo", "Hiragino Sans",
        "Noto Sans JP", "Segoe UI", "Noto Sans"
    );

    /**
     * A lookup checks the entries in order, so "Nirmala UI" wins whenever it is installed and the
     * script-specific Noto families are used only after "Mangal".
     */
    private static final List<String> CANDIDATES_INDIC = List.of(
        "Nirmala UI", "Mangal", "Noto Sans Tamil", "Noto Sans Kannada",
        "Noto Sans Devanagari", "Noto Sans Bengali", "Noto Sans Telugu",
        "Noto Sans Malayalam", "Noto Sans Gujarati", "Noto Sans Gurmukhi",
        "Noto Sans Oriya", "Segoe UI", "Noto Sans"
    );

    /**
     * Used with "system" rather than the platform family as its fallback, so Latin-script
     * languages never fall back to a CJK-first family.
     */
    private static final List<String> CANDIDATES_LATIN = List.of(
        "Segoe UI", "Tahoma", "Noto Sans", "Arial Unicode MS", "Arial"
    );

    // Web fallback: a single resolved Latin/Indic family should not hide the fallback script.
    private static final List<String> WEB_FALLBACK_LATIN = List.of(
        "-apple-system", "BlinkMacSystemFont", "Segoe UI", "Tahoma",
        "Noto Sans", "Arial Unicode MS", "Arial"
    );

    /**
     * Unlike CANDIDATES_INDIC, this list ends without "Segoe UI" and "Noto Sans", which the web
     * stack gets from WEB_FALLBACK_LATIN instead.
     */
    private static final List<String> WEB_FALLBACK_INDIC = List.of(
        "Nirmala UI", "Mangal", "Noto Sans Tamil", "Noto Sans Kannada",
        "Noto Sans Devanagari", "Noto Sans Bengali", "Noto Sans Telugu",
        "Noto Sans Malayalam", "Noto Sans Gujarati", "Noto Sans Gurmukhi",
        "Noto Sans Oriya"
    );

    /**
     * The web stack adds these names whether or not they are installed, leaving the choice among
     * them to the CSS engine at render time.
     */
    private static final List<String> WEB_FALLBACK_CJK = List.of(
        "PingFang TC", "PingFang SC", "Hiragino Sans", "Hiragino Sans GB",
        "Apple SD Gothic Neo", "Microsoft JhengHei UI", "Microsoft JhengHei",
        "Microsoft YaHei UI", "Microsoft YaHei", "Yu Gothic UI", "Meiryo",
        "Malgun Gothic", "Noto Sans TC", "Noto Sans SC", "Noto Sans JP",
        "Noto Sans KR", "Noto Sans CJK TC", "Noto Sans CJK SC"
    );

    /**
     * Added after the CJK list, so emoji glyphs are looked up only after every text family has
     * been tried.
     */
    private static final List<String> WEB_FALLBACK_EMOJI = List.of(
        "Segoe UI Emoji", "Apple Color Emoji", "Noto Color Emoji", "Segoe UI Symbol"
    );

    /** 快取：執行期可用字型族（小寫）集合 */
    private static volatile Set<String> installedFontFamilyLowerCache;
    /**
     * Guards the one-time fill of the volatile installed-family cache, so Font.getFamilies is
     * queried by at most one thread.
     */
    private static final Object FONT_FAMILY_CACHE_LOCK = new Object();

    /**
     * 正規化語言代碼：去除空白、轉小寫、'-' 轉 '_'，並移除 '@' 之後的修飾部分。
     *
     * @param languageCode 原始語言代碼
     * @return 正規化後語言代碼
     */
    private static String normalizeLanguageCode(String languageCode) {
        // A null code becomes the empty string, which every caller treats as "no language" and
        // answers with platform or fixed fallback fonts.
        if (languageCode == null) {
            return "";
        }
        // Trimming, lowering and replacing hyphens let several spellings meet one switch label: "
        // zh-TW " becomes "zh_tw".
        String normalized = languageCode.trim()
            .toLowerCase(Locale.ROOT)
            .replace('-', '_');
        int atPos = normalized.indexOf('@');
        // Only an '@' after the first character cuts the suffix, so "sr@latin" becomes "sr", while
        // "@x" stays whole and falls to the default case.
        if (atPos > 0) {
            normalized = normalized.substring(0, atPos);
        }
        return normalized;
    }

    /**
     * 取得目前 JavaFX 執行期可用字型族集合（小寫）。
     * 用執行期可用性驗證取代編譯時硬編碼判斷；查詢失敗時快取空集合。
     *
     * @return 小寫後的可用字型族集合
     */
    private static Set<String> getInstalledFontFamilyLowerSet() {
        // The volatile field is read once into a local, so the fast path costs a single read and
        // never sees a half-built set.
        Set<String> cached = installedFontFamilyLowerCache;
        if (cached != null) {
            return cached;
        }
        // Checking again inside the lock stops a second thread that waited here from querying the
        // fonts again.
        synchronized (FONT_FAMILY_CACHE_LOCK) {
            cached = installedFontFamilyLowerCache;
            if (cached != null) {
                return cached;
            }
            // Names are trimmed and lower-cased, so membership tests are case-insensitive,
            // matching the lower-cased lookup in pickFirstInstalledFamily.
            Set<String> installed = new HashSet<>();
            try {
                for (String family : Font.getFamilies()) {
                    if (family != null && !family.isBlank()) {
                        installed.add(family.trim().toLowerCase(Locale.ROOT));
                    }
                }
                logger.debug("Loaded {} installed font families", installed.size());
            } catch (Exception e) {
                // The set gathered so far, possibly empty, is still cached below. Later calls
                // never retry, so every lookup then falls through to its fallback, except a
                // "system" candidate.
                logger.warn("Failed to query installed font families, fallback to system", e);
            }
            // Published only after the loop ends. The set is never changed afterwards, so fonts
            // installed while the program runs are not seen.
            installedFontFamilyLowerCache = installed;
            return installed;
        }
    }

    /**
     * 挑選第一個在系統可用的字型族。
     * 若全部不可用，回傳 fallbackFamily。
     *
     * @param candidates 候選字型族列表（按偏好排序）
     * @param fallbackFamily 所有候選不可用時的回退字型族
     * @return 挑選出的字型族或回退值
     */
    private static String pickFirstInstalledFamily(List<String> candidates, String fallbackFamily) {
        // Example: with {"segoe ui","arial"} installed and the Windows list, both JhengHei names
        // miss, and "Segoe UI" is returned on the third step.
        Set<String> installed = getInstalledFontFamilyLowerSet();
        for (String family : candidates) {
            // Null or blank candidates are skipped rather than treated as a match.
            if (family == null || family.isBlank()) {
                continue;
            }
            String normalized = family.trim().toLowerCase(Locale.ROOT);
            // 特例：JavaFX system family 保留為核心關鍵字
            if (JAVAFX_SYSTEM_FAMILY.equals(normalized)) {
                // "system" is returned as soon as it is reached, without consulting the installed
                // set, so it ends the scan wherever it sits in a list.
                return JAVAFX_SYSTEM_FAMILY;
            }
            if (installed.contains(normalized)) {
                // The trimmed candidate, not the lower-cased key, is returned, so the caller gets
                // the candidate's own spelling, such as "Segoe UI".
                return family.trim();
            }
        }
        // Language callers pass the already resolved platform family here, so the fallback can be
        // a real family name and not only "system".
        return fallbackFamily;
    }

    /**
     * 解析平台預設字型族。
     * 依 BelieveConfig 判斷的作業系統，回傳該平台候選族中的第一個可用者。
     * 若都不可用或作業系統未知，回退到 "system"。
     *
     * @return JavaFX 可用的字型族標識符
     */
    private static String resolvePlatformFamily() {
        // The OS checks run in the order Windows, macOS, Linux, and the first one that answers
        // true decides the candidate list.
        if (BelieveConfig.isWindows()) {
            return pickFirstInstalledFamily(CANDIDATES_PLATFORM_WINDOWS, JAVAFX_SYSTEM_FAMILY);
        } else if (BelieveConfig.isMac()) {
            return pickFirstInstalledFamily(CANDIDATES_PLATFORM_MACOS, JAVAFX_SYSTEM_FAMILY);
        } else if (BelieveConfig.isLinux()) {
            return pickFirstInstalledFamily(CANDIDATES_PLATFORM_LINUX, JAVAFX_SYSTEM_FAMILY);
        } else {
            // Logged on every call, since the platform family is not cached; only the
            // installed-font set is.
            logger.warn("Unknown OS, fallback to system font family");
            return JAVAFX_SYSTEM_FAMILY;
        }
    }

    /**
     * 根據語言代碼解析字型族。
     *
     * <p>映射策略：
     * - 繁體中文 (zh_TW / zh-tw / tw): CANDIDATES_TW（macOS 直接用平台預設）
     * - 簡體中文 (zh_CN / zh-cn / cn): CANDIDATES_CN（macOS 直接用平台預設）
     * - 日文 (ja / jp): Yu Gothic UI / Meiryo / Hiragino Sans / Noto Sans JP
     * - 印度語系 (ta/kn/hi/mr/bn/te/ml/gu/pa/or): Nirmala UI / Mangal + 語種字型
     * - 拉丁語系 (vi/en/es 等): CANDIDATES_LATIN，全部不可用時回退到 "system"
     * - 其他語言: 平台預設
     *
     * @param languageCode 語言代碼 (e.g. "zh_TW", "zh-tw", "en_US")
     * @return JavaFX 可用的字型族標識符
     */
    private static String resolveLanguageFamily(String languageCode) {
        // Blank or null input goes straight to the platform family and never reaches the switch.
        String normalized = normalizeLanguageCode(languageCode);
        if (normalized.isEmpty()) {
            return resolvePlatformFamily();
        }

        // The switch sees only the normalized form, with hyphens already turned to underscores, so
        // input such as "zh-TW" meets the "zh_tw" label.
        switch (normalized) {
            case "tw":
            case "zh_tw":
            case "zh-tw":
                // macOS 直接使用平台預設
                if (BelieveConfig.isMac()) {
                    // On macOS this yields "system", because the macOS candidate list starts with
                    // it.
                    return resolvePlatformFamily();
                }
                // The fallback argument resolvePlatformFamily() is evaluated before the scan
                // begins, so platform resolution runs even when a Traditional Chinese candidate is
                // installed.
                return pickFirstInstalledFamily(CANDIDATES_TW, resolvePlatformFamily());

            case "cn":
            case "zh_cn":
            case "zh-cn":
                // macOS 直接使用平台預設
                if (BelieveConfig.isMac()) {
                    return resolvePlatformFamily();
                }
                return pickFirstInstalledFamily(CANDIDATES_CN, resolvePlatformFamily());

            case "jp":
            case "ja":
            case "ja_jp":
            case "ja-jp":
                // "ja_JP" and "jp" both land here, and the platform family is used only if none of
                // the six Japanese candidates is installed.
                return pickFirstInstalledFamily(CANDIDATES_JP, resolvePlatformFamily());

            // These Indic labels must stay in step with isIndicLanguage, which the web stack uses
            // to decide whether this family goes first.
            case "ta":
            case "ta_in":
            case "ta-in":
            case "kn":
            case "kn_in":
            case "kn-in":
            case "hi":
            case "hi_in":
            case "hi-in":
            case "mr":
            case "mr_in":
            case "mr-in":
            case "bn":
            case "bn_in":
            case "bn-in":
            case "te":
            case "te_in":
            case "te-in":
            case "ml":
            case "ml_in":
            case "ml-in":
            case "gu":
            case "gu_in":
            case "gu-in":
            case "pa":
            case "pa_in":
            case "pa-in":
            case "or":
            case "or_in":
            case "or-in":
                // 印度語系使用專用候選（Nirmala UI / Mangal / Noto Sans *），後備到平台預設
                return pickFirstInstalledFamily(CANDIDATES_INDIC, resolvePlatformFamily());

            // Example: "en-US" becomes "en_us", so the Latin list is scanned. If Segoe UI is
            // absent but Tahoma is installed, "Tahoma" results. These labels must match
            // isLatinLanguage.
            case "vn":
            case "vi":
            case "vi_vn":
            case "en_us":
            case "en_gb":
            case "en":
            case "mx":
            case "es":
            case "es_mx":
            case "es_es":
                // 拉丁語系不使用亞洲優先字型；全部不可用時回退到 system 而非平台預設
                // 候選順序: Segoe UI → Tahoma → Noto Sans → Arial Unicode MS → Arial
                return pickFirstInstalledFamily(CANDIDATES_LATIN, JAVAFX_SYSTEM_FAMILY);

            // Any code not listed, such as "ko" or "zh_hk", gets the platform family.
            default:
                return resolvePlatformFamily();
        }
    }

    /**
     * 將解析後字型族轉為 JavaFX 字型宣告可用值。
     * "system" 維持不加引號；其他字型一律以雙引號包覆。
     *
     * @param family 解析後字型族
     * @return 可直接放入 JavaFX style 的字型值
     */
    private static String toJavafxFontFamilyValue(String family) {
        // A blank family becomes "system", so the result is always a usable JavaFX value.
        if (family == null || family.isBlank()) {
            return JAVAFX_SYSTEM_FAMILY;
        }
        String trimmed = family.trim();
        // Compared without case, so "System" is also emitted as the bare keyword rather than
        // quoted.
        if (JAVAFX_SYSTEM_FAMILY.equalsIgnoreCase(trimmed)) {
            return JAVAFX_SYSTEM_FAMILY;
        }
        // Embedded quotes are escaped before wrapping: Segoe UI becomes "Segoe UI", quotes
        // included.
        String escaped = trimmed.replace("\"", "\\\"");
        return "\"" + escaped + "\"";
    }

    /**
     * 判斷是否為拉丁語系。
     *
     * @param normalizedLanguageCode 正規化語言代碼
     * @return true 表示拉丁語系
     */
    private static boolean isLatinLanguage(String normalizedLanguageCode) {
        // Only the normalized forms are listed, so callers must normalize first. Here "en-US"
        // would not match, but "en_us" does.
        return switch (normalizedLanguageCode) {
            case "vn", "vi", "vi_vn", "en", "en_us", "en_gb", "mx", "es", "es_mx", "es_es" -> true;
            default -> false;
        };
    }

    /**
     * 判斷是否為印度語系。
     * 印度語系有專用字型鏈。
     *
     * @param normalizedLanguageCode 正規化語言代碼
     * @return true 表示印度語系
     */
    private static boolean isIndicLanguage(String normalizedLanguageCode) {
        // Used only by the web stack to decide whether the resolved family goes first and whether
        // Indic fallbacks come before Latin ones.
        return switch (normalizedLanguageCode) {
            case "ta", "ta_in", "kn", "kn_in", "hi", "hi_in",
                 "mr", "mr_in", "bn", "bn_in", "te", "te_in",
                 "ml", "ml_in", "gu", "gu_in", "pa", "pa_in",
                 "or", "or_in" -> true;
            default -> false;
        };
    }

    /**
     * 判斷字體名稱是否為通用 Web font family。
     *
     * @param family 字體名稱
     * @return true 表示通用字族
     */
    private static boolean isGenericWebFamily(String family) {
        String normalized = family == null ? "" : family.trim().toLowerCase(Locale.ROOT);
        // A leading '-' marks names such as "-apple-system" as generic so they stay unquoted,
        // while "BlinkMacSystemFont" has no dash and is quoted.
        return normalized.isEmpty()
            || JAVAFX_SYSTEM_FAMILY.equals(normalized)
            || "sans-serif".equals(normalized)
            || "serif".equals(normalized)
            || "monospace".equals(normalized)
            || "system-ui".equals(normalized)
            || normalized.startsWith("-");
    }

    /**
     * 批次加入 Web font family，並保留原順序。
     *
     * @param target 目標清單
     * @param seen 已存在字族
     * @param families 候選字族
     */
    private static void addWebFontFamilies(List<String> target, Set<String> seen, List<String> families) {
        // A null list adds nothing, and the list's order is kept because each entry goes through
        // addWebFontFamily in turn.
        if (families == null) {
            return;
        }
        for (String family : families) {
            addWebFontFamily(target, seen, family);
        }
    }

    /**
     * 新增單一 Web font family（忽略空白及不分大小寫的重複）。
     *
     * @param target 目標清單
     * @param seen 已存在字族
     * @param family 候選字族
     */
    private static void addWebFontFamily(List<String> target, Set<String> seen, String family) {
        // Blank entries are dropped here, so they never reach the CSS output.
        if (family == null || family.isBlank()) {
            return;
        }
        String trimmed = family.trim();
        String key = trimmed.toLowerCase(Locale.ROOT);
        // The set's add reports whether the lower-cased key is new, so the first spelling wins:
        // adding "Segoe UI" and then "segoe ui" keeps only the first.
        if (seen.add(key)) {
            target.add(trimmed);
        }
    }

    /**
     * 將字體名稱轉為 Web CSS font-family 可用值。
     * 通用 family 不加引號；具體字體名稱保留引號。
     *
     * @param family 字體名稱
     * @return CSS font-family 片段
     */
    private static String toWebFontFamilyValue(String family) {
        // Returns an empty string for blank input, which getWebFontStackForLanguage skips when
        // joining.
        if (family == null || family.isBlank()) {
            return "";
        }
        String trimmed = family.trim();
        // Generic keywords such as sans-serif must stay unquoted, or CSS would read them as family
        // names.
        if (isGenericWebFamily(trimmed)) {
            return trimmed;
        }
        String escaped = trimmed.replace("\"", "\\\"");
        return "\"" + escaped + "\"";
    }

    /**
     * 取得語言對應的 Web CSS font-family 字串（例如供 WebView 使用）。
     *
     * <p>僅拉丁/印度語系會將解析後的語言字型族置於最前，
     * 其後接拉丁、印度、CJK、Emoji 回退字型及 sans-serif。
     *
     * @param languageCode 語言代碼（例如，「tw」、「cn」、「jp」等）
     * @return Web CSS font-family 字串
     */
    public static String getWebFontStackForLanguage(String languageCode) {
        // Normalized here only to choose the branch. resolveLanguageFamily gets the raw code and
        // normalizes it again.
        String normalized = normalizeLanguageCode(languageCode);
        List<String> families = new ArrayList<>();
        // Used only for membership, so every family appears once, at its earliest position.
        Set<String> seen = new LinkedHashSet<>();

        if (isIndicLanguage(normalized)) {
            // May add "system" when nothing is installed, which is then emitted unquoted. Example:
            // "ta" with Nirmala UI installed gives "Nirmala UI" first, and its repeat in the Indic
            // list is dropped.
            addWebFontFamily(families, seen, resolveLanguageFamily(languageCode));
            addWebFontFamilies(families, seen, WEB_FALLBACK_INDIC);
            addWebFontFamilies(families, seen, WEB_FALLBACK_LATIN);
        } else {
            // Only Latin codes get a resolved first family. Chinese and Japanese codes rely on the
            // fixed order of WEB_FALLBACK_CJK.
            if (isLatinLanguage(normalized)) {
                addWebFontFamily(families, seen, resolveLanguageFamily(languageCode));
            }
            // For non-Indic languages the Latin fallbacks come before the Indic ones, the reverse
            // of the Indic branch.
            addWebFontFamilies(families, seen, WEB_FALLBACK_LATIN);
            addWebFontFamilies(families, seen, WEB_FALLBACK_INDIC);
        }

        // The CJK and emoji lists follow in every case, so any script can still find glyphs
        // whichever branch ran.
        addWebFontFamilies(families, seen, WEB_FALLBACK_CJK);
        addWebFontFamilies(families, seen, WEB_FALLBACK_EMOJI);
        // sans-serif is always the final entry, whatever the language.
        addWebFontFamily(families, seen, "sans-serif");

        StringBuilder cssValue = new StringBuilder();
        for (String family : families) {
            String cssFamily = toWebFontFamilyValue(family);
            if (cssFamily.isBlank()) {
                continue;
            }
            // ", " goes only between entries, so the output has no leading or trailing separator.
            if (cssValue.length() > 0) {
                cssValue.append(", ");
            }
            cssValue.append(cssFamily);
        }
        return cssValue.toString();
    }

    /**
     * 獲取平台 WebView 字型堆疊。
     * 不指定語言，因此不含語言專用的首選字型族。
     *
     * @return Web CSS font-family 字串
     */
    public static String getWebFontStackForPlatform() {
        // An empty code is neither Latin nor Indic, so no installed-font lookup happens, and the
        // result is just the fixed fallback lists in order.
        return getWebFontStackForLanguage("");
    }

    /**
     * 合併字型樣式到現有樣式中 (DRY 共享邏輯)
     * 
     * @param existingStyle 現有的 CSS 樣式
     * @param fontStack 要設置的字型堆疊
     * @return 合併後的樣式 (fontStack 為空時回傳原始樣式)
     */
    public static String mergeFontStyle(String existingStyle, String fontStack) {
        // A null or blank stack returns the existing style untouched, which may itself be null.
        if (fontStack == null || fontStack.isBlank()) {
            return existingStyle;
        }

        // 同時寫入 -font-stack-default 與 -fx-font-family
        String fontStyle = "-font-stack-default: " + fontStack + "; " +
                           "-fx-font-family: " + fontStack + ";";

        // 先清理現有字型 declarations，再以目前有效值覆寫
        if (existingStyle != null && !existingStyle.isBlank()) {
            // Each regex removes one declaration, case-insensitively, up to and including its ';'.
            // Example: "-fx-text-fill: red; -fx-font-family: Arial;" becomes "-fx-text-fill: red;"
            // before the new declarations are appended.
            String merged = existingStyle
                .replaceAll("(?i)-font-stack-default\\s*:[^;]*;?", "")
                .replaceAll("(?i)-fx-font-family\\s*:[^;]*;?", "")
                .trim();
            // A trailing ';' is added so that the appended declarations don't run into the last
            // remaining value.
            if (!merged.isEmpty() && !merged.endsWith(";")) {
                merged = merged + ";";
            }
            // The declarations are removed and then appended, so calling this twice with the same
            // stack gives the same string, without repeated font entries.
            return (merged + " " + fontStyle).trim();
        }

        // With no existing style, the result is only the two font declarations, both set to the
        // same stack.
        return fontStyle;
    }

    /**
     * 直接將字型族套用到節點樹中所有文字元件。
     * 覆寫節點內聯樣式中的字型宣告。
     *
     * @param node 根節點
     * @param fontStack 解析後字型族
     */
    public static void applyFontFamilyToTextNodes(Node node, String fontStack) {
        // Expects a JavaFX value such as getFontStackForLanguage returns, already quoted or the
        // bare "system".
        if (node == null || fontStack == null || fontStack.isBlank()) {
            return;
        }

        // 明確鎖定的節點（含其子節點）不再覆寫
        if (isFontOverrideLocked(node)) {
            // Returning here also skips the children, so locking a container shields its whole
            // subtree.
            return;
        }

        // Only text-bearing node types are restyled. Containers are not restyled but are still
        // walked below.
        if (node instanceof Labeled
            || node instanceof TextInputControl
            || node instanceof Text) {
            // style 已被綁定時不覆寫，也不再處理子節點
            if (node.styleProperty().isBound()) {
                // A bound style would reject setStyle, so the node is skipped, and because this
                // returns, its children are not visited either.
                return;
            }
            // Merging keeps every other inline declaration and replaces only the two font
            // properties.
            node.setStyle(mergeFontStyle(node.getStyle(), fontStack));
        }

        if (node instanceof Parent) {
            // Recursion depth equals the depth of the node tree, and each descendant goes through
            // the same lock and binding checks.
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                applyFontFamilyToTextNodes(child, fontStack);
            }
        }
    }

    /**
     * 鎖定節點字型覆寫：防止後續流程再次更動。
     *
     * @param node 根節點
     */
    public static void lockFontOverride(Node node) {
        // A null node is ignored, so there is nothing to lock.
        if (node == null) {
            return;
        }
        // The flag lives in the node's own properties map. Nothing in this class removes it, so a
        // lock lasts as long as the node.
        node.getProperties().put(FONT_OVERRIDE_LOCK_KEY, Boolean.TRUE);
    }

    /**
     * 是否已鎖定字型覆寫。
     *
     * @param node 檢查節點
     * @return true 表示已鎖定
     */
    public static boolean isFontOverrideLocked(Node node) {
        if (node == null) {
            return false;
        }
        // Only the exact Boolean.TRUE counts as locked; a missing key or any other value means
        // unlocked.
        Object value = node.getProperties().get(FONT_OVERRIDE_LOCK_KEY);
        // Checks only this node. Ancestors are honored only because the tree walk stops at a
        // locked parent.
        return Boolean.TRUE.equals(value);
    }

    /**
     * 依語言解析字型族，並直接套用到節點樹。
     *
     * @param root 根節點
     * @param languageCode 語言代碼
     */
    public static void applyLanguageFontToNode(Node root, String languageCode) {
        if (root == null) {
            return;
        }
        // Resolves the language family once, so the root and every text node get the same value.
        String fontStack = getFontStackForLanguage(languageCode);
        // The root's own inline style is rewritten before, and apart from, the lock check, so even
        // a locked root gets the declarations and only its descendants are skipped.
        root.setStyle(mergeFontStyle(root.getStyle(), fontStack));
        // Visits the root again; if the root is itself a text node, merging a second time leaves
        // the same style.
        applyFontFamilyToTextNodes(root, fontStack);
    }

    /**
     * 取得語言解析後的字型族（不含 CSS 引號包裝）。
     *
     * @param languageCode 語言代碼
     * @return 解析後字型族
     */
    public static String getResolvedFontFamilyForLanguage(String languageCode) {
        // Returns the raw family, with no CSS quoting, and it may be the keyword "system".
        return resolveLanguageFamily(languageCode);
    }

    /**
     * 獲取平台最佳字型堆疊 (執行期可用性驅動)
     * 
     * <p>從 Windows/macOS/Linux 對應候選中挑選第一個可用字型族，最終回退到 "system"。
     *
     * <p>執行期可用性範例：
     * - Windows 環境缺少 Microsoft JhengHei → 回退到其他可用字型
     * - Linux 缺少 Noto Sans TC → 回退至 Noto Sans 或其他堆疊
     * - "system"（JavaFX平台系統字型）作為最後回退
     *
     * @return JavaFX 可用的字型族值（非 system 時加雙引號）
     */
    public static String getFontStackForPlatform() {
        // Resolved again on each call; only the installed-font set underneath is cached.
        String family = resolvePlatformFamily();
        logger.debug("Using platform font family: {}", family);
        // Example: on Windows with only Segoe UI installed, the result is "Segoe UI" in quotes.
        return toJavafxFontFamilyValue(family);
    }

    /**
     * 根據語言代碼獲取字型族值
     * 
     * <p>語言代碼會先正規化 (zh_TW, zh_CN, ja_JP...)，
     * 無對應語言時回退到平台預設。映射規則見 resolveLanguageFamily。
     *
     * @param languageCode 語言代碼 (e.g., "zh_TW", "zh_CN", "ja_JP")
     * @return JavaFX 可用的字型族值（非 system 時加雙引號）
     */
    public static String getFontStackForLanguage(String languageCode) {
        // Example: "zh_TW" on Windows with Microsoft JhengHei UI installed resolves to that
        // family, and is returned quoted.
        String family = resolveLanguageFamily(languageCode);
        logger.debug("Resolved language font family, lang={}, family={}", languageCode, family);
        // Unlike getResolvedFontFamilyForLanguage, this result can go straight into a style or
        // into mergeFontStyle.
        return toJavafxFontFamilyValue(family);
    }

    // ========== CSS 變數生成 ==========

    /**
     * 生成 CSS variables 定義
     * 用於動態注入到主題樣式中
     * 
     * @return CSS variables 字串 (e.g., "-font-stack-windows: ...; -font-stack-macos: ...; ")
     */
    public static String generateFontCssVariables() {
        // Built only from the fixed stack constants, so the output is the same on every machine,
        // whatever fonts are installed.
        StringBuilder css = new StringBuilder();
        
        // 定義所有 font stack CSS variables (按平台分組)
        css.append("-font-stack-windows: ").append(FONT_STACK_WINDOWS).append("; ");
        // Each declaration is "name: value; ", so the result ends with "; " and a trailing space.
        css.append("-font-stack-macos: ").append(FONT_STACK_MACOS).append("; ");
        css.append("-font-stack-linux: ").append(FONT_STACK_LINUX).append("; ");
        css.append("-font-stack-cjk: ").append(FONT_STACK_CJK).append("; ");
        css.append("-font-stack-indic: ").append(FONT_STACK_INDIC).append("; ");
        css.append("-font-stack-mono: ").append(FONT_STACK_MONO).append("; ");
        
        // 預設字型堆疊 (fallback)
        css.append("-font-stack-default: ").append(FONT_STACK_DEFAULT).append("; ");
        
        return css.toString();
    }

    /**
     * 生成平台特定 CSS variables
     * 用於與特定平台對應的動態字型注入
     * 
     * @return 平台特定 CSS variables 字串
     */
    public static String generatePlatformFontCssVariables() {
        // Gives -font-stack-default one resolved, quoted family instead of the fixed fallback
        // stack that generateFontCssVariables writes to the same variable.
        String platformStack = getFontStackForPlatform();
        return "-font-stack-default: " + platformStack + ";";
    }

    /**
     * 生成完整的初始化 CSS (目前等同 generateFontCssVariables())
     * 
     * @return 完整 CSS 片段
     */
    public static String generateCompleteStyleString() {
        // Delegates to generateFontCssVariables, so the two strings are identical.
        return generateFontCssVariables();
    }

    // ========== 工具方法 ==========

    /**
     * 記錄字型配置信息 (用於除錯)
     */
    public static void logFontConfiguration() {
        logger.info("=== Font Configuration ===");
        logger.info("Platform: {}", BelieveConfig.getOSType());
        // Logging this line resolves the platform family, which fills the installed-font cache if
        // no earlier call has.
        logger.info("Platform Resolved Family: {}", getFontStackForPlatform());
        logger.info("Default Font Stack: {}", FONT_STACK_DEFAULT);
        logger.info("CJK Font Stack: {}", FONT_STACK_CJK);
        logger.info("Indic Font Stack: {}", FONT_STACK_INDIC);
        logger.info("Mono Font Stack: {}", FONT_STACK_MONO);
    }

}
