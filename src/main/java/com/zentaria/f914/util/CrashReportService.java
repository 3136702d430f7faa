/*
 * Builds and uploads a diagnostic crash report for the desktop client. An uncaught-exception
 * handler chains to any earlier handler and then asks, on the JavaFX thread, whether to report. A
 * second entry point asks about a previous unclean run. Accepting either one submits at once when
 * the login session has an environment, username and SSO token; otherwise it sets a pending flag
 * that submitPendingCrashReportAfterLogin later consumes. Submission runs off the FX thread and
 * writes a local file of system facts plus redacted tails of the crash, application and JVM error
 * logs, uploads it and registers it as a crash event, deleting the upload if registration does not
 * succeed; the outcome is shown back on the FX thread.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.UploadFileInfor;
import com.zentaria.f914.version.BuildVersion;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members, and the private constructor blocks instances. All state lives in the
 * atomic flags below, which the crashing thread, the FX thread and the async submit task share.
 */
public final class CrashReportService {
    private static final Logger logger = LoggerFactory.getLogger(CrashReportService.class);
    /**
     * Set by the first install, so repeated calls never wrap the default handler twice.
     */
    private static final AtomicBoolean UNCAUGHT_REPORTER_INSTALLED = new AtomicBoolean(false);
    /**
     * Limits the current-crash dialog to one per run, even when several threads fail.
     */
    private static final AtomicBoolean PROMPTED_THIS_SESSION = new AtomicBoolean(false);
    /**
     * Set when the user accepts before login; cleared by the single call that then submits.
     */
    private static final AtomicBoolean PENDING_SUBMIT_AFTER_LOGIN = new AtomicBoolean(false);
    /**
     * While false, both prompt entry points log and return before scheduling any dialog, so
     * nothing is submitted through them.
     */
    private static final boolean CRASH_REPORT_PROMPT_ENABLED = false;
    /**
     * Gives report file names a second-resolution timestamp.
     */
    private static final DateTimeFormatter FILE_TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * Each source log contributes at most its last 262144 bytes to the report.
     */
    private static final int MAX_SECTION_BYTES = 256 * 1024;
    private static final int MAX_HS_ERR_FILES = 2;
    /**
     * Shared age limit: saved reports older than this are deleted, and older hs_err files are not
     * collected.
     */
    private static final Duration REPORT_RETENTION = Duration.ofDays(7);
    /**
     * Masks the token after an Authorization Bearer prefix of any length, keeping the prefix
     * through group 1.
     */
    private static final Pattern AUTH_HEADER_PATTERN = Pattern.compile(
            "(?i)(Authorization\\s*[:=]\\s*Bearer\\s+)[A-Za-z0-9._~+\\-/=]+");
    /**
     * Catches bare Bearer tokens only when at least 12 token characters follow, so short words
     * after "Bearer" stay readable.
     */
    private static final Pattern BEARER_PATTERN = Pattern.compile("(?i)(Bearer\\s+)[A-Za-z0-9._~+\\-/=]{12,}");
    /**
     * Blanks the string value of the listed JSON keys and keeps both quotes through groups 1 and
     * 2.
     */
    private static final Pattern JSON_SECRET_PATTERN = Pattern.compile(
            "(?i)(\"(?:access_token|refresh_token|id_token|token|password|passAuth|authorization|cookie|sessionId|SecretId)\"\\s*:\\s*\")[^\"]*(\")");
    /**
     * Masks unquoted key=value or key: value pairs up to whitespace, a comma, a semicolon, or a
     * closing brace or bracket.
     */
    private static final Pattern KEY_VALUE_SECRET_PATTERN = Pattern.compile(
            "(?i)((?:access_token|refresh_token|id_token|token|password|passAuth|cookie|sessionId|SecretId)\\s*[=:]\\s*)[^\\s,;}\\]]+");

    private CrashReportService() {
    }

