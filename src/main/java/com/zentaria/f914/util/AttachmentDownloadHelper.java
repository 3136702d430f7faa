/*
 * Downloads or opens chat attachments given as web URLs or local file: URLs, decrypting files with
 * encrypted or Office extensions through EncryptedAttachmentCodec and stamping a tiled text
 * watermark onto saved images and PDFs. Both public entry points show a LoadingDialog, do the
 * network and file work in a JavaFX Task on a daemon thread, and react in the task's success and
 * failure callbacks on the FX thread. Saved files pass through applyDownloadWatermarkIfNeeded,
 * which rewrites an image first and then a PDF, each written to a temp file that is moved over the
 * original. A PDF password can be passed in or asked for through a blocking dialog. The only
 * mutable shared state is the volatile flag that enables that dialog.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AttachmentDownloadHelper {
    private static final Logger logger = LoggerFactory.getLogger(AttachmentDownloadHelper.class);

    /**
     * Matches only http or https URLs whose last extension is an encrypted form, and it tests the
     * whole URL, so a query string after the extension (name.pdfe?v=2) makes it fail.
     */
    private static final String ENCRYPTED_DOC_REGEX = "(?i)^https?://.*\\.(txte|docxe|pdfe|pptxe|ppte|xlsxe|xlse|doce)$";
    /**
     * Tested against a bare file name rather than a URL; it includes the encrypted extensions too,
     * although names built by resolveDownloadFileName already have their trailing e removed.
     */
    private static final String OFFICE_DOC_REGEX = "(?i)^.*\\.(doc|docx|ppt|pptx|xls|xlsx|doce|docxe|pptxe|ppte|xlsxe|xlse)$";
    /**
     * Drives shouldUseOfficeWatermarkPreview; unlike the Office pattern it also accepts pdf and
     * pdfe, so PDFs go to the in-app preview.
     */
    private static final String PREVIEW_DOC_REGEX = "(?i)^.*\\.(doc|docx|ppt|pptx|xls|xlsx|pdf|doce|docxe|pptxe|ppte|xlsxe|xlse|pdfe)$";
    /**
     * Case-insensitive and wider than isSupportedImageFile: webp and heic count as images here but
     * are never rewritten with a watermark.
     */
    private static final String IMAGE_REGEX = "(?i)^.*\\.(png|jpg|jpeg|gif|bmp|webp|heic)$";
    /**
     * Multiplier from PDF page units to overlay pixels: a 612 by 792 page rasterizes to a 1275 by
     * 1650 image, and the 18 point font becomes 37.5 px.
     */
    private static final float PDF_WATERMARK_RENDER_SCALE = 2.0833333f;
    /**
     * RGB parts of the watermark color shared by the PDF overlay and the image watermark;
     * resolveAndroidWatermarkColor adds the alpha separately.
     */
    private static final int ANDROID_WATERMARK_RED = 0xD3;
    private static final int ANDROID_WATERMARK_GREEN = 0xB2;
    private static final int ANDROID_WATERMARK_BLUE = 0x82;
    /**
     * Opacity of the PDF overlay text, applied as an AlphaComposite, about 0.35; the color itself
     * is drawn fully opaque.
     */
    private static final float PDF_WATERMARK_ALPHA = 89f / 255f;
    private static final int PDF_WATERMARK_FONT_SIZE = 18;
    /**
     * Built during class initialization; it must stay below the logger field because
     * resolvePdfWatermarkFont logs from its catch block and would see a null logger if declared
     * first.
     */
    private static final Font PDF_WATERMARK_FONT = resolvePdfWatermarkFont();

    /**
     * Alpha out of 255 baked into the image watermark color, since image drawing uses no
     * composite.
     */
    private static final int IMAGE_WATERMARK_ALPHA = 120;
    private static final int IMAGE_WATERMARK_MIN_FONT_SIZE = 18;
    /**
     * Images whose shorter side is under 240 px take a font between 10 and 18 px instead of the 18
     * px floor.
     */
    private static final int IMAGE_WATERMARK_TINY_MIN_FONT_SIZE = 10;
    private static final int IMAGE_WATERMARK_TINY_IMAGE_SIDE = 240;
    private static final float IMAGE_WATERMARK_FONT_DIVISOR = 22f;
    /**
     * Upper bounds on rows; resolveImageWatermarkLayout may lower them further for short images.
     */
    private static final int IMAGE_WATERMARK_LANDSCAPE_ROWS = 3;
    private static final int IMAGE_WATERMARK_PORTRAIT_ROWS = 6;
    /**
     * Starting column count; the layout removes columns while their gaps would be narrower than
     * two font sizes.
     */
    private static final int IMAGE_WATERMARK_MAX_COLUMNS = 3;
    /**
     * Volatile because the test hook may set it on one thread while download tasks read it on
     * worker threads.
     */
    private static volatile boolean pdfPasswordPromptEnabled = true;

    private AttachmentDownloadHelper() {
    }

    public static boolean isEncryptedDocumentUrl(String fileUrl) {
        // `.txte`, `.pdfe`, `.docxe`, `.pptxe`, `.ppte`, `.xlsxe`, `.xlse`, `.doce` are remote-only
        // "encrypted attachment" formats.
        return fileUrl != null && fileUrl.matches(ENCRYPTED_DOC_REGEX);
    }

    public static boolean isLikelyImageReference(String urlOrPath) {
        return isLikelyImageReference(urlOrPath, null);
    }

    /**
     * Returns true when the hint is an image MIME type or names a file with an image extension,
     * and otherwise judges the URL or path itself; a null or blank hint just falls through to the
     * URL check.
     */
    public static boolean isLikelyImageReference(String urlOrPath, String typeOrNameHint) {
        String hint = StringUtils.trimToEmpty(typeOrNameHint);
        if (StringUtils.startsWithIgnoreCase(hint, "image/")) {
            return true;
        }
        if (hasImageExtension(hint)) {
            return true;
        }
        return hasImageExtension(urlOrPath);
    }

    /**
     * Uses the preferred name, else the last URL segment, else "attachment", then cuts any query
     * or fragment, drops the trailing e of an encrypted extension and replaces illegal characters.
     * A blank preferred name and a URL ending in /files/report.docxe?v=2 yield report.docx.
     */
    public static String resolveDownloadFileName(String fileUrl, String preferredName) {
        String candidate = preferredName;
        if (candidate == null || candidate.isBlank()) {
            candidate = extractFileNameFromUrl(fileUrl);
        }
        if (candidate == null || candidate.isBlank()) {
            candidate = "attachment";
        }
        return sanitizeFileName(normalizeEncryptedFileName(stripQueryAndFragment(candidate)));
    }

    /**
     * Home directory lookup falls back from user.home to USERPROFILE, then to HOMEDRIVE joined
     * with HOMEPATH (used only when both are set), then to the working directory; the result is
     * always a Downloads folder under it.
     */
    public static Path resolveDefaultDownloadDirectory() {
        String userHome = StringUtils.trimToEmpty(System.getProperty("user.home"));
        if (StringUtils.isBlank(userHome)) {
            userHome = StringUtils.trimToEmpty(System.getenv("USERPROFILE"));
        }
        if (StringUtils.isBlank(userHome)) {
            String drive = StringUtils.trimToEmpty(System.getenv("HOMEDRIVE"));
            String path = StringUtils.trimToEmpty(System.getenv("HOMEPATH"));
            if (StringUtils.isNotBlank(drive) && StringUtils.isNotBlank(path)) {
                userHome = drive + path;
            }
        }
        if (StringUtils.isBlank(userHome)) {
            userHome = StringUtils.trimToEmpty(System.getProperty("user.dir"));
        }
        // When every source is blank, Paths.get("", "Downloads") is relative and toAbsolutePath
        // anchors it at the process working directory; the folder is not created here.
        return Paths.get(userHome, "Downloads").toAbsolutePath().normalize();
    }

    public static void downloadToDefaultDirectory(String fileUrl, String preferredName) {
        downloadToDefaultDirectory(fileUrl, preferredName, null, null);
    }

    public static void openFromMediaServer(String fileUrl, String preferredName) {
        openFromMediaServer(fileUrl, preferredName, null, null, null);
    }

    /**
     * Convenience overload that always allows the PDF password prompt.
     */
    public static void openFromMediaServer(String fileUrl,
                                           String preferredName,
                                           AttachmentDownloadReportContext reportContext,
                                           Window captureWindow,
                                           String watermarkText) {
        openFromMediaServer(fileUrl, preferredName, reportContext, captureWindow, watermarkText, true);
    }

    /**
     * Files whose resolved name is an Office or PDF type go straight to
     * FileAddWatermark.clickImage and return at once; everything else is downloaded into a temp
     * folder on a background task and handed to previewLocalDocument on success.
     */
    public static void openFromMediaServer(String fileUrl,
                                           String preferredName,
                                           AttachmentDownloadReportContext reportContext,
                                           Window captureWindow,
                                           String watermarkText,
                                           boolean allowPasswordPrompt) {
        BrowserUtils.traceWebViewBridge(
                "BRIDGE_FLOW",
                "attachment.open.enter",
                "url=" + StringUtils.defaultString(fileUrl)
                        + ", preferredName=" + StringUtils.defaultString(preferredName));
        // Decided on the resolved name, where an encrypted extension already reads as its plain
        // form, so a .pdfe URL takes this branch but a .txte URL (resolved to .txt) does not.
        if (shouldUseOfficeWatermarkPreview(fileUrl, preferredName)) {
            BrowserUtils.traceWebViewBridge(
                    "BRIDGE_FLOW",
                    "attachment.open.branch",
                    "mode=office_watermark_preview");
            // Dark only when the style mode is exactly "dark"; any other value, including null,
            // previews in light mode.
            boolean darkMode = "dark".equals(BelieveManager.getSessionManager().getStyleMode());
            // A blank or null argument falls back to the default watermark text, and the result
            // stays null when that default is blank as well.
            String effectiveWatermarkText = StringUtils.defaultIfBlank(
                    StringUtils.trimToNull(watermarkText),
                    StringUtils.trimToNull(FileAddWatermark.resolveDefaultWatermarkText()));
            FileAddWatermark.clickImage(
                    fileUrl,
                    darkMode,
                    preferredName,
                    reportContext,
                    effectiveWatermarkText,
                    captureWindow,
                    allowPasswordPrompt
            );
            return;
        }

        String progressDesc = BelieveManager.getI18nUtil().get("progress.Loading");
        // Any style mode other than exactly "light" gives the dark loading dialog.
        LoadingDialog.Theme theme = "light".equals(BelieveManager.getSessionManager().getStyleMode())
                ? LoadingDialog.Theme.LIGHT
                : LoadingDialog.Theme.DARK;
        LoadingDialog dialog = new LoadingDialog(
                BelieveManager.getSessionManager().getStageGlobal(),
                theme,
                progressDesc
        );
        dialog.setDetailMessage("Opening attachment from media server...");
        dialog.show();

        // call runs on the worker thread started at the end of this method, so it must not touch
        // JavaFX nodes; the progress and result reach the UI through the Task.
        Task<Path> openTask = new Task<>() {
            @Override
            protected Path call() throws Exception {
                // One fixed folder under the system temp directory, shared by every preview;
                // createDirectories is a no-op when it already exists.
                Path tempPreviewDir = Paths.get(System.getProperty("java.io.tmpdir"), "believe-media-preview");
                Files.createDirectories(tempPreviewDir);
                String targetName = resolveDownloadFileName(fileUrl, preferredName);
                boolean encryptedDocument = isEncryptedDocumentUrl(fileUrl);
                boolean officeDocument = shouldAttemptOfficeDecrypt(fileUrl, targetName);
                // Neither encrypted nor Office: the file is downloaded straight under its final
                // name and returned as is.
                if (!encryptedDocument && !officeDocument) {
                    return FileDownloader.downloadFile(
                            fileUrl,
                            tempPreviewDir,
                            targetName,
                            (p, t) -> {
                                if (t > 0) {
                                    updateProgress(p, t);
                                }
                            }
                    );
                }

                // The raw file is saved under the name taken from the URL, and the codec receives
                // the resolved name separately, so for notes.txte the download is notes.txte and
                // the target name is notes.txt.
                String sourceFileName = sanitizeFileName(extractFileNameFromUrl(fileUrl));
                Path downloadedFile = FileDownloader.downloadFile(
                        fileUrl,
                        tempPreviewDir,
                        sourceFileName,
                        (p, t) -> {
                            if (t > 0) {
                                updateProgress(p, t);
                            }
                        }
                );
                // The last argument is true for Office files without an encrypted extension and
                // false for encrypted-extension URLs; which path comes back is decided by the
                // codec.
                return EncryptedAttachmentCodec.decryptDownloadedFileOrKeepOriginal(
                        downloadedFile,
                        targetName,
                        !encryptedDocument
                );
            }
        };

        // Bound before the thread starts so the dialog tracks progress from the first update.
        dialog.bindProgress(openTask);
        // Task state callbacks run on the FX application thread, so closing the dialog and opening
        // the preview are done there.
        openTask.setOnSucceeded(event -> {
            dialog.close();
            Path openedFile = openTask.getValue();
            logger.info("[ATTACHMENT_OPEN] success path={} url={}", openedFile, fileUrl);
            BrowserUtils.traceWebViewBridge(
                    "BRIDGE_FLOW",
                    "attachment.open.success",
                    "url=" + StringUtils.defaultString(fileUrl) + ", path=" + String.valueOf(openedFile));
            // Receives the caller's watermarkText unchanged, not the default used by the Office
            // preview branch.
            FileAddWatermark.previewLocalDocument(
                    openedFile,
                    "dark".equals(BelieveManager.getSessionManager().getStyleMode()),
                    preferredName,
                    reportContext,
                    watermarkText,
                    captureWindow
            );
        });
        // Any exception thrown in call, including download or decrypt errors, ends up here; the
        // user sees a fixed message while the logger keeps the exception.
        openTask.setOnFailed(event -> {
            dialog.close();
            Throwable ex = openTask.getException();
            logger.error("[ATTACHMENT_OPEN] failed url={} preferredName={}", fileUrl, preferredName, ex);
            BrowserUtils.traceWebViewBridge(
                    "BRIDGE_FLOW",
                    "attachment.open.failed",
                    "url=" + StringUtils.defaultString(fileUrl)
                            + ", ex=" + (ex == null ? "unknown" : ex.getClass().getSimpleName()));
            PromptBox.showNotification(
                    BelieveManager.getSessionManager().getStageGlobal(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    "Document failed to open.",
                    true,
                    320,
                    80
            );
        });

        // Daemon thread, so a running transfer does not keep the JVM alive at exit.
        Thread thread = new Thread(openTask, "attachment-open-media-server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Forwards with no watermark text and no PDF password.
     */
    public static void downloadToDefaultDirectory(String fileUrl,
                                                  String preferredName,
                                                  AttachmentDownloadReportContext reportContext,
                                                  javafx.stage.Window captureWindow) {
        downloadToDefaultDirectory(fileUrl, preferredName, reportContext, captureWindow, null, null);
    }

    /**
     * Forwards with no PDF password, so a protected PDF can only be watermarked through the
     * prompt.
     */
    public static void downloadToDefaultDirectory(String fileUrl,
                                                  String preferredName,
                                                  AttachmentDownloadReportContext reportContext,
                                                  javafx.stage.Window captureWindow,
                                                  String watermarkText) {
        downloadToDefaultDirectory(fileUrl, preferredName, reportContext, captureWindow, watermarkText, null);
    }

    /**
     * Saves into the user's Downloads folder: file: URLs are copied, remote files are downloaded
     * (and decrypted for encrypted or Office names), and the result is watermarked before success
     * is reported. On success it may send an audit report and screenshot, then shows a
     * notification whose action opens the folder.
     */
    public static void downloadToDefaultDirectory(String fileUrl,
                                                  String preferredName,
                                                  AttachmentDownloadReportContext reportContext,
                                                  javafx.stage.Window captureWindow,
                                                  String watermarkText,
                                                  String pdfPassword) {
        String progressDesc = BelieveManager.getI18nUtil().get("progress.Loading");
        LoadingDialog.Theme theme = "light".equals(BelieveManager.getSessionManager().getStyleMode())
                ? LoadingDialog.Theme.LIGHT
                : LoadingDialog.Theme.DARK;
        LoadingDialog dialog = new LoadingDialog(
                BelieveManager.getSessionManager().getStageGlobal(),
                theme,
                progressDesc
        );
        // Chooses only the wording of the dialog detail; the actual path is decided again inside
        // the task.
        dialog.setDetailMessage(resolveDownloadDetail(fileUrl));
        dialog.show();

        Task<Path> downloadTask = new Task<>() {
            @Override
            protected Path call() throws Exception {
                // Resolved on the worker thread at run time, so a change to the home directory
                // properties between calls is picked up.
                Path downloadDir = resolveDefaultDownloadDirectory();
                // Local files skip FileDownloader and decryption but still get the watermark pass.
                if (isLocalFileUrl(fileUrl)) {
                    updateMessage("local_copy");
                    Path localCopy = copyLocalFileToDirectory(fileUrl, downloadDir, preferredName);
                    return applyDownloadWatermarkIfNeeded(localCopy, watermarkText, pdfPassword);
                }
                String targetName = resolveDownloadFileName(fileUrl, preferredName);
                boolean encryptedDocument = isEncryptedDocumentUrl(fileUrl);
                logger.info(
                        "[ATTACHMENT_DOWNLOAD] start url={} preferredName={} targetName={} encrypted={} saveDir={}",
                        fileUrl,
                        preferredName,
                        targetName,
                        encryptedDocument,
                        downloadDir
                );
                // Office detection uses the resolved target name, so a preferred name with an
                // Office extension also routes the download through the codec.
                boolean officeDocument = shouldAttemptOfficeDecrypt(fileUrl, targetName);
                if (!encryptedDocument && !officeDocument) {
                    updateMessage("direct_download");
                    Path downloadedFile = FileDownloader.downloadFile(
                            fileUrl,
                            downloadDir,
                            targetName,
                            (p, t) -> {
                                if (t > 0) {
                                    // Only report progress when the server provides a content length.
                                    updateProgress(p, t);
                                }
                            }
                    );
                    return applyDownloadWatermarkIfNeeded(downloadedFile, watermarkText, pdfPassword);
                }

                // These messages are short tokens rather than user text; the encrypted flag picks
                // between the two.
                updateMessage(encryptedDocument ? "encrypted_download" : "office_download");
                String sourceFileName = sanitizeFileName(extractFileNameFromUrl(fileUrl));
                Path downloadedFile = FileDownloader.downloadFile(
                        fileUrl,
                        downloadDir,
                        sourceFileName,
                        (p, t) -> {
                            if (t > 0) {
                                updateProgress(p, t);
                            }
                        }
                );
                // The codec returns either the decrypted file under targetName or the original
                // download; the watermark pass works on whichever comes back.
                Path decrypted = EncryptedAttachmentCodec.decryptDownloadedFileOrKeepOriginal(
                        downloadedFile,
                        targetName,
                        !encryptedDocument
                );
                return applyDownloadWatermarkIfNeeded(decrypted, watermarkText, pdfPassword);
            }
        };

        // Bound before the thread starts so no progress or message update is missed.
        dialog.bindProgress(downloadTask);

        // Runs on the FX thread; the saved path is the file after any decryption and watermarking.
        downloadTask.setOnSucceeded(event -> {
            dialog.close();
            Path savedFile = downloadTask.getValue();
            logger.info("[ATTACHMENT_DOWNLOAD] success path={} url={} mode={}",
                    savedFile,
                    fileUrl,
                    resolveDownloadMode(fileUrl, preferredName));

            // Reporting happens only when a context is given and enabled; both calls get the final
            // saved path.
            if (reportContext != null && reportContext.isEnabled()) {
                BelieveAPI.sendMediaAuditDownloadAsync(reportContext, fileUrl, savedFile);
                ChatDownloadScreenshotReporter.report(captureWindow, reportContext, savedFile);
            }

            // Uses the overload with a click action, which opens the folder holding the saved
            // file.
            PromptBox.showNotification(
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("download.downloadSuccess") + " " + BelieveManager.getI18nUtil().get("download.openFolderHint"),
                    true,
                    320,
                    80,
                    () -> openParentFolder(savedFile)
            );
        });

        // Any failure, including a missing PDF password or a watermark error, ends the download
        // here with the generic failure text.
        downloadTask.setOnFailed(event -> {
            dialog.close();
            Throwable ex = downloadTask.getException();
            logger.error(
                    "[ATTACHMENT_DOWNLOAD] failed url={} preferredName={} mode={}",
                    fileUrl,
                    preferredName,
                    resolveDownloadMode(fileUrl, preferredName),
                    ex
            );
            PromptBox.showNotification(
                    BelieveManager.getSessionManager().getStageGlobal(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("download.downloadFail"),
                    true,
                    320,
                    80
            );
        });

        // Daemon thread, so an unfinished download does not block application exit.
        Thread thread = new Thread(downloadTask, "attachment-download");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Case-insensitive prefix test, so FILE: and file: both take the local copy path.
     */
    private static boolean isLocalFileUrl(String fileUrl) {
        return fileUrl != null && fileUrl.toLowerCase().startsWith("file:");
    }

    /**
     * Copies a local file into the download folder without overwriting: if report.pdf exists the
     * copy becomes report (1).pdf, then report (2).pdf, and so on.
     */
    private static Path copyLocalFileToDirectory(String fileUrl, Path downloadDir, String preferredName) throws Exception {
        Path source = Paths.get(URI.create(fileUrl));
        if (!Files.exists(source)) {
            throw new FileNotFoundException("Local file not found: " + source);
        }
        Files.createDirectories(downloadDir);
        // The name argument is never blank here, so resolveDownloadFileName uses it and only
        // strips, normalizes and sanitizes it.
        String targetName = resolveDownloadFileName(source.toUri().toString(),
                preferredName != null && !preferredName.isBlank() ? preferredName : source.getFileName().toString());
        Path target = downloadDir.resolve(targetName).normalize();
        int counter = 1;
        // Base and extension are split from the original name on each pass, so suffixes do not
        // pile up; a name whose only dot is first, such as .env, gets .env (1).
        while (Files.exists(target)) {
            int dotIndex = targetName.lastIndexOf('.');
            String base = dotIndex > 0 ? targetName.substring(0, dotIndex) : targetName;
            String ext = dotIndex > 0 ? targetName.substring(dotIndex) : "";
            target = downloadDir.resolve(base + " (" + counter + ")" + ext).normalize();
            counter++;
        }
        // Files.copy with no options fails if the target already exists, so an existing file is
        // never replaced.
        Files.copy(source, target);
        logger.info("[ATTACHMENT_DOWNLOAD] local_copy success source={} target={}", source, target);
        return target;
    }

    /**
     * Picks the loading dialog detail text; only encrypted-extension URLs get the decrypting
     * wording.
     */
    private static String resolveDownloadDetail(String fileUrl) {
        if (isEncryptedDocumentUrl(fileUrl)) {
            return "Downloading and decrypting attachment...";
        }
        if (shouldAttemptOfficeDecrypt(fileUrl, extractFileNameFromUrl(fileUrl))) {
            return "Downloading attachment...";
        }
        return "Downloading attachment...";
    }

    /**
     * Produces a label used only in log lines, using the same checks as the download task.
     */
    private static String resolveDownloadMode(String fileUrl, String preferredName) {
        if (isEncryptedDocumentUrl(fileUrl)) {
            return "encrypted_decrypted";
        }
        if (shouldAttemptOfficeDecrypt(fileUrl, resolveDownloadFileName(fileUrl, preferredName))) {
            return "office_try_decrypt";
        }
        return "direct";
    }

    /**
     * Returns the text after the last slash once the query and fragment are cut; when the URL ends
     * with a slash, or has none, the whole trimmed string comes back. Null or blank input gives an
     * empty string.
     */
    private static String extractFileNameFromUrl(String fileUrl) {
        if (fileUrl == null || fileUrl.isBlank()) {
            return "";
        }
        String normalized = stripQueryAndFragment(fileUrl);
        int slashIndex = normalized.lastIndexOf('/');
        if (slashIndex >= 0 && slashIndex + 1 < normalized.length()) {
            return normalized.substring(slashIndex + 1);
        }
        return normalized;
    }

    /**
     * Strips the query and fragment first, so photo.png?size=large still counts as an image; null
     * or blank is false.
     */
    private static boolean hasImageExtension(String value) {
        String normalized = stripQueryAndFragment(value);
        return StringUtils.isNotBlank(normalized) && normalized.matches(IMAGE_REGEX);
    }

    /**
     * Trims, then cuts at whichever of ? or # comes first: a/b.pdf#p=2?x becomes a/b.pdf. Null
     * gives an empty string.
     */
    private static String stripQueryAndFragment(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        int queryIndex = normalized.indexOf('?');
        int fragmentIndex = normalized.indexOf('#');
        int endIndex = normalized.length();
        if (queryIndex >= 0) {
            endIndex = Math.min(endIndex, queryIndex);
        }
        if (fragmentIndex >= 0) {
            endIndex = Math.min(endIndex, fragmentIndex);
        }
        return normalized.substring(0, endIndex);
    }

    /**
     * A name with no dot or ending in a dot is returned unchanged; the case of the remaining
     * extension is kept, so notes.TXTE becomes notes.TXT.
     */
    private static String normalizeEncryptedFileName(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex == fileName.length() - 1) {
            return fileName;
        }

        String baseName = fileName.substring(0, dotIndex);
        String extension = fileName.substring(dotIndex + 1);
        if (isEncryptedExtension(extension)) {
            // Save the decoded file as `.txt`, `.docx`, `.pdf`, etc by stripping the trailing `e`.
            extension = extension.substring(0, extension.length() - 1);
            return baseName + "." + extension;
        }
        return fileName;
    }

    /**
     * Case-insensitive match against the same eight extensions as the encrypted-URL pattern.
     */
    private static boolean isEncryptedExtension(String extension) {
        return "txte".equalsIgnoreCase(extension)
                || "docxe".equalsIgnoreCase(extension)
                || "pdfe".equalsIgnoreCase(extension)
                || "pptxe".equalsIgnoreCase(extension)
                || "ppte".equalsIgnoreCase(extension)
                || "xlsxe".equalsIgnoreCase(extension)
                || "xlse".equalsIgnoreCase(extension)
                || "doce".equalsIgnoreCase(extension);
    }

    /**
     * Falls back to the URL's last segment when the name is blank, then requires an Office or
     * encrypted Office extension; pdf is not in that list.
     */
    private static boolean shouldAttemptOfficeDecrypt(String fileUrl, String fileName) {
        String candidate = fileName;
        if (candidate == null || candidate.isBlank()) {
            candidate = extractFileNameFromUrl(fileUrl);
        }
        return candidate != null && candidate.matches(OFFICE_DOC_REGEX);
    }

    /**
     * Package-private; tests the same resolved name that the download path would use, against the
     * preview pattern.
     */
    static boolean shouldUseOfficeWatermarkPreview(String fileUrl, String preferredName) {
        String resolvedName = resolveDownloadFileName(fileUrl, preferredName);
        return resolvedName != null && resolvedName.matches(PREVIEW_DOC_REGEX);
    }

    /**
     * Image watermarking runs first and returns the same path, then the PDF step checks the
     * extension, so at most one of them changes a file.
     */
    static Path applyDownloadWatermarkIfNeeded(Path savedFile, String watermarkText, String pdfPassword) {
        Path imageWatermarked = applyImageWatermarkIfNeeded(savedFile, watermarkText);
        return applyPdfWatermarkIfNeeded(imageWatermarked, watermarkText, pdfPassword);
    }

    /**
     * Replaces a png, jpg, jpeg, bmp or gif file in place with a watermarked copy; other types,
     * null or missing paths come back untouched, while a read or write failure throws and fails
     * the calling task.
     */
    static Path applyImageWatermarkIfNeeded(Path savedFile, String watermarkText) {
        if (savedFile == null || !Files.exists(savedFile) || !isSupportedImageFile(savedFile)) {
            return savedFile;
        }

        // Caller text, then the default watermark text, then the literal BELIEVE, so images are
        // always stamped even when no text is given.
        String effectiveWatermark = StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(watermarkText),
                StringUtils.defaultIfBlank(
                        StringUtils.trimToEmpty(FileAddWatermark.resolveDefaultWatermarkText()),
                        "BELIEVE"));
        if (StringUtils.isBlank(effectiveWatermark)) {
            return savedFile;
        }

        // The writer format follows the file extension, so a jpeg stays a jpg and anything
        // unmatched is written as png.
        String imageFormat = resolveImageWriteFormat(savedFile);
        Path tempFile = null;
        try {
            // ImageIO.read returns null when no installed reader recognizes the bytes, which is
            // turned into an error here.
            BufferedImage sourceImage = ImageIO.read(savedFile.toFile());
            if (sourceImage == null) {
                throw new IOException("Unsupported image content: " + savedFile);
            }
            BufferedImage watermarkedImage = createWatermarkedImage(sourceImage, effectiveWatermark);
            // The temp file sits in the same folder as the target so the original stays intact
            // until the new image is completely written.
            tempFile = Files.createTempFile(savedFile.getParent(), "believe-image-watermark-", "." + imageFormat);
            if (!ImageIO.write(watermarkedImage, imageFormat, tempFile.toFile())) {
                throw new IOException("No ImageIO writer for format: " + imageFormat);
            }
            Files.move(tempFile, savedFile, StandardCopyOption.REPLACE_EXISTING);
            logger.info("[ATTACHMENT_DOWNLOAD] apply image watermark success file={}", savedFile);
            return savedFile;
        } catch (Exception ex) {
            logger.warn("[ATTACHMENT_DOWNLOAD] apply image watermark failed file={}", savedFile, ex);
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ignored) {
                }
            }
            throw new RuntimeException("Failed to apply watermark to image.", ex);
        }
    }

    /**
     * Overlays a watermark on every page of a .pdf file in place; unlike images, a blank watermark
     * text leaves the PDF as is. A password is used to open the file and reapplied on save;
     * without one, an encrypted file triggers the prompt.
     */
    static Path applyPdfWatermarkIfNeeded(Path savedFile, String watermarkText, String pdfPassword) {
        if (savedFile == null || !Files.exists(savedFile)) {
            return savedFile;
        }

        String lowerName = savedFile.getFileName().toString().toLowerCase();
        if (!lowerName.endsWith(".pdf")) {
            return savedFile;
        }

        String effectiveWatermark = StringUtils.trimToEmpty(watermarkText);
        if (StringUtils.isBlank(effectiveWatermark)) {
            return savedFile;
        }

        Path tempFile = null;
        // The try block closes the document on every exit, including the early return for a
        // document with no pages.
        try (PDDocument document = loadPdfWithOptionalPassword(savedFile, pdfPassword)) {
            // Protection is restored only when a password was supplied, either by the caller or by
            // the prompt through recursion.
            boolean keepPasswordProtection = StringUtils.isNotBlank(StringUtils.trimToNull(pdfPassword));
            // Pages that share a media box size share one image object, so the overlay is rendered
            // and embedded once per size.
            Map<String, PDImageXObject> pageOverlayCache = new HashMap<>();
            // Makes the saved copy unencrypted unless reapplyPdfPasswordProtection later sets
            // protection again.
            document.setAllSecurityToBeRemoved(true);

            if (document.getNumberOfPages() <= 0) {
                return savedFile;
            }

            for (PDPage page : document.getPages()) {
                PDRectangle box = page.getMediaBox();
                // Pages without a media box are left unmarked.
                if (box == null) {
                    continue;
                }
                float width = box.getWidth();
                float height = box.getHeight();
                // Size key in hundredths of a unit, so a 612 by 792 page keys as 61200x79200 and
                // tiny float differences still share an entry.
                String overlayKey = Math.round(width * 100f) + "x" + Math.round(height * 100f);
                PDImageXObject pageOverlay = pageOverlayCache.get(overlayKey);
                if (pageOverlay == null) {
                    BufferedImage overlayImage = createPreviewMatchedWatermarkPage(
                            effectiveWatermark,
                            width,
                            height
                    );
                    // Embedded losslessly so the transparent parts of the ARGB overlay stay
                    // transparent on the page.
                    pageOverlay = LosslessFactory.createFromImage(document, overlayImage);
                    pageOverlayCache.put(overlayKey, pageOverlay);
                }
                // Appends after the existing page content with compression on, and the final flag
                // resets the graphics state so leftover transforms in the original content do not
                // move or scale the overlay.
                try (PDPageContentStream stream = new PDPageContentStream(
                        document,
                        page,
                        PDPageContentStream.AppendMode.APPEND,
                        true,
                        true)) {
                    // The overlay is stretched to the media box, from its origin, to cover the
                    // whole page.
                    stream.drawImage(pageOverlay, 0, 0, width, height);
                }
            }

            // Done after drawing and before saving so the saved file keeps the same user and owner
            // password.
            if (keepPasswordProtection) {
                reapplyPdfPasswordProtection(document, pdfPassword);
            }

            // Written to a temp file next to the target and moved over it, so a failed save leaves
            // the original PDF in place.
            tempFile = Files.createTempFile(savedFile.getParent(), "believe-pdf-watermark-", ".pdf");
            document.save(tempFile.toFile());
            Files.move(tempFile, savedFile, StandardCopyOption.REPLACE_EXISTING);
            return savedFile;
        } catch (InvalidPasswordException invalidPasswordException) {
            String promptedPassword = pdfPasswordPromptEnabled ? promptPdfPasswordForWatermark() : null;
            if (StringUtils.isNotBlank(promptedPassword)) {
                return applyPdfWatermarkIfNeeded(savedFile, watermarkText, promptedPassword);
            }
            logger.warn("[ATTACHMENT_DOWNLOAD] apply pdf watermark failed due to password protection file={}", savedFile);
            throw new RuntimeException("PDF password is required to download a watermarked file.", invalidPasswordException);
        } catch (Exception ex) {
            logger.warn("[ATTACHMENT_DOWNLOAD] apply pdf watermark failed file={}", savedFile, ex);
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ignore) {
                }
            }
            throw new RuntimeException("Failed to apply watermark to PDF.", ex);
        }
    }

    /**
     * Lets tests turn the password dialog off so an encrypted PDF fails at once instead of
     * blocking.
     */
    static void setPdfPasswordPromptEnabledForTest(boolean enabled) {
        pdfPasswordPromptEnabled = enabled;
    }

    /**
     * Uses one trimmed password as both owner and user password with default permissions; a blank
     * password leaves the document unprotected.
     */
    private static void reapplyPdfPasswordProtection(PDDocument document, String password) throws IOException {
        String normalizedPassword = StringUtils.trimToEmpty(password);
        if (StringUtils.isBlank(normalizedPassword)) {
            return;
        }
        // Clears the removal flag set while watermarking, otherwise saving would strip the new
        // protection too.
        document.setAllSecurityToBeRemoved(false);
        AccessPermission accessPermission = new AccessPermission();
        StandardProtectionPolicy protectionPolicy = new StandardProtectionPolicy(
                normalizedPassword,
                normalizedPassword,
                accessPermission);
        protectionPolicy.setEncryptionKeyLength(128);
        document.protect(protectionPolicy);
    }

    /**
     * A blank or null password loads the PDF without one; otherwise the trimmed password is passed
     * to the loader.
     */
    private static PDDocument loadPdfWithOptionalPassword(Path savedFile, String pdfPassword) throws Exception {
        String normalizedPassword = StringUtils.trimToEmpty(pdfPassword);
        if (StringUtils.isBlank(normalizedPassword)) {
            return Loader.loadPDF(savedFile.toFile());
        }
        return Loader.loadPDF(savedFile.toFile(), normalizedPassword);
    }

    /**
     * Shows a modal password dialog on the FX thread and blocks the caller until it closes;
     * returns the trimmed password, or null when cancelled, blank, interrupted or when JavaFX
     * cannot run the dialog.
     */
    private static String promptPdfPasswordForWatermark() {
        java.util.concurrent.atomic.AtomicReference<String> passwordRef = new java.util.concurrent.atomic.AtomicReference<>(null);
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // Every path through this runnable counts the latch down in finally, so the waiting thread
        // is released even if building the dialog throws.
        Runnable dialogTask = () -> {
            try {
                Dialog<String> dialog = new Dialog<>();
                dialog.initOwner(BelieveManager.getSessionManager().getStageGlobal());
                dialog.setTitle(BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"));
                dialog.setHeaderText("\u6b64\u6587\u4ef6\u5df2\u8a2d\u5bc6\u78bc\uff0c\u8acb\u8f38\u5165\u5bc6\u78bc\u5f8c\u4e0b\u8f09\u6d6e\u6c34\u5370\u7248\u672c");

                ButtonType confirmButtonType = new ButtonType("\u78ba\u8a8d", ButtonBar.ButtonData.OK_DONE);
                ButtonType cancelButtonType = new ButtonType("\u53d6\u6d88", ButtonBar.ButtonData.CANCEL_CLOSE);
                dialog.getDialogPane().getButtonTypes().addAll(confirmButtonType, cancelButtonType);

                PasswordField passwordField = new PasswordField();
                passwordField.setPromptText(BelieveManager.getI18nUtil().get("passAuthField"));
                InputMethodUtils.prepareAsciiPasswordField(passwordField);
                dialog.getDialogPane().setContent(passwordField);

                // Only the confirm button yields the field text; cancel or closing the window
                // yields null.
                dialog.setResultConverter(buttonType -> buttonType == confirmButtonType ? passwordField.getText() : null);
                java.util.Optional<String> result = dialog.showAndWait();
                // A blank or whitespace-only entry is treated like cancel.
                if (result.isPresent()) {
                    String pwd = StringUtils.trimToEmpty(result.get());
                    if (StringUtils.isNotBlank(pwd)) {
                        passwordRef.set(pwd);
                    }
                }
            } catch (Exception ex) {
                logger.warn("[ATTACHMENT_DOWNLOAD] prompt pdf password failed", ex);
            } finally {
                latch.countDown();
            }
        };
        try {
            // Run directly when already on the FX thread, since waiting on the latch there after
            // runLater would wait for work that could never run.
            if (Platform.isFxApplicationThread()) {
                dialogTask.run();
            } else {
                Platform.runLater(dialogTask);
            }
        } catch (RuntimeException ex) {
            logger.warn("[ATTACHMENT_DOWNLOAD] javafx toolkit unavailable, skip password prompt");
            latch.countDown();
        }
        try {
            // Waits for the dialog; an interrupt restores the interrupt flag and gives up with
            // null.
            latch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
        return passwordRef.get();
    }

    /**
     * Renders a transparent page-sized image with the text tiled in a grid, at the render scale,
     * for drawing over a PDF page.
     */
    private static BufferedImage createPreviewMatchedWatermarkPage(String text, float pageWidth, float pageHeight) {
        int renderWidth = Math.max(1, Math.round(pageWidth * PDF_WATERMARK_RENDER_SCALE));
        int renderHeight = Math.max(1, Math.round(pageHeight * PDF_WATERMARK_RENDER_SCALE));
        // ARGB so everything outside the glyphs stays transparent when laid over the page.
        BufferedImage image = new BufferedImage(renderWidth, renderHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // Clears every pixel to transparent before switching back to normal blending.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, renderWidth, renderHeight);
            g.setComposite(AlphaComposite.SrcOver);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            float fontSize = PDF_WATERMARK_FONT_SIZE * PDF_WATERMARK_RENDER_SCALE;
            // deriveFont with PLAIN replaces the bold style of the base font, so the overlay text
            // is regular weight.
            g.setFont(PDF_WATERMARK_FONT.deriveFont(Font.PLAIN, fontSize));
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, PDF_WATERMARK_ALPHA));
            g.setColor(resolveAndroidWatermarkColor(255));

            FontMetrics metrics = g.getFontMetrics();
            Rectangle2D textBounds = metrics.getStringBounds(text, g);
            float textWidth = (float) textBounds.getWidth();
            // Row spacing uses the font size instead of measured ascent plus descent.
            float textHeight = fontSize;

            boolean landscape = renderWidth > renderHeight;
            // The row loop below runs from 0 to rows inclusive, so a portrait page gets 13 lines,
            // and the first baseline is at y = 0.
            int rows = landscape ? 6 : 12;
            int columns;
            // On a 1275 px wide render, text narrower than about 404 px gets 3 columns and text
            // narrower than about 617 px gets 2.
            if (textWidth < renderWidth / 3f - 20.833332f) {
                columns = 3;
            } else if (textWidth < renderWidth / 2f - 20.833332f) {
                columns = 2;
            } else {
                columns = 1;
            }
            // Landscape pages use 4 columns no matter how wide the text is.
            if (landscape) {
                columns = 4;
            }

            // With 3 columns of 300 px text on 1275 px the gap is (1275 - 900) / 4 = 93.75, used
            // both between columns and as the left margin.
            float paddingWidth = getAndroidWatermarkPadding(columns, renderWidth, textWidth);
            float paddingHeight = getAndroidWatermarkPadding(rows, renderHeight, textHeight);
            float marginWidth = paddingWidth;

            for (int i = 0; i < columns; i++) {
                for (int j = 0; j <= rows; j++) {
                    // Column i starts at one gap plus i times text width plus gap; rows step by
                    // font size plus the vertical gap.
                    float x = i * (textWidth + paddingWidth) + marginWidth;
                    float y = j * (textHeight + paddingHeight);
                    g.drawString(text, x, y);
                }
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Copies the source image into a new buffer and tiles the text over it with a centered single
     * column when the text is too wide; the result keeps the source size.
     */
    private static BufferedImage createWatermarkedImage(BufferedImage sourceImage, String text) {
        int width = Math.max(1, sourceImage.getWidth());
        int height = Math.max(1, sourceImage.getHeight());
        // Keeps an alpha channel only when the source has one, so opaque images are written back
        // without transparency.
        boolean alphaFormat = sourceImage.getColorModel() != null && sourceImage.getColorModel().hasAlpha();
        BufferedImage output = new BufferedImage(
                width,
                height,
                alphaFormat ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = output.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // The source is drawn first so the text sits on top of it.
            g.drawImage(sourceImage, 0, 0, null);

            int fontSize = resolveImageWatermarkFontSize(width, height, text);
            g.setFont(PDF_WATERMARK_FONT.deriveFont(Font.PLAIN, fontSize));
            g.setColor(resolveAndroidWatermarkColor(IMAGE_WATERMARK_ALPHA));

            ImageWatermarkLayout layout = resolveImageWatermarkLayout(width, height, fontSize, g, text);
            // Returns the copy without text when the layout came out empty.
            if (layout.textWidth <= 0 || layout.columns <= 0 || layout.rows <= 0) {
                return output;
            }

            FontMetrics metrics = g.getFontMetrics();
            // Baselines are offset by the ascent so the top row's glyphs start at the vertical gap
            // instead of above it.
            double ascent = Math.abs(metrics.getAscent());
            for (int row = 0; row < layout.rows; row++) {
                // With paddingY 225, ascent 45 and textHeight 60, row 0 sits at 270 and row 1 at
                // 555.
                double y = Math.round(layout.paddingY + ascent + row * (layout.textHeight + layout.paddingY));
                for (int column = 0; column < layout.columns; column++) {
                    double x = Math.round(layout.resolveX(width, column));
                    g.drawString(text, (float) x, (float) y);
                }
            }
        } finally {
            g.dispose();
        }
        return output;
    }

    /**
     * A 120 px short side gives round(120 / 9) = 13 px, a 60 px side is raised to the 10 px floor,
     * and a 1080 px side gives round(1080 / 22) = 49 px.
     */
    private static int resolveImageWatermarkFontSize(int width, int height, String text) {
        int minSide = Math.min(width, height);
        if (minSide < IMAGE_WATERMARK_TINY_IMAGE_SIDE) {
            // Small images scale the font down in proportion to their shorter side.
            return Math.max(
                    IMAGE_WATERMARK_TINY_MIN_FONT_SIZE,
                    Math.min(IMAGE_WATERMARK_MIN_FONT_SIZE, Math.round(minSide / 9f)));
        }
        return Math.max(IMAGE_WATERMARK_MIN_FONT_SIZE, Math.round(minSide / IMAGE_WATERMARK_FONT_DIVISOR));
    }

    /**
     * For a 1920 by 1080 image with a 49 px font and text measuring 180 px, textWidth becomes 196,
     * three columns fit with gaps of 333, and three rows get gaps of (1080 - 180) / 4 = 225 if the
     * text height is 60.
     */
    private static ImageWatermarkLayout resolveImageWatermarkLayout(int width,
                                                                    int height,
                                                                    int fontSize,
                                                                    Graphics2D graphics,
                                                                    String watermarkText) {
        FontMetrics metrics = graphics.getFontMetrics();
        // Text width is at least four font sizes, so very short text still gets generous spacing.
        double textWidth = Math.max(
                fontSize * 4d,
                metrics.getStringBounds(watermarkText, graphics).getWidth());
        double textHeight = Math.max(fontSize, metrics.getAscent() + metrics.getDescent());
        boolean landscape = width > height;
        int rows = landscape ? IMAGE_WATERMARK_LANDSCAPE_ROWS : IMAGE_WATERMARK_PORTRAIT_ROWS;
        // Caps rows so each needs at least 2.2 text heights of image height: a 300 px tall image
        // with 60 px text allows floor(300 / 132) = 2 rows.
        rows = Math.max(1, Math.min(rows, Math.max(1, (int) Math.floor(height / (textHeight * 2.2)))));

        int columns = IMAGE_WATERMARK_MAX_COLUMNS;
        // Stops at one column, so the single column can still have a gap below two font sizes or
        // even a negative one.
        while (columns > 1 && getAndroidWatermarkPadding(columns, width, (float) textWidth) < fontSize * 2d) {
            columns--;
        }

        // Gaps are never smaller than the font size, even when the computed gap is negative.
        double paddingX = Math.max(fontSize, getAndroidWatermarkPadding(columns, width, (float) textWidth));
        double paddingY = Math.max(fontSize, getAndroidWatermarkPadding(rows, height, (float) textHeight));
        // A single column whose text plus two gaps exceeds the width is centered instead of
        // starting at the left gap.
        boolean centerSingleColumn = columns == 1 && textWidth + paddingX * 2d > width;
        return new ImageWatermarkLayout(columns, rows, textWidth, textHeight, paddingX, paddingY, centerSingleColumn);
    }

    /**
     * Splits the space left after count items into count + 1 equal gaps: count 3, size 1275 and
     * text 300 give 93.75. Zero or negative counts give 0, and text wider than the space gives a
     * negative gap.
     */
    private static float getAndroidWatermarkPadding(int count, int size, float textSize) {
        if (count <= 0) {
            return 0f;
        }
        return (size - count * textSize) / (count + 1f);
    }

    /**
     * Alpha is clamped to 0 through 255 so out-of-range values never reach the Color constructor.
     */
    private static Color resolveAndroidWatermarkColor(int alpha) {
        return new Color(
                ANDROID_WATERMARK_RED,
                ANDROID_WATERMARK_GREEN,
                ANDROID_WATERMARK_BLUE,
                Math.max(0, Math.min(255, alpha)));
    }

    /**
     * Extension check only, case-insensitive; the content is checked later when ImageIO reads the
     * file.
     */
    private static boolean isSupportedImageFile(Path savedFile) {
        String lowerName = savedFile.getFileName().toString().toLowerCase(Locale.ROOT);
        return lowerName.endsWith(".png")
                || lowerName.endsWith(".jpg")
                || lowerName.endsWith(".jpeg")
                || lowerName.endsWith(".bmp")
                || lowerName.endsWith(".gif");
    }

    /**
     * Maps the extension to an ImageIO writer name; anything other than jpg, jpeg, bmp or gif is
     * written as png.
     */
    private static String resolveImageWriteFormat(Path savedFile) {
        String lowerName = savedFile.getFileName().toString().toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
            return "jpg";
        }
        if (lowerName.endsWith(".bmp")) {
            return "bmp";
        }
        if (lowerName.endsWith(".gif")) {
            return "gif";
        }
        return "png";
    }

    /**
     * Returns the first installed family from the list, bold at 18 points, and falls back to the
     * logical SansSerif font when none is installed or the font lookup throws.
     */
    private static Font resolvePdfWatermarkFont() {
        try {
            String[] preferredFamilies = {
                    "PingFang TC",
                    "Microsoft JhengHei",
                    "Noto Sans CJK TC",
                    "Noto Sans TC",
                    "Heiti TC",
                    "SimHei",
                    Font.SANS_SERIF
            };
            java.util.Set<String> available = new java.util.HashSet<>(java.util.Arrays
                    .asList(java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                            .getAvailableFontFamilyNames()));
            for (String family : preferredFamilies) {
                if (available.contains(family)) {
                    return new Font(family, Font.BOLD, PDF_WATERMARK_FONT_SIZE);
                }
            }
        } catch (Exception ex) {
            logger.debug("[ATTACHMENT_DOWNLOAD] resolve pdf watermark font fallback to SansSerif", ex);
        }
        return new Font(Font.SANS_SERIF, Font.BOLD, PDF_WATERMARK_FONT_SIZE);
    }

    /**
     * Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * vertical bar with underscores, so a:b?.pdf becomes a_b_.pdf; null input is not handled.
     */
    private static String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Does nothing for a null path, a missing parent folder or a platform without Desktop support;
     * errors while opening are swallowed.
     */
    private static void openParentFolder(Path savedFile) {
        if (savedFile == null) {
            return;
        }
        try {
            if (Desktop.isDesktopSupported()) {
                File parent = savedFile.toFile().getParentFile();
                if (parent != null && parent.exists()) {
                    Desktop.getDesktop().open(parent);
                }
            }
        } catch (Exception ignored) {
            // no-op
        }
    }

    /**
     * Immutable result of resolveImageWatermarkLayout that createWatermarkedImage reads to place
     * each copy of the text.
     */
    private static final class ImageWatermarkLayout {

        private final int columns;
        private final int rows;
        private final double textWidth;
        private final double textHeight;
        private final double paddingX;
        private final double paddingY;
        private final boolean centerSingleColumn;

        private ImageWatermarkLayout(int columns,
                                     int rows,
                                     double textWidth,
                                     double textHeight,
                                     double paddingX,
                                     double paddingY,
                                     boolean centerSingleColumn) {
            this.columns = columns;
            this.rows = rows;
            this.textWidth = textWidth;
            this.textHeight = textHeight;
            this.paddingX = paddingX;
            this.paddingY = paddingY;
            this.centerSingleColumn = centerSingleColumn;
        }

        /**
         * A centered layout ignores the column index; otherwise column 1 in the 1920 px example
         * starts at 333 + 1 × (196 + 333) = 862.
         */
        private double resolveX(int imageWidth, int column) {
            if (centerSingleColumn) {
                return (imageWidth - textWidth) / 2d;
            }
            return paddingX + column * (textWidth + paddingX);
        }
    }
}
