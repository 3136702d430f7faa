/*
 * Finds a usable ffmpeg.exe on Windows and returns null on any other platform. A copy already
 * under the local app-data bin folder wins; otherwise the first match in a fixed list of folders
 * under the install directory, then the working directory, is copied there, and failing that the
 * binary is extracted from the classpath. A file counts as valid only if it is larger than 1 MiB,
 * so truncated or empty copies are ignored and replaced. If every source fails, locate returns
 * null and logs why.
 */
package com.zentaria.f914.util.audio;

import com.zentaria.f914.config.BelieveConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FfmpegLocator {

    private static final Logger logger = LoggerFactory.getLogger(FfmpegLocator.class);
    private static final String CLASSPATH_WIN = "/ffmpeg/win/ffmpeg.exe";

    private FfmpegLocator() {
    }

    public static Path locate() {
        if (!BelieveConfig.isWindows()) {
            return null;
        }

        Path targetPath = BelieveConfig.getBelieveLocalAppDataUserHome().resolve("bin").resolve("ffmpeg.exe");

        // A too-small file left at the target, for example by an interrupted copy, fails this
        // check and is overwritten below.
        if (Files.exists(targetPath) && isValidBinary(targetPath)) {
            return targetPath;
        }

        Path installBinary = findBundledBinaryFromInstallDir();
        if (installBinary != null) {
            try {
                Files.createDirectories(targetPath.getParent());
                // REPLACE_EXISTING is needed because an invalid file may already sit at the target
                // path.
                Files.copy(installBinary, targetPath, StandardCopyOption.REPLACE_EXISTING);
                targetPath.toFile().setExecutable(true);
                logger.info("[BelieveTrace][FfmpegLocator] copied ffmpeg from install dir: {}", installBinary);
                return targetPath;
            } catch (IOException e) {
                logger.warn("[BelieveTrace][FfmpegLocator] failed to copy bundled ffmpeg from {}", installBinary, e);
            }
        }

        try (InputStream in = FfmpegLocator.class.getResourceAsStream(CLASSPATH_WIN)) {
            if (in == null) {
                logger.warn("[BelieveTrace][FfmpegLocator] ffmpeg binary not found in classpath at {}", CLASSPATH_WIN);
                return null;
            }
            Files.createDirectories(targetPath.getParent());
            // The extracted file is not size-checked here; if it is 1 MiB or less, the next locate
            // call rejects it and tries the sources again.
            Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
            targetPath.toFile().setExecutable(true);
            return targetPath;
        } catch (IOException e) {
            logger.error("[BelieveTrace][FfmpegLocator] failed to extract ffmpeg.exe", e);
            return null;
        }
    }

    private static Path findBundledBinaryFromInstallDir() {
        // The install directory is searched before the JVM working directory, and the first valid
        // hit in either wins.
        Path installDir = BelieveConfig.getInstallDir();
        if (installDir != null) {
            Path candidate = findBundledBinaryInBaseDir(installDir);
            if (candidate != null) {
                return candidate;
            }
        }

        // user.dir is the JVM working directory, which is what makes the src/main/resources and
        // target/classes candidates reachable.
        String userDir = System.getProperty("user.dir");
        if (userDir != null && !userDir.isBlank()) {
            Path candidate = findBundledBinaryInBaseDir(Path.of(userDir));
            if (candidate != null) {
                return candidate;
            }
        }

        return null;
    }

    private static Path findBundledBinaryInBaseDir(Path baseDir) {
        // Order matters: the loop below returns the first candidate that exists and passes the
        // size check.
        List<Path> candidates = new ArrayList<>();
        candidates.add(baseDir.resolve("ffmpeg.exe"));
        candidates.add(baseDir.resolve("bin").resolve("ffmpeg.exe"));
        candidates.add(baseDir.resolve("app").resolve("ffmpeg.exe"));
        candidates.add(baseDir.resolve("app").resolve("bin").resolve("ffmpeg.exe"));
        candidates.add(baseDir.resolve("ffmpeg").resolve("win").resolve("ffmpeg.exe"));
        candidates.add(baseDir.resolve("app").resolve("ffmpeg").resolve("win").resolve("ffmpeg.exe"));
        candidates.add(baseDir.resolve("resources").resolve("ffmpeg").resolve("win").resolve("ffmpeg.exe"));
        candidates.add(baseDir.resolve("app").resolve("resources").resolve("ffmpeg").resolve("win").resolve("ffmpeg.exe"));
        candidates.add(baseDir.resolve("src").resolve("main").resolve("resources").resolve("ffmpeg").resolve("win").resolve("ffmpeg.exe"));
        candidates.add(baseDir.resolve("target").resolve("classes").resolve("ffmpeg").resolve("win").resolve("ffmpeg.exe"));

        for (Path candidate : candidates) {
            if (Files.exists(candidate) && isValidBinary(candidate)) {
                return candidate;
            }
        }

        return null;
    }

    private static boolean isValidBinary(Path path) {
        try {
            // 1_048_576 bytes is 1 MiB; a file of exactly that size is rejected, and an unreadable
            // size counts as invalid.
            return Files.size(path) > 1_048_576;
        } catch (IOException e) {
            return false;
        }
    }
}