    public static void installUncaughtExceptionReporter() {
        if (!UNCAUGHT_REPORTER_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        // The existing handler is captured before it is replaced, so its handling still runs
        // first. Without this, a handler set elsewhere would be lost.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            } else {
                CrashLogger.logUncaught(thread, throwable);
            }
            // Prompting comes after logging, so the crash is recorded even if no prompt is shown.
            promptForCurrentCrash(thread, throwable);
        });
        logger.info("[CRASH_REPORT] uncaught exception reporter installed");
        CrashLogger.logCrashReportEvent("uncaught_exception_reporter_installed");
    }

    /**
     * Returns true only when a dialog was scheduled, and while the flag is false it always returns
     * false. The dialog runs later on the FX thread, so true does not mean the user has answered.
     */
    public static boolean promptForPreviousCrashIfNeeded(Window owner) {
        if (!CRASH_REPORT_PROMPT_ENABLED) {
            logger.info("[CRASH_REPORT] prompt disabled for previous crash");
            CrashLogger.logCrashReportEvent("prompt_disabled previous_crash");
            return false;
        }
        Platform.runLater(() -> showCrashReportPrompt(owner, false));
        return true;
    }

    /**
     * Called from the uncaught handler on the failing thread; a null thread or throwable is logged
     * as unknown. Only the names are passed on, and the dialog is queued with runLater because an
     * Alert must be shown on the FX thread.
     */
    public static void promptForCurrentCrash(Thread thread, Throwable throwable) {
        String threadName = thread == null ? "unknown" : thread.getName();
        String throwableType = throwable == null ? "unknown" : throwable.getClass().getName();
        logger.error("[CRASH_REPORT] current crash detected thread={} type={}", threadName, throwableType);
        CrashLogger.logCrashReportEvent("current_crash_detected thread=" + threadName + " type=" + throwableType);
        if (!CRASH_REPORT_PROMPT_ENABLED) {
            logger.info("[CRASH_REPORT] prompt disabled for current crash");
            CrashLogger.logCrashReportEvent("prompt_disabled current_crash");
            return;
        }
        Platform.runLater(() -> showCurrentCrashPrompt(threadName, throwableType));
    }

    /**
     * Runs on the FX thread and blocks in showAndWait until the user answers.
     */
    private static void showCrashReportPrompt(Window owner, boolean currentCrash) {
        logger.info("[CRASH_REPORT] crash report prompt currentCrash={} mapWebViewActive={} crashLog={}", currentCrash,
                CrashLogger.wasLastRunMapWebViewActive(), CrashLogger.getCrashLogPath());
        CrashLogger.logCrashReportEvent("prompt_show currentCrash=" + currentCrash
                + " previous_unclean=" + CrashLogger.wasLastRunUnclean()
                + " mapWebViewActive=" + CrashLogger.wasLastRunMapWebViewActive()
                + " crashLog=" + CrashLogger.getCrashLogPath());
        ButtonType submitButton = new ButtonType(tr("crash.report.submit", "回報"), ButtonBar.ButtonData.OK_DONE);
        ButtonType skipButton = new ButtonType(tr("crash.report.skip", "暫不回報"), ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        // Because owner is reassigned here, the later submit and its notification use the same
        // resolved window.
        owner = resolveOwner(owner);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.setTitle(tr("crash.report.title", "閃退回報"));
        alert.setHeaderText(currentCrash
                ? tr("crash.report.current.header", "偵測到 Believe 發生異常")
                : tr("crash.report.header", "偵測到上次 Believe 異常關閉"));
        alert.setContentText(currentCrash
                ? tr("crash.report.current.message", "是否要立即回報錯誤日誌協助改善問題？系統會上傳必要的診斷資訊。")
                : tr("crash.report.message", "是否要回報錯誤日誌協助改善問題？系統會上傳必要的診斷資訊。"));
        alert.getButtonTypes().setAll(submitButton, skipButton);
        // Setting the minimum height to the preferred size keeps the pane from shrinking below its
        // content.
        alert.getDialogPane().setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);

        Optional<ButtonType> result = alert.showAndWait();
        // Closing the dialog gives an empty result, which is handled like skip.
        if (result.isPresent() && result.get() == submitButton) {
            logger.info("[CRASH_REPORT] user accepted crash report");
            CrashLogger.logCrashReportEvent("prompt_accept_report");
            // Upload needs a logged-in session; otherwise the request is remembered for
            // submitPendingCrashReportAfterLogin.
            if (isReportSessionReady()) {
                submitCrashReportAsync(owner);
            } else {
                PENDING_SUBMIT_AFTER_LOGIN.set(true);
                logger.info("[CRASH_REPORT] defer submit until login session is ready");
                CrashLogger.logCrashReportEvent("defer_submit_until_login_session_ready");
            }
        } else {
            logger.info("[CRASH_REPORT] user skipped crash report");
            CrashLogger.logCrashReportEvent("prompt_skip_report");
            // On skip, only a previous-run crash is marked handled; a current crash is left
            // unmarked.
            if (!currentCrash) {
                CrashLogger.markLastRunCrashReportHandled("skip");
            }
        }
    }

    private static void showCurrentCrashPrompt(String threadName, String throwableType) {
        // Recorded for every current crash, before the once-per-session check.
        CrashLogger.logManualCrashTrigger("uncaught_exception:" + threadName + ":" + throwableType);
        // Only the first caller gets the dialog; later crashes just log the skip.
        if (!PROMPTED_THIS_SESSION.compareAndSet(false, true)) {
            CrashLogger.logCrashReportEvent("current_crash_prompt_skip prompted=true");
            return;
        }
        showCrashReportPrompt(null, true);
    }

    /**
     * Falls back to the first showing window. If none is showing, null leaves the alert unowned.
     */
    private static Window resolveOwner(Window owner) {
        if (owner != null) {
            return owner;
        }
        return Window.getWindows().stream()
                .filter(Window::isShowing)
                .findFirst()
                .orElse(null);
    }

    /**
     * compareAndSet reads and clears the flag in one step. Repeated or concurrent calls after
     * login therefore submit the pending report only once, and calls with nothing pending do
     * nothing.
     */
    public static void submitPendingCrashReportAfterLogin(Window owner) {
        if (!PENDING_SUBMIT_AFTER_LOGIN.compareAndSet(true, false)) {
            return;
        }
        logger.info("[CRASH_REPORT] submit pending crash report after login");
        CrashLogger.logCrashReportEvent("submit_pending_after_login");
        submitCrashReportAsync(owner);
    }

    /**
     * Ready only when a session exists and its env, username and SSO access token are all
     * non-blank; StringUtils counts whitespace-only as blank.
     */
    private static boolean isReportSessionReady() {
        SessionManager session = BelieveManager.getSessionManager();
        return session != null
                && StringUtils.isNotBlank(session.getServerEnv())
                && StringUtils.isNotBlank(session.getUsername())
                && StringUtils.isNotBlank(session.getSsoAccessToken());
    }

    /**
     * supplyAsync runs on the common fork-join pool, so the upload never blocks the FX thread. Any
     * exception becomes false, so thenAccept always receives a value, and notifyResult is moved
     * back onto the FX thread.
     */
    private static void submitCrashReportAsync(Window owner) {
        CompletableFuture.supplyAsync(() -> {
                    try {
                        return submitCrashReport();
                    } catch (Exception ex) {
                        logger.warn("[CRASH_REPORT] submit failed", ex);
                        CrashLogger.logCrashReportEvent("submit_failed exception="
                                + ex.getClass().getSimpleName() + " message=" + ex.getMessage());
                        return false;
                    }
                })
                .thenAccept(success -> Platform.runLater(() -> {
                    notifyResult(owner, success);
                }));
    }

    /**
     * Returns true only when both the upload and the event-log registration succeed. An upload
     * without a filename throws IOException before anything is registered. If registration returns
     * false or throws, the finally block deletes the uploaded file, and a thrown exception still
     * reaches the caller.
     */
    static boolean submitCrashReport() throws IOException {
        logger.info("[CRASH_REPORT] submit start crashLog={}", CrashLogger.getCrashLogPath());
        CrashLogger.logCrashReportEvent("submit_start crashLog=" + CrashLogger.getCrashLogPath());
        Path reportFile = createCrashReportFile();
        UploadFileInfor uploaded = BelieveAPI.uploadDiagnosticFile(reportFile.toString(), "log", "file");
        // A null upload result becomes an empty name and is rejected just below, so uploaded is
        // non-null after the check.
        String uploadedFilename = uploaded == null ? "" : StringUtils.trimToEmpty(uploaded.getFilename());
        if (StringUtils.isBlank(uploadedFilename)) {
            CrashLogger.logCrashReportEvent("uploadfile_failed reason=empty_report_filename localReport=" + reportFile);
            throw new IOException("uploadfile returned empty crash report filename");
        }
        logger.info("[CRASH_REPORT] uploadfile success reportId={} reportUrl={} localReport={} size={}",
                uploadedFilename, uploaded.getFullUrlName(), reportFile, Files.size(reportFile));
        CrashLogger.logCrashReportEvent("uploadfile_success reportId=" + uploadedFilename
                + " reportUrl=" + uploaded.getFullUrlName()
                + " localReport=" + reportFile
                + " size=" + Files.size(reportFile));
        // Starts false so that the finally block also deletes the upload when reportCrashEventLog
        // throws.
        boolean eventLogSubmitted = false;
        try {
            eventLogSubmitted = BelieveAPI.reportCrashEventLog(uploadedFilename);
            logger.info("[CRASH_REPORT] eventlogs submitted reportId={} reportUrl={}",
                    uploadedFilename, uploaded.getFullUrlName());
            CrashLogger.logCrashReportEvent("eventlogs_submitted reportId=" + uploadedFilename
                    + " reportUrl=" + uploaded.getFullUrlName());
            return eventLogSubmitted;
        } finally {
            if (!eventLogSubmitted) {
                logger.warn("[CRASH_REPORT] eventlogs failed; deleting uploaded crash report reportId={} url={}",
                        uploadedFilename, uploaded.getFullUrlName());
                CrashLogger.logCrashReportEvent("eventlogs_failed_delete_upload reportId=" + uploadedFilename
                        + " reportUrl=" + uploaded.getFullUrlName());
                BelieveAPI.deleteUploadedFile(uploaded);
            }
        }
    }

    /**
     * Creates the crash-reports folder under the log directory, prunes expired reports, then
     * writes one combined report and returns its path.
     */
    static Path createCrashReportFile() throws IOException {
        Path logDir = LogRuntimeConfig.resolveLogDir();
        Path reportDir = logDir.resolve("crash-reports");
        Files.createDirectories(reportDir);
        cleanupOldReports(reportDir);

        List<Path> sources = collectReportSources(logDir);
        Path reportFile = reportDir.resolve("crash-report-" + LocalDateTime.now().format(FILE_TS) + ".log");
        String content = buildCrashReportContent(logDir, sources);
        // CREATE_NEW throws rather than overwriting when a report with the same second-stamped
        // name already exists.
        Files.writeString(reportFile, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE);
        logger.info("[CRASH_REPORT] prepared local report path={} size={} sourceCount={} sources={}",
                reportFile, Files.size(reportFile), sources.size(), sources.stream().map(Path::getFileName).toList());
        CrashLogger.logCrashReportEvent("prepared_local_report path=" + reportFile
                + " size=" + Files.size(reportFile)
                + " sourceCount=" + sources.size());
        return reportFile;
    }

    /**
     * Null becomes an empty string. Order matters: the header pattern runs first, so short tokens
     * after "Authorization: Bearer" are masked even though the standalone Bearer pattern needs 12
     * characters, and the "***" it leaves is too short to match again. Example: "password=abc123;"
     * becomes "password=***;".
     */
    static String redactSensitiveLogText(String text) {
        String redacted = StringUtils.defaultString(text);
        redacted = AUTH_HEADER_PATTERN.matcher(redacted).replaceAll("$1***");
        redacted = BEARER_PATTERN.matcher(redacted).replaceAll("$1***");
        redacted = JSON_SECRET_PATTERN.matcher(redacted).replaceAll("$1***$2");
        redacted = KEY_VALUE_SECRET_PATTERN.matcher(redacted).replaceAll("$1***");
        return redacted;
    }

    /**
     * Writes fixed key=value header lines, then one section for each source in the order
     * collected.
     */
    private static String buildCrashReportContent(Path logDir, List<Path> sources) {
        StringBuilder builder = new StringBuilder();
        builder.append("Believe Desktop Crash Report").append(System.lineSeparator());
        builder.append("generatedAt=").append(LocalDateTime.now()).append(System.lineSeparator());
        builder.append("version=").append(BuildVersion.VERSION).append(System.lineSeparator());
        builder.append("os=").append(System.getProperty("os.name")).append(' ')
                .append(System.getProperty("os.version")).append(' ')
                .append(System.getProperty("os.arch")).append(System.lineSeparator());
        builder.append("java=").append(System.getProperty("java.version")).append(System.lineSeparator());
        builder.append("lastRunUnclean=").append(CrashLogger.wasLastRunUnclean()).append(System.lineSeparator());
        builder.append("lastRunMapWebViewActive=").append(CrashLogger.wasLastRunMapWebViewActive()).append(System.lineSeparator());
        builder.append("logDir=").append(logDir).append(System.lineSeparator());
        for (Path path : sources) {
            appendFileTail(builder, path);
        }
        return builder.toString();
    }

    /**
     * The order is crash log, current application.log, newest history logs, then newest hs_err
     * files. The LinkedHashSet keeps that order and drops repeats. application.log also matches
     * the history filter, so it can appear there too and is kept once. Nulls and paths that are
     * not regular files are dropped last.
     */
    private static List<Path> collectReportSources(Path logDir) {
        Set<Path> sources = new LinkedHashSet<>();
        sources.add(CrashLogger.getCrashLogPath());
        sources.add(logDir.resolve("application.log"));
        sources.addAll(findApplicationHistoryLogs(logDir));
        sources.addAll(findHsErrLogs());
        return sources.stream()
                .filter(path -> path != null && Files.isRegularFile(path))
                .toList();
    }

    /**
     * Returns up to two files named application.*.log, newest first by modification time. A
     * listing error yields an empty list, so the report still builds.
     */
    private static List<Path> findApplicationHistoryLogs(Path logDir) {
        try (Stream<Path> stream = Files.list(logDir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().startsWith("application.")
                            && path.getFileName().toString().endsWith(".log"))
                    .sorted(Comparator.comparingLong(CrashReportService::lastModifiedMillis).reversed())
                    .limit(2)
                    .toList();
        } catch (Exception ex) {
            return List.of();
        }
    }

    /**
     * Scans the working directory ("." when user.dir is blank) and the log directory for
     * hs_err_pid*.log files modified within the retention window. Returns at most two, newest
     * first, and skips a root that cannot be listed.
     */
    private static List<Path> findHsErrLogs() {
        List<Path> roots = new ArrayList<>();
        roots.add(Path.of(StringUtils.defaultIfBlank(System.getProperty("user.dir"), ".")));
        roots.add(LogRuntimeConfig.resolveLogDir());
        Instant cutoff = Instant.now().minus(REPORT_RETENTION);
        List<Path> result = new ArrayList<>();
        for (Path root : roots) {
            try (Stream<Path> stream = Files.list(root)) {
                stream
                        .filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().startsWith("hs_err_pid")
                                && path.getFileName().toString().endsWith(".log"))
                        .filter(path -> lastModifiedInstant(path).isAfter(cutoff))
                        .forEach(result::add);
            } catch (Exception ignored) {
            }
        }
        // distinct removes a file found twice when both roots give equal paths.
        return result.stream()
                .distinct()
                .sorted(Comparator.comparingLong(CrashReportService::lastModifiedMillis).reversed())
                .limit(MAX_HS_ERR_FILES)
                .toList();
    }

    /**
     * A read failure writes only the exception's simple name into that section, so one bad file
     * does not stop the report.
     */
    private static void appendFileTail(StringBuilder builder, Path path) {
        builder.append(System.lineSeparator()).append("===== ").append(path.getFileName()).append(" =====")
                .append(System.lineSeparator());
        try {
            builder.append(redactSensitiveLogText(readTail(path, MAX_SECTION_BYTES)));
        } catch (Exception ex) {
            builder.append("read failed: ").append(ex.getClass().getSimpleName());
        }
        builder.append(System.lineSeparator());
    }

    /**
     * Reads only the last maxBytes bytes. Example: a 1,000,000-byte file with maxBytes 262144 is
     * read from position 737856, and an empty file gives an empty string. Starting mid-file can
     * split a multi-byte UTF-8 character, which the String constructor turns into the replacement
     * character.
     */
    private static String readTail(Path path, int maxBytes) throws IOException {
        long size = Files.size(path);
        // Taking the min against an int bound keeps the cast in range, and max(1, ...) prevents a
        // zero or negative buffer size from maxBytes.
        int bytesToRead = (int) Math.min(size, Math.max(1, maxBytes));
        ByteBuffer buffer = ByteBuffer.allocate(bytesToRead);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            channel.position(Math.max(0, size - bytesToRead));
            // read may return fewer bytes than asked, so the loop runs until the buffer is full or
            // the file ends.
            while (buffer.hasRemaining() && channel.read(buffer) != -1) {
                // read tail only
            }
        }
        // flip switches the buffer from filling to reading back only the bytes actually read.
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Deletes crash-report-* files last modified before now minus seven days. Every listing or
     * delete failure is ignored, so report creation continues.
     */
    private static void cleanupOldReports(Path reportDir) {
        Instant cutoff = Instant.now().minus(REPORT_RETENTION);
        try (Stream<Path> stream = Files.list(reportDir)) {
            stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().startsWith("crash-report-"))
                    .filter(path -> lastModifiedInstant(path).isBefore(cutoff))
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (Exception ignored) {
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    private static long lastModifiedMillis(Path path) {
        return lastModifiedInstant(path).toEpochMilli();
    }

    /**
     * An unreadable time falls back to EPOCH. Such files sort as oldest, never pass the isAfter
     * cutoff for hs_err files, and always pass the isBefore cutoff in cleanup.
     */
    private static Instant lastModifiedInstant(Path path) {
        try {
            return Files.getLastModifiedTime(path).toInstant();
        } catch (Exception ex) {
            return Instant.EPOCH;
        }
    }

    /**
     * Anchors the notification to the owner only when it is a Stage; any other window, or null,
     * uses the unanchored overload.
     */
    private static void notifyResult(Window owner, boolean success) {
        logger.info("[CRASH_REPORT] notify result success={}", success);
        CrashLogger.logCrashReportEvent("notify_result success=" + success);
        String title = tr(success ? "crash.report.success.title" : "crash.report.failed.title",
                success ? "已送出" : "送出失敗");
        String message = tr(success ? "crash.report.success" : "crash.report.failed",
                success ? "閃退回報已送出，謝謝你的協助" : "閃退回報送出失敗，請稍後再試");
        if (owner instanceof Stage stage) {
            PromptBox.showNotification(stage, title, message, true, 420, 110);
        } else {
            PromptBox.showNotification(title, message, true, 420, 110);
        }
    }

    /**
     * Uses the fallback when the i18n lookup returns blank or throws, for example when getI18nUtil
     * returns null.
     */
    private static String tr(String key, String fallback) {
        try {
            return StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get(key), fallback);
        } catch (Exception ex) {
            return fallback;
        }
    }
}
