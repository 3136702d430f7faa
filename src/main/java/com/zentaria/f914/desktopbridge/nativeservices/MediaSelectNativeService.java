/*
 * Shows a native JavaFX open-file dialog, uploads each file picked, and returns a map that
 * describes both the local files and their uploaded copies. chooseFiles runs the dialog on the FX
 * application thread and, for a caller on any other thread, blocks on a latch until the dialog
 * closes. buildResult then uploads the files one at a time on the calling thread. Dialog filters
 * come first from explicit extensions, then from the accept string, then from keywords in type.
 * When a file's own name doesn't settle its upload file type, type and accept decide it.
 */
package com.zentaria.f914.desktopbridge.nativeservices;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.UploadFileInfor;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.JcefBrowserLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaSelectNativeService {
    private static final Logger logger = LoggerFactory.getLogger(MediaSelectNativeService.class);

    /**
     * Open file chooser with default extension filters by type.
     */
    public Map<String, Object> chooseFiles(String type, int maxCount) {
        // An empty accept string and no extensions leave applyFilters to pick its filters from the
        // type keywords alone.
        return chooseFiles(type, maxCount, "", List.of());
    }

    /**
     * Open file chooser with custom extension filters.
     * extensions support formats: [".mp4", "*.png", "jpg", "*.*"]
     */
    public Map<String, Object> chooseFiles(String type, int maxCount, String accept, List<String> extensions) {
        // Starts as an empty list, so an interrupted wait, or a chooser that throws before setting
        // it, still leads to the empty result; the reference carries the list from the FX thread
        // to the waiting caller.
        AtomicReference<List<File>> selectedFilesRef = new AtomicReference<>(Collections.emptyList());
        CountDownLatch latch = new CountDownLatch(1);

        // FileChooser has to be shown on the JavaFX application thread, so the dialog work is
        // wrapped in a task that can run either inline or through Platform.runLater.
        Runnable chooserTask = () -> {
            try {
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Select File");
                applyFilters(chooser, type, accept, extensions);

                Window owner = BelieveManager.getSessionManager().getStageGlobal();
                List<File> files;
                // Exactly 1 opens a single-file dialog; any other value, including 0 or a negative
                // number, allows several picks, and buildResult trims the list afterwards.
                if (maxCount == 1) {
                    File single = chooser.showOpenDialog(owner);
                    // A cancelled dialog returns null, which becomes an empty list.
                    files = single == null ? Collections.emptyList() : List.of(single);
                } else {
                    files = chooser.showOpenMultipleDialog(owner);
                    files = files == null ? Collections.emptyList() : files;
                }
                selectedFilesRef.set(files);
            } finally {
                // Runs in finally so the host window is brought back and the latch is released
                // even if the chooser throws. Otherwise the caller would wait forever.
                JcefBrowserLauncher.recoverSwingHostForeground("media_select_dialog_closed");
                latch.countDown();
            }
        };

        // On the FX thread the task runs inline, because posting it and then waiting on the latch
        // would block the thread that has to run it; in both cases the uploads happen afterwards,
        // on this same thread.
        if (Platform.isFxApplicationThread()) {
            chooserTask.run();
        } else {
            Platform.runLater(chooserTask);
            try {
                // Waits until the dialog has closed, however long the user keeps it open, so the
                // selection is never dropped.
                latch.await();
            } catch (InterruptedException ex) {
                // The interrupt flag is restored and the method carries on with whatever the
                // reference holds at that moment, which is the empty initial list unless the
                // dialog has already finished.
                Thread.currentThread().interrupt();
            }
        }

        return buildResult(selectedFilesRef.get(), maxCount, type, accept, extensions);
    }

    /**
     * The same list instance is stored under several keys, so localIds, tempFilePaths, urls and
     * uploadedUrls always match, as do tempFiles and files.
     */
    private Map<String, Object> buildResult(List<File> files, int maxCount, String type, String accept, List<String> extensions) {
        if (files == null || files.isEmpty()) {
            return emptyResult(type, maxCount, accept, extensions);
        }
        // A non-positive maxCount means no cap. Example: five files with maxCount 3 give a limit
        // of 3, and the last two are neither listed nor uploaded; with maxCount 0 all five go
        // through.
        int limit = maxCount <= 0 ? files.size() : Math.min(files.size(), maxCount);
        // Both flags start true and are cleared by the first non-video name or failed upload; at
        // least one file is always processed here, so a true value never rests on an empty list.
        boolean allVideo = true;
        boolean allUploaded = true;

        List<String> uploadedUrls = new ArrayList<>();
        List<String> localUris = new ArrayList<>();
        List<String> uuids = new ArrayList<>();
        List<Map<String, Object>> tempFiles = new ArrayList<>();

        for (int i = 0; i < limit; i++) {
            File f = files.get(i);
            String uri = f.toURI().toString();
            localUris.add(uri);

            String name = StringUtils.defaultString(f.getName()).toLowerCase(Locale.ROOT);
            if (!isVideoFileName(name)) {
                allVideo = false;
            }

            String extension = fileExtension(f.getName());
            String apiFileType = resolveUploadApiFileType(f, type, accept);
            UploadFileInfor uploaded = uploadSelectedFile(f, extension, apiFileType);
            String fullUrl = uploaded == null ? "" : StringUtils.trimToEmpty(uploaded.getFullUrlName());
            String uuid = uploaded == null ? "" : StringUtils.trimToEmpty(uploaded.getFilename());
            // A blank URL counts as a failed upload: the file still appears in tempFiles and
            // localUris, but its URL and uuid are left out, so uuids lines up index by index with
            // uploadedUrls and not with localUris.
            if (StringUtils.isBlank(fullUrl)) {
                allUploaded = false;
            } else {
                uploadedUrls.add(fullUrl);
                uuids.add(uuid);
            }

            Map<String, Object> file = new LinkedHashMap<>();
            file.put("name", f.getName());
            file.put("path", f.getAbsolutePath());
            file.put("uri", uri);
            file.put("localUri", uri);
            file.put("size", f.length());
            file.put("extension", extension);
            file.put("fileType", apiFileType);
            file.put("uuid", uuid);
            file.put("url", fullUrl);
            file.put("serverUrl", fullUrl);
            file.put("fullUrlName", fullUrl);
            file.put("uploaded", StringUtils.isNotBlank(fullUrl));
            tempFiles.add(file);
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("localIds", uploadedUrls);
        out.put("tempFilePaths", uploadedUrls);
        out.put("urls", uploadedUrls);
        out.put("uploadedUrls", uploadedUrls);
        out.put("uuids", uuids);
        out.put("localFilePaths", localUris);
        out.put("localUris", localUris);
        out.put("tempFiles", tempFiles);
        out.put("files", tempFiles);
        // count and selectedCount give successful uploads, while selectedLocalCount gives every
        // file within the limit. Example: three files with one failed upload give 2, 2 and 3.
        out.put("count", uploadedUrls.size());
        out.put("selectedCount", uploadedUrls.size());
        out.put("selectedLocalCount", localUris.size());
        out.put("maxCount", maxCount <= 0 ? 0 : maxCount);
        out.put("type", StringUtils.defaultString(type));
        out.put("accept", StringUtils.defaultString(accept));
        out.put("extensions", normalizeExtensions(extensions));
        // The video flag is emitted under both spellings.
        out.put("isVideo", String.valueOf(allVideo));
        out.put("isVedio", String.valueOf(allVideo));
        // One failed upload makes these false, even when the other uploads succeeded.
        out.put("success", allUploaded);
        out.put("uploaded", allUploaded);
        return out;
    }

    private Map<String, Object> emptyResult() {
        return emptyResult("", 1, "", List.of());
    }

    /**
     * Uses the same keys as buildResult, so callers read one shape whether or not anything was
     * chosen.
     */
    private Map<String, Object> emptyResult(String type, int maxCount, String accept, List<String> extensions) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("localIds", List.of());
        out.put("tempFilePaths", List.of());
        out.put("urls", List.of());
        out.put("uploadedUrls", List.of());
        out.put("uuids", List.of());
        out.put("localFilePaths", List.of());
        out.put("localUris", List.of());
        out.put("tempFiles", List.of());
        out.put("files", List.of());
        out.put("count", 0);
        out.put("selectedCount", 0);
        out.put("selectedLocalCount", 0);
        out.put("maxCount", maxCount <= 0 ? 0 : maxCount);
        out.put("type", StringUtils.defaultString(type));
        out.put("accept", StringUtils.defaultString(accept));
        out.put("extensions", normalizeExtensions(extensions));
        out.put("isVideo", "false");
        out.put("isVedio", "false");
        out.put("success", false);
        out.put("uploaded", false);
        return out;
    }

    /**
     * Returns null without uploading when the file is null or not a regular file, such as a
     * directory or a path removed after the dialog closed. A blank extension, as for a name with
     * no dot, falls back to apiFileType, which resolveUploadApiFileType never leaves blank.
     */
    private UploadFileInfor uploadSelectedFile(File file, String extension, String apiFileType) {
        if (file == null || !file.isFile()) {
            return null;
        }
        String safeExtension = StringUtils.defaultIfBlank(extension, apiFileType);
        logger.info("[BRIDGE_TRACE][MediaSelect] upload request name={} size={} fileType={}",
                file.getName(), file.length(), apiFileType);
        UploadFileInfor uploaded = BelieveAPI.uploadFile(file.getAbsolutePath(), safeExtension, apiFileType);
        logger.info("[BRIDGE_TRACE][MediaSelect] upload response name={} success={} filename={} fullUrl={}",
                file.getName(),
                uploaded != null && StringUtils.isNotBlank(uploaded.getFullUrlName()),
                uploaded == null ? "" : uploaded.getFilename(),
                uploaded == null ? "" : uploaded.getFullUrlName());
        return uploaded;
    }

    /**
     * The file's own name wins: a known video or image suffix settles the type. Otherwise keywords
     * in type and accept decide, and failing those the extension or the word file is used.
     * Example: report.pdf with type photo resolves to image, and notes, with no dot and empty
     * selectors, resolves to file.
     */
    private String resolveUploadApiFileType(File file, String type, String accept) {
        String name = file == null ? "" : StringUtils.defaultString(file.getName()).toLowerCase(Locale.ROOT);
        String extension = fileExtension(name);
        if (isVideoFileName(name)) {
            return "video";
        }
        if (isImageFileName(name)) {
            return "image";
        }
        // Joining the two strings lets one contains check search both; video is tested first, so a
        // selector holding both video and image resolves to video.
        String selector = (StringUtils.defaultString(type) + "," + StringUtils.defaultString(accept)).toLowerCase(Locale.ROOT);
        if (selector.contains("video")) {
            return "video";
        }
        if (selector.contains("image") || selector.contains("camera") || selector.contains("photo")) {
            return "image";
        }
        return StringUtils.defaultIfBlank(extension, "file");
    }

    private boolean isImageFileName(String name) {
        String lower = StringUtils.defaultString(name).toLowerCase(Locale.ROOT);
        return lower.endsWith(".png")
                || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg")
                || lower.endsWith(".gif")
                || lower.endsWith(".bmp")
                || lower.endsWith(".webp");
    }

    private boolean isVideoFileName(String name) {
        String lower = StringUtils.defaultString(name).toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp4")
                || lower.endsWith(".mov")
                || lower.endsWith(".m4v")
                || lower.endsWith(".avi")
                || lower.endsWith(".mkv")
                || lower.endsWith(".webm")
                || lower.endsWith(".3gp");
    }

    /**
     * Stops at the first source that applies: explicit extensions, then patterns derived from
     * accept, then type keywords, then All Files alone. The explicit, accept and document branches
     * add All Files as a second choice; the video and image branches offer only their own
     * patterns.
     */
    private void applyFilters(FileChooser chooser, String type, String accept, List<String> extensions) {
        List<String> normalizedExt = normalizeExtensions(extensions);
        if (!normalizedExt.isEmpty()) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Accepted Files", normalizedExt));
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
            return;
        }

        List<String> acceptDerived = parseAcceptToExtensions(accept);
        if (!acceptDerived.isEmpty()) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Accepted Files", acceptDerived));
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
            return;
        }

        String t = StringUtils.defaultString(type).toLowerCase(Locale.ROOT);
        // These are substring checks tried in this order, so a type such as photo_upload lands in
        // the image branch before the document test sees upload.
        if (t.contains("record") || t.contains("video")) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "Video Files", "*.mp4", "*.mov", "*.m4v", "*.avi", "*.mkv", "*.webm"
            ));
            return;
        }
        if (t.contains("image") || t.contains("camera") || t.contains("photo")) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "Image Files", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp", "*.webp"
            ));
            return;
        }
        if (t.contains("file") || t.contains("doc") || t.contains("document") || t.contains("upload")) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "Documents", "*.pdf", "*.doc", "*.docx", "*.xls", "*.xlsx", "*.ppt", "*.pptx", "*.txt", "*.csv"
            ));
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
            return;
        }

        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
    }

    /**
     * Turns each entry into a glob and drops blanks and duplicates, keeping first-seen order.
     * Example: [".MP4", "mp4", "*", " "] becomes ["*.mp4", "*.*"].
     */
    private List<String> normalizeExtensions(List<String> extensions) {
        if (extensions == null || extensions.isEmpty()) {
            return List.of();
        }
        Set<String> out = new LinkedHashSet<>();
        for (String item : extensions) {
            String normalized = normalizeExtensionToken(item);
            if (StringUtils.isNotBlank(normalized)) {
                out.add(normalized);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Accepts dotted suffixes, MIME types and bare extensions mixed in one comma-separated string,
     * and yields globs without duplicates in first-seen order.
     */
    private List<String> parseAcceptToExtensions(String accept) {
        if (StringUtils.isBlank(accept)) {
            return List.of();
        }
        Set<String> out = new LinkedHashSet<>();
        String[] tokens = accept.split(",");
        for (String token : tokens) {
            String raw = StringUtils.trimToEmpty(token).toLowerCase(Locale.ROOT);
            if (raw.isBlank()) {
                continue;
            }
            if (raw.startsWith(".")) {
                out.add("*" + raw);
                continue;
            }
            if (raw.equals("image/*")) {
                out.add("*.png");
                out.add("*.jpg");
                out.add("*.jpeg");
                out.add("*.gif");
                out.add("*.bmp");
                out.add("*.webp");
                continue;
            }
            if (raw.equals("video/*")) {
                out.add("*.mp4");
                out.add("*.mov");
                out.add("*.m4v");
                out.add("*.avi");
                out.add("*.mkv");
                out.add("*.webm");
                continue;
            }
            if (raw.equals("*/*")) {
                out.add("*.*");
                continue;
            }
            if (raw.contains("/")) {
                String subtype = raw.substring(raw.indexOf('/') + 1);
                if (!subtype.isBlank() && !subtype.contains("*")) {
                    out.add("*." + subtype.replace("+xml", "").replace("x-", ""));
                }
                continue;
            }
            String normalized = normalizeExtensionToken(raw);
            if (StringUtils.isNotBlank(normalized)) {
                out.add(normalized);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Returns one lowercased glob. Example: JPG gives *.jpg, .png gives *.png, * or *.* gives *.*,
     * and a blank or null token gives an empty string that callers drop.
     */
    private String normalizeExtensionToken(String token) {
        String raw = StringUtils.trimToEmpty(token);
        if (raw.isBlank()) {
            return "";
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        if (lower.equals("*") || lower.equals("*.*")) {
            return "*.*";
        }
        if (lower.startsWith("*.")) {
            return lower;
        }
        if (lower.startsWith(".")) {
            return "*" + lower;
        }
        if (lower.startsWith("*")) {
            return lower;
        }
        return "*." + lower;
    }

    /**
     * Takes the text after the last dot, lowercased. Example: Clip.TAR.GZ gives gz; a name with no
     * dot, or one ending in a dot, gives an empty string.
     */
    private String fileExtension(String name) {
        String n = StringUtils.defaultString(name);
        int idx = n.lastIndexOf('.');
        if (idx < 0 || idx == n.length() - 1) {
            return "";
        }
        return n.substring(idx + 1).toLowerCase(Locale.ROOT);
    }
}
