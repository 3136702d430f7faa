package com.zentaria.f914.util;

import com.zentaria.f914.version.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Appcast (Sparkle) 拉取與解析工具，支援解析 Sparkle 標準 delta 結構。
 * 解析支援欄位：
 *  - item: version / downloadUrl / length / pubDate
 *  - delta: sparkle:deltaFrom / sparkle:version / url / length
 *
 * Thread-safe：所有方法皆可多執行緒並行呼叫（無共用可變狀態）。
 * 不拋出 checked exception；failure 路徑回傳 null 並透過 logger 記錄訊息。
 */
public final class AppcastClient {

    private static final Logger logger = LoggerFactory.getLogger(AppcastClient.class);

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final String NS_SPARKLE = "http://www.andymatuschak.org/xml-namespaces/sparkle";

    private AppcastClient() {}

    /**
     * 每一筆 delta（增量）描述，來自 item 內的 &lt;sparkle:deltas&gt;。
     * 不可變 record-like class（欄位 final）。
     *
     * <p>URL 欄位未再次正規化（可能含相對路徑需由上層 resolve）。</p>
     */
    public static final class Delta {
        public final String fromVersion;     // sparkle:deltaFrom
        public final String url;            // enclosure url
        public final long length;           // enclosure length（bytes，解析失敗為 0）
        private Delta(String fromVersion, String url, long length) {
            this.fromVersion = fromVersion; this.url = url; this.length = length;
        }
        @Override public String toString() {
            return "Delta{from=" + fromVersion + ", url=" + url + ", length=" + length + '}';
        }
    }

    /**
     * 解析後的 appcast 最新（full）版本資訊與可選 delta 列表。
     * <ul>
     *   <li>{@code version}：版本字串；來源順序：sparkle:version → sparkle:shortVersionString → 失敗則跳過</li>
     *   <li>{@code downloadUrl}：完整包下載 URL（迭代時略過位於 &lt;sparkle:deltas&gt; 下的 enclosure）</li>
     *   <li>{@code length}：downloadUrl 檔案大小 (bytes)</li>
     *   <li>{@code pubDate}：原始 pubDate 字串（未解析）</li>
     *   <li>{@code deltas}：可用 delta 清單（可為空）</li>
     * </ul>
     * 版本比較透過 {@code VersionUtils.isBefore(a,b)}，不在此重複實作。
     */
    public static final class AppcastItem {
        public final String version;         // sparkle:version 或 sparkle:shortVersionString
        public final String downloadUrl;     // 主 enclosure url（非 delta 下）
        public final long length;            // 主 enclosure length
        public final String pubDate;         // 原始 pubDate 字串
        public final List<Delta> deltas;     // 可用增量列表
        private AppcastItem(String version, String downloadUrl, long length, String pubDate, List<Delta> deltas) {
            this.version = version;
            this.downloadUrl = downloadUrl;
            this.length = length;
            this.pubDate = pubDate;
            this.deltas = deltas == null ? Collections.emptyList() : Collections.unmodifiableList(deltas);
        }

        /**
         * 依使用者目前版本（from）尋找第一筆完全相符的 delta。
         *
         * <p>匹配策略：<strong>完全字串比對</strong>，不做版本區間或相鄰版本推測。
         * 如需支援多段增量（例如 1.0→1.2→1.5），上層需自行設計下載策略。</p>
         *
         * @param currentVersion 本地當前版本（非 null / 非空）
         * @return 匹配 delta；無或入參無效時回傳 null
         */
        public Delta findDeltaFrom(String currentVersion) {
            if (currentVersion == null || currentVersion.isBlank()) return null;
            for (Delta d : deltas) {
                if (currentVersion.equals(d.fromVersion)) return d; // 目前策略：完全比對，不推測多段升級場景
            }
            return null;
        }
        @Override public String toString() {
            return "AppcastItem{version=" + version + ", url=" + downloadUrl + ", length=" + length + ", pubDate=" + pubDate + ", deltas=" + deltas.size() + '}';
        }
    }

