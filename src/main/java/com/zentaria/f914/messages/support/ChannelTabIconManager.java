/*
 * Loads channel tab icons as JavaFX images, keyed by channel publicId, tab and theme. It tries the
 * session's in-memory image cache, then a PNG file under the user's local app-data folder, then a
 * download. Downloads run asynchronously, write the file, record its path through
 * ChannelTabMenuDAO and decode the saved file; any failure completes the future with null, not
 * exceptionally. Nothing here puts images into the memory cache. clearCacheForChannel deletes a
 * channel's folder, so the next load downloads again when a URL is given.
 */
package com.zentaria.f914.messages.support;

import com.zentaria.f914.dao.ChannelTabMenuDAO;
import com.zentaria.f914.manager.BelieveManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelTabIconManager {
    private static final Logger logger = LoggerFactory.getLogger(ChannelTabIconManager.class);

    /**
     * The path is user.home plus a fixed Windows-style subfolder, used as-is on every platform.
     */
    private static final String APP_DATA_DIR = System.getProperty("user.home") + "/AppData/Local/Believe";
    private static final String ICON_CACHE_BASE = APP_DATA_DIR + "/civet/channelTabIcons";

    // 緩存 key 格式：channel_tab_icon:{publicId}:{tabId}:{light|dark}
    private static String cacheKey(String publicId, String tabId, boolean isDarkMode) {
        String theme = isDarkMode ? "dark" : "light";
        // For example, publicId "p1", tabId "t2" and dark mode give "channel_tab_icon:p1:t2:dark".
        return String.format("channel_tab_icon:%s:%s:%s", publicId, tabId, theme);
    }

    // 本地文件路徑：civet/channelTabIcons/{publicId}/{tabId}_{theme}.png
    private static Path getIconLocalPath(String publicId, String tabId, boolean isDarkMode) {
        String theme = isDarkMode ? "dark" : "light";
        // For example, tabId "t2" in light mode maps to ICON_CACHE_BASE/p1/t2_light.png, whatever
        // format the download actually was.
        String fileName = String.format("%s_%s.png", tabId, theme);
        return Paths.get(ICON_CACHE_BASE, publicId, fileName);
    }

    /**
     * 異步加載 Tab Icon
     * 優先級：內存 cache → 本地磁盤 → 網絡下載
     */
    public static CompletableFuture<Image> loadImage(String publicId, String tabId, String iconUrl, boolean isDarkMode) {
        String cacheKey = cacheKey(publicId, tabId, isDarkMode);

        // 1. 嘗試從內存 cache 讀取
        Image cachedImage = BelieveManager.getSessionManager().getCacheImageIconIfPresent(cacheKey);
        if (cachedImage != null) {
            logger.debug("[ChannelTabIcon] hit memory cache tabId={}", tabId);
            return CompletableFuture.completedFuture(cachedImage);
        }

        // 2. 嘗試從本地文件讀取
        Path localPath = getIconLocalPath(publicId, tabId, isDarkMode);
        if (Files.exists(localPath)) {
            // An exception opening or reading the file falls through to the network step instead
            // of failing.
            try (FileInputStream in = new FileInputStream(localPath.toFile())) {
                Image image = new Image(in);
                logger.debug("[ChannelTabIcon] hit disk cache tabId={} path={}", tabId, localPath);
                return CompletableFuture.completedFuture(image);
            } catch (Exception e) {
                logger.warn("[ChannelTabIcon] failed to load from disk tabId={} path={}", tabId, localPath, e);
                // 繼續嘗試從網絡加載
            }
        }

        // 3. 從網絡下載
        if (iconUrl == null || iconUrl.isBlank()) {
            logger.warn("[ChannelTabIcon] no icon URL provided tabId={}", tabId);
            // Callers must handle a null image here, as well as from a failed download.
            return CompletableFuture.completedFuture(null);
        }

        // Reached only when both caches miss.
        return downloadAndCache(publicId, tabId, iconUrl, isDarkMode);
    }

    /**
     * 下載 icon 並保存到本地
     */
    private static CompletableFuture<Image> downloadAndCache(String publicId, String tabId, String iconUrl, boolean isDarkMode) {
        // With no executor given, supplyAsync runs on ForkJoinPool.commonPool, and the catch below
        // turns every exception into a null result.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Path localPath = getIconLocalPath(publicId, tabId, isDarkMode);
                Path dir = localPath.getParent();

                // 創建目錄
                Files.createDirectories(dir);

                // 下載圖片
                URL url = new URL(iconUrl);
                URLConnection conn = url.openConnection();
                // Ten-second connect and read timeouts limit how long a pool thread can block on
                // one icon.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Bytes are written straight to the final path, replacing any file already there.
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(localPath.toFile())) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                }

                // 更新資料庫中的路徑
                try {
                    // A database error is only logged, and the downloaded image is still returned.
                    ChannelTabMenuDAO.updateIconLocalPath(tabId, isDarkMode, localPath.toString());
                } catch (SQLException e) {
                    logger.warn("[ChannelTabIcon] failed to update DB path tabId={}", tabId, e);
                }

                // 返回下載後的圖片
                Image image;
                // The image is decoded from the saved file, so it matches what a later disk-cache
                // hit will load.
                try (FileInputStream imageIn = new FileInputStream(localPath.toFile())) {
                    image = new Image(imageIn);
                }
                logger.info("[ChannelTabIcon] downloaded and cached tabId={} isDarkMode={}", tabId, isDarkMode);
                return image;

            } catch (Exception e) {
                logger.error("[ChannelTabIcon] download failed tabId={} url={}", tabId, iconUrl, e);
                return null;
            }
        });
    }

    /**
     * 清空某個頻道的 Icon 本地緩存
     */
    public static void clearCacheForChannel(String publicId) {
        try {
            Path dir = Paths.get(ICON_CACHE_BASE, publicId);
            if (Files.exists(dir)) {
                // Sorting paths in reverse order puts children before their parents, so files are
                // deleted before their folders and the channel folder itself goes last.
                Files.walk(dir)
                     .sorted((a, b) -> b.compareTo(a))
                     .forEach(path -> {
                         try {
                             // A failed delete is logged and skipped, and the remaining paths are
                             // still attempted.
                             Files.delete(path);
                         } catch (Exception e) {
                             logger.warn("[ChannelTabIcon] failed to delete file {}", path, e);
                         }
                     });
                logger.info("[ChannelTabIcon] cleared disk cache publicId={}", publicId);
            }
        } catch (Exception e) {
            // Failures are only logged; the method never throws.
            logger.error("[ChannelTabIcon] failed to clear cache for publicId={}", publicId, e);
        }
    }
}
