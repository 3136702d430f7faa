package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disk caches of the current user directory: "image-cache-v2" (typed keys), "image_cache" (the
 * legacy URL-addressed files of ImageCache, read only) and "avatar-cache" (user avatars by jid and
 * URL, composite group avatars by room).
 */
public final class AvatarDiskCacheManager {
    private static final Logger logger = LoggerFactory.getLogger(AvatarDiskCacheManager.class);

    /**
     * Eager singleton with no fields. All state lives on disk, and concurrent writes to one file
     * each use their own temp file, so the last move wins.
     */
    private static final AvatarDiskCacheManager INSTANCE = new AvatarDiskCacheManager();

    private static final String TYPED_DIR = "image-cache-v2";
    private static final String LEGACY_DIR = "image_cache";
    private static final String AVATAR_DIR = "avatar-cache";

    /** Encoded bytes of a legacy cache file together with its decoded image. */
    public record LegacyImage(byte[] encodedBytes, Image image) {
    }

    private AvatarDiskCacheManager() {
    }

    public static AvatarDiskCacheManager getInstance() {
        return INSTANCE;
    }

    // ── typed cache ──

    public Image load(ImageCacheKey key, Duration ttl, int pixelWidth, int pixelHeight) {
        if (key == null) {
            return null;
        }
        // The file name is the SHA-256 hex of the memory key, always 64 characters whatever the
        // key text. A null, zero or negative TTL means the file never expires.
        byte[] bytes = readFresh(userDir(TYPED_DIR).map(dir -> dir.resolve(sha256(key.memoryKey()) + ".img")), ttl);
        return decode(bytes, pixelWidth, pixelHeight);
    }

    public void save(ImageCacheKey key, byte[] encodedBytes, Image image) {
        if (key == null || encodedBytes == null || encodedBytes.length == 0) {
            return;
        }
        userDir(TYPED_DIR).ifPresent(dir -> write(dir.resolve(sha256(key.memoryKey()) + ".img"), encodedBytes));
    }

