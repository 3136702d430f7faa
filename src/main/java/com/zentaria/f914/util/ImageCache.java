/*
 * Serves JavaFX images through three tiers: a count- and size-bounded in-memory LRU map, files on
 * disk named by the MD5 hex of the URL, and an HTTP download through ImageFromUrl. get walks these
 * tiers in order. A disk hit is promoted into memory; a download stores the decoded image in
 * memory and starts a daemon thread that writes the raw bytes to disk. Memory state (the image
 * map, a parallel map of source strings and a running byte estimate) is guarded by one read-write
 * lock, while the hit counters are atomics. Memory entries are looked up by the caller's key but
 * disk files by URL, so two keys with the same URL share one file.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 三层图片缓存管理器
 *
 * L1: 内存缓存 (LinkedHashMap + LRU 淘汰)
 * L2: 磁盘缓存 (原始图片字节文件)
 * L3: 网络下载 (HTTP GET via ImageFromUrl)
 *
 * 查询流程: L1 命中 → L2 命中 → L3 下载
 * 写入流程: 下载成功 → 写入 L1 → 异步写入 L2
 */
public class ImageCache {

    private static final Logger logger = LoggerFactory.getLogger(ImageCache.class);

    /**
     * Entry cap used by both maps. With 257 entries, removeEldestEntry drops the head entry.
     */
    private static final int MAX_MEMORY_ENTRIES = 256;
    /**
     * 52,428,800 estimated bytes. At 262,144 bytes per 256x256 image, 200 images fit exactly, so
     * this limit binds well before the 256-entry cap does.
     */
    private static final long MAX_MEMORY_BYTES = 50L * 1024L * 1024L;
    private static final String CACHE_DIR_NAME = "image_cache";

    // 单例
    private static volatile ImageCache instance;

    /**
     * Double-checked locking; the volatile field lets threads that skip the synchronized block see
     * a fully constructed instance.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    /**
     * 将进程内图片缓存恢复到初始状态。
     *
     * <p>清空内存缓存及其来源记录、重置统计，同时丢弃已初始化的磁盘目录解析结果。</p>
     */
    public void reset() {
        // Taking the write lock keeps both maps and the byte total consistent for readers. Nulling
        // the directory only makes the next disk access resolve it again; files already on disk
        // stay.
        lock.writeLock().lock();
        try {
            memoryCache.clear();
            memoryCacheSources.clear();
            currentMemoryBytes = 0L;
            diskCacheDir = null;
            resetStats();
        } finally {
            lock.writeLock().unlock();
        }
    }

    // L1: 内存缓存
    private final Map<String, Image> memoryCache;
    /**
     * Holds the trimmed source string per key, or "" when none was given; matchesMemorySource
     * reads it.
     */
    private final Map<String, String> memoryCacheSources;
    /**
     * Sum of estimateImageBytes over memoryCache values; it only changes while the write lock is
     * held, including inside removeEldestEntry, which runs within put.
     */
    private long currentMemoryBytes;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    // L2: 磁盘缓存目录 (延迟初始化)
    private volatile Path diskCacheDir;

    /**
     * Hit counters are updated only by get; getIfPresent and getTypedIfPresent never touch them.
     */
    public record ImageCacheStats(
            int memoryEntries,
            long memoryBytes,
            long memoryHits,
            long diskHits,
            long networkHits,
            long cacheMisses
    ) {
    }

