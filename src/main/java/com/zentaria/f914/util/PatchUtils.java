/*
 * Rebuilds a new file from an old file and a bsdiff-format patch with jbsdiff, reading both inputs
 * fully into memory.
 */
package com.zentaria.f914.util;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchUtils {

    private static final Logger logger = LoggerFactory.getLogger(PatchUtils.class);

    /**
     * 应用增量补丁
     * @param oldFile 旧版本平台文件
     * @param patchFile 补丁文件
     * @param newFile 新版本平台文件
     */
    public static void applyPatch(File oldFile, File patchFile, File newFile) throws IOException {
        // These missing-file IOExceptions are thrown before the try, so they are not wrapped.
        if (!oldFile.exists()) {
            throw new IOException("Old file does not exist: " + oldFile.getAbsolutePath());
        }
        if (!patchFile.exists()) {
            throw new IOException("Patch file does not exist: " + patchFile.getAbsolutePath());
        }

        logger.info("Applying binary patch: old={}, patch={}, new={}", oldFile.getName(), patchFile.getName(), newFile.getName());

        try {
            // 使用 jbsdiff 进行 bspatch 操作
            byte[] oldBytes = Files.readAllBytes(oldFile.toPath());
            byte[] patchBytes = Files.readAllBytes(patchFile.toPath());

            // newFile is truncated on open; if patching fails it can be left partly written.
            try (FileOutputStream out = new FileOutputStream(newFile)) {
                Patch.patch(oldBytes, patchBytes, out);
            }
            logger.info("Patch applied successfully.");
        } catch (Exception e) {
            logger.error("Failed to apply binary patch", e);
            throw new IOException("Binary patch application failed: " + e.getMessage(), e);
        }
    }
}