    /** Reads the file ImageCache stored for this URL (MD5 hex name). */
    public LegacyImage loadLegacy(String url, Duration ttl, int pixelWidth, int pixelHeight) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        // The name has to match the MD5 hex that ImageCache wrote, so a different digest would
        // find none of the existing files.
        byte[] bytes = readFresh(userDir(LEGACY_DIR).map(dir -> dir.resolve(hex("MD5", url) + ".img")), ttl);
        Image image = decode(bytes, pixelWidth, pixelHeight);
        // Null when the file is missing, expired or cannot be decoded; otherwise both the stored
        // bytes and the image are returned.
        return image == null ? null : new LegacyImage(bytes, image);
    }

    // ── user avatars ──

    public Image loadUserAvatar(String jid, String url) {
        if (StringUtils.isBlank(jid) || StringUtils.isBlank(url)) {
            return null;
        }
        // Avatars never expire. A width and height of 0 decode the image at its own size.
        return decode(readFresh(userAvatarDir(jid).map(dir -> dir.resolve(sha256(url) + ".png")), null), 0, 0);
    }

    /** The most recently written avatar of the jid, whatever its URL. */
    public Image loadLatestUserAvatarByJid(String jid) {
        Optional<Path> dir = userAvatarDir(jid);
        if (dir.isEmpty() || !Files.isDirectory(dir.get())) {
            return null;
        }
        try (Stream<Path> files = Files.list(dir.get())) {
            // The newest file by modification time wins. A file whose time cannot be read counts
            // as time 0, so it only wins when it is alone.
            Optional<Path> latest = files.filter(Files::isRegularFile)
                    .max(Comparator.comparing(AvatarDiskCacheManager::modifiedTime));
            return latest.map(path -> decode(readFresh(Optional.of(path), null), 0, 0)).orElse(null);
        } catch (IOException e) {
            logger.debug("[AVATAR_DISK] list failed jid={}", jid, e);
            return null;
        }
    }

    public void saveUserAvatar(String jid, String url, Image image) {
        if (StringUtils.isBlank(jid) || StringUtils.isBlank(url)) {
            return;
        }
        // encodePng gives null for a missing, failed or empty image, and write then stores
        // nothing.
        byte[] png = encodePng(image);
        userAvatarDir(jid).ifPresent(dir -> write(dir.resolve(sha256(url) + ".png"), png));
    }

    public void invalidateUserAvatar(String jid) {
        userAvatarDir(jid).ifPresent(AvatarDiskCacheManager::deleteTree);
    }

    // ── composite group avatars ──

    /** Key over the room and its member head URLs in a stable order. */
    public String buildCompositeGroupKey(String roomJid, Map<String, String> headUrlMap) {
        // A null room becomes "", so every input still gives a key.
        StringBuilder source = new StringBuilder(StringUtils.defaultString(roomJid));
        if (headUrlMap != null) {
            // TreeMap sorts by member, so the same map in any iteration order gives the same text,
            // e.g. "r\na=u1\nb=u2" for {b=u2, a=u1}. A null member key throws here.
            new TreeMap<>(headUrlMap).forEach((member, head) ->
                    source.append('\n').append(member).append('=').append(StringUtils.defaultString(head)));
        }
        return sha256(source.toString());
    }

    public Image loadCompositeGroupAvatar(String roomJid, String compositeKey) {
        if (StringUtils.isBlank(compositeKey)) {
            return null;
        }
        // The key is used as the file name as it is, as built by buildCompositeGroupKey.
        return decode(readFresh(groupAvatarDir(roomJid).map(dir -> dir.resolve(compositeKey + ".png")), null), 0, 0);
    }

    /** Keeps only the newest composite of the room. */
    public void saveCompositeGroupAvatar(String roomJid, String compositeKey, Image image) {
        if (StringUtils.isBlank(compositeKey)) {
            return;
        }
        byte[] png = encodePng(image);
        groupAvatarDir(roomJid).ifPresent(dir -> {
            // Clearing first leaves at most one composite per room. If png is null the room ends
            // up with no file, and between the delete and the write a reader finds nothing.
            deleteTree(dir);
            write(dir.resolve(compositeKey + ".png"), png);
        });
    }

    public void invalidateCompositeGroupAvatar(String roomJid) {
        groupAvatarDir(roomJid).ifPresent(AvatarDiskCacheManager::deleteTree);
    }

    // ── files ──

    private static Optional<Path> userAvatarDir(String jid) {
        if (StringUtils.isBlank(jid)) {
            return Optional.empty();
        }
        // The jid is trimmed and lower-cased before hashing, so "A@x " and "a@x" share one
        // directory.
        return userDir(AVATAR_DIR).map(dir -> dir.resolve("users").resolve(sha256(jid.trim().toLowerCase())));
    }

    private static Optional<Path> groupAvatarDir(String roomJid) {
        if (StringUtils.isBlank(roomJid)) {
            return Optional.empty();
        }
        return userDir(AVATAR_DIR).map(dir -> dir.resolve("groups").resolve(sha256(roomJid.trim().toLowerCase())));
    }

    private static Optional<Path> userDir(String name) {
        try {
            // Any failure to get the user directory turns every load into null and every save or
            // delete into a no-op.
            return Optional.of(BelieveManager.getUserDirectory().toPath().resolve(name));
        } catch (Exception e) {
            logger.debug("[AVATAR_DISK] user directory unavailable", e);
            return Optional.empty();
        }
    }

    /** File bytes, or null when missing, unreadable or older than the TTL (null TTL: no limit). */
    private static byte[] readFresh(Optional<Path> file, Duration ttl) {
        if (file.isEmpty() || !Files.isRegularFile(file.get())) {
            return null;
        }
        try {
            // Only a positive TTL is enforced; zero and negative behave like null.
            if (ttl != null && !ttl.isZero() && !ttl.isNegative()) {
                // Age is taken from the file's modification time. A time in the future gives a
                // negative age, so the file counts as fresh.
                long age = System.currentTimeMillis() - Files.getLastModifiedTime(file.get()).toMillis();
                if (age > ttl.toMillis()) {
                    return null;
                }
            }
            return Files.readAllBytes(file.get());
        } catch (IOException e) {
            logger.debug("[AVATAR_DISK] read failed file={}", file.get(), e);
            return null;
        }
    }

    private static Image decode(byte[] bytes, int pixelWidth, int pixelHeight) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // Ratio is preserved and scaling is smooth. This constructor loads synchronously, so
        // isError can be checked right away.
        Image image = new Image(new ByteArrayInputStream(bytes), pixelWidth, pixelHeight, true, true);
        return image.isError() ? null : image;
    }

    private static byte[] encodePng(Image image) {
        // Width 0 also rejects an image that has not finished loading.
        if (image == null || image.isError() || image.getWidth() <= 0) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Any failure in the Swing conversion or the PNG writer gives null, and nothing is
            // saved.
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            logger.debug("[AVATAR_DISK] png encode failed", e);
            return null;
        }
    }

    /** Writes through a temp file so a reader never sees a partial image. */
    private static void write(Path file, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            // The temp file sits in the target directory, so the move stays on one file store and
            // can be atomic.
            Path tmp = Files.createTempFile(file.getParent(), "tmp", ".part");
            Files.write(tmp, bytes);
            // Readers see either the old file or the whole new one. If the store cannot move
            // atomically this throws, and the write is only logged.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            logger.warn("[AVATAR_DISK] write failed file={}", file, e);
        }
    }

    private static void deleteTree(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse path order deletes children before their parents, so each directory is empty
            // when it is removed; the root goes last.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    logger.debug("[AVATAR_DISK] delete failed path={}", path, e);
                }
            });
        } catch (IOException e) {
            logger.debug("[AVATAR_DISK] walk failed dir={}", dir, e);
        }
    }

    private static FileTime modifiedTime(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException e) {
            // An unreadable time sorts as the oldest.
            return FileTime.fromMillis(0L);
        }
    }

    private static String sha256(String text) {
        return hex("SHA-256", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            // Lower-case hex with two characters per byte: 64 for SHA-256, 32 for MD5.
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm)
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and SHA-256, so this is not expected to happen.
            throw new IllegalStateException(algorithm + " unavailable", e);
        }
    }
}