    private ImageCache() {
        // LinkedHashMap with accessOrder=true 实现 LRU
        this.memoryCache = new LinkedHashMap<>(MAX_MEMORY_ENTRIES, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
                // Runs after put has added the new entry. The evicted image's estimate and its
                // source must be removed here, or the byte total and the source map would drift.
                boolean evict = size() > MAX_MEMORY_ENTRIES;
                if (evict) {
                    currentMemoryBytes -= estimateImageBytes(eldest.getValue());
                    memoryCacheSources.remove(eldest.getKey());
                }
                return evict;
            }
        };
        // Source strings are kept in a parallel insertion-ordered map with the same count limit;
        // every path that removes from the image map also removes the key here so the two stay
        // aligned.
        this.memoryCacheSources = new LinkedHashMap<>(MAX_MEMORY_ENTRIES, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                return size() > MAX_MEMORY_ENTRIES;
            }
        };
    }

    /**
     * 三层查询: 内存 → 磁盘 → 网络下载
     *
     * @param key      缓存键 (唯一标识)
     * @param url      远程 URL (用于网络下载)
     * @return 图片对象，如果无法获取则返回 null
     */
    public Image get(String key, String url) {
        // A URL is required because it names the disk file and is the download target; a blank one
        // cannot be either.
        if (key == null || url == null || url.isBlank()) {
            return null;
        }

        // L1: 内存命中
        Image cached = getFromMemory(key);
        if (cached != null) {
            memoryHits.incrementAndGet();
            return cached;
        }

        // L2: 磁盘命中
        cached = getFromDisk(key, url);
        if (cached != null) {
            diskHits.incrementAndGet();
            // 反哺内存
            putToMemory(key, cached, url);
            return cached;
        }

        // L3: 网络下载
        cached = downloadAndCache(key, url);
        if (cached != null) {
            networkHits.incrementAndGet();
        } else {
            // Counted only when all three tiers fail, including when the download throws or the
            // data won't decode.
            cacheMisses.incrementAndGet();
        }
        return cached;
    }

    /**
     * 查询进程内缓存。
     *
     * @return 内存中的缓存项，未命中时返回 null
     */
    public Image getIfPresent(String key) {
        // Still refreshes the entry's LRU position, because get on an access-ordered map reorders
        // it.
        return getFromMemory(key);
    }

    /**
     * 使用类型化缓存身份查询进程内缓存。
     */
    public Image getTypedIfPresent(ImageCacheKey key) {
        return key == null ? null : getIfPresent(key.memoryKey());
    }

    /**
     * 写入内存缓存。
     *
     * @param key 缓存键
     * @param url 远端 URL
     * @param image 图片
     */
    public void put(String key, String url, Image image) {
        // A null url stores "" as the source. Nothing is written to disk even when a URL is given.
        if (key == null || image == null) {
            return;
        }

        putToMemory(key, image, url);
    }

    /**
     * 写入进程内缓存。
     * <p>
     * 该方法不写 L2 磁盘缓存。
     */
    public void putMemoryOnly(String key, Image image) {
        putMemoryOnly(key, null, image);
    }

    /**
     * 使用类型化缓存身份写入进程内缓存。
     */
    public void putTypedMemoryOnly(ImageCacheKey key, Image image) {
        if (key == null) {
            return;
        }
        // The key's sourceVersion is stored as the source, so matchesMemorySource compares against
        // that value rather than a URL.
        putMemoryOnly(key.memoryKey(), key.sourceVersion(), image);
    }

    public void putMemoryOnly(String key, String url, Image image) {
        if (key == null || image == null) {
            return;
        }
        putToMemory(key, image, url);
    }

    /**
     * 移除指定键的进程内缓存项。
     */
    public void evict(String key) {
        if (key == null) {
            return;
        }
        lock.writeLock().lock();
        try {
            // The source entry is removed even when no image was cached under the key.
            Image removed = memoryCache.remove(key);
            if (removed != null) {
                currentMemoryBytes -= estimateImageBytes(removed);
            }
            memoryCacheSources.remove(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 按类型化身份移除内存缓存项；磁盘层只保留稳定 URL 身份。
     */
    public void evictTyped(ImageCacheKey key) {
        if (key != null) {
            evict(key.memoryKey());
        }
    }

    /**
     * 清理单个账号作用域下的内存缓存项。
     *
     * @param accountScope 账号作用域 (缓存键前缀)
     */
    public void evictTypedAccount(String accountScope) {
        if (accountScope == null || accountScope.isBlank()) {
            return;
        }
        // Example: " Acc1 " becomes the prefix "acc1|". Only the prefix is lowercased; the keys
        // are matched as stored.
        String prefix = accountScope.trim().toLowerCase(Locale.ROOT) + "|";
        lock.writeLock().lock();
        try {
            Iterator<Map.Entry<String, Image>> iterator = memoryCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Image> entry = iterator.next();
                if (!entry.getKey().startsWith(prefix)) {
                    continue;
                }
                currentMemoryBytes -= estimateImageBytes(entry.getValue());
                memoryCacheSources.remove(entry.getKey());
                // Removing through the iterator is the only way to delete during iteration without
                // a ConcurrentModificationException.
                iterator.remove();
            }
            // Keeps the total from going below zero when the summed subtractions exceed what was
            // added.
            if (currentMemoryBytes < 0L) {
                currentMemoryBytes = 0L;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 判断内存缓存是否包含指定键。
     */
    public boolean containsInMemory(String key) {
        lock.readLock().lock();
        try {
            // A read lock suffices because containsKey does not reorder an access-ordered map.
            return memoryCache.containsKey(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 判断内存缓存项是否来自给定远端源。
     */
    public boolean matchesMemorySource(String key, String url) {
        lock.readLock().lock();
        try {
            // Both sides are normalized, so a key with no entry matches a null or blank url. For
            // example, matchesMemorySource("absent", null) is "".equals("") and returns true.
            return normalizeSource(memoryCacheSources.get(key)).equals(normalizeSource(url));
        } finally {
            lock.readLock().unlock();
        }
    }

    public ImageCacheStats snapshotStats() {
        lock.readLock().lock();
        try {
            // The atomics can still change while the lock is held, so the counters are read
            // individually rather than as one atomic snapshot.
            return new ImageCacheStats(
                    memoryCache.size(),
                    currentMemoryBytes,
                    memoryHits.get(),
                    diskHits.get(),
                    networkHits.get(),
                    cacheMisses.get()
            );
        } finally {
            lock.readLock().unlock();
        }
    }

    public void resetStats() {
        // Not under the lock; each atomic is zeroed on its own.
        memoryHits.set(0);
        diskHits.set(0);
        networkHits.set(0);
        cacheMisses.set(0);
    }

    // ── L1: 内存操作 ──

    private final AtomicLong memoryHits = new AtomicLong();
    private final AtomicLong diskHits = new AtomicLong();
    private final AtomicLong networkHits = new AtomicLong();
    private final AtomicLong cacheMisses = new AtomicLong();

    private Image getFromMemory(String key) {
        // Needs the write lock: get on an access-ordered LinkedHashMap moves the entry, which is a
        // structural change.
        lock.writeLock().lock();
        try {
            return memoryCache.get(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void putToMemory(String key, Image image, String url) {
        lock.writeLock().lock();
        try {
            // The replaced image's estimate is subtracted before the new one is added, so the
            // total stays the sum of current values.
            Image previous = memoryCache.put(key, image);
            if (previous != null) {
                currentMemoryBytes -= estimateImageBytes(previous);
            }
            memoryCacheSources.put(key, normalizeSource(url));
            currentMemoryBytes += estimateImageBytes(image);
            // removeEldestEntry only enforces the count, and only for one entry; the byte limit is
            // enforced here.
            trimMemoryToLimits();
        } finally {
            lock.writeLock().unlock();
        }
    }

    // ── L2: 磁盘操作 ──

    private Image getFromDisk(String key, String url) {
        try {
            Path cacheFile = getDiskCachePath(url);
            if (cacheFile == null || !Files.exists(cacheFile)) {
                return null;
            }
            try (InputStream is = Files.newInputStream(cacheFile)) {
                // Width and height 0 mean original size. A stream-based Image decodes
                // synchronously, so isError is final at this point.
                Image image = new Image(is, 0, 0, true, true);
                if (image.isError()) {
                    return null;
                }
                logger.debug("[ImageCache] L2-DISK hit key={}", key);
                return image;
            }
        } catch (Exception e) {
            // Any read or decode failure is treated as a miss, and get then goes on to the
            // network.
            logger.warn("[ImageCache] disk read failed key={}", key, e);
            return null;
        }
    }

    // ── L3: 网络下载 ──

    private Image downloadAndCache(String key, String url) {
        try {
            InputStream networkStream = ImageFromUrl.getImageStream(url);
            if (networkStream == null) {
                return null;
            }

            // The whole body is buffered so the same bytes can be decoded and also written to
            // disk. Closing the stream also closes the HTTP response it wraps.
            byte[] bytes = networkStream.readAllBytes();
            networkStream.close();

            // An empty body counts as a failure and is never cached.
            if (bytes.length == 0) {
                return null;
            }

            // 解码为 Image (JavaFX)
            Image image = new Image(new ByteArrayInputStream(bytes), 0, 0, true, true);
            // Bytes that won't decode are rejected before either tier is written, so they never
            // reach memory or disk.
            if (image.isError()) {
                return null;
            }

            // L1: 写入内存
            putToMemory(key, image, url);
            byte[] finalBytes = bytes;

            // L2: 异步写入磁盘
            Thread diskWriter = new Thread(() -> writeToDisk(url, finalBytes));
            diskWriter.setDaemon(true);
            diskWriter.start();

            logger.debug("[ImageCache] L3-NET downloaded key={}", key);
            return image;
        } catch (Exception e) {
            logger.warn("[ImageCache] download failed key={}", key, e);
            return null;
        }
    }

    private void writeToDisk(String url, byte[] bytes) {
        try {
            // Uses the same URL-to-path mapping as getFromDisk, so later reads find this file.
            Path cacheFile = getDiskCachePath(url);
            if (cacheFile == null) {
                return;
            }
            Files.createDirectories(cacheFile.getParent());
            // With default options Files.write creates or truncates the file, so a repeat download
            // overwrites the file.
            Files.write(cacheFile, bytes);
        } catch (Exception e) {
            logger.warn("[ImageCache] disk write failed url={}", url, e);
        }
    }

    /**
     * 根据 URL 计算磁盘缓存文件路径
     * 使用 URL 的 MD5 哈希作为文件名，避免文件名过长或包含非法字符
     */
    private Path getDiskCachePath(String url) {
        try {
            // Unsynchronized fast check; initDiskCacheDir is synchronized and rechecks the field.
            if (diskCacheDir == null) {
                initDiskCacheDir();
            }
            if (diskCacheDir == null) {
                return null;
            }
            // The file name is 32 hex characters plus ".img". No format is recorded; the Image
            // decoder detects it from the content.
            String hash = md5(url);
            return diskCacheDir.resolve(hash + ".img");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * If resolving the user directory throws, the field stays null and the next disk access tries
     * again. The path is assigned before the directory is created.
     */
    private synchronized void initDiskCacheDir() {
        if (diskCacheDir != null) {
            return;
        }
        try {
            diskCacheDir = BelieveManager.getUserDirectory().toPath().resolve(CACHE_DIR_NAME);
            Files.createDirectories(diskCacheDir);
        } catch (Exception e) {
            logger.warn("[ImageCache] init disk cache dir failed", e);
        }
    }

    private void trimMemoryToLimits() {
        // Drops entries from the LRU head until both limits hold. A single 8000x2000 image is
        // estimated at 64,000,000 bytes, above 52,428,800, so it is removed right after insertion
        // and the map ends up empty.
        while (!memoryCache.isEmpty()
                && (memoryCache.size() > MAX_MEMORY_ENTRIES || currentMemoryBytes > MAX_MEMORY_BYTES)) {
            Map.Entry<String, Image> eldest = memoryCache.entrySet().iterator().next();
            String eldestKey = eldest.getKey();
            memoryCache.remove(eldestKey);
            memoryCacheSources.remove(eldestKey);
            currentMemoryBytes -= estimateImageBytes(eldest.getValue());
        }
        if (currentMemoryBytes < 0L) {
            currentMemoryBytes = 0L;
        }
    }

    /**
     * Assumes 4 bytes per pixel; for example, 100x50 gives 20,000. A zero-sized image is charged a
     * flat 262,144 bytes, and the max keeps every estimate at least 1.
     */
    private long estimateImageBytes(Image image) {
        if (image == null) {
            return 0L;
        }
        double width = image.getWidth();
        double height = image.getHeight();
        if (width <= 0 || height <= 0) {
            return 256L * 1024L;
        }
        return Math.max(1L, Math.round(width * height * 4.0d));
    }

    // ── 工具方法 ──

    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a Byte prints negative values as unsigned, so each byte becomes exactly
                // two lowercase hex digits, 32 in all.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Falls back to the decimal hashCode, which may be negative, so file names stay
            // usable.
            return String.valueOf(input.hashCode());
        }
    }

    private String normalizeSource(String url) {
        // Mapping null to "" lets callers compare sources with equals without null checks.
        return url == null ? "" : url.trim();
    }
}
