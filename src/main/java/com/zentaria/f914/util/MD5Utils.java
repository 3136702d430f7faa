package com.zentaria.f914.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** MD5 checks of downloaded update files. */
public final class MD5Utils {
    private static final Logger logger = LoggerFactory.getLogger(MD5Utils.class);

    private MD5Utils() {
    }

    /**
     * True when the file's MD5 equals the expected hex digest (any case). With no expected digest
     * (e.g. a version-history install, which clears it) there is nothing to compare and the file passes.
     */
    public static boolean verifyFile(File file, String expectedMd5) {
        if (file == null || !file.isFile()) {
            logger.warn("[MD5] file missing file={}", file);
            return false;
        }
        if (expectedMd5 == null || expectedMd5.isBlank()) {
            logger.warn("[MD5] no expected digest, check skipped file={}", file);
            return true;
        }
        try {
            // Trimmed and compared ignoring case, because HexFormat.of() writes lower-case hex
            // while the expected digest may arrive upper-case.
            return expectedMd5.trim().equalsIgnoreCase(fileMd5(file));
        } catch (Exception e) {
            logger.warn("[MD5] digest failed file={}", file, e);
            return false;
        }
    }

    private static String fileMd5(File file) throws Exception {
        // Any failure here, a read error included, is caught by verifyFile and counts as a
        // mismatch.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            int read;
            // Streams in 8 KB chunks so a large update file is never held in memory whole.
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
