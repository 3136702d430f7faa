/*
 * Downloads a URL with one HTTP GET and streams the body into a file in a chosen directory,
 * reporting progress and stopping when the calling thread is interrupted. A session bearer token
 * is sent only to HTTPS URLs on the host files.example, checked by shouldAttachAuthorization. Any
 * status other than 200 raises an IOException before any directory is touched. The target name is
 * sanitized and then made unique with sanitizeFileName and resolveUniqueFilePath, and it must stay
 * inside the normalized save directory.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.api.BusinessApiHttpClient;
import com.zentaria.f914.manager.BelieveManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDownloader {
    private static final Logger logger = LoggerFactory.getLogger(FileDownloader.class);
    private static final int BUFFER_SIZE = 4096;
    private static final String DESKTOP_USER_AGENT =
            "icivet Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                    + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/136.0.0.0 Safari/537.36";


    public static Path downloadFile(String fileURL, Path saveDir, BiConsumer<Long, Long> progressCallback) throws IOException {
        String getFileName = fileURL.substring(fileURL.lastIndexOf("/") + 1);
        return downloadFile(fileURL, saveDir, getFileName, progressCallback);
    }

    public static Path downloadFile(String fileURL, Path saveDir, String fileName, BiConsumer<Long, Long> progressCallback) throws IOException {
        logger.info("[FILE_DOWNLOAD] request url={} requestedName={} saveDir={}", fileURL, fileName, saveDir);
        BrowserUtils.traceWebViewBridge("BRIDGE_FLOW", "file.download.request",
                "url=" + fileURL + ", requestedName=" + fileName);
        URL url = new URL(fileURL);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setRequestMethod("GET");
        // A stalled server ends the download with a timeout instead of blocking it (and its cancel) forever.
        BusinessApiHttpClient.applyTimeouts(httpConn);
        httpConn.setRequestProperty("User-Agent", DESKTOP_USER_AGENT);
        httpConn.setRequestProperty("Accept", "*/*");
        // Ask the server for the raw, uncompressed bytes.
        httpConn.setRequestProperty("Accept-Encoding", "identity");
        String accessToken = BelieveManager.getSessionManager().getSsoAccessToken();
        boolean attachToken = shouldAttachAuthorization(fileURL);
        // Redirects are turned off whenever the URL qualifies for the token, so a 3xx from that
        // host is not followed and fails the status check below.
        httpConn.setInstanceFollowRedirects(!attachToken);
        if (attachToken && accessToken != null && !accessToken.isBlank()) {
            httpConn.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        BrowserUtils.traceWebViewBridge("BRIDGE_FLOW", "file.download.headers",
                "url=" + fileURL + ", tokenPresent=" + (attachToken && accessToken != null && !accessToken.isBlank()));

        // Only 200 is accepted, so 206, 204 and unfollowed redirects all end in the IOException.
        int responseCode = httpConn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            logger.error("[FILE_DOWNLOAD] response_error url={} code={} contentType={} auth={} ua={}",
                    fileURL,
                    responseCode,
                    httpConn.getContentType(),
                    accessToken != null && !accessToken.isBlank(),
                    DESKTOP_USER_AGENT);
            BrowserUtils.traceWebViewBridge("BRIDGE_FLOW", "file.download.response_error",
                    "url=" + fileURL + ", code=" + responseCode +
                            ", contentType=" + httpConn.getContentType() +
                            ", tokenPresent=" + (accessToken != null && !accessToken.isBlank()));
            throw new IOException("err: " + responseCode);
        }

        // Naming and directory creation happen only after a 200, so a failed request leaves
        // nothing on disk.
        fileName = sanitizeFileName(fileName);
        Path canonicalSaveDir = saveDir.toAbsolutePath().normalize();
        Files.createDirectories(canonicalSaveDir);
        Path destPath = resolveUniqueFilePath(canonicalSaveDir, fileName);
        String contentType = httpConn.getContentType();

        // The candidate path is normalized, so this rejects any name that resolves outside the
        // normalized save directory.
        if (!destPath.startsWith(canonicalSaveDir)) {
            throw new IOException("Invalid destination path");
        }
        // This is -1 when the server sends no length, or when the length does not fit in an int,
        // and that -1 is passed on as the callback's total.
        int contentLength = httpConn.getContentLength();
        logger.info("[FILE_DOWNLOAD] response_ok url={} contentType={} contentLength={} destPath={}", fileURL, contentType, contentLength, destPath);
        BrowserUtils.traceWebViewBridge("BRIDGE_FLOW", "file.download.response_ok",
                "url=" + fileURL + ", contentType=" + contentType + ", contentLength=" + contentLength);

        try (InputStream inputStream = httpConn.getInputStream();
             FileOutputStream outputStream = new FileOutputStream(destPath.toFile())) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            long totalBytesRead = 0;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                // Runs after each chunk is written; for a 10000-byte body read in full buffers,
                // the callback sees 4096, 8192 and then 10000.
                if (progressCallback != null) {
                    progressCallback.accept(totalBytesRead, (long) contentLength);
                }

                // Checked only between reads, so a blocked read still waits for the timeout; the
                // partial file is deleted before the exception, and isInterrupted leaves the flag
                // set for the caller.
                if (Thread.currentThread().isInterrupted()) {
                    Files.deleteIfExists(destPath);
                    logger.warn("[FILE_DOWNLOAD] interrupted url={} destPath={} bytesRead={}", fileURL, destPath, totalBytesRead);
                    throw new InterruptedIOException("User cancelled the download");
                }
            }
        }
        // The size logged is the size on disk, which can differ from the advertised length.
        logger.info("[FILE_DOWNLOAD] success url={} destPath={} bytesRead={} expectedLength={} contentType={}",
                fileURL, destPath, Files.size(destPath), contentLength, contentType);
        BrowserUtils.traceWebViewBridge("BRIDGE_FLOW", "file.download.success",
                "url=" + fileURL + ", destPath=" + destPath + ", bytes=" + Files.size(destPath));
        return destPath;
    }

    /**
     * Characters that Windows forbids in file names become underscores and the result is trimmed,
     * so "a:b?.txt" becomes "a_b_.txt"; a null or blank name becomes "attachment".
     */
    private static String sanitizeFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "attachment";
        }
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * Requires the https scheme, that exact host (case-insensitive), no user-info part and either
     * no port or 443; null becomes an empty URI with no scheme, and a malformed string is caught,
     * so both give false.
     */
    static boolean shouldAttachAuthorization(String fileUrl) {
        try {
            URI uri = URI.create(fileUrl == null ? "" : fileUrl.trim());
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "files.example".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (IllegalArgumentException invalidUrl) {
            return false;
        }
    }

    /**
     * Only a dot that is neither first nor last splits off an extension, so ".env" gives ".env
     * (1)" and "a." gives "a. (1)". When "report.pdf" exists this tries "report (1).pdf", then
     * "report (2).pdf", and so on until a name is free.
     */
    private static Path resolveUniqueFilePath(Path saveDir, String fileName) throws IOException {
        String base = fileName;
        String extension = "";
        int extensionIndex = fileName.lastIndexOf('.');
        if (extensionIndex > 0 && extensionIndex < fileName.length() - 1) {
            base = fileName.substring(0, extensionIndex);
            extension = fileName.substring(extensionIndex);
        }

        Path candidate = saveDir.resolve(fileName).normalize();
        int counter = 1;
        while (Files.exists(candidate)) {
            String candidateName = base + " (" + counter + ")" + extension;
            candidate = saveDir.resolve(candidateName).normalize();
            counter++;
        }
        return candidate;
    }
}