    /**
     * 解析 appcast XML，取出所有 &lt;item&gt;，回傳其中版本最新者。
     *
     * <p>演算法概述：</p>
     * <ol>
     *   <li>下載並解析 XML (DOM) → 枚舉所有 item</li>
     *   <li>每個 item 先取 {@code sparkle:version}，若空再 fallback {@code sparkle:shortVersionString}；皆空則跳過</li>
     *   <li>主 enclosure：選取 &lt;enclosure&gt; 中「非 delta」的第一筆（url + length）</li>
     *   <li>delta：收集 &lt;sparkle:deltas&gt; 下所有 enclosure；屬性以帶命名空間優先，失敗再 fallback 帶前綴 attribute</li>
     *   <li>以 {@code VersionUtils.isBefore} 比較，保留版本最新的 {@link AppcastItem}</li>
     * </ol>
     *
     * <p>不拋出 checked exception；網路/解析失敗回傳 {@code null} 並打印 {@code error} 訊息。</p>
     *
     * @param feedUrl appcast 實際 URL
     * @return 最新版本描述（含可用 delta）；若無可用 item 或發生錯誤回傳 {@code null}
     */
    public static AppcastItem fetchLatest(String feedUrl) {
        if (feedUrl == null || feedUrl.isBlank()) {
            logger.warn("[AppcastClient] feedUrl is empty");
            return null;
        }
        try {
            byte[] bytes = httpGet(feedUrl);
            // httpGet returns null for any status other than 200. An empty body is also treated as
            // no result without being parsed.
            if (bytes == null || bytes.length == 0) return null;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 防 XXE（XML External Entity）：禁止 DOCTYPE 並關閉外部實體解析
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // 禁止 DOCTYPE
            // 再保險一層（某些實作 disallow-doctype-decl 未必完全涵蓋）
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Namespace awareness is required for getAttributeNS in parseItem.
            // getElementsByTagName still matches the literal qualified name, so the feed must use
            // exactly the "sparkle" prefix for sparkle:version, sparkle:deltas and similar
            // elements.
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(bytes));
            NodeList items = doc.getElementsByTagName("item");
            AppcastItem latest = null;
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                AppcastItem parsed = parseItem(item);
                if (parsed == null) continue;
                // An item replaces the current one only when isBefore reports the current version
                // as older. Equal versions therefore keep the earlier item in document order.
                if (latest == null) {
                    latest = parsed;
                } else if (VersionUtils.isBefore(latest.version, parsed.version)) {
                    latest = parsed;
                }
            }
            logger.info("[AppcastClient] latest item from {} = {}", feedUrl, latest);
            return latest;
        } catch (Exception e) {
            // Network, HTTP and XML parse failures all end here, so callers see only null.
            logger.error("[AppcastClient] Failed to fetch/parse appcast: " + feedUrl, e);
            return null;
        }
    }

    /**
     * 將單一 &lt;item&gt; 節點解析為 {@link AppcastItem}。解析步驟：
     * <ol>
     *   <li>版本：sparkle:version 優先，fallback shortVersionString，皆空→跳過</li>
     *   <li>主 enclosure：遍歷所有 enclosure，略過父層為 &lt;sparkle:deltas&gt; 的，取第一個；其 url 為空→跳過</li>
     *   <li>delta：從 &lt;sparkle:deltas&gt; 底下所有 enclosure 蒐集 deltaFrom / url / length</li>
     *   <li>屬性查找順序：namespace {@code deltaFrom} → {@code sparkle:deltaFrom} → namespace {@code version} → {@code sparkle:version}</li>
     *   <li>pubDate 直接取 &lt;pubDate&gt; 文字（不解析格式）</li>
     * </ol>
     * 不做版本順序假設；同一 item 中多個 delta 自行決策（目前僅透過完全匹配）。
     *
     * @return 解析結果（version != null, downloadUrl != null），若必要欄位缺漏回傳 null
     */
    private static AppcastItem parseItem(Element item) {
        String version = firstText(item, "sparkle:version");
        if (version == null || version.isBlank()) {
            version = firstText(item, "sparkle:shortVersionString");
        }
        // A whitespace-only version counts as missing, and the item is skipped.
        if (version == null || version.isBlank()) return null; // 必須版本資訊
        // 取主 enclosure（非 delta）：枚舉所有 enclosure，挑選父節點非 sparkle:deltas 底下的第一個
        NodeList enclosures = item.getElementsByTagName("enclosure");
        String downloadUrl = null;
        long length = 0L;
        for (int i = 0; i < enclosures.getLength(); i++) {
            Element enc = (Element) enclosures.item(i);
            Node parent = enc.getParentNode();
            // Enclosures come in document order, and only the direct parent is checked. The first
            // enclosure not directly under sparkle:deltas is the full package, and later ones are
            // ignored.
            if (parent == null || !"sparkle:deltas".equals(parent.getNodeName())) {
                downloadUrl = enc.getAttribute("url");
                length = parseLongSafe(enc.getAttribute("length"));
                break;
            }
        }
        // An item without a full-package url is skipped entirely, even when it lists deltas.
        if (downloadUrl == null || downloadUrl.isBlank()) return null; // 主下載 url 尋找失敗
        // Parse deltas: search all descendant enclosure under any sparkle:deltas nodes
        List<Delta> deltas = new ArrayList<>();
        // 蒐集 sparkle:deltas 容器底下的所有 enclosure → 轉為 Delta 物件
        NodeList deltasContainers = item.getElementsByTagName("sparkle:deltas");
        for (int i = 0; i < deltasContainers.getLength(); i++) {
            Element container = (Element) deltasContainers.item(i);
            NodeList deltaEncs = container.getElementsByTagName("enclosure");
            for (int j = 0; j < deltaEncs.getLength(); j++) {
                Element enc = (Element) deltaEncs.item(j);
                // DOM parser may not map prefixed attributes to namespace; try both attribute sets.
                // 支援兩種屬性表示：1) 帶命名空間 deltaFrom / version  2) 前綴字串 sparkle:deltaFrom / sparkle:version
                String fromVer = enc.getAttributeNS(NS_SPARKLE, "deltaFrom");
                if (fromVer == null || fromVer.isBlank()) {
                    // fallback for literal attribute
                    fromVer = enc.getAttribute("sparkle:deltaFrom");
                }
                if (fromVer == null || fromVer.isBlank()) {
                    fromVer = enc.getAttributeNS(NS_SPARKLE, "version");
                }
                if (fromVer == null || fromVer.isBlank()) {
                    fromVer = enc.getAttribute("sparkle:version");
                }
                String deltaUrl = enc.getAttribute("url");
                // Deltas without a source version or url are dropped. The rest are trimmed, so
                // findDeltaFrom's exact comparison needs a caller version without surrounding
                // spaces.
                if (fromVer == null || fromVer.isBlank() || deltaUrl == null || deltaUrl.isBlank()) continue;
                long deltaLength = parseLongSafe(enc.getAttribute("length"));
                deltas.add(new Delta(fromVer.trim(), deltaUrl.trim(), deltaLength));
            }
        }
        String pubDate = firstText(item, "pubDate");
        // pubDate is kept untrimmed and is null when the item has no pubDate element.
        return new AppcastItem(version.trim(), downloadUrl.trim(), length, pubDate, deltas);
    }

    /**
     * 以安全方式解析長整數字串。
     * 空字串 / 解析失敗回 0，不會拋例外。適用於外部來源（ appcast 屬性）容錯。
     *
     * @param s 原始字串（可為 null）
     * @return 數值 或 0
     */
    private static long parseLongSafe(String s) {
        // The input is not trimmed, so " 123" yields 0. Negative numbers pass through unchanged.
        if (s == null || s.isEmpty()) return 0L;
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0L; }
    }
    /** 取第一個匹配名稱 tag 的 textContent（直接按字面名稱比對）。*/
    private static String firstText(Element parent, String tagName) {
        NodeList list = parent.getElementsByTagName(tagName);
        if (list.getLength() == 0) return null;
        // The result includes the text of nested elements, and is an empty string for an empty
        // element. It is null only when no such tag exists.
        return list.item(0).getTextContent();
    }

    private static byte[] httpGet(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        // Both are per-operation limits: 10 s to connect and 15 s for each blocking read. Neither
        // caps the total download time.
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("Accept", "application/xml, text/xml, */*");
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            logger.warn("[AppcastClient] HTTP {} for {}", code, url);
            return null;
        }
        try (InputStream is = conn.getInputStream()) {
            return is.readAllBytes();
        }
    }

    static String asString(byte[] bytes) { return new String(bytes, StandardCharsets.UTF_8); }
}
